/*
 * Tests the whole program through WorldFixture, which rebuilds the ragdoll, mover and physics
 * space before each test while keeping one window and one TrackerFeed server. The checks cover
 * start-up connections and mapping, following a tracked position, losing and finding a part,
 * scaling, and clicking a part in debug mode. Positions are sent over the feed as text lines, and
 * frames run simpleUpdate in 20 ms steps. The expected places follow x*m, y*m*h and z*m with the
 * multiplicator m = 5.76 and the height multiplier h = 0.82 left at their defaults. For example,
 * (0.5, 1.2, 0.1) gives (2.88, about 5.668, 0.576).
 */
package builder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.jme.input.MouseInput;
import com.jme.input.MouseInputListener;
import com.jme.math.Vector3f;
import com.jme.system.DisplaySystem;
import com.jmex.physics.DynamicPhysicsNode;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;

import ragdoll.RagDoll;

public class CreateWorldTest {

    private CreateWorld world;
    private TrackerFeed feed;

    @Before
    public void setUp() throws Exception {
        world = WorldFixture.create();
        feed = WorldFixture.feed();
    }


    @Test
    public void startShowsTheRagdollAndMapsItsPartsOnto16Connections() throws Exception {
        // Waits for the 16 connections, then compares the names as sets, since the order in which
        // connections arrive is not fixed.
        feed.await(16);
        List<String> expectedNames = new ArrayList<String>();
        for (int i = 1; i <= 16; i++) {
            expectedNames.add("Rigid Body " + i);
        }
        assertEquals(new TreeSet<String>(expectedNames), new TreeSet<String>(feed.names()));

        RagDoll ragdoll = world.ragdoll;
        // The ragdoll node hangs directly under rootNode and holds its 16 parts.
        assertSame(WorldFixture.rootNode(), ragdoll.getRagdollNode().getParent());
        assertEquals(16, ragdoll.getRagdollNode().getQuantity());
        // Index i is the part expected on connection i. Connection 15 is the lower torso, the part
        // that "Rigid Body 16" moves in the tests below.
        DynamicPhysicsNode[] mapped = {ragdoll.getHead(), ragdoll.getLHand(), ragdoll.getRHand(),
            ragdoll.getLLegLower(), ragdoll.getRLegLower(), ragdoll.getLArmUpper(),
            ragdoll.getRArmUpper(), ragdoll.getMidTorso(), ragdoll.getLFoot(), ragdoll.getRFoot(),
            ragdoll.getLArmLower(), ragdoll.getRArmLower(), ragdoll.getLLegUpper(),
            ragdoll.getRLegUpper(), ragdoll.getUpperTorso(), ragdoll.getLowerTorso()};
        for (int i = 0; i < 16; i++) {
            assertEquals(mapped[i].getName(), world.physicsMover.getNodeName(i));
        }

        // The head starts where the neck holds it, 0.9 to 1 above the upper torso, and stays.
        for (int frame = 0; frame < 10; frame++) {
            // One frame per check, so the neck length is checked on 10 successive frames.
            WorldFixture.frames(1);
            float neck = ragdoll.getHead().getLocalTranslation().y
                    - ragdoll.getUpperTorso().getLocalTranslation().y;
            assertTrue("neck " + neck + " at frame " + frame, neck > 0.89f && neck < 1.01f);
        }
    }

    @Test
    public void trackedPositionsMoveTheMappedPart() throws Exception {
        // 50 updates dropped until found, 20 skipped as a jump from 0, 30 averaged.
        feed.send("Rigid Body 16", 0.5, 1.2, 0.1, 100);
        WorldFixture.assertSettlesNear(new Vector3f(2.88f, 1.2f * 5.76f * 0.82f, 0.576f),
                world.ragdoll.getLowerTorso());
    }

