import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

// ================================================================
// TextListTest — ScrollingTextList selection, scrolling, wrapping and hit-testing
// ================================================================
@RunWith(EmulatorRunner.class)
public class TextListTest {

    // n one-line items in a list rows lines tall at 10,20, 200 wide, laid out as paint does.
    private static ScrollingTextList list(int n, int rows, int bar) {
        GameHarness.start();
        // The list holds at most ten items, as the overflow test shows.
        ScrollingTextList l = new ScrollingTextList(10, 1, Platform.font);
        l.setBounds(10, 20, 200, rows * l.lineHeight, bar);
        // Centring is off, so the first row starts at y 20, which the scroll and hit numbers
        // assume.
        l.centerWhenShort = false;
        for (int i = 0; i < n; i++) {
            l.addItem("Item " + i);
        }
        l.layout();
        return l;
    }

    @Test
    public void selectionWrapsOrClampsAndScrollsIntoView() {
        ScrollingTextList l = list(5, 2, 0);
        int lh = l.lineHeight;
        // The argument is an absolute index: with wrap on, -1 gives 4 and 7 gives 7 % 5 = 2; with
        // wrap off, -1 clamps to 0, 7 to 4, and -2 gives the last item.
        assertEquals(0, l.setSelected(-1, true));
        assertEquals(4, l.selected);
        l.setSelected(-1, false);
        assertEquals(0, l.selected);
        l.setSelected(-2, false);
        assertEquals(4, l.selected);
        // Five rows in a two-row view: item 4's bottom at 5 lh shows with a scroll of 5 - 2 = 3
        // lh.
        assertEquals("last item's bottom shown", 3 * lh, l.scrollOffset);
        assertTrue(l.isAtEnd());
        l.setSelected(7, true);
        assertEquals(2, l.selected);
        assertEquals("scrolled up to it", 2 * lh, l.scrollOffset);
        l.setSelected(1, false);
        assertEquals(lh, l.scrollOffset);
        l.setSelected(7, false);
        assertEquals(4, l.selected);
        l.setSelected(0, false);
        assertEquals(0, l.scrollOffset);
        // With a snap step, maxScroll is the last step below the content height: the steps are 0,
        // 2 lh, 4 lh, and 4 lh < 5 lh.
        l.snapStep = 2 * lh;
        l.layout();
        assertEquals("last step below 5 lines", 4 * lh, l.maxScroll);
        // scrollTo clamps to maxScroll.
        l.scrollTo(1000);
        assertEquals(4 * lh, l.scrollOffset);
        l = list(0, 2, 0);
        l.setSelected(3, true);
        assertEquals("nothing to select", -1, l.selected);
    }

    private static String line(ScrollingTextList l, int item, int k) {
        char[] it = l.items[item];
        // Line k of an item is the pair (start, length) at items[i][3] + 2k in lineData;
        // items[i][4] ends the pairs.
        int p = it[3] + 2 * k;
        return new String(it, l.lineData[p], l.lineData[p + 1]);
    }

    @Test
    public void addItemWrapsTextIntoLines() {
        ScrollingTextList l = list(0, 4, 0);
        // The 60 px width forces every sample text to wrap.
        l.setBounds(0, 0, 60, 100, 0);
        String[] texts = { "aaa bbb ccc ddd eee fff", "abcdefghijklmnopqrstuvwxyz", "ab\ncd" };
        for (int t = 0; t < texts.length; t++) {
            int i = l.addItem(texts[t]);
            int lines = (l.items[i][4] - l.items[i][3]) / 2;
            assertEquals(lines * l.lineHeight, l.items[i][0]);
            StringBuffer all = new StringBuffer();
            for (int k = 0; k < lines; k++) {
                String s = line(l, i, k);
                assertTrue(s, Platform.font.stringWidth(s) <= 60 && s.length() > 0);
                // Wrapping drops the space it breaks at, so text 0 is rebuilt with " ", the long
                // word with "", and text 2 with the newline.
                assertTrue(s, s.charAt(0) != ' ' && s.charAt(s.length() - 1) != ' ');
                all.append(k == 0 ? "" : t == 0 ? " " : t == 2 ? "\n" : "").append(s);
            }
            assertEquals(texts[t], all.toString());
            assertTrue(lines > 1);
        }
        assertEquals("cd", line(l, 2, 1));
        // mode 1 keeps the text on one unwrapped line
        l.wrapMode = 1;
        int one = l.addItem(texts[0]);
        assertEquals(l.lineHeight, l.items[one][0]);
        assertEquals(texts[0], line(l, one, 0));
    }

    @Test
    public void linesOfManyItemsAndOfAFullListsLastItemAllStay() {
        ScrollingTextList l = list(0, 4, 0);
        StringBuffer text = new StringBuffer("a");
        for (int k = 1; k < 100; k++) {
            text.append("\na");
        }
        // three items of 100 lines each: 600 chars of line starts and lengths
        for (int t = 0; t < 3; t++) {
            int i = l.addItem(text.toString());
            assertEquals(100 * l.lineHeight, l.items[i][0]);
            assertEquals("a", line(l, i, 99));
        }
        assertEquals("a", line(l, 0, 99));
        int room = l.lineData.length;
        // the full list (10 items) overwrites its last item, whose lines the new ones replace
        for (int t = 3; t < 300; t++) {
            l.addItem("Item " + t);
        }
        assertEquals(10, l.count);
        assertEquals("Item 299", line(l, 9, 0));
        assertEquals("a", line(l, 2, 99));
        assertEquals("the overwritten lines made room", room, l.lineData.length);
    }

    @Test
    public void itemAtFindsTheRowUnderThePointer() {
        ScrollingTextList l = list(5, 2, 0);
        int lh = l.lineHeight;
        // Coordinates are on screen: row k covers y from 20 + k * lh, and x starts at 10.
        assertEquals(0, l.itemAt(11, 21));
        assertEquals(1, l.itemAt(11, 20 + lh + 1));
        assertEquals("left of the list", -1, l.itemAt(5, 21));
        assertEquals("below the view", -1, l.itemAt(11, 20 + 2 * lh + 1));
        l.scrollTo(lh);
        // After a one-line scroll, the top row shows item 1.
        assertEquals(1, l.itemAt(11, 21));
        ScrollingTextList c = list(2, 4, 0);
        c.centerWhenShort = true;
        // Two items in four rows are centred one line down, (4 - 2) / 2, so the top row is empty.
        assertEquals("short list is centred", -1, c.itemAt(11, 21));
        assertEquals(0, c.itemAt(11, 20 + lh + 1));
        // the scroll bar: below its thumb it scrolls 4 px, or in lists of scenes 6 and 8 selects
        ScrollingTextList b = list(5, 2, 10);
        // itemAt checks GameCanvas.scene, so the scene is set directly here.
        GameCanvas.scene = 0;
        // x 205 lies in the 10 px bar at the list's right edge, and the y is just above the view's
        // bottom, below the thumb.
        assertEquals(-1, b.itemAt(205, 20 + 2 * lh - 1));
        assertEquals(4, b.scrollOffset);
        GameCanvas.scene = 6;
        b.itemAt(205, 20 + 2 * lh - 1);
        // In scene 6 the same tap selects item 1 instead of only scrolling.
        assertEquals(1, b.selected);
    }
}
