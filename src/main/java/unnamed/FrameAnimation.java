package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// rotina de animação de sprites simples, utiliza uma imagem com diversos frames,
// ordena estes frames na ordem correta e os renderiza.
final public class FrameAnimation {

    int posX, posY, frameHeight;
    private int frameWidth, frameCount, current, drawX, drawY;
    private Image image;
    private int[] offsetX, offsetY, order;

    // Recebe a imagem e a dimensão dos frames desta imagem
    public FrameAnimation(Image image, int frameWidth, int frameHeight) {
        // The modulo check rejects sheets that do not split evenly into frames, and the <= 0 check
        // also prevents division by zero in splitFrames.
        if ((frameWidth <= 0) || (frameHeight <= 0) || ((image.getWidth() % frameWidth) != 0) || ((image.getHeight() % frameHeight) != 0)) {
            throw new IllegalArgumentException();
        }
        splitFrames(image, frameWidth, frameHeight);
    }

    protected final void setPosition(int x, int y) {
        this.posX = x;
        this.posY = y;
    }

    // Divide os pedaços que compoem a imagens numa ordem específica
    // para que estes pedaços sejam renderizados em ordem e causem o
    // efeito de movimento.
    private void splitFrames(Image image, int width, int height) {

        int sheetWidth = image.getWidth(), sheetHeight = image.getHeight();
        int nCols = sheetWidth / width;
        int nLines = sheetHeight / height;

        // Construimos indivualmente os blocos que eram inicialmente uma imagem
        this.image = image;
        this.frameWidth = width;
        this.frameHeight = height;
        this.frameCount = nCols * nLines;

        this.offsetX = new int[this.frameCount];
        this.offsetY = new int[this.frameCount];
        this.current = 0;
        this.order = new int[this.frameCount];

        int frameIndex = 0;

        // Define individualmente a imagem por coordenadas
        for (int y = 0; y < sheetHeight; y += height) {
            for (int x = 0; x < sheetWidth; x += width) {
                // Deslocamento do quadro dentro da imagem, usado para
                // exibir apenas o quadro atual dentro do recorte.
                this.offsetX[frameIndex] = x;
                this.offsetY[frameIndex] = y;
                // order starts as the identity mapping; the byte cast would wrap indices above
                // 127.
                this.order[frameIndex] = (byte) frameIndex;
                frameIndex++;
            }
        }
    }

    // Definimos o quadro que deve ser renderizado
    public final void setFrame(int frame) {
        if ((frame < 0) || (frame >= this.order.length)) {
            throw new IndexOutOfBoundsException();
        }
        this.current = frame;
    }

    // Avança para o próx quadro na ordem
    public final void nextFrame() {
        // Wraps back to frame 0 after the last frame, so the animation loops.
        this.current = (this.current + 1) % this.order.length;
    }

    final void draw(Graphics g) {
        g.setClip(posX, posY, frameWidth, frameHeight);
        g.drawImage(this.image, this.posX - this.offsetX[this.order[this.current]], this.posY - this.offsetY[this.order[this.current]], Graphics.LEFT | Graphics.TOP);
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /**
     * The clip sits above posY, yet the image is anchored at its bottom while offsetY is
     * subtracted from the top-based position, so the frame shown matches draw only for a sheet
     * that is one frame high.
     */
    final void drawAbove(Graphics g) {
        this.drawX = this.posX;
        this.drawY = this.posY - this.frameHeight;
        g.setClip(drawX, drawY, frameWidth, frameHeight);
        g.drawImage(this.image, this.posX - this.offsetX[this.order[this.current]], this.posY - this.offsetY[this.order[this.current]], Graphics.BOTTOM | Graphics.LEFT);
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    final void drawCentered(Graphics g) {
        // The shift is halved by >> 1, so for odd frame sizes the centre is rounded toward the
        // top-left.
        this.drawX = this.posX - (this.frameWidth >> 1);
        this.drawY = this.posY - (this.frameHeight >> 1);
        g.setClip(this.drawX, this.drawY, this.frameWidth, this.frameHeight);
        g.drawImage(this.image, this.drawX - this.offsetX[this.order[this.current]], this.drawY - this.offsetY[this.order[this.current]], Graphics.LEFT | Graphics.TOP);
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }
}
