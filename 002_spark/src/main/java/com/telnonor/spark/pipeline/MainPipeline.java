/*
 * Holds an initial dataset, the form JSON and a SQL context, and runs at most one analytics step
 * over the dataset. processPipeline reads the first entry of the form's analytics array and
 * fetches the bean named by that entry's first key through ApplicationContextAccessor. When that
 * key's value is true, it hands the bean the stored SQL context and replaces the stored dataset
 * with the bean's result. setFormData must run before processPipeline, because formData is read
 * without a null check.
 */
package com.telnonor.spark.pipeline;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.telnonor.efw.framework.utils.ApplicationContextAccessor;
import com.telnonor.spark.model.HISqlContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

public class MainPipeline {

    private Dataset initialDataset;
    private JsonObject formData;
    private HISqlContext hiSqlContext;

    public HISqlContext getHiSqlContext() {
        return hiSqlContext;
    }

    public void setHiSqlContext(HISqlContext hiSqlContext) {
        this.hiSqlContext = hiSqlContext;
    }

    public JsonObject getFormData() {
        return formData;
    }

    public void setFormData(JsonObject formData) {
        this.formData = formData;
    }

    public Dataset<Row> getIntialDataset() {
        return initialDataset;
    }

    public void setIntialDataset(Dataset<Row> intialDataset) {
        this.initialDataset = intialDataset;
    }

    public Dataset<Row> processPipeline(){

        // Without an analytics array, or with an empty one, the initial dataset is returned unchanged.
        if(!formData.has("analytics") || formData.get("analytics").getAsJsonArray().size() == 0){
            return initialDataset;
        }
        JsonArray analytics=formData.get("analytics").getAsJsonArray();
        // Only the first analytics entry is processed; its first key names the bean to run
        JsonObject analytic=analytics.get(0).getAsJsonObject();
        // Gson keeps keys in insertion order, so keyList.get(0) is the first key written in the
        // entry. For example, {"orderby": true, ...} selects the bean named orderby. An empty
        // entry object makes get(0) throw.
        List<String> keyList=analytic.entrySet().stream().map(Map.Entry::getKey).collect(Collectors.toCollection(ArrayList::new));
        // A false value skips the step, so the dataset comes back unchanged.
        if(analytic.get(keyList.get(0)).getAsBoolean()){
            Connect connect=(Connect) ApplicationContextAccessor.getBean(keyList.get(0));
            connect.setSqlContext(hiSqlContext);
            // The field is overwritten, so getIntialDataset afterwards returns the step's output.
            initialDataset=connect.nextInstruction(initialDataset,analytic);
        }
        return initialDataset;

    }
}
