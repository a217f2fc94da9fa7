import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// ================================================================
// EquipmentList — the menu and shop list: rows of BattleUnit.actionData entries
// ================================================================
// Cell 0 of a row is the entry's offset in actionData (id * 9), read back by getSelectedCell.
public final class EquipmentList extends ScrollingTextList {

    boolean plainMode;

    public EquipmentList(int maxItems, SpriteFrames sheet, TextLayout style, Font font) {
        super(maxItems, 1, font);
    }

    /**
     * Adds the entry at actionRow: count > 0 is a bag count, 0 equipped, -1 the shop price and
     * -2 the skill's mana cost.
     */
    public void setSlotInfo(int actionRow, int count) {
    }

    protected void paintItem(int index, Graphics g, int x, int y, int align, boolean selected) {
        super.paintItem(index, g, x, y, align, selected);
    }
}
