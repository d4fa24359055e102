/*
 * Registers the elements of one parsed mapper document into a shared MyBatis Configuration in a
 * fixed order: sql fragments, then result maps, then select, insert, update and delete statements,
 * so a statement finds this file's fragments and maps already in place. The fragment map comes
 * from the caller, so fragments from every file built with the same map collect in it. The
 * resource is recorded as loaded only after its statements are handled.
 */
package com.belvatro.cloudstack.explain.domain;

import java.util.Collections;
import java.util.Map;

import org.apache.ibatis.builder.BaseBuilder;
import org.apache.ibatis.builder.IncompleteElementException;
import org.apache.ibatis.builder.MapperBuilderAssistant;
import org.apache.ibatis.builder.ResultMapResolver;
import org.apache.ibatis.builder.xml.XMLStatementBuilder;
import org.apache.ibatis.parsing.XNode;
import org.apache.ibatis.parsing.XPathParser;
import org.apache.ibatis.session.Configuration;

/**
 * Reads one mapper file for the audit: its sql fragments, its result maps (by id and type only, as
 * no result columns are audited) and its statements. Elements that refer to ones not parsed yet
 * are kept incomplete in the configuration, which completes them once all files are parsed.
 */
public class XMLMapperBuilder extends BaseBuilder {

    private final XPathParser parser;

    private final MapperBuilderAssistant builderAssistant;

    private final Map<String, XNode> sqlFragments;

    private final String resource;

    public XMLMapperBuilder(Configuration configuration, XPathParser parser, MapperBuilderAssistant builderAssistant,
                            Map<String, XNode> sqlFragments, String resource) {
        super(configuration);
        this.parser = parser;
        this.builderAssistant = builderAssistant;
        this.sqlFragments = sqlFragments;
        this.resource = resource;
    }

    public void parse() {
        XNode context = parser.evalNode("/mapper");
        // Must precede the loops, because each id below is qualified with this namespace: id
        // "columns" under "test.OrderMapper" becomes "test.OrderMapper.columns".
        builderAssistant.setCurrentNamespace(context.getStringAttribute("namespace"));
        for (XNode sqlNode : context.evalNodes("sql")) {
            // A second fragment with the same qualified id replaces the first.
            sqlFragments.put(builderAssistant.applyCurrentNamespace(sqlNode.getStringAttribute("id"), false), sqlNode);
        }
        for (XNode resultMapNode : context.evalNodes("resultMap")) {
            // Passes no discriminator and an empty mapping list, so only the id, type, extends and
            // autoMapping attributes are registered.
            ResultMapResolver resolver = new ResultMapResolver(builderAssistant, resultMapNode.getStringAttribute("id"),
                    resolveClass(resultMapNode.getStringAttribute("type")), resultMapNode.getStringAttribute("extends"),
                    null, Collections.emptyList(), resultMapNode.getBooleanAttribute("autoMapping"));
            try {
                resolver.resolve();
            } catch (IncompleteElementException e) {
                configuration.addIncompleteResultMap(resolver);
            }
        }
        for (XNode statementNode : context.evalNodes("select|insert|update|delete")) {
            XMLStatementBuilder statementBuilder = new XMLStatementBuilder(configuration, builderAssistant, statementNode, null);
            try {
                // Throws IncompleteElementException when an include or result map it needs is not
                // registered yet, as when it comes from a file parsed later.
                statementBuilder.parseStatementNode();
            } catch (IncompleteElementException e) {
                configuration.addIncompleteStatement(statementBuilder);
            }
        }
        configuration.addLoadedResource(resource);
    }
}
