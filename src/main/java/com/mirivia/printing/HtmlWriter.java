/*
 * Writes a document as an HTML page. The constructor writes the head with the escaped printer
 * title and opens the body; close ends the page before the base class closes the output. Text is
 * escaped and styled inline, sections go through HtmlTableWriter, and images are saved as files
 * and linked with img tags.
 */
package com.mirivia.printing;

import com.mirivia.utils.ImgWriter;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.EnumSet;

/**
 * Writes a document as HTML.
 */
public final class HtmlWriter extends DocumentWriter{

    HtmlWriter(Arrange arrange, String name, Xprint printer) throws IOException{
        super(arrange, name, printer);
        write("<html>\n");
        write("<head>\n");
        write("<title>" + escape(this.printer.getTitle()) + "</title>\n");
        write("</head>\n");
        write("<body>\n");
    }

    @Override
    final void drawValue(Object o, double dx, int align) throws IOException{
        // Each value becomes its own escaped paragraph.
        write("<p>" + escape(o.toString()) + "</p>\n");
    }

    @Override
    final void close() throws IOException{
        write("</body>\n");
        write("</html>\n");
        super.close();
    }

    /**
     * Opening tags come in bold, italic, underline order and closing tags in reverse; bold with
     * italic opens as "<b><i>".
     */
    static String styleTags(EnumSet<StyledText.Style> styles, boolean close){
        StringBuilder sb = new StringBuilder();
        // Opening tags are appended, but closing tags are inserted at the front, which reverses
        // their order: bold with italic closes as "</i></b>".
        if (styles.contains(StyledText.Style.boldStyle))
            sb.insert(close ? 0 : sb.length(), "<" + (close ? "/" : "") + "b>");
        if (styles.contains(StyledText.Style.italicStyle))
            sb.insert(close ? 0 : sb.length(), "<" + (close ? "/" : "") + "i>");
        if (styles.contains(StyledText.Style.underlineStyle))
            sb.insert(close ? 0 : sb.length(), "<" + (close ? "/" : "") + "u>");
        return sb.toString();
    }

    /**
     * Newlines become line breaks, markup chars become entities and chars of 128 or more become
     * numeric entities, e.g. 233 gives
     * "&#233;".
     */
    @Override
    final String escape(String s){
        StringBuilder sb = new StringBuilder();
        for (int n = 0; n < s.length(); n++) {
            switch (s.charAt(n)) {
                case '\n':
                    sb.append("<br>");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '&':
                    sb.append("&amp;");
                    break;
                default:
                    // Chars below 128 pass through unchanged; any other char is written as its
                    // UTF-16 code unit number, so a char outside the basic plane gives two
                    // entities.
                    if (s.charAt(n) < 128)
                        sb.append(s.charAt(n));
                    else
                        sb.append("&#").append(Integer.toString(s.charAt(n))).append(";");
                    break;
            }
        }
        return sb.toString();
    }

    @Override
    final String toText(StyledText s, boolean sym) {
        // The escaped text sits between its opening and closing style tags.
        return styleTags(s.styles, false) + escape(s.toString()) + styleTags(s.styles, true);
    }

    @Override
    final void drawImage(BufferedImage img, ImgWriter.Format format, int quality) throws IOException{
        // Images go in a directory named from name and ext, created with any missing parents. Each
        // file is numbered by pageIndex, which is then advanced so the next image gets a new name.
        new File(name + "_" + ext).mkdirs();
        String imgName = name + "_" + ext + File.separator + "img" + pageIndex++ + "." + format.ext;
        File dest = new File(imgName);
        ImgWriter.reset();
        ImgWriter.write(img, dest, format, quality);
        write("<img src=\"file://" + imgName + "\">");
    }

    @Override
    final Class<? extends SectionWriter> sectionClass(){
        return HtmlTableWriter.class;
    }
}
