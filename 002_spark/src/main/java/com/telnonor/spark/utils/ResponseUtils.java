/*
 * Turns a Spark Dataset into either a JSON string or a JDBC ResultSet, and both paths first
 * collect every row into the driver. The JSON form pairs a data array of per-row objects with a
 * metadata array that holds the column names, the column types and the row count, which
 * buildMetadata supplies.
 */
package com.telnonor.spark.utils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetFactory;
import javax.sql.rowset.RowSetProvider;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.types.DataType;
import org.apache.spark.sql.types.StructField;

public class ResponseUtils {

    /**
     * Keys each column by its 1-based position, so the first field goes under "1" with its name
     * and a mapped type.
     */
    private static JsonObject buildMetadata(String[] columnArray, StructField[] fieldsArray) {
        int i = 0;
        JsonObject metadata = new JsonObject();
        for (StructField field : fieldsArray) {
            JsonObject column = new JsonObject();
            column.addProperty("name", columnArray[i]);
            metadata.add(String.valueOf(i + 1), column);
            DataType type = field.dataType();
            String columnType = "";
            String typeName = type.typeName();
            // Only string, long and integer get a type; a double column, for example, is written
            // with type "".
            switch (typeName) {
                case "string":
                    columnType = "text";
                    break;
                case "long":
                case "integer":
                    columnType = "numeric";
                    break;
                default:
                    // For other types custom type is not needed.
                    break;
            }
            column.addProperty("type", columnType);
            i++;
        }
        return metadata;
    }

    public static String convertDataSetToRequiredFormat(Dataset<Row> dataset) {
        String[] columnArray = dataset.schema().fieldNames();
        StructField[] fieldsArray = dataset.schema().fields();
        JsonArray parentArray = new JsonArray();
        JsonObject metadata = buildMetadata(columnArray, fieldsArray);
        JsonObject rowsObject = new JsonObject();
        JsonArray data = new JsonArray();
        List<Row> rowsList = dataset.collectAsList();
        rowsObject.addProperty("rows", rowsList.size());
        parentArray.add(metadata);
        parentArray.add(rowsObject);
        for (Row row : rowsList) {
            JsonObject column = new JsonObject();
            for (int i = 0; i < columnArray.length; i++) {
                // Concatenation stringifies every value, so a null cell becomes the text "null"
                // and 42 becomes "42".
                column.addProperty(columnArray[i], row.get(i) + "");
            }
            data.add(column);
        }
        JsonObject parentObject = new JsonObject();
        parentObject.add("data", data);
        // Metadata is an array with the column map first, then {"rows": n}.
        parentObject.add("metadata", parentArray);
        return parentObject.toString();
    }
    public static ResultSet convertDatasetToResultSet(Dataset<Row> dataset) {
        List<Row> rowsList = dataset.collectAsList();
        HISparkResultSet sparkResultSet = new HISparkResultSet(rowsList, dataset.columns(), dataset);
        try {
            RowSetFactory rowSetFactory= RowSetProvider.newFactory();
            CachedRowSet cachedRowSet=rowSetFactory.createCachedRowSet();
            // Copies every row out of the wrapper into a standalone cached row set.
            cachedRowSet.populate(sparkResultSet);
            return  cachedRowSet;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // Reached only when building the cached set throws; the error is printed and the uncached
        // wrapper is returned instead.
        return sparkResultSet;
    }

}
