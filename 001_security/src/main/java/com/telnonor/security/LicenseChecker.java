package com.telnonor.security;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extends LicenseCheckerBase, checks whether product is provided with a valid license. If not, reports the same.
 */
class LicenseChecker extends LicenseCheckerBase implements LicenseStatusSource {
  private static final Logger logger = LoggerFactory.getLogger(LicenseChecker.class);
	/**
	 * The servlet context.
	 */
	private final ServletContext servletContext;
	/**
	 * The main license file.
	 */
	private final File licenseFile;

	/**
	 * The path to the main license file (i.e. the directory where it is located).
	 */
	private final String licensePath;

	/**
	 * Pattern of string containing digits.
	 */
	private final Pattern digitsPattern = Pattern.compile("\\d+");

	/**
	 * Constructs a new license checker for the license file in the root of the web application.
	 *
	 * @param servletContext the servlet context used to hold the license information.
	 */
	LicenseChecker(ServletContext servletContext) {
		this.servletContext = servletContext;
		// getRealPath can return null when the application is not expanded on disk. The path then
		// begins with the text "null".
		this.licensePath = servletContext.getRealPath("/") + File.separator;
        logger.info("Path is license : "+this.licensePath);
		// The main licence file sits at the web application root and is named by entry 0 of the
		// key list.
		licenseFile = new File(licensePath + licenseKeys.get(0));
	}

