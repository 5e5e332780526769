package com.telnonor.security;

/**
 * Simple enum class to provide the list of operating systems.
 */
public enum OperatingSystem {
    /**
     * LicenceSupport branches compare toString() against "Windows" and "MacOS", so renaming a
     * constant changes which branch runs.
     */
    Windows,
    MacOS,
    Linux
}
