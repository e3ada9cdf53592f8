import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/** J11 (the tutorial's scripts) and J15 (timed and hazardous levels), then the script rules. */
public class ScriptTest extends GameHarness
{
	static Object get(String name) throws Exception
	{
		return field(GameState.class, name).get(GameState.instance);
	}

	/** Frames, tapping key every tenth one, until script s has taken n op rows (at most 400 frames). */
	static void runTo(int s, int n, int key)
	{
		for (int f = 1; f <= 400 && Draw.scripts[s].pc < n; f++)
		{
			if (f % 10 == 0)
				canvas.keyPressed(key);
			canvas.keyReleased(key);
			canvas.frame();
		}
	}

	/** Frames until a key prompt for fire (op 83 with 5) waits. */
	static void toPrompt() throws Exception
	{
		for (int f = 0; f < 100 && !Integer.valueOf(5).equals(get("awaitedKey")); f++)
			canvas.frame();
	}

	/** Whether every monster of the stage is dead (dead), or one shows a bubble (!dead). */
	static boolean stage(int stage, boolean dead)
	{
		boolean all = true, any = false;
		for (int i = 0; i < GameState.units.length; i++)
			if (GameState.units[i].stageIndex == stage)
			{
				all &= GameState.units[i].dead;
				any |= !GameState.units[i].messageLines.isEmpty();
			}
		return dead ? all : any;
	}

	/** The tutorial plays with the save's upgrades in memory: take them back. */
	@After
	public void reloadSave()
	{
		TankFightCanvas.loadSaveData();
	}

	@Test
	public void tutorialScriptsRunThroughTheLevel() throws Exception
	{
		playLevel(0);
		frames(25); // trigger 0: dialog 0 slides in, its speaker slides in, page 0 types
		TextPager pager = (TextPager) get("marquee");
		assertArrayEquals(TankFightCanvas.wrapText(Draw.texts[1], 220), pager.items);
		assertTrue(pager.column > 0 && !GameState.inputEnabled);
		tap(-5); // the whole page
		tap(-5); // the next page
		assertEquals(1, pager.page);
		tap(-5);
		tap(-5); // the next line, another speaker
		assertEquals(1, get("lineIndex"));
		assertEquals(Draw.texts[2], pager.items[0]);
		runTo(0, 3, -5); // the dialog closes, the camera pans to a stage-1 monster, its bubble
		assertTrue(Camera.cameraX != GameState.hero.x - 120 || Camera.cameraY != GameState.hero.y - 147);
		assertTrue(stage(1, false) && !GameState.inputEnabled);
		runTo(0, 4, -5); // the bubble closes and gives input back
		toPrompt(); // pan back, a locked bubble on the tank panel, the key prompt
		assertEquals(GameState.hero.x - 120, Camera.cameraX);
		assertTrue(canvas.tankPanel.locked && !GameState.inputEnabled);
		tap(-5);
		frames(8);
		assertTrue(stage(1, true) && canvas.tankPanel.messageLines.isEmpty());
		runTo(1, 3, -5); // condition 7: dialog 1, the menu opens on row 0
		assertTrue(GameState.menuOpen);
		tap(-4);
		tap(-4);
		tap(-4);
		tap(-5);
		tap(-5);
		assertEquals(Hero.limits[0], Hero.counters[0]);
		assertFalse(GameState.menuOpen);
		frames(2);
		for (int i = 0; i < GameState.units.length; i++)
			if (GameState.units[i].stageIndex == 2)
				GameState.units[i].y = 650; // the stage-2 monster wanders off the line of fire
		Hero hero = GameState.hero; // below the block (rows 9-10, columns 18-19), facing it
		hero.posX = 19 * 24;
		hero.posY = 13 * 24;
		hero.direction = 0;
		hero.updateBounds((byte) 2);
		hero.ready = true; // op 95's shot without the delay, which counts real milliseconds
		for (int i = 0; i < 8 && Draw.scripts[2].pc == 0; i++)
		{
			tap(-5);
			frames(6);
		}
		assertTrue(Draw.scripts[2].pc > 0); // condition 8
		runTo(3, 1, -5); // condition 10
		assertEquals(1000, canvas.game.powerGauge);
		frames(20);
		assertTrue(stage(2, true));
		assertEquals(3, GameState.phase); // -1: the level completes
	}

