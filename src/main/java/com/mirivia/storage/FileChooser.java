package com.mirivia.storage;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

/**
 * A Swing file chooser over the nodes of a store, kept inside its root folder when one is set.
 */
@SuppressWarnings("serial")
public class FileChooser extends JFileChooser {
	private final StorageFactory storage;
	private File root = null;

	FileChooser(StorageFactory storage) {
		this.storage = storage;
		if (storage.filter != null)
			setFilter(storage.filter, "");
	}

	/**
	 * Shows the items filter chooses, and every folder.
	 */
	public final void setFilter(ItemFilter filter, String description) {
		setFileFilter(new FileFilter() {
			@Override
			public boolean accept(File f) {
				return f.isDirectory() || filter.accept(f);
			}

			@Override
			public String getDescription() {
				return description;
			}
		});
	}

	public final void setRoot(ConfigNode folder) {
		root = new File(folder.description());
		setCurrentDirectory(root);
	}

	public final void setFolder(ConfigNode folder) {
		setCurrentDirectory(new File(folder.description()));
	}

	@Override
	public void setCurrentDirectory(File dir) {
		if (root != null && dir != null && !dir.toPath().normalize().startsWith(root.toPath()))
			dir = root;
		super.setCurrentDirectory(dir);
	}

	public final void setSelectedFile(ConfigNode node) {
		setSelectedFile(new File(node.description()));
	}

	/**
	 * @return the node chosen, or null
	 */
	public final ConfigNode getSelected() {
		File file = getSelectedFile();
		return file == null ? null : storage.getNode(file.getPath());
	}
}
