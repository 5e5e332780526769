/*
 * A pipeline step whose nextInstruction ignores both arguments and returns null.
 */
package com.telnonor.spark.pipeline.impl;

import com.google.gson.JsonObject;
import com.telnonor.spark.model.HISqlContext;

import org.apache.spark.sql.Dataset;

public class FromPipe extends AbstractConnect {
    public FromPipe(HISqlContext hiSqlContext){
        super(hiSqlContext);
    }

    @Override
    public Dataset nextInstruction(Dataset dataset, JsonObject instruction) {
        return null;
    }
}
