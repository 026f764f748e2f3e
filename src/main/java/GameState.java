/**
 * The round's state shown to the rest of the game: whether a round has started and ended, and the
 * level (row of Config.levels) each map's level round plays.
 */
public final class GameState {
    public static boolean levelStarted;
    public static boolean levelEnded;

    static int[] levelStates = new int[5];

    public static int getLevelState(int map) {
        return levelStates[map];
    }
}
