/*
 * Abstract base for a timed digit-typing game screen, run as a state machine. A host calls
 * update(dt, displayDt) each frame, draw(graphics) to paint and onKey(event, keyState) for keys
 * and soft commands. State 0 loads one image per tick. The intro (1) and a three-second countdown
 * (2) follow. Rounds then alternate between 10, which picks a new target through the subclass's
 * nextTarget, and 11, where the player types. evaluateInput scores each attempt and branches into
 * the side states 8, 9, 12, 13 and 15. The progress field counts the round time down; once it
 * drops below zero, state 10 shows results (3) and then an animation (18).
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Subclasses supply layout, target text, per-tick logic and scene drawing through the abstract
 * methods, and may narrow input with acceptsInput. Per-level timings are static and are rewritten
 * by every resetState, so all instances share the values of the last reset.
 */
public abstract class BaseScreen
{
    public boolean menuRequested;
    public boolean demoMode;
    public String overlayText;
    /**
     * Raw event values that must arrive in this order while the pause menu (state 5) is shown.
     * Completing them sets DCHydra.allUnlocked.
     */
    private final int[] keySequence;
    /**
     * Position of the next expected value in keySequence. The update method resets it to 0 once
     * sequenceTimer runs out between matches.
     */
    public int sequenceIndex;
    /**
     * Milliseconds left to enter the next key of the sequence. Each match refills it to 1500, and
     * it is counted down by displayDt only while sequenceIndex is above 0.
     */
    public int sequenceTimer;
    // Non-zero while the typed and target texts are shown on screen
    private int debugDisplay;
    /**
     * Sixteen resource ids for the shared images[] slots, loaded at the end of state 0. A value of
     * -1 leaves its slot null, and several draw methods test these ids before using a slot.
     */
    private static final int[] imageIds;
    public Image[] images;
    /**
     * Five localized names, one per difficulty level, rebuilt in resetState. They are shown in the
     * message that opens the end-of-round animation.
     */
    private static String[] levelNames;
    /**
     * Frames for the state 18 animation. onKey sets this to null on entering that state, and the
     * first update in state 18 then loads the frames for difficultyLevel.
     */
    private Image[] animFrames;
    /**
     * Index from 0 to 4 derived from the final score by levelForScore. It selects the row used in
     * levelNames, levelDurations, levelTotalTimes and animImageIds.
     */
    private int difficultyLevel;
    /**
     * Per difficulty, the milliseconds for one pass through all animation frames.
     */
    private static final int[] levelDurations;
    /**
     * Per difficulty, the milliseconds the animated sprite takes to cross the play area. Higher
     * levels cross faster: 13000 ms at level 0, 1300 ms at level 4.
     */
    private static final int[] levelTotalTimes;
    private static final int[][] animImageIds;
    /**
     * Current state code, written only by setState after construction. Both update and draw switch
     * on it.
     */
    public int state;
    /**
     * Images listed in the subclass's imageIdTable, filled one per tick in state 0. It stays null
     * at indexes whose id is -1.
     */
    public Image[] loadedImages;
    public int[] imageIdTable;
    /**
     * Number of evaluated attempts, whether right or wrong. Bit tests on it decide when
     * setSourceText adds a stray digit, and its value appears in the results text.
     */
    public int attemptCount;
    public int correctStreak;
    public String typedText;
    public String targetText;
    public boolean lastCorrect;
    public int score;
    /**
     * Starts equal to maxProgress and grows by every startShake amount. The results text shows it
     * divided by 1000.
     */
    public int distance;
    public int pointsPerHit;
    /**
     * Milliseconds driving drawAnimatedIcon. startShake and showMessage reset it so the icon
     * sequence restarts.
     */
    private int drawTick;
    public boolean timedMode;
    /**
     * Milliseconds left in timed mode. A new target sets it to targetText.length() * msPerChar,
     * and each keypress in onKey refills it to msPerChar.
     */
    public int timeRemaining;
    public static int msPerChar;
    public int countdownTicks;
    /**
     * Remaining round time in milliseconds, capped at maxProgress. State 11 drains it by displayDt
     * with a floor of -1. updateShake refills it, and state 10 ends the round once it is negative.
     */
    public int progress;
    public static int maxProgress;
    public boolean bonusMode;
    /**
     * Milliseconds left in bonus state 12, started from bonusDuration. drawBonusRing turns it into
     * a swept arc.
     */
    public int bonusCountdown;
    public static int bonusDuration;
    public boolean chainEnabled;
    /**
     * Milliseconds left in chain state 9. It drives the power meter drawn by drawPowerMeter.
     */
    public int chainTimer;
    public static int chainDuration;
    public boolean prefixHint;
    public int pauseTimer;
    public static int pauseDuration;
    public boolean shrinkMode;
    /**
     * Milliseconds left in shrink state 13. It follows a triangle-shaped inset in drawShrinkFrame.
     */
    public int shrinkTimer;
    public static int shrinkDuration;
    /**
     * Remaining refill budget set by startShake. updateShake spends 5 per displayDt millisecond,
     * and drawProgressBar uses its value to alternate the marker image.
     */
    public int shakeTimer;
    public Dispatcher topMenu;
    public Dispatcher bottomMenu;
    /**
     * Consecutive correct answers, cleared by any wrong one. Each multiple of the level's combo
     * threshold triggers a refill.
     */
    public int comboCount;
    /**
     * Number of combo milestones reached. Only resetState clears it, so it grows the divisor in
     * evaluateInput and each later refill is smaller relative to maxProgress.
     */
    public int comboLevel;
    /**
     * Play-area rectangle computed by computeLayout from the border image and the screen size.
     */
    public int originX;
    public int originY;
    public int areaWidth;
    public int areaHeight;
    public int levelTick;
    public int totalTick;
    /**
     * Demo-mode delay in milliseconds before the next automatic keypress. Setting state 8 or 11
     * starts it at resetDelay, and each typed character restarts it at letterDelay.
     */
    private int letterCountdown;
    /**
     * Index of the next character of sourceText to be typed automatically in demo mode.
     */
    private int letterIndex;
    public int letterDelay;
    public int resetDelay;
    public boolean animationDisabled;
    private String sourceText;
    /**
     * Milliseconds of highlight left for keys 0 to 9 in the demo keypad drawing. Only demo mode
     * counts them down.
     */
    private int[] keyFlashTimers;
    public DCHydra game;
    
    /**
     * Prepares the text the demo types for the current target and clears all key highlights. When
     * attemptCount's two low bits are both set, as on attempts 3, 7, 11 and so on, one even digit
     * is inserted at a random position. The demo's typed text then diverges from the target and
     * that attempt is judged wrong.
     */
    public final void setSourceText(final String text) {
        for (int i = 0; i < this.keyFlashTimers.length; ++i) {
            this.keyFlashTimers[i] = 0;
        }
        if ((this.attemptCount & 0x3) != 0x3) {
            this.sourceText = text;
        }
        else {
            final int position = this.game.nextRandom(text.length());
            String extraDigit = "2";
            switch (this.game.nextRandom(4)) {
                case 1: {
                    extraDigit = "4";
                    break;
                }
                case 2: {
                    extraDigit = "6";
                    break;
                }
                case 3: {
                    extraDigit = "8";
                    break;
                }
            }
            // Example: text "135", position 1 and digit "4" produce "1435".
            this.sourceText = new StringBuffer().append(text.substring(0, position)).append(extraDigit).append(text.substring(position, text.length())).toString();
        }
    }
    
    /**
     * Returns the next source character as a one-character string and advances letterIndex. It
     * returns "" once the text is used up or when acceptsInput rejects the character; the index
     * still advances in the rejected case.
     */
    private String nextSourceChar() {
        if (this.letterIndex < this.sourceText.length()) {
            final String c = new StringBuffer().append("").append(this.sourceText.charAt(this.letterIndex++)).toString();
            if (this.acceptsInput(c)) {
                return c;
            }
        }
        return "";
    }
    
