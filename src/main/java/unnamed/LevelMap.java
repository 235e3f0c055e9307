/*
 * Loads level paths from the levels.mrg resource and answers collision queries against the current
 * path. The constructor reads the level index, which holds names and byte offsets for three
 * groups. selectLevel then reopens the file, skips to the chosen level's offset, fills a PathData
 * from the stream, and setPath precomputes a unit normal for each segment. updateSegmentsAt
 * narrows a static window of point indices around an x range, and computeCollision tests only the
 * segments in that window. Path data is kept at half scale, so inputs are shifted right by one and
 * outputs left by one.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import calrarel.CalraRel;

public class LevelMap {
    public static int bestTime;
    public static final int MODE_SINGLE = 1;
    public static final int MODE_DOUBLE = 2;
    public static int selectedLevel;
    public static final int MODE_DEFAULT = 1;
    /**
     * When true, computeCollision subtracts 65536 from the tested y before measuring distances.
     */
    public static boolean useFixedPoint = true;

    public static boolean clipEnabled = true;

    /**
     * Holds one unit normal per path segment, 16.16 per component. setPath grows this table but
     * never shrinks it, and it always has at least 100 rows.
     */
    private int[][] segmentNormals = (int[][]) null;
    public PathData currentPath = null;
    /**
     * Indexed by the group argument of computeCollision. These are compared with squared distances
     * in half-scale path units.
     */
    private int[] outerRadiusSq = new int[3];
    private int[] innerRadiusSq = new int[3];
    public int currentGroup = 0;
    public int currentLevel = -1;
    public String[][] levelNames = new String[3][];
    /**
     * For each group, the byte offset of each level's data inside levels.mrg. It is static, so all
     * instances share it, and staticSuperCleaningRoutine sets it to null.
     */
    private static int[][] levelData = new int[3][];
    public int playerX;
    public int playerY;
    public int maxX;
    private int normalCount = 0;
    /**
     * segIdxA and segIdxB bound the point window that computeCollision scans, and lastSegX and
     * lastSegY hold the x values at its ends. They are static, so every LevelMap shares one
     * window, and setPath resets it to 0.
     */
    private static int segIdxA = 0;
    private static int segIdxB = 0;
    private static int lastSegX = 0;
    private static int lastSegY = 0;
    public int resultX;
    public int resultY;

    public LevelMap() {
        // Squared outer and inner collision radii per size, in 16.16 fixed point
        for (int i = 0; i < 3; i++) {
            // Example: with MathUtil.bounds[i] = 65536, (65536 + 19660) >> 1 = 42598, and 42598 *
            // 42598 >> 16 = 27688. The inner value starts from 22938 and gives 8028. The >> 1
            // matches the halving applied to task coordinates.
            this.outerRadiusSq[i] = (int) ((((long) ((MathUtil.bounds[i] + 19660) >> 1)) *
                    ((long) ((MathUtil.bounds[i] + 19660) >> 1))) >> 16);
            this.innerRadiusSq[i] = (int) ((((long) ((MathUtil.bounds[i] - 19660) >> 1)) *
                    ((long) ((MathUtil.bounds[i] - 19660) >> 1))) >> 16);
        }

        // levelNames must be filled before resetLevel, because selectLevel reads its lengths. A
        // read error is ignored here.
        try {
            loadLevels();
        } catch (IOException e) {
        }
        // currentLevel starts at -1, so this selects level 0 of group 0.
        resetLevel();
    }

    /**
     * A relative path gets a leading slash so the lookup starts at the resource root, which is why
     * "levels.mrg" and "/levels.mrg" reach the same file.
     */
    public InputStream openResource(String path) {
        InputStream resourceAsStream;
        if (path.charAt(0) == '/') {
            resourceAsStream = CalraRel.getResourceAsStream(getClass(), path, "f");
        } else {
            resourceAsStream = CalraRel.getResourceAsStream(getClass(),
                    new StringBuffer().append("/").append(path).toString(), "f");
        }
        return resourceAsStream;
    }

    /**
     * Reads the index. For each of three groups it reads a count, then for each level an int
     * offset and a zero-terminated name of at most 40 bytes, with underscores turned into spaces.
     * If no zero byte appears within 40 bytes, that name stays null and reading continues after
     * those 40 bytes.
     */
    private void loadLevels() throws IOException {
        InputStream input = openResource("levels.mrg");
        DataInputStream dataStream = new DataInputStream(input);
        try {
        byte[] nameBuffer = new byte[40];
        int[] counts = new int[3];
        for (int i = 0; i < 3; i++) {
            counts[i] = dataStream.readInt();
            levelData[i] = new int[counts[i]];
            levelNames[i] = new String[counts[i]];
            for (int j = 0; j < counts[i]; j++) {
                int value = dataStream.readInt();
                levelData[i][j] = value;
                for (int k = 0; k < 40; k++) {
                    nameBuffer[k] = dataStream.readByte();
                    if (nameBuffer[k] == 0) {
                        this.levelNames[i][j] = new String(nameBuffer, 0, k).replace('_', ' ');
                        break;
                    }
                }
            }
        }
        } finally {
            // Closing the DataInputStream also closes the resource stream beneath it.
            dataStream.close();
        }
    }

    public String getLevelName(int group, int index) {
        if (group < this.levelNames.length && index < this.levelNames[group].length) {
            return this.levelNames[group][index];
        }
        return "---";
    }

    public void resetLevel() {
        // Moves to the next level of the current group; selectLevel wraps past the last level back
        // to 0.
        selectLevel(currentGroup, currentLevel + 1);
    }

    /**
     * Returns the level actually chosen. Example: with five levels in the group, level 5 becomes
     * 0. loadLevelData takes 1-based numbers, hence the + 1 on both arguments.
     */
    public int selectLevel(int group, int level) {
        this.currentGroup = group;
        this.currentLevel = level;
        if (this.currentLevel >= this.levelNames[this.currentGroup].length) {
            this.currentLevel = 0;
        }
        loadLevelData(this.currentGroup + 1, this.currentLevel + 1);
        return this.currentLevel;
    }

    private void loadLevelData(int group, int level) {
        // A fresh stream is opened on each call because the stored offset counts from the start of
        // the file.
        InputStream input = openResource("/levels.mrg");
        DataInputStream dataStream = new DataInputStream(input);
        try {
            // The stored int is a byte offset into the same file; skipBytes may skip less than
            // asked, so the loop repeats until the whole offset is consumed, or until nothing is
            // left to skip and load meets the end of the file.
            for (int remaining = levelData[group - 1][level - 1], n = 1; remaining > 0 && n > 0; remaining -= n = dataStream.skipBytes(remaining))
                ;
            // One PathData object is reused across levels, and load refills it from the stream.
            if (this.currentPath == null) {
                this.currentPath = new PathData();
            }
            this.currentPath.load(dataStream);
            dataStream.close();
            // setPath must follow load, since it derives the normals and the start and end indices
            // from the new points.
            setPath(this.currentPath);
        } catch (IOException e) {
        }
    }

    public void updatePlayerPos(int i) {
        // Doubles the path's left and top values back to full scale.
        this.playerX = this.currentPath.left << 1;
        this.playerY = this.currentPath.top << 1;
    }

    public int getStartX() {
        // Point x values are stored at half scale, so each of these getters doubles the stored
        // value.
        return this.currentPath.points[this.currentPath.endIndex][0] << 1;
    }

    public int getEndX() {
        return this.currentPath.points[this.currentPath.startIndex][0] << 1;
    }

    public int getStartY() {
        return this.currentPath.left << 1;
    }

    public int getMaxY() {
        return this.currentPath.top << 1;
    }

    public int getPointOffset(int dx) {
        // Halves dx into path units before asking the path to interpolate. The result is returned
        // as the path gives it, without doubling.
        return this.currentPath.interpolate(dx >> 1);
    }

    public void setPath(PathData path) {
        // maxX ends up as the largest x among interior points, skipping the first and the last.
        // With fewer than three points it stays Integer.MIN_VALUE.
        this.maxX = Integer.MIN_VALUE;
        this.currentPath = path;
        int pointCount = this.currentPath.pointCount;
        // The normal table is reallocated only when it is too small, with a floor of 100 rows. The
        // old table is released and System.gc is requested before the new table is allocated.
        if (this.segmentNormals == null || this.normalCount < pointCount) {
            this.segmentNormals = (int[][]) null;
            System.gc();
            this.normalCount = pointCount < 100 ? 100 : pointCount;
            this.segmentNormals = new int[this.normalCount][2];
        }
        segIdxA = 0;
        segIdxB = 0;
        lastSegX = path.points[segIdxA][0];
        lastSegY = path.points[segIdxB][0];
        for (int i = 0; i < pointCount; i++) {
            // The modulo joins the last point back to the first, so a path of pointCount points
            // has pointCount segments.
            int dx = path.points[(i + 1) % pointCount][0] - path.points[i][0];
            int dy = path.points[(i + 1) % pointCount][1] - path.points[i][1];
            if (i != 0 && i != pointCount - 1) {
                this.maxX = this.maxX < path.points[i][0] ? path.points[i][0] : this.maxX;
            }
            // The normal is (-dy, dx), the segment direction turned a quarter turn, divided by its
            // length into 16.16: (v << 32) / len >> 16 equals v * 65536 / len. Example: dx = 0, dy
            // = 5, and approxLength returning 5 gives (-65536, 0).
            int negDy = -dy;
            int nx = dx;
            int len = MathUtil.approxLength(negDy, nx);
            this.segmentNormals[i][0] = (int) ((((long) negDy) << 32) / len >> 16);
            this.segmentNormals[i][1] = (int) ((((long) nx) << 32) / len >> 16);
            // startIndex becomes one past the first point whose x is beyond left, and endIndex
            // becomes the first point whose x is beyond right. Each is set only while it is still
            // 0, so the first match wins.
            if (this.currentPath.startIndex == 0 && path.points[i][0] > this.currentPath.left) {
                this.currentPath.startIndex = i + 1;
            }
            if (this.currentPath.endIndex == 0 && path.points[i][0] > this.currentPath.right) {
                this.currentPath.endIndex = i;
            }
        }
        // Resets the shared window so the next updateSegmentsAt starts from point 0.
        segIdxA = 0;
        segIdxB = 0;
        lastSegX = 0;
        lastSegY = 0;
    }

    public void moveTo(int x, int y) {
        this.currentPath.setScroll(x, y);
    }

    public void drawLevel(Pen g, int x, int y) {
        if (g != null) {
            g.setColor(0, 170, 0);
            this.currentPath.renderPath(g, x >> 1, y >> 1);
        }
    }

    public void drawAll(Pen g) {
        g.setColor(0, 255, 0);
        this.currentPath.renderOutline(g);
    }

    public void updateSegmentsAt(int x, int y, int tilt) {
        // The focus is shifted by 98304 each way before halving, then the window [segIdxA,
        // segIdxB] is moved from its last position rather than searched from 0. Both arguments are
        // compared with point x values, so they act as the left and right ends of an x range.
        // Example: with point x values 0, 10, 20, 30, 40, a window at 0, 0, halfX = 15 and halfY =
        // 25, the first branch runs. B steps to 1, then 2, and stops at 3 because 25 > 30 fails. A
        // stays at 0.
        this.currentPath.setFocusAndTilt(x + 98304 >> 1, y - 98304 >> 1, tilt >> 1);
        int halfY = y >> 1;
        int halfX = x >> 1;
        segIdxB = segIdxB < this.currentPath.pointCount - 1 ? segIdxB : this.currentPath.pointCount - 1;
        segIdxA = segIdxA < 0 ? 0 : segIdxA;
        // Exactly one branch runs: the right end moved right, the left end moved left, or both
        // ends are fitted again.
        if (halfY > lastSegY) {
            while (segIdxB < this.currentPath.pointCount - 1
                    && halfY > this.currentPath.points[++segIdxB][0])
                ;
        } else if (halfX < lastSegX) {
            while (segIdxA > 0 && halfX < this.currentPath.points[--segIdxA][0])
                ;
        } else {
            // Stops at the last point when halfX exceeds every x.
            while (segIdxA < this.currentPath.pointCount - 1
                    && halfX > this.currentPath.points[++segIdxA][0])
                ;
            // Steps back once so segIdxA is the point before the first one at or past halfX,
            // keeping the segment that straddles halfX.
            if (segIdxA > 0) {
                segIdxA--;
            }
            while (segIdxB > 0 && halfY < this.currentPath.points[--segIdxB][0])
                ;
            // Likewise moves B one past the point found, clamped to the last index.
            segIdxB = segIdxB + 1 < this.currentPath.pointCount - 1 ? segIdxB + 1
                    : this.currentPath.pointCount - 1;
        }
        lastSegX = this.currentPath.points[segIdxA][0];
        lastSegY = this.currentPath.points[segIdxB][0];
    }

    // Returns 0 on a hard hit, 1 on touching contact, 2 when clear; the hit normal goes to resultX/resultY
    public int computeCollision(Task task, int group) {
        int hits = 0;
        int status = 2;
        int taskX = task.x >> 1;
        int taskY = task.y >> 1;
        if (useFixedPoint) {
            taskY -= 65536;
        }
        int accumX = 0;
        int accumY = 0;
        // Only segments from segIdxA up to segIdxB are tested. Right after setPath both are 0, so
        // nothing is tested and the result is 2.
        for (int seg = segIdxA; seg < segIdxB; seg++) {
            int x0 = this.currentPath.points[seg][0];
            int y0 = this.currentPath.points[seg][1];
            int x1 = this.currentPath.points[seg + 1][0];
            int y1;
            if ((y1 = this.currentPath.points[seg + 1][1]) >= y0)
                ;
            // Skips any segment whose x span lies outside taskX widened by outerRadiusSq on each
            // side.
            if (taskX - this.outerRadiusSq[group] <= x1
                    && taskX + this.outerRadiusSq[group] >= x0) {
                int dx = x0 - x1;
                int dy = y0 - y1;
                int lenSq = (int) ((((long) dx) * ((long) dx)) >> 16)
                        + (int) ((((long) dy) * ((long) dy)) >> 16);
                // t is the point's projection on the segment as a 16.16 fraction, clamped to
                // 0..65536 so the nearest point stays on the segment. Example: a segment from (0,
                // 0) to (131072, 0) with the point at (65536, 32768) gives lenSq = 262144, dot =
                // 131072 and t = 32768. That makes the nearest point (65536, 0) and distSq =
                // 16384.
                int dot = (int) ((((long) (taskX - x0)) * ((long) (-dx))) >> 16)
                        + (int) ((((long) (taskY - y0)) * ((long) (-dy))) >> 16);
                int t;
                // Dividing by a near-zero length would overflow. Instead t is pushed to the
                // extreme whose sign matches, and the clamps below turn it into 0 or 65536.
                if ((lenSq < 0 ? -lenSq : lenSq) >= 3) {
                    t = (int) ((((long) dot) << 32) / ((long) lenSq) >> 16);
                } else {
                    t = (dot > 0 ? 1 : -1) * (lenSq > 0 ? 1 : -1) * Integer.MAX_VALUE;
                }
                if (t < 0) {
                    t = 0;
                }
                if (t > 65536) {
                    t = 65536;
                }
                int px = x0 + (int) ((((long) t) * ((long) (-dx))) >> 16);
                int py = y0 + (int) ((((long) t) * ((long) (-dy))) >> 16);
                int ox = taskX - px;
                int oy = taskY - py;
                long distSq;
                int zone;
                // Zone 0 lies inside the inner radius, zone 1 between the inner and outer radii,
                // and zone 2 outside.
                if ((distSq = ((((long) ox) * ((long) ox)) >> 16)
                        + ((((long) oy) * ((long) oy)) >> 16)) < this.outerRadiusSq[group]) {
                    if (distSq >= this.innerRadiusSq[group]) {
                        zone = 1;
                    } else {
                        zone = 0;
                    }
                } else {
                    zone = 2;
                }
                // A segment counts only when the (task.height, task.speed) vector has a negative
                // dot product with its normal. Zone 0 returns at once with that normal, while zone
                // 1 normals are summed.
                if (zone == 0
                        && ((int) ((((long) this.segmentNormals[seg][0]) * ((long) task.height)) >> 16)
                                + (int) ((((long) this.segmentNormals[seg][1]) * ((long) task.speed)) >> 16)) < 0) {
                    this.resultX = this.segmentNormals[seg][0];
                    this.resultY = this.segmentNormals[seg][1];
                    return 0;
                } else if (zone == 1
                        && ((int) ((((long) this.segmentNormals[seg][0]) * ((long) task.height)) >> 16)
                                + (int) ((((long) this.segmentNormals[seg][1]) * ((long) task.speed)) >> 16)) < 0) {
                    hits++;
                    status = 1;
                    if (hits == 1) {
                        accumX = this.segmentNormals[seg][0];
                        accumY = this.segmentNormals[seg][1];
                    } else {
                        accumX += this.segmentNormals[seg][0];
                        accumY += this.segmentNormals[seg][1];
                    }
                }
            }
        }
        // The summed normal is tested once more, and if the vector no longer points against it the
        // contact drops to 2. resultX and resultY are written only when 0 or 1 is returned, and
        // the sum is not rescaled to unit length.
        if (status == 1) {
            if (((int) ((((long) accumX) * ((long) task.height)) >> 16)
                    + (int) ((((long) accumY) * ((long) task.speed)) >> 16)) >= 0) {
                status = 2;
            } else {
                this.resultX = accumX;
                this.resultY = accumY;
            }
        }
        return status;
    }

    static {
        // staticClinitSuperClone repeats exactly these steps.
        CalraRel.classLoaded("f");
        useFixedPoint = true;
        clipEnabled = true;
        levelData = new int[3][];
        segIdxA = 0;
        segIdxB = 0;
        lastSegX = 0;
        lastSegY = 0;
    }
    /**
     * Repeats the static initialization by hand, giving levelData fresh empty rows again.
     */
    public static void staticClinitSuperClone(){CalraRel.classLoaded("f");useFixedPoint=true;clipEnabled=true;levelData=new int[3][];segIdxA=0;segIdxB=0;lastSegX=0;lastSegY=0;}

    /**
     * Leaves levelData null. staticClinitSuperClone must run before a new LevelMap is built,
     * because loadLevels writes into levelData's rows.
     */
    public static void staticSuperCleaningRoutine(){useFixedPoint=false;clipEnabled=false;levelData=null;segIdxA=0;segIdxB=0;lastSegX=0;lastSegY=0;}
}
