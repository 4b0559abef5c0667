package com.mirivia.dxf;

public class DxfSection {
	// Skips all groups up to the end of the section
	void readSection(DxfGroups groups) throws DxfException {
		do {
			groups.readGroup();
		} while (groups.groupCode != 0 || !"ENDSEC".equals(groups.getStringValue()));
	}
}
