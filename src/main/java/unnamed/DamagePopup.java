package unnamed;

import javax.microedition.lcdui.Graphics;

public final class DamagePopup
{
  private int posX;
  private int posY;
  private int velocityY = -2;
  private int lifeFrames = 4;
  private int amount;

  final void show(int paramInt1, int paramInt2, int paramInt3)
  {
    this.posX = paramInt2;
    this.posY = paramInt3;
    this.amount = paramInt1;
    this.lifeFrames = 8;
  }

  final void draw(Graphics paramGraphics)
  {
    if (this.lifeFrames > 0)
    {
      this.posY += this.velocityY;

      this.lifeFrames -= 1;
    }
    else return;

    String str;
    // An amount of zero or less shows the fixed dodge text instead of a number.
    if (this.amount <= 0)
      str = "閃避";
    else {
      str = String.valueOf(this.amount);
    }

    paramGraphics.setColor(16728128);
    paramGraphics.setFont(GameCanvas.largeFont);

    paramGraphics.drawString(str, this.posX, this.posY, 20);
  }
}
