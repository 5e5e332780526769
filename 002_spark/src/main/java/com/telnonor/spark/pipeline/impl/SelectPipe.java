/*
 * A pipeline step that projects the dataset onto the form's aliased columns. It then optionally
 * removes duplicate rows and caps the row count.
 */
package com.telnonor.spark.pipeline.impl;

import com.google.gson.JsonObject;
import com.telnonor.spark.model.HISqlContext;

import java.util.List;

import org.apache.spark.sql.Column;
import org.apache.spark.sql.Dataset;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class SelectPipe extends AbstractConnect {

    public SelectPipe() {
    }

    public SelectPipe(HISqlContext hiSqlContext) {
        super(hiSqlContext);
    }

    @Override
    public Dataset nextInstruction(Dataset dataset,JsonObject instruction) {

        JsonObject formData=hiSqlContext.getFormDataJson();
        // Besides building the projection, this call records alias-to-source pairs that later
        // steps read from the context.
        List<Column> columnList=fromAdhocColumn();

        // A form without "limitBy" keeps all rows.
        int limitBy=formData.has("limitBy")?formData.get("limitBy").getAsInt():-1;
        dataset=dataset.select(columnList.toArray(new Column[columnList.size()]));
        // Only the presence of the key counts, so even distinctResults: false makes the rows
        // distinct.
        if(formData.has("distinctResults")){
            dataset=dataset.distinct();
        }
        // A limitBy of 0 keeps no rows, and a negative value behaves like no limit.
        if(limitBy>=0){
            dataset=dataset.limit(limitBy);
        }

        return dataset;
    }
}
