/*
 * MIDlet entry point that creates one ResourceLoader on the first startApp, shows it and runs it
 * on its own thread. pauseApp and destroyApp forward to that loader, and the static routines
 * restore or reset the shared static fields.
 */
package unnamed;

import calrarel.FakeDisplay;
import calrarel.FakeMIDlet;
import calrarel.CalraRel;

public class cMIDlet extends FakeMIDlet {

  public static ResourceLoader gameThread;
  public static long magic;
  public static cMIDlet instance;

  static {
    CalraRel.classLoaded("cMIDlet");
    magic = 305419896L;
  }

  public cMIDlet() {
    cMIDlet.instance = this;
  }


  public void startApp() {
    // The null check keeps a resume after pause from starting a second thread.
    if(gameThread == null) {
      gameThread = new ResourceLoader();
      FakeDisplay.getDisplay(this).setCurrent(gameThread);
      (new Thread(gameThread)).start();
    }
  }

  public void pauseApp() {
    gameThread.pause();
  }
  
  public void destroyApp(boolean unconditional) {
    gameThread.shutdown();
    notifyDestroyed();
  }

  public static void staticClinitSuperClone() {
    CalraRel.classLoaded("cMIDlet");
    magic = 305419896L;
  }

  public static void staticSuperCleaningRoutine() {
    magic = 0L;
    instance = null;
    gameThread = null;
  }
}
