/*
 * Drives the profiles' discount page over a sample archive. The first test edits a row through the
 * table model's private editRow while a Swing timer plays the user in the dialogs that open. It
 * checks that an edit refused as no change, then cancelled, returns null and leaves the row's
 * variations as they were. The second test sets an old section value's private amount and checks
 * that copying it into the current rows keeps that amount.
 */
package Comps.Discount;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import Comps.compsarchive.CompsArchive;

import com.mirivia.storage.StorageFactory;
import com.mirivia.swingEx.apps.AppFrame;
import com.mirivia.swingEx.table.TableModelSb;

import java.awt.Window;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import stubs.SampleData;

/** The profiles' discounts page of "Variazione costi" on the sample archive. */
class DiscountDialogTest {

	@Test
	@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void refusedEditCancelledLeavesTheRowAsItWas(@TempDir Path dir) throws Exception {
		// The sample files are written to the temporary folder, and the archive is opened from its
		// cfg folder.
		SampleData.write(dir.toFile());
		new AppFrame("NorriNix", null); // the program's window: the tables' settings, the refusals told over it
		DiscountDialog page = new DiscountDialog(false);
		// as the program opens the archive, compressed
		page.archive = (CompsArchive) CompsArchive.open(StorageFactory.create(null, true, 0, null).getNode(CompsArchive.dbFilePath(dir + "/cfg")));
		DiscountSection discount = new DiscountSection();
		discount.m_name = "Sconto profili";
		discount.m_ss.add("ALU60");
		// Only the first variation is set, so the row starts as −10, 0, 0, and that is what it
		// must keep.
		discount.m_vars[0] = -10;
		page.discounts = new ArrayList<>(List.of(discount));
		// This runs before the page's table model is taken, so the model is built from the
		// discount list just set.
		page.verify(false);
		TableModelSb<DiscountSection> model = page.getTableModel();
		DiscountSection row = model.getRows().get(0);
		// the user types 0; 0; 0 and confirms, is told it is no change, then cancels
		List<String> told = new ArrayList<>();
		// Every 200 ms the timer looks at each visible option-pane dialog. A plain label message
		// is the refusal, which is recorded and acknowledged. Before any refusal, the pane is the
		// edit form: 0; 0; 0 is typed and the first option is taken. After a refusal, the last
		// option is taken, which cancels.
		Timer user = new Timer(200, e -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog d && d.isShowing() && d.getContentPane().getComponent(0) instanceof JOptionPane pane) {
					if (pane.getMessage() instanceof JLabel message) {
						told.add(message.getText());
						pane.setValue(JOptionPane.OK_OPTION);
					} else if (told.isEmpty()) {
						((JTextField) model.getDataPanel().getControl("m_vars")).setText("0; 0; 0");
						pane.setValue(pane.getOptions()[0]);
					} else
						pane.setValue(pane.getOptions()[pane.getOptions().length - 1]);
				}
		});
		user.start();
		// editRow is not public, so it is reached by reflection.
		Method edit = TableModelSb.class.getDeclaredMethod("editRow", int.class);
		edit.setAccessible(true);
		// The result starts as a non-null value, so the null check proves that editRow returned
		// null.
		Object[] result = { "" };
		// editRow runs on the event thread. The modal dialogs it opens keep events flowing, which
		// lets the timer answer them.
		SwingUtilities.invokeAndWait(() -> {
			try {
				result[0] = edit.invoke(model, 0);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		});
		user.stop();
		// The row is checked field by field: null result, exactly one message (the no-change one),
		// and the original variations.
		assertNull(result[0]);
		assertEquals(List.of(DiscountDialog.res.getString("Nessuna_variazione")), told);
		assertArrayEquals(new double[] { -10, 0, 0 }, row.m_vars);
	}

	/** A section discount of an old file, loaded, keeps its variation amount. */
	@Test
	void oldSectionDiscountKeepsItsAmount() throws Exception {
		DiscountValue old = new DiscountValue();
		// m_var is private, so the value an old file would load is set by reflection.
		Field amount = DiscountValue.class.getDeclaredField("m_var");
		amount.setAccessible(true);
		amount.setDouble(old, 5);
		List<Discount> rows = new ArrayList<>();
		// The old value is converted into a DiscountSection in the current list, and that section
		// must carry the same amount.
		DiscountValue.copyInto(rows, List.of(old));
		assertEquals(5, ((DiscountSection) rows.get(0)).m_var);
	}
}
