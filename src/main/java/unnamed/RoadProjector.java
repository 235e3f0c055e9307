package unnamed;

import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;

/**
 * Handles perspective projection of 3D road geometry to 2D screen coordinates.
 * Uses fixed-point arithmetic.
 */
public class RoadProjector {

    // Screen dimensions
    private int viewWidth;
    private int viewHeight;

    static {
        CalraRel.classLoaded("p");
    }

    // Perspective parameters (fixed-point)
    private static int depthOffset = FixedMath.toFixed(1);
    private static int horizonOffset = FixedMath.toFixed(2);
    // Depth-to-scale multiplier (fixed). Larger values make projected
    // segments shrink faster as depth increases.
    private static int depthScale = FixedMath.parse("0.5999");

    private static int minWidth = FixedMath.toFixed(20);
    private static int roadWidthBase = FixedMath.toFixed(15);
    private static int focalLength = FixedMath.toFixed(120);
    private static int maxShade = FixedMath.toFixed(255);

    // Reference point projected to locate the horizon
    public Triplet startPoint = new Triplet(0, FixedMath.toFixed(2), FixedMath.toFixed(28));

    // Screen position of startPoint
    public int startX; // Horizon center X
    public int startY; // Horizon Y position

    // Camera rotation
    public int sinAngle;
    public int cosAngle;

    // Cached projection coordinates
    public int[] xs;
    public int[] ys;

    // Scaling for different screen sizes
    private int scaleX;
    private int scaleY;

    /**
     * Creates a projector for the given screen dimensions.
     */
    public RoadProjector(int width, int height) {
        viewWidth = width;
        viewHeight = height;
        // Shared projection buffers, so a polygon may have at most 8 vertices.
        xs = new int[8];
        ys = new int[8];

        // Calculate scale factors based on screen size relative to base resolution
        scaleX = FixedMath.toFixed(viewWidth) / 320;
        scaleY = FixedMath.toFixed(viewHeight) / 200;
        scaleY = scaleX = FixedMath.min(FixedMath.max(scaleX, scaleY), FixedMath.toFixed(1));

        // Must run after the scale factors are set, because project() reads scaleX and scaleY.
        Triplet projectedStart = project(startPoint);
        startX = projectedStart.red;
        startY = projectedStart.green;
    }

    /**
     * Projects and fills a wall segment polygon.
     */
    public synchronized void fillSegment(Graphics g, DirectGraphics dg, Outline wall) {
        int pointCount = wall.vertexCount;
        Triplet[] points = wall.vertices;

        // Project all 3D points to 2D screen coordinates
        int outOfBounds = 0;
        for (int i = 0; i < pointCount; ++i) {
            Triplet p = points[i];

            // Perspective projection
            int projScale = FixedMath.divide(focalLength, depthOffset + FixedMath.multiply(depthScale, p.blue));
            // Rotates the lateral and height components by the camera angle around the height
            // horizonOffset.
            int pw = FixedMath.multiply(cosAngle, p.red) + FixedMath.multiply(sinAngle, (p.green - horizonOffset));
            int pe = FixedMath.multiply(-sinAngle, p.red) + FixedMath.multiply(cosAngle, (p.green - horizonOffset)) + horizonOffset;

            xs[i] = FixedMath.toInt(FixedMath.multiply(pw, FixedMath.multiply(scaleX, projScale))) + viewWidth / 2;
            ys[i] = FixedMath.toInt(FixedMath.multiply(pe, FixedMath.multiply(scaleY, projScale))) + (viewHeight / 2);

            // A vertex is counted off-screen if it falls outside [0, viewWidth) or [0,
            // viewHeight).
            if ((0 > xs[i]) || (xs[i] >= viewWidth) || (0 > ys[i]) || (ys[i] >= viewHeight)) {
                ++outOfBounds;
            }
        }

        // Draw only if at least one vertex is on screen
        if (outOfBounds < pointCount) {
            // Forces full alpha so wall.color can be stored as plain RGB.
            dg.fillPolygon(xs, 0, ys, 0, pointCount, 0xff000000 | wall.color);
        }
    }

