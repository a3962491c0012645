/*
 * Tests the PhysicsMover on the shared world from WorldFixture: the axis sign configurations, the
 * release and attach messages in its log, the wrapping of the chosen connection, and the
 * left–right mirroring of the mapping. Positions go to "Rigid Body 16", which drives the lower
 * torso on connection 15. The log is the list of messages the mover has logged since the last
 * create().
 */
package physics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import builder.TrackerFeed;
import builder.WorldFixture;

import com.jme.math.Vector3f;

import org.junit.Before;
import org.junit.Test;

import ragdoll.RagDoll;

public class PhysicsMoverTest {

    private PhysicsMover mover;
    private RagDoll ragdoll;
    private TrackerFeed feed;

    @Before
    public void setUp() throws Exception {
        WorldFixture.create();
        mover = WorldFixture.mover();
        ragdoll = WorldFixture.ragdoll();
        feed = WorldFixture.feed();
    }

    @Test
    public void axesConfigurationsInvertXAndZAndAWrongOneFallsBackTo0() throws Exception {
        // Each row is {configuration, x sign, z sign}: 1 flips x, 2 flips z, 3 flips both, and the
        // invalid 4 behaves like 0. For example, configuration 3 expects (-2.88, about 5.668,
        // -1.44), where 1.44 = 0.25*5.76.
        float[][] configurations = {{0, 1, 1}, {1, -1, 1}, {2, 1, -1}, {3, -1, -1}, {4, 1, 1}};
        for (float[] configuration : configurations) {
            // The world is rebuilt for each row so that no settled place or found state carries
            // over to the next configuration.
            setUp();
            mover.setAxesConfiguration((int) configuration[0]);
            feed.send("Rigid Body 16", 0.5, 1.2, 0.25, 100);
            WorldFixture.assertSettlesNear(new Vector3f(configuration[1] * 2.88f,
                    1.2f * 5.76f * 0.82f, configuration[2] * 1.44f), ragdoll.getLowerTorso());
        }
    }

    @Test
    public void updatePositionReleasesAndAttachesAgainAfterANewTrackerEvent() throws Exception {
        WorldFixture.frames(1);
        // With no tracker data yet, one frame is enough for the mover to log the release of node
        // 15.
        assertTrue("zero anchor", WorldFixture.moverLog().contains("The node n. 15 was released."));
        feed.send("Rigid Body 16", 0.5, 1.2, 0.25, 100);
        WorldFixture.frames(150);
        assertTrue(WorldFixture.moverLog().contains("The node n. 15 was attached."));

        // After a forced release with no new events, the release stays the last logged message
        // through 50 frames, and the part drops more than 1 below its tracked height.
        mover.prepareToRelease(15);
        WorldFixture.frames(50);
        int released = WorldFixture.moverLog().lastIndexOf("The node n. 15 was released.");
        assertEquals(WorldFixture.moverLog().size() - 1, released);
        assertTrue(ragdoll.getLowerTorso().getLocalTranslation().y < 1.2f * 5.76f * 0.82f - 1);

        // Here a single new event after the release is enough for attach to become the last
        // message.
        feed.send("Rigid Body 16", 0.5, 1.2, 0.25, 1);
        WorldFixture.frames(150);
        assertEquals("The node n. 15 was attached.",
                WorldFixture.moverLog().get(WorldFixture.moverLog().size() - 1));
        WorldFixture.assertSettlesNear(new Vector3f(2.88f, 1.2f * 5.76f * 0.82f, 1.44f),
                ragdoll.getLowerTorso());
    }

    @Test
    public void theChosenConnectionWrapsAround() {
        // Both ends wrap: 16 becomes 0 and -1 becomes 15.
        mover.setChosenNode(16);
        assertEquals(0, mover.getChosenNode());
        mover.setChosenNode(-1);
        assertEquals(15, mover.getChosenNode());
    }

    @Test
    public void mirrorMappingSwapsTheLeftAndRightParts() {
        mover.mirrorMapping();
        String[] left = {"prava dlan", "prave lytko", "prava paze", "prave chodidlo",
            "pravy loket", "prave stehno"};
        String[] right = {"leva dlan", "leve lytko", "leva paze", "leve chodidlo", "levy loket",
            "leve stehno"};
        // Each listed connection c swaps its name with c + 1, while connection 0 keeps "hlava".
        // Index 16 must throw IllegalArgumentException; if it doesn't, assertFalse(..., true)
        // fails the test.
        int[] leftConnections = {1, 3, 5, 8, 10, 12};
        for (int i = 0; i < left.length; i++) {
            assertEquals(right[i], mover.getNodeName(leftConnections[i]));
            assertEquals(left[i], mover.getNodeName(leftConnections[i] + 1));
        }
        assertEquals("hlava", mover.getNodeName(0));
        try {
            mover.getNodeName(16);
            assertFalse("no connection 16", true);
        } catch (IllegalArgumentException e) {
            // There are 16 connections, 0 to 15.
        }
    }
}
