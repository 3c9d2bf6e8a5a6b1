/*
 * Draws one cell of a sprite sheet: the constructor splits the sheet into a grid of equal frames,
 * setFrame picks a cell, and draw clips to one frame at the set position while offsetting the
 * whole sheet so only that cell shows.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class FrameSprite {

    private int drawX;

    private int drawY;

    private boolean visible = true;

    public int frameWidth;

    public int frameHeight;

    public int columns;

    public int rows;

    public int frameCount;

    private int frame;

    private Image image;

    /**
     * Column and row counts round down to whole frames but never drop below one; e.g. a 64x32
     * sheet with 16x16 frames gives 4 columns, 2 rows and 8 frames.
     */
    FrameSprite(Image table, int width, int height) {
        frameWidth = width;
        frameHeight = height;
        columns = table.getWidth() / width;
        if (columns < 1) {
            columns = 1;
        }
        rows = table.getHeight() / height;
        if (rows < 1) {
            rows = 1;
        }
        frameCount = columns * rows;
        image = table;
    }

    int getFrame() {
        return frame;
    }

    void setFrame(int frameNum) {
        frame = frameNum % frameCount;
    }

    void setPosition(int x, int y) {
        drawX = x;
        drawY = y;
    }

    void setVisible(boolean drawIt) {
        visible = drawIt;
    }

    void draw(Graphics g) {
        if (!visible || image == null) {
            return;
        }
        // Example: frame 5 with 4 columns is cell (1, 1), so the sheet is drawn one frame width
        // left and one frame height up.
        int relX = frame % columns;
        int relY = (frame / columns) % rows;
        g.setClip(drawX, drawY, frameWidth, frameHeight);
        g.drawImage(image, drawX - (relX * frameWidth), drawY - (relY * frameHeight), Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, 128, 160);
    }
}
