/*
 * Gathers what DatabaseQueryGenerator needs before writing SQL: the database name, the distinct
 * table names used by columns and aggregates, and back-tick quotes, packed into a SqlQueryContext.
 * Its static helpers split dotted column references and are shared with the query writer, so both
 * agree on which segment is the table.
 */
package com.telnonor.adhoc.genericsql;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Reads the query context of a report request for Spark SQL, which quotes identifiers with
 * back-ticks.
 */
public class GenericSqlQueryGenerator {

    /**
     * Open and close quote are the same back-tick, so quoting doubles any back-tick inside a name.
     */
    public static final String OPEN_QUOTE = "`";
    public static final String CLOSE_QUOTE = "`";

    /**
     * The database name is form.metadataFileJson.database.name (it must be there). The tables are
     * the second-to-last segments of the "column" values of the form's columns and aggregates, e.g.
     * "sales.orders.amount" names the table "orders".
     */
    public SqlQueryContext getSqlQueryContext(JsonObject form) {
        // The chained lookups throw when any level is missing, which is why the caller fills the
        // name in first.
        String databaseName = form.getAsJsonObject("metadataFileJson")
                .getAsJsonObject("database").get("name").getAsString();
        // The set drops repeated tables and keeps first-seen order, with columns before
        // aggregates.
        Set<String> tables = new LinkedHashSet<>();
        addTables(tables, form.get("columns"));
        JsonElement functions = form.get("functions");
        if (functions != null && functions.isJsonObject()) {
            addTables(tables, functions.getAsJsonObject().get("aggregate"));
        }
        return new SqlQueryContext(databaseName, new ArrayList<>(tables), OPEN_QUOTE, CLOSE_QUOTE);
    }

    private static void addTables(Set<String> tables, JsonElement entries) {
        // A missing or non-array member adds nothing; an entry without a column member throws.
        if (entries == null || !entries.isJsonArray()) {
            return;
        }
        JsonArray array = entries.getAsJsonArray();
        for (JsonElement entry : array) {
            String table = tableOf(entry.getAsJsonObject().get("column").getAsString());
            if (table != null) {
                tables.add(table);
            }
        }
    }

    /**
     * The table segment of a column reference ("db.table.col" or "table.col"), or null for a bare
     * column name.
     */
    public static String tableOf(String reference) {
        String[] parts = reference.split("\\.");
        // The table is always the second-to-last segment: "a.b.c.d" gives "c". split drops
        // trailing empty strings, so "orders." has one part and no table.
        return parts.length < 2 ? null : parts[parts.length - 2];
    }

    /**
     * The column segment of a column reference: the part after the last dot.
     */
    public static String columnOf(String reference) {
        String[] parts = reference.split("\\.");
        // A reference made only of dots splits into no parts, and the indexing then throws
        // ArrayIndexOutOfBoundsException.
        return parts[parts.length - 1];
    }
}
