import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drives the game as GameMidlet's loop does: input through postInput, time through update and a
 * frame through paint after each update.
 */
public final class Play {
    public static DCHydra game;
    public static final Image image = Image.createImage(176, 176);
    public static final Graphics screen = image.getGraphics();

    /**
     * Creates the MIDlet and runs the loop's first-frame work, as GameMidlet.run does.
     */
    public static DCHydra start() {
        game = new DCHydra();
        Platform.load();
        game.setState(2);
        frames(1);
        return game;
    }

    /**
     * A first start through the language menu, the sound question (No), the splash and the loader.
     */
    public static DCHydra toMainMenu() {
        start();
        command(0);
        command(7);
        key('5');
        key('5');
        frames(40);
        return game;
    }

    public static void frames(int count) {
        for (int i = 0; i < count; i++) {
            game.update(100);
            game.paint(screen);
        }
    }

    public static void key(char key) {
        game.postInput(key, 0);
        frames(1);
    }

    public static void command(int id) {
        game.postInput(id, 3);
        frames(1);
    }

    /**
     * Starts the game at position in mode (0 practice, 1 daily, 2 contest) as the menus do, and
     * plays through the loading, the intro and the countdown to the first question.
     */
    public static BaseScreen startGame(int position, int mode) {
        DCHydra.selectedIndex = position;
        DCHydra.pickMode = mode;
        game.changeState(7);
        return pastIntro();
    }

    /**
     * Plays a started game through its loading, its intro and the countdown to the first question.
     */
    public static BaseScreen pastIntro() {
        untilState(1);
        command(1);
        untilState(11);
        return game.miniGame;
    }

    public static void untilState(int state) {
        for (int i = 0; i < 2000 && game.miniGame.state != state; i++) {
            frames(1);
        }
    }

    /**
     * Types the answer to the question on screen.
     */
    public static void answer() {
        untilState(11);
        String target = game.miniGame.targetText;
        for (int i = 0; i < target.length(); i++) {
            key(target.charAt(i));
        }
    }

    /**
     * Lets the round's time run out; the right answer after that ends the round. Continues past
     * the results and the level to the game's end, and returns the round's final score.
     */
    public static int finishRound() {
        BaseScreen round = game.miniGame;
        untilState(11);
        for (int i = 0; i < 2000 && round.progress >= 0; i++) {
            frames(1);
        }
        answer();
        untilState(3);
        command(1);
        command(1);
        return round.score;
    }

    /**
     * Moves the focus of the panel on screen down to slot and chooses it, with the keys 8 and 5.
     */
    public static void select(int slot) {
        for (int i = 0; i < 12 && DCHydra.screens[DCHydra.screen].chosen != slot; i++) {
            key('8');
        }
        key('5');
    }

    /**
     * A field the game keeps private: static when owner is a class.
     */
    public static Object field(Object owner, String name) {
        try {
            Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner instanceof Class ? null : owner);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public static void set(Object owner, String name, Object value) {
        try {
            Field field = ((Class<?>) owner).getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The texts of a panel's slots.
     */
    public static String[] texts(Dispatcher panel) {
        return (String[]) field(panel, "itemText");
    }
}
