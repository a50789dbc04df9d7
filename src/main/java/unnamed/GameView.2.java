package unnamed;

import IW.Ikari_Warriors;
import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Displayable;

public final class GameView extends GameCanvas implements Runnable {
    private Ikari_Warriors game;
    private volatile Thread thread = null;

    private DataInputStream dataStream = null;
    private Random random;
    private long startTime = 0L;
    private long elapsedTime = 0L;
    private int frameCount2 = 0;
    private String version = "1.0.0";
    private int screenWidth = ((Displayable) this).getWidth();
    private int baseY = 112;
    private int mapHeight;
    public int state;
    private int cameraX;
    private int scrollY;
    private short[] tileMap;
    private int cameraLimit;
    private int hitCount;
    private int cursorX = 0;
    private int cursorY = 0;
    private int hold = 0;
    private int homeY = 0;
    private int playerX;
    private int playerY;
    private int anchorX;
    private int anchorY;
    private int hitRange = 12;
    private int animFrame = 0;
    private int attackState = 0;
    private int phase = 0;
    private int introTimer = 0;
    private boolean canExit = false;
    private boolean climbing = false;
    private short[] playerStats;
    private short[] flags;
    private byte[] spriteData;
    private short[] activeEntities;
    private int bulletIndex = 0;
    private short[] bgObjectData;
    private short[] actorTable;
    private int actorIndex = 0;
    private int inputTimeout;
    private boolean dirtyAmmo;
    private boolean dirtyGrenade;
    private boolean dirtyLetters;
    private boolean hitFlag;
    private byte[] spriteData2;
    private final byte[] dropOffsets = new byte[]{4, 0, -4};
    private final byte[] dyTable = new byte[]{8, -4, 0, -5, -8, -4};

    private final short[] circleOffsets = new short[]{0, 40, 70, 90, 100, 90, 70, 40, 0, -40, -70, -90, -100, -90, -70, -40, 100, 90, 70, 40, 0, -40, -70, -90, -100, -90, -70, -40, 0, 40, 70, 90};
    public boolean ready = false;

    // Counts down and, when it runs out, launches projectile 675 at a random spot near the aim point.
    private void spawnEnemy() {
        --this.inputTimeout;
        // The timer acts only on reaching exactly 0, then reloads to 22.
        if (this.inputTimeout == 0) {
            this.playSound(1);
            this.inputTimeout = 22;
            // Each axis gets a random offset of -3 to 3 tiles (-24 to 24 px).
            int targetX = this.anchorX + ((this.random.nextInt() & 3) - (this.random.nextInt() & 3)) * 8;
            // With baseY at 112, x stays within 8 to 104 px.
            targetX = targetX < 8 ? 8 : (targetX > this.baseY - 8 ? this.baseY - 8 : targetX);
            int targetY = this.mapHeight - this.anchorY + ((this.random.nextInt() & 3) - (this.random.nextInt() & 3)) * 8;
            targetY = targetY < 8 ? 8 : (targetY > this.mapHeight - 8 ? this.mapHeight - 8 : targetY);
            int frame;
            // If spriteData[686] held 8, targetY 100 would give 400 / 8 - 4 = 46.
            if ((frame = (targetY << 2) / this.spriteData[686] - 4) < 1) {
                frame = 1;
            }

            // The addition happens before the shift, so the pixel sum is converted to quarter
            // pixels.
            this.allocBullet(675, targetX + this.cameraX << 2, this.mapHeight + this.scrollY << 2, 4, frame, -1);
        }

    }