    private void drawKeyFlashes(final Graphics graphics) {
        if (this.animationDisabled) {
            return;
        }
        // Anchor is the bottom-left of the play area, 5 pixels in. images[7] is the keypad
        // backdrop, and each lit key is an images[8] cell placed on a grid whose pitch is that
        // cell's size plus one pixel.
        final int ax = this.originX + 4 + 1;
        final int ay = this.originY + this.areaHeight;
        graphics.drawImage(this.images[7], ax, ay, Graphics.BOTTOM | Graphics.LEFT);
        final int iw = this.images[8].getWidth() + 1;
        final int ih = this.images[8].getHeight() + 1;
        // Key 0 sits alone in the middle column of the bottom row; keys 1..9 form a 3x3 grid above
        // it, counted upward from the bottom-left anchor. Key 1 lands at
        // column 0, row 3; key 9 at column 2, row 1.
        for (int i = 0; i < 10; ++i) {
            if (this.keyFlashTimers[i] > 0) {
                int px;
                int py;
                if (i == 0) {
                    px = 1;
                    py = 0;
                }
                else {
                    px = (i - 1) % 3;
                    py = 2 - (i - 1) / 3 + 1;
                }
                graphics.drawImage(this.images[8], ax + px * iw, ay - py * ih, Graphics.BOTTOM | Graphics.LEFT);
            }
        }
    }
    
    /**
     * Sets the defaults and then calls resetState. game must be assigned first, because resetState
     * calls into it.
     */
    public BaseScreen(final DCHydra game) {
        this.menuRequested = false;
        this.demoMode = false;
        this.overlayText = "";
        this.keySequence = new int[] { 52, 51, 50, 51, 55, 54, 54, 54 };
        this.sequenceIndex = 0;
        this.sequenceTimer = 1500;
        this.debugDisplay = 0;
        this.state = 0;
        this.targetText = "";
        this.lastCorrect = false;
        this.score = 0;
        this.distance = 0;
        this.pointsPerHit = 10;
        this.drawTick = 0;
        this.timedMode = false;
        this.bonusMode = false;
        this.bonusCountdown = 0;
        this.chainEnabled = false;
        this.chainTimer = 0;
        this.prefixHint = false;
        this.pauseTimer = 0;
        this.shrinkMode = false;
        this.shrinkTimer = 0;
        this.shakeTimer = 0;
        this.comboCount = 0;
        this.comboLevel = 0;
        this.originX = 0;
        this.originY = 0;
        this.areaWidth = 0;
        this.areaHeight = 0;
        this.levelTick = 0;
        this.totalTick = 0;
        this.letterCountdown = 0;
        this.letterIndex = 0;
        this.letterDelay = 500;
        this.resetDelay = 800;
        this.animationDisabled = false;
        this.keyFlashTimers = new int[10];
        this.game = game;
        this.resetState();
    }
    
    /**
     * Starts a fresh game on the selected level and returns to loading state 0. Per-level values
     * come from LevelTable, indexed by DCHydra.itemOrder[DCHydra.selectedIndex]. progress and
     * distance both start at maxProgress, and both menus are rebuilt.
     */
    public final void resetState() {
        this.demoMode = false;
        this.game.beginTransition(0);
        this.setState(0);
        this.countdownTicks = 0;
        this.shakeTimer = 0;
        BaseScreen.bonusDuration = LevelTable.bonusTimes[DCHydra.itemOrder[DCHydra.selectedIndex]];
        BaseScreen.maxProgress = LevelTable.timeLimits[DCHydra.itemOrder[DCHydra.selectedIndex]];
        this.progress = BaseScreen.maxProgress;
        this.distance = this.progress;
        this.attemptCount = 0;
        this.score = 0;
        this.correctStreak = 0;
        this.comboCount = 0;
        this.comboLevel = 0;
        this.typedText = "";
        DCHydra.loadProgress = 0;
        this.chainEnabled = false;
        this.timedMode = false;
        this.bonusMode = false;
        this.shrinkMode = false;
        this.prefixHint = false;
        this.resetDelay = LevelTable.firstLetterDelays[DCHydra.itemOrder[DCHydra.selectedIndex]];
        this.letterDelay = LevelTable.letterDelays[DCHydra.itemOrder[DCHydra.selectedIndex]];
        this.animationDisabled = !LevelTable.showKeypad[DCHydra.itemOrder[DCHydra.selectedIndex]];
        // initLayout runs before loadedImages is sized. The subclass image count in
        // DCHydra.loadTotal is taken here, and the 16 shared images are then counted on top of it,
        // so state 0 can load subclass images first and shared ones last.
        this.initLayout();
        this.loadedImages = new Image[DCHydra.loadTotal];
        DCHydra.loadTotal += 16;
        this.images = new Image[16];
        this.topMenu = new Dispatcher();
        this.topMenu.setArea(2, 1, 5 * DCHydra.screenWidth / 6, 14 * DCHydra.screenHeight / 15 - 80, 0, -1);
        this.buildMainMenu();
        // Recreated on every reset, so the names follow the current text language.
        BaseScreen.levelNames = new String[] { Platform.getText(158), Platform.getText(159), Platform.getText(160), Platform.getText(161), Platform.getText(162) };
        Platform.clearCommands();
    }
    
    /**
     * Builds the pause menu shown in state 5. Each item's last argument is the id that update's
     * state 5 branch acts on: 14 skips, 6 restarts, 16 toggles sound mode and 17 toggles audio.
     * The labels of items 2 and 3 depend on current settings, so the menu is rebuilt after each
     * toggle.
     */
    public final void buildMainMenu() {
        (this.bottomMenu = new Dispatcher()).setArea(0, 4, DCHydra.screenWidth, DCHydra.screenHeight, 0, -1);
        this.bottomMenu.setTitle(Platform.getText(35), null, 1);
        this.bottomMenu.addItem(0, 0, Platform.getText(36), 65643, 14);
        this.bottomMenu.addItem(1, 0, Platform.getText(69), 65641, 6);
        if (Platform.getSoundMode() != 0) {
            this.bottomMenu.addItem(2, 0, Platform.getText(122), 65633, 16);
        }
        else if (Platform.getSoundMode() == 0) {
            this.bottomMenu.addItem(2, 0, Platform.getText(123), 65634, 16);
        }
        if (Platform.isAudioEnabled()) {
            this.bottomMenu.addItem(3, 0, Platform.getText(125), 65635, 17);
        }
        else if (!Platform.isAudioEnabled()) {
            this.bottomMenu.addItem(3, 0, Platform.getText(126), 65636, 17);
        }
        this.bottomMenu.setMark(13, 1);
    }
    
    public abstract void initLayout();
    
