/*
 * A pipeline step that persists the incoming dataset at a storage level chosen by the
 * instruction's cacheType. It returns the same dataset object it received.
 */
package com.telnonor.spark.pipeline.impl;

import com.google.gson.JsonObject;
import com.telnonor.spark.model.HISqlContext;

import org.apache.spark.sql.Dataset;
import org.apache.spark.storage.StorageLevel;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class CacheDataset extends AbstractConnect {

    public CacheDataset(){}

    public CacheDataset(HISqlContext hiSqlContext){
        super(hiSqlContext);
    }
    @Override
    public Dataset nextInstruction(Dataset dataset, JsonObject instruction) {

        // A null or empty instruction persists at MEMORY_AND_DISK.
        if(instruction==null || instruction.isJsonNull() || instruction.size()==0){
           dataset.persist(StorageLevel.MEMORY_AND_DISK());
           return dataset;
        }
        // A non-empty instruction without cacheType throws here, before anything is persisted.
        String cacheLevel=instruction.get("cacheType").getAsString();
        // Unlisted types, including CLEAR_CACHE and lower-case names, match no case and keep
        // MEMORY_AND_DISK.
        StorageLevel storageLevel=StorageLevel.MEMORY_AND_DISK();
        switch (cacheLevel){
            case "MEMORY":
                storageLevel=StorageLevel.MEMORY_ONLY();
                break;
            case "DISK":
                storageLevel=StorageLevel.DISK_ONLY();
                break;
            case "MEMORY_AND_DISK":
                storageLevel=StorageLevel.MEMORY_AND_DISK();
                break;
            case "OFF_HEAP":
                storageLevel=StorageLevel.OFF_HEAP();
                break;
        }
        // collect runs the whole plan and brings every row to the driver before the persist mark
        // is set.
        dataset.collect();
        dataset.persist(storageLevel);
        // clearCache drops every cached table and dataset of this SQL context, including the one
        // just persisted.
        if(cacheLevel.equalsIgnoreCase("CLEAR_CACHE")){
            dataset.sqlContext().clearCache();
        }
        return dataset;
    }
}
