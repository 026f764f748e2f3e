import javax.microedition.lcdui.Graphics;

/**
 * The sky, a drifting cloud and the ground. The ground is laid when the round starts so that the
 * first floor stands 24 pixels above the bottom of the screen.
 */
public final class Background {
    private BitmapFont ground;
    private BitmapFont cloud;
    private int groundY;
    private int cloudX;

    public Background() {
        ground = SpriteFactory.load(65901);
        cloud = SpriteFactory.load(65902);
    }

    /**
     * Lays the ground below the camera the round starts from (world y at the top of the screen).
     */
    public final void setOffset(int cameraY) {
        groundY = cameraY - ((GameUtil.getScreenHeight() - 41) << 8) / 15 - 802;
    }

    /**
     * Height of the first floor's foot above world y 0, in pixels.
     */
    public final int getOffset() {
        return 15 * (groundY + 802) >> 8;
    }

    /**
     * World y of the ground: the first floor's foot stands 802 above it.
     */
    public final int getGroundY() {
        return groundY;
    }

    public final void update(int dt) {
        cloudX = (cloudX + dt) % (40 * (GameUtil.getScreenWidth() + cloud.getWidth()));
    }

    public final void draw(Graphics g, int cx, int baseY, int cameraY) {
        int width = GameUtil.getScreenWidth();
        int height = GameUtil.getScreenHeight();
        g.setColor(0x9fd4f0);
        g.fillRect(0, 0, width, height);
        // the cloud drifts right at 25 px/s and sinks slower than the tower as the camera climbs
        cloud.draw(g, cloudX / 40 - cloud.getWidth(), 60 + (15 * cameraY >> 10) % height);
        int top = baseY - (15 * (groundY + 802 - cameraY) >> 8);
        if (top < height) {
            g.setColor(0x6b8e23);
            g.fillRect(0, top, width, height - top);
            MathUtil.drawTiled(g, ground, 0, top, width);
        }
    }

    public final void release() {
        ground = null;
        cloud = null;
    }
}
