package calrarel;

import evol.PMIDlet;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.protocol.ContentDescriptor;
import javax.microedition.media.protocol.DataSource;

import unnamed.Game2;
import unnamed.GameUtils;
import unnamed.midlet;

/**
 * Holds only static dispatch methods and is abstract, so it is never instantiated. Each method
 * maps a class-name string to a direct static call on that class, so every class listed here must
 * be on the compile path.
 */
public abstract class ClassManager {

    /**
     * Calls staticClinitSuperClone on the one class whose name equals className exactly. Matching
     * is case-sensitive. A name that matches no branch is silently ignored and nothing runs. A
     * null className throws NullPointerException at the first equals call. The same names appear
     * in cleanClass, so adding or removing a class means editing both methods.
     */
    public static void reinitClass(String className) {
        // Classes imported from the unnamed package are matched by their bare name, such as "a" or
        // "Micro". Every other class is matched by its fully qualified name, such as "evol.g".
        // Passing "unnamed.a" or a bare "g" meant for evol.g reaches the wrong branch or none at
        // all.
        if (className.equals("com.hellomoto.fullscreen.c")) {
            com.hellomoto.fullscreen.c.staticClinitSuperClone();
        } else if (className.equals("bw")) {
            GameUtils.staticClinitSuperClone();
        } else if (className.equals("bx")) {
            Game2.staticClinitSuperClone();
        } else if (className.equals("midlet")) {
            midlet.staticClinitSuperClone();
        } else if (className.equals("evol.g")) {
            evol.DataBlock.staticClinitSuperClone();
        } else if (className.equals("evol.i")) {
            evol.i.staticClinitSuperClone();
        } else if (className.equals("evol.m")) {
            evol.SpriteSheet.staticClinitSuperClone();
        } else if (className.equals("evol.PMIDlet")) {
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
            evol.k.staticClinitSuperClone();
        } else if (className.equals("evol.f")) {
            evol.EvolScreen.staticClinitSuperClone();
        } else if (className.equals("javax.microedition.media.Manager")) {
            Manager.staticClinitSuperClone();
        } else if (className.equals("javax.microedition.media.MediaException")) {
            MediaException.staticClinitSuperClone();
        } else if (className.equals("javax.microedition.media.protocol.ContentDescriptor")) {
            ContentDescriptor.staticClinitSuperClone();
        } else if (className.equals("javax.microedition.media.protocol.DataSource")) {
            DataSource.staticClinitSuperClone();
        } else if (className.equals("com.hellomoto.fullscreen.e")) {
            com.hellomoto.fullscreen.e.staticClinitSuperClone();
        }
    }

    /**
     * This method mirrors reinitClass key for key but calls staticSuperCleaningRoutine instead.
     * The same rules apply: exact case-sensitive match, unknown names are a no-op, and null throws
     * NullPointerException. The two lists must stay identical, or a class could be handled by one
     * method and silently skipped by the other.
     */
    public static void cleanClass(String className) {
        // Each name appears once, so at most one branch runs and the branch order does not affect
        // the result. The lookup is a linear chain of string compares, so names near the end cost
        // up to about a hundred equals calls.
        if (className.equals("com.hellomoto.fullscreen.c")) {
            com.hellomoto.fullscreen.c.staticSuperCleaningRoutine();
        } else if (className.equals("bw")) {
            GameUtils.staticSuperCleaningRoutine();
        } else if (className.equals("bx")) {
            Game2.staticSuperCleaningRoutine();
        } else if (className.equals("midlet")) {
            midlet.staticSuperCleaningRoutine();
        } else if (className.equals("evol.g")) {
            evol.DataBlock.staticSuperCleaningRoutine();
        } else if (className.equals("evol.i")) {
            evol.i.staticSuperCleaningRoutine();
        } else if (className.equals("evol.m")) {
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
            evol.k.staticSuperCleaningRoutine();
        } else if (className.equals("evol.f")) {
            evol.EvolScreen.staticSuperCleaningRoutine();
        } else if (className.equals("javax.microedition.media.Manager")) {
            Manager.staticSuperCleaningRoutine();
        } else if (className.equals("javax.microedition.media.MediaException")) {
            MediaException.staticSuperCleaningRoutine();
        } else if (className.equals("javax.microedition.media.protocol.ContentDescriptor")) {
            ContentDescriptor.staticSuperCleaningRoutine();
        } else if (className.equals("javax.microedition.media.protocol.DataSource")) {
            DataSource.staticSuperCleaningRoutine();
        } else if (className.equals("com.hellomoto.fullscreen.e")) {
            com.hellomoto.fullscreen.e.staticSuperCleaningRoutine();
        }
    }
}
