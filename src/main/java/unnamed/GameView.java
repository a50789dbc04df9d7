/*
 * Runs a vertically scrolling shooter on a MIDP canvas. A thread from startThread loops once every
 * 136 ms or more. Each pass drains a 20-slot ring of key events filled by the key callbacks,
 * advances the current state (splash, stepwise loading, menus, stage screen, play) and repaints.
 * In play, updateFrame moves the player and the camera, steps fixed tables of 15 map actors, 65
 * moving entities and 30 enemy scripts, and queues sprite fragments that paintScreen draws over a
 * ring of 8-pixel tile-row images. Settings, scores and saved stages share one 524-byte record.
 * Map coordinates are mostly quarter pixels, with y growing up the screen.
 */
package unnamed;

import IW.Ikari_Warriors;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameView extends GameCanvas implements Runnable{

	/** Reference to main MIDlet class */
	private Ikari_Warriors game;
	/** Game thread */
	private volatile Thread thread = null;

	/**
	 * Stream of the resource being read. openResource replaces it, readResourceLength reads its
	 * leading count, and readByteArray or readShortArray consume the body and close it. One
	 * resource must therefore be fully read before the next is opened.
	 */
	private DataInputStream dataStream = null;

	/**
	 * Created in allocateBuffers during loading step 0, so nothing that draws random numbers may
	 * run before that step.
	 */
	private Random random;

	private long startTime = 0;
	/**
	 * Time spent in the loop body plus the repaint. run sleeps for whatever is left of the 136 ms
	 * frame, or only yields when the frame ran longer.
	 */
	private long elapsedTime = 0;

	/**
	 * Count prefix of the last opened resource. The read helpers use it as their element count, so
	 * readResourceLength must be called right before them.
	 */
	private int dataLength;

	/**
	 * 0 while storage works. It is 1 after a RecordStoreException, and 2 when the store has no
	 * records or the record read back is shorter than saveBuffer. Once it is nonzero, run forces
	 * menu page 25, and queueKeyPress lets the select key quit from the title state.
	 */
	private int storageError = 0;
	
	
	/** Game version */
	private String version = "1.0.0";
	

	/**
	 * Spacing in pixels between help lines and between credit lines. The constructor and
	 * drawScrollingCredits both set it to 20.
	 */
	private int frameInterval = 12;

	/**
	 * Lines per help page. pageCount is helpLines.length divided by it, rounded up, and
	 * drawHelpPage shows lines from page * gridRows up to the next multiple.
	 */
	private int gridRows = 8;

	private int firstLineY = 10;

	/**
	 * Right-hand slack for splitText. A wrapped line must stay narrower than screenWidth -
	 * stepSize, which is 156 px on a 176-pixel-wide screen.
	 */
	public int stepSize = 20;

	/**
	 * Credit lines built by the constructor. drawScrollingCredits replaces the Ver$version$ line
	 * with the real version the first time it draws it.
	 */
	private String[] messages;

	/**
	 * Lines of the help text chosen on page 10. They are rebuilt from strings on every selection
	 * and cut into pages by drawHelpPage.
	 */
	private String[] helpLines;

	/**
	 * Canvas size, read once while the object is built. Nothing later updates these two fields.
	 */
	private int screenWidth = getWidth();
	private int screenHeight = getHeight();

	/**
	 * Set to 8 by the constructor. The play field is 8 * (11 + visibleRows) = 152 px tall, and
	 * allocateBuffers sizes the row-image ring from this value.
	 */
	private int visibleRows;

	/**
	 * Left edge of the 112-pixel play field, centred inside a 118-pixel panel: (screenWidth - 118)
	 * / 2 + 1, which is 30 on a 176-pixel screen.
	 */
	private int playfieldX;

	/**
	 * Top edge of the play field. addSprite uses playfieldY + playfieldHeight as the screen y of
	 * map height scrollY, the bottom of the view.
	 */
	private int playfieldY;

	/**
	 * Play field width in pixels, 14 tiles of 8. fireIdleArtillery keeps its targets at least 8 px
	 * inside it.
	 */
	private int playfieldWidth = 112;

	/**
	 * Play field height, 152 px with 8 visible rows. It is also the distance in map pixels from
	 * the bottom of the view to its top.
	 */
	private int playfieldHeight;

	/**
	 * Graphics of the latest paint call, stored by paintScreen. drawCenteredText, drawSixDigits,
	 * drawTwoDigits and drawSpriteFrame draw through this field rather than a parameter, so they
	 * belong inside painting.
	 */
	private Graphics graphics;

	/**
	 * Renderer built from the current Graphics in paintScreen. drawSpriteFrame uses it for
	 * fragments whose transform is nonzero.
	 */
	private TileRenderer buffer;

	/**
	 * Tile strip image. A tile with image index n is drawn by clipping to one 8 x 8 cell and
	 * drawing this image shifted left by 8 * n.
	 */
	private Image buffer2;
	/**
	 * Graphics of the row image currently being redrawn, fetched again for each row.
	 */
	private Graphics bufferGraphics;

	/**
	 * Ring of bufferCount images, each 112 x 8 px and holding one map row. Map row r is kept in
	 * images[r % bufferCount].
	 */
	private Image[] images;

	/**
	 * Size of the row-image ring: 8 * (8 + visibleRows) / 8 + 1 = 17 with 8 visible rows.
	 */
	private int bufferCount;

	private int bufferIndex;

	/**
	 * Game states. run moves STATE_SPLASH to STATE_TITLE after four seconds, and loading moves the
	 * title to STATE_MENU. Much of the code compares state with the raw numbers 1, 2 and 3 instead
	 * of these names.
	 */
	public static final int STATE_SPLASH = 6;
	public static final int STATE_TITLE = 0;
	public static final int STATE_MENU = 1;
	public static final int STATE_LEVEL_INTRO = 2;
	public static final int STATE_PLAYING = 3;
	public static final int STATE_POPUP = 4;

	public int state;

	/**
	 * Loading step used by loadAssets: first 10, then 0 to 8, one step per frame. paintScreen
	 * indexes loadProgress with it for the bar width, so step 10 shows 0% and step 0 shows 20%.
	 */
	private int counter;

	/**
	 * Right soft key code after translateKey. It pauses play and backs out of menu pages.
	 */
	public static final int KEY_SOFT_RIGHT = -7;

	/**
	 * Frame countdown for STATE_LEVEL_INTRO and STATE_POPUP. Callers set it to 7, so the screen
	 * shows for seven frames, about 0.95 s at 136 ms per frame, before run starts or restarts the
	 * stage.
	 */
	private int nextState = 0;

	/**
	 * Largest scrollY, mapHeight minus the 152-pixel view, set by startStage. updateCamera stops
	 * scrolling there.
	 */
	private int maxScrollY;
	
	/* Graphic Variables */
	private int cameraX;
	/**
	 * Map y, in pixels, shown at the bottom edge of the play field. cameraX, declared just above,
	 * is -playfieldX, so a map x minus cameraX gives a screen x.
	 */
	private int scrollY;

	/**
	 * scrollY at the previous drawScrollingMap call. Comparing its low three bits with the new
	 * ones shows when a row boundary or a half-row has been crossed.
	 */
	private int lastScrollY = 0;

	/**
	 * Set once updateFrame has finished a frame. startStage, restartStage and resuming from the
	 * pause page clear it, and paintScreen draws the map only while it is set.
	 */
	private boolean frameDrawn;

	/**
	 * Asks paintScreen to redraw the whole play screen through drawHud on its next call, instead
	 * of drawing a map frame.
	 */
	private boolean needsRedraw;

	/**
	 * Set by updateCamera when the player stands at least two thirds of the view above maxScrollY.
	 * checkLevelExit ends the stage once it is set and no script slot is busy.
	 */
	private boolean atBottom;

	/**
	 * Lowest map y, in pixels, still in play. updateCamera raises it by 8 whenever scrollY is more
	 * than 32 above it, which drags minPlayerY up behind the player; climbing can lower it again.
	 * Tile tests clamp or reject points below it.
	 */
	private int mapTop;

	/**
	 * Map height in pixels, mapRows * 8.
	 */
	private int mapHeight;
	/**
	 * Tiles of the loaded stage, 14 per map row, with row 0 at the bottom of the map. Bits 0-8
	 * index the tile strip and bits 9-15 hold a code. Codes 125, 126 and 127 mark the tile kinds
	 * tested by isWalkable, isHazardTile and isSolidTile; other nonzero codes are layout tiles or
	 * spawn markers.
	 */
	private short[] tileMap;
	/**
	 * Spawn queue of triples (code, column, map row). drawScrollingMap fills it and spawnObjects
	 * empties it on the next update. Its 42 shorts hold a full row of 14 markers.
	 */
	private short[] frameOffsets;

	/**
	 * Number of triples waiting in frameOffsets. spawnObjects resets it to 0 after use, and
	 * drawScrollingMap writes its triples from the start of the queue.
	 */
	private int spawnCount = 0;

	/**
	 * Read from the map header. A tile code from 1 to layoutHeight is drawn with strip image code
	 * - 1 + layoutWidth instead of the tile's own low 9 bits.
	 */
	private int layoutWidth;
	private int layoutHeight;

	/**
	 * Third map header value. It is added to a stage tile row to form the row numbers in the spawn
	 * tables of bgObjectData, written by markTileSprites and matched by resolveActor.
	 */
	private int cameraLimit;

	/**
	 * Number of 14-tile rows in the loaded map, the fourth header value.
	 */
	private int mapRows;

	/**
	 * Player y limits in quarter pixels. maxPlayerY is 6 px below the top edge of the map, and
	 * minPlayerY is 6 px above mapTop.
	 */
	private int maxPlayerY;
	private int minPlayerY;

	/**
	 * Movement applied each frame on each axis: -1, 0 or 1. movePlayer multiplies it by hitRange.
	 * Scripted movement, such as the entry walk and climbing, writes it directly.
	 */
	private int cursorX = 0;
	private int cursorY = 0;

	/**
	 * Directions currently held on the keypad. They are kept apart from cursorX and cursorY so
	 * that beginPhase and the end of a climb can restore the held keys after scripted movement.
	 */
	private int hold = 0;
	private int homeY = 0;

	/**
	 * Player position in map space, in quarter pixels; x runs from 24 to 424, which is 6 to 106
	 * px.
	 */
	private int playerX;
	private int playerY;

	/**
	 * Player position in screen terms: anchorX is a screen x, and anchorY is pixels above the
	 * bottom of the play field. Player sprites and shots are placed from these values.
	 */
	private int anchorX;
	private int anchorY;

	/**
	 * Player step per frame in quarter pixels: 12 on foot, 10 on code-127 tiles, and 12, 9, 6 or 0
	 * in the vehicle. applyPickup also uses it as the distance within which the player boards.
	 */
	private int hitRange = 12;

	/**
	 * Aim direction 0-7 in the 8-way order of dirX, where 0 is up the map and 2 is right. The turn
	 * keys change it.
	 */
	private int facing = 0;
	private int animFrame = 0;
	/**
	 * 0 idle, 1 main weapon, 2 secondary weapon. attackTimer counts the frames of the current
	 * attack, and the shot leaves at a fixed timer value.
	 */
	private int attackState = 0;
	private int attackTimer;
	/**
	 * Player phase: 0 entry walk, 1 under control, 2 dying (waiting for the type-650 entity to
	 * expire), 3 counting down delay before the restart popup.
	 */
	private int phase = 0;
	/**
	 * Quarter-pixel y at which the phase-0 entry walk ends.
	 */
	private int exitY;

	private int walkFrame = 0;
	private int frameTimer = 1;
	/**
	 * Leg animation step, 0-7, advanced on each frame the player moves on foot.
	 */
	private int stepCounter = 0;
	private int spriteDir = 0;
	/**
	 * Frames left of the blink after a stage start, a respawn or a type-256 pickup. killPlayer
	 * requires it to be 0. With flags[0] set, drawPlayer reloads it to 44 each time it ends.
	 */
	private int introTimer = 0;
	/**
	 * Frames left in phase 3 before the restart popup.
	 */
	private int delay = 0;
	/**
	 * Vehicle gauge level, playerStats[6] / 18, so 9 down to 0. At 0 the vehicle cannot move,
	 * because hitRange becomes 0.
	 */
	private int animIndex = 0;

	/**
	 * Set by the turn keys so drawPlayer can pick the left or right leg row while standing still;
	 * cleared every drawn frame.
	 */
	private boolean facingChanged = false;

	/**
	 * True while a fire or special key repeats. When an attack ends, drawPlayer starts the next
	 * one if this is still set and ammunition remains.
	 */
	private boolean fireHeld = false;

	/**
	 * Set by applyPickup while a player on foot touches a type-224 actor. The special key then
	 * starts climbing instead of a grenade.
	 */
	private boolean nearTank = false;

	/**
	 * While set, applyPickup steers the player toward the type-224 actor and the arrow keys are
	 * ignored. It ends on boarding or when contact is lost.
	 */
	private boolean climbing = false;

	/**
	 * Set by movePlayer when a move on that axis was undone or clamped. drawPlayer uses them to
	 * choose the vehicle frame on diagonal moves.
	 */
	private boolean blockedX;
	private boolean blockedY;

	/**
	 * Random value 0-3 drawn at each stage start. Of spawn codes 81 to 84, only code 81 +
	 * spawnVariant starts a script.
	 */
	private int spawnVariant;

	/**
	 * Score, in hundreds, that gives the next extra life; it rises by 500 each time one is given.
	 */
	private int nextBonusScore;

	private int extraLifeStep;

	private short itemA;
	private short itemB;
	private short itemC;
	private short itemD;

	/**
	 * Opened in loadSaveData and closed by stopGame. Its single record, record 1, holds the whole
	 * save.
	 */
	private RecordStore recordStore = null;

	/**
	 * 524-byte image of the record: 122 settings shorts in bytes 0-243, followed by two tables of
	 * five 14-short stage records.
	 */
	private byte[] saveBuffer;

	/**
	 * Indices into flags, which the cheat codes toggle. flags[3] and flags[4] upgrade the shots,
	 * and flags[5] freezes the vehicle gauge.
	 */
	public static final int FLAG_FAST_FIRE = 3;
	public static final int FLAG_MACHINE_GUN = 4;
	public static final int FLAG_ENTRY_PAUSE = 5;

	/**
	 * playerStats index of the on-foot shot count, which each rifle shot lowers unless flags[2] is
	 * set.
	 */
	public static final int STAT_AMMO = 1;

	/**
	 * playerStats index of the count used by grenade throws and by vehicle shots.
	 */
	public static final int STAT_BOMBS = 3;

	/**
	 * Score, in hundreds, of the saved stage record last loaded by loadCurrentSlot. It is shown on
	 * the select and complete pages and checked before saving at game over.
	 */
	private int bestScore;
	
	/* Level data */
	private short[] settings;

	/**
	 * Working 14-short player record. It is copied into playerStats when a stage starts and
	 * refilled from playerStats before a slot is written.
	 */
	private short[] gameState;

	/**
	 * Player record read from a saved slot by loadCurrentSlot, or set to starting values by
	 * initDefaultState.
	 */
	private short[] loadedState;

	/**
	 * Live player values during a stage: [0] lives, [1] shots on foot, [2] faster shots, [3]
	 * grenades and vehicle shots, [4] stronger grenades, [5] mounted, [6] vehicle gauge, [7]
	 * vehicle damage, [8] score in hundreds, [9..13] collected letters.
	 */
	private short[] playerStats;

	/**
	 * Seven cheat flags, 0 or 1, toggled by checkCodeInput. [0] blocks death and keeps the blink
	 * going, [1] keeps lives, [2] stops ammunition use, [3] and [4] upgrade the weapons, [5]
	 * freezes the vehicle gauge, and turning [6] on unlocks every stage.
	 */
	private short[] flags;

	/**
	 * Code being matched, and how many of its six keys have matched so far.
	 */
	private int codeIndex;
	private int codeStep = 0;

	/**
	 * Set when any cheat is first switched on, and cleared by resetProgress. While it is set,
	 * saving, ranking and the best-score sound are skipped.
	 */
	private boolean codeUnlocked = false;

	/**
	 * FGObjectData: 25 bytes per entity type, the type being the byte offset of its record. Bytes:
	 * 0 lifetime, 1 frame that triggers spawnShots, 2 half size, 3 flags (1 hits scripted enemies,
	 * 2 hits the player, 4 tile-aware), 4 sprite definition / 6, 5 group, 6-7 animation pointer, 8
	 * motion mode, 9-24 per-direction dx and dy.
	 */
	private byte[] spriteData;
	/**
	 * 65 entity slots of 13 shorts: 0 lifetime (-1 free), 1 type, 2 sprite definition offset, 3
	 * direction, 4 direction frame, 5 fixed frame or -1, 6 animation pointer, 7 x, 8 y, 9 dx, 10
	 * dy, 11 start delay, 12 owning script slot offset or -1.
	 */
	private short[] activeEntities;

	/**
	 * Slot where the next allocBullet search starts. It moves past each slot taken, so slots are
	 * reused round-robin.
	 */
	private int bulletIndex = 0;

	/**
	 * BGObjectData: 16 shorts per actor type, the type being the offset. 0-1 size in tiles, 2
	 * initial trigger, 3 mode (1 animated, 2 emitter, bit 15 always active), 4-5 zone mode and
	 * range, 6 sprite or shot index, 7 period, 8-9 centre offset, 10 frame count, 11 tile code
	 * after destruction or -1, 12 score, 13 hit mask, 14-15 spawn table count and start.
	 */
	private short[] bgObjectData;

	/**
	 * 15 actor slots of 15 shorts: 0 state (1 live, 0 free, negative counts up to destruction), 1
	 * type, 2-3 tile column and row, 4-7 left, right, bottom and top in quarter pixels, 8
	 * triggered, 9 sprite definition or shot type, 10 frame, 11 timer, 12-13 centre, 14 extra
	 * data.
	 */
	private short[] actorTable;

	/**
	 * Slot where the next allocActor search starts, advanced round-robin like bulletIndex.
	 */
	private int actorIndex = 0;

	/**
	 * EntityData bytes: an index of 2-byte script pointers, then scripts made of the command bytes
	 * that runScripts interprets.
	 */
	private byte[] enemyData;

	/**
	 * 30 script slots of 10 shorts: 0 timer (-1 free), 1 script pointer, 2 direction, 3 turn
	 * direction, 4 aim direction, 5 reverse flag, 6-7 position the slot's enemy will reach, 8 kind
	 * (0 or 1), 9 class (index into killScores).
	 */
	private short[] bulletTable;

	/**
	 * bulletY holds a pair per spawn direction: the start of its entry list in enemyData and a
	 * running entry counter. bulletDir holds, for each of five stages, the counter values that
	 * stage starts from.
	 */
	private short[] bulletY;
	private short[] bulletDir;
	/**
	 * Number of busy script slots found by the last runScripts. The stage can end only when it is
	 * 0.
	 */
	private int activeScripts = 0;

	/**
	 * Selected row of each list page 0-10.
	 */
	private short[] menuCursor;

	/**
	 * Current menu page. Pages 0-10 are lists described by menuData; pages 11 and up are special
	 * screens chosen in paintPage and handleMenuKey.
	 */
	private int menu;

	/**
	 * Page to return to when page 16, the cheat notice, is dismissed.
	 */
	private int previousPage;

	private int comboTimer;

	private int backScene;

	private int flashTimer;

	private int fromItem;

	/**
	 * String indices shown on confirmation page 9. A confirmText of 255 means there is no second
	 * line.
	 */
	private int confirmTitle;
	private int confirmText;

	private int doorTimer;

	private int delay2;

	private int blinkTimer;
	private int bonusTimer;

	/**
	 * Characters typed so far on the name-entry page, 0-6.
	 */
	private int nameLength = 0;
	/**
	 * Which character table the name-entry grid shows, strings[97] or strings[98].
	 */
	private int keyboardPage;

	/**
	 * Incremented every frame by run; its low bit blinks the name-entry cursor.
	 */
	private int blinkCounter = 0;

	/**
	 * Frames left before fireIdleArtillery launches a shell. Key handling during play resets it to
	 * 73, about 10 s at 136 ms per frame, and after each shell it restarts at 22.
	 */
	private int inputTimeout;

	/**
	 * Height of the scroll bar last drawn by drawHud or drawPanels, so that drawPanels paints only
	 * the change.
	 */
	private int cooldown;

	/**
	 * HUD fields waiting for drawPanels. Each flag is cleared when its field is repainted.
	 */
	private boolean dirtyAmmo;
	private boolean dirtyGrenade;
	private boolean dirtyPlayerIcon;
	private boolean dirtyLetters;
	private boolean dirtyScore;
	private boolean dirtyHiScore;

	/**
	 * Final-stage bonus multiplier, lives + 1, which drawCongratulations shows as one digit.
	 */
	private int bonusValue;

	private Font smallFont;

	private Font largeFont;

	/**
	 * Reused character buffers, so drawing numbers and text creates no new strings.
	 */
	private char[] digitBuffer6;

	private char[] digitBuffer2;

	private char[] textBuffer;

	/**
	 * Name typed on the entry page, six characters, created in initSettings.
	 */
	private char[] playerName;

	/**
	 * Shared six-character scratch. getName returns it, and resetHighScores, paintRow and name
	 * entry overwrite it, so a returned name must be used before the next such call.
	 */
	private char[] nameBuffer;

	/**
	 * Stops the new-best sound from playing more than once per run.
	 */
	private boolean newBestSounded = false;

	/**
	 * Y of the first credit line; it drops by 2 each frame.
	 */
	private int creditsY;

	private int pageCount;

	private int page;

	/**
	 * Write and read indices of the 20-entry key queue.
	 */
	private short queueWrite = 0;
	private short queueRead = 0;

	private int[] queueKeys;
	private byte[] queueTypes;

	/**
	 * Sprite sheet image. Fragments are cut from it by clipping.
	 */
	private Image spriteSheet;
	/**
	 * SpriteData.bin. A sprite definition starts at a multiple of 6: bytes 0-1 point to a list of
	 * 2-byte fragment pointers, byte 2 is fragments per frame and byte 3 is fragments per
	 * direction. A fragment record holds x and y offsets, width, height, a 2-byte transform and
	 * 2-byte sheet x and y.
	 */
	private byte[] spriteData2;
	/**
	 * Eight sprite groups packed into one array. Each entry is 3 shorts (fragment pointer, screen
	 * x, screen y), and groupIndexOffsets gives each group's start and capacity.
	 */
	private short[] groupOffsets;
	/**
	 * Number of entries used in each group this frame.
	 */
	private short[] groupCounts;
	/**
	 * Up to 35 deferred entries of 5 shorts (count, pointer, x, depth, group), drawn in depth
	 * order by drawSprites.
	 */
	private short[] pendingSprites;
	private int pendingCount;
	/**
	 * Range of depth keys among the pending entries, telling drawSprites where to start and stop.
	 */
	private int minDepth;
	private int maxDepth;

	/**
	 * Write cursor into pendingSprites.
	 */
	private int mapOffset;

	/**
	 * Two tones; playSound restarts one of them when sound is on.
	 */
	private SoundPlayer[] sounds;

	/**
	 * Per-direction (x, y) offset pairs in blocks of 16 bytes starting at 0, 16, 32 and 48, read
	 * for the rifle, grenades and the shots of spawnShots.
	 */
	private byte[] offsetTable;
	/**
	 * Seven six-byte key sequences read from /05.dat.
	 */
	private byte[] cheatCodes;

	private byte[] frameSizes;
	/**
	 * Five bytes per list page 0-10: title string, left footer, right footer, row count, and first
	 * index into menuItemIds.
	 */
	private byte[] menuData;

	/**
	 * Three bytes per page from 11 on: title string, left footer and right footer.
	 */
	private byte[] pageLayout;

	/**
	 * String index of each list row. A value of 0 means the row text is picked from settings when
	 * drawn.
	 */
	private byte[] menuItemIds;

	private String[] strings = TextTable.getStrings();
	private byte[] moveDirs;
	/**
	 * String indices for mode 0 or 1 and for sound off or on, indexed by the settings values.
	 */
	private final byte[] modeOptionIds = {25, 26};
	private final byte[] soundOptionIds = {38, 37};
	private final byte[] modeNameIds = {27, 28};
	/**
	 * Maps 90 - code for spawn codes 81-90 to one of eight counter columns. Codes 90, 89, 88 and
	 * 87 use columns 3, 2, 1 and 0; codes 86 and 85 share column 0; codes 84 to 81 use columns 4
	 * to 7.
	 */
	private final byte[] directionRemap = {3, 2, 1, 0, 0, 0, 4, 5, 6, 7};
	/**
	 * X shift in pixels of the flyer sprite for frames 0, 1 and 2.
	 */
	private final byte[] dropOffsets = {4, 0, -4};
	/**
	 * Shot start offsets (x, y in pixels) for the flyer's three frames.
	 */
	private final byte[] dyTable = {8, -4, 0, -5, -8, -4};
	/**
	 * Maps a 3 x 3 joystick grid, index (cursorX + 1) + (cursorY + 1) * 3, to an 8-way direction,
	 * with -1 for no movement. For example, cursorX 1 and cursorY 1 give index 8 and direction 1,
	 * up-right.
	 */
	private final byte[] jumpTable = {5, 4, 3, 6, -1, 2, 7, 0, 1};
	/**
	 * Per-direction (x, y) start offsets in quarter pixels for the shots of types 1225 and 1250.
	 */
	private final byte[] arcOffsetsA = {36, 8, 0, 0, -12, -24, 0, 0, -36, 8};
	private final byte[] arcOffsetsB = {36, 8, 0, 0, -12, -24, 0, 0, -36, 8};
	/**
	 * Two layouts of four MIDP number-key codes, 55 being KEY_NUM7. The row chosen by settings[0]
	 * is read by handleKey, handleKeyPress and handleKeyReleased, and queueKeyPress maps the
	 * centre key onto the row's first entry.
	 */
	private final byte[] keyBindings = {55, 52, 53, 56, 57, 53, 54, 56};
	/**
	 * Characters shown for each layout on the settings rows.
	 */
	private final char[][] keyChars = {{'A', '7', '4', '5', '8'}, {'B', '9', '5', '6', '8'}};
	/**
	 * Actor types, as bgObjectData offsets, that dropPickup may create.
	 */
	private final short[] dropTypes = {144, 160, 176, 272, 288, 304, 256, 256};
	/**
	 * Start and capacity of each of the eight groups in groupOffsets. Starts advance by 3 shorts
	 * per entry: group 0 holds 25 entries in 0-74, so group 1 starts at 75, and group 7 holds 40
	 * entries from 474, ending at 594, the array size.
	 */
	private final short[] groupIndexOffsets = {0, 25, 75, 1, 78, 15, 123, 70, 333, 5, 348, 30, 438, 12, 474, 40};
	/**
	 * Default high scores in hundreds, so 300 shows as 030000; initSettings may lower them.
	 */
	private short[] defaultScores = {300, 280, 270, 260, 250, 240, 230, 220};
	/**
	 * One pair per stage: start x in pixels, then the length of the entry walk in pixels.
	 */
	private final short[] stageStarts = {40, 30, 60, 24, 84, 24, 56, 24, 56, 16};
	// x steps for the 8 directions, followed by the y steps
	private final byte[] dirX = {0, 1, 1, 1, 0, -1, -1, -1, 1, 1, 0, -1, -1, -1, 0, 1};
	/**
	 * 8-way offsets scaled by 100, with 75 on the diagonals; index d gives x and d + 8 gives y.
	 */
	private final short[] dirDistances = {0, 75, 100, 75, 0, -75, -100, -75, 100, 75, 0, -75, -100, -75, 0, 75};
	/**
	 * 16-way unit vectors scaled by 100; index d gives x and d + 16 gives y. Direction 0 points up
	 * the map and 4 points right.
	 */
	private final short[] circleOffsets = {0, 40, 70, 90, 100, 90, 70, 40, 0, -40, -70, -90, -100, -90, -70, -40, 100, 90, 70, 40,
		0, -40, -70, -90, -100, -90, -70, -40, 0, 40, 70, 90};
	/**
	 * Sprite definition offsets for the on-foot body, indexed by pose (0 walk, 4 shoot, 8 throw)
	 * plus introTimer & 3. During the blink each pose therefore alternates between two definitions
	 * every two frames.
	 */
	private final short[] frameSlots = {0, 0, 324, 324, 6, 6, 330, 330, 12, 12, 336, 336};
	/**
	 * Vehicle turret definitions, alternating every two frames with introTimer in the same way as
	 * frameSlots.
	 */
	private final short[] frameBase = {366, 366, 372, 372};
	/**
	 * Points per enemy class. explodeSprite adds a hundredth of the value, because the score is
	 * kept in hundreds.
	 */
	private final short[] killScores = {200, 400, 400, 600, 1000, 2000, 100};
	/**
	 * Progress-bar percentage shown for each value of counter during loading.
	 */
	private byte[] loadProgress = {20, 40, 50, 70, 75, 80, 85, 90, 100, 0, 0, 40};

	/**
	 * Compared with the current stage; stage 0 always starts from default stats.
	 */
	public static final int STAGE_DOOR1 = 0;

	/**
	 * Stage maps in play order; a stage number indexes this array and stageStarts.
	 */
	private final String[] mapFileNames = {
		"/MapData1.bin", "/MapData2.bin", "/MapData3.bin",
		"/MapData4.bin", "/MapData5.bin"
	};

	/**
	 * Set from the JumpCheat application property. It lets best scores be recorded while cheats
	 * are on and lowers the default score table.
	 */
	public boolean highScoreCheat = false;
	
	/**
	 * Sets up fixed buffers and the screen layout. Assets load later, one step per frame, once run
	 * reaches the title state, and the worker thread starts only through startThread.
	 */
	public GameView(Ikari_Warriors game) {
		this.game = game;

		this.digitBuffer2 = new char[2];
		this.digitBuffer6 = new char[6];
		this.textBuffer = new char[32];

		this.queueKeys = new int[20];
		this.queueTypes = new byte[20];
		for (int i = 0; i < 20; i++) {
			this.queueKeys[i] = 0;
			this.queueTypes[i] = 0;
		}

		loadFonts();
		
		// Loading begins at step 10, the first branch of loadAssets.
		this.counter = 10;
		this.state = STATE_SPLASH;
		
		
		// Version from the application descriptor, drawn in place of the Ver$version$ line.
		this.version = game.getAppProperty("MIDlet-Version");

		// Room for up to 60 wrapped credit lines; the array is then trimmed to the count splitText
		// returns.
		String[] scrollText = new String[60];
		int lineCount = splitText("IKARI WARRIORS\n"
			+ "Ver$version$\n"
			+ "\n"
			+ "Presented by Bluepeak Interactive\n"
			+ "\n"
			+ "Use of this program is subject to the software license terms set in its entirety at: www.bluepeak.example\n"
			+ "2005 Bluepeak Interactive. All rights reserved.\n"
			+ "\n"
			+ "Go to www.bluepeak.example for exclusive tips, tricks, and cheat codes for Ikari Warriors!\n"
			+ "\n"
			+ "(C) 1986 - 2003\n"
			+ "Redfield Arcade / Stonegate Ltd.\n", scrollText, scrollText.length);
		this.messages = new String[lineCount];
		for (int i = 0; i < lineCount; i++) {
			this.messages[i] = scrollText[i];
		}

		this.visibleRows = 8;
		// On a 176 x 204 screen these give playfieldX 30, playfieldY 26 and playfieldHeight 152.
		this.playfieldX = (this.screenWidth - 118) / 2 + 1;
		this.playfieldY = ((this.screenHeight - (8 * (11 + this.visibleRows))) / 2);
		this.playfieldHeight = 8 * (11 + this.visibleRows);
		this.frameInterval = 20;
	}

	/**
	 * Starts run on a new thread. Each call starts another loop over the same fields, so it should
	 * run once per start.
	 */
	public final void startThread() {
		this.thread = new Thread(this);
		if (this.thread != null) {
			this.thread.start();
		}
	}

	/**
	 * Only acts during play (STATE_PLAYING). It feeds the soft-right key through the
	 * normal key handler, so pausing follows the same path as a key press.
	 */
	public final void pauseGame() {
		if (this.state == STATE_PLAYING) {
			dispatchKey(KEY_SOFT_RIGHT);
		}
	}

	/**
	 * Closes the record store and clears thread, which makes run leave its loop after the current
	 * frame.
	 */
	public final void stopGame() {
		try {
			if (this.recordStore != null) {
				this.recordStore.closeRecordStore();
			}
		} catch (RecordStoreException rse) {
		}
		this.thread = null;

		// Call garbage collector

		System.gc();
	}

	public final void hideNotify() {
		pauseGame();
	}

	public final void showNotify() {

	}

	/**
	 * Game loop, one frame per pass. Key events are applied first so they take effect this frame,
	 * storage failures then override the state, the state is advanced, and the screen is
	 * repainted. Each pass is padded to at least 136 ms.
	 */
	public final void run() {
		try {
			while (this.thread != null) {
				long load_startTime = System.currentTimeMillis();

				// Increase blink counter

				this.blinkCounter++;

				// Call garbage collector

				System.gc();

				// Queued key events are handled here on the game thread, between updates, rather
				// than in the key callbacks.
				drainEvents();

				// Once storageError is set (2 when the store has no records, 1 when reading it
				// fails), every state except the title is forced to the menu, showing the page at
				// offset 25.
				if (storageError != 0) {
					if (state != STATE_TITLE) {
						state = STATE_MENU;
						menu = 25;
					}
				}

				if (this.state == STATE_SPLASH) {

					// Paints the logo before the four-second hold, since drawing happens only
					// through repaint.
					this.repaint();
					this.serviceRepaints();

					// Hold the splash screen for four seconds
					long loadStartTime = System.currentTimeMillis();
					long loadCurrentTime;
					while (true) {
						loadCurrentTime = System.currentTimeMillis();
						if (loadCurrentTime - loadStartTime >= 4000) {
							break;
						}
					}

					state = STATE_TITLE;

				} else if (this.state == STATE_PLAYING) {
					// When the canvas is not visible, play switches to the pause page instead of
					// running.
					if (isShown()) {
						updateFrame();
					} else {
						pauseGame();
					}
				} else if (this.state != STATE_MENU) {
					if (this.state == STATE_LEVEL_INTRO) {
						// Once the seven-frame countdown ends, the stage is set up.
						nextState--;
						if (nextState == 0) {
							if (this.codeUnlocked) {
								resetGameState();
								// Setting newBestSounded here stops updateScore from playing the
								// new-best sound during this run.
								newBestSounded = true;
							} else {
								// Stage 0 starts fresh. Any later stage n restores into gameState
								// the record saved at the end of stage n - 1.
								if (getCurrentSlot(settings[3]) == STAGE_DOOR1) {
									resetGameState();
									newBestSounded = false;
								} else {
									loadSlot(getCurrentSlot(settings[3]) - 1);
								}

								if (getCurrentSlot(settings[3]) < getSlotCount(settings[3])
									|| getCurrentSlot(settings[3]) == 4) {
									loadCurrentSlot();
								}
							}
							backupGameState();
							startStage(getCurrentSlot(settings[3]));
						}
					} else if (this.state == STATE_POPUP) {
						nextState--;
						if (nextState == 0) {
							restartStage();
						}
					} else if (this.state == STATE_TITLE) {
						if (this.storageError == 0) {
							// Assets are loaded only until storageError has been set. The record
							// check below runs only if loading moved the state to the menu.
							loadAssets();
						}
						if (this.state == STATE_MENU) {
							try {
								if (this.recordStore.getNumRecords() < 1) {
									this.storageError = 2;
								}
							} catch (RecordStoreException rse) {
								this.storageError = 1;
							}
						}
					}
				}

				this.repaint();
				this.startTime = System.currentTimeMillis() - load_startTime;
				this.serviceRepaints();
				this.elapsedTime = System.currentTimeMillis() - load_startTime;
				if (this.elapsedTime < 136L) {
					Thread.sleep(136L - this.elapsedTime);
				} else {
					Thread.yield();
				}
			}
		} catch (InterruptedException ex) {
			return;
		}
	}

	private void updateFrame() {
		checkLevelExit();
		resetSprites();
		fireIdleArtillery();
		spawnObjects();
		movePlayer();
		updateCamera();
		updateActors();
		resolveEntityCollisions();
		activateVisible();
		drawPlayer();
		runScripts();
		updateEntities();
		drawSprites();
		updateScore();
		this.frameDrawn = true;
	}

	private void checkLevelExit() {
		if (atBottom && activeScripts == 0 && phase == 1) {
			fireHeld = false;
			playSound(1);
			state = STATE_MENU;
			short stage;
			if ((stage = getCurrentSlot(settings[3])) < 4) {
				menu = 12;
				return;
			}
			if (stage == 4) {
				playSound(0);
				menu = 24;
				bonusValue = 1 + playerStats[0];
				playerStats[8] += 100 * bonusValue;
				dirtyScore = true;
			}
		}
	}

	private void updateScore() {
		if (playerStats[8] > 9999) {
			playerStats[8] = 9999;
			dirtyScore = true;
		}

		// The stored best score is updated only when the code is not unlocked or highScoreCheat is
		// set. The sound plays once per run.
		if ((!codeUnlocked || highScoreCheat) && playerStats[8] > getTopScore(settings[3])) {
			setTopScore(settings[3], playerStats[8]);
			dirtyHiScore = true;
			if (!newBestSounded) {
				newBestSounded = true;
				playSound(0);
			}
		}

		boolean gained = false;
		int filled;
		// Count the leading non-empty slots 9..13
		for (filled = 0; filled < 5 && playerStats[9 + filled] != 0; filled++) {
			;
		}
		if (filled == 5) {
			for (int slot = 0; slot < 5; slot++) {
				playerStats[9 + slot] = 0;
			}
			playerStats[0]++;
			gained = true;
			dirtyPlayerIcon = true;
			dirtyLetters = true;
		}

		if (playerStats[8] >= nextBonusScore) {
			nextBonusScore += 500;
			playerStats[0]++;
			gained = true;
			dirtyPlayerIcon = true;
		}

		if (playerStats[0] > 99) {
			playerStats[0] = 99;
			dirtyPlayerIcon = true;
		}

		if (gained) {
			playSound(0);
		}
	}

	/**
	 * Positions are in quarter pixels, so a hitRange of 12 moves 3 pixels. The X range is 24..424.
	 * The top limit follows mapTop and the bottom limit is maxPlayerY.
	 */
	private void movePlayer() {
		int oldX = playerX;
		int oldY = playerY;
		blockedX = false;
		blockedY = false;
		if (cursorX != 0) {
			playerX += cursorX * hitRange;
			if (playerX < 24) {
				playerX = 24;
				blockedX = true;
			} else if (playerX > 424) {
				playerX = 424;
				blockedX = true;
			}
		}
		if (cursorY != 0) {
			playerY += cursorY * hitRange;
			if (playerY < minPlayerY) {
				if (!climbing) {
					playerY = minPlayerY;
					blockedY = true;
				} else {
					mapTop -= hitRange >> 2 & 16383;
					minPlayerY = (mapTop << 2) + 24;
				}
			} else if (playerY > maxPlayerY) {
				playerY = maxPlayerY;
				blockedY = true;
			}
		}
		if (playerStats[5] == 0) {
			if (!climbing) {
				if (isSolidTile(oldX, oldY)) {
					hitRange = 10;
					if (isHazardTile(playerX, playerY)) {
						if (!isHazardTile(oldX, playerY)) {
							playerX = oldX;
							return;
						}
						if (isHazardTile(playerX, oldY)) {
							playerX = oldX;
						}
						playerY = oldY;
						if (phase == 0) {
							beginPhase();
							return;
						}
					}
				} else {
					hitRange = 12;
					if (hitsHazard(playerX, playerY)) {
						if (!hitsHazard(oldX, playerY)) {
							playerX = oldX;
							return;
						}
						if (hitsHazard(playerX, oldY)) {
							playerX = oldX;
						}
						playerY = oldY;
						if (phase == 0) {
							beginPhase();
							return;
						}
					}
				}
			}
		} else {

			hitRange = 12;
			if (animIndex == 0) {
				hitRange = 0;
			} else if (playerStats[7] == 1) {
				hitRange = hitRange * 3 / 4;
			} else if (playerStats[7] >= 2) {
				hitRange /= 2;
			}
			if (touchesHazard(playerX, playerY, 16, 24) || touchesSolid(playerX, playerY, 8, 8)) {
				if ((touchesHazard(oldX, playerY, 16, 24) || touchesSolid(oldX, playerY, 8, 8))) {
					if (touchesHazard(playerX, oldY, 16, 24) || touchesSolid(playerX, oldY, 8, 8)) {
						playerX = oldX;
						blockedX = true;
					}
					playerY = oldY;
					blockedY = true;
					if (phase == 0) {
						beginPhase();
						return;
					}
				} else {
					playerX = oldX;
					blockedX = true;
					return;
				}
			}
		}
	}

	private void updateCamera() {
		// ">> 2 & 16383" converts quarter pixels to pixels. The threshold 8 * 19 * 30 / 100 = 45,
		// masked to a multiple of 8, is 40. The view keeps the player 40 pixels from its top
		// between mapTop and maxScrollY.
		anchorX = (playerX >> 2 & 16383) + playfieldX;
		cameraX = -playfieldX;
		atBottom = false;
		if ((playerY >> 2 & 16383) <= mapTop + (8 * (11 + visibleRows) * 30 / 100 & -8)) {
			anchorY = (playerY >> 2 & 16383) - mapTop;
			scrollY = mapTop;
		} else if ((playerY >> 2 & 16383) >= maxScrollY + (8 * (11 + visibleRows) * 30 / 100 & -8)) {
			anchorY = (playerY >> 2 & 16383) - maxScrollY;
			scrollY = maxScrollY;
			// atBottom is set once the player is two thirds of the view below maxScrollY
			// (maxScrollY + 101 with 8 rows).
			if ((playerY >> 2 & 16383) >= maxScrollY + playfieldHeight * 2 / 3) {
				atBottom = true;
			}
		} else {
			anchorY = 8 * (11 + visibleRows) * 30 / 100 & -8;
			scrollY = (playerY >> 2 & 16383) - (8 * (11 + visibleRows) * 30 / 100 & -8);
		}
		if (scrollY > mapTop + 32) {
			mapTop += 8;
			minPlayerY = (mapTop << 2) + 24;
		}
	}

	private void drawPlayer() {
		if (introTimer > 0) {
			introTimer--;
		} else if (flags[0] == 1) {
			introTimer = 44;
		}

		if (phase == 0) {
			if (playerY >= exitY) {
				beginPhase();
			}
		} else {
			if (phase == 3 && delay > 0) {
				delay--;
				if (delay == 0) {
					fireHeld = false;

					if (flags[1] == 0) {
						playerStats[0]--;
						dirtyPlayerIcon = true;
					}

					state = STATE_POPUP;
					nextState = 7;
				}
			}
		}

		if (phase == 0 || phase == 1) {
			int offset = 0;
			if (playerStats[5] == 1) {
				offset = 8;
			}
			nearTank = false;
			hitTestActors(playerX, playerY, offset, 1);

			if (climbing && !nearTank) {
				climbing = false;
				cursorX = hold;
				cursorY = homeY;
			}

			checkPlayerCollisions();

			if (playerStats[5] == 1) {
				byte dirCode;
				if ((dirCode = jumpTable[cursorX + 1 + (cursorY + 1) * 3]) != -1) {
					animFrame = dirCode;
				}
				if (cursorX != 0 && cursorY != 0) {
					if (blockedX && !blockedY) {
						animFrame = 0;
						if (dirCode > 2 && dirCode < 6) {
							animFrame = 4;
						}
					} else if (!blockedX && blockedY) {
						animFrame = 6;
						if (dirCode > 0 && dirCode < 4) {
							animFrame = 2;
						}
					}
				}

				addSprite(this.spriteData2[92], (this.spriteData2[90] << 8) + (this.spriteData2[91] & 0xFF) + animFrame * this.spriteData2[93] * 2, this.anchorX, this.anchorY, 4);

				addSprite(this.spriteData2[98], (this.spriteData2[96] << 8) + (this.spriteData2[97] & 0xFF) + facing * this.spriteData2[99] * 2, this.anchorX, this.anchorY, 4);

				addSprite(this.spriteData2[this.frameBase[introTimer & 3] + 2],
					(this.spriteData2[this.frameBase[introTimer & 3] + 0] << 8) + (this.spriteData2[this.frameBase[introTimer & 3] + 1] & 0xFF) + facing * this.spriteData2[this.frameBase[introTimer & 3] + 3] * 2,
					this.anchorX, this.anchorY, 4);

				if (attackState == 1) {
					attackTimer--;
					// The timer starts at 6 and the shot fires at 5. Firing repeats while the
					// fire key is held and the player has bombs, or while flags[2] is set.
					if (attackTimer == 5) {
						if (flags[2] == 0 && playerStats[STAT_BOMBS] > 0) {
							playerStats[STAT_BOMBS]--;
							dirtyGrenade = true;
						}
						int power = 50;
						if (flags[FLAG_FAST_FIRE] == 1 || playerStats[2] == 1) {
							power = 75;
						}
						allocBullet(power, (this.anchorX + this.cameraX << 2) + dirDistances[facing] * 40 / 100, (this.anchorY + this.scrollY << 2) + dirDistances[facing + 8] * 40 / 100, facing, 0, -1);
						playSound(0);
					} else if (attackTimer == 0) {
						attackState = 0;
						if (fireHeld && (playerStats[STAT_BOMBS] > 0 || flags[2] == 1)) {
							attackState = 1;
							attackTimer = 6;
						}
					}
				} else if (attackState == 2) {
					attackState = 0;
				}

				playerStats[6]--;
				if (flags[FLAG_ENTRY_PAUSE] == 0 && (playerStats[6] == 18 || playerStats[6] == 9)) {
					playSound(1);
				}
				animIndex = playerStats[6] / 18;

				if (flags[FLAG_ENTRY_PAUSE] == 1) {
					animIndex = 8;
					if (playerStats[6] == 0) {
						playerStats[6] = 162;
					}
				}

				if (playerStats[7] >= 1) {
					int rowIndex;
					if ((rowIndex = playerStats[6] & 0xF) >= 0 && rowIndex < 4) {
						rowIndex = 3 - rowIndex;
						addSprite(this.spriteData2[158], (this.spriteData2[156] << 8) + (this.spriteData2[157] & 0xFF) + rowIndex / 2 * this.spriteData2[158] * 2, this.anchorX,
							this.anchorY + rowIndex + 4, 5);
					}

					if (playerStats[7] >= 2 && rowIndex >= 14) {
						int row2 = 19 - rowIndex;
						addSprite(this.spriteData2[158], (this.spriteData2[156] << 8) + (this.spriteData2[157] & 0xFF) + row2 / 2 * this.spriteData2[158] * 2, this.anchorX,
							this.anchorY + row2 * 2 + 1, 5);
					}
				}

				if (playerStats[6] == 0 || playerStats[7] >= 3) {
					playerStats[5] = 0;
					allocBullet(300, this.anchorX + this.cameraX << 2, this.anchorY + this.scrollY << 2, 0, 0, -1);
				}
				return;
			}

			if (cursorX != 0 || cursorY != 0) {
				stepCounter++;
				if (stepCounter >= 8) {
					stepCounter = 0;
				}
				if (frameTimer > 0) {
					frameTimer--;
				} else {
					frameTimer = 1;
					walkFrame++;
					if (walkFrame >= 1) {
						walkFrame = 0;
					}
				}
			}

			if (isSolidTile(playerX, playerY)) {
				addSprite(this.spriteData2[38], (this.spriteData2[36] << 8) + (this.spriteData2[37] & 0xFF) + walkFrame * this.spriteData2[38] * 2, this.anchorX, this.anchorY, 131);
			} else {

				if (cursorX != 0) {
					spriteDir = 1;
					if (facing != 0 && facing != 4) {
						if (facing >= 5 && facing <= 7) {
							spriteDir = 2;
						}
					} else if (cursorX == -1) {
						spriteDir = 2;
					}
				} else if (cursorY != 0) {
					spriteDir = 0;
				} else if (facingChanged) {
					if (facing >= 1 && facing <= 3) {
						spriteDir = 1;
					} else if (facing >= 5 && facing <= 7) {
						spriteDir = 2;
					}
				}

				addSprite(this.spriteData2[32], (this.spriteData2[30] << 8) + (this.spriteData2[31] & 0xFF) + spriteDir * this.spriteData2[33] * 2 + stepCounter * this.spriteData2[32] * 2, this.anchorX, this.anchorY, 131);
			}

			facingChanged = false;

			addSprite(this.spriteData2[26], (this.spriteData2[24] << 8) + (this.spriteData2[25] & 0xFF) + facing * this.spriteData2[27] * 2, this.anchorX, this.anchorY, 131);

			int pose = 0;
			int walk = walkFrame;

			if (attackState == 1) {
				attackTimer--;
				if (attackTimer == 2) {
					if (flags[2] == 0 && playerStats[1] > 0) {
						playerStats[1]--;
						dirtyAmmo = true;
					}
					int power2 = 0;
					if (flags[FLAG_FAST_FIRE] == 1 || playerStats[2] == 1) {
						power2 = 25;
					}
					allocBullet(power2, this.anchorX + this.offsetTable[(0 + facing * 2)] + this.cameraX << 2, this.anchorY + this.offsetTable[(0 + facing * 2 + 1)] + this.scrollY << 2, facing, 0, -1);
					playSound(0);
				} else if (attackTimer == 0) {
					attackState = 0;
					if (fireHeld && (playerStats[STAT_AMMO] > 0 || flags[2] == 1)) {
						attackState = 1;
						attackTimer = 4;
					}
				}
				if (attackState != 0) {
					pose = 4;
					walk = 0;
				}
			} else if (attackState == 2) {

				attackTimer--;
				if (attackTimer == 4) {

					if (flags[2] == 0 && playerStats[3] > 0) {
						playerStats[3]--;
						dirtyGrenade = true;
					}
					int missilePower = 125;
					if (flags[FLAG_MACHINE_GUN] == 1 || playerStats[4] == 1) {
						missilePower = 625;
					}
					allocBullet(missilePower, this.anchorX + this.offsetTable[(16 + facing * 2)] + this.cameraX << 2, this.anchorY + this.offsetTable[(16 + facing * 2 + 1)] + this.scrollY << 2, facing, 0, -1);
				} else if (attackTimer == 0) {
					attackState = 0;
					if (fireHeld && (playerStats[3] > 0 || flags[2] == 1)) {
						attackState = 2;
						attackTimer = 7;
					}
				}
				if (attackState != 0 && attackTimer >= 4) {
					pose = 8;
					walk = 1 - (attackTimer - 4) / 2;
				}
			}
			addSprite(this.spriteData2[this.frameSlots[(pose + (introTimer & 3))] + 2],
				(this.spriteData2[this.frameSlots[(pose + (introTimer & 3))] + 0] << 8) + (this.spriteData2[this.frameSlots[(pose + (introTimer & 3))] + 1] & 0xFF) + facing * this.spriteData2[this.frameSlots[(pose + (introTimer & 3))] + 3] * 2 + walk * this.spriteData2[this.frameSlots[(pose + (introTimer & 3))] + 2] * 2,
				this.anchorX, this.anchorY, 131);
		}
	}

	private void beginPhase() {
		phase = 1;
		cursorX = hold;
		cursorY = homeY;
	}

	private void resetPlayer(int offset) {
		phase = 0;
		cursorX = 0;
		hold = 0;
		cursorY = 1;
		homeY = 0;
		exitY = mapTop + offset << 2;
		introTimer = 44;
		facing = 0;
		animFrame = 0;
		attackState = 0;
		inputTimeout = 73;
		playSound(0);
	}

	private void killPlayer() {
		if (phase == 1 && flags[0] == 0 && introTimer == 0) {
			cursorX = 0;
			cursorY = 0;
			phase = 2;
			allocBullet(650, this.anchorX + this.cameraX << 2, anchorY + scrollY << 2, 0, 0, -1);
		}
	}


    // Counts down and, when it runs out, launches projectile 675 at a random spot near the aim point.
    private void fireIdleArtillery() {
        --this.inputTimeout;
        if (this.inputTimeout == 0) {
            this.playSound(1);
            this.inputTimeout = 22;
            int targetX = this.anchorX + ((this.random.nextInt() & 3) - (this.random.nextInt() & 3)) * 8;
            // With playfieldWidth at 112, x stays within 8 to 104 px.
            targetX = targetX < 8 ? 8 : (targetX > this.playfieldWidth - 8 ? this.playfieldWidth - 8 : targetX);
            int targetY = this.playfieldHeight - this.anchorY + ((this.random.nextInt() & 3) - (this.random.nextInt() & 3)) * 8;
            targetY = targetY < 8 ? 8 : (targetY > this.playfieldHeight - 8 ? this.playfieldHeight - 8 : targetY);
            int frame;
            if ((frame = (targetY << 2) / this.spriteData[686] - 4) < 1) {
                frame = 1;
            }

            this.allocBullet(675, targetX + this.cameraX << 2, this.playfieldHeight + this.scrollY << 2, 4, frame, -1);
        }

    }

    private int findOpenX(int startX, int endX, int step, int y) {
        for(startX += step; startX != endX; startX += step) {
            if (!this.isHazardTile(startX << 2, y << 2)) {
                return startX;
            }
        }

        return -1;
    }

    private int findClearX(int startX, int endX, int step, int y) {
        for(startX += step; startX != endX; startX += step) {
            if (!this.hitsHazard(startX << 2, y << 2)) {
                return startX;
            }
        }

        return -1;
    }

    // Picks the nearer of the two free positions found, or keeps the origin if none was found.
    private int snapToTarget(int origin, int right, int left) {
        if (right != -1 && left != -1) {
            return Math.abs(right - origin) < Math.abs(left - origin) ? right + 4 : left - 4;
        } else if (right != -1) {
            return right + 4;
        } else {
            return left != -1 ? left - 4 : origin;
        }
    }

    private int alignToTile(int x, int y) {
        if (this.isSolidTile(x, y)) {
            if (this.isHazardTile(x, y)) {
                x = this.snapToTarget(x >> 2 & 16383, this.findOpenX(x >> 2 & 16383, 112, 1, y >> 2 & 16383), this.findOpenX(x >> 2 & 16383, -1, -1, y >> 2 & 16383)) << 2;
            }
        } else if (this.hitsHazard(x, y)) {
            x = this.snapToTarget(x >> 2 & 16383, this.findClearX(x >> 2 & 16383, 112, 1, y >> 2 & 16383), this.findClearX(x >> 2 & 16383, -1, -1, y >> 2 & 16383)) << 2;
        }

        return x;
    }

    // Takes a free slot of the actor table (15 slots of 15 shorts); returns its offset or -1.
    private int allocActor(int type, int x, int y) {
        for(int attempt = 0; attempt < 15; ++attempt) {
            int base = this.actorIndex * 15;
            if (this.actorTable[base + 0] == 0) {
                this.actorTable[base + 0] = 1;
                this.actorTable[base + 1] = (short)type;
                if (this.bgObjectData[type + 11] != -1) {
                    y += 32;
                }

                this.actorTable[base + 2] = (short)((x >> 2 & 16383) / 8);
                this.actorTable[base + 4] = (short)x;
                this.actorTable[base + 5] = (short)(this.actorTable[base + 4] + (this.bgObjectData[type + 0] * 8 << 2));
                this.actorTable[base + 3] = (short)((y >> 2 & 16383) / 8);
                this.actorTable[base + 6] = (short)y;
                this.actorTable[base + 7] = (short)(this.actorTable[base + 6] + (this.bgObjectData[type + 1] * 8 << 2));
                this.actorTable[base + 8] = this.bgObjectData[type + 2];
                if ((this.bgObjectData[type + 3] & 32767) == 1) {
                    this.actorTable[base + 9] = (short)(this.bgObjectData[type + 6] * 6);
                } else if ((this.bgObjectData[type + 3] & 32767) == 2) {
                    this.actorTable[base + 9] = (short)(this.bgObjectData[type + 6] * 25);
                }

                this.actorTable[base + 12] = (short)(this.actorTable[base + 4] + (this.bgObjectData[type + 8] << 2));
                this.actorTable[base + 13] = (short)(this.actorTable[base + 6] + (this.bgObjectData[type + 9] << 2));
                this.actorTable[base + 11] = 0;
                this.actorTable[base + 10] = 0;
                if (this.actorTable[base + 1] == 112) {
                    this.actorTable[base + 10] = 1;
                }

                ++this.actorIndex;
                if (this.actorIndex == 15) {
                    this.actorIndex = 0;
                }

                return base;
            }

            ++this.actorIndex;
            if (this.actorIndex == 15) {
                this.actorIndex = 0;
            }
        }

        return -1;
    }

    private void updateActors() {
        int slot = 0;

        while(true) {
            while(true) {
                while(slot >= 15) {
                    return;
                }

                int base;
                if (this.actorTable[(base = slot * 15) + 0] == 1) {
                    if (this.bgObjectData[this.actorTable[base + 1] + 4] != 0) {
                        if (this.isInTargetZone(this.actorTable[base + 12], this.actorTable[base + 13], this.bgObjectData[this.actorTable[base + 1] + 4], this.bgObjectData[this.actorTable[base + 1] + 5])) {
                            if (this.actorTable[base + 1] == 128 && this.actorTable[base + 8] == 0) {
                                this.playSound(1);
                            }

                            this.actorTable[base + 8] = 1;
                        } else {
                            this.actorTable[base + 8] = 0;
                        }
                    }

                    if (this.actorTable[base + 1] == 112) {
                        this.updateFlyer(base);
                    } else if (this.actorTable[base + 1] == 0) {
                        this.updateTurret(base);
                    } else if (this.actorTable[base + 8] == 1 || (this.bgObjectData[this.actorTable[base + 1] + 3] & 32768) != 0) {
                        if ((this.bgObjectData[this.actorTable[base + 1] + 3] & 32767) == 1) {
                            if (this.actorTable[base + 11] == 0 && this.bgObjectData[this.actorTable[base + 1] + 7] > 0) {
                                --this.actorTable[base + 10];
                                if (this.bgObjectData[this.actorTable[base + 1] + 10] == 1) {
                                    if (this.actorTable[base + 10] < -1) {
                                        this.actorTable[base + 10] = 0;
                                    }
                                } else if (this.actorTable[base + 10] < 0) {
                                    this.actorTable[base + 10] = (short)(this.bgObjectData[this.actorTable[base + 1] + 10] - 1);
                                }
                            }

                            if (this.actorTable[base + 10] >= 0) {
                                this.addSprite(this.spriteData2[this.actorTable[base + 9] + 2], (this.spriteData2[this.actorTable[base + 9] + 0] << 8) + (this.spriteData2[this.actorTable[base + 9] + 1] & 255) + this.actorTable[base + 10] * this.spriteData2[this.actorTable[base + 9] + 2] * 2, (this.actorTable[base + 12] >> 2 & 16383) - this.cameraX, (this.actorTable[base + 13] >> 2 & 16383) - this.scrollY, 0);
                            }
                        } else if ((this.bgObjectData[this.actorTable[base + 1] + 3] & 32767) == 2 && this.actorTable[base + 11] == 0) {
                            this.allocBullet(this.actorTable[base + 9], this.actorTable[base + 12], this.actorTable[base + 13], 0, 0, -1);
                        }

                        --this.actorTable[base + 11];
                        if (this.actorTable[base + 11] < 0) {
                            this.actorTable[base + 11] = (short)(this.bgObjectData[this.actorTable[base + 1] + 7] - 1);
                        }
                    } else if (this.actorTable[base + 11] > 0) {
                        --this.actorTable[base + 11];
                    }

                    if (this.scrollY - (this.actorTable[base + 7] >> 2 & 16383) > 24) {
                        this.actorTable[base + 0] = 0;
                    }
                } else if (this.actorTable[base + 0] < 0) {
                    ++this.actorTable[base + 0];
                    if (this.actorTable[base + 0] == 0) {
                        this.resolveActor(base);
                    }
                }

                ++slot;
            }
        }
    }

    private void resolveActor(int base) {
        short column = this.actorTable[base + 2];
        short row = this.actorTable[base + 3];
        int width = (this.actorTable[base + 5] - this.actorTable[base + 4] >> 2 & 16383) / 8;
        int height = (this.actorTable[base + 7] - this.actorTable[base + 6] >> 2 & 16383) / 8;
        if (this.bgObjectData[this.actorTable[base + 1] + 11] != -1) {
            this.scatterExplosion(base);
            this.setTileFlag(column, row, width, height, this.bgObjectData[this.actorTable[base + 1] + 11]);
            this.drawTileRows(column, row, width, height);
        } else if (width == 1 && height == 1) {
            this.allocBullet(300, this.actorTable[base + 4] + 16, this.actorTable[base + 6] + 16, 0, 0, -1);
        } else {
            this.scatterExplosion(base);
        }

        if (this.bgObjectData[this.actorTable[base + 1] + 14] <= 0) return;
        short entryCount = this.bgObjectData[this.actorTable[base + 1] + 14];
        int entry = this.bgObjectData[this.actorTable[base + 1] + 15];
        int mapRow = row + this.cameraLimit;

        // Spawns the actors listed for the destroyed object's map row.
        for(int n = 0; n < entryCount; ++n) {
            if (this.bgObjectData[entry] == mapRow) {
                short spawnCount = this.bgObjectData[++entry];
                int cursor = this.bgObjectData[++entry];

                for(int k = 0; k < spawnCount; ++k) {
                    this.allocActor(this.bgObjectData[cursor++] * 16, (column + this.bgObjectData[cursor++]) * 8 << 2, (row + this.bgObjectData[cursor++]) * 8 << 2);
                }

                return;
            }

            entry += 3;
        }

    }

    private void updateFlyer(int base) {
        if (this.actorTable[base + 8] == 1) {
            if (this.isInTargetZone(this.actorTable[base + 12], this.actorTable[base + 13], 5, 40)) {
                this.actorTable[base + 10] = 1;
            } else if (this.isBelowTarget(this.actorTable[base + 12], this.actorTable[base + 13], 2, this.bgObjectData[this.actorTable[base + 1] + 5])) {
                this.actorTable[base + 8] = 0;
            } else {
                this.actorTable[base + 8] = 0;
                if (this.isInTargetZone(this.actorTable[base + 12], this.actorTable[base + 13], 6, this.bgObjectData[this.actorTable[base + 1] + 5])) {
                    this.actorTable[base + 8] = 1;
                    this.actorTable[base + 10] = 0;
                } else if (this.isInTargetZone(this.actorTable[base + 12], this.actorTable[base + 13], 7, this.bgObjectData[this.actorTable[base + 1] + 5])) {
                    this.actorTable[base + 8] = 1;
                    this.actorTable[base + 10] = 2;
                }
            }

            if (this.actorTable[base + 8] == 1 && this.actorTable[base + 11] == 0 && (this.phase == 0 || this.phase == 1)) {
                this.allocBullet(600, this.actorTable[base + 12] + (this.dyTable[this.actorTable[base + 10] * 2] << 2), this.actorTable[base + 13] + (this.dyTable[this.actorTable[base + 10] * 2 + 1] << 2), this.actorTable[base + 10] + 3, 0, -1);
            }

            --this.actorTable[base + 11];
            if (this.actorTable[base + 11] < 0) {
                this.actorTable[base + 11] = (short)(this.bgObjectData[this.actorTable[base + 1] + 7] - 1);
            }
        }

        this.addSprite(this.spriteData2[this.actorTable[base + 9] + 2], (this.spriteData2[this.actorTable[base + 9] + 0] << 8) + (this.spriteData2[this.actorTable[base + 9] + 1] & 255) + this.actorTable[base + 10] * this.spriteData2[this.actorTable[base + 9] + 2] * 2, (this.actorTable[base + 12] >> 2 & 16383) - this.cameraX + this.dropOffsets[this.actorTable[base + 10]], (this.actorTable[base + 13] >> 2 & 16383) - this.scrollY, 0);
    }

    private void updateTurret(int base) {
        if (this.actorTable[base + 8] == 1) {
            if (this.actorTable[base + 11] > this.bgObjectData[this.actorTable[base + 1] + 7] * 5 / 6 && (this.actorTable[base + 11] & 1) == 0) {
                this.allocBullet(this.actorTable[base + 9], this.actorTable[base + 12], this.actorTable[base + 13], (this.actorTable[base + 14] >> 12) & 15, (this.actorTable[base + 14] >> 8) & 15, -1);
                this.allocBullet(this.actorTable[base + 9], this.actorTable[base + 12] + 64, this.actorTable[base + 13], (this.actorTable[base + 14] >> 4) & 15, this.actorTable[base + 14] & 15, -1);
            }

            --this.actorTable[base + 11];
            if (this.actorTable[base + 11] < 0) {
                this.actorTable[base + 11] = (short)(this.bgObjectData[this.actorTable[base + 1] + 7] - 1);
                int leftDir = this.getDirection16(this.actorTable[base + 12], this.actorTable[base + 13], this.playerX, this.playerY);
                int rightDir = this.getDirection16(this.actorTable[base + 12] + 64, this.actorTable[base + 13], this.playerX, this.playerY);
                int distY = Math.abs(this.playerY - (this.actorTable[base + 13] & '\uffff'));
                int leftRange = 15;
                if (Math.abs(this.playerX - this.actorTable[base + 12]) < distY) {
                    leftRange = distY / this.spriteData[this.actorTable[base + 9] + 9 + 2] - 1;
                }

                int rightRange = 15;
                if (Math.abs(this.playerX - (this.actorTable[base + 12] + 64)) < distY) {
                    rightRange = distY / this.spriteData[this.actorTable[base + 9] + 9 + 2] - 1;
                }

                // Packs direction and range of both guns into four nibbles.
                this.actorTable[base + 14] = (short)((leftDir & 15) << 12 | (leftRange & 15) << 8 | (rightDir & 15) << 4 | rightRange & 15);
            }
        }

    }

    private void hitTestActors(int x, int y, int radius, int mask) {
        int centerY = y & '\uffff';
        int maxX = x + radius;
        int minX = x - radius;
        int maxY = centerY + radius;
        int minY = centerY - radius;

        for(int slot = 0; slot < 15; ++slot) {
            int base = slot * 15;
            if (this.actorTable[base + 0] == 1 && (this.bgObjectData[this.actorTable[base + 1] + 13] & mask) != 0 && maxX >= this.actorTable[base + 4] && maxY >= (this.actorTable[base + 6] & '\uffff') && minX <= this.actorTable[base + 5] && minY <= (this.actorTable[base + 7] & '\uffff')) {
                if (mask == 2) {
                    this.actorTable[base + 0] = -2;
                    this.playerStats[8] += this.bgObjectData[this.actorTable[base + 1] + 12] * 100 / 100;
                    this.dirtyScore = true;
                } else if (mask == 1) {
                    this.applyPickup(base);
                }
            }
        }

    }

    private void applyPickup(int base) {
        int pickupSound = -1;
        if (this.actorTable[base + 1] == 224) {
            if (this.playerStats[5] == 0) {
                this.nearTank = true;
                if (this.climbing) {
                    if (Math.abs(this.playerX - this.actorTable[base + 12]) < this.hitRange && Math.abs(this.playerY - (this.actorTable[base + 13] & '\uffff')) < this.hitRange) {
                        // Restores the joystick values saved in hold and homeY.
                        this.cursorX = this.hold;
                        this.cursorY = this.homeY;
                        this.nearTank = false;
                        this.climbing = false;
                        this.playerStats[5] = 1;
                        this.attackState = 0;
                        short data = this.actorTable[base + 14];
                        this.playerStats[6] = (short)(data & 1023);
                        if (this.flags[0] == 0) {
                            this.playerStats[7] = (short)(data >> 11 & 31);
                        }

                        this.animFrame = 0;
                        this.actorTable[base + 0] = 0;
                        this.playSound(1);
                    } else {
                        if (Math.abs(this.playerX - this.actorTable[base + 12]) >= this.hitRange) {
                            if (this.playerX < this.actorTable[base + 12]) {
                                this.cursorX = 1;
                            } else if (this.playerX > this.actorTable[base + 12]) {
                                this.cursorX = -1;
                            }
                        } else {
                            this.cursorX = 0;
                        }

                        if (Math.abs(this.playerY - (this.actorTable[base + 13] & '\uffff')) >= this.hitRange) {
                            if (this.playerY < (this.actorTable[base + 13] & '\uffff')) {
                                this.cursorY = 1;
                            } else if (this.playerY > (this.actorTable[base + 13] & '\uffff')) {
                                this.cursorY = -1;
                            }
                        } else {
                            this.cursorY = 0;
                        }
                    }
                }
            }
        } else {
            this.playerStats[8] += this.bgObjectData[this.actorTable[base + 1] + 12] * 100 / 100;
            this.dirtyScore = true;
            if (this.actorTable[base + 1] == 144) {
                this.actorTable[base + 0] = 0;
                this.playerStats[3] += 40;
                if (this.playerStats[3] > 99) {
                    this.playerStats[3] = 99;
                }

                pickupSound = 6;
                this.dirtyGrenade = true;
            } else if (this.actorTable[base + 1] == 160) {
                this.actorTable[base + 0] = 0;
                this.playerStats[1] = 99;
                pickupSound = 6;
                this.dirtyAmmo = true;
            } else if (this.actorTable[base + 1] != 176) {
                if (this.actorTable[base + 1] == 256) {
                    if (this.playerStats[9] == 1) {
                        this.playerStats[13] = 1;
                    }

                    this.playerStats[9] = 1;
                    this.actorTable[base + 0] = 0;
                    this.introTimer = 44;
                    pickupSound = 2;
                    this.dirtyLetters = true;
                } else if (this.actorTable[base + 1] == 272) {
                    this.playerStats[10] = 1;
                    this.actorTable[base + 0] = 0;
                    this.killScriptedEnemies();
                    pickupSound = 6;
                    this.dirtyLetters = true;
                } else if (this.actorTable[base + 1] == 288) {
                    this.playerStats[11] = 1;
                    this.actorTable[base + 0] = 0;
                    this.playerStats[2] = 1;
                    pickupSound = 6;
                    this.dirtyLetters = true;
                } else if (this.actorTable[base + 1] == 304) {
                    this.playerStats[12] = 1;
                    this.actorTable[base + 0] = 0;
                    this.playerStats[4] = 1;
                    pickupSound = 6;
                    this.dirtyLetters = true;
                } else {
                    this.actorTable[base + 0] = -2;
                    if (this.playerStats[5] == 0) {
                        this.killPlayer();
                    }
                }
            } else {
                this.actorTable[base + 0] = 0;
                this.playerStats[1] = 99;
                this.playerStats[3] += 40;
                if (this.playerStats[3] > 99) {
                    this.playerStats[3] = 99;
                }

                this.playerStats[6] = 162;
                pickupSound = 6;
                this.dirtyAmmo = true;
                this.dirtyGrenade = true;
            }
        }

        if (pickupSound != -1) {
            this.playSound(0);
        }

    }

    // Fills the actor's area with small explosions at random offsets, then adds a large one in its center.
    private void scatterExplosion(int base) {
        int right = (this.actorTable[base + 5] >> 2 & 16383) + 2;
        int bottom = (this.actorTable[base + 7] >> 2 & 16383) + 2;
        int rowFlip = (this.random.nextInt() & 1) - 1;

        for(int row = (this.actorTable[base + 6] >> 2 & 16383) + 2; row < bottom; row += 8) {
            this.random.nextInt();
            int bits = this.random.nextInt();
            int flip = rowFlip;

            for(int column = (this.actorTable[base + 4] >> 2 & 16383) + 2; column < right; column += 8) {
                this.allocBullet(150, column + (bits & 7) << 2, row + (bits & 7) << 2, 0, (flip & 1) - 1, -1);
                bits >>= 3;
                flip = ~flip;
            }

            rowFlip = ~rowFlip;
        }

        this.allocBullet(300, this.actorTable[base + 4] + (this.actorTable[base + 5] - this.actorTable[base + 4]) / 2, this.actorTable[base + 6] + (this.actorTable[base + 7] - this.actorTable[base + 6]) / 2, 0, -3, -1);
    }

    // Writes the value into the upper seven bits of each tile in the rectangle (rows are 14 tiles wide).
    private void setTileFlag(int column, int row, int width, int height, int value) {
        int index = row * 14 + column;
        int bits = (value << 9) & 0xfe00;

        for(int y = 0; y < height; ++y) {
            for(int x = 0; x < width; ++x) {
                this.tileMap[index] = (short)(this.tileMap[index++] & 511 | bits);
            }

            index += 14 - width;
        }

    }

    private void markTileSprites(int unused) {
        int index = 0;

        for(int row = 0; row < this.mapRows; ++row) {
            for(int column = 0; column < 14; ++column) {
                short tile;
                int objectId;
                if (((tile = this.tileMap[index++]) & 0xfe00) != 0 && (objectId = (tile & 0xfe00) >> 9) >= 104 && objectId <= 124) {
                    int objectBase = (124 - objectId) * 16;
                    short entryCount;
                    if ((entryCount = this.bgObjectData[objectBase + 14]) > 0) {
                        int entry = this.bgObjectData[objectBase + 15];

                        for(int n = 0; n < entryCount; ++n) {
                            if (this.bgObjectData[entry] == -1) {
                                this.bgObjectData[entry] = (short)(row + 1 + this.cameraLimit);
                                break;
                            }

                            entry += 3;
                        }
                    }
                }
            }
        }

    }

    // Takes a free slot of the entity table (65 slots of 13 shorts); returns its offset or -1.
    private int allocBullet(int type, int x, int y, int direction, int frame, int tag) {
        for(int attempt = 0; attempt < 65; ++attempt) {
            int base = this.bulletIndex * 13;
            if (this.activeEntities[base + 0] == -1) {
                this.activeEntities[base + 11] = 0;
                if (frame < 0) {
                    this.activeEntities[base + 11] = (short)(-frame);
                }

                this.activeEntities[base + 7] = (short)x;
                this.activeEntities[base + 8] = (short)y;
                this.activeEntities[base + 1] = (short)type;
                if (type == 650) {
                    this.playSound(0);
                } else if (type == 150 || type == 300) {
                    this.playSound(0);
                } else if (type == 400 || type == 525) {
                    this.playSound(1);
                }

                this.activeEntities[base + 12] = (short)tag;
                this.activeEntities[base + 0] = (short)this.spriteData[type + 0];
                this.activeEntities[base + 5] = -1;
                if (frame > 0) {
                    if (frame <= this.spriteData[type + 0]) {
                        this.activeEntities[base + 0] = (short)frame;
                    } else {
                        this.activeEntities[base + 5] = (short)(frame - (this.spriteData[type + 0] + 1));
                    }
                }

                this.activeEntities[base + 2] = (short)(this.spriteData[type + 4] * 6);
                this.activeEntities[base + 6] = (short)((this.spriteData[type + 6] << 8) + (this.spriteData[type + 7] & 255));
                int dirFrame = 0;
                byte motion;
                if ((motion = this.spriteData[type + 8]) == 16) {
                    this.activeEntities[base + 4] = 0;
                    this.activeEntities[base + 9] = (short)(this.circleOffsets[direction] * this.spriteData[type + 9 + 4] / 100);
                    this.activeEntities[base + 10] = (short)(this.circleOffsets[direction + 16] * this.spriteData[type + 9 + 1] / 100);
                } else {
                    if (motion == 8) {
                        dirFrame = direction;
                    } else if (motion == 4) {
                        dirFrame = direction / 2;
                    }

                    this.activeEntities[base + 4] = (short)dirFrame;
                    int speedIndex = type + (9 + direction * 2);
                    this.activeEntities[base + 9] = (short)this.spriteData[speedIndex++];
                    this.activeEntities[base + 10] = (short)this.spriteData[speedIndex];
                }

                this.activeEntities[base + 3] = (short)direction;
                ++this.bulletIndex;
                if (this.bulletIndex == 65) {
                    this.bulletIndex = 0;
                }

                return base;
            }

            ++this.bulletIndex;
            if (this.bulletIndex == 65) {
                this.bulletIndex = 0;
            }
        }

        return -1;
    }

				

	// Advances and draws the 65 entity slots (13 shorts per slot)
	private void updateEntities() {
		for (int i = 0; i < 65; i++) {
			int olds = i * 13;
			
			if (activeEntities[olds + 0] != -1) {
				if (activeEntities[olds + 11] == 0) {
					
					int type = activeEntities[olds + 1];
					
					if (type == 525) {
						updateAimingEnemy(olds, activeEntities[olds + 7], activeEntities[olds + 8]);
					} else {
						if ((type == 50) || (type == 75))
						{//hittest
							hitTestActors(activeEntities[olds + 7], activeEntities[olds + 8], spriteData[activeEntities[olds + 1] + 2], 2);
						} 
	
						--activeEntities[olds + 0];
						if (activeEntities[olds + 0] >= 0) {
							int frame = spriteData[activeEntities[olds + 6]++];
	
							if (activeEntities[olds + 5] >= 0) {
								frame = activeEntities[olds + 5];
							}
	
							int layer = (spriteData[activeEntities[olds + 1] + 5]) & 255;
							
							int bltIdx;
	
							if ((bltIdx = activeEntities[olds + 12]) == -1) {
								
								addSprite(spriteData2[activeEntities[olds + 2] + 2],
										(((spriteData2[activeEntities[olds + 2]] << 8) + 
										(spriteData2[activeEntities[olds + 2] + 1] & 255))) + 
										activeEntities[olds + 4] * spriteData2[activeEntities[olds + 2] + 3] * 2
										+ frame * spriteData2[activeEntities[olds + 2] + 2] * 2, ((activeEntities[olds + 7] >> 2) & 16383) - cameraX,
										((activeEntities[olds + 8] >> 2) & 16383) - scrollY, layer);
	
							} else if (bulletTable[bltIdx + 8] == 0) {
								
								int hit;
								if ((hit = checkPlayerHit(olds)) == 0) {
									addSprite(spriteData2[activeEntities[olds + 2] + 2],
											(((spriteData2[activeEntities[olds + 2]] << 8) + 
											(spriteData2[activeEntities[olds + 2] + 1] & 255))) + 
											activeEntities[olds + 4] * spriteData2[activeEntities[olds + 2] + 3] * 2
											+ frame * spriteData2[activeEntities[olds + 2] + 2] * 2, ((activeEntities[olds + 7] >> 2) & 16383) - cameraX,
											((activeEntities[olds + 8] >> 2) & 16383) - scrollY, layer);
								} else {
									int frameStart = frame & 3;
									if ((activeEntities[olds + 9] == 0) && (activeEntities[olds + 10] == 0)) {
										frameStart = 4;
									}
									addSprite(spriteData2[38],
											(((spriteData2[36] << 8) + (spriteData2[37] & 255))) + frameStart * spriteData2[38] * 2,
											((activeEntities[olds + 7] >> 2) & 16383) - cameraX - 1,
											((activeEntities[olds + 8] >> 2) & 16383) - scrollY + 3, 131);
	
									addSprite(spriteData2[activeEntities[olds + 2] + 2] - hit,
											(((spriteData2[activeEntities[olds + 2]] << 8) + 
											(spriteData2[activeEntities[olds + 2] + 1] & 255))) + 
											activeEntities[olds + 4] * spriteData2[activeEntities[olds + 2] + 3] * 2
											+ frame * spriteData2[activeEntities[olds + 2] + 2] * 2,
											((activeEntities[olds + 7] >> 2) & 16383) - cameraX,
											((activeEntities[olds + 8] >> 2) & 16383) - scrollY, layer);
								}
							} else {
								addSprite(spriteData2[activeEntities[olds + 2] + 2],
										(((spriteData2[activeEntities[olds + 2]] << 8) + 
										(spriteData2[activeEntities[olds + 2] + 1] & 255))) + 
										activeEntities[olds + 4] * spriteData2[activeEntities[olds + 2] + 3] * 2
										+ frame * spriteData2[activeEntities[olds + 2] + 2] * 2, ((activeEntities[olds + 7] >> 2) & 16383) - cameraX,
												((activeEntities[olds + 8] >> 2) & 16383) - scrollY, layer);
	
							}
	
							activeEntities[olds + 7] += activeEntities[olds + 9];
							activeEntities[olds + 8] += activeEntities[olds + 10];
							if (activeEntities[olds + 0] == spriteData[activeEntities[olds + 1] + 1]) {
	
								spawnShots(type, olds);
							}
	
						} else {
							updateByType(type, olds);
						}
					} 
				} else {
					activeEntities[olds + 11] -= 1;
				}
			}
		}
	}

	private void spawnShots(int type, int olds) {
		if ((type == 875) || (type == 1000) || (type == 1100) || (type == 1350)) {
			int speedZero = 575;

			if (type == 1350) {
				speedZero = 700;
			}

			allocBullet(speedZero,
					activeEntities[olds + 7] + offsetTable[32 + activeEntities[olds + 3] * 2],
					activeEntities[olds + 8] + offsetTable[32 + activeEntities[olds + 3] * 2 + 1],
					(activeEntities[olds + 3] * 2 + (random.nextInt() & 1) - (random.nextInt() & 1)) & 15, 0, -1);
		} else if ((type == 850) || (type == 1375)) {
			int speedZeroOne = 125;

			if (type == 1375) {
				speedZeroOne = 625;
			}

			allocBullet(speedZeroOne,
					activeEntities[olds + 7] + offsetTable[48 + activeEntities[olds + 3] * 2],
					activeEntities[olds + 8] + offsetTable[48 + activeEntities[olds + 3] * 2 + 1], activeEntities[olds + 3],
					0, -1);
		} else if (type == 1225) {
			int fire4range = 2;
			if (activeEntities[olds + 3] == 2) {
				fire4range = 5;
			}

			if (isInTargetZone(activeEntities[olds + 7] + arcOffsetsA[activeEntities[olds + 3] * 2],
					activeEntities[olds + 8] + arcOffsetsA[activeEntities[olds + 3] * 2 + 1], fire4range, 40))
				allocBullet(200, activeEntities[olds + 7] + arcOffsetsA[activeEntities[olds + 3] * 2],
						activeEntities[olds + 8] + arcOffsetsA[activeEntities[olds + 3] * 2 + 1],
						activeEntities[olds + 3] + 2, 0, -1);

		} else if (type == 1250) {
			int fire5range = 2;
			if (activeEntities[olds + 3] == 2) {
				fire5range = 5;
			}

			if (isInTargetZone(activeEntities[olds + 7] + arcOffsetsB[activeEntities[olds + 3] * 2],
					activeEntities[olds + 8] + arcOffsetsB[activeEntities[olds + 3] * 2 + 1], fire5range, 40))
				allocBullet(225, activeEntities[olds + 7] + arcOffsetsB[activeEntities[olds + 3] * 2],
						activeEntities[olds + 8] + arcOffsetsB[activeEntities[olds + 3] * 2 + 1],
						activeEntities[olds + 3] + 2, 0, -1);

		} else if (type == 300) {
			int posX = activeEntities[olds + 7];
			int posY = activeEntities[olds + 8];

			for (int i = 0; i < 8; i++) {
				allocBullet(425, posX + (dirDistances[i] * 24) / 100, posY + (dirDistances[i + 8] * 24) / 100, i, 0, -1);

			}
		} else if ((type == 1425) || (type == 1475)) {

			allocBullet(250,
					activeEntities[olds + 7] + (dirDistances[activeEntities[olds + 5]] * 40) / 100,
					activeEntities[olds + 8] + (dirDistances[activeEntities[olds + 5] + 8] * 40) / 100,
					activeEntities[olds + 5], 0, -1);
		} else if (type == 1525) {
			allocBullet(275,
					activeEntities[olds + 7] + (dirDistances[activeEntities[olds + 5]] * 40) / 100,
					activeEntities[olds + 8] + (dirDistances[activeEntities[olds + 5] + 8] * 40) / 100,
					activeEntities[olds + 5], 0, -1);
		
		} else if (type == 400) {
			int directionNr = 3;
			int xOff = 0;
			int temp1 = activeEntities[olds + 7];

			if (temp1 < 224) {
				temp1 = 448 - temp1;
				xOff = 448;
				directionNr = 5;
			}

			allocBullet(675, xOff, (activeEntities[olds + 8] + temp1), directionNr, (temp1 / spriteData[686]) + 1, -1);

		} else if (type == 325) {
			int tempX = activeEntities[olds + 7] + 8;
			int tempY = activeEntities[olds + 8] - 44;

			allocBullet(175, tempX, tempY, 3, 0, -1);
			allocBullet(175, tempX, tempY, 4, 0, -1);
			allocBullet(175, tempX, tempY, 5, 0, -1);

		} else if (type == 350) {
			allocBullet(175, activeEntities[olds + 7] - 64, activeEntities[olds + 8], 6, 0, -1);

		} else if (type == 375) {
			allocBullet(175, activeEntities[olds + 7] + 64, activeEntities[olds + 8], 2, 0, -1);
		} else if (type == 725) { //0x02D5
			allocBullet(750, activeEntities[olds + 7], activeEntities[olds + 8] + 4, 0, 0, -1);
		}	
	}

	// Called when an entity's animation has run out
	private void updateByType(int type, int olds) {
		int playerinputX = activeEntities[olds + 7] - activeEntities[olds + 9];
		int playerinputY = activeEntities[olds + 8] - activeEntities[olds + 10];

		if ((type == 150) || (type == 300)) {
			hitTestActors(activeEntities[olds + 7], activeEntities[olds + 8], spriteData[activeEntities[olds + 1] + 2], 2);
			
		if (playerStats[5] == 1)
				checkPlayerContact(activeEntities[olds + 7], activeEntities[olds + 8], spriteData[activeEntities[olds + 1] + 2]);

		} else if ((type == 0) || (type == 25)) {
			allocBullet(100, playerinputX, playerinputY, 0, 0, -1);

		} else if ((type == 50) || (type == 125) || (type == 250)) {
			allocBullet(150, playerinputX, playerinputY, 0, 0, -1);

		} else if (type == 625) {
			allocBullet(300, playerinputX, playerinputY, 0, 0, -1);

		} else if (type == 200) {
			allocBullet(300, playerinputX, playerinputY, 0, 0, -1);

		} else if (type == 275) {
			allocBullet(300, playerinputX, playerinputY, 0, 0, -1);
			
		} else if (type == 450) {
			spawnNearby(150, activeEntities[olds + 7], activeEntities[olds + 8]);

		} else if (type == 675) {
			allocBullet(300, playerinputX, playerinputY, 0, 0, -1);

		} else if (type == 75) {
			allocBullet(300, playerinputX, playerinputY, 0, 0, -1);

		} else if (type == 725) { //0x02D5
			allocBullet(300, playerinputX, playerinputY, 0, 0, -1);

		} else if (type == 650) { // 0x028A	
			if ((playerStats[0] > 0) || (flags[1] == 1)) {
				phase = 3;
				delay = 7;
			} else {
				fireHeld = false;
				state = 1;
				menu = 13;
			}
			
		} else if ((type == 475) || (type == 500)) { // 0x01DB & 0x01F4
			
			if (scrollY
					- (((activeEntities[olds + 8] + spriteData[activeEntities[olds + 1] + 2]) >> 2) & 16383) > 32) {
				activeEntities[olds + 0] = -1;
				return;
			} else if (type == 500) {
				allocBullet(475, activeEntities[olds + 7], activeEntities[olds + 8], findFreeDirection(activeEntities[olds + 7], activeEntities[olds + 8], activeEntities[olds + 3]), 0, -1);
					
			} else if (type == 475) {
				allocBullet(500, activeEntities[olds + 7], activeEntities[olds + 8], activeEntities[olds + 3], 0, -1);
				
			} 
			
		}
	}

	private void spawnNearby(int type, int xp, int yp) {
		int dir = random.nextInt() & 7;
		int dist = (random.nextInt() & 7) << 2;
		allocBullet(type, xp + dirX[dir] * dist, yp + dirX[dir + 8] * dist, 0, 0, -1);
	}

	private void activateVisible() {
		for (int i = 0; i < 65; i++) {
			int olds = i * 13;
			if (activeEntities[olds + 0] != -1) {
				if (((spriteData[activeEntities[olds + 1] + 3]) & 4) != 0 && activeEntities[olds + 12] == -1) {
					if (isHazardTile(activeEntities[olds + 7], activeEntities[olds + 8] & 65535)) {
						activeEntities[olds + 0] = 0;
					}
				}
			}
		}
	}
	
	// Counts a hit on the player when the given box around (xp, yp) covers the player
	private void checkPlayerContact(int xp, int yp, int size) {
		if (phase == 1 && flags[0] == 0 && introTimer == 0) {
			int y = yp & 65535;
			if (((xp + size) >= playerX) && ((y + size) >= playerY) && ((xp - size) <= playerX) && ((y - size) <= playerY)) {
				playerStats[7]++;
				if ((flags[0] == 0) && (playerStats[7] == 2)) {
					playSound(1);
				}
			}
		}
	}
	
	/**
	 * Handles entities that touch the player.
	 */
	private void checkPlayerCollisions() {

		//entity -> player
		int left = playerX + 16;
		int right = playerX - 16;
		int bottom = playerY + 16 & 65535;
		int top = playerY - 16 & 65535;

		for (int k = 0; k < 65; k++) {
			int kOffs = k * 13;
				
			if (activeEntities[kOffs + 0] != -1) {
				int hitbox = spriteData[activeEntities[kOffs + 1] + 3] & 2;
				if (hitbox != 0) {
					if ((left >= activeEntities[kOffs + 7] - spriteData[activeEntities[kOffs + 1] + 2])
							&& (bottom >= ((activeEntities[kOffs + 8] - spriteData[activeEntities[kOffs + 1] + 2])
									& 65535))
							&& (right <= activeEntities[kOffs + 7] + spriteData[activeEntities[kOffs + 1]
									+ 2])
							&& (top <= ((activeEntities[kOffs + 8] + spriteData[activeEntities[kOffs + 1]
									+ 2]) & 65535))) {

						if (activeEntities[kOffs + 12] == -1) {
							int opCode;
							if (((opCode = activeEntities[kOffs + 1]) != 150) && (opCode != 300) && (opCode != 225)) {
								activeEntities[kOffs + 0] = 0;
							}
							if (opCode == 500 || opCode == 475) { // special case enemy turn
								allocBullet(300, activeEntities[kOffs + 7], activeEntities[kOffs + 8], 0, 0, -1);
								activeEntities[kOffs + 0] = -1;
							}
						} else {
							if (bulletTable[activeEntities[kOffs + 12] + 8] == 0) {
								activeEntities[kOffs + 0] = -1;
								explodeSprite(kOffs);
							}
						}
						// With playerStats[5] at 0, any contact with a flag-bit-2 entity calls
						// killPlayer.
						if (playerStats[5] == 0) {

							killPlayer();
						}
					}
				}
			}
		}
	}

	// Checks shots against the entities that are linked to bulletTable
	private void resolveEntityCollisions() {

		for (int i = 0; i < 64; i++) {
			int iOffs = i * 13;
			if (activeEntities[iOffs + 0] != -1) {
				for (int j = i + 1; j < 65; j++) {

					int jOffs = j * 13;
					if (activeEntities[jOffs + 0] != -1) {
						if (((((activeEntities[iOffs + 12] != -1) ? 1 : 0) & 
								((((spriteData[activeEntities[jOffs + 1] + 3]) & 1) != 0) ? 1 : 0)) != 0)
								|| (((((activeEntities[jOffs + 12] != -1) ? 1 : 0)
										& ((((spriteData[activeEntities[iOffs + 1] + 3]) & 1) != 0) ? 1 : 0)) != 0))) {

							byte size1 = spriteData[activeEntities[iOffs + 1] + 2];
							byte size2 = spriteData[activeEntities[jOffs + 1] + 2];

							// collision check
							if (((activeEntities[iOffs + 7] + size1) >= activeEntities[jOffs + 7] - size2)
									&& ((activeEntities[iOffs + 8] + size1 & 65535) >= ((activeEntities[jOffs + 8]
											- size2) & 65535))
									&& ((activeEntities[iOffs + 7] - size1) <= activeEntities[jOffs + 7] + size2)
									&& ((activeEntities[iOffs + 8] - size1 & 65535) <= ((activeEntities[jOffs + 8]
											+ size2) & 65535))) {

								int iOffsStored = iOffs;
								int jOffsStored = jOffs;

								// swap so that iOffsStored is the shot and jOffsStored the entity it hits
								if (((((activeEntities[iOffs + 12]) != -1) ? 1 : 0) & ((((spriteData[activeEntities[jOffs + 1] + 3]) & 1)) != 0 ? 1 : 0)) != 0) {

									iOffsStored = jOffs;
									jOffsStored = iOffs;

								}

								int opCode1 = activeEntities[iOffsStored + 1];
								
								int hOffs = activeEntities[jOffsStored + 12] + 8;
								if (bulletTable[hOffs] == 0) {
									activeEntities[jOffsStored + 0] = -1;
									explodeSprite(jOffsStored);
								} else {
									if (opCode1 == 300 || opCode1 == 150) {
										if (activeEntities[iOffsStored + 0] == 0) {
											activeEntities[jOffsStored + 0] = -1;
											explodeSprite(jOffsStored);
										}
									}
									if (opCode1 == 50 || opCode1 == 75) {
										activeEntities[jOffsStored + 0] = -1;
										explodeSprite(jOffsStored);
									}

								}
							
								if ((opCode1 != 25) && (opCode1 != 75) && (opCode1 != 300) && (opCode1 != 150)) {
									activeEntities[iOffsStored + 0] = -1;
									if (opCode1 == 50) {
										allocBullet(150, activeEntities[iOffsStored + 7],
												activeEntities[iOffsStored + 8], 0, 0, -1);
									}

								}
								if (activeEntities[iOffs + 0] == -1) {
									break;
								}

							}
						}
					}
				}
			}
		}
	}
	/**
	 * Tests if the entity at slot offset i is hit by a shot or an explosion.
	 */
	private void checkBulletHits(int i, int xp, int yp) {
		int n = 13;
		int iOffs = i;

		byte size = spriteData[activeEntities[iOffs + 1] + 2];
		int right = xp + size;
		int left = xp - size;
		int bottom = yp + size & 65535;
		int top = yp - size & 65535;

		for (int k = 0; k < 65 && activeEntities[iOffs + 0] != -1; k++) {
			int olds = k * n;
				
			if (activeEntities[olds + 0] != -1) {
				int opCode;
				if ((((opCode = activeEntities[olds + 1]) == 300) || (opCode == 150) || (opCode == 50) || 
					 (opCode == 75))) {
							
				if ((right >= activeEntities[olds + 7] - spriteData[activeEntities[olds + 1] + 2])
						&& (bottom >= ((activeEntities[olds + 8] - spriteData[activeEntities[olds + 1] + 2])
								& 65535))
						&& (left <= activeEntities[olds + 7] + spriteData[activeEntities[olds + 1] + 2])
						&& (top <= ((activeEntities[olds + 8] + spriteData[activeEntities[olds + 1]
								+ 2]) & 65535))) {
					
					if ((opCode == 300) || (opCode == 150)) {
						if (activeEntities[olds + 0] == 0) {
							allocBullet(300, xp, yp, 0, 0, -1);
							activeEntities[iOffs + 0] = -1;
							playerStats[8] += 2;
							dirtyScore = true;
						}
						continue;
					}
					if (opCode == 50) {
						activeEntities[olds + 0] = -1;
						allocBullet(150, activeEntities[olds + 7], activeEntities[olds + 8], 0, 0, -1);

					} else {
						allocBullet(300, activeEntities[olds + 7], activeEntities[olds + 8], 0, 0, -1);
					}
					allocBullet(300, xp, yp, 0, 0, -1);
						activeEntities[iOffs + 0] = -1;
						playerStats[8] += 2;
						dirtyScore = true;
					}
				}
			}
		}
	}
	
	private void updateAimingEnemy(int i, int playerinputX, int playerinputY) {
		int py = 65535 & playerinputY;
		int xx = ((playerinputX >> 2) & 16383) - cameraX;
		int yy = ((py >> 2) & 16383) - scrollY;
		int layer = (spriteData[activeEntities[i + 1] + 5]) & 255;

		addSprite(spriteData2[activeEntities[i + 2] + 2],
				(((spriteData2[activeEntities[i + 2]] << 8) + 
				(spriteData2[activeEntities[i + 2] + 1] & 255)))
				+ activeEntities[i + 4] * spriteData2[activeEntities[i + 2] + 3] * 2,
				xx, yy, layer);

		addSprite(spriteData2[188],
				((spriteData2[186] << 8) + (spriteData2[187] & 255))
				+ activeEntities[i + 4] * spriteData2[189] * 2,
				xx, yy + 16, layer);

		int frame;

		if (((frame = (activeEntities[i + 0]++ & 3) * 2) != 0) && (frame != 2)) {
			addSprite(spriteData2[194],
					((spriteData2[192] << 8) + (spriteData2[193] & 255))
					+ frame++ * spriteData2[194] * 2,
					xx + 10, yy + 2, layer);
			addSprite(spriteData2[194],
					((spriteData2[192] << 8) + (spriteData2[193] & 255))
					+ frame * spriteData2[194] * 2,
					xx - 10, yy + 2, layer);
		} else {
			addSprite(spriteData2[194],
					((spriteData2[192] << 8) + (spriteData2[193] & 255))
					+ frame++ * spriteData2[194] * 2,
					xx, yy + 12, layer);
			addSprite(spriteData2[194],
					((spriteData2[192] << 8) + (spriteData2[193] & 255))
					+ frame * spriteData2[194] * 2,
					xx, yy - 8, layer);

		}

		if ((activeEntities[i + 0] & 1) == 0) {
			int directionSeed = activeEntities[i + 3];
			int rand2 = 0;
			while (directionSeed == activeEntities[i + 3]) { // pick a new random aim offset
				rand2 = random.nextInt() & 3;
				directionSeed = rand2 + (random.nextInt() & 1) - 2;
			}
			activeEntities[i + 3] = (short) directionSeed;
			directionSeed = ((getDirection16(playerinputX, py, playerX, playerY)
				+ directionSeed) & 15);
			allocBullet(550,
				playerinputX + (circleOffsets[directionSeed] * 40) / 100,
				py + (circleOffsets[directionSeed + 16] * 40) / 100,
				directionSeed, 0, -1);
		}

		activeEntities[i + 8] += activeEntities[i + 10];
		if (scrollY - (((activeEntities[i + 8]
			+ spriteData[activeEntities[i + 1] + 2]) >> 2) & 16383) > 32) {
			activeEntities[i + 0] = -1;
		} else {
			checkBulletHits(i, playerinputX, py);
		}
	}

	private void dropPickup(int xx, int yy) {
			if (!(isHazardTile(xx, yy))) {
				if (settings[3] == 0) {
					if ((random.nextInt() & 1) == 0) {
						// Summing two 0..7 values, adding 1 and halving gives 0..7 weighted toward
						// the middle. Here % 6 keeps the index within the first six types, so 7
						// becomes 1.
						int rand = ((random.nextInt() & 7) + (random.nextInt() & 7) + 1) / 2;
						rand = rand % 6;
						allocActor(dropTypes[rand], (xx - 16) & ~0x1f,
								(yy - 16) & ~0x1f);
					}
				} else {
					int rand1 = ((random.nextInt() & 7) + (random.nextInt() & 7) + 1) / 2;
					allocActor(dropTypes[rand1], (xx - 16) & ~0x1f,
							(yy - 16) & ~0x1f);
				}
			}
		}

	/**
	 * Looks for a free slot among the 30 slots of bulletTable and
	 * initializes it.
	 * 
	 * @param dir
	 *            - index into directionRemap
	 * @param destX
	 *            - stored as the slot's x position
	 * @param destY
	 *            - stored as the slot's y position
	 * @return int - The beginning index of the allocated slot, or -1 if no
	 *         slot is free
	 */
	private int allocSlot(int dir, int destX, int destY) {
		for (int i = 0; i < 30; i++) {
			int loops = i * 10;

			if (bulletTable[loops + 0] == -1) {
				int offs = directionRemap[dir] * 2;

				int ptr = bulletY[offs + 0] + bulletY[offs + 1]++ * 2;

				bulletTable[loops + 1] = (short) ((enemyData[enemyData[ptr + 0] * 2] << 8)
						+ ((enemyData[enemyData[ptr + 0] * 2 + 1]) & 255));

				bulletTable[loops + 8] = enemyData[bulletTable[loops + 1]++];
				bulletTable[loops + 9] = enemyData[bulletTable[loops + 1]++];

				bulletTable[loops + 2] = enemyData[ptr + 1];

				if (bulletTable[loops + 8] == 1 && bulletTable[loops + 2] == 3) {
					bulletTable[loops + 2] = 2;
				}

				bulletTable[loops + 3] = bulletTable[loops + 2];
				bulletTable[loops + 4] = bulletTable[loops + 2];
				bulletTable[loops + 6] = (short) destX;

				bulletTable[loops + 7] = (short) destY;
				bulletTable[loops + 5] = 0;

				bulletTable[loops + 0] = 1;
				return loops;
			}
		}
		return -1;
	}

	private int frameCount = 0;
	private int waitTime = 12;
	private int tileWidth = 8;
	private String[] texts;
	private int inputMode;
	private int mapPointer;

	// Steps every script slot: counts down its timer and, when it runs out, reads the next command byte
	private void runScripts()
	{
		for (int slot = activeScripts = 0; slot < 30; ++slot)
		{
			int base = slot * 10;
			if (bulletTable[base + 0] == -1) continue;
			++activeScripts;
			if (--bulletTable[base + 0] == 0)
			{
				bulletTable[base + 0] = -1;
				byte command;
				if ((command = enemyData[bulletTable[base + 1]++]) != -1)
				{
					// -9: relative jump, -10: conditional jump on the target zone
					if (command == -9)
					{
						bulletTable[base + 1] += enemyData[bulletTable[base + 1]];
						command = enemyData[bulletTable[base + 1]++];
					}
					else if (command == -10)
					{
						if (!isInTargetZone(bulletTable[base + 6], bulletTable[base + 7], 1, (int)(enemyData[bulletTable[base + 1]++] * 2 / 4) << 2))bulletTable[base + 1] += enemyData[bulletTable[base + 1]];
						else ++bulletTable[base + 1];
						command = enemyData[bulletTable[base + 1]++];
					}
					bulletTable[base + 5] = 0;
					// -2 .. -7: direction changes
					if (command <= -2 && command >= -7)
					{
						if (command == -2) bulletTable[base + 2] = (short)(bulletTable[base + 2] + 4 & 7);
						else if (command == -3) bulletTable[base + 2] = (short)enemyData[bulletTable[base + 1]++];
						else if (command == -4) bulletTable[base + 2] = (short)getDirection8(bulletTable[base + 6], bulletTable[base + 7], playerX, playerY);
						else if (command == -5) bulletTable[base + 2] = (short)((short)getDirection8(bulletTable[base + 6], bulletTable[base + 7], playerX, playerY) + ((random.nextInt() & 1) - (random.nextInt() & 1)) & 7);
						else if (command == -6) bulletTable[base + 2] = (short)(getDirection4(bulletTable[base + 6], bulletTable[base + 7], playerX, playerY) * 2);
						else if (command == -7) bulletTable[base + 4] = (short)getDirection8(bulletTable[base + 6], bulletTable[base + 7], playerX, playerY);
						command = enemyData[bulletTable[base + 1]++];
					}
					// -8: reverse the movement
					if (command == -8)
					{
						bulletTable[base + 5] = 1;
						command = enemyData[bulletTable[base + 1]++];
					}
					int spriteOffset = command * 25;
					if (bulletTable[base + 6] + spriteData[spriteOffset + 2] >= 0 &&
						bulletTable[base + 6] - spriteData[spriteOffset + 2] < 448 &&
						scrollY - (int)(bulletTable[base + 7] + spriteData[spriteOffset + 2] >> 2 & 16383) <= 28 &&
						(int)(bulletTable[base + 7] - spriteData[spriteOffset + 2] >> 2 & 16383) - (scrollY + playfieldHeight) <= 48)
					{
						int extra = 0;
						short facing = bulletTable[base + 2];
						if (bulletTable[base + 8] == 0)
						{
							if ((spriteData[spriteOffset + 3] & 4) != 0)
							{
								bulletTable[base + 3] = (short)chooseTurnDirection(base, spriteOffset);
								facing = bulletTable[base + 3];
							}
						}
						else if (bulletTable[base + 8] == 1)
						{
							extra = bulletTable[base + 4] + spriteData[spriteOffset + 0] + 1;
						}
						int entity;
						if ((entity = allocBullet(spriteOffset, bulletTable[base + 6], bulletTable[base + 7], facing, extra, base)) != -1)
						{
							bulletTable[base + 0] = (short)spriteData[spriteOffset + 0];
							if (bulletTable[base + 5] == 1)
							{
								activeEntities[entity + 9] *= -1;
								activeEntities[entity + 10] *= -1;
							}
							bulletTable[base + 6] += bulletTable[base + 0] * activeEntities[entity + 9];
							bulletTable[base + 7] += bulletTable[base + 0] * activeEntities[entity + 10];
						}
					}
				}
			}
		}
	}
 
	private void explodeSprite(int entity)
	{
		short slot = activeEntities[entity + 12];
		if (bulletTable[slot + 8] == 0)
		{
			int sound = 1275;
			if (bulletTable[slot + 9] == 1)
			{
				sound = 1300;
				dropPickup(activeEntities[entity + 7], activeEntities[entity + 8]);
			}
			else if (bulletTable[slot + 9] == 2)
			{
				sound = 1325;
				dropPickup(activeEntities[entity + 7], activeEntities[entity + 8]);
			}
			allocBullet(sound, activeEntities[entity + 7], activeEntities[entity + 8], 0, 0, -1);
			bulletTable[slot + 0] = -1;
		}
		else if (bulletTable[slot + 8] == 1)
		{
			if (bulletTable[slot + 9] == 5)
			{
				allocBullet(150, activeEntities[entity + 7] - 16, activeEntities[entity + 8] + 16, 0, 0, -1);
				allocBullet(150, activeEntities[entity + 7] + 16, activeEntities[entity + 8] + 16, 0, 0, -1);
				allocBullet(150, activeEntities[entity + 7] - 16, activeEntities[entity + 8] - 16, 0, 0, -1);
				allocBullet(150, activeEntities[entity + 7] + 16, activeEntities[entity + 8] - 16, 0, 0, -1);
			}
			allocBullet(300, activeEntities[entity + 7], activeEntities[entity + 8], 0, 0, -1);
			bulletTable[slot + 0] = -1;
		}
		playerStats[8] +=  killScores[bulletTable[slot + 9]] / 100;
		dirtyScore = true;
	}

	private int checkPlayerHit(int entity)
	{
		short slot = activeEntities[entity + 12];
		if (bulletTable[slot + 9] == 0 || bulletTable[slot + 9] == 6)
		{
			if ((activeEntities[entity + 2] == 42 || activeEntities[entity + 2] == 54) && isSolidTile(activeEntities[entity + 7], activeEntities[entity + 8])) return 1;
		}
		else if ((bulletTable[slot + 9] == 1 || bulletTable[slot + 9] == 2) && isSolidTile(activeEntities[entity + 7], activeEntities[entity + 8])) return 1;
		return 0;
	}

	private void killScriptedEnemies()
	{
		for (int entity = 0; entity < 65; ++entity)
		{
			int base = entity * 13;
			if (activeEntities[base + 0] == -1 || activeEntities[base + 12] == -1) continue;
			activeEntities[base + 0] = -1;
			explodeSprite(base);
		}
	}
 
	
	private void copyTileCounts(int row)
	{
		for (int col = 0; col < 8; ++col) bulletY[col * 2 + 1] = bulletDir[row * 8 + col];
	}
 
	private void clearTileCounts()
	{
		for (int row = 0; row < 5; ++row)
			for (int col = 0; col < 8; ++col)
				bulletDir[row * 8 + col] = 0;
	}


	private void advanceTileCounts(int row)
	{
		if (row < 4)
		{
			for (int col = 0; col < 8; ++col) bulletDir[(row + 1) * 8 + col] = bulletDir[row * 8 + col];
			int tileIndex = 0;
			for (int strip = 0; strip < mapRows; ++strip)
				for (int column = 0; column < 14; ++column)
				{
					short tile;
					if (((tile = tileMap[tileIndex++]) & 65024) == 0) continue;
					int code;
					if ((code = (tile & 65024) >> 9) >= 81 && code <= 90) ++bulletDir[(row + 1) * 8 + directionRemap[90 - code]];
				}
		}
	}
 
	private int chooseTurnDirection(int base, int spriteOffset)
	{
		if (bulletTable[base + 8] == 0)
		{
			if (isOutsideX(bulletTable[base + 6])) return bulletTable[base + 3];
			if (!isPathBlocked(bulletTable[base + 6], bulletTable[base + 7], spriteOffset, bulletTable[base + 2], spriteData[spriteOffset + 0])) return bulletTable[base + 2];
			short current = (short)(bulletTable[base + 3] + 4 & 7);
			for (int step = 1; step < 4; ++step)
			{
				boolean blockedA = true;
				short dirA;
				if ((dirA = (short)(bulletTable[base + 2] + step & 7)) != current) blockedA = isPathBlocked(bulletTable[base + 6], bulletTable[base + 7], spriteOffset, dirA, spriteData[spriteOffset + 0]);
				boolean blockedB = true;
				short dirB;
				if ((dirB = (short)(bulletTable[base + 2] + -step & 7)) != current) blockedB = isPathBlocked(bulletTable[base + 6], bulletTable[base + 7], spriteOffset, dirB, spriteData[spriteOffset + 0]);
				if (blockedA || blockedB) { if (!blockedA) return dirA; if (!blockedB) return dirB; continue; }
				if ((random.nextInt() & 1) == 0) return dirA;
				return dirB;
			}
			return current;
		}
		return bulletTable[base + 2];
	}
 
	private boolean isOutsideX(int x)
	{
		int tileX;
		if ((tileX = x >> 2 & 16383) < 0) return true;
		if (tileX > 111) return true;
		return false;
	}
 
	private boolean isPathBlocked(int x, int y, int spriteOffset, int dir, int steps)
	{
		byte dx = spriteData[spriteOffset + 9 + dir * 2];
		byte dy = spriteData[spriteOffset + 10 + dir * 2];
		for (int step = 0; step < steps; ++step)
		{
			x += dx;
			y += dy;
			if (isWalkable(x, y)) return true;
			if (isWalkable(x, y + dirX[12] * 24)) return true;
		}
		return false;
	}

	private int findFreeDirection(int x, int y, int facing)
	{
		int py = y & 65535;
		int dir = getDirection8(x, py, playerX, playerY);
		if (!isAreaClear(x + dirX[dir] * 32, py + dirX[dir + 8] * 32))
		{
			short back = (short)(facing + 4 & 7);
			for (int step = 1; step < 4; ++step)
			{
				boolean clearA = false;
				short dirA;
				int nx;
				if ((dirA = (short)(dir + step & 7)) != back && (nx = x + dirX[dirA] * 32) >= 0 && nx < 448) clearA = isAreaClear(nx, py + dirX[dirA + 8] * 32);
				boolean clearB = false;
				short dirB;
				int nx2;
				if ((dirB = (short)(dir + -step & 7)) != back && (nx2 = x + dirX[dirB] * 32) >= 0 && nx2 < 448) clearB = isAreaClear(nx2, py + dirX[dirB + 8] * 32);
				if (!clearA || !clearB) { if (clearA) return dirA; if (clearB) return dirB; continue; }
				if ((random.nextInt() & 1) == 0) return dirA;
				return dirB;
			}
			return dir + 4 & 7;
		}
		return dir;
	}

	private boolean isAreaClear(int x, int y)
	{
		if (!isSolidTile(x + 12, y + 12)) return false;
		if (!isSolidTile(x + 12, y - 16)) return false;
		if (!isSolidTile(x - 16, y + 12)) return false;
		if (!isSolidTile(x - 16, y - 16)) return false;
		return true;
	}

	// true when the tile under the point has code 125 or 126
	private boolean isWalkable(int x, int y)
	{
		int tileX;
		if ((tileX = x >> 2 & 16383) < 0) return false;
		if (tileX > 111) return false;
		int tileY;
		if ((tileY = y >> 2 & 16383) < mapTop) return false;
		if (tileY > mapHeight - 1) return false;
		int code;
		if ((code = (tileMap[tileY / 8 * 14 + tileX / 8] & 65024) >> 9) != 126 && code != 125) return false;
		return true;
	}
 
	private void spawnObjects()
	{
		if (spawnCount > 0)
		{
			int index = 0;
			for (int spawn = 0; spawn < spawnCount; ++spawn)
			{
				short entry;
				if ((entry = frameOffsets[index++]) >= 104 && entry <= 124)
				{
					int actor = allocActor((124 - entry) * 16, frameOffsets[index++] * 8 << 2, frameOffsets[index++] * 8 << 2);
					if (124 - entry == 14 && actor != -1) actorTable[actor + 14] = 162;
				}
				else if (entry >= 93 && entry <= 95)
				{
					if (entry == 95) allocBullet(500, frameOffsets[index++] * 8 + 4 << 2, (frameOffsets[index++] + 1) * 8 + 4 << 2, 4, 0, -1);
					else if (entry == 94 || entry == 93) allocBullet(525, frameOffsets[index++] * 8 + 4 << 2, (frameOffsets[index++] + 3) * 8 + 4 << 2, 4, 0, -1);
				}
				else if (entry >= 81 && entry <= 90)
				{
					if (entry >= 81 && entry <= 84)
					{
						// Codes 81..84 are skipped unless they match spawnVariant. In that case
						// the index still moves past the two coordinates to keep the list aligned.
						if (entry - 81 == spawnVariant) allocSlot(90 - entry, frameOffsets[index++] * 8 << 2, frameOffsets[index++] * 8 + 8 << 2);
						else index += 2;
					}
					else allocSlot(90 - entry, frameOffsets[index++] * 8 << 2, frameOffsets[index++] * 8 + 8 << 2);
				}
			}
			spawnCount = 0;
		}
	}

	private boolean touchesHazard(int x, int y, int reachX, int reachY)
	{
		for (int dir = 0; dir < 8; ++dir) if (isHazardTile(x + dirX[dir] * reachX, y + dirX[dir + 8] * reachY)) return true;
		return false;
	}
 
	private boolean touchesSolid(int x, int y, int reachX, int reachY)
	{
		for (int dir = 0; dir < 8; ++dir) if (isSolidTile(x + dirX[dir] * reachX, y + dirX[dir + 8] * reachY)) return true;
		return false;
	}
 
	private boolean hitsHazard(int x, int y)
	{
		if (isHazardTile(x, y)) return true;
		if (isHazardTile(x, y + dirX[12] * 24)) return true;
		return false;
	}
 
	private boolean isSolidTile(int x, int y)
	{
		int tileX;
		if ((tileX = x >> 2 & 16383) < 0) tileX = 0;
		else if (tileX > 111) tileX = 111;
		int tileY;
		if ((tileY = y >> 2 & 16383) < mapTop) tileY = mapTop;
		else if (tileY > mapHeight - 1) tileY = mapHeight - 1;
		if ((tileMap[tileY / 8 * 14 + tileX / 8] & 65024) >> 9 == 127) return true;
		return false;
	}

	private boolean isHazardTile(int x, int y)
	{
		int tileX;
		if ((tileX = x >> 2 & 16383) < 0) return false;
		if (tileX > 111) return false;
		int tileY;
		if ((tileY = y >> 2 & 16383) < mapTop) return false;
		if (tileY > mapHeight - 1) return false;
		if ((tileMap[tileY / 8 * 14 + tileX / 8] & 65024) >> 9 == 126) return true;
		return false;
	}
 
	private void drawTileRows(int col, int row, int cols, int rows)
	{
		int rowDelta;
		if ((rowDelta = scrollY / 8 - row) + (bufferCount - 1) < rows)
		{
			rows = rowDelta + (bufferCount - 1);
			if (scrollY % 8 != 0) ++rows;
		}
		else if (rowDelta > 0) { rows -= rowDelta; row += rowDelta; }
		if (rows > 0)
		{
			int idx = row * 14 + col;
			for (int r = 0; r < rows; ++r)
			{
				int px = col * 8;
				bufferGraphics = images[row++ % bufferCount].getGraphics();
				for (int c = 0; c < cols; ++c)
				{
					bufferGraphics.setClip(px, 0, 8, 8);
					bufferGraphics.drawImage(buffer2, px - (tileMap[idx++] & 511) * 8, 0, 20);
					px += 8;
				}
				idx += 14 - cols;
			}
		}
	}

	private void drawTileBuffer()
	{
		int imageIndex;
		int idx = (imageIndex = scrollY / 8) * 14;
		for (int buf = 0; buf < bufferCount; ++buf)
		{
			int px = 0;
			bufferGraphics = images[imageIndex++ % bufferCount].getGraphics();
			for (int c = 0; c < 14; ++c)
			{
				bufferGraphics.setClip(px, 0, 8, 8);
				short tile;
				if (((tile = tileMap[idx++]) & 65024) == 0) { bufferGraphics.drawImage(buffer2, px - tile * 8, 0, 20); }
				else
				{
					int layoutIndex;
					if ((layoutIndex = (tile & 65024) >> 9) <= layoutHeight) bufferGraphics.drawImage(buffer2, px - (layoutIndex - 1 + layoutWidth) * 8, 0, 20);
					else bufferGraphics.drawImage(buffer2, px - (tile & 511) * 8, 0, 20);
				}
				px += 8;
			}
		}
	}
 
	private int getDirection16(int fromX, int fromY, int toX, int toY)
	{
		int fy = fromY & 65535;
		int dx = toX - fromX;
		int dy;
		if ((dy = toY - fy) < 0)
		{
			if (dx >= 0)
			{
				if (Math.abs(dx) >= Math.abs(dy))
				{
					if (Math.abs(dx) >= Math.abs(dy * 5)) return 4;
					if (Math.abs(dx * 5) >= Math.abs(dy * 9)) return 5;
				}
				else
				{
					if (Math.abs(dy) >= Math.abs(dx * 5)) return 8;
					if (Math.abs(dy * 5) >= Math.abs(dx * 9)) return 7;
				}
				return 6;
			}
			if (Math.abs(dx) >= Math.abs(dy))
			{
				if (Math.abs(dx) >= Math.abs(dy * 5)) return 12;
				if (Math.abs(dx * 5) >= Math.abs(dy * 9)) return 11;
			}
			else
			{
				if (Math.abs(dy) >= Math.abs(dx * 5)) return 8;
				if (Math.abs(dy * 5) >= Math.abs(dx * 9)) return 9;
			}
			return 10;
		}
		else
		{
			if (dx >= 0)
			{
				if (Math.abs(dx) >= Math.abs(dy))
				{
					if (Math.abs(dx) >= Math.abs(dy * 5)) return 4;
					if (Math.abs(dx * 5) >= Math.abs(dy * 9)) return 3;
				}
				else
				{
					if (Math.abs(dy) >= Math.abs(dx * 5)) return 0;
					if (Math.abs(dy * 5) >= Math.abs(dx * 9)) return 1;
				}
				return 2;
			}
			if (Math.abs(dx) >= Math.abs(dy))
			{
				if (Math.abs(dx) >= Math.abs(dy * 5)) return 12;
				if (Math.abs(dx * 5) >= Math.abs(dy * 9)) return 13;
			}
			else
			{
				if (Math.abs(dy) >= Math.abs(dx * 5)) return 0;
				if (Math.abs(dy * 5) >= Math.abs(dx * 9)) return 15;
			}
			return 14;
		}
	}
  
	private int getDirection8(int fromX, int fromY, int toX, int toY)
	{
		int fy = fromY & 65535;
		int dx = toX - fromX;
		int dy;
		if ((dy = toY - fy) < 0)
		{
			if (dx >= 0)
			{
				if (Math.abs(dx) >= Math.abs(dy))
				{
					if (Math.abs(dx * 3) >= Math.abs(dy * 8)) return 2;
				}
				else if (Math.abs(dy * 3) >= Math.abs(dx * 8)) return 4;
				return 3;
			}
			if (Math.abs(dx) >= Math.abs(dy))
			{
				if (Math.abs(dx * 3) >= Math.abs(dy * 8)) return 6;
			}
			else if (Math.abs(dy * 3) >= Math.abs(dx * 8)) return 4;
			return 5;
		}
		else
		{
			if (dx >= 0)
			{
				if (Math.abs(dx) >= Math.abs(dy))
				{
					if (Math.abs(dx * 3) >= Math.abs(dy * 8)) return 2;
				}
				else if (Math.abs(dy * 3) >= Math.abs(dx * 8)) return 0;
				return 1;
			}
			if (Math.abs(dx) >= Math.abs(dy))
			{
				if (Math.abs(dx * 3) >= Math.abs(dy * 8)) return 6;
			}
			else if (Math.abs(dy * 3) >= Math.abs(dx * 8)) return 0;
			return 7;
		}
	}
 
	/**
	 * Returns the 4-way heading toward the target: 0 +y, 1 +x, 2 -y, 3 -x, half the 8-way heading.
	 */
	private int getDirection4(int fromX, int fromY, int toX, int toY)
	{
		int fy = fromY & 65535;
		int dx = toX - fromX;
		int dy = toY - fy;
		if (Math.abs(dx) >= Math.abs(dy))
		{
			if (dx >= 0) return 1;
			return 3;
		}
		if (dy < 0) return 2;
		return 0;
	}
 
	private boolean isInTargetZone(int x, int y, int mode, int range)
	{
		int fy = y & 65535;
		if (mode == 1) { if (Math.abs(playerX - x) < range && Math.abs(playerY - fy) < range) return true; }
		else if (mode == 2) { if (Math.abs(playerY - fy) < range) return true; }
		else if (mode == 3) { if (playerY - fy > -range && playerY - fy <= 0) return true; }
		else if (mode == 4) { if (playerY - fy > -range && playerY - fy <= 0 && Math.abs(playerY - fy) >= Math.abs(playerX - x) - 32) return true; }
		else if (mode == 5) { if (Math.abs(playerX - x) < range) return true; }
		else if (mode == 6) { if (playerX - x < range && playerX - x >= 0) return true; }
		else if (mode == 7) { if (playerX - x > -range && playerX - x < 0) return true; }
		return false;
	}
 
	private boolean isBelowTarget(int x, int y, int factor, int range)
	{
		int fy = y & 65535;
		if (playerY - fy > -range && playerY - fy <= 0 && Math.abs(playerY - fy) >= Math.abs(playerX - x) * factor) return true;
		return false;
	}

    private long timestamp = 0L;
    private int fontHeight = 12;
    private int textMargin = 10;
    private String[] menuTexts;
    private int viewX;
    private int viewY;
    private int viewWidth;
    private int viewHeight = 112;
    private int viewTop;
    private Graphics screenGraphics;
    private Image bufferImage;
    private int frameCounter;
    private int frameDelay;
    private int previousState;
    private int stage;
    private int subStage;
    private int stageTimer;
    private int pauseTimer = 0;
    private boolean needsRepaint;
    private int lastKeyCode;
    private int insertRank;
    private short savedMode;
    private short savedDifficulty;
    private short savedSound;
    private short savedOption;
    private int confirmYesMenu;
    private int confirmNoMenu;
    private int confirmSourceMenu;
    private int confirmItem;
    private int messageNextMenu;
    private int messageText;
    private int keyboardCol;
    private int keyboardRow;
    private final byte[] directionOffsets = {36, 8, 0, 0, -12, -24, 0, 0, -36, 8};

    /** Finds the rank the score would take in the current table. */
    private boolean findRank(int score) {
        for (int rank = 0; rank < 8; rank++) {
            if (score > getScore(settings[3], rank)) {
                insertRank = rank;
                return true;
            }
        }
        return false;
    }

    /** Shifts lower entries down and stores the score at the found rank. */
    private void insertScore(int score) {
        if (insertRank < 7) {
            for (int rank = 6; rank >= insertRank; rank--) {
                setScore(settings[3], rank + 1, getScore(settings[3], rank));
                setName(settings[3], rank + 1, getName(settings[3], rank));
            }
        }
        setScore(settings[3], insertRank, score);
    }

    private void initSettings() {
        settings[3] = 1;
        settings[0] = 0;
        try {
            String appProperty;
            if ((appProperty = game.getAppProperty("Default-SFX-Mode")) != null) {
                if (appProperty.equals("on")) {
                    settings[1] = 1;
                } else {
                    settings[1] = 0;
                }
            } else {
                settings[1] = 1;
            }
        } catch (Exception e) {}
        try {
            String appProperty;
            if ((appProperty = game.getAppProperty("JumpCheat")) != null && appProperty.equals("ON")) {
                highScoreCheat = true;
            }
        } catch (NullPointerException e) {}
        System.out.println(new StringBuffer().append("HighScoreCheat is ").append(highScoreCheat ? "enabled" : "disabled").toString());
        if (highScoreCheat) {
            defaultScores[0] = 20;
            defaultScores[1] = 18;
            defaultScores[2] = 17;
            defaultScores[3] = 16;
            defaultScores[4] = 14;
            defaultScores[5] = 12;
            defaultScores[6] = 10;
            defaultScores[7] = 5;
        }
        settings[2] = 1;
        playerName = new char[6];
        nameBuffer = new char[6];
        resetHighScores(0);
        resetHighScores(1);
    }

    private void resetHighScores(int table) {
        settings[4 + 59 * table] = 0;
        settings[5 + 59 * table] = 0;
        settings[6 + 59 * table] = defaultScores[0];
        for (int i = 0; i < 6; i++) {
            playerName[i] = ' ';
            // strings[3] must hold at least 6 characters; it becomes the name of every default
            // entry.
            nameBuffer[i] = strings[3].charAt(i);
        }
        for (int rank = 0; rank < 8; rank++) {
            setScore(table, rank, defaultScores[rank]);
            setName(table, rank, nameBuffer);
        }
    }

    private void initDefaultState() {
        loadedState[0] = 2;
        loadedState[1] = 99;
        loadedState[2] = 0;
        loadedState[3] = 99;
        loadedState[4] = 0;
        loadedState[5] = 0;
        loadedState[6] = 162;
        loadedState[7] = 0;
        loadedState[8] = 0;
        for (int i = 0; i < 5; i++) {
            loadedState[9 + i] = 0;
        }
        dirtyLetters = true;
        dirtyScore = true;
        dirtyPlayerIcon = true;
        dirtyAmmo = true;
        dirtyGrenade = true;
    }

    private void resetGameState() {
        initDefaultState();
        for (int i = 0; i < 14; i++) {
            gameState[i] = loadedState[i];
        }
    }

    private void nextDifficulty() {
        settings[0]++;
        if (settings[0] >= 2) {
            settings[0] = 0;
        }
    }

    private void previousDifficulty() {
        settings[0]--;
        if (settings[0] < 0) {
            settings[0] = 1;
        }
    }

    private void toggleMode() {
        if (settings[3] == 0) {
            settings[3] = 1;
            return;
        }
        settings[3] = 0;
    }

    private void backupSettings() {
        savedMode = settings[3];
        savedDifficulty = settings[0];
        savedSound = settings[1];
        savedOption = settings[2];
    }

    private void restoreSettings() {
        settings[3] = savedMode;
        settings[0] = savedDifficulty;
        settings[1] = savedSound;
        settings[2] = savedOption;
    }

    // Each table occupies 59 shorts of the settings array, starting at index 4.
    private void setCurrentSlot(int table, int slot) {
        settings[4 + table * 59] = (short) slot;
    }

    private short getCurrentSlot(int table) {
        return settings[4 + table * 59];
    }

    private void setSlotCount(int table, int count) {
        settings[5 + table * 59] = (short) count;
    }

    private short getSlotCount(int table) {
        return settings[5 + table * 59];
    }

    private void setTopScore(int table, int score) {
        settings[6 + table * 59] = (short) score;
    }

    private short getTopScore(int table) {
        return settings[6 + table * 59];
    }

    private void setScore(int table, int rank, int score) {
        settings[7 + rank + table * 59] = (short) score;
    }

    private short getScore(int table, int rank) {
        return settings[7 + rank + table * 59];
    }

    private void setName(int table, int rank, char[] name) {
        for (int i = 0; i < 6; i++) {
            settings[59 * table + 15 + 6 * rank + i] = (short) name[i];
        }
    }

    private char[] getName(int table, int rank) {
        for (int i = 0; i < 6; i++) {
            nameBuffer[i] = (char) settings[59 * table + 15 + 6 * rank + i];
        }
        return nameBuffer;
    }

    private void loadRecord() {
        try {
            if (recordStore.getRecord(1, saveBuffer, 0) != saveBuffer.length) {
                storageError = 2;
            }
            unpackSettings();
            return;
        } catch (RecordStoreException e) {
            storageError = 1;
            return;
        }
    }

    private void saveRecord() {
        try {
            // With cheats on, the record is never written.
            if (!codeUnlocked) {
                packSettings();
                recordStore.setRecord(1, saveBuffer, 0, 524);
            }
            return;
        } catch (RecordStoreException e) {
            storageError = 1;
            return;
        }
    }

    private void createRecord() {
        String appProperty;
        if ((appProperty = game.getAppProperty("Default-SFX-Mode")) != null && appProperty.equals("on")) {
            settings[1] = 1;
        } else {
            settings[1] = 0;
        }
        try {
            packSettings();
            recordStore.addRecord(saveBuffer, 0, 524);
            return;
        } catch (RecordStoreException e) {
            storageError = 1;
            return;
        }
    }

    private void unpackSettings() {
        readShorts(saveBuffer, 0, settings, 122);
    }

    private void packSettings() {
        writeShorts(saveBuffer, 0, settings, 122);
    }

    private void backupGameState() {
        for (int i = 0; i < 14; i++) {
            playerStats[i] = gameState[i];
        }
    }

    private void restoreGameState() {
        for (int i = 0; i < 14; i++) {
            gameState[i] = playerStats[i];
        }
    }

    // Saved games follow the settings: 5 slots of 14 shorts per table.
    private void loadSlot(int slot) {
        readShorts(saveBuffer, (122 + 70 * settings[3] + 14 * slot) * 2, gameState, 14);
    }

    private void saveCurrentSlot() {
        restoreGameState();
        writeShorts(saveBuffer, (122 + 70 * settings[3] + 14 * getCurrentSlot(settings[3])) * 2, gameState, 14);
    }

    private void clearSlots(int table) {
        resetGameState();
        for (int slot = 0; slot < 5; slot++) {
            writeShorts(saveBuffer, (122 + 70 * table + 14 * slot) * 2, gameState, 14);
        }
    }

    private void loadCurrentSlot() {
        readShorts(saveBuffer, (122 + 70 * settings[3] + 14 * getCurrentSlot(settings[3])) * 2, loadedState, 14);
        bestScore = loadedState[8];
    }

    /** Writes shorts as little-endian byte pairs. */
    private void writeShorts(byte[] bytes, int offset, short[] values, int count) {
        for (int i = 0; i < count; i++) {
            bytes[offset++] = (byte) (values[i] & 0xff);
            bytes[offset++] = (byte) (values[i] >> 8 & 0xff);
        }
    }

    /** Reads shorts from little-endian byte pairs. */
    private void readShorts(byte[] bytes, int offset, short[] values, int count) {
        for (int i = 0; i < count; i++) {
            values[i] = (short) (bytes[offset++] & 0xff);
            values[i] |= (short) (bytes[offset++] << 8 & 0xff00);
        }
    }

    private void toggleSound() {
        if (settings[1] == 0) {
            settings[1] = 1;
            return;
        }
        settings[1] = 0;
    }

    private void loadSounds() {
        sounds = new SoundPlayer[2];
        try {
            sounds[0] = new SoundPlayer(readResource("/beep0.ott"), 1);
            sounds[1] = new SoundPlayer(readResource("/beep1.ott"), 1);
            return;
        } catch (NullPointerException e) {
            System.out.println(e);
            return;
        }
    }

    private void playSound(int index) {
        if (settings[1] == 1) {
            sounds[index].restart(1);
        }
    }

    private void handleMenuKey(int key) {
        if (menu < 11) {
            if (key != -1 && key != 50) {
                if (key != -2 && key != 56) {
                    short item = menuCursor[menu];
                    if (isSelectKey(key)) {
                        if (menu == 0) {
                            if (item == 0) {
                                nextState = 7;
                                state = 2;
                            } else if (item == 1) {
                                loadCurrentSlot();
                                menu = 11;
                            } else if (item == 2) {
                                insertRank = 0;
                                menu = 15;
                            } else if (item == 3) {
                                menu = 1;
                                menuCursor[menu] = 0;
                            } else if (item == 5) {
                                menu = 10;
                                menuCursor[menu] = 0;
                            } else if (item == 4) {
                                creditsY = 5 + (screenHeight - 10 - 13);
                                menu = 23;
                            } else if (item == 6) {
                                showConfirm(0, 0, item, 55, 255);
                            }
                        } else if (menu == 1) {
                            if (item == 0) {
                                backupSettings();
                                menu = 8;
                                menuCursor[menu] = 0;
                            } else if (item == 1) {
                                menu = 4;
                                menuCursor[menu] = 0;
                                // With cheats on, menu 5 is used in place of 4.
                                if (codeUnlocked) {
                                    menu = 5;
                                    menuCursor[menu] = 0;
                                }
                            }
                        } else if (menu == 2) {
                            if (item == 1) {
                                nextState = 7;
                                state = 2;
                            } else if (item == 0) {
                                setCurrentSlot(settings[3], getCurrentSlot(settings[3]) + 1);
                                nextState = 7;
                                state = 2;
                            } else if (item == 2) {
                                setCurrentSlot(settings[3], getCurrentSlot(settings[3]) + 1);
                                menu = 0;
                            }
                        } else if (menu == 3) {
                            if (item == 2) {
                                nextState = 7;
                                state = 2;
                            } else if (item == 0) {
                                saveCurrentSlot();
                                setCurrentSlot(settings[3], getCurrentSlot(settings[3]) + 1);
                                saveRecord();
                                setCurrentSlot(settings[3], getCurrentSlot(settings[3]) - 1);
                                menu = 17;
                                messageNextMenu = 2;
                                menuCursor[messageNextMenu] = 0;
                                messageText = 44;
                            } else if (item == 1) {
                                setCurrentSlot(settings[3], getCurrentSlot(settings[3]) + 1);
                                nextState = 7;
                                state = 2;
                            } else if (item == 3) {
                                menu = 0;
                            }
                        } else if (menu == 4) {
                            if (item == 0) {
                                showConfirm(4, 4, item, 60, 62);
                            } else if (item == 1) {
                                showConfirm(4, 4, item, 61, 62);
                            }
                        } else if (menu == 5) {
                            if (item == 0) {
                                showConfirm(5, 5, item, 60, 62);
                            } else if (item == 1) {
                                showConfirm(5, 5, item, 61, 62);
                            } else if (item == 2) {
                                resetProgress();
                                menu = 4;
                                menuCursor[menu] = 0;
                            }
                        } else if (menu == 6) {
                            if (item == 0) {
                                showConfirm(0, 6, item, 55, 255);
                            } else if (item == 1) {
                                backupSettings();
                                menu = 7;
                                menuCursor[menu] = 0;
                            }
                        } else if (menu == 7) {
                            saveRecord();
                            menu = 17;
                            messageNextMenu = 6;
                            messageText = 44;
                        } else if (menu == 8) {
                            saveRecord();
                            menu = 17;
                            messageNextMenu = 1;
                            messageText = 44;
                        } else if (menu == 9) {
                            if (item == 0) {
                                menu = confirmYesMenu;
                                if (confirmSourceMenu == 4 && confirmItem == 0 || confirmSourceMenu == 5 && confirmItem == 0) {
                                    resetHighScores(0);
                                    clearSlots(0);
                                    saveRecord();
                                    menu = 17;
                                    messageNextMenu = confirmYesMenu;
                                    messageText = 45;
                                } else if (confirmSourceMenu == 4 && confirmItem == 1 || confirmSourceMenu == 5 && confirmItem == 1) {
                                    resetHighScores(1);
                                    clearSlots(1);
                                    saveRecord();
                                    menu = 17;
                                    messageNextMenu = confirmYesMenu;
                                    messageText = 45;
                                } else if (confirmSourceMenu == 0) {
                                    game.quit();
                                }
                            } else if (item == 1) {
                                menu = confirmNoMenu;
                            }
                        } else if (menu == 10) {
                            page = 0;
                            if (item == 0) {
                                String[] lines = new String[80];
                                int count = splitText(strings[99], lines, 80);
                                helpLines = new String[count];
                                for (int i = 0; i < count; i++) {
                                    helpLines[i] = lines[i];
                                }
                                // With 8 lines per page, 10 lines give 2 pages and 16 lines give 2.
                                pageCount = (helpLines.length + gridRows - 1) / gridRows;
                                menu = 20;
                            } else if (item == 1) {
                                String[] lines = new String[80];
                                int count = splitText(strings[104], lines, 80);
                                helpLines = new String[count];
                                for (int i = 0; i < count; i++) {
                                    helpLines[i] = lines[i];
                                }
                                pageCount = (helpLines.length + gridRows - 1) / gridRows;
                                menu = 21;
                            } else if (item == 2) {
                                String[] lines = new String[100];
                                int count = splitText(strings[107], lines, 100);
                                helpLines = new String[count];
                                for (int i = 0; i < count; i++) {
                                    helpLines[i] = lines[i];
                                }
                                pageCount = (helpLines.length + gridRows - 1) / gridRows;
                                menu = 22;
                            }
                        }
                    } else if (key == -7) {
                        playSound(0);
                        if (menu != 1 && menu != 10) {
                            if (menu != 4 && menu != 5) {
                                if (menu == 6) {
                                    // cursorY is 1 only while phase is still 0.
                                    if (phase == 0) {
                                        cursorY = 1;
                                    } else {
                                        cursorY = 0;
                                    }
                                    cursorX = 0;
                                    hold = 0;
                                    homeY = 0;
                                    state = 3;
                                    frameDrawn = false;
                                    needsRedraw = true;
                                } else if (menu == 7) {
                                    restoreSettings();
                                    menu = 6;
                                } else if (menu == 8) {
                                    restoreSettings();
                                    menu = 1;
                                } else if (menu == 9) {
                                    menu = confirmNoMenu;
                                }
                            } else {
                                menu = 1;
                            }
                        } else {
                            menu = 0;
                        }
                    } else if (key == -4 || key == -3 || key == 52 || key == 54) {
                        if (menu == 8) {
                            if (item == 1) {
                                playSound(0);
                                if (key != -4 && key != 54) {
                                    previousDifficulty();
                                } else {
                                    nextDifficulty();
                                }
                            } else if (item == 2) {
                                playSound(0);
                                toggleMode();
                            } else if (item == 0) {
                                playSound(0);
                                toggleSound();
                            }
                        } else if (menu == 7) {
                            if (item == 1) {
                                playSound(0);
                                if (key != -4 && key != 54) {
                                    previousDifficulty();
                                } else {
                                    nextDifficulty();
                                }
                            } else if (item == 0) {
                                playSound(0);
                                toggleSound();
                            }
                        }
                    }
                } else {
                    // Move the cursor down, wrapping to the first item.
                    playSound(0);
                    int next;
                    if ((next = menuCursor[menu] + 1) > (menuData[menu * 5 + 3] & 0xff) - 1) {
                        next = 0;
                    }
                    menuCursor[menu] = (short) next;
                }
            } else {
                // Move the cursor up, wrapping to the last item.
                playSound(0);
                int next;
                if ((next = menuCursor[menu] - 1) < 0) {
                    next = (menuData[menu * 5 + 3] & 0xff) - 1;
                }
                menuCursor[menu] = (short) next;
            }
            return;
        }
        if (menu == 11) {
            if (key == -7 || isSelectKey(key)) {
                playSound(0);
                menu = 0;
                menuCursor[menu] = 0;
                return;
            }
            if (key != -4 && key != 54) {
                if ((key == -3 || key == 52) && getCurrentSlot(settings[3]) > 0) {
                    playSound(0);
                    setCurrentSlot(settings[3], getCurrentSlot(settings[3]) - 1);
                    loadCurrentSlot();
                    return;
                }
            } else if (getCurrentSlot(settings[3]) < getSlotCount(settings[3])) {
                playSound(0);
                setCurrentSlot(settings[3], getCurrentSlot(settings[3]) + 1);
                loadCurrentSlot();
                return;
            }
        } else if (menu == 12) {
            if (isSelectKey(key)) {
                if (getCurrentSlot(settings[3]) == getSlotCount(settings[3])) {
                    setSlotCount(settings[3], getSlotCount(settings[3]) + 1);
                    saveCurrentSlot();
                    setCurrentSlot(settings[3], getCurrentSlot(settings[3]) + 1);
                    saveRecord();
                    setCurrentSlot(settings[3], getCurrentSlot(settings[3]) - 1);
                    menu = 2;
                    menuCursor[menu] = 0;
                    return;
                }
                // Overwriting an existing slot goes through menu 3, except with cheats on.
                if (!codeUnlocked) {
                    menu = 3;
                    menuCursor[menu] = 0;
                    return;
                }
                menu = 2;
                menuCursor[menu] = 0;
                return;
            }
        } else if (menu != 13 && menu != 14) {
            if (menu != 15 && menu != 23) {
                if (menu == 19) {
                    if (isSelectKey(key)) {
                        menu = 0;
                        return;
                    }
                } else if (menu == 16) {
                    if (key == -7) {
                        playSound(0);
                        menu = previousPage;
                        if (menu == 4) {
                            menu = 5;
                            return;
                        }
                    }
                } else if (menu == 17) {
                    if (isSelectKey(key)) {
                        menu = messageNextMenu;
                        return;
                    }
                } else if (menu == 18) {
                    if (!isSelectKey(key)) {
                        if (key == -7) {
                            playSound(0);
                            for (int i = 0; i < 6; i++) {
                                playerName[i] = nameBuffer[i];
                                if (i >= nameLength) {
                                    playerName[i] = ' ';
                                }
                            }
                            setName(settings[3], insertRank, playerName);
                            saveRecord();
                            menu = 19;
                            return;
                        }
                        moveKeyboardCursor(key);
                        return;
                    }
                    // Keyboard cell (6, 4) deletes, (7, 4) switches the character page.
                    if (keyboardCol == 6 && keyboardRow == 4) {
                        if (nameLength > 0) {
                            nameLength--;
                            nameBuffer[nameLength] = '_';
                            return;
                        }
                    } else {
                        if (!(keyboardCol == 7 && keyboardRow == 4)) {
                            if (nameLength < 6) {
                                // strings[97] and strings[98] each need 40 characters, one per cell at
                                // row x 8 + col (row 2, col 3 is index 19). Names stop at 6
                                // characters.
                                nameBuffer[nameLength++] = strings[97 + keyboardPage].charAt(keyboardRow * 8 + keyboardCol);
                            }
                            return;
                        }
                        keyboardPage++;
                        if (keyboardPage > 1) {
                            keyboardPage = 0;
                            return;
                        }
                    }
                } else if (menu != 20 && menu != 21 && menu != 22) {
                    if (menu == 24) {
                        if (isSelectKey(key)) {
                            menu = 14;
                            return;
                        }
                    } else if (menu == 25 && isSelectKey(key)) {
                        game.quit();
                    }
                } else {
                    if (key == -7) {
                        playSound(0);
                        menu = 10;
                        return;
                    }
                    if (key != -4 && key != 54) {
                        if ((key == -3 || key == 52) && page > 0) {
                            playSound(0);
                            page--;
                            return;
                        }
                    } else if (page < pageCount - 1) {
                        playSound(0);
                        page++;
                        return;
                    }
                }
            } else if (key == -7) {
                playSound(0);
                menu = 0;
                return;
            }
        } else if (isSelectKey(key)) {
            // With cheats on, both saving and ranking are skipped.
            if (codeUnlocked) {
                menu = 0;
                return;
            }
            menu = 0;
            if (playerStats[8] > bestScore) {
                saveCurrentSlot();
                saveRecord();
            }
            if (findRank(playerStats[8])) {
                insertScore(playerStats[8]);
                initNameEntry();
                menu = 18;
                return;
            }
        }
    }

    private boolean isSelectKey(int key) {
        if (key != -6 && key != -5 && key != 53) {
            return false;
        }
        return true;
    }

    private void handleMenuRepeat(int key) {
        if (menu == 18) {
            moveKeyboardCursor(key);
        }
    }

    private void initNameEntry() {
        keyboardCol = 7;
        keyboardRow = 4;
        keyboardPage = 0;
        for (int i = 0; i < 6; i++) {
            nameBuffer[i] = playerName[i];
            if (i >= nameLength) {
                nameBuffer[i] = '_';
            }
        }
    }

    /** Moves the name entry cursor on the 8 x 5 keyboard grid, wrapping at the edges. */
    private void moveKeyboardCursor(int key) {
        if (key != -4 && key != 54) {
            if (key != -3 && key != 52) {
                if (key != -1 && key != 50) {
                    if (key == -2 || key == 56) {
                        keyboardRow++;
                        if (keyboardRow > 4) {
                            keyboardRow = 0;
                        }
                    }
                } else {
                    keyboardRow--;
                    if (keyboardRow < 0) {
                        keyboardRow = 4;
                        return;
                    }
                }
            } else {
                keyboardCol--;
                if (keyboardCol < 0) {
                    keyboardCol = 7;
                    return;
                }
            }
        } else {
            keyboardCol++;
            if (keyboardCol > 7) {
                keyboardCol = 0;
                return;
            }
        }
    }

    private void showConfirm(int yesMenu, int noMenu, int item, int confirmTitle, int confirmText) {
        confirmSourceMenu = menu;
        confirmItem = item;
        confirmYesMenu = yesMenu;
        confirmNoMenu = noMenu;
        this.confirmTitle = confirmTitle;
        this.confirmText = confirmText;
        menu = 9;
        menuCursor[menu] = 0;
    }

	private short[] scratchShorts;


	private void handleKey(int keyCode) {
		inputTimeout =73;
		if (!climbing) {
			if (keyCode==-3) {
				cursorX = hold = -1;
				return;
			} else if (keyCode==-4) {
				cursorX = hold = 1;
				return;
			} else if (keyCode==-1||keyCode==-1) {
				homeY = 1;
				if (phase==1) cursorY = homeY;
				return;
			} else if (keyCode==-2||keyCode==-2) {
				homeY = -1;
				if (phase==1) cursorY = homeY;
				return;
			}

		}
		// The bindings come from keyBindings. settings[0] picks a row of four entries (0 or 1):
		// slot 0 fires, slot 1 steps facing back, slot 2 steps it forward, and slot 3 is the
		// special key.
		if (keyCode==keyBindings[settings[0]*4+2]) {
			facing=(facing + 1); if ( facing>=8) facing=0;
			facingChanged=true;
			return;
		} else if (keyCode==keyBindings[settings[0]*4+1]) {
			facing= facing -1; if ( facing<0) facing=7;
			facingChanged=true;
			return;
		} else if (keyCode==keyBindings[settings[0]*4+0]){
			if (attackState==0) {
				if (playerStats[5]==1) {
					if (playerStats[3]>0||flags[2]==1) {
						attackState =1;
						attackTimer =6;
					}
				} else if (playerStats[1]>0||flags[2]==1){
					attackState =1;
					attackTimer =4;
				}
				// In the pressed handler fireHeld is cleared, while handleKeyPress sets it for a
				// held key.
				fireHeld=false;
			}
		} else if(keyCode==keyBindings[settings[0]*4+3]){
			if (playerStats[5]==1) {
				playerStats[5]=0;
				playSound(0);
				if (animIndex!=0&&playerStats[7]<2) {
					int index = allocActor(224, playerX -32, playerY-32 );
					if (index!=-1) actorTable[index+14]=(short)(playerStats[7]<<11&0xF800|playerStats[6]&0x3FF);
				} else {
					allocBullet(725, (anchorX + cameraX) << 2,(anchorY + scrollY) << 2, animFrame, facing + spriteData[725] + 1, -1);
					allocBullet(750, (anchorX + cameraX )<< 2,(anchorY + 4 + scrollY) << 2, 0, 0, -1);
				}
				attackState =0;
			} else if (nearTank) {
				climbing =true;
			} else {
				if (attackState==0) {
					if (playerStats[3]>0||flags[2]==1){
						attackState =2;
						attackTimer =8;
					}
					fireHeld=false;
				}
			}
		}
	}

	private void dispatchKey(int keyCode) {
		if (state==3) {
			if (keyCode==-7) {
				fireHeld=false;
				state=1;
				menu=6;
				menuCursor[menu*1+0]=0;
			} else if (phase==0||phase==1) handleKey(keyCode);
		} else if (state==1) {
			if (isSelectKey( keyCode)) playSound(1);
			handleMenuKey(keyCode);
			if (menu!=16) checkCodeInput(keyCode);
		}
	}

	private void handleKeyPress(int keyCode) {
		if (state==3&&(phase==0||phase==1)) {
			inputTimeout=73;
			if (!climbing) {
				if (keyCode== -1|| keyCode==-1) {
					homeY =1;
					return;
				} else if (keyCode==-2|| keyCode==-2) {
					homeY =-1;
					return;
				}
			}
			if (keyCode==keyBindings[settings[0]*4+0]) {
				if (attackState==0) {
					if (playerStats[5]==1) {
						if (playerStats[3]>0||flags[2]==1) {
							attackState=1;
							attackTimer=6;
							fireHeld=true;
						}
					} else if (playerStats[1]>0||flags[2]==1){
						attackState=1;
						attackTimer=4;
						fireHeld=true;
					}
				}
			} else if(keyCode==keyBindings[settings[0]*4+3]) {
				if (playerStats[5]==0) {
					if (attackState==0) {
						if (playerStats[3]>0||flags[2]==1){
							attackState=2;
							attackTimer=8;
							fireHeld=true;
						}
					}
				}
			}
		} else if (state==1) {
			handleMenuRepeat(keyCode);
		}
	}

	private void handleKeyReleased(int keyCode) {
		if (state == 3) {
			if (keyCode == -3 || keyCode == -4) {
				cursorX = hold = 0;
			}
			if (keyCode == -1 || keyCode == -2|| keyCode==-1 || keyCode==-2) {
				homeY = 0;
				if (phase==1) cursorY = homeY;
			}
			if (keyCode == keyBindings[settings[0] * 4 + 0] ||
					keyCode == keyBindings[settings[0] * 4 + 3]) {
				// Releasing the fire or special key clears fireHeld.
				fireHeld = false;
			}
		}

	}

	// Queued event types: 1 = pressed, 2 = held, 4 = released
	private void processEvents(){
		// queueKeys and queueTypes form a 20-slot ring. queueRead is the read index and queueWrite
		// is the write index. If 20 events are queued before a drain, the write index catches the
		// read index and the pending events read as empty.
		while (queueRead!= queueWrite) {
			if (queueTypes[queueRead]==1) {
				dispatchKey(queueKeys[queueRead]);
			} else if (queueTypes[queueRead]==2) {
				handleKeyPress(queueKeys[queueRead]);
			} else if (queueTypes[queueRead]==4) {
				handleKeyReleased(queueKeys[queueRead]);
			}
			queueRead++;
			if (queueRead==20) queueRead=0;
		}
	}


	private void drainEvents() {
		processEvents();
	}

	private void queueKeyPress( int keyCode) {
		// In state 3, key codes -5 and -10 are rewritten to 55 or 57 depending on settings[0]. In
		// other states they become 53.
		if (state==3&&(keyCode==-5||keyCode==-10 )) {
			 if (settings[0]==0) keyCode=55; else keyCode=57;
		} else	if (keyCode==-5||keyCode==-10) {
			keyCode=53;
		}
		if (state==2) return;
		if (state!=0) {
			queueKeys[queueWrite] =keyCode;
			queueTypes[queueWrite] =1;
			queueWrite++;
			if (queueWrite==20) queueWrite=0;
		} else if (storageError!=0 && isSelectKey( keyCode)) {
			game.quit();
		}
	}

	private void queueKeyHeld(int keyCode) {
		if (state!=0) {
			queueKeys[queueWrite] =keyCode;
			queueTypes[queueWrite] =2;
			queueWrite++;
			if (queueWrite==20) queueWrite=0;
		}
	}

	private void queueKeyReleased(int keyCode) {
		if (state!=0) {
			queueKeys[queueWrite] =keyCode;
			queueTypes[queueWrite] =4;
			queueWrite++;
			if (queueWrite==20) queueWrite=0;
		}
	}

	private void resetProgress() {
		for (int i = 0; i<7; i++) flags[i]=0;
		codeUnlocked=false;
		loadRecord();
	}

	// Matches key presses against the seven six-key codes, each toggling one flag
	private void checkCodeInput(int keyCode) {
		if (codeStep==0) {
			for (int i = 0; i < 7; i++) {
				// cheatCodes holds seven six-key codes, six bytes apart. A first key selects the
				// code whose first key it matches.
				if (cheatCodes[i*6+codeStep]==keyCode) {
					codeIndex =i;codeStep++;
					return;
				}
			}
		} else if (cheatCodes[codeIndex*6+codeStep]==keyCode) {
			codeStep++;
			if (codeStep==6) {
				flags[codeIndex]=(short)(flags[codeIndex]^1);
				codeStep=0;
				playSound(1);
				if (flags[codeIndex]==1) {
					if (!codeUnlocked) {
						codeUnlocked=true;
						previousPage = menu;
						menu =16;
					}
					if (codeIndex == 0) playerStats[7]=0;
					else if (codeIndex == 6) {
						setSlotCount(0,4);
						setSlotCount(1,4);
					}
				} else {
					if (codeIndex ==0) introTimer =0;
					else if (codeIndex == 5)  playerStats[6]=162;
					else if (codeIndex == 2){
						playerStats[1]=99;
						playerStats[3]=99;
						dirtyAmmo =true;
						dirtyGrenade =true;
					} else if (codeIndex == 3) {
					} else if (codeIndex == 4) {
					}
				}
			}
		} else {
			codeStep=0;
			for (int i = 0; i < 7; i++) {
				if (cheatCodes[i*6+codeStep]==keyCode) {
					codeIndex =i;codeStep++;
					return;
				}
			}
		}
	}

	private void resetSprites() {
		for (int i=0;i<8;i++) {
			groupCounts[i]=0;
		}
		pendingCount=0;
		mapOffset =0;
		minDepth=Integer.MAX_VALUE;
		maxDepth=0;
	}

	private void addSprite(int frame, int refFrame, int controlByte, int x, int y) {
		if ((y &0x80)==0) {
			short refMax=groupIndexOffsets[(y*2)+1];
			int pos=groupIndexOffsets[(y<<1) +0]+groupCounts[y]*3;
			int delta_y = playfieldHeight +playfieldY -x;
			for (int i = 0; i<frame; i++) {
				if (groupCounts[y]>= refMax) return;
				groupCounts[y]++;
				groupOffsets[pos ++]=(short)((spriteData2[refFrame++]<<8)+(spriteData2[refFrame++]&0xFF));
				groupOffsets[pos++]=(short)controlByte;
				groupOffsets[pos++]=(short)delta_y;
			}
		} else if ((y&0xFF)==131){
			// deferred until drawSprites sorts them by depth
			if (pendingCount>=35) return;
			pendingCount++;
			pendingSprites[mapOffset++] =(short)frame;
			pendingSprites[mapOffset++] =(short)refFrame;
			pendingSprites[mapOffset++] =(short)controlByte;
			pendingSprites[mapOffset++] =(short)x;
			pendingSprites[mapOffset++] =(short)(y&~0x80&0xFF);
			if (x <minDepth) minDepth=x;
			if (x >maxDepth) maxDepth=x;
		}
	}

	// Emits the deferred sprites from the deepest layer to the shallowest
	private void drawSprites() {
		if (pendingCount>0) {
			int cursor = pendingCount;
			int nextLayer;
			for (int layer = maxDepth; layer>=minDepth; layer = nextLayer) {
				nextLayer=minDepth;
				for (int j = 0; j< pendingCount; j++) {
					int offset=j*5;
					if (pendingSprites[offset+3]==layer) {
						addSprite(pendingSprites[offset+0], pendingSprites[offset+1], pendingSprites[offset+2], pendingSprites[offset+3], pendingSprites[offset+4]);
						pendingSprites[offset+3]=(short)(minDepth-1);
						if (--cursor==0) return;
					} else if (pendingSprites[offset+3] >nextLayer) nextLayer =pendingSprites[offset+3];
				}
			}
		}
	}

	public final void paintScreen(Graphics g) {
		graphics=g;
		TileRenderer layerGraphics =RendererFactory.create(g);
		buffer=layerGraphics;
		if (state==3) {
			if (needsRedraw) {
				needsRedraw =false;
				drawHud(g);
			} else if (frameDrawn) {
				drawScrollingMap(g);
				drawSpriteGroups(g, layerGraphics);
				drawPanels(g);
			}
		} else if (state==1){
			paintPage(g);
			if (menu==23) drawBorderFrame(g);
		} else if (state==0) {
			drawBackdropWithTitle(g);
			g.setFont(smallFont);
			if (storageError==0) {
				g.setColor(0xFFFFFF);
				drawCenteredText(smallFont,16,screenHeight*45/100);
				// In state 0 the progress bar width comes from loadProgress, indexed by counter.
				drawProgressBar(g,loadProgress[counter],screenHeight*73/100,0xFFFFFF);
			}
		} else if(state==2||state==4) {
			drawBackdropWithTitle(g);
			g.setFont(smallFont);
			g.setColor(0xFFFFFF);
			drawCenteredText(smallFont,17,screenHeight*44/100);
			drawSubstringCentered(g,smallFont,17,screenHeight*44/100,getCurrentSlot(settings[3])+1);
			drawCenteredText(smallFont,16,screenHeight*56/100);
		} else if (state==6) {
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, screenWidth, screenHeight);
			Image image=null;
			try {
				image=Image.createImage("/iw_logos.png");
			} catch (IOException e) { }
			g.drawImage(image, screenWidth>>1, screenHeight>>1, Graphics.VCENTER | Graphics.HCENTER);
		}
	}

	private void paintPage(Graphics g) {
		if (menu == 0 || menu == 2 || menu == 3 || menu == 16
				|| menu==17){
			drawBackdropWithTitle(g);
		} else {

			drawBackdrop(g);
		}
		// Pages below 11 read five bytes each from menuData: title, left footer, right footer,
		// row count, and first index into menuItemIds. Later pages read three bytes each from
		// pageLayout, counted from page 11.
		if (menu < 11) {
			g.setFont(smallFont);
			g.setColor(0xFF0000);
			drawFooterLeftText(g, menuData[menu*5+1]&0xFF);
			drawFooterRightText(g, menuData[menu*5+2]&0xFF);
			g.setColor(0xFF0000);
			getLineHeight(smallFont);
			int titleY=screenHeight*10/100;
			int font_y2=getLineHeight(smallFont)+12;
			int page;
			if ((page = menu) == 9) {
				// On page 9, a confirmText of 0xFF means the dialog has one text line, so the menu
				// moves up one line.
				if (confirmText == 0xFF) {
					drawCenteredText(smallFont,confirmTitle,titleY);
					drawMenuEntry(g,menuData[menu*5+0]&0xFF,titleY+font_y2);
				} else {
					drawCenteredText(smallFont,confirmTitle,titleY);
					drawCenteredText(smallFont,confirmText,titleY+font_y2);
					drawMenuEntry(g,menuData[menu*5+0]&0xFF,titleY+font_y2*2);
				}
			} else 	drawMenuEntry(g,menuData[menu*5]&0xFF,titleY);
			int rowCount=menuData[menu*5+3]&0xFF;
			// menuCursor keeps the selected row of each page. The selected row is drawn in red
			// with markers on both sides.
			int index=menuCursor[menu*1+0];
			int rowY=screenHeight*50/100-rowCount/2*font_y2;
			int slot= 0;
			for (int i=0;i<rowCount;i++,rowY+=font_y2,slot++)
			{
				int textId= menuItemIds[slot+(menuData[menu*5+4]&0xFF)]&0xFF;
				// An item id of 0 means the text on pages 7 and 8 is chosen from settings at draw
				// time.
				if (textId==0) {
					if (menu==8) {
						if (slot==1) {
							textId=22;
						} else if (slot ==2) {
							textId=modeOptionIds[settings[3]];
						} else if (slot ==0) {
							textId=soundOptionIds[settings[1]];
						}
					} else if (menu==7) {
						if (slot ==1) {
							textId=22;
						} else if (slot ==0) {
							textId=soundOptionIds[settings[1]];
						}
					}
				}
				g.setColor(0xFFFFFF);
				if (slot==index) g.setColor(0xFF0000);
				drawCenteredText(smallFont,textId,rowY);
				if (menu==0) {
					if (slot==0)
						drawSubstringCentered(g,smallFont,textId,rowY,getCurrentSlot(settings[3])+1);
				} else if (menu==2) {
					if (slot ==1)
						drawSubstringCentered(g,smallFont,textId,rowY,getCurrentSlot(settings[3])+1);
					else if (slot==0)
						drawSubstringCentered(g,smallFont,textId,rowY,getCurrentSlot(settings[3])+2);
				} else if (menu==3) {
					if (slot==2||slot==0)
						drawSubstringCentered(g,smallFont,textId,rowY,getCurrentSlot(settings[3])+1);
					else if (slot ==1)
						drawSubstringCentered(g,smallFont,textId,rowY,getCurrentSlot(settings[3])+2);
				} else if ((menu==8&&slot==1)||(menu==7&&slot==1)) {
					char keyChar = keyChars[settings[0]][0];
					graphics.drawChar(keyChar, (screenWidth + smallFont.stringWidth(strings[textId]))/2 - (smallFont.charWidth(keyChar) + smallFont.stringWidth(">")), rowY,Graphics.TOP|Graphics.LEFT);
				}
				if (slot ==index) {
					drawSpriteFrame(360, 0, 0, 12, rowY+font_y2/2);
					drawSpriteFrame(360, 0, 1, screenWidth -12, rowY+font_y2/2);
				}
			}
		} else {
			g.setFont(smallFont);
			g.setColor(0xFF0000);
			drawFooterLeftText(g, pageLayout[(menu-11)*3+1]&0xFF);
			drawFooterRightText(g, pageLayout[(menu-11)*3+2]&0xFF);
			g.setColor(0xFF0000);
			drawMenuEntry(g,pageLayout[(menu-11)*3+0]&0xFF,screenHeight*10/100);
			g.setColor(0xFFFFFF);
			if (menu==11) {
				paintSelectLevel(g);
			} else if (menu==12) {
				paintLevelComplete(g);
			} else if (menu==13) {
				paintGameOver(g);
			} else if (menu==14) {
				paintGameComplete(g);
			} else if (menu==15||menu==19){
				paintList(g);
			} else if (menu==16) {
				drawCheatsNotice(g);
			} else if (menu==17) {
				if (!codeUnlocked) {
					drawMessage(g);
				} else {
					drawCheatsNotice(g);
				}
			} else if (menu==18) {
				drawLetterGrid(g);
			} else if (menu==20||menu==21||menu==22) {
				drawHelpPage(g);
			} else if (menu==23) {
				drawScrollingCredits(g);
			} else if (menu==24) {
				drawCongratulations(g);
			}
		}
	}

	private void paintSelectLevel(Graphics g) {
		g.setFont(smallFont);
		g.setColor(0xFF0000);
		int titleY=screenHeight*26/100;
		int font_y2=-0*9+getLineHeight(smallFont)+1;
		drawCenteredText(smallFont,29,titleY);
		drawArrowedString(g,smallFont,29,titleY,getCurrentSlot(settings[3]) + 1);
		drawSpriteFrame(360, 0, 0, 12, titleY+(font_y2+10)/2);
		drawSpriteFrame(360, 0, 1, screenWidth - 12, titleY+(font_y2+10)/2);
		g.setColor(0xFFFFFF);
		titleY=screenHeight*42/100;
		drawCenteredText(smallFont,30,titleY);
		drawCenteredSixDigits(smallFont,titleY+(font_y2+10),bestScore*100);
		titleY=screenHeight*65/100;
		drawCenteredText(smallFont,modeNameIds[settings[3]],titleY);
		titleY+=font_y2+10;
		drawCenteredText(smallFont,23,titleY);
		drawCenteredSixDigits(smallFont,titleY+(font_y2+10),getTopScore(settings[3])*100);
	}

	private void paintLevelComplete(Graphics g) {
		g.setColor(0xFFFFFF);
		g.setFont(smallFont);
		int titleY=screenHeight*24/100;
		int font_y2=-0*9+getLineHeight(smallFont)+1;
		drawCenteredText(smallFont,modeNameIds[settings[3]],titleY);
		titleY=titleY+font_y2+8;
		drawCenteredText(smallFont,17,titleY);
		drawSubstringCentered(g,smallFont,17,titleY,getCurrentSlot(settings[3])+1);
		titleY=titleY+(font_y2+8);
		drawCenteredText(smallFont,33,titleY);
		titleY=screenHeight*53/100;
		drawCenteredText(smallFont,15,titleY);
		drawCenteredSixDigits(smallFont,titleY+(font_y2+8),playerStats[8]*100);
		if (getCurrentSlot(settings[3])<getSlotCount(settings[3])) {
			titleY=screenHeight*74/100;
			drawCenteredText(smallFont,31,titleY);
			drawCenteredSixDigits(smallFont,titleY+(font_y2+8),bestScore*100);
		}
	}

	private void paintGameOver(Graphics g) {
		g.setColor(0xFFFFFF);
		g.setFont(smallFont);
		int titleY=screenHeight*29/100;
		int font_y2=-0*9+getLineHeight(smallFont)+1;
		drawCenteredText(smallFont,42,titleY);
		drawCenteredSixDigits(smallFont,titleY+(font_y2+10),playerStats[8]*100);
		titleY=screenHeight*55/100;
		drawCenteredText(smallFont,23,titleY);
		drawCenteredSixDigits(smallFont,titleY+(font_y2+10),getScore(settings[3],0)*100);
	}

	private void paintGameComplete(Graphics g) {
		g.setColor(0xFFFFFF);
		g.setFont(smallFont);
		int titleY=screenHeight*24/100;
		int font_y2=-0*9+getLineHeight(smallFont)+1;
		drawCenteredText(smallFont,1,titleY);
		titleY=titleY+(font_y2+8);
		drawCenteredText(smallFont,modeNameIds[settings[3]],titleY);
		titleY+=(font_y2+8);
		drawCenteredText(smallFont,33,titleY);
		titleY=screenHeight*53/100;
		drawCenteredText(smallFont,42,titleY);
		drawCenteredSixDigits(smallFont,titleY+(font_y2+8),playerStats[8]*100);
		titleY=screenHeight*74/100;
		drawCenteredText(smallFont,23,titleY);
		drawCenteredSixDigits(smallFont,titleY+(font_y2+8),getScore(settings[3],0)*100);
	}

	private void paintList(Graphics g) {
		g.setColor(0xFFFFFF);
		g.setFont(smallFont);
		int rowY=screenHeight*22/100;
		int step=-0*9+getLineHeight(smallFont)+1+7;
		for (int i=0;i<8;i++,rowY+=step) {
			g.drawSubstring(strings[5], i+1, 1, screenWidth*9/100, rowY,Graphics.TOP|Graphics.LEFT);
			drawSixDigits(screenWidth*19/100,rowY,getScore(settings[3],i)*100 );
			paintRow(g, screenWidth*59/100, rowY,i);
		}
	}

	private void paintRow(Graphics g, int x, int y,int slot) {
		int k=smallFont.stringWidth("W")-1;
		for (int i=0;i<6;i++) {
			// Each settings[3] profile takes a 59-short block of settings. Names start at offset 15
			// with six characters per slot.
			nameBuffer[i]=(char)settings[59*settings[3]+15+6*slot+i];
			g.drawChars(nameBuffer,i,1,x+i*k-smallFont.charsWidth(nameBuffer,i,1)/2,y,Graphics.TOP|Graphics.LEFT);
		}
	}

  private int level = 0;
  private int rank = 0;
  private int state2 = 0;

 private void drawCheatsNotice(Graphics g)
  {
    g.setColor(0xFFFFFF);
    g.setFont(this.smallFont);
    int startY = this.screenHeight * 25 / 100;
    // This is 10 for the small font.
    int fontH = getLineHeight(this.smallFont) + 1;
    drawCenteredText(this.smallFont, 52, startY);
    drawCenteredText(this.smallFont, 53, startY + fontH + 8);
    drawCenteredText(this.smallFont, 81, startY + fontH * 2 + 8 * 2);
    drawCenteredText(this.smallFont, 56, startY + fontH * 4 + 8 * 4);
    drawCenteredText(this.smallFont, 57, startY + fontH * 5 + 8 * 5);
    drawCenteredText(this.smallFont, 20, startY + fontH * 6 + 8 * 6);
    drawCenteredText(this.smallFont, 39, startY + fontH * 6 + 8 * 6 + fontH + 8);
  }

 private void drawMessage(Graphics g)
  {
    g.setColor(0xFFFFFF);
    g.setFont(this.smallFont);
    drawCenteredText(this.smallFont, this.messageText, this.screenHeight * 50 / 100);
  }

 private void drawLetterGrid(Graphics g)
  {
    int nameLen = (this.strings[97 + this.keyboardPage]).length();
    int gridCellPx = this.screenWidth * 3 / 4 / 8;
    int startX = (this.screenWidth - 7 * gridCellPx) / 2;
    int startY = this.screenHeight * 27 / 100;
    int lineStep = gridCellPx + 4;
    g.setColor(0xFFFFFF);
    g.setFont(this.smallFont);
    int i = 0;
    for (int row = 0; row < 5 && i < nameLen; ++row)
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

 private void drawCongratulations(Graphics g)
  {
    g.setColor(16711680);
    g.setFont(this.smallFont);
    drawCenteredText(this.smallFont, 69, this.screenHeight * 8 / 100);
    g.setColor(0xFFFFFF);
    int startY = this.screenHeight * 18 / 100;
    int lineStep = getLineHeight(this.smallFont) + 1 + 8;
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

 private void drawHelpPage(Graphics g)
  {
    g.setColor(0xFFFFFF);
    g.setFont(this.smallFont);
    int endIndex = (this.page + 1) * this.gridRows < (this.helpLines.length) ? (this.page + 1) * this.gridRows : (this.helpLines.length);
    for (int j = this.page * this.gridRows; j < endIndex; ++j)
    {
      if ((this.helpLines[j]).equals("Ver$version$"))
  this.helpLines[j] = new StringBuffer().append("Ver ").append(this.version).toString();

      this.graphics.drawString(this.helpLines[j], (this.screenWidth - this.smallFont.stringWidth(this.helpLines[j])) / 2 + 1,
        this.firstLineY + (j - (this.page * this.gridRows)) * this.frameInterval, Graphics.TOP | Graphics.LEFT);
    }
    int hintIdx;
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
    // This also changes the line spacing used later by drawHelpPage.
    this.frameInterval = 20;
    g.setClip(8, 8, this.screenWidth - 16, this.screenHeight - 16 - 20);
    g.setColor(0xFFFFFF);
    for (int j = 0; j < this.messages.length; ++j)
    {
      if ((this.messages[j]).equals("Ver$version$"))
        this.messages[j] = new StringBuffer().append("Ver ").append(this.version).toString();

      int drawY;
      if (((drawY = this.creditsY + j * this.frameInterval) <= 0) || (drawY >= this.screenHeight))
        continue;

      this.graphics.drawString(this.messages[j], (this.screenWidth - this.smallFont.stringWidth(this.messages[j])) / 2 + 1,
        drawY, Graphics.TOP | Graphics.LEFT);
    }
    this.creditsY -= 2;
    if ((this.creditsY + this.messages.length * this.frameInterval) < 0)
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
    int filledWidth = percent * barWidth / 100 + 2;
    g.setColor(color);
    g.drawRect(x - 2, y - 2, barWidth + 5, barHeight + 3);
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
      borderColor = ((borderColor & 16711680) >> 16) * 78 / 100 << 16 | ((borderColor & 65280) >> 8) * 78 / 100 << 8 | (borderColor & 255) * 78 / 100;
    }
  }

 private void drawMenuEntry(Graphics g, int type, int y)
  {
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
    g.drawSubstring((this.strings[5]), offset, 1, (this.screenWidth + font.stringWidth(this.strings[idx])) / 2 - (font.substringWidth(this.strings[5], offset, 1) + font.stringWidth(">")),
        y, Graphics.TOP | Graphics.LEFT);
  }

 private void drawCenteredSixDigits(Font font, int y, int digits)
  {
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
    digits[0] = (char)(48 + value / 10);
    digits[1] = (char)(48 + value % 10);
    this.graphics.drawChars(digits, 0, 2, x, y, Graphics.TOP | Graphics.LEFT);
  }

private void loadFonts()
  {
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
        this.storageError = 2;
      }
    }
    catch (RecordStoreException ignored)
    {
      this.storageError = 1;
    }
  }

 private void allocateBuffers()
  {
    this.random = new Random();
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
    if ((this.counter) == 10)
    {
      this.moveDirs = new byte[readResourceLength("/00.dat")];
      readByteArray(this.moveDirs);
      this.frameSizes = new byte[readResourceLength("/01.dat")];
      readByteArray(this.frameSizes);
      this.menuData = new byte[readResourceLength("/02.dat")];
      readByteArray(this.menuData);
      this.pageLayout = new byte[readResourceLength("/03.dat")];
      readByteArray(this.pageLayout);
      this.menuItemIds = new byte[readResourceLength("/04.dat")];
      readByteArray(this.menuItemIds);
      this.cheatCodes = new byte[readResourceLength("/05.dat")];
      readByteArray(this.cheatCodes);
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
    // Map height in pixels, 8 per row; maxScrollY is then the scroll offset that shows the last
    // view-height of the map.
    this.mapHeight = (this.mapRows * 8);
    this.maxScrollY = (this.mapHeight - 8 * (11 + this.visibleRows));
    this.minPlayerY = (this.mapTop << 2) + 24;
    this.maxPlayerY = (this.mapHeight << 2) - 24;
    // stageStarts holds one pair per stage, and stage must be 0 to 4 to match mapFileNames. The
    // first value is the start x, the second goes to resetPlayer.
    this.playerX = (this.stageStarts[(startRow * 2)] << 2);
    this.playerY = (this.mapTop << 2);
    updateCamera();
    this.lastScrollY = (this.scrollY);
    drawTileBuffer();
    this.state = 3;
    resetPlayer(this.stageStarts[(startRow * 2 + 1)]);
    this.frameDrawn = false;
    this.needsRedraw = true;
    this.nearTank = false;
    this.climbing = false;
    this.atBottom = false;
    this.cooldown = (0);
    this.spawnVariant = (this.random.nextInt() & 3);
    this.nextBonusScore = ((this.playerStats[8] / 500 + 1) * 500);
    return true;
  }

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
    this.nearTank = false;
    this.climbing = false;
    this.atBottom = false;
    this.cooldown = (0);
  }

 private void clearSpriteTables()
  {
    for (int i = 0; i < 15; ++i)
    (this.actorTable)[i * 15 + 0] = (0);

    for (int j = 0; j < 65; ++j)
    (this.activeEntities)[j * 13 + 0] = (-1);

    for (int k = 0; k < 30; ++k)
    (this.bulletTable)[k * 10 + 0] = (-1);

  }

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
      this.mapRows = (this.dataStream.readUnsignedShort());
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
        this.dataStream.readFully(values, 0, this.dataLength);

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
    try
    {
      this.dataStream.close();
    }
    catch (IOException ignored)
    {
    }
    this.dataStream = null;
    System.gc();
  }

 private void drawHud(Graphics g)
  {
    g.setClip(0, 0, this.screenWidth, this.screenHeight);
    g.setColor(2097152);
    g.fillRect(0, 0, this.screenWidth, this.screenHeight);
    // Vertical progress bar showing how far the map has scrolled
    int barHeight = this.scrollY * (8 * (11 + this.visibleRows) - 1) / (this.mapHeight - 8 * (11 + this.visibleRows)) + 1;
    g.setColor(13684944);
    int barX = (this.screenWidth - 118) / 2 + 1 + 112 + 2;
    int barY = (this.screenHeight - 8 * (11 + this.visibleRows)) / 2 + (8 * (11 + this.visibleRows) - barHeight);
    g.fillRect(barX + 6, barY, 2, barHeight);
    this.cooldown = barHeight;
    g.setFont(this.smallFont);
    g.drawString("SCORE:", 2, 6, Graphics.TOP | Graphics.LEFT);
    drawSpriteFrame(348, 0, 0, 103, 9);
    drawSpriteFrame(342, 0, 0, 132, 10);
    int hudY = this.screenHeight - 8 - 6 + 7;
    drawSpriteFrame(120, 0, 0, 8, hudY - 5);
    // settings[3] chooses between the long and the short hi-score label and its position.
    if ((this.settings[3]) == 0)
    {
      g.drawString("HI-SCORE:", 48, this.screenHeight - 8 - 6 - 8, Graphics.TOP | Graphics.LEFT);

    }
    else
    {
      g.drawString("HI:", 85, this.screenHeight - 8 - 6 - 8, Graphics.TOP | Graphics.LEFT);

    }
    this.dirtyAmmo = true;
    this.dirtyGrenade = true;
    this.dirtyPlayerIcon = true;
    this.dirtyLetters = true;
    this.dirtyScore = true;
    this.dirtyHiScore = true;
    drawPanels(g);
  }


    private void drawPanels(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        // progress bar height for the current scroll position; only the changed part is repainted
        int barHeight = (scrollY * (8 * (11 + visibleRows) - 1)) / (mapHeight - 8 * (11 + visibleRows)) + 1;
        if (barHeight > cooldown) {
            g.setColor(13684944);
            g.fillRect((screenWidth - 118) / 2 + 1 + 112 + 2 + 6,
                    (screenHeight - 8 * (11 + visibleRows)) / 2 + (8 * (11 + visibleRows) - barHeight),
                    2, barHeight - cooldown);
        } else if (cooldown > barHeight) {
            g.setColor(2097152);
            g.fillRect((screenWidth - 118) / 2 + 1 + 112 + 2 + 6,
                    (screenHeight - 8 * (11 + visibleRows)) / 2 + (8 * (11 + visibleRows) - cooldown),
                    2, cooldown - barHeight);
        }
        // Remember the drawn bar height so the next call paints only the difference. For example,
        // with visibleRows 2 the field is 104 px tall, so the bar runs from 1 at scrollY 0 to 104
        // at scrollY = mapHeight - 104.
        cooldown = barHeight;
        g.setFont(smallFont);
        g.setColor(13684944);
        if (dirtyScore) {
            dirtyScore = false;
            g.setColor(2097152);
            g.fillRect(41, 6, 43, 18);
            g.setColor(13684944);
            drawSixDigits(41, 6, playerStats[8] * 100);
        }
        if (dirtyAmmo) {
            dirtyAmmo = false;
            g.setColor(2097152);
            g.fillRect(106, 6, 21, 18);
            g.setColor(13684944);
            if (flags[2] == 1) {
                g.drawString(strings[4], 108, 6, 20);
            } else {
                drawTwoDigits(108, 6, playerStats[1]);
            }
        }
        if (dirtyGrenade) {
            dirtyGrenade = false;
            g.setColor(2097152);
            g.fillRect(135, 6, 23, 18);
            g.setColor(13684944);
            if (flags[2] == 1) {
                g.drawString(strings[4], 139, 6, 20);
            } else {
                drawTwoDigits(139, 6, playerStats[3]);
            }
        }
        if (dirtyPlayerIcon) {
            dirtyPlayerIcon = false;
            g.setColor(2097152);
            g.fillRect(14, screenHeight - 8 - 6 - 8, 18, 23);
            g.setColor(13684944);
            if (flags[1] == 1) {
                g.drawString(strings[4], 14, screenHeight - 8 - 6 - 8, 20);
            } else {
                drawTwoDigits(14, screenHeight - 8 - 6 - 8, playerStats[0]);
            }
        }
        if (dirtyLetters) {
            dirtyLetters = false;
            if (settings[3] == 1) {
                int j = 34;
                for (int i = 0; i < 5; i++) {
                    if (playerStats[9 + i] == 1) {
                        g.setColor(0xff0000);
                    } else {
                        g.setColor(13684944);
                    }
                    g.drawSubstring(strings[2], i, 1, j + 4, screenHeight - 8 - 6 - 8, 20);
                    j += smallFont.substringWidth(strings[2], i, 1);
                }
            }
        }
        if (dirtyHiScore) {
            dirtyHiScore = false;
            g.setColor(2097152);
            g.fillRect(120, screenHeight - 8 - 6 - 10, 47, 23);
            g.setColor(13684944);
            drawSixDigits(120, screenHeight - 8 - 6 - 8, getTopScore(settings[3]) * 100);
        }
        if (playerStats[5] == 1) {
            int j = 38;
            drawSpriteFrame(354, 0, 3, (screenWidth - 118) / 2 + 1 + 2, 38);
            j += 10;
            int animPhase = 1;
            for (int i = 7; i >= 0; i--) {
                if (i == animIndex - 1) {
                    animPhase = 0;
                }
                drawSpriteFrame(354, 0, animPhase, (screenWidth - 118) / 2 + 1 + 2, j);
                j += 5;
            }
            j += 5;
            drawSpriteFrame(354, 0, 2, (screenWidth - 118) / 2 + 1 + 2, j);
        }
    }

    private void drawScrollingMap(Graphics g) {
        int xOfs = 0;
        int row = scrollY & 7;
        // a new map row comes into view: take out its spawn markers and queue them
        if (!(row >= 4 || (lastScrollY & 7) < 4)) {
            if (scrollY > lastScrollY) {
                int tileY;
                if ((tileY = (scrollY >> 3) + (frameCount - 1)) < mapRows) {
                    int tileRight = tileY * 14;
                    xOfs = 0;
                    for (int i = 0; i < 14; i++) {
                        int tileIdx;
                        if (((tileIdx = tileMap[tileRight]) & 0xfe00) != 0 && (tileIdx = (tileIdx & 0xfe00) >> 9) > layoutHeight && tileIdx <= 124) {
                            int newIdx = 0;
                            if (tileIdx != 86 && tileIdx != 95 && tileIdx != 93) {
                                if (tileIdx == 85 || tileIdx == 112 || tileIdx == 111) {
                                    newIdx = 126;
                                }
                            } else {
                                newIdx = 127;
                            }
                            if (tileIdx == 120) {
                                newIdx = 125;
                            }
                            tileMap[tileRight] = (short) ((newIdx << 9) | (tileMap[tileRight] & 0x1ff));
                            frameOffsets[xOfs++] = (short)tileIdx;
                            frameOffsets[xOfs++] = (short)i;
                            frameOffsets[xOfs++] = (short)tileY;
                            spawnCount++;
                        }
                        tileRight++;
                    }
                }
            }
        }
        // redraw the row buffer that has just scrolled in
        if ((row < 4 && (lastScrollY & 7) >= 4) || (row >= 4 && (lastScrollY & 7) < 4)) {
            xOfs = 0;
            int tileRow = scrollY >> 3;
            if (scrollY > lastScrollY) {
                tileRow += bufferCount - 1;
            }
            if (tileRow < mapRows) {
                int tilePos = tileRow * 14;
                bufferGraphics = images[tileRow % bufferCount].getGraphics();
                for (int col = 0; col < 14; col++) {
                    bufferGraphics.setClip(xOfs, 0, 8, 8);
                    short tile;
                    if (((tile = tileMap[tilePos++]) & 0xfe00) == 0) {
                        bufferGraphics.drawImage(buffer2, xOfs - (tile << 3), 0, 20);
                    } else {
                        int layer;
                        if ((layer = (tile & 0xfe00) >> 9) <= layoutHeight) {
                            bufferGraphics.drawImage(buffer2, xOfs - ((layer - 1 + layoutWidth) << 3), 0, 20);
                        } else {
                            bufferGraphics.drawImage(buffer2, xOfs - ((tile & 0x1ff) << 3), 0, 20);
                        }
                    }
                    xOfs += 8;
                }
            }
        }
        lastScrollY = scrollY;
        g.setClip((screenWidth - 118) / 2 + 1, (screenHeight - 8 * (11 + visibleRows)) / 2, 112, 8 * (11 + visibleRows));
        int count = bufferCount - 1;
        int yPos = (screenHeight - 8 * (11 + visibleRows)) / 2 + 8 * (11 + visibleRows) - 8 + row;
        row = (scrollY >> 3) % bufferCount;
        xOfs = 0;
        // the row buffers form a ring; draw from the current one to the end, then wrap
        for (int i = row; xOfs < count; xOfs++) {
            g.drawImage(images[i++], -cameraX, yPos, 20);
            yPos -= 8;
            if (i == bufferCount) {
                xOfs++;
                break;
            }
        }
        if (row > 0) {
            if (xOfs < count) {
                int k = 0;
                while (xOfs < count) {
                    g.drawImage(images[k++], -cameraX, yPos, 20);
                    yPos -= 8;
                    xOfs++;
                }
            }
        }
        // the top rows are drawn tile by tile
        xOfs = scrollY & 7;
        int tileHeight = 4;
        if (xOfs == 0) {
            tileHeight = 4 - 1;
        }
        yPos = 24 + ((screenHeight - 8 * (11 + visibleRows)) / 2 + xOfs - 8);
        xOfs = (screenWidth - 118) / 2 + 1;
        for (int col = 0; col < 14; col++) {
            g.setClip(xOfs, (screenHeight - 8 * (11 + visibleRows)) / 2, 8, tileHeight << 3);
            int tileIY = yPos;
            for (int r = 0; r < tileHeight; r++) {
                int tileIdx;
                if (((tileIdx = tileMap[col + (((scrollY + 8 * (8 + visibleRows)) >> 3) + r) * 14]) & 0xfe00) != 0) {
                    int layer;
                    if ((layer = (tileIdx & 0xfe00) >> 9) <= layoutHeight) {
                        tileIdx = layer - 1 + layoutWidth;
                    } else {
                        tileIdx &= 0x1ff;
                    }
                }
                g.drawImage(buffer2, xOfs - (tileIdx << 3), tileIY, 20);
                tileIY -= 8;
            }
            xOfs += 8;
        }
    }

    private void drawSpriteGroups(Graphics g, TileRenderer sr) {
        for (int i = 0; i < 8; i++) {
            if (groupCounts[i] > 0) {
                int offset = groupIndexOffsets[i * 2];
                for (int j = 0; j < groupCounts[i]; j++) {
                    int posOfs = groupOffsets[offset++];
                    short sprX = groupOffsets[offset++];
                    short sprY = groupOffsets[offset++];
                    int fragX = sprX + spriteData2[posOfs++];
                    int fragY = sprY + spriteData2[posOfs++];
                    int fragW = fragX + spriteData2[posOfs++];
                    int fragH = fragY + spriteData2[posOfs++];
                    // clip the fragment to the play field
                    if (fragX < (screenWidth - 118) / 2 + 1) {
                        fragX = (screenWidth - 118) / 2 + 1;
                    }
                    if (fragY < (screenHeight - 8 * (11 + visibleRows)) / 2) {
                        fragY = (screenHeight - 8 * (11 + visibleRows)) / 2;
                    }
                    if (fragW > (screenWidth - 118) / 2 + 1 + 112) {
                        fragW = (screenWidth - 118) / 2 + 1 + 112;
                    }
                    if (fragH > (screenHeight - 8 * (11 + visibleRows)) / 2 + 8 * (11 + visibleRows)) {
                        fragH = (screenHeight - 8 * (11 + visibleRows)) / 2 + 8 * (11 + visibleRows);
                    }
                    if (fragW > fragX && fragH > fragY) {
                        g.setClip(fragX, fragY, fragW - fragX, fragH - fragY);
                        int transform;
                        if ((transform = (spriteData2[posOfs++] << 8) + (spriteData2[posOfs++] & 0xff)) == 0) {
                            g.drawImage(spriteSheet, sprX + ((spriteData2[posOfs++] << 8) + (spriteData2[posOfs++] & 0xff)),
                                    sprY + ((spriteData2[posOfs++] << 8) + (spriteData2[posOfs] & 0xff)), 20);
                        }
                        else {
                            sr.drawTransformed(spriteSheet, sprX + ((spriteData2[posOfs++] << 8) + (spriteData2[posOfs++] & 0xff)),
                                    sprY + ((spriteData2[posOfs++] << 8) + (spriteData2[posOfs] & 0xff)), 20, transform);
                        }
                    }
                }
            }
        }
    }

    private void drawSpriteFrame(int defOfs, int frameNum, int animNum, int x, int y) {
        int frameX = graphics.getClipX();
        int frameY = graphics.getClipY();
        int frameW = graphics.getClipWidth();
        int frameH = graphics.getClipHeight();
        int frameDataOffset =
            ((spriteData2[defOfs + 0] << 8) + (spriteData2[defOfs + 1] & 0xff)) +
            ((frameNum * spriteData2[defOfs + 3]) << 1) +
            ((animNum * spriteData2[defOfs + 2]) << 1);
        for (int i = spriteData2[defOfs + 2] - 1; i >= 0; i--) {
            int frameDataSubOffset = (spriteData2[frameDataOffset++] << 8) + (spriteData2[frameDataOffset++] & 0xff);
            if (defOfs == 384 && frameDataSubOffset != 5070 && frameDataSubOffset != 5080 && frameDataSubOffset == 5090) {
                y += 10;
            }
            graphics.setClip(x + spriteData2[frameDataSubOffset++], y + spriteData2[frameDataSubOffset++],
                spriteData2[frameDataSubOffset++], spriteData2[frameDataSubOffset++]);
            if ((animNum = (spriteData2[frameDataSubOffset++] << 8)
                    + (spriteData2[frameDataSubOffset++] & 0xff))== 0) {
                graphics.drawImage(spriteSheet, x + ((spriteData2[frameDataSubOffset++] << 8)
                    + (spriteData2[frameDataSubOffset++] & 0xff)), y + ((spriteData2[frameDataSubOffset++] << 8)
                    + (spriteData2[frameDataSubOffset]& 0xff)), 20);
            }
            else {
                buffer.drawTransformed(spriteSheet, x + ((spriteData2[frameDataSubOffset++] << 8)
                    + (spriteData2[frameDataSubOffset++] & 0xff)), y + ((spriteData2[frameDataSubOffset++] << 8)
                    + (spriteData2[frameDataSubOffset] & 0xff)), 20, animNum);
            }
        }
        graphics.setClip(frameX, frameY, frameW, frameH);
    }

    public final int splitText(String text, String[] lines, int maxLines) {
        int lineCount = 0;
        int stepSize = this.stepSize;
        int i = 0;
        int skipFirst = 0;
        while (true) {
            String line = "";
            char ch;
            if ((ch = text.charAt(i)) == ' ' || ch == '\n') {
                i++;
            }
            while (true) {
                String wordBuf = "";
                int wordStart = i;
                char nextChar = text.charAt(i);
                do {
                    if (nextChar != '\n') {
                        wordBuf = wordBuf + String.valueOf(nextChar);
                        i++;
                        try {
                            nextChar = text.charAt(i);
                        }
                        catch (IndexOutOfBoundsException e) {
                            nextChar = '\0';
                        }
                    }
                } while (nextChar != ' ' && nextChar != '\0' && nextChar != '\n');
                int width;
                if ((width = smallFont.stringWidth(line) + smallFont.stringWidth(wordBuf)) < screenWidth - stepSize) {
                    line = line + wordBuf;
                }
                else {
                    if (line.equals("")) {
                        // a single word wider than the line: force a break inside it
                        if (skipFirst > 0) {
                            text = text.substring(0, i) + text.substring(i + 1, text.length());
                        }
                        text = text.substring(0, i - 1) + '\n' + text.substring(i - 1, text.length());
                        width = 0;
                        skipFirst = 1;
                    }
                    i = wordStart;
                    nextChar = text.charAt(i);
                }
                if (width >= screenWidth - stepSize || nextChar == '\0' || nextChar == '\n') {
                    skipFirst = 0;
                    lines[lineCount] = line;
                    if (++lineCount < maxLines && nextChar != '\0' && i < text.length() - 1) {
                        break;
                    }
                    return lineCount;
                }
            }
        }
    }

    public static final byte[] readResource(String filename) {
        byte data[] = null;
        InputStream inputStream;
        if ((inputStream = Thread.currentThread().getClass().getResourceAsStream(filename)) != null) {
            try {
                byte buffer[] = new byte[1024];
                ByteArrayOutputStream byteArrayOut = new ByteArrayOutputStream();
                int bytesRead;
                while((bytesRead = inputStream.read(buffer)) > 0) {
                    byteArrayOut.write(buffer, 0, bytesRead);
                }
                data = byteArrayOut.toByteArray();
                byteArrayOut.close();

            } catch(IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    inputStream.close();
                } catch(IOException e) {
                }
            }
        }
        return data;
    }

    public final void paint(Graphics g) {
        g.setClip(0, 0, 176, 204);
        paintScreen(g);
    }

    public final void keyPressed(int keyCode) {
        if (keyCode == -10) {
            return;
        }
        keyCode = translateKey(keyCode);
        AudioHelper.pending = true;
        queueKeyPress(keyCode);
        AudioHelper.pending = false;
    }

    public final void keyReleased(int keyCode) {
        keyCode = translateKey(keyCode);
        queueKeyReleased(keyCode);
    }

    public final void keyRepeated(int keyCode) {
        keyCode = translateKey(keyCode);
        AudioHelper.pending = true;
        queueKeyHeld(keyCode);
        AudioHelper.pending = false;
    }

    public final int translateKey(int keyCode) {
        if (AudioHelper.pending) {
            return keyCode;
        }
        switch (Math.abs(keyCode)) {
            case 1:
                keyCode = -1;
                break;
            case 6:
                keyCode = -2;
                break;
            case 2:
                keyCode = -3;
                break;
            case 5:
                keyCode = -4;
                break;
            case 21:
                keyCode = -6;
                break;
            case 22:
                keyCode = -7;
                break;
            case 20:
            case -20:
                keyCode = -10;
                break;
        }
        return keyCode;
    }
}
