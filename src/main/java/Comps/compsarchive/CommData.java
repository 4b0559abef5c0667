/*
 * Holds one editable row of bar length, finish code and price; each field's @Data annotation gives
 * its label key and input control, and a finish must be chosen.
 */
package Comps.compsarchive;

import com.mirivia.swingEx.dialogs.Data;
import com.mirivia.swingEx.dialogs.DataPanel;
import com.mirivia.swingEx.table.TableData;

public class CommData implements TableData {
    @Data(format = "Lunghezza_barra",control = DataPanel.Ctrl.TextField)
    public double m_barLen;
    @Data(format = "Finitura", control = DataPanel.Ctrl.ComboBoxEx, required = true)
    public String m_code;
    @Data(format = "Prezzo", control = DataPanel.Ctrl.TextField)
    public double m_price;
    public CommData(double barLen) {
        m_barLen = barLen;
    }
}
