package unnamed;

import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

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
	static boolean finished = false;
	private Vector lines = null;
	public boolean dirty = false;
	public boolean redraw = false;
	private boolean loaded = false;
	/** 屏幕宽度（像素） */
	public static int screenWidth = 240;
	/** 屏幕高度（像素） */
	public static int screenHeight = 320;
	/** 画布宽度（像素） */
	private int canvasWidth;
	/** 画布高度（像素） */
	private int frameCount;
	/** 小号字体 */
	public static final Font smallFont = Font.getFont(0, 0, 8);
	/** 大号比例字体 */
	public static final Font largeFont = Font.getFont(32, 0, 16);
	static byte gameState = 1;
	/** 场景阶段：不大于 0 时绘制标题画面 */
	private static byte introPhase;
	/** 当前菜单项 */
	private static byte menuPhase = 1;
	private static boolean busy = false;
	static byte colStep = 1;
	private static byte actionCode = 0;
	private static byte state;
	/** 当前绘制所用的图形上下文 */
	private Graphics graphics = null;
	private int count;
	private int commandCode;
	private int timer;
	/** 游戏内菜单左下角显示的菜单名称 */
	private String[] menuLabels = {"帮助", "状态", "退出", "任务"};
	private InputStream dataStream = null;
	private int mapBytesLeft;
	private int loadProgress;
	public static byte pendingAction;
	public static byte levelB;
	public static byte level;
	public static String message = "";
	private static boolean smogMode = false;
	static byte fadeTimer;
	private static boolean hasSave = false;
	static byte actionCount;
	private boolean moveQueued = false;
	private RecordStore recordStore = null;
	static byte mode;
	private static byte delayTicks = -1;
	/** 屏幕大小的缓冲图像 */
	private static  Image backBuffer;
	private int softKeyState = 0;
	private ScriptRunner audio;
	private AnimatedSprite currentEffect;
	private AnimatedSprite cardSprite = null;
	private int effectTimer;
	private Image menuFrameImage = loadImage("/showMenuFrame.png");
	private static Image heroImage = loadImage("/hero.png");
	private Image backImage = loadImage("/back.png");
	private Image infoCanvasImage = loadImage("/infoCanvas.png");
	private boolean finished2;
	private int cursorX;
	private int cursorY;
	static AnimatedSprite cursorSprite;
	private Image bankImage = loadImage("/writeBank.png");
	Image shadowImage = loadImage("/shadow.png");
	private byte battleTimer = -1;
	private boolean[] directionFlags;
	private Image heroInfoImage = loadImage("/HeroInfo.png");
	private Image enemyInfoImage = loadImage("/EnemyInfo.png");
	private boolean matchFound = false;
	private static byte actionChoice;
	private byte idleTicks = 0;
	private byte moveAction;
	/** 路径上每一步是否遇到敌人 */
	private boolean[] matchFlags;
	private byte movesLeft = 6;
	private boolean arrived = false;
	private byte focusIndex;
	private byte[] candidates = new byte[4];
	/** 推算出的路径方向：1 上、2 下、3 左、4 右 */
	private byte[] path;
	private boolean[] openDirs = new boolean[4];
	private AnimatedSprite killSlap = new AnimatedSprite("killslap");
	private AnimatedSprite effect = null;
	private byte cellWidth;
	private byte cellHeight;
	/** 地图网格，格值为 0 或 9 时不可通行 */
	private BrickMap map;
	private TransmitLayer assets;
	/** 路径步数 */
	private byte attackFlag;
	private byte animFrames;
	private byte[] animDx;
	private byte[] animDy;
	static TileAnimation cursor = new TileAnimation(heroImage, 49, 40);
	private static int minX;
	private static int minY;
	static int boardX;
	static int boardY;
	/** 上一次的移动方向 */
	static byte lastDirection = -1;
	/** 推算路径时得出的下一步方向，0 表示无法继续 */
	private static byte lastOp = -1;
	/** 主角数据 */
	static CharacterInfo hero = null;
	/** 敌人数量 */
	private static byte enemyCount;
	private static FrameAnimation[] cards = null;
	private byte[] enemyAlive = null;
	private byte[] dirMarks = null;
	private byte activeSlot = -1;
	private boolean slotMoved = false;
	/** 敌人所在列 */
	private byte[] enemyCol;
	/** 敌人所在行 */
	private byte[] atkDelta;
	private static int[] enemyOffX;
	private static int[] enemyOffY;
	private Image bonusImage = null;
	private boolean battleStarted2 = false;
	private byte afterState;
	private byte actionType;
	private byte[] drawOrder;
	private byte activeEntity;
	private byte attackDamage = 7;
	private byte attackType;
	private AnimatedSprite cardAnchor = null;
	private AnimatedSprite[] monsterSprites;
	private Vector effects;
	private Vector itemList;
	private Vector damageTexts;
	private byte monsterCount;
	private boolean[] monsterDead = null;
	private byte activeRow = -1;
	private byte lastTarget = -1;
	private byte current;
	private byte selectedIndex = -1;
	private FrameAnimation painter;
	private FrameAnimation titleMenu;
	private static Image edgeImage = loadImage("/dungeonedge.png");
	private static Image systemImage = loadImage("/system.png");
	private static FrameAnimation arrowSprite = new FrameAnimation(loadImage("/arrow.png"),25,23);
	private static FrameAnimation digitSprite = new FrameAnimation(loadImage("/figue.png"),5,7);
	private FrameAnimation cardSprite2 = null;
	private static Image cardImage = loadImage("/card.png");
	private static Image barFill = loadImage("/bloodbar.png");
	private static Image iconImage2 = loadImage("/number.png");
	static int[] tileIndex;
	private int actionCode2;
	private byte cursorX2 = 5;
	private byte cardCount = 5;
	private byte cardStyle = -1;
	private byte cursorPos = -1;
	private int introTicks;
	private Image backgroundImage = null;
	private static boolean fadeOut;
	private static byte loopIndex;
	private byte candidateCount;
	private int anchorX;
	private int anchorY;
	private int tileCol;
	private int tileRow;
	private static int blockWidth;
	private static int blockHeight;
	private boolean battleStarted = false;
	public static boolean done = false;
	private int dialogX;
	private int dialogY;
	private int dialogWidth;
	static String statusText;
	private Random random = new Random();
	private int helpIndex = 0;
	private Image sendUpImage = loadImage("/sendUp.png");
	Image background = loadImage("/enemy.png");
	private static FrameAnimation selectSprite = new FrameAnimation(loadImage("/select.png"),18,14);
    Image iconImage = loadImage("/action.png");
    private Vector helpPages = null;

	// =========================================================================
	// 构造函数与线程启动
	// =========================================================================
	
    public GameCanvas()
	{
		// The loadImage field initialisers have already run before this body, so every image field
		// is set by the time the animations below use them.
		this.painter = new FrameAnimation(loadImage("/playingMenu.png"),26,32);
		this.titleMenu = new FrameAnimation(loadImage("/titleMenu.png"),70,18);

		this.setFullScreenMode(true);
		screenWidth = 240;
		screenHeight = 320;

		this.canvasWidth = screenWidth;
		this.frameCount = screenHeight;

		// ---- 创建后台缓冲 ----
		backBuffer = Image.createImage( screenWidth, screenHeight );

		backgroundImage = loadImage("/MoInternet.png");
		// cardSprite2 has to be created before dealHand runs, because the hand is dealt straight
		// after it.
		cursorSprite = new AnimatedSprite( this.iconImage, "chance.bin" );
		this.cardSprite2 = new FrameAnimation(this.cardImage,32,35);
		this.dealHand( true );
	}
	
	public final void startThread()
	{
		new Thread(this).start();
	}
	
	/**
	 * 从主角位置沿起始方向推算路径，并标记路径上遇到敌人的步骤。
	 */
	private void computeMoves(int startDir)
	{
		this.path = null;
		this.path = new byte[this.attackFlag];
		this.matchFlags = null;
		this.matchFlags = new boolean[this.attackFlag];
		byte col = GameCanvas.hero.col;
		byte row = GameCanvas.hero.row;
		// moves[s] holds the direction, as a negative code, by which the walk entered its cell at
		// step s. It is one longer than path because step s writes moves[s + 1]. moves[0] is only
		// the previous direction and is never read by the loop.
		final byte[] moves = new byte[this.attackFlag + 1];
		moves[0] = GameCanvas.lastDirection;
		switch (startDir)
		{
			// The start direction maps -4→4 (right), -3→3 (left), -2→2 (down), -1→1 (up). The same
			// negative code is kept in moves[1] so step 1 knows which side it came in from.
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
		// Each step moves to the cell chosen by the previous step, then picks the next direction
		// from the open neighbours. Only a corridor with a single way on lets the walk continue; a
		// fork stops it.
		for (byte step = 1; step < this.attackFlag; ++step)
		{
			for (byte dir = 0; dir < 4; ++dir)
			{
				// Cleared every step, because openDirs is a shared field and keeps the flags of
				// the last cell it checked.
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
			// A neighbour is open when it lies inside the grid and its value is neither 0 nor 9.
			// The bound checks come first so the grid is never indexed at -1 or at rows/cols.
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
			switch (moves[step])
			{
				// Entered moving right, so the left side is closed to stop the walk turning
				// straight back. If right is open, the walk keeps going only when up and down are
				// both shut; any side opening ends it with 0.
				case -4:
				{
					this.openDirs[2] = false;
					if (this.openDirs[3])
					{
						if (!this.openDirs[0] && !this.openDirs[1])
						{
							GameCanvas.lastOp = 4;
						}
						else
						{
							GameCanvas.lastOp = 0;
						}
						break;
					}
					// Right is blocked and so are up and down, a dead end: the walk turns round
					// and goes back left (3).
					if (!this.openDirs[0] && !this.openDirs[1])
					{
						GameCanvas.lastOp = 3;
						break;
					}
					// Both up and down are open, so the way is ambiguous and the walk ends with 0.
					// If only one is open, the walk bends into it.
					if (this.openDirs[1] && this.openDirs[0])
					{
						GameCanvas.lastOp = 0;
						break;
					}
					if (this.openDirs[0])
					{
						GameCanvas.lastOp = 1;
						break;
					}
					GameCanvas.lastOp = 2;
					break;
				}
				// Mirror of the rightward case for a walk entered moving left: right is closed,
				// and a dead end sends it back right (4).
				case -3:
				{
					this.openDirs[3] = false;
					if (this.openDirs[2])
					{
						if (!this.openDirs[0] && !this.openDirs[1])
						{
							GameCanvas.lastOp = 3;
						}
						else
						{
							GameCanvas.lastOp = 0;
						}
						break;
					}
					if (!this.openDirs[0] && !this.openDirs[1])
					{
						GameCanvas.lastOp = 4;
						break;
					}
					if (this.openDirs[1] && this.openDirs[0])
					{
						GameCanvas.lastOp = 0;
						break;
					}
					if (this.openDirs[0])
					{
						GameCanvas.lastOp = 1;
						break;
					}
					GameCanvas.lastOp = 2;
					break;
				}
				// Entered moving down, so up is closed. The vertical cases test left and right
				// instead of up and down. If only one side is open, the walk bends that way: left
				// closed gives right (4), otherwise left (3).
				case -2:
				{
					this.openDirs[0] = false;
					if (this.openDirs[1])
					{
						if (!this.openDirs[2] && !this.openDirs[3])
						{
							GameCanvas.lastOp = 2;
						}
						else
						{
							GameCanvas.lastOp = 0;
						}
						break;
					}
					if (!this.openDirs[2] && !this.openDirs[3])
					{
						GameCanvas.lastOp = 1;
						break;
					}
					if (this.openDirs[2] && this.openDirs[3])
					{
						GameCanvas.lastOp = 0;
						break;
					}
					if (!this.openDirs[2])
					{
						GameCanvas.lastOp = 4;
						break;
					}
					GameCanvas.lastOp = 3;
					break;
				}
				// Mirror of the downward case for a walk entered moving up; a dead end sends it
				// back down (2).
				case -1:
				{
					this.openDirs[1] = false;
					if (this.openDirs[0])
					{
						if (!this.openDirs[2] && !this.openDirs[3])
						{
							GameCanvas.lastOp = 1;
						}
						else
						{
							GameCanvas.lastOp = 0;
						}
						break;
					}
					if (!this.openDirs[2] && !this.openDirs[3])
					{
						GameCanvas.lastOp = 2;
						break;
					}
					if (this.openDirs[2] && this.openDirs[3])
					{
						GameCanvas.lastOp = 0;
						break;
					}
					if (!this.openDirs[2])
					{
						GameCanvas.lastOp = 4;
						break;
					}
					GameCanvas.lastOp = 3;
					break;
				}
			}
			// lastOp is static, so after this method it still holds the last direction chosen, or
			// 0 if the walk stopped early.
			this.path[step] = GameCanvas.lastOp;
			switch (GameCanvas.lastOp)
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
			// 0 means the walk stopped. The rest of path keeps its 0 entries, so the second pass
			// below stays on the stop cell for those steps.
			if (GameCanvas.lastOp == 0)
			{
				break;
			}
		}
		// Second pass: replay path from the hero's cell to find which steps land on an enemy.
		byte endCol = GameCanvas.hero.col;
        byte endRow = GameCanvas.hero.row;
		for (int moveIndex = 0; moveIndex < this.attackFlag; ++moveIndex)
		{
			this.matchFlags[moveIndex] = false;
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
				// An enemy counts when its column and row match and enemyAlive is zero or more.
				// The first match in index order wins at each step. activeEntity is overwritten at
				// each later step that matches, so it ends up as the enemy found at the last
				// matching step.
				if (this.enemyCol[enemyIndex] == endCol && this.atkDelta[enemyIndex] == endRow && this.enemyAlive[enemyIndex] >= 0)
				{
					this.activeEntity = (byte)enemyIndex;
					this.matchFound = true;
					break;
				}
			}
			if (this.matchFound)
			{
				this.matchFlags[moveIndex] = true;
				this.matchFound = false;
			}
		}
		this.followPath();
	}
	
	/**
	 * Stops, deallocates and closes the music player, then drops it. Each call sits in its own try
	 * so that one failure, including a null player, does not skip the steps after it.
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
		catch (Exception ex2)
		{
		}
		try
		{
			this.music.close();
		}
		catch (Exception ex3)
		{
		}
		try
		{
			this.music = null;
		}
		catch (Exception ex4)
		{
		}
		System.gc();
	}
	
	/**
	 * Starts background MIDI track 0 to 3, looping without end when loop is true and playing once
	 * otherwise. Only the reference to an earlier player is dropped here; releasePlayer is what
	 * stops one.
	 */
	protected final void playMusic(final boolean loop, final int track)
	{
		InputStream stream = null;
		String resourcePath = null;
		// Any other track number leaves resourcePath null. The load below then fails inside the
		// try, and no music plays.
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
			// A loop count of -1 repeats the track without end; 1 plays it a single time.
			if (loop)
			{
				this.music.setLoopCount(-1);
			}
			else
			{
				this.music.setLoopCount(1);
			}
			this.music.realize();
			// The player has to be realized before its controls can be fetched. If the control is
			// missing, the exception skips prefetch and start, and the track stays silent.
			final VolumeControl control = (VolumeControl)this.music.getControl("VolumeControl");
			control.setLevel(100);
			this.music.prefetch();
			this.music.start();
		}
		catch (Exception ex2)
		{
		}
		// The stream is closed in a separate try, because it is still null when the lookup failed.
		try
		{
			stream.close();
		}
		catch (Exception ex3)
		{
		}
		System.gc();
	}

    /**
     * Draws the title scene when introPhase is at or below 0, and the in-game screens for
     * introPhase 4 or 5 otherwise. menuPhase picks the overlay: 1 to 4 are title menu items and 8
     * to 10 are in-game menu pages.
     */
    private void drawMenuScene() {
        if (GameCanvas.introPhase <= 0) {
            this.graphics.setColor(0);
            this.graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            this.graphics.drawImage(this.backgroundImage, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 3);
            final String title = "";
            final int stringWidth = GameCanvas.smallFont.stringWidth(title);
            // Centres the caption. The shift binds after the subtraction, so the result is
            // (screenWidth - width) / 2.
            final int textX = GameCanvas.screenWidth - stringWidth >> 1;
            int textY = GameCanvas.screenHeight - 23;
            // Once the slide-in has finished, the frame rests at screenHeight - 133, which is 187
            // on a 240x320 screen. Anchor 17 is HCENTER|TOP.
            if (this.arrived) {
                switch (GameCanvas.menuPhase) {
                    case 1: {
                        this.titleMenu.setFrame(0);
                        this.graphics.drawImage(this.menuFrameImage, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - 58 - 75, 17);
                        // While delayTicks is positive, the menu item moves 1 pixel up on even
                        // ticks and down on odd ticks, giving a shake; at 0 or below it sits
                        // still.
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
                        // Menu item 3 with busy set shows the start screen in place of the menu.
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
            // blockHeight runs 1 to 7 as slide-in frames, one per paint, each placing the frame a
            // little lower. Frame 7 marks the title as arrived and starts looping track 0. After 7
            // the count goes on to 8, which matches no case, so no later frame is drawn here.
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
                        done = true;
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
                // Reveal sweep: up to anchorX the caption is drawn with a black outline, and the
                // next blockWidth pixels are drawn all in white. The clip is then reset to the
                // full screen so later drawing is not cut off.
                this.graphics.setClip(textX, textY, this.anchorX, GameCanvas.smallFont.getHeight());
                this.drawOutlinedText(title, textX, textY, GameCanvas.smallFont, 0, 16777215);
                this.graphics.setClip(textX + this.anchorX, textY, GameCanvas.blockWidth, GameCanvas.smallFont.getHeight());
                this.drawOutlinedText(title, textX, textY, GameCanvas.smallFont, 16777215, 16777215);
                this.graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                // The sweep grows by blockWidth each paint until it passes the caption width, then
                // starts the slide-in at frame 1.
                if (this.anchorX <= stringWidth) {
                    this.anchorX += GameCanvas.blockWidth;
                    return;
                }
                GameCanvas.blockHeight = 1;
            }
        }
        else {
            switch (GameCanvas.introPhase) {
                case 4: {
                    this.graphics.drawImage(this.backgroundImage, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 3);
                    this.map.drawBricks(this.graphics);
                    this.assets.render(this.graphics);
                    this.drawCards();
                    this.drawStats();
                    this.drawBottomBar();
                    break;
                }
                case 5: {
                    this.graphics.drawImage(this.backgroundImage, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 3);
                    this.drawGrid();
                    this.drawScene();
                    this.drawStats();
                    // Anchor 36 is BOTTOM|LEFT, so the edge image is pinned to the bottom-left
                    // corner of the screen.
                    this.graphics.drawImage(edgeImage, 0, GameCanvas.screenHeight, 36);
                    this.drawMenuRow();
                    break;
                }
            }
            switch (GameCanvas.menuPhase) {
                case 8: {
                    if (GameCanvas.busy) {
                        this.paintStartScreen();
                        return;
                    }
                    this.painter.setFrame(0);
                    this.painter.drawCentered(this.graphics);
                    this.drawSoftKeys();
                    break;
                }

                case 9: {
                    if (GameCanvas.busy) {
                        final int panelX = GameCanvas.screenWidth - 176 >> -9;
                        this.graphics.setColor(0);
                        this.graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                        this.graphics.drawImage(this.infoCanvasImage, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 3);
                        this.graphics.drawImage(this.backImage, GameCanvas.screenWidth - 2, GameCanvas.screenHeight - 2, 40);
                        this.graphics.setClip(panelX + 16, 31, 49, 40);
                        this.graphics.drawImage(heroImage, panelX + 6 - 49, -89, 0);
                        this.graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                        this.graphics.setColor(16777215);
                        // The status page lays out labels at fixed pixel offsets from panelX:
                        // names and levels in the upper rows, stats in two columns at y 79 and
                        // 104, then the task heading at 128.
                        this.drawOutlinedText("姓名", panelX + 55, 31, GameCanvas.smallFont, 0, 16777215);
                        final String nameText = GameCanvas.hero.name;
                        this.graphics.setColor(0);
                        this.graphics.drawString(nameText, panelX + 96, 31, 0);
                        this.drawOutlinedText("等級", panelX + 55, 53, GameCanvas.smallFont, 0, 16777215);
                        final String levelText = String.valueOf(GameCanvas.hero.level);
                        this.graphics.setColor(0);
                        this.graphics.drawString(levelText, panelX + 96, 53, 0);
                        this.drawOutlinedText("體力", panelX + 18, 79, GameCanvas.smallFont, 0, 16777215);
                        final String staminaText = String.valueOf(GameCanvas.hero.stamina);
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
                            // Wraps statusText into lines of at most screenWidth - 18 pixels (222
                            // on a 240-wide screen), 24 pixels apart from y 168. When adding
                            // character end overflows, the line before it is drawn, and that
                            // character starts the next line.
                            for (int end = 1; end <= fullText.length(); ++end) {
                                int substringWidth;
                                if ((substringWidth = Font.getDefaultFont().substringWidth(fullText, lineStart, end - lineStart)) > GameCanvas.screenWidth - 18) {
                                    this.graphics.drawString(fullText.substring(lineStart, end - 1), panelX + 18, 168 + lineCount * 24, 0);
                                    lineStart = end - 1;
                                    ++lineCount;
                                }
                                else if (end >= fullText.length()) {
                                    this.graphics.drawString(fullText.substring(lineStart), panelX + 18, 168 + lineCount * 24, 0);
                                }
                            }
                        } catch (Exception eventEx) {
                        }

                        System.gc();
                        break;
                    }
                    this.painter.setFrame(1);
                    this.painter.drawCentered(this.graphics);
                    this.drawSoftKeys();
                    break;
                }
                case 10: {
                    this.painter.setFrame(2);
                    this.painter.drawCentered(this.graphics);
                    this.drawSoftKeys();
                    break;
                }
            }
        }
    }

    /**
     * Draws text with a 1-pixel outline in shadowColor, left and right and above and below, then
     * draws the body in white on top. Anchor 20 is TOP|LEFT.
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
     * Draws the left soft-key label for in-game pages 8, 9 and 10. Any other menuPhase falls back
     * to label 0.
     */
    private void drawSoftKeys() {
        final int textY = GameCanvas.screenHeight - 44;
        int softKeyIndex = 0;
        switch (GameCanvas.menuPhase) {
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
        // The same outline trick by hand, around x 13 with anchor 36 (BOTTOM|LEFT), drawing the
        // label 44 pixels above the bottom edge.
        this.graphics.drawString(this.menuLabels[softKeyIndex], 12, textY, 36);
        this.graphics.drawString(this.menuLabels[softKeyIndex], 14, textY, 36);
        this.graphics.drawString(this.menuLabels[softKeyIndex], 13, textY - 1, 36);
        this.graphics.drawString(this.menuLabels[softKeyIndex], 13, textY + 1, 36);
        this.graphics.setColor(16777215);
        this.graphics.drawString(this.menuLabels[softKeyIndex], 13, textY, 36);
        // Both arrows come from one image: transform 5 rotates it 90 degrees and transform 6
        // rotates it 270 degrees. They are placed at x 2 and x 34, 32 pixels above the bottom
        // edge.
        this.graphics.drawRegion(sendUpImage, 0, 0, sendUpImage.getWidth(), sendUpImage.getHeight(), 5, 2, GameCanvas.screenHeight - 32, 20);
        this.graphics.drawRegion(sendUpImage, 0, 0, sendUpImage.getWidth(), sendUpImage.getHeight(), 6, 34, GameCanvas.screenHeight - 32, 20);
    }

}
