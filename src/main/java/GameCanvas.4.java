/*
 * Shows a 130×130 "more games" area and runs the step-by-step level loader, both on shared static
 * state. runMoreGamesLoadingStep handles one loading step per call: it loads fonts, the menu
 * sprite and images, then calls setState(14) and sets screenState to the first enabled page.
 * updateMoreGames then draws the page chosen by screenState and handles keyStates for paging, list
 * selection, queueing a URL and leaving. runLoadingStep moves stateStep forward once per call: it
 * tears down actors, sprites, map data and sounds, then loads text, map, tiles, sprite packs,
 * sounds, HUD sprites and scripts, and ends in setState(7). Each openResource is paired with a
 * closeResource, sometimes in a later step.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member shown is static, so the menu screens and the loader read and write one global set
 * of graphics, input, resource and level state.
 */
public final class GameCanvas extends Canvas implements Runnable
{

    static int[] soldierSpeeds;
    /**
     * Share of 65536 per step, split over twice speedDivisor. For example, a speedDivisor of 8
     * gives 4096.
     */
    static final int STEP_SIZE = 65536 / (GameCanvas.speedDivisor * 2);
    static int[] wantedThresholds;
    static byte[] rankWeights;
    static byte[] aggressionChances;
    static byte[] elitePercents;
    static byte[] eliteDelays;
    static byte[] tileData2;
    static byte[] clipSizes;
    static short[] reloadTimes;
    static short[] hitBoxes;
    static short[] playerSpreads;
    static short[] shortBufferT;
    static byte[] cashThresholds;
    static int[] upgradeCosts;
    static byte[] bitmapData;
    static short[] altPrices;
    /**
     * Set to 5 at the end of a load when showSplash is false.
     */
    static int startCountdown;
    public static short textCount;
    static byte[] textBytes;
    static int volumeLevel;
    static int gameState;
    static int previousState;
    /**
     * A value of 2 makes runLoadingStep take its teardown-only path and then return to state 2.
     * The loader resets it to -1 on that path.
     */
    static int returnState;
    /**
     * Used for two things: the current page in the more-games screens, and the sprite slot being
     * handled in the loader's 25-slot loops.
     */
    static byte screenState;
    /**
     * The loader step counter. It runs from 0 to 89 and is reset to 0 when the menu path ends.
     */
    static int stateStep;
    /**
     * When set, the more-games loading screen draws two extra text lines above the wrapped text.
     * Step 12 clears it.
     */
    static boolean gameCompleted = false;
    private static Sprite menuSprite;
    static Graphics gfx = null;
    /**
     * Indexes read here are 3, 5, 7 and 9 for up, left, right and down, 6 and 14 for select, and
     * 13 for leaving the screen.
     */
    static byte[] keyStates;
    static long lastInputTime = 0L;
    static long frameCounter = 0L;
    static long lastFrameTime = 0L;
    static long gameClock = 0L;
    static long totalTime = 0L;
    static boolean drawingMenu = false;
    static Image backImage;
    static Image frontImage;
    static Image spareImage;
    /**
     * Filled one slot per step in steps 6 to 9 from entries 1 to 4 of "/q".
     */
    static Image[] bannerImages;
    /**
     * Loaded from entries 5 to 8 of "/q". Indexed by the ids in enabledSubEntries.
     */
    static Image[] buttonImages;
    /**
     * Loaded from entries 9 to 12 of "/q". Indexed by the ids in enabledExtraEntries.
     */
    static Image[] selectImages;
    /**
     * Link slots. Pages 0 to 2 use their own slot, page 5 uses slot 3, pages 6 and 7 use slot 4,
     * and list rows use slot 5 or 9 plus the row id. A null slot hides the soft-key link icon and
     * the button.
     */
    static String[] appProperties;
    /**
     * Page ids visited in order by left and right. enabledCount is the number of valid entries.
     */
    static byte[] enabledEntries;
    static byte enabledCount;
    /**
     * Row ids for list page 3. They pick both the image and the text id (53 + id).
     */
    static byte[] enabledSubEntries;
    static byte enabledSubCount;
    /**
     * Row ids for list page 4. They pick both the image and the text id (58 + id).
     */
    static byte[] enabledExtraEntries;
    static byte enabledExtraCount;
    /**
     * Position within enabledEntries, which wraps at both ends.
     */
    static int menuStep;
    /**
     * Selected row on a list page, clamped to 0 to count-1. It is reset to 0 on every page change.
     */
    static int menuIndex;
    /**
     * Top y of the first list row, stored by drawItemList so the selection frame and the rows line
     * up.
     */
    static int listTop = 0;
    /**
     * Controls whether front and spare images are loaded, drawn and released.
     */
    static boolean altLink = false;
    public static boolean showNewBadge = true;
    /**
     * Set together with confirmed when a select key finds a non-null link.
     */
    static String pendingUrl = null;
    static boolean confirmed = false;
    static int[][] cellMaps;
    static int[][] cellLinks;
    static short[][] entryPoints;
    static short[][] pathEdges;
    static short[][] spawnPoints;
    static short[][] spawnTypes;
    static short[][] parkedVehicles;
    static short[][] triggerActions;
    static short[][] doorPoints;
    static short[][] soldierSpawnPoints;
    static short[][] itemPoints;
    static short[][] shortTables;
    static byte[][] cellLayers;
    static byte[][] roomTiles;
    static byte[] levelConfig;
    /**
     * Sprite resources in the order the loader in steps 34-58 walks them, advancing one path at
     * each -1 in gfxData.
     */
    static final String[] resourcePaths = {"/d", "/i", "/j", "/k", "/l", "/m", "/p"};
    /**
     * Resource entry ids for the sprite slots, with -1 markers where reading moves to the next
     * path in resourcePaths.
     */
    static byte[] gfxData;
    /**
     * Marks which of the 25 sprite slots are loaded and built. It also marks which slots are
     * cleared during a pending-action reload.
     */
    static boolean[] activeFlags;
    static int bonusIndex;
    static short[][] frameSets;
    /**
     * Number of -1 markers passed so far in gfxData. It is both the index into resourcePaths and
     * the offset between a gfxData index and a sprite slot.
     */
    private static int packIndex;
    /**
     * Per-module bit masks that exist only while one sprite's buildImages runs.
     */
    static byte[] modulePaletteMasks;
    /**
     * Row of the loading-screen draw-command matrix, chosen at step 0.
     */
    static int loadingScreenIndex;
    static int backgroundColor;
    /**
     * Draw commands for the loading screen. It lives only during step 28.
     */
    static int[] drawCommands;
    /**
     * Slots 0 to 22 hold level sprites, loaded in steps 34 to 58 when flagged. Slots 23 and 24
     * hold loading-screen sprites.
     */
    static Sprite[] sprites = new Sprite[25];
    /**
     * Allocated with 650 ints at step 28 of each full load.
     */
    static int[] tintPixels;
    static int shakeTicks;
    public static long introStartTime = 0L;
    public static boolean showSplash = false;
    public static boolean introActive = false;
    static boolean levelLoaded = false;
    static boolean raining = false;
    static Actor player = null;
    static Actor driver = null;
    static byte currentChapter;
    /**
     * A value of -1 means no pending action. Any other value keeps unflagged sprites and changes
     * the loading-screen and progress choices.
     */
    static byte pendingAction;
    /**
     * A value of -1 selects loading screen 0 outside race mode.
     */
    static byte pendingSpawn;
    static Actor trackedShip;
    static Actor followedShip;
    static Actor pickedShip;
    /**
     * Reinitialised by setup at step 86 of every load.
     */
    static final Actor aimCursor = new Actor();
    private static AnimatedSprite hudIcon;
    private static AnimatedSprite objectIcon;
    static AnimatedSprite edgeArrow;
    static Sprite hudFont;
    static Sprite fontSprite;
    static Sprite font;
    /**
     * Set to 255 at the end of a load.
     */
    public static int dirtyFlags;
    static boolean hasCheckpoint;
    static short[] businessConfig;
    static final short[] businessData = new short[70];
    static byte[] costTable;
    static final short[] fieldData = new short[5 * GameCanvas.columns];
    static short[][] eventTables;
    static short[][] eventScripts;
    static short[][] finishScripts;
    static short[][] sceneScripts;
    static boolean raceMode;
    static int missionSet;
    /**
     * Emptied slot by slot at step 1 of a teardown.
     */
    private static final Actor[] actorPool = new Actor[128];
    static final Actor[] actorLists = new Actor[5];
    public static short[] spawnTable;
    static byte[] mapBlocks;
    private static int[] queueHeads;
    /**
     * Target of the loading screen, the progress bar and the draw commands.
     */
    static Graphics backBuffer;
    /**
     * Both camera values are set to -1 at steps 28 and 85.
     */
    static int lastCameraX;
    static int lastCameraY;
    static Actor focusShip;
    static long lastCheckTime;

