/*
 * Runs the player's tank. loadData fills static upgrade tables from a resource, and getStat reads
 * a value from them using the level held for that row in counters, so loadData must run before any
 * stat is read. Each frame, update turns key presses into turning, moving, raising the shield or
 * boots, or firing shots into the shared effects Vector. updateAttacks then moves those shots,
 * runs the sidekick tower and steps the state machine. paint and draw render the tank, the shield
 * overlay and the shots. selectAnimation turns the state (0 idle, 1 hurt, 2 boosted, 3 attacking,
 * 4 dead) and the facing (0 up, 1 down, 2 left, 3 right) into an animation index.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Hero class
 */
public final class Hero extends Entity
{

	/** Hero counters */
	static int[] counters = new int[]{0, 0, 0, 0, 0, 0, 0};
	/** Max hero counters */
	static int[] limits;
	/**
	 * loadData rebuilds this array with one entry per damage level, taken from column 1 + 3 *
	 * level of row 1. When update fires, it uses the entry at counters[1] as each shot's kind.
	 */
	private static int[] shotKinds= new int[]{0, 0, 0, 0};
	/** Upgrade costs per row and level */
	static int [][] upgradeCosts;
	
	/** Hero speed */
	int speed;

	/**
	 * In phase 1, paint raises step toward getStat(3), one step every getStat(2) paints. Firing in
	 * phase 1 switches to phase 0; firing in any other phase spends a step instead. A shot that
	 * collides sets phase 0 back to 1.
	 */
	private int phase = 1;
	private int step = 0;
	/**
	 * Counts paints up to getStat(2), then resets to 0 and adds a step.
	 */
	private int frameTick;

	private GameState world;
	private Camera camera;

	/** All entities in the game*/
	Vector entities;

	/** Effects*/
	static Vector effects = new Vector();
	static Vector pool = new Vector();

	//Markers 
	Marker controlA = new Marker();
	Marker controlB = new Marker();

	/**
	 * Grows by one on each paint while attacking. It is set back to 0 when the death sequence
	 * finishes.
	 */
	private int animTimer;
	private boolean attacking;

	/** Allows a shot without waiting for the delay */
	boolean ready = false; 
	/** While set, play is frozen: no timed shot, the gauge, clocks and bullets stand still and the sidekick holds fire */
	boolean frozen = false;

	/**
	 * enterLevel creates a new tower for each level. updateAttacks only updates it while
	 * getStat(4) is above 0.
	 */
	public FireTower sidekick;
	/** Raw data */
	private static short rawData[][];

	/**
	 * Holds a tenth of the last damage, using integer division, so a hit of 25 stores 2.
	 */
	int damageTaken;

	//last hero position
	public static int lastPosX;
	/**
	 * Both values are written in paint and not in moveBy, so they hold the position as of the last
	 * paint.
	 */
	public static int lastPosY;

	

	////////////////////////HERO ATTRIBUTES////////////////////////////////////////////////////////////////////////


	/** Hero cooldowns*/
	private static int[] cooldowns = new int[]{-1, -1, -1, -1, -1};

	/** Hero attack offsets*/
	public static int[][] attackOffsets = {{0,-30},
			{0,-15},
			{-13,-25},
			{13,-25}};

	/**
	 * Shield overlay art, indexed by the animation id in Monster.stats[0][14]. init loads slot 1.
	 */
	public static Image[][] images;

	public static Anim[] sprites;
	/**
	 * overlayTick moves frameIndex on by one every third overlay draw. drawFrame starts frameIndex
	 * again at 0 whenever currentAnim changes.
	 */
	private byte overlayTick;
	private int frameIndex;
	private byte currentAnim = -1;


	/**
	 * Set by key 3. While it is on, the hurt and attack states end in state 2 instead of state 0.
	 */
	boolean bootsOn = false;

	/** Time of the last shot*/
	private long lastAttackTime;

	/** Set when hurt; the monsters hold still and keep their facing until updateAttacks clears it */
	boolean hurt = false;
	boolean canFire = false;
	boolean canDodge = false;

	/** Set by key 1: the shield is up and its overlay drawn */
	public boolean shieldUp = false;

	/** Gauge drain per frame while the shield is up */
	public static byte shieldDrain = 15;
	
