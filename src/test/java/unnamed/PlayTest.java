package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import org.junit.Test;

/** Play of level 1, with the handset's keys. Positions are read in pixels. */
public class PlayTest {
	private static Emulator level(int type) throws Exception {
		Emulator e = Emulator.mainMenu();
		((short[]) e.get("settings"))[3] = (short) type;
		e.press(FIRE);
		assertTrue(e.await("state", 3, 5000));
		return e;
	}

	/** Types the invulnerability code (05.dat, code 0) at the main menu, then starts level 1. */
	private static Emulator invulnerable() throws Exception {
		Emulator e = Emulator.mainMenu();
		e.type("113790");
		assertEquals(16, e.num("menu"));
		e.press(SOFT_RIGHT);
		e.press(FIRE);
		assertTrue(e.await("state", 3, 5000));
		// Six frames let the level's start settle before the test moves.
		e.frames(6);
		return e;
	}

	/** Counts the live entities of one type (activeEntities: 65 slots of 13 shorts). */
	private static int entities(Emulator e, int type) throws Exception {
		short[] a = (short[]) e.get("activeEntities");
		int n = 0;
		for (int i = 0; i < 65; i++) {
			// A slot whose first short is -1 is free; the second short is the entity type.
			if (a[i * 13] != -1 && a[i * 13 + 1] == type) {
				n++;
			}
		}
		return n;
	}

	private static int x(Emulator e) throws Exception {
		// Positions are kept in quarter pixels.
		return e.num("playerX") >> 2;
	}

	private static int y(Emulator e) throws Exception {
		return e.num("playerY") >> 2;
	}

	/** Holds a key for some frames of the game loop, then lets it go. */
	private static void hold(Emulator e, int key, int frames) throws Exception {
		e.call("pressKey", key);
		e.frames(frames);
		e.call("releaseKey", key);
		e.frames(1);
	}

	/** Holds a key until the player's x or y passes a pixel value. */
	private static void walk(Emulator e, int key, String axis, int to) throws Exception {
		e.call("pressKey", key);
		for (int i = 0; i < 150; i++) {
			int at = axis.equals("x") ? x(e) : y(e);
			// y grows as the player goes up, so RIGHT and UP stop at or above the target and LEFT
			// and DOWN at or below it; 150 frames bound the walk.
			if (key == RIGHT || key == UP ? at >= to : at <= to) {
				break;
			}
			e.frames(1);
		}
		e.call("releaseKey", key);
		e.frames(1);
	}

	/** The HUD as a fresh paint of the play screen draws it. */
	private static String hud(Emulator e) throws Exception {
		String shown = "";
		// The game loop's own paint may take the redraw first; then ask again.
		for (int i = 0; i < 5 && shown.indexOf("SCORE:") < 0; i++) {
			// Setting needsRedraw makes the paint draw the whole play screen, HUD included.
			e.set("needsRedraw", Boolean.TRUE);
			shown = e.screen();
		}
		return shown;
	}

	@Test
	public void playLevelShowsLoadingThenTheLevelWithItsHud() throws Exception {
		Emulator e = Emulator.mainMenu();
		e.call("pressKey", FIRE);
		e.call("releaseKey", FIRE);
		assertTrue(e.await("state", 2, 2000));
		String loading = e.screen();
		assertTrue(loading, loading.indexOf("LEVEL   |1") >= 0);
		assertTrue(loading, loading.indexOf("LOADING DATA") >= 0);
		assertTrue(e.await("state", 3, 5000));
		String hud = hud(e);
		assertTrue(hud, hud.indexOf("SCORE:") >= 0);
		// A score of 000000 followed by the starting counters.
		assertTrue(hud, hud.indexOf("|000000|99|99|02|") >= 0);
		assertTrue(hud, hud.indexOf("HI:") >= 0);
		assertTrue(hud, hud.indexOf("030000") >= 0);
		assertTrue(hud, hud.indexOf("IKARI") >= 0);
	}

	@Test
	public void classicGameHudHasNoLetters() throws Exception {
		Emulator e = level(0);
		String hud = hud(e);
		assertTrue(hud, hud.indexOf("HI-SCORE:") >= 0);
		assertFalse(hud, hud.indexOf("IKARI") >= 0);
	}

	@Test
	public void movingScrollsForwardOnlyAndWallsAndWaterHoldThePlayer() throws Exception {
		Emulator e = invulnerable();
		int x0 = x(e);
		hold(e, RIGHT, 3);
		int x1 = x(e);
		assertTrue(x1 > x0);
		hold(e, LEFT, 3);
		assertTrue(x(e) < x1);
		// The wall (code 126) at rows 10 and 11, columns 0 to 2, stops the player.
		walk(e, LEFT, "x", 16);
		walk(e, UP, "y", 100);
		// Row 10 begins at 80 pixels with 8-pixel rows, so the wall holds the player below it.
		assertTrue(y(e) < 80);
		// Water (code 127) at rows 12 to 14, columns 11 to 13, slows the player.
		walk(e, RIGHT, "x", 96);
		walk(e, UP, "y", 100);
		assertEquals(10, e.num("hitRange"));
		// Forward, the view scrolls; back, the player stops where the view's trailing edge is.
		walk(e, UP, "y", 170);
		int top = e.num("mapTop");
		// mapTop above 0 shows that the view has scrolled forward.
		assertTrue(top > 0 && e.num("scrollY") > top);
		hold(e, DOWN, 30);
		assertEquals(top, e.num("mapTop"));
		// Walking back stops the player 6 pixels past mapTop, which does not move.
		assertEquals(top + 6, y(e));
		assertTrue(e.num("scrollY") >= top);
	}

