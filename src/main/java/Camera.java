import javax.microedition.lcdui.Graphics;

/**
 * The crane: its hook runs along an ellipse of radiusX by radiusY (times 4), a full turn every
 * 256 / 200 periods, hanging dropHeight below topY, the top of the screen in world units.
 * The hanging block hangs the sprite's rope length (-offsetY of its frame 0) below the hook,
 * turned by swing, a 256-step angle.
 */
public final class Camera {
    int topY;
    int dropHeight;
    int targetX;
    int targetY;
    int posX;
    int posY;
    int swing;
    int swingTime;
    int phaseTime;
    int period;
    int radiusX;
    int radiusY;
    int offsetY;
    int heightOffset;
    BitmapFont sprite;
    private int phase;

    /**
     * How far phase 1 lowers the last block in 2 s: the drop while building (2464), less the floor
     * the camera still climbs after topY stopped following it.
     */
    private static final int LOWERED = 2464 - 887;

    public Camera() {
        sprite = SpriteFactory.load(65900);
    }

    public final void setTopY(int y) {
        topY = y;
    }

    /**
     * Phase 1 lowers the last block from the top of the screen to the height blocks hang at.
     */
    public final void setPhase(int phase) {
        this.phase = phase;
        swingTime = 0;
    }

    /**
     * The swing widens and quickens as the tower grows; its place on the ellipse stays.
     */
    public final void configure(int mode, int difficulty, int floorCount, int goalFloors) {
        int quicker = Config.swingPeriods[difficulty] - Math.min(floorCount, 20) * 20;
        phaseTime = phaseTime * quicker / period;
        period = quicker;
        radiusX = 128 + Math.min(floorCount, 16) * 4;
    }

    /**
     * How far right of the hook the hanging block is, in world units.
     */
    private int ropeX() {
        return (-sprite.getFrame(0).offsetY * MathUtil.sine(swing) << 8) / 15 >> 10;
    }

    /**
     * How far below the hook the hanging block is, in world units, rounded to whole pixels as
     * TowerGame.dropBlock rounds it.
     */
    private int ropeY() {
        return ((-sprite.getFrame(0).offsetY * MathUtil.cosine(swing) >> 10) << 8) / 15;
    }

    public final void follow(Tower block, int dt) {
        if (block.getState() == 3) {
            // the block going back up carries the hook
            posX = targetX - ropeX();
            posY = targetY + ropeY();
            return;
        }
        // 32 periods are 25 whole turns: the ellipse goes on where it was
        phaseTime = (phaseTime + dt) % (period * 32);
        swingTime += dt;
        if (phase == 1) {
            offsetY = Math.min(LOWERED, swingTime * LOWERED / 2000);
        }
        int step = 200 * phaseTime / period % 256;
        targetX = radiusX * MathUtil.cosine(step) >> 8;
        targetY = topY - offsetY - (dropHeight + heightOffset) - (radiusY * MathUtil.sine(step) >> 8);
        swing = targetX >> 6;
        posX = targetX;
        posY = targetY;
        if (block.getState() == 1 || block.getState() == 6) {
            block.setX(targetX + ropeX());
            block.setY(targetY - ropeY());
            block.setAngleDegrees(swing);
        }
    }

    /**
     * The cable from the top of the screen to the hook, and the rope from the hook down to where
     * the block hangs.
     */
    public final void drawCrane(Graphics g, int cx, int baseY, int areaX, int cameraY, boolean onTop, Tower block) {
        int x = cx + (15 * (posX - areaX) >> 8);
        int y = baseY - (15 * (posY - cameraY) >> 8);
        int rope = -sprite.getFrame(0).offsetY;
        int hookX = x + (rope * MathUtil.sine(swing) >> 10);
        int hookY = y + (rope * MathUtil.cosine(swing) >> 10);
        g.setColor(0x303030);
        g.drawLine(x, 0, x, y);
        g.drawLine(x, y, hookX, hookY - rope);
        sprite.draw(g, hookX, hookY);
    }
}
