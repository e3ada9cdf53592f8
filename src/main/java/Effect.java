/*
 * Moves a bullet along one of four axis directions at a speed from its kind's row in the bullet
 * table, draws that kind's image and, when checkCollision is called, decides whether to remove it.
 * Position lives in posX and posY, and updateCorners derives a 10 by 10 box whose corners feed the
 * tile tests and whose centre is the spawn point on a hit. Bullet images sit in a static array
 * shared by all instances and filled lazily by paint, so loadImages must run before the first
 * paint to create that array.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Projectile that advances each unpaused paint, draws the image for its kind and removes itself
 * at an obstacle or at the screen edge it travels toward.
 */
public final class Effect {

    private int posX;
    private int posY;

    /**
     * The corner sits a fixed 5 pixels up and left of the position, so this size of 10 puts the
     * box centre on posX and posY.
     */
    static int width = 10;
    static int height = 10;

    /**
     * Written by updateCorners and used as the marker spawn point when a tile is hit.
     */
    int[] center = new int[2];

    /**
     * Read from column 4 of the kind's bulletTable row; each unpaused paint moves the bullet 2
     * times this many pixels.
     */
    private int speed;

    /**
     * 0 moves up, 1 down, 2 left and 3 right, as the move calls in paint show.
     */
    int direction;
    /**
     * Index into bulletTable, blockTable, piercing and imageIndex, so it must be valid for all
     * four.
     */
    int kind;

    static Image[] bulletImages;

    /**
     * Cycles 0, 1, 2 on each paint and is reset by setKind.
     */
    private int animFrame;
    private int prevKind;

    boolean expired;

    /**
     * Indexed by kind; a true entry lets the bullet pass obstacles and leave only at the screen
     * edge.
     */
    static boolean[] piercing;

    /**
     * Maps kind to image slot; kinds 13 to 15 share image 13.
     */
    static byte[] imageIndex = {
        0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 13, 13
    };

    /**
     * Top-left corner in screen coordinates, used for the edge tests.
     */
    private int relX;
    private int relY;

    int[] corner = new int[2];
    private int[] topRight = new int[2];
    private int[] bottomLeft = new int[2];
    private int[] bottomRight = new int[2];

    private boolean hit;
    private int tileValue;

    public Effect(int x, int y, int dir, int kind) {
        posX = x;
        posY = y;
        direction = dir;
        this.kind = kind;
        // setKind runs after kind is stored so the frame reset compares against prevKind.
        speed = Bullet.bulletTable[kind][4];
        setKind(kind);

        // Makes the box and centre valid immediately after construction.
        updateCorners();
    }

    /**
     * Creates the slot array once, sized to imageIndex; the images themselves are loaded later by
     * paint.
     */
    static void loadImages() {
        if (bulletImages == null) {
            bulletImages = new Image[imageIndex.length];
        }
        System.gc();
    }

    /**
     * For posX 100 and posY 40 this gives corner (95,35), topRight (105,35), bottomLeft (95,45),
     * bottomRight (105,45) and center (100,40).
     */
    public final void updateCorners() {
        int x = posX;
        int y = posY;
        corner[0] = x - 5;
        corner[1] = y - 5;
        topRight[0] = corner[0] + width;
        topRight[1] = corner[1];
        bottomLeft[0] = corner[0];
        bottomLeft[1] = corner[1] + height;
        bottomRight[0] = corner[0] + width;
        bottomRight[1] = corner[1] + height;
        center[0] = corner[0] + (width / 2);
        center[1] = corner[1] + (height / 2);
    }

    /**
     * True for kinds 3 and above.
     */
    public final boolean isFinalStage() {
        return kind > 2;
    }

    public final void paint(Graphics g) {
        // While paused or a menu is open the bullet is still drawn but does not move.
        if (!GameState.paused && !GameState.menuOpen) {
            switch (direction) {
                case 0:
                    // With speed 3 an upward bullet moves 6 pixels per paint.
                    move(0, -2 * speed);
                    break;
                case 1:
                    move(0, 2 * speed);
                    break;
                case 2:
                    move(-2 * speed, 0);
                    break;
                case 3:
                    move(2 * speed, 0);
                    break;
            }
            // Keeps the box in step with the new position.
            updateCorners();
        }

        // Images load on first use and are cached in the shared static array for every bullet of
        // that kind.
        if (bulletImages[imageIndex[kind]] == null) {
            bulletImages[imageIndex[kind]] = TankFightCanvas.loadImage(new StringBuffer().append("/things/bullet/b").append(imageIndex[kind]).append(".io").toString());
        }

        // Only the transform argument differs between directions; the drawing point is the
        // position minus the camera offset, which is screen space.
        switch (direction) {
            case 0:
                Draw.drawRegion(g, bulletImages[imageIndex[kind]], 0, 0, bulletImages[imageIndex[kind]].getWidth(), bulletImages[imageIndex[kind]].getHeight(), posX - Camera.cameraX, posY - Camera.cameraY, 0, 3);
                break;
            case 1:
                Draw.drawRegion(g, bulletImages[imageIndex[kind]], 0, 0, bulletImages[imageIndex[kind]].getWidth(), bulletImages[imageIndex[kind]].getHeight(), posX - Camera.cameraX, posY - Camera.cameraY, 1, 3);
                break;
            case 2:
                Draw.drawRegion(g, bulletImages[imageIndex[kind]], 0, 0, bulletImages[imageIndex[kind]].getWidth(), bulletImages[imageIndex[kind]].getHeight(), posX - Camera.cameraX, posY - Camera.cameraY, 6, 3);
                break;
            case 3:
                Draw.drawRegion(g, bulletImages[imageIndex[kind]], 0, 0, bulletImages[imageIndex[kind]].getWidth(), bulletImages[imageIndex[kind]].getHeight(), posX - Camera.cameraX, posY - Camera.cameraY, 5, 3);
                break;
        }

        animFrame++;
        if (animFrame > 2) {
            animFrame = 0;
        }

        TankFightCanvas.clipFullScreen(g);
    }

