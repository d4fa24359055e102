/*
 * Turns MyBatis dynamic-SQL tags into SqlFragment entries kept in per-key lists of a shared map.
 * processForeach reads a foreach tag's private open, close, separator and contents fields by
 * reflection. It then appends one fixed two-item fragment to every list in the map.
 * processWhereFlag works on fragments already in those lists, rewriting each list's first where
 * marker and the fragment after it. Both methods change the lists in fragmentMap in place.
 */
package com.belvatro.cloudstack.explain.util;

import com.belvatro.cloudstack.explain.domain.SqlFragment;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.ibatis.scripting.xmltags.ForEachSqlNode;
import org.apache.ibatis.scripting.xmltags.MixedSqlNode;
import org.apache.ibatis.scripting.xmltags.SqlNode;

/**
 * Holds only static helpers and has no fields.
 */
public class ProcessUtils {
	
	/**
	 * 处理foreach.
	 * 
	 * @param sqlNodeItem
	 * @param fragmentMap
	 * @param frontList
	 * @throws Exception
	 */
    public static void processForeach(SqlNode sqlNodeItem, Map<String, List<SqlFragment>> fragmentMap, List<String> frontList) throws Exception{
        //open
        Field openField = ForEachSqlNode.class.getDeclaredField("open");
        // The foreach fields are private in MyBatis, so each one must be made accessible;
        // getDeclaredField throws NoSuchFieldException if the loaded class has no field of that
        // name.
        openField.setAccessible(true);
        // No type check comes first, so Field.get throws IllegalArgumentException when sqlNodeItem
        // is not a ForEachSqlNode.
        String openStr = (String) openField.get(sqlNodeItem);

        //close
        Field closeField = ForEachSqlNode.class.getDeclaredField("close");
        closeField.setAccessible(true);
        String closeStr = (String) closeField.get(sqlNodeItem);

        //separator
        Field separatorField = ForEachSqlNode.class.getDeclaredField("separator");
        separatorField.setAccessible(true);
        // without a separator attribute the items are joined with nothing
        String separatorStr = StringUtils.defaultString((String) separatorField.get(sqlNodeItem));

        //contents
        Field contentsField = ForEachSqlNode.class.getDeclaredField("contents");
        contentsField.setAccessible(true);
        //只可能是MixedSqlNode
        MixedSqlNode contentsSqlNode = (MixedSqlNode) contentsField.get(sqlNodeItem);

        //拼接
        //只有StaticTextSqlNode需要拼接
        List<SqlNode> contentsList = SqlNodeUtils.getMixedSqlNodeContents(contentsSqlNode);
        StringBuffer contentBuffer = new StringBuffer();
        for(SqlNode tmpSqlNode : contentsList){
        	// Each contents node must be a StaticTextSqlNode; any other kind makes
        	// getStaticTextSqlNodeValue throw, which ends the whole call.
        	contentBuffer.append(SqlNodeUtils.getStaticTextSqlNodeValue(tmpSqlNode));
        }
        
        //foreach 变为2个动态参数 (0),[${index},${item.***}],....
        //这里固定foreach的内容为(0,1)
        StringBuffer buffer = new StringBuffer();
        StringBuffer sourceBuffer = new StringBuffer();
        // An empty or null open means no brackets were given. The value then gets its own round
        // brackets, close is not used, and the source keeps only the item text. Example: separator
        // "," and no open give the value "(0,1)".
        if (StringUtils.isEmpty(openStr)) {
            buffer.append("(");
            buffer.append("0");
            buffer.append(separatorStr);
            buffer.append("1");
            buffer.append(")");

            sourceBuffer.append(contentBuffer.toString());
        } else {
            // Example: open "(", close ")", separator "," and contents "#{item}" give the value
            // "(0,1)" and the source "(#{item})".
            buffer.append(openStr);
            buffer.append("0");
            buffer.append(separatorStr);
            buffer.append("1");
            buffer.append(closeStr);

            sourceBuffer.append(openStr);
            sourceBuffer.append(contentBuffer.toString());
            sourceBuffer.append(closeStr);
        }

        SqlFragment sqlFragment = new SqlFragment();
        sqlFragment.setValue(buffer.toString());
        sqlFragment.setSourceValue(sourceBuffer.toString());
        sqlFragment.setTestList(frontList);
        sqlFragment.setFlag("in");

        for(List<SqlFragment> list : fragmentMap.values()){
            // Each list receives its own clone rather than the same instance, and an empty map
            // gets nothing added.
            list.add(sqlFragment.clone());
        }
    }

    /**
     * 处理where标签.
     * 标签后面第一个非空字符串：如果是and为开头的，则去掉，如果是以or开头的，则去掉
     * @param fragmentMap
     */
    public static void processWhereFlag(Map<String, List<SqlFragment>> fragmentMap){
        // Each list is handled on its own, and only its first where-flagged fragment is acted on,
        // since both branches break.
        for(List<SqlFragment> list : fragmentMap.values()){
            for(int i = 0; i < list.size(); i++){
                SqlFragment sqlFragment = list.get(i);
                // The null check keeps fragments that have no flag from failing on equals.
                if (sqlFragment.getFlag() != null && sqlFragment.getFlag().equals("where")) {
                	// A where marker that is not the last fragment is kept and rewritten; a last
                	// one has nothing after it to filter and is dropped.
                	if (i < (list.size()-1)) {
                		//修改为flag为where
                		sqlFragment.setValue("where");
                		sqlFragment.setSourceValue("where");
                		
                		//如果后面为and开头的则去掉，
                		//如果后面为or开头，则去掉
                		SqlFragment nextSqlFragment = list.get(i+1);
                		// The leading and / or is checked case-insensitively; only when it is
                		// stripped is the next fragment rewritten, with its newlines removed.
                		String checkValue = nextSqlFragment.getValue().replaceAll("\\n", "").trim();
                		// only an and / or that is a word of its own, followed by white space
                		if (checkValue.matches("(?is)and\\s.*")) {
                			// Example: "\n  AND id = #{id}" becomes "AND id = #{id}" after newline
                			// removal and trim. The first AND is then replaced by a space, giving
                			// "  id = #{id}".
                			checkValue = checkValue.replaceFirst("(?i)and", " ");
                			nextSqlFragment.setValue(checkValue);
                			nextSqlFragment.setSourceValue(checkValue);
						} else if (checkValue.matches("(?is)or\\s.*")) {
							checkValue = checkValue.replaceFirst("(?i)or", " ");
                			nextSqlFragment.setValue(checkValue);
                			nextSqlFragment.setSourceValue(checkValue);
						}
                        // The break is also reached when there is no and or or to strip, in which
                        // case the next fragment is left unchanged.
                        break;
					} else {
						//where后面没有东西，直接去掉where。
						list.remove(i);
						break;
					}
                }
            }
        }
    }
}
