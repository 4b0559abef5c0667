/*
 * Tests FormPanel, which builds a labelled control for each @Data field of a class and takes label
 * and option texts from a bundle. transferData(false, …) copies field values into the controls;
 * transferData(true, …) copies them back, trimming text and checking required and min/max rules,
 * and may be limited to named fields. getControl finds a control by field name.
 */
package com.mirivia.swingEx.dialogs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mirivia.swingEx.layout.PanelLayout;

import java.util.ListResourceBundle;
import java.util.ResourceBundle;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

class FormPanelTest {

	static class Window {
		/**
		 * count must lie in 1..100; side is stored as the index of the chosen option, so 1 shows
		 * "Destra".
		 */
		@Data(control = DataPanel.Ctrl.TextField, format = "Nome", required = true)
		String name = "Porta";
		@Data(control = DataPanel.Ctrl.TextField, format = "Pezzi", min = "1", max = "100")
		short count = 4;
		@Data(control = DataPanel.Ctrl.ComboBox, format = "Lato", options = { "Sinistra", "Destra" })
		byte side = 1;
		@Data(control = DataPanel.Ctrl.CheckBox, format = "Vetro")
		boolean glass;
	}

	static class Note {
		@Data(control = DataPanel.Ctrl.TextArea, format = "Nota")
		String note = "";
	}

	/**
	 * Maps each key to itself, so labels and options show the keys as written.
	 */
	private static final ResourceBundle bundle = new ListResourceBundle() {
		@Override
		protected Object[][] getContents() {
			return new Object[][] { { "Nome", "Nome" }, { "Pezzi", "Pezzi" }, { "Lato", "Lato" },
					{ "Sinistra", "Sinistra" }, { "Destra", "Destra" }, { "Vetro", "Vetro" }, { "Nota", "Nota" } };
		}
	};

	private final FormPanel panel = new FormPanel(new PanelLayout());
	private final Window window = new Window();

	/**
	 * JUnit makes a new instance for each test, so every test starts with controls filled from a
	 * fresh Window.
	 */
	FormPanelTest() throws DataException {
		panel.createControls(Window.class, bundle);
		panel.transferData(false, window);
	}

	private JTextField text(String name) {
		return (JTextField) panel.getControl(name);
	}

	@Test
	void movesFieldsIntoControlsAndBack() throws DataException {
		assertEquals("Porta", text("name").getText());
		assertEquals("4", text("count").getText());
		assertEquals("Destra", ((JComboBox<?>) panel.getControl("side")).getSelectedItem());
		// Spaces around the text are trimmed on the way back.
		text("name").setText(" Finestra ");
		text("count").setText("12");
		((JComboBox<?>) panel.getControl("side")).setSelectedIndex(0);
		((JCheckBox) panel.getControl("glass")).setSelected(true);
		panel.transferData(true, window);
		assertEquals("Finestra", window.name);
		assertEquals(12, window.count);
		assertEquals(0, window.side);
		assertTrue(window.glass);
		// a note keeps its lines
		FormPanel notes = new FormPanel(new PanelLayout());
		Note note = new Note();
		notes.createControls(Note.class, bundle);
		((JTextArea) notes.getControl("note")).setText("riga 1\nriga 2");
		notes.transferData(true, note);
		assertEquals("riga 1\nriga 2", note.note);
	}

	@Test
	void refusesValuesOutOfRangeOrMissing() {
		text("count").setText("150");
		// 150 is above max 100; the field keeps 4.
		assertThrows(RangeException.class, () -> panel.transferData(true, window));
		assertEquals(4, window.count);
		text("count").setText("0");
		// The last argument limits the transfer to "count"; 0 is below min 1.
		assertThrows(RangeException.class, () -> panel.transferData(true, window, "count"));
		text("name").setText("  ");
		// Blank text fails the required check, and name keeps "Porta".
		assertThrows(DataException.class, () -> panel.transferData(true, window, "name"));
		assertEquals("Porta", window.name);
	}

	@Test
	void eachLabelSitsBesideItsControl() {
		// a panel of buttons without a label comes first, as in the sash dialog
		FormPanel form = new FormPanel(new PanelLayout());
		// An unlabelled panel is added before createControls.
		form.add(new JPanel());
		form.createControls(Window.class, bundle);
		form.setSize(form.getPreferredSize());
		form.doLayout();
		int labels = 0;
		for (Component c : form.getComponents())
			if (c instanceof JLabel l) {
				// Label and control centres line up within 1 pixel.
				assertEquals(l.getLabelFor().getBounds().getCenterY(), l.getBounds().getCenterY(), 1, l.getText());
				assertTrue(l.getX() < l.getLabelFor().getX());
				labels++;
			}
		// Four annotated fields give three labels.
		assertEquals(3, labels);
	}
}
