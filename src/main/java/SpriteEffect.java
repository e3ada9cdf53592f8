/*
 * Draws a floating number once per call. Kind 0 sits at a fixed map point and shows a hit
 * animation, a money sign and the amount; kind 1 follows an Entity and shows a heal animation, an
 * HP icon and the amount. Both rise by GameState.riseOffsets[kind][frame], and once finished is
 * set, draw does nothing.
 */
import javax.microedition.lcdui.Graphics;

final class SpriteEffect
{
	int x;
	int y;
	private int amount;
	private int frame;
	boolean finished;
	private Entity target;
	private byte kind;
	private byte frameA = 0;
	private byte frameB = 0;

	SpriteEffect(GameState level, int startX, int startY, int value, byte type)
	{
		x = startX;
		y = startY;
		amount = value;
		kind = 0;
	}

	SpriteEffect(GameState level, Entity source, int value, byte type)
	{
		target = source;
		amount = value;
		kind = 1;
	}

	public final void draw(Graphics graph)
	{
		if (finished)
			return;
		TankFightCanvas.clipFullScreen(graph);
		if (kind == 0)
		{
			int drawX = x - Camera.cameraX;
			int drawY = y - Camera.cameraY + 60;
			int spriteX = drawX;
			// After the last animation frame the index wraps to 0 and that call draws no
			// animation, so the loop has one blank frame.
			if (frameA >= Monster.hitSprites.frames[0].length)
				frameA = 0;
			else
				Anim.draw(graph, Monster.hitImages, Monster.hitSprites, Monster.hitSprites.frames[0][frameA], spriteX, drawY, false, false);
			frameA++;
			graph.drawImage(GameState.moneySignImage, x - Camera.cameraX, y - Camera.cameraY - GameState.riseOffsets[kind][frame], 0);
			Draw.drawDigits(graph, TankFightCanvas.numberImage, amount, x + 12 - Camera.cameraX, y - GameState.riseOffsets[kind][frame] - Camera.cameraY, true, (byte) 12);
		}
		else if (kind == 1)
		{
			int drawX = target.x - Camera.cameraX - 20;
			int drawY = target.y - Camera.cameraY + 25;
			int spriteX = drawX;
			if (frameB >= Monster.healSprites.frames[0].length)
				frameB = 0;
			else
				Anim.draw(graph, Monster.healImages, Monster.healSprites, Monster.healSprites.frames[0][frameB], spriteX, drawY, false, false);
			frameB++;
			graph.drawImage(GameState.hpImage, target.x - Camera.cameraX, target.y - Camera.cameraY - GameState.riseOffsets[kind][frame], 0);
			Draw.drawDigits(graph, TankFightCanvas.numberImage, amount, target.x + 12 - Camera.cameraX, target.y - GameState.riseOffsets[kind][frame] - Camera.cameraY, true, (byte) 12);
		}
		frame++;
		// Each row of riseOffsets holds the vertical rise per frame for its kind, and its length
		// sets the effect's lifetime.
		if (frame == GameState.riseOffsets[kind].length)
		{
			finished = true;
		}
	}

}
