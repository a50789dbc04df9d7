package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import org.junit.Test;

/** What follows play: level complete, saved levels, select level, name entry, cheat codes. */
public class AfterPlayTest {
	private static short[] settings(Emulator e) throws Exception {
		return (short[]) e.get("settings");
	}

	/**
	 * From the start of a level, walks up column 6, where the enemy comes from, firing ahead,
	 * until the level ends. A life lost on the way restarts the stage, and the walk goes on.
	 */
	private static void finishLevel(Emulator e) throws Exception {
		// The walk only begins once the level is in play (state 3).
		assertTrue(e.await("state", 3, 5000));
		// State 1 is the menu state that follows the level's end; 300 rounds of about three frames
		// each bound the walk.
		for (int i = 0; i < 300 && e.num("state") != 1; i++) {
			// Up is let go while play is stopped or a lost life restarts the stage (phase 0, or 2
			// after a hit), so the player starts the new stage standing still.
			if (e.num("state") != 3 || e.num("phase") != 1) {
				e.call("releaseKey", UP);
				e.frames(1);
				continue;
			}
			// playerX is kept in quarter pixels, so the shift gives pixels; 48 pixels is column 6
			// at 8 pixels a column.
			if (e.num("playerX") >> 2 < 48) {
				// One frame of RIGHT at a time moves the player in small steps, so it stops near
				// column 6 instead of well past it.
				e.call("pressKey", RIGHT);
				e.frames(1);
				e.call("releaseKey", RIGHT);
				continue;
			}
			// Up stays held from round to round; pressing it again only matters after a release
			// above.
			e.call("pressKey", UP);
			// '7' fires in input mode A; the press also waits two frames.
			e.press('7');
		}
		// Up is let go so the menu presses that follow are not mixed with a held key.
		e.call("releaseKey", UP);
		assertEquals(1, e.num("state"));
	}

	@Test
	public void levelCompleteShowsTheScoreAndItsRowsDoWhatTheySay() throws Exception {
		Emulator e = mainMenu();
		e.press(FIRE);
		finishLevel(e);
		// Menu 12 is the level-complete page.
		assertEquals(12, e.num("menu"));
		// The score is kept in hundreds: 12 shows as 001200.
		int score = e.stats()[8];
		String shown = e.screen();
		assertTrue(shown, shown.indexOf("WELL DONE!") >= 0 && shown.indexOf("COMPLETED") >= 0);
		assertTrue(shown, shown.indexOf(e.six(score * 100)) >= 0);
		// The first completion of a level saves it at once.
		e.press(FIRE);
		assertEquals(2, e.num("menu"));
		// The slot after the level index (63) turns 1 once level 1 is saved.
		assertEquals(1, settings(e)[63 + 1]);
		shown = e.screen();
		// Screen pieces are joined by '|', so each row label and its level number are separate
		// pieces.
		assertTrue(shown, shown.indexOf("PLAY LEVEL   |2|REPLAY LEVEL   |1|MAIN MENU") >= 0);
		// Replay level 1; completing it again offers to save it over the earlier run.
		e.press(DOWN);
		e.press(FIRE);
		finishLevel(e);
		e.press(FIRE);
		// Menu 3 is the page that puts SAVE LEVEL ahead of the other rows.
		assertEquals(3, e.num("menu"));
		shown = e.screen();
		assertTrue(shown, shown.indexOf("SAVE LEVEL   |1|PLAY LEVEL   |2|REPLAY LEVEL   |1|MAIN MENU") >= 0);
		e.press(FIRE);
		assertEquals(17, e.num("menu"));
		assertTrue(e.screen().indexOf("DATA SAVED") >= 0);
		e.press(FIRE);
		assertEquals(2, e.num("menu"));
		// Next level plays level 2, going on with the score.
		score = e.stats()[8];
		e.press(FIRE);
		assertTrue(e.await("state", 3, 5000));
		// Index 63 holds the level being played, counting from 0, so 1 means level 2.
		assertEquals(1, settings(e)[63]);
		assertEquals(score, e.stats()[8]);
		// SOFT_RIGHT pauses; the first FIRE picks the top row and the second confirms, which ends
		// at the main menu.
		e.press(SOFT_RIGHT);
		e.press(FIRE);
		e.press(FIRE);
		assertEquals(0, e.num("menu"));
	}

