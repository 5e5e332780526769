/*
 * Wraps rows already collected from a Spark dataset as an H2 SimpleResultSet. The constructor
 * first declares one column per given name, taking its SQL type from sqlType and its precision and
 * scale from the schema field at the same index. It then copies each row's values into a new row.
 * All columns are declared before any row is added, which is why the two loops run in that order.
 */
package com.telnonor.spark.utils;

import java.sql.Types;
import java.util.List;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.types.DataType;
import org.apache.spark.sql.types.DecimalType;
import org.apache.spark.sql.types.StructField;
import org.h2.tools.SimpleResultSet;

/**
 * A java.sql.ResultSet over collected Spark rows: one column per name, typed from the dataset's
 * schema, then the rows in their order.
 */
public class HISparkResultSet extends SimpleResultSet {

    public HISparkResultSet(List<Row> rows, String[] columnNames, Dataset<Row> dataset) {
        // Names and schema fields are paired by index, not by name, so columnNames must be in
        // schema order and no longer than the schema's field list.
        StructField[] fields = dataset.schema().fields();
        for (int i = 0; i < columnNames.length; i++) {
            DataType dataType = fields[i].dataType();
            // Only decimals carry precision and scale: DecimalType(10,2) gives precision 10 and
            // scale 2, while every other type passes 0 for both.
            int precision = dataType instanceof DecimalType ? ((DecimalType) dataType).precision() : 0;
            int scale = dataType instanceof DecimalType ? ((DecimalType) dataType).scale() : 0;
            addColumn(columnNames[i], sqlType(dataType), precision, scale);
        }
        for (Row row : rows) {
            Object[] values = new Object[columnNames.length];
            for (int i = 0; i < values.length; i++) {
                // Values are taken by position as Spark returns them, without conversion, so a
                // null cell stays null.
                values[i] = row.get(i);
            }
            addRow(values);
        }
    }

    /**
     * The SQL type of a Spark type; complex types (arrays, maps, structs, ...) are Java objects.
     */
    private static int sqlType(DataType dataType) {
        // This check comes before the switch because a decimal's typeName includes its precision
        // and scale, as in "decimal(10,2)", and so matches no fixed case.
        if (dataType instanceof DecimalType) {
            return Types.DECIMAL;
        }
        switch (dataType.typeName()) {
            case "string":
                return Types.VARCHAR;
            case "integer":
                return Types.INTEGER;
            case "long":
                return Types.BIGINT;
            case "short":
                return Types.SMALLINT;
            case "byte":
                return Types.TINYINT;
            case "double":
                return Types.DOUBLE;
            // The keys are Spark's typeName strings, so "float" maps to REAL, the JDBC
            // single-precision type.
            case "float":
                return Types.REAL;
            case "boolean":
                return Types.BOOLEAN;
            case "date":
                return Types.DATE;
            case "timestamp":
                return Types.TIMESTAMP;
            case "binary":
                return Types.VARBINARY;
            default:
                return Types.JAVA_OBJECT;
        }
    }
}
