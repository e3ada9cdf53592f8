/**
 * Thread that, when run, applies TankFightCanvas.screenState to the canvas once through setScreen.
 */
final class UpdateThread extends Thread
{
	private final TankFightCanvas canvas;

	UpdateThread(TankFightCanvas c)
	{
		this.canvas = c;
	}

	public final void run()
	{
		this.canvas.setScreen(TankFightCanvas.screenState);
	}
}