	@Test
	public void savedLevelIsOfferedAfterRestartAndPlayGoesOnFromIt() throws Exception {
		Emulator e = mainMenu();
		// Select level offers only level 1 on a new handset.
		e.press(DOWN);
		e.press(FIRE);
		assertEquals(11, e.num("menu"));
		e.press(RIGHT);
		// RIGHT cannot go past level 1 while only level 1 is open.
		assertEquals(0, settings(e)[63]);
		e.press(FIRE);
		assertEquals(0, e.num("menu"));
		e.press(FIRE);
		finishLevel(e);
		int score = e.stats()[8];
		e.press(FIRE);
		e.press(DOWN);
		e.press(DOWN);
		e.press(FIRE);
		assertEquals(0, e.num("menu"));
		assertTrue(e.screen().indexOf("PLAY LEVEL   |2") >= 0);

		// restart keeps the memory record store; only start() replaces it, so the saved level
		// survives.
		e = e.restart();
		assertTrue(e.await("state", 1, 15000));
		assertTrue(e.screen().indexOf("PLAY LEVEL   |2") >= 0);
		e.press(DOWN);
		e.press(FIRE);
		assertTrue(e.screen().indexOf("<LEVEL   >|2") >= 0);
		// RIGHT stops at level 2, the highest level open.
		e.press(RIGHT);
		assertEquals(1, settings(e)[63]);
		e.press(LEFT);
		String shown = e.screen();
		assertTrue(shown, shown.indexOf("<LEVEL   >|1") >= 0);
		assertTrue(shown, shown.indexOf("BEST SCORE:|" + e.six(score * 100)) >= 0);
		e.press(RIGHT);
		e.press(FIRE);
		e.press(FIRE);
		assertTrue(e.await("state", 3, 5000));
		assertEquals(1, settings(e)[63]);
		assertEquals(score, e.stats()[8]);
	}

	@Test
	public void rankingScoreEntersANameThatStaysInTheTable() throws Exception {
		Emulator e = mainMenu();
		e.press(FIRE);
		assertTrue(e.await("state", 3, 5000));
		// With no lives left, the next hit ends the game; 250 shows as 025000, enough to rank.
		e.stats()[0] = 0;
		e.stats()[8] = 250;
		e.press(RIGHT);
		e.call("pressKey", UP);
		assertTrue(e.await("menu", 13, 30000));
		e.call("releaseKey", UP);
		// The score is read before FIRE, while the game-over page still holds it.
		String score = e.six(e.stats()[8] * 100);
		e.press(FIRE);
		assertEquals(18, e.num("menu"));
		String shown = e.screen();
		assertTrue(shown, shown.indexOf("ENTER NAME") >= 0);
		// The cursor starts on the letter-set switch, bottom right.
		e.press(FIRE);
		assertEquals(1, e.num("keyboardPage"));
		e.press(RIGHT);
		for (int i = 0; i < 4; i++) {
			e.press(UP);
		}
		e.press(FIRE);
		for (int i = 0; i < 4; i++) {
			e.press(DOWN);
		}
		e.press(LEFT);
		e.press(FIRE);
		// The second FIRE on the switch turns back to set 0.
		assertEquals(0, e.num("keyboardPage"));
		e.press(RIGHT);
		e.press(DOWN);
		e.press(FIRE);
		e.press(RIGHT);
		e.press(FIRE);
		assertEquals(3, e.num("nameLength"));
		// Delete, left of the switch, takes the last letter back.
		e.press(UP);
		for (int i = 0; i < 3; i++) {
			e.press(LEFT);
		}
		e.press(FIRE);
		assertEquals(2, e.num("nameLength"));
		e.press(SOFT_RIGHT);
		assertEquals(19, e.num("menu"));
		// The name is padded with spaces to six places: two letters and four spaces.
		String row = "|" + score + "|\u00C0A    ";
		shown = e.screen();
		assertTrue(shown, shown.indexOf(row) >= 0);

		e = e.restart();
		assertTrue(e.await("state", 1, 15000));
		e.press(DOWN);
		e.press(DOWN);
		e.press(FIRE);
		shown = e.screen();
		assertTrue(shown, shown.indexOf(row) >= 0);
		// The lowest default score made room.
		assertTrue(shown, shown.indexOf("8|023000|IKARI!") >= 0);
	}

