/**
 * The goals of a round, one row of Config.challengeGoals: goalIndex is the next one, -1 when none
 * is left. In mode 1 each goal reached is a checkpoint: restore keeps the round as it stood there.
 */
public final class Challenge {
    int tableIndex;
    int goalIndex;
    BitmapFont backSprite;
    BitmapFont frontSprite;

    int savedLives;
    int savedScore;
    int savedCoins;
    /** The wind at the checkpoint. */
    int savedWind;
    /** The x the visible floors start from (TowerGame.scoreBase). */
    int savedScoreBase;
    /** The lean of the whole tower (TowerGame.totalOffset). */
    int savedTotalOffset;
    /** The last 20 floors' drop deltas. */
    int[] savedDeltas = new int[20];

    public Challenge(int tableIndex) {
        this.tableIndex = tableIndex;
        backSprite = SpriteFactory.load(65908);
        frontSprite = SpriteFactory.load(65909);
    }

    /**
     * Moves past every goal that floorCount floors reach; true when it passed one.
     */
    public final boolean reachedGoal(int mode, int floorCount) {
        int[] goals = Config.challengeGoals[tableIndex];
        boolean reached = false;
        while (goalIndex != -1 && floorCount >= goals[goalIndex]) {
            reached = true;
            goalIndex = goalIndex + 1 < goals.length ? goalIndex + 1 : -1;
        }
        return reached;
    }

    public final void restore(int lives, int score, int coins, int wind, int scoreBase, int totalOffset, int[] dropDeltas) {
        savedLives = lives;
        savedScore = score;
        savedCoins = coins;
        savedWind = wind;
        savedScoreBase = scoreBase;
        savedTotalOffset = totalOffset;
        System.arraycopy(dropDeltas, 0, savedDeltas, 0, savedDeltas.length);
    }
}
