package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;

// A base class for menu items
// All the shared data and logic should be here
public abstract class MenuItem3 {
  public int positionX;
  public int positionY;
  public boolean selected = false;

  static {
    CalraRel.classLoaded("r");
  }

  public void setSelected(boolean selected) {
    this.selected = selected;
  }

  public void setPositionX(int x) {
    this.positionX = x;
  }

  public void setPositionY(int y) {
    this.positionY = y;
  }

  // Child classes should implement this to draw themselves
  public abstract void paint(Graphics g);

  // Child classes should implement this to return their height
  // They might use the font for calculation
  public abstract int getHeight(Font font);

  // Child classes should implement this to return their width
  // They might use the font for calculation
  public abstract int getWidth(Font font);

  /**
   * Reports the class as loaded again, matching the static initializer.
   */
  public static void staticClinitSuperClone() {
    CalraRel.classLoaded("r");
  }

  public static void staticSuperCleaningRoutine() {
  }
}
