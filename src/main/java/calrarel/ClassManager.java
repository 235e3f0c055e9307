/*
 * Maps a string key to one class and runs a single static hook on that class. reinitClass calls
 * the matched class's staticClinitSuperClone, and cleanClass calls its staticSuperCleaningRoutine.
 * Both methods walk an if/else-if chain of exact, case-sensitive String.equals tests over the same
 * keys in the same order, so at most one branch runs. A key that matches nothing does nothing and
 * reports nothing, while a null key throws NullPointerException on the first comparison. Neither
 * method keeps state or imposes an order between calls, so the caller decides which keys to pass
 * and when.
 */
package calrarel;

import com.daxx.skyslalom.GameMIDlet;
import com.hellomoto.fullscreen.FullCn;
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphicsImplemented;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import evol.PMIDlet;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.protocol.ContentDescriptor;
import javax.microedition.media.protocol.DataSource;

import unnamed.AiRider;
import unnamed.Avatar;
import unnamed.ButtonItem;
import unnamed.Car;
import unnamed.ColorStage;
import unnamed.ColorUtil;
import unnamed.CurvePath;
import unnamed.CyclingText;
import unnamed.DataReader;
import unnamed.FixedMath2;
import unnamed.FixedMath;
import unnamed.FlashParticle;
import unnamed.Game2;
import unnamed.Game;
import unnamed.GameCanvas2;
import unnamed.GameSettings;
import unnamed.GameState;
import unnamed.GameUtils;
import unnamed.GhostRider;
import unnamed.GloftASP3;
import unnamed.HighScoresMenu;
import unnamed.ItemGroup;
import unnamed.ItemList;
import unnamed.LevelMap;
import unnamed.MathUtil;
import unnamed.MenuItem3;
import unnamed.MenuItem;
import unnamed.MenuScreen;
import unnamed.Micro;
import unnamed.MicroCanvas;
import unnamed.MicroMenu;
import unnamed.Obstacle;
import unnamed.OptionsScreen;
import unnamed.Outline;
import unnamed.PathData;
import unnamed.Pen;
import unnamed.PlainParticle;
import unnamed.RallyChallenge;
import unnamed.RandomBuffer;
import unnamed.ResourceLoader;
import unnamed.Rider;
import unnamed.RoadProjector;
import unnamed.RoadRenderer;
import unnamed.Screen;
import unnamed.Sprite;
import unnamed.SpriteList;
import unnamed.SpriteRenderer;
import unnamed.SpriteSheet;
import unnamed.Stage;
import unnamed.StateBank;
import unnamed.Task;
import unnamed.TextBox2;
import unnamed.TextLabel;
import unnamed.TrackPiece;
import unnamed.Trig;
import unnamed.Triplet;
import unnamed.RallyCanvas;
import unnamed.GameCanvas;
import unnamed.cMIDlet;
import unnamed.midlet;
import unnamed.SlalomScreen;

/**
 * Declared abstract and holding only static methods, so it cannot be instantiated directly and
 * acts as a lookup table from key to hook. Neither method reads or writes a field, so calls from
 * different places do not affect each other through this class.
 */
public abstract class ClassManager {

