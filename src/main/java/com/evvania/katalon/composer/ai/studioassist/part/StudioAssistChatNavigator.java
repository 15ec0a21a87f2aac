/*
 * Bridges an embedded browser chat page and the assistant back end: each handler takes a request
 * that the page posts on an event-broker topic, routes it by chat mode, and replies by evaluating
 * a JavaScript call string in the inherited browser. Ask-mode work goes through the chat
 * controller, and each answer future is drained by a StudioAssistChatAnswerManageWorker whose
 * callback is evaluateScriptConsumer or its follow-up twin. Agent-mode work goes to one session
 * context created after injection, and its messages come back through onAgentMessageUpdated into
 * the same consumer. Each answer path therefore ends in evaluatePopulateMessageScript, which picks
 * an error or normal script builder on the UI thread. Shared mutable state is the session context,
 * the latest answer worker and the current chat mode, which close and rating tracking read. MCP
 * server and tool settings are edited through the session and re-sent to the page as JSON after
 * each change.
 */
package com.evvania.katalon.composer.ai.studioassist.part;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.evvania.katalon.ai.core.constant.StudioAssistAttachmentSource;
import com.evvania.katalon.ai.core.constant.StudioAssistErrorEnum;
import com.evvania.katalon.ai.core.constant.StudioAssistFileType;
import com.evvania.katalon.ai.core.constant.StudioAssistTrackingKeyEnum;
import com.evvania.katalon.ai.core.constant.StudioAssistTrackingValueEnum;
import com.evvania.katalon.ai.core.context.IAgentSessionContext;
import com.evvania.katalon.ai.core.controller.IAgentController;
import com.evvania.katalon.ai.core.controller.IStudioAssistChatController;
import com.evvania.katalon.ai.core.model.ChatConversationAnswerWarning;
import com.evvania.katalon.ai.core.model.ChatMode;
import com.evvania.katalon.ai.core.model.prompt.PromptType;
import com.evvania.katalon.ai.core.model.chat.ResponseMessage;
import com.evvania.katalon.ai.core.model.StudioAssistAcceptAnswerRequest;
import com.evvania.katalon.ai.core.model.StudioAssistAgentSettingTrackingRequest;
import com.evvania.katalon.ai.core.model.StudioAssistChangeChatModeRequest;
import com.evvania.katalon.ai.core.model.chat.StudioAssistChatAnswerMessage;
import com.evvania.katalon.ai.core.model.StudioAssistChatAnswerMessageFuture;
import com.evvania.katalon.ai.core.model.StudioAssistChatAskQuestionRequest;
import com.evvania.katalon.ai.core.model.StudioAssistChatAttachFileRequest;
import com.evvania.katalon.ai.core.model.chat.StudioAssistChatAttachment;
import com.evvania.katalon.ai.core.model.StudioAssistChatCancelQuestionRequest;
import com.evvania.katalon.ai.core.model.StudioAssistChatClearConversationRequest;
import com.evvania.katalon.ai.core.model.StudioAssistChatQuestionMessage;
import com.evvania.katalon.ai.core.dto.StudioAssistChatRateConversationRequest;
import com.evvania.katalon.ai.core.model.chat.StudioAssistChatReferenceContextMessage;
import com.evvania.katalon.ai.core.model.StudioAssistChatToggleIncludeFocusingFileRequest;
import com.evvania.katalon.ai.core.model.config.StudioAssistConfig;
import com.evvania.katalon.ai.core.model.config.LlmConfigType;
import com.evvania.katalon.ai.core.model.chat.StudioAssistConversation;
import com.evvania.katalon.ai.core.model.StudioAssistFunctionAvailability;
import com.evvania.katalon.ai.core.model.StudioAssistRejectAnswerRequest;
import com.evvania.katalon.ai.core.model.StudioAssistSettingRequest;
import com.evvania.katalon.ai.core.model.StudioAssistToolCallRequest;
import com.evvania.katalon.ai.core.model.agent.ToolCallMessage;
import com.evvania.katalon.ai.core.model.agent.AgentMessage;
import com.evvania.katalon.ai.core.model.agent.AgentMessageStatus;
import com.evvania.katalon.ai.core.model.agent.AgentSetting;
import com.evvania.katalon.ai.core.model.agent.MaxedToolCallStatus;
import com.evvania.katalon.ai.core.model.agent.McpClient;
import com.evvania.katalon.ai.core.model.agent.McpServerConnectionStatus;
import com.evvania.katalon.ai.core.model.agent.config.McpHttpServerDefinition;
import com.evvania.katalon.ai.core.model.agent.config.McpServerDefinition;
import com.evvania.katalon.ai.core.model.agent.config.McpServerSetting;
import com.evvania.katalon.ai.core.model.agent.config.McpSetting;
import com.evvania.katalon.ai.core.model.agent.config.McpSseServerDefinition;
import com.evvania.katalon.ai.core.model.agent.event.AgentMessageUpdatedEvent;
import com.evvania.katalon.ai.core.model.exception.StudioAssistBaseException;
import com.evvania.katalon.ai.core.model.exception.StudioAssistConfigUnavailableException;
import com.evvania.katalon.ai.core.model.exception.StudioAssistDisabledException;
import com.evvania.katalon.ai.core.model.exception.StudioAssistLlmApiAiSettingDisabledException;
import com.evvania.katalon.ai.core.model.exception.StudioAssistLlmApiAuthenticationException;
import com.evvania.katalon.ai.core.model.exception.StudioAssistLlmApiClientException;
import com.evvania.katalon.ai.core.model.exception.StudioAssistLlmApiIncompatibleModelException;
import com.evvania.katalon.ai.core.model.exception.StudioAssistLlmApiNoInternetException;
import com.evvania.katalon.ai.core.model.exception.StudioAssistLlmApiResourceExhaustedException;
import com.evvania.katalon.ai.core.model.exception.StudioAssistLlmApiServerContentViolatedException;
import com.evvania.katalon.ai.core.model.exception.StudioAssistLlmApiServerNoAnswerException;
import com.evvania.katalon.ai.core.model.exception.StudioAssistLlmApiServerTokenExceededException;
import com.evvania.katalon.ai.core.services.IAgentPreferences;
import com.evvania.katalon.ai.core.services.IStudioAssistController;
import com.evvania.katalon.ai.core.util.AttachmentUtil;
import com.evvania.katalon.ai.worker.StudioAssistChatAnswerManageWorker;
import com.evvania.katalon.application.utils.ApplicationInfo;
import com.evvania.katalon.composer.ai.constants.ComposerStudioAssistConstants;
import com.evvania.katalon.composer.ai.studioassist.dialog.McpServerAddingDialog;
import com.evvania.katalon.composer.ai.studioassist.dialog.McpToolApprovalResetDialog;
import com.evvania.katalon.composer.ai.studioassist.dialog.ProjectFileSelectionDialog;
import com.evvania.katalon.composer.components.impl.tree.AbstractTreeEntity;
import com.evvania.katalon.composer.components.impl.tree.KeywordTreeEntity;
import com.evvania.katalon.composer.components.impl.tree.ProfileTreeEntity;
import com.evvania.katalon.composer.components.impl.tree.SystemFileTreeEntity;
import com.evvania.katalon.composer.components.impl.tree.TestCaseTreeEntity;
import com.evvania.katalon.composer.components.impl.tree.TestListenerTreeEntity;
import com.evvania.katalon.composer.components.impl.tree.TestSuiteTreeEntity;
import com.evvania.katalon.composer.components.impl.tree.WebElementTreeEntity;
import com.evvania.katalon.composer.components.services.UISynchronizeService;
import com.evvania.katalon.composer.components.tree.ITreeEntity;
import com.evvania.katalon.composer.components.util.ColorUtil;
import com.evvania.katalon.composer.constant.StudioAssistChatOpenOperationEnum;
import com.evvania.katalon.constants.GlobalStringConstants;
import com.evvania.katalon.controller.ProjectController;
import com.evvania.katalon.core.setting.StudioAssistSetting;
import com.evvania.katalon.core.util.internal.JsonUtil;
import com.evvania.katalon.entity.file.FileEntity;
import com.evvania.katalon.entity.project.ProjectEntity;
import com.evvania.katalon.logging.LogUtil;
import com.evvania.katalon.session.core.model.Account;
import com.evvania.katalon.session.core.model.Session;
import com.evvania.katalon.session.core.services.ISessionController;
import com.evvania.katalon.webserver.WebViewController;

import jakarta.annotation.PostConstruct;
import jakarta.inject.Inject;

import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.utils.URIBuilder;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.basic.MPartStack;
import org.eclipse.e4.ui.model.application.ui.basic.MStackElement;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creatable lets the injector build subclasses on demand; the class stays abstract because only a
 * subclass knows the composite whose shell parents the dialogs opened here.
 */
@Creatable
public abstract class StudioAssistChatNavigator extends StudioAssistPartListener {

    /**
     * Supplies the shell for the file dialog, the MCP server adding dialog, the tool-approval
     * reset dialog and the server delete confirmation, so it must return a live composite whenever
     * those handlers run.
     */
    protected abstract Composite getMainComposite();

    /**
     * Per-instance logger, named after this class rather than the concrete subclass, so every
     * subclass logs under the same category.
     */
    private final Logger logger = LoggerFactory.getLogger(StudioAssistChatNavigator.class);
    /**
     * The status is inserted through its toString inside single quotes with no escaping, so it
     * relies on status values that hold no quote characters.
     */
    private static final String UPDATE_EXECUTING_STATUS_SCRIPT_STRUCTURE = "updateExecutingStatus('%s');";
    /**
     * Each slot receives text that the builder has already quoted, so the template adds no quotes
     * of its own; the last slot turns a boolean into the bare literal true or false.
     */
    private static final String POPULATE_ERROR_SCRIPT_STRUCTURE = "%s({error:{errorCode:%s, errorMessage: %s, type: %s, retryEnabled: %s}});";
    /**
     * isFinished uses %b, while toolCalls, maxedToolCallStatus and status take either a raw JSON
     * array, a quoted name or the bare word null, as chosen by the normal-message builder.
     */
    private static final String POPULATE_NORMAL_SCRIPT_STRUCTURE = "%s({questionMsgId: %s, answerContent: %s, isFinished: %b, toolCalls: %s, maxedToolCallStatus: %s, status: %s});";
    /**
     * Both the error and normal templates call this one page function, so the page tells them
     * apart by the presence of an error object.
     */
    private static final String POPULATE_ANSWER_METHOD_NAME = "populateAnswer";
    /**
     * The follow-up questions are passed as a raw JSON array literal, not as a quoted string.
     */
    private static final String POPULATE_UPDATE_FOLLOW_UP_QUESTIONS = "updateFollowUpQuestions(%s);";
    /**
     * The id goes in unescaped and unquoted-checked, so a null id turns into the four-letter
     * string null inside quotes.
     */
    private static final String UPDATE_CONVERSATION_ID_SCRIPT_STRUCTURE = "updateConversationId('%s');";
    private static final String UPDATE_MCP_SETTING_STATUS_SCRIPT_STRUCTURE = "updateMcpSettingStatus(%b);";
    private static final String UPDATE_FUNCTION_AVAILABILITY_SCRIPT_STRUCTURE = "updateFunctionAvailability('%s');";
    /**
     * Three booleans in fixed order: object repository context, custom keyword context, and
     * whether attaching from the project is allowed.
     */
    private static final String UPDATE_PROJECT_CONTEXT = "updateProjectContext(%b, %b, %b);";
    private static final String UPDATE_STUDIO_ASSIST_CONFIG = "updateStudioAssistConfig('%s');";
    /**
     * Takes the attachment list serialized as JSON directly as the call argument.
     */
    private static final String ADD_ATTACHMENTS = "addAttachments(%s)";
    /**
     * The project folder path is escaped for ECMAScript before insertion, so backslashes in paths
     * survive as literal characters.
     */
    private static final String UPDATE_ATTACHMENTS_ON_CHANGING_PROJECT = "updateAttachmentsOnChangingProject('%s')";


