package com.telnonor.security;

import com.telnonor.efw.utility.ApplicationUtilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Support class for licence files.
 *
 * It encrypts files, turns decrypted text into properties and maps, reads
 * the MAC addresses of the machine and detects the operating system.
 *
 */
class LicenceSupport {

    private final List<String> table;
    private final char[] password;
    private byte[] salt;
    private byte[] iv;

    /**
     * Given an input file will be encrypted and written into the given output
     * file.
     *
     * @param inFile
     *            The file of plain text content
     * @param outFile
     *            The file that receives the encrypted content
     */
    @SuppressWarnings("ResultOfMethodCallIgnored")
    public void encryptFile(File inFile, File outFile) {
        if (!inFile.exists()) {
            return;
        }
        FileInputStream fis = null;
        FileOutputStream fos = null;
        CipherInputStream cis = null;
        try {
            fis = new FileInputStream(inFile);
            if (outFile.exists()) {
                outFile.delete();
                try {
                    outFile.createNewFile();
                } catch (IOException e) {
                    return;
                }
            }
            fos = new FileOutputStream(outFile);
            // Derive the key
            SecretKeyFactory factory = SecretKeyFactory.getInstance("");
            KeySpec spec = new PBEKeySpec(password, salt, 65536, 128);
            SecretKey tmp = factory.generateSecret(spec);
            SecretKey secret = new SecretKeySpec(tmp.getEncoded(), table.get(1));

            // encrypt file
            Cipher cipher = Cipher.getInstance(table.get(2));
            AlgorithmParameterSpec ivspec = new IvParameterSpec(iv);
            cipher.init(Cipher.ENCRYPT_MODE, secret, ivspec);
            cis = new CipherInputStream(fis, cipher);
            int data;
            while ((data = cis.read()) != -1) {
                fos.write((char) data);
            }
            fos.flush();
        } catch (NoSuchAlgorithmException | NoSuchPaddingException |
                InvalidKeySpecException | InvalidKeyException | IOException |
                InvalidAlgorithmParameterException e) {

        } finally {
            ApplicationUtilities.closeResource(fis);
            ApplicationUtilities.closeResource(fos);
            ApplicationUtilities.closeResource(cis);
        }

    }

    /**
     * Construct a file encryptor.
     *
     * @param appEncoding
     *            The application wide encoding to be used
     */
    public LicenceSupport(String appEncoding) {
        String seed = EncodedLicenseData.getEncodedData();
        EncodedKeyList keys = new EncodedKeyList(seed);
        table = keys.decodeKeys();
        password = table.get(3).toCharArray();
        try {
            salt = table.get(4).getBytes(appEncoding);
            iv = table.get(5).getBytes(appEncoding);
        } catch (UnsupportedEncodingException e) {
            // do nothing
        }
    }

    /**
     * Accepts a String and returns a new String of the same length in which
     * the characters of the given String are placed alternately at the start
     * and at the end.
     *
     * @param string
     *            The input string
     * @return The rearranged string.
     */
    static String interleaveEnds(String string) {
        StringBuilder builder = new StringBuilder();
        builder.setLength(string.length());
        int start = 0;
        int end = string.length() - 1;
        int counter = 0;
        while (start <= end) {
            builder.setCharAt(start++, string.charAt(counter++));
            if (start > end) {
                break;
            }
            builder.setCharAt(end--, string.charAt(counter++));
        }
        return builder.toString();
    }


    /**
     * Given instance of type Properties, converts to Map.
     *
     * @param properties The instance of Properties
     * @return Equivalent Map of type Map<String, String>
     */
    public static Map<String, String> toMap(Properties properties) {
        Map<String, String> map = new HashMap<>();
        String property;
        Set<Object> set = properties.keySet();
        for (Object key : set) {
            property = (String) key;
            map.put(property, properties.getProperty(property));
        }
        return map;
    }

    /**
     * Returns an instance of java.util.Properties from the given source text in
     * String form.
     *
     * @param text
     *            The decrypted text.
     * @return The Properties object.
     */
    public static Properties parseProperties(String text) {
        Properties properties = new Properties();
        try {

            properties.load(new StringReader(text));
        } catch (IOException e) {
            //Just to hide the exception
        }
        return properties;
    }

    public static boolean isMacAddressAllowed(String mac) {
        if(mac == null) {
            return  false;
        }
        List<String> allMacAddresses = getMacAddresses();
        boolean isAllowed = false;
        if (allMacAddresses.size() > 0) {
            for (String allMac : allMacAddresses) {
                if (allMac.equals(mac.toLowerCase())) {
                    isAllowed = true;
                    break;
                }
            }
        }
        return isAllowed;
    }


    /**
     * This method obtains all the MAC addresses of all network interfaces.
     *
     * @return A {@link java.util.List} of MAC addresses.
     */
    private static List<String> getMacAddresses() {
        List<String> macs = new ArrayList<>();
        try {
            Enumeration<NetworkInterface> networkInterfaces =
                    NetworkInterface.getNetworkInterfaces();
            while (networkInterfaces.hasMoreElements()) {
                NetworkInterface nif = networkInterfaces.nextElement();
                byte[] mac = nif.getHardwareAddress();
                if (mac != null) {
                    StringBuilder address = new StringBuilder();
                    for (int i = 0; i < mac.length; i++) {
                        address.append(String.format("", mac[i], i < mac.length - 1 ? "-" : ""));
                    }
                    if (address.length() != 0 && !macs.contains(address.toString())) {
                        macs.add(address.toString().toLowerCase());
                    }
                }
            }
        } catch (SocketException se) {
            // Do nothing

        }
        return macs;
    }

    private static OperatingSystem operatingSystem;

    public static OperatingSystem getOperatingSystem() {
        if (operatingSystem == null) {

            String os = System.getProperty("os.name", "generic").toLowerCase();

            if (os.contains("win")) {
                operatingSystem = OperatingSystem.Windows;
            } else if (os.contains("mac") || os.contains("darwin")) {
                operatingSystem = OperatingSystem.MacOS;
            } else {
                operatingSystem = OperatingSystem.Linux;
            }
        }

        return operatingSystem;

    }

}
