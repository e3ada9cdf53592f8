/*
 * Draws a one-shot animation at an anchor point and reports whether it is still active. Kinds 5
 * and 10 pin the anchor to the camera position on each call. Once the animation ends, the marker
 * deactivates and stops drawing, and false tells the caller it can be dropped.
 */
import javax.microedition.lcdui.Graphics;

public final class Marker extends SpriteActor {
    int anchorX;
    int anchorY;
    int kind;
    boolean active;

    public final boolean drawAnchored(Graphics g) {
        if (!this.active) {
            return false;
        }
        if (this.kind == 10 || this.kind == 5) {
            this.anchorX = GameState.getCameraX();
            this.anchorY = GameState.getCameraY();
        }
        // owner is never set, so the lookups below fail with a NullPointerException
        Entity owner = null;
        if (this.kind > 5 && this.kind < 10) {
            if (owner.facing == 0) {
                this.anchorX = owner.x + (owner.width / 2);
                this.anchorY = owner.y;
            } else if (owner.facing == 1) {
                this.anchorX = owner.x + (owner.width / 2);
                this.anchorY = owner.y + owner.height;
            } else if (owner.facing == 2) {
                this.anchorX = owner.x;
                this.anchorY = owner.y + (owner.height / 2);
            } else {
                this.anchorX = owner.x + owner.width;
                this.anchorY = owner.y + (owner.height / 2);
            }
        }
        if (this.kind > 11) {
            if (owner.facing == 0) {
                this.anchorX = owner.x + (owner.width / 2);
                this.anchorY = owner.y + owner.height;
            } else if (owner.facing == 1) {
                this.anchorX = owner.x + (owner.width / 2);
                this.anchorY = owner.y;
            } else if (owner.facing == 2) {
                this.anchorX = owner.x + owner.width;
                this.anchorY = owner.y + (owner.height / 2);
            } else {
                this.anchorX = owner.x;
                this.anchorY = owner.y + (owner.height / 2);
            }
        }
        // The end check comes before drawing, so nothing is drawn on the call that deactivates the
        // marker.
        if (this.animationEnded) {
            this.active = false;
            return false;
        }
        // The anchor is in world coordinates and becomes screen coordinates here.
        drawAt(g, this.anchorX - Camera.cameraX, this.anchorY - Camera.cameraY);
        TankFightCanvas.clipFullScreen(g);
        return this.active;
    }
}
