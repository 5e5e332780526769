/*
 * Static getters over the in-memory service settings: each names one root child of noSql.xml and
 * delegates to get, which parses the file afresh. The two passwords pass through
 * DataSourceEncrypt.decrypt, and the sample size is converted to a Long.
 */
package com.telnonor.efw.utility;

import com.telnonor.admin.customauth.DataSourceEncrypt;

import org.apache.commons.lang3.StringUtils;

/**
 * The in-memory service settings. Every getter reads admin/noSql.xml again, so a change written by
 * UpdateNoSqlConfig is seen by the next call. A setting missing from the file answers null.
 */
public class HISparkContext {

    private HISparkContext() {
    }

    /**
     * The whole file is parsed on every call. Two getters called in a row may therefore see
     * different versions when the file is rewritten between them, and a parse failure surfaces as
     * an EfwServiceException from JsonUtils.
     */
    private static String get(String name) {
        // Values come back trimmed, and an element that is present but empty answers an empty
        // string rather than null.
        return JsonUtils.readRootChildren(JsonUtils.noSqlConfigPath()).get(name);
    }

    public static String getSparkHome() {
        return get("sparkHome");
    }

    public static String getHadoopHome() {
        return get("hadoopHome");
    }

    public static String getMaster() {
        return get("master");
    }

    public static String getMasterPort() {
        return get("masterPort");
    }

    public static String getMasterWebUiPort() {
        return get("masterWebUiPort");
    }

    public static String getWorkerWebUiPort() {
        return get("workerWebUiPort");
    }

    public static String getExecutorMemory() {
        return get("executorMemory");
    }

    public static String getExecutorInstances() {
        return get("executorInstances");
    }

    public static String getExecutorCores() {
        return get("executorCores");
    }

    public static String getMaxCore() {
        return get("maxCore");
    }

    public static String getAppName() {
        return get("appName");
    }

    public static String getWareHousePath() {
        return get("wareHousePath");
    }

    public static String getMetaStoreJdbcUrl() {
        return get("metaStoreJdbcUrl");
    }

    public static String getMetaStoreUserName() {
        return get("metaStoreUserName");
    }

    /**
     * Stored encrypted; answered decrypted.
     */
    public static String getMetaStorePassword() {
        return DataSourceEncrypt.decrypt(get("metaStorePassword"));
    }

    public static String getMetaStoreDriver() {
        return get("metaStoreDriver");
    }

    public static String getTemplateDirectory() {
        return get("templateDirectory");
    }

    /**
     * A regular expression for String.split.
     */
    public static String getSplitCharacter() {
        return get("splitCharacter");
    }

    /**
     * The number of rows a sample dump keeps per table; null when not set.
     */
    public static Long getSampleSize() {
        // "1000" gives 1000L and a blank or missing value gives null; any other text, such as
        // "1k", makes Long.valueOf throw NumberFormatException.
        String sampleSize = get("sampleSize");
        return StringUtils.isBlank(sampleSize) ? null : Long.valueOf(sampleSize);
    }

    /**
     * The port of the in-memory JDBC endpoint (the thrift server).
     */
    public static String getInMemoryPort() {
        return get("inMemoryPort");
    }

    /**
     * The in-memory connection settings sit under the generic names url, driver, userName and
     * password in the same file.
     */
    public static String getInMemoryUrl() {
        return get("url");
    }

    public static String getInMemoryDriver() {
        return get("driver");
    }

    public static String getInMemoryUserName() {
        return get("userName");
    }

    /**
     * Stored encrypted; answered decrypted.
     */
    public static String getInMemoryPassword() {
        return DataSourceEncrypt.decrypt(get("password"));
    }
}
