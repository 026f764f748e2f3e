/*
 * Draws strings in one font and colour, setting both on the Graphics before each draw; the clipped
 * overload narrows the clip to a box around the anchor, draws through the plain overload, then
 * puts the caller's clip back.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game's text, drawn in the phone's own font.
 */
public final class GameFont {
    private Font font;
    private int color;

    public GameFont(Font font, int color) {
        this.font = font;
        this.color = color;
    }

    public final void drawString(Graphics g, String s, int x, int y, int anchor) {
        g.setFont(font);
        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }

    /**
     * Text wider than maxWidth is cut at maxWidth around its anchor.
     */
    public final void drawString(Graphics g, String s, int x, int y, int anchor, int maxWidth) {
        // Left edge of the box: x itself for a left anchor, x minus half of maxWidth when centred,
        // x minus maxWidth when right-anchored; with x 100 and maxWidth 40, a centred string shows
        // from 80 to 120.
        int left = x;
        if ((anchor & Graphics.HCENTER) != 0) {
            left -= maxWidth / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            left -= maxWidth;
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        // clipRect intersects with the current clip, so the text never spills past an area the
        // caller had already clipped to.
        g.clipRect(left, clipY, maxWidth, clipHeight);
        drawString(g, s, x, y, anchor);
        // Restoring the saved clip keeps the cut from affecting whatever the caller draws next.
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public final int stringWidth(String s) {
        return font.stringWidth(s);
    }

    public final int getHeight() {
        return font.getHeight();
    }
}
