/*
 * Plays one new game through its systems by keys and direct reflective calls: walking, drawing,
 * weapons, menus, vehicles, the store, health and death, the police and wanted level, shops and
 * estate fields, explosions, traffic, projectiles, the radar, camera scenes and placed soldiers.
 * Tests run in name order on a single game booted once with sound on. Each test starts from the
 * player position, money and screen state the previous test left, and most return to play (state
 * 7) before they end. Tests that call game methods while frames could interfere open the pause
 * menu first, so no frame runs between their setup and their check. Tests that swap in game tables
 * put the originals back before asserting.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A new game loaded (6) into play (7), driven by keys: walking, the view and its night tint, shots, weapons, pause menu,
 * map, options, interruption, driving, the store and its follower, death, the wanted level, arrest, the shop spots, the
 * estate office, the hospital, explosions, a camera scene, traffic, placed soldiers, quitting.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    @BeforeClass
    public static void newGame() throws Exception {
        // true answers the sound prompt yes; the following FIRE picks the menu's first item, and
        // the game loads (6) before it plays (7).
        Phone.bootToMenu(true);
        Phone.press(Phone.FIRE);
        Phone.waitState(6, 5000);
        Phone.waitState(7, 60000);
        Phone.frames(45);
    }

    @Test
    public void a_walksWithTheDirectionKeys() throws Exception {
        assertTrue((Boolean) Phone.get("playerOnFoot"));
        // Positions are in 8.8 fixed point; holding a key 12 frames must increase the coordinate.
        int x = (Integer) Phone.actor("player", "posX");
        Phone.hold(Phone.RIGHT, 12);
        assertTrue("moved right", (Integer) Phone.actor("player", "posX") > x);
        int y = (Integer) Phone.actor("player", "posY");
        Phone.hold(Phone.DOWN, 12);
        assertTrue("moved down", (Integer) Phone.actor("player", "posY") > y);
    }

    @Test
    public void ab_thePlayerIsDrawnWhereHeStandsAndNightTintsTheCity() throws Exception {
        // Adding the view offset to the pixel position gives the screen position. The screen is
        // 132 wide, and the test expects the player between y 12 and 162.
        int x = ((Integer) Phone.actor("player", "posX") >> 8) + Phone.getInt("viewOffsetX");
        int y = ((Integer) Phone.actor("player", "posY") >> 8) + Phone.getInt("viewOffsetY");
        assertTrue("on screen at " + x + "," + y, x >= 0 && x < 132 && y >= 12 && y < 162);
        Phone.set("totalTime", 180000L); // the middle of an odd 120 s cycle: night
        Phone.frames(2);
        int tint = ((int[]) Phone.get("tintPixels"))[0];
        // The test reads the first tint pixel: its low 24 bits give the colour and its top byte
        // the strength.
        assertEquals("night blue", 0xc8, tint & 0xffffff);
        assertTrue("at its darkest", tint >>> 24 > 100);
        Phone.set("totalTime", 0L);
    }

    @Test
    public void b_poundCyclesToAWeaponThatFiresAndReloadsFromItsSpareClip() throws Exception {
        int[] ammo = (int[]) Phone.get("weaponAmmo");
        // The low 16 bits are treated as the rounds in the clip and the high bits as spare clips,
        // so this is one spare clip and two rounds.
        ammo[3] = 1 << 16 | 2;
        int before = ((byte[]) Phone.actor("player", "state"))[3];
        // Key 35 is '#', which moves to another weapon slot; slot 3 is reached within two presses.
        Phone.press(35);
        int after = ((byte[]) Phone.actor("player", "state"))[3];
        assertNotEquals(before, after);
        assertTrue("a slot with ammo, or the unlimited slot 1", after == 1 || ammo[after] > 0);
        if (after != 3) Phone.press(35);
        assertEquals(3, ((byte[]) Phone.actor("player", "state"))[3]);
        Phone.hold(Phone.FIRE, 1); // a tap: held for less than the time between two shots
        assertEquals("one round spent", 1 << 16 | 1, ammo[3]);
        // The second tap spends the last round; after 10 frames the spare clip has been loaded, so
        // the slot holds a full clip and no spare.
        Phone.hold(Phone.FIRE, 1);
        Phone.frames(10);
        assertEquals("the spare clip is loaded", ((byte[]) Phone.get("clipSizes"))[3], ammo[3]);
    }

    @Test
    public void c_pauseMenuOpensMapOptionsAndHelpAndResumes() throws Exception {
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitState(9, 3000);
        // screenState 1 means the pause menu is ready; item 1 opens the map (state 10).
        Phone.waitFor("screenState", 1, 3000);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitState(10, 3000);
        Phone.waitFor("screenState", 1, 10000);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitState(9, 3000);
        Phone.frames(3);
        int volume = Phone.getInt("volumeLevel");
        Phone.select(2);
        Phone.waitFor("screenState", 2, 3000);
        Phone.press(Phone.FIRE);
        // Volume has four levels and FIRE advances it with wrap, for example 3 goes to 0.
        assertEquals((volume + 1) % 4, Phone.getInt("volumeLevel"));
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("screenState", 1, 3000);
        Phone.select(4);
        // Item 4, help, is state 12.
        Phone.waitState(12, 3000);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitState(9, 3000);
        Phone.frames(3);
        assertEquals("help goes back to the pause menu on its item", 4, Phone.getInt("stateStep"));
        Phone.select(0);
        Phone.waitState(7, 3000);
    }

    @Test
    public void d_interruptionOpensThePauseMenu() throws Exception {
        // hideNotify and showNotify are the calls the platform makes when the game is interrupted
        // and brought back.
        Phone.call("hideNotify");
        assertTrue((Boolean) Phone.get("suspended"));
        Phone.call("showNotify");
        Phone.waitState(9, 3000);
        Phone.frames(3);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitState(7, 3000);
    }

    /** Gets into the parked car, which stands on a crossing facing up, the player overlapping it a little off its centre. */
    static Object getIn() throws Exception {
        Object car = ((Object[]) Phone.get("actorLists"))[3];
        while (((byte[]) Phone.field(car.getClass(), "state").get(car))[0] != 5) car = Phone.field(car.getClass(), "next").get(car);
        // The car is placed at pixel 440,360 and the player 6 pixels right and 1 down of it, close
        // enough for '0' to get in.
        Phone.place(car, 440 << 8, 360 << 8);
        Phone.invoke(car, "setDirection", 4);
        Phone.place(Phone.get("player"), 446 << 8, 361 << 8);
        Phone.press('0');
        Phone.frames(3);
        return car;
    }

    @Test
    public void e_getsIntoAVehicleOutrunsWalkingAndGetsOut() throws Exception {
        // Enters the star-prefixed cheat sequence ending in 6 before driving.
        for (int key : new int[] {'*', '3', '9', '7', '6'}) Phone.press(key);
        Object player = Phone.get("player");
        Object car = getIn();
        assertFalse((Boolean) Phone.get("playerOnFoot"));
        // While driving, the player field holds the car itself.
        assertSame(car, Phone.get("player"));
        int speed = 0;
        Phone.call("keyPressed", Phone.UP);
        // Keeps the highest speed over 20 frames of holding UP.
        for (int i = 0; i < 20; i++, Phone.frames(1)) speed = Math.max(speed, (Integer) Phone.actor("player", "speed"));
        Phone.call("keyReleased", Phone.UP);
        Phone.frames(3);
        // Comparing the sum of both coordinates with the start sum detects movement on either
        // axis.
        assertNotEquals("driven", (440 << 8) + (360 << 8), (Integer) Phone.actor("player", "posX") + (Integer) Phone.actor("player", "posY"));
        // stats[7] of the walking player is used as the walking speed.
        assertTrue("faster than walking: " + speed, speed > ((short[]) Phone.field(player.getClass(), "stats").get(player))[7]);
        Phone.press('0');
        assertTrue((Boolean) Phone.get("playerOnFoot"));
        assertSame(player, Phone.get("player"));
        assertEquals("left parked", 5, ((byte[]) Phone.field(car.getClass(), "state").get(car))[0]);
    }

    @Test
    public void f_storeSellsHealthOnlyWhenHurtAndAffordable() throws Exception {
        Object player = Phone.get("player");
        // allocActor(0) gives a blank actor; spawnSimple puts it at the player's pixel position
        // with flag 0x800.
        Object prop = Phone.call("allocActor", 0);
        Phone.invoke(prop, "spawnSimple", (byte) 2, (Integer) Phone.actor("player", "posX") >> 8, (Integer) Phone.actor("player", "posY") >> 8,
                ((Object[]) Phone.get("sprites"))[3], 0, (byte) 0, 0x800);
        // A scripted prop, as mission scripts place them, under the player: '0' opens the store.
        Phone.frames(3);
        Phone.press('0');
        Phone.waitState(8, 3000);
        Phone.frames(3);
        Phone.press(Phone.FIRE);
        // Text 167 is what the test expects when health is already full; text 164 is shown when
        // money runs short.
        assertEquals("health full", Phone.call("getText", 167), Phone.get("shopMessage"));
        Phone.press(Phone.FIRE); // closes the message
        Phone.set("playerHealth", (short) 50);
        Phone.press(Phone.FIRE);
        assertEquals("not enough money", Phone.call("getText", 164), Phone.get("shopMessage"));
        Phone.frames(2);
        // Scans a 110 by 30 box at 11,73 for any pixel that is not white, which shows text is
        // drawn in it.
        int[] box = new int[110 * 30];
        ((javax.microedition.lcdui.Image) Phone.get("offscreenImage")).getRGB(box, 0, 110, 11, 73, 110, 30);
        assertTrue("its text shows in the white box", java.util.Arrays.stream(box).anyMatch(p -> (p & 0xFFFFFF) != 0xFFFFFF));
        Phone.press(Phone.FIRE);
        Phone.set("money", 1000);
        // With 1000 money, two presses buy health: 50 plus 30 gives 80, and 1000 minus 100 leaves
        // 900.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals(80, Phone.getInt("playerHealth"));
        assertEquals(900, Phone.getInt("money"));
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitState(7, 3000);
        assertSame(player, Phone.get("player"));
    }

    @Test
    public void fa_aFollowerFromTheStoreRidesInThePlayersCar() throws Exception {
        Phone.set("money", 100000);
        Phone.press('0'); // the store prop is still under the player
        Phone.waitState(8, 3000);
        Phone.frames(3);
        // Five DOWN presses move from the first store item to the follower, and the next FIRE asks
        // the question.
        for (int i = 0; i < 5; i++) Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE); // yes
        assertEquals("one follower", 1, Phone.getInt("escortCount"));
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitState(7, 3000);
        Object follower = ((Object[]) Phone.get("escorts"))[0];
        Object car = getIn();
        Phone.hold(Phone.UP, 10);
        // The follower rides along, so its x equals the car's after 10 frames of driving.
        assertEquals("rides along", Phone.field(car.getClass(), "posX").get(car), Phone.field(follower.getClass(), "posX").get(follower));
        Phone.press('0');
        assertTrue((Boolean) Phone.get("playerOnFoot"));
    }

    @Test
    public void g_thirtySecondsWithoutAKeyPausesTheGame() throws Exception {
        // Backdating the last input by 31 s passes the 30 s idle limit, and the game pauses
        // itself.
        Phone.set("lastInputTime", System.currentTimeMillis() - 31000);
        Phone.waitState(9, 3000);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitState(7, 3000);
    }

    @Test
    public void h_deathRespawnsWithFullHealth() throws Exception {
        Object player = Phone.get("player");
        short[] stats = (short[]) Phone.field(player.getClass(), "stats").get(player);
        // Setting health to 0 directly lets the game notice the death on its next frames.
        stats[0] = 0;
        Phone.frames(10);
        assertTrue("wasted", (Boolean) Phone.get("playerDead"));
        Phone.press(Phone.FIRE);
        Phone.frames(10);
        assertFalse((Boolean) Phone.get("playerDead"));
        // playerHealth and the actor's stats[0] are both checked, since each holds a health value.
        assertEquals(100, Phone.getInt("playerHealth"));
        short health = ((short[]) Phone.actor("player", "stats"))[0];
        assertTrue("health " + health, health > 0);
    }

    @Test
    public void ha_crimesInViewOfThePoliceRaiseTheWantedLevelWhichFallsBackALevelAtATime() throws Exception {
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitState(9, 3000); // paused: no frame redoes the police's view meanwhile
        Phone.set("policeInView", true); // an officer has the player in view
        // Twelve points raise the wanted level to 3.
        for (int i = 0; i < 12; i++) Phone.call("addWantedPoints", 1); // twelve hits on passers-by
        assertEquals("a handful of crimes a level", 3, Phone.getInt("wantedLevel"));
        for (int list = 2; list < 4; list++) { // the officers on the streets now go, so none sees him when play goes on
            for (Object o = ((Object[]) Phone.get("actorLists"))[list], next; o != null; o = next) {
                // next is read before the actor may be removed, so the walk goes on from the actor
                // that followed it.
                next = Phone.field(o.getClass(), "next").get(o);
                // Actors with flag 0x20 are removed from lists 2 and 3, except the player.
                if (((Integer) Phone.field(o.getClass(), "flags").get(o) & 0x20) != 0 && o != Phone.get("player")) Phone.call("removeUnit", list, o);
            }
        }
        Phone.set("eliteTimer", 0); // and no new patrol comes for a while
        Phone.frames(3);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitState(7, 3000);
        // With no officer in view, the level drops one step within 300 frames.
        for (int i = 0; i < 300 && Phone.getInt("wantedLevel") == 3; i++) Phone.frames(1);
        assertEquals("out of view, one level down", 2, Phone.getInt("wantedLevel"));
    }

    @Test
    public void i_policeGoAfterTheWantedPlayerAndArrestHim() throws Exception {
        Object player = Phone.get("player");
        Phone.place(player, 40 << 8, 40 << 8);
        // The camera offsets keep the crossing and the road to the officer on screen.
        Phone.call("setCameraPosition", (40 << 8) - 16896, (40 << 8) - 19200); // a crossing, with the road down to the officer
        Phone.set("wantedLevel", 2);
        // Level 2 with its points set high keeps the police pursuing.
        Phone.set("wantedPoints", 30000);
        Object officer = Phone.call("allocActor", 2);
        // The officer starts 120 pixels below the player.
        Phone.call("initSoldier", officer, 40 << 8, 160 << 8, true, -1);
        ((short[]) Phone.field(player.getClass(), "stats").get(player))[0] = 1;
        for (int i = 0; i < 200 && Phone.state() == 7 && !(Boolean) Phone.get("arrested"); i++) Phone.frames(1);
        assertTrue("arrested", (Boolean) Phone.get("arrested"));
        assertFalse("not killed", (Boolean) Phone.get("playerDead"));
        Phone.frames(3);
        Phone.press(Phone.FIRE);
        Phone.frames(3);
        assertFalse((Boolean) Phone.get("arrested"));
        assertEquals(100, ((short[]) Phone.actor("player", "stats"))[0]);
        assertEquals("no longer wanted", 0, Phone.getInt("wantedLevel"));
    }

    @Test
    public void j_theShopSpotsOpenTheirScreensAndABusinessLevelStopsAtFive() throws Exception {
        Phone.set("money", 100000);
        // tab, business or office, spot in block 35: trading post, bar, estate office, store
        int[][] spots = {{0, 0, 400, 420}, {2, 0, 460, 420}, {3, 0, 450, 460}, {1, 0, 420, 460}};
        for (int[] spot : spots) {
            // + binds before <<, so this is (x + 1) << 8: one pixel inside the spot.
            Phone.place(Phone.get("player"), spot[2] + 1 << 8, spot[3] + 1 << 8);
            Phone.frames(3);
            Phone.press('0');
            if (spot[0] >= 2) { // not owned yet: the buy prompt, answered yes
                Phone.frames(3);
                // The buy prompt's cursor is put on item 0 before FIRE.
                if (Phone.getInt("stateStep") != 0) Phone.press(Phone.DOWN);
                Phone.press(Phone.FIRE);
            }
            Phone.waitState(8, 3000);
            assertEquals(spot[0], Phone.getInt("shopTab"));
            assertEquals(spot[1], Phone.getInt("selectedIndex"));
            Phone.frames(3);
            if (spot[0] == 2) {
                Phone.press(Phone.FIRE); // the bar
                Phone.press(Phone.DOWN); // its level
                Phone.press(Phone.FIRE);
                // Twelve RIGHT presses try to go well past the cap; businessData[1] must stop at
                // 5.
                for (int i = 0; i < 12; i++) Phone.press(Phone.RIGHT);
                Phone.press(Phone.FIRE);
                assertEquals("level 5 at most", 5, ((short[]) Phone.get("businessData"))[1]);
            }
            // Up to four SOFT_LEFT presses back out of however many shop screens are open.
            for (int i = 0; i < 4 && Phone.state() == 8; i++) Phone.press(Phone.SOFT_LEFT);
            Phone.waitState(7, 3000);
        }
        // bought and businessData[5] not negative show the bar and the licence were both bought.
        assertTrue("the bar and the licence bought", (Boolean) Phone.get("bought") && ((short[]) Phone.get("businessData"))[5] >= 0);
    }

    @Test
    public void jb_theEstateOfficesBuyListCountsAFieldStampedAtSecondZeroAsOwned() throws Exception {
        Phone.place(Phone.get("player"), 451 << 8, 461 << 8);
        Phone.frames(3);
        Phone.press('0');
        Phone.waitState(8, 3000);
        Phone.frames(3);
        // fieldData is a table with columns entries per field; fieldOwned picks the column checked
        // below.
        short[] fields = (short[]) Phone.get("fieldData"), levels = (short[]) Phone.get("animFlags");
        int columns = Phone.getInt("columns"), owned = Phone.getInt("fieldOwned"), buyable = 0;
        fields[owned] = 0; // field 0 bought, or settled, at second 0 of the clock
        // Counts fields 1 to 4 that are not owned (negative) and whose level, animFlags[f * 3 +
        // 2], is within levelCap.
        for (int f = 1; f < 5; f++) if (fields[f * columns + owned] < 0 && levels[f * 3 + 2] <= Phone.getInt("levelCap")) buyable++;
        // Moves down until currentSlot is -1, the buy row, within three presses.
        for (int i = 0; i < 3 && Phone.getInt("currentSlot") != -1; i++) Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE); // the buy row
        assertTrue((Boolean) Phone.get("endless"));
        for (int i = 0; i < buyable; i++) Phone.press(Phone.DOWN);
        // If field 0 is counted as owned, the list holds only the buyable fields, so that many
        // DOWN presses wrap back to 0.
        assertEquals("the cursor wraps after the listed fields", 0, Phone.getInt("cursorIndex"));
        // Field 0 is set back to not owned for the tests that follow.
        fields[owned] = -1;
        for (int i = 0; i < 4 && Phone.state() == 8; i++) Phone.press(Phone.SOFT_LEFT);
        Phone.waitState(7, 3000);
    }

    @Test
    public void ja_theHospitalHealsAndNoLeavesItsSpot() throws Exception {
        Object player = Phone.get("player");
        // Block 7's hospital spot opens its prompt as soon as the player stands there hurt.
        Phone.place(player, 131 << 8, 131 << 8); // the hospital spot, in block 7
        ((short[]) Phone.field(player.getClass(), "stats").get(player))[0] = 50;
        Phone.frames(3);
        assertTrue("the prompt", (Boolean) Phone.get("inCutscene"));
        // Item 0 heals to 100; item 1 leaves the spot.
        if (Phone.getInt("stateStep") != 0) Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals("healed", 100, ((short[]) Phone.actor("player", "stats"))[0]);
        if (Phone.getInt("stateStep") != 1) Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.frames(3);
        assertFalse("left at the exit point", (Boolean) Phone.get("inCutscene"));
    }

    @Test
    public void k_anExplosionKnocksThePlayerBackAndLeavesHimInControl() throws Exception {
        Object player = Phone.get("player");
        Phone.place(player, 425 << 8, 425 << 8);
        Phone.frames(3);
        // The blast is 10 pixels right of the player, with a radius of 40.
        Phone.call("applyExplosion", 435 << 8, 425 << 8, 40, 10240, null);
        // Flag 0x400 is set while the player is knocked back.
        assertNotEquals("knocked back", 0, (Integer) Phone.field(player.getClass(), "flags").get(player) & 0x400);
        // After 20 frames the player must walk again.
        Phone.frames(20);
        int x = (Integer) Phone.actor("player", "posX");
        Phone.hold(Phone.RIGHT, 6);
        assertTrue("walks again", (Integer) Phone.actor("player", "posX") > x);
    }

    @Test
    public void l_trafficStillMovesAfterAMinute() throws Exception {
        for (int i = 0; i < 12; i++) {
            // 12 rounds of 60 frames; the input time is refreshed each round so the 30 s idle
            // pause never starts.
            Phone.set("lastInputTime", System.currentTimeMillis()); // no idle pause
            Phone.frames(60);
        }
        java.util.Map<Object, Integer> x = new java.util.HashMap<>();
        for (Object o = ((Object[]) Phone.get("actorLists"))[3]; o != null; o = Phone.field(o.getClass(), "next").get(o)) {
            // Records x plus y for each car whose state 0 is 6.
            if (((byte[]) Phone.field(o.getClass(), "state").get(o))[0] == 6) x.put(o, (Integer) Phone.field(o.getClass(), "posX").get(o) + (Integer) Phone.field(o.getClass(), "posY").get(o));
        }
        Phone.frames(3);
        int moving = 0;
        for (java.util.Map.Entry<Object, Integer> car : x.entrySet()) {
            Object o = car.getKey();
            int step = Math.abs((Integer) Phone.field(o.getClass(), "posX").get(o) + (Integer) Phone.field(o.getClass(), "posY").get(o) - car.getValue());
            // A car counts as moving if it moved at all but less than 60 pixels (60 << 8), so a
            // car placed somewhere new does not count.
            if (step > 0 && step < 60 << 8) moving++;
        }
        assertTrue(moving + " of " + x.size() + " cars moving", moving >= 2);
    }

    @Test
    public void ma_thePlayersShotPassesAnAllyToTheEnemyBehindIt() throws Exception {
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitState(9, 3000); // paused: the shot moves only when the test moves it
        int x = (Integer) Phone.actor("player", "posX"), y = (Integer) Phone.actor("player", "posY");
        Object enemy = Phone.call("allocActor", 2), ally = Phone.call("allocActor", 2); // the ally first in list 2
        Phone.call("initSoldier", enemy, 0, 0, false, -1);
        Phone.call("initSoldier", ally, 0, 0, false, -1);
        ((byte[]) Phone.field(ally.getClass(), "state").get(ally))[6] = 3;
        Phone.place(ally, x, y + (60 << 8));
        short[] stats = (short[]) Phone.field(enemy.getClass(), "stats").get(enemy);
        // The enemy is placed 30 pixels to the right, its position shifted by its stats offsets.
        Phone.place(enemy, x + (30 << 8) + stats[2] - stats[4] / 2, y + stats[3] - stats[5] / 2);
        int health = stats[0];
        Phone.call("addProjectile", x + (24 << 8), y, 256, 0, Phone.get("player")); // a shot 6 px before it
        // One projectile update must pass the ally and hit the enemy.
        Phone.call("updateProjectiles");
        int after = stats[0];
        Phone.call("removeUnit", 2, enemy);
        Phone.call("removeUnit", 2, ally);
        // Both soldiers are removed and the wanted level is reset before the assert, so later
        // tests start the same even if this one fails.
        Phone.set("wantedLevel", 0);
        assertTrue("hit: " + after, after < health);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitState(7, 3000);
    }

    @Test
    public void mb_theRadarShowsEachMarkerOfAGroupWhereItIs() throws Exception {
        int x = (Integer) Phone.actor("player", "posX") >> 8, y = (Integer) Phone.actor("player", "posY") >> 8;
        Object links = Phone.get("cellLinks");
        int[][] groups = new int[32][];
        // Each marker uses five ints starting with x and y; group 0 holds one marker 40 pixels
        // left of the player and one 40 above him.
        groups[0] = new int[] {x - 40, y, 0, 0, 0, x, y - 40, 0, 0, 0}; // left of the player, then above him
        Phone.set("cellLinks", groups);
        Phone.set("hasCheckpoint", true);
        Phone.frames(3);
        int[] blip = new int[1];
        ((javax.microedition.lcdui.Image) Phone.get("offscreenImage")).getRGB(blip, 0, 1, 11, 158, 1, 1);
        Phone.set("hasCheckpoint", false);
        Phone.set("cellLinks", links);
        assertNotEquals("the second marker's blip above the radar's centre, not its line", 0x6D2973, blip[0] & 0xFFFFFF);
    }

    @Test
    public void mc_anExplosionUnderTheDrivenCarHitsTheCarBehindItInItsListOnce() throws Exception {
        // The new car is made parked (state 0 = 5); at the head of list 3, it is the one getIn
        // picks.
        Object car = Phone.call("createVehicle", 0, 0, 1);
        ((byte[]) Phone.field(car.getClass(), "state").get(car))[0] = 5; // parked, at the head of list 3
        assertSame(car, getIn());
        // The car after it in list 3 is placed 5 pixels away to take the blast.
        Object behind = Phone.field(car.getClass(), "next").get(car);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitState(9, 3000); // paused: no frame moves them meanwhile
        int x = (Integer) Phone.actor("player", "posX"), y = (Integer) Phone.actor("player", "posY");
        Phone.place(behind, x + (5 << 8), y);
        short[] stats = (short[]) Phone.field(behind.getClass(), "stats").get(behind);
        stats[0] = 1000;
        Phone.call("applyExplosion", x, y, 40, 10240, null); // 40 px: 39 damage at 5 px in list 3
        // Exactly 39 damage shows it was hit only once.
        assertEquals(1000 - 39, stats[0]);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitState(7, 3000);
        Phone.press('0');
        assertTrue((Boolean) Phone.get("playerOnFoot"));
    }

    @Test
    public void md_aCameraSceneStepWhoseActorIsGoneFollowsThePlayer() throws Exception {
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitState(9, 3000);
        Object scenes = Phone.get("sceneScripts");
        // Step type 3 asks for actor 99 of list 2; the real scripts are put back before the
        // assert.
        Phone.set("sceneScripts", new short[][] {{3, 0, 0, 99}}); // show actor 99 of list 2, which is not there
        Phone.set("sceneIndex", 0);
        // scenePos -1 with sceneIndex 0 makes advanceScript start the injected script at its first
        // step.
        Phone.set("scenePos", -1);
        Phone.call("advanceScript");
        Phone.set("sceneScripts", scenes);
        assertSame(Phone.get("player"), Phone.get("focusShip"));
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitState(7, 3000);
    }

    @Test
    public void me_soldiersOfBothPlacedLayersOfABlockSpawnOnceEach() throws Exception {
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitState(9, 3000);
        int sector = (Integer) Phone.call("tileIndexAt", (Integer) Phone.actor("player", "posX"), (Integer) Phone.actor("player", "posY"));
        // The low 5 bits of the block byte give an area from 0 to 31, which is why the tables have
        // 32 rows.
        int area = ((byte[]) Phone.get("mapBlocks"))[sector] & 31;
        Object triggers = Phone.get("triggerActions"), doors = Phone.get("doorPoints");
        short[][] t = new short[32][], d = new short[32][];
        // One record of six shorts here and two in doorPoints make the three soldiers expected.
        t[area] = new short[] {5, 5, 0, -1, 0, 0}; // -1: always spawned
        d[area] = new short[] {10, 5, 0, -1, 0, 0, 15, 5, 0, -1, 0, 0};
        Phone.set("triggerActions", t);
        Phone.set("doorPoints", d);
        int before = soldiersOf(sector);
        Phone.call("spawnPlacedUnits", area, sector);
        int first = soldiersOf(sector) - before;
        // Each soldier's spawn id ties it to its sector, so a second call finds all three alive
        // and adds none.
        Phone.call("spawnPlacedUnits", area, sector); // all alive: none again
        int again = soldiersOf(sector) - before;
        Phone.set("triggerActions", triggers);
        Phone.set("doorPoints", doors);
        assertEquals(3, first);
        assertEquals(3, again);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitState(7, 3000);
    }

    static int soldiersOf(int sector) throws Exception {
        int n = 0;
        for (Object o = ((Object[]) Phone.get("actorLists"))[2]; o != null; o = Phone.field(o.getClass(), "next").get(o)) {
            int id = (Integer) Phone.field(o.getClass(), "spawnId").get(o);
            // Counts list-2 actors whose state 0 is 10 and whose spawn id's high 16 bits are the
            // sector; -1 marks an actor with no spawn id.
            if (((byte[]) Phone.field(o.getClass(), "state").get(o))[0] == 10 && id != -1 && id >> 16 == sector) n++;
        }
        return n;
    }

    @Test
    public void z_quitToTheMainMenu() throws Exception {
        Phone.pauseMenu(5);
        // The quit confirmation opens on no; UP and FIRE confirm, and the game loads (6) back to
        // the menu (5).
        assertEquals("confirm starts on no", 1, Phone.getInt("stateStep"));
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitState(6, 3000);
        Phone.waitState(5, 60000);
    }
}
