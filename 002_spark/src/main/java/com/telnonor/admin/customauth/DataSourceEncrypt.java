/*
 * Static helpers that turn a password into stored text and back using the JCA AES/GCM cipher. Both
 * directions derive the key on every call from the encryptionKey setting. Changing that setting
 * therefore makes existing stored values fail the tag check and raise EfwServiceException.
 */
package com.telnonor.admin.customauth;

import com.telnonor.efw.ApplicationProperties;
import com.telnonor.efw.exceptions.EfwServiceException;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The reversible encryption of stored passwords: AES (GCM, a random nonce per value) with the key
 * of the encryptionKey setting. The stored text is Base64 of nonce followed by cipher text.
 * null or "" encrypt and decrypt to "".
 */
public class DataSourceEncrypt {

    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    /**
     * GCM appends a 16-byte tag (128 bits) after the cipher text. A 5-byte password is therefore
     * stored as 12 + 5 + 16 = 33 bytes, which is 44 Base64 characters.
     */
    private static final int NONCE_LENGTH = 12;
    private static final int TAG_BITS = 128;
    private static final SecureRandom RANDOM = new SecureRandom();

    private DataSourceEncrypt() {
    }

    public static String encrypt(String plainText) {
        if (plainText == null || plainText.isEmpty()) {
            return "";
        }
        try {
            byte[] nonce = new byte[NONCE_LENGTH];
            // A fresh random nonce on each call gives different stored strings for the same text,
            // so stored values cannot be compared for equality without decrypting them.
            RANDOM.nextBytes(nonce);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, nonce));
            byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
            byte[] stored = ByteBuffer.allocate(nonce.length + encrypted.length).put(nonce).put(encrypted).array();
            return Base64.getEncoder().encodeToString(stored);
        } catch (GeneralSecurityException e) {
            throw new EfwServiceException("Could not encrypt the value: " + e.getMessage());
        }
    }

    public static String decrypt(String encryptedText) {
        if (encryptedText == null || encryptedText.isEmpty()) {
            return "";
        }
        try {
            // Invalid Base64 raises IllegalArgumentException. So does a decoded value shorter than
            // the 12 nonce bytes, when the parameter spec is built. Both are caught below together
            // with the cipher errors.
            byte[] stored = Base64.getDecoder().decode(encryptedText);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, stored, 0, NONCE_LENGTH));
            // Decrypts everything after the nonce. A wrong key or altered text fails the tag check
            // here and is reported as EfwServiceException.
            byte[] plain = cipher.doFinal(stored, NONCE_LENGTH, stored.length - NONCE_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new EfwServiceException("Could not decrypt the value: " + e.getMessage());
        }
    }

    private static SecretKeySpec key() {
        String encryptionKey = ApplicationProperties.getInstance().getEncryptionKey();
        // The setting's UTF-8 bytes are used as the raw key, so they must be 16, 24 or 32 bytes
        // long for AES; any other length fails at cipher.init.
        return new SecretKeySpec(encryptionKey.getBytes(StandardCharsets.UTF_8), "AES");
    }
}
