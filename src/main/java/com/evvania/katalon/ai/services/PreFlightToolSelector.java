/*
 * Asks the chat model, before a question is answered, which MCP servers that are not yet loaded
 * the task needs, and returns the ones it names. selectServers lists each manifest server outside
 * the active set with its tool names and appends the user's task. It sends this as a chatbot
 * prompt under the conversation id prefixed with "preflight-". The first bracketed JSON array in
 * the answer is parsed, and its names are filtered against the manifest and the active set, so
 * only names that were offered come back. Any failure, including a timeout, yields an empty list.
 */
package com.evvania.katalon.ai.services;

import com.evvania.katalon.ai.core.model.agent.AgentSession;
import com.evvania.katalon.ai.core.model.agent.CapabilityManifest;
import com.evvania.katalon.ai.core.model.chat.ChatQuestionMessage;
import com.evvania.katalon.ai.core.model.chat.ResponseMessage;
import com.evvania.katalon.ai.core.model.chat.StudioAssistChatAnswerMessage;
import com.evvania.katalon.ai.core.model.prompt.PromptType;
import com.evvania.katalon.ai.core.services.IStudioAssistService;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Before a question is answered, asks the model which of the servers not loaded yet the task needs.
 */
public class PreFlightToolSelector {

    private static final Logger logger = LoggerFactory.getLogger(PreFlightToolSelector.class);

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private static final long TIMEOUT_SECONDS = 30;

    /**
     * The servers the model named, in its order; empty when none is to load, or the model failed or answered
     * no list.
     */
    public List<String> selectServers(String userPrompt, CapabilityManifest manifest, Set<String> activeServers,
            AgentSession session, IStudioAssistService studioAssistService) {
        if (manifest == null || userPrompt == null) {
            return List.of();
        }
        StringBuilder question = new StringBuilder("Select the MCP servers needed for the task below. Answer "
                + "with a JSON array of server names only, [] if none.\nServers:\n");
        manifest.servers().forEach((name, capability) -> {
            if (!activeServers.contains(name)) {
                question.append("- ").append(name).append(": ").append(String.join(", ", capability.toolNames()))
                        .append('\n');
            }
        });
        // The header ends with "Servers:\n", so "\n- " exists only if at least one server was
        // listed; otherwise every server is already active, and the model is not called.
        if (question.indexOf("\n- ") < 0) {
            return List.of();
        }
        question.append("Task: ").append(userPrompt);
        try {
            // Blocks for at most 30 seconds; a timeout throws and ends in the empty list of the
            // catch below.
            ResponseMessage answer = studioAssistService.sendMessage(PromptType.CHATBOT, List.of(),
                    new ChatQuestionMessage(question.toString()), Map.of(),
                    "preflight-" + session.getConversation().getConversationId())
                    .get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
            String text = answer instanceof StudioAssistChatAnswerMessage chatAnswer ? chatAnswer.getFinalAnswer() : null;
            // Takes the first bracket pair with no brackets inside it, so an answer like `Use
            // ["web", "db"] now` yields ["web", "db"]; a null text or a non-chat answer matches
            // nothing and gives an empty list.
            Matcher array = Pattern.compile("\\[[^\\[\\]]*\\]").matcher(text != null ? text : "");
            List<String> selected = new ArrayList<>();
            if (array.find()) {
                for (JsonNode name : MAPPER.readTree(array.group())) {
                    // Drops names the model invented and names already active; a name repeated in
                    // the array is added each time it appears.
                    if (manifest.servers().containsKey(name.asText()) && !activeServers.contains(name.asText())) {
                        selected.add(name.asText());
                    }
                }
            }
            return selected;
        } catch (Exception e) {
            // Service errors, the timeout, interruption and JSON parse errors all land here, and
            // the turn goes on without preloading.
            logger.warn("Pre-flight server selection by the model failed", e);
            return List.of();
        }
    }
}
