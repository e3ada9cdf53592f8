/*
 * Runs one enemy in a top-down fight: construction picks a row of the static stats and timings
 * tables, and that row's values drive movement, shooting, damage and drawing. loadStats must run
 * before any Monster is built, and loadAssets before the first paint. update drives each tick: it
 * moves and expires this monster's bullets, steers the wandering, and then runs behaviour by the
 * type in column 8. Types 1 and 3 use think to face and fire at the hero, type 0 fires on a timer,
 * and type 2 never moves. paint draws the body, the hit overlay and the health bar, then calls
 * updateSequence, which ends hurt and attack states and spawns bullets from the attack frame's
 * boxes. The hero is the shared target, and Hero.effects holds the shots that can hit this monster
 * or cancel its bullets.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * Enemy entity: wandering, shooting and damage handling driven by the per-type stats table.
 */
public final class Monster extends Entity {

    /**
     * Loaded once by loadAssets and shared by all monsters.
     */
    public static Image[] healImages, hitImages;

    public static Anim healSprites, hitSprites;

    /**
     * One row per monster kind, filled by loadStats. The constructor picks the row whose column 1
     * matches the spawn's level id, and other columns are read by index throughout the class.
     */
    static short[][] stats;
    /**
     * Per-kind values passed to showChoice: column 0 on the hero when a shot lands, 1 when firing,
     * 2 when hurt, 3 on death.
     */
    static long[][] timings;

    /**
     * Bullets fired by this monster. A new volley is only spawned while this is empty, so each
     * monster has at most one volley in flight.
     */
    Vector projectiles;

    // The three other directions for each facing
    private static int[][] neighbourIndices = {
            {1, 2, 3},
            {0, 2, 3},
            {0, 1, 3},
            {0, 1, 2}
    };

    /**
     * The hero, taken from GameState at construction. It is aimed at, collided with and hit by
     * this monster's bullets.
     */
    private Hero target;

    /**
     * Axis direction towards the hero computed by chooseDirection, using the facing codes 0 up, 1
     * down, 2 left, 3 right.
     */
    private int direction;

    /**
     * Offset from the hero to this monster, kept from the last chooseDirection that aimed at the
     * hero.
     */
    private int dx, dy;
    /**
     * When true the monster stands, and when false update walks it each tick; updateSprite picks
     * animations 0 to 2 for true and 3 to 5 for false.
     */
    private boolean moving = true;

    /**
     * Time of the last chooseDirection. move forces a new direction once 6000 ms have passed since
     * then.
     */
    private long lastChangeTime;

    /**
     * Counts standing ticks in update; after more than 30 the monster starts walking.
     */
    private int wanderTimer = 0;

    /**
     * Ticks since think last scanned for the hero, compared against column 17.
     */
    private byte actionTimer = 0;
    /**
     * Strip depth for the hero scan, refreshed from column 19 before each scan.
     */
    private short attackRange;

    /**
     * Ticks since the last shot was armed, compared against column 9.
     */
    private byte idleCounter = 0;

    /**
     * Ticks spent in the current hit overlay or blink phase, compared against column 16 in paint.
     */
    private short blinkTicks = 0;

    /**
     * Set by a non-lethal hit when column 10 is 1; move then uses the alternate speed until
     * enrageTicks passes 25.
     */
    private boolean enraged = false;
    private short enrageTicks = 0;

    /**
     * Shared by every overlay draw in paint; the overlay frame advances once every third draw.
     */
    private byte frameCounter = 0;

    /**
     * Current frame within the overlay animation drawn by drawFrame.
     */
    private int animFrame;
    /**
     * The overlay animation last drawn; starting at -1 makes the first drawFrame reset animFrame.
     */
    private byte animState = -1;

    /**
     * Frame saved before advancing the death animation, so it can be restored if advanceFrame
     * wraps to 0.
     */
    private short heldFrame = 0;

    /**
     * Armed by the idle counters; updateSequence spawns one volley and clears it.
     */
    private boolean spawnPending = false;

    /**
     * True after a non-lethal hit when column 15 is 0. While it is set the hit overlay is drawn
     * and facing-based blocking applies.
     */
    private boolean isHit = false;

    /**
     * Used when column 15 is 1: true during a warm-up count before the overlay is shown. The
     * constructor clears it for those kinds, and think and update set it again when an attack
     * starts.
     */
    private boolean blinking = true;

    /**
     * prevHealth trails health on the health bar, shrinking by lastDamage each paint so the red
     * part drains towards the green one.
     */
    int speed, damage, visionRange, maxHealth, prevHealth, lastDamage, barY, barHeight;
    /**
     * finished stops painting and updating and is set once a dead monster has no message lines
     * left or is off screen; hidden is not read here.
     */
    boolean finished, pending, hidden;

    /**
     * Static aliases to GameState.sprites and Hero.effects, reassigned by each constructor.
     */
    private static Vector entities, effects;

