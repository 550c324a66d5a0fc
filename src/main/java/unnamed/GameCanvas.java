/*
 * Runs a card-driven isometric dungeon game on a fixed 240x320 back buffer. run() ticks about
 * every 100 ms while the canvas is visible and dispatches on gameState (0 script, 1 splash, 2
 * menus, 3 floor loading, 4 dungeon field, 5 battle, 6 map view, 7 fade); repaint() then draws the
 * same state into backBuffer and copies it to the screen. keyPressed only stores the key in
 * pressedKey, and the tick's handler consumes and clears it. Field moves, monster turns and
 * battles are state machines in fieldState and battleState that share many static fields. Every
 * scene change passes through gameState 7, where fadeTarget picks the destination, and progress is
 * saved to a record store.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import com.mid.Midlet;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * 游戏主画布。
 * 同时实现 Runnable 接口，可在独立线程中运行。
 * 继承 javax.microedition.lcdui.Canvas 以在屏幕上绘图。
 */
public final class GameCanvas extends Canvas implements Runnable
{
	// =========================================================================
	// 字段声明
	// =========================================================================
	
	/** 背景音乐播放器 */
	private Player music;
	/**
	 * Cleared whenever a scene is started through ScriptRunner.startScene. When the fade-in to
	 * target 0 ends, track 1 is restarted only if this flag is set and musicOn is also set.
	 */
	static boolean finished = false;
	/**
	 * Wrapped lines of the help page now shown, built by wrapText from currentHelpPage.
	 * paintStartScreen draws them, and the -7 key sets the field back to null when it closes a
	 * help page.
	 */
	private Vector helpLines = null;
	/**
	 * run() keeps its outer loop alive while this is true. The exit menu item clears it together
	 * with visible, which is the only way the loops end.
	 */
	public boolean running = false;
	/**
	 * Written by showNotify and hideNotify on the UI thread and read by the game thread in run().
	 * The volatile modifier makes a change seen by the other thread, so the inner loop stops or
	 * resumes ticking promptly.
	 */
	public volatile boolean visible = false;
	/**
	 * Set only by the exit menu item. After both loops have ended, run() destroys the MIDlet only
	 * when this is true.
	 */
	private boolean exitChosen = false;
	/** 屏幕宽度（像素） */
	public static int screenWidth = 240;
	/** 屏幕高度（像素） */
	public static int screenHeight = 320;
	/** 画布宽度（像素） */
	private int canvasWidth;
	/** 画布高度（像素） */
	private int canvasHeight;
	/** 小号字体 */
	public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/** 大号等宽字体 */
	public static final Font largeFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_LARGE);
	/**
	 * Top-level state read by run(), paint(), keyPressed and showNotify: 0 script scene, 1 splash,
	 * 2 title or in-game menu, 3 floor loading, 4 dungeon field, 5 battle, 6 map view, 7 fade
	 * transition. It starts at 1, so the splash images come first.
	 */
	static byte gameState = 1;
	/** 场景阶段：不大于 0 时绘制标题画面 */
	private static byte introPhase;
	/** 当前菜单项 */
	private static byte menuItem = 1;
	/**
	 * True while a full-screen page (help text or the status panel) replaces the menu. While it is
	 * set, left and right page through help on items 3 and 8, and the -7 key closes the page
	 * instead of leaving the menu.
	 */
	private static boolean busy = false;
	/**
	 * Step of the floor loader that paint() runs in gameState 3: 1 reads the header, 2 reads one
	 * grid byte per frame, 3 reads one tile record per frame, and 4 builds the map monsters and
	 * starts the fade.
	 */
	static byte loadStep = 1;
	/**
	 * Sub-state of the dungeon field, read by advanceState, handleFieldKeys, drawOverlay and
	 * drawBottomBar. For example 2 is card choice, 3 hero walking, 4 monster walking, 8 waiting at
	 * a fork, 9 camera scroll, 10 encounter prompt, 12 battle banner, 13 hand slide, 14 to 24 tile
	 * effects and 99 the teleport banner.
	 */
	private static byte fieldState = 0;
	/**
	 * Sub-state of a battle, read by runStateMachine, handleBattleKeys and the battle drawing
	 * code: 4 target choice, 5 card choice, 7 monster attack, 9 hero defeat, 12 to 15 and 25 hero
	 * attacks, 16 reshuffle, 18 to 21, 24 and 26 aftermath, 23 flee, 97 hand slide, 98 lost, 99
	 * end countdown.
	 */
	private static byte battleState;
	/** 当前绘制所用的图形上下文 */
	private Graphics graphics = null;
	/**
	 * Scratch counter shared by several methods: digit drawing in drawStats and drawBattleScene,
	 * and the slot layout in spawnMonsters. Its value means nothing between calls.
	 */
	private int count;
	/**
	 * Key code stored by keyPressed for the game thread. Each tick's handler reads it and then
	 * sets it to 0, so a press acts once and 0 means no key is waiting.
	 */
	private int pressedKey;
	/**
	 * Multipurpose tick counter: the slide offset 0 to 26 in fieldState 13 and battleState 97, a
	 * countdown in fieldState 12 and battleState 99, and the splash-free start value set when the
	 * hand phase begins.
	 */
	private int timer;
	/** 游戏内菜单左下角显示的菜单名称 */
	private String[] menuLabels = {"帮助", "状态", "退出", "任务"};
	/**
	 * Stream of the floor file, opened at loadStep 1 and read byte by byte through loadSteps 2 and
	 * 3; the reference is dropped when step 3 finishes.
	 */
	private InputStream dataStream = null;
	/**
	 * Despite its name this is the total size of the floor file as reported by available() at
	 * loadStep 1. It is the denominator of the loading percentage, so it is forced to 100 when
	 * available() gives 0 or less, which also keeps the division from being by zero.
	 */
	private int mapBytesLeft;
	/**
	 * Numerator of the loading bar: 6 after the header, one more per grid byte, three more per
	 * tile record, and set equal to mapBytesLeft at loadStep 4 so the bar ends full.
	 */
	private int loadProgress;
	/**
	 * Kind of encounter that led to the battle, read by startBattle(int) when it ends: 1 a map
	 * monster met on a path, 2 the tile-21 battle, 3 a battle whose end jumps back into the
	 * script. The fade-in to the field also reads it.
	 */
	public static byte pendingAction;
	public static byte levelB;
	/**
	 * Floor number. It picks the resource /floorN.txt, is passed to ScriptRunner.startScene, is
	 * saved and loaded, and rises by one on a teleport tile.
	 */
	public static byte level;
	/**
	 * Floor caption drawn near the top-right corner by drawStats and drawMapView.
	 */
	public static String floorName = "";
	/**
	 * Set by tile 21 in handleMove. spawnMonsters then rolls 1 to 3 monsters of any kind 0 to 8,
	 * and startBattle(boolean) clears the flag right after spawning, so it lasts one battle.
	 */
	private static boolean bossBattle = false;
	/**
	 * Destination of the fade in gameState 7: 0 a script scene or the map, 2 the title menu, 4 the
	 * dungeon field, 5 a battle. renderFrame reads it at the peak of the fade-out and again when
	 * the fade-in ends.
	 */
	static byte fadeTarget;
	/**
	 * Set by checkSaveExists and after a successful saveGame. While false, the title menu skips
	 * item 2 when moving left or right.
	 */
	private static boolean hasSave = false;
	/**
	 * drawMap draws the floor only when this is 2, which handleMove sets when the hero reaches the
	 * trigger tile; new games and teleports reset it to 0.
	 */
	static byte actionCount;
	/**
	 * Set by startBattle(int) when the battle ends so that the fade-in back to the field (target
	 * 4) resumes the move that was interrupted; that fade-in clears it again.
	 */
	private boolean moveQueued = false;
	/**
	 * Held open only inside checkSaveExists, saveGame and loadGame; each of them closes it in a
	 * finally block.
	 */
	private RecordStore recordStore = null;
	/**
	 * Selects the clean-up done at the peak of a fade-out in renderFrame: 0, 2, 4 and 5 release
	 * the music player, and 3 also swaps the backdrop to /backGround.png.
	 */
	static byte mode;
	/**
	 * Confirm delay on the title menu: -1 means idle and keys are read. Confirming sets 2, each
	 * tick takes one off, and the chosen item runs when it reaches 0. While it is positive,
	 * drawMenuScene shakes the item by one pixel depending on whether it is even or odd.
	 */
	private static byte delayTicks = -1;
	/** 屏幕大小的缓冲图像 */
	private static  Image backBuffer;
	/**
	 * Progress through the 0, 3, 9 key sequence in keyPressed: 0 nothing matched, 1 after 0, 2
	 * after 0 then 3; any other key resets it to 0.
	 */
	private int keySequenceStep = 0;
	/**
	 * Created afresh for a new or continued game. In gameState 0 it is ticked, given the key and
	 * drawn; its lastCommand also tells paint and renderFrame whether the map (4) or the battle
	 * screen (5) is the backdrop.
	 */
	private ScriptRunner scriptRunner;
	/**
	 * Scratch reference to the effect sprite being drawn or tested while the effects vector is
	 * walked.
	 */
	private AnimatedSprite currentEffect;
	/**
	 * Card animation played when a reshuffle card (kind 6) is used. It is non-null while playing;
	 * when its last frame is reached it is set to null and the new hand slides in.
	 */
	private AnimatedSprite cardSprite = null;
	/**
	 * X of the first card while a freshly dealt hand slides in: it starts at screenWidth and drops
	 * 4 pixels per tick until it is below 45, when card choice resumes.
	 */
	private int handSlideX;
	/**
	 * Images are loaded while the object is built; loadImage returns null for a missing resource
	 * instead of throwing, so a bad path shows up later as a failed draw.
	 */
	private Image menuFrameImage = loadImage("/showMenuFrame.png");
	private static Image heroImage = loadImage("/hero.png");
	private Image backImage = loadImage("/back.png");
	private Image infoCanvasImage = loadImage("/infoCanvas.png");
	/**
	 * Outcome picked when a battle ends. battleState 99 passes 1 for true or -1 for false to
	 * startBattle(int), and showMessage also reads it.
	 */
	private boolean battleWon;
	/**
	 * Where the attacking monster stands during its blow: 11 pixels left of and 6 pixels above the
	 * hero's battle sprite, set in advanceTarget.
	 */
	private int strikeX;
	private int strikeY;
	/**
	 * Shared sprite loaded from chance.bin. Animations 1 to 4 are the four encounter prompts, and
	 * 5 to 10 are tile effects (5 reverse, 6 to 9 the random changes on tile 24, 10 the heal
	 * gauge).
	 */
	static AnimatedSprite cursorSprite;
	private Image bankImage = loadImage("/writeBank.png");
	Image shadowImage = loadImage("/shadow.png");
	/**
	 * Byte countdown used by both state machines; the usual pattern is to decrement and act once
	 * it is below 0, so -1 means no wait is running.
	 */
	private byte battleTimer = -1;
	/**
	 * Which neighbours of the hero's cell can be entered at a fork, in the order up, down, left,
	 * right, matching keys -1 to -4. Only allocated by updateMove when the path reaches a step of
	 * 0.
	 */
	private boolean[] directionFlags;
	private Image heroInfoImage = loadImage("/HeroInfo.png");
	private Image enemyInfoImage = loadImage("/EnemyInfo.png");
	/**
	 * Scratch flag used while a path is replayed to test whether a step lands on a monster.
	 */
	private boolean matchFound = false;
	/**
	 * Prompt to answer before a field battle: 0 to 3 need the up, down, left or right key. A wrong
	 * key or a timeout sets -1. When the fade-in to the battle ends, 0 or more resumes the battle
	 * round and a negative value starts a fresh round.
	 */
	private static byte actionChoice;
	/**
	 * Ticks spent waiting at the prompt in fieldState 10; after 25 ticks the prompt counts as
	 * failed.
	 */
	private byte idleTicks = 0;
	/**
	 * fieldState to return to after an encounter: 3 when the hero was walking, 4 when a monster
	 * was, or 8 at a fork. The fade-in to the field restores it.
	 */
	private byte moveAction;
	/** 路径上每一步是否遇到敌人 */
	private boolean[] enemyOnStep;
	/**
	 * Counts down on each tick the camera spends arrived at a monster that did not just respawn.
	 * The monster walks when it reaches 0, and it is then reset to 5, so each turn waits a few
	 * ticks before moving.
	 */
	private byte movesLeft = 6;
	/**
	 * Set by clampScroll when both axes reach the scroll target. On the title screen it is also
	 * set when the menu finishes sliding in, which switches drawMenuScene to the resting layout.
	 */
	private boolean arrived = false;
	/**
	 * Who the camera is heading for in fieldState 9: -1 the hero, otherwise the index of a map
	 * monster.
	 */
	private byte focusIndex;
	/**
	 * Directions a monster may take on its next random step; at most three are ever stored,
	 * because the way back is always excluded.
	 */
	private byte[] candidates = new byte[4];
	/** 推算出的路径方向：1 上、2 下、3 左、4 右 */
	private byte[] path;
	/**
	 * Scratch passability of the four neighbours of the cell being examined, in the order up,
	 * down, left, right.
	 */
	private boolean[] openDirs = new boolean[4];
	/**
	 * Hit effect drawn over the monster being struck; its animation 0 or 1 is chosen from
	 * attackType before each blow.
	 */
	private AnimatedSprite killSlap = new AnimatedSprite("killslap");
	/**
	 * Effect played in fieldState 14 when a monster reappears on its spawn tile; it is cleared
	 * when its last frame is reached.
	 */
	private AnimatedSprite effect = null;
	/**
	 * Half the tile width and height read from the floor header. They lay out the battle grid, the
	 * monster slots and the tile arithmetic of the map view.
	 */
	private byte cellWidth;
	private byte cellHeight;
	/** 地图网格，格值为 0 或 9 时不可通行 */
	private BrickMap map;
	/**
	 * Layer of special tiles read from the floor file. Its tileXs and tileYs also serve as the
	 * spawn tiles of the map monsters, one monster per entry, and its flipped flags decide when a
	 * monster may reappear.
	 */
	private TransmitLayer transmitters;
	/** 路径步数 */
	private byte pathSteps;
	/**
	 * Frames left in the current four-frame step. animDx and animDy are read at index length -
	 * animFrames, so 4 reads entry 0 and 1 reads entry 3.
	 */
	private byte animFrames;
	/**
	 * Per-frame pixel steps of the current leg; each pair of arrays sums to 22 by 11 pixels in
	 * magnitude, one tile on the isometric grid.
	 */
	private byte[] animDx;
	private byte[] animDy;
	/**
	 * Static fields are initialised in the order they are written, so heroImage above must be
	 * loaded before this line builds the sprite from it. Tiles are 49 by 40 pixels, and sequences
	 * 1 to 4 are the four walking directions.
	 */
	static TileAnimation heroSprite = new TileAnimation(heroImage, 49, 40);
	/**
	 * Scroll target of the camera in fieldState 9: the board origin at which the hero or the
	 * focused monster sits at a fixed screen point.
	 */
	private static int boardTargetX;
	private static int boardTargetY;
	/**
	 * Board origin on screen. Every map sprite is drawn at this origin plus its own offset
	 * (hero.spriteX or enemyOffX), so scrolling only has to change these two values.
	 */
	static int boardX;
	static int boardY;
	/** 上一次的移动方向 */
	static byte lastDirection = -1;
	/** 推算路径时得出的下一步方向，0 表示无法继续 */
	private static byte stepDirection = -1;
	/** 主角数据 */
	static CharacterInfo hero = null;
	/** 敌人数量 */
	private static byte enemyCount;
	/**
	 * Map monster sprites, one per spawn tile, built at loadStep 4 from the 40 by 40 enemy sheet.
	 */
	private static FrameAnimation[] enemySprites = null;
	/**
	 * Per-monster state on the map. 0 or more means on the board and able to act or be met; -1 and
	 * -2 are waiting and move one step down on each pass of advanceQueue; -3 or less waits until
	 * its spawn tile is flipped, then reappears.
	 */
	private byte[] enemyStatus = null;
	/**
	 * Direction each map monster last moved, as a key code -1 to -4. The next random path starts
	 * from it, so a monster does not turn straight back. Every entry starts at -4.
	 */
	private byte[] dirMarks = null;
	/**
	 * Map monster currently taking its turn, or -1 when none is active and the hero's card phase
	 * comes next.
	 */
	private byte activeSlot = -1;
	/**
	 * Set when advanceQueue puts a monster back on its spawn tile; when the camera arrives on it,
	 * the appear effect plays instead of a walk, and fieldState 14 clears the flag.
	 */
	private boolean slotMoved = false;
	/** 敌人所在列 */
	private byte[] enemyCol;
	/** 敌人所在行 */
	private byte[] enemyRow;
	/**
	 * Board-relative offsets of the map monster sprites; screen position = boardX or boardY plus
	 * the offset. Moving a monster changes these, not the sprite directly.
	 */
	private static int[] enemyOffX;
	private static int[] enemyOffY;
	/**
	 * Shield icon drawn beside the hero's defence value during a battle; loaded during battle
	 * setup.
	 */
	private Image shieldImage = null;
	/**
	 * True means the next advanceTarget call begins the monsters' turns from monster 0; false
	 * means it moves on from the current one.
	 */
	private boolean roundStarting = false;
	/**
	 * State to enter once a slide or card animation finishes: 2 (card choice) or 3 (build the
	 * walk) after fieldState 13 and 24, and 96 (attack) or 5 (card choice) after battleState 97.
	 */
	private byte afterState;
	/**
	 * Camera mode in fieldState 9: 2 means the scroll heads for the hero and then opens the hand;
	 * -1 means the default branch, which checks focusIndex.
	 */
	private byte actionType;
	/**
	 * Draw order by screen position: indices of monsters plus -1 for the hero. The map version has
	 * enemyCount + 1 entries and the battle version monsterCount + 1, so whichever method sorts it
	 * must match the array it was sized for.
	 */
	private byte[] drawOrder;
	/**
	 * Index of the map monster met on a path. startBattle(int) sends it back to its spawn tile
	 * when the battle ends.
	 */
	private byte activeEntity;
	/**
	 * Damage of the blow in progress, kept as a byte; it is also reused as the amount healed or
	 * added to defence by cards of kind 2 and 3.
	 */
	private byte attackDamage = 7;
	/**
	 * Result of chooseAttackType: 1 an even blow, 2 a strong blow, 3 a miss. runStateMachine also
	 * tests for 4 and turns it into a counter blow.
	 */
	private byte attackType;
	private AnimatedSprite heroBattleSprite = null;
	/**
	 * Battle sprites of the live monsters; entry k always belongs to monsterStats entry k, and
	 * both are rebuilt together.
	 */
	private AnimatedSprite[] monsterSprites;
	/**
	 * Death effect sprites added when a monster drops to 0 hp; the aftermath states end early once
	 * any of them reaches its last frame.
	 */
	private Vector effects;
	/**
	 * StatBlock of each live monster, in the order of their filled slots from 0 to 5.
	 * rebuildMonsters and the target counting in moveCursor both rely on that order.
	 */
	private Vector monsterStats;
	/**
	 * DamagePopup objects drawn over the battle; rebuildMonsters empties the list between turns.
	 */
	private Vector damageTexts;
	private byte monsterCount;
	/**
	 * Which of the six battle slots hold a monster. Slots 0 to 2 are the front row and 3 to 5 the
	 * row behind.
	 */
	private boolean[] slotFilled = null;
	/**
	 * Battle slot under the selection cursor, -1 before one is chosen.
	 */
	private byte targetSlot = -1;
	/**
	 * monsterStats index of the monster the hero is attacking; computed in moveCursor and again
	 * when the attack starts.
	 */
	private byte lastTarget = -1;
	/**
	 * Index of the monster whose attack is running in battleState 7.
	 */
	private byte current;
	/**
	 * monsterStats index of the monster under the cursor, used by drawBattleScene to show its hp
	 * box.
	 */
	private byte selectedIndex = -1;
	/**
	 * In-game menu art, 26 by 32 frames; frames 0 to 2 are pages 8 to 10.
	 */
	private FrameAnimation playingMenu;
	/**
	 * Title menu art, 70 by 18 frames; frame n - 1 is title item n.
	 */
	private FrameAnimation titleMenu;
	private static Image edgeImage = loadImage("/dungeonedge.png");
	private static Image systemImage = loadImage("/system.png");
	/**
	 * Arrow frames: 0 left, 1 up, 2 down, 3 right, as drawOverlay and drawMapView use them.
	 */
	private static FrameAnimation arrowSprite = new FrameAnimation(loadImage("/arrow.png"),25,23);
	/**
	 * Tiny digits, 5 by 7 pixels; frames 0 to 9 and 10 to 19 are two styles of the digits 0 to 9.
	 */
	private static FrameAnimation digitSprite = new FrameAnimation(loadImage("/figue.png"),5,7);
	/**
	 * Card faces, 32 by 35 pixels; the frame is the card kind 0 to 6.
	 */
	private FrameAnimation cardFrames = null;
	private static Image cardImage = loadImage("/card.png");
	private static Image barFill = loadImage("/bloodbar.png");
	private static Image numberImage = loadImage("/number.png");
	/**
	 * Five packed cards. Bits 24 to 31 hold the card's value (steps on the field, damage in
	 * battle), bits 16 to 23 its kind, and randomCard puts 1 in the low bits.
	 */
	static int[] hand;
	private int playedCard;
	/**
	 * Number of cards a full hand has; refills bring cardCount back up to it.
	 */
	private byte handSize = 5;
	/**
	 * Number of hand slots currently drawn and playable. Playing a card lowers it by one, and each
	 * refill raises it back to handSize.
	 */
	private byte cardCount = 5;
	/**
	 * Highlighted card, or -1 when no card is highlighted.
	 */
	private byte selectedCard = -1;
	/**
	 * Slot of the card just played while the cards to its right slide left. advanceMenu raises it
	 * by one per finished slide; 5 after a fresh deal means nothing is sliding.
	 */
	private byte cursorPos = -1;
	/**
	 * Splash counter 0 to 30; it is also reused by showMessage and cleared at the end of a battle.
	 */
	private int introTicks;
	/**
	 * Backdrop of the current screen, swapped when scenes change; drawn centred under everything
	 * else.
	 */
	private Image backgroundImage = null;
	/**
	 * True while the black cells grow, false while they shrink.
	 */
	private static boolean fadeOut;
	/**
	 * Static byte loop index shared by many methods, including the floor loader's column counter.
	 * Any call that loops may overwrite it, so it must not carry a value across calls.
	 */
	private static byte loopIndex;
	/**
	 * Scratch byte reused as the loader's row counter, the slot probe in spawnMonsters and the
	 * count of random direction choices.
	 */
	private byte candidateCount;
	/**
	 * Scratch coordinates. On the title screen anchorX is the width of title text revealed so far;
	 * elsewhere they hold slot anchors, scroll gaps and tile guesses.
	 */
	private int anchorX;
	private int anchorY;
	/**
	 * Tile estimates made by the map view from the board origin.
	 */
	private int tileCol;
	private int tileRow;
	/**
	 * Shared by three jobs: the fade cell size 0 to 16 in gameState 7, the per-tick camera step,
	 * and on the title screen the reveal step (blockWidth) and the menu slide frame (blockHeight).
	 */
	private static int blockWidth;
	private static int blockHeight;
	/**
	 * Set when a battle that jumps back into the script ends, so the next fade-out stops at its
	 * peak without changing gameState; renderFrame clears it there.
	 */
	private boolean battleStarted = false;
	public static boolean musicOn = false;
	/**
	 * Banner geometry used by drawBanner; callers set dialogWidth and dialogX, and drawBanner sets
	 * dialogY itself.
	 */
	private int dialogX;
	private int dialogY;
	private int dialogWidth;
	/**
	 * Quest text shown on the status page and written to the save; an empty or null value is
	 * replaced by a default string before saving.
	 */
	static String statusText;
	private Random random = new Random();
	/**
	 * Index of the help page shown; the paging methods wrap it round at both ends.
	 */
	private int helpIndex = 0;
	private Image sendUpImage = loadImage("/sendUp.png");
	Image enemyImage = loadImage("/enemy.png");
	/**
	 * Cursor sprite, 18 by 14 frames, drawn above the highlighted card or the targeted monster.
	 */
	private static FrameAnimation selectSprite = new FrameAnimation(loadImage("/select.png"),18,14);
    Image iconImage = loadImage("/action.png");
    /**
     * Help pages, built on first use by currentHelpPage.
     */
    private Vector helpPages = null;

	// =========================================================================
	// 构造函数与线程启动
	// =========================================================================
	
    public GameCanvas()
	{
		// Menu sprites are built here rather than at their declarations; drawMenuScene uses both
		// from its first frame.
		this.playingMenu = new FrameAnimation(loadImage("/playingMenu.png"),26,32);
		this.titleMenu = new FrameAnimation(loadImage("/titleMenu.png"),70,18);

		// Full-screen mode is asked for first, and the size is then fixed at 240 by 320 whatever
		// the device reports; paint centres that buffer on the real canvas.
		this.setFullScreenMode(true);
		screenWidth = 240;
		screenHeight = 320;

		this.canvasWidth = screenWidth;
		this.canvasHeight = screenHeight;

		// ---- 创建后台缓冲 ----
		backBuffer = Image.createImage( screenWidth, screenHeight );

		// Splash backdrop; run() swaps it at splash ticks 1 and 10.
		backgroundImage = loadImage("/MoInternet.png");
		// cardFrames has to be created before dealHand runs, because the hand is dealt straight
		// after it.
		cursorSprite = new AnimatedSprite( this.iconImage, "chance.bin" );
		this.cardFrames = new FrameAnimation(this.cardImage,32,35);
		// A fresh deal sets cardCount to handSize and cursorPos to 5, so no slide is pending.
		this.dealHand( true );
	}
	
	/**
	 * Each call starts another thread running run(), so it is meant to be called once.
	 */
	public final void startThread()
	{
		new Thread(this).start();
	}
	
	/**
	 * 从主角位置沿起始方向推算路径，并标记路径上遇到敌人的步骤。
	 */
	private void computeMoves(int startDir)
	{
		// The method has no Javadoc of its own: it builds the hero's path after a fork, with path
		// codes 1 up, 2 down, 3 left, 4 right, and flags steps that land on a monster.
		this.path = null;
		this.path = new byte[this.pathSteps];
		this.enemyOnStep = null;
		this.enemyOnStep = new boolean[this.pathSteps];
		byte col = GameCanvas.hero.mapColumn;
		byte row = GameCanvas.hero.mapRow;
		// moves[k] is the key code (-1 up, -2 down, -3 left, -4 right) of the step that led into
		// the cell examined at step k. Entry 0 comes from lastDirection and entry 1 from startDir;
		// later entries are filled as the walk goes.
		final byte[] moves = new byte[this.pathSteps + 1];
		moves[0] = GameCanvas.lastDirection;
		// Only the key codes -1 to -4 are expected here; they become path codes 1 to 4 for the
		// first step.
		switch (startDir)
		{
			case -4:
			{
				this.path[0] = 4;
				moves[1] = -4;
				break;
			}
			
			case -3:
			{
				this.path[0] = 3;
				moves[1] = -3;
				break;
			}
			case -2:
			{
				this.path[0] = 2;
				moves[1] = -2;
				break;
			}
			case -1:
			{
				this.path[0] = 1;
				moves[1] = -1;
				break;
			}
		}
		// Each pass first moves the probe cell by the previous step, then picks the next step from
		// that cell's open neighbours.
		for (byte step = 1; step < this.pathSteps; ++step)
		{
			for (byte dir = 0; dir < 4; ++dir)
			{
				this.openDirs[dir] = false;
			}
			switch (this.path[step - 1])
			{
				case 1:
				{
					--row;
					break;
				}
				case 2:
				{
					++row;
					break;
				}
				case 3:
				{
					--col;
					break;
				}
				case 4:
				{
					++col;
					break;
				}
			}
			// A neighbour is open when it is inside the grid and its value is neither 0 nor 9. The
			// bounds test comes first, so an edge cell sees no neighbour beyond it.
			if (row > 0 && this.map.grid[row - 1][col] != 0 && this.map.grid[row - 1][col] != 9)
			{
				this.openDirs[0] = true;
			}
			if (row < this.map.rows - 1 && this.map.grid[row + 1][col] != 0 && this.map.grid[row + 1][col] != 9)
			{
				this.openDirs[1] = true;
			}
			if (col > 0 && this.map.grid[row][col - 1] != 0 && this.map.grid[row][col - 1] != 9)
			{
				this.openDirs[2] = true;
			}
			if (col < this.map.cols - 1  && this.map.grid[row][col + 1] != 0 && this.map.grid[row][col + 1] != 9)
			{
				this.openDirs[3] = true;
			}
			// Corridor rule: the way back is closed first. If the only open way is ahead, the walk
			// carries on; two or more open ways give 0, a fork; one open side is taken; nothing
			// open turns the walk back. Example: moving right (-4) into a cell open only upward
			// gives 1.
			switch (moves[step])
			{
				case -4:
				{
					this.openDirs[2] = false;
					if (this.openDirs[3])
					{
						if (!this.openDirs[0] && !this.openDirs[1])
						{
							GameCanvas.stepDirection = 4;
						}
						else
						{
							GameCanvas.stepDirection = 0;
						}
						break;
					}
					if (!this.openDirs[0] && !this.openDirs[1])
					{
						GameCanvas.stepDirection = 3;
						break;
					}
					if (this.openDirs[1] && this.openDirs[0])
					{
						GameCanvas.stepDirection = 0;
						break;
					}
					if (this.openDirs[0])
					{
						GameCanvas.stepDirection = 1;
						break;
					}
					GameCanvas.stepDirection = 2;
					break;
				}
				case -3:
				{
					this.openDirs[3] = false;
					if (this.openDirs[2])
					{
						if (!this.openDirs[0] && !this.openDirs[1])
						{
							GameCanvas.stepDirection = 3;
						}
						else
						{
							GameCanvas.stepDirection = 0;
						}
						break;
					}
					if (!this.openDirs[0] && !this.openDirs[1])
					{
						GameCanvas.stepDirection = 4;
						break;
					}
					if (this.openDirs[1] && this.openDirs[0])
					{
						GameCanvas.stepDirection = 0;
						break;
					}
					if (this.openDirs[0])
					{
						GameCanvas.stepDirection = 1;
						break;
					}
					GameCanvas.stepDirection = 2;
					break;
				}
				case -2:
				{
					this.openDirs[0] = false;
					if (this.openDirs[1])
					{
						if (!this.openDirs[2] && !this.openDirs[3])
						{
							GameCanvas.stepDirection = 2;
						}
						else
						{
							GameCanvas.stepDirection = 0;
						}
						break;
					}
					if (!this.openDirs[2] && !this.openDirs[3])
					{
						GameCanvas.stepDirection = 1;
						break;
					}
					if (this.openDirs[2] && this.openDirs[3])
					{
						GameCanvas.stepDirection = 0;
						break;
					}
					if (!this.openDirs[2])
					{
						GameCanvas.stepDirection = 4;
						break;
					}
					GameCanvas.stepDirection = 3;
					break;
				}
				case -1:
				{
					this.openDirs[1] = false;
					if (this.openDirs[0])
					{
						if (!this.openDirs[2] && !this.openDirs[3])
						{
							GameCanvas.stepDirection = 1;
						}
						else
						{
							GameCanvas.stepDirection = 0;
						}
						break;
					}
					if (!this.openDirs[2] && !this.openDirs[3])
					{
						GameCanvas.stepDirection = 2;
						break;
					}
					if (this.openDirs[2] && this.openDirs[3])
					{
						GameCanvas.stepDirection = 0;
						break;
					}
					if (!this.openDirs[2])
					{
						GameCanvas.stepDirection = 4;
						break;
					}
					GameCanvas.stepDirection = 3;
					break;
				}
			}
			// stepDirection is static, so after this method it still holds the last direction chosen, or
			// 0 if the walk stopped early.
			this.path[step] = GameCanvas.stepDirection;
			// The chosen path code becomes the key code of the next step's arrival, which the next
			// pass uses to close the way back.
			switch (GameCanvas.stepDirection)
			{
				case 1:
				{
					moves[step + 1] = -1;
					break;
				}
				case 2:
				{
					moves[step + 1] = -2;
					break;
				}
				case 3:
				{
					moves[step + 1] = -3;
					break;
				}
				case 4:
				{
					moves[step + 1] = -4;
					break;
				}
			}
			// A 0 ends the walk; later path entries keep their default 0, and 0 entries move
			// nothing in the replay below.
			if (GameCanvas.stepDirection == 0)
			{
				break;
			}
		}
		// Second pass replays the path from the hero's cell and flags each step that ends on a
		// monster still on the board.
		byte endCol = GameCanvas.hero.mapColumn;
        byte endRow = GameCanvas.hero.mapRow;
		for (int moveIndex = 0; moveIndex < this.pathSteps; ++moveIndex)
		{
			this.enemyOnStep[moveIndex] = false;
			switch (this.path[moveIndex])
			{
				case 1:
				{
					--endRow;
					break;
				}
				case 2:
				{
					++endRow;
					break;
				}
				case 3:
				{
					--endCol;
					break;
				}
				case 4:
				{
					++endCol;
					break;
				}
			}
			this.matchFound = false;
			for (int enemyIndex = 0; enemyIndex < GameCanvas.enemyCount; ++enemyIndex)
			{
				// An enemy counts when its column and row match and enemyStatus is zero or more.
				// The first match in index order wins at each step. activeEntity is overwritten at
				// each later step that matches, so it ends up as the enemy found at the last
				// matching step.
				if (this.enemyCol[enemyIndex] == endCol && this.enemyRow[enemyIndex] == endRow && this.enemyStatus[enemyIndex] >= 0)
				{
					this.activeEntity = (byte)enemyIndex;
					this.matchFound = true;
					break;
				}
			}
			if (this.matchFound)
			{
				this.enemyOnStep[moveIndex] = true;
				this.matchFound = false;
			}
		}
		// The first leg starts at once; advanceState plays it and calls updateMove for each later
		// leg.
		this.updateMove();
	}
	
	/**
	 * Each call is in its own try block, so a failure in one (music may already be null) does not
	 * skip the rest; the player always ends up null.
	 */
	protected final void releasePlayer()
	{
		try
		{
			this.music.stop();
		}
		catch (Exception ex)
		{
		}
		try
		{
			this.music.deallocate();
		}
		catch (Exception ex)
		{
		}
		try
		{
			this.music.close();
		}
		catch (Exception ex)
		{
		}
		try
		{
			this.music = null;
		}
		catch (Exception ex)
		{
		}
		System.gc();
	}
	
	/**
	 * Tracks 0 to 2 are looping MIDI pieces and 3 the defeat piece. Any failure while the player
	 * is built is swallowed, leaving no music.
	 */
	protected final void playMusic(final boolean loop, final int track)
	{
		InputStream stream = null;
		String resourcePath = null;
		switch (track)
		{
			case 0:
			{
				resourcePath = "/music0.mid";
				break;
			}
			case 1:
			{
				resourcePath = "/music1.mid";
				break;
			}
			case 2:
			{
				resourcePath = "/music2.mid";
				break;
			}
			case 3:
			{
				resourcePath = "/fail.mid";
				break;
			}
		}
		try
		{
			if (this.music != null)
			{
				this.music = null;
			}
		}
		catch (Exception ex)
		{
		}
		try
		{
			stream = this.getClass().getResourceAsStream(resourcePath);
			this.music = Manager.createPlayer(stream, "audio/midi");
			// A loop count of -1 repeats indefinitely in the media API; 1 plays the piece once.
			if (loop)
			{
				this.music.setLoopCount(-1);
			}
			else
			{
				this.music.setLoopCount(1);
			}
			// The player is realized before its VolumeControl is asked for, and prefetched before
			// start, following the media API's state order.
			this.music.realize();
			final VolumeControl control = (VolumeControl)this.music.getControl("VolumeControl");
			control.setLevel(100);
			this.music.prefetch();
			this.music.start();
		}
		catch (Exception ex)
		{
		}
		// The stream is closed in its own try block, so a failed lookup that left it null is
		// swallowed here.
		try
		{
			stream.close();
		}
		catch (Exception ex)
		{
		}
		System.gc();
	}

    /**
     * Draws the title scene when introPhase is at or below 0, and the in-game screens for
     * introPhase 4 or 5 otherwise. menuItem picks the overlay: 1 to 4 are title menu items and 8
     * to 10 are in-game menu pages.
     */
    private void drawMenuScene() {
        // Title screen branch; the in-game branch below draws the field or battle first and then
        // the menu page over it.
        if (GameCanvas.introPhase <= 0) {
            this.graphics.setColor(0);
            this.graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            this.graphics.drawImage(this.backgroundImage, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 3);
            final String title = "";
            final int stringWidth = GameCanvas.smallFont.stringWidth(title);
            final int textX = GameCanvas.screenWidth - stringWidth >> 1;
            int textY = GameCanvas.screenHeight - 23;
            // Resting layout once the slide-in has finished: the frame image and the item for
            // menuItem at a fixed spot, shaken by one pixel while delayTicks counts down.
            if (this.arrived) {
                switch (GameCanvas.menuItem) {
                    case 1: {
                        this.titleMenu.setFrame(0);
                        this.graphics.drawImage(this.menuFrameImage, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - 58 - 75, 17);
                        if (delayTicks <= 0) {
                            this.titleMenu.setPosition(GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - 46 - 75 + (this.titleMenu.frameHeight >> 1));
                        }
                        else if (delayTicks % 2 == 0) {
                            this.titleMenu.setPosition(GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - 46 - 75 + (this.titleMenu.frameHeight >> 1) - 1);
                        }
                        else {
                            this.titleMenu.setPosition(GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - 46 - 75 + (this.titleMenu.frameHeight >> 1) + 1);
                        }
                        this.titleMenu.drawCentered(this.graphics);
                        this.drawOutlinedText(title, textX, textY, GameCanvas.smallFont, 0, 16777215);
                        break;
                    }
                    case 2: {
                        this.titleMenu.setFrame(1);
                        this.graphics.drawImage(this.menuFrameImage, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - 58 - 75, 17);
                        if (delayTicks <= 0) {
                            this.titleMenu.setPosition(GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - 46 - 75 + (this.titleMenu.frameHeight >> 1));
                        }
                        else if (delayTicks % 2 == 0) {
                            this.titleMenu.setPosition(GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - 46 - 75 + (this.titleMenu.frameHeight >> 1) - 1);
                        }
                        else {
                            this.titleMenu.setPosition(GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - 46 - 75 + (this.titleMenu.frameHeight >> 1) + 1);
                        }
                        this.titleMenu.drawCentered(this.graphics);
                        this.drawOutlinedText(title, textX, textY, GameCanvas.smallFont, 0, 16777215);
                        break;
                    }
                    case 3: {
                        this.titleMenu.setFrame(2);
                        // With help open from item 3, the help page replaces the whole title.
                        if (GameCanvas.busy) {
                            this.paintStartScreen();
                            return;
                        }
                        this.graphics.drawImage(this.menuFrameImage, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - 58 - 75, 17);
                        if (delayTicks <= 0) {
                            this.titleMenu.setPosition(GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - 46 - 75 + (this.titleMenu.frameHeight >> 1));
                        }
                        else if (delayTicks % 2 == 0) {
                            this.titleMenu.setPosition(GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - 46 - 75 + (this.titleMenu.frameHeight >> 1) - 1);
                        }
                        else {
                            this.titleMenu.setPosition(GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - 46 - 75 + (this.titleMenu.frameHeight >> 1) + 1);
                        }
                        this.titleMenu.drawCentered(this.graphics);
                        this.drawOutlinedText(title, textX, textY, GameCanvas.smallFont, 0, 16777215);
                        break;
                    }
                    case 4: {
                        this.titleMenu.setFrame(3);
                        this.graphics.drawImage(this.menuFrameImage, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - 58 - 75, 17);
                        if (delayTicks <= 0) {
                            this.titleMenu.setPosition(GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - 46 - 75 + (this.titleMenu.frameHeight >> 1));
                        }
                        else if (delayTicks % 2 == 0) {
                            this.titleMenu.setPosition(GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - 46 - 75 + (this.titleMenu.frameHeight >> 1) - 1);
                        }
                        else {
                            this.titleMenu.setPosition(GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - 46 - 75 + (this.titleMenu.frameHeight >> 1) + 1);
                        }
                        this.titleMenu.drawCentered(this.graphics);
                        this.drawOutlinedText(title, textX, textY, GameCanvas.smallFont, 0, 16777215);
                        break;
                    }
                }
                return;
            }
            // Slide-in of the menu frame: blockHeight 1 to 7 picks one position per frame, then
            // the counter goes up by one. Frame 7 marks arrived, turns musicOn on and starts track
            // 0.
            if (GameCanvas.blockHeight > 0) {
                switch (GameCanvas.blockHeight) {
                    case 1: {
                        this.graphics.drawImage(this.menuFrameImage, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - 108 - 75, 17);
                        this.titleMenu.setPosition(GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - 97 - 75 + (this.titleMenu.frameHeight >> 1));
                        break;
                    }
                    case 2: {
                        this.graphics.drawImage(this.menuFrameImage, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - 92 - 75, 17);
                        this.titleMenu.setPosition(GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - 81 - 75 + (this.titleMenu.frameHeight >> 1));
                        break;
                    }
                    case 3: {
                        this.graphics.drawImage(this.menuFrameImage, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - 62 - 75, 17);
                        this.titleMenu.setPosition(GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - 51 - 75 + (this.titleMenu.frameHeight >> 1));
                        break;
                    }
                    case 4: {
                        this.graphics.drawImage(this.menuFrameImage, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - 54 - 75, 17);
                        this.titleMenu.setPosition(GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - 51 - 75 + (this.titleMenu.frameHeight >> 1));
                        break;
                    }
                    case 5: {
                        this.graphics.drawImage(this.menuFrameImage, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - 57 - 75, 17);
                        this.titleMenu.setPosition(GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - 45 + (this.titleMenu.frameHeight >> 1));
                        textY = GameCanvas.screenHeight - 21;
                        break;
                    }
                    case 6: {
                        this.graphics.drawImage(this.menuFrameImage, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - 56 - 75, 17);
                        this.titleMenu.setPosition(GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - 46 + (this.titleMenu.frameHeight >> 1));
                        break;
                    }
                    case 7: {
                        this.graphics.drawImage(this.menuFrameImage, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - 58 - 75, 17);
                        this.titleMenu.setPosition(GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - 46 - 75 + (this.titleMenu.frameHeight >> 1));
                        this.arrived = true;
                        musicOn = true;
                        boolean scrollDone = true;
                        if (scrollDone) {
                            this.playMusic(true, 0);
                        }
                        break;
                    }
                }
                ++GameCanvas.blockHeight;
                this.titleMenu.drawCentered(this.graphics);
                this.drawOutlinedText(title, textX, textY, GameCanvas.smallFont, 0, 16777215);
            }
            else {
                // Title reveal: the part already revealed, anchorX wide, is outlined in black, and
                // the next blockWidth-wide slice is outlined in white. anchorX grows by blockWidth
                // each frame, and once it passes the text width the slide-in starts at blockHeight
                // 1.
                this.graphics.setClip(textX, textY, this.anchorX, GameCanvas.smallFont.getHeight());
                this.drawOutlinedText(title, textX, textY, GameCanvas.smallFont, 0, 16777215);
                this.graphics.setClip(textX + this.anchorX, textY, GameCanvas.blockWidth, GameCanvas.smallFont.getHeight());
                this.drawOutlinedText(title, textX, textY, GameCanvas.smallFont, 16777215, 16777215);
                this.graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                if (this.anchorX <= stringWidth) {
                    this.anchorX += GameCanvas.blockWidth;
                    return;
                }
                GameCanvas.blockHeight = 1;
            }
        }
        else {
            // introPhase records which screen the menu was opened from (4 field, 5 battle), so
            // that screen is drawn under the menu page.
            switch (GameCanvas.introPhase) {
                case 4: {
                    this.graphics.drawImage(this.backgroundImage, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 3);
                    this.map.drawBricks(this.graphics);
                    this.transmitters.render(this.graphics);
                    this.drawMapSprites();
                    this.drawStats();
                    this.drawBottomBar();
                    break;
                }
                case 5: {
                    this.graphics.drawImage(this.backgroundImage, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 3);
                    this.drawBattleGrid();
                    this.drawBattleScene();
                    this.drawStats();
                    this.graphics.drawImage(edgeImage, 0, GameCanvas.screenHeight, 36);
                    this.drawMenuRow();
                    break;
                }
            }
            switch (GameCanvas.menuItem) {
                case 8: {
                    // Page 8 with busy set shows the help page in place of the scene.
                    if (GameCanvas.busy) {
                        this.paintStartScreen();
                        return;
                    }
                    this.playingMenu.setFrame(0);
                    this.playingMenu.drawCentered(this.graphics);
                    this.drawSoftKeys();
                    break;
                }

                case 9: {
                    // Page 9 with busy set draws the status panel, 176 pixels wide and centred; on
                    // a 240-wide screen panelX is 32.
                    if (GameCanvas.busy) {
                        final int panelX = GameCanvas.screenWidth - 176 >> 1;
                        this.graphics.setColor(0);
                        this.graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                        this.graphics.drawImage(this.infoCanvasImage, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 3);
                        this.graphics.drawImage(this.backImage, GameCanvas.screenWidth - 2, GameCanvas.screenHeight - 2, 40);
                        // The clip keeps a single 49 by 40 frame of the hero sheet visible; the
                        // negative draw position picks which frame shows through the window.
                        this.graphics.setClip(panelX + 16, 31, 49, 40);
                        this.graphics.drawImage(heroImage, panelX + 6 - 49, -89, 0);
                        this.graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                        this.graphics.setColor(16777215);
                        this.drawOutlinedText("姓名", panelX + 55, 31, GameCanvas.smallFont, 0, 16777215);
                        final String nameText = GameCanvas.hero.name;
                        this.graphics.setColor(0);
                        this.graphics.drawString(nameText, panelX + 96, 31, 0);
                        this.drawOutlinedText("等級", panelX + 55, 53, GameCanvas.smallFont, 0, 16777215);
                        final String levelText = String.valueOf(GameCanvas.hero.level);
                        this.graphics.setColor(0);
                        this.graphics.drawString(levelText, panelX + 96, 53, 0);
                        this.drawOutlinedText("體力", panelX + 18, 79, GameCanvas.smallFont, 0, 16777215);
                        final String staminaText = String.valueOf(GameCanvas.hero.hp);
                        this.graphics.setColor(0);
                        this.graphics.drawString(staminaText, panelX + 61, 79, 0);
                        this.drawOutlinedText("攻擊", panelX + 89, 79, GameCanvas.smallFont, 0, 16777215);
                        final String attackText = String.valueOf(GameCanvas.hero.attack);
                        this.graphics.setColor(0);
                        this.graphics.drawString(attackText, panelX + 133, 79, 0);
                        this.drawOutlinedText("經驗", panelX + 18, 104, GameCanvas.smallFont, 0, 16777215);
                        final String expText = String.valueOf(GameCanvas.hero.experience);
                        this.graphics.setColor(0);
                        this.graphics.drawString(expText, panelX + 61, 104, 0);
                        this.drawOutlinedText("閃避", panelX + 89, 104, GameCanvas.smallFont, 0, 16777215);
                        final String dodgeText = String.valueOf(GameCanvas.hero.dodge);
                        this.graphics.setColor(0);
                        this.graphics.drawString(dodgeText, panelX + 133, 104, 0);
                        this.drawOutlinedText("任務", panelX + 18, 128, GameCanvas.smallFont, 0, 16777215);
                        try {
                            this.graphics.setColor(0);
                            this.graphics.drawString(null, panelX + 18, 148, 0);
                        } catch (Exception profileEx) {
                        }
                        // 按屏幕宽度把任务说明折成多行
                        try {
                            final String fullText = GameCanvas.statusText;
                            int lineStart = 0;
                            int lineCount = 0;
                            // Wraps statusText into lines of at most screenWidth - 18 - panelX
                            // pixels (190 on a 240-wide screen), 24 pixels apart from y 168. When
                            // adding character end overflows, the line before it is drawn, and
                            // that character starts the next line, which is drawn too if it is the
                            // last.
                            for (int end = 1; end <= fullText.length(); ++end) {
                                int substringWidth;
                                if ((substringWidth = Font.getDefaultFont().substringWidth(fullText, lineStart, end - lineStart)) > GameCanvas.screenWidth - 18 - panelX) {
                                    this.graphics.drawString(fullText.substring(lineStart, end - 1), panelX + 18, 168 + lineCount * 24, 0);
                                    lineStart = end - 1;
                                    ++lineCount;
                                }
                                if (end >= fullText.length()) {
                                    this.graphics.drawString(fullText.substring(lineStart), panelX + 18, 168 + lineCount * 24, 0);
                                }
                            }
                        } catch (Exception eventEx) {
                        }

                        System.gc();
                        break;
                    }
                    this.playingMenu.setFrame(1);
                    this.playingMenu.drawCentered(this.graphics);
                    this.drawSoftKeys();
                    break;
                }
                case 10: {
                    this.playingMenu.setFrame(2);
                    this.playingMenu.drawCentered(this.graphics);
                    this.drawSoftKeys();
                    break;
                }
            }
        }
    }

    /**
     * Outline by repetition: the text is drawn four times one pixel off in shadowColor, then once
     * in place in white. Anchor 20 is TOP plus LEFT.
     */
    private void drawOutlinedText(final String text, final int x, final int y, final Font font, final int shadowColor, final int textColor) {
        this.graphics.setFont(font);
        this.graphics.setColor(shadowColor);
        this.graphics.drawString(text, x - 1, y, 20);
        this.graphics.drawString(text, x + 1, y, 20);
        this.graphics.drawString(text, x, y - 1, 20);
        this.graphics.drawString(text, x, y + 1, 20);
        this.graphics.setColor(16777215);
        this.graphics.drawString(text, x, y, 20);
    }
    /**
     * Draws the left soft-key label for in-game pages 8, 9 and 10. Any other menuItem falls back
     * to label 0.
     */
    private void drawSoftKeys() {
        // Anchor 36 used below is BOTTOM plus LEFT, so textY is the text's baseline edge 44 pixels
        // above the bottom.
        final int textY = GameCanvas.screenHeight - 44;
        int softKeyIndex = 0;
        switch (GameCanvas.menuItem) {
            case 8: {
                softKeyIndex = 0;
                break;
            }
            case 9: {
                softKeyIndex = 1;
                break;
            }
            case 10: {
                softKeyIndex = 2;
                break;
            }
        }
        this.graphics.setFont(GameCanvas.smallFont);
        this.graphics.setColor(0);
        this.graphics.drawString(this.menuLabels[softKeyIndex], 12, textY, 36);
        this.graphics.drawString(this.menuLabels[softKeyIndex], 14, textY, 36);
        this.graphics.drawString(this.menuLabels[softKeyIndex], 13, textY - 1, 36);
        this.graphics.drawString(this.menuLabels[softKeyIndex], 13, textY + 1, 36);
        this.graphics.setColor(16777215);
        this.graphics.drawString(this.menuLabels[softKeyIndex], 13, textY, 36);
        // Transforms 5 and 6 are the 90 and 270 degree rotations of the sprite transform set, so
        // the two copies of the arrow point in opposite directions, at x 2 and 34.
        this.graphics.drawRegion(sendUpImage, 0, 0, sendUpImage.getWidth(), sendUpImage.getHeight(), 5, 2, GameCanvas.screenHeight - 32, 20);
        this.graphics.drawRegion(sendUpImage, 0, 0, sendUpImage.getWidth(), sendUpImage.getHeight(), 6, 34, GameCanvas.screenHeight - 32, 20);
    }

  /**
   * Help page screen: backdrop, the back button at the bottom-right (anchor 40 is BOTTOM plus
   * RIGHT), the page title between two arrows, and the wrapped lines.
   */
  private void paintStartScreen() {
    graphics.setColor(0);
    graphics.fillRect(0, 0, screenWidth, screenHeight);

    graphics.drawImage(this.infoCanvasImage, screenWidth >> 1, screenHeight >> 1, 3);

    this.graphics.drawImage(this.backImage, screenWidth - 2, screenHeight - 2, 40);
    // The title and text lines are drawn only once helpLines has been set; before that only the two
    // images show.
    if (this.helpLines != null) {
      this.graphics.setFont(smallFont);
      String str = getTitle();
      int strWidth = smallFont.stringWidth(str);

      // Anchor 24 (TOP plus RIGHT) ends the left arrow 4 pixels before the title; anchor 20 starts
      // the right arrow 4 pixels after it.
      this.graphics.drawRegion(this.sendUpImage, 0, 0, this.sendUpImage.getWidth(), this.sendUpImage.getHeight(), 5, (screenWidth >> 1) - (strWidth >> 1) - 4, 7, 24);
      this.graphics.drawRegion(this.sendUpImage, 0, 0, this.sendUpImage.getWidth(), this.sendUpImage.getHeight(), 6, (screenWidth >> 1) + (strWidth >> 1) + 4, 7, 20);

      drawOutlinedText(str, screenWidth - strWidth >> 1, 5, smallFont, 0, 16777215);

      this.graphics.setFont(smallFont);
      this.graphics.setColor(0);

      // Each line is centred, 24 pixels below the one before, from y 30; if elementAt fails, str
      // keeps its previous value.
      for (loopIndex = 0; loopIndex < this.helpLines.size(); loopIndex = (byte)(loopIndex + 1)) {
        try {
          str = (String)this.helpLines.elementAt(loopIndex);
        }
        catch (Exception e)
        {
        }

        if (str != null) {
          strWidth = smallFont.stringWidth(str);
          this.graphics.drawString(str, screenWidth - strWidth >> 1, 24 * loopIndex + 30, 0);
        }
      }
    }
  }

  /**
   * Runs the next step of an attack path. Steps are read from the end of path: the step index is
   * path.length - pathSteps, so pathSteps must lie between 1 and path.length.
   */
  private void updateMonsterMove() {
    // Steps 0 and 1 move the active slot along enemyRow, and 2 and 3 along enemyCol. Each sets a
    // four-frame slide whose dx/dy totals are (±22, ±11).
    switch (stepDirection = this.path[(this.path.length - this.pathSteps)]) {
    case 0:
      // dirMarks keeps the step as key code -1 (up), so the monster's next random path will not
      // start by going straight back down.
      this.dirMarks[this.activeSlot] = -1;

      // fieldState 4 makes advanceState animate this leg over the next four ticks; the monster's
      // grid cell has already been updated.
      this.animFrames = 4;
      this.enemyRow[this.activeSlot] = ((byte)(this.enemyRow[this.activeSlot] - 1));

      this.animDx = null;
      this.animDy = null;
      this.animDx = new byte[] { 6, 5, 6, 5 };
      this.animDy = new byte[] { -3, -3, -3, -2 };
      fieldState = 4;

      break;
    case 1:
      this.dirMarks[this.activeSlot] = -2;

      this.animFrames = 4;
      this.enemyRow[this.activeSlot] = ((byte)(this.enemyRow[this.activeSlot] + 1));
      this.animDx = null;
      this.animDy = null;
      this.animDx = new byte[] { -6, -5, -6, -5 };
      this.animDy = new byte[] { 3, 3, 3, 2 };
      fieldState = 4;

      break;
    case 2:
      this.dirMarks[this.activeSlot] = -3;

      this.enemyCol[this.activeSlot] = ((byte)(this.enemyCol[this.activeSlot] - 1));

      this.animFrames = 4;
      this.animDx = null;
      this.animDy = null;
      this.animDx = new byte[] { -6, -5, -6, -5 };
      this.animDy = new byte[] { -3, -3, -3, -2 };
      fieldState = 4;

      break;
    case 3:
      this.dirMarks[this.activeSlot] = -4;

      this.enemyCol[this.activeSlot] = ((byte)(this.enemyCol[this.activeSlot] + 1));

      this.animFrames = 4;
      this.animDx = null;
      this.animDy = null;
      this.animDx = new byte[] { 6, 5, 6, 5 };
      this.animDy = new byte[] { 3, 3, 3, 2 };
      fieldState = 4;
    }

    // Step values outside 0-3 change nothing but still clear stepDirection.
    stepDirection = -1;
    // enemyOnStep is indexed from its end in the same way as path, so both arrays must be the
    // same length.
    if (this.enemyOnStep[(this.enemyOnStep.length - this.pathSteps)])
    {
      // A random prompt 0-3 is shown above the hero sprite as animation 1-4. The action just chosen is
      // held in moveAction until the prompt is answered; state 10 waits for that answer.
      actionChoice = (byte)randomInt(4);
      this.idleTicks = 0;

      cursorSprite.posX = (heroSprite.posX + 20);
      cursorSprite.posY = (heroSprite.posY - 45);

      switch (actionChoice) {
      case 0:
        cursorSprite.setAnimation(1);

        break;
      case 1:
        cursorSprite.setAnimation(2);

        break;
      case 2:
        cursorSprite.setAnimation(3);

        break;
      case 3:
        cursorSprite.setAnimation(4);

        break;
      }cursorSprite.resetFrame();

      // Setting fieldState 10 stops the walk animation at once; the leg resumes when the battle
      // ends and the fade restores moveAction.
      this.moveAction = fieldState;
      pendingAction = 1;

      fieldState = 10;
    }
  }

  /**
   * Moves the board one step toward (boardTargetX, boardTargetY); blockWidth and blockHeight are
   * the per-step amounts. The sign of each step tells from which side the target is approached.
   * arrived is set only when both axes have reached or passed their target.
   */
  private void clampScroll()
  {
    // The caller computed blockWidth and blockHeight as one eighth of the gap (origin minus
    // target), so subtracting them moves the board toward the target. A zero step is treated like
    // a negative one. Example: boardX 100 and target 60 give a step of 5, so eight calls close the
    // gap.
    boardX -= blockWidth;
    boardY -= blockHeight;
    this.arrived = false;

    if ((blockWidth <= 0) && (boardX >= boardTargetX))
    {
      if ((blockHeight <= 0) && (boardY >= boardTargetY))
      {
        this.arrived = true; return;
      }

      if ((blockHeight > 0) && (boardY <= boardTargetY))
      {
        this.arrived = true; return;
      }

      // Only X has reached its target, so X is pinned to boardTargetX while Y keeps moving.
      boardX = boardTargetX; return;
    }

    if ((blockWidth > 0) && (boardX <= boardTargetX))
    {
      if ((blockHeight <= 0) && (boardY >= boardTargetY)) {
        this.arrived = true; return; }
      if ((blockHeight > 0) && (boardY <= boardTargetY)) {
        this.arrived = true; return;
      }
      boardX = boardTargetX;
    }
    else if (((blockHeight <= 0) && (boardY >= boardTargetY)) || ((blockHeight > 0) && (boardY <= boardTargetY)))
    {
      boardY = boardTargetY;
    }
  }

  /**
   * Like updateMonsterMove, but moves the hero on the map. Step 0 offers a choice of direction;
   * steps 1-4 move up, down, left and right.
   */
  private void updateMove() {
    // path is consumed by index path.length - pathSteps: the first call reads path[0], and
    // advanceState lowers pathSteps after each leg, so each call reads the next entry.
    switch (stepDirection = this.path[(this.path.length - this.pathSteps)]) {
    case 0:
      this.directionFlags = null;
      this.directionFlags = new boolean[4];
      for (byte i = 0; i < 4; i = (byte)(i + 1)) {
        this.directionFlags[i] = false;
      }

      // The same passability rule as in path building: inside the grid and not 0 or 9. Only these
      // directions get arrows and accept keys in fieldState 8.
      if ((hero.mapRow > 0) && (this.map.grid[(hero.mapRow - 1)][hero.mapColumn] != 0) && (this.map.grid[(hero.mapRow - 1)][hero.mapColumn] != 9))
      {
        this.directionFlags[0] = true;
      }

      if ((hero.mapRow < this.map.rows - 1) && (this.map.grid[(hero.mapRow + 1)][hero.mapColumn] != 0) && (this.map.grid[(hero.mapRow + 1)][hero.mapColumn] != 9))
      {
        this.directionFlags[1] = true;
      }

      if ((hero.mapColumn > 0) && (this.map.grid[hero.mapRow][(hero.mapColumn - 1)] != 0) && (this.map.grid[hero.mapRow][(hero.mapColumn - 1)] != 9))
      {
        this.directionFlags[2] = true;
      }

      if ((hero.mapColumn < this.map.cols - 1) && (this.map.grid[hero.mapRow][(hero.mapColumn + 1)] != 0) && (this.map.grid[hero.mapRow][(hero.mapColumn + 1)] != 9))
      {
        this.directionFlags[3] = true;
      }

      // fieldState 8 waits for a direction key; handleFieldKeys then calls computeMoves, which
      // rebuilds path and calls updateMove again.
      fieldState = 8;
      break;
    case 1:
      // lastDirection records the key code of the leg just taken; drawOverlay uses it to hide the
      // arrow pointing back, and the next path starts its no-return rule from it.
      lastDirection = -1;

      this.animFrames = 4;
      // The hero's grid cell changes at once; spriteX, spriteY and the board origin follow over
      // four frames in advanceState.
      hero.mapRow--;
      this.animDx = null;
      this.animDy = null;
      this.animDx = new byte[] { 6, 5, 6, 5 };
      this.animDy = new byte[] { -3, -3, -3, -2 };
      // Sequence numbers 1 to 4 match the directions; loadStep 2 gives each the frames 0, 1, 2, 1.
      heroSprite.selectSequence((byte)1);
      fieldState = 3;

      break;
    case 2:
      lastDirection = -2;

      this.animFrames = 4;
      hero.mapRow++;
      this.animDx = null;
      this.animDy = null;
      this.animDx = new byte[] { -6, -5, -6, -5 };
      this.animDy = new byte[] { 3, 3, 3, 2 };
      heroSprite.selectSequence((byte)2);
      fieldState = 3;

      break;
    case 3:
      lastDirection = -3;

      hero.mapColumn--;
      this.animFrames = 4;
      this.animDx = null;
      this.animDy = null;
      this.animDx = new byte[] { -6, -5, -6, -5 };
      this.animDy = new byte[] { -3, -3, -3, -2 };
      heroSprite.selectSequence((byte)3);
      fieldState = 3;

      break;
    case 4:
      lastDirection = -4;

      hero.mapColumn++;
      this.animFrames = 4;
      this.animDx = null;
      this.animDy = null;
      this.animDx = new byte[] { 6, 5, 6, 5 };
      this.animDy = new byte[] { 3, 3, 3, 2 };
      heroSprite.selectSequence((byte)4);
      fieldState = 3;
    }

    stepDirection = -1;

    // If this leg ends on a monster, the prompt is set up and the walk pauses in fieldState 10.
    if (this.enemyOnStep[(this.enemyOnStep.length - this.pathSteps)])
    {
      // At a fork fieldState is 8 here, so the battle returns to the fork; after a step it is 3,
      // so the walk resumes.
      this.moveAction = fieldState;
      actionChoice = (byte)randomInt(4);
      this.idleTicks = 0;

      cursorSprite.posX = (heroSprite.posX + 20);
      cursorSprite.posY = (heroSprite.posY - 45);

      switch (actionChoice) {
      case 0:
        cursorSprite.setAnimation(1);

        break;
      case 1:
        cursorSprite.setAnimation(2);

        break;
      case 2:
        cursorSprite.setAnimation(3);

        break;
      case 3:
        cursorSprite.setAnimation(4);

        break;
      }cursorSprite.resetFrame();
      // Value 1 tells startBattle(int) that a map monster was met on a path.
      pendingAction = 1;

      fieldState = 10;
    }
  }

  /**
   * Clearing activeSlot makes advanceQueue scan from monster 0, and centerOnTarget then starts the
   * camera toward that monster or the hero.
   */
  protected final void resetSelection()
  {
    activeSlot = -1;
    centerOnTarget();
  }

  /**
   * Handles the key last stored by keyPressed. pressedKey is cleared at the end so each press
   * acts once.
   */
  private void handleFieldKeys() {
    // Key codes as the game uses them: -1 up, -2 down, -3 left, -4 right, -5 fire, -6 and -7 the
    // two soft keys.
    switch (pressedKey) {
    case -1:
      switch (fieldState) {
      case 8:
        // A fork direction is accepted only if updateMove marked that neighbour open; other keys
        // are ignored.
        if (this.directionFlags[0]) {
          lastDirection = -1;
          computeMoves(lastDirection);
        }
        break;
      case 10:
        // Prompt answers: up matches 0, down 1, left 2, right 3. A wrong key sets actionChoice to
        // -1; either way the battle banner shows for 5 ticks.
        if (actionChoice != 0) {
          actionChoice = -1;
        }
        fieldState = 12;
        timer = 5; } break;
    case -2:
      switch (fieldState) {
      case 8:
        if (this.directionFlags[1]) {
          lastDirection = -2;
          computeMoves(lastDirection);
        }
        break;
      case 10:
        if (actionChoice != 1) {
          actionChoice = -1;
        }
        fieldState = 12;
        timer = 5; } break;
    case -3:
      switch (fieldState) {
      case 2:
        // Card choice wraps: left from card 0 goes to the last card shown, cardCount - 1.
        if (selectedCard > 0) {
          selectedCard = ((byte)(selectedCard - 1)); } else {
          selectedCard = ((byte)(cardCount - 1));
        }
        break;
      case 8:
        if (this.directionFlags[2]) {
          lastDirection = -3;
          computeMoves(lastDirection);
        }
        break;
      case 10:
        if (actionChoice != 2) {
          actionChoice = -1;
        }
        fieldState = 12;
        timer = 5; } break;
    case -4:
      switch (fieldState) {
      case 2:
        if (selectedCard < cardCount - 1) {
          selectedCard = ((byte)(selectedCard + 1)); } else {
          selectedCard = 0;
        }
        break;
      case 8:
        if (this.directionFlags[3]) {
          lastDirection = -4;
          computeMoves(lastDirection);
        }
        break;
      case 10:
        if (actionChoice != 3) {
          actionChoice = -1;
        }
        timer = 5;
        fieldState = 12; } break;
    // The '5' key acts the same as -5.
    case -5:
    case KEY_NUM5:
      switch (fieldState) {
      case 2:
        // Any out-of-range choice falls back to card 0 before hand is read.
        if (selectedCard < 0) {
          selectedCard = 0; } else if (selectedCard > 4) {
          selectedCard = 0;
        }

        // Timer 0 starts the slide, and afterState 3 tells fieldState 13 to build the walk once
        // the slide is done.
        timer = 0;

        fieldState = 13;

        cursorPos = selectedCard;

        this.afterState = 3;
        // A hand entry packs its step count in bits 24-31 and its kind in bits 16-23. For
        // example, 0x03050000 gives 3 steps of kind 5, which is doubled to 6.
        this.pathSteps = ((byte)(hand[selectedCard] >>> 24));
        // Kinds 0 to 4 walk the card's value; kind 5 walks twice that; kind 6 redeals the hand.
        switch (hand[selectedCard] >> 16 & 0xFF) {
        case 5:
          this.pathSteps = ((byte)(this.pathSteps << 1));
          break;
        // Kind 6 shows a card animation at the hero sprite and goes to state 24 instead of 13.
        case 6:
          fieldState = 24;
          this.afterState = 2;

          cardSprite = new AnimatedSprite(cardImage, "card.bin");

          cardSprite.posX = (heroSprite.posX + (heroSprite.tileWidth >> 1));
          cardSprite.posY = (heroSprite.posY - heroSprite.tileHeight);
          cardSprite.setAnimation(0);
          cardSprite.resetFrame();
        }

        selectedCard = -1;
      }break;
    // Opening the in-game menu from card choice. introPhase 4 makes the menu draw the field
    // underneath, and -7 later returns gameState to 4.
    case -6:
      switch (fieldState) {
      case 2:
        selectedCard = -1;
        this.playingMenu.setPosition(24, screenHeight - 30);
        gameState = 2;
        menuItem = 8;
        introPhase = 4;
      }break;
    // The pound key opens the map view, but only during card choice.
    case KEY_POUND:
      switch (fieldState) {
      case 2:
        gameState = 6;
      }break;
    // '*' toggles musicOn: on starts track 1, off releases the player.
    case KEY_STAR:
      if (musicOn = !musicOn) {
        playMusic(true, 1);
      }
      else {
        releasePlayer();
      }
    }
    pressedKey = 0;
  }

  /**
   * Battle keys: in state 4 (target choice) left and right move the monster cursor; in state 5
   * (card choice) they move the card cursor over cards 0 to 4 with wrap-round.
   */
  private void handleBattleKeys() {
    switch (pressedKey) {
    case -3:
      switch (battleState) {
      case 4:
        moveCursor(-3);
        break;
      case 5:
        if (selectedCard > 0) {
          selectedCard = ((byte)(selectedCard - 1)); } else {
          selectedCard = 4;
        }
        break;
      }break;
    case -4:
      switch (battleState) {
      case 4:
        moveCursor(-4);
        break;
      case 5:
        if (selectedCard < 4) {
          selectedCard = ((byte)(selectedCard + 1)); } else {
          selectedCard = 0;
        }
        break;
      }break;
    case -5:
    case KEY_NUM5:
      switch (battleState) {
      case 4:
        // Fire on a target starts the hero's attack: the hand slides (afterState 96) and
        // battleState 97 then launches the blow.
        this.roundStarting = true;
        selectedCard = -1;
        battleState = 97;
        this.afterState = 96;
        break;
      case 5:
        // selectedCard must be 0-4 here, since it indexes hand directly.
        this.playedCard = hand[selectedCard];
        cursorPos = selectedCard;

        timer = 0;
        this.afterState = 4;
        // Kinds 0-3 pick a target first, kinds 4 and 5 act at once, and kind 6 plays the card
        // animation from heroBattleSprite.
        switch (this.playedCard >> 16 & 0xFF) {
        case 0:
          // Kinds 0 to 3 need a target, so the cursor jumps to the first filled slot and target
          // choice begins.
          moveCursor(0);
          battleState = 4;

          break;
        case 1:
          moveCursor(0);
          battleState = 4;

          break;
        case 2:
          moveCursor(0);
          battleState = 4;
          break;
        case 3:
          moveCursor(0);
          battleState = 4;
          break;
        case 6:
          selectedCard = -1;

          // Reshuffle: the card animation plays from the hero's battle sprite, then battleState 16
          // redeals the hand and slides it in.
          this.cardSprite = new AnimatedSprite(cardImage, "card.bin");

          this.cardSprite.posX = (this.heroBattleSprite.posX + (heroSprite.tileWidth >> 1));
          this.cardSprite.posY = (this.heroBattleSprite.posY - heroSprite.tileHeight);
          this.cardSprite.setAnimation(0);
          this.cardSprite.resetFrame();
          battleState = 16;

          break;
        // Kind 4 hits every monster and kind 5 flees, so neither needs a target; they go straight
        // to the hand slide.
        case 4:
          selectedCard = -1;
          battleState = 97;
          this.afterState = 96;
          break;
        case 5:
          selectedCard = -1;
          battleState = 97;
          this.afterState = 96;
        }break;
      }break;
    // Opening the in-game menu from a battle: introPhase 5 draws the battle underneath and brings
    // gameState back to 5 on -7.
    case -6:
      switch (battleState) {
      case 4:
      case 5:
        this.playingMenu.setPosition(24, screenHeight - 30);
        gameState = 2;
        menuItem = 8;
        introPhase = 5;
        busy = false;
      }break;
    // In target choice the -7 key backs out to card choice with card 0 highlighted.
    case -7:
      switch (battleState) {
      case 4:
        battleState = 5;
        selectedCard = 0;
        battleTimer = -1;
      }break;
    // The star key toggles music here too, but with the battle track 2.
    case KEY_STAR:
      if (musicOn = !musicOn) {
        playMusic(true, 2);
      }
      else {
        releasePlayer();
      }break;
    }
    pressedKey = 0;
  }

  // Slots 0-2 and 3-5 form two rows of three; only slots flagged in slotFilled can be selected
  private void moveCursor(int op) {
    switch (op) {
    case -4:
      for (byte i = 0; i < 6; i = (byte)(i + 1)) {
        if (this.targetSlot >= 3) {
          if (this.targetSlot == 3) {
            this.targetSlot = 0;
          }
          else
            this.targetSlot = ((byte)(this.targetSlot - 1));
        }
        else if (this.targetSlot == 2) {
          this.targetSlot = 5;
        }
        else {
          this.targetSlot = ((byte)(this.targetSlot + 1));
        }

        if (this.slotFilled[this.targetSlot])
          break;
      }
      break;
    case -3:
      for (byte i = 0; i < 6; i = (byte)(i + 1)) {
        if (this.targetSlot >= 3) {
          if (this.targetSlot == 5) {
            this.targetSlot = 2;
          }
          else
            this.targetSlot = ((byte)(this.targetSlot + 1));
        }
        else if (this.targetSlot == 0) {
          this.targetSlot = 3;
        }
        else {
          this.targetSlot = ((byte)(this.targetSlot - 1));
        }

        if (this.slotFilled[this.targetSlot])
          break;
      }
      break;
    default:
      for (byte i = 0; i < 6; i = (byte)(i + 1)) {
        if (this.slotFilled[i]) {
          this.targetSlot = i;
          break;
        }
      }
    }

    byte tmp = this.targetSlot;
    // selectedIndex counts selectable slots before targetSlot, which is its position in monsterStats.
    selectedIndex = 0;
    for (byte i = 0; (i < 6) && (i < this.targetSlot); 
      i = (byte)(i + 1)) {
      if (this.slotFilled[i])
        selectedIndex = ((byte)(selectedIndex + 1));
    }
    // In the first row, the slot behind (targetSlot + 3) is counted if it is selectable, so
    // lastTarget covers it as well.
    if ((this.targetSlot < 3) && 
      (this.slotFilled[(this.targetSlot + 3)])) {
      tmp = (byte)(this.targetSlot + 3);
    }

    lastTarget = 0;

    for (byte i = 0; (i < 6) && (i < tmp); 
      i = (byte)(i + 1)) {
      if (this.slotFilled[i]) {
        lastTarget = ((byte)(lastTarget + 1));
      }
    }

    // Slot anchors: front-row slot k sits at (70 + cellWidth - cellWidth*k, 112 + cellHeight +
    // cellHeight*k), and the back row is shifted by one more cell in each axis. For example, with
    // cellWidth 22 and cellHeight 11, slot 0 is at (92, 123) and slot 1 at (70, 134).
    int baseY = 112 + cellHeight;

    int baseX = 70 + cellWidth;

    switch (this.targetSlot) {
    case 0:
    case 1:
    case 2:
      int slotX = baseX - cellWidth * this.targetSlot;

      int slotY = baseY + cellHeight * this.targetSlot;
      // The cursor is lifted by the monster's per-kind offset so that it sits over that sprite's
      // head rather than on the tile.
      selectSprite.setPosition(

        slotX + monsterOffsetX(
        ((StatBlock)this.monsterStats.elementAt(
        selectedIndex)).kind), 
        slotY - monsterOffsetY(
        ((StatBlock)this.monsterStats.elementAt(
        selectedIndex)).kind));
      break;
    case 3:
    case 4:
    case 5:
      int rowX = baseX + cellWidth;

      int rowY = baseY + cellHeight;

      byte column = (byte)(this.targetSlot - 3);

      int markerX = rowX - cellWidth * column;

      int markerY = rowY + cellHeight * column;
      selectSprite.setPosition(
        markerX + monsterOffsetX(
        ((StatBlock)this.monsterStats.elementAt(
        selectedIndex)).kind), 
        markerY - monsterOffsetY(
        ((StatBlock)this.monsterStats.elementAt(
        selectedIndex)).kind));
    }
  }

  /**
   * Called on the UI thread; it only records the key, which the game thread reads on its next
   * tick.
   */
  protected final void keyPressed(int keyCode) {
    // Keys 0, 3, 9 pressed in turn copy maxHp into hp
    switch (keyCode) {
    case KEY_NUM0:
      this.keySequenceStep = 1;
      break;
    case KEY_NUM3:
      if (this.keySequenceStep == 1) {
        this.keySequenceStep = 2;
      }
      else
        this.keySequenceStep = 0; break;
    case KEY_NUM9:
      if ((this.keySequenceStep == 2) && (hero != null)) {
        hero.hp = hero.maxHp;
      }
      this.keySequenceStep = 0;
      break;
    default:
      this.keySequenceStep = 0;
    }

    // Once a battle is lost (state 98), any key starts the fade back to the title; the key is then
    // replaced by 0 so nothing else acts on it.
    switch (gameState) {
    case 5:
      switch (battleState) {
      case 98:
        mode = 5;

        resetGame();

        keyCode = 0; break;
      }
    }pressedKey = keyCode;
  }

  /**
   * Clears the scroll steps and starts a fade-out into gameState 7 with fadeTarget 2.
   */
  protected final void resetGame()
  {
    // Music stops first; fade target 2 then loads the logo, sets introPhase 0 and drops the map at
    // the peak of the fade.
    releasePlayer();
    blockHeight = 0;
    blockWidth = 0;
    gameState = 7;
    fadeTarget = 2;
    blockHeight = 0;
    blockWidth = 0;
    fadeOut = true;
  }

  /**
   * Drops the floor grid, the tile layer and the script runner so they can be collected. Anything
   * that later reads map, transmitters or scriptRunner needs them rebuilt first, as a new or
   * continued game does.
   */
  private void releaseResources()
  {
    this.transmitters = null;
    this.map = null;
    this.scriptRunner = null;

    System.gc();
  }

  /**
   * Releases are ignored; every action happens on press.
   */
  protected final void keyReleased(int keyCode)
  {
  }

  public final void checkSaveExists()
  {
    // Opening without creation throws when the store is missing, which is how the absence of a
    // save is detected.
    try {
      this.recordStore = 
        RecordStore.openRecordStore("myGameRecord", false);
      hasSave = true;
    } catch (RecordStoreException localRecordStoreException) {
      hasSave = false;
    } finally {
      try {
        if (this.recordStore != null)
          this.recordStore.closeRecordStore();
      } catch (Exception e) {
      }
    }
  }

  /**
   * Two phases: when the store is missing it is first created with a default record in the same
   * layout, so record 1 exists; the second phase then overwrites record 1 with the current game.
   */
  public final void saveGame() {
    try {
      this.recordStore = 
        RecordStore.openRecordStore("myGameRecord", false);
    } catch (RecordStoreException e) {
      try {
        this.recordStore = 
          RecordStore.openRecordStore("myGameRecord", true);

        ByteArrayOutputStream baos = 
          new ByteArrayOutputStream();

        DataOutputStream dos = new DataOutputStream(baos);

        dos.writeByte(1);

        dos.writeByte(1);

        dos.writeByte(1);

        dos.writeByte(1);

        dos.writeByte(1);

        dos.writeByte(1);

        dos.writeByte(1);

        dos.writeUTF("\u6d88\u6ec5\u9b54\u7378");

        dos.writeByte(0);

        byte[] bytes = baos.toByteArray();

        // The first record added to a new store gets ID 1, which is the ID the second phase and
        // loadGame use.
        this.recordStore.addRecord(bytes, 0, 
          bytes.length);

        dos.close();
        baos.close();
      } catch (Exception ex) { ex.printStackTrace();
      }
    } finally {
      try {
        if (this.recordStore != null)
          this.recordStore.closeRecordStore();
      }
      catch (Exception e)
      {
      }
      System.gc();
    }

    try
    {
      this.recordStore = 
        RecordStore.openRecordStore("myGameRecord", true);

      ByteArrayOutputStream baos = new ByteArrayOutputStream();

      DataOutputStream dos = new DataOutputStream(baos);

      // Layout of record 1: level, experience, hp, maxHp, attack, dodge and the floor level as
      // single bytes, the quest text in UTF, then a one-byte count of script variables and that
      // many name and int pairs. loadGame reads the same order.
      dos.writeByte(hero.level);

      dos.writeByte(hero.experience);

      dos.writeByte(hero.hp);

      dos.writeByte(hero.maxHp);

      dos.writeByte(hero.attack);

      dos.writeByte(hero.dodge);

      dos.writeByte(level);

      if ((statusText == null) || (statusText.length() == 0))
        statusText = "\u6d88\u6ec5\u9b54\u7378";
      dos.writeUTF(statusText);

      dos.writeByte(ScriptRunner.variables.size());

      Enumeration keys = ScriptRunner.variables.keys();
      while (keys.hasMoreElements())
      {
        String key = (String)keys.nextElement();
        Integer value = (Integer)ScriptRunner.variables.get(key);
        dos.writeUTF(key);
        dos.writeInt(value.intValue());
      }

      byte[] bytes = baos.toByteArray();
      // Overwrites record 1 in place; hasSave becomes true only after the write succeeded.
      this.recordStore.setRecord(1, bytes, 0, bytes.length);
      hasSave = true;

      dos.close();
      baos.close();
    } catch (Exception e) {
    } finally {
      try {
        if (this.recordStore != null)
          this.recordStore.closeRecordStore();
      }
      catch (Exception e) {
      }
      System.gc(); }
  }

  public final void openShop()
  {
    // No file shows what a shop holds or draws, so none is made here.
  }

  /**
   * hero must already exist, because the fields are written into it; the continue path creates a
   * new CharacterInfo just before calling this.
   */
  public final void loadGame()
  {
    try {
      this.recordStore = 
        RecordStore.openRecordStore("myGameRecord", false);

      byte[] bytes = this.recordStore.getRecord(1);

      DataInputStream dis = new DataInputStream(
        new ByteArrayInputStream(bytes));

      hero.level = dis.readByte();

      hero.experience = dis.readByte();

      hero.hp = dis.readByte();

      hero.maxHp = dis.readByte();

      hero.attack = dis.readByte();

      hero.dodge = dis.readByte();

      level = dis.readByte();

      statusText = dis.readUTF();

      byte variableCount = dis.readByte();

      // Script variables are cleared before refilling, so none from an earlier session remain.
      ScriptRunner.variables.clear();

      for (int i = 0; i < variableCount; i++)
      {
        String key = dis.readUTF();
        int value = dis.readInt();
        Integer obj_value = new Integer(value);
        ScriptRunner.variables.put(key, obj_value);
      }

      dis.close();

      // The return still runs the finally block, which closes the store. On an exception the
      // fields read so far keep their new values.
      return;
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      try {
        if (this.recordStore != null)
          this.recordStore.closeRecordStore();
      }
      catch (Exception e) {
        e.printStackTrace();
      }
      System.gc(); }
  }

  /**
   * Called when the canvas is shown: the track matching the state restarts (field and script 1,
   * menu 0, battle 2), then visible lets run() resume ticking.
   */
  protected final void showNotify() {
    if (musicOn) {
      switch (gameState) {
      case 0:
        playMusic(true, 1);
        break;
      case 4:
        playMusic(true, 1);
        break;
      case 2:
        playMusic(true, 0);
        break;
      case 5:
        playMusic(true, 2);
      }
    }

    visible = true;
  }

  /**
   * Hiding stops the inner loop of run() and frees the player; showNotify starts the music again.
   */
  protected final void hideNotify() {
    visible = false;

    if (musicOn) {
      releasePlayer();
    }

    System.gc();
  }

    /**
     * 상태가 0인 다음 슬롯을 찾고, 대기 중인 슬롯의 카운트를 줄입니다.
     */
    private void advanceQueue() {
        // Past the last monster the queue is empty, and -1 hands the turn back to the hero.
        if (activeSlot >= enemyCount - 1) {
            activeSlot = -1;
            return;
        }
        for (byte i = (byte) (activeSlot + 1); i < enemyCount; i++) {
            if (enemyStatus[i] == 0) {
                activeSlot = i;
                return;
            }
            if (enemyStatus[i] < 0) {
                // A monster at -3 or below waits until its spawn tile is flipped. It then goes
                // back onto that tile with the +2, -23 sprite offset, becomes the active slot, and
                // slotMoved makes the camera play the appear effect; fieldState 14 then sets its
                // status to 0.
                if (enemyStatus[i] < -2) {
                    if (transmitters.flipped[i]) {
                        enemyCol[i] = transmitters.tileXs[i];
                        enemyRow[i] = transmitters.tileYs[i];
                        enemyOffX[i] = toScreenX(enemyCol[i], enemyRow[i]) + 2;
                        enemyOffY[i] = toScreenY(enemyCol[i], enemyRow[i]) + (-11 - 12);
                        enemyStatus[i] = -3;
                        activeSlot = i;
                        slotMoved = true;
                        return;
                    }
                } else {
                    // -1 becomes -2 and -2 becomes -3, one step on each pass of the queue, so a
                    // defeated monster sits out two passes before it can wait for its tile.
                    enemyStatus[i]--;
                }
            }
            if (i >= enemyCount - 1) activeSlot = -1;
        }

    }

    /**
     * Draws one frame of a scene change as a grid of black 16x16 cells. The cells grow while
     * fadeOut is set and shrink once it is clear. blockWidth and blockHeight hold the current cell
     * size in the range 0..16.
     */
    private void renderFrame(Graphics g) {
        if (fadeOut) {
            // fade-out 중
            if (blockWidth == 16 && blockHeight == 16) {
                // At the peak, when both cells are 16 wide, the mode chosen by the caller tidies
                // up before the new screen appears.
                switch (mode) {
                    case 0:
                        releasePlayer();
                        break;
                    case 2:
                        releasePlayer();
                        break;
                    case 3:
                        backgroundImage = null;
                        backgroundImage = loadImage("/backGround.png");
                        releasePlayer();
                        break;
                    case 4:
                        releasePlayer();
                        break;
                    case 5:
                        releasePlayer();
                        break;
                    default:
                        break;
                }
                switch (fadeTarget) {
                    case 0:
                        // battleStarted ends the fade-out at once. gameState is then left as it was,
                        // and both flags are cleared.
                        if (battleStarted) {
                            fadeOut = false;
                            battleStarted = false;
                            break;
                        }
                        gameState = 0;
                        break;
                    case 2:
                        backgroundImage = null;
                        backgroundImage = loadImage("/logo.png");
                        introPhase = 0;
                        releaseResources();
                        fadeOut = false;
                        break;
                    case 4:
                        fadeOut = false;
                        break;
                    case 5:
                    {
                        // 전투 준비
                        // The battle is built while the screen is black. The monster draw order is
                        // sorted right after spawning, so the first visible frame already draws
                        // them in order.
                        startBattle(false);
                        sortMonsterDrawOrder();
                        shieldImage = null;
                        shieldImage = loadImage("/shield.png");
                        System.gc();
                        battleState = 97;
                        fadeOut = false;
                        break;
                    }
                    default:
                        break;
                }
            }

            // Cells grow by 2 per frame while closing, so 8 frames reach 16, and shrink by 1 per
            // frame while opening, so 16 frames reach 0. The peak check comes before the growth,
            // so the peak actions run one frame after 16 is reached.
            blockWidth += 2;
            blockHeight += 2;
            if (blockWidth > 16) blockWidth = 16;
            if (blockHeight > 16) blockHeight = 16;
        } else {
            // fade-in 중 -- 새 화면을 그림
            switch (fadeTarget) {
                case 0:
                    // Target 0 picks its backdrop from scriptRunner.lastCommand: 4 draws the
                    // boss scene and 5 draws the battle screen.
                    switch (scriptRunner.lastCommand) {
                        case 4:
                            drawMap(g);
                            break;
                        case 5:
                            drawBattleScreen(g);
                            break;
                        default:
                            break;
                    }
                    break;
                case 2:
                    drawMenuScene();
                    break;
                case 4:
                    // The field state saved before the battle is restored first, so the field
                    // draws the right overlay during the fade-in.
                    fieldState = moveAction;
                    drawField(g);
                    break;
                case 5:
                    drawBattleScreen(g);
                    break;
                default:
                    break;
            }
            blockWidth -= 1;
            blockHeight -= 1;
            if (blockWidth < 0) blockWidth = 0;
            if (blockHeight < 0) blockHeight = 0;
            // fade-in이 끝나면 상태 전환
            if (blockWidth == 0 && blockHeight == 0) {
                switch (fadeTarget) {
                    case 0:
                        // Music is restarted only when musicOn is set. For target 0 the
                        // finished flag must also be set.
                        if (musicOn && finished)
                            playMusic(true, 1);
                        gameState = 0;
                        break;
                    case 2:
                        if (musicOn)
                            playMusic(true, 0);
                        gameState = 2;
                        menuItem = 1;
                        busy = false;
                        break;
                    case 4:
                        if (musicOn)
                            playMusic(true, 1);
                        gameState = 4;
                        // Resuming an interrupted move. A move by the hero keeps only the leg
                        // already under way, because pathSteps 1 ends the walk after it. A monster
                        // move hands on to the next monster through centerOnTarget, and the
                        // labelled break skips restoring moveAction, since centerOnTarget has
                        // already set fieldState 9. After the tile-21 battle, fieldState 15
                        // continues the queue.
                        if (moveQueued) {
                            queued:
                            switch (pendingAction) {
                                case 2:
                                    fieldState = 15;
                                    break;
                                default:
                                    switch (moveAction) {
                                        case 3:
                                            pathSteps = 1;
                                            break;
                                        case 4:
                                            centerOnTarget();
                                            break queued;
                                        default:
                                            break;
                                    }
                                    fieldState = moveAction;
                                    break;
                            }
                            moveQueued = false;
                        }
                        break;
                    case 5:
                        gameState = 5;
                        // An actionChoice of 0 or more resumes the battle that was running at phase
                        // 97 and step 5. A negative result starts fresh: death effects are cleared
                        // and the monsters are rebuilt.
                        if (actionChoice >= 0) {
                            battleState = 97;
                            afterState = 5;
                            // replaceLastCard runs only when handSize has moved past cardCount;
                            // cardCount then catches up, so the same advance is not handled twice.
                            if (cardCount < handSize) {
                                replaceLastCard();
                            }
                            cardCount = handSize;
                        } else {
                            effects.removeAllElements();
                            rebuildMonsters();
                            roundStarting = true;
                            advanceTarget();
                        }
                        if (musicOn)
                            playMusic(true, 2);
                        break;
                    default:
                        break;
                }
            }
        }
        // The covering grid has (screenWidth >> 4) + 1 columns and (screenHeight >> 4) + 1 rows of
        // 16-pixel pitch, 16 by 21 cells on a 240 by 320 screen; each cell is a blockWidth by
        // blockHeight black square.
        int cx = 0;
        int cy = 0;
        int cols = screenWidth >> 4;
        int rows = screenHeight >> 4;
        cols++;
        rows++;
        g.setColor(0);
        for (byte c = 0; c < cols; c++) {
            for (byte r = 0; r < rows; r++) {
                g.fillRect(cx, cy, blockWidth, blockHeight);
                cy += 16;
            }
            cx += 16;
            cy = 0;
        }
        System.gc();
    }

    /**
     * Builds a fresh battle: new popup and effect lists, the hero's battle sprite, the monsters,
     * and a 12-tick timer.
     */
    private synchronized void startBattle(boolean vsBoss) {
        damageTexts = new Vector();
        effects = new Vector();
        heroBattleSprite = new AnimatedSprite("hero_battel");
        heroBattleSprite.setAnimation(0);
        spawnMonsters();
        battleTimer = 12;
        // A negative activeEntity is raised to 0 so that startBattle(int) can index the map arrays
        // with it when the battle ends.
        if (activeEntity < 0) activeEntity = 0;
        anchorY = 112 + cellHeight * 5;
        // The hero's battle home is anchored at (70 + 3*cellWidth, 112 + 5*cellHeight), the same
        // point placeHeroSprite uses.
        anchorX = 70 + cellWidth * 3;
        heroBattleSprite.posX = anchorX + 8;
        heroBattleSprite.posY = anchorY - 6;
        bossBattle = false;
    }

    // 타일 좌표를 아이소메트릭 화면 좌표로 변환
    static int toScreenX(byte col, byte row) {
        // Isometric projection: one column moves 22 pixels right and 11 down, one row 22 left and
        // 11 down. Example: column 3, row 1 gives x 66 - 22 = 44.
        return col * 22 - row * 22;
    }

    static int toScreenY(byte col, byte row) {
        // Same example: column 3, row 1 gives y 33 + 11 = 44.
        return col * 11 + row * 11;
    }

    /**
     * Rolls how many monsters appear, their kinds and stats, and which of the 6 battle slots they
     * fill. The StatBlock at monsterStats index k goes with monsterSprites[k].
     */
    private synchronized void spawnMonsters() {
        int total;
        if (bossBattle) {
            total = randomInt(3) + 1;
        } else {
            // Of the 11 equally likely rolls, four give 3 monsters, two each give 2 and 4, and one
            // each gives 1, 6 and 5.
            switch (randomInt(11)) {
                case 0:
                case 1:
                case 2:
                case 3:
                    total = 3;
                    break;
                case 4:
                case 5:
                    total = 2;
                    break;
                case 6:
                case 7:
                    total = 4;
                    break;
                case 8:
                    total = 1;
                    break;
                case 9:
                    total = 6;
                    break;
                case 10:
                    total = 5;
                    break;
                default:
                    total = 3;
                    break;
            }
        }
        monsterCount = (byte) total;

        monsterSprites = new AnimatedSprite[monsterCount];
        // 몬스터 스탯 초기화
        monsterStats = null;
        monsterStats = new Vector();
        loopIndex = 0;
        // Every StatBlock is made before any kind is rolled, so the second loop can always index
        // monsterStats.
        while (loopIndex < monsterCount) {
            monsterStats.addElement(new StatBlock());
            loopIndex = (byte) (loopIndex + 1);
        }
        loopIndex = 0;
        int roll;
        while (loopIndex < monsterCount) {
            StatBlock block = (StatBlock) monsterStats.elementAt(loopIndex);
            roll = randomInt(100);
            // In the tile-21 battle kinds 0 to 7 have 10 percent each and kind 8 takes the
            // remaining 20 percent.
            if (bossBattle) {
                if (roll < 10) {
                    roll = 0;
                } else if (roll < 20) {
                    roll = 1;
                } else if (roll < 30) {
                    roll = 2;
                } else if (roll < 40) {
                    roll = 3;
                } else if (roll < 50) {
                    roll = 4;
                } else if (roll < 60) {
                    roll = 5;
                } else if (roll < 70) {
                    roll = 6;
                } else if (roll < 80) {
                    roll = 7;
                } else {
                    roll = 8;
                }
            } else {
                // Other battles use the script's scene index: each pair of scenes offers three
                // kinds two apart, at 60, 30 and 10 percent. For example scenes 1 and 2 give kinds
                // 0, 2 and 4; any other scene gives kind 0.
                switch (ScriptRunner.sceneIndex) {
                    case 1:
                    case 2:
                        if (roll < 60) {
                            roll = 0;
                        } else if (roll < 90) {
                            roll = 2;
                        } else {
                            roll = 4;
                        }
                        break;
                    case 3:
                    case 4:
                        if (roll < 60) {
                            roll = 1;
                        } else if (roll < 90) {
                            roll = 3;
                        } else {
                            roll = 5;
                        }
                        break;
                    case 5:
                    case 6:
                        if (roll < 60) {
                            roll = 2;
                        } else if (roll < 90) {
                            roll = 4;
                        } else {
                            roll = 6;
                        }
                        break;
                    case 7:
                    case 8:
                        if (roll < 60) {
                            roll = 3;
                        } else if (roll < 90) {
                            roll = 5;
                        } else {
                            roll = 7;
                        }
                        break;
                    case 9:
                    case 10:
                        if (roll < 60) {
                            roll = 4;
                        } else if (roll < 90) {
                            roll = 6;
                        } else {
                            roll = 8;
                        }
                        break;
                    default:
                        roll = 0;
                        break;
                }
            }
            // The kind field holds the monster kind chosen here; the offset tables and sprite names
            // below are keyed on it.
            block.kind = (byte) roll;
            // Each kind gets fixed stats (reward, hp, maxHp, attack, defence) and the sprite set
            // of the same number.
            switch (((StatBlock)
                    monsterStats.elementAt(loopIndex)).kind) {
                case 0:
                    ((StatBlock)
                            monsterStats.elementAt(loopIndex)).reward = 2;
                    ((StatBlock)
                            monsterStats.elementAt(loopIndex)).hp = 2;
                    ((StatBlock)
                            monsterStats.elementAt(loopIndex)).maxHp = 2;
                    ((StatBlock)
                            monsterStats.elementAt(loopIndex)).attack = 8;
                    ((StatBlock)
                            monsterStats.elementAt(loopIndex)).defense = 4;
                    monsterStats.elementAt(loopIndex);
                    monsterSprites[loopIndex] =
                            new AnimatedSprite("monster0");
                    monsterSprites[loopIndex].setAnimation(0);
                    break;
                case 1:
                    monsterSprites[loopIndex] =
                            new AnimatedSprite("monster1");
                    monsterSprites[loopIndex].setAnimation(0);
                    ((StatBlock)
                            monsterStats.elementAt(loopIndex)).reward = 5;
                    ((StatBlock)
                            monsterStats.elementAt(loopIndex)).hp = 4;
                    ((StatBlock)
                            monsterStats.elementAt(loopIndex)).maxHp = 4;
                    ((StatBlock)
                            monsterStats.elementAt(loopIndex)).attack = 10;
                    ((StatBlock)
                            monsterStats.elementAt(loopIndex)).defense = 6;
                    monsterStats.elementAt(loopIndex);
                    break;
                case 2:
                    monsterSprites[loopIndex] =
                            new AnimatedSprite("monster2");
                    monsterSprites[loopIndex].setAnimation(0);
                    ((StatBlock)
                            monsterStats.elementAt(loopIndex)).reward = 8;
                    ((StatBlock)
                            monsterStats.elementAt(loopIndex)).hp = 6;
                    ((StatBlock)
                            monsterStats.elementAt(loopIndex)).maxHp = 6;
                    ((StatBlock)
                            monsterStats.elementAt(loopIndex)).attack = 12;
                    ((StatBlock)
                            monsterStats.elementAt(loopIndex)).defense = 8;
                    monsterStats.elementAt(loopIndex);
                    break;
                case 3:
                    monsterSprites[loopIndex] =
                            new AnimatedSprite("monster3");
                    monsterSprites[loopIndex].setAnimation(0);
                    ((StatBlock)
                            monsterStats.elementAt(loopIndex)).reward = 11;
                    ((StatBlock)
                            monsterStats.elementAt(loopIndex)).hp = 8;
                    ((StatBlock)
                            monsterStats.elementAt(loopIndex)).maxHp = 8;
                    ((StatBlock)
                            monsterStats.elementAt(loopIndex)).attack = 14;
                    ((StatBlock)
                            monsterStats.elementAt(loopIndex)).defense = 10;
                    monsterStats.elementAt(loopIndex);
                    break;
                case 4:
                    monsterSprites[loopIndex] =
                            new AnimatedSprite("monster4");
                    monsterSprites[loopIndex].setAnimation(0);
                    ((StatBlock)
                            monsterStats.elementAt(loopIndex)).reward = 14;
                    ((StatBlock)
                            monsterStats.elementAt(loopIndex)).hp = 10;
                    ((StatBlock)
                            monsterStats.elementAt(loopIndex)).maxHp = 10;
                    ((StatBlock)
                            monsterStats.elementAt(loopIndex)).attack = 16;
                    ((StatBlock)
                            monsterStats.elementAt(loopIndex)).defense = 12;
                    monsterStats.elementAt(loopIndex);
                    break;
                case 5:
                    monsterSprites[loopIndex] =
                            new AnimatedSprite("monster5");
                    monsterSprites[loopIndex].setAnimation(0);
                    ((StatBlock)
                            monsterStats.elementAt(loopIndex)).reward = 19;
                    ((StatBlock)
                            monsterStats.elementAt(loopIndex)).hp = 5;
                    ((StatBlock)
                            monsterStats.elementAt(loopIndex)).maxHp = 5;
                    ((StatBlock)
                            monsterStats.elementAt(loopIndex)).attack = 20;
                    ((StatBlock)
                            monsterStats.elementAt(loopIndex)).defense = 20;
                    monsterStats.elementAt(loopIndex);
                    break;
                case 6:
                    monsterSprites[loopIndex] =
                            new AnimatedSprite("monster6");
                    monsterSprites[loopIndex].setAnimation(0);
                    ((StatBlock)
                            monsterStats.elementAt(loopIndex)).reward = 24;
                    ((StatBlock)
                            monsterStats.elementAt(loopIndex)).hp = 10;
                    ((StatBlock)
                            monsterStats.elementAt(loopIndex)).maxHp = 10;
                    ((StatBlock)
                            monsterStats.elementAt(loopIndex)).attack = 22;
                    ((StatBlock)
                            monsterStats.elementAt(loopIndex)).defense = 25;
                    monsterStats.elementAt(loopIndex);
                    break;
                case 7:
                    monsterSprites[loopIndex] =
                            new AnimatedSprite("monster7");
                    monsterSprites[loopIndex].setAnimation(0);
                    ((StatBlock)
                            monsterStats.elementAt(loopIndex)).reward = 29;
                    ((StatBlock)
                            monsterStats.elementAt(loopIndex)).hp = 15;
                    ((StatBlock)
                            monsterStats.elementAt(loopIndex)).maxHp = 15;
                    ((StatBlock)
                            monsterStats.elementAt(loopIndex)).attack = 24;
                    ((StatBlock)
                            monsterStats.elementAt(loopIndex)).defense = 30;
                    monsterStats.elementAt(loopIndex);
                    break;
                case 8:
                    monsterSprites[loopIndex] =
                            new AnimatedSprite("monster8");
                    monsterSprites[loopIndex].setAnimation(0);
                    ((StatBlock)
                            monsterStats.elementAt(loopIndex)).reward = 35;
                    ((StatBlock)
                            monsterStats.elementAt(loopIndex)).hp = 20;
                    ((StatBlock)
                            monsterStats.elementAt(loopIndex)).maxHp = 20;
                    ((StatBlock)
                            monsterStats.elementAt(loopIndex)).attack = 26;
                    ((StatBlock)
                            monsterStats.elementAt(loopIndex)).defense = 35;
                    monsterStats.elementAt(loopIndex);
                    break;
                default:
                    break;
            }
            loopIndex = (byte) (loopIndex + 1);
        }
        // 배치 선택
        targetSlot = -1;
        // slotFilled marks which of the 6 slots are filled. targetSlot keeps the first slot that was
        // chosen.
        slotFilled = new boolean[6];
        // Each monster picks a random slot and, if it is taken, probes forward with wrap-round.
        // With at most 6 monsters and 6 slots a free slot always exists, so after the j loop
        // candidateCount is free.
        loopIndex = 0;
        while (loopIndex < monsterCount) {
            candidateCount = (byte) randomInt(6);
            byte j = 0;
            while (j < 6) {
                if (!slotFilled[candidateCount])
                    break;
                candidateCount = (byte) (candidateCount + 1);
                if (candidateCount >= 6) candidateCount = 0;
                j = (byte) (j + 1);
            }
            if (targetSlot < 0) targetSlot = candidateCount;
            slotFilled[candidateCount] = true;
            loopIndex = (byte) (loopIndex + 1);
        }
        // count walks the filled slots from 0 to 5, so monsterStats entry k gets the home of the
        // k-th filled slot; rebuildMonsters and moveCursor depend on this slot order.
        count = 0;
        loopIndex = 0;
        while (loopIndex < 6) {
            // Anchors are recomputed from scratch for each slot; the back row (3 to 5) is the
            // front row shifted by one cell in both axes.
            anchorY = 112 + cellHeight;
            anchorX = 70 + cellWidth;
            switch (loopIndex) {
                case 0:
                case 1:
                case 2:
                    anchorX -= cellWidth * loopIndex;
                    anchorY += cellHeight * loopIndex;
                    break;
                case 3:
                case 4:
                case 5:
                    anchorX += cellWidth;
                    anchorY += cellHeight;
                    candidateCount = (byte) (loopIndex - 3);
                    anchorX -= cellWidth * candidateCount;
                    anchorY += cellHeight * candidateCount;
                    break;
                default:
                    break;
            }
            if (slotFilled[loopIndex]) {
                monsterSprites[count].setAnimation(0);
                monsterSprites[count].resetFrame();
                ((StatBlock)
                        monsterStats.elementAt(count)).homeX = anchorX + 22;
                ((StatBlock)
                        monsterStats.elementAt(count)).homeY = anchorY - 6;
                count++;
            }
            // The cursor starts over targetSlot; count - 1 is the monster just placed there,
            // because targetSlot is always one of the filled slots.
            if (targetSlot == loopIndex) {
                selectSprite.setPosition(anchorX + monsterOffsetX
                        (((StatBlock)
                                monsterStats.elementAt(count - 1)).kind), anchorY -
                        monsterOffsetY(((StatBlock) monsterStats
                                .elementAt(count - 1)).kind)
                );
            }
            loopIndex = (byte) (loopIndex + 1);
        }
    }

    /**
     * Per-kind pixel offset that moves the cursor and damage numbers from a monster's tile to its
     * head; any kind outside 0 to 8 gets 0.
     */
    private static int monsterOffsetX(int index) {
        int offset = 0;
        switch (index) {
            case 1:
                offset = 6;
                break;
            case 2:
                offset = 15;
                break;
            case 3:
                offset = 19;
                break;
            case 0:
                offset = 14;
                break;
            case 4:
                offset = 20;
                break;
            case 5:
                offset = 15;
                break;
            case 6:
                offset = 18;
                break;
            case 7:
                offset = 24;
                break;
            case 8:
                offset = 14;
                break;
        }
        return offset;
    }

    /**
     * Vertical part of the same per-kind offset, subtracted by the callers.
     */
    private static int monsterOffsetY(int index) {
        int offset = 0;
        switch (index) {
            case 1:
                offset = 50;
                break;
            case 2:
                offset = 44;
                break;
            case 3:
                offset = 56;
                break;
            case 0:
                offset = 54;
                break;
            case 4:
                offset = 42;
                break;
            case 5:
                offset = 64;
                break;
            case 6:
                offset = 50;
                break;
            case 7:
                offset = 56;
                break;
            case 8:
                offset = 50;
                break;
        }
        return offset;
    }

    /**
     * Flags the special tile under a mover. Only the first tile at that cell is changed.
     */
    private void setTileFlag(int idx) {
        byte tx;
        byte ty;
        if (idx < 0) {
            tx = hero.mapColumn;
            ty = hero.mapRow;
        } else {
            tx = enemyCol[idx];
            ty = enemyRow[idx];
        }
        for (byte i = 0; i < transmitters.tileXs.length; i++) {
            if (transmitters.tileXs[i] == tx && transmitters.tileYs[i] == ty) {
                // The hero clears the tile's flag; transmitting becomes true only when no tile in
                // the layer is still flagged. handleMove's tiles 12 and 13 act only while
                // transmitting is set.
                if (idx < 0) {
                    transmitters.flipped[i] = false;
                    transmitters.transmitting = true;
                    for (byte j = 0; j < transmitters.tileXs.length; j++) {
                        if (transmitters.flipped[j]) {
                            transmitters.transmitting = false;
                            return;
                        }
                    }
                } else {
                    // A monster sets the flag again; a monster waiting at -3 reappears only once
                    // its own tile is flagged.
                    transmitters.flipped[i] = true;
                    transmitters.transmitting = false;
                }
                return;
            }
        }
    }

    /**
     * Called when a walk ends; -1 means the hero. By default the hero's move is followed by
     * fieldState 15, the monsters' turns.
     */
    private void handleMove(int mover) {
        // Mover -1 is the hero, which acts on the tile it stands on; a monster's index only
        // queues action 16.
        if (mover == -1) {
            fieldState = 15;
            byte tx = hero.mapColumn;
            byte ty = hero.mapRow;
            transmitters.effectSprite = null;
            // The trigger tile starts the floor's scene: gameState 0 hands control to the script
            // at the layer's entry position, with the map visible.
            if (tx == TransmitLayer.triggerCol &&
                    ty == TransmitLayer.triggerRow) {
                ScriptRunner.startScene(level);
                finished = false;
                gameState = 0;
                actionCount = 2;
                scriptRunner.seekToPosition(TransmitLayer.sceneEntry);
                TransmitLayer.showMarker = true;
                ScriptRunner.mapActive = true;
                return;
            }
            switch (transmitters.typeAt(tx, ty)) {
                case 12:
                case 13:
                    // A teleport tile works only after every special tile has been cleared.
                    // fieldState 99 shows the banner for 10 ticks and then starts the scene of the
                    // next level.
                    if (transmitters.transmitting) {
                        fieldState = 99;
                        battleTimer = 10;
                        level++;
                    }
                    break;
                case 15: // 텔레포터 B
                    hero.mapColumn = transmitters.bX;
                    hero.mapRow = transmitters.bY;
                    // spriteX and spriteY hold the hero's sprite offset from the board, set to 2 px
                    // left and 28 px above the tile point. boardX and boardY shift the board so
                    // the tile point lands at (96, 190).
                    hero.spriteX = toScreenX(hero.mapColumn, hero.mapRow) + -2;
                    hero.spriteY = toScreenY(hero.mapColumn, hero.mapRow) + -28;
                    boardX = 96 - toScreenX(hero.mapColumn, hero.mapRow);
                    boardY = 190 - toScreenY(hero.mapColumn, hero.mapRow);
                    centerCamera();
                    break;
                case 16: // 텔레포터 A
                    hero.mapColumn = transmitters.aX;
                    hero.mapRow = transmitters.aY;
                    hero.spriteX = toScreenX(hero.mapColumn, hero.mapRow) + -2;
                    hero.spriteY = toScreenY(hero.mapColumn, hero.mapRow) + -28;
                    boardX = 96 - toScreenX(hero.mapColumn, hero.mapRow);
                    boardY = 190 - toScreenY(hero.mapColumn, hero.mapRow);
                    centerCamera();
                    break;
                case 17:
                    break;
                case 18:
                    break;
                case 20:
                    // The heal tile runs the gauge in fieldState 19, then carries on with the
                    // monsters' turns.
                    transmitters.effectSprite = cursorSprite;
                    transmitters.effectSprite.setAnimation(10);
                    transmitters.effectSprite.resetFrame();
                    transmitters.effectSprite.posX = heroSprite.posX + (heroSprite.tileWidth >> 1);
                    transmitters.effectSprite.posY = heroSprite.posY;
                    transmitters.fillTicks = 0;
                    transmitters.lastGain = 0;
                    fieldState = 19;
                    transmitters.resumeAction = 15;
                    break;
                case 21:
                    // Tile 21 sets the boss flag that spawnMonsters reads, and pendingAction 2 makes
                    // the next dungeon fade-in queue action 15.
                    bossBattle = true;
                    fieldState = 22;
                    transmitters.effectSprite = new AnimatedSprite(
                            loadImage("/smog.png"), "smog.bin");
                    transmitters.effectSprite.setAnimation(0);
                    transmitters.effectSprite.resetFrame();
                    transmitters.effectSprite.posX = heroSprite.posX + (heroSprite.tileWidth >> 1);
                    transmitters.effectSprite.posY = heroSprite.posY;
                    pendingAction = 2;
                    transmitters.resumeAction = 15;
                    break;
                // The card tile plays the card animation in fieldState 18, refills and slides in
                // the hand, then goes back to card choice (state 2).
                case 22:
                    transmitters.effectSprite = new AnimatedSprite(
                            cardImage, "card.bin");
                    transmitters.effectSprite.setAnimation(0);
                    transmitters.effectSprite.resetFrame();
                    transmitters.effectSprite.posX = heroSprite.posX + (heroSprite.tileWidth >> 1);
                    transmitters.effectSprite.posY = heroSprite.posY - heroSprite.tileHeight;
                    transmitters.slideX = screenWidth;
                    fieldState = 18;
                    transmitters.resumeAction = 2;
                    break;
                // This tile plays effect 5 in fieldState 23, which turns the hero round when it
                // ends.
                case 23:
                    transmitters.effectSprite = cursorSprite;
                    transmitters.effectSprite.setAnimation(5);
                    transmitters.effectSprite.resetFrame();
                    transmitters.effectSprite.posX = heroSprite.posX + (heroSprite.tileWidth >> 1);
                    transmitters.effectSprite.posY = heroSprite.posY - heroSprite.tileHeight;
                    fieldState = 23;
                    transmitters.resumeAction = 15;
                    break;
                case 24:
                    transmitters.effectSprite = cursorSprite;
                    // One of four random outcomes raises or lowers classId or faceId by one, each
                    // with its own effect animation.
                    switch (randomInt(4)) {
                        case 0:
                            transmitters.effectSprite.setAnimation(6);
                            hero.classId++;
                            break;
                        case 1:
                            hero.classId--;
                            transmitters.effectSprite.setAnimation(7);
                            break;
                        case 2:
                            transmitters.effectSprite.setAnimation(8);
                            hero.faceId++;
                            break;
                        case 3:
                            transmitters.effectSprite.setAnimation(9);
                            hero.faceId--;
                            break;
                        default:
                            break;
                    }
                    transmitters.effectSprite.resetFrame();
                    fieldState = 17;
                    transmitters.resumeAction = 15;
                    break;
                default:
                    break;
            }
        } else {
            // A monster that finishes its walk hands on to the next monster through fieldState 16.
            fieldState = 16;
        }
    }

    /**
     * Puts the hero sprite and every map monster sprite at their stored offsets plus the current
     * board origin. Call it after boardX or boardY change.
     */
    public static void centerCamera() {
        heroSprite.posX = hero.spriteX + boardX;
        heroSprite.posY = hero.spriteY + boardY;
        // 맵 위 몬스터 sprite 위치를 새로 고칩니다
        loopIndex = 0;
        while (loopIndex < enemyCount) {
            enemySprites[loopIndex].posX = boardX + enemyOffX[loopIndex];
            enemySprites[loopIndex].posY = boardY + enemyOffY[loopIndex];
            loopIndex = (byte) (loopIndex + 1);
        }
    }

    /**
     * Map view (gameState 6): the whole board with the HUD. Direction keys only draw an arrow
     * here, because run() moves the board; -7 goes back to the field.
     */
    private void drawMapView() {
        graphics.drawImage(backgroundImage, screenWidth >> 1, screenHeight >> 1, 3);
        map.drawBricks(graphics);
        transmitters.render(graphics);
        loopIndex = 0;
        while (loopIndex < enemyCount) {
            // Frames are advanced before the loop that draws, so every monster shows its next
            // frame.
            enemySprites[loopIndex].nextFrame();
            loopIndex = (byte) (loopIndex + 1);
        }
        loopIndex = 0;
        while (loopIndex < enemyCount) {
            if (enemyStatus[loopIndex] >= 0) {
                enemySprites[loopIndex].posX = boardX + enemyOffX[loopIndex];
                enemySprites[loopIndex].posY = boardY + enemyOffY[loopIndex];
                enemySprites[loopIndex].drawAbove(graphics);
            }
            loopIndex = (byte) (loopIndex + 1);
        }
        heroSprite.posX = boardX + hero.spriteX;
        heroSprite.posY = boardY + hero.spriteY;
        heroSprite.draw(graphics);
        graphics.drawImage(bankImage, screenWidth, 0, 24);
        graphics.setColor(0);
        graphics.setFont(smallFont);
        // 230 - 105 puts the floor name at X = 125.
        graphics.drawString(floorName, 230 - 105, 15, 0);
        drawStats();
        graphics.drawImage(edgeImage, 0, screenHeight, 36);
        graphics.drawImage(systemImage, 8, 306, 36);
        drawCardSlotText(45, 284, 0, selectedCard);
        drawCardSlotText(71, 284, 1, selectedCard);
        drawCardSlotText(97, 284, 2, selectedCard);
        drawCardSlotText(123, 284, 3, selectedCard);
        drawCardSlotText(149, 284, 4, selectedCard);
        // Key -7 returns to the field and starts the camera scroll back to the hero (fieldState 9,
        // actionType 2), which then opens the hand.
        switch (pressedKey) {
            case -7:
                gameState = 4;
                actionType = 2;
                fieldState = 9;
                loopIndex = 0;
                while (loopIndex < enemyCount) {
                    enemySprites[loopIndex].posX = boardX + enemyOffX[loopIndex];
                    enemySprites[loopIndex].posY = boardY + enemyOffY[loopIndex];
                    loopIndex = (byte) (loopIndex + 1);
                }
                // The scroll target puts the hero at (94, 162). blockWidth and blockHeight are reused
                // here as the per-step distance, which is 1/8 of the remaining gap. Example: a gap
                // of 40 gives a step of 5.
                boardTargetX = 94 - hero.spriteX;
                boardTargetY = 162 - hero.spriteY;
                blockWidth = boardX - boardTargetX;
                blockHeight = boardY - boardTargetY;
                blockWidth >>= 3;
                blockHeight >>= 3;
                heroSprite.posX = boardX + hero.spriteX;
                heroSprite.posY = boardY + hero.spriteY;
                break;
            case -4:
                arrowSprite.setFrame(3);
                arrowSprite.setPosition(125, 184);
                arrowSprite.draw(graphics);
                return;
            case -3:
                arrowSprite.setFrame(0);
                arrowSprite.setPosition(88, 168);
                arrowSprite.draw(graphics);
                return;
            case -2:
                arrowSprite.setFrame(2);
                arrowSprite.setPosition(94, 184);
                arrowSprite.draw(graphics);
                return;
            case -1:
                arrowSprite.setFrame(1);
                arrowSprite.setPosition(131, 168);
                arrowSprite.draw(graphics);
                return;
            default:
                break;
        }
    }

	/**
	 * Fills the whole screen with one colour.
	 */
	private void clearScreen(int color) {
		graphics.setColor(color);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
	}

	/**
	 * drawOrder must have been sorted this frame, and it must be the map version sized enemyCount
	 * + 1.
	 */
	private void drawMapSprites() {
		for (loopIndex = 0; loopIndex < drawOrder.length; ++loopIndex) {
			// Entries are drawn in sorted order. The -1 entry is the hero sprite, and monsters whose
			// enemyStatus value is negative are skipped.
			if (drawOrder[loopIndex] == -1) {
				graphics.drawImage(shadowImage, heroSprite.posX + 12, heroSprite.posY
						+ 2, 36);
				heroSprite.draw(graphics);
			} else if (enemyStatus[drawOrder[loopIndex]] >= 0) {
				// 繪制敵人陰影
				graphics.drawImage(shadowImage,
						enemySprites[drawOrder[loopIndex]].posX + 8,
						enemySprites[drawOrder[loopIndex]].posY - 3, 36);
				// 繪制敵人截圖
				enemySprites[drawOrder[loopIndex]].drawAbove(this.graphics);
				enemySprites[drawOrder[loopIndex]].nextFrame();
			}

		}

	}

	/**
	 * Overlay for the current field state, drawn after the sprites and before the card strip.
	 */
	private void drawOverlay() {

		switch (fieldState) {
		case 3:
			break;
		case 4:
			break;
		case 8: {
			// 依最後的方向隱藏對應的箭頭
			switch (lastDirection) {
			case -4:
				directionFlags[2] = false;
				break;

			case -3:
				directionFlags[3] = false;
				break;

			case -2:
				directionFlags[0] = false;
				break;

			case -1:
				directionFlags[1] = false;
				break;
			}

			if (directionFlags[2]) {
				arrowSprite.setFrame(0);
				// Arrows are placed relative to the board origin plus the hero's spriteX and spriteY
				// fields, used here as x and y offsets.
				arrowSprite.setPosition(boardX
						+ (hero.spriteX - 8),
						boardY + hero.spriteY - 22);
				arrowSprite.draw(graphics);
			}

			if (directionFlags[0]) {
				arrowSprite.setFrame(1);
				arrowSprite.setPosition(boardX
						+ (hero.spriteX + 35),
						boardY + hero.spriteY - 22);
				arrowSprite.draw(graphics);
			}

			if (directionFlags[1]) {
				arrowSprite.setFrame(2);
				arrowSprite.setPosition(boardX
						+ (hero.spriteX - 2),
						boardY + hero.spriteY - 6);
				arrowSprite.draw(graphics);
			}

			if (directionFlags[3]) {
				arrowSprite.setFrame(3);
				arrowSprite.setPosition(boardX
						+ (hero.spriteX + 29),
						boardY + hero.spriteY - 6);
				arrowSprite.draw(graphics);
			}
			}
			break;
		case 10:
			// Anchor 36 is BOTTOM plus LEFT, so the prompt sits above and to the right of the
			// point set in updateMove.
			cursorSprite.paintAnchored(graphics, 36);
			cursorSprite.nextFrame();
			break;
		case 12:
			// Full-width banner announcing the battle while fieldState 12 counts down.
			dialogWidth = screenWidth;
			dialogX = 0;
			drawBanner("戰鬥");
			break;
		case 14:
			effect.paintAnchored(this.graphics, 36);
			break;
		case 17:
			if (transmitters.effectSprite != null) {
				// Anchor 33 is BOTTOM plus HCENTER, centring the effect over the point set in
				// handleMove.
				transmitters.effectSprite.paintAnchored(graphics, 33);
			}
			break;
		case 18:
			if (transmitters.effectSprite != null) {
				transmitters.effectSprite.paintAnchored(graphics, 33);
			}
			break;
		case 19:
			if (transmitters.effectSprite != null) {
				transmitters.effectSprite.paintAnchored(graphics, 33);
			}
			break;
		case 22:
			if (transmitters.effectSprite != null) {
				transmitters.effectSprite.paintAnchored(graphics, 33);
			}
			break;
		case 23:
			if (transmitters.effectSprite != null) {
				transmitters.effectSprite.paintAnchored(graphics, 33);
			}
			break;
		case 24:
			if (cardSprite != null) {
				cardSprite.paintAnchored(graphics, 33);
			}
			break;
		case 99:
			dialogWidth = screenWidth;
			dialogX = 0;
			drawBanner("傳送中....");
			break;
		}
	}

	/**
	 * A 24-pixel black strip 10 pixels above the middle (y 150 on a 320-high screen) with light
	 * lines on its top and bottom edges, and the text centred in white. The clip keeps the text
	 * inside the strip, and dialogWidth must be set by the caller.
	 */
	private void drawBanner(String text) {
		dialogY = (screenHeight >> 1) - 10;
		graphics.setColor(0);
		graphics.fillRect(0, dialogY, dialogWidth, 24);
		graphics.setColor(181, 190, 247);
		graphics.fillRect(0, dialogY, dialogWidth, 1);
		graphics.fillRect(0, dialogY + 23, dialogWidth, 1);
		graphics.setColor(16777215);
		int textWidth = smallFont.stringWidth(text);
		graphics.setFont(smallFont);
		graphics.setClip(0, dialogY, dialogWidth, 24);
		graphics.drawString(text, screenWidth - textWidth >> 1, dialogY + 2, 0);
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Draws the system icon strip at the bottom-left for states 0, 4, 5 and 7.
	 */
	private void drawStatusBar() {
		switch (gameState) {
		case 0:
			graphics.drawImage(systemImage, 8, 306, 36);
			return;

		case 4:
			graphics.drawImage(systemImage, 8, 306, 36);
		case 5:
			graphics.drawImage(systemImage, 8, 306, 36);
			return;

		case 7:
			graphics.drawImage(systemImage, 8, 306, 36);
			break;
		}
	}

	/**
	 * Card strip under the field. State 13 draws the sliding hand; states 18 and 24 draw the hand
	 * without the played slot while an effect plays, then the new hand sliding in at 35-pixel
	 * spacing; any other state draws five slots from x 68 to 208.
	 */
	private void drawBottomBar() {
		// 底部黑色框
		graphics.drawImage(edgeImage, 0, screenHeight, 36);
		switch (fieldState) {
		case 13:
			drawMenuSlide();
			return;
		case 18:
			if (transmitters.effectSprite == null) {
				// 第一種顯示方式
				int x = transmitters.slideX;
				drawCardSlotText(x, 284, 0, selectedCard);
				drawCardSlotText(x + 35, 284, 1, selectedCard);
				drawCardSlotText(x + 70, 284, 2, selectedCard);
				drawCardSlotText(x + 105, 284, 3, selectedCard);
				drawCardSlotText(x + 140, 284, 4, selectedCard);
			} else {

				// 第二種顯示方式
				if (cursorPos != 0) {
					drawCardSlotText(68, 284, 0, selectedCard);
				}

				if (cursorPos != 1) {
					drawCardSlotText(103, 284, 1, selectedCard);
				}

				if (cursorPos != 2) {
					drawCardSlotText(138, 284, 2, selectedCard);
				}

				if (cursorPos != 3) {
					drawCardSlotText(173, 284, 3, selectedCard);
				}

				if (cursorPos != 4) {
					drawCardSlotText(208, 284, 4, selectedCard);
				}

			}
			return;
		case 24:
			if (cardSprite == null) {
				// 第一種顯示方式
				int x = handSlideX;
				drawCardSlotText(x, 284, 0, selectedCard);
				drawCardSlotText(x + 35, 284, 1, selectedCard);
				drawCardSlotText(x + 70, 284, 2, selectedCard);
				drawCardSlotText(x + 105, 284, 3, selectedCard);
				drawCardSlotText(x + 140, 284, 4, selectedCard);
			} else {

				// 第二種顯示方式
				if (cursorPos != 0) {
					drawCardSlotText(68, 284, 0, selectedCard);
				}

				if (cursorPos != 1) {
					drawCardSlotText(103, 284, 1, selectedCard);
				}

				if (cursorPos != 2) {
					drawCardSlotText(138, 284, 2, selectedCard);
				}

				if (cursorPos != 3) {
					drawCardSlotText(173, 284, 3, selectedCard);
				}

				if (cursorPos != 4) {
					drawCardSlotText(208, 284, 4, selectedCard);
				}



			}
			return;
		default:
			drawCardSlotText(68, 284, 0, selectedCard);
			drawCardSlotText(103, 284, 1, selectedCard);
			drawCardSlotText(138, 284, 2, selectedCard);
			drawCardSlotText(173, 284, 3, selectedCard);
			drawCardSlotText(208, 284, 4, selectedCard);

			break;
		}
	}

	/**
	 * HUD: the floor caption, the hero portrait, the hp and experience bars and their numbers, and
	 * in battle the defence shield.
	 */
	private void drawStats() {
		graphics.drawImage(bankImage, screenWidth, 0, 24);
		
		graphics.setColor(0);
		graphics.setFont(smallFont);
		graphics.drawString(floorName, screenWidth - 46, 12, 0);
		graphics.drawImage(heroInfoImage, 0, 0, 0);
		

		// Bar length is in proportion to current value over maximum on a 50-pixel bar. For
		// example, 30 of 60 gives 25 pixels. maxHp must be non-zero.
		graphics.setClip(43, 12, hero.hp * 50 / hero.maxHp, 4);
		graphics.drawImage(barFill, 43, 12, 0);
			
		// Experience is drawn against a fixed 30, the level-up point, so 15 experience gives a
		// 25-pixel bar.
		graphics.setClip(43, 32, hero.experience * 50 / 30, 4);
		graphics.drawImage(barFill, 43, 28, 0);
		
		graphics.setClip(0, 0, screenWidth, screenHeight);
		
		// Hp
		count = hero.hp / 10;
		// Two digits each for hp and maxHp; advanceLevel caps maxHp at 99, so two digits are
		// enough.
		digitSprite.setFrame(count);
		digitSprite.setPosition(67, 4);
		digitSprite.draw(graphics);
		count = hero.hp % 10;
		digitSprite.setFrame(count);
		digitSprite.setPosition(72, 4);
		digitSprite.draw(graphics);
		count = hero.maxHp / 10;
		digitSprite.setFrame(count);
		digitSprite.setPosition(82, 4);
		digitSprite.draw(graphics);
		count = hero.maxHp % 10;
		digitSprite.setFrame(count);
		digitSprite.setPosition(87, 4);
		digitSprite.draw(graphics);
		// Mp
		count = hero.experience / 10;
		// Experience uses the second digit style (frames 10 to 19), and its maximum is always
		// drawn as the digits 3 and 0.
		digitSprite.setFrame(count + 10);
		digitSprite.setPosition(67, 24);
		digitSprite.draw(graphics);
		count = hero.experience % 10;
		digitSprite.setFrame(count + 10);
		digitSprite.setPosition(72, 24);
		digitSprite.draw(graphics);
		count = 3;
		digitSprite.setFrame(count + 10);
		digitSprite.setPosition(82, 24);
		digitSprite.draw(graphics);
		count = 0;
		digitSprite.setFrame(count + 10);
		digitSprite.setPosition(87, 24);
		digitSprite.draw(graphics);

		// bonus
		switch (gameState) {
		// In battle the shield and a single digit of defence appear only while defence is above 0.
		case 5:
			if (hero.defense > 0) {
				graphics.drawImage(shieldImage, 164, 113, 0);
				digitSprite.setPosition(167, 118);
				digitSprite.setFrame(hero.defense);
				digitSprite.draw(graphics);
			}
			break;
		}
	}

	/**
	 * Draws one card without its caption. Slots at or past cardCount are skipped. The highlighted
	 * card is raised 4 pixels with the cursor above it. The method overwrites anchorY.
	 */
	private void drawCardSlot(int slotX, int slotY, int index, int mode) {

		if (index < cardCount) {
			anchorY = 284;

			if (mode == index) {
				anchorY -= 4;
				selectSprite.setPosition(slotX + 4, anchorY - 14);
				selectSprite.draw(graphics);
				selectSprite.nextFrame();
			}

			switch ((hand[index] >> 16) & 0xFF) {
			case 0:
				cardFrames.setFrame(0);
				break;
			case 1:
				cardFrames.setFrame(1);
				break;
			case 2:
				cardFrames.setFrame(2);
				break;
			case 3:
				cardFrames.setFrame(3);
				break;
			case 4:
				cardFrames.setFrame(4);
				break;
			case 5:
				cardFrames.setFrame(5);
				break;
			case 6:

				cardFrames.setFrame(6);
				break;
			}

			cardFrames.setPosition(slotX, anchorY);
			cardFrames.draw(graphics);

			// The switch falls through on purpose: a value of n draws n pips, 6 pixels apart from
			// the card's top. Values outside 1 to 5 draw none.
			switch (hand[index] >>> 24) {
			case 5:
				graphics.drawImage(numberImage, slotX + 1, anchorY + 25, 0);
			case 4:
				graphics.drawImage(numberImage, slotX + 1, anchorY + 19, 0);
			case 3:
				graphics.drawImage(numberImage, slotX + 1, anchorY + 13, 0);
			case 2:
				graphics.drawImage(numberImage, slotX + 1, anchorY + 7, 0);
			case 1:
				graphics.drawImage(numberImage, slotX + 1, anchorY + 1, 0);
				break;
			}
		}
	}

	/**
	 * Same card drawing as drawCardSlot, plus a caption for the highlighted card: its battle
	 * effect in gameState 5 or its walk length in gameState 4, drawn at (47, 242) over a blue
	 * line.
	 */
	private void drawCardSlotText(int slotX, int slotY, int index, int mode) {


		if (index < cardCount) {
			anchorY = 284;

			if (mode == index) {
				anchorY -= 4;
				selectSprite.setPosition(slotX + 4, anchorY - 14);
				selectSprite.draw(graphics);
				selectSprite.nextFrame();

				String text = "";

				switch (gameState) {
				case 5:

					switch ((hand[index] >> 16) & 0xFF) {
					case 0:
						text = new StringBuffer("普通攻擊").append(
								String.valueOf(hand[index] >>> 24))
								.toString();
						break;
					case 1:
						text = new StringBuffer("追加傷害").append(
								String.valueOf(hand[index] >>> 24))
								.toString();
						break;
					case 2:
						text = new StringBuffer("追加防禦").append(
								String.valueOf(hand[index] >>> 24))
								.toString();
						break;
					case 3:
						text = new StringBuffer("追加生命").append(
								String.valueOf(hand[index] >>> 24))
								.toString();
						break;
					case 4:
						text = new StringBuffer("全體攻擊").append(
								String.valueOf(hand[index] >>> 24))
								.toString();
						break;
					case 5:
						text = "腳底抹油";
						break;

					case 6:
						text = "重新洗牌";
						break;
					}

					break;

				case 4:// 移動

					switch ((hand[index] >> 16) & 0xFF) {
					case 0:
						text = new StringBuffer("行走").append(
								String.valueOf(hand[index] >>> 24))
								.append("步").toString();
						break;
					case 1:
					case 2:
					case 3:
					case 4:
						text = new StringBuffer("行走").append(
								String.valueOf(hand[index] >>> 24))
								.append("步").toString();
						break;
					case 5:
						text = new StringBuffer("行走").append(
								String.valueOf(hand[index] >>> 24))
								.append("*2步").toString();
						break;

					case 6:
						text = "重新洗牌";
						break;
					}

					break;
				}

				graphics.setColor(0, 18, 255);
				graphics.drawLine(47, 262, 173, 262);
				drawOutlinedText(text, 47, 242, smallFont, 0x000000, 0xFFFFFF);
			}

			switch ((hand[index] >> 16) & 0xFF) {
			case 0:
				cardFrames.setFrame(0);
				break;
			case 1:
				cardFrames.setFrame(1);
				break;
			case 2:
				cardFrames.setFrame(2);
				break;
			case 3:
				cardFrames.setFrame(3);
				break;
			case 4:
				cardFrames.setFrame(4);
				break;
			case 5:
				cardFrames.setFrame(5);
				break;
			case 6:

				cardFrames.setFrame(6);
				break;
			}

			cardFrames.setPosition(slotX, anchorY);
			cardFrames.draw(graphics);

			switch (hand[index] >>> 24) {
			case 5:
				graphics.drawImage(numberImage, slotX + 1, anchorY + 25, 0);
			case 4:
				graphics.drawImage(numberImage, slotX + 1, anchorY + 19, 0);
			case 3:
				graphics.drawImage(numberImage, slotX + 1, anchorY + 13, 0);
			case 2:
				graphics.drawImage(numberImage, slotX + 1, anchorY + 7, 0);
			case 1:
				graphics.drawImage(numberImage, slotX + 1, anchorY + 1, 0);
				break;
			}
		}
	}

	/**
	 * Plain card drawing for target choice: the highlighted card is raised, but no cursor or
	 * caption is drawn.
	 */
	private void drawCardSlotPlain(int slotX, int slotY, int index, int mode,
			boolean flag) {

		if (index < cardCount) {
			anchorY = 284;

			if (mode == index) {
				anchorY -= 4;
			}
		} else {
			return;
		}

		switch ((hand[index] >> 16) & 0xFF) {
		case 0:
			cardFrames.setFrame(0);
			break;
		case 1:
			cardFrames.setFrame(1);
			break;
		case 2:
			cardFrames.setFrame(2);
			break;
		case 3:
			cardFrames.setFrame(3);
			break;
		case 4:
			cardFrames.setFrame(4);
			break;
		case 5:
			cardFrames.setFrame(5);
			break;
		case 6:

			cardFrames.setFrame(6);
			break;
		}

		cardFrames.setPosition(slotX, anchorY);
		cardFrames.draw(graphics);

		switch (hand[index] >>> 24) {
		case 5:
			graphics.drawImage(numberImage, slotX + 1, anchorY + 25, 0);
		case 4:
			graphics.drawImage(numberImage, slotX + 1, anchorY + 19, 0);
		case 3:
			graphics.drawImage(numberImage, slotX + 1, anchorY + 13, 0);
		case 2:
			graphics.drawImage(numberImage, slotX + 1, anchorY + 7, 0);
		case 1:
			graphics.drawImage(numberImage, slotX + 1, anchorY + 1, 0);
			break;
		}
	}

	private void replaceLastCard() {
		// Overwrites the slot at index handSize - 1, so handSize must be between 1 and 5 or the
		// array index is out of range.
		hand[handSize - 1] = randomCard();
	}

	/**
	 * All five slots are always redealt. A fresh deal also restores cardCount and parks cursorPos
	 * at 5, outside 0 to 4, so no slide is pending.
	 */
	private void dealHand(boolean fresh) {
			hand = new int[5];

			hand[0] = randomCard();
			hand[1] = randomCard();
			hand[2] = randomCard();
			hand[3] = randomCard();
			hand[4] = randomCard();

		if (fresh) {
			cardCount = handSize;
			
			cursorPos =5;
		}

	}

	/**
	 * Value 1 to 5, evenly spread. Kinds: 0 at 40 percent, 1, 2 and 3 at 15 percent each, and 6, 4
	 * and 5 at 5 percent each.
	 */
	private int randomCard() {
		int level, kind;
			
		level = randomInt(5);
		level++;
		
		int rnd = randomInt(100);
		
		if (rnd < 40) {
			kind = 0;
		} else if (rnd < 55) {
			kind = 1;
		} else if (rnd < 70) {
			kind = 2;
		} else if (rnd < 85) {
			kind = 3;
		} else if (rnd < 90) {
			kind = 6;
		} else if (rnd < 95) {
			kind = 4;
		} else {
			kind = 5;
		}

		// Packing example: value 3 and kind 2 give 0x03020001.
		return ((level << 24) & 0xFF000000) + ((kind << 16) & 0xFF0000) + (1);
	}

	// 建立敵人表格
	private void rebuildMonsters() {
		// validCount ends as the highest slot still holding a live monster, or -1 when none is
		// left.
		byte validCount = -1;
		byte i = (byte) monsterStats.size();

		// Walks the six slots from last to first while stepping i back from the list end. This
		// relies on monsterStats holding exactly one entry per flagged slot, in slot order. Defeated
		// entries are removed and their flags cleared, and validCount keeps the highest slot that
		// still has a live monster.
		for (loopIndex = 5; loopIndex >= 0; loopIndex--) {
			if (slotFilled[loopIndex]) {
				i--;
				if (((StatBlock) monsterStats.elementAt(i)).hp <= 0) {
					slotFilled[loopIndex] = false;
					monsterStats.removeElementAt(i);
				} else {
					if (validCount < 0) {
						validCount = loopIndex;
					}
				}
			}
		}

		// effects
		effects.removeAllElements();

		// 初始化敵人
		monsterCount = (byte) monsterStats.size();

		monsterSprites = new AnimatedSprite[monsterCount];

		// Sprites are rebuilt from each survivor's kind, so their animations restart; entry k
		// again matches monsterStats entry k.
		for (loopIndex = 0; loopIndex < monsterCount; loopIndex++) {
			byte id = ((StatBlock) monsterStats.elementAt(loopIndex)).kind;

			// 產生出怪
			switch (id) {
			case 0:
				monsterSprites[loopIndex] = new AnimatedSprite("monster0");
				break;
			case 1:
				monsterSprites[loopIndex] = new AnimatedSprite("monster1");
				break;
			case 2:
				monsterSprites[loopIndex] = new AnimatedSprite("monster2");
				break;
			case 3:
				monsterSprites[loopIndex] = new AnimatedSprite("monster3");
				break;
			case 4:
				monsterSprites[loopIndex] = new AnimatedSprite("monster4");
				break;
			case 5:
				monsterSprites[loopIndex] = new AnimatedSprite("monster5");
				break;
			case 6:
				monsterSprites[loopIndex] = new AnimatedSprite("monster6");
				break;
			case 7:
				monsterSprites[loopIndex] = new AnimatedSprite("monster7");
				break;
			case 8:
				monsterSprites[loopIndex] = new AnimatedSprite("monster8");
				break;
			}

			// Every kind must be between 0 and 8; any other value leaves this entry null.
			monsterSprites[loopIndex].setAnimation(0);
		}

		// 設定格子位置
		targetSlot = validCount;
		anchorY = 112 + cellHeight;
		anchorX = 70 + cellWidth;

		// The cursor moves to the slot in validCount. With validCount -1 no case matches, and
		// targetSlot stays -1.
		switch (validCount) {
		case 0:
		case 1:
		case 2:
			anchorX -= cellWidth * targetSlot;
			anchorY += cellHeight * targetSlot;
			selectSprite.setPosition(anchorX + monsterOffsetX(((StatBlock) monsterStats.elementAt(0)).kind),
					anchorY - monsterOffsetY(((StatBlock) monsterStats.elementAt(0)).kind));

			break;
		case 3:
		case 4:
		case 5:

			anchorX += cellWidth;
			anchorY += cellHeight;

			candidateCount = (byte) (targetSlot - 3);

			anchorX -= cellWidth * candidateCount;
			anchorY += cellHeight * candidateCount;

			selectSprite.setPosition(anchorX + monsterOffsetX(((StatBlock) monsterStats.elementAt(0)).kind),
					anchorY - monsterOffsetY(((StatBlock) monsterStats.elementAt(0)).kind));
			break;
		}

		// 清除傷害顯示模組
		damageTexts.removeAllElements();



	}

	// 設定主角位置
	private void placeHeroSprite() {
		anchorY = 112 + cellHeight * 5;
		anchorX = 70 + cellWidth * 3;

		heroBattleSprite.posX = anchorX + 8;
		heroBattleSprite.posY = anchorY - 6;
	}

	// 升級
	private static void advanceLevel() {
		++hero.level;

		hero.maxHp += 5;
		hero.hp += 5;
		hero.attack += 5;
		hero.dodge += 3;
		hero.experience = 0;
		
		if(hero.maxHp > 99) hero.maxHp = 99;
		if(hero.hp > hero.maxHp) hero.hp = hero.maxHp;
	}

	// 依 y、x 排序繪製順序
	private void sortMapDrawOrder() {
		for (byte index = 0; index < enemyCount; ++index) {
			drawOrder[index] = index;
		}

		// As in the monster order, -1 marks the hero sprite among the monsters; drawMapSprites tests for
		// the same marker.
		drawOrder[enemyCount] = -1;

		for (int i = 0; i < enemyCount; i++) {

			int keyY, keyX;

			if (drawOrder[i] == -1) {
				keyY = heroSprite.posY;
				keyX = heroSprite.posX;
			} else {
				keyY = enemySprites[drawOrder[i]].posY;
				keyX = enemySprites[drawOrder[i]].posX;
			}

			for (int j = i + 1; j <= enemyCount; j++) {
				int posY, posX;

				if (drawOrder[j] == -1) {
					posX = heroSprite.posX;
					posY = heroSprite.posY;
				} else {
					posY = enemySprites[drawOrder[j]].posY;
					posX = enemySprites[drawOrder[j]].posX;
				}

				if (keyY < posY || keyY == posY
						&& keyX <= posX) {
					continue;
				}

				byte temp = drawOrder[i];
				drawOrder[i] = drawOrder[j];
				drawOrder[j] = temp;
				keyY = posY;
				keyX = posX;
			}
		}

	}

	/**
	 * Battle version of the same sort; it allocates a new array sized monsterCount + 1, so it also
	 * resizes drawOrder after monsters die.
	 */
	private void sortMonsterDrawOrder() {
		drawOrder = null;

		drawOrder = new byte[monsterCount + 1];

		for (byte index = 0; index < monsterCount; index++) {
			drawOrder[index] = index;
		}

		drawOrder[monsterCount] = -1;

		for (int slot = 0; slot < monsterCount; slot++) {

			int keyY, keyX;

			if (drawOrder[slot] == -1) {
				// 英雄位置
				keyY = heroBattleSprite.posY;
				keyX = heroBattleSprite.posX;
			} else {
				// 怪物位置
				keyY = monsterSprites[drawOrder[slot]].posY;
				keyX = monsterSprites[drawOrder[slot]].posX;
			}

			// 小型排序
			for (int i = slot + 1; i <= monsterCount; i++) {

				int y, x;
				if (drawOrder[i] == -1) {
					x = heroBattleSprite.posX;
					y = heroBattleSprite.posY;
				} else {
					y = monsterSprites[drawOrder[i]].posY;
					x = monsterSprites[drawOrder[i]].posX;
				}

				if (keyY < y || keyY == y
						&& keyX <= x) {
					continue;
				}

				byte tmp = drawOrder[slot];
				drawOrder[slot] = drawOrder[i];
				drawOrder[i] = tmp;
				keyY = y;
				keyX = x;
			}

		}

	}

	// Moves on to the next monster in the attack sequence, or ends the round when all are done.
	private void advanceTarget()
	{
		// A true roundStarting means the attack sequence is just starting, so it begins at
		// monster 0. Otherwise the sequence moves on from the current monster.
		if (roundStarting)
		{
			// With no monsters, no attack is set up. The round goes straight to state 99 with
			// battleWon true, a 20-tick timer and introTicks cleared.
			if (monsterCount > 0)
			{
				current = 0;
				// The attacking monster is moved next to the hero for its blow; state 7 puts it
				// back at its home afterwards.
				monsterSprites[current].resetFrame();
				strikeX = heroBattleSprite.posX - 11;
				strikeY = heroBattleSprite.posY - 6;
				monsterSprites[current].posX = strikeX;
				monsterSprites[current].posY = strikeY;
				battleState = 7;
				chooseAttackType(((StatBlock) monsterStats.elementAt(current)).attack, hero.dodge);

				switch (attackType)
				{
					case 1:

						// + binds tighter than <<, so an even blow does 1 to 5 damage and a strong
						// blow (randomInt(5) + 1) << 1, that is 2 to 10; for example a roll of 2
						// gives 6.
						attackDamage = (byte) (randomInt(5) + 1 << 0);

						if (hero.hp > 0)
						{
							heroBattleSprite.setAnimation(2);
						}

						monsterSprites[current].setAnimation(0);

						break;
					case 2:

						attackDamage = (byte) (randomInt(5) + 1 << 1);

						if (hero.hp > 0)
						{
							heroBattleSprite.setAnimation(2);
						}

						monsterSprites[current].setAnimation(1);

						break;
					case 3:
					case 4:

						// A miss does no damage, and the hero plays the dodge animation 3 instead
						// of the hit animation 2.
						attackDamage = 0;

						if (hero.hp > 0)
						{
							heroBattleSprite.setAnimation(3);
						}

						monsterSprites[current].setAnimation(0);

						break;
					default:

						;

						break;
				}

				roundStarting = false;
			}
			else
			{
				battleWon = true;
				timer = 20;
				introTicks = 0;
				battleState = 99;
			}
		}
		else
		{
			// Each later call steps to the next monster in monsterStats. monsterSprites is indexed the
			// same way as monsterStats.
			current++;

			if (current < monsterStats.size())
			{
				chooseAttackType(((StatBlock) monsterStats.elementAt(current)).attack, hero.dodge);

				switch (attackType)
				{
					case 1:

						attackDamage = (byte) (randomInt(5) + 1 << 0);

						if (hero.hp > 0)
						{
							heroBattleSprite.setAnimation(2);
						}

						monsterSprites[current].setAnimation(0);

						break;
					case 2:

						attackDamage = (byte) (randomInt(5) + 1 << 1);

						if (hero.hp > 0)
						{
							heroBattleSprite.setAnimation(2);
						}

						monsterSprites[current].setAnimation(1);

						break;
					case 3:
					case 4:

						attackDamage = 0;

						if (hero.hp > 0)
						{
							heroBattleSprite.setAnimation(3);
						}

						monsterSprites[current].setAnimation(0);

						break;
					default:

						;

						break;
				}

				monsterSprites[current].resetFrame();
				strikeX = heroBattleSprite.posX - 11;
				strikeY = heroBattleSprite.posY - 6;
				monsterSprites[current].posY = strikeY;
				monsterSprites[current].posX = strikeX;
				battleState = 7;
			}
			else
			{
				// All monsters have acted. A living hero goes to state 97, which continues to
				// state 5. A hero at 0 hp goes to state 99 with battleWon false.
				if (hero.hp > 0)
				{
					// replaceLastCard runs only when cardCount is below handSize. After that,
					// cardCount is brought up to handSize either way.
					if (cardCount < handSize)
					{
						replaceLastCard();
					}

					cardCount = handSize;
					battleState = 97;
					afterState = 5;
				}
				else
				{
					battleWon = false;
					timer = 20;
					introTicks = 0;
					battleState = 99;
				}
			}
		}

		sortMonsterDrawOrder();
	}

	// Compares the attacker's power (minus a random amount) with the hero's dodge.
	private void chooseAttackType(byte monsterAttack, byte heroDodge)
	{
		// Example: attack 10 loses 0 to 4, so power is 6 to 10; against dodge 8 the margin is -2
		// to 2, giving a miss, an even blow or a strong blow.
		int randomLoss = ((-1) * randomInt(5));
		int attackPower = randomLoss + monsterAttack;
		int margin = attackPower - heroDodge;

		if (margin > 0)
		{
			attackType = 2;

			return;
		}
		else if (margin == 0)
		{
			attackType = 1;

			return;
		}
		else if (margin < 0)
		{
			attackType = 3;

			return;
		}
	}

	/**
	 * Draws the 3 by 6 battle floor, one diamond tile per slot. Each row starts one cell lower
	 * right and steps one cell lower left three times; the clip keeps one 44 by 44 tile, and the
	 * two halves take different tiles from the brick image.
	 */
	private void drawBattleGrid()
	{
		for (loopIndex = 0;
			 loopIndex < 3;
			 loopIndex++)
		{
			anchorY = (cellHeight * loopIndex) + cellHeight;
			anchorX = (cellWidth * loopIndex) + cellWidth;
			anchorY = anchorY + 112;
			anchorX = anchorX + 70;

			for (candidateCount = 0;
				 candidateCount < 3;
				 candidateCount++)
			{
				anchorX -= cellWidth;
				anchorY += cellHeight;
				graphics.setClip(anchorX, anchorY - 44, 44, 44);
				graphics.drawImage(BrickMap.brickImage, anchorX - 44, anchorY, 36);
			}
		}

		for (loopIndex = 3;
			 loopIndex < 6;
			 loopIndex++)
		{
			anchorY = (cellHeight * loopIndex) + cellHeight;
			anchorX = (cellWidth * loopIndex) + cellWidth;
			anchorY = anchorY + 112;
			anchorX = anchorX + 70;

			for (candidateCount = 0;
				 candidateCount < 3;
				 candidateCount++)
			{
				anchorX -= cellWidth;
				anchorY += cellHeight;
				graphics.setClip(anchorX, anchorY - 44, 44, 44);
				graphics.drawImage(BrickMap.brickImage, anchorX - 88, anchorY, 36);
			}
		}

		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Paints the battle scene for the current state. The first two switches draw monsters and the
	 * card in the idle states. The third draws the state-specific layers. In drawOrder, -1 stands
	 * for the hero card, and any other value is an index into monsterStats and monsterSprites.
	 */
	private void drawBattleScene()
	{
		switch (battleState)
		{
			case 4:
			case 5:
			case 9:
			case 97:
			case 98:

				// Idle states draw every live monster at its home position before the hero.
				count = monsterStats.size();

				for (loopIndex = 0;
					 loopIndex < count;
					 loopIndex++)
				{
					if (((StatBlock) monsterStats.elementAt(loopIndex)).hp > 0)
					{
						monsterSprites[loopIndex].posX = ((StatBlock) monsterStats.elementAt(loopIndex)).homeX;
						monsterSprites[loopIndex].posY = ((StatBlock) monsterStats.elementAt(loopIndex)).homeY;
						graphics.drawImage(shadowImage, monsterSprites[loopIndex].posX, monsterSprites[loopIndex].posY, 33);
						monsterSprites[loopIndex].paintAnchored(graphics, 33);
					}
				}

				break;
			default:

				;

				break;
		}

		switch (battleState)
		{
			case 4:
			case 5:
			case 9:
			case 97:
			case 98:
			case 99:

				graphics.drawImage(shadowImage, heroBattleSprite.posX + 3, heroBattleSprite.posY + 2, 36);
				heroBattleSprite.paintAnchored(graphics, 36);

				break;
			default:

				;

				break;
		}

		switch (battleState)
		{
			case 4:
			{

				selectSprite.draw(graphics);
				selectSprite.nextFrame();
				graphics.drawImage(shadowImage, heroBattleSprite.posX + 3, heroBattleSprite.posY + 2, 36);
				heroBattleSprite.paintAnchored(graphics, 36);

				// Info box for the monster under the cursor: its portrait, two hp digits, and a
				// bar 22 pixels long at full hp. Example: 5 of 10 hp gives 11 pixels.
				if (selectedIndex >= 0 && selectedIndex < monsterSprites.length)
				{
					loopIndex = ((StatBlock) monsterStats.elementAt(selectedIndex)).hp;
					monsterSprites[selectedIndex].paint(graphics, 2, 148, 20);
					graphics.drawImage(enemyInfoImage, 36, 162, 20);

					count = loopIndex / 10;
					digitSprite.setFrame(count);
					digitSprite.setPosition(46, 155);
					digitSprite.draw(graphics);

					count = loopIndex % 10;
					digitSprite.setFrame(count);
					digitSprite.setPosition(51, 155);
					digitSprite.draw(graphics);

					graphics.setColor(0xffd800);
					graphics.fillRect(36, 163, ((loopIndex * 22) / ((StatBlock) monsterStats.elementAt(selectedIndex)).maxHp), 2);
				}

				break;
			}

			// During a monster's attack the attacker is drawn where advanceTarget put it, and
			// every other monster is drawn at its home.
			case 7:
			{

				for (loopIndex = 0;
					 loopIndex < drawOrder.length;
					 loopIndex++)
				{
					switch (drawOrder[loopIndex])
					{
						case -1:

							graphics.drawImage(shadowImage, heroBattleSprite.posX + 3, heroBattleSprite.posY + 2, 36);
							heroBattleSprite.paintAnchored(graphics, 36);

							break;
						default:

							if (drawOrder[loopIndex] == current)
							{
								graphics.drawImage(shadowImage, monsterSprites[current].posX, monsterSprites[current].posY, 33);
								monsterSprites[drawOrder[loopIndex]].paintAnchored(graphics, 33);

								if (battleState == 25)
								{
									killSlap.paintAnchored(graphics, 36);
									killSlap.nextFrame();

								}

								break;
							}

							monsterSprites[drawOrder[loopIndex]].posX = ((StatBlock) monsterStats.elementAt(drawOrder[loopIndex])).homeX;
							monsterSprites[drawOrder[loopIndex]].posY = ((StatBlock) monsterStats.elementAt(drawOrder[loopIndex])).homeY;

							graphics.drawImage(shadowImage, monsterSprites[drawOrder[loopIndex]].posX, monsterSprites[drawOrder[loopIndex]].posY, 33);
							monsterSprites[drawOrder[loopIndex]].paintAnchored(graphics, 33);

							break;
					}
				}

				break;
			}

			case 12:
			{

				for (loopIndex = 0;
					 loopIndex < drawOrder.length;
					 loopIndex++)
				{
					switch (drawOrder[loopIndex])
					{
						case -1:

							graphics.drawImage(shadowImage, heroBattleSprite.posX + 3, heroBattleSprite.posY + 2, 36);
							heroBattleSprite.paintAnchored(graphics, 36);

							break;
						default:

							if (drawOrder[loopIndex] == lastTarget)
							{
								graphics.drawImage(shadowImage, monsterSprites[lastTarget].posX, monsterSprites[lastTarget].posY, 33);
								monsterSprites[drawOrder[loopIndex]].paintAnchored(graphics, 33);
								killSlap.paintAnchored(graphics, 36);
								killSlap.nextFrame();

								break;
							}

							monsterSprites[drawOrder[loopIndex]].posX = ((StatBlock) monsterStats.elementAt(drawOrder[loopIndex])).homeX;
							monsterSprites[drawOrder[loopIndex]].posY = ((StatBlock) monsterStats.elementAt(drawOrder[loopIndex])).homeY;

							graphics.drawImage(shadowImage, monsterSprites[drawOrder[loopIndex]].posX, monsterSprites[drawOrder[loopIndex]].posY, 33);
							monsterSprites[drawOrder[loopIndex]].paintAnchored(graphics, 33);

							break;
					}
				}

				break;
			}

			// The attack on all monsters draws the hero and the hit effect over each monster in
			// turn; the -1 entry only advances the effect.
			case 13:
			{

				for (loopIndex = 0;
					 loopIndex < drawOrder.length;
					 loopIndex++)
				{
					switch (drawOrder[loopIndex])
					{
						case -1:

							killSlap.nextFrame();

							break;
						default:

							int spriteX = monsterSprites[drawOrder[loopIndex]].posX;
							int spriteY = monsterSprites[drawOrder[loopIndex]].posY;

							graphics.drawImage(shadowImage, spriteX, spriteY, 33);
							monsterSprites[drawOrder[loopIndex]].paintAnchored(graphics, 33);
							killSlap.posX = spriteX;
							killSlap.posY = spriteY;
							graphics.drawImage(shadowImage, spriteX + 3, spriteY + 2, 36);
							heroBattleSprite.posX = spriteX;
							heroBattleSprite.posY = spriteY;
							heroBattleSprite.paintAnchored(graphics, 36);
							killSlap.paintAnchored(graphics, 36);

							break;
					}
				}

				break;
			}

			case 14:
			{

				for (loopIndex = 0;
					 loopIndex < drawOrder.length;
					 loopIndex++)
				{
					switch (drawOrder[loopIndex])
					{
						case -1:

							graphics.drawImage(shadowImage, heroBattleSprite.posX + 3, heroBattleSprite.posY + 2, 36);
							heroBattleSprite.paintAnchored(graphics, 36);

							break;
						default:

							if (drawOrder[loopIndex] == lastTarget)
							{
								graphics.drawImage(shadowImage, monsterSprites[lastTarget].posX, monsterSprites[lastTarget].posY, 33);
								monsterSprites[drawOrder[loopIndex]].paintAnchored(graphics, 33);
								killSlap.paintAnchored(graphics, 36);
								killSlap.nextFrame();

								break;
							}

							monsterSprites[drawOrder[loopIndex]].posX = ((StatBlock) monsterStats.elementAt(drawOrder[loopIndex])).homeX;
							monsterSprites[drawOrder[loopIndex]].posY = ((StatBlock) monsterStats.elementAt(drawOrder[loopIndex])).homeY;

							graphics.drawImage(shadowImage, monsterSprites[drawOrder[loopIndex]].posX, monsterSprites[drawOrder[loopIndex]].posY, 33);
							monsterSprites[drawOrder[loopIndex]].paintAnchored(graphics, 33);

							break;
					}
				}

				break;
			}

			case 15:
			{

				for (loopIndex = 0;
					 loopIndex < drawOrder.length;
					 loopIndex++)
				{
					switch (drawOrder[loopIndex])
					{
						case -1:

							graphics.drawImage(shadowImage, heroBattleSprite.posX + 3, heroBattleSprite.posY + 2, 36);
							heroBattleSprite.paintAnchored(graphics, 36);

							break;
						default:

							if (drawOrder[loopIndex] == lastTarget)
							{
								graphics.drawImage(shadowImage, monsterSprites[lastTarget].posX, monsterSprites[lastTarget].posY, 33);
								monsterSprites[drawOrder[loopIndex]].paintAnchored(graphics, 33);
								killSlap.paintAnchored(graphics, 36);
								killSlap.nextFrame();

								break;
							}

							monsterSprites[drawOrder[loopIndex]].posX = ((StatBlock) monsterStats.elementAt(drawOrder[loopIndex])).homeX;
							monsterSprites[drawOrder[loopIndex]].posY = ((StatBlock) monsterStats.elementAt(drawOrder[loopIndex])).homeY;

							graphics.drawImage(shadowImage, monsterSprites[drawOrder[loopIndex]].posX, monsterSprites[drawOrder[loopIndex]].posY, 33);
							monsterSprites[drawOrder[loopIndex]].paintAnchored(graphics, 33);

							break;
					}
				}

				break;
			}

			case 16:
			{

				for (loopIndex = 0;
					 loopIndex < drawOrder.length;
					 loopIndex++)
				{
					switch (drawOrder[loopIndex])
					{
						case -1:

							graphics.drawImage(shadowImage, heroBattleSprite.posX + 3, heroBattleSprite.posY + 2, 36);
							heroBattleSprite.paintAnchored(graphics, 36);

							break;
						default:

							monsterSprites[drawOrder[loopIndex]].posX = ((StatBlock) monsterStats.elementAt(drawOrder[loopIndex])).homeX;
							monsterSprites[drawOrder[loopIndex]].posY = ((StatBlock) monsterStats.elementAt(drawOrder[loopIndex])).homeY;

							graphics.drawImage(shadowImage, monsterSprites[drawOrder[loopIndex]].posX, monsterSprites[drawOrder[loopIndex]].posY, 33);
							monsterSprites[drawOrder[loopIndex]].paintAnchored(graphics, 33);

							break;
					}
				}

				break;
			}

			case 18:
			{

				for (loopIndex = 0;
					 loopIndex < drawOrder.length;
					 loopIndex++)
				{
					switch (drawOrder[loopIndex])
					{
						case -1:

							graphics.drawImage(shadowImage, heroBattleSprite.posX + 3, heroBattleSprite.posY + 2, 36);
							heroBattleSprite.paintAnchored(graphics, 36);

							break;
						default:

							if (((StatBlock) monsterStats.elementAt(drawOrder[loopIndex])).hp > 0)
							{
								monsterSprites[drawOrder[loopIndex]].posX = ((StatBlock) monsterStats.elementAt(drawOrder[loopIndex])).homeX;
								monsterSprites[drawOrder[loopIndex]].posY = ((StatBlock) monsterStats.elementAt(drawOrder[loopIndex])).homeY;

								graphics.drawImage(shadowImage, monsterSprites[drawOrder[loopIndex]].posX, monsterSprites[drawOrder[loopIndex]].posY, 33);
								monsterSprites[drawOrder[loopIndex]].paintAnchored(graphics, 33);
							}

							break;
					}
				}

				for (loopIndex = 0;
					 loopIndex < effects.size();
					 loopIndex++)
				{
					currentEffect = (AnimatedSprite) effects.elementAt(loopIndex);
					currentEffect.paintAnchored(graphics, 36);
					currentEffect.nextFrame();
				}

				break;
			}

			case 19:
			{

				for (loopIndex = 0;
					 loopIndex < drawOrder.length;
					 loopIndex++)
				{
					switch (drawOrder[loopIndex])
					{
						case -1:

							graphics.drawImage(shadowImage, heroBattleSprite.posX + 3, heroBattleSprite.posY + 2, 36);
							heroBattleSprite.paintAnchored(graphics, 36);

							break;
						default:

							if (((StatBlock) monsterStats.elementAt(drawOrder[loopIndex])).hp > 0)
							{
								graphics.drawImage(shadowImage, monsterSprites[drawOrder[loopIndex]].posX, monsterSprites[drawOrder[loopIndex]].posY, 33);
								monsterSprites[drawOrder[loopIndex]].paintAnchored(graphics, 33);
							}

							break;
					}
				}

				for (loopIndex = 0;
					 loopIndex < effects.size();
					 loopIndex++)
				{
					currentEffect = (AnimatedSprite) effects.elementAt(loopIndex);
					currentEffect.paintAnchored(graphics, 36);
					currentEffect.nextFrame();
				}

				break;
			}

			case 20:
			case 21:
			{

				for (loopIndex = 0;
					 loopIndex < drawOrder.length;
					 loopIndex++)
				{
					switch (drawOrder[loopIndex])
					{
						case -1:

							graphics.drawImage(shadowImage, heroBattleSprite.posX + 3, heroBattleSprite.posY + 2, 36);
							heroBattleSprite.paintAnchored(graphics, 36);

							break;
						default:

							if (((StatBlock) monsterStats.elementAt(drawOrder[loopIndex])).hp > 0)
							{
								monsterSprites[drawOrder[loopIndex]].posX = ((StatBlock) monsterStats.elementAt(drawOrder[loopIndex])).homeX;
								monsterSprites[drawOrder[loopIndex]].posY = ((StatBlock) monsterStats.elementAt(drawOrder[loopIndex])).homeY;

								graphics.drawImage(shadowImage, monsterSprites[drawOrder[loopIndex]].posX, monsterSprites[drawOrder[loopIndex]].posY, 33);
								monsterSprites[drawOrder[loopIndex]].paintAnchored(graphics, 33);
							}

							break;
					}
				}

				for (loopIndex = 0;
					 loopIndex < effects.size();
					 loopIndex++)
				{
					currentEffect = (AnimatedSprite) effects.elementAt(loopIndex);
					currentEffect.paintAnchored(graphics, 36);
					currentEffect.nextFrame();
				}

				break;
			}

			case 23:
			case 24:
			{

				for (loopIndex = 0;
					 loopIndex < drawOrder.length;
					 loopIndex++)
				{
					switch (drawOrder[loopIndex])
					{
						case -1:

							graphics.drawImage(shadowImage, heroBattleSprite.posX + 3, heroBattleSprite.posY + 2, 36);
							heroBattleSprite.paintAnchored(graphics, 36);

							break;
						default:

							monsterSprites[drawOrder[loopIndex]].posX = ((StatBlock) monsterStats.elementAt(drawOrder[loopIndex])).homeX;
							monsterSprites[drawOrder[loopIndex]].posY = ((StatBlock) monsterStats.elementAt(drawOrder[loopIndex])).homeY;

							graphics.drawImage(shadowImage, monsterSprites[drawOrder[loopIndex]].posX, monsterSprites[drawOrder[loopIndex]].posY, 33);
							monsterSprites[drawOrder[loopIndex]].paintAnchored(graphics, 33);

							break;
					}
				}

				break;
			}

			case 25:
			{

				for (loopIndex = 0;
					 loopIndex < drawOrder.length;
					 loopIndex++)
				{
					switch (drawOrder[loopIndex])
					{
						case -1:

							graphics.drawImage(shadowImage, heroBattleSprite.posX + 3, heroBattleSprite.posY + 2, 36);
							heroBattleSprite.paintAnchored(graphics, 36);

							break;
						default:

							if (drawOrder[loopIndex] == lastTarget)
							{
								graphics.drawImage(shadowImage, monsterSprites[lastTarget].posX, monsterSprites[lastTarget].posY, 33);
								monsterSprites[drawOrder[loopIndex]].paintAnchored(graphics, 33);
								killSlap.paintAnchored(graphics, 36);
								killSlap.nextFrame();

								break;
							}

							monsterSprites[drawOrder[loopIndex]].posX = ((StatBlock) monsterStats.elementAt(drawOrder[loopIndex])).homeX;
							monsterSprites[drawOrder[loopIndex]].posY = ((StatBlock) monsterStats.elementAt(drawOrder[loopIndex])).homeY;

							graphics.drawImage(shadowImage, monsterSprites[drawOrder[loopIndex]].posX, monsterSprites[drawOrder[loopIndex]].posY, 33);
							monsterSprites[drawOrder[loopIndex]].paintAnchored(graphics, 33);

							break;
					}
				}

				break;
			}

			case 26:
			{

				for (loopIndex = 0;
					 loopIndex < drawOrder.length;
					 loopIndex++)
				{
					switch (drawOrder[loopIndex])
					{
						case -1:

							graphics.drawImage(shadowImage, heroBattleSprite.posX + 3, heroBattleSprite.posY + 2, 36);
							heroBattleSprite.paintAnchored(graphics, 36);

							break;
						default:

							if (((StatBlock) monsterStats.elementAt(drawOrder[loopIndex])).hp > 0)
							{
								monsterSprites[drawOrder[loopIndex]].posX = ((StatBlock) monsterStats.elementAt(drawOrder[loopIndex])).homeX;
								monsterSprites[drawOrder[loopIndex]].posY = ((StatBlock) monsterStats.elementAt(drawOrder[loopIndex])).homeY;

								graphics.drawImage(shadowImage, monsterSprites[drawOrder[loopIndex]].posX, monsterSprites[drawOrder[loopIndex]].posY, 33);
								monsterSprites[drawOrder[loopIndex]].paintAnchored(graphics, 33);
							}

							break;
					}
				}

				for (loopIndex = 0;
					 loopIndex < effects.size();
					 loopIndex++)
				{
					currentEffect = (AnimatedSprite) effects.elementAt(loopIndex);
					currentEffect.paintAnchored(graphics, 36);
					currentEffect.nextFrame();
				}

				break;
			}
		default:
			break;
		}
	}

    /**
     * Banner shown at the end of a battle. introTicks is counted only while the battle was lost:
     * with flag set, only while it is below 10.
     */
    private void showMessage(boolean flag) {
        this.dialogWidth = screenWidth;
        this.dialogX = 0;
        this.dialogY = 80;
        String s;
        if (flag) {
            if (this.introTicks < 10) {
                if (this.battleWon) {
                    s = "";
                } else {
                    this.introTicks++;
                    s = "";
                }
            } else {
                s = "";
            }
        } else if (this.battleWon) {
            s = "";
        } else {
            this.introTicks++;
            s = "";
        }
        drawBanner(s);
    }

    /**
     * Battle card strip: plain cards during target choice, the reshuffle slide in state 16, the
     * hand slide in state 97, and the normal strip otherwise.
     */
    private void drawMenuRow() {
        switch (battleState) {
            case 4:
                drawCardSlotPlain(68, 284, 0, selectedCard, false);
                drawCardSlotPlain(103, 284, 1, selectedCard, false);
                drawCardSlotPlain(138, 284, 2, selectedCard, false);
                drawCardSlotPlain(173, 284, 3, selectedCard, false);
                drawCardSlotPlain(208, 284, 4, selectedCard, false);
                break;

            case 16:
                if (cardSprite == null) {
                    int baseX = handSlideX;
                    drawCardSlotText(baseX, 284, 0, selectedCard);
                    drawCardSlotText(baseX + 35, 284, 1, selectedCard);
                    drawCardSlotText(baseX + 70, 284, 2, selectedCard);
                    drawCardSlotText(baseX + 105, 284, 3, selectedCard);
                    drawCardSlotText(baseX + 140, 284, 4, selectedCard);
                } else {
                    if (cursorPos != 0) {
                        drawCardSlotText(68, 284, 0, selectedCard);
                    }
                    if (cursorPos != 1) {
                        drawCardSlotText(103, 284, 1, selectedCard);
                    }
                    if (cursorPos != 2) {
                        drawCardSlotText(138, 284, 2, selectedCard);
                    }
                    if (cursorPos != 3) {
                        drawCardSlotText(173, 284, 3, selectedCard);
                    }
                    if (cursorPos != 4) {
                        drawCardSlotText(208, 284, 4, selectedCard);
                    }
                }
                break;

            case 97:
                drawMenuSlide();
                break;

            default:
                drawCardSlotText(68, 284, 0, selectedCard);
                drawCardSlotText(103, 284, 1, selectedCard);
                drawCardSlotText(138, 284, 2, selectedCard);
                drawCardSlotText(173, 284, 3, selectedCard);
                drawCardSlotText(208, 284, 4, selectedCard);
                break;
        }
    }

    /**
     * One slide step: the card after cursorPos moves into cursorPos, and cursorPos moves on. When
     * it reaches the last slot a new card is drawn there. Example with five cards and cursorPos 1:
     * three calls shift cards 2, 3 and 4 down and deal a new card into slot 4.
     */
    private void advanceMenu() {
        loopIndex = 0;
        while (loopIndex < cardCount - 1) {
            if (loopIndex == cursorPos) {
                hand[loopIndex] = hand[loopIndex + 1];
            }
            loopIndex++;
        }

        timer = 0;
        cursorPos++;
        if (cursorPos == cardCount - 1) {
            hand[cursorPos] = randomCard();
        }
    }

    /**
     * The card just after cursorPos slides left by timer pixels; at the last slot the new card
     * slides in from the right edge without its caption. The second switch draws the cards that
     * stay still.
     */
    private void drawMenuSlide() {
        switch (cursorPos) {
            case 0:
                if (cursorPos == cardCount - 1) {
                    drawCardSlot(103 - timer, 284, 0, selectedCard);
                } else {
                    drawCardSlotText(103 - timer, 284, 1, selectedCard);
                }
                break;

            case 1:
                if (cursorPos == cardCount - 1) {
                    drawCardSlot(138 - timer, 284, 1, selectedCard);
                } else {
                    drawCardSlotText(138 - timer, 284, 2, selectedCard);
                }
                break;

            case 2:
                if (cursorPos == cardCount - 1) {
                    drawCardSlot(173 - timer, 284, 2, selectedCard);
                } else {
                    drawCardSlotText(173 - timer, 284, 3, selectedCard);
                }
                break;

            case 3:
                if (cursorPos == cardCount - 1) {
                    drawCardSlot(208 - timer, 284, 3, selectedCard);
                } else {
                    drawCardSlotText(208 - timer, 284, 4, selectedCard);
                }
                break;

            case 4:
                if (cursorPos == cardCount - 1) {
                    drawCardSlot(240 - timer, 284, 4, selectedCard);
                }
                break;
        }
        switch (cursorPos) {
            case 0:
                drawCardSlotText(138, 284, 2, selectedCard);
                drawCardSlotText(173, 284, 3, selectedCard);
                drawCardSlotText(208, 284, 4, selectedCard);
                break;

            case 1:
                drawCardSlotText(68, 284, 0, selectedCard);
                drawCardSlotText(173, 284, 3, selectedCard);
                drawCardSlotText(208, 284, 4, selectedCard);
                break;

            case 2:
                drawCardSlotText(68, 284, 0, selectedCard);
                drawCardSlotText(103, 284, 1, selectedCard);
                drawCardSlotText(208, 284, 4, selectedCard);
                break;

            case 3:
                drawCardSlotText(68, 284, 0, selectedCard);
                drawCardSlotText(103, 284, 1, selectedCard);
                drawCardSlotText(138, 284, 2, selectedCard);
                break;

            case 4:
                drawCardSlotText(68, 284, 0, selectedCard);
                drawCardSlotText(103, 284, 1, selectedCard);
                drawCardSlotText(138, 284, 2, selectedCard);
                drawCardSlotText(173, 284, 3, selectedCard);
                break;

            default:
                drawCardSlotText(68, 284, 0, selectedCard);
                drawCardSlotText(103, 284, 1, selectedCard);
                drawCardSlotText(138, 284, 2, selectedCard);
                drawCardSlotText(173, 284, 3, selectedCard);
                drawCardSlotText(208, 284, 4, selectedCard);
                break;
        }
    }

    /**
     * Ends a battle. The result is 1 for a win, -1 for a loss and 0 for a flight. Defence always
     * resets first, and pendingAction picks where play resumes.
     */
    private void startBattle(int result) {
        drawOrder = new byte[enemyCount + 1];
        hero.defense = 0;
        switch (pendingAction) {
            case 1:
                // units sharing the active unit's tile go back to their start tiles
                for (byte b = 0; b < enemyCount; b++) {
                    if (activeEntity != b && enemyCol[activeEntity] == enemyCol[b] && enemyRow[activeEntity] == enemyRow[b]) {
                        enemyCol[b] = transmitters.tileXs[b];
                        enemyRow[b] = transmitters.tileYs[b];
                        enemyStatus[b] = -1;
                    }
                }
                enemyCol[activeEntity] = transmitters.tileXs[activeEntity];
                enemyRow[activeEntity] = transmitters.tileYs[activeEntity];
                if (result != -1) {
                    gameState = 7;
                    mode = 5;
                    beginTransition();
                    fadeTarget = 4;
                    enemyStatus[activeEntity] = -1;
                    moveQueued = true;
                } else {
                    // A loss on the field stops in state 98 with the defeat piece; the next key
                    // press returns to the title through keyPressed.
                    battleState = 98;
                    if (musicOn) {
                        releasePlayer();
                        playMusic(false, 3);
                    }
                }
                break;

            case 2:
                moveQueued = true;
                if (result == -1) {
                    battleState = 98;
                    if (musicOn) {
                        releasePlayer();
                        playMusic(false, 3);
                    }
                } else {
                    mode = 5;
                    gameState = 7;
                    fadeTarget = 4;
                    fieldState = transmitters.resumeAction;
                }
                blockHeight = 0;
                blockWidth = 0;
                fadeOut = true;
                break;

            case 3:
                // A battle from the script never ends the game: a loss leaves 1 hp. The script
                // then continues at spawnRow after a loss or at spawnCol otherwise, through a fade
                // with battleStarted set.
                byte position;
                if (result == -1) {
                    hero.hp = 1;
                    position = scriptRunner.spawnRow;
                } else {
                    position = scriptRunner.spawnCol;
                }
                ScriptRunner.state = 1;
                gameState = 7;
                mode = 5;
                blockHeight = 0;
                blockWidth = 0;
                fadeOut = true;
                fadeTarget = 0;
                battleStarted = true;
                scriptRunner.seekToPosition(position);
                break;
        }
        System.gc();
    }

    /**
     * Starts the camera toward whoever acts next. With no monster left, it heads for the hero.
     */
    private void centerOnTarget() {
        advanceQueue();
        if (activeSlot < 0) {
            boardTargetX = 94 - hero.spriteX;
            boardTargetY = 162 - hero.spriteY;
            anchorX = boardX - boardTargetX;
            anchorY = boardY - boardTargetY;
            // The gap is pushed 8 further from zero before the shift, so the step is never 0.
            // Example: a gap of 3 becomes 11 and gives 1; a gap of -3 becomes -11 and gives -2, as
            // the shift rounds down.
            if (anchorX < 0) {
                anchorX -= 8;
            } else {
                anchorX += 8;
            }
            if (anchorY < 0) {
                anchorY -= 8;
            } else {
                anchorY += 8;
            }
            blockWidth = anchorX >> 3;
            blockHeight = anchorY >> 3;
            focusIndex = -1;
            actionType = -1;
            fieldState = 9;
        } else {
            // A monster is framed at (98, 167) minus its offset; no padding is added here, so a
            // gap below 8 pixels gives a step of 0 or -1.
            boardTargetX = 98 - enemyOffX[activeSlot];
            boardTargetY = 167 - enemyOffY[activeSlot];
            anchorX = boardX - boardTargetX;
            anchorY = boardY - boardTargetY;
            blockWidth = anchorX >> 3;
            blockHeight = anchorY >> 3;
            focusIndex = activeSlot;
            actionType = -1;
            fieldState = 9;
        }
        heroSprite.posX = boardX + hero.spriteX;
        heroSprite.posY = boardY + hero.spriteY;
        loopIndex = 0;
        while (loopIndex < enemyCount) {
            enemySprites[loopIndex].posX = boardX + enemyOffX[loopIndex];
            enemySprites[loopIndex].posY = boardY + enemyOffY[loopIndex];
            loopIndex++;
        }
    }

    /**
     * Frame of the dungeon field: backdrop, floor, special tiles, sprites in sorted order, HUD,
     * state overlay, card strip and icons.
     */
    private void drawField(Graphics g) {
        clearScreen(0);
        g.drawImage(backgroundImage, screenWidth >> 1, screenHeight >> 1, 3);
        map.drawBricks(g);
        transmitters.render(g);
        sortMapDrawOrder();
        drawMapSprites();
        drawStats();
        drawOverlay();
        drawBottomBar();
        drawStatusBar();
    }

    /**
     * Map backdrop for script scenes. Until actionCount is 2, only black is drawn, and the hero
     * appears only while the script has the map active.
     */
    private void drawMap(Graphics g) {
        if (actionCount == 2) {
            clearScreen(0);
            g.drawImage(backgroundImage, screenWidth >> 1, screenHeight >> 1, 3);
            if (map != null) {
                map.drawBricks(g);
            }
            if (transmitters != null) {
                transmitters.render(g);
            }
            sortMapDrawOrder();
            // -1 in the draw order stands for the player
            loopIndex = 0;
            while (loopIndex < drawOrder.length) {
                if (drawOrder[loopIndex] == -1) {
                    if (ScriptRunner.mapActive) {
                        this.graphics.drawImage(shadowImage, heroSprite.posX + 12, heroSprite.posY + 2, 36);
                        heroSprite.draw(this.graphics);
                    }

                } else if (enemyStatus[drawOrder[loopIndex]] >= 0) {
                    this.graphics.drawImage(shadowImage, enemySprites[drawOrder[loopIndex]].posX + 8, enemySprites[drawOrder[loopIndex]].posY - 3, 36);
                    enemySprites[drawOrder[loopIndex]].drawAbove(this.graphics);
                    enemySprites[drawOrder[loopIndex]].nextFrame();
                }
                loopIndex++;
            }

            drawStats();
            drawOverlay();
            drawBottomBar();
            drawStatusBar();
            return;
        } else {
            clearScreen(0);
            return;
        }
    }

    /**
     * Battle frame: floor, sprites, HUD, the bottom edge, the overlay for the battle state, and
     * the card strip.
     */
    private void drawBattleScreen(Graphics g) {
        clearScreen(0);
        g.drawImage(backgroundImage, screenWidth >> 1, screenHeight >> 1, 3);
        drawBattleGrid();
        drawBattleScene();
        drawStats();
        this.graphics.drawImage(edgeImage, 0, screenHeight, 36);
        switch (battleState) {
            case 16:
                if (cardSprite != null) {
                    cardSprite.paintAnchored(this.graphics, 17);
                }
                break;

            case 18:
                ((DamagePopup) damageTexts.elementAt(0)).draw(this.graphics);
                break;

            case 19:
                loopIndex = 0;
                while (loopIndex < damageTexts.size()) {
                    ((DamagePopup) damageTexts.elementAt(loopIndex)).draw(this.graphics);
                    loopIndex++;
                }
                break;

            case 20:
                ((DamagePopup) damageTexts.elementAt(0)).draw(this.graphics);
                break;

            case 21:
                ((DamagePopup) damageTexts.elementAt(0)).draw(this.graphics);
                break;

            case 23:
                dialogWidth = screenWidth;
                dialogX = 0;
                dialogY = 80;
                drawBanner("");
                break;

            case 24:
                loopIndex = 0;
                while (loopIndex < damageTexts.size()) {
                    ((DamagePopup) damageTexts.elementAt(loopIndex)).draw(this.graphics);
                    loopIndex++;
                }
                break;

            case 26:
                loopIndex = 0;
                while (loopIndex < damageTexts.size()) {
                    ((DamagePopup) damageTexts.elementAt(loopIndex)).draw(this.graphics);
                    loopIndex++;
                }
                break;

            case 98:
                showMessage(true);
                break;

            case 99:
                showMessage(false);
                break;
        }
        drawMenuRow();
        drawStatusBar();
    }

    /**
     * The buffer's Graphics is fetched once and kept. Each state draws into the buffer, which is
     * then copied, centred, onto the real canvas.
     */
    protected final void paint(Graphics g) {
        if (this.graphics == null) {
            this.graphics = backBuffer.getGraphics();
        }
        switch (gameState) {
            case 0:
                switch (scriptRunner.lastCommand) {
                    case 4:
                        drawMap(this.graphics);
                        scriptRunner.render(this.graphics);
                        break;

                    case 5:
                        drawBattleScreen(this.graphics);
                        break;

                    default:
                        scriptRunner.render(this.graphics);
                        break;
                }
                g.setColor(0);
                g.fillRect(0, 0, canvasWidth, canvasHeight);
                g.drawImage(backBuffer, canvasWidth >> 1, canvasHeight >> 1, 3);
                return;

            case 1:
                this.graphics.setColor(0, 0, 0);
                this.graphics.fillRect(0, 0, canvasWidth, canvasHeight);
                this.graphics.drawImage(backgroundImage, canvasWidth >> 1, canvasHeight >> 1, 3);
                this.graphics.setColor(255, 255, 0);
                this.graphics.drawString("", canvasWidth / 2 - 25, canvasHeight / 2 - 15, 20);
                break;

            case 2:
                drawMenuScene();
                break;

            case 3:
                // the floor is loaded a piece per frame while a progress bar is shown
                this.graphics.setColor(0);
                this.graphics.fillRect(0, 0, screenWidth, screenHeight);
                switch (loadStep) {
                    case 1:
                        backgroundImage = loadImage("/town.png");
                        map = null;
                        map = new BrickMap();
                        transmitters = null;
                        transmitters = new TransmitLayer();
                        dataStream = null;
                        // Floor files are named by the level number, for example /floor1.txt.
                        dataStream = getClass().getResourceAsStream((new StringBuffer("/floor")).append(String.valueOf(level)).append(".txt").toString());
                        try {
                            mapBytesLeft = dataStream.available();
                            if (mapBytesLeft <= 0) {
                                mapBytesLeft = 100;
                            }
                            // Header bytes: columns, rows, tile width, tile height, base offset,
                            // then two bytes that are read and discarded.
                            map.cols = readByte(dataStream);
                            map.rows = readByte(dataStream);
                            map.grid = null;
                            map.grid = new byte[map.rows][map.cols];
                            BrickMap.tileWidth = readByte(dataStream);
                            BrickMap.tileHeight = readByte(dataStream);
                            BrickMap.baseOffset = readByte(dataStream);
                            loopIndex = readByte(dataStream);
                            loopIndex = readByte(dataStream);
                            loadStep = 2;
                            loadProgress = 6;
                            loopIndex = 0;
                            candidateCount = 0;
                            // Half-tile sizes drive the slot layout and the map-view tile
                            // arithmetic.
                            cellWidth = (byte) (BrickMap.tileWidth >> 1);
                            cellHeight = (byte) (BrickMap.tileHeight >> 1);
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                        break;

                    case 2:
                        loadProgress++;
                        // One grid byte per frame, in row-major order: loopIndex is the column and
                        // candidateCount the row.
                        map.grid[candidateCount][loopIndex] = readByte(dataStream);
                        if (++loopIndex >= map.cols) {
                            loopIndex = 0;
                            candidateCount++;
                            if (candidateCount >= map.rows) {
                                // Every walking direction gets the frame cycle 0, 1, 2, 1.
                                heroSprite.setSequence(new byte[]{0, 1, 2, 1}, (byte) 2);
                                heroSprite.setSequence(new byte[]{0, 1, 2, 1}, (byte) 4);
                                heroSprite.setSequence(new byte[]{0, 1, 2, 1}, (byte) 1);
                                heroSprite.setSequence(new byte[]{0, 1, 2, 1}, (byte) 3);
                                map.buildPositions();
                                // Of the two bytes read here, the second is kept as the number of
                                // tile records.
                                loopIndex = readByte(dataStream);
                                loopIndex = readByte(dataStream);
                                transmitters.types = new byte[loopIndex];
                                transmitters.xs = new byte[loopIndex];
                                transmitters.ys = new byte[loopIndex];
                                loopIndex = 0;
                                loadStep = 3;
                            }
                        }
                        break;

                    case 3:
                        loadProgress += 3;
                        // Each record is x, y and type; buildLayout then derives the layer's own
                        // tables, including tileXs and tileYs.
                        transmitters.xs[loopIndex] = readByte(dataStream);
                        transmitters.ys[loopIndex] = readByte(dataStream);
                        transmitters.types[loopIndex] = readByte(dataStream);
                        if (++loopIndex >= transmitters.types.length) {
                            enemyCount = 0;
                            transmitters.buildLayout();
                            loadStep = 4;
                            dataStream = null;
                        }
                        break;

                    // One map monster per spawn tile. All start at status -3 with their tile
                    // flagged, so advanceQueue brings each one onto the board the first time the
                    // queue reaches it.
                    case 4:
                        loadProgress = mapBytesLeft;
                        enemyCount = (byte) transmitters.tileXs.length;
                        enemyStatus = new byte[enemyCount];
                        dirMarks = new byte[enemyCount];
                        enemySprites = new FrameAnimation[enemyCount];
                        enemyCol = new byte[enemyCount];
                        enemyRow = new byte[enemyCount];
                        enemyOffX = new int[enemyCount];
                        enemyOffY = new int[enemyCount];
                        transmitters.flipped = new boolean[enemyCount];
                        for (byte b = 0; b < enemyCount; b++) {
                            transmitters.flipped[b] = true;
                            enemyStatus[b] = -3;
                            dirMarks[b] = -4;
                            enemySprites[b] = new FrameAnimation(enemyImage, 40, 40);
                        }

                        for (byte b = 0; b < enemyCount; b++) {
                            enemyCol[b] = transmitters.tileXs[b];
                            enemyRow[b] = transmitters.tileYs[b];
                        }

                        for (byte b = 0; b < enemyCount; b++) {
                            enemyOffX[b] = toScreenX(enemyCol[b], enemyRow[b]) + 2;
                            enemyOffY[b] = toScreenY(enemyCol[b], enemyRow[b]) - 23;
                        }

                        activeEntity = 0;
                        heroSprite.selectSequence((byte) 1);
                        heroSprite.resetFrame();
                        // Mode 3 swaps the backdrop at the peak of the fade, and fadeTarget 0 with
                        // lastCommand 4 makes the fade-in draw the map.
                        mode = 3;
                        gameState = 7;
                        battleStarted = false;
                        fadeOut = true;
                        blockHeight = 0;
                        blockWidth = 0;
                        fieldState = -1;
                        fadeTarget = 0;
                        scriptRunner.lastCommand = 4;
                        drawOrder = new byte[enemyCount + 1];
                        System.gc();
                        break;
                }
                // Example: 50 bytes of 200 read is 25 percent, so the two bars on the left and
                // right edges are 80 pixels tall on a 320-pixel screen.
                int percent = (loadProgress * 100) / mapBytesLeft;
                this.graphics.drawImage(backgroundImage, screenWidth >> 1, screenHeight >> 1, 3);
                this.graphics.setColor(0xffffff);
                this.graphics.fillRect(2, screenHeight - ((percent * screenHeight) / 100), 1, (percent * screenHeight) / 100);
                this.graphics.fillRect(screenWidth - 3, screenHeight - ((percent * screenHeight) / 100), 1, (percent * screenHeight) / 100);
                break;

            case 4:
                drawField(this.graphics);
                break;

            case 5:
                drawBattleScreen(this.graphics);
                break;

            case 6:
                drawMapView();
                break;

            case 7:
                renderFrame(this.graphics);
                break;
        }
        g.setColor(0);
        g.fillRect(0, 0, canvasWidth, canvasHeight);
        g.drawImage(backBuffer, canvasWidth >> 1, canvasHeight >> 1, 3);
    }

	private void runStateMachine() {
		switch (GameCanvas.battleState) {

		case 7: { // monster attacks the hero
			// Once the attack animation ends, the blow is resolved; until then the hero and the
			// monster animations advance.
			if (monsterSprites[current].isLastFrame()) {
				// attackType 4 with the hero alive becomes a counter blow: 5 damage through state
				// 25, which hits lastTarget.
				if (attackType == 4 && hero.hp > 0) {
					attackType = 1;
					heroBattleSprite.moving = true;
					heroBattleSprite.setAnimation(0);
					heroBattleSprite.resetFrame();
					monsterSprites[current].moving = true;
					monsterSprites[current].resetFrame();
					attackDamage = 5;
					monsterSprites[current].setAnimation(2);
					battleState = 25;
				} else {
					battleTimer = 4;
					monsterSprites[current].setAnimation(0);
					monsterSprites[current].resetFrame();
					if (hero.hp > 0) {
						placeHeroSprite();
					}
					// The monster snaps back to its home position, which StatBlock keeps in homeX
					// and homeY.
					monsterSprites[current].posX = ((StatBlock) monsterStats.elementAt(current)).homeX;
					monsterSprites[current].posY = ((StatBlock) monsterStats.elementAt(current)).homeY;
					// Defence absorbs damage. Example: defence 3 against 5 leaves 2, and defence 6
					// leaves 0.
					if (hero.defense > attackDamage) {
						attackDamage = 0;
					} else {
						attackDamage -= hero.defense;
					}
					hero.hp -= attackDamage;
					monsterSprites[current].setAnimation(0);
					monsterSprites[current].resetFrame();
					DamagePopup popup = new DamagePopup();
					// The first blow that brings hp to zero or below plays the hero's defeat
					// animation in state 9. hp is the value treated as current health here.
					if (hero.hp <= 0 && hero.hp > -attackDamage) {
						hero.hp = 0;
						heroBattleSprite.moving = false;
						heroBattleSprite.setAnimation(4);
						heroBattleSprite.resetFrame();
						battleState = 9;
						battleTimer = -1;
					} else {
						if (hero.hp < 0) {
							hero.hp = 0;
						}
						// State 24 waits for battleTimer (4 ticks) and then lets the next monster
						// act.
						battleState = 24;
					}
					// The damage number appears 10 pixels right of and 44 above the hero sprite.
					popup.show(attackDamage, heroBattleSprite.posX + 10, heroBattleSprite.posY - 44);
					damageTexts.addElement(popup);
				}
				sortMonsterDrawOrder();
				return;
			}
			if (hero.hp > 0 && !heroBattleSprite.isLastFrame()) {
				heroBattleSprite.nextFrame();
			}
			if (!monsterSprites[current].isLastFrame()) {
				monsterSprites[current].nextFrame();
			}
			return;
		}

		// When the defeat animation ends, advanceTarget either lets the next monster act or, after
		// the last one, ends the battle as lost because hp is 0.
		case 9: {
			if (heroBattleSprite.isLastFrame()) {
				rebuildMonsters();
				advanceTarget();
			} else {
				heroBattleSprite.nextFrame();
			}
			return;
		}

		// Single-target blows of kind 3 end in state 18, which also heals the hero by the damage
		// dealt.
		case 12: {
			if (heroBattleSprite.isLastFrame()) {
				if (attackType == 4) {
					attackType = 1;
					attackDamage = 5;
					heroBattleSprite.setAnimation(2);
					heroBattleSprite.resetFrame();
					heroBattleSprite.posX = hero.startX;
					heroBattleSprite.posY = hero.startY;
					monsterSprites[lastTarget].setAnimation(1);
					monsterSprites[lastTarget].resetFrame();
					battleState = 7;
					current = lastTarget;
					return;
				}
				battleTimer = 10;
				heroBattleSprite.setAnimation(0);
				heroBattleSprite.resetFrame();
				placeHeroSprite();
				monsterSprites[lastTarget].setAnimation(0);
				monsterSprites[lastTarget].resetFrame();
				((StatBlock) monsterStats.elementAt(lastTarget)).hp -= attackDamage;
				monsterSprites[lastTarget].setAnimation(0);
				monsterSprites[lastTarget].resetFrame();
				battleState = 18;
				DamagePopup popup = new DamagePopup();
				if (((StatBlock) monsterStats
						.elementAt(lastTarget)).hp <= 0) {
					// Kill reward: 1 plus half of (monster reward minus hero level), truncated
					// toward zero. Example: reward 9 and level 4 give 1+2 = 3. Reaching 30 calls
					// advanceLevel.
					hero.experience += (byte) (1 + (((StatBlock) monsterStats
									.elementAt(lastTarget)).reward - hero.level)
									/ 2);
					if (hero.experience >= 30) {
						advanceLevel();
					}
					AnimatedSprite deadSprite = new AnimatedSprite("monster_dead");
					deadSprite.posX = monsterSprites[lastTarget].posX;
					deadSprite.posY = monsterSprites[lastTarget].posY;
					deadSprite.moving = true;
					deadSprite.setAnimation(0);
					deadSprite.resetFrame();
					effects.addElement(deadSprite);
				} else {
					monsterSprites[lastTarget].posX = ((StatBlock) monsterStats.elementAt(lastTarget)).homeX;
					monsterSprites[lastTarget].posY = ((StatBlock) monsterStats.elementAt(lastTarget)).homeY;
				}
				popup.show(attackDamage, monsterSprites[lastTarget].posX,
						monsterSprites[lastTarget].posY - monsterOffsetY(((StatBlock) monsterStats.elementAt(lastTarget)).kind));
				damageTexts.addElement(popup);
				sortMonsterDrawOrder();
				return;
			}
			if (!monsterSprites[lastTarget].isLastFrame()) {
				monsterSprites[lastTarget].nextFrame();
			}
			if (!heroBattleSprite.isLastFrame()) {
				heroBattleSprite.nextFrame();
			}
			return;
		}

		case 13: { // attack hits every monster
			if (heroBattleSprite.isLastFrame()) {
				battleTimer = 10;
				heroBattleSprite.setAnimation(0);
				heroBattleSprite.resetFrame();
				placeHeroSprite();
				// Every monster takes the same damage, and each gets its own popup and, if it
				// dies, its own death effect.
				for (byte i = 0; i < monsterCount; i = (byte) (i + 1)) {
					monsterSprites[i].setAnimation(0);
					monsterSprites[i].resetFrame();
					((StatBlock) monsterStats.elementAt(i)).hp -= attackDamage;
					monsterSprites[i].setAnimation(0);
					monsterSprites[i].resetFrame();
					battleState = 19;
					DamagePopup popup = new DamagePopup();
					if (((StatBlock) monsterStats
							.elementAt(i)).hp <= 0) {
						hero.experience += (byte) (1 + (((StatBlock) monsterStats
										.elementAt(i)).reward - hero.level) / 2);
						if (hero.experience >= 30) {
							advanceLevel();
						}
						AnimatedSprite deadSprite = new AnimatedSprite("monster_dead");
						deadSprite.posX = monsterSprites[i].posX;
						deadSprite.posY = monsterSprites[i].posY;
						deadSprite.moving = true;
						deadSprite.setAnimation(0);
						deadSprite.resetFrame();
						effects.addElement(deadSprite);
					} else {
						monsterSprites[i].posX = ((StatBlock) monsterStats
								.elementAt(i)).homeX;
						monsterSprites[i].posY = ((StatBlock) monsterStats
								.elementAt(i)).homeY;
					}
					popup.show(attackDamage, monsterSprites[i].posX, monsterSprites[i].posY - monsterOffsetY(((StatBlock) monsterStats.elementAt(i)).kind));
					damageTexts.addElement(popup);
				}
				sortMonsterDrawOrder();
				return;
			}
			for (byte i = 0; i < monsterCount; i = (byte) (i + 1)) {
				if (!monsterSprites[i].isLastFrame()) {
					monsterSprites[i].nextFrame();
				}
			}
			if (!heroBattleSprite.isLastFrame()) {
				heroBattleSprite.nextFrame();
			}
			return;
		}

		// Kind 2 ends in state 20, which adds the damage dealt to the hero's defence.
		case 14: {
			if (heroBattleSprite.isLastFrame()) {
				if (attackType == 4) {
					attackType = 1;
					attackDamage = 5;
					heroBattleSprite.setAnimation(2);
					heroBattleSprite.resetFrame();
					heroBattleSprite.posX = hero.startX;
					heroBattleSprite.posY = hero.startY;
					monsterSprites[lastTarget].setAnimation(1);
					monsterSprites[lastTarget].resetFrame();
					battleState = 7;
					current = lastTarget;
				} else {
					battleTimer = 10;
					heroBattleSprite.setAnimation(0);
					heroBattleSprite.resetFrame();
					placeHeroSprite();
					monsterSprites[lastTarget].setAnimation(0);
					monsterSprites[lastTarget].resetFrame();
					((StatBlock) monsterStats.elementAt(lastTarget)).hp -= attackDamage;
					monsterSprites[lastTarget].setAnimation(0);
					monsterSprites[lastTarget].resetFrame();
					battleState = 20;
					DamagePopup popup = new DamagePopup();
					if (((StatBlock) monsterStats
							.elementAt(lastTarget)).hp <= 0) {
						hero.experience += (byte) (1 + (((StatBlock) monsterStats
										.elementAt(lastTarget)).reward - hero.level)
										/ 2);
						if (hero.experience >= 30) {
							advanceLevel();
						}
						AnimatedSprite deadSprite = new AnimatedSprite("monster_dead");
						deadSprite.posX = monsterSprites[lastTarget].posX;
						deadSprite.posY = monsterSprites[lastTarget].posY;
						deadSprite.moving = true;
						deadSprite.setAnimation(0);
						deadSprite.resetFrame();
						effects.addElement(deadSprite);
					} else {
						monsterSprites[lastTarget].posX = ((StatBlock) monsterStats.elementAt(lastTarget)).homeX;
						monsterSprites[lastTarget].posY = ((StatBlock) monsterStats.elementAt(lastTarget)).homeY;
					}
					popup.show(attackDamage, monsterSprites[lastTarget].posX,
							monsterSprites[lastTarget].posY - monsterOffsetY(((StatBlock) monsterStats.elementAt(lastTarget)).kind));
					damageTexts.addElement(popup);
				}
				sortMonsterDrawOrder();
				return;
			}
			if (!monsterSprites[lastTarget].isLastFrame()) {
				monsterSprites[lastTarget].nextFrame();
			}
			if (!heroBattleSprite.isLastFrame()) {
				heroBattleSprite.nextFrame();
			}
			return;
		}

		// Kind 1 ends in state 21, which has no side effect.
		case 15: {
			if (heroBattleSprite.isLastFrame()) {
				if (attackType == 4) {
					attackType = 1;
					attackDamage = 5;
					heroBattleSprite.setAnimation(2);
					heroBattleSprite.resetFrame();
					heroBattleSprite.posX = hero.startX;
					heroBattleSprite.posY = hero.startY;
					monsterSprites[lastTarget].setAnimation(1);
					monsterSprites[lastTarget].resetFrame();
					battleState = 7;
					current = lastTarget;
				} else {
					battleTimer = 10;
					heroBattleSprite.setAnimation(0);
					heroBattleSprite.resetFrame();
					placeHeroSprite();
					monsterSprites[lastTarget].setAnimation(0);
					monsterSprites[lastTarget].resetFrame();
					((StatBlock) monsterStats.elementAt(lastTarget)).hp -= attackDamage;
					monsterSprites[lastTarget].setAnimation(0);
					monsterSprites[lastTarget].resetFrame();
					battleState = 21;
					DamagePopup popup = new DamagePopup();
					if (((StatBlock) monsterStats
							.elementAt(lastTarget)).hp <= 0) {
						hero.experience += (byte) (1 + (((StatBlock) monsterStats
										.elementAt(lastTarget)).reward - hero.level)
										/ 2);
						if (hero.experience >= 30) {
							advanceLevel();
						}
						AnimatedSprite deadSprite = new AnimatedSprite("monster_dead");
						deadSprite.posX = monsterSprites[lastTarget].posX;
						deadSprite.posY = monsterSprites[lastTarget].posY;
						deadSprite.moving = true;
						deadSprite.setAnimation(0);
						deadSprite.resetFrame();
						effects.addElement(deadSprite);
					} else {
						monsterSprites[lastTarget].posX = ((StatBlock) monsterStats.elementAt(lastTarget)).homeX;
						monsterSprites[lastTarget].posY = ((StatBlock) monsterStats.elementAt(lastTarget)).homeY;
					}
					popup.show(attackDamage, monsterSprites[lastTarget].posX,
							monsterSprites[lastTarget].posY - monsterOffsetY(((StatBlock) monsterStats.elementAt(lastTarget)).kind));
					damageTexts.addElement(popup);
				}
				sortMonsterDrawOrder();
				return;
			}
			if (!monsterSprites[lastTarget].isLastFrame()) {
				monsterSprites[lastTarget].nextFrame();
			}
			if (!heroBattleSprite.isLastFrame()) {
				heroBattleSprite.nextFrame();
			}
			return;
		}

		// Reshuffle: the card animation plays, then the new hand slides in 4 pixels per tick from
		// the right edge (about 49 ticks on a 240-wide screen) before card choice.
		case 16: {
			if (cardSprite != null) {
				if (cardSprite.isLastFrame()) {
					cardSprite = null;
					handSlideX = screenWidth;
					dealHand(false);
				} else {
					cardSprite.nextFrame();
				}
			} else {
				handSlideX -= 4;
				if (handSlideX < 45) {
					battleState = 5;
					selectedCard = 0;
				}
			}
			return;
		}

		case 18: { // the dealt damage also heals the hero
			battleTimer = (byte) (battleTimer - 1);
			// battleTimer was set to 10 by the blow; the state also ends early once any death
			// effect has played through.
			if (battleTimer < 0) {
				hero.hp += attackDamage;
				if (hero.hp > hero.maxHp) {
					hero.hp = hero.maxHp;
				}
				effects.removeAllElements();
				rebuildMonsters();
				advanceTarget();
			} else {
				for (loopIndex = 0; loopIndex < effects.size(); loopIndex++) {
					currentEffect = (AnimatedSprite) effects.elementAt(loopIndex);
					if (currentEffect.isLastFrame()) {
						hero.hp += attackDamage;
						if (hero.hp > hero.maxHp) {
							hero.hp = hero.maxHp;
						}
						effects.removeAllElements();
						rebuildMonsters();
						advanceTarget();
						return;
					}
				}
			}
			return;
		}

		case 19: {
			battleTimer = (byte) (battleTimer - 1);
			if (battleTimer < 0) {
				effects.removeAllElements();
				rebuildMonsters();
				advanceTarget();
			} else {
				for (loopIndex = 0; loopIndex < effects.size(); loopIndex++) {
					currentEffect = (AnimatedSprite) effects.elementAt(loopIndex);
					if (currentEffect.isLastFrame()) {
						effects.removeAllElements();
						rebuildMonsters();
						advanceTarget();
						return;
					}
				}
			}
			return;
		}

		case 20: { // the dealt damage is added to the hero's defense
			battleTimer = (byte) (battleTimer - 1);
			if (battleTimer < 0) {
				hero.defense += attackDamage;
				effects.removeAllElements();
				rebuildMonsters();
				advanceTarget();
			} else {
				for (loopIndex = 0; loopIndex < effects.size(); loopIndex++) {
					currentEffect = (AnimatedSprite) effects.elementAt(loopIndex);
					if (currentEffect.isLastFrame()) {
						hero.defense += attackDamage;
						effects.removeAllElements();
						rebuildMonsters();
						advanceTarget();
						return;
					}
				}
			}
			return;
		}

		case 21: {
			battleTimer = (byte) (battleTimer - 1);
			if (battleTimer < 0) {
				effects.removeAllElements();
				rebuildMonsters();
				advanceTarget();
			} else {
				for (loopIndex = 0; loopIndex < effects.size(); loopIndex++) {
					currentEffect = (AnimatedSprite) effects.elementAt(loopIndex);
					if (currentEffect.isLastFrame()) {
						effects.removeAllElements();
						rebuildMonsters();
						advanceTarget();
						return;
					}
				}
			}
			return;
		}

		// Flight waits 10 ticks, then ends the battle with result 0, which returns to the field.
		case 23: {
			battleTimer = (byte) (battleTimer - 1);
			if (battleTimer < 0) {
				startBattle(0);
			}
			return;
		}

		case 24: {
			battleTimer = (byte) (battleTimer - 1);
			if (battleTimer < 0) {
				rebuildMonsters();
				advanceTarget();
			}
			return;
		}

		// Kind 0 and counter blows end in state 21, like kind 1.
		case 25: {
			if (heroBattleSprite.isLastFrame()) {
				battleTimer = 10;
				heroBattleSprite.setAnimation(0);
				heroBattleSprite.resetFrame();
				placeHeroSprite();
				monsterSprites[lastTarget].setAnimation(0);
				monsterSprites[lastTarget].resetFrame();
				((StatBlock) monsterStats.elementAt(lastTarget)).hp -= attackDamage;
				monsterSprites[lastTarget].setAnimation(0);
				monsterSprites[lastTarget].resetFrame();
				battleState = 21;
				DamagePopup popup = new DamagePopup();
				if (((StatBlock) monsterStats
						.elementAt(lastTarget)).hp <= 0) {
					hero.experience += (byte) (1 + (((StatBlock) monsterStats
									.elementAt(lastTarget)).reward - hero.level)
									/ 2);
					if (hero.experience >= 30) {
						advanceLevel();
					}
					AnimatedSprite deadSprite = new AnimatedSprite("monster_dead");
					deadSprite.posX = monsterSprites[lastTarget].posX;
					deadSprite.posY = monsterSprites[lastTarget].posY;
					deadSprite.moving = true;
					deadSprite.setAnimation(0);
					deadSprite.resetFrame();
					effects.addElement(deadSprite);
				} else {
					monsterSprites[lastTarget].posX = ((StatBlock) monsterStats.elementAt(lastTarget)).homeX;
					monsterSprites[lastTarget].posY = ((StatBlock) monsterStats.elementAt(lastTarget)).homeY;
				}
				popup.show(attackDamage, monsterSprites[lastTarget].posX,
						monsterSprites[lastTarget].posY - monsterOffsetY(((StatBlock) monsterStats.elementAt(lastTarget)).kind));
				damageTexts.addElement(popup);
				sortMonsterDrawOrder();
				return;
			}
			if (!monsterSprites[lastTarget].isLastFrame()) {
				monsterSprites[lastTarget].nextFrame();
			}
			if (!heroBattleSprite.isLastFrame()) {
				heroBattleSprite.nextFrame();
			}
			return;
		}

		case 26: {
			battleTimer = (byte) (battleTimer - 1);
			if (battleTimer < 0) {
				effects.removeAllElements();
				rebuildMonsters();
				advanceTarget();
			} else {
				for (loopIndex = 0; loopIndex < effects.size(); loopIndex++) {
					currentEffect = (AnimatedSprite) effects.elementAt(loopIndex);
					if (currentEffect.isLastFrame()) {
						effects.removeAllElements();
						rebuildMonsters();
						advanceTarget();
						return;
					}
				}
			}
			return;
		}

		case 97: {
			switch (afterState) {

			// Slide before the hero's blow: timer climbs 13 per tick to 26, then advanceMenu
			// shifts one card, until cursorPos reaches the last slot and the blow is set up.
			case 96: {
				if (timer >= 26) {
					advanceMenu();
				} else {
					timer += 13;
					if (timer > 26) {
						timer = 26;
					}
				}
				if (cursorPos >= cardCount - 1 || cursorPos < 0) {
					cardCount -= 1;
					roundStarting = true;
					// prefer the slot in the second column when it is occupied
					byte rowPos = targetSlot;
					if (targetSlot < 3 && slotFilled[targetSlot + 3]) {
						rowPos = (byte) (targetSlot + 3);
					}
					// The hero's strike spot is taken from the target slot: loopIndex is its row
					// plus 2 and candidateCount its column.
					loopIndex = (byte) (rowPos / 3 + 2);
					candidateCount = (byte) (rowPos % 3);
					byte slot = 0;
					// lastTarget ends as the number of filled slots before rowPos, which is
					// rowPos's index in monsterStats.
					for (byte i = 0; i < 6; i++) {
						if (i < rowPos) {
							if (slotFilled[i]) {
								slot++;
							}
						} else {
							lastTarget = slot;
						}
					}
					if (((playedCard >> 16) & 0xFF) != 5) {
						if (lastTarget < 0
								|| lastTarget >= monsterSprites.length) {
							lastTarget = (byte) (monsterSprites.length - 1);
						}
						anchorY = cellHeight * loopIndex;
						anchorX = cellWidth * loopIndex;
						anchorY += 112;
						anchorX += 70;
						anchorX -= cellWidth * candidateCount;
						anchorY += cellHeight * candidateCount;
						heroBattleSprite.moving = true;
						// The hero stands 9 right of and 5 above the strike anchor, and the hit
						// effect 22 left of and 16 above that point.
						hero.startX = anchorX + 9;
						hero.startY = anchorY - 5;
						heroBattleSprite.posX = hero.startX;
						heroBattleSprite.posY = hero.startY;
						monsterSprites[lastTarget].moving = true;
						monsterSprites[lastTarget].resetFrame();
						// The hero's attack against the target's defence picks the blow's
						// animations below.
						chooseAttackType(
								hero.attack,
								((StatBlock) monsterStats
										.elementAt(lastTarget)).defense);
						killSlap.posX = hero.startX - 22;
						killSlap.posY = hero.startY - 16;
					}
					switch ((playedCard >> 16) & 0xFF) {
					case 0: {
						battleState = 25;
						// The unsigned shift takes the top byte of playedCard as the damage. The
						// byte cast makes values from 128 upward negative.
						attackDamage = (byte) (playedCard >>> 24);
						break;
					}
					case 1: {
						battleState = 15;
						attackDamage = (byte) (playedCard >>> 24);
						attackDamage = (byte) (attackDamage << 1);
						break;
					}
					case 2: {
						battleState = 14;
						attackDamage = (byte) (playedCard >>> 24);
						break;
					}
					case 3: {
						battleState = 12;
						attackDamage = (byte) (playedCard >>> 24);
						break;
					}
					case 4: {
						battleState = 13;
						attackDamage = (byte) (playedCard >>> 24);
						attackType = 1;
						for (byte i = 0; i < monsterCount; i++) {
							monsterSprites[i].setAnimation(2);
							monsterSprites[i].resetFrame();
						}
						break;
					}
					case 5: {
						battleState = 23;
						battleTimer = 10;
						break;
					}
					}
					// Runs after the kind switch so the hit animations match attackType. Kind 5
					// skips it, as it skipped the clamp of lastTarget above.
					if (((playedCard >> 16) & 0xFF) != 5)
					switch (attackType) {
					case 1:
						killSlap.setAnimation(0);
						killSlap.resetFrame();
						heroBattleSprite.setAnimation(0);
						monsterSprites[lastTarget].setAnimation(2);
						break;
					case 2:
						killSlap.setAnimation(1);
						killSlap.resetFrame();
						heroBattleSprite.setAnimation(1);
						monsterSprites[lastTarget].setAnimation(2);
						break;
					case 3:
					case 4:
						killSlap.setAnimation(0);
						killSlap.resetFrame();
						heroBattleSprite.setAnimation(0);
						monsterSprites[lastTarget].setAnimation(2);
						break;
					}
					sortMonsterDrawOrder();
				}
				return;
			}

			// Slide after all monsters have acted: timer climbs 6 per tick. Once cursorPos leaves
			// the hand, defence resets and card choice starts with card 0.
			case 5: {
				if (timer >= 26) {
					advanceMenu();
				} else {
					timer += 6;
					if (timer > 26) {
						timer = 26;
					}
				}
				if (cursorPos >= cardCount || cursorPos < 0) {
					hero.defense = 0;
					battleState = 5;
					selectedCard = 0;
				}
				return;
			}
			}
			return;
		}

		case 99: {
			// Counts down to the end of the battle; battleWon picks the argument passed to
			// startBattle, 1 or -1.
			timer--;
			if (timer <= 0) {
				if (battleWon) {
					startBattle(1);
				} else {
					startBattle(-1);
				}
			}
			return;
		}
		}
	}

    /**
     * advanceState runs one tick of the field state machine chosen by fieldState. Each case
     * either moves a state forward or jumps fieldState to the next one, so a case that returns
     * without changing fieldState runs again on the next tick.
     */
    private void advanceState() {
        switch (fieldState) {
            case 3: {

                if (pathSteps > 0) {
                    if (animFrames <= 0) {
                        // pathSteps counts the path legs left to animate. Once it reaches zero,
                        // the move ends and setTileFlag and handleMove are called with -1, which
                        // stands for the hero.
                        pathSteps--;
                        if (pathSteps > 0) {
                            updateMove();
                        } else {
                            setTileFlag(-1);
                            handleMove(-1);
                        }
                        return;
                    }
                    boardX -= animDx[animDx.length - animFrames];
                    boardY -= animDy[animDy.length - animFrames];
                    CharacterInfo characterInfo = hero;
                    // spriteX and spriteY hold the hero's offset from the board origin. The board
                    // shifts by minus the step and the hero by plus the step, so on screen the
                    // hero stays put while the world scrolls under it.
                    characterInfo.spriteX += animDx[animDx.length - animFrames];
                    characterInfo = hero;
                    characterInfo.spriteY += animDy[animDy.length - animFrames];
                    // The hero sprite's frame only advances on the last three step frames of each leg of
                    // the move.
                    if (animFrames < 4) {
                        heroSprite.nextFrame();
                    }
                    animFrames--;

                    // The enemy sprites are drawn at the board origin plus each enemy's own offset,
                    // so they must be repositioned every time boardX or boardY changes.
                    loopIndex = 0;
                    while (loopIndex < enemyCount) {
                        FrameAnimation sprite = enemySprites[loopIndex];
                        sprite.posX = boardX + enemyOffX[loopIndex];
                        sprite.posY = boardY + enemyOffY[loopIndex];
                        loopIndex++;
                    }
                    // The hero sprite follows the hero, which is the board origin plus the
                    // hero's offset.
                    heroSprite.posX = boardX + hero.spriteX;
                    heroSprite.posY = boardY + hero.spriteY;

                }
                break;
            }
            case 4:

                if (pathSteps > 0) {
                    if (animFrames <= 0) {
                        pathSteps--;
                        if (pathSteps > 0) {
                            updateMonsterMove();
                            heroSprite.posX = boardX + hero.spriteX;
                            heroSprite.posY = boardY + hero.spriteY;

                            loopIndex = 0;
                            while (loopIndex < enemyCount) {
                                FrameAnimation sprite = enemySprites[loopIndex];
                                sprite.posX = boardX + enemyOffX[loopIndex];
                                sprite.posY = boardY + enemyOffY[loopIndex];
                                loopIndex++;
                            }
                        } else {
                            // At the end of a monster's walk its new tile is flagged, and
                            // handleMove passes the turn on through fieldState 16.
                            setTileFlag(activeSlot);
                            handleMove(activeSlot);
                        }
                        return;
                    }
                    boardX -= animDx[animDx.length - animFrames];
                    boardY -= animDy[animDy.length - animFrames];
                    // The board moves by minus the step and the monster's offset by plus it, so
                    // the monster stays fixed on screen while the map scrolls under it.
                    enemyOffX[activeSlot] += animDx[animDx.length - animFrames];
                    enemyOffY[activeSlot] += animDy[animDy.length - animFrames];

                    animFrames--;
                    heroSprite.posX = boardX + hero.spriteX;
                    heroSprite.posY = boardY + hero.spriteY;
                    loopIndex = 0;
                    while (loopIndex < enemyCount) {
                        FrameAnimation sprite = enemySprites[loopIndex];
                        sprite.posX = boardX + enemyOffX[loopIndex];
                        sprite.posY = boardY + enemyOffY[loopIndex];
                        loopIndex++;
                    }
                }
                break;
            // Case 9 scrolls the camera toward boardTargetX and boardTargetY through clampScroll
            // until arrived is set. actionType 2 is the hero's camera focus; any other value
            // focuses on the enemy in focusIndex.
            case 9:
                switch (actionType) {
                    case 2: {
                        clampScroll();
                        if (arrived) {
                            fieldState = 13;
                            // If the hand has fewer cards than handSize, replaceLastCard runs
                            // before cardCount is raised to handSize.
                            if (cardCount < handSize) {
                                replaceLastCard();
                            }
                            cardCount = handSize;
                            afterState = 2;
                            boardX = boardTargetX;
                            boardY = boardTargetY;
                        }
                        // 绘制世界单位
                        heroSprite.posX = boardX + hero.spriteX;
                        heroSprite.posY = boardY + hero.spriteY;

                        loopIndex = 0;
                        while (loopIndex < enemyCount) {
                            FrameAnimation sprite = enemySprites[loopIndex];
                            sprite.posX = boardX + enemyOffX[loopIndex];
                            sprite.posY = boardY + enemyOffY[loopIndex];
                            loopIndex++;
                        }
                        return;
                    }
                    default: {
                        // A local copy of focusIndex; -1 means the camera was heading for the
                        // hero.
                        byte mode = focusIndex;
                        clampScroll();
                        if (arrived) {
                            boardX = boardTargetX;
                            boardY = boardTargetY;
                            if (mode == -1) {
                                afterState = 2;
                                // Starting timer below 0 delays the first slide step. Example:
                                // cardCount 4 starts at -26 and takes 8 ticks of 7 to reach 26.
                                timer = -(5 - cardCount) * 26;
                                fieldState = 13;
                                if (cardCount < handSize) {
                                    replaceLastCard();
                                }
                                cardCount = handSize;
                                battleTimer = -1;
                            } else if (slotMoved) {
                                effect = new AnimatedSprite("specialeffect");
                                effect.setAnimation(0);
                                effect.resetFrame();
                                effect.posX = 96;
                                effect.posY = 167;
                                effect.moving = true;
                                fieldState = 14;
                            } else {
                                movesLeft--;
                                if (movesLeft <= 0) {
                                    // 为当前敌人随机生成1到5步的行走路线
                                    path = null;
                                    // A random walk of 1 to 5 steps. Monster path codes are 0 up,
                                    // 1 down, 2 left, 3 right, one less than the hero's.
                                    pathSteps = (byte) randomInt(5);
                                    pathSteps++;
                                    path = new byte[pathSteps];
                                    enemyOnStep = new boolean[pathSteps];
                                    byte col = 0;
                                    byte row = 0;
                                    byte[] moves = new byte[pathSteps + 1];
                                    // The walk starts from the monster's last direction, so its
                                    // first step cannot go straight back.
                                    moves[0] = dirMarks[activeSlot];

                                    for (byte step = 0; step < pathSteps; step++) {
                                        for (byte dir = 0; dir < 4; dir++) {
                                            openDirs[dir] = false;
                                        }
                                        if (step == 0) {
                                            col = enemyCol[activeSlot];
                                            row = enemyRow[activeSlot];
                                        } else {
                                            switch (path[step - 1]) {
                                                case 0:
                                                    row--;
                                                    break;
                                                case 1:
                                                    row++;
                                                    break;
                                                case 2:
                                                    col--;
                                                    break;
                                                case 3:
                                                    col++;
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                        // openDirs: 0上, 1下, 2左, 3右
                                        if (row > 0 && map.grid[row - 1][col] != 0 && map.grid[row - 1][col] != 9) {
                                            openDirs[0] = true;
                                        }
                                        if (row < map.rows - 1 && map.grid[row + 1][col] != 0 && map.grid[row + 1][col] != 9) {
                                            openDirs[1] = true;
                                        }
                                        if (col > 0 && map.grid[row][col - 1] != 0 && map.grid[row][col - 1] != 9) {
                                            openDirs[2] = true;
                                        }
                                        if (col < map.cols - 1 && map.grid[row][col + 1] != 0 && map.grid[row][col + 1] != 9) {
                                            openDirs[3] = true;
                                        }
                                        // 随机选一个可走方向，不走回头路
                                        switch (moves[step]) {
                                            // Any open direction except the way back is a
                                            // candidate, and one is picked at random; with no
                                            // candidate the monster turns back.
                                            case -4:
                                                candidateCount = 0;
                                                loopIndex = 0;
                                                while (loopIndex < 4) {
                                                    if (loopIndex != 2 && openDirs[loopIndex]) {
                                                        candidates[candidateCount] = loopIndex;
                                                        candidateCount++;
                                                    }
                                                    loopIndex++;
                                                }
                                                if (candidateCount > 0) {
                                                    loopIndex = (byte) randomInt(candidateCount);
                                                    stepDirection = candidates[loopIndex];
                                                    break;
                                                }
                                                stepDirection = 2;
                                                break;
                                            case -3:
                                                candidateCount = 0;
                                                loopIndex = 0;
                                                while (loopIndex < 4) {
                                                    if (loopIndex != 3 && openDirs[loopIndex]) {
                                                        candidates[candidateCount] = loopIndex;
                                                        candidateCount++;
                                                    }
                                                    loopIndex++;
                                                }
                                                if (candidateCount > 0) {
                                                    loopIndex = (byte) randomInt(candidateCount);
                                                    stepDirection = candidates[loopIndex];
                                                    break;
                                                }
                                                stepDirection = 3;
                                                break;
                                            case -2:
                                                candidateCount = 0;
                                                loopIndex = 0;
                                                while (loopIndex < 4) {
                                                    if (loopIndex != 0 && openDirs[loopIndex]) {
                                                        candidates[candidateCount] = loopIndex;
                                                        candidateCount++;
                                                    }
                                                    loopIndex++;
                                                }
                                                if (candidateCount > 0) {
                                                    loopIndex = (byte) randomInt(candidateCount);
                                                    stepDirection = candidates[loopIndex];
                                                    break;
                                                }
                                                stepDirection = 0;
                                                break;
                                            case -1:
                                                candidateCount = 0;
                                                loopIndex = 0;
                                                while (loopIndex < 4) {
                                                    if (loopIndex != 1 && openDirs[loopIndex]) {
                                                        candidates[candidateCount] = loopIndex;
                                                        candidateCount++;
                                                    }
                                                    loopIndex++;
                                                }
                                                if (candidateCount > 0) {
                                                    loopIndex = (byte) randomInt(candidateCount);
                                                    stepDirection = candidates[loopIndex];
                                                    break;
                                                }
                                                stepDirection = 1;
                                                break;
                                            // If moves[step] is not one of -1 to -4, stepDirection keeps
                                            // its value from before, so the first code read from
                                            // dirMarks needs to be in that range.
                                            default:
                                                break;
                                        }
                                        path[step] = stepDirection;
                                        switch (stepDirection) {
                                            case 0:
                                                moves[step + 1] = -1;
                                                break;
                                            case 1:
                                                moves[step + 1] = -2;
                                                break;
                                            case 2:
                                                moves[step + 1] = -3;
                                                break;
                                            case 3:
                                                moves[step + 1] = -4;
                                                break;
                                            default:
                                                break;
                                        }
                                    }

                                    // 沿路线行走，检查是否碰到主角
                                    col = enemyCol[activeSlot];
                                    row = enemyRow[activeSlot];
                                    candidateCount = 0;
                                    while (candidateCount < pathSteps) {
                                        enemyOnStep[candidateCount] = false;
                                        switch (path[candidateCount]) {
                                            case 0:
                                                row--;
                                                break;
                                            case 1:
                                                row++;
                                                break;
                                            case 2:
                                                col--;
                                                break;
                                            case 3:
                                                col++;
                                                break;
                                            default:
                                                break;
                                        }
                                        boolean reached = false;
                                        if (hero.mapColumn == col && row == hero.mapRow) {
                                            activeEntity = activeSlot;
                                            reached = true;
                                        }
                                        if (reached) {
                                            enemyOnStep[candidateCount] = true;
                                            break;
                                        }
                                        candidateCount++;
                                    }
                                    // The first leg starts at once, and movesLeft resets to 5 for
                                    // the next monster.
                                    updateMonsterMove();
                                    movesLeft = 5;
                                    fieldState = 4;
                                    // enemyOnStep.length minus pathSteps is 0 here, because both
                                    // were set from the same count. So an attack is only triggered
                                    // when the very first step reaches the hero.
                                    if (this.enemyOnStep[this.enemyOnStep.length - this.pathSteps]) {
                                        this.moveAction = 4;
                                        // actionChoice is a random number from 0 to 3, and it
                                        // picks cursorSprite animation 1 to 4. The sprite is drawn
                                        // 20 pixels right of the hero sprite and 45 pixels above it.
                                        actionChoice = (byte) randomInt(4);
                                        idleTicks = 0;
                                        cursorSprite.posX = heroSprite.posX + 20;
                                        cursorSprite.posY = heroSprite.posY - 45;

                                        switch (actionChoice) {
                                            case 0:
                                                cursorSprite.setAnimation(1);
                                                break;
                                            case 1:
                                                cursorSprite.setAnimation(2);
                                                break;
                                            case 2:
                                                cursorSprite.setAnimation(3);
                                                break;
                                            case 3:
                                                cursorSprite.setAnimation(4);
                                                break;
                                            default:
                                                break;
                                        }
                                        cursorSprite.resetFrame();
                                        pendingAction = 1;
                                        fieldState = 10;
                                    }
                                }
                            }
                        }
                        // 绘制世界单位的投影
                        heroSprite.posX = boardX + hero.spriteX;
                        heroSprite.posY = boardY + hero.spriteY;
                        loopIndex = 0;
                        while (loopIndex < enemyCount) {
                            FrameAnimation sprite = enemySprites[loopIndex];
                            sprite.posX = boardX + enemyOffX[loopIndex];
                            sprite.posY = boardY + enemyOffY[loopIndex];
                            loopIndex++;
                        }
                        return;
                    }
                }
            // The prompt waits 25 ticks, about 2.5 seconds at the 100 ms tick, before it counts as
            // failed.
            case 10:
                idleTicks++;
                if (idleTicks <= 25) {
                    return;
                }
                actionChoice = -1;
                timer = 5;
                fieldState = 12;
                return;
            // The battle banner shows for 5 ticks, then the fade to the battle starts (fade target
            // 5, mode 4).
            case 12:
                timer--;
                if (timer < 0) {
                    gameState = 7;
                    mode = 4;
                    blockWidth = 0;
                    blockHeight = 0;
                    fadeOut = true;
                    fadeTarget = 5;
                    return;
                }
                return;
            case 13:
                if (timer >= 26) {
                    advanceMenu();
                } else {
                    timer += 7;
                    if (timer > 26) {
                        timer = 26;
                    }
                }
                switch (afterState) {
                    case 2:
                        // The state stays in afterState 2 until cursorPos leaves the range 0 to
                        // cardCount-1. Then selectedCard resets and hp goes up by one,
                        // capped at maxHp.
                        if (cursorPos < cardCount && cursorPos >= 0) {
                            break;
                        }
                        selectedCard = 0;
                        CharacterInfo characterInfo = hero;
                        characterInfo.hp++;
                        if (hero.hp > hero.maxHp) {
                            hero.hp = hero.maxHp;
                        }
                        fieldState = afterState;
                        return;
                    case 3: {
                        // This is afterState 3. Once the cursor leaves the first cardCount-1
                        // slots, a card is used up and the hero's path of pathSteps steps is
                        // built.
                        if (cursorPos < cardCount - 1 && cursorPos >= 0) {
                            break;
                        }
                        cardCount--;

                        fieldState = afterState;

                        path = null;
                        path = new byte[pathSteps];
                        enemyOnStep = new boolean[pathSteps];
                        byte col = 0;
                        byte row = 0;
                        byte[] moves = new byte[pathSteps + 1];
                        // The walk for a played card is built like computeMoves, but step 0 also
                        // goes through the corridor rule from lastDirection. A fork at the start
                        // therefore gives 0, and updateMove then shows the direction arrows.
                        moves[0] = lastDirection;
                        // 检查道路是否可行
                        for (byte step = 0; step < pathSteps; step++) {
                            for (byte dir = 0; dir < 4; dir++) {
                                openDirs[dir] = false;
                            }
                            if (step == 0) {
                                col = hero.mapColumn;
                                row = hero.mapRow;
                            } else {
                                switch (path[step - 1]) {
                                    case 1:
                                        row--;
                                        break;
                                    case 2:
                                        row++;
                                        break;
                                    case 3:
                                        col--;
                                        break;
                                    case 4:
                                        col++;
                                        break;
                                    default:
                                        break;
                                }
                            }
                            // openDirs: 0上, 1下, 2左, 3右
                            if (row > 0 && map.grid[row - 1][col] != 0 && map.grid[row - 1][col] != 9) {
                                openDirs[0] = true;
                            }
                            if (row < map.rows - 1 && map.grid[row + 1][col] != 0 && map.grid[row + 1][col] != 9) {
                                openDirs[1] = true;
                            }
                            if (col > 0 && map.grid[row][col - 1] != 0 && map.grid[row][col - 1] != 9) {
                                openDirs[2] = true;
                            }
                            if (col < map.cols - 1 && map.grid[row][col + 1] != 0 && map.grid[row][col + 1] != 9) {
                                openDirs[3] = true;
                            }
                            switch (moves[step]) {
                                case -1:
                                    openDirs[1] = false;
                                    if (openDirs[0]) {
                                        if (openDirs[2] || openDirs[3]) {
                                            stepDirection = 0;
                                        } else {
                                            stepDirection = 1;
                                        }
                                    } else if (!openDirs[2] && !openDirs[3]) {
                                        stepDirection = 2;
                                    } else if (openDirs[2] && openDirs[3]) {
                                        stepDirection = 0;
                                    } else if (openDirs[2]) {
                                        stepDirection = 3;
                                    } else {
                                        stepDirection = 4;
                                    }
                                    break;
                                case -2:
                                    openDirs[0] = false;
                                    if (openDirs[1]) {
                                        if (openDirs[2] || openDirs[3]) {
                                            stepDirection = 0;
                                        } else {
                                            stepDirection = 2;
                                        }
                                    } else if (!openDirs[2] && !openDirs[3]) {
                                        stepDirection = 1;
                                    } else if (openDirs[2] && openDirs[3]) {
                                        stepDirection = 0;
                                    } else if (openDirs[2]) {
                                        stepDirection = 3;
                                    } else {
                                        stepDirection = 4;
                                    }
                                    break;
                                case -3:
                                    openDirs[3] = false;
                                    if (openDirs[2]) {
                                        if (openDirs[0] || openDirs[1]) {
                                            stepDirection = 0;
                                        } else {
                                            stepDirection = 3;
                                        }
                                    } else if (!openDirs[0] && !openDirs[1]) {
                                        stepDirection = 4;
                                    } else if (openDirs[0] && openDirs[1]) {
                                        stepDirection = 0;
                                    } else if (openDirs[0]) {
                                        stepDirection = 1;
                                    } else {
                                        stepDirection = 2;
                                    }
                                    break;
                                case -4:
                                    openDirs[2] = false;
                                    if (openDirs[3]) {
                                        if (openDirs[0] || openDirs[1]) {
                                            stepDirection = 0;
                                        } else {
                                            stepDirection = 4;
                                        }
                                    } else if (!openDirs[0] && !openDirs[1]) {
                                        stepDirection = 3;
                                    } else if (openDirs[0] && openDirs[1]) {
                                        stepDirection = 0;
                                    } else if (openDirs[0]) {
                                        stepDirection = 1;
                                    } else {
                                        stepDirection = 2;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            path[step] = stepDirection;
                            switch (stepDirection) {
                                case 1:
                                    moves[step + 1] = -1;
                                    break;
                                case 2:
                                    moves[step + 1] = -2;
                                    break;
                                case 3:
                                    moves[step + 1] = -3;
                                    break;
                                case 4:
                                    moves[step + 1] = -4;
                                    break;
                                default:
                                    break;
                            }
                            // 遇到岔路或死路则停止延伸路线
                            if (stepDirection == 0) {
                                break;
                            }
                        }
                        col = hero.mapColumn;
                        row = hero.mapRow;

                        for (int step = 0; step < pathSteps; step++) {
                            enemyOnStep[step] = false;
                            switch (path[step]) {
                                case 1:
                                    row--;
                                    break;
                                case 2:
                                    row++;
                                    break;
                                case 3:
                                    col--;
                                    break;
                                case 4:
                                    col++;
                                    break;
                                default:
                                    break;
                            }
                            matchFound = false;

                            for (int enemy = 0; enemy < enemyCount; enemy++) {
                                // Only enemies whose enemyStatus is 0 or more can be hit. Every
                                // step that lands on one is flagged, and activeEntity ends up as
                                // the last one matched.
                                if (enemyCol[enemy] == col && enemyRow[enemy] == row && enemyStatus[enemy] >= 0) {
                                    activeEntity = (byte) enemy;
                                    matchFound = true;
                                    break;
                                }
                            }
                            if (matchFound) {
                                enemyOnStep[step] = true;
                                matchFound = false;
                            }
                        }
                        updateMove();
                        break;
                    }
                    default:
                        break;
                }
                return;
            case 14:
                // When the effect finishes, the focused enemy's enemyStatus is set to 0 before the
                // camera moves to the next target.
                if (effect.isLastFrame()) {
                    enemyStatus[activeSlot] = 0;
                    slotMoved = false;
                    effect = null;
                    centerOnTarget();
                    return;
                }
                effect.nextFrame();
                return;
            // Next monster's turn: the camera scrolls toward it. With the queue empty, the hand is
            // refilled and slides in for the hero's next card.
            case 15: {
                advanceQueue();
                if (activeSlot >= 0 && activeSlot < enemyCount) {
                    boardTargetX = 98 - enemyOffX[activeSlot];
                    boardTargetY = 167 - enemyOffY[activeSlot];

                    anchorX = boardX - boardTargetX;
                    anchorY = boardY - boardTargetY;

                    blockWidth = anchorX >> 3;
                    blockHeight = anchorY >> 3;
                    focusIndex = activeSlot;
                    actionType = -1;
                    fieldState = 9;
                    return;
                }
                if (cardCount < handSize) {
                    replaceLastCard();
                }
                cardCount = handSize;

                timer = -(5 - cardCount) * 26;
                fieldState = 13;
                afterState = 2;
                battleTimer = -1;
                return;
            }
            // Like case 15, but an empty queue sends the camera back to the hero first (actionType
            // 2), and the hand opens when it arrives.
            case 16:

                advanceQueue();

                if (activeSlot < 0) {
                    boardTargetX = 94 - hero.spriteX;
                    boardTargetY = 162 - hero.spriteY;
                    anchorX = boardX - boardTargetX;
                    anchorY = boardY - boardTargetY;

                    blockWidth = anchorX >> 3;
                    blockHeight = anchorY >> 3;
                    focusIndex = -1;
                    actionType = 2;
                    fieldState = 9;

                } else {
                    boardTargetX = 98 - enemyOffX[activeSlot];
                    boardTargetY = 167 - enemyOffY[activeSlot];
                    anchorX = boardX - boardTargetX;
                    anchorY = boardY - boardTargetY;

                    blockWidth = anchorX >> 3;
                    blockHeight = anchorY >> 3;
                    focusIndex = activeSlot;
                    actionType = -1;
                    fieldState = 9;
                }
                heroSprite.posX = boardX + hero.spriteX;
                heroSprite.posY = boardY + hero.spriteY;

                loopIndex = 0;

                while (loopIndex < enemyCount) {
                    FrameAnimation sprite = enemySprites[loopIndex];
                    sprite.posX = boardX + enemyOffX[loopIndex];
                    sprite.posY = boardY + enemyOffY[loopIndex];
                    loopIndex++;
                }
                return;
            // Tile effect ends, and play resumes in the state the tile stored.
            case 17:
                if (transmitters.effectSprite.isLastFrame()) {
                    transmitters.effectSprite = null;
                    fieldState = transmitters.resumeAction;
                } else {
                    transmitters.effectSprite.nextFrame();
                }
                return;
            // After the card tile's animation the hand is refilled to handSize and redealt, then
            // it slides in from the right edge; card choice starts when it is in place.
            case 18: {
                if (transmitters.effectSprite != null) {
                    if (transmitters.effectSprite.isLastFrame()) {
                        transmitters.effectSprite = null;

                        transmitters.slideX = (int) screenWidth;

                        cardCount = handSize;

                        dealHand(false);
                    } else {
                        transmitters.effectSprite.nextFrame();
                    }
                } else {

                    transmitters.slideX -= 4;

                    if (transmitters.slideX < 45) {
                        selectedCard = 0;

                        fieldState = 2;
                    }
                }
                return;
            }
            case 19:
                if (transmitters.effectSprite != null) {
                    if (transmitters.effectSprite.isLastFrame()) {
                        transmitters.effectSprite = null;
                    } else {
                        transmitters.effectSprite.nextFrame();
                    }
                }
                // The gauge fill runs for 21 ticks, with fillTicks from 0 to 20. The earlier gain, kept
                // in lastGain, is taken off before the new one is added, so hp rises to half of
                // maxHp in total instead of adding up.
                if (transmitters.fillTicks > 20) {
                    fieldState = transmitters.resumeAction;
                    transmitters.effectSprite = null;
                } else {
                    int gain = (hero.maxHp >> 1) * transmitters.fillTicks;
                    gain = gain / 20;
                    hero.hp -= transmitters.lastGain;
                    hero.hp += gain;
                    transmitters.lastGain = (byte) gain;
                    // If hp ends up at or below zero, it is set to maxHp, the same as
                    // when it reaches or passes maxHp.
                    if (hero.hp >= hero.maxHp || hero.hp <= 0) {
                        hero.hp = hero.maxHp;
                    }
                }
                transmitters.fillTicks++;
                return;
            // After the smoke of tile 21 the battle banner shows, and the battle follows.
            case 22: {
                if (transmitters.effectSprite.isLastFrame()) {
                    fieldState = 12;
                    transmitters.effectSprite = null;
                } else {
                    transmitters.effectSprite.nextFrame();
                }
                return;
            }
            case 23:
                if (transmitters.effectSprite.isLastFrame()) {
                    transmitters.effectSprite = null;
                    fieldState = transmitters.resumeAction;
                    // When the effect ends, the hero turns around. Each of -1 to -4 swaps with its
                    // opposite, and the matching hero sprite sequence 1 to 4 is selected.
                    switch (lastDirection) {
                        case -4:
                            lastDirection = -3;
                            heroSprite.selectSequence((byte) 3);
                            break;
                        case -3:
                            lastDirection = -4;
                            heroSprite.selectSequence((byte) 4);
                            break;
                        case -2:
                            lastDirection = -1;
                            heroSprite.selectSequence((byte) 1);
                            break;
                        case -1:
                            lastDirection = -2;
                            heroSprite.selectSequence((byte) 2);
                            break;
                    }
                    heroSprite.resetFrame();
                    return;
                }
                transmitters.effectSprite.nextFrame();
                return;
            case 24:
                if (this.cardSprite != null) {
                    if (this.cardSprite.isLastFrame()) {
                        this.cardSprite = null;
                        this.handSlideX = screenWidth;
                        this.dealHand(false);
                        return;
                    }
                    this.cardSprite.nextFrame();
                    return;
                }
                // This does the same slide as case 18, but on handSlideX. The state that follows
                // comes from afterState.
                this.handSlideX -= 4;
                if (this.handSlideX < 45) {
                    fieldState = this.afterState;
                    switch (this.afterState) {
                        case 2:
                            fieldState = 2;
                            this.selectedCard = 0;
                            break;
                        default:
                            break;
                    }
                }
                break;
            // Teleport banner countdown; then the next level's scene starts through a fade with
            // target 0.
            case 99:
                battleTimer--;
                if (battleTimer < 0) {
                    ScriptRunner.startScene(level);
                    finished = false;
                    mode = 4;
                    gameState = 7;
                    fadeTarget = 0;
                    fadeOut = true;
                    battleStarted = false;
                    blockHeight = 0;
                    blockWidth = 0;
                    actionCount = 0;
                    scriptRunner.seekToPosition((byte) 0);
                }
                return;
            default:
                break;
        }
    }

    /**
     * Game loop on its own thread: one second of delay, then repeated ticks while the canvas is
     * visible.
     */
    public final void run() {
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
        }
        //时间差 当前时间 上次执行时间
        long deltaTime, now, lastTick = System.currentTimeMillis();
        // The outer loop keeps the thread alive while running is set. Ticks only happen while visible
        // is also set. Clearing both is the only way out of the loop.
        while (running) {
            while (visible) {
                now = System.currentTimeMillis();
                //取两次的时间差,状态3时不等待
                if ((deltaTime = now - lastTick) > 100 || gameState == 3) {
                    lastTick = now;
                    // One tick of the current state. Each branch clears pressedKey after it has
                    // been handled.
                    switch (gameState) {
                        case 0:
                            scriptRunner.update();
                            scriptRunner.onKey(pressedKey);
                            pressedKey = 0;
                            break;
                        case 4:
                            advanceState();
                            handleFieldKeys();
                            pressedKey = 0;
                            break;
                        case 5:
                            runStateMachine();
                            handleBattleKeys();
                            pressedKey = 0;
                            break;
                        case 6:
                            // Inverse of toScreenX and toScreenY for the point under (96, 190).
                            // Example with cellWidth 22 and cellHeight 11: screen offset (44, 44)
                            // gives tileCol 2 and tileRow 4, so column (2+4)/2 = 3 and row (4-2)/2
                            // = 1.
                            anchorX = 96 - boardX;
                            anchorY = 190 - boardY;
                            tileCol = anchorX / cellWidth;
                            tileRow = anchorY / cellHeight;
                            anchorX = (tileCol + tileRow) / 2;
                            anchorY = (tileRow - tileCol) / 2;
                            //根据方向键移动地图
                            switch (pressedKey) {
                                // Steps of 4 by 2 pixels follow the isometric axes; the bounds
                                // stop scrolling beyond the map's first or last column or row.
                                case -4://right
                                    if (anchorX < map.cols - 1) {
                                        boardX -= 4;
                                        boardY -= 2;
                                    }
                                    break;
                                case -3://left
                                    if (anchorX > 0) {
                                        boardX += 4;
                                        boardY += 2;
                                    }
                                    break;
                                case -2://down
                                    if (anchorY < map.rows - 1) {
                                        boardX += 4;
                                        boardY -= 2;
                                    }
                                    break;
                                case -1://Up
                                    if (anchorY > 0) {
                                        boardX -= 4;
                                        boardY += 2;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        // Splash timeline: tick 1 shows the first image, 10 the logo, and 20 opens
                        // the title menu with the reveal starting.
                        case 1:
                            if (introTicks < 30) {
                                introTicks++;
                                if (introTicks == 1) {
                                    backgroundImage = null;
                                    backgroundImage = loadImage("/MoSoftStar.png");
                                } else if (introTicks == 10) {
                                    backgroundImage = null;
                                    backgroundImage = loadImage("/logo.png");
                                } else if (introTicks == 20) {
                                    gameState = 2;
                                    introPhase = 0;
                                    menuItem = 1;
                                    arrived = false;
                                    // The reveal advances by the width of one character each
                                    // frame.
                                    this.blockWidth = smallFont.stringWidth("S");
                                    this.blockHeight = 0;
                                    anchorX = 0;
                                }
                            }
                            break;
                        case 2://主菜单
                            // Keys are read only while no confirm delay is running.
                            if (delayTicks < 0) {
                                switch (pressedKey) {
                                    case -7:
                                        switch (menuItem) {
                                            case 3:
                                                busy = false;
                                                break;
                                            case 8:
                                            case 9:
                                            case 10:
                                                if (!busy) {
                                                    // Closing the menu returns to the screen it was
                                                    // opened from, which introPhase records as 4 or 5.
                                                    gameState = introPhase;
                                                    selectedCard = 0;
                                                } else {//正在显示帮助文字
                                                    busy = false;
                                                    helpLines = null;
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    case -3://left
                                        switch (menuItem) {
                                            case 1:
                                                if (!busy) {
                                                    menuItem = 4;
                                                }
                                                break;
                                            case 2:
                                                if (!busy) {
                                                    menuItem = 1;
                                                }
                                                break;
                                            case 3:
                                                if (!busy) {
                                                    // Moving left from item 3 skips item 2 when there is
                                                    // no save.
                                                    if (hasSave) {
                                                        menuItem = 2;
                                                    } else {
                                                        menuItem = 1;
                                                    }
                                                } else {//上一页帮助
                                                    previousHelpPage();
                                                    helpLines = wrapText(currentHelpPage(), screenWidth - 4, smallFont);
                                                }
                                                break;
                                            case 4:
                                                if (!busy) {
                                                    menuItem = 3;
                                                }
                                                break;
                                            case 8:
                                                if (!busy) {
                                                    menuItem = 10;
                                                } else {//上一页帮助
                                                    previousHelpPage();
                                                    helpLines = wrapText(currentHelpPage(), screenWidth - 4, smallFont);
                                                }
                                                break;
                                            case 9:
                                                if (!busy) {
                                                    menuItem = 8;
                                                }
                                                break;
                                            case 10:
                                                if (!busy) {
                                                    menuItem = 9;
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    case -4://right
                                        switch (menuItem) {
                                            case 1:
                                                if (!busy) {
                                                    menuItem = (byte) (hasSave ? 2 : 3);
                                                }
                                                break;
                                            case 2:
                                                if (!busy) {
                                                    menuItem = 3;
                                                }
                                                break;
                                            case 3:
                                                if (!busy) {
                                                    menuItem = 4;
                                                } else {//下一页帮助
                                                    nextHelpPage();
                                                    helpLines = wrapText(currentHelpPage(), screenWidth - 4, smallFont);
                                                }
                                                break;
                                            case 4:
                                                if (!busy) {
                                                    menuItem = 1;
                                                }
                                                break;
                                            case 8:
                                                if (!busy) {
                                                    menuItem = 9;
                                                } else {//下一页帮助
                                                    nextHelpPage();
                                                    helpLines = wrapText(currentHelpPage(), screenWidth - 4, smallFont);
                                                }
                                                break;
                                            case 9:
                                                if (!busy) {
                                                    menuItem = 10;
                                                }
                                                break;
                                            case 10:
                                                if (!busy) {
                                                    menuItem = 8;
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    case KEY_STAR://*键,音乐开关
                                        if (musicOn) {
                                            releasePlayer();
                                            musicOn = false;
                                        } else {
                                            int n = 0;
                                            // The track matches the screen under the menu: field
                                            // 1, battle 2, title 0.
                                            switch (introPhase) {
                                                case 4:
                                                    n = 1;
                                                    break;
                                                case 5:
                                                    n = 2;
                                                    break;
                                                default:
                                                    n = 0;
                                                    break;
                                            }
                                            playMusic(true, n);
                                            musicOn = true;
                                        }
                                        break;
                                    case KEY_NUM5://5键
                                    case -6:
                                    case -5:
                                        switch (menuItem) {
                                            case 1:
                                            case 2:
                                            case 3:
                                                // Confirm starts a two-tick delay, so the menu item
                                                // shakes before it acts.
                                                if (!busy) {
                                                    delayTicks = 2;
                                                }
                                                break;
                                            case 4:
                                                if (musicOn) {
                                                    releasePlayer();
                                                }
                                                if (!busy) {
                                                    delayTicks = 2;
                                                }
                                                break;
                                            case 8:
                                                if (!busy) {
                                                    helpLines = wrapText(currentHelpPage(), screenWidth - 4, smallFont);
                                                    busy = true;
                                                }
                                                break;
                                            case 9:
                                                busy = true;
                                                break;
                                            case 10:
                                                backgroundImage = null;
                                                backgroundImage = loadImage("/logo.png");
                                                introPhase = 0;
                                                releaseResources();
                                                busy = false;
                                                delayTicks = -1;
                                                if (musicOn) {
                                                    releasePlayer();
                                                    playMusic(true, 0);
                                                }
                                                menuItem = 1;
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            } else {
                                delayTicks--;
                            }
                            if (delayTicks == 0)//延迟结束,执行选项
                            {
                                delayTicks = -1;
                                switch (menuItem) {
                                    // New game: level 1, fresh script state, a new hand and a new
                                    // hero, then a fade into the first scene.
                                    case 1://新游戏
                                        level = 1;
                                        scriptRunner = null;
                                        scriptRunner = new ScriptRunner();
                                        ScriptRunner.reset();
                                        cardCount = 5;
                                        handSize = 5;
                                        dealHand(true);
                                        hero = new CharacterInfo();
                                        ScriptRunner.startScene(level);
                                        finished = false;
                                        scriptRunner.seekToPosition((byte) 0);
                                        gameState = 7;
                                        mode = 2;
                                        fadeTarget = 0;
                                        actionCount = 0;
                                        fadeOut = true;
                                        blockHeight = 0;
                                        blockWidth = 0;
                                        battleStarted = false;
                                        if (musicOn) {
                                            releasePlayer();
                                        }
                                        break;
                                    // Continue: the hero and script state are built first, then
                                    // loadGame fills them from record 1.
                                    case 2://继续游戏
                                        hero = null;
                                        hero = new CharacterInfo();
                                        scriptRunner = null;
                                        scriptRunner = new ScriptRunner();
                                        ScriptRunner.reset();
                                        loadGame();
                                        cardCount = 5;
                                        handSize = 5;
                                        dealHand(true);
                                        ScriptRunner.startScene(level);
                                        finished = false;
                                        scriptRunner.seekToPosition((byte) 0);
                                        gameState = 7;
                                        mode = 2;
                                        fadeTarget = 0;
                                        actionCount = 0;
                                        fadeOut = true;
                                        blockHeight = 0;
                                        blockWidth = 0;
                                        battleStarted = false;
                                        if (musicOn) {
                                            releasePlayer();
                                        }
                                        break;
                                    case 3://显示帮助
                                        if (!busy) {
                                            helpLines = wrapText(currentHelpPage(), screenWidth - 4, smallFont);
                                            busy = true;
                                        }
                                        break;
                                    case 4://退出程序
                                        // Clearing both flags ends both loops. exitChosen tells the
                                        // code after the loop to tear down the MIDlet.
                                        visible = false;
                                        running = false;
                                        exitChosen = true;
                                        break;
                                    case 8:
                                        if (!busy) {
                                            helpLines = wrapText(currentHelpPage(), screenWidth - 4, smallFont);
                                            busy = true;
                                        }
                                        break;
                                    case 9:
                                        if (!busy) {
                                            busy = true;
                                        }
                                        break;
                                    case 10://返回主菜单
                                        backgroundImage = null;
                                        backgroundImage = loadImage("/logo.png");
                                        introPhase = 0;
                                        releaseResources();
                                        menuItem = 1;
                                        break;
                                    default:
                                        break;
                                }
                            }
                            pressedKey = 0;
                            break;
                        default:
                            break;
                    }
                    // serviceRepaints returns only after the pending paint has run, so each tick
                    // is drawn before the next one starts.
                    repaint();
                    serviceRepaints();
                }
            }//end while(visible)
        }//end while(running)
        // Only the exit option sets exitChosen. Leaving the loops any other way does not destroy the
        // application.
        if (exitChosen) {
            // Runs on the game thread after the loops end: the MIDlet is destroyed and its static
            // reference dropped.
            System.gc();
            Midlet.app.destroyApp(true);
            Midlet.app.notifyDestroyed();
            Midlet.app = null;
        }
    }

    /**
     * Restarts the covering cells from zero in the closing phase; callers still set gameState 7
     * and fadeTarget.
     */
    static void beginTransition() {
        blockWidth = 0;
        blockHeight = 0;
        fadeOut = true;
    }

    //下一页帮助
    private void nextHelpPage() {
        // Only reached while a help page is open, after currentHelpPage has built helpPages.
        helpIndex++;
        if (helpIndex >= helpPages.size()) {
            helpIndex = 0;
        }
    }

    //上一页帮助
    private void previousHelpPage() {
        // From the first page this wraps round to the last.
        if (helpIndex == 0) {
            helpIndex = helpPages.size() - 1;
        } else {
            helpIndex--;
        }
    }

    //按竖杠分隔字符串,返回字符串数组
    public static String[] splitByBar(String s, char delimiter) {
        // Splits at every '|'; empty pieces are kept and at least one piece is returned. Example:
        // "a||b" gives "a", "" and "b".
        Vector v = new Vector();
        int i;
        while ((i = s.indexOf('|')) != -1) {
            v.addElement(s.substring(0, i));
            s = s.substring(i + 1, s.length());//s仍然将末尾存在
        }
        v.addElement(s);
        String[] temp = new String[v.size()];
        for (int k = 0; k < temp.length; k++) {
            temp[k] = (String) v.elementAt(k);
        }
        return temp;
    }

    //load image from resources
    public static Image loadImage(String s) {
        // Returns null when the image cannot be created, so callers get null rather than an
        // exception.
        try {
            return Image.createImage(s);
        } catch (Exception e) {
        }
        return null;
    }

    //random int generator
    private int randomInt(int i) {
        // The remainder has a magnitude below i, so Math.abs is safe and the result is 0 to i - 1;
        // i must be positive. Example: j = -7 and i = 5 give -2, then 2.
        int j = random.nextInt();
        return Math.abs(j % i);
    }

    public final String getTitle() {
        // helpIndex counts from 0, so the title shows it plus one.
        return "第   " + (helpIndex + 1) + "   頁";
    }

    private String currentHelpPage() {
        // Pages are built on first use; the index is then wrapped into range, so a value set out
        // of range elsewhere still selects a page.
        if (helpPages == null) {
            helpPages = new Vector();
            helpPages.removeAllElements();
            helpPages.addElement("简介\n神与魔在一场毁天灭地的旷世大战后销声匿迹。人类获得了新世界的支配权。然而神与魔强大的威力始终让有心人垂涎叁尺，这个并不安稳的世界秩序终於又变得暗潮汹涌起来。\n");
            helpPages.addElement("按键\n \n方向键:切换方向/选项\n中心键：确认\n左键：系统选项\n右键：返回\n星号键：音乐开关\n井号键：查看地图\n");
            helpPages.addElement("卡片\n在这个纪元，掌握魔法卡片的使用已经成為基本技能。探索危险区域时，支付卡片点数可以获得移动力、攻击力等。你使用卡片的经验会帮助你理解卡片的作用。但随机应变和经验一样重要。\n");
            helpPages.addElement("地牢\n在地牢中玩家和怪物轮流行动。每一轮玩家恢复一点体力。遇到分叉口手动决定方向。地牢中有各种特殊地块：骷髏，战斗陷阱；红心，恢复体力；箭头，反转方向；金方块，卡片抽取。\n");
            helpPages.addElement("战斗\n在战斗中玩家角色和怪物轮流行动。玩家通过支付手中卡片的点数来决定每次攻击能够造成的基础伤害，属性值决定攻防的成功率。在战斗中失败则游戏结束。剧情战斗中角色可能不会死亡。\n");
            helpPages.addElement("关于:\n \n感谢您的使用！\n客服邮箱：\nsupport@mail.example\n客服电话： \n4000-000-000\n");
        }
        if (helpIndex >= helpPages.size()) {
            helpIndex = 0;
        } else if (helpIndex < 0) {
            helpIndex = helpPages.size() - 1;
        }
        Object obj = helpPages.elementAt(helpIndex);
        return (String) obj;
    }

    //按宽度和换行符把字符串分成多行
    public final synchronized Vector wrapText(String message,
            int width, Font font) {
        // Splits message at newlines and wherever the next character would overflow width. Example
        // with width 10 and characters 4 wide: "abc" gives "ab" and "c". A null message is treated
        // as empty.
        Vector vector = new Vector();
        //子串起点 子串长度 当前行宽
        int subStrHead = 0, subStrLen = 0, xPos = 0;
        if (message == null) {
            message = "";
        }
        char[] temp = new char[message.length()];
        for (int i = 0; i < message.length(); i++) {
            //存入字串字符
            temp[i] = message.charAt(i);
        }
        for (int i = 0; i < temp.length; i++) {
            if (temp[i] == '\n')//回车提行
            {
                //添加回车前的字串到vector中
                vector.addElement(String.valueOf(temp,
                        subStrHead, subStrLen));
                //指向回车字符后的字串首
                subStrHead += subStrLen + 1;
                subStrLen = 0;//回车字符后的字串清零
                xPos = 0;
            } else {
                //当前行宽加上此字符宽度
                xPos += font.charWidth(temp[i]);
                //超过一行宽度
                if (xPos > width) {
                    //添加字串到vector中
                    vector.addElement(String.valueOf(temp,
                            subStrHead, subStrLen));
                    subStrHead += subStrLen;//字串首增加
                    subStrLen = 1;//字串长重置-当前第一个
                    xPos = font.charWidth(temp[i]);
                } else {
                    subStrLen++;
                }
                if (i == temp.length - 1) {
                    //字符串到达最后，停止循环
                    vector.addElement(String.valueOf(temp,
                            subStrHead, subStrLen));
                    break;
                }
            }
        }
        return vector;
    }//end wrapText()

    //读入utf编码作为字符串返回
    public static String readUtf(InputStream ins) {
        // Returns null on any failure, including the end of the stream.
        DataInputStream dis = new DataInputStream(ins);
        try {
            return dis.readUTF();
        } catch (Exception ex) {
        }
        return null;
    }

    public static int readLittleEndianInt(InputStream ins,
            int nBytes) {
        byte buffer[] = new byte[nBytes];
        int j = 0;
        try {
            ins.read(buffer, j, nBytes);
            // Bytes are little-endian. Each byte is masked to unsigned, and byte j is shifted by
            // 8*j. For example, 0x34, 0x12 gives 0x1234. A failure returns -1.
            int value = buffer[j] & 0xff;
            for (j++; j < nBytes; j++) {
                value += (buffer[j] & 0xff) << (j << 3);
                //即value=buffer[j]<<(j*8)移位方式权值因子
            }
            return value;
        } catch (Exception ex) {
        }
        return -1;
    }

    /**
     * Reads one byte; -1 is returned only if read throws. At the end of the stream read does not
     * fill the buffer, so 0 comes back.
     */
    public static byte readByte(InputStream ins) {
        byte buffer[] = new byte[1];
        try {
            ins.read(buffer, 0, 1);
            byte value = buffer[0];
            return value;
        } catch (Exception ex) {
        }
        return -1;//返回异常
    }

    public static boolean readBoolean(InputStream ins) {
        // A nonzero byte is true; a failed read gives false.
        byte buffer[] = new byte[1];
        try {
            //一次只读一个字节容量
            ins.read(buffer, 0, 1);
            return buffer[0] != 0;
        } catch (Exception ex) {
        }
        return false;
    }
}
