/*
 * Drives the view and the scripted camera scenes, saves and loads progress, resets a new game and
 * runs a timed rain effect, all through static fields shared by every method. sceneScripts holds
 * camera scripts. advanceScript steps to the next command and sets its goal, velocity or timer,
 * and updateCameraScript does the per-tick work of that command before advancing. moveCamera moves
 * the 8.8 fixed-point camera anchor one tick towards the goal that those two methods set.
 * syncSaveData writes or reads one fixed-size record of 294 bytes, and resetGameState fills in
 * new-game values and then saves them at once. updateTimedEvent switches rain on and off by
 * wall-clock time, and drawParticles moves and draws the drops.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Every field is static, so all instances share one camera, one save buffer and one set of rain
 * drops.
 */
public final class GameCanvas extends Canvas implements Runnable {

   /**
    * Integer division that truncates, done once when the class loads.
    */
   static final int STEP_SIZE = 65536 / (speedDivisor * 2);

   static byte[] aggressionChances;
   static byte[] elitePercents;
   static byte[] eliteDelays;
   public static int[] despawnDistances;
   static byte[] clipSizes;
   static int[] upgradeCosts;
   static byte[] bitmapData;
   static short[] shortTable;
   static int volumeLevel;
   static int gameState;
   static byte screenState;
   static String statusText;
   static boolean ready;
   static int offsetX;
   static byte vibrationEnabled = 0;
   /**
    * Command 8 in updateCameraScript clips and fills through gfx, so it must be set before a
    * script runs that command.
    */
   static Graphics gfx = null;
   /**
    * Entry 13 going negative skips the running camera script.
    */
   static byte[] keyStates;
   /**
    * Milliseconds of play. It is saved as whole seconds.
    */
   static long gameClock = 0L;
   static byte[] enabledExtraEntries;
   public static boolean showNewBadge = true;
   static Sprite[] sprites = new Sprite[25];
   static int[] tintPixels;
   static int moveCount;
   static int levelTicks;
   static int animCounter;
   static int viewOffsetX;
   static boolean raining = false;
   /**
    * moveCamera reads the flags, velocity and position of player, and finished scripts focus back
    * on it, so it must be set before either runs.
    */
   static Actor player = null;
   static byte currentChapter;
   static byte spawnIndex;
   static byte spawnRoom;
   /**
    * Saved as four big-endian bytes each at offsets 32 to 55. Slot 0 starts at -1 after
    * resetGameState.
    */
   static final int[] weaponAmmo = new int[6];
   static short playerHealth;
   static int money;
   static byte levelCap;
   static byte alertLevel;
   static boolean playerOnFoot;
   static byte controlMode = 1;
   static int dialogFrame = -1;
   static boolean hasCheckpoint;
   /**
    * Saved as two bytes each at offsets 87 to 226.
    */
   static final short[] businessData = new short[70];
   /**
    * Saved as two bytes each at offsets 59 to 86.
    */
   static final short[] heldGoods = new short[14];
   static int columns = 6;
   static boolean bought;
   /**
    * Sized from the value columns holds when the class loads (6), so it has 30 entries, and
    * boughtOffset is fixed from the same value.
    */
   static final short[] fieldData = new short[5 * columns];
   /**
    * Each script is a run of commands laid out as [count, opcode, args...], where count is the
    * number of entries after itself. For example, [3, 7, 2, 0] is followed by the next command
    * four entries later.
    */
   static short[][] sceneScripts;
   static int activeMission = -1;
   public static byte[] escortHealth = new byte[3];
   static String hintText;
   static String lastDialogText;
   static int hintLine;
   /**
    * Saved at offsets 12 to 26. On load, bits 0 and 1 of entry 0 decide ready.
    */
   private static final byte[] missionStates = new byte[15];
   /**
    * Each entry is packed as one bit of byte 28 of the record, so only values 0 and 1 survive a
    * save.
    */
   private static final byte[] triggerFlags = new byte[4];
   /**
    * Heads of singly linked actor lists chained by Actor.next. Script selectors 0, 1 and 2 map to
    * lists 2, 3 and 0.
    */
   static final Actor[] actorLists = new Actor[5];
   static byte[] mapBlocks;
   static int mapPixelWidth;
   static int mapHeight;
   static int lastCameraX;
   static int lastCameraY;
   static int cameraBaseX;
   static int cameraBaseY;
   static int cameraFixedX;
   static int cameraFixedY;
   private static int targetCameraX;
   private static int targetCameraY;
   private static int cameraVelX;
   private static int cameraVelY;
   /**
    * 0 follows the player, 1 holds for a timed or target wait, 2 pans at a set velocity, and 3
    * marks that a pan or snap has arrived.
    */
   private static byte cameraMode;
   private static int sceneIndex = -1;
   /**
    * -1 means the script has not started, so the first advanceScript lands on entry 0.
    */
   private static int scenePos = -1;
   /**
    * Milliseconds for commands 6 and 7, and ticks for command 8.
    */
   private static int waitCounter;
   static Actor focusShip;

