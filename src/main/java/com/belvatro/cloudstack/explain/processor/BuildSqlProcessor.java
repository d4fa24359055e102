/*
 * Expands a MyBatis dynamic SQL node tree into every combination of static SQL text it can
 * produce. The combinations are held in a map whose values are branches (ordered fragment lists)
 * under random UUID keys. buildSql recurses over the tree and changes the caller's map in place:
 * static text is appended to each branch, an if node doubles the branches, and a choose node
 * replaces them with one set per alternative. Each fragment records the if-test expressions in
 * force where it was found, passed down as the front list, while where and foreach nodes are
 * finished by ProcessUtils.
 */
package com.belvatro.cloudstack.explain.processor;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.belvatro.cloudstack.explain.domain.SqlFragment;
import com.belvatro.cloudstack.explain.util.ProcessUtils;
import com.belvatro.cloudstack.explain.util.SqlNodeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.ibatis.scripting.xmltags.ChooseSqlNode;
import org.apache.ibatis.scripting.xmltags.ForEachSqlNode;
import org.apache.ibatis.scripting.xmltags.IfSqlNode;
import org.apache.ibatis.scripting.xmltags.MixedSqlNode;
import org.apache.ibatis.scripting.xmltags.SqlNode;
import org.apache.ibatis.scripting.xmltags.StaticTextSqlNode;
import org.apache.ibatis.scripting.xmltags.WhereSqlNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>解析生成可执行的sql片段处理器</p>
 *
 */
public class BuildSqlProcessor {
    private static final Logger logger = LoggerFactory.getLogger(BuildSqlProcessor.class);

