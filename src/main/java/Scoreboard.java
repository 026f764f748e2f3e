/**
 * The combo of perfect drops. Each one fills the bar (comboTimer, 6000 full) and counts up
 * comboValue; comboLevel, 1 to 7, drains the bar faster. The score made while the bar runs is
 * paid again, through pendingPopups, when the combo ends.
 */
public final class Scoreboard {
    int comboTimer;
    int comboLevel;
    int comboValue;
    int comboScore;
    int bonusValue;
    int pendingPopups;
    int highlightFrom;
    int displayTimer;
    BitmapFont barSprite;
    BitmapFont glowSprite;
    BitmapFont digitsSprite;

    public Scoreboard() {
        barSprite = SpriteFactory.load(65905);
        glowSprite = SpriteFactory.load(65906);
        digitsSprite = SpriteFactory.load(65907);
    }

    /**
     * A perfect drop: starts a combo on the floor about to be added, or carries it on. The last
     * block (phase 1) starts none.
     */
    public final void activate(int mode, int phase, int floorCount) {
        if (phase == 1) {
            return;
        }
        if (comboTimer <= 0) {
            comboLevel = 0;
            comboValue = 0;
            comboScore = 0;
            highlightFrom = floorCount;
        }
        comboLevel = Math.min(7, comboLevel + 1);
        ++comboValue;
        bonusValue += comboValue;
        comboTimer = 6000;
        displayTimer = 1;
    }

    /**
     * A drop that is not perfect breaks the count of perfect drops; the bar runs on, so a power or
     * a special block that starts a combo keeps it whatever the landing.
     */
    public final void breakCombo() {
        comboLevel = 1;
        comboValue = 0;
    }

    /**
     * The combo ends and pays its score again; its count stays shown a while.
     */
    public final void reset() {
        pendingPopups += comboScore;
        comboScore = 0;
        comboTimer = Math.min(comboTimer, 0);
    }
}
