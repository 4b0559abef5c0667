package com.mirivia.swingEx.tree;

import javax.swing.tree.DefaultTreeModel;

/**
 *
 * Tree model over LazyTreeNode: a node shows an expand handle until it is
 * known to be a leaf, whether or not its children are loaded yet.
 *
 */
public class LazyTreeModel extends DefaultTreeModel {

	public LazyTreeModel(LazyTreeNode root) {
		super(root, true);
	}
}
