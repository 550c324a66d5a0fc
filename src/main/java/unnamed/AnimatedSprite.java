/*
 * Loads a sprite sheet image and a binary animation description, then steps through and draws
 * animation frames built from sub-rectangles of the sheet. The loaders fill three tables: source
 * rectangles, per-frame part lists and per-frame bounds. setAnimation must be called before
 * nextFrame, isLastFrame or either paint method, because they all index the tables with animIndex.
 * When moving is set, nextFrame also walks posX and posY by each frame's step, wrapping within a
 * 176 by 208 area.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimatedSprite {
    private Image spriteSheet;
    // four entries per rect: x, y, width, height on the sheet
    private short[] sourceRects;
    // per animation and frame, four bytes per part: rect index, x, y, transform
    private byte[][][] frameParts;
    // per animation, four bytes per frame: step x, step y, width, height
    private byte[][] frameBounds;
    /**
     * Stays -1 until setAnimation picks a valid animation, so frame methods called earlier index
     * with -1.
     */
    private int animIndex = -1;
    /**
     * Starts at -1 so that the first nextFrame lands on frame 0.
     */
    private int frameIndex = -1;
    public int posX = 0;
    public int posY = 0;
    /**
     * Only when true does nextFrame apply frame steps and origin restarts to posX and posY.
     */
    public boolean moving = false;
    private boolean restartAtOrigin = true;
    /**
     * Position captured by setAnimation, restored when a moving animation wraps back to frame 0
     * and restartAtOrigin is set.
     */
    private int originX = 0;
    private int originY = 0;

    /**
     * Reads "/name.png" and "/name.bin" from the resources; an IOException from either is
     * swallowed, so a failed image leaves the sheet null.
     */
    public AnimatedSprite(String name) {
        Image sheet = null;
        try {
            sheet = Image.createImage("/" + name + ".png");
        } catch (IOException ex) {
        }
        try {
            InputStream input = this.getClass().getResourceAsStream("/" + name + ".bin");
            loadData(sheet, input);
            input.close();
        } catch (IOException ex) {
        }
    }

    public AnimatedSprite(Image sheet, String data) {
        try {
            InputStream input = this.getClass().getResourceAsStream("/" + data);
            loadData(sheet, input);
            input.close();
        } catch (IOException ex) {
        }
    }

    /**
     * Reads unsigned bytes in this order: rect count and rects, then the animation count, and per
     * animation its frame count, and per frame the part count, two offset bytes and the parts.
     */
    private void loadData(Image sheet, InputStream input) throws IOException {
        spriteSheet = sheet;
        try {
            int rectCount = input.read();
            sourceRects = new short[rectCount << 2];
            for (int i = 0; i < rectCount; ++i) {
                // Each rect record starts with a byte that is read and discarded.
                input.read();
                sourceRects[i << 2] = (short) input.read();
                sourceRects[(i << 2) + 1] = (short) input.read();
                sourceRects[(i << 2) + 2] = (short) input.read();
                sourceRects[(i << 2) + 3] = (short) input.read();
            }

            int animCount = input.read();
            frameParts = new byte[animCount][][];
            frameBounds = new byte[animCount][];

            for (int a = 0; a < frameParts.length; ++a) {
                int frameCount = input.read();
                frameParts[a] = new byte[frameCount][];
                frameBounds[a] = new byte[frameCount << 2];

                for (int f = 0; f < frameParts[a].length; ++f) {
                    int partCount = input.read();
                    frameBounds[a][f << 2] = (byte) input.read();
                    frameBounds[a][(f << 2) + 1] = (byte) input.read();
                    frameBounds[a][(f << 2) + 2] = 0;
                    frameBounds[a][(f << 2) + 3] = 0;

                    frameParts[a][f] = new byte[partCount << 2];

                    for (int p = 0; p < partCount; ++p) {
                        frameParts[a][f][p << 2] = (byte) input.read();
                        frameParts[a][f][(p << 2) + 1] = (byte) input.read();
                        frameParts[a][f][(p << 2) + 2] = (byte) input.read();
                        frameParts[a][f][(p << 2) + 3] = (byte) input.read();
                        // A stored transform of 4 is rewritten to 2 before it is ever passed to
                        // drawRegion as the transform.
                        if (frameParts[a][f][(p << 2) + 3] == 4) {
                            frameParts[a][f][(p << 2) + 3] = 2;
                        }
                        // grow the frame's width and height to cover this part
                        if (frameParts[a][f][(p << 2) + 1] + sourceRects[(frameParts[a][f][p << 2] << 2) + 2] > frameBounds[a][(f << 2) + 2]) {
                            frameBounds[a][(f << 2) + 2] = (byte) (frameParts[a][f][(p << 2) + 1] + sourceRects[(frameParts[a][f][p << 2] << 2) + 2]);
                        }
                        if (frameParts[a][f][(p << 2) + 2] + sourceRects[(frameParts[a][f][p << 2] << 2) + 3] > frameBounds[a][(f << 2) + 3]) {
                            frameBounds[a][(f << 2) + 3] = (byte) (frameParts[a][f][(p << 2) + 2] + sourceRects[(frameParts[a][f][p << 2] << 2) + 3]);
                        }
                    }
                }

                // turn absolute frame offsets into steps from the previous frame
                for (int f = (frameBounds[a].length >> 2) - 1; f > 0; --f) {
                    frameBounds[a][f << 2] -= frameBounds[a][(f - 1) << 2];
                    frameBounds[a][(f << 2) + 1] -= frameBounds[a][((f - 1) << 2) + 1];
                }
                // Frame 0 never moves the sprite, whatever offset it was given.
                frameBounds[a][0] = 0;
                frameBounds[a][1] = 0;
            }
        } catch (IOException e) {
            throw e;
        }
        System.gc();
    }

    /**
     * An out-of-range id keeps the current animation, origin and frame and only advances one
     * frame.
     */
    public final void setAnimation(int id) {
        if (id >= 0 && id < frameParts.length) {
            animIndex = id;
            frameIndex = -1;
            originX = posX;
            originY = posY;
        }
        nextFrame();
    }

    public final void nextFrame() {
        ++frameIndex;
        // Wraps past the last frame back to 0, so animations loop.
        frameIndex %= frameParts[animIndex].length;
        if (moving) {
            // Adding 176 before the modulo keeps the result non-negative for steps down to -176;
            // posX 2 with step -5 gives (2 - 5 + 176) % 176 = 173.
            posX = (posX + frameBounds[animIndex][frameIndex << 2] + 176) % 176;
            posY = (posY + frameBounds[animIndex][(frameIndex << 2) + 1] + 208) % 208;
            // On wrap the accumulated steps are discarded and the sprite jumps back to where
            // setAnimation found it.
            if (frameIndex == 0 && restartAtOrigin) {
                posX = originX;
                posY = originY;
            }
        }
    }

    public final boolean isLastFrame() {
        if (frameIndex == frameParts[animIndex].length - 1) {
            return true;
        }
        return false;
    }

    /**
     * Unlike setAnimation, this leaves the position and origin untouched.
     */
    public final void resetFrame() {
        frameIndex = 0;
    }

    /**
     * Shifts the draw point by the current frame's bounds according to the anchor bits, then draws
     * each part at its offset with anchor 0 (top left); HCENTER on a frame 20 wide moves it left
     * 10.
     */
    public final void paintAnchored(Graphics g, int anch) {
        int aX = posX;
        int aY = posY;
        if ((anch & Graphics.BOTTOM) != 0) {
            aY -= frameBounds[animIndex][(frameIndex << 2) + 3];
        }
        if ((anch & Graphics.RIGHT) != 0) {
            aX -= frameBounds[animIndex][(frameIndex << 2) + 2];
        }
        if ((anch & Graphics.HCENTER) != 0) {
            aX -= frameBounds[animIndex][(frameIndex << 2) + 2] / 2;
        }
        if ((anch & Graphics.VCENTER) != 0) {
            aY -= frameBounds[animIndex][(frameIndex << 2) + 3] / 2;
        }
        for (int i = 0; i < frameParts[animIndex][frameIndex].length >> 2; ++i) {
            try {
                g.drawRegion(spriteSheet,
                    sourceRects[frameParts[animIndex][frameIndex][i << 2] << 2],
                    sourceRects[(frameParts[animIndex][frameIndex][i << 2] << 2) + 1],
                    sourceRects[(frameParts[animIndex][frameIndex][i << 2] << 2) + 2],
                    sourceRects[(frameParts[animIndex][frameIndex][i << 2] << 2) + 3],
                    frameParts[animIndex][frameIndex][(i << 2) + 3],
                    aX + frameParts[animIndex][frameIndex][(i << 2) + 1],
                    aY + frameParts[animIndex][frameIndex][(i << 2) + 2],
                    0);
            } catch (Exception ex) {
            }
        }
        // Drawing ends by resetting the clip to the full GameCanvas screen size.
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }
    
    /**
     * Draws the current frame at the fixed point (2, 148); posX, posY and the screenX, screenY and
     * width arguments are not read.
     */
    public final void paint(Graphics g, int screenX, int screenY, int width) {
        for (int i = 0; i < frameParts[animIndex][frameIndex].length >> 2; ++i) {
            try {
                g.drawRegion(spriteSheet,
                    sourceRects[frameParts[animIndex][frameIndex][i << 2] << 2],
                    sourceRects[(frameParts[animIndex][frameIndex][i << 2] << 2) + 1],
                    sourceRects[(frameParts[animIndex][frameIndex][i << 2] << 2) + 2],
                    sourceRects[(frameParts[animIndex][frameIndex][i << 2] << 2) + 3],
                    frameParts[animIndex][frameIndex][(i << 2) + 3],
                    2 + frameParts[animIndex][frameIndex][(i << 2) + 1],
                    148 + frameParts[animIndex][frameIndex][(i << 2) + 2],
                    0);
            } catch (Exception ex) {
            }
        }
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

}
