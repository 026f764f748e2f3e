/**
 * The current map, 0 to 4.
 */
public final class Config2 {
    public static int challengeIndex;
}