    /**
     * Runs one step per call. Step 1 saves, 2 and 3 load fonts, 4 loads the menu sprite, 5 to 11
     * load images from "/q", and 12 enters the first page.
     */
    public static final void runMoreGamesLoadingStep()
    {
        // Each step repaints the whole screen black and then draws the loading text.
        gfx.setClip(0, 0, 130, 130);

        gfx.setColor(0);
        gfx.fillRect(0, 0, 130, 130);
        if (gameCompleted)
        {

            fontSprite.palette = 0;
            fontSprite.drawText(gfx, 171, 65, 43, Graphics.HCENTER | Graphics.VCENTER);
            fontSprite.drawText(gfx, 172, 65, 65, Graphics.HCENTER | Graphics.VCENTER);
            fontSprite.drawWrappedText(gfx, 0, 65, 86, Graphics.HCENTER | Graphics.VCENTER, 130, true);
        }
        else
        {
            fontSprite.palette = 0;
            fontSprite.drawWrappedText(gfx, 0, 65, 65, Graphics.HCENTER | Graphics.VCENTER, 130, true);
        }
        // Step 1 clears the new badge before syncing the save data.
        if (screenState == 1)
        {
            showNewBadge = false;
            syncSaveData(true);
        }
        else if (screenState == 2)
        {

            // The resource opened here is read and closed by step 3.
            openResource("/c");
        }
        else if (screenState == 3)
        {

            // fontSprite is rebuilt in every case with palettes 0 and 3. font is loaded only when
            // it does not already exist.
            fontSprite = null;
            if (fontSprite == null)
            {
                byte[] bytes = readEntry(1);
                fontSprite = new Sprite();

                fontSprite.load(bytes, 0);
                fontSprite.buildImages(0, 0, -1, -1);
                fontSprite.buildImages(3, 0, -1, -1);
            }
            if (font == null)
            {
                byte[] bytes = readEntry(0);
                font = new Sprite();
                font.load(bytes, 0);
                font.buildImages(1, 0, -1, -1);
            }
            font.setLineGap(2);
            font.setCharGap(0);
            font.palette = 1;
            closeResource();
        }
        else if (screenState == 4)
        {

            // Step 4 builds the palette-0 images of the menu sprite and then drops its raw data.
            openResource("/d");
            byte[] bytes = readEntry(2);

            menuSprite = new Sprite();
            menuSprite.load(bytes, 0);
            closeResource();

            menuSprite.buildImages(0, 0, -1, -1);
            menuSprite.releaseData();
        }
        else if (screenState == 5)
        {

            // "/q" stays open through steps 5 to 11 and is closed at the end of step 11.
            openResource("/q");

            backImage = readImage(0);
            if (altLink)
            {
                // Images 13 and 14 exist only when altLink is set. The release on key 13 clears
                // them under the same test.
                frontImage = readImage(13);
                spareImage = readImage(14);
            }

            // Step 5 allocates the four banner slots that steps 6 to 9 fill.
            bannerImages = new Image[4];
        }
        else if (screenState >= 6 && screenState <= 9)
        {

            // For example, screenState 6 reads image 1 into slot 0, and screenState 9 reads image
            // 4 into slot 3.
            bannerImages[screenState - 6] = readImage(screenState - 6 + 1);
        }
        else if (screenState == 10)
        {

            buttonImages = new Image[4];
            for (int i = 0; i < 4; i++)
            {
                buttonImages[i] = readImage(5 + i);
            }
        }
        else if (screenState == 11)
        {
            selectImages = new Image[4];
            for (int i = 0; i < 4; i++)
            {
                selectImages[i] = readImage(9 + i);
            }
            closeResource();
        }
        else if (screenState == 12)
        {
            readLinkProperties(false);
            menuStep = 0;
            setState(14);
            // Opens on the first page listed in enabledEntries.
            screenState = enabledEntries[menuStep];
            gameCompleted = false;
        }
        // screenState is incremented only while gameState is 15, one loading step per call.
        if (gameState == 15)
        {
            screenState++;
        }
    }

