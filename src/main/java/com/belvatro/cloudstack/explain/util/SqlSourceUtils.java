/*
 * Pulls the SQL text out of MyBatis SqlSource objects by reading their private fields through
 * reflection. getRawSqlSourceSql unwraps the source held by a RawSqlSource and passes it to
 * getStaticSqlSourceSql.
 */
package com.belvatro.cloudstack.explain.util;

import java.lang.reflect.Field;

import org.apache.ibatis.builder.StaticSqlSource;
import org.apache.ibatis.mapping.SqlSource;
import org.apache.ibatis.scripting.defaults.RawSqlSource;

/**
 * 功能描述:   sqlSource转化为字符串的工具类
 */
public class SqlSourceUtils {

    // sql静态对象，无占位符
    public static String getStaticSqlSourceSql (SqlSource sqlSource) throws NoSuchFieldException, IllegalAccessException {
        // Any other SqlSource type is rejected with a RuntimeException naming its class.
        if (!(sqlSource instanceof StaticSqlSource)) {
            throw new RuntimeException("sqlSource is " + sqlSource.getClass() + " ,not for StaticSqlSource!");
        }
        Field sql = StaticSqlSource.class.getDeclaredField("sql");
        sql.setAccessible(true);
        String sqlValue = (String) sql.get(sqlSource);
        return sqlValue;
    }

    // sql静态对象，无占位符
    public static String getRawSqlSourceSql (SqlSource sqlSource) throws NoSuchFieldException, IllegalAccessException {
        if (!(sqlSource instanceof RawSqlSource)) {
            throw new RuntimeException("sqlSource is " + sqlSource.getClass() + " ,not for RawSqlSource!");
        }
        // RawSqlSource keeps its prepared source in a private sqlSource field; the check in
        // getStaticSqlSourceSql requires it to be a StaticSqlSource.
        Field sqlSourceField = RawSqlSource.class.getDeclaredField("sqlSource");
        sqlSourceField.setAccessible(true);
        SqlSource rawSqlSource = (SqlSource) sqlSourceField.get(sqlSource);
        return getStaticSqlSourceSql(rawSqlSource);
    }
}
