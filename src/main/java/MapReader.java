import java.io.DataInputStream;
import java.io.IOException;

/**
 * Map reader: reads the map size, the layers it uses, then one tile index per cell.
 *
 */
public final class MapReader {
    int width;
    int height;
    Tile[] cells;

    /**
     * Stream layout, read big-endian: width and height as ints, a byte count of layers with one
     * byte each into linkTable.layers, then width * height signed tile bytes.
     */
    public MapReader(int map, ResourceLoader loader, ScriptContext linkTable) throws IOException {
        DataInputStream mapCube = loader.openStream(map);

        // Read map size
        width = mapCube.readInt();
        height = mapCube.readInt();

        // Read links
        Layer[] layers = new Layer[mapCube.readUnsignedByte()];
        for (int i = 0; i < layers.length; i++) {
            int index = mapCube.readUnsignedByte();
            layers[i] = linkTable.layers[index];
        }

        // Read map
        cells = new Tile[width * height];
        for (int i = 0; i < cells.length; i++) {
            int tileIndex = mapCube.readByte();
            // A value of -1 leaves the cell null. Other indices count across the layers in order,
            // e.g. with layers of 10 and 20 tiles, 12 is the second layer's tile 2.
            if (tileIndex != -1) {
                // Find source layer for block
                int layerIndex = -1; // Initial layer index
                Layer layer = null;
                do {
                    layer = layers[++layerIndex];
                    tileIndex -= layer.tiles.length;
                } while (tileIndex >= 0);
                tileIndex += layer.tiles.length; // Calculate index inside layer

                // Set tile to map
                Tile tile = layer.tiles[tileIndex];
                tile.load(loader);
                cells[i] =  tile;
            }
        }
    }
}
