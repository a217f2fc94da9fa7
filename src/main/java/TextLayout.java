import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// ================================================================
// TextLayout — a text style from /res/cfg, and the line wrapping of ScrollingTextList
// ================================================================
// One style, as readText reads it:
//   byte  sheet                 glyph sheet, an index into GameCanvas.levels (glyphSet[0])
//   int   color                 colour of the characters drawn with Platform.font
//   short count                 how many characters the sheet has glyphs for
//   count chars                 those characters; the n-th is drawn with the sheet's sequence n
// Characters that the glyph set lacks are drawn with Platform.font in the style's colour.
public final class TextLayout {

    int[] glyphSet;
    SpriteFrames frames;

    public static TextLayout readText(DataInputStream in, SpriteFrames[] sheets) throws IOException {
        return new TextLayout();
    }

    public void attachGlyphSet(SpriteFrames sheet) {
    }

    public void drawText(String s, Graphics g, int x, int y, int anchor) {
    }

    public int getLineHeight() {
        return 0;
    }

    /**
     * Word-wraps len chars of text from off into lines no wider than width; each line is put in
     * out from outOff as a (start, length) pair, start being an index into text. Returns the line
     * count.
     */
    public static int wrapLines(Font font, int width, char[] text, int off, int len, char[] out, int outOff) {
        return 0;
    }

    /** Like wrapLines, but a sep char also ends a line (and is not drawn). */
    public static int wrapLinesOnChar(Font font, int width, char sep, char[] text, int off, int len, char[] out,
            int outOff) {
        return 0;
    }
}
