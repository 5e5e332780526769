package com.telnonor.security;

/**
 * Simple enum class to provide the list of licence types.
 */
enum LicenseType {
	/**
	 * Type entries are compared with these names ignoring case. UNLIMITED skips all date checks.
	 */
	TRIAL, DEVELOPER, UNLIMITED, COMMERCIAL
}
