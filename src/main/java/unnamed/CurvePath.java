/*
 * Holds a chain of cubic Bezier segments over interleaved x,y control points with one flag byte
 * per point, measures each segment, and samples the whole path into a flat table. Points are
 * appended with addPoint; rebuild then runs computeSegmentLengths, which fills segmentLengths from
 * measureSegment, and buildLengthTable, which reads those lengths and calls evaluate and
 * evaluateFlag once per length unit. evaluate hands its result back through the shared pointX and
 * pointY fields rather than a return value.
 */
package unnamed;

import calrarel.CalraRel;

public final class CurvePath {
  static {
    CalraRel.classLoaded("cf");
  }

  /**
   * Interleaved coordinates: point k has x at index 2k and y at index 2k+1.
   */
  public int[] points;
  public byte[] flags;
  /**
   * One entry per segment, filled by computeSegmentLengths; buildLengthTable takes one sample per
   * unit of each entry.
   */
  public int[] segmentLengths;
  /**
   * Three ints per sample (x, y, blended flag), so its length is three times totalLength.
   */
  public int[] lengthTable;
  public byte[] sampleFlags;
  public byte[] sampleMask;
  public int sampleTotal;
  public int resolution = 32;
  public TrackPiece[] segments;
  public TrackPiece[] segmentsCopy;
  /**
   * Output of evaluate; read it right after each call, since the next call overwrites it.
   */
  public int pointX;
  public int pointY;

  public CurvePath() {
    super();
    this.points = new int[0];
    this.flags = new byte[0];
  }

  public final int pointCount() {
    return this.points.length >> 1;
  }

  public final int segmentCount() {
    // Consecutive segments share an end point, so 4 points make 1 segment and 7 make 2; points
    // beyond the last full group of three are ignored.
    return (this.pointCount() - 1) / 3;
  }

  public final int getX(int idx) {
    // Indices wrap modulo the point count, so with 4 points index 4 reads point 0; an empty path
    // makes the modulo throw ArithmeticException.
    int i = idx % (this.points.length >> 1) << 1;
    return this.points[i];
  }

  public final int getY(int idx) {
    int i = idx % (this.points.length >> 1) << 1;
    return this.points[i + 1];
  }

  public final byte getFlag(int idx) {
    int i = idx % (this.points.length >> 1);
    return this.flags[i];
  }

  public final int getSegmentLength(int segmentIndex) {
    // Wraps modulo segmentCount and requires computeSegmentLengths to have filled segmentLengths
    // first.
    return this.segmentLengths[segmentIndex % this.segmentCount()];
  }

  public final int totalLength() {
    int segment = 0;
    int total = 0;

    while (segment < this.segmentCount()) {
      total += this.getSegmentLength(segment);
      segment++;
    }

    return total;
  }

  // Evaluates the cubic Bezier segment at fixed-point t and stores the result in pointX/pointY.
  public final void evaluate(int segmentIndex, int t) {
    // With 3 or fewer points no segment exists, and pointX and pointY keep their previous values.
    if (this.pointCount() > 3) {
      int segment = segmentIndex % ((this.pointCount() - 1) / 3);
      int baseIdx = segment * 3;
      int p0x = this.getX(baseIdx);
      int p0y = this.getY(baseIdx);
      int p1x = this.getX(baseIdx + 1);
      int p1y = this.getY(baseIdx + 1);
      int p2x = this.getX(baseIdx + 2);
      int p2y = this.getY(baseIdx + 2);
      int p3x = this.getX(baseIdx + 3);
      int p3y = this.getY(baseIdx + 3);
      // s is t's complement against shiftUp(1); c0..c3 are s³, 3ts², 3t²s and t³ formed with
      // FixedMath2.mul, and the raw coordinates are weighted by them and then brought back down
      // with shiftDown.
      int s = FixedMath2.shiftUp(1) - t;
      int u = FixedMath2.mul(t, t);
      int v = FixedMath2.mul(s, s);
      int c0 = FixedMath2.mul(v, s);
      int c1 = 3 * FixedMath2.mul(t, v);
      int c2 = 3 * FixedMath2.mul(u, s);
      int c3 = FixedMath2.mul(u, t);
      int x = c0 * p0x + c1 * p1x + c2 * p2x + c3 * p3x;
      int y = c0 * p0y + c1 * p1y + c2 * p2y + c3 * p3y;
      this.pointX = FixedMath2.shiftDown(x);
      this.pointY = FixedMath2.shiftDown(y);
    }
  }

  public final int evaluateFlag(int segmentIndex, int t) {
    if (this.pointCount() > 3) {
      int segment = segmentIndex % ((this.pointCount() - 1) / 3);
      int baseIdx = segment * 3;
      byte f0 = this.getFlag(baseIdx);
      byte f1 = this.getFlag(baseIdx + 1);
      byte f2 = this.getFlag(baseIdx + 2);
      byte f3 = this.getFlag(baseIdx + 3);
      int s = FixedMath2.shiftUp(1) - t;
      int u = FixedMath2.mul(t, t);
      int v = FixedMath2.mul(s, s);
      int c0 = FixedMath2.mul(v, s);
      int c1 = 3 * FixedMath2.mul(t, v);
      int c2 = 3 * FixedMath2.mul(u, s);
      int c3 = FixedMath2.mul(u, t);
      // Unlike evaluate, the weighted sum is returned without a shiftDown, so it stays in the
      // coefficients' fixed-point scale.
      return c0 * f0 + c1 * f1 + c2 * f2 + c3 * f3;
    } else {
      return 0;
    }
  }

