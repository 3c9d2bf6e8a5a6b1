/*
 * Plays the campaign end to end through the Phone helper. Each test starts a new game on The
 * Border from the main menu and steps past the banner and messages to the map. It then drives
 * keys, orders and end of turn, and reads the MIDlet's fields by reflection to check the cursor,
 * selection, combat, the computer's turn, level changes, saves and error screens. The MIDlet is
 * started once for the class and shared, so each test relies on fromMainMenu to go back to the
 * menu and clear saves first. Units are staged with Phone.place and Phone.stats.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

public class CampaignTest {

    static Strategy2 game;

    @BeforeClass
    public static void start() throws Exception {
        game = Phone.startAtMenu();
    }

    @Before
    public void fromMainMenu() throws Exception {
        Phone.mainMenu();
        // Removes every ByteStorage store so no test sees a saved game left by another.
        Phone.deleteSaves();
        // A fresh phone: no unlock code entered and no level unlocked.
        Phone.set("cheatActivated", false);
        Phone.set("maxLevel", 0);
        // Reseeded before every test so the combat numbers asserted below come out the same
        // whatever ran before.
        Strategy2.random = new Random(7);
    }

    @Test
    public void newCampaignShowsBannerAndMessageThenMap() throws Exception {
        Phone.newGame("Campaign", "The Border");
        assertEquals(0, Phone.get("levelIndex"));
        // After loading, the level shows its turn banner; key code 53, the 5 key, moves on to
        // subState 1, where the level's message is typed in line by line before it can be scrolled
        // with 56 and 50.
        Phone.press(53);
        assertEquals(1, game.subState);
        Phone.waitUntil("the message to type in", () -> game.lineIndex >= 1);
        String[] lines = (String[]) Phone.get("messageLines");
        assertTrue(lines.length > 4);
        assertTrue(lines[0].startsWith("Enemy scouts"));
        Phone.press(56, 56);
        assertEquals(1, Phone.get("scrollLine"));
        Phone.press(50);
        assertEquals(0, Phone.get("scrollLine"));
        // On reaching the map the cursor starts on the first player unit, which also becomes
        // hoverUnit.
        Phone.toMap();
        Unit first = Phone.unit(0, 0);
        assertEquals(first.tileX, Phone.get("cursorX"));
        assertEquals(first.tileY, Phone.get("cursorY"));
        assertSame(first, game.hoverUnit);
    }

    @Test
    public void playerMovesTheCursorSelectsMovesAndAttacks() throws Exception {
        Phone.newGame("Campaign", "The Border");
        Phone.toMap();
        // Each row is a key code, then the column and row the cursor must show after it, starting
        // from the first unit at (1, 3); number keys and arrow keys move alike, and keys such as
        // 57 and 51 change the row only on some steps, as the table records.
        int[][] moves = {{54, 2, 3}, {Phone.RIGHT, 3, 3}, {50, 3, 2}, {Phone.UP, 3, 1}, {56, 3, 2},
            {Phone.DOWN, 3, 3}, {52, 2, 3}, {Phone.LEFT, 1, 3}, {57, 2, 3}, {57, 3, 4}, {55, 2, 4}, {49, 1, 4},
            {51, 2, 3}};
        for (int[] move : moves) {
            Phone.press(move[0]);
            assertEquals(move[1], Phone.get("cursorX"));
            assertEquals(move[2], Phone.get("cursorY"));
        }
        // Key 35 steps hoverUnit through the player's units in list order, and key 42 toggles the
        // mini-map, which is on when the level starts.
        Phone.press(35);
        assertSame(Phone.unit(0, 1), game.hoverUnit);
        Phone.press(35);
        assertSame(Phone.unit(0, 2), game.hoverUnit);
        Phone.press(42);
        assertFalse((Boolean) Phone.get("showMiniMap"));
        Phone.press(42);
        assertTrue((Boolean) Phone.get("showMiniMap"));

        // A move over the road onto the hills pays 1 + 1 + 2.
        Unit infantry = Phone.unit(0, 0);
        Phone.cursorTo(1, 3);
        Phone.press(53);
        assertSame(infantry, game.selectedUnit);
        // From (1, 3) the target (3, 1) is reachable for a cost of 4 and sets canAttack; the
        // second 53 confirms, and the move plays out before subState returns to 6.
        Phone.cursorTo(3, 1);
        assertTrue((Boolean) Phone.get("canAttack"));
        assertEquals(4, game.pathCost);
        Phone.press(53);
        Phone.waitUntil("the move to end", () -> game.subState == 6);
        assertEquals(3, infantry.tileX);
        assertEquals(1, infantry.tileY);
        assertEquals(2, infantry.actionPoints);

        // An attack deals damage, the defender strikes back, and a second attack kills it.
        Unit enemy = Phone.unit(1, 0);
        Unit cavalry = Phone.unit(0, 2);
        Unit archers = Phone.unit(0, 1);
        // The enemy is moved to (2, 5) and all rolls are fixed: the archers' attack takes it from
        // 10 to 3 health, its counterattack takes them from 12 to 9, and the attack uses up their
        // action points.
        Phone.place(enemy, 2, 5);
        Phone.stats(archers, 5, 1, 12);
        Phone.stats(cavalry, 5, 1, 12);
        Phone.stats(enemy, 4, 1, 10);
        Phone.order(archers, 2, 5);
        assertEquals(3, enemy.health);
        assertEquals(9, archers.health);
        assertEquals(0, archers.actionPoints);
        assertTrue(enemy.alive);
        // The cavalry's blow ends the last 3 health; the dead enemy is counted in enemiesLost and
        // cleared from the unit grid, and play stays on the map because two enemies remain.
        Phone.order(cavalry, 2, 5);
        assertFalse(enemy.alive);
        assertEquals(1, game.enemiesLost);
        assertNull(game.unitAt(2, 5));
        assertEquals(6, game.subState);
    }

    @Test
    public void endOfTurnLetsTheComputerMoveThenSaves() throws Exception {
        Phone.newGame("Campaign", "The Border");
        Phone.toMap();
        Unit infantry = Phone.unit(0, 0);
        // The infantry moves one tile first so the save checked below holds a moved unit.
        Phone.order(infantry, 2, 3);
        // Key 48 opens the end-turn box, subState 8, and the right soft key closes it again
        // without ending the turn.
        Phone.press(48);
        assertEquals(8, game.subState);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(6, game.subState);
        // Enemy columns before the computer's turn, so each enemy can be seen to have moved toward
        // lower columns.
        int[] before = {Phone.unit(1, 0).tileX, Phone.unit(1, 1).tileX, Phone.unit(1, 2).tileX};
        // Phone.endTurn presses 48 and then the left soft key; the game goes to subState 9 with
        // side 1 while the computer plays.
        Phone.endTurn();
        assertEquals(9, game.subState);
        assertEquals(1, Phone.get("side"));
        Phone.waitUntil("the next turn", () -> game.subState == 5);
        // When the turn banner comes back, activeEnemyIndex has reached the last of the three
        // enemies, side is 0 again and the player's action points are refilled.
        assertEquals(2, Phone.get("activeEnemyIndex"));
        for (int i = 0; i < 3; i++) {
            assertTrue(Phone.unit(1, i).tileX < before[i]);
        }
        assertEquals(0, Phone.get("side"));
        assertEquals(2, Phone.get("turnCount"));
        assertEquals(infantry.maxActionPoints, infantry.actionPoints);
        byte[] save = Phone.save(1);
        // The save in store 1 is 24 + 7 * 6 + 3 = 69 bytes; byte 11 matches turnCount here, and
        // byte 24 holds the first unit's column.
        assertEquals(24 + 7 * 6 + 3, save.length);
        assertEquals(0, save[1]);
        assertEquals(2, save[11]);
        assertEquals(infantry.tileX, save[24]);
    }

    @Test
    public void winningLoadsTheNextLevelAndTheLastReturnsToMenu() throws Exception {
        Phone.newGame("Campaign", "The Border");
        Phone.toMap();
        // Phone.finishOff kills two enemies, leaves the third at (2, 3) with 1 health beside the
        // infantry at (1, 3) and attacks it, so the level is won and subState 1 shows the closing
        // message.
        Phone.finishOff(2, 3);
        assertEquals(1, game.subState);
        assertTrue(((String[]) Phone.get("messageLines"))[0].startsWith("The border is safe"));
        // Two presses of 53 get through the message to the second level; byte 2 of save 1 becomes
        // 1 and the new map uses theme 10.
        Phone.press(53, 53);
        Phone.waitUntil("the next level", () -> game.subState == 5);
        assertEquals(1, Phone.get("levelIndex"));
        assertEquals(10, game.theme);
        assertEquals(1, Phone.save(1)[2]);

        Phone.toMap();
        // Winning the second level shows its message and then returns to the main menu, state 4,
        // instead of loading another level.
        Phone.finishOff(2, 4);
        assertTrue(((String[]) Phone.get("messageLines"))[0].startsWith("The enemy flees"));
        Phone.press(53, 53);
        Phone.at(4);
    }

    @Test
    public void lastEnemyDyingInACounterattackWinsOnTheComputersTurn() throws Exception {
        Phone.newGame("Campaign", "The Border");
        Phone.toMap();
        // Byte 8 of every rule record is set to 1, the value rule 0 carries in RulesTest as an
        // already fired rule, so the level's rules stay out of this turn.
        for (int i = 0; i < game.ruleRecords.length; i++) {
            game.ruleRecords[i][8] = 1;
        }
        Phone.unit(1, 1).die();
        Phone.unit(1, 2).die();
        Unit enemy = Phone.unit(1, 0);
        // The last enemy stands at (3, 3) with attack 3, defence 0 and 1 health, facing an
        // infantry of attack 20 and defence 20; the win comes during the computer's turn, and
        // level 1 loads with theme 10.
        Phone.place(enemy, 3, 3);
        Phone.stats(enemy, 3, 0, 1);
        Phone.stats(Phone.unit(0, 0), 20, 20, 12);
        Phone.endTurn();
        Phone.waitUntil("the next level", () -> game.subState == 5 && (Integer) Phone.get("levelIndex") == 1);
        assertEquals(10, game.theme);
    }

    @Test
    public void levelWithoutEnemiesGoesOnToTheNextTurn() throws Exception {
        Phone.newGame("Campaign", "The Border");
        Phone.toMap();
        // The in-game menu, state 13, holds the game loop while the enemies are removed and the
        // objective is set.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.at(13);
        game.enemies.removeAllElements();
        game.enemyCount = 0;
        // Objective 6 with five required turns leaves turn 1 undecided, so ending a turn with no
        // enemy to move must pass on to turn 2.
        Phone.set("objectiveType", 6);
        Phone.set("requiredTurns", 5);
        Phone.command("No");
        Phone.at(12);
        Phone.endTurn();
        Phone.waitUntil("the next turn", () -> game.subState == 5);
        assertEquals(2, Phone.get("turnCount"));
    }

    @Test
    public void losingEveryUnitReturnsToMenu() throws Exception {
        Phone.newGame("Campaign", "The Border");
        Phone.toMap();
        // With all three player units dead, ending the turn leads to the defeat message; after it
        // the menu shows and byte 2 of save 1 is 0, unlike the 1 written after a win.
        for (int i = 0; i < 3; i++) {
            Phone.unit(0, i).die();
        }
        Phone.endTurn();
        Phone.waitUntil("the defeat message", () -> game.subState == 1);
        assertTrue(((String[]) Phone.get("messageLines"))[0].startsWith("Our army is lost"));
        Phone.press(53, 53);
        Phone.at(4);
        assertEquals(0, Phone.save(1)[2]);
    }

    @Test
    public void continueRestoresTheSavedTurn() throws Exception {
        Phone.newGame("Campaign", "The Border");
        Phone.toMap();
        // One turn is played so the save holds turn 2 and a moved unit, which Continue must bring
        // back exactly.
        Phone.order(Phone.unit(0, 0), 3, 1);
        Phone.endTurn();
        Phone.waitUntil("the next turn", () -> game.subState == 5);
        Phone.toMap();
        String positions = positions();
        Phone.quitAndContinue("Campaign");
        assertEquals(5, game.subState);
        assertEquals(positions, positions());
        assertEquals(2, Phone.get("turnCount"));

        // A new game over a saved one needs the Yes confirmation; afterwards turnCount, byte 11 of
        // the save and the infantry's column are back at their starting values.
        Phone.mainMenu();
        Phone.select("Play");
        Phone.select("Campaign");
        Phone.select("New game");
        Phone.command("Yes");
        Phone.select("The Border");
        Phone.waitUntil("a new level", () -> game.subState == 5);
        assertEquals(1, Phone.get("turnCount"));
        assertEquals(1, Phone.save(1)[11]);
        assertEquals(1, Phone.unit(0, 0).tileX);
    }

    /**
     * Joins column, row, health and alive for the three units of each side, so comparing two
     * strings checks every unit at once.
     */
    private static String positions() {
        StringBuffer text = new StringBuffer();
        for (int side = 0; side < 2; side++) {
            for (int i = 0; i < 3; i++) {
                Unit unit = Phone.unit(side, i);
                text.append(unit.tileX + "," + unit.tileY + "," + unit.health + "," + unit.alive + ";");
            }
        }
        return text.toString();
    }

    @Test
    public void inGameMenuAndPause() throws Exception {
        Phone.newGame("Campaign", "The Border");
        Phone.toMap();
        Phone.press(54);
        Phone.press(Phone.SOFT_RIGHT);
        // The right soft key opens the in-game menu, state 13; No returns to the level, state 12,
        // with the map phase and the cursor column set by 54 unchanged.
        assertEquals(13, game.state);
        assertEquals("Menu", Phone.settled().getTitle());
        assertTrue(Phone.formText().contains("Quit the current game?"));
        Phone.command("No");
        Phone.at(12);
        assertEquals(6, game.subState);
        assertEquals(2, Phone.get("cursorX"));

        ((GameScreen) Phone.settled()).hideNotify();
        // Hiding the screen pauses the game; a 5 press resumes it, and subState remains 6.
        assertTrue(game.paused);
        Phone.press(53);
        assertFalse(game.paused);
        assertEquals(6, game.subState);

        // Yes in the in-game menu quits to the main menu.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.command("Yes");
        Phone.at(4);
    }

    @Test
    public void unlockCodeInTheEndTurnBoxListsEveryLevel() throws Exception {
        Phone.newGame("Campaign", "The Border");
        Phone.toMap();
        // Key 48 opens the end-turn box, and the six keys typed into it set cheatActivated; the
        // level list then offers both campaign levels although maxLevel was set to 0.
        Phone.press(48);
        Phone.press(48, 51, 50, 55, 52, 50);
        assertTrue((Boolean) Phone.get("cheatActivated"));
        Phone.mainMenu();
        Phone.select("Play");
        Phone.select("Campaign");
        Phone.select("New game");
        Phone.command("Yes");
        assertArrayEquals(new String[] {"The Border", "The Desert"}, Phone.rows());
    }

    /** A record store whose space or writes can be made to fail. */
    static class FailingStore extends MemoryRecordStoreManager {
        /**
         * Returned as the free space of any store; lowering it brings up the game's
         * not-enough-storage error.
         */
        int space = 100000;
        /**
         * When set, saveChanges throws, which the game reports as a failed save.
         */
        boolean broken;

        public int getSizeAvailable(RecordStoreImpl store) {
            return space;
        }

        /**
         * Throws when broken is set and otherwise returns without doing anything.
         */
        public void saveChanges(RecordStoreImpl store) {
            if (broken) {
                throw new IllegalStateException("broken");
            }
        }
    }

    @Test
    public void failedSaveShowsTheErrorAndReturnsToMenu() throws Exception {
        // Swaps the emulator's record store manager for the failing one; the finally block
        // installs a new MemoryRecordStoreManager so later tests work against a working store.
        Common host = (Common) MIDletBridge.getMicroEmulator();
        FailingStore store = new FailingStore();
        host.setRecordStoreManager(store);
        try {
            String[] texts = {"There is not enough storage to save the game.", "The game could not be saved."};
            for (int i = 0; i < 2; i++) {
                Phone.newGame("Campaign", "The Border");
                Phone.toMap();
                // Round 0 reports no free space and round 1 makes the write throw; ending the turn
                // saves, which leads to the Save error form, state 16, with the text for that
                // round.
                store.space = i == 0 ? 0 : 100000;
                store.broken = i == 1;
                Phone.endTurn();
                Phone.at(16);
                assertEquals("Save error", Phone.settled().getTitle());
                assertTrue(Phone.formText().contains(texts[i]));
                // Back leads to the main menu, and both fields are reset before the next round
                // starts a new game.
                Phone.command("Back");
                Phone.at(4);
                store.space = 100000;
                store.broken = false;
            }
        } finally {
            host.setRecordStoreManager(new MemoryRecordStoreManager());
        }
    }
}
