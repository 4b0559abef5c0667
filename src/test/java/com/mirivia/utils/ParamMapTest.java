/*
 * Tests ParamMap saved to an XML node and loaded back: each value type, nested sections, null
 * values, an empty map and unreadable entries. Nodes come from the StorageManager singleton, using
 * paths inside the temp folder.
 */
package com.mirivia.utils;

import static org.junit.jupiter.api.Assertions.*;

import com.mirivia.storage.ConfigNode;
import com.mirivia.storage.StorageManager;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ParamMapTest {

	@TempDir
	Path dir;

	private ConfigNode node(String name) {
		return StorageManager.getInstance().getNode(dir.resolve(name).toString());
	}

	@Test
	void savesAndLoadsEveryValueType() throws Exception {
		ParamMap map = new ParamMap();
		map.setBoolean("flag", true);
		map.setInt("count", -7);
		map.setDouble("ratio", 2.5);
		// Markup characters and quotes must survive as attribute text.
		map.put("text", "a <b> & \"c\"");
		// Includes 0 and -1, the lowest and highest byte values.
		map.put("bytes", new byte[] { 0, 15, -1 });
		ParamMap section = new ParamMap();
		section.setInt("col0", 120);
		// A nested map is saved as a section and read back with getSection.
		map.put("Table", section);
		map.put("none", null);
		ConfigNode node = node("params.xml");
		map.save(node);

		ParamMap back = new ParamMap();
		back.load(node);
		assertTrue(back.getBoolean("flag", false));
		assertEquals(-7, back.getInt("count", 0));
		assertEquals(2.5, back.getDouble("ratio"));
		assertEquals("a <b> & \"c\"", back.getString("text"));
		assertArrayEquals(new byte[] { 0, 15, -1 }, back.getBytes("bytes"));
		assertEquals(120, back.getSection("Table").getInt("col0", 0));
		// null values are not written
		assertFalse(back.containsKey("none"));
		// Seven entries were put; the null one is dropped, which leaves 6.
		assertEquals(6, back.size());
	}

	@Test
	void emptyMapWritesNothing() throws Exception {
		ConfigNode node = node("empty.xml");
		new ParamMap().save(node);
		// Saving an empty map writes no file at all.
		assertFalse(node.exists());
	}

	@Test
	void unreadableValuesAreSkipped() throws Exception {
		Path file = dir.resolve("bad.xml");
		// "n" holds a value that is not a number and "l" has Type "Long"; both are skipped while
		// "ok" still loads.
		Files.writeString(file, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<!DOCTYPE Parameters SYSTEM \"http://java.sun.com/dtd/parameters.dtd\">"
				+ "<Parameters><Param Name=\"n\" Value=\"x\" Type=\"Integer\"/><Param Name=\"l\" Value=\"5\" Type=\"Long\"/>"
				+ "<Param Name=\"ok\" Value=\"3\" Type=\"Integer\"/></Parameters>");
		ParamMap map = new ParamMap();
		map.load(node("bad.xml"));
		assertEquals(3, map.getInt("ok", 0));
		assertFalse(map.containsKey("n"));
		assertFalse(map.containsKey("l"));
	}
}
