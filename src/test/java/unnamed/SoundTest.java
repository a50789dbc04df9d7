package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import java.lang.reflect.Field;

import org.junit.Test;

import stubs.SilentMixerProvider;

/**
 * Sound through MicroEmulator's media player, out to the sound card stand-in of stubs/, which
 * counts what is not silence. Menu keys play the click (DOWN) and the alert (select).
 */
public class SoundTest {
	/** Waits until the synthesizer's output has gone quiet and returns the count heard so far. */
	private static long quiet(Emulator e) throws Exception {
		long heard = -1;
		// Stops once the count holds still across one 300 ms sleep, or after 40 tries, about 12
		// seconds. Heard starts at -1, which the count can never equal, so the first pass always
		// sleeps.
		for (int i = 0; i < 40 && heard != SilentMixerProvider.bytesHeard; i++) {
			heard = SilentMixerProvider.bytesHeard;
			Thread.sleep(300);
		}
		return heard;
	}

	/** True once sound beyond the count given is heard, within three seconds. */
	private static boolean heardAfter(long before) throws Exception {
		for (int i = 0; i < 30 && SilentMixerProvider.bytesHeard == before; i++) {
			Thread.sleep(100);
		}
		return SilentMixerProvider.bytesHeard > before;
	}

	/**
	 * Length of the sound object's private data array, read by reflection.
	 */
	private static int loaded(Object sound) throws Exception {
		Field f = sound.getClass().getDeclaredField("data");
		f.setAccessible(true);
		return ((byte[]) f.get(sound)).length;
	}

	@Test
	public void soundsLoadAndPlayEachTimeWithSfxOn() throws Exception {
		Emulator e = Emulator.mainMenu();
		Object[] sounds = (Object[]) e.get("sounds");
		// Each of the two sounds must be loaded whole, 34 bytes.
		assertEquals(34, loaded(sounds[0]));
		assertEquals(34, loaded(sounds[1]));
		// DOWN is pressed twice, so the click must play again, not only the first time.
		for (int i = 0; i < 2; i++) {
			long before = quiet(e);
			e.press(DOWN);
			assertTrue(heardAfter(before));
		}
		long before = quiet(e);
		e.press(FIRE);
		assertTrue(heardAfter(before));
	}

	@Test
	public void nothingPlaysWithSfxOff() throws Exception {
		Emulator e = Emulator.mainMenu();
		((short[]) e.get("settings"))[1] = 0;
		long before = quiet(e);
		e.press(DOWN);
		e.press(FIRE);
		// Passing here takes the full three-second wait.
		assertFalse(heardAfter(before));
	}
}
