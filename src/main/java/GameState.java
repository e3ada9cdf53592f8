/*
 * Runs one level of the tank game. startLevel loads the HUD images, resets the shared flags, loads
 * the map and builds the monsters. Each frame, update runs the level script and the sprites and
 * moves the camera, and tick handles play input, the upgrade menu and key prompts. render draws
 * the scene and HUD, and it also drives the power gauge, the clocks, kill counting, level
 * completion, the transitions and the dialog box. Most state is static and shared with
 * TankFightCanvas, Hero, Camera and the sprites. The value of phase decides which parts run: 0
 * plays the opening transition, 1 is play, 2 plays the exit transition and 3 shows the mission
 * result.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameState {

   
    /**
     * Camera for this level: it loads the map, gives the player tile and the monster cells, owns
     * the floor images and draws the map first in render.
     */
    Camera map;
   
    /**
     * The single hero. It is static so the static helpers and other classes can reach it without
     * an instance.
     */
    static Hero hero;
   
    /**
     * Set in the constructor to the most recent GameState. render goes through it to call
     * addHealEffect.
     */
    static GameState instance;
   
    private Image updateArrowImage;
   
    private Image moneyUpdateImage;
   
    private Image tipTopImage;
   
    static Image moneySignImage;
   
    static Image hpImage;
   
    private Image updateAskImage;
   
    private Image yesNoImage;
   
   
    /**
     * Static because the static drawDialogBar reads it. releaseImages sets it to null and
     * startLevel reloads it.
     */
    private static Image dialogBarImage;
   
    /**
     * Four vertical tank sign images, loaded from tankSignV_0 to tankSignV_3 and nulled one by one
     * in releaseImages.
     */
    private static Image[] tankSignVImages = new Image[4];
   
    /**
     * Four horizontal tank sign images, loaded from tankSignH_0 to tankSignH_3.
     */
    private static Image[] tankSignHImages = new Image[4];
   
    /**
     * One of the three four-image sign sets that setSigns can pick for the transition panel. Set 0
     * is shown at level start. The first two images of all three sets come from the same files.
     */
    private Image[] renImages;
   
    /**
     * Sign set 1, chosen by completeLevel.
     */
    private Image[] wanImages;
   
    /**
     * Sign set 2, chosen by beginTransition.
     */
    private Image[] shiImages;
    
    private Image timeSignImage;
  
    private Image moneyLackImage;
   
    private Image namePanelImage;
   
    private Image fivePanelImage;
   
    private Image fiveSJImage;
    
    private static Image softPanelImage;
   
    private static Image softPanelSJImage;
   
    /**
     * One Monster per monster cell of the map, built by initUnits. The minimap reads entries 0 to
     * spawnIndex - 1.
     */
    static Monster[] units;
   
    /**
     * SpriteEffects such as floating score and heal numbers. render draws them and then removes
     * those whose finished flag is set.
     */
    private static Vector effects = new Vector();
   
    /**
     * Live monsters. render removes each dead one after counting it as a kill, and renderSprites
     * draws those that remain.
     */
    static Vector sprites = new Vector();
    
    /**
     * Monsters passed to registerMonster, each held at most once. startLevel empties it.
     */
    private static Vector pendingList = new Vector();
    
    /**
     * Number of monsters initUnits has put into sprites. The completion check and the minimap loop
     * both use it as the monster count.
     */
    private int spawnIndex;
   
    /**
     * Row of Draw.levelStats for the current level. Level 0 turns on tutorialMode in startLevel.
     */
    static int levelIndex;
  
    static int money;
  
    public static boolean monstersHold;
   
    /**
     * Level step: 0 opening transition, 1 play, 2 exit transition, 3 mission result. update only
     * runs scripts and sprites in 1, and tick returns at once outside 1.
     */
    static byte phase ;
   
    /**
     * Upgrade menu mode: 0 browses rows, 1 asks to confirm a purchase, and 2 shows the
     * not-enough-money image for 8 ticks.
     */
    private byte menuMode;
   
    private Image bloodImage;
   
    private Image bloodFrameImage;
   
    private Image speedImage;
   
    private Image sunSelectImage;
   
    private Image sunCancelImage;
   
    private Image updateWordImage;
   
    Image selectedImageA;
   
    Image selectedImageB;
  
    private Image updateImgImage;
  
    private Image updateRecImage;
   
    private Image updateNameImage;
   
    private Image missionBarImage;
  
    private Image missionStarImage;
  
    private Image missionStar1Image;
  
    private Image missionBagImage;
    
    /**
     * Id of the next script trigger. A script starts when ops[0][1] equals it and it lies within
     * level columns 9 to 10. When a script ends, this becomes the first element of the script's
     * last op. completeLevel does nothing until it is -1.
     */
    private short triggerId;
   
    /**
     * True while currentScript is running. It blocks new trigger matching, hides the HUD outside
     * tutorial mode and stops the hero.
     */
    private static boolean scriptActive = false;
    
    /**
     * Gate for the script. While it is false, no new op runs. Dialog, waits, camera pans, key
     * prompts, the ending text and forced menu choices each clear it and set it again when they
     * finish.
     */
    static  boolean inputEnabled = true;
  
    /**
     * Script found by the trigger scan. Its pc field advances one op per frame.
     */
    private Script currentScript;
   
    /**
     * Frames left in an op 44 wait. tick counts it down both in and out of the menu, and reaching
     * zero sets inputEnabled again.
     */
    private short waitTicks;
    
    /**
     * Set by the pound-key skip. While it is set, ops are dropped until one with code 102.
     */
    private boolean scriptWait = false;
   
    /**
     * Event flag read and cleared by script condition 8.
     */
    static  boolean objectDestroyed = false;
   
    /**
     * Event flag read and cleared by script condition 7 with value -1.
     */
    static  boolean heroHit = false;
    
    /**
     * Entity the camera follows. It is the hero except while an op 6 pan targets a stage sprite.
     * The pan leaves it on that sprite, and startLevel resets it to the hero.
     */
    private static Entity camTarget;
  
    /**
     * -1 follows camTarget directly, and 0 pans toward it at cameraSpeed. tick returns at once
     * while it is not -1, so play input stops during a pan.
     */
    private static int cameraMode = -1;
    
    /**
     * Most pixels the camera moves per axis in one frame during a pan, taken from op 6.
     */
    private static int cameraSpeed;
    
    /**
     * When set, render covers the screen with TankFightCanvas.textLines until any key is pressed.
     */
    private static boolean showEnding = false;
    
    /**
     * Toggled by op 103. The pound-key skip and its on-screen icon work only while it is set.
     */
    private static boolean skipAllowed = true;
   
    /**
     * Upgrade row forced by op 97, or -1. While set, the menu stays on that row and most keys are
     * dropped.
     */
    private short selectedWeapon = -1;
    
    /**
     * Upgrade row forced by op 98, or -1. Buying from the menu clears it and restores script
     * input.
     */
    private short selectedItem = -1;
    
    /**
     * Set elsewhere when a monster dies. update uses it once to switch the other idle stage
     * sprites, then clears it.
     */
    static boolean monsterDied = false;
    
    /**
     * Speaker index for each dialog line. It chooses the portrait, the name and which side the
     * name panel is drawn on.
     */
    private byte[] lineSpeakers;
  
    /**
     * Dialog text, one array of rows per line, each row wrapped to 220 px.
     */
    private String dialogLines[][];
   
    private int lineIndex;
   
    /**
     * How far the speaker portrait has slid up, from 0 to 50 in steps of 10. The portrait is drawn
     * at y = 320 - textOffset - 31.
     */
    private int textOffset;
  
    /**
     * Index into bobOffsets. The dialog states and the skip icons all advance it, so the icons bob
     * faster while a dialog is open.
     */
    private int frameIndex;
   
    /**
     * Pixel offsets that make the soft-key arrows bob right and back over six frames.
     */
    static int[] bobOffsets = {0, 1, 2, 3, 2, 1};
   
    /**
     * Dialog step: 0 slides the box in, 1 pauses 5 frames, 2 slides the portrait in and types the
     * text, 3 slides the portrait out, 4 closes the dialog and restores input.
     */
    private byte textState;
    
    /**
     * Counts up by 10 to 91 while the box slides in. Both this and panelOffset must reach their
     * ends before state 1.
     */
    private int panelY;
    
    /**
     * Rises by 10 to 83. The box top is 83 - panelOffset + 249, so it starts at 332, below the
     * screen, and ends at dialogY.
     */
    private int panelOffset;
    
    /**
     * True while a dialog from op 0 is on screen. tick returns early while it is set, so the hero
     * cannot act.
     */
    private boolean dialogActive;
    
    /**
     * Set once the last line's last page has been shown. The next slide-out then ends in state 4.
     */
    private boolean dialogDone;
    
    /**
     * Top of the dialog box, 320 - 71 = 249. The marquee text starts 6 px below it.
     */
    private int dialogY = 249;
   
    /**
     * While set, the slide-out shows the previous line's speaker, because lineIndex has already
     * moved to the new line.
     */
    private boolean speakerChanged;
  
    /**
     * Height of each of 20 black stripes drawn every 16 px. 16 covers the full 320-px screen and 0
     * draws nothing.
     */
    private int fadeAlpha;
   
    /**
     * Set when a transition's fade to black is complete. fadeOut then uncovers the screen and
     * clears it.
     */
    boolean fadeDone;
    
    private Image[] currentSigns;
    
    private int[] signOffsets = new int[4];
    
    /**
     * Centre x of each of the four sign images, 34 px apart.
     */
    private int[] signXs = {52, 86, 120, 154};
    
    /**
     * Snapshot taken by completeLevel: score, normal kills, hero health and play ticks.
     */
    private int[] scores = new int[4];
  
    /**
     * Grows by the health of each dead monster, by addScoreEffect and by the time bonus in
     * completeLevel.
     */
    private int score;
   
    private int normalKills;
   
    private int specialKills;
   
    /**
     * Number of special monsters the level expects. It is reset to 0 at level start, and both
     * completion rules compare kills against it.
     */
    static int specialCount;
   
    private boolean missionAnimDone;
  
    private boolean missionSlideDone;
   
    /**
     * Bonus still to pay out, each tick worth 100 money. completeLevel sets it to score / 100 + 1.
     */
    private int bonusTicks;
   
    /**
     * General frame counter: the transition hold, the dialog pause, the menu's money notice and
     * the dialog open all reuse it.
     */
    private int animTick;
   
    /**
     * Transition step from 0 to 4. 4 means drawTransition has finished.
     */
    private int animState;
   
    /**
     * Top edge of the transition panel. The panel's height is 320 - 2 * screenY, so it stays
     * centred vertically.
     */
    private int screenY;
   
    private int typeOne = 1;
   
    private int typeTwo = 2;
  
    private int typeThree = 3;
  
    /**
     * Loaded the first time the mission result screen is drawn.
     */
    private Image completeImage = null;
   
    /**
     * Set when the exit transition has finished and the level screen has been shown.
     */
    boolean levelDone = false;
    
    private int lastRow = -1;
   
    /**
     * Health bar colours: above half of max health, above a quarter, and at or below a quarter.
     */
    private int[] healthColors = {0x30ff00, 0xfee300, 0xa30505};
  
    /**
     * Counts 1 to 5 at low health. On 3 the bar and dot are not drawn, so they blink one frame in
     * five.
     */
    private byte flashTick;
   
    /**
     * Frames since the last timed level damage or healing from level column 6.
     */
    private int autoTimer;
   
    /**
     * Shared gauge for the boots and shield, from 0 to 1000. Script condition 10 needs it at
     * exactly 1000.
     */
    int powerGauge;
   
    /**
     * Toggled by op 105. While set, or while menuKeyEnabled is set, the cancel icon is drawn.
     */
    private boolean showCancel = true;
  
    /**
     * Health shown by the HUD bar. It falls by hero.damageTaken per frame until it reaches the
     * real health. saveHealth sets it to the real health directly.
     */
    static int lastHealth;
   
    /**
     * Set when the real health is at or below zero, as detected in the HUD update.
     */
    public boolean gameOver;
  
    /**
     * Whole minutes of play, derived from playTicks at 10 ticks per second. completeLevel compares
     * it with level columns 0 to 2.
     */
    private int minutes;
  
    private int seconds;
  
    /**
     * Play frames counted while the game is not paused, the hero is not frozen and the menu is
     * closed.
     */
    private int playTicks = 0;
   
    /**
     * True while the upgrade menu is open. tick then handles only menu keys, and render draws the
     * menu.
     */
    static boolean menuOpen;
   
    /**
     * Minimap blink counter: the hero dot is blue for 15 frames, then green for one.
     */
    private int blinkTick;
   
    /**
     * Countdown in tenths of a second, started from level column 7 times 10.
     */
    private long timeLeft;
    
    private int timeSeconds;
    
    private int timeTenths;
    
    /**
     * Highlighted upgrade row, from 0 to Hero.counters.length - 1.
     */
    private int menuRow;
    
    /**
     * Current level of the row being drawn, used while drawing its pips.
     */
    private int upgradeLevel;
   
    /**
     * Levels chosen per upgrade row but not yet bought. Opening the menu, a purchase and op 104
     * each clear them.
     */
    private int[] pendingUpgrades = new int[7];
   
    /**
     * Total price of all pending levels. render works it out each frame, and tick reads it when
     * fire is pressed.
     */
    private int upgradeCost;
   
    /**
     * Stat value at the row's current level, drawn on the left.
     */
    private int statNow;
   
    /**
     * Stat value after the pending levels for the selected row, or the current value for the
     * others.
     */
    private int statNext;
   
    /**
     * Hint text for each upgrade row, wrapped to 180 px into hintText when a row is selected or
     * forced.
     */
    private String[] upgradeNames = {"\u5347\u7ea7\u53ef\u589e\u52a0\u4e3b\u89d2\u7684\u6297\u6253\u51fb\u80fd\u529b", "\u5347\u7ea7\u53ef\u589e\u52a0\u6b66\u5668\u7684\u5a01\u529b", "\u5347\u7ea7\u53ef\u52a0\u5feb\u5b50\u5f39\u7684\u4e0a\u819b\u901f\u5ea6", "\u5347\u7ea7\u53ef\u589e\u52a0\u6b66\u5668\u7684\u547d\u4e2d\u7387", "\u5347\u7ea7\u53ef\u5f00\u542f\u9ed1\u9e70\u6218\u673a\uff0c\u9ed1\u9e70\u6218\u673a\u53ef\u81ea\u7531\u653b\u51fb\u56db\u5468\u7684\u76ee\u6807", "\u9632\u5f39\u76fe\u724c\u53ef\u4ee5\u683c\u6321\u5b50\u5f39\uff081\u952e\u4f7f\u7528\uff09", "\u5347\u7ea7\u53ef\u5f00\u542f\u52a0\u901f\u978b\uff083\u952e\u4f7f\u7528\uff09"};
    
    private String[] hintText;
    
    /**
     * Digits that must be entered on consecutive updateCombo calls to set cheatUnlocked.
     */
    private static int[] comboPattern = {0, 1, 0, 1, 0, 1};
    
    /**
     * Position reached in comboPattern.
     */
    private static byte comboIndex = 0;
  
    /**
     * On only for level 0. Op 94 and the mission result both check it.
     */
    public static boolean tutorialMode = false;
    
    /**
     * While set, the open upgrade menu resets money to 999999 every frame.
     */
    public static boolean cheatUnlocked = false;
    
    /**
     * -1 means no prompt, -2 any key and -20 a hold. Any other value is the key code
     * pollAwaitedKey waits for.
     */
    private int awaitedKey = -1;
    
    /**
     * Set by the left soft key. It stops the power gauge, the timed level damage, the play clock
     * and the countdown.
     */
    public static boolean paused = false;
    
    /**
     * Cleared by op 88 and set by op 89. The right soft key can open or close the upgrade menu
     * only while it is set.
     */
    private static boolean menuKeyEnabled = true;
    
    /**
     * Toggled by op 101. It is reset to true at level start.
     */
    public static boolean gearEnabled = true;
    
    /**
     * Pages the current dialog line into rows. render types its current row one character at a
     * time, and advanceMarquee moves it to the next page.
     */
    private static TextPager marquee;

    /** Multiplies the damage monsters take by ten. */
    static boolean hardMode = false;

    /** Keeps the hero's health whatever hits it. */
    static boolean shieldActive = false;

    /**
     * Registers this as instance first, then builds the camera. It loads the enemy stat table
     * before making the hero and the dialog pager, both of which get this instance.
     */
    public GameState() {
        instance = this;
        map = new Camera();
        Monster.loadStats("/dat/enemy_0.dat");
        hero = new Hero(this, this.map);
        marquee = new TextPager(this);
    }

    /**
     * Prepares the current level. It resets script, dialog and camera state, loads the HUD images
     * and the shared animations, loads the map, places the hero and builds the monsters. It ends
     * in phase 0, so render plays the opening transition before play starts. Each setLoadProgress
     * call moves the loading bar one step.
     */
    public final void startLevel() {
        showEnding = false;
        menuOpen = false;
        this.showCancel = true;
        this.scriptWait = false;
        skipAllowed = true;
        scriptActive = false;
        inputEnabled = true;
        if (this.currentScript != null) {
            this.triggerId = (short) this.currentScript.ops[this.currentScript.ops.length - 1][0];
        } else {
            this.triggerId = -1;
        }
        this.dialogActive = false;
        camTarget = hero;
        cameraMode = -1;
        this.waitTicks = 0;
        // Drops any message or choice still pending on the previous level's stage sprites before
        // the map is reloaded.
        if (TankFightCanvas.instance.sprites != null) {
            for (byte off = 0; off < TankFightCanvas.instance.sprites.length; ++off) {
                if (TankFightCanvas.instance.sprites[off] != null) {
                    clearUnit(TankFightCanvas.instance.sprites[off]);
                }
            }
        }
        this.awaitedKey = -1;
        hero.frozen = false;
        menuKeyEnabled = true;
        TankFightCanvas.transitioning2 = false;
        monstersHold = false;
        gearEnabled = true;
        // The tutorial runs only on level 0.
        if (levelIndex == 0) {
            tutorialMode = true;
        } else {
            tutorialMode = false;
        }
        if (TankFightCanvas.instance.levelsImage != null) {
            TankFightCanvas.instance.levelsImage = null;
        }
        hero.init();
        paused = false;
        this.spawnIndex = 0;
        this.score = 0;
        this.normalKills = 0;
        this.bloodImage = TankFightCanvas.loadImage("/blood_new.io");
        this.bloodFrameImage = TankFightCanvas.loadImage("/bloodframe_new.io");
        TankFightCanvas.setLoadProgress(TankFightCanvas.loadStep++);
        TankFightCanvas.setLoadProgress(TankFightCanvas.loadStep++);
        this.speedImage = TankFightCanvas.loadImage("/speed_new.io");
        this.sunSelectImage = TankFightCanvas.loadImage("/ui2/sun_select.io");
        this.sunCancelImage = TankFightCanvas.loadImage("/ui2/sun_cancel.io");
        TankFightCanvas.setLoadProgress(TankFightCanvas.loadStep++);
        this.updateWordImage = TankFightCanvas.loadImage("/ui2/update_word.io");
        TankFightCanvas.setLoadProgress(TankFightCanvas.loadStep++);
        this.updateImgImage = TankFightCanvas.loadImage("/ui2/update_img.io");
        this.updateRecImage = TankFightCanvas.loadImage("/ui2/update_rec.io");
        TankFightCanvas.setLoadProgress(TankFightCanvas.loadStep++);
        this.updateNameImage = TankFightCanvas.loadImage("/ui2/update_name.io");
        TankFightCanvas.setLoadProgress(TankFightCanvas.loadStep++);
        TankFightCanvas.loadImage("/ui2/mission_complete_word.io");
        this.missionStarImage = TankFightCanvas.loadImage("/ui2/mission_complete_star.io");
        TankFightCanvas.setLoadProgress(TankFightCanvas.loadStep++);
        this.missionStar1Image = TankFightCanvas.loadImage("/ui2/mission_complete_star1.io");
        this.missionBagImage = TankFightCanvas.loadImage("/ui2/mission_complete_bag1.io");
        TankFightCanvas.setLoadProgress(TankFightCanvas.loadStep++);
        this.sunSelectImage = TankFightCanvas.loadImage("/ui2/sun_select.io");
        this.sunCancelImage = TankFightCanvas.loadImage("/ui2/sun_cancel.io");
        TankFightCanvas.setLoadProgress(TankFightCanvas.loadStep++);
        TankFightCanvas.shadowImage = TankFightCanvas.loadImage("/ui2/ying0.io");
        TankFightCanvas.sidekickShadows = new Image[2];
        TankFightCanvas.sidekickShadows[0] = TankFightCanvas.loadImage("/ui2/ying1.io");
        TankFightCanvas.setLoadProgress(TankFightCanvas.loadStep++);
        TankFightCanvas.sidekickShadows[1] = TankFightCanvas.loadImage("/ui2/ying2.io");
        TankFightCanvas.loadImage("/line.io");
        TankFightCanvas.setLoadProgress(TankFightCanvas.loadStep++);
        TankFightCanvas.setLoadProgress(TankFightCanvas.loadStep++);
        this.updateArrowImage = TankFightCanvas.loadImage("/ui2/updateJT.io");
        TankFightCanvas.setLoadProgress(TankFightCanvas.loadStep++);
        this.moneyUpdateImage = TankFightCanvas.loadImage("/updateMoney.io");
        this.tipTopImage = TankFightCanvas.loadImage("/tipTop.io");
        TankFightCanvas.setLoadProgress(TankFightCanvas.loadStep++);
        moneySignImage = TankFightCanvas.loadImage("/moneySign.io");
        hpImage = TankFightCanvas.loadImage("/ui2/xue.io");
        TankFightCanvas.setLoadProgress(TankFightCanvas.loadStep++);
        this.timeSignImage = TankFightCanvas.loadImage("/timeSign.io");
        this.updateAskImage = TankFightCanvas.loadImage("/updateAsk.io");
        TankFightCanvas.setLoadProgress(TankFightCanvas.loadStep++);
        this.yesNoImage = TankFightCanvas.loadImage("/ui/yesNo.io");
        this.moneyLackImage = TankFightCanvas.loadImage("/moneyLack.io");
        TankFightCanvas.setLoadProgress(TankFightCanvas.loadStep++);
        dialogBarImage = TankFightCanvas.loadImage("/dialogBar.io");
        this.namePanelImage = TankFightCanvas.loadImage("/namePanel.io");
        TankFightCanvas.setLoadProgress(TankFightCanvas.loadStep++);
        softPanelImage = TankFightCanvas.poundPanelImage;
        this.fivePanelImage = TankFightCanvas.loadImage("/fivePanel.io");
        TankFightCanvas.setLoadProgress(TankFightCanvas.loadStep++);
        TankFightCanvas.loadImage("/leftSoftPanel.io");
        TankFightCanvas.loadImage("/leftSoftSJ.io");
        TankFightCanvas.setLoadProgress(TankFightCanvas.loadStep++);
        this.fiveSJImage = TankFightCanvas.loadImage("/fiveSJ.io");
        softPanelSJImage = TankFightCanvas.poundImage;
        TankFightCanvas.setLoadProgress(TankFightCanvas.loadStep++);
        // Each set holds four images. The first two files are shared by all three sets, and only
        // the last two differ.
        this.renImages = new Image[]{TankFightCanvas.loadImage("/ren.io"), TankFightCanvas.loadImage("/wu.io"), TankFightCanvas.loadImage("/kai.io"), TankFightCanvas.loadImage("/shi1.io")};
        TankFightCanvas.setLoadProgress(TankFightCanvas.loadStep++);
        this.wanImages = new Image[]{TankFightCanvas.loadImage("/ren.io"), TankFightCanvas.loadImage("/wu.io"), TankFightCanvas.loadImage("/wan.io"), TankFightCanvas.loadImage("/cheng.io")};
        TankFightCanvas.setLoadProgress(TankFightCanvas.loadStep++);
        this.shiImages = new Image[]{TankFightCanvas.loadImage("/ren.io"), TankFightCanvas.loadImage("/wu.io"), TankFightCanvas.loadImage("/shi.io"), TankFightCanvas.loadImage("/bai.io")};
        TankFightCanvas.setLoadProgress(TankFightCanvas.loadStep++);
        // Builds the names tankSignH_0.io to tankSignH_3.io from the loop index.
        for (byte i = 0; i < tankSignHImages.length; ++i) {
            tankSignHImages[i] = TankFightCanvas.loadImage(new StringBuffer().append("/tankSignH_").append(i).append(".io").toString());
        }
        TankFightCanvas.setLoadProgress(TankFightCanvas.loadStep++);
        for (byte i = 0; i < tankSignVImages.length; ++i) {
            tankSignVImages[i] = TankFightCanvas.loadImage(new StringBuffer().append("/tankSignV_").append((int) i).append(".io").toString());
        }
        TankFightCanvas.setLoadProgress(TankFightCanvas.loadStep++);
        Camera.resetLayers();
        Effect.loadImages();
        TankFightCanvas.setLoadProgress(TankFightCanvas.loadStep++);
        Bullet.collectGarbage();
        TankFightCanvas.setLoadProgress(TankFightCanvas.loadStep++);
        // Animation slots 0, 3 and 4 are loaded only when empty. They stay loaded across levels
        // until releaseImages sets them to null.
        if (SpriteActor.animationsC[0] == null) {
            SpriteActor.animationsC[0] = Anim.load("/things/b/b0.ct");
            SpriteActor.imagesC[0] = Anim.loadImages(SpriteActor.animationsC[0], "/things/b/b0.pkg", "f");
        }
        if (SpriteActor.animationsC[3] == null) {
            SpriteActor.animationsC[3] = Anim.load("/things/b/b3.ct");
            SpriteActor.imagesC[3] = Anim.loadImages(SpriteActor.animationsC[3], "/things/b/b3.pkg", "f");
        }
        if (SpriteActor.animationsC[4] == null) {
            SpriteActor.animationsC[4] = Anim.load("/things/b/b4.ct");
            SpriteActor.imagesC[4] = Anim.loadImages(SpriteActor.animationsC[4], "/things/b/b4.pkg", "f");
        }
        System.gc();
        TankFightCanvas.setLoadProgress(TankFightCanvas.loadStep++);
        System.gc();
        this.specialKills = 0;
        specialCount = 0;
        // Both lists are emptied before loadLevel and initUnits, so no monster from the last level
        // stays and sprites holds only the new units.
        pendingList.removeAllElements();
        TankFightCanvas.setLoadProgress(TankFightCanvas.loadStep++);
        sprites.removeAllElements();
        TankFightCanvas.setLoadProgress(TankFightCanvas.loadStep++);
        this.map.loadLevel();
        TankFightCanvas.setLoadProgress(TankFightCanvas.loadStep++);
        // Puts the hero on the map's player tile before any monster is built.
        hero.enterLevel(this.map.getPlayerTile(), 1);
        hero.setAnimation((byte) 0);
        TankFightCanvas.setLoadProgress(TankFightCanvas.loadStep++);
        Camera.loadObjects();
        this.playTicks = 0;
        this.minutes = 0;
        this.seconds = 0;
        this.autoTimer = 0;
        this.dialogActive = false;
        // Depends on spawnIndex being 0, as set above, because initUnits reads units[spawnIndex]
        // as it counts up.
        this.initUnits();
        this.animTick = 0;
        this.animState = 0;
        // Starts the transition panel closed. With a corner height of 10, screenY is 150 and the
        // panel is 20 px tall.
        this.screenY = 160 - TankFightCanvas.instance.cornerImage.getHeight();
        // render plays the opening transition in phase 0 and switches to phase 1 once animState
        // reaches 4.
        phase = 0;
        System.out.println(new StringBuffer().append("nLoad * 100 / SCREEN_WIDTH) ").append(TankFightCanvas.loadStep * 100 / 240).toString());
        TankFightCanvas.setLoadProgress(TankFightCanvas.loadStep++);
        this.setSigns((byte) 0);
        TankFightCanvas.instance.resetLevelState();
        TankFightCanvas.clearKeyState();
        this.powerGauge = 0;
        hero.shieldUp = false;
        hero.bootsOn = false;
        hero.canFire = false;
        hero.canDodge = false;
        hero.frozen = false;
        hero.placeAtSpawn();
        // The first trigger the level waits for is level column 9, the bottom of the allowed
        // trigger range.
        this.triggerId = (short) Draw.levelStats[levelIndex][9];
        scriptActive = false;
        this.awaitedKey = -1;
        inputEnabled = true;
        menuKeyEnabled = true;
        // Resets every script so a script that ran before starts again from its first op.
        for (byte i = 0; i < Draw.scripts.length; ++i) {
            Draw.scripts[i].reset();
        }
        TankFightCanvas.inputEnabledBit = false;
        TankFightCanvas.transitioning2 = false;
        clearUnit(TankFightCanvas.instance.tankPanel);
        clearUnit(hero);
        heroHit = false;
        objectDestroyed = false;
        hero.ready = false;
        this.selectedWeapon = -1;
        monstersHold = false;
        gearEnabled = true;
        Hero.paused = false;
        hero.health = hero.getHealth();
        this.gameOver = false;
        cameraMode = -1;
        monsterDied = false;
        // In the tutorial, saved data is reloaded and money is then set to a fixed 119000.
        if (tutorialMode) {
            TankFightCanvas.loadSaveData();
            money = 119000;
        }
        camTarget = hero;
        // The countdown is used only when column 7 is nonzero. A value of 90 gives 900 tenths, and
        // render takes one tenth per unfrozen frame.
        if (Draw.levelStats[levelIndex][7] != 0) {
            this.timeLeft = Draw.levelStats[levelIndex][7] * 10;
        }
        TankFightCanvas.finishLoading(TankFightCanvas.loadStep++, true);
    }

    /**
     * Clears a sprite's pending message lines and choice masks, unlocks it, stops it waiting for a
     * close and zeroes its message timer. It is used on stage sprites, the tank panel and the
     * hero.
     */
    public static void clearUnit(SpriteActor unit) {
        unit.waitingForClose = false;
        unit.locked = false;
        unit.messageLines.removeAllElements();
        unit.choiceMasks.removeAllElements();
        unit.messageTimer = 0;
    }

    /**
     * Runs the level script in phase 1, first matching a script to triggerId and then running one
     * op per frame. It then updates every stage sprite and moves the camera, in every phase.
     * Camera follow uses camTarget, and a pan steps toward it at cameraSpeed.
     */
    public final void update() {
        int i;
        if (phase == 1) {
            // A new script is searched for only while none is running and triggerId is within
            // level columns 9 to 10.
            if (!scriptActive && this.triggerId >= Draw.levelStats[levelIndex][9] && this.triggerId <= Draw.levelStats[levelIndex][10]) {
                for (i = 0; i < Draw.scripts.length; ++i) {
                    // A script matches when the second element of its first op equals triggerId.
                    if (Draw.scripts[i].ops[0][1] != this.triggerId) continue;
                    boolean ready = true;
                    // A start value of 3 starts the script with no test. Otherwise ops[2][0]
                    // conditions are read from ops[3] onward, and any one true condition is
                    // enough. For example, 2 conditions means ops[3] and ops[4] are checked.
                    if (Draw.scripts[i].start != 3) {
                        boolean judge = false;
                        for (byte j = 0; (short) j < Draw.scripts[i].ops[2][0]; ++j) {
                            switch (Draw.scripts[i].ops[j + 3][0]) {
                                case 9: {
                                    // Condition 9 holds only with the menu closed and every
                                    // upgrade counter at its limit.
                                    if (menuOpen) break;
                                    boolean done = true;
                                    for (byte k = 0; k < Hero.counters.length; ++k) {
                                        if (Hero.counters[k] == Hero.limits[k]) continue;
                                        done = false;
                                    }
                                    if (!done) break;
                                    judge = true;
                                    break;
                                }
                                case 10: {
                                    // Condition 10 needs the gauge at exactly 1000, so it matches
                                    // only after render has clamped an overshoot.
                                    if (this.powerGauge != 1000) break;
                                    judge = true;
                                    break;
                                }
                                // Testing this condition clears objectDestroyed, so one destroyed object can
                                // start at most one script.
                                case 8: {
                                    if (objectDestroyed) {
                                        objectDestroyed = false;
                                        judge = true;
                                    }
                                    break;
                                }
                                // Condition 7 with -1 consumes heroHit. With -2 it is never
                                // true. A positive value is true when any stage sprite with that
                                // stageIndex is flipped.
                                case 7: {
                                    if (Draw.scripts[i].ops[j + 3][1] == -1) {
                                        if (heroHit) {
                                            heroHit = false;
                                            judge = true;
                                        }
                                        break;
                                    }
                                    if (Draw.scripts[i].ops[j + 3][1] == -2) {
                                        break;
                                    }
                                    if (Draw.scripts[i].ops[j + 3][1] <= 0) break;
                                    for (byte k = 0; k < TankFightCanvas.instance.sprites.length; ++k) {
                                        if (TankFightCanvas.instance.sprites[k].stageIndex != Draw.scripts[i].ops[j + 3][1] || !TankFightCanvas.instance.sprites[k].dead) {
                                            continue;
                                        }
                                        judge = true;
                                    }
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                        ready = judge;
                    }
                    if (!ready) continue;
                    // The loop does not stop at the first match, so if several scripts share the
                    // trigger and are ready, the last one in Draw.scripts becomes current.
                    this.currentScript = Draw.scripts[i];
                    scriptActive = true;
                }
            }
            // break scriptBlock leaves the whole block, so on the frame a script ends or an op is
            // being skipped, the pound-key skip below is not checked.
            scriptBlock:
            if (scriptActive) {
                if (inputEnabled) {
                    Script script = this.currentScript;
                    // The script takes one op per frame, and only while inputEnabled is true. An
                    // op that clears inputEnabled holds the script on the next op until something
                    // restores input: the dialog closing, a wait running out, the camera pan
                    // arriving, the expected key in pollAwaitedKey, or the ending text being
                    // dismissed.
                    int index = script.start + script.pc++;
                    // A first element of -100 marks the end of the script.
                    short[] op = script.ops[index][0] == -100 ? null : script.ops[index];
                    if (op == null) {
                        this.scriptWait = false;
                        scriptActive = false;
                        // The last op's first element becomes the next trigger. A value of -1 lets
                        // completeLevel proceed.
                        this.triggerId = (short) this.currentScript.ops[this.currentScript.ops.length - 1][0];
                        break scriptBlock;
                    }
                    // after a skip, every op up to the next 102 marker is dropped
                    if (this.scriptWait) {
                        if (op[1] != 102) {
                            break scriptBlock;
                        }
                        this.scriptWait = false;
                    }
                    // Without a skip in progress, a 102 marker op does nothing.
                    if (!this.scriptWait && op[1] == 102) {
                        break scriptBlock;
                    }
                    // Op 0 opens dialog op[2]. Every line is wrapped to 220 px, and the first line
                    // is paged into the marquee at dialogY + 6. Setting frozen freezes the
                    // power gauge, the timed damage, the play clock and the countdown in render
                    // until the dialog closes.
                    if (op[1] == 0) {
                        // Reuses i to hold the dialog index given by the op.
                        i = op[2];
                        this.dialogActive = true;
                        this.lineIndex = 0;
                        this.textOffset = 0;
                        this.frameIndex = 0;
                        this.textState = 0;
                        this.animTick = 0;
                        this.panelY = 0;
                        this.panelOffset = 0;
                        this.lineSpeakers = Draw.lineSpeakerTable[i];
                        this.dialogLines = null;
                        this.dialogDone = false;
                        this.dialogLines = new String[Draw.lineTextIndex[i].length][];
                        for (int j = 0; j < Draw.lineTextIndex[i].length; ++j) {
                            this.dialogLines[j] = TankFightCanvas.wrapText(Draw.texts[Draw.lineTextIndex[i][j]], 220);
                        }
                        marquee.initPages(5, this.dialogY + 6, 45, this.dialogLines[this.lineIndex]);
                        hero.frozen = true;
                        inputEnabled = false;
                    } else if (op[1] == 5) {
                        for (byte i10 = 0; i10 < TankFightCanvas.instance.sprites.length; ++i10) {
                            if (TankFightCanvas.instance.sprites[i10].stageIndex != op[2]) continue;
                            TankFightCanvas.instance.sprites[i10].spriteType = (byte) op[3];
                            TankFightCanvas.instance.sprites[i10].updateSequence();
                        }
                    } else if (op[1] == 6) {
                        if (op[3] == 2) {
                            for (byte i11 = 0; i11 < TankFightCanvas.instance.sprites.length; ++i11) {
                                if (TankFightCanvas.instance.sprites[i11].stageIndex != op[2]) continue;
                                camTarget = TankFightCanvas.instance.sprites[i11];
                                cameraSpeed = op[4];
                                cameraMode = 0;
                            }
                            inputEnabled = false;
                        }
                    } else if (op[1] == 39) {
                        showEnding = true;
                        TankFightCanvas.instance.textLines = TankFightCanvas.wrapText(Draw.texts[op[2]], 200);
                        inputEnabled = false;
                    } else if (op[1] == 44) {
                        this.waitTicks = (short) op[2];
                        inputEnabled = false;
                    } else if (op[1] == 82) {
                        for (byte i12 = 0; i12 < TankFightCanvas.instance.sprites.length; ++i12) {
                            if (TankFightCanvas.instance.sprites[i12].stageIndex != op[2] || TankFightCanvas.instance.sprites[i12].locked) continue;
                            TankFightCanvas.instance.sprites[i12].showMessage(op[3], true);
                            TankFightCanvas.instance.sprites[i12].waitingForClose = true;
                            TankFightCanvas.instance.sprites[i12].locked = false;
                            inputEnabled = false;
                        }
                    } else if (op[1] == 84) {
                        if (op[2] == -2) {
                            TankFightCanvas.instance.tankPanel.showMessage(op[3], true);
                            TankFightCanvas.instance.tankPanel.waitingForClose = false;
                            TankFightCanvas.instance.tankPanel.locked = true;
                        } else {
                            for (byte i13 = 0; i13 < TankFightCanvas.instance.sprites.length; ++i13) {
                                if (TankFightCanvas.instance.sprites[i13].stageIndex != op[2]) continue;
                                TankFightCanvas.instance.sprites[i13].showMessage(op[3], true);
                                TankFightCanvas.instance.sprites[i13].waitingForClose = false;
                                TankFightCanvas.instance.sprites[i13].locked = true;
                            }
                        }
                    } else if (op[1] == 83) {
                        this.awaitedKey = op[2];
                        inputEnabled = false;
                    } else if (op[1] == 85) {
                        hero.frozen = true;
                    } else if (op[1] == 86) {
                        hero.frozen = false;
                    } else if (op[1] == 87) {
                        if (op[2] == -2) {
                            clearUnit(TankFightCanvas.instance.tankPanel);
                        } else {
                            for (byte i14 = 0; i14 < TankFightCanvas.instance.sprites.length; ++i14) {
                                if (TankFightCanvas.instance.sprites[i14].stageIndex != op[2]) continue;
                                clearUnit(TankFightCanvas.instance.sprites[i14]);
                            }
                        }
                    } else if (op[1] == 88) {
                        menuKeyEnabled = false;
                    } else if (op[1] == 89) {
                        menuKeyEnabled = true;
                    } else if (op[1] == 90) {
                        if (op[2] == 0) {
                            TankFightCanvas.transitioning2 = true;
                        } else {
                            TankFightCanvas.transitioning2 = false;
                        }
                    } else if (op[1] == 91) {
                        TankFightCanvas.instance.showPointer(op[2], op[3], op[4], true);
                    } else if (op[1] == 92) {
                        this.awaitedKey = -20;
                    } else if (op[1] == 93) {
                        this.awaitedKey = -1;
                    } else if (op[1] == 94) {
                        for (byte i15 = 0; i15 < TankFightCanvas.instance.sprites.length; ++i15) {
                            if (TankFightCanvas.instance.sprites[i15].stageIndex != op[2]) continue;
                            if (op[3] > TankFightCanvas.instance.sprites[i15].animDelay) {
                                TankFightCanvas.instance.sprites[i15].animDelay = op[3];
                                continue;
                            }
                            if (op[3] >= TankFightCanvas.instance.sprites[i15].animDelay) continue;
                            if (tutorialMode) {
                                tutorialMode = false;
                                TankFightCanvas.instance.sprites[i15].takeDamage(TankFightCanvas.instance.sprites[i15].animDelay - op[3]);
                                tutorialMode = true;
                                continue;
                            }
                            TankFightCanvas.instance.sprites[i15].takeDamage(TankFightCanvas.instance.sprites[i15].animDelay - op[3]);
                        }
                    } else if (op[1] == 95) {
                        hero.ready = !hero.ready;
                    } else if (op[1] == 96) {
                        objectDestroyed = false;
                        heroHit = false;
                    } else if (op[1] == 97) {
                        this.selectedWeapon = (short) op[2];
                        this.hintText = TankFightCanvas.wrapText(this.upgradeNames[this.selectedWeapon], 180);
                        inputEnabled = false;
                    } else if (op[1] == 98) {
                        this.selectedItem = (short) op[2];
                        inputEnabled = false;
                    } else if (op[1] == 99) {
                        if (!menuOpen) {
                            this.openUpgradeMenu();
                        } else {
                            menuOpen = false;
                            if (TankFightCanvas.soundOn) {
                                TankFightCanvas.startMusic();
                            }
                        }
                    } else if (op[1] == 100) {
                        monstersHold = !monstersHold;
                    } else if (op[1] == 101) {
                        gearEnabled = !gearEnabled;
                    } else if (op[1] == 103) {
                        skipAllowed = !skipAllowed;
                    } else if (op[1] == 104) {
                        Hero.counters[op[2]] = Hero.limits[op[2]];
                        if (this.pendingUpgrades[0] != 0) {
                            hero.resetHealth();
                        }
                        for (byte j = 0; j < this.pendingUpgrades.length; ++j) {
                            this.pendingUpgrades[j] = 0;
                        }
                    } else if (op[1] == 105) {
                        this.showCancel = !this.showCancel;
                    }
                }
                // The pound key ends every block the script may be waiting on: waits, key prompts,
                // dialog, freeze and forced menu rows. scriptWait then drops ops up to the next
                // 102 marker.
                if (skipAllowed && TankFightCanvas.isPoundKey()) {
                    this.scriptWait = true;
                    inputEnabled = true;
                    this.waitTicks = 0;
                    this.awaitedKey = -1;
                    this.dialogActive = false;
                    hero.frozen = false;
                    if (this.selectedWeapon != -1) {
                        this.selectedWeapon = -1;
                    }
                    if (this.selectedItem != -1) {
                        this.selectedItem = -1;
                    }
                }
            }
            // When monsterDied is set, right after one sprite's update every other inactive sprite
            // with a nonzero stage switches state. Each uses timing column 4 of its own stage. The
            // flag is then cleared, so the chain fires once per setting.
            for (i = 0; i < TankFightCanvas.instance.sprites.length; ++i) {
                int j;
                TankFightCanvas.instance.sprites[i].update();
                if (!monsterDied) continue;
                for (j = 0; j < TankFightCanvas.instance.sprites.length; ++j) {
                    if (j == i || TankFightCanvas.instance.sprites[j].stageIndex == 0 || TankFightCanvas.instance.sprites[j].active) continue;
                    TankFightCanvas.instance.sprites[j].showChoice(Monster.timings[TankFightCanvas.instance.sprites[j].stageIndex][4], true, (byte) 4);
                }
                monsterDied = false;
            }
        }
        // In follow mode the view's top-left is 120 px left of and 147 px above the target. The
        // values go to Camera.setCamera unclamped.
        if (cameraMode == -1) {
            Camera.setCamera(camTarget.x - 120, camTarget.y - 147);
        } else if (cameraMode == 0) {
            boolean bl = false;
            boolean bl2 = false;
            int newX = camTarget.x - 120;
            int newY = camTarget.y - 147;
            if (newX < 0) {
                newX = 0;
            }
            if (newX > Camera.mapWidth * Camera.tileWidth - Camera.viewWidth) {
                newX = Camera.mapWidth * Camera.tileWidth - Camera.viewWidth;
            }
            if (newY < 0) {
                newY = 0;
            }
            if (newY > Camera.mapHeight * Camera.tileHeight - Camera.viewHeight) {
                newY = Camera.mapHeight * Camera.tileHeight - Camera.viewHeight;
            }
            int cx = Camera.cameraX;
            int cy = Camera.cameraY;
            // Each axis moves by at most cameraSpeed per frame and snaps on the last step. With cx
            // 100, target 40 and speed 25, it goes 75, 50, 40. The x flag is set only on a frame
            // that starts at the target, while the y flag is set on the snapping frame.
            if (cx > newX) {
                if (cx - newX > cameraSpeed) {
                    cx -= cameraSpeed;
                } else {
                    cx = newX;
                }
            } else if (cx < newX) {
                if (newX - Camera.cameraX > cameraSpeed) {
                    cx += cameraSpeed;
                } else {
                    cx = newX;
                }
            } else {
                bl = true;
            }
            if (cy > newY) {
                if (cy - newY > cameraSpeed) {
                    cy -= cameraSpeed;
                } else {
                    cy = newY;
                    bl2 = true;
                }
            } else if (cy < newY) {
                if (newY - cy > cameraSpeed) {
                    cy += cameraSpeed;
                } else {
                    cy = newY;
                    bl2 = true;
                }
            } else {
                bl2 = true;
            }
            // script input stays blocked until the pan has arrived
            inputEnabled = bl & bl2;
            // Back in follow mode, tick stops returning early and play input resumes.
            if (inputEnabled) {
                cameraMode = -1;
            }
            Camera.setCamera(cx, cy);
        }
    }

    public static int getCameraX() {
        // Adds half of the hero's posX to its x. Integer division truncates toward zero, so a posX
        // of -5 adds -2.
        return hero.x + hero.posX / 2;
    }

    public static int getCameraY() {
        // Same rule on the y axis with posY.
        return hero.y + hero.posY / 2;
    }

    /**
     * Builds one Monster per monster cell and adds each to sprites. spawnIndex ends at that count,
     * which the completion check and the minimap loop both use.
     */
    private void initUnits() {
        units = null;
        units = new Monster[this.map.monsterCells.length];
        for (int i = 0; i < units.length; ++i) {
            units[i] = new Monster(this.map.monsterCells[i % this.map.monsterCells.length]);
            units[i].loadAssets();
        }
        // Adds every unit to sprites in order and counts spawnIndex up to the number of cells.
        for (int i = 0; i < this.map.monsterCells.length; ++i) {
            Monster pt = units[this.spawnIndex];
            sprites.addElement(pt);
            ++this.spawnIndex;
        }
    }

    /**
     * Draws the bar with its bottom edge at yPos. Two plain copies sit from x 120 rightward. Two
     * drawRegion copies in mode 2 are anchored by their bottom-right corner at 120 and 120 -
     * width. With a width of 60 this covers 0 to 240.
     */
    private static void drawDialogBar(Graphics g, int yPos) {
        g.drawImage(dialogBarImage, 120, yPos, 36);
        g.drawImage(dialogBarImage, 120 + dialogBarImage.getWidth(), yPos, 36);
        Draw.drawRegion(g, dialogBarImage, 0, 0, dialogBarImage.getWidth(), dialogBarImage.getHeight(), 120, yPos, 2, 40);
        Draw.drawRegion(g, dialogBarImage, 0, 0, dialogBarImage.getWidth(), dialogBarImage.getHeight(), 120 - dialogBarImage.getWidth(), yPos, 2, 40);
    }

    /**
     * Uncovers the screen after a fade to black. Each call draws the stripes and shrinks them by 1
     * px. Once they reach 0 it clears fadeDone and returns true, which it also returns when no
     * fade is running. render calls it at its end every frame, and in phase 3 also before the
     * result panel, so there the stripes shrink by 2 per frame.
     */
    private boolean fadeOut(Graphics g) {
        if (!this.fadeDone) {
            return true;
        }
        TankFightCanvas.clipFullScreen(g);
        g.setColor(0);
        for (int i = 0; i < 20; ++i) {
            g.fillRect(0, i << 4, 240, this.fadeAlpha);
        }
        if (this.fadeAlpha == 0) {
            this.fadeDone = false;
            return true;
        }
        if (this.fadeAlpha > 0) {
            --this.fadeAlpha;
            if (this.fadeAlpha < 0) {
                this.fadeAlpha = 0;
            }
            return false;
        }
        return false;
    }

    /**
     * Drops the references to the level's HUD images, the SpriteActor animation and image sets,
     * the floor images, the layer 1 spawns and the object images so they can be collected. Because
     * the animation slots end up null, the next startLevel loads them again.
     */
    public final void releaseImages() {
        this.bloodImage = null;
        this.bloodFrameImage = null;
        this.speedImage = null;
        this.missionBarImage = null;
        this.updateArrowImage = null;
        this.moneyUpdateImage = null;
        this.tipTopImage = null;
        moneySignImage = null;
        this.timeSignImage = null;
        this.updateAskImage = null;
        this.yesNoImage = null;
        this.moneyLackImage = null;
        dialogBarImage = null;
        this.namePanelImage = null;
        softPanelImage = null;
        this.fivePanelImage = null;
        this.fiveSJImage = null;
        softPanelSJImage = null;
        this.renImages = null;
        this.wanImages = null;
        this.shiImages = null;
        if (tankSignVImages != null) {
            for (byte i = 0; i < tankSignVImages.length; ++i) {
                tankSignVImages[i] = null;
            }
        }
        if (tankSignHImages != null) {
            for (byte i = 0; i < tankSignHImages.length; ++i) {
                tankSignHImages[i] = null;
            }
        }
        for (byte i = 0; i < SpriteActor.imagesA.length; ++i) {
            if (SpriteActor.imagesA[i] != null) {
                for (byte j = 0; j < SpriteActor.imagesA[i].length; ++j) {
                    SpriteActor.imagesA[i][j] = null;
                }
            }
            SpriteActor.imagesA[i] = null;
        }
        for (byte i = 0; i < SpriteActor.animationsB.length; ++i) {
            if (SpriteActor.imagesB[i] != null) {
                for (byte j = 0; j < SpriteActor.imagesB[i].length; ++j) {
                    SpriteActor.imagesB[i][j] = null;
                }
            }
            SpriteActor.animationsB[i] = null;
        }
        for (byte i = 0; i < SpriteActor.animationsC.length; ++i) {
            if (SpriteActor.imagesC[i] != null) {
                for (byte j = 0; j < SpriteActor.imagesC[i].length; ++j) {
                    SpriteActor.imagesC[i][j] = null;
                }
            }
            SpriteActor.animationsC[i] = null;
        }
        if (SpriteActor.animationSets != null) {
            for (byte i = 0; i < SpriteActor.animationSets.length; ++i) {
                if (SpriteActor.imageSets[i] != null) {
                    for (byte j = 0; j < SpriteActor.imageSets[i].length; ++j) {
                        SpriteActor.imageSets[i][j] = null;
                    }
                }
                SpriteActor.animationSets[i] = null;
            }
        }
        if (this.map != null && this.map.floorImages != null) {
            for (byte i = 0; i < this.map.floorImages.length; ++i) {
                if (this.map.floorImages[i] == null) continue;
                this.map.floorImages[i] = null;
            }
        }
        if (Camera.layers != null) {
            if (Camera.layers[1].spawns != null) {
                for (int i = 0; i < Camera.layers[1].spawns.length; ++i) {
                    if (Camera.layers[1].spawns[i] == null) continue;
                    Camera.layers[1].spawns[i] = null;
                }
            }
        }
        for (int i = 0; i < Camera.objectImages.length; ++i) {
            if (Camera.objectImages[i] != null) {
                // Prints the index of each object image it clears.
                System.out.println(new StringBuffer().append("null==").append(i).toString());
                Camera.objectImages[i] = null;
            }
        }
    }

    /**
     * Chooses the sign set for the transition panel. A type other than 0 to 2 keeps the current
     * set. All four offsets are reset to -34.
     */
    private void setSigns(byte type) {
        if (type == 0) {
            this.currentSigns = this.renImages;
        } else if (type == 1) {
            this.currentSigns = this.wanImages;
        } else if (type == 2) {
            this.currentSigns = this.shiImages;
        }
        for (byte i = 0; i < this.signOffsets.length; ++i) {
            this.signOffsets[i] = -34;
        }
    }

    /**
     * Ends play once no trigger is pending. It moves to phase 3, adds a time bonus and snapshots
     * the results. The bonus is 3000 below level column 0 minutes, 2000 below column 1 and 1000
     * below column 2, else none. With columns 2, 4 and 6 and 3 minutes, the bonus is 2000.
     */
    private void completeLevel() {
        if (this.triggerId != -1) {
            return;
        }
        this.animTick = 0;
        this.animState = 0;
        this.screenY = 160 - TankFightCanvas.instance.cornerImage.getHeight();
        this.missionAnimDone = false;
        this.missionSlideDone = false;
        // Start values for the result slide: slideY rises from -100 to 9 and transitionOffset
        // falls from 308 to 240, 20 px per frame.
        TankFightCanvas.slideY = -100;
        TankFightCanvas.transitionOffset = 308;
        phase = 3;
        if (this.minutes < Draw.levelStats[levelIndex][0]) {
            this.score += 3000;
        } else if (Draw.levelStats[levelIndex][0] <= this.minutes && this.minutes < Draw.levelStats[levelIndex][1]) {
            this.score += 2000;
        } else if (Draw.levelStats[levelIndex][1] <= this.minutes && this.minutes < Draw.levelStats[levelIndex][2]) {
            this.score += 1000;
        }
        this.scores[0] = this.score;
        this.scores[1] = this.normalKills;
        this.scores[2] = hero.health;
        this.scores[3] = this.playTicks;
        // For example, a score of 2450 gives 25 bonus ticks, which pay 2500 money.
        this.bonusTicks = this.score / 100 + 1;
        this.setSigns((byte) 1);
        hero.setAnimation((byte) 0);
        hero.selectAnimation();
    }

    /**
     * Starts the exit transition with sign set 2. render then runs drawTransition, and when its
     * fade is complete it shows the level screen and sets levelDone.
     */
    public final void beginTransition() {
        this.animTick = 0;
        this.animState = 0;
        this.fadeAlpha = 0;
        this.screenY = 160 - TankFightCanvas.instance.cornerImage.getHeight();
        phase = 2;
        this.setSigns((byte) 2);
    }

    /**
     * Steps through the transition one frame per call. State 0 opens the panel 10 px per frame to
     * 130 - corner height, state 1 holds 20 frames and state 2 closes it again. State 3 fades to
     * black over 16 frames, except in phase 0 where it moves straight to 4. With a corner height
     * of 10, the panel grows from 20 to 80 px tall.
     */
    private void drawTransition(Graphics g) {
        if (this.animState != 3) {
            Draw.fillPanel(g, TankFightCanvas.instance.cornerImage2, TankFightCanvas.instance.barImage2, 0, this.screenY, 240, 320 - (this.screenY << 1), 10201694);
            // Signs are drawn centred on y 160 at their signXs positions.
            for (byte i = 0; i < this.currentSigns.length; ++i) {
                g.drawImage(this.currentSigns[i], this.signXs[i], 160, 3);
            }
            TankFightCanvas.clipFullScreen(g);
        }
        if (this.animState == 0) {
            this.screenY -= 10;
            if (this.screenY < 130 - TankFightCanvas.instance.cornerImage.getHeight()) {
                this.screenY = 130 - TankFightCanvas.instance.cornerImage.getHeight();
                ++this.animState;
            }
        } else if (this.animState == 1) {
            ++this.animTick;
            if (this.animTick >= 20) {
                this.animTick = 0;
                ++this.animState;
            }
        } else if (this.animState == 2) {
            this.screenY += 10;
            if (this.screenY > 160 - TankFightCanvas.instance.cornerImage.getHeight()) {
                this.screenY = 160 - TankFightCanvas.instance.cornerImage.getHeight();
                ++this.animState;
            }
        } else if (this.animState == 3) {
            // The opening transition skips the fade, and render turns state 4 into phase 1.
            if (phase == 0) {
                ++this.animState;
                return;
            }
            TankFightCanvas.clipFullScreen(g);
            g.setColor(0);
            for (int i = 0; i < 20; ++i) {
                g.fillRect(0, i << 4, 240, this.fadeAlpha);
            }
            boolean fin = false;
            // Stripes grow 1 px per frame. At 16 the screen is black, fadeDone hands over to
            // fadeOut and the state moves to 4.
            if (this.fadeAlpha == 16) {
                this.fadeDone = true;
                fin = true;
            } else if (this.fadeAlpha < 16) {
                ++this.fadeAlpha;
                if (this.fadeAlpha > 16) {
                    this.fadeAlpha = 16;
                }
            }
            if (fin) {
                ++this.animState;
            }
        }
    }

    /**
     * Keeps each monster that was hit once in pendingList, which startLevel empties.
     */
    static void registerMonster(Monster monster) {
        if (!pendingList.contains(monster)) {
            pendingList.addElement(monster);
        }
    }

    /**
     * Bursts a hit marker on the damaged entity.
     */
    static void showDamage(Entity target) {
        Effect.spawn(target.x, target.y, 3);
    }

    public static void saveHealth() {
        // The HUD bar then jumps to the current health instead of draining toward it.
        lastHealth = hero.health;
    }

    /**
     * Draws one frame: the map, markers and effects, then the minimap and HUD in play, the upgrade
     * menu, the transitions and result screen, the dialog box, the ending text and the skip icons.
     * It also advances game state: it counts kills and checks completion, runs the gauge, timed
     * damage, play clock and countdown, and pays out the completion bonus.
     */
    public final void render(Graphics g) {
        int i;
        int lastX;
        int lastY;
        SpriteEffect se;
        this.map.render(g);
        // A marker whose drawAnchored returns false is removed, and i2 steps back so the element
        // that shifted into its place is not skipped.
        for (byte i2 = 0; i2 < Hero.pool.size(); ++i2) {
            Marker e = (Marker) Hero.pool.elementAt(i2);
            if (e.drawAnchored(g)) continue;
            Hero.pool.removeElementAt(i2--);
        }
        hero.controlA.drawAnchored(g);
        hero.controlB.drawAnchored(g);
        lastX = -1;
        lastY = -1;
        // An effect at the same position as the last one drawn is skipped, so stacked effects are
        // drawn once.
        for (i = 0; i < effects.size(); ++i) {
            se = (SpriteEffect) effects.elementAt(i);
            if (i != 0 && se.x == lastX && se.y == lastY) continue;
            lastX = se.x;
            lastY = se.y;
            se.draw(g);
        }
        // Finished effects are removed only after drawing, and i steps back after each removal.
        for (i = 0; i < effects.size(); ++i) {
            se = (SpriteEffect) effects.elementAt(i);
            if (!se.finished) continue;
            effects.removeElement(se);
            --i;
        }
        if (phase == 1) {
            // Each dead monster counts as special when its stats column 8 is 2, and as normal
            // otherwise. Its health is added to the score and shown as a number 24 px left of and
            // 40 px above it.
            for (i = 0; i < sprites.size(); ++i) {
                Monster pt = (Monster) sprites.elementAt(i);
                if (!pt.dead) continue;
                if (Monster.stats[pt.stageIndex][8] != 2) {
                    ++this.normalKills;
                } else {
                    ++this.specialKills;
                }
                this.score += pt.health;
                effects.addElement(new SpriteEffect(this, pt.x - 24, pt.y - 40, pt.health, (byte) 0));
                sprites.removeElement(pt);
                --i;
            }
            // When level column 7 is zero, the level ends once normal kills reach spawnIndex -
            // specialCount. Otherwise it ends on special kills reaching specialCount, or when elapsed
            // seconds reach column 7. completeLevel does nothing while a trigger is still pending.
            if (Draw.levelStats[levelIndex][7] == 0) {
                if (this.normalKills >= this.spawnIndex - specialCount) {
                    this.completeLevel();
                }
            } else if (this.specialKills >= specialCount) {
                this.completeLevel();
            }
            if (Draw.levelStats[levelIndex][7] > 0 && this.minutes * 60 + this.seconds >= Draw.levelStats[levelIndex][7]) {
                this.completeLevel();
            }
        }
        // If the hero pauses the level during play, the exit transition starts.
        if (phase == 1 && Hero.paused) {
            this.beginTransition();
        }
        // Minimap in a 62 by 60 frame at x 178, with map positions divided by 12. A monster at
        // (600, 240) becomes a dot at (228, 20). Dead monsters and special ones are left out.
        if (phase == 1) {
            TankFightCanvas.clipFullScreen(g);
            g.setColor(0xf4fff4);
            g.drawRect(178, 0, 62, 60);
            if (this.blinkTick < 15) {
                g.setColor(0x0218df);
                ++this.blinkTick;
            } else {
                g.setColor(0x20e925);
                this.blinkTick = 0;
            }
            g.fillRect(Hero.lastPosX / 12 + 178, Hero.lastPosY / 12, 4, 4);
            for (i = 0; i < this.spawnIndex; ++i) {
                g.setColor(0xfd2311);
                if (units[i].dead || Monster.stats[units[i].stageIndex][8] == 2) continue;
                g.fillRect(178 + units[i].x / 12, units[i].y / 12, 4, 4);
            }
        }
        // The select icon and, when allowed, the cancel icon are drawn at the bottom corners
        // unless screen state 9 is showing or the menu is open.
        if (TankFightCanvas.screenState != 9 && !menuOpen) {
            g.drawImage(this.sunSelectImage, 0, 320, 36);
            if (this.showCancel || menuKeyEnabled) {
                g.drawImage(this.sunCancelImage, 240, 320, 40);
            }
        }
        // The HUD is drawn in play when no script runs, and always in tutorial mode.
        if ((!scriptActive || tutorialMode) && phase == 1) {
            int blinkColor;
            TankFightCanvas.clipFullScreen(g);
            if (this.lastRow == -1) {
                this.lastRow = 0;
            }
            g.drawImage(this.bloodFrameImage, 0, 0, 20);
            // The bar clip width scales the image by healthPercent out of 1000. A 120-px bar at
            // 500 shows 60 px.
            g.setClip(46, 8, this.bloodImage.getWidth() * hero.healthPercent(lastHealth) / 1000, 17);
            // The shown health drains toward the real health and snaps to it. gameOver is set on
            // that snap when the real health is at or below 0.
            lastHealth -= hero.damageTaken;
            if (lastHealth < hero.health) {
                lastHealth = hero.health;
                if (hero.health <= 0) {
                    this.gameOver = true;
                }
            }
            // The colour depends on the real health against the maximum. With a maximum of 200,
            // health 100 is not above 100, so it takes the middle colour, and 50 takes the last.
            if (hero.health > hero.getHealth() / 2) {
                blinkColor = 0;
            } else if (hero.health > hero.getHealth() / 4) {
                blinkColor = 1;
            } else {
                blinkColor = 2;
            }
            g.setColor(this.healthColors[blinkColor]);
            if (blinkColor == 2) {
                ++this.flashTick;
                if (this.flashTick != 3) {
                    g.drawImage(this.bloodImage, 46, 8, 20);
                    TankFightCanvas.clipFullScreen(g);
                    g.fillArc(37, 2, 10, 10, 0, 360);
                }
                if (this.flashTick >= 5) {
                    this.flashTick = 0;
                }
            } else {
                g.drawImage(this.bloodImage, 46, 8, 20);
                TankFightCanvas.clipFullScreen(g);
                g.fillArc(37, 2, 10, 10, 0, 360);
            }
            TankFightCanvas.clipFullScreen(g);
            // The power gauge runs from 0 to 1000. The boots drain it by bootsDrain per frame and
            // the shield by shieldDrain. Otherwise it fills by gaugeFill. Nothing moves while
            // frozen or paused is set.
            int lenMax = this.speedImage.getWidth();
            if (hero.bootsOn) {
                g.setClip(46, 31, lenMax * this.powerGauge / 1000, 28);
                if (this.powerGauge > 0) {
                    if (!hero.frozen && !paused) {
                        this.powerGauge -= Hero.bootsDrain;
                    }
                    if (this.powerGauge <= 0) {
                        this.powerGauge = 0;
                        // When the boots empty the gauge, speed returns to Monster.stats[0][2] and
                        // the hero animation restarts.
                        hero.speed = Monster.stats[0][2];
                        hero.bootsOn = false;
                        hero.setAnimation((byte) 0);
                        hero.selectAnimation();
                    }
                } else {
                    this.powerGauge = 0;
                    hero.speed = Monster.stats[0][2];
                    hero.bootsOn = false;
                    hero.setAnimation((byte) 0);
                    hero.selectAnimation();
                }
            } else if (hero.shieldUp) {
                g.setClip(46, 31, lenMax * this.powerGauge / 1000, 28);
                if (this.powerGauge > 0) {
                    if (!hero.frozen && !paused) {
                        this.powerGauge -= Hero.shieldDrain;
                    }
                    if (this.powerGauge <= 0) {
                        this.powerGauge = 0;
                        hero.shieldUp = false;
                    }
                } else {
                    this.powerGauge = 0;
                    hero.shieldUp = false;
                }
            } else if (this.powerGauge < 1000) {
                if (!hero.frozen && !paused) {
                    this.powerGauge += Hero.gaugeFill;
                }
                g.setClip(46, 31, lenMax * this.powerGauge / 1000, 28);
            } else {
                this.powerGauge = 1000;
            }
            if (this.powerGauge >= 1000) {
                g.setColor(0xc3bb5d);
                g.fillArc(36, 32, 8, 8, 0, 360);
            }
            g.drawImage(this.speedImage, 46, 31, 20);
            // Every 201 unfrozen frames, a positive level column 6 hurts the hero by that amount
            // and shakes the screen. A negative value heals by its size through addHealEffect.
            if (!hero.frozen && !paused && Draw.levelStats[levelIndex][6] != 0) {
                ++this.autoTimer;
                // The counter reaches 201 before the effect fires, then restarts.
                if (this.autoTimer > 200) {
                    this.autoTimer = 0;
                    if (Draw.levelStats[levelIndex][6] > 0) {
                        hero.takeDamage(Draw.levelStats[levelIndex][6]);
                        TankFightCanvas.setPendingShake(3);
                    } else {
                        instance.addHealEffect(hero, -Draw.levelStats[levelIndex][6]);
                    }
                }
            }
            if (!paused && !hero.frozen && !menuOpen) {
                ++this.playTicks;
            }
            TankFightCanvas.clipFullScreen(g);
            // Playing at 10 ticks per second, 1234 ticks is 123 s, so 2 minutes and 3 seconds.
            this.seconds = this.playTicks / 10 % 60;
            this.minutes = this.playTicks / 10 / 60;
            g.drawImage(this.timeSignImage, 39, 308, 0);
            Draw.drawDigits(g, TankFightCanvas.numberImage, this.minutes, 65, 308, false, (byte) 12); Draw.drawDigits(g, TankFightCanvas.numberImage, this.seconds, 101, 308, false, (byte) 12);
            if (Draw.levelStats[levelIndex][7] != 0) {
                if (!paused && !hero.frozen && !menuOpen) {
                    --this.timeLeft;
                }
                if (this.timeLeft < 0L) {
                    this.timeLeft = 0L;
                }
                // 457 tenths gives 45 seconds and a second number of 70.
                this.timeSeconds = (int) (this.timeLeft / 10L);
                this.timeTenths = (int) (this.timeLeft % 10L * 10L);
                Draw.drawDigits(g, TankFightCanvas.numberImage, this.timeSeconds, 56, 32, false, (byte) 12); Draw.drawDigits(g, TankFightCanvas.numberImage, this.timeTenths, 104, 32, false, (byte) 12);
            }
        }
        hero.drawMessage(g);
        if (menuOpen) {
            if (cheatUnlocked) {
                money = 999999;
            }
            // A forced row gets a pointer next to it. While a confirm is open for a forced item,
            // the pointer moves to the yes/no prompt.
            if (this.selectedWeapon != -1) {
                TankFightCanvas.instance.showPointer(165, 90 + this.menuRow * 18, 0, true);
            }
            if (this.selectedItem != -1) {
                if (this.menuMode == 0) {
                    TankFightCanvas.instance.showPointer(165, 90 + this.menuRow * 18, 0, true);
                } else if (this.menuMode == 1) {
                    TankFightCanvas.instance.showPointer(100, 241, 1, true);
                }
            }
            TankFightCanvas.instance.drawCover(g, 0);
            if (this.menuMode == 0) {
                g.drawImage(TankFightCanvas.instance.cancelImage, 240, 320, 40);
            }
            // Menu panel with a framed hint box from y 200, split by a line at y 215.
            Draw.fillPanel(g, TankFightCanvas.instance.cornerImage, TankFightCanvas.instance.barImage, 19, 30, 202, 260, 12827485);
            g.setColor(0);
            g.fillRect(23, 200, 194, 86);
            g.setColor(16381647);
            g.fillRect(24, 201, 192, 84);
            g.setColor(0);
            g.drawLine(23, 215, 217, 215);
            g.drawImage(this.updateWordImage, 84, 45, 0);
            // Eight row separators 18 px apart from y 72, each a dark line over a light one.
            for (i = 0; i < 8; ++i) {
                g.setColor(0);
                g.drawLine(39, 72 + i * 18, 200, 72 + i * 18);
                g.setColor(16777214);
                g.drawLine(39, 73 + i * 18, 200, 73 + i * 18);
            }
            TankFightCanvas.drawCancelIcon(g, TankFightCanvas.transitionOffset);
            // The second selection bar is shifted by selectBarX, which grows to 2 below, giving a
            // small settle animation on each new row.
            g.drawImage(this.selectedImageA, 120, 75 + 18 * this.menuRow, 17);
            g.drawImage(this.selectedImageB, 120 - TankFightCanvas.selectBarX, 75 + 18 * this.menuRow - TankFightCanvas.selectBarX, 17);
            // Inside this loop lastY holds the x coordinate and lastX holds the y coordinate. Each
            // row's icon is a 14-px band of updateImgImage, picked by drawing the image i * 14 px
            // higher inside a 14 by 14 clip.
            for (i = 0; i < Hero.counters.length; ++i) {
                lastY = i == this.menuRow ? 40 - TankFightCanvas.selectBarX : 40;
                lastX = i == this.menuRow ? 75 + i * 18 - TankFightCanvas.selectBarX : 75 + i * 18;
                g.setClip(lastY, lastX, 14, 14);
                g.drawImage(this.updateImgImage, lastY, lastX - i * 14, 0);
                this.upgradeLevel = Hero.counters[i];
                // Row names are 11-px bands of a strip. Column 0 is used for the selected row and
                // column 47 for the others.
                g.setClip(lastY += 18, lastX += 1, 47, 11);
                if (i == this.menuRow) {
                    Draw.drawRegion(g, this.updateNameImage, 0, i * 11, 47, 11, lastY, lastX, 0, 0);
                } else {
                    g.setClip(lastY, lastX, 47, 11);
                    Draw.drawRegion(g, this.updateNameImage, 47, i * 11, 47, 11, lastY, lastX, 0, 0);
                }
                lastY += 92;
                lastX += 2;
                // One pip per possible level, 13 px apart. Bought and pending levels use the band
                // 14 px down in updateRecImage, and empty ones the band 7 px down.
                for (int k = 0; k < Hero.limits[i]; ++k) {
                    g.setClip(lastY + k * 13, lastX, 12, 7);
                    if (k < this.upgradeLevel) {
                        g.drawImage(this.updateRecImage, lastY + k * 13, lastX - 14, 0);
                        continue;
                    }
                    if (k >= this.upgradeLevel && k < this.upgradeLevel + this.pendingUpgrades[i]) {
                        g.drawImage(this.updateRecImage, lastY + k * 13, lastX - 14, 0);
                        continue;
                    }
                    g.drawImage(this.updateRecImage, lastY + k * 13, lastX - 7, 0);
                }
                // The arrow sits 24 px left of the first pip. The selected row uses the image's
                // top 5-px band and the others the lower one.
                g.setClip(lastY -= 24, lastX = lastX + 1, 7, 5);
                if (i == this.menuRow) {
                    g.drawImage(this.updateArrowImage, lastY, lastX, 0);
                } else {
                    g.drawImage(this.updateArrowImage, lastY, lastX - 5, 0);
                }
                --lastX;
                this.statNow = hero.getStat(i);
                // Only the selected row previews its stat after the pending levels, using
                // lookupStat at counter plus pending.
                this.statNext = i == this.menuRow ? Hero.lookupStat(i, Hero.counters[i] + this.pendingUpgrades[i]) : hero.getStat(i);
                Draw.drawDigits(g, TankFightCanvas.numberImage, this.statNow, lastY - 1, lastX, false, (byte) 12);
                Draw.drawDigits(g, TankFightCanvas.numberImage, this.statNext, lastY + 7 + 1, lastX, true, (byte) 12);
                if (i == this.menuRow && TankFightCanvas.selectBarX < 2) {
                    ++TankFightCanvas.selectBarX;
                }
                if (this.menuMode == 1) {
                    g.drawImage(this.updateAskImage, 120, 227, 17);
                    g.drawImage(this.yesNoImage, 120, 242, 17);
                } else if (this.menuMode == 2) {
                    g.drawImage(this.moneyLackImage, 120, 227, 17);
                } else {
                    g.setColor(0xffffff);
                    TankFightCanvas.drawScrollableList(g, this.hintText, 36, 218, 148, 100, 0);
                    TankFightCanvas.clipFullScreen(g);
                    if (Hero.counters[this.menuRow] == Hero.limits[this.menuRow]) {
                        g.drawImage(this.tipTopImage, 113, 260, 0);
                    } else {
                        // The total cost covers every row's pending levels, starting at that row's
                        // current counter. For example, counter 2 with 2 pending adds upgradeCosts[j][2]
                        // + upgradeCosts[j][3]. tick() reads this value to judge a purchase, so it must
                        // be computed here before the confirm key is handled.
                        this.upgradeCost = 0;
                        for (int j = 0; j < this.pendingUpgrades.length; ++j) {
                            for (int k = Hero.counters[j]; k < Hero.counters[j] + this.pendingUpgrades[j]; ++k) {
                                this.upgradeCost += Hero.upgradeCosts[j][k];
                            }
                        }
                        if (this.upgradeCost != 0) {
                            g.drawImage(this.moneyUpdateImage, 36, 268, 0);
                            // The price is drawn with the last flag set when money does not cover
                            // it.
                            if (this.upgradeCost <= money) {
                                Draw.drawDigits(g, TankFightCanvas.numberImage, this.upgradeCost, 113, 268, false, (byte) 12);
                            } else {
                                Draw.drawDigits(g, TankFightCanvas.numberImage, this.upgradeCost, 113, 268, true, (byte) 12);
                            }
                        }
                    }
                }
            }
            i = money;
            g.drawImage(moneySignImage, 123, 203, 0);
            Draw.drawDigits(g, TankFightCanvas.numberImage, i, 140, 203, false, (byte) 12);
        }
        // After the opening transition, play starts and the hero is unfrozen.
        if (phase == 0 && !this.fadeDone) {
            if (this.animState < 4) {
                this.drawTransition(g);
            } else {
                phase = 1;
                hero.frozen = false;
            }
        }
        // The result screen runs the transition, then a cover with the fade-out. Once the fade is
        // gone it draws the title, the bar, three empty stars and the money bag.
        if (phase == 3) {
            if (this.animState < 4) {
                this.drawTransition(g);
            } else {
                TankFightCanvas.instance.drawCover(g, 0);
                if (this.fadeOut(g)) {
                    TankFightCanvas.clipFullScreen(g);
                    TankFightCanvas.drawGlowPanel(g, TankFightCanvas.instance.selectBar, 120, 64);
                    if (this.completeImage == null) {
                        this.completeImage = TankFightCanvas.loadImage("/ui/wancheng.io");
                    }
                    g.drawImage(this.completeImage, 120, 64, 3);
                    // The bar is loaded on the first frame and drawn from the next frame on.
                    if (this.missionBarImage == null) {
                        this.missionBarImage = TankFightCanvas.loadImage("/ui2/mission_complete_bar.io");
                    } else {
                        g.drawImage(this.missionBarImage, 120, 159, 3);
                    }
                    TankFightCanvas.clipFullScreen(g);
                    for (i = 0; i < 3; ++i) {
                        g.drawImage(this.missionStarImage, 75 + i * 46, 105, 17);
                    }
                    g.drawImage(TankFightCanvas.instance.cancelImage, 240, 320, 40);
                    // The right soft key pays any unpaid bonus at once and marks the level
                    // cleared. It writes the save record and goes to the help or level screen. A
                    // tutorial run also leaves tutorial mode and reloads the saved data.
                    if (TankFightCanvas.isRightSoftKey()) {
                        if (this.bonusTicks > 0) {
                            money += 100 * this.bonusTicks;
                            this.bonusTicks = 0;
                        }
                        TankFightCanvas.markLevelCleared(levelIndex);
                        TankFightCanvas.writeSaveRecord();
                        if (TankFightCanvas.hasLevelSave()) {
                            TankFightCanvas.showHelpScreen();
                        } else {
                            TankFightCanvas.showLevelScreen();
                        }
                        if (tutorialMode) {
                            tutorialMode = false;
                            TankFightCanvas.loadSaveData();
                        }
                    } else {
                        // Fire during the animation pays the whole bonus at once and jumps the
                        // slide to its end. It sets animTick to 25, so every earned star shows at
                        // once.
                        if (!this.missionAnimDone && TankFightCanvas.isActionFire()) {
                            this.missionAnimDone = true;
                            this.missionSlideDone = true;
                            TankFightCanvas.slideY = 9;
                            TankFightCanvas.transitionOffset = 240;
                            TankFightCanvas.animTick = 25;
                            if (this.bonusTicks > 0) {
                                money += 100 * this.bonusTicks;
                                this.bonusTicks = 0;
                            }
                            TankFightCanvas.clearKeyState();
                        }
                        // slideY reaches 9 on the sixth frame (-100 plus 6 times 20 is 20, clamped
                        // to 9). The offset reaches 240 on the fourth, so the slide ends after 6
                        // frames.
                        if (!this.missionSlideDone) {
                            TankFightCanvas.slideY += 20;
                            if (TankFightCanvas.slideY > 9) {
                                TankFightCanvas.slideY = 9;
                            }
                            TankFightCanvas.transitionOffset -= 20;
                            if (TankFightCanvas.transitionOffset < 240) {
                                TankFightCanvas.transitionOffset = 240;
                            }
                            if (TankFightCanvas.slideY == 9 && TankFightCanvas.transitionOffset == 240) {
                                this.missionSlideDone = true;
                            }
                        }
                        if (this.missionSlideDone) {
                            g.drawImage(this.missionBagImage, 110, 176, 24);
                            TankFightCanvas.clipFullScreen(g);
                            Draw.drawDigits(g, TankFightCanvas.numberImage, money, 115, 179, true, (byte) 12);
                            // The bonus is added to money 100 per frame until it runs out, and the
                            // total counts up on screen.
                            if (!this.missionAnimDone) {
                                if (this.bonusTicks > 0) {
                                    --this.bonusTicks;
                                    money += 100;
                                }
                                if (this.bonusTicks == 0) {
                                    this.missionAnimDone = true;
                                }
                            }
                            ++TankFightCanvas.animTick;
                            // Stars fill in at animTick 5, 10 and 15, and how many depends on the
                            // same minute bands as the completion bonus: 3, 2 or 1.
                            if (this.minutes < Draw.levelStats[levelIndex][0]) {
                                if (TankFightCanvas.animTick >= 5) {
                                    g.drawImage(this.missionStar1Image, 74, 103, 17);
                                }
                                if (TankFightCanvas.animTick >= 10) {
                                    g.drawImage(this.missionStar1Image, 120, 103, 17);
                                }
                                if (TankFightCanvas.animTick >= 15) {
                                    g.drawImage(this.missionStar1Image, 166, 103, 17);
                                }
                            } else if (Draw.levelStats[levelIndex][0] <= this.minutes && this.minutes < Draw.levelStats[levelIndex][1]) {
                                if (TankFightCanvas.animTick >= 5) {
                                    g.drawImage(this.missionStar1Image, 74, 103, 17);
                                }
                                if (TankFightCanvas.animTick >= 10) {
                                    g.drawImage(this.missionStar1Image, 120, 103, 17);
                                }
                            } else if (Draw.levelStats[levelIndex][1] <= this.minutes && this.minutes < Draw.levelStats[levelIndex][2] && TankFightCanvas.animTick >= 5) {
                                g.drawImage(this.missionStar1Image, 74, 103, 17);
                            }
                        }
                    }
                }
            }
        }
        // When the exit fade is complete, the level screen is shown and the level is marked done.
        if (phase == 2 && this.animState < 4) {
            this.drawTransition(g);
            if (this.fadeDone) {
                TankFightCanvas.showLevelScreen();
                this.gameOver = false;
                Hero.paused = false;
                this.levelDone = true;
                this.fadeDone = false;
            }
        }
        // Leaving through break dialog, after the left soft key pauses the game, skips drawing the
        // dialog for that frame.
        dialog:
        if (this.dialogActive) {
            // Fire while a page is still typing shows the rest of that page at once. Otherwise it
            // turns the page, or moves to the next line. When the speaker changes, the portrait
            // slides out first with speakerChanged set. After the last page of the last line it
            // slides out and sets dialogDone, and a further press closes the dialog.
            if (TankFightCanvas.isActionFire()) {
                if (marquee.ready) {
                    if (marquee.page == marquee.pageCount - 1) {
                        marquee.row = marquee.items.length - 1;
                    } else {
                        marquee.row = marquee.itemsPerPage - 1;
                    }
                    marquee.ready = false;
                } else if (this.lineIndex != this.dialogLines.length - 1) {
                    if (this.lineSpeakers[this.lineIndex] != this.lineSpeakers[this.lineIndex + 1]) {
                        if (!GameState.advanceMarquee()) {
                            this.speakerChanged = true;
                            ++this.lineIndex;
                            marquee.initPages(5, this.dialogY + 6, 45, this.dialogLines[this.lineIndex]);
                            this.textState = 3;
                        } else {
                            this.textState = 2;
                        }
                    } else {
                        this.textState = 2;
                        if (!GameState.advanceMarquee()) {
                            ++this.lineIndex;
                            marquee.initPages(5, this.dialogY + 6, 45, this.dialogLines[this.lineIndex]);
                        }
                    }
                } else if (!this.dialogDone) {
                    if (!GameState.advanceMarquee()) {
                        this.dialogDone = true;
                        this.textState = 3;
                    } else {
                        this.textState = 2;
                    }
                } else {
                    this.textState = 4;
                }
            } else if (TankFightCanvas.isPoundKey()) {
                // The pound key closes the dialog at once through state 4.
                this.textState = 4;
            } else if (TankFightCanvas.isLeftSoftKey()) {
                paused = true;
                TankFightCanvas.pauseMusicIfOn();
                break dialog;
            }
            TankFightCanvas.instance.drawCover(g, 0);
            // The box slides up from y 332 to 249 as panelOffset goes 0 to 83. panelY needs 10
            // frames to reach 91, so state 1 follows after 10 frames.
            if (this.textState == 0) {
                TankFightCanvas.drawGradientBar(g, 0, 83 - this.panelOffset + 320 - 71, 240, 59, 6979936, 9077088);
                GameState.drawDialogBar(g, 83 - this.panelOffset + 320 - 71);
                GameState.drawDialogBar(g, 320);
                if (this.panelY < 91) {
                    this.panelY += 10;
                    if (this.panelY > 91) {
                        this.panelY = 91;
                    }
                }
                if (this.panelOffset < 83) {
                    this.panelOffset += 10;
                    if (this.panelOffset > 83) {
                        this.panelOffset = 83;
                    }
                }
                if (this.panelY == 91 && this.panelOffset == 83) {
                    this.textState = 1;
                }
            } else if (this.textState == 1) {
                TankFightCanvas.drawGradientBar(g, 0, this.dialogY, 240, 59, 6979936, 9077088);
                GameState.drawDialogBar(g, this.dialogY);
                GameState.drawDialogBar(g, 320);
                ++this.animTick;
                if (this.animTick == 5) {
                    this.animTick = 0;
                    this.textState = 2;
                }
            } else if (this.textState == 2) {
                ++this.frameIndex;
                if (this.frameIndex == bobOffsets.length) {
                    this.frameIndex = 0;
                }
                TankFightCanvas.drawSpeaker(g, Draw.speakerImages[this.lineSpeakers[this.lineIndex]], 320 - this.textOffset - 31);
                GameState.drawDialogBar(g, 320);
                TankFightCanvas.drawGradientBar(g, 0, this.dialogY, 240, 59, 6979936, 9077088);
                GameState.drawDialogBar(g, this.dialogY);
                byte speaker = this.lineSpeakers[this.lineIndex];
                g.setClip(0, 0, 240, this.dialogY - 12);
                g.setColor(0xffffff);
                TankFightCanvas.clipFullScreen(g);
                int nameY = this.dialogY - 22;
                // even speakers get the name panel mirrored on the right side
                if (speaker % 2 == 0) {
                    TankFightCanvas.drawFlipped(g, this.namePanelImage, 158, nameY, 8192);
                    g.setColor(0xffff00);
                    g.drawString(Draw.speakerNames[speaker], 209, nameY + 2, 17);
                } else {
                    g.drawImage(this.namePanelImage, 0, nameY, 0);
                    g.setColor(0xffff00);
                    g.drawString(Draw.speakerNames[speaker], 31, nameY + 2, 17);
                }
                if (this.textOffset < 50) {
                    this.textOffset += 10;
                    if (this.textOffset > 50) {
                        this.textOffset = 50;
                    }
                } else {
                    g.setColor(0xffffff);
                    // base is the index of the page's first row. While typing, only the finished
                    // rows above the current one are drawn here. After typing, every row up to row
                    // is drawn, within the item count.
                    int base = marquee.page * marquee.itemsPerPage;
                    if (marquee.ready) {
                        for (int k = 0; k < marquee.row; ++k) {
                            g.drawString(marquee.items[base + k], marquee.x, marquee.y + k * TankFightCanvas.getLineHeight(), 0);
                        }
                    } else {
                        for (int k = 0; k <= marquee.row; ++k) {
                            if (base + k < marquee.items.length) {
                                g.drawString(marquee.items[base + k], marquee.x, marquee.y + k * TankFightCanvas.getLineHeight(), 0);
                            }
                        }
                    }
                    // typewriter effect on the current row
                    if (marquee.ready) {
                        String line = marquee.items[base + marquee.row];
                        for (int k = 0; k < line.length(); ++k) {
                            g.drawString(line.substring(0, marquee.column), marquee.x, marquee.y + marquee.row * TankFightCanvas.getLineHeight(), 0);
                        }
                        // One more character per frame. At the end of a row it moves down, unless
                        // that was the last item or the last row of the page, which ends the
                        // typing.
                        ++marquee.column;
                        if (marquee.column > line.length()) {
                            if (marquee.row + base != marquee.items.length - 1 && marquee.row < marquee.itemsPerPage - 1) {
                                marquee.column = 0;
                                ++marquee.row;
                            } else {
                                marquee.ready = false;
                            }
                        }
                    }
                }
            } else if (this.textState == 4) {
                // Closing the dialog restores input so the script continues, and unfreezes the
                // hero.
                if (!inputEnabled) {
                    inputEnabled = true;
                }
                this.dialogActive = false;
                hero.frozen = false;
            } else {
                ++this.frameIndex;
                if (this.frameIndex == bobOffsets.length) {
                    this.frameIndex = 0;
                }
                GameState.drawDialogBar(g, 320);
                TankFightCanvas.drawGradientBar(g, 0, this.dialogY, 240, 59, 6979936, 9077088);
                GameState.drawDialogBar(g, this.dialogY);
                if (this.textOffset <= 0) {
                    this.textOffset = 0;
                    this.speakerChanged = false;
                    this.textState = this.dialogDone ? (byte) 4 : 2;
                }
                g.setClip(0, 0, 240, this.dialogY - 12);
                g.setColor(0xffffff);
                byte speaker = this.speakerChanged ? this.lineSpeakers[this.lineIndex - 1] : this.lineSpeakers[this.lineIndex];
                if (this.dialogDone) {
                    speaker = this.lineSpeakers[this.lineSpeakers.length - 1];
                }
                TankFightCanvas.drawSpeaker(g, Draw.speakerImages[speaker], 320 - this.textOffset - 31);
                TankFightCanvas.clipFullScreen(g);
                if (this.textOffset > 0) {
                    this.textOffset -= 10;
                    if (this.textOffset < 0) {
                        this.textOffset = 0;
                        this.speakerChanged = false;
                        this.textState = this.dialogDone ? (byte) 4 : 2;
                    }
                }
            }
        }
        if (showEnding) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            TankFightCanvas.drawScrollableList(g, TankFightCanvas.instance.textLines, 20, 120, 200, 280, 0xffffff);
            // Any key dismisses the ending text and lets the script continue.
            if (TankFightCanvas.hasKeyInput()) {
                showEnding = false;
                inputEnabled = true;
            }
        }
        this.fadeOut(g);
        // While a script runs, the hero is stopped: any non-zero state goes back to animation 0
        // and movement is cleared.
        if (scriptActive) {
            if (hero.getState() != 0) {
                hero.moving = false;
                hero.setAnimation((byte) 0);
                hero.selectAnimation();
            } else if (hero.moving) {
                hero.moving = false;
                hero.selectAnimation();
            }
            // The skip icon appears only while skipping is allowed. The second icon appears during
            // every script, and both bob with frameIndex.
            if (skipAllowed) {
                g.drawImage(softPanelImage, 197, 318, 36);
                g.drawImage(softPanelSJImage, 205 + bobOffsets[this.frameIndex], 317, 36);
            }
            g.drawImage(this.fivePanelImage, 220, 318, 36);
            g.drawImage(this.fiveSJImage, 228 + bobOffsets[this.frameIndex], 317, 36);
            ++this.frameIndex;
            if (this.frameIndex == bobOffsets.length) {
                this.frameIndex = 0;
            }
        }
    }

    public static void renderSprites(Graphics g) {
        // The hero is drawn first, then the sprites in list order, so later sprites cover earlier
        // ones.
        hero.draw(g);
        for (int i = 0; i < sprites.size(); ++i) {
            Entity pt = (Entity) sprites.elementAt(i);
            pt.draw(g);
        }
    }

    static void pauseGame() {
        paused = true;
        TankFightCanvas.pauseMusicIfOn();
    }

    static boolean isPlaying() {
        if (phase == 1) {
            return true;
        }
        return false;
    }

    /**
     * Reads the digit keys, where the highest pressed digit wins. A match advances comboIndex, and
     * a match at the last index sets cheatUnlocked. Any call without the expected digit, including
     * one with no key, resets to the start. So six matching calls in a row are needed: indexes 0
     * to 4 advance and the sixth match unlocks.
     */
    public static void updateCombo() {
        int b = -1;
        if (TankFightCanvas.isKey0()) {
            b = 0;
        }
        if (TankFightCanvas.isKey1()) {
            b = 1;
        }
        if (TankFightCanvas.isKey2()) {
            b = 2;
        }
        if (TankFightCanvas.isKey3()) {
            b = 3;
        }
        if (TankFightCanvas.isKey4()) {
            b = 4;
        }
        if (TankFightCanvas.isKey5()) {
            b = 5;
        }
        if (TankFightCanvas.isKey6()) {
            b = 6;
        }
        if (TankFightCanvas.isKey7()) {
            b = 7;
        }
        if (TankFightCanvas.isKey8()) {
            b = 8;
        }
        if (TankFightCanvas.isKey9()) {
            b = 9;
        }
        if (b == comboPattern[comboIndex]) {
            if (comboIndex < comboPattern.length - 1) {
                ++comboIndex;
            } else {
                cheatUnlocked = true;
            }
        } else {
            comboIndex = 0;
        }
    }

    /**
     * Returns true while a key prompt is still open, so the caller skips the rest of the tick. -2
     * takes any key. Otherwise only the key mapped to awaitedKey ends it: digits as themselves,
     * up 2, left 4, fire 5, right 6, down 8, right soft key -3.
     */
    private boolean pollAwaitedKey() {
        if (this.awaitedKey != -1) {
            byte b = -1;
            // -2 accepts any key and also clears the key state, so the same press is not used
            // again this frame.
            if (-2 == this.awaitedKey && TankFightCanvas.hasKeyInput()) {
                TankFightCanvas.clearKeyState();
                this.awaitedKey = -1;
                inputEnabled = true;
                return false;
            }
            // The first key found in this order decides. A key that does not match leaves the
            // prompt open.
            if (TankFightCanvas.isKey0()) {
                b = 0;
            } else if (TankFightCanvas.isKey1()) {
                b = 1;
            } else if (TankFightCanvas.isUpPressed() || TankFightCanvas.isKey2()) {
                b = 2;
            } else if (TankFightCanvas.isKey3()) {
                b = 3;
            } else if (TankFightCanvas.isLeftPressed() || TankFightCanvas.isKey4()) {
                b = 4;
            } else if (TankFightCanvas.isFirePressed()) {
                b = 5;
            } else if (TankFightCanvas.isRightPressed() || TankFightCanvas.isKey6()) {
                b = 6;
            } else if (TankFightCanvas.isKey7()) {
                b = 7;
            } else if (TankFightCanvas.isDownPressed() || TankFightCanvas.isKey8()) {
                b = 8;
            } else if (TankFightCanvas.isKey9()) {
                b = 9;
            } else if (TankFightCanvas.isRightSoftKey()) {
                b = -3;
            }
            if (b == this.awaitedKey) {
                this.awaitedKey = -1;
                inputEnabled = true;
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Opens the menu on row 0 with nothing pending, a zero cost and the selection bar reset.
     * Clearing the key state keeps the opening press from acting in the menu.
     */
    private void openUpgradeMenu() {
        menuOpen = true;
        TankFightCanvas.transitionOffset = 308;
        this.menuMode = 0;
        this.menuRow = 0;
        for (byte i = 0; i < this.pendingUpgrades.length; ++i) {
            this.pendingUpgrades[i] = 0;
        }
        this.upgradeCost = 0;
        TankFightCanvas.selectBarX = 0;
        TankFightCanvas.clearKeyState();
        this.hintText = TankFightCanvas.wrapText(this.upgradeNames[this.menuRow], 180);
    }

    /**
     * Handles one frame of input in phase 1 when the camera is not panning. With the menu open it
     * runs only the menu: waits, key prompts, forced rows, confirm, notices and row editing.
     * Otherwise it handles pause and waits, returns while a dialog or key prompt is open, opens
     * the menu on the right soft key and then runs the hero's attacks.
     */
    public final void tick() {
        if (cameraMode != -1) {
            return;
        }
        if (phase != 1) {
            return;
        }
        if (menuOpen) {
            if (this.waitTicks > 0) {
                --this.waitTicks;
                if (this.waitTicks == 0) {
                    inputEnabled = true;
                }
                return;
            }
            if (this.pollAwaitedKey()) {
                return;
            }
            // A forced row pins menuRow. Keys other than fire, the left soft key and pound are
            // dropped, so they cannot move or close the menu.
            if (this.selectedItem != -1) {
                this.menuRow = this.selectedItem;
                if (!TankFightCanvas.isActionFire() && !TankFightCanvas.isLeftSoftKey() && !TankFightCanvas.isPoundKey()) {
                    TankFightCanvas.clearKeyState();
                }
            }
            // For a forced weapon row only right and pound are kept, so levels can be added but
            // not taken away.
            if (this.selectedWeapon != -1) {
                this.menuRow = this.selectedWeapon;
                if (!TankFightCanvas.isActionRight() && !TankFightCanvas.isPoundKey()) {
                    TankFightCanvas.clearKeyState();
                }
            }
            // menuMode 1 asks for confirmation: fire or the left soft key buys, and the right soft key
            // cancels. A purchase subtracts the cost, adds the pending levels, refreshes max
            // health when row 0 changed, and writes both save records.
            if (this.menuMode == 1) {
                if (!TankFightCanvas.isActionFire() && !TankFightCanvas.isLeftSoftKey()) {
                    if (TankFightCanvas.isRightSoftKey()) {
                        this.menuMode = 0;
                    }
                } else {
                    money -= this.upgradeCost;
                    for (byte i = 0; i < this.pendingUpgrades.length; ++i) {
                        // Counters are stored as bytes, so the sum is cast back.
                        Hero.counters[i] = (byte) (Hero.counters[i] + this.pendingUpgrades[i]);
                    }
                    if (this.pendingUpgrades[0] != 0) {
                        hero.resetHealth();
                    }
                    for (byte i = 0; i < this.pendingUpgrades.length; ++i) {
                        this.pendingUpgrades[i] = 0;
                    }
                    this.menuMode = 0;
                    this.upgradeCost = 0;
                    TankFightCanvas.writeSaveRecord();
                    TankFightCanvas.writeLevelRecord();
                    // Buying with a forced item ends the force and restores script input.
                    if (this.selectedItem != -1) {
                        this.selectedItem = -1;
                        inputEnabled = true;
                    }
                }
            } else if (this.menuMode == 2) {
                // The not-enough-money notice stays for 8 ticks and then returns to browsing.
                ++this.animTick;
                if (this.animTick == 8) {
                    this.animTick = 0;
                    this.menuMode = 0;
                }
            } else {
                // Up from row 0 wraps to the last row, and down from the last row wraps to 0.
                if (TankFightCanvas.isActionUp()) {
                    TankFightCanvas.selectBarX = 0;
                    --this.menuRow;
                    if (this.menuRow < 0) {
                        this.menuRow = Hero.counters.length - 1;
                    }
                    this.hintText = TankFightCanvas.wrapText(this.upgradeNames[this.menuRow], 180);
                } else if (TankFightCanvas.isActionDown()) {
                    TankFightCanvas.selectBarX = 0;
                    ++this.menuRow;
                    if (this.menuRow >= Hero.counters.length) {
                        this.menuRow = 0;
                    }
                    this.hintText = TankFightCanvas.wrapText(this.upgradeNames[this.menuRow], 180);
                } else if (TankFightCanvas.isActionLeft()) {
                    if (this.pendingUpgrades[this.menuRow] > 0) {
                        --this.pendingUpgrades[this.menuRow];
                    }
                } else if (TankFightCanvas.isActionRight()) {
                    // Pending levels are capped at limit minus counter, so with a limit of 5 and
                    // counter 3 at most 2 can be pending.
                    if (this.pendingUpgrades[this.menuRow] < Hero.limits[this.menuRow] - Hero.counters[this.menuRow]) {
                        ++this.pendingUpgrades[this.menuRow];
                        // Filling a forced weapon row ends the force and restores script input.
                        if (this.pendingUpgrades[this.menuRow] >= Hero.limits[this.menuRow] - Hero.counters[this.menuRow] && this.selectedWeapon != -1) {
                            this.selectedWeapon = -1;
                            inputEnabled = true;
                        }
                    }
                } else if (TankFightCanvas.isActionFire() || TankFightCanvas.isLeftSoftKey()) {
                    // The cost computed by the last render decides. More than money shows the
                    // notice, a positive cost asks to confirm and a zero cost does nothing.
                    if (this.upgradeCost > money) {
                        this.menuMode = 2;
                    } else if (this.upgradeCost > 0 && this.upgradeCost <= this.upgradeCost) {
                        this.menuMode = 1;
                    }
                }
                // The menu can be closed only while menuKeyEnabled is set.
                if (menuKeyEnabled && TankFightCanvas.isRightSoftKey()) {
                    menuOpen = false;
                    if (TankFightCanvas.soundOn) {
                        TankFightCanvas.startMusic();
                    }
                }
            }
            // The hero's attacks are not updated while the menu is open.
            return;
        }
        // Pausing does not return, so the rest of the tick still runs this frame.
        if (TankFightCanvas.isLeftSoftKey()) {
            paused = true;
            TankFightCanvas.pauseMusicIfOn();
        }
        if (this.waitTicks > 0) {
            --this.waitTicks;
            if (this.waitTicks == 0) {
                inputEnabled = true;
            }
            return;
        }
        if (this.dialogActive) {
            return;
        }
        if (this.pollAwaitedKey()) {
            return;
        }
        if (TankFightCanvas.isRightSoftKey() && menuKeyEnabled) {
            this.openUpgradeMenu();
        }
        hero.updateAttacks();
    }

    /**
     * Moves the marquee to the start of its next page and returns true. On the last page it
     * changes nothing and returns false.
     */
    private static boolean advanceMarquee() {
        if (marquee.page < marquee.pageCount - 1) {
            marquee.column = 0;
            marquee.row = 0;
            marquee.page++;
            marquee.ready = true;
            return true;
        }
        return false;
    }

    public final void addHealEffect(Entity actor, int amount) {
        // The heal always goes to the hero, while the floating number follows the given actor.
        hero.heal(amount);
        effects.addElement(new SpriteEffect(this, actor, amount, (byte) 1));
    }

    public final void addScoreEffect(int x, int y, int amount) {
        // Adds to the score and floats the amount 12 px right of and 75 px above the given point.
        this.score += amount;
        effects.addElement(new SpriteEffect(this, x + 12, y - 75, amount, (byte) 0));
    }

    static {
        // Sets the shared static state to its starting values when the class is first loaded.
        levelIndex = 0;
        money = 0;
        monstersHold = false;
        scriptActive = false;
        inputEnabled = true;
        objectDestroyed = false;
        heroHit = false;
        cameraMode = -1;
        showEnding = false;
        skipAllowed = true;
        monsterDied = false;
        bobOffsets = new int[]{0, 1, 2, 3, 2, 1};
        menuOpen = false;
        comboPattern = new int[]{0, 1, 0, 1, 0, 1};
        tutorialMode = false;
        cheatUnlocked = false;
        paused = false;
        menuKeyEnabled = true;
        gearEnabled = true;
        // riseOffsets has no initializer of its own, so this value stays even though the
        // declaration comes after this block.
        riseOffsets = new int[][]{{- 20, 3, 2, 1, 0, 1, 0, 1, 0}, {-1, 0, 1, 2, 3, 4, 5}};
    }
    static int [][] riseOffsets;
}
