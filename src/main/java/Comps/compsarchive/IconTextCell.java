/*
 * A table cell that shows an icon beside a text label, indented from the left, and sorts by that
 * label. The constructor loads the icon once through ArchiveIcons.loadIcon, and configureRenderer
 * reuses it each time the cell is drawn.
 */
package Comps.compsarchive;

import com.mirivia.swingEx.table.CellItem;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

public final class IconTextCell implements CellItem{
    public String label;
    private final Icon icon;
    private final int indent;
    public IconTextCell(Component component, String label, String key, int iconSize, int indent){
        this.label=label;
        this.indent=indent;
        // Without a key, the label is the section code the icon is loaded by.
        if(key!=null)
            icon=ArchiveIcons.loadIcon(component, key, iconSize);
        else{
            icon=ArchiveIcons.loadIcon(component, label, iconSize);
        }
    }
    @Override
    public final void configureRenderer(TableCellRenderer tableCellRenderer)
    {
        // The cast requires the table to use a DefaultTableCellRenderer; any other renderer throws
        // ClassCastException.
        DefaultTableCellRenderer comp=(DefaultTableCellRenderer)tableCellRenderer;
        comp.setIcon(icon);
        comp.setText(label);
        // The indent becomes a left-only empty border, so an indent of 10 shifts icon and text 10
        // px right.
        comp.setBorder(new EmptyBorder(0, indent, 0, 0));
    }
    @Override
    public final Comparable getSortKey(){
        // label is public and may change after construction, and sorting follows the new text, but
        // the icon stays the one loaded at first.
        return label;
    }
}
