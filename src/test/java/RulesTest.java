/*
 * Checks the game's rules directly on a loaded campaign level: how each objective type decides the
 * level, when level rules trigger, path finding and combat. The level is loaded once and left in
 * the in-game menu, state 13, so the game loop is held while tests change fields and call private
 * methods through reflection. Before each test every unit is made alive and put back on a fixed
 * tile, and the loss counters, active lists, mode, side and turn are reset, since all tests share
 * one game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules that play rests on, checked on a loaded campaign level while the in-game menu holds
 * the game loop.
 */
public class RulesTest {

    static Strategy2 game;

    @BeforeClass
    public static void loadLevel() throws Exception {
        game = Phone.startAtMenu();
        Phone.newGame("Campaign", "The Border");
        Phone.toMap();
        Phone.press(Phone.SOFT_RIGHT);
        Phone.at(13);
    }

    @Before
    public void everyUnitAliveAtStart() throws Exception {
        for (int side = 0; side < 2; side++) {
            for (int i = 0; i < 3; i++) {
                Unit unit = Phone.unit(side, i);
                unit.alive = true;
                unit.rotation = 1;
                // Player units stand in column 1 and enemies in column 9, on rows 2, 4 and 6, all
                // with rotation 1.
                Phone.place(unit, side == 0 ? 1 : 9, 2 + 2 * i);
            }
        }
        game.unitsLost = game.enemiesLost = game.doneUnits = 0;
        game.activeUnits.removeAllElements();
        game.activeEnemies.removeAllElements();
        Phone.set("levelMode", 0);
        Phone.set("side", 0);
        Phone.set("turnCount", 1);
    }

    /**
     * Invokes a private method of the MIDlet that takes no arguments, by name, and returns its
     * result.
     */
    static Object call(String name) throws Exception {
        Method method = Strategy2.class.getDeclaredMethod(name);
        method.setAccessible(true);
        return method.invoke(game);
    }

    /**
     * Runs computeWinState and returns winState: -1 while undecided, 0 when side 0 wins, 1 when it
     * loses and 2 for a tie, as the two-player checks show.
     */
    static int win() throws Exception {
        call("computeWinState");
        return (Integer) Phone.get("winState");
    }

    /**
     * Puts the one value into every objective field so each type reads it, and sets the zone to
     * columns 0 to 2 over rows 0 to 9, which holds the player's column 1 but not the enemies'
     * column 9.
     */
    static void objective(int type, int value) throws Exception {
        Phone.set("objectiveType", type);
        Phone.set("objectiveValue", value);
        Phone.set("requiredCount", value);
        Phone.set("requiredTurns", value);
        Phone.set("requiredSurvivors", value);
        Phone.set("zoneX1", 0);
        Phone.set("zoneY1", 0);
        Phone.set("zoneX2", 2);
        Phone.set("zoneY2", 9);
    }

    /**
     * Marks the unit dead and raises the matching loss counter by hand, leaving it on the grid.
     */
    static void lose(int side, int index) {
        Phone.unit(side, index).alive = false;
        if (side == 0) {
            game.unitsLost++;
        } else {
            game.enemiesLost++;
        }
    }

