/*
 * Takes entities one at a time; the result tells whether the entity was kept.
 */
package com.mirivia.dxf;

public interface DxfEntityCollector {

	boolean add(DxfEntity _entity) throws DxfException;

}