    @Test
    public void lostPartFallsAndIsAttachedAgainWhenFound() throws Exception {
        DynamicPhysicsNode lowerTorso = world.ragdoll.getLowerTorso();
        feed.send("Rigid Body 16", 0.5, 1.2, 0.1, 100);
        WorldFixture.assertSettlesNear(new Vector3f(2.88f, 1.2f * 5.76f * 0.82f, 0.576f),
                lowerTorso);

        // A single zero position loses the body: the part is released and falls more than 2 below
        // its tracked height within 50 frames.
        feed.send("Rigid Body 16", 0, 0, 0, 1);
        WorldFixture.frames(50);
        assertTrue(lowerTorso.getLocalTranslation().y < 1.2f * 5.76f * 0.82f - 2);

        // 49 updates stay under the 50 needed to find the body again, so the part keeps falling
        // below -5.
        feed.send("Rigid Body 16", 0.6, 1.0, 0.1, 49);
        WorldFixture.frames(50);
        assertTrue("found before 50 updates", lowerTorso.getLocalTranslation().y < -5);
        // The extra 31 bring it past that threshold, and the part settles at (0.6*5.76,
        // 1.0*5.76*0.82, 0.576).
        feed.send("Rigid Body 16", 0.6, 1.0, 0.1, 31);
        WorldFixture.assertSettlesNear(new Vector3f(0.6f * 5.76f, 1.0f * 5.76f * 0.82f, 0.576f),
                lowerTorso);
    }

    @Test
    public void scaleChangesTheTrackedPositions() throws Exception {
        world.physicsMover.setMultiplicator(2f);
        world.physicsMover.setRagdollHeightMult(0.5f);
        // The setters do not refresh the text, so the test rewrites the line itself.
        world.updateDebugQuads(0);
        assertEquals("Multiplicator: 2.00, height multiplier: 0.50",
                world.debugQuads[0].getText().toString());
        feed.send("Rigid Body 16", 0.5, 1.2, 0.1, 100);
        // With m = 2 and h = 0.5, (0.5, 1.2, 0.1) becomes (1, 1.2*2*0.5 = 1.2, 0.2).
        WorldFixture.assertSettlesNear(new Vector3f(1f, 1.2f, 0.2f), world.ragdoll.getLowerTorso());
    }

    /** A move from the corner to the part and a left click, handed on as jME hands on LWJGL's. */
    private void click(DynamicPhysicsNode part) {
        // World translations are refreshed first so that the projected screen point matches the
        // part's current place.
        WorldFixture.rootNode().updateGeometricState(0, true);
        Vector3f screen = DisplaySystem.getDisplaySystem().getScreenCoordinates(
                part.getWorldTranslation());
        // Press, then release, each followed by one 0.02 s update of the mover's input handler.
        // The listener list is copied so that a listener changing it does not break the loop.
        for (boolean pressed : new boolean[] {true, false}) {
            for (MouseInputListener listener
                    : new ArrayList<MouseInputListener>(MouseInput.get().getListeners())) {
                // The deltas equal the new coordinates, which reads as a move starting from (0,
                // 0).
                listener.onMove((int) screen.x, (int) screen.y, (int) screen.x, (int) screen.y);
                listener.onButton(0, pressed, (int) screen.x, (int) screen.y);
            }
            world.physicsMover.getInputHandler().update(0.02f);
        }
    }

    @Test
    public void debugModeShowsTheChosenConnectionAndAClickMapsAPartOntoIt() {
        DynamicPhysicsNode foot = world.ragdoll.getLFoot();
        // Outside debug mode, the click leaves the foot on its start connection 8.
        click(foot);
        assertEquals(foot.getName(), world.physicsMover.getNodeName(8));

        assertFalse(world.getDebug());
        world.setDebug(true);
        assertTrue(world.getDebug());
        assertTrue(MouseInput.get().isCursorVisible());
        // Chosen 0 minus 1 wraps to 15. The click swaps places: the foot goes to 15, and "dolni
        // torzo", the part that was on 15, takes over 8.
        world.physicsMover.setChosenNode(world.physicsMover.getChosenNode() - 1);
        click(foot);
        assertEquals(foot.getName(), world.physicsMover.getNodeName(15));
        assertEquals("dolni torzo", world.physicsMover.getNodeName(8));
        assertEquals("Connection 16: " + foot.getName(), world.debugQuads[2].getText().toString());
        world.updateDebugQuads(1);
        assertEquals("Axes configuration: 0", world.debugQuads[1].getText().toString());

        world.setDebug(false);
        assertFalse(world.getDebug());
        assertFalse(MouseInput.get().isCursorVisible());
    }
}
