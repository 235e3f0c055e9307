/*
 * Runs the game's main menu: start loads the intro image, seven menu labels and two tone sounds,
 * then builds menuItems, a Vector whose index matches each label's index and holds the screen it
 * opens. The first key after loading only reveals the menu over the intro picture, and later keys
 * move the selection or open the chosen screen, which becomes activeScreen. While a sub-screen is
 * active, paint and keys are forwarded to it until it clears its active flag, and the last entry
 * stops the game thread and exits.
 */
package unnamed;

import com.daxx.skyslalom.GameMIDlet;
import com.nokia.mid.sound.Sound;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

public class MenuScreen extends ItemList
{
  static
  {
    CalraRel.classLoaded("bk");
  }

  /**
   * Shown by a TextBox2 built in buildMenu, with \n breaking lines.
   */
  public static final String aboutText = "About\n\nGameStudio\u2122 one of worlds leaders in creating cool"
      + " and exiting mobile games."
      +" Visit our website at www.gamestudio.example for more details.\n\n           info@gamestudio.example";

  public static final String helpText = "Help\n\n"
      +"Navigation\n"
      + "\n<Left>, <Right> - fly to\n<Up>, <Down> - faster/slower\n"
      + "<Fire> - turbo accelerator (if you device can it)\n"
      + "After death:\n"
      + "<Up>, <Down> - play recorded demo\n"
      + "\n<Left Softkey> - return to menu (all time)\n"
      + "All buttons are configured by phone.\n\n"
      + "The menu \u201cOptions\u201d allows you to change parameters of the game without restart."
      +" If you leave game in the menu, change options and come back,"
      +" then game automatically loads new setings. If speed of game is"
      + " insufficiently high on your phone, it is possible to change a detailing level in the \u201cOptions\u201d.\n\n"
      + "The History\n\n"
      + "The Spacecraft of wandering"
      + " drug dealers has made emergency landing to a far planet. Forms of a life and a climate on a planet"
      + " are badly approach for a life of people. It is necessary to deliver urgently spare parts for repair of the ship,"
      + " differently everyone will be lost. The place of failure is not known. The ship has remained in an orbit,"
      + " at your order there is only a shuttle, up to the top filled spare parts. It is necessary to search for a "
      + "place of failure more likely. On a way there are tanks fuel, be not lazy them to select,"
      + " differently it will not be possible to hold on up to a place. On a way the stone monoliths which have stayed from a left civilization come across. \n\nWe wish you luck.\n";
  
  /**
   * Tone-format bytes for Sound in loadSounds: bgMusic is built from musicData and effectSound
   * from effectData, and staticClinitSuperClone assigns the same bytes again.
   */
  public static byte[] musicData = new byte[]
    {
      2,74,58,64,4,0,101,28,-125,72,32,-61,76,57,4,-111,97,56,21,97,8,26,97,8,
      21,65,6,21,97,8,26,97,86,16,-127,56,17,97,8,19,33,22,16,-126,14,48,-44,12,-80,
      -44,14,49,36,96,77,-123,32,85,-122,-96,85,4,24,89,-123,96,77,-124,96,77,-124,96,
      -125,-116,53,3,36,0
    };
  public static byte[] effectData = new byte[]
  {
        2,74,58,-128,64,0,-46,8,35,66,116,43,66,-44,0
  };
 
  private GameMIDlet midlet;
  /**
   * Stays null if loading fails because the IOException is swallowed, and the menu and every
   * sub-screen built with it then get a null background.
   */
  private Image introImage;
  /**
   * Parallel to the list items: entries 0 and 1 are the same SlalomScreen, 2 to 5 are options,
   * high scores, help and about, and 6 is null for exit.
   */
  private Vector menuItems;
  /**
   * Holds this while the menu itself is shown, and otherwise the sub-screen that receives paint
   * and key calls.
   */
  public Screen activeScreen;
  private Sound bgMusic;
  private Sound effectSound;
  /**
   * False until start finishes, so paint shows the loading text and key presses are ignored
   * meanwhile.
   */
  private boolean loaded;
  private Font defaultFont;
  private GameSettings config;
  
    public MenuScreen(GameMIDlet midlet)
    {
      this.midlet=midlet;
      activeScreen=this;
      loaded=false;
      defaultFont= Font.getDefaultFont();
      
    }
    
