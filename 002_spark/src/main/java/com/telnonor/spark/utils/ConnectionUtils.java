/*
 * Normalises a connection description that may use either of two spellings per field into a new
 * object with the fixed lowercase keys password, username, jdbcurl and driverclass.
 */
package com.telnonor.spark.utils;

import net.sf.json.JSONObject;

public class ConnectionUtils {

    public static JSONObject getStandardConnection(JSONObject jsonObject) {

        // The first spelling wins when both are present, and the field stays null if neither is;
        // user name and URL follow the same rule.
        String driverClassName = null;
        if (jsonObject.has("driverClassName")) {
            driverClassName = jsonObject.getString("driverClassName");
        } else if (jsonObject.has("driverName")) {
            driverClassName = jsonObject.getString("driverName");
        }

        String userName = null;
        if (jsonObject.has("userName")) {
            userName = jsonObject.getString("userName");
        } else if (jsonObject.has("username")) {
            userName = jsonObject.getString("username");
        }

        String jdbcUrl = null;
        if (jsonObject.has("jdbcUrl")) {
            jdbcUrl = jsonObject.getString("jdbcUrl");
        } else if (jsonObject.has("url")) {
            jdbcUrl = jsonObject.getString("url");
        }

        // Password has no alternate key and is read directly.
        String password = jsonObject.getString("password");

        JSONObject connectionObject = new JSONObject();
        connectionObject.put("password", password);
        connectionObject.put("username", userName);
        connectionObject.put("jdbcurl", jdbcUrl);
        connectionObject.put("driverclass", driverClassName);

        return connectionObject;
    }
}
