/*
 * Carries the database name, requested tables and identifier quotes from GenericSqlQueryGenerator
 * to the query writer. The fields are final with no setters, but the table list is stored and
 * returned as the very object passed in, so changes to that list show through.
 */
package com.telnonor.adhoc.genericsql;

import java.util.List;

/**
 * What a query generator needs to know of one report request: the database the tables belong to,
 * the tables the request reads, and how the SQL dialect quotes identifiers.
 */
public class SqlQueryContext {

    private final String databaseName;
    private final List<String> requestedTables;
    private final String openQuote;
    private final String closeQuote;

    /**
     * No argument is checked, so nulls pass straight to the getters.
     */
    public SqlQueryContext(String databaseName, List<String> requestedTables, String openQuote, String closeQuote) {
        this.databaseName = databaseName;
        this.requestedTables = requestedTables;
        this.openQuote = openQuote;
        this.closeQuote = closeQuote;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    /**
     * The table names, each once, in the order the request first names them.
     */
    public List<String> getRequestedTables() {
        return requestedTables;
    }

    public String getOpenQuote() {
        return openQuote;
    }

    public String getCloseQuote() {
        return closeQuote;
    }
}