    /**
     * Advances one frame. dt drives game timers and menu ticks, and displayDt drives the round
     * clock, the refill and several on-screen timers. The subclass's onTick runs last with
     * displayDt, except when state 10 ends the round and returns early.
     */
    public final void update(final int dt, final int displayDt) {
        // menuRequested only opens the menu during normal play (11) or a bonus (12), and never in
        // demo mode.
        if (this.menuRequested && (this.state == 11 || (this.state == 12 && this.bonusMode)) && !this.demoMode) {
            this.setState(5);
            this.menuRequested = false;
        }
        // The letter countdown and key flashes only advance in demo mode, where nextSourceChar
        // types the text itself.
        if (this.demoMode) {
            this.letterCountdown -= dt;
            for (int k = 0; k < this.keyFlashTimers.length; ++k) {
                this.keyFlashTimers[k] -= dt;
            }
        }
        if (this.sequenceIndex > 0) {
            this.sequenceTimer -= displayDt;
            if (this.sequenceTimer < 0) {
                this.sequenceIndex = 0;
                this.sequenceTimer = 1500;
            }
        }
        // Each case below handles one state. States without a case still reach onTick.
        switch (this.state) {
            case 0: {
                this.menuRequested = false;
                // Loads one image per call so the loading screen can redraw in between. Example:
                // with loadTotal 36 (20 subclass images plus 16), calls 0 to 19 fill loadedImages
                // and calls 20 to 35 fill images slots 0 to 15.
                if (DCHydra.loadProgress < DCHydra.loadTotal - 16) {
                    if (this.imageIdTable[DCHydra.loadProgress] != -1) {
                        this.loadedImages[DCHydra.loadProgress] = Platform.loadImage(this.imageIdTable[DCHydra.loadProgress]);
                    }
                    ++DCHydra.loadProgress;
                    break;
                }
                if (DCHydra.loadProgress < DCHydra.loadTotal) {
                    final int slot = DCHydra.loadProgress + 16 - DCHydra.loadTotal;
                    if (BaseScreen.imageIds[slot] != -1) {
                        this.images[slot] = Platform.loadImage(BaseScreen.imageIds[slot]);
                    }
                    ++DCHydra.loadProgress;
                    break;
                }
                // computeLayout needs images[0], so it can only run after the last shared image is
                // loaded.
                this.computeLayout();
                this.setState(1);
                break;
            }
            case 1: {
                final int[] ev;
                // Starting the countdown marks the level done, so later intros from setState(1)
                // omit the rules text unless hintsOn is set.
                if ((ev = this.topMenu.tick(dt)) != null && ev[0] == 0) {
                    if (ev[1] == 1) {
                        this.setState(2);
                        this.game.playSound(65663, 1, 2);
                        this.game.itemDone[DCHydra.selectedIndex] = true;
                    }
                    break;
                }
                this.menuRequested = false;
                break;
            }
            case 2: {
                this.countdownTicks += dt;
                // drawCountdown shows 3, 2 and 1 over these 3000 ms before the first target is
                // picked.
                if (this.countdownTicks > 3000) {
                    this.setState(10);
                }
                break;
            }
            case 3: {
                this.menuRequested = false;
                this.topMenu.tick(dt);
                break;
            }
            case 5: {
                final int[] ev2;
                if ((ev2 = this.bottomMenu.tick(dt)) != null) {
                    if (ev2[0] == 1) {
                        // Restart. setState(6) is followed by resetState, which switches back to
                        // state 0 and reloads.
                        if (ev2[1] == 6) {
                            this.setState(6);
                            this.resetState();
                            break;
                        }
                        // Skip. An empty typedText makes evaluateInput count a blank attempt, and
                        // evaluateInput then sets the real next state, replacing 14.
                        if (ev2[1] == 14) {
                            this.setState(14);
                            this.typedText = "";
                            this.evaluateInput();
                            break;
                        }
                        if (ev2[1] == 16) {
                            Platform.stopSound();
                            // After the change the menu is rebuilt so item 2's label matches, and
                            // item 2 is selected again so the cursor stays put.
                            DCHydra.setAudioLevel(Platform.getSoundMode() == 0, -1);
                            this.buildMainMenu();
                            if (DCHydra.screens != null) {
                                this.game.buildScreen(8);
                            }
                            this.bottomMenu.activate();
                            this.bottomMenu.setChosen(2);
                            break;
                        }
                        if (ev2[1] == 17) {
                            // The new audio flag is mirrored into game.soundOn, which gates sounds
                            // and vibration elsewhere in this class.
                            Platform.setAudioEnabled(!Platform.isAudioEnabled());
                            this.game.soundOn = Platform.isAudioEnabled();
                            this.buildMainMenu();
                            if (DCHydra.screens != null) {
                                this.game.buildScreen(8);
                            }
                            this.bottomMenu.activate();
                            this.bottomMenu.setChosen(3);
                        }
                        break;
                    }
                    // Event {0, 13} opens the confirmation in state 19, whose commands 2 and 7 are
                    // handled in onKey.
                    if (ev2[0] == 0 && ev2[1] == 13) {
                        this.setState(19);
                        this.showMessage(Platform.getText(196), -1);
                    }
                    break;
                }
                this.menuRequested = false;
                break;
            }
            case 8: {
                // Pause after a correct partial entry in prefixHint mode. Returning through
                // setState(11) restarts the demo letter timer.
                this.pauseTimer -= dt;
                if (this.pauseTimer < 0) {
                    this.setState(11);
                }
                break;
            }
            case 9: {
                this.chainTimer -= displayDt;
                this.updateShake(displayDt);
                if (this.chainTimer < 0) {
                    // Clamped to -1 before leaving so the power meter reads a fixed value.
                    this.chainTimer = -1;
                    this.setState(10);
                }
                break;
            }
            case 10: {
                // A negative progress means the round time is used up. In demo mode the screen
                // just resets; otherwise the results are shown.
                if (this.progress < 0) {
                    if (this.demoMode) {
                        this.setState(6);
                        this.resetState();
                        return;
                    }
                    String scoreText = Platform.formatText(Platform.getText(34), new String[] { new StringBuffer().append(this.correctStreak).append("").toString(), new StringBuffer().append(this.attemptCount).append("").toString(), new StringBuffer().append(this.distance / 1000).append("").toString() });
                    // Applies the level's factor out of 9, then DCHydra.scaleValue. Example: score
                    // 300 with factor 6 becomes 200 before scaling.
                    this.score = this.score * LevelTable.scoreFactors[DCHydra.itemOrder[DCHydra.selectedIndex]] / 9;
                    this.score = DCHydra.scaleValue(this.score);
                    // The score line is appended only when DCHydra.pickMode is not 1.
                    if (DCHydra.pickMode != 1) {
                        scoreText = new StringBuffer().append(scoreText).append(Platform.formatText(Platform.getText(67), new String[] { DCHydra.formatScore(this.score) })).toString();
                    }
                    this.showMessage(scoreText, -1);
                    this.setState(3);
                    if (this.game.soundOn) {
                        Platform.vibrate(2000);
                    }
                    return;
                }
                this.debugDisplay = 0;
                this.computeLayout();
                this.updateShake(displayDt);
                // nextTarget runs before targetText is read below, so the source text and time
                // limit use the new target.
                this.nextTarget();
                this.typedText = "";
                if (this.demoMode) {
                    this.setSourceText(this.targetText);
                }
                // Timed mode allows msPerChar per digit. Example: a 4-digit target with msPerChar
                // 2000 gets 8000 ms.
                if (this.timedMode) {
                    this.timeRemaining = this.targetText.length() * BaseScreen.msPerChar;
                }
                if (this.bonusMode) {
                    this.setState(12);
                    this.bonusCountdown = BaseScreen.bonusDuration;
                    break;
                }
                this.setState(11);
                break;
            }
            case 11: {
                // Demo typing: one source character every letterDelay ms, with a 250 ms highlight
                // on the matching key.
                if (this.demoMode && this.letterCountdown < 0) {
                    final String c = this.nextSourceChar();
                    this.typedText = new StringBuffer().append(this.typedText).append(c).toString();
                    this.letterCountdown = this.letterDelay;
                    final int idx;
                    if ((idx = parseNumber(c)) < 10) {
                        this.keyFlashTimers[idx] = 250;
                    }
                }
                // In timed mode the clock only runs once at least one digit has been typed.
                if (!this.typedText.equals("") && this.timedMode) {
                    this.timeRemaining -= dt;
                }
                if (this.timedMode && this.timeRemaining < 0) {
                    this.evaluateInput();
                }
                // Untimed entries are judged as soon as they are full length or stop matching.
                // Example: target "472" with typed "41" fails the prefix test ("47" differs from
                // "41") and is evaluated at once.
                if (!this.timedMode) {
                    if (this.targetText.length() == this.typedText.length()) {
                        this.evaluateInput();
                    }
                    else if (!this.targetText.substring(0, this.typedText.length()).equals(this.typedText)) {
                        this.evaluateInput();
                    }
                }
                this.progress = Math.max(-1, this.progress - displayDt);
                this.updateShake(displayDt);
                break;
            }
            case 12: {
                // Bonus pause before typing resumes. The target was already chosen in state 10.
                this.bonusCountdown -= displayDt;
                this.updateShake(displayDt);
                this.topMenu.tick(dt);
                if (this.bonusCountdown < 0) {
                    this.setState(11);
                }
                break;
            }
            case 13: {
                this.shrinkTimer -= displayDt;
                if (this.shrinkTimer < 0) {
                    this.setState(10);
                }
                break;
            }
            case 15: {
                this.menuRequested = false;
                this.topMenu.tick(dt);
                break;
            }
            case 18: {
                // levelTick picks the frame and totalTick sets the sprite's horizontal position.
                // Each wraps at its own per-difficulty length.
                this.levelTick += dt;
                this.totalTick += dt;
                if (this.levelTick >= BaseScreen.levelDurations[this.difficultyLevel]) {
                    this.levelTick = 0;
                }
                if (this.totalTick >= BaseScreen.levelTotalTimes[this.difficultyLevel]) {
                    this.totalTick = 0;
                }
                if (this.animFrames == null) {
                    Platform.clearCommands();
                    this.loadImages();
                    Platform.setCommand(1, 0);
                }
                break;
            }
            case 19: {
                this.topMenu.tick(dt);
                break;
            }
        }
        this.onTick(displayDt);
    }
    
    /**
     * Loads the six frames for the current difficulty, reporting progress through beginTransition
     * as 0, 16, 33, 50, 66 and 83 percent.
     */
    private void loadImages() {
        this.animFrames = new Image[BaseScreen.animImageIds[this.difficultyLevel].length];
        for (int i = 0; i < this.animFrames.length; ++i) {
            this.animFrames[i] = Platform.loadImage(BaseScreen.animImageIds[this.difficultyLevel][i]);
            this.game.beginTransition(i * 100 / this.animFrames.length);
        }
    }
    
