/*
 * A labelled button that cycles through a fixed array of option strings. It draws its inherited
 * text followed by the current option, with a one-pixel shadow. next and setIndex change which
 * option is shown, and getWidth measures the same combined string.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;

public class CyclingText extends ButtonItem {
    private String[] options;

    private int index;

    static {
        CalraRel.classLoaded("bt");
    }

    public CyclingText() {}

    public CyclingText(String label, String[] options) {
        this.text = label;
        this.options = options;
        this.index = 0;
    }

    /**
     * Advances and wraps to 0 after the last option; with three options, index 2 becomes 0. An
     * empty array fails on the read.
     */
    public String next() {
        this.index++;
        if (this.index > this.options.length - 1)
            this.index = 0;
        return this.options[this.index];
    }

    /**
     * Out-of-range values are ignored, so the current option stays.
     */
    public void setIndex(int index) {
        if (index >= 0 && index < this.options.length)
            this.index = index;
    }

    public int getIndex() {
        return this.index;
    }

    public int getWidth(Font font) {
        if (font == null)
            return Font.getDefaultFont().stringWidth(String.valueOf(String.valueOf(this.text)).concat(String.valueOf(String.valueOf(this.options[this.index]))));
        return font.stringWidth(String.valueOf(String.valueOf(this.text)).concat(String.valueOf(String.valueOf(this.options[this.index]))));
    }

    public void paint(Graphics g) {
        String s = String.valueOf(String.valueOf(this.text)).concat(String.valueOf(String.valueOf(this.options[this.index])));
        g.setColor(this.selected ? this.selectedShadowColor : this.shadowColor);
        // Anchor 20 is Graphics.TOP | LEFT. The shadow is drawn first so the text lands over it.
        g.drawString(s, this.positionX + 1, this.positionY + 1, 20);
        g.setColor(this.selected ? this.selectedTextColor : this.textColor);
        g.drawString(s, this.positionX, this.positionY, 20);
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("bt");
    }

    public static void staticSuperCleaningRoutine() {}
}
