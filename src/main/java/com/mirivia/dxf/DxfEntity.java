package com.mirivia.dxf;

import java.io.IOException;
import java.io.Writer;

/**
 * Base for all entities, holding the group codes common to every type.
 */
public class DxfEntity implements DxfConvertable, DxfInterface {
	/** Handle - default is no value. */
	private String handle;
	private String lineType;
	/** Layer name - default is no value. */
	private String layerName;
	/** Color index - default is unset. */
	short colorIndex = -1;
	/** Paper space - default is model space. */
	private boolean paperSpace;
	/** Layer linked to name. */
	private DxfLAYER layer;

	@Override public final boolean setShortValue(short _code, short _val) {
		if (_code == 62) {
			colorIndex = _val;
			return true;
		}
		return false;
	}

	/**
	 * Any non-zero group 67 means paper space; write always emits it as 1.
	 */
	@Override public boolean setIntValue(short _code, int _val) {
		if (_code == 67) {
			paperSpace = _val != 0;
			return true;
		}
		return false;
	}

	/**
	 * Z (30) and group 48 are accepted but not stored.
	 */
	@Override public boolean setDoubleValue(short _code, double _val) {
		switch (_code) {
		case 30:
		case 48: break;
		default: return false;
		}
		return true;
	}

	@Override public boolean setStringValue(short _code, String _val) {
		switch (_code) {
		case 5: handle = _val; break;
		case 6: lineType = _val; break;
		case 8: layerName = _val; break;
		// Subclass markers (100) are accepted and discarded.
		case 100: break;
		default: return false;
		}
		return true;
	}

	final void setLayerName(String _name) { layerName = _name; }

	/**
	 * Falls back to layer "0" when none was read, so group 8 in write has a name; always returns
	 * true.
	 */
	public final boolean assignLayer(DxfFile _containingFile) {
		if (layerName == null) {
			layerName = "0";
		}
		layer = _containingFile.findLayer(layerName, true);
		return true;
	}

	boolean isEndMarker() { return false; }

	boolean matches(String _name) { return false; }

	public final String getLayerName() { return layerName; }
	public final DxfLAYER getLayer() { return layer; }
	public short getColorIndex() { return colorIndex; }
	public final boolean isPaperSpace() { return paperSpace; }
	/**
	 * Base entities draw nothing and collect no child entities.
	 */
	public void convert(DxfConverter _c, DxfFile _file, Object _ctx) { }
	public DxfEntityCollector getCollector() { return null; }

	public void write(Writer writer) throws IOException {
		writer.write("  0" + DxfFile.LINE_SEPARATOR);
		// The cut at 19 assumes the package is com.mirivia.dxf and the class name starts with Dxf;
		// renaming either changes the type written.
		String className = this.getClass().getName();
		// strips the "com.mirivia.dxf.Dxf" prefix, leaving the entity type
		writer.write(className.substring(19) + DxfFile.LINE_SEPARATOR);
		// handle
		if (handle != null) {
			writer.write("  5" + DxfFile.LINE_SEPARATOR);
			writer.write(handle + DxfFile.LINE_SEPARATOR);
		}
		// paperSpace
		if (paperSpace) {
			writer.write(" 67" + DxfFile.LINE_SEPARATOR);
			writer.write("  1" + DxfFile.LINE_SEPARATOR);
		}
		// layerName
		writer.write("  8" + DxfFile.LINE_SEPARATOR);
		writer.write(layerName + DxfFile.LINE_SEPARATOR);
		// colorIndex
		if (colorIndex >= 0) {
			writer.write(" 62" + DxfFile.LINE_SEPARATOR);
			writer.write(Short.toString(colorIndex) + DxfFile.LINE_SEPARATOR);
		}
	}
}
