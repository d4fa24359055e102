/*
 * Uses the Druid parser to read a MySQL statement, records the tables it touches on an
 * SQLExplainInfo, and rewrites the statement text so parameter placeholders carry the column they
 * are compared with. For each condition with an unknown value, checkHasName locates the column and
 * operator in the text, then afterInferAndReplace swaps the next "item" after that spot for the
 * column's rendering. Each rewrite feeds the next search, so all lookups run on the progressively
 * edited text. getSourceSql then normalizes placeholder braces and passes the text through
 * ReplaceUtils before the result is stored.
 */
package com.belvatro.cloudstack.explain.util;

import com.alibaba.druid.sql.SQLUtils;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.visitor.SchemaStatVisitor;
import com.alibaba.druid.stat.TableStat;
import com.belvatro.cloudstack.explain.domain.SQLExplainInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 功能描述: SQL解析处理工具类
 */
public class SqlParserUtils {

    public static void parserAndReplaceSql(SQLExplainInfo explainInfo, String sql) throws Exception {
        String dbType = "mysql";
        List<SQLStatement> stmtList = SQLUtils.parseStatements(sql, dbType);
        // Only the first parsed statement is analysed; an empty statement list makes get(0) throw.
        SQLStatement stmt = stmtList.get(0);
        SchemaStatVisitor statVisitor = SQLUtils.createSchemaStatVisitor(dbType);
        stmt.accept(statVisitor);

        Set<String> tableSet = new HashSet<>();
        for (TableStat.Name name : statVisitor.getTables().keySet()) {
            tableSet.add(name.getName());
        }
        explainInfo.setTableSet(tableSet);

        for(TableStat.Condition condition : statVisitor.getConditions()) {
            // Only conditions whose first value is null are rewritten; conditions with no values
            // are skipped.
            if (!condition.getValues().isEmpty() && condition.getValues().get(0) == null) {
                String tableName = condition.getColumn().getTable();
                String operator = condition.getOperator();
                String columnName = condition.getColumn().getName();

                // If the visitor has aliases but none maps to this table, the list is empty and
                // the condition is skipped.
                List<String> aliasList = getAliasList(tableName, statVisitor.getAliasMap());
                for (String aliasName : aliasList) {
                    String positionItem;
                    // 如果别名不存在或者存在一个默认是空字符串的时候，应该去掉前缀
                    if (aliasList.size() <= 1) {
                        // With a single alias the list has exactly one entry, so the bare column
                        // name is searched instead of alias.column.
                        positionItem = columnName;
                    } else {
                        positionItem = aliasName + "." + columnName;
                    }
                    // The visitor's rendering of the column becomes the replacement text for the
                    // placeholder.
                    String replaceItem = condition.getColumn().toString();
                    // Searches the current, possibly already rewritten, text, so positions stay
                    // consistent with earlier replacements.
                    Map<String,Object> checkMap = checkHasName(sql, positionItem, operator);
                    boolean checkResult = Boolean.parseBoolean(checkMap.get("checkResult").toString());
                    if (checkResult) {
                        Integer checkPosition = Integer.parseInt(checkMap.get("positionIndex").toString());
                        Map<String, Object> resultMap = afterInferAndReplace(replaceItem, sql, positionItem, checkPosition, operator);
                        sql = resultMap.get("sourceSql").toString();
                    }
                }
            }
        }

        // Runs once, after every condition has been processed.
        sql = getSourceSql(sql);
        explainInfo.setSourceSql(sql);
    }


    /**
     *  功能描述: 根据原始的SQL,获取最终的传入SQL
     * @param sourceSqlValue
     * @return
     */
    private static String getSourceSql(String sourceSqlValue) {
        // Both @{ and #{ openings become #{, then every closing brace, with one trailing # if
        // present, becomes "}# ".
        sourceSqlValue = sourceSqlValue.replaceAll("[#@]\\{","#{");
        sourceSqlValue = sourceSqlValue.replaceAll("\\}#?", "}# ");

        // The ReplaceUtils passes run in this fixed order on the normalized text.
        sourceSqlValue = ReplaceUtils.replaceLimitForNumber(sourceSqlValue);
        sourceSqlValue = ReplaceUtils.replaceLikeParam(sourceSqlValue);
        sourceSqlValue = ReplaceUtils.replaceLikeForParam(sourceSqlValue);
        sourceSqlValue = ReplaceUtils.replaceInParam(sourceSqlValue);
        // Every remaining literal "item", including one inside a longer word, becomes "unknown".
        sourceSqlValue = sourceSqlValue.replaceAll("item", "unknown");
        return sourceSqlValue;
    }

