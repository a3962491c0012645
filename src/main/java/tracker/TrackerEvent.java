/*
 * Wraps one tracker reading, kept as a position array, and gives its first three values as a float
 * or double vector.
 */
package tracker;

import builder.Vector3d;

import com.jme.math.Vector3f;

import java.util.EventObject;

import vrpn.TrackerRemote;

public class TrackerEvent extends EventObject {
  /**
   * Holds the caller's array itself, not a copy.
   */
  private double[] positions;

  public TrackerEvent(TrackerRemote tracker, double[] positions) {
    super(tracker);
    this.positions = positions;
  }
  
  public Vector3f getTranslationV3f() {
    return new Vector3f((float)this.positions[0], (float)this.positions[1], (float)this.positions[2]);
  }
  
  public Vector3d getTranslationV3d() {
    return new Vector3d(this.positions[0], this.positions[1], this.positions[2]);
  }
}
