/*
 * Sets a target of difficulty random digits from the game's generator and draws it centred in the
 * play area, with the typed digits in blue beneath it; it loads no images and does nothing per
 * tick.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Item 10: type the shown number of difficulty digits; the typed digits show under it.
 */
public final class RaceGame extends BaseScreen {
    /**
     * Static, so one value serves every instance; nextTarget reads it on each call, and 0 gives an
     * empty target.
     */
    public static int difficulty;

    public RaceGame(DCHydra game) {
        super(game);
    }

    public final void initLayout() {
        this.imageIdTable = new int[0];
        DCHydra.loadTotal = 0;
    }

    public final void nextTarget() {
        StringBuffer number = new StringBuffer();
        for(int i = 0; i < difficulty; i++) {
            number.append(this.game.nextRandom(10));
        }
        this.targetText = number.toString();
    }

    public final void onTick(int dt) {
    }

    public final void drawHud(Graphics g) {
        Font font = this.game.largeFont;
        int centerX = this.originX + (this.areaWidth >> 1);
        int centerY = this.originY + (this.areaHeight >> 1);
        g.setFont(font);
        g.setColor(0x000000);
        // The target's top sits one font height above the centre and the typed text 4 px below it,
        // so the two lines never overlap.
        g.drawString(this.targetText, centerX, centerY - font.getHeight(), Graphics.TOP|Graphics.HCENTER);
        g.setColor(0x0000EE);
        g.drawString(this.typedText, centerX, centerY + 4, Graphics.TOP|Graphics.HCENTER);
    }

    public final void drawScene(Graphics g) {
        this.drawHud(g);
    }

    public final void drawOverlay(Graphics g) {
        this.drawHud(g);
    }
}
