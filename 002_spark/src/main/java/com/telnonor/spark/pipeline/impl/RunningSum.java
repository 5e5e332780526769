/*
 * A pipeline step that reduces the dataset to the single column named sum(alias), built from the
 * instruction's column alias.
 */
package com.telnonor.spark.pipeline.impl;

import com.google.gson.JsonObject;
import com.telnonor.spark.model.HISqlContext;

import org.apache.spark.sql.Dataset;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class RunningSum extends AbstractConnect {

    public RunningSum() {
    }

    public RunningSum(HISqlContext hiSqlContext) {
        super(hiSqlContext);
    }

    @Override
    public Dataset nextInstruction(Dataset dataset,JsonObject instruction) {
        JsonObject jsonColumn=instruction.get("column").getAsJsonObject();
        String alias=jsonColumn.get("alias").getAsString();
        // This matches the names groupBy(...).sum() produces. For example, alias sales selects
        // sum(sales), and select fails if no such column exists.
        alias="sum("+alias+")";
        return dataset.select(alias);

    }

}