	@Override
	public final LicenseKeyStatus getLicenseStatus() {
    if (!licenseFile.exists()) {
      logger.error("Error. The licence file is not found. Expecting a file at "+ licenseFile);
						return LicenseKeyStatus.NO_KEY;
					}
					EncryptedPropertiesReader propertiesReader = new EncryptedPropertiesReader(encoding);
			
					Map<String, String> pairs = propertiesReader.read(licenseFile);
					String macAddress = pairs.get(licenseKeys.get(8));
					// If the MAC entry is absent or "NA", the host check is skipped here. The
					// validator still requires the entry to be present.
					if (macAddress != null && !"NA".equalsIgnoreCase(macAddress)) {
						if(!LicenceSupport.isMacAddressAllowed(macAddress))
							return LicenseKeyStatus.KEY_INVALID;
					}
					// One timestamp is used for every comparison and every stored value in this
					// call.
					long currentTimeInMilli = System.currentTimeMillis();
					String type = pairs.get(licenseKeys.get(12));
					// A missing type entry throws NullPointerException here, before
					// validateLicenseMap runs.
					boolean unlimited = isUnlimitedType(type);		
					if (!unlimited) {
						List<File> licenseFiles = getLicenseFiles(licensePath);
						EncryptedFileReader fileReader = createFileParser(encoding);
						// Tracking files are checked before the map is validated, so a future
						// recorded time wins over an invalid map.
						LicenseKeyStatus status1 = checkLicenseFiles(currentTimeInMilli, licenseFiles, fileReader);
						if (!status1.equals(LicenseKeyStatus.KEY_GOOD)) {
							return status1;
						}
					}
					LicenseKeyStatus status = mapValidator.validateLicenseMap(pairs);
			
					if (status.equals(LicenseKeyStatus.KEY_INVALID))
						return LicenseKeyStatus.KEY_INVALID;
					if (unlimited) {
						storeValidAttributes(currentTimeInMilli, type, servletContext);
					} else {
								String currentDate = dateHelper.formatDate(currentTimeInMilli);
			
								//Fetch start and end date
								String startDate = pairs.get(licenseKeys.get(2));
								String endDate = pairs.get(licenseKeys.get(3));
								boolean checkDatePairedWithTime;
			
								//Trial licences take their start and end dates from the servlet context.
								if (LicenseMapValidator.isTrialType(type)) {
									Map<String, Object> attributes = readLicenseAttributes(servletContext);
									String startDateFromAttributes = (String) attributes.get(licenseKeys.get(2));
									String endDateFromAttributes = (String) attributes.get(licenseKeys.get(3));
									if (startDateFromAttributes != null && endDateFromAttributes != null) {
										startDate = startDateFromAttributes;
										endDate = endDateFromAttributes;
									} else {
										throw new LicenseException(messageProperties.get(licenseKeys.get(16)));
									}
								}
			
								// Both ends of the window are inclusive, so the start day and the
								// end day both count as valid.
								checkDatePairedWithTime = dateHelper.isDateBefore(startDate, currentDate) && dateHelper
										.isDateBefore(currentDate, endDate);
								if (checkDatePairedWithTime) {
									// Counts days from today to the end date. An end date ten days
									// ahead gives 10, and the end day itself gives 0, which is
									// still valid.
									int days = dateHelper.daysBetween(currentDate, endDate);
									if (days >= 0) {
										applyWarningDays(days, servletContext);
										LicenseRecord record = new LicenseRecord(currentTimeInMilli, days, startDate, endDate);
										// Saves the current time and remaining days, which
										// checkLicenseFiles reads back on the next check.
										dateHelper.migrateLegacyLicense(record, licensePath);
										storeLicenseAttributes(currentTimeInMilli, type, endDate, startDate, servletContext);
									} else {
										return LicenseKeyStatus.KEY_EXPIRED;
									}
								} else {
									return LicenseKeyStatus.KEY_EXPIRED;
								}
							}
							return LicenseKeyStatus.KEY_GOOD;
					}
	
			
			/**
			 * Checks the license files for a recorded time later than the current time or a negative number of
			 * remaining days.
			 *
			 * @param currentTime  the current time to compare with the last known time.
			 * @param files        the files to check.
			 * @param fileReader   the file reader used to read the license file.
			 * @return KEY_EXPIRED if the files show an expired or tampered license; otherwise, KEY_GOOD.
			 */
			private LicenseKeyStatus checkLicenseFiles(final long currentTime, final List<File> files,
				final EncryptedFileReader fileReader) {
		// Files are read in list order, and missing files are skipped. The first file that yields
		// both values ends the scan: it gives KEY_EXPIRED for a negative day count or a future
		// time, and KEY_GOOD otherwise.
		final String timeKey = licenseKeys.get(1);
		final String dayKey = licenseKeys.get(6);
		Map<String, String> map = null;
		for (File file : files) {
			final boolean exists = file.exists();
			if (!exists) {
				continue;
			}
			if (fileReader != null) {
				map = fileReader.read(file);
			}
			String givenTime = null;
			String numDays = null;
			if (map != null) {
				givenTime = map.get(timeKey);
				numDays = map.get(dayKey);
			}
			boolean givenTimeParseError = false;
			boolean numDaysParseError = false;
			if (givenTime != null) {
				final Matcher digitsMatcher = digitsPattern.matcher(givenTime);
				givenTimeParseError = !digitsMatcher.matches();
			}
			if (numDays != null) {
				final Matcher digitsMatcher = digitsPattern.matcher(numDays);
				numDaysParseError = !digitsMatcher.matches();
			}
			try {
				//Throw a NFE here if the numDays contain invalid characters, for example, spaces halfway.
				//noinspection UnusedAssignment
				final int days = numDays != null ? Integer.parseInt(numDays) : 0;
				// A negative count such as "-5" fails the digit pattern but still parses, so it is
				// caught here as expired.
				if (numDays != null && days < 0) {
					return LicenseKeyStatus.KEY_EXPIRED;
				}
			} catch (NumberFormatException nfe) {
				numDaysParseError = true;
			}
			if (givenTime != null && numDays != null && !givenTimeParseError && !numDaysParseError) {
				//noinspection UnusedDeclaration
				final long given = Long.parseLong(givenTime);
				//noinspection UnusedAssignment
				final boolean tampered = given > currentTime;
				// A recorded time later than now means the clock was set back since the last
				// successful check.
				if (tampered) {
					return LicenseKeyStatus.KEY_EXPIRED;
				}
			    // Later files are not consulted once one file has been fully read.
			    break;
			} else {
				continue;
			}
		}
		// KEY_GOOD is also returned when no file exists or none has usable values, as on a first
		// run.
		return LicenseKeyStatus.KEY_GOOD;
	}
}
