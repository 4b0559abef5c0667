package com.mirivia.swingEx.tree;

import com.mirivia.utils.ResourceHandler;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.util.Enumeration;
import java.util.Optional;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.JViewport;
import javax.swing.ToolTipManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.MouseInputAdapter;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.text.Position;
import javax.swing.tree.DefaultTreeCellEditor;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 *
 * This class implements a tree which can be edited and the items can be moved
 * from one node to another by means of a drag-and-drop operation. In order to
 * work properly, the tree model must be an instance of the LazyTreeModel
 * class. A tree can be used as
 * drag source, as drop destination, or both. However, the drag and drop ability
 * is always restricted to the same tree, meaning that cross-tree operations can
 * never take place.
 *
 */
public class DraggableTree extends JTree implements KeyListener, TreeSelectionListener {

	private static final EmptyBorder plainBorder = new EmptyBorder(1, 1, 1, 1);
	private static final Border selectedBorder = new MatteBorder(0, 15, 0, 0,
			new ImageIcon(ResourceHandler.Img.IMG_CBOX.getImage()));
	private static final Border unselectedBorder = new MatteBorder(1, 15, 1, 1, Color.white);
	private static final Color dropHighlightColor = new Color(0, 0, 128);
	private static final Color dropHighlightText = Color.white;
	private DefaultTreeCellEditor cellEditor;
	private LazyTreeNode editingNode;
	private Cursor dragCursor;
	private Cursor noDropCursor;
	/** The drag source node, if there is a drag operation in progress. */
	private LazyTreeNode draggedNode;
	/** The drop target node, if there is a drag operation in progress. */
	private LazyTreeNode dropTarget = null;
	/** Boolean indicating whether there is a drag operation in progress. */
	private boolean dragging = false;
	/**
	 * Component owning this instance of DraggableTree. It may be a helper
	 * component used to enlarge the drop area.
	 */
	private JComponent ownerComponent = null;
	/**
	 * Generic popup menu. Its content should be populated by the overrideable
	 * method populateMenu().
	 */
	private final JPopupMenu popupMenu = new JPopupMenu();

	// ==============================================================================

	/** @see #DraggableTree(LazyTreeModel, boolean, JComponent) */
	public DraggableTree() {
		this(null, false, null);
	}

	/** @see #DraggableTree(LazyTreeModel, boolean, JComponent) */
	public DraggableTree(LazyTreeModel model) {
		this(model, false, null);
	}

	/**
	 * Constructor.
	 *
	 * @param model    Tree model. Must be an instance of the LazyTreeModel
	 *                 class.
	 * @param editable Boolean indicating whether nodes in the tree can be renamed
	 * @param owner    Component that owns this instance. It is used to calculate an
	 *                 appropriate drag-and-drop cursor.
	 */
	public DraggableTree(LazyTreeModel model, boolean editable, JComponent owner) {
		super(model);

		// Register the tree for tooltip management
		ToolTipManager.sharedInstance().registerComponent(this);

		// Set the line style for the tree
		putClientProperty("JTree.lineStyle", "Angled");

		// Set node renderer
		NodeRenderer rend = new NodeRenderer();
		setCellRenderer(rend);

		// Add expansion listener
		addTreeExpansionListener(new TreeExpansionListener() {
			// Node expanded?
			public final void treeExpanded(TreeExpansionEvent e) {
				// Loading happens through NodeLoader, and expand=true makes it call
				// onChildrenLoaded afterwards.
				loadChildren(nodeOf(e.getPath()), true);
			}

			// Node collapsed?
			public final void treeCollapsed(TreeExpansionEvent e) {
			}
		});

		// Set selection model
		getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);

		// Mostruj plusiñky (pro rozbalit uzel)
		setShowsRootHandles(true);

		// Store the owner for further use
		ownerComponent = owner;

		// If it is in edit mode, fix the editor
		if (editable) {
			// Create an editor for this tree
			cellEditor = new DefaultTreeCellEditor(this, rend);
			cellEditor.addCellEditorListener(new CellEditorListener() { // Nastav editor
				// Editing canceled?
				public final void editingCanceled(ChangeEvent e) {
					// Clearing the node prevents a later stop event from renaming it.
					editingNode = null; // Nastav uzel neupravovat
				}

				// Editing stopped?
				public final void editingStopped(ChangeEvent e) {
					// Is there a node being edited?
					if (editingNode != null) {
						// Get the new node value
						String text = cellEditor.getCellEditorValue().toString();
						// Rename the node
						editingNode.rename(text);
						// First, refresh this node
						refreshNode(editingNode);
					}
					editingNode = null;
				}
			});
			setCellEditor(cellEditor); // Assign editor to the tree
			setEditable(true); // Tree is editable
		}