    /**
     * The key is not always the Java name of the class. "bz" selects GameCanvas, but
     * GameCanvas.class.getName() returns "unnamed.GameCanvas", which no branch tests, so passing
     * that string would do nothing. Lookup cost grows with the key's position: "a" matches on the
     * first equals, while "cj" is compared against all 90 keys before its call runs. Any exception
     * thrown by the chosen hook passes straight to the caller, since nothing here catches it.
     */
    public static void reinitClass(String className) {
        // The keys are all distinct, so their order changes only how many comparisons a lookup
        // takes, not which class is chosen. The keys near the top resolve fastest.
        if (className.equals("a")) {
            MicroCanvas.staticClinitSuperClone();
        } else if (className.equals("b")) {
            MathUtil.staticClinitSuperClone();
        } else if (className.equals("d")) {
            MicroMenu.staticClinitSuperClone();
        } else if (className.equals("e")) {
            ItemGroup.staticClinitSuperClone();
        } else if (className.equals("f")) {
            LevelMap.staticClinitSuperClone();
        } else if (className.equals("g")) {
            MenuItem.staticClinitSuperClone();
        } else if (className.equals("h")) {
            TextLabel.staticClinitSuperClone();
        } else if (className.equals("i")) {
            Pen.staticClinitSuperClone();
        } else if (className.equals("k")) {
            StateBank.staticClinitSuperClone();
        } else if (className.equals("l")) {
            PathData.staticClinitSuperClone();
        } else if (className.equals("m")) {
            Trig.staticClinitSuperClone();
        } else if (className.equals("Micro")) {
            // For this key and for "GloftASP3", "DataReader", "Sprite", "GameState",
            // "RallyChallenge", "Game", "midlet" and "cMIDlet", the key equals the class's simple
            // name. This is unlike the short keys around them, which differ from the class they
            // select.
            Micro.staticClinitSuperClone();
        } else if (className.equals("n")) {
            Task.staticClinitSuperClone();
        } else if (className.equals("bg")) {
            GameCanvas2.staticClinitSuperClone();
        } else if (className.equals("GloftASP3")) {
            GloftASP3.staticClinitSuperClone();
        } else if (className.equals("DataReader")) {
            DataReader.staticClinitSuperClone();
        } else if (className.equals("Sprite")) {
            Sprite.staticClinitSuperClone();
        } else if (className.equals("GameState")) {
            GameState.staticClinitSuperClone();
        } else if (className.equals("RallyChallenge")) {
            RallyChallenge.staticClinitSuperClone();
        } else if (className.equals("bh")) {
            RallyCanvas.staticClinitSuperClone();
        } else if (className.equals("com.jalderia.bsmenu2.sony.a")) {
            // The two com.jalderia.bsmenu2.sony keys end in a single letter but call MenuManager
            // and MenuCanvas in that package. The caller must pass the dotted key exactly as
            // written here, not the class's own qualified name.
            com.jalderia.bsmenu2.sony.MenuManager.staticClinitSuperClone();
        } else if (className.equals("com.jalderia.bsmenu2.sony.b")) {
            com.jalderia.bsmenu2.sony.MenuCanvas.staticClinitSuperClone();
        } else if (className.equals("com.hellomoto.fullscreen.FullCn")) {
            // A fully qualified key like this one matches only the complete dotted string. Passing
            // just "FullCn" falls through every test and runs nothing.
            FullCn.staticClinitSuperClone();
        } else if (className.equals("bi")) {
            Stage.staticClinitSuperClone();
        } else if (className.equals("bj")) {
            ColorStage.staticClinitSuperClone();
        } else if (className.equals("bk")) {
            MenuScreen.staticClinitSuperClone();
        } else if (className.equals("bl")) {
            ColorUtil.staticClinitSuperClone();
        } else if (className.equals("bm")) {
            Obstacle.staticClinitSuperClone();
        } else if (className.equals("bn")) {
            Screen.staticClinitSuperClone();
        } else if (className.equals("bo")) {
            HighScoresMenu.staticClinitSuperClone();
        } else if (className.equals("bp")) {
            ButtonItem.staticClinitSuperClone();
        } else if (className.equals("bq")) {
            TextBox2.staticClinitSuperClone();
        } else if (className.equals("br")) {
            Triplet.staticClinitSuperClone();
        } else if (className.equals("bs")) {
            RandomBuffer.staticClinitSuperClone();
        } else if (className.equals("bt")) {
            CyclingText.staticClinitSuperClone();
        } else if (className.equals("bu")) {
            ItemList.staticClinitSuperClone();
        } else if (className.equals("bv")) {
            FixedMath.staticClinitSuperClone();
        } else if (className.equals("o")) {
            Avatar.staticClinitSuperClone();
        } else if (className.equals("p")) {
            RoadProjector.staticClinitSuperClone();
        } else if (className.equals("q")) {
            GameSettings.staticClinitSuperClone();
        } else if (className.equals("r")) {
            MenuItem3.staticClinitSuperClone();
        } else if (className.equals("s")) {
            SpriteList.staticClinitSuperClone();
        } else if (className.equals("t")) {
            OptionsScreen.staticClinitSuperClone();
        } else if (className.equals("u")) {
            SlalomScreen.staticClinitSuperClone();
        } else if (className.equals("v")) {
            Outline.staticClinitSuperClone();
        } else if (className.equals("w")) {
            FlashParticle.staticClinitSuperClone();
        } else if (className.equals("x")) {
            PlainParticle.staticClinitSuperClone();
        } else if (className.equals("com.daxx.skyslalom.GameMIDlet")) {
            GameMIDlet.staticClinitSuperClone();
        } else if (className.equals("com.nokia.mid.sound.Sound")) {
            // The three com.nokia.mid keys that follow also use the full dotted name. Each calls
            // the hook through the class imported at the top of the file.
            Sound.staticClinitSuperClone();
        } else if (className.equals("com.nokia.mid.ui.DirectGraphicsImplemented")) {
            DirectGraphicsImplemented.staticClinitSuperClone();
        } else if (className.equals("com.nokia.mid.ui.DirectUtils")) {
            DirectUtils.staticClinitSuperClone();
        } else if (className.equals("com.nokia.mid.ui.FullCanvas")) {
            FullCanvas.staticClinitSuperClone();
        } else if (className.equals("com.hellomoto.fullscreen.c")) {
            // com.hellomoto.fullscreen.c is written fully qualified because only FullCn is
            // imported from that package. Its key is the same dotted string.
            com.hellomoto.fullscreen.c.staticClinitSuperClone();
        } else if (className.equals("bw")) {
            GameUtils.staticClinitSuperClone();
        } else if (className.equals("bx")) {
            Game2.staticClinitSuperClone();
        } else if (className.equals("midlet")) {
            midlet.staticClinitSuperClone();
        } else if (className.equals("by")) {
            SpriteRenderer.staticClinitSuperClone();
        } else if (className.equals("bz")) {
            GameCanvas.staticClinitSuperClone();
        } else if (className.equals("ca")) {
            Rider.staticClinitSuperClone();
        } else if (className.equals("cb")) {
            AiRider.staticClinitSuperClone();
        } else if (className.equals("cc")) {
            GhostRider.staticClinitSuperClone();
        } else if (className.equals("cd")) {
            TrackPiece.staticClinitSuperClone();
        } else if (className.equals("ce")) {
            FixedMath2.staticClinitSuperClone();
        } else if (className.equals("Game")) {
            Game.staticClinitSuperClone();
        } else if (className.equals("cf")) {
            CurvePath.staticClinitSuperClone();
        } else if (className.equals("evol.g")) {
            // Each evol key pairs a dotted single-letter name with a class in that package. For
            // example, "evol.m" selects evol.SpriteSheet, which must stay qualified because the
            // simple name SpriteSheet already refers to the imported unnamed.SpriteSheet selected
            // by "cg".
            evol.DataBlock.staticClinitSuperClone();
        } else if (className.equals("evol.i")) {
            evol.Scenery.staticClinitSuperClone();
        } else if (className.equals("evol.m")) {
            evol.SpriteSheet.staticClinitSuperClone();
        } else if (className.equals("evol.PMIDlet")) {
            // PMIDlet is the only evol class that is imported, so it is the one called by its
            // simple name here.
            PMIDlet.staticClinitSuperClone();
        } else if (className.equals("evol.d")) {
            evol.GameScreen.staticClinitSuperClone();
        } else if (className.equals("evol.n")) {
            evol.LoadingScreen.staticClinitSuperClone();
        } else if (className.equals("evol.a")) {
            evol.Point.staticClinitSuperClone();
        } else if (className.equals("evol.h")) {
            evol.Point3D.staticClinitSuperClone();
        } else if (className.equals("evol.k")) {
            evol.FrameThread.staticClinitSuperClone();
        } else if (className.equals("evol.f")) {
            evol.EvolScreen.staticClinitSuperClone();
        } else if (className.equals("evol.b")) {
            evol.SoundPlayer.staticClinitSuperClone();
        } else if (className.equals("evol.c")) {
            evol.DeckScreen.staticClinitSuperClone();
        } else if (className.equals("evol.e")) {
            evol.GameScreen2.staticClinitSuperClone();
        } else if (className.equals("evol.j")) {
            evol.RecordStorage.staticClinitSuperClone();
        } else if (className.equals("evol.l")) {
            evol.PngEncoder.staticClinitSuperClone();
        } else if (className.equals("javax.microedition.media.Manager")) {
            // The four javax.microedition.media keys select the imported media classes by their
            // full names. These classes are reached through the same static hook as every other
            // branch.
            Manager.staticClinitSuperClone();
        } else if (className.equals("javax.microedition.media.MediaException")) {
            MediaException.staticClinitSuperClone();
        } else if (className.equals("javax.microedition.media.protocol.ContentDescriptor")) {
            ContentDescriptor.staticClinitSuperClone();
        } else if (className.equals("javax.microedition.media.protocol.DataSource")) {
            DataSource.staticClinitSuperClone();
        } else if (className.equals("com.hellomoto.fullscreen.e")) {
            com.hellomoto.fullscreen.e.staticClinitSuperClone();
        } else if (className.equals("cg")) {
            // "cg" selects unnamed.SpriteSheet, which is a different class from the
            // evol.SpriteSheet under "evol.m". Confusing the two keys would run the hook on the
            // wrong class.
            SpriteSheet.staticClinitSuperClone();
        } else if (className.equals("ch")) {
            ResourceLoader.staticClinitSuperClone();
        } else if (className.equals("ci")) {
            RoadRenderer.staticClinitSuperClone();
        } else if (className.equals("cMIDlet")) {
            cMIDlet.staticClinitSuperClone();
        } else if (className.equals("cj")) {
            // This is the last test. A name matching none of the branches ends here with no call,
            // no exception and no return value to inspect, so a mistyped key in a caller goes
            // unnoticed.
            Car.staticClinitSuperClone();
        }
    }

