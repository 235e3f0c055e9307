package unnamed;

import java.util.Arrays;

import javax.microedition.lcdui.List;

import calrarel.CalraRel;
import calrarel.Phone;

/** Plays the midlet game from the launcher as a user does: the phone's keys, and the texts shown. */
final class MidletPlay {

    /** Starts the game from the launcher, up to its title page. */
    static void start() {
        Phone.boot();
        Phone.launch("unnamed.midlet");
        waitText("Start");
    }

    /** Leaves the game if a failed test left it running. */
    static void end() {
        if (CalraRel.current != null && !(Phone.current() instanceof List)) {
            CalraRel.current.notifyDestroyed();
        }
        Phone.waitFor("the launcher", new Phone.Condition() {
            public boolean holds() {
                return CalraRel.current == null;
            }
        });
    }

    /** The texts of the shown draw list in order, the focused one in brackets, each ended by '|'. */
    static String texts() {
        return texts(-1);
    }

    /** The same, of the texts drawn in the given colour only (all for -1). */
    static String texts(int color) {
        int[] b = midlet.game == null ? null : midlet.game.activeBuffer;
        StringBuffer s = new StringBuffer();
        for (int i = 1; b != null && i < b.length && b[i] != 0; i += b[i] == 327936 ? b[i + 7] : b[i] >> 16) {
            if (b[i] == 721156 && (color < 0 || b[i + 7] == color)) {
                String t = (b[i + 10] & 0x80) != 0 ? midlet.names[b[i + 8]] : new String(midlet.chars, b[i + 8], b[i + 9]);
                s.append((b[i + 10] & 0x40) != 0 ? "[" + t + "]" : t).append('|');
            }
        }
        return s.toString();
    }

    static String focused() {
        String t = texts();
        return t.indexOf('[') < 0 ? null : t.substring(t.indexOf('[') + 1, t.indexOf(']'));
    }

    static void waitText(final String text) {
        try {
            Phone.waitFor(text, new Phone.Condition() {
                public boolean holds() {
                    return texts().indexOf(text) >= 0;
                }
            }, 60000);
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + ", shown: " + texts());
        }
    }

    /**
     * Waits until the screen stands still (a page has slid in and takes keys), then holds the key
     * until the texts shown change, or a second has passed.
     */
    static void press(int key) {
        int last = 0;
        for (int same = 0; same < 4; Phone.sleep(50)) {
            int[] b = midlet.game.activeBuffer;
            int h = b == null ? 0 : Arrays.hashCode(b);
            same = h == last && b != null ? same + 1 : 0;
            last = h;
        }
        String before = texts();
        Phone.hold(key);
        for (long end = System.currentTimeMillis() + 1000; texts().equals(before) && System.currentTimeMillis() < end;) {
            Phone.sleep(20);
        }
        Phone.release(key);
    }

    /** Moves the focus down to the entry and selects it. */
    static void choose(String label) {
        for (int n = 0; !label.equals(focused()); n++) {
            if (n > 12) {
                throw new AssertionError("no entry " + label + " in " + texts());
            }
            press(Phone.DOWN);
        }
        press(Phone.SELECT);
    }

    /**
     * Drives until the condition holds or the race ends: the steering keeps the car near the
     * lateral position px (0 is the road centre, positive is left).
     */
    static void drive(int px, Phone.Condition until) {
        Phone.waitFor("the race", new Phone.Condition() {
            public boolean holds() {
                return Game2.phase < 3 && Game2.loaded == 0;
            }
        }, 60000);
        int held = 0;
        while (Game2.phase < 3 && !until.holds()) {
            int f = midlet.game.frame >> 8;
            int want = f > px + 10 ? Phone.RIGHT : f < px - 10 ? Phone.LEFT : 0;
            if (want != held) {
                if (held != 0) {
                    Phone.release(held);
                }
                if (want != 0) {
                    Phone.hold(want);
                }
                held = want;
            }
            Phone.sleep(30);
        }
        if (held != 0) {
            Phone.release(held);
        }
    }

    static final Phone.Condition FINISH = new Phone.Condition() {
        public boolean holds() {
            return false;
        }
    };

    /** The gear shown on the dashboard: the digit record allocated right after the red needle. */
    static int gear() {
        int[] b = midlet.intBuffer;
        for (int i = 1; b[i] != 0; i += b[i] == 327936 ? b[i + 7] : b[i] >> 16) {
            if (b[i] == 655619 && b[i + 7] == 0xff0000) {
                return b[i + 10 + 7];
            }
        }
        return -1;
    }

    /** Drives on the road to the finish and waits for the results page. */
    static void race() {
        drive(0, FINISH);
        waitText("Time ");
    }
}
