package com.belvatro.cloudstack.explain.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One piece of a SQL variant: its executable text, its source text and the test expressions that
 * must hold for it to be part of the variant.
 */
public class SqlFragment implements Serializable, Cloneable {

    /**
     * This is fixed so serialized fragments stay readable after the class changes.
     */
    private static final long serialVersionUID = 1L;

    private String value;

    private String sourceValue;

    /**
     * This may be null, and a clone keeps it null.
     */
    private List<String> testList;

    /**
     * Marks a fragment that is reworked later, such as "where" or "in".
     */
    private String flag;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getSourceValue() {
        return sourceValue;
    }

    public void setSourceValue(String sourceValue) {
        this.sourceValue = sourceValue;
    }

    public List<String> getTestList() {
        return testList;
    }

    public void setTestList(List<String> testList) {
        this.testList = testList;
    }

    public String getFlag() {
        return flag;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }

    /**
     * Returns an independent copy; the test list is copied too.
     */
    @Override
    public SqlFragment clone() {
        // The copy is built field by field so the clone gets its own test list. The strings
        // themselves are immutable and shared.
        SqlFragment sqlFragment = new SqlFragment();
        sqlFragment.setValue(value);
        sqlFragment.setSourceValue(sourceValue);
        // Null stays null rather than becoming an empty list.
        sqlFragment.setTestList(testList == null ? null : new ArrayList<String>(testList));
        sqlFragment.setFlag(flag);
        return sqlFragment;
    }

    @Override
    public String toString() {
        return "SqlFragment{" +
                "value='" + value + '\'' +
                ", sourceValue='" + sourceValue + '\'' +
                ", testList=" + testList +
                ", flag='" + flag + '\'' +
                '}';
    }
}
