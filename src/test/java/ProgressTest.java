/*
 * Checks how GameProgression's values and flags survive and change: saved and loaded through
 * GameUtil, which groups are playable or completed per map, and which coins are kept when a round
 * is left. Each test reaches the menu of the emulated phone first, whose records are kept in
 * memory.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ProgressTest {
    @Test
    public void progressGoesToItsRecordAndBack() throws Exception {
        Phone.toMenu();
        GameProgression progress = GameProgression.getInstance();
        progress.setValue(12, 7);
        progress.setFlag(3, 27);
        GameUtil.saveProgress();
        // The reset between save and load shows the values come back from the record, not from
        // memory.
        progress.reset();
        assertFalse(progress.hasFlag(3, 27));
        GameUtil.loadProgress();
        assertEquals(7, progress.getValue(12));
        assertTrue(progress.hasFlag(3, 27));
        // Only the set flag returns; its neighbour 26 stays clear.
        assertFalse(progress.hasFlag(3, 26));
    }

    @Test
    public void groupsArePlayableWithTheirFlagsFromTheirMapOn() throws Exception {
        Phone.toMenu();
        GameProgression progress = GameProgression.getInstance();
        progress.reset();
        assertTrue(progress.isPlayable(0, 0));
        assertFalse(progress.isPlayable(3, 1));
        // on map 1, group 1 is the first that can be built and is not yet done
        Config.selectedMap = 1;
        assertEquals(1, progress.findAvailableLevel());
        Config.selectedMap = 0;
        progress.markLevelFlags(1);
        assertTrue(progress.isCompleted(0, 1));
        assertFalse(progress.isPlayable(0, 1));
        assertTrue(progress.isPlayable(1, 1));
        // a map's flags go, but the groups completed there stay marked
        progress.setFlag(2, Tower.towerTable.length - 1);
        progress.setValue(38, 5);
        progress.resetLevel(2);
        assertFalse(progress.hasFlag(2, Tower.towerTable.length - 1));
        assertTrue(progress.isCompleted(2, 1));
        assertEquals(0, progress.getValue(38));
    }

    @Test
    public void leavingFromTheExitScreenSavesTheCoinsTheRoundStartedWith() throws Exception {
        Phone.toMenu();
        // Value 36 holds the coins, 2 here; choosing the first item twice enters a round.
        GameProgression.getInstance().setValue(36, 2);
        Phone.choose(0);
        Phone.choose(0);
        TowerGame game = (TowerGame) Phone.get(GameUtil.canvas, "game");
        Phone.waitFor("a hanging block", () -> Rounds.block(game).getState() == 1);
        // Key 5 drops the block; after the first floor the pound key spends one coin, leaving 1.
        Phone.press(Canvas.KEY_NUM5);
        Phone.waitFor("the first floor", () -> game.getFloorCount() == 1);
        Phone.waitFor("a hanging block", () -> Rounds.block(game).getState() == 1);
        Phone.press(Canvas.KEY_POUND);
        assertEquals(1, game.getCoins());
        // The right soft key and then the left leave through the exit screen; the reload must find
        // the 2 coins the round began with, not 1.
        Phone.press(-7);
        Phone.press(-6);
        GameProgression.getInstance().reset();
        GameUtil.loadProgress();
        assertEquals(2, GameProgression.getInstance().getValue(36));
    }
}
