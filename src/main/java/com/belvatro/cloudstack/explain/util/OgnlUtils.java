/*
 * Gives read access to the parts of parsed OGNL expression nodes, so callers can walk a parsed
 * expression tree node by node. Each method first checks that the node is the one kind it handles,
 * and throws a RuntimeException naming the node if it is not. Most of the methods then read the
 * private _children array declared on SimpleNode by reflection and hand it back. The constant and
 * method handlers instead return the node's value or method name through the public API. The
 * methods keep no state and can be called in any order.
 */
package com.belvatro.cloudstack.explain.util;

import java.lang.reflect.Field;

import ognl.ASTAnd;
import ognl.ASTChain;
import ognl.ASTConst;
import ognl.ASTMethod;
import ognl.ASTProperty;
import ognl.Node;
import ognl.SimpleNode;

/**
 * 解析ognl.
 * 
 *
 */
public class OgnlUtils {
	
	/**
	 * 解析ognl表达式：ASTNot
	 * 
	 * @param simpleNode
	 * @return
	 * @throws NoSuchFieldException
	 * @throws IllegalAccessException
	 */
	public static Node[] processASTNotNode(SimpleNode simpleNode) throws NoSuchFieldException, IllegalAccessException {
		// The check compares the exact runtime class name, so a subclass of ASTNot is rejected;
		// the ASTChain, ASTConst, ASTMethod, ASTProperty and ASTAnd handlers use instanceof
		// instead. A null node fails here with a NullPointerException from getClass.
		if (!simpleNode.getClass().getName().equals("ognl.ASTNot")) {
			throw new RuntimeException("node type error, need ASTNot, but is:" + simpleNode.toString());
		}

		// getDeclaredField finds only fields declared on the named class itself, so the lookup is
		// made on SimpleNode, where _children is declared, rather than on the node's own subclass.
		Field _childrenField = SimpleNode.class.getDeclaredField("_children");
		// The field is private, so without setAccessible the get below would throw
		// IllegalAccessException.
		_childrenField.setAccessible(true);
		// The array is returned as the node holds it, with no copy made here, so writing into it
		// changes the parsed tree.
		Node[] childrenNode = (Node[]) _childrenField.get(simpleNode);

		return childrenNode;
	}

	/**
	 * 解析ognl表达式：ASTNegate
	 * 
	 * @param simpleNode
	 * @return
	 * @throws NoSuchFieldException
	 * @throws IllegalAccessException
	 */
	public static Node[] processASTNegateNode(SimpleNode simpleNode) throws NoSuchFieldException, IllegalAccessException {
		// Uses the same exact-name check and reflective read as the ASTNot handler; only the
		// expected class name differs.
		if (!simpleNode.getClass().getName().equals("ognl.ASTNegate")) {
			throw new RuntimeException("node type error, need ASTNegate, but is:" + simpleNode.toString());
		}

		// The Field is looked up again on every call, because nothing is cached between calls.
		Field _childrenField = SimpleNode.class.getDeclaredField("_children");
		_childrenField.setAccessible(true);
		Node[] childrenNode = (Node[]) _childrenField.get(simpleNode);

		return childrenNode;
	}

	/**
	 * 解析ognl表达式：ASTEq node
	 * 
	 * @param simpleNode
	 * @return
	 * @throws NoSuchFieldException
	 * @throws IllegalAccessException
	 */
	public static Node[] processASTEqNode(SimpleNode simpleNode) throws NoSuchFieldException, IllegalAccessException {
		if (!simpleNode.getClass().getName().equals("ognl.ASTEq")) {
			throw new RuntimeException("node type error, need ASTEq, but is:" + simpleNode.toString());
		}

		Field _childrenField = SimpleNode.class.getDeclaredField("_children");
		_childrenField.setAccessible(true);
		Node[] childrenNode = (Node[]) _childrenField.get(simpleNode);

		return childrenNode;
	}

	/**
	 * 解析ognl表达式：ASTGreater node
	 * 
	 * @param simpleNode
	 * @return
	 * @throws NoSuchFieldException
	 * @throws IllegalAccessException
	 */
	public static Node[] processASTGreaterNode(SimpleNode simpleNode) throws NoSuchFieldException,
			IllegalAccessException {
		if (!simpleNode.getClass().getName().equals("ognl.ASTGreater")) {
			throw new RuntimeException("node type error, need ASTGreater, but is:" + simpleNode.toString());
		}

		Field _childrenField = SimpleNode.class.getDeclaredField("_children");
		_childrenField.setAccessible(true);
		Node[] childrenNode = (Node[]) _childrenField.get(simpleNode);

		return childrenNode;
	}

	/**
	 * 解析ognl表达式：ASTGreaterEq node
	 * 
	 * @param simpleNode
	 * @return
	 * @throws NoSuchFieldException
	 * @throws IllegalAccessException
	 */
	public static Node[] processASTGreaterEqNode(SimpleNode simpleNode) throws NoSuchFieldException,
			IllegalAccessException {
		if (!simpleNode.getClass().getName().equals("ognl.ASTGreaterEq")) {
			throw new RuntimeException("node type error, need ASTGreaterEq, but is:" + simpleNode.toString());
		}

		Field _childrenField = SimpleNode.class.getDeclaredField("_children");
		_childrenField.setAccessible(true);
		Node[] childrenNode = (Node[]) _childrenField.get(simpleNode);

		return childrenNode;
	}

