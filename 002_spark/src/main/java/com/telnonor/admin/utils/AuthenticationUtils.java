/*
 * Reports the current user id as the operating-system account name from the JVM system property,
 * with no sign-in check.
 */
package com.telnonor.admin.utils;

/**
 * The signed-in user. There is no sign-in service here, so the user is the one the program runs
 * as.
 */
public final class AuthenticationUtils {

    private AuthenticationUtils() {
    }

    /**
     * Answers the name of the operating-system user the program runs as.
     */
    public static String getUserId() {
        return System.getProperty("user.name");
    }
}
