package unnamed;

import IW.Ikari_Warriors;
import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameView extends GameCanvas implements Runnable  {
	/** Reference to main MIDlet class */
	private Ikari_Warriors game;
	/** Game thread */
	private volatile Thread thread = null;
	private DataInputStream dataStream = null;
	private long startTime = 0L, elapsedTime = 0;
	private int frameCount2 = 0;
	/** Game version */
	private String version = "1.0.0";
	private int frameInterval = 12;
	private int gridRows = 8;
	private int firstLineY = 10;
	private String[] messages;
	private String[] helpLines;
	private int screenWidth = getWidth();
	private int screenHeight = getHeight();
	private int visibleRows;
	private int itemIndex;
	private int baseY = 112;
	private int mapHeight;
	private Graphics graphics;
	private TileRenderer buffer;
	private Graphics bufferGraphics;
	private Image[] images;
	private int bufferCount;
	private int frameCount;
	public int state;
	private int counter;
	private int nextState = 0;
	private int index;
	private int cameraX;
	private int scrollY;
	private boolean frameDrawn;
	private boolean needsRedraw;
	private int eventCount;
	private short[] scratchShorts;
	private short[] frameOffsets;
	private int spawnCount = 0;
	private int layoutWidth;
	private int cursorX = 0,cursorY = 0;
	private int hold = 0;
	private int homeY = 0;
	private int playerX;
	private int playerY;
	private int anchorX;
	private int anchorY;
	private int facing = 0;
	private int animFrame = 0;
	private int attackState = 0;
	private int attackTimer;
	private int phase=0;
	private int introTimer = 0;
	private int animIndex = 0;
	private boolean facingChanged = false;
	private boolean alive = false;
	private boolean canExit = false;
	private boolean climbing = false;
	private int bestScore;
	private short[] settings;
	private short[] playerStats;
	private short[] flags;
	private int codeIndex;
	private int codeStep = 0;
	private boolean codeUnlocked = false;
	private byte[] spriteData;
	private short[] actorTable;
	private short[] menuCursor;
	private int menu;
	private int previousPage;
	private int dialogX;
	private int dialogY;
	private int inputTimeout;
	private boolean dirtyAmmo;
	private boolean dirtyGrenade;
	private Font smallFont;
	private char[] nameBuffer;
	private short bonusCount = 0, lifeCount = 0;
	private int[] queueKeys;
	private byte[] queueTypes;
	private byte[] spriteData2;
	private short[] groupOffsets;
	private short[] groupCounts;
	private short[] pendingSprites;
	private int pendingCount;
	private int minDepth;
	private int maxDepth;
	private int mapOffset;
	private byte[] bombOffsets;
	private byte[] frameTimes;
	private byte[] pageLayout;
	private byte[] menuItemIds;
	private String[] strings=TextTable.getStrings();
	private final byte[] iconIdsA={25,26};
	private final byte[] deathFrames={38,37};
	private final byte[] iconIdsC = {27,28};
	private final byte[] enemyFrameIds={55,52,53,56,57,53,54,56};
	private final char[][] keyChars={{'A','7','4','5','8'},{'B','9','5','6','8'}};
	private final short[] groupIndexOffsets={0, 25, 75,  1, 78, 15,123, 70,333,  5,348, 30,438, 12,474, 40};
	private byte[] menuOffsets={20, 40, 50, 70, 75,80,85,90,100,0, 0,40,};
	public boolean ready = false;


	private void handleKey(int keyCode) {
		// Every key event resets inputTimeout to 73.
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
				// In phase 1, the vertical input applies to cursorY at once.
				if (phase==1) cursorY = homeY;
				return;
			} else if (keyCode==-2||keyCode==-2) {
				homeY = -1;
				if (phase==1) cursorY = homeY;
				return;
			}

		}
		// The bindings come from enemyFrameIds. config[0] picks a row of four entries (0 or 1):
		// slot 0 fires, slot 1 steps facing back, slot 2 steps it forward, and slot 3 is the
		// special key.
		if (keyCode==enemyFrameIds[settings[0]*4+2]) {
			// facing wraps within 0..7.
			facing=(facing + 1); if ( facing>=8) facing=0;
			facingChanged=true;
			return;
		} else if (keyCode==enemyFrameIds[settings[0]*4+1]) {
			facing= facing -1; if ( facing<0) facing=7;
			facingChanged=true;
			return;
		} else if (keyCode==enemyFrameIds[settings[0]*4+0]){
			if (attackState==0) {
				// When playerStats[5] is 1, the attack uses the playerStats[3] count with timer 6.
				// Otherwise it uses playerStats[1] with timer 4. flags[2]==1 lets the attack start
				// even at zero count.
				if (playerStats[5]==1) {
					if (playerStats[3]>0||flags[2]==1) {
						attackState =1;
						attackTimer =6;
					}
				} else if (playerStats[1]>0||flags[2]==1){
					attackState =1;
					attackTimer =4;
				}
				// In the pressed handler alive is cleared, while handleKeyPress sets it for a held
				// key.
				alive=false;
			}
		} else if(keyCode==enemyFrameIds[settings[0]*4+3]){
			if (playerStats[5]==1) {
				playerStats[5]=0;
				playSound(0);
				if (animIndex!=0&&playerStats[7]<2) {
					int index = allocActor(224, playerX -32, playerY-32 );
					// This packs playerStats[7] into the top five bits and the low ten bits of
					// playerStats[6]. For example, 1 and 5 give 0x0805.
					if (index!=-1) actorTable[index+14]=(short)(playerStats[7]<<11&0xF800|playerStats[6]&0x3FF);
				} else {
					// The positions are world coordinates scaled by 4.
					allocBullet(725, (anchorX + cameraX) << 2,(anchorY + scrollY) << 2, animFrame, facing + spriteData[725] + 1, -1);
					allocBullet(750, (anchorX + cameraX )<< 2,(anchorY + 4 + scrollY) << 2, 0, 0, -1);
				}
				if (hitsHazard(playerX, playerY)) playerY=playerY+0;
				attackState =0;
			} else if (canExit) {
				climbing =true;
			} else {
				if (attackState==0) {
					if (playerStats[3]>0||flags[2]==1){
						attackState =2;
						attackTimer =8;
					}
					alive=false;
				}
			}
		}
	}

	private void dispatchKey(int keyCode) {
		if (state==3) {
			// Key -7 in state 3 opens menu page 6 with its selection reset to row 0.
			if (keyCode==-7) {
				alive=false;
				state=1;
				menu=6;
				menuCursor[menu*1+0]=0;
			} else if (phase==0||phase==1) handleKey(keyCode);
		} else if (state==1) {
			if (isSelectKey( keyCode)) playSound(1);
			handleMenuKey(keyCode);
			// Code entry is ignored while page 16 is shown.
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
			if (keyCode==enemyFrameIds[settings[0]*4+0]) {
				if (attackState==0) {
					if (playerStats[5]==1) {
						if (playerStats[3]>0||flags[2]==1) {
							attackState=1;
							attackTimer=6;
							alive=true;
						}
					} else if (playerStats[1]>0||flags[2]==1){
						attackState=1;
						attackTimer=4;
						alive=true;
					}
				}
			} else if(keyCode==enemyFrameIds[settings[0]*4+3]) {
				if (playerStats[5]==0) {
					if (attackState==0) {
						if (playerStats[3]>0||flags[2]==1){
							attackState=2;
							attackTimer=8;
							alive=true;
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
			if (keyCode == enemyFrameIds[settings[0] * 4 + 0] ||
					keyCode == enemyFrameIds[settings[0] * 4 + 3]) {
				// Releasing the fire or special key clears alive.
				alive = false;
			}
		}

	}

	// Queued event types: 1 = pressed, 2 = held, 4 = released
	private void processEvents(){
		// queueKeys and queueTypes form a 20-slot ring. lifeCount is the read index and bonusCount
		// is the write index. If 20 events are queued before a drain, the write index catches the
		// read index and the pending events read as empty.
		while (lifeCount!= bonusCount) {
			if (queueTypes[lifeCount]==1) {
				dispatchKey(queueKeys[lifeCount]);
			} else if (queueTypes[lifeCount]==2) {
				handleKeyPress(queueKeys[lifeCount]);
			} else if (queueTypes[lifeCount]==4) {
				handleKeyReleased(queueKeys[lifeCount]);
			}
			lifeCount++;
			if (lifeCount==20) lifeCount=0;
		}
	}


	private void drainEvents() {
		processEvents();
	}

	private void queueKeyPress( int keyCode) {
		// In state 3, key codes -5 and -10 are rewritten to 55 or 57 depending on config[0]. In
		// other states they become 53.
		if (state==3&&(keyCode==-5||keyCode==-10 )) {
			 if (settings[0]==0) keyCode=55; else keyCode=57;
		} else	if (keyCode==-5||keyCode==-10) {
			keyCode=53;
		}
		// Key presses are dropped in state 2. In state 0 they are never queued and can only
		// trigger quit.
		if (state==2) return;
		if (state!=0) {
			// The write index wraps at 20 to match the ring size used by processEvents.
			queueKeys[bonusCount] =keyCode;
			queueTypes[bonusCount] =1;
			bonusCount++;
			if (bonusCount==20) bonusCount=0;
		} else if (frameCount2!=0 && isSelectKey( keyCode)) {
			game.quit();
		}
	}

	private void queueKeyHeld(int keyCode) {
		if (state!=0) {
			queueKeys[bonusCount] =keyCode;
			queueTypes[bonusCount] =2;
			bonusCount++;
			if (bonusCount==20) bonusCount=0;
		}
	}

	private void queueKeyReleased(int keyCode) {
		if (state!=0) {
			queueKeys[bonusCount] =keyCode;
			queueTypes[bonusCount] =4;
			bonusCount++;
			if (bonusCount==20) bonusCount=0;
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
				// bombOffsets holds seven six-key codes, six bytes apart. A first key selects the
				// code whose first key it matches.
				if (bombOffsets[i*6+codeStep]==keyCode) {
					codeIndex =i;codeStep++;
					return;
				}
			}
		} else if (bombOffsets[codeIndex*6+codeStep]==keyCode) {
			codeStep++;
			if (codeStep==6) {
				// Completing a code toggles its flag. The first code turned on saves the current
				// page into previousPage and switches to page 16.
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
			// On a wrong key the match restarts, and that same key is tried as the first key of
			// every code.
			codeStep=0;
			for (int i = 0; i < 7; i++) {
				if (bombOffsets[i*6+codeStep]==keyCode) {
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
		// minDepth starts at the int maximum so that the first deferred sprite sets both bounds.
		minDepth=Integer.MAX_VALUE;
		maxDepth=0;
	}

	private void addSprite(int frame, int refFrame, int controlByte, int x, int y) {
		if ((y &0x80)==0) {
			short refMax=groupIndexOffsets[(y*2)+1];
			// Each group owns a block of three shorts per entry, from a start and a capacity in
			// groupIndexOffsets. For example, group 1 starts at 75 and holds one entry, and group
			// 2 starts at 78. The last group ends at 474+40*3 = 594, so groupOffsets needs at
			// least 594 shorts.
			int pos=groupIndexOffsets[(y<<1) +0]+groupCounts[y]*3;
			int delta_y = mapHeight +itemIndex -x;
			for (int i = 0; i<frame; i++) {
				// Once a group is full, further entries for it are dropped silently.
				if (groupCounts[y]>= refMax) return;
				groupCounts[y]++;
				// Each entry reads two bytes of spriteData2 as one big-endian short, so refFrame
				// advances by 2 per entry.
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
			// Clearing bit 0x80 turns 131 into 3, so when drawSprites replays the sprite it lands
			// in group 3 rather than being deferred again.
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
			// Layers run from maxDepth down to minDepth. Each pass jumps to the largest depth
			// still pending, so empty depths are skipped.
			for (int layer = maxDepth; layer>=minDepth; layer = nextLayer) {
				nextLayer=minDepth;
				for (int j = 0; j< pendingCount; j++) {
					int offset=j*5;
					if (pendingSprites[offset+3]==layer) {
						addSprite(pendingSprites[offset+0], pendingSprites[offset+1], pendingSprites[offset+2], pendingSprites[offset+3], pendingSprites[offset+4]);
						// The depth is set below minDepth, so an emitted sprite never matches a
						// later layer or raises nextLayer.
						pendingSprites[offset+3]=(short)(minDepth-1);
						// cursor counts the sprites still to emit, so the loop stops as soon as
						// the last one is drawn.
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
			// Page 23 also gets a border frame drawn over the page.
			if (menu==23) drawBorderFrame(g);
		} else if (state==0) {
			drawBackdropWithTitle(g);
			g.setFont(smallFont);
			if (frameCount2==0) {
				g.setColor(0xFFFFFF);
				drawCenteredText(smallFont,16,screenHeight*45/100);
				// In state 0 the progress bar width comes from menuOffsets, indexed by counter.
				drawProgressBar(g,menuOffsets[counter],screenHeight*73/100,0xFFFFFF);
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
		// Pages below 11 read five bytes each from frameTimes: title, left footer, right footer,
		// row count, and first index into menuItemIds. Later pages read three bytes each from
		// pageLayout, counted from page 11.
		if (menu < 11) {
			g.setFont(smallFont);
			g.setColor(0xFF0000);
			drawFooterLeftText(g, frameTimes[menu*5+1]&0xFF);
			drawFooterRightText(g, frameTimes[menu*5+2]&0xFF);
			g.setColor(0xFF0000);
			getLineHeight(smallFont);
			int titleY=screenHeight*10/100;
			int font_y2=getLineHeight(smallFont)+12;
			int page;
			if ((page = menu) == 9) {
				// On page 9, a dialogY of 0xFF means the dialog has one text line, so the menu
				// moves up one line.
				if (dialogY == 0xFF) {
					drawCenteredText(smallFont,dialogX,titleY);
					drawMenuEntry(g,frameTimes[menu*5+0]&0xFF,titleY+font_y2);
				} else {
					drawCenteredText(smallFont,dialogX,titleY);
					drawCenteredText(smallFont,dialogY,titleY+font_y2);
					drawMenuEntry(g,frameTimes[menu*5+0]&0xFF,titleY+font_y2*2);
				}
			} else 	drawMenuEntry(g,frameTimes[(int)menu*5]&0xFF,titleY);
			int rowCount=frameTimes[menu*5+3]&0xFF;
			// bulletLife keeps the selected row of each page. The selected row is drawn in red
			// with markers on both sides.
			int index=menuCursor[menu*1+0];
			// This centres the rows on the screen middle. For example, height 208 with 4 rows of
			// step 20 gives a first row at 104-40 = 64.
			int rowY=screenHeight*50/100-rowCount/2*font_y2;
			int slot= 0;
			for (int i=0;i<rowCount;i++,rowY+=font_y2,slot++)
			{
				int textId= menuItemIds[slot+(frameTimes[menu*5+4]&0xFF)]&0xFF;
				// An item id of 0 means the text on pages 7 and 8 is chosen from config at draw
				// time.
				if (textId==0) {
					if (menu==8) {
						if (slot==1) {
							textId=22;
						} else if (slot ==2) {
							textId=iconIdsA[settings[3]];
						} else if (slot ==0) {
							textId=deathFrames[settings[1]];
						}
					} else if (menu==7) {
						if (slot ==1) {
							textId=22;
						} else if (slot ==0) {
							textId=deathFrames[settings[1]];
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
					// The key character is drawn just left of the text's right end, leaving room
					// for the width of ">".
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
				paintStats(g);
			} else if (menu==12) {
				paintOptions(g);
			} else if (menu==13) {
				paintLevelStats(g);
			} else if (menu==14) {
				paintSettings(g);
			} else if (menu==15||menu==19){
				paintList(g);
			} else if (menu==16) {
				drawTitleMenu(g);
			} else if (menu==17) {
				if (!codeUnlocked) {
					drawPromptText(g);
				} else {
					drawTitleMenu(g);
				}
			} else if (menu==18) {
				drawLetterGrid(g);
			} else if (menu==20||menu==21||menu==22) {
				drawCreditsPage(g);
			} else if (menu==23) {
				drawScrollingCredits(g);
			} else if (menu==24) {
				drawOptionList(g);
			}
		}
	}

	private void paintStats(Graphics g) {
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
		// Stored scores are in hundreds and are multiplied by 100 for display.
		drawCenteredSixDigits(smallFont,titleY+(font_y2+10),bestScore*100);
		titleY=screenHeight*65/100;
		drawCenteredText(smallFont,iconIdsC[settings[3]],titleY);
		titleY+=font_y2+10;
		drawCenteredText(smallFont,23,titleY);
		drawCenteredSixDigits(smallFont,titleY+(font_y2+10),getHealth(settings[3])*100);
	}

	private void paintOptions(Graphics g) {
		g.setColor(0xFFFFFF);
		g.setFont(smallFont);
		int titleY=screenHeight*24/100;
		int font_y2=-0*9+getLineHeight(smallFont)+1;
		drawCenteredText(smallFont,iconIdsC[settings[3]],titleY);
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

	private void paintLevelStats(Graphics g) {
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

	private void paintSettings(Graphics g) {
		g.setColor(0xFFFFFF);
		g.setFont(smallFont);
		int titleY=screenHeight*24/100;
		int font_y2=-0*9+getLineHeight(smallFont)+1;
		drawCenteredText(smallFont,1,titleY);
		titleY=titleY+(font_y2+8);
		drawCenteredText(smallFont,iconIdsC[settings[3]],titleY);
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
			// Each config[3] profile takes a 59-short block of config. Names start at offset 15
			// with six characters per slot.
			nameBuffer[i]=(char)settings[59*settings[3]+15+6*slot+i];
			// Each character is centred on a fixed cell one pixel narrower than "W", so names line
			// up in columns whatever the font widths.
			g.drawChars(nameBuffer,i,1,x+i*k-smallFont.charsWidth(nameBuffer,i,1)/2,y,Graphics.TOP|Graphics.LEFT);
		}
	}
}
