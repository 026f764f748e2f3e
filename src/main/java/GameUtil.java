/*
 * Runs the game's single canvas and its loop thread: run repaints about every 50 ms, and paint
 * shows the intro until it finishes, then hands control to the phone's list screens, whose choices
 * start a round that paint then updates and draws each frame. A key press is kept in pendingKey
 * until the next paint reads it once, and the scene and suspended flags decide whether a round
 * updates. When a round ends, its records go into the progression, which is saved to the PROG
 * record store; texts are read lazily from the /text resource into a table keyed by index.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The game's canvas and its loop, about 20 frames a second: the intro, then the menu (the phone's
 * own lists: mode, building group, level), then a round, with its pause and exit screens, then the
 * menu again. Also the text table (/text, one "index text" line each) and the record stores.
 */
public final class GameUtil extends Canvas implements Runnable, CommandListener {
    public static GameUtil canvas;

    /** The scene shown: 0 the intro, SceneState.nextState the menu after it, ROUND a round. */
    private static int scene;
    private static final int ROUND = 1;
    private static boolean suspended;
    private static Hashtable texts;

    private static final int[] MODES = {0, 1, 2, 5};
    private static final String[] MODE_NAMES = {"建造模式", "挑战模式", "计时模式", "关卡模式"};

    SplashScreen splash;
    private TowerGame game;
    private List modeList;
    private List groupList;
    private List levelList;
    private int[] groups;
    private int mode;
    private int pendingKey;
    private long lastTick;

    GameUtil() {
        setFullScreenMode(true);
    }

    public static int getScreenWidth() {
        return canvas.getWidth();
    }

    public static int getScreenHeight() {
        return canvas.getHeight();
    }

    /**
     * The table is read on the first call and kept; if reading fails it stays empty and every
     * index gives the empty string.
     */
    public static String getText(int index) {
        if (texts == null) {
            texts = new Hashtable();
            try {
                InputStream in = GameUtil.class.getResourceAsStream("/text");
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                int c;
                while ((c = in.read()) != -1) {
                    bytes.write(c);
                }
                in.close();
                // The added newline makes a last line without one end in a newline, so the loop
                // reads it too.
                String all = new String(bytes.toByteArray(), "UTF-8") + "\n";
                int from = 0;
                for (int end = all.indexOf('\n'); end != -1; from = end + 1, end = all.indexOf('\n', from)) {
                    // trim drops a trailing carriage return and surrounding spaces, so the space
                    // test sees the line's own text.
                    String line = all.substring(from, end).trim();
                    int space = line.indexOf(' ');
                    // A line needs a key before its first space; empty lines and lines starting
                    // with a space are skipped.
                    if (space > 0) {
                        texts.put(Integer.valueOf(line.substring(0, space)), line.substring(space + 1));
                    }
                }
            } catch (Exception e) {
                System.out.println("no text table: " + e);
            }
        }
        String text = (String) texts.get(new Integer(index));
        return text == null ? "" : text;
    }

    /**
     * The text with each {i} replaced by values[i].
     */
    public static String format(String text, String[] values) {
        // Every occurrence of each mark is replaced, in index order: "{0} of {1}" with values "3"
        // and "5" gives "3 of 5".
        for (int i = 0; i < values.length; i++) {
            String mark = "{" + i + "}";
            int at;
            while ((at = text.indexOf(mark)) != -1) {
                text = text.substring(0, at) + values[i] + text.substring(at + mark.length());
            }
        }
        return text;
    }

    /**
     * The record of the record store of that name, or null where there is none.
     */
    public static byte[] loadBytes(String name) {
        try {
            // Opened without creating it, so a missing store throws and gives null instead of
            // making an empty store.
            RecordStore store = RecordStore.openRecordStore(name, false);
            byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
            store.closeRecordStore();
            return data;
        } catch (RecordStoreException e) {
            return null;
        }
    }

    public static void saveBytes(String name, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            // The store keeps its data in one record with id 1, overwritten on each save.
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (RecordStoreException e) {
            System.out.println("not saved: " + name + " " + e);
        }
    }

