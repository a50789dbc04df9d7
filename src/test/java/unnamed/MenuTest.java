/*
 * Drives the main menu's jobs through the Emulator harness: each test starts a fresh MIDlet with
 * an empty memory record store, moves with DOWN, picks with FIRE, and checks the view's page
 * number in "menu", the text a paint draws and the settings array. Tests that call restart check
 * what was written, because restart keeps the handset's record store while mainMenu replaces it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import org.junit.Test;

/** The menu jobs, run from the main menu with the handset's keys. */
public class MenuTest {
	/**
	 * Each press already waits two frames, so the cursor has moved before the next press.
	 */
	private static void down(Emulator e, int rows) throws Exception {
		for (int i = 0; i < rows; i++) {
			e.press(DOWN);
		}
	}

	@Test
	public void gameOptionsAreSavedAndKeptAfterRestart() throws Exception {
		Emulator e = mainMenu();
		// The fourth main-menu row opens page 1, whose first row opens the game options, page 8.
		down(e, 3);
		e.press(FIRE);
		assertEquals(1, e.num("menu"));
		e.press(FIRE);
		assertEquals(8, e.num("menu"));
		assertTrue(e.screen().indexOf("<SFX ON>") >= 0);
		e.press(RIGHT);
		assertTrue(e.screen().indexOf("<SFX OFF>") >= 0);
		// The second row is set with RIGHT and the third with LEFT, which shows CLASSIC GAME.
		e.press(DOWN);
		e.press(RIGHT);
		e.press(DOWN);
		e.press(LEFT);
		assertTrue(e.screen().indexOf("<CLASSIC GAME>") >= 0);
		// FIRE on page 8 saves and shows DATA SAVED, page 17; FIRE there returns to page 1.
		e.press(FIRE);
		assertEquals(17, e.num("menu"));
		assertTrue(e.screen().indexOf("DATA SAVED") >= 0);
		e.press(FIRE);
		assertEquals(1, e.num("menu"));

		e = e.restart();
		assertTrue(e.await("state", 1, 15000));
		// The three rows map to settings 1, 0 and 3, reread from the record store after the
		// restart.
		short[] settings = (short[]) e.get("settings");
		assertEquals(0, settings[1]);
		assertEquals(1, settings[0]);
		assertEquals(0, settings[3]);
	}

	/** Back on the options page puts the choices back as they were. */
	@Test
	public void backLeavesGameOptionsUnchanged() throws Exception {
		Emulator e = mainMenu();
		down(e, 3);
		e.press(FIRE);
		e.press(FIRE);
		e.press(RIGHT);
		e.press(SOFT_RIGHT);
		assertEquals(1, e.num("menu"));
		// RIGHT had turned SFX off, but back leaves settings[1] at 1.
		assertEquals(1, ((short[]) e.get("settings"))[1]);
	}

	@Test
	public void clearDataAsksThenRestoresDefaults() throws Exception {
		Emulator e = mainMenu();
		// The live array is changed in place, so the game sees the edits and the test sees the
		// clear.
		short[] settings = (short[]) e.get("settings");
		// The revised game's table (settings 63..121) with a high score and two saved levels.
		settings[66] = 999;
		settings[64] = 2;
		down(e, 3);
		e.press(FIRE);
		e.press(DOWN);
		// DOWN and FIRE on page 1 open CLEAR DATA, page 4; its second row asks on page 9.
		e.press(FIRE);
		assertEquals(4, e.num("menu"));
		e.press(DOWN);
		e.press(FIRE);
		assertEquals(9, e.num("menu"));
		assertTrue(e.screen().indexOf("ARE YOU SURE?") >= 0);
		// The second answer on page 9 returns to page 4 and leaves the data, so 999 stays.
		e.press(DOWN);
		e.press(FIRE);
		assertEquals(4, e.num("menu"));
		assertEquals(999, settings[66]);

		// The first FIRE asks again and the second confirms; scores are kept in hundreds, so the
		// default 300 shows as 030000.
		e.press(FIRE);
		e.press(FIRE);
		assertEquals(17, e.num("menu"));
		assertTrue(e.screen().indexOf("DATA CLEARED") >= 0);
		assertEquals(300, settings[66]);
		assertEquals(0, settings[64]);

		// The defaults survive a restart, so the clear also wrote the record store.
		e = e.restart();
		assertTrue(e.await("state", 1, 15000));
		settings = (short[]) e.get("settings");
		assertEquals(300, settings[66]);
		assertEquals(0, settings[64]);
	}

