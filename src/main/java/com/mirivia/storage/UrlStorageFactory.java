/*
 * Creates read-only storage nodes addressed by URL: the constructor marks the factory unwritable
 * and parses its spec, and getNode wraps each path in a UrlStorageItem.
 */
package com.mirivia.storage;

import com.mirivia.crypto.CipherProvider;

public final class UrlStorageFactory extends StorageFactory {
	StorageLocation location;

	UrlStorageFactory(CipherProvider cipherProvider, boolean useCompression, String spec) {
		super(cipherProvider, useCompression);
		setWritable(false);
		location = StorageLocation.parse(spec);
	}

	@Override
	public final ConfigNode getNode(String path) {
		return new UrlStorageItem(path, this);
	}
}