   // layout of the saved record
   static final int boughtOffset = 227 + 5 * columns * 2;
   /**
    * With columns 6, fieldData fills bytes 227 to 286. That puts the bought flag at 287, play time
    * at 288 to 291, the checkpoint flag at 292, sound at 293, and makes recordSize 294.
    */
   static final int timeOffset = boughtOffset + 1;
   static final int checkpointOffset = timeOffset + 4;
   static final int soundOffset = checkpointOffset + 1;
   static final int recordSize = soundOffset + 1;

   /**
    * One shared buffer that save fills and hands to the record store as it is.
    */
   static final byte[] recordData = new byte[recordSize];

   static int[] particleX = new int[18];
   static int[] particleY = new int[18];
   static int[] particleSpeed = new int[18];

   /**
    * 1 turns the rain drops on. randomizeParticles and drawParticles do nothing otherwise.
    */
   static int drawMode;
   static long lastCheckTime;

   /**
    * Moves the camera anchor (8.8 fixed point, top-left of the 130x104 view) one tick towards
    * targetCameraX/Y, clamps it to the map, then refreshes the view.
    */
   private static final void moveCamera() {
      int distX = Math.abs(cameraFixedX - targetCameraX);
      int distY = Math.abs(cameraFixedY - targetCameraY);
      // within three pixels (8.8 fixed point) of the goal
      if (distX < 768 && distY < 768) {
         cameraVelX = 0;
         cameraVelY = 0;
         refreshViewport();
         if (cameraMode == 2) {
            cameraMode = 3;
         }
         return;
      }

      // In mode 0 the camera holds still while the player lacks flag 8, has no velocity and
      // lastCameraX/Y are known (not -1).
      if (cameraMode == 0) {
         if ((player.flags & 8) == 0
               && player.velX == 0
               && player.velY == 0
               && lastCameraX != -1
               && lastCameraY != -1) {
            return;
         }
      }
      int prevX = cameraFixedX;
      int prevY = cameraFixedY;
      // Each tick moves by velocity times 80, the same 80 that the script timers take off per
      // tick.
      cameraFixedX += cameraVelX * 80;
      cameraFixedY += cameraVelY * 80;

      if (cameraMode == 2) {
         // When the goal is no more than one step away, the velocity is cut so that the next step
         // covers half the gap. A gap of 1000 gives velocity 6 and a step of 480, so the pan eases
         // in instead of overshooting.
         if (Math.abs(cameraFixedX - targetCameraX) <= Math.abs(cameraVelX * 80)) {
            cameraVelX = (targetCameraX - cameraFixedX) / 160;
         }
         if (Math.abs(cameraFixedY - targetCameraY) <= Math.abs(cameraVelY * 80)) {
            cameraVelY = (targetCameraY - cameraFixedY) / 160;
         }
      } else {
         // Outside a pan the camera also closes 80/900 of the remaining gap each tick. A 9000 gap
         // gains 800.
         cameraFixedX += (targetCameraX - cameraFixedX) * 80 / 900;
         cameraFixedY += (targetCameraY - cameraFixedY) * 80 / 900;
      }
      cameraFixedX = Math.max(0, cameraFixedX);
      cameraFixedY = Math.max(0, cameraFixedY);
      // The shift binds last, so the limit is (mapPixelWidth - 131) << 8. A 400-pixel map gives
      // 68864. min is applied after max, so a map narrower than 131 pixels leaves a negative
      // anchor.
      cameraFixedX = Math.min(cameraFixedX, mapPixelWidth - 130 - 1 << 8);
      cameraFixedY = Math.min(cameraFixedY, mapHeight - 104 - 1 << 8);

      // With flag 8 set, the step is undone on any axis where the player has no velocity and lies
      // more than 100 (8.8) past the new anchor on that axis. The other axis keeps its step.
      if ((player.flags & 8) != 0) {
         if (player.velY == 0 && cameraFixedY - player.getY() < -100) {
            cameraVelY = 0;
            cameraFixedY = prevY;
         }
         if (player.velX == 0 && cameraFixedX - player.getX() < -100) {
            cameraVelX = 0;
            cameraFixedX = prevX;
         }
      }

      // 16640 and 13312 are half of the 130x104 view in 8.8 fixed point
      if (cameraMode == 0 && playerOnFoot
            && (Math.abs(cameraFixedX - player.getX() + 16640)
            > 16640 && player.getX() > 0 && player.getX() < mapPixelWidth
            || Math.abs(cameraFixedY - player.getY() + 13312)
            > 13312 && player.getY() > 0 && player.getY() < mapHeight)) {
         // The abs test is true when player x minus cameraFixedX falls outside 0 to 33280, which is the
         // 130-pixel view width. The whole step is then undone on both axes.
         cameraVelX = 0;
         cameraVelY = 0;
         cameraFixedX = prevX;
         cameraFixedY = prevY;
      }

      // Whole-pixel top-left of the view, used once the fixed-point step is settled.
      cameraBaseX = cameraFixedX >> 8;
      cameraBaseY = cameraFixedY >> 8;
      refreshViewport();
   }

