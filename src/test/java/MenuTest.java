/*
 * Checks the upgrade menu, the level-complete screen and the cheat combo by tapping keys on the
 * running game, then reading money, upgrade counters, menu state and pixels of the drawn frame.
 * Each test starts a level with playLevel and reads private GameState fields through field(). The
 * game's statics outlive a test, so reset zeroes them and writes both records, and a later
 * loadSaveData starts from that cleared save.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

public class MenuTest extends GameHarness
{
	/**
	 * getInt only accepts int fields or narrower primitives and throws on any other type.
	 */
	static int game(String name) throws Exception
	{
		return field(GameState.class, name).getInt(canvas.game);
	}

	/**
	 * Each code is a full tap with its own frame, so n codes also step n frames.
	 */
	static void keys(int... codes)
	{
		for (int code : codes)
			tap(code);
	}

	/** Kills every monster as shots would (health left at 0) and plays on to the complete screen, before its stars. */
	static void winLevel() throws Exception
	{
		for (Monster m : GameState.units)
			if (!m.dead)
				m.takeDamage(m.health);
		// The loop stops on the first frame that is in phase 3 with animState at 4 or more and
		// fadeDone still false. The 200-frame cap keeps a stuck game from hanging the test; the
		// assertEquals below then fails.
		for (int i = 0; i < 200 && (GameState.phase != 3 || game("animState") < 4 || canvas.game.fadeDone); i++)
			frames(1);
		assertEquals(3, GameState.phase);
		// Seven frames after that point the stars must still be unlit; callers step 40 more frames
		// before reading them.
		frames(7);
		assertEquals(0, stars());
	}

	/** Stars lit on the complete screen, read from the drawn frame. */
	static int stars() throws Exception
	{
		int lit = 0;
		// The three probes sit at x 74, 120 and 166 on row 118. inked returns 0 only when the
		// pixel exactly matches 0xffe150, and that counts as a lit star.
		for (int i = 0; i < 3; i++)
			lit += inked(74 + i * 46, 118, 1, 1, 0xffe150) == 0 ? 1 : 0;
		return lit;
	}

	@After
	public void reset() throws Exception
	{
		Hero.resetCounters();
		GameState.money = 0;
		GameState.cheatUnlocked = false;
		field(GameState.class, "comboIndex").setByte(null, (byte) 0);
		java.util.Arrays.fill(TankFightCanvas.cleared, false);
		GameState.tutorialMode = false;
		// Both records are written after the fields are cleared, so the stored save holds the
		// zeroed values.
		TankFightCanvas.writeSaveRecord();
		TankFightCanvas.writeLevelRecord();
		TankFightCanvas.showLevelScreen();
	}

	@Test
	public void upgradeMenuBuysAndTheSaveKeepsIt() throws Exception
	{
		playLevel(1);
		GameState.money = 2000;
		GameState.hero.health = 10;
		tap(-7);
		assertTrue(GameState.menuOpen);
		// One upward tap from the freshly opened menu must land on row 6, the last of the seven
		// counter rows.
		tap(-1);
		assertEquals(6, game("menuRow"));
		String hint[] = (String[]) field(GameState.class, "hintText").get(canvas.game);
		assertTrue(((String[]) field(GameState.class, "upgradeNames").get(canvas.game))[6].startsWith(hint[0]));
		keys(-2, -4, -4, -3);
		assertEquals(0, game("menuRow"));
		keys(-6, -7);
		assertEquals(0, game("menuMode"));
		assertTrue(GameState.menuOpen);
		keys(-5, -5);
		// Two confirms spend 500 (2000 to 1500) on row 0. That purchase also lifts health from 10
		// to 150.
		assertEquals(1500, GameState.money);
		assertEquals(1, Hero.counters[0]);
		assertEquals(150, GameState.hero.health);
		// The menu must reach mode 2 without spending, and nine frames later return to mode 0 on
		// its own.
		keys(-2, -4, -4, -6);
		assertEquals(2, game("menuMode"));
		assertEquals(1500, GameState.money);
		frames(9);
		assertEquals(0, game("menuMode"));
		tap(-7);
		assertFalse(GameState.menuOpen);
		GameState.money = 0;
		Hero.resetCounters();
		// Money and counters are cleared in memory first, so the values seen after loadSaveData
		// can only come from the save.
		TankFightCanvas.loadSaveData();
		assertEquals(1500, GameState.money);
		assertEquals(1, Hero.counters[0]);
	}

	@Test
	public void aHintWrappedToItsPanelShowsWhole() throws Exception
	{
		playLevel(1);
		tap(-7);
		// As in the test above, the first upward tap wraps to row 6, so three taps step 6, 5, 4.
		keys(-1, -1, -1);
		assertEquals(4, game("menuRow"));
		frames(1);
		// ink lies just before where the canvas's font measures row 4's first hint line to end
		int end = 36 + TankFightCanvas.getFontWidth(((String[]) field(GameState.class, "hintText").get(canvas.game))[0]);
		assertTrue(inked(end - 4, 219, 4, 12, 0xf9f6cf) > 0);
		tap(-7);
	}

	@Test
	public void winningLevelOnePaysTheBonusAndMarksItCleared() throws Exception
	{
		playLevel(1);
		winLevel();
		frames(40);
		assertEquals(3, stars());
		assertEquals(3100, GameState.money);
		tap(-7);
		assertEquals(TankFightCanvas.SCREEN_LEVELS, TankFightCanvas.screenState);
		assertTrue(TankFightCanvas.cleared[1]);
		GameState.money = 0;
		TankFightCanvas.cleared[1] = false;
		TankFightCanvas.loadSaveData();
		assertEquals(3100, GameState.money);
		assertTrue(TankFightCanvas.cleared[1]);
	}

	@Test
	public void comboUnlocksTheCheatMoneyInTheMenu() throws Exception
	{
		playLevel(1);
		// The keys 48 and 49 are the MIDP number keys 0 and 1. After five of the six combo keys
		// the cheat must still be locked.
		for (int key : new int[] {48, 49, 48, 49, 48})
		{
			tap(key);
			frames(2);
		}
		assertFalse(GameState.cheatUnlocked);
		tap(49);
		assertTrue(GameState.cheatUnlocked);
		assertEquals(0, GameState.money);
		// The unlock alone pays nothing; the 999999 only appears once the menu is opened and one
		// frame runs.
		tap(-7);
		frames(1);
		assertEquals(999999, GameState.money);
	}

	@Test
	public void costSumsEveryRowAndPendingStopsAtTheLimit() throws Exception
	{
		playLevel(1);
		Hero.counters[0] = 1;
		GameState.money = 3400;
		tap(-7);
		// Three raises on row 0 move its counter from 1 to 3. Three on row 3 move it from 0 to 1,
		// so the pending levels stop at each row's limit. The cost of both rows together must
		// equal the whole 3400.
		keys(-4, -4, -4, -2, -2, -2, -4, -4, -4, -3);
		assertEquals(3400, game("upgradeCost"));
		keys(-5, -5);
		assertEquals(0, GameState.money);
		assertArrayEquals(new int[] {3, 0, 0, 1, 0, 0, 0}, Hero.counters);
		// pending levels left in a closed menu cost nothing on reopening at a row at its limit
		GameState.money = 1000;
		keys(-4, -7, -7, -5, -5);
		assertEquals(1000, GameState.money);
		assertEquals(1, Hero.counters[3]);
	}

	@Test
	public void timeBonusBandsPayAndLightStarsByMinutes() throws Exception
	{
		// 2, 4 and 6 minutes start the 2000, 1000 and 0 bands (money gets score / 100 + 1 ticks)
		int bonus[] = {3100, 2100, 1100, 100};
		// Band 1 sets 1200 ticks and expects 2 stars and 2100 money, band 2 sets 2400 for 1 star
		// and 1100, and band 3 sets 3600 for 0 stars and 100.
		for (int band = 1; band < 4; band++)
		{
			playLevel(1);
			field(GameState.class, "playTicks").setInt(canvas.game, band * 1200);
			frames(1); // the clock reads the minutes off the ticks
			GameState.money = 0;
			winLevel();
			frames(40);
			assertEquals(3 - band, stars());
			tap(-7);
			assertEquals(bonus[band], GameState.money);
		}
	}
}
