/*
 * Plays building rounds, mode 0, through Rounds and checks their rules: the round ends on the
 * roof, landings score by how close they are to the top floor, perfect drops make combos, floors
 * fall off, the camera climbs and the tower sways, coins buy powers, and each group builds from
 * its own blocks. building resets progression first, so each round starts on the ground with
 * nothing carried over.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RoundTest {
    private static TowerGame building(int group) throws Exception {
        GameProgression.getInstance().reset();
        return Rounds.start(0, group, 0);
    }

    @Test
    public void aRoundOfBuildingEndsWhenTheRoofLands() throws Exception {
        TowerGame game = building(0);
        // One short of the goal, so no drop here may end the round.
        for (int floor = 0; floor < Config.floorGoals[0] - 1; floor++) {
            assertFalse(Rounds.dropAt(game, 0));
        }
        // the last block, the roof, is lowered from the top of the screen
        Tower roof = Rounds.block(game);
        // State 6 is the roof's lowering, and column 1 of its towerTable row is 1; a y that falls
        // over a second shows it moves before the drop.
        assertEquals(6, roof.getState());
        assertEquals(1, Tower.towerTable[roof.getType()][1]);
        int from = roof.getY();
        Rounds.run(game, 1000);
        assertTrue(roof.getY() < from);
        assertTrue(Rounds.dropAt(game, 0));
        assertEquals(Config.floorGoals[0], game.getFloorCount());
        // The finished round sets progression value 9 to 1 and has scored.
        assertEquals(1, GameProgression.getInstance().getValue(9));
        assertTrue(game.getScore() > 0);
    }

    @Test
    public void landingsScoreByTheirDistanceFromTheTopFloor() throws Exception {
        TowerGame game = building(0);
        Rounds.dropAt(game, 0);
        int[] offsets = {-400, 200, -120, 0};
        // row 0: 1 + 3 * quality / 6 for quality 1, 2, 3, and 3 points perfect
        int[] points = {1, 2, 2, 3};
        for (int i = 0; i < offsets.length; i++) {
            int score = game.getScore();
            Rounds.dropAt(game, offsets[i]);
            assertEquals(i + 2, game.getFloorCount());
            assertEquals("offset " + offsets[i], points[i], game.getScore() - score);
        }
        int lives = game.getLivesLeft();
        int floors = game.getFloorCount();
        // At 700 off the block slides, state 5: it costs a life and adds no floor.
        Rounds.dropAt(game, 700);
        assertEquals(5, Rounds.block(game).getState());
        assertEquals(lives - 1, game.getLivesLeft());
        assertEquals(floors, game.getFloorCount());
    }

    @Test
    public void perfectDropsMakeACombo() throws Exception {
        TowerGame game = building(0);
        Rounds.dropAt(game, 0);
        Rounds.dropAt(game, 0);
        Rounds.dropAt(game, 0);
        Scoreboard board = Rounds.board(game);
        // highlightFrom 1 means the combo began when one floor stood, so the first drop, onto the
        // ground, started none and the next two counted comboValue to 2.
        assertEquals(2, board.comboValue);
        assertTrue(board.comboTimer > 0);
        assertEquals(1, board.highlightFrom);
        Tower[] stack = (Tower[]) Phone.get(game, "stackedBlocks");
        // Floors from highlightFrom up are marked active; the ground floor is not.
        assertFalse((Boolean) Phone.get(stack[0], "active"));
        assertTrue((Boolean) Phone.get(stack[2], "active"));
        // a drop that is not perfect breaks the count; when the bar runs out, its score is paid again
        Rounds.dropAt(game, 400);
        assertEquals(0, board.comboValue);
        assertTrue(board.comboTimer > 0);
        int score = game.getScore();
        int comboScore = board.comboScore;
        // Two perfect drops at 3 points each plus 1 for the landing 400 off.
        assertEquals(3 + 3 + 1, comboScore);
        // The bar, full at 6000, has run out after 6 seconds, and reset pays comboScore a second
        // time.
        Rounds.run(game, 6000);
        assertFalse(board.comboTimer > 0);
        assertEquals(score + comboScore, game.getScore());
    }

    @Test
    public void floorsFarOffTheOneBelowFallWhenABlockSlidesOff() throws Exception {
        TowerGame game = building(0);
        Rounds.dropAt(game, 0);
        // The block at -500 from the floor 300 right of the first brings that floor down with it:
        // debris shows, one floor remains and two lives are left.
        Rounds.dropAt(game, 300);
        Rounds.dropAt(game, -500);
        boolean debris = false;
        for (Particle p : (Particle[]) Phone.get(game, "particles")) {
            debris |= p.getState() == 2;
        }
        assertTrue(debris);
        Rounds.run(game, 1000);
        assertEquals(1, game.getFloorCount());
        assertEquals(2, game.getLivesLeft());
    }

    @Test
    public void hittingALowerFloorKnocksOffTheFloorsAboveIt() throws Exception {
        TowerGame game = building(0);
        Rounds.dropAt(game, 0);
        // The top floor stands 430 right, so -900 lands at x -470, over the first floor; the floor
        // above it is knocked off.
        Rounds.dropAt(game, 430);
        // beside the top floor, but over the one below it
        Rounds.dropAt(game, -900);
        Rounds.run(game, 1000);
        assertEquals(1, game.getFloorCount());
        assertEquals(2, game.getLivesLeft());
    }

    @Test
    public void theCameraClimbsAFloorAFloorAndTallTowersSway() throws Exception {
        TowerGame game = building(0);
        for (int floor = 0; floor < 4; floor++) {
            Rounds.dropAt(game, 0);
        }
        // After four floors the camera target is noted and three seconds show no sway.
        int target = Rounds.field(game, "targetCameraY");
        boolean swayed = false;
        for (int t = 0; t < 3000; t += 100) {
            Rounds.run(game, 100);
            swayed |= Rounds.field(game, "cameraDrift") != 0;
        }
        assertFalse(swayed);
        Rounds.dropAt(game, 0);
        // The fifth floor lifts the camera target by 887 units and the tower starts to sway.
        assertEquals(target + 887, Rounds.field(game, "targetCameraY"));
        for (int t = 0; t < 3000; t += 100) {
            Rounds.run(game, 100);
            swayed |= Rounds.field(game, "cameraDrift") != 0;
        }
        assertTrue(swayed);
    }

    @Test
    public void coinsBuyBlocksThatBringPowers() throws Exception {
        GameProgression.getInstance().reset();
        // Value 36 gives the round 4 coins; before the first floor tryDrop spends none.
        GameProgression.getInstance().setValue(36, 4);
        TowerGame game = Rounds.start(0, 0, 0);
        assertEquals(4, game.getCoins());
        Rounds.run(game, 500);
        game.tryDrop();
        assertEquals(4, game.getCoins());
        Rounds.dropAt(game, 0);
        EffectPool effects = (EffectPool) Phone.get(game, "effects");
        int[] powers = {24, 25, 27, 26};
        String[] labels = {GameUtil.getText(175), GameUtil.getText(176), "+50分", GameUtil.getText(178)};
        for (int i = 0; i < powers.length; i++) {
            int power = powers[i];
            Rounds.run(game, 900);
            // Each tryDrop buys a block that shows shot frame 24, then 25 after 502 ms.
            game.tryDrop();
            Tower block = Rounds.block(game);
            assertEquals(24, block.getShotFrame());
            Rounds.run(game, 502);
            assertEquals(25, block.getShotFrame());
            int lives = game.getLivesLeft();
            int score = game.getScore();
            // The power is set as the block's shot frame just before the drop, and each gives its
            // own label: 24 starts the bonus timer and a beam on the bottom floor, 25 adds a life,
            // 26 fills the combo bar, 27 adds 50 to the 2 points of the landing 200 off.
            Rounds.dropAt(game, i % 2 == 0 ? 200 : -200, power);
            assertEquals(labels[i], Phone.get(effects, "label"));
            if (power == 24) {
                assertTrue(Rounds.field(game, "bonusTimer") > 0);
                Tower bottom = ((Tower[]) Phone.get(game, "stackedBlocks"))[0];
                assertTrue(((Integer) Phone.get(bottom, "beamIndex")).intValue() >= 0);
            } else if (power == 25) {
                assertEquals(lives + 1, game.getLivesLeft());
            } else if (power == 26) {
                assertTrue(Rounds.board(game).comboTimer > 0);
            } else {
                assertEquals(score + 2 + 50, game.getScore());
            }
        }
        // Four powers bought spend all 4 coins.
        assertEquals(0, game.getCoins());
    }

    @Test
    public void everyGroupBuildsFromItsOwnBlocks() throws Exception {
        for (int group = 0; group < 4; group++) {
            GameProgression.getInstance().reset();
            // Each group starts from fresh progression with its own flags marked; the second
            // block's towerTable row must name that group and its sprite must be loaded.
            GameProgression.getInstance().markLevelFlags(group);
            TowerGame game = Rounds.start(0, group, 0);
            Rounds.dropAt(game, 0);
            Rounds.dropAt(game, 0);
            assertEquals(2, game.getFloorCount());
            assertEquals(group, Tower.towerTable[Rounds.block(game).getType()][0]);
            assertNotEquals(null, Tower.sprites[Rounds.block(game).getType()]);
            // the science group scores its bonus, not points
            assertEquals(group == 2, game.getScore() == 0);
            assertTrue(game.getCurrentValue() > 0);
            // dispose ends the round before the next group starts a new one.
            game.dispose();
        }
    }
}
