package com.mirivia.storage;

/**
 * Failure of a storage operation; wraps the cause when there is one.
 */
@SuppressWarnings("serial")
public class StorageException extends Exception {

	public StorageException(String message) {
		super(message);
	}

	public StorageException(Throwable cause) {
		super(cause);
	}
}
