/*
 * Holds one map unit's stats, position and movement state for a Strategy2 game. load reads the
 * unit from a byte stream and places it in game.unitGrid; then update runs each tick and, while a
 * path is active, moveStep turns the unit, moves it along screen-space segments, spends action
 * points and finally attacks a target at the path's end. For computer-driven turns, useActions
 * tries the primary and then the secondary action record, which pick a goal and go through
 * game.findPath and setPath to start such a move. Speeds and turn rates scale with
 * game.frameScale.
 */
import java.io.InputStream;
import java.util.Vector;

public class Unit {

    private Strategy2 game;

    /**
     * Grid cell of the unit, and also where it is stored in game.unitGrid (row tileY, column
     * tileX).
     */
    public int tileX;

    public int tileY;

    public int maxActionPoints;

    /**
     * setPath looks for a target on side ^ 1, treating that as the opposing side.
     */
    public int side;

    /**
     * Value 4 switches moveStep to attackFrames and to progress that depends on the current sprite
     * frame.
     */
    public int mode;

    /**
     * Value 0 pays for the route up front and leaves tileX, tileY, the grid and the pixel offsets
     * unchanged while moving; value 1 re-registers the unit in the grid after each step and
     * computes offsets.
     */
    public int moveType;

    public int objective;

    /**
     * Spent by each step, set to zero by an attack, and restored to maxActionPoints by load and
     * reset.
     */
    public int actionPoints;

    /**
     * Smallest usable cost in the unit's moveCostTable row, set by load; stays 100000 when no
     * entry qualifies.
     */
    public int minMoveCost;

    public int attackMin;

    public int attackMax;

    public int defenseMin;

    public int defenseMax;

    public int health;

    public int maxHealth;

    /**
     * Row of game.moveCostTable scanned by load.
     */
    public int terrainMap;

    /**
     * Row of game.terrainBonusTable read by getTerrainBonus.
     */
    public int terrainType;

    public int imageId;

    /**
     * One of six directions, 0 to 5, and the base index of the sprite frame.
     */
    public int facing;

    /**
     * Added to facing to choose walking frames, one per tick in turn; facing 2 shows frames 8, 14,
     * 20.
     */
    public int walkFrames[] = new int[]{
        6, 12, 18
    };

    /**
     * Same for mode 4, starting at the bare facing frame: facing 2 shows 2, 8, 14, 20.
     */
    public int attackFrames[] = new int[]{
        0, 6, 12, 18
    };

    public int walkFrameIndex = 0;

    public int attackFrameIndex = 0;

    /**
     * Six-entry rule: entry 0 selects the case in executeAction, entry 1 the scaling in
     * scaleByActionPoints, and entries 2 to 5 are that case's arguments.
     */
    public int[] primaryActions;

    public int[] secondaryActions;

    /**
     * Capped at 3 by load and turned into stepX and stepY.
     */
    public int rotation;

    public int moveDistance;

    public int pixelX;

    public int pixelY;

    /**
     * Pixel offset along the current segment, set only for moveType 1 and reset to 0 whenever a
     * segment ends.
     */
    public int offsetX;

    public int offsetY;

    /**
     * Constant pixel shift derived from rotation and moveDistance and added in render.
     */
    public int stepX;

    public int stepY;

    public int spriteId;

    /**
     * Flat x,y pairs of the route; pathIndex is the index of the next x and moves by 2.
     */
    private int[] path;

    private int pathIndex;

    /**
     * Facing in 16.16 fixed point while turning; turnStep is added to it each tick.
     */
    private int fixedFacing;

    private int targetFacing;

    private int turnStep;

    private int nextX;

    private int nextY;

    /**
     * Pixel length of the current segment; segmentProgress is in 16.16 units, so the segment ends
     * when it reaches segmentLength << 16.
     */
    private int segmentLength;

    private int segmentProgress;

    /**
     * Screen-space vector from the current tile to nextX, nextY.
     */
    private int deltaX;

    private int deltaY;

    /**
     * Opposing unit that setPath found on the last path tile, or null; it is attacked instead of
     * stepped onto.
     */
    public Unit target;

    public boolean alive = true;

    /**
     * update calls moveStep only while this is true.
     */
    public boolean pathActive;

    public boolean wasHit;

    public boolean wasKilled;

    /**
     * True only while useActions runs its rules.
     */
    public boolean scanning;

