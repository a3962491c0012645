/*
 * Drives a TrackerRigidBody for node 7 directly through trackerPositionUpdate, with a
 * TrackerRemote aimed at the feed's port as the event source. A listener collects every averaged
 * position the body passes on. The tests show the rules: the first 50 updates are dropped until
 * the body is found, each event averages the last 30 accepted positions, a zero position loses the
 * body and logs one release, and a jump in x is skipped at most 20 times in a row. Release
 * messages are counted in the mover's log captured by WorldFixture.
 */
package tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import builder.Vector3d;
import builder.WorldFixture;

import com.jme.math.Vector3f;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import vrpn.TrackerRemote;

public class TrackerRigidBodyTest {

    private TrackerRemote source;
    private TrackerRigidBody body;
    private final List<Vector3d> events = new ArrayList<Vector3d>();

    @Before
    public void setUp() throws Exception {
        WorldFixture.create();
        source = new TrackerRemote("event source@localhost:" + WorldFixture.feed().getPort(),
                null, null, null, null);
        // The body connects to the tracker.server address set by WorldFixture, so the feed records
        // the name "test body".
        body = new TrackerRigidBody("test body", 7, WorldFixture.mover());
        body.addTrackerEventListener(new TrackerEventListener() {
            public void onTrackerEvent(TrackerEvent event, int node) {
                // Every event must carry the node number the body was made with.
                assertEquals(7, node);
                events.add(event.getTranslationV3d());
            }
        });
    }

    @After
    public void tearDown() {
        // Closes the body's tracker connection and stops the source so the next test starts
        // without them.
        body.trackerClose();
        source.stopRunning();
    }

    private void update(double x, double y, double z, int times) {
        TrackerRemote.TrackerUpdate update = new TrackerRemote.TrackerUpdate();
        update.pos = new double[] {x, y, z};
        for (int i = 0; i < times; i++) {
            body.trackerPositionUpdate(update, source);
        }
    }

    private int releases() {
        return Collections.frequency(WorldFixture.moverLog(), "Preparing to release the node n. 7.");
    }

    @Test
    public void theTrackerAddressIsTheSettingTrackerServer() throws Exception {
        WorldFixture.feed().awaitName("test body");
        assertTrue(WorldFixture.feed().names().contains("test body"));
    }

    @Test
    public void listenersGetTheAverageOfTheLast30AcceptedUpdates() {
        update(0.1, 1, 1, 50);
        assertEquals(0, events.size());
        update(0.1, 1, 1, 10);
        // 50 updates give no event, and the 60th gives the first. Its x of 0.1/30, about 0.00333,
        // is one accepted 0.1 averaged over 30 places. Thirty updates at (0.2, 2, 3) then fill the
        // window, so the last event equals that exactly.
        assertEquals(0.1 / 30, events.get(0).x, 1e-9);
        update(0.2, 2, 3, 30);
        Vector3d last = events.get(events.size() - 1);
        assertEquals(0.2, last.x, 1e-9);
        assertEquals(2, last.y, 1e-9);
        assertEquals(3, last.z, 1e-9);
    }

    @Test
    public void aLostBodyIsReleasedOnceAndFoundAfter50Updates() {
        // A single zero position before the body is found logs no release.
        update(0, 0, 1, 1);
        assertEquals(0, releases());
        update(0.1, 1, 1, 51);
        assertEquals(1, events.size());
        // Three zero-x updates after it is found log exactly one release.
        update(0, 0, 1, 3);
        assertEquals(1, releases());
        // After being lost, the body needs 50 updates before the 51st yields an event.
        update(0.1, 1, 1, 50);
        assertEquals(1, events.size());
        update(0.1, 1, 1, 1);
        assertEquals(2, events.size());
    }

    @Test
    public void aJumpInXIsSkippedAtMost20TimesInARow() {
        // After the body is found at x 0.1, 20 updates at x 0.5 are skipped as a jump, and the
        // 21st is accepted.
        update(0.1, 1, 1, 51);
        update(0.5, 1, 1, 20);
        assertEquals(1, events.size());
        update(0.5, 1, 1, 1);
        assertEquals(2, events.size());
    }

    @Test
    public void theListenerImplPrintsThePosition() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Output is redirected only for the call and restored in finally, so a failing call cannot
        // leave System.out captured.
        System.setOut(new PrintStream(printed, true));
        try {
            new TrackerEventListenerImpl().onTrackerEvent(
                    new TrackerEvent(source, new double[] {1, 2, 3}), 4);
        } finally {
            System.setOut(out);
        }
        // The expected text is "Position" with the node number, the Vector3f's text form and the
        // platform line separator.
        assertEquals("Position4: " + new Vector3f(1, 2, 3) + System.lineSeparator(),
                printed.toString());
    }
}
