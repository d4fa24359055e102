/*
 * Audits MyBatis mapper XML by parsing it outside a running application and turning each statement
 * into SQL that can be explained. A caller sets the connection and mapper-directory properties,
 * then calls init(). init builds a data source when explaining is enabled, parses every file into
 * a fresh Configuration whose alias registry falls back to CloudstackTypeHandler, and collects the
 * statements by id. invokeAudit expands each statement into fragment lists: raw SQL becomes one
 * list, and dynamic SQL goes through BuildSqlProcessor. invokeExplain joins each list, drops lists
 * whose test expressions fail the OGNL check, parses a placeholder form, builds an executable form
 * with parameters set to 0, and runs EXPLAIN on SELECTs.
 */
package com.belvatro.cloudstack.explain.processor;

import com.alibaba.druid.pool.DruidDataSource;
import com.belvatro.cloudstack.explain.domain.CloudstackTypeAliasRegistry;
import com.belvatro.cloudstack.explain.domain.ParseStatusEnum;
import com.belvatro.cloudstack.explain.domain.SQLExplainInfo;
import com.belvatro.cloudstack.explain.domain.SqlFragment;
import com.belvatro.cloudstack.explain.domain.SqlItem;
import com.belvatro.cloudstack.explain.domain.XMLMapperBuilder;
import com.belvatro.cloudstack.explain.util.ReplaceUtils;
import com.belvatro.cloudstack.explain.util.SqlNodeUtils;
import com.belvatro.cloudstack.explain.util.SqlParserUtils;
import com.belvatro.cloudstack.explain.util.SqlSourceUtils;
import com.shangou.cdl.client.config.DbConfigManager;
import com.shangou.cdl.client.group.SGroupDataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.UUID;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.apache.ibatis.builder.MapperBuilderAssistant;
import org.apache.ibatis.builder.xml.XMLMapperEntityResolver;
import org.apache.ibatis.executor.ErrorContext;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.SqlCommandType;
import org.apache.ibatis.mapping.SqlSource;
import org.apache.ibatis.parsing.XPathParser;
import org.apache.ibatis.scripting.defaults.RawSqlSource;
import org.apache.ibatis.scripting.xmltags.DynamicSqlSource;
import org.apache.ibatis.scripting.xmltags.MixedSqlNode;
import org.apache.ibatis.scripting.xmltags.SqlNode;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.type.TypeAliasRegistry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuditProcessor {

    private final static Logger logger = LoggerFactory.getLogger(AuditProcessor.class);

    /**
     * Direct JDBC settings; when url and username are both non-blank they take precedence over the
     * cdl settings.
     */
    private String url;

    private String username;

    private String password;

    /**
     * Group data-source settings, used only when the direct url or username is blank and all five
     * cdl values are non-blank.
     */
    private String cdlAppId;

    private String cdlAppKey;

    private String cdlAppName;

    private String cdlEnv;

    private String cdlGroupName;

    /**
     * Directories whose plain files are parsed as mapper XML. It must be set before init, which
     * iterates it without a null check.
     */
    private List<String> mapperLocations;

    /**
     * Gates both building a data source in initDatasource and running EXPLAIN; when false, only
     * parsing and SQL rewriting happen.
     */
    private boolean executeExplain;

    private Configuration configuration;

    /**
     * Replaced by initDatasource whenever executeExplain is true, so a value given through
     * setDataSource is kept only when explaining is off.
     */
    private DataSource dataSource;

    public void setUrl(String url) {
        this.url = url;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setCdlAppId(String cdlAppId) {
        this.cdlAppId = cdlAppId;
    }

    public void setCdlAppKey(String cdlAppKey) {
        this.cdlAppKey = cdlAppKey;
    }

    public void setCdlAppName(String cdlAppName) {
        this.cdlAppName = cdlAppName;
    }

    public void setCdlEnv(String cdlEnv) {
        this.cdlEnv = cdlEnv;
    }

    public void setCdlGroupName(String cdlGroupName) {
        this.cdlGroupName = cdlGroupName;
    }

    public void setMapperLocations(List<String> mapperLocations) {
        this.mapperLocations = mapperLocations;
    }

    public void setExecuteExplain(boolean executeExplain) {
        this.executeExplain = executeExplain;
    }

    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * Runs the whole audit and returns one SqlItem per distinct statement id; a parse failure in
     * any file aborts the call with a RuntimeException naming that file.
     */
    public List<SqlItem> init() throws Exception {
        initDatasource();
        configuration = new Configuration();
        // The wrapper copies the default aliases. It is put into the configuration by reflection
        // before any file is parsed, so the aliases in every mapper resolve through it.
        TypeAliasRegistry cloudstackAliasRegistry = new CloudstackTypeAliasRegistry(configuration.getTypeAliasRegistry());
        // 修改typeHandler
        Field typeAliasRegistryField = Configuration.class.getDeclaredField("typeAliasRegistry");
        typeAliasRegistryField.setAccessible(true);
        typeAliasRegistryField.set(configuration, cloudstackAliasRegistry);

        Map<String, MappedStatement> mappedStatementMap = new HashMap<>();
        Map<String, InputStream> mapperLocationMap = getMapperLocationMap();
        for (Map.Entry<String, InputStream> mapperLocation : mapperLocationMap.entrySet()) {
            String key = mapperLocation.getKey();
            InputStream value = mapperLocation.getValue();
            try {
                // Each file gets its own assistant, with the file path passed as the resource;
                // that path later appears as the SqlItem's sqlFile.
                MapperBuilderAssistant builderAssistant = new MapperBuilderAssistant(configuration, key);
                XPathParser parser = new XPathParser(value, true, configuration.getVariables(), new XMLMapperEntityResolver());
                XMLMapperBuilder mapperBuilder = new XMLMapperBuilder(configuration, parser, builderAssistant, configuration.getSqlFragments(), key);
                mapperBuilder.parse();
            } catch (Exception e) {
                throw new RuntimeException("Failed to parse mapping resource: '" + key + "'", e);
            } finally {
                // Runs on both success and failure: it clears the MyBatis thread-local error
                // context so the next file starts clean, and closes this file's stream.
                ErrorContext.instance().reset();
                value.close();
            }
            logger.debug("Parsed mapper file: '" + key + "'");
        }
        // Read once all files are parsed, so a statement that refers to a later file is complete.
        // The configuration's statement map also holds entries that are not MappedStatement,
        // so only real statements are kept, each id once, the first wins.
        for (Object mappedStatement : configuration.getMappedStatements().toArray()) {
            if (mappedStatement instanceof MappedStatement) {
                MappedStatement statement = (MappedStatement) mappedStatement;
                if (!mappedStatementMap.containsKey(statement.getId())) {
                    mappedStatementMap.put(statement.getId(), statement);
                }
            }
        }
        return invokeAudit(mappedStatementMap);
    }

    /**
     * Builds one SqlItem per statement, in whatever order the HashMap iterates, so the output
     * order is not fixed.
     */
    private List<SqlItem> invokeAudit(Map<String, MappedStatement> mappedStatementMap) throws Exception {
        List<SqlItem> sqlItemList = new ArrayList<>();
        for (Map.Entry<String, MappedStatement> entry : mappedStatementMap.entrySet()) {
            MappedStatement statement = entry.getValue();
            SqlItem sqlItem = new SqlItem();
            sqlItem.setSqlMethod(statement.getId());
            sqlItem.setSqlFile(statement.getResource());
            sqlItem.setCmdType(statement.getSqlCommandType().name());
            sqlItemList.add(sqlItem);

            // Each value is one fragment list that forms one SQL variant; the keys only need to be
            // distinct.
            Map<String, List<SqlFragment>> sqlFragmentMap = new HashMap<>();

            SqlSource sqlSource = statement.getSqlSource();
            if (sqlSource instanceof RawSqlSource) {
                String sqlValue = SqlSourceUtils.getRawSqlSourceSql(sqlSource);
                SqlFragment sqlFragment = new SqlFragment();
                sqlFragment.setValue(sqlValue);
                sqlFragment.setSourceValue(sqlValue);
                // A raw source has no dynamic parts, so its whole SQL becomes one fragment, used
                // as both the executed and the source value, under a random key.
                sqlFragmentMap.put(UUID.randomUUID().toString(), Arrays.asList(sqlFragment));
            } else if (sqlSource instanceof DynamicSqlSource) {
                // The dynamic root node is private, so it is read by reflection; the cast assumes
                // the root is a MixedSqlNode.
                Field rootSqlNode = DynamicSqlSource.class.getDeclaredField("rootSqlNode");
                rootSqlNode.setAccessible(true);
                MixedSqlNode sqlNode = (MixedSqlNode) rootSqlNode.get(sqlSource);
                List<SqlNode> sqlNodeList = SqlNodeUtils.getMixedSqlNodeContents(sqlNode);

                // The same frontList and fragment map are handed to buildSql for every top-level
                // node, in order.
                List<String> frontList = new ArrayList<>();
                for (SqlNode sqlNodeItem : sqlNodeList) {
                    BuildSqlProcessor.buildSql(sqlNodeItem, sqlFragmentMap, frontList);
                }
            }
            // Sources of any other kind leave the map empty, which gives the item an empty explain
            // list.
            invokeExplain(sqlItem, sqlFragmentMap);
        }
        return sqlItemList;
    }

    /**
     * 进行sql explain
     *
     * @param sqlItem 待处理sql项
     */
    private void invokeExplain(SqlItem sqlItem, Map<String, List<SqlFragment>> sqlFragmentMap) {
        // Attached before the loop so the item carries a list even when every variant is dropped.
        List<SQLExplainInfo> explainInfoList = new ArrayList<>();
        sqlItem.setExplainInfoList(explainInfoList);
        for (List<SqlFragment> list : sqlFragmentMap.values()) {
            SQLExplainInfo explainInfo = new SQLExplainInfo();
            explainInfo.setFragmentList(list);
            // 开始进行sql执行
            // The fragments are joined with a space, as MyBatis joins them.
            StringJoiner buffer = new StringJoiner(" ");
            StringJoiner sourceBuffer = new StringJoiner(" ");
            List<String> expressionList = new ArrayList<>();
            for (SqlFragment sqlFragment : list) {
                buffer.add(sqlFragment.getValue());
                // Test expressions from all fragments are pooled and checked together.
                if (sqlFragment.getTestList() != null) {
                    expressionList.addAll(sqlFragment.getTestList());
                }
                sourceBuffer.add(sqlFragment.getSourceValue());
            }
            try {
                // 检查表达式是否合法
                if (!expressionList.isEmpty()) {
                    // A failed check drops the whole variant without recording it; an exception
                    // from the check is only logged, and the variant is kept.
                    if (!OgnlProcessor.checkBatchExpression(expressionList)) {
                        logger.warn("drop sql fragment:" + sourceBuffer.toString());
                        continue;
                    }
                }
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }

            // 处理解析部分sql
            String sourceSqlValue = sourceBuffer.toString();
            // The source form puts an #{item} placeholder in place of parameters, while the
            // executed form below uses 0.
            sourceSqlValue = ReplaceUtils.doReplaceParam(sourceSqlValue, "#{item}");
            sourceSqlValue = ReplaceUtils.replaceLikeParam(sourceSqlValue);
            try {
                SqlParserUtils.parserAndReplaceSql(explainInfo, sourceSqlValue);
                explainInfo.setParseStatus(ParseStatusEnum.SUCCESS.getCode());
            } catch (Exception e) {
                logger.error("sql解析错误,但仍然记录这个sql, sourceSql:" + sourceSqlValue + " error detail:" + e.getMessage(), e);
                // On parse failure the variant is still recorded, with a source SQL built by
                // getUnknowSourceSql and a failure status.
                explainInfo.setSourceSql(getUnknowSourceSql(sourceBuffer.toString(), sqlItem));
                explainInfo.setParseStatus(ParseStatusEnum.FAILURE.getCode());
            }

            // 处理执行部分sql
            String sqlValue = buffer.toString();
            sqlValue = ReplaceUtils.replaceLimitParam(sqlValue);
            // 按照limit #{id}, #{page_size} 排除掉带有_like的参数替换
            sqlValue = ReplaceUtils.replaceLikeParam(sqlValue);
            // 将所有其他类型参数全部替换为0
            sqlValue = ReplaceUtils.doReplaceParam(sqlValue, "0");

            explainInfo.setInvokeSql(sqlValue);
            // 开始执行explain
            if (executeExplain && sqlItem.getCmdType().equals(SqlCommandType.SELECT.name())) {
                ExplainProcessor.invokeExplain(dataSource, sqlItem, sqlValue, explainInfo);
            }
            // Added whether or not EXPLAIN ran, so every variant that passed the expression check
            // appears.
            explainInfoList.add(explainInfo);
        }
    }

    /**
     * Builds the recorded source SQL for a variant that could not be parsed: each parameter is
     * rewritten to #{unknown}#, and the limit and like clauses are rewritten by ReplaceUtils.
     */
    private String getUnknowSourceSql(String sourceSqlValue, SqlItem sqlItem) {
        sourceSqlValue = ReplaceUtils.doReplaceParam(sourceSqlValue, "#{unknown}#");
        sourceSqlValue = ReplaceUtils.replaceLimitForNumber(sourceSqlValue);
        sourceSqlValue = ReplaceUtils.replaceLikeParam(sourceSqlValue);
        sourceSqlValue = ReplaceUtils.replaceLikeForParam(sourceSqlValue);

        if ((sqlItem.getCmdType().equalsIgnoreCase("insert") || sqlItem.getCmdType().equalsIgnoreCase("update"))
                && sourceSqlValue.toLowerCase().contains("where")) {
            int index = sourceSqlValue.toLowerCase().indexOf("where");
            String firstStr = sourceSqlValue.substring(0, index);
            String secondStr = sourceSqlValue.substring(index, sourceSqlValue.length());
            sourceSqlValue = firstStr + secondStr;
        }

        return sourceSqlValue;
    }

    /**
     * Maps each file path, formed as the location plus "/" plus the file name, to an open stream;
     * init closes each stream after parsing it.
     */
    private Map<String, InputStream> getMapperLocationMap() throws IOException {
        Map<String, InputStream> mapperLocationMap = new HashMap<>();
        for (String mapperLocation : mapperLocations) {
            File mapperDir = new File(mapperLocation);
            // Locations that are missing or are not directories are skipped without any message.
            if (mapperDir.exists() && mapperDir.isDirectory()) {
                // Every file is opened, non-XML files included, and subdirectories are skipped;
                // duplicate keys keep the later stream.
                for (File mapperFile : mapperDir.listFiles(File::isFile)) {
                    InputStream inputStream = new FileInputStream(mapperFile);
                    String mapperFileName = mapperLocation + "/" + mapperFile.getName();
                    mapperLocationMap.put(mapperFileName, inputStream);
                }
            }
        }
        return mapperLocationMap;
    }

    private void initDatasource() throws Exception {
        // Nothing is built when explaining is off, which leaves dataSource as the caller set it.
        if (executeExplain) {
            if (StringUtils.isNotBlank(url) && StringUtils.isNotBlank(username)) {
                DruidDataSource druidDataSource = new DruidDataSource();
                druidDataSource.setUrl(url);
                druidDataSource.setUsername(username);
                druidDataSource.setPassword(password);
                // Direct connection pool capped at 10 active connections; the password is passed
                // as is and may be blank.
                druidDataSource.setMaxActive(10);

                dataSource = druidDataSource;
            } else if (StringUtils.isNotBlank(cdlAppId) && StringUtils.isNotBlank(cdlAppKey)
                    && StringUtils.isNotBlank(cdlAppName) && StringUtils.isNotBlank(cdlEnv)
                    && StringUtils.isNotBlank(cdlGroupName)) {
                DbConfigManager configManager = new DbConfigManager();
                configManager.setAppId(cdlAppId);
                configManager.setAppKey(cdlAppKey);
                configManager.setAppName(cdlAppName);
                configManager.setEnv(cdlEnv);
                // The config manager is initialised before it is handed to the group data source.
                configManager.init();

                // 初始化db配置
                SGroupDataSource groupDataSource = new SGroupDataSource();
                groupDataSource.setGroupName(cdlGroupName);
                groupDataSource.setDbConfigManager(configManager);
                groupDataSource.init();

                dataSource = groupDataSource;
            } else {
                // If explaining is enabled but neither configuration is complete, init stops here
                // before any mapper is parsed.
                throw new RuntimeException("db config not right!");
            }
        }
    }

}
