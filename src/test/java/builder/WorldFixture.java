package builder;

import static org.junit.Assert.assertTrue;

import com.jme.math.Vector3f;
import com.jme.scene.Node;
import com.jmex.physics.DynamicPhysicsNode;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import physics.PhysicsMover;

import ragdoll.RagDoll;

/**
 * Test helper: the program's CreateWorld in an LWJGL window, fed by a TrackerFeed. The window is
 * made once; create() joins a new PhysicsSpace, RagDoll and PhysicsMover for each test. It extends
 * CreateWorld only to reach the members that jME's game classes keep protected.
 */
public class WorldFixture extends CreateWorld {

    private static TrackerFeed feed;
    private static WorldFixture world;
    private static final List<String> moverLog = new ArrayList<String>();
    /** Held here, since the log manager keeps loggers only weakly. */
    private static final Logger moverLogger = Logger.getLogger(PhysicsMover.class.getName());

    public static CreateWorld create() throws Exception {
        if (world == null) {
            moverLogger.addHandler(new Handler() {
                public void publish(LogRecord record) {
                    synchronized (moverLog) {
                        moverLog.add(record.getMessage());
                    }
                }

                public void flush() {
                }

                public void close() {
                }
            });
            feed = new TrackerFeed();
            System.setProperty("tracker.server", "localhost:" + feed.getPort());
            world = new WorldFixture();
            world.initSystem();
            world.initGame();
        } else {
            world.physicsMover.closeAllTrackers();
            world.input.removeFromAttachedHandlers(world.physicsMover.getInputHandler());
            world.rootNode.detachAllChildren();
            feed.forget();
            world.simpleInitGame();
        }
        synchronized (moverLog) {
            moverLog.clear();
        }
        return world;
    }

    public static TrackerFeed feed() {
        return feed;
    }

    public static Node rootNode() {
        return world.rootNode;
    }

    public static PhysicsMover mover() {
        return world.physicsMover;
    }

    public static RagDoll ragdoll() {
        return world.ragdoll;
    }

    /** The messages that the PhysicsMover has logged since create(). */
    public static List<String> moverLog() {
        synchronized (moverLog) {
            return new ArrayList<String>(moverLog);
        }
    }

    /**
     * Runs 150 frames and averages the part's place over the last 100: the part hangs on a spring
     * with the rest of the ragdoll swinging on it, so it swings about its place.
     */
    public static void assertSettlesNear(Vector3f expected, DynamicPhysicsNode part) {
        frames(50);
        Vector3f average = new Vector3f();
        for (int i = 0; i < 100; i++) {
            frames(1);
            average.addLocal(part.getLocalTranslation().divide(100));
        }
        assertTrue(part.getName() + " about " + average + ", not " + expected,
                expected.distance(average) < 0.2f);
    }

    /** Runs the program's per-frame update count times, 20 ms each. */
    public static void frames(int count) {
        world.tpf = 0.02f;
        for (int i = 0; i < count; i++) {
            world.simpleUpdate();
        }
    }
}
