/*
 * Checks Platform's helpers one at a time: key mapping, text formatting, that every text number in
 * the game's sources has an entry in the table, and the record store.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Fresh.class)
public class PlatformTest {
    @Test
    public void mapKeyKeepsDigitsStarAndHashAndGivesArrowsAndFireTheirDigits() {
        Play.start();
        for (char key : "0123456789*#".toCharArray()) {
            assertEquals(key, Platform.mapKey(key));
        }
        // A bare Canvas is used only to ask the device for the key codes of the game actions,
        // which must map to 2, 8, 4, 6 and 5; an unknown code maps to 0.
        Canvas device = new Canvas() {
            protected void paint(Graphics g) {
            }
        };
        int[] actions = {Canvas.UP, Canvas.DOWN, Canvas.LEFT, Canvas.RIGHT, Canvas.FIRE};
        String digits = "28465";
        for (int i = 0; i < actions.length; i++) {
            assertEquals(digits.charAt(i), Platform.mapKey(device.getKeyCode(actions[i])));
        }
        assertEquals(0, Platform.mapKey(-99));
    }

    @Test
    public void formatTextPutsEachArgumentInItsPlace() {
        Play.start();
        assertEquals("Ann wins!", Platform.formatText("{0} wins!", new String[] {"Ann"}));
        assertEquals("b, a and b", Platform.formatText("{1}, {0} and {1}", new String[] {"a", "b"}));
        // An argument may be used twice, and an opening brace with no number after it stays as it
        // is.
        assertEquals("1. {x", Platform.formatText("{0}. {x", new String[] {"1"}));
        // The backslash and n stay two characters; only {0} and {1} are replaced.
        assertEquals("Day 3\\n1. 2", Platform.formatText(Platform.getText(26) + "\\n1. {1}", new String[] {"3", "2"}));
    }

    @Test
    public void everyTextTheCodeReadsIsInTheTable() throws Exception {
        Play.start();
        // Group 3 is the second number of a two-number call and group 2 a single, possibly
        // negative one: defineCommand(3,41 checks text 41 and getText(-2 checks -2.
        Pattern read = Pattern.compile("(getText|defineCommand)\\((\\d+,(\\d+)|-?\\d+)");
        for (File source : new File("src/main/java").listFiles()) {
            Matcher m = read.matcher(new String(Files.readAllBytes(source.toPath()), "UTF-8"));
            while (m.find()) {
                String key = m.group(3) != null ? m.group(3) : m.group(2);
                assertNotNull(source.getName() + " reads text " + key, Platform.getText(Integer.parseInt(key)));
            }
        }
        for (int key = 41; key <= 64; key++) {
            assertNotNull("item text " + key, Platform.getText(key));
        }
        assertEquals("blue", Platform.getText(166));
    }

    @Test
    public void aRecordIsWrittenReadBackAndReplaced() {
        // Fresh deletes every record store before each test, so the record starts absent; no
        // Play.start is needed here.
        assertNull(Platform.readRecord("test"));
        Platform.writeRecord("test", new byte[] {1, 2, 3});
        assertArrayEquals(new byte[] {1, 2, 3}, Platform.readRecord("test"));
        Platform.writeRecord("test", new byte[] {4});
        assertArrayEquals(new byte[] {4}, Platform.readRecord("test"));
    }
}
