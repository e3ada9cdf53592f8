/*
 * Models a destructible object anchored to the 24-pixel tile grid, whose per-stage numbers come
 * from two static short tables loaded from resources: altRuleTable for kind 1 and ruleTable for
 * the other kinds. The caller sets kind, then calls place after the tables are loaded; place fixes
 * the grid cell, world position, hit points and flip flags. Each frame, paint draws the object and
 * its bullets, advances its animation state, and calls update when the object is visible and on
 * screen. update tests hero effects and monster projectiles against the tile footprint and sends
 * hits through onHit. Destroying a kind 0 object rewrites tiles through paintTerrain, and rewards
 * can wait until the animation2 sequence finishes; kind 1 objects also probe four strips around
 * themselves for the hero and fire bullets from that side.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * x, y, stageIndex, mirrored, flippedY, animIndex, animation and animationEnded, used throughout,
 * are inherited from SpriteActor, as are setAnimation and drawAt.
 */
public final class Tower extends SpriteActor {
    /**
     * Static picture that paint draws only when active is false, anchored at its bottom-left
     * corner.
     */
    public Image image;
    /**
     * When false, paint only draws image and never calls update, so hit tests and firing are
     * skipped.
     */
    public boolean active;
    /**
     * place maps it to flip flags: 0 none, 1 mirrored, 2 flipped vertically, 3 both. An inactive
     * object also uses it as an index into Camera.transforms.
     */
    public short orientation;
    /**
     * Value 1 reads altRuleTable and can fire bullets; any other value reads ruleTable, and 0 also
     * rewrites terrain when destroyed.
     */
    public short kind;
    /**
     * Grid cell in 24-pixel tiles; row is the bottom tile row of the footprint, which extends
     * upward from it.
     */
    private int row;
    private int col;
    /**
     * Bullets fired by this object: paint draws them, update moves them, and they are cleared when
     * a kind 1 object is destroyed.
     */
    private Vector particles;
    /**
     * height and width serve only paint's on-screen test.
     */
    public int height;
    public int width;
    private boolean visible;
    private boolean onScreen;
    /**
     * Frame images and sequence of the destruction animation that plays while animating is true.
     */
    public Image[] frames;
    public Anim animation2;
    /**
     * Next entry of animation2.frames[0] to draw.
     */
    private int frameIndex2;
    /**
     * Remaining hit points, loaded by place from the stage row; update ignores hits once this
     * reaches 0.
     */
    private byte hp = 0;
    /**
     * Set when the player lands the killing blow on an object that has a destruction sequence. The
     * kill reward is then paid when the sequence ends rather than at once.
     */
    private boolean pendingDrop = false;
    /**
     * Counts update calls since the last hero probe and is compared with altRuleTable column 15.
     */
    private int timer = 0;
    /**
     * Thickness of the probe strips, copied from altRuleTable column 14 before each probe.
     */
    private short radius;
    /**
     * These eight points hold world coordinates (x, y) of box type 1 of animation 0. They are
     * refreshed before every probe.
     */
    private int[] topMid = new int[2];
    private int[] bottomMid = new int[2];
    private int[] leftMid = new int[2];
    private int[] rightMid = new int[2];
    private int[] topLeft = new int[2];
    private int[] topRight = new int[2];
    private int[] bottomLeft = new int[2];
    private int[] bottomRight = new int[2];
    /**
     * True while the animation2 sequence replaces the normal sprite drawing.
     */
    private boolean animating = false;
    /**
     * Per-stage rows indexed by stageIndex. Columns read: 0 and 1 pixel offsets, 2 footprint width
     * in tiles, 4 (-1 means no destruction sequence), 5 plus animIndex terrain tile, 9 hit points,
     * 10 per-hit score, 11 kill score, 12 heal, 13 nonzero lets non-player hits count, 15
     * footprint height, 16 terrain rows.
     */
    static short[][] ruleTable;
    /**
     * Columns read: 0 and 1 offsets, 3 hit points, 4 per-hit score, 5 kill score, 6 footprint
     * width, 8 footprint height, 9 terrain rows, 11 nonzero enables probing, 12 passed to
     * Monster.handleProjectile, 14 probe radius, 15 probe interval, 16 bullet argument.
     */
    static short[][] altRuleTable;
    /**
     * Cleared when update starts an attack animation and set again by paint once that attack's
     * bullets are spawned, so each attack spawns a single volley.
     */
    private boolean canSpawn = true;

