/*
 * The tutorial panel of state 9: a text in a message box, closed with fire or 5.
 */
import javax.microedition.lcdui.Graphics;

public final class TutorialPanel {
	private static Dispatcher panel;

	public static void show(String text) {
		panel = new Dispatcher();
		panel.setArea(2, 1, DCHydra.screenWidth, DCHydra.screenHeight, 1, 0);
		panel.addItem(0, 1, text, -1, 100);
	}

	/**
	 * Non-zero once the player has closed the panel.
	 */
	public static int tick(int dt) {
		return panel.tick(dt) == null ? 0 : 1;
	}

	public static void handleKey(int key, int type) {
		panel.handleKey(key, type);
	}

	public static void draw(Graphics g) {
		panel.draw(g, 0, 0);
	}
}
