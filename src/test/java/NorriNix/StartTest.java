/*
 * Starts the program through its main method on a temporary data folder filled by the sample-data
 * maker, with user.home and the WinAid user preference pointed there during the start and set back
 * afterwards. A Swing timer answers the modal dialogs meanwhile: it logs in as Admin after one
 * refused password and notes the text of every other dialog. Once the program is up, the test
 * checks the role, the demo state and the toolbar. It then saves a template into the folder and
 * checks that each of the two document trees lists its one folder.
 */
package NorriNix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Comps.WinAidApp;
import NorriNix.VirtualWindow.VirtualWindow;

import com.mirivia.storage.StorageFactory;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The start as a user makes it, on a data folder written by the sample-data maker.
 */
class StartTest {
	@TempDir
	Path dir;

	/** the texts of the dialogs other than the role login */
	private final List<String> messages = new CopyOnWriteArrayList<>();

	@Test
	void startsOnTheSampleDataAndListsTheFoldersDocuments() throws Exception {
		File data = dir.resolve("data").toFile();
		stubs.SampleData.write(data);
		// mkdir returns true only if it creates Commessa/Clienti itself, so the sample data has no
		// such folder; this folder is the one child the order tree must show below.
		assertTrue(new File(data, "Commessa/Clienti").mkdir());
		// the print layouts, where the first start's upgrade from the web stand-in puts them
		Path layouts = Files.createDirectories(dir.resolve("home/WB")).resolve("NorriNix-P.xml");
		Files.copy(Path.of("stubs/web/Upgrade/WB/NorriNix-P.xml"), layouts);
		String home = System.getProperty("user.home");
		System.setProperty("user.home", dir.resolve("home").toString());
		Preferences prefs = Preferences.userRoot();
		String folder = prefs.get("WinAid", null);
		prefs.put("WinAid", data.getPath());
		// A javax.swing.Timer fires on the event dispatch thread, which keeps dispatching while a
		// modal dialog is open, so the answers reach modal dialogs as they show.
		Timer answer = new Timer(200, e -> answerDialogs());
		answer.start();
		try {
			NorriNix.main(new String[0]);
		} finally {
			System.setProperty("user.home", home);
			// With no earlier value the key is removed, not left pointing at the temporary folder.
			if (folder == null)
				prefs.remove("WinAid");
			else
				prefs.put("WinAid", folder);
		}
		NorriNix app = NorriNix.getInstance();
		try {
			// Only the refused password was noted, and the login that followed went through as
			// Admin.
			assertEquals(List.of(ResourceBundle.getBundle("com.mirivia.utils.Res").getString("InvalidPasswd")), messages);
			assertEquals(WinAidApp.Role.Admin, app.role);
			assertTrue(app.isShowing() && app.isDemo());
			assertNotNull(app.archive);
			assertNotNull(app.scheme);
			// The first toolbar found depth-first must hold four components.
			assertEquals(3, find(app, JToolBar.class).findFirst().get().getComponentCount() - 1);

			// a template made with the program's classes, saved in the folder before its tree is opened
			TypeDoc template = new TypeDoc();
			template.template.window = VirtualWindow.fromShape(VirtualWindow.ShapeSel.rectangle);
			StorageFactory.create(null, false, 0, null).getNode(new File(data, "Tipologia/Finestra").getPath()).save(template);
			List<DocumentTree> trees = find(app, DocumentTree.class).collect(Collectors.toList());
			assertEquals(2, trees.size());
			SwingUtilities.invokeAndWait(() -> trees.forEach(t -> t.expandRow(0)));
			for (DocumentTree tree : trees) {
				DocNode root = (DocNode) tree.getModel().getRoot();
				boolean order = root.getDocType() == NorriNix.DocumentTypeE.typeOrder;
				assertEquals(new File(data, order ? "Commessa" : "Tipologia").getPath(), root.getFile().description());
				// Waits up to 50 × 100 ms for the expanded root to get its children.
				for (int i = 0; i < 50 && root.getChildCount() == 0; i++)
					Thread.sleep(100);
				assertEquals(1, root.getChildCount());
				DocNode child = (DocNode) root.getChildAt(0);
				assertEquals(order ? "Clienti" : "Finestra", child.toString());
				if (!order) {
					assertInstanceOf(TypeDoc.class, child.getDocument());
					assertNotNull(child.getIcon());
				}
			}
			// Still one message, so no dialog besides the refused password appeared while the
			// trees were expanded.
			assertEquals(1, messages.size(), "no error reported while listing");
		} finally {
			answer.stop();
			SwingUtilities.invokeAndWait(app::dispose);
		}
	}

	/**
	 * Answers the modal dialogs: the role login as Admin, with a wrong password first; any other
	 * dialog is noted and closed.
	 */
	private void answerDialogs() {
		for (Window w : Window.getWindows()) {
			JOptionPane pane = w instanceof JDialog && w.isShowing() ? find(w, JOptionPane.class).findFirst().orElse(null) : null;
			if (pane == null)
				continue;
			JPasswordField password = find(w, JPasswordField.class).findFirst().orElse(null);
			// A password field marks the login dialog. messages stays empty until the refusal has
			// been noted, so the first try sends "wrong" and the next one "admin".
			if (password != null) {
				find(w, JComboBox.class).findFirst().get().setSelectedItem(WinAidApp.Role.Admin);
				password.setText(messages.isEmpty() ? "wrong" : "admin");
			} else
				messages.add(pane.getMessage() instanceof JLabel l ? l.getText() : String.valueOf(pane.getMessage()));
			// Setting the value answers the pane with OK, both for the login and for a noted
			// message.
			pane.setValue(JOptionPane.OK_OPTION);
		}
	}

	/**
	 * Yields the component itself first, then each child's subtree in order, so a match on c comes
	 * before any match inside it.
	 */
	private static <T> Stream<T> find(Component c, Class<T> type) {
		Stream<T> self = type.isInstance(c) ? Stream.of(type.cast(c)) : Stream.empty();
		return c instanceof Container ? Stream.concat(self, Stream.of(((Container) c).getComponents()).flatMap(k -> find(k, type))) : self;
	}
}
