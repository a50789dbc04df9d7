package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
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

	/** Sets up the headless launcher's device with no MIDlet, for classes that need a display. */
	static void device() throws Exception {
		Field f = Headless.class.getDeclaredField("emulator");
		f.setAccessible(true);
		Common common = (Common) f.get(new Headless());
		common.initParams(new ArrayList(), new DeviceEntry("Default device", null,
			"org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
	}

	static Emulator start() throws Exception {
		Headless.main(new String[] {"--device", "device/handset.xml", "--propertiesjad", "iw.jad", "IW.Ikari_Warriors"});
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

	Object get(String name) throws Exception {
		Field f = view.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(view);
	}

	int num(String name) throws Exception {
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
		frames(2);
	}

	void call(String name, int key) throws Exception {
		Method m = view.getClass().getMethod(name, new Class[] {int.class});
		m.invoke(view, new Object[] {Integer.valueOf(key)});
	}

	/** Waits for a frame count of the game loop's 136 ms pace. */
	void frames(int n) throws InterruptedException {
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
		return num(name) == value;
	}
}
