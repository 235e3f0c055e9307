/*
 * A menu row that is either a plain leaf label or an option row showing a label, a colon and the
 * chosen option's text. A non-toggle option row builds an ItemGroup with one leaf child per option
 * and acts as those children's listener. When a child is chosen, the row takes that child's index,
 * asks its own listener to return to parentContainer, and passes itself on to that listener.
 * Toggle rows keep a two-state index and have no children. Options past lastIndex are marked with
 * sprite 8.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;

public class MenuItem implements MenuEntry, GameListener {
    /**
     * For option rows this is never null after construction, because a null list becomes one empty
     * string.
     */
    private String[] items;
    protected int selectedIndex;
    /**
     * The highest option index shown unmarked; options above it are drawn with sprite 8.
     */
    private int lastIndex;
    protected String label;
    private GameListener listener;
    private ItemGroup childContainer = null;
    private ItemGroup parentContainer = null;
    private boolean selectable;
    /**
     * Set by action 1 on a non-toggle option row and cleared by consumePending.
     */
    private boolean pendingSelect = false;
    private String displayText;
    private Micro owner = null;
    private MenuItem[] children = null;
    private boolean highlighted;
    private boolean iconOn;
    private boolean leaf;

    static {
        CalraRel.classLoaded("g");
    }

    public MenuItem(String label, int selectedIndex, GameListener listener, String[] items,
            boolean selectable, Micro owner, ItemGroup parentContainer, boolean leaf) {
        this.owner = owner;
        // A leaf keeps only its label, listener and owner, starting unhighlighted with the icon
        // flag on. It has no items and no children.
        if (leaf) {
            this.leaf = true;
            this.label = label;
            this.listener = listener;
            this.iconOn = true;
            this.highlighted = false;
            return;
        }
        this.leaf = false;
        // Non-leaf labels get a trailing colon, both here and in setText.
        this.label = new StringBuffer().append(label).append(":").toString();
        this.selectedIndex = selectedIndex;
        this.listener = listener;
        this.items = items;
        if (this.items == null) {
            this.items = new String[] { "" };
        }
        this.lastIndex = this.items.length - 1;
        this.selectable = selectable;
        // Wraps an out-of-range index: with three options, 5 becomes 0 and -1 becomes 2.
        setSelectedIndex(selectedIndex);
        // Selectable rows are two-state toggles where index 1 shows the off text and any other the
        // on text; they never build children. A toggle keeps its own 0/1 state, whatever the
        // option list holds.
        if (selectable) {
            this.selectedIndex = selectedIndex == 1 ? 1 : 0;
            if (this.selectedIndex == 1) {
                this.displayText = "\u0412\u044b\u043a\u043b";
                return;
            }
            this.displayText = "\u0412\u043a\u043b";
            return;
        }
        // Only non-toggle option rows get this far, so only they get a parent container and
        // children. For other rows, getCurrent and getChildren return null.
        this.parentContainer = parentContainer;
        updateText();
        buildChildren();
    }

    public void setHighlight(boolean highlighted, boolean iconOn) {
        this.highlighted = highlighted;
        this.iconOn = iconOn;
    }

    /**
     * Clamps both indices to the new list; for example, index 4 with a new list of 3 becomes 2.
     * The list needs at least one entry so that updateText can find a text.
     */
    public void setOptions(String[] items) {
        this.items = items;
        if (this.selectedIndex > this.items.length - 1) {
            this.selectedIndex = this.items.length - 1;
        }
        if (this.lastIndex > this.items.length - 1) {
            this.lastIndex = this.items.length - 1;
        }
        updateText();
        buildChildren();
    }

    public void buildChildren() {
        // Each call builds a new container and new leaf children, replacing the old ones. Every
        // child reports back to this row.
        this.childContainer = new ItemGroup(this.label, this.owner, this.parentContainer, null);
        this.children = new MenuItem[this.items.length];
        for (int i = 0; i < this.children.length; i++) {
            // Children past lastIndex start highlighted with the sprite on; setLastIndex updates
            // these marks later.
            if (i > this.lastIndex) {
                this.children[i] = new MenuItem(this.items[i], 0, this, null, false, this.owner,
                        this.parentContainer, true);
                this.children[i].setHighlight(true, true);
            } else {
                this.children[i] = new MenuItem(this.items[i], 0, this, null, false, this.owner,
                        this.parentContainer, true);
            }
            this.childContainer.addItem(this.children[i]);
        }
    }

    public void setParentContainer(ItemGroup parentContainer) {
        this.parentContainer = parentContainer;
    }

    public void setCurrent(ItemGroup g, boolean back) {
    }

    public void setText(String label) {
        if (this.leaf) {
            this.label = label;
            return;
        }
        this.label = new StringBuffer().append(label).append(":").toString();
    }

    public boolean isFocusable() {
        return true;
    }

    public void handleKey(int action) {
        // Action 1 on a leaf passes the leaf to its listener, which for option children is the
        // owning row. Other actions on a leaf do nothing.
        if (this.leaf) {
            if (action == 1) {
                this.listener.addListener(this);
                return;
            }
        } else {
            switch (action) {
                // A toggle cycles 0, 1, 0 and reports. A non-toggle option row marks a pending
                // select and reports, leaving its index alone.
                case 1:
                    if (this.selectable) {
                        this.selectedIndex++;
                        if (this.selectedIndex > 1) {
                            this.selectedIndex = 0;
                        }
                        if (this.selectedIndex == 1) {
                            this.displayText = "\u0412\u044b\u043a\u043b";
                        } else {
                            this.displayText = "\u0412\u043a\u043b";
                        }
                        this.listener.addListener(this);
                        return;
                    }
                    this.pendingSelect = true;
                    this.listener.addListener(this);
                    return;
                // Toggles go to 0, and option rows step up by one. Stepping past the last option
                // clamps back without reporting; for example, with three options at index 2 the
                // index stays 2 and the listener is not called.
                case 2:
                    if (this.selectable) {
                        if (this.selectedIndex == 1) {
                            this.selectedIndex = 0;
                            this.displayText = "\u0412\u043a\u043b";
                            this.listener.addListener(this);
                        }
                        return;
                    }
                    this.selectedIndex++;
                    if (this.selectedIndex > this.items.length - 1) {
                        this.selectedIndex = this.items.length - 1;
                    } else {
                        this.listener.addListener(this);
                    }
                    updateText();
                    return;
                // Toggles go to 1, and option rows step down by one. At 0 the index stays and
                // nothing is reported.
                case 3:
                    if (this.selectable) {
                        if (this.selectedIndex == 0) {
                            this.selectedIndex = 1;
                            this.displayText = "\u0412\u044b\u043a\u043b";
                            this.listener.addListener(this);
                        }
                        return;
                    }
                    this.selectedIndex--;
                    if (this.selectedIndex < 0) {
                        this.selectedIndex = 0;
                    } else {
                        updateText();
                        this.listener.addListener(this);
                    }
                    updateText();
                    break;
                default:
                    break;
            }
        }
    }

    private void updateText() {
        this.displayText = this.items[this.selectedIndex];
    }

    public void paint(Graphics g, int y, int offsetX) {
        if (this.leaf) {
            if (!this.highlighted) {
                // Anchor 20 is Graphics.TOP | Graphics.LEFT, so y is the top of the text.
                g.drawString(this.label, offsetX, y, 20);
                return;
            }
            // A highlighted leaf shifts its text right by the sprite width plus 3. It then draws
            // sprite 8, or sprite 9 when iconOn is false, centred on the font height.
            g.drawString(this.label, offsetX + Pen.iconWidths[8] + 3, y, 20);
            if (this.iconOn) {
                this.owner.sprites.draw(g, 8, offsetX,
                        y - Pen.iconHeights[8] / 2 + g.getFont().getHeight() / 2);
                return;
            }
            this.owner.sprites.draw(g, 9, offsetX,
                    y - Pen.iconHeights[9] / 2 + g.getFont().getHeight() / 2);
            return;
        }
        int currentX = offsetX;
        g.drawString(this.label, currentX, y, 20);
        int nextX = currentX + g.getFont().stringWidth(this.label);
        // The marker appears only on non-toggle rows whose selection lies past lastIndex. The
        // option text then starts after the marker plus 2 pixels.
        if (this.selectedIndex > this.lastIndex && !this.selectable) {
            this.owner.sprites.draw(g, 8, nextX + 1, y - Pen.iconHeights[8] / 2 + g.getFont().getHeight() / 2);
            nextX += Pen.iconWidths[8] + 1;
        }
        nextX += 2;
        g.drawString(this.displayText, nextX, y, 20);
    }

    public void setLastIndex(int index) {
        this.lastIndex = index;
        if (this.lastIndex > this.items.length - 1) {
            this.lastIndex = this.items.length - 1;
        }
        if (this.childContainer != null) {
            // Re-marks every child: those past index are highlighted with the sprite on, and the
            // rest are plain.
            for (int i = 0; i < this.children.length; i++) {
                if (i > index) {
                    this.children[i].setHighlight(true, true);
                } else {
                    this.children[i].setHighlight(false, false);
                }
            }
        }
    }

    public int getMaxIndex() {
        return this.items.length - 1;
    }

    public int getLastIndex() {
        return this.lastIndex;
    }

    public String[] getOptions() {
        return this.items;
    }

    public void setSelectedIndex(int index) {
        this.selectedIndex = index;
        if (this.selectedIndex > this.items.length - 1) {
            this.selectedIndex = 0;
        }
        if (this.selectedIndex < 0) {
            this.selectedIndex = this.items.length - 1;
        }
        updateText();
    }

    public int getSelectedIndex() {
        return this.selectedIndex;
    }

    public ItemGroup getCurrent() {
        return this.childContainer;
    }

    public void advance() {
    }

    /**
     * A child leaf calls this when chosen, and the row finds that child's index by identity. A
     * caller that is not one of the children leaves the index unchanged, but still triggers the
     * return and the report.
     */
    public void addListener(MenuEntry item) {
        for (int i = 0; i < this.children.length; i++) {
            if (item == this.children[i]) {
                this.selectedIndex = i;
                updateText();
                break;
            }
        }
        this.listener.setCurrent(this.parentContainer, true);
        this.listener.addListener(this);
    }

    public MenuItem[] getChildren() {
        return this.children;
    }

    public boolean consumePending() {
        // Returns true once per pending select, then false until the next action 1.
        if (this.pendingSelect) {
            this.pendingSelect = false;
            return true;
        }
        return this.pendingSelect;
    }
    public static void staticClinitSuperClone(){CalraRel.classLoaded("g");}

    public static void staticSuperCleaningRoutine(){}
}
