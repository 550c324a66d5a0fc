/*
 * Places and draws transmission markers on the isometric board. buildLayout scans the parallel
 * arrays types/xs/ys once: it counts the ground transmitters (types 17 and 18) to size its arrays,
 * then records a start point (12/13), endpoints A (15) and B (16), and every ground transmitter,
 * caching their board-space positions through GameCanvas. render adds the current board origin to
 * those cached positions each frame and draws the start, the ground pieces, the endpoint
 * animations and an optional marker. typeAt looks up the type at a grid cell.
 */
package unnamed;

import com.mid.Midlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final public class TransmitLayer {

    byte resumeAction;
    /**
     * These are parallel arrays: index i describes one object by its type, column and row. They
     * must be assigned before buildLayout runs.
     */
    byte[] types, xs, ys;
    AnimatedSprite effectSprite = null;
    byte fillTicks, lastGain;
    int slideX;
    private int originX, originY, drawX, drawY, index;
    /**
     * The second pass of buildLayout reuses this as the write cursor into tileXs and tileYs.
     */
    private int count = 0; //contagem de transmissores no chão
    /**
     * Frames are 44 pixels wide. Column 0 is drawn for flipped ground pieces, column 1 for the
     * others, and column 2 for the idle start point.
     */
    private Image transmitImage = GameCanvas.loadImage("/transmitImage.png");
    private AnimatedSprite downAnim = null;
    private AnimatedSprite localAnim = null;
    byte[] tileXs = null;
    byte[] tileYs = null;
    // indica qual quadro de cada transmissor no chão é desenhado
    boolean[] flipped;

    private byte srcX, srcY;
    boolean transmitting = false;

    byte aX, bX, aY, bY;
    private int[] screenXs, screenYs;
    private int startScreenX, startScreenY, aScreenX, aScreenY, bScreenX, bScreenY;
    /**
     * A value of -1 means that kind was not found. buildLayout sets 0 when it sees one, and render
     * only tests against -1.
     */
    private byte startState = -1, endState = -1;
    static boolean showMarker = false;
    /**
     * The marker's screen position is computed from these in buildLayout, so changing them later
     * has no effect until buildLayout runs again.
     */
    static byte markerCol = 4;
    static byte markerRow = 3;
    static int markerScreenX;
    static int markerScreenY;
    /**
     * This must be assigned before showMarker is set, because render draws it unconditionally when
     * showMarker is true.
     */
    static Image markerImage;
    private int clipTop;

    static byte triggerCol;
    static byte triggerRow;

    static byte sceneEntry;

    public TransmitLayer() {
        try {
            // Both sprites share the game's icon sheet. If either constructor throws, the trace is
            // printed, and that sprite plus any not yet built stay null.
            this.downAnim = new AnimatedSprite(Midlet.app.game.iconImage, "downtrans.bin");
            this.localAnim = new AnimatedSprite(Midlet.app.game.iconImage, "localtrans.bin");
            downAnim.setAnimation(0);
            localAnim.setAnimation(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        triggerCol = -1;
        triggerRow = -1;
        sceneEntry = 0;
    }

    protected final void buildLayout() {

        // This first pass only sizes the arrays, counting types 17 and 18 wherever they appear.
        for (int i = 0; i < types.length; i++) {

            switch (types[i]) {

                //contagem de transmissores no chão
                case 17:
                    count++; // aumente a contagem, independentemente de onde estiver posicionado
                    break;
                case 18:
                    count++;
                    break;
            }
        }

        //declara as dimensões dos vetores baseadas na contagem - essa é a quantidade correta de transmissores
        tileXs = new byte[count];
        tileYs = new byte[count];
        screenXs = new int[count];
        screenYs = new int[count];

        //reinicie o contador para alocar corretamente os transmissores
        count = 0;

        for (int i = 0; i < types.length; i++) {
            switch (types[i]) {

                // início da transmissão
                case 12:
                // If several start entries exist, the last one in the array wins. Its screen point
                // is not lifted here, because render subtracts baseOffset itself.
                case 13:
                    startState = 0;
                    srcX = xs[i];
                    srcY = ys[i];
                    startScreenX = GameCanvas.toScreenX(srcX, srcY);
                    startScreenY = GameCanvas.toScreenY(srcX, srcY);

                    break;

                // pontos A e B de destino
                case 15:
                    endState = 0;
                    aX = xs[i];
                    aY = ys[i];
                    aScreenX = GameCanvas.toScreenX(aX, aY);
                    // A and B are lifted by baseOffset here, so render uses them as they are.
                    aScreenY = GameCanvas.toScreenY(aX, aY) - BrickMap.baseOffset;
                    break;

                case 16:
                    endState = 0;
                    bX = xs[i];
                    bY = ys[i];
                    bScreenX = GameCanvas.toScreenX(bX, bY);
                    bScreenY = GameCanvas.toScreenY(bX, bY) - BrickMap.baseOffset;
                    break;

                //posições dos transmissores no chão
                case 17:
                case 18:
                    // Ground pieces keep their order of appearance in types, which is also the
                    // index into flipped.
                    tileXs[count] = xs[i];
                    tileYs[count] = ys[i];
                    screenXs[count] = GameCanvas.toScreenX(tileXs[count], tileYs[count]);
                    screenYs[count] = GameCanvas.toScreenY(tileXs[count], tileYs[count]);
                    count++;
                    break;
            }
        }

        // The marker position is fixed here from its tile; render only adds the board origin.
        markerScreenX = GameCanvas.toScreenX(markerCol, markerRow) + 8;
        markerScreenY = GameCanvas.toScreenY(markerCol, markerRow) - 27;
    }

    protected final void render(Graphics g) {

        originX = GameCanvas.boardX;
        originY = GameCanvas.boardY;

        // início
        if (startState != -1) {
            drawX = originX + startScreenX;
            drawY = originY + startScreenY;

            // While transmitting, the animation advances one frame per render call, so its speed
            // follows the render rate.
            if (transmitting) {
                // anima enquanto estiver transmitindo
                downAnim.posX = drawX;
                downAnim.posY = drawY - BrickMap.baseOffset;
                downAnim.paintAnchored(g, Graphics.BOTTOM | Graphics.LEFT);
                downAnim.nextFrame();
            } else {
                // fallback estático enquanto “aguardando”
                clipTop = drawY - BrickMap.baseOffset + 2;
                g.setClip(drawX, clipTop - 22, 44, 22);
                g.drawImage(transmitImage, drawX - 88, clipTop, Graphics.BOTTOM | Graphics.LEFT);
            }
        }
        // transmissores no chão (tipos 17 e 18)
        for (index = 0; index < tileXs.length; index++) {
            drawX = originX + screenXs[index];
            drawY = originY + screenYs[index];

            clipTop = drawY - BrickMap.baseOffset + 2;
            g.setClip(drawX, clipTop - 22, 44, 22);

            // A flipped piece shows column 0 with its bottom 2 pixels above the clip's bottom
            // edge; otherwise column 1 is shown, bottom-aligned at clipTop.
            if (flipped[index]) {
                g.drawImage(transmitImage, drawX, drawY - BrickMap.baseOffset,
                        Graphics.BOTTOM | Graphics.LEFT);
            } else {
                g.drawImage(transmitImage, drawX - 44, clipTop,
                        Graphics.BOTTOM | Graphics.LEFT);
            }
        }

// restaura clip para não afetar o resto do desenho
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

        // A and B share one sprite, and its frame advances once after both are drawn, so they
        // always show the same frame.
        if (endState != -1) {
            // desenha a animação em A
            drawX = originX + aScreenX;
            drawY = originY + aScreenY;
            localAnim.posX = drawX;
            localAnim.posY = drawY;
            localAnim.paintAnchored(g, Graphics.BOTTOM | Graphics.LEFT);

            // desenha a animação em B
            drawX = originX + bScreenX;
            drawY = originY + bScreenY;
            localAnim.posX = drawX;
            localAnim.posY = drawY;
            localAnim.paintAnchored(g, Graphics.BOTTOM | Graphics.LEFT);

            // avança um frame de uma vez só
            localAnim.nextFrame();
        }

        if (showMarker) {

            drawX = originX + markerScreenX;
            drawY = originY + markerScreenY;

            // The shadow is drawn first, at the same anchor, so the marker image sits on top of
            // it.
            g.drawImage(Midlet.app.game.shadowImage, drawX, drawY, Graphics.BOTTOM | Graphics.LEFT);
            g.drawImage(markerImage, drawX, drawY, Graphics.BOTTOM | Graphics.LEFT);
        }
    }

    /**
     * This is a linear search: the first entry matching both column and row wins, and 0 is
     * returned when none matches.
     */
    protected final byte typeAt(int col, int row) {
        for (int i = 0; i < xs.length; i++) {
            if (xs[i] == col && ys[i] == row) {
                return types[i];
            }
        }
        return 0;
    }

}