    /**
     * Stage, position and hit points stay unset until place runs, and place reads kind, so kind
     * must be assigned first.
     */
    public Tower(boolean active) {
        visible = true;
        onScreen = true;
        this.active = active;
        particles = new Vector();
    }

    public final void place(short stage, short mode, int px, int py) {
        stageIndex = stage;

        // Hit points come from the table that matches kind; the byte cast keeps only the low eight
        // bits.
        if ((kind == 1)) {
            hp = (byte) altRuleTable[stageIndex][3];
        } else {
            hp = (byte) ruleTable[stageIndex][9];
        }

        orientation = mode;
        switch (orientation) {
            case 0:
                mirrored = false;
                flippedY = false;
                break;
            case 1:
                mirrored = true;
                flippedY = false;
                break;
            case 2:
                mirrored = false;
                flippedY = true;
                break;
            case 3:
                mirrored = true;
                flippedY = true;
                break;
            default:
                break;
        }


        // Trace: px 30 and py 60 give row (60-12)/24 = 2 and col (30+12)/24 = 1, so x is 24 plus
        // column 0 and y is 72, the bottom edge of row 2, plus column 1.
        if ((kind == 1)) {
            row = (py - 12) / 24;
            col = (px + 12) / 24;
            x = col * 24 + altRuleTable[stageIndex][0];
            y = (row + 1) * 24 + altRuleTable[stageIndex][1];
        } else {
            row = (py - 12) / 24;
            col = (px + 12) / 24;
            x = col * 24 + ruleTable[stageIndex][0];
            y = (row + 1) * 24 + ruleTable[stageIndex][1];
        }


    }

    /**
     * Stamps the destroyed footprint into tile layer 2, with rows counted upward from row; it does
     * nothing for inactive objects.
     */
    public final void paintTerrain() {
        if (!active) {
            return;
        }

        if ((kind == (byte) 1)) {
            // Kind 1 fills altRuleTable column 9 rows by column 6 columns with tile 10, and checks
            // each column against the length of that row's id array.
            for (byte rowStep = 0; rowStep < altRuleTable[stageIndex][9]; rowStep++) {
                for (byte colStep = 0; colStep < altRuleTable[stageIndex][6]; colStep++) {
                    if (col + colStep < Camera.layers[2].ids[row - rowStep].length) {
                        Camera.layers[2].ids[row - rowStep][col + colStep] = 10;
                    }
                }
            }
        } else {
            // Other kinds fill ruleTable column 16 rows by column 2 columns, and skip cells that
            // fall outside the map on any side.
            for (byte rowStep = 0; rowStep < ruleTable[stageIndex][16]; rowStep++) {
                for (byte colStep = 0; colStep < ruleTable[stageIndex][2]; colStep++) {

                    // The tile depends on the current animation: onHit calls setAnimation(2)
                    // before this, so a destroyed kind 0 object writes column 7 (5 + 2).
                    short tile = ruleTable[stageIndex][5 + animIndex];
                    if (col + colStep < Camera.mapWidth && col + colStep >= 0 && row - rowStep >= 0 && row - rowStep < Camera.mapHeight) {
                        Camera.layers[2].ids[row - rowStep][col + colStep] = tile;
                    }
                }
            }

        }


    }

