/*
 * Exercises the main window's document tabs and tree on the sample application. One test checks
 * that the toolbar shown is the current document's own, and that the main toolbars return when
 * that document is closed. The others rename a document node and then open it, drop a template on
 * a folder loaded before the drop, and cut a template and paste it into its own folder. expand
 * loads a folder's children, which arrive on the event thread.
 */
package NorriNix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.mirivia.storage.ConfigNode;
import com.mirivia.storage.StorageFactory;
import com.mirivia.swingEx.apps.DocumentTabs;
import com.mirivia.swingEx.tree.LazyTreeModel;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** The documents' tabs of the main window: the toolbar of the current one; a document renamed, dropped on a folder or cut into one, in its tree. */
class DocumentTabsTest {

	@Test
	@Timeout(value = 300, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void theCurrentDocumentsToolbar() throws Exception {
		// The main toolbars are recorded before any document is opened, so they can be compared
		// after it closes.
		NorriNix app = TemplateTest.app();
		List<JToolBar> main = toolbars(app);
		var type = NorriNix.docType(NorriNix.DocumentTypeE.typeOrder);
		// The order is opened on the event thread, in its type's folder.
		SwingUtilities.invokeAndWait(() -> app.openType(type, true, app.folderOf(type)));
		DocView<?> order = app.getCurrent().get();
		// While the order is current, the content pane holds only its toolbar.
		assertEquals(List.of(order.toolBar), toolbars(app));
		// closed as the tab's popup does
		DocumentTabs<?> tabs = TemplateTest.find(app.getContentPane(), DocumentTabs.class).get(0);
		// The document is closed before its panel is removed, the same order in which the tab's
		// popup does it.
		SwingUtilities.invokeAndWait(() -> {
			order.getDoc().close();
			((DocumentTabs) tabs).removePanel(order);
		});
		assertEquals(main, toolbars(app));
	}

	@Test
	@Timeout(value = 300, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void renamedThenOpened() throws Exception {
		TemplateTest.template();
		// the data folder is read-only in demo mode: a writable node of the same storage
		ConfigNode file = StorageFactory.create(null, false, 4, null).getNode(TemplateTest.file().description());
		DocNode node = new DocNode(null, file, NorriNix.DocumentTypeE.typeTemplate);
		// The new name must show both in the node and in the document it opens.
		node.rename("Finestra 2");
		assertEquals("Finestra 2", node.toString());
		// The document is opened on the event thread, and it must be a template document.
		SwingUtilities.invokeAndWait(node::openDocument);
		assertEquals("Finestra 2", TemplateTest.app.getCurrent().get().getDoc().getName());
		assertInstanceOf(TypeDoc.class, node.getDocument());
	}

	@Test
	@Timeout(value = 300, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void droppedOnAFolderLoadedBefore() throws Exception {
		TemplateTest.template();
		// The temporary folder holds a template named Finestra and an empty folder called Serie
		// Base.
		Path dir = Files.createTempDirectory("tree");
		Files.copy(Path.of(TemplateTest.file().description()), dir.resolve("Finestra"));
		Files.createDirectory(dir.resolve("Serie Base"));
		DocNode root = new DocNode(null, StorageFactory.create(null, false, 4, null).getNode(dir.toString()), NorriNix.DocumentTypeE.typeTemplate);
		DocumentTree[] tree = new DocumentTree[1];
		SwingUtilities.invokeAndWait(() -> tree[0] = new DocumentTree(new LazyTreeModel(root), null));
		// The root lists the folder first and the template second.
		DocNode folder = (DocNode) root.getChildAt(0), template = (DocNode) root.getChildAt(1);
		TreePath path = new TreePath(new Object[] {root, folder});
		// The folder's children are loaded before the drop. The refresh that follows collapses the
		// folder again.
		expand(tree[0], path);
		SwingUtilities.invokeAndWait(() -> {
			// a paste on the root refreshes it, which collapses the folder
			((LazyTreeModel) tree[0].getModel()).nodeStructureChanged(root);
			tree[0].onDrop(template, folder);
		});
		// The folder is expanded again, so its children are reloaded after the move.
		expand(tree[0], path);
		// The template must have left the root and now appear inside the folder.
		assertEquals(1, root.getChildCount());
		assertEquals("Finestra", folder.getChildAt(0).toString());
	}

	@Test
	@Timeout(value = 300, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void cutIntoItsOwnFolderLoadedBefore() throws Exception {
		TemplateTest.template();
		Path dir = Files.createTempDirectory("tree");
		// The template starts inside the same folder it will be pasted into.
		Files.createDirectories(dir.resolve("Serie Base"));
		Files.copy(Path.of(TemplateTest.file().description()), dir.resolve("Serie Base/Finestra"));
		DocNode root = new DocNode(null, StorageFactory.create(null, false, 4, null).getNode(dir.toString()), NorriNix.DocumentTypeE.typeTemplate);
		DocumentTree[] tree = new DocumentTree[1];
		SwingUtilities.invokeAndWait(() -> tree[0] = new DocumentTree(new LazyTreeModel(root), null));
		DocNode folder = (DocNode) root.getChildAt(0);
		TreePath path = new TreePath(new Object[] {root, folder});
		expand(tree[0], path);
		SwingUtilities.invokeAndWait(() -> {
			// The template is selected and cut with Ctrl+X, the root is refreshed, and then the
			// folder is selected and the cut is pasted there with Ctrl+V.
			tree[0].setSelectionPath(path.pathByAddingChild(folder.getChildAt(0)));
			tree[0].getActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_X, InputEvent.CTRL_MASK)).actionPerformed(null);
			((LazyTreeModel) tree[0].getModel()).nodeStructureChanged(root);
			tree[0].setSelectionPath(path);
			tree[0].getActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_MASK)).actionPerformed(null);
		});
		try (Stream<Path> files = Files.list(dir.resolve("Serie Base"))) {
			// The folder must still hold exactly one file after the paste.
			assertEquals(1, files.count());
		}
	}

	/** Expanded as a click does; the children load on the event thread. */
	private static void expand(DocumentTree tree, TreePath path) throws Exception {
		// The path is expanded, the test waits 300 ms for the children to load, and an empty task
		// is then run on the event thread so that any events already queued are handled before the
		// test goes on.
		SwingUtilities.invokeAndWait(() -> tree.expandPath(path));
		Thread.sleep(300);
		SwingUtilities.invokeAndWait(() -> { });
	}

	private static List<JToolBar> toolbars(NorriNix app) {
		// Only the toolbars placed directly in the content pane are counted.
		return Stream.of(app.contentPane.getComponents()).filter(JToolBar.class::isInstance).map(JToolBar.class::cast).toList();
	}
}
