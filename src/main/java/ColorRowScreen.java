/*
 * Runs a color-and-word quiz screen: a ring of ten rows, each holding a bar color, a text color
 * and a label, is drawn as stacked bars above a four-way button pad. nextRow draws random rows
 * from a shared LCG seed, rejects unsuitable rows and sets targetText to the answer for the bottom
 * row. initLayout must fill colors, labels and answers before it builds the history, because
 * nextRow reads all three. All three draw callbacks render the same picture through drawRows.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ColorRowScreen extends BaseScreen {
    /**
     * Ring of ten rows, each {bar color index, text color index, label index}, all indices into
     * colors and labels.
     */
    public int[][] history;
    /**
     * Next slot nextRow overwrites, which is also the oldest row and the one drawn lowest.
     */
    public int historyIndex = 0;
    /**
     * Static, so every instance advances one shared random sequence.
     */
    private static int seed;
    public int[] colors;
    public String[] labels;
    public String[] answers;
    public final int[][] palettes;

    public ColorRowScreen(DCHydra game) {
        super(game);
        this.palettes = new int[][]{
            {0x00AA00, 0x000000, 0xAA0000, 0x0000EE},
            {0x00EE00, 0x333333, 0xEE0000, 0x00EEEE}
        };
    }
    
    private void initHistory() {
        this.history = new int[10][3];
        for(int i = 0; i < 10; i++) {
            this.nextRow();
        }
    }

    private void drawRows(Graphics g) {
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        // Font height plus six pixels, e.g. a 16 px font gives 22 px rows.
        int rowHeight = g.getFont().getHeight() + 4 + 2;
        int buttonsHeight = loadedImages[0].getHeight() + 24;
        int rowSpace = this.areaHeight - buttonsHeight;
        int rows = rowSpace / rowHeight;
        int leftImage = 0;
        int rightImage = 4;
        int upImage = 2;
        int downImage = 6;

        // In state 9 the image matching the entered answer is swapped for its highlighted variant.
        if(this.state == 9) {
            // Example: typed "2" equals answers[1], so image 3 replaces up image 2; left, right
            // and down map "4", "6" and "8" the same way.
            if(this.typedText.equals(this.answers[1])) upImage = 3;
            if(this.typedText.equals(this.answers[3])) downImage = 7;
            if(this.typedText.equals(this.answers[0])) leftImage = 1;
            if(this.typedText.equals(this.answers[2])) rightImage = 5;
        }
        
        // Up is anchored by its bottom and down by its top at the same y, so the two meet at the
        // middle of the button strip.
        g.drawImage(loadedImages[upImage], this.originX + (this.areaWidth >> 1), this.originY + this.areaHeight - (buttonsHeight >> 1), Graphics.BOTTOM|Graphics.HCENTER);
        g.drawImage(loadedImages[downImage], this.originX + (this.areaWidth >> 1), this.originY + this.areaHeight - (buttonsHeight >> 1), Graphics.TOP|Graphics.HCENTER);
        
        // Left and right are pushed out by half the up image's width so they sit beside the
        // vertical pair.
        int buttonHalfWidth = loadedImages[2].getWidth() / 2;
        g.drawImage(loadedImages[leftImage], this.originX + (this.areaWidth >> 1) - buttonHalfWidth, this.originY + this.areaHeight - (buttonsHeight >> 1), Graphics.VCENTER|Graphics.RIGHT);
        g.drawImage(loadedImages[rightImage], this.originX + (this.areaWidth >> 1) + buttonHalfWidth, this.originY + this.areaHeight - (buttonsHeight >> 1), Graphics.VCENTER|Graphics.LEFT);

        int sideInset = loadedImages[8].getWidth() + 2;
        int leftX = this.originX + (sideInset >> 1);
        int rightX = this.originX + this.areaWidth - (sideInset >> 1);

        // Vertical middle of the lowest bar, so the two side images frame the row being answered.
        int guideY = this.originY + this.areaHeight - buttonsHeight - (rowHeight >> 1);
        g.drawImage(loadedImages[8], leftX, guideY, Graphics.VCENTER|Graphics.HCENTER);
        g.drawImage(loadedImages[9], rightX, guideY, Graphics.VCENTER|Graphics.HCENTER);

        for(int i = 0; i < rows; i++) {
            // Row i is read from historyIndex onward, so the oldest row is drawn at the bottom and
            // the newest at the top.
            int index = (this.historyIndex + i) % this.history.length;
            // Bars stack upward from above the button strip, each rowHeight tall, leaving a
            // one-pixel gap below each bar.
            int barY = this.areaHeight - buttonsHeight - (i + 1) * rowHeight;
            g.setColor(this.colors[this.history[index][0]]);
            g.fillRect(this.originX + sideInset, this.originY + barY, this.areaWidth - sideInset*2, rowHeight - 1);
            g.setColor(this.colors[this.history[index][1]]);
            // The + is evaluated before >>, so the text bottom sits (fontHeight + rowHeight) / 2
            // below the bar top; with 16 and 22 that is 19 px into the 21 px bar.
            g.drawString(this.labels[this.history[index][2]], this.originX + (this.areaWidth >> 1), this.originY + this.areaHeight - buttonsHeight - (i + 1) * rowHeight + (g.getFont().getHeight() + rowHeight >> 1), Graphics.BOTTOM|Graphics.HCENTER);
        }
    }

    // Picks a new row (bar color, text color, label) from a simple LCG.
    private void nextRow() {
        do {
            seed = (seed + 1) * -1644122275;
            // The unsigned shift keeps the value non-negative, so the remainder is a valid index
            // from 0 to colors.length - 1.
            int left = (seed >>> 10) % this.colors.length;
            seed = (seed + 1) * -1644122275;
            int center = (seed >>> 11) % this.colors.length;
            seed = (seed + 1) * -1644122275;
            int right = (seed >>> 11) % this.colors.length;
            // Adding the length wraps a historyIndex of 0 back to the last slot; a row is kept only
            // if its label differs from the previous row's and all three indices are distinct.
            if(center != this.history[(this.historyIndex + this.history.length - 1) % this.history.length][2]
                    && center != left && center != right && left != right) {
                this.history[this.historyIndex][2] = center;
                this.history[this.historyIndex][1] = right;
                this.history[this.historyIndex][0] = left;
                this.historyIndex = (this.historyIndex + 1) % this.history.length;
                // With four colors and three distinct indices, exactly one index from 0 to 3 is
                // left free; its answer becomes the target for the oldest row, now at
                // historyIndex.
                for(int i = 0; i < 4; i++) {
                    if(this.history[this.historyIndex][2] != i && this.history[this.historyIndex][1] != i && this.history[this.historyIndex][0] != i) {
                        this.targetText = this.answers[i];
                        return;
                    }
                }
                return;
            }
        } while(true);
    }
    
    public final boolean acceptsInput(String s) {
        int key = this.parseNumber(s);
        // Only results of 2, 4, 6 or 8 from parseNumber are accepted, matching the four answer
        // strings.
        if(key == 2 || key == 4 || key == 6 || key == 8) {
            return true;
        }
        return false;
    }

    public final void initLayout() {
        this.colors = new int[]{0xFD0000, 0x29CC39, 0x0055CC, 0x322127};
        this.labels = new String[]{Platform.getText(164), Platform.getText(165), Platform.getText(166), Platform.getText(167)};
        this.answers = new String[]{"4", "2", "6", "8"};
        // Fills all ten slots; the first calls compare against all-zero rows still left in the
        // ring.
        this.initHistory();
        this.imageIdTable = new int[]{65581, 65580, 65579, 65578, 65577, 65576, 65583, 65582, 65584, 65585};
        // The image count becomes the loading total, ten entries here.
        DCHydra.loadTotal = this.imageIdTable.length;
        this.chainEnabled = true;
        this.chainDuration = 500;
    }

    public final void onTick(int i) {
        
    }

    public final void nextTarget() {
        this.nextRow();
        // Each new target also resets the countdown to 10.
        this.countdownTicks = 10;
    }

    /**
     * HUD, overlay and scene all draw the same rows and buttons.
     */
    public final void drawHud(Graphics g) {
        this.drawRows(g);
    }

    public final void drawOverlay(Graphics g) {
        this.drawRows(g);
    }

    public final void drawScene(Graphics g) {
        this.drawRows(g);
    }
}
