/*
 * Lists the stored high scores under a title, each padded to six digits, and selects the row that
 * equals the last score played. buildScores rebuilds the whole list from a new GameSettings each
 * time it runs, and any of five keys deactivates the screen.
 */
package unnamed;

import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

public class HighScoresMenu extends ItemList
{
  static
  {
    CalraRel.classLoaded("bo");
  }

  /**
   * Reused buffer for the six score digits; new String(digits) copies it, so labels built earlier
   * keep their text.
   */
  private char[] digits=new char[6];
  public HighScoresMenu(Image back)
  {
    super(back);
    layout();
  }
  
  public void layout()
  {
    super.setMargins(GameSettings.menuPadding[0],GameSettings.menuPadding[1],GameSettings.menuPadding[2],GameSettings.menuPadding[3]);
    buildScores();
  }
  
    public void buildScores()
    {
      clearItems();
      // -1 leaves nothing selected unless a row below matches lastScore.
      super.setSelected(-1);
      
      ButtonItem title=new ButtonItem("High scores");
      title.setTextColors(GameSettings.menuHighlightColor,GameSettings.menuHighlightColor);
      title.setShadowColors(GameSettings.menuBackColor,GameSettings.menuBackColor);
      addItem(title);
      
      GameSettings settings=new GameSettings();
      
      for(int j=0;settings.highScores!=null&&j<settings.highScores.length;j++)
      {
        int value=settings.highScores[j];
        //zero-padded score digits
        for(int i=0;i<digits.length;i++)
        {
          // Digits fill from the right, so 1234 gives "001234", and a score above 999999 keeps
          // only its last six digits.
          digits[digits.length-1-i]=(char) (value%10+'0');
          value/=10;
        }        
        ButtonItem item=new ButtonItem("Result "+(j+1)+"........"+new String(digits));
        item.setTextColors(GameSettings.menuTextColor,0xFF0000);
        item.setShadowColors(GameSettings.backgroundColor,GameSettings.menuBackColor);
        // The index is j+1 because the title sits at 0, and if several rows equal lastScore, the
        // last of them stays selected.
        if(settings.lastScore!=-1&&settings.highScores[j]==settings.lastScore)
          super.setSelected(j+1);
        addItem(item);
      }
      
      centerItems();
    }
    
    /**
     * Clearing the active flag is how MenuScreen learns, through isActive, to return to its menu.
     */
    public void KEYPRESSED(int key)
    {
      switch(key)
      {
        case -7:
        case -6:
        case -5:
        case 8:
        case 53: 
          setActive(false);
          break;
      }
    }

  public static void staticClinitSuperClone()
  {
    CalraRel.classLoaded("bo");
  }

  public static void staticSuperCleaningRoutine()
  {
  }
}
