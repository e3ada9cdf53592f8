/*
 * JUnit tests driving the game through GameHarness helpers (startGame, tap, frames, playLevel,
 * inked) and reading the static state of TankFightCanvas and GameState. Keys are given as canvas
 * codes: -2 down, -5 fire, -6 and -7 the soft keys, 48 the 0 key.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Start, level loading, pause, saves and the help screen, through the canvas the MIDlet shows. */
public class CanvasTest extends GameHarness
{
	@Test
	public void startShowsTheLevelScreenWithTheTablesLoaded() throws Exception
	{
		startGame();
		assertTrue(canvas.isShown());
		assertEquals(TankFightCanvas.SCREEN_LEVELS, screenAtStart);
		assertNotNull(GameState.instance.selectedImageA);
		assertEquals(16, Effect.imageIndex.length);
		assertEquals(3, Hero.limits[0]);
	}

	@Test
	public void choosingALevelLoadsItThenPlaysTheOpeningTransition() throws Exception
	{
		startGame();
		TankFightCanvas.showLevelScreen();
		canvas.frame();
		canvas.levelRow = 0;
		// From row 0, down and then fire choose row 1, which becomes GameState.levelIndex.
		tap(-2);
		tap(-5);
		assertEquals(1, GameState.levelIndex);
		// Waits up to 200 times 50 ms, ten seconds, for the loading thread to start play.
		for (int i = 0; i < 200 && TankFightCanvas.screenState != TankFightCanvas.SCREEN_GAME; i++)
			Thread.sleep(50);
		assertTrue(TankFightCanvas.loadStep > 30);
		assertEquals(0, GameState.phase);
		frames(10);
		assertEquals(0, GameState.phase);
		frames(30);
		assertEquals(1, GameState.phase);
	}

	@Test
	public void everyLevelPutsTheTankMonstersAndObjectsOnItsMap() throws Exception
	{
		int monsters[] = {3, 5, 5};
		for (int level = 0; level < 3; level++)
		{
			playLevel(level);
			assertEquals(monsters[level], GameState.units.length);
			assertEquals(monsters[level] + 1, canvas.sprites.length);
			assertEquals(14, Camera.tileIdAt(new int[] {GameState.hero.x - 12, GameState.hero.y + 12}));
			int blocks = 0;
			for (int i = 0; i < Camera.layers[1].spawns.length; i++)
			{
				Tower tower = Camera.layers[1].spawns[i];
				if (tower.active)
					blocks += Camera.tileIdAt(new int[] {tower.x - (tower.kind == 1 ? 12 : -12), tower.y - 12}) == (tower.kind == 1 ? 10 : 1) ? 1 : 0;
			}
			assertEquals(2, blocks);
		}
	}

	@Test
	public void leftSoftKeyPausesUntilAKeyIsPressed() throws Exception
	{
		playLevel(1);
		tap(-6);
		frames(1);
		assertTrue(GameState.paused);
		assertEquals(TankFightCanvas.SCREEN_PAUSE, TankFightCanvas.screenState);
		int gauge = GameState.instance.powerGauge;
		frames(30);
		assertEquals(gauge, GameState.instance.powerGauge);
		assertEquals(TankFightCanvas.SCREEN_PAUSE, TankFightCanvas.screenState);
		// 48 is KEY_NUM0, which keyBit maps to bit 0, so it counts as key input and ends the
		// pause.
		tap(48);
		assertFalse(GameState.paused);
		assertEquals(TankFightCanvas.SCREEN_GAME, TankFightCanvas.screenState);
		frames(1);
		assertTrue(GameState.instance.powerGauge > gauge);
	}

	@Test
	public void moneyUpgradesAndClearedLevelsComeBackFromTheSave() throws Exception
	{
		startGame();
		GameState.money = 1234;
		Hero.counters[2] = 2;
		TankFightCanvas.markLevelCleared(1);
		TankFightCanvas.writeSaveRecord();
		GameState.money = 0;
		Hero.counters[2] = 0;
		TankFightCanvas.cleared[1] = false;
		TankFightCanvas.loadSaveData();
		assertEquals(1234, GameState.money);
		assertEquals(2, Hero.counters[2]);
		assertTrue(TankFightCanvas.cleared[1]);
		// Counters and the save go back to zero so later tests do not start from this save.
		Hero.resetCounters();
		TankFightCanvas.writeSaveRecord();
	}

	@Test
	public void winningWithEveryLevelClearedShowsTheHelpScreen() throws Exception
	{
		playLevel(2);
		// With levels 0 and 1 marked and level 2 about to be won, every level counts as cleared.
		TankFightCanvas.cleared[0] = TankFightCanvas.cleared[1] = true;
		for (int i = 0; i < GameState.units.length; i++)
			GameState.units[i].takeDamage(1000);
		for (int i = 0; i < 100 && GameState.phase != 3; i++)
			canvas.frame();
		frames(60);
		tap(-7);
		assertEquals(TankFightCanvas.SCREEN_HELP, TankFightCanvas.screenState);
		assertEquals(Draw.texts[0].substring(0, 10), canvas.textLines[0].substring(0, 10));
		frames(1);
		// drawn in the font it was wrapped with, the text stays in its column from x 20 to 220
		assertTrue(inked(20, 40, 200, 260, 0) > 0);
		assertEquals(0, inked(220, 40, 20, 260, 0));
		tap(48);
		assertEquals(TankFightCanvas.SCREEN_LEVELS, TankFightCanvas.screenState);
		// The flags are reset and the record rewritten so the cleared levels do not carry into
		// other tests.
		for (int i = 0; i < 3; i++)
			TankFightCanvas.cleared[i] = false;
		TankFightCanvas.writeLevelRecord();
	}
}
