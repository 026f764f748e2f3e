/**
 * Plain holder of timing fields; the constructor loads one sprite into ghostSprite, zeroes elapsed
 * and leaves bestTimes null.
 */
public final class SpriteData {
    public int shownCount;
    
    int[] offsets;
    int bestCount;
    int elapsed;
    int currentCount;
    short[] currentTimes;
    short[] bestTimes;
    BitmapFont ghostSprite;
    public SpriteData()
    {
        bestTimes = null;
        ghostSprite = SpriteFactory.load(65691);
        elapsed = 0;
    }
}
