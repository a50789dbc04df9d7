package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Test harness: starts the MIDlet in MicroEmulator's headless launcher with the JAD's properties,
 * presses keys through GameCanvas.pressKey/releaseKey as a user's presses arrive, and reads what
 * the game screen holds. The emulator loads the MIDlet's classes in its own class loader, so the
 * screen is reached by reflection.
 */
final class Emulator {
	/** The handset's key codes (emulator/device/handset.xml). */
	static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, FIRE = -20, SOFT_LEFT = -21, SOFT_RIGHT = -22;

	final MIDlet midlet;
	final Displayable view;

	private Emulator(MIDlet midlet, Displayable view) {
		this.midlet = midlet;
		this.view = view;
	}

	private static Common common;

	/**
	 * Sets up the headless launcher once: the handset, memory record stores and the JAD's
	 * properties. With no MIDlet started yet, this is also the display that other classes need.
	 */
	static Common device() throws Exception {
		if (common == null) {
			// Headless keeps its Common in a private field, reached here by reflection.
			Field f = Headless.class.getDeclaredField("emulator");
			f.setAccessible(true);
			common = (Common) f.get(new Headless());
			// Quiet output, memory record stores, the handset, the JAD's properties, then the
			// MIDlet class to run.
			common.initParams(new ArrayList(Arrays.asList(new String[] {"--quiet", "--rms", "memory",
				"--device", "device/handset.xml", "--propertiesjad", "iw.jad", "IW.Ikari_Warriors"})), null, J2SEDevice.class);
		}
		return common;
	}

	/** Starts the MIDlet with no saved data, as on a new handset. */
	static Emulator start() throws Exception {
		// A MIDlet left over from an earlier test is quit first, so its game thread cannot take
		// keys or paint during this run.
		stopRunning();
		// A fresh memory store means no saved data; restart() keeps the store, so saved data
		// survives it.
		device().setRecordStoreManager(new MemoryRecordStoreManager());
		return launch();
	}

	/** Starts the MIDlet with no saved data and waits for its main menu. */
	static Emulator mainMenu() throws Exception {
		Emulator e = start();
		if (!e.await("state", 1, 15000)) {
			throw new AssertionError("the main menu did not show");
		}
		return e;
	}

	/** Presses the keys of a string's characters in turn, as a cheat code is typed. */
	void type(String keys) throws Exception {
		for (int i = 0; i < keys.length(); i++) {
			press(keys.charAt(i));
		}
	}

	/** The player's stats: 0 lives, 1 ammo, 3 grenades, 5 in a tank, 6 fuel, 8 score. */
	short[] stats() throws Exception {
		return (short[]) get("playerStats");
	}

	/** Ends this run as a user's EXIT does and starts the MIDlet again on the same handset. */
	Emulator restart() throws Exception {
		stopRunning();
		return launch();
	}

