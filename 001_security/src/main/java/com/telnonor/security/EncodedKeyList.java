/*
 * Turns a comma-separated list of signed byte values into an unmodifiable list of key strings. The
 * bytes form Base64 text, which is decoded, rearranged by LicenceSupport.interleaveEnds, and split
 * on ":::".
 */
package com.telnonor.security;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.codec.binary.Base64;

/**
 * Decodes the list of keys used for licensing.
 */
final class EncodedKeyList {

    private final String encodedValues;

    /**
     * @param encodedValues A string containing comma separated byte values.
     */
    public EncodedKeyList(String encodedValues) {
        this.encodedValues = encodedValues;
    }

    public final List<String> decodeKeys() {
        String[] values = encodedValues.split(",");
        int index = 0;
        byte[] bytes = new byte[values.length];
        for (String keyByte : values) {
            // Byte.parseByte throws NumberFormatException for any entry outside -128..127 or with
            // spaces beside a comma.
            bytes[index] = Byte.parseByte(keyByte);
            index++;
        }
        String base64EncodedIndexedList = new String(bytes);
        String decodedIndexedList = new String(
                Base64.decodeBase64(base64EncodedIndexedList));
        String[] encodedKeys = LicenceSupport.interleaveEnds(decodedIndexedList).split(":::");
        index = 0;
        List<String> decodedKeys = new ArrayList<String>();
        for (String encodedKey : encodedKeys) {
            // Segments keep their split order, so index n is the n-th segment; String.split drops
            // trailing empty segments.
            decodedKeys.add(index, encodedKey);
            index++;
        }
        return Collections.unmodifiableList(decodedKeys);
    }
}
