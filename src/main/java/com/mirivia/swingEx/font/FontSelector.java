/*
 * Builds a horizontal panel with a searchable font-family list and a fixed list of sizes, and
 * converts its selection to and from a "family-style-size" string. A family is listed only if a
 * font decoded from its name can display 'a'. The style cannot be edited here: setValue stores it
 * and getValue writes it back, so it stays null until setValue is called.
 */
package com.mirivia.swingEx.font;

import com.mirivia.swingEx.combo.ComboItem;
import com.mirivia.swingEx.combo.SearchableComboBox;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.util.Arrays;
import java.util.ResourceBundle;

import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JPanel;

/**
 * Selezionatore di font: scelta di font e dimensione; lo stile viene solo conservato.
 */
public final class FontSelector extends JPanel {
	private static ResourceBundle res = ResourceBundle.getBundle("com.mirivia.utils.Res");

	private SearchableComboBox<ComboItem<String>> familyCombo;
	private JComboBox<String> sizeCombo;
	private String style;

	/**
	 * Costruisce una barra di scelta del font completa: tipo e dimensione
	 */
	public FontSelector() {
		familyCombo = new SearchableComboBox<>(Arrays
				.stream(GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames())
				.filter(f -> Font.decode(f).canDisplay('a')) // filtra i fonts che non sanno mostrare 'a'
				.map(f -> new ComboItem<String>(f, null, f)));
		sizeCombo = new JComboBox<>(new String[] { "8", "9", "10", "11", "12", "14", "16", "18", "20", "22", "24", "26",
				"28", "36", "48", "72" });
		
		// Layout
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		add(familyCombo);
		add(sizeCombo);
		familyCombo.setToolTipText(res.getString("Tipo_di_carattere"));
		sizeCombo.setToolTipText(res.getString("Dimensione_carattere"));
	}

	public final String getValue() {
		// Joins the family item's string form, the stored style and the size with hyphens, so
		// before any setValue the middle part reads "null".
		return familyCombo.getSelectedItem() + "-" + style + "-" + sizeCombo.getSelectedItem();
	}

	public final void setValue(String fontdesc) {
		String[] tokens;
		// Exactly three tokens are needed: "Serif--12" passes with an empty style, but
		// "Serif-bold-" is rejected because split drops the trailing empty token. A null argument
		// throws NullPointerException here.
		if ((tokens = fontdesc.split("-")).length != 3) {
			throw new IllegalArgumentException(res.getString("Font_non_valida"));
		} else {
			familyCombo.setSelectedItem(tokens[0]);
			// The size list is not editable, so a size missing from the list, such as "13", leaves
			// the current size selected.
			sizeCombo.setSelectedItem(tokens[2]);
			style = tokens[1];
		}
	}
}
