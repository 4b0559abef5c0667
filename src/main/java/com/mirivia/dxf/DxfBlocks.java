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
	final void writeBlocks(Writer wr) throws IOException {
		// Preparazione lista
		DxfEntitySet blocksSet = blocks;
		// This local list hides the field; every entry must be a DxfBLOCK or the cast throws.
		ArrayList<DxfEntity> blocks = blocksSet.entityList;
		wr.write("BLOCKS" + DxfFile.lineSeparator);
		// File section
		for (int i = 0; i < blocks.size(); i++) {
			DxfBLOCK block = (DxfBLOCK) blocks.get(i);
			block.write(wr);
		}
	}
}
