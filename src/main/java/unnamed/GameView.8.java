package unnamed;

import IW.Ikari_Warriors;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game screen drawing. The tile map scrolls through a ring of pre-drawn row images, sprite groups
 * are clipped to a 112-pixel-wide play field, and the side panels repaint only the parts flagged
 * as changed.
 */
public final class GameView extends GameCanvas implements Runnable {

    private Ikari_Warriors game;
    private volatile Thread thread = null;
    private long startTime = 0L;
    private long elapsedTime = 0L;
    private int frameCount2 = 0;
    public int stepSize = 20;
    private String[] helpLines;
    private int screenWidth = getWidth();
    private int screenHeight = getHeight();
    private int visibleRows;
    private Graphics graphics;
    private TileRenderer buffer;
    private Image buffer2;
    private Graphics bufferGraphics;
    private Image[] images;
    private int bufferCount;
    private int frameCount;
    private int counter;
    private int nextState = 0;
    private int index;
    private int cameraX;
    private int scrollY;
    private int lastScrollY = 0;
    private int eventCount;
    /**
     * 14 cells per map row. In each cell the low 9 bits are a tile index and the upper 7 bits are
     * a marker id, where 0 means no marker.
     */
    private short tileMap[];
    private short frameOffsets[];
    private int spawnCount = 0;
    private int layoutWidth;
    private int layoutHeight;
    private int hitCount;
    private int animIndex = 0;
    private short settings[];
    private short playerStats[];
    private short flags[];
    private int nameLength = 0;
    private int cooldown;
    private boolean dirtyAmmo;
    private boolean dirtyGrenade;
    private boolean dirtyPlayerIcon;
    private boolean dirtyLetters;
    private boolean hitFlag;
    private boolean dirtyBossBar;
    private Font smallFont;
    private Image spriteSheet;
    private byte spriteData2[];
    private short groupOffsets[];
    private short groupCounts[];
    private String[] strings = StringBase.getStringData();
    /**
     * Pairs of (start, capacity) into groupOffsets, one pair per sprite group. Each slot takes 3
     * shorts, so each start is the previous start plus 3 times the previous capacity, e.g. 0 +
     * 3*25 = 75.
     */
    private final short groupIndexOffsets[] = {
        0, 25, 75, 1, 78, 15, 123, 70, 333, 5, 348, 30, 438, 12, 474, 40
    };

