/*
 * Plays Colour Row through Play and checks what a round does on its own: the rules in the intro,
 * the combo message, the demo, the in-game menu, skipping, an interruption and the unlock keys.
 * Each test reaches the main menu first, then starts the round either with Play.startGame or by
 * setting selectedIndex and calling changeState(7) itself. Each test then reads the round's fields
 * and panel texts. Fresh reloads the game and clears the records for each test, so nothing carries
 * over.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * A mini-game's own jobs, in Colour Row (position 3): the intro's rules, the combo message, the
 * demo, the in-game menu, skip, an interruption and the unlock-all keys.
 */
@RunWith(Fresh.class)
public class InGameTest {
    /**
     * Plays frames until the round reaches state 1 and returns the first text of its top panel;
     * untilState gives up silently after 2000 frames, so a round that never gets there is read as
     * it stands.
     */
    private static String intro(DCHydra game) {
        Play.untilState(1);
        return Play.texts(game.miniGame.topMenu)[0];
    }

    /**
     * Opens the in-game menu with command 9, then moves down one slot and chooses it; the round is
     * then expected back in state 0.
     */
    private static void restart() {
        Play.command(9);
        Play.key('8');
        Play.key('5');
    }

    @Test
    public void theIntroShowsTheRulesUntilTheGameIsPlayedOrWhileHintsAreOn() {
        DCHydra game = Play.toMainMenu();
        game.hintsOn = false;
        DCHydra.selectedIndex = 3;
        game.changeState(7);
        // With hints off, the rules text 60 still shows because this round has not been played
        // yet.
        assertTrue(intro(game).contains(Platform.getText(60)));
        Play.pastIntro();
        restart();
        assertEquals(0, game.miniGame.state);
        // Once a round has been played past its intro, the restarted intro leaves the rules out
        // while hints stay off.
        assertFalse(intro(game).contains(Platform.getText(60)));
        game.hintsOn = true;
        Play.pastIntro();
        restart();
        assertTrue(intro(game).contains(Platform.getText(60)));
    }

    @Test
    public void fiveRightAnswersInARowAddTimeAndShowTheComboMessageOnce() {
        DCHydra game = Play.toMainMenu();
        BaseScreen round = Play.startGame(3, 0);
        Play.frames(50);
        for (int i = 0; i < 5; i++) {
            Play.answer();
        }
        // The fifth right answer in a row puts the round in state 15, with text 91 on top and a
        // shake running.
        assertEquals(15, round.state);
        assertEquals(Platform.getText(91), Play.texts(round.topMenu)[0]);
        assertTrue(round.shakeTimer > 0);
        int progress = round.progress;
        Play.command(1);
        Play.frames(5);
        // Command 1 goes on, and five frames later progress is above its value at the combo, so
        // time was added.
        assertTrue(round.progress > progress);
        for (int i = 0; i < 5; i++) {
            Play.answer();
        }
        // A second run of five reaches state 9 instead of 15, since comboMessageShown is already
        // set.
        assertEquals(9, round.state);
        assertTrue(game.comboMessageShown);
    }

    @Test
    public void theDemoTypesTheAnswersUntilBack() {
        DCHydra game = Play.toMainMenu();
        DCHydra.selectedIndex = 3;
        game.changeState(7);
        Play.untilState(1);
        // Command 103 in the intro starts the demo, which raises the static chainDuration from 500
        // to 1500.
        Play.command(103);
        BaseScreen round = game.miniGame;
        assertTrue(round.demoMode);
        assertEquals(1500, BaseScreen.chainDuration);
        Play.key(round.targetText.charAt(0));
        Play.frames(40);
        assertTrue(round.attemptCount > 0);
        // Command 5 ends the demo: the round goes back to state 0 and chainDuration to 500.
        Play.command(5);
        assertEquals(0, round.state);
        assertFalse(round.demoMode);
        assertEquals(500, BaseScreen.chainDuration);
    }

