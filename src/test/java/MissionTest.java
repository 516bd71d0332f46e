/*
 * Drives one new game through its missions and checks what each leaves behind: mission status,
 * money, the save record, race opponents and screen pixels. JUnit runs the tests in name order
 * against a single emulated game started once in newGame, so each test begins where the one before
 * stopped. The later tests rely on the save and the mission bits written by the earlier ones.
 * Everything is read and steered through the Phone helpers, which reach the game's static fields
 * and methods by reflection and advance it by waiting for painted frames.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Missions from one new game: the marker, dialogs, the two-answer question, briefing, failure, success with its
 * save, continue and new game from the menu, the race, a spawn script's cars on their route, the race offer of
 * mission 20, the sniper scope and its shot, the debug cheat and the last mission's ending, credits, more games and chapter 2.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MissionTest {
    @BeforeClass
    public static void newGame() throws Exception {
        // The sound prompt is answered no, and the FIRE press that follows picks the menu's first
        // item, which starts a new game.
        Phone.bootToMenu(false);
        Phone.press(Phone.FIRE);
        // Game state 7 is play; the 45 frames after it let the first frames of play settle before
        // any test reads the game.
        Phone.waitState(7, 60000);
        Phone.frames(45);
    }

    static void moveTo(int x, int y) throws Exception {
        // Positions are in 8.8 fixed point, so moving by 256 moves one pixel.
        Phone.place(Phone.get("player"), x, y);
    }

    /** Stands on the marker of the mission and waits until it starts. */
    static void toMarker(int m) throws Exception {
        // Entries 3 and 2 of the mission's row go to the tile-point lookups in that order. Adding
        // 3072 (12 << 8) puts the player 12 pixels past the point on each axis.
        short[] mission = ((short[][]) Phone.get("eventTables"))[m];
        moveTo((Integer) Phone.call("getTilePointX", (int) mission[3], (int) mission[2]) + 3072,
                (Integer) Phone.call("getTilePointY", (int) mission[3], (int) mission[2]) + 3072);
        // The loop waits at most 100 frames, and the assert below names the mission if it never
        // becomes active.
        for (int i = 0; i < 100 && Phone.getInt("activeMission") != m; i++) Phone.frames(1);
        assertEquals("mission " + m + " started", m, Phone.getInt("activeMission"));
    }

    /** Waits for the open dialog box, then pages on. */
    static void next() throws Exception {
        Phone.frames(15);
        Phone.press(Phone.FIRE);
    }

    static int status(int mission) throws Exception {
        // Mission states are packed two bits each, four to a byte. For mission 5: byte 5 / 4 = 1,
        // shift 5 % 4 * 2 = 2, mask 3. The tests read 1 as available, 2 as done and 3 as running.
        return ((byte[]) Phone.get("missionStates"))[mission / 4] >> mission % 4 * 2 & 3;
    }

    static void waitResult() throws Exception {
        // Waits up to 200 frames for a result, then up to 300 frames for it to clear, so the next
        // step starts with no result pending.
        for (int i = 0; i < 200 && Phone.getInt("missionResult") == 0; i++) Phone.frames(1);
        assertNotEquals("a result", 0, Phone.getInt("missionResult"));
        for (int i = 0; i < 300 && Phone.getInt("missionResult") != 0; i++) Phone.frames(1);
    }

    @Test
    public void a_markerStartsTheMissionAndItsScriptRuns() throws Exception {
        // -1 means no mission is active.
        assertEquals(-1, Phone.getInt("activeMission"));
        toMarker(0);
        assertEquals("status 3: running", 3, status(0));
        // A script position above 0 shows the script was read past its start.
        assertTrue("the script moved past its header", Phone.getInt("scriptPos") > 0);
        assertNotEquals("a dialog", "", Phone.get("hintText"));
    }

    @Test
    public void b_firstAnswerJumpsToItsScriptWhoseBriefingShowsAndWhoseTimerFails() throws Exception {
        // Pages past the opening dialog; the 15 frames after that give the question box time to
        // open.
        next();
        Phone.frames(15);
        assertNotEquals("the question", "", Phone.get("questionText"));
        Phone.set("moveCount", 2); // the box opening again
        Phone.press(Phone.FIRE);
        // A press is ignored while the box is still opening, so the question stays.
        assertNotEquals("a press while it opens keeps the question", "", Phone.get("questionText"));
        // After three frames the box is open, and FIRE takes the answer under the cursor, which is
        // the first.
        Phone.frames(3);
        Phone.press(Phone.FIRE);
        assertEquals("the first answer runs the answer script", 2, Phone.getInt("activeMission"));
        next();
        assertTrue("the objective timer runs", Phone.getInt("timer") > 0);
        assertNotEquals("the last dialog is kept for the briefing", "", Phone.get("lastDialogText"));
        // Pause item 3 leads to state 11, the briefing here. The first SOFT_LEFT goes back to the
        // pause menu (9) and the second back to play.
        Phone.pauseMenu(3);
        Phone.waitState(11, 3000);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitState(9, 3000);
        Phone.frames(3);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitState(7, 3000);
        // With the timer set to 200, the test expects the mission to fail within 50 frames.
        Phone.set("timer", 200);
        for (int i = 0; i < 50 && Phone.getInt("missionResult") == 0; i++) Phone.frames(1);
        assertEquals("failed", -1, Phone.getInt("missionResult"));
        waitResult();
        assertNotEquals("not done", 2, status(2));
        // 20 is the money a new game starts with, as z_newGameConfirmedStartsOver also checks.
        assertEquals("no reward", 20, Phone.getInt("money"));
    }

    @Test
    public void c_secondAnswerContinuesAndTheSpotPaysSavesAndUnlocks() throws Exception {
        // After the failure, mission 0 becomes active again and asks its question once more.
        for (int i = 0; i < 100 && Phone.getInt("activeMission") != 0; i++) Phone.frames(1);
        next();
        Phone.frames(15);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals("the second answer goes on", 0, Phone.getInt("activeMission"));
        next();
        Phone.frames(3);
        moveTo(Phone.getInt("targetAreaX") + 1024, Phone.getInt("targetAreaY") + 1024);
        waitResult();
        assertEquals(2, status(0));
        assertEquals("the closing script unlocks mission 1", 1, status(1));
        // Reward worked through: 20 starting money plus 500 gives 520.
        assertEquals("reward 500", 520, Phone.getInt("money"));
        assertTrue("continue allowed", (Boolean) Phone.get("ready"));
        RecordStore rs = RecordStore.openRecordStore(RecordStore.listRecordStores()[0], false);
        byte[] record = rs.getRecord(1);
        rs.closeRecordStore();
        // Money is stored big-endian in bytes 3 to 6 of record 1; each byte is masked with 255 so
        // a negative byte does not carry its sign into the sum.
        assertEquals("saved money", 520, (record[3] & 255) << 24 | (record[4] & 255) << 16 | (record[5] & 255) << 8 | record[6] & 255);
        // Mission 0 done gives 2 in bits 0-1, and mission 1 available gives 1 << 2 = 4 in bits
        // 2-3, so the byte is 6.
        assertEquals("saved mission bits", 6, record[12]);
    }

    @Test
    public void d_menuAsksBeforeANewGameAndContinuesTheSave() throws Exception {
        // Pause item 5 asks for confirmation with the cursor on no; UP moves it to yes, and FIRE
        // goes back to the main menu.
        Phone.pauseMenu(5);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitState(5, 60000);
        Phone.frames(3);
        // With a save present, the menu opens on item 1, continue.
        assertEquals("the cursor starts on continue", 1, Phone.getInt("stateStep"));
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertEquals("new game asks", 6, Phone.getInt("screenState"));
        assertEquals("on no", 1, Phone.getInt("stateStep"));
        // SOFT_LEFT backs out of the new-game question without wiping the save; DOWN then moves
        // from new game back to continue.
        Phone.press(Phone.SOFT_LEFT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitState(7, 60000);
        assertEquals("continued with the saved money", 520, Phone.getInt("money"));
        assertEquals("in the room a new game starts in", 35, Phone.getInt("spawnRoom"));
        assertEquals(2, status(0));
    }

    static int opponents() throws Exception {
        int n = 0;
        // Walks list 3 through each actor's next field and counts the actors whose flags have bit
        // 0x800 set.
        for (Object o = ((Object[]) Phone.get("actorLists"))[3]; o != null; o = Phone.field(o.getClass(), "next").get(o)) {
            if (((Integer) Phone.field(o.getClass(), "flags").get(o) & 0x800) != 0) n++;
        }
        return n;
    }

    /** Drives through each checkpoint rectangle in turn; it moves on to the next block each time. */
    static void checkpoints() throws Exception {
        // Makes at most 20 moves. It stops early once the race has a result or the hint shows text
        // 308, which the race test reads as won.
        for (int i = 0; i < 20 && Phone.getInt("missionResult") == 0 && !Phone.call("getText", 308).equals(Phone.get("hintText")); i++) {
            // 2560 is 10 << 8, which puts the player 10 pixels inside the target rectangle's
            // corner.
            moveTo(Phone.getInt("targetAreaX") + 2560, Phone.getInt("targetAreaY") + 2560);
            Phone.frames(2);
        }
    }

    @Test
    public void e_raceLostToAFinishedOpponentIsRetriedFromItsGridAndWonAtTheLastCheckpoint() throws Exception {
        toMarker(1);
        next();
        Phone.waitState(6, 3000);
        Phone.waitState(7, 60000);
        assertTrue((Boolean) Phone.get("raceMode"));
        assertFalse("in the race car", (Boolean) Phone.get("playerOnFoot"));
        assertEquals("the spawn script after the race op lined them up", 3, opponents());
        assertTrue("countdown", Phone.getInt("timer") > 0);
        // The race starts only when the countdown timer reaches 0.
        Phone.waitFor("timer", 0, 10000);
        Phone.set("leaderOffset", (byte) 127); // an opponent has finished its lap
        checkpoints();
        assertEquals("lost", -1, Phone.getInt("missionResult"));
        // Waits for the timer to run out and for moveCount to pass 80, at which point the retry
        // prompt accepts input.
        for (int i = 0; i < 300 && (Phone.getInt("timer") > 0 || Phone.getInt("moveCount") <= 80); i++) Phone.frames(1);
        assertEquals("the prompt starts on retry", 0, Phone.getInt("stateStep"));
        Phone.press(Phone.FIRE);
        // Retrying clears the result and lines the three opponents up again with a fresh
        // countdown.
        assertEquals("retry: back on the grid", 0, Phone.getInt("missionResult"));
        assertEquals(3, opponents());
        assertTrue("countdown again", Phone.getInt("timer") > 0);
        Phone.waitFor("timer", 0, 10000);
        // This time leaderOffset is not forced, so reaching the last checkpoint wins.
        checkpoints();
        assertEquals("won", Phone.call("getText", 308), Phone.get("hintText"));
        next();
        waitResult();
        assertEquals(2, status(1));
        Phone.waitState(7, 60000);
        assertTrue("back in the city on foot", (Boolean) Phone.get("playerOnFoot"));
    }

    /** The debug cheat's unlock screen: the missions before this one done, this one available. */
    static void unlock(int mission) throws Exception {
        Phone.frames(45);
        // The star-prefixed key sequence opens the unlock screen, and unlockedFlags[0] shows it is
        // open.
        for (int key : new int[] {'*', '3', '9', '7', '0'}) Phone.press(key);
        assertTrue("the unlock screen", ((boolean[]) Phone.get("unlockedFlags"))[0]);
        // RIGHT moves the unlock index one step; 30 presses bound the search.
        for (int i = 0; i < 30 && Phone.getInt("unlockIndex") != mission; i++) Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        assertEquals(2, status(mission - 1));
        assertEquals(1, status(mission));
    }

    /** How far along its route the furthest car of a spawn script has got (3 per point reached). */
    static int routeStep() throws Exception {
        int step = -1;
        // Only list-3 actors with state 0 equal to 6 and state 2 not negative count. The result is
        // the largest state 16 among them, or -1 when there is none.
        for (Object o = ((Object[]) Phone.get("actorLists"))[3]; o != null; o = Phone.field(o.getClass(), "next").get(o)) {
            byte[] state = (byte[]) Phone.field(o.getClass(), "state").get(o);
            if (state[0] == 6 && state[2] >= 0) step = Math.max(step, state[16]);
        }
        return step;
    }

    @Test
    public void ea_theSpawnScriptsCarsDriveTheirRouteOutsideARace() throws Exception {
        unlock(4);
        toMarker(4);
        next();
        waitResult();
        // Waits up to 200 frames; the loop stops if the game leaves play, and the assert below
        // then reports that instead of a timeout.
        for (int i = 0; i < 200 && Phone.state() == 7 && routeStep() < 3; i++) Phone.frames(1);
        assertEquals("still playing", 7, Phone.state());
        assertTrue("a car passed its route's first point", routeStep() >= 3);
    }

    @Test
    public void eb_missionTwentyOffersItsRaceAndYesStartsIt() throws Exception {
        unlock(20);
        toMarker(20);
        Phone.frames(3);
        assertTrue("the offer", (Boolean) Phone.get("inCutscene"));
        // Puts the cursor on item 0 before FIRE accepts the offer.
        if (Phone.getInt("stateStep") != 0) Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitState(6, 3000);
        Phone.waitState(7, 60000);
        assertTrue((Boolean) Phone.get("raceMode"));
        assertEquals(3, opponents());
        Phone.waitFor("timer", 0, 10000);
        checkpoints();
        next();
        waitResult();
        assertEquals(2, status(20));
        Phone.waitState(7, 60000);
    }

    @Test
    public void ec_theSniperViewShowsTheSceneThroughTheScope() throws Exception {
        Phone.set("sniperView", true); // the sniper view, as script op 160 opens it
        Phone.call("setupView", 51, 60, 30, 30, 5, 2, 3000, 500);
        Phone.frames(2);
        int[] centre = new int[1];
        ((Image) Phone.get("offscreenImage")).getRGB(centre, 0, 1, Phone.getInt("mapScrollX") / 3 + 15, Phone.getInt("mapScrollY") / 3 + 27, 1, 1);
        // A yellow pixel would mean the scope's disc covers the spot, not the scene behind it.
        assertNotEquals("the scene, not the scope's disc", 0xFFFF00, centre[0] & 0xFFFFFF);
        Object[] actors = (Object[]) Phone.get("slotObjects");
        int slot = ((int[]) Phone.get("queueHeads"))[1]; // the first actor the sniper view draws
        while (actors[slot] == Phone.get("player") || actors[slot] == Phone.get("driver"))
            slot = ((int[]) Phone.get("slotLinks"))[slot] & 0xff; // neither the player nor the car it sits in
        Object actor = actors[slot];
        short[] stats = (short[]) Phone.field(actor.getClass(), "stats").get(actor);
        int health = stats[0];
        stats[7] = 0; // it stands still while placed, the frames running beside the test
        String hits = "";
        // The first pass aims half the actor's width plus 8 pixels to one side and should miss;
        // the second aims at the cross and should hit.
        for (int beside : new int[] {(stats[4] >> 8) + 8, 0}) { // a shot beside it, then one at the cross
            Phone.frames(10);
            Phone.waitFor("recoilOffset", 0, 10000); // the last shot's recoil settled
            for (int i = 0; i < 4; i++) {
                // The cross sits 15 pixels in from the camera base plus the map scroll on each
                // axis.
                int x = Phone.getInt("cameraBaseX") + Phone.getInt("mapScrollX") + 15 + beside, y = Phone.getInt("cameraBaseY") + Phone.getInt("mapScrollY") + 15;
                // The actor is placed again every frame so it stays on the aim point while the
                // game runs.
                Phone.place(actor, (x << 8) + stats[2] - stats[4] / 2, (y << 8) + stats[3] - stats[5] / 2);
                Phone.frames(1);
                if (i == 0) Phone.call("keyPressed", Phone.FIRE);
            }
            Phone.call("keyReleased", Phone.FIRE);
            // Appends "true" or "false" depending on whether this shot lowered health, so the
            // expected string records the order miss, then hit.
            hits += stats[0] < health;
        }
        // The view is reset before the assert so later tests play in the normal view even if this
        // one fails.
        Phone.set("sniperView", false);
        Phone.call("setupView", 0, 0, 0, 0, 0, 0, 0, 0);
        assertEquals("hit only at the cross", "falsetrue", hits);
    }

    @Test
    public void f_cheatUnlocksTheLastMissionWhichPaysAndWhoseEndingLeadsToTheCredits() throws Exception {
        unlock(3);
        toMarker(3);
        next();
        int money = Phone.getInt("money");
        next();
        assertTrue("the game is completed", (Boolean) Phone.get("gameCompleted"));
        waitResult();
        assertEquals("done", 2, status(3));
        assertEquals("paid", money + 2000, Phone.getInt("money"));
        // After the ending the game loads (6) and reaches state 13, the credits. SOFT_RIGHT there
        // opens state 14, and SOFT_LEFT leaves that for the main menu.
        Phone.waitState(6, 30000);
        Phone.waitState(13, 60000);
        Phone.frames(3);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitState(14, 10000);
        for (int i = 0; i < 5 && Phone.state() == 14; i++) Phone.press(Phone.SOFT_LEFT);
        Phone.waitState(5, 3000);
    }

    @Test
    public void g_theEndingMovesContinueOnToChapterTwo() throws Exception {
        RecordStore rs = RecordStore.openRecordStore(RecordStore.listRecordStores()[0], false);
        byte[] record = rs.getRecord(1);
        rs.closeRecordStore();
        // Byte 56 of the save holds the chapter, which the ending set to 1.
        assertEquals("chapter saved", 1, record[56]);
        Phone.frames(3);
        // Item 1 of the main menu is continue.
        Phone.select(1);
        Phone.waitState(7, 60000);
        assertEquals(1, Phone.getInt("currentChapter"));
        // Mission 30 is the first one checked in the second chapter.
        assertEquals("its first mission unlocked", 1, status(30));
        Phone.frames(45);
        Phone.pauseMenu(5);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitState(5, 60000);
    }

    @Test
    public void z_newGameConfirmedStartsOver() throws Exception {
        Phone.frames(3);
        // Item 0 is new game; its question opens on no, and UP moves to yes.
        Phone.select(0);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitState(7, 60000);
        assertEquals("money reset", 20, Phone.getInt("money"));
        assertEquals("mission 0 available again", 1, status(0));
        assertEquals("chapter 1", 0, Phone.getInt("currentChapter"));
    }
}
