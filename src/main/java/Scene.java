/*
 * Declares what a scene implementation must provide: slot and level access by row and column,
 * drawing into a given Graphics, positioning, enabling, and selection by id. It also declares ways
 * to attach Item objects with text, a BitmapFont, images or positions. The interface holds no
 * state and sets no call order, so those rules belong to each implementation.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public interface Scene {
    void drawArea(int x, int y, int width, int height, Graphics g);

    void drawOutline(int x, int y, int width, int height, Graphics g);

    /**
     * getSlot and setSlot address the same row and column grid, but getSlot returns an int while
     * setSlot takes an Item.
     */
    int getSlot(int row, int column);

    void setSlot(int row, int column, Item item);

    boolean isReady(int disabled);

    void reset(int disabled);

    void drawItem(int getCount, Graphics g);

    void drawItemWith(int getCount, Graphics g, Item item);

    void setLevel(int row, int column, int level);

    String getLabel(int row, int column, int level);

    boolean isOccupied(int row, int column);

    int getCount(int given);

    int getTotal(int getCount);

    void setEnabled(boolean visible);

    void moveTo(int x, int y);

    void shift(int x, int y);

    void select(int id);

    boolean canSelect(int getCount);

    void init();

    void release();

    void attach(int i, Item recipe, int x);

    boolean isLocked(int getCount);

    void placeAt(Item item, int x, int y, int h);

    void showText(Item item, String text, BitmapFont font, int z);

    void showImage(Item item, String text, Image image, int z);

    void placeIn(Item item, int x, int y);

    void addEntry(int i, Item item, int x, int y, String name, BitmapFont font, Image[] images, int flag);

    /**
     * Like addEntry, but it also takes description lines with their own font and images.
     */
    void addDetailedEntry(int category, Item item, int x, String name, BitmapFont font, Image[] images, String[] description, BitmapFont descFont, Image[] descImages, int flag);

    void assign(Item item, int recipe);

    void remove(Item item);

    void paintAt(Graphics g, int x, int y, int h);
}
