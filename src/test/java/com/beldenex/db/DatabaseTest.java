/*
 * Saves a Database holding one translation to a file store, then reopens it with Database.open. It
 * checks the translation, the lock held while the database is open, that a later file time marks
 * it stale, and that release frees the node.
 */
package com.beldenex.db;

import static org.junit.jupiter.api.Assertions.*;

import com.mirivia.storage.ConfigNode;
import com.mirivia.storage.StorageFactory;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DatabaseTest {

	enum Idx { Codes }

	enum Rec { Values }

	@Test
	void openReadsTheStoredDatabaseAndSeesLaterChanges(@TempDir Path dir) throws Exception {
		StorageFactory store = new StorageFactory.Provider(StorageFactory.FactoryType.file, dir.toString(), null).open(null, true, 0, null);
		ConfigNode node = store.getNode("Db");
		Database<Idx, Rec> db = new Database<>();
		db.init(node, Idx.values(), Rec.values());
		db.putTranslation("door", "porta");
		node.save(db);
		db.release();

		Database<?, ?> opened = Database.open(store.getNode("Db"));
		assertEquals("porta", opened.translate("door"));
		assertTrue(opened.getStorage().isLocked());
		assertFalse(opened.isStale());
		// Setting the file's time 5000 ms after the node's own makes the open database report
		// itself stale.
		new File(node.description()).setLastModified(node.lastModified() + 5000);
		assertTrue(opened.isStale());
		opened.release();
		assertFalse(node.isLocked());
	}
}
