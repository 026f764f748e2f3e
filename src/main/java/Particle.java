import javax.microedition.lcdui.Graphics;

/**
 * A star that flies up from a scoring floor, or a piece of debris that falls from a floor that
 * came off. State 0 is free, 1 a star, 2 debris; each lives 800 ms.
 */
public final class Particle {
    private static BitmapFont star;
    private static BitmapFont debris;

    private int state;
    private int floor;
    private int x;
    private int y;
    private int baseX;
    private int speedX;
    private int speedY;
    private int age;

    public Particle() {
        if (star == null) {
            star = SpriteFactory.load(65903);
            debris = SpriteFactory.load(65904);
        }
    }

    public final int getState() {
        return state;
    }

    public final void clear(int state) {
        this.state = state;
    }

    /**
     * A star from the floor with that index, x world units beside it.
     */
    public final void spawn(int floor, int x, int y) {
        start(1, x, y);
        this.floor = floor;
        speedY = 6 + MathUtil.nextBounded(4);
    }

    public final void spawnDebris(int x, int y) {
        start(2, x, y);
        speedY = 2;
    }

    private void start(int state, int x, int y) {
        this.state = state;
        this.x = x;
        this.y = y;
        baseX = 0;
        age = 0;
        speedX = MathUtil.nextBounded(9) - 4;
    }

    /**
     * Stars keep beside their floor as the tower sways; debris falls.
     */
    public final void update(int dt, int floorCount, Tower[] stackedBlocks) {
        if (state == 0) {
            return;
        }
        age += dt;
        if (age > 800) {
            state = 0;
            return;
        }
        // the five stack slots hold the top five floors
        int slot = floor - Math.max(0, floorCount - 5);
        if (state == 1 && slot >= 0 && slot < Math.min(floorCount, 5)) {
            baseX = stackedBlocks[slot].getX();
        } else if (state == 2) {
            speedY -= dt / 10;
        }
        x += speedX * dt;
        y += speedY * dt;
    }

    public final void draw(Graphics g, int cx, int baseY, int areaX, int cameraY) {
        if (state == 0) {
            return;
        }
        BitmapFont sprite = state == 1 ? star : debris;
        sprite.draw(g, cx + (15 * (baseX + x - areaX) >> 8), baseY - (15 * (y - cameraY) >> 8));
    }
}
