/*
 * Plain holder for one row that an EXPLAIN statement returns; the snake_case fields and accessors
 * keep the column spelling, and ExplainProcessorTest reads table, type, key and rows from it.
 */
package com.belvatro.cloudstack.explain.domain;

/**
 * One row of an EXPLAIN result, with the column names MySQL gives it.
 */
public class ExplainDO {
    /**
     * A primitive int, so it reads 0 until set.
     */
    private int id;

    private String select_type;

    private String table;

    /**
     * Access type, such as "ref" for a lookup through an index or "ALL" for a full scan, as the
     * tests expect on explain_user.
     */
    private String type;

    private String possible_keys;

    /**
     * The index used; null when there is none, as for the full-scan variant in the tests.
     */
    private String key;

    private String key_len;

    private String ref;

    /**
     * The estimated row count, kept as text; callers parse it, and the tests expect it to be above
     * zero.
     */
    private String rows;

    private String extra;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getSelect_type() {
        return select_type;
    }

    public void setSelect_type(String select_type) {
        this.select_type = select_type;
    }

    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getPossible_keys() {
        return possible_keys;
    }

    public void setPossible_keys(String possible_keys) {
        this.possible_keys = possible_keys;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getKey_len() {
        return key_len;
    }

    public void setKey_len(String key_len) {
        this.key_len = key_len;
    }

    public String getRef() {
        return ref;
    }

    public void setRef(String ref) {
        this.ref = ref;
    }

    public String getRows() {
        return rows;
    }

    public void setRows(String rows) {
        this.rows = rows;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    @Override
    public String toString() {
        return "ExplainDO{" +
                "id=" + id +
                ", select_type='" + select_type + '\'' +
                ", table='" + table + '\'' +
                ", type='" + type + '\'' +
                ", possible_keys='" + possible_keys + '\'' +
                ", key='" + key + '\'' +
                ", key_len='" + key_len + '\'' +
                ", ref='" + ref + '\'' +
                ", rows='" + rows + '\'' +
                ", extra='" + extra + '\'' +
                '}';
    }
}