    /**
     * Projects and fills an arbitrary polygon.
     */
    public synchronized void fillProjectedPolygon(Graphics g, DirectGraphics dg, Triplet[] points, int color) {
        int pointCount = points.length;

        for (int i = 0; i < pointCount; ++i) {
            Triplet p = points[i];

            int projScale = FixedMath.divide(focalLength, depthOffset + FixedMath.multiply(depthScale, p.blue));
            int pw = FixedMath.multiply(cosAngle, p.red) + FixedMath.multiply(sinAngle, (p.green - horizonOffset));
            int pe = FixedMath.multiply(-sinAngle, p.red) + FixedMath.multiply(cosAngle, (p.green - horizonOffset)) + horizonOffset;

            xs[i] = FixedMath.toInt(FixedMath.multiply(pw, FixedMath.multiply(scaleX, projScale))) + viewWidth / 2;
            ys[i] = FixedMath.toInt(FixedMath.multiply(pe, FixedMath.multiply(scaleY, projScale))) + (viewHeight / 2);
        }

        dg.fillPolygon(xs, 0, ys, 0, pointCount, color);
    }

    /**
     * Draws the two-tone background (sky and horizon).
     */
    public synchronized void drawHorizonSplit(Graphics g, DirectGraphics dg, int horizonColor, int skyColor) {
        // Calculate horizon tilt based on camera rotation
        int halfWidth = viewWidth / 2;
        // Vertical offset of the horizon at the screen edges: half the width times tan(angle).
        int horizonTilt = FixedMath.toInt(FixedMath.divide((halfWidth) * sinAngle, cosAngle));
        // The lower of the two edge heights. The rectangles meet there, and the triangle fills the
        // tilted wedge above it.
        int horizonY = FixedMath.max(startY + horizonTilt, startY - horizonTilt);

        // Fill background
        g.setColor(horizonColor);
        g.fillRect(0, 0, viewWidth, horizonY);
        g.setColor(skyColor);
        g.fillRect(0, horizonY, viewWidth, viewHeight - horizonY);

        xs[0] = 0;
        ys[0] = startY + horizonTilt;
        xs[1] = viewWidth - 1;
        ys[1] = startY - horizonTilt;
        // The third corner goes on the side whose edge is higher, which closes the wedge down to
        // horizonY.
        xs[2] = (horizonTilt > 0) ? viewWidth - 1 : 0;
        ys[2] = horizonY;
        dg.fillPolygon(xs, 0, ys, 0, 3, skyColor);
    }

    /**
     * Projects a 3D point to 2D screen coordinates.
     */
    public synchronized Triplet project(Triplet point) {
        int projScale = FixedMath.divide(focalLength, depthOffset + FixedMath.multiply(depthScale, point.blue));
        int pw = FixedMath.multiply(cosAngle, point.red) + FixedMath.multiply(sinAngle, (point.green - horizonOffset));
        int pe = FixedMath.multiply(-sinAngle, point.red) + FixedMath.multiply(cosAngle, (point.green - horizonOffset)) + horizonOffset;

        int sx = FixedMath.toInt(FixedMath.multiply(pw, FixedMath.multiply(scaleX, projScale))) + viewWidth / 2;
        int sy = FixedMath.toInt(FixedMath.multiply(pe, FixedMath.multiply(scaleY, projScale))) + (viewHeight / 2);
        // Only the second and third components carry screen X and Y; the first is always 0.
        return new Triplet(sx, sy, 0);
    }

    /**
     * Resets the statics to the same values as their initializers; keep the two in sync.
     */
    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("p");
        depthOffset = FixedMath.toFixed(1);
        horizonOffset = FixedMath.toFixed(2);
        focalLength = FixedMath.toFixed(120);
        depthScale = FixedMath.parse("0.5999");
        minWidth = FixedMath.toFixed(20);
        roadWidthBase = FixedMath.toFixed(15);
        maxShade = FixedMath.toFixed(255);
    }

    public static void staticSuperCleaningRoutine() {
    }
}
