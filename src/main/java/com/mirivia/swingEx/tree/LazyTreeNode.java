package com.mirivia.swingEx.tree;

import java.awt.Color;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;

/**
 *
 * Tree node whose children are created only when they are first needed, by
 * loadChildren(). The defaults describe a plain node: not editable, not
 * draggable, not removable, no drop target.
 *
 */
public class LazyTreeNode extends DefaultMutableTreeNode {

	/** True once loadChildren() has run successfully. */
	protected boolean loaded = false;
	/** True for a node that never has children (no expand handle). */
	protected boolean leaf = false;
	protected boolean enabled = true;
	private final Icon icon;

	public LazyTreeNode() {
		this(null);
	}

	public LazyTreeNode(Icon icon) {
		this.icon = icon;
	}

	/**
	 * Loads the children, once: a second call does nothing until the children
	 * are removed.
	 */
	public final void load() {
		if (!loaded) {
			loaded = loadChildren();
		}
	}

	/**
	 * Adds the children of this node. By default there are none.
	 *
	 * @return true if the children have been loaded.
	 */
	public boolean loadChildren() {
		return true;
	}

	/**
	 * Sets the flags (leaf, enabled) from the node's content; called when the
	 * node is added to its parent.
	 */
	public void refreshFlags() {
	}

	@Override
	public void setParent(MutableTreeNode newParent) {
		super.setParent(newParent);
		if (newParent != null) {
			refreshFlags();
		}
	}

	/** Removing the children makes the next load() read them again. */
	@Override
	public void removeAllChildren() {
		super.removeAllChildren();
		loaded = false;
	}

	/** The tree model asks this to decide whether the node has an expand handle. */
	@Override
	public boolean getAllowsChildren() {
		return !leaf;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public String getTooltip() {
		return null;
	}

	/** @return the text color, or null for the tree's own. */
	public Color getColor() {
		return null;
	}

	public Icon getIcon() {
		return icon;
	}

	public Icon getExpandedIcon() {
		return icon;
	}

	public boolean isEditable() {
		return false;
	}

	public void rename(String name) {
	}

	/** A group node shows a check box border reflecting isSelected(). */
	public boolean isGroup() {
		return false;
	}

	public boolean isSelected() {
		return false;
	}

	/** Called when the check box border of the node is clicked. */
	public void toggleSelected() {
	}

	public boolean canDrag() {
		return false;
	}

	/**
	 * @param node the node being dragged.
	 * @return true if node can be dropped on this node.
	 */
	public boolean canDrop(LazyTreeNode node) {
		return false;
	}

	public boolean isRemovable() {
		return false;
	}

	/**
	 * Asks for confirmation and removes what the node stands for.
	 *
	 * @return true if the node can be taken out of the tree.
	 */
	public boolean delete(DraggableTree tree) {
		return true;
	}

	public boolean canAddChild() {
		return false;
	}

	/** @return the new child, or null to add none. */
	public LazyTreeNode createFolder() {
		return null;
	}
}
