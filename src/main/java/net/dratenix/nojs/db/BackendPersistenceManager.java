/*
 * Implements the IPersistenceManager operations as CQL run over connections from
 * BackendDbConnectionManager. insert, delete, selectCount and the List form of query bind their
 * values through PreparedStatement marks. The varargs query and execute instead put their
 * parameters into the text with String.format, and update is handed to CassandraUpdateHandler.
 * Rows come back as Dto objects keyed by column label, with string values. SQL failures are logged
 * and not thrown: reads then give an empty list, writes give -1, and createTable and dropTable
 * turn -1 into false.
 */
package net.dratenix.nojs.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.dratenix.shape.data.api.IDto;
import net.dratenix.shape.data.api.IPersistenceManager;
import net.dratenix.shape.data.api.IWheresMap;
import net.dratenix.shape.data.dto.Dto;
import net.dratenix.shape.data.helper.DbConnectionParameters;
import net.dratenix.shape.data.impl.cassandra.internal.CassandraUpdateHandler;

import org.apache.log4j.Logger;

/**
 * Runs the application's CQL over the pooled JDBC connections of BackendDbConnectionManager.
 * Failures are logged: a failed query gives an empty list, a failed write -1.
 */
public class BackendPersistenceManager implements IPersistenceManager {

    private static Logger log = Logger.getLogger("BackendPersistenceManager");

    private final BackendDbConnectionManager connectionManager;
    private String sqlDialect;

    public BackendPersistenceManager(DbConnectionParameters params) {
        this.sqlDialect = params.dialect;
        this.connectionManager = BackendDbConnectionManager.withParams(params);
    }

    @Override
    public Integer insert(IDto objectDTO) {
        // The key order of the Dto sets both the column list and the bind order, so they match.
        // For example, keys ip,country give insert into geo_address (ip,country) values (?,?),
        // with the values bound in that order.
        List<String> columns = new ArrayList<>(objectDTO.keySet());
        String sql = String.format("insert into %s (%s) values (%s)", objectDTO.tableName(),
                String.join(",", columns), String.join(",", Collections.nCopies(columns.size(), "?")));
        List<String> values = new ArrayList<>();
        for (String column : columns) {
            values.add(objectDTO.get(column));
        }
        return executeBound(sql, values);
    }

    @Override
    public Integer update(IDto objectDTO, IWheresMap wheres) {
        try {
            // Runs on a pooled connection. Only SQLException is turned into -1 here, so a runtime
            // exception reaches the caller.
            return CassandraUpdateHandler.updateLegacy(objectDTO, wheres, connectionManager.getConnection());
        } catch (SQLException e) {
            log.error(e.getMessage() + " updating " + objectDTO.tableName());
            return -1;
        }
    }

    @Override
    public Integer delete(IDto objectDTO, IWheresMap wheres) {
        List<String> values = new ArrayList<>();
        // where appends to values while it builds the clause, so the marks and the bound values
        // match. A null or empty wheres adds no where clause.
        return executeBound("delete from " + objectDTO.tableName() + where(wheres, values), values);
    }

    @Override
    public Integer save(IDto metaDto, IWheresMap where) {
        // A null or empty where means a new row; anything else updates the rows that match it.
        return (null == where || where.isEmpty()) ? insert(metaDto) : update(metaDto, where);
    }

    @Override
    public Integer selectCount(IDto dto, IWheresMap where) {
        List<String> values = new ArrayList<>();
        // The count is aliased so the Dto key is count. A failed query leaves rows empty, which
        // gives 0.
        List<IDto> rows = query("select count(*) as count from " + dto.tableName() + where(where, values), values);
        return rows.isEmpty() ? 0 : Integer.valueOf(rows.get(0).get("count"));
    }

    @Override
    public List<String> descTable(String tableName) {
        List<String> columns = new ArrayList<>();
        // Only the result metadata is read for the column labels, so one row is asked for.
        try (Statement statement = connectionManager.getConnection().createStatement();
             ResultSet rs = statement.executeQuery("select * from " + tableName + " limit 1")) {
            ResultSetMetaData metaData = rs.getMetaData();
            for (int i = 1; i <= metaData.getColumnCount(); i++) {
                columns.add(metaData.getColumnLabel(i));
            }
        } catch (SQLException e) {
            log.error(e.getMessage() + " describing " + tableName);
        }
        return columns;
    }

