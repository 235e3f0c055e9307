/*
 * Plays time trials with the game's online features, against a ScoreServer started before each
 * test and stopped after it. The phone is booted from calrarel-online.jad with the PhoneHttp
 * implementation. The helpers reach the time trial's stage page with the chosen ghost source, post
 * rival times straight through GameUtils, and find Submit time on the results page. The tests
 * check the sent time and ghost, the leaderboard's two halves of five, racing a downloaded ghost,
 * and the error pages shown when no server answers.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.MidletPlay.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import calrarel.Phone;

/** The midlet game online: the launcher with calrarel-online.jad, against the stand-in ScoreServer. */
public class MidletOnlineTest {

    ScoreServer server;

    @Before
    public void online() throws Exception {
        server = ScoreServer.start(ScoreServer.PORT);
        Phone.boot("--propertiesjad", "calrarel-online.jad", "--impl", "unnamed.PhoneHttp");
    }

    @After
    public void backToTheLauncher() {
        end();
        server.stop();
    }

    /** Leaves the game by its menu, which also ends its threads. */
    static void exit() {
        // The pause menu offers Continue and deeper pages offer Back; one of them is pressed until
        // a list holding Exit shows.
        while (texts().indexOf("Exit|") < 0) {
            choose(texts().indexOf("Continue") < 0 ? "Back" : "Continue");
        }
        choose("Exit");
    }

    /** From the main menu to the stage page of a time trial in Britain, with the ghost choice set. */
    static void timeTrial(String ghost) {
        choose("Time trial");
        press(Phone.SELECT);
        press(Phone.SELECT);
        // Selecting the ghost entry flips its value. So when the wanted value is not shown, the
        // entry holding the other value is chosen.
        if (texts().indexOf("Ghost|" + ghost + "|") < 0) {
            choose(ghost.equals("Own") ? "Online" : "Own");
        }
        // UP is pressed until Stage 1 holds the focus.
        while (!"Stage 1".equals(focused())) {
            press(Phone.UP);
        }
    }

    /** A ghost of 40 samples, one step further a sample on the road's centre line. */
    static String ghost(int ticks) {
        // The layout is the sample count, then four split times at quarters of ticks, then two
        // chars per sample with the second holding k << 8. For 200 ticks the splits are 50, 100,
        // 150 and 200, sample 39 sits at 9984, and the string is 1 + 4 + 80 = 85 chars long.
        StringBuffer g = new StringBuffer().append((char) 40);
        for (int q = 1; q <= 4; q++) {
            g.append((char) (ticks * q / 4));
        }
        for (int k = 0; k < 40; k++) {
            g.append((char) 0).append((char) (k << 8));
        }
        return g.toString();
    }

    /** Submits a time of Britain stage 1 through the game's client, as the named player. */
    static void submit(String name, int ticks) {
        GameUtils.setUserProperty("nickname", name);
        // The score is sent as ticks * 50 and the board shows it as a time, so 151 ticks appear as
        // 00:07.55 and 2005 ticks as 01:40.25. A return of 0 counts as success.
        assertEquals(0, GameUtils.submitHighScore(ticks * 50, "GBRS1", ghost(ticks), null));
    }

    static void submitTime() {
        waitText("Submit time");
        while (!"Submit time".equals(focused())) {
            press(Phone.UP);
        }
        press(Phone.SELECT);
    }

    @Test
    public void aTimeTrialsTimeAndGhostAreSubmitted() {
        start();
        press(Phone.SELECT);
        timeTrial("Online");
        press(Phone.SELECT);
        waitText("Britain stage 1|No scores yet|[Back]|");
        press(Phone.SELECT);
        waitText("Ghost|Own|");
        choose("Stage 1");
        press(Phone.SELECT);
        race();
        // state[6] holds the finish time that the board is later expected to show.
        int time = Game2.state[6];
        press(Phone.SELECT);
        submitTime();
        waitText("Britain stage 1|[1.]|PLYERA|" + Game2.formatTime(time) + "|Back|");
        assertEquals(time, GameUtils.intBuffer[0]);
        short[] own = Game2.ghostCache[0];
        // The ghost's chars span 2 * samples + 5: the count, four splits and two chars per sample.
        // For 40 samples that is 85.
        assertEquals("the ghost comes back as sent", new String(chars(own), 0, 2 * own[0] + 5), GameUtils.stringBuffer[0]);
        exit();
    }

