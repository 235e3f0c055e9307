/*
 * Options menu built on ItemList with three CyclingText selectors (sound, level, details) followed
 * by a back button. init builds the items, sets each selector from the stored GameSettings, lays
 * the items out, and prepares a click sound. KEYPRESSED either advances the selected selector,
 * moves the selection with a click, or saves and closes. Selectors 0 to 2 line up with
 * soundSetting, levelSetting and detailsSetting, and the last item must be the back button.
 */
package unnamed;

import com.nokia.mid.sound.Sound;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

public class OptionsScreen extends ItemList {

    /**
     * Built in init from MenuScreen.effectData and played when the selection moves.
     */
    private Sound sound;

    static {
        CalraRel.classLoaded("t");
    }

    public OptionsScreen(Image backgroundImage) {
        super(backgroundImage);
        init();
    }

    public void init() {
        createMenuItems();
        // Must run after createMenuItems, because it indexes items 0 to 2.
        loadSettings();

        // Margins come from GameSettings.menuBorderY, so that static array must be non-null here.
        setMargins(GameSettings.menuBorderY[0], GameSettings.menuBorderY[1], GameSettings.menuBorderY[2], GameSettings.menuBorderY[3]);
        centerItems();

        setSelected(getSelected()); // re-apply the current selection

        sound = new Sound(MenuScreen.effectData, 1);
        // Sets the click sound's gain to 255.
        sound.setGain(255);
    }

    public void createMenuItems() {
        String[] menuSoundOptions = {
            "off",
            "on"};
        CyclingText cyclingTextItem2 = new CyclingText("Sound: ", menuSoundOptions);
        addItem(cyclingTextItem2);

        String[] menuDifficultyOptions = {
            "easy",
            "medium",
            "hard"};
        CyclingText cyclingTextItem3 = new CyclingText("Level: ", menuDifficultyOptions);
        addItem(cyclingTextItem3);

        String[] menuDetailOptions = {
            "low",
            "high"
        };
        CyclingText cyclingTextItem4 = new CyclingText("Details: ", menuDetailOptions);
        addItem(cyclingTextItem4);

        ButtonItem backButton = new ButtonItem("back");
        addItem(backButton);

        // Setup all the colours
        Vector items = getItems();
        for (int i = 0; i < items.size(); ++i) {

            // Every item, the CyclingText selectors included, is cast to ButtonItem, so this loop
            // relies on CyclingText being a ButtonItem subtype.
            ButtonItem bi = (ButtonItem) items.elementAt(i);

            bi.setTextColors(GameSettings.menuTextColor, GameSettings.menuHighlightColor);
            bi.setShadowColors(GameSettings.backgroundColor, GameSettings.menuBackColor);
        }
    }

    // Gets the settings from the options file
    public void loadSettings() {

        // A fresh instance loads the store; if the store is missing or rejected, the defaults of 1
        // select on, medium and high.
        GameSettings settings = new GameSettings();
        //soundIndex
        ((CyclingText) getItems().elementAt(0)).setIndex(settings.soundSetting);
        //levelIndex
        ((CyclingText) getItems().elementAt(1)).setIndex(settings.levelSetting);
        //detailsIndex
        ((CyclingText) getItems().elementAt(2)).setIndex(settings.detailsSetting);
    }

    public void KEYPRESSED(int key) {

        switch (key) {
            case -5:
            case 8:
            case 53:
                setBackgroundVisible(true);

                // If we're selected "back"
                if (getSelected() == (getItems().size() - 1)) {
                    // Saving comes before deactivation, so the stored values already match the
                    // screen when it closes.
                    saveSettings();
                    setActive(false);
                } else {
                    ((CyclingText) getItems().elementAt(getSelected())).next();
                }
                break;

            case -6:
            case -7:
                // Update the options file
                saveSettings();

                setActive(false);
                break;

            case -1:
            case 50:

                moveSelection(-1);
                setBackgroundVisible(false);
                // The click plays only when the sound selector is not at index 0 and
                // sound.getState() returns 1. Because it reads the selector's current value, a
                // change to sound takes effect before it is saved.
                if ((((CyclingText) getItems().elementAt(0)).getIndex() != 0)
                        && (sound.getState() == 1)) {
                    sound.play(1);
                }
                break;

            case -2:
            case 56:

                moveSelection(1);
                setBackgroundVisible(false);
                if ((((CyclingText) getItems().elementAt(0)).getIndex() != 0)
                        && (sound.getState() == 1)) {
                    sound.play(1);
                }
                break;

            default:
                break;
        }
    }

    private void saveSettings() {
        // The new instance first loads the stored record, so gameState, pausedFlag, lastScore and
        // highScores keep their stored values when save writes the record back.
        GameSettings settings = new GameSettings();

        // The indices fit in a byte because the selectors hold two, three and two options.
        settings.soundSetting = (byte) ((CyclingText) getItems().elementAt(0)).getIndex();
        settings.levelSetting = (byte) ((CyclingText) getItems().elementAt(1)).getIndex();
        settings.detailsSetting = (byte) ((CyclingText) getItems().elementAt(2)).getIndex();

        settings.save();
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("t");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
