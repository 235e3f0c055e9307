/*
 * Runs the game's start-up in stages behind a splash screen, then switches to the main screen and
 * handles restarting races. startApp only shows the splash. Each call to advance runs the stage
 * numbered by step and then increments it. Stage 0 sets up sound and storage. Stage 1 writes
 * default records if needed and loads the enabled flags. Stages 2 to 5 build and reset the
 * screens, and stage 6 shows gameScreen. The screens reach this object, and the static fields are
 * shared with SoundPlayer and the screens.
 */
package evol;

import java.util.Random;

import calrarel.FakeDisplay;
import calrarel.FakeMIDlet;
import calrarel.CalraRel;

public class PMIDlet extends FakeMIDlet {

    static {
        CalraRel.classLoaded("evol.PMIDlet");
        Runtime.getRuntime().totalMemory();
    }

    /**
     * Set in stage 2; destroyApp, restart and restartLevel all use its ticker and state, so they
     * need advance to have passed that stage.
     */
    public static EvolScreen gameScreen;

    /** splash screen */
    private LoadingScreen splash = new LoadingScreen(this); // splash screen;
    public static DataBlock sprites = new DataBlock("tx",false);
    public DeckScreen level = null;
    public GameScreen game = null;
    /**
     * Because the switch reads step++, the first call runs stage 0; once step passes 6, no case
     * matches and advance does nothing.
     */
    public int step = 0; // initialization step
    public static Random random = new Random();
    public GameScreen2 menu = null;
    
    public final void startApp() {
        FakeDisplay.getDisplay(this).setCurrent(splash);
        
      
    }
    
    private static String[] midiNames = { "main", "about", "countdown", "agarre","golpe", "salida" };
    private static String[] amrNames = { "aceleron", "checkpoint" };    

    private static boolean[]loopFlags={true,true,true,true,true};
    private static boolean[]initialFlags={true,false};

    /**
     * The first entry is initialFlags.length, 2; initAudio appends one record per index 0..4,
     * pairing each type with its limit.
     */
    public static byte[] trackLimits = { (byte)initialFlags.length,5,9,9,9 };
    public static byte[] trackTypes = { 0,0,0,0,2 };
    public static boolean[] enabled = { false, false};


    /**
     * Writes the default records: five appended type/limit pairs, flag arrays of lengths 2, 5, 9
     * and 9 into records 1 to 4, and nine zero ints into record 5.
     */
    private static void initAudio(){

        for(byte i=0;i<5;i++){
            RecordStorage.appendRecord(trackTypes[i],trackLimits[i]);
        }

        boolean[]flags7={false,false,false,true,true,true,true,true,true};
        boolean[]flags8={false,false,true,true,true};

        boolean[]flags9={false,false,false,false,false,false,false,false,false};

        // Record 1 holds initialFlags, which stage 1 reads back into enabled; enabled[0] is the
        // switch SoundPlayer checks before playing anything.
        RecordStorage.saveFlags((byte)1,initialFlags);
        RecordStorage.saveFlags((byte)2,flags8);
        RecordStorage.saveFlags((byte)3,flags7);
        RecordStorage.saveFlags((byte)4,flags9);

        int[] rgbValues={0,0,0,0,0,0,0,0,0};
        RecordStorage.saveRgbValues((byte)5,rgbValues);       
        
    }    
    
    public final void advance() {
        switch (step++) {
            case 0:
                new SoundPlayer(midiNames,amrNames,loopFlags,"/evol/snd/");
                try {
                    // A RuntimeException here is printed and swallowed, so loading still moves on
                    // to the next stage.
                    new RecordStorage(5);
                } catch (RuntimeException e1) {
                    e1.printStackTrace();
                }                     
                break;
            case 1:
                // Defaults are written before record 1 is read, so on a first run loadFlags finds
                // initialFlags there.
                if(RecordStorage.recordsMissing)
                    initAudio();
                enabled=RecordStorage.loadFlags(1,enabled.length);                  
                break;                
            case 2:
                gameScreen = new EvolScreen(this);
                break;
            case 3:
                level = new DeckScreen(this,true);
                break;          
            case 4:
                game = new GameScreen(this);
                break;
            case 5:
                // level was built in stage 3 and game in stage 4; this reset runs only after both
                // exist.
                level.reset(false);
                break;
            case 6:
                gameScreen.state = 0; 
                FakeDisplay.getDisplay(this).setCurrent(gameScreen);
                // Dropping splash stops the repaint kick below, so the loading screen stops
                // redrawing once the game screen is current.
                splash = null; // exit the loading
                break;
        }
        // kick repaint
        if (splash != null)
            splash.repaint();
    }    
   
    
   
    public final void pauseApp() {
        
        // Before advance() reaches step 4 game is null and there is nothing to pause.
        if (game != null)
            game.state=1;
    }    
     
   
    
    public final void destroyApp(boolean unconditional) {
        // Stops the game loop's ticker before telling the platform the MIDlet is finished.
        gameScreen.ticker.running = false;
        notifyDestroyed();
    }
    
    
    public final void quit() {
        destroyApp(true);
    }
    
    
    /**
     * Leaves a finished race for the deck screen; menu must be non-null here, and its road builder
     * is released first. The deck picks up the card and slot from GameScreen.reserveB and
     * reserveA. It opens in state 2, or state 6 if the race set a new record. It sets a 50 ms
     * ticker and plays track 0.
     */
    public final void restart() {
        menu.roadBuilder = null;
        menu = null;

        game.menuIndex = 0;
        System.gc();
        // level may be rebuilt here with false, unlike the true used during loading.
        if (level == null) {
            level = new DeckScreen(this,false);
        }
        level.reset(true);
        level.menuIndex = 0;
        level.state = 2;
        level.cardIndex=GameScreen.reserveB;
        level.slotIndex=GameScreen.reserveA;
        
        if (game.newRecord) level.state = 6;
        
        gameScreen.ticker.interval=50;
        gameScreen.state = 0;
        SoundPlayer.play((byte)0);
        gameScreen.repaint();
    }
    
    
    /**
     * Reruns the current race without touching level, with a 40 ms ticker instead of the menu's
     * 50.
     */
    public final void restartLevel() {
       
        game.menuIndex = 0;
        
        gameScreen.ticker.interval=40;
        
        game.startRace();
        gameScreen.repaint();
    }


    /**
     * Reassigns each static field to a fresh array or object with the same values as its
     * declaration; gameScreen is left as it is.
     */
    public static void staticClinitSuperClone(){
CalraRel.classLoaded("evol.PMIDlet");
 sprites = new DataBlock("tx",false);
 random = new Random();
 Runtime.getRuntime().totalMemory();
 midiNames = new String[]{"main", "about", "countdown", "agarre","golpe", "salida" };
 amrNames = new String[]{"aceleron", "checkpoint" };
 loopFlags=new boolean[]{true,true,true,true,true};
 initialFlags=new boolean[]{true,false};
 trackLimits = new byte[]{(byte)initialFlags.length,5,9,9,9 };
 trackTypes = new byte[]{0,0,0,0,2 };
 enabled = new boolean[]{false, false};
}
    /**
     * Clears gameScreen, random and enabled; anything reading enabled, such as SoundPlayer.play,
     * needs staticClinitSuperClone to run first.
     */
    public static void staticSuperCleaningRoutine(){
     gameScreen=null;
     random=null;
     enabled=null;
    }
   
}