    @Test
    public void theLeaderboardHighlightsTheOwnRankAndFlipsBetweenItsHalves() {
        start();
        press(Phone.SELECT);
        timeTrial("Online");
        // Four rivals finish in 151 to 154 ticks and two in 2005 and 2006. The own run lands
        // between them, at rank 5 on the Top 5 half.
        for (int i = 1; i <= 6; i++) {
            submit("RIVAL" + i, i <= 4 ? 150 + i : 2000 + i);
        }
        press(Phone.SELECT);
        waitText("Britain stage 1|[1.]|RIVAL1|00:07.55|2.|RIVAL2|");
        assertTrue(texts().endsWith("5.|RIVAL5|01:40.25|Next 5|Back|"));
        choose("Next 5");
        waitText("Britain stage 1|[6.]|RIVAL6|01:40.30|Top 5|Back|");
        choose("Top 5");
        press(Phone.SELECT);
        waitText("Beat 00:07.55 (RIVAL1)");
        press(Phone.SELECT);
        race();
        press(Phone.SELECT);
        submitTime();
        waitText("Britain stage 1|1.|RIVAL1|00:07.55|");
        // The colour filter picks only the own row on this half; on the next half it yields
        // nothing.
        assertEquals("own rank 5 on the first half", "5.|PLYERA|" + Game2.formatTime(Game2.cellTable[7]) + "|", texts(3677460));
        choose("Next 5");
        waitText("6.|RIVAL5|");
        assertEquals("", texts(3677460));
        choose("Back");
        // RIVAL7 and RIVAL8, at 147 and 148 ticks, join four faster rivals. Six times now beat the
        // own one, so the board opens on its second half with the own rank at 7 or 8.
        for (int i = 7; i <= 8; i++) {
            submit("RIVAL" + i, 140 + i);
        }
        press(Phone.SELECT);
        waitText("Britain stage 1|[1.]|RIVAL7|00:07.35|");
        press(Phone.SELECT);
        waitText("Beat 00:07.35 (RIVAL7)");
        press(Phone.SELECT);
        race();
        press(Phone.SELECT);
        submitTime();
        waitText("Britain stage 1|6.|RIVAL4|00:07.70|7.|PLYERA|");
        String own = texts(3677460);
        assertTrue("the own rank: " + own, own.matches("[78]\\.\\|PLYERA\\|" + Game2.formatTime(Game2.cellTable[7]) + "\\|"));
        exit();
    }

    @Test
    public void aDownloadedGhostIsRacedAgainst() {
        start();
        press(Phone.SELECT);
        timeTrial("Online");
        submit("RIVALA", 200);
        press(Phone.SELECT);
        waitText("Britain stage 1|[1.]|RIVALA|00:10.00|Back|");
        press(Phone.SELECT);
        waitText("Beat 00:10.00 (RIVALA)");
        // The downloaded ghost matches what submit sent for RIVALA, char for char.
        assertEquals(ghost(200), new String(chars(Game2.ghostData)));
        press(Phone.SELECT);
        final Game2 game = midlet.game;
        drive(0, new Phone.Condition() {
            public boolean holds() {
                return game.pendingCount > 100;
            }
        });
        int t = game.pendingCount, at = game.bitPos;
        // Each sample steps 256 and comes every 16 ticks, so the ghost moves 16 per tick. At t =
        // 120 the check allows 1664 to 2432.
        assertTrue("the ghost moves on a step each 16 ticks", (t - 16) * 16 <= at && at <= (t + 32) * 16);
        Phone.press(Phone.SOFT1);
        choose("Quit race");
        waitText("Britain stage 1|1.|");
        exit();
    }

    /**
     * Each short is cast to a char with its 16 bits kept, so negative values become chars above
     * 0x7fff.
     */
    static char[] chars(short[] s) {
        char[] c = new char[s.length];
        for (int i = 0; i < s.length; i++) {
            c[i] = (char) s[i];
        }
        return c;
    }

    @Test
    public void withTheServerStoppedTheErrorPagesShowAndTheGameGoesOn() {
        // Stopped before the game starts, so both the board fetch and the submission fail.
        server.stop();
        start();
        press(Phone.SELECT);
        timeTrial("Online");
        press(Phone.SELECT);
        waitText("No connection|[Main menu]|");
        press(Phone.SELECT);
        timeTrial("Own");
        press(Phone.SELECT);
        press(Phone.SELECT);
        race();
        press(Phone.SELECT);
        submitTime();
        waitText("Sending failed|");
        choose("Main menu");
        waitText("[Championship]|Time trial|");
        exit();
    }
}