   /**
    * Runs one tick of the current script command and returns true once the script is finished or
    * skipped. Timers and the clip shrink return false until they expire, after which advanceScript
    * sets up the next command and its result is returned. While a pan is running (mode 2) nothing
    * happens here. moveCamera turns the mode to 3 on arrival, and pan opcodes 3, 4 and 5 then
    * reach the default case and advance.
    */
   private static final boolean updateCameraScript() {
      short[] script = sceneScripts[sceneIndex];
      // A negative key state skips the script. The camera snaps to the player, and scenePos is
      // set to the script length so later calls report it finished.
      if (keyStates[13] < 0) {
         cameraMode = 0;
         focusShip = player;
         targetCameraX = focusShip.getX() - 16640;
         targetCameraY = focusShip.getY() - 13312;
         cameraVelX = 0;
         cameraVelY = 0;
         setCameraPosition(targetCameraX, targetCameraY);
         scenePos = script.length;
         return true;
      }
      if (scenePos >= script.length) {
         cameraMode = 0;
         focusShip = player;
         return true;
      }
      if (cameraMode == 2) { // still panning
         return false;
      }
      // Opcodes 0, 1 and 2 jump straight to the goal that advanceScript computed, with no pan.
      switch (script[scenePos + 1]) {
         case 0:
         case 1:
         case 2:
            setCameraPosition(targetCameraX, targetCameraY);
            cameraMode = 3;
            break;
         // computeCameraTarget runs each tick while this command holds.
         case 6:
            if (focusShip == null) {
               return true;
            }
            computeCameraTarget();
            // With no positive time, the hold lasts until params[2] of focusShip becomes -1.
            if (script[scenePos + 2] <= 0) {
               if (focusShip.params[2] != -1) {
                  return false;
               }
               break;
            }
            // waitCounter holds milliseconds, so 80 is taken off per tick.
            waitCounter -= 80;
            if (waitCounter > 0) {
               return false;
            }
            break;
         // A plain timed pause that leaves the camera mode as it is.
         case 7:
            waitCounter -= 80;
            if (waitCounter > 0) {
               return false;
            }
            break;
         case 8:
            // shrink the clip towards the centre of the view
            waitCounter++;
            // waitCounter counts ticks here, and the clip shrinks until waitCounter reaches 27. At
            // waitCounter 10 the clip is 82x42 at (24, 44).
            if (waitCounter * 3 < 80) {
               int clipWidth = 130 - 130 * waitCounter * 3 / 80;
               int clipHeight = 66 - 66 * waitCounter * 3 / 80;
               int clipX = 0 + (130 - clipWidth) / 2;
               int clipY = 32 + (66 - clipHeight) / 2;
               // The whole 130x66 band from y 32 is cleared to black before the smaller clip is
               // set. That clip stays on gfx for the drawing that follows.
               gfx.setClip(0, 32, 130, 66);
               gfx.setColor(0);
               gfx.fillRect(0, 32, 130, 66);
               gfx.setClip(clipX, clipY, clipWidth, clipHeight);
               return false;
            }
            break;
         // From this method command 9 never advances. Only the skip branch above ends it.
         case 9:
            return false;
         default:
            break;
      }
      // Finished timers, the finished clip and every other opcode move on to the next command.
      return advanceScript();
   }

