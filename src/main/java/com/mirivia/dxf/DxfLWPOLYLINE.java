/*
 * Lightweight polyline entity. Each code 10 starts a new vertex with the current default width.
 * Codes 20, 40, 41 and 42 change the most recent vertex, so group order matters: code 43 only
 * affects vertices that come after it, and those codes before any code 10 make the list lookup
 * throw IndexOutOfBoundsException. hasWidth records whether any positive width was read. write
 * emits the count, flags, the default width when hasWidth is true, then each vertex. LwVertex
 * exposes vertices to converters through PolyVertex.
 */
package com.mirivia.dxf;

import com.beldenex.mathEx.RealPoint;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;

public class DxfLWPOLYLINE extends DxfEntity {
    /**
     * Flag value from code 70, kept as read and written back unchanged.
     */
    int                          type;
    private double               defaultWidth;

    public static class LwVertex implements PolyVertex {
        private double x;
        private double y;
        private double startWidth;
        private double endWidth;
        private double bulge;

        /**
         * Both widths start at the polyline's default width in effect when the vertex was created.
         */
        LwVertex(final double width) {
            endWidth = startWidth = width;
        }

        final void setX(final double x) {
            this.x = x;
        }

        final void setY(final double y) {
            this.y = y;
        }

        @Override
        public final RealPoint getLocation() {
            // A new point is built on each call, so changing it does not move the vertex.
            return new RealPoint(x, y);
        }

        @Override
        public final double getStartWidth() {
            return startWidth;
        }

        final void setStartWidth(final double width) {
            this.startWidth = width;
        }

        @Override
        public final double getEndWidth() {
            return endWidth;
        }

        final void setEndWidth(final double width) {
            this.endWidth = width;
        }

        @Override
        public final double getBulge() {
            return bulge;
        }

        final void setBulge(final double bulge) {
            this.bulge = bulge;
        }
    }

    ArrayList<LwVertex> vertices = new ArrayList<>();
    /**
     * Becomes true on the first positive width from code 40, 41 or 43 and is never reset.
     */
    boolean                       hasWidth;
    @Override
    public final boolean setDoubleValue(final short index, final double value) {
        switch (index) {
            case 10: // x
                final LwVertex vertex = new LwVertex(defaultWidth);
                vertices.add(vertex);
                vertex.setX(value);
                break;
            case 20: // y
                // The most recent vertex is the one started by the last code 10.
                vertices.get(vertices.size() - 1).setY(value);
                break;
            case 40:
                vertices.get(vertices.size() - 1).setStartWidth(value);
                if (value > 0.)
                    hasWidth = true;
                break;
            case 41:
                vertices.get(vertices.size() - 1).setEndWidth(value);
                if (value > 0.)
                    hasWidth = true;
                break;
            case 42:
                vertices.get(vertices.size() - 1).setBulge(value);
                break;
            case 43:
                // Vertices already created keep the width they started with.
                defaultWidth = value;
                if (value > 0.)
                    hasWidth = true;
                break;
            default:
                return super.setDoubleValue(index, value);
        }
        return true;
    }
    @Override
    public final boolean setIntValue(final short index, final int value) {
        switch (index) {
            case 70: // flag
                type = value;
                break;
            case 90: // counter
                // The count from the file is ignored; the written count is the list size.
                break;
            default:
                return super.setIntValue(index, value);
        }
        return true;
    }
    @Override
    public final void convert(final DxfConverter converter,
                             final DxfFile dxfFile,
                             final Object target) {
        converter.visit(this, target);
    }
    @Override
    public final void write(final Writer writer) throws IOException {
        super.write(writer);
        writer.write("90" + DxfFile.LINE_SEPARATOR);
        writer.write(Integer.toString(vertices.size()) + DxfFile.LINE_SEPARATOR);
        writer.write("70" + DxfFile.LINE_SEPARATOR);
        writer.write(Integer.toString(this.type) + DxfFile.LINE_SEPARATOR);
        // The default width is written only when some width was positive; zero is the default.
        if (hasWidth) {
            writer.write("43" + DxfFile.LINE_SEPARATOR);
            writer.write(Double.toString(defaultWidth) + DxfFile.LINE_SEPARATOR);
        }
        // Vertices are written in the order they were read, each as x, y, then the optional widths
        // and bulge.
        for (int i = 0; i < vertices.size(); i++) {
            LwVertex vertex = vertices.get(i);

            writer.write("10" + DxfFile.LINE_SEPARATOR);
            writer.write(Double.toString(vertex.x) + DxfFile.LINE_SEPARATOR);
            writer.write("20" + DxfFile.LINE_SEPARATOR);
            writer.write(Double.toString(vertex.y) + DxfFile.LINE_SEPARATOR);
            // Zero or negative widths are omitted unless the default is positive; zero bulge is
            // omitted. A positive width is written even when it equals the default.
            if (vertex.startWidth > 0. || defaultWidth > 0.) {
                writer.write("40" + DxfFile.LINE_SEPARATOR);
                writer.write(Double.toString(vertex.startWidth) + DxfFile.LINE_SEPARATOR);
            }
            if (vertex.endWidth > 0. || defaultWidth > 0.) {
                writer.write("41" + DxfFile.LINE_SEPARATOR);
                writer.write(Double.toString(vertex.endWidth) + DxfFile.LINE_SEPARATOR);
            }
            if (vertex.bulge != 0.) {
                writer.write("42" + DxfFile.LINE_SEPARATOR);
                writer.write(Double.toString(vertex.bulge) + DxfFile.LINE_SEPARATOR);
            }
        }
    }
}
