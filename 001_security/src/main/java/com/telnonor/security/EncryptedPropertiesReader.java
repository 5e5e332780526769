/*
 * Decrypts a licence file and parses the plain text as java.util.Properties into a map. Both
 * constructors use the key list that EncodedKeyList decodes from EncodedLicenseData. The first
 * takes password, salt and IV from entries 6 to 8 of that list and logs I/O errors; the second
 * takes them from the caller and stays silent. read derives a 128-bit key with PBEKeySpec over
 * 65536 iterations and builds the cipher named by entries 1 and 2. It streams the file through
 * that cipher and hands the text to LicenceSupport.
 */
package com.telnonor.security;

import com.telnonor.efw.utility.ApplicationUtilities;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parses files that are formatted like java.util.Properties and encrypted.
 *
 */
class EncryptedPropertiesReader implements EncryptedFileReader {
    private static final Logger logger = LoggerFactory
            .getLogger(EncryptedPropertiesReader.class);
    private final String seed;
    private final List<String> table;
    private final char[] password;
    private byte[] salt;
    private byte[] iv;
    /**
     * True only for the encoding-based constructor; it decides whether read logs I/O failures.
     */
    private final boolean logErrors;

    public EncryptedPropertiesReader(String encodingType) {
        logErrors = true;
        seed = EncodedLicenseData.getEncodedData();
        table = new EncodedKeyList(seed).decodeKeys();
        password = table.get(6).toCharArray();
        // An unsupported encoding is swallowed here, and salt and iv then stay null.
        try {
            salt = table.get(7).getBytes(encodingType);
            iv = table.get(8).getBytes(encodingType);
        } catch (UnsupportedEncodingException e) {
            // do nothing
        }
    }

    public EncryptedPropertiesReader(char[] password, byte[] salt, byte[] iv) {
        logErrors = false;
        seed = EncodedLicenseData.getEncodedData();
        table = new EncodedKeyList(seed).decodeKeys();
        this.password = password;
        this.salt = salt;
        this.iv = iv;
    }


    @Override
    public final Map<String, String> read(File file) {
        // A missing file yields null rather than an exception, so callers must handle null.
        if (!file.exists()) {
            return null;
        }
        FileInputStream fis = null;
        ByteArrayOutputStream out = null;
        try {
            fis = new FileInputStream(file);
            SecretKeyFactory factory = SecretKeyFactory.getInstance("");
            KeySpec spec = new PBEKeySpec(password, salt, 65536, 128);
            SecretKey tmp = factory.generateSecret(spec);
            SecretKey secret = new SecretKeySpec(tmp.getEncoded(), table.get(1));
            Cipher cipher = Cipher.getInstance(table.get(2));
            AlgorithmParameterSpec ivspec = new IvParameterSpec(iv);
            cipher.init(Cipher.DECRYPT_MODE, secret, ivspec);
            out = new ByteArrayOutputStream();
            // Decrypted bytes collect in the in-memory buffer, written in 4 KB chunks.
            CipherOutputStream cos = new CipherOutputStream(out, cipher);
            byte[] buf = new byte[4096];
            int bytesRead;
            while ((bytesRead = fis.read(buf)) != -1) {
                cos.write(buf, 0, bytesRead);
            }
            // Closing the cipher stream flushes the final block and removes padding into out, so
            // out must be read only after this.
            ApplicationUtilities.closeResource(cos);
            byte[] bytes = out.toByteArray();
            String licence = new String(bytes, ApplicationUtilities.getEncoding());

            return LicenceSupport.toMap(LicenceSupport.parseProperties(licence));


        } catch (NoSuchAlgorithmException | NoSuchPaddingException |
                InvalidKeySpecException | InvalidKeyException |
                InvalidAlgorithmParameterException e) {

            // Crypto setup failures return null without logging, whatever logErrors holds.
            return null;
        } catch (IOException e) {
            if (logErrors) {
                logger.error("Fatal Error. ", e);
            }

            return null;
        } finally {

            // fis and out are closed on every path; cos is closed only when decryption completes.
            ApplicationUtilities.closeResource(fis);
            ApplicationUtilities.closeResource(out);
        }
    }


}
