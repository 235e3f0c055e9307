package unnamed;

import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;

/**
 * Seven-point solid drawn as four faces sharing the vertex parts[6].
 */
public class Avatar extends Obstacle
{

    public void draw(Graphics g, DirectGraphics dg, RoadProjector proj)
    {
        // Faces are filled in array order, so later ones cover earlier ones where they overlap.
        proj.fillSegment(g, dg, outlines[0]);
        proj.fillSegment(g, dg, outlines[1]);
        proj.fillSegment(g, dg, outlines[2]);
        proj.fillSegment(g, dg, outlines[3]);
    }

    public void createParts()
    {
        // Vertex objects are shared between faces, so layout moves every face at once; layout must
        // run after createParts.
        parts = (new Triplet[] {
            new Triplet(), new Triplet(), new Triplet(), new Triplet(), new Triplet(), new Triplet(), new Triplet()
        });
        outlines = (new Outline[] {
            new Outline(), new Outline(), new Outline(), new Outline()
        });
        outlines[0].vertices = (new Triplet[] {
            parts[3], parts[0], parts[4], parts[6]
        });
        outlines[0].vertexCount = 4;
        outlines[1].vertices = (new Triplet[] {
            parts[3], parts[2], parts[5], parts[6]
        });
        outlines[1].vertexCount = 4;
        outlines[2].vertices = (new Triplet[] {
            parts[6], parts[4], parts[1]
        });
        outlines[2].vertexCount = 3;
        outlines[3].vertices = (new Triplet[] {
            parts[6], parts[5], parts[1]
        });
        outlines[3].vertexCount = 3;
    }

    public Avatar()
    {
        visible = false;
    }

    /**
     * Two faces share the light colour; the others get darker shades.
     */
    public void setColors()
    {
        int lightColor = 15576171;
        int darkColor = 9328943;
        int midColor = 10710343;
        outlines[0].setColor(lightColor);
        outlines[1].setColor(darkColor);
        outlines[2].setColor(lightColor);
        outlines[3].setColor(midColor);
    }

    public void layout(int x, int y, int z, int width, int height, int depth)
    {
        // Integer arithmetic truncates; e.g. height 15 gives ridge 13, width 15 gives 9.
        int ridgeHeight = 9 * height / 10;
        int ridgeHalfWidth = 6 * width / 10;
        int ridgeDepth = 6 * depth / 10;
        // y decreases upward here: the apex parts[1] sits at y - height.
        parts[0].set(x - width, y, z + depth);
        parts[1].set(x, y - height, z + depth);
        parts[2].set(x + width, y, z + depth);
        parts[3].set(x, y, z);
        parts[4].set(x - ridgeHalfWidth, y - ridgeHeight, z + depth);
        parts[5].set(x + ridgeHalfWidth, y - ridgeHeight, z + depth);
        parts[6].set(x, y - ridgeHeight, z + ridgeDepth);
    }

    public static void staticClinitSuperClone()
    {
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
