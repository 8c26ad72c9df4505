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
}