	/** Gauge drain per frame while the boots are on */
	public static byte bootsDrain = 10;
	
	/** Gauge fill per frame */
	public static byte gaugeFill = 3;

	/** True while the hero walks */
	boolean moving = false;

	/**
	 * Set when a shot fires. Any direction key or releasing fire clears it, and the attack state
	 * only ends once it is false.
	 */
	private boolean fireHeld = false;

	private int prevX;

	private Starter animator = new Starter(this);

	/** Set once the death animation has ended */
	public static boolean paused = false;
	/** Toggled on each update while no skill is active */
	private boolean wasIdle = false;


	/**
	 * entities refers to the same Vector as GameState.sprites, so moveBy tests contact against the
	 * list the game state keeps.
	 */
	public Hero(GameState world, Camera camera)
	{
		this.world = world;
		this.camera = camera;
		entities = GameState.sprites;
		super.stageIndex = 0;

	}
	/**
	 * Places the hero at the origin, facing direction 3.
	 */
	public Hero (int direction,int posY,byte posX)
	{
		super.posX = 0;
		this.posY = 0;
		this.direction = 3;
	}

	final void init()
	{
		// tankTypeCount - 1 picks the last tank type. Its model must be loaded before its
		// animation and image sets are read on the next lines.
		TankFightCanvas.loadTankModel(TankFightCanvas.tankTypeCount - 1);

		animation = SpriteActor.animationSets[TankFightCanvas.tankTypeCount - 1];

		super.images = SpriteActor.imageSets[TankFightCanvas.tankTypeCount - 1];

	
		sprites = new Anim[2];
		images = new Image[2][];

		// Only slot 1 of the overlay arrays is loaded here.
		sprites[1] = Anim.load("/things/b/b7.ct");
		images[1] = Anim.loadImages(sprites[1], "/things/b/b7.pkg", "f");


		stageIndex = 0;

		seqStandB = 1;
		seqStandA = 2;
		seqRunA = 9;
		seqWalkB = 10;
		seqJumpA = 11;
		seqFinish = 12;
		seqTurn = 16;
		seqCrawlA = 3;
		seqStandC = 4;
		seqWalkA = 5;
		seqHurtA = 15;
		seqHurtB = 14;
		seqFallA = 13;
		seqGuardA = 23;
		seqGuardB = 24;
		seqDefendA = 22;
		seqSpecialA = 17;
		seqSpecialB = 18;
		seqDeathA = 25;
		seqDeathB = 28;
		seqDeathC = 27;
		seqDeathD = 26;
		seqTaunt = 36;
		seqSleep = 37;
		seqFlyA = 35;
		seqSwimA = 30;
		seqSwimB = 31;
		seqRollA = 29;
		seqAttackA = 38;
	}

