/*
 * Writes a licence record to tracking files and compares the dd/MM/yyyy date strings the licence
 * uses. migrateLegacyLicense picks several locations by operating system. At each one it writes
 * the record's text to a temporary file, passes that file and the tracking file to
 * LicenceSupport.encryptFile, then deletes the temporary file, so the order write, encrypt, delete
 * must hold. On Windows, setHiddenSystemAttribute clears the tracking file's attributes before
 * encryption and sets them again afterwards. formatDate, isDateBefore and daysBetween share one
 * pattern, so strings from formatDate can be passed to the other two.
 */
package com.telnonor.security;

import com.telnonor.efw.utility.ApplicationUtilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.joda.time.LocalDate;

/**
 * Date helpers used in licencing, and writing of the licence tracking files.
 */
class LicenseFileManager {



    /**
     * The operating system is compared by name, so any value other than Windows or MacOS takes the
     * last branch. writeLicenseFile swallows IOException, so each exists() check is what skips
     * encryption when the temporary file was not created.
     */
    public void migrateLegacyLicense(LicenseRecord record,String path) {
        OperatingSystem operatingSystem = LicenceSupport.getOperatingSystem();
        String licFile = new String(new byte[]{101, 102, 119, 46, 116, 109, 112});
        String licFile0 = new String(new byte[]{101, 102, 119, 48, 46, 116, 109, 112});
        String dir = new String(new byte[]{117, 115, 101, 114, 46, 104, 111, 109, 101});
        String subDir = new String(new byte[]{87, 69, 66, 45, 73, 78, 70});
        String otherDir = new String(new byte[]{106, 97, 118, 97, 46, 105, 111, 46, 116, 109, 112, 100, 105, 114});
        String appDirName = new String(new byte[]{46, 101, 102, 119});
        String encoding = ApplicationUtilities.getEncoding();
        LicenceSupport licenceSupport = new LicenceSupport(encoding);
        if ("Windows".equals(operatingSystem.toString())) {
            File licFile1 = new File(path + subDir + File.separator + licFile0);
            writeLicenseFile(licFile1, record);
            File licFile2 = new File(path + subDir + File.separator + licFile);
            if (licFile1.exists()) {
                // "-" clears the system and hidden attributes so encryptFile can write the
                // tracking file, and "+" restores them afterwards. Failures of the attrib call are
                // ignored.
                setHiddenSystemAttribute(licFile2.toString(), "-");
                licenceSupport.encryptFile(licFile1, licFile2);
                setHiddenSystemAttribute(licFile2.toString(), "+");
                licFile1.delete();
            }
            licFile1 = new File(System.getProperty(dir) + File.separator + licFile0);
            writeLicenseFile(licFile1, record);
            licFile2 = new File(System.getProperty(dir) + File.separator + licFile);
            if (licFile1.exists()) {
                setHiddenSystemAttribute(licFile2.toString(), "-");
                licenceSupport.encryptFile(licFile1, licFile2);
                setHiddenSystemAttribute(licFile2.toString(), "+");
                licFile1.delete();
            }
            // The third Windows location is the parent of the directory named by an environment
            // variable. If the variable is unset, System.getenv returns null and new File(null)
            // throws NullPointerException.
            File wat = new File(System.getenv(new String(new byte[]{65, 80, 80, 68, 65, 84, 65})));
            String wats = wat.getParent();
            licFile1 = new File(wats + File.separator + licFile0);
            writeLicenseFile(licFile1, record);
            licFile2 = new File(wats + File.separator + licFile);
            if (licFile1.exists()) {
                setHiddenSystemAttribute(licFile2.toString(), "-");
                licenceSupport.encryptFile(licFile1, licFile2);
                setHiddenSystemAttribute(licFile2.toString(), "+");
                licFile1.delete();
            }
        } else {
            if ("MacOS".equals(operatingSystem.toString())) {
                // mkdir creates only the last directory level, so if a parent is missing the
                // directory stays absent and the block below is skipped.
                File supportDir = new File(System.getProperty(dir) + File.separator + new String(new byte[]{76, 105, 98, 114, 97, 114, 121}) + File.separator + new String(new byte[]{65, 112, 112, 108, 105, 99, 97, 116, 105, 111, 110, 32, 83, 117, 112, 112, 111, 114, 116}) + File.separator + appDirName);
                if (!supportDir.exists()) {
                    supportDir.mkdir();
                }
                if (supportDir.exists()) {
                    File licFile1 = new File(supportDir + File.separator + "." + licFile0);
                    writeLicenseFile(licFile1, record);
                    File licFile2 = new File(supportDir + File.separator + "." + licFile);
                    if (licFile1.exists()) {
                        licenceSupport.encryptFile(licFile1, licFile2);
                        licFile1.delete();
                    }
                }

                // Both non-Windows branches also write the dot-prefixed tracking files under the
                // web application path and the otherDir system property.
                migrateDefaultLicense(path, licFile, licFile0, subDir, otherDir, record, licenceSupport);
            } else {
                File licFile1 = new File(System.getProperty(dir) + File.separator + "." + licFile0);
                writeLicenseFile(licFile1, record);
                File licFile2 = new File(System.getProperty(dir) + File.separator + "." + licFile);
                if (licFile1.exists()) {
                    licenceSupport.encryptFile(licFile1, licFile2);
                    licFile1.delete();
                }
                migrateDefaultLicense(path, licFile, licFile0, subDir, otherDir, record, licenceSupport);
            }
        }

    }


