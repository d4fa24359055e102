/*
 * Replaces the stored rows for a set of parsed SQL items in a remote MySQL table, through a
 * MyBatis session built by hand. The five static settings must be set before the first write. The
 * first getSqlSession call reads them to build a group data source and caches a session factory
 * that holds one insert and one delete statement. writeSqlItemListRemote then runs every delete
 * before any insert on one auto-commit session, so each file's old rows are gone before its new
 * rows arrive.
 */
package com.belvatro.cloudstack.explain.transmission.remote;

import com.alibaba.fastjson.JSON;
import com.belvatro.cloudstack.explain.domain.ExplainContent;
import com.belvatro.cloudstack.explain.domain.SQLExplainInfo;
import com.belvatro.cloudstack.explain.domain.SqlFragment;
import com.belvatro.cloudstack.explain.domain.SqlItem;
import com.shangou.cdl.client.config.DbConfigManager;
import com.shangou.cdl.client.group.SGroupDataSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.apache.ibatis.mapping.Environment;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.SqlCommandType;
import org.apache.ibatis.mapping.SqlSource;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.defaults.DefaultSqlSessionFactory;
import org.apache.ibatis.transaction.jdbc.JdbcTransactionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>远程传输操作mysql</p>
 *
 */
public class TransRemote {
    private static final Logger logger = LoggerFactory.getLogger(TransRemote.class);
    /**
     * These settings are read only when the session factory is first built, so later changes do
     * not affect an existing factory.
     */
    public static String appId;
    public static String appKey;
    public static String appName;
    public static String env;
    public static String groupName;

    public static void setAppId(String appId) {
        TransRemote.appId = appId;
    }

    public static void setAppKey(String appKey) {
        TransRemote.appKey = appKey;
    }

    public static void setAppName(String appName) {
        TransRemote.appName = appName;
    }

    public static void setEnv(String env) {
        TransRemote.env = env;
    }

    public static void setGroupName(String groupName) {
        TransRemote.groupName = groupName;
    }

    /**
     * The #{...} names are looked up in the parameter map that doInsert builds.
     */
    private static final String addSqlItem = "insert into original_sql(notifyEmails, sourceRepo, sourceBranch, sourceFile, sourceMethod, sourceSql, sourceTables, cdlAppId, cdlGroup, parseStatus, effectiveContent) values(#{notifyEmails}, #{sourceRepo}, #{sourceBranch}, #{sourceFile}, #{sourceMethod}, #{sourceSql}, #{sourceTables}, #{cdlAppId}, #{cdlGroup}, #{parseStatus}, #{effectiveContent})";
    /**
     * Rows are matched by repository, branch and file only, so one call removes the rows of every
     * method in that file.
     */
    private static final String delSqlItem = "delete from original_sql where sourceRepo=#{sourceRepo} and sourceBranch=#{sourceBranch} and sourceFile=#{sourceFile}";
    private static final String addMSId = "addSql";
    private static final String delMSId = "delSql";


    /**
     * Built on the first getSqlSession call and reused afterwards.
     */
    private static SqlSessionFactory sessionFactory;

    public static void writeSqlItemListRemote(List<SqlItem> sqlList, ExplainContent explainContent) throws Exception {
        SqlSession sqlSession = getSqlSession();
        try {
            // All deletes run before any insert, so items from the same file cannot remove each
            // other's freshly inserted rows.
            doDelete(sqlList, explainContent, sqlSession);
            doInsert(sqlList, explainContent, sqlSession);
        } finally {
            sqlSession.close();
        }
    }

