/*
 * Exercises AuditProcessor with no data source and explain left off, on mapper folders under
 * src/test/resources. Each test keys the returned items by method name and compares their variants
 * as whitespace-normalised invoke SQL in a sorted set, so neither variant order nor line breaks in
 * the mapper files matter.
 */
package com.belvatro.cloudstack.explain.processor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belvatro.cloudstack.explain.domain.ParseStatusEnum;
import com.belvatro.cloudstack.explain.domain.SQLExplainInfo;
import com.belvatro.cloudstack.explain.domain.SqlItem;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class AuditProcessorTest {

    /**
     * Items are keyed by sqlMethod, so a later item with the same method would replace an earlier
     * one.
     */
    static Map<String, SqlItem> audit(String... mapperLocations) throws Exception {
        AuditProcessor auditProcessor = new AuditProcessor();
        auditProcessor.setMapperLocations(Arrays.asList(mapperLocations));
        Map<String, SqlItem> items = new HashMap<>();
        for (SqlItem sqlItem : auditProcessor.init()) {
            items.put(sqlItem.getSqlMethod(), sqlItem);
        }
        return items;
    }

    static Set<String> invokeSqls(SqlItem sqlItem) {
        Set<String> sqls = new TreeSet<>();
        for (SQLExplainInfo explainInfo : sqlItem.getExplainInfoList()) {
            // Each run of whitespace becomes one space and the ends are trimmed, so "select id", a
            // line break, indentation and "from orders " compare as "select id from orders".
            sqls.add(explainInfo.getInvokeSql().replaceAll("\\s+", " ").trim());
        }
        return sqls;
    }

    @Test
    public void auditsEveryVariantOfTheMapperFiles() throws Exception {
        Map<String, SqlItem> items = audit("src/test/resources/mapper");
        assertEquals(new TreeSet<>(Arrays.asList("test.OrderMapper.findOrders", "test.OrderMapper.findByIds",
                "test.OrderMapper.findByState", "test.OrderMapper.addOrder", "test.OrderMapper.cancelOrder",
                "test.OrderMapper.removeOrder")), new TreeSet<>(items.keySet()));

        // the include and the result map come from a file parsed after this one; its compact ifs are
        // joined with a space
        SqlItem findOrders = items.get("test.OrderMapper.findOrders");
        assertEquals("src/test/resources/mapper/OrdersMapper.xml", findOrders.getSqlFile());
        assertEquals("SELECT", findOrders.getCmdType());
        // Two independent ifs give 2 × 2 = 4 variants, with each parameter written as 0 in the SQL
        // that is run.
        assertEquals(new TreeSet<>(Arrays.asList(
                "select id, user_id, status from orders",
                "select id, user_id, status from orders where status = 0",
                "select id, user_id, status from orders where user_id = 0",
                "select id, user_id, status from orders where user_id = 0 and status = 0")), invokeSqls(findOrders));
        for (SQLExplainInfo explainInfo : findOrders.getExplainInfoList()) {
            assertEquals(ParseStatusEnum.SUCCESS.getCode(), explainInfo.getParseStatus());
            assertEquals(Collections.singleton("orders"), explainInfo.getTableSet());
            // Explain is off, so no EXPLAIN rows are attached, not even an empty list.
            assertNull(explainInfo.getExplainDOList());
            String sourceSql = explainInfo.getSourceSql().replaceAll("\\s+", " ").trim();
            // Only the variant with both conditions is checked for its source form, where each
            // parameter shows as #{table.column}#.
            if (explainInfo.getInvokeSql().contains("user_id = 0 and")) {
                assertEquals("select id, user_id, status from orders where user_id = #{orders.user_id}# and status = #{orders.status}#", sourceSql);
            }
        }

        // The foreach yields a single variant, its items written as the literal list (0,1).
        assertEquals(Collections.singleton("select id from orders where id in (0,1)"), invokeSqls(items.get("test.OrderMapper.findByIds")));

        // a choose without otherwise applies at most one when, even where both tests can hold
        assertEquals(new TreeSet<>(Arrays.asList("select id from orders", "select id from orders where status = 1",
                "select id from orders where status = 2")), invokeSqls(items.get("test.OrderMapper.findByState")));

        assertEquals("INSERT", items.get("test.OrderMapper.addOrder").getCmdType());
        assertEquals("UPDATE", items.get("test.OrderMapper.cancelOrder").getCmdType());
        SqlItem removeOrder = items.get("test.OrderMapper.removeOrder");
        assertEquals("DELETE", removeOrder.getCmdType());
        // A delete is varied and parsed for its tables just as a select is.
        assertEquals(Collections.singleton("delete from orders where id = 0"), invokeSqls(removeOrder));
        assertEquals(Collections.singleton("orders"), removeOrder.getExplainInfoList().get(0).getTableSet());
    }

    @Test
    public void skipsASubdirectoryOfAMapperDirectory(@TempDir Path dir) throws Exception {
        Files.copy(Paths.get("src/test/resources/unparsable/BadMapper.xml"), dir.resolve("BadMapper.xml"));
        Files.createDirectory(dir.resolve("old"));
        // The subdirectory "old" adds no items and does not stop the run; only the copied file is
        // audited.
        assertEquals(Collections.singleton("test.BadMapper.broken"), audit(dir.toString()).keySet());
    }

    @Test
    public void keepsAVariantThatDoesNotParseWithFailureStatus() throws Exception {
        List<SQLExplainInfo> explainInfoList = audit("src/test/resources/unparsable").get("test.BadMapper.broken").getExplainInfoList();
        assertEquals(1, explainInfoList.size());
        // The variant is kept with FAILURE rather than dropped, and its source SQL still shows the
        // placeholder; the message argument prints that SQL if the check fails.
        assertEquals(ParseStatusEnum.FAILURE.getCode(), explainInfoList.get(0).getParseStatus());
        assertTrue(explainInfoList.get(0).getSourceSql().contains("#{unknown}#"), explainInfoList.get(0).getSourceSql());
    }
}
