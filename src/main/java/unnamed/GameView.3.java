package unnamed;

import IW.Ikari_Warriors;
import java.io.DataInputStream;
import java.util.Random;

public final class GameView extends GameCanvas implements Runnable
{
	private Ikari_Warriors game;
	
	private volatile Thread thread = null;
	private DataInputStream dataStream = null;
	private Random random;

	private long startTime = 0;
	private long elapsedTime = 0;
	private int frameCount2 = 0;
	private int frameInterval = 12;
	
	private int gridRows = 8;
	private int firstLineY = 10;
	
	private String[] messages;

	private int screenWidth = getWidth();
	
	private int baseY = 112;
	
	public int state;
	
	/* Graphic Variables */
	private int cameraX, scrollY;
	private int playerX, playerY;
	
	private int phase = 0;
	private int introTimer = 0;
	private int delay = 0;
	
	private boolean alive = false;
	
	/* Level data */
	private short settings[];
	private short playerStats[];
	private short flags[];
	private byte spriteData[];
	/**
	 * Each of the 65 slots holds 13 shorts: 0 life counter (-1 means free), 1 type, 2 offset into
	 * spriteData2, 3 direction, 4 sprite row, 5 frame override (-1 for none), 6 read cursor into
	 * spriteData, 7 and 8 position, 9 and 10 velocity, 11 start delay, 12 start of a linked
	 * bulletTable slot or -1. The type value is also the base index of its record in spriteData:
	 * +1 fire tick, +2 half-size, +3 flag bits, +5 layer.
	 */
	private short activeEntities[];
	private byte enemyData[];
	private short bulletTable[];
	private short bulletY[];
	
	private int menu;
	
	private boolean hitFlag;
		
	private byte spriteData2[];
	
	private byte offsetTable[];
		
	private final byte directionRemap[] = {
			3, 2, 1, 0, 0, 0, 4, 5, 6, 7
	};
	
	private final byte arcOffsetsA[] = {
			36,8, 0,0, -12,-24, 0,0, -36,8
	};
	
	private final byte arcOffsetsB[] = {
		    36,8, 0,0, -12,-24, 0,0, -36,8
	};

	private final short explosionFrames[] = {
			144, 160, 176, 272, 288, 304, 256, 256
	};

	private final byte dirX[] = {
			0, 1, 1, 1, 0, -1, -1, -1, 1, 1, 0, -1, -1, -1, 0, 1
	};

	private final short dirDistances[] = {
	    0, 75, 100, 75, 0, -75, -100, -75, 100, 75, 0, -75, -100, -75, 0, 75
	};

	private final short circleOffsets[] = {
		    		0,40,70,90,100,90,70,40,0,-40,-70,-90,-100,-90,-70,-40,100,90,70,40,
		    		0,-40,-70,-90,-100,-90,-70,-40,0,40,70,90
	};
	
	public boolean ready = false;
				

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
	
