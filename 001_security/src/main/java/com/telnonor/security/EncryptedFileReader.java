package com.telnonor.security;

import java.io.File;
import java.util.Map;

/**
 * Interface defines reading capability on a given file.
 * Provides map to read file data.
 *
 */
interface EncryptedFileReader {
    /**
     * Parses from the given file.
     *
     * @param file
     * @return the Map of key value pairs
     */
    Map<String, String> read(File file);
}
