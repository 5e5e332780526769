package com.telnonor.security;

import com.telnonor.efw.utility.ApplicationUtilities;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Validates the parsed license properties.
 */
final class LicenseMapValidator implements LicenseConstants {
	/**
	 * Pattern of a valid email address.
	 */
	private static final Pattern emailPattern = Pattern.compile(
			"^[a-z0-9!#$%&'*+/=?^_`{|}~-]+(\\.[a-z0-9!#$%&'*+/=?^_`{|}~-]+)*@([a-z0-9!#$%&'*+/=?^_`{|}~-]+(\\.[a-z0-9!#$%&'*+/=?^_`{|}~-]+)*|\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\])$",
			Pattern.CASE_INSENSITIVE);
	/**
	 * Pattern of string containing digits.
	 */
	private static final Pattern digitsPattern = Pattern.compile("\\d+");

	/**
	 * Check whether the license type is a trial type.
	 *
	 * @param licenseType the license type.
	 * @return true if and only if the type is a trial type; otherwise, false.
	 */
	static boolean isTrialType(String licenseType) {
		// The match ignores case. A null type throws NullPointerException.
		return licenseType.equalsIgnoreCase(LicenseType.TRIAL.toString());
	}

	/**
	 * Determines whether the licenseMap contains valid key value pairs for the license keys.
	 *
	 * @param licenseMap the map that holds key and value pairs of a license
	 * @return the status of the license.
	 */
	public final LicenseKeyStatus validateLicenseMap(Map<String, String> licenseMap) {
		// Checks run in a fixed order and the first failure returns KEY_INVALID. Any required
		// entry that is missing also gives KEY_INVALID.
		if (licenseMap == null) {
			return LicenseKeyStatus.KEY_INVALID;
		}
		// The product name must equal the entry at index 10 exactly, including case.
		String productName = licenseMap.get(licenseKeys.get(9));
		if (productName != null) {
			if (!licenseKeys.get(10).equals(productName)) {
				return LicenseKeyStatus.KEY_INVALID;
			}
		} else {
			return LicenseKeyStatus.KEY_INVALID;
		}
		// The value stored under this key must match the email pattern.
		String name = licenseMap.get(licenseKeys.get(11));
		if (name != null) {
			// check the pattern of value
			Matcher emailPatternMatcher = emailPattern.matcher(name);
			if (!emailPatternMatcher.matches()) {
				// Not a valid email address
				return LicenseKeyStatus.KEY_INVALID;
			}
		} else {
			return LicenseKeyStatus.KEY_INVALID;
		}
		String licenseType = licenseMap.get(licenseKeys.get(12));
		if (licenseType != null) {
			// value is allowed value
			boolean validVal = false;
			// Matching ignores case, so "trial" is accepted as TRIAL.
			for (LicenseType license : LicenseType.values()) {
				if (license.toString().equalsIgnoreCase(licenseType)) {
					validVal = true;
					break;
				}
			}
			if (!validVal) {
				return LicenseKeyStatus.KEY_INVALID;
			}
		} else {
			return LicenseKeyStatus.KEY_INVALID;
		}
		String macPattern = licenseMap.get(licenseKeys.get(8));
		if (macPattern != null) {
			// The pattern requires six hex pairs separated by colons or hyphens, such as
			// 00:1A:2B:3C:4D:5E. "NA" in any case turns off the host binding.
			String macPatternString = "^([0-9A-Fa-f]{2}[:-]){5}([0-9A-Fa-f]{2})$";
			if (!ApplicationUtilities.foundPattern(macPatternString, macPattern)
					&& !"NA".equalsIgnoreCase(macPattern)) {
				// Not a valid mac address pattern
				return LicenseKeyStatus.KEY_INVALID;
			}
		} else {
			// mac address is absent
			return LicenseKeyStatus.KEY_INVALID;
		}
		// Unlimited licences skip all date and day-count checks.
		if (!LicenseCheckerBase.isUnlimitedType(licenseType)) {
			boolean istrialType = isTrialType(licenseType);
			String startDate = licenseMap.get(licenseKeys.get(2));
			if (startDate != null) {
				// need to check pattern
				if (istrialType) {
					// Trial keys must hold "NA" for both dates, because LicenseChecker takes the
					// real trial dates from the servlet context.
					if (!"NA".equalsIgnoreCase(startDate)) {
						return LicenseKeyStatus.KEY_INVALID;
					}
				} else {
					// Only the digit layout is checked, not whether the day or month exists.
					if (!ApplicationUtilities.foundPattern("([0-9]{2})/([0-9]{2})/([0-9]{4})", startDate)) {
						return LicenseKeyStatus.KEY_INVALID;
					}
				}
			} else {
				return LicenseKeyStatus.KEY_INVALID;
			}
			String endDate = licenseMap.get(licenseKeys.get(3));
			if (endDate != null) {
				// need to check pattern
				if (istrialType) {
					if (!"NA".equalsIgnoreCase(endDate)) {
						return LicenseKeyStatus.KEY_INVALID;
					}
				} else {
					if (!ApplicationUtilities.foundPattern("([0-9]{2})/([0-9]{2})/([0-9]{4})", endDate)) {
						return LicenseKeyStatus.KEY_INVALID;
					}
				}
			} else {
				return LicenseKeyStatus.KEY_INVALID;
			}
			if (istrialType) {
				// Trial keys need a day count made only of digits, so a sign or spaces make the
				// key invalid.
				String daysPresent = licenseMap.get(licenseKeys.get(7));
				if (daysPresent != null) {
					// check whether it is a valid number or not
					Matcher matcher = digitsPattern.matcher(daysPresent);
					if (!matcher.matches()) {
						return LicenseKeyStatus.KEY_INVALID;
					}
				} else {
					return LicenseKeyStatus.KEY_INVALID;
				}
			}
		}
		return LicenseKeyStatus.KEY_GOOD;
	}
}
