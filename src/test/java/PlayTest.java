import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A new game loaded (6) into play (7), driven by keys: walking, weapons, pause menu, map, options, interruption, death, quitting. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    @BeforeClass
    public static void newGame() throws Exception {
        Phone.bootToMenu(true);
        Phone.press(Phone.FIRE);
        Phone.waitState(6, 5000);
        Phone.waitState(7, 60000);
        Phone.frames(45);
    }

    @Test
    public void a_walksWithTheDirectionKeys() throws Exception {
        assertTrue((Boolean) Phone.get("playerOnFoot"));
        int x = (Integer) Phone.actor("player", "posX");
        Phone.hold(Phone.RIGHT, 12);
        assertTrue("moved right", (Integer) Phone.actor("player", "posX") > x);
        int y = (Integer) Phone.actor("player", "posY");
        Phone.hold(Phone.DOWN, 12);
        assertTrue("moved down", (Integer) Phone.actor("player", "posY") > y);
    }

    @Test
    public void b_poundCyclesToAWeaponThatFiresAndReloadsFromItsSpareClip() throws Exception {
        int[] ammo = (int[]) Phone.get("bestScores");
        ammo[3] = 1 << 16 | 2;
        int before = ((byte[]) Phone.actor("player", "state"))[3];
        Phone.press(35);
        int after = ((byte[]) Phone.actor("player", "state"))[3];
        assertNotEquals(before, after);
        assertTrue("a slot with ammo, or the unlimited slot 1", after == 1 || ammo[after] > 0);
        if (after != 3) Phone.press(35);
        assertEquals(3, ((byte[]) Phone.actor("player", "state"))[3]);
        Phone.press(Phone.FIRE);
        assertEquals("one round spent", 1 << 16 | 1, ammo[3]);
        Phone.press(Phone.FIRE);
        Phone.frames(10);
        assertEquals("the spare clip is loaded", ((byte[]) Phone.get("mapBytes"))[3], ammo[3]);
    }

    @Test
    public void c_pauseMenuOpensMapOptionsAndHelpAndResumes() throws Exception {
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitState(9, 3000);
        Phone.waitFor("screenState", 1, 3000);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitState(10, 3000);
        Phone.waitFor("screenState", 1, 10000);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitState(9, 3000);
        Phone.frames(3);
        int volume = Phone.getInt("cameraLeft");
        Phone.select(2);
        Phone.waitFor("screenState", 2, 3000);
        Phone.press(Phone.FIRE);
        assertEquals((volume + 1) % 4, Phone.getInt("cameraLeft"));
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("screenState", 1, 3000);
        Phone.select(4);
        Phone.waitState(12, 3000);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitState(9, 3000);
        Phone.frames(3);
        assertEquals("help goes back to the pause menu on its item", 4, Phone.getInt("cameraFrame"));
        Phone.select(0);
        Phone.waitState(7, 3000);
    }

    @Test
    public void d_interruptionOpensThePauseMenu() throws Exception {
        Phone.call("hideNotify");
        assertTrue((Boolean) Phone.get("paused2"));
        Phone.call("showNotify");
        Phone.waitState(9, 3000);
        Phone.frames(3);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitState(7, 3000);
    }

    @Test
    public void e_getsIntoAVehicleDrivesItAndGetsOut() throws Exception {
        for (int key : new int[] {'*', '3', '9', '7', '6'}) Phone.press(key);
        Object car = ((Object[]) Phone.get("ships2"))[3];
        while (((byte[]) Phone.field(car.getClass(), "state").get(car))[0] != 5) car = Phone.field(car.getClass(), "next").get(car);
        Object player = Phone.get("player");
        // On a crossing, the player overlapping the spawned car, a little off its centre.
        Phone.place(car, 440 << 8, 360 << 8);
        Phone.place(player, 446 << 8, 361 << 8);
        Phone.press('0');
        Phone.frames(3);
        assertFalse((Boolean) Phone.get("playerOnFoot"));
        assertSame(car, Phone.get("player"));
        Phone.hold(Phone.UP, 15);
        assertNotEquals("driven", (440 << 8) + (360 << 8), (Integer) Phone.actor("player", "posX") + (Integer) Phone.actor("player", "posY"));
        Phone.press('0');
        assertTrue((Boolean) Phone.get("playerOnFoot"));
        assertSame(player, Phone.get("player"));
        assertEquals("left parked", 5, ((byte[]) Phone.field(car.getClass(), "state").get(car))[0]);
    }

    @Test
    public void f_storeSellsHealthOnlyWhenHurtAndAffordable() throws Exception {
        Object player = Phone.get("player");
        Object prop = Phone.call("allocActor", 0);
        for (java.lang.reflect.Method m : prop.getClass().getDeclaredMethods()) {
            if (m.getName().equals("spawnSimple")) {
                m.setAccessible(true);
                m.invoke(prop, (byte) 2, (Integer) Phone.actor("player", "posX") >> 8, (Integer) Phone.actor("player", "posY") >> 8,
                        ((Object[]) Phone.get("sprites"))[3], 0, (byte) 0, 0x800);
            }
        }
        // A scripted prop, as mission scripts place them, under the player: '0' opens the store.
        Phone.frames(3);
        Phone.press('0');
        Phone.waitState(8, 3000);
        Phone.frames(3);
        Phone.press(Phone.FIRE);
        assertEquals("health full", Phone.call("getText", 167), Phone.get("message2"));
        Phone.press(Phone.FIRE); // closes the message
        Phone.set("playerHealth", (short) 50);
        Phone.press(Phone.FIRE);
        assertEquals("not enough money", Phone.call("getText", 164), Phone.get("message2"));
        Phone.press(Phone.FIRE);
        Phone.set("score", 1000);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals(80, Phone.getInt("playerHealth"));
        assertEquals(900, Phone.getInt("score"));
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitState(7, 3000);
        assertSame(player, Phone.get("player"));
    }

    @Test
    public void g_thirtySecondsWithoutAKeyPausesTheGame() throws Exception {
        Phone.set("animTick", System.currentTimeMillis() - 31000);
        Phone.waitState(9, 3000);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitState(7, 3000);
    }

    @Test
    public void h_deathRespawnsWithFullHealth() throws Exception {
        Object player = Phone.get("player");
        short[] stats = (short[]) Phone.field(player.getClass(), "stats").get(player);
        stats[0] = 0;
        Phone.frames(10);
        assertTrue("wasted", (Boolean) Phone.get("blocked"));
        Phone.press(Phone.FIRE);
        Phone.frames(10);
        assertFalse((Boolean) Phone.get("blocked"));
        assertEquals(100, Phone.getInt("playerHealth"));
        short health = ((short[]) Phone.actor("player", "stats"))[0];
        assertTrue("health " + health, health > 0);
    }

    @Test
    public void z_quitToTheMainMenu() throws Exception {
        Phone.pauseMenu(5);
        assertEquals("confirm starts on no", 1, Phone.getInt("cameraFrame"));
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitState(6, 3000);
        Phone.waitState(5, 60000);
    }
}
