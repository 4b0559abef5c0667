package NorriNix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.mirivia.storage.ConfigNode;
import com.mirivia.storage.StorageFactory;
import com.mirivia.swingEx.apps.DocumentTabs;

import java.util.List;
import java.util.stream.Stream;

import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** The documents' tabs of the main window: the toolbar of the current one, a document renamed in its tree. */
class DocumentTabsTest {

	@Test
	@Timeout(value = 300, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void theCurrentDocumentsToolbar() throws Exception {
		NorriNix app = TemplateTest.app();
		List<JToolBar> main = toolbars(app);
		var type = NorriNix.docType(NorriNix.DocumentTypeE.typeOrder);
		SwingUtilities.invokeAndWait(() -> app.openType(type, true, app.folderOf(type)));
		DocView<?> order = app.getCurrent().get();
		assertEquals(List.of(order.toolBar), toolbars(app));
		// closed as the tab's popup does
		DocumentTabs<?> tabs = TemplateTest.find(app.getContentPane(), DocumentTabs.class).get(0);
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
		node.rename("Finestra 2");
		assertEquals("Finestra 2", node.toString());
		SwingUtilities.invokeAndWait(node::openDocument);
		assertEquals("Finestra 2", TemplateTest.app.getCurrent().get().getDoc().getName());
		assertInstanceOf(TypeDoc.class, node.getDocument());
	}

	private static List<JToolBar> toolbars(NorriNix app) {
		return Stream.of(app.contentPane.getComponents()).filter(JToolBar.class::isInstance).map(JToolBar.class::cast).toList();
	}
}
