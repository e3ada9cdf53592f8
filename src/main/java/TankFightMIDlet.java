/*
 * Makes the canvas and its frame thread on the first startApp only, so a later startApp shows the
 * same canvas again; destroyApp ends the frame loop.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: creates the game's canvas and shows it.
 */
public final class TankFightMIDlet extends MIDlet
{
	private TankFightCanvas canvas;

	protected void startApp()
	{
		if (canvas == null)
		{
			canvas = new TankFightCanvas();
			new Thread(canvas).start();
		}
		Display.getDisplay(this).setCurrent(canvas);
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp(boolean unconditional)
	{
		canvas.running = false;
	}
}
