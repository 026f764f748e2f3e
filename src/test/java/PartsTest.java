/*
 * Checks parts of the game one by one, outside a round. MessageBanner and LabelBar are painted
 * into a 240x320 mutable image whose pixels are then read back: BANNER is the banner's fill and
 * CAP the colour of a label's end caps, and untouched pixels stay the image's white. ActionList is
 * fed resource files that the test writes under the classpath root's d folder, where
 * ResourceLoader opens them as /d/id. Its entries are text, map, sound and grid resources that
 * draw tiles from the layers of a ScriptContext.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class PartsTest {
    private static final int BANNER = 0xfad7a0;
    private static final int CAP = 0x7d3c98;

    private static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // getRGB gives ARGB, so the mask drops alpha and colours compare as plain 24-bit RGB.
        return rgb[0] & 0xffffff;
    }

    /** True where some pixel of row y, between x0 and x1, is dark like the game's text. */
    private static boolean text(Image image, int y0, int y1, int x0, int x1) {
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                // The mask keeps only the high nibble of each channel, so every channel must lie
                // in 0x20 to 0x2f; lighter edge pixels of the glyphs do not count.
                if ((pixel(image, x, y) & 0xf0f0f0) == 0x202020) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void aBannerOpensShowsItsTextAndCloses() throws Exception {
        Phone.start();
        MessageBanner banner = new MessageBanner(100);
        // After 250 ms of update the banner made for row 100 is open across x 3 to 236 on that
        // row.
        banner.show(175, 0);
        banner.update(250);
        Image image = Image.createImage(240, 320);
        banner.paint(image.getGraphics());
        assertEquals(BANNER, pixel(image, 3, 100));
        assertEquals(BANNER, pixel(image, 236, 100));
        // a short text is held in the middle
        assertTrue(text(image, 90, 110, 100, 140));
        // Another 4.25 seconds close it, leaving the fresh image white where the banner was.
        banner.update(4000);
        banner.update(250);
        image = Image.createImage(240, 320);
        banner.paint(image.getGraphics());
        assertEquals(0xffffff, pixel(image, 3, 100));

        // a long one comes in from the right at 45 px/s
        GameUtil.getText(0);
        ((Hashtable) Phone.get(GameUtil.class, "texts")).put(new Integer(999), "The crane swings the blocks and the player stacks them into a tower");
        banner.show(999, 1);
        banner.update(250);
        banner.update(2000);
        image = Image.createImage(240, 320);
        banner.paint(image.getGraphics());
        // Two seconds after opening, at 45 px/s the text has moved 90 px in from the right edge at
        // 240, so its left end is near x 150; text must show right of 155 and none left of 145.
        assertTrue(text(image, 90, 110, 155, 240));
        assertTrue(!text(image, 90, 110, 0, 145));
    }

    @Test
    public void aLabelBarSitsWhereItsAnchorSays() throws Exception {
        Phone.start();
        Image image = Image.createImage(240, 320);
        // The label is anchored by BOTTOM | RIGHT at (120, 50): the checks find CAP at x 124 above
        // y 50, white just below the foot at y 51, bar colour at x 110, and text left of x 120.
        new LabelBar("加时", 120, 50, Graphics.BOTTOM | Graphics.RIGHT, 0).paint(image.getGraphics());
        // the right cap starts at x, the bar's foot is at y
        assertEquals(CAP, pixel(image, 124, 40));
        assertEquals(0xffffff, pixel(image, 124, 51));
        assertNotEquals(0xffffff, pixel(image, 110, 49));
        assertTrue(text(image, 30, 50, 60, 120));

        image = Image.createImage(240, 320);
        // Centred on (120, 100) with a width of 60: caps at x 91 and 148 and white at 88 and 151
        // show the bar spans about 90 to 150, and white at y 111 bounds its height.
        new LabelBar("Tower Tower Tower", 120, 100, Graphics.VCENTER | Graphics.HCENTER, 60).paint(image.getGraphics());
        // 60 pixels at the most, caps included, around x
        assertEquals(CAP, pixel(image, 91, 100));
        assertEquals(CAP, pixel(image, 148, 100));
        assertEquals(0xffffff, pixel(image, 88, 100));
        assertEquals(0xffffff, pixel(image, 151, 100));
        assertEquals(0xffffff, pixel(image, 120, 111));
    }

    private static void write(int id, byte[] data) throws Exception {
        // The file goes under the directory the test classes load from, so
        // getResourceAsStream("/d/" + id) finds it; mkdirs creates d on the first write.
        File file = new File(new File(PartsTest.class.getResource("/").toURI()), "d/" + id);
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
    }

    private interface Writer {
        void to(DataOutputStream out) throws Exception;
    }

    private static void write(int id, Writer writer) throws Exception {
        // The content is built in memory with DataOutputStream, so its ints and UTF strings take
        // the layout DataInputStream reads back.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        writer.to(new DataOutputStream(bytes));
        write(id, bytes.toByteArray());
    }

    /** A map or grid of 2 by 2 on the context's layers 1 and 0: empty, 0, 3, 4 (the tiles count on across them). */
    private static void cells(DataOutputStream out) throws Exception {
        // Width and height as ints, then the layer count, the layer indexes and one byte for each
        // of the four cells.
        out.writeInt(2);
        out.writeInt(2);
        out.writeByte(2);
        out.writeByte(1);
        out.writeByte(0);
        out.write(new byte[]{-1, 0, 3, 4});
    }

    @Test
    public void anActionListReadsItsEntriesEachFromItsOwnResource() throws Exception {
        Phone.start();
        // A PNG already among the test resources is copied to tiles 70010 to 70014, so Tile.load
        // gets a real image to decode.
        InputStream png = PartsTest.class.getResourceAsStream("/d/65903.png");
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        for (int c; (c = png.read()) != -1; ) {
            image.write(c);
        }
        for (int tile = 70010; tile < 70015; tile++) {
            write(tile, image.toByteArray());
        }
        write(70001, out -> out.writeUTF("塔"));
        write(70002, PartsTest::cells);
        write(70003, out -> {
            out.writeUTF("audio/midi");
            out.writeInt(3);
            out.write(new byte[]{1, 2, 3});
        });
        write(70004, PartsTest::cells);
        write(70000, out -> {
            // Three ints, then the entry count 5, then each entry as a resource id and a kind
            // byte: 0 text, 1 map, 2 sound, 3 grid; the last, kind 9, must come out as a null
            // entry.
            out.writeInt(1);
            out.writeInt(2);
            out.writeInt(3);
            out.writeByte(5);
            int[][] entries = {{70001, 0}, {70002, 1}, {70003, 2}, {70004, 3}, {70001, 9}};
            for (int[] entry : entries) {
                out.writeInt(entry[0]);
                out.writeByte(entry[1]);
            }
        });
        Tile[] first = {new Tile(70010), new Tile(70011)};
        Tile[] second = {new Tile(70012), new Tile(70013), new Tile(70014)};
        // Layer 0 holds two tiles and layer 1 three, so layers listed as 1, 0 number their tiles 0
        // to 2 for second, then 3 and 4 for first.
        ScriptContext context = new ScriptContext(new Layer[]{new Layer(first), new Layer(second)});

        ActionList list = new ActionList(70000, new ResourceLoader(), context);
        assertEquals(5, list.entries.length);
        assertEquals("塔", ((TextAction) list.entries[0].action).text);
        MapReader map = (MapReader) list.entries[1].action;
        // Cell bytes -1, 0, 3, 4 resolve to no tile, second[0], first[0] and first[1].
        assertNull(map.cells[0]);
        assertSame(second[0], map.cells[1]);
        assertSame(first[0], map.cells[2]);
        assertSame(first[1], map.cells[3]);
        // Only tiles placed by a map or grid load their image; second[1] appears in no cell, so
        // its image stays null.
        assertNotNull(first[1].image);
        assertNull(second[1].image);
        SoundAction sound = (SoundAction) list.entries[2].action;
        assertEquals("audio/midi", sound.type);
        assertEquals(3, sound.data[2]);
        TileGrid grid = (TileGrid) list.entries[3].action;
        assertSame(first[0], grid.tiles[2]);
        assertNull(list.entries[4]);
    }
}