    /**
     * Only stores the game reference; every other field keeps its default until load or the caller
     * sets it.
     */
    public Unit(Strategy2 logic) {
        game = logic;
    }

    /**
     * Per-tick entry: advances movement when a path is active, then recomputes the sprite
     * position.
     */
    public void update() {
        if (pathActive) {
            moveStep();
        }
        render();
    }

    public boolean load(InputStream in) {
        if (in == null) {
            return false;
        }
        try {
            // Fields come one byte each in this fixed order; InputStream.read returns -1 at end of
            // stream instead of throwing, so short data yields -1 values.
            imageId = in.read();
            side = in.read();
            mode = in.read();
            tileX = in.read();
            tileY = in.read();
            facing = in.read();
            targetFacing = facing;
            moveType = in.read();
            objective = in.read();
            maxActionPoints = in.read();
            attackMin = in.read();
            attackMax = in.read();
            defenseMin = in.read();
            defenseMax = in.read();
            health = in.read();
            maxHealth = health;
            terrainMap = in.read();
            terrainType = in.read();
            // Reads and discards one byte so the following fields line up.
            in.read();

            primaryActions = new int[6];
            primaryActions[0] = in.read();
            primaryActions[1] = in.read();
            primaryActions[2] = in.read();
            primaryActions[3] = in.read();
            primaryActions[4] = in.read();
            primaryActions[5] = in.read();

            secondaryActions = new int[6];
            secondaryActions[0] = in.read();
            secondaryActions[1] = in.read();
            secondaryActions[2] = in.read();
            secondaryActions[3] = in.read();
            secondaryActions[4] = in.read();
            secondaryActions[5] = in.read();

            rotation = in.read();
            // Values of 4 or more become 3; rotation then picks the step direction: 0 is +Y, 1 is
            // +X, 2 is -X, 3 is -Y.
            if (rotation >= 4) {
                rotation = 3;
            }
            moveDistance = in.read();
            switch (rotation % 4) {
                case 0: {
                    stepY = moveDistance;
                    stepX = 0;
                    break;
                }
                case 2: {
                    stepX = -moveDistance;
                    stepY = 0;
                    break;
                }
                case 3: {
                    stepY = -moveDistance;
                    stepX = 0;
                    break;
                }
                case 1: {
                    stepX = moveDistance;
                    stepY = 0;
                    break;
                }
            }
        } catch (Exception e) {
            return false;
        }
        // Registration happens only after every read succeeded; tileX and tileY must lie inside
        // the grid.
        game.unitGrid[tileY][tileX] = this;
        actionPoints = maxActionPoints;
        // Find the smallest non-zero move cost in this unit's cost row.
        // A sentinel of 100000 means "no valid cost found yet".
        int i = game.terrainCount;
        minMoveCost = 100000;
        // Example: a row of {0, 3, 130, 2} gives 2, since 0 is ignored and 130 has bit 7 set.
        while (--i >= 0) {
            byte cost = game.moveCostTable[terrainMap][i];
            // entries with bit 7 set are skipped
            if ((cost & 128) == 0) {
                int rangeVal = cost & 127;
                // A zero rangeVal should not overwrite a valid previous result
                if (rangeVal < minMoveCost && rangeVal != 0) {
                    minMoveCost = rangeVal;
                }
            }
        }
        return true;
    }

    public void render() {
        // toScreenCoords rewrites the array in place with screen coordinates.
        int[] adjusted = new int[]{tileX, tileY};
        game.toScreenCoords(adjusted);
        pixelX = offsetX + stepX + adjusted[0];
        pixelY = offsetY + stepY + adjusted[1];
        FrameSprite pic = game.getSprite(spriteId);
        // Centers the frame in the game's sprite cell, e.g. a 16-pixel frame in a 24-pixel cell
        // moves right by 4.
        pic.setPosition(pixelX + (game.spriteWidth - pic.frameWidth) / 2, pixelY + (game.spriteHeight - pic.frameHeight) / 2);
    }