    /**
     * 解析生成可执行sql
     *
     * @param sqlNode sql解析树
     * @param fragmentMap sql片段
     * @param frontList 前置条件
     */
    public static void buildSql(SqlNode sqlNode, Map<String, List<SqlFragment>> fragmentMap, List<String> frontList) throws Exception {
        // The branches as they stand before the body is built represent the test failing, so they
        // are cloned first. The body then goes into the live branches with the test added to a new
        // front list, leaving the caller's list untouched. Example: one branch [A] and a body B
        // give [A, B] and [A].
        if (sqlNode instanceof IfSqlNode) {
            String testExpress = SqlNodeUtils.getIfSqlNodeTestExpress(sqlNode);
            List<String> newFrontList = new ArrayList<String>();
            newFrontList.addAll(frontList);
            newFrontList.add(testExpress);
            MixedSqlNode mixedSqlNode = SqlNodeUtils.getIfMixedSqlNodeContents(sqlNode);
            List<SqlNode> sqlNodeList = SqlNodeUtils.getMixedSqlNodeContents(mixedSqlNode);

            Map<String, List<SqlFragment>> otherBranchFragment = new HashMap<String, List<SqlFragment>>();
            // With an empty map nothing is cloned, so an if at the very start yields only the
            // branch that contains its body.
            for (List<SqlFragment> list : fragmentMap.values()) {
                List<SqlFragment> otherBranchList = new ArrayList<SqlFragment>();
                for (SqlFragment sqlFragment : list) {
                    otherBranchList.add(sqlFragment.clone());
                }
                otherBranchFragment.put(UUID.randomUUID().toString(), otherBranchList);
            }

            for (SqlNode sqlNodeItem : sqlNodeList) {
                buildSql(sqlNodeItem, fragmentMap, newFrontList);
            }
            // The clones are added after the body is built so the body never reaches them, and
            // fresh UUID keys keep them from overwriting live branches.
            fragmentMap.putAll(otherBranchFragment);
        } else if (sqlNode instanceof StaticTextSqlNode) {
            String value = SqlNodeUtils.getStaticTextSqlNodeValue(sqlNode);

            if (checkValue(value)) {
                SqlFragment sqlFragment = new SqlFragment();
                sqlFragment.setValue(value);
                sqlFragment.setSourceValue(value);
                sqlFragment.setTestList(frontList);
                // The first non-blank text creates the only branch. Later text is appended as a
                // separate clone to each branch, so no two branches share this fragment object.
                if (fragmentMap.size() == 0) {
                    List<SqlFragment> fragmentList = new ArrayList<SqlFragment>();
                    fragmentList.add(sqlFragment);
                    fragmentMap.put(UUID.randomUUID().toString(), fragmentList);
                } else {
                    for (List<SqlFragment> list : fragmentMap.values()) {
                        list.add(sqlFragment.clone());
                    }
                }
            }
        } else if (sqlNode instanceof WhereSqlNode) {
            MixedSqlNode mixedSqlNode = SqlNodeUtils.getWhereMixedSqlNodeContents(sqlNode);
            List<SqlNode> mixedList = SqlNodeUtils.getMixedSqlNodeContents(mixedSqlNode);

            // One marker instance goes at the end of every branch before the where body is built,
            // so the body's fragments follow it. The map, markers included, then goes to
            // ProcessUtils.processWhereFlag.
            SqlFragment whereFlagFragment = new SqlFragment();
            whereFlagFragment.setFlag("where");
            for (List<SqlFragment> list : fragmentMap.values()) {
                list.add(whereFlagFragment);
            }

            for (SqlNode mixedNode : mixedList) {
                buildSql(mixedNode, fragmentMap, frontList);
            }

            ProcessUtils.processWhereFlag(fragmentMap);
        } else if (sqlNode instanceof ForEachSqlNode) {
            ProcessUtils.processForeach(sqlNode, fragmentMap, frontList);
        } else if (sqlNode instanceof ChooseSqlNode) {
            SqlNode defaultSqlNode = SqlNodeUtils.getChooseDefaultSqlNode(sqlNode);
            List<SqlNode> ifSqlNodes = SqlNodeUtils.getChooseIfSqlNodes(sqlNode);

            // The JSON round-trips give deep copies, so building the otherwise cannot touch the
            // caller's branches or front list.
            Map<String, List<SqlFragment>> defaultFragmentMap = JSON.parseObject(JSON.toJSONString(fragmentMap), new TypeReference<Map<String, List<SqlFragment>>>() {});
            List<String> defaultFrontList = JSON.parseArray(JSON.toJSONString(frontList), String.class);
            // Without an otherwise the copies stay as the branches were before the choose.
            if (defaultSqlNode != null) {
                buildSql(defaultSqlNode, defaultFragmentMap, defaultFrontList);
            }

            List<List<SqlFragment>> ifFragmentList = new ArrayList<List<SqlFragment>>();
            // Each when node is built on its own copy, since a choose applies only one of them.
            for (SqlNode sqlNodeItem : ifSqlNodes) {
                Map<String, List<SqlFragment>> whenFragmentMap = JSON.parseObject(JSON.toJSONString(fragmentMap), new TypeReference<Map<String, List<SqlFragment>>>() {});
                List<String> ifFrontList = JSON.parseArray(JSON.toJSONString(frontList), String.class);
                buildSql(sqlNodeItem, whenFragmentMap, ifFrontList);
                // Branches from all when nodes are pooled. MyBatis builds each when as an if node,
                // so each when also yields an unchanged copy of the prior branches.
                ifFragmentList.addAll(whenFragmentMap.values());
            }

            Map<String, List<SqlFragment>> chooseFragmentMap = new HashMap<String, List<SqlFragment>>();
            for (List<SqlFragment> sqlFragmentList : defaultFragmentMap.values()) {
                chooseFragmentMap.put(UUID.randomUUID().toString(), sqlFragmentList);
            }

            // Pooled branches whose JSON matches a pre-choose branch are dropped. Example: prior
            // [A], an otherwise D and whens W1 and W2 give [A, D], [A, W1] and [A, W2], and the
            // two unchanged [A] copies are dropped.
            Set<String> fragmentSet = new HashSet<String>();
            for (List<SqlFragment> sqlFragmentList : fragmentMap.values()) {
                fragmentSet.add(JSON.toJSONString(sqlFragmentList));
            }
            for (List<SqlFragment> sqlFragmentList : ifFragmentList) {
                if (!fragmentSet.contains(JSON.toJSONString(sqlFragmentList))) {
                    chooseFragmentMap.put(UUID.randomUUID().toString(), sqlFragmentList);
                }
            }

            // The caller's map object is kept and refilled rather than replaced, since the caller
            // holds the reference.
            fragmentMap.clear();
            fragmentMap.putAll(chooseFragmentMap);
        } else if (sqlNode instanceof MixedSqlNode) {
            List<SqlNode> nodeList = SqlNodeUtils.getMixedSqlNodeContents(sqlNode);
            for (SqlNode sqlNodeItem : nodeList) {
                buildSql(sqlNodeItem, fragmentMap, frontList);
            }
        } else {
            // Any other node type adds nothing to the branches.
            logger.warn("no process " + sqlNode.getClass().toString());
        }
    }

    /**
     * Returns false for text that is empty once newline characters are removed and the rest is
     * trimmed.
     */
    private static boolean checkValue (String value) {
        // The pattern matches line feeds only, and trim removes carriage returns and spaces at the
        // ends. So "\n  \r\n" yields false.
        String checkValue = value.replaceAll("\\n", "");
        checkValue = checkValue.trim();
        if (StringUtils.isEmpty(checkValue)) {
            return false;
        } else {
            return true;
        }
    }
}
