/*
 * Static helpers with no shared state: closing a resource without letting a close failure escape,
 * a fixed encoding name, a regex search anywhere in a text, and the host address, where a Spark
 * environment variable takes precedence over a local host lookup.
 */
package com.telnonor.efw.utility;

import java.io.Closeable;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Small helpers shared by the licence check and the Spark services.
 */
public final class ApplicationUtilities {

    private static final Logger logger = LoggerFactory.getLogger(ApplicationUtilities.class);

    private static final String ENCODING = "UTF-8";

    private ApplicationUtilities() {
    }

    /**
     * Closes the given resource. A null resource is skipped and a failure to close is only logged.
     *
     * @param closeable the resource to close, may be null
     */
    public static void closeResource(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException exception) {
            // Only IOException is caught and logged at debug level, so a failed close is silent at
            // normal log levels; an unchecked exception thrown by close still reaches the caller.
            logger.debug("Could not close the resource", exception);
        }
    }

    /**
     * @return the character encoding of the application
     */
    public static String getEncoding() {
        return ENCODING;
    }

    /**
     * Tells whether the regular expression is found anywhere in the value.
     *
     * @param regex the regular expression
     * @param value the text to search
     * @return true when the pattern is found in the value
     */
    public static boolean foundPattern(String regex, String value) {
        // find looks for a match anywhere, unlike matches, so regex "b" on value "abc" gives true.
        // The pattern is compiled again on each call, and a malformed regex throws
        // PatternSyntaxException.
        return Pattern.compile(regex).matcher(value).find();
    }

    /**
     * The address the Spark master is reached on: the SPARK_LOCAL_IP environment variable when it is
     * set (Spark binds to it), else the address of the local host.
     *
     * @return the IP address as text
     */
    public static String getIpAddress() {
        String sparkLocalIp = System.getenv("SPARK_LOCAL_IP");
        // An empty variable counts as unset, so the lookup falls through to the local host.
        if (sparkLocalIp != null && !sparkLocalIp.isEmpty()) {
            return sparkLocalIp;
        }
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException exception) {
            // UnknownHostException is an IOException, so wrapping it keeps the cause while callers
            // need no checked handling.
            throw new UncheckedIOException("Could not find the address of the local host", exception);
        }
    }
}
