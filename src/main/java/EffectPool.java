/*
 * Keeps up to five short screen effects in parallel slot arrays, where a type of -1 marks a free
 * slot. add fills the first free slot and sets the shared label, update ages each slot and frees
 * it when its time or animation ends, and draw renders types 3 to 6 with the label beneath. The
 * constructor loads one sprite per type, and every slot of that type shares it.
 */
import javax.microedition.lcdui.Graphics;

public final class EffectPool {
    private int[] spriteIds;
    private int[] durations;
    int[] posX;
    int[] posY;
    int[] type;
    private int[] elapsed;
    int[] value;
    int[] floor;
    BitmapFont[] sprites;
    String cachedText;

    private String label;

    int cachedValue;

    public EffectPool() {
        cachedValue = -1;

        // Both tables are indexed by effect type: -1 in spriteIds loads no sprite, and -1 in
        // durations means the effect lives until its animation finishes.
        spriteIds = new int[]{
                -1, -1, 65771, 65798, 65799, 65796, 65797,
        };
        durations = new int[]{
                -1, -1, 3000, 900, 900, 900, 900
        };
        posX = new int[5];
        posY = new int[5];
        // new int[5] starts every type at 0, not -1, so add finds no free slot until the first
        // update frees them: type 0 has no sprite, falls to the timed branch, and elapsed >= -1
        // holds at once for any dm of 0 or more.
        type = new int[5];
        floor = new int[5];
        value = new int[5];
        elapsed = new int[5];
        sprites = new BitmapFont[spriteIds.length];
        int i = spriteIds.length - 1;
        while (i >= 0) {
            if (spriteIds[i] != -1) {
                sprites[i] = SpriteFactory.load(spriteIds[i]);
            }
            i--;
        }
    }

    public final void draw(Graphics graphics, int cx, int areaX) {
        for (int i = 0; i < 5; i++) {
            int uiType = type[ i ];
            if ((uiType == -1) || (uiType < 3) || (uiType > 6)) {
                continue;
            }

            // 256 world units become 15 px, e.g. posX - areaX = 512 gives 30 px right of cx; y is
            // fixed at 60% of screen height, e.g. 192 on a 320 px screen.
            int x = cx + (15 * (posX[i] - areaX) >> 8);
            int y = GameUtil.getScreenHeight() * 6 / 10;
            if (sprites[uiType] != null) {
                sprites[uiType].draw(graphics, x, y);
            }

            // label is one field, so every drawn effect shows the text set by the latest add.
            if ((label != null) && (sprites[uiType] != null)) {
                int offsetY = ( sprites[uiType].getFrame(0).offsetY  + sprites[uiType].getFrame(0).height);
                Game.font.drawString(graphics, label, x, y + offsetY, Graphics.BOTTOM | Graphics.HCENTER);            
            }
        }
    }

    public final void update(int dm) {
        for (int i = 0; i < 5; i++) {
            if (type[ i ] == -1) {
                continue;
            }

            int uiType = type[ i ];
            // Slots of the same type share one sprite, so two such slots advance it twice per
            // call.
            if (sprites[uiType] != null) {
                sprites[uiType].update(dm);
            }

            if ((durations[ uiType ] == -1) && (sprites[uiType] != null)) {
                // remove effect after full animation playing
                if (sprites[uiType].isFinished()) {
                    type[ i ] = -1;
                }
            } else {
                // limited time efect
                elapsed[i] += dm;
                // Types 3 to 6 last 900 ms, type 2 lasts 3000 ms.
                if (elapsed[i] >= durations[ uiType ]) {
                    type[ i ] = -1;
                }
            }
        }
    }

    public final void add(int aPosX, int aPosY, int aType, int aFloor, int aValue) {
        // When all five slots are busy the effect is dropped.
        for (int c = 0; c < 5; c++) {
            if (type[c] != -1) {
                continue;
            }

            // floor is capped at 3.
            if (4 <= aFloor) {
                aFloor = 3;
            }

            type[ c ] = aType;
            posX[ c ] = aPosX;
            posY[ c ] = aPosY;
            value[ c ] = aValue;
            elapsed[ c ] = 0;
            floor[ c ] = aFloor;
            // Restarting the shared sprite also restarts it for older slots of this type.
            if (sprites[ aType ] != null) {
                sprites[ aType ].play(0, 1, true);
            }

            // Types outside 3 to 6 keep the previous label; type 6 passes 50 as its only format
            // argument.
            switch (aType) {
                case 3:
                    label = GameUtil.getText(175);
                    break;
                case 4:
                    label = GameUtil.getText(176);
                    break;
                case 5:
                    label = GameUtil.getText(178);
                    break;
                case 6:
                    label = GameUtil.format(GameUtil.getText(177), new String[]{ "" + 50 });
                    break;
            }
            break;
        }
    }
}
