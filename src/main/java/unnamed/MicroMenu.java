package unnamed;

import javax.microedition.lcdui.Canvas;

import calrarel.CalraRel;

/**
 * The bike game's menus (Micro.handler): it builds the pages, hears the rows as their
 * GameListener, applies the choices to the level and the physics, keeps how many levels of each
 * group are open, and takes the timer's calls. The texts are Russian, like the rows' On/Off.
 */
public class MicroMenu implements GameListener {
    // Easy, Medium, Hard
    private static final String[] GROUPS = { "\u041b\u0451\u0433\u043a\u0438\u0435",
            "\u0421\u0440\u0435\u0434\u043d\u0438\u0435", "\u0422\u0440\u0443\u0434\u043d\u044b\u0435" };
    // Light, Medium, Strong: the physics' quality 1 to 3
    private static final String[] BIKES = { "\u041b\u0451\u0433\u043a\u0438\u0439",
            "\u0421\u0440\u0435\u0434\u043d\u0438\u0439", "\u041c\u043e\u0449\u043d\u044b\u0439" };
    // Bike sprites, Rider sprites, Wheel sprites, 3D track, Shadow, Camera ahead
    private static final String[] OPTIONS = { "\u0421\u043f\u0440\u0430\u0439\u0442\u044b \u0431\u0430\u0439\u043a\u0430",
            "\u0421\u043f\u0440\u0430\u0439\u0442\u044b \u0433\u043e\u043d\u0449\u0438\u043a\u0430",
            "\u0421\u043f\u0440\u0430\u0439\u0442\u044b \u043a\u043e\u043b\u0451\u0441", "3D \u0442\u0440\u0430\u0441\u0441\u0430",
            "\u0422\u0435\u043d\u044c", "\u041a\u0430\u043c\u0435\u0440\u0430 \u0432\u043f\u0435\u0440\u0451\u0434" };
    // Up throttle, down brake, left and right lean. After a ride fire goes on, a soft key to the menu.
    private static final String HELP = "\u0412\u0432\u0435\u0440\u0445 - \u0433\u0430\u0437, \u0432\u043d\u0438\u0437 - \u0442\u043e\u0440\u043c\u043e\u0437, \u0432\u043b\u0435\u0432\u043e \u0438 \u0432\u043f\u0440\u0430\u0432\u043e - \u043d\u0430\u043a\u043b\u043e\u043d. \u041f\u043e\u0441\u043b\u0435 \u0437\u0430\u0435\u0437\u0434\u0430 \u043e\u0433\u043e\u043d\u044c - \u0434\u0430\u043b\u044c\u0448\u0435, \u0441\u043e\u0444\u0442-\u043a\u043b\u0430\u0432\u0438\u0448\u0430 - \u043c\u0435\u043d\u044e.";

    private final Micro micro;
    private ItemGroup current;
    final MenuItem play;
    final MenuItem group;
    final MenuItem level;
    final MenuItem bike;
    final MenuItem exit;
    /** The options' toggles, 0 On and 1 Off, in the order of OPTIONS. */
    final MenuItem[] toggles = new MenuItem[6];
    /** How many levels of each group are open. */
    final int[] unlocked = { 1, 1, 1 };

    static {
        CalraRel.classLoaded("d");
    }

    /** The toggles start as the physics and the level do: lines for bike and rider, the rest on. */
    public MicroMenu(Micro micro) {
        this.micro = micro;
        current = new ItemGroup("Micro", micro, null, null);
        // Start
        play = new MenuItem("\u0421\u0442\u0430\u0440\u0442", 0, this, null, false, micro, current, true);
        current.addItem(play);
        // Group
        group = new MenuItem("\u0413\u0440\u0443\u043f\u043f\u0430", 0, this, GROUPS, false, micro, current, false);
        current.addItem(group);
        // Level
        level = new MenuItem("\u0423\u0440\u043e\u0432\u0435\u043d\u044c", 0, this, micro.level.levelNames[0], false, micro, current, false);
        level.setLastIndex(0);
        current.addItem(level);
        // Bike
        bike = new MenuItem("\u041c\u043e\u0442\u043e\u0446\u0438\u043a\u043b", 0, this, BIKES, false, micro, current, false);
        current.addItem(bike);
        // Options
        ItemGroup options = new ItemGroup("\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438", micro, current, null);
        for (int i = 0; i < toggles.length; i++) {
            toggles[i] = new MenuItem(OPTIONS[i], i < 2 ? 1 : 0, this, null, true, micro, options, false);
            options.addItem(toggles[i]);
        }
        current.addItem(new Task("\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438", options, this));
        // Help
        ItemGroup help = new ItemGroup("\u041f\u043e\u043c\u043e\u0449\u044c", micro, current, null);
        TextLabel[] lines = TextLabel.wrapText(HELP, micro);
        for (int i = 0; i < lines.length; i++) {
            help.addItem(lines[i]);
        }
        current.addItem(new Task("\u041f\u043e\u043c\u043e\u0449\u044c", help, this));
        // Exit
        exit = new MenuItem("\u0412\u044b\u0445\u043e\u0434", 0, this, null, false, micro, current, true);
        current.addItem(exit);
    }

