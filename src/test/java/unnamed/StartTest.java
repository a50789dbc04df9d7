package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
	/** Splash, loading of every resource, then the main menu, with the game thread still running. */
	@Test
	public void startsToTheMainMenu() throws Exception {
		Emulator e = Emulator.start();
		assertEquals(6, e.num("state"));
		assertTrue(e.await("state", 1, 15000));
		assertEquals(0, e.num("menu"));
		assertEquals(0, e.num("frameCount2"));
		e.frames(3);
		assertTrue(e.threadAlive());
	}
}
