/**
 * The round's statistics: one slot an event id, holding the last value logged or the count of
 * events logged without one.
 */
public final class Analytics {
    private static Analytics instance;

    private int[] slots = new int[8];

    public static Analytics getInstance() {
        if (instance == null) {
            instance = new Analytics();
        }
        return instance;
    }

    public final void reset() {
        for (int i = 0; i < slots.length; i++) {
            slots[i] = 0;
        }
    }

    public final void logEvent(int id) {
        slots[id]++;
    }

    public final void logEvent(int id, int value) {
        slots[id] = value;
    }
}