    /**
     * Draws the top panel, then one animation frame sliding from the right edge of the play area
     * to fully off its left side over levelTotalTimes, clipped to the top menu's width.
     */
    private void drawAnimation(final Graphics g) {
        this.drawTopPanel(g);
        int frame;
        // Example at difficulty 0: levelTick 650 of 1300 with 6 frames gives frame 3. The clamp
        // covers rounding at the end of the cycle.
        if ((frame = this.levelTick * this.animFrames.length / BaseScreen.levelDurations[this.difficultyLevel]) >= this.animFrames.length) {
            frame = this.animFrames.length - 1;
        }
        final int frameWidth = this.animFrames[0].getWidth();
        final int fullDuration = BaseScreen.levelTotalTimes[this.difficultyLevel];
        // Example: frameWidth 40, areaWidth 200, duration 13000 and totalTick 6500 give 6500 * 240
        // / 13000 - 40 = 80.
        final int cx = (fullDuration - this.totalTick) * (frameWidth + this.areaWidth) / fullDuration - frameWidth;
        final int cy = 80 + this.topMenu.height / 2;
        g.setClip((DCHydra.screenWidth - this.topMenu.width) / 2, 0, this.topMenu.width, DCHydra.screenHeight);
        g.drawImage(this.animFrames[frame], this.originX + cx, cy, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, DCHydra.screenWidth, DCHydra.screenHeight);
    }
    
    /**
     * Starts a refill worth amount milliseconds of round time and adds the same amount to
     * distance. It also restarts the icon animation and plays a sound.
     */
    public final void startShake(final int amount) {
        this.game.playSound(65670, 1, 2);
        this.drawTick = 0;
        this.shakeTimer = amount;
        this.distance += amount;
    }
    
    /**
     * Moves refill budget into progress at 5 per displayDt millisecond, capped at maxProgress.
     * Example: an amount of 3000 at displayDt 50 drains 250 per call and finishes in 12 calls.
     */
    public final void updateShake(final int displayDt) {
        if (this.shakeTimer > 0) {
            this.shakeTimer -= 5 * displayDt;
            this.progress += 5 * displayDt;
            this.progress = Math.min(this.progress, BaseScreen.maxProgress);
        }
        if (this.shakeTimer < 0) {
            this.shakeTimer = 0;
        }
    }
    
    /**
     * images[0] is a border sheet four cells wide and two cells tall. The play area is inset by
     * one cell width plus 2 pixels on the sides and by 9 pixels plus one cell height at the top,
     * and the soft-key height comes off the bottom. Example: a 64x32 sheet gives originX 18 and
     * originY 25.
     */
    public final void computeLayout() {
        if (this.images[0] == null) {
            this.originX = 4;
        }
        else {
            this.originX = this.images[0].getWidth() / 4 + 2;
        }
        this.areaWidth = DCHydra.screenWidth - 2 * this.originX;
        this.originY = 9;
        if (this.images[0] != null) {
            this.originY += this.images[0].getHeight() / 2;
        }
        this.areaHeight = DCHydra.screenHeight - this.originY;
        this.areaHeight -= Platform.getSoftKeyHeight();
    }
    
    /**
     * Draws the remaining-time bar: a 4-pixel-high fill whose width is proportional to
     * progress/maxProgress, plus the images[6] marker at its right end.
     */
    public final void drawProgressBar(final Graphics graphics) {
        int barX = 4;
        int barY = 4;
        if (BaseScreen.imageIds[0] != -1) {
            barX = 4 + this.images[0].getWidth() / 4;
            barY = 4 + this.images[0].getHeight() / 2;
        }
        int maxWidth = DCHydra.screenWidth - 2 * barX;
        if (BaseScreen.imageIds[6] != -1) {
            maxWidth -= this.images[6].getWidth() / 2;
        }
        // Example: progress 15000 of 30000 with maxWidth 102 gives a fill of 50 pixels.
        final int fillWidth = this.progress * (maxWidth - 2) / BaseScreen.maxProgress;
        graphics.setColor(12237498);
        if (BaseScreen.imageIds[6] != -1) {
            // The clip shows only half of images[6]. While refilling, shakeTimer % 900 alternates
            // between the left and right halves, and the fill colour changes with it.
            graphics.setClip(barX + fillWidth, barY - 4, this.images[6].getWidth() / 2, this.images[6].getHeight());
            if (this.shakeTimer % 900 > 300) {
                graphics.setColor(65280);
                graphics.drawImage(this.images[6], barX + fillWidth - this.images[6].getWidth() / 2, barY - 4, Graphics.TOP | Graphics.LEFT);
            }
            else {
                graphics.drawImage(this.images[6], barX + fillWidth, barY - 4, Graphics.TOP | Graphics.LEFT);
            }
            graphics.setClip(0, 0, DCHydra.screenWidth, DCHydra.screenHeight);
        }
        graphics.fillRect(barX, barY, fillWidth, 4);
    }
    
    /**
     * Judges typedText against targetText, updates combo and score, then always sets the next
     * state. A match needs a non-empty target.
     */
    public final void evaluateInput() {
        ++this.attemptCount;
        if (this.targetText.equals(this.typedText) && this.targetText.length() != 0) {
            ++this.correctStreak;
            ++this.comboCount;
            final int comboThreshold = LevelTable.comboThresholds[DCHydra.itemOrder[DCHydra.selectedIndex]];
            // Example with threshold 5: the 5th correct answer gives comboLevel 1 and a refill of
            // maxProgress / 6. The 10th gives 2 * maxProgress / 8. At the 15th, comboCount drops
            // back to 10, so further milestones repeat every 5 correct answers.
            if (this.comboCount % comboThreshold == 0) {
                ++this.comboLevel;
                this.startShake(this.comboCount / comboThreshold * BaseScreen.maxProgress / (4 + 2 * this.comboLevel));
                this.score += this.comboLevel * 10;
                if (this.comboCount == 3 * comboThreshold) {
                    this.comboCount = 2 * comboThreshold;
                }
            }
            else {
                this.game.playSound(65666, 1, 2);
            }
            this.score += this.pointsPerHit;
            this.lastCorrect = true;
        }
        else {
            this.comboCount = 0;
            // An empty entry (time-out or skip) costs a quarter of pointsPerHit, while a wrong
            // entry costs half. With the default 10 that is 2 and 5 points.
            if (this.typedText.equals("")) {
                this.score -= this.pointsPerHit / 4;
            }
            else {
                this.game.playSound(65667, 1, 2);
                this.score -= this.pointsPerHit / 2;
            }
            this.lastCorrect = false;
        }
        this.score = Math.max(0, this.score);
        // Next-state priority: the one-time refill message (state 15, outside demo mode), then
        // chain state 9 if something was typed, then shrink state 13, otherwise straight to state
        // 10.
        if (!this.game.comboMessageShown && this.shakeTimer > 0 && !this.demoMode) {
            this.setState(15);
            this.game.comboMessageShown = true;
            this.showMessage(Platform.getText(91), -1);
        }
        else if (this.chainEnabled && !this.typedText.equals("")) {
            this.setState(9);
            this.chainTimer = BaseScreen.chainDuration;
        }
        else if (this.shrinkMode) {
            this.shrinkTimer = BaseScreen.shrinkDuration;
            this.setState(13);
        }
        else {
            this.setState(10);
        }
    }
    
