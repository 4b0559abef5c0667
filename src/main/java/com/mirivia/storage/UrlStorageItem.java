/*
 * Represents one read-only storage node reached by resolving a path against the factory's base
 * URL. Reading, streaming and image loading open that URL directly. Write, writeBytes, move, copy,
 * mkdir, setWritable, flush and unlock do nothing, or return false or null. Listing does not query
 * the URL. It loads the factory's index file as a ParamMap, picks the section named after this
 * node's last one or two path segments, and turns each value in it into a child node. Parent and
 * child nodes are built on demand by editing the URL text and the path.
 */
package com.mirivia.storage;

import com.mirivia.utils.DateSpan;
import com.mirivia.utils.ParamMap;

import java.awt.Image;
import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public final class UrlStorageItem extends ConfigNode {
	private URL url;

	private UrlStorageFactory factory;

	UrlStorageItem(String path, UrlStorageFactory urlStorageFactory) {
		factory = urlStorageFactory;
		// The URL is resolved once here; an empty path maps to the factory's base URL itself.
		url = getURL(path);
	}

	@Override
	public final boolean canRead() throws StorageException {
		return true;
	}

	@Override
	public final boolean copyInto(ConfigNode target) {
		return false;
	}

	@Override
	public final boolean exists() {
		return true;
	}

	@Override
	public final void flush() {
	}

	@Override
	public final String description() {
		return url.toString();
	}

	@Override
	public final StorageFactory getFactory() {
		return factory;
	}

	@Override
	public final long lastModified() {
		return 0L;
	}

	@Override
	public final ConfigNode getParent() {
		int indexOf;
		if ((indexOf = (description().lastIndexOf('/'))) < 0) {
			return null;
		}
		return new UrlStorageItem(description().substring(0, indexOf), factory);
	}

	@Override
	public final boolean mkdir() {
		return false;
	}

	@Override
	final boolean moveTo(ConfigNode targetNode) {
		return false;
	}

	@Override
	public final <T> T read() throws StorageException {
		// Both I/O failures and class-resolution failures are wrapped in StorageException, so
		// callers handle one exception type.
		try {
			return (T) factory.readObject(url.openStream(), true);
		} catch (IOException ex) {
			throw new StorageException(ex);
		} catch (ClassNotFoundException ex) {
			throw new StorageException(ex);
		}
	}

	@Override
	public final void unlock() {
	}

	@Override
	public final void write(InputStream stream) throws StorageException {
	}

	@Override
	public final void writeBytes(byte[] data) throws StorageException {
	}

	@Override
	public final boolean setWritable(boolean writable) {
		return false;
	}

	@Override
	public final String getName() {
		// getURL stores spaces as %20, so the last path segment turns them back into spaces; any
		// other escapes stay as they are.
		return new File(url.getFile()).getName().replaceAll("%20", " ");
	}

	@Override
	final OutputStream getOutputStream() throws StorageException {
		return null;
	}

	@Override
	public final InputStream getInputStream() throws StorageException {
		try {
			return url.openStream();
		} catch (IOException ex) {
			throw new StorageException(ex);
		}
	}

	@Override
	public final boolean isDirectory() {
		return false;
	}

	@Override
	public final ArrayList<ConfigNode> listItems(ItemFilter filter, boolean recursive, DateSpan span) {
		ArrayList<ConfigNode> ret = new ArrayList<ConfigNode>();
		// The children come from the index file at the factory location's indexPath, not from this
		// URL.
		ConfigNode rootFile = factory.getNode(factory.location.indexPath);
		// Any exception from loading the index or from a cast is swallowed, so a broken index
		// returns whatever children were added before the failure.
		try {
			ParamMap pm = new ParamMap();
			pm.load(rootFile);
			Object oRoot = pm.getSection(getName(1));
			if (oRoot == null)
				oRoot = pm.getSection(getName(2));
			if (oRoot == null)
				return ret;
			// Each value of the section, in its iteration order, names one child resolved under
			// this node's path.
			oRoot = ((ParamMap) oRoot).values().stream().toArray();
			if (oRoot == null)
				return ret;
			Object[] dirs = (Object[]) oRoot;
			for (Object dir : dirs) {
				ret.add(getChild(dir.toString()));
			}
		} catch (Exception e) {
		}
		return ret;
	}

	@Override
	public final ConfigNode getChild(String nativePath) {
		// The child path is joined with File, so on Windows it contains backslashes; getURL turns
		// them back into '/' before resolving.
		return new UrlStorageItem(new File(url.getFile(), nativePath).getPath().toString(), factory);
	}

	@Override
	public final Image getImage() {
		try {
			// A description that is not a valid URL yields null instead of an exception.
			return Toolkit.getDefaultToolkit().createImage(new URL(description()));
		} catch (MalformedURLException e) {
			return null;
		}
	}

	private URL getURL(String pathString) {
		// An empty path addresses the base URL itself.
		if (pathString.isEmpty())
			return factory.location.baseUrl;

		try {
			char fileSep = File.separatorChar;
			// Windows separators become '/' and spaces become %20 before the path is resolved
			// relative to the base URL. A malformed result falls through to null.
			if (fileSep == '\\')
				pathString = pathString.replaceAll("\\\\","/");
			return new URL(factory.location.baseUrl, pathString.replaceAll(" ", "%20"));
		} catch (MalformedURLException e) {
		}

		return null;
	}
	

  /**
   * Returns the last <code>pos</code> segments of the description path.
   */
  private String getName(int pos) {
    int lastIndex = description().length();
    for (int i = 0; i < pos; i++) {
      lastIndex = description().lastIndexOf("/", lastIndex - 1);
    }
    return description().substring(lastIndex + 1);
  }
}
