/*
 * Parses a form-data JSON string with Gson and keeps the resulting object for readers such as
 * SparkApi. From it the class derives an alias-to-aggregate-function map and holds an
 * alias-to-column map and a group-by column list. Prototype scope gives every lookup or injection
 * its own instance, so state from one request's JSON is not shared with another. Getters return
 * the live fields rather than copies.
 */
package com.telnonor.spark.model;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class HISqlContext {

    private Map<String,String> aliasColumnMap;
    private Map<String,String> aliasAggregateMap;
    private JsonObject formDataJson;
    private List<String> groupByColumnList;

    public List<String> getGroupByColumnList() {
        return groupByColumnList;
    }

    public void setGroupByColumnList(List<String> groupByColumnList) {
        this.groupByColumnList = groupByColumnList;
    }

    public Map<String, String> getAliasColumnMap() {
        return aliasColumnMap;
    }

    public void setAliasColumnMap(Map<String, String> aliasColumnMap) {
        this.aliasColumnMap = aliasColumnMap;
    }

    public Map<String, String> getAliasAggregateMap() {
        return aliasAggregateMap;
    }

    public void setAliasAggregateMap(Map<String, String> aliasAggregateMap) {
        this.aliasAggregateMap = aliasAggregateMap;
    }

    public JsonObject getFormDataJson() {
        return formDataJson;
    }

    public void setFormDataJson(JsonObject formDataJson) {
        this.formDataJson = formDataJson;
    }

    /**
     * The collections are created before the populate calls because those methods write into them.
     * The JSON must be an object with a "columns" array and a "functions" object, or a null lookup
     * makes the populate steps throw.
     */
    public HISqlContext(String json) {
        aliasColumnMap = new HashMap<>();
        aliasAggregateMap=new HashMap<>();
        groupByColumnList= new ArrayList<>();
        Gson gson = new Gson();
        JsonElement element = gson.fromJson(json, JsonElement.class);
        formDataJson = element.getAsJsonObject();
        populateAliasColumnMap();
        populateAliasAggregateMap();
        populateGroupByColumnList();
    }

    public void populateAliasColumnMap() {
        JsonArray columns = formDataJson.getAsJsonArray("columns");
        for (int i = 0; i < columns.size(); i++) {
            JsonObject object = columns.get(i).getAsJsonObject();
            String column = object.get("column").getAsString();
            String[] split = column.split("\\.");
            String alias = object.get("alias").getAsString();
        }

    }

    /**
     * A "functions" object is required, but a missing "groupBy" key is allowed and simply skipped.
     */
    public void populateGroupByColumnList(){
        JsonObject functions = formDataJson.get("functions").getAsJsonObject();
        if(functions.has("groupBy")){
            JsonArray groupBy = functions.get("groupBy").getAsJsonArray();
            for (int i = 0; i < groupBy.size(); i++) {
                JsonObject object = groupBy.get(i).getAsJsonObject();
                String column = object.get("column").getAsString();
            }
        }


    }

    /**
     * Example: entry {"column":"t.fare","alias":"total","function":"sum"} puts total to sum. A
     * repeated alias overwrites the earlier function. Each entry needs all three string keys, or
     * get returns null and the call throws.
     */
    public void populateAliasAggregateMap() {
        JsonObject functions = formDataJson.get("functions").getAsJsonObject();
        if(functions.has("aggregate")){
            JsonArray aggregate = functions.get("aggregate").getAsJsonArray();
            for (int i = 0; i < aggregate.size(); i++) {
                JsonObject object = aggregate.get(i).getAsJsonObject();
                String column = object.get("column").getAsString();
                String alias = object.get("alias").getAsString();
                String function = object.get("function").getAsString();
                aliasAggregateMap.put(alias,function);
            }
        }

    }

    /**
     * Returns the raw "query" string when present and null when the key is absent, so callers must
     * check for null.
     */
    public String getQuery(){
        if (formDataJson.has("query")){
            return formDataJson.get("query").getAsString();
        } else {
            return null;
        }
    }

}