    /**
     * Outside the constructor, the only writer of state. Clearing commands first leaves each state
     * with only the soft commands added here, whose ids come back to onKey as keyState 3 events.
     */
    public final void setState(final int newState) {
        Platform.clearCommands();
        switch (newState) {
            case 1: {
                boolean showHint = false;
                String helpText = "";
                // Intro text. Rules, the combo threshold and the timed-mode note are added only
                // for a level not yet played or when hintsOn is set.
                if (DCHydra.pickMode == 2) {
                    helpText = new StringBuffer().append(this.game.slotNames[this.game.filledSlots]).append("\\n").toString();
                }
                helpText = new StringBuffer().append(helpText).append(Platform.getText(40)).toString();
                if (this.game.hintsOn || !this.game.itemDone[DCHydra.selectedIndex]) {
                    showHint = true;
                    helpText = new StringBuffer().append(helpText).append("\\n\\n").append(Platform.getText(DCHydra.itemHintKeys[DCHydra.itemOrder[DCHydra.selectedIndex]])).append("\\n\\n").append(Platform.formatText(Platform.getText(65), new String[] { new StringBuffer().append("").append(LevelTable.comboThresholds[DCHydra.itemOrder[DCHydra.selectedIndex]]).toString() })).toString();
                    if (this.timedMode) {
                        helpText = new StringBuffer().append(helpText).append("\\n\\n").append(Platform.getText(68)).toString();
                    }
                }
                // Level id 2 always gets icon 65619 with its hint. Level id 7 gets 65620 only if
                // text 166 equals "blue"; all other cases show no icon (-1).
                if (showHint && DCHydra.itemOrder[DCHydra.selectedIndex] == 2) {
                    this.showMessage(helpText, 65619);
                }
                else if (showHint && DCHydra.itemOrder[DCHydra.selectedIndex] == 7 && Platform.getText(166).equals("blue")) {
                    this.showMessage(helpText, 65620);
                }
                else {
                    this.showMessage(helpText, -1);
                }
                this.topMenu.activate();
                Platform.setCommand(103, 0);
                break;
            }
            case 8:
            case 11: {
                // Entering either state restarts demo typing from the start of sourceText after
                // resetDelay ms.
                this.letterCountdown = this.resetDelay;
                this.letterIndex = 0;
                Platform.setCommand(9, 0);
                Platform.setCommand(104, 0);
                break;
            }
            case 9:
            case 12: {
                Platform.setCommand(9, 0);
                break;
            }
            case 3:
            case 15:
            case 18: {
                Platform.setCommand(1, 0);
                break;
            }
            case 5: {
                this.bottomMenu.activate();
                break;
            }
            case 19: {
                Platform.setCommand(2, 0);
                Platform.setCommand(7, 0);
                break;
            }
        }
        this.state = newState;
        // In demo mode only command 5 remains, which onKey treats as the exit from demo mode.
        if (this.demoMode) {
            Platform.clearCommands();
            Platform.setCommand(5, 0);
        }
    }
    
    public abstract void onTick(final int dt);
    
    public abstract void drawHud(final Graphics graphics);
    
    public abstract void drawScene(final Graphics graphics);
    
    public abstract void nextTarget();
    
    public abstract void drawOverlay(final Graphics graphics);
    
