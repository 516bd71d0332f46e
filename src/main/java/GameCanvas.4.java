import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Static game state for a 130x130 screen. The menu screens and the level loader are both step
 * machines that advance one step per call.
 */
public final class GameCanvas extends Canvas implements Runnable
{

    static int[] cellIds;
    /**
     * Share of 65536 per step, split over twice stepCount. For example, a stepCount of 8 gives
     * 4096.
     */
    static final int STEP_SIZE = 65536 / (GameCanvas.stepCount * 2);
    static int[] fadeLevels;
    static byte[] byteBufferG;
    static byte[] byteBufferH;
    static byte[] auxData;
    static byte[] paletteData;
    static byte[] byteBufferL;
    static byte[] byteBufferM;
    static short[] colSpans;
    static short[] gridCols;
    static short[] shortBufferQ;
    static short[] shortBufferT;
    static byte[] bitmapData2;
    static int[] cellStamps;
    static byte[] byteBufferZ;
    static short[] frameRowsA;
    static int frameCounter;
    public static short currentLevel;
    static byte[] bitmapData;
    static int cameraX;
    static int gameState;
    static int auxState;
    static int loadPhase;
    static byte screenState;
    static int loadStep;
    static boolean paused = false;
    private static Sprite panelSprite;
    static Graphics screenGraphics = null;
    static byte[] keyStates;
    static long lastInputTime = 0L;
    static long tick = 0L;
    static long lastTickTime = 0L;
    static long animStartTime = 0L;
    static long elapsedTime = 0L;
    static boolean extraFlag = false;
    static Image fadeImageA;
    static Image cursorImage;
    static Image fadeImageC;
    static Image[] iconImagesA;
    static Image[] clampPlayerPosition;
    static Image[] iconImagesC;
    static String[] appPropertyValues;
    static byte[] dataBlockA;
    static byte dataSelectorA;
    static byte[] dataBlockB;
    static byte dataSelectorB;
    static byte[] cityBytes;
    static byte enabledCountC;
    static int menuIndex;
    static int menuSelection;
    static int menuTopY = 0;
    static boolean busy = false;
    public static boolean soundOn2 = true;
    static String pendingMessage = null;
    static boolean messagePending = false;
    static int[][] grid;
    static int[][] cellGrid;
    static short[][] frameCoords;
    static short[][] frameSizes;
    static short[][] layer4Tiles;
    static short[][] layer5Tiles;
    static short[][] frameOffsets;
    static short[][] layer7Tiles;
    static short[][] entityLayer;
    static short[][] collisionLayer;
    static short[][] frameFlags;
    static short[][] flagLayer;
    static byte[][] actionTable;
    static byte[][] actorScripts;
    static byte[] levelData;
    /**
     * Sprite resources in the order the loader in steps 34-58 walks them, advancing one path at
     * each -1 in buf.
     */
    static final String[] resourcePaths = {"/d", "/i", "/j", "/k", "/l", "/m", "/p"};
    static byte[] buf;
    static boolean[] enabled;
    static int currentLevel2;
    static short[][] layerTable;
    private static int scriptOffset;
    static byte[] layerBytes;
    static int mapOffset;
    static int animTick;
    static int[] drawCommands;
    static Sprite[] sprites = new Sprite[25];
    static int[] backdropRow;
    static int bonusCounter;
    public static long flashStartTime = 0L;
    public static boolean flashActive = false;
    public static boolean fadeActive = false;
    static boolean loadingFlag = false;
    static boolean laserFlag = false;
    static Actor player = null;
    static Actor previousActor = null;
    static byte currentZone;
    static byte pendingAction;
    static byte pendingSpawn;
    static Actor activeTarget;
    static Actor altFocus;
    static Actor hoverTarget;
    static final Actor cursorActor = new Actor();
    private static AnimatedSprite spriteAnimation0;
    private static AnimatedSprite spriteAnimation14;
    static AnimatedSprite spriteAnimation1;
    static Sprite largeFont;
    static Sprite buttonSprites;
    static Sprite currentSprite;
    public static int dirtyFlags;
    static boolean entitiesVisible;
    static short[] shortData;
    static final short[] missionFlags = new short[70];
    static byte[] zoneBytes;
    /**
     * Five shorts per item slot.
     */
    static final short[] itemSlots = new short[5 * GameCanvas.itemSlotCount];
    static short[][] entityTable;
    static short[][] events;
    static short[][] scriptBlocks;
    static short[][] scripts;
    static boolean bonusReady;
    static int blinkTicks;
    private static final Actor[] freePool = new Actor[128];
    static final Actor[] entityLists = new Actor[5];
    public static short[] currentLevelRow;
    static byte[] animSequence;
    private static int[] cellListHeads;
    static Graphics bufferGraphics;
    static int lastCellX;
    static int lastCellY;
    static Actor cameraTarget;
    static long laserTime;

