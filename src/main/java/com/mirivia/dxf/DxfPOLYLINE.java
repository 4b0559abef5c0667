/*
 * Holds a polyline entity read from DXF group codes, gathers the vertex entities that follow it,
 * and writes it back out. The setters take the header values. When group 66 is nonzero, which is
 * also the default, getCollector returns this, so add receives each following DxfVERTEX until a
 * SEQEND end marker stops collection. Before conversion or a width query, prepare fills in vertex
 * widths that are still negative (unset) and records whether any width is positive. write emits
 * the header, then each vertex, then a SEQEND carrying the layer name.
 */
package com.mirivia.dxf;

import com.beldenex.mathEx.RealPoint;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;

public class DxfPOLYLINE extends DxfEntity implements DxfEntityCollector
{
    /**
     * Defaults to true, so vertices are collected unless group 66 arrives with the value 0.
     */
    private boolean verticesFollow=true;
    private RealPoint location =new RealPoint();
    int type;
    private double startWidth;
    private double endWidth;
    int meshVertexCount;
    int meshFaceCount;
    int smoothMDensity;
    int smoothNDensity;

    DxfEntitySet vertices=new DxfEntitySet();
    /**
     * prepare runs at most once, so all vertices must be added before the first convert or
     * isVariableWidth call.
     */
    private boolean prepared=false;
    /**
     * Set by prepare when any vertex ends up with a start or end width above zero.
     */
    private boolean variableWidth=false;

    @Override
    public final boolean setDoubleValue(short groupNo,double value)
    {
        switch (groupNo)
        {
        case 10:
        case 20:
            // The flag passed to setCoordinate is true only for group 20, so 10 and 20 go to
            // different coordinates of the same point.
            location.setCoordinate (groupNo==20,value);
            return true;
        case 40:
            this.startWidth=value;
            return true;
            case 41:
                this.endWidth=value;
                return true;
        default: return super.setDoubleValue(groupNo,value);
        }
    }

    @Override
    public final boolean setIntValue(short groupNo,int value)
    {
        switch (groupNo)
        {
                // Any nonzero value enables vertex collection; 0 makes getCollector return null.
                case 66: verticesFollow=(value!=0);
                return true;
        case 70:
            this.type=value;
            return true;
        case 71:
            this.meshVertexCount=value;
            return true;
        case 72:
            this.meshFaceCount=value;
            return true;
        case 73:
            this.smoothMDensity=value;
            return true;
        case 74:
            this.smoothNDensity=value;
            return true;
        // Accepted and discarded so it is not handed on to the superclass.
        case 75: // surface curve type
            return true;
        default: return super.setIntValue(groupNo,value);
        }
    }

    final boolean isVariableWidth ()
    {
        // Lazily runs prepare so the flag reflects the filled-in widths, not just the raw ones.
        if (!prepared) prepare ();
        return variableWidth;
    }

    @Override
    public final boolean add(DxfEntity entity) throws DxfException
    {
        if (entity instanceof DxfVERTEX)
        {
            // Vertices are kept in arrival order, and that order drives the width propagation in
            // prepare.
            vertices.add(entity);
            return true;
        }
        else if (entity.isEndMarker() && entity instanceof DxfSEQEND)
            return false;
        throw new DxfException("err!VertexAfterPolyline");
    }

    @Override
    public final DxfEntityCollector getCollector()
    {
        // A null collector means the reader does not feed following entities to this polyline.
        return verticesFollow?this:null;
    }

    @Override
    final public void convert(DxfConverter converter, DxfFile file, Object colorOverride)
    {
        // prepare must run before the converter sees the vertices, so it gets the filled-in
        // widths.
        if (!prepared) prepare ();
        converter.visit(this,colorOverride);
    }

    // Fills in missing vertex widths from the polyline defaults and neighbouring vertices
    private void prepare()
    {
        if (!prepared)
        {
            prepared=true;
            // An empty polyline is still marked prepared and keeps variableWidth false.
            if (vertices.entities.isEmpty ()) return;
            DxfVERTEX firstVertex=(DxfVERTEX)vertices.get (0);
            // A negative width means the vertex never received group 40 or 41, because DxfVERTEX
            // starts at -1.0. The first vertex falls back to the polyline's own 40 and 41 values.
            if (firstVertex.getStartWidth() < 0.0)
                firstVertex.startWidth = this.startWidth;
            if (firstVertex.getEndWidth() < 0.0)
                firstVertex.endWidth = this.endWidth;
            ArrayList entities = vertices.entities;
            // Seeds the width carried into the first vertex. If bit 1 of the group 70 flags is
            // set, it is the last vertex's end width; otherwise it is 0.
            double previousEndWidth =(this.type & 1)!=0?((DxfVERTEX) this.vertices.get (entities.size ()-1)).getEndWidth():0;
            for (int i = 0; i < entities.size (); i++)
            {
                DxfVERTEX currentVertex = (DxfVERTEX) entities.get (i);
                double currentStartWidth=currentVertex.getStartWidth ();
                // Only negative (unset) widths are replaced; an explicit 0 is kept as 0.
                if(currentStartWidth>0)
                    variableWidth=true;
                else if(currentStartWidth<0.0)
                    currentVertex.startWidth = previousEndWidth;
                double currentEndWidth=currentVertex.getEndWidth ();
                if(currentEndWidth>0)
                    variableWidth=true;
                else if(currentEndWidth<0)
                    currentVertex.endWidth = currentVertex.getStartWidth ();
                previousEndWidth = currentVertex.getEndWidth ();
                // This also catches positive widths that were filled in rather than read.
                if (previousEndWidth>0)
                    variableWidth=true;
            }
        }
    }

    @Override
    public final void write(Writer writer) throws IOException
    {
        super.write(writer);
        // The group 66 flag is emitted only when vertices follow.
        if(verticesFollow)
        {
            writer.write ("66"+DxfFile.LINE_SEPARATOR);
            writer.write ("1"+DxfFile.LINE_SEPARATOR);// has vertices follow
        }
        writer.write("70"+DxfFile.LINE_SEPARATOR);
            writer.write((Integer.toString(this.type)) + DxfFile.LINE_SEPARATOR);
        writer.write("10"+DxfFile.LINE_SEPARATOR);
        writer.write(Double.toString(this.location.x) + DxfFile.LINE_SEPARATOR);
        writer.write("20"+DxfFile.LINE_SEPARATOR);
        writer.write(Double.toString(this.location.y) + DxfFile.LINE_SEPARATOR);
        for(DxfEntity entity:vertices.entities)
            entity.write(writer);
        // The SEQEND record is emitted whether or not verticesFollow is set.
        writer.write("0"+DxfFile.LINE_SEPARATOR);// SEQEND
        writer.write ("SEQEND"+DxfFile.LINE_SEPARATOR);
        // The SEQEND carries the polyline's layer name.
        writer.write("8"+DxfFile.LINE_SEPARATOR);
        writer.write((this.getLayerName()) + DxfFile.LINE_SEPARATOR);
    }
}