   /**
    * Moves scenePos to the next command and sets up its camera goal, velocity or timer. Returns
    * true only when the script is exhausted.
    */
   private static final boolean advanceScript() {
      short[] script = sceneScripts[sceneIndex];
      // each command starts with its length
      if (scenePos < 0) {
         scenePos = 0;
      } else {
         scenePos += script[scenePos] + 1;
      }
      if (scenePos >= script.length) {
         cameraMode = 0;
         focusShip = player;
         return true;
      }
      // Cases 3, 4 and 5 set pan mode and fall through. Opcodes 0 and 3 aim at an actor, 2 and 5
      // at the player, and 1 and 4 at a tile.
      switch (script[scenePos + 1]) {
         case 3:
         case 5:
            cameraMode = 2;
         case 0:
         case 2:
            if (script[scenePos + 1] != 5
                  && script[scenePos + 1] != 2) {
               int listIndex = -1;
               if (script[scenePos + 2] == 0) {
                  listIndex = 2;
               } else if (script[scenePos + 2] == 1) {
                  listIndex = 3;
               } else if (script[scenePos + 2] == 2) {
                  listIndex = 0;
               }
               // The selector must be 0, 1 or 2, and an actor with flag 0x800 and the given typeId
               // must exist, because the goal below reads focusShip.
               Actor actor = actorLists[listIndex];
               while (true) {
                  if (actor == null
                        || (actor.flags & 0x800) != 0
                        && actor.typeId == script[scenePos + 3]) {
                     break;
                  }
                  actor = actor.next;
               }
               focusShip = actor;
            } else {
               focusShip = player;
            }
            targetCameraX = focusShip.getX() - 16640;
            targetCameraY = focusShip.getY() - 13312;
            break;
         case 4:
            cameraMode = 2;
         case 1:
            int tileIndex;
            if (script[scenePos + 2] == 3) {
               tileIndex = script[scenePos + 4];
               // Selector 3 aims at a tile's position plus half of the getTileWidth and
               // getTileHeight values, shifted into 8.8.
               targetCameraX = getTilePointX(tileIndex, script[scenePos + 3]) + (getTileWidth(tileIndex, script[scenePos + 3]) / 2 << 8);
               targetCameraY = getTilePointY(tileIndex, script[scenePos + 3]) + (getTileHeight(tileIndex, script[scenePos + 3]) / 2 << 8);
            } else if (script[scenePos + 2] == 4) {
               tileIndex = script[scenePos + 4];
               int frameIndex;
               // Selector 4 uses the low 5 bits of mapBlocks as the frame index.
               targetCameraX = Actor.frameOffsetX(frameIndex = mapBlocks[tileIndex] & 0x1f, script[scenePos + 3]) + (tileXToPixel(tileIndex) << 8);
               targetCameraY = Actor.frameOffsetY(frameIndex, script[scenePos + 3]) + (tileYToPixel(tileIndex) << 8);
            }
            // Turns the centre point into the top-left anchor of the 130x104 view.
            targetCameraX -= 16640;
            targetCameraY -= 13312;
            break;
         case 6:
            if (script[scenePos + 2] > 0) {
               // Seconds become milliseconds. The value -1 makes updateCameraScript wait on the
               // target instead.
               waitCounter = script[scenePos + 2] * 1000;
            } else {
               waitCounter = -1;
            }
            // Mode 1 keeps updateCameraScript waiting on this command without a pan.
            cameraMode = 1;
            break;
         case 7:
            waitCounter = script[scenePos + 2] * 1000;
            break;
         // Restarts the tick count for the clip shrink.
         case 8:
            waitCounter = 0;
            break;
         // Sets up the dialog text from getText, starting at its first line, with the frame taken
         // from argument 3.
         case 9:
            moveCount = 0;
            hintText = getText(script[scenePos + 2]);
            hintLine = 0;
            dialogFrame = script[scenePos + 3];
            break;
         default:
            break;
      }
      // Same map clamp as in moveCamera, so a goal never lies where the camera cannot go.
      targetCameraX = Math.max(0, targetCameraX);
      targetCameraY = Math.max(0, targetCameraY);
      targetCameraX = Math.min(targetCameraX, mapPixelWidth - 130 - 1 << 8);
      targetCameraY = Math.min(targetCameraY, mapHeight - 104 - 1 << 8);
      // Commands 7, 8 and 9 leave cameraVelX and cameraVelY as the previous command set them.
      if (script[scenePos + 1] == 7
            || script[scenePos + 1] == 8
            || script[scenePos + 1] == 9) {
         return false;
      }
      if (cameraMode == 2) {
         // The pan is set to cover the distance in 100 ticks (8000 / 80). Any step under 2560 (10
         // pixels) is raised to velocity 32, so 64000 away gives velocity 8, which becomes 32. A
         // zero velocity becomes +32.
         cameraVelX = (targetCameraX - cameraFixedX) / 8000;
         cameraVelY = (targetCameraY - cameraFixedY) / 8000;
         if (Math.abs(cameraVelX * 80) < 2560) {
            if (cameraVelX < 0) {
               cameraVelX = -32;
            } else {
               cameraVelX = 32;
            }
         }
         if (Math.abs(cameraVelY * 80) < 2560) {
            if (cameraVelY < 0) {
               cameraVelY = -32;
            } else {
               cameraVelY = 32;
            }
         }
      } else {
         // Non-pan goals are reached by the easing in moveCamera alone.
         cameraVelX = 0;
         cameraVelY = 0;
      }
      return false;
   }

