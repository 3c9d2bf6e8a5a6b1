/*
 * Checks the main menu screens: skipping the title, the options form and its stored values, the
 * help and about forms, and the Play lists with and without saved games. The MIDlet is started
 * once, past the title by a key release, and each test begins at the main menu with every save
 * removed. Screens are matched by the MIDlet's state number through Phone.at, and saves are staged
 * by writing records straight into the ByteStorage stores.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.util.MemoryRecordStoreManager;

public class MenuTest {

    static Strategy2 game;
    /**
     * State stack captured right after the title is skipped, before any test can change it.
     */
    static String stackAfterSkip;

    @BeforeClass
    public static void startAtMenu() throws Exception {
        game = Phone.startAtMenu();
        stackAfterSkip = Phone.get("stateStack").toString();
    }

    @Before
    public void backToMainMenu() throws Exception {
        Phone.mainMenu();
        Phone.deleteSaves();
    }

    @Test
    public void keyReleaseOnTitleSkipsTheLogo() {
        // After the key release on the title, the stack holds only state 1.
        assertEquals("[1]", stackAfterSkip);
    }

    @Test
    public void optionsAreStoredAndShownAgain() throws Exception {
        Phone.select("Options");
        Form form = (Form) Phone.settled();
        assertEquals("Options", form.getTitle());
        ChoiceGroup sound = (ChoiceGroup) form.get(0);
        ChoiceGroup vibration = (ChoiceGroup) form.get(1);
        assertEquals("Sound", sound.getLabel());
        assertEquals("Sound effects", sound.getString(0));
        // Sound row 1 with vibration on is stored in soundOptions as false, true, true once Back
        // leaves the form.
        sound.setSelectedIndex(1, true);
        vibration.setSelectedIndex(0, true);
        Phone.command("Back");
        Phone.at(4);
        assertArrayEquals(new boolean[] {false, true, true}, Strategy2.soundOptions);

        // Reopening the form shows the stored choices; sound row 2 and vibration off are then
        // chosen and stored.
        Phone.select("Options");
        form = (Form) Phone.settled();
        assertEquals(1, ((ChoiceGroup) form.get(0)).getSelectedIndex());
        assertTrue(((ChoiceGroup) form.get(1)).isSelected(0));
        ((ChoiceGroup) form.get(0)).setSelectedIndex(2, true);
        ((ChoiceGroup) form.get(1)).setSelectedIndex(0, false);
        Phone.command("Back");
        Phone.at(4);

        // A new start reads the same record store.
        Strategy2.soundOptions = null;
        // Clearing soundOptions and constructing a second MIDlet shows the values are read back
        // from the record store: all three flags false for the second choice.
        new Strategy2();
        assertArrayEquals(new boolean[] {false, false, false}, Strategy2.soundOptions);

        // A first write of the options whose record fits, but not twice over, shows the error and
        // keeps the saved game.
        Common host = (Common) MIDletBridge.getMicroEmulator();
        CampaignTest.FailingStore full = new CampaignTest.FailingStore();
        host.setRecordStoreManager(full);
        try {
            // The save record is written while space is plentiful; only then is free space cut to
            // 5, so the options write is the one that fails.
            RecordStore store = RecordStore.openRecordStore("ByteStorage1", true);
            store.addRecord(new byte[] {0, 1, 0}, 0, 3);
            store.closeRecordStore();
            full.space = 5;
            Phone.select("Options");
            Phone.command("Back");
            // The failed options write leads to the save error form, state 16, while store 1 still
            // exists.
            Phone.at(16);
            assertTrue(Phone.formText().contains("There is not enough storage"));
            assertTrue(Phone.hasSave(1));
        } finally {
            host.setRecordStoreManager(new MemoryRecordStoreManager());
        }
    }

    @Test
    public void helpScreensOpenThroughTheLoadingScreen() throws Exception {
        // Title of each help screen and a piece of text its form must contain.
        String[][] screens = {{"Strategy2", "A turn-based strategy game"}, {"Instructions", "press 5 to select it"},
            {"Units", "Cavalry: fast on open ground."}, {"Commands", "0, Left soft key:\nEnd turn menu"}};
        Phone.select("Help");
        Phone.at(7);
        assertArrayEquals(new String[] {"Strategy2", "Instructions", "Units", "Commands"}, Phone.rows());
        for (int i = 0; i < screens.length; i++) {
            // Choosing a row passes through the loading screen, state 14, before the form; the
            // screens are states 17 to 20 in list order, and no state is left pending once the
            // form shows.
            Phone.select(screens[i][0]);
            assertEquals(14, game.state);
            final int screen = 17 + i;
            Phone.at(screen);
            Form form = (Form) Phone.settled();
            assertEquals(screens[i][0], form.getTitle());
            assertTrue(Phone.formText(), Phone.formText().contains(screens[i][1]));
            assertEquals(-1, Strategy2.getPendingState(game));
            // Back returns to the help list, state 7.
            Phone.command("Back");
            Phone.at(7);
        }
        // The Units form must hold nine images.
        Phone.select("Units");
        Phone.at(19);
        Form form = (Form) Phone.settled();
        int images = 0;
        for (int i = 0; i < form.size(); i++) {
            if (form.get(i) instanceof ImageItem) {
                images++;
            }
        }
        assertEquals(9, images);
    }

    @Test
    public void aboutShowsCreditsAndVersion() throws Exception {
        Phone.select("About");
        Phone.at(8);
        assertEquals("About", Phone.settled().getTitle());
        assertTrue(Phone.formText().contains("A game by the Strategy2 team\nStrategy2\n1.0.0"));
    }

    @Test
    public void playMenusWithoutSave() throws Exception {
        Phone.select("Play");
        // Without saves each mode offers only New game, and the campaign level list holds only its
        // first level; Back from it returns to the Play list, state 10.
        assertArrayEquals(new String[] {"Campaign", "Two players"}, Phone.rows());
        Phone.select("Campaign");
        assertArrayEquals(new String[] {"New game"}, Phone.rows());
        Phone.select("New game");
        assertEquals("Select level", Phone.list().getTitle());
        assertArrayEquals(new String[] {"The Border"}, Phone.rows());
        Phone.command("Back");
        Phone.at(10);
        Phone.select("Two players");
        assertArrayEquals(new String[] {"New game"}, Phone.rows());
        Phone.select("New game");
        assertArrayEquals(new String[] {"Winter Field"}, Phone.rows());
    }

    @Test
    public void playMenusWithSaveAskBeforeNewGame() throws Exception {
        // Stages a campaign save whose byte 2 is 1 and a two-player save, each a three-byte
        // record, so both modes list Continue.
        RecordStore store = RecordStore.openRecordStore("ByteStorage1", true);
        store.addRecord(new byte[] {1, 1, 1}, 0, 3);
        store.closeRecordStore();
        store = RecordStore.openRecordStore("ByteStorage2", true);
        store.addRecord(new byte[] {0, 1, 0}, 0, 3);
        store.closeRecordStore();

        Phone.select("Play");
        Phone.select("Campaign");
        assertArrayEquals(new String[] {"Continue", "New game"}, Phone.rows());
        // New game over a save asks first, state 23; No returns to the campaign list, state 21,
        // and Yes leads to the level list, state 22, which with this save holds both levels.
        Phone.select("New game");
        Phone.at(23);
        assertEquals("New game", Phone.settled().getTitle());
        assertTrue(Phone.formText().contains("deletes the saved game"));
        Phone.command("No");
        Phone.at(21);
        assertArrayEquals(new String[] {"Continue", "New game"}, Phone.rows());
        Phone.select("New game");
        Phone.at(23);
        Phone.command("Yes");
        Phone.at(22);
        assertArrayEquals(new String[] {"The Border", "The Desert"}, Phone.rows());

        Phone.mainMenu();
        Phone.select("Play");
        Phone.select("Two players");
        assertArrayEquals(new String[] {"Continue", "New game"}, Phone.rows());
        // Two-player mode takes the same steps through states 24, 26 and 25, and answering Yes
        // leaves no store 2.
        Phone.select("New game");
        Phone.at(26);
        Phone.command("No");
        Phone.at(24);
        Phone.select("New game");
        Phone.at(26);
        Phone.command("Yes");
        Phone.at(25);
        assertFalse(Phone.hasSave(2));
    }
}
