package com.mirivia.storage;

import com.mirivia.utils.DateSpan;

import java.awt.Image;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * A file or folder of a store, named by its path. The store decides what the content is and
 * whether it may change; the members with a body here work on any store.
 */
public abstract class ConfigNode {

	public abstract boolean canRead() throws StorageException;

	/**
	 * Copies the content of this node into target.
	 */
	public abstract boolean copyInto(ConfigNode target);

	public abstract boolean exists();

	public abstract void flush();

	/**
	 * @return the full path of the node
	 */
	public abstract String description();

	public abstract StorageFactory getFactory();

	public abstract long lastModified();

	public abstract ConfigNode getParent();

	public abstract boolean mkdir();

	abstract boolean moveTo(ConfigNode targetNode);

	/**
	 * @return the object stored in the node, or null when the node holds nothing
	 */
	public abstract <T> T read() throws StorageException;

	/**
	 * Releases the lock this node holds, if any.
	 */
	public abstract void unlock();

	public abstract void write(InputStream stream) throws StorageException;

	public abstract void writeBytes(byte[] data) throws StorageException;

	/**
	 * @return whether the node now follows the flag
	 */
	public abstract boolean setWritable(boolean writable);

	public abstract String getName();

	abstract OutputStream getOutputStream() throws StorageException;

	public abstract InputStream getInputStream() throws StorageException;

	public abstract boolean isDirectory();

	/**
	 * @param filter the items listed, or null for all; folders are searched whether listed or not
	 * @param span the days of last change listed, or null for any
	 */
	public abstract ArrayList<ConfigNode> listItems(ItemFilter filter, boolean recursive, DateSpan span);

	/**
	 * @param path a name or a path below this node
	 */
	public abstract ConfigNode getChild(String path);

	public abstract Image getImage();

	public boolean isWritable() {
		return getFactory().isWritable();
	}

	public boolean isLockable() {
		return false;
	}

	public boolean isLocked() {
		return false;
	}

	/**
	 * @return false when another holds the lock
	 */
	public boolean tryLock() throws StorageException {
		return false;
	}

	/**
	 * @param wait waits for the lock instead of failing at once
	 */
	public final void lock(boolean wait) throws StorageException {
		while (!tryLock()) {
			if (!wait)
				throw new StorageException(description() + ": locked");
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				throw new StorageException(e);
			}
		}
	}

	/**
	 * @return false when the node exists already
	 */
	public boolean createNew(boolean directory) throws StorageException {
		return false;
	}

	public void delete(boolean recursive) throws StorageException {
		throw new StorageException(description() + ": read only");
	}

	public void truncate(long size) throws StorageException {
		throw new StorageException(description() + ": read only");
	}

	/**
	 * A node can hold a document when it is no folder and its folder exists.
	 */
	public boolean isValid() {
		ConfigNode parent;
		return !isDirectory() && (parent = getParent()) != null && parent.isDirectory();
	}

	/**
	 * @return the node this one stands for
	 */
	public ConfigNode getTarget() {
		return this;
	}

	public final void delete() throws StorageException {
		delete(false);
	}

	public final boolean isDeletable() {
		return isWritable() && exists();
	}

	/**
	 * Deletes the files below this node that filter (null: every file) chooses.
	 *
	 * @return false if some could not be deleted
	 */
	public final boolean deleteFiles(ItemFilter filter) {
		boolean all = true;
		for (ConfigNode node : listItems(filter, true, null))
			if (!node.isDirectory())
				try {
					node.delete();
				} catch (StorageException e) {
					all = false;
				}
		return all;
	}

	public final ArrayList<ConfigNode> listChildren() {
		return listChildren(false);
	}

	/**
	 * Lists the items the store shows, with those below the folders when recursive.
	 */
	public final ArrayList<ConfigNode> listChildren(boolean recursive) {
		return listItems(getFactory().filter, recursive, null);
	}

	public final void save(Object object) throws StorageException {
		try (OutputStream out = getOutputStream()) {
			getFactory().writeObject(out, object);
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}

	public final void renameTo(ConfigNode target) throws StorageException {
		if (!moveTo(target))
			throw new StorageException(description() + " -> " + target.description());
	}

	public final void copyTo(OutputStream out) throws StorageException {
		try (InputStream in = getInputStream()) {
			in.transferTo(out);
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}

	/**
	 * @param move deletes the source once copied
	 */
	public final void copyFrom(ConfigNode source, boolean move) throws StorageException {
		if (!source.copyInto(this))
			throw new StorageException(source.description() + " -> " + description());
		if (move)
			source.delete();
	}

	/**
	 * Copies the items of source that filter and span choose, keeping their paths below it.
	 */
	public final void copyTreeFrom(ConfigNode source, ItemFilter filter, DateSpan span, boolean move) throws StorageException {
		mkdir();
		for (ConfigNode item : source.listItems(filter, true, span)) {
			ConfigNode copy = getChild(item.relativeTo(source));
			if (item.isDirectory())
				copy.mkdir();
			else {
				makeFolders(copy.getParent());
				copy.copyFrom(item, move);
			}
		}
	}

	private static void makeFolders(ConfigNode node) {
		if (node == null || node.isDirectory())
			return;
		makeFolders(node.getParent());
		node.mkdir();
	}

	/**
	 * @return whether node is this one or lies below it
	 */
	public final boolean contains(ConfigNode node) {
		return node.equals(this) || node.relativeTo(this) != null;
	}

	/**
	 * @return the path of this node below root, with '/' separators, or null when it lies
	 *         elsewhere
	 */
	public final String relativeTo(ConfigNode root) {
		String path = description(), rootPath = root.description();
		if (path.length() <= rootPath.length() + 1 || !path.startsWith(rootPath)
				|| "/\\".indexOf(path.charAt(rootPath.length())) < 0)
			return null;
		return path.substring(rootPath.length() + 1).replace('\\', '/');
	}

	/**
	 * @return the node beside this one whose name ends with suffix
	 */
	public final ConfigNode withSuffix(String suffix) {
		return getFactory().getNode(description() + suffix);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ConfigNode && ((ConfigNode) obj).description().equals(description());
	}

	@Override
	public int hashCode() {
		return description().hashCode();
	}

	@Override
	public String toString() {
		return getName();
	}
}
