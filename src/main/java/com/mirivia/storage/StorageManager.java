package com.mirivia.storage;

/**
 * The default store: the local file system, plain objects, one backup per write.
 */
public final class StorageManager {
	private static StorageFactory instance;

	private StorageManager() {
	}

	public static synchronized StorageFactory getInstance() {
		if (instance == null)
			instance = new StorageFactory.Provider(StorageFactory.FactoryType.file, "", null).open(null, false, 1, null);
		return instance;
	}
}
