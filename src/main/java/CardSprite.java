/*
 * Draws one fixed-size frame of a sprite-sheet image: the constructor stores the frame size, and
 * draw maps a grid column and row onto a source rectangle of that size.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CardSprite {
    private int frameWidth, frameHeight;
    private Image image;

    public CardSprite(Image image, int width, int height) {
        try {
            frameWidth = width;
            frameHeight = height;
            this.image = image;
            image.getWidth();
            image.getHeight();
        } catch (Exception e) {
        }
    }

    // 绘制精灵的帧
    public final void draw(Graphics g, int x, int y, int column, int row) {
        // With 16x20 frames, column 2 and row 1 pass source origin (32, 20) and size 16x20.
        GameScreen.drawImageClipped(g, image, x, y, column * frameWidth, row * frameHeight, frameWidth, frameHeight);
    }
}
