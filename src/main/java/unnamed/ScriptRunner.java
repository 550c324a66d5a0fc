package unnamed;

import com.mid.Midlet;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Interprets the binary scene scripts: one command per update call in state 1, with other states
 * for dialog, caption, fade, option menu, camera pause and the game-over banner.
 */
public final class ScriptRunner
{
  private String[] options = null;
  private byte selected;
  private byte[] optionJumps = null;
  private Vector dialogLines = null;
  private boolean fading = false;
  private Image talkIcon = GameCanvas.loadImage("/talkReck.png");
  private FrameAnimation sprite = null;
  public static boolean mapActive;
  /**
   * Set by conditional commands 7, 8 and 28 and cleared only by command 9; while set, commands
   * still read their operands so the stream stays aligned, but take no effect.
   */
  private boolean skipBlock = false;
  public static int state;
  private byte countdown;
  private String caption = null;
  private InputStream stream = null;
  /**
   * Script variables shared across scenes; values are Integer, and only reset() clears them.
   */
  static Hashtable variables = new Hashtable();
  public byte lastCommand;
  static byte sceneIndex;
  byte spawnCol;
  private Image portrait = GameCanvas.loadImage("/thumbroungh.png");
  byte spawnRow;
  private byte lineIndex;
  private int fadeWidth;
  private int fadeHeight;

  protected static void startScene(byte scene)
  {
    mapActive = false;
    TransmitLayer.showMarker = false;
    state = 1;
    sceneIndex = scene;
  }

  protected static void reset()
  {
    mapActive = false;
    state = 1;
    variables.clear();
    sceneIndex = 1;
  }

  // Opens the scene script and jumps to the block whose offset is stored in the header table
  protected final void seekToPosition(byte entry)
  {
    // Script files are named by scene number, e.g. scene 3 reads "/SC_floor3"; the caller closes
    // any previous stream first.
    this.stream = getClass().getResourceAsStream(
      "/SC_floor" + String.valueOf(sceneIndex));
    try
    {
      // The header holds two-byte offsets, so entry 5 sits at byte 10; the offset read there is
      // then skipped relative to the end of that entry, not the file start.
      this.stream.skip(entry << 1);
      int offset = GameCanvas.readLittleEndianInt(this.stream, 2);
      this.stream.skip(offset);
      return;
    } catch (Exception localException) {
    }
  }

  /**
   * Closes the script and returns control to the map; an exception skips the map return, but
   * garbage collection runs either way.
   */
  private void endScene() {
    try {
      this.stream.close();
      this.stream = null;
      GameCanvas.gameState = 4;
      Midlet.app.game.resetSelection();
    } catch (Exception localException) {
    }
    System.gc();
  }

