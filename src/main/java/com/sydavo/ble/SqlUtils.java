package com.sydavo.ble;

import java.util.Map;

/**
 * SQL statements for schema changes. Names are written into the text as given; no values are.
 */
final class SqlUtils {
    private SqlUtils() {
    }

    public static String addColumn(String table, String column, String type) {
        return "ALTER TABLE " + table + " ADD COLUMN " + column + " " + type + ";";
    }

    public static String renameTable(String oldName, String newName) {
        return "ALTER TABLE " + oldName + " RENAME TO " + newName + ";";
    }

    /**
     * Columns follow the map's order. primaryKey names the key column, or is null when a column
     * type declares the key itself.
     */
    public static String createTable(String table, Map<String, String> columnTypes, String primaryKey) {
        StringBuilder sql = new StringBuilder("CREATE TABLE ").append(table).append(" (");
        String separator = "";
        for (Map.Entry<String, String> column : columnTypes.entrySet()) {
            sql.append(separator).append(column.getKey()).append(' ').append(column.getValue());
            separator = ", ";
        }
        if (primaryKey != null) {
            sql.append(", PRIMARY KEY (").append(primaryKey).append(')');
        }
        return sql.append(");").toString();
    }

    public static String copyTable(String from, String to, String[] columns) {
        String list = String.join(", ", columns);
        return "INSERT INTO " + to + " (" + list + ") SELECT " + list + " FROM " + from + ";";
    }

    public static String dropTable(String table) {
        return "DROP TABLE IF EXISTS " + table + ";";
    }
}
