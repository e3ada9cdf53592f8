/*
 * Holds the position, eight probe points, health, facing and timing fields shared by actors, and
 * leaves drawing and damage handling to subclasses. getX and getY return the x and y inherited
 * from SpriteActor, not posX and posY.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Base for positioned actors; subclasses supply draw and takeDamage.
 */
public abstract class Entity extends SpriteActor {

    int posX;
    int posY;

    boolean active = false;

    /**
     * Corner and edge-midpoint probe points, each an {x, y} pair.
     */
    int[] topLeft = new int[2];
    int[] topRight = new int[2];
    int[] bottomLeft = new int[2];
    int[] bottomRight = new int[2];
    int[] topMid = new int[2];
    int[] bottomMid = new int[2];
    int[] leftMid = new int[2];
    int[] rightMid = new int[2];

    int health;

    byte facing;
    byte direction;
    int width;
    int height;

    boolean visible;

    int frameCount;

    boolean dead;

    int timer;

    public byte spriteType;

    int animStep;
    int animDelay;
    int score;
    int zOrder;
    int ammo;
    int cooldown;

    abstract void draw(Graphics g);

    abstract void takeDamage(int val);

    public final int getY() {
        return this.y;
    }

    public final int getX() {
        return this.x;
    }
}