    /**
     * Reads the progress saved in record store PROG; with none, the reset values stand.
     */
    static void loadProgress() {
        byte[] data = loadBytes("PROG");
        if (data != null) {
            GameProgression.getInstance().load(new DataInputStream(new ByteArrayInputStream(data)));
        }
    }

    static void saveProgress() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        GameProgression.getInstance().save(new DataOutputStream(bytes));
        saveBytes("PROG", bytes.toByteArray());
    }

    /**
     * The round stops until resumeGame.
     */
    public static void suspendGame() {
        suspended = true;
    }

    public static void resumeGame() {
        suspended = false;
    }

    public static void changeScene(int next) {
        scene = next;
    }

    public static int getMenuState() {
        return scene;
    }

    public static int getPendingAction() {
        return SceneState.nextState;
    }

    public final void run() {
        while (SplashScreen.running) {
            long start = System.currentTimeMillis();
            // The exit request is checked before painting, so progress is saved before the MIDlet
            // is destroyed.
            if (MidletApp.midlet.pendingExit) {
                SplashScreen.running = false;
                saveProgress();
                MidletApp.midlet.notifyDestroyed();
                return;
            }
            repaint();
            serviceRepaints();
            // Each pass lasts about 50 ms: a frame that took 30 ms sleeps 20; one that took 48 ms
            // still sleeps the 5 ms floor, so other threads always get time.
            long rest = 50 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(Math.max(rest, 5));
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    protected final void paint(Graphics g) {
        long now = System.currentTimeMillis();
        // The step is capped at 100 ms so a stall moves the round at most one tenth of a second;
        // the very first frame, with lastTick 0, also gets 100.
        int dt = (int) Math.min(100, now - lastTick);
        lastTick = now;
        // each key press is read by one screen, once
        int key = pendingKey;
        pendingKey = 0;
        SplashScreen.keyCode = key;
        SplashScreen.screenGraphics = g;
        if (!SplashScreen.finished) {
            splash.paintSplash(g);
            // The intro finishing in this paint moves straight to the menu in the same frame.
            if (SplashScreen.finished) {
                changeScene(SceneState.nextState);
                showMenu();
            }
        } else if (scene == ROUND) {
            playRound(g, key, dt);
        }
        SplashScreen.keyCode = 0;
    }

    private void playRound(Graphics g, int key, int dt) {
        // While paused only the pause screen is drawn; the round does not update.
        if (SplashScreen.paused) {
            SplashScreen.paintPause(g);
            return;
        }
        if (SplashScreen.exitConfirmed) {
            // On the exit screen, key -6 ends the round and stops the loop; any other key only
            // redraws the screen.
            if (key == -6) {
                // leaving the game from the exit screen keeps the round's records; the loop ends
                endRound(false);
                SplashScreen.running = false;
            }
            splash.paintExit(g);
            return;
        }
        // Key -7 suspends the round before the exit screen opens, so the round stays still behind
        // it.
        if (key == -7) {
            suspendGame();
            SplashScreen.exitConfirmed = true;
            // the key that opened the exit screen is not its answer
            SplashScreen.keyCode = 0;
            splash.paintExit(g);
            return;
        }
        // getGameAction throws for key code 0, so it is asked only when a key was pressed.
        if (key == KEY_NUM5 || key != 0 && getGameAction(key) == FIRE) {
            game.dropBlock();
        } else if (key == KEY_POUND) {
            game.tryDrop();
        }
        // A suspended round returns -1, which is never the end result, but is still drawn.
        int result = suspended ? -1 : game.update(dt);
        game.render(g);
        game.renderProgress(g);
        drawFigures(g);
        // Result 0 ends the round: its records are saved, the round is released and the mode list
        // comes back.
        if (result == 0) {
            endRound(true);
            game.dispose();
            game = null;
            changeScene(SceneState.nextState);
            showMenu();
        }
    }

    /**
     * Score, floors, lives, coins and, where the mode has a clock, the seconds left.
     */
    private void drawFigures(Graphics g) {
        String line = "分" + game.getScore() + " 层" + game.getFloorCount() + " 命" + game.getLivesLeft() + " 币" + game.getCoins();
        if (game.getMode() == 2 || game.getMode() == 5) {
            // Seconds are rounded up: 1500 ms left shows 2, 0 shows 0, and a negative time is held
            // at 0.
            line += " 时" + (Math.max(0, game.getTimeLeft()) + 999) / 1000;
        }
        Font font = Font.getDefaultFont();
        g.setFont(font);
        g.setColor(0);
        // A black strip as tall as the default font, at the bottom of the screen, keeps the white
        // line readable over the round.
        g.fillRect(0, getHeight() - font.getHeight(), getWidth(), font.getHeight());
        g.setColor(0xffffff);
        g.drawString(line, 2, getHeight(), Graphics.BOTTOM | Graphics.LEFT);
    }

    /**
     * The round's records go to the progression and the progression to its record store.
     */
    private void endRound(boolean finished) {
        // finish runs first so the round's closing values are set before they are copied into the
        // progression.
        game.finish(finished);
        if (game.getMode() == 0) {
            GameProgression.getInstance().setValue(36 + Config.selectedMap, TowerGame.savedCoins);
        } else if (game.getMode() == 5) {
            GameProgression.getInstance().setValue(3, game.getCurrentValue());
        }
        saveProgress();
    }

    private void showMenu() {
        if (modeList == null) {
            // The mode list is built once and shown again after each round.
            modeList = new List("选择模式", Choice.IMPLICIT, MODE_NAMES, null);
            modeList.setCommandListener(this);
        }
        Display.getDisplay(MidletApp.midlet).setCurrent(modeList);
    }

    public final void commandAction(Command c, Displayable d) {
        int choice = ((List) d).getSelectedIndex();
        if (d == modeList) {
            mode = MODES[choice];
            // The group list is rebuilt for each mode chosen, since mode 0 hides groups this map
            // has not unlocked.
            groupList = new List("选择楼型", Choice.IMPLICIT);
            groups = new int[4];
            for (int group = 0; group < 4; group++) {
                // mode 0 builds only from the blocks unlocked on this map
                if (mode != 0 || GameProgression.getInstance().isPlayable(Config.selectedMap, group)) {
                    // groups maps the list position back to the group number: if group 1 is not
                    // playable, position 1 holds group 2.
                    groups[groupList.append("楼型" + (group + 1), null)] = group;
                }
            }
            groupList.setCommandListener(this);
            Display.getDisplay(MidletApp.midlet).setCurrent(groupList);
        } else if (d == groupList && mode == 5) {
            Game.faction = groups[choice];
            levelList = new List("选择关卡", Choice.IMPLICIT);
            for (int i = 0; i < Config.levels.length; i++) {
                levelList.append("第" + Config.levels[i][0] + "关", null);
            }
            levelList.setCommandListener(this);
            Display.getDisplay(MidletApp.midlet).setCurrent(levelList);
        } else {
            if (d == groupList) {
                Game.faction = groups[choice];
            } else {
                // A level chosen here is stored for the current map, so the round starts at that
                // row of Config.levels.
                GameState.levelStates[Config.selectedMap] = choice;
            }
            // Coming from the group list, the round starts at the level last stored for this map.
            startRound(GameState.getLevelState(Config.selectedMap));
        }
    }

    private void startRound(int level) {
        game = new TowerGame();
        game.startLevel(mode, Game.getFaction(), level);
        changeScene(ROUND);
        // Clearing suspension lets the new round update, whatever an earlier exit screen had set.
        resumeGame();
        Display.getDisplay(MidletApp.midlet).setCurrent(this);
    }

    protected final void keyPressed(int keyCode) {
        // Only the last key pressed between two frames is kept; an earlier one in the same frame
        // is dropped.
        pendingKey = keyCode;
    }

    /**
     * Hidden during a round, the round pauses.
     */
    protected final void hideNotify() {
        if (scene == ROUND) {
            SplashScreen.paused = true;
        }
    }

    /**
     * Shown again, the frame clock starts anew so the round does not jump.
     */
    protected final void showNotify() {
        // Without this, the time spent hidden would count as one step, capped at 100 ms by paint.
        lastTick = System.currentTimeMillis();
    }
}
