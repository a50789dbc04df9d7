/*
 * Holds two unrelated static helpers. detectMimeType picks a content type for a sound clip by
 * comparing a few fixed bytes of its data, and falls back to MIDI. SoftKeyHandler turns the left
 * and right Commands into a simulated press and release of a soft-key code on the shared canvas,
 * on a new thread for each command. The shared canvas and both Commands must be assigned before a
 * command fires. A platform check that can switch simulation off runs once, on the first key sent.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class AudioHelper {

    public static boolean softKeysEnabled = true;

	/**
	 * There are no length checks, so data shorter than the bytes a branch reads throws
	 * ArrayIndexOutOfBoundsException. If the first byte matches the first test but byte 8 matches
	 * neither value, the result is the MIDI default.
	 */
	public static final String detectMimeType(byte[] data) {
		if (data[0] == 82) {
			if (data[8] == 87) {
				return "audio/x-wav";
			} else if (data[8] == 81) {
				return "audio/vnd.qcelp";
			}
        } else if (data[0] == 77 && data[1] == 84) {
            return "audio/midi";
        } else if (data[0] == 35) {
            return "audio/amr";
        } else if (data[0] == 77 && data[1] == 77) {
            // Determine format from the initial chunk
            int offset = data[15] + 16;

            if(data[offset] == 65 && data[offset + 1] == 84 && data[offset + 2] == 82) {
                return "audio/adpcm";
            } else if(data[offset] == 77 && data[offset + 1] == 84 && data[offset + 2] == 82) {
                return "audio/adpcm";
            } else if(data[offset] == 77 && data[offset + 1] == 77 && data[offset + 2] == 77) {
                return "audio/smaf-phrase";
            }

        } else if ((data[0] & 0xFF) == 255) {
            return "audio/mp3";
        }

        // default to MIDI
        return "audio/midi";
	}

    /**
     * These are the key numbers passed to sendSoftKey, and the key thread presses code -7 for 2
     * and -6 for 1.
     */
    public static int rightSoftKey = 2;
    public static int leftSoftKey = 1;

    private static final class SoftKeyHandler extends Canvas implements CommandListener {
        public static int pendingKey;

        private SoftKeyHandler() {}

        public final void paint(Graphics g) {}

        public final synchronized void commandAction(Command c, Displayable d) {
            try {
                if (c == rightCommand) {
                    sendSoftKey(rightSoftKey);
                } else if (c == leftCommand) {
                    sendSoftKey(leftSoftKey);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * A key other than 1 or 2 still starts a thread, and that thread sends nothing.
         */
        public final void sendSoftKey(final int key) {
            // Check the platform only once
            if (firstRun) {
                try {
                    String platform = System.getProperty("microedition.platform");
                    if (platform != null) {
                        if (platform.equals("GX25") || platform.equals("GX15")) {
                            softKeysEnabled = false;
                        }
                    }
                } catch (Throwable t) {
                }

                // The flag is cleared even when the property lookup threw, so the check is never
                // repeated.
                firstRun = false;
            }

            // Simulate Soft Key Keypress
            if (softKeysEnabled) {
                pendingKey = key;
                // Runs on its own thread so the 200 ms hold between press and release does not
                // block command dispatch. The thread presses the key it was started for, so a
                // quick second press does not change it.
                Runnable r = new Runnable() {
                    public void run() {
                        GameCanvas c = canvas;
                        if (key == 1) {
                            c.pressKey(-6);
                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException ex) {
                                ex.printStackTrace();
                            }
                            c.releaseKey(-6);
                        } else if (key == 2) {
                            c.pressKey(-7);
                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException ex) {
                                ex.printStackTrace();
                            }
                            c.releaseKey(-7);
                        }
                    }
                };

                new Thread(r).start();
            }
        }
    }

    /**
     * Each key thread reads this field when it runs, not when the command arrives, so it must be
     * assigned first.
     */
    public static GameCanvas canvas;

    public static Command rightCommand;
    public static Command leftCommand;

    public static boolean firstRun;

    public static boolean pending;

    static {
        new SoftKeyHandler();
        firstRun = true;
        pending = false;
        new Hashtable();
        new Hashtable();
        new Hashtable();
        new Vector();
    }
}
