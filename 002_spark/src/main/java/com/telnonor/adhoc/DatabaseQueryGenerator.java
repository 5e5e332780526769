/*
 * Turns the JSON form into one query string, clause by clause in a fixed order: select, from,
 * where, group by, order by, limit. When the form lacks the database name it is first filled in
 * from the metadata file, because GenericSqlQueryGenerator reads it unconditionally while
 * collecting the tables and quotes. The select step fills two alias maps that the filter, group-by
 * and order-by steps read afterwards, so it must run first. All state lives in locals of one call.
 */
package com.telnonor.adhoc;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telnonor.adhoc.genericsql.GenericSqlQueryGenerator;
import com.telnonor.adhoc.genericsql.SqlQueryContext;
import com.telnonor.adhoc.metadata.genericdb.MetadataDBUtility;
import com.telnonor.adhoc.metadata.jaxb.Metadata;
import com.telnonor.efw.exceptions.EfwServiceException;
import com.telnonor.efw.serviceframework.IComponent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes the SQL query of a report request and answers {"query": "select ..."}.
 * <p>
 * The request holds columns [{column: "db.table.col", alias}], functions {groupBy: [{column}],
 * aggregate: [{column, alias, function}], orderBy: [{alias, order}]}, filters [{label, condition,
 * values}], limitBy and metadataFileJson.database.name (or location and metadataFileName, whose
 * metadata file then gives the database name). For example
 * <pre>
 * select `orders`.`region` as `region`, sum(`orders`.`amount`) as `total` from `sales`.`orders`
 * where `orders`.`region` in ('east', 'west') group by `orders`.`region` order by `total` desc limit 10
 * </pre>
 * With no columns the query is the text "No Columns Selected".
 */
public class DatabaseQueryGenerator implements IComponent {

    private static final Logger LOG = LoggerFactory.getLogger(DatabaseQueryGenerator.class);
    private static final String NO_COLUMNS_SELECTED = "No Columns Selected";
    private static final String AGGREGATE_PREFIX = "db.generic.aggregate.";

    @Override
    public String executeComponent(String json) {
        // getAsJsonObject throws IllegalStateException when the text is valid JSON but not an
        // object.
        JsonObject form = JsonParser.parseString(json).getAsJsonObject();
        JSONObject response = new JSONObject();
        response.put("query", generateQuery(form));
        return response.toString();
    }

    /**
     * Each call keeps its work in local variables and the fields are static constants, so one
     * instance can serve concurrent calls.
     */
    public boolean isThreadSafeToCache() {
        return true;
    }

