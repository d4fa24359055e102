/*
 * Audits the mapper folder without a database, then uploads the items through TransRemote into the
 * original_sql table of the test database, which is reached through a cdl group written to a
 * temporary config. The first call runs before any TransRemote setting is made and must fail; the
 * static settings then stay set for the two uploads that follow. countRows counts the rows stored
 * for the test repo and branch.
 */
package com.belvatro.cloudstack.explain.transmission.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.belvatro.cloudstack.explain.TestDatabase;
import com.belvatro.cloudstack.explain.domain.ExplainContent;
import com.belvatro.cloudstack.explain.domain.ParseStatusEnum;
import com.belvatro.cloudstack.explain.domain.SqlItem;
import com.belvatro.cloudstack.explain.processor.AuditProcessor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

public class TransRemoteTest {

    private static int countRows(Connection connection) throws Exception {
        try (PreparedStatement statement = connection.prepareStatement("select count(*) from original_sql where sourceRepo = ? and sourceBranch = ?")) {
            statement.setString(1, "test-repo");
            statement.setString(2, "main");
            try (ResultSet resultSet = statement.executeQuery()) {
                // count(*) always returns exactly one row, so the result of next() is not checked.
                resultSet.next();
                return resultSet.getInt(1);
            }
        }
    }

    @Test
    public void replacesTheRowsOfTheAuditedFiles() throws Exception {
        AuditProcessor auditProcessor = new AuditProcessor();
        auditProcessor.setMapperLocations(Collections.singletonList("src/test/resources/mapper"));
        List<SqlItem> sqlItemList = auditProcessor.init();
        ExplainContent explainContent = new ExplainContent();
        explainContent.setNotifyEmails("dev@example.com");
        explainContent.setRemoteRepo("test-repo");
        explainContent.setBranch("main");
        explainContent.setCdlAppId("app");
        explainContent.setCdlGroup("orders");

        // checked before the first upload: the session factory is kept once built
        RuntimeException e = assertThrows(RuntimeException.class, () -> TransRemote.writeSqlItemListRemote(sqlItemList, explainContent));
        assertEquals("环境信息配置不正确!", e.getMessage());

        // The config must be in place and the static settings made before an upload builds its
        // connection.
        TestDatabase.useCdlConfig("remote_group");
        TransRemote.setAppId("app");
        TransRemote.setAppKey("key");
        TransRemote.setAppName("explain");
        TransRemote.setEnv("test");
        TransRemote.setGroupName("remote_group");
        try (Connection connection = TestDatabase.connect()) {
            // Uploading the same items twice still leaves 11 rows, so rows for these files are
            // replaced rather than added.
            TransRemote.writeSqlItemListRemote(sqlItemList, explainContent);
            TransRemote.writeSqlItemListRemote(sqlItemList, explainContent);
            // 4 + 1 + 3 variants of the selects, 1 each of insert, update and delete
            assertEquals(11, countRows(connection));

            // The pattern picks the findOrders variant whose effective tests mention both userId
            // and status, the one with both ifs on.
            try (PreparedStatement statement = connection.prepareStatement("select * from original_sql where sourceRepo = ? and sourceMethod = ? and effectiveContent like ?")) {
                statement.setString(1, "test-repo");
                statement.setString(2, "test.OrderMapper.findOrders");
                statement.setString(3, "%userId%status%");
                try (ResultSet resultSet = statement.executeQuery()) {
                    resultSet.next();
                    assertEquals("src/test/resources/mapper/OrdersMapper.xml", resultSet.getString("sourceFile"));
                    assertEquals("main", resultSet.getString("sourceBranch"));
                    assertEquals("dev@example.com", resultSet.getString("notifyEmails"));
                    // The stored source SQL keeps the #{table.column}# placeholders.
                    assertEquals("select id, user_id, status from orders where user_id = #{orders.user_id}# and status = #{orders.status}#",
                            resultSet.getString("sourceSql").replaceAll("\\s+", " ").trim());
                    // Tables are stored as a JSON array.
                    assertEquals("[\"orders\"]", resultSet.getString("sourceTables"));
                    assertEquals(ParseStatusEnum.SUCCESS.getCode(), resultSet.getInt("parseStatus"));
                    // The tests in force for this variant, stored as a JSON array of strings.
                    assertEquals("[\"userId != null\",\"status != null\"]", resultSet.getString("effectiveContent"));
                    // The group comes from ExplainContent, not from the cdl group used for the
                    // upload.
                    assertEquals("orders", resultSet.getString("cdlGroup"));
                }
            }
        }
    }
}
