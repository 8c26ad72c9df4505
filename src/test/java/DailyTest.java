/*
 * Drives the game through the Play helpers under the Fresh runner, checking the screen numbers
 * reached, fields read through Play.field and the saved record; methods without @Test are entered
 * by name through Fresh.restart from a test, after that test's progress has been saved.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The tutorial, the play menu and the daily training with its graph, chart, high scores and reset.
 */
@RunWith(Fresh.class)
public class DailyTest {
    /**
     * The record store that holds the game's progress, read and patched directly in the test
     * below.
     */
    private static final String RECORD = "SumeaHeadTwo";

    @Test
    public void theFirstPlayRunsTheTutorialToTheDailyMenu() throws Throwable {
        // On a first play the daily item opens tutorial screen 18, whose first line is text 102;
        // each command 1 steps on, through a round and screens 6, 7 and 21, until the play menu,
        // screen 2, with phase 3.
        DCHydra game = Play.toMainMenu();
        Play.select(1);
        assertEquals(18, DCHydra.screen);
        assertEquals(Platform.getText(102), Play.texts(DCHydra.screens[18])[0]);
        Play.command(1);
        assertEquals(1, DCHydra.pickMode);
        Play.pastIntro();
        Play.finishRound();
        Play.command(5);
        assertEquals(6, DCHydra.screen);
        Play.command(1);
        assertEquals(18, DCHydra.screen);
        assertEquals(Platform.getText(103), Play.texts(DCHydra.screens[18])[0]);
        Play.command(1);
        assertEquals(7, DCHydra.screen);
        Play.frames(5);
        Play.command(1);
        assertEquals(18, DCHydra.screen);
        assertEquals(Platform.getText(104), Play.texts(DCHydra.screens[18])[0]);
        Play.command(1);
        assertEquals(21, DCHydra.screen);
        Play.frames(5);
        Play.command(1);
        assertEquals(2, DCHydra.screen);
        assertEquals(3, game.phase);
        // Starts a fresh game run in laterPlayOpensThePlayMenu, with the progress saved so far.
        Fresh.restart(DailyTest.class, "laterPlayOpensThePlayMenu");
    }

    public void laterPlayOpensThePlayMenu() {
        Play.start();
        Play.command(7);
        Play.key('5');
        Play.key('5');
        Play.frames(40);
        Play.select(1);
        assertEquals(1, DCHydra.screen);
    }

    @Test
    public void aDailyRoundOfTheThreeGamesCountsAnAttemptAndEntersTheBestDays() {
        DCHydra game = Play.toMainMenu();
        game.phase = 3;
        Play.select(1);
        Play.select(0);
        assertEquals(2, DCHydra.screen);
        Play.select(0);
        assertEquals(3, DCHydra.screen);
        // Positions 3 to 5 are the day's three games; each ends on result screen 25, then command
        // 5 moves to screen 6 and command 1 back, and after the third the game is on screen 0.
        for (int position = 3; position <= 5; position++) {
            Play.select(position);
            assertEquals(1, DCHydra.pickMode);
            Play.pastIntro();
            Play.finishRound();
            assertEquals(25, DCHydra.screen);
            Play.command(5);
            assertEquals(6, DCHydra.screen);
            Play.command(1);
        }
        assertEquals(0, DCHydra.screen);
        assertEquals(3, DCHydra.countCompleted());
        assertEquals(1, Play.field(DCHydra.class, "attempts"));
        // Row 24 of graphData is today; its column 1 holds the day's average, which also fills the
        // first of the five best-day scores.
        int average = ((int[][]) Play.field(DCHydra.class, "graphData"))[24][1];
        assertTrue(average > 0);
        assertArrayEquals(new int[] {average, 0, 0, 0, 0}, (int[]) Play.field(DCHydra.class, "topScores"));
        assertEquals(Platform.getText(200), Play.field(DCHydra.screens[6], "title"));

        // The graph, the brain chart and the high scores, from the daily menu.
        Play.select(1);
        Play.select(0);
        Play.select(1);
        assertEquals(7, DCHydra.screen);
        Play.frames(120);
        Play.command(5);
        Play.select(4);
        assertEquals(21, DCHydra.screen);
        Play.frames(20);
        Play.command(5);
        Play.select(2);
        assertEquals(24, DCHydra.screen);
        assertTrue(Play.texts(DCHydra.screens[24])[0].startsWith("\\n1: " + DCHydra.formatScore(average)));
        Play.frames(2);
        Play.command(5);

        // Reset: Yes clears all progress, the high scores too.
        Play.select(5);
        assertEquals(11, DCHydra.screen);
        Play.command(2);
        assertEquals(2, DCHydra.screen);
        assertEquals(0, Play.field(DCHydra.class, "attempts"));
        assertEquals(0, DCHydra.countCompleted());
        assertTrue(Play.texts(DCHydra.screens[24])[0].startsWith("\\n1: " + DCHydra.formatScore(0)));
    }

    @Test
    public void aNewDayStartsANewRoundAndASavedDayInTheFutureResets() throws Throwable {
        Play.toMainMenu();
        // The record is read as big-endian ints: offset 0 the start day, 4 the saved day, 12 the
        // attempts, and 16 bytes per position from offset 16.
        ByteBuffer record = ByteBuffer.wrap(Platform.readRecord(RECORD));
        // The day before: start day one earlier, position 3 completed.
        record.putInt(0, record.getInt(0) - 1);
        // Marks position 3 as state 2; with the start day moved back one, the next start counts
        // today as day 2.
        record.putInt(16 + 3 * 16, 2);
        Platform.writeRecord(RECORD, record.array());
        Fresh.restart(DailyTest.class, "startsDayTwo");
        // Then a saved day in the future, with attempts made.
        record = ByteBuffer.wrap(Platform.readRecord(RECORD));
        record.putInt(4, 9);
        record.putInt(12, 4);
        Platform.writeRecord(RECORD, record.array());
        Fresh.restart(DailyTest.class, "startsAgainFromDayOne");
    }

    public void startsDayTwo() {
        Play.start();
        assertEquals(2, Play.field(DCHydra.class, "currentDay"));
        // Yesterday's state 2 is read back as 3 on the new day, and the graph shifts so row 23 is
        // day 1 and row 24 day 2.
        assertEquals(3, ((int[]) Play.field(DCHydra.class, "itemState"))[3]);
        assertEquals(2, ((int[][]) Play.field(DCHydra.class, "graphData"))[24][0]);
        assertEquals(1, ((int[][]) Play.field(DCHydra.class, "graphData"))[23][0]);
    }

    public void startsAgainFromDayOne() {
        Play.start();
        assertEquals(1, Play.field(DCHydra.class, "currentDay"));
        assertEquals(0, Play.field(DCHydra.class, "attempts"));
    }
}
