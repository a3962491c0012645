/*
 * Contract for receiving smoothed tracker positions, where node tells which tracked body sent
 * them.
 */
package tracker;

public interface TrackerEventListener {
  public void onTrackerEvent(TrackerEvent event, int node);
}