	@Test
	public void timedLevelEndsWhenTheCountdownRunsOutAndTheHazardHurts() throws Exception
	{
		playLevel(2);
		GameState.shieldActive = true; // the monsters' shots leave the tank alone
		try
		{
			frames(100);
			assertEquals(35, get("timeSeconds"));
			frames(340);
			assertEquals(1, GameState.phase);
			frames(11);
			assertEquals(0, get("timeSeconds"));
			assertEquals(3, GameState.phase);
		}
		finally
		{
			GameState.shieldActive = false;
		}
		playLevel(1);
		frames(200);
		int health = GameState.hero.health;
		frames(1); // the 201st frame of play
		assertEquals(health - 5, GameState.hero.health);
	}

	@Test
	public void negativeHazardHealsWithAPopup() throws Exception
	{
		playLevel(1);
		Draw.levelStats[1][6] = -5;
		GameState.shieldActive = true;
		try
		{
			GameState.hero.health = 50;
			frames(201);
			assertEquals(55, GameState.hero.health);
			assertEquals(1, ((Vector) get("effects")).size());
		}
		finally
		{
			GameState.shieldActive = false;
			Draw.levelStats[1][6] = 5;
		}
	}

	/** Condition 9 (every upgrade bought) holds only with the upgrade menu closed. */
	@Test
	public void everyUpgradeBoughtStartsItsScriptOnceTheMenuCloses() throws Exception
	{
		playLevel(0);
		field(GameState.class, "triggerId").set(GameState.instance, (short) 3);
		frames(3);
		assertEquals(0, Draw.scripts[3].pc);
		tap(-7);
		System.arraycopy(Hero.limits, 0, Hero.counters, 0, Hero.limits.length);
		frames(3);
		assertTrue(GameState.menuOpen);
		assertEquals(0, Draw.scripts[3].pc);
		tap(-7);
		assertFalse(GameState.menuOpen);
		assertEquals(1, Draw.scripts[3].pc);
	}

	/** `#` drops op rows up to the next 102 marker and undoes what holds the script. */
	@Test
	public void skipDropsOpsUpToTheMarker() throws Exception
	{
		playLevel(0);
		runTo(0, 2, -5);
		tap(35); // while the camera pans to the monster
		toPrompt();
		assertEquals(GameState.hero.x - 120, Camera.cameraX);
		assertTrue(canvas.tankPanel.locked);
		tap(35); // at the key prompt
		frames(8);
		assertTrue(stage(1, true) && canvas.tankPanel.messageLines.isEmpty());
		frames(10);
		tap(35); // in dialog 1: the gauge fills again and the menu steps are dropped
		int gauge = canvas.game.powerGauge;
		frames(10);
		assertTrue(canvas.game.powerGauge > gauge);
		assertFalse(GameState.menuOpen);
		GameState.objectDestroyed = true; // a block destroyed by the player
		frames(3);
		tap(35); // in the wait under the tank panel's locked bubble
		frames(3);
		assertTrue(canvas.tankPanel.messageLines.isEmpty() && (Boolean) get("dialogActive"));
	}

	/** A key prompt, the forced menu steps and a wait take only their own event. */
	@Test
	public void heldOpsWaitForTheirEvent() throws Exception
	{
		playLevel(0);
		runTo(0, 4, -5);
		toPrompt();
		tap(-1);
		tap(52);
		frames(20);
		assertEquals(5, get("awaitedKey"));
		assertFalse(GameState.inputEnabled);
		tap(-5);
		runTo(1, 3, -5); // op 97: row 0 until its pending levels reach the limit
		tap(-5);
		tap(-2);
		tap(-4);
		tap(-4);
		assertEquals(3, Draw.scripts[1].pc);
		tap(-4);
		assertEquals(4, Draw.scripts[1].pc); // op 98: until the purchase
		tap(-4);
		tap(-7);
		assertEquals(4, Draw.scripts[1].pc);
		assertTrue(GameState.menuOpen && Hero.counters[0] == 0);
		tap(-5);
		tap(-5);
		assertEquals(119000 - 3500, GameState.money);
		assertFalse(GameState.menuOpen);
		frames(3);
		GameState.objectDestroyed = true;
		frames(2); // op 84, then op 44 waits 15 frames
		int pc = Draw.scripts[2].pc;
		frames(13);
		assertEquals(pc, Draw.scripts[2].pc);
		frames(3);
		assertTrue(Draw.scripts[2].pc > pc);
	}
}
