package builder;

/**
 * A position in double precision, as the tracker sends it.
 */
public class Vector3d {
  public double x;
  public double y;
  public double z;

  public Vector3d(double x, double y, double z) {
    this.x = x;
    this.y = y;
    this.z = z;
  }
}
