/*
 * Base canvas for the menu's screens: paint draws an optional background image, or black without
 * one, with a translucent dark shade over the image when shaded is set. The active flag lets an
 * owning screen see when this one has finished.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import calrarel.CalraRel;
import calrarel.misc.PublicKeys;

/**
 * Base full-screen canvas. Raw key events go to the CalraRel global handlers, and the __ methods
 * pass them on to FullCanvas. Subclasses react through KEYPRESSED.
 */
public class Screen extends FullCanvas implements PublicKeys
{
  static
  {
    CalraRel.classLoaded("bn");
  }

  public Image background;
  public boolean shaded;
  public boolean backgroundVisible;
  /**
   * A sub-screen clears this when it is done, and MenuScreen polls isActive after each forwarded
   * key to return to the menu.
   */
  public boolean active;
  public void setActive(boolean flag)
  {
    active=flag;
  }
  public boolean isActive()
  {
    return active;
  }
  
  public void setBackgroundVisible(boolean flag)
  {
    backgroundVisible=flag;
  }
  
  public void setShaded(boolean flag)
  {
    shaded=flag;
  }
  
  public void setBackground(Image img)
  {
    background=img;
  }
  
  public void paint(Graphics g)
  {
    // With backgroundVisible false nothing is drawn here, which leaves the whole canvas to the
    // subclass.
    if(backgroundVisible)
    {
      if(background==null)
      {
        g.setColor(0);
        g.fillRect(0,0,getWidth(),getHeight());
      }
      else
      {
        g.drawImage(background,0,0, Graphics.TOP|Graphics.LEFT);
        if(shaded)
        {
          DirectGraphics dg=DirectUtils.getDirectGraphics(g);
          
          // The four corners of the canvas, so the shade covers the full screen.
          int[] xPoints={0,getWidth(),getWidth(),0};
          int[] yPoints={0,0,getHeight(),getHeight()};
          // Alpha 0x8F is 143 of 255, about 56% opacity, so the image stays visible but darkened.
          dg.setARGBColor(0x8F000000);
          dg.fillPolygon(xPoints,0, yPoints,0, 4,0x8F000000);
        }
      }
    }
  }

  
  public void KEYPRESSED(int key)
  {
  }

  public static void staticClinitSuperClone()
  {
    CalraRel.classLoaded("bn");
  }

  public void keyPressed(int keyCode)
  {
    CalraRel.globalKeyPressed(this,keyCode);
  }

  public void __keyPressed(int k)
  {
    super.__keyPressed(k);
  }

  public void keyRepeated(int keyCode)
  {
    CalraRel.globalKeyRepeated(this,keyCode);
  }

  public void __keyRepeated(int k)
  {
    super.__keyRepeated(k);
  }

  public void keyReleased(int keyCode)
  {
    CalraRel.globalKeyReleased(this,keyCode);
  }

  public void __keyReleased(int k)
  {
    super.__keyReleased(k);
  }

  public static void staticSuperCleaningRoutine()
  {
  }
}
