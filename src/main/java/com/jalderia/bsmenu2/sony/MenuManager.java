package com.jalderia.bsmenu2.sony;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import calrarel.CalraRel;
import calrarel.FakeDisplay;
import calrarel.FakeMIDlet;
import unnamed.RallyCanvas;

/**
 * The menu manager (MenuCanvas.mm): holds the state, shows the MenuCanvas screen of each state,
 * acts on the commands of the screens and of the game canvas, and keeps the settings, the best
 * results and the saved race in record stores.
 *
 * States: 0 leave the game, 1 main menu, 2 splash slides, 3 help page, 4 about screen, 5
 * difficulty list, 6 sound list, 7 progress screen running task menuSelection and going on to
 * state menuPage, 8 race menu, 9 the game canvas, 10 after loading the saved race (the game when
 * the save was applied, else the main menu), 11 the game canvas showing the best results.
 */
public class MenuManager implements CommandListener {

    static {
        CalraRel.classLoaded("com.jalderia.bsmenu2.sony.a");
    }

    /** 3 slides each screen in and out in a random direction; any other value changes at once. */
    public static int transitionType;

    public int state;
    /** The state whose screen is shown; update() does nothing while state still equals it. */
    private int shown;
    /** The state whose menu pictures are loaded; 9 once the game has freed them. */
    public int menuState;
    /** The task mode (4..8) of the progress screen of state 7, and the state that follows it. */
    public int menuSelection;
    public int menuPage;
    public int progress;

    public RallyCanvas canvas;
    private final FakeMIDlet midlet;
    private final FakeDisplay display;

    public int difficulty;
    public boolean useDigitSprites = true;

    /** The main menu entries on offer, and every menu entry label ([1] continues the saved race). */
    public String[] entries;
    public String[] entryNames = { "New championship", "Continue", "Help", "About", "Difficulty", "Sound",
            "Best results", "Exit", "Resume", "Save and quit", "Enter code", "Quit race" };
    /** The difficulty names, also the rows of the best results. */
    public String[] scoreLabels = { "Easy", "Normal", "Hard" };
    public String[] slideNames = { "/logo", "/rally" };

    private final String helpText = "Up, 2, 5 or fire: accelerate.\nLeft or 4, right or 6: steer.\n"
            + "Down or 8: brake, then reverse.\nLeft soft key: the race menu, to resume, save and quit, "
            + "type a code or quit the race.\n\nRace seven computer cars on every track of the championship: "
            + "the times of all races add up to the standings. The best result of each difficulty is kept. "
            + "A harder difficulty narrows the road and speeds up the other cars.";
    private final String aboutText = "Rally championship\n\nVersion 1.0";

    public int backgroundColor = 0x81AD15;
    public int textColor = 0x000000;
    public int inactiveColor = 0x4A6010;
    public int menuOrientation = 2;
    public Image[] arrowImages;
    public Image menuBackground;
    public Image inputBackground;
    public Image cursorImage;
    public int menuTop;

    /** The text engine: the system font, so no glyph pictures and no char map. */
    public Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public boolean useSystemFont = true;
    public Image[] fontImages;
    public Image[] inactiveFont;
    public String[] charMap;
    public int lineHeight = font.getHeight();
    public int lineSpacing = 2;
    public int spaceWidth = font.charWidth(' ');
    public int charSpacing;
    public int cellWidth = font.charWidth('M');
    public char lineBreak = '\n';
    public char wordSeparator = ' ';
    public char hyphen = '-';
    public char[] characters;
    public int selectedChar;

    public MenuManager(FakeMIDlet midlet, RallyCanvas canvas) {
        this.midlet = midlet;
        this.canvas = canvas;
        display = FakeDisplay.getDisplay(midlet);
        entries = new String[] { entryNames[0], entryNames[4], entryNames[5], entryNames[6], entryNames[2],
                entryNames[3], entryNames[7] };
        menuTop = (canvas.getHeight() - lineHeight * 3 - lineSpacing * 2) / 2;
        canvas.listener = this;
        canvas.mediaSecurity = true;
        canvas.addCommand(canvas.com_1);
        canvas.setCommandListener(this);
        // The start-up task, then the splash slides
        state = 7;
        menuSelection = 8;
        menuPage = 2;
    }

