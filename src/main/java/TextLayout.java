import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// ================================================================
// TextLayout — a text style from /res/cfg, and the line wrapping of ScrollingTextList
// ================================================================
// One style, as readStyle reads it:
//   byte  sheet                 glyph sheet, an index into GameCanvas.sheets (glyphSet[0])
//   int   color                 colour of the characters drawn with Platform.font
//   short count                 how many characters the sheet has glyphs for
//   count chars                 those characters; the n-th is drawn with the sheet's sequence n
// Characters that the glyph set lacks are drawn with Platform.font in the style's colour. A glyph
// is drawn with its frame's box at the pen position, centred on the line; the line is as high as
// the font or the tallest glyph.
//
// Wrapping (for ScrollingTextList) measures with the list's font. A line ends at '\n' (and at the
// separator of wrapLinesOnChar), or before the character that would overflow the width: at the
// last space of the line when there is one (the space is dropped), else between characters, as
// for Chinese text. A line takes at least one character, so a character wider than the width
// still gets a line of its own. The caller makes room in the output table for every line.
public final class TextLayout {

    /**
     * One element: the sheet's index, read before the sheet itself exists.
     */
    int[] glyphSet;
    /**
     * Null until attachGlyphSet; until then glyphIndex finds nothing and everything is drawn with
     * the font.
     */
    SpriteFrames frames;

    private int color;
    private char[] glyphs;
    private int glyphHeight;
    private final int[] bounds = new int[4];

    public static TextLayout readStyle(DataInputStream in, SpriteFrames[] sheets) throws IOException {
        // The sheets are not read yet when the styles are (GameCanvas.init attaches them later),
        // so only the index is kept.
        TextLayout t = new TextLayout();
        // Unsigned, so sheet numbers run 0..255.
        t.glyphSet = new int[] { in.readByte() & 0xFF };
        t.color = in.readInt();
        t.glyphs = new char[in.readShort()];
        for (int i = 0; i < t.glyphs.length; i++) {
            // Two bytes each, as UTF-16 units.
            t.glyphs[i] = in.readChar();
        }
        return t;
    }

    public void attachGlyphSet(SpriteFrames sheet) {
        frames = sheet;
        // Reset so that attaching another sheet does not keep the old height.
        glyphHeight = 0;
        for (int i = 0; i < glyphs.length; i++) {
            // Glyph i is sequence i; a sequence missing from the sheet adds a height of 0.
            sheet.computeFrameBounds(bounds, i);
            if (bounds[3] > glyphHeight) {
                glyphHeight = bounds[3];
            }
        }
    }

    public void drawText(String s, Graphics g, int x, int y, int anchor) {
        Font font = Platform.font;
        int n = s.length();
        int width = 0;
        // The whole width is measured first, because the anchor needs it before anything is drawn.
        for (int i = 0; i < n; i++) {
            width += charWidth(font, s.charAt(i));
        }
        int height = getLineHeight();
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= width >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= width;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= height >> 1;
        } else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            y -= height;
        }
        int oldColor = g.getColor();
        g.setColor(color);
        if (font != null) {
            g.setFont(font);
        }
        for (int i = 0; i < n; i++) {
            char c = s.charAt(i);
            int glyph = glyphIndex(c);
            if (glyph >= 0) {
                frames.computeFrameBounds(bounds, glyph);
                frames.drawSequence(g, glyph, x - bounds[0], y + ((height - bounds[3]) >> 1) - bounds[1], false);
                x += bounds[2];
            } else if (font != null) {
                g.drawChar(c, x, y + ((height - font.getHeight()) >> 1), Graphics.TOP | Graphics.LEFT);
                x += font.charWidth(c);
            }
        }
        // The colour is put back.
        g.setColor(oldColor);
    }

    public int getLineHeight() {
        int h = Platform.font == null ? 0 : Platform.font.getHeight();
        return h > glyphHeight ? h : glyphHeight;
    }

    /**
     * Word-wraps len chars of text from off into lines no wider than width; each line is put in
     * out from outOff as a (start, length) pair, start being an index into text. Returns the line
     * count.
     */
    public static int wrapLines(Font font, int width, char[] text, int off, int len, char[] out, int outOff) {
        return wrap(font, width, '\n', text, off, len, out, outOff);
    }

    /** Like wrapLines, but a sep char also ends a line (and is not drawn). */
    public static int wrapLinesOnChar(Font font, int width, char sep, char[] text, int off, int len, char[] out,
            int outOff) {
        return wrap(font, width, sep, text, off, len, out, outOff);
    }

    // ================================================================
    // Helpers
    // ================================================================

    private int glyphIndex(char c) {
        if (frames != null) {
            // A linear search; if a character is listed twice, the first glyph wins.
            for (int i = 0; i < glyphs.length; i++) {
                if (glyphs[i] == c) {
                    return i;
                }
            }
        }
        return -1;
    }

    private int charWidth(Font font, char c) {
        int glyph = glyphIndex(c);
        if (glyph >= 0) {
            frames.computeFrameBounds(bounds, glyph);
            return bounds[2];
        }
        return font == null ? 0 : font.charWidth(c);
    }

    private static int wrap(Font font, int width, char sep, char[] text, int off, int len, char[] out,
            int outOff) {
        int end = off + len;
        int lines = 0;
        int start = off;
        // Empty text still takes one (empty) line, like an unwrapped item.
        do {
            int w = 0;
            int i = start;
            int lastSpace = -1;
            while (i < end) {
                char c = text[i];
                // A break character ends the line before any width is counted.
                if (c == '\n' || c == sep) {
                    break;
                }
                int cw = font.charWidth(c);
                // i > start lets a line take at least one character, however wide.
                if (w + cw > width && i > start) {
                    break;
                }
                // Only spaces that fit are recorded, so a word break never overruns the width.
                if (c == ' ') {
                    lastSpace = i;
                }
                w += cw;
                i++;
            }
            int lineEnd = i;
            int next = i;
            if (i < end) {
                char c = text[i];
                // An overflowing space is dropped in the same way as a break character.
                if (c == '\n' || c == sep || c == ' ') {
                    // The break char itself is not drawn.
                    next = i + 1;
                } else if (lastSpace > start) {
                    lineEnd = lastSpace;
                    next = lastSpace + 1;
                }
            }
            // Start and length are stored as chars, so they hold only 0..65535.
            out[outOff + (lines << 1)] = (char) start;
            out[outOff + (lines << 1) + 1] = (char) (lineEnd - start);
            lines++;
            start = next;
        } while (start < end);
        return lines;
    }
}
