public final class SpriteData {
    public int frame; 
    
    int[] colors;
    int count;
    int offset;
    int length;
    short[] palette;
    short[] tileData;
    BitmapFont icon;
    /**
     * Each instance loads its own icon sprite when it is built.
     */
    public SpriteData()
    {
        tileData = null;
        icon = SpriteFactory.load(65691);
        offset = 0;
    }
}
