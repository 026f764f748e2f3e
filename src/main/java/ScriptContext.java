/**
 * What a scene script's maps and grids draw from: its layers of tiles, by position.
 */
public final class ScriptContext {
    Layer[] layers;

    public ScriptContext(Layer[] layers) {
        this.layers = layers;
    }
}
