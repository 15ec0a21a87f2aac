/*
 * Maps agent profiles to folders and serializes their settings with one shared Jackson mapper. MCP
 * servers are read entry by entry, so one bad entry becomes an invalid definition instead of
 * failing the whole file. Saving keeps invalid entries' raw JSON and leaves builtin servers out.
 * IO failures on reading fall back to empty defaults, and IO failures on writing are only logged.
 */
package com.evvania.katalon.ai.services;

import com.evvania.katalon.ai.core.model.agent.AgentSetting;
import com.evvania.katalon.ai.core.model.agent.config.McpHttpServerDefinition;
import com.evvania.katalon.ai.core.model.agent.config.McpHttpServerHeader;
import com.evvania.katalon.ai.core.model.agent.config.McpInvalidServerDefinition;
import com.evvania.katalon.ai.core.model.agent.config.McpServerDefinition;
import com.evvania.katalon.ai.core.model.agent.config.McpSetting;
import com.evvania.katalon.ai.core.model.agent.config.McpSseServerDefinition;
import com.evvania.katalon.ai.core.model.chat.AgentProfile;
import com.evvania.katalon.ai.core.services.IAgentSettingsStore;
import com.evvania.katalon.constants.GlobalStringConstants;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps each agent profile's settings as JSON files in the project's settings/agent/&lt;profile&gt; folder
 * (without a project: the user's application folder, agent/&lt;profile&gt;): mcp.json holds the user's MCP
 * servers, e.g. {"servers":[{"name":"calc","type":"http","url":"http://127.0.0.1:3001/mcp","headers":{...}}]}
 * (type http for streamable HTTP, sse for HTTP+SSE), agent.json the agent settings. A stored server that is no
 * valid definition is read as an invalid definition and written back as it was.
 */
@Creatable
public class AgentSettingsStore implements IAgentSettingsStore {

    private static final Logger logger = LoggerFactory.getLogger(AgentSettingsStore.class);

    /**
     * Fields of agent.json that AgentSetting lacks are skipped instead of failing the read, and
     * NON_NULL keeps unset fields out of both files.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .enable(SerializationFeature.INDENT_OUTPUT).setSerializationInclusion(JsonInclude.Include.NON_NULL);

    @Override
    public McpSetting loadMcpSetting(String projectLocation, AgentProfile agentProfile) {
        McpSetting setting = new McpSetting();
        File file = new File(getFolder(projectLocation, agentProfile), "mcp.json");
        if (file.isFile()) {
            try {
                // A missing file or a file without a servers key yields an empty setting, since
                // path gives a missing node whose iteration is empty. Each entry goes through
                // toDefinition, so a bad entry does not stop the rest.
                MAPPER.readTree(file).path("servers").forEach(server -> setting.getServers().add(toDefinition(server)));
            } catch (IOException e) {
                // readTree fails before any server is added, so the setting stays empty. The file
                // is copied to mcp.json.bak, replacing an older backup, because the next save
                // would rewrite mcp.json from this empty setting.
                logger.error("Cannot read {}", file, e);
                try {
                    Files.copy(file.toPath(), new File(file.getParentFile(), "mcp.json.bak").toPath(),
                            StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException copyError) {
                    logger.error("Cannot copy {}", file, copyError);
                }
            }
        }
        return setting;
    }

    @Override
    public void saveMcpSetting(String projectLocation, AgentProfile agentProfile, McpSetting mcpSetting) {
        ObjectNode json = MAPPER.createObjectNode();
        ArrayNode servers = json.putArray("servers");
        // Builtin servers are left out, and the whole file is rewritten from the setting each
        // time.
        mcpSetting.getServers().stream().filter(server -> !server.isBuiltin())
                .forEach(server -> servers.add(toJson(server)));
        write(new File(getFolder(projectLocation, agentProfile), "mcp.json"), json);
    }

    @Override
    public AgentSetting loadAgentSetting(String projectLocation, AgentProfile agentProfile) {
        File file = new File(getFolder(projectLocation, agentProfile), "agent.json");
        if (file.isFile()) {
            try {
                return MAPPER.readValue(file, AgentSetting.class);
            } catch (IOException e) {
                // Unreadable or mismatched JSON is logged and the defaults are returned; the file
                // stays as it was until a save overwrites it.
                logger.error("Cannot read {}", file, e);
            }
        }
        return new AgentSetting();
    }

    @Override
    public void saveAgentSetting(String projectLocation, AgentProfile agentProfile, AgentSetting agentSetting) {
        write(new File(getFolder(projectLocation, agentProfile), "agent.json"), agentSetting);
    }

    /**
     * The folder of the profile's files.
     */
    static File getFolder(String projectLocation, AgentProfile agentProfile) {
        // With a project, the base lies beside the project location: for /a/b it is
        // /a/settings/agent.
        File base = projectLocation != null
                ? new File(new File(projectLocation).getParentFile(), "settings" + File.separator + "agent")
                : new File(GlobalStringConstants.APP_USER_DIR_LOCATION, "agent");
        // A null profile or a blank name falls back to the folder default; a name of ' qa ' is
        // trimmed to qa.
        String profile = agentProfile != null ? StringUtils.trimToNull(agentProfile.getName()) : null;
        return new File(base, profile != null ? profile : "default");
    }

    private static McpServerDefinition toDefinition(JsonNode server) {
        // asText(null) gives null for a missing name, and trimToNull turns a blank one into null;
        // the invalid definition keeps the raw node so it can be written back unchanged.
        String name = StringUtils.trimToNull(server.path("name").asText(null));
        if (name == null) {
            return new McpInvalidServerDefinition("", "An MCP server needs a name: " + server, server);
        }
        // A missing type counts as http.
        String type = server.path("type").asText("http");
        if (!type.equals("http") && !type.equals("sse")) {
            return new McpInvalidServerDefinition(name, "Unknown type '" + type + "' of MCP server " + name
                    + ": use http or sse", server);
        }
        String url = server.path("url").asText(null);
        URI uri;
        try {
            uri = url == null ? null : URI.create(url);
        } catch (IllegalArgumentException e) {
            uri = null;
        }
        if (uri == null || uri.getHost() == null || !StringUtils.equalsAnyIgnoreCase(uri.getScheme(), "http", "https")) {
            return new McpInvalidServerDefinition(name, "MCP server " + name + " needs an http(s) URL, not " + url,
                    server);
        }
        McpHttpServerHeader headers = null;
        if (server.path("headers").isObject()) {
            McpHttpServerHeader serverHeaders = new McpHttpServerHeader();
            // A headers value that is not an object is ignored; values are read with asText, so a
            // number 5 is stored as the text 5.
            server.path("headers").fields()
                    .forEachRemaining(header -> serverHeaders.setHeaderParams(header.getKey(), header.getValue().asText()));
            headers = serverHeaders;
        }
        // Only http and sse pass the check above, so anything not sse is http; the definition
        // keeps the URL text as written.
        McpServerDefinition definition = type.equals("sse") ? new McpSseServerDefinition(name, url, headers)
                : new McpHttpServerDefinition(name, url, headers);
        definition.setTitle(server.path("title").asText(null));
        return definition;
    }

    private static JsonNode toJson(McpServerDefinition server) {
        // Written back as the node it was read from, so entries the user must correct stay in the
        // file.
        if (server instanceof McpInvalidServerDefinition invalid) {
            return invalid.getConfig();
        }
        ObjectNode json = MAPPER.createObjectNode().put("name", server.getName());
        if (server.getTitle() != null) {
            json.put("title", server.getTitle());
        }
        McpHttpServerHeader headers;
        if (server instanceof McpSseServerDefinition sse) {
            json.put("type", "sse").put("url", sse.getUrl());
            headers = sse.getHeaders();
        } else {
            // Precondition: a definition that is neither invalid nor SSE must be HTTP, or the cast
            // throws ClassCastException.
            McpHttpServerDefinition http = (McpHttpServerDefinition) server;
            json.put("type", "http").put("url", http.getUrl());
            headers = http.getHeaders();
        }
        if (headers != null && !headers.getHeaderParams().isEmpty()) {
            json.set("headers", MAPPER.valueToTree(headers.getHeaderParams()));
        }
        return json;
    }

    private static void write(File file, Object value) {
        try {
            // The profile folder is created on first save; a folder that cannot be made shows up
            // as the write's IOException, which is only logged.
            file.getParentFile().mkdirs();
            MAPPER.writeValue(file, value);
        } catch (IOException e) {
            logger.error("Cannot write {}", file, e);
        }
    }
}