  public final void buildLengthTable() {
    int tableIndex = 0;
    int totalLength = this.totalLength();
    // lengthTable is always reallocated, while sampleFlags and sampleMask are kept, contents
    // included, when their size already matches.
    this.lengthTable = new int[totalLength * 3];
    if (this.sampleFlags == null || this.sampleFlags.length != totalLength) {
      this.sampleFlags = new byte[totalLength];
    }

    if (this.sampleMask == null || this.sampleMask.length != totalLength) {
      this.sampleMask = new byte[totalLength];
    }
    int segment = 0;

    while (segment < this.segmentCount()) {
      int segLength = this.segmentLengths[segment];
      // step splits FixedMath2.unit into segLength parts, so a segment of length 4 is sampled at t
      // = 0, step, 2·step and 3·step; t = unit itself is never sampled.
      int step = FixedMath2.div(FixedMath2.unit, FixedMath2.shiftUp(segLength));
      int point = 0;

      while (point < segLength) {
        this.evaluate(segment, point * step);
        this.lengthTable[tableIndex] = this.pointX;
        this.lengthTable[tableIndex + 1] = this.pointY;
        this.lengthTable[tableIndex + 2] = this.evaluateFlag(segment, point * step);
        tableIndex += 3;
        point++;
      }

      segment++;
    }
  }

  public final void rebuild() {
    // Order matters: buildLengthTable reads segmentLengths and totalLength, which this first call
    // produces.
    this.computeSegmentLengths();
    this.buildLengthTable();
  }

  public final int addPoint(int x, int y, byte flag) {
    // Each call copies both arrays into ones one entry larger, so building n points costs O(n²)
    // copying; the return value is the new point's index.
    System.gc();
    int[] newPoints = new int[this.points.length + 2];
    byte[] newFlags = new byte[this.flags.length + 1];
    System.arraycopy(this.points, 0, newPoints, 0, this.points.length);
    System.arraycopy(this.flags, 0, newFlags, 0, this.flags.length);
    newPoints[newPoints.length - 2] = x;
    newPoints[newPoints.length - 1] = y;
    newFlags[newFlags.length - 1] = flag;
    this.points = newPoints;
    this.flags = newFlags;
    return newFlags.length - 1;
  }

  public final void computeSegmentLengths() {
    int segmentCount = this.segmentCount();
    this.segmentLengths = new int[segmentCount];
    int i = 0;

    while (i < segmentCount) {
      int len = this.measureSegment(i);
      // The chord sum is divided by 8 and then shifted down, giving the integer sample count
      // buildLengthTable uses for this segment.
      this.segmentLengths[i] = FixedMath2.shiftDown(len / 8);
      i++;
    }
  }

  // Approximates the arc length of a segment by summing 10 sampled chords.
  public final int measureSegment(int segment) {
    int totalLen = 0;
    int segIndex = segment % ((this.pointCount() - 1) / 3);
    int baseIdx = segIndex * 3;
    if (this.pointCount() > 0) {
      // prevX and prevY start from P0 passed through shiftUp, matching the scale of the weighted
      // sums below, which are never shifted down.
      int prevX = FixedMath2.shiftUp(this.getX(baseIdx));
      int prevY = FixedMath2.shiftUp(this.getY(baseIdx));
      int p0x = this.getX(baseIdx);
      int p0y = this.getY(baseIdx);
      int p1x = this.getX(baseIdx + 1);
      int p1y = this.getY(baseIdx + 1);
      int p2x = this.getX(baseIdx + 2);
      int p2y = this.getY(baseIdx + 2);
      int p3x = this.getX(baseIdx + 3);
      int p3y = this.getY(baseIdx + 3);
      int sample = 0;

      while (sample < 10) {
        // t runs from 0 up to shiftUp(9)/9, that is shiftUp(1), in steps of one ninth.
        int t = FixedMath2.shiftUp(sample) / 9;
        int s = FixedMath2.shiftUp(1) - t;
        int c0 = FixedMath2.mul(FixedMath2.mul(s, s), s);
        int c1 = 3 * FixedMath2.mul(FixedMath2.mul(t, s), s);
        int c2 = 3 * FixedMath2.mul(FixedMath2.mul(t, t), s);
        int c3 = FixedMath2.mul(FixedMath2.mul(t, t), t);
        int x = c0 * p0x + c1 * p1x + c2 * p2x + c3 * p3x;
        int y = c0 * p0y + c1 * p1y + c2 * p2y + c3 * p3y;
        int dist = FixedMath2.sqrt(FixedMath2.mul(x - prevX, x - prevX) + FixedMath2.mul(y - prevY, y - prevY));
        totalLen += dist;
        prevX = x;
        prevY = y;
        sample++;
      }
    }

    return totalLen;
  }

  /**
   * Repeats the class-load notification done in the static initializer.
   */
  public static void staticClinitSuperClone() {
    CalraRel.classLoaded("cf");
  }

  public static void staticSuperCleaningRoutine() {}
}