	/**
	 * 解析ognl表达式：ASTLessEq node
	 * 
	 * @param simpleNode
	 * @return
	 * @throws NoSuchFieldException
	 * @throws IllegalAccessException
	 */
	public static Node[] processASTLessEqNode(SimpleNode simpleNode) throws NoSuchFieldException,
			IllegalAccessException {
		if (!simpleNode.getClass().getName().equals("ognl.ASTLessEq")) {
			throw new RuntimeException("node type error, need ASTLessEq, but is:" + simpleNode.toString());
		}

		Field _childrenField = SimpleNode.class.getDeclaredField("_children");
		_childrenField.setAccessible(true);
		Node[] childrenNode = (Node[]) _childrenField.get(simpleNode);

		return childrenNode;
	}

	/**
	 * 解析ognl表达式：ASTLess node
	 * 
	 * @param simpleNode
	 * @return
	 * @throws NoSuchFieldException
	 * @throws IllegalAccessException
	 */
	public static Node[] processASTLessNode(SimpleNode simpleNode) throws NoSuchFieldException, IllegalAccessException {
		if (!simpleNode.getClass().getName().equals("ognl.ASTLess")) {
			throw new RuntimeException("node type error, need ASTLess, but is:" + simpleNode.toString());
		}

		Field _childrenField = SimpleNode.class.getDeclaredField("_children");
		_childrenField.setAccessible(true);
		Node[] childrenNode = (Node[]) _childrenField.get(simpleNode);

		return childrenNode;
	}

	/**
	 * 解析ognl表达式：ASTChain node
	 * 
	 * @param simpleNode
	 * @return
	 * @throws NoSuchFieldException
	 * @throws IllegalAccessException
	 */
	public static Node[] processASTChainNode(SimpleNode simpleNode) throws NoSuchFieldException, IllegalAccessException {
		// instanceof accepts ASTChain and any subclass of it, which is a looser test than the name
		// comparisons used for the comparison nodes.
		if (!(simpleNode instanceof ASTChain)) {
			throw new RuntimeException("node type error, need ASTChain, but is:" + simpleNode.toString());
		}

		Field _childrenField = SimpleNode.class.getDeclaredField("_children");
		_childrenField.setAccessible(true);
		Node[] childrenNode = (Node[]) _childrenField.get(simpleNode);
		return childrenNode;
	}

	/**
	 * 解析ognl表达式：ASTConst node
	 * 
	 * @param simpleNode
	 * @return
	 * @throws NoSuchFieldException
	 * @throws IllegalAccessException
	 */
	public static Object processASTConstNode(SimpleNode simpleNode) throws NoSuchFieldException, IllegalAccessException {
		// No reflection is needed because ASTConst exposes its value publicly, and this body
		// itself raises neither of the declared checked exceptions.
		if (!(simpleNode instanceof ASTConst)) {
			throw new RuntimeException("node type error, need ASTConst, but is:" + simpleNode.toString());
		}

		ASTConst astConst = (ASTConst) simpleNode;
		// The literal's value comes back as a plain Object, so a caller must test its type before
		// using it.
		return astConst.getValue();
	}

	/**
	 * 解析ognl表达式：ASTMethod node
	 * 
	 * @param simpleNode
	 * @return
	 */
	public static String processASTMethodNode(SimpleNode simpleNode) {
		if (!(simpleNode instanceof ASTMethod)) {
			throw new RuntimeException("node type error, need ASTMethod, but is:" + simpleNode.toString());
		}

		ASTMethod astMethod = (ASTMethod) simpleNode;
		// Only the method name is returned; the call's argument nodes are not read here.
		return astMethod.getMethodName();
	}

	/**
	 * 解析ognl表达式：ASTProperty node
	 * 
	 * @param simpleNode
	 * @return
	 * @throws NoSuchFieldException
	 * @throws IllegalAccessException
	 */
	public static Node[] processASTPropertyNode(SimpleNode simpleNode) throws NoSuchFieldException,
			IllegalAccessException {
		if (!(simpleNode instanceof ASTProperty)) {
			throw new RuntimeException("node type error, need ASTProperty, but is:" + simpleNode.toString());
		}

		Field _childrenField = SimpleNode.class.getDeclaredField("_children");
		_childrenField.setAccessible(true);
		Node[] childrenNode = (Node[]) _childrenField.get(simpleNode);

		return childrenNode;
	}

	/**
	 * 解析ognl表达式：ASTNotEq node
	 * 
	 * @param simpleNode
	 * @return
	 * @throws NoSuchFieldException
	 * @throws IllegalAccessException
	 */
	public static Node[] processASTNotEqNode(SimpleNode simpleNode) throws NoSuchFieldException, IllegalAccessException {
		// The class name string must match exactly, so a misspelt name here would make every call
		// throw.
		if (!simpleNode.getClass().getName().equals("ognl.ASTNotEq")) {
			throw new RuntimeException("node type error, need ASTNotEq, but is:" + simpleNode.toString());
		}

		Field _childrenField = SimpleNode.class.getDeclaredField("_children");
		_childrenField.setAccessible(true);
		Node[] childrenNode = (Node[]) _childrenField.get(simpleNode);

		return childrenNode;
	}

	/**
	 * 解析ognl表达式：ASTAnd node
	 * 
	 * @param simpleNode
	 * @return
	 * @throws NoSuchFieldException
	 * @throws IllegalAccessException
	 */
	public static Node[] processASTAndNode(SimpleNode simpleNode) throws NoSuchFieldException, IllegalAccessException {
		// Accepts ASTAnd by instanceof, then reads the children in the same way as the other
		// handlers.
		if (!(simpleNode instanceof ASTAnd)) {
			throw new RuntimeException("node type error, need ASTAnd, but is:" + simpleNode.toString());
		}

		Field _childrenField = SimpleNode.class.getDeclaredField("_children");
		_childrenField.setAccessible(true);
		Node[] childrenNode = (Node[]) _childrenField.get(simpleNode);

		return childrenNode;
	}

}
