/*
 * A pipeline step: it is given a SQL context, then turns a dataset and a JSON instruction into a
 * dataset.
 */
package com.telnonor.spark.pipeline;

import com.google.gson.JsonObject;
import com.telnonor.spark.model.HISqlContext;

import org.apache.spark.sql.Dataset;

public interface Connect {
    void setSqlContext(HISqlContext hiSqlContext);

    Dataset nextInstruction(Dataset dataset, JsonObject instruction);

}
