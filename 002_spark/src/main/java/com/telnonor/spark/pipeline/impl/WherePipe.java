/*
 * A pipeline step whose nextInstruction delegates to a new FilterCritera built on the same SQL
 * context, passing the dataset and instruction through.
 */
package com.telnonor.spark.pipeline.impl;

import com.google.gson.JsonObject;
import com.telnonor.spark.model.HISqlContext;

import org.apache.spark.sql.Dataset;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class WherePipe extends AbstractConnect {

    /**
     * This form leaves the context unset, so setSqlContext must run before nextInstruction;
     * otherwise FilterCritera receives a null context.
     */
    public WherePipe() {
    }

    public WherePipe(HISqlContext hiSqlContext) {
        super(hiSqlContext);
    }

    @Override
    public Dataset nextInstruction(Dataset dataset,JsonObject instruction) {
        // The where-filter logic stands in FilterCritera.
        return new FilterCritera(hiSqlContext).nextInstruction(dataset, instruction);
    }
}
