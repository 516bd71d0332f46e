import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends Canvas implements Runnable {

   static final int unitScale = 65536 / (baseScale * 2);

   static byte[] byteBufferH;
   static byte[] auxData;
   static byte[] paletteData;
   public static int[] palette2;
   static byte[] byteBufferM;
   static int[] cellStamps;
   static byte[] bitmapData;
   static short[] shortTable;
   static int cameraX;
   static int cameraY;
   static byte modeId;
   static String statusText;
   static boolean endFlag;
   static int frameCounter4;
   static byte soundOn = 0;
   static Graphics screenGraphics = null;
   static byte[] keyStates;
   static long animStartTime = 0L;
   static byte[] cityBytes;
   public static boolean soundOn2 = true;
   static Sprite[] sprites = new Sprite[25];
   static int[] backdropRow;
   static int distance;
   static int tickValue;
   static int stepValue;
   static int animTicks;
   static boolean laserFlag = false;
   static Actor player = null;
   static byte currentZone;
   static byte cityZone;
   static byte exitTileB;
   static final int[] cooldowns = new int[6];
   static short health;
   static int cash;
   static byte armor;
   static byte checksum;
   static boolean keepPlayerInView;
   static byte cursorMode = 1;
   static int messageIndex = -1;
   static boolean entitiesVisible;
   static final short[] missionFlags = new short[70];
   static final short[] emptyRow = new short[14];
   static int slotCount = 6;
   static boolean cheatUnlocked;
   static final short[] itemSlots = new short[5 * slotCount];
   static short[][] scripts;
   static int activeBlock = -1;
   public static byte[] playerInitials = new byte[3];
   static String hintText;
   static String statusText2;
   static int textTimer;
   private static final byte[] achievementBits = new byte[15];
   private static final byte[] flagBits = new byte[4];
   static final Actor[] entityLists = new Actor[5];
   static byte[] animSequence;
   static int mapPixelWidth;
   static int mapHeight;
   static int lastCellX;
   static int lastCellY;
   static int cameraX4;
   static int cameraY3;
   static int anchorX;
   static int anchorY;
   private static int cameraGoalX;
   private static int cameraGoalY;
   private static int cameraVelX;
   private static int cameraVelY;
   private static byte cameraMode;
   private static int cursorIndex = -1;
   private static int cursorSub = -1;
   private static int scriptWait;
   static Actor cameraTarget;

   // layout of the saved record
   static final int offsetCheat = 227 + 5 * slotCount * 2;
   /**
    * With slotCount 6, the item slots fill bytes 227 to 286. That puts the cheat byte at 287, play
    * time at 288 to 291, tutorial at 292, sound at 293, and makes recordSize 294.
    */
   static final int offsetPlayTime = offsetCheat + 1;
   static final int offsetTutorial = offsetPlayTime + 4;
   static final int offsetSound = offsetTutorial + 1;
   static final int recordSize = offsetSound + 1;

   /**
    * One buffer is reused and overwritten on every save. A stored record loads only if its length
    * equals recordSize, so any change to this layout makes existing saves fail to load.
    */
   static final byte[] recordBuffer = new byte[recordSize];

   static int[] particleX = new int[18];
   static int[] particleY = new int[18];
   static int[] particleSpeed = new int[18];

   static int laserState;
   static long laserTime;

   /**
    * Moves the camera anchor (8.8 fixed point, top-left of the 130x104 view) one tick towards
    * cameraGoalX/Y, clamps it to the map, then refreshes the view.
    */
   private static final void updateCamera() {
      int distX = Math.abs(anchorX - cameraGoalX);
      int distY = Math.abs(anchorY - cameraGoalY);
      // within three pixels (8.8 fixed point) of the goal
      if (distX < 768 && distY < 768) {
         cameraVelX = 0;
         cameraVelY = 0;
         updateView();
         if (cameraMode == 2) {
            cameraMode = 3;
         }
         return;
      }

      // In mode 0 the camera holds still while the player lacks flag 8, has no velocity and a last
      // cell is known.
      if (cameraMode == 0) {
         if ((player.flags & 8) == 0
               && player.velX == 0
               && player.velY == 0
               && lastCellX != -1
               && lastCellY != -1) {
            return;
         }
      }
      int prevX = anchorX;
      int prevY = anchorY;
      // One tick moves the anchor by velocity times 80, the same 80 that script waits subtract per
      // tick.
      anchorX += cameraVelX * 80;
      anchorY += cameraVelY * 80;

      if (cameraMode == 2) {
         // When the remaining gap is no more than one step, the velocity becomes gap / 160, so the
         // next step covers half the gap. For example, a gap of 1600 gives velocity 10 and a step
         // of 800.
         if (Math.abs(anchorX - cameraGoalX) <= Math.abs(cameraVelX * 80)) {
            cameraVelX = (cameraGoalX - anchorX) / 160;
         }
         if (Math.abs(anchorY - cameraGoalY) <= Math.abs(cameraVelY * 80)) {
            cameraVelY = (cameraGoalY - anchorY) / 160;
         }
      } else {
         // Outside mode 2 this closes 80/900 of the gap per tick. A gap of 9000 moves 800.
         anchorX += (cameraGoalX - anchorX) * 80 / 900;
         anchorY += (cameraGoalY - anchorY) * 80 / 900;
      }
      anchorX = Math.max(0, anchorX);
      anchorY = Math.max(0, anchorY);
      // The shift binds after the subtractions, so the limit is (mapPixelWidth - 131) << 8. A
      // 500-pixel map gives 94464.
      anchorX = Math.min(anchorX, mapPixelWidth - 130 - 1 << 8);
      anchorY = Math.min(anchorY, mapHeight - 104 - 1 << 8);

      // A player with flag 8 that is not moving on an axis keeps the previous anchor on that axis
      // when the anchor is over 100 units below the player's coordinate.
      if ((player.flags & 8) != 0) {
         if (player.velY == 0 && anchorY - player.getY() < -100) {
            cameraVelY = 0;
            anchorY = prevY;
         }
         if (player.velX == 0 && anchorX - player.getX() < -100) {
            cameraVelX = 0;
            anchorX = prevX;
         }
      }

      // 16640 and 13312 are half of the 130x104 view in 8.8 fixed point
      if (cameraMode == 0 && keepPlayerInView
            && (Math.abs(anchorX - player.getX() + 16640)
            > 16640 && player.getX() > 0 && player.getX() < mapPixelWidth
            || Math.abs(anchorY - player.getY() + 13312)
            > 13312 && player.getY() > 0 && player.getY() < mapHeight)) {
         // The abs test is true when player x minus anchorX falls outside 0 to 33280, which is the
         // 130-pixel view width. The whole step is then undone on both axes.
         cameraVelX = 0;
         cameraVelY = 0;
         anchorX = prevX;
         anchorY = prevY;
      }

      // Whole pixels for drawing.
      cameraX4 = anchorX >> 8;
      cameraY3 = anchorY >> 8;
      updateView();
   }

   /**
    * Runs one tick of the current script. Returns true when the script has finished or been
    * skipped, false while it is still running.
    */
   private static final boolean processScriptStep() {
      short[] script = scripts[cursorIndex];
      // A negative key state skips the script. The camera snaps to the player, and cursorSub is
      // set to the script length so later calls report it finished.
      if (keyStates[13] < 0) {
         cameraMode = 0;
         cameraTarget = player;
         cameraGoalX = cameraTarget.getX() - 16640;
         cameraGoalY = cameraTarget.getY() - 13312;
         cameraVelX = 0;
         cameraVelY = 0;
         clampViewPosition(cameraGoalX, cameraGoalY);
         cursorSub = script.length;
         return true;
      }
      if (cursorSub >= script.length) {
         cameraMode = 0;
         cameraTarget = player;
         return true;
      }
      if (cameraMode == 2) { // still easing
         return false;
      }
      switch (script[cursorSub + 1]) {
         case 0:
         case 1:
         case 2:
            clampViewPosition(cameraGoalX, cameraGoalY);
            cameraMode = 3;
            break;
         case 6:
            if (cameraTarget == null) {
               return true;
            }
            followCameraTarget();
            // A non-positive duration means waiting until the target's params[2] becomes -1 rather
            // than waiting on a timer.
            if (script[cursorSub + 2] <= 0) {
               if (cameraTarget.params[2] != -1) {
                  return false;
               }
               break;
            }
            // scriptWait holds milliseconds, so 80 is taken off per tick.
            scriptWait -= 80;
            if (scriptWait > 0) {
               return false;
            }
            break;
         case 7:
            scriptWait -= 80;
            if (scriptWait > 0) {
               return false;
            }
            break;
         case 8:
            // shrink the clip towards the centre of the view
            scriptWait++;
            // scriptWait counts ticks here, and the clip shrinks until scriptWait reaches 27. At
            // scriptWait 10 the clip is 82x42 at (24, 44).
            if (scriptWait * 3 < 80) {
               int w0 = 130 - 130 * scriptWait * 3 / 80;
               int h0 = 66 - 66 * scriptWait * 3 / 80;
               int x0 = 0 + (130 - w0) / 2;
               int y0 = 32 + (66 - h0) / 2;
               // The whole 130x66 band from y 32 is cleared to black before the smaller clip is
               // set. That clip stays on screenGraphics for the drawing that follows.
               screenGraphics.setClip(0, 32, 130, 66);
               screenGraphics.setColor(0);
               screenGraphics.fillRect(0, 32, 130, 66);
               screenGraphics.setClip(x0, y0, w0, h0);
               return false;
            }
            break;
         case 9:
            // Command 9 never completes in this method.
            return false;
         default:
            break;
      }
      return advanceScriptCommand();
   }

   /**
    * Moves cursorSub to the next command and sets up its camera goal, velocity or timer. Returns
    * true only when the script is exhausted.
    */
   private static final boolean advanceScriptCommand() {
      short[] script = scripts[cursorIndex];
      // each command starts with its length
      if (cursorSub < 0) {
         cursorSub = 0;
      } else {
         // Each command is its length word, then that many words starting with the opcode. The
         // command [3, 6, 2, 0] at 0 puts the next command at 4.
         cursorSub += script[cursorSub] + 1;
      }
      if (cursorSub >= script.length) {
         cameraMode = 0;
         cameraTarget = player;
         return true;
      }
      switch (script[cursorSub + 1]) {
         case 3:
         case 5:
            // Commands 3 and 5 fall through to 0 and 2 after selecting the fixed-velocity pan.
            // Commands 5 and 2 target the player; 0 and 3 search an entity list.
            cameraMode = 2;
         case 0:
         case 2:
            if (script[cursorSub + 1] != 5
                  && script[cursorSub + 1] != 2) {
               int listIndex = -1;
               // Selector 0 searches list 2, selector 1 searches list 3, and selector 2 searches
               // list 0.
               if (script[cursorSub + 2] == 0) {
                  listIndex = 2;
               } else if (script[cursorSub + 2] == 1) {
                  listIndex = 3;
               } else if (script[cursorSub + 2] == 2) {
                  listIndex = 0;
               }
               // The selector must be 0, 1 or 2, and an actor with flag 0x800 and the given typeId
               // must exist, because the goal below reads cameraTarget.
               Actor actor = entityLists[listIndex];
               while (true) {
                  if (actor == null
                        || (actor.flags & 0x800) != 0
                        && actor.typeId == script[cursorSub + 3]) {
                     break;
                  }
                  actor = actor.next;
               }
               cameraTarget = actor;
            } else {
               cameraTarget = player;
            }
            cameraGoalX = cameraTarget.getX() - 16640;
            cameraGoalY = cameraTarget.getY() - 13312;
            break;
         case 4:
            // Command 4 falls through to 1 with the fixed-velocity pan selected.
            cameraMode = 2;
         case 1:
            int target;
            if (script[cursorSub + 2] == 3) {
               target = script[cursorSub + 4];
               // Selector 3 aims at a tile's position plus half of the tileSpriteId and
               // tileFlagBits values, shifted into 8.8.
               cameraGoalX = tileXPos(target, script[cursorSub + 3]) + (tileSpriteId(target, script[cursorSub + 3]) / 2 << 8);
               cameraGoalY = tileYPos(target, script[cursorSub + 3]) + (tileFlagBits(target, script[cursorSub + 3]) / 2 << 8);
            } else if (script[cursorSub + 2] == 4) {
               target = script[cursorSub + 4];
               int frameIndex;
               // Selector 4 uses the low 5 bits of animSequence as the frame index.
               cameraGoalX = Actor.frameOffsetX(frameIndex = animSequence[target] & 0x1f, script[cursorSub + 3]) + (tileToPixelX(target) << 8);
               cameraGoalY = Actor.frameOffsetY(frameIndex, script[cursorSub + 3]) + (tileToPixelY(target) << 8);
            }
            // Offsetting by half the view centres the goal on screen.
            cameraGoalX -= 16640;
            cameraGoalY -= 13312;
            break;
         case 6:
            if (script[cursorSub + 2] > 0) {
               // Seconds become milliseconds. The value -1 makes processScriptStep wait on the
               // target instead.
               scriptWait = script[cursorSub + 2] * 1000;
            } else {
               scriptWait = -1;
            }
            cameraMode = 1;
            break;
         case 7:
            scriptWait = script[cursorSub + 2] * 1000;
            break;
         case 8:
            scriptWait = 0;
            break;
         case 9:
            distance = 0;
            hintText = getString(script[cursorSub + 2]);
            textTimer = 0;
            messageIndex = script[cursorSub + 3];
            break;
         default:
            break;
      }
      cameraGoalX = Math.max(0, cameraGoalX);
      cameraGoalY = Math.max(0, cameraGoalY);
      cameraGoalX = Math.min(cameraGoalX, mapPixelWidth - 130 - 1 << 8);
      cameraGoalY = Math.min(cameraGoalY, mapHeight - 104 - 1 << 8);
      if (script[cursorSub + 1] == 7
            || script[cursorSub + 1] == 8
            || script[cursorSub + 1] == 9) {
         // Commands 7, 8 and 9 leave the current velocity as it is.
         return false;
      }
      if (cameraMode == 2) {
         // This velocity crosses the gap in about 100 ticks, but never slower than 10 pixels a
         // tick (32 * 80 = 2560). A gap of 400000 gives velocity 50, while a gap of 100000 gives
         // 12, which is raised to 32. A velocity of zero becomes +32.
         cameraVelX = (cameraGoalX - anchorX) / 8000;
         cameraVelY = (cameraGoalY - anchorY) / 8000;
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
         cameraVelX = 0;
         cameraVelY = 0;
      }
      return false;
   }

   /**
    * Saves the state to the first record of the store, or loads it from that record. Returns true
    * after a save or after loading a record of exactly recordSize bytes, and false otherwise. The
    * store is created if absent.
    */
   final static boolean persistRecord(boolean save) {
      int status;
      RecordStore recordStore = null;
      RecordEnumeration recordEnumeration1 = null;
      try {
         recordStore = RecordStore.openRecordStore("Gangstar - Crime City",
               true);
         recordEnumeration1 = recordStore.enumerateRecords(null, null, false);
         byte[] buffer;
         if (save) {
            recordBuffer[0] = (byte) cameraX;
            recordBuffer[1] = soundOn;
            recordBuffer[2] = cursorMode;
            // This clamps the live cash value as well as the saved copy.
            if (cash > 999999999) {
               cash = 999999999;
            }
            recordBuffer[3] = (byte) (cash >>> 24);
            recordBuffer[4] = (byte) (cash >>> 16);
            recordBuffer[5] = (byte) (cash >>> 8);
            recordBuffer[6] = (byte) (cash & 0xFF);
            recordBuffer[7] = armor;
            // Health and armor are stored in one byte each. The load sign-extends them, so only
            // -128 to 127 survive the round trip.
            recordBuffer[8] = (byte) health;
            System.arraycopy(playerInitials, 0, recordBuffer, 9, 3);
            System.arraycopy(achievementBits, 0, recordBuffer, 12, achievementBits.length);
            // The checksum is taken once bytes 0 to 26 are filled and before the later fields are
            // written.
            checksum = computeChecksum();
            recordBuffer[27] = checksum;

            // flags are packed one bit each
            recordBuffer[28] = 0;
            int flagGroup = 0;
            for (int idx = 0; idx < flagBits.length; idx++) {
               // Bit idx of the flag bytes starting at 28. The four flags fill bits 0 to 3 of byte
               // 28, and values must be 0 or 1.
               if (idx != 0 && idx % 8 == 0) {
                  ++flagGroup;
               }
               recordBuffer[28 + flagGroup] |= (flagBits[idx] << idx - flagGroup * 8);
            }

            for (int idx = 0; idx < 6; idx++) {
               // Big-endian, 4 bytes each, filling bytes 32 to 55.
               recordBuffer[32  + idx * 4]     = (byte) (cooldowns[idx] >>> 24);
               recordBuffer[32  + idx * 4 + 1] = (byte) (cooldowns[idx] >>> 16);
               recordBuffer[32  + idx * 4 + 2] = (byte) (cooldowns[idx] >>> 8);
               recordBuffer[32  + idx * 4 + 3] = (byte) (cooldowns[idx] & 0xFF);
            }
            recordBuffer[56] = currentZone;
            recordBuffer[57] = cityZone;
            recordBuffer[58] = exitTileB;
            for (int idx = 0; idx < emptyRow.length; ++idx) {
               recordBuffer[59 + idx * 2]     = (byte) (emptyRow[idx] >>> 8);
               recordBuffer[59 + idx * 2 + 1] = (byte) (emptyRow[idx] & 0xFF);
            }
            for (int idx = 0; idx < 70; ++idx) {
               recordBuffer[87 + idx * 2]     = (byte) (missionFlags[idx] >>> 8);
               recordBuffer[87 + idx * 2 + 1] = (byte) (missionFlags[idx] & 0xFF);
            }

            for (int idx = 0; idx < 5 * slotCount; ++idx) {
               recordBuffer[227 + idx * 2 + 0] = (byte) (itemSlots[idx] >>> 8);
               recordBuffer[227 + idx * 2 + 1] = (byte) (itemSlots[idx] & 0xFF);
            }

            recordBuffer[offsetCheat] = (byte) (cheatUnlocked ? 1 : 0);
            // stored in seconds
            recordBuffer[offsetPlayTime] = recordBuffer[offsetPlayTime] = (byte) ((int) (animStartTime / 1000L) >>> 24);
            recordBuffer[offsetPlayTime + 1] = (byte) ((int) (animStartTime / 1000L) >>> 16);
            recordBuffer[offsetPlayTime + 2] = (byte) ((int) (animStartTime / 1000L) >>> 8);
            recordBuffer[offsetPlayTime + 3] = (byte) ((int) (animStartTime / 1000L) & 0xFF);
            recordBuffer[offsetTutorial] = (byte) (entitiesVisible ? 1 : 0);
            recordBuffer[offsetSound] = (byte) (soundOn2 ? 1 : 0);

            buffer = recordBuffer;
            // Only the first record is used. It is overwritten when present, otherwise added.
            if (recordEnumeration1.hasNextElement()) {
               recordStore.setRecord(recordEnumeration1.nextRecordId(), buffer, 0, buffer.length);
            } else {
               recordStore.addRecord(buffer, 0, buffer.length);
            }
            return true;
         }
         try {
            // An empty store throws InvalidRecordIDException here, which returns false.
            buffer = recordStore.getRecord(recordEnumeration1.nextRecordId());
            // A record of any other length is ignored and the load returns false.
            if (buffer.length == recordSize) {
               cameraX = buffer[0] & 255;
               soundOn = buffer[1];
               cursorMode = buffer[2];
               cash = (buffer[3] & 255) << 24 | (buffer[4] & 255) << 16 | ((buffer[5] & 255) << 8) | (buffer[6] & 255);
               armor = buffer[7];
               health = (short) buffer[8];

               System.arraycopy(buffer, 9, playerInitials, 0, 3);
               System.arraycopy(buffer, 12, achievementBits, 0, achievementBits.length);

               checksum = buffer[27];

               int flagGroup = 0;
               for (int idx = 0; idx < flagBits.length; idx++) {
                  if (idx != 0 && idx % 8 == 0) {
                     ++flagGroup;
                  }
                  flagBits[idx] = (byte)(buffer[28 + flagGroup] >> idx - flagGroup * 8 & 1);
               }

               for (int idx = 0; idx < 6; idx++) {
                  cooldowns[idx] = (buffer[32 + idx * 4] & 255) << 24
                                 | (buffer[32 + idx * 4 + 1] & 255) << 16
                                 | (buffer[32 + idx * 4 + 2] & 255) << 8
                                 | (buffer[32 + idx * 4 + 3] & 255);
               }
               currentZone = buffer[56];
               cityZone = buffer[57];
               exitTileB = buffer[58];

               for (int idx = 0; idx < emptyRow.length; ++idx) {
                  emptyRow[idx] = (short)((buffer[59 + idx * 2] & 255) << 8 | buffer[59 + idx * 2 + 1] & 255);
               }
               for (int idx = 0; idx < 70; ++idx) {
                  missionFlags[idx] = (short)((buffer[87 + idx * 2] & 255) << 8 | buffer[87 + idx * 2 + 1] & 255);
               }

               for (int idx = 0; idx < 5 * slotCount; ++idx) {
                  itemSlots[idx] = (short)((buffer[227 + idx * 2     ] & 255) << 8 |
                                            buffer[227 + idx * 2 + 1] & 255);
               }
               cheatUnlocked = buffer[offsetCheat] > 0;
               animStartTime = ((long) (buffer[offsetPlayTime] & 255) << 24
                     | (long) (buffer[offsetPlayTime + 1] & 255) << 16
                     | (long) (buffer[offsetPlayTime + 2] & 255) << 8
                     | (long) (buffer[offsetPlayTime + 3] & 255)) * 1000L;
               entitiesVisible = buffer[offsetTutorial] != 0;
               soundOn2 = buffer[offsetSound] != 0;
               if ((achievementBits[0] & 3) == 2) {
                  endFlag = true;
               }
               return true;
            }
            // Falls through to return false after the finally block.
            status = 0;
         } catch (InvalidRecordIDException e) {
            recordEnumeration1.reset();
            status = 0;
            return false;
         }
      } catch (RecordStoreException e) {
         status = 0;
         return false;
      } finally {
         // This runs on every path, including the returns above, so the enumeration is released
         // and the store closed. A failed close is ignored.
         if (recordEnumeration1 != null) {
            recordEnumeration1.reset();
            recordEnumeration1.destroy();
         }
         if (recordStore != null) {
            try {
               recordStore.closeRecordStore();
            } catch (RecordStoreException e) {
            }
         }
      }
      return false;
   }

   /**
    * Restores new-game values and immediately overwrites the saved record with them.
    */
   private static final void resetGameState() {
      animStartTime = 0L;
      cheatUnlocked = false;
      animTicks = 0;
      cash = 20;
      armor = 0;
      health = 100;
      for (int i = 0; i < achievementBits.length; i++) {
         achievementBits[i] = 0;
      }
      // Bits 0 and 1 of this byte equal to 2 set endFlag on load. Starting at 1 keeps endFlag
      // clear.
      achievementBits[0] = 1;
      for (int i = 0; i < 14; ++i) {
         emptyRow[i] = 0;
      }
      for (int i = 0; i < 4; ++i) {
         flagBits[i] = 0;
      }
      for (int i = 0; i < 6; ++i) {
         cooldowns[i] = 0;
      }
      for (int i = 0; i < 70; ++i) {
          missionFlags[i] = 0;
      }
      for (int i = 0; i < 5 * slotCount; ++i) {
         itemSlots[i] = 0;
      }
      releaseAllActors();
      updateSlotIcons();
      // Set after the clearing loop, which would otherwise zero it.
      cooldowns[0] = -1;
      currentZone = 0;
      exitTileB = 35;
      cityZone = 0;
      activeBlock = -1;
      statusText2 = "";
      entitiesVisible = false;
      endFlag = false;
      persistRecord(true);
   }

   /**
    * Rain stops 60 seconds after laserTime. A new roll happens only once 360 seconds have passed,
    * and laserTime restarts from each roll.
    */
   static final void updateRainTimer() {
      long currentTimeMillis = System.currentTimeMillis();
      // clock went backwards
      if (currentTimeMillis < laserTime) {
         laserTime = currentTimeMillis;
         laserFlag = false;
         laserState = 0;
      }
      if (currentTimeMillis - laserTime < 60000L) {
         return;
      }
      // Each call past 60 seconds clears the rain.
      laserState = 0;
      laserFlag = false;
      if (currentTimeMillis - laserTime < 360000L) {
         return;
      }
      laserTime = currentTimeMillis;
      int randNum;
      if ((randNum = randomRange(0, 5)) == 2) {
         // laserState must be 1 before resetRainDrops, which does nothing otherwise.
         laserState = 1;
         resetRainDrops();
         laserFlag = true;
      }
   }

   /**
    * Scatters the 18 drops over x 0 to 130 and y 12 to 116, with speeds of 5 to 18.
    */
   static final void resetRainDrops() {
      if (laserState == 1) {
         for (int idx = 0; idx < 18; ++idx) {
            particleX[idx] = randomRange(0, 130);
            particleY[idx] = randomRange(12, 116);
            particleSpeed[idx] = randomRange(5, 18);
         }
      }
   }

   static final void paintRain(Graphics screen) {
      int margin = 0;
      if (laserState == 1) {
         screen.setColor(0x7F969C);
         for (int idx = 0; idx < 18; ++idx) {
            if (particleY[idx] > 116 - margin) {
               particleX[idx] = randomRange(margin, 130 - margin);
               // A drop past y 116 restarts one speed above 12, so its first streak ends at y 12.
               particleY[idx] = 12 - particleSpeed[idx];
            } else {
               particleY[idx] += particleSpeed[idx];
               particleX[idx] += margin;
            }
            // Drops leaving one side reappear at the other. With margin 0 there is no sideways
            // drift.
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