    /**
     * 功能描述: 获取真正唯一的位置后，再使用item尝试替换，替换从0开始的绝对下标开始算
     *
     * @param sourceSql
     * @param positionItem
     * @param positionIndex
     * @return
     */
    private static Map<String, Object> afterInferAndReplace(String replaceItem, String sourceSql, String positionItem, Integer positionIndex, String operator) {

        // Re-finds the name from the confirmed start so position lands just past it; the returned
        // positionIndex is not read by the caller.
        int index = sourceSql.indexOf(positionItem, positionIndex);
        int position = index + positionItem.length();
        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put("positionIndex", position);

        String checkStr = sourceSql.substring(position).trim();
        if (checkStr.toLowerCase().startsWith(operator.toLowerCase())) {
            String headerStr = sourceSql.substring(0, position);
            String endStr = sourceSql.substring(position);
            // Only when the operator still follows the name is the first "item" after it replaced;
            // text before the name is never changed.
            endStr = endStr.replaceFirst("item", replaceItem);
            resultMap.put("sourceSql", headerStr + endStr);
        } else {
            resultMap.put("sourceSql", sourceSql);
        }
        return resultMap;
    }

    /**
     * 功能描述: 检查是否包含这样的一个字段，并且返回它的下标，如果找不到，那么就找不到吧，意思是没有这个字段给我们去赋值
     *
     * @param sql
     * @param checkName
     * @param operator
     * @return
     */
    private static Map<String, Object> checkHasName(String sql, String checkName, String operator) {
        Map<String, Object> resultMap = new HashMap<>();
        // index tracks the absolute offset in the original string while sql is cut shorter each
        // round. Example: "a = 1 and a = #{x}" with name a and operator =: the first a is followed
        // by a literal, so index moves to 3; the a inside "and" gives 6, then 7; the next a gives
        // 10 and is followed by #, so 10 is returned.
        int index = 0;
        if (sql.contains(checkName)) {
            while (sql.contains(checkName)) {
                int tmpIndex = sql.indexOf(checkName);
                index += tmpIndex;
                // 还没到达下一次循环时，前面的非数字的字符串
                sql = sql.substring(tmpIndex + checkName.length());
                // 这里会遇到两个问题，已经解决，一个是含有符号，因为有可能含有大于号和小于号，一个是无法传递到下一次循环，直至找到最终的结果
                if (sql.trim().toLowerCase().startsWith(operator.toLowerCase())) {
                    // 找对了，如果找的接口不是in，那就检查接下来的接口是不是都是#{
                    int operatorIndex = sql.toLowerCase().indexOf(operator.toLowerCase());
                    sql = sql.substring(operatorIndex + operator.length());
                    // For in, the operator match alone is enough; any other operator also needs
                    // the value to start with # or $.
                    if (operator.toLowerCase().equals("in")) {
                        resultMap.put("positionIndex", index);
                        break;
                    }
                    else if (sql.trim().toLowerCase().startsWith("#") || sql.trim().toLowerCase().startsWith("$")) {
                        resultMap.put("positionIndex", index);
                        break;
                    } else {
                        // Adds the name, the spaces before the operator and the operator itself so
                        // index matches the start of the cut string again.
                        index += checkName.length() + operatorIndex + operator.length();
                    }
                } else {
                    index += checkName.length();
                }
            }
            // The loop ends without a position once no further occurrence remains.
            if (!resultMap.containsKey("positionIndex")) {
                resultMap.put("checkResult", false);
                return resultMap;
            }
            resultMap.put("checkResult", true);
            return resultMap;
        } else {
            resultMap.put("checkResult", false);
            return resultMap;
        }
    }

    /**
     * Returns every alias key whose mapped table equals tableName; with a null or empty alias map
     * the table name itself is the only entry.
     */
    private static List<String> getAliasList(String tableName, Map<String,String> aliasMap) {
        List<String> aliasList = new ArrayList<>();
        if (aliasMap != null && !aliasMap.isEmpty()) {
            for (Map.Entry<String, String> entry : aliasMap.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                if (value != null && value.equals(tableName)) {
                    aliasList.add(key);
                }
            }
            return aliasList;
        } else {
            aliasList.add(tableName);
            return aliasList;
        }
    }

}
