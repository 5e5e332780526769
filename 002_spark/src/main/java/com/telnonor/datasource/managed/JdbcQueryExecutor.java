/*
 * Pairs a caller-owned Statement with one SQL text; the executor neither creates nor closes the
 * statement.
 */
package com.telnonor.datasource.managed;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * Runs one SQL statement on a given JDBC statement.
 */
public class JdbcQueryExecutor {

    private final Statement statement;
    private final String sql;

    public JdbcQueryExecutor(Statement statement, String sql) {
        this.statement = statement;
        this.sql = sql;
    }

    /**
     * Executes the SQL; true when its first result is a result set (Statement.execute).
     */
    public boolean executeSql() throws SQLException {
        // Result sets and update counts stay on the statement for the caller to read.
        return statement.execute(sql);
    }
}
