package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileAnimation
{
  private Image sheet;
  int tileWidth;
  int tileHeight;
  private int frameCount;
  private int[] frameXs;
  private int[] frameYs;
  private byte[] activeSequence;
  private byte[] sequenceOne;
  private byte[] sequenceTwo;
  private byte[] sequenceThree;
  private byte[] sequenceFour;
  private int frameIndex;
  public int posX;
  public int posY;
  private int drawX;
  private int drawY;

  public TileAnimation(Image paramImage, int paramInt1, int paramInt2)
  {
    // Requires the sheet to divide into 49 by 40 tiles; the size arguments are ignored and these
    // fixed sizes are used.
    if ((paramImage.getWidth() % 49 != 0) || (paramImage.getHeight() % 40 != 0))
    {
      throw new IllegalArgumentException();
    }
    init(paramImage, 49, 40);
  }

  public final void selectSequence(byte paramByte)
  {
    this.activeSequence = null;
    this.frameIndex = 0;
    switch (paramByte) {
    case 1:
      this.activeSequence = this.sequenceOne;
      break;
    case 2:
      this.activeSequence = this.sequenceTwo;
      break;
    case 3:
      this.activeSequence = this.sequenceThree;
      break;
    case 4:
      this.activeSequence = this.sequenceFour;
    }
  }

  final void resetFrame() {
    // Starts from the second entry of the chosen sequence, not the first.
    this.frameIndex = 1;
  }

  public final void setSequence(byte[] paramArrayOfByte, byte paramByte) {
    switch (paramByte) {
    case 1:
      this.sequenceOne = null;
      this.sequenceOne = paramArrayOfByte;
      break;
    case 2:
      this.sequenceTwo = null;
      this.sequenceTwo = paramArrayOfByte;
      break;
    case 3:
      this.sequenceThree = null;
      this.sequenceThree = paramArrayOfByte;
      break;
    case 4:
      this.sequenceFour = null;
      this.sequenceFour = paramArrayOfByte;
    }
  }

  private void init(Image paramImage, int paramInt1, int paramInt2)
  {
    int i = paramImage.getWidth();
    int j = paramImage.getHeight();

    int k = i / paramInt1;
    int m = j / paramInt2;

    this.sheet = paramImage;
    this.tileWidth = paramInt1;
    this.tileHeight = paramInt2;
    this.frameCount = (k * m);
    this.frameXs = new int[this.frameCount];
    this.frameYs = new int[this.frameCount];
    this.frameIndex = 0;

    this.activeSequence = new byte[this.frameCount];
    int n = 0;
    // Frames are numbered row by row; e.g. a 98 by 80 sheet gives frames 0-3, with frame 2 at (0,
    // 40).
    for (int i1 = 0; i1 < j; i1 += paramInt2)
      for (int i2 = 0; i2 < i; i2 += paramInt1) {
        this.frameXs[n] = i2;
        this.frameYs[n] = i1;

        this.activeSequence[n] = (byte)n;
        n++;
      }
  }

  public final void nextFrame()
  {
    // Wraps over the active sequence length, which must be nonzero or this throws.
    this.frameIndex = ((this.frameIndex + 1) % this.activeSequence.length);
  }

  public final void draw(Graphics paramGraphics)
  {
    this.drawX = this.posX;
    // posY is the bottom edge of the frame; the clip restricts drawing to the one tile, then
    // resets to the full screen.
    this.drawY = (this.posY - this.tileHeight);

    paramGraphics.setClip(this.drawX, this.drawY, this.tileWidth, this.tileHeight);
    paramGraphics.drawImage(this.sheet, this.posX - this.frameXs[this.activeSequence[this.frameIndex]], 
      this.drawY - this.frameYs[this.activeSequence[this.frameIndex]], 20);
    paramGraphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
  }
}