    @Test
    public void objectivesDecideTheLevel() throws Exception {
        // Type 0 is won only once all three enemies are lost; type 1 with value 2 once two are.
        objective(0, 0);
        assertEquals(-1, win());
        lose(1, 0);
        lose(1, 1);
        assertEquals(-1, win());
        lose(1, 2);
        assertEquals(0, win());

        everyUnitAliveAtStart();
        objective(1, 2);
        lose(1, 0);
        assertEquals(-1, win());
        lose(1, 2);
        assertEquals(0, win());

        everyUnitAliveAtStart();
        // Type 2 is won when the enemy put into activeEnemies dies.
        objective(2, 0);
        game.activeEnemies.addElement(Phone.unit(1, 1));
        assertEquals(-1, win());
        lose(1, 1);
        assertEquals(0, win());

        everyUnitAliveAtStart();
        // Type 3 is won while every unit is in the zone; one unit outside leaves it open, and a
        // player loss makes it lost.
        objective(3, 0);
        assertEquals(0, win());
        Phone.place(Phone.unit(0, 1), 5, 4);
        assertEquals(-1, win());
        lose(0, 2);
        assertEquals(1, win());

        everyUnitAliveAtStart();
        // Type 4 with value 2 needs two units in the zone: one inside is open, two win, and with
        // two of three lost it becomes a loss.
        objective(4, 2);
        Phone.place(Phone.unit(0, 0), 5, 2);
        Phone.place(Phone.unit(0, 1), 5, 4);
        assertEquals(-1, win());
        Phone.place(Phone.unit(0, 1), 2, 4);
        assertEquals(0, win());
        lose(0, 1);
        lose(0, 2);
        assertEquals(1, win());

        everyUnitAliveAtStart();
        // Type 5 follows the unit in activeUnits: outside the zone it is open, inside won, dead
        // lost.
        objective(5, 0);
        game.activeUnits.addElement(Phone.unit(0, 0));
        Phone.place(Phone.unit(0, 0), 5, 2);
        assertEquals(-1, win());
        Phone.place(Phone.unit(0, 0), 2, 2);
        assertEquals(0, win());
        lose(0, 0);
        assertEquals(1, win());

        // With turnCount 3, types 6 to 8 are open on side 0's move and won on side 1's; losing the
        // active unit loses types 6 and 8, while type 7 is lost only when a second loss leaves
        // fewer survivors than the 2 required.
        for (int type = 6; type <= 8; type++) {
            everyUnitAliveAtStart();
            objective(type, 3);
            Phone.set("requiredSurvivors", 2);
            game.activeUnits.addElement(Phone.unit(0, 2));
            Phone.set("turnCount", 3);
            assertEquals(-1, win());
            Phone.set("side", 1);
            assertEquals(0, win());
            lose(0, 2);
            if (type == 7) {
                assertEquals(0, win());
                lose(0, 1);
            }
            assertEquals(1, win());
        }

        // Losing the first unit of rotation 0 loses whatever else holds, as does losing all.
        everyUnitAliveAtStart();
        // All three enemies die here, which alone wins under type 0, yet the result is 1.
        objective(0, 0);
        Phone.unit(0, 1).rotation = 0;
        lose(1, 0);
        lose(1, 1);
        lose(1, 2);
        lose(0, 1);
        assertEquals(1, win());
        everyUnitAliveAtStart();
        objective(1, 3);
        lose(0, 0);
        lose(0, 1);
        lose(0, 2);
        assertEquals(1, win());

        // Two-player levels: wiping out a side wins, both at once ties.
        everyUnitAliveAtStart();
        // With levelMode 1 the result follows the loss counters: enemies all lost wins, both sides
        // lost ties, only the player's lost loses.
        Phone.set("levelMode", 1);
        assertEquals(-1, win());
        game.enemiesLost = 3;
        assertEquals(0, win());
        game.unitsLost = 3;
        assertEquals(2, win());
        game.enemiesLost = 0;
        assertEquals(1, win());
    }

    /** Tests rule 1, whose links follow those of a rule 0 that has fired. */
    static boolean fires(int flags, int count, int turn, int... linked) throws Exception {
        // Rule 0 is built with byte 8 set and one link; rule 1 gets the flags, the count in byte
        // 1, the bounds 0, 0, 2, 9 in bytes 2 to 5 and the turn in byte 7, so each call tests
        // fresh records.
        game.ruleRecords = new byte[][] {{0x41, 0, 0, 0, 0, 0, 0, 0, 1},
            {(byte) flags, (byte) count, 0, 0, 2, 9, 0, (byte) turn, 0}};
        // Each link row pairs a rule index with a value: one row for rule 0 and one for each value
        // passed to rule 1.
        game.ruleLinks = new byte[linked.length + 1][];
        game.ruleLinks[0] = new byte[] {0, 5};
        for (int i = 0; i < linked.length; i++) {
            game.ruleLinks[i + 1] = new byte[] {1, (byte) linked[i]};
        }
        return (Boolean) call("triggerRule");
    }

    @Test
    public void ruleConditionsFireOnce() throws Exception {
        Phone.set("winState", -1);
        // With no enemy lost, the loss conditions do not fire; after one loss a count of 1 fires,
        // and a second triggerRule on the same records returns false.
        assertFalse(fires(0x11, 0, 0));
        assertFalse(fires(0x21, 1, 0));
        assertFalse(fires(0x21, 100, 0));
        lose(1, 0);
        assertTrue(fires(0x21, 1, 0));
        assertFalse((Boolean) call("triggerRule"));
        // Flags 0x41 fire with link 4 alone but not with links 4 and 5, rule 0 holding link 5.
        assertFalse(fires(0x41, 0, 0, 4, 5));
        assertTrue(fires(0x41, 0, 0, 4));
        // With winState 1 even a count of 100 fires.
        Phone.set("winState", 1);
        assertTrue(fires(0x21, 100, 0));
        Phone.set("winState", -1);

        // Zone conditions: the zone holds columns 0 to 2.
        assertTrue(fires(0x12, 0, 0));
        Phone.place(Phone.unit(0, 2), 5, 6);
        assertFalse(fires(0x12, 0, 0));
        assertTrue(fires(0x22, 2, 0));
        assertFalse(fires(0x22, 3, 0));
        assertTrue(fires(0x42, 0, 0, 1, 2));
        assertFalse(fires(0x42, 0, 0, 1, 3));

        // Player and turn conditions.
        assertTrue(fires(0x14, 0, 1));
        assertFalse(fires(0x14, 0, 2));
        game.doneUnits = 1;
        assertFalse(fires(0x14, 0, 1));
        assertTrue(fires(0x24, 3, 1));
        lose(0, 0);
        assertFalse(fires(0x24, 3, 1));
        // With the first unit lost, 0x44 fires with links 2 and 3 but not 1 and 2.
        assertTrue(fires(0x44, 0, 1, 2, 3));
        assertFalse(fires(0x44, 0, 1, 1, 2));
    }