	/**
	 * The resource holds two shorts, the row and column counts, followed by rows * cols shorts in
	 * row order. Any exception is dropped and the table building below still runs.
	 */
	public static void loadData(String s)
	{
		try
		{
			InputStream inputstream = new Object().getClass().getResourceAsStream(s);
			DataInputStream datainputstream = new DataInputStream(inputstream);
			short rows = datainputstream.readShort();
			short cols = datainputstream.readShort();

			rawData = new short[rows][cols];
			for(int i = 0; i < rows; i++)
			{
				for(int j = 0; j < cols; j++)
				{
					rawData[i][j] = datainputstream.readShort();
				}
			}

			datainputstream.close();
			inputstream.close();
		} catch(Exception exception) {}
		// limits gets one slot per row. Each entry holds the highest level for a stat, or the
		// number of cost entries, and the loops below read rows 0 to 6. Rows 0 and 2 store pairs
		// per level, row 1 stores triples, and a -1 ends a row early. Example: row 0 with 10
		// columns and no -1 gives limits[0] = 10 / 2 - 1 = 4.
		limits = new int[rawData.length];
		int i = 0;
		while (i < 3) {
			for(int j = 0; j < rawData[i].length; j++) {

				// Until a -1 turns up, each column writes the full-length limit again, so that
				// value only remains when the row holds no -1. For row 1, the value divided by 2
				// is always overwritten by the value divided by 3.
				if (i != 1 && rawData[i][j] == -1) {
					limits[i] = j / 2 - 1;
					break;
				}
				limits[i] = rawData[i].length / 2 - 1;
				if (i == 1) {
					if (rawData[i][j] == -1) {
						limits[i] = j / 3 - 1;
						break;
					}
					limits[i] = rawData[i].length / 3 - 1;
				}
			}
			// Rows 3 to 5 are plain lists. The limit is the index of the first -1, or the row
			// length when no -1 appears.
			for (int j = 0; j < rawData[i + 3].length; j++) {
				if (rawData[i + 3][j] == -1) {
					limits[i + 3] = j;
					break;
				}
				limits[i + 3] = rawData[i + 3].length;
			}
			i++;
		}
		for (int j = 0; j < rawData[6].length; j++) {
			if (rawData[6][j] == -1) {
				limits[6] = j;
				break;
			}
		}
		// Each row gets limits[row] cost slots, one for each step up from level 0.
		upgradeCosts = new int[rawData.length][];
		for (int i1 = 0; i1 < upgradeCosts.length; i1++) {
			upgradeCosts[i1] = new int[limits[i1]];
		}

		// The cost to reach level l1 + 1 sits just after that level's value. For rows 0 and 2 that
		// is column 3 + 2 * l1, so a 10-column row gives costs at columns 3, 5, 7 and 9. For row 1
		// it is column 5 + 3 * l1. Rows 3 to 6 are copied unchanged.
		for(int j = 0; j < 4; j++) {
			if (j < 3) {
				for (int l1 = 0; l1 < upgradeCosts[j].length; l1++) {

					if (j == 1) {
						upgradeCosts[j][l1] = rawData[j][5 + l1 * 3];
					} else {
						upgradeCosts[j][l1] = rawData[j][3 + (l1 << 1)];
					}
				}
			}
			for (int k1 = 0; k1 < upgradeCosts[j + 3].length; k1++) {
				upgradeCosts[j + 3][k1] = rawData[j + 3][k1];
			}
		}
		shotKinds = new int[limits[1] + 1];
		for (int i2 = 0; i2 < shotKinds.length; i2++)
			shotKinds[i2] = rawData[1][1 + i2 * 3];
	}




	/**Reset hero counters */
	public static void resetCounters()
	{
		for(int i = 0; i < counters.length; i++)
			counters[i] = 0;
	}


	public final void resetHealth()
	{
		super.health = getHealth();
	}

	public final void placeAtSpawn()
	{
		// Halving and then doubling rounds the size down to an even number (25 gives 24), so the
		// halves used by the bounds and clamps come out whole.
		super.width = Monster.stats[0][12] / 2 << 1;
		super.height = Monster.stats[0][13] / 2 << 1;

		setState((byte)0);
		moving = false;
		selectAnimation();
		updateBounds((byte)2);
		// Uses the width of the collision box as the draw priority.
		setPriority(topRight[0] - topLeft[0]);
	}

	public final int getHealth()
	{
		return getStat(0);
	}

	public final int getDamage()
	{
		return getStat(1);
	}

	public final int getSidekickLevel()
	{
		return getStat(4);
	}

	public final int getStat(int statType)
	{
		return lookupStat(statType, counters[statType]);
	}

	/**
	 * For rows 0 to 2, level selects the value column, so damage at level 2 reads rawData[1][6].
	 * For rows 3 to 6 the level itself is the stat. A level above limits[row] reads past the row.
	 */
	public static int lookupStat(int statType, int level)
	{
		if(statType == 0)
			return rawData[0][level * 2];
		if(statType == 1)
			return rawData[1][level * 3];
		if(statType == 2)
			return rawData[2][level * 2];
		if(statType == 3)
			return level;
		if(statType == 4)
			return level;
		if(statType == 5)
			return level;
		if(statType == 6)
			return level;
		else
			return 0;
	}

