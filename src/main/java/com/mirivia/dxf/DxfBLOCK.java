/*
 * A block definition that reads its own groups and then collects the following entities until an
 * end-block entity arrives. Attribute definitions go to a separate set created on first use, and
 * nested blocks are rejected. Writing emits name, type, base point with Z 0.0, an optional
 * secondary name and description, then each collected entity, the end marker included. The color
 * index always reads 0.
 */
package com.mirivia.dxf;

import com.beldenex.mathEx.RealPoint;

import java.io.IOException;
import java.io.Writer;

public class DxfBLOCK extends DxfEntity implements DxfEntityCollector {
    private String blockName, blockSecondaryName, description;
    private int type;

    private final RealPoint basePoint = new RealPoint();
    private final DxfEntitySet entities = new DxfEntitySet();
    private DxfEntitySet attributes = null;

    // ***********************************
    // Costruttori, metodi di lettura
    // ***********************************
    public DxfBLOCK() {
        // Sets the inherited field to 0, matching the getColorIndex override.
        colorIndex = 0;
    }

    @Override
    public final boolean setStringValue(short pairId, String s) {
        switch (pairId) {
            case 1:
                description = s;
                return true;
            case 2:
                blockName = s;
                return true;
            case 3:
                blockSecondaryName = s;
                return true;
        }
        return super.setStringValue(pairId, s);
    }

    @Override
    public final boolean setDoubleValue(short pairId, double d) {
        switch (pairId) {
            case 10:
            case 20:
                // Punto di inserimento
                basePoint.setCoordinate(pairId == 20, d);
                return true;
        }
        return super.setDoubleValue(pairId, d);
    }

    @Override
    public final boolean setIntValue(short pairId, int s) {
        switch (pairId) {
            case 70:
                type = s;
                return true;
        }
        return super.setIntValue(pairId, s);
    }

    @Override
    public final boolean matches(String blockName) {
        // A block with no name never matches, even when the query is null.
        return this.blockName != null && this.blockName.equals(blockName);
    }

    @Override
    public final boolean add(DxfEntity entity) throws DxfException {
        // Blocchi non ammessi
        if (entity instanceof DxfBLOCK)
            throw new DxfException("err!Nested");
        // Attributi in testa
        if (entity instanceof DxfATTDEF) {
            // The attribute set stays null until the first attribute definition, so getAttributes
            // may return null.
            if (attributes == null)
                attributes = new DxfEntitySet();
            attributes.add(entity);
        } else {
            entities.add(entity);
            // The end marker is stored like any other entity, but returning false tells the caller
            // to stop feeding this block.
            return !(entity instanceof DxfENDBLK);
        }
        return true;
    }

    @Override
    public final DxfEntityCollector getCollector() {
        return this;
    }

    // ***********************************
    // Metodi di conversione
    // ***********************************
    @Override
    public final void convert(DxfConverter visitor, DxfFile dxfFile, Object colorOverride) {
        visitor.visit(this, dxfFile, colorOverride);
    }

    public final String getBlockName() {
        return blockName;
    }

    public final RealPoint getBasePoint() {
        return basePoint;
    }

    public final DxfEntitySet getEntities() {
        return entities;
    }

    public final DxfEntitySet getAttributes() {
        return attributes;
    }

    // ***********************************
    // Override
    // ***********************************
    @Override
    public final short getColorIndex() {
        return 0;
    }

    @Override
    public String toString() {
        return "BLOCK " + blockName;
    }

    // ***********************************
    // Metodi di scrittura
    // ***********************************
    @Override
    public final void write(Writer wr) throws IOException {
        // The base entity groups come first, then this block's own groups.
        super.write(wr);
        wr.write("  2" + DxfFile.LINE_SEPARATOR);
        wr.write(blockName + DxfFile.LINE_SEPARATOR);
        wr.write(" 70" + DxfFile.LINE_SEPARATOR);
        wr.write(Integer.toString(type) + DxfFile.LINE_SEPARATOR);
        wr.write(" 10" + DxfFile.LINE_SEPARATOR);
        wr.write(Double.toString(basePoint.x) + DxfFile.LINE_SEPARATOR);
        wr.write(" 20" + DxfFile.LINE_SEPARATOR);
        wr.write(Double.toString(basePoint.y) + DxfFile.LINE_SEPARATOR);
        wr.write(" 30" + DxfFile.LINE_SEPARATOR);
        // Z is always written as 0.0, since the base point holds only two coordinates.
        wr.write("0.0" + DxfFile.LINE_SEPARATOR);
        if (blockSecondaryName != null) {
            wr.write("  3" + DxfFile.LINE_SEPARATOR);
            wr.write(blockSecondaryName + DxfFile.LINE_SEPARATOR);
        }
        if (description != null) {
            wr.write("  1" + DxfFile.LINE_SEPARATOR);
            wr.write(description + DxfFile.LINE_SEPARATOR);
        }
        // Only the entities set is written; attribute definitions kept in the separate set are not
        // emitted here.
        for (DxfEntity entity : entities.entities) {
            entity.write(wr);
        }
    }
}
