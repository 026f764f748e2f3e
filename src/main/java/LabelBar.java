/*
 * Builds a one-line text banner from a left cap, a repeated fill tile and a right cap, sized and
 * anchored once in the constructor and drawn by paint. The width comes from the text width,
 * limited by maxWidth, and the anchor shifts x and y before textY is fixed.
 */
import javax.microedition.lcdui.Graphics;

public final class LabelBar {
    private BitmapFont leftCap;
    BitmapFont fill;
    private BitmapFont rightCap;

    private GameFont font;

    private int x;
    private int y;
    private int barWidth;

    private String text;
    private int textY;


    public LabelBar(String text, int x, int y, int anchor, int maxWidth) {
        leftCap = SpriteFactory.load(65882);
        // If the left cap fails to load, fill, font and text stay unset, so paint cannot be used.
        if (leftCap == null) {
            return;
        }
        fill = SpriteFactory.load(65883);
        rightCap = SpriteFactory.load(65884);

        this.x = x;
        this.y = y;
        this.text = text;
        this.font = Game.font;

        // 180% of the text width minus both caps, at least half a fill tile; e.g. text 50 px, caps
        // 10 px each, fill 16 px gives max(8, 70) = 70, and maxWidth 80 trims it to 60.
        barWidth = Math.max(fill.getWidth() / 2, (font.stringWidth(this.text) * 180 / 100) - leftCap.getWidth() - rightCap.getWidth());
        if (maxWidth > 0) {
            barWidth = Math.min(barWidth, maxWidth - leftCap.getWidth() - rightCap.getWidth());
        }

        // Shifts use barWidth only, not the caps; HCENTER wins over RIGHT and VCENTER over BOTTOM.
        if ((anchor & Graphics.HCENTER) != 0) {
            this.x -= barWidth / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            this.x -= barWidth;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            this.y -= leftCap.getHeight() / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            this.y -= leftCap.getHeight();
        }

        textY = this.y + fill.getFrame(0).offsetY - font.getHeight() / 2;
    }


    public final void paint(Graphics graphics) {
        int curX = x;
        int screenHeight = GameUtil.getScreenHeight();

        leftCap.draw(graphics, curX, y);

        int barDX = fill.getWidth();
        // The clip cuts the last fill tile at barWidth so it does not run under the right cap.
        graphics.setClip(x, 0, barWidth, screenHeight);
        while (curX < x + barWidth) {
            fill.draw(graphics, curX, y);
            curX += barDX;
        }

        // restore normal screen clip area
        graphics.setClip(0, 0, GameUtil.getScreenWidth(), screenHeight);

        rightCap.draw(graphics, x + barWidth, y);
        // Text is centred over the fill, 2 px below textY; the last argument is barWidth plus the
        // left cap width.
        font.drawString(graphics,
                text,
                x + barWidth / 2,
                textY + 2,
                Graphics.TOP | Graphics.HCENTER,
                barWidth + leftCap.getWidth()
        );
    }
}
