/*
 * Decides whether a batch of OGNL boolean expressions can all be true at once by trying concrete
 * parameter values. checkBatchExpression first runs every expression through doParse. doParse
 * walks the syntax tree and records candidate values in one shared map keyed by parameter: 0 and 1
 * for bare or negated flags, the compared constant and its neighbours for comparisons, and
 * placeholder lists for size() checks. buildContent then turns those candidates into every
 * possible combination, each as a root map. Each expression is evaluated against each combination
 * after checkExpressionNode has vetted its nodes, and the answer is true as soon as one
 * combination makes every expression true.
 */
package com.belvatro.cloudstack.explain.processor;

import com.alibaba.fastjson.JSON;
import com.belvatro.cloudstack.explain.domain.OgnlContent;
import com.belvatro.cloudstack.explain.util.OgnlUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import ognl.ASTAnd;
import ognl.ASTChain;
import ognl.ASTConst;
import ognl.ASTMethod;
import ognl.ASTProperty;
import ognl.DefaultClassResolver;
import ognl.Node;
import ognl.Ognl;
import ognl.OgnlOps;
import ognl.SimpleNode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ognl表达式处理器
 */
public class OgnlProcessor {

    private static final Logger logger = LoggerFactory.getLogger(OgnlProcessor.class);

    /**
     * Returns true only if some generated combination satisfies every expression in the list, so
     * the expressions act as if joined by and. For example, ["a > 1", "a < 3"] records a with the
     * candidates 0, 1, 2, 3 and 4, and succeeds on a = 2.
     */
    public static boolean checkBatchExpression(List<String> expressionList) throws Exception {
        // 有序map：普通参数名先于属性链(以{开头)组合，属性链的list取值不会被普通取值覆盖
        Map<String, OgnlContent> paramMap = new TreeMap<>();
        // Parsing here happens outside any try block, so an expression OGNL cannot parse makes the
        // whole call throw instead of returning false. In natural String order '{' (code point
        // 123) sorts after ASCII letters and digits, which is what places chain keys behind plain
        // names.
        for (String expression : expressionList) {
            parseExpression(expression, paramMap);
        }

        // 生成表达式校验内容
        List<Map<String, Object>> contentList = buildContent(paramMap);

        // Stays false unless a passing combination is found, so an empty combination list (no
        // recorded parameters) yields false.
        boolean checkResult = false;

        for (Map<String, Object> item : contentList) {
            // Each combination map is both the OGNL root and the base of the default context, so a
            // property name in an expression reads the matching key of that map.
            Map context = Ognl.createDefaultContext(item, new DefaultClassResolver());
            boolean expressCheckResult = true;
            for (String expression : expressionList) {
                // 一些表达式可能无法用ognl表达式执行的需要进行判断处理
                boolean result;
                try {
                    // Every expression is reparsed and rechecked for each combination. A forbidden
                    // node makes checkExpressionNode throw, and that exception, like any
                    // evaluation error, lands in the catch and counts as false.
                    Object node = Ognl.parseExpression(expression);
                    checkExpressionNode((Node) node);
                    Object value = Ognl.getValue(node, context, item);
                    result = evaluateBoolean(value);
                } catch (Exception e) {
                    // 表达式执行有误的当做不通过
                    result = false;
                }
                // The first false expression ends this combination early, since all of them must
                // hold.
                if (!result) {
                    expressCheckResult = result;
                    break;
                }
            }

            // One combination that passes every expression is enough, so the outer search stops
            // here.
            if (expressCheckResult) {
                checkResult = expressCheckResult;
                break;
            }
        }

        return checkResult;
    }

    /**
     * 校验表达式节点，只允许对参数数据本身的取值、比较和方法调用，
     * 不允许静态调用、构造对象、赋值、变量引用、动态求值以及获取Class
     *
     * @param node 表达式节点
     */
    private static void checkExpressionNode(Node node) {
        // Node types are matched by their exact fully qualified class name, which reaches node
        // classes this file does not import.
        String nodeName = node.getClass().getName();
        if (nodeName.equals("ognl.ASTStaticMethod") || nodeName.equals("ognl.ASTStaticField")
                || nodeName.equals("ognl.ASTCtor") || nodeName.equals("ognl.ASTEval")
                || nodeName.equals("ognl.ASTAssign") || nodeName.equals("ognl.ASTVarRef")) {
            throw new IllegalArgumentException("Unsupported expression node: " + nodeName);
        }
        // A getClass() call is refused by method name wherever it appears in the tree, whatever
        // its target.
        if (node instanceof ASTMethod && "getClass".equals(((ASTMethod) node).getMethodName())) {
            throw new IllegalArgumentException("Unsupported expression method: getClass");
        }
        // A property whose name child is not a literal ASTConst is refused, as is the literal name
        // class. Properties with no children skip this test.
        if (node instanceof ASTProperty && node.jjtGetNumChildren() > 0) {
            Node nameNode = node.jjtGetChild(0);
            if (!(nameNode instanceof ASTConst) || "class".equals(String.valueOf(((ASTConst) nameNode).getValue()))) {
                throw new IllegalArgumentException("Unsupported expression property");
            }
        }
        // Recursion covers every descendant, so a forbidden node anywhere in the tree rejects the
        // whole expression.
        for (int i = 0; i < node.jjtGetNumChildren(); i++) {
            checkExpressionNode(node.jjtGetChild(i));
        }
    }

