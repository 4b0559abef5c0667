package com.mirivia.printing;

import com.mirivia.swingEx.dialogs.FormPanel;
import com.mirivia.swingEx.tree.LazyTreeModel;
import com.mirivia.swingEx.tree.LazyTreeNode;

import java.awt.BorderLayout;
import java.util.ResourceBundle;

import javax.swing.JScrollPane;

/**
 * Represents a dialog to manage groups.  */
public final class GroupDialog extends FormPanel {


  /**
   * Resource bundle for the localized dialog title.
   */
  private static ResourceBundle res = ResourceBundle.getBundle("com.mirivia.utils.Res");
  private LazyTreeNode copiedNode = null; //Node stored on cut, moved by a drop on paste
  private Arrange arrange;

  private GroupTree groupTree;

  /**
   * Builds the dialog's tree; its model is filled by verify, not here.
   */
  GroupDialog(final Arrange arrange)  {
    super(new BorderLayout());
    this.arrange = arrange;
    groupTree = new GroupTree();
    groupTree.setRootVisible(false);
    add(new JScrollPane(groupTree), BorderLayout.CENTER);
    setTitle(res.getString("Gruppi"));
  }


  /**
   * Rebuilds the tree model from the arrange groupings.
   * @param onApply when <code>true</code> the tree is left unchanged
   */
  @Override
  public void verify(boolean onApply) {
    // Only a non-apply verify reloads the model from the arrange groupings.
    if (!onApply)
      groupTree.setModel( new LazyTreeModel(new GroupRootNode(arrange.getGroupings())));
  }

  /**
   * Moves the node stored by cutSelection under the selected node, then clears it so it is moved only
   * once.
   */
  @Override
  public void paste() {
    LazyTreeNode node;
    if ((node = groupTree.getSelectedNode()).canDrop(copiedNode)) {
      groupTree.onDrop(copiedNode, node);
      copiedNode = null;
    }
  }


  /**
   * Only index nodes can be cut; the selected one is stored for paste.
   */
  @Override
  public boolean cutSelection() {
    LazyTreeNode node;
    if ((node = groupTree.getSelectedNode()) != null && node.canDrag()) {
      copiedNode = node;
      return true;
    }
    return false;
  }


}
