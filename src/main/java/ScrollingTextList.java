import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// ================================================================
// ScrollingTextList — Scrollable text list
// ================================================================
public class ScrollingTextList {

    // Layout
    int x;
    int y;
    int width;
    int height;
    int barWidth;
    int totalHeight;

    // Scrolling
    int scrollOffset;
    int maxScroll;
    int selected;
    boolean scrollable;
    int lineHeight;
    int alignment; // Graphics anchor, default TOP | LEFT

    boolean dirty;
    char wrapMode;

    boolean centerWhenShort;

    int snapStep; // snap scroll to multiples of a constant

    // Scrollbar hit rect
    private int[] scrollBarRect = new int[6];

    // Item storage
    char[][] items;
    private int capacity;
    int count;
    char[] lineData = new char[256];
    private int lineDataSize;

    // Cell grid
    private int[] cells;
    private int columns;

    public ScrollingTextList(int maxItems, int cols, Font f) {
        capacity = maxItems;
        // Room is made for twice maxItems rows, but count never goes above capacity.
        items = new char[capacity << 1][];
        columns = cols;
        cells = new int[columns * capacity];
        font = f;
        // Line spacing is font height plus 10 percent plus 1, e.g. 20 gives 23.
        lineHeight = f.getHeight() * 11 / 10 + 1;
        reset();
    }

    private Font font;

    // ================================================================
    // Public API
    // ================================================================

    public final void reset() {
        lineDataSize = count = 0;
        maxScroll = 0;
        scrollOffset = 0;
        totalHeight = 0;
        dirty = true;
        alignment = Graphics.TOP | Graphics.LEFT;
        snapStep = 0;
        centerWhenShort = true;
        wrapMode = 0;
    }

    public final void setBounds(int left, int top, int w, int h, int scrollbarWidth) {
        x = left;
        y = top;
        width = w;
        height = h;
        barWidth = scrollbarWidth;
    }

    // --- Scroll control ---

    public final void scrollBy(int delta) {
        scrollTo(scrollOffset + delta);
    }

    public final void scrollTo(int offset) {
        if (offset < 0) {
            scrollOffset = 0;
            return;
        }
        if (offset > maxScroll) {
            scrollOffset = maxScroll;
            return;
        }
        scrollOffset = offset;
    }

    public final void moveSelection(int delta) {
        setSelected(delta + selected, true);
    }

    /** Returns true if scrolled to the very bottom. */
    public final boolean isAtEnd() {
        return scrollOffset == maxScroll;
    }

    public final int setSelected(int index, boolean wrap) {
        int prev = selected;

        // Clamp or wrap index
        if (count == 0) {
            selected = -1;
        } else if (index == -2) {
            selected = count - 1;
        } else if (index < 0) {
            // With wrap, -1 becomes count-1; values below -count are left negative.
            selected = (!wrap) ? 0 : index + count;
        } else if (index >= count) {
            selected = wrap ? index - count : count - 1;
        } else {
            selected = index;
        }

        // Scroll to reveal selected item
        if (count != 0) {
            if (selected == -1) {
                scrollTo(0);
            } else {
                // Computes the selected item's top relative to the viewport; it scrolls up if that
                // is above 0, or down just far enough to show its bottom.
                int offset = 0 - scrollOffset;
                for (int i = 0; i < selected; i++) {
                    offset += items[i][0];
                }
                if (offset < 0) {
                    scrollBy(offset);
                } else {
                    int overflow = offset - (height - items[selected][0]);
                    if (overflow > 0) {
                        scrollBy(overflow);
                    }
                }
            }
        }
        return prev;
    }

    // --- Cell grid ---

    public final void setCell(int row, int col, int value) {
        cells[(row * columns) + col] = value;
    }

    public final int getCell(int row, int col) {
        return cells[(row * columns) + col];
    }

    public final int getSelectedCell(int col) {
        if (selected == -1) {
            return -1;
        } else {
            return getCell(selected, col);
        }
    }

    // --- Item management ---

    public final int addItem(String text) {
        int textLength = text == null ? 0 : text.length();
        // Each item has a 6-char header: 0 height, 1 wrap width, 2 text length, 3 and 4 line-range
        // start and end in lineData, 5 wrap mode; text starts at 6.
        textLength += 6;
        if (textLength > 256) {
            textLength = 256;
        }

        int index;
        // When full, the last item is overwritten rather than the list growing; its lines, the
        // last in lineData, make room for the new ones.
        if (count == capacity) {
            index = count - 1;
            lineDataSize = items[index][3];
        } else {
            index = count;
            count = index + 1;
        }

        if (items[index] == null || items[index].length < textLength) {
            items[index] = new char[textLength];
        }
        textLength -= 6;

        char[] item = items[index];
        item[4] = 0;
        item[3] = 0;
        item[5] = wrapMode;
        item[1] = 0;
        item[2] = (char) textLength;
        item[0] = 0;

        dirty = true;

        if (textLength > 0) {
            text.getChars(0, textLength, items[index], 6);
        }

        char[] charArray = items[index];
        int wrapWidth = width - barWidth;
        charArray[1] = (char) wrapWidth;
        char length = charArray[2];
        int lineCount;
        // Each line takes a start/length pair in lineData, which is shared by all items and reset
        // only by reset(); it grows when the text's lines, at most one more than its chars, might
        // not fit.
        if (lineDataSize + ((length + 1) << 1) > lineData.length) {
            char[] grown = new char[lineDataSize + ((length + 1) << 1)];
            System.arraycopy(lineData, 0, grown, 0, lineDataSize);
            lineData = grown;
        }

        // Mode 0 word-wraps, mode 1 keeps one unwrapped line, any other value wraps on that
        // character.
        if (charArray[5] == '\0') {
            lineCount = TextLayout.wrapLines(font, wrapWidth,
                    charArray, 6, length, lineData, lineDataSize);
        } else if (charArray[5] == '\1') {
            lineData[lineDataSize] = 6;
            lineData[lineDataSize + 1] = length;
            lineCount = 1;
        } else {
            lineCount = TextLayout.wrapLinesOnChar(font, wrapWidth,
                    charArray[5], charArray, 6, length, lineData, lineDataSize);
        }

        charArray[3] = (char) lineDataSize;
        lineDataSize += lineCount << 1;
        items[index][4] = (char) lineDataSize;

        measureItem(index);
        return index;
    }

