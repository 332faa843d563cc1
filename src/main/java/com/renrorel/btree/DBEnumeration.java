package com.renrorel.btree;

import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Stack;

/**
 * Walks the tree of a DBFile from a start node in key order: for each node first its left
 * child, then each key's pointer in turn (a child DBNode is walked the same way, any other
 * record is a stored value).
 * <p>
 * With withKeys each element is the String "key=value", else the stored value itself. Records
 * are read as the walk goes on; an error reading the file is thrown as a RuntimeException
 * (Enumeration methods throw no checked exceptions) whose cause is the original exception.
 */
public class DBEnumeration implements Enumeration {

	private static class Frame {
		final DBNode node;
		final int depth;
		/** -1 = the left child is still to be visited, else the next key index. */
		int idx = -1;

		Frame(DBNode node, int depth) {
			this.node = node;
			this.depth = depth;
		}
	}

	private final DBFile db;
	private final boolean withKeys;
	private final Stack stack = new Stack();
	private int maxDepth = 0;

	private Object next;
	private boolean hasNext = false;

	/**
	 * @param db       the file
	 * @param start    the node to start at (usually db.getRoot()); null gives no elements
	 * @param withKeys true for "key=value" Strings, false for the values
	 */
	public DBEnumeration(DBFile db, DBNode start, boolean withKeys) {
		this.db = db;
		this.withKeys = withKeys;
		if (start != null) {
			push(start, 1);
		}
	}

	private void push(DBNode node, int depth) {
		stack.push(new Frame(node, depth));
		if (depth > maxDepth) {
			maxDepth = depth;
		}
	}

	/** Finds the next element; false at the end. */
	private boolean advance() throws Exception {
		while (!stack.isEmpty()) {
			Frame f = (Frame) stack.peek();
			if (f.idx < 0) {
				f.idx = 0;
				DBNode left = f.node.getLeft(db);
				if (left != null) {
					push(left, f.depth + 1);
				}
				continue;
			}
			if (f.idx < f.node.keyCount()) {
				int i = f.idx++;
				Object o = db.readDataNode(f.node.getPointer(i));
				if (o instanceof DBNode) {
					push((DBNode) o, f.depth + 1);
					continue;
				}
				next = withKeys ? f.node.getKey(i) + "=" + o : o;
				return true;
			}
			stack.pop();
		}
		return false;
	}

	public boolean hasMoreElements() {
		if (!hasNext) {
			try {
				hasNext = advance();
			} catch (RuntimeException e) {
				throw e;
			} catch (Exception e) {
				throw new RuntimeException("DBEnumeration: " + e.getMessage(), e);
			}
		}
		return hasNext;
	}

	public Object nextElement() {
		if (!hasMoreElements()) {
			throw new NoSuchElementException("DBEnumeration");
		}
		hasNext = false;
		Object o = next;
		next = null;
		return o;
	}

	/**
	 * The deepest level reached so far (the start node is level 1). Complete once the
	 * enumeration has been read to its end.
	 */
	public int getMaxDepth() {
		return maxDepth;
	}
}
