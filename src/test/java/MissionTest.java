import static org.junit.Assert.*;

import org.junit.Test;

/** Missions: walking onto an available mission's marker starts it and runs its script. */
public class MissionTest {
    @Test
    public void markerStartsTheMissionAndItsScriptRuns() throws Exception {
        Phone.bootToMenu(false);
        Phone.press(Phone.FIRE);
        Phone.waitState(7, 60000);
        Phone.frames(45);
        assertEquals(-1, Phone.getInt("activeSlot2"));
        short[] mission = ((short[][]) Phone.get("eventTables"))[0];
        int x = (Integer) Phone.call("getScreenX", (int) mission[3], (int) mission[2]);
        int y = (Integer) Phone.call("getTileOffset", (int) mission[3], (int) mission[2]);
        Object player = Phone.get("player");
        Phone.field(player.getClass(), "posX").set(player, x + 3072);
        Phone.field(player.getClass(), "posY").set(player, y + 3072);
        for (int i = 0; i < 100 && Phone.getInt("activeSlot2") != 0; i++) Phone.frames(1);
        assertEquals("mission 0 started", 0, Phone.getInt("activeSlot2"));
        byte[] bitmap = (byte[]) Phone.get("bitmap");
        assertEquals("status 3: running", 3, bitmap[0] & 3);
        assertTrue("the script moved past its header", Phone.getInt("scriptPos") > 0);
    }
}