    private int findOpenX(int startX, int endX, int step, int y) {
        // The loop stops only on exact equality with endX, so startX must lie on the step's side
        // of endX.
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
            // A tie goes to the left side. The result lands 4 px beyond the free column.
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
                // Results come back in whole pixels, so quarter-pixel bits of x are dropped
                // whenever a scan runs.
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
            // Searching starts at actorIndex and wraps, so the 15 attempts cover every slot once.
            int base = this.actorIndex * 15;
            if (this.actorTable[base + 0] == 0) {
                this.actorTable[base + 0] = 1;
                this.actorTable[base + 1] = (short)type;
                // 32 quarter pixels is one 8 px tile. The shift comes before the row, bottom edge
                // and hotspot are derived, so all of them move with it.
                if (this.bgObjectData[type + 11] != -1) {
                    y += 32;
                }

                // Positions are kept in quarter pixels inside shorts. ">> 2 & 16383" yields the
                // pixel value, and the mask also recovers y values above 32767 that wrapped
                // negative in the short.
                this.actorTable[base + 2] = (short)((x >> 2 & 16383) / 8);
                this.actorTable[base + 4] = (short)x;
                // The width is in tiles. For example, 2 tiles give 2 × 8 << 2 = 64 units, which is
                // 16 px.
                this.actorTable[base + 5] = (short)(this.actorTable[base + 4] + (this.bgObjectData[type + 0] * 8 << 2));
                this.actorTable[base + 3] = (short)((y >> 2 & 16383) / 8);
                this.actorTable[base + 6] = (short)y;
                this.actorTable[base + 7] = (short)(this.actorTable[base + 6] + (this.bgObjectData[type + 1] * 8 << 2));
                this.actorTable[base + 8] = this.bgObjectData[type + 2];
                if ((this.bgObjectData[type + 3] & 32767) == 1) {
                    // Mode 1 indexes 6-byte records of spriteData2. Mode 2 stores a bullet type,
                    // which allocBullet reads as an offset into 25-byte records of spriteData.
                    this.actorTable[base + 9] = (short)(this.bgObjectData[type + 6] * 6);
                } else if ((this.bgObjectData[type + 3] & 32767) == 2) {
                    this.actorTable[base + 9] = (short)(this.bgObjectData[type + 6] * 25);
                }

                this.actorTable[base + 12] = (short)(this.actorTable[base + 4] + (this.bgObjectData[type + 8] << 2));
                this.actorTable[base + 13] = (short)(this.actorTable[base + 6] + (this.bgObjectData[type + 9] << 2));
                this.actorTable[base + 11] = 0;
                this.actorTable[base + 10] = 0;
                // Type 112 starts at index 1, the middle entry of dropOffsets.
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
                    // Without a zone size, field 8 keeps the value copied from bgObjectData[type +
                    // 2] at allocation.
                    if (this.bgObjectData[this.actorTable[base + 1] + 4] != 0) {
                        if (this.isInTargetZone(this.actorTable[base + 12], this.actorTable[base + 13], this.bgObjectData[this.actorTable[base + 1] + 4], this.bgObjectData[this.actorTable[base + 1] + 5])) {
                            // The sound plays only on the frame field 8 turns from 0 to 1.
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
                                // With a frame count of 1 the frame alternates between 0 and -1.
                                // Only frames >= 0 are drawn, so the actor blinks once per period.
                                if (this.bgObjectData[this.actorTable[base + 1] + 10] == 1) {
                                    if (this.actorTable[base + 10] < -1) {
                                        this.actorTable[base + 10] = 0;
                                    }
                                } else if (this.actorTable[base + 10] < 0) {
                                    // Other counts cycle downwards and wrap. For example, count 3
                                    // gives 2, 1, 0, 2, ...
                                    this.actorTable[base + 10] = (short)(this.bgObjectData[this.actorTable[base + 1] + 10] - 1);
                                }
                            }

                            if (this.actorTable[base + 10] >= 0) {
                                // The image offset is the 16-bit value from bytes 0 and 1 plus
                                // frame × byte 2 × 2.
                                this.addSprite(this.spriteData2[this.actorTable[base + 9] + 2], (this.spriteData2[this.actorTable[base + 9] + 0] << 8) + (this.spriteData2[this.actorTable[base + 9] + 1] & 255) + this.actorTable[base + 10] * this.spriteData2[this.actorTable[base + 9] + 2] * 2, (this.actorTable[base + 12] >> 2 & 16383) - this.cameraX, (this.actorTable[base + 13] >> 2 & 16383) - this.scrollY, 0);
                            }
                        } else if ((this.bgObjectData[this.actorTable[base + 1] + 3] & 32767) == 2 && this.actorTable[base + 11] == 0) {
                            this.allocBullet(this.actorTable[base + 9], this.actorTable[base + 12], this.actorTable[base + 13], 0, 0, -1);
                        }

                        // Reloading to period - 1 acts once every period frames; with period 20
                        // the timer runs 19 down to 0.
                        --this.actorTable[base + 11];
                        if (this.actorTable[base + 11] < 0) {
                            this.actorTable[base + 11] = (short)(this.bgObjectData[this.actorTable[base + 1] + 7] - 1);
                        }
                    } else if (this.actorTable[base + 11] > 0) {
                        --this.actorTable[base + 11];
                    }

                    // Frees the actor once its bottom edge is more than 24 px above scrollY.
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
        // This is the span in whole tiles, from quarter-pixel edges.
        int width = (this.actorTable[base + 5] - this.actorTable[base + 4] >> 2 & 16383) / 8;
        int height = (this.actorTable[base + 7] - this.actorTable[base + 6] >> 2 & 16383) / 8;
        if (this.bgObjectData[this.actorTable[base + 1] + 11] != -1) {
            this.scatterExplosion(base);
            this.setTileFlag(column, row, width, height, this.bgObjectData[this.actorTable[base + 1] + 11]);
            this.drawTileRows(column, row, width, height);
        } else if (width == 1 && height == 1) {
            // 16 units is 4 px into the object.
            this.allocBullet(300, this.actorTable[base + 4] + 16, this.actorTable[base + 6] + 16, 0, 0, -1);
        } else {
            this.scatterExplosion(base);
        }

        if (this.bgObjectData[this.actorTable[base + 1] + 14] <= 0) return;
        short entryCount = this.bgObjectData[this.actorTable[base + 1] + 14];
        int entry = this.bgObjectData[this.actorTable[base + 1] + 15];
        // This turns the row into a map row by adding cameraLimit.
        int mapRow = row + this.cameraLimit;

        // Spawns the actors listed for the destroyed object's map row.
        for(int n = 0; n < entryCount; ++n) {
            if (this.bgObjectData[entry] == mapRow) {
                short spawnCount = this.bgObjectData[++entry];
                int cursor = this.bgObjectData[++entry];

                for(int k = 0; k < spawnCount; ++k) {
                    // Spawn records are 3 shorts: object id, column offset and row offset, both
                    // relative to the destroyed object. Ids become bgObjectData offsets through ×
                    // 16.
                    this.allocActor(this.bgObjectData[cursor++] * 16, (column + this.bgObjectData[cursor++]) * 8 << 2, (row + this.bgObjectData[cursor++]) * 8 << 2);
                }

                // Only the first entry matching the row spawns.
                return;
            }

            entry += 3;
        }

    }