   /**
    * Opens (creating if needed) the record store and, with save true, writes recordData into its
    * first enumerated record, or adds one when none exists. With save false it reads the first
    * record back into the fields. Returns true on a finished save or a load of exactly recordSize
    * bytes. A record of another size, an empty store or any RecordStoreException gives false, and
    * the store is closed in every case.
    */
   final static boolean syncSaveData(boolean save) {
      RecordStore recordStore = null;
      RecordEnumeration recordEnum = null;
      try {
         recordStore = RecordStore.openRecordStore("Gangstar - Crime City",
               true);
         // No filter or sort order is given, and the enumeration is not kept updated, so only the
         // record found first is used.
         recordEnum = recordStore.enumerateRecords(null, null, false);
         byte[] buffer;
         if (save) {
            recordData[0] = (byte) volumeLevel;
            recordData[1] = vibrationEnabled;
            recordData[2] = controlMode;
            // This clamps the live money value as well as the saved copy.
            if (money > 999999999) {
               money = 999999999;
            }
            // Big-endian, high byte first. The load reverses this.
            recordData[3] = (byte) (money >>> 24);
            recordData[4] = (byte) (money >>> 16);
            recordData[5] = (byte) (money >>> 8);
            recordData[6] = (byte) (money & 0xFF);
            recordData[7] = levelCap;
            // playerHealth and levelCap are stored in one byte each. The load sign-extends them, so only
            // -128 to 127 survive the round trip.
            recordData[8] = (byte) playerHealth;
            // Bytes 9 to 11.
            System.arraycopy(escortHealth, 0, recordData, 9, 3);
            // Bytes 12 to 26.
            System.arraycopy(missionStates, 0, recordData, 12, missionStates.length);
            // alertLevel is recomputed by computeRank (from money and missionStates) before it is
            // stored.
            alertLevel = computeRank();
            recordData[27] = alertLevel;

            // flags are packed one bit each
            recordData[28] = 0;
            // flagGroup moves to the next byte every 8 flags. With 4 flags only byte 28 is
            // written, and bytes 29 to 31 stay 0. Flags {1,0,1,0} pack to 5.
            int flagGroup = 0;
            for (int idx = 0; idx < triggerFlags.length; idx++) {
               if (idx != 0 && idx % 8 == 0) {
                  ++flagGroup;
               }
               recordData[28 + flagGroup] |= (triggerFlags[idx] << idx - flagGroup * 8);
            }

            for (int idx = 0; idx < 6; idx++) {
               recordData[32  + idx * 4]     = (byte) (weaponAmmo[idx] >>> 24);
               recordData[32  + idx * 4 + 1] = (byte) (weaponAmmo[idx] >>> 16);
               recordData[32  + idx * 4 + 2] = (byte) (weaponAmmo[idx] >>> 8);
               recordData[32  + idx * 4 + 3] = (byte) (weaponAmmo[idx] & 0xFF);
            }
            recordData[56] = currentChapter;
            recordData[57] = spawnIndex;
            recordData[58] = spawnRoom;
            for (int idx = 0; idx < heldGoods.length; ++idx) {
               recordData[59 + idx * 2]     = (byte) (heldGoods[idx] >>> 8);
               recordData[59 + idx * 2 + 1] = (byte) (heldGoods[idx] & 0xFF);
            }
            for (int idx = 0; idx < 70; ++idx) {
               recordData[87 + idx * 2]     = (byte) (businessData[idx] >>> 8);
               recordData[87 + idx * 2 + 1] = (byte) (businessData[idx] & 0xFF);
            }

            for (int idx = 0; idx < 5 * columns; ++idx) {
               recordData[227 + idx * 2 + 0] = (byte) (fieldData[idx] >>> 8);
               recordData[227 + idx * 2 + 1] = (byte) (fieldData[idx] & 0xFF);
            }

            // Saved as 1 or 0. The load treats any positive byte as true.
            recordData[boughtOffset] = (byte) (bought ? 1 : 0);
            // stored in seconds
            recordData[timeOffset] = (byte) ((int) (gameClock / 1000L) >>> 24);
            recordData[timeOffset + 1] = (byte) ((int) (gameClock / 1000L) >>> 16);
            recordData[timeOffset + 2] = (byte) ((int) (gameClock / 1000L) >>> 8);
            recordData[timeOffset + 3] = (byte) ((int) (gameClock / 1000L) & 0xFF);
            recordData[checkpointOffset] = (byte) (hasCheckpoint ? 1 : 0);
            recordData[soundOffset] = (byte) (showNewBadge ? 1 : 0);

            // buffer is the shared recordData itself, so a later save overwrites it in place.
            buffer = recordData;
            if (recordEnum.hasNextElement()) {
               recordStore.setRecord(recordEnum.nextRecordId(), buffer, 0, buffer.length);
            } else {
               recordStore.addRecord(buffer, 0, buffer.length);
            }
            return true;
         }
         try {
            // An empty store makes nextRecordId throw InvalidRecordIDException, which is caught
            // below.
            buffer = recordStore.getRecord(recordEnum.nextRecordId());
            // A record of any other size leaves every field untouched and ends in the final return
            // false.
            if (buffer.length == recordSize) {
               // Only volumeLevel is read unsigned. The other single bytes keep Java's sign
               // extension.
               volumeLevel = buffer[0] & 255;
               vibrationEnabled = buffer[1];
               controlMode = buffer[2];
               money = (buffer[3] & 255) << 24 | (buffer[4] & 255) << 16 | ((buffer[5] & 255) << 8) | (buffer[6] & 255);
               levelCap = buffer[7];
               playerHealth = (short) buffer[8];

               System.arraycopy(buffer, 9, escortHealth, 0, 3);
               System.arraycopy(buffer, 12, missionStates, 0, missionStates.length);

               alertLevel = buffer[27];

               int flagGroup = 0;
               for (int idx = 0; idx < triggerFlags.length; idx++) {
                  if (idx != 0 && idx % 8 == 0) {
                     ++flagGroup;
                  }
                  // Shifts the flag's bit down and keeps it as 0 or 1.
                  triggerFlags[idx] = (byte)(buffer[28 + flagGroup] >> idx - flagGroup * 8 & 1);
               }

               for (int idx = 0; idx < 6; idx++) {
                  weaponAmmo[idx] = (buffer[32 + idx * 4] & 255) << 24
                                 | (buffer[32 + idx * 4 + 1] & 255) << 16
                                 | (buffer[32 + idx * 4 + 2] & 255) << 8
                                 | (buffer[32 + idx * 4 + 3] & 255);
               }
               currentChapter = buffer[56];
               spawnIndex = buffer[57];
               spawnRoom = buffer[58];

               for (int idx = 0; idx < heldGoods.length; ++idx) {
                  heldGoods[idx] = (short)((buffer[59 + idx * 2] & 255) << 8 | buffer[59 + idx * 2 + 1] & 255);
               }
               for (int idx = 0; idx < 70; ++idx) {
                  businessData[idx] = (short)((buffer[87 + idx * 2] & 255) << 8 | buffer[87 + idx * 2 + 1] & 255);
               }

               for (int idx = 0; idx < 5 * columns; ++idx) {
                  fieldData[idx] = (short)((buffer[227 + idx * 2     ] & 255) << 8 |
                                            buffer[227 + idx * 2 + 1] & 255);
               }
               bought = buffer[boughtOffset] > 0;
               // The masks keep the four bytes unsigned before the seconds are turned back into
               // milliseconds.
               gameClock = ((long) (buffer[timeOffset] & 255) << 24
                     | (long) (buffer[timeOffset + 1] & 255) << 16
                     | (long) (buffer[timeOffset + 2] & 255) << 8
                     | (long) (buffer[timeOffset + 3] & 255)) * 1000L;
               hasCheckpoint = buffer[checkpointOffset] != 0;
               showNewBadge = buffer[soundOffset] != 0;
               // ready is only ever set here and never cleared, so other bit patterns leave it as
               // it was.
               if ((missionStates[0] & 3) == 2) {
                  ready = true;
               }
               return true;
            }
         } catch (InvalidRecordIDException e) {
            // A missing record counts as nothing to load.
            recordEnum.reset();
            return false;
         }
      } catch (RecordStoreException e) {
         return false;
      } finally {
         if (recordEnum != null) {
            recordEnum.reset();
            recordEnum.destroy();
         }
         if (recordStore != null) {
            try {
               // A close failure is ignored, so the result already chosen stands.
               recordStore.closeRecordStore();
            } catch (RecordStoreException e) {
            }
         }
      }
      // Reached only by a load whose record has the wrong size.
      return false;
   }

