/**
 * Keeps past board states as rows of 16 slots and searches for a computer shot on the live board.
 * The worker thread fills rows only while PoolGame.state is SHOT.
 */
public class PathSearch implements Runnable {
    public short[] kinds;
    public int[] positionsX;
    public int[] positionsY;
    public int rowCount = 0;
    public int bestIndex;
    public PoolGame game;
    private Thread worker = null;
    public volatile boolean pending;
    public static int shotKind;
    public static long lastX = 0L;
    public static long lastY = 0L;
    public static long lenA = 0L;
    public static long lenB = 0L;

    /**
     * Each row is 16 entries, so the arrays have room for size * 24 rows; fillNextRows adds rows
     * without a bound check, so a long simulation can run past the end.
     */
    public PathSearch(PoolGame game, int size) {
        pending = true;
        bestIndex = -1;
        rowCount = 0;
        kinds = new short[size * 384];
        positionsX = new int[size * 384];
        positionsY = new int[size * 384];
        this.game = game;
    }

    /**
     * Synchronized so two callers cannot both see worker as null and start two threads; a new
     * thread can start only after run has cleared worker.
     */
    public synchronized void startWorker() {
        if (worker == null) {
            worker = new Thread(this);
            worker.start();
        }
    }

    public void run() {
        // Row 0 is left for loadRows, so simulated rows begin at index 1.
        rowCount = 1;

        // Thread.yield keeps this loop from starving other threads while nothing is pending.
        while (PoolGame.state == PoolGame.SHOT) {
            if (pending && !game.paused) {
                fillNextRows();
            }

            Thread.yield();
        }

        // Clearing worker lets startWorker launch a fresh thread the next time state becomes SHOT.
        synchronized (this) {
            worker = null;
        }
    }


    /**
     * Always writes into row 0. If limit is zero only the first slot (off 0) is copied; otherwise
     * all 16 slots are copied.
     */
    public void loadRows(int limit) {
        int base = 0;
        int n = -1;
        // The condition is true for every step when limit is nonzero, and only for off 0 when
        // limit is zero.
        for (int off = 0; off < 256 && (limit != 0 || off == 0); off += 16) {
            n++;
            kinds[base + n] = (short) PoolGame.objects[off | 0];
            positionsX[base + n] = PoolGame.objects[off | 1];
            positionsY[base + n] = PoolGame.objects[off | 2];
        }
    }

    /**
     * Steps the simulation and snapshots all 16 object slots after each step until the returned
     * times add up to at least 5. Then pending is cleared so run does not call this again until a
     * caller sets it.
     */
    public void fillNextRows() {
        // If simulate returns 0 or a negative number, elapsed never reaches 5 and the loop ends
        // only when state leaves SHOT.
        for (int elapsed = 0; elapsed < 5; elapsed += game.simulate()) {
            // One row is 16 entries, one for each slot of 16 values in PoolGame.objects, so row r
            // starts at 16 * r.
            int base = 16 * rowCount;
            int n = -1;

            for (int off = 0; off < 256; off += 16) {
                n++;
                kinds[base + n] = (short) PoolGame.objects[off | 0];
                positionsX[base + n] = PoolGame.objects[off | 1];
                positionsY[base + n] = PoolGame.objects[off | 2];
            }

            ++rowCount;

            // Stop as soon as the game leaves state SHOT so the snapshot taken then is the last row.
            if (PoolGame.state != PoolGame.SHOT) {
                break;
            }
        }

        pending = false;
    }

    /**
     * First tries a restricted search that checks blocking balls and the angle band, then falls
     * back to a full search that accepts any angle. Below level 2 the restricted search runs no
     * loops and returns false, so only the full search counts.
     */
    public void searchMove(int level) {
        if (!search(false, level)) {
            search(true, level);
        }

    }



    /*
     * ============================================================
     * search(boolean fullSearch, int level)
     *
     * Description:
     *   Searches for a shot by evaluating each target ball against
     *   every pocket, mirrored pockets and mirrored cue-ball positions,
     *   with geometric path checks.
     *
     * Parameters:
     *   fullSearch – if true, accept any angle and stop at the first
     *                playable shot
     *   level      – below 2 only a full search runs; higher levels
     *                widen the accepted angle and allow helper-ball shots
     *
     * Returns:
     *   true if a shot was found; the aim is stored in PoolGame.aimX/aimY
     *   and the target ball in bestIndex
     * ============================================================
     */

