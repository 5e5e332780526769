/*
 * Holds process-wide static state for the in-memory computation service: six volatile flags (a
 * lock flag and a started flag each for master, worker and Spark session), port and memory
 * strings, and two insertion-ordered configuration maps. The flags and strings have plain getters
 * and setters with no checks, while the maps change only inside synchronized methods.
 * addConfiguration records an entry in memory and, when persist is set, rewrites the whole
 * statistics file from all persisted entries. readFile merges that file back into both maps, and
 * getAllStatus copies everything into one JSON object.
 */
package com.telnonor.efw;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import net.sf.json.JSONNull;
import net.sf.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The running state of the in-memory computation service: which of the Spark master, worker and
 * session are started or starting, their ports, and the Spark configurations set at run time.
 * Configurations added with persist set are kept in the statistics file of the system directory,
 * from which {@link #readFile()} loads them back.
 */
public final class AppStatistics {

    private static final Logger logger = LoggerFactory.getLogger(AppStatistics.class);

    /**
     * Appended as text to the system directory setting, e.g. "/opt/sys" gives
     * "/opt/sys/admin/statistics.properties".
     */
    private static final String STATISTICS_FILE = "/admin/statistics.properties";

    /**
     * volatile makes each write visible to other threads at once; a check followed by a set
     * through these accessors is two separate steps, not one atomic step.
     */
    private static volatile boolean LOCK_MASTER;
    private static volatile boolean MASTER_STARTED;
    private static volatile boolean LOCK_WORKER;
    private static volatile boolean WORKER_STARTED;
    private static volatile boolean LOCK_SPARK;
    private static volatile boolean SPARK_STARTED;

    /**
     * Ports and memory are kept as text and are reported as JSON null until they are set.
     */
    private static volatile String PORT_MASTER;
    private static volatile String WEB_UI_PORT_MASTER;
    private static volatile String WEB_UI_PORT_WORKER;
    private static volatile String WEB_UI_PORT_SPARK;
    private static volatile String RESOURCE_MEMORY;

    /** All configurations set at run time. */
    private static final Map<String, String> configurations = new LinkedHashMap<>();
    /** The configurations that are kept in the statistics file. */
    private static final Map<String, String> persistedConfigurations = new LinkedHashMap<>();

    private AppStatistics() {
    }

    public static boolean isLOCK_MASTER() {
        return LOCK_MASTER;
    }

    public static void setLOCK_MASTER(boolean lockMaster) {
        LOCK_MASTER = lockMaster;
    }

    public static boolean isMASTER_STARTED() {
        return MASTER_STARTED;
    }

    public static void setMASTER_STARTED(boolean masterStarted) {
        MASTER_STARTED = masterStarted;
    }

    public static boolean isLOCK_WORKER() {
        return LOCK_WORKER;
    }

    public static void setLOCK_WORKER(boolean lockWorker) {
        LOCK_WORKER = lockWorker;
    }

    public static boolean isWORKER_STARTED() {
        return WORKER_STARTED;
    }

    public static void setWORKER_STARTED(boolean workerStarted) {
        WORKER_STARTED = workerStarted;
    }

    public static boolean isLOCK_SPARK() {
        return LOCK_SPARK;
    }

    public static void setLOCK_SPARK(boolean lockSpark) {
        LOCK_SPARK = lockSpark;
    }

    public static boolean isSPARK_STARTED() {
        return SPARK_STARTED;
    }

    public static void setSPARK_STARTED(boolean sparkStarted) {
        SPARK_STARTED = sparkStarted;
    }

    public static String getPORT_MASTER() {
        return PORT_MASTER;
    }

    public static void setPORT_MASTER(String portMaster) {
        PORT_MASTER = portMaster;
    }

    public static String getWEB_UI_PORT_MASTER() {
        return WEB_UI_PORT_MASTER;
    }

    public static void setWEB_UI_PORT_MASTER(String webUiPortMaster) {
        WEB_UI_PORT_MASTER = webUiPortMaster;
    }

    public static String getWEB_UI_PORT_WORKER() {
        return WEB_UI_PORT_WORKER;
    }

    public static void setWEB_UI_PORT_WORKER(String webUiPortWorker) {
        WEB_UI_PORT_WORKER = webUiPortWorker;
    }

    public static String getWEB_UI_PORT_SPARK() {
        return WEB_UI_PORT_SPARK;
    }

    public static void setWEB_UI_PORT_SPARK(String webUiPortSpark) {
        WEB_UI_PORT_SPARK = webUiPortSpark;
    }

    public static String getRESOURCE_MEMORY() {
        return RESOURCE_MEMORY;
    }

    public static void setRESOURCE_MEMORY(String resourceMemory) {
        RESOURCE_MEMORY = resourceMemory;
    }

    /**
     * Keeps a configuration entry.
     *
     * @param key     the name of the configuration
     * @param value   its value
     * @param persist when true, the entry is also written, with all other persisted entries, to the
     *                statistics file
     */
    public static synchronized void addConfiguration(String key, String value, Boolean persist) {
        // The in-memory map always takes the entry; with a null or false persist, the entry lasts
        // only until the process ends.
        configurations.put(key, value);
        if (Boolean.TRUE.equals(persist)) {
            persistedConfigurations.put(key, value);
            // The whole file is rewritten from persistedConfigurations, so a key set again later
            // replaces its old value in the file too; if the write fails, the UncheckedIOException
            // propagates but both maps already hold the entry.
            writeFile();
        }
    }

    /**
     * Loads the configurations of the statistics file back. Nothing happens when there is no file.
     */
    public static synchronized void readFile() {
        Path file = statisticsFile();
        // A missing path, or one that names a directory, counts as no file.
        if (!Files.isRegularFile(file)) {
            return;
        }
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            // Properties.load reads the key=value lines and undoes the escaping that
            // Properties.store applied.
            properties.load(reader);
        } catch (IOException exception) {
            throw new UncheckedIOException("Could not read " + file, exception);
        }
        // The file's entries are merged: a key already set at run time takes the file's value, and
        // other keys stay as they are.
        for (String key : properties.stringPropertyNames()) {
            String value = properties.getProperty(key);
            configurations.put(key, value);
            persistedConfigurations.put(key, value);
        }
    }

    /**
     * @return the flags, the values and the configurations (under "configurations") as one object
     */
    public static synchronized JSONObject getAllStatus() {
        // Built under the class lock, so the copy of configurations cannot interleave with a
        // concurrent addConfiguration; the flags are read one by one.
        JSONObject status = new JSONObject();
        status.put("LOCK_MASTER", LOCK_MASTER);
        status.put("MASTER_STARTED", MASTER_STARTED);
        status.put("LOCK_WORKER", LOCK_WORKER);
        status.put("WORKER_STARTED", WORKER_STARTED);
        status.put("LOCK_SPARK", LOCK_SPARK);
        status.put("SPARK_STARTED", SPARK_STARTED);
        // Putting a Java null into a net.sf.json object would leave the key out; JSONNull keeps
        // every key present with a JSON null value.
        status.put("PORT_MASTER", valueOrNull(PORT_MASTER));
        status.put("WEB_UI_PORT_MASTER", valueOrNull(WEB_UI_PORT_MASTER));
        status.put("WEB_UI_PORT_WORKER", valueOrNull(WEB_UI_PORT_WORKER));
        status.put("WEB_UI_PORT_SPARK", valueOrNull(WEB_UI_PORT_SPARK));
        status.put("RESOURCE_MEMORY", valueOrNull(RESOURCE_MEMORY));
        JSONObject configurationJson = new JSONObject();
        // Copied entry by entry, so the returned object does not change when configurations are
        // added later.
        for (Map.Entry<String, String> entry : configurations.entrySet()) {
            configurationJson.put(entry.getKey(), entry.getValue());
        }
        status.put("configurations", configurationJson);
        return status;
    }

    private static Object valueOrNull(String value) {
        return value == null ? JSONNull.getInstance() : value;
    }

    /**
     * Reached only from addConfiguration, so it always runs under the class lock.
     */
    private static void writeFile() {
        Path file = statisticsFile();
        Properties properties = new Properties();
        for (Map.Entry<String, String> entry : persistedConfigurations.entrySet()) {
            properties.setProperty(entry.getKey(), entry.getValue());
        }
        try {
            // Creates the admin folder under the system directory on the first write; a folder
            // that already exists is left as is.
            Files.createDirectories(file.getParent());
            try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                // Properties.store writes a header comment line and escapes special characters in
                // keys and values.
                properties.store(writer, "Configurations of the in-memory computation service");
            }
        } catch (IOException exception) {
            throw new UncheckedIOException("Could not write " + file, exception);
        }
        logger.debug("Wrote {} configurations to {}", properties.size(), file);
    }

    private static Path statisticsFile() {
        // Resolved on every call, so ApplicationProperties is first loaded only when the file is
        // needed.
        return Paths.get(ApplicationProperties.getInstance().getSystemDirectory() + STATISTICS_FILE);
    }
}