  public void start()
  {
     // Order matters: config must exist before buildMenu hands it to the game canvas, and
     // loadImages must run before buildMenu because the sub-screens take introImage.
     config=new GameSettings();
     menuItems=new Vector();
   
    loadImages();
    loadSounds();
    super.setBackground(introImage);
    // Items start hidden so only the intro image shows until the first key press in KEYPRESSED
    // reveals them.
    super.setItemsVisible(false);
    super.setBackgroundVisible(true);
    super.setShaded(false);
    
    super.setMargins(GameSettings.menuBorderX[0],GameSettings.menuBorderX[1],GameSettings.menuBorderX[2],GameSettings.menuBorderX[3]);
    centerItems();
    super.setSelected(0);
    buildMenu();
    
    if(config.soundSetting!=0)
      bgMusic.play(0); 
    
    loaded=true;
    repaint();
    serviceRepaints();
  }

    
  public void loadImages()
  {
    try
    {
      introImage=CalraRel.createImage("/res/intro.png","bk");
    }
    catch(IOException e)
    {
    }
    
    addItem(new ButtonItem(GameSettings.menuItems[0]));
    addItem(new ButtonItem(GameSettings.menuItems[1]));
    addItem(new ButtonItem(GameSettings.menuItems[2]));
    addItem(new ButtonItem(GameSettings.menuItems[3]));
    addItem(new ButtonItem(GameSettings.menuItems[4]));
    addItem(new ButtonItem(GameSettings.menuItems[5]));
    addItem(new ButtonItem(GameSettings.menuItems[6]));
    
    Vector items=getItems();
    
    for(int i=0;i<items.size();i++)
    {
      ButtonItem item=(ButtonItem) items.elementAt(i);
      item.setTextColors(GameSettings.menuTextColor,GameSettings.menuHighlightColor);
      item.setShadowColors(GameSettings.backgroundColor,GameSettings.menuBackColor);
    }
  }

  public void loadSounds() 
  {
    bgMusic=new Sound(musicData,Sound.FORMAT_TONE);
    bgMusic.setGain(255); 
    
    effectSound= new Sound(effectData,Sound.FORMAT_TONE);
    effectSound.setGain(255); 
  }
  
  public void buildMenu()
  {
    //construct main menu; the first two entries share the game canvas
    SlalomScreen canvas=new SlalomScreen(midlet,this,config);
    canvas.showMenu();
    menuItems.addElement(canvas);
    menuItems.addElement(canvas);
    
    OptionsScreen options=new OptionsScreen(introImage);
    menuItems.addElement(options);
    
    HighScoresMenu highscores=new HighScoresMenu(introImage);
    menuItems.addElement(highscores);
    
    TextBox2 help=new TextBox2("Help",helpText,introImage);
    // Help and about start 5 pixels in from the top and left, with the height reduced by 5 and the
    // width left full.
    help.setBounds(5,5,getWidth(),getHeight()-5);
    menuItems.addElement(help);
    
    TextBox2 about=new TextBox2("About",aboutText,introImage);
    about.setBounds(5,5,getWidth(),getHeight()-5);
    menuItems.addElement(about);
    
    //last entry has no screen: it quits the application
    menuItems.addElement(null);
  }
  
  public void paint(Graphics g)
  {
    if(activeScreen==null)
      return;
    if(activeScreen==this)
    {
      if(!loaded)
      {
        drawLoading(g);    
      }
      else
      {
        super.paint(g);
      }
    }
    else
    {
      activeScreen.paint(g);
    }
      
  }