    @Test
    public void pathsAvoidBlockedTilesAndPreferCheapOnes() throws Exception {
        // Water covers (6..7, 5..6) on this map and cannot be entered on foot.
        Unit unit = Phone.unit(0, 0);
        Phone.place(unit, 5, 5);
        // From (5, 5) the water tile (6, 5) gives pathStatus 2 and no path, while (8, 5) beyond it
        // is reached with status 1.
        game.findPath(unit, 6, 5);
        assertEquals(2, game.pathStatus);
        game.findPath(unit, 8, 5);
        assertEquals(1, game.pathStatus);
        // pathXY holds column and row pairs for pathLength steps; no step may be water, their
        // summed getMoveCost must equal pathCost, and the last step lands in column 8.
        int cost = 0;
        for (int i = 0; i < game.pathLength * 2; i += 2) {
            int x = game.pathXY[i], y = game.pathXY[i + 1];
            assertTrue(game.tileMap[y][x] != 6);
            cost += game.getMoveCost(unit, x, y);
        }
        assertEquals(cost, game.pathCost);
        assertEquals(8, game.pathXY[game.pathLength * 2 - 2]);

        // Along the road rather than over the hills beside it.
        Phone.place(unit, 2, 2);
        // From (2, 2) to (5, 1) the cheapest path costs 4.
        game.findPath(unit, 5, 1);
        assertEquals(4, game.pathCost);
        // A unit of the same side blocks its tile; an enemy on the target is attacked, not paid.
        Phone.place(Phone.unit(0, 1), 3, 2);
        game.findPath(unit, 3, 2);
        assertEquals(2, game.pathStatus);
        Phone.place(Phone.unit(1, 0), 3, 3);
        game.findPath(unit, 3, 3);
        assertEquals(1, game.pathStatus);
        assertEquals(0, game.pathCost);
        // For this one-step attack, countPathWithin gives 1 with a limit of 1 and 0 with a limit
        // of 0.
        assertEquals(1, game.countPathWithin(unit, 1));
        assertEquals(0, game.countPathWithin(unit, 0));
    }

    @Test
    public void attacksScaleWithActionPointsAndDrawCounterattacks() throws Exception {
        Unit attacker = Phone.unit(0, 0);
        Unit defender = Phone.unit(1, 0);
        Phone.place(attacker, 2, 2);
        Phone.place(defender, 2, 3);
        // At full action points the blow takes the defender from 20 to 13 and the counterattack
        // the attacker from 12 to 9, using up all action points; at 0 action points a blow does
        // only 5, while the counter still does 3.
        Phone.stats(attacker, 5, 1, 12);
        Phone.stats(defender, 4, 1, 20);
        attacker.actionPoints = attacker.maxActionPoints;
        attacker.attackUnit(defender);
        assertEquals(13, defender.health);
        assertEquals(9, attacker.health);
        assertEquals(0, attacker.actionPoints);
        attacker.attackUnit(defender);
        assertEquals(8, defender.health);
        assertEquals(6, attacker.health);

        // A weak blow does no damage, and a unit that runs out of health dies.
        Phone.stats(defender, 4, 9, 8);
        attacker.attackUnit(defender);
        assertEquals(8, defender.health);
        Phone.stats(attacker, 5, 1, 1);
        Phone.stats(defender, 40, 1, 8);
        attacker.attackUnit(defender);
        assertFalse(attacker.alive);

        // A ranged unit firing from afar draws no counterattack; next to its target it does.
        attacker.alive = true;
        Phone.stats(attacker, 5, 1, 12);
        Phone.stats(defender, 4, 1, 20);
        // With moveType 0 and three rows between the units no counterattack comes back; one row
        // apart it takes 3, and moveType is set back to 1 afterwards.
        attacker.moveType = 0;
        Phone.place(attacker, 2, 6);
        attacker.attackUnit(defender);
        assertEquals(12, attacker.health);
        Phone.place(attacker, 2, 4);
        attacker.attackUnit(defender);
        assertEquals(9, attacker.health);
        attacker.moveType = 1;
    }
}
