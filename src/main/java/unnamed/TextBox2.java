/*
 * A scrollable text screen. The text is wrapped into lines against the box bounds and font, the
 * line count sets how far it can scroll, and paint draws only the rows that fit, starting from the
 * offset. The constructor and setBounds rerun the wrap. Key presses close the box or scroll it by
 * one line.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

public class TextBox2 extends Screen {
    /**
     * 0xFFFFFF, white, in the RGB form Graphics.setColor takes.
     */
    private int color = 16777215;

    private int scrollOffset;
    private int maxScroll;
    private int textX;
    private int textY;
    private int maxWidth;
    private int maxHeight;
    private Font font;
    private Vector lines;
    private boolean scrollable;
    private String title;
    private String text;

    static {
        CalraRel.classLoaded("bq");
    }

    public TextBox2(String title, String text, Image image) {
        this.title = title;
        this.text = new String(text);
        setFont((Font)null);
        this.lines = new Vector();
        this.maxWidth = getWidth();
        this.maxHeight = getHeight();
        wrapText();
        setBackground(image);
        setBackgroundVisible(true);
    }

    public void setBounds(int x, int y, int width, int height) {
        this.textX = x;
        this.textY = y;
        this.maxWidth = width;
        this.maxHeight = height;
        wrapText();
    }

    public void setFont(Font font) {
        this.font = font;
        try {
            // The default font is the system face, plain style, small size. If getFont throws, the
            // field keeps the argument.
            this.font = (font != null) ? font : Font.getFont(0, 0, 8);
        } catch (IllegalArgumentException iae) {}
    }

    // Breaks the text into lines that fit the width: at line breaks where possible, else at spaces.
    public void wrapText() {
        // Empty text returns before the clear, so the previous lines and scroll limits remain.
        if (this.text.length() == 0)
            return;
        this.lines.removeAllElements();
        int pos = 0;
        while (true) {
            String currentLine = "";
            int wrapPos = pos;
            int newLine = this.text.indexOf('\n', wrapPos);
            if (newLine >= 0) {
                String line = this.text.substring(wrapPos, newLine);
                // Widths must be strictly below maxWidth - textX. Example: "ab cd\nef" in a wide
                // box gives "ab cd" and "ef "; word-built lines keep a trailing space.
                if (this.font.stringWidth(line) < this.maxWidth - this.textX) {
                    this.lines.addElement(line);
                    pos = newLine + 1;
                    continue;
                }
            }
            while (true) {
                int space = this.text.indexOf(' ', wrapPos);
                if (space == -1)
                    space = this.text.length();
                // A line break before the next space ends the word there, so an overlong paragraph
                // still stops at its break.
                if (newLine >= 0 && newLine < space)
                    space = newLine;
                String word = this.text.substring(wrapPos, space);
                // A word wider than the box gets a line of its own.
                if (currentLine.length() == 0 || this.font.stringWidth(currentLine + word) < this.maxWidth - this.textX) {
                    wrapPos = space + 1;
                    currentLine = currentLine + word + " ";
                    if (space < this.text.length() && space != newLine)
                        continue;
                    // Reached a line break, so wrapping resumes after it; or the end of the text,
                    // so pos of -1 stops the outer loop.
                    this.lines.addElement(currentLine);
                    pos = (space == newLine) ? wrapPos : -1;
                } else {
                    // The word did not fit, so the line closes without it and the next line starts
                    // at that word.
                    this.lines.addElement(currentLine);
                    pos = wrapPos;
                }
                break;
            }
            if (pos == -1)
                break;
        }
        // Lines that do not fit the height make the box scrollable.
        if (this.lines.size() * this.font.getHeight() > this.maxHeight - this.textY) {
            this.scrollable = true;
            // Example: 10 lines of height 12 in a 100-pixel box with textY 0 give (120 - 100) / 12
            // + 1 = 2, so paint draws 8 lines, 96 pixels.
            this.maxScroll = (this.lines.size() * this.font.getHeight() - this.maxHeight + this.textY) / this.font.getHeight() + 1;
        } else {
            this.scrollable = false;
            this.maxScroll = 0;
        }
        // Keeps the offset within range after a rewrap shortens the text.
        if (this.scrollOffset > this.maxScroll)
            this.scrollOffset = this.maxScroll;
    }

    public void setScroll(int newValue) {
        // Accepts only 0 to maxScroll - 1, while scrollBy clamps to 0 through maxScroll.
        if (newValue >= 0 && newValue < this.maxScroll)
            this.scrollOffset = newValue;
    }

    public void scrollBy(int amount) {
        this.scrollOffset += amount;
        if (this.scrollOffset < 0)
            this.scrollOffset = 0;
        if (this.scrollOffset > this.maxScroll)
            this.scrollOffset = this.maxScroll;
    }

    public void paint(Graphics g) {
        super.paint(g);
        g.setColor(this.color);
        g.setFont(this.font);
        // Draws lines.size() - maxScroll rows from the offset, each one font height lower,
        // anchored top-left.
        for (int i = this.scrollOffset; i < this.lines.size() + this.scrollOffset - this.maxScroll; i++)
            g.drawString((String)this.lines.elementAt(i), this.textX, this.textY + this.font.getHeight() * (i - this.scrollOffset),
                    20);
    }

    /**
     * The first five codes close the box. -2 or 56 scrolls one line down and -1 or 50 one line up,
     * only when the box is scrollable. 50, 53 and 56 are the MIDP codes for number keys 2, 5 and
     * 8.
     */
    public void KEYPRESSED(int code) {
        switch (code) {
            case -7:
            case -6:
            case -5:
            case 8:
            case 53:
                setActive(false);
                break;
            case -2:
            case 56:
                if (this.scrollable)
                    scrollBy(1);
                break;
            case -1:
            case 50:
                if (this.scrollable)
                    scrollBy(-1);
                break;
        }
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("bq");
    }

    public static void staticSuperCleaningRoutine() {}
}
