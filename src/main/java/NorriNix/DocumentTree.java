/*
 * Shows the documents of one type as a lazily loaded tree and drives them from a popup menu,
 * keyboard shortcuts, drag and drop, and double clicks. populateMenu sets each action's label and
 * enabled state for the clicked node just before the menu shows. Copy and cut store a flag and the
 * selected path in the application-wide clipboard, keyed by the document type's ordinal. Paste and
 * drop both make a copy with pasteInto and hand it to insertNode, which removes the source when
 * the operation is a move.
 */
package NorriNix;

import com.mirivia.swingEx.tree.DraggableTree;
import com.mirivia.swingEx.tree.LazyTreeModel;
import com.mirivia.swingEx.tree.LazyTreeNode;
import com.mirivia.utils.ClassListMap;
import com.mirivia.utils.ResourceHandler;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.tree.TreePath;

public final class DocumentTree extends DraggableTree {


	/**
	 * Built once in the constructor and shared by the popup menu and the keyboard bindings;
	 * populateMenu relabels and enables them for each node.
	 */
	private final Action renameAction, deleteAction, createDirectoryAction, createAction, insertAction, insertMultipleAction, copyAction, cutAction, pasteAction, updateAction;

	public DocumentTree(LazyTreeModel model, JComponent disposeWith) {

		super(model, true, disposeWith);

		JPopupMenu me = getPopupMenu();

		createAction = new AbstractAction(NorriNix.bundle.getString("Create"), new ImageIcon(ResourceHandler.Img.IMG_NEW_S.getImage())) {
			public final void actionPerformed(ActionEvent e) {
				DocNode node = (DocNode) getSelectedNode();
				node.openDocument();
			}
		};
		me.add(createAction);

		createDirectoryAction = new AbstractAction(NorriNix.bundle.getString("Create_Directory"), new ImageIcon(ResourceHandler.Img.IMG_NEW_S.getImage())) {
			public final void actionPerformed(ActionEvent e) {
				addChild();
			}
		};
		me.add(createDirectoryAction);

		insertAction = new AbstractAction(NorriNix.bundle.getString("Insert"), new ImageIcon(ResourceHandler.Img.IMG_ADD_S.getImage())) {
			public final void actionPerformed(ActionEvent e) {
				NorriNix.getInstance().insertDocument((DocNode) getSelectedNode(), false);
			}
		};
		me.add(insertAction);

		insertMultipleAction = new AbstractAction(NorriNix.bundle.getString("InsertM"), new ImageIcon(ResourceHandler.Img.IMG_ADD_S.getImage())) {
			public final void actionPerformed(ActionEvent e) {
				NorriNix.getInstance().insertDocument(((DocNode) getSelectedNode()), true);
			}
		};
		me.add(insertMultipleAction);

		deleteAction = new AbstractAction(ResourceHandler.String.BTN_DEL.toString(), new ImageIcon(ResourceHandler.Img.IMG_DELETE_S.getImage())) {
			public final void actionPerformed(ActionEvent e) {
				removeSelected();
			}
		};
		me.add(deleteAction);
		registerKeyboardAction(deleteAction, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), WHEN_FOCUSED);

		renameAction = new AbstractAction(NorriNix.bundle.getString("Rename"), new ImageIcon(ResourceHandler.Img.IMG_EDIT_S.getImage())) {
			public final void actionPerformed(ActionEvent e) {
				repaint();
				TreePath selectedPath = getSelectionPath();
				if (selectedPath != null) {
					scrollPathToVisible(selectedPath);
					startEditingAtPath(selectedPath);
				}
			}
		};
		me.add(renameAction);

		updateAction = new AbstractAction(NorriNix.bundle.getString("Update"), new ImageIcon(ResourceHandler.Img.IMG_UPDATE_S.getImage())) {
			public final void actionPerformed(ActionEvent e) {
				updateNode((DocNode) getSelectedNode());
			}
		};
		me.add(updateAction);

