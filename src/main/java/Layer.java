/**
 * A set of tiles that maps and grids pick from by index.
 */
public final class Layer {
    Tile[] tiles;

    public Layer(Tile[] tiles) {
        this.tiles = tiles;
    }
}
