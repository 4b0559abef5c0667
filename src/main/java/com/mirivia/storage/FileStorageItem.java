/*
 * Wraps one local file or folder as a store node, with the state held in the File, a per-node
 * writable flag and the shared factory. Reads pass the file through the factory's object decoding,
 * and every path that changes content (getOutputStream, and through it write and writeBytes, and
 * truncate) runs backup first, which also refuses read-only nodes. Locks are lock files on disk
 * plus a static set of paths this program created, so a lock survives across nodes made for the
 * same path.
 */
package com.mirivia.storage;

import com.mirivia.utils.DateSpan;

import java.awt.Image;
import java.awt.Toolkit;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A file or folder of the local file system. A lock is the file "name.lck" beside it; a write
 * first keeps the earlier content as "name~" (older ones "name~1"...) as far as the store allows.
 */
final class FileStorageItem extends ConfigNode {
	private File file;
	private final FileStorageFactory factory;
	private boolean writable = true;
	/** the locks this program holds: a lock belongs to its path, whatever node took it */
	private static final Set<String> locks = ConcurrentHashMap.newKeySet();

	FileStorageItem(File file, FileStorageFactory factory) {
		this.file = file;
		this.factory = factory;
	}

	@Override
	public final boolean canRead() {
		return file.canRead();
	}

	@Override
	public final boolean copyInto(ConfigNode target) {
		// Folders can't be copied; a failure to read or write turns into false instead of an
		// exception.
		if (file.isDirectory())
			return false;
		try {
			target.write(getInputStream());
			return true;
		} catch (StorageException e) {
			return false;
		}
	}

	@Override
	public final boolean exists() {
		return file.exists();
	}

	@Override
	public final void flush() {
	}

	@Override
	public final String description() {
		return file.getPath();
	}

	@Override
	public final StorageFactory getFactory() {
		return factory;
	}

	@Override
	public final long lastModified() {
		return file.lastModified();
	}

	@Override
	public final ConfigNode getParent() {
		File parent = file.getParentFile();
		return parent == null ? null : new FileStorageItem(parent, factory);
	}

	@Override
	public final boolean mkdir() {
		return isWritable() && file.mkdirs();
	}

	@Override
	final boolean moveTo(ConfigNode targetNode) {
		File target = new File(targetNode.description());
		// File.renameTo can fail, for example across file systems; the node then keeps its old
		// file.
		if (!isWritable() || !targetNode.isWritable() || !file.renameTo(target))
			return false;
		// the node follows the item renamed
		file = target;
		return true;
	}

	@Override
	@SuppressWarnings("unchecked")
	public final <T> T read() throws StorageException {
		// A missing, folder or zero-length item reads as null rather than as a decoding error.
		if (!file.isFile() || file.length() == 0)
			return null;
		try {
			// The true flag lets readObject close the new FileInputStream when it is done.
			return (T) factory.readObject(new FileInputStream(file), true);
		} catch (IOException | ClassNotFoundException ex) {
			throw new StorageException(ex);
		}
	}

	@Override
	public final void unlock() {
		// Only a lock this program took is deleted, so a lock file made by another process is left
		// in place.
		if (locks.remove(lockFile().getPath()))
			lockFile().delete();
	}

	@Override
	public final void write(InputStream stream) throws StorageException {
		try (InputStream in = stream; OutputStream out = getOutputStream()) {
			in.transferTo(out);
		} catch (IOException ex) {
			throw new StorageException(ex);
		}
	}

	@Override
	public final void writeBytes(byte[] data) throws StorageException {
		write(new ByteArrayInputStream(data == null ? new byte[0] : data));
	}

	@Override
	public final boolean setWritable(boolean writable) {
		this.writable = writable;
		return true;
	}

	@Override
	public final String getName() {
		return file.getName();
	}

	@Override
	final OutputStream getOutputStream() throws StorageException {
		// Opening a FileOutputStream empties the file, so the backup copy must be taken before it.
		backup();
		try {
			return new FileOutputStream(file);
		} catch (IOException ex) {
			throw new StorageException(ex);
		}
	}

	@Override
	public final InputStream getInputStream() throws StorageException {
		try {
			return new FileInputStream(file);
		} catch (IOException ex) {
			throw new StorageException(ex);
		}
	}

