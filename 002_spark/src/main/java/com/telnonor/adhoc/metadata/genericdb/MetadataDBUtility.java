/*
 * Locates a metadata file under the configured solution directory and unmarshals it into Metadata
 * through JAXB; the query writer reads the database name from it when a request lacks one.
 */
package com.telnonor.adhoc.metadata.genericdb;

import com.telnonor.adhoc.metadata.jaxb.Metadata;
import com.telnonor.efw.ApplicationProperties;
import com.telnonor.efw.utility.JaxbUtils;

import java.io.File;

/**
 * Reads metadata files of the solution directory.
 */
public final class MetadataDBUtility {

    private MetadataDBUtility() {
    }

    /**
     * Unmarshals solutionDirectory/location/fileName, e.g. location "1569847635110" and file
     * "9942d48f-2117-4d63-b741-0f0eb261ff62.metadata".
     */
    public static Metadata getMetadata(String location, String fileName) {
        String solutionDirectory = ApplicationProperties.getInstance().getSolutionDirectory();
        // The three parts are joined with File.separator exactly as given, and the solution
        // directory is read on every call.
        File file = new File(solutionDirectory + File.separator + location + File.separator + fileName);
        return JaxbUtils.unMarshal(Metadata.class, file);
    }
}
