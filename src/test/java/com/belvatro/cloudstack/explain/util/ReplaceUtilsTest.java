/*
 * Checks how ReplaceUtils rewrites placeholders: limit values, like wildcards, in-lists, and the
 * general swap of #{...}, ${...} and ? for a given value.
 */
package com.belvatro.cloudstack.explain.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

public class ReplaceUtilsTest {

    @Test
    public void replacesLimitParametersBeforeTheOthers() {
        // Limit parameters become 1 first; doReplaceParam would otherwise give them the same 0 as
        // every other placeholder.
        String sql = ReplaceUtils.replaceLimitParam("select * from t where a = #{a1} limit #{offset}, ?");
        assertEquals("select * from t where a = #{a1} limit 1, 1", sql);
        assertEquals("select * from t where a = 0 limit 1, 1", ReplaceUtils.doReplaceParam(sql, "0"));
    }

    @Test
    public void replacesLikeWildcards() {
        // The quoted % wildcards around a like placeholder are stripped, and replaceLikeForParam
        // then marks it as *{name}* with a trailing space.
        assertEquals("select * from t where name like #{name}", ReplaceUtils.replaceLikeParam("select * from t where name like \"%\"#{name}\"%\""));
        assertEquals("select * from t where name like *{name}* ", ReplaceUtils.replaceLikeForParam("select * from t where name like #{name}"));
    }

    @Test
    public void marksTheFirstInListParameter() {
        // Only a placeholder inside in ( ) is wrapped as ##{id}## plus a space; a plain equality
        // stays as it is.
        assertEquals("select * from t join u where id in (##{id}## )", ReplaceUtils.replaceInParam("select * from t join u where id in (#{id})"));
        assertEquals("select * from t where id = #{id}", ReplaceUtils.replaceInParam("select * from t where id = #{id}"));
    }

    @Test
    public void replacesPlaceholders() {
        assertEquals("a = 0 and b = 0 and c = 0 and d = 0", ReplaceUtils.doReplaceParam("a = #{ab} and b = ? and c = ${c.d} and d = #{ id }", "0"));
        // Underscored names and a jdbcType attribute inside the braces are replaced whole, as are
        // the spaced name and ? above.
        assertEquals("e = 0 and f = 0 and g = 0", ReplaceUtils.doReplaceParam("e = #{a} and f = #{user_name} and g = #{id, jdbcType=BIGINT}", "0"));
        assertEquals("select item limit #{number}", ReplaceUtils.replaceLimitForNumber("select item limit #{item}"));
    }
}
