import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Sprites by resource id. Resource /d/id holds six numbers in text: the frame width, the frame's x
 * and y offsets against the drawing point, the milliseconds a frame shows, the cell height and the
 * number of directions; /d/id.png holds the frames side by side, directions one after another.
 */
public final class SpriteFactory {
    /**
     * The sprite with that id, or null where there is none.
     */
    public static BitmapFont load(int id) {
        int[] v = new int[6];
        try {
            DataInputStream in = new ResourceLoader().openStream(id);
            StringBuffer text = new StringBuffer();
            int c;
            while ((c = in.read()) != -1) {
                text.append((char) c);
            }
            text.append(' ');
            String words = text.toString();
            int n = 0;
            int from = 0;
            for (int i = 0; i < words.length() && n < v.length; i++) {
                if (words.charAt(i) <= ' ') {
                    if (i > from) {
                        v[n++] = Integer.parseInt(words.substring(from, i));
                    }
                    from = i + 1;
                }
            }
            in.close();
            Image image = Image.createImage("/d/" + id + ".png");
            Frame[] frames = new Frame[image.getWidth() / v[0]];
            for (int i = 0; i < frames.length; i++) {
                Frame f = new Frame();
                f.image = image;
                f.x = i * v[0];
                f.width = v[0];
                f.height = image.getHeight();
                f.offsetX = v[1];
                f.offsetY = v[2];
                frames[i] = f;
            }
            return new BitmapFont(frames, v[5], v[3], v[4]);
        } catch (IOException e) {
            return null;
        }
    }
}
