import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class Game extends Canvas implements Runnable
{
    static int[] cellSlots;
    static final int segmentStep = 65536 / (segmentCount * 2);
    static int[] cellIndex;
    static byte[] mapTiles, mapFlags, mapLayer, mapObjects, tileWidths, tileHeights;
    static short[] tileOffsets, tileIds, spriteIds, spriteOffsets;
    static byte[] zoneTypes;
    static int[] zonePositions;
    static byte[] zoneFlags;
    static short[] zoneIds;
    static int frameCount;
    public static short coins;
    static byte[] soundFlags;
    static int cameraLeft, gameState, menuId, frameTick;
    static byte screenId;
    static int loadStep;
    static boolean paused = false;
    private static Animation menuSprite;
    static Graphics screenGraphics = null;
    static byte[] currentKeys;
    static long animTick = 0L, frameTick2 = 0L, lastFrameTime = 0L, deadlineTime = 0L, pauseTime = 0L;
    static boolean drawingMenu = false;
    static Image backImage, frontImage, iconImage2, bannerImages[], buttonImages[], selectImages[];
    static String appProps[];
    static byte[] enabledItems, enabledSub, enabledExtra;
    static byte enabledCount, enabledSubCount, enabledExtraCount;
    static int menuStep, menuIndex, idleCount = 0;
    static boolean hasSecondIcons = false;
    public static boolean soundEnabled = true;
    static String regMessage = null;
    static boolean confirmed = false;
    static int[][] cellMaps, cellLinks;
    static short[][] pathNodes, pathEdges, spawnPoints, spawnTypes, triggerAreas, triggerActions, doorPoints, doorTargets, itemPoints, itemTypes;
    static byte[][] cellLayers, cellKinds;
    static byte[] levelConfig;
    static final String[] resourcePaths = { "/d", "/i", "/j", "/k", "/l", "/m", "/p" };
    static byte[] gfxData;
    static boolean[] activeFlags;
    static int bonusIndex;
    private static int packIndex;
    static byte[] mainMap;
    static int loadingScreenIndex, backgroundColor;
    static int[] drawCommands;
    static boolean queueReady;
    static Animation[] sprites = new Animation[25];
    static int[] infoTexts;
    static int bannerRows;
    public static long introStartTime = 0L;
    public static boolean fadeActive = false, introActive = false;
    static boolean levelLoaded = false, levelDone = false;
    static Ship selectedShip = null, previousShip = null;
    static byte difficulty, pendingAction, pendingSpawn;
    static Ship trackedShip, followedShip, pickedShip;
    static final Ship emptyTile = new Ship();
    private static Pose pose, pose2;
    static Pose pose3;
    static Animation cacheA, bigFont, smallFont;
    public static int dirtyFlags;
    static boolean hasCheckpoint;
    static short[] sfxOffsets;
    static final short[] flagTable = new short[70];
    static byte[] costTable;
    static final short[] cellCodes = new short[5 * codeSlots];
    static short[][] eventTables, eventScripts, eventTables3, eventTables4;
    static boolean battleMode;
    static int extraIndex;
    private static final Ship[] ships = new Ship[128];
    static final Ship[] ships2 = new Ship[5];
    public static short[] spawnTable;
    static byte[] indexTable1;
    private static int[] indexTable;
    static Graphics backBuffer;
    static int cameraX, cameraY;
    static Ship focusShip;
    static long lastCheckTime;

    // Loads the menu resources one step per call while the loading state is active
    public static final void drawMenu()
    {
        // All drawing assumes a 132 x 176 pixel screen.
        Game.screenGraphics.setClip(0, 0, 132, 176);
        Game.screenGraphics.setColor(0);
        Game.screenGraphics.fillRect(0, 0, 132, 176);
        if(Game.paused)
        {
            Game.bigFont.palette = 0;
            Game.bigFont.drawText(Game.screenGraphics, 171, 66, 58, 3);
            Game.bigFont.drawText(Game.screenGraphics, 172, 66, 88, 3);
            Game.bigFont.drawTextWrapped(Game.screenGraphics, 0, 66, 117, 3, 132, true);
        } else
        {
            Game.bigFont.palette = 0;
            Game.bigFont.drawTextWrapped(Game.screenGraphics, 0, 66, 88, 3, 132, true);
        }
        if(Game.screenId == 1)
        {
            Game.soundEnabled = false;
            syncSaveData(true);
        } else
        if(Game.screenId == 2)
            openResource("/c");
        else
        if(Game.screenId == 3)
        {
            Game.bigFont = null;
            if(Game.bigFont == null)
            {
                byte[] d = readEntry(1);
                Game.bigFont = new Animation();
                Game.bigFont.load(d, 0);
                Game.bigFont.buildCache(0, 0, -1, -1);
                Game.bigFont.buildCache(3, 0, -1, -1);
            }
            if(Game.smallFont == null)
            {
                byte[] d = readEntry(0);
                Game.smallFont = new Animation();
                Game.smallFont.load(d, 0);
                Game.smallFont.buildCache(1, 0, -1, -1);
            }
            Game.smallFont.setLineSpacing(2);
            Game.smallFont.setCharSpacing(0);
            Game.smallFont.palette = 1;
            
            // This closes the pack opened at step 2, which the two fonts are read from.
            closeResource();
        } else
        if(Game.screenId == 4)
        {
            openResource("/d");
            byte[] d = readEntry(2);
            menuSprite = new Animation();
            menuSprite.load(d, 0);
            closeResource();
            menuSprite.buildCache(0, 0, -1, -1);
            menuSprite.releaseData();
        } else
        if(Game.screenId == 5)
        {
            // The pack stays open through steps 6 to 11, and step 11 closes it. Entry 0 is the
            // back image, 1 to 4 the banners, 5 to 8 the buttons, 9 to 12 the select images and 13
            // to 14 the extra icons.
            openResource("/q");
            Game.backImage = readImage(0);
            if(Game.hasSecondIcons)
            {
                Game.frontImage = readImage(13);
                Game.iconImage2 = readImage(14);
            }
            Game.bannerImages = new Image[4];
        } else
        if(Game.screenId >= 6 && Game.screenId <= 9)
        {
            // Steps 6 to 9 fill banner slots 0 to 3 from entries 1 to 4.
            Game.bannerImages[Game.screenId - 6] = readImage((1 + Game.screenId) - 6);
        } else
        if(Game.screenId == 10)
        {
            Game.buttonImages = new Image[4];
            for(int i = 0; i < 4; i++)
                Game.buttonImages[i] = readImage(5 + i);

        } else
        if(Game.screenId == 11)
        {
            Game.selectImages = new Image[4];
            for(int i = 0; i < 4; i++)
                Game.selectImages[i] = readImage(9 + i);
            closeResource();
        } else
        if(Game.screenId == 12)
        {            
            loadAppProperties(false);
            Game.menuStep = 0;
            setState(14);
            // From here on screenId holds the menu page shown, not a load step.
            Game.screenId = (byte)Game.enabledItems[Game.menuStep];
            Game.paused = false;
        }
        // screenId counts load steps while state 15 lasts. Step 12 leaves that state, so the
        // counter stops and screenId then holds the first menu page.
        if(Game.gameState == 15)
            Game.screenId++;
    }

    /**
     * Module 5 is always drawn bottom left. Module 6 is drawn bottom right only when hasFill is
     * set. Both keep a 2 px margin.
     */
    public static final void drawSoftKeys(boolean hasFill)
    {
        Game.screenGraphics.setClip(0, 0, 132, 176);
        if(hasFill)
            Game.menuSprite.drawModule(Game.screenGraphics, 6, 132 - Game.menuSprite.moduleWidths[6] - 2, 176 - Game.menuSprite.moduleHeights[6] - 2, 0);
        Game.menuSprite.drawModule(Game.screenGraphics, 5, 2, 176 - Game.menuSprite.moduleHeights[5] - 2, 0);
    }

    public static final void drawGradientBar(int colSky, int colFloor)
    {
        int destEnd = 0, skyColor = destEnd, skyColor2 = destEnd;
        // The screen is drawn as 34 bands of 5 px (170 px). The weight is 256 at the top band, 0
        // at band 17 in the middle and 240 at the bottom band.
        for(int y = 0; y < 34; y++)
        {
            int dist = y >= 17 ? y - 17 : 17 - y;
            int colorBlend = blendColors(colSky, colFloor, (dist << 8) / 17);
            Game.screenGraphics.setColor(colorBlend);
            fillArea(0, y * 5, 132, 5);
        }

        // The last 6 px (170 to 175) are left over after the 5 px bands and are filled plainly.
        Game.screenGraphics.setColor(colSky);
        fillArea(0, 170, 132, 6);
    }

    public static final void drawArrows(boolean left, boolean right)
    {
        // The offset cycles 0 to 3, changing every two ticks, and moves both arrows outward.
        int colorBlend = (int)((Game.frameTick2 >> 1) & 3);
        int destEnd = 0, x = destEnd;
        if(Game.screenId == 7)
        {
            Game.menuSprite.drawFrame(Game.screenGraphics, 0, 5 - colorBlend, 97, 0);
            Game.menuSprite.drawFrame(Game.screenGraphics, 1, 127 + colorBlend, 97, 0);
        } else
        {
            Game.menuSprite.drawFrame(Game.screenGraphics, 0, 5 - colorBlend, 88, 0);
            Game.menuSprite.drawFrame(Game.screenGraphics, 1, 127 + colorBlend, 88, 0);
        }
    }

    public static final void drawTextButton(int text, int x, int y, int anchor)
    {
        // The button blinks: it is hidden for 7 of every 16 ticks.
        if((Game.frameTick2 & 15L) < 7L)
            return;
        String msg = getText(text);
        Game.smallFont.measureText(msg, 132, 0, 40);
        // 8 px padding leaves 4 px of red around the text on each side.
        int w = Animation.textWidth + 8;        
        int h = Animation.textHeight + 8;
        // The anchor bits follow the Graphics constants: 1 is HCENTER, 8 RIGHT, 2 VCENTER, 32
        // BOTTOM. Otherwise x and y are the top left corner.
        if((anchor & 1) != 0)
            x -= w >> 1;
        else 
        if((anchor & 8) != 0)
            x -= w;
        if((anchor & 2) != 0)
            y -= h >> 1;
        else 
        if((anchor & 32) != 0)
            y -= h;
        Game.screenGraphics.setColor(16711680);
        fillArea(x, y, w, h);
        Game.smallFont.drawString(Game.screenGraphics, msg, x + (w >> 1), y + (h >> 1), 3);
    }

    public static final void drawBannerScreen(int screenId, boolean hasIcon)
    {
        drawGradientBar(0, 136);
        Game.screenGraphics.drawImage(Game.bannerImages[screenId], 66, 30, 17);
        // The wrap width leaves out both soft key icons so the text does not run under them.
        Game.smallFont.drawTextWrapped(Game.screenGraphics, 49 + screenId, 66, 154, 3, 132 - Game.menuSprite.moduleWidths[6] - Game.menuSprite.moduleWidths[5], false);
        drawSoftKeys(hasIcon);
    }

    public static final void drawLoadingScreen(boolean flag)
    {
        int _tmp = 0;
        drawGradientBar(0, 9044224);
        Game.screenGraphics.drawImage(Game.bannerImages[3], 66, 5, 17);
        Game.smallFont.drawTextWrapped(Game.screenGraphics, 31, 66, 88, 3, 90, false);
        drawSoftKeys(flag);
    }

    public static final void drawHelpScreen(boolean flag)
    {
        drawGradientBar(0, 136);
        Game.screenGraphics.drawImage(Game.backImage, 66, 5, 17);
        Game.bigFont.palette = 3;
        Game.bigFont.drawText(Game.screenGraphics, 34, 66, Game.backImage.getHeight() + 10, 17);
        Game.bigFont.palette = 0;
        Game.smallFont.palette = 1;
        Game.smallFont.drawTextWrapped(Game.screenGraphics, 32, 66, 88, 3, 90, false);
        drawSoftKeys(flag);
    }

    public static final void drawAboutScreen(boolean flag)
    {
        drawGradientBar(0, 0);
        Game.screenGraphics.drawImage(Game.frontImage, 66, 5, 17);
        Game.screenGraphics.drawImage(Game.iconImage2, 44, 115, 20);
        Game.smallFont.palette = 1;
        Game.smallFont.drawTextWrapped(Game.screenGraphics, 62, 66, 51, 3, 90, false);
        drawSoftKeys(flag);
    }

    public static final void drawItemList()
    {
        drawGradientBar(0, 136);
        Game.screenGraphics.drawImage(Game.backImage, 66, 5, 17);
        int i = 5 + Game.backImage.getHeight() + Game.bigFont.getLineSpacing();
        Game.bigFont.palette = 3;
        Game.bigFont.drawText(Game.screenGraphics, Game.screenId != 3 ? 57 : 52, 66, i, 17);
        i += Game.bigFont.moduleHeights[0] + Game.bigFont.getLineSpacing();
        int count = Game.screenId != 3 ? Game.enabledExtraCount : Game.enabledSubCount;
        byte[] indices = Game.screenId != 3 ? Game.enabledExtra : Game.enabledSub;
        // The list block is 104 px high and is centred in the space below the title. With i = 60
        // the list starts at 60 + (116 / 2 - 52) = 66. idleCount keeps this origin for the
        // selection frame.
        Game.idleCount = i + ((176 - i) / 2 - 52);
        int y = Game.idleCount;
        Game.bigFont.palette = 0;
        Game.smallFont.palette = 1;
        Image[] images = Game.screenId != 3 ? Game.selectImages : Game.buttonImages;
        // Icons and text are drawn vertically centred, so 11 is the middle of a 22 px row.
        y += 11;
        int langBaseIdx = Game.screenId != 3 ? 58 : 53;
        for(int i1 = 0; i1 < count; i1++)
        {
            Game.screenGraphics.drawImage(images[indices[i1]], 23, y, 6);
            Game.smallFont.drawTextWrapped(Game.screenGraphics, langBaseIdx + indices[i1], 40, y, 6, 69, false);
            y += 23;
            y += 4;
        }
        
        boolean hasIcon = false;
        // appProps entries 5 to 8 belong to sub items and entries 9 and up to extra items. A
        // non-null entry shows the confirm soft key.
        if(Game.screenId == 3)
            hasIcon = Game.appProps[5 + Game.enabledSub[Game.menuIndex]] != null;
        else 
        if(Game.screenId == 4)
            hasIcon = Game.appProps[9 + Game.enabledExtra[Game.menuIndex]] != null;
        drawSoftKeys(hasIcon);
        Game.screenGraphics.setColor(0xFF0000);
        // 27 is the row pitch of the loop above (23 + 4), so the frame lines up with row
        // menuIndex.
        i = Game.idleCount + 27 * Game.menuIndex;
        Game.screenGraphics.drawRect(20, i, 92, 22);
        Game.screenGraphics.drawRect(19, i - 1, 94, 24);
    }

    static final void openUrl(String s)
    {
        try
        {
            ((MIDlet)GloftGANG.midlet).platformRequest(s);
        }
        catch(Exception e) { }
    }

    static final void updateMenu2()
    {
        boolean prevPressed = Game.currentKeys[5] < 0 || Game.currentKeys[5] < 0;
        boolean nextPressed = Game.currentKeys[7] < 0 || Game.currentKeys[7] < 0;
        boolean up = Game.currentKeys[3] < 0 || Game.currentKeys[3] < 0;
        boolean down = Game.currentKeys[9] < 0 || Game.currentKeys[9] < 0;
        
        if(Game.screenId == 3 || Game.screenId == 4)
        {
            Game.smallFont.setLineSpacing(0);
            Game.drawItemList();
            Game.smallFont.setLineSpacing(2);
        } else
        if(Game.screenId == 5)
        {
            drawLoadingScreen(Game.appProps[3] != null);
            if(Game.appProps[3] != null)
                drawTextButton(33, 66, 166, 33);
        } else
        if(Game.screenId == 6)
        {
            drawHelpScreen(Game.appProps[4] != null);
            if(Game.appProps[4] != null)
                drawTextButton(33, 66, 166, 33);
        } else
        if(Game.screenId == 7)
        {
            drawAboutScreen(Game.appProps[4] != null);
            if(Game.appProps[4] != null)
                drawTextButton(33, 66, 110, 33);
        } else
        {
            drawBannerScreen(Game.screenId, Game.appProps[Game.screenId] != null);
            if(Game.appProps[Game.screenId] != null)
                drawTextButton(30, 66, 88, 3);
        }
        if(Game.enabledCount > 1)
            drawArrows(prevPressed, nextPressed);
        // Horizontal keys wrap around the enabled pages and reset the list selection. Vertical
        // keys at 385 clamp within the list instead.
        if(prevPressed)
        {
            Game.menuStep--;
            if(Game.menuStep < 0)
                Game.menuStep = Game.enabledCount - 1;
            Game.screenId = (byte)Game.enabledItems[Game.menuStep];
            Game.menuIndex = 0;
        }
        if(nextPressed)
        {
            Game.menuStep++;
            if(Game.menuStep >= Game.enabledCount)
                Game.menuStep = 0;
            Game.screenId = (byte)Game.enabledItems[Game.menuStep];            
            Game.menuIndex = 0;
        }
        if(Game.screenId == 3 || Game.screenId == 4)
        {
            if(down)
            {
                byte enabledCount = Game.screenId != 3 ? Game.enabledExtraCount : Game.enabledSubCount;
                Game.menuIndex++;
                if(Game.menuIndex >= enabledCount)
                    Game.menuIndex = enabledCount - 1;
            }
            if(up)
            {
                Game.menuIndex--;
                if(Game.menuIndex < 0)
                    Game.menuIndex = 0;
            }
        }
        if(Game.currentKeys[14] < 0 || Game.currentKeys[6] < 0)
        {
            String s = null;
            if(Game.screenId >= 0 && Game.screenId <= 2)
            {
                s = Game.appProps[Game.screenId];
            } else
            if(Game.screenId == 5)
            {
                s = Game.appProps[3];
            } else
            if(Game.screenId == 6)
            {
                s = Game.appProps[4];
            } else
            if(Game.screenId == 7)
            {
                s = Game.appProps[4];
            } else
            if(Game.screenId == 3)
            {
                s = Game.appProps[5 + Game.enabledSub[Game.menuIndex]];
            } else
            if(Game.screenId == 4)
                s = Game.appProps[9 + Game.enabledExtra[Game.menuIndex]];
            // Only pages with a non-null property entry react to confirm. The entry is stored in
            // regMessage and confirmed is set.
            if(s != null)
            {
                Game.regMessage = s;
                Game.confirmed = true;
            }
        }
        if(Game.currentKeys[13] < 0)
        {
            Game.menuSprite = null;
            Game.bannerImages = null;
            Game.appProps = null;
            Game.smallFont = null;
            // The menu only needs palettes 0 and 3. Palettes 1 and 2 are cached here, and palette
            // 3 is dropped, before releaseData frees the data they are built from.
            Game.bigFont.buildCache(1, 0, -1, -1);
            Game.bigFont.buildCache(2, 0, -1, -1);
            Game.bigFont.releaseCache(3);
            Game.bigFont.releaseData();
            Game.backImage = null;
            if(Game.hasSecondIcons)
            {
                Game.frontImage = null;
                Game.iconImage2 = null;
            }
            Game.selectImages = null;
            Game.buttonImages = null;
            Game.enabledItems = null;
            Game.enabledSub = null;
            Game.enabledExtra = null;
            // frameTick 2 makes runLoadingStep take the unload-only path and then enter state 2.
            Game.frameTick = 2;
            setState(5);
        }
    }

    public static final void fillArea(int x, int y, int w, int h)
    {
        Game.screenGraphics.fillRect(x, y, w, h);
    }

    // Unloads the previous level and loads the next one, one step per call
    private static final void runLoadingStep()
    {
        if(Game.loadStep == 0)
        {
            Game.backBuffer.setColor(0);
            Game.backBuffer.setClip(0, 0, 132, 176);
            invalidateRegion(0, 0, 160, 170);
            Game.backBuffer.fillRect(0, 0, 132, 176);
            Game.backgroundColor = 0;
            if(Game.smallFont != null)
            {
                Game.smallFont.palette = 1;
                Game.smallFont.drawText(Game.backBuffer, 0, 129, 150, 40);
            }
            if(Game.battleMode)
                Game.loadingScreenIndex = 2;
            else
            if(Game.pendingSpawn == -1)
                Game.loadingScreenIndex = 0;
            else
                Game.loadingScreenIndex = 1;
            if(Game.battleMode)
                Game.bonusIndex = 0;
            else
            if(Game.pendingAction != -1)
                Game.hasCheckpoint = false;
            Game.fadeActive = !Game.battleMode && Game.pendingAction == -1;
            if(Game.frameTick != 2 && !Game.battleMode && Game.pendingAction == -1)
            {
                // A fresh level with no pending action jumps straight to step 28 and skips the
                // unload steps; step 28 then runs in this same call because the checks below read
                // the new value.
                Game.loadStep = 28;
            } else
            {
                refreshSlotEnabled();
                flushSound();
                Game.loadStep = 0;
            }
        }
        int scAux;
        // The bar is scaled to the number of steps the current path runs. The unload-only path
        // stops at step 27 (divisor 33). The fresh-level path runs steps 28 to 89 (61 steps), so
        // step 58 gives (30 * 132) / 61 = 64 px. The full unload and reload runs steps 0 to 89.
        if(Game.frameTick == 2)
            scAux = (Game.loadStep * 132) / 33;
        else
        if(!Game.battleMode && Game.pendingAction == -1)
            scAux = ((Game.loadStep - 28) * 132) / 61;
        else
            scAux = (Game.loadStep * 132) / 89;
        drawProgressBar(scAux);
        if(Game.loadStep == 0)
        {
            releaseActors();
            resetScene();
            Game.selectedShip = null;
            Game.previousShip = null;
            Game.trackedShip = null;
            Game.followedShip = null;
            Game.pickedShip = null;
            Game.focusShip = null;
        } else
        if(Game.loadStep == 1)
        {
            clearQueueArrays();
            for(int i = 0; i < 128; i++)
                Game.ships[i] = null;

            for(int i = 0; i < 5; i++)
                Game.ships2[i] = null;

            Game.indexTable = null;
            Game.spawnTable = null;
            Game.costTable = null;
            Game.sfxOffsets = null;
            Game.indexTable1 = null;
            unloadTiles();
            resetRenderState();
            Ship.clearEffects();
            Game.clearMessages();
        } else
        if(Game.loadStep >= 2 && Game.loadStep < 27)
        {
            Game.screenId = (byte)(Game.loadStep - 2);
            // While an action is pending, only slots flagged in activeFlags are cleared. Otherwise
            // every slot from 0 to 24 is cleared.
            if(Game.pendingAction == -1 || Game.activeFlags[Game.screenId])
                Game.sprites[Game.screenId] = null;
        } else
        if(Game.loadStep == 27)
        {
            Game.pose = null;
            Game.pose2 = null;
            Game.pose3 = null;
            Game.cacheA = null;
            Ship.shadowImage = null;
            Game.cellLayers = null;
            Game.cellKinds = null;
            Game.cellMaps = null;
            Game.cellLinks = null;
            Game.pathNodes = null;
            Game.pathEdges = null;
            Game.spawnPoints = null;
            Game.spawnTypes = null;
            Game.triggerAreas = null;
            Game.triggerActions = null;
            Game.doorPoints = null;
            Game.doorTargets = null;
            Game.itemPoints = null;
            Game.itemTypes = null;
            Game.eventTables = null;
            Game.eventScripts = null;
            Game.eventTables3 = null;
            Game.eventTables4 = null;
            Ship.pathTable = null;
            Ship.pathLinks = null;
            Game.levelConfig = null;
            flushSound();
            // Sounds 1 to 23 are stopped before the level data goes away and are started again at
            // step 84.
            for(int i = 1; i < 24; i++)
                stopSound(i);

            // The unload-only path ends here: it resets the step counter, switches to the state
            // stored in frameTick and returns before the increment at the end.
            if(Game.frameTick == 2)
            {
                Game.loadStep = 0;
                Game.pendingAction = -1;
                setState(Game.frameTick);
                Game.frameTick = -1;
                return;
            }
        } else
        if(Game.loadStep == 28)
        {
            if(Game.difficulty == 0)
                loadText(0);
            else
                loadText(1);
            openResource("/p");
            byte[] texts = readEntry(0);
            Game.sprites[23] = new Animation();
            Game.sprites[23].load(texts, 0);
            texts = readEntry(1);
            Game.sprites[24] = new Animation();
            Game.sprites[24].load(texts, 0);
            // Row 0 is used for a fresh level, row 1 when a spawn is pending and row 2 in battle
            // mode, as chosen at step 0.
            Game.drawCommands = readIntMatrix(2)[Game.loadingScreenIndex];
            closeResource();
            // Rescale the y coordinates of the commands from a 160 to a 176 pixel high screen
            int cmdPtr = 0;
            // Records have a fixed size per opcode: 0 takes 6 ints, 1 takes 7, 2 and 4 take 5, 3
            // and 5 take 2. The y value at offset 4 of opcodes 1, 2 and 4 is scaled by 176/160, so
            // 80 becomes 88. Any other opcode leaves cmdPtr unchanged, so the table may only hold
            // these six.
            do
            {
                if(cmdPtr >= Game.drawCommands.length)
                    break;
                if(Game.drawCommands[cmdPtr] == 0)
                {
                    cmdPtr += 6;
                    continue;
                }
                if(Game.drawCommands[cmdPtr] == 4)
                {
                    Game.drawCommands[cmdPtr + 4] = (Game.drawCommands[cmdPtr + 4] * 176) / 160;
                    cmdPtr += 5;
                    continue;
                }
                if(Game.drawCommands[cmdPtr] == 3)
                {
                    cmdPtr += 2;
                    continue;
                }
                if(Game.drawCommands[cmdPtr] == 5)
                {
                    cmdPtr += 2;
                    continue;
                }
                if(Game.drawCommands[cmdPtr] == 1)
                {
                    Game.drawCommands[cmdPtr + 4] = (Game.drawCommands[cmdPtr + 4] * 176) / 160;
                    cmdPtr += 7;
                    continue;
                }
                if(Game.drawCommands[cmdPtr] == 2)
                {
                    Game.drawCommands[cmdPtr + 4] = (Game.drawCommands[cmdPtr + 4] * 176) / 160;
                    cmdPtr += 5;
                }
            } while(true);
            renderDrawCommands();
            if(Game.smallFont != null)
            {
                Game.smallFont.palette = 1;
                Game.smallFont.drawText(Game.backBuffer, 0, 129, 150, 40);
            }
            Game.drawCommands = null;
            // Slots 23 and 24 only serve the loading picture and are dropped once it is drawn.
            Game.sprites[23] = null;
            Game.sprites[24] = null;
            Game.cameraX = -1;
            Game.cameraY = -1;
            initQueue();
            resetViewport();
            Ship.spawnCount = 0;
            Ship.spawnPending = false;
            Game.infoTexts = new int[660];
        } else
        if(Game.loadStep == 29)
        {
            openResource("/e");
            Game.levelConfig = readByteArray(10);
            closeResource();
        } else
        if(Game.loadStep == 30)
        {
            if(Game.difficulty == 0)
                openResource("/g");
            else
                openResource("/r");
            // levelConfig holds 11 bytes per difficulty. Offset 0 is the index entry, 1 the tiles,
            // 2 the map, 3 the spawn table and 4 the event table offset.
            loadMap(Game.levelConfig[(Game.difficulty * 11) + 2]);
            closeResource();
        } else
        if(Game.loadStep == 31)
        {
            if(Game.difficulty == 0)
                openResource("/h");
            else
                openResource("/s");
            // The pack opened here stays open for step 32, which reads the tiles from it and then
            // closes it. These two steps must stay adjacent and in this order.
            loadIndex(Game.levelConfig[(Game.difficulty * 11) + 0]);
        } else
        if(Game.loadStep == 32)
        {
            loadTiles(Game.levelConfig[(Game.difficulty * 11) + 1]);
            closeResource();
        } else
        if(Game.loadStep == 33)
        {
            openResource("/e");
            Game.costTable = readByteArray(15 + Game.difficulty);
            Game.sfxOffsets = readShortArray(17);
            closeResource();
            Game.packIndex = 0;
            Game.selectNextSet();
        } else
        if(Game.loadStep >= 34 && Game.loadStep < 59)
        {
            // screenId indexes gfxData, which also holds the -1 pack separators. Subtracting
            // packIndex, the number of separators passed so far, gives the sprite slot. Two
            // separators in a row are not handled.
            Game.screenId = (byte)((Game.loadStep + Game.packIndex) - 34);
            boolean tReload = false;
            if(Game.screenId == 0)
                tReload = true;
            // -1 marks the switch to the next resource pack
            if(Game.gfxData[Game.screenId] == -1)
            {
                Game.screenId++;
                Game.packIndex++;
                tReload = true;
            }
            // The first entry opens the first pack, and each separator closes the current pack and
            // opens resourcePaths[packIndex]. The last pack stays open until step 84 closes it.
            if(tReload)
            {
                Game.closeResource();
                Game.openResource(Game.resourcePaths[Game.packIndex]);
            }
            if(Game.activeFlags[Game.screenId - Game.packIndex])
            {
                byte[] texts = readEntry(Game.gfxData[Game.screenId]);
                Game.sprites[Game.screenId - Game.packIndex] = new Animation();
                Game.sprites[Game.screenId - Game.packIndex].load(texts, 0);
            }
        } else
        if(Game.loadStep >= 59 && Game.loadStep < 84)
        {
            Game.screenId = (byte)(Game.loadStep - 59);
            if(Game.activeFlags[Game.screenId])
            {
                Animation sprite = Game.sprites[Game.screenId];
                if(Game.screenId == 22)
                    sprite.altPalette = true;
                if(sprite.usesModuleMask)
                {
                    // Collect for each module the palettes its frames use
                    int len = sprite.frameModules.length;
                    // mainMap only exists while buildCache runs on this sprite. Each entry is a
                    // bit mask of palettes, so palette numbers must stay below 8 to fit in a byte.
                    Game.mainMap = new byte[sprite.moduleCount];
                    // frameModules holds 5 bytes per entry: byte 0 is the module index, byte 3 the
                    // palette and byte 4 flags. Entries with flag 0x10 add no palette.
                    for(int q = 0; q < len; q += 5)
                    {
                        if((sprite.frameModules[q + 4] & 0x10) != 0)
                            continue;
                        int w = sprite.frameModules[q] & 0xFF;
                        int h = sprite.frameModules[q + 3];
                        Game.mainMap[w] |= 1 << h;
                    }
                    // The cache is built before releaseData, because it is made from the loaded
                    // data.
                    sprite.buildCache(0, 0, -1, -1);
                    Game.mainMap = null;
                    sprite.releaseData();
                } else
                {
                    sprite.buildCache(0, 0, -1, -1);
                    if(Game.screenId == 18)
                        sprite.buildCache(1, 0, -1, -1);
                    sprite.releaseData();
                }
            }
        } else
        if(Game.loadStep == 84)
        {
            // The shadow is a 16 x 5 grey ellipse drawn over a white background that is removed
            // below.
            Ship.shadowImage = Image.createImage(16, 5);
            Graphics g;
            (g = Ship.shadowImage.getGraphics()).setColor(0xFFFFFF);
            g.fillRect(0, 0, 16, 5);
            g.setColor(0x727272);
            g.drawLine(6, 0, 10, 0);
            g.drawLine(2, 1, 13, 1);
            g.drawLine(0, 2, 15, 2);
            g.drawLine(2, 3, 13, 3);
            g.drawLine(6, 4, 10, 4);
            // 16 * 5 = 80 pixels, one int per pixel of the shadow image.
            int[] pixels = new int[80];
            Ship.shadowImage.getRGB(pixels, 0, 16, 0, 0, 16, 5);
            // Make the white background transparent
            for(int count = 0; count < pixels.length; count++)
                if((pixels[count] & 0xFFFFFF) == g.getDisplayColor(0xffffff))
                    pixels[count] = 0;
            Ship.shadowImage = Image.createRGBImage(pixels, 16, 5, true);

            for(int sound = 1; sound < 24; sound++)
                Game.startSound(sound);

            Game.closeResource();
        } else
        if(Game.loadStep == 85)
        {
            Game.cameraX = -1;
            Game.cameraY = -1;
            openResource("/c");
            byte[] texts = readEntry(2);
            Game.cacheA = new Animation();
            Game.cacheA.load(texts, 0);
            Game.smallFont.palette = 1;
            Game.pose = new Pose(Game.sprites[0], 0, 0);
            Game.pose2 = new Pose(Game.sprites[14], 0, 0);
            Game.pose3 = new Pose(Game.sprites[1], 0, 0);
            Game.pose3.setPose(1);
        } else
        if(Game.loadStep == 86)
        {
            Game.openResource("/e");
            Game.extraIndex = Game.levelConfig[(Game.difficulty * 11) + 4];
            // A negative offset loads no event tables 3 to 8, and those fields stay null.
            if(Game.extraIndex >= 0)
            {
                Game.eventTables = Game.readShortMatrix(3 + Game.extraIndex);
                Game.eventScripts = Game.readShortMatrix(5 + Game.extraIndex);
                Game.eventTables3 = Game.readShortMatrix(7 + Game.extraIndex);
            }
            Game.eventTables4 = Game.readShortMatrix(9);
            Game.cellLayers = Game.readByteMatrix(11);
            Game.cellKinds = Game.readByteMatrix(12);
            Ship.pathTable = Game.readShortMatrix(13);
            Ship.pathLinks = Game.readShortMatrix(14);
            Game.closeResource();
            Game.initActorPool();
            Game.setSpawnTable(Game.levelConfig[(Game.difficulty * 11) + 3]);

            Game.emptyTile.spawnSimple((byte)1, -1, -1, null, -1, (byte)-1, 0);
        } else
        if(Game.loadStep == 87)
        {
            if(Game.cellMaps != null)
                Game.linkNeighbors();
        } else
        if(Game.loadStep == 88)
            Ship.initEffects();
        else
        if(Game.loadStep == 89)
        {
            // resetLevel gets true for a fresh level (not battle, no pending action).
            Game.levelLoaded = true;
            Game.resetLevel(!Game.battleMode && Game.pendingAction == -1);            
            Game.sprites[23] = null;
            Game.sprites[24] = null;
            if(Game.flagTable[0] == 0)
                Game.resetSlots();
            if(Game.cellCodes[0] == 0)
                Game.resetSlots2();
            Game.resetShake();
            Game.bannerRows = 0;
            Game.clearKeys();

            // Without the fade, frameCount starts at 5.
            if(!Game.fadeActive)
                Game.frameCount = 5;
            setState(7);            
            Game.dirtyFlags = 255;            
            Game.introActive = true & !Game.battleMode;
            Game.lastCheckTime = System.currentTimeMillis();
            Game.levelDone = false;
            if(Game.frameTick != 2)
                introStartTime = System.currentTimeMillis();
            flushSound();
        }
        Game.loadStep++;
    }

}