    /**
     * Builds a monster from a spawn record, where spawnInfo[0] is the tile row and spawnInfo[1]
     * the tile column.
     */
    public Monster(int[] spawnInfo)
    {
        // Flags from Entity are reset so the new monster starts unlocked and not waiting.
        waitingForClose = false;
        locked = false;
        target = GameState.hero;
        stageIndex = 1;
        // Takes the first stats row whose column 1 equals the spawn's level id; with no match, row
        // 1 is kept.
        for (byte i = 0; i < stats.length; i++)
        {
            if (stats[i][1] == Camera.getLevelId(spawnInfo))
            {
                stageIndex = i;
                break;
            }
        }
        maxHealth = stats[stageIndex][5];
        health = maxHealth;
        speed = stats[stageIndex][2];
        // Halving and doubling rounds the size down to an even number (for example 17 becomes 16),
        // so width / 2 and height / 2 are exact halves in later centring maths.
        width = (stats[stageIndex][12] / 2) << 1;
        height = (stats[stageIndex][13] / 2) << 1;
        visionRange = stats[stageIndex][3];
        damage = stats[stageIndex][4];
        // Kinds with blink mode 1 start with no warm-up.
        if (stats[stageIndex][15] == 1) {
            blinking = false;
        }

        moving = true;
        // Kinds of type 2 are counted in GameState.specialCount.
        if (stats[stageIndex][8] == 2) {
            GameState.specialCount++;
        }

        // Animation sequence indices
        seqStandA = 6;
        // Sequence slots inherited from Entity; updateSprite picks animations by number instead.
        seqStandB = 0;
        seqWalkA = 3;
        seqWalkB = 2;
        seqJumpA = 8;
        seqRunA = 5;
        seqStandC = 1;
        seqCrawlA = 7;
        seqTurn = 4;
        seqAttackA = 9;
        // x is the tile's left edge and y the bottom edge of the spawn tile, one row below the
        // given row.
        x = spawnInfo[1] * Camera.tileWidth;
        y = (spawnInfo[0] + 1) * Camera.tileHeight;
        // Facing starts up (0) and state at 0 (idle) before the first sprite is chosen.
        setFacing(0);
        setState((byte) 0);
        updateSprite();
        // Created after updateSprite, so nothing above may touch projectiles.
        projectiles = new Vector();
        entities = GameState.sprites;
        effects = Hero.effects;

        // Starts the 6000 ms timer after which move forces a new direction.
        lastChangeTime = System.currentTimeMillis();
        barHeight = 4;
    }

    /**
     * Reads the binary stats file with DataInputStream, which is big-endian: a short row count, a
     * short column count, then that many shorts row by row, then the same header and long values
     * for timings.
     */
    public static void loadStats(String filename)
    {
        try
        {
            // The resource is looked up through a plain Object's class, so the filename should be
            // an absolute path such as those in loadAssets.
            InputStream inputStream = new Object().getClass().getResourceAsStream(filename);
            DataInputStream dataInput = new DataInputStream(inputStream);

            // rows and cols are the header values and also fix the array shapes, so every later
            // index into stats must fit them.
            short rows = dataInput.readShort();
            short cols = dataInput.readShort();
            stats = new short[rows][cols];
            int i = 0;

            while (i < rows) {
                for (int j = 0; j < cols; j++) {
                    stats[i][j] = dataInput.readShort();
                }
                i++;
            }

            // The timings table follows the stats table directly in the same stream.
            short rows2 = dataInput.readShort();
            short cols2 = dataInput.readShort();
            timings = new long[rows2][cols2];

            i = 0;
            while (i < rows2) {
                for (int j = 0; j < cols2; j++) {
                    timings[i][j] = dataInput.readLong();
                }
                i++;
            }

            // Any exception is caught below, leaving a table null, or allocated and only partly
            // filled, if reading stops early.
            dataInput.close();
            inputStream.close();
        }
        catch(Exception e)
        {
            // Ignore
        }
    }

    /**
     * Loads shared effect sprites, then binds this monster to its model's animation and images and
     * sets its collision box and draw priority.
     */
    final void loadAssets() {
        // The hit and heal sprite sets are static and loaded only by the first monster to reach this
        // point.
        if (hitSprites == null) {
            hitSprites = Anim.load("/things/b/b8.ct");
            hitImages = Anim.loadImages(hitSprites, "/things/b/b8.pkg", "f");
        }

        if (healSprites == null) {
            healSprites = Anim.load("/things/b/b9.ct");
            healImages = Anim.loadImages(healSprites, "/things/b/b9.pkg", "f");
        }

        // Set animation and images
        TankFightCanvas.loadTankModel(stats[stageIndex][6]);
        // Column 6 selects the model; loadTankModel fills animationSets and imageSets at that
        // index first, so these reads see the loaded sets.
        animation = animationSets[stats[stageIndex][6]];
        images = imageSets[stats[stageIndex][6]];

        // Update collision info
        updateBounds((byte) 0);

        // Priority is the box width, taken from the bounds set just above.
        setPriority(topRight[0] - topLeft[0]);

        // Asks the VM to collect garbage after the loads.
        System.gc();
    }

    /**
     * Recomputes the eight box points from an animation box. Template 0 uses the current frame, 1
     * the attack pose for the current facing, and 2 a box centred on x and y with the entity's own
     * size.
     */
    public final void updateBounds(byte aniTemplate) {
        int[] someArray = new int[4];

        // Each case fills someArray with x, y, width and height.
        switch (aniTemplate) {
            case 1:
                // Attack sequences 6, 7 and 8 are for up, down and left; right reuses 8 mirrored,
                // as updateSprite does.
                switch (facing) {
                    case 0:
                        Anim.getBox(animation, 6, 0, aniTemplate, 0, x, y, false, flippedY, someArray);
                        break;
                    case 1:
                        Anim.getBox(animation, 7, 0, aniTemplate, 0, x, y, false, flippedY, someArray);
                        break;
                    case 2:
                        Anim.getBox(animation, 8, 0, aniTemplate, 0, x, y, false, flippedY, someArray);
                        break;
                    case 3:
                        Anim.getBox(animation, 8, 0, aniTemplate, 0, x, y, true, flippedY, someArray);
                        break;
                }
                break;
            default:
                // Template 2 also passes through here; its result is overwritten below.
                Anim.getBox(animation, animIndex, 0, aniTemplate, 0, x, y, mirrored, flippedY, someArray);
                break;
        }

        // Use the entity's own box instead of the animation frame
        if (aniTemplate == 2)
        {
            // Centred box: with x = 100, width = 20 the box spans 90 to 110.
            someArray[0] = x - (width / 2);
            someArray[1] = y - (height / 2);
            someArray[2] = width;
            someArray[3] = height;
        }

        // Calculate the corner and edge midpoints of the box
        topLeft[0] = someArray[0];
        // Example: box (10, 20, 30, 40) gives topRight (40, 20), bottomLeft (10, 60), bottomRight
        // (40, 60), topMid (25, 20) and leftMid (10, 40).
        topLeft[1] = someArray[1];

        topRight[0] = someArray[0] + someArray[2];
        topRight[1] = topLeft[1];

        bottomLeft[0] = topLeft[0];
        bottomLeft[1] = topLeft[1] + someArray[3];

        bottomRight[0] = topRight[0];
        bottomRight[1] = topRight[1] + someArray[3];

        topMid[0] = someArray[0] + someArray[2] / 2;
        topMid[1] = topLeft[1];

        bottomMid[0] = topMid[0];
        bottomMid[1] = bottomLeft[1];

        leftMid[0] = topLeft[0];
        leftMid[1] = someArray[1] + someArray[3] / 2;

        rightMid[0] = topRight[0];
        rightMid[1] = leftMid[1];
    }

