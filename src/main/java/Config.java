/**
 * Game data. Arrays of four hold one value for each building group 0 to 3; ranges and heights are
 * in world units (887 is one floor, 443 half of one).
 */
public final class Config {
    /** The current map, 0 to 4. */
    public static int selectedMap;
    /** Floors of a mode-0 tower, the roof included. */
    public static final int[] floorGoals = {8, 10, 12, 15};
    /** Blocks of a group's tower: its last one is the roof. */
    public static final int[] blockCounts = floorGoals;
    public static final int[] perfectRange = {80, 70, 60, 50};
    public static final int[] greatRange = {160, 150, 140, 130};
    public static final int[] goodRange = {300, 280, 260, 240};
    /** Milliseconds the crane takes for 200/256 of its swing. */
    public static final int[] swingPeriods = {1600, 1400, 1200, 1000};
    /** Score (bonus for group 2) from which a group's last block may be its special roof. */
    public static final int[] bossLevels = {150, 200, 12, 250};
    /** Lowest map index on which each group can be built. */
    public static final int[] requirements = {0, 1, 2, 3};
    /** Floor counts, ascending: [0] the checkpoints of mode 1, [1] the goals of mode 2. */
    public static final int[][] challengeGoals = {
            {10, 20, 30, 50, 75, 100},
            {10, 20, 30, 40, 50, 60, 70, 80, 90, 100}
    };
    /**
     * Mode 5 levels: [0] number, [1] seconds, [2] floor goal, [3] score goal, [4] prebuilt floors,
     * [8] value with a goal reached, [9] value without.
     */
    public static final int[][] levels = {
            {1, 60, 10, 0, 0, 0, 0, 0, 3, 0},
            {2, 60, 0, 60, 0, 0, 0, 0, 3, 0},
            {3, 45, 15, 0, 6, 0, 0, 0, 3, 1},
            {4, 90, 25, 0, 12, 0, 0, 0, 3, 1},
            {5, 60, 0, 150, 8, 0, 0, 0, 3, 1}
    };
}
