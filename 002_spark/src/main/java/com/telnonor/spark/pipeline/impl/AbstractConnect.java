/*
 * Base for pipeline steps: it stores the SQL context shared by a step and turns parts of that
 * context's form JSON into lists of Spark Columns. fromAdhocColumn builds aliased select columns
 * and records each alias-to-source pair in the alias map. fromAdhocGroupBy and fromAdhocOrderBy
 * read the form's functions object. fromAdhocAggregate turns the context's alias-to-aggregate map
 * into aggregate columns through functionMatch. A context must be set, through the constructor or
 * setSqlContext, before any helper runs.
 */
package com.telnonor.spark.pipeline.impl;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.telnonor.spark.model.HISqlContext;
import com.telnonor.spark.pipeline.Connect;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.spark.sql.Column;
import org.apache.spark.sql.functions;

public abstract class AbstractConnect implements Connect{
    protected HISqlContext hiSqlContext;

    /**
     * The no-argument form leaves hiSqlContext null until setSqlContext runs, as MainPipeline does
     * after fetching a bean.
     */
    public AbstractConnect(HISqlContext hiSqlContext) {
        setSqlContext(hiSqlContext);
    }

    public AbstractConnect(){}

    @Override
    public void setSqlContext(HISqlContext hiSqlContext){
        this.hiSqlContext=hiSqlContext;
    }
    /**
     * Returns null for a null list; otherwise it returns an array holding the same columns in list
     * order.
     */
    public Column[] listToArray(List<Column> columns){
        Column[] columnArray=null;
        if(columns!=null){
            columnArray= new Column[columns.size()];
            columnArray=columns.toArray(columnArray);
        }
        return columnArray;

    }
    /**
     * For each entry of the form's columns array, it selects the text after the last dot of
     * "column" under the name in "alias". For example, table.city with alias City yields
     * col("city").as("City"), and City->city is put into the map from getAliasColumnMap. A form
     * without a columns array makes columns null, so the loop throws.
     */
    public List<Column> fromAdhocColumn() {
        JsonObject formData = hiSqlContext.getFormDataJson();
        Column column;
        List<Column> columnList = new ArrayList<>();
        String source;
        JsonArray columns = formData.getAsJsonArray("columns");
        String alias;
        for (int i = 0; i < columns.size(); i++) {
            JsonObject jsonColumn = columns.get(i).getAsJsonObject();
            source = jsonColumn.get("column").getAsString();
            // split takes a regex, so the dot is escaped. A name with no dot gives a one-element
            // array and is used whole.
            String[] columnName = source.split("\\.");
            String sourceColumn = columnName[columnName.length - 1];
            alias = jsonColumn.get("alias").getAsString();


            Map<String, String> aliasColumnMap = hiSqlContext.getAliasColumnMap();
            column = functions.col(sourceColumn).as(alias);
            aliasColumnMap.put(alias, sourceColumn);

            columnList.add(column);
        }

        return columnList;
    }

    /**
     * Adds a plain column for each groupBy entry's "column" value. Without a groupBy key the list
     * is empty, but a form with no functions object throws on has.
     */
    public List<Column> fromAdhocGroupBy() {
        JsonObject formData = hiSqlContext.getFormDataJson();
        List<Column> columnGroupByList = new ArrayList<>();
        JsonObject functionsObject = formData.getAsJsonObject("functions");
        String groupByColumn;
        if (functionsObject.has("groupBy")) {
            JsonArray groupBy = functionsObject.getAsJsonArray("groupBy");
            for (int i = 0; i < groupBy.size(); i++) {
                JsonObject groupByObject = groupBy.get(i).getAsJsonObject();

                groupByColumn = groupByObject.get("column").getAsString();
                if (groupByColumn != null) {
                    columnGroupByList.add(functions.col(groupByColumn));
                }
            }

        }

        return columnGroupByList;

    }

    /**
     * Builds one sort column per orderBy entry, keyed by its alias rather than its source name, so
     * it matches columns already renamed by fromAdhocColumn.
     */
    public List<Column> fromAdhocOrderBy() {
        JsonObject formData = hiSqlContext.getFormDataJson();
        List<Column> orderByList = new ArrayList<>();
        JsonObject functionsObject = formData.getAsJsonObject("functions");
        JsonObject orderByObject;
        String order;
        if (functionsObject.has("orderBy")) {
            JsonArray orderBy = functionsObject.getAsJsonArray("orderBy");
            for (int i = 0; i < orderBy.size(); i++) {
                orderByObject = orderBy.get(i).getAsJsonObject();
                String orderByColumn = orderByObject.get("alias").getAsString();
                order = orderByObject.get("order").getAsString();
                Column orderByExpr;
                // Only "asc" in any letter case sorts ascending. Any other value, such as
                // "descending" or "asc " with a trailing space, sorts descending.
                if (order.equalsIgnoreCase("asc")) {
                    orderByExpr = functions.col(orderByColumn).asc();
                } else {
                    orderByExpr = functions.col(orderByColumn).desc();
                }
                orderByList.add(orderByExpr);

            }

        }
        return orderByList;
    }

    /**
     * Strips the db.generic.aggregate. prefix, then maps sum, min, max, count or avg to that
     * aggregate, aliased back to the column's own name. For example, ("db.generic.aggregate.sum",
     * "sales") gives sum(sales) named sales. Matching is case-sensitive, so "SUM" or any unlisted
     * type returns null.
     */
    public Column functionMatch(String functionType, String sourceColumn) {
        Column column = null;
        functionType = functionType.replace("db.generic.aggregate.", "");
        switch (functionType) {
            case "sum": {
                column = functions.sum(sourceColumn).alias(sourceColumn);
                break;
            }
            case "min": {
                column = functions.min(sourceColumn).alias(sourceColumn);
                break;
            }
            case "max": {
                column = functions.max(sourceColumn).alias(sourceColumn);
                break;
            }
            case "count": {
                column = functions.count(sourceColumn).alias(sourceColumn);
                break;
            }
            case "avg": {
                column = functions.avg(sourceColumn).alias(sourceColumn);
                break;
            }
        }
        return column;
    }

    /**
     * Builds one aggregate per entry of the context's alias-to-function map, in that map's
     * iteration order. The prefix is removed here already, so the replace inside functionMatch
     * finds nothing. An unmatched function puts a null into the list.
     */
    public List<Column> fromAdhocAggregate() {
        String function;

        Map<String, String> aliasAggregateMap = hiSqlContext.getAliasAggregateMap();


        List<Column> aggregateList = new ArrayList<>();
        for (String alias : aliasAggregateMap.keySet()) {
            function = aliasAggregateMap.get(alias);
            function = function.replace("db.generic.aggregate.", "");
            aggregateList.add(functionMatch(function, alias));
        }
        return aggregateList;
    }
}
