/*
 * Static entry point that passes stored-password decryption straight to DataSourceEncrypt.decrypt;
 * the private constructor prevents instances.
 */
package com.telnonor.admin.customauth;

/**
 * Decryption of stored passwords; hands on to DataSourceEncrypt.
 */
public class CipherUtils {

    private CipherUtils() {
    }

    public static String decrypt(String encryptedText) {
        return DataSourceEncrypt.decrypt(encryptedText);
    }
}
