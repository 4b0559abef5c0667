package com.mirivia.swingEx;

import com.mirivia.storage.ConfigNode;
import com.mirivia.storage.FileChooser;
import com.mirivia.storage.StorageFactory;

import java.awt.BorderLayout;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A path of a store: a text field, and a button that picks the path with the store's file chooser.
 */
public class PathChooser extends JPanel {
	private final JTextField path = new JTextField(30);
	private StorageFactory storage;
	private int mode;
	private int dialogType;

	public PathChooser() {
		super(new BorderLayout());
		JButton browse = new JButton("...");
		browse.addActionListener(e -> {
			FileChooser chooser = storage.createChooser();
			chooser.setFileSelectionMode(mode);
			chooser.setDialogType(dialogType);
			if (getSelection() != null)
				chooser.setSelectedFile(getSelection());
			if (chooser.showDialog(this, null) == JFileChooser.APPROVE_OPTION && chooser.getSelected() != null)
				setSelection(chooser.getSelected());
		});
		add(path, BorderLayout.CENTER);
		add(browse, BorderLayout.EAST);
	}

	/**
	 * @param mode what can be picked: JFileChooser.FILES_ONLY, DIRECTORIES_ONLY...
	 * @param dialogType JFileChooser.OPEN_DIALOG or SAVE_DIALOG
	 */
	public final void setStorage(StorageFactory storage, int mode, int dialogType) {
		this.storage = storage;
		this.mode = mode;
		this.dialogType = dialogType;
	}

	/**
	 * @return the node of the path shown, null when there is none
	 */
	public final ConfigNode getSelection() {
		return path.getText().trim().isEmpty() ? null : storage.getNode(path.getText().trim());
	}

	public final void setSelection(ConfigNode node) {
		path.setText(node == null ? "" : node.description());
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		for (java.awt.Component c : getComponents())
			c.setEnabled(enabled);
	}
}
