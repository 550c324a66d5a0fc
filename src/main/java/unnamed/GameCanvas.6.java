package unnamed;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas
        implements Runnable {

    public boolean dirty = false;
    public boolean repaint = false;
    public static int screenWidth = 240;
    public static int screenHeight = 320;
    private int canvasWidth;
    private int canvasHeight;
    public static final Font smallFont = Font.getFont(0, 0, 8);
    public static final Font largeFont = Font.getFont(32, 0, 16);
    static byte gameState = 1;
    private static byte startMode = 1;
    private static boolean holdFlag = false;
    static byte loadStep = 1;
    private static byte actionTimer = 0;
    private static byte phase;
    private Graphics g = null;
    private int introFrame;
    private int slideOffset;
    private InputStream mapStream = null;
    private int loadTotal;
    private int loadProgress;
    public static byte encounterType;
    public static byte joyBits;
    public static byte floor;
    static byte battleStep;
    static byte viewMode;
    private boolean battleEnded = false;
    static byte nextGameState;
    private static Image back;
    private ScriptRunner sRunner;
    private AnimatedSprite currDlgSprite = null;
    private int slotBaseX;
    private boolean triggerFlag;
    Image shadowImage = loadImage("/shadow.png");
    private byte focusUnit;
    private byte mapDrawX;
    private byte mapDrawY;
    private BrickMap map;
    private TransmitLayer mapLayer2;
    static Cursor playerSprite = new Cursor(GameCanvas.playerImage, 49, 40);
    private static int anchorX;
    private static int anchorY;
    static int originX;
    static int originY;
    static byte markedUnit = -1;
    static CharacterInfo hero = null;
    private static byte unitCount;
    private static Sprite[] unitSprites = null;
    private byte[] unitStatus = null;
    private byte[] unitFlags = null;
    private byte targetIndex = -1;
    private byte[] unitCols;
    private byte[] unitRows;
    private static int[] unitOffsetX;
    private static int[] unitOffsetY;
    private byte stepIndex;
    private byte[] drawOrder;
    private byte activeUnit;
    private Vector popups;
    private Sprite focusSprite;
    private static Image edgeImage = loadImage("/dungeonedge.png");
    static int[] cards;
    private byte cardCount;
    private byte slotStyle;
    private byte selectedCard;
    private int shopState;
    private Image backgroundImage;
    private static boolean needsScroll;
    private static byte counter;
    private byte loadRow;
    private int scrollDX;
    private int scrollDY;
    private static int scrollStepX;
    private static int scrollStepY;
    private boolean scriptResumed;
    public static boolean soundOn;
    private int dialogX;
    private int dialogY;
    private int dialogW;
    static String dialogText;
    Image unitImage;
    Image altUnitImage;

    private void showMessage(boolean flag) {
        this.dialogW = screenWidth;
        this.dialogX = 0;
        this.dialogY = 80;
        String s;
        if (flag) {
            if (this.shopState < 10) {
                if (this.triggerFlag) {
                    s = "";
                } else {
                    this.shopState++;
                    s = "";
                }
            } else {
                s = "";
            }
        } else if (this.triggerFlag) {
            s = "";
        } else {
            this.shopState++;
            s = "";
        }
        drawBanner(s);
    }

    private void drawMenuRow() {
        switch (phase) {
            case 4:
                drawCardSlotPlain(68, 284, 0, slotStyle, false);
                drawCardSlotPlain(103, 284, 1, slotStyle, false);
                drawCardSlotPlain(138, 284, 2, slotStyle, false);
                drawCardSlotPlain(173, 284, 3, slotStyle, false);
                drawCardSlotPlain(208, 284, 4, slotStyle, false);
                break;

            case 16:
                if (currDlgSprite == null) {
                    int baseX = slotBaseX;
                    drawCardSlotText(baseX, 284, 0, slotStyle);
                    drawCardSlotText(baseX + 35, 284, 1, slotStyle);
                    drawCardSlotText(baseX + 70, 284, 2, slotStyle);
                    drawCardSlotText(baseX + 105, 284, 3, slotStyle);
                    drawCardSlotText(baseX + 140, 284, 4, slotStyle);
                } else {
                    if (selectedCard != 0) {
                        drawCardSlotText(68, 284, 0, slotStyle);
                    }
                    if (selectedCard != 1) {
                        drawCardSlotText(103, 284, 1, slotStyle);
                    }
                    if (selectedCard != 2) {
                        drawCardSlotText(138, 284, 2, slotStyle);
                    }
                    if (selectedCard != 3) {
                        drawCardSlotText(173, 284, 3, slotStyle);
                    }
                    if (selectedCard != 4) {
                        drawCardSlotText(208, 284, 4, slotStyle);
                    }
                }
                break;

            case 97:
                drawMenuSlide();
                break;

            default:
                drawCardSlotText(68, 284, 0, slotStyle);
                drawCardSlotText(103, 284, 1, slotStyle);
                drawCardSlotText(138, 284, 2, slotStyle);
                drawCardSlotText(173, 284, 3, slotStyle);
                drawCardSlotText(208, 284, 4, slotStyle);
                break;
        }
    }

    private void advanceMenu() {
        counter = 0;
        while (counter < cardCount - 1) {
            if (counter == selectedCard) {
                cards[counter] = cards[counter + 1];
            }
            counter++;
        }

        slideOffset = 0;
        selectedCard++;
        if (selectedCard == cardCount - 1) {
            cards[selectedCard] = randomCard();
        }
    }

    private void drawMenuSlide() {
        switch (selectedCard) {
            case 0:
                if (selectedCard == cardCount - 1) {
                    drawCardSlot(103 - slideOffset, 284, 0, slotStyle);
                } else {
                    drawCardSlotText(103 - slideOffset, 284, 1, slotStyle);
                }
                break;

            case 1:
                if (selectedCard == cardCount - 1) {
                    drawCardSlot(138 - slideOffset, 284, 1, slotStyle);
                } else {
                    drawCardSlotText(138 - slideOffset, 284, 2, slotStyle);
                }
                break;

            case 2:
                if (selectedCard == cardCount - 1) {
                    drawCardSlot(173 - slideOffset, 284, 2, slotStyle);
                } else {
                    drawCardSlotText(173 - slideOffset, 284, 3, slotStyle);
                }
                break;

            case 3:
                if (selectedCard == cardCount - 1) {
                    drawCardSlot(208 - slideOffset, 284, 3, slotStyle);
                } else {
                    drawCardSlotText(208 - slideOffset, 284, 4, slotStyle);
                }
                break;

            case 4:
                if (selectedCard == cardCount - 1) {
                    drawCardSlot(240 - slideOffset, 284, 4, slotStyle);
                }
                break;
        }
        switch (selectedCard) {
            case 0:
                drawCardSlotText(138, 284, 2, slotStyle);
                drawCardSlotText(173, 284, 3, slotStyle);
                drawCardSlotText(208, 284, 4, slotStyle);
                break;

            case 1:
                drawCardSlotText(68, 284, 0, slotStyle);
                drawCardSlotText(173, 284, 3, slotStyle);
                drawCardSlotText(208, 284, 4, slotStyle);
                break;

            case 2:
                drawCardSlotText(68, 284, 0, slotStyle);
                drawCardSlotText(103, 284, 1, slotStyle);
                drawCardSlotText(208, 284, 4, slotStyle);
                break;

            case 3:
                drawCardSlotText(68, 284, 0, slotStyle);
                drawCardSlotText(103, 284, 1, slotStyle);
                drawCardSlotText(138, 284, 2, slotStyle);
                break;

            case 4:
                drawCardSlotText(68, 284, 0, slotStyle);
                drawCardSlotText(103, 284, 1, slotStyle);
                drawCardSlotText(138, 284, 2, slotStyle);
                drawCardSlotText(173, 284, 3, slotStyle);
                break;

            default:
                drawCardSlotText(68, 284, 0, slotStyle);
                drawCardSlotText(103, 284, 1, slotStyle);
                drawCardSlotText(138, 284, 2, slotStyle);
                drawCardSlotText(173, 284, 3, slotStyle);
                drawCardSlotText(208, 284, 4, slotStyle);
                break;
        }
    }

    private void startBattle(int result) {
        drawOrder = new byte[unitCount + 1];
        hero.battleCounter = 0;
        switch (encounterType) {
            case 1:
                // units sharing the active unit's tile go back to their start tiles
                for (byte b = 0; b < unitCount; b++) {
                    if (activeUnit != b && unitCols[activeUnit] == unitCols[b] && unitRows[activeUnit] == unitRows[b]) {
                        unitCols[b] = mapLayer2.tileXs[b];
                        unitRows[b] = mapLayer2.tileYs[b];
                        unitStatus[b] = -1;
                    }
                }
                unitCols[activeUnit] = mapLayer2.tileXs[activeUnit];
                unitRows[activeUnit] = mapLayer2.tileYs[activeUnit];
                if (result != -1) {
                    gameState = 7;
                    nextGameState = 5;
                    beginTransition();
                    battleStep = 4;
                    unitStatus[activeUnit] = -1;
                    battleEnded = true;
                } else {
                    phase = 98;
                    if (soundOn) {
                        stopSound();
                        playSound(false, 3);
                    }
                }
                break;

            case 2:
                battleEnded = true;
                if (result == -1) {
                    phase = 98;
                    if (soundOn) {
                        stopSound();
                        playSound(false, 3);
                    }
                } else {
                    nextGameState = 5;
                    gameState = 7;
                    battleStep = 4;
                    actionTimer = mapLayer2.kind;
                }
                scrollStepY = 0;
                scrollStepX = 0;
                needsScroll = true;
                break;

            case 3:
                byte position;
                if (result == -1) {
                    hero.defeatFlag = 1;
                    position = sRunner.spawnRow;
                } else {
                    position = sRunner.spawnCol;
                }
                ScriptRunner.state = 1;
                gameState = 7;
                nextGameState = 5;
                scrollStepY = 0;
                scrollStepX = 0;
                needsScroll = true;
                battleStep = 0;
                scriptResumed = true;
                sRunner.seekToPosition(position);
                break;
        }
        System.gc();
    }

    private void centerOnTarget() {
        updateOrigin();
        if (targetIndex < 0) {
            anchorX = 94 - hero.offsetX;
            anchorY = 162 - hero.offsetY;
            scrollDX = originX - anchorX;
            scrollDY = originY - anchorY;
            if (scrollDX < 0) {
                scrollDX -= 8;
            } else {
                scrollDX += 8;
            }
            if (scrollDY < 0) {
                scrollDY -= 8;
            } else {
                scrollDY += 8;
            }
            scrollStepX = scrollDX >> 3;
            scrollStepY = scrollDY >> 3;
            focusUnit = -1;
            stepIndex = -1;
            actionTimer = 9;
        } else {
            anchorX = 98 - unitOffsetX[targetIndex];
            anchorY = 167 - unitOffsetY[targetIndex];
            scrollDX = originX - anchorX;
            scrollDY = originY - anchorY;
            scrollStepX = scrollDX >> 3;
            scrollStepY = scrollDY >> 3;
            focusUnit = targetIndex;
            stepIndex = -1;
            actionTimer = 9;
        }
        playerSprite.x = originX + hero.offsetX;
        playerSprite.y = originY + hero.offsetY;
        counter = 0;
        while (counter < unitCount) {
            unitSprites[counter].x = originX + unitOffsetX[counter];
            unitSprites[counter].y = originY + unitOffsetY[counter];
            counter++;
        }
    }

    private void drawField(Graphics g) {
        clearScreen(0);
        g.drawImage(backgroundImage, screenWidth >> 1, screenHeight >> 1, 3);
        map.renderAll(g);
        mapLayer2.render(g);
        drawMapObjects();
        drawCards();
        drawStats();
        drawOverlay();
        drawBottomBar();
        drawStatusBar();
    }

    private void drawMap(Graphics g) {
        if (viewMode == 2) {
            clearScreen(0);
            g.drawImage(backgroundImage, screenWidth >> 1, screenHeight >> 1, 3);
            if (map != null) {
                map.renderAll(g);
            }
            if (mapLayer2 != null) {
                mapLayer2.render(g);
            }
            drawMapObjects();
            // -1 in the draw order stands for the player
            counter = 0;
            while (counter < drawOrder.length) {
                if (drawOrder[counter] == -1) {
                    if (ScriptRunner.playerVisible) {
                        this.g.drawImage(shadowImage, playerSprite.x + 12, playerSprite.y + 2, 36);
                        playerSprite.draw(this.g);
                    }

                } else if (unitStatus[drawOrder[counter]] >= 0) {
                    this.g.drawImage(shadowImage, unitSprites[drawOrder[counter]].x + 8, unitSprites[drawOrder[counter]].y - 3, 36);
                    unitSprites[drawOrder[counter]].draw(this.g);
                    unitSprites[drawOrder[counter]].nextFrame();
                }
                counter++;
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

    private void drawBattleScreen(Graphics g) {
        clearScreen(0);
        g.drawImage(backgroundImage, screenWidth >> 1, screenHeight >> 1, 3);
        drawGrid();
        drawScene();
        drawStats();
        this.g.drawImage(edgeImage, 0, screenHeight, 36);
        switch (phase) {
            case 16:
                if (currDlgSprite != null) {
                    currDlgSprite.paintAnchored(this.g, 17);
                }
                break;

            case 18:
                ((DamagePopup) popups.elementAt(0)).draw(this.g);
                break;

            case 19:
                counter = 0;
                while (counter < popups.size()) {
                    ((DamagePopup) popups.elementAt(counter)).draw(this.g);
                    counter++;
                }
                break;

            case 20:
                ((DamagePopup) popups.elementAt(0)).draw(this.g);
                break;

            case 21:
                ((DamagePopup) popups.elementAt(0)).draw(this.g);
                break;

            case 23:
                dialogW = screenWidth;
                dialogX = 0;
                dialogY = 80;
                drawBanner("");
                break;

            case 24:
                counter = 0;
                while (counter < popups.size()) {
                    ((DamagePopup) popups.elementAt(counter)).draw(this.g);
                    counter++;
                }
                break;

            case 26:
                counter = 0;
                while (counter < popups.size()) {
                    ((DamagePopup) popups.elementAt(counter)).draw(this.g);
                    counter++;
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

    protected final void paint(Graphics g) {
        if (this.g == null) {
            this.g = back.getGraphics();
        }
        switch (gameState) {
            case 0:
                switch (sRunner.lastCommand) {
                    case 4:
                        drawMap(this.g);
                        sRunner.render(this.g);
                        break;

                    case 5:
                        drawBattleScreen(this.g);
                        break;

                    default:
                        sRunner.render(this.g);
                        break;
                }
                g.setColor(0);
                g.fillRect(0, 0, canvasWidth, canvasHeight);
                g.drawImage(back, canvasWidth >> 1, canvasHeight >> 1, 3);
                return;

            case 1:
                this.g.setColor(0, 0, 0);
                this.g.fillRect(0, 0, canvasWidth, canvasHeight);
                this.g.setColor(255, 255, 0);
                this.g.drawString("", canvasWidth / 2 - 25, canvasHeight / 2 - 15, 20);
                break;

            case 2:
                drawMenuScene();
                break;

            case 3:
                // the floor is loaded a piece per frame while a progress bar is shown
                this.g.setColor(0);
                this.g.fillRect(0, 0, screenWidth, screenHeight);
                switch (loadStep) {
                    case 1:
                        backgroundImage = loadImage("/town.png");
                        map = null;
                        map = new BrickMap();
                        mapLayer2 = null;
                        mapLayer2 = new TransmitLayer();
                        mapStream = null;
                        mapStream = getClass().getResourceAsStream((new StringBuffer("/floor")).append(String.valueOf(floor)).append(".txt").toString());
                        try {
                            loadTotal = mapStream.available();
                            if (loadTotal <= 0) {
                                loadTotal = 100;
                            }
                            map.sectorCol = readByte(mapStream);
                            map.sectorRow = readByte(mapStream);
                            map.sectorGrid = null;
                            map.sectorGrid = new byte[map.sectorRow][map.sectorCol];
                            BrickMap.startX = readByte(mapStream);
                            BrickMap.startY = readByte(mapStream);
                            BrickMap.startOption = readByte(mapStream);
                            counter = readByte(mapStream);
                            counter = readByte(mapStream);
                            loadStep = 2;
                            loadProgress = 6;
                            counter = 0;
                            loadRow = 0;
                            mapDrawX = (byte) (BrickMap.startX >> 1);
                            mapDrawY = (byte) (BrickMap.startY >> 1);
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                        break;

                    case 2:
                        loadProgress++;
                        map.sectorGrid[loadRow][counter] = readByte(mapStream);
                        if (++counter >= map.sectorCol) {
                            counter = 0;
                            loadRow++;
                            if (loadRow >= map.sectorRow) {
                                playerSprite.addAnimation(new byte[]{}, (byte) 2);
                                playerSprite.addAnimation(new byte[]{}, (byte) 4);
                                playerSprite.addAnimation(new byte[]{}, (byte) 1);
                                playerSprite.addAnimation(new byte[]{0, 1, 2, 1}, (byte) 3);
                                map.buildPositions();
                                counter = readByte(mapStream);
                                counter = readByte(mapStream);
                                mapLayer2.mo = new byte[counter];
                                mapLayer2.mc = new byte[counter];
                                mapLayer2.mu = new byte[counter];
                                counter = 0;
                                loadStep = 3;
                            }
                        }
                        break;

                    case 3:
                        loadProgress += 3;
                        mapLayer2.mc[counter] = readByte(mapStream);
                        mapLayer2.mu[counter] = readByte(mapStream);
                        mapLayer2.mo[counter] = readByte(mapStream);
                        if (++counter >= mapLayer2.mo.length) {
                            unitCount = 0;
                            mapLayer2.buildLayout();
                            loadStep = 4;
                            mapStream = null;
                        }
                        break;

                    case 4:
                        loadProgress = loadTotal;
                        unitCount = (byte) mapLayer2.tileXs.length;
                        unitStatus = new byte[unitCount];
                        unitFlags = new byte[unitCount];
                        unitSprites = new Sprite[unitCount];
                        unitCols = new byte[unitCount];
                        unitRows = new byte[unitCount];
                        unitOffsetX = new int[unitCount];
                        unitOffsetY = new int[unitCount];
                        mapLayer2.flipped = new boolean[unitCount];
                        for (byte b = 0; b < unitCount; b++) {
                            mapLayer2.flipped[b] = true;
                            unitStatus[b] = -3;
                            unitFlags[b] = -4;
                            unitSprites[b] = new Sprite(unitImage, 40, 40);
                        }

                        for (byte b = 0; b < unitCount; b++) {
                            unitCols[b] = mapLayer2.tileXs[b];
                            unitRows[b] = mapLayer2.tileYs[b];
                        }

                        for (byte b = 0; b < unitCount; b++) {
                            unitOffsetX[b] = mapTileToScreenX(unitCols[b], unitRows[b]) + 2;
                            unitOffsetY[b] = mapTileToScreenY(unitCols[b], unitRows[b]) - 23;
                        }

                        activeUnit = 0;
                        playerSprite.setAnimation((byte) 1);
                        playerSprite.resetFrame();
                        nextGameState = 3;
                        gameState = 7;
                        scriptResumed = false;
                        needsScroll = true;
                        scrollStepY = 0;
                        scrollStepX = 0;
                        actionTimer = -1;
                        battleStep = 0;
                        sRunner.lastCommand = 4;
                        drawOrder = new byte[unitCount + 1];
                        System.gc();
                        break;
                }
                int percent = (loadProgress * 100) / loadTotal;
                this.g.drawImage(backgroundImage, screenWidth >> 1, screenHeight >> 1, 3);
                this.g.setColor(0xffffff);
                this.g.fillRect(2, screenHeight - ((percent * screenHeight) / 100), 1, (percent * screenHeight) / 100);
                this.g.fillRect(screenWidth - 3, screenHeight - ((percent * screenHeight) / 100), 1, (percent * screenHeight) / 100);
                break;

            case 4:
                drawField(this.g);
                break;

            case 5:
                drawBattleScreen(this.g);
                break;

            case 6:
                drawScene2();
                break;

            case 7:
                renderFrame(this.g);
                break;
        }
        g.setColor(0);
        g.fillRect(0, 0, canvasWidth, canvasHeight);
        g.drawImage(back, canvasWidth >> 1, canvasHeight >> 1, 3);
    }
}
