/*
 * Reads the TABLES section of a DXF group stream into three lists: line types, layers and text
 * styles. It writes them back as three TABLE blocks in that order. readSection builds each entry
 * with groups.create from the group's string value, fills it with readValues, and passes it to
 * collectTable, which files it by its class. Lookups by name upper-case only the searched key and
 * return the first entry in list order whose name equals it.
 */
package com.mirivia.dxf;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;

/**
 * TABLES section: line types, layers and text styles. Entries of other tables are read and
 * dropped. Names compare upper-cased, as the entries keep them.
 */
public class DxfTables extends DxfSection implements DxfTableCollector {
	private final ArrayList<DxfLTYPE> lineTypes = new ArrayList<>();
	private final ArrayList<DxfLAYER> layers = new ArrayList<>();
	private final ArrayList<DxfSTYLE> styles = new ArrayList<>();

	@Override
	final void readSection(DxfGroups groups) throws DxfException {
		// The first group is read before the loop so its value can be tested against ENDSEC; each
		// pass reads the next group at its end.
		groups.readGroup();
		while (!"ENDSEC".equals(groups.getStringValue())) {
			// The group's string value selects the entry class, with DxfTable::new as the supplier
			// for the base type.
			DxfTable table = groups.create(groups.getStringValue(), DxfTable.class, DxfTable::new);
			groups.readValues(table);
			collectTable(table);
			groups.readGroup();
		}
	}

	@Override
	public final boolean collectTable(DxfTable table) {
		if (table instanceof DxfLAYER) {
			return layers.add((DxfLAYER) table);
		} else if (table instanceof DxfLTYPE) {
			return lineTypes.add((DxfLTYPE) table);
		} else if (table instanceof DxfSTYLE) {
			return styles.add((DxfSTYLE) table);
		}
		// A false result means the entry was not kept in any list.
		return false;
	}

	final void write(Writer writer) throws IOException {
		// Only the section name is written here; the three tables follow in the order LTYPE,
		// LAYER, STYLE.
		writer.write("TABLES" + DxfFile.LINE_SEPARATOR);
		writeTable(writer, "LTYPE", lineTypes);
		writeTable(writer, "LAYER", layers);
		writeTable(writer, "STYLE", styles);
	}

	private static void writeTable(Writer writer, String name, ArrayList<? extends DxfTable> entries) throws IOException {
		writer.write("  0" + DxfFile.LINE_SEPARATOR);
		writer.write("TABLE" + DxfFile.LINE_SEPARATOR);
		writer.write("  2" + DxfFile.LINE_SEPARATOR);
		writer.write(name + DxfFile.LINE_SEPARATOR);
		writer.write(" 70" + DxfFile.LINE_SEPARATOR);
		// The count under group 70 is the full list size, which includes entries that isWritable
		// then skips.
		writer.write(entries.size() + DxfFile.LINE_SEPARATOR);
		for (DxfTable entry : entries) {
			if (entry.isWritable()) {
				entry.writeTable(writer);
			}
		}
		writer.write("  0" + DxfFile.LINE_SEPARATOR);
		writer.write("ENDTAB" + DxfFile.LINE_SEPARATOR);
	}

	/**
	 * Layer "0", if missing.
	 */
	final void addDefaultLayer(DxfFile file) {
		// findLayer with create adds "0" only when no layer has that name, so repeated calls add
		// it once.
		findLayer("0", true);
	}

	final void addDefaultLineType(DxfFile file) {
		// Unlike the default layer, this adds a new entry on every call.
		lineTypes.add(new DxfLTYPE());
	}

	final void addDefaultStyle(DxfFile file) {
		styles.add(new DxfSTYLE());
	}

	/**
	 * With create, a missing layer is added with the defaults of DxfLAYER(String).
	 */
	final DxfLAYER findLayer(String name, boolean create) {
		DxfLAYER layer = find(layers, name);
		if (layer == null && create) {
			layer = new DxfLAYER(name);
			layers.add(layer);
		}
		return layer;
	}

	final DxfLTYPE findLineType(String name) {
		return find(lineTypes, name);
	}

	final DxfSTYLE findStyle(String name) {
		return find(styles, name);
	}

	private static <T extends DxfTable> T find(ArrayList<T> entries, String name) {
		// Stored names must already be upper-case to match, e.g. "center" finds "CENTER"; null
		// comes back when nothing matches.
		String key = name.toUpperCase();
		return entries.stream().filter(entry -> key.equals(entry.name)).findFirst().orElse(null);
	}
}
