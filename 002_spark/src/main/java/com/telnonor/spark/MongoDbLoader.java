/*
 * Loads a MongoDB collection through the shared Spark context and tests MongoDB connection
 * settings. loadToMiddleWare first requires a Spark context and its configuration. It then builds
 * template data that names the mongoDb.vm template, the database and the collection, and passes it
 * to the inherited processSync, which renders that template into SQL and runs it. testConnection
 * splits the URL into host and port, copies the other settings onto a new MongoConnector and
 * returns that connector's test result.
 */
package com.telnonor.spark;

import com.telnonor.efw.exceptions.EfwServiceException;

import net.sf.json.JSONObject;

import org.apache.commons.lang3.StringUtils;
import org.apache.spark.SparkConf;
import org.apache.spark.SparkContext;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope makes Spring create a new instance each time the mongoDb bean is requested.
 */
@Component("mongoDb")
@Scope("prototype")
public class MongoDbLoader extends NoSQLHelper {


    public boolean loadToMiddleWare(JSONObject jsonObject) {

        SparkContext sparkContext = sparkWrapper.getSparkContext();

        if (sparkContext == null) {
            throw new EfwServiceException("DICE Application is not running");
        }
        SparkConf sparkConf = sparkContext.getConf();
        if (sparkConf == null) {
            throw new EfwServiceException("DICE's Spark Application may " +
                    " not be running");
        }
        String url = jsonObject.getString("jdbcUrl");
        String tableName = url
                + "." + jsonObject.getString("collection");

        // processSync needs templateFile, and the whole object becomes the template data, so the
        // template can read databaseName and collection from it.
        JSONObject spark = new JSONObject();
        spark.put("templateFile", "mongoDb.vm");
        spark.put("databaseName", jsonObject.getString("database"));
        spark.put("collection", jsonObject.getString("collection"));


        processSync(spark);

        // The result is always true; failures surface only as exceptions from processSync.
        return true;
    }

    public boolean testConnection(JSONObject connectionSettings) {
        String host = connectionSettings.optString("host");
        String jdbcUrl = connectionSettings.optString("jdbcUrl");
        String database = connectionSettings.optString("database");
        String userName = connectionSettings.optString("userName");
        String password = connectionSettings.optString("password");
        String[] mongoProps = jdbcUrl.split(":");

        MongoConnector mongoConnector = new MongoConnector();
        if (mongoProps.length >= 3) {
            // expected form: mongodb://<host>:<port>/<database>
            String hostName = mongoProps[1].replace("//", "");
            String portNumber = mongoProps[2];
            // If there is no "/", substringBefore returns the whole text, so "27017" stays
            // "27017".
            portNumber = StringUtils.substringBefore(portNumber, "/");
            String hostAndPort = hostName + ":" + portNumber;
            mongoConnector.setHost(hostAndPort);     // Should be used when the input protocol is of the form mongodb://192.168.0.1:27017/test
            mongoConnector.setUrl(jdbcUrl);
        } else {
            // The URL names no host and port: the server is the one of the "host" setting.
            mongoConnector.setHost(host);
        }
        // optInt returns 0 when the key is absent, so a missing timeOut or maxWait reaches the
        // connector as 0.
        int timeOut = connectionSettings.optInt("timeOut");
        int maxWait = connectionSettings.optInt("maxWait");
        String authMechanism = connectionSettings.optString("authMechanism");
        mongoConnector.setDatabase(database);
        mongoConnector.setUserName(userName);
        mongoConnector.setPassword(password);
        mongoConnector.setAuthMechanism(authMechanism);
        mongoConnector.setTimeOut(timeOut);
        mongoConnector.setMaxWait(maxWait);

        return mongoConnector.testConnection();

    }

}
