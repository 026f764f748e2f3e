/*
 * Draws the startup sequence, the exit prompt and the pause screen, driven by the shared static
 * keyCode and by paint calls made frame by frame. paintSplash loads its images, waits for a key,
 * then shows two timed images before it releases resources and sets finished. paintExit uses
 * exitStep to move from a confirm prompt to closing the midlet or opening a page. paintPause
 * resumes the game on the left soft key. Layout values and a font are computed once in the static
 * block, and loadSaveData reads two boolean flags from a record store.
 */
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class SplashScreen
{
  public static Graphics screenGraphics;
  public static boolean paused;
  private static boolean isPlayedToSmsIntro = false;
  public static int selectedOption = -1;
  private static boolean hasBought = false;
  public static boolean running = true;
  public static boolean finished = false;
  private static int screenWidth;
  private static int screenHeight;
  private static boolean smallScreen;
  private static int topMargin;
  private static int btnOffsetA;
  private static int btnOffsetB;
  private static int rowHeight;
  private static int itemSpacing;
  private static Font smallFont;
  private static Image introImage1;
  private static Image introImage2;
  public static int timerA;
  public static int timerB;
  public static int timerC;
  private Image[] logoImages;
  private Image lastImage = null;
  private Player midiPlayer = null;
  private static int phase;
  private static int frameCounter;
  private static Image introImage3;
  private static Image introImage4;
  private static int textBaseY;
  public static int keyCode;
  public static boolean wapFlag;
  private int exitStep;
  private String[] sArr = {"更多精彩游戏", "尽在游戏频道", "wap.gamechannel.example" };
  public static boolean exitConfirmed;

  static
  {
    screenWidth = GameUtil.getScreenWidth();
    screenHeight = GameUtil.getScreenHeight();
    // A screen 128 pixels wide selects the smaller margins and button offsets.
    topMargin = (smallScreen = screenWidth == 128) ? 52 : 77;
    btnOffsetA = smallScreen ? 79 : 116;
    btnOffsetB = smallScreen ? 37 : 54;
    // Example on a 240x320 screen: (320 - 77 - 64) / 3 = 59, so itemSpacing = 77 + 118 = 195.
    rowHeight = (screenHeight - topMargin - (smallScreen ? 50 : 64)) / 3;
    itemSpacing = topMargin + (rowHeight << 1);

    // 选择高度最接近19的字体
    int target = 19;
    int[] arr = new int[3];
    // Sizes 8, 0 and 16 are the MIDP small, medium and large constants. Heights of 12, 16 and 20
    // give distances of 7, 3 and 1, so the large font wins; the strict comparison keeps the
    // earlier size on a tie.
    arr[0] = Font.getFont(0, 0, 8).getHeight();
    arr[1] = Font.getFont(0, 0, 0).getHeight();
    arr[2] = Font.getFont(0, 0, 16).getHeight();
    int diff = 100;
    int idx = -1;
    for (int i = 0; i < 3; i++)
    {
      if (Math.abs(arr[i] - target) < diff)
      {
        idx = i;
        diff = Math.abs(arr[i] - target);
      }
    }
    int size = idx == 0 ? 8 : idx == 1 ? 0 : 16;
    smallFont = Font.getFont(0, 0, size);

    introImage1 = null;
    introImage2 = null;
    timerA = 268435455;
    timerB = 268435455;
    timerC = 268435455;
    // textBaseY sits 21 pixels above the bottom edge, and paintExit draws its labels 5 pixels
    // higher still.
    textBaseY = screenHeight - 19 - 2;
    exitConfirmed = false;
  }

  public static void openUrl(String paramString)
  {
    try
    {
      MidletApp.midlet.platformRequest(paramString);
    }
    catch (Exception localException)
    {
      // When the request throws and wapFlag is set, the method returns without asking the midlet
      // to exit; in every other case pendingExit is set.
      if (wapFlag) {
        return;
      } else {
        MidletApp.midlet.pendingExit = true;
      }
    }
    MidletApp.midlet.pendingExit = true;
  }

  public final void loadImages()
  {
    try
    {
      // Any missing file ends the whole block, so the logo array, the last image or the player may
      // stay null; only those three results are kept.
      Image.createImage("/logo2/gameLogo.png");
      Image.createImage("/logo2/soundAsk.png");
      Image.createImage("/logo2/bg.png");
      this.logoImages = new Image[6];
      for (int i = 0; i < 6; i++) {
        this.logoImages[i] = Image.createImage(new StringBuffer().append("/logo2/logo").append(i).append(".png").toString());
      }
      Image.createImage("/logo2/logo51.png");
      Image.createImage("/logo2/logo52.png");
      this.lastImage = Image.createImage("/logo2/last.png");
      Image.createImage("/logo2/levelstar.png");
      this.midiPlayer = Manager.createPlayer("".getClass().getResourceAsStream("/gj.mid"), "audio/midi");
    }
    catch (Exception localException)
    {
      System.out.println("there is a error when init");
    }
  }

  /**
   * The outline pass, four copies offset by one pixel, is drawn only when the two colours differ;
   * then the text is drawn on top in the main colour.
   */
  private static void drawOutlinedText(Graphics g, String text, int x, int y, int anchor, int color, int outlineColor)
  {
    if (outlineColor != color) {
      g.setColor(outlineColor);
      g.drawString(text, x - 1, y, anchor);
      g.drawString(text, x + 1, y, anchor);
      g.drawString(text, x, y - 1, anchor);
      g.drawString(text, x, y + 1, anchor);
    }
    g.setColor(color);
    g.drawString(text, x, y, anchor);
  }

  public static void loadSaveData() {
    try {
      int key = 1;
      byte[] data = new byte[2];
      // The store is created when absent. Record 1 holds byte 0 for hasBought and byte 1 for
      // isPlayedToSmsIntro, and with no records both flags keep their current values.
      RecordStore rs = RecordStore.openRecordStore("Gotham_TB", true);
      if (rs.getNumRecords() > 0) {
        data = rs.getRecord(key);
        hasBought = data[0] != 0;
        isPlayedToSmsIntro = data[1] != 0;
      } else {
        data[0] = 0;
        data[1] = 0;
      }
      System.out.println("read : hasBuy ================== "+hasBought);
      System.out.println("read :  isPlayedToSmsIntro =============== "+isPlayedToSmsIntro);
      rs.closeRecordStore();
    } catch (RecordStoreException ex) {
      ex.printStackTrace();
    }
  }

  public static void resetDimensions()
  {
    // Restores the three timers to the value set in the static initializer.
    timerA = 268435455;
    timerB = 268435455;
    timerC = 268435455;
  }

  private void releaseResources()
  {
    // Expects loadImages to have allocated logoImages. Failures in the player's stop or close are
    // ignored, and the reference is cleared either way.
    for (int i = 0; i < 6; i++) {
      this.logoImages[i] = null;
    }
    this.logoImages = null;
    try {
      this.midiPlayer.stop();
      this.midiPlayer.close();
    }
    catch (Exception localException)
    {
    }
    this.midiPlayer = null;
  }

  public final void paintSplash(Graphics paramGraphics)
  {
    paramGraphics.setColor(16777215);
    // This method fills and centres with fixed 240x320 coordinates, not the measured screen size.
    paramGraphics.fillRect(0, 0, 240, 320);

    switch (phase)
    {
    case 0:
      try
      {
    	 // Phase 0 loads all four images in one paint and moves on; a missing image becomes a
    	 // RuntimeException that carries the I/O message.
    	 introImage1 = Image.createImage("/tbm/1.png");
         introImage2 = Image.createImage("/tbm/2.png");
         introImage3 = Image.createImage("/tbm/3.png");
         introImage4 = Image.createImage("/tbm/4.png");
      }
      catch (IOException localIOException)
      {
        throw new RuntimeException(localIOException.getMessage());
      }
         phase = 1;
      break;
    case 1:
      // Anchor 3 centres the image on (120, 160); anchor 33 centres the second image horizontally
      // on the bottom edge.
      paramGraphics.drawImage(introImage1, 120, 160, 3);
      paramGraphics.drawImage(introImage2, 120, 320, 33);
      System.out.println("iKeyPress  ========="+keyCode);
      // -6/-7 为左右软键
      switch(keyCode)
      {
        // 53 is the key code for the number 5 key, handled like the left soft key.
        case -6:
        case 53:
          System.out.println("111111111111111");
          GameUtil.changeScene(3);
          break;
        case -7:
          System.out.println("222222222222222");
          // The right soft key changes scene only when the menu state or the pending action is
          // non-zero, but it still advances the phase.
          if((GameUtil.getMenuState()!=0)||(GameUtil.getPendingAction()!=0))
          {
            GameUtil.changeScene(0);
          }
          break;
        // Any other key returns with the phase unchanged, so this screen repaints until one of the
        // three keys arrives.
        default:
          return;
      }
      phase= 2;
      break;
   case 2:
      paramGraphics.drawImage(introImage3, 120, 160, 3);
      // The counter must exceed 50, so each timed image stays for 51 paints before the counter
      // resets for the next phase.
      if (++frameCounter > 50)
      {
        frameCounter = 0;
        phase= 4;
        SceneState.nextState = 27;
      }

      break;
    case 4:
      paramGraphics.setColor(16777215);
      paramGraphics.fillRect(0, 0, 240, 320);
      paramGraphics.drawImage(introImage4, 120, 160, 3);
      if (++frameCounter > 50)
      {
        frameCounter = 0;
        // The intro images are dropped before System.gc and releaseResources so their memory can
        // be reclaimed before finished tells the caller the splash is over.
        introImage1 = null;
        introImage2 = null;
        introImage3= null;
        introImage4= null;
        paramGraphics.setColor(0);
        paramGraphics.fillRect(0, 0, 240, 320);

        System.gc();
        releaseResources();
        System.gc();

        finished = true;
      }

      break;
    }
  }

  public final void paintExit(Graphics paramGraphics)
  {
    paramGraphics.setColor(0);
    paramGraphics.fillRect(0, 0, 240, 320);

    switch (keyCode)
    {
    // With the right soft key, step 0 cancels the prompt and resumes the game; step 1 closes the
    // midlet.
    case -7:
      switch (this.exitStep)
      {
      case 0:
        exitConfirmed = false;
        GameUtil.resumeGame();
        break;
      case 1:
        MidletApp.midlet.notifyDestroyed();
      }
      break;
    case -6:
      // The left soft key advances exitStep. Going from 0 to 1 closes the midlet; going from 1 to
      // 2 opens the page with wapFlag cleared, so a failed request still sets pendingExit.
      this.exitStep += 1;
      switch (this.exitStep)
      {
      case 1:
        MidletApp.midlet.notifyDestroyed();
        break;
      case 2:
        wapFlag = false;
        openUrl("http://wap.gamechannel.example/gamecms/go/jpgd?cpId=CP_ID&contentId=CONTENT_ID");
        break;
      }
    }
    
    if (this.exitStep == 1) return;

    switch (this.exitStep)
    {
    case 0:
      // Step 0 clears the static screenGraphics and sets its font; the soft-key labels below are
      // drawn with it rather than with paramGraphics.
      screenGraphics.setColor(0);
      screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
      screenGraphics.setFont(smallFont);
      break;
    case 1:
      paramGraphics.drawImage(this.lastImage, 0, 0, 20);
    }
    
    paramGraphics.setColor(16777215);
    int j = 84;

    switch (this.exitStep)
    {
    case 0:
      paramGraphics.drawString("确认退出？", 120, 160, 17);
      break;
    case 1:
      for (int k = 0; k < this.sArr.length; k++)
      {
        paramGraphics.drawString(this.sArr[k], 120, j, 17);

        j += 24;
      }
    }

    // Both colours are white, so drawOutlinedText skips the outline. Anchor 20 pins this label's
    // left edge at x 6, and anchor 24 pins the other label's right edge at screenWidth - 6.
    drawOutlinedText(screenGraphics, this.exitStep == 0 ? "是" : "确认", 6, textBaseY - 5, 20, 16777215, 16777215);
    screenGraphics.setColor(16777215);
    drawOutlinedText(screenGraphics, this.exitStep == 0 ? "否" : "退出", screenWidth - 6, textBaseY - 5, 24, 16777215, 16777215);
  }

  public static void paintPause(Graphics paramGraphics)
  {
    // suspendGame runs on every paint while this screen shows.
    GameUtil.suspendGame();

    paramGraphics.setColor(0);
    paramGraphics.fillRect(0, 0, 240, 320);

    paramGraphics.setColor(16777215);
    paramGraphics.drawString("游戏暂停", 120, 160, 17);

    // Anchor 36 puts the label's bottom-left corner at the screen's bottom-left.
    paramGraphics.drawString("继续游戏", 0, 320, 36);
    switch(keyCode)
    {
      // The left soft key clears paused, calls the canvas's showNotify and resumes the game.
      case -6:
        System.out.println("devlog==========");
        paused = false;
        GameUtil.canvas.showNotify();
        GameUtil.resumeGame();
        break;
    }
  }
}
