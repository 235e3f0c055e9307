/*
 * Packs and unpacks 0xRRGGBB colors held in ints, defines named colors built with rgb, and
 * brightens a color by scaling each channel.
 */
package unnamed;

import calrarel.CalraRel;

public final class ColorUtil
{
  public static int white;
  public static int silver;
  public static int gray;
  public static int darkGray;
  public static int black;
  public static int red;
  public static int pink;
  public static int orange;
  public static int yellow;
  public static int green;
  public static int magenta;
  public static int cyan;
  public static int blue;
  
  static
  {
    CalraRel.classLoaded("bl");
    // Named colors are plain static fields computed at class load, and staticClinitSuperClone
    // assigns the same values again.
    white=rgb(255,255,255);
    silver=rgb(192,192,192);
    gray=rgb(128,128,128);
    darkGray=rgb(64,64,64);
    black=rgb(0,0,0);
    
    red=rgb(255,0,0);
    pink=rgb(255,175,175);
    orange=rgb(255,200,000);
    yellow=rgb(255,255,0);
    green=rgb(0,255,0);
    magenta=rgb(255,0,255);
    cyan=rgb(0,255,255);
    blue=rgb(0,0,255);
  }
   
  private ColorUtil()
  {
  }
  
  public static int brighten(int color)
  {
    int r=red(color);
    int g=green(color);
    int b=blue(color);
    // Each channel is multiplied by 1.43 in integer math and clamped: 60 becomes 8580/100 = 85,
    // 200 becomes 286 and is capped at 255, and 0 stays 0, so black never brightens.
    r=Math.min((r*143)/100,255);
    g=Math.min((g*143)/100,255);
    b=Math.min((b*143)/100,255);
    
    // The input's top byte is kept as is, and the three new channels replace the rest.
    return (color&0xFF000000)|(r<<16)|(g<<8)|b;
  }
  
  public static int red(int color)
  {
    return (color>>16)&0xFF;
  }
  
  public static int green(int color)
  {
    return (color>>8)&0xFF;
  }
  
  public static int blue(int color)
  {
    return (color)&0xFF;
  }
  
  public static int rgb(int red,int green,int blue)
  {
    // Masking keeps only the low eight bits, so out-of-range arguments wrap instead of spilling
    // into other channels: 256 becomes 0 and -1 becomes 255.
    red&=0xFF;
    green&=0xFF;
    blue&=0xFF;
    return (red<<16)|(green<<8)|blue;
  }

  public static void staticClinitSuperClone()
  {
    CalraRel.classLoaded("bl");
    white=rgb(255,255,255);
    silver=rgb(192,192,192);
    gray=rgb(128,128,128);
    darkGray=rgb(64,64,64);
    black=rgb(0,0,0);
    
    red=rgb(255,0,0);
    pink=rgb(255,175,175);
    orange=rgb(255,200,000);
    yellow=rgb(255,255,0);
    green=rgb(0,255,0);
    magenta=rgb(255,0,255);
    cyan=rgb(0,255,255);
    blue=rgb(0,0,255);
  }

  public static void staticSuperCleaningRoutine()
  {
  }

}
