import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drives the game as GameMidlet's loop does: input through postInput, time through update and a
 * frame through paint after each update.
 */
public final class Play {
    public static DCHydra game;
    public static final Graphics screen = Image.createImage(176, 176).getGraphics();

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
        game.setState2(7);
        frames(30);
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
     * Lets the round's time run out; the answer with key after that ends the round. Continues past
     * the results and the level to the game's end, and returns the round's final score.
     */
    public static int finishRound(char key) {
        BaseScreen round = game.miniGame;
        while (round.progress >= 0) {
            frames(1);
        }
        key(key);
        untilState(3);
        command(1);
        command(1);
        return round.score;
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

    /**
     * The texts of a panel's slots.
     */
    public static String[] texts(Dispatcher panel) {
        return (String[]) field(panel, "itemText");
    }
}