    /**
     * Scales a health value to thousandths of maxHealth: 15 of 30 gives 500. The multiply comes
     * first so integer division does not drop to 0.
     */
    private int toPermille(int value)
    {
        return value * 1000 / maxHealth;
    }

    /**
     * Applies a hit: sets the hurt state, lowers health, and either marks death or starts the hurt
     * effects.
     */
    public final void takeDamage(int damage)
    {
        // The monster is registered with GameState before the tutorial check, so tutorial hits
        // still register.
        GameState.registerMonster(this);
        // Hard mode multiplies the damage by 10 before the tutorial check returns.
        if (GameState.hardMode) {
            damage *= 10;
        }
        if (GameState.tutorialMode) {
            return;
        }

        // Types 2 and 3 keep their current animation when hit.
        if (stats[stageIndex][8] != 2 && stats[stageIndex][8] != 3) {
            // Set the hurt state
            setState((byte) 1);
            updateSprite();
        }

        health -= damage;
        // lastDamage is a tenth of the hit; paint subtracts it from prevHealth once per frame, so
        // the red bar drains over about ten frames.
        lastDamage = damage / 10;
        if (health <= 0)
        {
            // Death plays the timings column 3 choice; type 2 only sets dead and keeps its state,
            // while other types switch to death state 4 and flag the death in GameState.
            showChoice(timings[stageIndex][3], true, (byte) 3);
            if (stats[stageIndex][8] != 2) {
                setState((byte) 4);
                updateSprite();
                dead = true;
                GameState.monsterDied = true;
            }
            else {
                dead = true;
            }
        }
        else
        {
            // A surviving hit plays the timings column 2 choice.
            showChoice(timings[stageIndex][2], true, (byte) 2);

            // Speed mode 1 starts or restarts the enraged window that move counts.
            if (stats[stageIndex][10] == 1) {
                enrageTicks = (short) 0;
                enraged = true;
            }

            // Blink mode 0 shows the hit overlay from its first tick.
            if (stats[stageIndex][15] == 0) {
                blinkTicks = (short) 0;
                isHit = true;
            }
        }
    }

    /**
     * Tests every shot in the shared effects list against this monster's current box and applies
     * each hit found.
     */
    private void checkCollisions() {
        int i = 0;

        do {
            // The loop ends only here, once every effect has been tested.
            if (i >= effects.size()) {
                return;
            }

            Effect effect = (Effect) effects.elementAt(i);
            Effect effect2 = effect;

            Monster monster = this;

            boolean hit;

            // A finished monster is never hit, but its loop still runs over all effects.
            if (finished) {
                hit = false;
            } else {
                // Uses the box from the last updateBounds call, so callers refresh bounds before
                // this.
                hit = TankFightCanvas.overlaps(monster.topLeft[0], monster.topLeft[1], (monster.topRight[0] - monster.topLeft[0]), (monster.bottomLeft[1] - monster.topLeft[1]), effect2.corner[0], effect2.corner[1], Effect.width, Effect.height);
            }

            if (hit) {
                // Column 6 of the bullet table names an impact effect to spawn, and -1 means none;
                // column 8 equal to 1 asks for a screen shake.
                if (Bullet.bulletTable[effect.kind][6] != -1) {
                    Effect.spawn(x, y - 15, Bullet.bulletTable[effect.kind][6]);
                }

                if (Bullet.bulletTable[effect.kind][8] == 1) {
                    TankFightCanvas.setPendingShake(effect.direction);
                }

                // The effect decides for itself whether it expires; the hit is still applied
                // below.
                effect.expireIfBlocked();
                // prevHealth is saved before damage so the health bar shows the lost part in red.
                prevHealth = health;
                int hitSide = effect.direction;
                // Decide from the facing whether the hit is blocked
                boolean blocked;
                // Blocking only applies while the hit overlay is up or the blink warm-up has
                // ended; otherwise every hit lands.
                if (!this.isHit && this.blinking) {
                    blocked = false;
                } else {
                    // A hit is blocked when its direction is the opposite of the facing: facing 0
                    // blocks direction 1, 1 blocks 0, 2 blocks 3, and 3 blocks 2.
                    switch (this.facing) {
                        case 0:
                            blocked = hitSide == 1;
                            break;
                        case 1:
                            blocked = hitSide == 0;
                            break;
                        case 2:
                            blocked = hitSide == 3;
                            break;
                        case 3:
                            blocked = hitSide == 2;
                            break;
                        default:
                            blocked = false;
                            break;
                    }
                }

                // Damage is the hero's current damage value, not the effect's.
                if (!blocked) {
                    this.takeDamage(target.getDamage());
                }

                // The hero plays its timings column 0 choice on every contact, blocked or not.
                target.showChoice(timings[target.stageIndex][0], true, (byte) 0);
            }

            i++;

        } while (true);
    }

