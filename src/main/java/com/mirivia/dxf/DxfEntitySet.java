/*
 * An ordered list of entities that tallies each entity by type as it is added.
 */
package com.mirivia.dxf;

import java.util.ArrayList;

public class DxfEntitySet implements DxfConvertable, DxfEntityCollector {
	ArrayList<DxfEntity> entities = new ArrayList<>();
	private DxfEntityCounter counter = new DxfEntityCounter();

	@Override public final boolean add(DxfEntity _entity) {
		// A section-end marker is refused: nothing is stored or counted, and the call returns
		// false.
		if (_entity instanceof DxfENDSEC) {
			return false;
		}
		entities.add(_entity);
		counter.count(_entity);
		return true;
	}

	public final DxfEntity findByName(String _name) {
		// Returns the first entity, in insertion order, whose matches accepts the name, or null
		// when none does. A plain DxfEntity never matches.
		return entities.stream().filter(entity->entity.matches(_name)).findFirst().orElse(null);
	}

	public final DxfEntity get(int _i) {
		return entities.get(_i);
	}
}