	/**
	 * Fires (the fire key too), turns both ways and throws a grenade with one input mode's keys;
	 * the other mode's fire key does nothing.
	 */
	private static void useKeys(Emulator e, char fire, char otherFire, char turnBack, char turnOn) throws Exception {
		int ammo = e.stats()[1], grenades = e.stats()[3];
		e.press(fire);
		e.frames(4);
		// Each shot costs one round of ammo.
		assertEquals(ammo - 1, e.stats()[1]);
		e.press(FIRE);
		e.frames(4);
		assertEquals(ammo - 2, e.stats()[1]);
		e.press(otherFire);
		e.frames(4);
		// The other mode's fire key leaves ammo unchanged.
		assertEquals(ammo - 2, e.stats()[1]);
		int facing = e.num("facing");
		e.press(turnBack);
		// There are 8 facings; turning back is +7 mod 8, so 0 becomes 7.
		assertEquals((facing + 7) % 8, e.num("facing"));
		e.press(turnOn);
		e.press(turnOn);
		// Two forward turns from facing - 1 end one step past the starting facing.
		assertEquals((facing + 1) % 8, e.num("facing"));
		e.press('8');
		e.frames(6);
		// '8' throws a grenade.
		assertEquals(grenades - 1, e.stats()[3]);
	}

	@Test
	public void eachInputModeFiresTurnsAndThrowsWithTheKeysOfTheHelp() throws Exception {
		Emulator e = level(1);
		assertTrue(e.await("phase", 1, 5000));
		useKeys(e, '7', '9', '4', '5');
		// Input mode B, chosen under OPTIONS in the pause menu.
		e.press(SOFT_RIGHT);
		e.press(DOWN);
		e.press(FIRE);
		assertEquals(7, e.num("menu"));
		e.press(DOWN);
		e.press(RIGHT);
		assertTrue(e.screen().indexOf("<INPUT MODE   >|B") >= 0);
		e.press(FIRE);
		e.press(FIRE);
		e.press(SOFT_RIGHT);
		assertEquals(3, e.num("state"));
		// In mode B fire moves to '9' and the turns move to '5' and '6'.
		useKeys(e, '9', '7', '5', '6');
	}

	@Test
	public void tankIsEnteredWithEightRunsOnFuelAndIsLeftAgain() throws Exception {
		Emulator e = invulnerable();
		walk(e, UP, "y", 200);
		walk(e, LEFT, "x", 24);
		walk(e, UP, "y", 228);
		assertTrue(((Boolean) e.get("nearTank")).booleanValue());
		e.press('8');
		e.frames(10);
		// Index 5 at 1 means the player is in the tank.
		assertEquals(1, e.stats()[5]);
		int fuel = e.stats()[6];
		e.frames(5);
		// Fuel runs down while the player is in the tank.
		assertTrue(e.stats()[6] < fuel);
		e.press('8');
		e.frames(2);
		assertEquals(0, e.stats()[5]);
		short[] actors = (short[]) e.get("actorTable");
		boolean tankLeft = false;
		for (int i = 0; i < 15; i++) {
			tankLeft |= actors[i * 15] == 1 && actors[i * 15 + 1] == 224;
		}
		// Once the player leaves, the tank stands in the actor table again (15 slots of 15
		// shorts).
		assertTrue(tankLeft);
	}

	@Test
	public void enemySpawnsMovesShootsAndDiesToAShot() throws Exception {
		Emulator e = invulnerable();
		walk(e, RIGHT, "x", 48);
		walk(e, UP, "y", 140);
		// Walking to this point starts one enemy script.
		assertEquals(1, e.num("activeScripts"));
		assertEquals(1, entities(e, 875));
		int score = e.stats()[8];
		boolean shot = false;
		for (int i = 0; i < 40 && e.num("activeScripts") > 0; i++) {
			e.press('7');
			shot |= entities(e, 575) > 0;
		}
		assertTrue(shot);
		assertEquals(0, e.num("activeScripts"));
		// The kill adds 2 to the score, shown as 200.
		assertEquals(score + 2, e.stats()[8]);
	}

