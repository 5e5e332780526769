/*
 * Runs once when the web application starts, before any request is served, and records licence
 * data as servlet context attributes. contextInitialized finds the licence file under the
 * application's real root path, reads it through EncryptedPropertiesReader and parses a validity
 * count from it. If a candidate encrypted licence file from LicenseCheckerBase.getLicenseFiles
 * exists, its start and end dates are stored. Otherwise a new encrypted licence is created from
 * the validity and its dates are stored. A missing licence file, or a negative or non-numeric
 * validity, aborts startup with an exception.
 */
package com.telnonor.security;

import com.telnonor.efw.utility.ApplicationUtilities;

import java.io.File;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.annotation.WebListener;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This listener is used to initialize the web application prior to any requests
 * from client machines.
 *
 * It extracts the encrypted information from a file and store them as context
 * attributes.
 *
 */
@WebListener
public class ContextInitializationListener implements ServletContextListener, LicenseConstants {

    private static final Logger logger = LoggerFactory
            .getLogger(ContextInitializationListener.class);
    /**
     * Shared helper; its dateHelper formats and computes the licence dates, and it creates the
     * parser used for existing encrypted licences.
     */
    private final LicenseCheckerBase licenceManager = new LicenseCheckerBase();

    public void contextInitialized(ServletContextEvent contextEvent) {
        ServletContext servletContext = contextEvent.getServletContext();
        String path = servletContext.getRealPath("/") + File.separator;
        logger.info("Path is path--------" + path);

        File file = licenceFile(path);
        // Throwing from contextInitialized stops startup, so the application does not run without
        // the licence file.
        if (!file.exists()) {
            logger.error("Fatal Error. Could not install HDI. Licence file is not found." + path);
            throw new LicenseViolationException(
                    "Licence file is missing in the web application's +root directory. "
                            + "Place the licence file obtained in the root directory of "
                            + "application inside the application server or contact your administrator.");

        }
        // Validity stays 0 when the file has no entry at licenseKeys index 7. A missing entry also
        // skips both registration branches below, leaving no licence attributes in the context.
        int validity = 0;
        String daysString = readLicence(file).get(licenseKeys.get(7));
        try {
            if (daysString != null) {
                validity = Integer.parseInt(daysString);
            }
        } catch (NumberFormatException numberFormatException) {
            throw new LicenseException(messageProperties.get(licenseKeys.get(15)));
        }

        // Example: the text "-3" parses but fails here, raising the same exception as unparseable
        // text such as "abc".
        if (validity < 0) {
            throw new LicenseException(messageProperties.get(licenseKeys.get(15)));
        }

        String filePrefix = servletContext.getRealPath("/");
        logger.info("Path is license : " + filePrefix);



        List<File> licenseFiles = LicenseCheckerBase.getLicenseFiles(filePrefix);


        boolean anyLicenceFileExists = anyLicenceFileExists(licenseFiles);

        //Check for an existing encrypted license
        boolean encryptedLicenseExists = false;
        // The existing encrypted licence is used only when a validity is present and at least one
        // candidate licence file exists.
        if (anyLicenceFileExists && daysString != null) {

            encryptedLicenseExists = registerExistingLicence(licenseFiles, servletContext, file);

        }

        //When the licence file has a validity but no encrypted license exists,
        //an encrypted license is created from that validity
        if (daysString != null && !encryptedLicenseExists) {
            LicenseCheckerBase base = licenceManager;

            // The current time is both the stored last-access time and the start of the new
            // licence; the end date is validity days after now, computed by dateHelper.
            long licenseTime = System.currentTimeMillis();
            String startDate = base.dateHelper.formatDate(licenseTime);
            String endDate = base.dateHelper.getDateAfterDays(validity);
            //create encrypted license
            base.dateHelper.migrateLegacyLicense(new LicenseRecord(licenseTime, validity, startDate, endDate), path);

            //Read the licence file to get the type of license key
            Map<String, String> map = readLicence(licenceFile(path));
            String licenceType = map.get(licenseKeys.get(12));
            //store the data to web server context
            LicenseCheckerBase.storeLicenseAttributes(licenseTime, licenceType, endDate, startDate, servletContext);

        }


    }

    /**
     * Stores attributes from the first candidate file that exists, provided a parser was created,
     * and returns true. If that file cannot be decrypted, the dates stay null but attributes are
     * still stored. Returns false when no file exists or the parser is null, so the caller creates
     * a new licence.
     */
    private boolean registerExistingLicence(List<File> licenseFiles, ServletContext servletContext, File file) {
        EncryptedFileReader encryptedFileReader = licenceManager.createFileParser(encoding);
        Map<String, String> properties = readLicence(file);
        // The licence type comes from the plain licence file, not from the encrypted one.
        String keyType = properties.get(licenseKeys.get(12));
        for (File licenseFile : licenseFiles) {
            if (licenseFile.exists() && encryptedFileReader != null) {
                Map<String, String> encryptedLicenceProperties = encryptedFileReader.read(licenseFile);
                String startDate = null, endDate = null;
                if (encryptedLicenceProperties != null) {
                    startDate = encryptedLicenceProperties.get(licenseKeys.get(2));
                    endDate = encryptedLicenceProperties.get(licenseKeys.get(3));

                }
                LicenseCheckerBase.storeLicenseAttributes(System.currentTimeMillis(), keyType, endDate, startDate, servletContext);

                return true;
            }
        }

        return false;
    }

    @NotNull
    private static File licenceFile(String path) {
        // The entry at licenseKeys index 0 is appended directly to the path, so the path must
        // already end with a separator.
        return new File(path + licenseKeys.get(0));
    }

    private static Map<String, String> readLicence(File file) {
        // A new reader is built on each call, using the application-wide encoding.
        EncryptedPropertiesReader encryptedPropertiesReader =
                new EncryptedPropertiesReader(ApplicationUtilities.getEncoding());
        return encryptedPropertiesReader.read(file);
    }

    private static boolean anyLicenceFileExists(List<File> licenseFiles) {
        for (File file : licenseFiles) {
            boolean exists = file.exists();
            if (exists) {
                return true;
            }

        }
        return false;
    }


    /**
     * Nothing is released on shutdown.
     */
    public void contextDestroyed(ServletContextEvent servletContextEvent) {

    }
}
