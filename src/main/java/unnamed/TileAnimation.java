/*
 * Cuts a sprite sheet into a grid of frames and draws one frame at a time through a clip
 * rectangle. setSequence stores up to four caller-supplied frame lists, selectSequence makes one
 * of them active and restarts it, nextFrame advances with wrap-around, and draw paints the current
 * frame with posY as its bottom edge. Until a sequence is selected, the active list plays every
 * frame in row-major order. selectSequence needs the chosen list to have been set first, because
 * any other choice leaves no active list.
 */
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

  public TileAnimation(Image image, int width, int height)
  {
    // The width and height arguments are ignored: tiles are always 49 by 40, and the sheet must
    // divide evenly, so 196 by 80 gives 8 frames.
    if ((image.getWidth() % 49 != 0) || (image.getHeight() % 40 != 0))
    {
      throw new IllegalArgumentException();
    }
    init(image, 49, 40);
  }

  public final void selectSequence(byte sequence)
  {
    this.activeSequence = null;
    this.frameIndex = 0;
    switch (sequence) {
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
    // Sets the index to 1, not 0, so the next draw shows the sequence's second entry.
    this.frameIndex = 1;
  }

  public final void setSequence(byte[] frames, byte sequence) {
    switch (sequence) {
    case 1:
      this.sequenceOne = frames;
      break;
    case 2:
      this.sequenceTwo = frames;
      break;
    case 3:
      this.sequenceThree = frames;
      break;
    case 4:
      this.sequenceFour = frames;
    }
  }

  private void init(Image image, int width, int height)
  {
    int sheetWidth = image.getWidth();
    int sheetHeight = image.getHeight();

    int cols = sheetWidth / width;
    int rows = sheetHeight / height;

    this.sheet = image;
    this.tileWidth = width;
    this.tileHeight = height;
    this.frameCount = (cols * rows);
    this.frameXs = new int[this.frameCount];
    this.frameYs = new int[this.frameCount];
    this.frameIndex = 0;

    this.activeSequence = new byte[this.frameCount];
    int frame = 0;
    for (int y = 0; y < sheetHeight; y += height)
      for (int x = 0; x < sheetWidth; x += width) {
        this.frameXs[frame] = x;
        this.frameYs[frame] = y;

        this.activeSequence[frame] = (byte)frame;
        frame++;
      }
  }

  public final void nextFrame()
  {
    // Wraps to the start, so a 3-entry list plays 0, 1, 2, 0.
    this.frameIndex = ((this.frameIndex + 1) % this.activeSequence.length);
  }

  public final void draw(Graphics g)
  {
    this.drawX = this.posX;
    this.drawY = (this.posY - this.tileHeight);

    // The clip leaves only one tile visible, and the sheet is shifted so the chosen frame's corner
    // lands on it.
    g.setClip(this.drawX, this.drawY, this.tileWidth, this.tileHeight);
    g.drawImage(this.sheet, this.posX - this.frameXs[this.activeSequence[this.frameIndex]], 
      this.drawY - this.frameYs[this.activeSequence[this.frameIndex]], 20);
    // Resets the clip to the full screen, replacing any clip the caller had set.
    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
  }
}
