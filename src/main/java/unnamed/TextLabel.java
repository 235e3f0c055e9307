/*
 * A non-focusable menu row that draws one line of text, in its own font or in the shared default
 * font when none is set. It can also draw a sprite at the row's left. paint restores the caller's
 * font afterwards. wrapText splits a string into such labels, measuring with the shared default
 * font. setDefaultFont must therefore be called before wrapText, getBaseline or paint.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;

public class TextLabel implements MenuEntry {
    private String text;
    private static Font defaultFont;
    private Font font;
    private int textX = 0;
    /**
     * wrapText uses wrapWidth minus a 25-pixel margin as its line limit; the default of 100 gives
     * 75.
     */
    private static int wrapWidth = 100;
    private static int wrapHeight = 100;
    private boolean hasIcon;
    private int iconIndex;
    private Micro owner;

    public TextLabel(String text, Micro owner) {
        this.text = text;
        this.owner = owner;
        this.hasIcon = false;
        this.iconIndex = 0;
        this.font = null;
    }

    public static int getBaseline() {
        return defaultFont.getBaselinePosition();
    }

    public void setFont(Font font) {
        this.font = font;
    }

    public static void setDefaultFont(Font font) {
        defaultFont = font;
    }

    public static void setWrapSize(int w, int h) {
        wrapWidth = w;
        wrapHeight = h;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean isFocusable() {
        return false;
    }

    public void handleKey(int action) {
    }

    public void paint(Graphics g, int y, int offsetX) {
        Font previousFont = g.getFont();
        g.setFont(defaultFont);
        if (this.font != null) {
            g.setFont(this.font);
        }
        g.drawString(this.text, offsetX + this.textX, y, 20);
        if (this.hasIcon) {
            // The sprite is drawn at offsetX, without the setX shift applied to the text.
            this.owner.sprites.draw(g, this.iconIndex, offsetX, y);
        }
        g.setFont(previousFont);
    }

    // Splits the text into labels at spaces so each line fits the wrap width
    public static TextLabel[] wrapText(String s, Micro owner) {
        int start = 0;
        int end = 0;
        int margin = 25;
        Vector vector = new Vector();
        while (start < s.length()) {
            int indexOf;
            end = start;
            if ((indexOf = s.indexOf(" ", start)) == -1) {
                end = indexOf = s.length();
            }
            // Adds whole words while the text up to the next space stays under the limit, and each
            // line keeps its trailing space. When no space is left, the rest of the string joins
            // the line if it fits.
            while (end < s.length()
                    && defaultFont.substringWidth(s, start, indexOf - start) < wrapWidth - margin) {
                end = indexOf + 1;
                if ((indexOf = s.indexOf(" ", indexOf + 1)) != -1) {
                    continue;
                }
                if (defaultFont.substringWidth(s, start, s.length() - 1 - start) <= wrapWidth - margin) {
                    end = s.length();
                }
                break;
            }
            // A first word wider than the limit still becomes a line of its own, so the loop
            // always advances.
            if (end <= start) {
                end = indexOf + 1;
            }
            vector.addElement(new TextLabel(s.substring(start, end), owner));
            // The next line starts where this one ended. An empty string yields no labels.
            start = ++end - 1;
        }
        TextLabel[] labels = new TextLabel[vector.size()];
        vector.copyInto(labels);
        return labels;
    }

    public void setX(int x) {
        this.textX = x;
    }

    public void setIcon(boolean hasIcon, int iconIndex) {
        this.hasIcon = hasIcon;
        this.iconIndex = iconIndex;
    }

    static {
        CalraRel.classLoaded("h");
        wrapWidth = 100;
        wrapHeight = 100;
    }
    public static void staticClinitSuperClone(){CalraRel.classLoaded("h");wrapWidth=100;wrapHeight=100;}

    public static void staticSuperCleaningRoutine(){defaultFont=null;wrapWidth=0;wrapHeight=0;}
}
