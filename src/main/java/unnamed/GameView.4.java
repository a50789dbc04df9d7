package unnamed;

import IW.Ikari_Warriors;
import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameView extends GameCanvas implements Runnable{

	private Ikari_Warriors game;
	private volatile Thread thread = null;
	private DataInputStream dataStream = null;
	private Random random;
	private long startTime = 0L;
	private long elapsedTime = 0L;
	private int frameCount = 0;
	private String version = "1.0.0";
	private int waitTime = 12;
	private int tileWidth = 8;
	private String[] texts;
	private int screenWidth = getWidth();
	private int screenHeight = getHeight();
	private int inputMode;
	private int mapPointer;
	private int mapHeight;
	private Graphics graphics;
	private Image buffer2;
	private Graphics bufferGraphics;
	private Image[] images;
	private int bufferCount;
	public int state;
	private int scrollY;
	private int mapTop;
	private int eventCount;
	private short[] tileMap;
	private short[] frameOffsets;
	private int spawnCount = 0;
	private int layoutWidth;
	private int layoutHeight;
	private int hitCount;
	private int playerX;
	private int playerY;
	private int highScore;
	private short[] playerStats;
	private byte[] spriteData;
	private short[] activeEntities;
	private short[] actorTable;
	private byte[] enemyData;
	private short[] bulletTable;
	private short[] bulletY;
	private short[] bulletDir;
	private int activeScripts = 0;
	private boolean hitFlag;
	private final byte[] directionRemap = {3,2,1,0,0,0,4,5,6,7};
	// x steps for the 8 directions, followed by the y steps
	private final byte[] dirX = { 0,1,1,1,0,-1,-1,-1,1,1,0,-1,-1,-1,0,1 };
	private final short[] cooldownTable = { 200,400,400,600,1000,2000,100 };

	// Steps every script slot: counts down its timer and, when it runs out, reads the next command byte
	private void runScripts()
	{
		// Scripts use 30 slots of 10 shorts each. Field 0 is the countdown (-1 means idle), 1 the
		// read position in enemyData, 2 the heading, 8 the mode, 9 the kind, and 6/7 the x/y
		// position.
		for (int slot = activeScripts = 0; slot < 30; ++slot)
		{
			int base = slot * 10;
			if (bulletTable[base + 0] == -1) continue;
			++activeScripts;
			if (--bulletTable[base + 0] == 0)
			{
				// The slot is parked at -1 here and is re-armed only when a bullet is allocated
				// below. A -1 command, an off-screen spawn or a failed allocation all leave the
				// script stopped.
				bulletTable[base + 0] = -1;
				byte command;
				if ((command = enemyData[bulletTable[base + 1]++]) != -1)
				{
					// -9: relative jump, -10: conditional jump on the target zone
					if (command == -9)
					{
						// The jump offset is added while the position still points at the offset
						// byte, so an offset of 1 just skips that byte.
						bulletTable[base + 1] += enemyData[bulletTable[base + 1]];
						command = enemyData[bulletTable[base + 1]++];
					}
					else if (command == -10)
					{
						// The zone size is (b*2/4)<<2, so a byte of 10 gives 20 and a byte of 3
						// gives 4. When the player is outside the zone the jump is taken;
						// otherwise only the offset byte is skipped.
						if (!isInTargetZone(bulletTable[base + 6], bulletTable[base + 7], 1, (int)(enemyData[bulletTable[base + 1]++] * 2 / 4) << 2))bulletTable[base + 1] += enemyData[bulletTable[base + 1]];
						else ++bulletTable[base + 1];
						command = enemyData[bulletTable[base + 1]++];
					}
					// Reversal is per command, so the flag is cleared before each new one.
					bulletTable[base + 5] = 0;
					// -2 .. -7: direction changes
					if (command <= -2 && command >= -7)
					{
						// Adding 4 and masking with 7 turns a heading to its opposite, for example
						// 1 becomes 5.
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
					// Sprite records are 25 bytes long. Byte 0 holds the step count, byte 2 the
					// radius, byte 3 the flags, and bytes 9..24 an x/y step pair for each of the 8
					// headings.
					int spriteOffset = command * 25;
					// Positions are in quarter pixels: 448 is 112 pixels, the 14 columns of 8.
					// Only sprites that are within the strip and near the scrolled view are
					// spawned.
					if (bulletTable[base + 6] + spriteData[spriteOffset + 2] >= 0 &&
						bulletTable[base + 6] - spriteData[spriteOffset + 2] < 448 &&
						scrollY - (int)(bulletTable[base + 7] + spriteData[spriteOffset + 2] >> 2 & 16383) <= 28 &&
						(int)(bulletTable[base + 7] - spriteData[spriteOffset + 2] >> 2 & 16383) - (scrollY + mapHeight) <= 48)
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
							// The timer is set to the sprite's step count, and the position moves
							// ahead by steps times velocity. For example, 10 steps at 3 units per
							// step add 30, which is where the sprite will be when the timer runs
							// out.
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
			// This value is passed as a sprite offset. 1275 is record 51 at 25 bytes per record.
			int sound = 1275;
			if (bulletTable[slot + 9] == 1)
			{
				sound = 1300;
				spawnExplosion(activeEntities[entity + 7], activeEntities[entity + 8]);
			}
			else if (bulletTable[slot + 9] == 2)
			{
				sound = 1325;
				spawnExplosion(activeEntities[entity + 7], activeEntities[entity + 8]);
			}
			allocBullet(sound, activeEntities[entity + 7], activeEntities[entity + 8], 0, 0, -1);
			bulletTable[slot + 0] = -1;
		}
		else if (bulletTable[slot + 8] == 1)
		{
			if (bulletTable[slot + 9] == 5)
			{
				// A kind-5 break-up spawns four pieces 16 quarter units, or 4 pixels, off each
				// diagonal.
				allocBullet(150, activeEntities[entity + 7] - 16, activeEntities[entity + 8] + 16, 0, 0, -1);
				allocBullet(150, activeEntities[entity + 7] + 16, activeEntities[entity + 8] + 16, 0, 0, -1);
				allocBullet(150, activeEntities[entity + 7] - 16, activeEntities[entity + 8] - 16, 0, 0, -1);
				allocBullet(150, activeEntities[entity + 7] + 16, activeEntities[entity + 8] - 16, 0, 0, -1);
			}
			allocBullet(300, activeEntities[entity + 7], activeEntities[entity + 8], 0, 0, -1);
			bulletTable[slot + 0] = -1;
		}
		// The gain is the kind's table value divided by 100. Kind 4 adds 10 and kind 6 adds 1. The
		// kind must stay within 0..6.
		playerStats[8] +=  cooldownTable[bulletTable[slot + 9]] / 100;
		hitFlag = true;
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

	private void updateSprites()
	{
		// There are 65 entities of 13 shorts each. Field 12 holds the base of the owning script
		// slot, or -1 when there is none.
		for (int entity = 0; entity < 65; ++entity)
		{
			int base = entity * 13;
			if (activeEntities[base + 0] == -1 || activeEntities[base + 12] == -1) continue;
			// The entry is marked free before the explosion spawns its pieces.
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
		// There are only 5 count rows, so row 4 has no next row to copy into.
		if (row < 4)
		{
			for (int col = 0; col < 8; ++col) bulletDir[(row + 1) * 8 + col] = bulletDir[row * 8 + col];
			int tileIndex = 0;
			for (int strip = 0; strip < hitCount; ++strip)
				for (int column = 0; column < 14; ++column)
				{
					short tile;
					if (((tile = tileMap[tileIndex++]) & 65024) == 0) continue;
					int code;
					// Tile codes 81..90 are counted into columns chosen by directionRemap, so
					// codes 87..90 all land in column 0.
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
			// The reverse of the last turn is never chosen as a detour.
			short current = (short)(bulletTable[base + 3] + 4 & 7);
			for (int step = 1; step < 4; ++step)
			{
				boolean blockedA = true;
				short dirA;
				if ((dirA = (short)(bulletTable[base + 2] + step & 7)) != current) blockedA = isPathBlocked(bulletTable[base + 6], bulletTable[base + 7], spriteOffset, dirA, spriteData[spriteOffset + 0]);
				boolean blockedB = true;
				short dirB;
				if ((dirB = (short)(bulletTable[base + 2] + -step & 7)) != current) blockedB = isPathBlocked(bulletTable[base + 6], bulletTable[base + 7], spriteOffset, dirB, spriteData[spriteOffset + 0]);
				// When exactly one side is open it is taken; when both are, one is picked at
				// random. When all three widths are closed, the reverse is returned.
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
			// dirX[12] is -1, so this also tests a point 24 units lower in y.
			if (isWalkable(x, y + dirX[12] * 24)) return true;
		}
		return false;
	}

	private int findFreeDirection(int x, int y, int facing)
	{
		// y is kept in a short, so the mask reads it back in the range 0..65535. For example,
		// -32768 becomes 32768.
		int py = y & 65535;
		int dir = getDirection8(x, py, playerX, playerY);
		// Probes 32 units, or 8 pixels, ahead. Detours that would leave x in 0..447 are not
		// considered.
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
			return (short)(dir + 4 & 7);
		}
		return dir;
	}

	private boolean isAreaClear(int x, int y)
	{
		// True only if all four probe corners lie on code-127 tiles. The corners are offset
		// asymmetrically by +12 and -16.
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
		if (tileY > eventCount - 1) return false;
		int code;
		// The upper 7 bits of a map cell are its code and the lower 9 bits its graphic. Cells are
		// stored 14 per row, each covering 8 pixels.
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
					// Entries are a code followed by a column and a row. Multiplying by 8 and then
					// shifting left by 2 turns tile units into quarter pixels.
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
						// Codes 81..84 are skipped unless they match highScore. In that case the
						// index still moves past the two coordinates to keep the list aligned.
						if (entry - 81 == highScore) allocSlot(90 - entry, frameOffsets[index++] * 8 << 2, frameOffsets[index++] * 8 + 8 << 2);
						else index += 2;
					}
					else allocSlot(90 - entry, frameOffsets[index++] * 8 << 2, frameOffsets[index++] * 8 + 8 << 2);
				}
			}
			// The list is consumed in one pass and must be refilled before more spawns happen.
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
		// Unlike the hazard and walkable tests, a point outside the map is clamped to the edge
		// tile instead of returning false.
		if ((tileX = x >> 2 & 16383) < 0) tileX = 0;
		else if (tileX > 111) tileX = 111;
		int tileY;
		if ((tileY = y >> 2 & 16383) < mapTop) tileY = mapTop;
		else if (tileY > eventCount - 1) tileY = eventCount - 1;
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
		if (tileY > eventCount - 1) return false;
		if ((tileMap[tileY / 8 * 14 + tileX / 8] & 65024) >> 9 == 126) return true;
		return false;
	}
 
	private void drawTileRows(int col, int row, int cols, int rows)
	{
		int rowDelta;
		// Only rows that fall inside the ring of bufferCount row images are redrawn. The rest are
		// skipped or trimmed.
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
				// Map rows share the row images modulo bufferCount.
				bufferGraphics = images[row++ % bufferCount].getGraphics();
				for (int c = 0; c < cols; ++c)
				{
					bufferGraphics.setClip(px, 0, 8, 8);
					// The 8x8 clip combined with the offset selects a single tile from the strip
					// image. 20 is TOP|LEFT.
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
					// Codes up to layoutHeight replace the cell's graphic with tile layoutWidth +
					// code - 1.
					if ((layoutIndex = (tile & 65024) >> 9) <= layoutHeight) bufferGraphics.drawImage(buffer2, px - (layoutIndex - 1 + layoutWidth) * 8, 0, 20);
					else bufferGraphics.drawImage(buffer2, px - (tile & 511) * 8, 0, 20);
				}
				px += 8;
			}
		}
	}
 
	/**
	 * Returns 0..15. 0 is +y, 4 is +x, 8 is -y and 12 is -x. For example, dx=100, dy=10 picks 4
	 * because 100 >= 5*10.
	 */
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
  
	/**
	 * Returns the 8-way heading used by dirX. An axis is chosen when the minor/major ratio is 3/8
	 * or less; for example, dx=80, dy=-20 gives 2.
	 */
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
	 * Returns only 0, 1 or 2, and 1 is returned only when dy < 0.
	 */
	private int getDirection4(int fromX, int fromY, int toX, int toY)
	{
		int fy = fromY & 65535;
		int dx = toX - fromX;
		int dy;
		if ((dy = toY - fy) < 0)
		{
			if (dx >= 0)
			{
				if (Math.abs(dx) >= Math.abs(dy)) return 0;
			}
			else if (Math.abs(dx) >= Math.abs(dy)) return 2;
			return 1;
		}
		if (dx >= 0) return 0;
		return 2;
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
 
	/**
	 * True when the player is between 0 and range units smaller in y, and the y gap is at least
	 * factor times the x gap.
	 */
	private boolean isBelowTarget(int x, int y, int factor, int range)
	{
		int fy = y & 65535;
		if (playerY - fy > -range && playerY - fy <= 0 && Math.abs(playerY - fy) >= Math.abs(playerX - x) * factor) return true;
		return false;
	}
}