    /**
     * coords holds count x,y pairs; nothing happens for a count of 0 or less.
     */
    public void setPath(int[] coords, int count) {
        if (count <= 0){
            return;
        }
        int i = count + count;
        target = game.findUnitAtSide(coords[i - 2], coords[i - 1], side ^ 1);
        // moveType 0 pays for the whole route up front and keeps only the final tile
        if (moveType == 0) {
            // Starts at the second-to-last pair and charges it and every earlier pair, leaving the
            // final one to moveStep; e.g. count 3 gives i = 2, then 0.
            for (i -= 4; i >= 0; i -= 2) {
                actionPoints -= game.getMoveCost(this, coords[i], coords[i + 1]);
            }
            path = new int[2];
            path[0] = coords[count + count - 2];
            path[1] = coords[count + count - 1];
        } else {
            // otherwise keep every waypoint for stepping
            path = new int[count + count];
            System.arraycopy(coords, 0, path, 0, path.length);
        }
        pathIndex = 0;
        // A next tile equal to the current one and a zero-length segment make the first moveStep
        // treat the segment as done and load the first waypoint at once.
        nextX = tileX;
        nextY = tileY;
        segmentLength = 0;
        segmentProgress = 0;
        pathActive = true;
    }

    private void moveStep() {
        // segmentLength << 16 is the progress needed, in the same 16.16 units as frameScale.
        if (segmentProgress >= segmentLength << 16) {
            // snap the unit onto the destination tile when a full grid step completes (moveType 1 only)
            if (moveType == 1) {
                game.unitGrid[tileY][tileX] = null;
                tileX = nextX;
                tileY = nextY;
                game.unitGrid[tileY][tileX] = this;
            }
            offsetY = offsetX = 0;
            if (pathIndex >= path.length) {
                // path exhausted: freeze on current frame and finish
                game.getSprite(spriteId).setFrame(facing);
                pathActive = false;
                if (moveType == 0 && target == null) {
                    game.spawnEffects(nextX, nextY, 20, 20, 4);
                }
                return;
            }
            nextX = path[pathIndex];
            nextY = path[pathIndex + 1];
            int[] segFrom = new int[]{tileX, tileY};
            game.toScreenCoords(segFrom);
            int[] segTo = new int[]{nextX, nextY};
            game.toScreenCoords(segTo);
            deltaX = segTo[0] - segFrom[0];
            deltaY = segTo[1] - segFrom[1];
            // Length comes from the squared screen distance via Strategy2.isqrt.
            segmentLength = Strategy2.isqrt(deltaX * deltaX + deltaY * deltaY);
            segmentProgress = 0;
            // Advanced before the cost test, so pathIndex < path.length there means more steps
            // follow.
            pathIndex += 2;
            // pay for the step unless it is the final step onto a target
            if (pathIndex < path.length || target == null) {
                actionPoints -= game.getMoveCost(this, nextX, nextY);
            }
            // choose one of six facings from the movement delta
            if (deltaX < 0) {
                // Example: deltaX -5 with deltaY -3 gives 5; with deltaY 0 it gives 4, because
                // only a negative deltaY counts as upward.
                if (deltaY < 0) {
                    targetFacing = 5;
                } else {
                    targetFacing = 4;
                }
            } else if (deltaX == 0) {
                if (deltaY < 0) {
                    targetFacing = 0;
                } else {
                    targetFacing = 3;
                }
            } else if (deltaX > 0) {
                if (deltaY < 0) {
                    targetFacing = 1;
                } else {
                    targetFacing = 2;
                }
            }
            // pick the shorter rotation direction to smoothly turn the sprite
            turnStep = 0;
            if (facing != targetFacing) {
                // Example: turning from 1 to 5 gives turnCW 4 and turnCCW 2, so the step is
                // negative; at frameScale 65536 it is 8192, one facing per 8 ticks. A tie of 3
                // turns clockwise.
                int turnCW = (6 + targetFacing - facing) % 6;
                int turnCCW = (6 + facing - targetFacing) % 6;
                turnStep = game.frameScale / 8;
                if (turnCCW < turnCW) {
                    turnStep = -turnStep;
                }
                fixedFacing = facing << 16;
            }
        }
        if (facing != targetFacing) {
            // still rotating: advance facing in place, do not move yet
            fixedFacing += turnStep;
            // The shift rounds negative values down and adding 6 before the modulo wraps -1 to 5.
            facing = (6 + (fixedFacing >> 16)) % 6;
            game.getSprite(spriteId).setFrame(facing);
        } else {
            // facing is correct: check if the unit should stop and attack its target
            if (pathIndex >= path.length && target != null) {
                attackUnit(target);
                game.getSprite(spriteId).setFrame(facing);
                pathActive = false;
                return;
            }
            if (mode == 4) {
                // only advance while the sprite frame is neither 0 nor 2
                if (game.getSprite(spriteId).getFrame() != 0 && game.getSprite(spriteId).getFrame() != 2) {
                    if (moveType == 1) {
                        offsetX = (segmentProgress / segmentLength * deltaX) + stepX + 32768 >> 16;
                        offsetY = (segmentProgress / segmentLength * deltaY) + stepY + 32768 >> 16;
                    }
                    // Progress grows by 1.5 times frameScale per tick: at 65536 a 48-pixel segment
                    // takes 32 ticks.
                    segmentProgress += game.frameScale;
                    segmentProgress += game.frameScale / 2;
                }
            } else {
                // advance segment progress each tick to produce smooth motion
                if (moveType == 1) {
                    offsetX = (segmentProgress / segmentLength * deltaX) + stepX + 32768 >> 16;
                    offsetY = (segmentProgress / segmentLength * deltaY) + stepY + 32768 >> 16;
                }
                segmentProgress += game.frameScale;
                segmentProgress += game.frameScale / 2;
            }
            // fastForward, which any key toggles during a move, jumps to the end of
            // the segment
            if (game.fastForward) {
                segmentProgress = segmentLength << 16;
            }
        }
        // Turning ticks keep the bare facing frame set above; animation frames advance only once
        // the turn is done.
        if (facing == targetFacing) {
            // select which sprite frame to render based on the current animation mode
            if (mode == 4) {
                game.getSprite(spriteId).setFrame(facing + attackFrames[attackFrameIndex]);
                attackFrameIndex++;
                if (attackFrameIndex >= attackFrames.length) {
                    attackFrameIndex = 0;
                }
            } else {
                game.getSprite(spriteId).setFrame(facing + walkFrames[walkFrameIndex]);
                walkFrameIndex++;
                if (walkFrameIndex >= walkFrames.length) {
                    walkFrameIndex = 0;
                }
            }
        }
        // The exits above that clear pathActive return early, so reaching here keeps the move
        // going.
        pathActive = true;
    }

