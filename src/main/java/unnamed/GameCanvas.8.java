package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    static boolean finished = false;
    public boolean redraw = false;
    /**
     * 屏幕宽度
     */
    public static int screenWidth = 240;
    /**
     * 使用手机默认小字
     */
    public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, 8);
    /**
     * 使用等宽大字
     */
    public static final Font largeFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, 16);

    static byte gameState = (byte) 1;
    static byte colStep = (byte) 1;
    // 当前行为代码
    private static byte actionCode = (byte) 0;
    private static byte state;
    private int count;
    private int timer;

    public static byte pendingAction;
    public static byte level;
    public static String message = "";
    static byte fadeTimer;
    static byte actionCount;
    static byte mode;
    private ScriptRunner audio;
    private AnimatedSprite cardSprite = null;
    private int effectTimer;

    static AnimatedSprite cursorSprite;
    private byte battleTimer = (byte) -1;
    private boolean matchFound = false;
    private static byte actionChoice;
    private byte idleTicks = 0;
    private byte moveAction;
    private boolean[] confirmFlags;
    private byte movesLeft = 6;
    private boolean arrived = false;
    private byte focusIndex;
    private byte[] candidates = new byte[4];
    private byte[] path;
    private boolean[] openDirs = new boolean[4];
    private AnimatedSprite effect = null;
    private BrickMap map;
    private TransmitLayer assets;
    private byte attackFlag;
    private byte animFrames;
    private byte[] animDx;
    private byte[] animDy;
    /**
     * 选择框
     */
    static TileAnimation cursor = new TileAnimation(cursorSheet, 49, 40);
    private static int minX;
    private static int minY;
    static int boardX;
    static int boardY;
    static byte lastDirection = (byte) -1;
    private static byte lastOp = (byte) -1;
    static CharacterInfo hero = null;
    private static byte enemyCount;
    private static FrameAnimation[] cards = null;
    private byte[] enemyAlive = null;
    private byte[] dirMarks = null;
    private byte activeSlot = (byte) -1;
    private boolean slotMoved = false;
    private byte[] enemyCol;
    private byte[] atkDelta;
    private static int[] enemyOffX;
    private static int[] enemyOffY;
    private byte afterState;
    private byte actionType;

    private byte activeEntity;
    private FrameAnimation painter;
    private byte cursorX2;
    /**
     * 卡牌
     */
    private byte cardCount;
    private byte cardStyle;
    private byte cursorPos;
    private static boolean fadeOut;
    private static byte loopIndex;
    private byte candidateCount;
    private int anchorX;
    private int anchorY;
    private static int blockWidth;
    private static int blockHeight;
    private boolean battleStarted;
    /**
     * 背景图
     */
    Image background;


    /**
     * advanceState runs one tick of the action state machine chosen by actionCode. Each case
     * either moves a state forward or jumps actionCode to the next one, so a case that returns
     * without changing actionCode runs again on the next tick.
     */
    private void advanceState() {
        switch (actionCode) {
            case 3: {

                if (attackFlag > 0) {
                    if (animFrames <= 0) {
                        // attackFlag counts the path legs left to animate. Once it reaches zero,
                        // the move ends and setTileFlag and handleMove are called with -1, which
                        // stands for the hero.
                        attackFlag--;
                        if (attackFlag > 0) {
                            updateMove();
                        } else {
                            setTileFlag(-1);
                            handleMove(-1);
                        }
                        return;
                    }
                    // The step arrays are read from the front as animFrames counts down. With a
                    // length of 4 and animFrames at 4, index 0 is read, then 1, 2 and 3.
                    // animFrames must never go above the array length, or the index turns
                    // negative.
                    boardX -= animDx[animDx.length - animFrames];
                    boardY -= animDy[animDy.length - animFrames];
                    CharacterInfo characterInfo = hero;
                    // maxHp and maxMp hold the hero's offset from the board origin. The board
                    // shifts by minus the step and the hero by plus the step, so on screen the
                    // hero stays put while the world scrolls under it.
                    characterInfo.maxHp += animDx[animDx.length - animFrames];
                    characterInfo = hero;
                    characterInfo.maxMp += animDy[animDy.length - animFrames];
                    // The cursor frame only advances on the last three step frames of each leg of
                    // the move.
                    if (animFrames < 4) {
                        cursor.nextFrame();
                    }
                    animFrames--;

                    // The enemy cards are drawn at the board origin plus each enemy's own offset,
                    // so they must be repositioned every time boardX or boardY changes.
                    loopIndex = 0;
                    while (loopIndex < enemyCount) {
                        FrameAnimation card = cards[loopIndex];
                        card.posX = boardX + enemyOffX[loopIndex];
                        card = cards[loopIndex];
                        card.posY = boardY + enemyOffY[loopIndex];
                        loopIndex++;
                    }
                    // The cursor sprite follows the hero, which is the board origin plus the
                    // hero's offset.
                    cursor.posX = boardX + hero.maxHp;
                    cursor.posY = boardY + hero.maxMp;

                }
                break;
            }
            // This is the enemy counterpart of case 3. Each step shifts enemyOffX and enemyOffY of
            // activeSlot instead of the hero's offsets, and the finished move reports activeSlot.
            case 4:

                if (attackFlag > 0) {
                    if (animFrames <= 0) {
                        attackFlag--;
                        if (attackFlag > 0) {
                            updateAttack();
                            cursor.posX = boardX + hero.maxHp;
                            cursor.posY = boardY + hero.maxMp;

                            loopIndex = 0;
                            while (loopIndex < enemyCount) {
                                FrameAnimation card = cards[loopIndex];
                                card.posX = boardX + enemyOffX[loopIndex];
                                card = cards[loopIndex];
                                card.posY = boardY + enemyOffY[loopIndex];
                                loopIndex++;
                            }
                        } else {
                            setTileFlag(activeSlot);
                            handleMove(activeSlot);
                        }
                        return;
                    }
                    boardX -= animDx[animDx.length - animFrames];
                    boardY -= animDy[animDy.length - animFrames];
                    // activeSlot must be a valid enemy index here, because it indexes enemyOffX
                    // and enemyOffY directly.
                    enemyOffX[activeSlot] += animDx[animDx.length - animFrames];
                    enemyOffY[activeSlot] += animDy[animDy.length - animFrames];

                    animFrames--;
                    cursor.posX = boardX + hero.maxHp;
                    cursor.posY = boardY + hero.maxMp;
                    loopIndex = 0;
                    while (loopIndex < enemyCount) {
                        FrameAnimation card = cards[loopIndex];
                        card.posX = boardX + enemyOffX[loopIndex];
                        card = cards[loopIndex];
                        card.posY = boardY + enemyOffY[loopIndex];
                        loopIndex++;
                    }
                }
                break;
            // Case 9 scrolls the camera toward minX and minY through clampScroll until arrived is
            // set. actionType 2 is the hero's camera focus; any other value focuses on the enemy
            // in focusIndex.
            case 9:
                switch (actionType) {
                    case 2: {
                        clampScroll();
                        byte arrived1 = arrived ? (byte) 1 : 0;
                        if (arrived1 != 0) {
                            actionCode = 13;
                            // If the hand has fewer cards than cursorX2, replaceLastCard runs
                            // before cardCount is raised to cursorX2.
                            if (cardCount < cursorX2) {
                                replaceLastCard();
                            }
                            cardCount = cursorX2;
                            afterState = 2;
                            boardX = minX;
                            boardY = minY;
                        }
                        // 绘制世界单位
                        cursor.posX = boardX + hero.maxHp;
                        cursor.posY = boardY + hero.maxMp;

                        loopIndex = 0;
                        while (loopIndex < enemyCount) {
                            FrameAnimation card = cards[loopIndex];
                            card.posX = boardX + enemyOffX[loopIndex];
                            card = cards[loopIndex];
                            card.posY = boardY + enemyOffY[loopIndex];
                            loopIndex++;
                        }
                        return;
                    }
                    default: {
                        // focusIndex is copied before clampScroll runs, so the branch below acts
                        // on the focus this tick started with. -1 means nothing is left to focus
                        // on, and the turn goes back to the player.
                        byte mode = focusIndex;
                        clampScroll();
                        byte result = arrived ? (byte) 1 : 0;
                        if (result != 0) {
                            boardX = minX;
                            boardY = minY;
                            if (mode == -1) {
                                afterState = 2;
                                // timer starts negative so case 13 counts up through one 26-tick
                                // slot per missing card. For example, with cardCount at 3 it
                                // starts at -52.
                                timer = -(5 - cardCount) * 26;
                                actionCode = 13;
                                if (cardCount < cursorX2) {
                                    replaceLastCard();
                                }
                                cardCount = cursorX2;
                                battleTimer = -1;
                            } else if (slotMoved) {
                                effect = new AnimatedSprite("specialeffect");
                                effect.setAnimation(0);
                                effect.resetFrame();
                                effect.posX = 96;
                                effect.posY = 167;
                                effect.moving = true;
                                actionCode = 14;
                            } else {
                                // movesLeft counts camera arrivals down. Only when it reaches zero
                                // does the focused enemy plan a walk, and it is then reset to 5.
                                movesLeft--;
                                if (movesLeft <= 0) {
                                    // 为当前敌人随机生成1到5步的行走路线
                                    path = null;
                                    // randomInt(5) followed by the increment gives a path of 1 to
                                    // 5 steps. This holds if randomInt(n) returns a value from 0
                                    // to n-1.
                                    attackFlag = (byte) randomInt(5);
                                    attackFlag++;
                                    path = new byte[attackFlag];
                                    confirmFlags = new boolean[attackFlag];
                                    byte col = 0;
                                    byte row = 0;
                                    byte[] moves = new byte[attackFlag + 1];
                                    // moves[step] holds the negative code of the previous step,
                                    // and it is used to forbid stepping straight back. The enemy
                                    // uses direction codes 0 to 3 for up, down, left and right,
                                    // and moves stores them as -1 to -4.
                                    moves[0] = dirMarks[activeSlot];

                                    for (byte step = 0; step < attackFlag; step++) {
                                        for (byte dir = 0; dir < 4; dir++) {
                                            openDirs[dir] = false;
                                        }
                                        if (step == 0) {
                                            col = enemyCol[activeSlot];
                                            row = atkDelta[activeSlot];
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
                                                    lastOp = candidates[loopIndex];
                                                    break;
                                                }
                                                lastOp = 2;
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
                                                    lastOp = candidates[loopIndex];
                                                    break;
                                                }
                                                lastOp = 3;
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
                                                    lastOp = candidates[loopIndex];
                                                    break;
                                                }
                                                lastOp = 0;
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
                                                    lastOp = candidates[loopIndex];
                                                    break;
                                                }
                                                lastOp = 1;
                                                break;
                                            // If moves[step] is not one of -1 to -4, lastOp keeps
                                            // its value from before, so the first code read from
                                            // dirMarks needs to be in that range.
                                            default:
                                                break;
                                        }
                                        path[step] = lastOp;
                                        switch (lastOp) {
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
                                    row = atkDelta[activeSlot];
                                    candidateCount = 0;
                                    while (candidateCount < attackFlag) {
                                        confirmFlags[candidateCount] = false;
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
                                            confirmFlags[candidateCount] = true;
                                            break;
                                        }
                                        candidateCount++;
                                    }
                                    updateAttack();
                                    movesLeft = 5;
                                    actionCode = 4;
                                    // confirmFlags.length minus attackFlag is 0 here, because both
                                    // were set from the same count. So an attack is only triggered
                                    // when the very first step reaches the hero.
                                    if (this.confirmFlags[this.confirmFlags.length - this.attackFlag]) {
                                        this.moveAction = 4;
                                        // actionChoice is a random number from 0 to 3, and it
                                        // picks cursorSprite animation 1 to 4. The sprite is drawn
                                        // 20 pixels right of the cursor and 45 pixels above it.
                                        actionChoice = (byte) randomInt(4);
                                        idleTicks = 0;
                                        cursorSprite.posX = cursor.posX + 20;
                                        cursorSprite.posY = cursor.posY - 45;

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
                                        actionCode = 10;
                                    }
                                }
                            }
                        }
                        // 绘制世界单位的投影
                        cursor.posX = boardX + hero.maxHp;
                        cursor.posY = boardY + hero.maxMp;
                        loopIndex = 0;
                        while (loopIndex < enemyCount) {
                            FrameAnimation card = cards[loopIndex];
                            card.posX = boardX + enemyOffX[loopIndex];
                            card = cards[loopIndex];
                            card.posY = boardY + enemyOffY[loopIndex];
                            loopIndex++;
                        }
                        return;
                    }
                }
            case 10:
                // This waits 25 ticks after an attack choice is shown, then clears the choice and
                // gives case 12 a 5-tick countdown.
                idleTicks++;
                if (idleTicks <= 25) {
                    return;
                }
                actionChoice = (byte) -1;
                timer = 5;
                actionCode = 12;
                return;
            case 12:
                timer--;
                // When the countdown goes below zero, the game moves to gameState 7 with a
                // fade-out, and the block scroll is reset to zero.
                if (timer < 0) {
                    gameState = 7;
                    mode = 4;
                    blockWidth = 0;
                    blockHeight = 0;
                    fadeOut = true;
                    fadeTimer = 5;
                    return;
                }
                return;
            case 13:
                // timer climbs by 7 each tick and is capped at 26, so one card slot takes 4 ticks
                // to fill. Starting at 0, it goes 7, 14, 21 and then 26. Only a full timer
                // advances the menu.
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
                        // cardCount-1. Then the card style resets and armorId goes up by one,
                        // capped at moveSpeed.
                        if (cursorPos < cardCount && cursorPos >= 0) {
                            break;
                        }
                        cardStyle = 0;
                        CharacterInfo characterInfo = hero;
                        characterInfo.armorId++;
                        if (hero.armorId > hero.moveSpeed) {
                            hero.armorId = hero.moveSpeed;
                        }
                        actionCode = afterState;
                        return;
                    case 3: {
                        // This is afterState 3. Once the cursor leaves the first cardCount-1
                        // slots, a card is used up and the hero's path of attackFlag steps is
                        // built.
                        if (cursorPos < cardCount - 1 && cursorPos >= 0) {
                            break;
                        }
                        cardCount--;

                        actionCode = afterState;

                        path = null;
                        path = new byte[attackFlag];
                        confirmFlags = new boolean[attackFlag];
                        byte col = 0;
                        byte row = 0;
                        byte[] moves = new byte[attackFlag + 1];
                        // The hero path uses codes 1 to 4 for up, down, left and right, with 0
                        // meaning stop. This is shifted by one from the enemy code set above, so
                        // the two must not be mixed.
                        moves[0] = lastDirection;
                        // 检查道路是否可行
                        for (byte step = 0; step < attackFlag; step++) {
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
                            // The reverse of the last step is closed off first. The path goes on
                            // only when exactly one way forward is open, or when the only choice
                            // is sideways. A fork, such as forward plus a side way or both sides,
                            // writes 0 and ends the path.
                            switch (moves[step]) {
                                case -1:
                                    openDirs[1] = false;
                                    if (openDirs[0]) {
                                        if (openDirs[2] || openDirs[3]) {
                                            lastOp = 0;
                                        } else {
                                            lastOp = 1;
                                        }
                                    } else if (!openDirs[2] && !openDirs[3]) {
                                        lastOp = 2;
                                    } else if (openDirs[2] && openDirs[3]) {
                                        lastOp = 0;
                                    } else if (openDirs[2]) {
                                        lastOp = 3;
                                    } else {
                                        lastOp = 4;
                                    }
                                    break;
                                case -2:
                                    openDirs[0] = false;
                                    if (openDirs[1]) {
                                        if (openDirs[2] || openDirs[3]) {
                                            lastOp = 0;
                                        } else {
                                            lastOp = 2;
                                        }
                                    } else if (!openDirs[2] && !openDirs[3]) {
                                        lastOp = 1;
                                    } else if (openDirs[2] && openDirs[3]) {
                                        lastOp = 0;
                                    } else if (openDirs[2]) {
                                        lastOp = 3;
                                    } else {
                                        lastOp = 4;
                                    }
                                    break;
                                case -3:
                                    openDirs[3] = false;
                                    if (openDirs[2]) {
                                        if (openDirs[0] || openDirs[1]) {
                                            lastOp = 0;
                                        } else {
                                            lastOp = 3;
                                        }
                                    } else if (!openDirs[0] && !openDirs[1]) {
                                        lastOp = 4;
                                    } else if (openDirs[0] && openDirs[1]) {
                                        lastOp = 0;
                                    } else if (openDirs[0]) {
                                        lastOp = 1;
                                    } else {
                                        lastOp = 2;
                                    }
                                    break;
                                case -4:
                                    openDirs[2] = false;
                                    if (openDirs[3]) {
                                        if (openDirs[0] || openDirs[1]) {
                                            lastOp = 0;
                                        } else {
                                            lastOp = 4;
                                        }
                                    } else if (!openDirs[0] && !openDirs[1]) {
                                        lastOp = 3;
                                    } else if (openDirs[0] && openDirs[1]) {
                                        lastOp = 0;
                                    } else if (openDirs[0]) {
                                        lastOp = 1;
                                    } else {
                                        lastOp = 2;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            path[step] = lastOp;
                            switch (lastOp) {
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
                            if (lastOp == 0) {
                                break;
                            }
                        }
                        col = hero.mapColumn;
                        row = hero.mapRow;

                        for (int step = 0; step < attackFlag; step++) {
                            confirmFlags[step] = false;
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
                                // Only enemies whose enemyAlive is 0 or more can be hit. Every
                                // step that lands on one is flagged, and activeEntity ends up as
                                // the last one matched.
                                if (enemyCol[enemy] == col && atkDelta[enemy] == row && enemyAlive[enemy] >= 0) {
                                    activeEntity = (byte) enemy;
                                    matchFound = true;
                                    break;
                                }
                            }
                            if (matchFound) {
                                confirmFlags[step] = true;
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
                // When the effect finishes, the focused enemy's enemyAlive is set to 0 before the
                // camera moves to the next target.
                if (effect.isLastFrame()) {
                    enemyAlive[activeSlot] = 0;
                    slotMoved = false;
                    effect = null;
                    centerOnTarget();
                    return;
                }
                effect.nextFrame();
                return;
            case 15: {
                advanceQueue();
                if (activeSlot >= 0 && activeSlot < enemyCount) {
                    // The camera target puts the enemy at screen position 98,167. Because
                    // anchorX>>3 splits the distance into eighths, a gap of 80 pixels gives a
                    // blockWidth of 10.
                    minX = 98 - enemyOffX[activeSlot];
                    minY = 167 - enemyOffY[activeSlot];

                    anchorX = boardX - minX;
                    anchorY = boardY - minY;

                    blockWidth = anchorX >> 3;
                    blockHeight = anchorY >> 3;
                    focusIndex = activeSlot;
                    actionType = -1;
                    actionCode = 9;
                    return;
                }
                // If no valid enemy is left after advanceQueue, the hand is refilled and control
                // goes back to the player, the same way case 9 does for focus -1.
                if (cardCount < cursorX2) {
                    replaceLastCard();
                }
                cardCount = cursorX2;

                timer = -(5 - cardCount) * 26;
                actionCode = 13;
                afterState = 2;
                battleTimer = -1;
                return;
            }
            case 16:

                advanceQueue();

                if (activeSlot < 0) {
                    // The hero target is 94,162. This is 4 and 5 pixels off the enemy target,
                    // which lines the two kinds of sprite up at the same place.
                    minX = 94 - hero.maxHp;
                    minY = 162 - hero.maxMp;
                    anchorX = boardX - minX;
                    anchorY = boardY - minY;

                    blockWidth = anchorX >> 3;
                    blockHeight = anchorY >> 3;
                    focusIndex = -1;
                    actionType = 2;
                    actionCode = 9;

                } else {
                    minX = 98 - enemyOffX[activeSlot];
                    minY = 167 - enemyOffY[activeSlot];
                    anchorX = boardX - minX;
                    anchorY = boardY - minY;

                    blockWidth = anchorX >> 3;
                    blockHeight = anchorY >> 3;
                    focusIndex = activeSlot;
                    actionType = -1;
                    actionCode = 9;
                }
                cursor.posX = boardX + hero.maxHp;
                cursor.posY = boardY + hero.maxMp;

                loopIndex = 0;

                while (loopIndex < enemyCount) {
                    FrameAnimation card = cards[loopIndex];
                    card.posX = boardX + enemyOffX[loopIndex];
                    card = cards[loopIndex];
                    card.posY = boardY + enemyOffY[loopIndex];
                    loopIndex++;
                }
                return;
            case 17:
                if (assets.extra.isLastFrame()) {
                    assets.extra = null;
                    actionCode = assets.kind;
                } else {
                    assets.extra.nextFrame();
                }
                return;
            case 18: {
                if (assets.extra != null) {
                    if (assets.extra.isLastFrame()) {
                        assets.extra = null;

                        // When the effect ends, the slide-in starts at the screen's right edge and
                        // moves left 4 pixels per tick. It finishes once the position drops below
                        // 45, which takes 49 ticks from 240.
                        assets.pending = (int) screenWidth;

                        cardCount = cursorX2;

                        dealHand(false);
                    } else {
                        assets.extra.nextFrame();
                    }
                } else {

                    assets.pending -= (int) 4;

                    if (assets.pending < 45) {
                        cardStyle = 0;

                        actionCode = 2;
                    }
                }
                return;
            }
            case 19:
                if (assets.extra != null) {
                    if (assets.extra.isLastFrame()) {
                        assets.extra = null;
                    } else {
                        assets.extra.nextFrame();
                    }
                }
                // The gauge fill runs for 21 ticks, with gapX from 0 to 20. The earlier gain, kept
                // in gapY, is taken off before the new one is added, so armorId rises to half of
                // moveSpeed in total instead of adding up.
                if (assets.gapX > (int) 20) {
                    actionCode = assets.kind;
                    assets.extra = null;
                } else {
                    int gain = (hero.moveSpeed >> 1) * assets.gapX;
                    gain = gain / 20;
                    hero.armorId -= assets.gapY;
                    hero.armorId += gain;
                    assets.gapY = (byte) gain;
                    // If armorId ends up at or below zero, it is set to moveSpeed, the same as
                    // when it reaches or passes moveSpeed.
                    if (hero.armorId >= hero.moveSpeed || hero.armorId <= 0) {
                        hero.armorId = hero.moveSpeed;
                    }
                }
                assets.gapX++;
                return;
            case 22: {
                if (assets.extra.isLastFrame()) {
                    actionCode = 12;
                    assets.extra = null;
                } else {
                    assets.extra.nextFrame();
                }
                return;
            }
            case 23:
                if (assets.extra.isLastFrame()) {
                    assets.extra = null;
                    actionCode = assets.kind;
                    // When the effect ends, the hero turns around. Each of -1 to -4 swaps with its
                    // opposite, and the matching cursor sequence 1 to 4 is selected.
                    switch (lastDirection) {
                        case -4:
                            lastDirection = -3;
                            cursor.selectSequence((byte) 3);
                            break;
                        case -3:
                            lastDirection = -4;
                            cursor.selectSequence((byte) 4);
                            break;
                        case -2:
                            lastDirection = -1;
                            cursor.selectSequence((byte) 1);
                            break;
                        case -1:
                            lastDirection = -2;
                            cursor.selectSequence((byte) 2);
                            break;
                    }
                    cursor.resetFrame();
                    return;
                }
                assets.extra.nextFrame();
                return;
            case 24:
                if (this.cardSprite != null) {
                    if (this.cardSprite.isLastFrame()) {
                        this.cardSprite = null;
                        this.effectTimer = screenWidth;
                        this.dealHand(false);
                        return;
                    }
                    this.cardSprite.nextFrame();
                    return;
                }
                // This does the same slide as case 18, but on effectTimer. The state that follows
                // comes from afterState.
                this.effectTimer -= 4;
                if (this.effectTimer < 45) {
                    actionCode = this.afterState;
                    switch (this.afterState) {
                        case 2:
                            actionCode = 2;
                            this.cardStyle = 0;
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 99:
                // battleTimer counts down first, and only when it goes below zero are the level
                // script reloaded, the battle flags reset and sound 0 played.
                battleTimer--;
                if (battleTimer < 0) {
                    ScriptRunner.load(level);
                    finished = false;
                    mode = 4;
                    gameState = 7;
                    fadeTimer = 0;
                    fadeOut = true;
                    battleStarted = false;
                    blockHeight = 0;
                    blockWidth = 0;
                    actionCount = 0;
                    audio.play((byte) 0);
                }
                return;
            default:
                break;
        }
    }

}
