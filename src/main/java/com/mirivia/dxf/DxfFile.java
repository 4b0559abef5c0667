/*
 * Reads a DXF drawing from a stream into header, tables, blocks and entities, or builds an empty
 * drawing. Callers can then add lines, text, polylines and inserted blocks, and write the whole
 * drawing back as DXF text. Parsing walks the code-0 groups and hands each SECTION to the reader
 * for that section. ensureDefaults provides layer 0, the CONTINUOUS line type, the STANDARD style
 * and a header. The helpers that add top-level entities store them through addEntity, which first
 * links each entity's layer.
 */
package com.mirivia.dxf;

import com.beldenex.mathEx.RealPoint;
import com.mirivia.utils.Utils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;

public class DxfFile {
	/**
	 * Output line endings follow the running platform.
	 */
	public static final String LINE_SEPARATOR = System.getProperty("line.separator");

	/**
	 * Starts at 0 for each file and makes insertBlock names unique: blk0, blk1 and so on.
	 */
	private int blockCounter;
	private DxfHeader header;
	private DxfTables tables;
	private DxfBlocks blocks;
	private DxfEntities entities;
	private DxfGroups groups;

	public DxfFile() {
		blockCounter = 0;
		// Runs before the blocks are built, so tables already holds the default layer, line type
		// and style.
		ensureDefaults();

		blocks = new DxfBlocks();
		// The model space block has flags 0, layer 0, color 0 and base point (0,0), and is closed
		// by an ENDBLK with a fixed handle.
		DxfBLOCK block = new DxfBLOCK();
		block.setIntValue((short) 70, 0);
		block.setLayerName("0");
		block.colorIndex = 0;
		block.setDoubleValue((short) 10, 0.0);
		block.setDoubleValue((short) 20, 0.0);
		block.setStringValue((short) 1, "");
		block.setStringValue((short) 2, "$MODEL_SPACE");
		block.setStringValue((short) 3, "$MODEL_SPACE");
		DxfENDBLK endblk = new DxfENDBLK();
		endblk.setLayerName("0");
		endblk.setStringValue((short)5,"1BDB");
		try {
			block.add(endblk);
		} catch (DxfException e) {
		}
		// Model space must stay at index 0 and paper space at index 1, because copyFrom skips
		// exactly the first two blocks.
		blocks.blocks.add(block);

		block = new DxfBLOCK();
		block.setIntValue((short) 70, 0);
		block.setLayerName("0");
		block.colorIndex = 0;
		block.setDoubleValue((short) 10, 0.0);
		block.setDoubleValue((short) 20, 0.0);
		block.setStringValue((short) 1, "");
		block.setStringValue((short) 2, "$PAPER_SPACE");
		block.setStringValue((short) 3, "$PAPER_SPACE");
		// Code 67 set to 1 places both this block and its end marker in paper space.
		block.setIntValue((short) 67, 1);
		endblk = new DxfENDBLK();
		endblk.setLayerName("0");
		endblk.setIntValue((short) 67, 1);
		endblk.setStringValue((short)5,"1BDC");
		try {
			block.add(endblk);
		} catch (DxfException e) {
		}
		blocks.blocks.add(block);

		entities = new DxfEntities();
	}

	/**
	 * Only the sections present in the stream are filled. If there are no BLOCKS or ENTITIES
	 * sections, those fields stay null, because ensureDefaults restores only tables and header.
	 */
	public DxfFile(InputStream _stream) throws DxfException {
		blockCounter = 0;
		parse(new BufferedInputStream(_stream));
	}

	/**
	 * Appends the source's top-level entity objects themselves to this file, then appends every
	 * block after the source's model and paper space blocks.
	 */
	public final void copyFrom(DxfFile _file) {
		DxfEntitySet entitySet = _file.entities.entitySet;
		if (entitySet != null) {
			ArrayList list = entitySet.entities;
			for (Iterator iterator = list.iterator(); iterator.hasNext();) {
				DxfEntity entity = (DxfEntity) iterator.next();
				// When the entity's layer name is not found here, a default layer is added.
				// addEntity then resolves the layer with creation enabled.
				if (findLayer(entity.getLayerName(), false) == null) {
					tables.addDefaultLayer(this);
				}
				addEntity(entity);
			}
		}
		entitySet = _file.blocks.blocks;
		if (entitySet != null) {
			ArrayList blockList = entitySet.entities;
			// the first two blocks are the model and paper space blocks
			for (int i = 2; i < blockList.size(); ++i) {
				this.blocks.blocks.add((DxfEntity) blockList.get(i));
			}
		}
	}

	private void addEntity(DxfEntity _entity) {
		// The layer is linked before the entity is stored. A null layer name becomes "0".
		_entity.assignLayer(this);
		entities.entitySet.add(_entity);
	}