    /**
     * Uses the same keys in the same order as reinitClass, but calls staticSuperCleaningRoutine
     * instead. When adding a class, give it a branch in both chains with an identical key; if only
     * one chain has it, the other method silently skips that class. For example, cleanClass("bz")
     * reaches GameCanvas.staticSuperCleaningRoutine, just as reinitClass("bz") reaches
     * GameCanvas.staticClinitSuperClone. A null key fails on the first equals before any hook
     * runs.
     */
    public static void cleanClass(String className) {
        if (className.equals("a")) {
            // As in reinitClass, "a" is tested first and selects MicroCanvas. The match is exact,
            // so "A" or " a" runs nothing.
            MicroCanvas.staticSuperCleaningRoutine();
        } else if (className.equals("b")) {
            MathUtil.staticSuperCleaningRoutine();
        } else if (className.equals("d")) {
            MicroMenu.staticSuperCleaningRoutine();
        } else if (className.equals("e")) {
            ItemGroup.staticSuperCleaningRoutine();
        } else if (className.equals("f")) {
            LevelMap.staticSuperCleaningRoutine();
        } else if (className.equals("g")) {
            MenuItem.staticSuperCleaningRoutine();
        } else if (className.equals("h")) {
            TextLabel.staticSuperCleaningRoutine();
        } else if (className.equals("i")) {
            Pen.staticSuperCleaningRoutine();
        } else if (className.equals("k")) {
            StateBank.staticSuperCleaningRoutine();
        } else if (className.equals("l")) {
            PathData.staticSuperCleaningRoutine();
        } else if (className.equals("m")) {
            Trig.staticSuperCleaningRoutine();
        } else if (className.equals("Micro")) {
            // Here the key is the class's own simple name, the same pairing used in the reinit
            // chain. A caller can pass "Micro" to both methods and reach the same class.
            Micro.staticSuperCleaningRoutine();
        } else if (className.equals("n")) {
            Task.staticSuperCleaningRoutine();
        } else if (className.equals("bg")) {
            GameCanvas2.staticSuperCleaningRoutine();
        } else if (className.equals("GloftASP3")) {
            GloftASP3.staticSuperCleaningRoutine();
        } else if (className.equals("DataReader")) {
            DataReader.staticSuperCleaningRoutine();
        } else if (className.equals("Sprite")) {
            Sprite.staticSuperCleaningRoutine();
        } else if (className.equals("GameState")) {
            GameState.staticSuperCleaningRoutine();
        } else if (className.equals("RallyChallenge")) {
            RallyChallenge.staticSuperCleaningRoutine();
        } else if (className.equals("bh")) {
            RallyCanvas.staticSuperCleaningRoutine();
        } else if (className.equals("com.jalderia.bsmenu2.sony.a")) {
            // This key must be the full dotted string ending in ".b", identical to the one in
            // reinitClass. A shortened form matches neither chain.
            com.jalderia.bsmenu2.sony.MenuManager.staticSuperCleaningRoutine();
        } else if (className.equals("com.jalderia.bsmenu2.sony.b")) {
            com.jalderia.bsmenu2.sony.MenuCanvas.staticSuperCleaningRoutine();
        } else if (className.equals("com.hellomoto.fullscreen.FullCn")) {
            FullCn.staticSuperCleaningRoutine();
        } else if (className.equals("bi")) {
            Stage.staticSuperCleaningRoutine();
        } else if (className.equals("bj")) {
            ColorStage.staticSuperCleaningRoutine();
        } else if (className.equals("bk")) {
            MenuScreen.staticSuperCleaningRoutine();
        } else if (className.equals("bl")) {
            ColorUtil.staticSuperCleaningRoutine();
        } else if (className.equals("bm")) {
            Obstacle.staticSuperCleaningRoutine();
        } else if (className.equals("bn")) {
            Screen.staticSuperCleaningRoutine();
        } else if (className.equals("bo")) {
            HighScoresMenu.staticSuperCleaningRoutine();
        } else if (className.equals("bp")) {
            ButtonItem.staticSuperCleaningRoutine();
        } else if (className.equals("bq")) {
            TextBox2.staticSuperCleaningRoutine();
        } else if (className.equals("br")) {
            Triplet.staticSuperCleaningRoutine();
        } else if (className.equals("bs")) {
            RandomBuffer.staticSuperCleaningRoutine();
        } else if (className.equals("bt")) {
            CyclingText.staticSuperCleaningRoutine();
        } else if (className.equals("bu")) {
            ItemList.staticSuperCleaningRoutine();
        } else if (className.equals("bv")) {
            FixedMath.staticSuperCleaningRoutine();
        } else if (className.equals("o")) {
            Avatar.staticSuperCleaningRoutine();
        } else if (className.equals("p")) {
            RoadProjector.staticSuperCleaningRoutine();
        } else if (className.equals("q")) {
            GameSettings.staticSuperCleaningRoutine();
        } else if (className.equals("r")) {
            MenuItem3.staticSuperCleaningRoutine();
        } else if (className.equals("s")) {
            SpriteList.staticSuperCleaningRoutine();
        } else if (className.equals("t")) {
            OptionsScreen.staticSuperCleaningRoutine();
        } else if (className.equals("u")) {
            SlalomScreen.staticSuperCleaningRoutine();
        } else if (className.equals("v")) {
            Outline.staticSuperCleaningRoutine();
        } else if (className.equals("w")) {
            FlashParticle.staticSuperCleaningRoutine();
        } else if (className.equals("x")) {
            PlainParticle.staticSuperCleaningRoutine();
        } else if (className.equals("com.daxx.skyslalom.GameMIDlet")) {
            // Full package-qualified keys begin here, as they do in the reinit chain. Each one
            // must be spelled out completely for its branch to fire.
            GameMIDlet.staticSuperCleaningRoutine();
        } else if (className.equals("com.nokia.mid.sound.Sound")) {
            Sound.staticSuperCleaningRoutine();
        } else if (className.equals("com.nokia.mid.ui.DirectGraphicsImplemented")) {
            DirectGraphicsImplemented.staticSuperCleaningRoutine();
        } else if (className.equals("com.nokia.mid.ui.DirectUtils")) {
            DirectUtils.staticSuperCleaningRoutine();
        } else if (className.equals("com.nokia.mid.ui.FullCanvas")) {
            FullCanvas.staticSuperCleaningRoutine();
        } else if (className.equals("com.hellomoto.fullscreen.c")) {
            // As in the reinit branch, this class is written fully qualified because only FullCn
            // is imported from com.hellomoto.fullscreen.
            com.hellomoto.fullscreen.c.staticSuperCleaningRoutine();
        } else if (className.equals("bw")) {
            GameUtils.staticSuperCleaningRoutine();
        } else if (className.equals("bx")) {
            Game2.staticSuperCleaningRoutine();
        } else if (className.equals("midlet")) {
            midlet.staticSuperCleaningRoutine();
        } else if (className.equals("by")) {
            SpriteRenderer.staticSuperCleaningRoutine();
        } else if (className.equals("bz")) {
            GameCanvas.staticSuperCleaningRoutine();
        } else if (className.equals("ca")) {
            Rider.staticSuperCleaningRoutine();
        } else if (className.equals("cb")) {
            AiRider.staticSuperCleaningRoutine();
        } else if (className.equals("cc")) {
            GhostRider.staticSuperCleaningRoutine();
        } else if (className.equals("cd")) {
            TrackPiece.staticSuperCleaningRoutine();
        } else if (className.equals("ce")) {
            FixedMath2.staticSuperCleaningRoutine();
        } else if (className.equals("Game")) {
            Game.staticSuperCleaningRoutine();
        } else if (className.equals("cf")) {
            CurvePath.staticSuperCleaningRoutine();
        } else if (className.equals("evol.g")) {
            // The evol branches use the same dotted keys as their reinitClass counterparts, so
            // "evol.g" reaches evol.DataBlock in both chains.
            evol.DataBlock.staticSuperCleaningRoutine();
        } else if (className.equals("evol.i")) {
            evol.Scenery.staticSuperCleaningRoutine();
        } else if (className.equals("evol.m")) {
            // evol.SpriteSheet stays qualified here for the same reason as above: the simple name
            // SpriteSheet resolves to unnamed.SpriteSheet, which is reached through "cg".
            evol.SpriteSheet.staticSuperCleaningRoutine();
        } else if (className.equals("evol.PMIDlet")) {
            PMIDlet.staticSuperCleaningRoutine();
        } else if (className.equals("evol.d")) {
            evol.GameScreen.staticSuperCleaningRoutine();
        } else if (className.equals("evol.n")) {
            evol.LoadingScreen.staticSuperCleaningRoutine();
        } else if (className.equals("evol.a")) {
            evol.Point.staticSuperCleaningRoutine();
        } else if (className.equals("evol.h")) {
            evol.Point3D.staticSuperCleaningRoutine();
        } else if (className.equals("evol.k")) {
            evol.FrameThread.staticSuperCleaningRoutine();
        } else if (className.equals("evol.f")) {
            evol.EvolScreen.staticSuperCleaningRoutine();
        } else if (className.equals("evol.b")) {
            evol.SoundPlayer.staticSuperCleaningRoutine();
        } else if (className.equals("evol.c")) {
            evol.DeckScreen.staticSuperCleaningRoutine();
        } else if (className.equals("evol.e")) {
            evol.GameScreen2.staticSuperCleaningRoutine();
        } else if (className.equals("evol.j")) {
            evol.RecordStorage.staticSuperCleaningRoutine();
        } else if (className.equals("evol.l")) {
            evol.PngEncoder.staticSuperCleaningRoutine();
        } else if (className.equals("javax.microedition.media.Manager")) {
            // The media classes receive the same call as the rest. This method does not require
            // reinitClass to have run first for the same key, so the caller sets the order of the
            // two hooks.
            Manager.staticSuperCleaningRoutine();
        } else if (className.equals("javax.microedition.media.MediaException")) {
            MediaException.staticSuperCleaningRoutine();
        } else if (className.equals("javax.microedition.media.protocol.ContentDescriptor")) {
            ContentDescriptor.staticSuperCleaningRoutine();
        } else if (className.equals("javax.microedition.media.protocol.DataSource")) {
            DataSource.staticSuperCleaningRoutine();
        } else if (className.equals("com.hellomoto.fullscreen.e")) {
            com.hellomoto.fullscreen.e.staticSuperCleaningRoutine();
        } else if (className.equals("cg")) {
            // "cg" and "evol.m" must keep pointing at different SpriteSheet classes in both
            // chains. Swapping them here alone would make the reinit and clean calls for one key
            // reach different classes.
            SpriteSheet.staticSuperCleaningRoutine();
        } else if (className.equals("ch")) {
            ResourceLoader.staticSuperCleaningRoutine();
        } else if (className.equals("ci")) {
            RoadRenderer.staticSuperCleaningRoutine();
        } else if (className.equals("cMIDlet")) {
            cMIDlet.staticSuperCleaningRoutine();
        } else if (className.equals("cj")) {
            // As in reinitClass, a key that matches none of the tests falls off the end of the
            // chain with no effect and no signal to the caller.
            Car.staticSuperCleaningRoutine();
        }
    }
}
