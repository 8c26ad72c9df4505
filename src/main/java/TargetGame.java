import javax.microedition.lcdui.Graphics;

/**
 * Item 2: a target stands in one cell of a 3x3 grid laid out like the keys 1..9; the answer is
 * that cell's key.
 */
public final class TargetGame extends BaseScreen {
    /**
     * The target's cell, 0..8 from the top left; never the same twice in a row.
     */
    public int cell = -1;

    public TargetGame(DCHydra game) {
        super(game);
    }

    public final void initLayout() {
        this.imageIdTable = new int[0];
        DCHydra.loadTotal = 0;
    }

    public final void nextTarget() {
        int next;
        do {
            next = this.game.nextRandom(9);
        } while(next == this.cell);
        this.cell = next;
        this.targetText = "" + (next + 1);
    }

    public final boolean acceptsInput(String s) {
        int key = parseNumber(s);
        return key >= 1 && key <= 9;
    }

    public final void onTick(int dt) {
    }

    public final void drawHud(Graphics g) {
        int size = Math.min(this.areaWidth, this.areaHeight) / 3;
        int left = this.originX + (this.areaWidth - 3 * size) / 2;
        int top = this.originY + (this.areaHeight - 3 * size) / 2;
        for(int i = 0; i < 9; i++) {
            g.setColor(0x000000);
            g.drawRect(left + i % 3 * size, top + i / 3 * size, size, size);
        }
        g.setColor(0xEE0000);
        g.fillArc(left + this.cell % 3 * size + size / 4, top + this.cell / 3 * size + size / 4, size / 2, size / 2, 0, 360);
    }

    public final void drawScene(Graphics g) {
        this.drawHud(g);
    }

    public final void drawOverlay(Graphics g) {
        this.drawHud(g);
    }
}
