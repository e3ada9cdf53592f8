import javax.microedition.lcdui.Graphics;

/**
 * Base for positioned actors; subclasses supply draw and getMenuWidth.
 */
public abstract class Entity extends SpriteActor {

    int posX;
    int posY;

    boolean active = false;

    int[] hitboxOffset = new int[2];
    int[] lastPos = new int[2];
    int[] velocity = new int[2];
    int[] startPos = new int[2];
    int[] endPos = new int[2];
    int[] pathMin = new int[2];
    int[] pathMax = new int[2];
    int[] bounds = new int[2];

    int health;

    boolean visible;

    int frameCount;

    boolean flipped;

    int timer;

    public byte spriteType;

    int animStep;
    int animDelay;
    int score;
    int zOrder;
    int ammo;
    int cooldown;

    abstract void draw(Graphics g);

    abstract void getMenuWidth(int val);

    /**
     * Returns the inherited y, not posY.
     */
    public final int getY() {
        return this.y;
    }

    /**
     * Returns the inherited x, not posX.
     */
    public final int getX() {
        return this.x;
    }
}
