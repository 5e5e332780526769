/*
 * A pipeline step that builds one Spark condition per entry of the form's filters array and keeps
 * only the rows meeting all of them. Each entry names a column in "label", an operator in
 * "condition" and its operand in "values". The instruction argument is not read; the form comes
 * from the SQL context.
 */
package com.telnonor.spark.pipeline.impl;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.telnonor.spark.model.HISqlContext;

import java.util.ArrayList;
import java.util.List;

import org.apache.spark.sql.Column;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.functions;

public class FilterCritera extends AbstractConnect {


    public FilterCritera(HISqlContext hiSqlContext) {
        super(hiSqlContext);
    }

    @Override
    public Dataset nextInstruction(Dataset dataset, JsonObject instruction) {
        JsonObject formData = hiSqlContext.getFormDataJson();
        List<Column> listFilter=new ArrayList<>();
        JsonArray filters;
        if(!formData.has("filters")){
            return dataset;
        }
            filters=formData.getAsJsonArray("filters");
        String column;
        JsonElement values;
        String op;
        String value;
        for(int i=0;i<filters.size();i++){
            Column condition;
            JsonObject filter=filters.get(i).getAsJsonObject();
            column=filter.get("label").getAsString();
            values=filter.get("values");
            op=filter.get("condition").getAsString();
            // The condition starts as the bare column. An operator that matches no branch adds
            // that bare column itself to the list.
            condition=functions.col(column);

            // Operators match case-insensitively. EQUALS and the three string operators need
            // values to be a single primitive, which is compared as a string.
            if(op.equalsIgnoreCase("EQUALS")){
                value=values.getAsString();
                condition=condition.equalTo(value);

            }else if(op.equalsIgnoreCase("NOT_NULL")){
                condition=condition.isNotNull();

            }else if(op.equalsIgnoreCase("IS_NULL")){
                condition=condition.isNull();

            }else if(op.equalsIgnoreCase("STARTS_WITH")||op.equalsIgnoreCase("ENDS_WITH")||op.equalsIgnoreCase("CONTAINS")){
                value =values.getAsString();
                condition=op.equalsIgnoreCase("STARTS_WITH")?condition.startsWith(value):op.equalsIgnoreCase("ENDS_WITH")?condition.endsWith(value):condition.contains(value);
            }
            else if(op.equalsIgnoreCase("IS_ONE_OF")){

                // values must be a JSON array here, and each element becomes a string. For
                // example, ["A","B"] gives isin("A","B").
                String[] array=new String[values.getAsJsonArray().size()];
                for(int j=0;j<array.length;j++){
                    array[j]=values.getAsJsonArray().get(j).getAsString();
                }
                condition=condition.isin(array);
            }
            else if(op.equalsIgnoreCase("IS_NOT_ONE_OF")){

                String[] array=new String[values.getAsJsonArray().size()];
                for(int j=0;j<array.length;j++){
                    array[j]=values.getAsJsonArray().get(j).getAsString();
                }
                // Rows whose column is null make isin null and not(null) null, so the filter drops
                // them too.
                condition=functions.not(condition.isin(array));
            }
            listFilter.add(condition);
        }
        // This is reached only when the filters array is empty, because every loop pass adds one
        // condition.
        if(listFilter.size()==0){
            return dataset;
        }
        // Conditions are joined with AND from left to right: filters a, b, c give (a AND b) AND c.
        Column combinedFilter=listFilter.get(0);
        for(int i=1;i<listFilter.size();i++){
            combinedFilter=combinedFilter.and(listFilter.get(i));
        }

       return dataset.filter(combinedFilter);
    }
}
