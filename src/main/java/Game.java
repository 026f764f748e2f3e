import javax.microedition.lcdui.Font;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * What the whole game shares: its font, the building group of the round about to be built, and
 * its sounds (/snd0.mid coin spent, /snd1.mid perfect drop, /snd3.mid round start).
 */
public final class Game {
    public static GameFont font = new GameFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL), 0x202020);

    static int faction;

    private static Player player;

    public static int getFaction() {
        return faction;
    }

    public static void playMusic(int sound) {
        try {
            if (player != null) {
                player.close();
            }
            player = Manager.createPlayer(Game.class.getResourceAsStream("/snd" + sound + ".mid"), "audio/midi");
            player.start();
        } catch (Exception e) {
            // A phone without sound plays the game silent.
            player = null;
        }
    }
}
