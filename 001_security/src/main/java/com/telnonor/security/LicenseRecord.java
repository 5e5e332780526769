package com.telnonor.security;

/**
 * Contains license data.
 */
@SuppressWarnings("UnusedDeclaration")
final class LicenseRecord implements LicenseConstants {
    /**
     * Stores the time stamp for the license record.
     */
    private final long timestamp;
    /**
     * The line separator to use for this record.
     */
    private final String lineSeparator = System.getProperty("line.separator");
    /**
     * The start date of the license as a string.
     */
    private final String startDate;
    /**
     * The end date of the license as a string.
     */
    private final String endDate;
    /**
     * The number of days remaining.
     */
    private final int remainingDays;

    /**
     * Constructs a new license data record with the given time stamp.
     *
     * @param timestamp     the time stamp.
     * @param remainingDays the number of days remaining.
     * @param startDate     the start date of the license as a string.
     * @param endDate       the end date of the license as a string.
     */
    public LicenseRecord(final long timestamp, final int remainingDays,
                         final String startDate, final String endDate) {
        this.timestamp = timestamp;
        this.startDate = startDate;
        this.endDate = endDate;
        this.remainingDays = remainingDays;
    }

    /**
     * This text is what writeLicenseFile stores in the tracking files. checkLicenseFiles reads
     * back the lines under keys 1 and 6.
     */
    @Override
    public final String toString() {
        // Produces four key=value lines joined by the platform line separator. For example, with
        // 10 remaining days the last line reads key 6, "=", then 10.
        return new StringBuilder(licenseKeys.get(1)).append('=').append(timestamp)
                .append(lineSeparator).append(licenseKeys.get(2)).append('=').append(startDate)
                .append(lineSeparator).append(licenseKeys.get(3)).append('=').append(endDate)
                .append(lineSeparator).append(licenseKeys.get(6)).append('=').append(remainingDays).toString();
    }
}