   /**
    * Puts progress back to new-game values (20 money, 100 health, spawn room 35) and saves at
    * once, which overwrites the stored record. volumeLevel, vibrationEnabled, controlMode and
    * showNewBadge are not touched, so the saved settings carry over.
    */
   private static final void resetGameState() {
      gameClock = 0L;
      bought = false;
      viewOffsetX = 0;
      money = 20;
      levelCap = 0;
      playerHealth = 100;
      for (int i = 0; i < missionStates.length; i++) {
         missionStates[i] = 0;
      }
      // Bits 0 and 1 of this byte equal to 2 set ready on load. Starting at 1 keeps ready
      // clear.
      missionStates[0] = 1;
      for (int i = 0; i < 14; ++i) {
         heldGoods[i] = 0;
      }
      for (int i = 0; i < 4; ++i) {
         triggerFlags[i] = 0;
      }
      for (int i = 0; i < 6; ++i) {
         weaponAmmo[i] = 0;
      }
      for (int i = 0; i < 70; ++i) {
          businessData[i] = 0;
      }
      for (int i = 0; i < 5 * columns; ++i) {
         fieldData[i] = 0;
      }
      releaseEscorts();
      saveEscortHealth();
      weaponAmmo[0] = -1;
      currentChapter = 0;
      spawnRoom = 35;
      spawnIndex = 0;
      activeMission = -1;
      lastDialogText = "";
      hasCheckpoint = false;
      ready = false;
      // Writes the fresh state, so a later load returns a new game.
      syncSaveData(true);
   }