	private static Emulator launch() throws Exception {
		common.initMIDlet(true);
		// Polls every 50 ms for up to 10 s; screens shown before GameView are passed over.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			MIDlet m = MIDletBridge.getCurrentMIDlet();
			Displayable d = m == null ? null : Display.getDisplay(m).getCurrent();
			if (d != null && d.getClass().getName().equals("unnamed.GameView")) {
				return new Emulator(m, d);
			}
			Thread.sleep(50);
		}
		throw new AssertionError("the game screen did not show");
	}

	/** Quits a MIDlet still running from an earlier test and waits for its game thread to end. */
	private static void stopRunning() throws Exception {
		MIDlet m = MIDletBridge.getCurrentMIDlet();
		// Only this game's MIDlet is quit.
		if (m == null || !m.getClass().getName().equals("IW.Ikari_Warriors")) {
			return;
		}
		Displayable d = Display.getDisplay(m).getCurrent();
		Thread t = null;
		if (d != null && d.getClass().getName().equals("unnamed.GameView")) {
			// The thread is read before quit so that it can be joined once quit has run.
			Field f = d.getClass().getDeclaredField("thread");
			f.setAccessible(true);
			t = (Thread) f.get(d);
		}
		m.getClass().getMethod("quit", new Class[0]).invoke(m, new Object[0]);
		if (t != null) {
			// Waits at most 5 s; a loop that is still running after that is left as it is.
			t.join(5000);
		}
	}

	/** True once the MIDlet has told the emulator it is destroyed. */
	boolean destroyed() {
		// The emulator drops its current MIDlet once the MIDlet is destroyed.
		return MIDletBridge.getCurrentMIDlet() != midlet;
	}

	Object get(String name) throws Exception {
		Field f = view.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(view);
	}

	int num(String name) throws Exception {
		// Number covers the byte, short and int fields alike.
		return ((Number) get(name)).intValue();
	}

	void set(String name, Object value) throws Exception {
		Field f = view.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.set(view, value);
	}

	/** A press and a release, as a user's key gives them, then time for the game loop. */
	void press(int key) throws Exception {
		call("pressKey", key);
		call("releaseKey", key);
		// Two frames let the game loop see both the press and the release.
		frames(2);
	}

	void call(String name, int key) throws Exception {
		Method m = view.getClass().getMethod(name, new Class[] {int.class});
		m.invoke(view, new Object[] {Integer.valueOf(key)});
	}

	/** Waits for a frame count of the game loop's 136 ms pace. */
	void frames(int n) throws InterruptedException {
		// 140 ms a frame stays ahead of the loop's 136 ms pace; frames(3) waits 420 ms.
		Thread.sleep(140L * n);
	}

	boolean threadAlive() throws Exception {
		Thread t = (Thread) get("thread");
		return t != null && t.isAlive();
	}

	/** Waits until a field holds a value; false on time-out. */
	boolean await(String name, int value, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			if (num(name) == value) {
				return true;
			}
			Thread.sleep(20);
		}
		// A last check after the deadline, so a value set right at the end still counts.
		return num(name) == value;
	}

	/** A score as the screen shows it: six digits. */
	String six(int value) {
		// Padding with five zeros and keeping the last six gives 1200 -> "0000001200" -> "001200".
		String s = "00000" + value;
		return s.substring(s.length() - 6);
	}

	/**
	 * Paints the game screen once and returns the text it draws, pieces joined by '|'. The paint
	 * runs on the display's event thread, after the game loop's own paints, as they do.
	 */
	String screen() throws Exception {
		final Screen g = new Screen();
		final Exception[] failed = new Exception[1];
		final Object done = new Object();
		// The lock is taken before callSerially so the notify cannot come before the wait.
		synchronized (done) {
			Display.getDisplay(midlet).callSerially(new Runnable() {
				public void run() {
					try {
						view.getClass().getMethod("paint", new Class[] {Graphics.class}).invoke(view, new Object[] {g});
					} catch (Exception ex) {
						failed[0] = ex;
					}
					synchronized (done) {
						done.notify();
					}
				}
			});
			// After 5 s without a paint, whatever text has been drawn by then is returned.
			done.wait(5000);
		}
		if (failed[0] != null) {
			throw failed[0];
		}
		return g.text.toString();
	}

	/** A Graphics that keeps the text drawn on it and draws nothing else. */
	static final class Screen extends Graphics {
		final StringBuffer text = new StringBuffer();
		/**
		 * The clip is 176 by 204 until the paint sets its own.
		 */
		private int cx, cy, cw = 176, ch = 204;
		private Font font = Font.getDefaultFont();
		private boolean lastWasChar;

		private void add(String s) {
			boolean one = s.length() == 1;
			// Single characters drawn one after another join without '|', so "A" then "B" reads as
			// "AB".
			if (!(one && lastWasChar) && text.length() > 0) {
				text.append('|');
			}
			text.append(s);
			lastWasChar = one;
		}

		public void drawString(String s, int x, int y, int anchor) { add(s); }
		public void drawSubstring(String s, int offset, int len, int x, int y, int anchor) { add(s.substring(offset, offset + len)); }
		public void drawChars(char[] data, int offset, int len, int x, int y, int anchor) { add(new String(data, offset, len)); }
		public void drawChar(char c, int x, int y, int anchor) { add(String.valueOf(c)); }
		public void drawImage(Image img, int x, int y, int anchor) { }
		public void drawRegion(Image src, int xs, int ys, int w, int h, int t, int x, int y, int anchor) { }
		public void drawLine(int x1, int y1, int x2, int y2) { }
		public void drawRect(int x, int y, int w, int h) { }
		public void fillRect(int x, int y, int w, int h) { }
		public void setColor(int rgb) { }
		public void setFont(Font f) { font = f; }
		public Font getFont() { return font; }
		public void setClip(int x, int y, int w, int h) { cx = x; cy = y; cw = w; ch = h; }
		public int getClipX() { return cx; }
		public int getClipY() { return cy; }
		public int getClipWidth() { return cw; }
		public int getClipHeight() { return ch; }
	}
}
