/*
 * Runs the game on one 240 by 320 off-screen buffer: run calls frame about ten times a second,
 * frame snapshots the keys pressed since the previous frame, dispatches on screenState to the
 * level list, help, game or pause screen and draws into the buffer, and paint only copies that
 * buffer to the display. Key events set bits in keysHeld and keysNew, which held and pressed read
 * during the frame. Choosing a level switches to the loading state and starts an UpdateThread, and
 * finishLoading later builds the sprite array from GameState and starts play. Saves live in two
 * record stores, "save" for money and Hero.counters and "levels" for the cleared flags, each kept
 * in its record 1.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * The game's canvas: it loads the tables and the save, runs the frame loop at about 10 frames a
 * second, keeps the key state, draws the level, help, loading and pause screens around the game,
 * and holds the saves (RMS) and the music (MMAPI).
 */
public final class TankFightCanvas extends Canvas implements Runnable
{
	/**
	 * SCREEN_LOADING has no case in frame, so frame draws nothing while loading and the bar on
	 * screen comes only from setLoadProgress.
	 */
	static final int SCREEN_LEVELS = 0;
	static final int SCREEN_HELP = 1;
	static final int SCREEN_LOADING = 2;
	static final int SCREEN_GAME = 3;
	static final int SCREEN_PAUSE = 9;
	/** About the number of setLoadProgress calls one level makes. */
	private static final int LOAD_STEPS = 40;

	/**
	 * Bits 0 to 9 belong to the digit keys (see keyBit), so these bits start at 10 to stay clear
	 * of them.
	 */
	private static final int UP = 1 << 10, DOWN = 1 << 11, LEFT = 1 << 12, RIGHT = 1 << 13, FIRE = 1 << 14;
	private static final int SOFT_LEFT = 1 << 15, SOFT_RIGHT = 1 << 16, POUND = 1 << 17;

	/**
	 * Set by the constructor; the static helpers below draw and read through it, so they need the
	 * canvas to exist first.
	 */
	static TankFightCanvas instance;
	static int screenState;
	/**
	 * Set to 0 when a level is chosen; the tests read it after loading to check how far it got.
	 */
	static int loadStep;
	/** The last model is the hero's; the monsters use the ones before it. */
	static int tankTypeCount = 3;
	static boolean soundOn = true;
	static boolean transitioning2;
	static boolean inputEnabledBit;
	static int slideY;
	static int transitionOffset;
	static int animTick;
	static int selectBarX;
	/**
	 * One flag per entry of Draw.levelFiles, filled by loadSaveData and written to the "levels"
	 * store.
	 */
	static boolean cleared[] = new boolean[Draw.levelFiles.length];
	/**
	 * Loaded when the class initialises; loadImage leaves a field null if its resource cannot be
	 * read.
	 */
	static Image numberImage = loadImage("/ui/number.io");
	static Image tankImage = loadImage("/tank.io");
	static Image poundImage = loadImage("/ui/pound.io");
	static Image poundPanelImage = loadImage("/ui/poundPanel.io");
	static Image shadowImage;
	static Image sidekickShadows[];

	Image cornerImage = loadImage("/ui/corner.io");
	Image barImage = loadImage("/ui/bar.io");
	Image cornerImage2 = loadImage("/ui/corner2.io");
	Image barImage2 = loadImage("/ui/bar2.io");
	Image cancelImage = loadImage("/ui/cancel.io");
	Image selectBar = loadImage("/ui/selectBar.io");
	private Image pointerImage = loadImage("/ui/pointer.io");
	Image levelsImage;
	/** The level's hero and monsters, sorted by y for Camera.render. */
	Entity sprites[];
	/**
	 * Moved onto the hero every frame so its message is drawn over the tank.
	 */
	SpriteActor tankPanel = new SpriteActor();
	String textLines[];
	GameState game;
	/**
	 * Volatile because destroyApp clears it from another thread while run keeps looping on it.
	 */
	volatile boolean running = true;

	/**
	 * keysHeld follows presses and releases, keysNew collects presses between frames, and
	 * frameKeys is keysNew taken at the start of a frame, so a tap shorter than a frame still
	 * counts once.
	 */
	private static int keysHeld, keysNew, frameKeys;
	private static final Random random = new Random();
	private static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private static Player music;
	/**
	 * All drawing goes here first; paint only copies it, which lets setLoadProgress draw from
	 * another thread between frames.
	 */
	private final Image buffer = Image.createImage(240, 320);
	int levelRow;
	private int shakeDirection;
	private int shakeTicks;
	private int pointerX, pointerY, pointerTransform;
	private boolean pointerShown;

