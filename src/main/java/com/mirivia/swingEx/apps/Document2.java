/*
 * Base class for documents stored as ConfigNode entries, each paired with a ModelPanel view.
 * DocumentType creates or loads a document, locks its storage, builds the view and links the two;
 * setTypes must run first. save() and saveAs() keep or move the lock and write through doSave(),
 * which clears the flag markModified() sets. canClose() and confirmClose() ask before discarding
 * changes, and close() releases the lock.
 */
package com.mirivia.swingEx.apps;

import com.mirivia.storage.ConfigNode;
import com.mirivia.storage.FileChooser;
import com.mirivia.storage.StorageException;
import com.mirivia.swingEx.table.Modifiable;

import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

public abstract class Document2 implements Modifiable {

	static ResourceBundle res = ResourceBundle.getBundle("com.mirivia.utils.Res");
	private ConfigNode file;
	private ModelPanel controller;
	private DocumentType type;
	private FileChooser fileChooser = null;
	protected boolean saved = false;
	private boolean modified = false;

	private static DocumentType[] types;

	/**
	 * Describes one kind of document: its model and view classes, a path, an icon, and a counter
	 * that numbers new documents of this kind.
	 */
	public final static class DocumentType {

		private final Class<? extends Document2> docClass;
		private final Class<? extends ModelPanel> viewClass;
		private int counter;
		private final String path;
		private final Icon icon;

		public DocumentType(Class<? extends Document2> model, Class<? extends ModelPanel> view, String path, Icon icon) {
			this.docClass = model;
			this.viewClass = view;
			this.path = path;
			this.icon = icon;
			this.counter = 0;
		}

		public final Icon getIcon() {
			return icon;
		}

		public final String getPath() {
			return path;
		}

		// a non-null loadSpec creates a new document, otherwise the document stored at basePath is loaded
		final ModelPanel createView(Object loadSpec, ConfigNode basePath) throws StorageException, IllegalAccessException, InstantiationException {
			if (types == null) {
				throw new IllegalArgumentException("Init Document.docs");
			}
			Document2 doc;
			// A new document is named from getDocName() plus the next counter value, e.g. "Note 1"
			// when counter is 0. The counter advances only when initialize() accepts, so a refused
			// creation reuses the number.
			if (loadSpec != null) {
				doc = docClass.newInstance();
				doc.file = basePath.getChild(doc.getDocName() + " " + (counter + 1));
				if (!doc.initialize()) {
					return null;
				}
				++counter;
			} else {
				ConfigNode config = basePath.getTarget();
				boolean needUnlock = false;
				// A writable location is locked for editing; if the lock is held elsewhere, the
				// user is told and the document opens read-only instead.
				if (basePath.isWritable()) {
					if (config.tryLock())
						needUnlock = true;
					else {
						AppFrame.getInstance().showMessage(MessageFormat.format(res.getString("locked_doc"), config.description()));
						config.setWritable(false);
					}
				} else
					config.setWritable(false);
				try {
					doc = (Document2) config.read();
				} catch (StorageException e) {
					// The lock taken above is released before the read failure propagates, so a
					// failed open leaves the node unlocked.
					if (needUnlock)
						config.unlock();
					throw e;
				}
				init2();
				doc.file = config;
				doc.saved = true;
			}
			doc.type = this;
			// The view is created last and linked both ways, and notifyUpdate(null) gives it a
			// first refresh.
			doc.controller = viewClass.newInstance();
			doc.controller.model = doc;
			doc.notifyUpdate(null);
			return doc.controller;
		}

	}

	protected abstract String getDocName();

	protected abstract boolean initialize();

	protected static void init2() {
	}

	protected abstract ConfigNode getDefaultFile();

	public final DocumentType getType() {
		return type;
	}

	public final boolean saveAs() {
		if (!file.isWritable()) {
			AppFrame.getInstance().showMessage(res.getString("CannotSave"));
			return false;
		}
		if (fileChooser == null)
			fileChooser = file.getFactory().createChooser();
		ConfigNode initDir = getDefaultFile();
		initDir.mkdir();
		fileChooser.setFolder(initDir);
		fileChooser.setSelectedFile(file);
		if (fileChooser.showSaveDialog(null) != JFileChooser.APPROVE_OPTION)
			return false;
		ConfigNode selFile = fileChooser.getSelected();
		if (selFile.getName().indexOf('.') >= 0) {
			AppFrame.getInstance().showMessage(res.getString("InvName"));
			return false;
		}
		if (!selFile.isValid())
			return false;
		boolean locked = false;
		ConfigNode oldFile = file;
		// A lock is taken only when saving to a different node or for the first time; resaving the
		// same saved node keeps the lock already held.
		if (!selFile.equals(file) || !saved) {
			try {
				if (selFile.tryLock()) {
					file = selFile;
					locked = true;
				} else {
					AppFrame.getInstance().showMessage(MessageFormat.format(res.getString("locked_doc"), selFile.description()));
					return false;
				}
			} catch (StorageException e) {
				return false;
			}
		}
		if (doSave()) {
			// After a successful save to a new node, the previous node's lock is given up.
			if (locked && !selFile.equals(oldFile))
				oldFile.unlock();
			return true;
		}
		// a refused or failed save releases the lock it took
		if (locked)
			file.unlock();
		file = oldFile;
		return false;
	}

	final boolean canClose() {
		if (!file.isWritable())
			return true;
		return confirmClose();
	}

	/**
	 * Unmodified documents close at once. Yes closes only if the save succeeds, No discards the
	 * changes, and Cancel or closing the dialog keeps the document open.
	 */
	public boolean confirmClose() {
		if (!modified)
			return true;
		MessageFormat fmt = new MessageFormat(res.getString("Il_documento_0_stato"));
		switch (JOptionPane.showConfirmDialog(null, fmt.format(new Object[] { file.getName() }), null, JOptionPane.YES_NO_CANCEL_OPTION)) {
		case JOptionPane.CANCEL_OPTION:
		case JOptionPane.CLOSED_OPTION:
			return false;
		case JOptionPane.YES_OPTION:
			return save();
		case JOptionPane.NO_OPTION:
			return true;
		}
		return true;
	}

	public final void close() {
		file.unlock();
	}

	public final boolean save() {
		if (!file.isWritable()) {
			AppFrame.getInstance().showMessage(res.getString("CannotSave"));
			return false;
		}
		// A document that was never written goes through saveAs() so the user picks a name.
		if (saved)
			return doSave();
		else
			return saveAs();
	}

	protected boolean doSave() {
		try {
			file.save(this);
			modified = false;
			saved = true;
			return true;
		} catch (StorageException ex) {
			return false;
		} catch (Throwable t) {
			AppFrame.getInstance().showMessage(t.getMessage());
			throw t;
		}
	}

	public final void notifyUpdate(Enum<?> ev, Object... args) {
		if (controller != null)
			controller.onDocUpdate(ev, args);
	}

	public final String getName() {
		return file.getName();
	}

	public final void setFile(ConfigNode newFile) {
		file = newFile;
	}

	public final boolean isModified() {
		return modified;
	}

	@Override
	public final void markModified() {
		modified = true;
	}

	public static void setTypes(DocumentType[] docs) {
		types = docs;
	}

}
