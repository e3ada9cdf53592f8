/*
 * Plays level 1 on the running game: places the tank by hand, holds keys for a set number of
 * frames, then asserts position, health, shots, tiles, score and screen. place sets position and
 * facing and refreshes the collision corners. hold keeps a key down across frames, and untilHit
 * stops on the first frame the health changes, so assertions line up with a single hit. Hero
 * counters are set directly to grant shield, boots or sidekick, and the After method clears them.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** Level 1 play: drive, shoot, enemies, shield and boots, sidekick, lose; then the rules they rest on. */
public class PlayTest extends GameHarness
{
	static Hero hero()
	{
		return GameState.hero;
	}

	/** A private int of the game, read as the tests cannot reach it otherwise. */
	static int read(Class type, Object owner, String name) throws Exception
	{
		Object value = field(type, name).get(owner);
		// An Integer field gives its value and a Vector field gives its element count. Any other
		// type fails the cast.
		return value instanceof Integer ? ((Integer) value).intValue() : ((java.util.Vector) value).size();
	}

	static void place(int x, int y, int direction)
	{
		hero().posX = x;
		hero().posY = y;
		hero().direction = (byte) direction;
		// Without this call the corners used for wall checks would keep the old position.
		hero().updateBounds((byte) 2);
	}

	static void hold(int key, int count)
	{
		canvas.keyPressed(key);
		frames(count);
		canvas.keyReleased(key);
	}

	/** Plays until the hero's health drops or the frames run out. */
	static void untilHit(int frames)
	{
		int health = hero().health;
		// The check is any change of health, so healing also stops the loop.
		for (int i = 0; i < frames && hero().health == health; i++)
			frames(1);
	}

	/** Under the gun tower (rows 21-22, columns 23-24), inside its downward probe. */
	static Tower underTower(int direction)
	{
		Tower tower = Camera.layers[1].spawns[2];
		// The tank is placed 80 pixels below the tower's spawn point.
		place(tower.x, tower.y + 80, direction);
		return tower;
	}

	/** Leaves no upgrades and the level screen behind, for the tests that run next in this JVM. */
	@After
	public void backToTheLevelScreen()
	{
		Hero.resetCounters();
		TankFightCanvas.showLevelScreen();
	}

	@Test
	public void driveTurnsThenMovesAndTheCameraFollows() throws Exception
	{
		playLevel(1);
		int y = hero().posY;
		// The first held frame only turns the tank to direction 0; posY must not move yet.
		hold(-1, 1);
		assertEquals(0, hero().direction);
		assertEquals(y, hero().posY);
		hold(-1, 12);
		// Each of the 12 held frames moves up by speed, and the camera must sit 147 pixels above
		// the tank's y.
		assertEquals(y - 12 * hero().speed, hero().posY);
		assertEquals(hero().posY, hero().y);
		assertEquals(hero().y - 147, Camera.cameraY);
		assertEquals(hero().posY, Hero.lastPosY);
	}

	@Test
	public void aShotKillsAMonsterAndTheKillIsScored() throws Exception
	{
		playLevel(1);
		Monster monster = GameState.units[4];
		// The monster's health is set to exactly one shot's damage, so a single hit kills it.
		// ready lets the shot fire without waiting.
		monster.health = hero().getDamage();
		place(monster.x, monster.y + 80, 0);
		hero().ready = true;
		tap(-5);
		// The shot shows as one effect while it flies. Five frames later it has been returned to
		// the pool.
		assertEquals(1, Hero.effects.size());
		frames(5);
		assertTrue(monster.dead);
		assertEquals(0, monster.health);
		assertFalse(GameState.sprites.contains(monster));
		assertEquals(1, read(GameState.class, GameState.instance, "normalKills"));
		assertEquals(1, read(GameState.class, null, "effects"));
		assertTrue(Hero.pool.size() > 0);
		assertEquals(0, Hero.effects.size());
		// counted once: a second shot and more frames leave the count alone
		tap(-5);
		frames(20);
		assertEquals(1, read(GameState.class, GameState.instance, "normalKills"));
		assertFalse(GameState.monsterDied);
	}

