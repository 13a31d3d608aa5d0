/*
 * Runs a side-view platform shooter on a full-screen MIDP canvas. After a timed splash, each paint
 * call dispatches on the static gameState to one step of a state machine: loading, menus, weapon
 * choice, stage loading, briefing, play, clear, game over and the ending scroll. Key callbacks
 * only set bits in keysPressed, which consumers clear, and in heldKeys, which releases clear.
 * Gameplay keeps the player, shots, enemy bullets, effects and actors in parallel static 16.16
 * arrays, collides them with a 16-unit tile map and draws a 112-unit view at 3/2 scale into a
 * centred 168-pixel square. Most screen changes set nextState and let advanceWithInput switch a
 * few frames later.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

class ShooterCanvas extends FullCanvas {
   private boolean inIntro = true;
   private int introTick = 0;
   private Image logoImage;
   private Image cpImage;
   private Image spImage;
   private boolean pauseLatch = false;
   private byte menuIndex = 0;
   private byte menuCursor = 1;
   private int levelCursor = 1;
   private int maxLevel = 1;
   private int helpIdx = 1;
   public static final int maskOne = 0x1;
   public static final int maskTwo = 0x2;
   public static final int maskFour = 0x4;
   public static final int maskSixteen = 0x10;
   public static final int maskThirtyTwo = 0x20;
   public static final int maskSixtyFour = 0x40;
   public static final int maskOneTwentyEight = 0x80;
   public static final int mask256 = 0x100;
   public static final int mask512 = 0x200;
   public static final int mask65536 = 0x10000;
   public static final int mask131072 = 0x20000;
   public static final int mask262144 = 0x40000;
   public static final int mask524288 = 0x80000;
   public static final int mask1048576 = 0x100000;
   public static final int mask2097152 = 0x200000;
   public static final int mask4194304 = 0x400000;
   public static final int gHalf = 0x10000;
   public static final int gOne = 0x20000;
   public static final int gOneHalf = 0x30000;
   public static final int gTwo = 0x40000;
   public static final int gTwoHalf = 0x50000;
   public static final int gThree = 0x60000;
   public static final int gThreeHalf = 0x70000;
   public static final int gFour = 0x80000;
   public static final int gFourHalf = 0x90000;
   public static final int hi = 0x1999;
   public static final int mi = 0x3333;
   public static final int lo = 0x4CCC;
   public static final int frac40 = 0x6666;
   public static final int halfV = 0x8000;
   public static final int quartV = 0x9999;
   public static final int fiveEighth = 0xB333;
   public static final int sevenEighth = 0xCCCC;
   public static final int thresholdTop = 0xE666;
   public static final int frac1 = 0x28F;
   public static final int frac2 = 0x51E;
   public static final int frac3 = 0x7AE;
   public static final int frac4 = 0xA3D;
   public static final int frac5 = 0xCCC;
   public static final int frac6 = 0xF5C;
   public static final int frac7 = 0x11EB;
   public static final int frac8 = 0x147A;
   public static final int frac9 = 0x170A;
   public static final int padS = 0x70;
   public static final int padS2 = 0x70;
   public static final int bit0 = 0x1;
   public static final int bit1 = 0x2;
   public static final int kNone = 0;
   public static final byte stateOne = 1;
   public static final int stateTwo = 2;
   public static final byte stateThree = 3;
   public static final int stateFour = 4;
   public static final byte stateFive = 5;
   public static final int stateSix = 6;
   public static final byte stateSeven = 7;
   public static final int stateEight = 8;
   public static final int stateNine = 9;
   public static final int stateTen = 10;
   public static final int stateEleven = 11;
   public static final int stateTwelve = 12;
   public static final byte stateThirteen = 13;
   public static final int stateFourteen = 14;
   public static final int stateSixteenPad = 16;
   public static final int stateSeventeen = 17;
   public static final byte stateEighteen = 18;
   public static final int stateNineteen = 19;
   public static final int stateTwenty = 20;
   public static final int stateTwentyOne = 21;
   public static final int stateTwentyTwo = 22;
   public static final int stateTwentyThree = 23;
   public static final int stateTwentyFour = 24;
   public static final int stateTwentyFive = 25;
   public static final int stateTwentySix = 26;
   public static final int stateTwentySeven = 27;
   public static final int stateKeyPause = 32;
   public static final int stateLoad = 32;
   public static final int keyBit1 = 16;
   public static final int keyBit2 = 32;
   public static final int keyBit3 = 8;
   public static final int keyBit4 = 1;
   public static final int keyBit5 = 2;
   public static final int keyBit6 = 4;
   public static final int keyBit7 = 8;
   public static final int keyBit8 = 16;
   public static final int keyBit9 = 32;
   public static final int keyBit10 = 64;
   public static final int keyBit11 = 128;
   public static final int keyBit12 = 256;
   public static final int keyBit13 = 512;
   public static final int keyBit14 = 1024;
   public static final int keyBit15 = 2048;
   public static final int keyBit16 = 4;
   public static final int keyBit17 = 5;
   public static final int keyBit18 = 32;
   public static final int keyBit19 = 1;
   public static final int keyBit20 = 2;
   public static final int keyBit21 = 4;
   public static final int keyBit22 = 8;
   public static final int keyBit23 = 16;
   public static final int keyBit24 = 32;
   public static final int keyBit25 = 64;
   public static final int keyBit26 = 64;
   public static final int fixedSix = 0x50000;
   public static final int fixedOne = 0x50000;
   public static final int fixMinusOne = -1048576;
   public static final int fixMinusFour = -4194304;
   public static final int stateVoid = -2621440;
   public static final int canvasSize = 0xA8;
   public static final int canvasOff = 0x9C;
   public static final byte dirL = 0;
   public static final byte dirU = 1;
   public static final byte dirN = 2;
   public static final byte dirD = 3;
   public static final byte dirR = 4;
   public static final byte dirC = 5;
   public static final int dialogCount = 3;
   public static final int dialogCountCopy = 3;
   /**
    * Receives notifyDestroyed when renderScreen reaches state 23, after the sound setting has been
    * saved.
    */
   private Act0001 midlet;
   private static Display display = null;
   /**
    * Used only to request garbage collection between large loads. This lets dropped map and image
    * arrays be reclaimed before the next ones are allocated.
    */
   private Runtime runtime;
   private Font defaultFont;
   /**
    * One-shot key bits set by keyPressed: '0' is 1, '1' 2, '2' 4, '4' 16, '5' 32, '6' 64, '7' 128,
    * '8' 256 and '9' 512. LEFT is 65536, UP 131072, RIGHT 262144, DOWN 524288, and FIRE or the -6
    * key is 1048576. Each consumer clears the bits it handles, so one press acts once. A mask such
    * as 0x100020 therefore means FIRE or '5', and 131076 means UP or '2'.
    */
   private static int keysPressed;
   /**
    * Same bit layout as keysPressed, but a bit stays set until keyReleased clears it. This is what
    * lets gameplay keep walking, firing or dashing while a key is held down.
    */
   private static int heldKeys;
   /**
    * Graphics of the paint call in progress. paint stores it here before dispatching, so every
    * draw helper can use it without a parameter. It is only meaningful during that call.
    */
   private static Graphics gfx;
   public static long startTime;
   public static long stageStartTime;
   /**
    * Bit 1 locks menu and gameplay input. Bit 2 makes advanceWithInput count toward the switch to
    * nextState. Bit 4 records that the stage goal was met, so the countdown and death checks stop
    * ending the stage.
    */
   public static int transitionFlags = 0;
   /**
    * Selects what renderScreen runs on each paint; the values are its case labels, for example 8
    * for gameplay, 2 for the title and 25 for the in-game menu.
    */
   public static int gameState = 0;
   /**
    * State that advanceWithInput copies into gameState once its tick passes 16 while
    * transitionFlags bit 2 is set.
    */
   public static byte nextState = 0;
   /**
    * Shared per-state counter. It is the loader step in states 16 and 17, a scroll or animation
    * tick on menus and text screens, and the stage countdown during play, which the HUD shows
    * divided by 10.
    */
   public static int stateTimer = 0;
   /**
    * Tick handed to advanceWithInput and the progress display. During play it counts the frames
    * after the goal is met or time runs out.
    */
   public static int animTicks = 0;
   /**
    * Zero-based stage index, 0 to 5 during play, used to index every per-level table. nextStage
    * raises it to 6 after the last stage, which sends checkClearExit to the ending.
    */
   public static int currentLevel = 0;
   /**
    * Highest actor index that must be destroyed to clear the stage, taken from goalIndices.
    * updateStage checks actors from this index down to 0.
    */
   public static int goalActorIndex;
   /**
    * Set by hideNotify or the -7 key during gameplay. While it is true, paint draws only the pause
    * overlay and skips renderScreen.
    */
   public static boolean paused = false;
   /**
    * Width of the digit 0 and the line height of the default font, measured once in the
    * constructor. They place the percentage text and the clear-screen lines.
    */
   public static int digitWidth = 0;
   public static int lineHeight = 0;
   // positions and speeds are 16.16 fixed point
   public static int playerX;
   /**
    * Together with playerX, this is the player's top-left corner, in 16.16. The solid body is 16
    * units wide from x + 8 and 32 tall, and shots, aiming and collisions all use offsets from this
    * corner.
    */
   public static int playerY;
   /**
    * Player velocity per tick. updatePlayer adds 2 units to velY each tick, up to 8, and zeroes
    * velX each tick unless playerStateFlags bit 0x40 is set.
    */
   public static int velX;
   public static int velY;
   /**
    * Player bits as the code uses them: 1 faces left, 2 walking, 4 rising from a first jump, 0x10
    * falling, 0x20 standing on a tile, 0x40 dashing, 0x80 double jump used. 0x100 means fire is
    * held, 0x200 hides the sprite for one frame, and 0x400 marks idle, which lets the facing edge
    * block bullets.
    */
   public static int playerStateFlags;
   /**
    * Starts at 128 each stage and loses each enemy bullet's damage. At 0 or below, updatePlayer
    * ends the countdown, which leads to game over.
    */
   public static int healthGauge;
   /**
    * Row of animFrames used for the player sprite: 0 idle, 1 walking, 2 dashing, 3 jumping, 4
    * falling, 5 firing. These are the values the input and movement code assigns.
    */
   public static int animState;
   /**
    * Animation column that counts 5 down to 0 once per tick in updatePlayer. Starting a walk
    * resets it to 0, and its low bit paces the hit effect during a dash.
    */
   public static int animStep;
   /**
    * Ticks until the next volley. It is reloaded from volleyDelays whenever a volley fires.
    */
   public static int shotCooldown;
   /**
    * 0 or 1 from the weapon screen. It indexes every two-entry weapon table below.
    */
   public static byte selectedWeapon;
   /**
    * Set to 6 by a dash and counted down each tick. While it is above zero, every other tick calls
    * startHitEffect. At zero, a grounded player leaves the dash.
    */
   public static byte dashTimer;
   /**
    * Walk speed, reset to 4 units per tick by startStageData.
    */
   public static int maxSpeed;
   /**
    * Length of every actor array for the current level, set by loadLevelTables.
    */
   public static int actorCount;
   public static int[] actorX;
   public static int[] actorY;
   public static int[] actorW;
   public static int[] actorH;
   public static int[] actorVxLimit;
   public static int[] actorVxArray;
   public static int[] actorVyArray;
   /**
    * Actor bits: 1 faces left and selects the mirrored image row, 8 active inside the activation
    * window, 512 hit this tick so one drawn frame is skipped, 2048 destroyed. On death the value
    * becomes exactly 2048, dropping every other bit.
    */
   public static int[] actorFl;
   public static int[] actorHealth;
   /**
    * Kind code copied from effectKinds. Minus one, it is the frameSet row; it is also the
    * spawnEffect type used on death.
    */
   public static byte[] actorKindArray;
   /**
    * Per-actor tick counting down and wrapping within 0 to 127. Movement routines turn or jump
    * when its low bits reach zero, and drawing uses its low three bits as the frame column.
    */
   public static int[] actorTimer;
   /**
    * Counts down by one on each active tick. Attack routines fire when it matches chosen values
    * and reload it when it reaches 0.
    */
   public static int[] attackCooldown;
   public static byte[] actorAttackKind;
   public static byte[] actorMoveKind;
   /**
    * Top-left of the visible area in map coordinates, 16.16. clampScroll eases it toward the
    * player and keeps it inside the map.
    */
   public static int viewX;
   public static int viewY;
   public static int screenW;
   public static int screenH;
   /**
    * Screen offset that centres the 168-pixel playfield. Every logical coordinate is multiplied by
    * 3/2 and then added to gameX or gameY.
    */
   public static int gameX;
   public static int gameY;
   /**
    * Position and flip recorded by startHitEffect. hitFlags goes back to 2048 once hitTimer counts
    * down to 0 in updatePlayer.
    */
   public static int hitX;
   public static int hitY;
   public static int hitFlags;
   public static int hitTimer;
   /**
    * Eight player shot slots in parallel arrays. They hold position, per-tick velocity, hit box
    * size, damage, a flag where 2048 marks the slot free, and remaining life, which firing sets to
    * 12 ticks.
    */
   public static int[] playerShotX = new int[8];
   public static int[] playerShotY = new int[8];
   public static int[] playerShotVx = new int[8];
   public static int[] playerShotVy = new int[8];
   public static int[] hitboxWidth = new int[8];
   public static int[] hitboxHeight = new int[8];
   public static byte[] playerShotDamage = new byte[8];
   public static int[] shotFlags = new int[8];
   public static int[] shotLife = new int[8];
   /**
    * Length of the enemy bullet arrays for this level, 32 or 64 from startStageData.
    * findFreeBullet and every bullet loop use it as the bound.
    */
   public static int activeBulletCount;
   /**
    * Enemy bullet pool, reallocated each stage. It holds position, velocity and drawn size, plus
    * half sizes of a hit box centred in that size. It also holds damage, flags (1 adds gravity,
    * 2048 marks free), life in ticks, and a one-based index into shotImages.
    */
   public static int[] enemyBulletX;
   public static int[] enemyBulletY;
   public static int[] enemyBulletVx;
   public static int[] enemyBulletVy;
   public static byte[] enemyBulletW;
   public static byte[] enemyBulletH;
   public static byte[] enemyBulletHalfW;
   public static byte[] enemyBulletHalfH;
   public static byte[] enemyBulletDamage;
   public static int[] enemyBulletFlags;
   public static int[] enemyBulletLife;
   public static int[] enemyBulletImage;
   /**
    * Thirty-two effect slots (explosions, sparks, flashes), moved by updateEffects and drawn by
    * drawEffects. effectVx and effectVy hold per-tick drift and effectKind the frame row.
    * Flag 2048 marks a slot free, and life also selects the frame.
    */
   public static int[] effectX = new int[32];
   public static int[] effectY = new int[32];
   public static int[] effectVx = new int[32];
   public static int[] effectVy = new int[32];
   public static byte[] effectKind = new byte[32];
   public static int[] effectFlags = new int[32];
   public static int[] effectLife = new int[32];
   /**
    * Collision map of 16-unit cells, indexed [row][column]. 1 is solid on every side, 4 is a
    * platform that only supports feet landing from above, 2 stops shots and bullets through
    * tileAt, and 0 is empty.
    */
   public static byte[][] mapArray;
   /**
    * Background chip indices in 32-unit cells, one-based into chipImages, with 0 drawn as nothing.
    * The grid is half the collision map in each direction.
    */
   public static byte[][] bgTiles;
   /**
    * Collision map width and height in cells. They bound the view clamp and the 32-unit margin the
    * flying actors keep from the map edge.
    */
   public static int colsTiles;
   public static int mapRowCount;
   public static int colsMap;
   public static int rows;
   /**
    * Four-row background strip used only by level 1's scrolling background. loadLevelAssets fills
    * it from /MDG012.dat.
    */
   public static byte[][] loopTiles = new byte[4][8];
   /**
    * Player sprites indexed [facing][frame]; row 1 holds the left-facing images, matching
    * playerStateFlags bit 1.
    */
   public static Image[][] big = new Image[2][6];
   public static Image[][] big2 = new Image[2][3];
   public static Image[] playerShotImages = new Image[2];
   /**
    * Background chips indexed by bgTiles value minus one. Index 3 is filled with the switch
    * picture.
    */
   public static Image[] chipImages = new Image[7];
   /**
    * Enemy images indexed [facing][frame]. loadStageAssets sizes the array for each level.
    */
   public static Image[][] stageImgs;
   /**
    * Explosion frames indexed through explosionFrames. Only levels 4 and 5 allocate nine entries,
    * which the kind 3 row (frames 5 to 8) needs.
    */
   public static Image[] expImgs;
   public static Image gaugeImage;
   /**
    * Enemy bullet images, indexed by enemyBulletImage minus one.
    */
   public static Image[] shotImages;
   public static Image backImage;
   public static Image[] spareImgs = new Image[2];
   public static Image[] digitImages = new Image[10];
   public static Image titleImage;
   public static Image[] messageImages = new Image[2];
   public static byte[] stageBytes;
   /**
    * Step within an incremental loader. Each loader call loads one image and then increments it. A
    * loader's last case sets 999, so the caller sees a value of at least 999 and moves on.
    */
   public static int loadIndex;
   /**
    * Hit-effect x offset by facing: -8 units at index 0, facing right, and +24 units at index 1,
    * facing left.
    */
   public static int[] gunOffsetX = {-524288, 1572864};
   /**
    * hitFlags value that startHitEffect stores for each facing.
    */
   public static int[] flipX = {0, 1};
   /**
    * Highest shot index in a volley for each weapon: 0 fires one shot, 2 fires three.
    */
   public static int[] lastShotIndex = {0, 2};
   /**
    * Ticks between volleys for each weapon.
    */
   public static int[] volleyDelays = {3, 5};
   /**
    * Damage per shot for each weapon; updatePlayerShots doubles it for shots fired with bombFlag
    * set.
    */
   public static byte[] subDamage = {16, 8};
   /**
    * Shot hit box width for each weapon; shotHeights on the next line gives the height.
    */
   public static int[] shotWidths = {16, 4};
   public static int[] shotHeights = {8, 4};
   /**
    * Shot spawn offsets: x by [weapon][facing], y by [weapon]. For weapon 0 facing right, a shot
    * starts 16 units right of and 9 units below the player's corner.
    */
   public static int[][] weaponOffsetX = {{1048576, 0}, {1835008, 262144}};
   public static int[] weaponOffsetY = {589824, 524288};
   /**
    * Shot x velocity by [weapon][facing][shot]. Weapon 0 flies 13 units per tick. Weapon 1's three
    * shots move about 5.6, 8 and 5.8 units per tick, negated when facing left.
    */
   public static int[][][] shotVxTable = {{{851968, 0, 0}, {-851968, 0, 0}}, {{367001, 524288, 380108}, {-367001, -524288, -380108}}};
   /**
    * Shot y velocity by [weapon][shot]. Weapon 1 gives about 5.6 upward, level, and 5.8 downward,
    * which fans its three shots out.
    */
   public static int[][] shotVyTable = {{0, 0, 0}, {-367001, 0, 380108}};
   /**
    * Centre plus eight directions at 16 units, 11 on the diagonals, used to place effect rings.
    * Divided by 6 they become drifts of about 2.7 and 1.8 units per tick.
    */
   public static int[] dirOffsetX = {0, 1048576, 720896, 0, -720896, -1048576, -720896, 0, 720896};
   public static int[] dirOffsetY = {0, 0, 720896, 1048576, 720896, 0, -720896, -1048576, -720896};
   /**
    * Per-tick speeds for aimed enemy bullets, indexed by the distances to the target in 16-unit
    * cells. Row 0 gives full x speed for a level target. Seven rows and columns restrict aiming to
    * targets closer than 112 units on both axes.
    */
   public static int[][] cosTable = {
      {65536, 65536, 65536, 65536, 65536, 65536, 65536},
      {0, 46530, 58326, 62258, 63569, 64224, 64880},
      {0, 29490, 46530, 54394, 58326, 60948, 62258},
      {0, 20970, 36044, 46530, 52428, 56360, 58326},
      {0, 15728, 29490, 39321, 46530, 51117, 54394},
      {0, 13107, 24247, 33423, 40631, 46530, 50462},
      {0, 10485, 20970, 29490, 36044, 41942, 46530}
   };
   /**
    * x velocities for the six arcing boss shots, from -6 to -1 units per tick, picked by (phase64
    * - 40) >> 2.
    */
   public static int[] bossShotSpeeds = {-393216, -327680, -262144, -196608, -131072, -65536};
   /**
    * Player sprite column by [animState][animStep]. Walking cycles through frames 3, 3, 1, 2, 2, 1
    * as animStep counts down, and the other states hold a single frame.
    */
   public static byte[][] animFrames = {{0, 0, 0, 0, 0, 0}, {3, 3, 1, 2, 2, 1}, {2, 2, 2, 2, 2, 2}, {3, 3, 3, 3, 3, 3}, {1, 1, 1, 1, 1, 1}, {3, 3, 3, 3, 3, 3}};
   public static int[][][] frameOffsets = {{{0, 0, 0, -65536, 0, 0, 0, 0}, {-327680, -327680, -327680, -262144, -327680, -327680, -327680, -327680}}, {{0, 0, 0, 0, 0, -65536, 0, 0}, {-327680, -327680, -327680, -327680, -327680, -262144, -327680, -327680}}};
   public static int[] sideOffsets = {-655360, 1703936};
   /**
    * expImgs index by [effectKind][effectLife], used while life is under 4. Row 3 uses frames 5 to
    * 8, which exist only in the larger level 4 and 5 arrays.
    */
   public static byte[][] explosionFrames = {{3, 2, 1, 0}, {4, 4, 4, 4}, {3, 3, 3, 3}, {8, 7, 6, 5}};
   /**
    * Enemy image column by [actorKindArray - 1][actorTimer & 7]. A zero entry makes
    * drawEnemyActors use the shared base, hitA, hitB cycle instead of a stageImgs frame.
    */
   public static byte[][] frameSet = {
      {0, 0, 0, 0, 0, 0, 0, 0},
      {1, 1, 1, 1, 1, 1, 1, 1},
      {2, 2, 2, 2, 2, 2, 2, 2},
      {3},
      {4, 4, 4, 4, 4, 4, 4, 4},
      {5, 5, 5, 5, 5, 5, 5, 5},
      {6, 6, 6, 6, 6, 6, 6, 6},
      {7, 8, 8, 7, 7, 9, 9, 7},
      {3, 3, 3, 3, 3, 3, 3, 3},
      {0, 0, 0, 0, 0, 0, 0, 0},
      {0, 1, 0, 1, 0, 1, 0, 1},
      {2, 3, 2, 3, 2, 3, 2, 3},
      {0, 0, 0, 0, 0, 0, 0, 0}
   };
   /**
    * Backdrop y offset per level, used by the default case of drawFrame for levels 2 to 5.
    */
   public static byte[] backdropYOffsets = {40, 0, 0, 0, 0, 72};
   /**
    * Margin kept between the view and each map edge, per level; level 5 keeps 16 units.
    */
   public static int[] cameraLimit = {0, 0, 0, 0, 0, 1048576};
   /**
    * HUD images loaded by loadTitleImages and drawn around the gameplay frame in state 8.
    */
   Image imageTop;
   Image bottomImage;
   int score = 0;
   /**
    * State per player shot. [0] is 1 for a normal shot, 2 for a bomb-mode shot and 0 once it hits
    * something. For bomb-mode shots, [1] counts trail images up to 4 and [2] selects the trail
    * image.
    */
   int[][] playerShotState = new int[10][3];
   /**
    * Highlighted entry on the weapon screen, copied into selectedWeapon on confirm.
    */
   int subIndex = 0;
   /**
    * Toggled by '#' during play. It switches the player to pImgs, makes new shots bomb-mode
    * (double damage, trail), and picks the HUD icon.
    */
   boolean bombFlag = false;
   /**
    * Single counter shared by every enemy whose frame column is 0. It is incremented once per such
    * enemy drawn, so they step through the base, hitA and hitB images together.
    */
   int hitCounter = 0;
   /**
    * Bomb-mode shot image by facing. Index 0 is also the HUD icon beside the score.
    */
   Image[] bombShotImages = new Image[2];
   /**
    * Trail images drawn behind bomb-mode shots, chosen by playerShotState[idx][2].
    */
   Image[] exImgs = new Image[3];
   /**
    * 0 after a right key and 1 after a left key. It selects the bomb-shot image and the side its
    * trail is drawn on.
    */
   int facing = 0;
   /**
    * Bomb-mode player sprites: one pair each for frames 1, 2 and 3, left-facing first. Other
    * frames use the first pair.
    */
   Image[] pImgs = new Image[6];
   /**
    * HUD icons for bombFlag off (0) and on (1).
    */
   Image[] hImgs = new Image[2];
   /**
    * Title menu item images, one for each menuIndex 0 to 4.
    */
   Image[] mImgs = new Image[5];
   /**
    * Second image of the shared enemy frame cycle, by facing; hitB on the next line is the third.
    */
   Image[] hitA = new Image[2];
   Image[] hitB = new Image[2];
   /**
    * Sound setting kept in record store "f". playSound does nothing while it is false.
    */
   boolean musicOn = true;
   boolean doneF = false;
   /**
    * Prefetched player for /1.wav, started on every tick that fire is held during play.
    */
   Player musicPlayer;
   Player player2;

   /**
    * While the splash runs, each call clears to white and advances introTick. Ticks 1 to 10 show
    * the first image at the top left, 11 to 20 the second centred, and 21 to 31 the third centred
    * by its own size. Tick 31 drops all three references and ends the intro. After that each call
    * publishes graphics through gfx, then either runs one renderScreen step or, when paused, draws
    * the pause overlay.
    */
   public void paint(Graphics graphics) {
      if (this.inIntro) {
         graphics.setColor(255, 255, 255);
         graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
         this.introTick++;
         if (this.introTick <= 10) {
            try {
               this.logoImage = Image.createImage("/monternet.png");
            } catch (IOException e) {
            }

            graphics.drawImage(this.logoImage, 0, 0, 20);
         } else if (this.introTick <= 20) {
            try {
               this.spImage = Image.createImage("/sp.png");
            } catch (IOException e) {
               e.printStackTrace();
            }

            graphics.drawImage(this.spImage, this.getWidth() / 2, this.getHeight() / 2, 3);
         } else if (this.introTick <= 31) {
            try {
               this.cpImage = Image.createImage("/cp.png");
            } catch (IOException e) {
            }

            graphics.drawImage(this.cpImage, (this.getWidth() - this.cpImage.getWidth()) / 2, (this.getHeight() - this.cpImage.getHeight()) / 2, 0);
            if (this.introTick == 31) {
               // Clearing the splash references before System.gc lets those images be reclaimed
               // before loading starts.
               this.logoImage = null;
               this.cpImage = null;
               this.spImage = null;
               this.inIntro = false;
               System.gc();
            }
         }
      } else {
         gfx = graphics;
         // Font.getFont(0, 1, 8) is the system face, bold, small size, used for all later text.
         Font font = Font.getFont(0, 1, 8);
         gfx.setFont(font);
         if (!paused) {
            this.renderScreen();
         } else {
            gfx.setColor(128, 128, 128);
            // The grey overlay covers the strip below the playfield. Anchors 1|16 and 8|32 are
            // HCENTER|TOP and RIGHT|BOTTOM, so the second label hugs the bottom-right corner.
            gfx.fillRect(0, gameY + 168, screenW, (screenH - 168) / 2);
            gfx.setColor(16776960);
            gfx.drawString("暂停", screenW / 2, (gameY + 168) / 2, 1 | 16);
            gfx.setColor(255, 255, 255);
            gfx.drawString("继续", screenW - 4, screenH - 4, 8 | 32);
            gfx.clipRect(gameX, gameY, 168, 168);
            // Pressed keys are discarded on every paused paint, so nothing typed during the pause
            // acts when play resumes. keyPressed still handles -7 to unpause.
            keysPressed = 0;
         }
      }
   }

   /**
    * Measures the screen and centres the 168-pixel square; on a 176 by 208 screen gameX is 4 and
    * gameY is 20. It then measures the default font, reads the sound setting and the stages
    * reached, prepares the sound player and shows this canvas. gameState starts at 0, so the
    * first renderScreen after the splash begins loading.
    */
   public ShooterCanvas(Display disp, Act0001 midlet) {
      display = disp;
      this.midlet = midlet;
      this.runtime = Runtime.getRuntime();
      screenW = this.getWidth();
      screenH = this.getHeight();
      // Subtraction binds tighter than >>, so this is (screenW - 168) / 2, rounded down.
      gameX = screenW - 168 >> 1;
      gameY = screenH - 168 >> 1;
      startTime = System.currentTimeMillis();
      this.defaultFont = Font.getDefaultFont();
      digitWidth = this.defaultFont.stringWidth("0");
      lineHeight = this.defaultFont.getHeight();
      this.defaultFont = null;
      loadIndex = 0;
      this.loadSettings();
      this.loadProgress();
      this.initSound();
      display.setCurrent(this);
   }

   /**
    * Pauses automatically when the canvas is hidden during gameplay. Clearing both key sets keeps
    * a key held at that moment from staying set after the canvas returns.
    */
   protected void hideNotify() {
      if (gameState == 8) {
         paused = true;
         keysPressed = 0;
         heldKeys = 0;
      }
   }

   /**
    * Turns raw key codes into keysPressed and heldKeys bits and handles a few state changes
    * directly. Codes -10 and -11 are ignored. -7 backs out of sub-screens and toggles pause in
    * play. -6 opens the in-game menu from play and otherwise acts as FIRE. '#' (35) toggles
    * bombFlag in play. Other codes go through getGameAction, where 1, 2, 5, 6 and 8 are UP, LEFT,
    * RIGHT, DOWN and FIRE.
    */
   public void keyPressed(int keyCode) {
      int gameAction = 0;
      if (keyCode != -10) {
         if (keyCode != -11) {
            switch(keyCode) {
               case -7:
                  // From the pause menu's help (26) and sound (27) screens, -7 returns to the
                  // pause menu. From the title's level select, help and sound screens (21, 22,
                  // 24), it returns to the title.
                  if (gameState == 26) {
                     gameState = 25;
                  } else if (gameState == 27) {
                     gameState = 25;
                  } else if (gameState == 21) {
                     gameState = 2;
                  } else if (gameState == 22) {
                     gameState = 2;
                  } else if (gameState == 24) {
                     gameState = 2;
                  }

                  // Checked after the chain above, so in gameplay the same key toggles pause on
                  // and off.
                  if (gameState == 8) {
                     if (paused) {
                        paused = false;
                     } else {
                        paused = true;
                     }

                     this.pauseLatch = false;
                  }
                  break;
               case -6:
                  // While paused, -6 is swallowed entirely. In gameplay it opens the pause menu
                  // with the cursor on the first entry instead of acting as FIRE.
                  if (paused) {
                     return;
                  }

                  if (gameState == 8) {
                     this.menuCursor = 1;
                     gameState = 25;
                     return;
                  }

                  keysPressed |= 1048576;
                  heldKeys |= 1048576;
                  return;
               case 35:
                  if (gameState == 8) {
                     this.bombFlag = !this.bombFlag;
                  }
                  break;
               // Digits 48 to 57 each set one bit. '3' (51) has no case here and falls through to
               // getGameAction.
               case 48:
                  keysPressed |= 1;
                  heldKeys |= 1;
                  // '0' on the game-over screen also drops the stage images, since that key leads
                  // back to the title through resetGame.
                  if (gameState == 12) {
                     backImage = null;
                     stageImgs = null;
                     expImgs = null;
                     shotImages = null;
                  }
                  break;
               case 49:
                  keysPressed |= 2;
                  heldKeys |= 2;
                  break;
               case 50:
                  keysPressed |= 4;
                  heldKeys |= 4;
                  break;
               case 52:
                  keysPressed |= 16;
                  heldKeys |= 16;
                  // On the title screen, '4' and LEFT move menuIndex down and '6' and RIGHT move
                  // it up, clamped to 0 to 4. This happens here rather than in updateTitleInput.
                  if (gameState == 2) {
                     if (this.menuIndex > 0) {
                        --this.menuIndex;
                     }
                  }
                  break;
               case 53:
                  keysPressed |= 32;
                  heldKeys |= 32;
                  break;
               case 54:
                  keysPressed |= 64;
                  heldKeys |= 64;
                  if (gameState == 2) {
                     if (this.menuIndex < 4) {
                        ++this.menuIndex;
                     }
                  }
                  break;
               case 55:
                  keysPressed |= 128;
                  heldKeys |= 128;
                  break;
               case 56:
                  keysPressed |= 256;
                  heldKeys |= 256;
                  break;
               case 57:
                  keysPressed |= 512;
                  heldKeys |= 512;
                  break;
               default:
                  // getGameAction can throw for a code the device does not map. The exception is
                  // printed and gameAction stays 0, so the key has no effect.
                  try {
                     gameAction = this.getGameAction(keyCode);
                  } catch (Exception e) {
                     e.printStackTrace();
                  }

                  switch(gameAction) {
                     case 1:
                        keysPressed |= 131072;
                        heldKeys |= 131072;
                        break;
                     case 2:
                        keysPressed |= 65536;
                        heldKeys |= 65536;
                        if (gameState == 2) {
                           if (this.menuIndex > 0) {
                              --this.menuIndex;
                           }
                        }
                        break;
                     case 5:
                        keysPressed |= 262144;
                        heldKeys |= 262144;
                        if (gameState == 2) {
                           if (this.menuIndex < 4) {
                              ++this.menuIndex;
                           }
                        }
                        break;
                     case 6:
                        keysPressed |= 524288;
                        heldKeys |= 524288;
                        break;
                     case 8:
                        keysPressed |= 1048576;
                        heldKeys |= 1048576;
                        break;
                     default:
                        break;
                  }
            }

         }
      }
   }

   /**
    * Clears only the matching heldKeys bit and leaves keysPressed for its consumer. Both soft keys
    * clear the FIRE bit, which -6 sets on press.
    */
   public void keyReleased(int keyCode) {
      int gameAction = 0;
      switch(keyCode) {
         case -7:
            // Each constant is the complement of the bit set on press; -1048577 is ~0x100000.
            heldKeys &= -1048577;
            break;
         case -6:
            heldKeys &= -1048577;
            break;
         case 48:
            heldKeys &= -2;
            break;
         case 49:
            heldKeys &= -3;
            break;
         case 50:
            heldKeys &= -5;
            break;
         case 52:
            heldKeys &= -17;
            break;
         case 53:
            heldKeys &= -33;
            break;
         case 54:
            heldKeys &= -65;
            break;
         case 55:
            heldKeys &= -129;
            break;
         case 56:
            heldKeys &= -257;
            break;
         case 57:
            heldKeys &= -513;
            break;
         default:
            try {
               gameAction = this.getGameAction(keyCode);
            } catch (Exception e) {
               e.printStackTrace();
            }

            switch(gameAction) {
               case 1:
                  heldKeys &= -131073;
                  break;
               case 2:
                  heldKeys &= -65537;
                  break;
               case 5:
                  heldKeys &= -262145;
                  break;
               case 6:
                  heldKeys &= -524289;
                  break;
               case 8:
                  heldKeys &= -1048577;
                  break;
               default:
                  break;
            }
      }

   }

   /**
    * Runs exactly one step of the state chosen by gameState on each paint, plus the soft-key
    * labels and clipping that some states draw here. Most states come in pairs: a reset step (3,
    * 5, 7, 9, 11, 13, 18, 19) clears counters and moves to its update step, which draws and waits
    * for input or a timer. Load steps 16 and 17 do one image per call, so the percentage is
    * redrawn between images.
    */
   public void renderScreen() {
      System.out.println("I:" + gameState);
      switch(gameState) {
         case 0:
            this.startLoading();
            break;
         case 1:
            this.resetGame();
            break;
         case 2:
            this.updateTitle();
            break;
         case 3:
            gfx.setColor(0, 0, 0);
            gfx.fillRect(0, 0, this.getWidth(), this.getHeight());
            this.startWeaponSelect();
            break;
         case 4:
            this.updateSubWeapon();
            gfx.setColor(255, 255, 255);
            gfx.drawString("确定", gameX, screenH - 4, 4 | 32);
            // Labels are drawn before clipRect, so they land below the playfield while the later
            // drawing in this call is clipped to it.
            gfx.clipRect(gameX, gameY, 168, 168);
            break;
         case 5:
            this.startBriefing();
            break;
         case 6:
            this.updateBriefing();
            gfx.setColor(255, 255, 255);
            gfx.drawString("确定", gameX, screenH - 4, 4 | 32);
            gfx.clipRect(gameX, gameY, 168, 168);
            break;
         case 7:
            this.startStageData();
            break;
         case 8:
            // Gameplay frame: clear, clip to the playfield for the world, then reset the clip to
            // the whole screen for the HUD. The countdown shows stateTimer / 10 as three digits.
            // For 2800 that is 280, drawn as 0 at +156, 8 at +144 and 2 at +132.
            gfx.setColor(0, 0, 0);
            gfx.fillRect(0, 0, this.getWidth(), this.getHeight());
            gfx.clipRect(gameX, gameY, 168, 168);
            this.updateGameFrame();
            gfx.setClip(0, 0, this.getWidth(), this.getHeight());
            gfx.drawImage(this.imageTop, 2, 1, 0);
            gfx.drawImage(this.bottomImage, 106, this.getHeight() - 16, 0);
            gfx.setColor(255, 255, 255);
            gfx.drawString(":", 128, this.getHeight() - 17, 0);
            gfx.drawImage(this.bombShotImages[0], 25, this.getHeight() - 16, 0);
            gfx.drawString("" + this.score, 50, this.getHeight() - 16, 0);
            int timeVal = stateTimer / 10;
            int digit1 = timeVal % 10;
            gfx.drawImage(digitImages[digit1], 156 + gameX, this.getHeight() - 13, 0);
            int timeHi = timeVal / 10;
            int digit2 = timeHi % 10;
            gfx.drawImage(digitImages[digit2], 144 + gameX, this.getHeight() - 13, 0);
            int digit3 = timeHi / 10 % 10;
            gfx.drawImage(digitImages[digit3], 132 + gameX, this.getHeight() - 13, 0);
            // The bar is healthGauge * 3 / 4 wide and shifts from green to red. At 128 the colour
            // is (0, 255, 0) and the width 96; at 64 it is (128, 127, 0) and 48.
            if (healthGauge > 0) {
               gfx.setColor(255 - ((healthGauge << 1) - 1), (healthGauge << 1) - 1, 0);
               gfx.fillRect(31, 4, healthGauge * 3 / 4, 6);
            }

            gfx.drawImage(gaugeImage, 25, 1, 0);
            if (this.bombFlag) {
               gfx.drawImage(this.hImgs[1], this.getWidth() - 30, 1, 0);
            } else {
               gfx.drawImage(this.hImgs[0], this.getWidth() - 30, 1, 0);
            }
            break;
         case 9:
            this.nextStage();
            gfx.setColor(0, 0, 0);
            gfx.fillRect(0, gameY + 168, screenW, (screenH - 168) / 2);
            gfx.setColor(255, 255, 255);
            gfx.drawString("确定", gameX, screenH - 4, 4 | 32);
            break;
         case 10:
            this.updateStageClear();
            break;
         case 11:
            this.resetGameOver();
            gfx.setColor(0, 0, 0);
            gfx.fillRect(0, gameY + 168, screenW, (screenH - 168) / 2);
            gfx.setColor(255, 255, 255);
            gfx.drawString("确定", gameX, screenH - 4, 4 | 32);
            break;
         case 12:
            this.updateGameOver();
            break;
         case 13:
            this.resetEnding();
            break;
         case 14:
            this.updateEnding();
            break;
         case 16:
            this.loadStageAssets();
            break;
         case 17:
            gfx.setColor(0, 0, 0);
            gfx.fillRect(0, gameY + 168, screenW, (screenH - 168) / 2);
            this.updateLoading();
            break;
         case 18:
            this.startStageLoad();
            gfx.setColor(0, 0, 0);
            gfx.fillRect(0, gameY + 168, screenW, (screenH - 168) / 2);
            break;
         case 19:
            this.startIntro();
            break;
         case 20:
            gfx.setColor(255, 255, 255);
            gfx.drawString("确定", gameX, screenH - 4, 4 | 32);
            gfx.clipRect(gameX, gameY, 168, 168);
            this.updateIntroScroll();
            break;
         case 21:
            gfx.setColor(0, 0, 0);
            gfx.fillRect(0, gameY + 168, screenW, (screenH - 168) / 2);
            gfx.setColor(255, 255, 255);
            gfx.drawString("确定", gameX, screenH - 4, 4 | 32);
            gfx.drawString("返回", screenW - 4, screenH - 4, 8 | 32);
            this.updateLevelSelect();
            break;
         case 22:
         case 26:
            gfx.setColor(0, 0, 0);
            gfx.fillRect(0, gameY + 168, screenW, (screenH - 168) / 2);
            gfx.setColor(255, 255, 255);
            gfx.drawString("返回", screenW - 4, screenH - 4, 8 | 32);

            try {
               this.drawHelpScreen();
            } catch (Exception e) {
               e.printStackTrace();
            }
            break;
         case 23:
            // Saves the sound setting first and ends the repaint loop; the notifyDestroyed call
            // after it ends the application.
            this.saveSettings();
            this.midlet.thread = null;
            this.midlet.notifyDestroyed();
            break;
         case 24:
         case 27:
            gfx.setColor(0, 0, 0);
            gfx.fillRect(0, gameY + 168, screenW, (screenH - 168) / 2);
            gfx.setColor(255, 255, 255);
            gfx.drawString("返回", screenW - 4, screenH - 4, 8 | 32);
            this.drawSoundMenu();
            break;
         case 25:
            gfx.setColor(0, 0, 0);
            gfx.fillRect(0, gameY + 168, screenW, (screenH - 168) / 2);
            gfx.setColor(255, 255, 255);
            gfx.drawString("确定", gameX, screenH - 4, 4 | 32);
            this.updateGameMenuInput();
            this.drawGameMenu();
            break;
         default:
            break;
      }

   }

   /**
    * Handles the in-game menu that -6 opens. FIRE or '5' acts on menuCursor: 1 resume, 2 help
    * (from page 1), 3 sound, 4 title. UP or '2' and DOWN or '8' move the cursor within 1 to 4.
    * Resuming clears both key sets so the confirming press does not also fire. The block is
    * skipped while transitionFlags bit 1 is set, and pressed keys are cleared after each handled
    * frame.
    */
   public void updateGameMenuInput() {
      if ((transitionFlags & 1) == 0) {
         if ((keysPressed & 0x100020) != 0) {
            if (this.menuCursor == 1) {
               gameState = 8;
               keysPressed = 0;
               heldKeys = 0;
            } else if (this.menuCursor == 2) {
               gameState = 26;
               this.helpIdx = 1;
            } else if (this.menuCursor == 3) {
               gameState = 27;
            } else if (this.menuCursor == 4) {
               gameState = 2;
            }
         } else if ((keysPressed & 131076) != 0) {
            if (this.menuCursor > 1) {
               --this.menuCursor;
            }
         } else if ((keysPressed & 524544) != 0 && this.menuCursor < 4) {
            ++this.menuCursor;
         }

         keysPressed = 0;
      }
   }

   /**
    * Draws all four entries in white, then redraws the one under menuCursor in yellow on top. Rows
    * sit at gameY + 25, 52, 79 and 106, at raw screen coordinates.
    */
   public void drawGameMenu() {
      gfx.setColor(0, 0, 0);
      gfx.fillRect(0, 0, this.getWidth(), this.getHeight());
      this.drawText("继续游戏", 63, gameY + 34 - 9, 255, 255, 255);
      this.drawText("查看帮助", 63, gameY + 51 + 1, 255, 255, 255);
      this.drawText("音效设置", 63, gameY + 68 + 11, 255, 255, 255);
      this.drawText("回主菜单", 63, gameY + 85 + 21, 255, 255, 255);
      if (this.menuCursor == 1) {
         this.drawText("继续游戏", 63, gameY + 34 - 9, 255, 255, 0);
      } else if (this.menuCursor == 2) {
         this.drawText("查看帮助", 63, gameY + 51 + 1, 255, 255, 0);
      } else if (this.menuCursor == 3) {
         this.drawText("音效设置", 63, gameY + 68 + 11, 255, 255, 0);
      } else if (this.menuCursor == 4) {
         this.drawText("回主菜单", 63, gameY + 85 + 21, 255, 255, 0);
      }

   }

   /**
    * With only two choices, either vertical key flips musicOn, and the chosen line is drawn
    * yellow. The change is stored only when state 23 runs saveSettings.
    */
   public void drawSoundMenu() {
      if ((keysPressed & 131076) != 0) {
         if (this.musicOn) {
            this.musicOn = false;
         } else {
            this.musicOn = true;
         }
      }

      if ((keysPressed & 524544) != 0) {
         if (this.musicOn) {
            this.musicOn = false;
         } else {
            this.musicOn = true;
         }
      }

      keysPressed = 0;
      gfx.setColor(0, 0, 0);
      gfx.fillRect(0, 0, this.getWidth(), this.getHeight());
      this.drawText("音效设置", 64, 34, 255, 255, 255);
      if (this.musicOn) {
         this.drawText("开", 80, 68, 255, 255, 0);
         this.drawText("关", 80, 85, 255, 255, 255);
      } else {
         this.drawText("开", 80, 68, 255, 255, 255);
         this.drawText("关", 80, 85, 255, 255, 0);
      }

   }

   /**
    * Drops the per-stage image arrays so they can be collected. loadStageAssets allocates fresh
    * ones sized for the next level.
    */
   public void releaseImages() {
      if (backImage != null) {
         backImage = null;
      }

      if (stageImgs != null) {
         stageImgs = null;
      }

      if (shotImages != null) {
         shotImages = null;
      }

      if (expImgs != null) {
         expImgs = null;
      }

   }

   /**
    * Draws at raw screen coordinates with an explicit colour. The three-argument drawText instead
    * scales by 3/2 from the playfield corner and keeps the current colour.
    */
   public void drawText(String text, int x, int y, int r, int g, int b) {
      gfx.setColor(r, g, b);
      gfx.drawString(text, x, y, 0);
   }

   /**
    * Moves levelCursor between 1 and maxLevel, the highest stage reached. FIRE or '5' starts that
    * stage through state 3 with currentLevel = levelCursor - 1. With maxLevel 3, the cursor stops
    * at 3 and only three rows are drawn.
    */
   private void updateLevelSelect() {
      if ((keysPressed & 131076) != 0 && this.levelCursor > 1) {
         --this.levelCursor;
      }

      if ((keysPressed & 524544) != 0 && this.levelCursor < this.maxLevel) {
         ++this.levelCursor;
      }

      if ((keysPressed & 0x100020) != 0) {
         gameState = 3;
         keysPressed = 0;
         currentLevel = this.levelCursor - 1;
         this.releaseImages();
      } else {
         this.drawLevelSelect();
      }

      keysPressed = 0;
   }

   /**
    * Each of the six rows appears only once maxLevel reaches it. The selected row first gets
    * drawSelectionBar, then its label in yellow; labels are 25 pixels apart from y 45.
    */
   private void drawLevelSelect() {
      gfx.setColor(0, 0, 0);
      gfx.fillRect(0, 0, this.getWidth(), this.getHeight());
      this.drawText("", 36, 2, 255, 255, 255);
      this.drawText("难度选择", 60, 21, 255, 255, 255);
      if (this.levelCursor == 1 && this.maxLevel >= 1) {
         this.drawSelectionBar(14 + 15);
         this.drawText("第一关", 65, 45, 255, 255, 0);
      } else if (this.maxLevel >= 1) {
         this.drawText("第一关", 65, 45, 255, 255, 255);
      }

      if (this.levelCursor == 2 && this.maxLevel >= 2) {
         this.drawSelectionBar(14 + 32);
         this.drawText("第二关", 65, 70, 255, 255, 0);
      } else if (this.maxLevel >= 2) {
         this.drawText("第二关", 65, 70, 255, 255, 255);
      }

      if (this.levelCursor == 3 && this.maxLevel >= 3) {
         this.drawSelectionBar(14 + 49);
         this.drawText("第三关", 65, 95, 255, 255, 0);
      } else if (this.maxLevel >= 3) {
         this.drawText("第三关", 65, 95, 255, 255, 255);
      }

      if (this.levelCursor == 4 && this.maxLevel >= 4) {
         this.drawSelectionBar(14 + 66);
         this.drawText("第四关", 65, 120, 255, 255, 0);
      } else if (this.maxLevel >= 4) {
         this.drawText("第四关", 65, 120, 255, 255, 255);
      }

      if (this.levelCursor == 5 && this.maxLevel >= 5) {
         this.drawSelectionBar(14 + 82);
         this.drawText("第五关", 65, 145, 255, 255, 0);
      } else if (this.maxLevel >= 5) {
         this.drawText("第五关", 65, 145, 255, 255, 255);
      }

      if (this.levelCursor == 6 && this.maxLevel >= 6) {
         this.drawSelectionBar(14 + 98);
         this.drawText("第六关", 65, 170, 255, 255, 0);
      } else if (this.maxLevel >= 6) {
         this.drawText("第六关", 65, 170, 255, 255, 255);
      }

   }

   /**
    * Draws four nested bands across the playfield width, each 4 pixels shorter and 2 pixels lower
    * than the last, starting at rowY * 3 / 2. For rowY 29 the outer band starts at 41 and is 21
    * high; the inner one starts at 47 and is 9 high.
    */
   public void drawSelectionBar(int rowY) {
      gfx.setColor(3113650);
      gfx.fillRect(gameX, rowY * 3 / 2 - 2, 168, 21);
      gfx.setColor(2187714);
      gfx.fillRect(gameX, rowY * 3 / 2, 168, 17);
      gfx.setColor(2315162);
      gfx.fillRect(gameX, rowY * 3 / 2 + 2, 168, 13);
      gfx.setColor(9090);
      gfx.fillRect(gameX, rowY * 3 / 2 + 4, 168, 9);
   }

   /**
    * Two help pages chosen by helpIdx; UP or '2' and DOWN or '8' move between 1 and 2. Text sits
    * at 17-pixel steps from the playfield corner, unscaled, and renderScreen catches any exception
    * thrown here.
    */
   private void drawHelpScreen() {
      if ((keysPressed & 131076) != 0 && this.helpIdx > 1) {
         --this.helpIdx;
      }

      if ((keysPressed & 524544) != 0 && this.helpIdx < 2) {
         ++this.helpIdx;
      }

      gfx.setColor(0, 0, 0);
      gfx.fillRect(0, 0, this.getWidth(), this.getHeight());
      if (this.helpIdx == 1) {
         this.drawText("帮助", gameX + 70, gameY, 255, 255, 255);
         this.drawText("这是一款过关型游戏；共有六", gameX + 3, gameY + 17, 255, 255, 255);
         this.drawText("关，每一关有一个特定任务。", gameX + 3, gameY + 34, 255, 255, 255);
         this.drawText("按键说明：", gameX + 3, gameY + 51, 255, 255, 255);
         this.drawText("4键同左键，6键同右键，", gameX + 3, gameY + 68, 255, 255, 255);
         this.drawText("2键同上键，8键同下键，", gameX + 3, gameY + 85, 255, 255, 255);
         this.drawText("5键同中间键，起确定作用和", gameX + 3, gameY + 102, 255, 255, 255);
         this.drawText("游戏中发射子弹。", gameX + 3, gameY + 119, 255, 255, 255);
         this.drawText("连续按两次向上键，将向上跳", gameX + 3, gameY + 136, 255, 255, 255);
         this.drawText("两次。按7键加速向左，按9键", gameX + 3, gameY + 153, 255, 255, 255);
      } else if (this.helpIdx == 2) {
         this.drawText("将加速向右。", gameX + 3, gameY, 255, 255, 255);
         this.drawText("#键火力切换", gameX + 3, gameY + 17, 255, 255, 255);
      }

      keysPressed = 0;
   }

   /**
    * Clears the screen and hands over to state 17, where updateLoading loads the shared images one
    * step per paint.
    */
   public void startLoading() {
      gfx.setColor(0, 0, 0);
      gfx.fillRect(0, 0, screenW, screenH);
      gameState = 17;
   }

   /**
    * Uses stateTimer as the loader step: 0 loads title and player images, 1 map chips, 2 HUD
    * images. Each step advances only after its loader reports loadIndex of at least 999. The three
    * loaders take 16, 7 and 15 calls, so animTicks reaches the 38 given to drawProgress exactly at
    * the end. The last step resets the counters and starts the intro story (19), which leads on to
    * the title.
    */
   public void updateLoading() {
      // Any stateTimer of 28 or more left from earlier restarts both counters at 0.
      if (stateTimer - 28 >= 0) {
         stateTimer = 0;
         animTicks = 0;
      }

      System.out.println("G:" + stateTimer);
      System.out.println("kkkk:" + loadIndex);
      switch(stateTimer) {
         case 0:
            this.loadTitleImages();
            ++animTicks;
            // Each loader increments loadIndex and jumps it to 999 on its last image. Resetting it
            // to 0 here readies the next loader.
            if (loadIndex >= 999) {
               ++stateTimer;
               loadIndex = 0;
            }
            break;
         case 1:
            this.loadMapImages();
            ++animTicks;
            if (loadIndex >= 999) {
               ++stateTimer;
               loadIndex = 0;
            }
            break;
         case 2:
            this.loadHudImages();
            ++animTicks;
            if (loadIndex >= 999) {
               gameState = 19;
               loadIndex = 0;
               stateTimer = 0;
            }
            break;
         default:
            break;
      }

      this.fillScreen(0, 0, 0);
      gfx.clipRect(gameX, gameY, 168, 168);
      this.drawProgress(animTicks, 38);
   }

   /**
    * Resets counters and pressed keys and clears transition bits 1 and 2, then enters the intro
    * scroll (20).
    */
   public void startIntro() {
      stateTimer = 0;
      animTicks = 0;
      keysPressed = 0;
      this.fillScreen(0, 0, 0);
      transitionFlags &= -2;
      transitionFlags &= -3;
      gameState = 20;
   }

   /**
    * Scrolls the intro text up 2 units per tick (stateTimer << 1). It leaves for resetGame (1) on
    * FIRE or '5', or on its own at stateTimer 224, when the last line at 432 has reached -16. Both
    * exits set bits 1 and 2, so advanceWithInput switches on the ninth call after that.
    */
   public void updateIntroScroll() {
      if ((transitionFlags & 1) == 0 && (keysPressed & 0x100020) != 0) {
         nextState = 1;
         keysPressed = 0;
         transitionFlags |= 1;
         transitionFlags |= 2;
      }

      // Repeats every tick after 224, which only resets the same bits again until the switch
      // happens.
      if (stateTimer - 224 >= 0) {
         nextState = 1;
         keysPressed = 0;
         transitionFlags |= 1;
         transitionFlags |= 2;
      }

      ++stateTimer;
      animTicks = this.advanceWithInput(animTicks);
      gfx.clipRect(gameX, gameY, 168, 168);
      this.fillScreen(0, 0, 0);
      int scroll = stateTimer << 1;
      gfx.setColor(128, 255, 255);
      this.drawText("-2307年7月3日-", 0, 112 - scroll);
      gfx.setColor(255, 255, 255);
      this.drawText("第3轨道", 12, 128 - scroll);
      this.drawText("电梯", 24, 144 - scroll);
      gfx.setColor(255, 0, 255);
      this.drawText("世纪一号", 12, 160 - scroll);
      gfx.setColor(255, 64, 64);
      this.drawText("-无法控制-", 12, 176 - scroll);
      gfx.setColor(128, 255, 255);
      this.drawText("-2307年7月4日-", 0, 208 - scroll);
      gfx.setColor(255, 255, 255);
      this.drawText("管理机构", 12, 224 - scroll);
      this.drawText("派遣调查团", 12, 240 - scroll);
      gfx.setColor(128, 255, 255);
      this.drawText("-2307年7月5日-", 0, 272 - scroll);
      gfx.setColor(255, 255, 255);
      this.drawText("与调查团", 12, 288 - scroll);
      gfx.setColor(255, 64, 64);
      this.drawText("联络中断", 12, 304 - scroll);
      gfx.setColor(128, 255, 255);
      this.drawText("-2307年7月7日-", 0, 336 - scroll);
      gfx.setColor(255, 255, 255);
      this.drawText("管理机构", 12, 352 - scroll);
      this.drawText("请求派遣金刚", 12, 368 - scroll);
      gfx.setColor(128, 255, 255);
      this.drawText("-2307年7月8日-", 0, 400 - scroll);
      gfx.setColor(255, 255, 255);
      this.drawText("金刚在夜间", 12, 416 - scroll);
      this.drawText("开始调查", 12, 432 - scroll);
      this.drawProgress(animTicks);
   }

   /**
    * Returns to the title. It clears all counters (including the goal bit), drops stage images,
    * reloads the title picture and sets state 2 directly, without a transition.
    */
   public void resetGame() {
      transitionFlags = 0;
      gameState = 0;
      nextState = 0;
      stateTimer = 0;
      animTicks = 0;
      currentLevel = 0;
      this.releaseImages();
      keysPressed = 0;
      this.fillScreen(0, 0, 0);
      transitionFlags &= -2;
      transitionFlags &= -3;

      try {
         titleImage = Image.createImage("/T.png");
      } catch (Exception e) {
         e.printStackTrace();
      }

      gameState = 2;
   }

   /**
    * Input comes first, so a confirm on this tick is already counted by advanceWithInput inside
    * updateTitleAnim; drawing comes last.
    */
   public void updateTitle() {
      this.updateTitleInput();
      this.updateTitleAnim();
      this.drawTitle();
   }

   /**
    * Acts on menuIndex, which keyPressed moves. 0 starts a game at currentLevel as it stands,
    * through a transition to state 3. 1 opens level select (21), 2 sound (24), 3 help on its first
    * page (22), and 4 exit (23).
    */
   public void updateTitleInput() {
      if ((transitionFlags & 1) == 0) {
         if ((keysPressed & 0x100020) != 0) {
            if (menuIndex == 0) {
               nextState = 3;
               this.releaseImages();
               keysPressed = 0;
               transitionFlags |= 1;
               transitionFlags |= 2;
            } else if (menuIndex == 1) {
               gameState = 21;
               keysPressed = 0;
            } else if (menuIndex == 2) {
               gameState = 24;
               keysPressed = 0;
            } else if (menuIndex == 3) {
               helpIdx = 1;
               gameState = 22;
               keysPressed = 0;
            } else if (menuIndex == 4) {
               // Exit drops the large image arrays before state 23 saves the setting and ends the
               // application.
               gameState = 23;
               keysPressed = 0;
               stageImgs = null;
               expImgs = null;
               shotImages = null;
               big = null;
               big2 = null;
               playerShotImages = null;
               chipImages = null;
               if (cpImage == null) {
                  try {
                     cpImage = Image.createImage("/cp.png");
                  } catch (Exception e) {
                     e.printStackTrace();
                  }
               }

               stageStartTime = System.currentTimeMillis();
            }

         }
      }
   }

   /**
    * stateTimer counts ticks on the title and wraps from 1024 back to 32. advanceWithInput
    * performs the delayed switch to state 3 after a start.
    */
   public void updateTitleAnim() {
      ++stateTimer;
      if (stateTimer - 1024 >= 0) {
         stateTimer = 32;
      }

      animTicks = this.advanceWithInput(animTicks);
   }

   /**
    * Reloads the title picture if an earlier state dropped it, then draws the menu item for
    * menuIndex.
    */
   public void drawTitle() {
      this.fillScreen(0, 0, 0);
      if (titleImage == null) {
         try {
            titleImage = Image.createImage("/T.png");
         } catch (Exception e) {
         }
      }

      gfx.drawImage(titleImage, 0, 0, 0);
      // mImgs is indexed directly by menuIndex, which keyPressed keeps within 0 to 4.
      gfx.drawImage(this.mImgs[menuIndex], 105, 100, 0);
      if (stateTimer - 14 < 0) {
      }

      this.drawProgress(animTicks);
   }

   /**
    * Prepares the weapon screen. It clears counters and transition bits, drops the title picture
    * and enters state 4.
    */
   public void startWeaponSelect() {
      gfx.clipRect(gameX, gameY, 168, 168);
      transitionFlags &= -2;
      transitionFlags &= -3;
      stateTimer = 0;
      animTicks = 0;
      this.fillScreen(0, 0, 0);
      keysPressed = 0;
      titleImage = null;
      gameState = 4;
   }

   /**
    * Same input, tick, draw order as the other menu screens.
    */
   public void updateSubWeapon() {
      this.updateSubWeaponInput();
      this.advanceSubWeapon();
      this.drawSubWeaponSelect();
   }

   /**
    * UP or '2' selects the strong shot (0) and DOWN or '8' the three-way shot (1). FIRE or '5'
    * confirms, copying subIndex into selectedWeapon and scheduling the stage load (18) through a
    * transition.
    */
   public void updateSubWeaponInput() {
      if ((transitionFlags & 1) == 0) {
         if ((keysPressed & 131076) != 0) {
            subIndex = 0;
            keysPressed = 0;
         }

         if ((keysPressed & 524544) != 0) {
            subIndex = 1;
            keysPressed = 0;
         }

         if ((keysPressed & 0x100020) != 0) {
            if (subIndex == 0) {
               selectedWeapon = 0;
               nextState = 18;
               keysPressed = 0;
               transitionFlags |= 1;
               transitionFlags |= 2;
               return;
            }

            if (subIndex == 1) {
               selectedWeapon = 1;
               nextState = 18;
               keysPressed = 0;
               transitionFlags |= 1;
               transitionFlags |= 2;
               return;
            }
         }

      }
   }

   public void advanceSubWeapon() {
      // Parses as (stateTimer + 1) & 31, so 31 wraps to 0.
      stateTimer = stateTimer + 1 & 31;
      animTicks = this.advanceWithInput(animTicks);
   }

   /**
    * Shows the player sprite with a preview: one shot for weapon 0, three spread shots for weapon
    * 1. Labels are 39 units apart and scaled by drawText.
    */
   public void drawSubWeaponSelect() {
      gfx.setColor(0, 0, 0);
      gfx.fillRect(0, 0, this.getWidth(), this.getHeight());
      gfx.setColor(255, 255, 255);
      String[] labels = {"1)强火力", "2)三向射击"};
      this.drawText("子弹类型选择", 0, 0);

      for(int idx = 0; idx < 2; ++idx) {
         if (subIndex == idx) {
            gfx.setColor(0, 255, 0);
         } else {
            gfx.setColor(255, 255, 255);
         }

         this.drawText(labels[idx], 0, 31 + idx * 39);
      }

      gfx.drawImage(big[0][0], 80, (this.getHeight() - big[0][0].getHeight()) / 2, 0);
      if (subIndex == 0) {
         gfx.drawImage(playerShotImages[0], 130, (this.getHeight() - big[0][0].getHeight()) / 2 + 10, 0);
      } else {
         gfx.drawImage(playerShotImages[1], 140, (this.getHeight() - big[0][0].getHeight()) / 2 + 10, 0);
         gfx.drawImage(playerShotImages[1], 130, (this.getHeight() - big[0][0].getHeight()) / 2 - 10, 0);
         gfx.drawImage(playerShotImages[1], 130, (this.getHeight() - big[0][0].getHeight()) / 2 + 30, 0);
      }

      this.drawProgress(animTicks);
   }

   /**
    * Clears transition bit 2 and the counters and enters state 16, whose loader starts from
    * stateTimer 0.
    */
   public void startStageLoad() {
      transitionFlags &= -3;
      stateTimer = 0;
      animTicks = 0;
      this.fillScreen(0, 0, 0);
      gameState = 16;
   }

   /**
    * Loads one stage over several paints, with stateTimer as the step. Step 0 sizes the image
    * arrays and reads the maps, 1 loads enemy or boss images, 2 and 3 explosions, 4 and 5 bullet
    * images, 6 the backdrop. Incremental steps wait for loadIndex of at least 999; single-image
    * steps set 999 themselves. stepCounts is each level's total call count; level 0 takes 1 + 15
    * + 5 + 1 + 4 + 1 + 1 = 28.
    */
   public void loadStageAssets() {
      int[] stepCounts = {28, 28, 28, 14, 24, 27};
      switch(stateTimer) {
         case 0:
            stageImgs = null;
            shotImages = null;
            expImgs = null;
            // Levels 3 and 5 use a single boss image. Level 4 has its own enemy set with nine
            // explosion frames, and level 5 sixteen bullet images for the boss attacks. Other
            // levels use a 2 by 10 enemy table.
            switch(currentLevel) {
               case 3:
                  stageImgs = new Image[1][1];
                  shotImages = new Image[5];
                  expImgs = new Image[5];
                  break;
               case 4:
                  stageImgs = new Image[2][4];
                  shotImages = new Image[5];
                  expImgs = new Image[9];
                  break;
               case 5:
                  stageImgs = new Image[1][1];
                  shotImages = new Image[16];
                  expImgs = new Image[9];
                  break;
               default:
                  stageImgs = new Image[2][10];
                  shotImages = new Image[5];
                  expImgs = new Image[5];
                  break;
            }

            // Collecting after the old arrays are dropped, and before the maps are read, avoids
            // holding the old and new stage data at once.
            this.runtime.gc();
            this.loadLevelAssets(currentLevel);
            ++stateTimer;
            ++animTicks;
            break;
         case 1:
            switch(currentLevel) {
               case 3:
                  this.loadBossImages(1);
                  loadIndex = 999;
                  break;
               case 4:
                  this.loadEnemyImages();
                  break;
               case 5:
                  this.loadBossImages(0);
                  loadIndex = 999;
                  break;
               default:
                  this.loadStageImages();
                  break;
            }

            ++animTicks;
            if (loadIndex >= 999) {
               ++stateTimer;
               loadIndex = 0;
            }
            break;
         case 2:
            this.loadExplosionImages();
            ++animTicks;
            if (loadIndex >= 999) {
               ++stateTimer;
               loadIndex = 0;
            }
            break;
         case 3:
            switch(currentLevel) {
               case 4:
               case 5:
                  this.loadExplosionImages2();
                  break;
               default:
                  loadIndex = 999;
                  break;
            }

            ++animTicks;
            if (loadIndex >= 999) {
               ++stateTimer;
               loadIndex = 0;
            }
            break;
         case 4:
            this.loadShotImages();
            ++animTicks;
            if (loadIndex >= 999) {
               ++stateTimer;
               loadIndex = 0;
            }
            break;
         case 5:
            switch(currentLevel) {
               case 3:
                  // Level 3 reuses an explosion frame as enemy bullet image 4.
                  shotImages[3] = expImgs[2];
                  loadIndex = 999;
                  break;
               case 5:
                  this.loadBossShots();
                  break;
               default:
                  loadIndex = 999;
                  break;
            }

            ++animTicks;
            if (loadIndex >= 999) {
               ++stateTimer;
               loadIndex = 0;
            }
            break;
         // Levels 0 and 2 to 5 load a backdrop. Level 1 draws drawScrollingBackground instead, so
         // it loads none.
         case 6:
            switch(currentLevel) {
               case 0:
                  this.loadBackground(1);
                  break;
               case 2:
               case 3:
               case 4:
                  this.loadBackground(0);
                  break;
               case 5:
                  this.loadBackground(2);
                  break;
               default:
                  break;
            }

            ++animTicks;
            // The last step goes straight to the briefing reset (5), without a transition, and
            // collects what loading left behind.
            gameState = 5;
            loadIndex = 0;
            stateTimer = 0;
            this.runtime.gc();
            break;
         default:
            break;
      }

      this.fillScreen(0, 0, 0);
      gfx.clipRect(gameX, gameY, 168, 168);
      // Because stepCounts matches the level's call count, the percentage reaches 100 on the
      // final step.
      this.drawProgress(animTicks, stepCounts[currentLevel]);
   }

   /**
    * Resets counters, transition bits and pressed keys and enters the briefing screen (6).
    */
   public void startBriefing() {
      transitionFlags &= -2;
      transitionFlags &= -3;
      stateTimer = 0;
      animTicks = 0;
      this.fillScreen(0, 0, 0);
      keysPressed = 0;
      gameState = 6;
   }

   /**
    * Briefing screen: a confirm schedules the stage start (7), which advanceWithInput performs a
    * few ticks later.
    */
   public void updateBriefing() {
      this.checkBriefingConfirm();
      this.advanceBriefingTick();
      this.drawStageIntro();
   }

   /**
    * FIRE or '5', while input is unlocked, schedules state 7 and locks input.
    */
   public void checkBriefingConfirm() {
      if ((transitionFlags & 1) == 0 && (keysPressed & 0x100020) != 0) {
         nextState = 7;
         keysPressed = 0;
         transitionFlags |= 1;
         transitionFlags |= 2;
      }
   }

   /**
    * stateTimer wraps within 0 to 31; advanceWithInput carries out the switch after a confirm.
    */
   public void advanceBriefingTick() {
      stateTimer = stateTimer + 1 & 31;
      animTicks = this.advanceWithInput(animTicks);
   }

   /**
    * Shows the stage number and two goal lines for the level. For levels 0, 2 and 3 it also draws
    * a goal image from stageImgs, and for level 2 a count of 4.
    */
   public void drawStageIntro() {
      String[][] labels = {{"击毁阻碍墙", "电梯内的", "四个角落", "保卫者", "空气锁内部", "外星人"}, {"侵入到内部", "歼灭敌人", "解除锁", "停止入侵", "扫荡敌人", "打倒！"}};
      this.fillScreen(0, 0, 0);
      gfx.setColor(255, 255, 255);
      this.drawText("第" + (currentLevel + 1) + "关", 0, 0);
      this.drawText("目标", 0, 16);
      this.drawText("5)开始", 16, 96);
      gfx.drawString(labels[0][currentLevel], 84 + gameX, 96 + gameY, 16 | 1);
      gfx.drawString(labels[1][currentLevel], 84 + gameX, 120 + gameY, 16 | 1);
      switch(currentLevel) {
         case 0:
            gfx.drawImage(stageImgs[0][1], 72 + gameX, 24 + gameY, 0);
            break;
         case 1:
            this.drawText("歼灭敌人", 16, 32);
            break;
         case 2:
            gfx.drawImage(stageImgs[0][3], 72 + gameX, 24 + gameY, 0);
            this.drawText("×4", 80, 32);
            break;
         case 3:
            gfx.drawImage(stageImgs[0][0], 72 + gameX, 24 + gameY, 0);
            break;
         case 4:
            this.drawText("未知的", 16, 32);
            break;
         case 5:
            this.drawText("未知的", 16, 32);
            break;
         default:
            break;
      }

      this.drawProgress(animTicks);
   }

   /**
    * Builds the live stage from per-level tables: start position, countdown and enemy bullet pool
    * size. It sets full health, empties the shot, bullet and effect pools, and puts the view at
    * its resting offset. Finally it fills the actor tables and enters gameplay (8). For level 0
    * the player starts at (48, 832) with 2800 ticks, shown as 280.
    */
   public void startStageData() {
      int[] startXs = {48, 96, 32, 32, 944, 48};
      int[] startYs = {832, 960, 320, 192, 448, 320};
      int[] timeLimits = {2800, 1300, 4200, 1500, 2300, 1800};
      byte[] bulletCounts = {32, 32, 32, 32, 32, 64};
      transitionFlags &= -2;
      transitionFlags &= -3;
      // The countdown is in ticks; the HUD divides it by 10.
      stateTimer = timeLimits[currentLevel];
      animTicks = 0;
      playerX = startXs[currentLevel] << 16;
      playerY = startYs[currentLevel] << 16;
      velX = 0;
      velY = 0;
      // Level 4 starts facing left, which also selects the wider left-facing view offset in
      // clampScroll.
      if (currentLevel - 4 == 0) {
         playerStateFlags = 1;
      } else {
         playerStateFlags = 0;
      }

      healthGauge = 128;
      animState = 0;
      animStep = 0;
      shotCooldown = 0;
      dashTimer = 0;
      maxSpeed = 262144;
      hitFlags = 2048;

      int idx;
      // 2048 is the free flag shared by every pool, so marking each slot with it empties the pool.
      for(idx = 7; idx >= 0; --idx) {
         shotFlags[idx] = 2048;
      }

      activeBulletCount = bulletCounts[currentLevel];
      enemyBulletX = null;
      enemyBulletY = null;
      enemyBulletVx = null;
      enemyBulletVy = null;
      enemyBulletW = null;
      enemyBulletH = null;
      enemyBulletHalfW = null;
      enemyBulletHalfH = null;
      enemyBulletDamage = null;
      enemyBulletFlags = null;
      enemyBulletLife = null;
      enemyBulletImage = null;
      // The pool is reallocated rather than cleared because levels use 32 or 64 slots.
      enemyBulletX = new int[activeBulletCount];
      enemyBulletY = new int[activeBulletCount];
      enemyBulletVx = new int[activeBulletCount];
      enemyBulletVy = new int[activeBulletCount];
      enemyBulletW = new byte[activeBulletCount];
      enemyBulletH = new byte[activeBulletCount];
      enemyBulletHalfW = new byte[activeBulletCount];
      enemyBulletHalfH = new byte[activeBulletCount];
      enemyBulletDamage = new byte[activeBulletCount];
      enemyBulletFlags = new int[activeBulletCount];
      enemyBulletLife = new int[activeBulletCount];
      enemyBulletImage = new int[activeBulletCount];

      for(idx = activeBulletCount - 1; idx >= 0; --idx) {
         enemyBulletFlags[idx] = 2048;
      }

      for(idx = 31; idx >= 0; --idx) {
         effectFlags[idx] = 2048;
      }

      // Places the view at the facing-right resting offset clampScroll aims for: 16 units left of
      // and 40 above the player.
      viewX = playerX - 1048576;
      viewY = playerY - 2621440;
      this.loadLevelTables(currentLevel);
      keysPressed = 0;
      this.fillScreen(0, 0, 0);
      gameState = 8;
   }

   /**
    * Reads the level's collision map (an MD file, one byte per 16-unit cell, row-major) and
    * background map (an MDG file, half size each way) into fresh 2D arrays. Level 1 also gets its
    * looping strip. It then publishes the dimensions and the goal index. For level 0 the map is 62
    * by 56 cells (3472 bytes) and the background 31 by 28. Each temporary buffer is dropped and
    * collected before the next allocation.
    */
   public void loadLevelAssets(int level) {
      int[] cols = {62, 16, 64, 24, 64, 14};
      int[] rowsA = {56, 64, 64, 16, 32, 24};
      int[] colsB = {31, 8, 32, 12, 32, 7};
      int[] rowsB = {28, 32, 32, 8, 16, 12};
      int[] goalIndices = {0, 21, 3, 0, 27, 0};
      String[] mapNames = {"/MD00.dat", "/MD01.dat", "/MD02.dat", "/MD03.dat", "/MD04.dat", "/MD05.dat"};
      String[] mapNames2 = {"/MDG00.dat", "/MDG01.dat", "/MDG02.dat", "/MDG03.dat", "/MDG04.dat", "/MDG05.dat"};
      mapArray = null;
      bgTiles = null;
      this.runtime.gc();
      int mapSize = cols[level] * rowsA[level];
      mapArray = new byte[rowsA[level]][cols[level]];
      bgTiles = new byte[rowsB[level]][colsB[level]];
      byte[] mapBytes = new byte[mapSize];

      try {
         // The file is read into one flat buffer and copied row by row. Cell (row, col) is byte
         // row * cols + col; for level 0, cell (2, 5) is byte 2 * 62 + 5 = 129.
         InputStream mapStream = this.getClass().getResourceAsStream(mapNames[level]);
         mapStream.skip(0L);
         new DataInputStream(mapStream).readFully(mapBytes);
         mapStream.close();
      } catch (Exception e) {
         e.printStackTrace();
      }

      for(int row = 0; row < rowsA[level]; ++row) {
         for(int col = 0; col < cols[level]; ++col) {
            mapArray[row][col] = mapBytes[row * cols[level] + col];
         }
      }

      mapBytes = null;
      this.runtime.gc();
      byte[] colBytes = new byte[colsB[level] * rowsB[level]];

      try {
         InputStream groupStream = this.getClass().getResourceAsStream(mapNames2[level]);
         groupStream.skip(0L);
         new DataInputStream(groupStream).readFully(colBytes);
         groupStream.close();
      } catch (Exception e) {
         e.printStackTrace();
      }

      for(int row = 0; row < rowsB[level]; ++row) {
         for(int col = 0; col < colsB[level]; ++col) {
            bgTiles[row][col] = colBytes[row * colsB[level] + col];
         }
      }

      colBytes = null;
      this.runtime.gc();
      // level - 1 == 0 selects level 1, whose background repeats the 4 by 8 strip as it scrolls.
      if (level - 1 == 0) {
         byte[] tileBytes = new byte[32];

         try {
            InputStream tileStream = this.getClass().getResourceAsStream("/MDG012.dat");
            tileStream.skip(0L);
            new DataInputStream(tileStream).readFully(tileBytes);
            tileStream.close();
         } catch (Exception e) {
            e.printStackTrace();
         }

         for(int row = 0; row < 4; ++row) {
            for(int col = 0; col < 8; ++col) {
               loopTiles[row][col] = tileBytes[row * 8 + col];
            }
         }

         tileBytes = null;
         this.runtime.gc();
      }

      // These sizes bound scrolling and the actor clamps; goalActorIndex sets which actors must
      // fall to clear the stage.
      colsTiles = cols[level];
      mapRowCount = rowsA[level];
      colsMap = colsB[level];
      rows = rowsB[level];
      goalActorIndex = goalIndices[level];
   }

   /**
    * Creates the actor arrays and places each actor from the xs, ys and kinds tables, which are in
    * whole units. Level 0 has 24 actors; levels 3 and 5 have a single boss. Only the first
    * counts[level] entries of each row are read, and initEnemyEntry fills in the stats for each
    * kind.
    */
   public void loadLevelTables(int level) {
      int[] counts = {24, 22, 29, 1, 28, 1};
      int[][] xs = {
         {960, 192, 384, 544, 576, 576, 576, 688, 832, 848, 848, 832, 784, 832, 784, 832, 784, 768, 640, 720, 768, 848, 800, 736},
         {64, 160, 112, 64, 160, 112, 64, 160, 112, 64, 160, 112, 64, 112, 160, 64, 112, 64, 160, 64, 112, 160},
         {32, 736, 448, 672, 256, 256, 400, 320, 384, 256, 384, 320, 384, 128, 384, 128, 272, 128, 256, 256, 496, 496, 112, 640, 896, 896, 768, 768, 640},
         {176},
         {768, 704, 704, 740, 832, 384, 256, 80, 128, 64, 448, 432, 448, 480, 496, 432, 448, 480, 496, 944, 944, 944, 784, 816, 816, 848, 880, 848, 880, 912, 944, 976},
         {176}
      };
      int[][] ys = {
         {128, 784, 768, 800, 800, 736, 688, 640, 848, 688, 624, 528, 528, 464, 464, 400, 400, 560, 320, 320, 320, 320, 144, 128},
         {840, 780, 700, 650, 620, 550, 440, 380, 380, 300, 300, 250, 220, 200, 160, 160, 160, 100, 100, 64, 64, 32},
         {96, 64, 896, 864, 960, 944, 944, 896, 896, 848, 848, 784, 720, 720, 656, 304, 304, 160, 64, 32, 272, 80, 48, 128, 256, 512, 496, 960, 800},
         {176},
         {384, 448, 384, 410, 304, 448, 336, 336, 448, 288, 192, 160, 144, 160, 144, 48, 32, 48, 32, 192, 144, 80, 176, 208, 128, 160, 192, 64, 96, 128, 160, 192},
         {232}
      };
      int[][] kinds = {
         {0, 1, 1, 1, 4, 4, 1, 4, 2, 1, 1, 5, 6, 5, 6, 5, 6, 7, 5, 6, 5, 6, 7, 2},
         {1, 1, 1, 1, 1, 2, 7, 1, 2, 1, 7, 1, 1, 1, 1, 1, 2, 7, 7, 1, 1, 1},
         {8, 8, 8, 8, 7, 5, 6, 4, 4, 7, 1, 1, 7, 1, 1, 1, 6, 4, 7, 4, 6, 6, 6, 2, 2, 2, 1, 7, 1},
         {9},
         {10, 10, 10, 10, 10, 11, 11, 11, 10, 10, 11, 10, 10, 10, 10, 10, 10, 10, 10, 11, 11, 11, 10, 10, 10, 10, 10, 10},
         {12}
      };
      actorCount = counts[level];
      actorX = null;
      actorY = null;
      actorW = null;
      actorH = null;
      actorVxLimit = null;
      actorVxArray = null;
      actorVyArray = null;
      actorFl = null;
      actorHealth = null;
      actorKindArray = null;
      actorTimer = null;
      attackCooldown = null;
      actorAttackKind = null;
      actorMoveKind = null;
      this.runtime.gc();
      actorX = new int[actorCount];
      actorY = new int[actorCount];
      actorW = new int[actorCount];
      actorH = new int[actorCount];
      actorVxLimit = new int[actorCount];
      actorVxArray = new int[actorCount];
      actorVyArray = new int[actorCount];
      actorFl = new int[actorCount];
      actorHealth = new int[actorCount];
      actorKindArray = new byte[actorCount];
      actorTimer = new int[actorCount];
      attackCooldown = new int[actorCount];
      actorAttackKind = new byte[actorCount];
      actorMoveKind = new byte[actorCount];

      for(int idx = counts[level] - 1; idx >= 0; --idx) {
         // << 16 converts whole units to 16.16; x 960 becomes 62914560.
         actorX[idx] = xs[level][idx] << 16;
         actorY[idx] = ys[level][idx] << 16;
         this.initEnemyEntry(idx, kinds[level][idx]);
      }

   }

   /**
    * Copies one kind's stats from the parallel tables: size, walking speed, health, kind code,
    * attack routine and movement routine. Kind 9 gets a 48 by 48 box, 800 health, 2 units per
    * tick, attack 8 (spawnBossAttack) and movement 4 (updateHoverer). actorFl starts at 0, so a
    * new actor is alive but inactive until it enters the activation window.
    */
   public void initEnemyEntry(int idx, int kind) {
      int[] widths = {32, 24, 24, 16, 16, 16, 16, 32, 32, 48, 16, 32, 32};
      int[] heights = {32, 24, 24, 16, 16, 16, 16, 32, 32, 48, 16, 32, 128};
      int[] vxs = {0, 131072, 196608, 0, 0, 0, 0, 98304, 0, 131072, 262144, 196608, 0};
      int[] fls = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
      int[] healths = {96, 32, 32, 16, 16, 16, 16, 64, 1, 800, 1, 96, 1400};
      byte[] effectKinds = {2, 1, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13};
      byte[] attackKinds = {0, 2, 1, 3, 4, 5, 6, 7, 0, 8, 2, 9, 10};
      byte[] moveKinds = {0, 1, 2, 0, 0, 0, 0, 3, 0, 4, 5, 6, 7};
      actorW[idx] = widths[kind];
      actorH[idx] = heights[kind];
      actorVxLimit[idx] = vxs[kind];
      actorVxArray[idx] = vxs[kind];
      actorVyArray[idx] = 0;
      actorFl[idx] = fls[kind];
      actorHealth[idx] = healths[kind];
      actorKindArray[idx] = effectKinds[kind];
      actorTimer[idx] = 0;
      attackCooldown[idx] = 0;
      actorAttackKind[idx] = attackKinds[kind];
      actorMoveKind[idx] = moveKinds[kind];
   }

   /**
    * Input, then simulation, then drawing, so a press takes effect in the same frame.
    */
   public void updateGameFrame() {
      this.handleInput();
      this.updateStage();
      this.drawFrame();
   }

   /**
    * Turns keys into player velocities and state bits while input is unlocked. Jumps need a fresh
    * UP or '2'. Walking and firing also accept held keys. DOWN with LEFT or RIGHT, or '7' and '9',
    * dashes. DOWN or '8' alone drops the player. Each branch clears only the pressed bits it used,
    * so later checks in the same call still see the others.
    */
   public void handleInput() {
      if ((transitionFlags & 1) == 0) {
         // 0x20004 is UP or '2'. Only the pressed set is tested, so holding the key does not
         // repeat jumps.
         if ((keysPressed & 0x20004) != 0) {
            keysPressed &= ~0x20004;
            // A jump needs the double-jump bit clear. In the air (rising 4 or falling 0x10) this
            // is the second jump, which sets 0x80 so no third can follow. On the ground it is the
            // first. Both set velY to -13 units per tick, which gravity of 2 per tick turns
            // downward after 7 ticks.
            if ((playerStateFlags & 0x80) == 0) {
               if ((playerStateFlags & 0x14) != 0) {
                  velY = -851968;
                  playerStateFlags |= 0x80;
                  playerStateFlags &= ~0x476;
                  this.startHitEffect();
                  animState = 3;
               } else {
                  velY = -851968;
                  playerStateFlags |= 4;
                  playerStateFlags &= ~0x432;
                  animState = 3;
               }
            }
         }

         // 0x10010 is LEFT or '4' and 0x40040 is RIGHT or '6'. Held and pressed both count, and
         // left takes priority over right.
         if ((heldKeys & 0x10010) == 0 && (keysPressed & 0x10010) == 0) {
            if ((heldKeys & 0x40040) == 0 && (keysPressed & 0x40040) == 0) {
               playerStateFlags &= ~2;
            } else {
               facing = 0;
               keysPressed &= ~0x40040;
               // Pressing toward the side already faced walks at maxSpeed. Pressing the other way
               // on the ground only turns, because bit 1 changes at the end of the branch, so
               // walking starts on the next tick. In the air (0x94) velX is set at once. During a
               // dash (0x40) the key is ignored.
               if ((playerStateFlags & 0x40) == 0) {
                  if ((playerStateFlags & 0x94) == 0) {
                     if ((playerStateFlags & 1) == 0) {
                        velX = maxSpeed;
                        if ((playerStateFlags & 2) == 0) {
                           animStep = 0;
                        }

                        animState = 1;
                        playerStateFlags |= 2;
                        playerStateFlags &= ~0x400;
                     }
                  } else {
                     velX = maxSpeed;
                  }

                  playerStateFlags &= ~1;
               }
            }
         } else {
            facing = 1;
            keysPressed &= ~0x10010;
            if ((playerStateFlags & 0x40) == 0) {
               if ((playerStateFlags & 0x94) == 0) {
                  if ((playerStateFlags & 1) != 0) {
                     velX = -maxSpeed;
                     if ((playerStateFlags & 2) == 0) {
                        animStep = 0;
                     }

                     animState = 1;
                     playerStateFlags |= 2;
                     playerStateFlags &= ~0x400;
                  }
               } else {
                  velX = -maxSpeed;
               }

               playerStateFlags |= 1;
            }
         }

         // Fire held sets 0x100, which updatePlayer turns into volleys; the sound is started on
         // each tick it is held.
         if ((heldKeys & 0x100020) == 0 && (keysPressed & 0x100020) == 0) {
            playerStateFlags &= ~0x100;
         } else {
            keysPressed &= ~0x100020;
            playerStateFlags |= 0x100;
            playerStateFlags &= ~0x400;
            this.playSound();
         }

         // Dash left fires on DOWN with LEFT, or '7', held or pressed, and only from the ground.
         // It moves 6 units per tick and sets dashTimer to 6. Bit 0x40 stops updatePlayer from
         // zeroing velX until the timer has run out and the player is standing.
         if ((heldKeys & 0x80000) != 0 && (heldKeys & 0x10000) != 0 || (heldKeys & 0x80) != 0 || (keysPressed & 0x80) != 0 || (keysPressed & 0x80000) != 0 && (keysPressed & 0x10000) != 0) {
            keysPressed &= ~0x90080;
            if ((playerStateFlags & 0x94) == 0) {
               velX = -393216;
               dashTimer = 6;
               playerStateFlags |= 1;
               playerStateFlags |= 0x40;
               playerStateFlags &= ~0x400;
               animState = 2;
            }
         }

         if ((heldKeys & 0x80000) != 0 && (heldKeys & 0x40000) != 0 || (heldKeys & 0x200) != 0 || (keysPressed & 0x200) != 0 || (keysPressed & 0x80000) != 0 && (keysPressed & 0x40000) != 0) {
            keysPressed &= ~0xc0200;
            if ((playerStateFlags & 0x94) == 0) {
               velX = 393216;
               dashTimer = 6;
               playerStateFlags &= ~1;
               playerStateFlags |= 0x40;
               playerStateFlags &= ~0x400;
               animState = 2;
            }
         }

         // DOWN or '8' needs the ground state (none of 0xd4). It moves the player 5 units down and
         // marks a fall. On a tile-4 platform the feet end up below its top, so the landing checks
         // no longer catch them and the player falls through.
         if ((keysPressed & 0x80100) != 0) {
            keysPressed &= ~0x80100;
            if ((playerStateFlags & 0xd4) == 0) {
               playerY += 327680;
               playerStateFlags |= 0x10;
               playerStateFlags &= ~0x422;
               animState = 4;
            }
         }

      }
   }

   /**
    * Runs the stage clock and the win and loss checks, then every world update in a fixed order.
    * While time remains, or once the goal is met, the clock drops and actors goalActorIndex down to
    * 0 are checked. When all are destroyed, goal bit 4 is set, input locks and the clock is held,
    * and the third such frame clears the stage (9). With time at 0 and no goal, the third frame
    * enters game over (11).
    */
   public void updateStage() {
      if (stateTimer > 0 || (transitionFlags & 4) != 0) {
         --stateTimer;

         int spawnIdx;
         // Empty-bodied scan. It stops at the first surviving actor at or below goalActorIndex, and
         // leaves spawnIdx at -1 only when all of them carry flag 2048.
         for(spawnIdx = goalActorIndex; spawnIdx >= 0 && (actorFl[spawnIdx] & 2048) != 0; --spawnIdx) {
         }

         if (spawnIdx < 0) {
            transitionFlags |= 4;
            ++animTicks;
            ++stateTimer;
            transitionFlags |= 1;
            if (animTicks - 2 > 0) {
               gameState = 9;
               transitionFlags &= -5;
               animTicks = 0;
            }
         }
      } else {
         ++animTicks;
         transitionFlags |= 1;
         if (animTicks - 2 > 0) {
            gameState = 11;
            animTicks = 0;
         }
      }

      this.updatePlayer();
      this.clampScroll();
      this.updatePlayerShots();
      this.updateEnemyBullets();
      this.updateEnemies();
      this.updateEffects();
   }

   /**
    * Per-tick player update. It sets the idle or firing pose, runs the dash timer, applies capped
    * gravity and moves the player through the map. It then advances the animation column, fires
    * volleys, clears horizontal speed outside a dash, and handles death and the hit-effect timer.
    * The fall bits are set before updatePlayerMove, and velX is zeroed only after the move has
    * used it.
    */
   public void updatePlayer() {
      // 214 is 0xD6: with no walking, rising, falling, dashing or double-jump bit set the player
      // is idle. Idle without fire sets 0x400, which lets the facing edge block bullets in
      // updateEnemyBullets.
      if ((playerStateFlags & 214) == 0) {
         if ((playerStateFlags & 256) == 0) {
            playerStateFlags |= 1024;
            animState = 0;
         } else {
            animState = 5;
         }
      }

      if (dashTimer > 0) {
         --dashTimer;
         if ((animStep & 1) == 0) {
            this.startHitEffect();
         }
      }

      // A dash ends only once its timer is out and the player stands on a tile (0x20); -65 is
      // ~0x40.
      if (dashTimer == 0 && (playerStateFlags & 32) != 0) {
         playerStateFlags &= -65;
      }

      // Gravity adds 2 units per tick up to 8; a jump at -13 reaches the cap after 11 ticks.
      velY += 131072;
      if (velY - 524288 > 0) {
         velY = 524288;
      }

      // 132 is 0x84. Once a jump's rise turns into a descent, the player switches to the falling
      // pose and bits.
      if ((playerStateFlags & 132) != 0 && velY > 0) {
         animState = 4;
         playerStateFlags |= 16;
         playerStateFlags &= -5;
      }

      this.updatePlayerMove();
      // animStep runs 5 down to 0 and wraps, so each animFrames row repeats every 6 ticks.
      --animStep;
      if (animStep < 0) {
         animStep = 5;
      }

      if (shotCooldown > 0) {
         --shotCooldown;
      }

      // A volley fills one free slot per shot, searching from slot 7 down, and silently skips a
      // shot when all eight are busy. Each shot's x speed comes from shotVxTable and its y speed
      // from shotVyTable, so weapon 1's three shots fan out.
      if ((playerStateFlags & 256) != 0 && shotCooldown == 0) {
         shotCooldown = volleyDelays[selectedWeapon];

         // lastShotIndex holds the highest shot index per weapon: 0 fires one shot per volley, 2
         // fires three.
         for(int shotIndex = lastShotIndex[selectedWeapon]; shotIndex >= 0; --shotIndex) {
            int slot = 7;

            while(slot >= 0) {
               if ((shotFlags[slot] & 2048) == 0) {
                  --slot;
               } else {
                  playerShotX[slot] = playerX + weaponOffsetX[selectedWeapon][playerStateFlags & 1];
                  playerShotY[slot] = playerY + weaponOffsetY[selectedWeapon];
                  if (this.bombFlag) {
                     this.playerShotState[slot][0] = 2;
                     this.playerShotState[slot][1] = 0;
                     this.playerShotState[slot][2] = 0;
                  } else {
                     this.playerShotState[slot][0] = 1;
                     this.playerShotState[slot][1] = 0;
                     this.playerShotState[slot][2] = 0;
                  }

                  playerShotVx[slot] = shotVxTable[selectedWeapon][playerStateFlags & 1][shotIndex];
                  playerShotVy[slot] = shotVyTable[selectedWeapon][shotIndex];
                  playerShotDamage[slot] = subDamage[selectedWeapon];
                  hitboxWidth[slot] = shotWidths[selectedWeapon];
                  hitboxHeight[slot] = shotHeights[selectedWeapon];
                  // -2049 is ~2048, so clearing that bit makes the slot live. With life 12, a
                  // weapon-0 shot covers 12 * 13 = 156 units before it ends.
                  shotFlags[slot] &= -2049;
                  shotLife[slot] = 12;
                  break;
               }
            }
         }
      }

      if ((playerStateFlags & 64) == 0) {
         velX = 0;
      }

      // Death is detected once. 0x200 hides the player on every such tick, the death effect spawns
      // while the clock is still running, and zeroing stateTimer makes updateStage begin the
      // game-over delay. Bit 4 excludes any death after the goal was met.
      if (healthGauge <= 0 && (transitionFlags & 4) == 0) {
         playerStateFlags |= 512;
         healthGauge = 0;
         if (stateTimer > 0) {
            this.spawnEffect(playerX, playerY, 10);
            stateTimer = 0;
         }
      }

      // hitTimer counts down from the 2 that startHitEffect sets; at 0 or below hitFlags returns
      // to 2048.
      --hitTimer;
      if (hitTimer <= 0) {
         hitFlags = 0;
         hitFlags |= 2048;
      }

   }

   /**
    * Records a hit-effect position beside the player, using gunOffsetX by facing and 4 units down,
    * together with its flip; it lasts 2 ticks.
    */
   public void startHitEffect() {
      hitX = playerX + gunOffsetX[playerStateFlags & 1];
      hitY = playerY + 262144;
      hitFlags = flipX[playerStateFlags & 1];
      hitTimer = 2;
   }

   /**
    * Moves each live player shot by its velocity. A shot ends on a solid tile or on an actor,
    * leaving a spark (type 16), and its slot frees once life reaches 0. A hit subtracts the shot's
    * damage, twice that for bomb-mode shots, and sets the actor's 512 bit so it blinks.
    */
   public void updatePlayerShots() {
      for(int idx = 7; idx >= 0; --idx) {
         if ((shotFlags[idx] & 2048) == 0) {
            playerShotX[idx] += playerShotVx[idx];
            playerShotY[idx] += playerShotVy[idx];
            --shotLife[idx];
            // tileAt samples only the cell under the shot's centre, so platforms (tile 4) do not
            // stop shots.
            if (this.tileAt(playerShotX[idx], playerShotY[idx], hitboxWidth[idx], hitboxHeight[idx]) != 0) {
               shotLife[idx] = 0;
               this.playerShotState[idx][0] = 0;
               this.spawnEffect(playerShotX[idx], playerShotY[idx], 16);
            }

            int hitActor = this.actorHitIndex(playerShotX[idx], playerShotY[idx], hitboxWidth[idx], hitboxHeight[idx]);
            // actorHitIndex returns the index plus one, so 0 means no actor was hit.
            if (hitActor != 0) {
               if (this.playerShotState[idx][0] == 1) {
                  actorHealth[hitActor - 1] -= playerShotDamage[idx];
               } else {
                  actorHealth[hitActor - 1] -= playerShotDamage[idx] * 2;
               }

               actorFl[hitActor - 1] |= 512;
               shotLife[idx] = 0;
               this.playerShotState[idx][0] = 0;
               this.spawnEffect(playerShotX[idx], playerShotY[idx], 16);
            }

            if (shotLife[idx] <= 0) {
               shotFlags[idx] = 2048;
            }
         }
      }

   }

   /**
    * Starts effect pieces in the 32-slot pool by type. 2 is a ring of nine rising 1 unit per tick.
    * 4 to 7 and 11 are one blast 8 units up-left. 10 is two expanding rings, also used for the
    * player's death. 12 is five pieces around the point. 13 is four rows of expanding rings. 16
    * and 17 are one-tick sparks. Other types, including death codes 1, 3, 8 and 9, start nothing,
    * and a piece is skipped when the pool is full.
    */
   public void spawnEffect(int x, int y, int type) {
      System.out.println("" + type);
      switch(type) {
         case 2:
            for(int dirIdx = 8; dirIdx >= 0; --dirIdx) {
               int slot = 31;

               while(slot >= 0) {
                  if ((effectFlags[slot] & 2048) == 0) {
                     --slot;
                  } else {
                     // Pieces sit 16 units from the centre, 11 on diagonals. Starting at life 4,
                     // they show explosionFrames[0][3] down to [0][0] before their slot frees.
                     effectX[slot] = x + dirOffsetX[dirIdx];
                     effectY[slot] = y + dirOffsetY[dirIdx];
                     effectVx[slot] = 0;
                     effectVy[slot] = -65536;
                     effectKind[slot] = 0;
                     effectFlags[slot] &= -2049;
                     effectLife[slot] = 4;
                     break;
                  }
               }
            }
            break;
         case 4:
         case 5:
         case 6:
         case 7:
            for(int idx = 31; idx >= 0; --idx) {
               if ((effectFlags[idx] & 2048) != 0) {
                  effectX[idx] = x - 524288;
                  effectY[idx] = y - 524288;
                  effectVx[idx] = 0;
                  effectVy[idx] = -65536;
                  effectKind[idx] = 0;
                  effectFlags[idx] &= -2049;
                  effectLife[idx] = 4;
                  break;
               }
            }
            break;
         case 10:
            for(int ring = 1; ring >= 0; --ring) {
               for(int dirIdx = 8; dirIdx >= 0; --dirIdx) {
                  int slot = 31;

                  while(slot >= 0) {
                     if ((effectFlags[slot] & 2048) == 0) {
                        --slot;
                     } else {
                        // Ring 1 is shifted 24 units right and down and lives one tick longer, so
                        // it appears after ring 0. Each piece drifts outward at a sixth of its
                        // offset, about 2.7 units per tick.
                        effectX[slot] = x + dirOffsetX[dirIdx] + ring * 1572864;
                        effectY[slot] = y + dirOffsetY[dirIdx] + ring * 1572864;
                        effectVx[slot] = dirOffsetX[dirIdx] / 6;
                        effectVy[slot] = dirOffsetY[dirIdx] / 6;
                        effectKind[slot] = 0;
                        effectFlags[slot] &= -2049;
                        effectLife[slot] = 4 + ring;
                        break;
                     }
                  }
               }
            }
            break;
         case 11:
            for(int idx = 31; idx >= 0; --idx) {
               if ((effectFlags[idx] & 2048) != 0) {
                  effectX[idx] = x - 524288;
                  effectY[idx] = y - 524288;
                  effectVx[idx] = 0;
                  effectVy[idx] = -65536;
                  effectKind[idx] = 3;
                  effectFlags[idx] &= -2049;
                  effectLife[idx] = 4;
                  break;
               }
            }
            break;
         case 12:
            for(int idx = 4; idx >= 0; --idx) {
               int slot = 31;

               while(slot >= 0) {
                  if ((effectFlags[slot] & 2048) == 0) {
                     --slot;
                  } else {
                     // Lives of 4 to 8 stagger these pieces; drawEffects shows only lives below 4,
                     // so they appear one after another.
                     effectX[slot] = x + dirOffsetX[idx] - 1048576;
                     effectY[slot] = y + dirOffsetY[idx];
                     effectVx[slot] = 0;
                     effectVy[slot] = -65536;
                     effectKind[slot] = 3;
                     effectFlags[slot] &= -2049;
                     effectLife[slot] = 4 + idx;
                     break;
                  }
               }
            }
            break;
         case 13:
            for(int ring = 3; ring >= 0; --ring) {
               for(int dirIdx = 8; dirIdx >= 0; --dirIdx) {
                  int slot = 31;

                  while(slot >= 0) {
                     if ((effectFlags[slot] & 2048) == 0) {
                        --slot;
                     } else {
                        effectX[slot] = x + dirOffsetX[dirIdx] + 1048576;
                        effectY[slot] = y + dirOffsetY[dirIdx] + ring * 2097152;
                        effectVx[slot] = dirOffsetX[dirIdx] / 6;
                        effectVy[slot] = dirOffsetY[dirIdx] / 6;
                        effectKind[slot] = 3;
                        effectFlags[slot] &= -2049;
                        effectLife[slot] = 4 + (ring & 1);
                        break;
                     }
                  }
               }
            }
            break;
         case 16:
            for(int idx = 31; idx >= 0; --idx) {
               if ((effectFlags[idx] & 2048) != 0) {
                  effectX[idx] = x;
                  effectY[idx] = y;
                  effectVx[idx] = 0;
                  effectVy[idx] = 0;
                  effectKind[idx] = 1;
                  effectFlags[idx] &= -2049;
                  effectLife[idx] = 1;
                  break;
               }
            }
            break;
         case 17:
            for(int idx = 31; idx >= 0; --idx) {
               if ((effectFlags[idx] & 2048) != 0) {
                  effectX[idx] = x;
                  effectY[idx] = y;
                  effectVx[idx] = 0;
                  effectVy[idx] = 0;
                  effectKind[idx] = 2;
                  effectFlags[idx] &= -2049;
                  effectLife[idx] = 1;
                  break;
               }
            }
            break;
         default:
            break;
      }

   }

   /**
    * Moves live effects and frees them once life drops below 0. Effects spawned earlier in the
    * same tick are aged here at once, so a piece started at life 4 is drawn at lives 3, 2, 1 and
    * 0.
    */
   public void updateEffects() {
      for(int idx = 31; idx >= 0; --idx) {
         if ((effectFlags[idx] & 2048) == 0) {
            effectX[idx] += effectVx[idx];
            effectY[idx] += effectVy[idx];
            --effectLife[idx];
            if (effectLife[idx] < 0) {
               effectFlags[idx] = 2048;
            }
         }
      }

   }

   /**
    * For every living actor, active ones move, age their timers and run their movement and attack
    * routines. Dead actors are then flagged 2048 and spawn their death effect. Survivors are
    * switched on or off by the activation window, 128 units each way from the player's corner.
    * With the player at x 200 that window spans 72 to 328, and an actor counts when its box
    * overlaps it.
    */
   public void updateEnemies() {
      int right = (playerX >> 16) + 128;
      int left = (playerX >> 16) - 128;
      int top = (playerY >> 16) - 128;
      int bottom = (playerY >> 16) + 128;

      for(int idx = actorCount - 1; idx >= 0; --idx) {
         if ((actorFl[idx] & 2048) == 0) {
            if ((actorFl[idx] & 8) != 0) {
               actorX[idx] += actorVxArray[idx];
               actorY[idx] += actorVyArray[idx];
               // actorTimer counts down and wraps from 0 to 127, so a test of (actorTimer & 31) ==
               // 0 passes every 32 ticks.
               actorTimer[idx] = actorTimer[idx] - 1 & 127;
               if (attackCooldown[idx] > 0) {
                  --attackCooldown[idx];
               }

               switch(actorMoveKind[idx]) {
                  case 1:
                     // Ground routines receive collisionFlags for the actor's current box; the
                     // other routines are passed 0.
                     this.updateWalker(this.collisionFlags(actorX[idx], actorY[idx], actorW[idx], actorH[idx]), idx);
                     break;
                  case 2:
                     this.updateChasingFlyer(0, idx);
                     break;
                  case 3:
                     this.updateGroundChaser(this.collisionFlags(actorX[idx], actorY[idx], actorW[idx], actorH[idx]), idx);
                     break;
                  case 4:
                     this.updateHoverer(0, idx);
                     break;
                  case 5:
                     this.updateSteeringFlyer(0, idx);
                     break;
                  case 6:
                     this.updateJumpingChaser(this.collisionFlags(actorX[idx], actorY[idx], actorW[idx], actorH[idx]), idx);
                     break;
                  case 7:
                     this.updateUpgradeEnemy(0, idx);
                     break;
                  default:
                     break;
               }

               // Attack routines run after movement, so they aim from the actor's updated
               // position.
               switch(actorAttackKind[idx]) {
                  case 1:
                     this.spawnBullet(idx);
                     break;
                  case 2:
                     this.spawnBulletAim(idx);
                     break;
                  case 3:
                  case 4:
                  case 5:
                  case 6:
                     this.spawnAimedShot(idx, actorAttackKind[idx]);
                     break;
                  case 7:
                     this.spawnFlyShots(idx);
                     break;
                  case 8:
                     this.spawnBossAttack(idx);
                     break;
                  case 9:
                     this.spawnMissile(idx);
                     break;
                  case 10:
                     this.spawnWave(idx);
                     break;
                  case 11:
                     this.spawnBossVolley(idx);
                     break;
                  case 12:
                     this.spawnWave(idx);
                     this.spawnBossVolley(idx);
                     break;
                  default:
                     break;
               }
            }

            // Health is checked for inactive actors too, so damage taken just before an actor left
            // the window still destroys it.
            if (actorHealth[idx] <= 0) {
               actorFl[idx] = 2048;
               this.spawnEffect(actorX[idx], actorY[idx], actorKindArray[idx]);
            } else if ((actorX[idx] >> 16) - right < 0 && (actorX[idx] >> 16) + actorW[idx] - left > 0) {
               if ((actorY[idx] >> 16) - bottom < 0 && (actorY[idx] >> 16) + actorH[idx] - top > 0) {
                  actorFl[idx] |= 8;
               } else {
                  actorFl[idx] = actorFl[idx] & -9;
                  if (currentLevel == 1) {
                     actorY[idx] += 65536;
                  }
               }
            } else if (currentLevel - 1 != 0 && currentLevel - 3 != 0 && currentLevel - 5 != 0) {
               actorFl[idx] = actorFl[idx] & -9;
            }
         }
      }

   }

   /**
    * Patrol movement driven by collisionFlags. With both foot cells empty the actor falls, gaining
    * 2 units per tick up to 8. Otherwise its feet are snapped to a cell boundary and it turns away
    * from whichever foot is over empty space, so it paces on its platform. A solid cell on the
    * left (4 or 16) pushes it to the next cell boundary and sends it right; one on the right (8 or
    * 32) does the opposite.
    */
   public void updateWalker(int flags, int idx) {
      if ((flags & 3) - 3 == 0) {
         actorVyArray[idx] += 131072;
         if (actorVyArray[idx] - 524288 > 0) {
            actorVyArray[idx] = 524288;
         }
      } else {
         actorVyArray[idx] = 0;
         // For y 100 and height 24, (100 + 24) >> 4 << 4 = 112, minus 24 gives 88, so the feet
         // rest on the boundary at 112.
         actorY[idx] = ((actorY[idx] >> 16) + actorH[idx] >> 4 << 4) - actorH[idx] << 16;
         if ((flags & 1) != 0) {
            actorFl[idx] &= -2;
            actorVxArray[idx] = actorVxLimit[idx];
         }

         if ((flags & 2) != 0) {
            actorFl[idx] |= 1;
            actorVxArray[idx] = -actorVxLimit[idx];
         }
      }

      if ((flags & 20) != 0) {
         // Parses as ((x >> 20) + 1) << 20 in whole cells; x 37 moves to 48, the left edge of the
         // next cell.
         actorX[idx] = (actorX[idx] >> 16 >> 4) + 1 << 4 << 16;
         actorFl[idx] &= -2;
         actorVxArray[idx] = actorVxLimit[idx];
      }

      if ((flags & 40) != 0) {
         // For x 37 and width 24, (37 + 23) >> 4 << 4 = 48; minus 24 gives 24, so the right edge
         // sits at 48.
         actorX[idx] = ((actorX[idx] >> 16) + actorW[idx] - 1 >> 4 << 4) - actorW[idx] << 16;
         actorFl[idx] |= 1;
         actorVxArray[idx] = -actorVxLimit[idx];
      }

   }

   /**
    * Flying chase. Every 32 ticks the actor heads toward the player horizontally at actorVxLimit.
    * Each tick it accelerates 1 unit per tick upward while the player is less than 48 units below
    * it, downward otherwise, capped at the same speed. It is then kept 32 units inside the map on
    * both axes.
    */
   public void updateChasingFlyer(int flags, int idx) {
      int dxToPlayer = (playerX >> 16) - (actorX[idx] >> 16);
      int dyToPlayer = (playerY >> 16) - (actorY[idx] >> 16);
      if ((actorTimer[idx] & 31) == 0) {
         if (dxToPlayer > 0) {
            actorVxArray[idx] = actorVxLimit[idx];
         } else {
            actorVxArray[idx] = -actorVxLimit[idx];
         }
      }

      // With a limit of 3 units per tick, vertical speed goes from 0 to full climb in 3 ticks.
      if (dyToPlayer - 48 < 0) {
         actorVyArray[idx] -= 65536;
         if (actorVyArray[idx] + actorVxLimit[idx] < 0) {
            actorVyArray[idx] = -actorVxLimit[idx];
         }
      } else {
         actorVyArray[idx] += 65536;
         if (actorVyArray[idx] - actorVxLimit[idx] > 0) {
            actorVyArray[idx] = actorVxLimit[idx];
         }
      }

      // With 16 columns the map is 256 units wide, so x stays between 32 and 224 minus the actor's
      // width.
      if ((actorX[idx] >> 16) - 32 < 0) {
         actorX[idx] = 2097152;
      } else if ((actorX[idx] >> 16) + actorW[idx] - ((colsTiles << 4) - 32) > 0) {
         actorX[idx] = (colsTiles << 4) - actorW[idx] - 32 << 16;
      }

      if ((actorY[idx] >> 16) - 32 < 0) {
         actorY[idx] = 2097152;
      } else if ((actorY[idx] >> 16) + actorH[idx] - ((mapRowCount << 4) - 32) > 0) {
         actorY[idx] = (mapRowCount << 4) - actorH[idx] - 32 << 16;
      }

   }

   /**
    * Ground mover that retargets every 64 ticks toward a point 16 units right of the player's
    * corner. It then uses the same fall, ledge and wall handling as updateWalker.
    */
   public void updateGroundChaser(int flags, int idx) {
      if ((actorTimer[idx] & 63) == 0) {
         if ((playerX >> 16) + 16 - (actorX[idx] >> 16) > 0) {
            actorFl[idx] &= -2;
            actorVxArray[idx] = actorVxLimit[idx];
         } else {
            actorFl[idx] |= 1;
            actorVxArray[idx] = -actorVxLimit[idx];
         }
      }

      if ((flags & 3) - 3 == 0) {
         actorVyArray[idx] += 131072;
         if (actorVyArray[idx] - 524288 > 0) {
            actorVyArray[idx] = 524288;
         }
      } else {
         actorVyArray[idx] = 0;
         actorY[idx] = ((actorY[idx] >> 16) + actorH[idx] >> 4 << 4) - actorH[idx] << 16;
         if ((flags & 1) != 0) {
            actorFl[idx] &= -2;
            actorVxArray[idx] = actorVxLimit[idx];
         }

         if ((flags & 2) != 0) {
            actorFl[idx] |= 1;
            actorVxArray[idx] = -actorVxLimit[idx];
         }
      }

      if ((flags & 20) != 0) {
         actorX[idx] = (actorX[idx] >> 16 >> 4) + 1 << 4 << 16;
         actorFl[idx] &= -2;
         actorVxArray[idx] = actorVxLimit[idx];
      }

      if ((flags & 40) != 0) {
         actorX[idx] = ((actorX[idx] >> 16) + actorW[idx] - 1 >> 4 << 4) - actorW[idx] << 16;
         actorFl[idx] |= 1;
         actorVxArray[idx] = -actorVxLimit[idx];
      }

   }

   /**
    * Every 16 ticks it heads toward a point 64 units right of the player's corner. It has no
    * vertical motion of its own and is kept 32 units inside the map horizontally.
    */
   public void updateHoverer(int flags, int idx) {
      int dxToPlayer = (playerX >> 16) + 64 - (actorX[idx] >> 16);
      if ((actorTimer[idx] & 15) == 0) {
         if (dxToPlayer > 0) {
            actorVxArray[idx] = actorVxLimit[idx];
         } else {
            actorVxArray[idx] = -actorVxLimit[idx];
         }
      }

      if ((actorX[idx] >> 16) - 32 < 0) {
         actorX[idx] = 2097152;
      } else if ((actorX[idx] >> 16) + actorW[idx] - ((colsTiles << 4) - 32) > 0) {
         actorX[idx] = (colsTiles << 4) - actorW[idx] - 32 << 16;
      }

   }

   /**
    * Steers toward the player every 16 ticks horizontally and every 32 ticks vertically at half
    * speed, then stays 32 units inside the map. Kind 10 moves at 4 units per tick, so its vertical
    * speed is 2.
    */
   public void updateSteeringFlyer(int flags, int idx) {
      int dxToPlayer = (playerX >> 16) - (actorX[idx] >> 16);
      int dyToPlayer = (playerY >> 16) - (actorY[idx] >> 16);
      if ((actorTimer[idx] & 15) == 0) {
         if (dxToPlayer > 0) {
            actorFl[idx] &= -2;
            actorVxArray[idx] = actorVxLimit[idx];
         } else {
            actorFl[idx] |= 1;
            actorVxArray[idx] = -actorVxLimit[idx];
         }
      }

      if ((actorTimer[idx] & 31) == 0) {
         if (dyToPlayer < 0) {
            actorVyArray[idx] = -(actorVxLimit[idx] >> 1);
         } else {
            actorVyArray[idx] = actorVxLimit[idx] >> 1;
         }
      }

      if ((actorX[idx] >> 16) - 32 < 0) {
         actorX[idx] = 2097152;
      } else if ((actorX[idx] >> 16) + actorW[idx] - ((colsTiles << 4) - 32) > 0) {
         actorX[idx] = (colsTiles << 4) - actorW[idx] - 32 << 16;
      }

      if ((actorY[idx] >> 16) - 32 < 0) {
         actorY[idx] = 2097152;
      } else if ((actorY[idx] >> 16) + actorH[idx] - ((mapRowCount << 4) - 32) > 0) {
         actorY[idx] = (mapRowCount << 4) - actorH[idx] - 32 << 16;
      }

   }

   /**
    * Ground mover like updateGroundChaser, but it retargets every 32 ticks and can jump.
    */
   public void updateJumpingChaser(int flags, int idx) {
      if ((actorTimer[idx] & 31) == 0) {
         if ((playerX >> 16) + 16 - (actorX[idx] >> 16) > 0) {
            actorFl[idx] &= -2;
            actorVxArray[idx] = actorVxLimit[idx];
         } else {
            actorFl[idx] |= 1;
            actorVxArray[idx] = -actorVxLimit[idx];
         }
      }

      if ((flags & 3) - 3 == 0) {
         actorVyArray[idx] += 131072;
         if (actorVyArray[idx] - 524288 > 0) {
            actorVyArray[idx] = 524288;
         }
      } else {
         actorVyArray[idx] = 0;
         actorY[idx] = ((actorY[idx] >> 16) + actorH[idx] >> 4 << 4) - actorH[idx] << 16;
         if ((flags & 1) != 0) {
            actorFl[idx] &= -2;
            actorVxArray[idx] = actorVxLimit[idx];
         }

         if ((flags & 2) != 0) {
            actorFl[idx] |= 1;
            actorVxArray[idx] = -actorVxLimit[idx];
         }
      }

      if ((flags & 20) != 0) {
         actorX[idx] = (actorX[idx] >> 16 >> 4) + 1 << 4 << 16;
         actorFl[idx] &= -2;
         actorVxArray[idx] = actorVxLimit[idx];
      }

      if ((flags & 40) != 0) {
         actorX[idx] = ((actorX[idx] >> 16) + actorW[idx] - 1 >> 4 << 4) - actorW[idx] << 16;
         actorFl[idx] |= 1;
         actorVxArray[idx] = -actorVxLimit[idx];
      }

      // jump when the player is above
      if ((actorTimer[idx] + 15 & 31) == 0 && playerY - actorY[idx] < 0) {
         // -589824 is -9 units per tick. The test passes when actorTimer & 31 is 17, halfway
         // between retargets.
         actorVyArray[idx] = -589824;
      }

   }

   /**
    * Advances an actor with attack kind 10 to 11 once health is below 800 and above 600, and 11 to
    * 12 at 600 or less. Each step resets attackCooldown to 1023, the cycle of spawnBossVolley,
    * which the new attacks add to spawnWave.
    */
   public void updateUpgradeEnemy(int flags, int idx) {
      if (actorAttackKind[idx] - 10 == 0) {
         if (actorHealth[idx] - 800 < 0 && actorHealth[idx] - 600 > 0) {
            actorAttackKind[idx] = 11;
            attackCooldown[idx] = 1023;
         }
      } else if (actorAttackKind[idx] - 11 == 0 && actorHealth[idx] - 600 <= 0) {
         actorAttackKind[idx] = 12;
         attackCooldown[idx] = 1023;
      }

   }

   /**
    * Aimed single shot every 20 ticks, from the actor's centre toward a point 8 right of and 16
    * below the player's corner. It fires only when that point is within 112 units on both axes,
    * which also keeps computeAimTable inside its table. The actor turns to face the player, and
    * the table speed is multiplied by 5. The 4-unit bullet deals 4 damage and lives 40 ticks.
    */
   public void spawnBullet(int idx) {
      if (attackCooldown[idx] == 0) {
         attackCooldown[idx] = 20;
         int originX = (actorX[idx] >> 16) + (actorW[idx] >> 1);
         int originY = (actorY[idx] >> 16) + (actorH[idx] >> 1);
         int dxToPlayer = (playerX >> 16) + 8 - originX;
         int dyToPlayer = (playerY >> 16) + 16 - originY;
         // Strict bounds: a distance of exactly 112 on either axis prevents the shot.
         if (dxToPlayer - 112 < 0 && dxToPlayer + 112 > 0 && dyToPlayer - 112 < 0 && dyToPlayer + 112 > 0) {
            int slot = this.findFreeBullet();
            if (slot > 0) {
               --slot;
               this.computeAimTable(idx, dxToPlayer, dyToPlayer, slot);
               if (dxToPlayer < 0) {
                  actorFl[idx] |= 1;
               } else {
                  actorFl[idx] &= -2;
               }

               enemyBulletX[slot] = originX << 16;
               enemyBulletY[slot] = originY << 16;
               // The table gives about 1 unit per tick, so a level target becomes 65536 * 5, or 5
               // units per tick.
               enemyBulletVx[slot] = 5 * enemyBulletVx[slot];
               enemyBulletVy[slot] = 5 * enemyBulletVy[slot];
               enemyBulletW[slot] = 4;
               enemyBulletH[slot] = 4;
               enemyBulletHalfW[slot] = 2;
               enemyBulletHalfH[slot] = 2;
               enemyBulletDamage[slot] = 4;
               enemyBulletFlags[slot] = 0;
               enemyBulletLife[slot] = 40;
               enemyBulletImage[slot] = 1;
            }
         }
      }
   }

   /**
    * Works like spawnBullet, but every 15 ticks, only toward the side the actor faces, and
    * starting 10 units left of and 11 above its centre.
    */
   public void spawnBulletAim(int idx) {
      if (attackCooldown[idx] == 0) {
         attackCooldown[idx] = 15;
         int originX = (actorX[idx] >> 16) + (actorW[idx] >> 1);
         int originY = (actorY[idx] >> 16) + (actorH[idx] >> 1);
         int dxToPlayer = (playerX >> 16) + 8 - originX;
         int dyToPlayer = (playerY >> 16) + 16 - originY;
         // The facing bit is not changed here, so an actor facing away holds its fire until its
         // movement routine turns it.
         if ((actorFl[idx] & 1) != 0) {
            if (dxToPlayer > 0) {
               return;
            }
         } else if (dxToPlayer < 0) {
            return;
         }

         if (dxToPlayer - 112 < 0 && dxToPlayer + 112 > 0 && dyToPlayer - 112 < 0 && dyToPlayer + 112 > 0) {
            int slot = this.findFreeBullet();
            if (slot > 0) {
               --slot;
               this.computeAimTable(idx, dxToPlayer, dyToPlayer, slot);
               enemyBulletX[slot] = (originX << 16) - 655360;
               enemyBulletY[slot] = (originY << 16) - 720896;
               enemyBulletVx[slot] = 5 * enemyBulletVx[slot];
               enemyBulletVy[slot] = 5 * enemyBulletVy[slot];
               enemyBulletW[slot] = 4;
               enemyBulletH[slot] = 4;
               enemyBulletHalfW[slot] = 2;
               enemyBulletHalfH[slot] = 2;
               enemyBulletDamage[slot] = 4;
               enemyBulletFlags[slot] = 0;
               enemyBulletLife[slot] = 40;
               enemyBulletImage[slot] = 1;
            }
         }
      }
   }

   /**
    * Every 20 ticks it fires an aimed shot at 4 times table speed, limited by kind. Kind 3 fires
    * only when the player is level or above, 4 level or below, 5 to the right or level, and 6 to
    * the left or level.
    */
   public void spawnAimedShot(int idx, byte kind) {
      if (attackCooldown[idx] == 0) {
         attackCooldown[idx] = 20;
         int originX = (actorX[idx] >> 16) + (actorW[idx] >> 1);
         int originY = (actorY[idx] >> 16) + (actorH[idx] >> 1);
         int dxToPlayer = (playerX >> 16) + 8 - originX;
         int dyToPlayer = (playerY >> 16) + 16 - originY;
         switch(kind) {
            case 3:
               if (dyToPlayer > 0) {
                  return;
               }
               break;
            case 4:
               if (dyToPlayer < 0) {
                  return;
               }
               break;
            case 5:
               if (dxToPlayer < 0) {
                  return;
               }
               break;
            case 6:
               if (dxToPlayer > 0) {
                  return;
               }
               break;
            default:
               break;
         }

         if (dxToPlayer - 112 < 0 && dxToPlayer + 112 > 0 && dyToPlayer - 112 < 0 && dyToPlayer + 112 > 0) {
            int slot = this.findFreeBullet();
            if (slot > 0) {
               --slot;
               this.computeAimTable(idx, dxToPlayer, dyToPlayer, slot);
               enemyBulletX[slot] = originX << 16;
               enemyBulletY[slot] = originY << 16;
               enemyBulletVx[slot] = 4 * enemyBulletVx[slot];
               enemyBulletVy[slot] = 4 * enemyBulletVy[slot];
               enemyBulletW[slot] = 4;
               enemyBulletH[slot] = 4;
               enemyBulletHalfW[slot] = 2;
               enemyBulletHalfH[slot] = 2;
               enemyBulletDamage[slot] = 4;
               enemyBulletFlags[slot] = 0;
               enemyBulletLife[slot] = 40;
               enemyBulletImage[slot] = 1;
            }
         }
      }
   }

   /**
    * Three-shot bursts. The cooldown reloads to 32 at 0 and is decremented before this call, so
    * shots leave at 4, 2 and 0: three shots two ticks apart every 32 ticks. Each flies straight
    * ahead, only while the player is in front and within 32 units vertically.
    */
   public void spawnFlyShots(int idx) {
      if (attackCooldown[idx] == 0 || attackCooldown[idx] - 2 == 0 || attackCooldown[idx] - 4 == 0) {
         if (attackCooldown[idx] == 0) {
            attackCooldown[idx] = 32;
         }

         int originX = (actorX[idx] >> 16) + (actorW[idx] >> 1);
         int originY = (actorY[idx] >> 16) + (actorH[idx] >> 1);
         int dxToPlayer = (playerX >> 16) + 8 - originX;
         int dyToPlayer = (playerY >> 16) + 16 - originY;
         int dirSign;
         if ((actorFl[idx] & 1) != 0) {
            if (dxToPlayer > 0) {
               return;
            }

            dirSign = -1;
         } else {
            if (dxToPlayer < 0) {
               return;
            }

            dirSign = 1;
         }

         if (dyToPlayer - 32 >= 0 || dyToPlayer + 32 <= 0) {
            return;
         }

         int slot = this.findFreeBullet();
         if (slot > 0) {
            --slot;
            enemyBulletX[slot] = originX << 16;
            enemyBulletY[slot] = originY - 8 << 16;
            // 360448 is 5.5 units per tick, signed by facing.
            enemyBulletVx[slot] = dirSign * 360448;
            enemyBulletVy[slot] = 0;
            enemyBulletW[slot] = 6;
            enemyBulletH[slot] = 6;
            enemyBulletHalfW[slot] = 3;
            enemyBulletHalfH[slot] = 3;
            enemyBulletDamage[slot] = 8;
            enemyBulletFlags[slot] = 0;
            enemyBulletLife[slot] = 40;
            enemyBulletImage[slot] = 2;
         }
      }

   }

   /**
    * Boss pattern on a 1024-tick cooldown. Aimed shots at 6 times table speed fire at phases 2, 4
    * and 6 of each 32. Arcing shots with gravity fire at six phases of each 64, a seven-shot fan
    * twice per 128, and four large shots twice per 256. The cooldown counts down, so the speed
    * stop at 207 or 159 and the flashes after it come just before the large volleys at 197 and
    * 149.
    */
   public void spawnBossAttack(int idx) {
      if (attackCooldown[idx] == 0) {
         attackCooldown[idx] = 1024;
      }

      // Each phase variable is the cooldown masked to its cycle; because the cooldown falls by one
      // per tick, the phases step downward.
      int phase = attackCooldown[idx] & 31;
      if (phase - 2 == 0 || phase - 4 == 0 || phase - 6 == 0) {
         int originX = (actorX[idx] >> 16) + (actorW[idx] >> 1);
         int originY = (actorY[idx] >> 16) + 8;
         int dxToPlayer = (playerX >> 16) + 8 - originX;
         int dyToPlayer = (playerY >> 16) + 16 - originY;
         if (dxToPlayer - 112 < 0 && dxToPlayer + 112 > 0 && dyToPlayer - 112 < 0 && dyToPlayer + 112 > 0) {
            int slot = this.findFreeBullet();
            if (slot > 0) {
               --slot;
               this.computeAimTable(idx, dxToPlayer, dyToPlayer, slot);
               enemyBulletX[slot] = originX << 16;
               enemyBulletY[slot] = originY << 16;
               enemyBulletVx[slot] = 6 * enemyBulletVx[slot];
               enemyBulletVy[slot] = 6 * enemyBulletVy[slot];
               enemyBulletW[slot] = 6;
               enemyBulletH[slot] = 6;
               enemyBulletHalfW[slot] = 3;
               enemyBulletHalfH[slot] = 3;
               enemyBulletDamage[slot] = 8;
               enemyBulletFlags[slot] = 0;
               enemyBulletLife[slot] = 40;
               enemyBulletImage[slot] = 2;
            }
         }
      }

      int phase64 = attackCooldown[idx] & 63;
      // Fires when phase64 is 60, 56, 52, 48, 44 or 40. Each shot climbs at 8 units per tick and
      // gains 0.4 per tick in updateEnemyBullets.
      if (phase64 - 40 == 0 || phase64 - 44 == 0 || phase64 - 48 == 0 || phase64 - 52 == 0 || phase64 - 56 == 0 || phase64 - 60 == 0) {
         int slot = this.findFreeBullet();
         if (slot > 0) {
            --slot;
            enemyBulletX[slot] = actorX[idx] + 2097152;
            enemyBulletY[slot] = actorY[idx] + 2097152;
            // Phase 40 gives index 0 (-6 units per tick), and phase 60 gives (60 - 40) >> 2 = 5
            // (-1).
            enemyBulletVx[slot] = bossShotSpeeds[phase64 - 40 >> 2];
            enemyBulletVy[slot] = -524288;
            enemyBulletW[slot] = 8;
            enemyBulletH[slot] = 8;
            enemyBulletHalfW[slot] = 4;
            enemyBulletHalfH[slot] = 4;
            enemyBulletDamage[slot] = 16;
            enemyBulletFlags[slot] = 1;
            enemyBulletLife[slot] = 80;
            enemyBulletImage[slot] = 3;
         }
      }

      int phase128 = attackCooldown[idx] & 127;
      // At phase128 26 and again at 20.
      if (phase128 - 20 == 0 || phase128 - 26 == 0) {
         int[] xVals = {-327680, -399769, -425984, -399769, -327680, -216268, -72089};
         int[] yVals = {275251, 144179, 0, -144179, -275251, -367001, -419430};

         // Seven preset velocities fan from down-left, through straight left at 6.5 units per
         // tick, to nearly straight up.
         for(int shot = 6; shot >= 0; --shot) {
            int slot = this.findFreeBullet();
            if (slot > 0) {
               --slot;
               enemyBulletX[slot] = actorX[idx];
               enemyBulletY[slot] = actorY[idx] + 589824;
               enemyBulletVx[slot] = xVals[shot];
               enemyBulletVy[slot] = yVals[shot];
               enemyBulletW[slot] = 6;
               enemyBulletH[slot] = 6;
               enemyBulletHalfW[slot] = 3;
               enemyBulletHalfH[slot] = 3;
               enemyBulletDamage[slot] = 8;
               enemyBulletFlags[slot] = 0;
               enemyBulletLife[slot] = 40;
               enemyBulletImage[slot] = 2;
            }
         }
      }

      int phase256 = attackCooldown[idx] & 255;
      // Four large 30-damage shots at -5, -6, -7 and -8 units per tick leave together and spread
      // apart as they fly.
      if (phase256 - 197 == 0 || phase256 - 149 == 0) {
         for(int shot = 0; shot - 3 <= 0; ++shot) {
            int slot = this.findFreeBullet();
            if (slot > 0) {
               --slot;
               enemyBulletX[slot] = actorX[idx] - 1048576;
               enemyBulletY[slot] = actorY[idx] + 1048576;
               enemyBulletVx[slot] = -327680 - shot * 65536;
               enemyBulletVy[slot] = 0;
               enemyBulletW[slot] = 32;
               enemyBulletH[slot] = 32;
               enemyBulletHalfW[slot] = 12;
               enemyBulletHalfH[slot] = 12;
               enemyBulletDamage[slot] = 30;
               enemyBulletFlags[slot] = 0;
               enemyBulletLife[slot] = 80;
               enemyBulletImage[slot] = 4;
            }
         }

         // The actor steps 8 units right after each large volley.
         actorX[idx] += 524288;
      }

      // One-tick flash effects (kind 5) on the ten ticks before each large volley.
      if (phase256 - 198 == 0 || phase256 - 200 == 0 || phase256 - 202 == 0 || phase256 - 204 == 0 || phase256 - 206 == 0 || phase256 - 151 == 0 || phase256 - 153 == 0 || phase256 - 155 == 0 || phase256 - 157 == 0 || phase256 - 159 == 0) {
         for(int effect = 31; effect >= 0; --effect) {
            if ((effectFlags[effect] & 2048) != 0) {
               effectX[effect] = actorX[idx] - 1048576;
               effectY[effect] = actorY[idx] + 1441792;
               effectVx[effect] = 0;
               effectVy[effect] = 0;
               effectKind[effect] = 5;
               effectFlags[effect] &= -2049;
               effectLife[effect] = 1;
               break;
            }
         }
      }

      // Horizontal movement stops when each charge sequence begins.
      if (phase256 - 207 == 0 || phase256 - 159 == 0) {
         actorVxArray[idx] = 0;
      }

   }

   /**
    * Six missiles per 31-tick cycle, at cooldown 12, 10, 8, 6, 4 and 2, while the player is in
    * front and within 112 units. Each launch stops the actor. Missiles are 20 units wide, aimed at
    * 5 times table speed, deal 8 and live only 10 ticks. The spawn x is 10 units left of the
    * actor's corner when facing left, or 22 units right when facing right.
    */
   public void spawnMissile(int idx) {
      if (attackCooldown[idx] == 0) {
         attackCooldown[idx] = 31;
      }

      if (attackCooldown[idx] == 2 || attackCooldown[idx] == 4 || attackCooldown[idx] == 6 || attackCooldown[idx] == 8 || attackCooldown[idx] == 10 || attackCooldown[idx] == 12) {
         int originX = (actorX[idx] >> 16) + (actorW[idx] >> 1);
         int originY = (actorY[idx] >> 16) + (actorH[idx] >> 1);
         int dxToPlayer = (playerX >> 16) + 8 - originX;
         int dyToPlayer = (playerY >> 16) + 16 - originY;
         int offsetX;
         if ((actorFl[idx] & 1) != 0) {
            offsetX = -655360;
            if (dxToPlayer > 0) {
               return;
            }
         } else {
            offsetX = 1441792;
            if (dxToPlayer < 0) {
               return;
            }
         }

         if (dxToPlayer - 112 < 0 && dxToPlayer + 112 > 0 && dyToPlayer - 112 < 0 && dyToPlayer + 112 > 0) {
            int slot = this.findFreeBullet();
            if (slot > 0) {
               // Speed is cleared only when a slot is free and the missile actually launches.
               actorVxArray[idx] = 0;
               --slot;
               this.computeAimTable(idx, dxToPlayer, dyToPlayer, slot);
               enemyBulletX[slot] = actorX[idx] + offsetX;
               enemyBulletY[slot] = originY - 10 << 16;
               enemyBulletVx[slot] = 5 * enemyBulletVx[slot];
               enemyBulletVy[slot] = 5 * enemyBulletVy[slot];
               enemyBulletW[slot] = 20;
               enemyBulletH[slot] = 20;
               enemyBulletHalfW[slot] = 8;
               enemyBulletHalfH[slot] = 8;
               enemyBulletDamage[slot] = 8;
               enemyBulletFlags[slot] = 0;
               enemyBulletLife[slot] = 10;
               enemyBulletImage[slot] = 5;
            }
         }
      }

   }

   /**
    * On a 1024-tick cycle it fires two patterns. When cooldown & 31 is 30, a large slow shot
    * (image 15) aims at twice table speed from 27 units below the actor's corner. When cooldown &
    * 15 is 4 or 8, three aimed shots leave from 10 right and 67 down.
    */
   public void spawnWave(int idx) {
      if (attackCooldown[idx] == 0) {
         attackCooldown[idx] = 1024;
      }

      // Image 15 passes through the player's blocking edge in updateEnemyBullets and keeps pushing
      // while it overlaps.
      if ((attackCooldown[idx] & 31) == 30) {
         int originX = actorX[idx] >> 16;
         int originY = (actorY[idx] >> 16) + 27;
         int dxToPlayer = (playerX >> 16) + 8 - originX;
         int dyToPlayer = (playerY >> 16) + 16 - originY;
         if (dxToPlayer - 112 < 0 && dxToPlayer + 112 > 0 && dyToPlayer - 112 < 0 && dyToPlayer + 112 > 0) {
            int slot = this.findFreeBullet();
            if (slot > 0) {
               --slot;
               this.computeAimTable(idx, dxToPlayer, dyToPlayer, slot);
               enemyBulletX[slot] = originX << 16;
               enemyBulletY[slot] = originY << 16;
               enemyBulletVx[slot] = 2 * enemyBulletVx[slot];
               enemyBulletVy[slot] = 2 * enemyBulletVy[slot];
               enemyBulletW[slot] = 32;
               enemyBulletH[slot] = 32;
               enemyBulletHalfW[slot] = 12;
               enemyBulletHalfH[slot] = 12;
               enemyBulletDamage[slot] = 4;
               enemyBulletFlags[slot] = 0;
               enemyBulletLife[slot] = 60;
               enemyBulletImage[slot] = 15;
            }
         }
      }

      if ((attackCooldown[idx] & 15) == 4 || (attackCooldown[idx] & 15) == 8) {
         int originX = (actorX[idx] >> 16) + 10;
         int originY = (actorY[idx] >> 16) + 67;
         int dxToPlayer = (playerX >> 16) + 8 - originX;
         int dyToPlayer = (playerY >> 16) + 16 - originY;
         if (dxToPlayer - 112 < 0 && dxToPlayer + 112 > 0 && dyToPlayer - 112 < 0 && dyToPlayer + 112 > 0) {
            for(int shot = 2; shot >= 0; --shot) {
               int slot = this.findFreeBullet();
               if (slot > 0) {
                  --slot;
                  this.computeAimTable(idx, dxToPlayer, dyToPlayer, slot);
                  enemyBulletX[slot] = originX << 16;
                  enemyBulletY[slot] = originY << 16;
                  // Multipliers 5, 6 and 7 send the three shots along one line at different
                  // speeds, so they spread into a row.
                  enemyBulletVx[slot] = (7 - shot) * enemyBulletVx[slot];
                  enemyBulletVy[slot] = (7 - shot) * enemyBulletVy[slot];
                  enemyBulletW[slot] = 6;
                  enemyBulletH[slot] = 6;
                  enemyBulletHalfW[slot] = 3;
                  enemyBulletHalfH[slot] = 3;
                  enemyBulletDamage[slot] = 8;
                  enemyBulletFlags[slot] = 0;
                  enemyBulletLife[slot] = 40;
                  enemyBulletImage[slot] = 2;
               }
            }
         }
      }

   }

   /**
    * Multi-part boss pattern on a 1023-tick cycle. Paired pellets fly at odd phases 5 to 17 of
    * each 32, and a three-shot large aimed burst at phase 20. Beam blocks and flashes appear in
    * each 128-tick cycle, and five arcing shots when cooldown & 63 is 10.
    */
   public void spawnBossVolley(int idx) {
      if (attackCooldown[idx] == 0) {
         attackCooldown[idx] = 1023;
      }

      int phase = attackCooldown[idx] & 31;
      // Two pellets per phase, one steeper down and one flatter, both from 14 right of and 48
      // below the actor's corner.
      if (phase == 5 || phase == 7 || phase == 9 || phase == 11 || phase == 13 || phase == 15 || phase == 17) {
         int slot = this.findFreeBullet();
         if (slot > 0) {
            --slot;
            enemyBulletX[slot] = actorX[idx] + 917504;
            enemyBulletY[slot] = actorY[idx] + 3145728;
            enemyBulletVx[slot] = -340787;
            enemyBulletVy[slot] = 196608;
            enemyBulletW[slot] = 4;
            enemyBulletH[slot] = 4;
            enemyBulletHalfW[slot] = 2;
            enemyBulletHalfH[slot] = 2;
            enemyBulletDamage[slot] = 2;
            enemyBulletFlags[slot] = 0;
            enemyBulletLife[slot] = 40;
            enemyBulletImage[slot] = 2;
         }

         int slot2 = this.findFreeBullet();
         if (slot2 > 0) {
            --slot2;
            enemyBulletX[slot2] = actorX[idx] + 917504;
            enemyBulletY[slot2] = actorY[idx] + 3145728;
            enemyBulletVx[slot2] = -196608;
            enemyBulletVy[slot2] = 340787;
            enemyBulletW[slot2] = 4;
            enemyBulletH[slot2] = 4;
            enemyBulletHalfW[slot2] = 2;
            enemyBulletHalfH[slot2] = 2;
            enemyBulletDamage[slot2] = 2;
            enemyBulletFlags[slot2] = 0;
            enemyBulletLife[slot2] = 40;
            enemyBulletImage[slot2] = 2;
         }
      }

      // The three large shots use 4, 5 and 6 times table speed, so they spread along the aim line.
      if ((attackCooldown[idx] & 31) == 20) {
         int originX = actorX[idx] >> 16;
         int originY = (actorY[idx] >> 16) + 100;
         int dxToPlayer = (playerX >> 16) + 8 - originX;
         int dyToPlayer = (playerY >> 16) + 16 - originY;
         if (dxToPlayer - 112 < 0 && dxToPlayer + 112 > 0 && dyToPlayer - 112 < 0 && dyToPlayer + 112 > 0) {
            for(int shot = 2; shot >= 0; --shot) {
               int slot = this.findFreeBullet();
               if (slot > 0) {
                  --slot;
                  this.computeAimTable(idx, dxToPlayer, dyToPlayer, slot);
                  enemyBulletX[slot] = originX << 16;
                  enemyBulletY[slot] = originY << 16;
                  enemyBulletVx[slot] = (6 - shot) * enemyBulletVx[slot];
                  enemyBulletVy[slot] = (6 - shot) * enemyBulletVy[slot];
                  enemyBulletW[slot] = 32;
                  enemyBulletH[slot] = 32;
                  enemyBulletHalfW[slot] = 12;
                  enemyBulletHalfH[slot] = 12;
                  enemyBulletDamage[slot] = 8;
                  enemyBulletFlags[slot] = 0;
                  enemyBulletLife[slot] = 40;
                  enemyBulletImage[slot] = 16;
               }
            }
         }
      }

      // Adding 64 moves the window: wavePhase 0 to 5 is cooldown & 127 from 64 to 69. The flashes
      // at even wavePhase 6 to 16 (cooldown & 127 from 80 to 70) therefore come before the beam.
      int wavePhase = attackCooldown[idx] + 64 & 127;
      if (wavePhase - 5 == 0) {
         for(int shot = 2; shot >= 0; --shot) {
            int slot = this.findFreeBullet();
            if (slot > 0) {
               --slot;
               enemyBulletX[slot] = actorX[idx] - 2097152;
               // shot << 4 << 16 stacks three 16-unit blocks 16 units apart, starting 56 units
               // below the actor's corner.
               enemyBulletY[slot] = actorY[idx] + 3670016 + (shot << 4 << 16);
               enemyBulletVx[slot] = -1048576;
               enemyBulletVy[slot] = 0;
               enemyBulletW[slot] = 16;
               enemyBulletH[slot] = 16;
               enemyBulletHalfW[slot] = 8;
               enemyBulletHalfH[slot] = 8;
               enemyBulletDamage[slot] = 16;
               enemyBulletFlags[slot] = 0;
               enemyBulletLife[slot] = 20;
               enemyBulletImage[slot] = 6 + shot;
            }
         }
      }

      if (wavePhase - 4 <= 0) {
         for(int shot = 2; shot >= 0; --shot) {
            int slot = this.findFreeBullet();
            if (slot > 0) {
               --slot;
               enemyBulletX[slot] = actorX[idx] - 2097152;
               enemyBulletY[slot] = actorY[idx] + 3670016 + (shot << 4 << 16);
               enemyBulletVx[slot] = -1048576;
               enemyBulletVy[slot] = 0;
               enemyBulletW[slot] = 16;
               enemyBulletH[slot] = 16;
               enemyBulletHalfW[slot] = 8;
               enemyBulletHalfH[slot] = 8;
               enemyBulletDamage[slot] = 16;
               enemyBulletFlags[slot] = 0;
               enemyBulletLife[slot] = 20;
               enemyBulletImage[slot] = 9 + shot;
            }
         }
      }

      if (wavePhase - 5 <= 0) {
         for(int shot = 2; shot >= 0; --shot) {
            int slot = this.findFreeBullet();
            if (slot > 0) {
               --slot;
               enemyBulletX[slot] = actorX[idx] - 1048576;
               enemyBulletY[slot] = actorY[idx] + 3670016 + (shot << 4 << 16);
               enemyBulletVx[slot] = -1048576;
               enemyBulletVy[slot] = 0;
               enemyBulletW[slot] = 16;
               enemyBulletH[slot] = 16;
               enemyBulletHalfW[slot] = 8;
               enemyBulletHalfH[slot] = 8;
               enemyBulletDamage[slot] = 16;
               enemyBulletFlags[slot] = 0;
               enemyBulletLife[slot] = 0;
               enemyBulletImage[slot] = 12 + shot;
            }
         }
      }

      // One-tick flash circles (kind 4) on the ticks before the beam.
      if (wavePhase - 6 == 0 || wavePhase - 8 == 0 || wavePhase - 10 == 0 || wavePhase - 12 == 0 || wavePhase - 14 == 0 || wavePhase - 16 == 0) {
         for(int effect = 31; effect >= 0; --effect) {
            if ((effectFlags[effect] & 2048) != 0) {
               effectX[effect] = actorX[idx] - 1048576;
               effectY[effect] = actorY[idx] + 4194304;
               effectVx[effect] = 0;
               effectVy[effect] = 0;
               effectKind[effect] = 4;
               effectFlags[effect] &= -2049;
               effectLife[effect] = 1;
               break;
            }
         }
      }

      // Five arcing shots climb at 9 units per tick with x speeds of 2 to 6 units and gravity flag
      // 1, so they land at different distances.
      if ((attackCooldown[idx] & 63) == 10) {
         for(int shot = 4; shot >= 0; --shot) {
            int slot = this.findFreeBullet();
            if (slot > 0) {
               --slot;
               enemyBulletX[slot] = actorX[idx] + 786432;
               enemyBulletY[slot] = actorY[idx] + 7208960;
               enemyBulletVx[slot] = -(131072 + 65536 * shot);
               enemyBulletVy[slot] = -589824;
               enemyBulletW[slot] = 8;
               enemyBulletH[slot] = 8;
               enemyBulletHalfW[slot] = 4;
               enemyBulletHalfH[slot] = 4;
               enemyBulletDamage[slot] = 16;
               enemyBulletFlags[slot] = 1;
               enemyBulletLife[slot] = 80;
               enemyBulletImage[slot] = 3;
            }
         }
      }

   }

   // returns the free slot index plus one, or 0 when all slots are in use
   public int findFreeBullet() {
      // Scans from the top slot down, so the highest free index is reused first.
      for(int idx = activeBulletCount - 1; idx >= 0; --idx) {
         if ((enemyBulletFlags[idx] & 2048) != 0) {
            return idx + 1;
         }
      }

      return 0;
   }

   /**
    * Writes a direction toward (dx, dy), at about 1 unit per tick, into the bullet slot's
    * velocity; callers then scale it. Signs are stripped and each distance is cut to 16-unit
    * cells. The x speed is table[cellY][cellX], the y speed is the mirrored entry, and the signs
    * are restored. For dx 40 and dy -20 the cells are 2 and 1, giving vx 58326 and vy -29490.
    * Callers keep both distances under 112, the table's limit.
    */
   public void computeAimTable(int idx, int dx, int dy, int slot) {
      int signX = 1;
      int signY = 1;
      if (dx < 0) {
         signX = -1;
         dx = -dx;
      }

      if (dy < 0) {
         signY = -1;
         dy = -dy;
      }

      // >> 4 turns a distance of 0 to 111 units into a cell index of 0 to 6.
      int cellX = dx >> 4;
      int cellY = dy >> 4;
      enemyBulletVx[slot] = signX * cosTable[cellY][cellX];
      enemyBulletVy[slot] = signY * cosTable[cellX][cellY];
   }

   /**
    * Moves each live enemy bullet, adding 0.4 units per tick of fall when flag 1 is set, ages it,
    * and ends it on a solid tile. It then tests two player boxes. While the player is idle
    * (0x400), an 8-unit band at the facing edge blocks the bullet. The 16 by 32 body at x + 8
    * takes the damage if the bullet is still alive.
    */
   public void updateEnemyBullets() {
      int playerTop = playerY >> 16;
      int playerBottom = playerTop + 32;
      int playerLeft = (playerX >> 16) + 16 - 8;
      int playerRight = playerLeft + 16;
      int leftX;
      int rightX;
      // Facing left, the blocking band is the left 8 units of the 32-unit sprite; facing right, it
      // is the right 8.
      if ((playerStateFlags & 1) != 0) {
         leftX = playerX >> 16;
         rightX = leftX + 8;
      } else {
         rightX = (playerX >> 16) + 32;
         leftX = rightX - 8;
      }

      for(int idx = activeBulletCount - 1; idx >= 0; --idx) {
         if ((enemyBulletFlags[idx] & 2048) == 0) {
            enemyBulletX[idx] += enemyBulletVx[idx];
            enemyBulletY[idx] += enemyBulletVy[idx];
            // 26214 is about 0.4 units per tick added each tick, which bends these shots into
            // arcs.
            if ((enemyBulletFlags[idx] & 1) != 0) {
               enemyBulletVy[idx] += 26214;
            }

            --enemyBulletLife[idx];
            if (this.tileAt(enemyBulletX[idx], enemyBulletY[idx], enemyBulletW[idx], enemyBulletH[idx]) != 0) {
               // Images 4 and above leave the larger spark (17); smaller bullets leave 16.
               if (enemyBulletImage[idx] - 4 >= 0) {
                  this.spawnEffect(enemyBulletX[idx], enemyBulletY[idx], 17);
               } else {
                  this.spawnEffect(enemyBulletX[idx], enemyBulletY[idx], 16);
               }

               enemyBulletLife[idx] = 0;
            }

            // The hit box is centred in the drawn size. A 32-unit bullet with half size 12 tests
            // 24 units starting at x + 4.
            int bulLeft = (enemyBulletX[idx] >> 16) + (enemyBulletW[idx] >> 1) - enemyBulletHalfW[idx];
            int bulRight = bulLeft + (enemyBulletHalfW[idx] << 1);
            int bulTop = (enemyBulletY[idx] >> 16) + (enemyBulletH[idx] >> 1) - enemyBulletHalfH[idx];
            int bulBottom = bulTop + (enemyBulletHalfH[idx] << 1);
            if ((playerStateFlags & 1024) != 0 && bulLeft - rightX < 0 && bulRight - leftX > 0 && bulTop - playerBottom < 0 && bulBottom - playerTop > 0) {
               // Heavy shots stopped by the edge push the player by half their x speed. Image 4
               // also turns the player left, and images 15 and 16 are not destroyed, so they keep
               // pushing while they overlap. The added velX is used by the next tick's movement
               // unless input sets it first.
               if (enemyBulletImage[idx] - 4 >= 0) {
                  this.spawnEffect(enemyBulletX[idx], enemyBulletY[idx], 17);
                  switch(enemyBulletImage[idx]) {
                     case 4:
                        playerStateFlags |= 1;
                        velX += enemyBulletVx[idx] / 2;
                        enemyBulletLife[idx] = 0;
                        break;
                     case 5:
                        velX += enemyBulletVx[idx] / 2;
                        enemyBulletLife[idx] = 0;
                        break;
                     case 6:
                     case 7:
                     case 8:
                     case 9:
                     case 10:
                     case 11:
                     case 12:
                     case 13:
                     case 14:
                        velX += enemyBulletVx[idx] / 2;
                        enemyBulletLife[idx] = 0;
                        break;
                     case 15:
                     case 16:
                        velX += enemyBulletVx[idx] / 2;
                        break;
                     default:
                        break;
                  }
               } else {
                  this.spawnEffect(enemyBulletX[idx], enemyBulletY[idx], 16);
                  enemyBulletLife[idx] = 0;
               }
            }

            // Damage needs the life still nonzero, so a bullet stopped by the edge or a wall on
            // this tick does not also hurt. Bit 0x200 makes the player skip one drawn frame.
            if (enemyBulletLife[idx] != 0 && bulLeft - playerRight < 0 && bulRight - playerLeft > 0 && bulTop - playerBottom < 0 && bulBottom - playerTop > 0) {
               healthGauge -= enemyBulletDamage[idx];
               playerStateFlags |= 512;
               enemyBulletLife[idx] = 0;
            }

            if (enemyBulletLife[idx] <= 0) {
               enemyBulletFlags[idx] = 2048;
            }
         }
      }

   }

   /**
    * Eases the view toward a resting offset from the player. Horizontally the target is 16 units
    * left of the player when facing right and 64 when facing left; the view moves 5 units per tick
    * and snaps when within 5. Finally the view is clamped to the map, less the level margin. For
    * example, with the player at x 300 facing right the target is 284, so a view at 270 moves to
    * 275.
    */
   public void clampScroll() {
      if ((playerStateFlags & 1) == 0) {
         if (viewX - (playerX - 1048576 + 327680) < 0) {
            if (viewX - (playerX - 1048576 - 327680) > 0) {
               viewX = playerX - 1048576;
            } else {
               viewX += 327680;
            }
         } else {
            viewX -= 327680;
         }
      } else if (viewX - (playerX - 4194304 + 327680) < 0) {
         if (viewX - (playerX - 4194304 - 327680) > 0) {
            viewX = playerX - 4194304;
         } else {
            viewX += 327680;
         }
      } else {
         viewX -= 327680;
      }

      // Vertically the target is 40 units above the player. A view 21 or more units below it
      // scrolls up 5 per tick. One 5 or more above it snaps down at once, and anything in between
      // stays still.
      if (viewY - (playerY - 2621440 + 1048576 + 327680) < 0) {
         if (viewY - (playerY - 2621440 - 327680) <= 0) {
            viewY = playerY - 2621440;
         }
      } else {
         viewY -= 327680;
      }

      // The view shows 112 units, so with 62 cell columns x stays between 0 and 62 * 16 - 112 =
      // 880, less the level margin.
      if (viewX - cameraLimit[currentLevel] < 0) {
         viewX = cameraLimit[currentLevel];
      } else if (viewX - (((colsTiles << 4) - 112 << 16) - cameraLimit[currentLevel]) > 0) {
         viewX = ((colsTiles << 4) - 112 << 16) - cameraLimit[currentLevel];
      }

      if (viewY - cameraLimit[currentLevel] < 0) {
         viewY = cameraLimit[currentLevel];
      } else if (viewY - (((mapRowCount << 4) - 112 << 16) - cameraLimit[currentLevel]) > 0) {
         viewY = ((mapRowCount << 4) - 112 << 16) - cameraLimit[currentLevel];
      }

   }

   /**
    * Moves the player by velX and velY against mapArray, using a 16 by 32 body from x + 8. cellX
    * holds the left and right columns and cellY the top, middle and bottom rows of the target
    * position. Tile 1 blocks from every side; tile 4 only catches feet crossing its top. The
    * branch depends on standing (0x20) or the signs of velX and velY. Side cells snap x and cancel
    * moveX; head or foot cells snap y and set the bits. A second corner test at the corrected
    * position decides between a floor or ceiling hit and a side stop.
    */
   public void updatePlayerMove() {
      int[] cellX = new int[2];
      int[] cellY = new int[3];
      int oldX = playerX;
      int oldY = playerY;
      int nextX = playerX + velX;
      int nextY = playerY + velY;
      int moveX = velX;
      int moveY = velY;
      int bodyLeft = 8;
      int bodyRight = bodyLeft + 16;
      // For nextX at 100 units, cellX[0] is (100 + 8) >> 4 = 6 and cellX[1] is (108 + 15) >> 4 =
      // 7. The rows come from y, y + 16 and y + 31.
      cellX[0] = (nextX >> 16) + bodyLeft;
      cellX[1] = cellX[0] + 16 - 1 >> 4;
      cellX[0] >>= 4;
      cellY[0] = nextY >> 16;
      cellY[1] = cellY[0] + 16 >> 4;
      cellY[2] = cellY[0] + 32 - 1 >> 4;
      cellY[0] >>= 4;
      // Standing: walls are checked at the head and middle rows, then the cells under both feet.
      // If neither foot cell is tile 1 or 4, the player starts falling. Clearing 0x22 ends
      // standing and walking, and dashTimer is zeroed.
      if ((playerStateFlags & 32) != 0) {
         if (velX > 0) {
            switch(mapArray[cellY[0]][cellX[1]]) {
               case 1:
                  // Right wall: x becomes the cell's left edge minus 24, so the body's right edge
                  // touches it. For cellX[1] 7 that is 112 - 24 = 88.
                  playerX = (cellX[1] << 4) - bodyRight << 16;
                  moveX = 0;
                  break;
               default:
                  switch(mapArray[cellY[1]][cellX[1]]) {
                     case 1:
                        playerX = (cellX[1] << 4) - bodyRight << 16;
                        moveX = 0;
                        break;
                     default:
                        break;
                  }
                  break;
            }
         } else if (velX < 0) {
            switch(mapArray[cellY[0]][cellX[0]]) {
               case 1:
                  // Left wall: x becomes the cell's right edge minus 8, so the body's left edge,
                  // at x + 8, touches it.
                  playerX = (cellX[0] + 1 << 4) - bodyLeft << 16;
                  moveX = 0;
                  break;
               default:
                  switch(mapArray[cellY[1]][cellX[0]]) {
                     case 1:
                        playerX = (cellX[0] + 1 << 4) - bodyLeft << 16;
                        moveX = 0;
                        break;
                     default:
                        break;
                  }
                  break;
            }
         }

         switch(mapArray[cellY[2]][cellX[0]]) {
            case 1:
            case 4:
               // Stays grounded: the feet snap to the top of the cell row below, y = row * 16 -
               // 32. -149 is ~0x94, clearing the rise, fall and double-jump bits.
               playerY = (cellY[2] << 4) - 32 << 16;
               velY = 0;
               playerStateFlags |= 32;
               playerStateFlags &= -149;
               break;
            default:
               switch(mapArray[cellY[2]][cellX[1]]) {
                  case 1:
                  case 4:
                     playerY = (cellY[2] << 4) - 32 << 16;
                     velY = 0;
                     playerStateFlags |= 32;
                     playerStateFlags &= -149;
                     break;
                  default:
                     dashTimer = 0;
                     playerStateFlags |= 16;
                     playerStateFlags &= -35;
                     animState = 4;
                     break;
               }
               break;
         }

         playerX += moveX;
         playerY += velY;
      } else if (velX >= 0) {
         if (velY <= 0) {
            switch(mapArray[cellY[1]][cellX[1]]) {
               case 1:
                  playerX = (cellX[1] << 4) - bodyRight << 16;
                  moveX = 0;
                  break;
               default:
                  switch(mapArray[cellY[2]][cellX[1]]) {
                     case 1:
                        playerX = (cellX[1] << 4) - bodyRight << 16;
                        moveX = 0;
                        break;
                     default:
                        break;
                  }
                  break;
            }

            switch(mapArray[cellY[0]][cellX[0]]) {
               case 1:
                  playerY = cellY[0] + 1 << 4 << 16;
                  velY = 0;
                  playerStateFlags |= 16;
                  playerStateFlags &= -5;
                  animState = 4;
                  break;
               default:
                  break;
            }

            // Recomputed from the corrected position, so a corner already resolved above is not
            // pushed a second time.
            cellX[1] = (playerX + moveX >> 16) + bodyRight - 1 >> 4;
            cellY[0] = playerY + velY >> 16 >> 4;
            switch(mapArray[cellY[0]][cellX[1]]) {
               case 1: {
                  int cellTop = cellY[0] + 1 << 4;
                  // This counts as a ceiling hit only when this tick's move crosses the cell's
                  // bottom edge. Otherwise the cell is treated as a wall and x is pushed back.
                  if ((playerY >> 16) - cellTop >= 0 && (playerY + velY >> 16) - cellTop <= 0) {
                     playerY = cellTop << 16;
                     velY = 0;
                     playerStateFlags |= 16;
                     playerStateFlags &= -5;
                     animState = 4;
                     break;
                  }

                  playerX = (cellX[1] << 4) - bodyRight << 16;
                  moveX = 0;
                  break;
               }
               default:
                  break;
            }

            playerX += moveX;
            playerY += velY;
         } else {
            switch(mapArray[cellY[0]][cellX[1]]) {
               case 1:
                  playerX = (cellX[1] << 4) - bodyRight << 16;
                  moveX = 0;
                  break;
               default:
                  switch(mapArray[cellY[1]][cellX[1]]) {
                     case 1:
                        playerX = (cellX[1] << 4) - bodyRight << 16;
                        moveX = 0;
                        break;
                     default:
                        break;
                  }
                  break;
            }

            switch(mapArray[cellY[2]][cellX[0]]) {
               case 1:
                  playerY = (cellY[2] << 4) - 32 << 16;
                  velY = 0;
                  playerStateFlags |= 32;
                  // -213 is ~0xD4, so landing clears the dash, fall, double-jump and rise bits.
                  playerStateFlags &= -213;
                  break;
               case 4: {
                  int cellBottom = cellY[2] << 4;
                  if ((playerY >> 16) + 32 - cellBottom <= 0 && (playerY + velY >> 16) + 32 - cellBottom >= 0) {
                     playerY = cellBottom - 32 << 16;
                     velY = 0;
                     playerStateFlags |= 32;
                     playerStateFlags &= -213;
                  }
                  break;
               }
               default:
                  break;
            }

            cellX[1] = (playerX + moveX >> 16) + bodyRight - 1 >> 4;
            cellY[2] = (playerY + velY >> 16) + 32 - 1 >> 4;
            switch(mapArray[cellY[2]][cellX[1]]) {
               case 1: {
                  int cellBottom = cellY[2] << 4;
                  if ((playerY >> 16) + 32 - cellBottom <= 0 && (playerY + velY >> 16) + 32 - cellBottom >= 0) {
                     playerY = cellBottom - 32 << 16;
                     velY = 0;
                     playerStateFlags |= 32;
                     playerStateFlags &= -213;
                     break;
                  }

                  // When the corner cell is solid but the feet did not cross its top, a moving
                  // player is stopped at the wall, while a player with no x speed is set on top of
                  // it.
                  if (velX != 0) {
                     playerX = (cellX[1] << 4) - bodyRight << 16;
                     moveX = 0;
                     break;
                  }

                  playerY = cellBottom - 32 << 16;
                  velY = 0;
                  playerStateFlags |= 32;
                  playerStateFlags &= -213;
                  break;
               }
               case 4: {
                  int cellBottom = cellY[2] << 4;
                  if ((playerY >> 16) + 32 - cellBottom <= 0 && (playerY + velY >> 16) + 32 - cellBottom >= 0) {
                     playerY = cellBottom - 32 << 16;
                     velY = 0;
                     playerStateFlags |= 32;
                     playerStateFlags &= -213;
                  }
                  break;
               }
               default:
                  break;
            }

            playerX += moveX;
            playerY += velY;
         }
      } else if (velY <= 0) {
         switch(mapArray[cellY[1]][cellX[0]]) {
            case 1:
               playerX = (cellX[0] + 1 << 4) - bodyLeft << 16;
               moveX = 0;
               break;
            default:
               switch(mapArray[cellY[2]][cellX[0]]) {
                  case 1:
                     playerX = (cellX[0] + 1 << 4) - bodyLeft << 16;
                     moveX = 0;
                     break;
                  default:
                     break;
               }
               break;
         }

         switch(mapArray[cellY[0]][cellX[1]]) {
            case 1:
               playerY = cellY[0] + 1 << 4 << 16;
               velY = 0;
               playerStateFlags |= 16;
               playerStateFlags &= -5;
               animState = 4;
               break;
            default:
               break;
         }

         cellX[0] = (playerX + moveX >> 16) + bodyLeft >> 4;
         cellY[0] = playerY + velY >> 16 >> 4;
         switch(mapArray[cellY[0]][cellX[0]]) {
            case 1: {
               int cellTop = cellY[0] + 1 << 4;
               if ((playerY >> 16) - cellTop >= 0 && (playerY + velY >> 16) - cellTop <= 0) {
                  playerY = cellTop << 16;
                  velY = 0;
                  playerStateFlags |= 16;
                  playerStateFlags &= -5;
                  animState = 4;
                  break;
               }

               playerX = (cellX[0] + 1 << 4) - bodyLeft << 16;
               moveX = 0;
               break;
            }
            default:
               break;
         }

         playerX += moveX;
         playerY += velY;
      } else {
         switch(mapArray[cellY[0]][cellX[0]]) {
            case 1:
               playerX = (cellX[0] + 1 << 4) - bodyLeft << 16;
               moveX = 0;
               break;
            default:
               switch(mapArray[cellY[1]][cellX[0]]) {
                  case 1:
                     playerX = (cellX[0] + 1 << 4) - bodyLeft << 16;
                     moveX = 0;
                     break;
                  default:
                     break;
               }
               break;
         }

         switch(mapArray[cellY[2]][cellX[1]]) {
            case 1:
               playerY = (cellY[2] << 4) - 32 << 16;
               velY = 0;
               playerStateFlags |= 32;
               playerStateFlags &= -213;
               break;
            case 4: {
               int cellBottom = cellY[2] << 4;
               if ((playerY >> 16) + 32 - cellBottom <= 0 && (playerY + velY >> 16) + 32 - cellBottom >= 0) {
                  playerY = cellBottom - 32 << 16;
                  velY = 0;
                  playerStateFlags |= 32;
                  playerStateFlags &= -213;
               }
               break;
            }
            default:
               break;
         }

         cellX[0] = (playerX + moveX >> 16) + bodyLeft >> 4;
         cellY[2] = (playerY + velY >> 16) + 32 - 1 >> 4;
         switch(mapArray[cellY[2]][cellX[0]]) {
            case 1: {
               int cellBottom = cellY[2] << 4;
               if ((playerY >> 16) + 32 - cellBottom <= 0 && (playerY + velY >> 16) + 32 - cellBottom >= 0) {
                  playerY = cellBottom - 32 << 16;
                  velY = 0;
                  playerStateFlags |= 32;
                  playerStateFlags &= -213;
                  break;
               }

               playerX = (cellX[0] + 1 << 4) - bodyLeft << 16;
               moveX = 0;
               break;
            }
            case 4: {
               int cellBottom = cellY[2] << 4;
               if ((playerY >> 16) + 32 - cellBottom <= 0 && (playerY + velY >> 16) + 32 - cellBottom >= 0) {
                  playerY = cellBottom - 32 << 16;
                  velY = 0;
                  playerStateFlags |= 32;
                  playerStateFlags &= -213;
               }
               break;
            }
            default:
               break;
         }

         playerX += moveX;
         playerY += velY;
      }

   }

   /**
    * Summarises an actor's box against mapArray for the ground routines. Bits 1 and 2 mean the
    * cell just below the left or right foot is exactly 0, so 3 means no ground at all; platforms
    * count as ground. The four inner corners, top-left, top-right, bottom-left and bottom-right,
    * are then tested in that order for tile 1. Only the first solid one adds 4, 8, 16 or 32.
    */
   public int collisionFlags(int x, int y, int w, int h) {
      int[] cellX = new int[2];
      int[] cellY = new int[3];
      cellX[0] = x >> 16 >> 4;
      cellX[1] = (x >> 16) + w - 1 >> 4;
      cellY[0] = y >> 16 >> 4;
      int flags = 0;
      cellY[1] = (y >> 16) + h >> 4;
      // (y + h) >> 4 is the row just below the feet; for y 88 and h 24 that is row 7.
      if (mapArray[cellY[1]][cellX[0]] == 0) {
         flags |= 1;
      }

      if (mapArray[cellY[1]][cellX[1]] == 0) {
         flags |= 2;
      }

      // The row is reset to the bottom row inside the box, (y + h - 1) >> 4, before the corner
      // tests.
      cellY[1] = (y >> 16) + h - 1 >> 4;
      switch(mapArray[cellY[0]][cellX[0]]) {
         case 1:
            return flags | 4;
         default:
            switch(mapArray[cellY[0]][cellX[1]]) {
               case 1:
                  return flags | 8;
               default:
                  switch(mapArray[cellY[1]][cellX[0]]) {
                     case 1:
                        return flags | 16;
                     default:
                        switch(mapArray[cellY[1]][cellX[1]]) {
                           case 1:
                              return flags | 32;
                           default:
                              return flags;
                        }
                  }
            }
      }
   }

   /**
    * Samples only the cell under the box's centre and returns 1 or 2, otherwise 0. For x 100 and w
    * 16, the column is (100 + 8) >> 4 = 6.
    */
   public int tileAt(int x, int y, int w, int h) {
      switch(mapArray[(y >> 16) + (h >> 1) >> 4][(x >> 16) + (w >> 1) >> 4]) {
         case 1:
            return 1;
         case 2:
            return 2;
         default:
            return 0;
      }
   }

   // returns the hit actor index plus one, or 0 when nothing is hit
   public int actorHitIndex(int x, int y, int w, int h) {
      int[] rangeX = new int[2];
      int[] rangeY = new int[2];
      rangeX[0] = x >> 16;
      rangeY[0] = y >> 16;
      rangeX[1] = rangeX[0] + w;
      rangeY[1] = rangeY[0] + h;

      // Strict overlap against every living actor, active or not, from the highest index down. The
      // first match wins, so one shot damages at most one actor.
      for(int idx = actorCount - 1; idx >= 0; --idx) {
         if ((actorFl[idx] & 2048) == 0 && rangeX[0] - ((actorX[idx] >> 16) + actorW[idx]) < 0 && rangeX[1] - (actorX[idx] >> 16) > 0 && rangeY[0] - ((actorY[idx] >> 16) + actorH[idx]) < 0 && rangeY[1] - (actorY[idx] >> 16) > 0) {
            return idx + 1;
         }
      }

      return 0;
   }

   /**
    * Draws back to front. First comes the level's backdrop image (level 1 draws the scrolling
    * strip instead), then background chips and player shots. The player, enemies and effects
    * follow, and enemy bullets go on top.
    */
   public void drawFrame() {
      this.fillScreen(0, 0, 0);
      this.drawStageBackdrop();
      switch(currentLevel) {
         case 0:
            gfx.drawImage(backImage, gameX, 20, 0);
            break;
         case 1:
            this.drawScrollingBackground();
            break;
         default:
            gfx.drawImage(backImage, gameX, backdropYOffsets[currentLevel] + gameY, 0);
            break;
      }

      this.drawBackground();
      this.drawPlayerShots();
      this.drawPlayer();
      this.drawHitEffect();
      this.drawEnemyActors();
      this.drawEffects();
      this.drawEnemyBullets();
   }

   /**
    * Converts map position to screen by subtracting the view and scaling by 3/2; 20 units right of
    * the view with gameX 4 draws at 34. In bomb mode, the animation frame picks a pImgs pair by
    * facing.
    */
   public void drawPlayer() {
      if ((playerStateFlags & 512) == 0) {
         if (!this.bombFlag) {
            gfx.drawImage(big[playerStateFlags & 1][animFrames[animState][animStep]], (playerX - viewX >> 16) * 3 / 2 + gameX, (playerY - viewY >> 16) * 3 / 2 + gameY, 0);
         } else {
            switch(animFrames[animState][animStep]) {
               case 1:
                  if ((playerStateFlags & 1) == 1) {
                     gfx.drawImage(pImgs[0], (playerX - viewX >> 16) * 3 / 2 + gameX, (playerY - viewY >> 16) * 3 / 2 + gameY, 0);
                  } else {
                     gfx.drawImage(pImgs[1], (playerX - viewX >> 16) * 3 / 2 + gameX, (playerY - viewY >> 16) * 3 / 2 + gameY, 0);
                  }
                  break;
               case 2:
                  if ((playerStateFlags & 1) == 1) {
                     gfx.drawImage(pImgs[2], (playerX - viewX >> 16) * 3 / 2 + gameX, (playerY - viewY >> 16) * 3 / 2 + gameY, 0);
                  } else {
                     gfx.drawImage(pImgs[3], (playerX - viewX >> 16) * 3 / 2 + gameX, (playerY - viewY >> 16) * 3 / 2 + gameY, 0);
                  }
                  break;
               case 3:
                  if ((playerStateFlags & 1) == 1) {
                     gfx.drawImage(pImgs[4], (playerX - viewX >> 16) * 3 / 2 + gameX, (playerY - viewY >> 16) * 3 / 2 + gameY, 0);
                  } else {
                     gfx.drawImage(pImgs[5], (playerX - viewX >> 16) * 3 / 2 + gameX, (playerY - viewY >> 16) * 3 / 2 + gameY, 0);
                  }
                  break;
               default:
                  if ((playerStateFlags & 1) == 1) {
                     gfx.drawImage(pImgs[0], (playerX - viewX >> 16) * 3 / 2 + gameX, (playerY - viewY >> 16) * 3 / 2 + gameY, 0);
                  } else {
                     gfx.drawImage(pImgs[1], (playerX - viewX >> 16) * 3 / 2 + gameX, (playerY - viewY >> 16) * 3 / 2 + gameY, 0);
                  }
                  break;
            }
         }
      } else {
         // A hidden frame clears its own flag, so one hit makes the sprite blink once. At zero
         // health the flag is set again every tick, which keeps the player hidden.
         playerStateFlags &= -513;
      }

   }

   public void drawHitEffect() {
      if ((hitFlags & 2048) == 0) {
      }

   }

   /**
    * Draws live player shots inside the cull area (view to +168 across, view to +156 down). Shots
    * outside it get life 0, so updatePlayerShots frees them on the next tick. Bomb-mode shots also
    * animate a trail. playerShotState[idx][1] grows to 4 images spaced 10 pixels apart on the side
    * given by facing. Then [2] steps through exImgs 0, 1 and 2, after which [1] becomes 5 and the
    * trail stops.
    */
   public void drawPlayerShots() {
      int rightView = (viewX >> 16) + 168;
      int leftView = viewX >> 16;
      int topView = viewY >> 16;
      int bottomView = (viewY >> 16) + 156;

      for(int idx = 7; idx >= 0; --idx) {
         if ((shotFlags[idx] & 2048) == 0) {
            if ((playerShotX[idx] >> 16) - rightView < 0 && (playerShotX[idx] >> 16) + hitboxWidth[idx] - leftView > 0) {
               if ((playerShotY[idx] >> 16) - bottomView < 0 && (playerShotY[idx] >> 16) + hitboxHeight[idx] - topView > 0) {
                  if (this.playerShotState[idx][0] == 1) {
                     gfx.drawImage(playerShotImages[selectedWeapon], (playerShotX[idx] - viewX >> 16) * 3 / 2 + gameX, (playerShotY[idx] - viewY >> 16) * 3 / 2 + gameY - 4, 0);
                  } else {
                     gfx.drawImage(this.bombShotImages[this.facing], (playerShotX[idx] - viewX >> 16) * 3 / 2 + gameX, (playerShotY[idx] - viewY >> 16) * 3 / 2 + gameY - 4, 0);
                     // The trail counter advances once per drawn frame, so the trail grows over
                     // the first four frames of a bomb-mode shot's flight.
                     if (this.playerShotState[idx][1] < 4) {
                        ++this.playerShotState[idx][1];
                     } else if (this.playerShotState[idx][2] == 0) {
                        this.playerShotState[idx][2] = 1;
                     } else if (this.playerShotState[idx][2] == 1) {
                        this.playerShotState[idx][2] = 2;
                     } else {
                        this.playerShotState[idx][2] = 0;
                        this.playerShotState[idx][1] = 5;
                     }

                     if (this.playerShotState[idx][1] != 5) {
                        for(int trail = 0; trail < this.playerShotState[idx][1]; ++trail) {
                           if (this.facing == 0) {
                              gfx.drawImage(this.exImgs[this.playerShotState[idx][2]], (playerShotX[idx] - viewX >> 16) * 3 / 2 + gameX - 16 - trail * 10, (playerShotY[idx] - viewY >> 16) * 3 / 2 + gameY - 4 - 6, 0);
                           } else {
                              gfx.drawImage(this.exImgs[this.playerShotState[idx][2]], (playerShotX[idx] - viewX >> 16) * 3 / 2 + gameX + 10 + trail * 10, (playerShotY[idx] - viewY >> 16) * 3 / 2 + gameY - 4 - 6, 0);
                           }
                        }
                     }
                  }
               } else {
                  shotLife[idx] = 0;
                  this.playerShotState[idx][0] = 0;
               }
            } else {
               shotLife[idx] = 0;
               this.playerShotState[idx][0] = 0;
            }
         }
      }

   }

   /**
    * Draws live effects in the cull area. Kinds 4 and 5 are white circles 32 and 16 pixels wide.
    * Other kinds use expImgs[explosionFrames[kind][life]] while life is under 4, so pieces with a
    * higher life stay hidden.
    */
   public void drawEffects() {
      int rightView = (viewX >> 16) + 168;
      int leftView = viewX >> 16;
      int topView = viewY >> 16;
      int bottomView = (viewY >> 16) + 156;

      for(int idx = 31; idx >= 0; --idx) {
         if ((effectFlags[idx] & 2048) == 0 && (effectX[idx] >> 16) - rightView < 0 && (effectX[idx] >> 16) + 32 - leftView > 0 && (effectY[idx] >> 16) - bottomView < 0 && (effectY[idx] >> 16) + 32 - topView > 0) {
            switch(effectKind[idx]) {
               case 4:
                  gfx.setColor(255, 255, 255);
                  gfx.fillArc((effectX[idx] - viewX >> 16) * 3 / 2 + gameX, (effectY[idx] - viewY >> 16) * 3 / 2 + gameY, 32, 32, 0, 360);
                  break;
               case 5:
                  gfx.setColor(255, 255, 255);
                  gfx.fillArc((effectX[idx] - viewX >> 16) * 3 / 2 + gameX, (effectY[idx] - viewY >> 16) * 3 / 2 + gameY, 16, 16, 0, 360);
                  break;
               default:
                  // Only lives 0 to 3 index explosionFrames; the staggered lives from spawnEffect
                  // type 12 wait here until they drop into range.
                  if (effectLife[idx] - 4 < 0) {
                     gfx.drawImage(expImgs[explosionFrames[effectKind[idx]][effectLife[idx]]], (effectX[idx] - viewX >> 16) * 3 / 2 + gameX, (effectY[idx] - viewY >> 16) * 3 / 2 + gameY, 0);
                  }
                  break;
            }
         }
      }

   }

   /**
    * Draws actors in the cull area. The image row comes from the facing bit, and the column from
    * frameSet by kind code and actorTimer & 7. A 512 hit flag skips one frame and clears itself,
    * so a hit enemy blinks.
    */
   public void drawEnemyActors() {
      int rightView = (viewX >> 16) + 168;
      int leftView = viewX >> 16;
      int topView = viewY >> 16;
      int bottomView = (viewY >> 16) + 156;

      for(int idx = actorCount - 1; idx >= 0; --idx) {
         if ((actorFl[idx] & 2048) == 0 && (actorX[idx] >> 16) - rightView < 0 && (actorX[idx] >> 16) + actorW[idx] - leftView > 0 && (actorY[idx] >> 16) - bottomView < 0 && (actorY[idx] >> 16) + actorH[idx] - topView > 0) {
            if ((actorFl[idx] & 512) == 0) {
               // Column 0 means no stageImgs frame is drawn for this kind; it uses the shared
               // cycle below instead.
               if (frameSet[actorKindArray[idx] - 1][actorTimer[idx] & 7] != 0) {
                  gfx.drawImage(stageImgs[actorFl[idx] & 1][frameSet[actorKindArray[idx] - 1][actorTimer[idx] & 7]], (actorX[idx] - viewX >> 16) * 3 / 2 + gameX, (actorY[idx] - viewY >> 16) * 3 / 2 + gameY, 0);
               } else {
                  // hitCounter 0 and 1 draw the base image, 2 and 3 hitA, 4 and 5 hitB, all raised
                  // 12 pixels, and 5 wraps back to 0.
                  switch(this.hitCounter) {
                     case 0:
                     case 1:
                        gfx.drawImage(stageImgs[actorFl[idx] & 1][frameSet[actorKindArray[idx] - 1][actorTimer[idx] & 7]], (actorX[idx] - viewX >> 16) * 3 / 2 + gameX, (actorY[idx] - viewY >> 16) * 3 / 2 + gameY - 12, 0);
                        ++this.hitCounter;
                        break;
                     case 2:
                     case 3:
                        gfx.drawImage(this.hitA[actorFl[idx] & 1], (actorX[idx] - viewX >> 16) * 3 / 2 + gameX, (actorY[idx] - viewY >> 16) * 3 / 2 + gameY - 12, 0);
                        ++this.hitCounter;
                        break;
                     case 4:
                     case 5:
                        gfx.drawImage(this.hitB[actorFl[idx] & 1], (actorX[idx] - viewX >> 16) * 3 / 2 + gameX, (actorY[idx] - viewY >> 16) * 3 / 2 + gameY - 12, 0);
                        if (this.hitCounter == 5) {
                           this.hitCounter = 0;
                        } else {
                           ++this.hitCounter;
                        }
                        break;
                     default:
                        break;
                  }
               }
            } else {
               actorFl[idx] = actorFl[idx] & -513;
            }
         }
      }

   }

   /**
    * Draws live enemy bullets in the cull area with shotImages[enemyBulletImage - 1], since image
    * numbers are one-based.
    */
   public void drawEnemyBullets() {
      int rightView = (viewX >> 16) + 168;
      int leftView = viewX >> 16;
      int topView = viewY >> 16;
      int bottomView = (viewY >> 16) + 156;

      for(int idx = activeBulletCount - 1; idx >= 0; --idx) {
         if ((enemyBulletFlags[idx] & 2048) == 0 && (enemyBulletX[idx] >> 16) - rightView < 0 && (enemyBulletX[idx] >> 16) + enemyBulletW[idx] - leftView > 0 && (enemyBulletY[idx] >> 16) - bottomView < 0 && (enemyBulletY[idx] >> 16) + enemyBulletH[idx] - topView > 0) {
            gfx.drawImage(shotImages[enemyBulletImage[idx] - 1], (enemyBulletX[idx] - viewX >> 16) * 3 / 2 + gameX, (enemyBulletY[idx] - viewY >> 16) * 3 / 2 + gameY, 0);
         }
      }

   }

   public void drawStageBackdrop() {
   }

   /**
    * Draws bgTiles as 32-unit chips. The first column and row come from the view position >> 5,
    * and chips shift left and up by the remainder. For viewX 200 the first column is 6 and the
    * offset 8. Zero cells draw nothing.
    */
   public void drawBackground() {
      int tileCount = 3;
      int tileRows = 3;
      int tileX = viewX >> 16 >> 5;
      int tileY = viewY >> 16 >> 5;
      int offX = viewX >> 16 & 31;
      int offY = viewY >> 16 & 31;
      // The loops run from tileCount down to 0, so four columns are drawn, or five once the offset
      // passes 16, keeping the 112-unit view covered.
      if (offX - 16 > 0) {
         tileCount = 4;
      }

      if (offY - 24 > 0) {
         tileRows = 4;
      }

      for(int row = tileRows; row >= 0; --row) {
         for(int col = tileCount; col >= 0; --col) {
            byte tileVal = bgTiles[tileY + row][tileX + col];
            if (tileVal != 0) {
               gfx.drawImage(chipImages[tileVal - 1], ((col << 5) - offX) * 3 / 2 + gameX, ((row << 5) - offY) * 3 / 2 + gameY, 0);
            }
         }
      }

   }

   /**
    * Same chip layout as drawBackground, but the rows scroll with the clock. The row index wraps
    * with & 3 over the four loopTiles rows.
    */
   public void drawScrollingBackground() {
      int tileCount = 3;
      int tileRows = 3;
      int tileX = viewX >> 16 >> 5;
      // stateTimer * 8, wrapped at 1024, is added to the view y; at stateTimer 10 the strip is
      // shifted 80 units, and it moves 8 units per tick of the countdown.
      int tileY = (viewY >> 16) + (stateTimer << 3 & 1023) >> 5;
      int offX = viewX >> 16 & 31;
      int offY = (viewY >> 16) + (stateTimer << 3 & 1023) & 31;
      if (offX - 16 > 0) {
         tileCount = 4;
      }

      if (offY - 24 > 0) {
         tileRows = 4;
      }

      for(int row = tileRows; row >= 0; --row) {
         for(int col = tileCount; col >= 0; --col) {
            byte tileVal = loopTiles[tileY + row & 3][tileX + col];
            if (tileVal != 0) {
               gfx.drawImage(chipImages[tileVal - 1], ((col << 5) - offX) * 3 / 2 + gameX, ((row << 5) - offY) * 3 / 2 + gameY, 0);
            }
         }
      }

   }

   /**
    * Runs once after a stage is cleared. It advances currentLevel, drops the stage images, and
    * raises maxLevel to the new stage number when that is higher and one of the six stages,
    * saving it to record store "l". It then shows the clear screen (10). After stage 0, maxLevel
    * becomes at least 2, which unlocks the second entry in level select.
    */
   public void nextStage() {
      transitionFlags &= -2;
      stateTimer = 0;
      animTicks = 0;
      ++currentLevel;
      this.releaseImages();
      if (currentLevel < 6 && currentLevel >= this.maxLevel) {
         this.maxLevel = currentLevel + 1;
      }

      this.saveProgress();
      keysPressed = 0;
      gameState = 10;
   }

   /**
    * FIRE or '5' leaves the clear screen. After the sixth stage (currentLevel now 6) it goes to
    * the ending (13); otherwise to the next stage's load (18), keeping selectedWeapon.
    */
   public void checkClearExit() {
      if ((transitionFlags & 1) == 0 && (keysPressed & 0x100020) != 0) {
         if (currentLevel - 6 >= 0) {
            nextState = 13;
         } else {
            nextState = 18;
         }

         keysPressed = 0;
         transitionFlags |= 1;
         transitionFlags |= 2;
      }
   }

   public void updateStageClear() {
      this.checkClearExit();
      this.advanceClearTick();
      this.drawClearText();
   }

   public void advanceClearTick() {
      ++stateTimer;
      animTicks = this.advanceWithInput(animTicks);
   }

   /**
    * From stateTimer 14 on, it holds the timer at 15 and shows the clear banner with two lines
    * about the stage just finished. The column is currentLevel - 1 because nextStage has already
    * advanced it, and the row is chosen by selectedWeapon.
    */
   public void drawClearText() {
      String[][] lines1 = {{"电梯轨道", "高36,000千米", "调和房间", "空气锁", "在外部大型的", "任务完成！"}, {"从这个", "不久", "控制房间锁", "..生命反应？", "航天飞机起落和降落口", "调查结束"}};
      String[][] lines2 = {{"向内部冲进！", "到达上层！", "冲进！", "生命反应？", "生命反应！", "返回"}, {"开始调查", "静止轨道", "确认解除", "确认", "在大型生命反应", "拆掉"}};
      if (stateTimer - 14 >= 0) {
         stateTimer = 15;
      }

      gfx.setColor(0, 0, 0);
      gfx.fillRect(0, 0, this.getWidth(), this.getHeight());
      // Before tick 14 the screen stays black apart from the progress call.
      if (stateTimer - 14 >= 0) {
         gfx.drawImage(messageImages[0], 6 + gameX, 15 + gameY, 0);
         gfx.setColor(255, 255, 255);
         gfx.drawString(lines1[selectedWeapon][currentLevel - 1], 12 + gameX, 118 - (lineHeight >> 1) + gameY, 0);
         gfx.drawString(lines2[selectedWeapon][currentLevel - 1], 12 + gameX, 145 - (lineHeight >> 1) + gameY, 0);
      }

      this.drawProgress(animTicks);
   }

   /**
    * Clears transition bit 1, the counters and pressed keys, then enters the game-over screen
    * (12).
    */
   public void resetGameOver() {
      transitionFlags &= -2;
      stateTimer = 0;
      animTicks = 0;
      keysPressed = 0;
      gameState = 12;
   }

   public void updateGameOver() {
      this.checkGameOverInput();
      this.advanceOverTick();
      this.drawGameOver();
   }

   /**
    * FIRE or '5' retries the same stage through its briefing (5), reusing the loaded stage assets.
    * '0' goes back to the title through resetGame (1).
    */
   public void checkGameOverInput() {
      if ((transitionFlags & 1) == 0) {
         if ((keysPressed & 0x100020) != 0) {
            nextState = 5;
            keysPressed = 0;
            transitionFlags |= 1;
            transitionFlags |= 2;
            return;
         }

         if ((keysPressed & 1) != 0) {
            nextState = 1;
            keysPressed = 0;
            transitionFlags |= 1;
            transitionFlags |= 2;
            return;
         }
      }
   }

   public void advanceOverTick() {
      ++stateTimer;
      animTicks = this.advanceWithInput(animTicks);
   }

   /**
    * Shows the game-over banner and the two choices once stateTimer reaches 14, then holds the
    * timer at 15.
    */
   public void drawGameOver() {
      if (stateTimer - 14 >= 0) {
         stateTimer = 15;
      }

      gfx.setColor(0, 0, 0);
      gfx.fillRect(0, 0, this.getWidth(), this.getHeight());
      if (stateTimer - 14 >= 0) {
         gfx.drawImage(messageImages[1], 36 + gameX, 15 + gameY, 0);
         gfx.setColor(255, 255, 255);
         this.drawText("5)重新开始", 16, 73);
         this.drawText("0)回主菜单", 16, 91);
      }

      this.drawProgress(animTicks);
   }

   /**
    * Clears both transition bits, the counters and pressed keys, then enters the ending scroll
    * (14).
    */
   public void resetEnding() {
      transitionFlags &= -2;
      transitionFlags &= -3;
      stateTimer = 0;
      animTicks = 0;
      keysPressed = 0;
      gameState = 14;
   }

   /**
    * The ending text scrolls 2 units per tick. At stateTimer 250 it returns to the title (1)
    * through advanceWithInput.
    */
   public void updateEnding() {
      if (stateTimer - 250 >= 0) {
         nextState = 1;
         keysPressed = 0;
         transitionFlags |= 1;
         transitionFlags |= 2;
      }

      // Holding FIRE or '5' adds 3 extra ticks per frame, so the text scrolls four times as fast.
      if ((transitionFlags & 1) == 0 && ((keysPressed & 0x100020) != 0 || (heldKeys & 0x100020) != 0)) {
         stateTimer += 3;
         keysPressed = 0;
      }

      ++stateTimer;
      animTicks = this.advanceWithInput(animTicks);
      gfx.clipRect(gameX, gameY, 168, 168);
      this.fillScreen(0, 0, 0);
      int scroll = stateTimer << 1;
      gfx.setColor(128, 255, 255);
      this.drawText("-2307.7.15-", 0, 112 - scroll);
      gfx.setColor(255, 255, 255);
      this.drawText("世纪一号", 12, 128 - scroll);
      this.drawText("在一段方面", 12, 144 - scroll);
      this.drawText("在正式发表", 12, 160 - scroll);
      gfx.setColor(255, 0, 255);
      this.drawText("营利安", 24, 176 - scroll);
      gfx.setColor(255, 255, 255);
      this.drawText("的全体信息是", 12, 192 - scroll);
      gfx.setColor(255, 64, 64);
      this.drawText("被隐瞒了", 12, 208 - scroll);
      gfx.setColor(255, 255, 255);
      this.drawText("..然而", 12, 256 - scroll);
      this.drawText("从这个", 12, 304 - scroll);
      this.drawText("半年后", 12, 320 - scroll);
      gfx.setColor(255, 0, 255);
      this.drawText("营利安", 24, 336 - scroll);
      gfx.setColor(255, 255, 255);
      this.drawText("的存在是", 12, 352 - scroll);
      gfx.setColor(255, 64, 64);
      this.drawText("最坏的样子", 12, 368 - scroll);
      gfx.setColor(255, 255, 255);
      this.drawText("补公布.", 12, 384 - scroll);
      this.drawText("-世纪一号", 0, 432 - scroll);
      this.drawText("事件-", 56, 448 - scroll);
      this.drawText("完了", 80, 464 - scroll);
      this.drawProgress(animTicks);
   }

   /**
    * Draws in playfield units: for (12, 128), with gameX 4 and gameY 20, the text lands at (22,
    * 212).
    */
   public void drawText(String text, int x, int y) {
      gfx.drawString(text, x * 3 / 2 + gameX, y * 3 / 2 + gameY, 0);
   }

   /**
    * Drives every delayed screen change. While transitionFlags bit 2 is set, the tick grows by 2;
    * once it passes 16, gameState takes nextState. Starting from 0 the switch happens on the ninth
    * call, when the tick reaches 18. The reset step of the next state clears the bits.
    */
   public int advanceWithInput(int tick) {
      if ((transitionFlags & 2) != 0) {
         tick += 2;
         if (tick - 16 > 0) {
            gameState = nextState;
         }
      }

      return tick;
   }

   public void drawProgress(int tick) {
   }

   public void drawGridLines(int offset, int r, int g, int b) {
      gfx.setColor(r, g, b);
      int startOff = offset & 15;

      for(int step = 96; step >= 0; step -= 16) {
         int pos = startOff + step;
         gfx.drawLine(gameX, pos * 3 / 2 + gameY, 168 + gameX - 1, pos * 3 / 2 + gameY);
         gfx.drawLine(pos * 3 / 2 + gameX, gameY, pos * 3 / 2 + gameX, 168 + gameY - 1);
      }

   }

   /**
    * Fills only the 168-pixel playfield square, not the whole screen.
    */
   public void fillScreen(int r, int g, int b) {
      gfx.setColor(r, g, b);
      gfx.fillRect(gameX, gameY, 168, 168);
   }

   /**
    * Prints tick * 100 / frames as a percentage near the playfield centre, plus a loading label
    * near the top; 14 of 28 steps prints 50%.
    */
   public void drawProgress(int tick, int frames) {
      gfx.setColor(0, 192, 0);
      gfx.drawString(tick * 100 / frames + "%", 84 - (digitWidth + (digitWidth >> 1)) + gameX, 84 - (lineHeight >> 1) + gameY, 0);
      gfx.drawString("正在加载", this.getWidth() / 2 - 20, 40, 0);
   }

   /**
    * Boot loader step, called once per paint with loadIndex 0 to 15. Every call creates the HUD,
    * bomb-mode and menu images again, and the switch adds one player or shot image for its index,
    * or at 14 the hitA and hitB frames that every stage's enemies share.
    * Case 15 sets 999, so the increment below leaves 1000 and updateLoading moves on. Any failure
    * is swallowed and the step still advances.
    */
   public void loadTitleImages() {
      try {
         this.imageTop = Image.createImage("/1.png");
         this.bottomImage = Image.createImage("/2.png");
         this.hImgs[0] = Image.createImage("/h0.png");
         this.hImgs[1] = Image.createImage("/h1.png");

         int idx;
         for(idx = 0; idx < 6; ++idx) {
            this.pImgs[idx] = Image.createImage("/My/H/" + idx + ".png");
         }

         for(idx = 0; idx < 5; ++idx) {
            this.mImgs[idx] = Image.createImage("/menu/" + idx + ".png");
         }

         switch(loadIndex) {
            case 4:
               big[1][0] = Image.createImage("/My/08My01l.png");
               break;
            case 5:
               big[0][0] = Image.createImage("/My/09My01r.png");
               break;
            case 6:
               playerShotImages[0] = Image.createImage("/My/06MS00.png");
               this.bombShotImages[0] = Image.createImage("/H3.png");
               this.bombShotImages[1] = Image.createImage("/H2.png");

               for(idx = 0; idx < 3; ++idx) {
                  this.exImgs[idx] = Image.createImage("/Y_" + idx + ".png");
               }
               break;
            case 7:
               playerShotImages[1] = Image.createImage("/My/07MS01.png");
               break;
            case 8:
               big[1][1] = Image.createImage("/My/08My01l.png");
               break;
            case 9:
               big[0][1] = Image.createImage("/My/09My01r.png");
               break;
            case 10:
               big[1][2] = Image.createImage("/My/10My02l.png");
               break;
            case 11:
               big[0][2] = Image.createImage("/My/11My02r.png");
               break;
            case 12:
               big[1][3] = Image.createImage("/My/12My03l.png");
               break;
            case 13:
               big[0][3] = Image.createImage("/My/13My03r.png");
               break;
            case 14:
               this.hitA[0] = Image.createImage("/E00/d1/1.png");
               this.hitA[1] = Image.createImage("/E00/d1/2.png");
               this.hitB[0] = Image.createImage("/E00/d1/3.png");
               this.hitB[1] = Image.createImage("/E00/d1/0.png");
               break;
            case 15:
               // 999 plus the increment below gives 1000, which meets the >= 999 test in
               // updateLoading.
               loadIndex = 999;
               this.runtime.gc();
               break;
            default:
               break;
         }
      } catch (Exception e) {
      }

      ++loadIndex;
   }

   /**
    * Loads the default enemy set one image per call, left-facing into row 1 and right-facing into
    * row 0. Index 14 finishes the set.
    */
   public void loadStageImages() {
      try {
         switch(loadIndex) {
            case 0:
               stageImgs[0][1] = Image.createImage("/E00/Cont.png");
               break;
            case 1:
               stageImgs[1][0] = Image.createImage("/E00/E00l.png");
               break;
            case 2:
               stageImgs[0][0] = Image.createImage("/E00/E00r.png");
               break;
            case 3:
               stageImgs[1][7] = Image.createImage("/E00/E01_0l.png");
               break;
            case 4:
               stageImgs[0][7] = Image.createImage("/E00/E01_0r.png");
               break;
            case 5:
               stageImgs[1][8] = Image.createImage("/E00/E01_1l.png");
               break;
            case 6:
               stageImgs[0][8] = Image.createImage("/E00/E01_1r.png");
               break;
            case 7:
               stageImgs[1][9] = Image.createImage("/E00/E01_2l.png");
               break;
            case 8:
               stageImgs[0][9] = Image.createImage("/E00/E01_2r.png");
               break;
            case 9:
               stageImgs[1][2] = Image.createImage("/E00/b.png");
               break;
            case 10:
               stageImgs[0][2] = Image.createImage("/E00/a.png");
               break;
            case 11:
               stageImgs[0][5] = Image.createImage("/E00/Enemy03_l.png");
               break;
            case 12:
               stageImgs[0][6] = Image.createImage("/E00/Enemy03_r.png");
               break;
            case 13:
               stageImgs[0][4] = Image.createImage("/E00/Enemy03_t.png");
               break;
            case 14:
               stageImgs[0][3] = Image.createImage("/E00/Switch_r.png");
               loadIndex = 999;
               this.runtime.gc();
               break;
            default:
               break;
         }
      } catch (Exception e) {
      }

      ++loadIndex;
   }

   /**
    * Loads level 4's eight enemy images, one per call, left-facing into row 1 and right-facing
    * into row 0.
    */
   public void loadEnemyImages() {
      try {
         switch(loadIndex) {
            case 0:
               stageImgs[1][0] = Image.createImage("/E01/AE00_0l.png");
               break;
            case 1:
               stageImgs[0][0] = Image.createImage("/E01/AE00_0r.png");
               break;
            case 2:
               stageImgs[1][1] = Image.createImage("/E01/AE00_1l.png");
               break;
            case 3:
               stageImgs[0][1] = Image.createImage("/E01/AE00_1r.png");
               break;
            case 4:
               stageImgs[1][2] = Image.createImage("/E01/AE01_0l.png");
               break;
            case 5:
               stageImgs[0][2] = Image.createImage("/E01/AE01_0r.png");
               break;
            case 6:
               stageImgs[1][3] = Image.createImage("/E01/AE_01_1l.png");
               break;
            case 7:
               stageImgs[0][3] = Image.createImage("/E01/AE_01_1r.png");
               loadIndex = 999;
               this.runtime.gc();
               break;
            default:
               break;
         }
      } catch (Exception e) {
      }

      ++loadIndex;
   }

   /**
    * Loads a single boss image into stageImgs[0][0]: kind 0 for level 5, kind 1 for level 3. The
    * calling step sets loadIndex itself.
    */
   public void loadBossImages(int kind) {
      try {
         switch(kind) {
            case 0:
               stageImgs[0][0] = Image.createImage("/Boss/AB.png");
               break;
            case 1:
               stageImgs[0][0] = Image.createImage("/Boss/Boss00_l.png");
               break;
            default:
               break;
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Enemy bullet images 1, 2, 3 and 5 over four calls. Slot 3 (image 4) is filled later for level
    * 3, and level 5 adds images 6 to 16.
    */
   public void loadShotImages() {
      try {
         switch(loadIndex) {
            case 0:
               shotImages[0] = Image.createImage("/ES/ES00.png");
               break;
            case 1:
               shotImages[1] = Image.createImage("/ES/ES01.png");
               break;
            case 2:
               shotImages[2] = Image.createImage("/ES/ES02.png");
               break;
            case 3:
               shotImages[4] = Image.createImage("/ES/EShot03.png");
               loadIndex = 999;
               this.runtime.gc();
               break;
            default:
               break;
         }
      } catch (Exception e) {
      }

      ++loadIndex;
   }

   /**
    * HUD gauge, the ten digits and the two banners over calls 0 to 14. Calls 11 and 12 load
    * nothing but still count toward the 38 boot steps.
    */
   public void loadHudImages() {
      try {
         switch(loadIndex) {
            case 0:
               gaugeImage = Image.createImage("/Etc/Gauge.png");
               break;
            case 1:
               digitImages[0] = Image.createImage("/Etc/No00.png");
               break;
            case 2:
               digitImages[1] = Image.createImage("/Etc/No01.png");
               break;
            case 3:
               digitImages[2] = Image.createImage("/Etc/No02.png");
               break;
            case 4:
               digitImages[3] = Image.createImage("/Etc/No03.png");
               break;
            case 5:
               digitImages[4] = Image.createImage("/Etc/No04.png");
               break;
            case 6:
               digitImages[5] = Image.createImage("/Etc/No05.png");
               break;
            case 7:
               digitImages[6] = Image.createImage("/Etc/No06.png");
               break;
            case 8:
               digitImages[7] = Image.createImage("/Etc/No07.png");
               break;
            case 9:
               digitImages[8] = Image.createImage("/Etc/No08.png");
               break;
            case 10:
               digitImages[9] = Image.createImage("/Etc/No09.png");
               break;
            case 13:
               messageImages[0] = Image.createImage("/Etc/zCong.png");
               break;
            case 14:
               messageImages[1] = Image.createImage("/Etc/zGameOver.png");
               loadIndex = 999;
               this.runtime.gc();
               break;
            default:
               break;
         }
      } catch (Exception e) {
      }

      ++loadIndex;
   }

   /**
    * Five shared explosion frames, one per call.
    */
   public void loadExplosionImages() {
      try {
         switch(loadIndex) {
            case 0:
               expImgs[0] = Image.createImage("/Exp00/Exp00.png");
               break;
            case 1:
               expImgs[1] = Image.createImage("/Exp00/Exp01.png");
               break;
            case 2:
               expImgs[2] = Image.createImage("/Exp00/Exp02.png");
               break;
            case 3:
               expImgs[3] = Image.createImage("/Exp00/Exp04.png");
               break;
            case 4:
               expImgs[4] = Image.createImage("/Exp00/Exp05.png");
               loadIndex = 999;
               this.runtime.gc();
               break;
            default:
               break;
         }
      } catch (Exception e) {
      }

      ++loadIndex;
   }

   /**
    * Extra frames 5 to 8 for levels 4 and 5, whose expImgs arrays have nine entries.
    */
   public void loadExplosionImages2() {
      try {
         switch(loadIndex) {
            case 0:
               expImgs[5] = Image.createImage("/Exp01/AExp00.png");
               break;
            case 1:
               expImgs[6] = Image.createImage("/Exp01/AExp01.png");
               break;
            case 2:
               expImgs[7] = Image.createImage("/Exp01/AExp02.png");
               break;
            case 3:
               expImgs[8] = Image.createImage("/Exp01/AExp03.png");
               loadIndex = 999;
               this.runtime.gc();
               break;
            default:
               break;
         }
      } catch (Exception e) {
      }

      ++loadIndex;
   }

   /**
    * Loads /Ba/Back0<n>.png into backImage: n is 1 for level 0, 0 for levels 2 to 4 and 2 for
    * level 5.
    */
   public void loadBackground(int level) {
      try {
         backImage = Image.createImage("/Ba/Back0" + level + ".png");
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Background chips, one per call; chip 3, the switch picture, is loaded last.
    */
   public void loadMapImages() {
      try {
         switch(loadIndex) {
            case 0:
               chipImages[0] = Image.createImage("/Map/MapChip0-01_f.png");
               break;
            case 1:
               chipImages[1] = Image.createImage("/Map/MapChip0-02_f.png");
               break;
            case 2:
               chipImages[2] = Image.createImage("/Map/MapChip0-03_f.png");
               break;
            case 3:
               chipImages[4] = Image.createImage("/Map/MapChip0-05_f.png");
               break;
            case 4:
               chipImages[5] = Image.createImage("/Map/MapChip0-06_b.png");
               break;
            case 5:
               chipImages[6] = Image.createImage("/Map/MapChip0-07_f.png");
               break;
            case 6:
               chipImages[3] = Image.createImage("/Map/Switch_b.png");
               loadIndex = 999;
               this.runtime.gc();
               break;
            default:
               break;
         }
      } catch (Exception e) {
      }

      ++loadIndex;
   }

   /**
    * Level 5's boss images for enemy bullet images 6 to 16, one per call over 11 calls.
    */
   public void loadBossShots() {
      try {
         switch(loadIndex) {
            case 0:
               shotImages[5] = Image.createImage("/BS/BossLaser00.png");
               break;
            case 1:
               shotImages[6] = Image.createImage("/BS/BossLaser01.png");
               break;
            case 2:
               shotImages[7] = Image.createImage("/BS/BossLaser02.png");
               break;
            case 3:
               shotImages[8] = Image.createImage("/BS/BossLaser03.png");
               break;
            case 4:
               shotImages[9] = Image.createImage("/BS/BossLaser04.png");
               break;
            case 5:
               shotImages[10] = Image.createImage("/BS/BossLaser05.png");
               break;
            case 6:
               shotImages[11] = Image.createImage("/BS/BossLaser06.png");
               break;
            case 7:
               shotImages[12] = Image.createImage("/BS/BossLaser07.png");
               break;
            case 8:
               shotImages[13] = Image.createImage("/BS/BossLaser08.png");
               break;
            case 9:
               shotImages[14] = Image.createImage("/BS/BossShot00.png");
               break;
            case 10:
               shotImages[15] = Image.createImage("/BS/BossShot01.png");
               loadIndex = 999;
               this.runtime.gc();
               break;
            default:
               break;
         }
      } catch (Exception e) {
      }

      ++loadIndex;
   }

   /**
    * Reads maxLevel as an int from record 1 of store "l". When the store is empty or unreadable,
    * maxLevel keeps its current value.
    */
   public void loadProgress() {
      try {
         RecordStore store = RecordStore.openRecordStore("l", true);
         if (store.getNumRecords() > 0) {
            byte[] record = store.getRecord(1);
            ByteArrayInputStream recordStream = new ByteArrayInputStream(record);
            DataInputStream dataStream = new DataInputStream(recordStream);
            this.maxLevel = dataStream.readInt();
            dataStream.close();
         }
         store.closeRecordStore();
      } catch (Exception e) {
      }

   }

   /**
    * Serialises maxLevel with DataOutputStream. It then replaces record 1 of store "l", or adds
    * the first record when the store is empty. Errors are ignored, so a failed save leaves the
    * previous value in place.
    */
   public void saveProgress() {
      byte[] data = null;

      try {
         ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
         DataOutputStream dataOut = new DataOutputStream(byteOut);
         dataOut.writeInt(this.maxLevel);
         data = byteOut.toByteArray();
         byteOut.close();
         dataOut.close();
      } catch (Exception e) {
      }

      try {
         RecordStore store = RecordStore.openRecordStore("l", true);
         // With a record present, record 1 is overwritten rather than a new one added, so the
         // store holds one value.
         if (store.getNumRecords() > 0) {
            store.setRecord(1, data, 0, data.length);
         } else {
            store.addRecord(data, 0, data.length);
         }
         store.closeRecordStore();
      } catch (Exception e) {
      }

   }

   /**
    * Creates and prefetches the sound once, so playSound only has to call start.
    */
   public void initSound() {
      try {
         this.musicPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/1.wav"), "audio/x-wav");
         this.musicPlayer.realize();
         this.musicPlayer.prefetch();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Called each tick while fire is held and the setting is on; failures are printed and otherwise
    * ignored.
    */
   public void playSound() {
      if (this.musicOn) {
         try {
            this.musicPlayer.start();
         } catch (Exception e) {
            System.out.println("Sound play!" + e);
         }
      }

   }

   /**
    * Reads musicOn from record 1 of store "f"; with no record, the default of true remains.
    */
   public void loadSettings() {
      try {
         RecordStore store = RecordStore.openRecordStore("f", true);
         if (store.getNumRecords() > 0) {
            byte[] record = store.getRecord(1);
            ByteArrayInputStream recordStream = new ByteArrayInputStream(record);
            DataInputStream dataStream = new DataInputStream(recordStream);
            this.musicOn = dataStream.readBoolean();
            dataStream.close();
         }
         store.closeRecordStore();
      } catch (Exception e) {
      }

   }

   /**
    * Writes musicOn as a boolean to record 1 of store "f", adding the record on the first save. It
    * runs only on exit through state 23.
    */
   public void saveSettings() {
      byte[] data = null;

      try {
         ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
         DataOutputStream dataOut = new DataOutputStream(byteOut);
         dataOut.writeBoolean(this.musicOn);
         data = byteOut.toByteArray();
         byteOut.close();
         dataOut.close();
      } catch (Exception e) {
      }

      try {
         RecordStore store = RecordStore.openRecordStore("f", true);
         if (store.getNumRecords() > 0) {
            store.setRecord(1, data, 0, data.length);
         } else {
            store.addRecord(data, 0, data.length);
         }
         store.closeRecordStore();
      } catch (Exception e) {
      }

   }
}
