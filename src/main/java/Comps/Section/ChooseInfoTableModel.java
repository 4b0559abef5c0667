/*
 * Table model for ChooseInfo rows with three columns; the header texts are read once from the
 * Comps.Res resource bundle when the class is initialised, and the constructor hands them to the
 * base model.
 */
package Comps.Section;

import com.mirivia.swingEx.table.ColumnDef;
import com.mirivia.swingEx.table.TableModelSb;

import java.util.ResourceBundle;

final class ChooseInfoTableModel extends TableModelSb<ChooseInfo> {
    private static ResourceBundle res = ResourceBundle.getBundle("Comps.Res");	// contiene messaggi multilingua

    private static ColumnDef[] columns = new ColumnDef[]
    {
        new ColumnDef(res.getString("Codice"), 150, 2),
        new ColumnDef(res.getString("Descrizione"), 200, 2),
        new ColumnDef(res.getString("Spessore_rimanenente"), 70, 4),
    };

    public ChooseInfoTableModel() {
        super(columns);
    }
}
