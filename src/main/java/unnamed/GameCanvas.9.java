package unnamed;

import com.mid.Midlet;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

//游戏画面类
public final class GameCanvas extends Canvas implements Runnable {
    static boolean finished = false;
    //字符串分行后的向量集
    private Vector lines = null;
    //主循环运行标记
    public boolean dirty = false;
    //逻辑更新标记
    public boolean redraw = false;
    //退出程序标记
    private boolean loaded = false;
    public static int screenWidth = 240;//屏幕的宽,全局变量,用于处理
    public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM,
            Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final Font largeFont = Font.getFont(Font.FACE_MONOSPACE,
            Font.STYLE_PLAIN, Font.SIZE_LARGE);
    //游戏状态 返回状态 菜单选项
    static byte gameState = 1;
    private static byte introPhase;
    private static byte menuPhase = 1;
    //正在显示帮助文字
    private static boolean busy = false;
    static byte stage = 1;
    //用户输入
    private int commandCode;
    private int timer;
    private String[] menuLabels = {"帮助", "状态", "退出", "任务"};
    //字节流
    private InputStream stream = null;
    private int mapBytesLeft;
    //当前关卡
    public static byte level;
    static byte fadeTimer;
    //是否有存档
    private static boolean hasSave = false;
    static byte actionCount, mode;
    //确认后延迟的帧数
    private static byte delayTicks = (byte) -1;
    private ScriptRunner audio;
    static Animation cursorSprite;
    //阴影图片
    Image shadowImage = loadImage("/shadow.png");
    private boolean arrived = false;
    //地图格子宽高
    private byte cellWidth, cellHeight;
    private BrickMap map;
    static int boardX, boardY;
    static CharacterInfo hero = null;
    private FrameAnimation painter;
    private byte cursorX2, cardCount, cardStyle;
    private int introTicks;
    private Image backgroundImage;
    private static boolean fadeOut;
    //地图坐标
    private int anchorX, anchorY, tileCol, tileRow;
    private static int blockWidth, blockHeight;
    private boolean battleStarted;
    public static boolean keyLocked;
    private Random random;
    //帮助画面页数
    private int helpIndex;
    //帮助项
    private Vector helpPages;

