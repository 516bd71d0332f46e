/*
 * Starts the game without the shared boot, polls its state every 5 ms for up to 20 seconds and
 * records whether the logo and loader states appear. It then answers the sound prompt with yes and
 * goes on to the menu. Finally it reloads the save to confirm that the chosen volume was stored.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Start: logo (1) and loader (2) to the sound prompt (3), title (4) and main menu (5); yes is saved as volume 3. */
public class StartTest {
    @Test
    public void bootsThroughLogoAndLoaderToTheMenuWithSoundOn() throws Exception {
        Phone.start();
        boolean logo = false, loader = false;
        long end = System.currentTimeMillis() + 20000;
        while (Phone.state() != 3 && System.currentTimeMillis() < end) {
            logo |= Phone.state() == 1;
            loader |= Phone.state() == 2;
            Thread.sleep(5);
        }
        assertTrue("logo state seen", logo);
        assertTrue("loader state seen", loader);
        Phone.waitState(3, 1000);
        assertEquals("the cursor starts on no", 1, Phone.getInt("stateStep"));
        // With the cursor on no, DOWN followed by FIRE picks yes.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitState(4, 5000);
        assertEquals(3, Phone.getInt("volumeLevel"));
        Phone.press(Phone.FIRE);
        Phone.waitState(5, 5000);

        // Volume is set to 1 just before loading, so reading 3 afterwards can only come from the
        // saved record.
        Phone.set("volumeLevel", 1);
        assertTrue((Boolean) Phone.call("syncSaveData", false));
        assertEquals("the choice was saved", 3, Phone.getInt("volumeLevel"));
    }
}