    private String generateQuery(JsonObject form) {
        JsonArray columns = arrayOf(form, "columns");
        // An absent or non-array columns member also counts as empty, and then no metadata is
        // read.
        if (columns.size() == 0) {
            return NO_COLUMNS_SELECTED;
        }
        // The metadata lookup works on a copy, so the caller's object is never changed.
        if (databaseNameOf(form) == null) {
            form = withDatabaseName(form);
        }
        SqlQueryContext context = new GenericSqlQueryGenerator().getSqlQueryContext(form);
        Quoter quoter = new Quoter(context.getOpenQuote(), context.getCloseQuote());
        // textOf gives null for an absent flag and equalsIgnoreCase(null) is false, so prepending
        // stays off unless the flag reads "true" in any case.
        boolean prependTableName = "true".equalsIgnoreCase(textOf(form.get("prependTableNameToAlias")));
        JsonObject functions = functionsOf(form);

        // Insertion order is kept so leftover aggregates are selected in request order; a repeated
        // alias keeps only the last aggregate.
        Map<String, JsonObject> aggregates = new LinkedHashMap<>();
        for (JsonElement element : arrayOf(functions, "aggregate")) {
            JsonObject aggregate = element.getAsJsonObject();
            aggregates.put(aggregate.get("alias").getAsString(), aggregate);
        }

        // alias of a column (as requested and as written) -> its column, for filters and group by
        Map<String, String> aliasExpressions = new HashMap<>();
        // Requested alias to the alias written in SQL; the two differ only when table names are
        // prepended.
        Map<String, String> writtenAliases = new HashMap<>();
        List<String> selectList = new ArrayList<>();
        for (JsonElement element : columns) {
            JsonObject column = element.getAsJsonObject();
            String reference = column.get("column").getAsString();
            // Without an alias the last segment is used: "sales.orders.amount" gets alias
            // "amount".
            String alias = column.has("alias") ? column.get("alias").getAsString()
                    : GenericSqlQueryGenerator.columnOf(reference);
            String expression = quoter.column(reference);
            aliasExpressions.put(alias, expression);
            // Removing the match keeps it out of the leftover loop below. The select item becomes
            // the aggregate, yet the alias still maps to the plain column: with column
            // orders.amount, alias total and a sum aggregate on total, the query selects
            // sum(`orders`.`amount`) as `total` while a filter on total tests `orders`.`amount`.
            JsonObject aggregate = aggregates.remove(alias);
            String selected = aggregate == null ? expression : aggregateExpression(aggregate, quoter);
            selectList.add(selectItem(selected, reference, alias, prependTableName, quoter, writtenAliases));
            // Filters and group by may also name the written alias, such as orders_region;
            // putIfAbsent keeps a mapping already present, and without prepending the written
            // alias equals the requested one.
            aliasExpressions.putIfAbsent(writtenAliases.get(alias), expression);
        }
        // aggregates whose alias names none of the columns are selected after them
        for (Map.Entry<String, JsonObject> entry : aggregates.entrySet()) {
            // These aliases are not added to aliasExpressions, so a filter naming one resolves as
            // a bare column of that name.
            String reference = entry.getValue().get("column").getAsString();
            selectList.add(selectItem(aggregateExpression(entry.getValue(), quoter), reference, entry.getKey(),
                    prependTableName, quoter, writtenAliases));
        }

        StringBuilder query = new StringBuilder("select ").append(String.join(", ", selectList));

        List<String> tables = new ArrayList<>();
        // Each table is qualified with the database and quoted, e.g. `sales`.`orders`, and several
        // tables are listed comma-separated.
        for (String table : context.getRequestedTables()) {
            tables.add(quoter.quote(context.getDatabaseName()) + "." + quoter.quote(table));
        }
        // With only bare column names there are no tables and the from clause is left out.
        if (!tables.isEmpty()) {
            query.append(" from ").append(String.join(", ", tables));
        }

        List<String> conditions = new ArrayList<>();
        for (JsonElement element : arrayOf(form, "filters")) {
            JsonObject filter = element.getAsJsonObject();
            // A filter label goes through the alias map first, and all conditions are joined with
            // and.
            String expression = resolve(filter.get("label").getAsString(), aliasExpressions, quoter);
            conditions.add(condition(expression, filter.get("condition").getAsString(), filter.get("values")));
        }
        if (!conditions.isEmpty()) {
            query.append(" where ").append(String.join(" and ", conditions));
        }

        List<String> groupBy = new ArrayList<>();
        for (JsonElement element : arrayOf(functions, "groupBy")) {
            // Group-by names resolve through the same map, so an aggregated alias groups by its
            // plain column, never by the aggregate.
            groupBy.add(resolve(element.getAsJsonObject().get("column").getAsString(), aliasExpressions, quoter));
        }
        if (!groupBy.isEmpty()) {
            query.append(" group by ").append(String.join(", ", groupBy));
        }

        List<String> orderBy = new ArrayList<>();
        for (JsonElement element : arrayOf(functions, "orderBy")) {
            JsonObject order = element.getAsJsonObject();
            String alias = order.get("alias").getAsString();
            // A missing order gives asc; any value other than asc, compared without case, gives
            // desc, so "DESC" and "down" both sort descending.
            String direction = order.has("order") && !order.get("order").getAsString().equalsIgnoreCase("asc")
                    ? "desc" : "asc";
            // Order by names the written alias, so with prepending, alias total of table orders
            // sorts as `orders_total`; an alias never selected is quoted as given.
            orderBy.add(quoter.quote(writtenAliases.getOrDefault(alias, alias)) + " " + direction);
        }
        if (!orderBy.isEmpty()) {
            query.append(" order by ").append(String.join(", ", orderBy));
        }

        String limit = textOf(form.get("limitBy"));
        // Parsing to a long means only a number reaches the query: " 10 " becomes limit 10, blank
        // text adds no clause, and non-numeric text throws NumberFormatException.
        if (limit != null && !limit.trim().isEmpty()) {
            query.append(" limit ").append(Long.parseLong(limit.trim()));
        }
        LOG.debug("Generated query {}", query);
        return query.toString();
    }