	public final void enterLevel(int initialPos[],int level)
	{
		// Converts the spawn point from tile units to pixels.
		super.posX = initialPos[0] * Camera.tileWidth;
		super.posY = initialPos[1] * Camera.tileHeight;

		speed = Monster.stats[0][2];
		sidekick = new FireTower(this);
		Camera.setCamera(super.posX - 120, super.posY - 147);
		phase = 1;
		step = 0;
		Hero.paused = false;
		attacking = false;
		// With frozen set, only ready lets a shot fire until frozen is cleared.
		frozen = true;
		hurt = false;
		super.health = getHealth();
		updateBounds((byte)2);
		setDirection(1);
		// Every cooldown goes back to -1 for the new level.
		for(int i = 0; i < cooldowns.length; i++)
			cooldowns[i] = -1;

		controlA.active = false;
		controlA.active = false;
		controlB.active = false;

	}

	private void setDirection(int direction)
	{
		if(super.direction != direction)
			super.direction = (byte)direction;
	}

	/**
	 * Thanks to the fall-through, facing up blocks index 0 to 3, facing down blocks 0, 2 and 3,
	 * facing left blocks 2 and 3, and facing right blocks only 2. When the shield is down, nothing
	 * is blocked.
	 */
	public final boolean shieldBlocks(int index)
	{
		if(shieldUp)
		{
			// the cases fall through on purpose
			switch(super.direction)
			{
			case 0:
				if(index == 1)
					return true;

			case 1:
				if(index == 0)
					return true;

			case 2:
				if(index == 3)
					return true;

			case 3:
				if(index == 2)
					return true;
				break;

			default:
				return false;
			}
			return false;
		}

		return false;
	}


	/**
	 * Health is saved before anything else. Damage is ignored in tutorial mode and while
	 * GameState.shieldActive is set. The result is clamped at 0, and timing column 3 (death) or
	 * column 2 (hurt) is chosen. Example: health 30 hit for 45 drops to -15, is clamped to 0, and
	 * column 3 is used.
	 */
	public final void takeDamage(int damage)
	{

		GameState.saveHealth();

		hurt = true;

		if(!GameState.tutorialMode && !GameState.shieldActive)
		{
			health -= damage;
			GameState.showDamage(this);
		}

		health = health >= 0 ? health : 0;
		
		damageTaken = damage/10;

		if(health <= 0)
			showChoice(Monster.timings[stageIndex][3], true, (byte)3);
		else
			showChoice(Monster.timings[stageIndex][2], true, (byte)2);

	}


	/**
	 * Draws overlay sequence frame of set animID at a world position turned into screen space.
	 * Changing the sequence or running past its last frame sends frameIndex back to 0.
	 */
	private void drawFrame(Graphics g,int x, int y, byte animID, byte frame)
	{

		if (currentAnim != frame) {
			currentAnim = frame;
			frameIndex = 0;
		}
		if (frameIndex >= sprites[animID].frames[frame].length) {
			frameIndex = 0;
		}

		Anim.draw(g, images[animID], sprites[animID], sprites[animID].frames[frame][frameIndex], x - Camera.cameraX, y - Camera.cameraY, false, false);

	}

	public final void paint(Graphics g)
	{
		// Runs the step timer here, so it is tied to paints and not to updates.
		if(phase == 1)
		{
			if(step < getStat(3))
			{
				frameTick++;
				if(frameTick >= getStat(2))
				{
					frameTick = 0;
					step++;
				}
			}
		}
		int i = posX - Camera.cameraX;
		int j = posY - Camera.cameraY;
		lastPosX = posX;
		lastPosY = posY;

		g.setClip(0, 0, 240, 320);

		// Anchor 3 is HCENTER | VCENTER, so posX and posY mark the centre of the tank.
		g.drawImage(TankFightCanvas.tankImage, i, j, 3);

		// When facing up, the overlay is drawn before the body so it shows behind the tank. For
		// every other facing it is drawn after.
		if((direction == 0) && (shieldUp == true))
		{


			int animX = posX + attackOffsets[direction][0];
			int animY = posY + attackOffsets[direction][1];

			drawFrame(g,animX, animY, (byte)Monster.stats[0][14], direction);
			if (overlayTick++ % 3 == 0) {
				frameIndex++;
			}


		}
		drawAt(g,i,j);

		if((shieldUp == true) && (direction != 0))
		{

			int animX = posX + attackOffsets[direction][0];
			int animY = posY + attackOffsets[direction][1];

			drawFrame(g,animX, animY, (byte)Monster.stats[0][14], direction);
			if (overlayTick++ % 3 == 0) {
				frameIndex++;
			}
		}



		if(attacking)
			animTimer++;

	}


