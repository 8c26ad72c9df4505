/*
 * Walks the main menu's branches with Play.select and Play.command, and checks the screen numbers,
 * panel texts and game fields each step leaves. Practice and contest rounds are played with
 * Play.finishRound; one extra right answer makes the second round score higher than the first. The
 * options test and its settingsAreRestored half share the records through Fresh.restart, which
 * reloads the game without clearing them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.app.ui.Message;

/**
 * The menus from the main menu: practice, contest, options, help, about, the tutorial panel, more
 * games and exit.
 */
@RunWith(Fresh.class)
public class MenuTest {
    @Test
    public void practiceKeepsTheBestThreeAndShowsANewRecord() {
        DCHydra game = Play.toMainMenu();
        game.phase = 3;
        // Slot 1 twice leads to screen 19 and slot 0 to screen 4, where slot 5 starts the round.
        Play.select(1);
        Play.select(1);
        assertEquals(19, DCHydra.screen);
        Play.select(0);
        assertEquals(4, DCHydra.screen);
        Play.select(5);
        Play.pastIntro();
        // The first round answers only after its time runs out, so it scores less than the second,
        // which adds one right answer.
        int first = Play.finishRound();
        Play.command(5);
        assertEquals(5, DCHydra.screen);
        // The first round leaves newRecordTime at 0; the second, higher one sets it to 3000.
        assertEquals(0, game.newRecordTime);
        Play.command(1);
        assertEquals(19, DCHydra.screen);
        Play.select(0);
        Play.select(5);
        Play.pastIntro();
        Play.answer();
        int second = Play.finishRound();
        Play.command(5);
        assertEquals(5, DCHydra.screen);
        assertEquals(3000, game.newRecordTime);
        // Text 29 takes the game's name and the three best scores from highest down: the second
        // round, the first, then an empty 0.
        assertEquals(Platform.formatText(Platform.getText(29), new String[] {Platform.getText(43),
                DCHydra.formatScore(second), DCHydra.formatScore(first), DCHydra.formatScore(0)}),
                Play.texts(DCHydra.screens[5])[0]);
        // 31 frames of 100 each pass the 3000 of newRecordTime before the test leaves the screen.
        Play.frames(31);
        Play.command(1);
        Play.select(1);
        assertEquals(12, DCHydra.screen);
        // Slot 1 of screen 19 opens screen 12, which lists the best score as name = score.
        assertTrue(Play.texts(DCHydra.screens[12])[0].contains(Platform.getText(43) + " = " + DCHydra.formatScore(second)));
    }

    @Test
    public void aContestOfTwoPlayersHasAWinner() {
        DCHydra game = Play.toMainMenu();
        game.phase = 3;
        Play.select(1);
        Play.select(2);
        assertEquals(14, DCHydra.screen);
        Play.select(0);
        assertEquals(17, DCHydra.screen);
        // Slot 0 of screen 14 sets up a contest of two players.
        assertEquals(2, game.slotCount);
        Play.select(0);
        assertEquals(13, DCHydra.screen);
        Play.select(5);
        assertEquals(2, DCHydra.pickMode);
        Play.pastIntro();
        Play.finishRound();
        Play.command(5);
        assertEquals(15, DCHydra.screen);
        // After the first player, screen 15 shows text 101; command 1 then starts the next
        // player's intro, which begins with text 93.
        assertEquals(Platform.getText(101), Play.texts(DCHydra.screens[15])[0]);
        Play.command(1);
        Play.untilState(1);
        assertTrue(Play.texts(game.miniGame.topMenu)[0].startsWith(Platform.getText(93)));
        Play.pastIntro();
        Play.answer();
        Play.finishRound();
        Play.command(5);
        // The second player scores higher with the extra answer, so text 99 names text 93, and
        // results[1][1] becomes 1.
        assertEquals(Platform.formatText(Platform.getText(99), new String[] {Platform.getText(93)}), Play.texts(DCHydra.screens[15])[0]);
        Play.command(1);
        assertEquals(17, DCHydra.screen);
        assertEquals(1, game.results[1][1]);
        Play.select(1);
        assertEquals(16, DCHydra.screen);
        // Screen 16 shows text 140 filled in with 1.
        assertEquals(Platform.formatText(Platform.getText(140), new String[] {"1"}), Play.texts(DCHydra.screens[16])[0]);
        Play.command(5);
        Play.command(13);
        // Command 13 asks first (screen 23); command 7 goes back to 17, and 13 then 2 end at the
        // main menu.
        assertEquals(23, DCHydra.screen);
        Play.command(7);
        assertEquals(17, DCHydra.screen);
        Play.command(13);
        Play.command(2);
        assertEquals(0, DCHydra.screen);
    }