	@Test
	public void shotsBreakABlock() throws Exception
	{
		playLevel(1);
		place(9 * 24, 17 * 24, 0);
		hero().ready = true;
		short[] rule = Tower.ruleTable[0];
		// rule[9] shots are fired, each given eight frames. Halfway through each one the used shot
		// must already be back in the pool.
		for (int i = 0; i < rule[9]; i++)
		{
			tap(-5);
			frames(4);
			assertTrue(Hero.pool.size() > 0);
			frames(4);
		}
		frames(6);
		assertEquals(rule[7], Camera.layers[2].ids[13][8]);
		assertEquals(2 * rule[10] + rule[11], read(GameState.class, GameState.instance, "score"));
		assertTrue(GameState.objectDestroyed);
	}

	@Test
	public void monstersWanderTurnAndFireAndTheTowerFires() throws Exception
	{
		playLevel(1);
		Monster far = GameState.units[0];
		int farY = far.y;
		Monster monster = GameState.units[4];
		// the scan strips start at the monster's bottom and right edges and reach its range
		place(monster.x, monster.y + 110, 0);
		untilHit(60);
		assertEquals(1, monster.facing);
		assertEquals(100 - Monster.stats[monster.stageIndex][4], hero().health);
		assertTrue(read(TankFightCanvas.class, canvas, "shakeTicks") > 0);
		assertTrue(GameState.lastHealth > hero().health);
		frames(12);
		// After 12 frames the shown health must have caught up with the real value.
		assertEquals(hero().health, GameState.lastHealth);
		// The tank moves 124 pixels to the right, and within 30 frames the monster must turn to
		// facing 3.
		place(monster.x + 124, monster.y + 24, 2);
		for (int i = 0; i < 30 && monster.facing != 3; i++)
			frames(1);
		assertEquals(3, monster.facing);
		int health = hero().health;
		Tower tower = underTower(0);
		place(tower.x, tower.y + 100, 0); // past its box's height below it: only a probe from its bottom edge reaches
		for (int i = 0; i < 30 && tower.animIndex != 4; i++)
			frames(1);
		assertEquals(4, tower.animIndex);
		untilHit(20);
		// The tower's hit costs altRuleTable[0][12] and must only land after its animation reaches
		// index 4.
		assertEquals(health - Tower.altRuleTable[0][12], hero().health);
		assertTrue(far.y != farY);
	}

	@Test
	public void theShieldStopsShotsFromTheFrontAndTheBootsSpeedUp() throws Exception
	{
		playLevel(1);
		// Counters 5 and 6 grant shield and boots, and the full gauge lets key 49 raise the
		// shield.
		Hero.counters[5] = 1;
		Hero.counters[6] = 1;
		GameState.instance.powerGauge = 1000;
		tap(49);
		assertTrue(hero().shieldUp);
		underTower(0);
		frames(40);
		assertEquals(100, hero().health);
		// Blocking shots must drain more than the 40 frames of plain shieldDrain.
		assertTrue(GameState.instance.powerGauge < 1000 - 40 * Hero.shieldDrain);
		hero().shieldUp = false;
		GameState.instance.powerGauge = 1000;
		place(5 * 24, 25 * 24, 2);
		tap(51);
		assertTrue(hero().bootsOn);
		hold(-3, 2);
		// From x 120, two frames with boots on must end at x 100.
		assertEquals(5 * 24 - 20, hero().posX);
	}

	@Test
	public void theSidekickFollowsTurnsToAMonsterAndFires() throws Exception
	{
		playLevel(1);
		// Counter 4 grants the sidekick. Holding key -2 for 8 frames must move it down after the
		// tank.
		Hero.counters[4] = 1;
		FireTower sidekick = hero().sidekick;
		int y = sidekick.y;
		hold(-2, 8);
		assertTrue(sidekick.y > y);
		Monster monster = GameState.units[4];
		place(monster.x + 80, monster.y, 2);
		sidekick.x = monster.x + 100;
		sidekick.y = monster.y;
		// The loop waits until the monster loses health from its full stats[stageIndex][5]. By
		// then the sidekick must be on sequence 2.
		for (int i = 0; i < 30 && monster.health == Monster.stats[monster.stageIndex][5]; i++)
			frames(1);
		assertEquals(2, sidekick.getSequence());
		assertTrue(monster.health < Monster.stats[monster.stageIndex][5]);
	}

