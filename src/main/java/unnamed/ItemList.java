/*
 * A screen that holds MenuItem3 entries and one selected index, places the items by alignment and
 * even vertical spacing, and paints them over the inherited background. Callers add items and set
 * margins, then call layoutItems. While items are visible, paint copies the selected index into
 * every item's selected flag on each call.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

public class ItemList extends Screen {
    public static final int ALIGN_LEFT = 0;
    public static final int ALIGN_RIGHT = 1;
    public static final int ALIGN_CENTER = 2;
    private Vector items;
    private int selected;
    private int width;
    private int height;
    private Font font;
    private int marginLeft;
    private int marginBottom;
    private int marginTop;
    private int marginRight;

    static {
        CalraRel.classLoaded("bu");
    }

    public ItemList() {
        this.width = getWidth();
        this.height = getHeight();
        this.items = new Vector();
        this.selected = 0;
        setBackgroundVisible(true);
        this.itemsVisible = true;
    }

    public ItemList(Image img) {
        setBackground(img);
        this.width = getWidth();
        this.height = getHeight();
        this.items = new Vector();
        this.selected = 0;
        setBackgroundVisible(true);
        this.itemsVisible = true;
    }
    private boolean itemsVisible;
    public void setItemsVisible(boolean itemsVisible) {
        this.itemsVisible = itemsVisible;
    }

    public boolean isItemsVisible() {
        return this.itemsVisible;
    }

    public void addItem(MenuItem3 item) {
        this.items.addElement(item);
    }

    public void clearItems() {
        this.items.removeAllElements();
    }

    public Vector getItems() {
        return this.items;
    }

    public int getSelected() {
        return this.selected;
    }

    // Moves the selection, wrapping around at both ends.
    public void moveSelection(int direction) {
        // Overshoot jumps to the far end rather than wrapping by modulo: with 3 items, index 0
        // moved by -5 becomes 2. On an empty list a step down leaves -1.
        this.selected += direction;
        if (this.selected < 0)
            this.selected = this.items.size() - 1;
        if (this.selected >= this.items.size())
            this.selected = 0;
    }

    public void setMargins(int left, int top, int right, int bottom) {
        this.marginLeft = left;
        this.marginTop = top;
        this.marginRight = right;
        this.marginBottom = bottom;
    }

    /**
     * Has no bounds check; an out-of-range index makes paint highlight no item.
     */
    public void setSelected(int i) {
        this.selected = i;
    }

    public void centerItems() {
        layoutItems(2);
    }

    // Aligns the items horizontally and spreads them evenly over the height between the margins.
    public void layoutItems(int alignmode) {
        int maxheight = 0;
        int totalheight = 0;
        int maxwidth = 0;
        for (int i = 0; i < this.items.size(); i++) {
            MenuItem3 mi = (MenuItem3)this.items.elementAt(i);
            int twidth = mi.getWidth(this.font);
            int theight = mi.getHeight(this.font);
            int xpos = 0;
            // Mode 0 uses the left margin, 2 centres and 1 right-aligns; any other value puts
            // items at x 0.
            if (alignmode == 0)
                xpos = this.marginLeft;
            if (alignmode == 2)
                xpos = (getWidth() - twidth) / 2;
            if (alignmode == 1)
                xpos = getWidth() - twidth - this.marginRight;
            mi.setPositionX(xpos);
        }

        int avheight = getHeight() - this.marginTop - this.marginBottom - totalheight;
        // Each item gets an equal slot, and an empty list divides by zero. Example: height 200,
        // margins 10 and 10, 4 items give a slot of 45 and an offset of 0, so a 15-pixel item at
        // index 1 sits at 10 + 45 + 15 = 70.
        int variance = avheight / this.items.size();
        // Half of the leftover pixels go above the first slot, keeping the block centred.
        int yoffset = avheight % this.items.size() / 2;
        for (int j = 0; j < this.items.size(); j++) {
            MenuItem3 mi = (MenuItem3)this.items.elementAt(j);
            int actualheight = mi.getHeight(this.font);
            // An item shorter than its slot is centred in it; a taller one starts at the slot top.
            mi.setPositionY(yoffset + this.marginTop + variance * j + ((variance > actualheight) ? ((variance - actualheight) / 2) : 0));
        }
    }

    public void paint(Graphics g) {
        super.paint(g);
        if (this.font != null)
            g.setFont(this.font);
        if (this.itemsVisible)
            for (int i = 0; i < this.items.size(); i++) {
                MenuItem3 menuItem = (MenuItem3)this.items.elementAt(i);
                if (i == this.selected) {
                    menuItem.setSelected(true);
                } else {
                    menuItem.setSelected(false);
                }
                menuItem.paint(g);
            }
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("bu");
    }

    public static void staticSuperCleaningRoutine() {}
}
