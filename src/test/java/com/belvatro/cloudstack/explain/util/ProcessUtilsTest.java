/*
 * Checks that ProcessUtils.processWhereFlag drops a leading and/or after a fragment flagged where,
 * and removes a where that nothing follows. Each case runs SqlFragments through processWhereFlag
 * under one map key, then compares their joined values with the expected SQL.
 */
package com.belvatro.cloudstack.explain.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.belvatro.cloudstack.explain.domain.SqlFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

public class ProcessUtilsTest {

    /**
     * Value and source value get the same text; the where fragments carry a null value and only a
     * flag.
     */
    private static SqlFragment fragment(String value, String flag) {
        SqlFragment sqlFragment = new SqlFragment();
        sqlFragment.setValue(value);
        sqlFragment.setSourceValue(value);
        sqlFragment.setFlag(flag);
        return sqlFragment;
    }

    private static String processWhere(SqlFragment... fragments) {
        Map<String, List<SqlFragment>> fragmentMap = new HashMap<>();
        // Copied into an ArrayList because Arrays.asList is fixed-size and would reject any add or
        // remove made by processWhereFlag.
        fragmentMap.put("only", new ArrayList<>(Arrays.asList(fragments)));
        ProcessUtils.processWhereFlag(fragmentMap);
        StringBuilder sql = new StringBuilder();
        for (SqlFragment sqlFragment : fragmentMap.get("only")) {
            // joined with a space, as AuditProcessor joins them
            sql.append(sqlFragment.getValue()).append(" ");
        }
        // Collapsing whitespace lets the newlines in fragments and the joining spaces compare as
        // single spaces.
        return sql.toString().replaceAll("\\s+", " ").trim();
    }

    @Test
    public void dropsTheLeadingAndOrOfAWhere() {
        // Covers an upper-case AND after a newline, a lower-case or, and conditions with no
        // connective, with and without leading whitespace.
        assertEquals("select * from t where a = 1", processWhere(fragment("select * from t ", null), fragment(null, "where"), fragment("\n AND a = 1", null)));
        assertEquals("select * from t where b = 2", processWhere(fragment("select * from t ", null), fragment(null, "where"), fragment(" or b = 2", null)));
        assertEquals("select * from t where c = 3", processWhere(fragment("select * from t ", null), fragment(null, "where"), fragment("\n c = 3", null)));
        assertEquals("select * from t where org_id = 4", processWhere(fragment("select * from t ", null), fragment(null, "where"), fragment("org_id = 4", null)));
    }

    @Test
    public void removesAnEmptyWhere() {
        assertEquals("select * from t", processWhere(fragment("select * from t ", null), fragment(null, "where")));
    }
}
