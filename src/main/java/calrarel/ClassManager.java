package calrarel;

import com.daxx.skyslalom.GameMIDlet;
import com.hellomoto.fullscreen.FullCn;
import com.hellomoto.fullscreen.c;
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphicsImplemented;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import evol.PMIDlet;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.protocol.ContentDescriptor;
import javax.microedition.media.protocol.DataSource;

import unnamed.Game;
import unnamed.GloftASP3;
import unnamed.GloftDRVR;
import unnamed.MainCanvas;
import unnamed.MainCanvasDraw;
import unnamed.Micro;
import unnamed.RallyChallenge;
import unnamed.Sonic;
import unnamed.SoundManager;
import unnamed.a;
import unnamed.b;
import unnamed.bb;
import unnamed.bc;
import unnamed.bg;
import unnamed.bh;
import unnamed.bi;
import unnamed.bj;
import unnamed.bk;
import unnamed.bl;
import unnamed.bm;
import unnamed.bn;
import unnamed.bo;
import unnamed.bp;
import unnamed.bq;
import unnamed.br;
import unnamed.bs;
import unnamed.bt;
import unnamed.bu;
import unnamed.bv;
import unnamed.bw;
import unnamed.bx;
import unnamed.by;
import unnamed.bz;
import unnamed.cMIDlet;
import unnamed.ca;
import unnamed.cb;
import unnamed.cc;
import unnamed.cd;
import unnamed.ce;
import unnamed.cf;
import unnamed.cg;
import unnamed.ch;
import unnamed.ci;
import unnamed.cj;
import unnamed.ck;
import unnamed.cl;
import unnamed.cm;
import unnamed.cn;
import unnamed.co;
import unnamed.d;
import unnamed.e;
import unnamed.f;
import unnamed.g;
import unnamed.h;
import unnamed.i;
import unnamed.k;
import unnamed.l;
import unnamed.m;
import unnamed.midlet;
import unnamed.n;
import unnamed.o;
import unnamed.p;
import unnamed.q;
import unnamed.r;
import unnamed.s;
import unnamed.t;
import unnamed.u;
import unnamed.v;
import unnamed.w;
import unnamed.x;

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
        if (className.equals("a")) {
            a.staticClinitSuperClone();
        } else if (className.equals("b")) {
            b.staticClinitSuperClone();
        } else if (className.equals("d")) {
            d.staticClinitSuperClone();
        } else if (className.equals("e")) {
            e.staticClinitSuperClone();
        } else if (className.equals("f")) {
            f.staticClinitSuperClone();
        } else if (className.equals("g")) {
            g.staticClinitSuperClone();
        } else if (className.equals("h")) {
            h.staticClinitSuperClone();
        } else if (className.equals("i")) {
            i.staticClinitSuperClone();
        } else if (className.equals("k")) {
            k.staticClinitSuperClone();
        } else if (className.equals("l")) {
            l.staticClinitSuperClone();
        } else if (className.equals("m")) {
            m.staticClinitSuperClone();
        } else if (className.equals("Micro")) {
            Micro.staticClinitSuperClone();
        } else if (className.equals("n")) {
            n.staticClinitSuperClone();
        } else if (className.equals("bb")) {
            bb.staticClinitSuperClone();
        } else if (className.equals("bc")) {
            bc.staticClinitSuperClone();
        } else if (className.equals("GloftDRVR")) {
            GloftDRVR.staticClinitSuperClone();
        } else if (className.equals("bg")) {
            bg.staticClinitSuperClone();
        } else if (className.equals("GloftASP3")) {
            GloftASP3.staticClinitSuperClone();
        } else if (className.equals("RallyChallenge")) {
            RallyChallenge.staticClinitSuperClone();
        } else if (className.equals("bh")) {
            bh.staticClinitSuperClone();
        } else if (className.equals("com.jalderia.bsmenu2.sony.a")) {
            com.jalderia.bsmenu2.sony.a.staticClinitSuperClone();
        } else if (className.equals("com.jalderia.bsmenu2.sony.b")) {
            com.jalderia.bsmenu2.sony.b.staticClinitSuperClone();
        } else if (className.equals("com.hellomoto.fullscreen.FullCn")) {
            FullCn.staticClinitSuperClone();
        } else if (className.equals("bi")) {
            bi.staticClinitSuperClone();
        } else if (className.equals("bj")) {
            bj.staticClinitSuperClone();
        } else if (className.equals("bk")) {
            bk.staticClinitSuperClone();
        } else if (className.equals("bl")) {
            bl.staticClinitSuperClone();
        } else if (className.equals("bm")) {
            bm.staticClinitSuperClone();
        } else if (className.equals("bn")) {
            bn.staticClinitSuperClone();
        } else if (className.equals("bo")) {
            bo.staticClinitSuperClone();
        } else if (className.equals("bp")) {
            bp.staticClinitSuperClone();
        } else if (className.equals("bq")) {
            bq.staticClinitSuperClone();
        } else if (className.equals("br")) {
            br.staticClinitSuperClone();
        } else if (className.equals("bs")) {
            bs.staticClinitSuperClone();
        } else if (className.equals("bt")) {
            bt.staticClinitSuperClone();
        } else if (className.equals("bu")) {
            bu.staticClinitSuperClone();
        } else if (className.equals("bv")) {
            bv.staticClinitSuperClone();
        } else if (className.equals("o")) {
            o.staticClinitSuperClone();
        } else if (className.equals("p")) {
            p.staticClinitSuperClone();
        } else if (className.equals("q")) {
            q.staticClinitSuperClone();
        } else if (className.equals("r")) {
            r.staticClinitSuperClone();
        } else if (className.equals("s")) {
            s.staticClinitSuperClone();
        } else if (className.equals("t")) {
            t.staticClinitSuperClone();
        } else if (className.equals("u")) {
            u.staticClinitSuperClone();
        } else if (className.equals("v")) {
            v.staticClinitSuperClone();
        } else if (className.equals("w")) {
            w.staticClinitSuperClone();
        } else if (className.equals("x")) {
            x.staticClinitSuperClone();
        } else if (className.equals("com.daxx.skyslalom.GameMIDlet")) {
            GameMIDlet.staticClinitSuperClone();
        } else if (className.equals("com.hellomoto.fullscreen.b")) {
            com.hellomoto.fullscreen.b.staticClinitSuperClone();
        } else if (className.equals("com.nokia.mid.sound.Sound")) {
            Sound.staticClinitSuperClone();
        } else if (className.equals("com.nokia.mid.ui.DeviceControl")) {
            DeviceControl.staticClinitSuperClone();
        } else if (className.equals("com.nokia.mid.ui.DirectGraphicsImplemented")) {
            DirectGraphicsImplemented.staticClinitSuperClone();
        } else if (className.equals("com.nokia.mid.ui.DirectUtils")) {
            DirectUtils.staticClinitSuperClone();
        } else if (className.equals("com.nokia.mid.ui.FullCanvas")) {
            FullCanvas.staticClinitSuperClone();
        } else if (className.equals("com.hellomoto.fullscreen.c")) {
            c.staticClinitSuperClone();
        } else if (className.equals("bw")) {
            bw.staticClinitSuperClone();
        } else if (className.equals("bx")) {
            bx.staticClinitSuperClone();
        } else if (className.equals("midlet")) {
            midlet.staticClinitSuperClone();
        } else if (className.equals("MainCanvas")) {
            MainCanvas.staticClinitSuperClone();
        } else if (className.equals("MainCanvasDraw")) {
            MainCanvasDraw.staticClinitSuperClone();
        } else if (className.equals("Sonic")) {
            Sonic.staticClinitSuperClone();
        } else if (className.equals("SoundManager")) {
            SoundManager.staticClinitSuperClone();
        } else if (className.equals("by")) {
            by.staticClinitSuperClone();
        } else if (className.equals("bz")) {
            bz.staticClinitSuperClone();
        } else if (className.equals("ca")) {
            ca.staticClinitSuperClone();
        } else if (className.equals("com.hellomoto.fullscreen.d")) {
            com.hellomoto.fullscreen.d.staticClinitSuperClone();
        } else if (className.equals("com.nokia.mid.sound.b")) {
            com.nokia.mid.sound.b.staticClinitSuperClone();
        } else if (className.equals("com.nokia.mid.ui.b")) {
            com.nokia.mid.ui.b.staticClinitSuperClone();
        } else if (className.equals("com.nokia.mid.ui.d")) {
            com.nokia.mid.ui.d.staticClinitSuperClone();
        } else if (className.equals("com.nokia.mid.ui.e")) {
            com.nokia.mid.ui.e.staticClinitSuperClone();
        } else if (className.equals("com.nokia.mid.ui.f")) {
            com.nokia.mid.ui.f.staticClinitSuperClone();
        } else if (className.equals("cb")) {
            cb.staticClinitSuperClone();
        } else if (className.equals("cc")) {
            cc.staticClinitSuperClone();
        } else if (className.equals("cd")) {
            cd.staticClinitSuperClone();
        } else if (className.equals("ce")) {
            ce.staticClinitSuperClone();
        } else if (className.equals("Game")) {
            Game.staticClinitSuperClone();
        } else if (className.equals("cf")) {
            cf.staticClinitSuperClone();
        } else if (className.equals("evol.g")) {
            evol.g.staticClinitSuperClone();
        } else if (className.equals("evol.i")) {
            evol.i.staticClinitSuperClone();
        } else if (className.equals("evol.m")) {
            evol.m.staticClinitSuperClone();
        } else if (className.equals("evol.PMIDlet")) {
            PMIDlet.staticClinitSuperClone();
        } else if (className.equals("evol.d")) {
            evol.d.staticClinitSuperClone();
        } else if (className.equals("evol.n")) {
            evol.n.staticClinitSuperClone();
        } else if (className.equals("evol.a")) {
            evol.a.staticClinitSuperClone();
        } else if (className.equals("evol.h")) {
            evol.h.staticClinitSuperClone();
        } else if (className.equals("evol.k")) {
            evol.k.staticClinitSuperClone();
        } else if (className.equals("evol.f")) {
            evol.f.staticClinitSuperClone();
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
        } else if (className.equals("cg")) {
            cg.staticClinitSuperClone();
        } else if (className.equals("ch")) {
            ch.staticClinitSuperClone();
        } else if (className.equals("ci")) {
            ci.staticClinitSuperClone();
        } else if (className.equals("cMIDlet")) {
            cMIDlet.staticClinitSuperClone();
        } else if (className.equals("cj")) {
            cj.staticClinitSuperClone();
        } else if (className.equals("ck")) {
            ck.staticClinitSuperClone();
        } else if (className.equals("cl")) {
            cl.staticClinitSuperClone();
        } else if (className.equals("cm")) {
            cm.staticClinitSuperClone();
        } else if (className.equals("cn")) {
            cn.staticClinitSuperClone();
        } else if (className.equals("co")) {
            co.staticClinitSuperClone();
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
        if (className.equals("a")) {
            a.staticSuperCleaningRoutine();
        } else if (className.equals("b")) {
            b.staticSuperCleaningRoutine();
        } else if (className.equals("d")) {
            d.staticSuperCleaningRoutine();
        } else if (className.equals("e")) {
            e.staticSuperCleaningRoutine();
        } else if (className.equals("f")) {
            f.staticSuperCleaningRoutine();
        } else if (className.equals("g")) {
            g.staticSuperCleaningRoutine();
        } else if (className.equals("h")) {
            h.staticSuperCleaningRoutine();
        } else if (className.equals("i")) {
            i.staticSuperCleaningRoutine();
        } else if (className.equals("k")) {
            k.staticSuperCleaningRoutine();
        } else if (className.equals("l")) {
            l.staticSuperCleaningRoutine();
        } else if (className.equals("m")) {
            m.staticSuperCleaningRoutine();
        } else if (className.equals("Micro")) {
            Micro.staticSuperCleaningRoutine();
        } else if (className.equals("n")) {
            n.staticSuperCleaningRoutine();
        } else if (className.equals("bb")) {
            bb.staticSuperCleaningRoutine();
        } else if (className.equals("bc")) {
            bc.staticSuperCleaningRoutine();
        } else if (className.equals("GloftDRVR")) {
            GloftDRVR.staticSuperCleaningRoutine();
        } else if (className.equals("bg")) {
            bg.staticSuperCleaningRoutine();
        } else if (className.equals("GloftASP3")) {
            GloftASP3.staticSuperCleaningRoutine();
        } else if (className.equals("RallyChallenge")) {
            RallyChallenge.staticSuperCleaningRoutine();
        } else if (className.equals("bh")) {
            bh.staticSuperCleaningRoutine();
        } else if (className.equals("com.jalderia.bsmenu2.sony.a")) {
            com.jalderia.bsmenu2.sony.a.staticSuperCleaningRoutine();
        } else if (className.equals("com.jalderia.bsmenu2.sony.b")) {
            com.jalderia.bsmenu2.sony.b.staticSuperCleaningRoutine();
        } else if (className.equals("com.hellomoto.fullscreen.FullCn")) {
            FullCn.staticSuperCleaningRoutine();
        } else if (className.equals("bi")) {
            bi.staticSuperCleaningRoutine();
        } else if (className.equals("bj")) {
            bj.staticSuperCleaningRoutine();
        } else if (className.equals("bk")) {
            bk.staticSuperCleaningRoutine();
        } else if (className.equals("bl")) {
            bl.staticSuperCleaningRoutine();
        } else if (className.equals("bm")) {
            bm.staticSuperCleaningRoutine();
        } else if (className.equals("bn")) {
            bn.staticSuperCleaningRoutine();
        } else if (className.equals("bo")) {
            bo.staticSuperCleaningRoutine();
        } else if (className.equals("bp")) {
            bp.staticSuperCleaningRoutine();
        } else if (className.equals("bq")) {
            bq.staticSuperCleaningRoutine();
        } else if (className.equals("br")) {
            br.staticSuperCleaningRoutine();
        } else if (className.equals("bs")) {
            bs.staticSuperCleaningRoutine();
        } else if (className.equals("bt")) {
            bt.staticSuperCleaningRoutine();
        } else if (className.equals("bu")) {
            bu.staticSuperCleaningRoutine();
        } else if (className.equals("bv")) {
            bv.staticSuperCleaningRoutine();
        } else if (className.equals("o")) {
            o.staticSuperCleaningRoutine();
        } else if (className.equals("p")) {
            p.staticSuperCleaningRoutine();
        } else if (className.equals("q")) {
            q.staticSuperCleaningRoutine();
        } else if (className.equals("r")) {
            r.staticSuperCleaningRoutine();
        } else if (className.equals("s")) {
            s.staticSuperCleaningRoutine();
        } else if (className.equals("t")) {
            t.staticSuperCleaningRoutine();
        } else if (className.equals("u")) {
            u.staticSuperCleaningRoutine();
        } else if (className.equals("v")) {
            v.staticSuperCleaningRoutine();
        } else if (className.equals("w")) {
            w.staticSuperCleaningRoutine();
        } else if (className.equals("x")) {
            x.staticSuperCleaningRoutine();
        } else if (className.equals("com.daxx.skyslalom.GameMIDlet")) {
            GameMIDlet.staticSuperCleaningRoutine();
        } else if (className.equals("com.hellomoto.fullscreen.b")) {
            com.hellomoto.fullscreen.b.staticSuperCleaningRoutine();
        } else if (className.equals("com.nokia.mid.sound.Sound")) {
            Sound.staticSuperCleaningRoutine();
        } else if (className.equals("com.nokia.mid.ui.DeviceControl")) {
            DeviceControl.staticSuperCleaningRoutine();
        } else if (className.equals("com.nokia.mid.ui.DirectGraphicsImplemented")) {
            DirectGraphicsImplemented.staticSuperCleaningRoutine();
        } else if (className.equals("com.nokia.mid.ui.DirectUtils")) {
            DirectUtils.staticSuperCleaningRoutine();
        } else if (className.equals("com.nokia.mid.ui.FullCanvas")) {
            FullCanvas.staticSuperCleaningRoutine();
        } else if (className.equals("com.hellomoto.fullscreen.c")) {
            c.staticSuperCleaningRoutine();
        } else if (className.equals("bw")) {
            bw.staticSuperCleaningRoutine();
        } else if (className.equals("bx")) {
            bx.staticSuperCleaningRoutine();
        } else if (className.equals("midlet")) {
            midlet.staticSuperCleaningRoutine();
        } else if (className.equals("MainCanvas")) {
            MainCanvas.staticSuperCleaningRoutine();
        } else if (className.equals("MainCanvasDraw")) {
            MainCanvasDraw.staticSuperCleaningRoutine();
        } else if (className.equals("Sonic")) {
            Sonic.staticSuperCleaningRoutine();
        } else if (className.equals("SoundManager")) {
            SoundManager.staticSuperCleaningRoutine();
        } else if (className.equals("by")) {
            by.staticSuperCleaningRoutine();
        } else if (className.equals("bz")) {
            bz.staticSuperCleaningRoutine();
        } else if (className.equals("ca")) {
            ca.staticSuperCleaningRoutine();
        } else if (className.equals("com.hellomoto.fullscreen.d")) {
            com.hellomoto.fullscreen.d.staticSuperCleaningRoutine();
        } else if (className.equals("com.nokia.mid.sound.b")) {
            com.nokia.mid.sound.b.staticSuperCleaningRoutine();
        } else if (className.equals("com.nokia.mid.ui.b")) {
            com.nokia.mid.ui.b.staticSuperCleaningRoutine();
        } else if (className.equals("com.nokia.mid.ui.d")) {
            com.nokia.mid.ui.d.staticSuperCleaningRoutine();
        } else if (className.equals("com.nokia.mid.ui.e")) {
            com.nokia.mid.ui.e.staticSuperCleaningRoutine();
        } else if (className.equals("com.nokia.mid.ui.f")) {
            com.nokia.mid.ui.f.staticSuperCleaningRoutine();
        } else if (className.equals("cb")) {
            cb.staticSuperCleaningRoutine();
        } else if (className.equals("cc")) {
            cc.staticSuperCleaningRoutine();
        } else if (className.equals("cd")) {
            cd.staticSuperCleaningRoutine();
        } else if (className.equals("ce")) {
            ce.staticSuperCleaningRoutine();
        } else if (className.equals("Game")) {
            Game.staticSuperCleaningRoutine();
        } else if (className.equals("cf")) {
            cf.staticSuperCleaningRoutine();
        } else if (className.equals("evol.g")) {
            evol.g.staticSuperCleaningRoutine();
        } else if (className.equals("evol.i")) {
            evol.i.staticSuperCleaningRoutine();
        } else if (className.equals("evol.m")) {
            evol.m.staticSuperCleaningRoutine();
        } else if (className.equals("evol.PMIDlet")) {
            PMIDlet.staticSuperCleaningRoutine();
        } else if (className.equals("evol.d")) {
            evol.d.staticSuperCleaningRoutine();
        } else if (className.equals("evol.n")) {
            evol.n.staticSuperCleaningRoutine();
        } else if (className.equals("evol.a")) {
            evol.a.staticSuperCleaningRoutine();
        } else if (className.equals("evol.h")) {
            evol.h.staticSuperCleaningRoutine();
        } else if (className.equals("evol.k")) {
            evol.k.staticSuperCleaningRoutine();
        } else if (className.equals("evol.f")) {
            evol.f.staticSuperCleaningRoutine();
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
        } else if (className.equals("cg")) {
            cg.staticSuperCleaningRoutine();
        } else if (className.equals("ch")) {
            ch.staticSuperCleaningRoutine();
        } else if (className.equals("ci")) {
            ci.staticSuperCleaningRoutine();
        } else if (className.equals("cMIDlet")) {
            cMIDlet.staticSuperCleaningRoutine();
        } else if (className.equals("cj")) {
            cj.staticSuperCleaningRoutine();
        } else if (className.equals("ck")) {
            ck.staticSuperCleaningRoutine();
        } else if (className.equals("cl")) {
            cl.staticSuperCleaningRoutine();
        } else if (className.equals("cm")) {
            cm.staticSuperCleaningRoutine();
        } else if (className.equals("cn")) {
            cn.staticSuperCleaningRoutine();
        } else if (className.equals("co")) {
            co.staticSuperCleaningRoutine();
        }
    }
}