    public ItemGroup getCurrent() {
        return current;
    }

    public void setCurrent(ItemGroup g, boolean back) {
        current = g;
    }

    /** Rides the next level of the group, the first after the last. */
    public void advance() {
        level.setSelectedIndex(micro.level.selectLevel(micro.level.currentGroup, micro.level.currentLevel + 1));
        micro.canvas.startRide();
    }

    /** A row changed, or an option row asks for its list of choices. */
    public void addListener(MenuEntry row) {
        MathUtil physics = micro.bike;
        if (row instanceof MenuItem && ((MenuItem) row).consumePending()) {
            setCurrent(((MenuItem) row).getCurrent(), false);
        } else if (row == play) {
            // A locked level is not ridden.
            if (level.getSelectedIndex() <= level.getLastIndex()) {
                micro.canvas.startRide();
            }
        } else if (row == exit) {
            micro.destroyApp(true);
        } else if (row == group || row == level) {
            int g = group.getSelectedIndex();
            if (row == group) {
                level.setOptions(micro.level.levelNames[g]);
                level.setSelectedIndex(0);
                level.setLastIndex(unlocked[g] - 1);
            }
            micro.level.selectLevel(g, level.getSelectedIndex());
            physics.pause();
        } else if (row == bike) {
            physics.setQuality(bike.getSelectedIndex() + 1);
            physics.pause();
        } else if (row instanceof MenuItem) {
            physics.setFlags((toggles[0].getSelectedIndex() == 0 ? MathUtil.FLAG_REVERSE : 0)
                    | (toggles[1].getSelectedIndex() == 0 ? MathUtil.FLAG_FORWARD : 0));
            Micro.wireframe = toggles[2].getSelectedIndex() == 1;
            // The 3-D track rides 1.0 higher, so the bike is lifted or lowered with it.
            if (LevelMap.useFixedPoint != (toggles[3].getSelectedIndex() == 0)) {
                LevelMap.useFixedPoint = !LevelMap.useFixedPoint;
                physics.shiftPosition(LevelMap.useFixedPoint);
            }
            LevelMap.clipEnabled = toggles[4].getSelectedIndex() == 0;
            physics.setSteer(toggles[5].getSelectedIndex() == 0);
        }
    }

    /** The level just finished opens the next one of its group. */
    void unlock() {
        int g = micro.level.currentGroup;
        if (micro.level.currentLevel + 2 > unlocked[g]) {
            unlocked[g] = micro.level.currentLevel + 2;
            if (g == group.getSelectedIndex()) {
                level.setLastIndex(unlocked[g] - 1);
            }
        }
    }

    /** Menu keys: up and down move, fire, right and left go to the row, a soft key goes back. */
    void keyPressed(int action, int keyCode) {
        if (action == Canvas.UP || action == Canvas.DOWN) {
            current.move(action == Canvas.UP ? -1 : 1);
        } else if (action == Canvas.FIRE) {
            current.handleKey(1);
        } else if (action == Canvas.RIGHT) {
            current.handleKey(2);
        } else if (action == Canvas.LEFT) {
            current.handleKey(3);
        } else if ((keyCode == -6 || keyCode == -7) && current.getParent() != null) {
            setCurrent(current.getParent(), true);
        }
    }

    public void onTimer(int id) {
        micro.canvas.tick();
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("d");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
