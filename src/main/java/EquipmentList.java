import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// ================================================================
// EquipmentList — the menu and shop list: rows of BattleUnit.actionData entries
// ================================================================
// Cell 0 of a row is the entry's offset in actionData (id * 9), read back by getSelectedCell.
// A row is one unwrapped line: the entry's name on the left and, on the right, its count ("x3"),
// the equipped mark, the shop price or the skill's mana cost. In plainMode (the quest, help,
// about and stage intro pages) the list draws its items as a plain ScrollingTextList.
public final class EquipmentList extends ScrollingTextList {

    private static final String EQUIPPED = "E";
    private static final int BAR_COLOR = 0x854F22;

    boolean plainMode;

    private final SpriteFrames sheet;
    private final TextLayout style;
    // The row's text is also given to addItem (name, a space, the detail), but the parts are kept
    // apart so paintItem can place them without building strings every frame.
    private final String[] names;
    private final String[] details;
    private final int[] pointer = new int[4];

    public EquipmentList(int maxItems, SpriteFrames sheet, TextLayout style, Font font) {
        super(maxItems, 1, font);
        this.sheet = sheet;
        this.style = style;
        names = new String[maxItems];
        details = new String[maxItems];
    }

    /**
     * Adds the entry at actionRow: count > 0 is a bag count, 0 equipped, -1 the shop price and
     * -2 the skill's mana cost.
     */
    public void setSlotInfo(int actionRow, int count) {
        String name = GameCanvas.itemName(actionRow);
        String detail;
        if (count > 0) {
            // A bag count of 3 shows as "x3".
            detail = new StringBuffer("x").append(count).toString();
        } else if (count == 0) {
            detail = EQUIPPED;
        } else {
            // The price and the mana cost share field 7 of the entry.
            detail = String.valueOf(BattleUnit.actionData[actionRow + 7]);
        }
        // Mode 1 keeps a row on one line whatever its width.
        char mode = wrapMode;
        wrapMode = 1;
        int index = addItem(new StringBuffer(name).append(' ').append(detail).toString());
        // Restored so later addItem calls, such as the plain pages, wrap as before.
        wrapMode = mode;
        // Indexed by addItem's return value, so these arrays stay in step with items.
        names[index] = name;
        details[index] = detail;
        setCell(index, 0, actionRow);
    }

    protected void paintItem(int index, Graphics g, int x, int y, int align, boolean selected) {
        // A row added by plain addItem has no name and is drawn as ordinary text.
        if (plainMode || names[index] == null) {
            super.paintItem(index, g, x, y, align, selected);
            return;
        }
        // The scroll bar's width stays free on the right.
        int w = width - barWidth;
        int h = items[index][0];
        int mid = y + (h >> 1);
        // Taken for every row, not only the selected one, so all names start at the same x.
        sheet.computeFrameBounds(pointer, 40);
        if (selected) {
            g.setColor(BAR_COLOR);
            g.fillRect(x, y, w, h);
            sheet.drawSequence(g, 40, x + 2 - pointer[0], mid - (pointer[3] >> 1) - pointer[1], false);
        }
        // Graphics.LEFT | Graphics.VCENTER and Graphics.RIGHT | Graphics.VCENTER.
        style.drawText(names[index], g, x + pointer[2] + 4, mid, 6);
        style.drawText(details[index], g, x + w - 4, mid, 10);
    }
}