    /**
     * Holds only the most recently started worker; onAskQuestion and ask-mode follow-ups each
     * overwrite it, so a cancel can only reach the latest one and only if its ids match.
     */
    protected StudioAssistChatAnswerManageWorker answerWorker;

    /**
     * Ask-mode controller, also used for every tracking call and for ask-mode conversation ids and
     * follow-ups.
     */
    @Inject
    protected IStudioAssistChatController studioAssistChatController;

    /**
     * Only used to find the account id when the page asks to request AI access.
     */
    @Inject
    private ISessionController sessionController;

    /**
     * Used to post the preferences navigation event.
     */
    @Inject
    private IEventBroker eventBroker;

    /**
     * Source of the language model configuration whose type name is pushed to the page.
     */
    @Inject
    protected IStudioAssistController studioAssistController;
    
    /**
     * Only used once, to create the agent session after injection.
     */
    @Inject
	private IAgentController agentController;
    
    /**
     * Reads and saves the agent setting and the stored MCP setting used when confirming a server
     * deletion.
     */
    @Inject
	private IAgentPreferences agentPreferences;

    /**
     * Assigned in initializeSession and never replaced, so every agent-mode handler shares one
     * session for the life of this object; it is null until post-construction runs.
     */
    private IAgentSessionContext sessionContext;

    /**
     * Starts as ASK and changes only through onChangeChatMode with a non-null mode; close and
     * rating tracking use it to choose which conversation to report.
     */
    private ChatMode currentChatMode = ChatMode.ASK;

    /**
     * Post-construction runs after field injection, so the agent controller is already set;
     * handlers that touch sessionContext depend on this having run first.
     */
    @PostConstruct
    public void initializeSession() {
        sessionContext = agentController.createSession();
    }

    /**
     * Runs a question end to end, pushing three progress states to the page before the answer is
     * requested; any failure along the way is shown in the chat as an error rather than thrown.
     */
    @Inject
    @Optional
    private void onAskQuestion(
            @UIEventTopic("ON_CHAT_ASK_QUESTION") StudioAssistChatAskQuestionRequest request) {

        try {
            String conversationId = request.getConversationId();
            String questionId = request.getQuestionId();
            String questionContent = request.getQuestionContent();

            logger.info("Received question: " + questionContent + " | conversationId: " + conversationId
                    + " | questionId: " + questionId);

            // The page is told about context syncing before the reference contexts are gathered,
            // since that gathering can take a while.
            browser.evaluate(prepareEvaluationUpdateProcessingStatusScript(ProcessStatus.SYNC_CONTEXT));
            ChatMode chatMode = request.getChatMode();
            // The contexts are gathered for both modes but only the ask branch hands them to a
            // controller; the agent branch sends the question without them.
            List<StudioAssistChatReferenceContextMessage> contexts = referenceContextController.getContext(
                    conversationId,
                    questionId,
                    PromptType.CHATBOT,
                    chatMode);

            browser.evaluate(prepareEvaluationUpdateProcessingStatusScript(ProcessStatus.ANALYZE_FILE));
            List<StudioAssistChatAttachment> submittedAttachments = request.getAttachments();
            // Returns null for a null or empty list and otherwise a deduplicated list; a failing
            // attachment is skipped, not fatal.
            List<StudioAssistChatAttachment> attachments = loadAttachmentContents(submittedAttachments);
            studioAssistChatController.trackUsingAttachment(conversationId, questionId, attachments);

            browser.evaluate(prepareEvaluationUpdateProcessingStatusScript(ProcessStatus.GENERATE_RESPONSE));

            // The agent path builds the question with the session's own conversation id, not the
            // id in the request, and starts no worker, so answerWorker keeps whatever it held.
            if (chatMode == ChatMode.AGENT) {
                StudioAssistChatQuestionMessage questionMessage = new StudioAssistChatQuestionMessage(
                        sessionContext.getCurrentConversationId(), questionId, questionContent, attachments);
                // A retry resubmits through the session's retry call instead of sending a new
                // message.
                if (request.isRetrying()) {
                    sessionContext.retryMessage(questionMessage);
                } else {
                    sessionContext.sendMessage(questionMessage);
                }
            } else {
                // Ask mode keeps the conversation id supplied by the page.
                StudioAssistChatQuestionMessage questionMessage = new StudioAssistChatQuestionMessage(conversationId, questionId,
                        questionContent, attachments);
                StudioAssistChatAnswerMessageFuture answerFuture;
                if (request.isRetrying()) {
                    answerFuture = studioAssistChatController.retryQuestion(contexts, questionMessage);
                } else {
                    answerFuture = studioAssistChatController.askQuestion(contexts, questionMessage);
                }
                // The new worker replaces the field, so a later cancel for an older question no
                // longer finds that question's worker.
                answerWorker = new StudioAssistChatAnswerManageWorker(this::evaluateScriptConsumer,
                        answerFuture);
                answerWorker.start();
            }
        } catch (Exception e) {
            logger.error("Exception while handle ON_ASK_QUESTION event", e);
            LogUtil.logError(e,
                    "Exception while handle event studio assist ask question");
            // A null response with the exception selects the error-rendering branch; this call
            // runs directly because topic handlers are delivered on the UI thread.
            evaluatePopulateMessageScript(null, e);
        }
    }

    /**
     * Replaces the chat page with the server page for enabling AI settings, passing the signed-in
     * account id; a missing session or account throws inside the try and is only logged.
     */
    @Inject
    @Optional
    private void onChatRequestAiAccess(
            @UIEventTopic("ON_CHAT_REQUEST_AI_ACCESS") Object data) {

        try {
            String myServerUrl = ApplicationInfo.getMyServerUrl();
            Session session = sessionController.getSession();
            Account account = session.getAccount();
            String accountId = String.valueOf(account.getId());
            // String.valueOf turns the account id into text, so a null id object would appear as
            // the word null in the query.
            String url = "%s/enable-ai-settings?accountId=%s".formatted(myServerUrl, accountId);
            browser.setUrl(url);
        } catch (Exception e) {
            logger.error("Exception while handle ON_CHAT_REQUEST_AI_ACCESS event", e);
            LogUtil.logError(e,
                    "Exception while handle event studio assist request ai ");
        }
    }

    /**
     * Asks the preferences handler to open the general page at its AI sub-page, named by the
     * slash-joined path in the event data.
     */
    @Inject
    @Optional
    private void onChatOpenAiSetting(
            @UIEventTopic("ON_CHAT_OPEN_AI_SETTING") Object data) {

        try {
            eventBroker.post("KATALON/PREFERENCES", "com.evvania.katalon.composer.preferences.GeneralPreferencePage/com.evvania.katalon.composer.ai");
        } catch (Exception e) {
            logger.error("Exception while handle ON_CHAT_OPEN_AI_SETTING event", e);
            LogUtil.logError(e,
                    "Exception while handle event studio assist open ai setting");
        }
    }

    /**
     * Cancellation has two independent parts: in agent mode the matching unfinished message is
     * stopped, and in any mode the answer worker is cancelled only when it works on the same
     * conversation and question.
     */
    @Inject
    @Optional
    private void onChatCancelRequest(
            @UIEventTopic("ON_CHAT_CANCEL_QUESTION") StudioAssistChatCancelQuestionRequest cancelQuestionRequest) {

        try {
            String conversationId = cancelQuestionRequest.getConversationId();
            String questionMsgId = cancelQuestionRequest.getQuestionMsgId();
            ChatMode chatMode = cancelQuestionRequest.getChatMode();

            // A null chat mode makes this switch throw, which the catch below logs, so neither
            // cancellation step runs.
            switch (chatMode) {
                case AGENT: {
                    AgentMessage agentMessage = sessionContext.findAgentMessageById(questionMsgId);
                    // A finished or unknown message needs no stop, so generation is only stopped
                    // for a found message still in progress.
                    if (agentMessage != null && !agentMessage.isFinished()) {
                        sessionContext.stopGeneration(agentMessage);
                    }
                    break;
                }
                default:
                    break;
            }

            // Runs in agent mode as well, but the agent path never assigns the worker, so this can
            // only stop an ask-mode or follow-up worker.
            if (answerWorker != null
                    && answerWorker.isWorkingOnConversationAndQuestionId(conversationId, questionMsgId)) {
                answerWorker.cancel();
            }
        } catch (Exception e) {
            logger.error("Exception while handle ON_CHAT_CANCEL_QUESTION event", e);
            LogUtil.logError(e,
                    "Exception while handle event studio assist cancel question");
        }
    }

