import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.microemu.MIDletBridge;

/**
 * Test helper: starts the MIDlet once in MicroEmulator's headless runner and drives it the way a
 * user does, with keys, list rows and commands on the current screen.
 */
public class Phone {

    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    static Strategy2 game;

    static Strategy2 start() throws Exception {
        if (game != null) {
            return game;
        }
        final String[] args = {"--rms", "memory", "--appclassloader", "system", "--propertiesjad",
            "target/strategy2.jad", "Strategy2"};
        Thread host = new Thread() {
            public void run() {
                org.microemu.app.Headless.main(args);
            }
        };
        host.setDaemon(true);
        host.start();
        long end = System.currentTimeMillis() + 20000;
        while (!(MIDletBridge.getCurrentMIDlet() instanceof Strategy2)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the MIDlet did not start");
            }
            Thread.sleep(20);
        }
        game = (Strategy2) MIDletBridge.getCurrentMIDlet();
        return game;
    }

    /** Starts the MIDlet and skips the title with a key release, as a user does. */
    static Strategy2 startAtMenu() throws Exception {
        start();
        waitUntil("the title", () -> game.state == 1 && get("currentDisplayable") instanceof GameScreen);
        ((GameScreen) get("currentDisplayable")).keyReleased(53);
        at(4);
        return game;
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    /** Also waits for the game to enter its phase: subState is set before the phase's entry code runs. */
    static void waitUntil(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.holds() || (Boolean) get("inTransition")) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " in state " + game.state + "/"
                        + game.subState + " on " + current());
            }
            Thread.sleep(10);
        }
    }

    static Displayable current() {
        return Display.getDisplay(game).getCurrent();
    }

    /**
     * Waits until the MIDlet has entered a screen and shows it: the title, logo, level and
     * loading screens are game screens, all others forms or lists.
     */
    static void at(final int state) throws Exception {
        final boolean gameScreen = state == 1 || state == 2 || state == 12 || state == 14;
        waitUntil("screen " + state, () -> game.state == state
                && get("currentDisplayable") instanceof GameScreen == gameScreen);
        settled();
    }

    /** Waits until the display shows the screen that the MIDlet made current last. */
    static Displayable settled() throws Exception {
        waitUntil("the screen to show", () -> current() == get("currentDisplayable"));
        return current();
    }

    static List list() throws Exception {
        return (List) settled();
    }

    static String[] rows() throws Exception {
        List list = list();
        String[] rows = new String[list.size()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = list.getString(i);
        }
        return rows;
    }

    /** Chooses a row of the current list, as the select key does. */
    static void select(String row) throws Exception {
        List list = list();
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(row)) {
                list.setSelectedIndex(i, true);
                game.commandAction(List.SELECT_COMMAND, list);
                return;
            }
        }
        throw new AssertionError("no row " + row + " in " + java.util.Arrays.asList(rows()));
    }

    /** Fires the command with this label on the current screen. */
    static void command(String label) throws Exception {
        Displayable screen = settled();
        Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
        getCommands.setAccessible(true);
        Vector commands = (Vector) getCommands.invoke(screen);
        for (int i = 0; i < commands.size(); i++) {
            Command c = (Command) commands.elementAt(i);
            if (c.getLabel().equals(label)) {
                game.commandAction(c, screen);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + screen);
    }

    /** The text of every string item of the current form. */
    static String formText() throws Exception {
        Form form = (Form) settled();
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < form.size(); i++) {
            Item item = form.get(i);
            if (item instanceof StringItem) {
                text.append(((StringItem) item).getText()).append('\n');
            }
        }
        return text.toString();
    }

    /** Presses a key in a level and waits until the game loop has taken it. */
    static void press(int key) throws Exception {
        waitUntil("the game to take keys", () -> (Integer) get("keyCode") == 0);
        game.onKeyPressed(key);
        waitUntil("the key to be taken", () -> (Integer) get("keyCode") == 0);
        Thread.sleep(60);
    }

    static void press(int... keys) throws Exception {
        for (int key : keys) {
            press(key);
        }
    }

    /** From the main menu, starts a new game on a level of the campaign or the two-player list. */
    static void newGame(String mode, String level) throws Exception {
        at(4);
        select("Play");
        select(mode);
        select("New game");
        if (game.state != 22 && game.state != 25) {
            command("Yes");
        }
        select(level);
        waitUntil("the turn banner", () -> game.subState == 5 || game.subState == 1002);
    }

    /** Quits a level through the in-game menu's Yes, then continues its saved game from the menu. */
    static void quitAndContinue(String mode) throws Exception {
        press(SOFT_RIGHT);
        command("Yes");
        at(4);
        select("Play");
        select(mode);
        org.junit.Assert.assertArrayEquals(new String[] {"Continue", "New game"}, rows());
        select("Continue");
        waitUntil("the saved game", () -> game.subState == 5 || game.subState == 1002);
    }

    /** Goes on from the turn banner through the level's messages to the map. */
    static void toMap() throws Exception {
        while (game.subState != 6 && game.subState != 1003) {
            press(48 + 5);
        }
    }

    /** Back to the main menu through the in-game menu's Yes, or the menu command anywhere else. */
    static void mainMenu() throws Exception {
        if (game.state != 4) {
            game.onCommand(9, false);
        }
        at(4);
    }

    static Unit unit(int side, int index) {
        return (Unit) (side == 0 ? game.units : game.enemies).elementAt(index);
    }

    /** Sets a unit down on another tile, to stage a fight. */
    static void place(Unit unit, int x, int y) {
        game.unitGrid[unit.tileY][unit.tileX] = null;
        unit.tileX = x;
        unit.tileY = y;
        game.unitGrid[y][x] = unit;
        unit.render();
    }

    /** Sets a unit's rolls to fixed values. */
    static void stats(Unit unit, int attack, int defense, int health) {
        unit.attackMin = unit.attackMax = attack;
        unit.defenseMin = unit.defenseMax = defense;
        unit.health = health;
    }

    static byte[] save(int slot) throws Exception {
        javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("ByteStorage"
                + slot, false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        return data;
    }

    static boolean hasSave(int slot) throws Exception {
        String[] stores = javax.microedition.rms.RecordStore.listRecordStores();
        return stores != null && java.util.Arrays.asList(stores).contains("ByteStorage" + slot);
    }

    static void deleteSaves() throws Exception {
        String[] stores = javax.microedition.rms.RecordStore.listRecordStores();
        for (int i = 0; stores != null && i < stores.length; i++) {
            if (stores[i].startsWith("ByteStorage")) {
                javax.microedition.rms.RecordStore.deleteRecordStore(stores[i]);
            }
        }
    }

    /** Moves the cursor to a tile with the arrow keys. */
    static void cursorTo(int x, int y) throws Exception {
        while ((Integer) get("cursorX") != x) {
            press((Integer) get("cursorX") < x ? RIGHT : LEFT);
        }
        while ((Integer) get("cursorY") != y) {
            press((Integer) get("cursorY") < y ? DOWN : UP);
        }
    }

    /** Selects the unit at its tile, points at a tile and confirms, then waits for the move. */
    static void order(Unit unit, int x, int y) throws Exception {
        cursorTo(unit.tileX, unit.tileY);
        press(53);
        cursorTo(x, y);
        press(53);
        waitUntil("the move to end", () -> game.subState == 6 || game.subState == 1003 || game.state != 12
                || game.subState == 1007 || game.subState == 1 || game.subState == 5);
    }

    /** Leaves one enemy, with 1 health and no defence, on a tile and sends the first unit at it. */
    static void finishOff(int x, int y) throws Exception {
        unit(1, 1).die();
        unit(1, 2).die();
        Unit last = unit(1, 0);
        place(last, x, y);
        stats(last, 0, 0, 1);
        order(unit(0, 0), x, y);
    }

    static void endTurn() throws Exception {
        press(48, SOFT_LEFT);
    }

    static Object get(String name) throws Exception {
        return field(name).get(game);
    }

    static void set(String name, Object value) throws Exception {
        field(name).set(game, value);
    }

    private static Field field(String name) throws Exception {
        Field f = Strategy2.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static String getString(int id) {
        return Strategy2.getString(id);
    }
}
