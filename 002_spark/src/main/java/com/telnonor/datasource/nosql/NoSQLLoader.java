package com.telnonor.datasource.nosql;

import net.sf.json.JSONObject;

/**
 * A loader of a NoSQL source into the in-memory middleware.
 */
public abstract class NoSQLLoader {

    /**
     * Loads the source described by the settings into the middleware.
     */
    public abstract boolean loadToMiddleWare(JSONObject jsonObject);

    /**
     * Whether the source described by the settings can be reached.
     */
    public abstract boolean testConnection(JSONObject connectionSettings);
}
