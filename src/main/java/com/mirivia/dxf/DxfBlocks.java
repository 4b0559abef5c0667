/*
 * The BLOCKS section reads its entities into a single set through the group reader and writes the
 * section name followed by each block in order.
 */
package com.mirivia.dxf;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;

public class DxfBlocks extends DxfSection {
	DxfEntitySet blocks = new DxfEntitySet();

	@Override
	public final void readSection(DxfGroups reader) throws DxfException {
		reader.readEntities(blocks);

	}

	// ***********************************
	// Metodi di scrittura
	// ***********************************
	final void write(Writer wr) throws IOException {
		// Preparazione lista
		DxfEntitySet blocksSet = blocks;
		// This local list shadows the field. Each entry is cast to DxfBLOCK, so a non-block entry
		// throws ClassCastException.
		ArrayList<DxfEntity> blocks = blocksSet.entities;
		wr.write("BLOCKS" + DxfFile.LINE_SEPARATOR);
		// File section
		for (int i = 0; i < blocks.size(); i++) {
			DxfBLOCK block = (DxfBLOCK) blocks.get(i);
			block.write(wr);
		}
	}
}
