/*
 * Shows a one-line text banner whose state moves from opening, to shown, to closing, to hidden.
 * show() loads the text and starts the opening animation. update() advances the animation or the
 * shown time by elapsed milliseconds. paint() draws the tiled animation strip, then the text. A
 * pass ends in update() for centred text and in paint() for scrolling text.
 */
import javax.microedition.lcdui.Graphics;

public final class MessageBanner {
    // -3 hidden, -2 closing, -1 opening, >= 0 milliseconds the text has been shown
    int state;
    private BitmapFont animation;
    private int y;
    private String text;
    private int textWidth;
    private boolean centred;
    int repeatCount;
    private GameFont font;

    public MessageBanner(int y) {
        this.animation = SpriteFactory.load(65886);
        this.y = y;
        this.font = Game.font;
        this.state = -3;
    }

    public final void paint(Graphics graphics) {
        if (this.state == -3) {
            return;
        }
        int screenWidth = GameUtil.getScreenWidth();
        MathUtil.drawTiled(graphics, this.animation, 0, this.y, screenWidth);
        if (this.state >= 0) {
            // Centred text (anchor 17) is held still, and update() ends the pass after 4000 ms
            // instead.
            if (this.centred) {
                this.font.drawString(graphics, this.text, screenWidth / 2, this.y - (this.font.getHeight() >> 1) + 5, 17);
                return;
            }
            // Text scrolls left at 45 pixels per second from the right edge: on a 240-pixel screen
            // at state 2000, x = 240 - 90 = 150.
            int x = screenWidth - (this.state * 45) / 1000;
            this.font.drawString(graphics, this.text, x, this.y - (this.font.getHeight() >> 1) + 5, 20);
            // The pass ends only once the text's right end has moved past the left edge.
            if (x + this.textWidth < 0) {
                advance();
            }
        }
    }

    public final void dismiss() {
        this.animation.setReversed(true);
        this.animation.setFrames(0, 1, false);
        this.state = -2;
    }

    /**
     * When repeatCount is zero the banner closes; otherwise the shown time restarts at 0 for
     * another pass.
     */
    private void advance() {
        if (this.repeatCount == 0) {
            dismiss();
        } else {
            this.state = 0;
        }
    }

    public final void update(int delta) {
        if (this.state == -3) {
            return;
        }
        // Opening and closing both play the same animation; dismiss() and show() choose its
        // direction before this runs.
        if (this.state < 0) {
            this.animation.update(delta);
            if (this.animation.isFinished()) {
                if (this.state == -1) {
                    this.state = 0;
                } else {
                    this.state = -3;
                }
            }
        } else {
            this.state += delta;
            if (this.centred && this.state >= 4000) {
                advance();
            }
        }
    }

    public final void show(int index, int repeat) {
        this.state = -1;
        this.animation.setReversed(false);
        this.animation.setFrames(0, 1, false);
        this.text = GameUtil.getText(index);
        this.textWidth = this.font.stringWidth(this.text);
        // Text is centred when it is narrower than 95% of the screen, for example under 228 pixels
        // on a 240-pixel screen; wider text scrolls.
        if (this.textWidth < (GameUtil.getScreenWidth() * 95) / 100) {
            this.centred = true;
        } else {
            this.centred = false;
        }
        this.repeatCount = repeat;
    }
}
