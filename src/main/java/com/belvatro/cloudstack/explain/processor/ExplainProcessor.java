/*
 * Runs MySQL's EXPLAIN on one SQL string over a fresh JDBC connection and copies each result row
 * into an ExplainDO on the given explain info. It also records each row's select type and access
 * type on the SQL item. Failures are logged and reduced to the SQL state instead of being thrown.
 */
package com.belvatro.cloudstack.explain.processor;

import com.belvatro.cloudstack.explain.domain.ExplainDO;
import com.belvatro.cloudstack.explain.domain.SQLExplainInfo;
import com.belvatro.cloudstack.explain.domain.SqlItem;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>调用explain语法处理器</p>
 *
 */
public class ExplainProcessor {
    private static final Logger logger = LoggerFactory.getLogger(ExplainProcessor.class);

    public static void invokeExplain(DataSource dataSource, SqlItem sqlItem, String sqlValue, SQLExplainInfo explainInfo) {
        String invokeExplain = "explain " + sqlValue;
        List<ExplainDO> explainDOList = new ArrayList<ExplainDO>();
        // The list is attached before the query runs, so on failure the info holds an empty list
        // rather than null.
        explainInfo.setExplainDOList(explainDOList);
        // Try-with-resources closes the result set, statement and connection in reverse order,
        // also when an exception is thrown.
        try (Connection connection = dataSource.getConnection();
             Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery(invokeExplain)
        )
        {
            while (resultSet.next()) {
                ExplainDO explainDO = new ExplainDO();
                // Columns are read by the labels of MySQL's tabular EXPLAIN output, and rows is
                // kept as text rather than parsed.
                int id              = resultSet.getInt("id");
                String select_type  = resultSet.getString("select_type");
                String table        = resultSet.getString("table");
                String type         = resultSet.getString("type");
                String possible_keys= resultSet.getString("possible_keys");
                String key          = resultSet.getString("key");
                String key_len      = resultSet.getString("key_len");
                String ref          = resultSet.getString("ref");
                String rows         = resultSet.getString("rows");
                String extra        = resultSet.getString("extra");

                explainDO.setId(id);
                explainDO.setSelect_type(select_type);
                explainDO.setTable(table);
                explainDO.setType(type);
                explainDO.setPossible_keys(possible_keys);
                explainDO.setKey(key);
                explainDO.setKey_len(key_len);
                explainDO.setRef(ref);
                explainDO.setRows(rows);
                explainDO.setExtra(extra);

                sqlItem.addSelectType(select_type.toLowerCase());
                // A null access type is recorded as the literal string "null".
                sqlItem.addType(type == null ? "null" : type.toLowerCase());

                explainDOList.add(explainDO);
            }
        } catch (SQLException e) {
            logger.error("invoke explain for:" + sqlValue + "  but:" + e.getMessage(), e);
            // Only the SQL state is kept, and it can itself be null. Rows read before the failure
            // stay in the list.
            explainInfo.setExceptionDesc(e.getSQLState());
        }
    }
}
