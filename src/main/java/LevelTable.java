/**
 * Per-game settings, indexed by item id: the round time, the bonus time, the demo's typing delays
 * (before the first letter and between letters), the score factor (9 is neutral), the right answers
 * in a row that add time, and whether the demo flashes the keypad.
 */
public final class LevelTable {
    public static final int[] timeLimits = {60000, 60000, 60000, 60000, 60000, 60000, 60000, 60000, 60000, 60000, 60000, 60000};
    public static final int[] bonusTimes = {4000, 4000, 4000, 4000, 4000, 4000, 4000, 4000, 4000, 4000, 4000, 4000};
    public static final int[] firstLetterDelays = {800, 800, 800, 800, 800, 800, 800, 800, 800, 800, 800, 800};
    public static final int[] letterDelays = {500, 500, 500, 500, 500, 500, 500, 500, 500, 500, 500, 500};
    public static final int[] scoreFactors = {9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9};
    public static final int[] comboThresholds = {5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5};
    public static final boolean[] showKeypad = {true, true, true, true, true, true, true, true, true, true, true, true};
}
