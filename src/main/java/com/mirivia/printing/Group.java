package com.mirivia.printing;

import com.mirivia.utils.Utils;

import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.stream.Collectors;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Defines a named subset of columns (fields).
 * A Group belong to a GroupingSet.
 */
public final class Group{

    String m_name;
    private final ArrayList<Integer> indices = new ArrayList<Integer>();
    boolean selected = true;

    /**
     * An empty or missing "idxs" gives a group with no columns.
     */
    static Group fromXml(Element ge){
        Group g = new Group();
        g.m_name = ge.getAttribute("name");

        // only an unselected group is written with the "selected" attribute
        g.selected = !ge.getAttribute("selected").equals("false");
        String tmp;
        if ((tmp = ge.getAttribute("idxs")).length() > 0) {
            StringTokenizer st = new StringTokenizer(tmp, ",");
            while (st.hasMoreTokens())
                g.indices.add(Integer.valueOf(st.nextToken()));
        }
        return g;
    }
    /**
     * Checks if the Group is selected.
     * @return true if the Group is selected.
     */
    public final boolean isSelected(){
        return selected;
    }

    /**
     * Returns the columns(field) of this group.
     * @return the column indices.
     */
    public final ArrayList<Integer> getIndices(){
        return indices;
    }

    /**
     * Returns the name of this Group.
     * @return the name.
     */
    public final String getName(){
        return Utils.localize(m_name, Arrange.bundle);
    }

    /**
     * Indices 3 and 7 give idxs="3,7"; a group with no columns gives idxs="", which fromXml reads
     * back as an empty group.
     */
    final void writeXml(Document dom, Element node) {
        Element ge = (Element) node.appendChild(dom.createElement("ParGrouping"));
        ge.setAttribute("name", m_name);
        if (!selected)
            ge.setAttribute("selected", "false");
        ge.setAttribute("idxs", indices.stream().map(Object::toString).collect(Collectors.joining(",")));
    }

    /**
     * Copies the column list, so edits to the copy leave this group unchanged.
     */
    final Group copy(){
        Group g = new Group();
        g.m_name = m_name;
        g.selected = selected;
        for (int n = 0; n < indices.size(); n++)
             g.indices.add(getIndex(n));
        return g;
    }
    /**
     * returns the value at the specified index.
     * @param index the index.
     * @return the value at the specified index.
     */
    public final Integer getIndex(int index){
        return indices.get(index);
    }
    /**
     * Compares the positions of two fields in the group, used for
     * sorting purposes.
     * @param id1 the first field.
     * @param id2 the second field.
     * @return the difference between the positions of {@code id1} and {@code id2}.
     */
    public final int compare(int id1, int id2){
        // A field not in the group has position -1 and sorts first; with indices 4, 9, compare(9,
        // 4) is 1.
        return indices.indexOf(id1) -  indices.indexOf(id2);
    }
}
