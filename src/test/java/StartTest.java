import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;

import org.junit.Test;

public class StartTest {
    private static TowerGame round() throws Exception {
        return (TowerGame) Phone.get(GameUtil.canvas, "game");
    }

    @Test
    public void introMenuRoundPauseAndExitScreen() throws Exception {
        Phone.toMenu();
        List modes = (List) Phone.current();
        assertEquals(4, modes.size());

        // building: only the groups unlocked on this map can be chosen
        Phone.choose(0);
        assertEquals(1, ((List) Phone.current()).size());
        Phone.choose(0);
        assertSame(GameUtil.canvas, Phone.current());
        TowerGame game = round();
        assertEquals(0, game.getMode());

        Phone.waitFor("a hanging block", () -> ((Tower[]) Phone.get(game, "activeBlocks"))[0].getState() == 1);
        Phone.press(Canvas.KEY_NUM5);
        Phone.waitFor("the first floor", () -> game.getFloorCount() == 1);

        // hidden, the round pauses until the pause screen's left soft key
        GameUtil.canvas.hideNotify();
        Thread.sleep(200);
        assertTrue(SplashScreen.paused);
        int ticks = ((Integer) Phone.get(game, "ticks")).intValue();
        Thread.sleep(300);
        assertEquals(ticks, ((Integer) Phone.get(game, "ticks")).intValue());
        Phone.press(-6);
        assertFalse(SplashScreen.paused);
        Phone.waitFor("the round going on", () -> ((Integer) Phone.get(game, "ticks")).intValue() > ticks);

        // the right soft key asks to leave; its right soft key goes back to the round
        Phone.press(-7);
        assertTrue(SplashScreen.exitConfirmed);
        Phone.press(-7);
        assertFalse(SplashScreen.exitConfirmed);
        assertNotNull(round());
    }
}
