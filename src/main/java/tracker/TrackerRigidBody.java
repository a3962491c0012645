/*
 * Receives raw positions from one tracker, filters them and passes a smoothed average to
 * registered listeners. Each update first goes through a lost/reconnect gate, then a jump filter
 * on x, then into a ring of recent samples whose mean becomes the event. Losing the body tells the
 * physics mover to prepare to release this node. The update method and both listener-list methods
 * share one lock.
 */
package tracker;

import builder.Vector3d;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import physics.PhysicsMover;

import vrpn.TrackerRemote;

public class TrackerRigidBody implements TrackerRemote.PositionChangeListener {

  private static final Logger logger = Logger.getLogger(TrackerRigidBody.class.getName());
  private final int node;
  private final PhysicsMover mover;
  
  /*
   * Listeners
   */
  private final List<TrackerEventListener> listeners = new ArrayList<TrackerEventListener>();
  /*
   * Tracker
   */
  private TrackerRemote tracker = null;
  
  /*
   * Updater
   */
  private static final int numberOfUpdates = 30;
  /**
   * An update at (0, 0) marks the body as lost. After that, the first 50 non-zero updates are
   * dropped and the 51st reconnects. This also holds at start, since connected begins false.
   */
  private static final int numberOfDrops = 50;
  private static final int numberOfIgnored = 20;
  /**
   * Only x is compared: with the last stored x at 0.5, a new x of 0.9 differs by 0.4 and is
   * skipped, up to 20 times in a row; the 21st is taken.
   */
  private static final double maxPosDifference = 0.3;
  
  private Vector3d[] updates = new Vector3d[numberOfUpdates];
  private int counter = 0;
  private int dropped = 0;
  private int ignored = 0;
  
  /*
   * Positions
   */
  double[] positions = new double[3];
  
  private boolean connected = false;
  
  public TrackerRigidBody(String trackerName, int node, PhysicsMover mover) {
    
    for (int i = 1; i < numberOfUpdates; i++) {
      updates[i] = new Vector3d(0.0, 0.0, 0.0);
    }
    
    this.mover = mover;
    this.node = node;
    
    // The tracker's server is a setting: the system property tracker.server (host:port).
    trackerName = trackerName+"@"+System.getProperty("tracker.server", "tracker.example:3883");

    // A failed connection ends the whole process with status 2.
    try {
      tracker = new TrackerRemote(trackerName, null, null , null, null);
    } catch (InstantiationException e) {
      logger.severe("We couldn't connect to tracker "+trackerName+"."+e);
      System.exit(2);
    }
    tracker.addPositionChangeListener(this);
  }

  @Override
  public synchronized void trackerPositionUpdate(TrackerRemote.TrackerUpdate trackerUpdate, TrackerRemote tracker) {
    
    // A (0, 0) position means the tracked body is lost
    if (trackerUpdate.pos[0] == 0.0 && trackerUpdate.pos[1] == 0.0) {
      if (connected) {
        connected = false;
        mover.prepareToRelease(node);
      }
      return;
    } else {
      if (!connected && dropped < numberOfDrops) {
        dropped++;
        return;
      } else {
        dropped = 0;
        connected = true;
      }
    }
    
    double lastPosX = updates[(counter+numberOfUpdates-1)%numberOfUpdates].x;
    double posDiffX = (lastPosX - trackerUpdate.pos[0]);
    
    if (ignored < numberOfIgnored && (trackerUpdate.pos[0] != 0.0) && (trackerUpdate.pos[1] != 0.0) && (posDiffX < 0 ? -posDiffX : posDiffX) > maxPosDifference) {
      logger.warning("::::::::: TOO BIG DIFFERENCE ::::::::: n. "+ignored);
      ignored++;
      return;
    } else {
      ignored = 0;
    }
    
    updates[counter] = new Vector3d(trackerUpdate.pos[0], trackerUpdate.pos[1], trackerUpdate.pos[2]);
    
    positions[0] = 0;
    positions[1] = 0;
    positions[2] = 0;

    // Divides by all 30 slots even before they are filled, so a first accepted x of 0.9 averages
    // to 0.9 / 30 = 0.03.
    for (int i = 0; i < numberOfUpdates; i++) {
      positions[0] += updates[i].x;
      positions[1] += updates[i].y;
      positions[2] += updates[i].z;
    }

    positions[0] = positions[0] / numberOfUpdates;
    positions[1] = positions[1] / numberOfUpdates;
    positions[2] = positions[2] / numberOfUpdates;
    
    TrackerEvent e = new TrackerEvent(tracker, positions);
    
    for (TrackerEventListener tel : listeners) {
      tel.onTrackerEvent(e, node);
    }
    
    counter++;
    counter = counter % numberOfUpdates;
        
  }
  
  public synchronized void addTrackerEventListener(TrackerEventListener tel) {
    this.listeners.add(tel);
  }
  
  public synchronized void removeTrackerEventListener(TrackerEventListener tel) {
    this.listeners.remove(tel);
  }
  
  public void trackerClose() {
    tracker.stopRunning();
  }
}
