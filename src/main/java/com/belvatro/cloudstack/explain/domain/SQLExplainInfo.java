/*
 * Result record for one SQL variant of a mapped statement: the fragments it came from, the SQL
 * built from them, the explain rows and a parse status. AuditProcessor fills one record for each
 * fragment list. It sets invokeSql and parseStatus, and sets sourceSql itself only when parsing
 * fails. The serialVersionUID is fixed.
 */
package com.belvatro.cloudstack.explain.domain;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

public class SQLExplainInfo implements Serializable {

    private static final long serialVersionUID = 8178357898696077055L;
    private Set<String> tableSet;

    /**
     * Fragments in order; they are joined with single spaces to form both the executed SQL and the
     * source SQL.
     */
    private List<SqlFragment> fragmentList;

    private String sourceSql;

    /**
     * SQL passed to EXPLAIN: placeholders are rewritten and the remaining parameters are replaced
     * with 0.
     */
    private String invokeSql;

    List<ExplainDO> explainDOList;

    private String exceptionDesc;

    /**
     * Holds a ParseStatusEnum code; the int default of 0 applies until a code is set.
     */
    private int parseStatus;

    public Set<String> getTableSet() {
        return tableSet;
    }

    public void setTableSet(Set<String> tableSet) {
        this.tableSet = tableSet;
    }

    public List<SqlFragment> getFragmentList() {
        return fragmentList;
    }

    public void setFragmentList(List<SqlFragment> fragmentList) {
        this.fragmentList = fragmentList;
    }

    public String getSourceSql() {
        return sourceSql;
    }

    public void setSourceSql(String sourceSql) {
        this.sourceSql = sourceSql;
    }

    public String getInvokeSql() {
        return invokeSql;
    }

    public void setInvokeSql(String invokeSql) {
        this.invokeSql = invokeSql;
    }

    public List<ExplainDO> getExplainDOList() {
        return explainDOList;
    }

    public void setExplainDOList(List<ExplainDO> explainDOList) {
        this.explainDOList = explainDOList;
    }

    public String getExceptionDesc() {
        return exceptionDesc;
    }

    public void setExceptionDesc(String exceptionDesc) {
        this.exceptionDesc = exceptionDesc;
    }

    public int getParseStatus() {
        return parseStatus;
    }

    public void setParseStatus(int parseStatus) {
        this.parseStatus = parseStatus;
    }

    @Override
    public String toString() {
        return "SQLExplainInfo{" +
                "tableSet=" + tableSet +
                ", fragmentList=" + fragmentList +
                ", sourceSql='" + sourceSql + '\'' +
                ", invokeSql='" + invokeSql + '\'' +
                ", explainDOList=" + explainDOList +
                ", exceptionDesc='" + exceptionDesc + '\'' +
                ", parseStatus=" + parseStatus +
                '}';
    }
}