    /** Shows the screen of the state, once per change of state. */
    public void update() {
        if (state == 10) {
            state = indexOfEntry(entries, entryNames[1]) == -1 ? 1 : 9;
        }
        if (state == shown) {
            return;
        }
        shown = state;
        switch (state) {
        case 1:
            showMenu(entries, 0, "Exit");
            break;
        case 2:
            show(1, new Object[] { new Image[][] { new Image[1], new Image[2] }, new int[] { 0xFFFFFF, backgroundColor },
                    new int[] { 0, 1000, 0, 0 } });
            break;
        case 3:
            String body = canvas.wrapText(helpText, canvas.getWidth() - 4);
            int w = canvas.measureText(entryNames[2]);
            show(10, new Object[] { menuBackground, entryNames[2], body, scrollers("Back", "Back"),
                    new int[] { 0, canvas.textHeight(body), 0, w, (canvas.getWidth() - w) / 2, 0 } });
            break;
        case 4:
            show(3, new Object[] { null, null, new int[4], scrollers("Back", "Back") });
            break;
        case 5:
            showMenu(scoreLabels, difficulty, "Back");
            break;
        case 6:
            showMenu(new String[] { "On", "Off" }, canvas.mediaSecurity ? 0 : 1, "Back");
            break;
        case 7:
            show(12, new Object[] { new Gauge(null, false, 100, 0), new int[] { menuSelection, menuPage } });
            break;
        case 8:
            showMenu(new String[] { entryNames[8], entryNames[9], entryNames[10], entryNames[11] }, 0, "Resume");
            break;
        case 9:
            display.setCurrent(canvas);
            break;
        case 11:
            display.setCurrent(canvas);
            canvas.showNotify();
            break;
        }
    }

    private void showMenu(String[] items, int selected, String back) {
        int[][] places = new int[items.length][4];
        for (int i = 0; i < items.length; i++) {
            places[i][1] = canvas.measureText(items[i]);
            places[i][2] = (canvas.getWidth() - places[i][1]) / 2;
        }
        show(9, new Object[] { menuBackground, items, new int[] { selected }, scrollers("Select", back), places });
    }

    /** The soft-key labels: left on the left soft key (com_1), right on the right one (com_2). */
    private Object[][] scrollers(String left, String right) {
        int clip = canvas.getWidth() / 7 * 3;
        return new Object[][] {
                { left, new int[] { canvas.com_3, 0, canvas.measureText(left), 0, 0 }, canvas.com_1 },
                { right, new int[] { -7, clip - canvas.measureText(right), canvas.measureText(right),
                        canvas.getWidth() - clip, 0 }, canvas.com_2 } };
    }

    private void show(int mode, Object dat) {
        MenuCanvas screen = new MenuCanvas(mode, dat);
        if (mode != 1 && mode != 12) {
            screen.addCommand(canvas.com_1);
            screen.addCommand(canvas.com_2);
            screen.setCommandListener(this);
        }
        display.setCurrent(screen);
    }

    /**
     * From a menu screen: com_1 chooses the selected entry, com_2 goes back. Both end the screen's
     * worker, which then calls update(). From the game canvas: com_1 is the race menu while
     * racing and the end of the championship in state 10, com_2 the next race.
     */
    public void commandAction(Command c, Displayable d) {
        if (d == canvas) {
            if (c == canvas.com_2) {
                startTask(5, 9);
            } else if (canvas.state == 10) {
                // RallyCanvas's loop goes on to resetMenu() and update() for the best results
                int[] best = canvas.results[difficulty];
                if (best[0] == 0 || canvas.place < best[0] || canvas.place == best[0] && canvas.totalTime < best[1]) {
                    best[0] = canvas.place;
                    best[1] = canvas.totalTime;
                    writeSettings();
                }
                canvas.state = 11;
                state = 11;
                return;
            } else if (canvas.isDone()) {
                state = 8;
            } else {
                return;
            }
            update();
            return;
        }
        MenuCanvas screen = (MenuCanvas) d;
        if (!screen.pause) {
            return;
        }
        screen.pause = false;
        int selected = screen.mode == 9 ? ((int[]) ((Object[]) screen.dat)[2])[0] : 0;
        int item = screen.mode == 9 && c == canvas.com_1
                ? indexOfEntry(entryNames, ((String[]) ((Object[]) screen.dat)[1])[selected]) : -1;
        if (c == canvas.com_2) {
            if (state == 8) {
                refreshMenu(false, true);
            } else {
                state = state == 1 ? 0 : 1;
            }
            return;
        }
        if (state == 8) {
            refreshMenu(item == 10, item == 8 || item == 10);
        }
        if (state == 5) {
            difficulty = selected;
            writeSettings();
        } else if (state == 6) {
            canvas.mediaSecurity = selected == 0;
            writeSettings();
        }
        switch (item) {
        case -1:
            state = 1;
            break;
        case 0:
            // onProgress starts a new championship unless the canvas waits for load pass 2 (state
            // 2), where a failed continue can leave it
            canvas.state = 0;
            startTask(4, 9);
            break;
        case 1:
            startTask(6, 10);
            break;
        case 2:
        case 3:
        case 4:
        case 5:
            state = item + 1;
            break;
        case 6:
            canvas.state = 11;
            state = 11;
            break;
        case 7:
            state = 0;
            break;
        case 9:
            startTask(7, 1);
            break;
        case 11:
            state = 1;
            break;
        }
    }

    private void startTask(int task, int next) {
        menuSelection = task;
        menuPage = next;
        state = 7;
    }

    /** Sets code entry on the game canvas; with resume the game is shown again. */
    public void refreshMenu(boolean code, boolean resume) {
        canvas.code = code;
        if (resume) {
            state = 9;
        }
    }