    /**
     * Resolves one monster bullet: first against the living hero, and only if it missed, against
     * each of the hero's shots so the two can cancel.
     */
    public static void handleProjectile(Bullet proj, int damage) {
        boolean heroHit;
        // A dead hero or an expired bullet cannot hit.
        if (GameState.hero.health <= 0) {
            heroHit = false;
        } else if (proj.expired) {
            heroHit = false;
        } else {
            heroHit = TankFightCanvas.overlaps(GameState.hero.topLeft[0], GameState.hero.topLeft[1], (GameState.hero.topRight[0] - GameState.hero.topLeft[0]), (GameState.hero.bottomLeft[1] - GameState.hero.topLeft[1]), proj.topLeft[0], proj.topLeft[1], Bullet.width, Bullet.height);
        }

        if (heroHit)
        {
            // The bullet expires on contact even when the shield then blocks the damage.
            proj.markExpired();
            if (Bullet.bulletTable[proj.kind][6] != -1) {
                Effect.spawn(proj.center[0], proj.center[1], Bullet.bulletTable[proj.kind][6]);
            }
            if (Bullet.bulletTable[proj.kind][8] == 1) {
                TankFightCanvas.setPendingShake(proj.direction);
            }
            // The hero only loses health when its shield does not block the shot.
            if (!GameState.hero.shieldBlocks(proj.direction)) {
                GameState.heroHit = true;
                GameState.hero.takeDamage(damage);
                // A second shake request is made when damage lands, after any from column 8 above.
                TankFightCanvas.setPendingShake(proj.direction);
            }
            return;
        }

        // Once the bullet expires, later effects in this loop are skipped by the expired test.
        for (int i = 0; i < effects.size(); i++) {
            Effect effect = (Effect) effects.elementAt(i);
            if (!proj.expired) {
                Bullet p = proj;
                Effect e = effect;
                // Hero shots are tested with their corner and the shared Effect size.
                if (TankFightCanvas.overlaps(p.topLeft[0], p.topLeft[1], Bullet.width, Bullet.height, e.corner[0], e.corner[1], Effect.width, Effect.height)) {
                    proj.markExpired();
                    // An already expired shot still expires the bullet but gets no impact effect,
                    // shake or expiry check.
                    if (effect.expired) {
                        continue;
                    }
                    if (Bullet.bulletTable[effect.kind][6] != -1) {
                        Effect.spawn(effect.center[0], effect.center[1], Bullet.bulletTable[effect.kind][6]);
                    }
                    if (Bullet.bulletTable[proj.kind][8] == 1) {
                        TankFightCanvas.setPendingShake(proj.direction);
                    }
                    effect.expireIfBlocked();
                }
            }
        }
    }

    /**
     * Draws one frame of a hero effect animation at a world position. animFrame resets when the
     * animation changes and wraps when it passes the animation's last frame.
     */
    private void drawFrame(Graphics g, int x, int y, byte kind, byte animation) {
        if (animState != animation) {
            animState = animation;
            animFrame = 0;
        }

        if (animFrame >= Hero.sprites[kind].frames[animation].length) {
            animFrame = 0;
        }

        // World coordinates are turned into screen coordinates by subtracting the camera origin.
        Anim.draw(g, Hero.images[kind], Hero.sprites[kind], Hero.sprites[kind].frames[animation][animFrame], x - Camera.cameraX, y - Camera.cameraY, false, false);
    }

