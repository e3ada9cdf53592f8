import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * An animation set. The .ct resource holds the frames, each a list of image parts {image, dx, dy}
 * and a list of boxes {type, x, y, w, h} relative to the anchor, then the animations, each a list
 * of steps {frame id, duration}. The .pkg resource holds the images: a count, then each PNG as a
 * byte length and its bytes. Box types: 0 body, 1 fire points, 3 to 6 a tower's fire points for
 * directions 0 to 3.
 */
public final class Anim
{
	/** frames[anim][step] is a frame id; durations has the same shape. */
	short frames[][];
	short durations[][];
	private short parts[][][];
	private short boxes[][][];

	public static Anim load(String path)
	{
		Anim anim = new Anim();
		try
		{
			DataInputStream in = new DataInputStream(path.getClass().getResourceAsStream(path));
			anim.parts = new short[in.readShort()][][];
			anim.boxes = new short[anim.parts.length][][];
			for (int f = 0; f < anim.parts.length; f++)
			{
				anim.parts[f] = readRows(in, 3);
				anim.boxes[f] = readRows(in, 5);
			}
			anim.frames = new short[in.readShort()][];
			anim.durations = new short[anim.frames.length][];
			for (int a = 0; a < anim.frames.length; a++)
			{
				short steps[][] = readRows(in, 2);
				anim.frames[a] = new short[steps.length];
				anim.durations[a] = new short[steps.length];
				for (int s = 0; s < steps.length; s++)
				{
					anim.frames[a][s] = steps[s][0];
					anim.durations[a][s] = steps[s][1];
				}
			}
			in.close();
		}
		catch (Exception e)
		{
			System.out.println("Anim.load " + path + ": " + e);
		}
		return anim;
	}

	private static short[][] readRows(DataInputStream in, int columns) throws java.io.IOException
	{
		short rows[][] = new short[in.readShort()][columns];
		for (int r = 0; r < rows.length; r++)
			for (int c = 0; c < columns; c++)
				rows[r][c] = in.readShort();
		return rows;
	}

	/** The images of a set; the prefix names no part of this layout and is not read. */
	public static Image[] loadImages(Anim anim, String path, String prefix)
	{
		Image images[] = null;
		try
		{
			InputStream stream = path.getClass().getResourceAsStream(path);
			DataInputStream in = new DataInputStream(stream);
			images = new Image[in.readShort()];
			for (int i = 0; i < images.length; i++)
			{
				byte data[] = new byte[in.readInt()];
				in.readFully(data);
				images[i] = Image.createImage(data, 0, data.length);
			}
			in.close();
		}
		catch (Exception e)
		{
			System.out.println("Anim.loadImages " + path + ": " + e);
		}
		return images;
	}

	/** Draws frame `frame` with its anchor at x, y; a flip mirrors the parts about the anchor. */
	public static void draw(Graphics g, Image images[], Anim anim, int frame, int x, int y, boolean flipX, boolean flipY)
	{
		short frameParts[][] = anim.parts[frame];
		for (int i = 0; i < frameParts.length; i++)
		{
			Image image = images[frameParts[i][0]];
			int px = flipX ? x - frameParts[i][1] - image.getWidth() : x + frameParts[i][1];
			int py = flipY ? y - frameParts[i][2] - image.getHeight() : y + frameParts[i][2];
			int transform = flipX ? (flipY ? Sprite.TRANS_ROT180 : Sprite.TRANS_MIRROR) : (flipY ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_NONE);
			Draw.drawImage(g, image, px, py, Graphics.TOP | Graphics.LEFT, transform);
		}
	}

	/** The number of boxes of one type in step `step` of animation `animIndex`. */
	public static int countBoxes(Anim anim, int animIndex, int step, int type)
	{
		short frameBoxes[][] = anim.boxes[anim.frames[animIndex][step]];
		int count = 0;
		for (int i = 0; i < frameBoxes.length; i++)
			if (frameBoxes[i][0] == type)
				count++;
		return count;
	}

	/**
	 * Writes box `index` of one type as {x, y, w, h} placed at x, y with the flips; a missing box
	 * gives an empty rectangle at the anchor.
	 */
	public static void getBox(Anim anim, int animIndex, int step, int type, int index, int x, int y, boolean flipX, boolean flipY, int out[])
	{
		short frameBoxes[][] = anim.boxes[anim.frames[animIndex][step]];
		out[0] = x;
		out[1] = y;
		out[2] = 0;
		out[3] = 0;
		for (int i = 0; i < frameBoxes.length; i++)
		{
			if (frameBoxes[i][0] != type || index-- != 0)
				continue;
			out[2] = frameBoxes[i][3];
			out[3] = frameBoxes[i][4];
			out[0] = flipX ? x - frameBoxes[i][1] - out[2] : x + frameBoxes[i][1];
			out[1] = flipY ? y - frameBoxes[i][2] - out[3] : y + frameBoxes[i][2];
			return;
		}
	}
}
