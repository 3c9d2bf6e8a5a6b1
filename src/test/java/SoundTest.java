/*
 * Checks that sound and vibration follow the Options form. A Recorder subclass of SoundManager
 * logs each requested key, and a Proxy around the emulator Device logs each vibrate argument into
 * the shared static vibrations vector. options() sets the two choice groups and then clears that
 * vector, so each campaign run that follows is judged only on its own vibrations. The proxy is
 * installed after startAtMenu, so it only sees vibrate calls made after start-up.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

public class SoundTest {

    /** Notes each sound that the game asks for, then plays it. */
    static class Recorder extends SoundManager {
        /**
         * Holds Integer keys in request order, so firstElement is the first sound the game asked
         * for.
         */
        Vector played = new Vector();

        public void play(int key) {
            // Logged before delegating, so the record holds what the game requested, not what the
            // manager goes on to do with it.
            played.addElement(new Integer(key));
            super.play(key);
        }
    }

    /**
     * Static so that the proxy handler and options() share it; each element is the first argument
     * of one vibrate call.
     */
    static final Vector vibrations = new Vector();

    /**
     * The sound argument is the index picked in the first choice group; the vibration flag sets
     * entry 0 of the second group.
     */
    static void options(int sound, boolean vibration) throws Exception {
        Phone.mainMenu();
        Phone.select("Options");
        Form form = (Form) Phone.settled();
        ((ChoiceGroup) form.get(0)).setSelectedIndex(sound, true);
        ((ChoiceGroup) form.get(1)).setSelectedIndex(0, vibration);
        Phone.command("Back");
        Phone.mainMenu();
        // Cleared last, so any vibration caused while setting the options is not counted.
        vibrations.removeAllElements();
    }

    /** Starts the campaign, selects a unit and fights, returning the sounds asked for. */
    static Vector playCampaign() throws Exception {
        Recorder recorder = new Recorder();
        Strategy2.soundPlayer = recorder;
        Phone.newGame("Campaign", "The Border");
        Phone.toMap();
        // The enemy is moved onto the target tile with one health point, so ordering the first
        // unit there should start a fight that ends quickly.
        Unit enemy = Phone.unit(1, 0);
        Phone.place(enemy, 2, 3);
        enemy.health = 1;
        Phone.order(Phone.unit(0, 0), 2, 3);
        // The log is returned only once effectCount reaches 0, so the sounds played by the fight
        // are already recorded.
        Phone.waitUntil("the effects to end", () -> (Integer) Phone.get("effectCount") == 0);
        return recorder.played;
    }

    @Test
    public void soundAndVibrationFollowTheOptions() throws Exception {
        Phone.startAtMenu();
        final Device device = DeviceFactory.getDevice();
        // Every call goes on to the original device by reflection; only vibrate calls are logged
        // first.
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(),
            new Class[] {Device.class}, new InvocationHandler() {
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                    if (method.getName().equals("vibrate")) {
                        vibrations.addElement(args[0]);
                    }
                    return method.invoke(device, args);
                }
            }));
        // The MIDI rows open their players on the null audio device.
        for (int i = 0; i < 6; i++) {
            assertNotNull(Strategy2.soundPlayer.players[i]);
        }

        options(0, true);
        Vector played = playCampaign();
        assertTrue(played.contains(new Integer(6)));
        assertTrue(played.contains(new Integer(7)) || played.contains(new Integer(8)));
        assertFalse(vibrations.isEmpty());
        Phone.mainMenu();
        Recorder recorder = new Recorder();
        Strategy2.soundPlayer = recorder;
        Phone.newGame("Two players", "Winter Field");
        Phone.toMap();
        Phone.finishOff(2, 3);
        Phone.waitUntil("the result", () -> Phone.game.subState == 1007);
        assertTrue(recorder.played.contains(new Integer(4)));
        assertTrue(vibrations.contains(new Integer(550)));

        options(1, false);
        played = playCampaign();
        // Under sound option 1, the first requested key must lie between 1 and 3, and key 6 must
        // never be requested.
        int music = ((Integer) played.firstElement()).intValue();
        assertTrue(music >= 1 && music <= 3);
        assertFalse(played.contains(new Integer(6)));
        assertTrue(vibrations.isEmpty());

        options(2, false);
        // Under sound option 2, no sound is requested at all.
        assertEquals(0, playCampaign().size());
        assertTrue(vibrations.isEmpty());
    }
}