    /**
     * Called once per frame to draw the object, advance its animation state and drive update.
     */
    public final void paint(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        // Active objects of nonzero kind are tested with a box centred horizontally on x; the
        // others use x as the left edge. Both use y as the bottom edge.
        if (active && kind != 0) {
            onScreen = TankFightCanvas.overlaps(Camera.cameraX, Camera.cameraY, 240, 320, x - (width >> 1), y - height, width, height);
        } else {
            onScreen = TankFightCanvas.overlaps(Camera.cameraX, Camera.cameraY, 240, 320, x, y - height, width, height);
        }
        if (active) {

            TankFightCanvas.clipFullScreen(graphics);

            // Bullets are drawn before the sprite, and also when the object itself is off screen.
            if (particles.size() != 0) {
                for (int i1 = 0; i1 < particles.size(); ++i1) {
                    Bullet bullet;
                    (bullet = (Bullet) particles.elementAt(i1)).render(graphics);
                }
            }

            Graphics g2 = graphics;
            Tower tower2 = this;
            if (onScreen && tower2.visible) {
                // While animating, animation2 shows one frame per paint call in place of the
                // normal sprite.
                if (tower2.animating) {
                    int dx = tower2.x - Camera.cameraX;
                    int dy = tower2.y - Camera.cameraY;


                    int dx2 = dx;
                    Graphics g3 = g2;
                    Tower tower3 = tower2;
                    // Once the sequence runs past its last frame it stops. A deferred player kill
                    // then pays ruleTable columns 11 (score) and 12 (heal), as the immediate path
                    // in onHit does.
                    if (tower2.frameIndex2 >= tower3.animation2.frames[0].length) {
                        tower3.frameIndex2 = 0;
                        tower3.animating = false;
                        if (tower3.pendingDrop) {
                            if (ruleTable[tower3.stageIndex][11] != 0) {
                                GameState.instance.addScoreEffect(tower3.x, tower3.y, ruleTable[tower3.stageIndex][11]);
                            }

                            if (ruleTable[tower3.stageIndex][12] != 0) {
                                GameState.instance.addHealEffect(GameState.hero, ruleTable[tower3.stageIndex][12]);
                            }

                            tower3.pendingDrop = false;
                        }
                    } else {
                        Anim.draw(g3, tower3.frames, tower3.animation2, tower3.animation2.frames[0][tower3.frameIndex2], dx2, dy, false, false);
                    }

                    tower2.frameIndex2++;
                } else {
                    tower2.drawAt(g2, tower2.x - Camera.cameraX, tower2.y - Camera.cameraY);
                }

                Tower tower3 = tower2;
                // Kind 1 states: hit animation 1 returns to idle 0 when it ends, and attack
                // animations 3 to 6, which update picks as side + 3, spawn bullets once and return
                // to 0 when they end.
                if (tower2.kind == 1) {
                    if (tower3.animIndex == 1 && tower3.animationEnded) {
                        tower3.setAnimation(0);
                    }

                    if (tower3.animIndex == 3) {
                        if (!tower3.canSpawn) {
                            tower3.canSpawn = true;
                            // Bullets come from frame 0 boxes whose type equals the animation
                            // index, each at its box centre. For example, box (100, 40, 10, 6)
                            // gives a bullet at (105, 43), with direction 0, the top side, and
                            // altRuleTable column 16.
                            byte count = (byte) Anim.countBoxes(tower3.animation, tower3.animIndex, (byte) 0, (byte) 3);

                            for (byte index = 0; index < count; ++index) {
                                int[] is = new int[4];
                                Anim.getBox(tower3.animation, tower3.animIndex, (byte) 0, (byte) 3, index, tower3.x, tower3.y, tower3.mirrored, tower3.flippedY, is);
                                tower3.particles.addElement(new Bullet(is[0] + is[2] / 2, is[1] + is[3] / 2, 0, altRuleTable[tower3.stageIndex][16]));
                            }
                        }

                        if (tower3.animationEnded) {
                            tower3.setAnimation(0);
                        }
                    }

                    if (tower3.animIndex == 4) {
                        if (!tower3.canSpawn) {
                            tower3.canSpawn = true;
                            // Bottom-side attack: same spawning, with direction 1.
                            byte count = (byte) Anim.countBoxes(tower3.animation, tower3.animIndex, (byte) 0, (byte) 4);

                            for (byte index = 0; index < count; ++index) {
                                int[] is = new int[4];
                                Anim.getBox(tower3.animation, tower3.animIndex, (byte) 0, (byte) 4, index, tower3.x, tower3.y, tower3.mirrored, tower3.flippedY, is);
                                tower3.particles.addElement(new Bullet(is[0] + is[2] / 2, is[1] + is[3] / 2, 1, altRuleTable[tower3.stageIndex][16]));
                            }
                        }

                        if (tower3.animationEnded) {
                            tower3.setAnimation(0);
                        }
                    }

                    if (tower3.animIndex == 5) {
                        if (!tower3.canSpawn) {
                            tower3.canSpawn = true;
                            // Left-side attack: same spawning, with direction 2.
                            byte count = (byte) Anim.countBoxes(tower3.animation, tower3.animIndex, (byte) 0, (byte) 5);

                            for (byte index = 0; index < count; ++index) {
                                int[] is = new int[4];
                                Anim.getBox(tower3.animation, tower3.animIndex, (byte) 0, (byte) 5, index, tower3.x, tower3.y, tower3.mirrored, tower3.flippedY, is);
                                tower3.particles.addElement(new Bullet(is[0] + is[2] / 2, is[1] + is[3] / 2, 2, altRuleTable[tower3.stageIndex][16]));
                            }
                        }

                        if (tower3.animationEnded) {
                            tower3.setAnimation(0);
                        }
                    }

                    if (tower3.animIndex == 6) {
                        if (!tower3.canSpawn) {
                            tower3.canSpawn = true;
                            // Right-side attack: same spawning, with direction 3.
                            byte count = (byte) Anim.countBoxes(tower3.animation, tower3.animIndex, (byte) 0, (byte) 6);

                            for (byte index = 0; index < count; ++index) {
                                int[] is = new int[4];
                                Anim.getBox(tower3.animation, tower3.animIndex, (byte) 0, (byte) 6, index, tower3.x, tower3.y, tower3.mirrored, tower3.flippedY, is);
                                tower3.particles.addElement(new Bullet(is[0] + is[2] / 2, is[1] + is[3] / 2, 3, altRuleTable[tower3.stageIndex][16]));
                            }
                        }

                        if (tower3.animationEnded) {
                            tower3.setAnimation(0);
                        }
                    }
                } else {
                    // Other kinds only return from hit animation 1 to idle.
                    if (tower3.animIndex == 1 && tower3.animationEnded) {
                        tower3.setAnimation(0);
                    }
                }
            }

            // paint calls update only for active objects that are visible and on screen, so the
            // probe timer advances only then.
            if (visible && onScreen) {
                update();
                return;
            }
        } else if (visible && onScreen) {
            // Anchor 36 is Graphics.BOTTOM | Graphics.LEFT. orientation indexes Camera.transforms, so
            // it must lie within that array.
            Draw.drawImage(graphics, image, x - Camera.cameraX, y - Camera.cameraY, 36, Camera.transforms[orientation]);
        }
    }

