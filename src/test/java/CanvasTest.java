import static org.junit.Assert.*;

import org.junit.Test;

public class CanvasTest extends GameHarness
{
	@Test
	public void startShowsTheLevelScreen() throws Exception
	{
		startGame();
		assertTrue(canvas.isShown());
		assertEquals(TankFightCanvas.SCREEN_LEVELS, TankFightCanvas.screenState);
	}

	@Test
	public void choosingALevelLoadsItAndPlays() throws Exception
	{
		playLevel(1);
		assertTrue(TankFightCanvas.loadStep > 30);
		assertEquals(1, GameState.phase);
		assertEquals(1, GameState.levelIndex);
	}
}
