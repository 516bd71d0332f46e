import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class Game extends Canvas implements Runnable {
	static final int unitScale = 65536 / (scaleBase * 2);
	
	static byte[] levelData;
	static byte[] secondaryData;
	static short[] shortTable;
	static int stageIndex;
	static boolean promptExists;
	static int pendingValue;
	static byte difficulty = 0;
	static long elapsedMs = 0L;
	static byte[] extraData;
	static boolean stateFlag;
	static int hintBlinks;
	static int columns = 6;
	static final short[] cellCodes = new short[5 * columns];
	static final short[] flagTable = new short[70];
	static final short[] emptyRange = new short[14];
	private static final byte[] bitmap = new byte[15];
	static short bonusValue;
	static byte levelCap;
	private static final byte[] aliveSlots = new byte[4];
	static final int[] bestScores = new int[6];
	static int budget;
	static boolean bought;
	static int activeSlot2 = -1;
	static byte difficultyToggle = 1;
	static byte aggression;
	
	//ingame menus/items
	public static byte[] codeBytes = new byte[3];
	static boolean needsRedraw;
	static byte spawnX;
	static byte spawnY;
	public static boolean soundEnabled = true;

	static boolean musicOn = false;
	static String itemName;
	static byte difficulty2;
	static final int flagOffset = 227 + 5 * columns * 2;
	static final int timeOffset = flagOffset + 1;
	static final int vibrationOffset = timeOffset + 4;
	static final int soundOffset = vibrationOffset + 1;
	/**
	 * The save record is 294 bytes. The cell codes end at byte 286, followed by the bought flag at
	 * 287, elapsed seconds at 288..291, the redraw flag at 292 and the sound flag at 293.
	 */
	static final int recordSize = soundOffset + 1;
	static final byte[] recordData = new byte[recordSize];
	
	private static final int BYTE_BITS = 8;
	private static final int PARTICLES_MAX = 18;
	private static final byte PARTICLE_TYPE_BIG_NONE = 1;
	private static final byte PARTICLE_TYPE_NONE = 0;
	static int particleMode = PARTICLE_TYPE_NONE;
	
	static int[] particleX = new int[PARTICLES_MAX];
	static int[] particleY = new int[PARTICLES_MAX];
	static int[] particleSpeed = new int[PARTICLES_MAX];

	static long lastCheckTime;
	
	/**
	 * Returns false when the store cannot be opened or read, or when the stored record has the
	 * wrong size. The store is closed in every case, including the early return.
	 */
	final static boolean syncSaveData(final boolean write) {
		RecordStore rs = null;
		RecordEnumeration re = null;
		boolean success = true;
		try {
			rs = RecordStore.openRecordStore("Gangstar - Crime City", true);
			re = rs.enumerateRecords(null, null, false);
			if (write) {//store data
				recordData[0] = (byte) stageIndex;
				recordData[1] = difficulty;
				recordData[2] = difficultyToggle;
				// The budget is packed big-endian into bytes 3..6.
				if (budget > 999999999) {
					budget = 999999999;
				}
				recordData[3] = (byte) (budget >>> 24);
				recordData[4] = (byte) (budget >>> 16);
				recordData[5] = (byte) (budget >>> 8);
				recordData[6] = (byte) (budget & 0xFF);
				recordData[7] = levelCap;
				// Only the low byte of bonusValue is saved and it is sign-extended on load, so
				// values outside -128..127 do not survive a save.
				recordData[8] = (byte) bonusValue;
				System.arraycopy(codeBytes, 0, recordData, 9, 3);
				System.arraycopy(bitmap, 0, recordData, 12, bitmap.length);
				aggression = computeAggression();
				recordData[27] = aggression;
				// This byte must be cleared first because the slots are ORed into it.
				recordData[28] = 0;
				int j = 0;
				// pack one bit per slot, eight slots per byte
				for (int i = 0; i < aliveSlots.length; ++i) {
					if (i != 0 && (i % BYTE_BITS) == 0) {
						j++;
					}
					// The four slots land in bits 0..3 of byte 28. A slot value other than 0 or 1
					// would set other bits, and loading keeps only bit i.
					recordData[28 + j] |= (byte) (aliveSlots[i] << (i - j * BYTE_BITS));
				}
				for (int i = 0; i < bestScores.length; ++i) {
					recordData[32 + i * 4] = (byte) (bestScores[i] >>> 24);
					recordData[32 + i * 4 + 1] = (byte) (bestScores[i] >>> 16);
					recordData[32 + i * 4 + 2] = (byte) (bestScores[i] >>> 8);
					recordData[32 + i * 4 + 3] = (byte) (bestScores[i] & 0xFF);
				}
				recordData[56] = difficulty2;
				recordData[57] = spawnX;
				recordData[58] = spawnY;
				for (int i = 0; i < emptyRange.length; ++i) {
					recordData[59 + i * 2] = (byte) (emptyRange[i] >>> 8);
					recordData[59 + i * 2 + 1] = (byte) (emptyRange[i] & 0xFF);
				}
				for (int i = 0; i < flagTable.length; ++i) {
					recordData[87 + i * 2] = (byte) (flagTable[i] >>> 8);
					recordData[87 + i * 2 + 1] = (byte) (flagTable[i] & 0xFF);
				}
				for (int i = 0; i < 5 * columns; ++i) {
					recordData[227 + i * 2] = (byte) (cellCodes[i] >>> 8);
					recordData[227 + i * 2 + 1] = (byte) (cellCodes[i] & 0xFF);
				}
				recordData[flagOffset] = (byte) (bought ? 1 : 0);// bool to byte
				// elapsed time is stored in whole seconds
				recordData[timeOffset] = recordData[timeOffset] = (byte) ((int) (elapsedMs / 1000L) >>> 24);
				recordData[timeOffset + 1] = (byte) ((int) (elapsedMs / 1000L) >>> 16);
				recordData[timeOffset + 2] = (byte) ((int) (elapsedMs / 1000L) >>> 8);
				recordData[timeOffset + 3] = (byte) ((int) (elapsedMs / 1000L) & 0xFF);
				recordData[vibrationOffset] = (byte) (needsRedraw ? 1 : 0);
				recordData[soundOffset] = (byte) (soundEnabled ? 1 : 0);
				// Only one record is kept: the first existing one is overwritten, and a record is
				// added only when the store is empty.
				if (re.hasNextElement()) {
					rs.setRecord(re.nextRecordId(), recordData, 0, recordData.length);
				} else {
					rs.addRecord(recordData, 0, recordData.length);
				}
			} else {// read
				try {
					final byte[] record;
					// On an empty store nextRecordId throws InvalidRecordIDException, which is
					// caught below. A record of another size is rejected before any field is
					// changed.
					if ((record = rs.getRecord(re.nextRecordId())).length != recordSize) {
						return false;
					}
					stageIndex = record[0] & 0xFF;
					difficulty = record[1];
					difficultyToggle = record[2];
					budget = ((record[3] & 0xFF) << 24) | ((record[4] & 0xFF) << 16)| ((record[5] & 0xFF) << 8) | (record[6] & 0xFF);
					levelCap = record[7];
					bonusValue = (short) record[8];
					System.arraycopy(record, 9, codeBytes, 0, 3);
					System.arraycopy(record, 12, bitmap, 0, bitmap.length);
					aggression = record[27];
					int j = 0;
					for (int i = 0; i < aliveSlots.length; ++i) {
						if (i != 0 && (i % BYTE_BITS) == 0) {
							j++;
						}
						// bit at index i from record[28 + j]
						aliveSlots[i] = (byte) ((record[28 + j] >> i - j * BYTE_BITS) & 1);
					}
					for (int i = 0; i < bestScores.length; ++i) {
						bestScores[i] = (record[32 + i * 4] & 0xFF) << 24 | (record[32 + i * 4 + 1] & 0xFF) << 16
								| (record[32 + i * 4 + 2] & 0xFF) << 8 | (record[32 + i * 4 + 3] & 0xFF);
					}
					difficulty2 = record[56];
					spawnX = record[57];
					spawnY = record[58];
					for (int i = 0; i < emptyRange.length; ++i) {
						emptyRange[i] = (short) ((record[59 + i * 2] & 0xFF) << 8 | (record[59 + i * 2 + 1] & 0xFF));
					}
					for (int i = 0; i < flagTable.length; ++i) {
						flagTable[i] = (short) ((record[87 + i * 2] & 0xFF) << 8 | (record[87+ i * 2 + 1] & 0xFF));
					}
					for (int i = 0; i < 5 * columns; ++i) {
						cellCodes[i] = (short) ((record[227 + i * 2] & 0xFF) << 8 | (record[227 + i * 2 + 1] & 0xFF));
					}
					bought = record[flagOffset] > 0;// byte to bool
					// Sub-second time is lost on save, so a reload rounds elapsedMs down to whole
					// seconds.
					elapsedMs = (1000) * ((record[timeOffset] & 0xFF) << 24
							| (record[timeOffset + 1] & 0xFF) << 16
							| (record[timeOffset + 2] & 0xFF) << 8
							| (record[timeOffset + 3] & 0xFF));
					needsRedraw = record[vibrationOffset] != 0;
					soundEnabled = record[soundOffset] != 0;
					// promptExists is only ever set here, never cleared, so an earlier true value
					// stays.
					if ((bitmap[0] & 3) == 2) {
						promptExists = true;
					}
				} catch (InvalidRecordIDException e) {
					re.reset();
					success = false;
				}
			}
		} catch (RecordStoreException e) {
			success = false;
		} finally {
			if (re != null) {
				re.reset();
				re.destroy();
			}
			if (rs != null) {
				try {
					rs.closeRecordStore();
				} catch (RecordStoreException e1) {
				}
			}
		}
		
		return success;
	}
	
	private static final void resetGameState() {
		elapsedMs = 0;
		bought = false;
		hintBlinks = 0;
		budget = 20;
		levelCap = 0;
		bonusValue = 100;
		for (int i = 0; i < bitmap.length; ++i) {
			bitmap[i] = 0;
		}
		bitmap[0] = 1;
		for (int i = 0; i < emptyRange.length; ++i) {
			emptyRange[i] = 0;
		}
		for (int i = 0; i < aliveSlots.length; ++i) {
			aliveSlots[i] = 0;
		}
		for (int i = 0; i < bestScores.length; ++i) {
			bestScores[i] = 0;
		}
		for (int i = 0; i < flagTable.length; ++i) {
			flagTable[i] = 0;
		}
		for (int i = 0; i < 5 * columns; ++i) {
			cellCodes[i] = 0;
		}
		tickItems();
		updateItemCharges();
		// This replaces the 0 written by the loop above, so the first best score starts at -1.
		bestScores[0] = -1;
		difficulty2 = 0;
		spawnY = 35;
		spawnX = 0;
		activeSlot2 = -1;
		itemName = "";
		needsRedraw = false;
		promptExists = false;
		// The reset is saved at once, overwriting the stored record.
		syncSaveData(true);
	}
	
	// after a minute the effect stops; every six minutes a random roll may start it again
	static final void updateTimedEvent() {
		long nowMs;
		// The clock moved backwards, so timing restarts from now and the effect stops.
		if ((nowMs = System.currentTimeMillis()) < lastCheckTime) {
			lastCheckTime = nowMs;
			musicOn = false;
			particleMode = PARTICLE_TYPE_NONE;
		}
		if (nowMs - lastCheckTime < 60000) {
			return;
		}
		particleMode = PARTICLE_TYPE_NONE;
		musicOn = false;
		if (nowMs - lastCheckTime < 360000) {
			return;
		}
		// Since lastCheckTime starts at 0, the first call rolls at once. After that a roll happens
		// at most every 360000 ms.
		lastCheckTime = nowMs;
		int lisTmp;
		lisTmp = randomRange(0, 4 + 1);
		if (lisTmp == 2) {
			particleMode = PARTICLE_TYPE_BIG_NONE;
			randomizeParticles();
			musicOn = true;
		}
	}
	
	static final void randomizeParticles() {
		if (particleMode == PARTICLE_TYPE_BIG_NONE) {
			for (int i = 0; i < PARTICLES_MAX; ++i) {
				particleX[i] = randomRange(0, 132);
				// The vertical range stays above 162, the row where drawParticles recycles a
				// streak.
				particleY[i] = randomRange(0 + 12, 168 - 6);
				particleSpeed[i] = randomRange(5, 18);
			}
		}
	}

	final static void drawParticles(Graphics g) {
		if (particleMode == PARTICLE_TYPE_BIG_NONE) {
			g.setColor(0x7F969C);
			int i2;
			for (int i = 0; i < PARTICLES_MAX; ++i) {
				// A streak past y 162 restarts at 12 - speed, so it slides in from the top edge at
				// a new random x.
				if ((i2 = particleY[i]) > 162) {
					particleX[i] = randomRange(0, 132);
					particleY[i] = 12 - particleSpeed[i];
				} else {
					particleY[i] += particleSpeed[i];
					particleX[i] += 0;
				}
				// x wraps between 0 and 132 in both directions.
				if (particleX[i] > 132) {
					particleX[i] = 0;
				} else {
					if (particleX[i] < 0) {
						particleX[i] = 132;
					}
				}
				i2 = particleX[i];
				g.drawLine(i2, particleY[i], i2, particleY[i] + particleSpeed[i]);
			}
		}
	}

}
