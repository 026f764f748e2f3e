/*
 * Holds one tower block's position, angle, state and sprites, and turns a group, position and
 * progress into a row of towerTable. chooseType picks the row and hands it to setType, which
 * selects the body sprite and clears the roof; advance then steps roof and beam animations and
 * timers by elapsed milliseconds, and draw renders body, highlight frame, beam and roof. The
 * sprite array is static and filled by the first constructor call. setType must run before draw or
 * advance, since roofFrame starts at 0 and sprite starts null.
 */
import javax.microedition.lcdui.Graphics;

public final class Tower {
    private int type;               // selected tower index
    private int x;                  // tower X
    private int y;                  // tower Y
    private int velocityX;
    private int velocityY;
    private int angle;              // tower angle
    private int targetAngle;        // tower angle to be set
    private int startY;
    private int timer;              // tower timer

    private int state;              // tower state
    private BitmapFont sprite;
    private BitmapFont roofSprite;  // roof sprite
    private boolean active;

    /*
    * Parent type (compared with the current faction when loading sprites)
    * Attack kind
    * tower type cost index
    */
    public static final int[][] towerTable = new int[][]{
            // 0   1   2  3  4
            { 0, -1,  0, 1,  3  },
            { 0,  1,  0, 1,  5  },
            { 0,  3,  1, 5,  20 },
            { 0,  2,  1, 5,  10 },
            { 0,  0,  0, 1,  3  },
            { 0,  0,  2, 1,  3  },
            { 1, -1,  0, 1,  3  },
            { 1,  1,  0, 1,  5  },
            { 1,  3,  1, 5,  20 },
            { 1,  2,  1, 5,  10 },
            { 1,  0,  0, 1,  3  },
            { 1,  0,  2, 1,  3  },
            { 3, -1,  0, 1,  3  },
            { 3,  1,  0, 1,  5  },
            { 3,  3,  1, 5,  20 },
            { 3,  2,  1, 5,  10 },
            { 3,  0,  0, 1,  3  },
            { 3,  0,  2, 1,  3  },
            { 2, -1,  0, 0,  0  },
            { 2,  1,  0, 0,  0  },
            { 2,  3,  8, 5,  20 },
            { 2,  2,  7, 5,  5  },
            { 2,  0,  0, 0,  0  },
            { 2,  0,  2, 0,  0  },
    };
    /**
     * Each row lists three towerTable rows of one group with attack kinds -1, 1 and 0; the third
     * row is group 2 and the fourth group 3.
     */
    public static final int[][] towerGroups = new int[][]{         // tower table indices per group
            {0, 1, 4}, {6, 7, 10}, {18, 19, 22},
            {12, 13, 16}
        };

    /**
     * Entries 0 to 23 pair with towerTable rows; entries 24 to 27 have no row and are the roof
     * frames advance cycles through setShotFrame.
     */
    private static final int[] spriteIds = new int[]{             //sprite values
            65580, 65590, 65604, 65605, 65677, 65678,
            65652, 65654, 65647, 65651, 65639, 65688,
            65644, 65650, 65641, 65643, 65640, 65679,
            65642, 65653, 65649, 65646, 65645, 65680,
            65732, 65736, 65738, 65737
    };
    public static BitmapFont[] sprites;    // tower sprites

    /**
     * One entry, indexed by animNum - 24 in startBeam, so animNum 24 selects it.
     */
    private static final int[] beamSpriteIds = new int[] {
        65793
    };            // beam sprite ids
    private static final int[] beamAnimOffsets = new int[] {
        -1
    };                 // beam animation offsets
    private int beamIndex;
    private int beamTime;             // beam animation counter
    /**
     * Index into sprites for the roof overlay, or -1 for none.
     */
    private int roofFrame;
    private int roofFrameDiff;
    private BitmapFont beamSprite;

    /**
     * Loads only on first construction: index 0, indices 24 and up, and rows whose group equals
     * the faction at that moment; other entries stay null for every tower.
     */
    Tower() {
        if (sprites == null) {
            sprites = new BitmapFont[spriteIds.length];

            for(int i = 0 ; i < spriteIds.length; i++) {
                if ((i == 0) || (i >= 24) || (towerTable[i][0] == Game.getFaction())) {
                    sprites[i] = SpriteFactory.load(spriteIds[i]);      // insert tower sprites
                }
            }
        }

        setState(0);

        // draw and the type queries index towerTable with type, so they need setType first.
        type = -1;
        beamIndex = -1;
    }