    /**
     * Formats in the JVM default time zone, with day and month zero-padded to two digits and a
     * four-digit year, the same pattern isDateBefore and daysBetween parse.
     */
    public String formatDate(long timeStamp) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        return sdf.format(new Date(timeStamp));
    }

    /**
     * @param days - The number of days to be added to the current date.
     * @return - The new date impacted after adding number of days to current date.
     */
    public String getDateAfterDays(int days) {
        // Joda takes today in its default zone; a negative argument moves the date backwards.
        LocalDate localDate = LocalDate.now();
        //Adding number of days to current date.
        localDate = localDate.plusDays(days);
        //Returning the date after adding number of days.
        return localDate.toString("dd/MM/yyyy");
    }

    /**
     * Returns true when date1 is on or before date2. A ParseException is swallowed. If d1 stays
     * null, compareResult stays 0 and true is returned. If only d2 fails, Date.compareTo(null)
     * throws NullPointerException. SimpleDateFormat is lenient here, so day 31 of month 2 rolls
     * into month 3.
     */
    public boolean isDateBefore(String date1, String date2) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        Date d1 = null;
        Date d2 = null;
        try {
            d1 = sdf.parse(date1);
            d2 = sdf.parse(date2);
        } catch (ParseException exception) {
        }
        int compareResult = 0;
        // compare the dates
        if (d1 != null) {
            compareResult = d1.compareTo(d2);
        }
        // Equal dates count as before, so a caller checking start <= today <= end accepts both the
        // start and the end day.
        if (compareResult == 0) {
            return true;
        }
        return compareResult < 0;
    }

    /**
     * @param date1 - The first date.
     * @param date2 - The second date.
     * @return - The difference between two dates.
     */
    public int daysBetween(String date1, String date2) {
        // Returns whole days from date1 to date2, negative when date2 is earlier. It returns -1
        // when either string fails to parse, which a caller cannot tell apart from one day in the
        // past.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        long time1;
        long time2;
        Date d1;
        Date d2;
        try {
            d1 = sdf.parse(date1);
            d2 = sdf.parse(date2);
            time1 = d1.getTime();
            time2 = d2.getTime();
        } catch (ParseException exception) {
            return -1;
        }

        long difference = time2 - time1;
        // The product 86,400,000 fits in an int. For dates ten days apart, 864,000,000 /
        // 86,400,000 gives 10. Division truncates toward zero, so consecutive dates spanning a
        // daylight-saving change that is only 23 hours long give 0.
        long dayMillis = 1000 * 60 * 60 * 24;
        return (int) (difference / dayMillis);
    }



    /**
     * path is followed directly by subDir, so it must end with a separator, as LicenseChecker's
     * path does. Each location gets a dot-prefixed temporary file that is deleted after
     * encryptFile.
     */
    private void migrateDefaultLicense(String path,String licFile,String licFile0, String subDir,String otherDir,LicenseRecord record,LicenceSupport licenceSupport)
    {
        File licFile1 = new File(path + subDir + File.separator + "." + licFile0);
        writeLicenseFile(licFile1, record);
        File licFile2 = new File(path + subDir + File.separator + "." + licFile);
        if (licFile1.exists()) {
            licenceSupport.encryptFile(licFile1, licFile2);
            licFile1.delete();
        }
        licFile1 = new File(System.getProperty(otherDir) + File.separator + "." + licFile0);
        writeLicenseFile(licFile1, record);
        licFile2 = new File(System.getProperty(otherDir) + File.separator + "." + licFile);
        if (licFile1.exists()) {
            licenceSupport.encryptFile(licFile1, licFile2);
            licFile1.delete();
        }
    }


    /**
     * Runs cmd.exe /C attrib with the operation applied to S and H; for example "-" yields attrib
     * -S -H followed by the path. IOException and InterruptedException are swallowed, so a failure
     * leaves the attributes unchanged without notice.
     */
    private static void setHiddenSystemAttribute(String path, String operation) {
        List<String> args = new ArrayList<String>();
        args.add(0, "cmd.exe");
        args.add(1, "/C");
        args.add(2, "attrib");
        args.add(3, operation + "S");
        args.add(4, operation + "H");
        args.add(5, path);
        InputStream inputStream = null;
        try {
            final ProcessBuilder processBuilder = new ProcessBuilder(args);
            // Merging stderr into stdout lets a single loop drain all output before waitFor, so
            // the child process cannot block on a full pipe.
            processBuilder.redirectErrorStream(true);
            Process process = processBuilder.start();
            inputStream = process.getInputStream();
            byte[] bytes = new byte[1000];
            // drain the command output
            //noinspection StatementWithEmptyBody
            while (inputStream.read(bytes) != -1) {
            }
            process.waitFor();
        } catch (final IOException e) {
        } catch (final InterruptedException e) {
        } finally {
            ApplicationUtilities.closeResource(inputStream);
        }
    }



    /**
     * Overwrites the file with record.toString() in the application encoding. An IOException, such
     * as a missing parent directory, is swallowed and may leave no file, which the caller detects
     * only through exists().
     */
    private static void writeLicenseFile(File file, LicenseRecord record) {
        String encoding = ApplicationUtilities.getEncoding();
        String toWrite = record.toString();
        FileOutputStream fileOutputStream = null;

        try {
            fileOutputStream = new FileOutputStream(file);
            fileOutputStream.write(toWrite.getBytes(encoding));
            fileOutputStream.flush();
        } catch (final IOException e) {
        } finally {
            ApplicationUtilities.closeResource(fileOutputStream);
        }
    }
}
