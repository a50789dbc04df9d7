package unnamed;

import IW.Ikari_Warriors;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameView extends GameCanvas implements Runnable
{
  private Ikari_Warriors game;
  private DataInputStream dataStream = null;
  private Random random;
  private long startTime = 0L;
  private long elapsedTime = 0L;
  private int dataLength;
  private int frameCount2 = 0;
  private String version = "1.0.0";
  private int frameInterval = 12;
  private int gridRows = 8;
  private int firstLineY = 10;
  private String[] messages;
  private String[] helpLines;
  private int screenWidth = getWidth();
  private int screenHeight = getHeight();
  private int visibleRows;
  private int cameraY;
  private int itemIndex;
  private Graphics graphics;
  private Image buffer2;
  private Image[] images;
  private int bufferCount;
  private int frameCount;
  public int state;
  private int counter;
  private int index;
  private int scrollY;
  private int lastScrollY = 0;
  private boolean frameDrawn;
  private boolean needsRedraw;
  private boolean atBottom;
  private int mapTop;
  private int eventCount;
  private short[] tileMap;
  private short[] frameOffsets;
  private int layoutWidth;
  private int layoutHeight;
  private int cameraLimit;
  private int hitCount;
  private int cameraMinY;
  private int cameraMaxX;
  private int level = 0;
  private int rank = 0;
  private int homeY = 0;
  private int state2 = 0;
  private int playerX;
  private int playerY;
  private int anchorX;
  private int anchorY;
  private boolean canExit = false;
  private boolean climbing = false;
  private int highScore;
  private int nextBonusScore;
  private RecordStore recordStore = null;
   private byte[]  saveBuffer;
   private short[]  settings;
   private short[]  gameState;
   private short[] loadedState;
   private short[] playerStats;
   private short[] flags;
  private boolean codeUnlocked = false;
   private byte[]  spriteData;
   private short[]  activeEntities;
   private short[]  bgObjectData;
   private short[]  actorTable;
   private byte[]   enemyData;
   private short[] bulletTable;
   private short[] bulletY;
   private short[] bulletDir;
   private short[] menuCursor;
  private int menu;
  private int messageText;
  private int keyboardCol;
  private int keyboardRow;
  private int nameLength = 0;
  private int keyboardPage;
  private int blinkCounter = 0;
  private int cooldown;
  private boolean dirtyAmmo;
  private boolean dirtyGrenade;
  private boolean dirtyPlayerIcon;
  private boolean dirtyLetters;
  private boolean hitFlag;
  private boolean dirtyBossBar;
  private int bonusValue;
  private Font smallFont;
  private Font largeFont;
  private char[] digitBuffer6;
  private char[] digitBuffer2;
  private char[] textBuffer;
  private char[] nameBuffer;
  private int cursorX2;
  private int pageCount;
  private int page;
  private Image spriteSheet;
   private byte[]  spriteData2;
   private short[]  groupOffsets;
   private short[] groupCounts;
   private short[]  pendingSprites;
   private byte[]  offsetTable;
   private byte[]  bombOffsets;
   private byte[]   frameSizes;
   private byte[]   frameTimes;
   private byte[]   pageLayout;
   private byte[]   menuItemIds;
  private String[] strings = TextTable.getStrings();
   private byte[]   moveDirs;
  private final short[] hitBoxes = {40, 30, 60, 24, 84, 24, 56, 24, 56, 16};
  private final String[] mapFileNames = {"/MapData1.bin", "/MapData2.bin", "/MapData3.bin", "/MapData4.bin", "/MapData5.bin"};
  public boolean ready = false;

 private void drawTitleMenu(Graphics g)
  {
    g.setColor(0xFFFFFF);
    g.setFont(this.smallFont);
    int startY = this.screenHeight * 25 / 100;
    // Subtracting -1 adds one, so this is 10 for the small font.
    int fontH = getLineHeight(this.smallFont) - -1;
    drawCenteredText(this.smallFont, 52, startY);
    drawCenteredText(this.smallFont, 53, startY + fontH + 8);
    drawCenteredText(this.smallFont, 81, startY + fontH * 2 + 8 * 2);
    drawCenteredText(this.smallFont, 56, startY + fontH * 4 + 8 * 4);
    drawCenteredText(this.smallFont, 57, startY + fontH * 5 + 8 * 5);
    drawCenteredText(this.smallFont, 20, startY + fontH * 6 + 8 * 6);
    drawCenteredText(this.smallFont, 39, startY + fontH * 6 + 8 * 6 + fontH + 8);
  }

 private void drawPromptText(Graphics g)
  {
    g.setColor(0xFFFFFF);
    g.setFont(this.smallFont);
    drawCenteredText(this.smallFont, this.messageText, this.screenHeight * 50 / 100);
  }

 private void drawLetterGrid(Graphics g)
  {
    int nameLen = (this.strings[97 + this.keyboardPage]).length();
    // Cells are an eighth of three quarters of the screen width: width 176 gives 16-pixel cells
    // starting at x 32.
    int gridCellPx = this.screenWidth * 3 / 4 / 8;
    int startX = (this.screenWidth - 7 * gridCellPx) / 2;
    int startY = this.screenHeight * 27 / 100;
    int lineStep = gridCellPx + 4;
    g.setColor(0xFFFFFF);
    g.setFont(this.smallFont);
    int i = 0;
    for (int row = 0; row < 5; ++row)
      for (int col = 0; col < 8; ++col)
      {
  g.drawSubstring((this.strings[97 + this.keyboardPage]), i , 1, startX + col * gridCellPx - this.smallFont.substringWidth((this.strings[97 + this.keyboardPage]), i, 1) / 2,
           startY + row * lineStep, Graphics.TOP | Graphics.LEFT);
  if (++i == nameLen)
    break;
      }
    drawSpriteFrame(384, 0, 0, startX + this.keyboardCol * gridCellPx, startY + this.keyboardRow * lineStep + 4);
    int charWidthPx = this.smallFont.stringWidth("W") - 1;
    startX = (this.screenWidth - 5 * charWidthPx) / 2;
    startY = this.screenHeight * 78 / 100;
    // The entered name; the character under the cursor blinks
    for (int j = 0; j < 6; ++j)
    {
      if ((j == this.nameLength) && ((this.blinkCounter & 1) == 0))
  continue;

      g.drawChars(this.nameBuffer, j , 1, startX + j * charWidthPx - this.smallFont.charsWidth(this.nameBuffer, j, 1) / 2,
          startY, Graphics.TOP | Graphics.LEFT);
    }
  }

 private void drawOptionList(Graphics g)
  {
    g.setColor(16711680);
    g.setFont(this.smallFont);
    drawCenteredText(this.smallFont, 69, this.screenHeight * 8 / 100);
    g.setColor(0xFFFFFF);
    int startY = this.screenHeight * 18 / 100;
    int lineStep = getLineHeight(this.smallFont) - -1 + 8;
    int tableRow = 70;
    for (int row = 0; row < 9; ++row)
    {
      // Lines starting with '&' have their '^' replaced by the current digit value
      if ((this.strings[tableRow]).charAt(0) == '&')
      {
  int stringLen = (this.strings[tableRow]).length() - 1;
  (this.strings[tableRow]).getChars(1, stringLen + 1 , (this.textBuffer), 0);
  for (int k = 0; k < stringLen; ++k)
    if ((this.textBuffer[k]) == '^')
    {
      // The value is clamped in the field itself, so '0' + value stays one digit.
      if (this.bonusValue > 9)
        this.bonusValue = 9;
      (this.textBuffer[k]) = (char)(48 + this.bonusValue);
    }
  g.drawChars(this.textBuffer, 0, stringLen, (this.screenWidth - this.smallFont.charsWidth(this.textBuffer, 0, stringLen)) / 2,
           startY, Graphics.TOP | Graphics.LEFT);
      }
      else
      {
  drawCenteredText(this.smallFont, tableRow, startY);
      }
      ++tableRow;
      startY += lineStep;
    }
  }

 private void drawCreditsPage(Graphics g)
  {
    g.setColor(0xFFFFFF);
    g.setFont(this.smallFont);
    // endIndex is the smaller of the page end and labels.length, so the last page may be short.
    int endIndex = (this.page + 1) * this.gridRows < (this.helpLines.length) ? (this.page + 1) * this.gridRows : (this.helpLines.length);
    for (int j = this.page * this.gridRows; j < endIndex; ++j)
    {
      if ((this.helpLines[j]).equals("Ver$version$"))
  this.helpLines[j] = new StringBuffer().append("Ver ").append(this.version).toString();

      this.graphics.drawString(this.helpLines[j], (this.screenWidth - this.smallFont.stringWidth(this.helpLines[j])) / 2 + 1,
        this.firstLineY + (j - (this.page * this.gridRows)) * this.frameInterval, Graphics.TOP | Graphics.LEFT);
    }
    int hintIdx;
    // The hint for the first page wins when there is only one page.
    if (this.page == 0)
      hintIdx = 92;
    else if (this.page == this.pageCount - 1)
      hintIdx = 93;
    else
      hintIdx = 94;
    drawCenteredText(this.smallFont, hintIdx, this.screenHeight - 15 - 4);
    System.gc();
  }

 private void drawScrollingCredits(Graphics g)
  {
    // This also changes the line spacing used later by drawCreditsPage.
    this.frameInterval = 20;
    g.setClip(8, 8, this.screenWidth - 16, this.screenHeight - 16 - 20);
    g.setColor(0xFFFFFF);
    for (int j = 0; j < this.messages.length; ++j)
    {
      if ((this.messages[j]).equals("Ver$version$"))
        this.messages[j] = new StringBuffer().append("Ver ").append(this.version).toString();

      int drawY;
      // Lines touching the top edge or below the screen are skipped whole rather than clipped.
      if (((drawY = this.cursorX2 + j * this.frameInterval) <= 0) || (drawY >= this.screenHeight))
        continue;

      this.graphics.drawString(this.messages[j], (this.screenWidth - this.smallFont.stringWidth(this.messages[j])) / 2 + 1,
        drawY, Graphics.TOP | Graphics.LEFT);
    }
    this.cursorX2 -= 2;
    // The list restarts once its last line has scrolled above the top.
    if ((this.cursorX2 + this.messages.length * this.frameInterval) < 0)
      this.menu = 0;
  }

 private void drawBackdropWithTitle(Graphics g)
  {
    g.setClip(0, 0, this.screenWidth, this.screenHeight);
    g.setColor(2097152);
    g.fillRect(0, 0, this.screenWidth, this.screenHeight);
    drawBorderFrame(g);
    g.setColor(16711680);
    g.setFont(this.largeFont);
    drawCenteredText(this.largeFont, 1, this.screenHeight * 10 / 100);
  }

 private void drawBackdrop(Graphics g)
  {
    g.setClip(0, 0, this.screenWidth, this.screenHeight);
    g.setColor(2097152);
    g.fillRect(0, 0, this.screenWidth, this.screenHeight);
    drawBorderFrame(g);
  }

 private void drawProgressBar(Graphics g, int percent, int y, int color)
  {
    int x = this.screenWidth * 12 / 100;
    int barWidth = this.screenWidth * 75 / 100;
    int barHeight = this.screenHeight * 5 / 100;
    // The fill is 2 pixels wider than the percentage: at width 176 the bar is 132 wide, and 50
    // percent fills 68.
    int filledWidth = percent * barWidth / 100 + 2;
    g.setColor(color);
    g.drawRect(x - 2, y - 2, barWidth + 5, barHeight + 3);
    // Each channel is scaled to 66% for the fill and to 33% for the shadow, so 0xFF0000 gives red
    // 168 and then 84.
    g.setColor(((color & 16711680) >> 16) * 66 / 100 << 16 | ((color & 65280) >> 8) * 66 / 100 << 8 | (color & 255) * 66 / 100);
    g.fillRect(x, y, filledWidth, barHeight);
    g.setColor(color);
    g.drawLine(x, y, x + filledWidth - 2, y);
    g.drawLine(x, y + 1, x, y + barHeight - 2);
    g.setColor(((color & 16711680) >> 16) * 33 / 100 << 16 | ((color & 65280) >> 8) * 33 / 100 << 8 | (color & 255) * 33 / 100);
    g.drawLine(x + 1, y + barHeight - 1, x + filledWidth - 1, y + barHeight - 1);
    g.drawLine(x + filledWidth - 1, y + 1, x + filledWidth - 1, y + barHeight - 2);
  }

 private void drawBorderFrame(Graphics g)
  {
    int borderColor = 16711680;
    for (int k = 0; k < 5; ++k)
    {
      int x1 = k;
      int y1 = k;
      int x2 = this.screenWidth - k - 1;
      int y2 = this.screenHeight - k - 1;
      g.setColor(borderColor);
      g.drawLine(x1, y1, x2, y1);
      g.drawLine(x2, y1, x2, y2);
      g.drawLine(x2, y2, x1, y2);
      g.drawLine(x1, y2, x1, y1);
      // Each inner ring is 78% of the previous one per channel: red 255, 198, 154, 120, 93.
      borderColor = ((borderColor & 16711680) >> 16) * 78 / 100 << 16 | ((borderColor & 65280) >> 8) * 78 / 100 << 8 | (borderColor & 255) * 78 / 100;
    }
  }

 private void drawMenuEntry(Graphics g, int type, int y)
  {
    // 255 means no entry, and nothing is drawn.
    if (type == 255)
      return;

    drawCenteredText(this.smallFont, type, y);
  }

 private void drawFooterLeftText(Graphics g, int textIdx)
  {
    if (textIdx == 255)
      return;

    drawStringAt(g, textIdx, 7, this.screenHeight - 15);
  }

 private void drawFooterRightText(Graphics g, int idx)
  {
    if (idx == 255)
      return;

    drawRightAlignedString(g, this.smallFont, idx, 6, this.screenHeight - 15);
  }

 private void drawStringAt(Graphics g, int stringIdx, int x, int bottomY)
  {
    String s = this.strings[stringIdx];
    // bottomY is moved up 7 pixels, since the text is drawn with a top anchor.
    int convY = bottomY - 7;
    g.drawString(s, x, convY , Graphics.TOP | Graphics.LEFT);
  }

 private void drawRightAlignedString(Graphics g, Font font, int idx, int rightMargin, int bottomY)
  {
    String s = this.strings[idx];
    int x = this.screenWidth - font.stringWidth(this.strings[idx]) - rightMargin;
    int convY = bottomY - 7;
    g.drawString(s, x, convY , Graphics.TOP | Graphics.LEFT);
  }

 private void drawArrowedString(Graphics g, Font font, int idx, int y, int offset)
  {
    // Draws one character of strings[5], ending one ">" width before the right edge of the
    // centered string idx.
    g.drawSubstring((this.strings[5]), offset, 1, (this.screenWidth + font.stringWidth(this.strings[idx])) / 2 - (font.substringWidth(this.strings[5], offset, 1) + font.stringWidth(">")),
        y, Graphics.TOP | Graphics.LEFT);
  }

 private void drawCenteredSixDigits(Font font, int y, int digits)
  {
    // The width of the first character of strings[5] is used for all six cells.
    drawSixDigits((this.screenWidth - font.substringWidth((this.strings[5]), 0, 1) * 6) / 2, y, digits);
  }

 private void drawCenteredText(Font font, int idx, int y)
  {
    this.graphics.drawString(this.strings[idx], (this.screenWidth - font.stringWidth(this.strings[idx])) / 2, y , Graphics.TOP | Graphics.LEFT);
  }

 private void drawSubstringCentered(Graphics g, Font font, int idx, int y, int totalDigits)
  {
    g.drawSubstring((this.strings[5]), totalDigits, 1, (this.screenWidth + font.stringWidth(this.strings[idx])) / 2 - font.substringWidth(this.strings[5], totalDigits, 1), y,
        Graphics.TOP | Graphics.LEFT);
  }

 private void drawSixDigits(int x, int y, int value)
  {
    // Zero-padded to six digits; values of a million or more show only their last six digits, and
    // the value must not be negative.
    char[] digits = this.digitBuffer6;
    digits[0] = (char)(48 + value / 100000 % 10);
    digits[1] = (char)(48 + value / 10000 % 10);
    digits[2] = (char)(48 + value / 1000 % 10);
    digits[3] = (char)(48 + value / 100 % 10);
    digits[4] = (char)(48 + value / 10 % 10);
    digits[5] = (char)(48 + value % 10);
    this.graphics.drawChars(digits, 0, 6, x, y, Graphics.TOP | Graphics.LEFT);
  }

 private void drawTwoDigits(int x, int y, int value)
  {
    char[] digits = this.digitBuffer2;
    // Only 0 to 99 give two digit characters, because the tens digit is not reduced mod 10.
    digits[0] = (char)(48 + value / 10);
    digits[1] = (char)(48 + value % 10);
    this.graphics.drawChars(digits, 0, 2, x, y, Graphics.TOP | Graphics.LEFT);
  }

private void loadFonts()
  {
    // The arguments are face system, style plain, and size small; size 0 below is medium.
    this.smallFont = Font.getFont(0, 0, 8);
    this.largeFont = Font.getFont(0, 0, 0);
  }

  private int getLineHeight(Font font)
  {
    if (font == this.smallFont)
      return 9;

    return font.getHeight();
  }

 private void loadSaveData()
  {
    this.saveBuffer = new byte[524];
    this.settings = new short[122];
    this.gameState = new short[11 + 3];
    this.loadedState = new short[11 + 3];
    this.playerStats = new short[11 + 3];
    // Settings are loaded before the store is opened, so they are set even when opening the store
    // fails.
    initSettings();
    try
    {
      this.recordStore = RecordStore.openRecordStore("IWSaveConfigData", true);
      int numRecords = this.recordStore.getNumRecords();
      if (numRecords == 0)
      {
        createRecord();
      }
      else if (numRecords > 0)
      {
        loadRecord();
      }
      else
      {
        this.frameCount2 = 2;
      }
    }
    catch (RecordStoreException ignored)
    {
      // Error code 1 means the record store could not be opened or read, and 2 means a negative
      // record count.
      this.frameCount2 = 1;
    }
  }

 private void allocateBuffers()
  {
    this.random = new Random();
    // This works out to 9 + visibleRows buffers and 12 + visibleRows frames, for example 13 and 16
    // with visibleRows 4. Each buffer image is one 8-pixel row 112 pixels wide.
    this.bufferCount = (8 * (8 + this.visibleRows) / 8 + 1);
    this.frameCount = (8 * (11 + this.visibleRows) / 8 + 1);
    if (8 * (11 + this.visibleRows) % 8 != 0)
    {
      ++(this.bufferCount);
      ++(this.frameCount);
    }
    this.images = new Image[this.bufferCount];
    for (int i = 0; i < this.bufferCount; ++i)
    this.images[i] = Image.createImage(8 * 14, 8);
    this.frameOffsets = new short[42];
    this.actorTable = new short[225];
    this.activeEntities = new short[845];
    this.bulletTable = new short[300];
    this.groupOffsets = new short[594];
    this.groupCounts = new short[8];
    this.pendingSprites = new short[175];
    this.bulletY = new short[16];
    this.bulletDir = new short[40];
    this.flags = new short[7];
    for (int i = 0; i < 7; ++i)
    this.flags[i] = 0;
    this.codeUnlocked = false;
    this.menuCursor = new short[11];
    for (int i = 0; i < 11; ++i)
    this.menuCursor[0] = 0;
    this.menu = 0;
  }

 // Loads one group of resources per call and advances the load step
 private void loadAssets()
  {
    // Each call runs one load step and sets the next one, so loading is spread over several calls.
    // Step 10 loads the small tables and goes to 0, steps 0 to 8 follow in order, and step 8 ends
    // loading by setting state 1.
    if ((this.counter) == 10)
    {
      this.moveDirs = new byte[readResourceLength("/00.dat")];
      readByteArray(this.moveDirs);
      this.frameSizes = new byte[readResourceLength("/01.dat")];
      readByteArray(this.frameSizes);
      this.frameTimes = new byte[readResourceLength("/02.dat")];
      readByteArray(this.frameTimes);
      this.pageLayout = new byte[readResourceLength("/03.dat")];
      readByteArray(this.pageLayout);
      this.menuItemIds = new byte[readResourceLength("/04.dat")];
      readByteArray(this.menuItemIds);
      this.bombOffsets = new byte[readResourceLength("/05.dat")];
      readByteArray(this.bombOffsets);
      this.offsetTable = new byte[readResourceLength("/06.dat")];
      readByteArray(this.offsetTable);
      this.counter = 0;
      return;
    }

    if ((this.counter) == 0)
    {
      loadSaveData();
      allocateBuffers();
      this.counter = 1;
      return;
    }

    if ((this.counter) == 1)
    {
      loadMapImage();
      this.counter = 2;
      return;
    }

    if ((this.counter) == 2)
    {
      loadSpriteImage();
      this.counter = 3;
      return;
    }

    if ((this.counter) == 3)
    {
      loadSounds();
      this.counter = 4;
      return;
    }

    if ((this.counter) == 4)
    {
      this.spriteData2 = new byte[readResourceLength("/SpriteData.bin")];
      skipHeader();
      readByteArray(this.spriteData2);
      this.counter = 5;
      return;
    }

    if ((this.counter) == 5)
    {
      this.spriteData = new byte[readResourceLength("/FGObjectData.bin")];
      readByteArray(this.spriteData);
      this.counter = 6;
      return;
    }

    if ((this.counter) == 6)
    {
      this.bgObjectData = new short[readResourceLength("/BGObjectData.bin")];
      readShortArray(this.bgObjectData);
      this.counter = 7;
      return;
    }

    if ((this.counter) == 7)
    {
      this.enemyData = new byte[readResourceLength("/EntityData.bin")];
      // The order matters: the length prefix, then eight shorts read here, then the byte payload.
      // readByteArray closes the stream, so this read must come first.
      readPaletteData();
      readByteArray(this.enemyData);
      this.counter = 8;
      return;
    }

    if ((this.counter) == 8)
    {
      clearTileCounts();
      for (int j = 0; j < 5; ++j)
      {
  // Each map is loaded in turn, counted, and dropped before the next one, so only one map array is
  // in memory at a time.
  this.tileMap = new short[readResourceLength(this.mapFileNames[j])];
  readMapHeader();
  readShortArray(this.tileMap);
  markTileSprites(j);
  advanceTileCounts(j);
  this.tileMap = null;

  System.gc();
      }
      this.state = 1;
      this.menu = 0;
    }
  }

 private boolean loadStageTiles(int stage)
  {
    // The old map is freed before the new one is allocated, so both never need to fit in memory
    // together.
    this.tileMap = null;
    System.gc();
    this.tileMap = new short[readResourceLength(this.mapFileNames[stage])];
    readMapHeader();
    readShortArray(this.tileMap);
    return true;
  }

 private boolean startStage(int startRow)
  {
    if (!loadStageTiles(startRow))
      return false;

    copyTileCounts(startRow);
    clearSpriteTables();
    compactActiveTable();
    this.mapTop = 0;
    // Map height in pixels, 8 per row; index is then the scroll offset that shows the last
    // view-height of the map.
    this.eventCount = (this.hitCount * 8);
    this.index = (this.eventCount - 8 * (11 + this.visibleRows));
    // Camera and player positions are kept at four times pixel scale, hence the shifts by 2.
    this.cameraMaxX = (this.mapTop << 2) + 24;
    this.cameraMinY = (this.eventCount << 2) - 24;
    // hitBoxes holds one pair per stage, and stage must be 0 to 4 to match mapFileNames. The first
    // value is the start x, the second goes to resetPlayer.
    this.playerX = (this.hitBoxes[(startRow * 2)] << 2);
    this.playerY = (this.mapTop << 2);
    updateCamera();
    this.lastScrollY = (this.scrollY);
    drawTileBuffer();
    this.state = 3;
    resetPlayer(this.hitBoxes[(startRow * 2 + 1)]);
    this.frameDrawn = false;
    this.needsRedraw = true;
    this.canExit = false;
    this.climbing = false;
    this.atBottom = false;
    this.cooldown = (0);
    // Masking with 3 gives a value from 0 to 3 whatever the sign of nextInt.
    this.highScore = (this.random.nextInt() & 3);
    // Next multiple of 500 strictly above the current value: 1234 gives 1500, and 1000 also gives
    // 1500.
    this.nextBonusScore = ((this.playerStats[8] / 500 + 1) * 500);
    return true;
  }

 /**
  * Unlike startStage, this keeps the loaded map and the sprite tables and only compacts the active
  * entities.
  */
 private void restartStage()
  {
    compactActiveTable();
    this.playerY = (this.mapTop << 2);
    this.playerX = (alignToTile(this.playerX, this.playerY));
    updateCamera();
    this.lastScrollY = (this.scrollY);
    drawTileBuffer();
    this.state = 3;
    resetPlayer(24);
    this.frameDrawn = false;
    this.needsRedraw = true;
    this.canExit = false;
    this.climbing = false;
    this.atBottom = false;
    this.cooldown = (0);
  }

 /**
  * Records have fixed strides: actors 15 shorts, entities 13, bullets 10. Field 0 marks a slot: 0
  * for actors, -1 for entities and bullets.
  */
 private void clearSpriteTables()
  {
    for (int i = 0; i < 15; ++i)
    (this.actorTable)[i * 15 + 0] = (0);

    for (int j = 0; j < 65; ++j)
    (this.activeEntities)[j * 13 + 0] = (-1);

    for (int k = 0; k < 30; ++k)
    (this.bulletTable)[k * 10 + 0] = (-1);

  }

 /**
  * An entity slot is freed when field 12 is -1, except when field 1 is 500 or 475, which keep
  * their slot.
  */
 private void compactActiveTable()
  {
    for (int i = 0; i < 8; ++i)
    this.groupCounts[i] = 0;

    for (int j = 0; j < 65; ++j)
    if (((this.activeEntities)[j * 13 + 12] == -1) && ((this.activeEntities)[j * 13 + 1] != 500) && ((this.activeEntities)[j * 13 + 1] != 475))
      (this.activeEntities)[j * 13 + 0] = (-1);
  }

 private void readMapHeader()
  {
    try
    {
      this.layoutWidth = (this.dataStream.readUnsignedShort());
      this.layoutHeight = (this.dataStream.readUnsignedShort());
      this.cameraLimit = (this.dataStream.readUnsignedShort());
      this.hitCount = (this.dataStream.readUnsignedShort());
    }
    catch (IOException ignored)
    {
    }
  }

 private boolean loadMapImage()
  {
    try
    {
      this.buffer2 = Image.createImage("/MapData.png");
    }
    catch (IOException ignored)
    {
      return false;
    }
    if (this.buffer2 == null)
      return false;

    return true;
  }

 private void skipHeader()
  {
    try
    {
      this.dataStream.readUnsignedShort();
    }
    catch (IOException ignored)
    {
    }
  }

 private boolean loadSpriteImage()
  {
    try
    {
      this.spriteSheet = Image.createImage("/SpriteData.png");
    }
    catch (IOException ignored)
    {
      return false;
    }
    if (this.spriteSheet == null)
      return false;

    return true;
  }

 private void readPaletteData()
  {
    try
    {
      for (int j = 0; j < 8; ++j)
  this.bulletY[j * 2 + 0] = (this.dataStream.readShort());
    }
    catch (IOException ignored)
    {
    }
  }

 private int readResourceLength(String name)
  {
    try
    {
      this.dataLength = 0;
      // Reads the unsigned-short length prefix and leaves the stream open on the next field. The
      // read or skip calls that follow depend on this open stream. On an IOException the length
      // stays 0, so later array reads do nothing.
      if (openResource(name))
  this.dataLength = (this.dataStream.readUnsignedShort());
    }
    catch (IOException ignored)
    {
    }
    return this.dataLength;
  }

 private void readShortArray(short[] values)
  {
    try
    {
      if ((values != null) && (this.dataLength > 0))
      {
        for (int i = 0; i < this.dataLength; ++i)
    values[i] = (this.dataStream.readShort());
      }
    }
    catch (IOException ignored)
    {
    }
    closeResource();
  }

 private void readByteArray(byte[] values)
  {
    try
    {
      if ((values != null) && (this.dataLength > 0))
        this.dataStream.read(values, 0, this.dataLength);

    }
    catch (IOException ignored)
    {
    }
    closeResource();
  }

 private boolean openResource(String name)
  {
    this.dataStream = new DataInputStream(getClass().getResourceAsStream(name));
    return true;
  }

 private void closeResource()
  {
    this.dataStream = null;
    System.gc();
  }

 private void drawHud(Graphics g)
  {
    g.setClip(0, 0, this.screenWidth, this.screenHeight);
    g.setColor(2097152);
    g.fillRect(0, 0, this.screenWidth, this.screenHeight);
    // Vertical progress bar showing how far the map has scrolled
    int barHeight = this.scrollY * (8 * (11 + this.visibleRows) - 1) / (this.eventCount - 8 * (11 + this.visibleRows)) + 1;
    g.setColor(13684944);
    int barX = (this.screenWidth - 118) / 2 + 1 + 112 + 2;
    int barY = (this.screenHeight - 8 * (11 + this.visibleRows)) / 2 + (8 * (11 + this.visibleRows) - barHeight);
    g.fillRect(barX + 6, barY, 2, barHeight);
    // The bar height is kept in cooldown for later use.
    this.cooldown = barHeight;
    g.setFont(this.smallFont);
    g.drawString("SCORE:", 2, 6, Graphics.TOP | Graphics.LEFT);
    drawSpriteFrame(348, 0, 0, 103, 9);
    drawSpriteFrame(342, 0, 0, 132, 10);
    int hudY = this.screenHeight - 8 - 6 + 7;
    drawSpriteFrame(120, 0, 0, 8, hudY - 5);
    // config[3] chooses between the long and the short hi-score label and its position.
    if ((this.settings[3]) == 0)
    {
      g.drawString("HI-SCORE:", 48, this.screenHeight - 8 - 6 - 8, Graphics.TOP | Graphics.LEFT);

    }
    else
    {
      g.drawString("HI:", 85, this.screenHeight - 8 - 6 - 8, Graphics.TOP | Graphics.LEFT);

    }
    // The background was just cleared, so every panel is marked dirty for drawPanels to redraw.
    this.dirtyAmmo = true;
    this.dirtyGrenade = true;
    this.dirtyPlayerIcon = true;
    this.dirtyLetters = true;
    this.hitFlag = true;
    this.dirtyBossBar = true;
    drawPanels(g);
  }
}
