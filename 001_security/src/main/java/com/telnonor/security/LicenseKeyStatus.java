package com.telnonor.security;

/**
 * Indicates whether the key provided is valid.
 */
enum LicenseKeyStatus {
	/**
	 * LicenseChecker reports a recorded time in the future as KEY_EXPIRED, not as TIME_TAMPERED.
	 */
	KEY_GOOD, KEY_INVALID, KEY_EXPIRED, NO_KEY, TIME_TAMPERED
}
