/*
 * Tests a MongoDB connection: setters collect the host or URL, database, credentials, mechanism
 * and time-outs. testConnection builds client settings from them, opens a client, sends ping and
 * closes it, turning every failure into false.
 */
package com.telnonor.spark;

import com.mongodb.AuthenticationMechanism;
import com.mongodb.ConnectionString;
import com.mongodb.MongoClientSettings;
import com.mongodb.MongoCredential;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;

import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tests whether a MongoDB server can be reached with the given settings, by running the "ping"
 * command on the database.
 */
public class MongoConnector {

    private static final Logger LOG = LoggerFactory.getLogger(MongoConnector.class);
    private static final int DEFAULT_TIME_OUT_MS = 5000;
    private static final String DEFAULT_DATABASE = "admin";

    private String host;
    private String url;
    private String database;
    private String userName;
    private String password;
    private String authMechanism;
    /**
     * A value of 0 or less falls back to DEFAULT_TIME_OUT_MS in settings.
     */
    private int timeOut;
    private int maxWait;

    public void setHost(String host) {
        this.host = host;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setDatabase(String database) {
        this.database = database;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setAuthMechanism(String authMechanism) {
        this.authMechanism = authMechanism;
    }

    /**
     * Server selection and connect time-out in milliseconds; 0 uses a default of a few seconds.
     */
    public void setTimeOut(int timeOut) {
        this.timeOut = timeOut;
    }

    /**
     * Longest wait for a pooled connection in milliseconds; 0 keeps the driver's default.
     */
    public void setMaxWait(int maxWait) {
        this.maxWait = maxWait;
    }

    /**
     * Connects to the url (without one, to the host), sends "ping" to the database and closes the
     * client. Answers false on any failure.
     */
    public boolean testConnection() {
        if (StringUtils.isBlank(url) && StringUtils.isBlank(host)) {
            LOG.error("No URL or host is given for the MongoDB connection");
            return false;
        }
        // A blank database name becomes admin, which is also the source database of the credential
        // built below.
        String databaseName = StringUtils.isBlank(database) ? DEFAULT_DATABASE : database;
        // settings() runs inside the resource clause, so an invalid connection string or an
        // unknown mechanism name is also caught here and answered as false.
        try (MongoClient client = MongoClients.create(settings(databaseName))) {
            // The client connects lazily, so an unreachable server or wrong credentials show up
            // here, when the command first needs a server.
            client.getDatabase(databaseName).runCommand(new Document("ping", 1));
            return true;
        } catch (Exception e) {
            LOG.error("The MongoDB connection test failed", e);
            return false;
        }
    }

    private MongoClientSettings settings(String databaseName) {
        int timeOutMs = timeOut > 0 ? timeOut : DEFAULT_TIME_OUT_MS;
        MongoClientSettings.Builder builder = MongoClientSettings.builder();
        builder.applyConnectionString(new ConnectionString(StringUtils.isBlank(url) ? "mongodb://" + host : url));
        // Applied after the connection string, these time-outs replace any set in the URL. A
        // time-out of 0 gives 5000 ms for both server selection and connect.
        builder.applyToClusterSettings(cluster -> cluster.serverSelectionTimeout(timeOutMs, TimeUnit.MILLISECONDS));
        builder.applyToSocketSettings(socket -> socket.connectTimeout(timeOutMs, TimeUnit.MILLISECONDS));
        if (maxWait > 0) {
            builder.applyToConnectionPoolSettings(pool -> pool.maxWaitTime(maxWait, TimeUnit.MILLISECONDS));
        }
        if (StringUtils.isNotBlank(userName)) {
            // Set after the connection string, this credential replaces any user given inside the
            // URL; without a user name, the URL's own credential, if any, stays.
            builder.credential(credential(databaseName));
        }
        return builder.build();
    }

    private MongoCredential credential(String databaseName) {
        char[] secret = password == null ? new char[0] : password.toCharArray();
        if (StringUtils.isBlank(authMechanism)) {
            // With no mechanism named, the driver negotiates one with the server at login.
            return MongoCredential.createCredential(userName, databaseName, secret);
        }
        // fromMechanismName throws IllegalArgumentException for a name the driver does not know,
        // and testConnection turns that into false.
        switch (AuthenticationMechanism.fromMechanismName(authMechanism)) {
            case SCRAM_SHA_1:
                return MongoCredential.createScramSha1Credential(userName, databaseName, secret);
            case SCRAM_SHA_256:
                return MongoCredential.createScramSha256Credential(userName, databaseName, secret);
            case PLAIN:
                return MongoCredential.createPlainCredential(userName, databaseName, secret);
            case MONGODB_X509:
                // X.509 and GSSAPI credentials take only the user name; the password and database
                // are not used.
                return MongoCredential.createMongoX509Credential(userName);
            case GSSAPI:
            // Any other known mechanism also reaches this default and gets a GSSAPI credential.
            default:
                return MongoCredential.createGSSAPICredential(userName);
        }
    }
}