    /**
     * Draws the monster and its overlays and advances its animations; it also calls
     * updateSequence, so state changes happen here even when the monster is off screen.
     */
    public final void paint(Graphics g) {
        if (finished) {
            return;
        }

        // Off screen, queued messages are dropped, so a dead monster is finished at once below or
        // in updateSequence.
        if (!isOnScreen())
        {
            messageLines.removeAllElements();
            choiceMasks.removeAllElements();

            // If monster dies, remove all projectiles
            if (dead) {
                // Off screen, a dead monster is finished here without waiting for messages.
                finished = true;
                projectiles.removeAllElements();
            }

            updateSequence();
            return;
        }

        // The shadow is centred on x and y, below the body.
        g.drawImage(TankFightCanvas.shadowImage, x - Camera.cameraX, y - Camera.cameraY, Graphics.HCENTER | Graphics.VCENTER);

        Graphics g2;
        int healthDotWidth;
        int max;
        int width;
        Monster monster;
        int len;

        // Facing up: the effect is drawn behind the monster
        if (facing == 0 && isHit) {
            // Blink mode 0: the overlay shows for column 16 + 1 ticks after a hit, then isHit
            // clears.
            if (stats[stageIndex][15] == 0) {

                blinkTicks++;
                if (blinkTicks > stats[stageIndex][16]) { // Blinking duration
                    blinkTicks = (short) 0;
                    isHit = false;
                }
            }

            // Overlay animation kind comes from column 14 of row 0 for every monster, and the
            // animation index is the facing.
            int ox = x + Hero.attackOffsets[facing][0];
            int oy = y + Hero.attackOffsets[facing][1];
            drawFrame(g, ox, oy, (byte) stats[0][14], facing);
            // The overlay advances one frame for every three draws.
            if (frameCounter++ % 3 == 0) {
                animFrame++;
            }
        }

        // Blink mode 1: the warm-up counts column 16 + 1 ticks, after which the overlay is drawn
        // on each paint until blinking is set again.
        if (facing == 0 && stats[stageIndex][15] == 1) {
            if (blinking) {
                blinkTicks++;
                if (blinkTicks > stats[stageIndex][16]) { // Blinking duration
                    blinkTicks = (short) 0;
                    blinking = false;
                }
            } else {
                int ox = x + Hero.attackOffsets[facing][0];
                int oy = y + Hero.attackOffsets[facing][1];
                drawFrame(g, ox, oy, (byte) stats[0][14], facing);
                if (frameCounter++ % 3 == 0) {
                    animFrame++;
                }
            }
        }

        // Body drawn between the two overlay passes, so facing 0 puts the overlay behind it and
        // other facings in front.
        Anim.draw(g, images, animation, getFrame(), x - Camera.cameraX, y - Camera.cameraY, mirrored, flippedY);

        // In the death state the animation plays once: it stops advancing when it ends, and a wrap
        // to frame 0 is undone so the last frame stays shown.
        if (getState() == 4) {
            if (!animationEnded) {
                if (waitTicks > 0) {
                    waitTicks--;
                }
                if (waitTicks == 0) {
                    // The frame is saved before advancing so a wrap can be undone.
                    heldFrame = frameIndex;
                    animationEnded = advanceFrame();
                    if (frameIndex == 0){
                        frameIndex = heldFrame;
                    }
                }
            }
        } else {
            // Other states advance whenever waitTicks reaches 0, and animationEnded reports the
            // end of a loop to updateSequence.
            if (waitTicks > 0) {
                waitTicks--;
            }
            if (waitTicks == 0) {
                animationEnded = advanceFrame();
            }
        }

        // Other facings: the effect is drawn in front of the monster
        if (facing != 0 && isHit) {
            if (stats[stageIndex][15] == 0) {

                blinkTicks++;
                if (blinkTicks > stats[stageIndex][16]) { // Blinking duration
                    blinkTicks = (short) 0;
                    isHit = false;
                }
            }

            int ox = x + Hero.attackOffsets[facing][0];
            int oy = y + Hero.attackOffsets[facing][1];
            drawFrame(g, ox, oy, (byte) stats[0][14], facing);
            if (frameCounter++ % 3 == 0) {
                animFrame++;
            }
        }

        // Same mode 1 warm-up and overlay as the facing 0 pass above.
        if (facing != 0 && stats[stageIndex][15] == 1) {
            if (blinking) {
                blinkTicks++;
                if (blinkTicks > stats[stageIndex][16]) { // Blinking duration
                    blinkTicks = (short) 0;
                    blinking = false;
                }
            } else {
                int ox = x + Hero.attackOffsets[facing][0];
                int oy = y + Hero.attackOffsets[facing][1];
                drawFrame(g, ox, oy, (byte) stats[0][14], facing);
                if (frameCounter++ % 3 == 0) {
                    animFrame++;
                }
            }
        }

        // Display health bars on monsters
        g2 = g;
        monster = this;
        // The bar is 26 pixels wide, drawn 10 pixels left of x and 50 pixels above barY.
        len = 50;
        width = 10;
        healthDotWidth = 26;
        max = 30;
        // The bar shows only for kinds other than type 2 with 30 health or less.
        if (stats[monster.stageIndex][8] != 2 && monster.health <= max) {
            TankFightCanvas.clipFullScreen(g2);

            // With height 16 and barHeight 4, barY is y + 6.
            monster.barY = monster.y + (monster.height - monster.barHeight) / 2;

            // Background
            g2.setColor(9803157);
            g2.fillRect(monster.x - Camera.cameraX - width, monster.barY - Camera.cameraY - len, healthDotWidth, monster.barHeight);
            // Previous health
            g2.setColor(16711680);
            // Red width is in proportion to prevHealth: 26 * 500 / 1000 = 13 pixels at half
            // health.
            g2.fillRect(monster.x - Camera.cameraX - width, monster.barY - Camera.cameraY - len, healthDotWidth * monster.toPermille(monster.prevHealth) / 1000, monster.barHeight);
            // Current health
            g2.setColor(8579708);
            g2.fillRect(monster.x - Camera.cameraX - width, monster.barY - Camera.cameraY - len, healthDotWidth * monster.toPermille(monster.health) / 1000, monster.barHeight);
            // Frame
            g2.setColor(0);
            g2.drawRect(monster.x - Camera.cameraX - width, monster.barY - Camera.cameraY - len, healthDotWidth, monster.barHeight);

            // prevHealth catches up with health by lastDamage per frame and may end below it,
            // which only narrows the red part drawn under the green one.
            monster.prevHealth -= monster.lastDamage;
        }

        drawMessage(g);
        updateSequence();

    }

    /**
     * Draws this monster's bullets, in list order, after clearing the clip.
     */
    public final void draw(Graphics g) {
        TankFightCanvas.clipFullScreen(g);

        Bullet p;
        if (projectiles.size() != 0) {
            for (int i = 0; i < projectiles.size(); i++) {
                p = (Bullet) projectiles.elementAt(i);
                p.render(g);
            }
        }

    }

    /**
     * Tests the rectangle at (x, y) with the monster's size against the camera view.
     */
    public final boolean isOnScreen() {
        return TankFightCanvas.overlaps(Camera.cameraX, Camera.cameraY, Camera.viewWidth, Camera.viewHeight, x, y, width, height);
    }