    private void move(int dx, int dy) {
        posX += dx;
        posY += dy;
    }

    /**
     * Places a marker within a random offset of about 5 pixels of the given point, takes its
     * animation and images from the arrays for its kind, and hands it to Hero.pool.
     */
    public static void spawn(int x, int y, int kindValue) {
        Marker marker = new Marker();
        int rx = TankFightCanvas.randomInt(-5, 5) + x;
        int ry = TankFightCanvas.randomInt(-5, 5) + y;

        marker.anchorX = rx;
        marker.anchorY = ry;
        marker.active = true;

        if (marker.kind != kindValue) {
            marker.kind = kindValue;
        }

        if (marker.animation == null) {
            marker.animation = SpriteActor.animationsC[marker.kind];
            marker.images = SpriteActor.imagesC[marker.kind];
        }

        Hero.pool.addElement(marker);
    }

    /**
     * Expires when this kind's piercing entry is false.
     */
    public final void expireIfBlocked() {
        // Once expired, the next checkCollision returns true before any other test.
        if (!piercing[kind]) {
            expired = true;
        }
    }

    /**
     * True means remove the bullet: already expired, blocked at a kind not in piercing, or
     * at the edge it travels toward.
     */
    public final boolean checkCollision() {
        boolean offscreen;

        if (expired) {
            return true;
        }

        // Recomputed here because the position may have changed since the last paint.
        updateCorners();
        relX = corner[0] - Camera.cameraX;
        relY = corner[1] - Camera.cameraY;

        // Only the edge the bullet travels toward is tested; an upward bullet is off screen once
        // its top reaches relY 0 or less.
        switch (direction) {
            case 0:
                offscreen = relY <= 0;
                break;
            case 1:
                // With a view height of 320, relY 310 gives 310 + 10 >= 320, so the bullet is off
                // screen.
                offscreen = relY + height >= Camera.viewHeight;
                break;
            case 2:
                offscreen = relX <= 0;
                break;
            case 3:
                offscreen = relX + width >= Camera.viewWidth;
                break;
            default:
                offscreen = false;
                break;
        }

        boolean blocked;

        if (offscreen) {
            // off-screen bullets skip the hit tests; the edge check below reports them
            blocked = false;
        } else if (Camera.isBlockedByActor(this)) {
            // A bullet that meets an actor starts a game state transition and counts as blocked.
            GameState.instance.beginTransition();
            int[] effectParams = null;
            effectParams[2] = 1;
            blocked = true;
        } else {
            // Any of the four corners on a tile id within the inclusive range
            // blockTable[kind][0..1] counts as a hit.
            hit = false;

            tileValue = Camera.tileIdAt(corner);
            // If blockTable[kind] is {5, 9}, tile 7 is a hit and tile 10 is not.
            if (tileValue >= Camera.blockTable[kind][0] && tileValue <= Camera.blockTable[kind][1]) {
                hit = true;
            }

            tileValue = Camera.tileIdAt(topRight);
            if (tileValue >= Camera.blockTable[kind][0] && tileValue <= Camera.blockTable[kind][1]) {
                hit = true;
            }

            tileValue = Camera.tileIdAt(bottomLeft);
            if (tileValue >= Camera.blockTable[kind][0] && tileValue <= Camera.blockTable[kind][1]) {
                hit = true;
            }

            tileValue = Camera.tileIdAt(bottomRight);
            if (tileValue >= Camera.blockTable[kind][0] && tileValue <= Camera.blockTable[kind][1]) {
                hit = true;
            }

            if (hit) {
                // Column 5 names the marker kind to spawn at the box centre; -1 means none.
                if (Bullet.bulletTable[kind][5] != -1) {
                    spawn(center[0], center[1], Bullet.bulletTable[kind][5]);
                }

                // A value of 1 in column 8 requests a screen shake in the bullet's direction.
                if (Bullet.bulletTable[kind][8] == 1) {
                    TankFightCanvas.setPendingShake(direction);
                }
            }

            blocked = hit;
        }

        // Kinds marked in piercing pass through obstacles and are removed only at the edge.
        if (blocked && !piercing[kind]) {
            return true;
        }

        // Bullets that get this far have not moved since the first test, so this repeats the edge
        // test: piercing and unblocked bullets are removed only at the edge they travel toward.
        updateCorners();
        relX = corner[0] - Camera.cameraX;
        relY = corner[1] - Camera.cameraY;

        switch (direction) {
            case 0:
                offscreen = relY <= 0;
                break;
            case 1:
                offscreen = relY + height >= Camera.viewHeight;
                break;
            case 2:
                offscreen = relX <= 0;
                break;
            case 3:
                offscreen = relX + width >= Camera.viewWidth;
                break;
            default:
                offscreen = false;
                break;
        }

        return offscreen;
    }

	/**
	 * Resets the frame only on a change of kind.
	 */
	private void setKind(int val) {
		// prevKind starts at 0, so a kind 0 bullet skips the reset, and animFrame is already 0
		// then.
		if (prevKind != val) {
			prevKind = val;
			animFrame = 0;
		}
	}
}
