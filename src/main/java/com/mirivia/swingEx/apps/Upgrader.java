/*
 * Updates application files from a remote upgrade.xml manifest. upgrade() parses the manifest, and
 * collectItems() fills the pending list and may set a launch path. Each pending item is then
 * downloaded from the base URL over its existing content. If a launch path was found, it is
 * started and the process exits.
 */
package com.mirivia.swingEx.apps;

import com.mirivia.storage.ConfigNode;
import com.mirivia.storage.DtdXmlReader;
import com.mirivia.storage.StorageException;
import com.mirivia.storage.StorageManager;
import com.mirivia.swingEx.DownloadProgress;
import com.mirivia.utils.SystemHelper;
import com.mirivia.utils.Utils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class Upgrader {

	private static ResourceBundle res = ResourceBundle.getBundle("com.mirivia.utils.Res");
	private final AppFrame owner;
	private File baseDir;
	private String baseUrl;
	private final ArrayList<ConfigNode> pending = new ArrayList<>();
	private final HashMap<String, ConfigNode> locations = new HashMap<>();
	private DownloadProgress prGui;
	private String launchPath = null;

	public Upgrader(AppFrame owner) {
		// Named roots that an item's Locate attribute can pick.
		locations.put("tmp", StorageManager.getInstance().getNode(System.getProperty("java.io.tmpdir")));
		locations.put("home", StorageManager.getInstance().getNode(owner.getStorageDir()));
		locations.put("common", owner.getExtraStorage());
		this.owner = owner;
	}

	public final void upgrade(String url, File dir, boolean interactive) throws IOException {
		// A file argument rather than a directory becomes the program to relaunch, and its parent
		// directory becomes the base.
		if (dir != null && !dir.isDirectory()) {
			launchPath = dir.getCanonicalPath();
			dir = dir.getParentFile();
		}
		baseDir = dir;
		baseUrl = url;
		url += "/upgrade.xml";
		Document doc;
		try {
			DtdXmlReader rdr = new DtdXmlReader(true);
			doc = rdr.parse(new URL(url).openStream());
		} catch (ConnectException | UnknownHostException e) {
			return;
		} catch (Throwable e) {
			throw new IOException(res.getString("Invalid_Manifest"));
		}
		Element root = doc.getDocumentElement();
		collectItems(root.getChildNodes(), null);
		if (pending.isEmpty() || (interactive && !owner.confirm(res.getString("Would_Upgrade") + pending, launchPath)))
			return;
		try {
			for (ConfigNode item : pending) {
				// Existing files are emptied before being overwritten.
				if (item.exists())
					item.truncate(0);
				download(new URL(baseUrl + "/" + item.getName()), item);
			}
		} catch (FileNotFoundException e) {
			reportError("File non trovato:", e);

		} catch (StorageException | IOException e) {
			reportError("Errore IO:", e);
		}
		// The process exits after the relaunch attempt even if starting it fails; a jar runs under
		// the java binary of this JVM's home.
		if (launchPath != null) {
			try {
				if (launchPath.endsWith(".jar")) {
					String java = System.getProperty("java.home");
					Runtime.getRuntime().exec(new String[] { java + "/bin/java", "-jar", launchPath });
				} else
					Runtime.getRuntime().exec(new String[] { launchPath });
			} catch (Throwable e) {
				SystemHelper.logException(e);
			}
			System.exit(0);
		}
	}

	private void download(URL url, ConfigNode dest) throws IOException, StorageException {
		URLConnection conn = url.openConnection();
		try (InputStream inStr = new BufferedInputStream(conn.getInputStream())) {
			int fileSize = conn.getContentLength();
			// Without a content length, the whole response is buffered byte by byte and no
			// progress window is shown.
			if (fileSize < 0) {
				ByteArrayOutputStream buf = new ByteArrayOutputStream();
				int b;
				while ((b = inStr.read()) != -1)
					buf.write(b);
				dest.writeBytes(buf.toByteArray());
				return;
			}
			prGui = new DownloadProgress(owner, dest.getName(), "", 0, fileSize);
			byte[] data = new byte[fileSize];
			int readBytes;
			// The progress count doubles as the write offset. For 1000 bytes, a first read of 400
			// makes the next read fill bytes 400 to 999; a stream that ends early leaves the rest
			// zero.
			while (prGui.getProgress() < fileSize && (readBytes = inStr.read(data, prGui.getProgress(), fileSize - prGui.getProgress())) != -1)
				prGui.advance(readBytes);
			dest.writeBytes(data);
		}
	}

	private void reportError(String msg, Exception e) {
		SystemHelper.logException(e);
		owner.error(msg + e.getMessage(), res.getString("Aggiornamento"));
		try {
			// restore the "~" backups of the pending items
			for (final ConfigNode item : pending) {
				ConfigNode save = item.withSuffix("~");
				if (save.exists()) {
					if (item.exists())
						item.delete();
					save.renameTo(item);
				}
			}
		} catch (StorageException e2) {
			SystemHelper.logException(e2);
			owner.error(msg + e2.getMessage(), res.getString("Aggiornamento"));
		}
	}

	/**
	 * An item is first skipped when Utils.compareVersion ranks the running Java above its Java
	 * attribute. Then the first present attribute decides. Version skips it when the installed
	 * manifest version is unreadable or already at least that value. Date (yyyy/MM/dd) skips it
	 * when the local file is newer or the date does not parse. Exec skips it when the parent's
	 * version is at least Exec; otherwise the item is marked for relaunch.
	 */
	private void collectItems(NodeList list, String version) {
		for (int i = 0; i < list.getLength(); ++i) {
			Element itemElem = (Element) list.item(i);
			String javaVer = itemElem.getAttribute("Java");
			if (!javaVer.isEmpty()) {
				if (Utils.compareVersion(System.getProperty("java.version"), javaVer) > 0)
					continue;
			}
			ConfigNode item;
			String name = itemElem.getAttribute("Name");
			String locate = itemElem.getAttribute("Locate");
			// Unknown or empty Locate values fall back to a path under the base directory.
			if (!locate.isEmpty() && locations.containsKey(locate))
				item = locations.get(locate).getChild(name);
			else
				item = StorageManager.getInstance().getNode(new File(baseDir, name).getPath());
			String reqVer = itemElem.getAttribute("Version");
			String itemVer = null;
			if (!reqVer.isEmpty()) {
				itemVer = SystemHelper.readManifestVersion(new File(item.description()));
				if (itemVer == null || Utils.compareVersion(itemVer, reqVer) >= 0)
					continue;
			} else {
				String reqDate = itemElem.getAttribute("Date");
				if (!reqDate.isEmpty()) {
					try {
						if (new Date(item.lastModified()).after(new SimpleDateFormat("yyyy/MM/dd").parse(reqDate)))
							continue;
					} catch (ParseException e) {
						continue;
					}
				} else {
					String exec = itemElem.getAttribute("Exec");
					if (!exec.isEmpty()) {
						if (version != null && Utils.compareVersion(version, exec) >= 0)
							continue;
						launchPath = item.description();
					}
				}
			}
			// Children are checked against this item's installed version and join the list before
			// their parent; a skipped item's children are never examined.
			collectItems(itemElem.getChildNodes(), itemVer);
			pending.add(item);
		}
	}

}
