/*
 * Tests that LazyTreeNode loads a node's children on first need and only once, and loads again
 * after the children are removed. Node builds a binary tree three levels deep and counts its own
 * loadChildren calls.
 */
package com.mirivia.swingEx.tree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.SwingUtilities;
import javax.swing.tree.TreeModel;

import org.junit.jupiter.api.Test;

class LazyTreeNodeTest {

	/** Two children per node down to depth 2, whose nodes are leaves. */
	static final class Node extends LazyTreeNode {
		final int depth;
		/**
		 * Number of loadChildren calls, checked by the tests.
		 */
		int loads;

		Node(int depth) {
			this.depth = depth;
		}

		@Override
		public boolean loadChildren() {
			loads++;
			if (depth < 2) {
				add(new Node(depth + 1));
				add(new Node(depth + 1));
			}
			return true;
		}

		@Override
		public void refreshFlags() {
			// Only depth-2 nodes are leaves.
			leaf = depth == 2;
		}
	}

	private static Node child(Node n, int i) {
		return (Node) n.getChildAt(i);
	}

	@Test
	void treeLoadsEachNodeOnce() throws Exception {
		Node root = new Node(0);
		DraggableTree[] tree = new DraggableTree[1];
		// Building the tree loads the root once.
		SwingUtilities.invokeAndWait(() -> tree[0] = new DraggableTree(new LazyTreeModel(root)));
		assertEquals(1, root.loads);
		Node inner = child(root, 0);
		TreeModel model = tree[0].getModel();
		// not loaded yet, but it shows an expand handle
		assertEquals(0, inner.getChildCount());
		// Not loaded yet, but not a leaf either.
		assertFalse(model.isLeaf(inner));

		SwingUtilities.invokeAndWait(() -> tree[0].expandAll(true));
		// Waits for work that expanding may queue on the Swing thread; the empty invokeAndWait
		// below flushes what is left.
		Thread.sleep(200);
		SwingUtilities.invokeAndWait(() -> {
			tree[0].expandAll(false);
			// Collapsing, then expanding again, must not load any node a second time.
			tree[0].expandAll(true);
		});
		Thread.sleep(200);
		SwingUtilities.invokeAndWait(() -> { });
		assertEquals(1, root.loads);
		assertEquals(1, inner.loads);
		assertEquals(2, inner.getChildCount());
		assertTrue(model.isLeaf(child(inner, 1)));
		// A depth-2 leaf is loaded once too, even though it adds no children.
		assertEquals(1, child(inner, 1).loads);
	}

	@Test
	void removingChildrenLoadsThemAgain() {
		Node node = new Node(1);
		node.load();
		node.removeAllChildren();
		// removeAllChildren makes the next load run again: 2 loads and 2 children, not 4.
		node.load();
		assertEquals(2, node.loads);
		assertEquals(2, node.getChildCount());
	}
}
