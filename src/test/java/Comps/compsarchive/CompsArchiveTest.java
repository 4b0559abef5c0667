/*
 * Checks the components archive on a new archive in a temporary folder, reopened before each test.
 * The tests cover the default classes, profiles looked up by use, finishes chosen by their use
 * bits, values taken from an external SQLite database described in Connection.xml, and a
 * certificate search with no configuration options.
 */
package Comps.compsarchive;

import static org.junit.jupiter.api.Assertions.*;

import Comps.ArchiveIf;

import com.mirivia.storage.StorageFactory;
import com.mirivia.utils.Utils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class CompsArchiveTest {
	@TempDir
	Path dir;
	private CompsArchive archive;

	@BeforeEach
	void openNewArchive() throws Exception {
		// The file archive at the cfg database path does not exist yet, so each test starts from a
		// new one.
		archive = (CompsArchive) CompsArchive.open(new StorageFactory.Provider(StorageFactory.FactoryType.file, dir.toString(), null)
				.open(null, false, 0, null).getNode(CompsArchive.dbFilePath("cfg")));
	}

	@Test
	void aMissingArchiveStartsWithTheDefaultClasses() {
		// A missing archive gets class 0 alone, with its default description.
		assertEquals(List.of(0), archive.getIndexes(CompsArchive.Idxs.CC).boxed().collect(Collectors.toList()));
		assertEquals("Classe predefinita", archive.getDescription(CompsArchive.Idxs.CTS, 0));
	}

	@Test
	void profilesAreFoundByUse() {
		// P1 is entered in the Use index and P2 in the UP index. A search by use must find only P1
		// for Sash.
		archive.insert(CompsArchive.Idxs.Use, new KeyU("P1", ArchiveIf.Use.Sash, 0));
		archive.insert(CompsArchive.Idxs.UP, new KeyUP(new KeyU("P2", ArchiveIf.Use.Frame, 1)));
		assertEquals(List.of("P1"), Utils.toStream(archive.iterateMatches(new KeyUP(ArchiveIf.Use.Sash))).map(k -> k.id()).collect(Collectors.toList()));
		// a profile entered by use is also found under its code
		assertTrue(new KeyU("P2", ArchiveIf.Use.Frame).exists(archive));
		// P2 is found under its code only with the use it was entered with.
		assertFalse(new KeyU("P2", ArchiveIf.Use.Sash).exists(archive));
	}

	@Test
	void finishesAreChosenByTheirUseBits() {
		// The use values are bit sets: 1 is bit 0, and 6 is bits 1 and 2.
		KeyF inside = new KeyF("R"), outside = new KeyF("B");
		inside.m_use = 1;
		outside.m_use = 6;
		archive.insert(CompsArchive.Idxs.Finish, inside);
		archive.insert(CompsArchive.Idxs.Finish, outside);
		// A mask of 2 matches only B, because 6 & 2 ≠ 0 and 1 & 2 = 0. A mask of 5 matches B
		// through bit 2 and R through bit 0.
		assertEquals(List.of("B"), archive.finishIdsByUse((byte) 2));
		assertEquals(List.of("B", "R"), archive.finishIdsByUse((byte) 5));
	}

	/** The driver named in the connection, or none: DriverManager finds it by the URL. */
	@ParameterizedTest
	@ValueSource(strings = {"org.sqlite.JDBC", ""})
	void keysTakeTheValuesOfTheExternalDatabase(String driver) throws Exception {
		// The external database is SQLite, and its stored code carries trailing spaces.
		String url = "jdbc:sqlite:" + dir.resolve("ext.db");
		try (Connection c = DriverManager.getConnection(url)) {
			c.createStatement().execute("CREATE TABLE acc (code TEXT, thick REAL)");
			c.createStatement().execute("INSERT INTO acc VALUES ('001  ', 12.5)");
		}
		// Connection.xml is written in the cfg folder. It maps KeyA's m_tickness to the query's
		// code and thickness columns, and the driver attribute is either named or empty.
		Files.writeString(Files.createDirectories(dir.resolve("cfg")).resolve("Connection.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<!DOCTYPE Connection SYSTEM \"http://www.vendor.example/dtd/xsource.dtd\">"
				+ "<Connection Type=\"db\" InitArgs=\"" + url + "\" AddArgs=\"" + driver + "\">"
				+ "<Index Name=\"KeyA\" Direct=\"1\"><Field Name=\"m_tickness\" Formula=\"SELECT code, thick FROM acc\"/></Index></Connection>");
		// Only after the sync must the archive's key SSS001 carry the 12.5 stored under code '001
		// '.
		archive.insert(CompsArchive.Idxs.Accs, new KeyA("SSS001"));
		archive.syncExternalSource();
		assertEquals(12.5, ((KeyA) new KeyA("SSS001").locate(archive)).m_tickness);
	}

	@Test
	void certificatesNeedConfigurationOptions() {
		ArrayList<CEInfo> out = new ArrayList<>();
		out.add(new CEInfo());
		// The list starts with one entry, so the empty result shows that the search cleared it and
		// found nothing compatible.
		archive.findCompatibleCE(out, "S1", null, 1000, 1000);
		assertTrue(out.isEmpty());
	}
}
