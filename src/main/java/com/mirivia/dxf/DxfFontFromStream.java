/*
 * Loads a binary stroke font from a stream and serves its glyphs by character code. The stream
 * must start with a four-byte tag. One float follows and is skipped, then 256 character widths.
 * Then come records, each with a character index, an outline count, and for each outline a vertex
 * count and its x,y pairs; an index of 256 ends the records. Numbers are big-endian. getGlyph
 * turns the stored outlines into a FontGlyph the first time a code is asked for and caches it.
 */
package com.mirivia.dxf;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class DxfFontFromStream extends DxfFont {

    // Символьные контуры в текстовом шрифте
    private FontGlyph[] glyphs;

    /**
     * Width of every character code 0..255, filled from the header before any outline record is
     * read.
     */
    private float      glyphWidths[];
    /**
     * Outlines indexed as [character][outline][vertex], each vertex a two-element {x, y} array;
     * characters without a record keep a null entry.
     */
    private float      glyphOutlines[][][][];
    private static final byte signature[] = {'D', 'V', 'F', 'T'};

    public DxfFontFromStream(final InputStream stream)
    throws IOException
    {
        super();
        glyphs        = new FontGlyph[256];
        glyphWidths   = new float[256];
        glyphOutlines = new float[256][][][];

        byte[] testSignature = new byte[4];
        stream.read(testSignature);
        for (int i = 0; i < 4; i++)
            if (testSignature[i] != signature[i])
                throw new IOException("No font file");

        readFloat(stream);      // значение пропускается
        for (int i = 0; i < 256; i++) // ширина символов
            glyphWidths[i] = readFloat(stream);

        while (true)
        {
            int index = readUnsignedShort(stream); // индекс символа
            // The value 256 is the end marker, one past the last valid character index, so record
            // indices must stay in 0..255.
            if (index == 256)
                break;

            int numLoops = readUnsignedShort(stream);          // кол-во контуров, которыми задается символ
            glyphOutlines[index] = new float[numLoops][][];
            for (int j = 0; j < numLoops; ++j)
            {
                int numVertices = readUnsignedShort(stream); // кол-во вершин в контуре
                glyphOutlines[index][j] = new float[numVertices][];

                for (int k = 0; k < numVertices; ++k)
                {
                    float x = readFloat(stream); // координаты точки контура
                    float y = readFloat(stream);

                    glyphOutlines[index][j][k] = new float[]{x, y};
                }
            }
        }
    }

    private static int readUnsignedShort(final InputStream stream)
    throws IOException
    {
        int ch1 = stream.read();
        int ch2 = stream.read();
        // InputStream.read returns -1 at end of stream, and OR-ing with -1 gives a negative
        // result, so a short read of either byte is caught here.
        if ((ch1 | ch2) < 0)
            throw new EOFException();
        // First byte is the high byte: bytes 0x01, 0x02 give 0x0102 = 258.
        return (ch1 << 8) | ch2;
    }

    private static float readFloat(final InputStream stream)
    throws IOException
    {
        int ch1 = readUnsignedShort(stream);
        int ch2 = readUnsignedShort(stream);
        if ((ch1 | ch2) < 0)
            throw new EOFException();
        // The first short supplies the high 16 bits and the second the low 16 bits of the IEEE 754
        // float pattern.
        return Float.intBitsToFloat((ch1 << 16) | ch2);
    }

    @Override
    public final FontGlyph getGlyph(int code)
    {
        // Codes outside 0..255 fall back to the glyph for '?' (code 63), so negative or wide
        // character codes still return a glyph.
        int index = code >= 0 && code < 256 ? code : '?';
        if (glyphs[index] == null)
        {
            glyphs[index] = new FontGlyph(glyphOutlines[index], glyphWidths[index]);
        }
        return glyphs[index];
    }
}
