package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {
    private Player player;
    static boolean finished = false;
    public boolean paused = false;
    public static int screenWidth = 240;
    public static int screenHeight = 320;
    private int frameCount;
    public static final Font smallFont = Font.getFont(0, 0, 8);
    public static final Font largeFont = Font.getFont(32, 0, 16);
    static byte gameState = 1;
    private static byte logoFrame;
    private static byte menuSelection = 1;
    private static boolean busy = false;
    static byte optionIndex = 1;
    private static byte pendingAction = 0;
    private static byte battlePhase;
    private Graphics graphics = null;
    private int count;
    private int commandCode;
    public static byte sceneEvent;
    public static byte stageColumn;
    public static String message = "";
    private static boolean isBossBattle = false;
    static byte targetScene;
    static byte exitMode;
    private boolean moveQueued = false;
    static byte sourceScene;
    private ScriptRunner localMusic;
    static AnimatedSprite cursorSprite;
    private Image bankImage = loadImage("/writeBank.png");
    Image shadowImage = loadImage("/shadow.png");
    private byte battleTimer = -1;
    private static byte battleResult;
    private byte moveAction;
    private byte cellWidth;
    private byte cellHeight;
    private BrickMap map;
    private TransmitLayer assets;
    private byte attackState;
    static TileAnimation cursor = new TileAnimation(GameCanvas.spriteSheet, 49, 40);
    private static int minX;
    private static int minY;
    static int boardX;
    static int boardY;
    static CharacterInfo hero = null;
    private static byte enemyCount;
    private static IconSprite[] cards = null;
    private byte[] enemyStatus = null;
    private byte activeSlot = -1;
    private boolean slotMoved = false;
    private byte[] enemyCol;
    private byte[] atkDelta;
    private static int[] enemyOffX;
    private static int[] enemyOffY;
    private Image bonusImage = null;
    private boolean battleStarted2 = false;
    private byte battleStep;
    private byte moveStep;
    private byte activeEntity;
    private AnimatedSprite heroCard = null;
    private AnimatedSprite[] enemies;
    private Vector deathEffects;
    private Vector itemList;
    private Vector npcHitEffects;
    private byte creatureCount;
    private boolean[] enemyFlag = null;
    private byte activeRow = -1;
    private static Image edgeImage = loadImage("/dungeonedge.png");
    private static Image systemImage = loadImage("/system.png");
    private static IconSprite arrowSprite;
    private static Image selectedImage;
    static int[] slotXs;
    private byte cursorX2;
    private byte cardCount;
    private byte cardStyle;
    private Image background;
    private static boolean fadeOut;
    private static byte loopIndex;
    private byte candidateSlot;
    private int slotX;
    private int slotY;
    private static int sbW;
    private static int sbH;
    private boolean skipFade;
    public static boolean refreshPos;
    static String infoText;
    Image overlayImage;
    private static IconSprite hudLabel;

    /**
     * 상태가 0인 다음 슬롯을 찾고, 대기 중인 슬롯의 카운트를 줄입니다.
     */
    private void advanceQueue() {
        // Nothing can follow the last slot, so the queue is marked empty (-1) without scanning.
        if (activeSlot >= enemyCount - 1) {
            activeSlot = -1;
            return;
        }
        // The scan starts just after the current slot, so a call always moves forward and never
        // selects the same slot twice in a row.
        for (byte i = (byte) (activeSlot + 1); i < enemyCount; i++) {
            // A status of 0 means the slot is ready; it becomes the active slot right away, and
            // the slots after it are left for later calls.
            if (enemyStatus[i] == 0) {
                activeSlot = i;
                return;
            }
            if (enemyStatus[i] < 0) {
                // Statuses of -3 and below wait for a flipped tile in the layer; -1 and -2 only
                // count down by one on each pass.
                if (enemyStatus[i] < -2) {
                    // Once the layer tile with this index is flipped, the slot takes that tile's
                    // column and row, and its screen offset is worked out again from them.
                    if (assets.flipped[i]) {
                        enemyCol[i] = assets.tileXs[i];
                        atkDelta[i] = assets.tileYs[i];
                        // Example: column 3, row 1 gives toScreenX = 3*22 - 1*22 = 44, and 44 + 2
                        // = 46.
                        enemyOffX[i] = toScreenX(enemyCol[i], atkDelta[i]) + 2;
                        // -11 - 12 lifts the sprite by 23 pixels above the tile's screen Y.
                        // Example: column 3, row 1 gives 44 - 23 = 21.
                        enemyOffY[i] = toScreenY(enemyCol[i], atkDelta[i]) + (-11 - 12);
                        // The status is pinned to -3 so the slot keeps waiting; slotMoved tells
                        // the caller this slot was moved to a new tile rather than being ready.
                        enemyStatus[i] = -3;
                        activeSlot = i;
                        slotMoved = true;
                        return;
                    }
                } else {
                    // -1 becomes -2 and -2 becomes -3, so after two passes a slot joins the
                    // tile-waiting group.
                    enemyStatus[i]--;
                }
            }
            // When the last slot is reached with nothing ready, the queue is marked empty so
            // callers stop asking.
            if (i >= enemyCount - 1) activeSlot = -1;
        }

    }

    /**
     * Draws one frame of a scene change as a grid of black 16x16 cells. The cells grow while
     * fadeOut is set and shrink once it is clear. sbW and sbH hold the current cell size in the
     * range 0..16.
     */
    private void renderFrame(Graphics g) {
        if (fadeOut) {
            // fade-out 중
            if (sbW == 16 && sbH == 16) {
                switch (sourceScene) {
                    case 0:
                        finishTransition();
                        break;
                    case 2:
                        finishTransition();
                        break;
                    case 3:
                        background = null;
                        // The old reference is cleared before the load so the old image can be
                        // collected before the new one is read in.
                        background = loadImage("/backGround.png");
                        finishTransition();
                        break;
                    case 4:
                        finishTransition();
                        break;
                    case 5:
                        finishTransition();
                        break;
                    default:
                        break;
                }
                switch (targetScene) {
                    case 0:
                        // skipFade ends the fade-out at once. gameState is then left as it was,
                        // and both flags are cleared.
                        if (skipFade) {
                            fadeOut = false;
                            skipFade = false;
                            break;
                        }
                        gameState = 0;
                        break;
                    case 2:
                        background = null;
                        background = loadImage("/logo.png");
                        logoFrame = 0;
                        resetMenu();
                        fadeOut = false;
                        break;
                    case 4:
                        fadeOut = false;
                        break;
                    case 5:
                    {
                        // 전투 준비
                        GameCanvas self3 = this;
                        // The battle is built while the screen is black. The monster draw order is
                        // sorted right after spawning, so the first visible frame already draws
                        // them in order.
                        startBattle(false);
                        self3.sortMonsterDrawOrder();
                        self3.bonusImage = null;
                        self3.bonusImage = loadImage("/shield.png");
                        // A collection is asked for after the image swap to give back memory from
                        // the dropped images before play goes on.
                        System.gc();
                        // 97 is the battle phase the fade-in branch also uses when a battle
                        // resumes.
                        battlePhase = 97;
                        fadeOut = false;
                        break;
                    }
                    default:
                        break;
                }
            }

            // Cells grow 2 pixels per frame and shrink 1 pixel per frame, so a fade-out takes 8
            // frames and a fade-in takes 16.
            sbW += 2;
            sbH += 2;
            if (sbW > 16) sbW = 16;
            if (sbH > 16) sbH = 16;
        } else {
            // fade-in 중 -- 새 화면을 그림
            switch (targetScene) {
                case 0:
                    // Target 0 picks its backdrop from localMusic.playbackTime_ms: 4 draws the
                    // boss scene and 5 draws the battle screen.
                    switch (localMusic.playbackTime_ms) {
                        case 4:
                            drawBossScene(g);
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
                    // The queued move is copied into pendingAction before the dungeon draws, so
                    // the scene that shows up under the fade already reflects it.
                    pendingAction = moveAction;
                    drawDungeonScene(g);
                    break;
                case 5:
                    drawBattleScreen(g);
                    break;
                default:
                    break;
            }
            sbW -= 1;
            sbH -= 1;
            if (sbW < 0) sbW = 0;
            if (sbH < 0) sbH = 0;
            // fade-in이 끝나면 상태 전환
            if (sbW == 0 && sbH == 0) {
                switch (targetScene) {
                    case 0:
                        // Music is restarted only when refreshPos is set. For target 0 the
                        // finished flag must also be set.
                        if (refreshPos && finished)
                            playMusic(true, 1);
                        gameState = 0;
                        break;
                    case 2:
                        if (refreshPos)
                            playMusic(true, 0);
                        gameState = 2;
                        menuSelection = 1;
                        busy = false;
                        break;
                    case 4:
                        if (refreshPos)
                            playMusic(true, 1);
                        gameState = 4;
                        if (moveQueued) {
                            // The label lets case 4 of the inner switch leave the outer switch as
                            // well, which skips the pendingAction assignment.
                            queued:
                            switch (sceneEvent) {
                                case 2:
                                    // Scene event 2 replaces the queued move with action 15.
                                    pendingAction = 15;
                                    break;
                                default:
                                    switch (moveAction) {
                                        case 3:
                                            attackState = 1;
                                            break;
                                        case 4:
                                            // Move action 4 recenters on the target and leaves
                                            // pendingAction as it is.
                                            centerOnTarget();
                                            break queued;
                                        default:
                                            break;
                                    }
                                    pendingAction = moveAction;
                                    break;
                            }
                            moveQueued = false;
                        }
                        break;
                    case 5:
                        gameState = 5;
                        // A battleResult of 0 or more resumes the battle that was running at phase
                        // 97 and step 5. A negative result starts fresh: death effects are cleared
                        // and the monsters are rebuilt.
                        if (battleResult >= 0) {
                            battlePhase = 97;
                            battleStep = 5;
                            // updateAttack runs only when cursorX2 has moved past cardCount;
                            // cardCount then catches up, so the same advance is not handled twice.
                            if (cardCount < cursorX2) {
                                updateAttack();
                            }
                            cardCount = cursorX2;
                        } else {
                            deathEffects.removeAllElements();
                            rebuildMonsters();
                            battleStarted2 = true;
                            advanceTarget();
                        }
                        if (refreshPos)
                            playMusic(true, 2);
                        break;
                    default:
                        break;
                }
            }
        }
        int cx = 0;
        int cy = 0;
        // The grid is one cell larger than the screen in each direction, so a partial cell at the
        // edge is still covered. Example: 240>>4 = 15 columns, plus 1 gives 16.
        int cols = screenWidth >> 4;
        int rows = screenHeight >> 4;
        cols++;
        rows++;
        g.setColor(0);
        for (byte c = 0; c < cols; c++) {
            for (byte r = 0; r < rows; r++) {
                // Each rectangle is drawn at its cell's corner with the current size, so cells at
                // size 16 join into a solid black screen.
                g.fillRect(cx, cy, sbW, sbH);
                cy += 16;
            }
            cx += 16;
            cy = 0;
        }
        System.gc();
    }

    /**
     * Sets up a new battle. The hero card sits at column 3, row 5 of the battle grid, offset by
     * (+8, -6) pixels.
     */
    private synchronized void startBattle(boolean vsBoss) {
        npcHitEffects = new Vector();
        deathEffects = new Vector();
        heroCard = new AnimatedSprite("hero_battel");
        heroCard.setAnimation(0);
        spawnMonsters();
        // battleTimer starts at 12 here; -1 is its idle value elsewhere.
        battleTimer = 12;
        // A negative activeEntity is moved to 0 so the first turn has a valid index.
        if (activeEntity < 0) activeEntity = 0;
        slotY = 112 + cellHeight * 5;
        slotX = 70 + cellWidth * 3;
        heroCard.posX = slotX + 8;
        heroCard.posY = slotY - 6;
        // The boss flag is cleared only after spawnMonsters has read it, so it applies to this
        // battle alone.
        isBossBattle = false;
    }

    // 타일 좌표를 아이소메트릭 화면 좌표로 변환
    static int toScreenX(byte col, byte row) {
        // Each column step moves 22 pixels right and each row step moves 22 pixels left. Example:
        // (2, 2) gives 0, which is the same X as (0, 0).
        return col * 22 - row * 22;
    }

    static int toScreenY(byte col, byte row) {
        // Both column and row steps move 11 pixels down, so one tile step shifts by half as much
        // vertically as horizontally.
        return col * 11 + row * 11;
    }

    /**
     * Rolls how many monsters appear, their kinds and stats, and which of the 6 battle slots they
     * fill. The StatBlock at itemList index k goes with enemies[k].
     */
    private synchronized void spawnMonsters() {
        GameCanvas self = this;
        int total;
        // A boss battle has 1 to 3 monsters. Otherwise the roll of 11 gives 3 monsters at 4/11, 2
        // and 4 at 2/11 each, and 1, 5 and 6 at 1/11 each.
        if (isBossBattle) {
            total = self.randomInt(3) + 1;
        } else {
            switch (self.randomInt(11)) {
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
        // total is at most 6, which fits the 6 slots; placement below depends on that.
        creatureCount = (byte) total;

        enemies = new AnimatedSprite[creatureCount];
        // 몬스터 스탯 초기화
        itemList = null;
        itemList = new Vector();
        loopIndex = 0;
        // Every StatBlock is made before any kind is rolled, so the second loop can always index
        // itemList.
        while (loopIndex < creatureCount) {
            itemList.addElement(new StatBlock());
            loopIndex = (byte) (loopIndex + 1);
        }
        loopIndex = 0;
        int roll;
        while (loopIndex < creatureCount) {
            StatBlock block = (StatBlock) itemList.elementAt(loopIndex);
            GameCanvas self2 = this;
            roll = self2.randomInt(100);
            if (isBossBattle) {
                // In a boss battle each of kinds 0 to 7 has a 10% chance, and kind 8 takes the
                // remaining 20%.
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
                // Outside boss battles, each pair of scenes offers three kinds at 60/30/10%,
                // moving up one kind per pair. Example: scenes 7 and 8 give kind 3, 5 or 7. Any
                // other scene always gives kind 0.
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
            // The hp field holds the monster kind chosen here; the offset tables and sprite names
            // below are keyed on it.
            block.hp = (byte) roll;
            switch (((StatBlock)
                    itemList.elementAt(loopIndex)).hp) {
                case 0:
                    ((StatBlock)
                            itemList.elementAt(loopIndex)).luck = 2;
                    ((StatBlock)
                            itemList.elementAt(loopIndex)).defense = 2;
                    ((StatBlock)
                            itemList.elementAt(loopIndex)).mp = 2;
                    ((StatBlock)
                            itemList.elementAt(loopIndex)).agility = 8;
                    ((StatBlock)
                            itemList.elementAt(loopIndex)).attack = 4;
                    itemList.elementAt(loopIndex);
                    enemies[loopIndex] =
                            new AnimatedSprite("monster0");
                    enemies[loopIndex].setAnimation(0);
                    break;
                case 1:
                    enemies[loopIndex] =
                            new AnimatedSprite("monster1");
                    enemies[loopIndex].setAnimation(0);
                    ((StatBlock)
                            itemList.elementAt(loopIndex)).luck = 5;
                    ((StatBlock)
                            itemList.elementAt(loopIndex)).defense = 4;
                    ((StatBlock)
                            itemList.elementAt(loopIndex)).mp = 4;
                    ((StatBlock)
                            itemList.elementAt(loopIndex)).agility = 10;
                    ((StatBlock)
                            itemList.elementAt(loopIndex)).attack = 6;
                    itemList.elementAt(loopIndex);
                    break;
                case 2:
                    enemies[loopIndex] =
                            new AnimatedSprite("monster2");
                    enemies[loopIndex].setAnimation(0);
                    ((StatBlock)
                            itemList.elementAt(loopIndex)).luck = 8;
                    ((StatBlock)
                            itemList.elementAt(loopIndex)).defense = 6;
                    ((StatBlock)
                            itemList.elementAt(loopIndex)).mp = 6;
                    ((StatBlock)
                            itemList.elementAt(loopIndex)).agility = 12;
                    ((StatBlock)
                            itemList.elementAt(loopIndex)).attack = 8;
                    itemList.elementAt(loopIndex);
                    break;
                case 3:
                    enemies[loopIndex] =
                            new AnimatedSprite("monster3");
                    enemies[loopIndex].setAnimation(0);
                    ((StatBlock)
                            itemList.elementAt(loopIndex)).luck = 11;
                    ((StatBlock)
                            itemList.elementAt(loopIndex)).defense = 8;
                    ((StatBlock)
                            itemList.elementAt(loopIndex)).mp = 8;
                    ((StatBlock)
                            itemList.elementAt(loopIndex)).agility = 14;
                    ((StatBlock)
                            itemList.elementAt(loopIndex)).attack = 10;
                    itemList.elementAt(loopIndex);
                    break;
                case 4:
                    enemies[loopIndex] =
                            new AnimatedSprite("monster4");
                    enemies[loopIndex].setAnimation(0);
                    ((StatBlock)
                            itemList.elementAt(loopIndex)).luck = 14;
                    ((StatBlock)
                            itemList.elementAt(loopIndex)).defense = 10;
                    ((StatBlock)
                            itemList.elementAt(loopIndex)).mp = 10;
                    ((StatBlock)
                            itemList.elementAt(loopIndex)).agility = 16;
                    ((StatBlock)
                            itemList.elementAt(loopIndex)).attack = 12;
                    itemList.elementAt(loopIndex);
                    break;
                case 5:
                    enemies[loopIndex] =
                            new AnimatedSprite("monster5");
                    enemies[loopIndex].setAnimation(0);
                    ((StatBlock)
                            itemList.elementAt(loopIndex)).luck = 19;
                    ((StatBlock)
                            itemList.elementAt(loopIndex)).defense = 5;
                    ((StatBlock)
                            itemList.elementAt(loopIndex)).mp = 5;
                    ((StatBlock)
                            itemList.elementAt(loopIndex)).agility = 20;
                    ((StatBlock)
                            itemList.elementAt(loopIndex)).attack = 20;
                    itemList.elementAt(loopIndex);
                    break;
                case 6:
                    enemies[loopIndex] =
                            new AnimatedSprite("monster6");
                    enemies[loopIndex].setAnimation(0);
                    ((StatBlock)
                            itemList.elementAt(loopIndex)).luck = 24;
                    ((StatBlock)
                            itemList.elementAt(loopIndex)).defense = 10;
                    ((StatBlock)
                            itemList.elementAt(loopIndex)).mp = 10;
                    ((StatBlock)
                            itemList.elementAt(loopIndex)).agility = 22;
                    ((StatBlock)
                            itemList.elementAt(loopIndex)).attack = 25;
                    itemList.elementAt(loopIndex);
                    break;
                case 7:
                    enemies[loopIndex] =
                            new AnimatedSprite("monster7");
                    enemies[loopIndex].setAnimation(0);
                    ((StatBlock)
                            itemList.elementAt(loopIndex)).luck = 29;
                    ((StatBlock)
                            itemList.elementAt(loopIndex)).defense = 15;
                    ((StatBlock)
                            itemList.elementAt(loopIndex)).mp = 15;
                    ((StatBlock)
                            itemList.elementAt(loopIndex)).agility = 24;
                    ((StatBlock)
                            itemList.elementAt(loopIndex)).attack = 30;
                    itemList.elementAt(loopIndex);
                    break;
                case 8:
                    enemies[loopIndex] =
                            new AnimatedSprite("monster8");
                    enemies[loopIndex].setAnimation(0);
                    ((StatBlock)
                            itemList.elementAt(loopIndex)).luck = 35;
                    ((StatBlock)
                            itemList.elementAt(loopIndex)).defense = 20;
                    ((StatBlock)
                            itemList.elementAt(loopIndex)).mp = 20;
                    ((StatBlock)
                            itemList.elementAt(loopIndex)).agility = 26;
                    ((StatBlock)
                            itemList.elementAt(loopIndex)).attack = 35;
                    itemList.elementAt(loopIndex);
                    break;
                default:
                    break;
            }
            loopIndex = (byte) (loopIndex + 1);
        }
        // 배치 선택
        activeRow = (byte) -1;
        // enemyFlag marks which of the 6 slots are filled. activeRow keeps the first slot that was
        // chosen.
        enemyFlag = new boolean[6];
        loopIndex = 0;
        while (loopIndex < creatureCount) {
            // A random start slot is probed in a wrap-around line until a free slot turns up.
            // Since there are never more than 6 monsters, a free slot always exists.
            candidateSlot = (byte) randomInt(6);
            byte j = 0;
            while (j < 6) {
                if (!enemyFlag[candidateSlot])
                    break;
                candidateSlot = (byte) (candidateSlot + 1);
                if (candidateSlot >= 6) candidateSlot = 0;
                j = (byte) (j + 1);
            }
            if (activeRow < 0) activeRow = candidateSlot;
            enemyFlag[candidateSlot] = true;
            loopIndex = (byte) (loopIndex + 1);
        }
        count = 0;
        loopIndex = 0;
        // Slots 0 to 2 make one diagonal line starting at (70+w, 112+h). Slots 3 to 5 make a
        // second line one cell further along both axes. Example: slot 4 gets x = 70+w+w-w = 70+w
        // and y = 112+h+h+h = 112+3h.
        while (loopIndex < 6) {
            slotY = 112 + cellHeight;
            slotX = 70 + cellWidth;
            switch (loopIndex) {
                case 0:
                case 1:
                case 2:
                    slotX -= cellWidth * loopIndex;
                    slotY += cellHeight * loopIndex;
                    break;
                case 3:
                case 4:
                case 5:
                    slotX += cellWidth;
                    slotY += cellHeight;
                    candidateSlot = (byte) (loopIndex - 3);
                    slotX -= cellWidth * candidateSlot;
                    slotY += cellHeight * candidateSlot;
                    break;
                default:
                    break;
            }
            // Filled slots are numbered in slot order, so monster k takes the k-th filled slot
            // rather than the slot it rolled.
            if (enemyFlag[loopIndex]) {
                enemies[count].setAnimation(0);
                enemies[count].resetFrame();
                ((StatBlock)
                        itemList.elementAt(count)).gold = slotX + 22;
                ((StatBlock)
                        itemList.elementAt(count)).exp = slotY - 6;
                count++;
            }
            // The HUD label follows the first rolled slot. count-1 is the monster that was just
            // placed in it, and it is always placed because that slot is flagged.
            if (activeRow == loopIndex) {
                hudLabel.setPosition(slotX + monsterOffsetX
                        (((StatBlock)
                                itemList.elementAt(count - 1)).hp), slotY -
                        monsterOffsetY(((StatBlock) itemList
                                .elementAt(count - 1)).hp)
                );
            }
            loopIndex = (byte) (loopIndex + 1);
        }
    }

    /**
     * Horizontal draw offset for each monster kind 0-8; any other kind gets 0.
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
     * Height of each monster kind 0-8 above its slot, used to sit the label over the sprite; any
     * other kind gets 0.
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
     * A negative idx clears the flip on the hero's tile. transmitting becomes true only if no
     * other tile is still flipped. A non-negative idx flips that enemy's tile and clears
     * transmitting. Only the first matching tile is changed.
     */
    private void setTileFlag(int idx) {
        byte tx;
        byte ty;
        if (idx < 0) {
            tx = hero.mapColumn;
            ty = hero.mapRow;
        } else {
            tx = enemyCol[idx];
            ty = atkDelta[idx];
        }
        for (byte i = 0; i < assets.tileXs.length; i++) {
            if (assets.tileXs[i] == tx && assets.tileYs[i] == ty) {
                if (idx < 0) {
                    assets.flipped[i] = false;
                    assets.transmitting = true;
                    for (byte j = 0; j < assets.tileXs.length; j++) {
                        if (assets.flipped[j]) {
                            assets.transmitting = false;
                            return;
                        }
                    }
                } else {
                    assets.flipped[i] = true;
                    assets.transmitting = false;
                }
                return;
            }
        }
    }

    private void handleMove(int keyCode) {
        // Key code -1 acts on the tile the hero stands on; any other key only queues action 16.
        if (keyCode == -1) {
            pendingAction = 15;
            byte tx = hero.mapColumn;
            byte ty = hero.mapRow;
            assets.extra = null;
            // Standing on the selected tile leaves the map and starts the script scene for the
            // current stage column; no other tile effect runs.
            if (tx == TransmitLayer.selectedA &&
                    ty == TransmitLayer.selectedB) {
                ScriptRunner.startScene(stageColumn);
                finished = false;
                gameState = 0;
                exitMode = 2;
                localMusic.seekToPosition(TransmitLayer.phase);
                TransmitLayer.showMarker = true;
                ScriptRunner.mapActive = true;
                return;
            }
            switch (assets.typeAt(tx, ty)) {
                case 12:
                case 13:
                    // Exit tiles 12 and 13 work only while transmitting is set, meaning no tile is
                    // still flipped. The stage column then moves forward by one.
                    if (assets.transmitting) {
                        pendingAction = 99;
                        battleTimer = 10;
                        stageColumn++;
                    }
                    break;
                case 15: // 텔레포터 B
                    hero.mapColumn = assets.bX;
                    hero.mapRow = assets.bY;
                    // maxHp and maxMp hold the hero's sprite offset from the board, set to 2 px
                    // left and 28 px above the tile point. boardX and boardY shift the board so
                    // the tile point lands at (96, 190).
                    hero.maxHp = toScreenX(hero.mapColumn, hero.mapRow) + -2;
                    hero.maxMp = toScreenY(hero.mapColumn, hero.mapRow) + -28;
                    boardX = 96 - toScreenX(hero.mapColumn, hero.mapRow);
                    boardY = 190 - toScreenY(hero.mapColumn, hero.mapRow);
                    centerCamera();
                    break;
                case 16: // 텔레포터 A
                    hero.mapColumn = assets.aX;
                    hero.mapRow = assets.aY;
                    hero.maxHp = toScreenX(hero.mapColumn, hero.mapRow) + -2;
                    hero.maxMp = toScreenY(hero.mapColumn, hero.mapRow) + -28;
                    boardX = 96 - toScreenX(hero.mapColumn, hero.mapRow);
                    boardY = 190 - toScreenY(hero.mapColumn, hero.mapRow);
                    centerCamera();
                    break;
                case 17:
                    break;
                case 18:
                    break;
                case 20:
                    assets.extra = cursorSprite;
                    assets.extra.setAnimation(10);
                    assets.extra.resetFrame();
                    assets.extra.posX = cursor.posX + (cursor.tileWidth >> 1);
                    assets.extra.posY = cursor.posY;
                    assets.gapX = 0;
                    assets.gapY = 0;
                    pendingAction = 19;
                    assets.kind = 15;
                    break;
                case 21:
                    // Tile 21 sets the boss flag that spawnMonsters reads, and sceneEvent 2 makes
                    // the next dungeon fade-in queue action 15.
                    isBossBattle = true;
                    pendingAction = 22;
                    assets.extra = new AnimatedSprite(
                            loadImage("/smog.png"), "smog.bin");
                    assets.extra.setAnimation(0);
                    assets.extra.resetFrame();
                    assets.extra.posX = cursor.posX + (cursor.tileWidth >> 1);
                    assets.extra.posY = cursor.posY;
                    sceneEvent = 2;
                    assets.kind = 15;
                    break;
                case 22:
                    assets.extra = new AnimatedSprite(
                            selectedImage, "card.bin");
                    assets.extra.setAnimation(0);
                    assets.extra.resetFrame();
                    assets.extra.posX = cursor.posX + (cursor.tileWidth >> 1);
                    assets.extra.posY = cursor.posY - cursor.tileHeight;
                    assets.pending = screenWidth;
                    pendingAction = 18;
                    assets.kind = 2;
                    break;
                case 23:
                    assets.extra = cursorSprite;
                    assets.extra.setAnimation(5);
                    assets.extra.resetFrame();
                    assets.extra.posX = cursor.posX + (cursor.tileWidth >> 1);
                    assets.extra.posY = cursor.posY - cursor.tileHeight;
                    pendingAction = 23;
                    assets.kind = 15;
                    break;
                case 24:
                    assets.extra = cursorSprite;
                    // Each of the four effects has an even chance: classId goes up or down by one,
                    // or faceId goes up or down by one. No bounds are checked.
                    switch (randomInt(4)) {
                        case 0:
                            assets.extra.setAnimation(6);
                            hero.classId++;
                            break;
                        case 1:
                            hero.classId--;
                            assets.extra.setAnimation(7);
                            break;
                        case 2:
                            assets.extra.setAnimation(8);
                            hero.faceId++;
                            break;
                        case 3:
                            assets.extra.setAnimation(9);
                            hero.faceId--;
                            break;
                        default:
                            break;
                    }
                    assets.extra.resetFrame();
                    pendingAction = 17;
                    assets.kind = 15;
                    break;
                default:
                    break;
            }
        } else {
            pendingAction = 16;
        }
    }

    /**
     * Puts the hero cursor and every map monster sprite at their stored offsets plus the current
     * board origin. Call it after boardX or boardY change.
     */
    public static void centerCamera() {
        cursor.posX = hero.maxHp + boardX;
        cursor.posY = hero.maxMp + boardY;
        // 맵 위 몬스터 sprite 위치를 새로 고칩니다
        loopIndex = 0;
        while (loopIndex < enemyCount) {
            cards[loopIndex].posX = boardX + enemyOffX[loopIndex];
            cards[loopIndex].posY = boardY + enemyOffY[loopIndex];
            loopIndex = (byte) (loopIndex + 1);
        }
    }

    /**
     * Draws the dungeon view and HUD, then handles one command code. -7 starts the board scroll;
     * -4 to -1 draw the direction arrow and return.
     */
    private void drawScene2() {
        graphics.drawImage(background, screenWidth >> 1, screenHeight >> 1, 3);
        map.drawBricks(graphics);
        assets.render(graphics);
        loopIndex = 0;
        while (loopIndex < enemyCount) {
            cards[loopIndex].nextFrame();
            loopIndex = (byte) (loopIndex + 1);
        }
        loopIndex = 0;
        while (loopIndex < enemyCount) {
            // Only slots with a status of 0 or more are drawn; negative slots stay hidden while
            // they wait.
            if (enemyStatus[loopIndex] >= 0) {
                cards[loopIndex].posX = boardX + enemyOffX[loopIndex];
                cards[loopIndex].posY = boardY + enemyOffY[loopIndex];
                cards[loopIndex].drawAbove(graphics);
            }
            loopIndex = (byte) (loopIndex + 1);
        }
        cursor.posX = boardX + hero.maxHp;
        cursor.posY = boardY + hero.maxMp;
        cursor.draw(graphics);
        graphics.drawImage(bankImage, screenWidth, 0, 24);
        graphics.setColor(0);
        graphics.setFont(smallFont);
        // 230 - 105 puts the message at X = 125.
        graphics.drawString(message, 230 - 105, 15, 0);
        drawStats();
        graphics.drawImage(edgeImage, 0, screenHeight, 36);
        graphics.drawImage(systemImage, 8, 306, 36);
        drawCardSlotText(45, 284, 0, cardStyle);
        drawCardSlotText(71, 284, 1, cardStyle);
        drawCardSlotText(97, 284, 2, cardStyle);
        drawCardSlotText(123, 284, 3, cardStyle);
        drawCardSlotText(149, 284, 4, cardStyle);
        switch (commandCode) {
            case -7:
                gameState = 4;
                moveStep = 2;
                pendingAction = 9;
                loopIndex = 0;
                while (loopIndex < enemyCount) {
                    cards[loopIndex].posX = boardX + enemyOffX[loopIndex];
                    cards[loopIndex].posY = boardY + enemyOffY[loopIndex];
                    loopIndex = (byte) (loopIndex + 1);
                }
                // The scroll target puts the hero at (94, 162). sbW and sbH are reused here as the
                // per-step distance, which is 1/8 of the remaining gap. Example: a gap of 40 gives
                // a step of 5.
                minX = 94 - hero.maxHp;
                minY = 162 - hero.maxMp;
                sbW = boardX - minX;
                sbH = boardY - minY;
                sbW >>= 3;
                sbH >>= 3;
                cursor.posX = boardX + hero.maxHp;
                cursor.posY = boardY + hero.maxMp;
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

}
