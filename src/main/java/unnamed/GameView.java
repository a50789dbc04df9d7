package unnamed;

import IW.Ikari_Warriors;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Canvas that runs its own game loop on a separate thread, driven by the state value. The splash
 * state is handled once, then the other states are checked on every frame.
 */
public final class GameView extends GameCanvas implements Runnable{
	private Ikari_Warriors game;

	private volatile Thread thread = null;

	private DataInputStream dataStream = null;

	private Random random;

	private long startTime = 0;
	private long elapsedTime = 0;

	private int dataLength;

	private int frameCount2 = 0;

	
	private String version = "1.0.0";
	

	private int frameInterval = 12;

	private int gridRows = 8;

	private int firstLineY = 10;

	public int stepSize = 20;

	private String[] messages;

	private String[] helpLines;

	/**
	 * Read when the object is built, so these hold the canvas size at construction time.
	 */
	private int screenWidth = getWidth();
	private int screenHeight = getHeight();

	private int visibleRows;

	private int cameraY;

	private int itemIndex;

	private int baseY = 112;

	private int mapHeight;

	private Graphics graphics;

	private TileRenderer buffer;

	private Image buffer2;
	private Graphics bufferGraphics;

	private Image[] images;

	private int bufferCount;

	private int bufferIndex;

	public static final int STATE_SPLASH = 6;
	public static final int STATE_TITLE = 0;
	public static final int STATE_MENU = 1;
	public static final int STATE_ANIMATION = 2;
	public static final int STATE_PAUSED = 3;
	public static final int STATE_POPUP = 4;

	public int state;

	private int counter;

	public static final int KEY_SOFT_RIGHT = -7;

	private int nextState = 0;

	private int index;

	private int cameraX;
	private int scrollY;

	private int lastScrollY = 0;

	private boolean frameDrawn;

	private boolean needsRedraw;

	private boolean atBottom;

	private int mapTop;

	private int eventCount;

	private short[] tileMap;
	private short[] frameOffsets;

	private int spawnCount = 0;

	private int layoutWidth;
	private int layoutHeight;

	private int cameraLimit;

	private int hitCount;

	private int cameraMinY;
	private int cameraMaxX;

	private int cursorX = 0;
	private int cursorY = 0;

	private int hold = 0;
	private int homeY = 0;

	private int playerX;
	private int playerY;

	private int anchorX;
	private int anchorY;

	private int hitRange = 12;

	private int facing = 0;
	private int animFrame = 0;
	private int attackState = 0;
	private int attackTimer;
	private int phase = 0;
	private int exitY;

	private int walkFrame = 0;
	private int frameTimer = 1;
	private int stepCounter = 0;
	private int spriteDir = 0;
	private int introTimer = 0;
	private int delay = 0;
	private int animIndex = 0;

	private boolean facingChanged = false;

	private boolean alive = false;

	private boolean canExit = false;

	private boolean climbing = false;

	private boolean blockedX;
	private boolean blockedY;

	private int highScore;

	private int nextBonusScore;

	private int extraLifeStep;

	private short itemA;
	private short itemB;
	private short itemC;
	private short itemD;

	private RecordStore recordStore = null;

	private byte[] saveBuffer;

	public static final int FLAG_FAST_FIRE = 3;
	public static final int FLAG_MACHINE_GUN = 4;
	public static final int FLAG_ENTRY_PAUSE = 5;

	public static final int STAT_AMMO = 1;

	public static final int STAT_BOMBS = 3;

	private int bestScore;

	private short[] settings;

	private short[] gameState;

	private short[] loadedState;

	private short[] playerStats;

	private short[] flags;

	private int codeIndex;
	private int codeStep = 0;

	private boolean codeUnlocked = false;

	private byte[] spriteData;

	private short[] activeEntities;

	private int bulletIndex = 0;

	private short[] bgObjectData;

	private short[] actorTable;

	private int actorIndex = 0;

	private byte[] enemyData;

	private short[] bulletTable;

	private short[] bulletY;
	private short[] bulletDir;
	private int activeScripts = 0;

	private short[] menuCursor;

	private int menu;

	private int previousPage;

	private int comboTimer;

	private int backScene;

	private int flashTimer;

	private int fromItem;

	private int dialogX;
	private int dialogY;

	private int doorTimer;

	private int delay2;

