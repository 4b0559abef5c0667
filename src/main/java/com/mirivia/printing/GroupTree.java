/*
 * Draggable tree of groupings whose popup menu can add a group and toggle a set's ordered flag.
 * Dropping a column node on a group moves its index between the two Groups' lists and moves the
 * tree node too.
 */
package com.mirivia.printing;

import com.mirivia.swingEx.tree.DraggableTree;
import com.mirivia.swingEx.tree.LazyTreeModel;
import com.mirivia.swingEx.tree.LazyTreeNode;

import java.util.ResourceBundle;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JPopupMenu;

final class GroupTree extends DraggableTree {
static ResourceBundle res = ResourceBundle.getBundle("com.mirivia.utils.Res");
JCheckBoxMenuItem orderedItem = null;

 public GroupTree(){
  super(null, true, null);
  final JPopupMenu popupMenu = this.getPopupMenu();
  popupMenu.add(new NewGroupAction(this, res.getString("NewGroup")));
  final OrderedAction orderedAction = new OrderedAction(this, res.getString("Ordered"));
  orderedItem = new JCheckBoxMenuItem(orderedAction);
  popupMenu.add(orderedItem);
}

/**
 * The old parent is read before the node is detached, since getParent changes after the move; both
 * changed subtrees are then reported to the model.
 */
@Override
public final void onDrop(final LazyTreeNode node, final LazyTreeNode target){
  final ItemNode oldParent = (ItemNode)node.getParent();
  final Integer itemIndex = (Integer)((ItemNode)node).m_obj;
  ((Group)oldParent.m_obj).getIndices().remove(itemIndex);
  ((Group)(((ItemNode)target).m_obj)).getIndices().add(itemIndex);
  oldParent.remove(node);
  target.add(node);
  ((LazyTreeModel)getModel()).nodeStructureChanged(oldParent);
  ((LazyTreeModel)getModel()).nodeStructureChanged(target);
}

/**
 * The menu is offered only for GroupingSet nodes, and its checkbox is first set to that set's
 * ordered flag.
 */
@Override
public final boolean populateMenu(JPopupMenu popupMenu, LazyTreeNode node) {
  final ItemNode t;
  if(node instanceof ItemNode && (t = (ItemNode)node).m_obj instanceof GroupingSet){
    orderedItem.setSelected(((GroupingSet)t.m_obj).ordered);
    return true;
  }
  else
    return false;
}


}
