/**
 * The scene the canvas goes to after the intro.
 */
public final class SceneState {
    public static int nextState;
}