	/**
	 * Moves every entity of _file into a new block and places one INSERT of it. For example, _attr
	 * "My Part" with blockCounter 0 gives layer "My_Part" and block "My_Partblk0". With a null
	 * _attr, both the layer and the block are named "blk0".
	 */
	public final void insertBlock(DxfFile _file, String _attr, double _rotation, RealPoint _scale, RealPoint _position) {
		String block = "blk" + blockCounter++;
		String layerName = _attr == null ? block : _attr.replaceAll(" ", "_");
		String name = _attr == null ? block : layerName + block;
		if (findLayer(layerName, false) == null) {
			tables.addDefaultLayer(this);
		}

		DxfBLOCK dxfBlock = new DxfBLOCK();
		dxfBlock.setLayerName(layerName);
		dxfBlock.setDoubleValue((short) 10, 0.0);
		dxfBlock.setDoubleValue((short) 20, 0.0);
		dxfBlock.setStringValue((short) 1, "");
		dxfBlock.setStringValue((short) 2, name);
		dxfBlock.setStringValue((short) 3, name);
		// This local hides the field. The loop takes the source file's own entity objects, so
		// their layer names are rewritten in _file as well.
		DxfEntities entities = _file.entities;
		DxfEntitySet entitySet = entities.entitySet;
		if (entitySet != null) {
			ArrayList list = entitySet.entities;
			for (Iterator iterator = list.iterator(); iterator.hasNext();) {
				DxfEntity entity = (DxfEntity) iterator.next();
				try {
					entity.setLayerName(layerName);
					entity.assignLayer(this);
					dxfBlock.add(entity);
				} catch (DxfException e) {
				}
			}
		}
		// Every block's entity list is closed by an ENDBLK on the same layer.
		DxfENDBLK blk = new DxfENDBLK();
		blk.setLayerName(layerName);
		try {
			dxfBlock.add(blk);
		} catch (DxfException e) {
		}
		dxfBlock.assignLayer(this);
		blocks.blocks.add(dxfBlock);
		// The INSERT names the block with code 2 and places it with codes 10/20 for position and
		// 41/42 for scale.
		DxfINSERT insert = new DxfINSERT();
		insert.setLayerName(layerName);

		insert.setDoubleValue((short) 10, _position.x);
		insert.setDoubleValue((short) 20, _position.y);
		insert.setDoubleValue((short) 41, _scale.x);
		insert.setDoubleValue((short) 42, _scale.y);
		// Code 50 is written only when the rotation is not nearly zero.
		if (!Utils.isNearlyEqual(_rotation, 0.0)) {
			insert.setDoubleValue((short) 50, _rotation);
		}
		insert.setStringValue((short) 2, name);
		addEntity(insert);
	}

	/**
	 * Copies both endpoints into a new line on layer 0 and stores it as a top-level entity.
	 */
	private void addLine(RealPoint _a, RealPoint _b) {
		DxfLINE line = new DxfLINE();
		line.points[0].set(_a);
		line.points[1].set(_b);
		line.setLayerName("0");
		addEntity(line);
	}

	/**
	 * Draws a dimension-like line between the shifted ends, with two 2-unit strokes at each end
	 * and a label at the midpoint. For example, _minX 10, _maxX 50 and _offset 5 give ends at 15
	 * and 55 and text at 35; _vert is passed through to each endpoint.
	 */
	public final void addBoundaryMarker(double _minX, double _maxX, double _y, double _offset, boolean _vert, String _name) {
		double minX = _minX + _offset;
		double maxX = _maxX + _offset;
		RealPoint a = new RealPoint(minX, _y, _vert);
		RealPoint b = new RealPoint(maxX, _y, _vert);
		if (_vert) {
			addLine(new RealPoint(a.x - 2.0, a.y + 2.0), a);
			addLine(a, new RealPoint(a.x + 2.0, a.y + 2.0));
		} else {
			addLine(new RealPoint(a.x + 2.0, a.y - 2.0), a);
			addLine(a, new RealPoint(a.x + 2.0, a.y + 2.0));
		}
		addLine(a, b);
		if (_vert) {
			addLine(new RealPoint(b.x - 2.0, b.y - 2.0), b);
			addLine(b, new RealPoint(b.x + 2.0, b.y - 2.0));
		} else {
			addLine(new RealPoint(b.x - 2.0, b.y - 2.0), b);
			addLine(b, new RealPoint(b.x - 2.0, b.y + 2.0));
		}
		addText(new RealPoint(minX + ((maxX - minX) / 2.0), _y, _vert), _vert, _name);
	}

