/*
 * Popup action that adds a named group to the selected GroupingSet node. The name is typed in a
 * dialog, and an empty name shows a warning instead.
 */
package com.mirivia.printing;

import com.mirivia.swingEx.tree.LazyTreeModel;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.tree.TreePath;

final class NewGroupAction extends AbstractAction{
private GroupTree tree;

NewGroupAction(final GroupTree tree, final String text){
  super(text);
  this.tree = tree;
}

@Override
public final void actionPerformed(final ActionEvent e) {
  final TreePath selPath = tree.getSelectionPath();
  final ItemNode t = (ItemNode)GroupTree.nodeOf(selPath);
  final JTextField textField = new JTextField();
  JOptionPane.showConfirmDialog(tree,textField, GroupTree.res.getString("NewGroup"), JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE);
  String newName;
  if ((newName = textField.getText()).length() > 0) {
    final Group newGroup = new Group();
    newGroup.m_name = newName;
    ((GroupingSet)t.m_obj).getGroups().add(newGroup);
    // An unexpanded node hasn't loaded its children yet, so loading them picks up the new group;
    // an expanded node gets only the new node added, which avoids duplicates.
    if (tree.hasBeenExpanded(selPath))
      t.add(new ItemNode(newGroup, t.m_idx));
    else
      t.loadChildren();
    ((LazyTreeModel)tree.getModel()).nodeStructureChanged(t);
  }
  else
    JOptionPane.showMessageDialog(tree, GroupTree.res.getString("Intestazione_vuota"));
}

}
