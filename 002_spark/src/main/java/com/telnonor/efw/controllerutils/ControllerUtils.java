/*
 * Static request helpers that give the fixed UTF-8 charset and reject a parameter map holding any
 * null or empty value.
 */
package com.telnonor.efw.controllerutils;

import com.telnonor.efw.exceptions.EfwServiceException;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Helpers for the handling of requests.
 */
public final class ControllerUtils {

    private ControllerUtils() {
    }

    /**
     * @return the character set of requests, responses and files (UTF-8)
     */
    public static Charset defaultCharSet() {
        return StandardCharsets.UTF_8;
    }

    /**
     * Checks that every parameter has a value.
     *
     * @param parameters the parameters by name
     * @throws EfwServiceException naming the first parameter that is null or empty
     */
    public static void checkForNullsAndEmptyParameters(Map<String, Object> parameters) {
        for (Map.Entry<String, Object> entry : parameters.entrySet()) {
            Object value = entry.getValue();
            // Emptiness is judged on toString(), so a value of " " or 0 passes, and an empty map
            // passes too. With several bad entries, the map's iteration order decides which key is
            // named.
            if (value == null || value.toString().isEmpty()) {
                throw new EfwServiceException("The parameter " + entry.getKey() + " is null or empty");
            }
        }
    }
}