	@Test
	public void losingPlaysTheDeathThenTheExitThenTheLevelScreen() throws Exception
	{
		playLevel(1);
		// Health is set to exactly one tower hit, so the next hit is fatal.
		hero().health = Tower.altRuleTable[0][12];
		underTower(0);
		untilHit(60);
		for (int i = 0; i < 30 && hero().getState() != 4; i++)
			frames(1);
		assertEquals(12, hero().animIndex);
		for (int i = 0; i < 60 && GameState.phase == 1; i++)
			frames(1);
		// Death pauses the hero and moves play from phase 1 to phase 2 before the level screen.
		assertTrue(Hero.paused);
		assertEquals(2, GameState.phase);
		for (int i = 0; i < 100 && TankFightCanvas.screenState == TankFightCanvas.SCREEN_GAME; i++)
			frames(1);
		assertEquals(TankFightCanvas.SCREEN_LEVELS, TankFightCanvas.screenState);
	}

	@Test
	public void wallsOfIds0And1And10PushTheTankBack() throws Exception
	{
		playLevel(1);
		hold(-3, 20);
		// Driving with -3 from the start must stop the left edge at x 24, the right side of column
		// 0.
		assertEquals(24, hero().topLeft[0]);
		place(9 * 24, 17 * 24, 0);
		hold(-1, 12);
		// Driving up from row 17 must stop at y 360 (15 * 24).
		assertEquals(15 * 24, hero().topLeft[1]);
		place(20 * 24, 22 * 24, 3);
		hold(-4, 12);
		// Driving with -4 must stop the right edge at 551, one pixel short of column 23 (23 * 24 -
		// 1).
		assertEquals(23 * 24 - 1, hero().topRight[0]);
		assertEquals(hero().posX, hero().x);
		assertEquals(hero().posY, hero().y);
	}

	@Test
	public void aShotStopsAtAWallWithABurstAndAtTheScreenEdgeWithout() throws Exception
	{
		playLevel(1);
		hero().ready = true;
		place(14 * 24, 28 * 24, 0);
		tap(-5);
		frames(3);
		// After 3 frames the shot has stopped, its effect is gone and one burst remains in the
		// pool.
		assertEquals(0, Hero.effects.size());
		assertEquals(1, Hero.pool.size());
		frames(10);
		place(5 * 24, 25 * 24, 0);
		tap(-5);
		frames(20);
		// From row 25 the shot runs to the screen edge, so both lists end empty.
		assertEquals(0, Hero.effects.size());
		assertEquals(0, Hero.pool.size());
	}

	@Test
	public void theShieldGuardsOnlyTheSideTheTankFaces() throws Exception
	{
		playLevel(1);
		Hero.counters[5] = 1;
		GameState.instance.powerGauge = 1000;
		tap(49);
		// Facing 3 turns the shield away from the tower above, so the full altRuleTable[0][12] hit
		// lands.
		underTower(3);
		untilHit(40);
		assertTrue(hero().shieldUp);
		assertEquals(100 - Tower.altRuleTable[0][12], hero().health);
	}

	@Test
	public void theLevelHazardCanDealTheLastHit() throws Exception
	{
		playLevel(1);
		// Health equals one hazard hit (levelStats[1][6]), so the hazard alone ends the level
		// within 400 frames.
		hero().health = Draw.levelStats[1][6];
		for (int i = 0; i < 400 && TankFightCanvas.screenState == TankFightCanvas.SCREEN_GAME; i++)
			frames(1);
		assertEquals(TankFightCanvas.SCREEN_LEVELS, TankFightCanvas.screenState);
	}
}
