/*
 * Plays a two-player level over two turns, checking that the side, cursor and unit positions carry
 * over. It then saves to slot 2, quits, continues, and wins. The win is expected to delete that
 * save.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class TwoPlayerTest {

    @Test
    public void playersTakeTurnsSaveContinueAndWin() throws Exception {
        final Strategy2 game = Phone.startAtMenu();
        // After a campaign level, whose event rules the two-player level does not keep.
        Phone.newGame("Campaign", "The Border");
        Phone.mainMenu();
        Phone.newGame("Two players", "Winter Field");
        assertEquals(1002, game.subState);
        assertEquals(0, Phone.get("side"));
        Phone.toMap();
        Phone.order(Phone.unit(0, 0), 3, 3);
        Phone.endTurn();
        Phone.waitUntil("the second player's banner", () -> game.subState == 1002);
        assertEquals(1, Phone.get("side"));
        Unit second = Phone.unit(1, 0);
        // At the start of its turn, the cursor is placed on the second player's first unit.
        assertEquals(second.tileX, Phone.get("cursorX"));
        assertEquals(second.tileY, Phone.get("cursorY"));
        Phone.toMap();
        Phone.order(second, 8, 3);
        assertEquals(8, second.tileX);
        Phone.endTurn();
        Phone.waitUntil("the first player's banner", () -> game.subState == 1002);
        assertEquals(0, Phone.get("side"));
        assertEquals(3, Phone.get("cursorX"));
        byte[] save = Phone.save(2);
        // The save has 24 fixed bytes plus 7 per unit; for example, two units on each side give 24
        // + 28 = 52 bytes.
        assertEquals(24 + 7 * (game.unitCount + game.enemyCount), save.length);
        assertEquals(3, save[11]);

        Phone.toMap();
        Phone.quitAndContinue("Two players");
        assertEquals(1002, game.subState);
        assertEquals(3, Phone.unit(0, 0).tileX);
        assertEquals(8, Phone.unit(1, 0).tileX);
        // After continuing, turnCount is 3: two turns have ended since the first player's first
        // turn.
        assertEquals(3, Phone.get("turnCount"));

        Phone.toMap();
        Phone.finishOff(4, 3);
        Phone.waitUntil("the result", () -> game.subState == 1007);
        assertEquals(0, Phone.get("winState"));
        // Winning removes the two-player save from slot 2.
        assertFalse(Phone.hasSave(2));
        Phone.press(48);
        Phone.at(4);
    }
}
