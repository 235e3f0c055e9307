/*
 * Holds a polyline path in fixed point (pixels times 8192), together with view bounds and two
 * marked indices, and draws the path with a Pen. load and addPoint fill the points through
 * appendPoint, which keeps x strictly increasing. setScroll and setFocus or setFocusAndTilt then
 * choose the visible window and the span that renderPath and renderSegment draw. renderPath,
 * renderOutline and load are synchronized on the instance, so a load cannot change the points
 * while either renderer is drawing. accum carries a smoothed value from one renderSegment call to
 * the next.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import calrarel.CalraRel;

// Coordinates are kept as fixed point values (pixels << 13).
public class PathData
{

    /**
     * Fixed-point x set by setScroll; drawing starts at the segment that crosses this value.
     */
    private int scrollX;
    /**
     * Drawing stops after the first point whose x is greater than viewEnd.
     */
    private int viewEnd;
    /**
     * focusX and focusY are the x ends of the span that renderSegment draws. setFocus halves its
     * inputs, while setFocusAndTilt stores them as given.
     */
    private int focusX;
    private int focusY;
    /**
     * Reference y that renderSegment compares against the path to get its depth.
     */
    private int tilt;
    public int left;
    public int top;
    public int right;
    /**
     * startIndex and endIndex choose the points that get the start and end markers, and they also
     * bound interpolate.
     */
    public int startIndex;
    public int endIndex;
    public int bottom;
    public int pointCount;
    public int flag;
    /**
     * Rows of {x, y} in fixed point. Only the first pointCount rows are used; the remaining rows
     * are spare capacity.
     */
    public int points[][];
    public String levelName;
    /**
     * Smoothed depth kept between renderSegment calls. The constructor sets it to 0, and reset
     * leaves it unchanged.
     */
    private int accum;

    public PathData()
    {
        startIndex = 0;
        endIndex = 0;
        points = (int[][])null;
        levelName = "levelname";
        scrollX = 0;
        viewEnd = 0;
        focusX = 0;
        focusY = 0;
        tilt = 0;
        accum = 0;
        reset();
    }

    public void reset()
    {
        left = 0;
        top = 0;
        // 1600 pixels in fixed point (1600 << 13). reset leaves bottom, startIndex, endIndex and
        // the points array untouched, so the old rows become spare capacity.
        right = 0xc80000;
        pointCount = 0;
        flag = 0;
    }

    public void setBounds(int leftPx, int topPx, int rightPx, int bottomPx)
    {
        // x << 16 >> 3 equals x << 13 only while x << 16 fits in an int, so pixel values must stay
        // within -32768 to 32767. For example, 100 becomes 819200.
        left = leftPx << 16 >> 3;
        top = topPx << 16 >> 3;
        right = rightPx << 16 >> 3;
        bottom = bottomPx << 16 >> 3;
    }

    public int getLeft()
    {
        // The arithmetic shift rounds down: 819200 gives 100, and 819199 gives 99.
        return left << 3 >> 16;
    }

    public int getTop()
    {
        return top << 3 >> 16;
    }

    public int getRight()
    {
        return right << 3 >> 16;
    }

    public int getBottom()
    {
        return bottom << 3 >> 16;
    }

    public int getPointX(int index)
    {
        return points[index][0] << 3 >> 16;
    }

    public int getPointY(int index)
    {
        return points[index][1] << 3 >> 16;
    }

    public int interpolate(int x)
    {
        int offset = x - points[startIndex][0];
        int span = points[endIndex][0] - points[startIndex][0];
        int absSpan = span >= 0 ? span : -span;
        // A span under 3 units would give a huge or undefined quotient, so the full fraction
        // 0x10000 is returned instead.
        if(absSpan < 3)
        {
            return 0x10000;
        }
        if(offset > span)
        {
            return 0x10000;
        } else
        {
            // Returns offset / span in 16.16 format. For example, offset 409600 over span 819200
            // gives 0x8000, one half. An x to the left of the start point gives a negative value.
            return (int)(((long)offset << 32) / span >> 16);
        }
    }

    public void setScroll(int startX, int endX)
    {
        scrollX = startX << 16 >> 3;
        viewEnd = endX << 16 >> 3;
    }

    public void setFocus(int fromX, int toX)
    {
        focusX = fromX >> 1;
        focusY = toX >> 1;
    }

    public void setFocusAndTilt(int fromX, int toX, int level)
    {
        focusX = fromX;
        focusY = toX;
        tilt = level;
    }

    public void renderSegment(Pen pen, int from, int to)
    {
        // The method reads points[to + 1], so there must be a point after to.
        if(to > pointCount - 1)
        {
            return;
        }
        // Depth is how far tilt lies below the mean y of the two end points; it is clamped so it
        // is never negative.
        int depth = tilt - (points[from][1] + points[to + 1][1] >> 1);
        if(depth < 0)
        {
            depth = 0;
        }
        // When tilt is not beyond both end points, depth is capped at 327680, which is 40 pixels
        // in fixed point.
        if(tilt <= points[from][1] || tilt <= points[to + 1][1])
        {
            depth = depth < 327680 ? depth : 327680;
        }
        // Each call moves accum a quarter of the way toward depth (0.75 of the old value plus 0.25
        // of the new, in 16.16), so it lags behind. Nothing is drawn while accum is above 557056.
        accum = (int)((long)accum * 49152L >> 16) + (int)((long)depth * 16384L >> 16);
        if(accum > 557056)
        {
            return;
        }
        // shade is accum * 25 / 65536. The largest accum that is still drawn, 557056, gives gray
        // 212, and 0 gives black.
        int shade = (int)(0x190000L * (long)accum >> 16) >> 16;
        pen.setColor(shade, shade, shade);
        int fromDx = points[from][0] - points[from + 1][0];
        // This is the slope dy/dx, in 16.16, of the segment from from to from + 1. appendPoint
        // keeps x strictly increasing, so fromDx is never zero for rows it added. fromY is that
        // line's y at focusX, and toY below is the y of the to..to + 1 line at focusY.
        int fromSlope = (int)(((long)(points[from][1] - points[from + 1][1]) << 32) / (long)fromDx >> 16);
        int fromOffset = points[from][1] - (int)((long)points[from][0] * (long)fromSlope >> 16);
        int fromY = (int)((long)focusX * (long)fromSlope >> 16) + fromOffset;
        int toDx = points[to][0] - points[to + 1][0];
        int toSlope = (int)(((long)(points[to][1] - points[to + 1][1]) << 32) / (long)toDx >> 16);
        int toOffset = points[to][1] - (int)((long)points[to][0] * (long)toSlope >> 16);
        int toY = (int)((long)focusY * (long)toSlope >> 16) + toOffset;
        if(from == to)
        {
            // Adding 0x10000 moves each y down 8 pixels before the conversion to pixels.
            pen.drawLine(focusX << 3 >> 16, 0x10000 + fromY << 3 >> 16, focusY << 3 >> 16, 0x10000 + toY << 3 >> 16);
            return;
        }
        // The path starts at the focusX end of segment from, runs through the stored points from +
        // 1 to to, and ends on segment to at focusY.
        pen.drawLine(focusX << 3 >> 16, 0x10000 + fromY << 3 >> 16, points[from + 1][0] << 3 >> 16, 0x10000 + points[from + 1][1] << 3 >> 16);
        for(int index = from + 1; index < to; index++)
        {
            pen.drawLine(points[index][0] << 3 >> 16, 0x10000 + points[index][1] << 3 >> 16, points[index + 1][0] << 3 >> 16, 0x10000 + points[index + 1][1] << 3 >> 16);
        }

        pen.drawLine(points[to][0] << 3 >> 16, 0x10000 + points[to][1] << 3 >> 16, focusY << 3 >> 16, 0x10000 + toY << 3 >> 16);
    }

    public synchronized void renderPath(Pen pen, int originX, int originY)
    {
        int index;
        // Skips to the first point to the right of scrollX, then steps back one so that the
        // segment crossing scrollX is also drawn. points must hold at least one row, because
        // points[index] is read even when pointCount is 0.
        for(index = 0; index < pointCount - 1 && points[index][0] <= scrollX; index++) { }
        if(index > 0)
        {
            index--;
        }
        int dx = originX - points[index][0];
        // The offset points toward a spot 0x320000 (400 pixels) below originY.
        int dy = (originY + 0x320000) - points[index][1];
        int dist = MathUtil.approxLength(dx, dy);
        // dx is divided by a quarter of approxLength's result, which gives 4 * dx / dist in 16.16.
        // For example, a point whose dx equals dist gets 262144, which is 32 pixels.
        int offsetX = (int)(((long)dx << 32) / (long)(dist >> 1 >> 1) >> 16);
        int offsetY = (int)(((long)dy << 32) / (long)(dist >> 1 >> 1) >> 16);
        pen.setColor(0, 170, 0);
        int fromSegment = 0;
        int toSegment = 0;
        for(; index < pointCount - 1; index++)
        {
            // Each pass reuses the previous pass's next-point offset as this point's offset, so
            // every offset is computed only once.
            int prevOffsetX = offsetX;
            int prevOffsetY = offsetY;
            int nextDx = originX - points[index + 1][0];
            int nextDy = (originY + 0x320000) - points[index + 1][1];
            int nextDist = MathUtil.approxLength(nextDx, nextDy);
            offsetX = (int)(((long)nextDx << 32) / (long)(nextDist >> 1 >> 1) >> 16);
            offsetY = (int)(((long)nextDy << 32) / (long)(nextDist >> 1 >> 1) >> 16);
            // The first line is the shifted copy of this segment; the second is the connector from
            // the point to its shifted copy.
            pen.drawLine(points[index][0] + prevOffsetX << 3 >> 16, points[index][1] + prevOffsetY << 3 >> 16, points[index + 1][0] + offsetX << 3 >> 16, points[index + 1][1] + offsetY << 3 >> 16);
            pen.drawLine(points[index][0] << 3 >> 16, points[index][1] << 3 >> 16, points[index][0] + prevOffsetX << 3 >> 16, points[index][1] + prevOffsetY << 3 >> 16);
            if(index > 1)
            {
                // Records index - 1, once each, for the first points past focusX and past focusY.
                // 0 also means "not set", and points before index 2 are ignored.
                if(points[index][0] > focusX && fromSegment == 0)
                {
                    fromSegment = index - 1;
                }
                if(points[index][0] > focusY && toSegment == 0)
                {
                    toSegment = index - 1;
                }
            }
            if(startIndex == index)
            {
                pen.drawStartMarker(points[startIndex][0] + prevOffsetX << 3 >> 16, points[startIndex][1] + prevOffsetY << 3 >> 16);
                // Green is set again after each marker, so the following lines keep the path color
                // whatever color the marker used.
                pen.setColor(0, 170, 0);
            }
            if(endIndex == index)
            {
                pen.drawEndMarker(points[endIndex][0] + prevOffsetX << 3 >> 16, points[endIndex][1] + prevOffsetY << 3 >> 16);
                pen.setColor(0, 170, 0);
            }
            // The segment that ends past viewEnd is still drawn before the loop stops.
            if(points[index][0] > viewEnd)
            {
                break;
            }
        }

        // Finishes with the connector at the last stored point, using the offset computed most
        // recently in the loop.
        pen.drawLine(points[pointCount - 1][0] << 3 >> 16, points[pointCount - 1][1] << 3 >> 16, points[pointCount - 1][0] + offsetX << 3 >> 16, points[pointCount - 1][1] + offsetY << 3 >> 16);
        if(LevelMap.clipEnabled)
        {
            // fromSegment and toSegment stay 0 if the loop never passed focusX or focusY.
            renderSegment(pen, fromSegment, toSegment);
        }
    }

    public synchronized void renderOutline(Pen pen)
    {
        int i;
        // Uses the same scroll window as renderPath, but draws no offset copy and uses bright
        // green.
        for(i = 0; i < pointCount - 1 && points[i][0] <= scrollX; i++) { }
        if(i > 0)
        {
            i--;
        }
        for(; i < pointCount - 1; i++)
        {
            pen.drawLine(points[i][0] << 3 >> 16, points[i][1] << 3 >> 16, points[i + 1][0] << 3 >> 16, points[i + 1][1] << 3 >> 16);
            if(startIndex == i)
            {
                pen.drawStartMarker(points[startIndex][0] << 3 >> 16, points[startIndex][1] << 3 >> 16);
                pen.setColor(0, 255, 0);
            }
            if(endIndex == i)
            {
                pen.drawEndMarker(points[endIndex][0] << 3 >> 16, points[endIndex][1] << 3 >> 16);
                pen.setColor(0, 255, 0);
            }
            if(points[i][0] > viewEnd)
            {
                break;
            }
        }

    }

    public void addPoint(int x, int y)
    {
        appendPoint(x << 16 >> 3, y << 16 >> 3);
    }

    public void appendPoint(int x, int y)
    {
        if(points == null || points.length <= pointCount)
        {
            // The first allocation holds 100 rows, and each later growth adds 30, giving 100, 130,
            // 160. arraycopy copies the row references, not the pairs they hold.
            int capacity = 100;
            if(points != null)
            {
                capacity = capacity >= points.length + 30 ? capacity : points.length + 30;
            }
            int grown[][] = new int[capacity][2];
            if(points != null)
            {
                System.arraycopy(points, 0, grown, 0, points.length);
            }
            points = grown;
        }
        // Only points that move further to the right are kept.
        if(pointCount == 0 || points[pointCount - 1][0] < x)
        {
            points[pointCount][0] = x;
            points[pointCount][1] = y;
            pointCount++;
        }
    }

    public synchronized void load(DataInputStream datainputstream)
        throws IOException
    {
        reset();
        // A first byte of 0x32 means a 20-byte header follows, which is read and discarded. Any
        // other value leads straight to the bounds.
        int version = datainputstream.readByte();
        if(version == 0x32)
        {
            byte header[] = new byte[20];
            datainputstream.readFully(header);
        }
        endIndex = 0;
        startIndex = 0;
        // The bounds are stored already in fixed point. The points are stored in pixels and are
        // converted by addPoint.
        left = datainputstream.readInt();
        top = datainputstream.readInt();
        right = datainputstream.readInt();
        bottom = datainputstream.readInt();
        // Even when count is 0 or less, the first point is still read and added.
        int count = datainputstream.readShort();
        int firstX = datainputstream.readInt();
        int firstY = datainputstream.readInt();
        int x = firstX;
        int y = firstY;
        addPoint(x, y);
        for(int n = 1; n < count; n++)
        {
            int dx;
            // A delta byte of -1 marks an absolute point stored as two ints.
            if((dx = datainputstream.readByte()) == -1)
            {
                x = datainputstream.readInt();
                y = datainputstream.readInt();
            } else
            {
                // Deltas are signed bytes, so one step moves x by -128 to 127 pixels, except -1,
                // which is reserved for the escape. For example, (10, 20) followed by the bytes 3
                // and -2 gives (13, 18).
                x += dx;
                y += datainputstream.readByte();
            }
            // appendPoint drops any point that does not move to the right of the last one, so
            // pointCount can end up below count.
            addPoint(x, y);
        }

    }

    public static InputStream openResource(String s)
    {
        // Adds a leading slash, so "track" becomes "/track", and passes the name to CalraRel with
        // the key "l".
        return CalraRel.getResourceAsStream(new Object().getClass(), (new StringBuffer()).append("/").append(s).toString(), "l");
    }

    public static void staticClinitSuperClone()
    {
        CalraRel.classLoaded("l");
    }

    public static void staticSuperCleaningRoutine()
    {
    }

    static 
    {
        CalraRel.classLoaded("l");
    }
}
