package unnamed;

import calrarel.CalraRel;

/**
 * One face of an Obstacle: the first vertexCount of its vertices, which are the obstacle's own
 * points, filled with color (plain RGB).
 */
public class Outline
{
  static
  {
    CalraRel.classLoaded("v");
  }

  public Triplet[] vertices;
  public int vertexCount;
  public int color;

  public void setColor(int color)
  {
    this.color=color;
  }

  public static void staticClinitSuperClone()
  {
    CalraRel.classLoaded("v");
  }

  public static void staticSuperCleaningRoutine()
  {
  }
}
