package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

/**
 * A menu page: a title (and an optional picture above it), its MenuEntry rows, the page it was
 * opened from, and a selection that moves over the focusable rows only. Key actions go to the
 * selected row: 1 select, 2 right, 3 left.
 */
public class ItemGroup {
    private final String title;
    private final Image picture;
    private ItemGroup parent;
    private final Vector rows = new Vector();
    int selected = -1;

    static {
        CalraRel.classLoaded("e");
    }

    public ItemGroup(String title, Micro owner, ItemGroup parent, Image picture) {
        this.title = title;
        this.parent = parent;
        this.picture = picture;
    }

    /** The first focusable row added is selected. */
    public void addItem(MenuEntry row) {
        rows.addElement(row);
        if (selected < 0 && row.isFocusable()) {
            selected = rows.size() - 1;
        }
    }

    public void setParent(ItemGroup parent) {
        this.parent = parent;
    }

    public ItemGroup getParent() {
        return parent;
    }

    /** Moves the selection by one focusable row, down for 1 and up for -1, wrapping round. */
    public void move(int dir) {
        int n = rows.size();
        for (int i = 1; i <= n && selected >= 0; i++) {
            int j = ((selected + dir * i) % n + n) % n;
            if (((MenuEntry) rows.elementAt(j)).isFocusable()) {
                selected = j;
                return;
            }
        }
    }

    public void handleKey(int action) {
        if (selected >= 0) {
            ((MenuEntry) rows.elementAt(selected)).handleKey(action);
        }
    }

    /**
     * A frame in the middle of the screen, open so that the ride behind shows through: the title,
     * then a line a row.
     */
    public void paint(Graphics g, int width, int height) {
        int line = g.getFont().getHeight() + 2;
        int top = (height - (rows.size() + 1) * line - 6) / 2;
        g.setColor(0, 0, 0);
        g.drawRect(4, top, width - 9, (rows.size() + 1) * line + 5);
        if (picture != null) {
            g.drawImage(picture, width / 2, top, Graphics.HCENTER | Graphics.BOTTOM);
        }
        g.drawString(title, width / 2, top + 3, Graphics.HCENTER | Graphics.TOP);
        for (int i = 0; i < rows.size(); i++) {
            int y = top + 3 + (i + 1) * line;
            if (i == selected) {
                g.setColor(190, 210, 255);
                g.fillRect(6, y - 1, width - 12, line);
            }
            g.setColor(0, 0, 0);
            ((MenuEntry) rows.elementAt(i)).paint(g, y, 10);
        }
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("e");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
