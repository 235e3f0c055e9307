package unnamed;

import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;

public abstract class Obstacle
{
  static
  {
    CalraRel.classLoaded("bm");
  }

  public Triplet[] points;
  public Outline[] polygons;
  public int color;
  // selected: solid, so deadly to hit and destroyed by a flash (the fuel tank is not); hidden:
  // destroyed by a flash, type counting its frames since. visible is set but read nowhere.
  public boolean visible;
  public boolean hidden=false;
  public boolean selected=true;
  public byte type;
  
  public void update()
  {}
    
  /**
   * Drawing stops at the first null polygon or polygon without vertices; any later slots are
   * skipped.
   */
  public void render(Graphics g,DirectGraphics dg,RoadProjector projector)
  {
    //draw polygons up to the first empty slot
    for(short i=0;i<polygons.length&&polygons[i]!=null&&polygons[i].vertices!=null;i++)
    {
      projector.fillSegment(g,dg,polygons[i]);
    }
  }

  public abstract void build();

  /**
   * build() runs inside this constructor, before the subclass's own field initializers have run.
   */
  public Obstacle()
  {
     visible=true;
    build();
  }
  
  /**
   * Every polygon gets the brightened obstacle colour. A null slot ends the loop early, and
   * earlier polygons stay updated.
   */
  public void applyShade()
  {
    try
    {
      for(int i=0;i<polygons.length;i++)
      {
        polygons[i].setColor(ColorUtil.brighten(color));
      }
    }
    catch(NullPointerException e){}
    catch(ArrayIndexOutOfBoundsException e){}
  }
  
  public abstract void setTransform(int a,int b,int c,int d,int e,int f);
  
  /**
   * The offsets are added to each point's red, green and blue fields, in that order.
   */
  public void translate(int x,int y,int z)
  {
    for(int i=0;i<points.length;i++)
    {
      points[i].red+=x;
      points[i].green+=y;
      points[i].blue+=z;
    }
  }

  public static void staticClinitSuperClone()
  {
    CalraRel.classLoaded("bm");
  }

  public static void staticSuperCleaningRoutine()
  {
  }
}