	TankFightCanvas()
	{
		// Order matters: the data tables load first, then the save, then GameState is made before
		// its select images are set, and showLevelScreen leaves the canvas on the level list.
		setFullScreenMode(true);
		instance = this;
		Bullet.loadTable("/dat/bullet.dat");
		Tower.loadRuleTable("/dat/rule.dat");
		Tower.loadAltRuleTable("/dat/rule_alt.dat");
		Hero.loadData("/dat/hero.dat");
		loadSaveData();
		game = new GameState();
		game.selectedImageA = loadImage("/ui/select_a.io");
		game.selectedImageB = loadImage("/ui/select_b.io");
		showLevelScreen();
	}

	public void run()
	{
		while (running)
		{
			long start = System.currentTimeMillis();
			frame();
			repaint();
			serviceRepaints();
			try
			{
				// Aims at 100 ms a frame: a frame and paint taking 30 ms sleep 70 ms, and one
				// taking 95 ms or more still sleeps the 10 ms floor.
				Thread.sleep(Math.max(10, 100 - (System.currentTimeMillis() - start)));
			}
			catch (InterruptedException e)
			{
				// An interrupt ends the loop and with it the frame thread.
				return;
			}
		}
	}

	protected void paint(Graphics g)
	{
		g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	/** One frame: takes the keys pressed since the last one, runs the current screen and draws it. */
	final void frame()
	{
		// Snapshot then clear, so presses that arrive while this frame runs count in the next one.
		frameKeys = keysNew;
		keysNew = 0;
		Graphics g = buffer.getGraphics();
		g.setFont(font);
		// Helpers such as fillPanel and drawScrollableList set their own clip, so each frame
		// starts from the full screen.
		clipFullScreen(g);
		switch (screenState)
		{
			case SCREEN_LEVELS:
				drawLevelScreen(g);
				break;
			case SCREEN_HELP:
				g.setColor(0);
				g.fillRect(0, 0, 240, 320);
				// textLines was wrapped by showHelpScreen; any key returns to the level list.
				drawScrollableList(g, textLines, 20, 40, 200, 260, 0xffffff);
				if (hasKeyInput())
					showLevelScreen();
				break;
			case SCREEN_GAME:
				playFrame(g);
				break;
			case SCREEN_PAUSE:
				g.setColor(0);
				g.fillRect(60, 140, 120, 40);
				g.setColor(0xffffff);
				g.drawString("PAUSED", 120, 145, Graphics.TOP | Graphics.HCENTER);
				g.drawString("any key resumes", 120, 162, Graphics.TOP | Graphics.HCENTER);
				// Any mapped key resumes play, and the music restarts if sound is on.
				if (hasKeyInput())
				{
					GameState.paused = false;
					screenState = SCREEN_GAME;
					if (soundOn)
						startMusic();
				}
				break;
			default:
				break;
		}
	}

	/**
	 * While the upgrade menu is open its keys are taken by tick and hidden from the hero before the
	 * scripts and sprites run; only '#' stays, for the script's skip.
	 */
	private void playFrame(Graphics g)
	{
		// Only presses, not held keys, feed the combo, and only while GameState.isPlaying holds.
		if (frameKeys != 0 && GameState.isPlaying())
			GameState.updateCombo();
		if (GameState.menuOpen)
		{
			game.tick();
			// Clearing keysHeld every frame the menu is open means a key still down when it closes
			// does not drive the hero until it is pressed again.
			keysHeld = 0;
			frameKeys &= POUND;
			game.update();
		}
		else
		{
			game.update();
			game.tick();
		}
		// Sorted every frame because entities move and their draw order follows y.
		sortSprites();
		int dx = 0;
		int dy = 0;
		if (shakeTicks > 0)
		{
			// shakeTicks counts down from 4, read before the decrement: 4 gives +4, 3 gives -4, 2
			// gives +4, 1 gives -4. Directions 0 and 1 shake vertically, the others horizontally.
			int offset = (shakeTicks-- % 2 == 0) ? 4 : -4;
			if (shakeDirection < 2)
				dy = offset;
			else
				dx = offset;
		}
		// The offset wraps only game.render, so the tank message and the pointer below stay still
		// during a shake.
		g.translate(dx, dy);
		game.render(g);
		g.translate(-dx, -dy);
		tankPanel.x = GameState.hero.x;
		tankPanel.y = GameState.hero.y;
		tankPanel.drawMessage(g);
		// Shown for one frame only; showPointer must be called every frame to keep it visible.
		if (pointerShown)
		{
			Draw.drawImage(g, pointerImage, pointerX, pointerY, Graphics.VCENTER | Graphics.RIGHT, pointerTransform);
			pointerShown = false;
		}
		// Checked after the frame is drawn, so the pause screen, which fills only a small box,
		// sits over the last game picture from the next frame on.
		if (screenState == SCREEN_GAME && GameState.paused)
			screenState = SCREEN_PAUSE;
	}

	/** Largest y first: Camera.render paints from the end of the array. */
	private void sortSprites()
	{
		// Insertion sort by descending y; the order from the last frame is nearly right already,
		// so most frames move few entries.
		for (int i = 1; i < sprites.length; i++)
		{
			Entity entity = sprites[i];
			int j = i - 1;
			for (; j >= 0 && sprites[j].y < entity.y; j--)
				sprites[j + 1] = sprites[j];
			sprites[j + 1] = entity;
		}
	}

	private void drawLevelScreen(Graphics g)
	{
		int count = Draw.levelFiles.length;
		// Wraps around: with three levels, up from row 0 gives (0 + 3 - 1) % 3 = 2 and down from
		// row 2 gives 0.
		if (isActionUp())
			levelRow = (levelRow + count - 1) % count;
		if (isActionDown())
			levelRow = (levelRow + 1) % count;
		g.setColor(0x202830);
		g.fillRect(0, 0, 240, 320);
		// Loaded the first time the level list is drawn and kept afterwards.
		if (levelsImage == null)
			levelsImage = loadImage("/ui/levels.io");
		g.drawImage(levelsImage, 120, 0, Graphics.TOP | Graphics.HCENTER);
		g.setColor(0xffffff);
		g.drawString("Choose a level", 120, 90, Graphics.TOP | Graphics.HCENTER);
		for (int i = 0; i < count; i++)
		{
			if (i == levelRow)
			{
				g.setColor(0x506070);
				g.fillRect(30, 118 + i * 30, 180, 24);
			}
			g.setColor(cleared[i] ? 0x80ff80 : 0xffffff);
			g.drawString(Draw.levelFiles[i][0] + (cleared[i] ? "  (cleared)" : ""), 120, 122 + i * 30, Graphics.TOP | Graphics.HCENTER);
		}
		// Fire stores the highlighted row as the level, draws an empty bar and hands loading to an
		// UpdateThread while frame draws nothing.
		if (isActionFire())
		{
			GameState.levelIndex = levelRow;
			loadStep = 0;
			screenState = SCREEN_LOADING;
			setLoadProgress(0);
			new UpdateThread(this).start();
		}
	}

	/** Applies a screen state; the loading state loads the chosen level. */
	final void setScreen(int state)
	{
		screenState = state;
		// The loading state runs game.startLevel in the caller's thread before returning.
		if (state == SCREEN_LOADING)
			game.startLevel();
	}

	static void showLevelScreen()
	{
		screenState = SCREEN_LEVELS;
		// Leaving play for the level list stops the music if it plays.
		pauseMusicIfOn();
	}

	static void showHelpScreen()
	{
		// Wrapped to 200 pixels to fit the column that frame draws from x 20.
		instance.textLines = wrapText(Draw.texts[0], 200);
		screenState = SCREEN_HELP;
		pauseMusicIfOn();
	}

	/** Draws the loading bar at this step. */
	static void setLoadProgress(int step)
	{
		// Draws straight into the buffer; frame has no loading case, so nothing overwrites the bar
		// until play starts.
		Graphics g = instance.buffer.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		g.setColor(0xffffff);
		g.drawString("Loading...", 120, 130, Graphics.TOP | Graphics.HCENTER);
		g.drawRect(20, 150, 200, 12);
		// The step is capped at LOAD_STEPS; step 20 fills 20 * 196 / 40 = 98 of the 196 inner
		// pixels.
		g.fillRect(22, 152, Math.min(step, LOAD_STEPS) * 196 / LOAD_STEPS, 8);
		instance.repaint();
	}

	/** The last step of loading: it lines the level's sprites up and starts play. */
	static void finishLoading(int step, boolean done)
	{
		setLoadProgress(step);
		if (!done)
			return;
		// The hero goes first and the monsters after it; sortSprites reorders them by y from the
		// first game frame on.
		instance.sprites = new Entity[GameState.units.length + 1];
		instance.sprites[0] = GameState.hero;
		System.arraycopy(GameState.units, 0, instance.sprites, 1, GameState.units.length);
		screenState = SCREEN_GAME;
		if (soundOn)
			startMusic();
	}

	/** Clears what the canvas keeps of the last level. */
	final void resetLevelState()
	{
		shakeTicks = 0;
		pointerShown = false;
		animTick = 0;
	}

	static void loadTankModel(int model)
	{
		// The arrays are made once, sized tankTypeCount, so model must be below it; each model's
		// animation and images load on first use and stay cached.
		if (SpriteActor.animationSets == null)
		{
			SpriteActor.animationSets = new Anim[tankTypeCount];
			SpriteActor.imageSets = new Image[tankTypeCount][];
		}
		if (SpriteActor.animationSets[model] == null)
		{
			SpriteActor.animationSets[model] = Anim.load("/things/t/t" + model + ".ct");
			SpriteActor.imageSets[model] = Anim.loadImages(SpriteActor.animationSets[model], "/things/t/t" + model + ".pkg", "f");
		}
	}

	static Image loadImage(String path)
	{
		try
		{
			// Only an IOException is caught and turned into null; callers must cope with a null
			// image.
			return Image.createImage(path);
		}
		catch (java.io.IOException e)
		{
			System.out.println("loadImage " + path + ": " + e);
			return null;
		}
	}

	// ---- keys ----

	protected void keyPressed(int keyCode)
	{
		// keyReleased clears only keysHeld, so a press and release within one frame is still seen
		// through keysNew.
		keysHeld |= keyBit(keyCode);
		keysNew |= keyBit(keyCode);
	}

	protected void keyReleased(int keyCode)
	{
		keysHeld &= ~keyBit(keyCode);
	}

	private static int keyBit(int keyCode)
	{
		// KEY_NUM0 is 48, so the 5 key (53) maps to bit 5.
		if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
			return 1 << (keyCode - KEY_NUM0);
		switch (keyCode)
		{
			// The negative codes taken here as arrows, fire and soft keys; any other code gives 0,
			// which sets no bit.
			case -1: return UP;
			case -2: return DOWN;
			case -3: return LEFT;
			case -4: return RIGHT;
			case -5: return FIRE;
			case -6: return SOFT_LEFT;
			case -7: return SOFT_RIGHT;
			case KEY_POUND: return POUND;
			default: return 0;
		}
	}

	/** Held now, or pressed since the last frame. */
	private static boolean held(int bits)
	{
		// Including frameKeys makes a tap released before the frame still count as held for that
		// frame.
		return ((keysHeld | frameKeys) & bits) != 0;
	}

	/** Pressed since the last frame. */
	private static boolean pressed(int bits)
	{
		return (frameKeys & bits) != 0;
	}

	static boolean isUpPressed() { return held(UP); }
	static boolean isDownPressed() { return held(DOWN); }
	static boolean isLeftPressed() { return held(LEFT); }
	static boolean isRightPressed() { return held(RIGHT); }
	static boolean isFirePressed() { return held(FIRE); }
	static boolean isActionUp() { return pressed(UP); }
	static boolean isActionDown() { return pressed(DOWN); }
	static boolean isActionLeft() { return pressed(LEFT); }
	static boolean isActionRight() { return pressed(RIGHT); }
	static boolean isActionFire() { return pressed(FIRE); }
	static boolean isKey0() { return held(1 << 0); }
	static boolean isKey1() { return held(1 << 1); }
	static boolean isKey2() { return held(1 << 2); }
	static boolean isKey3() { return held(1 << 3); }
	static boolean isKey4() { return held(1 << 4); }
	static boolean isKey5() { return held(1 << 5); }
	static boolean isKey6() { return held(1 << 6); }
	static boolean isKey7() { return held(1 << 7); }
	static boolean isKey8() { return held(1 << 8); }
	static boolean isKey9() { return held(1 << 9); }
	static boolean isLeftSoftKey() { return pressed(SOFT_LEFT); }
	static boolean isRightSoftKey() { return pressed(SOFT_RIGHT); }
	static boolean isPoundKey() { return pressed(POUND); }
	/**
	 * Only mapped keys count, since keyBit gives 0 for any other code.
	 */
	static boolean hasKeyInput() { return frameKeys != 0; }

	static void clearKeyState()
	{
		keysHeld = 0;
		keysNew = 0;
		frameKeys = 0;
	}

	// ---- saves ----

	/** Money and upgrade levels; the tutorial's fixed money is never saved. */
	static void writeSaveRecord()
	{
		if (GameState.tutorialMode)
			return;
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// Layout: money as one int, then one int per entry of Hero.counters, in that order;
			// loadSaveData reads it back the same way.
			out.writeInt(GameState.money);
			for (int i = 0; i < Hero.counters.length; i++)
				out.writeInt(Hero.counters[i]);
			writeRecord("save", bytes.toByteArray());
		}
		catch (Exception e)
		{
			System.out.println("writeSaveRecord: " + e);
		}
	}