	@Override
	public final boolean isDirectory() {
		return file.isDirectory();
	}

	@Override
	public final ArrayList<ConfigNode> listItems(ItemFilter filter, boolean recursive, DateSpan span) {
		ArrayList<ConfigNode> ret = new ArrayList<ConfigNode>();
		File[] files = file.listFiles();
		if (files != null)
			for (File f : files) {
				FileStorageItem item = new FileStorageItem(f, factory);
				// The date test uses the day of lastModified in the system time zone.
				if ((filter == null || filter.accept(f)) && (span == null
						|| span.contains(Instant.ofEpochMilli(f.lastModified()).atZone(ZoneId.systemDefault()).toLocalDate())))
					ret.add(item);
				// Folders are searched even when the filter or span rejects them, so matching
				// items deep inside still appear.
				if (recursive && f.isDirectory())
					ret.addAll(item.listItems(filter, true, span));
			}
		return ret;
	}

	@Override
	public final ConfigNode getChild(String path) {
		return new FileStorageItem(new File(file, path), factory);
	}

	@Override
	public final Image getImage() {
		return Toolkit.getDefaultToolkit().createImage(file.getPath());
	}

	@Override
	public final boolean isWritable() {
		// A file that doesn't exist yet counts as writable when the node and factory allow it, so
		// it can be created.
		return writable && factory.isWritable() && (!file.exists() || file.canWrite());
	}

	@Override
	public final boolean isLockable() {
		return isWritable();
	}

	@Override
	public final boolean isLocked() {
		// True for any lock file, including one this program holds.
		return lockFile().exists();
	}

	@Override
	public final boolean tryLock() throws StorageException {
		try {
			// A path already in the set returns true again; otherwise createNewFile makes the lock
			// only if no lock file exists, and the path is recorded only after that succeeds.
			return locks.contains(lockFile().getPath()) || lockFile().createNewFile() && locks.add(lockFile().getPath());
		} catch (IOException ex) {
			throw new StorageException(ex);
		}
	}

	@Override
	public final boolean createNew(boolean directory) throws StorageException {
		if (!isWritable())
			throw new StorageException(description() + ": read only");
		try {
			return directory ? file.mkdir() : file.createNewFile();
		} catch (IOException ex) {
			throw new StorageException(ex);
		}
	}

	@Override
	public final void delete(boolean recursive) throws StorageException {
		if (!isWritable())
			throw new StorageException(description() + ": read only");
		if (recursive)
			for (ConfigNode child : listItems(null, false, null))
				child.delete(true);
		if (!file.delete())
			throw new StorageException(description());
	}

	@Override
	public final void truncate(long size) throws StorageException {
		backup();
		try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
			raf.setLength(size);
		} catch (IOException ex) {
			throw new StorageException(ex);
		}
	}

	@Override
	public final ConfigNode getTarget() {
		try {
			// The canonical file resolves links and relative parts; if that fails the node itself
			// is the target.
			return new FileStorageItem(file.getCanonicalFile(), factory);
		} catch (IOException e) {
			return this;
		}
	}

	private File lockFile() {
		return new File(file.getPath() + ".lck");
	}

	/**
	 * Checks the node may change, and keeps its content, if any, as the newest backup.
	 */
	private void backup() throws StorageException {
		if (!isWritable())
			throw new StorageException(description() + ": read only");
		// Nothing is kept when backups are off or the file is empty or missing, since length is
		// then 0.
		if (factory.backups <= 0 || file.length() == 0)
			return;
		String path = file.getPath() + "~";
		// With backups = 3: "name~2" is deleted, the loop renames "name~1" to "name~2", "name~"
		// becomes "name~1", and the current content is copied to "name~", keeping three copies.
		// With backups = 1 only "name~" is overwritten.
		new File(path + (factory.backups - 1)).delete();
		for (int i = factory.backups - 2; i > 0; i--)
			new File(path + i).renameTo(new File(path + (i + 1)));
		if (factory.backups > 1)
			new File(path).renameTo(new File(path + 1));
		try (InputStream in = new FileInputStream(file); OutputStream out = new FileOutputStream(path)) {
			in.transferTo(out);
		} catch (IOException ex) {
			throw new StorageException(ex);
		}
	}
}
