/*
 * Wraps one shared ObjectMapper to parse JSON text into an ObjectNode and to make empty
 * ObjectNodes, turning Jackson's checked parse error into an unchecked IllegalArgumentException.
 */
package com.telnonor.admin.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Jackson helpers for JSON objects.
 */
public final class JacksonUtility {

    /**
     * Made once and shared by every call; nothing here changes its configuration.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private JacksonUtility() {
    }

    /**
     * Parses a JSON object.
     *
     * @throws IllegalArgumentException when the text is not a JSON object
     */
    public static ObjectNode fromObject(String json) {
        try {
            return MAPPER.readValue(json, ObjectNode.class);
        } catch (JsonProcessingException e) {
            // getOriginalMessage leaves out Jackson's location suffix; the full exception is still
            // kept as the cause.
            throw new IllegalArgumentException("Not a JSON object: " + e.getOriginalMessage(), e);
        }
    }

    /**
     * Answers a new empty JSON object.
     */
    public static ObjectNode emptyNode() {
        return MAPPER.createObjectNode();
    }
}
