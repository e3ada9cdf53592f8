/*
 * Moves a sidekick sprite after the hero, scans four strips around it for monsters, and fires
 * effects while one is found. Each tick, update eases the sprite toward a spot beside the hero, or
 * onto the hero when stationary. Every few ticks it rescans the strips, sets the sequence to the
 * side that hit or to the hero's direction, and calls updateSequence to choose an animation. paint
 * draws the shadow, a flashing range arc and the sprite, and drawMessage shows queued text boxes.
 * These calls share thinkTimer, the sequence and hasTarget, so paint shows whatever state the last
 * update left.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Sidekick that trails the hero, turns toward the first monster found in one of four strips around
 * it, and fires effects from its current animation frame. Arrays indexed by getSidekickLevel() - 1
 * assume a level of 1 to 3.
 */
public final class FireTower extends SpriteActor {
    private Hero player;
    /**
     * When true the sprite chases the hero's own position, never scans for monsters, and always
     * uses animation 12.
     */
    boolean stationary = false;
    /**
     * Short side of each scan strip, per level; at level 1 the strip above is 10 pixels wide and
     * centred on x.
     */
    private short[] bodyWidths = new short[]{(short) 10, (short) 20, (short) 30};
    /**
     * update rescans once thinkTimer exceeds this, so a scan runs about every sixth tick while the
     * hero is not frozen and the game is not paused.
     */
    private short retargetDelay = (short) 5;
    /**
     * Minimum milliseconds between volleys, per level.
     */
    private short[] fireIntervals = new short[]{(short) 1600, (short) 1300, (short) 1000};
    /**
     * Long side of each scan strip, per level, and also the radius of the arc that paint flashes.
     */
    private short[] ranges = new short[]{(short) 150, (short) 170, (short) 190};
    /**
     * Effect type per sidekick level. Static, so it is shared by every instance.
     */
    private static int[] projectileTypes = new int[]{13, 14, 15};
    private short frameCounter = (short) 0;
    private int arcStart;
    /**
     * Arc width in degrees; paint centres it on arcAngles[sequence], so sequence 0 fills from 90 -
     * 30 = 60 to 120 degrees.
     */
    private short arcSpan = (short) 60;
    /**
     * Indexed by sequence; fillArc measures counterclockwise from three o'clock, so 90 points up,
     * -90 down, 180 left and 0 right, matching scan sides 0 to 3.
     */
    private short[] arcAngles = new short[]{(short) 90, (short) -90, (short) 180, (short) 0};
    private byte wobbleCounter = (byte) 0;
    /**
     * Sprite transform for the shadow image, indexed by sequence.
     */
    private int[] shadowTransforms = new int[]{3, 0, 5, 6};
    /**
     * Idle jitter per paint call; paint steps offsetIndex through all eight entries of this table
     * and offsetsY.
     */
    private byte[] offsetsX = new byte[]{(byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0};
    private byte[] offsetsY = new byte[]{(byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0};
    private byte offsetIndex = (byte) 0;
    private long lastFireTime;
    boolean moving = false;
    private byte thinkTimer = (byte) 0;
    private boolean hasTarget = false;
    /**
     * End point of the current glide, set by update together with moveSteps.
     */
    int[] targetPos = new int[2];
    /**
     * Ticks left in the glide; each tick covers 1/moveSteps of the remaining distance.
     */
    private int moveSteps = 0;

    FireTower(Hero hero) {
        this.player = hero;
        // Animation data and images load once into the shared fields, and later instances reuse
        // them.
        if (sharedAnimation == null) {
            sharedAnimation = Anim.load("/things/fire.ct");
            sharedImages = Anim.loadImages(sharedAnimation, "/things/fire.pkg", "f");
        }
        this.animation = sharedAnimation;
        this.images = sharedImages;
        // Starts on the spot beside the hero that update tracks, so no glide is needed at first.
        setX(getTargetPosition()[0]);
        setY(getTargetPosition()[1]);
    }

    public final void paint(Graphics g) {
        this.offsetIndex = (byte) (this.offsetIndex + 1);
        if (this.offsetIndex >= this.offsetsX.length) {
            this.offsetIndex = (byte) 0;
        }
        TankFightCanvas.clipFullScreen(g);
        this.frameCounter = (short) (this.frameCounter + 1);
        int sx = getX() - Camera.cameraX;
        int sy = getY() - Camera.cameraY;
        // The range arc flashes on frames 50 and 52 of a 52-frame cycle, after which frameCounter
        // resets to 0.
        if (this.frameCounter == (short) 50 || this.frameCounter == (short) 52) {
            this.arcStart = this.arcAngles[getSequence()] - (this.arcSpan / 2);
            g.setColor(15898262);
            // Bounding box of the circle has side 2 * range and is centred on the sprite; at level
            // 1 it is 300 by 300 at (sx - 150, sy - 150).
            g.fillArc(sx - this.ranges[this.player.getSidekickLevel() - 1], sy - this.ranges[this.player.getSidekickLevel() - 1], this.ranges[this.player.getSidekickLevel() - 1] << 1, this.ranges[this.player.getSidekickLevel() - 1] << 1, this.arcStart, this.arcSpan);
            if (this.frameCounter >= (short) 52) {
                this.frameCounter = (short) 0;
            }
        }
        // Cycles 0 to 100 so the byte never overflows; its parity swaps between the two shadow
        // images on every paint.
        this.wobbleCounter = (byte) (this.wobbleCounter + 1);
        if (this.wobbleCounter > 100) {
            this.wobbleCounter = (byte) 0;
        }
        // Shadow drop is the Manhattan distance to the hero, clamped to 25..80: a sidekick 10
        // pixels away gets 25 and one 100 pixels away gets 80.
        int drawAdjust = Draw.abs(this.player.x - this.x) + Draw.abs(this.player.y - this.y);
        if (drawAdjust < 25) {
            drawAdjust = 25;
        }
        if (drawAdjust > 80) {
            drawAdjust = 80;
        }
        Draw.drawRegion(g, TankFightCanvas.sidekickShadows[this.wobbleCounter % 2], 0, 0, TankFightCanvas.sidekickShadows[this.wobbleCounter % 2].getWidth(), TankFightCanvas.sidekickShadows[this.wobbleCounter % 2].getHeight(), (this.x - Camera.cameraX) + 18 + this.offsetsX[this.offsetIndex], (this.y - Camera.cameraY) + this.offsetsY[this.offsetIndex] + drawAdjust, this.shadowTransforms[getSequence()], 3);
        // Jitter offsets apply only while the sprite has no target and is not gliding.
        if (this.hasTarget || this.moving) {
            drawAt(g, sx, sy);
        } else {
            drawAt(g, sx + this.offsetsX[this.offsetIndex], sy + this.offsetsY[this.offsetIndex]);
        }
    }

    /**
     * Draws the sprite at its exact camera-relative position, without the jitter or shadow image
     * that paint adds.
     */
    public final void drawShadow(Graphics g) {
        TankFightCanvas.clipFullScreen(g);
        drawAt(g, getX() - Camera.cameraX, getY() - Camera.cameraY);
    }

    public final void update() {
        // Linear glide: with 60 pixels to go and 3 steps it moves 20, then 40/2 = 20, then 20/1 =
        // 20, and the zero-step tick snaps onto targetPos and ends the glide.
        if (this.moving) {
            if (this.moveSteps != 0) {
                setX(getX() + ((this.targetPos[0] - getX()) / this.moveSteps));
                setY(getY() + ((this.targetPos[1] - getY()) / this.moveSteps));
                this.moveSteps--;
            } else {
                setX(this.targetPos[0]);
                setY(this.targetPos[1]);
                this.moving = false;
            }
        }
        // Gap thresholds run from far to near, each paired with a speed bonus. The first threshold
        // the gap exceeds sets the speed, so a 45 pixel gap glides at hero speed + 1 and a 22
        // pixel gap at hero speed - 3. Within 20 pixels on both axes no glide starts.
        byte[] tol = new byte[]{(byte) 40, (byte) 35, (byte) 30, (byte) 25, (byte) 20};
        byte[] bonus = new byte[]{(byte) 1, (byte) 0, (byte) -1, (byte) -2, (byte) -3};
        int speed;
        this.thinkTimer = (byte) (this.thinkTimer + 1);
        // Follow logic runs only on even values of thinkTimer.
        if (this.thinkTimer % 2 == 0) {
            int pos;
            if (this.stationary) {
                int[] target = new int[]{this.player.x, this.player.y};
                // In stationary mode it chases the hero once it is more than 9 pixels off on
                // either axis, one step faster than the hero.
                if (Draw.abs(target[0] - getX()) > 9 || Draw.abs(target[1] - getY()) > 9) {
                    speed = this.player.speed + 1;
                    this.targetPos[0] = target[0];
                    this.targetPos[1] = target[1];
                    // Step count comes from the longer axis, so both axes arrive on the same tick.
                    if (Draw.abs(target[0] - getX()) > Draw.abs(target[1] - getY())) {
                        this.moveSteps = Draw.abs(target[0] - getX()) / speed;
                    } else {
                        this.moveSteps = Draw.abs(target[1] - getY()) / speed;
                    }
                    this.moving = true;
                }
            } else {
                int[] pos2 = getTargetPosition();
                pos = 0;
                while (pos < tol.length) {
                    if (Draw.abs(pos2[0] - getX()) > tol[pos] || Draw.abs(pos2[1] - getY()) > tol[pos]) {
                        speed = this.player.speed + bonus[pos];
                        this.targetPos[0] = pos2[0];
                        this.targetPos[1] = pos2[1];
                        if (Draw.abs(pos2[0] - getX()) > Draw.abs(pos2[1] - getY())) {
                            this.moveSteps = Draw.abs(pos2[0] - getX()) / speed;
                        } else {
                            this.moveSteps = Draw.abs(pos2[1] - getY()) / speed;
                        }
                        this.moving = true;
                        break;
                    } else {
                        pos++;
                    }
                }
            }
        }
        // Keeps the byte counter from overflowing while frozen or paused stops the rescan reset.
        if (this.thinkTimer > 100) {
            this.thinkTimer = (byte) 0;
        }
        // Resetting thinkTimer here also changes which later ticks count as even for the follow
        // logic.
        if (!this.player.frozen && !GameState.paused && this.thinkTimer > this.retargetDelay) {
            this.thinkTimer = (byte) 0;
            int pos = -1;
            if (!this.stationary) {
                // Sides are tried in order 0 up, 1 down, 2 left, 3 right. The first side that
                // overlaps any monster wins, so a monster above masks one to the left.
                for (byte side = (byte) 0; side < 4; side++) {
                    int[] hitbox = new int[4];
                    // hitbox is x, y, width, height. Sides 0 and 1 are body-wide vertical strips,
                    // range long, above or below the sprite; sides 2 and 3 are horizontal strips
                    // to the left or right. At level 1, side 0 is (x - 5, y - 150, 10, 150).
                    if (side < (byte) 2) {
                        hitbox[0] = this.x - (this.bodyWidths[this.player.getSidekickLevel() - 1] / 2);
                    } else {
                        if (side == (byte) 2) {
                            hitbox[0] = this.x - this.ranges[this.player.getSidekickLevel() - 1];
                        } else {
                            if (side == (byte) 3) {
                                hitbox[0] = this.x;
                            }
                        }
                    }
                    if (side > (byte) 1) {
                        hitbox[1] = this.y - (this.bodyWidths[this.player.getSidekickLevel() - 1] / 2);
                    } else {
                        if (side == 0) {
                            hitbox[1] = this.y - this.ranges[this.player.getSidekickLevel() - 1];
                        } else {
                            if (side == (byte) 1) {
                                hitbox[1] = this.y;
                            }
                        }
                    }
                    if (side < (byte) 2) {
                        hitbox[2] = this.bodyWidths[this.player.getSidekickLevel() - 1];
                    } else {
                        hitbox[2] = this.ranges[this.player.getSidekickLevel() - 1];
                    }
                    if (side < (byte) 2) {
                        hitbox[3] = this.ranges[this.player.getSidekickLevel() - 1];
                    } else {
                        hitbox[3] = this.bodyWidths[this.player.getSidekickLevel() - 1];
                    }
                    for (int j = 0; j < this.player.entities.size(); j++) {
                        Monster e = (Monster) this.player.entities.elementAt(j);
                        // Only visible, on-screen monsters count; updateBounds refreshes the
                        // corner points that form the monster rectangle before the overlap test.
                        if (!e.hidden && e.isOnScreen()) {
                            e.updateBounds((byte) 0);
                            if (TankFightCanvas.overlaps(hitbox[0], hitbox[1], hitbox[2], hitbox[3], e.topLeft[0], e.topLeft[1], e.topRight[0] - e.topLeft[0], e.bottomLeft[1] - e.topLeft[1])) {
                                pos = side;
                                break;
                            }
                        }
                    }
                    if (pos != -1) {
                        break;
                    }
                }
            }
            // With no hit, or when stationary, the sidekick turns with the hero; updateSequence
            // runs either way, so a change in hasTarget reaches the animation.
            if (((byte) pos) != -1) {
                if (getSequence() != ((byte) pos)) {
                    setSequence((byte) pos);
                }
                this.hasTarget = true;
            } else {
                this.hasTarget = false;
                if (getSequence() != this.player.direction) {
                    setSequence(this.player.direction);
                }
            }
            updateSequence();
        }
        if (!this.player.frozen && !GameState.paused) {
            // A volley needs a target, the level's interval since the last volley, and the current
            // animation to have finished.
            if (this.hasTarget && System.currentTimeMillis() - this.lastFireTime >= ((long) this.fireIntervals[this.player.getSidekickLevel() - 1]) && this.animationEnded) {
                this.lastFireTime = System.currentTimeMillis();
                // One effect is spawned for each box the animation data reports for the current
                // animation, at the centre of that box. A box (10, 20, 8, 6) gives an effect at
                // (14, 23) that heads along the current sequence.
                int boxCount = (byte) Anim.countBoxes(this.animation, this.animIndex, (byte) 0, (byte) 1);
                for (byte i = (byte) 0; i < boxCount; i = (byte) (i + 1)) {
                    int[] rect = new int[4];
                    Anim.getBox(this.animation, this.animIndex, (byte) 0, (byte) 1, i, this.x, this.y, this.mirrored, this.flippedY, rect);
                    Hero.effects.addElement(new Effect(rect[0] + (rect[2] / 2), rect[1] + (rect[3] / 2), getSequence(), projectileTypes[this.player.getSidekickLevel() - 1]));
                }
            }
        }
    }

    /**
     * Spot the sidekick trails to, offset from the hero by its direction: 30 below for 0, 70 above
     * for 1, 40 right for 2 and 40 left for 3. Any other direction gives the hero's own position.
     */
    private int[] getTargetPosition() {
        int dx = 0;
        int dy = 0;
        switch (this.player.direction) {
            case (byte) 0:
                dx = 0;
                dy = 30;
                break;
            case (byte) 1:
                dx = 0;
                dy = -70;
                break;
            case (byte) 2:
                dx = 40;
                dy = 0;
                break;
            case (byte) 3:
                dx = -40;
                dy = 0;
                break;
        }
        return new int[]{this.player.x + dx, this.player.y + dy};
    }

    /**
     * Maps sequence and state to an animation. Idle uses 0, 1 or 2, and stationary always uses 12.
     * Targeting uses three animations per level starting at 3, so level 2 on side 2 gives 5 + 1 *
     * 3 = 8. Sequence 3 reuses side 2's animation, mirrored horizontally.
     */
    public final void updateSequence() {
        int l = this.player.getSidekickLevel() - 1;
        if (this.stationary) {
            l = 2;
        }
        switch ((byte) getSequence()) {
            case (byte) 0:
                if (this.stationary) {
                    setAnimation(12);
                } else if (this.hasTarget) {
                    setAnimation(3 + (l * 3));
                } else {
                    setAnimation(0);
                }
                this.mirrored = false;
                this.flippedY = false;
                return;
            case (byte) 1:
                if (this.stationary) {
                    setAnimation(12);
                } else if (this.hasTarget) {
                    setAnimation(4 + (l * 3));
                } else {
                    setAnimation(1);
                }
                this.mirrored = false;
                this.flippedY = false;
                return;
            case (byte) 2:
                if (this.stationary) {
                    setAnimation(12);
                } else if (this.hasTarget) {
                    setAnimation(5 + (l * 3));
                } else {
                    setAnimation(2);
                }
                this.mirrored = false;
                this.flippedY = false;
                return;
            case 3:
                if (this.stationary) {
                    setAnimation(12);
                } else if (this.hasTarget) {
                    setAnimation(5 + (l * 3));
                } else {
                    setAnimation(2);
                }
                this.mirrored = true;
                this.flippedY = false;
                return;
            default:
                return;
        }
    }

    /**
     * Shows the first queued message in a box on the side of the sprite given by the sequence,
     * clamped to a 240 by 320 screen, and removes it after 30 calls unless locked.
     */
    public final void drawMessage(Graphics g) {
        if (this.messageLines.size() != 0) {
            this.messageTimer++;
            String[] activeMessage = (String[]) this.messageLines.elementAt(0);
            int msgBoxCenterX = 0;
            int msgBoxCenterY = 0;
            // Height is one font line per string plus 10 pixels of padding above and below, so two
            // lines at font height 16 give 52. Width is six widths of one wide glyph.
            int msgBoxTop = (activeMessage.length * TankFightCanvas.getFontHeight()) + (10 * 2);
            int msgBoxWidth = TankFightCanvas.getFontWidth("正") * 6;
            switch (getSequence()) {
                case 0:
                    msgBoxCenterX = this.x - Camera.cameraX;
                    msgBoxCenterY = this.y - Camera.cameraY + 20;
                    break;
                case 1:
                    msgBoxCenterX = this.x - Camera.cameraX;
                    msgBoxCenterY = (this.y - Camera.cameraY - 20) - msgBoxTop;
                    break;
                case 2:
                    msgBoxCenterX = this.x - Camera.cameraX + 20 + (msgBoxWidth / 2);
                    msgBoxCenterY = this.y - Camera.cameraY;
                    break;
                case 3:
                    msgBoxCenterX = (this.x - Camera.cameraX - 20) - (msgBoxWidth / 2);
                    msgBoxCenterY = this.y - Camera.cameraY;
                    break;
            }
            // The left clamp runs before the right clamp, so a box wider than 240 ends up aligned
            // to the right edge.
            if (msgBoxCenterX - (msgBoxWidth / 2) < 0) {
                msgBoxCenterX = msgBoxWidth / 2;
            }
            if (msgBoxCenterY < 0) {
                msgBoxCenterY = 0;
            }
            if (msgBoxCenterX + (msgBoxWidth / 2) > 240) {
                msgBoxCenterX = 240 - (msgBoxWidth / 2);
            }
            if (msgBoxCenterY + msgBoxTop > 320) {
                msgBoxCenterY = 320 - msgBoxTop;
            }
            g.setColor(0);
            g.drawRect(msgBoxCenterX - (msgBoxWidth / 2), msgBoxCenterY, msgBoxWidth, msgBoxTop);
            // The clip limits the full-screen fill to the inside of the border, and clipFullScreen
            // then restores the clip for the text.
            g.setClip(msgBoxCenterX - (msgBoxWidth / 2) + 1, msgBoxCenterY + 1, msgBoxWidth - 2, msgBoxTop - 2);
            g.setColor(8028512);
            g.fillRect(0, 0, 240, 320);
            TankFightCanvas.clipFullScreen(g);
            g.setColor(16777215);
            for (int i = 0; i <= activeMessage.length - 1; i++) {
                // Anchor 17 is TOP | HCENTER, so each line is centred on the box's x.
                g.drawString(activeMessage[i], msgBoxCenterX, msgBoxCenterY + 10 + (i * TankFightCanvas.getFontHeight()), 17);
            }
            // The message and its choice mask are removed together so both queues stay in step,
            // and input comes back on if it was waiting for this close.
            if (this.messageTimer > 30) {
                if (!this.locked) {
                    if (this.waitingForClose) {
                        GameState.inputEnabled = true;
                        this.waitingForClose = false;
                    }
                    this.messageLines.removeElementAt(0);
                    this.choiceMasks.removeElementAt(0);
                }
                this.messageTimer = 0;
            }
        }
    }
}