    /**
     * Records a positively judged answer and then requests follow-up questions; agent mode skips
     * recording and relies on the session's conversation.
     */
    @Inject
    @Optional
    private void onChatAcceptAnswer(
            @UIEventTopic("ON_CHAT_ACCEPT_ANSWER") StudioAssistAcceptAnswerRequest acceptAnswerRequest) {

        try {
            String conversationId = acceptAnswerRequest.getConversationId();
            String questionMsgId = acceptAnswerRequest.getQuestionMsgId();
            String questionContent = acceptAnswerRequest.getQuestionContent();
            String answerContent = acceptAnswerRequest.getAnswerContent();
            ChatMode chatMode = acceptAnswerRequest.getChatMode();

            List<StudioAssistChatAttachment> attachments = new ArrayList<>();
            // The fully qualified name is needed because the imported injection Optional
            // annotation shadows java.util.Optional; a null list becomes empty.
            java.util.Optional.ofNullable(
                    acceptAnswerRequest.getAttachments()).orElse(Collections.emptyList()).stream()
                    .forEach(item -> {
                        // Each attachment is reloaded on its own, so one failing or missing entry
                        // is logged or skipped without dropping the others.
                        try {
                            StudioAssistChatAttachment attachmentFromCache = referenceContextController
                                    .loadAttachmentContent(item);
                            if (attachmentFromCache != null) {
                                attachments.add(attachmentFromCache);
                            }
                        } catch (Exception e) {
                            logger.warn("Exception while loadAttachmentContent", e);
                        }
                    });

            // A null mode throws here and is logged, so nothing is recorded and no follow-ups are
            // requested.
            switch (chatMode) {
                case AGENT:
                    followUpQuestions(chatMode, sessionContext.getCurrentConversationId(), questionMsgId);
                    break;
                default:
                    // The final true marks the pair as accepted; onChatRejectAnswer passes false
                    // and no attachments, which are the only differences between the two
                    // recordings.
                    studioAssistChatController.appendToConversation(new StudioAssistChatQuestionMessage(conversationId,
                            questionMsgId, questionContent, attachments),
                            new StudioAssistChatAnswerMessage(conversationId, questionMsgId, answerContent, null), true);
                    
                    followUpQuestions(chatMode, conversationId, questionMsgId);
                    break;
            }
        } catch (Exception e) {
            logger.error("Exception while handle ON_CHAT_ACCEPT_ANSWER event", e);
            LogUtil.logError(e,
                    "Exception while handle event studio assist accept answer");
        }
    }

    /**
     * Mirrors onChatAcceptAnswer but records the pair with the false flag and without reloading
     * attachments.
     */
    @Inject
    @Optional
    private void onChatRejectAnswer(
            @UIEventTopic("ON_CHAT_REJECT_ANSWER") StudioAssistRejectAnswerRequest rejectAnswerRequest) {

        try {
            String conversationId = rejectAnswerRequest.getConversationId();
            String questionMsgId = rejectAnswerRequest.getQuestionMsgId();
            String questionContent = rejectAnswerRequest.getQuestionContent();
            String answerContent = rejectAnswerRequest.getAnswerContent();
            ChatMode chatMode = rejectAnswerRequest.getChatMode();

            switch (chatMode) {
                case AGENT:
                    followUpQuestions(chatMode, sessionContext.getCurrentConversationId(), questionMsgId);
                    break;
                default:
                    studioAssistChatController.appendToConversation(new StudioAssistChatQuestionMessage(conversationId,
                            questionMsgId, questionContent, null),
                            new StudioAssistChatAnswerMessage(conversationId, questionMsgId, answerContent, null), false);

                    followUpQuestions(chatMode, conversationId, questionMsgId);
                    break;
            }
        } catch (Exception e) {
            logger.error("Exception while handle ON_CHAT_REJECT_ANSWER event", e);
            LogUtil.logError(e,
                    "Exception while handle event studio assist reject answer");
        }
    }

    /**
     * Clears the cached reference contexts first for every mode, then clears the mode's own
     * conversation, and finally tells the page the conversation id that mode now reports.
     */
    @Inject
    @Optional
    private void onChatClearConversation(
            @UIEventTopic("ON_CHAT_CLEAR_CONVERSATION") StudioAssistChatClearConversationRequest clearConversationRequest) {

        try {
            referenceContextController.clear();

            String conversationId = clearConversationRequest.getConversationId();
            ChatMode chatMode = clearConversationRequest.getChatMode();
            // Any mode other than ASK and AGENT clears only the reference contexts, yet the page
            // still receives that mode's id.
            switch (chatMode) {
                case ASK: {
                    studioAssistChatController.cleanUpConversation(conversationId);
                    break;
                }
                case AGENT: {
                    sessionContext.clearConversation();
                    break;
                }
                default:
                    break;
            }

            // Sent after the clear so the page picks up whatever id the controller or session now
            // holds, instead of the cleared one.
            updateCurrentConversationIdByChatMode(chatMode);
        } catch (Exception e) {
            logger.error("Exception while handle ON_CHAT_CLEAR_CONVERSATION event", e);
            LogUtil.logError(e,
                    "Exception while handle event studio assist clear conversation");
        }
    }

