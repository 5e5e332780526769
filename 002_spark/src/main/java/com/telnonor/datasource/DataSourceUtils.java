/*
 * Looks up JDBC connection records in the connections file, whose path JsonUtils gives. The file
 * is read and parsed again on every lookup, so an edit takes effect without a restart. Ids are
 * compared as text, so a request id of 7 matches a stored "7" and the other way round.
 * globalIdJson wraps an integer id in a request and returns the record as a string.
 */
package com.telnonor.datasource;

import com.telnonor.efw.exceptions.EfwServiceException;
import com.telnonor.efw.utility.JsonUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * The JDBC connections of admin/connections.json:
 * {"connections":[{"id":1,"type":"...","driverClassName":"...","url":"...","userName":"...","password":"..."}]},
 * the password encrypted with DataSourceEncrypt.
 */
public class DataSourceUtils {

    private DataSourceUtils() {
    }

    /**
     * The connection whose id is the request's "id" (number or text), as stored: driverClassName,
     * url, userName and the still encrypted password.
     */
    public static JSONObject getConnectionJson(JSONObject request) {
        // A missing id becomes the text "null", which normally matches no record and so ends in
        // the exception below.
        String id = String.valueOf(request.get("id"));
        JSONArray connections = readConnections().getJSONArray("connections");
        for (int i = 0; i < connections.size(); i++) {
            JSONObject connection = connections.getJSONObject(i);
            // When ids repeat, the first record in the array wins.
            if (id.equals(String.valueOf(connection.get("id")))) {
                return connection;
            }
        }
        throw new EfwServiceException("There is no connection with the id " + id);
    }

    /**
     * The connection with that id as a JSON string.
     */
    public static String globalIdJson(Integer id) {
        JSONObject request = new JSONObject();
        request.put("id", id);
        return getConnectionJson(request).toString();
    }

    /**
     * Adds the connection type to a connection request of a workflow step.
     */
    public static void addExtraDataForWorkflowProcess(JSONObject json, String type) {
        json.put("type", type);
    }

    private static JSONObject readConnections() {
        String path = JsonUtils.getConnectionsPath();
        try {
            // An IO failure becomes EfwServiceException; text that is not valid JSON fails inside
            // JSONObject.fromObject and propagates unchanged.
            return JSONObject.fromObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new EfwServiceException("Could not read the connections file " + path + ": " + e.getMessage());
        }
    }
}
