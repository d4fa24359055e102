/*
 * Reads private fields of MyBatis dynamic-SQL nodes by reflection, so callers can walk a mapper's
 * parsed tag tree. It reaches the test string and body of an if, the child list of a mixed node,
 * the body of a where, the text of a static node, and the branches of a choose. Each method checks
 * the node's type with instanceof first and throws a RuntimeException naming the actual class if
 * it does not match. It then makes the field accessible and returns the field's value with no copy
 * made here.
 */
package com.belvatro.cloudstack.explain.util;

import java.lang.reflect.Field;
import java.util.List;

import org.apache.ibatis.scripting.xmltags.ChooseSqlNode;
import org.apache.ibatis.scripting.xmltags.IfSqlNode;
import org.apache.ibatis.scripting.xmltags.MixedSqlNode;
import org.apache.ibatis.scripting.xmltags.SqlNode;
import org.apache.ibatis.scripting.xmltags.StaticTextSqlNode;
import org.apache.ibatis.scripting.xmltags.TrimSqlNode;
import org.apache.ibatis.scripting.xmltags.WhereSqlNode;

/**
 * 解析SqlNode.
 * 
 *
 */
public class SqlNodeUtils {
	/**
	 * 解析sqlNodeItem的test表达式.
	 * 
	 * @param sqlNodeItem
	 * @return
	 * @throws NoSuchFieldException
	 * @throws IllegalAccessException
	 */
	public static String getIfSqlNodeTestExpress(SqlNode sqlNodeItem) throws NoSuchFieldException, IllegalAccessException {
		// A null item fails instanceof, and the message then calls getClass on it, so null raises
		// a NullPointerException rather than this RuntimeException.
		if (!(sqlNodeItem instanceof IfSqlNode)) {
            throw new RuntimeException("sqlNodeItem is "+ sqlNodeItem.getClass() +" ,not for IfSqlNode!");
        }

        Field test = IfSqlNode.class.getDeclaredField("test");
        test.setAccessible(true);
        // The test text is returned unevaluated; for example, "id != null" comes back as that same
        // string.
        String testValue = (String) test.get(sqlNodeItem);
        return testValue;
	}
	
	/**
	 * 解析sqlNodeItem为MixedSqlNode.
	 * 
	 * @param sqlNodeItem
	 * @return
	 * @throws NoSuchFieldException
	 * @throws IllegalAccessException
	 */
	public static MixedSqlNode getIfMixedSqlNodeContents(SqlNode sqlNodeItem) throws NoSuchFieldException, IllegalAccessException {
		 if (!(sqlNodeItem instanceof IfSqlNode)) {
	            throw new RuntimeException("sqlNodeItem is "+ sqlNodeItem.getClass() +" ,not for IfSqlNode!");
	        }
		 
        // The reflective lookup is repeated on each call, because nothing is cached.
        Field contents = IfSqlNode.class.getDeclaredField("contents");
        contents.setAccessible(true);
        //只可能是MixedSqlNode
        MixedSqlNode mixedSqlNode = (MixedSqlNode) contents.get(sqlNodeItem);
        
        return mixedSqlNode;
	}
	
	/**
     * 获得MixedSqlNode里的内容List.
     * @param sqlNodeItem
     * @return
     * @throws NoSuchFieldException
     * @throws IllegalAccessException
     */
    public static List<SqlNode> getMixedSqlNodeContents(SqlNode sqlNodeItem) throws NoSuchFieldException, IllegalAccessException{
        if(!(sqlNodeItem instanceof MixedSqlNode)){
            throw new RuntimeException("sqlNodeItem is "+ sqlNodeItem.getClass() +" ,not for MixedSqlNode!");
        }

        //contents
        Field contents = MixedSqlNode.class.getDeclaredField("contents");
        contents.setAccessible(true);
        // The list comes back as the node's own field value, so adding or removing items in it
        // edits the parsed tree.
        List<SqlNode> mixedList = (List<SqlNode>) contents.get(sqlNodeItem);

        return mixedList;
    }
	