	/**
	 * Paints every shot in effects in list order.
	 */
	public final void draw(Graphics g)
	{
		TankFightCanvas.clipFullScreen(g);

		if(!effects.isEmpty())
			for(int i = 0; i < effects.size(); i++)
			{
				Effect effect;
				(effect = (Effect)effects.elementAt(i)).paint(g);
			}

	}


	/**
	 * A dead hero cannot heal, and healing never lifts health above getHealth().
	 */
	public final void heal(int health)
	{
		if(super.health <= 0)
			return;
		super.health += health;
		if(super.health > getHealth())
			super.health = getHealth();
	}


	/**
	 * Does nothing while dead or while GameState.phase is not 1. Keys are checked in the order up,
	 * down, left, right, fire, and the first one held ends the frame. A direction key that differs
	 * from the current facing only turns the tank, and movement starts on the next frame.
	 */
	public final void update()
	{
		if(health <= 0)
			return;
		if(GameState.phase != 1)
			return;
		
		
		
		// Both the shield and the boots need 1000 energy, the unlock flag and a level above 0 in
		// their stat. The shield is checked first, and the boots need it down, so pressing both keys
		// raises the shield.
		if (world.powerGauge >= 1000 && !shieldUp && !bootsOn &&TankFightCanvas.isKey1() && getStat(5) >0 && GameState.gearEnabled )
		{
			shieldUp =true;
			
			
		}

		
		if (world.powerGauge >= 1000 && !shieldUp && !bootsOn &&TankFightCanvas.isKey3() && getStat(6) >0 && GameState.gearEnabled )
		{
			bootsOn = true;
			// the skill boosts the speed
			speed = 10;
			setState((byte)2);
			selectAnimation();
			
		}
		
	if(TankFightCanvas.isUpPressed())
		{

			fireHeld = (false);

			if(super.direction != 0)
			{
				setDirection(0);
				selectAnimation();
				return;
			}

			moving = (true);
			moveBy(0, -speed, super.direction);
			selectAnimation();
			return;
		}
		if(TankFightCanvas.isDownPressed())
		{

			fireHeld = (false);

			if(super.direction != 1)
			{
				setDirection(1);
				selectAnimation();
				return;
			}

			moving = (true);
			moveBy(0, speed, super.direction);
			selectAnimation();
			return;
		}
		if(TankFightCanvas.isLeftPressed())
		{

			fireHeld = (false);

			if(super.direction != 2)
			{
				setDirection(2);
				selectAnimation();
				return;
			}

			moving = (true);
			moveBy(-speed, 0, super.direction);
			selectAnimation();


			return;
		}
		if(TankFightCanvas.isRightPressed())
		{

			fireHeld = (false);

			if(super.direction != 3)
			{

				setDirection(3);
				selectAnimation();
				return;
			}

			moving = (true);
			moveBy(speed, 0, super.direction);
			selectAnimation();


			return;
		}


		if(TankFightCanvas.isFirePressed())
		{

			moving = (false);

			// ready skips the delay. Otherwise a shot needs frozen to be clear and at least
			// getStat(2) milliseconds since lastAttackTime.
			if((ready) || ((!frozen) && (System.currentTimeMillis() - lastAttackTime >= getStat(2))))
			{

				lastAttackTime = System.currentTimeMillis();
				setState((byte)3);
				selectAnimation();

				fireHeld = (true);

				attacking = true;

				byte count;

				// The number of type 1 boxes in the current attack frame is the number of muzzles,
				// and each muzzle fires one Effect from its centre.
				if((count = (byte)Anim.countBoxes(animation, animIndex, 0, 1)) != 0)
					showChoice(Monster.timings[super.stageIndex][1], true, (byte)1);

				for(byte index = 0; index < count; index++)
				{
					int box[] = new int[4];
					Anim.getBox(animation, animIndex, 0, 1, index, posX, posY, super.mirrored, super.flippedY, box);
					int i = box[0] + box[2] / 2;
					int k = box[1] + box[3] / 2;

					// spread the shot sideways to its direction
					if(super.direction < 2)
						i += TankFightCanvas.randomInt(-1 * (2 - getStat(3)), 3 * (2 - getStat(3)));
					else
						k += TankFightCanvas.randomInt(-1 * (2 - getStat(3)), 3 * (2 - getStat(3)));


					effects.addElement(new Effect(i, k, super.direction, shotKinds[counters[1]]));
				}

				if(phase == 1)
					phase = 0;
				else
					step--;
				frameTick = 0;
				return;
			}
		} else
		{
			// With no key held, the walk and fire poses are dropped and the idle animation is
			// chosen again.
			if(moving)
			{
				moving = (false);
				selectAnimation();
			}
			if(fireHeld)
			{
				fireHeld = (false);
				selectAnimation();
			}
		}
		return;
	}


