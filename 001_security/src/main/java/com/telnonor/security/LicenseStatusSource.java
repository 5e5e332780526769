package com.telnonor.security;

/**
 * Provides the status of the license.
 */
interface LicenseStatusSource {
	/**
	 * Gets the status.
	 *
	 * @return the status.
	 */
	LicenseKeyStatus getLicenseStatus();
}