	@Test
	public void hiScoresShowTheChosenTable() throws Exception {
		Emulator e = mainMenu();
		short[] settings = (short[]) e.get("settings");
		// A type of 0 picks the classic table; 305 in its first entry shows as 030500.
		settings[3] = 0;
		settings[7] = 305;
		down(e, 2);
		e.press(FIRE);
		assertEquals(15, e.num("menu"));
		String shown = e.screen();
		assertTrue(shown, shown.indexOf("HI-SCORES") >= 0);
		assertTrue(shown, shown.indexOf("1|030500|IKARI!") >= 0);
		assertTrue(shown, shown.indexOf("8|022000|IKARI!") >= 0);
		e.press(SOFT_RIGHT);
		assertEquals(0, e.num("menu"));
	}

	@Test
	public void helpPagesTurnAndGoBack() throws Exception {
		Emulator e = mainMenu();
		// Row 5 opens page 10; its second row opens the help pages, page 21.
		down(e, 5);
		e.press(FIRE);
		assertEquals(10, e.num("menu"));
		e.press(DOWN);
		e.press(FIRE);
		assertEquals(21, e.num("menu"));
		int pages = e.num("pageCount");
		assertTrue(pages > 1);
		assertTrue(e.screen().indexOf("Press RIGHT, LEFT") >= 0);
		// LEFT on the first page stays at 0; only that page shows the turning hint.
		e.press(LEFT);
		assertEquals(0, e.num("page"));
		e.press(RIGHT);
		assertEquals(1, e.num("page"));
		assertFalse(e.screen().indexOf("Press RIGHT, LEFT") >= 0);
		// More RIGHT presses than pages leave the page at the last one, pageCount - 1.
		for (int i = 0; i < pages; i++) {
			e.press(RIGHT);
		}
		assertEquals(pages - 1, e.num("page"));
		e.press(SOFT_RIGHT);
		assertEquals(10, e.num("menu"));
	}

	@Test
	public void aboutCreditsScrollThenReturn() throws Exception {
		Emulator e = mainMenu();
		down(e, 4);
		e.press(FIRE);
		assertEquals(23, e.num("menu"));
		int y = e.num("creditsY");
		e.frames(3);
		// creditsY falls as frames pass, so the credits scroll up without any key.
		assertTrue(e.num("creditsY") < y);
		assertTrue(e.screen().indexOf("Ver 1.0.0") >= 0);
		// Each paint scrolls the credits up 2 pixels; past the last line the main menu returns.
		for (int i = 0; i < 1000 && e.num("menu") == 23; i++) {
			// Each screen call is one paint; the 1000-paint cap ends the loop if the menu never
			// returns.
			e.screen();
		}
		assertEquals(0, e.num("menu"));
	}

	@Test
	public void exitAsksThenEndsTheMIDlet() throws Exception {
		Emulator e = mainMenu();
		// The loop thread is read before exit, while the view still holds it, so it can be joined
		// later.
		Thread loop = (Thread) e.get("thread");
		down(e, 6);
		e.press(FIRE);
		assertEquals(9, e.num("menu"));
		// The second answer on the exit page returns to the main menu; the two FIREs after it
		// choose EXIT and then confirm.
		e.press(DOWN);
		e.press(FIRE);
		assertEquals(0, e.num("menu"));
		e.press(FIRE);
		e.press(FIRE);
		e.frames(3);
		assertTrue(e.destroyed());
		assertFalse(e.threadAlive());
		// The emulator ends the loop's last wait for a paint 5 s after the MIDlet is destroyed.
		loop.join(8000);
		assertFalse(loop.isAlive());
	}

	/** A record store that fails once the game runs: the error page, and select quits. */
	@Test
	public void storageErrorShowsErrorPageAndSelectQuits() throws Exception {
		Emulator e = mainMenu();
		((javax.microedition.rms.RecordStore) e.get("recordStore")).closeRecordStore();
		down(e, 3);
		e.press(FIRE);
		e.press(FIRE);
		// Options, game options, then save: the failed write sets storageError to 1 and shows page
		// 25.
		e.press(FIRE);
		assertEquals(1, e.num("storageError"));
		assertEquals(25, e.num("menu"));
		assertTrue(e.screen().indexOf("SYSTEM ERROR") >= 0);
		e.press(FIRE);
		e.frames(3);
		assertTrue(e.destroyed());
	}
}