    /**
     * The first field is the primary key; every column is text.
     */
    @Override
    public boolean createTable(String tableName, List<String> fields) {
        List<String> columns = new ArrayList<>();
        for (String field : fields) {
            // columns is empty only while the first field is added, so only that field gets
            // PRIMARY KEY; [id, name] gives id text PRIMARY KEY, name text.
            columns.add(field + " text" + (columns.isEmpty() ? " PRIMARY KEY" : ""));
        }
        // execute returns -1 on failure and 0 or more otherwise, so >= 0 means the statement ran.
        return execute("create table if not exists " + tableName + " (" + String.join(", ", columns) + ")") >= 0;
    }

    @Override
    public boolean dropTable(String tableName) {
        return execute("drop table if exists " + tableName) >= 0;
    }

    @Override
    public void setSQLDialect(String dialect) {
        this.sqlDialect = dialect;
    }

    /**
     * With params the query is a format whose %s take them; without, it runs as written.
     */
    @Override
    public List<IDto> query(String query, String... params) {
        // Parameters become part of the CQL text; values that should be bound go through the List
        // overload.
        String sql = format(query, params);
        List<IDto> rows = new ArrayList<>();
        try (Statement statement = connectionManager.getConnection().createStatement();
             ResultSet rs = statement.executeQuery(sql)) {
            rows = toDtos(rs);
        } catch (Exception e) {
            log.error(e.getMessage() + " running: [" + sql + "]");
        }
        return rows;
    }

    @Override
    public int execute(String sql, String... params) {
        String statementText = format(sql, params);
        try (Statement statement = connectionManager.getConnection().createStatement()) {
            statement.execute(statementText);
            // getUpdateCount is -1 when there is a result set or no count, so it is raised to 0,
            // which leaves -1 to mean failure only.
            return Math.max(statement.getUpdateCount(), 0);
        } catch (Exception e) {
            log.error(e.getMessage() + " running: [" + statementText + "]");
            return -1;
        }
    }

    private static String format(String sql, String... params) {
        // String.format runs only when parameters are given, so SQL with a literal % and no
        // parameters runs as written.
        return params.length == 0 ? sql : String.format(sql, (Object[]) params);
    }

    /**
     * Builds " where a = ? and b = ?" in the map's iteration order and appends each value to
     * values in the same order, so bind can set them by position. A null or empty map gives an
     * empty string.
     */
    private static String where(Map<String, String> wheres, List<String> values) {
        List<String> conditions = new ArrayList<>();
        if (null != wheres) {
            for (Map.Entry<String, String> entry : wheres.entrySet()) {
                conditions.add(entry.getKey() + " = ?");
                values.add(entry.getValue());
            }
        }
        return conditions.isEmpty() ? "" : " where " + String.join(" and ", conditions);
    }

    private int executeBound(String sql, List<String> values) {
        // The statement is closed here; the connection comes from the pool and is left open.
        try (PreparedStatement statement = bind(sql, values)) {
            statement.execute();
            return Math.max(statement.getUpdateCount(), 0);
        } catch (Exception e) {
            log.error(e.getMessage() + " running: [" + sql + "]");
            return -1;
        }
    }

    /**
     * Runs the SQL with its ? marks bound to the values, in order.
     */
    public List<IDto> query(String sql, List<String> values) {
        // Values are bound as strings in order and never change the CQL text, unlike query(String,
        // String...).
        try (PreparedStatement statement = bind(sql, values);
             ResultSet rs = statement.executeQuery()) {
            return toDtos(rs);
        } catch (Exception e) {
            log.error(e.getMessage() + " running: [" + sql + "]");
            return new ArrayList<>();
        }
    }

    private PreparedStatement bind(String sql, List<String> values) throws SQLException {
        Connection connection = connectionManager.getConnection();
        PreparedStatement statement = connection.prepareStatement(sql);
        for (int i = 0; i < values.size(); i++) {
            // JDBC parameter indexes start at 1, so value i goes to mark i + 1.
            statement.setString(i + 1, values.get(i));
        }
        return statement;
    }

    /**
     * One Dto per row, keyed by column label; a column that cannot be read is left null.
     */
    private static List<IDto> toDtos(ResultSet rs) throws SQLException {
        List<IDto> rows = new ArrayList<>();
        ResultSetMetaData metaData = rs.getMetaData();
        while (rs.next()) {
            // Every result row is tagged with the table name resultset, whatever table was
            // queried.
            Dto dto = Dto.of("resultset");
            for (int i = 1; i <= metaData.getColumnCount(); i++) {
                // value stays null when getString throws, so one unreadable column does not drop
                // the row.
                String value = null;
                try {
                    value = rs.getString(i);
                } catch (Exception e) {
                    log.debug("null value in column " + metaData.getColumnLabel(i));
                }
                // The key is the column label, so an alias such as count in selectCount is the
                // name callers look up.
                dto.put(metaData.getColumnLabel(i), value);
            }
            rows.add(dto);
        }
        return rows;
    }
}