    public final void draw(Graphics graphics, int cx, int baseY, int areaX, int cameraY, Camera camera) {
        if (state == 0 || state == 4) {
            return;
        }

        // 256 world units become 15 px, e.g. x - areaX = 512 gives 30 px right of cx; y is
        // subtracted from baseY because screen y grows downward.
        int wpX = cx + (15 * (x - areaX) >> 8);
        int wpY = baseY - (15 * (y - cameraY) >> 8);

        // Only attack kinds -1 and 2 pick one of seven directions from angle (degrees shifted left
        // by 8): angle 0 gives 3, 1500 gives 1, -400 gives 4, -3000 gives 6.
        if (towerTable[type][1] == -1 || towerTable[type][1] == 2) {
            int direction = 3;
            if (angle > 364) {
                if (angle >= 1274) {
                    if (angle >= 2184) {
                        direction = 0;
                    } else {
                        direction = 1;
                    }
                } else {
                    direction = 2;
                }
            } else if (angle <= -1274) {
                if (angle <= -2184) {
                    direction = 6;
                } else {
                    direction = 5;
                }
            } else if (angle <= -364) {
                direction = 4;
            }
            sprite.setDirection(direction);
            if (roofSprite != null) {
                roofSprite.setDirection(direction);
            }
        }

        graphics.setColor(0, 255, 0);
        {   // draw rotating tower
            // In states 1, 3 and 6 the tower is drawn at the camera position, shifted by the
            // camera sprite's frame-0 offsetY (the rope) rotated by angle: at angle 0 it hangs
            // straight down. The vertical part goes back to world units with (dY << 8) / 15,
            // e.g. 15 px becomes 256.
            if((state == 1) || (state == 6) || (state == 3)) {
                int dY = -camera.sprite.getFrame(0).offsetY * MathUtil.cosine(angle >> 8) >> 10;
                int worldY = camera.posY - (dY << 8) / 15;
                wpX   = cx + (15 * (camera.posX - areaX) >> 8);
                wpY   = baseY - (15 * (worldY - cameraY) >> 8);
                wpX  += -camera.sprite.getFrame(0).offsetY * MathUtil.sine(angle >> 8) >> 10;
            }
        }
        sprite.draw(graphics, wpX, wpY);
        if (active) {
            // a floor of the combo: framed in green
            Frame frame = sprite.getFrame(0);
            // drawRect spans width + 1 by height + 1 pixels, hence the -1 so the green outline
            // matches the frame.
            graphics.drawRect(wpX + frame.offsetX, wpY + frame.offsetY, frame.width - 1, frame.height - 1);
        }
        // Beam and roof share the body's anchor and are drawn after it, so they appear on top.
        if (beamIndex >= 0) {
            beamSprite.draw(graphics, wpX, wpY);
        }
        if (roofFrame != -1) {
            roofSprite.draw(graphics, wpX, wpY);
        }
    }

    /**
     * Always returns -1; state 0 returns before the timer moves.
     */
    public final int advance(int tMS) {
        if (state == 0) return -1;
        timer += tMS;
        // roof frame processing
        if (state == 1 && hasShot() && timer > 500) {
            // Cycles 24 to 27 and back to 24; a frame below 24 just increments.
            int frame = roofFrame >= 27 ? 24 : roofFrame + 1;
            // Group 2 skips 27: from 26 it goes to 27, then 28, which wraps to 24.
            if ((towerTable[type][0] == 2) && (frame == 27)) {
                if (++frame >= 27) frame = 24;
            }
            setShotFrame(frame);
        }

        // roof sprite update
        if (hasShot()) {
            roofSprite.update(tMS);
        }

        // beam animation
        if (beamIndex >= 0) {
            beamTime += tMS;
            beamSprite.setTime(beamTime);
            if(beamTime >= beamSprite.getDuration()){
                beamIndex = -1;
            }
        }
        this.roofFrameDiff += tMS;
        // A negative total, e.g. from a negative tMS, is reset to 0.
        if(this.roofFrameDiff < 0) this.roofFrameDiff = 0;

        return -1;
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }
    public final void setX(int dX) { x = dX; }

    public final void setY(int dY) { y = dY; }
    public final int getY() { return y; }

    public final int getX() { return x; }

    public final void setVelocity(int velocityX, int velocityY) {
        this.velocityX = velocityX;
        this.velocityY = velocityY;
    }
    public final int getVelocityX() { return velocityX; }

    public final int getVelocityY() { return velocityY; }

    public final void setStartY(int startY) { this.startY = startY; }

    public final int getStartY() { return startY; }

    /**
     * Degrees are stored shifted left by 8, e.g. 90 becomes 23040.
     */
    public final void setAngleDegrees(int i) { angle = i << 8; }

    public final void setAngle(int angle) { this.angle = angle; }

    public final int getAngle() { return angle; }

    public final void setTargetAngleDegrees(int i) { targetAngle = i << 8; }

    public final int getTargetAngle() { return targetAngle; }

    public final void setState(int i) {
        state = i;
        timer = 0;
    }

    public final int getState() { return state; }

    /**
     * Returns frame 0 whatever i is.
     */
    public final Frame getFrameImage(int i) { return sprite.getFrame(0); }

    public final int getFrameCount() { return sprite.getFrameCount(); }

