/*
 * Runs one round of a block-stacking tower game: startLevel resets the shared state and does
 * per-mode setup, update advances the simulation by dt each frame, dropBlock releases the block
 * hanging from the crane, and render and renderProgress draw the result. activeBlocks[0] is the
 * crane block, and slots 1 to 4 animate floors that are falling off. Only the top five floors
 * exist as Tower objects in stackedBlocks. The full history of each floor's horizontal offset,
 * type and shot frame lives in 20-entry ring buffers indexed by floor number, and layoutStack
 * rebuilds the visible floors' poses from them every frame. Requests to end the level collect in
 * pendingState, which update returns once as 0 and otherwise as -1.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class TowerGame {
    /**
     * Static copy of coins, written at level start and when a mode-0 level finishes, so it
     * survives after this instance is disposed.
     */
    public static int savedCoins;
    /**
     * Number of drop assists left; tryDrop spends one. How it starts depends on the mode: from
     * saved progress in mode 0, 1 in mode 1, and 0 in modes 2 and 5.
     */
    private int coins;
    /**
     * Becomes true on the first drop; the countdown in update only runs once it is set.
     */
    private boolean dropping;
    /**
     * Round phase. 0 is normal play. 1 means the final block in mode 0 is being placed. 2 is set
     * by endGame and stops new blocks from spawning. A phase of 4 is reset to 0 on landing and,
     * like 1, keeps the camera top from being moved.
     */
    private int phase;
    private int livesLeft;
    private int ticks;
    /**
     * Tick of the most recent landing; layoutStack measures the newest floor's wobble from it.
     */
    private int lastDropTick;
    /**
     * Sway amplitude, recomputed in changeStack from the floor count and the accumulated offset.
     */
    private int maxSway = 0;
    private int sway;
    private int wind;
    /**
     * Wind phase in ticks, wrapped to 0..2559 so that dividing by 10 keeps the cosine argument
     * within 0..255.
     */
    private int windAngle;
    private int streak;
    /**
     * Index into the Config range and period tables; difficulty 2 also diverts points into bonus
     * and disables spawnPopups.
     */
    private int difficulty;
    /**
     * Total floors built, including those that have scrolled below the five stackedBlocks slots.
     */
    private int floorCount;
    private int score;
    private int bonus;
    /**
     * Tick at which the camera target last moved; moveCamera sweeps toward the target over the 500
     * ticks after it.
     */
    private int changeTick;
    /**
     * Remaining time of the power-up that freezes wind and straightens the stack; when it runs
     * out, the beam is stopped.
     */
    private int bonusTimer;
    private int cameraY;
    private int targetCameraY;
    private int timeRemaining;
    /**
     * 0..100 measure of how unevenly the visible floors are stacked; layoutStack scales lean by
     * it.
     */
    private int stability;
    private Tower[] activeBlocks;
    private Tower[] stackedBlocks;
    private Scoreboard scoreboard;
    private EffectPool effects;
    private Background background;
    private Camera camera;
    private Particle[] particles;
    /**
     * Floor number held in stackedBlocks[0], always max(0, floorCount - 5).
     */
    private int visibleStart;
    /**
     * Slot of the top floor in stackedBlocks, min(4, floorCount - 1).
     */
    private int topBlockIndex;
    /**
     * Horizontal origin for layoutStack: the first floor's landing x plus the offsets of floors
     * that have scrolled below the five-slot window.
     */
    private int scoreBase = 0;
    /**
     * Running sum of landing offsets (perfect landings add nothing); its magnitude feeds maxSway.
     */
    private int totalOffset = 0;
    /**
     * Horizontal shift applied to the whole stack from wind times sway amplitude.
     */
    private int cameraDrift;
    /**
     * Tick of the last drop, landing or knock-off; fall trajectories and the respawn delay are
     * timed from it.
     */
    private int lastActionTick;
    /**
     * Screen-shake time left; while positive, update jitters centerX and baseY by a small random
     * amount.
     */
    private int delayTicks;
    private int centerX;
    private int baseY;
    private int scrollOffset;
    /**
     * Game mode. 0 builds to goalFloors, 1 resumes from saved checkpoints, 2 races a stored ghost
     * against a timer, and 5 plays an entry of Config.levels.
     */
    private int mode;
    private int droppedCount;
    /**
     * Set for the frame in which the crane block fell off screen, so applyBoost does not charge a
     * second life for the same miss.
     */
    private boolean blockLost;
    /**
     * Per-slot wait, counted from lastActionTick, before a slot in state 7 starts falling.
     */
    private int[] blockDelays = new int[5];
    /**
     * Ring buffer of 20 entries, indexed by floor % 20, holding each floor's x offset from the
     * floor below; 0 marks a perfect landing.
     */
    private int[] dropDeltas;
    private int[] dropTypes;
    private int[] dropKinds;
    private short[] dropSnapshots;
    /**
     * Staggered start delays for floors shaken off in one go: the second falls 150 ticks after the
     * knock, the third after 350, and so on.
     */
    private static final int[] stepOffsets = new int[]{0, 150, 350, 550, 750};
    /**
     * Slot in stackedBlocks where the landing search starts; it is moved down during the search.
     */
    private int focusIndex;
    private static boolean paused = false;
    private int goalFloors;
    private int comboCount;
    /**
     * Wobble value reached at the end of the middle wobble stage, which the last stage decays
     * from.
     */
    private int lastPeak;
    /**
     * Level-end request: 0 when the round should end, -1 otherwise. update returns it and clears
     * it.
     */
    private int pendingState;
    /**
     * Ghost-run data for mode 2: recorded floor times of the best run and of the current run.
     */
    private SpriteData replay;
    private Challenge challenge;
    private int levelIndex;
    private static int baseOffset = MathUtil.toWorld(0);

    TowerGame() {
        this.initialize();
    }

    /**
     * Allocates the fixed pools once: 50 particles, 5 active and 5 stacked towers, plus the
     * scoreboard, effects and replay. startLevel reuses all of them, so no per-level allocation
     * happens here.
     */
    private void initialize() {
        this.camera = new Camera();
        this.background = new Background();
        this.particles = new Particle[50];
        int i = 0;
        while(i < 50) {
            this.particles[i] = new Particle();
            ++i;
        }

        this.activeBlocks = new Tower[5];
        i = 0;
        while(i < 5) {
            this.activeBlocks[i] = new Tower();
            ++i;
        }

        this.stackedBlocks = new Tower[5];
        i = 0;
        while(i < 5) {
            this.stackedBlocks[i] = new Tower();
            ++i;
        }

        this.dropSnapshots = new short[512];
        this.scoreboard = new Scoreboard();
        this.effects = new EffectPool();
        this.replay = new SpriteData();
    }

    /**
     * Draw order decides overlap: background, ghost floors in mode 2, the challenge goal's back
     * sprite, each stacked floor followed by its effects, the crane either before or after the
     * active blocks, the effect pool, particles, and the goal's front sprite. World y becomes
     * screen y as baseY - (15 * (y - cameraY) >> 8), about 17 world units per pixel; one floor of
     * 887 units comes to 51 pixels, close to the 52 used for ghost spacing.
     */
    public final void render(Graphics g) {
        this.background.draw(g, this.centerX, this.baseY, this.cameraY);
        if (this.mode == 2) {
            SpriteData sdt = this.replay;
            int offset = this.background.getOffset();
            int dx = this.centerX;
            int dy = this.baseY - (15 * (0 - this.cameraY) >> 8);
            g.setColor(255, 0, 0);
            int shown;
            if (sdt.bestTimes == null) {
                shown = 0;
            } else {
                // reveal the next ghost floor once its recorded time has passed
                if (sdt.shownCount < sdt.bestCount && sdt.elapsed > sdt.bestTimes[sdt.shownCount] * 100) {
                    ++sdt.shownCount;
                }

                shown = sdt.shownCount;
            }

            // Top of the highest revealed ghost floor; the loop then steps 52 pixels down per
            // floor. For example, with 3 shown the first is drawn 104 pixels above dy - offset.
            int y = dy - offset - (shown - 1) * 52;
            for(int i = 0; i < shown; ++i) {
                sdt.ghostSprite.draw(g, dx + sdt.offsets[shown - i], y);
                y += 52;
            }
        }

        if (this.challenge != null) {
            int offset = this.background.getOffset();
            if (this.challenge.goalIndex != -1) {
                // The goal marker sits 52 pixels per goal floor above the ground line, plus 26
                // pixels, which is half a floor.
                int dy = this.baseY - (15 * -this.cameraY >> 8) - offset + 26 - Config.challengeGoals[this.challenge.tableIndex][this.challenge.goalIndex] * 52;
                this.challenge.backSprite.draw(g, this.centerX, dy);
            }
        }

        // Effects tied to floor i are drawn right after that floor, so the floors drawn later
        // cover them.
        for(int i = 0; i < Math.min(this.floorCount, 5); ++i) {
            this.stackedBlocks[i].draw(g, this.centerX, this.baseY, 0, this.cameraY, this.camera);
            EffectPool fx = this.effects;
            for(int slot = 0; slot < 5; ++slot) {
                int type = fx.type[slot];
                if (type != -1 && (fx.floor[slot] < 0 || i == fx.floor[slot])) {
                    int ex = this.centerX + (15 * fx.posX[slot] >> 8);
                    int ey = this.baseY - (15 * (fx.posY[slot] - this.cameraY) >> 8);
                    switch(type) {
                        case 2: {
                            int value = fx.value[slot];
                            char suffix = ' ';
                            // values above 10000 / 20000 carry a suffix letter
                            if (value >= 20000) {
                                value -= 20000;
                                suffix = 'p';
                            } else if (value >= 10000) {
                                value -= 10000;
                                suffix = 's';
                            }

                            if (fx.sprites[type] != null) {
                                MathUtil.drawNumber(g, fx.sprites[type], value, -1, suffix, true, ex, ey, 3);
                                break;
                            }

                            // The text is rebuilt only when the value changes, which saves
                            // building a string every frame.
                            if (fx.cachedValue != value) {
                                fx.cachedValue = value;
                                fx.cachedText = "+" + value + suffix;
                            }

                            Game.font.drawString(g, fx.cachedText, ex, ey, 17);
                            break;
                        }
                        default:
                            // Types 3 to 6 are the power-up effects added on landing (shot frame
                            // minus 21), and this per-floor loop skips them.
                            if (type >= 3 && type <= 6 || fx.sprites[type] == null) {
                                break;
                            }

                            fx.sprites[type].draw(g, ex, ey);
                            break;
                    }
                }
            }
        }

        // In states 1, 3 and 6 the crane is drawn after the active blocks, so it covers the block
        // it carries; otherwise it is drawn first.
        boolean craneInFront = this.activeBlocks[0].getState() == 6 || this.activeBlocks[0].getState() == 1 || this.activeBlocks[0].getState() == 3;
        if (!craneInFront) {
            this.camera.drawCrane(g, this.centerX, this.baseY, 0, this.cameraY, craneInFront, this.activeBlocks[0]);
        }

        for(int i = 0; i < 5; ++i) {
            this.activeBlocks[i].draw(g, this.centerX, this.baseY, 0, this.cameraY, this.camera);
        }

        this.effects.draw(g, this.centerX, 0);
        if (craneInFront) {
            this.camera.drawCrane(g, this.centerX, this.baseY, 0, this.cameraY, craneInFront, this.activeBlocks[0]);
        }

        for(int i = 0; i < 50; ++i) {
            this.particles[i].draw(g, this.centerX, this.baseY, 0, this.cameraY);
        }

        if (this.challenge != null) {
            int offset = this.background.getOffset();
            if (this.challenge.goalIndex != -1) {
                int dy = this.baseY - (15 * -this.cameraY >> 8) - offset + 26 - Config.challengeGoals[this.challenge.tableIndex][this.challenge.goalIndex] * 52;
                this.challenge.frontSprite.draw(g, this.centerX, dy);
            }
        }

    }

    /**
     * Draws the combo timer bar and the combo multiplier over the game view.
     */
    public final void renderProgress(Graphics g) {
        Scoreboard board = this.scoreboard;
        int width = GameUtil.getScreenWidth();
        int middle = width >> 1;
        int height = GameUtil.getScreenHeight();
        if (board.comboTimer > 0) {
            board.barSprite.setFrame(0);
            board.barSprite.draw(g, middle, 0);
            board.barSprite.setFrame(1);
            // the filled part of the bar shrinks with the remaining combo time
            int fill = board.comboTimer * board.barSprite.getWidth() / 6000;
            g.setClip(middle - board.barSprite.getWidth() / 2, 0, fill, height);
            board.barSprite.draw(g, middle, 0);
            g.setClip(0, 0, width, height);
            board.glowSprite.draw(g, middle, 0);
        }

        if (board.displayTimer > 0) {
            int centre = GameUtil.getScreenWidth() >> 1;
            int top = -board.barSprite.getHeight() + board.digitsSprite.getCellHeight() / 2;
            MathUtil.drawNumber(g, board.digitsSprite, board.comboValue, -1, 'x', false, centre, top, 36);
        }
    }

    /**
     * Advances the round by dt ticks and returns the pending level-end request, 0 or -1. It moves
     * the camera, runs the state machine of every active block (falling, landing, knocking floors
     * off, respawning), updates wind, relays out the stack, ticks the combo and timers, then
     * consumes pendingState.
     */
    public final int update(int dt) {
        int width = GameUtil.getScreenWidth();
        this.centerX = width >> 1;
        // baseY is reset every frame so that the shake offset added below never accumulates.
        this.baseY = 17;
        if (this.delayTicks > 0) {
            this.centerX += MathUtil.nextBounded(4) - 2;
            this.baseY += MathUtil.nextBounded(4) - 2;
        }

        this.ticks += dt;
        this.moveCamera(dt);
        this.background.update(dt);
        this.camera.follow(this.activeBlocks[0], dt);
        boolean blocksMoving = false;
        this.blockLost = false;
        // Leaving this block skips the remaining slots and the respawn check. That happens as soon
        // as a block is found hanging (1), held (6) or descending (3); because slot 0 is checked
        // first, such a crane block also pauses the other slots.
        blocks: {
            for(int slot = 0; slot < 5; ++slot) {
                if (this.activeBlocks[slot] == null) {
                    continue;
                }

                Tower block = this.activeBlocks[slot];
                int state = block.getState();
                if (state == 1 || state == 6) {
                    break blocks;
                }

                // State 3: the block sinks by an amount that grows with the time since
                // lastActionTick. Near the camera top it becomes held (state 6), unless the game
                // is over.
                if (state == 3) {
                    this.activeBlocks[slot].setY(this.activeBlocks[slot].getY() + (15 * (this.ticks - this.lastActionTick) >> 8));
                    if (this.activeBlocks[slot].getY() >= this.camera.topY - 512 && this.phase != 2) {
                        this.activeBlocks[0].setState(6);
                        this.camera.dropHeight = 0;
                        this.focusIndex = Math.min(4, this.floorCount - 1);
                        this.camera.setPhase(1);
                    }

                    this.camera.targetX = this.activeBlocks[0].getX();
                    this.camera.targetY = this.activeBlocks[0].getY();
                    break blocks;
                }

                if (state == 7) {
                    // State 7: once this slot's delay has passed, the block copies the pose of the
                    // top stacked floor, starts tumbling (state 5), and that floor is removed from
                    // the stack.
                    if (this.lastActionTick + this.blockDelays[slot] < this.ticks) {
                        Tower falling = this.activeBlocks[slot];
                        falling.setPosition(this.stackedBlocks[this.topBlockIndex].getX(), this.stackedBlocks[this.topBlockIndex].getY());
                        falling.setState(5);
                        falling.setShotFrame(this.stackedBlocks[this.topBlockIndex].getShotFrame());
                        falling.setStartY(falling.getY());
                        falling.setAngle(this.stackedBlocks[this.topBlockIndex].getAngle());
                        this.changeStack(-1);
                    }

                    blocksMoving = true;
                } else if (state == 2 || state == 5) {
                    int elapsed = this.ticks - this.lastActionTick;
                    int angle = this.activeBlocks[slot].getAngle();
                    int targetAngle = this.activeBlocks[slot].getTargetAngle();
                    // The angle approaches its target by elapsed/5000 of the remaining gap,
                    // clamped so it never overshoots; for example, at elapsed 2500 half the gap is
                    // covered. An angle of 999 is left untouched.
                    if (angle < targetAngle && angle != 999) {
                        this.activeBlocks[slot].setAngle(Math.min(targetAngle, angle + elapsed * (targetAngle - angle) / 5000));
                    } else if (angle > targetAngle && angle != 999) {
                        this.activeBlocks[slot].setAngle(Math.max(targetAngle, angle - elapsed * (angle - targetAngle) / 5000));
                    }

                    int previousY = block.getY();
                    // Ballistic height: y rises with velocityY*elapsed/887 and loses elapsed²/100,
                    // so world y grows upward. At elapsed 1000 with velocityY 50, the block is 56
                    // - 10000 below its start.
                    block.setY(block.getStartY() + block.getVelocityY() * elapsed / 887 - elapsed * elapsed / 100);
                    // Limits the descent to 665 units per frame, so a block cannot tunnel through
                    // a floor that is 887 high.
                    if (block.getY() < previousY - 665) {
                        block.setY(previousY - 665);
                    }

                    block.setX(block.getX() + block.getVelocityX() * dt / 256);
                    // Once a block is 1.5 screen heights below the camera it is retired (state 4).
                    // If it was the dropped crane block, the combo is lost, a life is charged and
                    // blockLost is set.
                    if (block.getY() < this.cameraY - (GameUtil.getScreenHeight() << 8) / 15 * 3 / 2) {
                        block.setState(4);
                        if (state == 2) {
                            this.scoreboard.reset();
                            this.changeState(1);
                            this.blockLost = true;
                        }
                    }

                    if (state == 2) {
                        boolean landed;
                        landing: {
                            int hitIndex;
                            // With floors present, search the stack; with none, the ground is the
                            // landing test.
                            if (this.floorCount != 0) {
                                int found = -1;
                                int blockX = this.activeBlocks[0].getX();
                                int blockY = this.activeBlocks[0].getY();
                                if (this.focusIndex == -1) {
                                    this.focusIndex = 0;
                                }

                                // walk down the stack to find the floor the block touches
                                do {
                                    Tower below = this.stackedBlocks[this.focusIndex];
                                    int top = below.getY() - 85;
                                    if (blockY < top) {
                                        this.focusIndex = Math.max(0, this.focusIndex - 1);
                                        below = this.stackedBlocks[this.focusIndex];
                                        top = below.getY() - 85;
                                    }

                                    // A hit needs the block within one floor size (887) of the
                                    // floor's top, both vertically and horizontally; the first
                                    // miss ends the search.
                                    if (blockY >= top + 887 || blockY <= top - 887 || blockX >= below.getX() + 887 || blockX <= below.getX() - 887) {
                                        break;
                                    }

                                    found = this.focusIndex;
                                    --this.focusIndex;
                                } while(this.focusIndex >= 0);

                                hitIndex = found;
                            } else {
                                if (this.activeBlocks[0].getY() - 887 >= this.background.getGroundY()) {
                                    landed = false;
                                    break landing;
                                }

                                // Any value other than -1 marks a ground landing here; the
                                // first-floor branch below ignores the floor at that slot.
                                hitIndex = 1;
                            }

                            // While the final block is being placed, touching anything but the top
                            // slot sends it back to descending (state 3) and charges a life.
                            if (this.phase == 1 && this.focusIndex != 4 && hitIndex != 4) {
                                this.activeBlocks[0].setState(3);
                                this.changeState(1);
                                landed = false;
                            } else if (hitIndex != -1) {
                                this.lastActionTick = this.ticks;
                                int offsetX = this.activeBlocks[0].getX() - this.stackedBlocks[hitIndex].getX();
                                int distance = Math.abs(offsetX);
                                // The first floor defines the origin: its x becomes both scoreBase
                                // and totalOffset, and a 600-tick shake plays.
                                if (this.floorCount == 0) {
                                    switch(this.activeBlocks[0].getSpecialType()) {
                                        case 2:
                                            this.scoreboard.activate(this.mode, this.phase, this.floorCount);
                                            break;
                                        default:
                                            break;
                                    }

                                    this.lastDropTick = this.ticks;
                                    this.delayTicks = 600;
                                    int x = this.activeBlocks[0].getX();
                                    this.activeBlocks[0].setState(4);
                                    this.activeBlocks[0].setAngle(0);
                                    this.scoreBase = x;
                                    this.totalOffset = x;
                                    this.dropSnapshots[0] = (short) x;
                                    this.dropTypes[0] = this.activeBlocks[0].getType();
                                    this.dropKinds[0] = this.activeBlocks[0].getShotFrame();
                                    this.changeStack(1);
                                    landed = true;
                                } else if (hitIndex != Math.min(4, this.floorCount - 1)) {
                                    this.comboCount = 0;
                                    // A block centred exactly over the floor counts as coming from
                                    // the positive side, which avoids dividing by zero.
                                    int side = distance == 0 ? 1 : offsetX / distance;
                                    this.applyBoost(-side, Math.min(4, this.floorCount - 1) - hitIndex + 1);
                                    this.scoreboard.reset();
                                    this.activeBlocks[0].setState(5);
                                    this.activeBlocks[0].setVelocity(side * 250, 50);
                                    this.activeBlocks[0].setStartY(this.activeBlocks[0].getY());
                                    this.activeBlocks[0].setTargetAngleDegrees(-side * 45);
                                    this.lastActionTick = this.ticks;
                                    landed = true;
                                } else {
                                    int direction = 1;
                                    if (this.activeBlocks[0].getVelocityX() != 0) {
                                        direction = this.activeBlocks[0].getVelocityX() / Math.abs(this.activeBlocks[0].getVelocityX());
                                    }

                                    // The block stays only if its centre is within half a floor
                                    // width (443) of the top floor.
                                    if (offsetX <= 443 && offsetX >= -443) {
                                        boolean perfect = distance < Config.perfectRange[this.difficulty];
                                        // Shot frames 24 to 27 carry a power-up: 27 scores 50
                                        // points, 25 gives a life, 24 starts the 7000-tick bonus
                                        // timer, and 26 starts the scoreboard combo.
                                        if (this.activeBlocks[0].hasShot()) {
                                            int power = this.activeBlocks[0].getShotFrame();
                                            if (power == 27) {
                                                this.spawnPopups(50, this.floorCount, false);
                                            } else if (power == 25) {
                                                ++this.livesLeft;
                                            } else if (power == 24) {
                                                this.bonusTimer = 7000;
                                            } else if (power == 26) {
                                                this.scoreboard.activate(this.mode, this.phase, this.floorCount);
                                            }

                                            this.applyPowerUp(power);
                                            this.effects.add(this.stackedBlocks[this.focusIndex + 1].getX(), this.stackedBlocks[this.focusIndex + 1].getY(), power + 3 - 24, this.focusIndex + 1, 0);
                                        }

                                        switch(this.activeBlocks[0].getSpecialType()) {
                                            case 2:
                                                this.scoreboard.activate(this.mode, this.phase, this.floorCount);
                                                break;
                                            case 7:
                                                if (perfect) {
                                                    ++this.bonus;
                                                }
                                                break;
                                            case 8:
                                                if (perfect) {
                                                    this.bonus += 3;
                                                }
                                                break;
                                            default:
                                                break;
                                        }

                                        this.activeBlocks[0].setState(4);
                                        this.lastDropTick = this.ticks;
                                        this.totalOffset += offsetX;
                                        // A perfect landing takes its offset back out of
                                        // totalOffset and records a delta of 0, so it adds neither
                                        // drift nor sway.
                                        if (perfect) {
                                            this.totalOffset -= offsetX;
                                            ++this.comboCount;
                                            Analytics.getInstance().logEvent(1, this.comboCount);
                                            // In the timed mode each perfect drop adds 1000 ticks.
                                            // The "+1s" popup is skipped when the next floor
                                            // reaches the current challenge goal, which shows its
                                            // own popup.
                                            if (this.mode == 2 && this.timeRemaining >= 0) {
                                                this.timeRemaining += 1000;
                                                if (this.challenge == null || this.challenge.goalIndex == -1 || this.floorCount + 1 < Config.challengeGoals[1][this.challenge.goalIndex]) {
                                                    this.effects.add(this.stackedBlocks[this.focusIndex + 1].getX(), this.stackedBlocks[this.focusIndex + 1].getY() + 443, 2, -1, 10001);
                                                }
                                            }

                                            if (this.mode != 2) {
                                                Game.playMusic(1);
                                            }

                                            this.dropDeltas[this.floorCount % 20] = 0;
                                            this.dropTypes[this.floorCount % 20] = this.activeBlocks[0].getType();
                                            this.dropKinds[this.floorCount % 20] = this.activeBlocks[0].getShotFrame();
                                            this.scoreboard.activate(this.mode, this.phase, this.floorCount);
                                            if (this.difficulty == 2) {
                                                this.bonus += Tower.towerTable[this.activeBlocks[0].getType()][4];
                                            } else {
                                                int points = Tower.towerTable[this.activeBlocks[0].getType()][4];
                                                this.spawnPopups(points, this.floorCount, false);
                                            }
                                        } else {
                                            this.scoreboard.breakCombo();
                                            this.comboCount = 0;
                                            this.dropDeltas[this.floorCount % 20] = offsetX;
                                            this.dropTypes[this.floorCount % 20] = this.activeBlocks[0].getType();
                                            this.dropKinds[this.floorCount % 20] = this.activeBlocks[0].getShotFrame();
                                            // The grade of an imperfect landing sets the points:
                                            // base + extra * quality / 6. For example, base 10 and
                                            // extra 12 give 12, 14 or 16 for qualities 1, 2 and 3.
                                            int quality = 1;
                                            if (distance < Config.greatRange[this.difficulty]) {
                                                quality = 3;
                                            } else if (distance < Config.goodRange[this.difficulty]) {
                                                quality = 2;
                                            }

                                            int basePoints = Tower.towerTable[this.activeBlocks[0].getType()][3];
                                            int extraPoints = Tower.towerTable[this.activeBlocks[0].getType()][4];
                                            if (this.difficulty == 2) {
                                                this.bonus += basePoints + extraPoints * quality / 6;
                                            } else {
                                                this.spawnPopups(basePoints + extraPoints * quality / 6, this.floorCount, false);
                                            }
                                        }

                                        // changeStack must run after the ring buffers are written,
                                        // because it reads the new floor's delta for stability and
                                        // sway.
                                        this.changeStack(1);
                                        if (this.phase == 1) {
                                            this.scoreboard.reset();
                                        }

                                        landed = true;
                                    } else {
                                        // A miss breaks the combo. Outside the final phase the
                                        // block tumbles off toward its offset side, and
                                        // applyBoost(side, -1) then checks whether the impact
                                        // shook any overhanging floors loose.
                                        this.scoreboard.reset();
                                        this.comboCount = 0;
                                        if (this.phase == 1) {
                                            this.activeBlocks[0].setState(3);
                                            this.changeState(1);
                                        } else {
                                            this.activeBlocks[0].setState(5);
                                            // Safe from dividing by zero: this branch is only
                                            // reached when |offsetX| > 443.
                                            int side = offsetX / Math.abs(offsetX);
                                            this.applyBoost(side, -1);
                                            this.activeBlocks[0].setVelocity(side * 250, 50);
                                            this.activeBlocks[0].setStartY(this.activeBlocks[0].getY());
                                            this.activeBlocks[0].setTargetAngleDegrees(side * 45);
                                            this.lastActionTick = this.ticks;
                                        }

                                        landed = false;
                                    }
                                }
                            } else {
                                landed = false;
                            }
                        }

                        // After a landing, phase 4 returns to normal play, and in mode 0 the floor
                        // before the goal starts phase 1. A landing made during phase 1 ends the
                        // game.
                        if (landed) {
                            if (this.phase == 4) {
                                this.phase = 0;
                            } else if (this.floorCount == this.goalFloors - 1 && this.mode == 0 && this.phase != 1) {
                                // The final block is placed held at the camera top (state 6)
                                // rather than hanging from the swinging crane.
                                this.phase = 1;
                                this.scoreboard.reset();
                                this.activeBlocks[0].setY(this.camera.topY);
                                this.activeBlocks[0].setState(6);
                                this.activeBlocks[0].chooseType(this.mode, this.difficulty, this.floorCount, this.score, this.scoreboard.bonusValue);
                                this.camera.dropHeight = 0;
                                this.camera.setPhase(1);
                                this.camera.follow(this.activeBlocks[0], 1);
                                this.focusIndex = Math.min(4, this.floorCount - 1);
                            } else if (this.phase == 1) {
                                this.endGame();
                            }
                        }
                    }

                    blocksMoving = true;
                }
            }

            // A new block is spawned only after the last block has finished (state 4), nothing
            // else is moving, and 100 ticks (mode 2) or 400 ticks (other modes) have passed since
            // the last action.
            int waitTime = this.mode == 2 ? 100 : 400;
            if (this.activeBlocks[0].getState() == 4 && this.lastActionTick < this.ticks - waitTime && !blocksMoving) {
                this.camera.dropHeight = 2464;
                if (this.phase != 2) {
                    this.activeBlocks[0].setState(1);
                    // The new block starts at the crane's current target point and swing angle, so
                    // it appears attached to the crane.
                    this.activeBlocks[0].setX(this.camera.targetX);
                    this.activeBlocks[0].setY(this.camera.targetY);
                    this.activeBlocks[0].setAngleDegrees(this.camera.swing);
                    this.activeBlocks[0].setVelocity(0, 0);
                    this.activeBlocks[0].chooseType(this.mode, this.difficulty, this.floorCount, this.score, this.scoreboard.bonusValue);
                    ++this.droppedCount;
                    // Running out of lives ends the round here, at spawn time, rather than at the
                    // moment of the miss.
                    if (this.livesLeft <= 0) {
                        this.finish(true);
                        this.pendingState = 0;
                    }

                    this.focusIndex = Math.max(0, Math.min(4, this.floorCount - 1));
                }
            }
        }

        // While the bonus timer runs, wind and sway keep their last values. When it expires,
        // applyPowerUp(-1) ends the beam effect.
        if (this.bonusTimer > 0) {
            this.bonusTimer -= dt;
            if (this.bonusTimer <= 0) {
                this.applyPowerUp(-1);
            }
        } else {
            this.wind = 0;
            if (this.phase == 2) {
                // After game over, sway eases back to 0 by one unit per frame.
                if (this.sway > 0) {
                    --this.sway;
                } else if (this.sway < 0) {
                    ++this.sway;
                }
            } else {
                this.windAngle = (this.windAngle + dt) % 2560;
                this.wind = MathUtil.cosine(this.windAngle / 10);
                // Sway is maxSway scaled by the cosine value and shifted down by 16 bits.
                this.sway = this.maxSway * this.wind >> 16;
            }

            // Towers of four floors or fewer are not pushed by wind.
            if (this.floorCount <= 4) {
                this.wind = 0;
            }

            this.cameraDrift = -(this.wind * this.maxSway) / 100;
        }

        // Layout runs after the wind update, so the stack uses this frame's wind and drift.
        this.layoutStack();
        this.effects.update(dt);
        Scoreboard board = this.scoreboard;
        if (board.comboTimer > 0) {
            // The combo drains faster at higher combo levels: at level 4 and dt 60 it loses 60 +
            // 30 = 90 per frame.
            board.comboTimer = board.comboTimer - dt - (board.comboLevel - 1) * dt / 6;
            board.displayTimer += dt;
            board.glowSprite.scroll(dt);
            if (board.comboTimer <= 0) {
                board.reset();
            }
        } else {
            // After the combo ends, the timer keeps counting down to -2000, the same value
            // startLevel resets it to.
            if (board.comboTimer > -2000) {
                board.comboTimer -= dt;
            }

            if (board.displayTimer > 0) {
                board.displayTimer += dt;
                if (board.displayTimer > 3000) {
                    board.displayTimer = 0;
                }
            }
        }

        // Popups queued by the scoreboard are drained once per frame and scored on the floor below
        // the top.
        int popups = this.scoreboard.pendingPopups;
        this.scoreboard.pendingPopups = 0;
        if (popups > 0) {
            this.spawnPopups(popups, this.floorCount - 1, true);
        }

        if (this.challenge != null) {
            this.challenge.backSprite.scroll(dt);
            this.challenge.frontSprite.scroll(dt);
        }

        for(int i = 0; i < 5; ++i) {
            this.activeBlocks[i].advance(dt);
        }

        for(int i = 0; i < Math.min(this.floorCount, 5); ++i) {
            this.stackedBlocks[i].advance(dt);
        }

        for(int i = 0; i < 50; ++i) {
            this.particles[i].update(dt, this.floorCount, this.stackedBlocks);
        }

        // The clock runs only after the first drop and pauses while a mode-5 goal is met; reaching
        // zero finishes the round.
        if (this.timeRemaining > 0 && this.dropping) {
            if (!this.isGoalReached()) {
                this.timeRemaining -= dt;
            }

            if (this.timeRemaining <= 0) {
                this.finish(true);
                this.pendingState = 0;
            }
        }

        if (this.mode == 2 && this.floorCount > 0) {
            this.replay.elapsed += dt;
        }

        // The request is reported exactly once. An end request also parks the crane block in state
        // 0 so nothing more spawns.
        int result = this.pendingState;
        this.pendingState = -1;
        if (result == 0) {
            this.activeBlocks[0].setState(0);
            this.scoreboard.reset();
        }

        return result;
    }

    /**
     * Resets all shared state for a new round. It clears the pools, places the camera and crane,
     * and applies the per-mode setup, which may rebuild a stack through changeStack. It then
     * spawns the first block and runs update(0), so the first frame already has a laid-out scene.
     */
    public final void startLevel(int nMode, int nDifficulty, int nLevel) {
        this.centerX = GameUtil.getScreenWidth() >> 1;
        this.baseY = 17;
        Analytics.getInstance().reset();
        GameState.levelStarted = true;
        Game.playMusic(3);

        int i;
        for(i = 0; i < 50; ++i) {
            this.particles[i].clear(0);
        }

        for(i = 0; i < 5; ++i) {
            this.activeBlocks[i].setState(0);
        }

        for(i = 0; i < 5; ++i) {
            this.stackedBlocks[i].setState(0);
            this.stackedBlocks[i].stopBeam();
        }

        this.mode = nMode;
        this.livesLeft = 3;
        this.dropping = false;
        this.ticks = 0;
        this.lastDropTick = this.ticks - 100;
        this.stability = 0;
        this.bonus = 0;
        this.pendingState = -1;
        this.phase = 0;
        this.floorCount = 0;
        this.scoreBase = 0;
        this.cameraDrift = 0;
        this.totalOffset = 0;
        this.focusIndex = 1;
        this.droppedCount = 0;
        this.bonusTimer = 0;
        this.score = 0;
        this.streak = 0;
        this.comboCount = 0;
        // Fresh ring buffers are needed each round, because changeStack and layoutStack read
        // entries that were never written this round.
        this.dropDeltas = new int[20];
        this.dropTypes = new int[20];
        this.dropKinds = new int[20];
        EffectPool effects = this.effects;

        for(i = 0; i < 5; ++i) {
            effects.type[i] = -1;
        }

        this.scrollOffset = 0;
        // The screen height is converted from pixels to world units (×256/15); for a 320-pixel
        // screen that is 5461. Half a floor (443) and half of baseOffset are then added so the
        // ground starts in view.
        this.cameraY = (GameUtil.getScreenHeight() << 8) / 15;
        if (this.floorCount == 0) {
            this.cameraY = this.cameraY + 443;
            this.cameraY += baseOffset / 2;
        }

        this.targetCameraY = this.cameraY;
        this.delayTicks = 0;
        this.background.setOffset(this.cameraY);
        this.moveCamera(0);
        this.difficulty = nDifficulty;
        Camera cam = this.camera;
        int groundY = this.cameraY + baseOffset;
        int level = this.difficulty;
        cam.swingTime = 0;
        cam.setTopY(groundY);
        cam.dropHeight = 2464;
        cam.swing = 0;
        cam.phaseTime = 0;
        cam.offsetY = 0;
        // The crane swing's period depends on difficulty; its target starts at phase 0 of an
        // ellipse 128 wide and 64 tall.
        cam.period = Config.swingPeriods[level];
        cam.radiusX = 128;
        cam.radiusY = 64;
        cam.targetX = cam.radiusX * MathUtil.cosine(200 * cam.phaseTime / cam.period % 256) >> 8;
        int rise = -(cam.radiusY * MathUtil.sine(200 * cam.phaseTime / cam.period % 256) >> 8);
        cam.targetY = cam.topY - cam.offsetY - (cam.dropHeight + cam.heightOffset) + rise;
        cam.heightOffset = MathUtil.toWorld(GameUtil.getScreenHeight() - 320);
        Scoreboard board = this.scoreboard;
        board.comboTimer = -2000;
        board.displayTimer = 0;
        board.comboLevel = 0;
        board.comboValue = 0;
        board.comboScore = 0;
        board.bonusValue = 0;
        board.pendingPopups = 0;
        this.timeRemaining = 0;
        int savedLevel;
        switch(this.mode) {
            case 0:
                GameProgression.getInstance().setValue(9, 0);
                this.goalFloors = Config.floorGoals[this.difficulty];
                // Mode 0 takes its starting coins from the stored value for the selected map.
                this.coins = GameProgression.getInstance().getValue(36 + Config.selectedMap);
                this.challenge = null;
                break;
            case 1:
                this.coins = 1;
                GameProgression p = GameProgression.getInstance();
                savedLevel = p.getValue(1);
                // When a checkpoint is saved, the offsets, wind, lives, score and coins are
                // restored from progression values, and the stack is rebuilt to that checkpoint's
                // goal height.
                if (savedLevel > 0) {
                    for(i = 0; i < this.dropDeltas.length; ++i) {
                        this.dropDeltas[i] = p.getValue(i + 15);
                    }

                    this.totalOffset = p.getValue(13);
                    this.scoreBase = p.getValue(14);
                    this.wind = p.getValue(2);
                    this.livesLeft = p.getValue(10);
                    this.score = p.getValue(11);
                    this.coins = p.getValue(12);
                    this.changeStack(1);
                    this.changeStack(Config.challengeGoals[0][savedLevel - 1] - 1);
                    this.focusIndex = Math.max(0, Math.min(4, this.floorCount - 1));
                }

                // Snapshots the restored state as the challenge's starting checkpoint, which
                // finish saves in mode 1.
                this.challenge = new Challenge(0);
                this.challenge.reachedGoal(this.mode, this.floorCount);
                this.challenge.restore(this.livesLeft, this.score, this.coins, this.wind, this.scoreBase, this.totalOffset, this.dropDeltas);
                break;
            case 2:
                this.coins = 0;
                SpriteData replayData = this.replay;
                byte[] data;
                // The ghost record is loaded only once per instance. It stores 2 bytes per floor,
                // so its length halved gives the floor count.
                if (replayData.bestTimes == null) {
                    if ((data = GameUtil.loadBytes("GHST")) != null) {
                        try {
                            ByteArrayInputStream bais = new ByteArrayInputStream(data);
                            DataInputStream dis = new DataInputStream(bais);
                            replayData.bestCount = data.length / 2;
                            replayData.bestTimes = new short[500];
                            i = 0;

                            while(i < replayData.bestCount) {
                                replayData.bestTimes[i] = dis.readShort();
                                ++i;
                            }
                        } catch (IOException ignored) {
                        }
                    }

                    // Random horizontal jitter for each ghost floor, drawn once per instance;
                    // entry 0 stays 0.
                    replayData.offsets = new int[500];
                    replayData.offsets[0] = 0;

                    for(i = 1; i < 500; ++i) {
                        replayData.offsets[i] = MathUtil.nextBounded(26) - 13;
                    }
                }

                // keep the better of the stored and the last recorded run
                if (replayData.bestCount < replayData.currentCount) {
                    replayData.bestTimes = replayData.currentTimes;
                    replayData.bestCount = replayData.currentCount;
                }

                // Every run starts with no ghost floors revealed and an empty current recording,
                // and with 30000 ticks on the clock.
                replayData.shownCount = 0;
                replayData.currentTimes = new short[500];
                replayData.currentCount = 0;
                replayData.elapsed = 0;
                this.timeRemaining = 30000;
                this.challenge = new Challenge(1);
                break;
            case 3:
            case 4:
            default:
                break;
            case 5:
                this.levelIndex = nLevel;
                this.coins = 0;
                // The level table's field 1 is the time limit in units of 1000 ticks.
                this.timeRemaining = Config.levels[this.levelIndex][1] * 1000;
                int totalColumnHeight = Config.levels[this.levelIndex][4];
                this.totalOffset = 1500;
                // Prebuilds a column of alternating offsets. Each write lands on the floor below
                // the one being added, and the last floor keeps the zeroed delta. For a height of
                // 4 the deltas end as 0, -443, 443 and 0.
                if (totalColumnHeight > 0) {
                    this.changeStack(1);
                    int side = 1;

                    for(i = 0; i < totalColumnHeight - 1; ++i) {
                        this.dropDeltas[i % 20] = side * 443;
                        this.changeStack(1);
                        side = -side;
                    }

                    this.dropDeltas[0] = 0;
                    this.focusIndex = Math.max(0, Math.min(4, this.floorCount - 1));
                }

                // Stores the level's current reward value in progression slot 3 at the start of
                // the level.
                GameProgression.getInstance().setValue(3, this.getCurrentValue());
                this.challenge = null;
        }

        savedCoins = this.coins;
        // The first block hangs from the crane (state 1) and gets a type chosen for the current
        // mode, difficulty and score.
        this.activeBlocks[0].setState(1);
        this.activeBlocks[0].chooseType(this.mode, this.difficulty, this.floorCount, this.score, this.scoreboard.bonusValue);
        this.camera.configure(this.mode, this.difficulty, this.floorCount, this.goalFloors);
        this.update(0);
    }

    /**
     * Releases the crane block when it is hanging, or when it is held and of area type. The start
     * height corrects for the crane sprite's hook offset rotated by the swing angle, converted
     * from pixels to world units (<<8, /15), so the block falls from where it is drawn.
     */
    public final void dropBlock() {
        if (this.activeBlocks[0] != null && (this.activeBlocks[0].getState() == 1 || this.activeBlocks[0].getState() == 6 && this.activeBlocks[0].isAreaType())) {
            this.dropping = true;
            this.lastActionTick = this.ticks;
            this.activeBlocks[0].setState(2);
            Frame f = this.camera.sprite.getFrame(0);
            int swingOffset = -f.offsetY * MathUtil.cosine(this.camera.swing) >> 10;
            int dropY = this.camera.targetY - (swingOffset << 8) / 15;
            this.activeBlocks[0].setStartY(dropY);
            this.activeBlocks[0].setTargetAngleDegrees(0);
        }
    }

    /**
     * Records the crane block's attack kind in progression slot 9, stops spawning (phase 2) and
     * requests the level end.
     */
    private void endGame() {
        GameProgression.getInstance().setValue(9, this.activeBlocks[0].getAttackKind());
        this.phase = 2;
        this.pendingState = 0;
        this.lastActionTick = this.ticks;
    }

    /**
     * Bookkeeping for adding floors (change > 0) or removing them (change < 0). It updates the
     * score penalty, horizontal origin, total offset, ghost recording, challenge goals, window
     * indices, stability, sway and camera target. It must run after the ring-buffer entry of an
     * added floor is written, and it requires at least one floor when removing.
     */
    private void changeStack(int change) {
        int i;
        int distance;
        if (change < 0) {
            distance = Math.abs(this.dropDeltas[(this.floorCount - 1) % 20]);
            // Losing a floor costs more when it was placed well: from -4 for a perfect floor to -1
            // for a poor one. No particles are spawned for the loss.
            if (distance < Config.perfectRange[this.difficulty]) {
                this.spawnPopups(-4, -1, false);
            } else if (distance < Config.greatRange[this.difficulty]) {
                this.spawnPopups(-3, -1, false);
            } else if (distance < Config.goodRange[this.difficulty]) {
                this.spawnPopups(-2, -1, false);
            } else {
                this.spawnPopups(-1, -1, false);
            }
        }

        // On growth, visibleStart still names the floor about to leave the window, so its delta
        // moves into scoreBase. On shrinking, the floor that comes back into view is subtracted
        // after visibleStart is recomputed below. For example, going from 6 to 5 floors subtracts
        // dropDeltas[0].
        if (change > 0 && this.floorCount > 4) {
            this.scoreBase += this.dropDeltas[this.visibleStart % 20];
        } else if (change < 0) {
            this.totalOffset -= this.dropDeltas[(this.floorCount - 1) % 20];
        }

        this.floorCount += change;
        if (this.mode == 2) {
            SpriteData sdt = this.replay;
            if (change == 1) {
                if (sdt.currentCount < sdt.currentTimes.length) {
                    // Each new floor records the ghost clock in tenths, such as elapsed 12345
                    // stored as 123. Removing a floor drops the last entry.
                    sdt.currentTimes[sdt.currentCount++] = (short) (sdt.elapsed / 100);
                }
            } else if (sdt.currentCount > 0) {
                --sdt.currentCount;
            }
        }

        if (this.mode == 1) {
            Analytics.getInstance().logEvent(3, this.floorCount);
            if (this.streak == 0) {
                Analytics.getInstance().logEvent(7, this.floorCount);
            }
        }

        if (this.challenge != null && this.challenge.reachedGoal(this.mode, this.floorCount)) {
            if (this.mode == 1) {
                this.effects.add(this.stackedBlocks[this.focusIndex + 1].getX(), this.stackedBlocks[this.focusIndex + 1].getY() + 443, 2, -1, 20001);
                ++this.coins;
                this.challenge.restore(this.livesLeft, this.score, this.coins, this.wind, this.scoreBase, this.totalOffset, this.dropDeltas);
            } else if (this.mode == 2) {
                this.effects.add(this.stackedBlocks[this.focusIndex + 1].getX(), this.stackedBlocks[this.focusIndex + 1].getY() + 443, 2, -1, 10012);
                this.timeRemaining += 12000;
            }
        }

        this.visibleStart = Math.max(0, this.floorCount - 5);
        this.topBlockIndex = Math.min(4, this.floorCount - 1);
        if (change < 0) {
            this.scoreBase -= this.dropDeltas[this.visibleStart % 20];
        }

        this.stability = 0;

        for(i = this.visibleStart; i < this.floorCount; ++i) {
            this.stability += Math.abs(this.dropDeltas[i % 20]);
        }

        // Stability is the visible offsets' sum divided by 5, scaled by floorCount/20 and capped
        // at 100. For example, a sum of 500 with 10 floors gives 100, then 10 * 100 / 20 = 50.
        this.stability /= 5;
        this.stability = Math.min(this.floorCount * this.stability / 20, 100);
        // With a = floorCount/2 + |totalOffset|/20, maxSway is min(a, floorCount*a/6). For 10
        // floors and an offset of 200, a = 15 and the result is 15; for 3 floors, a = 11 but the
        // result is 5.
        this.maxSway = Math.min(this.floorCount / 2 + Math.abs(this.totalOffset) / 20, this.floorCount * (this.floorCount / 2 + Math.abs(this.totalOffset) / 20) / 6);
        this.camera.configure(this.mode, this.difficulty, this.floorCount, this.goalFloors);
        // The camera rises one floor height per floor added. At one floor or none it returns to
        // the starting height, and during phases 1 and 4 it is left in place.
        if (this.phase != 1 && this.phase != 4) {
            this.changeTick = this.ticks;
            if (this.floorCount > 1) {
                this.targetCameraY += change * 887;
            } else {
                this.targetCameraY = (GameUtil.getScreenHeight() << 8) / 15 + 443 + baseOffset / 2;
            }
        }

        this.updateCompletion();
    }

    /**
     * Recomputes each visible floor's type, angle and position from the ring buffers, starting at
     * scoreBase + cameraDrift. Each floor is placed 802 + lift above the one before. x accumulates
     * each floor's delta plus the horizontal push from its tilt and wobble, so lean propagates
     * upward.
     */
    private void layoutStack() {
        int slot = 0;
        int x = this.scoreBase + this.cameraDrift;
        int first = Math.max(0, this.floorCount - 5);
        int y = first * 887 + this.background.getGroundY();
        int lean = 0;
        for(int floor = first; floor < this.floorCount; ++floor) {
            int delta = this.dropDeltas[floor % 20];
            this.stackedBlocks[slot].setType(this.dropTypes[floor % 20]);
            this.stackedBlocks[slot].setShotFrame(this.dropKinds[floor % 20]);
            int sum;
            // All contributions push lean against the wind's sign; floors offset against that sign
            // count fully, the others at half. Lean is halved at each floor, so lower floors fade
            // out. With no wind it stays 0.
            if (this.wind > 0) {
                if (delta < 0) {
                    sum = lean + this.stability * delta * this.wind;
                } else {
                    sum = lean + -(this.stability * delta * this.wind) / 2;
                }
            } else if (delta > 0) {
                sum = lean - this.stability * delta * this.wind;
            } else {
                sum = lean + this.stability * delta * this.wind / 2;
            }

            lean = sum / 2;
            int tilt = lean / 30500;
            int wobble = 0;
            // the newest floor wobbles for a short while after landing
            if (floor == this.floorCount - 1 && floor != this.goalFloors - 1) {
                int since = this.ticks - this.lastDropTick;
                if (since < 100) {
                    wobble = delta / 36 + since * delta / 3600;
                } else if (since < 500) {
                    wobble = delta / 36 + (400 - (since - 100)) * delta / 14400;
                    this.lastPeak = wobble;
                } else if (since < 800) {
                    wobble = this.lastPeak - this.lastPeak * (since - 500) / 300;
                }
            }

            // Each unit of shift moves the floor 11 units sideways and 3 units vertically, upward
            // or downward depending on the wind's sign.
            int angle = (wobble << 8) + tilt;
            int shift = angle >> 8;
            int lift;
            if (this.wind > 0) {
                lift = shift * 300 / 100;
            } else {
                lift = -shift * 300 / 100;
            }

            this.stackedBlocks[slot].setAngle(angle);
            if (this.bonusTimer > 0) {
                this.stackedBlocks[slot].setAngle(0);
            }

            x += delta + shift * 1100 / 100;
            this.stackedBlocks[slot].setState(9);
            // Floors at or above the scoreboard's highlight floor are highlighted while the combo
            // timer is not negative.
            this.stackedBlocks[slot].setHighlighted(this.scoreboard.comboTimer >= 0 && floor >= this.scoreboard.highlightFrom);
            this.stackedBlocks[slot].setX(x);
            this.stackedBlocks[slot].setY(y + lift + 802);
            y = this.stackedBlocks[slot].getY();
            ++slot;
        }
    }

    /**
     * With count set, knocks up to 4 floors off the top into active slots 1 to 4 and charges one
     * life. With count -1, sheds floors that overhang the floor below too far, with staggered
     * falls, and charges a life unless the crane block carries a shot.
     */
    private void applyBoost(int direction, int count) {
        if (count != -1) {
            int top = this.topBlockIndex;
            if (count > 4) {
                count = 4;
            }

            // Each removed floor is copied into a tumbling active block before changeStack(-1)
            // discards it; top tracks the next floor down. With direction 1, the first knocked
            // floor gets velocity (280, 170) and the fourth (370, 80).
            for(int i = 0; i < count; ++i) {
                // The last floor is never knocked off; reaching it charges the life and stops.
                if (this.floorCount == 1) {
                    this.changeState(1);
                    return;
                }

                Tower falling = this.activeBlocks[i + 1];
                falling.setTargetAngleDegrees(-direction * 45);
                falling.setVelocity(direction * 400 - (4 - i) * 30, 50 + (4 - i) * 30);
                falling.setState(5);
                Tower source = this.stackedBlocks[top];
                falling.setPosition(source.getX(), source.getY());
                falling.setType(source.getType());
                falling.setStartY(source.getStartY());
                falling.setAngle(source.getAngle());
                this.blockDelays[i + 1] = 0;
                this.changeStack(-1);
                --top;
            }

            if (!this.blockLost) {
                this.changeState(1);
            }

        } else {
            int firstGap = 1;
            int top = Math.min(4, this.floorCount - 1);
            int gap;

            // floors shifted too far from the one below fall off, the allowed gap doubling per floor
            for(int limit = 50; top > 0 && Math.abs(gap = this.stackedBlocks[top].getX() - this.stackedBlocks[top - 1].getX()) > limit; limit <<= 1, --top) {
                int side = gap / Math.abs(gap);
                Tower falling = this.activeBlocks[firstGap];
                falling.setAngleDegrees(-side * 45);
                falling.setVelocity(side * 400, 50);
                // These floors wait in state 7 and are removed by update after their stepOffsets
                // delay, not here.
                falling.setState(7);
                falling.setType(this.stackedBlocks[top].getType());
                this.blockDelays[firstGap] = stepOffsets[firstGap];
                if (this.difficulty != 2 && this.mode != 2) {
                    for(int i = 0; i < 50; ++i) {
                        if (this.particles[i].getState() == 0) {
                            this.particles[i].spawnDebris(0, this.stackedBlocks[top].getY());
                            break;
                        }
                    }
                }

                ++firstGap;
            }

            if (this.activeBlocks[0].getShotFrame() == -1) {
                this.changeState(1);
            }

        }
    }

    /**
     * Applies a score change. Positive amounts gain floorCount/10 extra, and negative ones lose
     * that much more, with the score floored at 0. For example, at 25 floors, +14 adds 16 and -3
     * subtracts 5. Phase 1 applies the amount as is. Particles spawn only for floor >= 0, and
     * difficulty 2 ignores scoring entirely.
     */
    private void spawnPopups(int baseCost, int floor, boolean forPlayer) {
        if (this.difficulty == 2) {
            return;
        }

        Scoreboard board = this.scoreboard;
        if (board.comboTimer > 0) {
            board.comboScore += baseCost;
        }

        if (this.phase == 1) {
            this.score += baseCost;
        } else if (baseCost > 0) {
            this.score += this.floorCount / 10 + baseCost;
        } else {
            this.score -= this.floorCount / 10 - baseCost;
            if (this.score < 0) {
                this.score = 0;
            }
        }

        if (this.mode == 1) {
            if (this.floorCount < 50) {
                Analytics.getInstance().logEvent(5, this.score);
            }

            if (this.floorCount < 100) {
                Analytics.getInstance().logEvent(6, this.score);
            }

            Analytics.getInstance().logEvent(4, this.score);
        }

        if (floor >= 0) {
            this.spawnPopupsAt(baseCost, floor, forPlayer);
        }

        this.updateCompletion();
    }

    private void spawnPopupsAt(int baseCost, int floor, boolean forPlayer) {
        // At most two particles, and none for zero or negative amounts or in the timed mode.
        int count = Math.min(baseCost, 2);

        for(int i = 0; i < count; ++i) {
            if (this.mode == 2) {
                break;
            }

            int startTower = 4;
            if (forPlayer) {
                --startTower;
            }

            for(int i1 = 0; i1 < 50; ++i1) {
                if (this.particles[i1].getState() == 0) {
                    // Each particle starts at the stack slot just below the scored floor, but no
                    // higher than slot 4, or slot 3 when forPlayer is set.
                    this.particles[i1].spawn(floor, 0, this.stackedBlocks[Math.min(startTower, floor - 1)].getY());
                    break;
                }
            }
        }

    }

    /**
     * Counts down the shake and sweeps cameraY toward its target. The sweep covers the last 887
     * units linearly over 500 ticks from changeTick, so half of it (443) remains at tick 250; a
     * changeTick of -1 starts the sweep now.
     */
    private void moveCamera(int dt) {
        this.delayTicks -= dt;
        if (this.cameraY < this.targetCameraY) {
            if (this.changeTick == -1) {
                this.changeTick = this.ticks;
            }

            this.cameraY = Math.min(this.targetCameraY, this.targetCameraY + (this.ticks - this.changeTick - 500) * 887 / 500);
            if (this.phase != 1 && this.phase != 4) {
                this.camera.setTopY(this.cameraY + baseOffset);
            }
        } else if (this.cameraY > this.targetCameraY) {
            if (this.changeTick == -1) {
                this.changeTick = this.ticks;
            }

            this.cameraY = Math.max(this.targetCameraY, this.targetCameraY - (this.ticks - this.changeTick - 500) * 887 / 500);
            if (this.phase != 1 && this.phase != 4) {
                this.camera.setTopY(this.cameraY);
            }
        }

    }

    /**
     * A drop assist needs a coin, at least one floor, no reached floor-before-goal when a goal
     * exists, and a hanging crane block without a shot.
     */
    public final boolean canDropBlock() {
        return this.coins > 0 && this.floorCount != 0 && (this.goalFloors <= 0 || this.floorCount < this.goalFloors - 1) && !this.activeBlocks[0].hasShot() && this.activeBlocks[0].getState() == 1;
    }

    public final void tryDrop() {
        if (this.canDropBlock()) {
            Game.playMusic(0);
            ++this.streak;
            // Marks the crane block with shot frame 24; on landing this starts the 7000-tick bonus
            // timer and the beam effect.
            this.activeBlocks[0].setShotFrame(24);
            --this.coins;
            Analytics.getInstance().logEvent(2);
        }

    }

    public final int getCoins() {
        return this.coins;
    }

    /**
     * Charges a life with a 900-tick shake, except in modes 5 and 2 or when the crane block
     * carries a shot. In phase 1, losing the last life finishes the round.
     */
    private void changeState(int event) {
        if (this.mode != 5 && this.mode != 2) {
            if (this.activeBlocks[0].getShotFrame() != -1) {
                return;
            }

            this.delayTicks = 900;
            if (this.mode != 2) {
                --this.livesLeft;
            }

            if (this.phase == 1 && this.livesLeft <= 0) {
                this.finish(true);
                this.pendingState = 0;
            }

        }
    }

    /**
     * Adds one perfect floor (delta 0) on top of an existing stack. In mode 0, reaching the goal
     * this way sets the score to six per goal floor and ends the game.
     */
    public final void addBonusScore(int var1) {
        if (this.floorCount != 0) {
            for(int i = 0; i < 1; ++i) {
                this.dropDeltas[this.floorCount % 20] = 0;
                this.changeStack(1);
            }

            if (this.mode == 0 && this.floorCount >= Config.floorGoals[this.difficulty]) {
                this.score = Config.floorGoals[this.difficulty] * 6;
                this.endGame();
            }

        }
    }

    public final void startBonusTimer() {
        this.bonusTimer = 7000;
    }

    /**
     * Persists the round's results. Mode 1 saves the challenge's last checkpoint snapshot rather
     * than the live state. Mode 2 overwrites the ghost record only when this run built more
     * floors.
     */
    public final void finish(boolean finished) {
        GameProgression p = GameProgression.getInstance();
        if (this.mode == 1) {
            p.saveCheckpoint(this.challenge.savedDeltas, this.challenge.savedWind, this.challenge.goalIndex, this.challenge.savedTotalOffset, this.challenge.savedScoreBase);
            p.setValue(10, this.challenge.savedLives);
            p.setValue(11, this.challenge.savedScore);
            p.setValue(12, this.challenge.savedCoins);
        } else if (this.mode == 2) {
            SpriteData sdt = this.replay;
            if (sdt.bestCount < sdt.currentCount) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);

                try {
                    for(int i = 0; i < sdt.currentCount; ++i) {
                        // Writes 2 bytes per floor, matching the length/2 count used when the
                        // record is loaded.
                        dos.writeShort(sdt.currentTimes[i]);
                    }
                } catch (IOException ignored) {
                }

                byte[] data = baos.toByteArray();
                GameUtil.saveBytes("GHST", data);
            }
        }

        if (finished && this.mode == 0) {
            savedCoins = this.coins;
        }

        GameState.levelEnded = true;
    }

    private void updateCompletion() {
        if (this.isGoalReached()) {
            this.pendingState = 0;
        }

    }

    /**
     * Only mode 5 has goals: a floor target in level field 2 and a score target in field 3; a
     * value of 0 or less disables that target.
     */
    private boolean isGoalReached() {
        if (this.mode == 5) {
            int h = this.getLevelParam(2);
            if (h > 0 && this.floorCount >= h) {
                return true;
            }

            h = this.getLevelParam(3);
            if (h > 0 && this.score >= h) {
                return true;
            }
        }

        return false;
    }

    public final int getLevelParam(int field) {
        return this.mode == 5 ? Config.levels[this.levelIndex][field] : -1;
    }

    public final int getFloorCount() {
        return this.floorCount;
    }

    public final int getScore() {
        return this.score;
    }

    /**
     * Mode 0 reports the score, or the scoreboard bonus at difficulty 2. Mode 5 reads field 8 of
     * the level table when the goal is met and field 9 otherwise, indexed by the selected map's
     * level state.
     */
    public final int getCurrentValue() {
        if (this.mode == 0) {
            return this.difficulty == 2 ? this.scoreboard.bonusValue : this.score;
        } else if (this.mode == 5) {
            int h = this.isGoalReached() ? 8 : 9;
            return Config.levels[GameState.getLevelState(Config.selectedMap)][h];
        } else {
            return -1;
        }
    }

    public final int getBonus() {
        return this.mode != 0 || this.difficulty != 2 ? -1 : this.bonus;
    }

    public final int getChallengeId() {
        // challenge is non-null whenever the mode is 1, because startLevel creates it there.
        return this.mode == 1 ? this.challenge.goalIndex : -1;
    }

    public final int getMode() {
        return this.mode;
    }

    public final int getDifficulty() {
        return this.difficulty;
    }

    public final int getLivesLeft() {
        return this.livesLeft;
    }

    public final int getTimeLeft() {
        return this.timeRemaining;
    }

    /**
     * Only -1 (timer expiry) and 24 (the drop-assist shot) change the visible floors' beam; other
     * frames do nothing.
     */
    private void applyPowerUp(int frame) {
        if (frame == -1 || frame == 24) {
            int i;
            for(i = 0; i < Math.min(this.floorCount, 5); ++i) {
                this.stackedBlocks[i].startBeam(frame);
            }

        }
    }

    /**
     * Drops every pool and the static Tower sprites, so this instance cannot render or update
     * afterwards. System.gc only asks the runtime to collect.
     */
    public final void dispose() {
        Tower.sprites = null;
        this.background.release();
        this.background = null;
        this.camera = null;

        int i;
        for(i = 0; i < 50; ++i) {
            this.particles[i] = null;
        }

        this.particles = null;

        for(i = 0; i < 5; ++i) {
            this.activeBlocks[i] = null;
        }

        this.activeBlocks = null;

        for(i = 0; i < 5; ++i) {
            this.stackedBlocks[i] = null;
        }

        this.stackedBlocks = null;
        this.dropSnapshots = null;
        this.scoreboard = null;
        this.effects = null;
        this.replay = null;
        System.gc();
    }

    /**
     * Adds directly to the score, without the per-floor bonus, combo scoring or the goal check
     * done in spawnPopups.
     */
    public final void addScoreBonus(int amount) {
        this.score += amount;
    }

}