    /** Drops the game's pictures and tables before the menus come back. */
    public void resetMenu() {
        canvas.onFinish();
        canvas.onCleanup();
    }

    /** Loads the menu pictures that are missing. */
    public void loadResources() {
        try {
            if (menuBackground == null) {
                menuBackground = CalraRel.createImage("/menu.png", "com.jalderia.bsmenu2.sony.a");
            }
            if (arrowImages == null) {
                // up, down, left, right, side by side
                Image arrows = CalraRel.createImage("/arrows.png", "com.jalderia.bsmenu2.sony.a");
                int size = arrows.getHeight();
                arrowImages = new Image[4];
                for (int i = 0; i < 4; i++) {
                    arrowImages[i] = Image.createImage(arrows, i * size, 0, size, size, 0);
                }
            }
        } catch (IOException e) {
        }
        inputBackground = menuBackground;
        menuState = state;
    }

    /**
     * While the game runs, the menu background is dropped; the font and arrows stay. Leaving the
     * game (state 0) ends the MIDlet here, the last call of the screen's worker, so no worker
     * runs on once the runtime cleans the game's classes.
     */
    public void freeResources() {
        if (state == 0) {
            midlet.notifyDestroyed();
        }
        if (state == 9) {
            menuBackground = null;
            inputBackground = null;
            menuState = 9;
        }
    }

    /** The start-up task: menu pictures, settings, best results, the saved race, the game canvas. */
    public void performTask(Gauge gauge) {
        loadResources();
        gauge.setValue(30);
        canvas.results = new int[scoreLabels.length][2];
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(readRecord("o")));
            difficulty = in.readInt();
            canvas.mediaSecurity = in.readBoolean();
            for (int i = 0; i < canvas.results.length; i++) {
                canvas.results[i][0] = in.readInt();
                canvas.results[i][1] = in.readInt();
            }
        } catch (Exception e) {
        }
        if (readRecord("s") != null) {
            entries = insertEntry(entries, entryNames[1], 0);
        }
        gauge.setValue(60);
        canvas.updateGauge(gauge);
        gauge.setValue(100);
    }

    /** Difficulty, sound and the best results, in record store "o". */
    private void writeSettings() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeInt(difficulty);
            out.writeBoolean(canvas.mediaSecurity);
            for (int i = 0; i < canvas.results.length; i++) {
                out.writeInt(canvas.results[i][0]);
                out.writeInt(canvas.results[i][1]);
            }
        } catch (IOException e) {
        }
        writeRecord("o", bytes.toByteArray());
    }

    public void drawProgress(Graphics g, int percent) {
        int w = canvas.getWidth();
        int h = canvas.getHeight();
        g.setColor(backgroundColor);
        g.fillRect(0, 0, w, h);
        canvas.drawText(g, "Loading", fontImages, w / 2, h / 2 - lineHeight - lineSpacing, Graphics.HCENTER | Graphics.TOP);
        g.setColor(textColor);
        g.drawRect(w / 8, h / 2, w * 3 / 4, lineHeight);
        g.fillRect(w / 8, h / 2, w * 3 / 4 * percent / 100, lineHeight);
    }

    /** The about screen (mode 3). */
    public void paintScreen(Graphics g) {
        g.setColor(backgroundColor);
        g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
        canvas.drawText(g, aboutText, fontImages, canvas.getWidth() / 2, menuTop, Graphics.HCENTER | Graphics.TOP);
    }

    /** The one record of store name, or null. */
    public byte[] readRecord(String name) {
        try {
            RecordStore store = CalraRel.openRecordStore(name, false, "com.jalderia.bsmenu2.sony.a");
            try {
                return store.getRecord(1);
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            return null;
        }
    }

    public boolean writeRecord(String name, byte[] data) {
        if (data == null) {
            return false;
        }
        try {
            RecordStore store = CalraRel.openRecordStore(name, true, "com.jalderia.bsmenu2.sony.a");
            try {
                if (store.getNumRecords() == 0) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(1, data, 0, data.length);
                }
            } finally {
                store.closeRecordStore();
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public int indexOfEntry(String[] list, String name) {
        for (int i = 0; i < list.length; i++) {
            if (list[i].equals(name)) {
                return i;
            }
        }
        return -1;
    }

    public String[] insertEntry(String[] list, String name, int pos) {
        String[] longer = new String[list.length + 1];
        System.arraycopy(list, 0, longer, 0, pos);
        longer[pos] = name;
        System.arraycopy(list, pos, longer, pos + 1, list.length - pos);
        return longer;
    }

    public String[] removeEntry(String[] list, String name) {
        int pos = indexOfEntry(list, name);
        if (pos == -1) {
            return list;
        }
        String[] shorter = new String[list.length - 1];
        System.arraycopy(list, 0, shorter, 0, pos);
        System.arraycopy(list, pos + 1, shorter, pos, shorter.length - pos);
        return shorter;
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("com.jalderia.bsmenu2.sony.a");
    }

    public static void staticSuperCleaningRoutine() {
        transitionType = 0;
    }
}