  public void KEYPRESSED(int key)
  {
    if(!loaded)
      return;
    // First key after loading: stop the intro music, show the shaded menu and consume the key
    // without acting on it.
    if(!isItemsVisible())
    {
      bgMusic.stop();
      setItemsVisible(true);
      setShaded(true);
      repaint();
      serviceRepaints();
      return;
    }
    
    if(activeScreen!=this)
    {
      activeScreen.KEYPRESSED(key);
      if(!activeScreen.isActive())
      {
        // Leaving Options loads a new GameSettings and hands it to the game canvas, so changed
        // options apply without a restart.
        if(activeScreen instanceof OptionsScreen)
        {
          config=new GameSettings();
          ((SlalomScreen) menuItems.elementAt(0)).setConfig(config);
        }
        activeScreen=this;
        activeScreen.setBackgroundVisible(true);
      }
      // A game canvas still active was made current with setCurrent, so this menu canvas is not
      // repainted for it.
      if(!(activeScreen instanceof SlalomScreen))
      {
        repaint();
        serviceRepaints();
      }
      return;
    }
    
    switch(key)
    {
      case -1:
      case 50:        
        // The up keys move the selection by -1 and the down keys below by +1.
        moveSelection(-1);
        setBackgroundVisible(false);
        // The effect plays only when it is not already playing, so repeated presses don't restart
        // it.
        if(config.soundSetting!=0)
          if(effectSound.getState()==Sound.SOUND_STOPPED)
          {
            effectSound.play(1);
            
          }
        repaint();
        serviceRepaints();

        break;
      case -2:
      case 56:
        moveSelection(1);
        setBackgroundVisible(false);
        if(config.soundSetting!=0)
          if(effectSound.getState()==Sound.SOUND_STOPPED)
          {
            effectSound.play(1);
            
          }
        repaint();
        serviceRepaints();

        break;
         
      case -5:
      case 8:
      
      case 53:
         // The selection index doubles as the index into menuItems, which buildMenu filled in the
         // same order as the labels.
         int selected=getSelected();
         Screen selectedScreen=(Screen) menuItems.elementAt(selected);
         //start next screen
       
         if(selectedScreen!=null)
         {
           // Entry 0 calls showMenu before starting the thread while entry 1 only starts it, and
           // both hand the display to the same canvas.
           if(selected==0)
           {
             ((SlalomScreen)selectedScreen).showMenu();
             ((SlalomScreen)selectedScreen).startThread();
             
             midlet.display.setCurrent(selectedScreen);
             
           }
           else if(selected==1)
           {
             
             ((SlalomScreen)selectedScreen).startThread();
             
             midlet.display.setCurrent(selectedScreen);
   
           }
           else
           {
             // High scores are rebuilt on each opening to include the latest result, and help or
             // about scroll back to the top.
             if(selected==3)
             {
               ((HighScoresMenu)selectedScreen).buildScores();
             }
             else
             if(selected==4||getSelected()==5)
             {
               ((TextBox2) selectedScreen).setScroll(0);
             }
           }
           
           activeScreen=selectedScreen;
           // The sub-screen clears this flag when it is done, and the forwarding branch above then
           // returns to the menu.
           activeScreen.setActive(true);
           activeScreen.setBackgroundVisible(true);
           repaint();
           serviceRepaints();
           
         }
         // The last entry is null in menuItems, so the block above is skipped and the game thread
         // is stopped before the application exits.
         if(selected==getItems().size()-1)
         {
           ((SlalomScreen)menuItems.elementAt(0)).stopThread();
           midlet.exitApp();
         }
        break;
    }
    
  }

  public void KEYRELEASED(int key)
  {
    // Only the game canvas gets release events.
    if(activeScreen instanceof SlalomScreen) ((SlalomScreen)activeScreen).KEYRELEASED(key);
  }
  
  public void drawLoading(Graphics g)
  {
    g.setColor(GameSettings.titleColor);
    g.fillRect(0,0,getWidth(),getHeight());
    String loadingMsg="Loading...";
    g.setFont(defaultFont);
    int valueX=getWidth()/2;
    // Centers the text vertically: on a 208-pixel canvas with a 16-pixel font the top is at 104 -
    // 8 = 96.
    int valueY=getHeight()/2-defaultFont.getHeight()/2;
    g.setColor(GameSettings.menuBackColor);
    // The shadow goes one pixel down and right first, then the text is drawn over it.
    g.drawString(loadingMsg,valueX+1,valueY+1,Graphics.HCENTER|Graphics.TOP);
    g.setColor(GameSettings.menuHighlightColor);   
    g.drawString(loadingMsg,valueX,valueY,Graphics.HCENTER|Graphics.TOP);
    
  }

  public static void staticClinitSuperClone()
  {
    CalraRel.classLoaded("bk");
    musicData = new byte[]
    {
      2,74,58,64,4,0,101,28,-125,72,32,-61,76,57,4,-111,97,56,21,97,8,26,97,8,
      21,65,6,21,97,8,26,97,86,16,-127,56,17,97,8,19,33,22,16,-126,14,48,-44,12,-80,
      -44,14,49,36,96,77,-123,32,85,-122,-96,85,4,24,89,-123,96,77,-124,96,77,-124,96,
      -125,-116,53,3,36,0
    };
    effectData = new byte[]
    {
      2,74,58,-128,64,0,-46,8,35,66,116,43,66,-44,0
    };
  }

  public static void staticSuperCleaningRoutine()
  {
  }
}
