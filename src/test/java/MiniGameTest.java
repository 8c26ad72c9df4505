import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * One practice round of each game, through DCHydra: a right answer scores, a wrong one does not,
 * the round ends when its time runs out and its score reaches the practice best scores.
 */
@RunWith(Fresh.class)
public class MiniGameTest {
    /**
     * Answers right, then wrong (with the first of wrongKeys that is not the answer's first
     * character), and returns the score after each; the round ends with a right answer.
     */
    private static int[] playRound(int position, String wrongKeys) {
        Play.toMainMenu();
        BaseScreen round = Play.startGame(position, 0);
        Play.answer();
        int right = round.score;
        Play.untilState(11);
        Play.key(wrongKey(round, wrongKeys));
        int wrong = round.score;
        int score = Play.finishRound();
        assertEquals(DCHydra.scaleValue(wrong + right), score);
        int[][] best = (int[][]) Play.field(DCHydra.class, "itemScores");
        assertEquals(score, best[position][0]);
        assertEquals(25, DCHydra.screen);
        assertEquals(5, DCHydra.screens[25].returnScreen);
        return new int[] {right, wrong};
    }

    private static char wrongKey(BaseScreen round, String wrongKeys) {
        return wrongKeys.charAt(round.targetText.charAt(0) == wrongKeys.charAt(0) ? 1 : 0);
    }

    @Test
    public void colorRowNamesTheColourNoPartOfTheBarUses() {
        int[] scores = playRound(3, "24");
        assertEquals(11, scores[0]);
        assertEquals(6, scores[1]);
    }

    @Test
    public void raceGameScoresEachRightDigitAndTheWholeNumber() {
        int[] scores = playRound(4, "01");
        assertEquals(13, scores[0]);
        assertEquals(8, scores[1]);
    }

    @Test
    public void targetGameAnswersWithTheTargetCellsKey() {
        int[] scores = playRound(5, "51");
        assertEquals(11, scores[0]);
        assertEquals(6, scores[1]);
    }
}
