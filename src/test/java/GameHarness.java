import org.junit.runner.RunWith;

/**
 * The running program's canvas, with its frame thread stopped so each test steps frames itself.
 */
@RunWith(EmulatorRunner.class)
public abstract class GameHarness
{
	static TankFightCanvas canvas;
	/** The screen the MIDlet showed before any test touched it. */
	static int screenAtStart;

	static synchronized void startGame() throws Exception
	{
		if (canvas != null)
			return;
		for (int i = 0; i < 400 && TankFightCanvas.instance == null; i++)
			Thread.sleep(50);
		canvas = TankFightCanvas.instance;
		screenAtStart = TankFightCanvas.screenState;
		canvas.running = false;
		Thread.sleep(300);
	}

	static void frames(int count)
	{
		for (int i = 0; i < count; i++)
			canvas.frame();
	}

	/** A key pressed and released within one frame, as a quick tap. */
	static void tap(int keyCode)
	{
		canvas.keyPressed(keyCode);
		canvas.keyReleased(keyCode);
		canvas.frame();
	}

	/** A private field of the game, opened for the tests. */
	static java.lang.reflect.Field field(Class type, String name) throws Exception
	{
		java.lang.reflect.Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	/** How many pixels of the drawn frame in the rectangle differ from the background colour. */
	static int inked(int x, int y, int width, int height, int background) throws Exception
	{
		int rgb[] = new int[width * height];
		((javax.microedition.lcdui.Image) field(TankFightCanvas.class, "buffer").get(canvas)).getRGB(rgb, 0, width, x, y, width, height);
		int count = 0;
		for (int i = 0; i < rgb.length; i++)
			count += (rgb[i] & 0xffffff) != background ? 1 : 0;
		return count;
	}

	/** Chooses a level on the level screen and plays frames until the opening transition is over. */
	static void playLevel(int level) throws Exception
	{
		startGame();
		TankFightCanvas.showLevelScreen();
		canvas.frame();
		canvas.levelRow = level;
		tap(-5);
		for (int i = 0; i < 200 && TankFightCanvas.screenState != TankFightCanvas.SCREEN_GAME; i++)
			Thread.sleep(50);
		for (int i = 0; i < 100 && GameState.phase != 1; i++)
			canvas.frame();
	}
}
