/*
 * Checks the two ways the program starts: a first start through language, sound, splash and loader
 * to the main menu, and a later start in a reloaded game that keeps the records and skips the
 * language menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Fresh.class)
public class StartTest {
    @Test
    public void firstStartGoesThroughLanguageSoundSplashAndLoaderToTheMainMenu() {
        Play.start();
        assertEquals(0, DCHydra.state);
        Play.command(0);
        assertEquals(1, DCHydra.state);
        Play.command(7);
        assertEquals(0, Platform.getSoundMode());
        assertEquals(2, DCHydra.state);
        Play.key('5');
        Play.key('5');
        assertEquals(6, DCHydra.state);
        Play.frames(40);
        assertEquals(4, DCHydra.state);
        assertEquals(0, DCHydra.screen);
        // The key 8 passes over the null slots, so six commands match the six named entries.
        assertArrayEquals(new String[] {"More games", "Play", null, "Options", null, "Tutorial", "Help", "About"},
                Play.texts(DCHydra.screens[0]));
        // Each entry, chosen with fire, sends its command.
        int[] commands = {25, 1, 8, 105, 9, 10};
        for (int i = 0; i < commands.length; i++) {
            DCHydra.screens[0].handleKey('5', 0);
            // After fire, tick returns the pair 1 and the entry's command.
            assertArrayEquals(new int[] {1, commands[i]}, DCHydra.screens[0].tick(0));
            DCHydra.screens[0].handleKey('8', 0);
        }
    }

    @Test
    public void laterStartSkipsTheLanguageMenu() throws Throwable {
        Play.toMainMenu();
        // The records written by toMainMenu stay for the reloaded game.
        Fresh.restart(getClass(), "startsAtTheSoundQuestion");
    }

    public void startsAtTheSoundQuestion() {
        Play.start();
        assertEquals(1, DCHydra.state);
        Play.command(2);
        // Command 2 answers yes and gives sound mode 5, where the first start's command 7 gave 0.
        assertEquals(5, Platform.getSoundMode());
        assertEquals(2, DCHydra.state);
    }
}
