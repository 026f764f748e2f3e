/*
 * Plays whole rounds of modes 1, 2 and 5 through Rounds and checks what each mode adds. Mode 1
 * keeps its checkpoint in GameProgression and resumes a new round from it. Mode 2 runs on a
 * 30-second clock that perfect drops and goals lengthen, and stores a ghost record "GHST" that the
 * next round replays. Mode 5 plays its level's row of Config.levels. GameProgression and the
 * stored records outlive each test, so a test resets progression where it depends on it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class ModesTest {
    /** Three blocks dropped far off the tower: with no life left the round ends. */
    private static void loseAllLives(TowerGame game) throws Exception {
        boolean ended = false;
        while (!ended) {
            // Blocks go 700 units left or right of the top floor, the side chosen by floor-count
            // parity; a 1000 ms run after each miss lets it play out. The || skips that run once
            // dropAt has already reported the end.
            ended = Rounds.dropAt(game, game.getFloorCount() % 2 == 0 ? 700 : -700) || Rounds.run(game, 1000);
        }
    }

    @Test
    public void checkpointsOfModeOneAreKeptAndResumed() throws Exception {
        // Without this reset, a checkpoint saved by an earlier test would be resumed instead of a
        // fresh round.
        GameProgression.getInstance().reset();
        TowerGame game = Rounds.start(1, 0, 0);
        assertEquals(1, game.getCoins());
        // Perfect drops up to the first goal of mode 1, Config.challengeGoals[0][0] floors.
        for (int floor = 0; floor < Config.challengeGoals[0][0]; floor++) {
            Rounds.dropAt(game, 0);
        }
        // the first checkpoint: a coin, and the next goal shown
        assertEquals(2, game.getCoins());
        assertEquals(1, game.getChallengeId());
        // Score and lives are taken at the checkpoint, so the resumed round can be compared with
        // them rather than with the state when the lives ran out.
        int score = game.getScore();
        int lives = game.getLivesLeft();
        loseAllLives(game);
        // Progression value 1 is expected to hold 1 once the round is lost after passing the first
        // goal.
        assertEquals(1, GameProgression.getInstance().getValue(1));

        TowerGame next = Rounds.start(1, 0, 0);
        assertEquals(Config.challengeGoals[0][0], next.getFloorCount());
        assertEquals(score, next.getScore());
        assertEquals(lives, next.getLivesLeft());
        assertEquals(2, next.getCoins());
        assertEquals(1, next.getChallengeId());
    }

    @Test
    public void timeAttackRunsOnItsClockAndLeavesItsGhost() throws Exception {
        // This assumes no ghost has been stored yet in this JVM; the test's later checks rely on
        // its own round making the first one.
        assertNull(GameUtil.loadBytes("GHST"));
        TowerGame game = Rounds.start(2, 0, 0);
        assertEquals(30000, game.getTimeLeft());
        Rounds.run(game, 1000);
        // the clock starts with the first drop
        assertEquals(30000, game.getTimeLeft());
        // The first drop starts the clock; the Graphics of an off-screen 240x320 image lets render
        // run without a window.
        Rounds.dropAt(game, 0);
        Graphics g = Image.createImage(240, 320).getGraphics();
        for (int floor = 1; floor < 3; floor++) {
            int ticks = Rounds.field(game, "ticks");
            int time = game.getTimeLeft();
            Rounds.dropAt(game, 0);
            // The expected time is the time before the drop, less the ticks the drop took, plus
            // 1000 for the perfect landing; with 29000 left and 600 ticks spent it must read
            // 29400.
            assertEquals(time - (Rounds.field(game, "ticks") - ticks) + 1000, game.getTimeLeft());
            EffectPool effects = (EffectPool) Phone.get(game, "effects");
            boolean second = false;
            for (int slot = 0; slot < 5; slot++) {
                // One of the five effect slots must hold a type-2 effect with value 10001.
                second |= effects.type[slot] == 2 && effects.value[slot] == 10001;
            }
            assertTrue(second);
            // the "+1s" popup is drawn with its glyph sprite
            game.render(g);
        }
        // The miss is expected to leave three lives, so the loop below waits out the clock, 100 ms
        // at a time for up to 40 seconds.
        Rounds.dropAt(game, 700);
        assertEquals(3, game.getLivesLeft());
        boolean ended = false;
        for (int t = 0; t < 40000 && !ended; t += 100) {
            ended = Rounds.run(game, 100);
        }
        assertTrue(ended);
        byte[] ghost = GameUtil.loadBytes("GHST");
        // The stored ghost must be six bytes long, and the next round reads three floors from it.
        assertEquals(6, ghost.length);

        // the next run shows the best one's floors as they were built
        TowerGame next = Rounds.start(2, 0, 0);
        SpriteData replay = (SpriteData) Phone.get(next, "replay");
        assertEquals(3, replay.bestCount);
        Rounds.dropAt(next, 0);
        // Rendering at each step runs the replay's drawing as well as its timing; after 5 seconds
        // all three best floors must be shown.
        for (int t = 0; t < 5000; t += 100) {
            Rounds.run(next, 100);
            next.render(g);
        }
        assertEquals(3, replay.shownCount);
    }

    @Test
    public void twelveSecondsForEachGoalOfTimeAttack() throws Exception {
        TowerGame game = Rounds.start(2, 0, 0);
        // Drops 200 units left or right are not perfect, so they earn no second, and they stop one
        // floor short of the first goal of mode 2.
        for (int floor = 0; floor < Config.challengeGoals[1][0] - 1; floor++) {
            Rounds.dropAt(game, floor % 2 == 0 ? 200 : -200);
        }
        int ticks = Rounds.field(game, "ticks");
        int time = game.getTimeLeft();
        Rounds.dropAt(game, 200);
        // Reaching the goal with that imperfect drop adds 12000 ms on top of the time left after
        // the ticks the drop took.
        assertEquals(time - (Rounds.field(game, "ticks") - ticks) + 12000, game.getTimeLeft());
        // past the last goal (as at 100 floors), a perfect drop still earns its second
        game = Rounds.start(2, 0, 0);
        ((Challenge) Phone.get(game, "challenge")).reachedGoal(2, 100);
        // After reachedGoal(2, 100) no goal is left, and the second drop checks that a perfect
        // landing still adds 1000.
        Rounds.dropAt(game, 0);
        ticks = Rounds.field(game, "ticks");
        time = game.getTimeLeft();
        Rounds.dropAt(game, 0);
        assertEquals(time - (Rounds.field(game, "ticks") - ticks) + 1000, game.getTimeLeft());
    }

    @Test
    public void levelsPlayTheirRowOfTheTable() throws Exception {
        // levelStates[0] is set before startLevel reads it; level 2 must start at
        // Config.levels[2][4] floors with Config.levels[2][1] seconds.
        GameState.levelStates[0] = 2;
        TowerGame game = Rounds.start(5, 0, 2);
        assertEquals(Config.levels[2][4], game.getFloorCount());
        assertEquals(Config.levels[2][1] * 1000, game.getTimeLeft());
        assertEquals(Config.levels[2][9], GameProgression.getInstance().getValue(3));

        // With levelStates[0] at 0, level 0 starts from the ground; perfect drops go on until
        // dropAt reports the end, at Config.levels[0][2] floors with current value
        // Config.levels[0][8].
        GameState.levelStates[0] = 0;
        game = Rounds.start(5, 0, 0);
        assertEquals(0, game.getFloorCount());
        boolean ended = false;
        while (!ended) {
            ended = Rounds.dropAt(game, 0);
        }
        assertEquals(Config.levels[0][2], game.getFloorCount());
        assertEquals(Config.levels[0][8], game.getCurrentValue());
    }
}
