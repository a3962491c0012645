/*
 * Prints each received position with its node number to standard output, using the float vector.
 */
package tracker;

public class TrackerEventListenerImpl implements TrackerEventListener {
  
  @Override
  public void onTrackerEvent(TrackerEvent event, int node) {
    System.out.println("Position"+node+": "+event.getTranslationV3f());
  }

}
