import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that runs its own game loop in run() and draws every frame into a 132x176 back buffer
 * before copying it to the screen.
 */
public final class Game extends Canvas
  implements Runnable
{
  static int[] intData;
  static final int scaleFactor = 65536 / (unitScale * 2);
  static byte[] byteData;
  static byte[] byteIndex;
  public static int[] intValues;
  static byte[] byteFlags;
  static byte[] byteValues;
  static short[] shortData;
  static short[] shortIndex;
  static short[] shortOffsets;
  static short[] shortSizes;
  static short[] shortLinks;
  static short[] shortValues;
  static byte[] byteCodes;
  static int overlayTimer;
  static int cameraLeft;
  static int gameState;
  static int previousState;
  static int frameTick;
  static byte menuState;
  static int menuSelect;
  static boolean firstLaunch = false;
  static String message;
  private static Image logoImage;
  private static Sprite menuSprite;
  static boolean ready;
  private static Image menuBackground;
  private static int menuTextBase;
  private static int menuItemCount;
  static int auxValue;
  static byte vibrateToggle = 0;
  private static String debugText;
  private static int debugTextY;

  static final boolean flagsTable[] = { false, false, false, true,
      true, true, false, true, true, true, true, true, false, true, true, true };

  static final int idleTargetKeys[] = { -1, -1, -1, -1, -1, -1, -1, 9,
      -1, -1, -1, -1, -1, -1, -1, -1 };

  static int frameTimer = 0;
  static Graphics screenGraphics = null;
  private static Image backBuffer = null;
  private static Graphics backGraphics = null;
  static byte[] keyStates;
  static byte[] keyState;
  static int selectedKey;
  static boolean suspended = false;
  static boolean painting = false;
  static long frameTime;
  static long idleTimer = 0L;
  private static boolean initialized = false;
  static long animTick = 0L;
  static ScreenOverlay currentScreen = null;
  static boolean useMenuFont = false;
  static int previousSelect = -1;
  static int arrowTick = 0;
  static Image spareImage;
  static String[] appProperties;
  static byte[] enabledEntries;
  static byte enabledCount;
  static byte[] enabledSubEntries;
  static byte enabledSubCount;
  static byte[] enabledExtraEntries;
  static byte enabledExtraCount;
  static boolean dirty;
  static boolean altLink = false;
  static final String labelNo = new String("no").toUpperCase();
  static final String delLabel = new String("del").toUpperCase();
  public static boolean soundEnabled = true;
  static String pendingMessage = null;
  static boolean confirmed = false;
  static int bonusIndex;
  static boolean optionFlag;
  public static boolean returnToMenu = false;
  static byte pendingAction;
  static byte pendingSpawn;
  static byte difficultyToggle = 1;
  static Sprite fontSprite;
  static Sprite smallFont;
  public static int dirtyFlags;

  /**
   * Game thread. It loops until gameState goes negative, then shuts the MIDlet down. An exception
   * inside the loop also ends it by setting gameState to -1.
   */
  public final void run()
  {
    try {
      setCommandListener(null);
      setFullScreenMode(true);
      backBuffer = Image.createImage(132, 176);
      backGraphics = backBuffer.getGraphics();
      initialized = true;
      // gameState also indexes flagsTable and idleTargetKeys, so while the loop runs it must stay
      // in 0..15.
      while (gameState >= 0) {
        Thread.yield();
        long currentTimeMillis = System.currentTimeMillis();
        // Spins for at least 15 ms each pass so the thread yields CPU time even when the frame
        // pacing below passes at once.
        while (System.currentTimeMillis() - currentTimeMillis < 15L) {
          Thread.yield();
        }
        if (suspended)
          continue;
        frameTime = System.currentTimeMillis();
        try {
          // Only states marked true in flagsTable count idle time. Every other state keeps pushing
          // idleTimer forward, so throttling never starts there.
          if (!flagsTable[gameState] || suspended)
            idleTimer = frameTime;
          // after 30 seconds without input the frame updates are throttled
          if (frameTime - idleTimer > 30000L && flagsTable[gameState]) {
            // Worked example for a state with a target key: frameTimer is set to 4 and drops to 3,
            // then 2, then 1, so two more frames repaint and then every frame is skipped. With no
            // target key it drops from 0 to -1, is clamped to 1 and skips at once. Any key press
            // resets idleTimer and ends this.
            if (idleTargetKeys[gameState] != -1 && frameTimer == 0) {
              frameTimer = 4;
              hideNotify();
              showNotify();
            }
            frameTimer--;
            if (frameTimer < 1)
              frameTimer = 1;
            try {
              Thread.yield();
            } catch (Exception e) {
            }
            if (frameTimer == 1)
              continue;
          } else
            frameTimer = 0;
        } catch (Exception e) {
        }
        requestRepaint();
        // A message queued with confirmed is shown from the game thread after the repaint request.
        if (confirmed) {
          confirmed = false;
          showMessage(pendingMessage);
        }
        long elapsed;
        // Holds each pass to about 83 ms from frameTime. The elapsed >= 0 test ends the wait if
        // the clock goes backwards.
        do {
          elapsed = System.currentTimeMillis() - frameTime;
          Thread.yield();
        } while (elapsed >= 0L && elapsed < 83L);
      }
    } catch (Exception e) {
      System.out.println("!!FATAL ERROR!! in cGame::run()::" + e);
      gameState = -1;
    }
    GloftGANG.instance.destroyApp(true);
  }

  final void requestRepaint()
  {
    repaint();
  }

  public final void paint(Graphics graphics)
  {
    drawScreen(graphics);
  }

  /**
   * Runs one game update and draws the frame. The painting flag keeps a second paint call from
   * entering while one is in progress.
   */
  static final void drawScreen(Graphics graphics)
  {
    if (!painting && initialized && !suspended) {
      painting = true;
      animTick++;
      try {
        // Game code draws through screenGraphics, so it must point at the back buffer before
        // updateGame runs.
        screenGraphics = backGraphics;
        updateGame();
        // overlayTimer counts down once per frame. The buffer is copied to the screen only at 0 or
        // 5, and currentScreen is shown at 1. Starting at 5: copy, three frames with no copy,
        // overlay shown, then normal drawing.
        if (overlayTimer == 0 || overlayTimer == 5)
          graphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        if (overlayTimer == 1)
          currentScreen.show();
        if (overlayTimer >= 1)
          overlayTimer--;
      } catch (Exception e) {
        // A failure while drawing ends the game loop on its next pass.
        gameState = -1;
      }
      if (debugText != null && debugText.length() > 0) {
        graphics.setClip(0, 0, 132, 176);
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, debugTextY, 132, graphics.getFont().getHeight());
        graphics.setColor(255, 255, 255);
        graphics.drawString(debugText, 1, debugTextY, Graphics.TOP | Graphics.LEFT);
      }
      // Key states advance only after the frame is drawn, so game code sees each press or release
      // in keyStates for exactly one frame.
      updateKeys();
      painting = false;
    }
  }

  /**
   * Draws three soft key labels by text id along the bottom edge: left, centre at x 66, right at x
   * 128. The font depends on useMenuFont.
   */
  public static final void drawSoftkeys(int leftText, int middleText, int rightText)
  {
    Sprite font;
    if (!useMenuFont) {
      font = smallFont;
      font.currentPalette = 1;
      font.cacheImages(2);
    } else {
      font = fontSprite;
      font.currentPalette = 0;
    }
    screenGraphics.setClip(0, 0, 132, 176);
    font.drawTextById(screenGraphics, leftText, 0, 176, Graphics.BOTTOM | Graphics.LEFT);
    font.drawTextById(screenGraphics, middleText, 66, 176, Graphics.BOTTOM | Graphics.HCENTER);
    font.drawTextById(screenGraphics, rightText, 128, 176, Graphics.BOTTOM | Graphics.RIGHT);
  }

  /**
   * keyState encoding: 0 means idle, a positive value counts the frames the key has been held, and
   * a negative value means released but not yet seen. A press while the key is already held is
   * ignored.
   */
  protected final void keyPressed(int i) 
  {
    idleTimer = System.currentTimeMillis();

    byte byte0;
    if ((byte0 = mapKeyCode(i)) == 11) 
    {
      System.out.println("bububu");
      pauseFor(10000);
    }
    if (keyState[byte0] > 0)
      return;
    if (keyState[byte0] < 0)
      keyState[byte0] = 0;
    // The counter stops at 126 to stay inside the byte range.
    if (keyState[byte0] < 126)
      keyState[byte0]++;
  }

  protected final void keyRepeated(int i) 
  {
  }

  /**
   * Negating the held count marks the release, and updateKeys clears it one frame later.
   */
  protected final void keyReleased(int i) 
  {
    byte byte0 = mapKeyCode(i);
    if (keyState[byte0] > 0)
      keyState[byte0] *= -1;
  }

  // key slots: digit keys use digit + 1, star 11, pound 12, soft keys 13 and 14
  final byte mapKeyCode(int keyCode) 
  {
    int gameAction;

    // getGameAction may throw on a key code the device does not know. The raw key code checks
    // below still run in that case.
    try {
      if ((gameAction = getGameAction(keyCode)) == Canvas.UP)
        return 3;
      if (gameAction == Canvas.LEFT)
        return 5;
      if (gameAction == Canvas.RIGHT)
        return 7;
      if (gameAction == Canvas.DOWN)
        return 9;
      // Soft keys -1 and -4 are tested before FIRE so a device that also reports them as FIRE
      // still gets slots 13 and 14.
      if (keyCode == -1)
        return 13;
      if (keyCode == -4)
        return 14;
      if (gameAction == Canvas.FIRE)
        return 6;
    } catch (Exception e) {
    }

    if (keyCode == Canvas.UP)
      return 3;
    if (keyCode == Canvas.LEFT)
      return 5;
    if (keyCode == Canvas.RIGHT)
      return 7;
    if (keyCode == Canvas.DOWN)
      return 9;
    if (keyCode == Canvas.KEY_POUND)
      return 12;
    if (keyCode == Canvas.KEY_STAR)
      return 11;
    if (keyCode == Canvas.KEY_NUM0)
      return 1;
    if (keyCode == Canvas.KEY_NUM1)
      return 2;
    if (keyCode == Canvas.KEY_NUM2)
      return 3;
    if (keyCode == Canvas.KEY_NUM3)
      return 4;
    if (keyCode == Canvas.KEY_NUM4)
      return 5;
    if (keyCode == Canvas.KEY_NUM5)
      return 6;
    if (keyCode == Canvas.KEY_NUM6)
      return 7;
    if (keyCode == Canvas.KEY_NUM7)
      return 8;
    if (keyCode == Canvas.KEY_NUM8)
      return 9;
    if (keyCode == Canvas.KEY_NUM9)
      return 10;
    if (keyCode == -1)
      return 13;
    if (keyCode == -4)
      return 14;
    // Unmapped keys all share slot 0.
    return 0;
  }

  /**
   * Copies keyState into keyStates, which the menu and game logic read. Released keys appear
   * negative for one frame and then go back to 0. selectedKey becomes the highest slot pressed for
   * the first time this frame, or -1.
   */
  static final void updateKeys() 
  {
    selectedKey = -1;
    for (int i = 0; i < 15; i++) {
      keyStates[i] = keyState[i];
      if (keyState[i] == 0)
        continue;
      if (keyState[i] < 0)
        keyState[i] = 0;
      else if (keyState[i] < 126) {
        if (keyState[i] == 1)
          selectedKey = i;
        keyState[i]++;
        // soft keys count as released right after the first frame
        if (i >= 13)
          keyState[i] *= -1;
      }
    }
  }

  static final void clearKeys()
  {
    for (int i = 0; i < 15; i++) {
      keyStates[i] = 0;
      keyState[i] = 0;
    }
  }

  private static final void updateMenu() 
  {
    switch (menuState) {
      case 0: 
        dirtyFlags = 1;
        // frameTick -1 selects the default item. Any other value is the item to highlight on
        // return, and it is consumed here.
        if (frameTick == -1) 
        {
          if (ready)
            menuSelect = 1;
          else
            menuSelect = 0;
        }
        else {
          menuSelect = frameTick;
          frameTick = -1;
        }
        menuState = 1;
        menuTextBase = 4;
        menuItemCount = 7;
        message = getText(11);
        loadMenuGraphics();
        logoImage = null;
        break;

      case 1:
        // Items act on the release of slot 6 (fire or 5) or right soft key 14, not on the press.
        if (keyStates[6] >= 0 && keyStates[14] >= 0)
          break;
        switch (menuSelect) {
          case 0:
            if (ready)
            {
              // frameTick records which item opened the two-item dialog in state 6: -2 for item 0,
              // -1 for item 6. State 6 uses it to choose the action and the item to return to.
              frameTick = -2;
              message = getText(17);
              menuState = 6;
              dirtyFlags = 1;
              menuSelect = 1;
              menuTextBase = 12;
              menuItemCount = 2;
              return;
            }
            menuState = 5;
            prepareNewGame();
            return;
          case 1:
            if (ready)
            {
              menuState = 5;
              return;
            }
            break;
          case 2:
            flushSound();
            setState(15);
            return;
          case 3:
            menuState = 2;
            dirtyFlags = 1;
            message = getText(7);
            menuTextBase = 18;
            menuItemCount = 3;
            menuSelect = 0;
            break;
          case 4:
            setState(12);
            return;
          case 5:
            setState(13);
            return;
          case 6:
            frameTick = -1;
            message = getText(16);
            menuState = 6;
            menuSelect = 1;
            dirtyFlags = 1;
            menuTextBase = 12;
            menuItemCount = 2;
            return;
          default:
            break;
        }
        break;

      case 2:
        if (keyStates[6] < 0 || keyStates[14] < 0) {
          switch (menuSelect) {
            case 0:
              toggleSound();
              break;
            case 1:
              vibrateToggle = (byte) (1 - vibrateToggle);
              vibrate(200);
              break;
            case 2:
              difficultyToggle = (byte) (1 - difficultyToggle);
              break;
            default:
              break;
          }
        }
        if (keyStates[13] < 0) {
          // Going back from options highlights item 3, the item that opened them.
          frameTick = 3;
          menuState = 0;
          return;
        }
        break;

      case 4:
        break;

      case 5:
        // Only items 0 and 1 lead here. The menu assets are dropped before the game font is
        // loaded.
        if (menuSelect != 0 && menuSelect != 1)
          break;
        bonusIndex = 0;
        pendingAction = -1;
        pendingSpawn = -1;

        // remove unused resources
        fontSprite = null;
        menuBackground = null;
        menuSprite = null;

        flushSound();
        stopSound(0);
        stopSound(0);
        setState(6);
        openResource("/c");
        // The small font is built once, with images for every palette. Its raw data is then
        // released, so later visits only re-cache.
        if (smallFont == null) {
          byte[] data = readEntry(0);
          smallFont = new Sprite();
          smallFont.readData(data, 0);
          for (int i = 0; i < smallFont.paletteCount; i++)
            smallFont.buildImages(i, 0, -1, -1);
          smallFont.releaseData();
        }
        smallFont.cacheImages(2);
        smallFont.setSpacing(0);
        closeResource();
        return;

      case 6:
        if (keyStates[6] >= 0 && keyStates[14] >= 0)
        {
          if (keyStates[13] < 0)
          {
            // Worked mapping: frameTick -1 returns to item 6, frameTick -2 returns to item 0.
            frameTick = frameTick == -1 ? 6 : 0;
            menuState = 0;
            return;
          }
          break;
        }
        if (menuSelect == 0)
        {
          // Confirming the dialog that item 6 opened ends the game by setting the state to -1.
          if (frameTick == -1)
          {
            setState(-1);
            return;
          }
          prepareNewGame();
          menuState = 5;
          menuSelect = 0;
          dirtyFlags = 1;
          return;
        }
        frameTick = frameTick == -1 ? 6 : 0;
        menuState = 0;
        return;

      default:
        menuState = 1;
        message = getText(11);
        dirtyFlags = 1;
        break;
    }
    drawMenuItems();

    // Moving up wraps to the last item. It skips item 2 when dirty and then item 1 when not ready;
    // in this order both can be skipped in one move, for example from 3 down to 0. Moving down
    // applies the same checks in reverse order.
    if (keyStates[3] < 0) {
      previousSelect = menuSelect;
      if (--menuSelect < 0)
        menuSelect = menuItemCount - 1;
      if (dirty && menuState == 1 && menuSelect == 2)
        menuSelect--;
      if (menuState == 1 && menuSelect == 1 && !ready)
        menuSelect--;
      // Only the old row is redrawn next frame, and drawMenuItems then sets 2 so the frame after
      // redraws the new row.
      dirtyFlags = 4;
      return;
    }
    if (keyStates[9] < 0) {
      previousSelect = menuSelect;
      menuSelect++;
      menuSelect %= menuItemCount;
      if (menuState == 1 && menuSelect == 1 && !ready)
        menuSelect++;
      if (dirty && menuState == 1 && menuSelect == 2)
        menuSelect++;
      dirtyFlags = 4;
    }
  }

  private static final void drawMenuBackground() {
    for (int i = 0; i < 55; i++) {
      screenGraphics.setColor(blendColors(6459040, 6459040, (i - 0) * 255 / 55));

      screenGraphics.drawLine(0, i, 132, i);
    }

    screenGraphics.setColor(6459040);
    screenGraphics.fillRect(0, 55, 132, 176 - 55);

    screenGraphics.drawImage(menuBackground, 66, 0, Graphics.TOP
        | Graphics.HCENTER);
  }

  /**
   * dirtyFlags picks what is redrawn: 1 the whole screen, 2 the highlighted row, 4 the previously
   * highlighted row. Two-item dialogs always redraw fully.
   */
  private static final void drawMenuItems() {
    if (menuItemCount == 2)
      dirtyFlags = 1;
    int viewItem = menuSelect;

    // When dirty, main menu item 2 is hidden and the items below it move up one row.
    if (dirty && menuState == 1 && viewItem > 2)
      viewItem--;

    if (dirtyFlags == 1)
      screenGraphics.setClip(0, 0, 132, 176);
    else if (dirtyFlags == 2) {
      int clipX = 25 + viewItem * 3 / 2 - 4;
      screenGraphics.setClip(clipX - 2, 84 + viewItem * 12 - 5, 105, 12);
    } else if (dirtyFlags == 4)
      screenGraphics.setClip(0, 84 + previousSelect * 12 - 5, 132, 12);

    screenGraphics.setColor(0);
    screenGraphics.fillRect(0, 0, 132, 176);

    drawMenuBackground();

    if (message != "") 
    {
      fontSprite.currentPalette = 0;
      fontSprite.drawText(screenGraphics, message, 132 - 4, 10, Graphics.TOP
          | Graphics.RIGHT);
    }
    for (int k = 0; k < menuItemCount; k++) {
      int row = k;
      if (dirty && menuState == 1) {
        if (row == 2)
          continue;
        if (row > 2)
          row--;
      }
      if (k == menuSelect) {
        // Rows are 12 px apart from y 85 and shift right by row*3/2. For row 4 the text starts at
        // x 31 and the bar at x 28, y 128.
        int barX = 26 + row * 3 / 2 - 4;
        int barY = 84 + row * 12 - 4;

        screenGraphics.setColor(255, 155, 0);
        screenGraphics.fillRect(barX, barY, 2, 3);
        screenGraphics.fillRect(barX + 1, barY, 1, 6);

        barX += 2;
        int barWidth = 95 - row / 2;
        int step;
        for (step = 0; step <= barWidth - 5; step += 5) {
          // The bar fades from (255,155,0) in 5 px slices. At step 45 of a 95 px bar the colour is
          // (255,115,33).
          screenGraphics.setColor(255, 155 - 85 * step / barWidth, 70 * step / barWidth);
          screenGraphics.fillRect(barX + step, barY, 5, 10);
        }

        // Fills the part left over after the last whole 5 px slice.
        screenGraphics.fillRect(barX + step, barY, barWidth - step, 10);

        int barEnd = barX + barWidth;
        screenGraphics.fillRect(barEnd, barY + 3, 1, 7);
        screenGraphics.fillRect(barEnd + 1, barY + 6, 1, 4);
        // The highlighted text switches palette every 8 frames, following bit 3 of animTick.
        fontSprite.currentPalette = (animTick & 8) != 0L ? 0 : 1;
      } else if (!dirty && menuState == 1 && k == 2)
          fontSprite.currentPalette = 1;
      else
          fontSprite.currentPalette = 0;
      if (!ready && menuState == 1 && k == 1)
          fontSprite.currentPalette = 2;
      if (menuState == 2) {
        String tempText = "";
        if (k == 0)
          tempText = getText(21 + cameraLeft);
        else if (k == 1)
          tempText = getText(13 - vibrateToggle);
        else if (k == 2)
          tempText = getText(26 - difficultyToggle);

        fontSprite.drawText(screenGraphics, getText(menuTextBase
            + k)
            + tempText, 25 + row * 3 / 2,
            85 + row * 12, Graphics.VCENTER
            | Graphics.LEFT);
      } else {
        fontSprite.drawTextById(screenGraphics, menuTextBase + k,
            25 + row * 3 / 2, 85 + row * 12, Graphics.VCENTER
                | Graphics.LEFT);
      }
    }

    useMenuFont = true;
    if (menuState != 1)
      drawSoftkeys(27, -1, 28);
    else
      drawSoftkeys(-1, -1, 28);
    useMenuFont = false;
    // Redraws the 24x10 strip left of row 2 and blinks a sound icon there while sound is enabled.
    if (!dirty && menuState == 1) {
      screenGraphics.setClip(0, 103, 24, 10);
      drawMenuBackground();
      if (soundEnabled && (animTick & 8) != 0)
        menuSprite.paintFrame(screenGraphics, 4, 17, 103 + 2, 0);
    }
    // After a full or old-row redraw, later frames redraw only the highlighted row so its blink
    // keeps updating.
    dirtyFlags = 2;
  }

  private static final void updateInfoScreen()
  {
    screenGraphics.setClip(0, 0, 132, 176);
    screenGraphics.setColor(0);
    screenGraphics.fillRect(0, 0, 132, 176);
    switch (menuState) {
      case 0:
        menuSelect = 0;
        menuState = 1;
        message = getText(11);
        return;

      case 1:
      {
        String version = GloftGANG.instance.getAppProperty("MIDlet-Version");
        if (gameState == 13) {
          int firstLine = 63 + menuSelect * 10;
          int lastLine = Math.min(firstLine + 10, 163);
          fontSprite.currentPalette = 0;
          for (int line = firstLine; line < lastLine; line++) {
            fontSprite.currentPalette = 0;
            if (line == 65)
              fontSprite.drawText(screenGraphics, getText(65) + " " + version,
                  66, (line - firstLine + 2) * 12 + 2, Graphics.TOP | Graphics.HCENTER);
            else if (line == 71)
              fontSprite.drawWrappedText(screenGraphics, getText(line), 129,
                  (line - firstLine + 2) * 12 + 2, Graphics.TOP | Graphics.RIGHT, 152, 0, 40, false, true);
            else
              fontSprite.drawTextById(screenGraphics, line, 66,
                  (line - firstLine + 2) * 12 + 2, Graphics.TOP | Graphics.HCENTER);
          }
          useMenuFont = true;
          if (!firstLaunch)
            drawSoftkeys(27, -1, -1);
          else
            drawSoftkeys(-1, -1, 29);
          useMenuFont = false;
        } else {
          int textId;
          // Coming from state 7, page 3 uses texts 25 and 26. Otherwise it uses 169 and 170.
          if (previousState == 7)
            textId = 19 + menuSelect * 2;
          else
            textId = 163 + menuSelect * 2;
          if (previousState == 7) {
            smallFont.currentPalette = 3;
            smallFont.drawTextById(screenGraphics, textId, 66, 40, Graphics.VCENTER | Graphics.HCENTER);
            smallFont.currentPalette = 1;
            smallFont.drawTextById(screenGraphics, textId + 1, 68, 108, Graphics.VCENTER | Graphics.HCENTER);
            drawSoftkeys(36, -1, -1);
          } else {
            fontSprite.currentPalette = 1;
            fontSprite.drawTextById(screenGraphics, textId, 66, 40, Graphics.VCENTER | Graphics.HCENTER);
            fontSprite.currentPalette = 0;
            fontSprite.drawTextById(screenGraphics, textId + 1, 66, 108, Graphics.VCENTER | Graphics.HCENTER);
            useMenuFont = true;
            drawSoftkeys(27, -1, -1);
            useMenuFont = false;
          }
        }
        // Paging stops at the first and last page. On first launch the right soft key (14) leaves;
        // otherwise the left soft key (13) does, matching the labels drawn above.
        if (keyStates[3] < 0) {
          menuSelect--;
          if (menuSelect < 0)
            menuSelect = 0;
        } else if (keyStates[9] < 0) {
          if (gameState == 13 && menuSelect + 1 < 10 || gameState == 12 && menuSelect + 1 < 4)
            menuSelect++;
          else {
            if (gameState == 13)
              menuSelect = 9;
            if (gameState == 12)
              menuSelect = 3;
          }
        } else if (!firstLaunch && keyStates[13] < 0 || firstLaunch && keyStates[14] < 0)
          menuState = 5;
        // scroll arrows above and below the page
        if (menuSelect != 0)
          drawArrow(66, 10 - arrowTick % 6 / 2 - 1, false, -7, 16777215, 16711680);
        if (gameState == 13 && menuSelect < 9 || gameState == 12 && menuSelect < 3)
          drawArrow(66, 166 + arrowTick % 6 / 2, false, 7, 16777215, 16711680);
        arrowTick++;
        return;
      }

      case 5:
        // Entered from state 7, the screen returns there through pushState and leaves the menu
        // ready on item 4.
        if (previousState == 7) {
          dirtyFlags |= 0xff;
          returnToMenu = true;
          pushState(9);
          menuSelect = 4;
          menuState = 1;
          message = getText(11);
          return;
        }
        if (firstLaunch) {
          if (dirty) {
            firstLaunch = false;
            setState(5);
            return;
          }
          setState(15);
          return;
        }
        // Item 5 opens state 13 and item 4 opens state 12, so these values highlight the opening
        // item again.
        if (gameState == 13)
          frameTick = 5;
        else
          frameTick = 4;
        setState(5);
        break;

      default:
        break;
    }
  }

  /**
   * Reads 13 app properties named by texts 35..47. A blank value counts as absent. After trimming
   * and upper-casing, "DEL" drops the entry and "NO" clears the property. With countOnly set, only
   * the counts and dirty are updated and the arrays are neither allocated nor written.
   */
  public static final void readLinkProperties(boolean countOnly)
  {
    if (appProperties == null)
      appProperties = new String[13];
    for (int i = 0; i < 13; i++) {
      appProperties[i] = GloftGANG.instance.getAppProperty(getText(35 + i));
      if (appProperties[i] == null || appProperties[i].trim().length() == 0)
        appProperties[i] = null;
    }
    if (!countOnly) {
      enabledEntries = new byte[8];
      enabledSubEntries = new byte[4];
      enabledExtraEntries = new byte[4];
    }
    enabledCount = 0;
    enabledSubCount = 0;
    enabledExtraCount = 0;
    for (int i = 0; i <= 2; i++) {
      String value;
      if (appProperties[i] == null)
        value = null;
      else
        value = appProperties[i].trim().toUpperCase();
      // Entries 0..2 are listed even when their property is absent; only "DEL" removes them.
      if (value == null || value.compareTo(delLabel) != 0) {
        if (!countOnly)
          enabledEntries[enabledCount] = (byte) i;
        enabledCount++;
      }
      if (value != null && value.compareTo(labelNo) == 0)
        appProperties[i] = null;
    }
    for (int i = 0; i < 4; i++) {
      if (appProperties[5 + i] != null) {
        String value;
        if ((value = appProperties[5 + i].trim().toUpperCase()).compareTo(delLabel) == 0
            || value.compareTo(labelNo) == 0)
          appProperties[5 + i] = null;
        if (value.compareTo(delLabel) != 0) {
          if (!countOnly)
            enabledSubEntries[enabledSubCount] = (byte) i;
          enabledSubCount++;
        }
      }
    }
    // Sub and extra properties each add one entry, 3 or 4, if any of them survives. At most seven
    // entries are written, which fits the array of 8.
    if (enabledSubCount > 0) {
      if (!countOnly)
        enabledEntries[enabledCount] = 3;
      enabledCount++;
    }
    for (int i = 0; i < 4; i++) {
      if (appProperties[9 + i] != null) {
        String value;
        if ((value = appProperties[9 + i].trim().toUpperCase()).compareTo(delLabel) == 0
            || value.compareTo(labelNo) == 0)
          appProperties[9 + i] = null;
        if (value.compareTo(delLabel) != 0) {
          if (!countOnly)
            enabledExtraEntries[enabledExtraCount] = (byte) i;
          enabledExtraCount++;
        }
      }
    }
    if (enabledExtraCount > 0) {
      if (!countOnly)
        enabledEntries[enabledCount] = 4;
      enabledCount++;
    }
    String value;
    // Entry 5 needs property 3 to be present and neither "DEL" nor "NO".
    if (appProperties[3] != null && (value = appProperties[3].trim().toUpperCase()).compareTo(delLabel) != 0
        && value.compareTo(labelNo) != 0) {
      if (!countOnly)
        enabledEntries[enabledCount] = 5;
      enabledCount++;
    }
    // altLink replaces property 4 with entry 7. Otherwise entry 6 is listed unless the property is
    // "DEL".
    if (altLink) {
      if (!countOnly)
        enabledEntries[enabledCount] = 7;
      enabledCount++;
    } else {
      String linkValue;
      if (appProperties[4] != null)
        linkValue = appProperties[4].trim().toUpperCase();
      else
        linkValue = null;
      if (linkValue == null || linkValue.compareTo(delLabel) != 0) {
        if (!countOnly)
          enabledEntries[enabledCount] = 6;
        enabledCount++;
      }
      if (linkValue == null || linkValue.compareTo(labelNo) == 0)
        appProperties[4] = null;
    }
    // dirty marks an empty entry list. The main menu then hides item 2.
    if (enabledCount == 0) {
      dirty = true;
      return;
    }
    dirty = false;
  }

  /**
   * Updates enabledCount and dirty, then frees the property and entry arrays.
   */
  public static final void refreshLinkCount()
  {
    readLinkProperties(true);
    appProperties = null;
    enabledEntries = null;
    enabledSubEntries = null;
    enabledExtraEntries = null;
  }
}