  protected final void update() {
    switch (state) {
    case 1:
      // one script command per call
      switch (GameCanvas.readLittleEndianInt(this.stream, 1)) {
      case 1: {
        byte level = GameCanvas.readByte(this.stream);
        String str = GameCanvas.readUtf(this.stream);
        if (this.skipBlock) break;
        // Keeps actionCount at 2 once it has become positive; otherwise it becomes 1.
        if (GameCanvas.actionCount > 0) {
          GameCanvas.actionCount = 2;
        } else {
          GameCanvas.actionCount = 1;
        }
        GameCanvas.gameState = 3;
        GameCanvas.colStep = 1;
        GameCanvas.level = level;
        GameCanvas.levelB = 0;
        GameCanvas.message = str;
        break;
      }
      case 2:
        if (this.skipBlock) break;
        Midlet.app.game.saveGame();
        break;
      case 3:
        GameCanvas.readByte(this.stream);
        if (this.skipBlock) break;
        Midlet.app.game.openShop();
        break;
      case 4: {
        byte k = GameCanvas.readByte(this.stream);
        if (this.skipBlock) break;
        try {
          this.stream.close();
        } catch (Exception localException1) {
        }
        seekToPosition(k);
        break;
      }
      case 6: {
        String str1 = GameCanvas.readUtf(this.stream);
        int m = GameCanvas.readLittleEndianInt(this.stream, 4);
        boolean add = GameCanvas.readBoolean(this.stream);
        if (this.skipBlock) break;
        // With add set the value is added to the stored one, e.g. 5 plus 3 gives 8; a new name
        // always stores m, whatever add says.
        if (variables.containsKey(str1)) {
          int value;
          if (add) {
            value = ((Integer)variables.get(str1)).intValue() + m;
          } else {
            value = m;
          }
          variables.remove(str1);
          variables.put(str1, new Integer(value));
          break;
        }
        variables.put(str1, new Integer(m));
        break;
      }
      case 7: {
        String str2 = GameCanvas.readUtf(this.stream);
        String str3 = GameCanvas.readUtf(this.stream);
        boolean greater = GameCanvas.readBoolean(this.stream);
        if (this.skipBlock) break;
        // Both names must already be set, or the unboxing throws; the test is strict greater-than
        // or equality, and failure skips until command 9.
        int i2 = ((Integer)variables.get(str2)).intValue();
        int i3 = ((Integer)variables.get(str3)).intValue();
        if (greater) {
          if (i2 > i3) {
            this.skipBlock = false;
            break;
          }
          this.skipBlock = true;
          break;
        }
        if (i2 == i3) {
          this.skipBlock = false;
          break;
        }
        this.skipBlock = true;
        break;
      }
      case 8: {
        String str4 = GameCanvas.readUtf(this.stream);
        boolean mustExist = GameCanvas.readBoolean(this.stream);
        if (this.skipBlock) break;
        // mustExist true skips the block when the name is absent; false skips it when the name is
        // present.
        if (mustExist) {
          if (!variables.containsKey(str4)) {
            this.skipBlock = true;
          }
          break;
        }
        if (variables.containsKey(str4)) {
          this.skipBlock = true;
        }
        break;
      }
      case 9:
        this.skipBlock = false;
        break;
      case 10:
        if (this.skipBlock) break;
        endScene();
        break;
      case 11: {
        GameCanvas.readUtf(this.stream);
        String str5 = GameCanvas.readUtf(this.stream);
        if (this.skipBlock) break;
        GameCanvas.statusText = str5;
        break;
      }
      case 12: {
        byte b1 = GameCanvas.readByte(this.stream);
        byte b2 = GameCanvas.readByte(this.stream);
        byte b3 = GameCanvas.readByte(this.stream);
        byte b4 = GameCanvas.readByte(this.stream);
        if (this.skipBlock) break;
        // Actor 0 is the hero and any other value picks an NPC image; a direction above 10 hides
        // that actor instead of placing it.
        if (b1 == 0)
        {
          if (b4 > 10)
          {
            mapActive = false;
            break;
          }
          mapActive = true;
          GameCanvas.hero.mapColumn = b2;
          GameCanvas.hero.mapRow = b3;
          GameCanvas.hero.spriteX = GameCanvas.toScreenX(GameCanvas.hero.mapColumn, GameCanvas.hero.mapRow) - 2;
          GameCanvas.hero.spriteY = GameCanvas.toScreenY(GameCanvas.hero.mapColumn, GameCanvas.hero.mapRow) - 28;
          // Centres the board so the hero lands near screen point (96, 190), counting the same
          // -2/-28 offsets applied to spriteX and spriteY.
          GameCanvas.boardX = 96 - GameCanvas.hero.spriteX - 2;
          GameCanvas.boardY = 190 - GameCanvas.hero.spriteY - 28;
          GameCanvas.heroSprite.posX = GameCanvas.hero.spriteX + GameCanvas.boardX;
          GameCanvas.heroSprite.posY = GameCanvas.hero.spriteY + GameCanvas.boardY;
          switch (b4) {
          case 1:
            GameCanvas.lastDirection = -1;
            GameCanvas.heroSprite.selectSequence((byte)1);
            break;
          case 2:
            GameCanvas.lastDirection = -2;
            GameCanvas.heroSprite.selectSequence((byte)2);
            break;
          case 3:
            GameCanvas.lastDirection = -3;
            GameCanvas.heroSprite.selectSequence((byte)3);
            break;
          case 4:
            GameCanvas.lastDirection = -4;
            GameCanvas.heroSprite.selectSequence((byte)4);
            break;
          default:
            break;
          }
          GameCanvas.heroSprite.resetFrame();
          break;
        }
        if (b4 > 10) {
          TransmitLayer.showMarker = false;
          break;
        }
        TransmitLayer.markerImage = GameCanvas.loadImage("/NPC_" + String.valueOf(b1) + ".png");
        TransmitLayer.showMarker = true;
        TransmitLayer.markerCol = b2;
        TransmitLayer.markerRow = b3;
        TransmitLayer.markerScreenX =
          GameCanvas.toScreenX(TransmitLayer.markerCol, TransmitLayer.markerRow) + 8;
        TransmitLayer.markerScreenY =
          GameCanvas.toScreenY(TransmitLayer.markerCol, TransmitLayer.markerRow) - 27;
        break;
      }
      case 13: {
        byte b10 = GameCanvas.readByte(this.stream);
        byte b11 = GameCanvas.readByte(this.stream);
        byte b12 = GameCanvas.readByte(this.stream);
        GameCanvas.readByte(this.stream);
        if (this.skipBlock) break;
        TransmitLayer.selectedA = b11;
        TransmitLayer.selectedB = b12;
        TransmitLayer.phase = b10;
        break;
      }
      case 14: {
        byte b13 = GameCanvas.readByte(this.stream);
        String str6 = GameCanvas.readUtf(this.stream);
        if (this.skipBlock) break;
        state = 2;
        // The trailing newline is passed to wrapText with the text, and lines wrap to the screen
        // width minus 30.
        String str45 = String.valueOf(str6) + "\n";
        this.dialogLines =
          Midlet.app.game.wrapText(str45, GameCanvas.screenWidth - 30, GameCanvas.smallFont);
        GameCanvas.cursorSprite.setAnimation(0);
        GameCanvas.cursorSprite.resetFrame();
        // Speaker 0 points the cursor at the NPC marker with one offset; any other value uses a
        // second offset.
        if (b13 == 0) {
          GameCanvas.cursorSprite.posX = GameCanvas.boardX + TransmitLayer.markerScreenX + 31;
          GameCanvas.cursorSprite.posY = GameCanvas.boardY + TransmitLayer.markerScreenY - 32;
          break;
        }
        GameCanvas.cursorSprite.posX = GameCanvas.boardX + TransmitLayer.markerScreenX + 7;
        GameCanvas.cursorSprite.posY = GameCanvas.boardY + TransmitLayer.markerScreenY - 36;
        break;
      }
      case 15: {
        GameCanvas.readUtf(this.stream);
        String str7 = GameCanvas.readUtf(this.stream);
        byte b14 = GameCanvas.readByte(this.stream);
        byte b15 = GameCanvas.readByte(this.stream);
        byte b16 = GameCanvas.readByte(this.stream);
        byte b17 = GameCanvas.readByte(this.stream);
        byte b18 = GameCanvas.readByte(this.stream);
        if (this.skipBlock) break;
        state = 6;
        this.selected = 0;
        // Option count must be 1 to 5; any other count leaves state 6 with no jump targets filled
        // in besides the zeroed array.
        this.options = GameCanvas.splitByBar(str7, '|');
        this.optionJumps = new byte[this.options.length];
        // deliberate fall-through: fill jump targets from the last option down
        switch (this.options.length) {
        case 1:
          break;
        case 5:
          this.optionJumps[4] = b18;
        case 4:
          this.optionJumps[3] = b17;
        case 3:
          this.optionJumps[2] = b16;
        case 2:
          this.optionJumps[1] = b15;
          break;
        default:
          // Returns early so optionJumps[0] is not set for an unsupported option count.
          System.gc();
          return;
        }
        this.optionJumps[0] = b14;
        break;
      }
      case 16: {
        byte b19 = GameCanvas.readByte(this.stream);
        byte b20 = GameCanvas.readByte(this.stream);
        GameCanvas.readByte(this.stream);
        if (this.skipBlock) break;
        // Scrolls the board so tile (b19, b20) maps to screen point (96, 190), then waits 10
        // update ticks in state 5.
        GameCanvas.boardX = 96 - GameCanvas.toScreenX(b19, b20);
        GameCanvas.boardY = 190 - GameCanvas.toScreenY(b19, b20);
        GameCanvas.centerCamera();
        state = 5;
        this.countdown = 10;
        break;
      }
      case 17: {
        GameCanvas.readByte(this.stream);
        byte b26 = GameCanvas.readByte(this.stream);
        byte b27 = GameCanvas.readByte(this.stream);
        if (this.skipBlock) break;
        this.spawnCol = b26;
        this.spawnRow = b27;
        GameCanvas.gameState = 7;
        GameCanvas.fadeTimer = 5;
        GameCanvas.beginTransition();
        GameCanvas.levelB = 0;
        GameCanvas.pendingAction = 3;
        this.sprite = null;
        break;
      }
      case 18:
        if (this.skipBlock) break;
        Midlet.app.game.releasePlayer();
        state = 7;
        this.countdown = 10;
        if (GameCanvas.musicOn)
          Midlet.app.game.playMusic(false, 3);
        GameCanvas.finished = true;
        break;
      case 19: {
        byte b28 = GameCanvas.readByte(this.stream);
        byte b29 = GameCanvas.readByte(this.stream);
        int i5 = GameCanvas.readLittleEndianInt(this.stream, 4);
        boolean bool8 = GameCanvas.readBoolean(this.stream);
        if (this.skipBlock) break;
        if (b28 != 0) break;
        switch (b29) {
        case 1:
          if (bool8)
            GameCanvas.hero.level += (byte)i5;
          else
            GameCanvas.hero.level = (byte)i5;
          break;
        case 2:
          if (bool8)
            GameCanvas.hero.experience += (byte)i5;
          else
            GameCanvas.hero.experience = (byte)i5;
          break;
        case 3:
          if (bool8)
            GameCanvas.hero.hp += (byte)i5;
          else
            GameCanvas.hero.hp = (byte)i5;
          if (GameCanvas.hero.hp > GameCanvas.hero.maxHp)
            GameCanvas.hero.hp = GameCanvas.hero.maxHp;
          break;
        case 4:
          if (bool8)
            GameCanvas.hero.maxHp += (byte)i5;
          else
            GameCanvas.hero.maxHp = (byte)i5;
          break;
        case 5:
          if (bool8)
            GameCanvas.hero.attack += (byte)i5;
          else
            GameCanvas.hero.attack = (byte)i5;
          break;
        case 6:
          if (bool8)
            GameCanvas.hero.dodge += (byte)i5;
          else
            GameCanvas.hero.dodge = (byte)i5;
          break;
        case 7:
          if (bool8)
            GameCanvas.hero.classId += (byte)i5;
          else
            GameCanvas.hero.classId = (byte)i5;
          break;
        case 8:
          if (bool8)
            GameCanvas.hero.faceId += (byte)i5;
          else
            GameCanvas.hero.faceId = (byte)i5;
          break;
        default:
          break;
        }
        break;
      }
      case 20: {
        byte b32 = GameCanvas.readByte(this.stream);
        byte b33 = GameCanvas.readByte(this.stream);
        byte b34 = GameCanvas.readByte(this.stream);
        if (this.skipBlock) break;
        // Packs b34 into the top byte and b32 into the next byte, with 1 in the low bits; e.g.
        // b34=2, b32=5 gives 0x02050001.
        GameCanvas.hand[b33] =
          ((b34 << 24) & 0xFF000000) + ((b32 << 16) & 0xFF0000) + 1;
        break;
      }
      case 21:
        // Operands are only consumed here; this command has no effect.
        GameCanvas.readByte(this.stream);
        GameCanvas.readBoolean(this.stream);
        break;
      case 22:
        if (this.skipBlock) break;
        state = 4;
        // Starts fully covered at 16 by 16 squares; drawFade shrinks them and returns to state 1
        // at zero.
        this.fadeWidth = 16;
        this.fadeHeight = 16;
        this.fading = false;
        if (GameCanvas.actionCount > 0) {
          GameCanvas.actionCount = 2;
          break;
        }
        GameCanvas.actionCount = 1;
        break;
      case 23:
        if (this.skipBlock) break;
        this.fading = true;
        this.fadeWidth = 0;
        this.fadeHeight = 0;
        break;
      case 24:
        if (!this.skipBlock && GameCanvas.musicOn)
          Midlet.app.game.playMusic(true, 1);
        break;
      case 25:
        if (!this.skipBlock && GameCanvas.musicOn)
          Midlet.app.game.releasePlayer();
        break;
      case 26: {
        byte b35 = GameCanvas.readByte(this.stream);
        byte b36 = GameCanvas.readByte(this.stream);
        GameCanvas.readByte(this.stream);
        if (this.skipBlock) break;
        this.sprite = new FrameAnimation(
          Midlet.app.game.enemyImage, 40, 40);
        this.sprite.posX = GameCanvas.toScreenX(b35, b36) + GameCanvas.boardX - 2;
        this.sprite.posY = GameCanvas.toScreenY(b35, b36) + GameCanvas.boardY - 23;
        // The sprite is placed by its top-left corner, so its height is subtracted to stand it on
        // the tile.
        this.sprite.posY -= this.sprite.frameHeight;
        break;
      }
      case 27: {
        String str13 = GameCanvas.readUtf(this.stream);
        byte b44 = GameCanvas.readByte(this.stream);
        if (this.skipBlock) break;
        state = 3;
        this.countdown = b44;
        this.caption = str13;
        break;
      }
      case 28: {
        String str14 = GameCanvas.readUtf(this.stream);
        int i6 = GameCanvas.readLittleEndianInt(this.stream, 4);
        boolean greater = GameCanvas.readBoolean(this.stream);
        if (this.skipBlock) break;
        int j6 = ((Integer)variables.get(str14)).intValue();
        if (greater) {
          if (j6 > i6) {
            this.skipBlock = false;
            break;
          }
          this.skipBlock = true;
          break;
        }
        if (j6 == i6) {
          this.skipBlock = false;
          break;
        }
        this.skipBlock = true;
        break;
      }
      case 99:
        if (this.skipBlock) break;
        endScene();
        break;
      case 100:
        // Reads and discards a two-byte operand.
        GameCanvas.readLittleEndianInt(this.stream, 2);
        break;
      case 101:
        if (this.skipBlock) break;
        endScene();
        break;
      default:
        break;
      }
      System.gc();
      return;
    case 3:
      // The state is checked before the decrement, so a countdown of n holds for n+2 ticks.
      if (this.countdown < 0)
      {
        state = 1;
      }
      this.countdown = (byte)(this.countdown - 1);
      return;
    case 5:
      this.countdown = (byte)(this.countdown - 1);
      if (this.countdown < 0)
      {
        state = 1;
      }
      break;
    default:
      break;
    }
  }

