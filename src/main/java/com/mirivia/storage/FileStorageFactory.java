package com.mirivia.storage;

import com.mirivia.crypto.CipherProvider;

import java.io.File;

/**
 * The store of the local file system below a base folder (spec; "" for none).
 */
final class FileStorageFactory extends StorageFactory {
	private final File base;

	FileStorageFactory(CipherProvider cipherProvider, boolean useCompression, String spec) {
		super(cipherProvider, useCompression);
		base = spec.isEmpty() ? null : new File(spec);
	}

	@Override
	public final ConfigNode getNode(String path) {
		File file = new File(path);
		if (base != null && !file.isAbsolute())
			file = new File(base, path);
		return new FileStorageItem(file.getAbsoluteFile(), this);
	}
}