    @Test
    public void optionsAreToggledAndSaved() throws Throwable {
        DCHydra game = Play.toMainMenu();
        Play.select(3);
        assertEquals(8, DCHydra.screen);
        Play.select(0);
        // Slot 0 sets sound mode 5, slot 1 turns audio off and slot 2 turns hints off, each slot's
        // text changing to match.
        assertEquals(5, Platform.getSoundMode());
        assertEquals(Platform.getText(122), Play.texts(DCHydra.screens[8])[0]);
        Play.select(1);
        assertFalse(Platform.isAudioEnabled());
        assertEquals(Platform.getText(126), Play.texts(DCHydra.screens[8])[1]);
        Play.select(2);
        assertFalse(game.hintsOn);
        assertEquals(Platform.getText(128), Play.texts(DCHydra.screens[8])[2]);
        Play.select(3);
        // Slot 3 opens the language menu in state 0; command 0 leads to state 8 and command 13
        // back to the main menu.
        assertEquals(0, DCHydra.state);
        Play.command(0);
        assertEquals(8, DCHydra.state);
        Play.command(13);
        assertEquals(4, DCHydra.state);
        assertEquals(0, DCHydra.screen);
        // Runs settingsAreRestored in a newly loaded game that keeps the records this test wrote.
        Fresh.restart(MenuTest.class, "settingsAreRestored");
    }

    public void settingsAreRestored() {
        DCHydra game = Play.start();
        assertFalse(game.hintsOn);
        assertFalse(Platform.isAudioEnabled());
        assertEquals(1, DCHydra.state);
    }

    @Test
    public void helpLeadsToEachGamesHint() {
        Play.toMainMenu();
        Play.select(6);
        assertEquals(9, DCHydra.screen);
        Play.select(2);
        // The help lists are told apart by the panel's private title field.
        assertEquals(Platform.getText(121), Play.field(DCHydra.screens[9], "title"));
        Play.select(4);
        assertEquals(Platform.getText(63), Play.texts(DCHydra.screens[9])[0]);
        Play.command(5);
        Play.command(5);
        // Two command 5s climb back to the top help list, titled with text 105.
        assertEquals(Platform.getText(105), Play.field(DCHydra.screens[9], "title"));
        Play.select(1);
        Play.select(2);
        assertEquals(Platform.getText(119), Play.texts(DCHydra.screens[9])[0]);
        Play.command(5);
        Play.command(5);
        // Three command 5s leave the help lists for the main menu.
        Play.command(5);
        assertEquals(0, DCHydra.screen);
    }

    @Test
    public void aboutAndTheTutorialPanelReturnToTheMainMenu() {
        Play.toMainMenu();
        Play.select(7);
        assertEquals(10, DCHydra.screen);
        assertEquals(Platform.getText(135), Play.texts(DCHydra.screens[10])[3]);
        Play.command(5);
        assertEquals(0, DCHydra.screen);
        // Slot 5 opens the tutorial panel in state 9; fire closes it after three frames.
        Play.select(5);
        assertEquals(9, DCHydra.state);
        Play.frames(3);
        Play.key('5');
        assertEquals(4, DCHydra.state);
        assertEquals(0, DCHydra.screen);
    }

    @Test
    public void moreGamesRequestsTheDownloadUrlAndEnds() throws Exception {
        final List<String> messages = new CopyOnWriteArrayList<String>();
        // The wait loop below shows the message can arrive after the command returns, so the texts
        // go into a CopyOnWriteArrayList.
        Message.addListener((level, title, text, e) -> messages.add(text));
        DCHydra game = Play.toMainMenu();
        Play.select(0);
        assertEquals(25, DCHydra.screen);
        Play.command(105);
        assertTrue(game.destroyed);
        // Waits at most 50 times 20 ms, one second, for the first message.
        for (int i = 0; i < 50 && messages.isEmpty(); i++) {
            Thread.sleep(20);
        }
        // The message must end with the Download-URL property followed by &lng=en.
        assertTrue(messages.toString(), messages.get(0).endsWith(game.getAppProperty("Download-URL") + "&lng=en"));
    }

    @Test
    public void exitAsksFirst() {
        DCHydra game = Play.toMainMenu();
        // Command 6 asks first (screen 22); 7 answers no, and 2 answers yes, which destroys the
        // MIDlet.
        Play.command(6);
        assertEquals(22, DCHydra.screen);
        Play.command(7);
        assertEquals(0, DCHydra.screen);
        Play.command(6);
        Play.command(2);
        assertTrue(game.destroyed);
    }
}
