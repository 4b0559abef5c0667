/*
 * Shows the order's loose profiles in a DataTable whose model rows are ProfileData wrappers, each
 * holding its own Section copy. getValue turns each of the nine columns into display text, and
 * setValue parses and range-checks the typed text before writing it into the wrapped section.
 * Parse and archive failures in setValue become DataException, so the table can report them as
 * data errors. onCommit with apply false loads the rows from m_order, and with apply true replaces
 * m_order.m_sections with the rows' sections, so m_order must be set before either call runs.
 */
package NorriNix;

import Comps.ArchiveException;
import Comps.Section.Section;

import com.mirivia.swingEx.dialogs.DataException;
import com.mirivia.swingEx.dialogs.FormPanel;
import com.mirivia.swingEx.table.ColumnDef;
import com.mirivia.swingEx.table.DataTable;
import com.mirivia.swingEx.table.TableData;
import com.mirivia.swingEx.table.TableModelSb;
import com.mirivia.utils.Utils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.text.ParseException;
import java.util.EnumSet;
import java.util.stream.Collectors;

import javax.swing.JScrollPane;

/**
 * Table of the loose profiles of an order (m_order.m_sections). Length, angles, quantity, side and
 * reference are edited on copies, with the checks of the profile import; rows can be removed.
 * The order takes the copies only on confirmation.
 */
public final class ProfilesEditor extends FormPanel {

  /**
   * Column order matches the case numbers in getValue and setValue.
   */
  private static final ColumnDef[] columns = {
    new ColumnDef(NorriNix.bundle.getString("ID"), 100, 2),
    new ColumnDef(NorriNix.bundle.getString("Descrizione"), 150, 2),
    new ColumnDef(NorriNix.bundle.getString("Colore"), 80, 2),
    new ColumnDef(NorriNix.bundle.getString("Lunghezza"), 60, 4),
    new ColumnDef(NorriNix.bundle.getString("Angolo_sinistro"), 60, 4),
    new ColumnDef(NorriNix.bundle.getString("Angolo_destro"), 60, 4),
    new ColumnDef(NorriNix.bundle.getString("Quantit_"), 50, 4),
    new ColumnDef(NorriNix.bundle.getString("Lato_profilo"), 50, 4),
    new ColumnDef(NorriNix.bundle.getString("Riferimento"), 100, 2)
  };

  public OrderDoc m_order;

  private final TableModelSb<ProfileData> model = new TableModelSb<ProfileData>(columns) {
    @Override
    public final boolean isCellEditable(int row, int column) {
      // Columns 0 to 2 (ID, description, colour) are display only, and setValue has no case for
      // them.
      return column >= 3;
    }

    /** Load fills the rows with copies of the order's profiles; apply hands the copies over. */
    @Override
    public final void onCommit(boolean apply) throws DataException {
      if (apply) {
        // Clearing first and then adding every remaining row means deleted rows drop out of the
        // order, and the order now holds the very Section objects the rows edited.
        m_order.m_sections.clear();
        m_order.m_sections.addAll(getRows().stream().map(d -> d.m_section).collect(Collectors.toList()));
      } else
        setRowsFromStream(m_order.m_sections.stream().map(s -> new ProfileData(new Section(s))));
    }
  };

  public ProfilesEditor() {
    super(new BorderLayout());
    setTitle(NorriNix.bundle.getString("AProfili"));
    // Every row can be deleted, whatever its content.
    model.setModifiersFunction(row -> EnumSet.of(TableModelSb.Modify.canDelete));
    DataTable table = new DataTable(model);
    table.setPreferredScrollableViewportSize(new Dimension(700, 300));
    add(new JScrollPane(table), BorderLayout.CENTER);
  }

  @Override
  public final void verify(boolean apply) throws DataException {
    verifyTable(model, apply);
  }

  final class ProfileData implements TableData {
    private final Section m_section;

    ProfileData(Section section) {
      m_section = section;
    }

    @Override
    public Object getValue(int column) throws NoSuchMethodException {
      switch (column) {
        case 0: return m_section.getID();
        case 1: return m_section.getDescrizione();
        case 2: return m_section.getFinish();
        case 3: return Utils.formatNumber(m_section.getLength());
        // Angles are kept in radians and shown in degrees, e.g. PI/4 shows as 45.
        case 4: return Utils.formatNumber(Math.toDegrees(m_section.getAngleL()));
        case 5: return Utils.formatNumber(Math.toDegrees(m_section.getAngleR()));
        case 6: return Short.valueOf(m_section.getSlotCount());
        // H and L stand for the sides -1 and -2, as in the imported files
        case 7: return m_section.getSide() == -1 ? "H" : m_section.getSide() == -2 ? "L" : Integer.toString(m_section.getSide());
        case 8: return m_section.getRif();
      }
      throw new NoSuchMethodException();
    }

    @Override
    public void setValue(int column, Object value) throws NoSuchMethodException, DataException {
      String text = value.toString().trim();
      try {
        switch (column) {
          case 3:
            double length = Utils.parseDouble(text);
            // Lengths below 30 are refused; 30 itself is accepted.
            if (length < 30)
              throw new DataException(NorriNix.bundle.getString("Lunghezza_non_valida"));
            m_section.setLength(length);
            return;
          case 4:
          case 5:
            double angle = Utils.parseDouble(text);
            // Both bounds are inclusive: 1 and 179 pass, while 0.5 or 180 fail.
            if (angle < 1 || angle > 179)
              throw new DataException(NorriNix.bundle.getString(column == 4 ? "Angolo_sinistro_non" : "Angolo_destro_non"));
            // Only the edited angle changes; the other angle is read back so setAngles keeps it as
            // it was.
            if (column == 4)
              m_section.setAngles(Math.toRadians(angle), m_section.getAngleR());
            else
              m_section.setAngles(m_section.getAngleL(), Math.toRadians(angle));
            return;
          case 6:
            // Anything but one to four digits becomes 0 and fails the check, so signs, decimals
            // and "12345" are refused, and "0000" fails as zero.
            short qty = text.matches("\\d{1,4}") ? Short.parseShort(text) : 0;
            if (qty <= 0)
              throw new DataException(NorriNix.bundle.getString("Quantit_non_valida"));
            m_section.setNum(qty);
            return;
          case 7:
            if (text.isEmpty())
              throw new DataException(NorriNix.bundle.getString("Immettere_un_lato"));
            // At most nine digits, so Integer.parseInt cannot overflow; "-999999999" is the widest
            // value accepted.
            if (!text.matches("H|L|-?\\d{1,9}"))
              throw new DataException(NorriNix.bundle.getString("Lato_profilo_non"));
            // The wing index is passed back unchanged; only the side is replaced.
            m_section.setWing(m_section.getWingIdx(), text.equals("H") ? -1 : text.equals("L") ? -2 : Integer.parseInt(text));
            return;
          case 8:
            m_section.setRif(text);
            return;
        }
      } catch (ParseException ex) {
        // Column 3 gets the length message, column 4 the left-angle message, and any other column
        // the right-angle message.
        throw new DataException(NorriNix.bundle.getString(column == 3 ? "Lunghezza_non_valida" : column == 4 ? "Angolo_sinistro_non" : "Angolo_destro_non"));
      } catch (ArchiveException ex) {
        throw new DataException(ex.getMessage());
      }
      // Reached for columns with no case above, including the read-only columns 0 to 2.
      throw new NoSuchMethodException();
    }
  }
}