    /**
     * Frame 5 is drawn at the bottom left in every case. Frame 6 is drawn at the bottom right only
     * when a link exists. Both sit 2 pixels from the edges, using their module sizes.
     */
    public static final void drawSoftKeyIcons(boolean hasLink)
    {
        gfx.setClip(0, 0, 130, 130);

        if (hasLink)
        {
            menuSprite.drawFrame(gfx, 6, 130 - menuSprite.moduleWidths[6] - 2, 130 - menuSprite.moduleHeights[6] - 2, 0);
        }

        menuSprite.drawFrame(gfx, 5, 2, 130 - menuSprite.moduleHeights[5] - 2, 0);
    }

    public static final void drawGradientBar(int edgeColor, int middleColor)
    {
        int blended,
         dist;
        dist = 0;

        // Draws 34 bands of 3 rows each, covering rows 0 to 101. The blend weight depends on the
        // distance from band 17, so the colours mirror around it.
        for (int i = 0; i < 34; i++)
        {

            if (i < 17)
            {
                dist = 17 - i;
            }
            else
            {
                dist = i - 17;
            }
            // The weight runs from 0 to 256. For example, band 0 has dist 17 and weight 256, band
            // 8 has dist 9 and weight 135, and band 17 has weight 0.
            blended = blendColors(edgeColor, middleColor, (dist << 8) / 17);

            gfx.setColor(blended);
            fillArea(0, (i * 3), 130, 3);
        }
        gfx.setColor(edgeColor);
        // Rows 102..129 are solid edgeColor.
        fillArea(0, 102, 130, 28);
    }

    public static final void drawArrows(boolean left, boolean right)
    {
        // The offset cycles through 0 to 3, changing every 2 frames, and pushes both arrows
        // outward by that amount.
        int arrowOffset = (int) (frameCounter >> 1 & 3);

        // Page 7 draws the arrows at y 70 instead of 65.
        if (screenState == 7)
        {
            menuSprite.drawModule(gfx, 0, 5 - arrowOffset, 70, 0);
            menuSprite.drawModule(gfx, 1, 125 + arrowOffset, 70, 0);
        }
        else
        {
            menuSprite.drawModule(gfx, 0, 5 - arrowOffset, 65, 0);
            menuSprite.drawModule(gfx, 1, 125 + arrowOffset, 65, 0);
        }
    }

