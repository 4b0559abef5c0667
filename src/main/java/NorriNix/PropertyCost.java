/*
 * Shows a table of costs for whatever m_obj holds: a single ActualWindow, an iterable of them, or
 * null. When verify runs without commit, onCommit rebuilds the rows. It builds cut lines from each
 * window's order parts, merges them across windows and formats each line into a PropertiesData
 * row. Amounts are formatted by the OrderDoc of owner, so owner must be set before the table is
 * refreshed.
 */
package NorriNix;

import com.mirivia.swingEx.dialogs.DataException;
import com.mirivia.swingEx.dialogs.FormPanel;
import com.mirivia.swingEx.table.ColumnDef;
import com.mirivia.swingEx.table.DataTable;
import com.mirivia.swingEx.table.TableData;
import com.mirivia.swingEx.table.TableModelSb;
import com.mirivia.utils.Utils;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JScrollPane;

public final class PropertyCost extends FormPanel {

  /**
   * The five columns line up with the five strings that PropertiesData receives, in the same
   * order.
   */
  private static ColumnDef[] columns = { 
    new ColumnDef(NorriNix.bundle.getString("Costo"), 100, 2),
    new ColumnDef(NorriNix.bundle.getString("Importo_infisso"), 20, 4),
    new ColumnDef(NorriNix.bundle.getString("Importo_Totale"), 20, 4),
    new ColumnDef(NorriNix.bundle.getString("Altri_costi"), 10, 4),
    new ColumnDef(NorriNix.bundle.getString("Minuti"), 10, 4)
  };
  private final PropertyModel costModel = new PropertyModel(columns);
  private final DataTable costTable = new DataTable(costModel);
  
  public Object m_obj;
  public OrderPanel owner;

  public PropertyCost() {
    super(new BorderLayout());
    setTitle(NorriNix.bundle.getString("Costi"));
    JScrollPane pS = new JScrollPane(costTable);
    add(pS, BorderLayout.CENTER);
  }

  @Override
  public final void verify(boolean commit) throws DataException {
    verifyTable(costModel, commit);
  }
  
  final class PropertyModel extends TableModelSb<PropertiesData>  {
    public PropertyModel(ColumnDef[] columns) {
      super(columns);
    }

    /**
     * Gathers profile and accessory parts for the window from its order, using the division's name
     * and prices, then has prepareSheet append the resulting cut lines to cutLines.
     */
    private static void addCosts(ActualWindow aW, List<CutLine> cutLines) {
      List profileParts = new ArrayList<>();
      List accessoryParts = new ArrayList<>();
      aW.order.addWindowParts(false, profileParts, accessoryParts, aW, aW.division.m_name, aW.division.m_priceSection, aW.division.m_priceFin);
      aW.prepareSheet(profileParts, accessoryParts, cutLines, 0, null);
    }
    
    /**
     * On a commit the rows stay as they are. A null m_obj returns after the rows are cleared, so the
     * table is left empty.
     */
    public final void onCommit(boolean commit) throws DataException {
      if (!commit) {
        clearRows();
        List<CutLine> cutLines = new ArrayList<>();
        // A single window keeps its cut lines as produced, without merging.
        if (m_obj instanceof ActualWindow) {
          ActualWindow aW = (ActualWindow)m_obj;
          addCosts(aW, cutLines);
        } else if (m_obj == null)
          return;
        else {
          // Any other non-null m_obj goes through an unchecked cast, so a value that is not an
          // Iterable of ActualWindow fails here with a ClassCastException.
          Iterable<ActualWindow> aWs = (Iterable<ActualWindow>)m_obj;
          CutLine prevCutLine = null;
          for (ActualWindow aW: aWs) {
            // Only active windows count. Lines with a negative category are skipped,
            // and merge returns the line to hand to the next call.
            if (aW.isActive()) {
              List<CutLine> cLs = new ArrayList<CutLine>();
              addCosts(aW, cLs);
              for (CutLine cL: cLs) {
                if (cL.category >= 0)
                  prevCutLine = cL.merge(cutLines, prevCutLine);
              }
            }
          }
        }
        OrderDoc oD = (OrderDoc)owner.getDoc(); 
        // Lines with a negative category are dropped. A unitType of 4 gets plain number formatting
        // and any other unit gets the document's amount format. Category 5 leaves the total blank,
        // and only unitType 3 fills the minutes column with costSum.
        setRowsFromStream(cutLines.stream().filter((CutLine cL) -> {
          if (cL.category >= 0)
            return true;
          else
            return false;
        }).map(cL -> new PropertiesData(cL.label,
                                        cL.unitType == 4 ? Utils.formatNumber(cL.sizeSum) : oD.formatAmount(cL.sizeSum),
                                        (cL.category != 5) ? 
                                            (cL.unitType == 4 ? Utils.formatNumber(cL.valueSum) : oD.formatAmount(cL.valueSum)) : "",
                                        cL.formatValue(),
                                        (cL.unitType == 3) ? Utils.formatNumber(cL.costSum) : "")));
      }
    }
  }
  
  class PropertiesData implements TableData {
    public PropertiesData(String prompt, String unit, String tot, String other, String meas) {
      // Only the prompt goes through translation, using "NorriNix.Res". The other values are
      // stored as given.
      m_prompt = NorriNix.getInstance().getText(prompt, "NorriNix.Res");
      m_unit = unit;
      m_tot = tot;
      m_other = other;
      m_meas = meas;
    }
    private final String m_prompt;
    private final String m_unit;
    private final String m_tot;
    private final String m_other;
    private final String m_meas;
  }

}