	/**
	 * Text on layer 0, height 8, with alignment codes 1 and 1 at _position. When vertical, the
	 * rotation is 90 degrees held as about 1.5708 radians.
	 */
	public final void addText(RealPoint _position, boolean _vert, String _string) {
		DxfTEXT text = new DxfTEXT();
		text.setLayerName("0");
		text.horizontalAlign = 1;
		text.verticalAlign = 1;
		text.insertionPoint.set(_position);
		text.alignmentPoint = new RealPoint(_position);
		text.height = 8.0;
		if (_vert) {
			text.rotation = Math.toRadians(90.0);
		}
		text.text = _string;
		addEntity(text);
	}

	/**
	 * Builds a polyline with flag 70 set to 1 from exactly the first four entries of both arrays.
	 * Arrays shorter than four throw ArrayIndexOutOfBoundsException; any extra entries are
	 * ignored.
	 */
	public final void addPolyline(RealPoint[] location, double[] bulge) {
		DxfPOLYLINE polyline = new DxfPOLYLINE();
		polyline.setLayerName("0");
		polyline.setIntValue((short) 70, 1);
		for (int i = 0; i < 4; i++) {
			DxfVERTEX vertex = new DxfVERTEX();
			vertex.setLayerName("0");
			vertex.location = new RealPoint(location[i]);
			vertex.bulge = bulge[i];
			polyline.vertices.add(vertex);
		}
		addEntity(polyline);
	}

	/**
	 * Writes HEADER, TABLES, BLOCKS and ENTITIES in that order, then EOF.
	 */
	public final void write(Writer writer) {
		try {
			writer.write("  0" + LINE_SEPARATOR);
			writeSectionStart(writer);
			RealPoint insBase = header.insBase;
			writer.write("HEADER" + LINE_SEPARATOR);
			writer.write("  9" + LINE_SEPARATOR);
			writer.write("$ACADVER" + LINE_SEPARATOR);
			// The version value is preceded by its stored group code.
			writer.write(Integer.toString(header.acadVerGroupCode) + LINE_SEPARATOR);
			writer.write(header.acadVersion + LINE_SEPARATOR);
			writer.write("  9" + LINE_SEPARATOR);
			writer.write("$INSBASE" + LINE_SEPARATOR);
			writer.write(" 10" + LINE_SEPARATOR);
			writer.write(Double.toString(insBase.x) + LINE_SEPARATOR);
			writer.write(" 20" + LINE_SEPARATOR);
			writer.write(Double.toString(insBase.y) + LINE_SEPARATOR);
			writer.write(" 30" + LINE_SEPARATOR);
			// Z is always written as 0.0; only x and y are kept.
			writer.write("0.0" + LINE_SEPARATOR);
			writer.write("  9" + LINE_SEPARATOR);
			writer.write("$EXTMIN" + LINE_SEPARATOR);
			writer.write(" 10" + LINE_SEPARATOR);
			writer.write(Double.toString(header.extMin.x) + LINE_SEPARATOR);
			writer.write(" 20" + LINE_SEPARATOR);
			writer.write(Double.toString(header.extMin.y) + LINE_SEPARATOR);
			writer.write(" 30" + LINE_SEPARATOR);
			writer.write("0.0" + LINE_SEPARATOR);
			writer.write("  9" + LINE_SEPARATOR);
			writer.write("$EXTMAX" + LINE_SEPARATOR);
			writer.write(" 10" + LINE_SEPARATOR);
			writer.write(Double.toString(header.extMax.x) + LINE_SEPARATOR);
			writer.write(" 20" + LINE_SEPARATOR);
			writer.write(Double.toString(header.extMax.y) + LINE_SEPARATOR);
			writer.write(" 30" + LINE_SEPARATOR);
			writer.write("0.0" + LINE_SEPARATOR);
			// Each section end also writes a trailing "  0", which serves as the group code for
			// the next SECTION or for EOF. That is why writeSectionStart does not write one.
			writeSectionEnd(writer);
			writeSectionStart(writer);
			tables.write(writer);
			writeSectionEnd(writer);
			writeSectionStart(writer);
			blocks.write(writer);
			writeSectionEnd(writer);
			writeSectionStart(writer);

			DxfEntities _entities = this.entities;
			DxfEntitySet _set = _entities.entitySet;
			// With a null set, the ENTITIES name is not written.
			if (_set != null) {
				writer.write("ENTITIES" + LINE_SEPARATOR);
				ArrayList list = _set.entities;
				for (int i = 0; i < list.size(); i++) {
					DxfEntity entity = (DxfEntity) list.get(i);
					// Each entity writes its own groups, starting with code 0 and its type.
					entity.write(writer);
				}
			}
			writeSectionEnd(writer);
			writer.write("EOF" + LINE_SEPARATOR);
		} catch (IOException e) {
			// I/O failures are rethrown unchecked, so write declares no exception.
			throw new UncheckedIOException(e);
		}
	}