    /**
     * "expression as `alias`"; with prependTableName the alias becomes table_alias, e.g.
     * orders_amount.
     */
    private static String selectItem(String expression, String reference, String alias, boolean prependTableName,
            Quoter quoter, Map<String, String> writtenAliases) {
        // A bare reference has no table, so its alias is never prefixed, but the mapping is still
        // recorded for later lookups.
        String table = GenericSqlQueryGenerator.tableOf(reference);
        String written = prependTableName && table != null ? table + "_" + alias : alias;
        writtenAliases.put(alias, written);
        return expression + " as " + quoter.quote(written);
    }

    /**
     * sum(`table`.`col`) for the function "db.generic.aggregate.sum"; also min, max, count and avg.
     */
    private static String aggregateExpression(JsonObject aggregate, Quoter quoter) {
        // The prefix is removed before lower-casing, so "db.generic.aggregate.sum" and plain "AVG"
        // become "sum" and "avg"; only the five names below reach the query and any other throws.
        String function = aggregate.get("function").getAsString().replace(AGGREGATE_PREFIX, "").toLowerCase();
        switch (function) {
            case "sum":
            case "min":
            case "max":
            case "count":
            case "avg":
                return function + "(" + quoter.column(aggregate.get("column").getAsString()) + ")";
            default:
                throw new EfwServiceException("Unknown aggregate function " + function);
        }
    }

    /**
     * A filter label or group-by column: a selected alias stands for its column, "table.col" (or
     * "db.table.col") for that column, anything else for a column of that name.
     */
    private static String resolve(String name, Map<String, String> aliasExpressions, Quoter quoter) {
        String expression = aliasExpressions.get(name);
        if (expression != null) {
            return expression;
        }
        return quoter.column(name);
    }

    private static String condition(String expression, String condition, JsonElement values) {
        // Upper-casing makes the condition name case-insensitive; an unknown name throws before
        // any query is returned.
        switch (condition.toUpperCase()) {
            case "EQUALS":
                // firstValue accepts a string or, through Gson, a one-element array; an array with
                // more elements throws IllegalStateException.
                return expression + " = " + literal(firstValue(values));
            case "NOT_NULL":
                return expression + " is not null";
            case "IS_NULL":
                return expression + " is null";
            case "STARTS_WITH":
                // The value is like-escaped before the wildcard is added and then made a literal:
                // "50%" becomes '50\\%%', a literal percent sign followed by a wildcard.
                return expression + " like " + literal(likeEscape(firstValue(values)) + "%");
            case "ENDS_WITH":
                return expression + " like " + literal("%" + likeEscape(firstValue(values)));
            case "CONTAINS":
                return expression + " like " + literal("%" + likeEscape(firstValue(values)) + "%");
            case "IS_ONE_OF":
                // An empty list cannot be written as in (), so a constant condition takes its
                // place.
                return inList(expression, " in ", values, "1 = 0");
            case "IS_NOT_ONE_OF":
                return inList(expression, " not in ", values, "1 = 1");
            default:
                throw new EfwServiceException("Unknown filter condition " + condition);
        }
    }

