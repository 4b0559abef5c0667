package com.mirivia.swingEx;

import com.mirivia.storage.ConfigNode;

import java.awt.Component;
import java.util.function.BiFunction;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;

/**
 * A combo listing the files of a folder and of its subfolders, each by its path below the folder;
 * nothing is chosen at first.
 *
 * @param <T> the kind of object the files hold
 */
public class TypeComboModel<T> extends JComboBox<String> {
	private ConfigNode root;
	private BiFunction<ConfigNode, String, Icon> iconProvider;

	public TypeComboModel(ConfigNode folder) {
		setFolder(folder);
		setRenderer(new DefaultListCellRenderer() {
			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				label.setIcon(iconProvider != null && value != null ? iconProvider.apply(root.getChild((String) value), (String) value) : null);
				return label;
			}
		});
	}

	/** Lists the files of another folder. */
	public final void setFolder(ConfigNode folder) {
		root = folder;
		DefaultComboBoxModel<String> model = new DefaultComboBoxModel<>(folder.listChildren(true).stream()
				.filter(node -> !node.isDirectory()).map(node -> node.relativeTo(folder)).sorted().toArray(String[]::new));
		// Cleared on the model, so that no action is fired.
		model.setSelectedItem(null);
		setModel(model);
	}

	public final ConfigNode getRoot() {
		return root;
	}

	/**
	 * @return the path of the chosen file below the folder, null when none is chosen
	 */
	public final String getField() {
		return (String) getSelectedItem();
	}

	/**
	 * @param provider gives the icon shown beside a file, from its node and its path
	 */
	public final void setIconProvider(BiFunction<ConfigNode, String, Icon> provider) {
		iconProvider = provider;
	}
}
