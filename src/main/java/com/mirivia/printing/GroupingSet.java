/*
 * List of Groups plus an ordered flag, read from and written to a ParsGrouping element whose
 * children are the groups. copy duplicates each group.
 */
package com.mirivia.printing;

import java.util.ArrayList;
import java.util.OptionalInt;
import java.util.stream.IntStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Holds a set of Group objects. */
public final class GroupingSet {

  private final ArrayList<Group> groups = new ArrayList<Group>();
  boolean ordered = false;

  public GroupingSet(){

  }

  /**
   * Every child node is cast to Element, so the element must hold only group elements; a missing
   * ordered attribute reads as false.
   */
  static GroupingSet fromXml(Element e){
    GroupingSet g = new GroupingSet();
    g.ordered = e.getAttribute("ordered").equals("true");
    NodeList nl = e.getChildNodes();
    for (int n = 0; n < nl.getLength(); n++)
      g.groups.add(Group.fromXml((Element) nl.item(n)));
    return g;
  }

  final void writeXml(Document dom, Element node) {
    Element ge = (Element) node.appendChild(dom.createElement("ParsGrouping"));
    if (ordered)
      ge.setAttribute("ordered", "true");
    for (Group g : groups)
      g.writeXml(dom, ge);
  }

  public final Group getGroup(int index) {
    return groups.get(index);
  }

  /**
   * Position of the first group holding idx, or empty if none; with groups [0,1] and [2], idx 2
   * gives 1.
   */
  public final OptionalInt findGroupOf(int idx) {
    return IntStream.range(0, groups.size())
                        .filter(n -> getGroup(n).getIndices().contains(idx))
                        .findFirst();
  }

  public final ArrayList<Group> getGroups(){
    return groups;
  }

  final GroupingSet copy(){
    GroupingSet gg = new GroupingSet();
    gg.ordered = ordered;
    for(Group g:groups)
      gg.groups.add(g.copy());
    return gg;
  }

}
