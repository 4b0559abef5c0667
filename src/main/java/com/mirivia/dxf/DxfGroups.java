package com.mirivia.dxf;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.function.Supplier;

/**
 * Reads a DXF text stream one group at a time: a line with the group code, a line with the value.
 * Text is decoded in the file's code page; each value goes to the setter of the type its code
 * implies.
 */
public class DxfGroups {
	/** Charsets by the index DxfFile.getCodePage gives. */
	private static final String[] CHARSETS = { "ISO-8859-1", "ISO-8859-2", "windows-1252", "IBM850", "IBM852",
			"IBM855", "IBM857", "IBM860", "IBM861", "IBM863", "IBM864", "IBM865", "IBM869", "x-MacRoman" };

	private final InputStream stream;
	private final DxfFile file;
	private final ByteArrayOutputStream line = new ByteArrayOutputStream(80);
	private int lineNumber;
	/** Set when a group was read ahead: the next readGroup gives it again. */
	private boolean pending;
	int groupCode;
	private String value;

	DxfGroups(InputStream _stream, DxfFile _file) {
		stream = _stream;
		file = _file;
	}

	final void readGroup() throws DxfException {
		if (pending) {
			pending = false;
			return;
		}
		try {
			groupCode = Integer.parseInt(readLine().trim());
		} catch (NumberFormatException e) {
			throw new DxfException("err!Syntax", new String[] { String.valueOf(lineNumber) });
		}
		value = readLine();
	}

	private String readLine() throws DxfException {
		line.reset();
		int c;
		try {
			while ((c = stream.read()) >= 0 && c != '\n') {
				line.write(c);
			}
		} catch (IOException e) {
			throw new DxfException("err!Syntax", new String[] { String.valueOf(lineNumber + 1) });
		}
		if (c < 0 && line.size() == 0) {
			throw new DxfException("err!Syntax", new String[] { String.valueOf(lineNumber) });
		}
		lineNumber++;
		byte[] bytes = line.toByteArray();
		int length = bytes.length > 0 && bytes[bytes.length - 1] == '\r' ? bytes.length - 1 : bytes.length;
		// Only text beyond ASCII needs the code page, which the header may not have given yet.
		for (int i = 0; i < length; i++) {
			if (bytes[i] < 0) {
				int codePage = file.getHeader() != null ? file.getCodePage() : 2;
				return new String(bytes, 0, length, Charset.forName(CHARSETS[codePage]));
			}
		}
		return new String(bytes, 0, length, StandardCharsets.ISO_8859_1);
	}

	final String getStringValue() {
		return value;
	}

	final double getDoubleValue() throws DxfException {
		try {
			return Double.parseDouble(value.trim());
		} catch (NumberFormatException e) {
			throw new DxfException("err!FpFormat", new String[] { String.valueOf(lineNumber) });
		}
	}

	final int getIntValue() throws DxfException {
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			throw new DxfException("err!FpFormat", new String[] { String.valueOf(lineNumber) });
		}
	}

	final int getLineNumber() {
		return lineNumber;
	}

	/**
	 * Gives target every group up to the next group 0, which is left for readGroup. Codes 10-59,
	 * 110-149, 210-239, 460-469, 1010-1059 hold reals; 60-99, 170-179, 270-299, 370-389, 400-409,
	 * 420-429, 440-459, 1060-1071 integers, offered as short first; the rest text.
	 */
	final void readValues(DxfInterface target) throws DxfException {
		while (true) {
			readGroup();
			int c = groupCode;
			short code = (short) c;
			if (c == 0) {
				pending = true;
				return;
			} else if (c >= 10 && c < 60 || c >= 110 && c < 150 || c >= 210 && c < 240 || c >= 460 && c < 470
					|| c >= 1010 && c < 1060) {
				target.setDoubleValue(code, getDoubleValue());
			} else if (c >= 60 && c < 100 || c >= 170 && c < 180 || c >= 270 && c < 300 || c >= 370 && c < 390
					|| c >= 400 && c < 410 || c >= 420 && c < 430 || c >= 440 && c < 460 || c >= 1060 && c < 1072) {
				int v = getIntValue();
				if (!target.setShortValue(code, (short) v)) {
					target.setIntValue(code, v);
				}
			} else {
				target.setStringValue(code, value);
			}
		}
	}

	/**
	 * An instance of class "Dxf" + name when it extends base, else fallback's.
	 */
	final <T> T create(String name, Class<T> base, Supplier<T> fallback) {
		try {
			Class<?> c = Class.forName(DxfGroups.class.getPackageName() + ".Dxf" + name);
			if (base.isAssignableFrom(c)) {
				return base.cast(c.getDeclaredConstructor().newInstance());
			}
		} catch (ReflectiveOperationException | LinkageError e) {
			// no such entity class: a plain one keeps the common groups
		}
		return fallback.get();
	}

	/**
	 * Reads entities up to ENDSEC into collector. An entity that collects (BLOCK, POLYLINE, INSERT
	 * with attributes) takes those that follow until it refuses one, its end marker.
	 */
	final void readEntities(DxfEntityCollector collector) throws DxfException {
		ArrayDeque<DxfEntityCollector> collectors = new ArrayDeque<>();
		collectors.push(collector);
		while (true) {
			readGroup();
			if (groupCode != 0) {
				throw new DxfException("err!Syntax", new String[] { String.valueOf(lineNumber) });
			}
			DxfEntity entity = create(value, DxfEntity.class, DxfEntity::new);
			readValues(entity);
			entity.assignLayer(file);
			if (!collectors.peek().add(entity)) {
				if (collectors.size() == 1) {
					return;
				}
				collectors.pop();
			} else if (entity.getCollector() != null) {
				collectors.push(entity.getCollector());
			}
		}
	}
}
