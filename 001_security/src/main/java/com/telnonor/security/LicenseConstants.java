package com.telnonor.security;

import com.telnonor.efw.utility.ApplicationUtilities;
import com.telnonor.efw.utility.PropertiesFileReader;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Provides constant values that are used in the insight licensing process.
 */
interface LicenseConstants {
	/**
	 * The application encoding.
	 */
	String encoding = ApplicationUtilities.getEncoding();

	/**
	 * The key values used for the license properties.
	 */
	List<String> licenseKeys = StringTable.getEntries();

	/**
     * A map containing messages to inform the user.
     *
     */
	Map<String, String> messageProperties = Collections.unmodifiableMap(new PropertiesFileReader().read("message.properties"));
}