    /**
     * Takes exactly one hit point per call. The only caller, onHit, runs from update only while hp
     * > 0, so hp does not drop below zero.
     */
    private void loseHitPoint(int amount) {
        hp--;
    }

    /**
     * Applies one hit. Kind 0 objects with ruleTable column 13 at zero ignore hits not made by the
     * player; every other case takes the hit.
     */
    private void onHit(boolean byPlayer) {
        if (kind != 0 || ruleTable[stageIndex][13] != 0 || byPlayer) {
            if (kind == 1) {
                // hp > 1 is tested before the decrement, so only non-fatal hits pay the per-hit
                // score. With hp 3, hits one and two pay column 4, and hit three pays kill score
                // column 5.
                if (hp > 1 && byPlayer && altRuleTable[stageIndex][4] != 0) {
                    GameState.instance.addScoreEffect(x, y, altRuleTable[stageIndex][4]);
                }

                loseHitPoint(1);
                if (hp > 0) {
                    setAnimation(1);
                } else {
                    setAnimation(2);
                    // Bullets still in flight are dropped so they are no longer drawn or moved.
                    particles.removeAllElements();
                    if (byPlayer && altRuleTable[stageIndex][5] != 0) {
                        GameState.instance.addScoreEffect(x, y, altRuleTable[stageIndex][5]);
                    }
                }
            } else {
                // Same per-hit rule as kind 1, using ruleTable column 10.
                if (byPlayer && hp > 1 && ruleTable[stageIndex][10] != 0) {
                    GameState.instance.addScoreEffect(x, y, ruleTable[stageIndex][10]);
                }

                loseHitPoint(1);
                if (hp > 0) {
                    setAnimation(1);
                } else {
                    // Animation 2 is set before paintTerrain because the tile it writes depends on
                    // animIndex.
                    setAnimation(2);
                    if (kind == 0) {
                        paintTerrain();
                    }

                    // A column 4 other than -1 means a destruction sequence plays. Rewards then
                    // wait for paint to finish animation2, and only player kills arm them.
                    if (ruleTable[stageIndex][4] != -1) {
                        if (byPlayer) {
                            pendingDrop = true;
                        }

                        animating = true;
                    } else {
                        // With no sequence, a player kill pays score and heal at once.
                        if (byPlayer && ruleTable[stageIndex][11] != 0) {
                            GameState.instance.addScoreEffect(x, y, ruleTable[stageIndex][11]);
                        }

                        if (byPlayer && ruleTable[stageIndex][12] != 0) {
                            GameState.instance.addHealEffect(GameState.hero, ruleTable[stageIndex][12]);
                        }
                    }

                    // objectDestroyed is set only for player kills.
                    if (byPlayer) {
                        GameState.objectDestroyed = true;
                    }
                }
            }

        }
    }