    /**
     * Removal from the game goes through game.removeUnit; wasHit and wasKilled stay set until
     * reset.
     */
    public void die() {
        alive = false;
        wasHit = true;
        wasKilled = true;
        game.removeUnit(this);
    }

    /**
     * Terrain bonuses of 0 or less count as 1, so each terrain factor is at least 288, or 1.125.
     */
    public void attackUnit(Unit target) {
        int attackerBonus = getTerrainBonus();
        if (attackerBonus <= 0) {
            attackerBonus = 1;
        }
        int defenderBonus = target.getTerrainBonus();
        if (defenderBonus <= 0) {
            defenderBonus = 1;
        }
        int atkRoll = Strategy2.randomRange(attackMin, attackMax);
        int defRoll = Strategy2.randomRange(target.defenseMin, target.defenseMax);
        // damage = ((attackRoll * terrainBonus * actionPointBonus) >> 8) - defRoll * terrainBonus, rounded, >> 8
        int dmg = (atkRoll * ((attackerBonus << 8) / 8 + 256) * (((actionPoints << 8) / (2 * maxActionPoints) + 256)) >> 8) - defRoll * ((defenderBonus << 8) / 8 + 256) + 128 >> 8;
        // An attack spends all action points, after their factor has been used above.
        actionPoints = 0;
        if (dmg > 0) {
            // The number of hit effects is 8 times the share of remaining health removed, capped
            // at 8. Example: 5 damage on 20 health gives 2.
            int hitEffects = Math.min(8, ((dmg << 16) / target.health * 8) >> 16);
            game.showHitEffects(target, hitEffects);
            target.health -= dmg;
            target.wasHit = true;
        }
        if (target.health <= 0) {
            target.die();
        } else {
            // no counterattack when a moveType 0 attacker hits a moveType 1 defender and the two are not adjacent
            boolean defenderRetaliates = !(moveType == 0 && target.moveType == 1 && !game.isAdjacent(tileX, tileY, target.tileX, target.tileY));
            if (defenderRetaliates) {
                int counterAtk = Strategy2.randomRange(target.attackMin, target.attackMax);
                int counterDef = Strategy2.randomRange(defenseMin, defenseMax);
                // Uses the same terrain factors with roles swapped and no action point factor;
                // e.g. counterAtk 6 at factor 288 against counterDef 3 at factor 512 gives 1728 -
                // 1536 + 128 >> 8 = 1.
                int counterDmg = counterAtk * ((defenderBonus << 8) / 8 + 256) - counterDef * ((attackerBonus << 8) / 8 + 256) + 128 >> 8;
                if (counterDmg > 0) {
                    int hitEffects = Math.min(8, ((counterDmg << 16) / health * 8) >> 16);
                    game.showHitEffects(this, hitEffects);
                    health -= counterDmg;
                    wasHit = true;
                }
                if (health <= 0) {
                    die();
                }
            }
        }
    }

