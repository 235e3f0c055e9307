/*
 * Builds a one-triangle obstacle: build allocates three points that its single Outline uses
 * directly, and setTransform later moves those points, so build must run first.
 */
package unnamed;

import calrarel.CalraRel;

/**
 * The monolith of the low detail setting: the outline of Avatar's front, one triangle.
 */
public class PlainParticle extends Obstacle
{
  static
  {
    CalraRel.classLoaded("x");
  }

  public void build()
  {
    points=new Triplet[] {new Triplet(), new Triplet(), new Triplet()};
    polygons=new Outline[] {new Outline()};
    polygons[0].vertices=points;
    polygons[0].vertexCount=3;
  }

  public void setTransform(int x, int y, int z, int width, int height, int depth)
  {
    // Left and right corners sit at y and the middle one sits height lower, all at z + depth.
    points[0].set(x-width, y, z+depth);
    points[1].set(x, y-height, z+depth);
    points[2].set(x+width, y, z+depth);
  }

  public static void staticClinitSuperClone()
  {
    CalraRel.classLoaded("x");
  }

  public static void staticSuperCleaningRoutine()
  {
  }
}
