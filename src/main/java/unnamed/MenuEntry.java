/*
 * Contract for menu rows: text, painting, focusability and key handling.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public interface MenuEntry {
    void setText(String text);

    void paint(Graphics graphics, int y, int x);

    boolean isFocusable();

    void handleKey(int action);
}