	@Test
	public void scoreThatDoesNotRankGoesStraightToTheMainMenu() throws Exception {
		Emulator e = mainMenu();
		e.press(FIRE);
		assertTrue(e.await("state", 3, 5000));
		// A score of 0 does not rank, so FIRE on game over leaves the name entry out.
		e.stats()[0] = 0;
		e.press(RIGHT);
		e.call("pressKey", UP);
		assertTrue(e.await("menu", 13, 30000));
		e.call("releaseKey", UP);
		e.press(FIRE);
		assertEquals(0, e.num("menu"));
	}

	@Test
	public void cheatCodeHoldsInPlaySavesNothingAndClearCheatsEndsIt() throws Exception {
		Emulator e = mainMenu();
		// Code 2, infinite ammo.
		e.type("713790");
		// Menu 16 is the notice that cheats are active.
		assertEquals(16, e.num("menu"));
		String shown = e.screen();
		assertTrue(shown, shown.indexOf("CHEATS ACTIVE,|NO DATA WILL|BE SAVED") >= 0);
		e.press(SOFT_RIGHT);
		assertEquals(0, e.num("menu"));
		e.press(FIRE);
		assertTrue(e.await("phase", 1, 8000));
		e.press('7');
		e.frames(4);
		e.press('7');
		e.frames(4);
		// Two shots would leave 97; with the code on, ammo stays at 99.
		assertEquals(99, e.stats()[1]);
		// Options saved now are not written.
		e.press(SOFT_RIGHT);
		e.press(DOWN);
		e.press(FIRE);
		e.press(RIGHT);
		// RIGHT turns SFX off in memory only; the reload below shows it was never written.
		assertEquals(0, settings(e)[1]);
		e.press(FIRE);
		e.press(FIRE);
		e.press(UP);
		e.press(FIRE);
		e.press(FIRE);
		assertEquals(0, e.num("menu"));
		// CLEAR CHEATS, under OPTIONS / CLEAR DATA, ends them and reloads the saved data.
		for (int i = 0; i < 3; i++) {
			e.press(DOWN);
		}
		e.press(FIRE);
		e.press(DOWN);
		e.press(FIRE);
		assertEquals(5, e.num("menu"));
		e.press(DOWN);
		e.press(DOWN);
		e.press(FIRE);
		assertEquals(4, e.num("menu"));
		assertEquals(Boolean.FALSE, e.get("codeUnlocked"));
		assertEquals(0, ((short[]) e.get("flags"))[2]);
		// After the reload SFX is on again, so the OFF chosen under the cheat was not saved.
		assertEquals(1, settings(e)[1]);
	}

	@Test
	public void endOfLevelFiveShowsCongratulationsWithTheBonusForLivesLeft() throws Exception {
		Emulator e = mainMenu();
		// Code 6 makes every level selectable.
		e.type("#13790");
		e.press(SOFT_RIGHT);
		e.press(DOWN);
		e.press(FIRE);
		// Four RIGHTs from level 1 reach level 5.
		for (int i = 0; i < 4; i++) {
			e.press(RIGHT);
		}
		e.press(FIRE);
		e.press(FIRE);
		finishLevel(e);
		// The frame that ends the last level plays its sound before it sets the page.
		assertTrue(e.await("menu", 24, 2000));
		int lives = e.stats()[0];
		// The bonus is one more than the lives left; with 2 lives it is 3, shown as 30,000 points.
		assertEquals(lives + 1, e.num("bonusValue"));
		String shown = e.screen();
		assertTrue(shown, shown.indexOf("CONGRATULATIONS!") >= 0);
		assertTrue(shown, shown.indexOf((lives + 1) + "0,000 POINTS.") >= 0);
		e.press(FIRE);
		// Menu 14 is the completed page that follows the congratulations.
		assertEquals(14, e.num("menu"));
		assertTrue(e.screen().indexOf("COMPLETED") >= 0);
		e.press(FIRE);
		assertEquals(0, e.num("menu"));
	}
}
