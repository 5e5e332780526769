/*
 * Loads application.properties through PropertiesFileReader once, on the first getInstance call,
 * and keeps the values in final fields of one shared instance. The nested holder class defers the
 * read until first use, and the JVM's class initialisation ensures that only one instance is made
 * even when threads race. A key missing from the file gives a null getter, except
 * backgroundServices, which gives an empty list.
 */
package com.telnonor.efw;

import com.telnonor.efw.utility.PropertiesFileReader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The settings of the application, read once from {@code application.properties} on the class path.
 */
public final class ApplicationProperties {

    private static final String SETTINGS_FILE = "application.properties";

    private final String systemDirectory;
    private final String solutionDirectory;
    private final String driverPath;
    private final String tempDirectory;
    private final String resourceDbUrl;
    private final String encryptionKey;
    private final List<String> backgroundServices;

    private ApplicationProperties(Map<String, String> settings) {
        systemDirectory = settings.get("systemDirectory");
        solutionDirectory = settings.get("solutionDirectory");
        driverPath = settings.get("driverPath");
        tempDirectory = settings.get("tempDirectory");
        resourceDbUrl = settings.get("resourceDbUrl");
        encryptionKey = settings.get("encryptionKey");
        backgroundServices = splitList(settings.get("backgroundServices"));
    }

    private static final class Holder {
        /**
         * If the read throws, class initialisation fails, and every later getInstance call fails
         * with NoClassDefFoundError.
         */
        private static final ApplicationProperties INSTANCE =
                new ApplicationProperties(new PropertiesFileReader().read(SETTINGS_FILE));
    }

    public static ApplicationProperties getInstance() {
        return Holder.INSTANCE;
    }

    private static List<String> splitList(String value) {
        List<String> list = new ArrayList<>();
        if (value == null) {
            return list;
        }
        // Splits on commas, trims each part and drops the blank ones, e.g. " A, ,B,," gives [A,
        // B].
        for (String part : value.split(",")) {
            String name = part.trim();
            if (!name.isEmpty()) {
                list.add(name);
            }
        }
        return list;
    }

    public String getSystemDirectory() {
        return systemDirectory;
    }

    public String getSolutionDirectory() {
        return solutionDirectory;
    }

    /**
     * @return the plugin folder that holds the JDBC driver jars
     */
    public String getDriverPath() {
        return driverPath;
    }

    public String getTempDirectory() {
        return tempDirectory;
    }

    public String getResourceDbUrl() {
        return resourceDbUrl;
    }

    public String getEncryptionKey() {
        return encryptionKey;
    }

    /**
     * @return the class names of the background services to start, in order; empty when none are set
     */
    public List<String> getBackgroundServices() {
        // The same list instance is returned on every call.
        return backgroundServices;
    }
}
