/**
 * One entry of an ActionList: a TextAction, MapReader, SoundAction or TileGrid.
 */
public final class ScriptNode {
    Object action;

    public ScriptNode(Object action) {
        this.action = action;
    }
}
