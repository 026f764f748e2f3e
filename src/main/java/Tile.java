import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * A tile's image, resource id (a PNG), read the first time a map or grid places the tile.
 */
public final class Tile {
    int id;
    Image image;

    public Tile(int id) {
        this.id = id;
    }

    public final void load(ResourceLoader loader) throws IOException {
        if (image == null) {
            image = Image.createImage(loader.openStream(id));
        }
    }
}