   /**
    * Rain stops 60 seconds after lastCheckTime. A new roll happens only once 360 seconds have
    * passed, and lastCheckTime restarts from each roll.
    */
   static final void updateTimedEvent() {
      long currentTimeMillis = System.currentTimeMillis();
      // clock went backwards
      if (currentTimeMillis < lastCheckTime) {
         lastCheckTime = currentTimeMillis;
         raining = false;
         drawMode = 0;
      }
      // Within 60 seconds of the last roll nothing changes, so any rain keeps falling.
      if (currentTimeMillis - lastCheckTime < 60000L) {
         return;
      }
      drawMode = 0;
      raining = false;
      // From 60 to 360 seconds the effect stays off with no new roll.
      if (currentTimeMillis - lastCheckTime < 360000L) {
         return;
      }
      // The window restarts only when a roll happens.
      lastCheckTime = currentTimeMillis;
      if (randomRange(0, 5) == 2) {
         // drawMode must be 1 before randomizeParticles, which does nothing otherwise.
         drawMode = 1;
         randomizeParticles();
         raining = true;
      }
   }

   /**
    * Scatters all 18 drops over the view, from x 0 to 130 and y 12 to 116, each with a fall speed
    * of 5 to 18 pixels per frame.
    */
   static final void randomizeParticles() {
      if (drawMode == 1) {
         for (int idx = 0; idx < 18; ++idx) {
            particleX[idx] = randomRange(0, 130);
            particleY[idx] = randomRange(12, 116);
            particleSpeed[idx] = randomRange(5, 18);
         }
      }
   }

   /**
    * Each call moves every drop down by its speed and draws it as a vertical line as long as that
    * speed. A drop past y 116 respawns at a random x just above y 12. margin is 0, so x only
    * changes on respawn or wrap.
    */
   static final void drawParticles(Graphics screen) {
      int margin = 0;
      if (drawMode == 1) {
         screen.setColor(0x7F969C);
         for (int idx = 0; idx < 18; ++idx) {
            if (particleY[idx] > 116 - margin) {
               particleX[idx] = randomRange(margin, 130 - margin);
               particleY[idx] = 12 - particleSpeed[idx];
            } else {
               particleY[idx] += particleSpeed[idx];
               particleX[idx] += margin;
            }
            // Drops leaving one side reappear at the other edge.
            if (particleX[idx] > 130 - margin) {
               particleX[idx] = 0;
            } else if (particleX[idx] < margin) {
               particleX[idx] = 130;
            }
            screen.drawLine(particleX[idx], particleY[idx], particleX[idx],
                  particleY[idx] + particleSpeed[idx]);
         }
      }
   }

}