    /**
     * expression in ('a', 'b'); an empty list matches nothing (in) or everything (not in).
     */
    private static String inList(String expression, String operator, JsonElement values, String whenEmpty) {
        List<String> literals = new ArrayList<>();
        // A values member that is not an array, such as a single string, counts as an empty list,
        // so IS_ONE_OF with "east" matches nothing.
        if (values != null && values.isJsonArray()) {
            for (JsonElement value : values.getAsJsonArray()) {
                literals.add(literal(value.getAsString()));
            }
        }
        return literals.isEmpty() ? whenEmpty : expression + operator + "(" + String.join(", ", literals) + ")";
    }

    private static String firstValue(JsonElement values) {
        return values.getAsString();
    }

    /**
     * A Spark SQL string literal. Spark SQL reads a backslash as an escape character in string
     * literals and takes 'it''s' as two literals run together ("its"), so backslashes and quotes
     * are escaped with a backslash.
     */
    private static String literal(String value) {
        // Backslashes are doubled before quotes are escaped, so the backslash added for a quote is
        // not doubled again: it's becomes 'it\'s'.
        return "'" + value.replace("\\", "\\\\").replace("'", "\\'") + "'";
    }

    /**
     * Escapes the wildcards of a like pattern with like's default escape character, the backslash.
     */
    private static String likeEscape(String value) {
        // The backslash is escaped first for the same reason; the result then passes through
        // literal, which doubles each backslash once more for the string-literal level.
        return value.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
    }

    private static String databaseNameOf(JsonObject form) {
        JsonElement metadataFileJson = form.get("metadataFileJson");
        // Null at any missing or non-object level, and for a JSON null name, sends the caller to
        // the metadata file.
        if (metadataFileJson == null || !metadataFileJson.isJsonObject()) {
            return null;
        }
        JsonElement database = metadataFileJson.getAsJsonObject().get("database");
        if (database == null || !database.isJsonObject()) {
            return null;
        }
        return textOf(database.getAsJsonObject().get("name"));
    }

    /**
     * A copy of the form with metadataFileJson.database.name taken from the metadata file named by
     * location and metadataFileName.
     */
    private static JsonObject withDatabaseName(JsonObject form) {
        // location and metadataFileName must both be present; an absent member gives a
        // NullPointerException.
        Metadata metadata = MetadataDBUtility.getMetadata(form.get("location").getAsString(),
                form.get("metadataFileName").getAsString());
        JsonObject copy = form.deepCopy();
        JsonObject database = new JsonObject();
        database.addProperty("name", metadata.getDatabase().getName());
        JsonObject metadataFileJson = new JsonObject();
        metadataFileJson.add("database", database);
        // add replaces any existing metadataFileJson, so in the copy it holds only database.name.
        copy.add("metadataFileJson", metadataFileJson);
        return copy;
    }

    /**
     * The functions object; absent or null functions give an empty one.
     */
    private static JsonObject functionsOf(JsonObject form) {
        JsonElement functions = form.get("functions");
        return functions != null && functions.isJsonObject() ? functions.getAsJsonObject() : new JsonObject();
    }

    private static JsonArray arrayOf(JsonObject object, String name) {
        JsonElement element = object.get(name);
        return element != null && element.isJsonArray() ? element.getAsJsonArray() : new JsonArray();
    }

    private static String textOf(JsonElement element) {
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    /**
     * Quotes identifiers with the quotes of the query context, doubling a close quote inside a
     * name.
     */
    private static final class Quoter {

        private final String open;
        private final String close;

        Quoter(String open, String close) {
            this.open = open;
            this.close = close;
        }

        String quote(String name) {
            // A close quote inside a name is doubled, so a`b becomes `a``b`.
            return open + name.replace(close, close + close) + close;
        }

        /**
         * `table`.`col` for "db.table.col" or "table.col", `col` for a bare name.
         */
        String column(String reference) {
            // The database segment is dropped: "sales.orders.amount" gives `orders`.`amount`, and
            // "amount" gives `amount`.
            String table = GenericSqlQueryGenerator.tableOf(reference);
            String column = quote(GenericSqlQueryGenerator.columnOf(reference));
            return table == null ? column : quote(table) + "." + column;
        }
    }
}
