package com.mirivia.storage;

import com.mirivia.crypto.CipherProvider;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * A store of nodes. Objects are written with Java serialization, preceded by the format version,
 * optionally compressed and then enciphered.
 */
public abstract class StorageFactory {

	public enum FactoryType {
		file,
		url
	}

	/**
	 * Makes the stores of one type and place (spec: a base folder, or the url of an index file).
	 */
	public static class Provider {
		private final FactoryType type;
		private final String spec;

		/**
		 * @param context not used by the file and url stores
		 */
		public Provider(FactoryType type, String spec, Object context) {
			this.type = type;
			this.spec = spec;
		}

		/**
		 * @param backups how many earlier versions a write keeps, as "name~", "name~1"...
		 * @param filter the items shown by listChildren, or null for all
		 */
		public final StorageFactory open(CipherProvider cipher, boolean compression, int backups, ItemFilter filter) {
			// FactoryType.url: new UrlStorageFactory(cipher, compression, spec), once that file builds
			StorageFactory factory = new FileStorageFactory(cipher, compression, spec);
			factory.backups = backups;
			factory.filter = filter;
			return factory;
		}
	}

	private static Provider provider = new Provider(FactoryType.file, "", null);
	private static int version;
	private static final ThreadLocal<Integer> readingVersion = new ThreadLocal<>();

	private final CipherProvider cipher;
	private final boolean compression;
	int backups;
	ItemFilter filter;
	private boolean writable = true;

	protected StorageFactory(CipherProvider cipherProvider, boolean useCompression) {
		cipher = cipherProvider;
		compression = useCompression;
	}

	public static void configure(FactoryType type, String spec, Object context) {
		provider = new Provider(type, spec, context);
	}

	public static StorageFactory create(CipherProvider cipher, boolean compression, int backups, ItemFilter filter) {
		return provider.open(cipher, compression, backups, filter);
	}

	/**
	 * Sets the format version written with every object.
	 */
	public static void setVersion(int newVersion) {
		version = newVersion;
	}

	/**
	 * The format version of the object being read, for readExternal; outside a read, the version
	 * written.
	 */
	public static int readVersion() {
		Integer v = readingVersion.get();
		return v != null ? v : version;
	}

	public static Object readObject(ObjectInput in) throws IOException, ClassNotFoundException {
		return in.readObject();
	}

	public abstract ConfigNode getNode(String path);

	public final boolean isWritable() {
		return writable;
	}

	public final void setWritable(boolean writable) {
		this.writable = writable;
	}

	public final FileChooser createChooser() {
		return new FileChooser(this);
	}

	final void writeObject(OutputStream stream, Object object) throws IOException {
		OutputStream out = cipher == null ? stream : cipher.encipher(stream);
		if (compression)
			out = new DeflaterOutputStream(out);
		try (ObjectOutputStream oos = new ObjectOutputStream(out)) {
			oos.writeInt(version);
			oos.writeObject(object);
		}
	}

	/**
	 * Reads an object written by writeObject.
	 *
	 * @param close closes the stream at the end
	 */
	final Object readObject(InputStream stream, boolean close) throws IOException, ClassNotFoundException {
		InputStream in = cipher == null ? stream : cipher.decipher(stream);
		if (compression)
			in = new InflaterInputStream(in);
		ObjectInputStream ois;
		try {
			ois = new ObjectInputStream(in);
		} catch (IOException | RuntimeException e) {
			if (close) {
				try {
					in.close();
				} catch (IOException suppressed) {
					e.addSuppressed(suppressed);
				}
			}
			throw e;
		}
		Integer outer = readingVersion.get();
		try {
			readingVersion.set(ois.readInt());
			return ois.readObject();
		} finally {
			readingVersion.set(outer);
			if (close)
				ois.close();
		}
	}
}
