/*
 * A JUnit suite that drives the game's main menu on an emulated phone through the Phone helper,
 * checking game fields by name after each key press or frame. One boot in the class setup is
 * shared by every test, so each test starts from the screen the previous one left behind.
 * Name-ascending method order makes that sequence fixed: the sound setting, cursor movement,
 * options, help, about and more games come first, and z_ exits the MIDlet last, after which no
 * test can run.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import javax.microedition.rms.RecordStore;
import org.microemu.MIDletBridge;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The main menu's jobs, from one boot with sound refused: options, help, about, more games and exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    @BeforeClass
    public static void boot() throws Exception {
        // The one boot for the class, with sound refused; every later test continues from its
        // state.
        Phone.bootToMenu(false);
    }

    @Test
    public void a_soundNoIsSavedAsVolumeZero() throws Exception {
        assertEquals(0, Phone.getInt("volumeLevel"));
        Phone.set("volumeLevel", 2);
        // After syncSaveData(false) the value is back to 0, so the change made in memory was not
        // kept.
        Phone.call("syncSaveData", false);
        assertEquals(0, Phone.getInt("volumeLevel"));
    }

    @Test
    public void b_cursorWrapsAndSkipsHiddenContinue() throws Exception {
        // stateStep is the menu cursor; no save file exists here, so the cursor starts on item 0.
        assertEquals("no save: the cursor starts on new game", 0, Phone.getInt("stateStep"));
        Phone.press(Phone.DOWN);
        assertEquals("continue is hidden without a save", 2, Phone.getInt("stateStep"));
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        assertEquals("up from the first item wraps to exit", 6, Phone.getInt("stateStep"));
        Phone.press(Phone.DOWN);
        assertEquals(0, Phone.getInt("stateStep"));
    }

    @Test
    public void c_optionsCycleVolumeVibrationAndControls() throws Exception {
        Phone.select(3);
        assertEquals(2, Phone.getInt("screenState"));
        Phone.press(Phone.FIRE);
        assertEquals(1, Phone.getInt("volumeLevel"));
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals("volume wraps from 3 to 0", 0, Phone.getInt("volumeLevel"));
        int[] buzzes = {0};
        Device device = DeviceFactory.getDevice();
        // Forwards every device call to the real device and counts calls to vibrate.
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class<?>[] {Device.class}, (proxy, method, args) -> {
            if (method.getName().equals("vibrate")) buzzes[0]++;
            return method.invoke(device, args);
        }));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(1, ((Number) Phone.get("vibrationEnabled")).intValue());
        assertEquals("switching vibration on buzzes", 1, buzzes[0]);
        Phone.press(Phone.FIRE);
        assertEquals(0, ((Number) Phone.get("vibrationEnabled")).intValue());
        assertEquals("switching it off does not", 1, buzzes[0]);
        DeviceFactory.setDevice(device);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(0, ((Number) Phone.get("controlMode")).intValue());
        Phone.press(Phone.SOFT_LEFT);
        Phone.frames(3);
        assertEquals(1, Phone.getInt("screenState"));
        assertEquals("back on the options item", 3, Phone.getInt("stateStep"));
    }

    @Test
    public void d_helpHasFourPagesAndReturnsToItsItem() throws Exception {
        Phone.select(4);
        Phone.waitState(12, 3000);
        // Five presses on four pages stop on the last page, index 3, without wrapping.
        for (int i = 0; i < 5; i++) Phone.press(Phone.DOWN);
        assertEquals(3, Phone.getInt("stateStep"));
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitState(5, 3000);
        Phone.frames(3);
        assertEquals(4, Phone.getInt("stateStep"));
    }

    @Test
    public void e_aboutHasTenPagesAndTheMidletVersion() throws Exception {
        assertEquals("1.0.0", Phone.midlet.getAppProperty("MIDlet-Version"));
        Phone.select(5);
        Phone.waitState(13, 3000);
        // Eleven presses on ten pages stop on index 9.
        for (int i = 0; i < 11; i++) Phone.press(Phone.DOWN);
        assertEquals(9, Phone.getInt("stateStep"));
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitState(5, 3000);
        Phone.frames(3);
        assertEquals(5, Phone.getInt("stateStep"));
    }

    @Test
    public void f_moreGamesOpensALinkAndGoesBack() throws Exception {
        assertTrue("the new badge shows before the first visit", (Boolean) Phone.get("showNewBadge"));
        Phone.select(2);
        Phone.waitState(14, 10000);
        assertFalse((Boolean) Phone.get("showNewBadge"));
        assertTrue("links from the MIDlet attributes", Phone.getInt("enabledCount") > 0);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.frames(5);
        String url = (String) Phone.get("pendingUrl");
        assertNotNull(url);
        // The link comes from the attributes the test MIDlet is run with.
        assertTrue(url, url.startsWith("http://127.0.0.1/"));
        assertFalse("the game thread handed the link on", (Boolean) Phone.get("confirmed"));
        // Up to five back presses until the more-games screen closes.
        for (int i = 0; i < 5 && Phone.state() == 14; i++) Phone.press(Phone.SOFT_LEFT);
        Phone.waitState(5, 3000);
    }

    @Test
    public void z_exitAsksAndEndsTheMidletWhichKeepsTheSettings() throws Exception {
        Phone.select(3);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        // Changes the control mode so the saved record can be checked for it after exit.
        Phone.press(Phone.FIRE);
        int controls = ((Number) Phone.get("controlMode")).intValue();
        Phone.press(Phone.SOFT_LEFT);
        Phone.frames(3);
        Phone.select(6);
        assertEquals("confirm", 6, Phone.getInt("screenState"));
        // UP then moves the cursor from no to yes before FIRE confirms.
        assertEquals("the confirm starts on no", 1, Phone.getInt("stateStep"));
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitState(-1, 3000);
        // Polls for up to 2 s until the emulator drops the MIDlet context.
        for (int i = 0; i < 100 && MIDletBridge.getMIDletContext(Phone.midlet) != null; i++) Thread.sleep(20);
        assertNull("destroyApp called notifyDestroyed", MIDletBridge.getMIDletContext(Phone.midlet));
        RecordStore rs = RecordStore.openRecordStore(RecordStore.listRecordStores()[0], false);
        // Byte 2 of record 1 holds the control mode.
        assertEquals("the controls changed in options are saved", controls, rs.getRecord(1)[2]);
        rs.closeRecordStore();
    }
}