    private void updateFlyer(int base) {
        if (this.actorTable[base + 8] == 1) {
            // Field 10 picks one of three directions (0, 1 or 2), matching the three dropOffsets
            // and three dyTable pairs.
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

            // Shots need the trigger, a zero timer and phase 0 or 1. The muzzle offset is the
            // dyTable pair for field 10, and the bullet direction is field 10 + 3.
            if (this.actorTable[base + 8] == 1 && this.actorTable[base + 11] == 0 && (this.phase == 0 || this.phase == 1)) {
                this.allocBullet(600, this.actorTable[base + 12] + (this.dyTable[this.actorTable[base + 10] * 2] << 2), this.actorTable[base + 13] + (this.dyTable[this.actorTable[base + 10] * 2 + 1] << 2), this.actorTable[base + 10] + 3, 0, -1);
            }

            --this.actorTable[base + 11];
            if (this.actorTable[base + 11] < 0) {
                this.actorTable[base + 11] = (short)(this.bgObjectData[this.actorTable[base + 1] + 7] - 1);
            }
        }

        // The flyer is drawn every frame, even while untriggered.
        this.addSprite(this.spriteData2[this.actorTable[base + 9] + 2], (this.spriteData2[this.actorTable[base + 9] + 0] << 8) + (this.spriteData2[this.actorTable[base + 9] + 1] & 255) + this.actorTable[base + 10] * this.spriteData2[this.actorTable[base + 9] + 2] * 2, (this.actorTable[base + 12] >> 2 & 16383) - this.cameraX + this.dropOffsets[this.actorTable[base + 10]], (this.actorTable[base + 13] >> 2 & 16383) - this.scrollY, 0);
    }

