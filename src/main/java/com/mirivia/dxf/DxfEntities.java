/*
 * An ENTITIES section that hands the group reader its own set to fill.
 */
package com.mirivia.dxf;

public class DxfEntities extends DxfSection implements DxfConvertable {
	DxfEntitySet entitySet = new DxfEntitySet();

	@Override public final void readSection(DxfGroups _groups) throws DxfException {
		_groups.readEntities(entitySet);
	}
}