    protected final void layout() {
        totalHeight = 0;
        for (int i = 0; i < count; i++) {
            totalHeight += items[i][0];
        }
        maxScroll = totalHeight - height;
        if (snapStep > 0) {
            // With snapping, maxScroll is the last multiple of snapStep below totalHeight, e.g.
            // height 100 with step 30 gives 90.
            maxScroll = (((totalHeight + snapStep) - 1) / snapStep - 1) * snapStep;
        }
        if (maxScroll < 0) {
            maxScroll = 0;
        }
        scrollTo(scrollOffset);
        scrollable = (totalHeight > 0 && maxScroll > 0);
        dirty = false;
    }

    // ================================================================
    // Rendering
    // ================================================================

    public void paint(Graphics g) {
        if (dirty) {
            layout();
        }

        g.setClip(x, y, width, height);

        // X position: offset by half the scrollbar width when not scrollable, then apply alignment
        int drawX = scrollable ? x : x + (barWidth >> 1);
        int layoutWidth = width - barWidth;
        if ((alignment & Graphics.HCENTER) != 0) {
            drawX += layoutWidth >> 1;
        } else if ((alignment & Graphics.RIGHT) != 0) {
            drawX += layoutWidth;
        }

        int clipBottom = height + y;
        int drawY = y - scrollOffset;

        if (centerWhenShort && height > totalHeight) {
            drawY += (height - totalHeight) >> 1;
        }

        // Draw visible items
        int lineHeight;
        // lineHeight here holds the item height, and drawY moves on by it after each item.
        for (int i = 0; i < count && drawY < clipBottom; drawY += lineHeight, i++) {
            lineHeight = items[i][0];
            if (drawY + lineHeight > y) {
                paintItem(i, g, drawX, drawY, alignment, selected == i);
            }
        }

        if (scrollable && barWidth > 0) {
            paintScrollbar(g);
        }
    }

    protected void paintScrollbar(Graphics g) {
        if (totalHeight == 0) {
            return;
        }
        int barX = (x + width) - 4;
        int barHeight = (height * height) / totalHeight;
        int barY = (scrollOffset * height) / totalHeight;
        g.setColor(0xEEEEEE);
        g.drawLine(barX, y, barX, y + height);
        g.setColor(0xFFFFFF);
        g.fillRect(barX - 2, y + barY, 4, barHeight);
    }

    protected void paintItem(int index, Graphics g, int x, int y, int align, boolean selected) {
        char[] item = items[index];
        int lineStart = item[3];
        int lineEnd = item[4];
        while (lineStart < lineEnd && y < this.y + height) {
            if (y >= this.y) {
                g.drawChars(item, lineData[lineStart],
                        lineData[lineStart + 1], x, y, align);
            }
            lineStart += 2;
            y += lineHeight;
        }
    }

    protected void measureItem(int index) {
        char[] item = items[index];
        item[0] = (char) (((item[4] - item[3]) >> 1) * lineHeight);
    }

    /** Hit-test. Returns item index or -1. A hit on the scrollbar scrolls or moves the selection. */
    protected final int itemAt(int px, int py) {
        if (dirty) {
            layout();
        }

        int layoutWidth = width - barWidth;
        int clipBottom = height + y;
        int drawY = y - scrollOffset;

        if (centerWhenShort && height > totalHeight) {
            drawY += (height - totalHeight) >> 1;
        }

        // Check items
        int lineHeight;
        for (int i = 0; i < count && drawY < clipBottom; drawY += lineHeight, i++) {
            lineHeight = items[i][0];
            if (drawY + lineHeight > y
                    && MathUtil.containsPoint(this.x, drawY,
                            this.x + layoutWidth,
                            Math.min(drawY + lineHeight, y + height),
                            px, py)) {
                return i;
            }
        }

        // Check scrollbar
        if (scrollable && barWidth > 0 && totalHeight > 0) {
            int[] bar = scrollBarRect;
            bar[0] = (x + width) - barWidth;
            bar[1] = y;
            bar[2] = bar[0] + barWidth;
            bar[3] = y + height;

            if (MathUtil.rectContainsPoint(bar, px, py)) {
                // Maps scrollOffset into the track between 15px insets; a press above that point
                // scrolls or selects upward. maxScroll is above 0 because scrollable is set.
                int threshold = y + 15
                        + ((scrollOffset * (height - 30)) / maxScroll);
                boolean aboveThreshold = py <= threshold;
                int scene = GameCanvas.scene;
                // In scenes 6 and 8 the scrollbar moves the selection instead of scrolling by 4
                // pixels.
                if (scene == 6 || scene == 8) {
                    setSelected((aboveThreshold ? -1 : 1) + selected,
                            false);
                } else {
                    scrollBy(aboveThreshold ? -4 : 4);
                }
            }
        }
        return -1;
    }

}
