/*
 * Exercises Dispatcher directly on five-slot 176x176 panels: slot replacement, focus movement,
 * one-shot events, fire on panels that are not lists, and text wrapping.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Font;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Fresh.class)
public class DispatcherTest {
    private static Dispatcher panel(int kind) {
        // Sets the game up first, as handleKey maps keys through the Platform canvas.
        Play.toMainMenu();
        Dispatcher panel = new Dispatcher();
        panel.setArea(kind, 5, 176, 176, 0, 0);
        return panel;
    }

    @Test
    public void anItemReplacesWhatItsSlotHeld() {
        Dispatcher list = panel(0);
        list.addItem(1, 0, "first", -1, 7);
        list.addItem(1, 0, "second", -1, 8);
        list.refresh();
        assertArrayEquals(new String[] {null, "second", null, null, null}, Play.texts(list));
        list.handleKey('5', 0);
        assertArrayEquals(new int[] {1, 8}, list.tick(0));
        list.removeAll();
        list.addItem(0, 1, "text", -1, 100);
        // No slot holds an entry now, so the search over slots 2, 3, 4 and 0 finds none and the
        // focus stays on slot 1.
        list.handleKey('8', 0);
        assertEquals(1, list.chosen);
    }

    @Test
    public void focusSkipsEmptySlotsAndWraps() {
        Dispatcher list = panel(0);
        list.addItem(1, 0, "a", -1, 11);
        list.addItem(3, 0, "b", -1, 13);
        list.refresh();
        assertEquals(1, list.chosen);
        list.handleKey('8', 0);
        assertEquals(3, list.chosen);
        list.handleKey('8', 0);
        assertEquals(1, list.chosen);
        // Moving up from slot 1 wraps: slots 0 and 4 are empty, so ((1 - 3) % 5 + 5) % 5 = 3 is
        // chosen.
        list.handleKey('2', 0);
        assertEquals(3, list.chosen);
        list.setChosen(1);
        list.refresh();
        assertEquals(1, list.chosen);
    }

    @Test
    public void eachEventIsTakenOnce() {
        Dispatcher list = panel(0);
        list.addItem(2, 0, "a", -1, 12);
        list.refresh();
        assertNull(list.tick(0));
        list.handleKey(0, 3);
        assertArrayEquals(new int[] {1, 12}, list.tick(0));
        assertNull(list.tick(0));
        list.handleKey(5, 3);
        assertArrayEquals(new int[] {0, 5}, list.tick(0));
        // The 7 key has no action on a list, so no event is set.
        list.handleKey('7', 0);
        assertNull(list.tick(0));
    }

    @Test
    public void fireActsAsTheLeftSoftCommandOutsideLists() {
        Dispatcher message = panel(2);
        message.handleKey('5', 0);
        assertArrayEquals(new int[] {0, 1}, message.tick(0));
        message.setMark(2, 0);
        message.handleKey('5', 0);
        assertArrayEquals(new int[] {0, 2}, message.tick(0));
        Dispatcher text = panel(1);
        // A text panel has no left mark, so fire sets no event; soft command 0 still passes
        // through as {0, 0}.
        text.handleKey('5', 0);
        assertNull(text.tick(0));
        text.handleKey(0, 3);
        assertArrayEquals(new int[] {0, 0}, text.tick(0));
    }

    @Test
    public void wrapTextBreaksAtTheWidthAndAtBackslashN() {
        Play.start();
        Font font = Font.getDefaultFont();
        String[] lines = Dispatcher.wrapText("one two\\nthree", font, 1000);
        assertArrayEquals(new String[] {"one two", "three"}, lines);
        // One pixel short of the whole width, the second word goes to its own line.
        lines = Dispatcher.wrapText("one two", font, font.stringWidth("one two") - 1);
        assertArrayEquals(new String[] {"one", "two"}, lines);
        // A break at the start yields an empty first line.
        assertArrayEquals(new String[] {"", "1"}, Dispatcher.wrapText("\\n1", font, 100));
    }
}