    public final void setType(int type) {
        setShotFrame(-1);
        if (type != this.type) {    // to reset the animation
            sprite = sprites[ type ];
            BitmapFont.setRestartPending(true);
        }

        this.type = type;
        timer = 0;
    }

    public final int getType() { return type; }

    public final boolean isAreaType() {
        return ( towerTable[type][1] == 1 || towerTable[type][1] == 3);
    }

    public final boolean isBasicType() {
        return ( towerTable[type][1] == 0);
    }

    /**
     * Maps kind 1 to 1, kind 3 to 2, and -1, 0 and 2 to 0.
     */
    public final int getAttackKind() {
        return ( towerTable[type][1] == 1 ) ? 1 : (towerTable[type][1] == 3) ? 2 : 0;
    }

    public final int getSpecialType() {
        return ( towerTable[type][2] );
    }

    /**
     * True when any kind-3 row of the group has its progression flag set for the selected map.
     */
    private static boolean isTypeUnlocked(int group) {
        for (int i = 0; i < towerTable.length; i++) {
            if (towerTable[i][0] == group && towerTable[i][1] == 3) {
                if (GameProgression.getInstance().hasFlag(Config.selectedMap, i)) {
                    return true;
                }
            }
        }

        return false;
    }
    /**
     * Sets the roof sprite.
     *
     * @param frame  index into the tower sprite table, or -1 for none
     */
    public final void setShotFrame(int frame) {
        // -1 clears the overlay but keeps roofSprite; a repeated frame neither reloads nor resets
        // timer.
        if ((frame != -1) && (roofFrame != frame)) {  // to reset the animation
            roofFrame = frame;
            timer = 0;
            roofSprite  = sprites[frame];
            BitmapFont.setRestartPending(true);
        } else {
            roofFrame = frame;
        }
    }

    public final int getShotFrame() { return roofFrame; }

    public final boolean hasShot() { return (roofFrame != -1); }

    public final void setHighlighted(boolean b) {
        // roofFrameDiff restarts only when the tower was not highlighted before this call.
        if (active == false) {
            roofFrameDiff = 0;
        }
        active = b;
    }


    // Beam effect
    public final void stopBeam() {
        beamIndex = -1;
    }

    public final void startBeam(int animNum) {
        beamTime = 0;
        if (animNum == -1) {
            beamIndex = -1;
        }else{ 

            beamIndex = animNum - 24;
            this.beamSprite = SpriteFactory.load(beamSpriteIds[beamIndex]);
            this.beamSprite.play(0, beamAnimOffsets[beamIndex], true);
        }
    }

    /**
     * Chooses the type of tower for a block
     *
     * @param mode            game mode; 0 accepts only unlocked blocks
     * @param towerGroupIndex tower group (first column of the tower table)
     * @param position        position of a block in a group
     * @param score           score checked against the boss level for groups other than 2
     * @param bonus           bonus checked against the boss level for group 2
     */
    public final void chooseType(int mode, int towerGroupIndex, int position, int score, int bonus) {
        // Attack kind wanted: 0 for the first block, 1 or 3 for the last block in mode 0, else -1
        // so only default and every-fifth-position rows match.
        int towerType = -1;
        if (position == 0) {
            towerType = 0;
        } else if (mode == 0 && position == (Config.blockCounts[towerGroupIndex] - 1)) {
            towerType = 1;
            if (towerGroupIndex == 2) {
                // Group 2 tests bonus and other groups test score against the group's boss level;
                // both also need an unlocked kind-3 row.
                if (bonus >= Config.bossLevels[2] && isTypeUnlocked(towerGroupIndex)) {
                    towerType = 3;
                }
            } else {
                if (score >= Config.bossLevels[towerGroupIndex] && isTypeUnlocked(towerGroupIndex)) {
                    towerType = 3;
                }
            }
        }

        int i,
            towerTypeIndex = -1;

        GameProgression gp = GameProgression.getInstance();

        for (i = 0; i < towerTable.length; i++) {
            if (towerTable[i][0] != towerGroupIndex) continue;

            // A row of the group qualifies as a default row, a row of towerType's kind, or a
            // kind-2 row when position is a positive multiple of 5; mode 0 also needs its
            // progression flag.
            boolean cond=false;
            cond |= towerTable[i][1] == -1;
            cond |= towerTable[i][1] == towerType;
            cond |= towerTable[i][1] == 2 && (position) > 0 && (position) % 5 == 0;
            if(cond){
                cond = mode != 0 || gp.hasFlag(Config.selectedMap, i);
            }

            if (cond) {
                towerTypeIndex = i;
                // Outside mode 0 the first qualifying non-default row wins, e.g. mode 1, group 0
                // gives row 4 at position 0 and row 3 at position 10; in mode 0 the last
                // qualifying row wins.
                if ((mode != 0)) {
                    if (towerTable[i][1] != -1) {
                        break;
                    }
                }
            }
        }

        setType(towerTypeIndex);
    }
}
