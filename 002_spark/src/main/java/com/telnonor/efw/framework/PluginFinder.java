/*
 * Scans the driver-path folder for jar files and opens each in name order to see whether it holds
 * the driver's class file. It answers a child-first loader over the first jar that does.
 */
package com.telnonor.efw.framework;

import com.telnonor.efw.ApplicationProperties;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.jar.JarFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds the JDBC driver jar of a class in the driver path (the plugin folder).
 */
public class PluginFinder {

    private static final Logger logger = LoggerFactory.getLogger(PluginFinder.class);

    /**
     * Answers a class loader over the jar of the driver path that holds the given class.
     *
     * @param driverClassName the fully qualified name of the driver class
     * @return a {@link ParentLastClassLoader} over that jar, whose parent is the current thread's
     *         context class loader, or null when no jar holds the class
     */
    public ParentLastClassLoader getPluginClassLoader(String driverClassName) {
        String driverPath = ApplicationProperties.getInstance().getDriverPath();
        // listFiles answers null when the path is not a folder or cannot be listed. Subfolders and
        // non-jar files are filtered out, and the suffix test ignores case.
        File[] jars = new File(driverPath).listFiles(
                file -> file.isFile() && file.getName().toLowerCase().endsWith(".jar"));
        if (jars == null) {
            logger.warn("The driver path {} is not a readable folder", driverPath);
            return null;
        }
        // Sorting by path makes the pick stable: when two jars hold the class, the earlier name
        // wins.
        Arrays.sort(jars);
        // For example, org.h2.Driver becomes the entry name org/h2/Driver.class.
        String entryName = driverClassName.replace('.', '/') + ".class";
        for (File jar : jars) {
            if (holdsEntry(jar, entryName)) {
                try {
                    URL[] urls = {jar.toURI().toURL()};
                    return new ParentLastClassLoader(urls, Thread.currentThread().getContextClassLoader());
                } catch (MalformedURLException exception) {
                    // A jar whose URL cannot be formed is skipped, and the search goes on with the
                    // next jar.
                    logger.warn("Could not use the jar {}", jar, exception);
                }
            }
        }
        return null;
    }

    /**
     * Opens the jar only long enough to look up the entry; an unreadable jar counts as not holding
     * it.
     */
    private static boolean holdsEntry(File jar, String entryName) {
        try (JarFile jarFile = new JarFile(jar)) {
            return jarFile.getEntry(entryName) != null;
        } catch (IOException exception) {
            logger.warn("Could not read the jar {}", jar, exception);
            return false;
        }
    }
}
