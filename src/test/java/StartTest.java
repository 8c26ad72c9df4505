import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Fresh.class)
public class StartTest {
    @Test
    public void firstStartReachesTheMainMenu() {
        Play.start();
        assertEquals(0, DCHydra.state);
        Play.command(0);
        assertEquals(1, DCHydra.state);
        Play.command(7);
        assertEquals(2, DCHydra.state);
        Play.key('5');
        Play.key('5');
        Play.frames(60);
        assertEquals(4, DCHydra.state);
        assertEquals(0, DCHydra.screen);
    }
}
