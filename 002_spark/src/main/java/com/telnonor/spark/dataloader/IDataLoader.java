/*
 * Defines the contract for format-specific loaders. It also supplies a shared default that
 * resolves a bare file name to a full path. The path is the system directory, then the path of the
 * first storage location in the Drill configuration file, then the file name. Each implementation
 * calls findWarehousePath before reading.
 */
package com.telnonor.spark.dataloader;

import com.telnonor.admin.customauth.DataSourceEncrypt;
import com.telnonor.datasource.managed.jaxb.DrillConfig;
import com.telnonor.datasource.managed.jaxb.StorageLocation;
import com.telnonor.efw.ApplicationProperties;
import com.telnonor.efw.utility.JaxbUtils;
import com.telnonor.efw.utility.JsonUtils;

import java.io.File;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

public interface IDataLoader {

    public Dataset<Row> load(String fileName);

    default public String findWarehousePath(String fileName) {
        String path;
        DrillConfig drillConfig = JaxbUtils.unMarshal(DrillConfig.class,
                new File(JsonUtils.getDrillConfigPath()));
        // A non-empty password on the URL config is decrypted and written back into the loaded
        // config object; a null or empty one is left untouched.
        if (drillConfig.getUrlConfig() != null) {
            String property = drillConfig.getUrlConfig().getPassword();
            if (property != null && !property.equals("")) {
                property = DataSourceEncrypt.decrypt(property);
                drillConfig.getUrlConfig().setPassword(property);
            }
        }
        // Only the first storage entry is used; an empty list makes get(0) throw
        // IndexOutOfBoundsException.
        StorageLocation firstStorage = drillConfig.getDrillStorageLocations()
                .getStorageDetails().get(0);
        // Example: system directory "/opt/sys", storage path "warehouse" and file "a.csv" give
        // "/opt/sys/warehouse/a.csv".
        path = ApplicationProperties.getInstance().getSystemDirectory() + "/" + firstStorage
                .getPath() + "/" + fileName;
        return path;
    }
}
