/*
 * Builds and draws a small solid from seven Triplet points and four Outline faces. build creates
 * the points and puts them into the faces, setTransform places the points from a position and a
 * size, applyShade colors the faces, and render fills them through the RoadProjector. The faces
 * hold the same Triplet objects as points, so moving the points moves every face without
 * rebuilding it.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;

/**
 * Seven-point solid drawn as four faces sharing the vertex points[6].
 */
public class Avatar extends Obstacle
{

    public void render(Graphics g, DirectGraphics dg, RoadProjector proj)
    {
        // Faces are filled in index order, 0 through 3, all with the same Graphics and
        // DirectGraphics.
        proj.fillSegment(g, dg, polygons[0]);
        proj.fillSegment(g, dg, polygons[1]);
        proj.fillSegment(g, dg, polygons[2]);
        proj.fillSegment(g, dg, polygons[3]);
    }

    public void build()
    {
        points = (new Triplet[] {
            new Triplet(), new Triplet(), new Triplet(), new Triplet(), new Triplet(), new Triplet(), new Triplet()
        });
        polygons = (new Outline[] {
            new Outline(), new Outline(), new Outline(), new Outline()
        });
        // Faces 0 and 1 are quads that run from the base point points[3] up to the ridge. Faces 2
        // and 3 are triangles that run from points[6] to the apex points[1].
        polygons[0].vertices = (new Triplet[] {
            points[3], points[0], points[4], points[6]
        });
        polygons[0].vertexCount = 4;
        polygons[1].vertices = (new Triplet[] {
            points[3], points[2], points[5], points[6]
        });
        polygons[1].vertexCount = 4;
        polygons[2].vertices = (new Triplet[] {
            points[6], points[4], points[1]
        });
        polygons[2].vertexCount = 3;
        polygons[3].vertices = (new Triplet[] {
            points[6], points[5], points[1]
        });
        polygons[3].vertexCount = 3;
    }

    public Avatar()
    {
        // The avatar starts hidden, and nothing in this class sets visible back to true.
        visible = false;
    }

    public void applyShade()
    {
        // The two faces on the -x side (0 and 2) share lightColor. The +x quad gets darkColor and
        // the +x triangle gets midColor.
        int lightColor = 15576171;
        int darkColor = 9328943;
        int midColor = 10710343;
        polygons[0].setColor(lightColor);
        polygons[1].setColor(darkColor);
        polygons[2].setColor(lightColor);
        polygons[3].setColor(midColor);
    }

    public void setTransform(int x, int y, int z, int width, int height, int depth)
    {
        // The ridge values are integer fractions of the size and are truncated. For example, width
        // 10, height 20 and depth 10 give ridgeHeight 18, ridgeHalfWidth 6 and ridgeDepth 6.
        int ridgeHeight = 9 * height / 10;
        int ridgeHalfWidth = 6 * width / 10;
        int ridgeDepth = 6 * depth / 10;
        // y decreases upward here: the apex points[1] sits at y - height.
        points[0].set(x - width, y, z + depth);
        points[1].set(x, y - height, z + depth);
        points[2].set(x + width, y, z + depth);
        points[3].set(x, y, z);
        points[4].set(x - ridgeHalfWidth, y - ridgeHeight, z + depth);
        points[5].set(x + ridgeHalfWidth, y - ridgeHeight, z + depth);
        points[6].set(x, y - ridgeHeight, z + ridgeDepth);
    }

    public static void staticClinitSuperClone()
    {
        // Reports loading under the key "o", the same call that the static initializer makes.
        CalraRel.classLoaded("o");
    }

    public static void staticSuperCleaningRoutine()
    {
    }

    static 
    {
        CalraRel.classLoaded("o");
    }
}