		// Create cursors
		ImageIcon icon = new ImageIcon(ResourceHandler.Img.IMG_DRAG.getImage());
		// The second argument is the hotspot, the image pixel that marks the pointer position.
		dragCursor = Toolkit.getDefaultToolkit().createCustomCursor(icon.getImage(), new Point(5, 5), "D&D Cursor");
		icon = new ImageIcon(ResourceHandler.Img.IMG_NODROP.getImage());
		noDropCursor = Toolkit.getDefaultToolkit().createCustomCursor(icon.getImage(), new Point(15, 15),
				"NoDrop Cursor");

		// Install the drag-and-drop mouse handler
		MouseHandler md = new MouseHandler();
		addMouseListener(md);
		addMouseMotionListener(md);

		// Add keylistener to respond to key events on tree
		addKeyListener(this);

		// Add this as listener to new node selection
		addTreeSelectionListener(this);
	}

	// ==============================================================================

	/**
	 * Sets the model for this tree.
	 *
	 */
	@Override
	public void setModel(TreeModel model) {
		// Is the new model valid?
		if (model == null) {
			return;
		}

		// Load the root, then forward to superclass
		final LazyTreeNode root = (LazyTreeNode) model.getRoot();
		// The root is loaded before super.setModel so that the tree's first layout already sees
		// its children. The model root must be a LazyTreeNode; any other root throws
		// ClassCastException.
		root.load();

		super.setModel(model);
	}

	/**
	 * Returns the generic popup menu. Use populateMenu() to populate it.
	 *
	 */
	public final JPopupMenu getPopupMenu() {
		return popupMenu;
	}

	/**
	 * Overrides JTree.isPathEditable() to determine if the path is editable - a path
	 * is editable if the last component in the path is editable.
	 *
	 * @param p Path whose last comp is being tested.
	 */
	public boolean isPathEditable(TreePath p) {
		// Is the last node editable?
		LazyTreeNode n;
		if (p == null || !(n = nodeOf(p)).isEditable()) {
			return false;
		}
		// This check has a side effect: editingStopped renames whichever node was recorded here.
		// That is also how startEditingAtPath in addChild targets the new child.
		editingNode = n; // Set the node being edited
		return true;
	}

	/**
	 * Override to set tooltip.
	 *
	 * @param e Mouse event.
	 */
	@Override
	public String getToolTipText(MouseEvent e) {
		// Turn off the tooltips?
		if (e == null) {
			return null;
		}

		// Is there a node at the specified location?
		TreePath path;
		if ((path = getPathForLocation(e.getX(), e.getY())) == null) {
			return null;
		}

		// Get the node on the specified location and return it's tooltip
		return nodeOf(path).getTooltip();
	}

	// ====================================
	// Common functions
	// ====================================

	/**
	 * Gets LazyTreeNode on the specified path.
	 *
	 * @param p Given path.
	 * @return Node on the given path.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends LazyTreeNode> T nodeOf(TreePath p) {
		return (T) p.getLastPathComponent();
	}

	/**
	 * Expands all nodes from the root to the leaf in the currently visible model.
	 *
	 * @param expand Boolean indicating whether to expand or to collapse.
	 */
	public final void expandAll(boolean expand) {
		TreeNode root = (TreeNode) getModel().getRoot(); // Prepare root
		// When collapsing with a hidden root, the root itself stays expanded and only its
		// descendants are collapsed. Example: expand=false with the root not visible gives
		// traverse=false.
		expandRecursive(new TreePath(root), expand, expand || isRootVisible());
	}

	/**
	 * Expands the node on the specified path and load all unloaded nodes.
	 *
	 * @param path Node path.
	 */
	public final void expandAndLoad(TreePath path) {
		// Fix the node (this should be the only non-loaded node)
		LazyTreeNode node;
		if (!((node = (LazyTreeNode) path.getLastPathComponent()).loaded) && node.isLeaf()) {
			node.load();
		}
		// expandPath expands the node in the view and notifies the expansion listeners; the one
		// installed in the constructor reacts by starting a NodeLoader.
		expandPath(path);
	}

	/**
	 * Expands all nodes / children for the specified path.
	 *
	 * @param path     Node path.
	 * @param expand   Boolean indicating whether to expand or to collapse.
	 * @param traverse Boolean indicating whether to collapse this path when
	 *                 collapsing.
	 */
	private void expandRecursive(TreePath path, boolean expand, boolean traverse) {

		// When collapsing, handle the children first
		if (!expand) {
			// Collapsing works bottom-up, descendants before this path. Expanding works top-down,
			// this path before its children.
			expandChildren(path, expand);
		}

		// Is this node an unloaded leaf?
		LazyTreeNode node;
		// This load runs synchronously on the calling thread, so the children exist before
		// expandChildren enumerates them. The NodeLoader started by expandPath then finds the node
		// loaded and does nothing.
		if (!(node = (LazyTreeNode) path.getLastPathComponent()).loaded && node.isLeaf()) {
			node.load();
		}

		// Are we expanding?
		if (expand) {
			expandPath(path);
			expandChildren(path, expand);
		} else if (traverse) {
			collapsePath(path);
		}
	}

	/**
	 * Expands all nodes / children for the specified path.
	 *
	 * @param path   Node path.
	 * @param expand Boolean indicating whether to expand or to collapse.
	 */
	private void expandChildren(TreePath path, boolean expand) {
		LazyTreeNode tn;
		Enumeration e = (tn = (LazyTreeNode) path.getLastPathComponent()).children();
		while (e.hasMoreElements()) {
			expandRecursive(path.pathByAddingChild(e.nextElement()), expand, true);
		}
	}

	/**
	 * Removes the currently selected node from the tree.
	 */
	public void removeSelected() {
		TreePath path = getSelectionPath();
		repaint();
		if (path != null) {
			removeNode(nodeOf(path));
		}
	}

	/**
	 * Removes a node from the tree.
	 *
	 * @param node LazyTreeNode to be removed.
	 */
	public final void removeNode(LazyTreeNode node) {
		// Can this node be removed and did the user confirm?
		if (!node.isRemovable() || !node.delete(this)) {
			// delete is asked only when isRemovable is true.
			return;
		}

		// Remember the parent, remove the node from it and refresh it
		TreeNode parent = node.getParent();
		node.removeFromParent();

		// Just refresh the structure
		((LazyTreeModel) getModel()).nodeStructureChanged(parent);
	}

	// ================================================
	// Overrideable methods
	// ================================================

	/**
	 * Populates the generic popup menu. By default does nothing. This method is
	 * called every time when the user pressed the right mouse button.
	 *
	 * @param menu Popup menu to be populated.
	 * @param node Selected node.
	 * @return True, if there should be a popup menu showed, false if not.
	 */
	public boolean populateMenu(JPopupMenu menu, LazyTreeNode node) {
		return false;
	}

	/**
	 * Called every time a new node is selected. By default does nothing.
	 *
	 * @param node Selected node.
	 */
	public void onSelect(LazyTreeNode node) {
	}

	/**
	 * Called every time the user double-clicks either on a tree node. By default
	 * does nothing.
	 *
	 * @param node Clicked node.
	 */
	public void onDoubleClick(LazyTreeNode node) {
	}

	/**
	 * Called when the user drops a node being dragged.
	 *
	 * @param dragged Node being dragged.
	 * @param target  Node on which the dragged one was dropped.
	 */
	public void onDrop(LazyTreeNode dragged, LazyTreeNode target) {
	}

	// ================================================
	// Common methods for adding and removing nodes
	// ================================================

	/**
	 * Gets currently selected tree node.
	 *
	 * @return Selected tree node or null.
	 */
	public final LazyTreeNode getSelectedNode() {
		// Returns null when nothing is selected.
		return Optional.ofNullable(getSelectionPath()).<LazyTreeNode>map(p -> nodeOf(p)).orElse(null);
	}

	/**
	 * Adds a new child node. If the new node can be added, a child will be
	 * appended. If not, nothing will happen.
	 *
	 */
	public final LazyTreeNode addChild() {
		// Is there a node selected?
		repaint();
		TreePath path;
		if ((path = getSelectionPath()) == null) {
			return null;
		}

		// Get the parent node. Does it have any children?
		LazyTreeNode parent = nodeOf(path);
		if (!parent.canAddChild()) {
			return null;
		}
		// Existing children must be loaded first. Once the new child is added the parent is no
		// longer a leaf, and NodeLoader skips non-leaf nodes, so its stored children would never
		// be loaded later.
		if (!hasBeenExpanded(path)) {
			parent.load();
		}

		// Create the new child and check it is valid
		LazyTreeNode child;
		// createFolder may return null to veto the addition; the tree is then left unchanged.
		if ((child = parent.createFolder()) == null) {
			return null;
		}

		// Add the child to the parent and refresh the tree
		parent.add(child);
		((DefaultTreeModel) getModel()).nodeStructureChanged(parent);

		// Start editing the new node and return the new node
		path = path.pathByAddingChild(child);
		scrollPathToVisible(path);
		startEditingAtPath(path);
		return child;
	}

	// ================================================
	// Common methods for forcing tree refreshes
	// ================================================

	/**
	 * Forces the tree to refresh the specified tree node.
	 *
	 * @param node LazyTreeNode the tree node to refresh.
	 */
	public final void refreshNode(LazyTreeNode node) {
		// Leaf node?
		if (node.isLeaf()) {
			((LazyTreeModel) getModel()).nodeStructureChanged(node);
		} else {
			node.removeAllChildren();
			// After removeAllChildren the node is a leaf, so NodeLoader reloads it only if its
			// loaded flag is false. Passing false means onChildrenLoaded is not called.
			loadChildren(node, false);
		}
	}

	/**
	 * Called after the children of an expanded node have been loaded. By default
	 * does nothing.
	 */
	public void onChildrenLoaded() {
	}

	/**
	 * Loads unloaded nodes.
	 *
	 * @param node   Node whose children should be loaded.
	 * @param expand Boolean indicating whether onChildrenLoaded() is called
	 *               afterwards.
	 */
	private void loadChildren(LazyTreeNode node, boolean expand) {
		new NodeLoader(this, node, expand).start();
	}

	// ================================================
	// Implementation of KeyListener interface
	// ================================================

	/**
	 * Not used.
	 *
	 */
	public void keyTyped(KeyEvent e) {
	}

	/**
	 * Not used.
	 *
	 */
	public void keyPressed(KeyEvent e) {
	}

	/**
	 * On key release, jumps to the next node matching the key.
	 *
	 */
	public void keyReleased(KeyEvent e) {
		char key = e.getKeyChar();
		TreePath next;
		// The row is negative when nothing is selected. Matching is a case-insensitive prefix test
		// that starts at the selected row itself and wraps around. The match is only scrolled to,
		// not selected.
		if (getMinSelectionRow() < 0 || (next = getNextMatch(new String(new char[] { key }), getMinSelectionRow(),
				Position.Bias.Forward)) == null) {
			return;
		}
		scrollPathToVisible(next);
	}

	// ================================================
	// Implementation of TreeSelectionListener interface
	// ================================================

	/**
	 * Called when selection changes in the tree.
	 *
	 */
	public void valueChanged(TreeSelectionEvent e) {
		TreePath selection;
		LazyTreeNode node = null;
		if ((selection = e.getNewLeadSelectionPath()) != null) {
			node = nodeOf(selection);
		}
		// onSelect receives null when the selection is cleared.
		onSelect(node);
	}

	// ********************************************************************
	// Private Inner Classes
	// ********************************************************************

	/**
	 *
	 * Node renderer. Node renderer gets the icon for the given node, decorates the
	 * node with an appropriate border (giving an user a feedback if a node is
	 * selected) and changes the colours (white writing on dark blue background)
	 * depending on if the node is a drop target or not.
	 *
	 */
	final class NodeRenderer extends DefaultTreeCellRenderer {

		private DraggableTree tree = DraggableTree.this;

		/**
		 * Constructor.
		 */
		public NodeRenderer() {
			super();
			setLeafIcon(null);
			setOpenIcon(null);
		}

		public final Component getTreeCellRendererComponent(JTree t, Object value, boolean sel, boolean expanded,
				boolean leaf, int row, boolean focused) {

			// Cast the value to LazyTreeNode
			LazyTreeNode node = (LazyTreeNode) value;

			// Set background and text colors
			if (value.equals(tree.dropTarget)) { // Is this node the drop target?
				setBackgroundNonSelectionColor(DraggableTree.dropHighlightColor);
				setTextNonSelectionColor(DraggableTree.dropHighlightText);
				// The highlight is applied through the non-selection colors, so selection is
				// suppressed to keep them in effect.
				sel = false; // Forget about selection
			} else {
				// Repaint background
				setBackgroundNonSelectionColor(t.getBackground());
				// Set the color for the text
				Color col = node.getColor();
				// A node without its own color uses the tree's foreground.
				setTextNonSelectionColor(col == null ? t.getForeground() : col);
			}

			// Use default renderer
			Component c = super.getTreeCellRendererComponent(t, value, sel, expanded, leaf, row, focused);

			// Set appropriate border
			if (node.isGroup()) { // Does this node want a custom border?
				setBorder(node.isSelected() ? DraggableTree.selectedBorder : DraggableTree.unselectedBorder);
			} else { // Otherwise give it a default - plain border
				setBorder(DraggableTree.plainBorder);
			}

			// Set after the superclass call so that it replaces the icon chosen by the default
			// renderer.
			setIcon(expanded ? node.getExpandedIcon() : node.getIcon());

			return c;
		}
	}

	/**
	 *
	 * Class implementing mouse event handling when using the tree. Implements drag
	 * and drop operations and responds to mouse clicks by showing the popup menu
	 * and processing double-click events for the relevant tree nodes.
	 *
	 */
	final class MouseHandler extends MouseInputAdapter {

		private DraggableTree tree = DraggableTree.this;

		/**
		 * Called when a mouse button is pressed. Starts a drag of the selected node
		 * if it can be dragged.
		 *
		 */
		public final void mousePressed(MouseEvent e) {
			LazyTreeNode node;
			// The drag source is the current selection, not necessarily the node under the
			// pointer. Only nodes that allow dragging start a drag.
			if ((node = tree.getSelectedNode()) != null && node.canDrag()) {
				tree.draggedNode = node;
				if (tree.ownerComponent != null) {
					tree.ownerComponent.setCursor(tree.dragCursor);
				}
			}
			// This clears any drop target left over from a previous gesture.
			tree.dropTarget = null;
		}

		/**
		 * Called while the mouse is being dragged to do the drag scrolling.
		 *
		 */
		public final void mouseDragged(MouseEvent e) {
			if (tree.draggedNode == null) {
				return;
			}

			if (!tree.dragging) {
				tree.dragging = true;
				tree.setCursor(tree.dragCursor);
			}

			Point sp;
			Component component = (Component) e.getSource();
			// Converts to screen coordinates, because autoScroll compares the position against the
			// scroll pane's location on screen.
			sp = component.getLocationOnScreen();

			int x, y;
			x = sp.x + e.getX();
			y = sp.y + e.getY();

			autoScroll(tree, x, y);

			// If we have no drop target, display no-drop cursor
			if (tree.dropTarget == null) {
				// autoScroll clears dropTarget on every call and sets it again only over a node
				// that accepts the dragged one. Anywhere else, the no-drop cursor is shown.
				tree.setCursor(tree.noDropCursor);
			}

			tree.repaint();
		}

		/**
		 * Called when mouse is released. Mouse release makes the actual drop
		 * operation, updates the selection and handles popup menus and
		 * double-clicks.
		 *
		 */
		public final void mouseReleased(MouseEvent e) {

			// Get the tree node under mouse
			LazyTreeNode node;
			Rectangle rect;

			// Did the user click on the node's handle?
			if ((node = tree.getSelectedNode()) != null && (rect = tree.getPathBounds(tree.getSelectionPath())) != null
					&& e.getX() >= rect.x && e.getX() < rect.x + 15) {
				node.toggleSelected();
			}

			// Process drag and drop
			if (tree.draggedNode != null) {

				if (tree.ownerComponent != null) {
					tree.ownerComponent.setCursor(Cursor.getDefaultCursor());
				}
				tree.setCursor(Cursor.getDefaultCursor());

				// Do we have a drop target?
				boolean onOwner = false;
				if (tree.ownerComponent != null) {
					int x, y;
					Point op = tree.ownerComponent.getLocationOnScreen();
					// Check if this coordinates are within the owner's rect
					x = e.getXOnScreen() - op.x;
					y = e.getYOnScreen() - op.y;
					onOwner = tree.ownerComponent.contains(x, y);
				}

				// Drop if there is a target other than the dragged node, or if the cursor
				// is over the owner component
				if (((tree.dropTarget != null) && (tree.dropTarget != tree.draggedNode)) || onOwner) {
					tree.onDrop(tree.draggedNode, tree.dropTarget);
				}

				// Cancel the drag
				tree.dragging = false;
				tree.draggedNode = null;
				tree.dropTarget = null;
			}
			tree.repaint();

			// Get the coordinates of the mouse click
			int x, y;
			x = e.getX();
			y = e.getY();

			// Get the path for the given coordinates
			TreePath path;
			if ((path = tree.getPathForLocation(x, y)) == null) {
				// A release outside any node ends here, after the drag cleanup has already run.
				return;
			}

			// Get the node on the given path
			LazyTreeNode clicked = nodeOf(path);

			// Set the node for the path
			if (tree.getSelectionModel().getSelectionMode() == TreeSelectionModel.SINGLE_TREE_SELECTION) {
				// The clicked path becomes the selection on release, and only in single-selection
				// mode.
				tree.setSelectionPath(path);
			}

			// Right mouse button popup menu?
			if (e.getButton() == MouseEvent.BUTTON3) {
				// Populate the public JPopupMenu
				if (tree.populateMenu(tree.popupMenu, clicked)) { // Which menu should we display?
					tree.scrollPathToVisible(path); // Ensure selected path is visible

					// Are there any menu items?
					if (tree.popupMenu.getComponentCount() > 0) { // Are there any menu items to show?
						tree.popupMenu.show(tree, x, y);
						return;
					}
				}
			}

			// Run double click. Single clicks need no further handling.
			else if (e.getClickCount() > 1) {
				tree.onDoubleClick(clicked); // Process the double click for the node
			}
		}
	}

	// ================================================
	// Static functions
	// ================================================

	/**
	 * Autoscroll when the drag cursor goes up or down.
	 *
	 * @param tree Tree whose autoscroll will be used.
	 * @param x    X coordinate of the current position.
	 * @param y    Y coordinate of the current position.
	 */
	static void autoScroll(DraggableTree tree, int x, int y) {
		// Find our scroll pane
		Container cont = tree.getParent();
		// The tree must sit inside a JScrollPane. Without one, the walk reaches a null parent and
		// throws NullPointerException.
		while (!(cont instanceof JScrollPane)) {
			cont = cont.getParent();
		}

		// Forget about droptarget
		tree.dropTarget = null;

		// Find location of scroll pane
		JScrollPane pane = (JScrollPane) cont;
		Point sp = pane.getLocationOnScreen();
		int xx = x - sp.x;
		int yy = y - sp.y;

		// If possible, scroll the pane
		if (!pane.contains(xx, yy)) {
			JViewport port = pane.getViewport();
			// This is the largest valid view offset. Example: a view 500 high in a viewport 200
			// high gives max 300.
			int max = ((int) port.getView().getHeight()) - ((int) port.getHeight());
			// First case - scrolling up
			if (xx > 0 && xx < pane.getWidth() && yy < 0) {
				Point p = port.getViewPosition();
				p.y -= 3;
				p.y = Math.max(0, p.y);
				p.y = Math.min(max, p.y);
				port.setViewPosition(p);
			}

			// Second case - scrolling down
			if (xx > 0 && xx < pane.getWidth() && yy > pane.getHeight()) {
				Point p = port.getViewPosition();
				p.y += 3;
				p.y = Math.max(0, p.y);
				p.y = Math.min(max, p.y);
				port.setViewPosition(p);
			}
			return;
		}

		// Now find the node under mouse, if any. If that node can be
		// dropped on, drop to this node. Otherwise, do nothing

		// Find mouse location
		Point mp = tree.getLocationOnScreen();
		TreePath path;

		// Converts screen coordinates to tree coordinates.
		if ((path = tree.getPathForLocation(x - mp.x, y - mp.y)) != null) {
			LazyTreeNode node;
			// The dragged node itself may become the target here. mouseReleased then refuses to
			// drop it onto itself.
			if ((node = nodeOf(path)).canDrop(tree.draggedNode)) {
				tree.dropTarget = node;
				tree.scrollPathToVisible(path);
				tree.setCursor(tree.dragCursor);
			}
		}
	}
}