    private static void doInsert(List<SqlItem> sqlList, ExplainContent explainContent, SqlSession sqlSession) {
        for (SqlItem sqlItem : sqlList) {
            // The item-level keys are set once. The per-query keys below are overwritten for each
            // explain info, giving one inserted row per info.
            Map<String, Object> invokeMap = new HashMap<String, Object>();
            invokeMap.put("notifyEmails", explainContent.getNotifyEmails());
            invokeMap.put("sourceRepo", explainContent.getRemoteRepo());
            invokeMap.put("sourceBranch", explainContent.getBranch());
            invokeMap.put("sourceFile", sqlItem.getSqlFile());
            invokeMap.put("sourceMethod", sqlItem.getSqlMethod());
            invokeMap.put("cdlAppId", explainContent.getCdlAppId());
            invokeMap.put("cdlGroup", explainContent.getCdlGroup());

            logger.info("add data for:" + JSON.toJSONString(invokeMap));
            for (SQLExplainInfo explainInfo : sqlItem.getExplainInfoList()) {
                invokeMap.put("sourceSql", explainInfo.getSourceSql());
                invokeMap.put("sourceTables", JSON.toJSONString(explainInfo.getTableSet()));
                invokeMap.put("parseStatus", explainInfo.getParseStatus());
                // effectiveContent is a JSON array of every fragment's test expressions joined in
                // order, with duplicates kept. A fragment with a null list adds nothing. Example:
                // lists [a], null and [a, b] give ["a","a","b"].
                List<String> expressionList = new ArrayList<String>();
                for (SqlFragment sqlFragment : explainInfo.getFragmentList()) {
                    if (sqlFragment.getTestList() != null) {
                        expressionList.addAll(sqlFragment.getTestList());
                    }
                }
                invokeMap.put("effectiveContent", JSON.toJSONString(expressionList));

                // With auto-commit each insert is committed on its own, so a failure partway
                // leaves the deletes and the earlier rows in place.
                sqlSession.insert(addMSId, invokeMap);
            }
        }
    }

    private static void doDelete(List<SqlItem> sqlList, ExplainContent explainContent, SqlSession sqlSession) {
        for (SqlItem sqlItem : sqlList) {
            Map<String, Object> invokeMap = new HashMap<String, Object>();
            invokeMap.put("sourceRepo", explainContent.getRemoteRepo());
            invokeMap.put("sourceBranch", explainContent.getBranch());
            invokeMap.put("sourceFile", sqlItem.getSqlFile());
            invokeMap.put("sourceMethod", sqlItem.getSqlMethod());

            sqlSession.delete(delMSId, invokeMap);

            logger.info("delete data for:" + JSON.toJSONString(invokeMap));
        }
    }

    private static SqlSession getSqlSession() throws Exception{
        if (sessionFactory != null) {
            // Passing true opens the session with auto-commit, so callers never need an explicit
            // commit.
            return sessionFactory.openSession(true);
        } else {
            DataSource dataSource = getDataSource();
            Environment environment = new Environment("audit", new JdbcTransactionFactory(), dataSource);
            Configuration configuration = new Configuration(environment);
            sessionFactory = new DefaultSqlSessionFactory(configuration);

            // Both statements are registered on the Configuration that the new factory holds, so
            // every session opened from it can find them by id.
            addInsertStatement(configuration, addMSId);
            addDelStatement(configuration, delMSId);

            return sessionFactory.openSession(true);
        }
    }

    private static DataSource getDataSource() throws Exception {
        // A missing setting fails here, before any remote connection is tried. sessionFactory
        // stays unset, so a later call builds it again.
        if (StringUtils.isEmpty(appId) || StringUtils.isEmpty(appKey) || StringUtils.isEmpty(appName) || StringUtils.isEmpty(env) || StringUtils.isEmpty(groupName)) {
            throw new RuntimeException("环境信息配置不正确!");
        }
        DbConfigManager configManager = new DbConfigManager();
        configManager.setAppId(appId);
        configManager.setAppKey(appKey);
        configManager.setAppName(appName);
        configManager.setEnv(env);
        // The config manager is initialised before the data source that depends on it.
        configManager.init();

        SGroupDataSource dataSource = new SGroupDataSource();
        dataSource.setGroupName(groupName);
        dataSource.setDbConfigManager(configManager);
        dataSource.init();

        return dataSource;
    }

    private static void addInsertStatement(Configuration configuration, String addMSId) {
        // The default language driver turns the #{...} markers into JDBC placeholders bound from
        // the parameter map, with Object.class as the declared parameter type.
        SqlSource addSqlSource = configuration.getLanguageRegistry().getDefaultDriver().createSqlSource(
                configuration, addSqlItem, Object.class);
        // The id given here is the one sqlSession.insert uses to find this statement.
        MappedStatement addMS = new MappedStatement.Builder(configuration, addMSId, addSqlSource, SqlCommandType.INSERT).build();
        configuration.addMappedStatement(addMS);
    }

    private static void addDelStatement(Configuration configuration, String delMSId) {
        SqlSource delSqlSource = configuration.getLanguageRegistry().getDefaultDriver().createSqlSource(
                configuration, delSqlItem, Object.class);
        // Registered under the id that doDelete passes to sqlSession.delete.
        MappedStatement delMS = new MappedStatement.Builder(configuration, delMSId, delSqlSource, SqlCommandType.DELETE).build();
        configuration.addMappedStatement(delMS);
    }
}