    public static final void drawStateScreen()
    {
        screenGraphics.setClip(0, 0, 130, 130);

        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 130, 130);
        if (paused)
        {

            buttonSprites.palette = 0;
            buttonSprites.drawText(screenGraphics, 171, 65, 43, 3);
            buttonSprites.drawText(screenGraphics, 172, 65, 65, 3);
            buttonSprites.drawWrappedText(screenGraphics, 0, 65, 86, 3, 130, true);
        }
        else
        {
            buttonSprites.palette = 0;
            buttonSprites.drawWrappedText(screenGraphics, 0, 65, 65, 3, 130, true);
        }
        // While gameState is 15, each call runs the next setup stage and then increments
        // screenState. Stages 5 through 11 all read from "/q", which stays open until stage 11
        // closes it.
        if (screenState == 1)
        {
            soundOn2 = false;
            persistRecord(true);
        }
        else if (screenState == 2)
        {

            openResource("/c");
        }
        else if (screenState == 3)
        {

            buttonSprites = null;
            if (buttonSprites == null)
            {
                byte[] bytes = readEntry(1);
                buttonSprites = new Sprite();

                buttonSprites.load(bytes, 0);
                buttonSprites.buildImages(0, 0, -1, -1);
                buttonSprites.buildImages(3, 0, -1, -1);
            }
            if (currentSprite == null)
            {
                byte[] bytes = readEntry(0);
                currentSprite = new Sprite();
                currentSprite.load(bytes, 0);
                currentSprite.buildImages(1, 0, -1, -1);
            }
            currentSprite.setLineGap(2);
            currentSprite.setCharGap(0);
            currentSprite.palette = 1;
            // This closes "/c", which was opened at stage 2. Stage 3 reads its entries, so the two
            // stages must stay adjacent.
            closeResource();
        }
        else if (screenState == 4)
        {

            openResource("/d");
            byte[] bytes = readEntry(2);

            panelSprite = new Sprite();
            panelSprite.load(bytes, 0);
            closeResource();

            panelSprite.buildImages(0, 0, -1, -1);
            panelSprite.releaseData();
        }
        else if (screenState == 5)
        {

            openResource("/q");

            fadeImageA = loadImage(0);
            if (busy)
            {
                // Images 13 and 14 exist only when busy is set. The release on key 13 clears them
                // under the same test.
                cursorImage = loadImage(13);
                fadeImageC = loadImage(14);
            }

            iconImagesA = new Image[4];
        }
        else if (screenState >= 6 && screenState <= 9)
        {

            // Stages 6..9 load images 1..4 into slots 0..3.
            iconImagesA[screenState - 6] = loadImage(screenState - 6 + 1);
        }
        else if (screenState == 10)
        {

            clampPlayerPosition = new Image[4];
            for (int i = 0; i < 4; i++)
            {
                clampPlayerPosition[i] = loadImage(5 + i);
            }
        }
        else if (screenState == 11)
        {
            iconImagesC = new Image[4];
            for (int i = 0; i < 4; i++)
            {
                iconImagesC[i] = loadImage(9 + i);
            }
            closeResource();
        }
        else if (screenState == 12)
        {
            loadAppProperties(false);
            menuIndex = 0;
            setScreen(14);
            // Opens on the first page listed in dataBlockA.
            screenState = dataBlockA[menuIndex];
            paused = false;
        }
        if (gameState == 15)
        {
            screenState++;
        }
    }

    public static final void drawBottomButtons(boolean active)
    {
        screenGraphics.setClip(0, 0, 130, 130);

        if (active)
        {
            // Module 6 sits at the bottom right and module 5 at the bottom left, each with a
            // 2-pixel margin.
            panelSprite.drawFrame(screenGraphics, 6, 130 - panelSprite.moduleWidths[6] - 2, 130 - panelSprite.moduleHeights[6] - 2, 0);
        }

        panelSprite.drawFrame(screenGraphics, 5, 2, 130 - panelSprite.moduleHeights[5] - 2, 0);
    }

    public static final void drawGradientBackground(int color1, int color2)
    {
        int blended,
         top,
         bottom,
         mid;
        top = bottom = mid = 0;

        // 34 bands of 3 pixels cover rows 0..101. The weight falls from 256 at band 0 to 0 at band
        // 17, then rises to (16<<8)/17 = 240 at band 33.
        for (int i = 0; i < 34; i++)
        {

            if (i < 17)
            {
                top = 17 - i;
            }
            else
            {
                top = i - 17;
            }
            blended = blendColor(color1, color2, (top << 8) / 17);

            screenGraphics.setColor(blended);
            fillRectangle(0, (i * 3), 130, 3);
        }
        screenGraphics.setColor(color1);
        // Rows 102..129 are solid color1.
        fillRectangle(0, 102, 130, 28);
    }

    public static final void drawArrows(boolean left, boolean right)
    {
        // Offset 0..3 changes every 2 ticks. It moves the arrows outward and repeats every 8
        // ticks.
        int arrow = (int) (tick >> 1 & 3);
        int leftY,
         rightY;
        leftY = rightY = 0;

        if (screenState == 7)
        {
            panelSprite.drawModule(screenGraphics, 0, 5 - arrow, 70, 0);
            panelSprite.drawModule(screenGraphics, 1, 125 + arrow, 70, 0);
        }
        else
        {
            panelSprite.drawModule(screenGraphics, 0, 5 - arrow, 65, 0);
            panelSprite.drawModule(screenGraphics, 1, 125 + arrow, 65, 0);
        }
    }

    public static final void drawTextHighlight(int textId, int xx, int yy, int anchor)
    {
        int ww,
         hh;

        // blinks: drawn only during the second half of each 16-tick period
        if ((tick & 15) < 7)
        {
            return;
        }
        String code = getString(textId);
        currentSprite.measureText(code, 130, 0, 40);
        ww = Sprite.textWidth + 8;
        hh = Sprite.textHeight + 8;

        // Anchor bits follow the Graphics constants: 1 centers horizontally, 8 aligns right, 2
        // centers vertically and 32 aligns bottom. The box is padded by 4 pixels on each side.
        if ((anchor & 1) != 0)
        {
            xx -= ww >> 1;
        }
        else if ((anchor & 8) != 0)
        {
            xx -= ww;
        }
        if ((anchor & 2) != 0)
        {
            yy -= hh >> 1;
        }
        else if ((anchor & 32) != 0)
        {
            yy -= hh;
        }

        screenGraphics.setColor(16711680);

        fillRectangle(xx, yy, ww, hh);

        currentSprite.drawString(screenGraphics, code, xx + (ww >> 1), yy + (hh >> 1), 3);
    }

    public static final void drawItemPanel(int state, boolean bottom)
    {
        drawGradientBackground(0, 136);

        screenGraphics.drawImage(iconImagesA[state], 65, 7, 17);

        // The text width leaves room for both bottom buttons.
        currentSprite.drawWrappedText(screenGraphics, 49 + state, 65, 120, 3, 130 - panelSprite.moduleWidths[6] - panelSprite.moduleWidths[5], false);

        drawBottomButtons(bottom);
    }

    public static final void drawPanelThree(boolean bottom)
    {
        int mid = 0;
        drawGradientBackground(0, 9044224);

        screenGraphics.drawImage(iconImagesA[3], 65, 1, 17);

        currentSprite.drawWrappedText(screenGraphics, 31, 65, 65, 3, 88, false);

        drawBottomButtons(bottom);
    }

    public static final void drawPanelTwo(boolean bottom)
    {
        drawGradientBackground(0, 136);

        screenGraphics.drawImage(fadeImageA, 65, 1, 17);

        buttonSprites.palette = 3;
        buttonSprites.drawText(screenGraphics, 34, 65, fadeImageA.getHeight() + 2, 17);

        buttonSprites.palette = 0;
        currentSprite.palette = 1;

        currentSprite.drawWrappedText(screenGraphics, 32, 65, 65, 3, 88, false);

        drawBottomButtons(bottom);
    }

    public static final void drawPanelWithIcons(boolean bottom)
    {
        drawGradientBackground(0, 0);

        screenGraphics.drawImage(cursorImage, 65, 3, 17);
        screenGraphics.drawImage(fadeImageC, 44, 88, 20);

        currentSprite.palette = 1;

        currentSprite.drawWrappedText(screenGraphics, 62, 65, 36, 3, 88, false);

        drawBottomButtons(bottom);
    }

    public static final void drawOptionList()
    {
        drawGradientBackground(0, 136);

        screenGraphics.drawImage(fadeImageA, 65, 1, 17);

        int y = 1 + fadeImageA.getHeight() + buttonSprites.getLineHeight();
        buttonSprites.palette = 3;
        buttonSprites.drawText(screenGraphics, (screenState == 3) ? 52 : 57, 65, y, 17);

        int blkh = buttonSprites.moduleHeights[0];
        y += blkh + buttonSprites.getLineHeight();

        byte count = (screenState == 3) ? dataSelectorB : enabledCountC;
        byte[] ids = (screenState == 3) ? dataBlockB : cityBytes;
        // This centers a list region of about 88 pixels in the space left below the header. For
        // example, with y = 60 the list starts at 60 + (35 - 44) = 51. Each row is 22 pixels,
        // which matches the highlight drawn below.
        y = menuTopY = y + ((130 - y) / 2 - 44);

        buttonSprites.palette = 0;
        currentSprite.palette = 1;
        Image[] images = (screenState == 3) ? clampPlayerPosition : iconImagesC;

        // Images and text are vertically centered, so they are drawn 11 pixels down into each
        // 22-pixel row.
        y += 11;

        int index = (screenState == 3) ? 53 : 58;
        for (int i = 0; i < count; i++)
        {
            screenGraphics.drawImage(images[ids[i]], 23, y, 6);
            currentSprite.drawWrappedText(screenGraphics, index + ids[i], 40, y, 6, 67, false);
            y += 11 * 2;
            y += 0;
        }

        boolean sval = false;
        if (screenState == 3)
        {
            // Page 3 maps to property slots 5 onward and page 4 to slots 9 onward, indexed by the
            // selected id. This must match the lookup on select in updateMenuInput.
            if (appPropertyValues[5 + dataBlockB[menuSelection]] != null)
            {
                sval = true;
            }
        }
        else if (screenState == 4)
        {
            if (appPropertyValues[9 + cityBytes[menuSelection]] != null)
            {
                sval = true;
            }
        }

        drawBottomButtons(sval);

        screenGraphics.setColor(16711680);
        int zhl = menuTopY + (22 * menuSelection);
        screenGraphics.drawRect(20, zhl, 90, 21);
        screenGraphics.drawRect(19, zhl - 1, 92, 23);
    }

    static final void openUrl(String url)
    {

        try
        {
            ((MIDlet) GloftGANG.midlet).platformRequest(url);
        }
        catch (Exception e)
        {
        }
    }

    static final void updateMenuInput()
    {
        // a negative key state means the key is pressed
        boolean left = keyStates[5] < 0 || keyStates[5] < 0;
        boolean right = keyStates[7] < 0 || keyStates[7] < 0;
        boolean up = keyStates[3] < 0 || keyStates[3] < 0;
        boolean down = keyStates[9] < 0 || keyStates[9] < 0;

        // The page is drawn before this frame's input is applied, so page and selection changes
        // show on the next call.
        if (screenState == 3 || screenState == 4)
        {
            currentSprite.setLineGap(0);
            drawOptionList();
            currentSprite.setLineGap(2);
        }
        else if (screenState == 5)
        {
            drawPanelThree(appPropertyValues[3] != null);

            if (appPropertyValues[3] != null)
            {
                drawTextHighlight(33, 65, 120, 33);
            }
        }
        else if (screenState == 6)
        {
            drawPanelTwo(appPropertyValues[4] != null);

            if (appPropertyValues[4] != null)
            {
                drawTextHighlight(33, 65, 120, 33);
            }
        }
        else if (screenState == 7)
        {
            drawPanelWithIcons(appPropertyValues[4] != null);

            if (appPropertyValues[4] != null)
            {
                drawTextHighlight(33, 65, 83, 33);
            }
        }
        else
        {
            drawItemPanel(screenState, appPropertyValues[screenState] != null);

            if (appPropertyValues[screenState] != null)
            {
                drawTextHighlight(30, 65, 65, 3);
            }
        }

        if (dataSelectorA > 1)
        {
            drawArrows(left, right);
        }

        // Left and right wrap around the dataSelectorA pages. A new page always starts with the
        // first list row selected.
        if (left)
        {
            menuIndex--;
            if (menuIndex < 0)
            {
                menuIndex = dataSelectorA - 1;
            }
            screenState = dataBlockA[menuIndex];
            menuSelection = 0;
        }
        if (right)
        {
            menuIndex++;
            if (menuIndex >= dataSelectorA)
            {
                menuIndex = 0;
            }
            screenState = dataBlockA[menuIndex];
            menuSelection = 0;
        }

        if (screenState == 3 || screenState == 4)
        {
            // Up and down stop at the ends of the list rather than wrapping.
            if (down)
            {
                byte count = (screenState == 3) ? dataSelectorB : enabledCountC;
                menuSelection++;

                if (menuSelection >= count)
                {
                    menuSelection = count - 1;
                }
            }

            if (up)
            {
                menuSelection--;

                if (menuSelection < 0)
                {
                    menuSelection = 0;
                }
            }
        }

        if (keyStates[14] < 0 || keyStates[6] < 0)
        {
            String uTime;
            uTime = null;

            // Pages 0..2 use their own slot, page 5 uses slot 3, pages 6 and 7 share slot 4, and
            // list pages use slot 5 or 9 plus the selected id. A null value means no message is
            // queued.
            if (screenState >= 0 && screenState <= 2)
            {
                uTime = appPropertyValues[screenState];
            }
            else if (screenState == 5)
            {
                uTime = appPropertyValues[3];
            }
            else if (screenState == 6)
            {
                uTime = appPropertyValues[4];
            }
            else if (screenState == 7)
            {
                uTime = appPropertyValues[4];
            }
            else if (screenState == 3)
            {
                uTime = appPropertyValues[5 + dataBlockB[menuSelection]];
            }
            else if (screenState == 4)
            {
                uTime = appPropertyValues[9 + cityBytes[menuSelection]];
            }

            if (uTime != null)
            {
                pendingMessage = uTime;
                messagePending = true;
            }
        }

        if (keyStates[13] < 0)
        {
            panelSprite = null;
            iconImagesA = null;
            appPropertyValues = null;
            currentSprite = null;
            // Other palettes of the button sprite are built before releaseData, the same
            // build-then-release order the loader uses.
            buttonSprites.buildImages(1, 0, -1, -1);
            buttonSprites.buildImages(2, 0, -1, -1);
            buttonSprites.freeImages(3);
            buttonSprites.releaseData();
            fadeImageA = null;
            if (busy)
            {
                cursorImage = null;
                fadeImageC = null;
            }
            iconImagesC = null;
            clampPlayerPosition = null;
            dataBlockA = null;
            dataBlockB = null;
            cityBytes = null;
            // This hands off to updateLoadingState, where loadPhase 2 runs only the teardown
            // steps.
            loadPhase = 2;
            setScreen(5);
        }
    }

    public static final void fillRectangle(int x, int y, int w, int h)
    {
        screenGraphics.fillRect(x, y, w, h);
    }

    private static final void updateLoadingState()
    {

        if (loadStep == 0)
        {
            bufferGraphics.setColor(0);
            bufferGraphics.setClip(0, 0, 130, 130);
            markDirtyRegion(0, 0, 150, 130);

            bufferGraphics.fillRect(0, 0, 130, 130);

            animTick = 0;

            if (currentSprite != null)
            {
                currentSprite.palette = 1;
                currentSprite.drawText(bufferGraphics, 0, 127, 121, 40);
            }

            // Map layout 2 is used for a bonus, 0 when nothing is pending to spawn, and 1
            // otherwise.
            if (bonusReady)
            {
                mapOffset = 2;
            }
            else if (pendingSpawn == -1)
            {
                mapOffset = 0;
            }
            else
            {
                mapOffset = 1;
            }

            if (bonusReady)
            {
                currentLevel2 = 0;
            }
            else if (pendingAction != -1)
            {
                entitiesVisible = false;
            }

            flashActive = !bonusReady && pendingAction == -1;
            // A fresh load with no bonus and no pending action skips the teardown by jumping to
            // 28. That branch runs in this same call, because the chain below tests loadStep
            // again. Every other load starts from the teardown at step 0.
            if (loadPhase != 2 && !bonusReady && pendingAction == -1)
            {
                loadStep = 28;
            }
            else
            {
                resetSelectionState();
                updateSound();
                loadStep = 0;
            }
        }

        // Progress across 0..130 pixels. A fresh load counts steps 28..89, so step 58 gives
        // 30*130/61 = 63. A full load counts 0..89.
        int bpp;
        if (loadPhase == 2)
        {
            bpp = loadStep * 130 / 33;
        }
        else if (!bonusReady && pendingAction == -1)
        {
            bpp = (loadStep - 28) * 130 / 61;
        }
        else
        {
            bpp = loadStep * 130 / 89;
        }

        drawHud(bpp);

        if (loadStep == 0)
        {
            // Teardown order matters: actors and cell lists are released before the tables they
            // refer to are cleared in step 27.
            releaseAll();
            resetWorld();
            player = null;
            previousActor = null;
            activeTarget = null;
            altFocus = null;
            hoverTarget = null;
            cameraTarget = null;
        }
        else if (loadStep == 1)
        {
            releaseCellLists();
            int k;
            for (k = 0; k < 128; k++)
            {
                freePool[k] = null;
            }
            for (k = 0; k < 5; k++)
            {
                entityLists[k] = null;
            }
            cellListHeads = null;
            currentLevelRow = null;
            zoneBytes = null;
            shortData = null;
            animSequence = null;
            clearTileSet();
            clearSpriteTables();
            Actor.clearAll();
            clearMessages();
        }
        else if (loadStep >= 2 && loadStep < 27)
        {
            screenState = (byte) (loadStep - 2);
            // During a pending action, sprites marked disabled are kept rather than cleared.
            if (pendingAction == -1 || enabled[screenState])
            {
                sprites[screenState] = null;
            }
        }
        else if (loadStep == 27)
        {
            spriteAnimation0 = null;
            spriteAnimation14 = null;
            spriteAnimation1 = null;
            largeFont = null;
            Actor.shadowImage = null;
            actionTable = null;
            actorScripts = null;
            grid = null;
            cellGrid = null;
            frameCoords = null;
            frameSizes = null;
            layer4Tiles = null;
            layer5Tiles = null;
            frameOffsets = null;
            layer7Tiles = null;
            entityLayer = null;
            collisionLayer = null;
            frameFlags = null;
            flagLayer = null;
            entityTable = null;
            events = null;
            scriptBlocks = null;
            scripts = null;
            Actor.frameTable = null;
            Actor.offsetTable = null;
            levelData = null;
            updateSound();
            int k;
            for (k = 1; k < 24; k++)
            {
                playEffect(k);
            }
            // When leaving to the menu, loading stops after teardown. The early return skips the
            // final increment, so loadStep stays 0 for the next load.
            if (loadPhase == 2)
            {
                loadStep = 0;
                pendingAction = -1;
                setScreen(loadPhase);
                loadPhase = -1;
                return;
            }
        }
        else if (loadStep == 28)
        {
            if (currentZone == 0)
            {
                loadStrings(0);
            }
            else
            {
                loadStrings(1);
            }
            openResource("/p");
            byte[] bytes = readEntry(0);
            // Sprites 23 and 24 are only needed by paintCommands and are dropped right after it.
            sprites[23] = new Sprite();
            sprites[23].load(bytes, 0);
            bytes = readEntry(1);
            sprites[24] = new Sprite();
            sprites[24].load(bytes, 0);
            drawCommands = readIntArrayArray(2)[mapOffset];
            closeResource();
            // scale the command coordinates from a 160 pixel layout to the 130 pixel screen
            int k = 0;
            while (k < drawCommands.length)
            {
                if (drawCommands[k] == 0)
                {
                    int oldW = drawCommands[k + 3];
                    drawCommands[k + 3] = drawCommands[k + 3] * 130 / 160;
                    // A value that equaled 130 minus the old width is treated as flush right and
                    // stays flush right. For example, width 40 with +5 at 90 becomes width 32 with
                    // +5 at 98, not 90*130/160 = 73. A result of 0 is raised to 1.
                    if (drawCommands[k + 5] == 130 - oldW)
                    {
                        drawCommands[k + 5] = 130 - drawCommands[k + 3];
                    }
                    else
                    {
                        drawCommands[k + 5] = drawCommands[k + 5] * 130 / 160;
                    }
                    if (drawCommands[k + 5] == 0)
                    {
                        drawCommands[k + 5] = 1;
                    }
                    k += 6;
                }
                else if (drawCommands[k] == 4)
                {
                    drawCommands[k + 4] = drawCommands[k + 4] * 130 / 160;
                    k += 5;
                }
                else if (drawCommands[k] == 3)
                {
                    drawCommands[k + 1] = drawCommands[k + 1] * 130 / 160;
                    k += 2;
                }
                else if (drawCommands[k] == 5)
                {
                    k += 2;
                }
                else if (drawCommands[k] == 1)
                {
                    drawCommands[k + 4] = drawCommands[k + 4] * 130 / 160;
                    k += 7;
                }
                else if (drawCommands[k] == 2)
                {
                    drawCommands[k + 4] = drawCommands[k + 4] * 130 / 160;
                    k += 5;
                }
            }
            paintCommands();
            if (currentSprite != null)
            {
                currentSprite.palette = 1;
                currentSprite.drawText(bufferGraphics, 0, 127, 121, 40);
            }
            drawCommands = null;
            sprites[23] = null;
            sprites[24] = null;
            lastCellX = -1;
            lastCellY = -1;
            initCellLists();
            clearEffects();
            Actor.activeCount = 0;
            Actor.locked = false;
            backdropRow = new int[650];
        }
        else if (loadStep == 29)
        {
            openResource("/e");
            levelData = readByteArray(10);
            closeResource();
        }
        else if (loadStep == 30)
        {
            if (currentZone == 0)
            {
                openResource("/g");
            }
            else
            {
                openResource("/r");
            }
            // levelData holds 11 bytes per zone. Offset 0 picks the map layer, 1 the tile set, 2
            // the tile map, 3 the level and 4 the entity block index.
            loadTileMap(levelData[currentZone * 11 + 2]);
            closeResource();
        }
        else if (loadStep == 31)
        {
            if (currentZone == 0)
            {
                openResource("/h");
            }
            else
            {
                openResource("/s");
            }
            // The resource opened here stays open into step 32, where loadTileSet reads from it
            // before it is closed.
            loadMapLayer(levelData[currentZone * 11 + 0]);
        }
        else if (loadStep == 32)
        {
            loadTileSet(levelData[currentZone * 11 + 1]);
            closeResource();
        }
        else if (loadStep == 33)
        {
            openResource("/e");
            zoneBytes = readByteArray(15 + currentZone);
            shortData = readShortArray(17);
            closeResource();
            scriptOffset = 0;
            updateActiveLevel();
        }
        else if (loadStep >= 34 && loadStep < 59)
        {
            // screenState is borrowed as a loop index in steps 2-26, 34-58 and 59-83, so its menu
            // value does not survive loading.
            screenState = (byte) (loadStep + scriptOffset - 34);
            boolean tg = false;
            if (screenState == 0)
            {
                tg = true;
            }
            // In buf, -1 marks a switch to the next path in resourcePaths, and scriptOffset counts
            // the switches so far. For example, with buf = {a, b, -1, c}, step 36 finds buf[2] =
            // -1, reads c from "/i" and stores it in sprites[2]. Only one marker is skipped per
            // step, so each -1 must be followed by a real entry.
            if (buf[screenState] == -1)
            {
                screenState++;
                scriptOffset++;
                tg = true;
            }
            if (tg)
            {
                closeResource();
                openResource(resourcePaths[scriptOffset]);
            }
            if (enabled[screenState - scriptOffset])
            {
                byte[] bytes = readEntry(buf[screenState]);
                sprites[screenState - scriptOffset] = new Sprite();
                sprites[screenState - scriptOffset].load(bytes, 0);
            }
        }
        else if (loadStep >= 59 && loadStep < 84)
        {
            screenState = (byte) (loadStep - 59);
            if (enabled[screenState])
            {
                Sprite sprite = sprites[screenState];
                // Sprite 22 is the only one flagged specialMode, and sprite 18 is the only one
                // that also gets palette 1.
                if (screenState == 22)
                {
                    sprite.specialMode = true;
                }
                if (sprite.usesModuleMask)
                {
                    int len = sprite.frameModules.length;
                    // layerBytes is filled right before buildImages and cleared right after, so it
                    // only ever holds the mask of the sprite being built.
                    layerBytes = new byte[sprite.moduleCount];
                    // frameModules holds 5 bytes per entry. Byte 0 is an unsigned module index and
                    // byte 3 is a bit number. Entries with bit 0x10 set in byte 4 are left out of
                    // the mask.
                    for (int k = 0; k < len; k += 5)
                    {
                        if ((sprite.frameModules[k + 4] & 0x10) == 0)
                        {
                            int cell = (sprite.frameModules[k] & 0xff);
                            byte bitIndex = sprite.frameModules[k + 3];
                            layerBytes[cell] |= (1 << bitIndex);
                        }
                    }
                    sprite.buildImages(0, 0, -1, -1);
                    layerBytes = null;
                    sprite.releaseData();
                }
                else
                {
                    sprite.buildImages(0, 0, -1, -1);
                    if (screenState == 18)
                    {
                        sprite.buildImages(1, 0, -1, -1);
                    }
                    sprite.releaseData();
                }
            }
        }
        else if (loadStep == 84)
        {
            // small grey ellipse; the white background is made transparent
            Actor.shadowImage = Image.createImage(16, 5);
            Graphics gfx;
            (gfx = Actor.shadowImage.getGraphics()).setColor(16777215);
            gfx.fillRect(0, 0, 16, 5);
            gfx.setColor(7500402);
            gfx.drawLine(6, 0, 10, 0);
            gfx.drawLine(2, 1, 13, 1);
            gfx.drawLine(0, 2, 15, 2);
            gfx.drawLine(2, 3, 13, 3);
            gfx.drawLine(6, 4, 10, 4);
            // One int per pixel of the 16x5 image.
            int[] pixels = new int[80];
            Actor.shadowImage.getRGB(pixels, 0, 16, 0, 0, 16, 5);
            for (int k = 0; k < pixels.length; k++)
            {
                // Compared through getDisplayColor because the display may round white when
                // drawing. A plain 0xFFFFFF test could then miss the background. Matching pixels
                // become 0, which is fully transparent in the alpha-enabled image built below.
                if ((pixels[k] & 16777215) == gfx.getDisplayColor(16777215))
                {
                    pixels[k] = 0;
                }
            }
            Actor.shadowImage = Image.createRGBImage(pixels, 16, 5, true);
            // Pairs with the playEffect calls for ids 1..23 in step 27.
            for (int k = 1; k < 24; k++)
            {
                cancelEffect(k);
            }
            closeResource();
        }
        else if (loadStep == 85)
        {
            lastCellX = -1;
            lastCellY = -1;
            openResource("/c");
            byte[] bytes = readEntry(2);
            largeFont = new Sprite();
            largeFont.load(bytes, 0);
            currentSprite.palette = 1;
            // These need sprites 0, 14 and 1 to have been loaded and built in steps 34-83.
            spriteAnimation0 = new AnimatedSprite(sprites[0], 0, 0);
            spriteAnimation14 = new AnimatedSprite(sprites[14], 0, 0);
            spriteAnimation1 = new AnimatedSprite(sprites[1], 0, 0);
            spriteAnimation1.setAnimation(1);
        }
        else if (loadStep == 86)
        {
            openResource("/e");
            blinkTicks = levelData[currentZone * 11 + 4];
            // A negative index leaves entityTable, events and scriptBlocks null, as cleared in
            // step 27. The index chooses among consecutive entries 3+n, 5+n and 7+n.
            if (blinkTicks >= 0)
            {
                entityTable = readShortArrayArray(3 + blinkTicks);
                events = readShortArrayArray(5 + blinkTicks);
                scriptBlocks = readShortArrayArray(7 + blinkTicks);
            }
            scripts = readShortArrayArray(9);
            actionTable = readByteArrayArray(11);
            actorScripts = readByteArrayArray(12);
            Actor.frameTable = readShortArrayArray(13);
            Actor.offsetTable = readShortArrayArray(14);
            closeResource();
            initPool();
            loadLevel(levelData[currentZone * 11 + 3]);
            cursorActor.setup((byte) 1, -1, -1, null, -1, (byte) -1, 0);
        }
        else if (loadStep == 87)
        {
            // Neighbor linking is skipped when the level loaded no grid.
            if (grid != null)
            {
                linkSpriteNeighbors();
            }
        }
        else if (loadStep == 88)
        {
            Actor.prepareAll();
        }
        else if (loadStep == 89)
        {

            loadingFlag = true;
            resetStage(!bonusReady && pendingAction == -1);
            sprites[23] = null;
            sprites[24] = null;
            // Zero in the first entry is taken to mean the table has never been filled.
            if (missionFlags[0] == 0)
            {
                resetAllSlots();
            }
            if (itemSlots[0] == 0)
            {
                initItemSlots();
            }
            clearShake();
            bonusCounter = 0;
            clearKeys();
            if (!flashActive)
            {
                frameCounter = 5;
            }
            setScreen(7);
            // All eight flag bits set.
            dirtyFlags = 255;
            // The fade runs only when this is not a bonus load.
            fadeActive = true & !bonusReady;
            laserTime = System.currentTimeMillis();
            laserFlag = false;
            // The flash timer is restarted except when returning from the menu path.
            if (loadPhase != 2)
            {
                flashStartTime = System.currentTimeMillis();
            }
            updateSound();
        }
        // One step per call, so loading is spread across frames.
        loadStep++;
    }

}