    private void drawPanels(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        // progress bar height for the current scroll position; only the changed part is repainted
        int barHeight = (scrollY * (8 * (11 + visibleRows) - 1)) / (eventCount - 8 * (11 + visibleRows)) + 1;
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
        // at scrollY = eventCount - 104.
        cooldown = barHeight;
        g.setFont(smallFont);
        g.setColor(13684944);
        if (hitFlag) {
            hitFlag = false;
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
                    // Advance by the real glyph width so the letters sit correctly in a
                    // proportional font.
                    j += smallFont.substringWidth(strings[2], i, 1);
                }
            }
        }
        if (dirtyBossBar) {
            dirtyBossBar = false;
            g.setColor(2097152);
            g.fillRect(120, screenHeight - 8 - 6 - 10, 47, 23);
            g.setColor(13684944);
            drawSixDigits(120, screenHeight - 8 - 6 - 8, getHealth(settings[3]) * 100);
        }
        if (playerStats[5] == 1) {
            int j = 38;
            drawSpriteFrame(354, 0, 3, (screenWidth - 118) / 2 + 1 + 2, 38);
            j += 10;
            int animPhase = 1;
            for (int i = 7; i >= 0; i--) {
                // Segments are drawn from index 7 down. Once index animIndex-1 is reached, it and
                // every later segment use frame 0. With animIndex 0 every segment keeps frame 1,
                // and with animIndex 8 every segment uses frame 0.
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
        // Pixel offset inside the current 8-pixel tile row.
        int row = scrollY & 7;
        // a new map row comes into view: take out its spawn markers and queue them
        if (!(row >= 4 || (lastScrollY & 7) < 4)) {
            if (scrollY > lastScrollY) {
                int tileY;
                if ((tileY = (scrollY >> 3) + (frameCount - 1)) < hitCount) {
                    int tileRight = tileY * 14;
                    xOfs = 0;
                    for (int i = 0; i < 14; i++) {
                        int tileIdx;
                        // Only marker ids above layoutHeight and up to 124 are spawn markers.
                        // Lower ids are drawn as alternate tiles.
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
                            // The marker is replaced by 0, 125, 126 or 127. All of these fail the
                            // spawn test, so a cell never spawns twice.
                            tileMap[tileRight] = (short) ((newIdx << 9) | (tileMap[tileRight] & 0x1ff));
                            // Queued as triples (marker id, column, map row), written from index 0
                            // on each pass.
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
                // When scrolling forward, the incoming row is the farthest ahead in the ring. When
                // scrolling back, it is the row at scrollY itself.
                tileRow += bufferCount - 1;
            }
            if (tileRow < hitCount) {
                int tilePos = tileRow * 14;
                bufferGraphics = images[tileRow % bufferCount].getGraphics();
                for (int col = 0; col < 14; col++) {
                    bufferGraphics.setClip(xOfs, 0, 8, 8);
                    short tile;
                    if (((tile = tileMap[tilePos++]) & 0xfe00) == 0) {
                        // buffer2 is a strip of 8x8 tiles, with tile n at x = 8n. Under the
                        // 8-pixel clip, drawing at xOfs - 8n shows only tile n. For example, tile
                        // 5 in column 3 is drawn at 24 - 40 = -16.
                        bufferGraphics.drawImage(buffer2, xOfs - (tile << 3), 0, 20);
                    } else {
                        int layer;
                        if ((layer = (tile & 0xfe00) >> 9) <= layoutHeight) {
                            // Marker ids up to layoutHeight select tile layoutWidth + id - 1.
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
        // The play field is 14 columns of 8 px, giving 112 px. On a 176-px-wide screen its left
        // edge is at x = 30.
        g.setClip((screenWidth - 118) / 2 + 1, (screenHeight - 8 * (11 + visibleRows)) / 2, 112, 8 * (11 + visibleRows));
        int count = bufferCount - 1;
        // Start at the bottom row and shift by the sub-row offset so that content moves smoothly.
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
        // Four rows are drawn normally, but only three when the scroll is tile-aligned.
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
                    // Each group slot holds (offset into spriteData2, x, y).
                    int posOfs = groupOffsets[offset++];
                    short sprX = groupOffsets[offset++];
                    short sprY = groupOffsets[offset++];
                    // A sprite record has signed byte dx, dy, width and height, then big-endian
                    // 16-bit values for transform, image x offset and image y offset.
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
                    // Fragments that are entirely outside the field after clipping are skipped.
                    if (fragW > fragX && fragH > fragY) {
                        g.setClip(fragX, fragY, fragW - fragX, fragH - fragY);
                        int transform;
                        // Transform 0 draws the image directly, and any other value goes through
                        // the transforming renderer.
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
        // The clip is saved here and restored at the end, because every part below replaces it.
        int frameX = graphics.getClipX();
        int frameY = graphics.getClipY();
        int frameW = graphics.getClipWidth();
        int frameH = graphics.getClipHeight();
        // The table start comes from header bytes 0-1. Entries are 2 bytes each, byte 2 is the
        // number of parts per animation and byte 3 is the number of entries per frame.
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
            // animNum is reused here to hold the part's transform. It is read only after the table
            // offset has been computed.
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

    /**
     * Splits text into at most maxLines lines no wider than screenWidth - stepSize and returns how
     * many were stored. The text must not be empty, since charAt(0) is read unconditionally.
     */
    public final int splitText(String text, String[] lines, int maxLines) {
        int lineCount = 0;
        int stepSize = this.stepSize;
        int i = 0;
        int skipFirst = 0;
        while (true) {
            String line = "";
            char ch;
            // One leading space or newline is dropped at the start of each line.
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
                            // '\0' marks the end of the text.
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
                    // Rewind so the word that did not fit starts the next line.
                    i = wordStart;
                    nextChar = text.charAt(i);
                }
                if (width >= screenWidth - stepSize || nextChar == '\0' || nextChar == '\n') {
                    skipFirst = 0;
                    lines[lineCount] = line;
                    // Another line is started only if room remains, the text has not ended and at
                    // least two characters are left.
                    if (++lineCount < maxLines && nextChar != '\0' && i < text.length() - 1) {
                        break;
                    }
                    return lineCount;
                }
            }
        }
    }

    /**
     * Returns null when the resource is absent or reading it fails.
     */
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
            }
        }
        return data;
    }

    public final void paint(Graphics g) {
        // Fixed 176x204 clip, regardless of the actual screen size.
        g.setClip(0, 0, 176, 204);
        paintScreen(g);
    }

    public final void keyPressed(int keyCode) {
        // This code is ignored before any translation happens.
        if (keyCode == -10) {
            return;
        }
        keyCode = translateKey(keyCode);
        // While pending is true, translateKey returns codes unchanged, so calls made during
        // queueing do not remap the key a second time.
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

    /**
     * Maps the absolute values 1, 6, 2, 5, 21, 22 and 20 to fixed negative codes. Every other code
     * is returned with its sign preserved.
     */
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
