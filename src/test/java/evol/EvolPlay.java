package evol;

import calrarel.CalraRel;
import calrarel.Phone;

/** Plays evol from the launcher as a user does: the keys of the phone, and the screen's state. */
final class EvolPlay {

    /** Chooses evol in the launcher and goes through the splash and the title to the main menu. */
    static PMIDlet startToMenu() {
        Phone.launch("evol.PMIDlet");
        final PMIDlet m = (PMIDlet) CalraRel.current;
        Phone.waitFor("the splash", new Phone.Condition() {
            public boolean holds() {
                return Phone.current() == PMIDlet.gameScreen && m.level != null && m.level.state == 0;
            }
        });
        Phone.press('5');
        Phone.press('5');
        return m;
    }

    /** Moves the main menu's selection to an entry and selects it. */
    static void choose(PMIDlet m, int entry) {
        while (m.level.menuIndex != entry) {
            Phone.press(Phone.RIGHT);
        }
        Phone.press(Phone.SELECT);
    }

    static void exitFromMenu(PMIDlet m) {
        choose(m, 8);
        Phone.press(Phone.SELECT);
        Phone.waitFor("the launcher list", new Phone.Condition() {
            public boolean holds() {
                return Phone.current() instanceof javax.microedition.lcdui.List;
            }
        });
    }

    /** New game, the first car, the track in the given slot, through the loading to the start. */
    static void startRace(final PMIDlet m, int slot) {
        choose(m, 0);
        Phone.press(Phone.SELECT);
        while (m.level.slotIndex != slot) {
            Phone.press(Phone.RIGHT);
        }
        Phone.press(Phone.SELECT);
        Phone.waitFor("the loaded race", new Phone.Condition() {
            public boolean holds() {
                return m.game.state == 5 && !m.game.introActive;
            }
        });
        Phone.press(Phone.SELECT);
    }

    static int carX(PMIDlet m) {
        return ((Integer) field(m.menu, "carX")).intValue();
    }

    /**
     * Drives like a player who keeps to the middle of the road and steers around the traffic
     * ahead, until the race ends.
     */
    static void driveToTheEnd(PMIDlet m) {
        long end = System.currentTimeMillis() + 400000;
        while (m.game.state != 10 && System.currentTimeMillis() < end) {
            Phone.sleep(40);
            int[] ahead = (int[]) field(m.menu, "obstacleX");
            Point[] seen = (Point[]) field(m.menu, "obstaclePoints");
            int target = 216;
            for (int n = 0; n < ahead.length; n++) {
                if (ahead[n] > 0 && ahead[n] < 50 && seen[n] != null && Math.abs(seen[n].x - 88) < 45) {
                    target = seen[n].x >= 88 ? 166 : 266;
                }
            }
            int x = carX(m);
            if (x < target - 20) {
                Phone.press(Phone.LEFT);
            } else if (x > target + 20) {
                Phone.press(Phone.RIGHT);
            }
        }
    }

    static Object field(Object o, String name) {
        try {
            java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