	private int blinkTimer;
	private int bonusTimer;

	private int nameLength = 0;
	private int keyboardPage;

	private int blinkCounter = 0;

	private int inputTimeout;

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

	private char[] playerName;

	private char[] nameBuffer;

	private boolean gameOver = false;

	private int cursorX2;

	private int pageCount;

	private int page;

	private short bonusCount = 0;
	private short lifeCount = 0;

	private int[] queueKeys;
	private byte[] queueTypes;

	private Image spriteSheet;
	private byte[] spriteData2;
	private short[] groupOffsets;
	private short[] groupCounts;
	private short[] pendingSprites;
	private int pendingCount;
	private int minDepth;
	private int maxDepth;

	private int mapOffset;

	private SoundPlayer[] sounds;

	private byte[] offsetTable;
	private byte[] bombOffsets;

	private byte[] frameSizes;
	private byte[] frameTimes;

	private byte[] pageLayout;

	private byte[] menuItemIds;

	private String[] strings = TextTable.getStrings();
	private byte[] moveDirs;
	private final byte[] iconIdsA = {25, 26};
	private final byte[] deathFrames = {38, 37};
	private final byte[] iconIdsC = {27, 28};
	private final byte[] directionRemap = {3, 2, 1, 0, 0, 0, 4, 5, 6, 7};
	private final byte[] dropOffsets = {4, 0, -4};
	private final byte[] dyTable = {8, -4, 0, -5, -8, -4};
	private final byte[] jumpTable = {5, 4, 3, 6, -1, 2, 7, 0, 1};
	private final byte[] arcOffsetsA = {36, 8, 0, 0, -12, -24, 0, 0, -36, 8};
	private final byte[] arcOffsetsB = {36, 8, 0, 0, -12, -24, 0, 0, -36, 8};
	private final byte[] enemyFrameIds = {55, 52, 53, 56, 57, 53, 54, 56};
	private final char[][] keyChars = {{'A', '7', '4', '5', '8'}, {'B', '9', '5', '6', '8'}};
	private final short[] explosionFrames = {144, 160, 176, 272, 288, 304, 256, 256};
	private final short[] groupIndexOffsets = {0, 25, 75, 1, 78, 15, 123, 70, 333, 5, 348, 30, 438, 12, 474, 40};
	private short[] defaultScores = {300, 280, 270, 260, 250, 240, 230, 220};
	private final short[] hitBoxes = {40, 30, 60, 24, 84, 24, 56, 24, 56, 16};
	private final byte[] dirX = {0, 1, 1, 1, 0, -1, -1, -1, 1, 1, 0, -1, -1, -1, 0, 1};
	private final short[] dirDistances = {0, 75, 100, 75, 0, -75, -100, -75, 100, 75, 0, -75, -100, -75, 0, 75};
	private final short[] circleOffsets = {0, 40, 70, 90, 100, 90, 70, 40, 0, -40, -70, -90, -100, -90, -70, -40, 100, 90, 70, 40,
		0, -40, -70, -90, -100, -90, -70, -40, 0, 40, 70, 90};
	private final short[] frameSlots = {0, 0, 324, 324, 6, 6, 330, 330, 12, 12, 336, 336};
	private final short[] frameBase = {366, 366, 372, 372};
	private final short[] cooldownTable = {200, 400, 400, 600, 1000, 2000, 100};
	private byte[] menuOffsets = {20, 40, 50, 70, 75, 80, 85, 90, 100, 0, 0, 40};

	public static final int STAGE_DOOR1 = 0;

	private final String[] mapFileNames = {
		"/MapData1.bin", "/MapData2.bin", "/MapData3.bin",
		"/MapData4.bin", "/MapData5.bin"
	};

	public boolean ready = false;
	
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
		
		this.counter = 10;
		this.state = STATE_SPLASH;
		
		
		// Replaces the default "1.0.0" with the version declared for the MIDlet.
		this.version = game.getAppProperty("MIDlet-Version");

