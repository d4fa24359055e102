/*
 * checkBatchExpression takes the if tests that one variant needs together and tells whether they
 * can all hold at once: true for compatible sets, false for contradictory ones. These cases mark
 * where that line falls.
 */
package com.belvatro.cloudstack.explain.processor;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

public class OgnlProcessorTest {

    private static boolean check(String... expressions) throws Exception {
        return OgnlProcessor.checkBatchExpression(Arrays.asList(expressions));
    }

    @Test
    public void keepsTestsThatCanHoldTogether() throws Exception {
        assertTrue(check("name != null", "name != ''"));
        // Open ranges that overlap pass: 11 lies between 10 and 12, and -4 lies between -5 and -3.
        assertTrue(check("amount > 10", "amount < 12"));
        assertTrue(check("amount > -5", "amount < -3"));
        assertTrue(check("state == 1", "type == 2"));
        assertTrue(check("!deleted"));
    }

    @Test
    public void dropsTestsThatCannotHoldTogether() throws Exception {
        assertFalse(check("state == 1", "state == 2"));
        assertFalse(check("amount > 10", "amount < 5"));
        // No number is both at least 10 and at most 9.
        assertFalse(check("amount >= 10", "amount <= 9"));
        assertFalse(check("!deleted", "deleted"));
        assertFalse(check("name == null", "name != null"));
    }

    @Test
    public void combinesANullCheckWithASizeTestOfTheSameList() throws Exception {
        // a HashMap walks the two keys of these names in opposite orders
        assertTrue(check("ids != null and ids.size() > 0"));
        assertTrue(check("idList != null and idList.size() > 0"));
        // A list cannot be null and also have a size above 0.
        assertFalse(check("ids == null and ids.size() > 0"));
    }

    @Test
    public void checksAPropertyChainTestedAlone() throws Exception {
        assertTrue(check("query.active", "!query.deleted"));
        assertFalse(check("query.active", "!query.active"));
    }

    @Test
    public void rejectsForbiddenNodes() throws Exception {
        assertTrue(check("name != null and name.length() > 0"));
        // A static field reference such as @java.lang.Boolean@TRUE makes the batch fail, while a
        // plain method call is allowed.
        assertFalse(check("name != null and @java.lang.Boolean@TRUE"));
    }
}
