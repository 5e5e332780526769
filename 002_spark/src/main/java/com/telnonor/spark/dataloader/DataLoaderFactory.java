/*
 * Maps a format name to the Spring-managed loader bean for that format. Callers then call load on
 * the result, so each format reader shares the loader contract and the warehouse path lookup.
 */
package com.telnonor.spark.dataloader;

import com.telnonor.efw.exceptions.EfwServiceException;
import com.telnonor.efw.framework.utils.ApplicationContextAccessor;

public class DataLoaderFactory {

    public static IDataLoader getDataLoader(String type) {
        // Matching ignores case, so "CSV" and "csv" give the same bean; type must not be null,
        // since it is lower-cased first.
        switch (type.toLowerCase()) {
            case "json":
                return ApplicationContextAccessor.getBean(JsonDataLoader.class);
            case "csv":
                return ApplicationContextAccessor.getBean(CsvDataLoader.class);
            case "parquet":
                return ApplicationContextAccessor.getBean(ParquetDataLoader.class);
            case "tsv":
                return ApplicationContextAccessor.getBean(TsvDataLoader.class);
            default:
                // Any name outside json, csv, parquet and tsv ends here with a service exception
                // naming the requested type.
                throw new EfwServiceException("implentation for " + type + " not available");
        }
    }
}