    private void updateTurret(int base) {
        if (this.actorTable[base + 8] == 1) {
            // This fires in the first sixth of each cycle, on even timer values only. With period
            // 60, volleys go out at 58, 56, 54 and 52.
            if (this.actorTable[base + 11] > this.bgObjectData[this.actorTable[base + 1] + 7] * 5 / 6 && (this.actorTable[base + 11] & 1) == 0) {
                // Field 14 holds the left gun in bits 12-15 (direction) and 8-11 (range), and the
                // right gun in bits 4-7 and 0-3.
                this.allocBullet(this.actorTable[base + 9], this.actorTable[base + 12], this.actorTable[base + 13], (this.actorTable[base + 14] >> 12) & 15, (this.actorTable[base + 14] >> 8) & 15, -1);
                // The second gun sits 64 units (16 px) to the right of the first.
                this.allocBullet(this.actorTable[base + 9], this.actorTable[base + 12] + 64, this.actorTable[base + 13], (this.actorTable[base + 14] >> 4) & 15, this.actorTable[base + 14] & 15, -1);
            }

            --this.actorTable[base + 11];
            if (this.actorTable[base + 11] < 0) {
                this.actorTable[base + 11] = (short)(this.bgObjectData[this.actorTable[base + 1] + 7] - 1);
                // Aim is recomputed only when the timer wraps; the volleys that follow all use
                // this value.
                int leftDir = this.getDirection16(this.actorTable[base + 12], this.actorTable[base + 13], this.playerX, this.playerY);
                int rightDir = this.getDirection16(this.actorTable[base + 12] + 64, this.actorTable[base + 13], this.playerX, this.playerY);
                int distY = Math.abs(this.playerY - (this.actorTable[base + 13] & '\uffff'));
                int leftRange = 15;
                // Range stays 15 unless the player is further away vertically than horizontally.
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
            // Boxes overlap on both axes, with y compared as unsigned 16-bit. Only live actors
            // (state 1) whose bgObjectData[type + 13] shares a bit with mask are hit, so a dying
            // actor cannot be hit again.
            if (this.actorTable[base + 0] == 1 && (this.bgObjectData[this.actorTable[base + 1] + 13] & mask) != 0 && maxX >= this.actorTable[base + 4] && maxY >= (this.actorTable[base + 6] & '\uffff') && minX <= this.actorTable[base + 5] && minY <= (this.actorTable[base + 7] & '\uffff')) {
                if (mask == 2) {
                    this.actorTable[base + 0] = -2;
                    // × 100 / 100 leaves the value unchanged.
                    this.playerStats[8] += this.bgObjectData[this.actorTable[base + 1] + 12] * 100 / 100;
                    this.hitFlag = true;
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
                this.canExit = true;
                if (this.climbing) {
                    // hitRange is in quarter pixels, so 12 means within 3 px on both axes.
                    if (Math.abs(this.playerX - this.actorTable[base + 12]) < this.hitRange && Math.abs(this.playerY - (this.actorTable[base + 13] & '\uffff')) < this.hitRange) {
                        // Restores the joystick values saved in cursorPhase and joyDoneFlag.
                        this.cursorX = this.hold;
                        this.cursorY = this.homeY;
                        this.canExit = false;
                        this.climbing = false;
                        this.playerStats[5] = 1;
                        this.attackState = 0;
                        short data = this.actorTable[base + 14];
                        // Field 14 packs one value in bits 0-9 and one in bits 11-15; bit 10 is
                        // not read.
                        this.playerStats[6] = (short)(data & 1023);
                        if (this.flags[0] == 0) {
                            this.playerStats[7] = (short)(data >> 11 & 31);
                        }

                        this.animFrame = 0;
                        this.actorTable[base + 0] = 0;
                        this.playSound(1);
                    } else {
                        // This steers the joystick one step toward the actor on each axis and
                        // stops within hitRange. y = 1 means the player's y is smaller.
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
            // Every type except 224 adds its value first, including those freed or killed below.
            this.playerStats[8] += this.bgObjectData[this.actorTable[base + 1] + 12] * 100 / 100;
            this.hitFlag = true;
            if (this.actorTable[base + 1] == 144) {
                this.actorTable[base + 0] = 0;
                this.playerStats[3] += 40;
                // playerStats[3] is capped at 99.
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
                    // Taking type 256 a second time also sets playerStats[13].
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
                    this.updateSprites();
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
                    // Remaining types die through the same -2 countdown as a hit.
                    this.actorTable[base + 0] = -2;
                    if (this.playerStats[5] == 0) {
                        this.beginExit();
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

        // Explosions lie on an 8 px grid starting 2 px inside the actor's box.
        for(int row = (this.actorTable[base + 6] >> 2 & 16383) + 2; row < bottom; row += 8) {
            this.random.nextInt();
            int bits = this.random.nextInt();
            int flip = rowFlip;

            for(int column = (this.actorTable[base + 4] >> 2 & 16383) + 2; column < right; column += 8) {
                // The same 3 random bits shift x and y by 0 to 7 px. The addition happens before
                // the shift.
                this.allocBullet(150, column + (bits & 7) << 2, row + (bits & 7) << 2, 0, (flip & 1) - 1, -1);
                bits >>= 3;
                // flip alternates between -1 and 0, giving frame 0 or -1 (a one-frame delay). The
                // row's starting value also alternates, which staggers the delays in a
                // checkerboard.
                flip = ~flip;
            }

            rowFlip = ~rowFlip;
        }

        // Frame -3 delays the center explosion by 3 frames.
        this.allocBullet(300, this.actorTable[base + 4] + (this.actorTable[base + 5] - this.actorTable[base + 4]) / 2, this.actorTable[base + 6] + (this.actorTable[base + 7] - this.actorTable[base + 6]) / 2, 0, -3, -1);
    }

    // Writes the value into the upper seven bits of each tile in the rectangle (rows are 14 tiles wide).
    private void setTileFlag(int column, int row, int width, int height, int value) {
        int index = row * 14 + column;
        // Only 7 bits of value survive; for example, 5 becomes 0x0A00. The low 9 bits of each tile
        // are kept.
        int bits = (value << 9) & 0xfe00;

        for(int y = 0; y < height; ++y) {
            for(int x = 0; x < width; ++x) {
                this.tileMap[index] = (short)(this.tileMap[index++] & 511 | bits);
            }

            // Jumps to the same column of the next row, so column + width must stay within 14.
            index += 14 - width;
        }

    }

    private void markTileSprites(int unused) {
        int index = 0;

        for(int row = 0; row < this.hitCount; ++row) {
            for(int column = 0; column < 14; ++column) {
                short tile;
                int objectId;
                // Object ids 104 to 124 in bits 9 to 15 map to 16-short records counted backwards:
                // id 124 gives offset 0, id 104 gives offset 320.
                if (((tile = this.tileMap[index++]) & 0xfe00) != 0 && (objectId = (tile & 0xfe00) >> 9) >= 104 && objectId <= 124) {
                    int objectBase = (124 - objectId) * 16;
                    short entryCount;
                    if ((entryCount = this.bgObjectData[objectBase + 14]) > 0) {
                        int entry = this.bgObjectData[objectBase + 15];

                        for(int n = 0; n < entryCount; ++n) {
                            if (this.bgObjectData[entry] == -1) {
                                // Stores row + 1 plus cameraLimit. resolveActor matches against
                                // its stored row plus cameraLimit, and allocActor places objects
                                // with a replacement tile one row lower, so the two must stay in
                                // step.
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
            // Field 0 holds -1 for a free slot.
            if (this.activeEntities[base + 0] == -1) {
                this.activeEntities[base + 11] = 0;
                // A negative frame becomes a start delay in field 11. A positive frame up to
                // spriteData[type] replaces the start count; a larger one goes to field 5 minus
                // (count + 1). With count 4, frame 6 stores 1.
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

                // This is an offset into 6-byte records of spriteData2.
                this.activeEntities[base + 2] = (short)(this.spriteData[type + 4] * 6);
                // Bytes 6 and 7 form a 16-bit value; the low byte is read unsigned.
                this.activeEntities[base + 6] = (short)((this.spriteData[type + 6] << 8) + (this.spriteData[type + 7] & 255));
                int dirFrame = 0;
                byte motion;
                if ((motion = this.spriteData[type + 8]) == 16) {
                    this.activeEntities[base + 4] = 0;
                    // Direction must be 0 to 15. x uses the first 16 entries, and y uses the same
                    // table a quarter turn on. For example, direction 2 with speed 8 gives 70 × 8
                    // / 100 = 5.
                    this.activeEntities[base + 9] = (short)(this.circleOffsets[direction] * this.spriteData[type + 9 + 4] / 100);
                    this.activeEntities[base + 10] = (short)(this.circleOffsets[direction + 16] * this.spriteData[type + 9 + 1] / 100);
                } else {
                    if (motion == 8) {
                        dirFrame = direction;
                    } else if (motion == 4) {
                        // With 4 facing frames, two directions share one frame.
                        dirFrame = direction / 2;
                    }

                    this.activeEntities[base + 4] = (short)dirFrame;
                    // Each direction has its own x,y speed byte pair, starting at byte 9 of the
                    // record.
                    int speedIndex = type + (9 + direction * 2);
                    this.activeEntities[base + 9] = (short)this.spriteData[speedIndex++];
                    this.activeEntities[base + 10] = (short)this.spriteData[speedIndex];
                }

                this.activeEntities[base + 3] = (short)direction;
                // Searching resumes after the slot just taken.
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

}