    /**
     * Paints the current state and then the border, except during loading and the pause menu. The
     * demo caption is drawn over everything.
     */
    public final void draw(final Graphics graphics) {
        switch (this.state) {
            case 0: {
                DCHydra.drawProgress(graphics);
                break;
            }
            case 19:
            case 3:
            case 1: {
                this.drawTopPanel(graphics);
                break;
            }
            case 15: {
                this.drawTopPanel(graphics);
                this.drawProgressBar(graphics);
                break;
            }
            case 9: {
                this.drawHud(graphics);
                this.drawProgressBar(graphics);
                this.drawPowerMeter(graphics);
                if (this.demoMode) {
                    this.drawKeyFlashes(graphics);
                }
                break;
            }
            case 10: {
                // The HUD is skipped before the first attempt, so the opening state 10 shows only
                // the bar.
                if (this.attemptCount != 0) {
                    this.drawHud(graphics);
                }
                this.drawProgressBar(graphics);
                break;
            }
            case 11: {
                this.drawHud(graphics);
                this.drawProgressBar(graphics);
                if (this.demoMode) {
                    this.drawKeyFlashes(graphics);
                }
                if (this.debugDisplay > 0) {
                    graphics.setColor(0);
                    graphics.setFont(this.game.mediumFont);
                    graphics.drawString(this.typedText, 2 + this.originX, this.originY, Graphics.TOP | Graphics.LEFT);
                    graphics.drawString(this.targetText, 2 + this.originX, this.originY + 1 + this.game.mediumFont.getHeight(), Graphics.TOP | Graphics.LEFT);
                }
                break;
            }
            case 2: {
                this.drawCountdown(graphics);
                break;
            }
            case 8: {
                this.drawOverlay(graphics);
                this.drawProgressBar(graphics);
                break;
            }
            case 13: {
                this.drawShrinkFrame(graphics);
                this.drawProgressBar(graphics);
                break;
            }
            case 12: {
                this.drawScene(graphics);
                this.drawBonusRing(graphics);
                this.drawProgressBar(graphics);
                break;
            }
            case 5: {
                Dispatcher.drawBackground(graphics, 0, 0, DCHydra.screenWidth, DCHydra.screenHeight, 16083713, 16099408, 4);
                this.bottomMenu.draw(graphics, 0, 0);
                break;
            }
            case 18: {
                this.drawAnimation(graphics);
                break;
            }
        }
        if (this.state != 5 && this.state != 0) {
            this.drawBorder(graphics);
        }
        // Four copies offset by one pixel in a light colour, then the text itself in black, give
        // an outlined caption.
        if (this.demoMode) {
            graphics.setFont(this.game.largeFont);
            graphics.setColor(16777138);
            graphics.drawString(this.overlayText, DCHydra.screenWidth / 2 + 1, 1, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString(this.overlayText, DCHydra.screenWidth / 2 - 1, 1, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString(this.overlayText, DCHydra.screenWidth / 2, 0, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString(this.overlayText, DCHydra.screenWidth / 2, 2, Graphics.TOP | Graphics.HCENTER);
            graphics.setColor(0);
            graphics.drawString(this.overlayText, DCHydra.screenWidth / 2, 1, Graphics.TOP | Graphics.HCENTER);
        }
    }
    
    /**
     * Draws a disc at the bottom centre of the play area with a wedge that fills as bonusCountdown
     * runs out. The radius is a twentieth of the smaller screen side, at least 4.
     */
    public final void drawBonusRing(final Graphics graphics) {
        graphics.setClip(0, 0, DCHydra.screenWidth, DCHydra.screenHeight);
        graphics.setColor(6863584);
        final int radius = Math.max(4, Math.min(DCHydra.screenWidth, DCHydra.screenHeight) / 20);
        graphics.fillArc(DCHydra.screenWidth / 2 - radius, this.originY + this.areaHeight - 2 * radius, 2 * radius, 2 * radius, 0, 360);
        graphics.setColor(29094);
        // The wedge always ends at 90 degrees and grows clockwise from there. Example:
        // bonusDuration 4000 with 2100 left gives 360 - 360 * 1900 / 3800 = 180, drawn from 270.
        // Below 200 ms left it is clamped to a full circle.
        final int arc = Math.min(360, 360 - 360 * (this.bonusCountdown - 200) / (BaseScreen.bonusDuration - 200));
        graphics.fillArc(DCHydra.screenWidth / 2 - radius, this.originY + this.areaHeight - 2 * radius, 2 * radius, 2 * radius, (450 - arc) % 360, arc);
    }
    
    /**
     * Closes four bars in from the play-area edges and opens them again. The inset peaks at half
     * the area when shrinkTimer is half of shrinkDuration.
     */
    public final void drawShrinkFrame(final Graphics graphics) {
        graphics.setColor(16777138);
        // In the first half the HUD is drawn under bars in colour 0; in the second half only bars
        // in the first colour are drawn.
        if (this.shrinkTimer > BaseScreen.shrinkDuration / 2) {
            this.drawHud(graphics);
            graphics.setColor(0);
        }
        // Example: shrinkDuration 1500 and shrinkTimer 1125 give (750 - 375) * areaWidth / 1500, a
        // quarter of the width on each side.
        final int shrinkNormX = (BaseScreen.shrinkDuration / 2 - Math.abs(BaseScreen.shrinkDuration / 2 - this.shrinkTimer)) * this.areaWidth / BaseScreen.shrinkDuration;
        final int shrinkNormY = (BaseScreen.shrinkDuration / 2 - Math.abs(BaseScreen.shrinkDuration / 2 - this.shrinkTimer)) * this.areaHeight / BaseScreen.shrinkDuration;
        graphics.fillRect(this.originX, this.originY, this.areaWidth, shrinkNormY);
        graphics.fillRect(this.originX, this.originY, shrinkNormX, this.areaHeight);
        graphics.fillRect(this.originX + this.areaWidth - shrinkNormX, this.originY, shrinkNormX, this.areaHeight);
        graphics.fillRect(this.originX, this.originY + this.areaHeight - shrinkNormY, this.areaWidth, shrinkNormY);
    }
    
    public final void drawCountdown(final Graphics graphics) {
        final Font bigFont = this.game.largeFont;
        // Degrees swept within the current second. Example: 1250 ticks gives 90.
        final int dialProgress = this.countdownTicks % 1000 * 360 / 1000;
        final int maxRadius;
        // The dial diameter is a third of the smaller screen side, rounded up to the next multiple
        // of 10. Example: 240 gives 80, so 90; exactly 80 still becomes 90.
        int radiusStep = (maxRadius = Math.min(DCHydra.screenWidth, DCHydra.screenHeight) / 3) / 10 + 1;
        radiusStep *= 10;
        final int radius = (this.countdownTicks > 3000) ? 0 : dialProgress;
        graphics.setColor(12444145);
        graphics.fillArc(DCHydra.screenWidth / 2 - radiusStep / 2, DCHydra.screenHeight / 2 - radiusStep / 2, radiusStep, radiusStep, 0, 360);
        graphics.setColor(6863584);
        graphics.fillArc(DCHydra.screenWidth / 2 - radiusStep / 2, DCHydra.screenHeight / 2 - radiusStep / 2, radiusStep, radiusStep, 90 - radius, radius);
        graphics.setColor(4823743);
        graphics.drawLine(DCHydra.screenWidth / 2 - radiusStep / 2, DCHydra.screenHeight / 2, DCHydra.screenWidth / 2 + radiusStep / 2, DCHydra.screenHeight / 2);
        graphics.drawLine(DCHydra.screenWidth / 2, DCHydra.screenHeight / 2 - radiusStep / 2, DCHydra.screenWidth / 2, DCHydra.screenHeight / 2 + radiusStep / 2);
        graphics.setColor(16773874);
        graphics.drawArc(DCHydra.screenWidth / 2 - 2 * radiusStep / 5, DCHydra.screenHeight / 2 - 2 * radiusStep / 5, 4 * radiusStep / 5, 4 * radiusStep / 5, 0, 360);
        graphics.setColor(855309);
        graphics.setFont(bigFont);
        // Counts down 3, 2, 1 as countdownTicks passes each 1000 ms.
        graphics.drawString(new StringBuffer().append("").append(3 - this.countdownTicks / 1000).toString(), DCHydra.screenWidth / 2, DCHydra.screenHeight / 2 - bigFont.getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
    }
    
    /**
     * Frames the screen using images[0] as a 4x2 cell sheet. Bottom-row cells 0 to 3 serve as the
     * top, bottom, left and right edges. Top-row cells 0 to 3 are drawn last as the top-left,
     * top-right, bottom-left and bottom-right corners. Each cell is chosen by offsetting the whole
     * sheet behind a one-cell clip.
     */
    public final void drawBorder(final Graphics g) {
        if (this.images[0] == null) {
            return;
        }
        final int cw = this.images[0].getWidth() / 4;
        final int ch = this.images[0].getHeight() / 2;
        for (int x = 0; x < DCHydra.screenWidth; x += cw) {
            g.setClip(x, 0, cw, ch);
            g.drawImage(this.images[0], x, -ch, Graphics.TOP | Graphics.LEFT);
        }
        for (int x = 0; x < DCHydra.screenWidth; x += cw) {
            g.setClip(x, DCHydra.screenHeight - ch, cw, ch);
            g.drawImage(this.images[0], x - cw, DCHydra.screenHeight - 2 * ch, Graphics.TOP | Graphics.LEFT);
        }
        for (int y = 0; y < DCHydra.screenHeight; y += ch) {
            g.setClip(0, y, this.images[0].getWidth() / 4, ch);
            g.drawImage(this.images[0], -2 * cw, y - ch, Graphics.TOP | Graphics.LEFT);
        }
        for (int y = 0; y < DCHydra.screenHeight; y += ch) {
            g.setClip(DCHydra.screenWidth - cw, y, cw, ch);
            g.drawImage(this.images[0], DCHydra.screenWidth - 4 * cw, y - ch, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(0, 0, cw, ch);
        g.drawImage(this.images[0], 0, 0, Graphics.TOP | Graphics.LEFT);
        g.setClip(DCHydra.screenWidth - cw, 0, cw, ch);
        g.drawImage(this.images[0], DCHydra.screenWidth - 2 * cw, 0, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, DCHydra.screenHeight - ch, cw, ch);
        g.drawImage(this.images[0], -2 * cw, DCHydra.screenHeight - ch, Graphics.TOP | Graphics.LEFT);
        g.setClip(DCHydra.screenWidth - cw, DCHydra.screenHeight - ch, cw, ch);
        g.drawImage(this.images[0], DCHydra.screenWidth - 4 * cw, DCHydra.screenHeight - ch, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, DCHydra.screenWidth, DCHydra.screenHeight);
    }
    
    /**
     * Draws the chain-state meter. pct reaches 100 after 80% of chainDuration has elapsed.
     * Example: chainDuration 2000 with 1200 left gives 800 * 100 / 1600 = 50.
     */
    public final void drawPowerMeter(final Graphics graphics) {
        final int pct = (BaseScreen.chainDuration - this.chainTimer) * 100 / (4 * BaseScreen.chainDuration / 5);
        if (BaseScreen.imageIds[1] != -1) {
            int meterY = 3 * DCHydra.screenHeight / 5;
            // The images[15] backdrop is drawn, and the meter lowered to two thirds of the screen
            // height, only on level ids other than 3 to 7.
            if (this.images[15] != null && DCHydra.itemOrder[DCHydra.selectedIndex] != 5 && DCHydra.itemOrder[DCHydra.selectedIndex] != 7 && DCHydra.itemOrder[DCHydra.selectedIndex] != 6 && DCHydra.itemOrder[DCHydra.selectedIndex] != 3 && DCHydra.itemOrder[DCHydra.selectedIndex] != 4) {
                meterY = 2 * DCHydra.screenHeight / 3;
                graphics.drawImage(this.images[15], DCHydra.screenWidth / 2 - 41, meterY - 65, Graphics.TOP | Graphics.LEFT);
            }
            final int fillPct = Math.min(100, pct);
            // After a correct answer, images[2] is revealed from its top-left over the first 50%
            // and images[3] from the centre over the rest. The marker (left half of images[1])
            // follows the tip until chainTimer falls to a tenth of chainDuration.
            if (this.lastCorrect) {
                int indX;
                int indY;
                if (fillPct < 50) {
                    final int halfW = this.images[2].getWidth();
                    final int halfH = this.images[2].getHeight();
                    graphics.setClip(DCHydra.screenWidth / 2 - halfW, meterY - halfH, halfW * fillPct / 50, halfH * fillPct / 50);
                    graphics.drawImage(this.images[2], DCHydra.screenWidth / 2 - halfW, meterY - halfH, Graphics.TOP | Graphics.LEFT);
                    indX = DCHydra.screenWidth / 2 - halfW + halfW * fillPct / 50;
                    indY = meterY - halfH + halfH * fillPct / 50;
                }
                else {
                    final int halfW = this.images[2].getWidth();
                    final int halfH = this.images[2].getHeight();
                    graphics.drawImage(this.images[2], DCHydra.screenWidth / 2 - halfW, meterY - halfH, Graphics.TOP | Graphics.LEFT);
                    final int tailW = this.images[3].getWidth();
                    final int tailH = this.images[3].getHeight();
                    graphics.setClip(DCHydra.screenWidth / 2, meterY - tailH * (fillPct - 50) / 50, tailW * (fillPct - 50) / 50, tailH * (fillPct - 50) / 50);
                    graphics.drawImage(this.images[3], DCHydra.screenWidth / 2, meterY, Graphics.BOTTOM | Graphics.LEFT);
                    indX = DCHydra.screenWidth / 2 + tailW * (fillPct - 50) / 50;
                    indY = meterY - tailH * (fillPct - 50) / 50;
                }
                if (this.chainTimer > BaseScreen.chainDuration / 10) {
                    graphics.setClip(indX, indY - this.images[1].getHeight(), this.images[1].getWidth() / 2, this.images[1].getHeight());
                    graphics.drawImage(this.images[1], indX, indY - this.images[1].getHeight(), Graphics.TOP | Graphics.LEFT);
                    graphics.setClip(0, 0, DCHydra.screenWidth, DCHydra.screenHeight);
                }
            }
            else if (!this.lastCorrect) {
                // After a wrong answer there are three phases: images[4] is revealed up to 45%,
                // the marker runs back along its base until 55%, and images[5] is revealed above
                // it up to 100%.
                if (fillPct < 45) {
                    final int halfW = this.images[4].getWidth();
                    final int halfH = this.images[4].getHeight();
                    graphics.setClip(DCHydra.screenWidth / 2 - halfW / 2, meterY - halfH, halfW * fillPct / 45, halfH * fillPct / 45);
                    graphics.drawImage(this.images[4], DCHydra.screenWidth / 2 - halfW / 2, meterY - halfH, Graphics.TOP | Graphics.LEFT);
                    final int indX = DCHydra.screenWidth / 2 - halfW / 2 + halfW * fillPct / 45;
                    final int indY = meterY - halfH + halfH * fillPct / 45;
                    graphics.setClip(indX, indY - this.images[1].getHeight(), this.images[1].getWidth() / 2, this.images[1].getHeight());
                    graphics.drawImage(this.images[1], indX - this.images[1].getWidth() / 2, indY - this.images[1].getHeight(), Graphics.TOP | Graphics.LEFT);
                    graphics.setClip(0, 0, DCHydra.screenWidth, DCHydra.screenHeight);
                }
                else if (fillPct < 55) {
                    final int halfW = this.images[4].getWidth();
                    final int halfH = this.images[4].getHeight();
                    graphics.drawImage(this.images[4], DCHydra.screenWidth / 2 - halfW / 2, meterY - halfH, Graphics.TOP | Graphics.LEFT);
                    final int indX = DCHydra.screenWidth / 2 + halfW / 2 - halfW * (fillPct - 45) / 10;
                    final int indY = meterY;
                    graphics.setClip(indX, indY - this.images[1].getHeight(), this.images[1].getWidth() / 2, this.images[1].getHeight());
                    graphics.drawImage(this.images[1], indX - this.images[1].getWidth() / 2, indY - this.images[1].getHeight(), Graphics.TOP | Graphics.LEFT);
                    graphics.setClip(0, 0, DCHydra.screenWidth, DCHydra.screenHeight);
                }
                else {
                    final int halfW = this.images[4].getWidth();
                    final int halfH = this.images[4].getHeight();
                    graphics.drawImage(this.images[4], DCHydra.screenWidth / 2 - halfW / 2, meterY - halfH, Graphics.TOP | Graphics.LEFT);
                    final int tailW = this.images[5].getWidth();
                    final int tailH = this.images[5].getHeight();
                    graphics.setClip(DCHydra.screenWidth / 2 - tailW / 2, meterY - tailH * (fillPct - 55) / 45, tailW * (fillPct - 55) / 45, tailH * (fillPct - 55) / 45);
                    graphics.drawImage(this.images[5], DCHydra.screenWidth / 2 - tailW / 2, meterY - tailH, Graphics.TOP | Graphics.LEFT);
                    final int indX = DCHydra.screenWidth / 2 - tailW / 2 + tailW * (fillPct - 55) / 45;
                    final int indY = meterY - tailH * (fillPct - 55) / 45;
                    graphics.setClip(indX, indY - this.images[1].getHeight(), this.images[1].getWidth() / 2, this.images[1].getHeight());
                    graphics.drawImage(this.images[1], indX - this.images[1].getWidth() / 2, indY - this.images[1].getHeight(), Graphics.TOP | Graphics.LEFT);
                    graphics.setClip(0, 0, DCHydra.screenWidth, DCHydra.screenHeight);
                }
            }
        }
        else if ((pct > 15 && !this.demoMode) || (this.demoMode && pct > 50)) {
            String hint = Platform.getText(39);
            if (this.lastCorrect) {
                hint = Platform.getText(38);
            }
            final Font hintFont = this.game.largeFont;
            graphics.setColor(15790320);
            graphics.fillRect(DCHydra.screenWidth / 2 - hintFont.stringWidth(hint) / 2 - 8, this.areaHeight / 2 + 4, hintFont.stringWidth(hint) + 16, hintFont.getHeight() + 8);
            graphics.setColor(16711680);
            if (this.lastCorrect) {
                graphics.setColor(65280);
            }
            graphics.drawRect(DCHydra.screenWidth / 2 - hintFont.stringWidth(hint) / 2 - 8, this.areaHeight / 2 + 4, hintFont.stringWidth(hint) + 16, hintFont.getHeight() + 8);
            graphics.setFont(hintFont);
            graphics.drawString(hint, DCHydra.screenWidth / 2, this.areaHeight / 2 + 8, Graphics.TOP | Graphics.HCENTER);
        }
    }
    
    /**
     * Maps the final score to difficulty 0 to 4. Below 2500 gives 0; then each 5000/3 points adds
     * a level. Example: 2500 to 4166 gives 1, 4167 to 5833 gives 2, 5834 to 7499 gives 3, and 7500
     * and up gives 4.
     */
    private static int levelForScore(final int currentScore) {
        if (currentScore < 2500) {
            return 0;
        }
        final int level = (currentScore - 2500) * 3 / 5000 + 1;
        return Math.min(level, 4);
    }
    
    /**
     * keyState 0 is a key event, which is also mapped through Platform.mapKey. keyState 3 carries
     * a soft command whose event value is an id set in setState. The global commands 9, 104 and
     * 103 are checked before the per-state switch.
     */
    public final void onKey(final int event, final int keyState) {
        int action = 0;
        if (keyState == 0) {
            action = Platform.mapKey(event);
        }
        // In demo mode every keyState 0 event is ignored; only the exit event below still acts.
        if (keyState == 0 && this.demoMode) {
            return;
        }
        if (this.demoMode && keyState == 3 && event == 5) {
            this.setState(6);
            this.resetState();
            return;
        }
        // Checked before the line that sets debugDisplay, so a first press only shows the texts
        // and a second press while they show adds a 10000 refill.
        if (DCHydra.allUnlocked && keyState == 0 && action == Canvas.KEY_POUND && this.state == 11 && this.debugDisplay > 0) {
            this.startShake(10000);
        }
        if (DCHydra.allUnlocked && keyState == 0 && action == Canvas.KEY_POUND && this.state == 11) {
            this.debugDisplay = 10;
        }
        // Menu command: costs 500 ms of round time when more than 2000 are left, then opens the
        // pause menu.
        if (keyState == 3 && event == 9) {
            if (this.progress > 2000) {
                this.progress -= 500;
            }
            this.setState(5);
            return;
        }
        // Skip command: same time cost, then an empty entry is evaluated, and evaluateInput
        // replaces state 13 with the real next state.
        if (keyState == 3 && event == 104) {
            if (this.progress > 2000) {
                this.progress -= 500;
            }
            this.setState(13);
            if (this.game.soundOn) {
                Platform.vibrate(1400);
            }
            this.typedText = "";
            this.evaluateInput();
            return;
        }
        // Enters demo mode. chainDuration is static and is tripled on each such event.
        if (keyState == 3 && event == 103) {
            this.setState(10);
            this.demoMode = true;
            this.overlayText = Platform.getText(153);
            this.timedMode = false;
            BaseScreen.chainDuration *= 3;
            return;
        }
        switch (this.state) {
            case 3: {
                if ((keyState == 3 && event == 1) || (keyState == 0 && action == Canvas.KEY_NUM5)) {
                    this.setState(18);
                    this.levelTick = 0;
                    this.totalTick = 0;
                    this.animFrames = null;
                    // The difficulty indexes levelNames, levelDurations, levelTotalTimes and
                    // animImageIds, which all have five entries.
                    this.difficultyLevel = levelForScore(this.score);
                    this.difficultyLevel = Math.min(this.difficultyLevel, BaseScreen.levelNames.length - 1);
                    this.showMessage(Platform.formatText(Platform.getText(163), new String[] { BaseScreen.levelNames[this.difficultyLevel] }), -1);
                    break;
                }
                this.topMenu.handleKey(event, keyState);
                break;
            }
            case 18: {
                if ((keyState == 3 && event == 1) || (keyState == 0 && action == Canvas.KEY_NUM5)) {
                    // State 4 has no case here; the host handles it.
                    this.setState(4);
                    break;
                }
                this.topMenu.handleKey(event, keyState);
                break;
            }
            case 1: {
                this.topMenu.handleKey(event, keyState);
                break;
            }
            case 15: {
                if (keyState == 3 && event == 1) {
                    this.setState(10);
                    break;
                }
                this.topMenu.handleKey(event, keyState);
                break;
            }
            case 19: {
                if (keyState == 3 && event == 2) {
                    this.setState(7);
                    break;
                }
                if (keyState == 3 && event == 7) {
                    this.setState(5);
                    break;
                }
                if (keyState == 0) {
                    this.topMenu.handleKey(event, keyState);
                    break;
                }
                break;
            }
            case 11: {
                // Typing is accepted only until the entry reaches the target length. Any key, even
                // one that yields no digit, refills timeRemaining to msPerChar.
                if (this.state == 11 && this.typedText.length() < this.targetText.length()) {
                    if (this.timedMode && keyState == 0 && (event == -8 || action == Canvas.KEY_STAR)) {
                        this.typedText = "";
                        this.timeRemaining = BaseScreen.msPerChar;
                        break;
                    }
                    this.timeRemaining = BaseScreen.msPerChar;
                    final String digit;
                    if ((digit = this.getTypedDigit(event, keyState, action)).length() == 0) {
                        return;
                    }
                    this.typedText = new StringBuffer().append(this.typedText).append(digit).toString();
                    // A full-length timed entry is judged 200 ms later by the time-out check in
                    // update.
                    if (this.timedMode && this.typedText.length() == this.targetText.length()) {
                        this.timeRemaining = 200;
                    }
                    // In prefixHint mode each correct partial entry pauses for pauseDuration in
                    // state 8.
                    if (this.prefixHint && this.typedText.length() < this.targetText.length() && this.targetText.substring(0, this.typedText.length()).equals(this.typedText)) {
                        this.game.playSound(65668, 1, 2);
                        this.setState(8);
                        this.pauseTimer = BaseScreen.pauseDuration;
                    }
                    // Untimed: each correct digit adds 1 point. A wrong digit is caught by the
                    // prefix check in update.
                    if (!this.timedMode && this.targetText.substring(0, this.typedText.length()).equals(this.typedText)) {
                        ++this.score;
                        this.game.playSound(65668, 1, 2);
                        break;
                    }
                    break;
                }
                break;
            }
            case 5: {
                // With DCHydra.allUnlocked set, the star key here sets the round time to 1500.
                if (DCHydra.allUnlocked && keyState == 0 && action == Canvas.KEY_STAR) {
                    this.progress = 1500;
                }
                // Each matching key advances the sequence; any other key starts it over.
                // Completing it sets DCHydra.allUnlocked.
                if (this.sequenceTimer > 0 && event == this.keySequence[this.sequenceIndex]) {
                    ++this.sequenceIndex;
                    this.sequenceTimer = 1500;
                    if (this.sequenceIndex == this.keySequence.length) {
                        DCHydra.allUnlocked = true;
                        this.game.beginTransition(25);
                        this.game.buildScreen(13);
                        this.game.beginTransition(75);
                        this.game.buildScreen(4);
                        this.game.beginTransition(100);
                        this.bottomMenu.activate();
                        this.sequenceIndex = 0;
                    }
                }
                else {
                    this.sequenceIndex = 0;
                    this.sequenceTimer = 1500;
                }
                this.bottomMenu.handleKey(event, keyState);
                break;
            }
            case 12: {
                if (keyState == 0) {
                    this.topMenu.handleKey(event, keyState);
                    break;
                }
                break;
            }
        }
    }
    
    /**
     * Only keyState 0 yields a digit. Key codes KEY_NUM0..KEY_NUM9 give '0'..'9'. On
     * level ids 5, 1 and 7 four game actions also give 2, 4, 6 and 8. The result still has to pass
     * acceptsInput.
     */
    public final String getTypedDigit(final int keyCode, final int keyState, final int mappedKey) {
        String key = "";
        if (keyState == 0) {
            if (keyCode == Canvas.KEY_NUM0) {
                key = "0";
            }
            else if (keyCode == Canvas.KEY_NUM1) {
                key = "1";
            }
            else if (keyCode == Canvas.KEY_NUM2) {
                key = "2";
            }
            else if (keyCode == Canvas.KEY_NUM3) {
                key = "3";
            }
            else if (keyCode == Canvas.KEY_NUM4) {
                key = "4";
            }
            else if (keyCode == Canvas.KEY_NUM5) {
                key = "5";
            }
            else if (keyCode == Canvas.KEY_NUM6) {
                key = "6";
            }
            else if (keyCode == Canvas.KEY_NUM7) {
                key = "7";
            }
            else if (keyCode == Canvas.KEY_NUM8) {
                key = "8";
            }
            else if (keyCode == Canvas.KEY_NUM9) {
                key = "9";
            }
            else if (DCHydra.itemOrder[DCHydra.selectedIndex] == 5 || DCHydra.itemOrder[DCHydra.selectedIndex] == 1 || DCHydra.itemOrder[DCHydra.selectedIndex] == 7) {
                if (mappedKey == Canvas.KEY_NUM2) {
                    key = "2";
                }
                else if (mappedKey == Canvas.KEY_NUM4) {
                    key = "4";
                }
                else if (mappedKey == Canvas.KEY_NUM6) {
                    key = "6";
                }
                else if (mappedKey == Canvas.KEY_NUM8) {
                    key = "8";
                }
            }
        }
        // The mapped digit still has to pass acceptsInput; otherwise "" is returned, which onKey
        // ignores.
        if (!key.equals("") && this.acceptsInput(key)) {
            return key;
        }
        return "";
    }
    
    /**
     * Not final: an override narrows both keypad input and the characters the demo types.
     */
    public boolean acceptsInput(final String label) {
        return true;
    }
    
    /**
     * Draws one cell of a sprite sheet laid out 5 columns by 2 rows. Example: cellIndex 7 is
     * column 2, row 1.
     */
    public final void drawSpriteCell(final Graphics g, final int cellIndex, final Image sprite, final int x, final int y) {
        g.setClip(x, y, sprite.getWidth() / 5, sprite.getHeight() / 2);
        g.drawImage(sprite, x - cellIndex % 5 * sprite.getWidth() / 5, y - cellIndex / 5 * sprite.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, DCHydra.screenWidth, DCHydra.screenHeight);
    }
    
    /**
     * Builds a decimal value by place: "407" gives 400 + 0 + 7. Characters outside 0 to 9 count as
     * 0 but still take up a place, and an empty string gives 0.
     */
    public static int parseNumber(final String value) {
        int result = 0;
        final int length = value.length();
        final String digits = "0123456789";
        for (int i = 0; i < length; ++i) {
            int digit = 0;
            for (int j = 0; j < 10; ++j) {
                if (digits.charAt(j) == value.charAt(i)) {
                    digit = j;
                }
            }
            for (int p = 0; p < length - i - 1; ++p) {
                digit *= 10;
            }
            result += digit;
        }
        return result;
    }
    
    /**
     * Replaces the top menu's content with a single text item and restarts the icon animation.
     */
    public final void showMessage(final String text, final int iconImageId) {
        this.topMenu.removeAll();
        this.topMenu.addItem(0, 1, text, iconImageId, -1);
        this.drawTick = 0;
    }
    
    /**
     * Draws the top menu centred 80 pixels down, with the animated icon over the top-right corner
     * of the play area.
     */
    public final void drawTopPanel(final Graphics graphics) {
        this.topMenu.draw(graphics, (DCHydra.screenWidth - this.topMenu.width) / 2, 80);
        this.drawAnimatedIcon(graphics, this.originX + this.areaWidth - this.images[9].getWidth() / 2, this.originY);
    }
    
    /**
     * Picks images[9 + seqIndex] from drawTick. From 0 to 1799 it steps through 0 to 5 every 300
     * ms. Until 6899 it cycles 3, 4, 5 (at 1800: 3 + 6 % 3 = 3), then shows 2 until 7199, then
     * toggles 1 and 0 every 1200 ms. It advances by DCHydra.frameTime per call, so the timing
     * follows draw calls.
     */
    public final void drawAnimatedIcon(final Graphics graphics, final int x, final int y) {
        int seqIndex = 0;
        if (this.drawTick < 1800) {
            seqIndex = this.drawTick / 300;
        }
        else if (this.drawTick < 6900) {
            seqIndex = 3 + this.drawTick / 300 % 3;
        }
        else if (this.drawTick < 7200) {
            seqIndex = 2;
        }
        else {
            seqIndex = ((this.drawTick % 2400 < 1200) ? 1 : 0);
        }
        graphics.drawImage(this.images[9 + seqIndex], x, y, Graphics.TOP | Graphics.HCENTER);
        this.drawTick += DCHydra.frameTime;
        this.drawTick %= 300000;
    }
    
    static {
        imageIds = new int[] { 65546, 65556, 65552, 65553, 65554, 65555, 65574, 65617, 65618, 65650, 65651, 65652, 65653, 65654, 65655, 65660 };
        levelDurations = new int[] { 1300, 1100, 900, 800, 700 };
        levelTotalTimes = new int[] { 13000, 9000, 4000, 2000, 1300 };
        animImageIds = new int[][] { { 65593, 65594, 65595, 65596, 65597, 65598 }, { 65599, 65600, 65601, 65602, 65603, 65604 }, { 65611, 65612, 65613, 65614, 65615, 65616 }, { 65587, 65588, 65589, 65590, 65591, 65592 }, { 65605, 65606, 65607, 65608, 65609, 65610 } };
        // Initial values. maxProgress is replaced in each resetState, and chainDuration is tripled
        // each time demo mode starts.
        msPerChar = 2000;
        maxProgress = 0;
        bonusDuration = 4000;
        chainDuration = 2000;
        pauseDuration = 1000;
        shrinkDuration = 1500;
    }
}
