import javax.microedition.lcdui.Image;

/**
 * One frame of a sprite: a region of the sprite's image, width wide from x, and where its top left
 * corner sits against the point the sprite is drawn at.
 */
public final class Frame {
    Image image;
    int x;
    int width;
    int height;
    int offsetX;
    int offsetY;
}