    /**
     * Maps an OGNL result to pass or fail: a Boolean as it is, a Number true when non-zero, and
     * anything else true when non-null, so an empty string or empty list counts as true.
     */
    private static boolean evaluateBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            // The number is rebuilt from its text as a BigDecimal, so 0 and 0.0 are both false and
            // 0.5 is true. Text that BigDecimal rejects, such as NaN, throws, and the caller turns
            // that into false.
            return new BigDecimal(String.valueOf(value)).compareTo(BigDecimal.ZERO) != 0;
        }
        return value != null;
    }

    /**
     * 通过参数映射构造待验证的数据
     *
     * @param paramMap 参数值映射
     * @return 组装好的数据
     */
    private static List<Map<String, Object>> buildContent(Map<String, OgnlContent> paramMap) {
        // Starts empty so the first doBuildContent call seeds it with one empty map. Each entry
        // then multiplies the list by its candidate count: a with {0, 1} and b with {4, 5, 6} give
        // 2 × 3 = 6 maps. An entry with no candidates, or an empty paramMap, leaves the list
        // empty.
        List<Map<String, Object>> contentList = new ArrayList<>();
        for (Map.Entry<String, OgnlContent> entry : paramMap.entrySet()) {
            // The returned list replaces the previous one. Entries are combined in the map's
            // iteration order, which for the TreeMap from checkBatchExpression is sorted key
            // order.
            contentList = doBuildContent(entry, contentList);
        }
        return contentList;
    }

    /**
     * 将当前参数的每个可能取值与之前已生成的每条数据组合，生成新的数据集合
     *
     * @param entry 参数取值情况
     * @param oldList 之前已处理的数据
     * @return 处理好的数据
     */
    private static List<Map<String, Object>> doBuildContent(Map.Entry<String, OgnlContent> entry, List<Map<String, Object>> oldList) {
        String key = entry.getKey();
        OgnlContent value = entry.getValue();
        // Seeding with one empty map lets each of the first parameter's candidates start a fresh
        // combination. The map is added to the caller's list, which on the first call is the list
        // buildContent created.
        if (oldList.isEmpty()) {
            Map<String, Object> map = new HashMap<>();
            oldList.add(map);
        }
        List<Map<String, Object>> itemList = new ArrayList<>();
        // Keys starting with { or [ are JSON text made by toParamKey for property chains. They are
        // parsed back into their nested shape and filled in by setBox, while any other key is a
        // plain root name.
        if (key.startsWith("{") || key.startsWith("[")) {
            Map<String, Object> keyMap = JSON.parseObject(key, Map.class);
            for (Map<String, Object> contentMap : oldList) {
                for (Object valueItem : value.getParamMayRealSet()) {
                    Map<String, Object> keyItemMap = JSON.parseObject(JSON.toJSONString(keyMap), Map.class);
                    // Each combination is a deep copy made by a JSON round trip. Nested maps that
                    // setBox writes for one candidate therefore never appear in another
                    // combination built from the same old map.
                    Map<String, Object> contentItemMap = JSON.parseObject(JSON.toJSONString(contentMap), Map.class);
                    setBox(keyItemMap, contentItemMap, valueItem);
                    itemList.add(contentItemMap);
                }
            }
        } else {
            for (Map<String, Object> contentMap : oldList) {
                for (Object valueItem : value.getParamMayRealSet()) {
                    // A plain key overwrites whatever the copied map held under that name.
                    Map<String, Object> contentItemMap = JSON.parseObject(JSON.toJSONString(contentMap), Map.class);
                    contentItemMap.put(key, valueItem);
                    itemList.add(contentItemMap);
                }
            }
        }
        return itemList;
    }

    /**
     * 按参数对象的层级结构递归设值，如 {a:{b:{c:{}}}}，最内层的key赋值为mayValue
     *
     * @param keyMap 参数对象
     * @param contentMap 表达式存在同一层级中的值
     * @param mayValue value
     */
    private static void setBox(Map<String, Object> keyMap, Map<String, Object> contentMap, Object mayValue) {
        // Walks the chain shape level by level. For example, keyMap {"a":{"b":{"c":{}}}} with an
        // empty contentMap creates maps for a and b and sets c to mayValue. If contentMap already
        // holds a map under a, that map is reused, so sibling keys written by earlier entries
        // survive.
        for (String keyItem : keyMap.keySet()) {
            Object keyValue = keyMap.get(keyItem);
            // 已有的值或当前层级不是map时（如list），直接用mayValue覆盖
            if (contentMap.get(keyItem) instanceof Map && keyValue instanceof Map) {
                Object itemValue = contentMap.get(keyItem);
                setBox((Map) keyValue, (Map) itemValue, mayValue);
            } else {
                // An empty map marks the last link of a chain and a list marks a size() link; both
                // receive mayValue, which for size() checks is a placeholder list of the wanted
                // length. A non-map value already stored here, such as a 0 or 1 from a plain flag
                // entry, is replaced by a new map when the chain goes deeper.
                if (keyValue instanceof Map) {
                    Map<String, Object> tmpMap = (Map) keyValue;
                    if (!tmpMap.keySet().isEmpty()) {
                        Map<String, Object> newTmpMap = new HashMap<>();
                        contentMap.put(keyItem, newTmpMap);
                        setBox((Map) keyValue, newTmpMap, mayValue);
                    } else {
                        contentMap.put(keyItem, mayValue);
                    }
                } else {
                    contentMap.put(keyItem, mayValue);
                }
            }
        }
    }

    /**
     * 单个表达式的处理，如果是参数本身取值相关的(如:!autoDoNotUse)，为该参数记录取值0和1
     *
     * @param expression 表达式内容
     * @param paramMap 用户存放参数和对应的值的可能性
     */
    private static void parseExpression(String expression, Map<String, OgnlContent> paramMap) throws Exception {
        // Only a top-level property, method, constant, chain or negation makes doParse return a
        // value; comparisons, and, and not register their own candidates and return null. For
        // example, the expression enabled returns "enabled", which then gets 0 and 1 so both truth
        // values are tried.
        SimpleNode ognlExpressObj = (SimpleNode) Ognl.parseExpression(expression);
        Object result = doParse(ognlExpressObj, paramMap);
        if (result != null) {
            String key = toParamKey(result);
            OgnlContent ognlContent = paramMap.get(key);
            if (ognlContent == null) {
                ognlContent = new OgnlContent();
                paramMap.put(key, ognlContent);
            }
            // The string labels are what processNode uses to tell whether a compared value was
            // already seen. The Integer values are what buildContent actually places in the
            // combination maps.
            ognlContent.addParamMaySet("0");
            ognlContent.addParamMaySet("1");
            ognlContent.addParamMayRealSet(0);
            ognlContent.addParamMayRealSet(1);
        }
    }

    /**
     * 实际递归处理表达式
     *
     * @param simpleNode 表达式解析节点
     * @param paramMap 参数名称和值的可能性集合
     * @return 如果是参数本身取值相关的(如:!autoDoNotUse)，需要返回参数名(如autoDoNotUse)
     */
    private static Object doParse(SimpleNode simpleNode, Map<String, OgnlContent> paramMap) throws Exception {
        // 不同类型的节点处理的时候存在差异，因此，有一些分支结构来分别处理各类ast节点
        if (simpleNode instanceof ASTAnd) {
            // ASTAnd 是一个逻辑节点，不直接包含具体元素，依次处理其子节点
            Node[] childrenNode = OgnlUtils.processASTAndNode(simpleNode);
            // Each operand registers its own candidates, and the and node itself returns null, so
            // a top-level and adds no 0/1 pair of its own.
            for (Node node : childrenNode) {
                doParse((SimpleNode) node, paramMap);
            }
        } else if (simpleNode.getClass().getName().equals("ognl.ASTNotEq")) {
            // A != comparison is matched by class name, and its operands go to processNode as
            // parameter/value pairs.
            Node[] childrenNode = OgnlUtils.processASTNotEqNode(simpleNode);
            processNode(childrenNode, paramMap, "ASTNotEq");
        } else if (simpleNode instanceof ASTProperty) {
            // 忽略掉ASTProperty 层级，直接处理其第一个子节点
            Node[] childrenNode = OgnlUtils.processASTPropertyNode(simpleNode);
            // Returns the parse of the first child, which is the property name taken from its
            // ASTConst. A property with no children falls through and returns null.
            for (Node node : childrenNode) {
                return doParse((SimpleNode) node, paramMap);
            }
        } else if (simpleNode instanceof ASTMethod) {
            // A method node yields whatever OgnlUtils reports for it; the chain branch compares
            // that result with "size".
            return OgnlUtils.processASTMethodNode(simpleNode);
        } else if (simpleNode instanceof ASTConst) {
            return OgnlUtils.processASTConstNode(simpleNode);
        } else if (simpleNode instanceof ASTChain) {
            // 将属性链转为嵌套的map，后接size()的属性转为list
            Node[] childrenNode = OgnlUtils.processASTChainNode(simpleNode);
            // mapChain is the returned root while invokeMapChain tracks the innermost container,
            // so each link nests inside the previous one. For example, user.name gives
            // {"user":{"name":{}}} and roles.size() gives {"roles":[]}.
            Map<String, Object> mapChain = new HashMap<>();
            Object invokeMapChain = mapChain;
            for (int i = 0; i < childrenNode.length; i++) {
                Node node = childrenNode[i];
                Object value = doParse((SimpleNode) node, paramMap);
                Node nextNode;
                // A property followed by a method call is handled as one step, and the index skips
                // past the method. Only size() turns the link into a list; after any other method
                // nothing is stored, and the next link nests in the same container.
                if (i < (childrenNode.length - 1) && ((nextNode = childrenNode[i + 1]) instanceof ASTMethod)) {
                    Object nextValue = doParse((SimpleNode) nextNode, paramMap);
                    if (nextValue.equals("size")) {
                        List list = new ArrayList();
                        ((Map) invokeMapChain).put(value.toString(), list);
                        // From here invokeMapChain is a List, so a further property link would be
                        // cast to Map and fail with ClassCastException; size() is expected to end
                        // the chain.
                        invokeMapChain = list;
                    }
                    // 跳过已处理的方法节点
                    i++;
                } else {
                    Map<String, Object> tmpMap = new HashMap<>();
                    ((Map) invokeMapChain).put(value.toString(), tmpMap);
                    invokeMapChain = tmpMap;
                }
            }
            return mapChain;
        } else if (simpleNode.getClass().getName().equals("ognl.ASTGreater")) {
            // ASTGreater 大于判断，取判断值-1、判断值、判断值+1
            Node[] childrenNode = OgnlUtils.processASTGreaterNode(simpleNode);
            // All five comparison kinds share processNode; only the identification method chosen
            // by the type string differs.
            processNode(childrenNode, paramMap, "ASTGreater");
        } else if (simpleNode.getClass().getName().equals("ognl.ASTGreaterEq")) {
            // ASTGreaterEq 大于等于判断，取判断值-1、判断值、判断值+1
            Node[] childrenNode = OgnlUtils.processASTGreaterEqNode(simpleNode);
            processNode(childrenNode, paramMap, "ASTGreaterEq");
        } else if (simpleNode.getClass().getName().equals("ognl.ASTLess")) {
            // ASTLess 小于判断，取判断值-1、判断值、判断值+1
            Node[] childrenNode = OgnlUtils.processASTLessNode(simpleNode);
            processNode(childrenNode, paramMap, "ASTLess");
        } else if (simpleNode.getClass().getName().equals("ognl.ASTLessEq")) {
            // ASTLessEq 小于等于判断，取判断值-1、判断值、判断值+1
            Node[] childrenNode = OgnlUtils.processASTLessEqNode(simpleNode);
            processNode(childrenNode, paramMap, "ASTLessEq");
        } else if (simpleNode.getClass().getName().equals("ognl.ASTEq")) {
            // ASTEq 等于判断，取判断值-1、判断值、判断值+1
            Node[] childrenNode = OgnlUtils.processASTEqNode(simpleNode);
            processNode(childrenNode, paramMap, "ASTEq");
        } else if (simpleNode.getClass().getName().equals("ognl.ASTNegate")) {
            // 负数节点，数字取负数，其他在子节点的值前加上负号
            Node[] childrenNode = OgnlUtils.processASTNegateNode(simpleNode);
            for (Node node : childrenNode) {
                Object value = doParse((SimpleNode) node, paramMap);
                // Returns on the first child. A number is negated by OgnlOps, so -5 parses to the
                // number -5, while a name yields the text "-" plus the name, for example "-count".
                return value instanceof Number ? OgnlOps.negate(value) : "-" + value;
            }
        } else if (simpleNode.getClass().getName().equals("ognl.ASTNot")) {
            // 取反节点，被取反的参数取值可能为0或1
            Node[] childrenNode = OgnlUtils.processASTNotNode(simpleNode);
            for (Node node : childrenNode) {
                // Uses the same 0/1 registration as parseExpression, so !flag tries flag as 0 and
                // as 1. A negated comparison returns null here and keeps only the candidates its
                // own branch registered.
                Object result = doParse((SimpleNode) node, paramMap);
                if (result != null) {
                    String key = toParamKey(result);
                    OgnlContent ognlContent = paramMap.get(key);
                    if (ognlContent == null) {
                        ognlContent = new OgnlContent();
                        paramMap.put(key, ognlContent);
                    }
                    ognlContent.addParamMaySet("0");
                    ognlContent.addParamMaySet("1");
                    ognlContent.addParamMayRealSet(0);
                    ognlContent.addParamMayRealSet(1);
                }
            }
        }

        return null;
    }

    /**
     * 通用的ast节点处理
     *
     * @param childrenNode 当前节点的字节点集合
     * @param paramMap 参数名称和值的可能性集合
     * @param type 节点类型
     */
    private static void processNode(Node[] childrenNode, Map<String, OgnlContent> paramMap, String type) throws Exception {
        // Children are read in pairs: index i is the parameter side and i + 1 is the compared
        // value. For count > 5 the key is "count" and the value is 5.
        for (int i = 0; i < childrenNode.length; i += 2) {
            Node firstNode = childrenNode[i];
            Node secondNode = childrenNode[i + 1];
            Object firstNodeValue = doParse((SimpleNode) firstNode, paramMap);
            Object secondNodeValue = doParse((SimpleNode) secondNode, paramMap);
            String firstNodeValueStr = toParamKey(firstNodeValue);
            // The compared value's JSON text becomes the label, so 5 and "5" get different labels,
            // and null becomes "null".
            String secondNodeValueStr = JSON.toJSONString(secondNodeValue);

            OgnlContent ognlContent = paramMap.get(firstNodeValueStr);
            if (ognlContent == null) {
                ognlContent = new OgnlContent();
                paramMap.put(firstNodeValueStr, ognlContent);
            }
            // 同一个判断值只记录一次可能的取值
            boolean addResult = ognlContent.addParamMaySet(secondNodeValueStr);
            if (addResult) {
                if (type.equals("ASTGreater")) {
                    identificationASTGreater(firstNodeValue, secondNodeValue, secondNodeValueStr, ognlContent);
                } else if (type.equals("ASTLess")) {
                    identificationASTLess(firstNodeValue, secondNodeValue, secondNodeValueStr, ognlContent);
                } else if (type.equals("ASTLessEq")) {
                    identificationASTLessEq(firstNodeValue, secondNodeValue, secondNodeValueStr, ognlContent);
                } else if (type.equals("ASTGreaterEq")) {
                    identificationASTGreaterEq(firstNodeValue, secondNodeValue, secondNodeValueStr, ognlContent);
                } else if (type.equals("ASTNotEq")) {
                    identificationASTNotEq(firstNodeValue, secondNodeValue, secondNodeValueStr, ognlContent);
                } else if (type.equals("ASTEq")) {
                    identificationASTEq(firstNodeValue, secondNodeValue, secondNodeValueStr, ognlContent);
                } else {
                    ognlContent.addParamMayRealSet(secondNodeValue);
                }
            }

        }
    }

    /**
     * 参数在paramMap中的key，以{或[开头的取值(属性链)转为json字符串
     *
     * @param value 参数节点的解析结果
     * @return key
     */
    private static String toParamKey(Object value) {
        // The HashMap text of a chain shape begins with {, which is how chains are told apart. It
        // is rewritten as JSON, so {a={b={}}} becomes {"a":{"b":{}}}, the form doBuildContent
        // parses back. Other values keep their toString text.
        String key = value.toString();
        if (key.startsWith("{") || key.startsWith("[")) {
            key = JSON.toJSONString(value);
        }
        return key;
    }

    /**
     * Builds a list of num placeholder objects, used as a collection whose size() is num. Zero or
     * a negative num gives an empty list, so size() > 0 yields lists of sizes 0, 0 and 1.
     */
    private static List accCollection(long num) {
        List list = new ArrayList();
        for (long i = 0; i < num; i++) {
            list.add(new Object());
        }
        return list;
    }

    /**
     * When the first top-level value of the chain map is a List, as for roles.size(), an Integer
     * or Long bound n records placeholder lists of sizes n - 1, n and n + 1, and the label is
     * retagged. Under such a chain, any other bound type records nothing, which can leave the key
     * without candidates. Otherwise age > 18 records 17, 18 and 19, and a non-numeric value is
     * recorded as it is.
     */
    private static void identificationASTGreater(Object firstNodeValue, Object secondNodeValue, String secondNodeValueStr, OgnlContent ognlContent) {
        if (firstNodeValue instanceof Map) {
            Map<String, Object> firstNodeMap = (Map) firstNodeValue;
            Object[] values = firstNodeMap.values().toArray(new Object[0]);
            if (values.length > 0 && values[0] instanceof List) {
                if (secondNodeValue instanceof Integer) {
                    Integer nodeValueInteger = (Integer) secondNodeValue;
                    // accCollection takes a long, so the int bound widens. For example,
                    // roles.size() > 2 records lists of 1, 2 and 3 placeholders.
                    ognlContent.addParamMayRealSet(accCollection(nodeValueInteger - 1));
                    ognlContent.addParamMayRealSet(accCollection(nodeValueInteger));
                    ognlContent.addParamMayRealSet(accCollection(nodeValueInteger + 1));
                    // After the swap the plain JSON text is no longer among the labels; the tagged
                    // form stands in its place.
                    ognlContent.removeParamMaySet(secondNodeValueStr);
                    ognlContent.addParamMaySet(secondNodeValueStr + "-" + "ognlGreater");
                } else if (secondNodeValue instanceof Long) {
                    Long nodeValueLong = (Long) secondNodeValue;
                    ognlContent.addParamMayRealSet(accCollection(nodeValueLong - 1));
                    ognlContent.addParamMayRealSet(accCollection(nodeValueLong));
                    ognlContent.addParamMayRealSet(accCollection(nodeValueLong + 1));
                    ognlContent.removeParamMaySet(secondNodeValueStr);
                    ognlContent.addParamMaySet(secondNodeValueStr + "-" + "ognlGreater");
                }
                return;
            }
        }
        // Integer bounds use int arithmetic, so the +1 neighbour of Integer.MAX_VALUE wraps to
        // Integer.MIN_VALUE. Long bounds stay in long arithmetic.
        if (secondNodeValue instanceof Integer) {
            Integer nodeValue = (Integer) secondNodeValue;
            ognlContent.addParamMayRealSet(nodeValue - 1);
            ognlContent.addParamMayRealSet(nodeValue);
            ognlContent.addParamMayRealSet(nodeValue + 1);
        } else if (secondNodeValue instanceof Long) {
            Long nodeValue = (Long) secondNodeValue;
            ognlContent.addParamMayRealSet(nodeValue - 1L);
            ognlContent.addParamMayRealSet(nodeValue);
            ognlContent.addParamMayRealSet(nodeValue + 1L);
        } else {
            ognlContent.addParamMayRealSet(secondNodeValue);
        }
    }

    /**
     * Records the same n - 1, n, n + 1 candidates as the greater-than case, since they also cover
     * both sides of <. Only the label tag differs: count < 10 gives 9, 10 and 11.
     */
    private static void identificationASTLess(Object firstNodeValue, Object secondNodeValue, String secondNodeValueStr, OgnlContent ognlContent) {
        if (firstNodeValue instanceof Map) {
            Map<String, Object> firstNodeMap = (Map) firstNodeValue;
            Object[] values = firstNodeMap.values().toArray(new Object[0]);
            if (values.length > 0 && values[0] instanceof List) {
                if (secondNodeValue instanceof Integer) {
                    Integer nodeValueInteger = (Integer) secondNodeValue;
                    ognlContent.addParamMayRealSet(accCollection(nodeValueInteger - 1));
                    ognlContent.addParamMayRealSet(accCollection(nodeValueInteger));
                    ognlContent.addParamMayRealSet(accCollection(nodeValueInteger + 1));
                    ognlContent.removeParamMaySet(secondNodeValueStr);
                    ognlContent.addParamMaySet(secondNodeValueStr + "-" + "ognlLess");
                } else if (secondNodeValue instanceof Long) {
                    Long nodeValueLong = (Long) secondNodeValue;
                    ognlContent.addParamMayRealSet(accCollection(nodeValueLong - 1));
                    ognlContent.addParamMayRealSet(accCollection(nodeValueLong));
                    ognlContent.addParamMayRealSet(accCollection(nodeValueLong + 1));
                    ognlContent.removeParamMaySet(secondNodeValueStr);
                    ognlContent.addParamMaySet(secondNodeValueStr + "-" + "ognlLess");
                }
                return;
            }
        }
        if (secondNodeValue instanceof Integer) {
            Integer nodeValue = (Integer) secondNodeValue;
            ognlContent.addParamMayRealSet(nodeValue - 1);
            ognlContent.addParamMayRealSet(nodeValue);
            ognlContent.addParamMayRealSet(nodeValue + 1);
        } else if (secondNodeValue instanceof Long) {
            Long nodeValue = (Long) secondNodeValue;
            ognlContent.addParamMayRealSet(nodeValue - 1);
            ognlContent.addParamMayRealSet(nodeValue);
            ognlContent.addParamMayRealSet(nodeValue + 1);
        }
        else {
            ognlContent.addParamMayRealSet(secondNodeValue);
        }
    }

    /**
     * Uses the same ±1 scheme with its own tag. For x <= 3, the values 2 and 3 pass and 4 fails,
     * so both outcomes are available to the search.
     */
    private static void identificationASTLessEq(Object firstNodeValue, Object secondNodeValue, String secondNodeValueStr,
                                                OgnlContent ognlContent) {
        if (firstNodeValue instanceof Map) {
            Map<String, Object> firstNodeMap = (Map) firstNodeValue;
            Object[] values = firstNodeMap.values().toArray(new Object[0]);
            if (values.length > 0 && values[0] instanceof List) {
                if (secondNodeValue instanceof Integer) {
                    Integer nodeValueInteger = (Integer) secondNodeValue;
                    ognlContent.addParamMayRealSet(accCollection(nodeValueInteger - 1));
                    ognlContent.addParamMayRealSet(accCollection(nodeValueInteger));
                    ognlContent.addParamMayRealSet(accCollection(nodeValueInteger + 1));
                    ognlContent.removeParamMaySet(secondNodeValueStr);
                    ognlContent.addParamMaySet(secondNodeValueStr + "-" + "ognlLessEq");
                } else if (secondNodeValue instanceof Long) {
                    Long nodeValueLong = (Long) secondNodeValue;
                    ognlContent.addParamMayRealSet(accCollection(nodeValueLong - 1));
                    ognlContent.addParamMayRealSet(accCollection(nodeValueLong));
                    ognlContent.addParamMayRealSet(accCollection(nodeValueLong + 1));
                    ognlContent.removeParamMaySet(secondNodeValueStr);
                    ognlContent.addParamMaySet(secondNodeValueStr + "-" + "ognlLessEq");
                }
                return;
            }
        }
        if (secondNodeValue instanceof Integer) {
            Integer nodeValue = (Integer) secondNodeValue;
            ognlContent.addParamMayRealSet(nodeValue - 1);
            ognlContent.addParamMayRealSet(nodeValue);
            ognlContent.addParamMayRealSet(nodeValue + 1);
        } else if (secondNodeValue instanceof Long) {
            Long nodeValue = (Long) secondNodeValue;
            ognlContent.addParamMayRealSet(nodeValue - 1);
            ognlContent.addParamMayRealSet(nodeValue);
            ognlContent.addParamMayRealSet(nodeValue + 1);
        }
        else {
            ognlContent.addParamMayRealSet(secondNodeValue);
        }
    }
    /**
     * Uses the same ±1 scheme with its own tag. For a Long bound the neighbours are computed in
     * long arithmetic, so 5L gives 4L, 5L and 6L.
     */
    private static void identificationASTGreaterEq(Object firstNodeValue, Object secondNodeValue, String secondNodeValueStr,
                                                   OgnlContent ognlContent) {
        if (firstNodeValue instanceof Map) {
            Map<String, Object> firstNodeMap = (Map) firstNodeValue;
            Object[] values = firstNodeMap.values().toArray(new Object[0]);
            if (values.length > 0 && values[0] instanceof List) {
                if (secondNodeValue instanceof Integer) {
                    Integer nodeValueInteger = (Integer) secondNodeValue;
                    ognlContent.addParamMayRealSet(accCollection(nodeValueInteger - 1));
                    ognlContent.addParamMayRealSet(accCollection(nodeValueInteger));
                    ognlContent.addParamMayRealSet(accCollection(nodeValueInteger + 1));
                    ognlContent.removeParamMaySet(secondNodeValueStr);
                    ognlContent.addParamMaySet(secondNodeValueStr + "-" + "ognlGreaterEq");
                } else if (secondNodeValue instanceof Long) {
                    Long nodeValueLong = (Long) secondNodeValue;
                    ognlContent.addParamMayRealSet(accCollection(nodeValueLong - 1));
                    ognlContent.addParamMayRealSet(accCollection(nodeValueLong));
                    ognlContent.addParamMayRealSet(accCollection(nodeValueLong + 1));
                    ognlContent.removeParamMaySet(secondNodeValueStr);
                    ognlContent.addParamMaySet(secondNodeValueStr + "-" + "ognlGreaterEq");
                }
                return;
            }
        }
        if (secondNodeValue instanceof Integer) {
            Integer nodeValue = (Integer) secondNodeValue;
            ognlContent.addParamMayRealSet(nodeValue - 1);
            ognlContent.addParamMayRealSet(nodeValue);
            ognlContent.addParamMayRealSet(nodeValue + 1);
        } else if (secondNodeValue instanceof Long) {
            Long nodeValue = (Long) secondNodeValue;
            ognlContent.addParamMayRealSet(nodeValue - 1);
            ognlContent.addParamMayRealSet(nodeValue);
            ognlContent.addParamMayRealSet(nodeValue + 1);
        }
        else {
            ognlContent.addParamMayRealSet(secondNodeValue);
        }
    }
    /**
     * For a size() chain, records lists around an Integer or Long bound without retagging the
     * label. For plain values, null and "" are paired with a marker string, numbers and numeric
     * strings get n - 1, n and n + 1, and other strings are paired with a suffixed copy. For
     * example, status != "3" gives 2L, 3L and 4L.
     */
    private static void identificationASTNotEq(Object firstNodeValue, Object secondNodeValue, String secondNodeValueStr, OgnlContent ognlContent) {
        if (firstNodeValue instanceof Map) {
            Map<String, Object> firstNodeMap = (Map) firstNodeValue;
            Object[] values = firstNodeMap.values().toArray(new Object[0]);
            if (values.length > 0 && values[0] instanceof List) {
                if (secondNodeValue instanceof Integer) {
                    Integer nodeValueInteger = (Integer) secondNodeValue;
                    ognlContent.addParamMayRealSet(accCollection(nodeValueInteger - 1));
                    ognlContent.addParamMayRealSet(accCollection(nodeValueInteger));
                    ognlContent.addParamMayRealSet(accCollection(nodeValueInteger + 1));
                } else if (secondNodeValue instanceof Long) {
                    Long nodeValueLong = (Long) secondNodeValue;
                    ognlContent.addParamMayRealSet(accCollection(nodeValueLong - 1));
                    ognlContent.addParamMayRealSet(accCollection(nodeValueLong));
                    ognlContent.addParamMayRealSet(accCollection(nodeValueLong + 1));
                }
                return;
            }
        }
        // 判断值为null、空串或非数字字符串时，额外生成一个不同的测试值，并用它替换之前记录的判断值
        if (secondNodeValue == null) {
            String realValue = "-ognlTestValueforNotEqNull";
            // The label "null" is exchanged for the marker's JSON text, and the real set receives
            // both the marker and null itself.
            ognlContent.removeParamMaySet(secondNodeValueStr);
            ognlContent.addParamMaySet(JSON.toJSONString(realValue));
            ognlContent.addParamMayRealSet(realValue);
            ognlContent.addParamMayRealSet(null);
        } else if (secondNodeValue.equals("")) {
            String realValue = "-ognlTestValueforNotEqEmpty";
            ognlContent.removeParamMaySet(secondNodeValueStr);
            ognlContent.addParamMaySet(JSON.toJSONString(realValue));
            ognlContent.addParamMayRealSet(realValue);
            ognlContent.addParamMayRealSet("");
        } else if (secondNodeValue instanceof Integer) {
            Integer nodeValueInteger = (Integer) secondNodeValue;
            ognlContent.addParamMayRealSet(nodeValueInteger - 1);
            ognlContent.addParamMayRealSet(nodeValueInteger);
            ognlContent.addParamMayRealSet(nodeValueInteger + 1);
        } else if (secondNodeValue instanceof Long) {
            Long nodeValueLong = (Long) secondNodeValue;
            ognlContent.addParamMayRealSet(nodeValueLong - 1);
            ognlContent.addParamMayRealSet(nodeValueLong);
            ognlContent.addParamMayRealSet(nodeValueLong + 1);
        } else if (secondNodeValue instanceof String) {
            String nodeValue = (String) secondNodeValue;
            try {
                // 尝试转为long取-1、原值、+1，如果不可以就追加后缀
                Long nodeValueLong = Long.parseLong(nodeValue);
                ognlContent.addParamMayRealSet(nodeValueLong - 1);
                ognlContent.addParamMayRealSet(nodeValueLong);
                ognlContent.addParamMayRealSet(nodeValueLong + 1);
            } catch (Exception e) {
                // 追加后缀生成一个不同的值作为其他可能
                String realValue = nodeValue + "-ognlTestValueforNotEq";
                ognlContent.removeParamMaySet(secondNodeValueStr);
                ognlContent.addParamMaySet(JSON.toJSONString(realValue));
                ognlContent.addParamMayRealSet(realValue);
                // Both sides of the test become available: state != "open" tries
                // "open-ognlTestValueforNotEq" and "open". Long.parseLong does not trim, so " 3"
                // with a space also lands here.
                ognlContent.addParamMayRealSet(nodeValue);
            }
        } else {
            ognlContent.addParamMayRealSet(secondNodeValue);
        }
    }

    /**
     * Mirrors identificationASTNotEq with its own marker strings, because == also needs one equal
     * and one unequal candidate. For example, type == "vm" tries "vm" and "vm-ognlTestValueforEq",
     * and code == 7 tries 6, 7 and 8.
     */
    private static void identificationASTEq(Object firstNodeValue, Object secondNodeValue, String secondNodeValueStr, OgnlContent ognlContent) {
        if (firstNodeValue instanceof Map) {
            Map<String, Object> firstNodeMap = (Map) firstNodeValue;
            Object[] values = firstNodeMap.values().toArray(new Object[0]);
            if (values.length > 0 && values[0] instanceof List) {
                if (secondNodeValue instanceof Integer) {
                    Integer nodeValueInteger = (Integer) secondNodeValue;
                    ognlContent.addParamMayRealSet(accCollection(nodeValueInteger - 1));
                    ognlContent.addParamMayRealSet(accCollection(nodeValueInteger));
                    ognlContent.addParamMayRealSet(accCollection(nodeValueInteger + 1));
                } else if (secondNodeValue instanceof Long) {
                    Long nodeValueLong = (Long) secondNodeValue;
                    ognlContent.addParamMayRealSet(accCollection(nodeValueLong - 1));
                    ognlContent.addParamMayRealSet(accCollection(nodeValueLong));
                    ognlContent.addParamMayRealSet(accCollection(nodeValueLong + 1));
                }
                return;
            }
        }
        if (secondNodeValue == null) {
            String realValue = "-ognlTestValueforEqNull";
            ognlContent.removeParamMaySet(secondNodeValueStr);
            ognlContent.addParamMaySet(JSON.toJSONString(realValue));
            ognlContent.addParamMayRealSet(realValue);
            ognlContent.addParamMayRealSet(null);
        } else if (secondNodeValue.equals("")) {
            String realValue = "-ognlTestValueforEqEmpty";
            ognlContent.removeParamMaySet(secondNodeValueStr);
            ognlContent.addParamMaySet(JSON.toJSONString(realValue));
            ognlContent.addParamMayRealSet(realValue);
            ognlContent.addParamMayRealSet("");
        } else if (secondNodeValue instanceof Integer) {
            Integer nodeValueInteger = (Integer) secondNodeValue;
            ognlContent.addParamMayRealSet(nodeValueInteger - 1);
            ognlContent.addParamMayRealSet(nodeValueInteger);
            ognlContent.addParamMayRealSet(nodeValueInteger + 1);
        } else if (secondNodeValue instanceof Long) {
            Long nodeValueLong = (Long) secondNodeValue;
            ognlContent.addParamMayRealSet(nodeValueLong - 1);
            ognlContent.addParamMayRealSet(nodeValueLong);
            ognlContent.addParamMayRealSet(nodeValueLong + 1);
        } else if (secondNodeValue instanceof String) {
            String nodeValue = (String) secondNodeValue;
            try {
                // 尝试转为long取-1、原值、+1，如果不可以就追加后缀
                Long nodeValueLong = Long.parseLong(nodeValue);
                ognlContent.addParamMayRealSet(nodeValueLong - 1);
                ognlContent.addParamMayRealSet(nodeValueLong);
                ognlContent.addParamMayRealSet(nodeValueLong + 1);
            } catch (Exception e) {
                // 追加后缀生成一个不同的值作为其他可能
                String realValue = nodeValue + "-ognlTestValueforEq";
                ognlContent.removeParamMaySet(secondNodeValueStr);
                ognlContent.addParamMaySet(JSON.toJSONString(realValue));
                ognlContent.addParamMayRealSet(realValue);
                ognlContent.addParamMayRealSet(nodeValue);
            }
        } else {
            ognlContent.addParamMayRealSet(secondNodeValue);
        }
    }

}
