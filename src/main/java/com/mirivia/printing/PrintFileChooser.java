/*
 * Extends the save dialog with an accessory holding a configuration combo and preview, print and
 * setup buttons. chooseOutput picks the print by suffix, pre-fills the file name and filter, shows
 * the dialog and returns the chosen Xprint, or null on cancel. A print button approves with no
 * selected file, which chooseOutput reads as direct output; otherwise, the document type is the
 * one whose filter is selected.
 */
package com.mirivia.printing;

import com.mirivia.swingEx.dialogs.ExtensionFileFilter;
import com.mirivia.utils.ResourceHandler;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Arrays;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JPanel;

final public class PrintFileChooser extends JFileChooser {
	private static ResourceBundle res = ResourceBundle.getBundle("com.mirivia.utils.Res");

	Arrange.DocType docType;
	Arrange arrange;
	boolean previewRequested;
	String selectedPath;

	/**
	 * Keeps the combo listener idle while fillCombo repopulates the combo.
	 */
	private boolean configReady;
	private JPanel buttonPanel = null;
	private JComboBox<Arrange> configCombo = null;

	public PrintFileChooser(Arrange arrange, File dir) {
		super(dir);
		JButton b;

		configReady = false;
		this.arrange = arrange;
		previewRequested = false;
		// Only DocType filters are offered, so the selected filter always maps back to a type.
		setAcceptAllFileFilterUsed(false);

		for (Arrange.DocType type: Arrange.DocType.values()) {
			if (type.fileFilter == null) {
				continue;
			}
			addChoosableFileFilter(type.fileFilter);
		}

		buttonPanel = new JPanel();
		// Four rows: the combo and three buttons.
		buttonPanel.setLayout(new GridLayout(4, 1));
		configCombo = new JComboBox<>();
		configCombo.setToolTipText(res.getString("Configurazioni_di"));
		configCombo.addActionListener((ActionEvent e) -> {
			if (configReady) {
				// Copies the chosen configuration into arrange and switches the filter to its
				// document type.
				this.arrange.copyFrom((Arrange) configCombo.getSelectedItem());
				setFileFilter(this.arrange.getDocType().fileFilter);
			}
		});
		buttonPanel.add(configCombo);

		b = new JButton(new AbstractAction("", new ImageIcon(ResourceHandler.Img.IMG_PRINT_PW.getImage())) {
			@Override
			public final void actionPerformed(ActionEvent ev) {
				previewRequested = true;
				// Clearing the file makes chooseOutput treat this approval as direct output.
				setSelectedFile(null);
				approveSelection();
			}
		});
		b.setToolTipText(res.getString("Print_Preview"));
		buttonPanel.add(b);

		b = new JButton(new AbstractAction("", new ImageIcon(ResourceHandler.Img.IMG_PRINT.getImage())) {
			@Override
			public final void actionPerformed(ActionEvent ev) {
				previewRequested = false;
				setSelectedFile(null);
				approveSelection();
			}
		});
		b.setToolTipText(ResourceHandler.String.BTN_PRINT.toString());
		buttonPanel.add(b);

		b = new JButton(new AbstractAction("", new ImageIcon(ResourceHandler.Img.IMG_PRINT_SETUP.getImage())) {
			@Override
			public final void actionPerformed(ActionEvent ev) {
				// Opens the setup dialog while the chooser stays open.
				PrintFileChooser.this.arrange.showDialog();
			}
		});
		b.setToolTipText(res.getString("Print_Setup"));
		buttonPanel.add(b);

	}

	final Xprint chooseOutput(String suffix, String baseName) {
		int i;

		if (arrange.isEnabled()) {
			configReady = false;
			arrange.fillCombo(configCombo);
			configReady = true;
			setAccessory(buttonPanel);
		} else {
			setAccessory(null);
		}
		selectedPath = null;
		// The suffix must be known, else IllegalArgumentException.
		if ((i = arrange.findPrintIndex(suffix)) < 0) {
			throw new IllegalArgumentException("Invalid section");
		}
		arrange.printIndex = i;
		Xprint printer = arrange.prints[arrange.printIndex];

		if (baseName != null) {
			// baseName "report" with suffix "inv" gives "report-inv"; an empty suffix gives just
			// "report".
			setSelectedFile(new File(baseName + (printer.suffix.length() > 0 ? "-" + printer.suffix : "")));
		}
		docType = arrange.getDocType();
		setFileFilter(docType.fileFilter);
		if (showSaveDialog(Arrange.frame) != JFileChooser.APPROVE_OPTION) {
			return null;
		}
		// Read again after the dialog closes, since the configuration combo can change arrange
		// while it is open.
		printer = arrange.prints[arrange.printIndex];
		if (getSelectedFile() == null) {
			// a print button was pressed instead of choosing a file
			docType = Arrange.DocType.direct;
		} else {
			if ((selectedPath = ExtensionFileFilter.chooseFile(this, true)) == null) {
				return null;
			}
			// get() relies on the selected filter being one of the DocType filters added in the
			// constructor.
			docType = Arrays.stream(Arrange.DocType.values()).filter(d -> {
				if (d.fileFilter == getFileFilter()) {
					return true;
				}
				return false;
			}).findFirst().get();
		}
		arrange.setDocType(docType);
		return printer;
	}

}
