/*
 * Answers the tempDirectory setting after making sure the folder exists on disk.
 */
package com.telnonor.efw.utility;

import com.telnonor.efw.ApplicationProperties;

import java.io.File;

/**
 * The temporary folder of the application (the tempDirectory setting).
 */
public class TempDirectoryCleaner {

    private TempDirectoryCleaner() {
    }

    /**
     * The temp directory; the folder is created when it does not exist yet.
     */
    public static String getTempDirectory() {
        String tempDirectory = ApplicationProperties.getInstance().getTempDirectory();
        File folder = new File(tempDirectory);
        if (!folder.isDirectory()) {
            // mkdirs also creates any missing parent folders of the path.
            folder.mkdirs();
        }
        return tempDirectory;
    }
}
