/*
 * Starts the game and steps through its startup screens, reading private fields through Phone.get.
 * It checks for image 27 at the title state, then waits at state 2 for image 28, because the state
 * changes before that image loads. State 4 must show the main menu list.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest {

    @Test
    public void showsTitleThenLogoThenMainMenu() throws Exception {
        Strategy2 game = Phone.start();
        Phone.waitUntil("the title", () -> game.state == 1 && Phone.get("currentDisplayable") instanceof GameScreen);
        assertNotNull(((Image[]) Phone.get("images"))[27]);
        Phone.at(2);
        // The state changes before the logo screen has loaded its image.
        Phone.waitUntil("the logo image", () -> ((Image[]) Phone.get("images"))[28] != null);
        assertTrue(Phone.get("currentDisplayable") instanceof GameScreen);
        // At state 4 the displayable is a list whose title and five rows are compared exactly.
        Phone.at(4);
        assertEquals("Strategy2", Phone.list().getTitle());
        assertArrayEquals(new String[] {"Play", "Options", "Help", "About", "Exit"}, Phone.rows());
    }
}
