/*
 * Represents a projectile that moves along one of four axis directions, draws itself relative to
 * the camera and decides when it should be removed. A static table loaded from a resource by
 * loadTable gives each kind its speed, image, piercing flag, blocking tile range and hit effects,
 * and loadTable copies parts of it into static arrays on Effect and Camera. loadTable must run
 * before any Bullet is constructed, because the constructor reads the speed from that table. Each
 * frame, render moves and draws the bullet, and shouldRemove tests for leaving the view and for
 * tile hits using the corner points kept current by updateBounds.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class Bullet
{

    //<editor-fold defaultstate="collapsed" desc=" Member Variables ">
    int posX, posY;
    /**
     * Shared by all bullets; updateBounds subtracts a fixed 5, which is half of these sizes only
     * while they stay 10.
     */
    static int width = 10, height = 10;
    /**
     * The center and corner arrays are derived from posX and posY by updateBounds and are stale
     * after a position change until it runs.
     */
    int[] center = new int[2];
    private int speed;
    /**
     * Direction codes: 0 moves up (y decreases), 1 down, 2 left, 3 right; any other value neither
     * moves nor draws.
     */
    int direction;
    int kind;
    private int frameCount;
    private int timer;
    boolean expired;
    /**
     * One row per kind; columns used are 0 image index, 1 non-piercing when 1, 2 and 3 the
     * inclusive blocking tile id range, 4 speed per render call, 5 effect id to spawn on a hit or
     * -1, and 8 shake when 1.
     */
    static short[][] bulletTable;
    /**
     * Scratch view-relative coordinates rewritten on each shouldRemove call.
     */
    private int relX;
    private int relY;
    int[] topLeft = new int[2];
    private int[] topRight = new int[2];
    private int[] bottomLeft = new int[2];
    private int[] bottomRight = new int[2];
    private boolean hit;
    private int tile;
    //</editor-fold>

    public Bullet(int x, int y, int direction, int kind)
    {
        posX = x;
        posY = y;
        this.direction = direction;
        this.kind = kind;
        // Needs loadTable to have run and kind to be a valid row; bounds are computed here so
        // collision checks work before the first render.
        speed = bulletTable[kind][4];
        updateBounds();
    }

    public static void loadTable(String tableName)
    {
        DataInputStream dataStream = null;
        InputStream inputStream = null;
        try
        {
            inputStream = new Object().getClass().getResourceAsStream(tableName);
            dataStream = new DataInputStream(inputStream);
            // Resource layout: a short row count, a short column count, then rows times columns
            // shorts in row-major order, all big-endian as DataInputStream reads them.
            short rows = dataStream.readShort();
            short columns = dataStream.readShort();
            bulletTable = new short[rows][columns];
            for (int i = 0; i < rows; i++)
            {
                for (int j = 0; j < columns; j++)
                {
                    bulletTable[i][j] = dataStream.readShort();
                }
            }
            Effect.imageIndex = new byte[bulletTable.length];
            for (int i = 0; i < bulletTable.length; i++)
            {
                Effect.imageIndex[i] = (byte) bulletTable[i][0];
            }
            // A kind pierces unless its column 1 is exactly 1.
            Effect.piercing = new boolean[bulletTable.length];
            for (int i = 0; i < bulletTable.length; i++)
            {
                Effect.piercing[i] = true;
                if (bulletTable[i][1] == 1)
                {
                    Effect.piercing[i] = false;
                }
            }
            // Copies each kind's inclusive low and high tile ids for Camera.
            Camera.blockTable = new short[bulletTable.length][];
            for (int i = 0; i < bulletTable.length; i++)
            {
                Camera.blockTable[i] = new short[2];
                Camera.blockTable[i][0] = bulletTable[i][2];
                Camera.blockTable[i][1] = bulletTable[i][3];
            }
            dataStream.close();
            inputStream.close();
        }
        catch (Exception
                ignored)
        {
        }
    }

    static void collectGarbage()
    {
        System.gc();
    }

    public final void updateBounds()
    {
        // Example: posX 40 and posY 60 give topLeft (35,55), bottomRight (45,65) and center
        // (40,60).
        topLeft[0] = posX - 5;
        topLeft[1] = posY - 5;
        topRight[0] = topLeft[0] + width;
        topRight[1] = topLeft[1];
        bottomLeft[0] = topLeft[0];
        bottomLeft[1] = topLeft[1] + (height);
        bottomRight[0] = topLeft[0] + width;
        bottomRight[1] = topLeft[1] + (height);
        center[0] = topLeft[0] + (width / 2);
        center[1] = topLeft[1] + (height / 2);
    }

    public final void render(Graphics mGraphics)
    {
        // Movement stops while paused, while the hero is frozen or while a menu is open, but the
        // bullet is still drawn.
        if (!GameState.paused && !GameState.hero.frozen && !GameState.menuOpen)
        {
            switch (direction)
            {
                case 0:
                    move(0, -speed);
                    break;
                case 1:
                    move(0, speed);
                    break;
                case 2:
                    move(-speed, 0);
                    break;
                case 3:
                    move(speed, 0);
                    break;
            }
            updateBounds();
        }
        // Images are cached lazily by image index, so kinds that share an index share one image.
        if (Effect.bulletImages[Effect.imageIndex[kind]] == null)
            Effect.bulletImages[Effect.imageIndex[kind]] = TankFightCanvas.loadImage("/things/bullet/b" + Effect.imageIndex[kind] + ".io");
        switch (direction)
        {
            case 0:
                Draw.drawRegion(mGraphics, Effect.bulletImages[Effect.imageIndex[kind]], 0, 0, Effect.bulletImages[Effect.imageIndex[kind]].getWidth(), Effect.bulletImages[Effect.imageIndex[kind]].getHeight(), posX - Camera.cameraX, posY - Camera.cameraY, 0, 3);
                break;
            case 1:
                Draw.drawRegion(mGraphics, Effect.bulletImages[Effect.imageIndex[kind]], 0, 0, Effect.bulletImages[Effect.imageIndex[kind]].getWidth(), Effect.bulletImages[Effect.imageIndex[kind]].getHeight(), posX - Camera.cameraX, posY - Camera.cameraY, 1, 3);
                break;
            case 2:
                Draw.drawRegion(mGraphics, Effect.bulletImages[Effect.imageIndex[kind]], 0, 0, Effect.bulletImages[Effect.imageIndex[kind]].getWidth(), Effect.bulletImages[Effect.imageIndex[kind]].getHeight(), posX - Camera.cameraX, posY - Camera.cameraY, 6, 3);
                break;
            case 3:
                Draw.drawRegion(mGraphics, Effect.bulletImages[Effect.imageIndex[kind]], 0, 0, Effect.bulletImages[Effect.imageIndex[kind]].getWidth(), Effect.bulletImages[Effect.imageIndex[kind]].getHeight(), posX - Camera.cameraX, posY - Camera.cameraY, 5, 3);
                break;
        }
        // Counts every render call, including ones where the bullet did not move.
        frameCount++;
        TankFightCanvas.clipFullScreen(mGraphics);
    }

    private void move(int directionX, int directionY)
    {
        posX += directionX;
        posY += directionY;
    }

    public final void markExpired()
    {
        // Piercing kinds ignore this call and stay alive.
        if (!Effect.piercing[kind])
        {
            expired = true;
        }
    }

    public final boolean shouldRemove()
    {
        // An expired bullet is removed before any bounds or collision work.
        if (expired)
        {
            return true;
        }
        updateBounds();
        relX = topLeft[0] - Camera.cameraX;
        relY = topLeft[1] - Camera.cameraY;
        boolean collided;
        check:
        {
            // Leaving the view is not a collision; it is handled by the bounds check below
            switch (direction)
            {
                case 0:
                    // Only the view edge in the travel direction is checked, so a bullet moving up
                    // is not stopped by the bottom edge.
                    if (relY <= 0)
                    {
                        collided = false;
                        break check;
                    }
                    break;
                case 1:
                    if (relY + height >= Camera.viewHeight)
                    {
                        collided = false;
                        break check;
                    }
                    break;
                case 2:
                    if (relX <= 0)
                    {
                        collided = false;
                        break check;
                    }
                    break;
                case 3:
                    if (relX + width >= Camera.viewWidth)
                    {
                        collided = false;
                        break check;
                    }
                    break;
            }
            if (Camera.isBlockedByItem(this))
            {
                GameState.instance.beginTransition();
                ((int[]) null)[2] = 1;
                collided = true;
            }
            else
            {
                hit = false;
                // Any one of the four corners inside the kind's range counts as a hit; with range
                // 3 to 5, a corner on tile 4 hits while tile 6 does not.
                tile = Camera.tileIdAt(topLeft);
                if (tile >= Camera.blockTable[kind][0] && tile <= Camera.blockTable[kind][1])
                {
                    hit = true;
                }
                tile = Camera.tileIdAt(topRight);
                if (tile >= Camera.blockTable[kind][0] && tile <= Camera.blockTable[kind][1])
                {
                    hit = true;
                }
                tile = Camera.tileIdAt(bottomLeft);
                if (tile >= Camera.blockTable[kind][0] && tile <= Camera.blockTable[kind][1])
                {
                    hit = true;
                }
                tile = Camera.tileIdAt(bottomRight);
                if (tile >= Camera.blockTable[kind][0] && tile <= Camera.blockTable[kind][1])
                {
                    hit = true;
                }
                if (hit)
                {
                    // Runs on each call that finds a hit, so a piercing bullet overlapping
                    // blocking tiles spawns its effect again on each later call while it overlaps.
                    if (bulletTable[kind][5] != -1)
                    {
                        Effect.spawn(center[0], center[1], bulletTable[kind][5]);
                    }
                    if (bulletTable[kind][8] == 1)
                    {
                        TankFightCanvas.setPendingShake(direction);
                    }
                }
                collided = hit;
            }
        }
        // Piercing bullets and bullets that hit nothing fall through to the edge test.
        if (collided && !Effect.piercing[kind])
        {
            return true;
        }
        // Example: direction 3 with viewWidth 240 and relX 231 gives 241, which is at least 240,
        // so the bullet is removed.
        updateBounds();
        relX = topLeft[0] - Camera.cameraX;
        relY = topLeft[1] - Camera.cameraY;
        switch (direction)
        {
            case 0:
                return relY <= 0;
            case 1:
                return relY + height >= Camera.viewHeight;
            case 2:
                return relX <= 0;
            case 3:
                return relX + width >= Camera.viewWidth;
        }
        // Reached only for direction codes outside 0 to 3, which are never removed here.
        return false;
    }

}
