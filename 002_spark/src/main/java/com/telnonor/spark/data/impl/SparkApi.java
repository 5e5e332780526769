/*
 * Builds a projection of the held dataset from the form data in the given HISqlContext. Each entry
 * of its "columns" array names one column to keep, in array order, and "limitBy" caps the row
 * count. The no-argument constructor leaves both fields null, so getResultSet needs the
 * two-argument form.
 */
package com.telnonor.spark.data.impl;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.telnonor.spark.data.ISparkDataRetrieval;
import com.telnonor.spark.model.HISqlContext;

import org.apache.spark.sql.Column;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

public class SparkApi implements ISparkDataRetrieval {

    private Dataset<Row> dataset;
    private HISqlContext hiSqlContext;

    public SparkApi() {
    }

    public SparkApi(HISqlContext hiSqlContext, Dataset<Row> dataset) {
        this.dataset = dataset;
        this.hiSqlContext = hiSqlContext;
    }

    @Override
    public Dataset<Row> getResultSet() {
        JsonObject jsonObject = hiSqlContext.getFormDataJson();
        JsonArray columns = jsonObject.getAsJsonArray("columns");
        // One Column slot per form entry, so the output keeps the same column order as the JSON
        // array.
        Column[] cols = new Column[columns.size()];
        for (int i = 0; i < columns.size(); i++) {
            JsonObject object = columns.get(i).getAsJsonObject();
            String column = object.get("column").getAsString();
            // only the last dotted segment is the dataset column name
            String[] split = column.split("\\.");
            // For "orders.travel_date" the split gives two parts and tempCol is "travel_date"; a
            // name without dots passes through whole.
            String tempCol = split[split.length - 1];
            cols[i] = dataset.col(tempCol);

        }
        // limitBy must be present in the form data, since Gson's get returns null for a missing
        // key and getAsInt then fails.
        int limitBy = jsonObject.get("limitBy").getAsInt();
        Dataset<Row> select = dataset.select(cols).limit(limitBy);
        return select;
    }
}