    /**
     * Runs collision and firing logic for one frame; the labelled block lets the firing part stop
     * early with break.
     */
    public final void update() {
        checks:
        {
            // Each live hero effect is tested against the tile footprint, not the sprite. For row
            // 5 and a height of 2 tiles, the top is (5-2+1)*24 = 96 and the height is 48, ending
            // at 144, the bottom of row 5.
            for (short effectIndex = 0; effectIndex < Hero.effects.size(); ++effectIndex) {
                Effect effect;
                (effect = (Effect) Hero.effects.elementAt(effectIndex)).updateCorners();
                if (!effect.expired) {
                    Effect hitEffect = effect;
                    Tower target = this;
                    boolean hit;
                    if (hp > 0) {
                        if (target.kind == 1) {
                            // Kind 1 takes the footprint width and height from altRuleTable
                            // columns 6 and 8; other kinds use ruleTable columns 2 and 15.
                            hit = TankFightCanvas.overlaps(hitEffect.corner[0], hitEffect.corner[1], Effect.width, Effect.height, target.col * 24, (target.row - altRuleTable[target.stageIndex][8] + 1) * 24, altRuleTable[target.stageIndex][6] * 24, altRuleTable[target.stageIndex][8] * 24);
                        } else {
                            hit = TankFightCanvas.overlaps(hitEffect.corner[0], hitEffect.corner[1], Effect.width, Effect.height, target.col * 24, (target.row - ruleTable[target.stageIndex][15] + 1) * 24, ruleTable[target.stageIndex][2] * 24, ruleTable[target.stageIndex][15] * 24);
                        }
                    } else {
                        hit = false;
                    }

                    if (hit) {
                        onHit(true);
                        // If bulletTable column 5 is not -1, it names an Effect spawned at the
                        // impact centre; column 8 equal to 1 requests a screen shake in the
                        // effect's direction.
                        if (Bullet.bulletTable[effect.kind][5] != -1) {
                            Effect.spawn(effect.center[0], effect.center[1], Bullet.bulletTable[effect.kind][5]);
                        }

                        if (Bullet.bulletTable[effect.kind][8] == 1) {
                            TankFightCanvas.setPendingShake(effect.direction);
                        }

                        effect.expireIfBlocked();
                    }
                }
            }

            // Every monster's projectiles get the same test, using center with Bullet.width and
            // Bullet.height; a hit always expires the projectile.
            for (byte monsterIndex = 0; monsterIndex < GameState.units.length; ++monsterIndex) {
                for (int i = 0; i < GameState.units[monsterIndex].projectiles.size(); ++i) {
                    Bullet projectile;
                    (projectile = (Bullet) GameState.units[monsterIndex].projectiles.elementAt(i)).updateBounds();
                    if (!projectile.expired) {
                        Bullet hitBullet = projectile;
                        Tower target = this;
                        boolean hit;
                        if (target.hp > 0) {
                            if (target.kind == 1) {
                                hit = TankFightCanvas.overlaps(hitBullet.center[0], hitBullet.center[1], Bullet.width, Bullet.height, target.col * 24, (target.row - altRuleTable[target.stageIndex][8] + 1) * 24, altRuleTable[target.stageIndex][6] * 24, altRuleTable[target.stageIndex][8] * 24);
                            } else {
                                hit = TankFightCanvas.overlaps(hitBullet.center[0], hitBullet.center[1], Bullet.width, Bullet.height, target.col * 24, (target.row - ruleTable[target.stageIndex][15] + 1) * 24, ruleTable[target.stageIndex][2] * 24, ruleTable[target.stageIndex][15] * 24);
                            }
                        } else {
                            hit = false;
                        }

                        if (hit) {
                            // Monster projectiles count as not caused by the player, so they never
                            // arm pendingDrop or set objectDestroyed.
                            onHit(false);
                            if (Bullet.bulletTable[projectile.kind][5] != -1) {
                                Effect.spawn(projectile.center[0], projectile.center[1], Bullet.bulletTable[projectile.kind][5]);
                            }

                            if (Bullet.bulletTable[projectile.kind][8] == 1) {
                                TankFightCanvas.setPendingShake(projectile.direction);
                            }

                            projectile.markExpired();
                        }
                    }
                }
            }

            Tower tower = this;
            // Firing logic runs for any nonzero kind whose altRuleTable column 11 is nonzero,
            // while hp > 0.
            if (kind != 0 && altRuleTable[tower.stageIndex][11] != 0 && tower.hp > 0) {

                Tower tower1 = tower;
                if (tower.particles.size() != 0) {


                    // Removing an element shifts later ones down, so i is stepped back to avoid
                    // skipping the next bullet.
                    for (int i = 0; i < tower1.particles.size(); ++i) {
                        Bullet bullet;
                        Monster.handleProjectile(bullet = (Bullet) tower1.particles.elementAt(i), altRuleTable[tower1.stageIndex][12]);
                        if (bullet.shouldRemove()) {
                            tower1.particles.removeElement(bullet);
                            --i;
                        }
                    }
                }

                // Probes run once every altRuleTable column 15 calls. With 30, calls 1 to 29 break
                // out, and call 30 resets timer and probes whether or not the hero is found.
                tower.timer++;
                if (tower.timer < altRuleTable[tower.stageIndex][15]) {
                    break checks;
                }

                tower.timer = 0;
                Tower tower2 = tower;

                byte hitSide;
                Tower frameOwner = tower2;

                int[] box = new int[4];
                frameOwner = tower;

                boolean touching;
                // Box type 1 of frame 0 of animation 0, without flips, gives the body whose
                // corners bound the probe strips.
                Anim.getBox(frameOwner.animation, 0, (byte) 0, (byte) 1, (byte) 0, frameOwner.x, frameOwner.y, false, false, box);
                frameOwner.topLeft[0] = box[0];
                frameOwner.topLeft[1] = box[1];
                frameOwner.topRight[0] = box[0] + box[2];
                frameOwner.topRight[1] = frameOwner.topLeft[1];
                frameOwner.bottomLeft[0] = frameOwner.topLeft[0];
                frameOwner.bottomLeft[1] = frameOwner.topLeft[1] + box[3];
                frameOwner.bottomRight[0] = frameOwner.topRight[0];
                frameOwner.bottomRight[1] = frameOwner.topRight[1] + box[3];
                frameOwner.topMid[0] = box[0] + box[2] / 2;
                frameOwner.topMid[1] = frameOwner.topLeft[1];
                frameOwner.bottomMid[0] = frameOwner.topMid[0];
                frameOwner.bottomMid[1] = frameOwner.bottomLeft[1];
                frameOwner.leftMid[0] = frameOwner.topLeft[0];
                frameOwner.leftMid[1] = box[1] + box[3] / 2;
                frameOwner.rightMid[0] = frameOwner.topRight[0];
                frameOwner.rightMid[1] = frameOwner.leftMid[1];
                tower2.radius = altRuleTable[tower2.stageIndex][14];
                box = new int[4];

                // probe a strip of width radius on each side (0..3) for the hero
                byte foundSide;
                // Example: radius 48 and box (100, 200, 40, 30) give side 0 (100, 152, 40, 48),
                // side 1 (100, 230, 40, 48), side 2 (52, 200, 48, 30) and side 3 (140, 200, 48,
                // 30).
                byte side = 0;
                while (true) {
                    if (side >= 4) {
                        hitSide = -1;
                        break;
                    }

                    Tower probe = tower2;
                    byte step = side;
                    // Side 0 is a strip of height radius just above the top edge, and side 1 a
                    // strip of the same height just below the bottom edge. Side 2 is a strip of
                    // width radius left of the box, side 3 one right of it. Sides are tried in
                    // order and the first that touches the hero wins.
                    if (side < 2) {
                        box[0] = probe.topLeft[0];
                    } else if (step == 2) {
                        box[0] = probe.topLeft[0] - probe.radius;
                    } else {
                        box[0] = probe.topRight[0];
                    }

                    if (step > 1) {
                        box[1] = probe.topLeft[1];
                    } else if (step == 0) {
                        box[1] = probe.topLeft[1] - probe.radius;
                    } else {
                        box[1] = probe.bottomLeft[1];
                    }


                    if (step < 2) {
                        box[2] = probe.topRight[0] - probe.topLeft[0];
                    } else {
                        box[2] = probe.radius;
                    }

                    if (step < 2) {
                        box[3] = probe.radius;
                    } else {
                        box[3] = probe.bottomLeft[1] - probe.topLeft[1];
                    }

                    // The hero's bounds are refreshed for each side; its box spans its topLeft,
                    // topRight and bottomLeft corners.
                    GameState.hero.updateBounds((byte) 0);
                    touching = TankFightCanvas.overlaps(box[0], box[1], box[2], box[3], GameState.hero.topLeft[0], GameState.hero.topLeft[1], GameState.hero.topRight[0] - GameState.hero.topLeft[0], ((Entity) GameState.hero).bottomLeft[1] - GameState.hero.topLeft[1]);
                    if (touching) {
                        hitSide = side;
                        break;
                    }

                    ++side;
                }

                foundSide = hitSide;
                // A hit picks attack animation side + 3 and clears canSpawn, so the next paint
                // spawns that side's bullets.
                if (hitSide != -1) {
                    tower.canSpawn = false;
                    tower.setAnimation(foundSide + 3);
                    return;
                }
            }

        }


    }

