/*
 * Draws an isometric floor of bricks from a byte grid. buildPositions must run after rows and cols
 * are set; it turns each grid cell into a fixed map-space point and caches it. drawBricks then
 * runs each frame: it adds the board scroll offset from GameCanvas to those cached points, skips
 * cells outside the screen plus a one-tile margin, and draws one 44-pixel frame of brick.png per
 * visible cell. The static scratch fields are shared by both methods, so the two calls must not
 * overlap.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final public class BrickMap {

    /**
     * brick.png is loaded once, when the class is initialised. Its frames sit side by side in
     * 44-pixel columns, and a frame is picked by shifting the whole image left under a 44x44 clip.
     */
    static Image brickImage = GameCanvas.loadImage("/brick.png");
    private byte row, col;
    /**
     * These are static scratch values shared by every instance. buildPositions uses maxX and maxY
     * as running counters; drawBricks overwrites them as visibility bounds on every call.
     */
    private static int offsetX, offsetY, maxX, maxY, minX, minY;
    public byte cols, rows;
    public static byte tileWidth, tileHeight;
    /**
     * TransmitLayer subtracts this from screen y to lift its markers above the brick surface.
     */
    public static byte baseOffset;
    // grid[row][col] = tile type index
    public byte[][] grid = null;
    // Cached isometric screen coordinates
    // These are computed only once for future reuse
    private int[][] screenXs;
    private int[][] screenYs;
    private int drawX, drawY;


    // Pré-calcula as posições isométricas de cada tile
    public final void buildPositions() {
        // Both arrays are reallocated on every call, so rows and cols must already hold the grid
        // size.
        screenXs = new int[rows][cols];
        screenYs = new int[rows][cols];
        row = 0;
        while (row < rows) {
            // Each row starts one step back so that the first inner increment lands on column 0.
            // The net result is x = 22*(col-row) and y = 11*(row+col); for example, row 1, col 2
            // gives x = 22 and y = 33.
            maxY = 11 * row;
            maxX = -(22 * row);
            maxY -= 11;
            maxX -= 22;
            col = 0;
            while (col < this.cols) {
                // A step along a row moves 22 right and 11 down. A step to the next row moves 22
                // left and 11 down, which gives the diamond layout.
                maxX += 22;
                maxY += 11;
                screenXs[row][col] = maxX;
                screenYs[row][col] = maxY;
                col++;
            }
            row++;
        }
    }

    // Draws the map by iterating over the grid
    // and rendering images based on (x, y) positions
    public final void drawBricks(Graphics g) {

        offsetX = GameCanvas.boardX;
        offsetY = GameCanvas.boardY;

        // limites visíveis, com margem de um tile
        minX = -43 - offsetX;
        minY = -21 - offsetY;
        maxX = GameCanvas.screenWidth + 43 - offsetX;
        maxY = GameCanvas.screenHeight + 21 - offsetY;

        // Cells are visited row by row. Later cells have a larger row+col and sit lower on screen,
        // so they overdraw earlier ones back to front. grid must be at least rows by cols, and
        // buildPositions must already have run.
        row = 0;
        while (row < this.rows) {
            col = 0;
            while (col < cols) {
                // Each brick type draws its own frame of brick.png
                switch (grid[row][col]) {

                    case 1:
                        if (screenXs[row][col] > minX && screenXs[row][col] < maxX && screenYs[row][col] > minY && screenYs[row][col] < maxY) {
                            drawX = screenXs[row][col] + offsetX;
                            drawY = screenYs[row][col] + offsetY;

                            // The clip is the 44x44 cell whose bottom edge is drawY. It matches
                            // the BOTTOM|LEFT anchor, so only the selected frame shows.
                            g.setClip(drawX, drawY - 44, 44, 44); // Ajuste a área de clipping
                            g.drawImage(brickImage, drawX, drawY, Graphics.BOTTOM | Graphics.LEFT);
                        }
                        break;

                    case 2:
                        if (screenXs[row][col] > minX && screenXs[row][col] < maxX && screenYs[row][col] > minY && screenYs[row][col] < maxY) {
                            drawX = screenXs[row][col] + offsetX;
                            drawY = screenYs[row][col] + offsetY;

                            g.setClip(drawX, drawY - 44, 44, 44); // Ajuste a área de clipping
                            g.drawImage(brickImage, drawX - 44, drawY, Graphics.BOTTOM | Graphics.LEFT);
                        }
                        break;

                    case 3:
                        if (screenXs[row][col] > minX && screenXs[row][col] < maxX && screenYs[row][col] > minY && screenYs[row][col] < maxY) {

                            drawX = screenXs[row][col] + offsetX;
                            drawY = screenYs[row][col] + offsetY;

                            g.setClip(drawX, drawY - 44, 44, 44); // Ajuste a área de clipping
                            g.drawImage(brickImage, drawX - 88, drawY, Graphics.BOTTOM | Graphics.LEFT);
                        }
                        break;

                    case 4:
                        if (screenXs[row][col] > minX && screenXs[row][col] < maxX && screenYs[row][col] > minY && screenYs[row][col] < maxY) {

                            drawX = screenXs[row][col] + offsetX;
                            drawY = screenYs[row][col] + offsetY;

                            g.setClip(drawX, drawY - 44, 44, 44); // Ajuste a área de clipping
                            g.drawImage(brickImage, drawX - 132, drawY, Graphics.BOTTOM | Graphics.LEFT);
                        }
                        break;

                    case 5:
                        if (screenXs[row][col] > minX && screenXs[row][col] < maxX && screenYs[row][col] > minY && screenYs[row][col] < maxY) {
                            drawX = screenXs[row][col] + offsetX;
                            drawY = screenYs[row][col] + offsetY;

                            g.setClip(drawX, drawY - 44, 44, 44); // Ajuste a área de clipping
                            g.drawImage(brickImage, drawX - 176, drawY, Graphics.BOTTOM | Graphics.LEFT);
                        }
                        break;

                    case 6:
                        if (screenXs[row][col] > minX && screenXs[row][col] < maxX && screenYs[row][col] > minY && screenYs[row][col] < maxY) {
                            drawX = screenXs[row][col] + offsetX;
                            drawY = screenYs[row][col] + offsetY;

                            g.setClip(drawX, drawY - 44, 44, 44); // Ajuste a área de clipping
                            g.drawImage(brickImage, drawX - 220, drawY, Graphics.BOTTOM | Graphics.LEFT);
                        }
                        break;

                    case 7:
                        if (screenXs[row][col] > minX && screenXs[row][col] < maxX && screenYs[row][col] > minY && screenYs[row][col] < maxY) {
                            drawX = screenXs[row][col] + offsetX;
                            drawY = screenYs[row][col] + offsetY;

                            g.setClip(drawX, drawY - 44, 44, 44); // Ajuste a área de clipping
                            g.drawImage(brickImage, drawX - 264, drawY, Graphics.BOTTOM | Graphics.LEFT);
                        }
                        break;

                    case 8:
                        if (screenXs[row][col] > minX && screenXs[row][col] < maxX && screenYs[row][col] > minY && screenYs[row][col] < maxY) {
                            drawX = screenXs[row][col] + offsetX;
                            drawY = screenYs[row][col] + offsetY;

                            g.setClip(drawX, drawY - 44, 44, 44); // Ajuste a área de clipping
                            g.drawImage(brickImage, drawX - 308, drawY, Graphics.BOTTOM | Graphics.LEFT);
                        }
                        break;

                    case 9:
                        if (screenXs[row][col] > minX && screenXs[row][col] < maxX && screenYs[row][col] > minY && screenYs[row][col] < maxY) {
                            drawX = screenXs[row][col] + offsetX;
                            drawY = screenYs[row][col] + offsetY;

                            g.setClip(drawX, drawY - 44, 44, 44); // Ajuste a área de clipping
                            // Type 9 uses the same zero shift as type 1, so it shows the first
                            // frame.
                            g.drawImage(brickImage, drawX, drawY, Graphics.BOTTOM | Graphics.LEFT);
                        }
                        break;
                    // Type 0 and any value outside 1 to 9, including negative bytes, leave the
                    // cell empty.
                    default: // Default (não precisa desenhar)
                        break;
                }
                col++;
            }
            row++;
        }

        // Limpa o clipping
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }
}