    public int getTerrainBonus() {
        // Reads the tile under the unit and looks up its bonus in the unit's terrainType row.
        byte terrainId = game.tileMap[tileY][tileX];
        return game.terrainBonusTable[terrainType][terrainId];
    }

    /**
     * Restores the per-turn budget and clears combat flags and the target.
     */
    public void reset() {
        actionPoints = maxActionPoints;
        wasHit = false;
        wasKilled = false;
        target = null;
    }

    public void useActions() {
        scanning = true;
        // The secondary rule runs only when the primary one did not act.
        if (!executeAction(primaryActions, true)) {
            executeAction(secondaryActions, false);
        }
        scanning = false;
    }

    private boolean executeAction(int[] action, boolean isPrimary) {
        // The scaled budget sets both the search box and the path cost limit.
        int scaledAP = scaleByActionPoints(action[1]);
        int[] bounds = new int[2];
        int[] bounds2 = new int[2];
        computeBounds(bounds, bounds2, scaledAP);
        boolean acted = false;
        switch (action[0]) {
            case 20: {//move toward the nearest opposing unit
                Unit target = null;
                // Primary rules search only inside the box from computeBounds; secondary rules
                // call searches that take no box.
                if (isPrimary) {
                    target = game.findNearestReachable(this, bounds, bounds2);
                } else {
                    target = game.findNearestOpponent(this);
                }
                if (target != null) {
                    acted = tryMoveTo(target.tileX, target.tileY, scaledAP, isPrimary);
                }
                break;
            }
            case 21: {//move toward the weakest opposing unit
                Unit weakest = null;
                if (isPrimary) {
                    weakest = game.findWeakestReachable(this, bounds, bounds2);
                } else {
                    weakest = game.findWeakestOpponent(this);
                }
                if (weakest != null) {
                    acted = tryMoveTo(weakest.tileX, weakest.tileY, scaledAP, isPrimary);
                }
                break;
            }
            case 22: {//move toward the strongest opposing unit
                Unit unit = null;
                if (isPrimary) {
                    unit = game.findStrongestReachable(this, bounds, bounds2);
                } else {
                    unit = game.findStrongestOpponent(this);
                }
                if (unit != null) {
                    acted = tryMoveTo(unit.tileX, unit.tileY, scaledAP, isPrimary);
                }
                break;
            }
            case 23: {//move toward specific unit id
                Unit unit = game.findUnitById(action[2]);
                if (unit != null) {
                    acted = tryMoveTo(unit.tileX, unit.tileY, scaledAP, isPrimary);
                }
                break;
            }
            case 40: {//move to grid coordinate
                // Already standing on the goal counts as not acting.
                if (tileX != action[2] || tileY != action[3]) {
                    acted = tryMoveTo(action[2], action[3], scaledAP, isPrimary);
                }
                break;
            }
            case 41: {//move into the area defined by two coordinate pairs
                int[] origin = new int[]{action[2], action[3]};
                int[] extent = new int[]{action[4], action[5]};
                acted = tryAttackArea(origin, extent, scaledAP, isPrimary);
                break;
            }
            case 42: {//move to a random tile (3 attempts)
                // The first enterable random tile is the only one tried, even if no path to it is
                // found.
                for (int attempt = 0; attempt < 3; attempt++) {
                    int randX = Strategy2.randomRange(0, game.mapWidth - 1);
                    int randY = Strategy2.randomRange(0, game.mapHeight - 1);
                    if (game.canEnter(this, randX, randY)) {
                        acted = tryMoveTo(randX, randY, scaledAP, isPrimary);
                        break;
                    }
                }
                break;
            }
            case 60: {//area around a target unit
                Unit tgt = game.findUnitById(action[2]);
                if (tgt != null) {
                    // Box reaches 2 tiles each way from the unit and is clamped to the map by
                    // tryAttackPath.
                    int[] p1 = new int[]{tgt.tileX - 2, tgt.tileY - 2};
                    int[] p2 = new int[]{tgt.tileX + 2, tgt.tileY + 2};
                    acted = tryAttackPath(p1, p2, scaledAP, isPrimary);
                }
                break;
            }
            case 61: {//5x5 box centered on a tile
                int[] p1 = new int[]{action[2] - 2, action[3] - 2};
                int[] p2 = new int[]{action[2] + 2, action[3] + 2};
                acted = tryAttackPath(p1, p2, scaledAP, isPrimary);
                break;
            }
            case 62: {//area between two explicit coordinate pairs
                acted = tryAttackPath(new int[]{action[2], action[3]}, new int[]{action[4], action[5]}, scaledAP, isPrimary);
                break;
            }
        }
        return acted;
    }