    public boolean search(boolean fullSearch, int level) {
        // Starts at 0, so the first accepted shot needs a negative score; lower scores win later.
        long bestAngleScore = 0L;

        /*
         * Best shot record used while scanning:
         *   bestMirror – cue-ball mirror of the best shot
         *   bestPass – pocket mirror pass of the best shot
         */
        boolean shotFound = false;
        // The mirror index of the best shot; nonzero means it was played off a cushion.
        int bestMirror = 0;
        int bestPass = 0;

        // Stays -1 when no shot is found.
        bestIndex = -1;

        /*
         * Kind of the shot found; stays 128 when there is none.
         */
        shotKind = 128;

        /*
         * Upper bound for the accepted angle score.
         * The value increases with the level.
         */
        long maxAngleThreshold = -32 + level * 2;

        /*
         * Main search loop:
         * pass 0 uses the real pockets, passes 1-4 mirror them
         * across a cushion. Later passes only run while no shot is found.
         */
        for (int pass = 0; pass <= 4 && (pass == 0 || !shotFound)
                && (fullSearch || level >= 2); ++pass) {

            /*
             * Iterate through all balls on the table.
             * Balls are stored sequentially in blocks of 16 values.
             */
            for (int ballIndex = 16; ballIndex < 256; ballIndex += 16) {

                /*
                 * Skip slots not marked active.
                 */
                if (PoolGame.objects[ballIndex + 0] != 1) {
                    // Only slots whose first value is 1 are live balls.
                    continue;
                }

                /*
                 * Balls of group 1 are only targeted when
                 * the current player's group is 1.
                 */
                if (PoolGame.objects[ballIndex + 5] == 1
                        && game.playerTypes[game.currentPlayer] != 1) {
                    continue;
                }

                /*
                 * Only target balls of the current player's group,
                 * or any ball if no group is assigned yet.
                 */
                if (PoolGame.objects[ballIndex + 5] != game.playerTypes[game.currentPlayer]
                        && game.playerTypes[game.currentPlayer] != 0) {
                    continue;
                }

                /*
                 * Iterate over the six pocket coordinates stored
                 * in pocketPositions[12].
                 *
                 * Each pocket occupies two sequential array slots:
                 * X = pocketPositions[2*i]
                 * Y = pocketPositions[2*i + 1]
                 */
                for (int pocketIndex = 0; pocketIndex < 6; ++pocketIndex) {
                    /*
                     * Whether the current pocket takes part in this pass.
                     */
                    boolean pocketValid = true;

                    // Pockets are pairs of values, so pocket i reads entries 2i and 2i+1.
                    long pocketX = PoolGame.pocketPositions[pocketIndex + pocketIndex];
                    long pocketY = PoolGame.pocketPositions[pocketIndex + pocketIndex + 1];

                    /*
                     * Mirror the pocket across a cushion according to the
                     * current pass. Each pass only uses some of the pockets.
                     */
                    switch (pass) {
                        case 1:
                            if (pocketIndex != 2 && pocketIndex != 3) {
                                pocketValid = false;
                                break;
                            }
                            pocketX = PoolGame.pocketPositions[pocketIndex + pocketIndex];
                            // Mirrors y about 608 (1216 - y), so pass 1 takes pockets 2 and 3
                            // across that line.
                            pocketY = 1216 - PoolGame.pocketPositions[pocketIndex + pocketIndex + 1];
                            break;
                        case 2:
                            if (pocketIndex != 0 && pocketIndex != 2 && pocketIndex != 4) {
                                pocketValid = false;
                                break;
                            }
                            // Mirrors x about 14272.
                            pocketX = 28544 - PoolGame.pocketPositions[pocketIndex + pocketIndex];
                            pocketY = PoolGame.pocketPositions[pocketIndex + pocketIndex + 1];
                            break;
                        case 3:
                            if (pocketIndex != 0 && pocketIndex != 1) {
                                pocketValid = false;
                                break;
                            }
                            pocketX = PoolGame.pocketPositions[pocketIndex + pocketIndex];
                            // Mirrors y about 24128.
                            pocketY = 48256 - PoolGame.pocketPositions[pocketIndex + pocketIndex + 1];
                            break;
                        case 4:
                            if (pocketIndex != 1 && pocketIndex != 3 && pocketIndex != 5) {
                                pocketValid = false;
                                break;
                            }
                            // Mirrors x about 608.
                            pocketX = 1216 - PoolGame.pocketPositions[pocketIndex + pocketIndex];
                            pocketY = PoolGame.pocketPositions[pocketIndex + pocketIndex + 1];
                            break;
                        default:
                            break;
                    }

                    if (!pocketValid) {
                        continue;
                    }

                    /*
                     * Vector from the target ball to the pocket.
                     */
                    long dx = pocketX - PoolGame.objects[ballIndex + 1];
                    long dy = pocketY - PoolGame.objects[ballIndex + 2];

                    // dist is 0 only if the ball sits exactly on the pocket point, which would
                    // make the next divide throw ArithmeticException.
                    long dist = PoolGame.isqrtLong(dx * dx + dy * dy);

                    /*
                     * Convert the direction vector into a normalized
                     * 7-bit fixed-point unit vector.
                     *
                     * ux = (dx / dist) * 128
                     * uy = (dy / dist) * 128
                     */
                    long ux = dx * 128 / dist;
                    long uy = dy * 128 / dist;

                    /*
                     * Offset of 1408 units along that direction.
                     */
                    long offsetX = ux * PoolGame.BALL >> 7;
                    long offsetY = uy * PoolGame.BALL >> 7;

                    // Ball-to-pocket vector shortened by one offset; it is the reference direction
                    // for cosAngle.
                    long contactX = dx - offsetX;
                    long contactY = dy - offsetY;

                    /*
                     * Ghost ball: the point behind the target ball,
                     * opposite the pocket, where the cue ball must arrive.
                     */
                    long ghostBallX = PoolGame.objects[ballIndex + 1] - offsetX;
                    long ghostBallY = PoolGame.objects[ballIndex + 2] - offsetY;

                    /*
                     * Evaluate the cue ball position and its mirrors.
                     * Mirrored positions are only tried on the first pass.
                     */
                    for (int mirror = 0; mirror <= 4
                            && (!shotFound || mirror <= 0 || bestMirror != 0)
                            && (fullSearch || level >= 2)
                            && (pass <= 0 || mirror <= 0); ++mirror) {

                        long candidateX = PoolGame.objects[1];
                        long candidateY = PoolGame.objects[2];

                        /*
                         * Mirror the cue ball position across a cushion.
                         */
                        switch (mirror) {
                            case 1:
                                candidateY = 1216L - candidateY;
                                break;
                            case 2:
                                // Mirrors x about 14272; the mirror axes are the same as for the
                                // pockets and in isPathClear.
                                candidateX = PoolGame.MAX_X + (PoolGame.MAX_X - candidateX);
                                break;
                            case 3:
                                candidateY = PoolGame.MAX_Y + (PoolGame.MAX_Y - candidateY);
                                break;
                            case 4:
                                candidateX = 1216L - candidateX;
                                break;
                            default:
                                break;
                        }

                        /*
                         * Angle score between the way from the ghost ball
                         * to the cue ball and the way to the pocket.
                         */
                        long angleScore = cosAngle(candidateX - ghostBallX, candidateY - ghostBallY, contactX, contactY);

                        /*
                         * Reject angles outside the accepted range
                         * unless this is a full search.
                         */
                        if ((angleScore <= -128L || angleScore >= maxAngleThreshold) && !fullSearch) {
                            continue;
                        }

                        // Save the vector lengths now; the later path checks do not call cosAngle,
                        // but the helper branch below does.
                        int ballTravel = (int) lenB;
                        int cueTravel = (int) lenA;

                        /*
                         * Accept the candidate if it scores better than the
                         * best so far, or if it is a direct shot replacing a
                         * mirrored one.
                         */
                        if ((angleScore < bestAngleScore || pass == 0 && mirror == 0
                                && (bestMirror > 0 || bestPass > 0))
                                && (!shotFound || bestPass != 0 || bestMirror != 0
                                || pass <= 0 && mirror <= 0)) {

                            /*
                             * Ghost ball position seen from the mirrored table.
                             */
                            long mirroredGhostX = ghostBallX;
                            long mirroredGhostY = ghostBallY;

                            switch (mirror) {
                                case 1:
                                    mirroredGhostY = 1216L - ghostBallY;
                                    break;
                                case 2:
                                    mirroredGhostX = PoolGame.MAX_X + (PoolGame.MAX_X - ghostBallX);
                                    break;
                                case 3:
                                    mirroredGhostY = PoolGame.MAX_Y + (PoolGame.MAX_Y - ghostBallY);
                                    break;
                                case 4:
                                    mirroredGhostX = 1216L - ghostBallX;
                                    break;
                                default:
                                    break;
                            }

                            /*
                             * The target ball must reach the pocket.
                             */
                            if (!fullSearch && !isPathClear(ballIndex, 0, pocketX, pocketY, pass)) {
                                // break, not continue: if the target ball cannot reach this
                                // pocket, no other mirror of the cue ball is tried for it.
                                break;
                            }

                            /*
                             * Mirrors 2 and 4 also need a safe spot.
                             */
                            if (mirror != 2 && mirror != 4 || isSafeSpot((int) mirroredGhostX, (int) mirroredGhostY)) {

                                /*
                                 * Verify the path between the cue ball
                                 * and the ghost ball is clear.
                                 */
                                if (isPathClear(0, ballIndex, mirroredGhostX, mirroredGhostY, mirror)) {

                                    // The aim is stored relative to the cue ball at slot 0.
                                    PoolGame.aimX = (int) mirroredGhostX - PoolGame.objects[1];
                                    PoolGame.aimY = (int) mirroredGhostY - PoolGame.objects[2];
                                    bestAngleScore = angleScore;
                                    shotFound = true;

                                    // Slot offset divided by 16 gives the ball number.
                                    bestIndex = ballIndex >> 4;
                                    bestMirror = mirror;
                                    bestPass = pass;

                                    // The shot kind is the pass plus the mirror, so 0 means
                                    // direct. Different pairs can give the same value.
                                    shotKind = pass + mirror;

                                    /*
                                     * Shot power from the lengths of the two
                                     * vectors measured above.
                                     */
                                    PoolGame.cue.setPower(cueTravel + ballTravel >> 7);

                                    if (PoolGame.cue.power < 50) {
                                        PoolGame.cue.power += 10;
                                    }
                                    // Scores from -32 up are wider cuts, so they get extra power.
                                    if (bestAngleScore >= -32L) {
                                        PoolGame.cue.power += 10;
                                    }
                                    // Cap again because the two +10 bonuses can exceed setPower's
                                    // bound.
                                    if (PoolGame.cue.power > 200) {
                                        PoolGame.cue.power = 200;
                                    }
                                    if (fullSearch) {
                                        return shotFound;
                                    }
                                } else if (!shotFound && level >= 2) {
                                    /*
                                     * Fallback: no direct path exists, so try to
                                     * play another ball of the player's group
                                     * onto the target ball.
                                     */
                                    for (int otherBallIndex = 16; otherBallIndex < 256; otherBallIndex += 16) {
                                        // The helper must be a different live ball that is allowed
                                        // by the same group rule as the target.
                                        if (otherBallIndex != ballIndex
                                                && PoolGame.objects[otherBallIndex + 0] == 1
                                                && (PoolGame.objects[otherBallIndex + 5] == game.playerTypes[game.currentPlayer]
                                                || game.playerTypes[game.currentPlayer] == 0)) {

                                            long helperAngleScore = cosAngle(PoolGame.objects[otherBallIndex + 1] - ghostBallX,
                                                    PoolGame.objects[otherBallIndex + 2] - ghostBallY,
                                                    contactX,
                                                    contactY);

                                            if ((helperAngleScore <= -128L || helperAngleScore >= maxAngleThreshold) && !fullSearch) {
                                                continue;
                                            }

                                            // projectPoint writes lastX/lastY, so it must run
                                            // before those are read; the || stops it from running
                                            // when the first check fails.
                                            if (!isPathClear(otherBallIndex, ballIndex, ghostBallX, ghostBallY, mirror)
                                                    || !projectPoint(otherBallIndex, 0, (int) ghostBallX, (int) ghostBallY)) {
                                                continue;
                                            }

                                            /*
                                             * projectPoint() updates lastX/lastY.
                                             */
                                            long projectedCueTargetX = lastX;
                                            long projectedCueTargetY = lastY;
                                            if (!isPathClear(0, otherBallIndex, projectedCueTargetX, projectedCueTargetY, mirror)) {
                                                continue;
                                            }

                                            PoolGame.aimX = (int) projectedCueTargetX - PoolGame.objects[1];
                                            PoolGame.aimY = (int) projectedCueTargetY - PoolGame.objects[2];

                                            bestIndex = ballIndex >> 4;

                                            // One more than a plain shot of the same pass and
                                            // mirror, marking a helper-ball shot.
                                            shotKind = pass + mirror + 1;

                                            // Uses the lengths saved before the helper loop,
                                            // because the cosAngle call above has since
                                            // overwritten lenA and lenB.
                                            PoolGame.cue.setPower(cueTravel + ballTravel >> 7);

                                            if (PoolGame.cue.power < 50) {
                                                PoolGame.cue.power += 10;
                                            }
                                            if (helperAngleScore >= -32L) {
                                                PoolGame.cue.power += 10;
                                            }
                                            if (PoolGame.cue.power > 200) {
                                                PoolGame.cue.power = 200;
                                            }
                                            return true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return shotFound;
    }

    /**
     * Tests the cue-to-point segment at the lines x = 608 and x = 14272. bisect returns 0 when the
     * segment does not cross, and 0 falls outside the rejected range.
     */
    public static boolean isSafeSpot(int x, int y) {
        int d1 = bisect(PoolGame.MIN_X, PoolGame.objects[1], PoolGame.objects[2], x, y);
        if (d1 >= 11648 && d1 <= 13696) {
            return false;
        }
        int d2 = bisect(PoolGame.MAX_X, PoolGame.objects[1], PoolGame.objects[2], x, y);
        if (d2 >= 11648 && d2 <= 13696) {
            return false;
        }
        return true;
    }

    /*
     * ============================================================
     * projectPoint(int idx1, int idx2, long x, long y)
     *
     * Description:
     * Computes the ghost ball position behind ball idx1 for a shot
     * toward (x, y), stores it in lastX/lastY and tests the angle
     * score of ball idx2 against that shot line.
     *
     * Parameters:
     *   idx1 – index of the ball to be struck
     *   idx2 – index of the ball checked against the line
     *   x, y – point the struck ball should travel to
     *
     * Returns:
     *   true if the angle score lies inside the accepted band
     * ============================================================
     */
    public static boolean projectPoint(int idx1, int idx2, long x, long y) {

        /*
         * Direction vector from ball → target point
         */
        long dx = x - PoolGame.objects[idx1 + 1];
        long dy = y - PoolGame.objects[idx1 + 2];

        /*
         * Distance (used for normalization)
         */
        long dist = PoolGame.isqrtLong(dx * dx + dy * dy);

        /*
         * Normalize vector into fixed-point unit direction
         * (scaled by 128)
         */
        long ux = (dx * 128) / dist;
        long uy = (dy * 128) / dist;

        /*
         * Offset of 1408 units along that direction
         */
        long ox = (ux * PoolGame.BALL) >> 7;
        long oy = (uy * PoolGame.BALL) >> 7;

        long bx = dx - ox;
        long by = dy - oy;

        /*
         * Ghost ball position behind the struck ball
         */
        lastX = PoolGame.objects[idx1 + 1] - ox;
        lastY = PoolGame.objects[idx1 + 2] - oy;

        long angleScore = cosAngle(
                PoolGame.objects[idx2 + 1] - lastX,
                PoolGame.objects[idx2 + 2] - lastY,
                bx,
                by);

        // The band of the restricted search at its lowest threshold, -32.
        return angleScore > -128L && angleScore < -32L;
    }

    /*
     * ============================================================
     * isPathClear(...)
     *
     * Description:
     * Checks whether a straight path from ball idx1 to (x, y) is clear.
     *
     * The function evaluates two phases:
     *   FIRST PHASE  – checks the balls on the table
     *   SECOND PHASE – checks the balls mirrored across the cushion
     *                  given by mirror
     *
     * Parameters:
     *   idx1  – index of the ball that moves
     *   idx2  – index of the ball it aims at
     *   x, y  – endpoint coordinates of the path
     *   mirror – mirror identifier (0–4)
     *
     * Returns:
     *   true  → path is clear
     *   false → path passes too close to another ball
     * ============================================================
     */
    public boolean isPathClear(int idx1, int idx2, long x, long y, int mirror) {

        /*
         * Distance below which a ball blocks the path
         */
        long minDist = PoolGame.BALL;

        /*
         * =======================
         * FIRST PHASE (direct)
         * =======================
         */
        for (int i = 16; i < 256; i += 16) {

            if (PoolGame.objects[i + 0] != 1) {
                continue;
            }

            /*
             * Distance between the path segment and ball center
             */
            long dist = lineDistance(
                    PoolGame.objects[idx1 + 1],
                    PoolGame.objects[idx1 + 2],
                    x, y,
                    PoolGame.objects[i + 1],
                    PoolGame.objects[i + 2],
                    true);

            if (dist < minDist) {

                /*
                 * Blocked by any other ball; the two balls of the shot
                 * only block at a nonzero distance of at most 1300.
                 */
                if ((idx1 != i && idx2 != i) || (dist != 0L && dist <= 1300L)) {
                    return false;
                }
            }
        }

        /*
         * No mirror → finished
         */
        if (mirror == 0) {
            return true;
        }

        /*
         * =======================
         * SECOND PHASE (mirrored)
         * =======================
         */
        for (int i = 16; i < 256; i += 16) {

            if (PoolGame.objects[i + 0] != 1) {
                continue;
            }

            /*
             * Never test against the balls of the shot
             */
            if (idx1 == i || idx2 == i) {
                continue;
            }

            /*
             * Transform real ball position into its mirrored
             * equivalent depending on mirror.
             */
            long mirroredX = PoolGame.objects[i + 1];
            long mirroredY = PoolGame.objects[i + 2];

            switch (mirror) {

                case 1:
                    mirroredY = 1216L - mirroredY;
                    break;

                case 2:
                    mirroredX = PoolGame.MAX_X + (PoolGame.MAX_X - mirroredX);
                    break;

                case 3:
                    mirroredY = PoolGame.MAX_Y + (PoolGame.MAX_Y - mirroredY);
                    break;

                case 4:
                    mirroredX = 1216L - mirroredX;
                    break;

                default:
                    break;
            }

            /*
             * Distance between the path segment and mirrored ball
             */
            long dist = lineDistance(
                    PoolGame.objects[idx1 + 1],
                    PoolGame.objects[idx1 + 2],
                    x, y,
                    mirroredX, mirroredY,
                    true);

            if (dist < minDist) {

                // Balls of the shot were skipped above, so here any mirrored ball nearer than 1408
                // blocks.
                if ((idx1 != i && idx2 != i) || (dist != 0L && dist <= 1300L)) {
                    return false;
                }
            }
        }

        /*
         * Path survived both phases → clear shot
         */
        return true;
    }


    /*
     * ============================================================
     * cosAngle(long x1, long y1, long x2, long y2)
     *
     * Description:
     * Calculates a fixed-point cosine similarity between two vectors.
     *
     * Returns a normalized dot-product:
     *
     *      cos(θ) = (A · B) / (|A| * |B|)
     *
     * The result is scaled to ~[-128, +128] range. The lengths
     * are kept in lenA and lenB.
     *
     * Parameters:
     *   x1, y1 – first vector
     *   x2, y2 – second vector
     *
     * Interpretation:
     *   +128  → same direction
     *   -128  → opposite direction
     *   ~0    → perpendicular
     * ============================================================
     */
    public static long cosAngle(long x1, long y1, long x2, long y2) {

        /*
         * Magnitude of first vector
         */
        lenA = PoolGame.isqrtLong(x1 * x1 + y1 * y1);

        /*
         * Magnitude of second vector
         */
        lenB = PoolGame.isqrtLong(x2 * x2 + y2 * y2);

        /*
         * Dot product (A · B)
         */
        long dot = x1 * x2 + y1 * y2;

        /*
         * Normalize and scale:
         *   (dot * 128) / (lenA * lenB)
         */
        return dot / ((lenA * lenB) >> 7);
    }

    /*
     * ============================================================
     * dotProduct(long x1, long y1, long x2, long y2, long x3, long y3)
     *
     * Description:
     * Calculates the dot product of two vectors defined by three points.
     *
     * Vector A = (x2 - x1, y2 - y1)
     * Vector B = (x3 - x2, y3 - y2)
     *
     * Used by lineDistance() for the segment end tests.
     * ============================================================
     */
    public static long dotProduct(long x1, long y1, long x2, long y2, long x3, long y3) {

        // A positive value means C lies past B when seen from A.
        return (x2 - x1) * (x3 - x2) + (y2 - y1) * (y3 - y2);
    }

    /*
     * ============================================================
     * crossProduct(long x1, long y1, long x2, long y2, long x3, long y3)
     *
     * Description:
     * Calculates the 2D cross product (z component) between two vectors.
     *
     * Divided by |AB| this gives the signed distance from point C
     * to line AB.
     *
     * Vector A = (x2 - x1, y2 - y1)
     * Vector B = (x3 - x1, y3 - y1)
     * ============================================================
     */
    public static long crossProduct(long x1, long y1, long x2, long y2, long x3, long y3) {

        return (x2 - x1) * (y3 - y1) - (y2 - y1) * (x3 - x1);
    }

    /*
     * ============================================================
     * distance(long x1, long y1, long x2, long y2)
     *
     * Description:
     * Returns Euclidean distance between two points,
     * using the integer square root.
     * ============================================================
     */
    public static long distance(long x1, long y1, long x2, long y2) {

        long dx = x1 - x2;
        long dy = y1 - y2;

        return PoolGame.isqrtLong(dx * dx + dy * dy);
    }

    /*
     * ============================================================
     * lineDistance(x1,y1,x2,y2,x3,y3,inSegment)
     *
     * Description:
     * Computes the distance from point C (x3,y3) to the line
     * (or line segment) defined by A(x1,y1) → B(x2,y2).
     *
     * Parameters:
     *   inSegment = true  → respects line segment bounds
     *   inSegment = false → pure infinite line distance
     *
     * Returns:
     *   absolute distance |signed distance|
     * ============================================================
     */
    public static long lineDistance(long x1, long y1, long x2, long y2,
                                    long x3, long y3, boolean inSegment) {

        if (inSegment) {

            /*
             * If C lies beyond B → distance = |CB|
             */
            if (dotProduct(x1, y1, x2, y2, x3, y3) > 0L) {
                return distance(x2, y2, x3, y3);
            }

            /*
             * If C lies beyond A → distance = |CA|
             */
            if (dotProduct(x2, y2, x1, y1, x3, y3) > 0L) {
                return distance(x1, y1, x3, y3);
            }
        }

        /*
         * Normal line distance formula:
         *
         * dist = |cross(A,B,C)| / |AB|
         */
        long signedDist =
                crossProduct(x1, y1, x2, y2, x3, y3) /
                        distance(x1, y1, x2, y2);

        /*
         * Return positive distance
         */
        return signedDist < 0L ? -signedDist : signedDist;
    }

    /*
     * Returns the y at which the segment from (fromX, fromY) to (toX, toY)
     * crosses the vertical line x = lineX, found by repeated halving;
     * 0 otherwise.
     */
    private static int bisect(int lineX, int fromX, int fromY, int toX, int toY) {
        // Only when the endpoints lie on opposite sides of lineX. An endpoint exactly on the line
        // gives 0.
        if (toX < lineX) {
            if (fromX >= lineX) {
                int high = fromX - lineX;
                int low = toX - lineX;
                int highY = fromY;
                int lowY = toY;
                if (high != 0 && low != 0) {
                    while (true) {
                        // Halve both the offset from the line and the y together until the offset
                        // reaches 0, then return that y.
                        int midY = highY + lowY >> 1;
                        int mid = high + low >> 1;
                        if (mid == 0) {
                            return midY;
                        }
                        if (mid > 0) {
                            high = mid;
                            highY = midY;
                            continue;
                        }
                        low = mid;
                        lowY = midY;
                    }
                }
            }
        } else if (fromX < lineX) {
            int high = toX - lineX;
            int low = fromX - lineX;
            int highY = toY;
            int lowY = fromY;
            if (high != 0 && low != 0) {
                while (true) {
                    int midY = highY + lowY >> 1;
                    int mid = high + low >> 1;
                    if (mid == 0) {
                        return midY;
                    }
                    if (mid > 0) {
                        high = mid;
                        highY = midY;
                        continue;
                    }
                    low = mid;
                    lowY = midY;
                }
            }
        }
        return 0;
    }

}
