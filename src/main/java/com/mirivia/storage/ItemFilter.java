package com.mirivia.storage;

import java.io.File;
import java.io.FileFilter;
import java.util.function.Predicate;

/**
 * Chooses the items of a listing by their file.
 */
public class ItemFilter implements FileFilter {
	private final Predicate<File> test;

	public ItemFilter(Predicate<File> test) {
		this.test = test;
	}

	@Override
	public final boolean accept(File file) {
		return test.test(file);
	}
}
