/*
 * Tests ConfigNode on the file store: objects saved plain, compressed or enciphered and read back,
 * locks kept as ".lck" files, listings and deletes filtered by ItemFilter, backups kept on write,
 * and a store set read-only. Each test opens its stores on a fresh temp folder through a Provider
 * of the file type.
 */
package com.mirivia.storage;

import static org.junit.jupiter.api.Assertions.*;

import com.mirivia.crypto.CipherProvider;

import java.io.Externalizable;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigNodeTest {

	@TempDir
	Path dir;

	/**
	 * writeExternal writes only the name; readExternal records the stored version that
	 * StorageFactory.readVersion reports while the object is read back.
	 */
	public static class Item implements Externalizable {
		String name;
		int readAt;

		/**
		 * Externalizable needs a public no-argument constructor to rebuild the object on read.
		 */
		public Item() {
		}

		Item(String name) {
			this.name = name;
		}

		@Override
		public void writeExternal(ObjectOutput out) throws IOException {
			out.writeObject(name);
		}

		@Override
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			name = (String) StorageFactory.readObject(in);
			readAt = StorageFactory.readVersion();
		}
	}

	private StorageFactory open(CipherProvider cipher, boolean compression, int backups, ItemFilter filter) {
		return new StorageFactory.Provider(StorageFactory.FactoryType.file, dir.toString(), null).open(cipher, compression, backups, filter);
	}

	/**
	 * Different values of k give different keys, so a store opened with des(9) cannot read what
	 * des(1) wrote.
	 */
	private static CipherProvider des(int k) throws Exception {
		return new CipherProvider(new byte[] { (byte) k, 2, 3, 4, 5, 6, 7, 8 }, new byte[8]);
	}

	@Test
	void objectsComeBackPlainCompressedAndEnciphered() throws Exception {
		// Version 44 is set while saving and 45 while reading, so readAt equal to 44 shows that
		// reading restores the stored version, not the current one.
		StorageFactory.setVersion(44);
		// All three stores share one folder and the node "item", so each save replaces the last;
		// the enciphered, compressed save comes last.
		for (StorageFactory f : new StorageFactory[] { open(null, false, 0, null), open(null, true, 0, null), open(des(1), true, 8, null) }) {
			ConfigNode node = f.getNode("item");
			node.save(new Item("finestra"));
			StorageFactory.setVersion(45);
			Item back = node.read();
			assertEquals("finestra", back.name);
			assertEquals(44, back.readAt, "readExternal sees the stored version");
			StorageFactory.setVersion(44);
		}
		// The file now holds the enciphered write, so the name must not appear among its bytes.
		assertFalse(new String(Files.readAllBytes(dir.resolve("item")), "ISO-8859-1").contains("finestra"));
		assertThrows(StorageException.class, () -> open(des(9), true, 8, null).getNode("item").read());
		// A node with no file reads as null, not as an error.
		assertNull(open(null, false, 0, null).getNode("missing").read());
	}

	@Test
	void aLockBelongsToItsPath() throws Exception {
		StorageFactory f = open(null, false, 0, null);
		ConfigNode first = f.getNode("doc"), second = f.getNode("doc");
		assertTrue(first.tryLock());
		assertTrue(second.isLocked());
		// The lock belongs to the path and this program already holds it, so the second node's
		// tryLock succeeds.
		assertTrue(second.tryLock(), "the program's own lock, whichever node took it");
		second.unlock();
		assertFalse(Files.exists(dir.resolve("doc.lck")));
		// another program's lock
		Files.createFile(dir.resolve("doc.lck"));
		// A ".lck" file that this program did not create blocks both tryLock and lock.
		assertFalse(first.tryLock());
		assertThrows(StorageException.class, () -> first.lock(false));
		first.unlock();
		assertTrue(Files.exists(dir.resolve("doc.lck")), "only the holder releases the lock");
	}

	@Test
	void listingGoesThroughTheFilter() throws Exception {
		// Hides ".lck" files and backups whose name ends in '~' and optional digits, such as "A~"
		// or "A~2".
		ItemFilter hidden = new ItemFilter(file -> !(file.getName().endsWith(".lck") || file.getName().matches(".*~\\d*")));
		StorageFactory f = open(null, false, 2, hidden);
		ConfigNode folder = f.getNode("Tipologia");
		folder.getChild("Porte").mkdir();
		ConfigNode door = folder.getChild("Porte/A");
		door.writeBytes(new byte[] { 1 });
		// Store opened with 2 backups: the second write moves the first content into "A~".
		door.writeBytes(new byte[] { 2 });
		door.tryLock();
		// Without the flag only direct children are listed; with true the listing recurses.
		assertEquals("[Porte]", folder.listChildren().toString());
		assertEquals("[Porte, A]", folder.listChildren(true).toString());
		assertEquals("Porte/A", door.relativeTo(folder));
		assertTrue(folder.contains(door));
		// The inverted filter lists only the hidden files, so the lock and the backup show up.
		assertEquals("[A.lck, A~]", folder.listItems(new ItemFilter(file -> !hidden.accept(file)), true, null).stream()
				.map(ConfigNode::getName).sorted().collect(Collectors.toList()).toString());
		assertArrayEquals(new byte[] { 1 }, Files.readAllBytes(dir.resolve("Tipologia/Porte/A~")), "the write kept the earlier content");
		// Deleting the ".lck" files drops the lock.
		folder.deleteFiles(new ItemFilter(file -> file.getName().endsWith(".lck")));
		assertFalse(door.isLocked());
	}

	@Test
	void aReadOnlyStoreRefusesWrites() throws Exception {
		StorageFactory f = open(null, false, 0, null);
		ConfigNode node = f.getNode("Db");
		node.save(new Item("x"));
		// Set on the factory, and seen by nodes it made earlier.
		f.setWritable(false);
		assertFalse(node.isWritable());
		assertFalse(node.isLockable());
		assertThrows(StorageException.class, () -> node.save(new Item("y")));
		assertThrows(StorageException.class, () -> node.delete());
		assertEquals("x", ((Item) node.read()).name);
		// On the file store, description is the node's file path.
		assertTrue(new File(node.description()).exists());
	}
}