	/** With the 4-way aim (-6) in its script, the enemy ahead heads down the screen (4) at the player. */
	@Test
	public void enemyTurnsTowardThePlayerWithTheFourWayAim() throws Exception {
		Emulator e = invulnerable();
		byte[] scripts = (byte[]) e.get("enemyData");
		// Sets bytes 14, 16, 18 and 20 of the scripts.
		for (int i = 14; i < 22; i += 2) {
			scripts[i] = -6;
		}
		walk(e, RIGHT, "x", 48);
		walk(e, UP, "y", 140);
		assertEquals(1, e.num("activeScripts"));
		short[] slots = (short[]) e.get("bulletTable");
		int slot = 0;
		// Finds the first used bullet slot (10 shorts a slot).
		while (slots[slot * 10] == -1) {
			slot++;
		}
		assertEquals(4, slots[slot * 10 + 2]);
	}

	@Test
	public void pickupIsCollectedByWalkingOverIt() throws Exception {
		Emulator e = invulnerable();
		e.press('7');
		e.frames(4);
		e.press('7');
		e.frames(4);
		// Two shots take ammo from 99 to 97.
		assertEquals(97, e.stats()[1]);
		walk(e, UP, "y", 190);
		// The pickup fills ammo back to 99 and adds 1 to the score, shown as 100.
		assertEquals(99, e.stats()[1]);
		assertEquals(1, e.stats()[8]);
		String hud = hud(e);
		assertTrue(hud, hud.indexOf("|000100|99|") >= 0);
	}

	@Test
	public void pauseResumesWhereItWasAndEndGameGoesToTheMainMenu() throws Exception {
		Emulator e = level(1);
		assertTrue(e.await("phase", 1, 5000));
		int x = e.num("playerX"), y = e.num("playerY");
		e.press(SOFT_RIGHT);
		assertEquals(1, e.num("state"));
		assertEquals(6, e.num("menu"));
		assertTrue(e.screen().indexOf("GAME PAUSED") >= 0);
		e.frames(5);
		e.press(SOFT_RIGHT);
		assertEquals(3, e.num("state"));
		assertEquals(x, e.num("playerX"));
		assertEquals(y, e.num("playerY"));
		// Hiding the MIDlet pauses too.
		e.view.getClass().getMethod("hideNotify", new Class[0]).invoke(e.view, new Object[0]);
		e.frames(2);
		assertEquals(6, e.num("menu"));
		// FIRE picks END GAME and the second FIRE confirms it.
		e.press(FIRE);
		assertEquals(9, e.num("menu"));
		e.press(FIRE);
		assertEquals(1, e.num("state"));
		assertEquals(0, e.num("menu"));
	}

	@Test
	public void beingHitCostsALifeAndRestartsTheStage() throws Exception {
		Emulator e = level(1);
		walk(e, RIGHT, "x", 48);
		e.call("pressKey", UP);
		// With nothing fired, walking up into the enemy's path gets the player hit (phase 2).
		assertTrue(e.await("phase", 2, 20000));
		e.call("releaseKey", UP);
		assertTrue(e.await("state", 4, 5000));
		// Lives go from 2 to 1.
		assertEquals(1, e.stats()[0]);
		assertTrue(e.await("state", 3, 5000));
		assertEquals(0, e.num("phase"));
	}

	@Test
	public void gameOverShowsTheScoreWhenNoLifeIsLeft() throws Exception {
		Emulator e = level(1);
		e.stats()[0] = 0;
		walk(e, RIGHT, "x", 48);
		e.call("pressKey", UP);
		assertTrue(e.await("state", 1, 20000));
		e.call("releaseKey", UP);
		assertEquals(13, e.num("menu"));
		String shown = e.screen();
		assertTrue(shown, shown.indexOf("GAME OVER") >= 0);
		// The death's explosion may score on an enemy it reaches, so the page is held to the score.
		assertTrue(shown, shown.indexOf("YOUR SCORE:|" + e.six(e.stats()[8] * 100)) >= 0);
	}

	/** With the unlock-all-levels code, levels 2 to 5 are chosen in SELECT LEVEL and played. */
	@Test
	public void levelsTwoToFiveLoadAndPlay() throws Exception {
		Emulator e = Emulator.mainMenu();
		e.type("#13790");
		e.press(SOFT_RIGHT);
		// The player's starting x in pixels for levels 2 to 5.
		int[] startX = {60, 84, 56, 56};
		for (int level = 2; level <= 5; level++) {
			e.press(DOWN);
			e.press(FIRE);
			assertEquals(11, e.num("menu"));
			// Each loop's RIGHT goes one level past the level chosen last time, which the
			// selection keeps.
			e.press(RIGHT);
			e.press(FIRE);
			assertEquals(0, e.num("menu"));
			e.press(FIRE);
			assertTrue(e.await("state", 3, 5000));
			// Index 63 holds the level being played, counting from 0.
			assertEquals(level - 1, ((short[]) e.get("settings"))[4 + 59]);
			assertEquals(startX[level - 2], x(e));
			e.frames(4);
			assertTrue(y(e) > 0);
			e.press(SOFT_RIGHT);
			e.press(FIRE);
			e.press(FIRE);
			assertEquals(0, e.num("menu"));
			assertTrue(e.threadAlive());
		}
	}
}
