/*
 * Copies the popup's ordered checkbox state into the selected node's GroupingSet, so that node
 * must wrap a GroupingSet.
 */
package com.mirivia.printing;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class OrderedAction extends AbstractAction{
private GroupTree tree;

OrderedAction(final GroupTree tree, final String text){
  super(text);
  this.tree = tree;
}

@Override
public final void actionPerformed(final ActionEvent e) {
  final ItemNode t = (ItemNode)tree.getSelectedNode();
  ((GroupingSet)t.m_obj).ordered = tree.orderedItem.isSelected();
}
}