  protected final void render(Graphics g)
  {
    if (this.sprite != null)
    {
      this.sprite.draw(g);
      this.sprite.nextFrame();
    }
    switch (state) {
    case 1:
      if (this.fading) {
        drawFade(g);
        return;
      }
      break;
    case 2:
      if (this.fading) {
        drawFade(g);
      }
      GameCanvas.cursorSprite.paintAnchored(g, 36);
      GameCanvas.cursorSprite.nextFrame();
      g.setFont(GameCanvas.smallFont);
      g.setColor(0);
      g.drawImage(this.talkIcon, 0, 34, 20);
      // In state 2 the dialog has to hold at least one line; a second line is drawn only when more
      // than one exists.
      g.drawString((String)this.dialogLines.elementAt(this.lineIndex), 6, 48, 20);
      if (this.dialogLines.size() > 1) {
        g.drawString((String)this.dialogLines.elementAt(this.lineIndex + 1), 6, 93, 36);
      }
      g.drawImage(this.portrait, GameCanvas.screenWidth - 6, 83, 24);
      return;
    case 3: {
      if (this.fading) {
        drawFade(g);
      }
      int top = (GameCanvas.screenHeight >> 1) - 10;
      g.setColor(0);
      g.fillRect(0, top, GameCanvas.screenWidth, 24);
      g.setColor(181, 190, 247);
      g.fillRect(0, top + 1, GameCanvas.screenWidth, 1);
      g.fillRect(0, top + 23, GameCanvas.screenWidth, 1);
      g.setColor(16777215);
      int i = GameCanvas.smallFont.stringWidth(this.caption);
      g.setFont(GameCanvas.smallFont);
      g.drawString(this.caption, GameCanvas.screenWidth - i >> 1, top + 1, 0);
      return;
    }
    case 4:
      drawFade(g);
      return;
    case 6: {
      g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      int j = GameCanvas.smallFont.getHeight();
      // Starts one row above the block, as each row adds the font height first; n options are
      // centred vertically around mid-screen.
      int k = (GameCanvas.screenHeight >> 1) - this.options.length * j;
      for (int n = 0; n < this.options.length; n++) {
        int i1 = GameCanvas.smallFont.stringWidth(this.options[n]);
        int i2 = GameCanvas.screenWidth - i1 >> 1;
        k += j;
        if (n == this.selected)
          g.setColor(155, 155, 155);
        else
          g.setColor(0);
        g.fillRect(i2, k, i1, j);
        g.setColor(16777215);
        g.drawRect(i2, k, i1, j);
        g.setColor(16777215);
        g.drawString(this.options[n], i2, k, 0);
      }
      return;
    }
    case 7: {
      g.setColor(0);
      g.fillRect(0, 80, GameCanvas.screenWidth, 20);
      g.setColor(181, 190, 247);
      g.fillRect(0, 82, GameCanvas.screenWidth, 1);
      g.fillRect(0, 97, GameCanvas.screenWidth, 1);
      g.setColor(16777215);
      String text;
      // In state 7 the countdown is decremented here in render, not in update; onKey ignores keys
      // until it reaches 0.
      if (this.countdown > 0)
      {
        this.countdown = (byte)(this.countdown - 1);
        text = "\u6e38\u620f\u7ed3\u675f";
      } else {
        text = "\u6309\u4efb\u610f\u952e\u7ee7\u7eed";
      }
      int m = GameCanvas.smallFont.stringWidth(text);
      g.setFont(GameCanvas.smallFont);
      g.drawString(text, GameCanvas.screenWidth - m >> 1, 84, 0);
      break;
    }
    default:
      break;
    }
  }

