/**
 * Plays a round as a player would, with a perfect eye: waits until the hanging block is over the
 * place aimed at, then drops it.
 */
final class Rounds {
    static TowerGame start(int mode, int group, int level) throws Exception {
        Phone.toMenu();
        Game.faction = group;
        // as after the last round's dispose
        Tower.sprites = null;
        TowerGame game = new TowerGame();
        game.startLevel(mode, group, level);
        return game;
    }

    static Tower block(TowerGame game) throws Exception {
        return ((Tower[]) Phone.get(game, "activeBlocks"))[0];
    }

    static Tower top(TowerGame game) throws Exception {
        return ((Tower[]) Phone.get(game, "stackedBlocks"))[Math.min(4, game.getFloorCount() - 1)];
    }

    static Scoreboard board(TowerGame game) throws Exception {
        return (Scoreboard) Phone.get(game, "scoreboard");
    }

    static int field(TowerGame game, String name) throws Exception {
        return ((Integer) Phone.get(game, name)).intValue();
    }

    /** Runs the round for ms milliseconds in 2 ms frames; true when it ended. */
    static boolean run(TowerGame game, int ms) {
        boolean ended = false;
        for (int t = 0; t < ms; t += 2) {
            ended |= game.update(2) == 0;
        }
        return ended;
    }

    /**
     * Drops the next block offset world units right of the top floor (of x 0 on the ground) and
     * runs until it has landed or slid; true when the round ended.
     */
    static boolean dropAt(TowerGame game, int offset) throws Exception {
        return dropAt(game, offset, -1);
    }

    /** As dropAt, with the block's roof frame (a bought power) set to power just before the drop. */
    static boolean dropAt(TowerGame game, int offset, int power) throws Exception {
        boolean ended = false;
        int waited = 0;
        // the newest floor's wobble is over 800 ms after it landed
        while (!ended && (block(game).getState() != 1 && block(game).getState() != 6 || waited < 800)) {
            ended |= run(game, 2);
            waited += 2;
        }
        for (int t = 0; !ended && Math.abs(block(game).getX() - aim(game, offset)) > 25; t += 2) {
            if (t > 20000) {
                throw new AssertionError("the crane never reaches " + aim(game, offset));
            }
            ended |= run(game, 2);
        }
        if (ended) {
            return true;
        }
        if (power != -1) {
            block(game).setShotFrame(power);
        }
        game.dropBlock();
        while (block(game).getState() == 2) {
            ended |= run(game, 2);
        }
        return ended;
    }

    private static int aim(TowerGame game, int offset) throws Exception {
        return (game.getFloorCount() == 0 ? 0 : top(game).getX()) + offset;
    }
}
