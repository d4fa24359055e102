/*
 * Per-statement audit record. AuditProcessor creates one for each mapped statement, stores its id,
 * resource and command type, and attaches the explain results of every SQL variant built from it.
 * The two string sets start as null and are created on the first add, so readers must handle null
 * until then.
 */
package com.belvatro.cloudstack.explain.domain;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SqlItem {
    private String repo;

    private String branch;

    private String sqlFile;

    private String sqlMethod;

    /**
     * Name of the MyBatis SqlCommandType, such as SELECT. It is compared with SELECT to decide
     * whether EXPLAIN runs, and checked case-insensitively for insert and update.
     */
    private String cmdType;

    /**
     * One entry per fragment combination that passed the expression check; the list is empty when
     * the statement's source is neither raw nor dynamic.
     */
    private List<SQLExplainInfo> explainInfoList;

    private Set<String> selectTypeSet;

    private Set<String> typeSet;

    public String getRepo() {
        return repo;
    }

    public void setRepo(String repo) {
        this.repo = repo;
    }

    public String getBranch() {
        return branch;
    }

    public void setBranch(String branch) {
        this.branch = branch;
    }

    public String getSqlFile() {
        return sqlFile;
    }

    public void setSqlFile(String sqlFile) {
        this.sqlFile = sqlFile;
    }

    public String getSqlMethod() {
        return sqlMethod;
    }

    public void setSqlMethod(String sqlMethod) {
        this.sqlMethod = sqlMethod;
    }

    public String getCmdType() {
        return cmdType;
    }

    public void setCmdType(String cmdType) {
        this.cmdType = cmdType;
    }

    public List<SQLExplainInfo> getExplainInfoList() {
        return explainInfoList;
    }

    public void setExplainInfoList(List<SQLExplainInfo> explainInfoList) {
        this.explainInfoList = explainInfoList;
    }

    public Set<String> getSelectTypeSet() {
        return selectTypeSet;
    }

    public void setSelectTypeSet(Set<String> selectTypeSet) {
        this.selectTypeSet = selectTypeSet;
    }

    /**
     * Creates the set lazily; a duplicate value is stored once, and a null is accepted like any
     * other value.
     */
    public void addSelectType(String selectType) {
        if (selectTypeSet == null) {
            selectTypeSet = new HashSet<String>();
        }
        this.selectTypeSet.add(selectType);
    }

    public Set<String> getTypeSet() {
        return typeSet;
    }

    public void setTypeSet(Set<String> typeSet) {
        this.typeSet = typeSet;
    }

    /**
     * Lazily creates typeSet the same way, so adding after setTypeSet(null) starts a fresh set.
     */
    public void addType(String type) {
        if (typeSet == null) {
            typeSet = new HashSet<String>();
        }
        this.typeSet.add(type);
    }

    @Override
    public String toString() {
        return "SqlItem{" +
                "repo='" + repo + '\'' +
                ", branch='" + branch + '\'' +
                ", sqlFile='" + sqlFile + '\'' +
                ", sqlMethod='" + sqlMethod + '\'' +
                ", cmdType='" + cmdType + '\'' +
                ", explainInfoList=" + explainInfoList +
                ", selectTypeSet=" + selectTypeSet +
                ", typeSet=" + typeSet +
                '}';
    }
}