  // Covers the screen with a grid of black squares that grow or shrink by one pixel per frame
  private void drawFade(Graphics g)
  {
    if (this.fading) {
      this.fadeWidth += 1;this.fadeHeight += 1;
      if (this.fadeWidth > 16) {
        this.fadeWidth = 16;
      }
      if (this.fadeHeight > 16)
        this.fadeHeight = 16;
    }
    else
    {
      this.fadeWidth -= 1;this.fadeHeight -= 1;
      if (this.fadeWidth < 0) {
        this.fadeWidth = 0;
      }
      if (this.fadeHeight < 0) {
        this.fadeHeight = 0;
      }
      if ((this.fadeWidth == 0) && (this.fadeHeight == 0))
        state = 1;
    }
    int i = 0;
    int j = 0;

    int k = 16;

    int m = GameCanvas.screenWidth >> 4;
    int n = GameCanvas.screenHeight >> 4;

    // Adds one more column and row so a screen whose size is not a multiple of 16 is still fully
    // covered.
    m++;n++;

    g.setColor(0);
    for (byte i1 = 0; i1 < m; i1++) {
      for (byte i2 = 0; i2 < n; i2++) {
        g.fillRect(i, j, this.fadeWidth, this.fadeHeight);
        j += k;
      }
      i += k;
      j = 0;
    }
  }

