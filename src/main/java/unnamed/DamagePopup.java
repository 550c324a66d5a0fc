/*
 * Short-lived number that floats upward: after show it rises two pixels per draw for eight draws,
 * then draw paints nothing until show is called again.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class DamagePopup
{
  private int posX;
  private int posY;
  private int velocityY = -2;
  private int lifeFrames = 4;
  private int amount;

  final void show(int amount, int x, int y)
  {
    this.posX = x;
    this.posY = y;
    this.amount = amount;
    this.lifeFrames = 8;
  }

  final void draw(Graphics g)
  {
    if (this.lifeFrames > 0)
    {
      this.posY += this.velocityY;

      this.lifeFrames -= 1;
    }
    else return;

    String str;
    // A zero or negative amount draws a fixed word instead of a number.
    if (this.amount <= 0)
      str = "閃避";
    else {
      str = String.valueOf(this.amount);
    }

    g.setColor(16728128);
    g.setFont(GameCanvas.largeFont);

    g.drawString(str, this.posX, this.posY, 20);
  }
}
