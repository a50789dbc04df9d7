/*
 * Plays one sound clip held as bytes, through a Player built from those bytes with the detected
 * content type. load stores the bytes and builds the player, restart rewinds it and sets its loop
 * count, and play stops whichever player any instance started last, rebuilds its own if closed,
 * and starts it. The static currentPlayer is shared by every instance, so starting one clip halts
 * the previous one. Failures are printed and swallowed, so a failed sound stays silent instead of
 * throwing.
 */
package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundPlayer
implements PlayerListener {
    private Player player;
    private byte[] data = null;
    /**
     * Status copied from player events: 3 before load and after close, 1 after load, a stop or the
     * end of the clip, and 0 while playing.
     */
    private int state = 3;
    private int loopCount = 1;
    private int toneNote = 0;
    private int toneDuration;
    public static Player currentPlayer;

    public SoundPlayer(byte[] soundData, int n) {
        this.load(soundData, n);
    }

    /**
     * If creating the player fails, the error is printed and the field keeps its earlier value,
     * which is null before the first success.
     */
    private void createPlayer() {
        try {
            String mimeType = AudioHelper.detectMimeType(this.data);
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(this.data);
            this.player = Manager.createPlayer(byteArrayInputStream, mimeType);
            this.player.addPlayerListener(this);
            this.player.realize();
            // The clip plays once by default, and play later applies loopCount.
            this.player.setLoopCount(1);
            byteArrayInputStream.close();
        }
        catch (Exception e) {
            System.out.println(e.toString());
        }
    }

    public final void load(byte[] soundData, int n) throws IllegalArgumentException {
        this.data = soundData;
        this.createPlayer();
        this.state = 1;
    }

    public final synchronized void restart(int n) throws IllegalArgumentException {
        try {
            // Only a player that has moved away from the start is rewound.
            if (this.player != null && this.player.getMediaTime() != 0) {
                this.player.setMediaTime(0);
            }
        }
        catch (MediaException e) {
            System.out.println(e.toString());
        }
        catch (Exception e) {
            System.out.println(e.toString());
        }
        // MMAPI treats -1 as looping without end, so restart(0) repeats until stopped and
        // restart(3) plays the clip three times.
        this.loopCount = n != 0 ? n : -1;
        this.play();
    }

    public final synchronized void play() {
        try {
            if (this.toneNote != 0) {
                Manager.playTone(this.toneNote, this.toneDuration, 100);
            } else {
                // A player that closed itself at the end of its clip, as MicroEmulator's MIDI player
                // does, is made again.
                if (this.player == null || this.player.getState() == 0) {
                    this.createPlayer();
                }
                // Another instance's player is stopped and its resources freed before this one is
                // prefetched, so only one clip plays at a time.
                if (SoundPlayer.currentPlayer != null && SoundPlayer.currentPlayer != this.player) {
                    if (SoundPlayer.currentPlayer.getState() != 0) {
                        SoundPlayer.currentPlayer.stop();
                        SoundPlayer.currentPlayer.deallocate();
                    }
                    this.player.prefetch();
                }
                // setLoopCount is not allowed on a started (400) or closed (0) player, so the call
                // is skipped in those states and the clip keeps its earlier count.
                if (this.player.getState() != 400 && this.player.getState() != 0) {
                    this.player.setLoopCount(this.loopCount);
                }
                if (this.player.getState() != 0) {
                    this.player.start();
                }
                SoundPlayer.currentPlayer = this.player;
                this.state = 0;
            }
        }
        catch (MediaException e) {
            System.out.println(e.toString());
        }
        catch (Exception e) {
            System.out.println(e.toString());
        }
    }

    /**
     * Events other than the four listed leave state as it was.
     */
    public final void playerUpdate(Player player, String event, Object eventData) {
        if (event == "started") {
            this.state = 0;
        } else if (event == "stopped" || event == "endOfMedia") {
            this.state = 1;
        } else if (event == "closed") {
            this.state = 3;
        }
    }

    static {
        // Frequency and note number pairs; built but not kept
        int[][] pitchTable = new int[][]{
            {28, 21},
            {31, 23},
            {33, 24},
            {37, 26},
            {41, 28},
            {44, 29},
            {49, 31},
            {55, 33},
            {62, 35},
            {65, 36},
            {73, 38},
            {82, 40},
            {87, 41},
            {98, 43},
            {110, 45},
            {123, 47},
            {131, 48},
            {147, 50},
            {165, 52},
            {175, 53},
            {196, 55},
            {220, 57},
            {247, 59},
            {262, 60},
            {294, 62},
            {330, 64},
            {349, 65},
            {392, 67},
            {440, 69},
            {494, 71},
            {523, 72},
            {587, 74},
            {659, 76},
            {698, 77},
            {784, 79},
            {880, 81},
            {988, 83},
            {1047, 84},
            {1175, 86},
            {1319, 88},
            {1397, 89},
            {1568, 91},
            {1760, 93},
            {1976, 95},
            {2093, 96},
            {2349, 98},
            {2637, 100},
            {2793, 101},
            {3136, 103},
            {3520, 105},
            {3951, 107},
            {4186, 108},
        };
    }
}
