package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends Canvas implements Runnable
{
  private Vector lines = null;
  public boolean redraw = false;
  public static int screenWidth = 240;
  public static int screenHeight = 320;
  public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,8);
  public static final Font largeFont = Font.getFont(
  Font.FACE_MONOSPACE,Font.STYLE_PLAIN,16);
  static byte gameState = 1;
  private static byte introPhase;
  private static byte menuPhase = 1;
  private static boolean busy = false;
  static byte colStep = 1;
  private static byte actionCode = 0;
  private static byte state;
  private Graphics graphics = null;
  private int count;
  private int commandCode;
  private int timer;
  public static byte pendingAction;
  public static byte level;
  public static String message = "";
  static byte fadeTimer;
  private static boolean hasSave = false;
  static byte actionCount;
  private RecordStore recordStore = null;
  static byte mode;
  private int softKeyState = 0;
  private ScriptRunner audio;
  private AnimatedSprite cardSprite = null;
  private Image backImage = loadImage("/back.png");
  private Image infoCanvasImage = loadImage("/infoCanvas.png");
  static AnimatedSprite cursorSprite;
  Image shadowImage = loadImage("/shadow.png");
  private byte battleTimer = -1;
  private boolean[] directionFlags;
  private static byte actionChoice;
  private byte idleTicks = 0;
  private byte moveAction;
  private boolean[] confirmFlags;
  private boolean arrived = false;
  private byte[] path;
  private byte cellWidth;
  private byte cellHeight;
  private BrickMap map;
  private TransmitLayer assets;
  private byte attackFlag;
  private byte animFrames;
  private byte[] animDx;
  private byte[] animDy;
  static Cursor cursor = new Cursor(((GameCanvas) null).cursorImage,49,40);
  private static int minX;
  private static int minY;
  static int boardX;
  static int boardY;
  static byte lastDirection = -1;
  private static byte lastOp = -1;
  static CharacterInfo hero = null;
  private byte[] dirMarks = null;
  private byte activeSlot = -1;
  private byte[] enemyCol;
  private byte[] atkDelta;
  private boolean battleStarted2 = false;
  private byte afterState;
  private AnimatedSprite cardAnchor = null;
  private Vector itemList;
  private boolean[] monsterDead = null;
  private byte activeRow = -1;
  private byte lastTarget = -1;
  private byte selectedIndex = -1;
  private FrameAnimation painter;
  private static Image cardImage;
  static int[] cardTable;
  private int actionCode2;
  private byte cardCount;
  private byte cardStyle;
  private byte cursorPos;
  private static boolean fadeOut;
  private static byte loopIndex;
  private static int blockWidth;
  private static int blockHeight;
  public static boolean keyLocked;
  static String statusText;
  private Image sendUpImage;
  private static FrameAnimation hudLabel;
  /**
   * Draws the title screen: the info image centred with anchor 3 (HCENTER|VCENTER) and the back
   * image in the bottom-right corner with anchor 40 (RIGHT|BOTTOM).
   */
  private void paintStartScreen() {
    graphics.setColor(0);
    graphics.fillRect(0, 0, screenWidth, screenHeight);

    graphics.drawImage(this.infoCanvasImage, screenWidth >> 1, screenHeight >> 1, 3);

    this.graphics.drawImage(this.backImage, screenWidth - 2, screenHeight - 2, 40);
    // The title and text lines are drawn only once lines has been set; before that only the two
    // images show.
    if (this.lines != null) {
      this.graphics.setFont(smallFont);
      String str = getTitle();
      int strWidth = smallFont.stringWidth(str);

      // Draws the arrow image rotated (transform 5) and anchored TOP|RIGHT, 4 px left of the
      // centred title. The second copy uses transform 6 and TOP|LEFT, 4 px right of it, so the two
      // bracket the title.
      this.graphics.drawRegion(this.sendUpImage, 0, 0, this.sendUpImage.getWidth(), this.sendUpImage.getHeight(), 5, (screenWidth >> 1) - (strWidth >> 1) - 4, 7, 24);
      this.graphics.drawRegion(this.sendUpImage, 0, 0, this.sendUpImage.getWidth(), this.sendUpImage.getHeight(), 6, (screenWidth >> 1) + (strWidth >> 1) + 4, 7, 20);

      // Shift binds looser than minus, so this is (screenWidth - strWidth) / 2, which centres the
      // title horizontally.
      drawOutlinedText(str, screenWidth - strWidth >> 1, 5, smallFont, 0, 16777215);

      this.graphics.setFont(smallFont);
      this.graphics.setColor(0);

      // loopIndex is a byte, so this loop is only correct for fewer than 128 lines. Each line sits
      // 24 px below the previous one, starting at y = 30.
      for (loopIndex = 0; loopIndex < this.lines.size(); loopIndex = (byte)(loopIndex + 1)) {
        try {
          // If elementAt fails, str keeps its previous value and that string is drawn again on
          // this row.
          str = (String)this.lines.elementAt(loopIndex);
        }
        catch (Exception oops)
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
   * path.length - attackFlag, so attackFlag must lie between 1 and path.length.
   */
  private void updateAttack() {
    // Steps 0 and 1 move the active slot along atkDelta, and 2 and 3 along enemyCol. Each sets a
    // four-frame slide whose dx/dy totals are (±22, ±11).
    switch (lastOp = this.path[(this.path.length - this.attackFlag)]) {
    case 0:
      this.dirMarks[this.activeSlot] = -1;

      this.animFrames = 4;
      this.atkDelta[this.activeSlot] = ((byte)(this.atkDelta[this.activeSlot] - 1));

      this.animDx = null;
      this.animDy = null;
      this.animDx = new byte[] { 6, 5, 6, 5 };
      this.animDy = new byte[] { -3, -3, -3, -2 };
      actionCode = 4;

      break;
    case 1:
      this.dirMarks[this.activeSlot] = -2;

      this.animFrames = 4;
      this.atkDelta[this.activeSlot] = ((byte)(this.atkDelta[this.activeSlot] + 1));
      this.animDx = null;
      this.animDy = null;
      this.animDx = new byte[] { -6, -5, -6, -5 };
      this.animDy = new byte[] { 3, 3, 3, 2 };
      actionCode = 4;

      break;
    case 2:
      this.dirMarks[this.activeSlot] = -3;

      this.enemyCol[this.activeSlot] = ((byte)(this.enemyCol[this.activeSlot] - 1));

      this.animFrames = 4;
      this.animDx = null;
      this.animDy = null;
      this.animDx = new byte[] { -6, -5, -6, -5 };
      this.animDy = new byte[] { -3, -3, -3, -2 };
      actionCode = 4;

      break;
    case 3:
      this.dirMarks[this.activeSlot] = -4;

      this.enemyCol[this.activeSlot] = ((byte)(this.enemyCol[this.activeSlot] + 1));

      this.animFrames = 4;
      this.animDx = null;
      this.animDy = null;
      this.animDx = new byte[] { 6, 5, 6, 5 };
      this.animDy = new byte[] { 3, 3, 3, 2 };
      actionCode = 4;
    }

    // Step values outside 0-3 change nothing but still clear lastOp.
    lastOp = -1;
    // confirmFlags is indexed from its end in the same way as path, so both arrays must be the
    // same length.
    if (this.confirmFlags[(this.confirmFlags.length - this.attackFlag)])
    {
      // A random prompt 0-3 is shown above the cursor as animation 1-4. The action just chosen is
      // held in moveAction until the prompt is answered; state 10 waits for that answer.
      actionChoice = (byte)randomInt(4);
      this.idleTicks = 0;

      cursorSprite.posX = (cursor.posX + 20);
      cursorSprite.posY = (cursor.posY - 45);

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

      this.moveAction = actionCode;
      pendingAction = 1;

      actionCode = 10;
    }
  }

  /**
   * Moves the board one step toward (minX, minY); blockWidth and blockHeight are the per-step
   * amounts. The sign of each step tells from which side the target is approached. arrived is set
   * only when both axes have reached or passed their target.
   */
  private void clampScroll()
  {
    boardX -= blockWidth;
    boardY -= blockHeight;
    this.arrived = false;

    if ((blockWidth <= 0) && (boardX >= minX))
    {
      if ((blockHeight <= 0) && (boardY >= minY))
      {
        this.arrived = true; return;
      }

      if ((blockHeight > 0) && (boardY <= minY))
      {
        this.arrived = true; return;
      }

      // Only X has reached its target, so X is pinned to minX while Y keeps moving.
      boardX = minX; return;
    }

    if ((blockWidth > 0) && (boardX <= minX))
    {
      if ((blockHeight <= 0) && (boardY >= minY)) {
        this.arrived = true; return; }
      if ((blockHeight > 0) && (boardY <= minY)) {
        this.arrived = true; return;
      }
    }
    else if (((blockHeight <= 0) && (boardY >= minY)) || ((blockHeight > 0) && (boardY <= minY)))
    {
      // Only Y has reached its target, so Y is pinned while X keeps moving.
      boardY = minY;
    }
  }

  /**
   * Like updateAttack, but moves the hero on the map. Step 0 offers a choice of direction; steps
   * 1-4 move up, down, left and right.
   */
  private void updateMove() {
    switch (lastOp = this.path[(this.path.length - this.attackFlag)]) {
    case 0:
      this.directionFlags = null;
      this.directionFlags = new boolean[4];
      for (byte i = 0; i < 4; i = (byte)(i + 1)) {
        this.directionFlags[i] = false;
      }

      // A neighbouring cell can be entered when it is inside the grid and its value is neither 0
      // nor 9.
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

      actionCode = 8;
      break;
    case 1:
      lastDirection = -1;

      this.animFrames = 4;
      hero.mapRow--;
      this.animDx = null;
      this.animDy = null;
      this.animDx = new byte[] { 6, 5, 6, 5 };
      this.animDy = new byte[] { -3, -3, -3, -2 };
      cursor.setDirection((byte)1);
      actionCode = 3;

      break;
    case 2:
      lastDirection = -2;

      this.animFrames = 4;
      hero.mapRow++;
      this.animDx = null;
      this.animDy = null;
      this.animDx = new byte[] { -6, -5, -6, -5 };
      this.animDy = new byte[] { 3, 3, 3, 2 };
      cursor.setDirection((byte)2);
      actionCode = 3;

      break;
    case 3:
      lastDirection = -3;

      hero.mapColumn--;
      this.animFrames = 4;
      this.animDx = null;
      this.animDy = null;
      this.animDx = new byte[] { -6, -5, -6, -5 };
      this.animDy = new byte[] { -3, -3, -3, -2 };
      cursor.setDirection((byte)3);
      actionCode = 3;

      break;
    case 4:
      lastDirection = -4;

      hero.mapColumn++;
      this.animFrames = 4;
      this.animDx = null;
      this.animDy = null;
      this.animDx = new byte[] { 6, 5, 6, 5 };
      this.animDy = new byte[] { 3, 3, 3, 2 };
      cursor.setDirection((byte)4);
      actionCode = 3;
    }

    lastOp = -1;

    if (this.confirmFlags[(this.confirmFlags.length - this.attackFlag)])
    {
      this.moveAction = actionCode;
      actionChoice = (byte)randomInt(4);
      this.idleTicks = 0;

      cursorSprite.posX = (cursor.posX + 20);
      cursorSprite.posY = (cursor.posY - 45);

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
      pendingAction = 1;

      actionCode = 10;
    }
  }

  protected final void resetSelection()
  {
    activeSlot = -1;
    centerOnTarget();
  }

  /**
   * Handles the key last stored by keyPressed. commandCode is cleared at the end so each press
   * acts once.
   */
  private void handleActionKeys() {
    switch (commandCode) {
    case -1:
      switch (actionCode) {
      case 8:
        if (this.directionFlags[0]) {
          lastDirection = -1;
          computeMoves(lastDirection);
        }
        break;
      case 10:
        if (actionChoice != 0) {
          actionChoice = -1;
        }
        // Any answer other than the shown prompt becomes -1. timer = 5 then drives state 12.
        actionCode = 12;
        timer = 5; } break;
    case -2:
      switch (actionCode) {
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
        actionCode = 12;
        timer = 5; } break;
    case -3:
      switch (actionCode) {
      case 2:
        // Left and right cycle the card choice through 0..cardCount-1 and wrap at both ends.
        if (cardStyle > 0) {
          cardStyle = ((byte)(cardStyle - 1)); } else {
          cardStyle = ((byte)(cardCount - 1));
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
        actionCode = 12;
        timer = 5; } break;
    case -4:
      switch (actionCode) {
      case 2:
        if (cardStyle < cardCount - 1) {
          cardStyle = ((byte)(cardStyle + 1)); } else {
          cardStyle = 0;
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
        actionCode = 12; } break;
    // 53 is the key code for '5', so it acts the same as -5.
    case -5:
    case 53:
      switch (actionCode) {
      case 2:
        // Any out-of-range choice falls back to card 0 before cardTable is read.
        if (cardStyle < 0) {
          cardStyle = 0; } else if (cardStyle > 4) {
          cardStyle = 0;
        }

        timer = 0;

        actionCode = 13;

        cursorPos = cardStyle;

        this.afterState = 3;
        // A cardTable entry packs its step count in bits 24-31 and its kind in bits 16-23. For
        // example, 0x03050000 gives 3 steps of kind 5, which is doubled to 6.
        this.attackFlag = ((byte)(cardTable[cardStyle] >>> 24));
        switch (cardTable[cardStyle] >> 16 & 0xFF) {
        case 5:
          this.attackFlag = ((byte)(this.attackFlag << 1));
          break;
        // Kind 6 shows a card animation at the cursor and goes to state 24 instead of 13.
        case 6:
          actionCode = 24;
          this.afterState = 2;

          cardSprite = new AnimatedSprite(cardImage, "card.bin");

          cardSprite.posX = (cursor.posX + (cursor.width >> 1));
          cardSprite.posY = (cursor.posY - cursor.height);
          cardSprite.setAnimation(0);
          cardSprite.resetFrame();
        }

        cardStyle = -1;
      }break;
    case -6:
      switch (actionCode) {
      case 2:
        cardStyle = -1;
        this.painter.setPosition(24, screenHeight - 30);
        gameState = 2;
        menuPhase = 8;
        introPhase = 4;
      }break;
    case 35:
      switch (actionCode) {
      case 2:
        gameState = 6;
      }break;
    // 42 is the key code for '*'. It toggles keyLocked, which here means music on: on starts track
    // 1, off releases the player.
    case 42:
      if (keyLocked = !keyLocked) {
        playMusic(true, 1);
      }
      else {
        releasePlayer();
      }
    }
    commandCode = 0;
  }

  /**
   * Battle input, switched on state: in state 4 a target is picked, in state 5 a card.
   */
  private void handleLevelKeys() {
    switch (commandCode) {
    case -3:
      switch (state) {
      case 4:
        moveCursor(-3);
        break;
      case 5:
        if (cardStyle > 0) {
          cardStyle = ((byte)(cardStyle - 1)); } else {
          cardStyle = 4;
        }
        break;
      }break;
    case -4:
      switch (state) {
      case 4:
        moveCursor(-4);
        break;
      case 5:
        if (cardStyle < 4) {
          cardStyle = ((byte)(cardStyle + 1)); } else {
          cardStyle = 0;
        }
        break;
      }break;
    case -5:
    case 53:
      switch (state) {
      case 4:
        this.battleStarted2 = true;
        cardStyle = -1;
        // State 97 is entered with afterState 96, so the next state after it is already set here.
        state = 97;
        this.afterState = 96;
        break;
      case 5:
        // cardStyle must be 0-4 here, since it indexes cardTable directly.
        this.actionCode2 = cardTable[cardStyle];
        cursorPos = cardStyle;

        timer = 0;
        this.afterState = 4;
        // Kinds 0-3 pick a target first, kinds 4 and 5 act at once, and kind 6 plays the card
        // animation from cardAnchor.
        switch (this.actionCode2 >> 16 & 0xFF) {
        case 0:
          moveCursor(0);
          state = 4;

          break;
        case 1:
          moveCursor(0);
          state = 4;

          break;
        case 2:
          moveCursor(0);
          state = 4;
          break;
        case 3:
          moveCursor(0);
          state = 4;
          break;
        case 6:
          cardStyle = -1;

          this.cardSprite = new AnimatedSprite(cardImage, "card.bin");

          this.cardSprite.posX = (this.cardAnchor.posX + (cursor.width >> 1));
          this.cardSprite.posY = (this.cardAnchor.posY - cursor.height);
          this.cardSprite.setAnimation(0);
          this.cardSprite.resetFrame();
          state = 16;

          break;
        case 4:
          cardStyle = -1;
          state = 97;
          this.afterState = 96;
          break;
        case 5:
          cardStyle = -1;
          state = 97;
          this.afterState = 96;
        }break;
      }break;
    case -6:
      switch (state) {
      case 4:
      case 5:
        this.painter.setPosition(24, screenHeight - 30);
        gameState = 2;
        menuPhase = 8;
        introPhase = 5;
        busy = false;
      }break;
    case -7:
      switch (state) {
      case 4:
        state = 5;
        cardStyle = 0;
        battleTimer = -1;
      }break;
    case 42:
      if (keyLocked = !keyLocked) {
        playMusic(true, 2);
      }
      else {
        releasePlayer();
      }break;
    }
    commandCode = 0;
  }

  // Slots 0-2 and 3-5 form two rows of three; only slots flagged in monsterDead can be selected
  private void moveCursor(int op) {
    switch (op) {
    case -4:
      for (byte i = 0; i < 6; i = (byte)(i + 1)) {
        if (this.activeRow >= 3) {
          if (this.activeRow == 3) {
            this.activeRow = 0;
          }
          else
            this.activeRow = ((byte)(this.activeRow - 1));
        }
        else if (this.activeRow == 2) {
          this.activeRow = 5;
        }
        else {
          this.activeRow = ((byte)(this.activeRow + 1));
        }

        if (this.monsterDead[this.activeRow])
          break;
      }
      break;
    case -3:
      for (byte i = 0; i < 6; i = (byte)(i + 1)) {
        if (this.activeRow >= 3) {
          if (this.activeRow == 5) {
            this.activeRow = 2;
          }
          else
            this.activeRow = ((byte)(this.activeRow + 1));
        }
        else if (this.activeRow == 0) {
          this.activeRow = 3;
        }
        else {
          this.activeRow = ((byte)(this.activeRow - 1));
        }

        if (this.monsterDead[this.activeRow])
          break;
      }
      break;
    default:
      for (byte i = 0; i < 6; i = (byte)(i + 1)) {
        if (this.monsterDead[i]) {
          this.activeRow = i;
          break;
        }
      }
    }

    byte tmp = this.activeRow;
    // selectedIndex counts selectable slots before activeRow, which is its position in itemList.
    selectedIndex = 0;
    for (byte i = 0; (i < 6) && (i < this.activeRow); 
      i = (byte)(i + 1)) {
      if (this.monsterDead[i])
        selectedIndex = ((byte)(selectedIndex + 1));
    }
    // In the first row, the slot behind (activeRow + 3) is counted if it is selectable, so
    // lastTarget covers it as well.
    if ((this.activeRow < 3) && 
      (this.monsterDead[(this.activeRow + 3)])) {
      tmp = (byte)(this.activeRow + 3);
    }

    lastTarget = 0;

    for (byte i = 0; (i < 6) && (i < tmp); 
      i = (byte)(i + 1)) {
      if (this.monsterDead[i]) {
        lastTarget = ((byte)(lastTarget + 1));
      }
    }

    int baseY = 112 + cellHeight;

    int baseX = 70 + cellWidth;

    switch (this.activeRow) {
    case 0:
    case 1:
    case 2:
      // Slot i of the first row sits at (70 + cw - cw*i, 112 + ch + ch*i). With cw = 20 and ch =
      // 10, slot 1 is at (70, 132) before the per-monster offsets. The second row is shifted by
      // one more cell on each axis.
      int x1 = baseX - cellWidth * this.activeRow;

      int y1 = baseY + cellHeight * this.activeRow;
      hudLabel.setPosition(

        x1 + monsterOffsetX(
        ((StatBlock)this.itemList.elementAt(
        selectedIndex)).hp), 
        y1 - monsterOffsetY(
        ((StatBlock)this.itemList.elementAt(
        selectedIndex)).hp));
      break;
    case 3:
    case 4:
    case 5:
      int x2 = baseX + cellWidth;

      int y2 = baseY + cellHeight;

      byte cx = (byte)(this.activeRow - 3);

      int t3 = x2 - cellWidth * cx;

      int t4 = y2 + cellHeight * cx;
      hudLabel.setPosition(
        t3 + monsterOffsetX(
        ((StatBlock)this.itemList.elementAt(
        selectedIndex)).hp), 
        t4 - monsterOffsetY(
        ((StatBlock)this.itemList.elementAt(
        selectedIndex)).hp));
    }
  }

  protected final void keyPressed(int keyCode) {
    // Keys 0, 3, 9 pressed in turn copy moveSpeed into armorId
    switch (keyCode) {
    case 48:
      this.softKeyState = 1;
      break;
    case 51:
      if (this.softKeyState == 1) {
        this.softKeyState = 2;
      }
      else
        this.softKeyState = 0; break;
    case 57:
      if ((this.softKeyState == 2) && (hero != null)) {
        hero.armorId = hero.moveSpeed;
      }
      this.softKeyState = 0;
      break;
    default:
      this.softKeyState = 0;
    }

    // In gameState 5, state 98, any key restarts in mode 5 and is consumed, not passed on.
    switch (gameState) {
    case 5:
      switch (state) {
      case 98:
        mode = 5;

        resetGame();

        keyCode = 0; break;
      }
    }commandCode = keyCode;
  }

  /**
   * Clears the scroll steps and starts a fade-out into gameState 7 with fadeTimer 2.
   */
  protected final void resetGame()
  {
    releasePlayer();
    blockHeight = 0;
    blockWidth = 0;
    gameState = 7;
    fadeTimer = 2;
    blockHeight = 0;
    blockWidth = 0;
    fadeOut = true;
  }

  private void releaseResources()
  {
    this.assets = null;
    this.map = null;
    this.audio = null;

    System.gc();
  }

  protected final void keyReleased(int keyCode)
  {
  }

  /**
   * Opening without create throws when the store is absent; that exception is what marks hasSave
   * false.
   */
  public final void checkSaveExists()
  {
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
   * Record 1 must exist before setRecord(1, ...). On the first save the store is created and a
   * default record of the same layout is added to fill id 1.
   */
  public final void saveGame() {
    try {
      this.recordStore = 
        RecordStore.openRecordStore("myGameRecord", false);
    } catch (RecordStoreException e1) {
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

        this.recordStore.addRecord(bytes, 0, 
          bytes.length);

        dos.close();
        baos.close();
      } catch (Exception e2) { e2.printStackTrace();
      }
    } finally {
      try {
        if (this.recordStore != null)
          this.recordStore.closeRecordStore();
      }
      catch (Exception localException1)
      {
      }
      System.gc();
    }

    // Record layout: six hero bytes, level, a UTF status text, a count byte, then count pairs of
    // UTF key and int. loadGame reads the fields in this order, so both must change together.
    try
    {
      hasSave = true;

      this.recordStore = 
        RecordStore.openRecordStore("myGameRecord", true);

      ByteArrayOutputStream baos = new ByteArrayOutputStream();

      DataOutputStream dos = new DataOutputStream(baos);

      dos.writeByte(hero.moveRate);

      dos.writeByte(hero.weaponId);

      dos.writeByte(hero.armorId);

      dos.writeByte(hero.moveSpeed);

      dos.writeByte(hero.accessoryId);

      dos.writeByte(hero.shieldId);

      dos.writeByte(level);

      // An empty status text is replaced with the default so that readUTF always has text to
      // return.
      if ((statusText == null) || (statusText.length() == 0))
        statusText = "\u6d88\u6ec5\u9b54\u7378";
      dos.writeUTF(statusText);

      // The count is written as one byte, so more than 127 variables reads back as a negative
      // count and none are restored.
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
      this.recordStore.setRecord(1, bytes, 0, bytes.length);

      dos.close();
      baos.close();
    } catch (Exception e) {
    } finally {
      try {
        if (this.recordStore != null)
          this.recordStore.closeRecordStore();
      }
      catch (Exception localException2) {
      }
      System.gc(); }
  }

  /**
   * Reads record 1 in the order saveGame writes it. On any failure the stack trace is printed, and
   * fields already read stay set.
   */
  public final void loadGame()
  {
    try {
      this.recordStore = 
        RecordStore.openRecordStore("myGameRecord", false);

      byte[] bytes = this.recordStore.getRecord(1);

      DataInputStream dis = new DataInputStream(
        new ByteArrayInputStream(bytes));

      hero.moveRate = dis.readByte();

      hero.weaponId = dis.readByte();

      hero.armorId = dis.readByte();

      hero.moveSpeed = dis.readByte();

      hero.accessoryId = dis.readByte();

      hero.shieldId = dis.readByte();

      level = dis.readByte();

      statusText = dis.readUTF();

      byte var_count = dis.readByte();

      // Variables are cleared only after the fixed fields have been read.
      ScriptRunner.variables.clear();

      for (int i = 0; i < var_count; i++)
      {
        String key = dis.readUTF();
        int value = dis.readInt();
        Integer obj_value = new Integer(value);
        ScriptRunner.variables.put(key, obj_value);
      }

      dis.close();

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
   * When music is on, restarts the track that matches the current gameState.
   */
  protected final void showNotify() {
    if (keyLocked) {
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

    redraw = true;
  }

  /**
   * Stops painting and releases the player while the canvas is hidden; showNotify starts the music
   * again.
   */
  protected final void hideNotify() {
    redraw = false;

    if (keyLocked) {
      releasePlayer();
    }

    System.gc();
  }
}
