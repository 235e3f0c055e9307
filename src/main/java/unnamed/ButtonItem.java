/*
 * A menu entry that draws one line of text with a one-pixel drop shadow, taking its text and
 * shadow colors from the inherited selected flag, and measures itself with a given font or the
 * default font when none is given.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;

public class ButtonItem extends MenuItem3
{
  static
  {
    CalraRel.classLoaded("bp");
  }

  public String text;
  public int textColor=0x3CE30E;
  public int selectedTextColor=0xB4FF00;
  public int shadowColor=0x999999;
  public int selectedShadowColor=0x9E9E9E;
  
  public ButtonItem()
  {}
  
  public ButtonItem(String name)
  {
    // new String(name) throws NullPointerException on a null name, so this constructor needs a
    // non-null label.
    text=new String(name);
  }
  
  public void setTextColors(int color, int selectedColor)
  {
    textColor=color;
    selectedTextColor=selectedColor;
  }
  
  public void setShadowColors(int shadow,int selectedShadow)
  {
    shadowColor=shadow;
    selectedShadowColor=selectedShadow;
  }
  

  
  /**
   * Height depends only on the font, not on the text, and a null font falls back to
   * Font.getDefaultFont().
   */
  public int getHeight(Font defaultFont)
  {
    if(defaultFont==null)
    {
      return Font.getDefaultFont().getHeight();
    }
    else
      return defaultFont.getHeight();
  }

  public int getWidth(Font defaultFont)
  {
    if(defaultFont==null)
    {
      return Font.getDefaultFont().stringWidth(text);
    }
    else
      return defaultFont.stringWidth(text);
  }
  
  public void paint(Graphics g)
  {
    if(super.selected==false)
      g.setColor(shadowColor);
    else
      g.setColor(selectedShadowColor);
    // The shadow is drawn first at (x+1, y+1) so the text drawn next at (x, y) covers all of it
    // but its lower-right edge.
    g.drawString(text,positionX+1,positionY+1,Graphics.TOP|Graphics.LEFT);
    if(super.selected==false)
      g.setColor(textColor);
    else
      g.setColor(selectedTextColor);
      
    g.drawString(text,positionX,positionY,Graphics.TOP|Graphics.LEFT);
  }

  public static void staticClinitSuperClone()
  {
    CalraRel.classLoaded("bp");
  }

  public static void staticSuperCleaningRoutine()
  {
  }

}
