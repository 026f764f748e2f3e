import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: makes the game's canvas, reads the saved data, loads the intro's resources and
 * starts the canvas's loop.
 */
public final class MidletApp extends MIDlet {
    static MidletApp midlet;

    /** Set after a platform request: the game then ends. */
    boolean pendingExit;

    protected final void startApp() {
        if (midlet == null) {
            midlet = this;
            MathUtil.init();
            // the intro's layout reads the canvas's size
            GameUtil.canvas = new GameUtil();
            GameUtil.canvas.splash = new SplashScreen();
            SplashScreen.loadSaveData();
            GameUtil.canvas.splash.loadImages();
            GameUtil.loadProgress();
            Display.getDisplay(this).setCurrent(GameUtil.canvas);
            new Thread(GameUtil.canvas).start();
        }
    }

    /**
     * A round that is going on pauses with the MIDlet.
     */
    protected final void pauseApp() {
        GameUtil.canvas.hideNotify();
    }

    protected final void destroyApp(boolean unconditional) {
        SplashScreen.running = false;
        GameUtil.saveProgress();
    }
}
