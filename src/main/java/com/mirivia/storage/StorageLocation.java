package com.mirivia.storage;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Where a url store lies: the spec is the url of its index file, e.g.
 * "http://host/data/index.xml"; the index lists the folders of the store.
 */
final class StorageLocation {
	final URL baseUrl;
	final String indexPath;

	private StorageLocation(URL baseUrl, String indexPath) {
		this.baseUrl = baseUrl;
		this.indexPath = indexPath;
	}

	static StorageLocation parse(String spec) {
		try {
			URL url = new URL(spec);
			String path = url.getPath();
			return new StorageLocation(new URL(url, "./"), path.substring(path.lastIndexOf('/') + 1));
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException(spec, e);
		}
	}
}
