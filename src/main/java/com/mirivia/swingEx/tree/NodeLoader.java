package com.mirivia.swingEx.tree;

import com.mirivia.utils.SystemHelper;

import java.awt.Cursor;

import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultTreeModel;

/**
 *
 * Loads a node.
 *
 */
final class NodeLoader extends Thread {

	private LazyTreeNode node;
	private boolean expand;
	private DraggableTree tree;

	/**
	 * Constructor.
	 *
	 * @param tree   Tree owning the node.
	 * @param node   Node to be loaded.
	 * @param expand Boolean indicating whether the tree is notified once the
	 *               children are loaded.
	 */
	NodeLoader(DraggableTree tree, LazyTreeNode node, boolean expand) {
		this.tree = tree;
		this.node = node;
		this.expand = expand;
	}

	/**
	 * This thread only checks the node and hands the work to the event dispatch thread. The load,
	 * the model reload and the cursor changes all happen on the EDT.
	 */
	public final void run() {
		// Only unloaded leaves are loaded. For any other node nothing happens, and
		// onChildrenLoaded is not called.
		if (!node.loaded && node.isLeaf()) {
			final LazyTreeNode target = node;
			final boolean expandNow = expand;

			SwingUtilities.invokeLater(() -> {
				// Load the structure for this node
				try {
					// Set wait cursor on the tree
					tree.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

					// Load the node
					target.load();

					// Notify tree that this node has been loaded
					((DefaultTreeModel) tree.getModel()).reload(target);

					if (expandNow)
						tree.onChildrenLoaded();
				} catch (Throwable ex) {
					// Any failure is only logged, and the finally block still restores the cursor.
					SystemHelper.logException(ex);
				} finally {
					// Set default cursor
					tree.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				}
			});
		}
	}
}
