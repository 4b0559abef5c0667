/*
 * Tree node wrapping a GroupingSet, a Group or a column index (Integer); only index nodes are
 * leaves. The wrapped type decides the label, dragging (index nodes), dropping and renaming
 * (groups), and loadChildren expands a set into its groups and a group into its index nodes.
 */
package com.mirivia.printing;

import com.mirivia.swingEx.tree.LazyTreeNode;

/**
 * Represents a node in the groups tree. */
public final class ItemNode extends LazyTreeNode{

Object m_obj;
/**
 * Position of the owning GroupingSet in the root, passed down to every child.
 */
int m_idx;
private String label;

public ItemNode(final Object obj, final int idx) {
  m_obj = obj;
  m_idx = idx;
  if (obj instanceof Group) {
    leaf = false;
    label = ((Group)obj).getName();
  }
  else if (obj instanceof GroupingSet) {
    leaf = false;
    // A set is labelled by its first group's name, so the set must hold at least one group.
    label = ((GroupingSet) obj).getGroup(0).getName();
  }
  else{
    leaf = true;
    label = Arrange.changeListener.headerTitle(idx, (Integer)m_obj);
  }
}

@Override
public final boolean isGroup() {
  return m_obj instanceof Group;
}

@Override
public final boolean isSelected() {
  if (!(m_obj instanceof Group))
    return false;
  return ((Group)m_obj).isSelected();
}
@Override
public final boolean isEditable(){
  // The first group of a set can't be renamed, because its name is the set's label.
  if(m_obj instanceof Group && getParent().getChildAt(0) != this)
    return true;
  else
    return false;
}
@Override
public final void rename(final String newName){
  if (!(m_obj instanceof Group))
    return;
  ((Group)m_obj).m_name = newName;
  label = newName;
}

@Override
public final void toggleSelected() {
  if(m_obj instanceof Group)
       ((Group)m_obj).selected = !((Group)m_obj).selected;
}

@Override
public final boolean canDrag() {
  return m_obj instanceof Integer;
}

@Override
public final boolean canDrop(final LazyTreeNode node) {
  // A group accepts a dragged node only from another group of the same set, never from itself.
  if(!(m_obj instanceof Group) || node.getParent().getParent() != getParent() || node.getParent() == this)
    return false;
  else
    return true;
}

@Override
public boolean loadChildren(){
  if (!leaf) {
    if (m_obj instanceof Group) {
      final Group g = (Group)m_obj;
      for (int n = 0; n < g.getIndices().size(); n++)
      add(new ItemNode(g.getIndex(n), m_idx));
    }
    else if(m_obj instanceof GroupingSet)
      for (Group g: ((GroupingSet) m_obj).getGroups())
         add(new ItemNode(g, m_idx));
  }
  return true;
}

@Override
public final String toString(){
  return label;
}

}