	static void writeLevelRecord()
	{
		// One byte per level: 1 cleared, 0 not.
		byte flags[] = new byte[cleared.length];
		for (int i = 0; i < cleared.length; i++)
			flags[i] = (byte) (cleared[i] ? 1 : 0);
		writeRecord("levels", flags);
	}

	static void markLevelCleared(int level)
	{
		cleared[level] = true;
		writeLevelRecord();
	}

	/** True once the save holds every level cleared. */
	static boolean hasLevelSave()
	{
		for (int i = 0; i < cleared.length; i++)
			if (!cleared[i])
				return false;
		return true;
	}

	static void loadSaveData()
	{
		try
		{
			byte save[] = readRecord("save");
			// Without a record the same number of zero bytes is read, so money and every counter
			// become 0; three counters would give 16 bytes. A record shorter than the current
			// counters throws an EOFException, caught below, and the level flags are then not
			// read.
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(save == null ? new byte[4 * (1 + Hero.counters.length)] : save));
			GameState.money = in.readInt();
			for (int i = 0; i < Hero.counters.length; i++)
				Hero.counters[i] = in.readInt();
			byte flags[] = readRecord("levels");
			for (int i = 0; i < cleared.length; i++)
				cleared[i] = flags != null && i < flags.length && flags[i] == 1;
		}
		catch (Exception e)
		{
			System.out.println("loadSaveData: " + e);
		}
	}

	private static void writeRecord(String name, byte data[])
	{
		try
		{
			// Record ids start at 1, so the first write adds record 1 and later writes replace it.
			RecordStore store = RecordStore.openRecordStore(name, true);
			if (store.getNumRecords() == 0)
				store.addRecord(data, 0, data.length);
			else
				store.setRecord(1, data, 0, data.length);
			store.closeRecordStore();
		}
		catch (Exception e)
		{
			System.out.println("writeRecord " + name + ": " + e);
		}
	}

	private static byte[] readRecord(String name) throws Exception
	{
		// Opened with create set, so a store that does not exist yet is made empty and gives null.
		RecordStore store = RecordStore.openRecordStore(name, true);
		byte data[] = store.getNumRecords() == 0 ? null : store.getRecord(1);
		store.closeRecordStore();
		return data;
	}

	// ---- music ----

	static void startMusic()
	{
		try
		{
			// The player is made once and reused; a loop count of -1 repeats the music without
			// end.
			if (music == null)
			{
				music = Manager.createPlayer(instance.getClass().getResourceAsStream("/music.mid"), "audio/midi");
				music.setLoopCount(-1);
			}
			music.start();
		}
		catch (Exception e)
		{
			System.out.println("startMusic: " + e);
		}
	}

	static void pauseMusicIfOn()
	{
		// Does nothing when sound is off or no player has been made yet.
		if (!soundOn || music == null)
			return;
		try
		{
			music.stop();
		}
		catch (Exception e)
		{
			System.out.println("pauseMusicIfOn: " + e);
		}
	}

	// ---- helpers the game's classes share ----

	static void clipFullScreen(Graphics g)
	{
		g.setClip(0, 0, 240, 320);
	}

	static boolean overlaps(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2)
	{
		// Strict comparisons, so rectangles that only touch do not overlap: (0, 0, 10, 10) and
		// (10, 0, 5, 5) fail at 10 < 10.
		return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
	}

	/** A whole number from min to max, both included. */
	static int randomInt(int min, int max)
	{
		// max must be at least min, since Random.nextInt rejects a bound of 0 or less;
		// randomInt(0, 99) gives one of 100 values.
		return min + random.nextInt(max - min + 1);
	}

	static boolean chance(int percent)
	{
		// chance(30) is true for draws 0 to 29, 30 of the 100.
		return randomInt(0, 99) < percent;
	}

	/** Shakes the screen along the axis of the direction for a few frames. */
	static void setPendingShake(int direction)
	{
		instance.shakeDirection = direction;
		// Four frames of shake, counted down in playFrame.
		instance.shakeTicks = 4;
	}

	static int getFontHeight()
	{
		return font.getHeight();
	}

	static int getFontWidth(String text)
	{
		return font.stringWidth(text);
	}

	/** A text line's height with one pixel of leading. */
	static int getLineHeight()
	{
		return font.getHeight() + 1;
	}

	/** Breaks the text into lines no wider than width, at spaces where it can. */
	static String[] wrapText(String text, int width)
	{
		Vector lines = new Vector();
		int start = 0;
		int space = -1;
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			if (c == ' ')
				space = i;
			// Breaks at a newline or as soon as the text from start through i is wider than width.
			if (c == '\n' || font.substringWidth(text, start, i - start + 1) > width)
			{
				// Breaks at the last space after start; without one, as in a single word wider
				// than width, character i begins the next line.
				int end = c != '\n' && space > start ? space : i;
				lines.addElement(text.substring(start, end).trim());
				// The space or newline at the break is skipped. With each letter one unit wide and
				// width 4, "aa bb" breaks at i = 4 at the space, giving "aa" and then "bb".
				start = (c == '\n' || end == space) ? end + 1 : end;
				space = -1;
			}
		}
		// The text after the last break is always added, so empty text yields one empty line.
		lines.addElement(text.substring(start).trim());
		String result[] = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/** Draws the lines down from (x, y), cut at height only: callers wrap them to fit their panel. */
	static void drawScrollableList(Graphics g, String lines[], int x, int y, int width, int height, int color)
	{
		g.setClip(x, y, 240 - x, height);
		g.setColor(color);
		// A null list draws nothing.
		for (int i = 0; lines != null && i < lines.length; i++)
			g.drawString(lines[i], x, y + i * getLineHeight(), Graphics.TOP | Graphics.LEFT);
		clipFullScreen(g);
	}

	/** Darkens the screen from top down with black on every other line. */
	final void drawCover(Graphics g, int top)
	{
		clipFullScreen(g);
		g.setColor(0);
		// Every other line from top down, so the picture below shows through half dimmed.
		for (int y = top; y < 320; y += 2)
			g.drawLine(0, y, 239, y);
	}

	static void drawGradientBar(Graphics g, int x, int y, int width, int height, int topColor, int bottomColor)
	{
		for (int i = 0; i < height; i++)
		{
			// Row i mixes (height - i) parts of the top colour with i parts of the bottom one; red
			// 255 over 0 with height 4 gives rows 255, 191, 127, 63. A height of 0 draws nothing
			// and divides by nothing.
			int r = ((topColor >> 16 & 0xff) * (height - i) + (bottomColor >> 16 & 0xff) * i) / height;
			int gr = ((topColor >> 8 & 0xff) * (height - i) + (bottomColor >> 8 & 0xff) * i) / height;
			int b = ((topColor & 0xff) * (height - i) + (bottomColor & 0xff) * i) / height;
			g.setColor(r, gr, b);
			g.drawLine(x, y + i, x + width - 1, y + i);
		}
	}

	/** The speaker's portrait, standing on y. */
	static void drawSpeaker(Graphics g, Image portrait, int y)
	{
		g.drawImage(portrait, 0, y, Graphics.BOTTOM | Graphics.LEFT);
	}

	/** 8192 flips the image horizontally. */
	static void drawFlipped(Graphics g, Image image, int x, int y, int flags)
	{
		Draw.drawImage(g, image, x, y, Graphics.TOP | Graphics.LEFT, (flags & 8192) != 0 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE);
	}

	static void drawGlowPanel(Graphics g, Image panel, int x, int y)
	{
		g.drawImage(panel, x, y, Graphics.HCENTER | Graphics.VCENTER);
	}

	/** The back label at the screen's right edge; it slides in from x, 20 pixels a frame. */
	static void drawCancelIcon(Graphics g, int x)
	{
		g.drawImage(instance.cancelImage, x, 320, Graphics.BOTTOM | Graphics.RIGHT);
		// Steps 20 pixels a call and stops at 240: 300 gives 280, 260, then 240.
		if (transitionOffset > 240)
			transitionOffset = Math.max(240, transitionOffset - 20);
	}

	/** Points at x, y for this frame; direction 1 points the other way. */
	final void showPointer(int x, int y, int direction, boolean shown)
	{
		pointerX = x;
		pointerY = y;
		// Direction 1 mirrors the image; any other value leaves it as it is.
		pointerTransform = direction == 1 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
		pointerShown = shown;
	}
}
