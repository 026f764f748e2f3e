import javax.microedition.lcdui.Graphics;

/**
 * A sprite: frames in one or more directions, of which one frame is drawn, and an animation that
 * runs a span of frames, forward or reversed, once or in a loop.
 */
public final class BitmapFont {
    private static boolean restartPending;

    Frame[] frames;
    private int directions;
    private int perDirection;
    private int direction;
    private int frame;
    private int frameMs;
    int cellHeight;

    private int first;
    private int count;
    private boolean looping;
    private boolean reversed;
    private int time;

    BitmapFont(Frame[] frames, int directions, int frameMs, int cellHeight) {
        this.frames = frames;
        this.directions = directions;
        this.perDirection = frames.length / directions;
        this.frameMs = frameMs;
        this.cellHeight = cellHeight;
        setFrames(0, -1, true);
    }

    /**
     * The next update of a sprite starts its animation again.
     */
    public static void setRestartPending(boolean pending) {
        restartPending = pending;
    }

    public final void draw(Graphics g, int x, int y) {
        Frame f = getFrame(0);
        g.drawRegion(f.image, f.x, 0, f.width, f.height, 0, x + f.offsetX, y + f.offsetY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * The frame i after the one set, in the current direction.
     */
    public final Frame getFrame(int i) {
        return frames[direction * perDirection + frame + i];
    }

    public final void setFrame(int i) {
        frame = i;
    }

    public final int getFrameIndex() {
        return frame;
    }

    public final int getFrameCount() {
        return perDirection;
    }

    public final int getWidth() {
        return getFrame(0).width;
    }

    public final int getHeight() {
        return getFrame(0).height;
    }

    public final int getCellHeight() {
        return cellHeight;
    }

    /**
     * Directions past the sprite's last one draw its last one.
     */
    public final void setDirection(int d) {
        direction = Math.min(d, directions - 1);
    }

    /**
     * Runs count frames from start (-1: all from start, looping), from its first frame when
     * restart is set or another span was running.
     */
    public final void play(int start, int count, boolean restart) {
        if (restart || start != first) {
            setFrames(start, count, count < 0);
        }
    }

    public final void setFrames(int start, int count, boolean loop) {
        first = start;
        this.count = count < 0 ? perDirection - start : count;
        looping = loop;
        setTime(0);
    }

    public final void setReversed(boolean reversed) {
        this.reversed = reversed;
    }

    public final boolean isFinished() {
        return !looping && time >= getDuration();
    }

    public final int getDuration() {
        return count * frameMs;
    }

    public final void setTime(int t) {
        time = t;
        int step = t / frameMs;
        step = looping ? step % count : Math.min(step, count - 1);
        frame = first + (reversed ? count - 1 - step : step);
    }

    public final void update(int ms) {
        if (restartPending) {
            restartPending = false;
            time = 0;
        }
        setTime(time + ms);
    }

    /**
     * Runs the animation round and round, whatever span is set to loop.
     */
    public final void scroll(int ms) {
        setTime((time + ms) % getDuration());
    }
}
