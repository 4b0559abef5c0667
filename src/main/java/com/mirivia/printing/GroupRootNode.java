/*
 * Root of the groups tree: when loaded it adds one ItemNode per GroupingSet with its array
 * position, and a null array leaves it empty.
 */
package com.mirivia.printing;

import com.mirivia.swingEx.tree.LazyTreeNode;

final class GroupRootNode extends LazyTreeNode{

  private GroupingSet [] groups;

  public GroupRootNode( GroupingSet[] groups){
    super();
    this.groups = groups;
  }

  @Override
  public boolean loadChildren() {
    if(groups == null)
      return true;

    for(int n = 0; n < groups.length; n++){
      add(new ItemNode(groups[n], n));
    }
    return true;
  }
}
