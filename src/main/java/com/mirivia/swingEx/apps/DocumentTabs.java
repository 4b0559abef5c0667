/*
 * Tabbed pane of document views with a right-click popup offering Save, Save As and Close for the
 * selected tab. getMenuActions decides the entries: a null slot omits one, a String slot labels
 * it, and any other value uses the bundle's default label. Each action commits pending edits with
 * tryCommit before touching the document. refreshType is a hook called when a document is saved or
 * closed.
 */
package com.mirivia.swingEx.apps;

import com.mirivia.storage.ConfigNode;
import com.mirivia.storage.StorageException;
import com.mirivia.swingEx.apps.Document2.DocumentType;
import com.mirivia.swingEx.dialogs.DataAccessor;
import com.mirivia.swingEx.dialogs.TabbedDataPane;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.JPopupMenu;

public class DocumentTabs<T extends ModelPanel> extends TabbedDataPane<T> {

	private static ResourceBundle res = ResourceBundle.getBundle("com.mirivia.utils.Res");
	private JPopupMenu popupMenu;

	public DocumentTabs(DataAccessor<T> data) {
		super(data);
		popupMenu = new JPopupMenu();
		Object[] menuItems = getMenuActions(popupMenu);
		if (menuItems[0] != null) {
			AbstractAction normal = new AbstractAction(menuItems[0] instanceof String ? (String) menuItems[0] : res.getString("Salva")) {
				@Override
				public final void actionPerformed(ActionEvent event) {
					// save() falls back to saveAs only for a document never written; the tab title
					// is refreshed only on success.
					ModelPanel ctrl = getCurrent().get();
					if (ctrl.tryCommit(true) && ctrl.model.save())
						refreshTab(ctrl.model);
				}
			};
			popupMenu.add(normal);
		}
		if (menuItems[1] != null) {
			AbstractAction normal = new AbstractAction(menuItems[1] instanceof String ? (String) menuItems[1] : res.getString("Salva_come_")) {
				@Override
				public final void actionPerformed(ActionEvent event) {
					saveCurrent();
				}
			};
			popupMenu.add(normal);
		}
		if (menuItems[2] != null) {
			AbstractAction normal = new AbstractAction(menuItems[2] instanceof String ? (String) menuItems[2] : res.getString("Chiudi")) {
				@Override
				public final void actionPerformed(ActionEvent event) {
					T ctrl = getCurrent().get();
					// Closing releases the storage lock before the panel is removed.
					if (ctrl.tryCommit(true) && ctrl.model.canClose()) {
						refreshType(ctrl.model.getType());
						ctrl.model.close();
						removePanel(ctrl);
						Runtime.getRuntime().gc();
					}
				}

			};
			popupMenu.add(normal);
		}
		addMouseListener(new MouseAdapter() {

			@Override
			public final void mouseReleased(final MouseEvent e) {
				// The popup appears only for the right button and only while a tab is selected.
				if (e.getButton() == MouseEvent.BUTTON3) {
					if (getSelectedIndex() >= 0)
						popupMenu.show((Component) e.getSource(), e.getX(), e.getY());
				}
			}
		});
	}

	private void refreshTab(Document2 model) {
		refreshType(model.getType());
		setTitleAt(getSelectedIndex(), model.getName());
	}

	public final void saveCurrent() {
		ModelPanel ctrl = getCurrent().get();
		if (ctrl.tryCommit(true) && ctrl.model.saveAs()) {
			refreshTab(ctrl.model);
		}
	}

	public final boolean closeAll() {
		// Stops at the first view whose edits fail to commit or whose document declines to close,
		// returning false; views handled before it are already closed.
		for (ModelPanel ctrl : getAll()) {
			if (ctrl.tryCommit(true) && ctrl.model.canClose()) {
				ctrl.model.close();
			} else
				return false;
		}
		return true;
	}

	@SuppressWarnings("unchecked")
	public final T openDocument(DocumentType type, Object loadSpec, ConfigNode basePath) {
		ModelPanel ctrl = null;
		try {
			// createView returns null when initialize() refuses a new document, so no tab is added
			// and null is returned. Storage and instantiation errors are reported and also leave
			// the result null.
			ctrl = type.createView(loadSpec, basePath);
			if (ctrl != null) {
				addTab(ctrl.model.getName(), ctrl.model.getType().getIcon(), ctrl);
				setSelectedIndex(getTabCount() - 1);
			}
		} catch (StorageException | IllegalAccessException | InstantiationException ex) {
			AppFrame.getInstance().reportError(ex);
		}
		return (T) ctrl;
	}

	public Object[] getMenuActions(JPopupMenu menu) {
		Object[] defs = new Object[3];
		defs[0] = true;
		defs[1] = true;
		defs[2] = true;
		return defs;
	}

	public void refreshType(DocumentType type) {
	};

}
