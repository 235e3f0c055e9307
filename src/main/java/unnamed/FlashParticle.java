package unnamed;

import calrarel.CalraRel;

/**
 * The fuel tank: a box seen from the front, width by height, at the far end of its depth.
 * points[0] and points[2] are its left and right ground corners, as SlalomScreen reads them.
 */
public class FlashParticle extends Obstacle
{
  static
  {
    CalraRel.classLoaded("w");
  }

  public void build()
  {
    points=new Triplet[] {new Triplet(), new Triplet(), new Triplet(), new Triplet()};
    polygons=new Outline[] {new Outline()};
    polygons[0].vertices=points;
    polygons[0].vertexCount=4;
  }

  public void setTransform(int x, int y, int z, int width, int height, int depth)
  {
    // y decreases upward, as in Avatar
    points[0].set(x-width, y, z+depth);
    points[1].set(x-width, y-height, z+depth);
    points[2].set(x+width, y-height, z+depth);
    points[3].set(x+width, y, z+depth);
  }

  public static void staticClinitSuperClone()
  {
    CalraRel.classLoaded("w");
  }

  public static void staticSuperCleaningRoutine()
  {
  }
}