    /**
     * Tracking runs on a fresh thread so the event handler returns at once; a null operation or
     * availability throws inside that thread and is not caught here.
     */
    @Inject
    @Optional
    private void onTrackingOpenChatWindow(
            @UIEventTopic("ON_TRACKING_OPEN_CHAT_WINDOW") StudioAssistChatOpenOperationEnum operation) {
        
        Thread trackingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The availability check is done again here rather than reused, so the tracked
                // value reflects the moment the window opened.
                StudioAssistFunctionAvailability validateFunctionAvailability = studioAssistChatController.validateFunctionAvailability();
                String operationStr = operation.toString();
				String availabilityStr = validateFunctionAvailability.toString();
				studioAssistChatController.trackOpenStudioAssistChat(operationStr, availabilityStr);
                logger.trace("onTrackingOpenChatWindow -> %s | %s".formatted(operationStr, availabilityStr));
            }
        });

        trackingThread.start();
    }

    @Inject
    @Optional
    private void onChatPageLoadCompleted(
            @UIEventTopic("ON_CHAT_PAGE_LOAD_COMPLETED") Object object) {

        // Runs off the UI thread. Every browser call is wrapped in syncExec because SWT widgets
        // may only be touched from the UI thread. The page receives, in order: the project context,
        // the focusing file, the MCP error flag, function availability, the config type, and the
        // conversation id.
        CompletableFuture.runAsync(() -> {
            try {
                // Project context is only pushed when a project is open, because onOpenedProject
                // reads the current project's folder location and would throw without one.
                boolean hasOpenedProject = ProjectController.getInstance().getCurrentProject() != null;
                if (hasOpenedProject) {
                    UISynchronizeService.syncExec(() -> {
                        // The arguments are ignored along the way, so null is fine here.
                        onOpenedProject(null);
                        checkFocusingFile(null);
                    });
                }

				// hasError is true if any client reports ERROR; an empty client list gives false.
				List<McpClient> mcpClients = sessionContext.getMcpClients();
				boolean hasError = mcpClients.stream()
						.anyMatch(client -> client.getStatus() == McpServerConnectionStatus.ERROR);
                UISynchronizeService.syncExec(() -> {
					browser.evaluate(UPDATE_MCP_SETTING_STATUS_SCRIPT_STRUCTURE.formatted(hasError), true);
                });

                StudioAssistFunctionAvailability availability = studioAssistChatController.validateFunctionAvailability();
                UISynchronizeService.syncExec(() -> {
                    // The availability value is inserted through its toString inside quotes.
                    browser.evaluate(UPDATE_FUNCTION_AVAILABILITY_SCRIPT_STRUCTURE.formatted(availability), true);
                });

                StudioAssistConfig config = studioAssistController.getConfig();
                // With no configuration the page keeps whatever configuration type it already
                // showed.
                if (config != null) {
                    LlmConfigType type = config.getType();
                    UISynchronizeService.syncExec(() -> {
                        browser.evaluate(prepareEvaluationUpdateStudioConfig(type.getDisplayName()));
                    });
                }
                UISynchronizeService.syncExec(() -> {
                    // This call always uses the ask-mode conversation id, whatever mode the page
                    // is in.
                    updateConversationId();
                });
            } catch (Exception e) {
                logger.error("Exception while handle ON_CHAT_PAGE_LOAD_COMPLETED event", e);
                LogUtil.logError(e,
                        "Exception while handle event studio assist page load completed");
            }
        });
    }

    /**
     * Refreshes the focusing-file attachment by replaying partBroughtToTop for the part selected
     * in the main composer stack; nothing happens if the stack is missing, hidden or has a
     * non-part selection.
     */
    @Inject
    @Optional
    private void onSaUpdateAttachment(
            @UIEventTopic("STUDIOASSIST/UPDATE_ATTACHMENT") Object object) {

        MPartStack composerStack = (MPartStack) modelService.find("com.evvania.katalon.composer.content", application);
        if (composerStack == null) {
            return;
        }

        MStackElement selectedElement;
        // The assignment inside the condition runs only when the stack is visible, because the &&
        // stops early otherwise.
        if (composerStack.isVisible() && (selectedElement = composerStack.getSelectedElement()) instanceof MPart) {
            MPart part = (MPart) selectedElement;
            partBroughtToTop(part);
        }
    }

    /**
     * An explorer selection change triggers the same refresh as an explicit attachment update
     * request.
     */
    @Inject
    @Optional
    private void checkFocusingFile(
            @UIEventTopic("EXPLORER/SET_SELECTED_ITEM") Object object) {

        onSaUpdateAttachment(object);
    }

    /**
     * Custom keyword context is always reported as off here, while onSaSettingChange reads its
     * real setting, so the page shows it off until settings change.
     */
    @Inject
    @Optional
    private void onOpenedProject(
            @UIEventTopic("PROJECT/OPENED") Object object) {

        boolean objectRepositoryProjectContextEnabled = StudioAssistSetting.isProjectContextObjectRepositoriesEnabled();
        boolean customKeywordsProjectContextEnabled = false;

        browser.evaluate(prepareEvaluationUpdateProjectContextDescriptionScript(objectRepositoryProjectContextEnabled,
                customKeywordsProjectContextEnabled, true));

        // The page needs the new project folder so it can update attachments that refer to the
        // previous project.
        browser.evaluate(
                prepareEvaluationUpdateAttachmentsOnChangingProject(
                        ProjectController.getInstance().getCurrentProject().getFolderLocation()));
    }

    /**
     * Both context flags and attach-from-project are turned off, and a null path becomes an empty
     * quoted string.
     */
    @Inject
    @Optional
    private void onClosedProject(
            @UIEventTopic("PROJECT/CLOSED") Object object) {

        boolean objectRepositoryProjectContextEnabled = false;
        boolean customKeywordsProjectContextEnabled = false;

        browser.evaluate(prepareEvaluationUpdateProjectContextDescriptionScript(objectRepositoryProjectContextEnabled,
                customKeywordsProjectContextEnabled, false));

        browser.evaluate(prepareEvaluationUpdateAttachmentsOnChangingProject(null));
    }

    /**
     * Only a toggle request payload is acted on; any other object posted on this topic is ignored.
     */
    @Inject
    @Optional
    private void onToggleIncludingCurrentFile(
            @UIEventTopic("ON_CHAT_TOGGLE_INCLUDE_FOCUSING_FILE") Object object) {

        if (object instanceof StudioAssistChatToggleIncludeFocusingFileRequest toggleRequest) {
            StudioAssistSetting.toggleIncludeCurrentFile(toggleRequest.isIncludeFocusingFile());
        }
    }

    /**
     * Pushes the configuration type even without a project, then pushes project context only if a
     * project is open.
     */
    @Inject
    @Optional
    private void onSaSettingChange(
            @UIEventTopic("ON_SA_SETTING_CHANGE") Object object) {

        try {
            StudioAssistConfig config = studioAssistController.getConfig();
            if (config != null) {
                LlmConfigType type = config.getType();
                browser.evaluate(prepareEvaluationUpdateStudioConfig(type.getDisplayName()));
            }

            ProjectEntity currentProject = ProjectController.getInstance().getCurrentProject();
            if (currentProject == null) {
                return;
            }

            // Unlike onOpenedProject, both context flags here come from the stored settings.
            boolean objectRepositoryProjectContextEnabled = StudioAssistSetting
                    .isProjectContextObjectRepositoriesEnabled();
            boolean customKeywordsProjectContextEnabled = StudioAssistSetting.isProjectContextCustomKeywordsEnabled();

            browser.evaluate(prepareEvaluationUpdateProjectContextDescriptionScript(objectRepositoryProjectContextEnabled,
                    customKeywordsProjectContextEnabled, true));
        } catch (Exception e) {
            logger.error("Exception while handle ON_SA_SETTING_CHANGE event", e);
            LogUtil.logError(e,
                    "Exception while handle event studio assist setting change");
        }
    }

    /**
     * Hides the attachment badge before opening the dialog, so it stays hidden even if the dialog
     * is cancelled or fails.
     */
    @Inject
    @Optional
    private void onAttachFileFromProject(
			@UIEventTopic("ON_CHAT_ATTACH_FILE_FROM_PROJECT") Object object) {

        if (StudioAssistSetting.shouldDisplayAttachmentBadge()) {
            StudioAssistSetting.setToHideAttachmentBadge();
        }
        
        try {
            // A null parent shell is passed to the dialog.
            ProjectFileSelectionDialog dialog = new ProjectFileSelectionDialog(null);
            dialog.open();

            if (dialog.getReturnCode() == Window.OK) {
                List<StudioAssistChatAttachment> selectedAttachments = new ArrayList<>();
                List<ITreeEntity> objectList = dialog.getSelectedItems();

                // The path starts as the first non-blank of the id and name properties, and a tree
                // entity backed by a file entity replaces it with that entity's id.
                for (ITreeEntity each : objectList) {
                    StudioAssistFileType fileType = StudioAssistFileType.OTHER;
                    String filePath = StringUtils.firstNonBlank(each.getPropertyValue("id"),
                            each.getPropertyValue("name"));
                    if (each instanceof AbstractTreeEntity abstractTreeEntity) {
                        // The cast assumes every such tree entity wraps a FileEntity; a different
                        // object throws and the outer catch drops the whole selection.
                        FileEntity fileEntity = (FileEntity) abstractTreeEntity.getObject();
                        filePath = fileEntity.getId();
                    }

                    // Types are matched in this order and the first match wins; anything unmatched
                    // stays OTHER.
                    if (each instanceof TestCaseTreeEntity) {
                        fileType = StudioAssistFileType.TEST_CASE;
                    } else if (each instanceof TestSuiteTreeEntity) {
                        fileType = StudioAssistFileType.TEST_SUITE;
                    } else if (each instanceof ProfileTreeEntity) {
                        fileType = StudioAssistFileType.PROFILE;
                    } else if (each instanceof WebElementTreeEntity) {
                        fileType = StudioAssistFileType.WEB_SERVICE_OBJECT;
                    } else if (each instanceof TestListenerTreeEntity) {
                        fileType = StudioAssistFileType.LISTENER;
                    } else if (each instanceof KeywordTreeEntity keywordTreeEntity) {
                        ProjectEntity currentProject = ProjectController.getInstance().getCurrentProject();
                        String projectPath = currentProject.getFolderLocation();

                        ICompilationUnit keywordFile = (ICompilationUnit) keywordTreeEntity.getObject();
                        String[] segments = keywordFile.getPath().segments();
                        // With no segments the earlier path is kept unchanged.
                        if (segments.length > 0) {
                            segments[0] = projectPath;
                            filePath = StringUtils.join(segments, System.getProperty("file.separator"));
                        }

                        // The suffix check ignores case, so A.JAVA counts as Java; every other
                        // keyword file is treated as Groovy.
                        boolean isJavaFile = filePath.toLowerCase().endsWith(".java");
                        if (isJavaFile) {
                            fileType = StudioAssistFileType.JAVA;
                        } else {
                            fileType = StudioAssistFileType.GROOVY;
                        }
                    } else if (each instanceof SystemFileTreeEntity && filePath.toLowerCase().endsWith(".feature")) {
                        fileType = StudioAssistFileType.FEATURE_FILE;
                    }

                    // Each attachment carries the validation status computed from its path and
                    // type, and is marked as coming from an explicit attachment.
                    selectedAttachments.add(
                            new StudioAssistChatAttachment(fileType, filePath,
                                    referenceContextController.validateAttachment(filePath, fileType),
                                    StudioAssistAttachmentSource.ATTACHMENT));
                }

                // The page is only called when at least one item was built, since the builder
                // returns null for an empty list.
                if (selectedAttachments != null && selectedAttachments.size() > 0) {
                    browser.evaluate(prepareEvaluationAddAttachments(selectedAttachments));
                }
            }
        } catch (Exception e) {
            // Any exception stops the loop, so none of the selected items is sent to the page.
            logger.error("Exception while trying to open File(s) browsered from Project ", e);
        }
    }

    /**
     * Builds attachments from files picked on disk; all of them get type OTHER and a status from
     * the attachment utility.
     */
    @Inject
    @Optional
    private void onAttachFileFromComputer(
            @UIEventTopic("ON_CHAT_ATTACH_FILE_FROM_COMPUTER") StudioAssistChatAttachFileRequest request) {

        if (StudioAssistSetting.shouldDisplayAttachmentBadge()) {
            StudioAssistSetting.setToHideAttachmentBadge();
        }
        
        FileDialog dialog = new FileDialog(getMainComposite().getShell(), SWT.MULTI);
        dialog.open();

        // A null name array ends the handler; an empty array simply yields no attachments and
        // nothing is sent.
        if (dialog.getFileNames() == null) {
            return;
        }

        List<StudioAssistChatAttachment> selectedAttachments = new ArrayList<>();

        // The filter path is the folder the names were chosen in, used to rebuild full paths.
        Path currentPath = Path.of(dialog.getFilterPath());

        for (String fileName : dialog.getFileNames()) {
            String filePath = fileName;
            // A name that is not absolute is resolved against the dialog's filter path.
            if (!new java.io.File(fileName).isAbsolute()) {
                Path pathToFile = currentPath.resolve(fileName);
                filePath = pathToFile.toString();
            }

            StudioAssistChatAttachment attachment = new StudioAssistChatAttachment(StudioAssistFileType.OTHER,
                    filePath,
                    AttachmentUtil.checkAttachmentStatus(filePath),
                    StudioAssistAttachmentSource.ATTACHMENT);
            selectedAttachments.add(attachment);
        }

        if (selectedAttachments != null && selectedAttachments.size() > 0) {
            browser.evaluate(prepareEvaluationAddAttachments(selectedAttachments));
        }
    }

    /**
     * Agent messages reach the page through the same consumer as ask-mode answers, so both share
     * the cache update and the error and normal rendering.
     */
    @Inject
    @Optional
    private void onAgentMessageUpdated(
            @UIEventTopic("STUDIOASSIST_AGENT_MESSAGE_UPDATED") AgentMessageUpdatedEvent event) {

        evaluateScriptConsumer(event.getMessage(), null);
    }

    /**
     * Opens the server adding dialog with injection from this bundle's service context and hands
     * an accepted definition to the session; the action is tracked even if the dialog is
     * cancelled.
     */
    @Inject
    @Optional
    private void onAddMcpServer(@UIEventTopic("ON_STUDIO_ASSIST_ADD_MCP_SERVER") StudioAssistSettingRequest request) {
        try {
            trackStudioAssistAgentSettingAction(StudioAssistTrackingValueEnum.ADD_MCP_SERVER.getValue());
            
            Bundle bundle = FrameworkUtil.getBundle(McpServerAddingDialog.class);
            BundleContext bundleContext = bundle.getBundleContext();
            IEclipseContext context = EclipseContextFactory.getServiceContext(bundleContext);

            McpServerAddingDialog dialog = new McpServerAddingDialog(getMainComposite().getShell());
            // Injection must happen before open, so the dialog has its dependencies when it builds
            // its contents.
            ContextInjectionFactory.inject(dialog, context);

            int result = dialog.open();
            if (result == Dialog.OK) {
                McpServerDefinition server = dialog.getServer();
                sessionContext.addServer(server);
            }
        } catch (Exception e) {
            logger.error("Exception while handle ON_STUDIO_ASSIST_ADD_MCP_SERVER event", e);
            LogUtil.logError(e,
                    "Exception while handle event studio assist add mcp server");
        }
    }

    /**
     * Replaces the chat page in the browser with the settings page whose URL the web view
     * controller builds.
     */
    @Inject
    @Optional
    private void openMcpSetting(@UIEventTopic("ON_STUDIO_ASSIST_OPEN_MCP_SETTING") StudioAssistSettingRequest request) {
        try {
            trackStudioAssistAgentSettingAction(StudioAssistTrackingValueEnum.CLICK_TOOL_SETTING.getValue());
            URIBuilder uriBuilder = WebViewController.getInstance().buildURIBuilder("StudioAssistSetting.html");
            String url = uriBuilder.toString();
            browser.setUrl(url);
        } catch (Exception e) {
            logger.error("Exception while handle ON_STUDIO_ASSIST_OPEN_MCP_SETTING event", e);
            LogUtil.logError(e,
                    "Exception while handle event studio assist open mcp setting");
        }
    }

    /**
     * When the settings page reports it has opened, the full client, MCP setting and agent setting
     * state is pushed to it.
     */
    @Inject
    @Optional
    private void updateMcpClients(@UIEventTopic("ON_STUDIO_ASSIST_SETTING_OPENED") StudioAssistSettingRequest request) {
        updateMcpClients();
    }

    /**
     * Selection is per server name and tool id; the session applies it and errors are only logged.
     */
    @Inject
    @Optional
    private void toolSelected(@UIEventTopic("ON_STUDIO_ASSIST_SELECT_TOOL") StudioAssistSettingRequest request) {
        try {
            String serverName = request.getServerName();
            String toolId = request.getToolName();
            sessionContext.selectTool(serverName, toolId);
        } catch (Exception e) {
            logger.error("Exception while handle ON_STUDIO_ASSIST_SELECT_TOOL event", e);
            LogUtil.logError(e,
                    "Exception while handle event studio assist select tool");
        }
    }

    @Inject
    @Optional
    private void toolDeselected(@UIEventTopic("ON_STUDIO_ASSIST_DESELECT_TOOL") StudioAssistSettingRequest request) {
        try {
            String serverName = request.getServerName();
            String toolId = request.getToolName();
            sessionContext.deselectTool(serverName, toolId);
        } catch (Exception e) {
            logger.error("Exception while handle ON_STUDIO_ASSIST_DESELECT_TOOL event", e);
            LogUtil.logError(e,
                    "Exception while handle event studio assist deselect tool");
        }
    }

    @Inject
    @Optional
    private void allToolsSelected(@UIEventTopic("ON_STUDIO_ASSIST_SELECT_ALL_TOOLS") StudioAssistSettingRequest request) {
        try {
            String serverName = request.getServerName();
            sessionContext.selectAllTools(serverName);
        } catch (Exception e) {
            logger.error("Exception while handle ON_STUDIO_ASSIST_SELECT_ALL_TOOLS event", e);
            LogUtil.logError(e,
                    "Exception while handle event studio assist select all tools");
        }
    }

    @Inject
    @Optional
    private void allToolsDeselected(@UIEventTopic("ON_STUDIO_ASSIST_DESELECT_ALL_TOOLS") StudioAssistSettingRequest request) {
        try {
            String serverName = request.getServerName();
            sessionContext.deselectAllTools(serverName);
        } catch (Exception e) {
            logger.error("Exception while handle ON_STUDIO_ASSIST_DESELECT_ALL_TOOLS event", e);
            LogUtil.logError(e,
                    "Exception while handle event studio assist deselect all tools");
        }
    }

    /**
     * The value arrives as text; for example 5 becomes 5, while a non-numeric value throws before
     * saving, so the stored setting is left unchanged.
     */
    @Inject
    @Optional
    private void maxToolCallRequested(@UIEventTopic("ON_STUDIO_ASSIST_MAX_TOOL_CALL") StudioAssistSettingRequest request) {
        try {
            String value = request.getValue();
            AgentSetting agentSetting = agentPreferences.loadAgentSetting();
            agentSetting.setMaxToolCalls(Integer.parseInt(value));
            agentPreferences.saveAgentSetting(agentSetting);
        } catch (Exception e) {
            logger.error("Exception while handle ON_STUDIO_ASSIST_MAX_TOOL_CALL event", e);
            LogUtil.logError(e, "Exception while handle event studio assist max tool call");
        }
    }

    /**
     * parseBoolean gives true only for true in any case, so a value such as yes or null is saved
     * as false.
     */
    @Inject
    @Optional
    private void autoToolApprovalRequested(@UIEventTopic("ON_STUDIO_ASSIST_AUTO_TOOL_APPROVAL") StudioAssistSettingRequest request) {
        try {
            String value = request.getValue();
            AgentSetting agentSetting = agentPreferences.loadAgentSetting();
            agentSetting.setAutoToolApproval(Boolean.parseBoolean(value));
            agentPreferences.saveAgentSetting(agentSetting);
        } catch (Exception e) {
            logger.error("Exception while handle ON_STUDIO_ASSIST_AUTO_TOOL_APPROVAL event", e);
            LogUtil.logError(e, "Exception while handle event studio assist auto tool approval");
        }
    }

    /**
     * Opens the reset dialog on the session's MCP setting; on OK it resets the approved tools the
     * dialog returns, refreshes the page and tracks how many were reset.
     */
    @Inject
    @Optional
    private void openMcpToolApprovalReset(@UIEventTopic("ON_STUDIO_ASSIST_RESET_TOOL_APPROVAL") StudioAssistSettingRequest request) {
        try {
            trackStudioAssistAgentSettingAction(StudioAssistTrackingValueEnum.RESET_TOOL_APPROVAL.getValue());
            
            Bundle bundle = FrameworkUtil.getBundle(McpToolApprovalResetDialog.class);
            BundleContext bundleContext = bundle.getBundleContext();
            IEclipseContext context = EclipseContextFactory.getServiceContext(bundleContext);
            McpSetting mcpSetting = sessionContext.getMcpSetting();
            McpToolApprovalResetDialog dialog = new McpToolApprovalResetDialog(getMainComposite().getShell(), mcpSetting);
            ContextInjectionFactory.inject(dialog, context);

            int result = dialog.open();
            if (result == Dialog.OK) {
                AgentSetting agentSetting = dialog.getAgentSetting();
                List<McpServerSetting> mcpServerSettings = agentSetting.getMcpServerSettings();
                sessionContext.resetApprovedTools(mcpServerSettings);
                updateMcpClients();
                int noOfResetTools = dialog.getNoOfResetTools();
                trackMcpToolApprovalReset(noOfResetTools);
            }
        } catch (Exception e) {
            // Failures here show an error dialog to the user instead of only logging them as the
            // other handlers do.
            logger.error("Exception while handle ON_STUDIO_ASSIST_RESET_TOOL_APPROVAL event", e);
            showErrorDialog(GlobalStringConstants.ERROR, ComposerStudioAssistConstants.DIALOG_MCP_RESET_APPROVED_TOOL_FAILED_TO_OPEN_THE_DIALOG);
        }
    }

    /**
     * Sends a single-entry map holding the count of tools whose approval was reset.
     */
    private void trackMcpToolApprovalReset(int noOfResetTools) {
        Map<String, Object> trackingData = new HashMap<>();
        trackingData.put(StudioAssistTrackingKeyEnum.NUMBER_OF_SUCCESSFUL_TOOL_RESET.getValue(), noOfResetTools);
        trackStudioAssistAgentSetting(trackingData);
    }

    /**
     * A newly added client triggers a full refresh of the settings page rather than a
     * single-client update.
     */
    @Inject
    @Optional
    private void onMcpClientAdded(@UIEventTopic("ON_MCP_CLIENT_ADDED") McpServerDefinition server) {
        updateMcpClients();
    }

    /**
     * Pushes one client's new state; serialization failure falls back to an empty object, and an
     * SWTException from the browser is swallowed.
     */
    @Inject
    @Optional
    private void onMcpClientStatusChanged(@UIEventTopic("ON_MCP_STATUS_CHANGED") McpClient client) {
        String mcpClientJson = mcpClientToJson(client);
        try {
            browser.evaluate(prepareEvaluationUpdateMcpClientScript(mcpClientJson));
        } catch (SWTException ignored) {
            
        }
    }

    /**
     * No try/catch wraps this handler, so a failure in tracking or the session refresh propagates
     * out of it.
     */
    @Inject
    @Optional
    private void onServerRefreshed(@UIEventTopic("ON_STUDIO_ASSIST_AUTO_REFRESH_SERVER") StudioAssistSettingRequest request) {
        trackStudioAssistAgentSettingAction(StudioAssistTrackingValueEnum.RELOAD_MCP_SERVER.getValue());
        String serverName = request.getServerName();
        sessionContext.refreshClient(serverName);
    }

    /**
     * Tracking happens before the confirmation, so a cancelled deletion is counted too; the server
     * is looked up by name in the stored MCP setting, first match only.
     */
    @Inject
    @Optional
    private void onServerDeleted(@UIEventTopic("ON_STUDIO_ASSIST_AUTO_DELETE_SERVER") StudioAssistSettingRequest request) {
        trackStudioAssistAgentSettingAction(StudioAssistTrackingValueEnum.DELETE_MCP_SERVER.getValue());
        String serverName = request.getServerName();

        // Get server details for the confirmation message
        McpSetting mcpSetting = agentPreferences.loadMcpSetting();
        McpServerDefinition serverDefinition = mcpSetting.getServers().stream()
                .filter(server -> serverName.equals(server.getName()))
                .findFirst()
                .orElse(null);

        // A missing definition gives an empty title, and only HTTP and SSE definitions supply a
        // URL, so other types show empty parentheses.
        String serverTitle = serverDefinition != null ? serverDefinition.getTitle() : "";
        String serverUrl = "";
        if (serverDefinition instanceof McpHttpServerDefinition httpServer) {
            serverUrl = httpServer.getUrl();
        } else if (serverDefinition instanceof McpSseServerDefinition sseServer) {
            serverUrl = sseServer.getUrl();
        }

        // Build the message, preferring the server title over its name
        String detailedMessage;
        // The first message names the server by its title when one is set, else by its name.
        if (StringUtils.isNotBlank(serverTitle)) {
            detailedMessage = MessageFormat.format(ComposerStudioAssistConstants.DIALOG_MCP_SERVER_DELETE_MESSAGE, serverTitle);
        } else {
            detailedMessage = MessageFormat.format(ComposerStudioAssistConstants.DIALOG_MCP_SERVER_DELETE_MESSAGE, serverName);
        }

        // For example name search, title Web Search and URL U give search: Web Search (U); with a
        // blank title the text is search (U).
        String serverDisplayName = StringUtils.isNotBlank(serverTitle)
                ? String.format("%s: %s (%s)", serverName, serverTitle, serverUrl)
                : String.format("%s (%s)", serverName, serverUrl);

        String warningQuestion = MessageFormat.format(ComposerStudioAssistConstants.DIALOG_MCP_SERVER_DELETE_WARNING, serverDisplayName);

        // Combine messages
        String fullMessage = detailedMessage + "\n" + warningQuestion;

        // Create custom dialog with our own buttons
        MessageDialog dialog = new MessageDialog(
                getMainComposite().getShell(),
                ComposerStudioAssistConstants.DIALOG_MCP_SERVER_DELETE_TITLE,
                null,
                fullMessage,
                MessageDialog.QUESTION,
                new String[] { ComposerStudioAssistConstants.DIALOG_MCP_SERVER_CANCEL_BUTTON_LABEL, ComposerStudioAssistConstants.DIALOG_MCP_SERVER_REMOVE_BUTTON_LABEL },
                1) {

            @Override
            protected void createButtonsForButtonBar(Composite parent) {
                // Buttons must exist before styling, so the parent builds them first;
                // MessageDialog uses each label's index as its button id.
                super.createButtonsForButtonBar(parent);
                // Style the Remove button
                Button removeButton = getButton(1); // Remove button is at index 1
                if (removeButton != null) {
                    removeButton.setBackground(ColorUtil.REMOVE_BUTTON_COLOR);
                    removeButton.setForeground(ColorUtil.WHITE_COLOR);
                }
            }

        };

        int result = dialog.open();

        // open returns the pressed button's index, so any other value, including closing the
        // dialog, is treated as cancel.
        if (result == 1) { // Remove button (index 1)
            sessionContext.removeServer(serverName);
            updateMcpClients();
            logger.info("MCP server '{}' has been successfully removed", serverName);
        } else {
            logger.debug("MCP server deletion cancelled by user for server: {}", serverName);
        }
    }

    /**
     * After enabling, the full settings state is re-sent so the page shows the server's new state.
     */
    @Inject
    @Optional
    private void onServerEnabled(@UIEventTopic("ON_STUDIO_ASSIST_ENABLE_SERVER") StudioAssistSettingRequest request) {
        try {
            String serverName = request.getServerName();
            sessionContext.enableServer(serverName);
            updateMcpClients();
            logger.info("MCP server '{}' has been enabled", serverName);
        } catch (Exception e) {
            logger.error("Exception while handle ON_STUDIO_ASSIST_ENABLE_SERVER event", e);
            LogUtil.logError(e, "Exception while handle event studio assist enable server");
        }
    }

    /**
     * Same flow as enabling: the session changes the server, then the page gets a full refresh.
     */
    @Inject
    @Optional
    private void onServerDisabled(@UIEventTopic("ON_STUDIO_ASSIST_DISABLE_SERVER") StudioAssistSettingRequest request) {
        try {
            String serverName = request.getServerName();
            sessionContext.disableServer(serverName);
            updateMcpClients();
            logger.info("MCP server '{}' has been disabled", serverName);
        } catch (Exception e) {
            logger.error("Exception while handle ON_STUDIO_ASSIST_DISABLE_SERVER event", e);
            LogUtil.logError(e, "Exception while handle event studio assist disable server");
        }
    }

    /**
     * Sends clients, the session's MCP setting and the stored agent setting in one call; client
     * serialization falls back to an empty array, while null settings would throw here.
     */
    private void updateMcpClients() {

        List<McpClient> mcpClients = sessionContext.getMcpClients();
        McpSetting mcpSetting = sessionContext.getMcpSetting();
        AgentSetting agentSetting = agentPreferences.loadAgentSetting();
        String mcpClientsJson = mcpClientstoJson(mcpClients);
        String mcpSettingJson = mcpSetting.toJson();
        String agentSettingJson = agentSetting.toJson();

        browser.evaluate(prepareEvaluationUpdateMcpClientsScript(mcpClientsJson, mcpSettingJson, agentSettingJson));
    }

    /**
     * Looks up the message by id; an unknown id is logged and ignored, otherwise the page's
     * approval value is passed to the session unchanged.
     */
    @Inject
    @Optional
    private void approveToolCall(@UIEventTopic("ON_STUDIO_ASSIST_APPROVE_TOOL_CALL") StudioAssistToolCallRequest request) {
        try {
            AgentMessage agentMessage = sessionContext.findAgentMessageById(request.getMessageId());
            if (agentMessage == null) {
                logger.error("AgentMessage not found for messageId: " + request.getMessageId());
                return;
            }
            sessionContext.approveToolCall(agentMessage, request.getApproval());
        } catch (Exception e) {
            logger.error("Exception while handle ON_STUDIO_ASSIST_APPROVE_TOOL_CALL event", e);
        }
    }

    /**
     * Same lookup rule as approval; a found message has its pending tool call denied.
     */
    @Inject
    @Optional
    private void denyToolCall(@UIEventTopic("ON_STUDIO_ASSIST_DENY_TOOL_CALL") StudioAssistToolCallRequest request) {
        try {
            AgentMessage agentMessage = sessionContext.findAgentMessageById(request.getMessageId());
            if (agentMessage == null) {
                logger.error("AgentMessage not found for messageId: " + request.getMessageId());
                return;
            }
            sessionContext.denyToolCall(agentMessage);
        } catch (Exception e) {
            logger.error("Exception while handle ON_STUDIO_ASSIST_DENY_TOOL_CALL event", e);
        }
    }

    /**
     * Used when a message has reached the tool call limit; the session is told the user
     * acknowledged it.
     */
    @Inject
    @Optional
    private void acknowledgeMaxedToolCall(@UIEventTopic("ON_STUDIO_ASSIST_ACKNOWLEDGE_MAXED_TOOL_CALL") StudioAssistToolCallRequest request) {
        try {
            AgentMessage agentMessage = sessionContext.findAgentMessageById(request.getMessageId());
            if (agentMessage == null) {
                logger.error("AgentMessage not found for messageId: " + request.getMessageId());
                return;
            }
            sessionContext.acknowledgeMaxedToolCall(agentMessage);
        } catch (Exception e) {
            logger.error("Exception while handle ON_STUDIO_ASSIST_ACKNOWLEDGE_MAXED_TOOL_CALL event", e);
        }
    }

    /**
     * The counterpart to acknowledgement for a message at the tool call limit.
     */
    @Inject
    @Optional
    private void rejectMaxedToolCall(@UIEventTopic("ON_STUDIO_ASSIST_REJECT_MAXED_TOOL_CALL") StudioAssistToolCallRequest request) {
        try {
            AgentMessage agentMessage = sessionContext.findAgentMessageById(request.getMessageId());
            if (agentMessage == null) {
                logger.error("AgentMessage not found for messageId: " + request.getMessageId());
                return;
            }
            sessionContext.rejectMaxedToolCall(agentMessage);
        } catch (Exception e) {
            logger.error("Exception while handle ON_STUDIO_ASSIST_REJECT_MAXED_TOOL_CALL event", e);
        }
    }

    /**
     * A null mode is ignored; otherwise the field is set before the id push, so later close and
     * rating tracking use the new mode.
     */
    @Inject
    @Optional
    private void onChangeChatMode(@UIEventTopic("ON_STUDIO_ASSIST_CHANGE_CHAT_MODE") StudioAssistChangeChatModeRequest request) {
        try {
            ChatMode chatMode = request.getChatMode();
            if (chatMode == null) {
                return;
            }
            this.currentChatMode = chatMode;
            updateCurrentConversationIdByChatMode(chatMode);
            // The tracking value is a format pattern filled with the lower-cased mode name.
            trackStudioAssistAction(String.format(StudioAssistTrackingValueEnum.SWITCH_MODE.getValue(),
                    chatMode.getName().toLowerCase()));
        } catch (Exception e) {
            logger.error("Exception while handle ON_CHAT_CHANGE_MODE event", e);
        }
    }

    /**
     * Reports the conversation of the current mode; a mode other than ASK or AGENT reports null.
     */
    @Inject
    @Optional
    private void onCloseStudioAssistChat(@UIEventTopic("ON_STUDIO_ASSIST_CLOSE_CHAT") Object data) {
        try {
            StudioAssistConversation conversation = null;
            switch (currentChatMode) {
                case ASK: {
                    conversation = studioAssistChatController.getCurrentConversation();
                    break;
                }
                case AGENT: {
                    conversation = sessionContext.getConversation();
                    break;
                }
                default:
                    break;
            }
            studioAssistChatController.trackCloseStudioAssistChat(conversation);
        } catch (Exception e) {
            logger.error("Failed to track close chat event", e);
        }
    }

    /**
     * Tracking data is a flat key, value list; agent-mode entries get session data added before
     * the list is sent.
     */
    @Inject
    @Optional
    private void onStudioAssistTracking(@UIEventTopic("ON_STUDIO_ASSIST_TRACKING") List<Object> trackingData) {
        if (isAgentModeTracking(trackingData)) {
            studioAssistChatController.addAgentModeTrackingData(trackingData, sessionContext);
        }
        studioAssistChatController.trackStudioAssistChat(trackingData);
    }

    /**
     * Blank conversation or question ids are rejected; the conversation tracked is the one for the
     * current mode, not the id in the request.
     */
    @Inject
    @Optional
    private void handleRatingConversationEvent(@UIEventTopic("ON_STUDIO_ASSIST_RATING_CONVERSATION")StudioAssistChatRateConversationRequest request) {
        if (StringUtils.isBlank(request.getConversationId()) || StringUtils.isBlank(request.getLatestQuestionId())) {
            logger.warn("Invalid rating request received: {}", request);
            return;
        }

        try {
            StudioAssistConversation conversation = retrieveConversationByMode();
            if (conversation == null) {
                logger.warn("No active conversation found for rating in mode: {}", currentChatMode);
                return;
            }

            studioAssistChatController.trackRateConversation(request, conversation);
        } catch (Exception e) {
            logger.error("Failed to process rating conversation", e);
        }
    }

    /**
     * A null request or payload is dropped without tracking.
     */
    @Inject
    @Optional
    private void handleTrackAgentSetting(@UIEventTopic("ON_STUDIO_ASSIST_AGENT_SETTING_TRACKING") StudioAssistAgentSettingTrackingRequest request) {
        try {
            if (Objects.isNull(request) || Objects.isNull(request.getTrackingData())) {
                return;
            }
            
            trackStudioAssistAgentSetting(request.getTrackingData());
        } catch (Exception e) {
            logger.error("Failed to process tracking agent setting", e);
        }
    }

    /**
     * Finds the first chat-mode key and reads the element after it; for example with key K the
     * list K, agent, X, Y gives true, while X, K gives false because no value follows the key.
     */
    private boolean isAgentModeTracking(List<Object> trackingData) {
        int index = trackingData.indexOf(StudioAssistTrackingKeyEnum.CHAT_MODE.getValue());
        if (index < 0) {
            return false;
        }

        if (index + 1 < trackingData.size()) {
            Object chatMode = trackingData.get(index + 1);
            // Only a string value can match, compared to the enum name ignoring case, so a
            // ChatMode object in the list gives false.
            if (chatMode != null && chatMode instanceof String strValue) {
                return String.valueOf(strValue).equalsIgnoreCase(ChatMode.AGENT.name());
            }
            return false;
        }
        return false;
    }

    /**
     * Modes other than ASK and AGENT leave the id null, which formats into the script as
     * updateConversationId('null').
     */
    private void updateCurrentConversationIdByChatMode(ChatMode chatMode) {
        String currentConversationId = null;
        switch (chatMode) {
            case ASK: {
                currentConversationId = studioAssistChatController.getCurrentConversationId();
                break;
            }
            case AGENT: {
                currentConversationId = sessionContext.getCurrentConversationId();
                break;
            }
            default: {
                break;
            }
        }

        browser.evaluate(UPDATE_CONVERSATION_ID_SCRIPT_STRUCTURE.formatted(currentConversationId), true);
    }

    private String prepareEvaluationUpdateProcessingStatusScript(ProcessStatus status) {
        String script = UPDATE_EXECUTING_STATUS_SCRIPT_STRUCTURE.formatted(status);
        logger.trace(String.format("%s -> %s", "prepareEvaluationUpdateProcessingStatusScript", script));
        return script;
    }

    /**
     * Loads each attachment's content, keeps the first per file client id and skips any that fail
     * or load as null; for example ids a, b, a give a, b.
     */
    private List<StudioAssistChatAttachment> loadAttachmentContents(List<StudioAssistChatAttachment> attachments) {
        long startTime = System.currentTimeMillis();

        if (attachments != null && attachments.size() > 0) {
            Set<String> usedFileClientIds = new HashSet<>();
            List<StudioAssistChatAttachment> result = new ArrayList<>();

            for (StudioAssistChatAttachment each : attachments) {
                StudioAssistChatAttachment loadedEach = null;
                try {
                    loadedEach = referenceContextController.loadAttachmentContent(each);
                } catch (StudioAssistBaseException e) {
                    String eachName = each == null ? null : each.getFilePath();
                    logger.warn("Error while loading attachment: " + eachName);
                }

                if (loadedEach != null) {
                    if (!usedFileClientIds.contains(loadedEach.getFileClientId())) {
                        usedFileClientIds.add(loadedEach.getFileClientId());
                        result.add(loadedEach);
                    }
                }

            }
            long totalTime = System.currentTimeMillis() - startTime;
            logger.debug("Total time to analyze attachments (ms): " + totalTime);
            return result;
        } else {
            logger.debug("No attachment to analyze");
        }
        // Null rather than an empty list is returned when there is nothing to analyze, so callers
        // receive null attachments.
        return null;
    }

    /**
     * Updates the uploaded-file cache off the UI thread first, then marshals rendering onto the UI
     * thread, since workers call this from their own threads.
     */
    private void evaluateScriptConsumer(ResponseMessage msg, Exception e) {
        StudioAssistChatAnswerMessage answerMessage = null;
        if (msg instanceof StudioAssistChatAnswerMessage) {
            answerMessage = (StudioAssistChatAnswerMessage) msg;
        } else if (msg instanceof AgentMessage agentMessage) {
            answerMessage = agentMessage.getFinalAnswer();
        }

        if (answerMessage != null) {
            referenceContextController.updateFileIdIntoCache(answerMessage.getUploadedFileMap());
        }

        UISynchronizeService.syncExec(new Runnable() {
            @Override
            public void run() {
                evaluatePopulateMessageScript(msg, e);
            }
        });
    }

    /**
     * An exception picks an error entry; the first matching branch wins, so the order decides
     * which entry an exception that matches several tests receives, and retry is enabled for some
     * entries only.
     */
    private void evaluatePopulateMessageScript(ResponseMessage response, Exception exception) {

        logger.trace(String.format("%s -> %s", "StudioAssistChatAnswerMessage", JsonUtil.toJson(response)));

        if (exception != null) {
            logger.error("evaluatePopulateMessageScript with exception", exception);

            if (exception instanceof StudioAssistConfigUnavailableException
                    || exception instanceof StudioAssistDisabledException
                    || exception instanceof StudioAssistLlmApiAiSettingDisabledException) {
                browser.evaluate(prepareEvaluationPopulateErrorMessageScript(
                        StudioAssistErrorEnum.COMPONENT_FEATURE_DISABLED_ERROR, null, true));
            } else if (exception instanceof StudioAssistLlmApiNoInternetException) {
                browser.evaluate(
                        prepareEvaluationPopulateErrorMessageScript(
                                StudioAssistErrorEnum.COMPONENT_NO_INTERNET_ERROR, null, true));
            } else if (exception instanceof StudioAssistLlmApiAuthenticationException) {
                browser.evaluate(prepareEvaluationPopulateErrorMessageScript(
                        StudioAssistErrorEnum.INLINE_AUTHENTICATION_ERROR, exception.getMessage(), false));
            } else if (exception instanceof TimeoutException) {
                browser.evaluate(
                        prepareEvaluationPopulateErrorMessageScript(
                                StudioAssistErrorEnum.INLINE_TIMEOUT_ERROR, null, true));
            } else if (exception instanceof StudioAssistLlmApiServerTokenExceededException) {
                browser.evaluate(prepareEvaluationPopulateErrorMessageScript(
                        StudioAssistErrorEnum.INLINE_TOKEN_EXCEEDED_ERROR, null, false));
            } else if (exception instanceof StudioAssistLlmApiServerContentViolatedException) {
                browser.evaluate(prepareEvaluationPopulateErrorMessageScript(
                        StudioAssistErrorEnum.INLINE_VIOLATION_ERROR, null, false));
            } else if (exception instanceof StudioAssistLlmApiIncompatibleModelException) {
                browser.evaluate(prepareEvaluationPopulateErrorMessageScript(
                        StudioAssistErrorEnum.COMPONENT_INCOMPATIBLE_AI_MODEL_ERROR,
                        null, false));
            } else if (exception instanceof StudioAssistLlmApiServerNoAnswerException) {
                browser.evaluate(
                        prepareEvaluationPopulateErrorMessageScript(
                                StudioAssistErrorEnum.INLINE_NO_ANSWER_FROM_LLM_ERROR, null, true));
            } else if (StringUtils.startsWith(exception.getMessage(),
                    "java.lang.IllegalArgumentException: Invalid JSON syntax.")) {
                browser.evaluate(prepareEvaluationPopulateErrorMessageScript(
                        StudioAssistErrorEnum.INLINE_JSON_PARSE_ERROR, null, true));
            } else if (exception instanceof StudioAssistLlmApiResourceExhaustedException ex) {
                browser.evaluate(prepareEvaluationPopulateErrorMessageScript(
                        StudioAssistErrorEnum.INLINE_GENERAL_ERROR, ex.getMessage(), false));
            } else if (exception instanceof StudioAssistLlmApiClientException ex) {
                browser.evaluate(prepareEvaluationPopulateErrorMessageScript(
                        StudioAssistErrorEnum.INLINE_GENERAL_ERROR, ex.getMessage(), false));
            } else {
                browser.evaluate(
                        prepareEvaluationPopulateErrorMessageScript(
                                StudioAssistErrorEnum.INLINE_GENERAL_ERROR, exception.getMessage(), true));
            }
        } else {
            String questionId = response.getMessageId();

            StudioAssistChatAnswerMessage answerMessage = null;
            if (response instanceof StudioAssistChatAnswerMessage) {
                answerMessage = (StudioAssistChatAnswerMessage) response;
            } else if (response instanceof AgentMessage agentMessage) {
                answerMessage = agentMessage.getFinalAnswer();
            }
            ChatConversationAnswerWarning warning = answerMessage != null ? answerMessage.getWarning() : null;
            // Only non-agent responses with a blank final answer go to warning handling; agent
            // messages are always rendered, even with no answer yet.
            if (!(response instanceof AgentMessage)
                    && !StringUtils.isNotBlank(answerMessage != null ? answerMessage.getFinalAnswer() : "")) {
                if (warning != null) {
                    String msg = StringUtils.isNotBlank(warning.getExplanation()) ? warning.getExplanation() : null;
                    // All summaries show a violation error with the explanation or the default
                    // text; an unknown summary is shown first and then thrown.
                    switch (warning.getShortSummary()) {
                        case NOT_SOFTWARE_TESTING_DOMAIN:
                            browser.evaluate(prepareEvaluationPopulateErrorMessageScript(
                                    StudioAssistErrorEnum.INLINE_VIOLATION_ERROR, msg, false));
                            break;
                        case NOT_KATALON:
                            browser.evaluate(prepareEvaluationPopulateErrorMessageScript(
                                    StudioAssistErrorEnum.INLINE_VIOLATION_ERROR, msg, false));
                            break;
                        default:
                            browser.evaluate(prepareEvaluationPopulateErrorMessageScript(
                                    StudioAssistErrorEnum.INLINE_VIOLATION_ERROR, msg, false));
                            throw new IllegalArgumentException("Unexpected value: " + warning.getShortSummary());
                    }
                } else {
                    // With no warning, an ask answer throws, while a response of another type
                    // renders nothing at all.
                    if (answerMessage instanceof StudioAssistChatAnswerMessage) {
                        logger.error("The answer message does not contain final answer nor warning");
                        throw new IllegalArgumentException("The answer message does not contain final answer nor warning");
                    }
                }
            } else {
                browser.evaluate(prepareEvaluationPopulateNormalMessageScript(questionId, response));
            }
        }
    }

    /**
     * The code and UI type are quoted as is, while a custom message is escaped; a blank message
     * falls back to the entry's own text.
     */
    private String prepareEvaluationPopulateErrorMessageScript(StudioAssistErrorEnum error, String errorMsg,
            boolean retryEnabled) {
        String script = POPULATE_ERROR_SCRIPT_STRUCTURE.formatted(POPULATE_ANSWER_METHOD_NAME,
                "'%s'".formatted(error.getCode()),
                StringUtils.isBlank(errorMsg) ? "'%s'".formatted(error.getMessage())
                        : "'%s'".formatted(StringEscapeUtils.escapeEcmaScript(errorMsg)),
                "'%s'".formatted(error.getUiType()),
                retryEnabled);
        logger.trace(String.format("%s -> %s", "evaluationPopulateErrorMessageScript", script));
        return script;
    }

    /**
     * Ask answers are always sent as finished with null tool data; agent messages send their
     * progress, tool calls as JSON, limit state and status name.
     */
    private String prepareEvaluationPopulateNormalMessageScript(String questionId, ResponseMessage responseMessage) {
        String answerContent = "";
        boolean isFinished = false;
        List<ToolCallMessage> toolCalls = new ArrayList<>();
        String script = null;

        if (responseMessage instanceof StudioAssistChatAnswerMessage) {
            answerContent = ((StudioAssistChatAnswerMessage) responseMessage).getFinalAnswer();
            isFinished = true;
            script = POPULATE_NORMAL_SCRIPT_STRUCTURE.formatted(POPULATE_ANSWER_METHOD_NAME,
                    StringUtils.isBlank(questionId) ? "null" : "'%s'".formatted(questionId),
                    StringUtils.isBlank(answerContent) ? "null"
                            : "'%s'".formatted(StringEscapeUtils.escapeEcmaScript(answerContent)),
                    isFinished, "null", "null", "null");
        } else if (responseMessage instanceof AgentMessage agentMessage) {
            // An agent message with no final answer yet sends null content, so the page can show
            // tool progress alone.
            if (agentMessage.getFinalAnswer() == null) {
                answerContent = "";
            } else {
                answerContent = agentMessage.getFinalAnswer().getFinalAnswer();
            }
            isFinished = agentMessage.isFinished();
            toolCalls = agentMessage.getToolCalls();
            MaxedToolCallStatus maxedToolCallStatus = agentMessage.getMaxedToolCallStatus();
            AgentMessageStatus status = agentMessage.getStatus();

            ObjectMapper mapper = new ObjectMapper();
            try {
                String toolCallsJson = mapper.writeValueAsString(toolCalls);
                script = POPULATE_NORMAL_SCRIPT_STRUCTURE.formatted(POPULATE_ANSWER_METHOD_NAME,
                        StringUtils.isBlank(questionId) ? "null" : "'%s'".formatted(questionId),
                        StringUtils.isBlank(answerContent) ? "null"
                                : "'%s'".formatted(StringEscapeUtils.escapeEcmaScript(answerContent)),
                        isFinished, toolCallsJson, maxedToolCallStatus == null ? "null"
                                : "'%s'".formatted(maxedToolCallStatus.name()),
                        "'%s'".formatted(status.name()));
            } catch (JsonProcessingException exception) {
                logger.error("Error while converting tool calls to JSON", exception);
                script = POPULATE_NORMAL_SCRIPT_STRUCTURE.formatted(POPULATE_ANSWER_METHOD_NAME,
                        StringUtils.isBlank(questionId) ? "null" : "'%s'".formatted(questionId),
                        StringUtils.isBlank(answerContent) ? "null"
                                : "'%s'".formatted(StringEscapeUtils.escapeEcmaScript(answerContent)),
                        isFinished, "null", "null", "null");
            }
        }

        logger.trace(String.format("%s -> %s", "evaluationPopulateNormalScript", script));
        return script;
    }

    /**
     * Each boolean becomes the bare literal true or false in the call.
     */
    private String prepareEvaluationUpdateProjectContextDescriptionScript(
            boolean objectRepositoryProjectContextEnabled, boolean customKeywordsProjectContextEnabled,
            boolean allowAttachFromProject) {
        String script = UPDATE_PROJECT_CONTEXT
                .formatted(objectRepositoryProjectContextEnabled, customKeywordsProjectContextEnabled,
                        allowAttachFromProject);

        logger.trace(String.format("%s -> %s", "prepareEvaluationUpdateProjectContextDescriptionScript", script));
        return script;
    }

    /**
     * Returns null for an empty list, so callers check size first.
     */
    private String prepareEvaluationAddAttachments(List<StudioAssistChatAttachment> attachments) {
        if (attachments != null && attachments.size() > 0) {
            String script = ADD_ATTACHMENTS.formatted(JsonUtil.toJson(attachments));
            logger.trace("evaluateAddAttachments -> " + JsonUtil.toJson(attachments));
            return script;
        } else {
            logger.warn("evaluateAddAttachments -> No attachment to add");
        }
        
        return null;
    }

    private String prepareEvaluationUpdateStudioConfig(String configType) {
        String script = UPDATE_STUDIO_ASSIST_CONFIG.formatted(configType);
        logger.trace("evaluateUpdateStudioAssistConfig -> " + configType);
        return script;
    }

    /**
     * A blank path becomes an empty string, and escaping keeps backslashes; for example C:\p
     * becomes C:\\p inside the quotes.
     */
    private String prepareEvaluationUpdateAttachmentsOnChangingProject(String absoluteProjectPath) {
        String script = UPDATE_ATTACHMENTS_ON_CHANGING_PROJECT
                .formatted(StringUtils.isBlank(absoluteProjectPath) ? ""
                        : StringEscapeUtils.escapeEcmaScript(absoluteProjectPath));
        logger.trace("evaluateUpdateAttachmentsOnChangingProject -> {}", absoluteProjectPath);
        return script;
    }

    /**
     * Each JSON string sits inside single quotes, so it is escaped and the page must parse it back
     * into objects.
     */
    private String prepareEvaluationUpdateMcpClientsScript(String mcpClientsJson, String mcpSettingJson, String agentSettingJson) {
        String script = "updateMcpClients('%s', '%s', '%s');"
                .formatted(StringEscapeUtils.escapeEcmaScript(mcpClientsJson),
                        StringEscapeUtils.escapeEcmaScript(mcpSettingJson),
                        StringEscapeUtils.escapeEcmaScript(agentSettingJson));
        logger.trace("prepareEvaluationUpdateMcpClientsScript -> " + script);
        return script;
    }

    private String prepareEvaluationUpdateMcpClientScript(String mcpClientJson) {
        String script = "updateMcpClient('%s');"
                .formatted(StringEscapeUtils.escapeEcmaScript(mcpClientJson));
        logger.trace("prepareEvaluationUpdateMcpClientScript -> " + script);

        return script;
    }

    /**
     * Does nothing when follow-ups are disabled; agent mode delegates to the session, while ask
     * mode starts a new worker and records a synthetic prompt turn with an empty answer.
     */
    private void followUpQuestions(ChatMode chatMode, String conversationId, String questionMsgId) {
        try {
            if (!StudioAssistSetting.isFollowUpQuestionEnabled()) {
                return;
            }
            
            switch (chatMode) {
                case AGENT: {
                    sessionContext.getFollowUpQuestions(conversationId, questionMsgId);
                    break;
                }
                default: {
                    StudioAssistChatAnswerMessageFuture answerFuture = studioAssistChatController
                            .getFollowUpQuestions(conversationId, questionMsgId);
                    // This worker also replaces answerWorker, so a later cancel matches the
                    // follow-up request instead of the answered question.
                    answerWorker = new StudioAssistChatAnswerManageWorker(this::evaluateScriptConsumerFollowUpQuestions,
                            answerFuture);
                    answerWorker.start();

                    // The fixed prompt is recorded under the same question id with a null answer
                    // and the false flag, keeping the conversation history in step with the
                    // request.
                    studioAssistChatController.appendToConversation(new StudioAssistChatQuestionMessage(conversationId,
                            questionMsgId,
                            "Based on your last answer, list out 2 follow up questions relating to Katalon to deep dive into it. Output them in the \"suggestedQuestions\" field without explaining into \"finalAnswer\".",
                            null),
                            new StudioAssistChatAnswerMessage(conversationId, questionMsgId, null, null), false);
                    break;
                }
            }
            
        } catch (StudioAssistBaseException e) {
            logger.warn("Exception while getting follow-up questions event", e);
            LogUtil.logError(e,
                    "Exception while handle event studio assist get follow-up questions");
        }
    }

    @Deprecated(since = "v10.3.2")
    private void updateConversationId() {
        String currentConversationId = studioAssistChatController.getCurrentConversationId();
        logger.info("Current conversationId: " + currentConversationId);
        browser.evaluate(UPDATE_CONVERSATION_ID_SCRIPT_STRUCTURE.formatted(currentConversationId), true);
    }

    /**
     * A failure is only logged and the page is not told; a null or empty question array sends
     * nothing.
     */
    private void evaluatePopulateFollowUpQuestions(StudioAssistChatAnswerMessage answerMessage, Exception exception) {
        logger.trace(String.format("%s -> %s", "evaluatePopulateFollowUpQuestions", JsonUtil.toJson(answerMessage)));
        if (exception != null) {
            logger.error("Exception has been thrown while getting follow-up questions.", exception);
            return;
        }

        String[] followUpQuestions = answerMessage.getSuggestedQuestions();

        if (followUpQuestions != null && followUpQuestions.length > 0) {
            browser.evaluate(prepareEvaluationLoadFollowUpQuestionsScript(followUpQuestions));
        }
    }

    /**
     * The questions become a JSON array literal; a serialization failure returns null.
     */
    private String prepareEvaluationLoadFollowUpQuestionsScript(String[] followUpQuestions) {
        try {
            String followUpQuestionsInString = new ObjectMapper().writeValueAsString(followUpQuestions);
            String script = POPULATE_UPDATE_FOLLOW_UP_QUESTIONS.formatted(followUpQuestionsInString);
            logger.trace("evaluationLoadFollowUpQuestionsScript -> " + script);
            return script;
        } catch (JsonProcessingException e) {
            logger.error("Something went wrong while preparing evaluationLoadFollowUpQuestionsScript -> "
                    + followUpQuestions);
            return null;
        }
    }

    /**
     * Worker callbacks run off the UI thread, so rendering is marshalled onto it first.
     */
    private void evaluateScriptConsumerFollowUpQuestions(StudioAssistChatAnswerMessage msg, Exception e) {
        UISynchronizeService.syncExec(new Runnable() {
            @Override
            public void run() {
                evaluatePopulateFollowUpQuestions(msg, e);
            }
        });
    }
    
    /**
     * asyncExec returns at once, and the active shell is read inside the runnable, which runs on
     * the UI thread.
     */
    private void showErrorDialog(String title, String message) {
        UISynchronizeService.asyncExec(() -> MessageDialog.openError(Display.getCurrent().getActiveShell(), title, message));
    }
    
    /**
     * A client that cannot be serialized is sent as an empty object rather than failing the
     * update.
     */
    private String mcpClientToJson(McpClient mcpClient) {
        try {
            ObjectMapper mapper = new ObjectMapper();
            return mapper.writeValueAsString(mcpClient);
        } catch (Exception ignored) {
            return "{}";
        }
    }

    /**
     * A serialization failure sends an empty array, so the page shows no clients instead of
     * failing.
     */
    private String mcpClientstoJson(List<McpClient> mcpClients) {
        try {
            ObjectMapper mapper = new ObjectMapper();
            return mapper.writeValueAsString(mcpClients);
        } catch (Exception ignored) {
            return "[]";
        }
    }

    /**
     * Builds a two-element key, value list in the same flat shape that isAgentModeTracking reads.
     */
    private void trackStudioAssistAction(Object data) {
        List<Object> trackingData = new ArrayList<>();
        trackingData.add(StudioAssistTrackingKeyEnum.STUDIOASSIST_CHAT_ACTION.getValue());
        trackingData.add(data);
        studioAssistChatController.trackStudioAssistChat(trackingData);
    }

    /**
     * Wraps one setting action in a single-entry map under the MCP setting action key.
     */
    private void trackStudioAssistAgentSettingAction(Object data) {
        Map<String, Object> trackingData = new HashMap<>();
        trackingData.put(StudioAssistTrackingKeyEnum.STUDIOASSIST_MCP_SETTING_ACTION.getValue(), data);
        trackStudioAssistAgentSetting(trackingData);
    }

    /**
     * Every agent-setting tracking path in this class ends in this one controller call.
     */
    private void trackStudioAssistAgentSetting(Map<String, Object> trackingData) {
        studioAssistChatController.trackStudioAssistAgentSetting(trackingData);
    }

    /**
     * Same mode choice as onCloseStudioAssistChat; any other mode gives null, which the rating
     * handler treats as no conversation.
     */
    private StudioAssistConversation retrieveConversationByMode() {
        switch (currentChatMode) {
            case ASK:
                return studioAssistChatController.getCurrentConversation();
            case AGENT:
                return sessionContext.getConversation();
            default:
                return null;
        }
    }
}
