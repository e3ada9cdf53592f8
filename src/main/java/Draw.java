import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The game's data tables (levels, scripts, texts, speakers, messages) and its drawing helpers.
 */
final class Draw
{
	/** Per level: [0] the name on the level screen, [4] the map name, [5] the floor name. */
	static String levelFiles[][] = {
		{"Training", "", "", "", "m0", "grass"},
		{"Sand Pass", "", "", "", "m1", "sand"},
		{"Stone Fort", "", "", "", "m2", "stone"}
	};

	/**
	 * Per level: 0 to 2 the minute thresholds of the stars and the time bonus, 6 the damage (or,
	 * negative, the heal) every 201 frames, 7 the time limit in seconds (0 none), 9 and 10 the first
	 * and last trigger id of its scripts (-1 none).
	 */
	static short levelStats[][] = {
		{2, 4, 6, 0, 0, 0, 0, 0, 0, 0, 3},
		{2, 4, 6, 0, 0, 0, 10, 0, 0, -1, -1},
		{1, 2, 3, 0, 0, 0, 0, 45, 0, -1, -1}
	};

	/** The tutorial's scripts; the op rows are described in GameState.update. */
	static Script scripts[] = {
		new Script(new short[][] {{0, 0}, {0}, {0},
			{0, 0, 0}, {0, 6, 1, 2, 8}, {0, 82, 1, 6}, {0, 102}, {0, 6, 0, 2, 8}, {0, 84, -2, 7}, {0, 83, 5}, {0, 102},
			{0, 87, -2}, {0, 94, 1, 100}, {0, 94, 1, 0}, {-100}, {1}}),
		new Script(new short[][] {{0, 1}, {0}, {1}, {7, 1},
			{0, 0, 1}, {0, 99}, {0, 97, 0}, {0, 98, 0}, {0, 99}, {0, 102}, {-100}, {2}}),
		new Script(new short[][] {{0, 2}, {0}, {1}, {8, 0},
			{0, 84, -2, 8}, {0, 44, 15}, {0, 102}, {0, 87, -2}, {0, 0, 2}, {-100}, {3}}),
		new Script(new short[][] {{0, 3}, {0}, {2}, {9, 0}, {10, 0},
			{0, 94, 2, 100}, {0, 94, 2, 0}, {0, 44, 10}, {0, 102}, {-100}, {-1}})
	};

	/** 0 is the help screen's text; the others are dialog lines. */
	static String texts[] = {
		"Every field is clear. Arrows drive, fire shoots, key 1 raises the shield and key 3 the speed boots once the gauge is full. The right soft key opens the workshop, the left one pauses. Press any key.",
		"Welcome to the training field, tanker. Here you learn to drive, to shoot and to fit out your tank in the workshop before the real fight begins.",
		"Engine warm. Ready, Commander!",
		"Arrows drive the tank and fire shoots. Press # at any time to skip a lesson.",
		"Good shooting. The workshop opens with the right soft key: right adds armour, fire buys it.",
		"Armour it is.",
		"Blocks fall to your gun. When the power gauge is full, key 1 raises the shield and key 3 the speed boots."
	};

	/** Per dialog, the speaker of each line and the text of each line. */
	static byte lineSpeakerTable[][] = {{0, 1, 0}, {0, 1}, {0}};
	static short lineTextIndex[][] = {{1, 2, 3}, {4, 5}, {6}};

	static String speakerNames[] = {"Commander", "Tank"};
	static Image speakerImages[] = {TankFightCanvas.loadImage("/head0.io"), TankFightCanvas.loadImage("/head1.io")};

	/** Speech bubbles, picked by bit masks. */
	static String messages[] = {"Fire!", "Ow!", "Argh...", "Ouch!", "Tank down!", "Charge!", "Over here!", "Press fire", "Block gone!"};

	static int abs(int value)
	{
		return value < 0 ? -value : value;
	}

	static void drawRegion(Graphics g, Image image, int srcX, int srcY, int width, int height, int x, int y, int transform, int anchor)
	{
		g.drawRegion(image, srcX, srcY, width, height, transform, x, y, anchor);
	}

	static void drawImage(Graphics g, Image image, int x, int y, int anchor, int transform)
	{
		g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
	}

	/** A panel of one colour, edged top and bottom with the bar image and cornered with the corner image. */
	static void fillPanel(Graphics g, Image corner, Image bar, int x, int y, int width, int height, int color)
	{
		g.setColor(color);
		g.fillRect(x, y, width, height);
		g.setClip(x, y, width, height);
		for (int i = x; i < x + width; i += bar.getWidth())
		{
			g.drawImage(bar, i, y, Graphics.TOP | Graphics.LEFT);
			drawImage(g, bar, i, y + height, Graphics.BOTTOM | Graphics.LEFT, Sprite.TRANS_MIRROR_ROT180);
		}
		drawImage(g, corner, x, y, Graphics.TOP | Graphics.LEFT, Sprite.TRANS_NONE);
		drawImage(g, corner, x + width, y, Graphics.TOP | Graphics.RIGHT, Sprite.TRANS_MIRROR);
		drawImage(g, corner, x, y + height, Graphics.BOTTOM | Graphics.LEFT, Sprite.TRANS_MIRROR_ROT180);
		drawImage(g, corner, x + width, y + height, Graphics.BOTTOM | Graphics.RIGHT, Sprite.TRANS_ROT180);
		TankFightCanvas.clipFullScreen(g);
	}

	/**
	 * Draws value from a sheet of ten digits of the given width; the sheet's lower row is used when
	 * marked.
	 */
	static void drawDigits(Graphics g, Image digits, int value, int x, int y, boolean marked, byte width)
	{
		String text = String.valueOf(abs(value));
		int height = digits.getHeight() / 2;
		for (int i = 0; i < text.length(); i++)
			drawRegion(g, digits, (text.charAt(i) - '0') * width, marked ? height : 0, width, height, x + i * width, y, Sprite.TRANS_NONE, Graphics.TOP | Graphics.LEFT);
	}
}
