/*
 * Loads a level's map resource into the static layers array and draws it. Layer 0 holds floor
 * tiles cut from a floor sheet image, layer 1 holds Tower objects, and layer 2 holds ids that are
 * read for walkability, the start cell and cells with id 20 or above. loadLevel calls loadMap
 * first, because every later step reads layers, mapWidth and mapHeight. setCamera clamps the
 * scroll position that render reads from cameraX and cameraY. render paints the visible floor
 * tiles through a one-tile buffer image, then interleaves layer-1 objects with canvas sprites in
 * depth order, while loadObjects caches shared animations and images in static arrays.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Camera
{
	static short blockTable[][] = {
		{0, 1},
		{0, 1},
		{0, 1},
		{0, 1},
		{0, 1},
		{0, 1},
		{0, 1},
		{0, 1},
		{0, 1},
		{0, 1},
		{0, 1},
		{0, 1},
		{0, 1},
		{-2, -2},
		{-2, -2},
		{-2, -2}
	};

	/**
	 * Column and row counts from the map header; they bound the camera in setCamera and the
	 * layer-2 scans in loadLevel and findSpecialCells.
	 */
	static int mapWidth;
	static int mapHeight;
	private int boundsWidth = 0;
	private int boundsHeight = 0;

	static int tileWidth = 24;
	static int tileHeight = 24;

	public static LevelData layers[] = null;
	private short tileIndex = 0;
	private short tileCount;
	private short pairCount;
	private short layerTotal;
	private short tileIds[];
	private short pairs[];

	static int cameraX;
	static int cameraY;

	static int viewWidth;
	static int viewHeight;

	public static final int[] transforms = new int[] {0, 2, 1, 3};

	private Image canvasImage;
	private Graphics canvasGraphics;

	public Image floorImages[] = null;
	/**
	 * Static image per stageIndex for inactive layer-1 objects, filled lazily by loadObjects; a
	 * stageIndex of 34 or more would overflow it.
	 */
	public static Image objectImages[] = new Image[34];

	/**
	 * Only the length of each row is read, by loadFloorImages, to size floorImages; each row has
	 * length one, so one floor image is loaded.
	 */
	private byte floorTable[][] = new byte[][] {new byte[] {0}, new byte[] {0}, new byte[] {0}, new byte[] {0}, new byte[] {0}, new byte[] {0}, new byte[] {0}, new byte[] {0}, new byte[] {0}, new byte[] {0}, new byte[] {0}, new byte[] {0}, new byte[] {0}, new byte[] {0}, new byte[] {0}, new byte[] {0}, new byte[] {0}, new byte[] {0}, new byte[] {0}, new byte[] {0}, new byte[] {0}, new byte[] {0}, new byte[] {0}, new byte[] {0}, new byte[] {0}, new byte[] {0}, new byte[] {0}, new byte[] {0}};

	private static Camera instance = null;

	/**
	 * Holds {column + 1, row} of the start tile; getPlayerTile returns this same array, so callers
	 * see later loadLevel updates.
	 */
	private int playerTile[] = new int[2];

	public final int[] getPlayerTile() {
		return playerTile;
	}

	/**
	 * {row, col} pairs of layer-2 cells whose id is 20 or more, rebuilt on every loadLevel.
	 */
	int[][] monsterCells;

	private static Vector specialCells = new Vector();

	/**
	 * Takes {row, col} tile indices, not pixels, and does no bounds check, unlike tileIdAt.
	 */
	public static int tileAt(int[] coord)
	{
		return layers[2].ids[coord[0]][coord[1]];
	}

	/** The layer-2 id at {row, col}. */
	public static int getLevelId(int[] cell)
	{
		return layers[2].ids[cell[0]][cell[1]];
	}

	/** Clears what a new level replaces: the map layers and the last level's shots and markers. */
	public static void resetLayers()
	{
		layers = null;
		Hero.effects.removeAllElements();
		Hero.pool.removeAllElements();
	}

	public static boolean isBlockedByActor(Effect creature)
	{
		return false;
	}

	public static boolean isBlockedByItem(Bullet item)
	{
		return false;
	}

	/**
	 * Sets the static view size to 240x320 and creates the one-tile buffer that render uses to cut
	 * single tiles out of the floor sheet.
	 */
	public Camera() {
		viewWidth = 240; viewHeight = 320;
		canvasImage = Image.createImage(tileWidth, tileHeight);
		canvasGraphics = canvasImage.getGraphics();
	}

	public static Camera getInstance() {
		if (instance == null)
			instance = new Camera();
		return instance;
	}

	/**
	 * Puts layer-1 objects in ascending y order, ties broken by ascending x: each pass swaps the
	 * largest of positions 0..i into position i. render's merge walks objects from index 0 upward
	 * and relies on this order.
	 */
	private static void sortLayerObjects()
	{
		Tower temp = null;
		if (layers[1].spawns == null)
			return;
		for (int i = layers[1].spawns.length - 1; i > 0; i--)
		{
			temp = layers[1].spawns[i];
			for (int i2 = i - 1; i2 >= 0; i2--)
			{
				if (temp.getY() < layers[1].spawns[i2].getY() || (temp.getY() == layers[1].spawns[i2].getY() && temp.getX() < layers[1].spawns[i2].getX()))
				{
					temp = layers[1].spawns[i2];
					layers[1].spawns[i2] = layers[1].spawns[i];
					layers[1].spawns[i] = temp;
				}
			}
		}
	}

	public final void loadLevel() {
		loadMap((new StringBuffer()).append("/map/").append(Draw.levelFiles[GameState.levelIndex][4]).append(".map").toString());
		// Unlike sortLayerObjects, this loop requires layer 1 to have a spawns array.
		for (short i = 0; i < layers[1].spawns.length; i++)
			layers[1].spawns[i].paintTerrain();
		sortLayerObjects();
		specialCells.removeAllElements();
		findSpecialCells();
		monsterCells = new int[specialCells.size()][];
		for (int i = 0; i < specialCells.size(); i++)
			monsterCells[i] = (int[])specialCells.elementAt(i);
		// tile id 14 marks the player's start position
		for (int row = 0; row < mapHeight; row++)
		{
			for (int col = 0; col < mapWidth; col++) {
				if (layers[2].ids[row][col] == 14) {
					playerTile[0] = col+1;
					playerTile[1] = row;
				}
			}
		}
		loadFloorImages((byte)GameState.levelIndex);
		// Rounds the view up to whole tiles plus one spare tile: width 240 gives 240/24*24 + 24 =
		// 264; height 320 gives (320 + 8)/24 = 13, so 13*24 + 24 = 336.
		boundsWidth = ((viewWidth + (viewWidth % tileWidth)) / tileWidth) * tileWidth + tileWidth;
		boundsHeight = ((viewHeight + (viewHeight % tileHeight)) / tileHeight) * tileHeight + tileHeight;
	}

	/**
	 * Clamps to 0..map size minus view size. With 30 columns, 30*24 - 240 = 480, so x = 600
	 * becomes 480 and x = -5 becomes 0. The upper clamp runs last, so a map narrower than the view
	 * gives a negative position.
	 */
	public static void setCamera(int x, int y)
	{
		cameraX = x;
		cameraY = y;
		cameraX = (cameraX < 0) ? 0 : cameraX;
		cameraX = (cameraX > mapWidth * tileWidth - viewWidth) ? (mapWidth * tileWidth - viewWidth) : cameraX;
		cameraY = (cameraY < 0) ? 0 : cameraY;
		cameraY = (cameraY > mapHeight * tileHeight - viewHeight) ? (mapHeight * tileHeight - viewHeight) : cameraY;
	}

	// returns 0 for pixel positions outside the 30x30 tile area
	public static int tileIdAt(int coord[])
	{
		// Takes pixel {x, y}; for example {50, 100} reads row 100/24 = 4, column 50/24 = 2.
		if (coord[1] / tileHeight >= 30 | coord[1] / tileHeight < 0 | coord[0] / tileWidth >= 30 | coord[0] / tileWidth < 0)
			return 0;
		else
			return layers[2].ids[coord[1] / tileHeight][coord[0] / tileWidth];
	}

	private int cellRow = 0;
	private int cellCol = 0;

	/**
	 * Row-major scan of layer 2 that appends {row, col} for each id of 20 or more to specialCells,
	 * which loadLevel clears first.
	 */
	private void findSpecialCells() {
		for (cellRow = 0; cellRow < mapHeight; cellRow++) {
			for (cellCol = 0; cellCol < mapWidth; cellCol++) {
				if (layers[2].ids[cellRow][cellCol] >= 20) {
					specialCells.addElement(new int[]{cellRow, cellCol});
				}
			}
		}
	}

	/**
	 * Takes pixel {x, y}. Ids 0, 1 and 10 block, and tileIdAt returns 0 outside the 30x30 area, so
	 * positions off the map are never walkable.
	 */
	public static boolean isWalkable(int coord[])
	{
		walkableFlag = true;
		int id = tileIdAt(coord);
		if (id == 0 | id == 1 | id == 10)
			walkableFlag = false;
		return walkableFlag;
	}

	private static boolean walkableFlag = false;

	public static void collectGarbage()
	{
		System.gc();
	}

	/**
	 * The number of images comes from floorTable[level], but each slot loads the same file, named
	 * by column 5 of Draw.levelFiles for GameState.levelIndex rather than for the level argument.
	 */
	private void loadFloorImages(byte level) {
		floorImages = new Image[floorTable[level].length];
		for (int i = floorImages.length - 1; i >= 0; i--) {
			floorImages[i] = TankFightCanvas.loadImage((new StringBuffer()).append("/map/").append("floor_").append(Draw.levelFiles[GameState.levelIndex][5]).append(".io").toString());
		}
	}

	/**
	 * If the resource is missing, getResourceAsStream returns null and the first read throws; the
	 * catch only prints it, leaving layers null or partly built.
	 */
	private void loadMap(String fileName) {
		DataInputStream in = new DataInputStream(fileName.getClass().getResourceAsStream(fileName));
		
		try
		{
			// header: name, rows, columns and three unused values
			in.readUTF();
			mapHeight = in.readShort();
			mapWidth = in.readShort();
			in.readShort();
			in.readShort();
			in.readShort();

			// The tile list and the pair list each start with a count followed by that many
			// shorts; both are kept in fields.
			tileCount = in.readShort();
			tileIds = new short[tileCount];
			int i;
			for (i = 0; i < tileCount; i++)
				tileIds[i] = in.readShort();

			pairCount = in.readShort();
			pairs = new short[pairCount];
			for (i = 0; i < pairCount; i++)
				pairs[i] = in.readShort();

			// render and the rest of this class index layers 0, 1 and 2, so the file must hold at
			// least three layers.
			layerTotal = in.readShort();
			layers = new LevelData[layerTotal];
			for (i = 0; i < layerTotal; i++) {
				layers[i] = new LevelData();
				layers[i].load(in);
			}
			in.close();
			System.gc();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	private int drawCol = 0;
	private int drawRow = 0;

	private int firstCol = 0;
	private int lastCol = 0;
	private int firstRow = 0;
	private int lastRow = 0;

	/**
	 * Per-call scratch for render: frame is reset to 0 for each tile and floorIndex is never
	 * changed here, so floor sheet 0 is always used.
	 */
	private short frame = 0;
	private short floorIndex = 0;
	private short floorTilesAcross = 0;

	public final void render(Graphics graph) {
		graph.setClip(0, 0, 240, 320);
		graph.setColor(0);
		graph.fillRect(0, 0, 240, 320);
		final int offsetY = Camera.cameraY;
		final int offsetX = Camera.cameraX;
		// Visible tile range. With cameraX = 30, the columns are 1 to 270/24 = 11; each range is
		// then clamped to layer 0's size.
		firstCol = offsetX / tileWidth;
		lastCol = (offsetX + 240) / tileWidth;
		firstRow = offsetY / tileHeight;
		lastRow = (offsetY + 320) / tileHeight;
		if (firstCol < 0)
			firstCol = 0;
		if (lastCol >= layers[0].columns)
			lastCol = layers[0].columns - 1;
		if (firstRow < 0)
			firstRow = 0;
		if (lastRow >= layers[0].rows)
			lastRow = layers[0].rows - 1;
		drawCol = 0;
		drawRow = 0;
		graph.setClip(0, 0, 240, 320);
		for (int r = firstRow; r <= lastRow; r++) {
			drawCol = 0;
			for (int c = firstCol; c <= lastCol; c++) {
				// A stored tile value of 0 becomes -1 and is skipped, so 0 means no floor.
				tileIndex = (short)(layers[0].tiles[r][c] - 1);
				if (tileIndex >= 0) {
					// cut the tile out of the floor sheet into the tile buffer
					canvasGraphics.setClip(0, 0, tileWidth, tileHeight);
					frame = 0;
					floorTilesAcross = (short)(floorImages[floorIndex].getWidth() / tileWidth);
					// A negative offset slides the wanted tile onto the buffer's origin. With a
					// 120-pixel sheet there are 5 tiles across, so tileIndex 7 is column 2, row 1,
					// drawn at (-48, -24).
					canvasGraphics.drawImage(floorImages[floorIndex], (0 - (tileIndex - frame) % floorTilesAcross * tileWidth), (0 - (tileIndex - frame) / floorTilesAcross * tileHeight), 0);
					// The flag picks an orientation: 0 draws plainly, and flags 1, 2 and 3 pass
					// transforms 2, 1 and 3 to Draw.drawImage with anchor 20 (TOP|LEFT).
					// Subtracting offsetX % 24 scrolls partial tiles: cameraX 30 puts the first
					// column at x = -6.
					switch (layers[0].tileFlags[r][c]) {
						case 0: graph.drawImage(canvasImage, ((drawCol * tileWidth) - offsetX % tileWidth), ((drawRow * tileHeight) - offsetY % tileHeight), 0); break;
						case 2: Draw.drawImage(graph, canvasImage, ((drawCol * tileWidth) - offsetX % tileWidth), ((drawRow * tileHeight) - offsetY % tileHeight), 20, 1); break;
						case 3: Draw.drawImage(graph, canvasImage, ((drawCol * tileWidth) - offsetX % tileWidth), ((drawRow * tileHeight) - offsetY % tileHeight), 20, 3); break;
						case 1: Draw.drawImage(graph, canvasImage, ((drawCol * tileWidth) - offsetX % tileWidth), ((drawRow * tileHeight) - offsetY % tileHeight), 20, 2); break;
						default: break;
					}
				}
				drawCol++;
			}
			drawRow++;
		}
		graph.setClip(0, 0, 240, 320);
		GameState.renderSprites(graph);
		// merge map objects and sprites so they are drawn in depth order
		short spriteIndex = (short)(TankFightCanvas.instance.sprites.length - 1);
		if (layers[1].spawns != null) {
			short objIndex = 0;
			while (objIndex < layers[1].spawns.length) {
				if (spriteIndex < 0) {
					layers[1].spawns[objIndex].paint(graph);
					objIndex++;
					continue;
				}
				if (layers[1].spawns[objIndex].y < TankFightCanvas.instance.sprites[spriteIndex].y + TankFightCanvas.instance.sprites[spriteIndex].priority / 2) {
					layers[1].spawns[objIndex].paint(graph);
					objIndex++;
				} else if (layers[1].spawns[objIndex].y == TankFightCanvas.instance.sprites[spriteIndex].y + TankFightCanvas.instance.sprites[spriteIndex].priority / 2 && layers[1].spawns[objIndex].x <= TankFightCanvas.instance.sprites[spriteIndex].x - TankFightCanvas.instance.sprites[spriteIndex].priority / 2) {
					layers[1].spawns[objIndex].paint(graph);
					objIndex++;
				} else {
					TankFightCanvas.instance.sprites[spriteIndex].paint(graph);
					spriteIndex--;
				}
			}
		}
		// Sprites left after the objects run out, or all sprites when layer 1 has no spawns, are
		// drawn in descending index order; the sidekick follows and so ends up on top.
		if (spriteIndex >= 0)
		{
			for (short i = spriteIndex; i >= 0; i--)
				TankFightCanvas.instance.sprites[i].paint(graph);
		}
		if (GameState.hero.getSidekickLevel() > 0)
			GameState.hero.sidekick.paint(graph);
	}

	/**
	 * Advances the load progress once per object. Animations and images load only the first time
	 * their index is needed and are then shared through the static SpriteActor arrays; an object
	 * keeps any animation it already has.
	 */
	public static void loadObjects() {
		if (layers[1].spawns == null)
			return;
		for (int i = 0; i < layers[1].spawns.length; i++)
		{
			TankFightCanvas.setLoadProgress(TankFightCanvas.loadStep++);
			if (layers[1].spawns[i].active) {
				Tower object = layers[1].spawns[i];
				if (object.kind == 1)
				{
					if (SpriteActor.animationsA[Tower.altRuleTable[object.stageIndex][2]] == null)
					{
						SpriteActor.animationsA[Tower.altRuleTable[object.stageIndex][2]] = Anim.load((new StringBuffer()).append("/things/c/c").append(Tower.altRuleTable[object.stageIndex][2]).append(".ct").toString());
						SpriteActor.imagesA[Tower.altRuleTable[object.stageIndex][2]] = Anim.loadImages(SpriteActor.animationsA[Tower.altRuleTable[object.stageIndex][2]], (new StringBuffer()).append("/things/c/c").append(Tower.altRuleTable[object.stageIndex][2]).append(".pkg").toString(), "f");
					}
					if (object.animation == null)
					{
						object.animation = SpriteActor.animationsA[Tower.altRuleTable[object.stageIndex][2]];
						object.images = SpriteActor.imagesA[Tower.altRuleTable[object.stageIndex][2]];
					}
				}
				else
				{
					if (SpriteActor.animationsB[Tower.ruleTable[object.stageIndex][3]] == null)
					{
						SpriteActor.animationsB[Tower.ruleTable[object.stageIndex][3]] = Anim.load((new StringBuffer()).append("/things/z/z").append(Tower.ruleTable[object.stageIndex][3]).append(".ct").toString());
						SpriteActor.imagesB[Tower.ruleTable[object.stageIndex][3]] = Anim.loadImages(SpriteActor.animationsB[Tower.ruleTable[object.stageIndex][3]], (new StringBuffer()).append("/things/z/z").append(Tower.ruleTable[object.stageIndex][3]).append(".pkg").toString(), "f");
					}
					if (object.animation == null)
					{
						object.animation = SpriteActor.animationsB[Tower.ruleTable[object.stageIndex][3]];
						object.images = SpriteActor.imagesB[Tower.ruleTable[object.stageIndex][3]];
					}
					// Column 4 can name an extra /things/b animation; -1 means none.
					byte extra = (byte)Tower.ruleTable[object.stageIndex][4];
					if (extra != -1)
					{
						if (SpriteActor.animationsC[extra] == null)
						{
							SpriteActor.animationsC[extra] = Anim.load((new StringBuffer()).append("/things/b/b").append(extra).append(".ct").toString());
							SpriteActor.imagesC[extra] = Anim.loadImages(SpriteActor.animationsC[extra], (new StringBuffer()).append("/things/b/b").append(extra).append(".pkg").toString(), "f");
						}
						if (object.animation2 == null)
						{
							object.animation2 = SpriteActor.animationsC[extra];
							object.frames = SpriteActor.imagesC[extra];
						}
					}
				}
				if (object.kind != 1) {
					object.setAnimation(0);
				}
				// Active objects get fixed sizes: 48x48 for kind 0 and 80x60 otherwise. Inactive
				// objects take their size from their image.
				object.width = object.kind == 0 ? 48 : 80;
				object.height = object.kind == 0 ? 48 : 60;
			}
			else
			{
				if (objectImages[layers[1].spawns[i].stageIndex] == null) {
					objectImages[layers[1].spawns[i].stageIndex] = TankFightCanvas.loadImage((new StringBuffer()).append("/map/").append(layers[1].spawns[i].stageIndex).append(".io").toString());
				}
				Tower object = layers[1].spawns[i];
				Image image = objectImages[layers[1].spawns[i].stageIndex];
				object.image = image;
				object.width = image.getWidth();
				object.height = image.getHeight();
			}
		}
	}

}