	/**
	 * Returns thousandths of full health, so 50 out of 200 gives 250.
	 */
	public final int healthPercent(int damage)
	{
		return damage * 1000 / getHealth();
	}

	/**
	 * When animationID is 2, the body size centred on posX and posY is used instead of the
	 * animation box. The corner and edge-midpoint points are what the walkability tests read.
	 * Example: pos (100,200) with size 24x20 gives topLeft (88,190) and bottomRight (112,210).
	 */
	public final void updateBounds(byte animationID)
	{
		int box[] = new int[4];
		Anim.getBox(animation, animIndex, 0, animationID, 0, posX, posY, super.mirrored, super.flippedY, box);

		if(animationID == 2)
		{
			box[0] = super.posX - super.width / 2;
			box[1] = super.posY - super.height / 2;
			box[2] = super.width;
			box[3] = super.height;
		}
		// the camera, the monsters and the sidekick read x and y
		x = posX;
		y = posY;
		topLeft[0] = box[0];
		topLeft[1] = box[1];
		topRight[0] = box[0] + box[2];
		topRight[1] = topLeft[1];
		bottomLeft[0] = topLeft[0];
		bottomLeft[1] = topLeft[1] + box[3];
		bottomRight[0] = topRight[0];
		bottomRight[1] = topRight[1] + box[3];
		topMid[0] = box[0] + box[2] / 2;
		topMid[1] = topLeft[1];
		bottomMid[0] = topMid[0];
		bottomMid[1] = bottomLeft[1];
		leftMid[0] = topLeft[0];
		leftMid[1] = box[1] + box[3] / 2;
		rightMid[0] = topRight[0];
		rightMid[1] = leftMid[1];
	}