						// When the counter drops from 0 to -1, the slot becomes free and
						// updateByType runs once in this same pass. Setting a counter to 0
						// elsewhere therefore ends the entity on its next update.
						--activeEntities[olds + 0];
						if (activeEntities[olds + 0] >= 0) {
							int frame = spriteData[activeEntities[olds + 6]++];
	
							if (activeEntities[olds + 5] >= 0) {
								frame = activeEntities[olds + 5];
							}
	
							int layer = (spriteData[activeEntities[olds + 1] + 5]) & 255;
							
							int bltIdx;
	
							if ((bltIdx = activeEntities[olds + 12]) == -1) {
								
								// The sprite address is a big-endian 16-bit base plus row * stride
								// * 2 plus frame * width * 2. For example, bytes 0x01, 0x20 give a
								// base of 288. Positions are stored at four times pixel scale, and
								// >>2 with the 14-bit mask gives pixels, so y 1000 is drawn at 250
								// - scrollY.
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
									// On a player hit, the overlay uses the low two bits of the
									// frame, or 4 when the entity is not moving. The sprite is
									// then redrawn with its width argument reduced by hit.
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
	
							// Velocity is added after the sprite is queued, so the drawn sprite
							// lags the stored position by one step.
							activeEntities[olds + 7] += activeEntities[olds + 9];
							activeEntities[olds + 8] += activeEntities[olds + 10];
							// Shots fire when the counter equals the type's fire tick at
							// spriteData +1.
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

			// Direction is field 3 doubled, nudged by -1, 0 or +1 and wrapped to 0..15, so
			// direction 0 can become 15.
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

			// arcOffsetsA holds five x,y pairs, so field 3 must be 0..4 here. The shot goes in
			// direction field 3 + 2.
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
				// This fires a ring of eight shots: x comes from dirDistances[i] and y from [i+8],
				// scaled by 24/100. For example, i = 2 gives (24, 0).
				allocBullet(425, posX + (dirDistances[i] * 24) / 100, posY + (dirDistances[i + 8] * 24) / 100, i, 0, -1);

			}
		} else if ((type == 1425) || (type == 1475)) {

			// Field 5 both overrides the drawn frame and picks the firing direction here, so it
			// must be 0..7.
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

			// Left of 224 the shot is mirrored: it starts from x 448 and uses direction 5 instead
			// of 3. With x 100, temp1 is 348 and the y start is y + 348.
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
		// Position minus velocity undoes the step added after drawing, so spawns land where the
		// sprite was last shown.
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
				alive = false;
				state = 1;
				menu = 13;
			}
			
		} else if ((type == 475) || (type == 500)) { // 0x01DB & 0x01F4
			
			// More than 32 pixels above the top of the view, the entity is freed without spawning
			// its successor.
			if (scrollY
					- (((activeEntities[olds + 8] + spriteData[activeEntities[olds + 1] + 2]) >> 2) & 16383) > 32) {
				activeEntities[olds + 0] = -1;
				return;
			} else if (type == 500) {
				// Types 500 and 475 spawn each other at the same spot, so the pair keeps
				// alternating until it scrolls off.
				allocBullet(475, activeEntities[olds + 7], activeEntities[olds + 8], findFreeDirection(activeEntities[olds + 7], activeEntities[olds + 8], activeEntities[olds + 3]), 0, -1);
					
			} else if (type == 475) {
				allocBullet(500, activeEntities[olds + 7], activeEntities[olds + 8], activeEntities[olds + 3], 0, -1);
				
			} 
			
		}
	}

	private void spawnNearby(int type, int xp, int yp) {
		int dir = random.nextInt() & 7;
		int dist = (random.nextInt() & 7) << 2;
		// dist is a multiple of 4 from 0 to 28; dirX[dir] gives the x step and dirX[dir+8] the y
		// step.
		allocBullet(type, xp + dirX[dir] * dist, yp + dirX[dir + 8] * dist, 0, 0, -1);
	}

	private void activateVisible() {
		for (int i = 0; i < 65; i++) {
			int olds = i * 13;
			if (activeEntities[olds + 0] != -1) {
				// Only unlinked entities with flag bit 4 are checked. A hazard tile sets the
				// counter to 0, ending the entity on its next update.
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
		// Contact counts only in phase 1 with flags[0] at 0 and introTimer at 0. The sound plays
		// when the count reaches 2.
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
		// Y values are masked to 16 bits so that shorts past 32767 compare as unsigned: a stored
		// -100 becomes 65436.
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
							// Types 150, 300 and 225 stay after touching the player; other
							// unlinked entities get counter 0. Types 500 and 475 are freed at once
							// and replaced by a type 300.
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
						// beginExit.
						if (playerStats[5] == 0) {

							beginExit();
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
						// A pair is tested only when one side is linked to bulletTable and the
						// other has flag bit 1.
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
								
								// The swap makes jOffsStored the linked slot, so its field 12 is
								// never -1 here.
								int hOffs = activeEntities[jOffsStored + 12] + 8;
								// A linked entity whose bulletTable field 8 is 0 dies from any
								// qualifying hit. Otherwise only types 50 and 75, or types 300 and
								// 150 on their last tick, destroy it.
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
							
								// Types 25, 75, 300 and 150 survive the hit. Every other shot is
								// freed, and type 50 leaves a type 150 in its place.
								if ((opCode1 != 25) && (opCode1 != 75) && (opCode1 != 300) && (opCode1 != 150)) {
									activeEntities[iOffsStored + 0] = -1;
									if (opCode1 == 50) {
										allocBullet(150, activeEntities[iOffsStored + 7],
												activeEntities[iOffsStored + 8], 0, 0, -1);
									}

								}
								// Once slot i is freed, it has no more pairs to test.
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

		for (int k = 0; k < 65; k++) {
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
					
					// Types 300 and 150 count only on their last tick; continue skips the shared
					// hit handling below.
					if ((opCode == 300) || (opCode == 150)) {
						if (activeEntities[olds + 0] == 0) {
							allocBullet(300, xp, yp, 0, 0, -1);
							activeEntities[iOffs + 0] = -1;
							playerStats[8] += 2;
							hitFlag = true;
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
						hitFlag = true;
					}
				}
			}
		}
	}
	
	/**
	 * Type 525 never runs the countdown: field 0 counts up as its animation tick. The slot ends
	 * when it leaves the top of the view or when a collision sets field 0 to -1.
	 */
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

		// frame = (tick & 3) * 2 cycles through 0, 2, 4, 6. On 4 and 6 the pair is drawn side by
		// side at x ± 10; on 0 and 2 it is drawn above and below. Each pair uses frame and frame +
		// 1.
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

		// Fires on every second tick, when the post-increment above has left the tick even.
		if ((activeEntities[i + 0] & 1) == 0) {
			int directionSeed = activeEntities[i + 3];
			int rand2 = 0;
			// directionSeed lands in -2..2. The loop repeats until it differs from the stored
			// offset, so two successive shots never use the same offset. The offset is then added
			// to the 16-way aim at the player and wrapped with & 15.
			while (directionSeed == activeEntities[i + 3]) { // pick a new random aim offset
				rand2 = random.nextInt() & 3;
				directionSeed = rand2 + (random.nextInt() & 1) - 2;
			}
			activeEntities[i + 3] = (short) directionSeed;
			directionSeed = ((getDirection16(playerinputX, py, playerX, playerY)
				+ directionSeed) & 15);
			// circleOffsets holds x at 0..15 and y at 16..31, scaled by 40/100; direction 4 gives
			// (40, 0).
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

	private void spawnExplosion(int xx, int yy) {
			if (!(isHazardTile(xx, yy))) {
				if (settings[3] == 0) {
					if ((random.nextInt() & 1) == 0) {
						// Summing two 0..7 values, adding 1 and halving gives 0..7 weighted toward
						// the middle. Here % 6 keeps the index within the first six frames, so 7
						// becomes 1.
						int rand = ((random.nextInt() & 7) + (random.nextInt() & 7) + 1) / 2;
						rand = rand % 6;
						// The position is snapped down to a 32-pixel grid after a 16 offset: 75
						// gives 59 & ~31 = 32.
						allocActor(explosionFrames[rand], (xx - 16) & ~0x1f,
								(yy - 16) & ~0x1f);
					}
				} else {
					int rand1 = ((random.nextInt() & 7) + (random.nextInt() & 7) + 1) / 2;
					allocActor(explosionFrames[rand1], (xx - 16) & ~0x1f,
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
				// dir must be 0..9, the length of directionRemap.
				int offs = directionRemap[dir] * 2;

				// Each allocation advances the cursor at bulletY[offs + 1], so repeated calls for
				// the same remapped direction read successive two-byte entries.
				int ptr = bulletY[offs + 0] + bulletY[offs + 1]++ * 2;

				// Field 1 gets a big-endian pointer; the two bytes it points to go into fields 8
				// and 9, leaving field 1 two bytes further on.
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

				// The slot is marked used only after every field is filled.
				bulletTable[loops + 0] = 1;
				return loops;
			}
		}
		return -1;
	}
}