    @Test
    public void theInGameMenuContinuesRestartsSwitchesSoundsAndQuits() {
        DCHydra game = Play.toMainMenu();
        BaseScreen round = Play.startGame(3, 0);
        Play.command(9);
        assertEquals(5, round.state);
        // Two steps down and fire choose the third slot, which sets sound mode 5; the same text
        // 122 then shows in this menu and in the options panel.
        Play.key('8');
        Play.key('8');
        Play.key('5');
        assertEquals(5, Platform.getSoundMode());
        assertEquals(Platform.getText(122), Play.texts(round.bottomMenu)[2]);
        assertEquals(Platform.getText(122), Play.texts(DCHydra.screens[8])[0]);
        Play.key('8');
        Play.key('5');
        assertFalse(Platform.isAudioEnabled());
        assertFalse(game.soundOn);
        // Command 13 asks first (state 19); command 7 answers no and returns to the menu in state
        // 5.
        Play.command(13);
        assertEquals(19, round.state);
        Play.command(7);
        assertEquals(5, round.state);
        Play.key('8');
        Play.key('5');
        Play.untilState(11);
        // After the new countdown the round's attemptCount is expected to be 1.
        assertEquals(1, round.attemptCount);
        Play.command(9);
        Play.command(13);
        Play.command(2);
        // Commands 9, 13 and 2 quit: the round is dropped and screen 25 opens with returnScreen 0,
        // where a finished practice round leaves 5.
        assertNull(game.miniGame);
        assertEquals(25, DCHydra.screen);
        assertEquals(0, DCHydra.screens[25].returnScreen);
    }

    @Test
    public void skipCountsTheQuestionUnanswered() {
        Play.toMainMenu();
        BaseScreen round = Play.startGame(3, 0);
        int progress = round.progress;
        // Command 104 skips: one attempt, no streak, no score, and progress drops by at least 500.
        Play.command(104);
        assertEquals(1, round.attemptCount);
        assertEquals(0, round.correctStreak);
        assertEquals(0, round.score);
        assertTrue(round.progress <= progress - 500);
        Play.untilState(11);
    }

    @Test
    public void anInterruptionOpensTheGamesMenuAndPlayResumesAfter() {
        DCHydra game = Play.toMainMenu();
        BaseScreen round = Play.startGame(3, 0);
        // Pausing and then setting state 1 make the next frame open the round's menu in state 5.
        game.pauseApp();
        game.setState(1);
        Play.frames(1);
        assertEquals(5, round.state);
        Play.key('5');
        Play.untilState(11);
        int progress = round.progress;
        Play.frames(3);
        // Each frame passes 100 to update, so three frames after resuming take exactly 300 off
        // progress.
        assertEquals(progress - 300, round.progress);
    }

    @Test
    public void theUnlockKeysOpenEveryPositionAndSaveNothing() {
        DCHydra game = Play.toMainMenu();
        // With only 3 positions unlocked, rebuilding screen 4 shows its fifth slot as locked, with
        // text -2.
        Play.set(DCHydra.class, "maxUnlocked", 3);
        game.buildScreen(4);
        assertEquals("2) " + Platform.getText(-2), Play.texts(DCHydra.screens[4])[4]);
        BaseScreen round = Play.startGame(3, 0);
        // The saved record is read before the keys so it can be compared byte for byte at the end.
        byte[] saved = Platform.readRecord("SumeaHeadTwo");
        Play.command(9);
        for (char key : "43237666".toCharArray()) {
            Play.key(key);
        }
        assertTrue(DCHydra.allUnlocked);
        assertEquals("2) " + Platform.getText(51), Play.texts(DCHydra.screens[4])[4]);
        assertEquals("3) " + Platform.getText(43), Play.texts(DCHydra.screens[13])[5]);
        Play.frames(1);
        int[] pixel = new int[1];
        // One frame after the keys, the top-left pixel of the 176 by 176 image, with alpha masked
        // off, must be pure red.
        Play.image.getRGB(pixel, 0, 1, 0, 0, 1, 1);
        assertEquals(0xFF0000, pixel[0] & 0xFFFFFF);
        // Steps the menu focus to its first slot, which fire uses to go on playing, as the
        // interruption test shows.
        while (round.bottomMenu.chosen != 0) {
            Play.key('8');
        }
        Play.key('5');
        Play.finishRound();
        assertTrue(round.score > 0);
        // The round scores, yet with everything unlocked the record stays exactly as it was.
        assertArrayEquals(saved, Platform.readRecord("SumeaHeadTwo"));
    }
}
