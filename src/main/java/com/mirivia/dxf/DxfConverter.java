/*
 * A visitor with one visit overload per entity kind, plus entity sets and whole files. Each
 * entity's convert picks its overload from its static type. Blocks, dimensions, inserts, text,
 * attributes, attribute definitions and entity sets also receive the file; the rest get only the
 * color override.
 */
package com.mirivia.dxf;

public interface DxfConverter {
	public void visitFile(DxfFile dxfFile);

	public void visit(DxfARC entity, Object colorOverride);

	public void visit(DxfBLOCK entity, DxfFile dxfFile, Object colorOverride);

	public void visit(DxfCIRCLE entity, Object colorOverride);

	public void visit(DxfDIMENSION entity, DxfFile dxfFile, Object colorOverride);

	public void visit(DxfINSERT entity, DxfFile dxfFile, Object colorOverride);

	public void visit(DxfLINE entity, Object colorOverride);

	public void visit(DxfPOINT entity, Object colorOverride);

	public void visit(DxfPOLYLINE entity, Object colorOverride);

	public void visit(DxfTEXT entity, DxfFile dxfFile, Object colorOverride);

	public void visit(DxfATTDEF entity, DxfFile dxfFile, Object colorOverride);

	public void visit(DxfATTRIB entity, DxfFile dxfFile, Object colorOverride);

	public void visit(DxfEntitySet entitySet, DxfFile dxfFile, Object colorOverride);

	public void visit(DxfLWPOLYLINE entity, Object colorOverride);

	public void visit(DxfELLIPSE entity, Object colorOverride);
}