    /**
     * Per-tick logic for types 1 and 3: refresh bounds, take hits, then turn towards and attack
     * the hero when it is in a strip next to the attack box.
     */
    private void think() {
        if (dead) {
            return;
        }
        // Template 0 bounds are used for hit tests; the scan below switches to the attack box.
        updateBounds((byte) 0);
        checkCollisions();
        // While the hero is hurt no scan, arming or attack happens.
        if (target.hurt) {
            return;
        }
        actionTimer++;
        byte newFacing = -1;
        // The scan runs once every column 17 + 1 ticks.
        if (actionTimer > stats[stageIndex][17]) {
            actionTimer = 0;
            // The scan strips border the attack pose box, not the standing box.
            updateBounds((byte) 1);
            attackRange = stats[stageIndex][19];
            // Check a strip of attackRange pixels for each direction
            int[] zone = new int[4];
            // Sides are tried up, down, left, right, and the first strip overlapping the hero
            // wins. Example: box at (100, 50) with width 20 and range 40 gives a left strip of
            // (60, 50, 40, 20).
            byte side = 0;
            byte found;
            while (true) {
                if (side >= 4) {
                    found = -1;
                    break;
                }
                if (side == 2) {
                    zone[0] = topLeft[0] - attackRange;
                } else {
                    zone[0] = side == 3 ? topRight[0] : topLeft[0];
                }
                if (side == 0) {
                    zone[1] = topLeft[1] - attackRange;
                } else {
                    zone[1] = side == 1 ? bottomLeft[1] : topLeft[1];
                }
                // Up and down strips are as wide as the box and attackRange deep; left and right
                // strips are attackRange wide and use the box width as their height.
                if (side < 2) {
                    zone[2] = topRight[0] - topLeft[0];
                } else {
                    zone[2] = attackRange;
                }
                if (side < 2) {
                    zone[3] = attackRange;
                } else {
                    zone[3] = topRight[0] - topLeft[0];
                }
                // The hero's bounds are refreshed before each strip test.
                target.updateBounds((byte) 0);
                if (TankFightCanvas.overlaps(zone[0], zone[1], zone[2], zone[3], target.topLeft[0], target.topLeft[1], target.topRight[0] - target.topLeft[0], target.bottomLeft[1] - target.topLeft[1])) {
                    found = side;
                    break;
                }
                side++;
            }
            newFacing = found;
            // The monster turns to face the side where the hero was found.
            if (newFacing != -1 && facing != newFacing) {
                setFacing(newFacing);
                updateSprite();
            }
            // Losing sight of the hero ends the attack state; type 1 relies on this, since
            // updateSequence keeps it attacking.
            if (newFacing == -1 && getState() == 3) {
                setState((byte) 0);
                updateSprite();
            }
        }
        // Arms a volley once every column 9 + 1 ticks, whether or not the hero is in range.
        idleCounter++;
        if (idleCounter > stats[stageIndex][9]) {
            idleCounter = 0;
            spawnPending = true;
        }
        // Only enters the attack state when the hero was just found, with no bullets in flight;
        // blink mode 1 restarts its warm-up.
        if (newFacing != -1 && getState() != 3 && projectiles.size() == 0) {
            if (stats[stageIndex][15] == 1) {
                blinkTicks = (short) 0;
                blinking = true;
            }
            setState((byte) 3);
            updateSprite();
        }
    }

    /**
     * Changes facing only while the hero is not hurt.
     */
    private void setFacing(int newFacing) {
        if (target.hurt) {
            return;
        }
        if (facing != (byte) newFacing) {
            facing = (byte) newFacing;
        }
    }

    /**
     * Picks a new facing that differs from the current one, either towards the hero along the
     * longer axis or at random among the other three.
     */
    private void chooseDirection() {

        // On screen, a monster that is not idle keeps its direction.
        if (isOnScreen() && getState() != 0) {
            return;
        }

        // Resets the 6000 ms timer that move uses to force a change.
        lastChangeTime = System.currentTimeMillis();

        // The loop repeats until the facing differs from this value.
        byte olddir = facing;
        do {

            // Either turn towards the target or pick another direction at random
            if (TankFightCanvas.chance(50)) {

                // Example: monster x 200, hero x 120 and a smaller vertical gap give dx 80 > 0, so
                // direction 2 (left, towards the hero).
                dx = x - target.x;
                dy = y - target.y;

                // Ties go to the vertical axis.
                if (Math.abs(dx) > Math.abs(dy)) {
                    direction = dx > 0 ? 2 : 3;
                } else {
                    direction = dy > 0 ? 0 : 1;
                }

                setFacing((byte) direction);
                continue;
            }
            // Random pick from the three other facings listed for the current one.
            byte changeTo = (byte) neighbourIndices[facing][TankFightCanvas.randomInt(0, 2)];
            setFacing(changeTo);

        } while (facing == olddir);
        // The sprite is updated once, after the final facing is set.
        updateSprite();

    }

    /**
     * An entity blocks only if its stats row has model 4 in column 6; the hero does not block
     * while Hero.paused. Both boxes are centred on their x and y.
     */
    private boolean blocksMovement(Entity other) {
        if (stats[other.stageIndex][6] != 4) {
            return false;
        }
        if (other == target && Hero.paused) {
            return false;
        }

        // Both rectangles are width by height, centred on each entity's x and y.
        if (TankFightCanvas.overlaps(x - width / 2, y - height / 2, width, height, other.x - other.width / 2, other.y - other.height / 2, other.width, other.height)) {
            return true;
        }
        return false;
    }