	/**
     * 获得WhereSqlNode里的MixedSqlNode.
     * 
     * @param sqlNodeItem
     * @return
     * @throws NoSuchFieldException
     * @throws IllegalAccessException
     */
    public static MixedSqlNode getWhereMixedSqlNodeContents(SqlNode sqlNodeItem) throws NoSuchFieldException, IllegalAccessException{
        if (!(sqlNodeItem instanceof WhereSqlNode)) {
            throw new RuntimeException("sqlNodeItem is "+ sqlNodeItem.getClass() +" ,not for WhereSqlNode!");
        }

        // WhereSqlNode inherits contents from TrimSqlNode, and getDeclaredField does not search
        // superclasses, so the lookup names TrimSqlNode.
        Field contents = TrimSqlNode.class.getDeclaredField("contents");
        contents.setAccessible(true);
        // The cast assumes the where body is a MixedSqlNode; any other node type makes it throw
        // ClassCastException.
        MixedSqlNode mixedSqlNode = (MixedSqlNode) contents.get(sqlNodeItem);
        return mixedSqlNode;
    }
    
    /**
     * 通用解析StaticTextSqlNode.
     * 
     * @param sqlNodeItem
     * @return
     * @throws NoSuchFieldException
     * @throws IllegalAccessException
     */
    public static String getStaticTextSqlNodeValue(SqlNode sqlNodeItem) throws NoSuchFieldException, IllegalAccessException{
        if(!(sqlNodeItem instanceof StaticTextSqlNode)){
            throw new RuntimeException("sqlNodeItem is "+ sqlNodeItem.getClass() +" ,not for StaticTextSqlNode!");
        }

        Field text = StaticTextSqlNode.class.getDeclaredField("text");
        text.setAccessible(true);
        // The text is returned exactly as stored, with its white space and any placeholders left
        // untouched.
        String value = (String) text.get(sqlNodeItem);
        return value;
    }

    /**
     * 解析ChooseSqlNode的defaultSqlNode.
     * @param sqlNodeItem
     * @return
     * @throws NoSuchFieldException
     * @throws IllegalAccessException
     */
    public static MixedSqlNode getChooseDefaultSqlNode(SqlNode sqlNodeItem) throws NoSuchFieldException, IllegalAccessException{
        if(!(sqlNodeItem instanceof ChooseSqlNode)){
            throw new RuntimeException("sqlNodeItem is "+ sqlNodeItem.getClass() +" ,not for ChooseSqlNode!");
        }
        Field defaultSqlNode = ChooseSqlNode.class.getDeclaredField("defaultSqlNode");
        defaultSqlNode.setAccessible(true);
        // If the field holds null, the cast still succeeds and null is returned, so callers must
        // allow for it.
        MixedSqlNode mixedSqlNode = (MixedSqlNode) defaultSqlNode.get(sqlNodeItem);
        return mixedSqlNode;
    }

    /**
     * 解析ChooseSqlNode的ifSqlNodes.
     * 
     * @param sqlNodeItem
     * @return
     * @throws NoSuchFieldException
     * @throws IllegalAccessException
     */
    public static List<SqlNode> getChooseIfSqlNodes(SqlNode sqlNodeItem) throws NoSuchFieldException, IllegalAccessException{
        if(!(sqlNodeItem instanceof ChooseSqlNode)){
            throw new RuntimeException("sqlNodeItem is "+ sqlNodeItem.getClass() +" ,not for ChooseSqlNode!");
        }
        Field ifSqlNodes = ChooseSqlNode.class.getDeclaredField("ifSqlNodes");
        ifSqlNodes.setAccessible(true);
        // The returned list is the node's own, in stored order, with no copy made here.
        List<SqlNode> list = (List<SqlNode>) ifSqlNodes.get(sqlNodeItem);
        return list;
    }
}
