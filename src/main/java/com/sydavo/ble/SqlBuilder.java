/*
 * Turns a Persistable's table description into SQL text, and wraps SqlUtils for dropping tables
 * and adding columns; the index statements are built here directly. Each method only returns or
 * appends strings and runs nothing, and names go into the text unquoted.
 */
package com.sydavo.ble;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * SQL statements for the tables the Persistable classes describe, built with SqlUtils.
 */
final class SqlBuilder {
    private SqlBuilder() {
    }

    /**
     * getColumns and getColumnTypes are paired by index.
     */
    public static String createTableSql(Persistable table) {
        String[] columns = table.getColumns();
        String[] types = table.getColumnTypes();
        // A LinkedHashMap keeps getColumns order in the CREATE TABLE. A repeated name keeps its
        // first position but takes the later type. types must be at least as long as columns, or
        // the loop throws.
        LinkedHashMap<String, String> columnTypes = new LinkedHashMap<>();
        for (int i = 0; i < columns.length; i++) {
            columnTypes.put(columns[i], types[i]);
        }
        return SqlUtils.createTable(table.getTableName(), columnTypes, table.getPrimaryKey());
    }

    public static String dropTableSql(String table) {
        return SqlUtils.dropTable(table);
    }

    public static String createIndexSql(String table, String index, String column) {
        return "CREATE INDEX IF NOT EXISTS " + index + " ON " + table + " (" + column + ");";
    }

    public static String addColumnSql(String table, String column, String type) {
        return SqlUtils.addColumn(table, column, type);
    }

    public static String dropIndexSql(String index) {
        return "DROP INDEX IF EXISTS " + index + ";";
    }

    public static void addDropTable(ArrayList<String> statements, Persistable table) {
        statements.add(dropTableSql(table.getTableName()));
    }
}
