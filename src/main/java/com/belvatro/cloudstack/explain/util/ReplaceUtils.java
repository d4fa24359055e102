/*
 * Rewrites SQL text by string and regex replacement, so that wildcards, in lists, like arguments
 * and limit arguments are marked, removed or replaced. Each method takes a whole statement and
 * returns a new string, leaving it unchanged when its keyword or pattern is absent. The methods
 * keep no state. replaceLimitParam is the only one that calls another method, passing
 * doReplaceParam the tail of the statement from limit onward.
 */
package com.belvatro.cloudstack.explain.util;

/**
 * sql替换.
 * 
 *
 */
public class ReplaceUtils {

	/**
	 * 将模糊搜索"%"替换为空白.
	 * 
	 * @param sqlValue
	 * @return
	 */
	public static String replaceLikeParam(String sqlValue) {
		// The search looks for the three characters quote, percent, quote, and every such
		// occurrence is then removed at once.
		int likeIndex = sqlValue.indexOf("\"%\"");
		if (likeIndex > 0) {
			sqlValue = sqlValue.replaceAll("\"%\"", "");
		}
		return sqlValue;
	}
	
	/**
	 * 将in中的参数替换为"##".
	 * 
	 * @param sqlValue
	 * @return
	 */
    public static String replaceInParam(String sqlValue){
        //(1)以in开头
    	String tmpSql = sqlValue;
    	int subIndex = 0;
    	
    	// The loop walks each "in" found case-insensitively, cutting tmpSql past each match while
    	// subIndex keeps that match's offset in the full sqlValue.
    	while (tmpSql.toLowerCase().contains("in")) {
    		int index = tmpSql.toLowerCase().indexOf("in");
    		tmpSql = tmpSql.substring(index+2);
    		subIndex += index;
    		
    		//2.in 后面以(开头
            if (tmpSql.trim().startsWith("(")) {
            	//SQL中可能存在in(),这里需要判断所有参数是否在in的参数中
                int closeIndex = tmpSql.indexOf(")");
                
                //3.替换
                String headStr = sqlValue.substring(0, subIndex);
                // endStr starts at the "in" itself, so the split keeps the keyword on the right
                // side.
                String endStr = sqlValue.substring(subIndex);
                
                int endBeginIndex = endStr.indexOf("#{");
                if (endBeginIndex > 0) {
					// Example: "id in (#{a})" gives closeIndex 6 within " (#{a})" and
					// endBeginIndex 4 within "in (#{a})". The placeholder is therefore marked, and
					// "id in (##{a}## )" is returned.
					if (endBeginIndex < closeIndex) {
						//可以替换
						endStr = endStr.replaceFirst("#?\\{", "##{");
						endStr = endStr.replaceFirst("}#?", "}## ");
						
						return headStr + endStr;
					}
				}
                
                // This returns the statement unchanged and stops at the first "in" followed by a
                // bracket, so later in keywords are not examined.
                return headStr + endStr;
            }
    		
    		// Adding the two characters of "in" keeps subIndex aligned with the start of tmpSql
    		// within sqlValue.
    		subIndex += 2;
		}
    	
    	return sqlValue;
    }

    /**
     * 将feild中有like的参数替换为*，忽略like的feild参数.
     * @param sqlValue
     * @return
     */
    public static String replaceLikeForParam(String sqlValue){
        // Only the first "like", found case-insensitively, is used.
        int index = sqlValue.toLowerCase().indexOf("like");
        if(index > 0){
            String headerStr = sqlValue.substring(0, index + 4);
            String endStr = sqlValue.substring(index + 4, sqlValue.length());

            // Example: "name like #{name}" splits after "like", and the two replacements give
            // "name like *{name}* ".
            endStr = endStr.replaceFirst("[#@]\\{", "*{");
            endStr = endStr.replaceFirst("\\}#?", "}* ");

            return headerStr + endStr;
            
        }


        return sqlValue;
    }

    /**
     * 替换limit中的参数，用于分页.
     * @param sqlValue
     * @return
     */
    public static String replaceLimitParam(String sqlValue){
        // Every placeholder from the first "limit" onward, found case-insensitively, is set to 1.
        // Example: "... limit #{start}, #{size}" becomes "... limit 1, 1".
        int limitIndex = sqlValue.toLowerCase().indexOf("limit");
        if(limitIndex > 0){
            String prefix = sqlValue.substring(0, limitIndex);
            String subfix = sqlValue.substring(limitIndex);

            subfix = doReplaceParam(subfix, "1");

            sqlValue = prefix + subfix;


        }

        return sqlValue;
    }



    /**
     * 替换一些其他类型为数字.
     * 
     * @param sqlValue
     * @return
     */
    public static String replaceLimitForNumber(String sqlValue){
        int index = sqlValue.toLowerCase().indexOf("limit");
        if(index > 0){
            String headerStr = sqlValue.substring(0, index);
            String endStr = sqlValue.substring(index, sqlValue.length());
            //替换
            endStr = endStr.replaceAll("item", "number");

            return headerStr + endStr;

        }

        return sqlValue;
    }

    /**
     * 通配符替换.
     * 
     * @param sqlValue
     * @param replaceValue
     * @return
     */
    public static String doReplaceParam(String sqlValue, String replaceValue){
        // A placeholder starts with a letter or underscore, followed by letters, digits,
        // underscores, dots, commas, equals signs or spaces, so "#{a}", "#{page_size}",
        // "#{id, jdbcType=BIGINT}" and any "?" are matched.
        return sqlValue.replaceAll("[#$]\\{ ?[a-zA-Z_]{1}[a-zA-Z0-9_.,= ]*}|\\?", replaceValue);
    }
}
