/*
 * Starts the MIDlet at its menu, chooses Exit and waits until the emulator no longer holds this
 * MIDlet as current.
 */
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void exitDestroysTheMidlet() throws Exception {
        final Strategy2 game = Phone.startAtMenu();
        Phone.select("Exit");
        Phone.waitUntil("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != game);
        assertNotSame(game, MIDletBridge.getCurrentMIDlet());
    }
}
