/*
 * Drives the game's menus with MidletPlay's key presses and checks the texts drawn on screen. Each
 * test ends through the @After hook, so the next one starts from the launcher. The tests cover the
 * splash and the main menu, the options and records that must outlast an exit and a fresh start,
 * and the clearing of Game2's statics on exit.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.MidletPlay.*;

import javax.microedition.lcdui.List;

import org.junit.After;
import org.junit.Test;

import calrarel.CalraRel;
import calrarel.Phone;

public class MidletMenuTest {

    /**
     * Runs even after a failed assertion, so a game left on screen does not block the next test's
     * launch.
     */
    @After
    public void backToTheLauncher() {
        end();
    }

    @Test
    public void splashesTitleAndMenuShowAndExitReturnsToTheLauncher() {
        Phone.boot();
        Phone.launch("unnamed.midlet");
        waitText("This build carries");
        waitText("Start");
        press(Phone.SELECT);
        assertEquals("[Championship]|Time trial|Quick race|Two players|Records|Settings|Exit|", texts());
        choose("Exit");
        // Exit is complete only once the launcher list is shown and no midlet is current;
        // Game2.state is checked after that.
        Phone.waitFor("the launcher", new Phone.Condition() {
            public boolean holds() {
                return Phone.current() instanceof List && CalraRel.current == null;
            }
        });
        assertNull("the game's statics are cleaned", Game2.state);
    }

    @Test
    public void optionsAreKeptAcrossStartsAndHelpPagesLeadBackToSettings() {
        start();
        press(Phone.SELECT);
        choose("Settings");
        choose("Options");
        assertEquals("Alerts|[Sound]|Vibration|On|View|Chase|Pedal|Auto|Back|", texts());
        // SELECT on the focused Alerts entry flips Sound to Vibrate. Each DOWN then SELECT in the
        // loop flips the next choice, so Vibration, View and Pedal all change and the focus ends
        // on Pedal.
        press(Phone.SELECT);
        for (int n = 0; n < 3; n++) {
            press(Phone.DOWN);
            press(Phone.SELECT);
        }
        assertEquals("Alerts|Vibrate|Vibration|Off|View|Cockpit|Pedal|[Manual]|Back|", texts());
        choose("Back");
        choose("How to play");
        int pages = 0;
        // Each SELECT turns a help page, and the Settings list with its How to play entry coming
        // back marks the end, so pages counts the presses.
        while (texts().indexOf("How to play") < 0) {
            press(Phone.SELECT);
            pages++;
        }
        assertEquals("the help text spans pages", 3, pages);
        choose("Back");
        choose("Exit");
        // After a fresh start the options are read back, so the changed values show again, with
        // the focus on the first entry.
        start();
        press(Phone.SELECT);
        choose("Settings");
        choose("Options");
        assertEquals("Alerts|[Vibrate]|Vibration|Off|View|Cockpit|Pedal|Manual|Back|", texts());
        assertEquals(1, Game2.state[59]);
    }

    @Test
    public void recordsAreKeptSortedPerStageAndSurviveARestart() {
        start();
        press(Phone.SELECT);
        choose("Records");
        press(Phone.DOWN);
        assertEquals("the locked countries are skipped", "Back", focused());
        press(Phone.UP);
        press(Phone.SELECT);
        choose("Stage 3");
        assertEquals("Britain stage 3|1.|ANDERS|Red|00:18.00|2.|BRUNO |Blu|00:20.00|3.|CARLOS|Grn|00:22.00|[Back]|",
                texts());
        Game2 game = midlet.game;
        int[] cells = Game2.cellTable;
        int total = 12 * 24;
        // total is 12 * 24 = 288, so cells[311] and cells[303] are read. pushRecord returns the
        // place the time takes in table 12, or -1 when it takes none.
        assertEquals("a tie with the third is no record", -1, game.pushRecord(12, cells[total + 23]));
        assertEquals("a tie goes after the record it ties", 2, game.pushRecord(12, cells[total + 15]));
        // 1000 beats every kept time and takes place 0. After the restart it leads Best total as
        // 00:50.00.
        assertEquals("the best", 0, game.pushRecord(12, 1000));
        assertEquals("the best championship total is flagged", 0x80, Game2.state[58] & 0x80);
        for (int n = 0; n < 3; n++) {
            choose("Back");
        }
        choose("Exit");
        start();
        press(Phone.SELECT);
        choose("Championship");
        choose("Best total");
        assertEquals("Championship|1.|PLYERA|Red|00:50.00|2.|ANDERS|Red|07:12.00|3.|BRUNO |Blu|08:00.00|[Back]|",
                texts());
    }
}
