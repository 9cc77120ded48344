/*
 * Checks that the game opens on its canvas showing the splash without soft-key commands, and that
 * one key press reaches the main menu.
 */
package zalvenor;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class StartTest extends GameTest {
    @Test
    public void splashThenAKeyOpensTheMainMenu() {
        assertSame(screen, current());
        assertEquals(2, menu().state);
        assertTrue(commands(screen).isEmpty());
        key(Canvas.KEY_NUM5);
        waitForMainMenu();
    }
}
