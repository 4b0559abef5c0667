package com.mirivia.swingEx.dialogs;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

/**
 * Shows folders and the files with one extension.
 */
public class ExtensionFileFilter extends FileFilter {

	private final String ext;
	private final String description;

	public ExtensionFileFilter(String ext, String description) {
		this.ext = ext;
		this.description = description;
	}

	@Override
	public boolean accept(File f) {
		return f.isDirectory() || f.getName().toLowerCase().endsWith("." + ext.toLowerCase());
	}

	@Override
	public String getDescription() {
		return description;
	}

	/**
	 * @param addExtension add the extension of the chooser's ExtensionFileFilter when the name
	 *                     lacks it
	 * @return the path of the chooser's selected file, null when there is none
	 */
	public static String chooseFile(JFileChooser chooser, boolean addExtension) {
		File file = chooser.getSelectedFile();
		if (file == null)
			return null;
		FileFilter filter = chooser.getFileFilter();
		if (addExtension && filter instanceof ExtensionFileFilter && !filter.accept(file))
			return file.getPath() + "." + ((ExtensionFileFilter) filter).ext;
		return file.getPath();
	}
}