	/**
	 * The hero cannot move in state 1. Position is clamped so x stays in [w/2, map width - w/2]
	 * and y stays in [h, map height].
	 */
	private void moveBy(int dx, int dy, byte direction)
	{
		if(getState() == 1)
			return;
		prevX = super.posX;
		prevX = super.posY;

		super.posX += dx;
		super.posY += dy;

		super.posX = super.posX >= super.width / 2 ? super.posX : super.width / 2;

		super.posX = super.posX <= Camera.mapWidth * Camera.tileWidth - super.width / 2 ? super.posX : Camera.mapWidth * Camera.tileWidth - super.width / 2;

		super.posY = super.posY >= super.height ? super.posY : super.height;

		super.posY = super.posY <= Camera.mapHeight * Camera.tileHeight ? super.posY : Camera.mapHeight * Camera.tileHeight;





		updateBounds((byte)2);


		for(int l = 0; l < entities.size(); l++)
		{
			Entity other = (Entity)entities.elementAt(l);
			// Touching any entity whose Monster.stats[...][6] is 4 deals health + 1 damage, which
			// is always fatal.
			boolean touching = Monster.stats[other.stageIndex][6] == 4 && TankFightCanvas.overlaps(super.posX - super.width / 2, super.posY - super.height / 2, super.width, super.height, other.posX - other.width / 2, other.posY - other.height / 2, other.width, other.height);
			if(touching)
				takeDamage(super.health + 1);
		}


		updateBounds((byte)2);

		// push back out of blocked tiles and slide around corners
		if(direction == 0 && (!Camera.isWalkable(super.topMid) || !Camera.isWalkable(super.topLeft) || !Camera.isWalkable(super.topRight)))
		{
			// When the leading edge hits a blocked tile, the hero is pushed back using the
			// 24-pixel cell grid. If the middle of that edge is clear, it slides 3 pixels toward
			// the open corner and slides back if the side it reached is blocked. Each slide is a
			// recursive moveBy, so the clamps and contact checks run again.
			super.posY += 24 % ((super.posY - super.height / 2) % 24);
			if(Camera.isWalkable(super.topMid))
				if(Camera.isWalkable(super.topLeft))
				{

					moveBy(-3, 0, (byte)2);

					updateBounds((byte)2);

					if(!Camera.isWalkable(super.leftMid) || !Camera.isWalkable(bottomLeft))
					{

						moveBy(3, 0, (byte)3);

					}

				} else
					if(Camera.isWalkable(super.topRight))
					{
						moveBy(3, 0, (byte)3);

						updateBounds((byte)2);

						if(!Camera.isWalkable(super.rightMid) || !Camera.isWalkable(bottomRight))
						{

							moveBy(-3, 0, (byte)2);
						}
					}

		}

		if(direction == 1 && (!Camera.isWalkable(super.bottomMid) || !Camera.isWalkable(super.bottomLeft) || !Camera.isWalkable(super.bottomRight)))
		{
			// Puts the bottom edge one pixel above its cell line. Example: posY 100 with height 20
			// has its bottom at 110, and 110 % 24 = 14, so posY becomes 85 and the bottom moves to
			// 95.
			super.posY = (super.posY - (super.posY + super.height / 2) % 24) - 1;
			if(Camera.isWalkable(super.bottomMid))
				if(Camera.isWalkable(super.bottomLeft))
				{
					moveBy(-3, 0, (byte)2);

					updateBounds((byte)2);

					if(!Camera.isWalkable(super.leftMid) || !Camera.isWalkable(super.topLeft))
					{
						moveBy(3, 0, (byte)3);


					}
				} else
					if(Camera.isWalkable(super.bottomRight))
					{
						moveBy(3, 0, (byte)3);
						updateBounds((byte)2);
						if(!Camera.isWalkable(super.rightMid) || !Camera.isWalkable(super.topRight))
						{
							moveBy(-3, 0, (byte)2);
						}
					}
		}
		if(direction == 2 && (!Camera.isWalkable(super.leftMid) || !Camera.isWalkable(super.topLeft) || !Camera.isWalkable(super.bottomLeft)))
		{
			super.posX += 24 % ((super.posX - super.width / 2) % 24);
			if(Camera.isWalkable(super.leftMid))
				if(Camera.isWalkable(super.topLeft))
				{
					moveBy(0, -3, (byte)0);
					updateBounds((byte)2);
					if(!Camera.isWalkable(super.topMid) || !Camera.isWalkable(super.topRight))
					{
						moveBy(0, 3, (byte)1);
					}
				} else
					if(Camera.isWalkable(super.bottomLeft))
					{
						moveBy(0, 3, (byte)1);
						updateBounds((byte)2);
						if(!Camera.isWalkable(super.bottomMid) || !Camera.isWalkable(super.bottomRight))
						{
							moveBy(0, -3, (byte)0);
						}
					}
		}

		if(direction == 3 && (!Camera.isWalkable(super.rightMid) || !Camera.isWalkable(super.topRight) || !Camera.isWalkable(super.bottomRight)))
		{
			// Mirrors the downward case: the right edge ends one pixel left of its cell line.
			super.posX = (super.posX - (super.posX + super.width / 2) % 24) - 1;
			if(Camera.isWalkable(super.rightMid))
				if(Camera.isWalkable(super.topRight))
				{
					moveBy(0, -3, (byte)0);
					updateBounds((byte)2);
					if(!Camera.isWalkable(super.topMid) || !Camera.isWalkable(super.topLeft))
					{
						moveBy(0, 3, (byte)1);
					}
				} else
					if(Camera.isWalkable(super.bottomRight))
					{
						moveBy(0, 3, (byte)1);
						updateBounds((byte)2);
						if(!Camera.isWalkable(super.bottomMid) || !Camera.isWalkable(super.bottomLeft))
						{
							moveBy(0, -3, (byte)0);
						}
					}
		}



		if(prevX != super.posX || 0 != super.posY)
			updateBounds((byte)2);
	}

