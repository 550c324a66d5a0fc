/*
 * Interprets a binary scene script from a resource stream, one command per update call, while the
 * static state value switches between running commands and waiting on dialogue, captions, fades,
 * camera pans, menus or the end banner. Each command reads all of its operands before it tests
 * skipBlock, so a skipped command still moves the stream past its data; comparison commands set
 * skipBlock and command 9 clears it. Script variables live in a static table of Integers that
 * survives between scenes until reset. render draws the overlay for the current state, and onKey
 * moves out of dialogue, menu and end states. seekToPosition has to open the stream before update
 * can read commands.
 */
package unnamed;

import com.mid.Midlet;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScriptRunner
{
  /**
   * Menu labels split on '|' by command 15; optionJumps holds one header entry per label, which
   * onKey passes to seekToPosition when that label is confirmed.
   */
  private String[] options = null;
  private byte selected;
  private byte[] optionJumps = null;
  /**
   * Wrapped lines of the current dialogue; render shows the line at lineIndex and the one after
   * it.
   */
  private Vector dialogLines = null;
  /**
   * True makes drawFade grow its squares toward 16 pixels and cover the screen; false shrinks them
   * to 0 and then returns to state 1.
   */
  private boolean fading = false;
  private Image talkIcon = GameCanvas.loadImage("/talkReck.png");
  private FrameAnimation sprite = null;
  public static boolean mapActive;
  /**
   * While true, commands are read but not run, until command 9 clears the flag.
   */
  private boolean skipBlock = false;
  /**
   * 1 runs commands, 2 dialogue, 3 caption, 4 fade-in, 5 camera wait, 6 menu, 7 end banner.
   */
  public static int state;
  /**
   * Tick counter used by the caption and camera waits in update and by the end banner in render.
   */
  private byte countdown;
  private String caption = null;
  private InputStream stream = null;
  /**
   * Script variable names mapped to Integer values, shared by every runner and emptied only by
   * reset.
   */
  static Hashtable variables = new Hashtable();
  public byte lastCommand;
  static byte sceneIndex;
  byte spawnCol;
  private Image portrait = GameCanvas.loadImage("/thumbroungh.png");
  byte spawnRow;
  private byte lineIndex;
  /**
   * Side length in pixels of each black square drawn by drawFade, kept within 0 to 16.
   */
  private int fadeWidth;
  private int fadeHeight;

  /**
   * Only records the scene and returns to command mode; the script stream is opened later by
   * seekToPosition.
   */
  protected static void startScene(byte scene)
  {
    mapActive = false;
    TransmitLayer.showMarker = false;
    state = 1;
    sceneIndex = scene;
  }

  /**
   * Clears every script variable and goes back to scene 1.
   */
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
    // The resource name is the scene number appended to a fixed prefix, so scene 3 reads
    // "/SC_floor3".
    this.stream = getClass().getResourceAsStream(
      "/SC_floor" + String.valueOf(sceneIndex));
    try
    {
      // The header holds one 2-byte slot per entry: entry 3 skips 6 bytes and reads the slot, then
      // the stream skips that many more bytes, so the offset counts from the end of that slot.
      this.stream.skip(entry << 1);
      int offset = GameCanvas.readLittleEndianInt(this.stream, 2);
      this.stream.skip(offset);
      // If the resource is missing or a skip fails, the exception is swallowed and the stream is
      // left where it stopped, or null.
      return;
    } catch (Exception e) {
    }
  }

  /**
   * Closes the script and hands control back to the game; if close throws, the game state and
   * selection stay as they were.
   */
  private void endScene() {
    try {
      this.stream.close();
      this.stream = null;
      GameCanvas.gameState = 4;
      Midlet.app.game.resetSelection();
    } catch (Exception e) {
    }
    System.gc();
  }

  protected final void update() {
    switch (state) {
    case 1:
      // one script command per call
      switch (GameCanvas.readLittleEndianInt(this.stream, 1)) {
      case 1: {
        // Level load: actionCount becomes 2 if it was already positive and 1 otherwise, and the
        // read name becomes the floor name.
        byte level = GameCanvas.readByte(this.stream);
        String str = GameCanvas.readUtf(this.stream);
        if (this.skipBlock) break;
        if (GameCanvas.actionCount > 0) {
          GameCanvas.actionCount = 2;
        } else {
          GameCanvas.actionCount = 1;
        }
        GameCanvas.gameState = 3;
        GameCanvas.loadStep = 1;
        GameCanvas.level = level;
        GameCanvas.levelB = 0;
        GameCanvas.floorName = str;
        break;
      }
      case 2:
        if (this.skipBlock) break;
        Midlet.app.game.saveGame();
        break;
      case 3:
        // The operand is read only to keep the stream aligned.
        GameCanvas.readByte(this.stream);
        if (this.skipBlock) break;
        Midlet.app.game.openShop();
        break;
      case 4: {
        // Jump: the current stream is closed before seekToPosition reopens the same scene file at
        // another entry.
        byte entry = GameCanvas.readByte(this.stream);
        if (this.skipBlock) break;
        try {
          this.stream.close();
        } catch (Exception e) {
        }
        seekToPosition(entry);
        break;
      }
      case 6: {
        String name = GameCanvas.readUtf(this.stream);
        int amount = GameCanvas.readLittleEndianInt(this.stream, 4);
        boolean add = GameCanvas.readBoolean(this.stream);
        if (this.skipBlock) break;
        // With add set the value is added to the stored one, e.g. 5 plus 3 gives 8; a new name
        // always stores amount, whatever add says.
        if (variables.containsKey(name)) {
          int value;
          if (add) {
            value = ((Integer)variables.get(name)).intValue() + amount;
          } else {
            value = amount;
          }
          variables.remove(name);
          variables.put(name, new Integer(value));
          break;
        }
        variables.put(name, new Integer(amount));
        break;
      }
      case 7: {
        String firstName = GameCanvas.readUtf(this.stream);
        String secondName = GameCanvas.readUtf(this.stream);
        boolean greater = GameCanvas.readBoolean(this.stream);
        // Both names must already be in the table. With greater set the block runs only if the
        // first is larger, e.g. 5 against 3; otherwise only if the two are equal.
        if (this.skipBlock) break;
        int first = ((Integer)variables.get(firstName)).intValue();
        int second = ((Integer)variables.get(secondName)).intValue();
        if (greater) {
          if (first > second) {
            this.skipBlock = false;
            break;
          }
          this.skipBlock = true;
          break;
        }
        if (first == second) {
          this.skipBlock = false;
          break;
        }
        this.skipBlock = true;
        break;
      }
      case 8: {
        String name = GameCanvas.readUtf(this.stream);
        boolean mustExist = GameCanvas.readBoolean(this.stream);
        // mustExist skips the block when the name is absent; otherwise it skips the block when the
        // name is present.
        if (this.skipBlock) break;
        if (mustExist) {
          if (!variables.containsKey(name)) {
            this.skipBlock = true;
          }
          break;
        }
        if (variables.containsKey(name)) {
          this.skipBlock = true;
        }
        break;
      }
      case 9:
        // Runs even while skipping, so it ends the skipped block; there is no nesting of
        // conditions.
        this.skipBlock = false;
        break;
      case 10:
        if (this.skipBlock) break;
        endScene();
        break;
      case 11: {
        // The first string is read and dropped; only the second becomes the status text.
        GameCanvas.readUtf(this.stream);
        String text = GameCanvas.readUtf(this.stream);
        if (this.skipBlock) break;
        GameCanvas.statusText = text;
        break;
      }
      case 12: {
        byte actor = GameCanvas.readByte(this.stream);
        byte col = GameCanvas.readByte(this.stream);
        byte row = GameCanvas.readByte(this.stream);
        byte direction = GameCanvas.readByte(this.stream);
        if (this.skipBlock) break;
        // Actor 0 is the hero; any other actor becomes the single NPC marker, and a direction
        // above 10 hides the hero or that marker.
        if (actor == 0)
        {
          if (direction > 10)
          {
            mapActive = false;
            break;
          }
          mapActive = true;
          GameCanvas.hero.mapColumn = col;
          GameCanvas.hero.mapRow = row;
          GameCanvas.hero.spriteX = GameCanvas.toScreenX(GameCanvas.hero.mapColumn, GameCanvas.hero.mapRow) - 2;
          GameCanvas.hero.spriteY = GameCanvas.toScreenY(GameCanvas.hero.mapColumn, GameCanvas.hero.mapRow) - 28;
          // Centres the board so the hero lands near screen point (96, 190), counting the same
          // -2/-28 offsets applied to spriteX and spriteY.
          GameCanvas.boardX = 96 - GameCanvas.hero.spriteX - 2;
          GameCanvas.boardY = 190 - GameCanvas.hero.spriteY - 28;
          // The offsets cancel out: for a tile at screen point (T, U) the hero sprite always lands
          // at (94, 162) whatever the tile.
          GameCanvas.heroSprite.posX = GameCanvas.hero.spriteX + GameCanvas.boardX;
          GameCanvas.heroSprite.posY = GameCanvas.hero.spriteY + GameCanvas.boardY;
          // Directions 1 to 4 also set lastDirection to the negated direction and select that
          // sequence; any other value keeps the current facing.
          switch (direction) {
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
        if (direction > 10) {
          TransmitLayer.showMarker = false;
          break;
        }
        TransmitLayer.markerImage = GameCanvas.loadImage("/NPC_" + String.valueOf(actor) + ".png");
        TransmitLayer.showMarker = true;
        TransmitLayer.markerCol = col;
        TransmitLayer.markerRow = row;
        // The marker image is drawn from the tile's screen point shifted by 8 right and 27 up.
        TransmitLayer.markerScreenX =
          GameCanvas.toScreenX(TransmitLayer.markerCol, TransmitLayer.markerRow) + 8;
        TransmitLayer.markerScreenY =
          GameCanvas.toScreenY(TransmitLayer.markerCol, TransmitLayer.markerRow) - 27;
        break;
      }
      case 13: {
        byte entry = GameCanvas.readByte(this.stream);
        byte col = GameCanvas.readByte(this.stream);
        byte row = GameCanvas.readByte(this.stream);
        // The fourth operand is read and ignored.
        GameCanvas.readByte(this.stream);
        if (this.skipBlock) break;
        // Records the tile that triggers the given scene entry when reached.
        TransmitLayer.triggerCol = col;
        TransmitLayer.triggerRow = row;
        TransmitLayer.sceneEntry = entry;
        break;
      }
      case 14: {
        byte speaker = GameCanvas.readByte(this.stream);
        String text = GameCanvas.readUtf(this.stream);
        if (this.skipBlock) break;
        state = 2;
        // A newline is appended before the text is wrapped to the screen width less 30 pixels.
        String dialogText = String.valueOf(text) + "\n";
        this.dialogLines =
          Midlet.app.game.wrapText(dialogText, GameCanvas.screenWidth - 30, GameCanvas.smallFont);
        GameCanvas.cursorSprite.setAnimation(0);
        GameCanvas.cursorSprite.resetFrame();
        // Speaker 0 places the talk cursor 31 right and 32 above the marker point; any other
        // speaker uses 7 right and 36 above.
        if (speaker == 0) {
          GameCanvas.cursorSprite.posX = GameCanvas.boardX + TransmitLayer.markerScreenX + 31;
          GameCanvas.cursorSprite.posY = GameCanvas.boardY + TransmitLayer.markerScreenY - 32;
          break;
        }
        GameCanvas.cursorSprite.posX = GameCanvas.boardX + TransmitLayer.markerScreenX + 7;
        GameCanvas.cursorSprite.posY = GameCanvas.boardY + TransmitLayer.markerScreenY - 36;
        break;
      }
      case 15: {
        // The first string is dropped; all five jump bytes are always read, whatever the option
        // count.
        GameCanvas.readUtf(this.stream);
        String optionText = GameCanvas.readUtf(this.stream);
        byte jump0 = GameCanvas.readByte(this.stream);
        byte jump1 = GameCanvas.readByte(this.stream);
        byte jump2 = GameCanvas.readByte(this.stream);
        byte jump3 = GameCanvas.readByte(this.stream);
        byte jump4 = GameCanvas.readByte(this.stream);
        if (this.skipBlock) break;
        state = 6;
        this.selected = 0;
        this.options = GameCanvas.splitByBar(optionText, '|');
        this.optionJumps = new byte[this.options.length];
        // deliberate fall-through: fill jump targets from the last option down
        switch (this.options.length) {
        case 1:
          break;
        case 5:
          this.optionJumps[4] = jump4;
        case 4:
          this.optionJumps[3] = jump3;
        case 3:
          this.optionJumps[2] = jump2;
        case 2:
          this.optionJumps[1] = jump1;
          break;
        default:
          System.gc();
          return;
        }
        this.optionJumps[0] = jump0;
        break;
      }
      case 16: {
        byte col = GameCanvas.readByte(this.stream);
        byte row = GameCanvas.readByte(this.stream);
        GameCanvas.readByte(this.stream);
        if (this.skipBlock) break;
        // Scrolls the board so tile (col, row) maps to screen point (96, 190), then waits 10
        // update ticks in state 5.
        GameCanvas.boardX = 96 - GameCanvas.toScreenX(col, row);
        GameCanvas.boardY = 190 - GameCanvas.toScreenY(col, row);
        // The next update calls count down in state 5 before reading commands again.
        GameCanvas.centerCamera();
        state = 5;
        this.countdown = 10;
        break;
      }
      case 17: {
        // The first operand is ignored; the spawn tile is kept in spawnCol and spawnRow.
        GameCanvas.readByte(this.stream);
        byte col = GameCanvas.readByte(this.stream);
        byte row = GameCanvas.readByte(this.stream);
        if (this.skipBlock) break;
        this.spawnCol = col;
        this.spawnRow = row;
        GameCanvas.gameState = 7;
        GameCanvas.fadeTarget = 5;
        GameCanvas.beginTransition();
        GameCanvas.levelB = 0;
        GameCanvas.pendingAction = 3;
        // Drops the enemy sprite so render stops drawing it.
        this.sprite = null;
        break;
      }
      case 18:
        if (this.skipBlock) break;
        Midlet.app.game.releasePlayer();
        // The end banner counts down 10 render frames before onKey accepts a key.
        state = 7;
        this.countdown = 10;
        if (GameCanvas.musicOn)
          Midlet.app.game.playMusic(false, 3);
        GameCanvas.finished = true;
        break;
      case 19: {
        byte actor = GameCanvas.readByte(this.stream);
        byte stat = GameCanvas.readByte(this.stream);
        int amount = GameCanvas.readLittleEndianInt(this.stream, 4);
        boolean add = GameCanvas.readBoolean(this.stream);
        if (this.skipBlock) break;
        // Only the hero's stats are changed; the operands of other actors are consumed and
        // ignored.
        if (actor != 0) break;
        // Stats are bytes, so amount keeps only its low 8 bits (300 becomes 44) and sums wrap past
        // 127.
        switch (stat) {
        case 1:
          if (add)
            GameCanvas.hero.level += (byte)amount;
          else
            GameCanvas.hero.level = (byte)amount;
          break;
        case 2:
          if (add)
            GameCanvas.hero.experience += (byte)amount;
          else
            GameCanvas.hero.experience = (byte)amount;
          break;
        case 3:
          if (add)
            GameCanvas.hero.hp += (byte)amount;
          else
            GameCanvas.hero.hp = (byte)amount;
          // Only hp is capped: hp 18 plus 5 with maxHp 20 gives 20; no stat has a lower bound.
          if (GameCanvas.hero.hp > GameCanvas.hero.maxHp)
            GameCanvas.hero.hp = GameCanvas.hero.maxHp;
          break;
        case 4:
          if (add)
            GameCanvas.hero.maxHp += (byte)amount;
          else
            GameCanvas.hero.maxHp = (byte)amount;
          break;
        case 5:
          if (add)
            GameCanvas.hero.attack += (byte)amount;
          else
            GameCanvas.hero.attack = (byte)amount;
          break;
        case 6:
          if (add)
            GameCanvas.hero.dodge += (byte)amount;
          else
            GameCanvas.hero.dodge = (byte)amount;
          break;
        case 7:
          if (add)
            GameCanvas.hero.classId += (byte)amount;
          else
            GameCanvas.hero.classId = (byte)amount;
          break;
        case 8:
          if (add)
            GameCanvas.hero.faceId += (byte)amount;
          else
            GameCanvas.hero.faceId = (byte)amount;
          break;
        default:
          break;
        }
        break;
      }
      case 20: {
        byte kind = GameCanvas.readByte(this.stream);
        byte slot = GameCanvas.readByte(this.stream);
        byte steps = GameCanvas.readByte(this.stream);
        // slot must be a valid index into the hand array.
        if (this.skipBlock) break;
        // Packs steps into the top byte and kind into the next byte, with 1 in the low bits; e.g.
        // steps=2, kind=5 gives 0x02050001.
        GameCanvas.hand[slot] =
          ((steps << 24) & 0xFF000000) + ((kind << 16) & 0xFF0000) + 1;
        break;
      }
      case 21:
        // Operands are consumed without effect, even outside a skipped block.
        GameCanvas.readByte(this.stream);
        GameCanvas.readBoolean(this.stream);
        break;
      case 22:
        if (this.skipBlock) break;
        // Fade-in: the screen starts fully covered by 16-pixel squares that shrink each frame
        // until drawFade returns to state 1; actionCount follows the same rule as command 1.
        state = 4;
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
        // Fade-out: the squares grow from 0 while commands keep running, and stay at full cover
        // until a fade-in resets them.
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
        byte col = GameCanvas.readByte(this.stream);
        byte row = GameCanvas.readByte(this.stream);
        GameCanvas.readByte(this.stream);
        if (this.skipBlock) break;
        // Enemy sprite cut into 40 by 40 frames, placed 2 left and 23 above the tile's screen
        // point, then raised by one frame height.
        this.sprite = new FrameAnimation(
          Midlet.app.game.enemyImage, 40, 40);
        this.sprite.posX = GameCanvas.toScreenX(col, row) + GameCanvas.boardX - 2;
        this.sprite.posY = GameCanvas.toScreenY(col, row) + GameCanvas.boardY - 23;
        this.sprite.posY -= this.sprite.frameHeight;
        break;
      }
      case 27: {
        String caption = GameCanvas.readUtf(this.stream);
        byte ticks = GameCanvas.readByte(this.stream);
        if (this.skipBlock) break;
        // Shows the caption for about ticks update calls; see the countdown under case 3.
        state = 3;
        this.countdown = ticks;
        this.caption = caption;
        break;
      }
      case 28: {
        String name = GameCanvas.readUtf(this.stream);
        int value = GameCanvas.readLittleEndianInt(this.stream, 4);
        boolean greater = GameCanvas.readBoolean(this.stream);
        if (this.skipBlock) break;
        // The name must already be stored; greater tests stored > value, otherwise stored ==
        // value.
        int stored = ((Integer)variables.get(name)).intValue();
        if (greater) {
          if (stored > value) {
            this.skipBlock = false;
            break;
          }
          this.skipBlock = true;
          break;
        }
        if (stored == value) {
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
        // Two bytes of operand are consumed and ignored.
        GameCanvas.readLittleEndianInt(this.stream, 2);
        break;
      case 101:
        if (this.skipBlock) break;
        endScene();
        break;
      // Unknown command codes consume only their code byte.
      default:
        break;
      }
      System.gc();
      return;
    case 3:
      // The test comes before the decrement, so a countdown of 2 returns to commands on the fourth
      // call.
      if (this.countdown < 0)
      {
        state = 1;
      }
      this.countdown = (byte)(this.countdown - 1);
      return;
    case 5:
      // The decrement comes first, so a countdown of 10 returns to commands on the eleventh call.
      this.countdown = (byte)(this.countdown - 1);
      if (this.countdown < 0)
      {
        state = 1;
      }
      break;
    // Dialogue, fade, menu and end states do nothing here; render or onKey moves them on.
    default:
      break;
    }
  }

  protected final void render(Graphics g)
  {
    // The enemy sprite is drawn and advanced every frame, whatever the state.
    if (this.sprite != null)
    {
      this.sprite.draw(g);
      this.sprite.nextFrame();
    }
    switch (state) {
    case 1:
      // After a fade-out the covering squares keep being drawn while commands run.
      if (this.fading) {
        drawFade(g);
        return;
      }
      break;
    case 2:
      if (this.fading) {
        drawFade(g);
      }
      // Anchor 36 is BOTTOM|LEFT; the cursor animates one frame per render.
      GameCanvas.cursorSprite.paintAnchored(g, 36);
      GameCanvas.cursorSprite.nextFrame();
      g.setFont(GameCanvas.smallFont);
      g.setColor(0);
      g.drawImage(this.talkIcon, 0, 34, 20);
      g.drawString((String)this.dialogLines.elementAt(this.lineIndex), 6, 48, 20);
      // onKey keeps lineIndex at most size minus 2, so the second line index stays in range.
      if (this.dialogLines.size() > 1) {
        g.drawString((String)this.dialogLines.elementAt(this.lineIndex + 1), 6, 93, 36);
      }
      g.drawImage(this.portrait, GameCanvas.screenWidth - 6, 83, 24);
      return;
    case 3: {
      if (this.fading) {
        drawFade(g);
      }
      // The 24-pixel band is centred around mid-height: height 320 gives top 150, with light lines
      // at 151 and 173.
      int top = (GameCanvas.screenHeight >> 1) - 10;
      g.setColor(0);
      g.fillRect(0, top, GameCanvas.screenWidth, 24);
      g.setColor(181, 190, 247);
      g.fillRect(0, top + 1, GameCanvas.screenWidth, 1);
      g.fillRect(0, top + 23, GameCanvas.screenWidth, 1);
      g.setColor(16777215);
      int width = GameCanvas.smallFont.stringWidth(this.caption);
      g.setFont(GameCanvas.smallFont);
      // Subtraction binds before the shift, so width 240 and text 60 draw at x 90.
      g.drawString(this.caption, GameCanvas.screenWidth - width >> 1, top + 1, 0);
      return;
    }
    case 4:
      drawFade(g);
      return;
    case 6: {
      g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      int rowHeight = GameCanvas.smallFont.getHeight();
      // Each row adds rowHeight before drawing, so 3 rows of 16 on a 320 screen sit at y 128, 144
      // and 160.
      int y = (GameCanvas.screenHeight >> 1) - this.options.length * rowHeight;
      for (int n = 0; n < this.options.length; n++) {
        int width = GameCanvas.smallFont.stringWidth(this.options[n]);
        int x = GameCanvas.screenWidth - width >> 1;
        y += rowHeight;
        // The selected option is filled grey, the others black, each with a white outline and
        // label.
        if (n == this.selected)
          g.setColor(155, 155, 155);
        else
          g.setColor(0);
        g.fillRect(x, y, width, rowHeight);
        g.setColor(16777215);
        g.drawRect(x, y, width, rowHeight);
        g.setColor(16777215);
        g.drawString(this.options[n], x, y, 0);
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
      // The countdown falls once per render; the first message shows while it is positive, then
      // the second, and only then does onKey accept a key.
      if (this.countdown > 0)
      {
        this.countdown = (byte)(this.countdown - 1);
        text = "\u6e38\u620f\u7ed3\u675f";
      } else {
        text = "\u6309\u4efb\u610f\u952e\u7ee7\u7eed";
      }
      int width = GameCanvas.smallFont.stringWidth(text);
      g.setFont(GameCanvas.smallFont);
      g.drawString(text, GameCanvas.screenWidth - width >> 1, 84, 0);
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
      // Reaching zero on shrink is what ends state 4.
      if ((this.fadeWidth == 0) && (this.fadeHeight == 0))
        state = 1;
    }
    int x = 0;
    int y = 0;

    int cellSize = 16;

    // One extra column and row cover the partial cells at the edges: 240 by 320 gives 16 by 21
    // squares.
    int cols = GameCanvas.screenWidth >> 4;
    int rows = GameCanvas.screenHeight >> 4;

    cols++;rows++;

    g.setColor(0);
    for (byte col = 0; col < cols; col++) {
      for (byte row = 0; row < rows; row++) {
        // Each square starts at its cell's corner, so at size 16 the squares tile the whole
        // screen.
        g.fillRect(x, y, this.fadeWidth, this.fadeHeight);
        y += cellSize;
      }
      x += cellSize;
      y = 0;
    }
  }

  public final void onKey(int keyCode) {
    switch (state) {
    case 2:
      switch (keyCode) {
      case -2:
        // With more than two lines each key press scrolls one line: 4 lines go from index 0 to 1
        // to 2, and the next press closes the dialogue.
        if (this.dialogLines.size() > 2)
        {
          if (this.lineIndex >= this.dialogLines.size() - 2)
          {
            state = 1;
            // lineIndex goes back to 0 so the next dialogue starts at its first line.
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
      // Confirm closes the current stream and reopens the scene at the chosen option's entry.
      case -5:
      case Canvas.KEY_NUM5:
        try {
          this.stream.close();
        } catch (Exception e) {
        }
        state = 1;
        seekToPosition(this.optionJumps[this.selected]);

        break;
      case -2:
        // Selection moves within 0 and the last option and never wraps.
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
      // Any nonzero key, once the banner countdown has run out, stops the script and music and
      // restarts the game.
      if ((keyCode != 0) &&
        (this.countdown <= 0))
      {
        try {
          this.stream.close();
        } catch (Exception e) {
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
