package com.evvania.katalon.composer.webservice.parser;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads what the Generate Test tab needs of an OpenAPI 3.0 specification, JSON or YAML (by extension): its paths,
 * the HTTP methods of their operations, the first server's URL and the title. A file that cannot be read gives
 * empty lists and null texts.
 */
public class OpenApiSpecParser {

    private static final Logger logger = LoggerFactory.getLogger(OpenApiSpecParser.class);

    private static final Set<String> HTTP_METHODS = Set.of("get", "put", "post", "delete", "options", "head",
            "patch", "trace");

    public List<String> parseApiPaths(String specPath) {
        List<String> paths = new ArrayList<>();
        read(specPath).path("paths").fieldNames().forEachRemaining(paths::add);
        return paths;
    }

    /**
     * The methods of the operations of all paths, upper case, in the order they first appear.
     */
    public List<String> parseHttpMethods(String specPath) {
        Set<String> methods = new LinkedHashSet<>();
        for (JsonNode pathItem : read(specPath).path("paths")) {
            for (Iterator<String> names = pathItem.fieldNames(); names.hasNext();) {
                String name = names.next().toLowerCase(Locale.ROOT);
                if (HTTP_METHODS.contains(name)) {
                    methods.add(name.toUpperCase(Locale.ROOT));
                }
            }
        }
        return new ArrayList<>(methods);
    }

    public String parseServerUrl(String specPath) {
        JsonNode url = read(specPath).path("servers").path(0).path("url");
        return url.isTextual() ? url.asText() : null;
    }

    public String parseTitle(String specPath) {
        JsonNode title = read(specPath).path("info").path("title");
        return title.isTextual() ? title.asText() : null;
    }

    private JsonNode read(String specPath) {
        String extension = FilenameUtils.getExtension(specPath).toLowerCase(Locale.ROOT);
        ObjectMapper mapper = extension.equals("yaml") || extension.equals("yml") ? new ObjectMapper(new YAMLFactory())
                : new ObjectMapper();
        try {
            JsonNode root = mapper.readTree(new File(specPath));
            return root != null ? root : mapper.createObjectNode();
        } catch (Exception e) {
            logger.warn("Cannot read the OpenAPI specification {}: {}", specPath, e.getMessage());
            return mapper.createObjectNode();
        }
    }
}
