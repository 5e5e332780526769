/*
 * Loads a class-path properties file into a new HashMap on each call, so callers may change the
 * result freely and the reader keeps no state. A missing resource is logged as a warning and
 * yields an empty map, while a read failure becomes an UncheckedIOException.
 */
package com.telnonor.efw.utility;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads a properties file from the class path into a map.
 */
public class PropertiesFileReader {

    private static final Logger logger = LoggerFactory.getLogger(PropertiesFileReader.class);

    /**
     * Reads the named class-path resource (UTF-8).
     *
     * @param resourceName the name of the resource, e.g. "message.properties"
     * @return the entries of the file; an empty map when the resource is absent
     */
    public Map<String, String> read(String resourceName) {
        Map<String, String> map = new HashMap<>();
        // Class loader resource names start at the class-path root with no leading slash;
        // getResourceAsStream gives null, not an exception, when nothing matches.
        InputStream inputStream = PropertiesFileReader.class.getClassLoader().getResourceAsStream(resourceName);
        if (inputStream == null) {
            logger.warn("The resource {} is not on the class path", resourceName);
            return map;
        }
        // A UTF-8 reader is used because Properties.load(InputStream) decodes ISO-8859-1;
        // try-with-resources also closes the stream underneath.
        try (Reader reader = new InputStreamReader(inputStream, StandardCharsets.UTF_8)) {
            Properties properties = new Properties();
            properties.load(reader);
            // Copying into a HashMap drops the order of the file.
            for (String name : properties.stringPropertyNames()) {
                map.put(name, properties.getProperty(name));
            }
        } catch (IOException exception) {
            throw new UncheckedIOException("Could not read the resource " + resourceName, exception);
        }
        return map;
    }
}