    // resource layout: row count, column count, then rows * columns shorts
    public static void loadRuleTable(String path) {
        // Shorts are read big-endian, as DataInputStream does, and each call replaces ruleTable
        // with a fresh array.
        try {
            // Lookup goes through Object's Class, so a relative path resolves against the
            // java.lang package. A missing resource yields null, and the first read then throws.
            InputStream input = new Object().getClass().getResourceAsStream(path);
            DataInputStream data;
            short rows = (data = new DataInputStream(input)).readShort();
            short columns = data.readShort();
            // ruleTable is reassigned before its cells are read, so a read failure leaves the new
            // table with zeros in unread cells; any exception is swallowed.
            ruleTable = new short[rows][columns];

            for (int r = 0; r < rows; ++r) {
                for (int c = 0; c < columns; ++c) {
                    ruleTable[r][c] = data.readShort();
                }
            }

            data.close();
            input.close();
            return;
        } catch (Exception ignored) {
        }


    }

    /**
     * Uses the same format and failure behaviour as loadRuleTable, but fills altRuleTable.
     */
    public static void loadAltRuleTable(String path) {
        try {
            InputStream input = new Object().getClass().getResourceAsStream(path);
            DataInputStream data;
            short rows = (data = new DataInputStream(input)).readShort();
            short columns = data.readShort();
            altRuleTable = new short[rows][columns];

            for (int r = 0; r < rows; ++r) {
                for (int c = 0; c < columns; ++c) {
                    altRuleTable[r][c] = data.readShort();


                }
            }

            data.close();
            input.close();
            return;
        } catch (Exception ignored) {
        }


    }


}