    public static final void drawTextButton(int textId, int x, int y, int anchor)
    {
        int w,
         h;

        // blinks: drawn only on ticks 7..15 of each 16-tick period
        if ((frameCounter & 15) < 7)
        {
            return;
        }
        // measureText leaves the text size in Sprite.textWidth and Sprite.textHeight. The box adds
        // 4 pixels of padding on each side.
        String text = getText(textId);
        font.measureText(text, 130, 0, 40);
        w = Sprite.textWidth + 8;
        h = Sprite.textHeight + 8;

        // The anchor is turned into a top-left corner. For example, a 40-pixel-wide text gives w
        // 48, and HCENTER at x 65 gives x 41.
        if ((anchor & Graphics.HCENTER) != 0)
        {
            x -= w >> 1;
        }
        else if ((anchor & Graphics.RIGHT) != 0)
        {
            x -= w;
        }
        if ((anchor & Graphics.VCENTER) != 0)
        {
            y -= h >> 1;
        }
        else if ((anchor & Graphics.BOTTOM) != 0)
        {
            y -= h;
        }

        gfx.setColor(16711680);

        fillArea(x, y, w, h);

        // The text is centred inside the filled box.
        font.drawString(gfx, text, x + (w >> 1), y + (h >> 1), Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * The text id is 49 plus the page. The wrap width leaves out both soft-key icons.
     */
    public static final void drawBannerScreen(int screenId, boolean hasLink)
    {
        drawGradientBar(0, 136);

        gfx.drawImage(bannerImages[screenId], 65, 7, Graphics.HCENTER | Graphics.TOP);

        font.drawWrappedText(gfx, 49 + screenId, 65, 120, Graphics.HCENTER | Graphics.VCENTER, 130 - menuSprite.moduleWidths[6] - menuSprite.moduleWidths[5], false);

        drawSoftKeyIcons(hasLink);
    }

    /**
     * The fixed layout for page 5: the fourth banner image with wrapped text 31.
     */
    public static final void drawLastBannerPage(boolean hasLink)
    {
        drawGradientBar(0, 9044224);

        gfx.drawImage(bannerImages[3], 65, 1, Graphics.HCENTER | Graphics.TOP);

        font.drawWrappedText(gfx, 31, 65, 65, Graphics.HCENTER | Graphics.VCENTER, 88, false);

        drawSoftKeyIcons(hasLink);
    }

    /**
     * Page 6: the header image, a title from fontSprite in palette 3, then wrapped text 32.
     */
    public static final void drawLinkPage(boolean hasLink)
    {
        drawGradientBar(0, 136);

        gfx.drawImage(backImage, 65, 1, Graphics.HCENTER | Graphics.TOP);

        fontSprite.palette = 3;
        fontSprite.drawText(gfx, 34, 65, backImage.getHeight() + 2, Graphics.HCENTER | Graphics.TOP);

        fontSprite.palette = 0;
        font.palette = 1;

        font.drawWrappedText(gfx, 32, 65, 65, Graphics.HCENTER | Graphics.VCENTER, 88, false);

        drawSoftKeyIcons(hasLink);
    }

    /**
     * Page 7: uses the images that are loaded only when altLink is set.
     */
    public static final void drawAltLinkPage(boolean hasLink)
    {
        drawGradientBar(0, 0);

        gfx.drawImage(frontImage, 65, 3, Graphics.HCENTER | Graphics.TOP);
        gfx.drawImage(spareImage, 44, 88, Graphics.TOP | Graphics.LEFT);

        font.palette = 1;

        font.drawWrappedText(gfx, 62, 65, 36, Graphics.HCENTER | Graphics.VCENTER, 88, false);

        drawSoftKeyIcons(hasLink);
    }

    /**
     * Draws list page 3 or 4, with rows below a title and a frame around the row at menuIndex.
     */
    public static final void drawItemList()
    {
        drawGradientBar(0, 136);

        gfx.drawImage(backImage, 65, 1, Graphics.HCENTER | Graphics.TOP);

        // The title starts one line height below the header image.
        int y = 1 + backImage.getHeight() + fontSprite.getLineHeight();
        fontSprite.palette = 3;
        fontSprite.drawText(gfx, (screenState == 3) ? 52 : 57, 65, y, Graphics.HCENTER | Graphics.TOP);

        y += fontSprite.moduleHeights[0] + fontSprite.getLineHeight();

        byte count = (screenState == 3) ? enabledSubCount : enabledExtraCount;
        byte[] ids = (screenState == 3) ? enabledSubEntries : enabledExtraEntries;
        // Centres a block of 88 pixels (four 22-pixel rows) in the space left below the title. For
        // example, y 40 gives (130-40)/2-44 = 1, so listTop is 41.
        y = listTop = y + ((130 - y) / 2 - 44);

        fontSprite.palette = 0;
        font.palette = 1;
        Image[] images = (screenState == 3) ? buttonImages : selectImages;

        // Rows are drawn at their vertical centre, 11 pixels below each row's top.
        y += 11;

        int firstTextId = (screenState == 3) ? 53 : 58;
        for (int i = 0; i < count; i++)
        {
            gfx.drawImage(images[ids[i]], 23, y, Graphics.VCENTER | Graphics.LEFT);
            font.drawWrappedText(gfx, firstTextId + ids[i], 40, y, Graphics.VCENTER | Graphics.LEFT, 67, false);
            y += 11 * 2;
        }

        boolean hasLink = false;
        if (screenState == 3)
        {
            // Page 3 maps to property slots 5 onward and page 4 to slots 9 onward, indexed by the
            // selected id. This must match the lookup on select in updateMoreGames.
            if (appProperties[5 + enabledSubEntries[menuIndex]] != null)
            {
                hasLink = true;
            }
        }
        else if (screenState == 4)
        {
            if (appProperties[9 + enabledExtraEntries[menuIndex]] != null)
            {
                hasLink = true;
            }
        }

        drawSoftKeyIcons(hasLink);

        gfx.setColor(16711680);
        // The double frame follows menuIndex with the same 22-pixel stride as the rows.
        int frameY = listTop + (22 * menuIndex);
        gfx.drawRect(20, frameY, 90, 21);
        gfx.drawRect(19, frameY - 1, 92, 23);
    }

    static final void openUrl(String url)
    {

        try
        {
            // Any exception from the platform request is ignored.
            GloftGANG.midlet.platformRequest(url);
        }
        catch (Exception e)
        {
        }
    }

    static final void updateMoreGames()
    {
        // a negative key state means the key is pressed
        boolean left = keyStates[5] < 0;
        boolean right = keyStates[7] < 0;
        boolean up = keyStates[3] < 0;
        boolean down = keyStates[9] < 0;

        if (screenState == 3 || screenState == 4)
        {
            // The list is drawn with no line gap, and the gap is set back to 2 for the other
            // pages.
            font.setLineGap(0);
            drawItemList();
            font.setLineGap(2);
        }
        else if (screenState == 5)
        {
            drawLastBannerPage(appProperties[3] != null);

            if (appProperties[3] != null)
            {
                drawTextButton(33, 65, 120, Graphics.HCENTER | Graphics.BOTTOM);
            }
        }
        else if (screenState == 6)
        {
            drawLinkPage(appProperties[4] != null);

            if (appProperties[4] != null)
            {
                drawTextButton(33, 65, 120, Graphics.HCENTER | Graphics.BOTTOM);
            }
        }
        else if (screenState == 7)
        {
            drawAltLinkPage(appProperties[4] != null);

            if (appProperties[4] != null)
            {
                drawTextButton(33, 65, 83, Graphics.HCENTER | Graphics.BOTTOM);
            }
        }
        else
        {
            drawBannerScreen(screenState, appProperties[screenState] != null);

            if (appProperties[screenState] != null)
            {
                drawTextButton(30, 65, 65, Graphics.HCENTER | Graphics.VCENTER);
            }
        }

        // The paging arrows appear only when there is more than one page.
        if (enabledCount > 1)
        {
            drawArrows(left, right);
        }

        // Left and right wrap around the enabledCount pages. A new page always starts with the
        // first list row selected.
        if (left)
        {
            menuStep--;
            if (menuStep < 0)
            {
                menuStep = enabledCount - 1;
            }
            screenState = enabledEntries[menuStep];
            menuIndex = 0;
        }
        if (right)
        {
            menuStep++;
            if (menuStep >= enabledCount)
            {
                menuStep = 0;
            }
            screenState = enabledEntries[menuStep];
            menuIndex = 0;
        }

        // Up and down stop at the first and last rows instead of wrapping.
        if (screenState == 3 || screenState == 4)
        {
            if (down)
            {
                byte count = (screenState == 3) ? enabledSubCount : enabledExtraCount;
                menuIndex++;

                if (menuIndex >= count)
                {
                    menuIndex = count - 1;
                }
            }

            if (up)
            {
                menuIndex--;

                if (menuIndex < 0)
                {
                    menuIndex = 0;
                }
            }
        }

        // Either select key resolves the current page's link slot.
        if (keyStates[14] < 0 || keyStates[6] < 0)
        {
            String url;
            url = null;

            // Pages 0..2 use their own slot, page 5 uses slot 3, pages 6 and 7 share slot 4, and
            // list pages use slot 5 or 9 plus the selected id. A null value means no URL is
            // queued.
            if (screenState >= 0 && screenState <= 2)
            {
                url = appProperties[screenState];
            }
            else if (screenState == 5)
            {
                url = appProperties[3];
            }
            else if (screenState == 6)
            {
                url = appProperties[4];
            }
            else if (screenState == 7)
            {
                url = appProperties[4];
            }
            else if (screenState == 3)
            {
                url = appProperties[5 + enabledSubEntries[menuIndex]];
            }
            else if (screenState == 4)
            {
                url = appProperties[9 + enabledExtraEntries[menuIndex]];
            }

            // The URL is only queued here. Nothing is opened in this method.
            if (url != null)
            {
                pendingUrl = url;
                confirmed = true;
            }
        }

        if (keyStates[13] < 0)
        {
            menuSprite = null;
            bannerImages = null;
            appProperties = null;
            font = null;
            // Before its data is released, fontSprite gets palettes 1 and 2 built and palette 3
            // freed.
            fontSprite.buildImages(1, 0, -1, -1);
            fontSprite.buildImages(2, 0, -1, -1);
            fontSprite.freeImages(3);
            fontSprite.releaseData();
            backImage = null;
            if (altLink)
            {
                frontImage = null;
                spareImage = null;
            }
            selectImages = null;
            buttonImages = null;
            enabledEntries = null;
            enabledSubEntries = null;
            enabledExtraEntries = null;
            // returnState 2 makes the main menu (state 5) highlight item 2, More games, again.
            returnState = 2;
            setState(5);
        }
    }

    public static final void fillArea(int x, int y, int w, int h)
    {
        gfx.fillRect(x, y, w, h);
    }

    /**
     * One loader step per call, with three paths. The menu path runs teardown steps 0 to 27 and
     * then returns. A fresh load jumps from 0 to 28 and loads through 89. A reload tears down and
     * then loads, running 0 to 89.
     */
    private static final void runLoadingStep()
    {

        if (stateStep == 0)
        {
            // The first call clears the back buffer and draws the loading text before choosing a
            // path.
            backBuffer.setColor(0);
            backBuffer.setClip(0, 0, 130, 130);
            invalidateRegion(0, 0, 150, 130);

            backBuffer.fillRect(0, 0, 130, 130);

            backgroundColor = 0;

            if (font != null)
            {
                font.palette = 1;
                font.drawText(backBuffer, 0, 127, 121, Graphics.BOTTOM | Graphics.RIGHT);
            }

            // Loading screen 2 is used in race mode, 0 when nothing is pending to spawn, and 1
            // otherwise.
            if (raceMode)
            {
                loadingScreenIndex = 2;
            }
            else if (pendingSpawn == -1)
            {
                loadingScreenIndex = 0;
            }
            else
            {
                loadingScreenIndex = 1;
            }

            // Race mode resets bonusIndex. A pending action clears hasCheckpoint.
            if (raceMode)
            {
                bonusIndex = 0;
            }
            else if (pendingAction != -1)
            {
                hasCheckpoint = false;
            }

            showSplash = !raceMode && pendingAction == -1;
            // A fresh load with no race and no pending action skips the teardown by jumping to
            // 28. That branch runs in this same call, because the chain below tests stateStep
            // again. Every other load starts from the teardown at step 0.
            if (returnState != 2 && !raceMode && pendingAction == -1)
            {
                stateStep = 28;
            }
            else
            {
                refreshSlotEnabled();
                stopCurrentSound();
                stateStep = 0;
            }
        }

        // Each path scales its own step range to the 130-pixel bar. For example, on a reload step
        // 45 gives 45*130/89 = 65, which is half the bar.
        int progress;
        if (returnState == 2)
        {
            progress = stateStep * 130 / 33;
        }
        else if (!raceMode && pendingAction == -1)
        {
            progress = (stateStep - 28) * 130 / 61;
        }
        else
        {
            progress = stateStep * 130 / 89;
        }

        drawProgressBar(progress);

        // Drops the actor references so the teardown in step 1 starts clean.
        if (stateStep == 0)
        {
            releaseActors();
            resetScene();
            player = null;
            driver = null;
            trackedShip = null;
            followedShip = null;
            pickedShip = null;
            focusShip = null;
        }
        else if (stateStep == 1)
        {
            // Empties the actor pool and lists and releases the queue, cost, business, map and
            // pixel data.
            clearQueueArrays();
            int k;
            for (k = 0; k < 128; k++)
            {
                actorPool[k] = null;
            }
            for (k = 0; k < 5; k++)
            {
                actorLists[k] = null;
            }
            queueHeads = null;
            spawnTable = null;
            costTable = null;
            businessConfig = null;
            mapBlocks = null;
            releasePixelData();
            releaseMapData();
            Actor.clearAll();
            clearMessages();
        }
        else if (stateStep >= 2 && stateStep < 27)
        {
            // Steps 2 to 26 cover sprite slots 0 to 24, one per call.
            screenState = (byte) (stateStep - 2);
            // During a pending action, sprites not flagged in activeFlags are kept, not cleared.
            if (pendingAction == -1 || activeFlags[screenState])
            {
                sprites[screenState] = null;
            }
        }
        else if (stateStep == 27)
        {
            // Releases HUD sprites, map tables and scripts, and sounds 1 to 23, before the menu
            // path exits or loading begins.
            hudIcon = null;
            objectIcon = null;
            edgeArrow = null;
            hudFont = null;
            Actor.shadowImage = null;
            cellLayers = null;
            roomTiles = null;
            cellMaps = null;
            cellLinks = null;
            entryPoints = null;
            pathEdges = null;
            spawnPoints = null;
            spawnTypes = null;
            parkedVehicles = null;
            triggerActions = null;
            doorPoints = null;
            soldierSpawnPoints = null;
            itemPoints = null;
            shortTables = null;
            eventTables = null;
            eventScripts = null;
            finishScripts = null;
            sceneScripts = null;
            Actor.frameTable = null;
            Actor.offsetTable = null;
            levelConfig = null;
            stopCurrentSound();
            int k;
            for (k = 1; k < 24; k++)
            {
                unloadSound(k);
            }
            // When leaving to the menu, loading stops after teardown. The early return skips the
            // final increment, so stateStep stays 0 for the next load.
            if (returnState == 2)
            {
                stateStep = 0;
                pendingAction = -1;
                setState(returnState);
                returnState = -1;
                return;
            }
        }
        else if (stateStep == 28)
        {
            // Chapter 0 uses text set 0, and every other chapter uses set 1.
            if (currentChapter == 0)
            {
                loadText(0);
            }
            else
            {
                loadText(1);
            }
            openResource("/p");
            byte[] bytes = readEntry(0);
            // Sprites 23 and 24 are only needed by renderDrawCommands and are dropped right after
            // it.
            sprites[23] = new Sprite();
            sprites[23].load(bytes, 0);
            bytes = readEntry(1);
            sprites[24] = new Sprite();
            sprites[24].load(bytes, 0);
            // Only the row for the loading screen chosen at step 0 is kept.
            drawCommands = readIntMatrix(2)[loadingScreenIndex];
            closeResource();
            // scale the command coordinates from a 160 pixel layout to the 130 pixel screen
            int k = 0;
            // Records differ in length by opcode: 0 takes 6 ints, 1 takes 7, 2 and 4 take 5, and 3
            // and 5 take 2.
            while (k < drawCommands.length)
            {
                if (drawCommands[k] == 0)
                {
                    // A width flush with the right edge stays flush. For example, width 40 at x 90
                    // becomes width 32 at x 98. Width 40 at x 80 becomes width 32 at x 65. A
                    // scaled x of 0 becomes 1.
                    int oldW = drawCommands[k + 3];
                    drawCommands[k + 3] = drawCommands[k + 3] * 130 / 160;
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
            // The loading text is drawn again on top of the rendered screen.
            renderDrawCommands();
            if (font != null)
            {
                font.palette = 1;
                font.drawText(backBuffer, 0, 127, 121, Graphics.BOTTOM | Graphics.RIGHT);
            }
            drawCommands = null;
            sprites[23] = null;
            sprites[24] = null;
            lastCameraX = -1;
            lastCameraY = -1;
            initQueue();
            clearProjectiles();
            Actor.activeCount = 0;
            Actor.locked = false;
            // Resets the queue, projectiles and actor counters for the level loaded next.
            tintPixels = new int[650];
        }
        else if (stateStep == 29)
        {
            // Level configuration comes from entry 10 of "/e".
            openResource("/e");
            levelConfig = readByteArray(10);
            closeResource();
        }
        else if (stateStep == 30)
        {
            // Chapter 0 takes its map from "/g" and later chapters from "/r". Steps 31 and 32
            // choose between "/h" and "/s" the same way.
            if (currentChapter == 0)
            {
                openResource("/g");
            }
            else
            {
                openResource("/r");
            }
            // levelConfig holds 11 bytes per chapter. Offset 0 picks the map layer, 1 the tile set,
            // 2 the tile map, 3 the level and 4 the entity block index.
            loadMap(levelConfig[currentChapter * 11 + 2]);
            closeResource();
        }
        else if (stateStep == 31)
        {
            if (currentChapter == 0)
            {
                openResource("/h");
            }
            else
            {
                openResource("/s");
            }
            // The resource opened here stays open into step 32, where loadTiles reads from it
            // before it is closed.
            loadMapLayout(levelConfig[currentChapter * 11 + 0]);
        }
        else if (stateStep == 32)
        {
            loadTiles(levelConfig[currentChapter * 11 + 1]);
            closeResource();
        }
        else if (stateStep == 33)
        {
            // Cost entries are per chapter, at 15 plus the chapter. packIndex is reset here before
            // the sprite packs are walked.
            openResource("/e");
            costTable = readByteArray(15 + currentChapter);
            businessConfig = readShortArray(17);
            closeResource();
            packIndex = 0;
            selectNextSet();
        }
        else if (stateStep >= 34 && stateStep < 59)
        {
            // screenState here is the gfxData index: the step offset plus the markers passed so
            // far.
            screenState = (byte) (stateStep + packIndex - 34);
            boolean openNextPack = false;
            // Index 0 closes any resource and opens the first pack path.
            if (screenState == 0)
            {
                openNextPack = true;
            }
            // In gfxData, -1 marks a switch to the next path in resourcePaths, and packIndex counts
            // the switches so far. For example, with gfxData = {a, b, -1, c}, step 36 finds
            // gfxData[2] = -1, reads c from "/i" and stores it in sprites[2]. Only one marker is
            // skipped per step, so each -1 must be followed by a real entry.
            if (gfxData[screenState] == -1)
            {
                screenState++;
                packIndex++;
                openNextPack = true;
            }
            if (openNextPack)
            {
                closeResource();
                openResource(resourcePaths[packIndex]);
            }
            // Subtracting packIndex turns the gfxData index back into the sprite slot.
            if (activeFlags[screenState - packIndex])
            {
                byte[] bytes = readEntry(gfxData[screenState]);
                sprites[screenState - packIndex] = new Sprite();
                sprites[screenState - packIndex].load(bytes, 0);
            }
        }
        else if (stateStep >= 59 && stateStep < 84)
        {
            // Steps 59 to 83 build the images for slots 0 to 24 in order.
            screenState = (byte) (stateStep - 59);
            if (activeFlags[screenState])
            {
                Sprite sprite = sprites[screenState];
                if (screenState == 22)
                {
                    sprite.specialMode = true;
                }
                if (sprite.usesModuleMask)
                {
                    int len = sprite.frameModules.length;
                    // modulePaletteMasks is filled right before buildImages and cleared right after,
                    // so it only ever holds the mask of the sprite being built.
                    modulePaletteMasks = new byte[sprite.moduleCount];
                    for (int k = 0; k < len; k += 5)
                    {
                        // Each frame-module record is 5 bytes. A record whose byte 4 has bit 0x10
                        // clear sets bit byte3 in the mask of module byte0. For example, record
                        // {7, _, _, 2, 0} makes mask[7] include 4.
                        if ((sprite.frameModules[k + 4] & 0x10) == 0)
                        {
                            int moduleIndex = (sprite.frameModules[k] & 0xff);
                            byte bitIndex = sprite.frameModules[k + 3];
                            modulePaletteMasks[moduleIndex] |= (1 << bitIndex);
                        }
                    }
                    sprite.buildImages(0, 0, -1, -1);
                    modulePaletteMasks = null;
                    sprite.releaseData();
                }
                else
                {
                    sprite.buildImages(0, 0, -1, -1);
                    // Slot 18 also gets its palette-1 images.
                    if (screenState == 18)
                    {
                        sprite.buildImages(1, 0, -1, -1);
                    }
                    sprite.releaseData();
                }
            }
        }
        else if (stateStep == 84)
        {
            // small grey ellipse; the white background is made transparent
            Actor.shadowImage = Image.createImage(16, 5);
            Graphics g;
            (g = Actor.shadowImage.getGraphics()).setColor(16777215);
            g.fillRect(0, 0, 16, 5);
            g.setColor(7500402);
            g.drawLine(6, 0, 10, 0);
            g.drawLine(2, 1, 13, 1);
            g.drawLine(0, 2, 15, 2);
            g.drawLine(2, 3, 13, 3);
            g.drawLine(6, 4, 10, 4);
            // 80 is 16 by 5 pixels. Comparing against getDisplayColor matches white as the device
            // actually stores it.
            int[] pixels = new int[80];
            Actor.shadowImage.getRGB(pixels, 0, 16, 0, 0, 16, 5);
            for (int k = 0; k < pixels.length; k++)
            {
                if ((pixels[k] & 16777215) == g.getDisplayColor(16777215))
                {
                    pixels[k] = 0;
                }
            }
            Actor.shadowImage = Image.createRGBImage(pixels, 16, 5, true);
            // Reloads sounds 1..23, which step 27 released with unloadSound.
            for (int k = 1; k < 24; k++)
            {
                loadSound(k);
            }
            closeResource();
        }
        else if (stateStep == 85)
        {
            // Resets the camera again and loads the HUD font from entry 2 of "/c".
            lastCameraX = -1;
            lastCameraY = -1;
            openResource("/c");
            byte[] bytes = readEntry(2);
            hudFont = new Sprite();
            hudFont.load(bytes, 0);
            font.palette = 1;
            // The HUD animations wrap slots 0, 14 and 1, so those sprites must already be built.
            hudIcon = new AnimatedSprite(sprites[0], 0, 0);
            objectIcon = new AnimatedSprite(sprites[14], 0, 0);
            edgeArrow = new AnimatedSprite(sprites[1], 0, 0);
            edgeArrow.setAnimation(1);
        }
        else if (stateStep == 86)
        {
            openResource("/e");
            // Byte 4 of the chapter's levelConfig record selects the mission set.
            missionSet = levelConfig[currentChapter * 11 + 4];
            // A negative index leaves eventTables, eventScripts and finishScripts null, as cleared
            // in step 27. The index chooses among consecutive entries 3+n, 5+n and 7+n.
            if (missionSet >= 0)
            {
                eventTables = readShortMatrix(3 + missionSet);
                eventScripts = readShortMatrix(5 + missionSet);
                finishScripts = readShortMatrix(7 + missionSet);
            }
            sceneScripts = readShortMatrix(9);
            cellLayers = readByteMatrix(11);
            roomTiles = readByteMatrix(12);
            Actor.frameTable = readShortMatrix(13);
            Actor.offsetTable = readShortMatrix(14);
            closeResource();
            // The actor pool is created before loadLevelData places entities into it.
            initActorPool();
            loadLevelData(levelConfig[currentChapter * 11 + 3]);
            aimCursor.setup((byte) 1, -1, -1, null, -1, (byte) -1, 0);
        }
        else if (stateStep == 87)
        {
            // Neighbor linking is skipped when the level loaded no cellMaps.
            if (cellMaps != null)
            {
                linkNeighbors();
            }
        }
        else if (stateStep == 88)
        {
            Actor.prepareAll();
        }
        else if (stateStep == 89)
        {

            // The final step marks the level loaded and resets it, treating it as new only on a
            // fresh load.
            levelLoaded = true;
            resetLevel(!raceMode && pendingAction == -1);
            sprites[23] = null;
            sprites[24] = null;
            // A zero in the first slot of businessData or fieldData triggers a reset of that
            // table.
            if (businessData[0] == 0)
            {
                resetSlots();
            }
            if (fieldData[0] == 0)
            {
                resetFields();
            }
            resetShake();
            shakeTicks = 0;
            clearKeys();
            if (!showSplash)
            {
                startCountdown = 5;
            }
            setState(7);
            dirtyFlags = 255;
            // The intro runs only when this is not a race load.
            introActive = !raceMode;
            lastCheckTime = System.currentTimeMillis();
            raining = false;
            // introStartTime is restarted except when returnState is 2 (the path back to the menu).
            if (returnState != 2)
            {
                introStartTime = System.currentTimeMillis();
            }
            stopCurrentSound();
        }
        // Each call ends one step further on. Only the menu path's early return at step 27 skips
        // this.
        stateStep++;
    }

}