    /**
     * Steps the monster by (dx, dy), then keeps it inside the map, resolves collisions and
     * walkability, and updates its speed.
     */
    private void move(int dx, int dy) {
        x += dx;
        y += dy;

        // Left edge
        if (x < width / 2) {
            // x stays within half a width of the map edges.
            x = width / 2;
            chooseDirection();
        }
        // Right edge
        if (x > (Camera.mapWidth * Camera.tileWidth) - width / 2) {
            x = (Camera.mapWidth * Camera.tileWidth) - width / 2;
            chooseDirection();
        }
        // Top edge
        if (y < height) {
            // y stays at least one height from the top and one and a half heights from the bottom.
            y = height;
            chooseDirection();
        }
        // Bottom edge
        if (y > (Camera.mapHeight * Camera.tileHeight) - height - height / 2) {
            y = (Camera.mapHeight * Camera.tileHeight) - height - height / 2;
            chooseDirection();
        }

        Monster m = this;

        // Touching any other blocking entity kills this monster, since the damage is its health
        // plus one.
        for (int i = 0; i < entities.size(); i++) {
            Entity other = (Entity) entities.elementAt(i);
            if (other == m) {
                continue;
            }
            // blocksMovement tests the other entity's model in column 6 and compares x, y boxes.
            if (m.blocksMovement(other)) {
                m.takeDamage(m.health + 1);
                m.chooseDirection();
            }
        }
        // Against the hero the monster is pushed back out along its facing, stopping one pixel
        // clear of the hero's box.
        if (m.blocksMovement(m.target)) {
            switch (m.facing) {
                case 0:
                    m.y = m.target.y + m.target.height / 2 + m.height / 2 + 1;
                    break;
                case 1:
                    m.y = m.target.y - m.height / 2 - m.target.height / 2 - 1;
                    break;
                case 2:
                    m.x = m.target.x + m.target.width / 2 + m.width / 2 + 1;
                    break;
                case 3:
                    m.x = m.target.x - m.width / 2 - m.target.width / 2 - 1;
                    break;
            }

            // The box is rebuilt from the new position before the next checks.
            m.updateBounds((byte) 2);
            m.chooseDirection();
        }

        Monster selff = this;
        // dy is copied so the undo below uses the step just made.
        int _dy = dy;
        // Template 2 gives the centred box whose corner and mid points are tested.
        updateBounds((byte) 2);

        // Undo the step when the leading edge leaves walkable ground; facing 0=up, 1=down, 2=left, 3=right
        if (selff.facing == 0) {
            // The step is undone when any of the three points on the leading edge is not walkable,
            // then a new direction is chosen.
            if (!Camera.isWalkable(selff.topMid) || !Camera.isWalkable(selff.topLeft) ||
                    !Camera.isWalkable(selff.topRight)) {
                selff.y -= _dy;
                selff.updateBounds((byte) 2);
                selff.chooseDirection();
            }
        }
        if (selff.facing == 1) {
            if (!Camera.isWalkable(selff.bottomMid) || !Camera.isWalkable(selff.bottomLeft) ||
                    !Camera.isWalkable(selff.bottomRight)) {
                selff.y -= _dy;
                selff.updateBounds((byte) 2);
                selff.chooseDirection();
            }
        }
        if (selff.facing == 2) {
            if (!Camera.isWalkable(selff.leftMid) || !Camera.isWalkable(selff.topLeft) ||
                    !Camera.isWalkable(selff.bottomLeft)) {
                selff.x -= dx;
                selff.updateBounds((byte) 2);
                selff.chooseDirection();
            }
        }
        if (selff.facing == 3) {
            if (!Camera.isWalkable(selff.rightMid) || !Camera.isWalkable(selff.topRight) ||
                    !Camera.isWalkable(selff.bottomRight)) {
                selff.x -= dx;
                selff.updateBounds((byte) 2);
                selff.chooseDirection();
            }
        }

        // After 6000 ms on one heading the monster turns even if nothing blocked it.
        if (System.currentTimeMillis() - lastChangeTime >= 6000L) {
            chooseDirection();
        }

        // Speed change: mode 0 when health drops to a third, mode 1 for a while after a hit
        if (stats[stageIndex][9] != -1) {
            // Column 9 of -1 turns off speed changes; column 11 is the alternate speed.
            switch (stats[stageIndex][10]) {
                case 0:
                    // Mode 0: speed switches to the alternate value once health is at or below a
                    // third of the maximum, for example 10 of 30.
                    if (health <= maxHealth / 3 && speed != stats[stageIndex][11]) {
                        speed = stats[stageIndex][11];
                        return;
                    }
                    break;
                case 1:
                    // Mode 1: the alternate speed holds for 25 ticks after the last hit, then the
                    // base speed from column 2 returns.
                    if (enraged) {
                        enrageTicks++;
                        if (enrageTicks > 25) {
                            enrageTicks = (short) 0;
                            enraged = false;
                            speed = stats[stageIndex][2];
                            return;
                        }
                        if (speed != stats[stageIndex][11]) {
                            speed = stats[stageIndex][11];
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Per-tick update: moves and expires bullets, walks the monster, then runs its type's
     * behaviour while it is on screen and alive.
     */
    public final void update() {
        if (finished) {
            return;
        }

        // Bullets are processed before the pause check, so shots already in flight resolve during
        // a pause.
        if (projectiles.size() != 0) {
            for (int i = 0; i < projectiles.size(); i++) {
                Bullet p = (Bullet) projectiles.elementAt(i);
                handleProjectile(p, damage);

                // Expire projectiles touching the target
                if (!p.expired && target.intersects(p.posX, p.posY, Bullet.width, Bullet.height)) {
                    p.markExpired();
                }

                // Check if projectile should be removed
                if (p.shouldRemove()) {
                    // i is decremented so the element shifted into this slot is not skipped.
                    projectiles.removeElement(p);
                    i--;
                }
            }
        }

        // A pause stops all movement and behaviour below.
        if (GameState.paused) {
            return;
        }

        // Movement logic; type 2 never moves
        if (stats[stageIndex][8] != 2) {
            // While the hero is hurt or monsters are held, the monster stands.
            if (target.hurt || GameState.monstersHold) {
                if (moving == false) {
                    moving = true;
                    updateSprite();
                }
            } else if (getState() == 0) {
                if (moving) {

                    // Stands for 30 ticks before walking.
                    wanderTimer++;

                    if (wanderTimer > 30) {
                        wanderTimer = 0;
                        moving = false;
                        updateSprite();
                    }
                } else {
                    // Each walking tick has a chance of about 3 in 100 to stop and stand again.
                    if (TankFightCanvas.randomInt(0, 100) < 3) {
                        moving = true;
                        updateSprite();
                    }

                    if (wanderTimer > 100) {
                        wanderTimer = 0;
                    }

                    // Steps speed pixels along the facing: up is negative y, left is negative x.
                    switch (facing) {
                        case 0: move(0, -speed); break;
                        case 1: move(0, speed); break;
                        case 2: move(-speed, 0); break;
                        case 3: move(speed, 0); break;
                    }
                }
            }
        }

        // Off screen or dead, no behaviour runs.
        if (!isOnScreen() || dead) {
            return;
        }

        switch (stats[stageIndex][8]) {
            // Type 0: fires on a timer once every column 9 + 1 ticks while idle, with no hero
            // scan.
            case 0:
                if (finished) {
                    return;
                }
                if (!target.hurt) {
                    idleCounter++;
                    updateBounds((byte) 0);

                    // Check if we should attack
                    if (getState() == 0 && projectiles.size() == 0 && idleCounter > stats[stageIndex][9]) {
                        idleCounter = 0;
                        spawnPending = true;
                        if (stats[stageIndex][15] == 1) {
                            blinkTicks = (short) 0;
                            blinking = true;
                        }
                        setState((byte) 3);
                        updateSprite();
                    }
                }

                // Hits are checked on every type 0 tick, even while the hero is hurt.
                checkCollisions();

                return;
            // Types 1 and 3 both use think; type 3 differs in hurt and death animations.
            case 1:
                think();
                return;
            // Type 2 stays still and only takes hits.
            case 2:
                if (finished) {
                    return;
                }
                updateBounds((byte) 0);
                checkCollisions();
                return;
            case 3:
                think();
                break;
        }
    }

    /**
     * Chooses the animation for the current state and facing. Facing 3 reuses the left animation
     * mirrored, and type 2 kinds keep whatever animation they have.
     */
    public final void updateSprite() {
        if (stats[stageIndex][8] == 2) {
            return;
        }

        // States: 0 and 2 standing or walking, 1 hurt, 3 attack, 4 dead.
        switch (getState()) {
            case 0:
            case 2:
                switch (facing) {
                    case 0:
                        mirrored = false;
                        if (moving) {
                            setAnimation(0);
                        } else {
                            setAnimation(3);
                        }

                        break;
                    case 1:
                        mirrored = false;
                        if (moving) {
                            setAnimation(1);
                        } else {
                            setAnimation(4);
                        }
                        break;
                    case 2:
                        mirrored = false;

                        if (moving) {
                            setAnimation(2);
                        } else {
                            setAnimation(5);
                        }
                        break;
                    case 3:
                        mirrored = true;

                        if (moving) {
                            setAnimation(2);
                        } else {
                            setAnimation(5);
                        }
                        break;
                }
                break;
            // Hurt uses animations 9, 10 and 11.
            case 1:
                switch (facing) {
                    case 0:
                        mirrored = false;
                        setAnimation(9);
                        break;
                    case 1:
                        mirrored = false;
                        setAnimation(10);
                        break;
                    case 2:
                        mirrored = false;
                        setAnimation(11);
                        break;
                    case 3:
                        mirrored = true;
                        setAnimation(11);
                        break;
                }
                break;
            // Attack uses 6, 7 and 8, the same sequences updateBounds uses for template 1.
            case 3: // Attack
                switch (facing) {
                    case 0:
                        mirrored = false;
                        setAnimation(6);
                        break;
                    case 1:
                        mirrored = false;
                        setAnimation(7);
                        break;
                    case 2:
                        mirrored = false;
                        setAnimation(8);
                        break;
                    case 3:
                        mirrored = true;
                        setAnimation(8);
                        break;
                }
                break;
            case 4:
                // Type 3 dies with animation 9, the same as its hurt-up pose; others use 12.
                if (stats[stageIndex][8] == 3) {
                    setAnimation(9);
                } else {
                    setAnimation(12);
                }
                mirrored = false;

                break;
        }
    }

    /**
     * Advances state once animations end and spawns the armed volley; called from paint on every
     * frame.
     */
    public void updateSequence() {
        // A dead monster finishes once its message lines are gone, and its bullets are dropped
        // with it.
        if (dead && messageLines.size() == 0) {
            finished = true;
            projectiles.removeAllElements();
        }
        switch (getState()) {
            case 0:
                break;
            // Hurt lasts one play of the hurt animation, then returns to idle.
            case 1:
                if (animationEnded) {
                    pending = false;
                    setState((byte) 0);
                    updateSprite();
                }
                break;
            case 3:
                if (animationEnded) {
                    // Type 1 stays in the attack state until think loses sight of the hero.
                    if (stats[stageIndex][8] != 1) {
                        setState((byte) 0);
                        updateSprite();
                        break;
                    }
                } else if (spawnPending && projectiles.size() == 0) {
                    spawnPending = false;
                    // Each box with template 1 in the current attack frame becomes one bullet; a
                    // frame with none fires nothing and plays no sound.
                    byte bulletCount = (byte) Anim.countBoxes(animation, animIndex, 0, 1);

                    if (bulletCount != 0) {
                        showChoice(timings[stageIndex][1], true, (byte) 1);
                    }

                    for (byte j = 0; j < bulletCount; j++) {
                        int[] someArray = new int[4];
                        Anim.getBox(animation, animIndex, 0, 1, j, x, y, mirrored, flippedY, someArray);
                        // Each bullet starts at its box centre, for example box (40, 60, 8, 6)
                        // gives (44, 63), moving along the facing with kind from column 7.
                        projectiles.addElement(new Bullet(someArray[0] + someArray[2] / 2, someArray[1] + someArray[3] / 2, facing, stats[stageIndex][7]));
                    }
                }
                break;
            case 4:
                break;
        }
    }
}