	private static void writeSectionStart(Writer writer) throws IOException {
		writer.write("SECTION" + LINE_SEPARATOR);
		writer.write("  2" + LINE_SEPARATOR);
	}

	private static void writeSectionEnd(Writer writer) throws IOException {
		writer.write("  0" + LINE_SEPARATOR);
		writer.write("ENDSEC" + LINE_SEPARATOR);
		writer.write("  0" + LINE_SEPARATOR);
	}

	/**
	 * Reads groups until EOF. Each top-level group must have code 0, and code-0 values other than
	 * SECTION and EOF are skipped.
	 */
	private void parse(BufferedInputStream _stream) throws DxfException {
		groups = new DxfGroups(_stream, this);
		while (true) {
			groups.readGroup();
			if (groups.groupCode != 0) {
				// The message argument is the reader's current line number.
				throw new DxfException("err!Syntax", new String[] { String.valueOf(groups.getLineNumber()) });
			}
			String str = groups.getStringValue();
			if (str.equals("SECTION")) {
				groups.readGroup();
				// The group after SECTION must have code 2 and carry the section name.
				if (groups.groupCode != 2) {
					throw new DxfException("err!FpFormat", new String[] { String.valueOf(groups.getLineNumber()) });
				}
				switch (groups.getStringValue()) {
				case "HEADER":
					header = new DxfHeader();
					header.readSection(groups);
					break;
				case "TABLES":
					tables = new DxfTables();
					tables.readSection(groups);
					break;
				case "CLASSES":
					// CLASSES, OBJECTS and unknown sections are read through and then discarded.
					new DxfSection().readSection(groups);
					break;
				case "OBJECTS":
					new DxfSection().readSection(groups);
					break;
				case "BLOCKS":
					blocks = new DxfBlocks();
					blocks.readSection(groups);
					break;
				case "ENTITIES":
					entities = new DxfEntities();
					entities.readSection(groups);
					break;
				default:
					new DxfSection().readSection(groups);
					break;
				}
			} else if (str.equals("EOF")) {
				// Defaults are ensured only on reaching EOF.
				ensureDefaults();
				return;
			}
		}
	}

	/**
	 * Adds each missing default, creating tables when none exist yet. Because findLayer returns
	 * null without tables, the first check also creates tables.
	 */
	private void ensureDefaults() {
		if (this.findLayer("0", false) == null) {
			if (tables == null) {
				tables = new DxfTables();
			}
			tables.addDefaultLayer(this);
		}

		if ((tables != null ? tables.findLineType("CONTINUOUS") : null) == null) {
			if (tables == null) {
				tables = new DxfTables();
			}
			tables.addDefaultLineType(this);
		}

		if (findStyle("STANDARD") == null) {
			if (tables == null) {
				tables = new DxfTables();
			}
			tables.addDefaultStyle(this);
		}

		if (header == null) {
			header = new DxfHeader();
		}
	}

	/**
	 * Returns null when there are no tables; _create is passed on to the tables lookup.
	 */
	public final DxfLAYER findLayer(String _name, boolean _create) {
		return tables != null ? tables.findLayer(_name, _create) : null;
	}

	public final DxfBLOCK findBlock(String _name) {
		return blocks != null ? (DxfBLOCK) blocks.blocks.findByName(_name) : null;

	}

	public final DxfSTYLE findStyle(String _name) {
		return tables != null ? tables.findStyle(_name) : null;
	}

	/**
	 * An index of -1 means not yet resolved; the result is then cached in the header. For example,
	 * "DOS852" gives 4 on the first call and the cached 4 after that. Unlisted names give 2.
	 */
	public final int getCodePage() {
		if (header.codePageIndex == -1) {
			switch (header.codePage) {
			case "MAC_ROMAN":
				header.codePageIndex = 13;
				break;
			case "ISO8859_1":
				header.codePageIndex = 0;
				break;
			case "ISO8859_2":
				header.codePageIndex = 1;
				break;
			case "DOS850":
				header.codePageIndex = 3;
				break;
			case "DOS852":
				header.codePageIndex = 4;
				break;
			case "DOS855":
				header.codePageIndex = 5;
				break;
			case "DOS857":
				header.codePageIndex = 6;
				break;
			case "DOS860":
				header.codePageIndex = 7;
				break;
			case "DOS861":
				header.codePageIndex = 8;
				break;
			case "DOS863":
				header.codePageIndex = 9;
				break;
			case "DOS864":
				header.codePageIndex = 10;
				break;
			case "DOS865":
				header.codePageIndex = 11;
				break;
			case "DOS869":
				header.codePageIndex = 12;
				break;
			default:
				header.codePageIndex = 2;
				break;
			}
		}
		return header.codePageIndex;
	}

	public final DxfHeader getHeader() { return header; }
	public final DxfEntities getEntities() { return entities; }
}
