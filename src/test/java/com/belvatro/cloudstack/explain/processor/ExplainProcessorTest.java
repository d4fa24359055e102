/*
 * Runs the audit with explain on against the MySQL test database, once through a JDBC url and once
 * through a cdl group, and checks both with the shared assertExplained. The table is rebuilt
 * before the tests, so plans are taken on the same 20 rows with an index on status. The last test
 * shows that init refuses to run when neither way to reach a database is complete.
 */
package com.belvatro.cloudstack.explain.processor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belvatro.cloudstack.explain.TestDatabase;
import com.belvatro.cloudstack.explain.domain.ExplainDO;
import com.belvatro.cloudstack.explain.domain.SQLExplainInfo;
import com.belvatro.cloudstack.explain.domain.SqlItem;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class ExplainProcessorTest {

    @BeforeAll
    public static void createTable() throws Exception {
        TestDatabase.createUserTable();
    }

    /**
     * Checks the explained result of the mapper in explain-mapper, however the data source was set.
     */
    public static void assertExplained(AuditProcessor auditProcessor) throws Exception {
        auditProcessor.setMapperLocations(Collections.singletonList("src/test/resources/explain-mapper"));
        auditProcessor.setExecuteExplain(true);
        Map<String, SqlItem> items = new HashMap<>();
        for (SqlItem sqlItem : auditProcessor.init()) {
            items.put(sqlItem.getSqlMethod(), sqlItem);
        }

        SqlItem findUsers = items.get("test.ExplainUserMapper.findUsers");
        // findUsers has two variants: one with the status condition and one without it.
        assertEquals(2, findUsers.getExplainInfoList().size());
        for (SQLExplainInfo explainInfo : findUsers.getExplainInfoList()) {
            assertNull(explainInfo.getExceptionDesc());
            // One table, so one EXPLAIN row per variant.
            assertEquals(1, explainInfo.getExplainDOList().size());
            ExplainDO explainDO = explainInfo.getExplainDOList().get(0);
            assertEquals("explain_user", explainDO.getTable());
            // Filtering on status can use idx_status, giving type "ref"; the other variant scans
            // the whole table, so its type is "ALL" and no key is used.
            if (explainInfo.getInvokeSql().contains("status = 0")) {
                assertEquals("ref", explainDO.getType());
                assertEquals("idx_status", explainDO.getKey());
            } else {
                assertEquals("ALL", explainDO.getType());
                assertNull(explainDO.getKey());
            }
            assertTrue(Integer.parseInt(explainDO.getRows()) > 0);
        }
        // The sets gather values across all variants in lower case, so "ALL" is counted as "all".
        assertEquals(Collections.singleton("simple"), findUsers.getSelectTypeSet());
        assertEquals(new HashSet<>(Arrays.asList("ref", "all")), findUsers.getTypeSet());

        // the server rejects it: the SQLState is kept and the run goes on
        SQLExplainInfo missing = items.get("test.ExplainUserMapper.findMissing").getExplainInfoList().get(0);
        // Only the SQLState is kept as the description, here the standard code for a table that
        // does not exist.
        assertEquals("42S02", missing.getExceptionDesc());
        // An empty list, unlike statements that are not explained, which keep null.
        assertTrue(missing.getExplainDOList().isEmpty());

        for (String method : Arrays.asList("addUser", "renameUser", "removeUser")) {
            assertNull(items.get("test.ExplainUserMapper." + method).getExplainInfoList().get(0).getExplainDOList());
        }
    }

    @Test
    public void explainsTheSelectVariantsThroughAUrl() throws Exception {
        AuditProcessor auditProcessor = new AuditProcessor();
        auditProcessor.setUrl(TestDatabase.URL);
        auditProcessor.setUsername(TestDatabase.USERNAME);
        auditProcessor.setPassword(TestDatabase.PASSWORD);
        assertExplained(auditProcessor);
    }

    @Test
    public void explainsTheSelectVariantsThroughTheCdlGroup() throws Exception {
        // Writes a temporary cdl config that maps explain_group to the test database and sets the
        // cdl.config system property before the processor is built.
        TestDatabase.useCdlConfig("explain_group");
        AuditProcessor auditProcessor = new AuditProcessor();
        auditProcessor.setCdlAppId("app");
        auditProcessor.setCdlAppKey("key");
        auditProcessor.setCdlAppName("explain");
        auditProcessor.setCdlEnv("test");
        auditProcessor.setCdlGroupName("explain_group");
        assertExplained(auditProcessor);
    }

    @Test
    public void failsWithoutADatabaseToExplainOn() {
        AuditProcessor auditProcessor = new AuditProcessor();
        auditProcessor.setMapperLocations(Collections.singletonList("src/test/resources/explain-mapper"));
        auditProcessor.setExecuteExplain(true);
        // A username without a url and an app id without the other cdl settings leave neither
        // route complete.
        auditProcessor.setUsername(TestDatabase.USERNAME);
        auditProcessor.setCdlAppId("app");
        RuntimeException e = assertThrows(RuntimeException.class, auditProcessor::init);
        assertEquals("db config not right!", e.getMessage());
    }
}
