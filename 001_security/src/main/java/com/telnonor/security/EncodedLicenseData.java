package com.telnonor.security;

/**
 * Provides access to a string containing encoded insight license data.
 */
final class EncodedLicenseData {
	/**
	 * The encoded data.
	 */
	private static final String encodedData = "97,109,104,104,89,51,78,118,97,71,120,49,89,109,69,54,79,106,111,54,79,106,112,121,81,87,86,70,100,49,78,118,79,110,65,54,99,122,112,112,81,87,86,70,90,49,78,107,76,50,86,68,98,69,74,51,81,50,56,118,98,108,66,114,83,122,112,68,79,108,77,54,78,88,82,81,97,71,70,110,90,71,108,107,99,50,108,117,98,107,108,110,99,122,112,107,79,110,73,54,89,87,112,118,81,87,73,48,97,67,82,122,87,87,70,104,82,69,116,115,76,109,70,108,89,122,70,112,85,50,120,65,90,87,49,73,73,84,112,107,79,106,77,54,79,106,85,54,97,68,112,87,83,71,100,108,78,71,120,109,97,86,100,106,90,87,69,122,98,71,82,74,87,86,82,106,85,122,74,118,89,109,120,97,100,87,70,48,79,109,107,54,98,122,112,117,99,51,78,117,79,109,56,54,97,84,112,48,97,72,86,108,98,71,120,118,97,88,78,106,98,71,69,61";

	/**
	 * Gets the encoded data for use in licensing.
	 *
	 * @return the encoded data.
	 */
	public static String getEncodedData() {
		// The data is comma-separated decimal byte values in the format EncodedKeyList.decodeKeys
		// expects. The decoded order must stay fixed because createFileParser reads entries 3 to 5
		// by index.
		return encodedData;
	}
}