	/**
	 * Reports no intersection for any arguments.
	 */
	final boolean intersects(int i, int j, int k, int l)
	{
		return false;
	}


	/**
	 * Updates the shots, the tower and the state changes.
	 */


	public final void updateAttacks()
	{

		if(GameState.paused)
			return;


		// Shots whose checkCollision returns true are removed. i-- stops the element that moves
		// into the gap from being skipped.
		if(!effects.isEmpty())
			for(int i = 0; i < effects.size(); i++)
			{
				Effect effect;
				if((effect = (Effect)effects.elementAt(i)).checkCollision())
				{
					effects.removeElementAt(i--);
					if(phase == 0)
						phase = 1;
				}
			}

		// update the tower
		if(getStat(4) > 0 && GameState.phase == 1)
			sidekick.update();

		// When a level ends, the hero goes back to idle once and the flag is cleared.
		if(world.levelDone)
		{
			setState((byte)0);
			selectAnimation();
			world.levelDone = false;
		}

		if(world.gameOver)
		{
			setState((byte)4);
			selectAnimation();
		}

		// The hurt and attack states return to state 2 if the boots are on, otherwise to state 0.
		// Death waits until its animation has ended and no message lines remain, then sets the
		// static paused flag.
		switch (getState()) {
			case 1:
				if (animationEnded) {
					if (bootsOn) {

						setState((byte) 2);
						selectAnimation();
						break;
					}
					setState((byte) 0);
					selectAnimation();
					break;
				}
				break;

			case 3:
				// An attack holds until fire is released, which clears fireHeld.
				if (animationEnded && !fireHeld) {



					if (bootsOn) {

						setState((byte) 2);
						selectAnimation();

						break;

					}
					setState((byte) 0);
					selectAnimation();

				}
				break;

			case 4:
				if (!animationEnded || !messageLines.isEmpty()) {
					break;
				}
				paused = true;
				this.animTimer = 0;
				break;
		}



		// This runs after the switch, so a hit overrides any state chosen above in the same frame.
		if(hurt)
		{
			setState((byte)1);
			selectAnimation();
			hurt = false;

		}

		if(!bootsOn & !wasIdle) {
				System.currentTimeMillis();
				wasIdle = true;
			}else
				wasIdle = false;


	}


	/**
	 * Facing right reuses the left sequences, mirrored. Idle uses 0 to 2, moving 3 to 5, attacking
	 * 6 to 8, hurt 9 to 11 and dead 12. States 0 and 2 share the same sequences.
	 */
	public final void selectAnimation()
	{
		switch(getState())
		{
		default:
			break;

		case 0:
		case 2:
			switch(super.direction)
			{
			case 0:
				super.mirrored = (false);
				if(moving)
					setAnimation(3);
				else
					setAnimation(0);

				break;

			case 1:
				super.mirrored = (false);
				if(moving)
					setAnimation(4);
				else
					setAnimation(1);

				break;

			case 2:
				super.mirrored = (false);
				if(moving)
					setAnimation(5);
				else
					setAnimation(2);

				break;

			case 3:
				super.mirrored = (true);
				if(moving)
					setAnimation(5);
				else
					setAnimation(2);

				break;
			}
			break;

		case 1:
			switch(super.direction)
			{
			case 0:
				super.mirrored = (false);
				setAnimation(9);
				break;

			case 1:
				super.mirrored = (false);
				setAnimation(10);
				break;

			case 2:
				super.mirrored = (false);
				setAnimation(11);
				break;

			case 3:
				super.mirrored = (true);
				setAnimation(11);
				break;
			}
			break;

		case 3:
			switch(super.direction)
			{
			case 0:
				super.mirrored = (false);
				setAnimation(6);
				break;

			case 1:
				super.mirrored = (false);
				setAnimation(7);
				break;

			case 2:
				super.mirrored = (false);
				setAnimation(8);
				break;

			case 3:
				super.mirrored = (true);
				setAnimation(8);
				break;
			}
			break;

		case 4:
			setAnimation(12);
			super.mirrored = (false);
			break;
		}
	}


}
