/*
 * Holds one candidate profile row for the chooser table: an icon-and-text cell for the key, plus
 * style, thickness and description set by the caller. Column 2 is computed from the shared
 * reference thickness.
 */
package Comps.Section;

import Comps.ArchiveIf;
import Comps.compsarchive.IconTextCell;

import com.mirivia.swingEx.table.TableData;

import java.awt.Component;

import javax.swing.SwingConstants;

/**
 * Struttura di appoggio per la selezione di un profilo
 */
class ChooseInfo implements TableData {
    public static final int ICON_SIZE = 48;

    IconTextCell m_data;
    ArchiveIf.Style m_style;
    double m_tickness;
    String m_descr;
    static double m_refTickness;

    ChooseInfo(Component cmp, String key) {
        m_data = new IconTextCell(cmp, key, null, ICON_SIZE, SwingConstants.CENTER);
    }

    @Override
    public Object getValue(int column) throws NoSuchMethodException {
        switch (column) {
            case 2:
                // Example: reference 24 and row thickness 20 give 4.0. A reference of zero or less
                // leaves the cell null.
                return m_refTickness > 0 ? new Double(m_refTickness - m_tickness) : null;
            default:
                throw new NoSuchMethodException();
        }
    }
}
