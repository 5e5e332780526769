package com.telnonor.security;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The base class for the license checker, this class provides utility functions for the license checker.
 */
class LicenseCheckerBase implements LicenseConstants {
	/**
	 * The collection of required key values.
	 */
	private final List<String> keys;
	/**
	 * Date helper class used for handling dates in license.
	 */
	final LicenseFileManager dateHelper;
	/**
	 * Validation functionality.
	 */
	final LicenseMapValidator mapValidator;

	/**
	 * Constructs a license checker.
	 */
	LicenseCheckerBase() {
		// This list is decoded once per checker and is separate from licenseKeys in
		// LicenseConstants.
		this.dateHelper = new LicenseFileManager();
		this.mapValidator = new LicenseMapValidator();
		this.keys = new EncodedKeyList(EncodedLicenseData.getEncodedData()).decodeKeys();
	}

	/**
	 * Check whether the given type has unlimited validity or not.
	 *
	 * @param type the type of license.
	 * @return true if and only if the requested type has unlimited validity; otherwise, false.
	 */
	static boolean isUnlimitedType(String type) {
		// The match ignores case. A null type throws NullPointerException.
		return type.equalsIgnoreCase(LicenseType.UNLIMITED.toString());
	}

	/**
	 * Applies license warning days if required.
	 *
	 * @param days           the license warning days.
	 * @param servletContext the servlet context to which warning days are added when the number of days does not
	 *                       exceed the configured warning days.
	 */
	static void applyWarningDays(int days, ServletContext servletContext) {
		// The attribute is set only when the remaining days are at or below the configured
		// threshold. With a threshold of 15, 10 days sets it and 20 leaves any earlier value in
		// place. A missing property throws NumberFormatException.
		if (days <= Integer.parseInt(messageProperties.get("license.warning.days"))) {
			//noinspection ConstantConditions
			synchronized (servletContext) {
				//noinspection ConstantConditions
				servletContext.setAttribute(licenseKeys.get(6), days);
			}
		}
	}

	/**
	 * Sets the license-related attributes in the given servlet context.
	 *
	 * @param currentTimeInMilli the current time in milliseconds.
	 * @param type               the type of the license.
	 * @param endDate            the end date of the license.
	 * @param startDate          the start date of the license.
	 * @param servletContext     the servlet context in which the license attributes are to be set.
	 */
	static void storeLicenseAttributes(long currentTimeInMilli, String type, String endDate,
			String startDate, ServletContext servletContext) {
		//noinspection ConstantConditions
		synchronized (servletContext) {
			//noinspection ConstantConditions
			servletContext.setAttribute(licenseKeys.get(1), currentTimeInMilli);
			// All five attributes are written under one lock, the same one the snapshot reads
			// under.
			servletContext.setAttribute(licenseKeys.get(3), endDate);
			servletContext.setAttribute(licenseKeys.get(2), startDate);
			servletContext.setAttribute(licenseKeys.get(12), type);
			// The flag is stored as the string "true", not as a Boolean.
			servletContext.setAttribute(licenseKeys.get(4), "true");
		}
	}

	/**
	 * Gets the list of license files.
	 *
	 * @param licensePath the path to the main license file.
	 * @return the list of license files.
	 */
	@NotNull
	public static List<File> getLicenseFiles(String licensePath) {
		// The order matters because checkLicenseFiles stops at the first usable file. The paths
		// must stay the same as the write locations in LicenseFileManager.migrateLegacyLicense.
		OperatingSystem operatingSystem = LicenceSupport.getOperatingSystem();
		String dirKey = new String(new byte[]{117, 115, 101, 114, 46, 104, 111, 109, 101});
		String licFile= new String(new byte[]{101, 102, 119, 46, 116, 109, 112});
		String otherDir = new String(new byte[]{106, 97, 118, 97, 46, 105, 111, 46, 116, 109, 112, 100, 105, 114});
		String appDirName= new String(new byte[]{46,101,102,119});
		String subDir= new String(new byte[]{87,69,66,45,73,78,70});
		File file1;
		File file2;
		File file3;
			if ("Windows".equals(operatingSystem.toString())) {
			// Windows names have no leading dot; those files are hidden through attributes
			// instead.
			file1 = new File(licensePath +subDir+File.separator+licFile );
			 file2 = new File(System.getProperty(dirKey) + File.separator + licFile);
			 File datafolder= new File(System.getenv(new String(new byte[]{65,80,80,68,65,84,65})));
			file3 = new File(datafolder.getParent()+ File.separator + licFile);
		} else if ("MacOS".equals(operatingSystem.toString())) {
			file1 = new File(licensePath +subDir+File.separator+"."+licFile );
			file2 = new File(System.getProperty(dirKey) + File.separator + new String(new byte[]{76,105,98,114,97,114,121}) + File.separator + new String(new byte[]{65,112,112,108,105,99,97,116,105,111,110,32,83,117,112,112,111,114,116}) + File.separator + appDirName+ File.separator + "."+licFile);
			file3 = new File(System.getProperty(otherDir) + File.separator + "."+licFile);
		} else {
			file1 = new File(licensePath +subDir+File.separator+"."+licFile );
			file2 = new File(System.getProperty(dirKey) + File.separator + "."+licFile);
			file3= new File(System.getProperty(otherDir) + File.separator + "."+licFile);
		}
		// The list always holds exactly three entries, whether or not the files exist.
		final List<File> files = new ArrayList<File>();
		files.add(0, file1);
		files.add(1, file2);
		files.add(2, file3);
		return files;
	}

	/**
	 * Sets the license-related attributes in the given servlet context when a valid license has been found.
	 *
	 * @param currentTimeMilliseconds the current time in milliseconds.
	 * @param type                    the type of the license.
	 * @param servletContext          the servlet context in which the license attributes are to be set.
	 */
	static void storeValidAttributes(long currentTimeMilliseconds, String type, ServletContext servletContext) {
		//noinspection ConstantConditions
		synchronized (servletContext) {
			//noinspection ConstantConditions
			servletContext.setAttribute(licenseKeys.get(1), currentTimeMilliseconds);
			// Unlimited licences store no start or end dates.
			servletContext.setAttribute(licenseKeys.get(12), type);
			servletContext.setAttribute(licenseKeys.get(4), "true");
		}
	}

	/**
	 * Reads the license-related attributes from the servlet context.
	 *
	 * @param servletContext the servlet context to be queried.
	 * @return the map of license-related attributes.
	 */
	static Map<String, Object> readLicenseAttributes(ServletContext servletContext) {
		// Each call takes a fresh snapshot, so later context changes are not reflected in an
		// earlier result.
		final LicenseAttributeSnapshot snapshotBuilder =
				new LicenseAttributeSnapshot( servletContext, licenseKeys);
		return snapshotBuilder.snapshotAttributes();
	}

	/**
	 * Creates an encrypted file parser using the configuration parameters.
	 *
	 * @param encoding the encoding to use.
	 * @return the encrypted file parser.
	 */
	@Nullable
	final EncryptedFileReader createFileParser(String encoding) {
		// Entries 3, 4 and 5 of the decoded key list feed the reader. The result is null when the
		// encoding is unsupported.
		EncryptedFileReader fileReader = null;
		try {
			fileReader = new EncryptedPropertiesReader(keys.get(3).toCharArray(),
					keys.get(4).getBytes(encoding), keys.get(5).getBytes(encoding));
		} catch (UnsupportedEncodingException ignored) {
		}
		return fileReader;
	}
}