		String[] scrollText = new String[60];
		// Wraps the text into a 60-slot scratch array. Only the lineCount lines actually filled
		// are copied into messages.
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
		// Horizontal offset that centres a 118-pixel-wide play area. For a width of 176: (176 -
		// 118) / 2 + 1 = 30. updateCamera adds it to anchorX.
		this.cameraY = (this.screenWidth - 118) / 2 + 1;
		// Vertical margin that centres 11 + visibleRows rows of 8 pixels. With 8 rows the area is
		// 152 pixels high, so a height of 208 gives (208 - 152) / 2 = 28.
		this.itemIndex = ((this.screenHeight - (8 * (11 + this.visibleRows))) / 2);
		this.mapHeight = 8 * (11 + this.visibleRows);
		this.frameInterval = 20;
	}

	public final void startThread() {
		this.thread = new Thread(this);
		if (this.thread != null) {
			this.thread.start();
		}
	}

	/**
	 * Only acts during play, which is STATE_PAUSED here. It feeds the soft-right key through the
	 * normal key handler, so pausing follows the same path as a key press.
	 */
	public final void pauseGame() {
		if (this.state == STATE_PAUSED) {
			dispatchKey(KEY_SOFT_RIGHT);
		}
	}

	/**
	 * Failures while closing the record store are ignored so shutdown always continues.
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

	public final void run() {
		try {
			while (true) {
				long load_startTime = System.currentTimeMillis();

				// Increase blink counter

				this.blinkCounter++;

				// Call garbage collector

				System.gc();

				drainEvents();

				// Once frameCount2 is set (2 when the store has no records, 1 when reading it
				// fails), every state except the title is forced to the menu, showing the page at
				// offset 25.
				if (frameCount2 != 0) {
					if (state != STATE_TITLE) {
						state = STATE_MENU;
						menu = 25;
					}
				}

				if (this.state == STATE_SPLASH) {

					// Paint and flush the splash before the blocking wait so it is on screen. No
					// input is handled during the next four seconds.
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

				} else if (this.state == STATE_PAUSED) {
					if (isShown()) {
						updateFrame();
					} else {
						pauseGame();
					}
				} else if (this.state != STATE_MENU) {
					if (this.state == STATE_ANIMATION) {
						// nextState counts frames down. At roughly 136 ms per frame, the 7 set in
						// drawPlayer gives about one second.
						nextState--;
						if (nextState == 0) {
							if (this.codeUnlocked) {
								resetGameState();
								// Setting gameOver here stops updateScore from playing the
								// new-best sound during this run.
								gameOver = true;
							} else {
								if (getCurrentSlot(settings[3]) == STAGE_DOOR1) {
									resetGameState();
									gameOver = false;
								} else {
									// Stages after the first start from the slot saved for the
									// previous stage.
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
						if (this.frameCount2 == 0) {
							// Assets are loaded only until frameCount2 has been set. The record
							// check below runs only if loading moved the state to the menu.
							loadAssets();
						}
						if (this.state == STATE_MENU) {
							try {
								if (this.recordStore.getNumRecords() < 1) {
									this.frameCount2 = 2;
								}
							} catch (RecordStoreException rse) {
								this.frameCount2 = 1;
							}
						}
					}
				}

				this.repaint();
				// startTime holds the time spent before the repaint is flushed; elapsedTime covers
				// the whole frame.
				this.startTime = System.currentTimeMillis() - load_startTime;
				this.serviceRepaints();
				this.elapsedTime = System.currentTimeMillis() - load_startTime;
				// Frames are paced to 136 ms. A 40 ms frame sleeps 96 ms. A frame that runs over
				// only yields, so the next frame starts late rather than being skipped.
				if (this.elapsedTime < 136L) {
					Thread.currentThread();
					Thread.sleep(136L - this.elapsedTime);
				} else {
					Thread.currentThread();
					Thread.yield();
				}
			}
		} catch (InterruptedException ex) {
			return;
		}
	}

	/**
	 * Order matters. Sprites are cleared before anything is queued, movement and camera run before
	 * collision and activation, and drawSprites runs after every addSprite.
	 */
	private void updateFrame() {
		checkLevelExit();
		resetSprites();
		spawnEnemy();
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
		// The stage ends only when the player is in the lower third of the view, no scripts are
		// active, and play is in phase 1.
		if (atBottom && activeScripts == 0 && phase == 1) {
			alive = false;
			playSound(1);
			state = STATE_MENU;
			short stage;
			if ((stage = getCurrentSlot(settings[3])) < 4) {
				menu = 12;
				return;
			}
			if (stage == 4) {
				playSound(0);
				// Final stage: 100 points for each life plus one. With 3 lives, bonusValue is 4
				// and 400 points are added.
				menu = 24;
				bonusValue = 1 + playerStats[0];
				playerStats[8] += 100 * bonusValue;
				hitFlag = true;
			}
		}
	}

	private void updateScore() {
		// Score is capped at 9999 and held in a short.
		if (playerStats[8] > 9999) {
			playerStats[8] = 9999;
			hitFlag = true;
		}

		// The stored best score is updated only when the code is not unlocked or ready is set. The
		// sound plays once per run.
		if ((!codeUnlocked || ready) && playerStats[8] > getHealth(settings[3])) {
			setHealth(settings[3], playerStats[8]);
			dirtyBossBar = true;
			if (!gameOver) {
				gameOver = true;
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

		// At most one 500-point life is granted per frame. A larger jump in score is paid out over
		// the following frames.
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
	 * The top limit follows mapTop and the bottom limit is cameraMinY.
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
			if (playerY < cameraMaxX) {
				if (!climbing) {
					playerY = cameraMaxX;
					blockedY = true;
				} else {
					// While climbing, moving past the top limit raises mapTop by hitRange / 4
					// pixels and moves the limit with it.
					mapTop -= hitRange >> 2 & 16383;
					cameraMaxX = (mapTop << 2) + 24;
				}
			} else if (playerY > cameraMinY) {
				playerY = cameraMinY;
				blockedY = true;
			}
		}
		if (playerStats[5] == 0) {
			if (!climbing) {
				if (isSolidTile(oldX, oldY)) {
					// Movement is slower on a solid tile (10 instead of 12).
					hitRange = 10;
					if (isHazardTile(playerX, playerY)) {
						// Collision resolution: if keeping the old X clears the hit, only X is
						// reverted, so the player slides along the wall. Otherwise Y is reverted
						// too, and X is reverted when the X-only move is also blocked.
						if (!isHazardTile(oldX, playerY)) {
							playerX = oldX;
							return;
						}
						if (isHazardTile(playerX, oldY)) {
							playerX = oldX;
						}
						playerY = oldY;
						// During the entry phase, a blocked move ends the entry early.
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
			// Vehicle speed: 0 when animIndex is 0, 9 at damage level 1 (12 * 3 / 4), and 6 at
			// level 2 or more.
			if (animIndex == 0) {
				hitRange = 0;
			} else if (playerStats[7] == 1) {
				hitRange = (byte) (hitRange * 3 / 4);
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
		// between mapTop and index.
		anchorX = (playerX >> 2 & 16383) + cameraY;
		cameraX = -cameraY;
		if ((playerY >> 2 & 16383) <= mapTop + (8 * (11 + visibleRows) * 30 / 100 & -8)) {
			anchorY = (playerY >> 2 & 16383) - mapTop;
			scrollY = mapTop;
		} else if ((playerY >> 2 & 16383) >= index + (8 * (11 + visibleRows) * 30 / 100 & -8)) {
			anchorY = (playerY >> 2 & 16383) - index;
			scrollY = index;
			atBottom = false;
			// atBottom is set once the player is two thirds of the view below index (index + 101
			// with 8 rows).
			if ((playerY >> 2 & 16383) >= index + mapHeight * 2 / 3) {
				atBottom = true;
			}
		} else {
			anchorY = 8 * (11 + visibleRows) * 30 / 100 & -8;
			scrollY = (playerY >> 2 & 16383) - (8 * (11 + visibleRows) * 30 / 100 & -8);
		}
		// mapTop trails the view by at most 32 pixels and moves forward 8 pixels per frame.
		// Because the top movement limit follows it, the player cannot go back.
		if (scrollY > mapTop + 32) {
			mapTop += 8;
			cameraMaxX = (mapTop << 2) + 24;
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
					alive = false;

					// A life is lost unless flags[1] is set. The popup then counts 7 frames before
					// the stage restarts.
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
			canExit = false;
			hitTestActors(playerX, playerY, offset, 1);

			if (climbing && !canExit) {
				climbing = false;
				cursorX = hold;
				cursorY = homeY;
			}

			checkPlayerCollisions();

			if (playerStats[5] == 1) {
				byte dirCode;
				// Maps the 3x3 input grid to frames 0..7. The centre entry, -1, means no input and
				// keeps the previous frame.
				if ((dirCode = jumpTable[cursorX + 1 + (cursorY + 1) * 3]) != -1) {
					animFrame = dirCode;
				}
				if (cursorX != 0 && cursorY != 0) {
					// When a diagonal move is blocked on one axis, show the frame for the axis
					// that still moves.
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

				// Offsets are built as a high byte shifted left 8 plus a low byte masked with
				// 0xFF, so the low byte's sign bit does not carry into the result.
				addSprite(this.spriteData2[92], (this.spriteData2[90] << 8) + (this.spriteData2[91] & 0xFF) + animFrame * this.spriteData2[93] * 2, this.anchorX, this.anchorY, 4);

				addSprite(this.spriteData2[98], (this.spriteData2[96] << 8) + (this.spriteData2[97] & 0xFF) + facing * this.spriteData2[99] * 2, this.anchorX, this.anchorY, 4);

				addSprite(this.spriteData2[this.frameBase[introTimer & 3] + 2],
					(this.spriteData2[this.frameBase[introTimer & 3] + 0] << 8) + (this.spriteData2[this.frameBase[introTimer & 3] + 1] & 0xFF) + facing * this.spriteData2[this.frameBase[introTimer & 3] + 3] * 2,
					this.anchorX, this.anchorY, 4);

				if (attackState == 1) {
					attackTimer--;
					// The timer starts at 6 and the shot fires at 5. Firing repeats while the
					// player is alive and has bombs, or while flags[2] is set.
					if (attackTimer == 5) {
						if (flags[2] == 0 && playerStats[STAT_BOMBS] > 0) {
							playerStats[STAT_BOMBS]--;
							dirtyGrenade = true;
						}
						int power = 50;
						if (flags[FLAG_FAST_FIRE] == 1 || playerStats[2] == 1) {
							power = 75;
						}
						// Spawns ahead of the vehicle: dirDistances * 40 / 100 gives 40 quarter
						// pixels straight ahead and 30 on a diagonal. facing + 8 selects the Y
						// component.
						allocBullet(power, (this.anchorX + this.cameraX << 2) + dirDistances[facing] * 40 / 100, (this.anchorY + this.scrollY << 2) + dirDistances[facing + 8] * 40 / 100, facing, 0, -1);
						playSound(0);
					} else if (attackTimer == 0) {
						attackState = 0;
						if (alive && (playerStats[STAT_BOMBS] > 0 || flags[2] == 1)) {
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
				// playerStats[6] counts down one step per frame; 162 / 18 gives 9. Warning sounds
				// play at 18 and 9. With FLAG_ENTRY_PAUSE set, the value is held at 8 and refilled
				// to 162.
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

				// The vehicle is lost when the counter runs out or damage reaches 3. A 300-power
				// explosion is spawned at its position.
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

			if (isSolidTile(playerX, playerY - 0)) {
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
				// The timer starts at 4 and the shot fires at 2. Ammo is not used while flags[2]
				// is set.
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
					if (alive && (playerStats[STAT_AMMO] > 0 || flags[2] == 1)) {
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
					if (alive && (playerStats[3] > 0 || flags[2] == 1)) {
						attackState = 2;
						attackTimer = 7;
					}
				}
				if (attackState != 0 && attackTimer >= 4) {
					pose = 8;
					// For timer values 6, 5 and 4 this gives frames 0, 1 and 1.
					walk = 1 - (attackTimer - 4) / 2;
				}
			}
			// pose (0, 4 or 8) selects a group of four slots, and introTimer & 3 picks one slot
			// within that group.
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
		// Addition binds before the shift, so this is (mapTop + offset) in quarter pixels. The
		// entry walk moves down until it reaches this point.
		exitY = mapTop + offset << 2;
		introTimer = 44;
		facing = 0;
		animFrame = 0;
		attackState = 0;
		inputTimeout = 73;
		playSound(0);
	}

	private void beginExit() {
		// Exit can start only in normal play, with flags[0] clear and the intro timer at zero.
		if (phase == 1 && flags[0] == 0 && introTimer == 0) {
			cursorX = 0;
			cursorY = 0;
			phase = 2;
			allocBullet(650, this.anchorX + this.cameraX << 2, anchorY + scrollY << 2, 0, 0, -1);
		}
	}

}
