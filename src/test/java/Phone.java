import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * The game on MicroEmulator's 240x320 phone without a window, records in memory; once a JVM.
 */
final class Phone {
    static void start() throws Exception {
        if (MidletApp.midlet == null) {
            org.microemu.app.Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system",
                    "--device", "org/microemu/device/large/device.xml", "MidletApp"});
            waitFor("the canvas", () -> GameUtil.canvas != null && GameUtil.canvas.isShown());
        }
    }

    /** Through the intro with the left soft key, to the menu. */
    static void toMenu() throws Exception {
        start();
        if (!SplashScreen.finished) {
            waitFor("the intro's first images", () -> ((Integer) get(SplashScreen.class, "phase")).intValue() == 1);
            press(-6);
            waitFor("the menu after the intro", () -> current() instanceof List);
        }
    }

    static void press(int key) throws Exception {
        GameUtil.canvas.keyPressed(key);
        Thread.sleep(200);
    }

    static Displayable current() {
        return Display.getDisplay(MidletApp.midlet).getCurrent();
    }

    /** Chooses item i of the list shown, as the phone's select key does, and waits for what follows. */
    static void choose(int i) throws Exception {
        List list = (List) current();
        list.setSelectedIndex(i, true);
        GameUtil.canvas.commandAction(List.SELECT_COMMAND, list);
        waitFor("the next screen", () -> current() != list);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, Condition c) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no " + what);
            }
            Thread.sleep(20);
        }
    }

    /** A field of o, or a static field where o is a class. */
    static Object get(Object o, String name) throws Exception {
        Field f = (o instanceof Class ? (Class<?>) o : o.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static void set(Object o, String name, Object value) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }
}