    /**
     * Off-map goals fail at once. game.findPath leaves pathStatus, pathCost and pathXY for the
     * checks and the setPath call below.
     */
    private boolean tryMoveTo(int x, int y, int range, boolean isPrimary) {
        if (x >= 0 && x < game.mapWidth && y >= 0 && y < game.mapHeight) {
            game.findPath(this, x, y);
            // Gives up unless the search found a path. Primary rules also give up when the path
            // cost exceeds the budget.
            if (game.pathStatus != Strategy2.PATH_SOLVED || isPrimary && game.pathCost > range) {
                return false;
            }
            // A solved path with a counted length of 0 still returns true, though setPath then
            // does nothing.
            int pathLen = game.countPathWithin(this, range);
            setPath(game.pathXY, pathLen);
            // The view follows moves drawn step by step or ending in an attack.
            if (pathLen > 0 && (moveType == 1 || target != null)) {
                int end = path.length;
                game.centerView(path[end - 2], path[end - 1]);
                game.updateViewport();
                game.moveCursorSprite();
            }
            return true;
        }
        return false;
    }

    private boolean tryAttackArea(int[] origin, int[] extent, int range, boolean isPrimary) {
        boolean moved = false;
        // A unit already inside the rectangle does not move, and the rule counts as not acting.
        if (!game.inRect(tileX, tileY, origin[0], origin[1], extent[0], extent[1])) {
            int[] intercept = new int[2];
            // findClosestCell writes a cell into intercept and returns -1 when none is found.
            if (game.findClosestCell(this, origin[0], origin[1], extent[0], extent[1], intercept) != -1) {
                moved = tryMoveTo(intercept[0], intercept[1], range, isPrimary);
            }
        }
        return moved;
    }

    private boolean tryAttackPath(int[] p1, int[] p2, int range, boolean isPrimary) {
        // Clamping keeps the rectangle on the map before opponents are collected.
        game.clampToMap(p1);
        game.clampToMap(p2);
        Vector candidates = new Vector();
        // With opponents inside, the nearest one is the goal; otherwise the unit moves into the
        // rectangle.
        if (game.collectOpponentsInRect(this, candidates, p1[0], p1[1], p2[0], p2[1])) {
            Unit best = game.findNearestUnit(this, candidates);
            if (best != null) {
                return tryMoveTo(best.tileX, best.tileY, range, isPrimary);
            }
            return false;
        }
        return tryAttackArea(p1, p2, range, isPrimary);
    }

    private int scaleByActionPoints(int scaleType) {
        int result = 0;
        // Examples with 7 action points: type 0 gives 4 (half, rounded), type 1 gives 5 (two
        // thirds, rounded), type 2 gives 7; any other type gives 0.
        switch (scaleType) {
            case 0:
                result = (actionPoints << 16) / 2 + 32768 >> 16;
                break;
            case 1:
                result = (actionPoints << 16) / 3 * 2 + 32768 >> 16;
                break;
            case 2:
                result = actionPoints;
                break;
            case 3:
                result = Strategy2.randomRange(0, actionPoints);
                break;
        }
        return result;
    }

    /**
     * The box half-size is range / minMoveCost rounded up. Example: range 7 and minMoveCost 3 give
     * 3.
     */
    public void computeBounds(int[] bounds1, int[] bounds2, int range) {
        int extent = 0;
        if (minMoveCost != 0) {
            extent = range / minMoveCost;
        }
        if (range % minMoveCost > 0) {
            extent++;
        }
        // Example: tile (5, 5) with extent 3 gives (2, 2) to (8, 8) before clamping.
        bounds1[0] = tileX - extent;
        bounds1[1] = tileY - extent;
        bounds2[0] = tileX + extent;
        bounds2[1] = tileY + extent;
        game.clampToMap(bounds1);
        game.clampToMap(bounds2);
    }

}