		copyAction = new AbstractAction(ResourceHandler.String.BTN_COPY.toString(), new ImageIcon(ResourceHandler.Img.IMG_COPY_S.getImage())) {
			public final void actionPerformed(ActionEvent e) {
				TreePath selectionPath = getSelectionPath();
				DocNode n = nodeOf(selectionPath);

				// one clipboard entry per document type: the cut flag, then the source path
				ClassListMap c = NorriNix.getInstance().clipboard;
				// Removing the key first drops any earlier copy or cut of the same type, so the
				// list holds exactly the flag and then the path, which paste reads by index.
				c.remove(Integer.toString(n.getDocType().ordinal()));
				c.addByName(Integer.toString(n.getDocType().ordinal()), Boolean.valueOf(false));
				c.addByName(Integer.toString(n.getDocType().ordinal()), selectionPath);
			}
		};
		me.add(copyAction);
		registerKeyboardAction(copyAction, KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_MASK), WHEN_FOCUSED);

		cutAction = new AbstractAction(NorriNix.bundle.getString("Cut"), new ImageIcon(ResourceHandler.Img.IMG_CUT.getImage())) {
			public final void actionPerformed(ActionEvent e) {
				TreePath selectionPath = getSelectionPath();
				DocNode n = nodeOf(selectionPath);

				ClassListMap c = NorriNix.getInstance().clipboard;
				c.remove(Integer.toString(n.getDocType().ordinal()));
				c.addByName(Integer.toString(n.getDocType().ordinal()), Boolean.valueOf(true));
				c.addByName(Integer.toString(n.getDocType().ordinal()), selectionPath);
			}
		};
		me.add(cutAction);
		registerKeyboardAction(cutAction, KeyStroke.getKeyStroke(KeyEvent.VK_X, InputEvent.CTRL_MASK), WHEN_FOCUSED);

		pasteAction = new AbstractAction(ResourceHandler.String.BTN_PASTE.toString(), new ImageIcon(ResourceHandler.Img.IMG_PASTE_S.getImage())) {
			public final void actionPerformed(ActionEvent e) {

				// The target is the selected node, and only its own type's entry is looked up, so
				// a path cut from one type can't be pasted into another; a folder of ordinal 2
				// reads key "2".
				DocNode n0 = (DocNode) getSelectedNode();

				ClassListMap c = NorriNix.getInstance().clipboard;
				ArrayList<Object> selectedPath_ = c.getAllByName(Integer.toString(n0.getDocType().ordinal()));
				if (selectedPath_ != null) {

					boolean deleteOriginal = (Boolean) selectedPath_.get(0);

					TreePath selectedPath = (TreePath) selectedPath_.get(1);
					DocNode n = nodeOf(selectedPath);

					// pasteInto gives an empty Optional when nothing is copied, and the tree and
					// clipboard then stay as they are.
					n.pasteInto(n0).ifPresent(copy -> {
						insertNode(n0, n, copy, getSelectionPath(), deleteOriginal);
						// After a move the source path is gone, so the entry is cleared to stop a
						// second paste of it.
						if (deleteOriginal) c.remove(Integer.toString(n0.getDocType().ordinal()));
					});
				}
			}
		};
		me.add(pasteAction);
		registerKeyboardAction(pasteAction, KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_MASK), WHEN_FOCUSED);

	}

	/**
	 * Collapses the root, then signals a structure change with a fresh DocNode built on the folder
	 * of the given type, so the tree reloads for that type.
	 */
	public final void showDocumentType(NorriNix.DocumentTypeE dT) {
		LazyTreeModel model = (LazyTreeModel) getModel();
		setExpandedState(new TreePath(model.getRoot()), false);
		model.nodeStructureChanged(new DocNode(null, NorriNix.getInstance().folderOf(NorriNix.docType(dT)), dT));
	}


	/**
	 * Completes a paste or a drop once pasteInto has made the copy. A drop always passes true for
	 * deleteOriginal, which makes it a move.
	 */
	final void insertNode(DocNode parent, DocNode source, DocNode copy, TreePath parentPath, boolean deleteOriginal) {
		// The original goes first, while it still hangs in the tree.
		if (deleteOriginal) {
			// confirmDelete is off only for this removal so that a move asks no question, then set
			// back so that later deletes confirm again.
			source.confirmDelete = false;
			removeNode(source);
			source.confirmDelete = true;
		}

		// Adds the copy by hand only if the parent was already expanded; an unexpanded parent drops
		// its children, so the next expansion reads them again, the copy among them.
		if (hasBeenExpanded(parentPath)) parent.add(copy);
		else parent.removeAllChildren();
		((LazyTreeModel) getModel()).nodeStructureChanged(parent);
	}


	@Override
	public final void onDrop(LazyTreeNode dragged, LazyTreeNode target) {

		// A drop with no target node inserts the dragged document if it can be inserted, as a
		// double click does.
		if (target == null) {
			DocNode d = (DocNode) dragged;

			if (NorriNix.getInstance().canInsertDocument(d, false)) NorriNix.getInstance().insertDocument(d, false);

		} else {
			DocNode n0 = (DocNode) dragged;
			DocNode n1 = (DocNode) target;

			// Nodes of different document types are never moved into each other; such a drop does
			// nothing.
			if (n0.getDocType() != n1.getDocType()) return;

			n0.pasteInto(n1).ifPresent(copy -> insertNode(n1, n0, copy, new TreePath(target.getPath()), true));
		}
	}

	private void updateNode(DocNode n) {

		// Folders are walked depth first and each document below is updated as a PatternDoc; the
		// Update action itself is enabled only on a pattern document.
		if (n.isFolder()) for (Enumeration<?> e = n.children(); e.hasMoreElements(); ) updateNode((DocNode) e.nextElement());
		else ((PatternDoc) n.getDocument()).update();
	}

	@Override
	public final void onChildrenLoaded() {
		// Lazily loaded children can change the tree's size, so the main content pane is laid out
		// again.
		NorriNix.getInstance().contentPane.invalidate();
		NorriNix.getInstance().contentPane.validate();
	}

	@Override
	public final boolean populateMenu(JPopupMenu m, LazyTreeNode treeNode) {

		DocNode n = (DocNode) treeNode;
		boolean b = n.isFolder();

		createAction.putValue(Action.NAME, b ? NorriNix.bundle.getString("Create") : ResourceHandler.String.BTN_OPEN.toString());
		// On a folder, Create is always enabled; on a document, Open is enabled only if it is not
		// a pattern.
		createAction.setEnabled(b || (!n.isPattern()));
		createAction.putValue(Action.SMALL_ICON, NorriNix.docType(n.getDocType()).getIcon());
		renameAction.setEnabled(isEditable() && treeNode.isEditable());
		deleteAction.setEnabled(treeNode.isRemovable());
		createDirectoryAction.setEnabled(treeNode.canAddChild());
		insertAction.setEnabled(!b && NorriNix.getInstance().canInsertDocument(n, false));
		insertMultipleAction.setEnabled(!b && NorriNix.getInstance().canInsertDocument(n, true));
		updateAction.setEnabled(!b && n.isPattern());
		// Copy and cut follow the delete rule: a node that can't be removed can't be put on the
		// clipboard.
		copyAction.setEnabled(treeNode.isRemovable());
		cutAction.setEnabled(treeNode.isRemovable());
		// Paste is enabled only on a folder whose document type has a clipboard entry.
		pasteAction.setEnabled(b && NorriNix.getInstance().clipboard.getAllByName(Integer.toString(n.getDocType().ordinal())) != null);

		return true;
	}

	@Override
	public final void onDoubleClick(LazyTreeNode treeNode) {
		DocNode n = (DocNode) treeNode;
		if (!n.isFolder() && NorriNix.getInstance().canInsertDocument(n, false)) NorriNix.getInstance().insertDocument(n, false);
	}
}
