/*
 * Checks that SqlParserUtils.parserAndReplaceSql records the tables a statement reads and renames
 * its placeholders, and that it throws on SQL it cannot parse.
 */
package com.belvatro.cloudstack.explain.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.belvatro.cloudstack.explain.domain.SQLExplainInfo;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.jupiter.api.Test;

public class SqlParserUtilsTest {

    @Test
    public void findsTablesAndNamesPlaceholdersAfterTheirColumns() throws Exception {
        SQLExplainInfo explainInfo = new SQLExplainInfo();
        // Aliases o and u resolve to their tables, so each #{item} becomes #{table.column}# plus a
        // space, after the column it is compared with.
        SqlParserUtils.parserAndReplaceSql(explainInfo, "select o.id from orders o join users u on o.user_id = u.id where o.status = #{item} and u.name = #{item}");
        assertEquals(new HashSet<>(Arrays.asList("orders", "users")), explainInfo.getTableSet());
        assertEquals("select o.id from orders o join users u on o.user_id = u.id where o.status = #{orders.status}#  and u.name = #{users.name}# ", explainInfo.getSourceSql());
    }

    @Test
    public void throwsOnUnparsableSql() {
        // No table follows from here.
        assertThrows(Exception.class, () -> SqlParserUtils.parserAndReplaceSql(new SQLExplainInfo(), "select id from where id = #{item}"));
    }
}
