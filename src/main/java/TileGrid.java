/*
 * Builds a grid of tiles from a binary resource. The resource gives the width and height as ints,
 * then a count of layers, each picked by index from the ScriptContext, then one signed byte per
 * cell. Every non-empty cell is resolved to a Tile from those layers, and that tile is loaded
 * before it is stored.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class TileGrid {
    private int width;
    private int height;
    Tile[] tiles;

    public TileGrid(int dataId, ResourceLoader resourceLoader, ScriptContext scriptContext) throws IOException {
        DataInputStream stream = resourceLoader.openStream(dataId);
        this.width = stream.readInt();
        this.height = stream.readInt();

        Layer[] layers = new Layer[stream.readUnsignedByte()];
        for (int i = 0; i < layers.length; i++) {
            layers[i] = scriptContext.layers[stream.readUnsignedByte()];
        }

        this.tiles = new Tile[width * height];
        for (int i = 0; i < tiles.length; i++) {
            int tileIndex;
            // A byte of -1 leaves the cell null. Because readByte is signed, indices above 127
            // cannot be expressed.
            if ((tileIndex = stream.readByte()) != -1) {
                // the index runs across the tiles of all layers in order
                int layerIndex = -1;
                Layer currentLayer;
                int tilesInLayer;
                // With layers of 10 and 5 tiles, index 12 gives 12 - 10 = 2, then 2 - 5 = -3,
                // which stops the loop; the tile is at -3 + 5 = 2 in the second layer.
                do {
                    currentLayer = layers[++layerIndex];
                    tilesInLayer = currentLayer.tiles.length;
                } while ((tileIndex -= tilesInLayer) >= 0);

                Tile newTile;
                (newTile = currentLayer.tiles[tileIndex + tilesInLayer]).load(resourceLoader);
                this.tiles[i] = newTile;
            }
        }
        stream.close();
    }
}