  public final void onKey(int keyCode) {
    switch (state) {
    case 2:
      switch (keyCode) {
      case -2:
        // Two lines show at once; key -2 scrolls by one line until the last pair is shown, then
        // the next press closes the dialog.
        if (this.dialogLines.size() > 2)
        {
          if (this.lineIndex >= this.dialogLines.size() - 2)
          {
            state = 1;
            this.lineIndex = 0;
            return;
          }

          this.lineIndex = (byte)(this.lineIndex + 1);
          return;
        }

        state = 1;
        this.lineIndex = 0;
        break;
      default:
        break;
      }

      return;
    case 6:
      switch (keyCode) {
      case -5:
      case Canvas.KEY_NUM5:
        try {
          this.stream.close();
        } catch (Exception localException) {
        }
        state = 1;
        // Reopens the script at the chosen option's header entry; the old stream must be closed
        // first as seekToPosition replaces it.
        seekToPosition(this.optionJumps[this.selected]);

        break;
      case -2:
        if (this.selected < this.options.length - 1) {
          this.selected = (byte)(this.selected + 1);
        }
        return;
      case -1:
        if (this.selected > 0) {
          this.selected = (byte)(this.selected - 1);
        }
        return;
      default:
        break;
      }
      return;
    case 7:
      if ((keyCode != 0) &&
        (this.countdown <= 0))
      {
        try {
          this.stream.close();
        } catch (Exception localException) {
        }
        Midlet.app.game.releasePlayer();
        GameCanvas.mode = 0;
        Midlet.app.game.resetGame();
      }
      break;
    default:
      break;
    }
  }
}