    public final void run() {
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
        }
        //时间差 当前时间 上次执行时间
        long deltaTime, time1, time = System.currentTimeMillis();
        // The outer loop keeps the thread alive while dirty is set. Ticks only happen while redraw
        // is also set. Clearing both is the only way out of the loop.
        while (dirty) {
            while (redraw) {
                time1 = System.currentTimeMillis();
                //取两次的时间差,状态3时不等待
                if ((deltaTime = time1 - time) > 100 || gameState == 3) {
                    time = time1;
                    switch (gameState) {
                        case 0:
                            audio.update();
                            audio.onKey(commandCode);
                            commandCode = 0;
                            break;
                        case 4:
                            advanceState();
                            handleActionKeys();
                            commandCode = 0;
                            break;
                        case 5:
                            runStateMachine();
                            handleLevelKeys();
                            commandCode = 0;
                            break;
                        case 6:
                            // Converts the board offset into isometric tile coordinates around the
                            // fixed screen point (96, 190). For example, with boardX = boardY = 0,
                            // cellWidth 32 and cellHeight 16: column 96/32 = 3, row 190/16 = 11,
                            // anchorX = (3+11)/2 = 7, anchorY = (11-3)/2 = 4. cellWidth and
                            // cellHeight must be nonzero before state 6 runs.
                            anchorX = 96 - boardX;
                            anchorY = 190 - boardY;
                            tileCol = anchorX / cellWidth;
                            tileRow = anchorY / cellHeight;
                            anchorX = (tileCol + tileRow) / 2;
                            anchorY = (tileRow - tileCol) / 2;
                            //根据方向键移动地图
                            switch (commandCode) {
                                // Each step moves the board 4 pixels across and 2 down or up,
                                // which keeps the 2:1 isometric slope. A step is refused once the
                                // anchor tile reaches the map edge (0 or cols-1 / rows-1).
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
                        case 1:
                            // Intro timeline at 100 ms per tick: tick 1 shows the first image,
                            // tick 10 shows the logo, and tick 20 switches to the main menu.
                            if (introTicks < 30) {
                                introTicks++;
                                if (introTicks == 1) {
                                    // The old image is dropped before the next one is loaded, so
                                    // both are not referenced at once.
                                    backgroundImage = null;
                                    backgroundImage = loadImage("/MoSoftStar.png");
                                } else if (introTicks == 10) {
                                    backgroundImage = null;
                                    backgroundImage = loadImage("/logo.png");
                                } else if (introTicks == 20) {
                                    gameState = 2;
                                    introPhase = 0;
                                    menuPhase = 1;
                                    arrived = false;
                                    this.blockWidth = smallFont.stringWidth("S");
                                    this.blockHeight = 0;
                                    anchorX = 0;
                                }
                            }
                            break;
                        case 2://主菜单
                            // delayTicks is -1 when idle. Confirm sets it to 2, so the chosen
                            // option runs two ticks later, about 200 ms. Keys are ignored until
                            // then.
                            if (delayTicks < 0) {
                                switch (commandCode) {
                                    case -7:
                                        switch (menuPhase) {
                                            case 3:
                                                busy = false;
                                                break;
                                            case 8:
                                            case 9:
                                            case 10:
                                                if (!busy) {
                                                    // Leaving the in-game menu returns to the state
                                                    // saved in introPhase.
                                                    gameState = introPhase;
                                                    cardStyle = 0;
                                                } else {//正在显示帮助文字
                                                    busy = false;
                                                    lines = null;
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    case -3://left
                                        switch (menuPhase) {
                                            case 1:
                                                if (!busy) {
                                                    menuPhase = 4;
                                                }
                                                break;
                                            case 2:
                                                if (!busy) {
                                                    menuPhase = 1;
                                                }
                                                break;
                                            case 3:
                                                if (!busy) {
                                                    if (hasSave) {
                                                        menuPhase = 2;
                                                    } else {
                                                        menuPhase = 1;
                                                    }
                                                } else {//上一页帮助
                                                    previousHelpPage();
                                                    lines = wrapText(currentHelpPage(), screenWidth - 4, smallFont);
                                                }
                                                break;
                                            case 4:
                                                if (!busy) {
                                                    menuPhase = 3;
                                                }
                                                break;
                                            case 8:
                                                if (!busy) {
                                                    menuPhase = 10;
                                                } else {//上一页帮助
                                                    previousHelpPage();
                                                    lines = wrapText(currentHelpPage(), screenWidth - 4, smallFont);
                                                }
                                                break;
                                            case 9:
                                                if (!busy) {
                                                    menuPhase = 8;
                                                }
                                                break;
                                            case 10:
                                                if (!busy) {
                                                    menuPhase = 9;
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    case -4://right
                                        switch (menuPhase) {
                                            case 1:
                                                if (!busy) {
                                                    // Continue (2) is skipped when there is no save.
                                                    // Moving left from help (3) below does the same.
                                                    menuPhase = (byte) (hasSave ? 2 : 3);
                                                }
                                                break;
                                            case 2:
                                                if (!busy) {
                                                    menuPhase = 3;
                                                }
                                                break;
                                            case 3:
                                                if (!busy) {
                                                    menuPhase = 4;
                                                } else {//下一页帮助
                                                    nextHelpPage();
                                                    lines = wrapText(currentHelpPage(), screenWidth - 4, smallFont);
                                                }
                                                break;
                                            case 4:
                                                if (!busy) {
                                                    menuPhase = 1;
                                                }
                                                break;
                                            case 8:
                                                if (!busy) {
                                                    menuPhase = 9;
                                                } else {//下一页帮助
                                                    nextHelpPage();
                                                    lines = wrapText(currentHelpPage(), screenWidth - 4, smallFont);
                                                }
                                                break;
                                            case 9:
                                                if (!busy) {
                                                    menuPhase = 10;
                                                }
                                                break;
                                            case 10:
                                                if (!busy) {
                                                    menuPhase = 8;
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    case 42://*键,音乐开关
                                        if (keyLocked) {
                                            releasePlayer();
                                            keyLocked = false;
                                        } else {
                                            // Picks the music track from introPhase: 4 plays track
                                            // 1, 5 plays track 2, anything else plays track 0.
                                            int n = 0;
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
                                            keyLocked = true;
                                        }
                                        break;
                                    case 53://5键
                                    case -6:
                                    case -5:
                                        switch (menuPhase) {
                                            case 1:
                                            case 2:
                                            case 3:
                                                if (!busy) {
                                                    delayTicks = 2;
                                                }
                                                break;
                                            case 4:
                                                if (keyLocked) {
                                                    releasePlayer();
                                                }
                                                if (!busy) {
                                                    delayTicks = 2;
                                                }
                                                break;
                                            case 8:
                                                if (!busy) {
                                                    lines = new Vector();
                                                    lines = wrapText(currentHelpPage(), screenWidth - 4, smallFont);
                                                    busy = true;
                                                }
                                                break;
                                            case 9:
                                                busy = true;
                                                break;
                                            case 10:
                                                // Returning to the main menu reloads the logo,
                                                // clears busy and any pending delay, and restarts
                                                // track 0 if music is on.
                                                backgroundImage = null;
                                                backgroundImage = loadImage("/logo.png");
                                                introPhase = 0;
                                                releaseResources();
                                                busy = false;
                                                delayTicks = -1;
                                                if (keyLocked) {
                                                    releasePlayer();
                                                    playMusic(true, 0);
                                                }
                                                menuPhase = 1;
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
                            // This fires only on the tick that counts delayTicks down to 0.
                            // Setting it back to -1 first lets the next keypress be read.
                            if (delayTicks == 0)//延迟结束,执行选项
                            {
                                delayTicks = -1;
                                switch (menuPhase) {
                                    case 1://新游戏
                                        level = 1;
                                        audio = null;
                                        audio = new ScriptRunner();
                                        // The reset is done on a fresh ScriptRunner before the
                                        // scene starts, so no script state carries over from an
                                        // earlier game.
                                        ScriptRunner.reset();
                                        cardCount = 5;
                                        cursorX2 = 5;
                                        dealHand(true);
                                        hero = new CharacterInfo();
                                        ScriptRunner.startScene(level);
                                        finished = false;
                                        audio.seekToPosition((byte) 0);
                                        gameState = 7;
                                        mode = 2;
                                        fadeTimer = 0;
                                        actionCount = 0;
                                        fadeOut = true;
                                        blockHeight = 0;
                                        blockWidth = 0;
                                        battleStarted = false;
                                        if (keyLocked) {
                                            releasePlayer();
                                        }
                                        break;
                                    case 2://继续游戏
                                        hero = null;
                                        hero = new CharacterInfo();
                                        audio = null;
                                        audio = new ScriptRunner();
                                        ScriptRunner.reset();
                                        // loadGame runs before dealHand and startScene(level), so
                                        // the scene opened is the loaded level, not level 1.
                                        loadGame();
                                        cardCount = 5;
                                        cursorX2 = 5;
                                        dealHand(true);
                                        ScriptRunner.startScene(level);
                                        finished = false;
                                        audio.seekToPosition((byte) 0);
                                        gameState = 7;
                                        mode = 2;
                                        fadeTimer = 0;
                                        actionCount = 0;
                                        fadeOut = true;
                                        blockHeight = 0;
                                        blockWidth = 0;
                                        battleStarted = false;
                                        if (keyLocked) {
                                            releasePlayer();
                                        }
                                        break;
                                    case 3://显示帮助
                                        if (!busy) {
                                            lines = new Vector();
                                            lines = wrapText(currentHelpPage(), screenWidth - 4, smallFont);
                                            busy = true;
                                        }
                                        break;
                                    case 4://退出程序
                                        // Clearing both flags ends both loops. loaded tells the
                                        // code after the loop to tear down the MIDlet.
                                        redraw = false;
                                        dirty = false;
                                        loaded = true;
                                        break;
                                    case 8:
                                        if (!busy) {
                                            lines = new Vector();
                                            lines = wrapText(currentHelpPage(), screenWidth - 4, smallFont);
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
                                        menuPhase = 1;
                                        break;
                                    default:
                                        break;
                                }
                            }
                            commandCode = 0;
                            break;
                        default:
                            break;
                    }
                    repaint();
                    serviceRepaints();
                }
            }//end while(redraw)
        }//end while(dirty)
        // Only the exit option sets loaded. Leaving the loops any other way does not destroy the
        // application.
        if (loaded) {
            System.gc();
            Midlet.app.destroyApp(true);
            Midlet.app.notifyDestroyed();
            Midlet.app = null;
        }
    }

    /**
     * Clears both block counters and sets fadeOut, the same values a new or continued game starts
     * with.
     */
    static void resetScores() {
        blockWidth = 0;
        blockHeight = 0;
        fadeOut = true;
    }

    //下一页帮助
    private void nextHelpPage() {
        helpIndex++;
        // Wraps from the last page back to page 0.
        if (helpIndex >= helpPages.size()) {
            helpIndex = 0;
        }
    }

    //上一页帮助
    private void previousHelpPage() {
        // Wraps to the last page. helpPages must already exist, which holds because busy is only
        // set after currentHelpPage has built it.
        if (helpIndex == 0) {
            helpIndex = helpPages.size() - 1;
        } else {
            helpIndex--;
        }
    }

    //按竖杠分隔字符串,返回字符串数组
    public static String[] splitByBar(String s, char delimiter) {
        // Pieces are kept in order, and the text after the last bar is always added, so a string
        // with no bar gives a one-element array.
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
        // Any failure returns null, so callers must handle a missing image.
        try {
            return Image.createImage(s);
        } catch (Exception e) {
        }
        return null;
    }

    //random int generator
    private int randomInt(int i) {
        // The remainder is taken before abs, so the result lies in 0..i-1 for positive i. i must
        // not be 0.
        int j = random.nextInt();
        return Math.abs(j % i);
    }

    public final String getTitle() {
        // Shows the page number 1-based, so index 0 is shown as page 1.
        return "第   " + (helpIndex + 1) + "   頁";
    }

    private String currentHelpPage() {
        // The pages are built once, on first use. The index is then clamped into range, so a stale
        // helpIndex never goes out of bounds.
        if (helpPages == null) {
            helpPages = new Vector();
            helpPages.removeAllElements();
            helpPages.addElement("简介\n神与魔在一场毁天灭地的旷世大战后销声匿迹。人类获得了新世界的支配权。然而神与魔强大的威力始终让有心人垂涎叁尺，这个并不安稳的世界秩序终於又变得暗潮汹涌起来。\n");
            helpPages.addElement("按键\n \n方向键:切换方向/选项\\n中心键：确认\\n左键：系统选项\\n右键：返回\\n星号键：音乐开关\\n井号键：查看地图\n");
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
        // Splits on '\n' and on pixel width. A character that would push the line past width
        // starts the next line. For example, with width 10 and 4-pixel characters, "abcd" is split
        // as "ab" and then "cd".
        Vector vector = new Vector();
        //子串起点 子串长度 当前行宽
        int subStrHead = 0, subStrLen = 0, xPos = 0;
        // A null message is treated as empty and gives an empty vector.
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
                    // The overflowing character becomes the first character of the new line, and
                    // its width starts the new line's count.
                    subStrLen = 1;//字串长重置-当前第一个
                    xPos = font.charWidth(temp[i]);
                } else if (i < temp.length - 1) {
                    subStrLen++;
                } else {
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
        DataInputStream dis = new DataInputStream(ins);
        try {
            // readUTF expects a two-byte length followed by modified UTF-8. Any failure returns
            // null.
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
            // Bytes are little-endian. Only the first byte is masked to unsigned, and byte j is
            // shifted by 8*j. For example, 0x34, 0x12 gives 0x1234. A failure returns -1.
            int value = buffer[j] & 0xff;
            for (j++; j < nBytes; j++) {
                value += buffer[j] << (j << 3);
                //即value=buffer[j]<<(j*8)移位方式权值因子
            }
            return value;
        } catch (Exception ex) {
        }
        return -1;
    }

    public static byte readByte(InputStream ins) {
        byte buffer[] = new byte[1];
        try {
            ins.read(buffer, 0, 1);
            byte value = buffer[0];
            return value;
        } catch (Exception ex) {
        }
        // A failure returns -1, which cannot be told apart from a stored byte of 0xFF.
        return -1;//返回异常
    }

    public static boolean readBoolean(InputStream ins) {
        byte buffer[] = new byte[1];
        try {
            //一次只读一个字节容量
            ins.read(buffer, 0, 1);
            // Any nonzero byte reads as true. A failure reads as false.
            return buffer[0] != 0;
        } catch (Exception ex) {
        }
        return false;
    }
}//end class GameCanvas
