/*
 * Sets up an 800x600 jME window with a first-person camera and key bindings, then builds a physics
 * space, a ragdoll hung under rootNode and a PhysicsMover that ties the ragdoll's parts to tracked
 * bodies. Each frame, simpleUpdate turns one-shot key commands into changes on the mover or the
 * ragdoll and rewrites the matching debug text line. It then has the mover place the tracked parts
 * and steps the physics. initSystem must run before simpleInitGame, since it creates the input
 * handler and mouseLook that simpleInitGame and setDebug use. The debug lines hang under statNode
 * and are shown or hidden only through their node's cull hint.
 */
package builder;

import com.jme.app.SimpleGame;
import com.jme.input.FirstPersonHandler;
import com.jme.input.KeyBindingManager;
import com.jme.input.KeyInput;
import com.jme.input.MouseInput;
import com.jme.input.MouseLookHandler;
import com.jme.math.Vector3f;
import com.jme.renderer.ColorRGBA;
import com.jme.scene.Node;
import com.jme.scene.Spatial;
import com.jme.scene.Text;
import com.jme.system.DisplaySystem;
import com.jme.util.Timer;
import com.jmex.physics.PhysicsSpace;

import physics.PhysicsMover;

import ragdoll.RagDoll;

/**
 * The program's start and its world: the {@link RagDoll} on a {@link PhysicsSpace}, whose parts
 * the {@link PhysicsMover} couples with the tracked bodies.
 */
public class CreateWorld extends SimpleGame {

    /** SimpleGame's own commands with their keys; BaseSimpleGame.update acts on them. */
    private static final String[] GAME_COMMANDS = {"toggle_pause", "step", "toggle_wire",
        "toggle_lights", "toggle_bounds", "toggle_normals", "camera_out", "mem_report", "exit",
        "screen_shot", "parallel_projection", "toggle_depth", "toggle_stats"};
    /**
     * Matched to GAME_COMMANDS by index; initSystem loops over GAME_COMMANDS.length, so a shorter
     * key array throws ArrayIndexOutOfBoundsException. Both arrays hold 13 entries.
     */
    private static final int[] GAME_KEYS = {KeyInput.KEY_P, KeyInput.KEY_ADD, KeyInput.KEY_T,
        KeyInput.KEY_L, KeyInput.KEY_B, KeyInput.KEY_N, KeyInput.KEY_C, KeyInput.KEY_R,
        KeyInput.KEY_ESCAPE, KeyInput.KEY_F1, KeyInput.KEY_F2, KeyInput.KEY_F3, KeyInput.KEY_F4};
    /** This program's commands with their keys; simpleUpdate acts on them. */
    private static final String[] COMMANDS = {"debug", "chosenUp", "chosenDown", "mirror",
        "axes0", "axes1", "axes2", "axes3", "multUp", "multDown", "heightUp", "heightDown",
        "solidColor", "randomColors", "shininessUp", "shininessDown"};
    /**
     * Matched to COMMANDS by index, 16 each. simpleUpdate builds the names "axes0" to "axes3" as
     * "axes" + i, so renaming those entries silently disconnects the keys 0 to 3.
     */
    private static final int[] KEYS = {KeyInput.KEY_G, KeyInput.KEY_U, KeyInput.KEY_J,
        KeyInput.KEY_M, KeyInput.KEY_0, KeyInput.KEY_1, KeyInput.KEY_2, KeyInput.KEY_3,
        KeyInput.KEY_I, KeyInput.KEY_K, KeyInput.KEY_Y, KeyInput.KEY_H, KeyInput.KEY_V,
        KeyInput.KEY_X, KeyInput.KEY_EQUALS, KeyInput.KEY_MINUS};

    /**
     * Package-private, like ragdoll and physicsMover, so that the tests in this package can read
     * them.
     */
    PhysicsSpace physicsSpace;
    RagDoll ragdoll;
    PhysicsMover physicsMover;
    /**
     * Set in initSystem from the first-person handler. setDebug turns it off while the cursor is
     * shown, so calling setDebug before initSystem throws NullPointerException.
     */
    private MouseLookHandler mouseLook;

    /**
     * Starts false, but the cursor and cull state only match it once simpleInitGame calls
     * setDebug(false).
     */
    private boolean debug = false;
    /** The axes configuration last given to the physicsMover. */
    private int axesConfiguration = 0;
    /**
     * Text lines shown in debug mode: 0 the multiplicator and the height multiplier, 1 the axes
     * configuration, 2 the chosen connection and the node mapped to it.
     */
    final Text[] debugQuads = new Text[3];
    /**
     * Its cull hint is the only switch for the debug lines; the Text objects themselves are never
     * hidden.
     */
    private final Node debugNode = new Node("debug quads");

    public static void main(String[] args) {
        CreateWorld app = new CreateWorld();
        // Skips the settings dialog, so the fixed window made in initSystem is used as is.
        app.setConfigShowMode(ConfigShowMode.NeverShow);
        app.start();
    }

    /**
     * BaseSimpleGame's set-up, but with the LWJGL display system taken directly (BaseSimpleGame
     * looks it up through sun.misc.Service, which Java 17 lacks) and in an 800x600 window.
     */
    @Override
    protected void initSystem() {
        display = DisplaySystem.getDisplaySystem();
        // The minimum buffer sizes are set before createWindow so that the window is made with
        // them.
        display.setMinDepthBits(depthBits);
        display.setMinStencilBits(stencilBits);
        display.setMinAlphaBits(alphaBits);
        display.setMinSamples(samples);
        // Width 800, height 600, 24 bits per pixel, 60 Hz, and false for a window rather than full
        // screen.
        display.createWindow(800, 600, 24, 60, false);
        display.setTitle("CreateWorld");
        // The camera is sized from the display after the window exists, so the renderer is ready.
        cam = display.getRenderer().createCamera(display.getWidth(), display.getHeight());
        display.getRenderer().setBackgroundColor(ColorRGBA.black.clone());
        cameraPerspective();
        // The arguments are location, left, up and direction: the camera sits at z = 25 looking
        // down -z, with +y up and -x to its left.
        cam.setFrame(new Vector3f(0, 0, 25), new Vector3f(-1, 0, 0), new Vector3f(0, 1, 0),
                new Vector3f(0, 0, -1));
        cam.update();
        display.getRenderer().setCamera(cam);
        // Key speed 50 and mouse speed 1. Its mouse-look handler is kept so that debug mode can
        // switch it off.
        FirstPersonHandler firstPerson = new FirstPersonHandler(cam, 50, 1);
        mouseLook = firstPerson.getMouseLookHandler();
        // This handler becomes the game's input, which the PhysicsMover receives in
        // simpleInitGame.
        input = firstPerson;
        timer = Timer.getTimer();

        KeyBindingManager keys = KeyBindingManager.getKeyBindingManager();
        for (int i = 0; i < GAME_COMMANDS.length; i++) {
            keys.set(GAME_COMMANDS[i], GAME_KEYS[i]);
        }
        for (int i = 0; i < COMMANDS.length; i++) {
            keys.set(COMMANDS[i], KEYS[i]);
        }
    }

    @Override
    protected void simpleInitGame() {
        // The order matters: the ragdoll is built in the new space, its node goes under rootNode,
        // and only then does the mover receive the input, the scene, the space, the ragdoll and
        // this game.
        physicsSpace = PhysicsSpace.create();
        ragdoll = new RagDoll(physicsSpace);
        rootNode.attachChild(ragdoll.getRagdollNode());
        physicsMover = new PhysicsMover(input, rootNode, physicsSpace, true, ragdoll, this);

        // updateDebugQuads reads the mover, so this loop must follow its creation. Lines are
        // placed 20 pixels apart from the top; for a height of 600 they sit at y 580, 560 and 540.
        for (int i = 0; i < debugQuads.length; i++) {
            debugQuads[i] = Text.createDefaultTextLabel("debug quad " + i);
            debugQuads[i].setLocalTranslation(0, display.getHeight() - 20 * (i + 1), 0);
            debugNode.attachChild(debugQuads[i]);
            updateDebugQuads(i);
        }
        // updateRenderState passes statNode's states down to the newly attached labels.
        statNode.attachChild(debugNode);
        statNode.updateRenderState();
        // Applies the start state: the cursor is hidden, mouse-look is on and the debug lines are
        // culled.
        setDebug(false);
    }

    @Override
    protected void simpleUpdate() {
        KeyBindingManager keys = KeyBindingManager.getKeyBindingManager();
        // With repeats off, a command fires once per key press rather than on every frame while
        // the key is held.
        if (keys.isValidCommand("debug", false)) {
            setDebug(!debug);
        }
        if (keys.isValidCommand("chosenUp", false)) {
            // The value is passed on unchecked, and the mover wraps it: its test shows 16 becoming
            // 0 and -1 becoming 15.
            physicsMover.setChosenNode(physicsMover.getChosenNode() + 1);
            updateDebugQuads(2);
        }
        if (keys.isValidCommand("chosenDown", false)) {
            physicsMover.setChosenNode(physicsMover.getChosenNode() - 1);
            updateDebugQuads(2);
        }
        if (keys.isValidCommand("mirror", false)) {
            physicsMover.mirrorMapping();
            updateDebugQuads(2);
        }
        // Each of the four axes commands is checked. If several are pressed in one frame, the
        // highest one wins, because it is applied last.
        for (int i = 0; i <= 3; i++) {
            if (keys.isValidCommand("axes" + i, false)) {
                axesConfiguration = i;
                physicsMover.setAxesConfiguration(i);
                updateDebugQuads(1);
            }
        }
        if (keys.isValidCommand("multUp", false)) {
            // Steps of 0.1 are shown with two decimals, so a float drift such as 1.0999999 still
            // reads as 1.10.
            physicsMover.setMultiplicator(physicsMover.getMultiplicator() + 0.1f);
            updateDebugQuads(0);
        }
        if (keys.isValidCommand("multDown", false)) {
            physicsMover.setMultiplicator(physicsMover.getMultiplicator() - 0.1f);
            updateDebugQuads(0);
        }
        if (keys.isValidCommand("heightUp", false)) {
            physicsMover.setRagdollHeightMult(physicsMover.getRagdollHeightMult() + 0.01f);
            updateDebugQuads(0);
        }
        if (keys.isValidCommand("heightDown", false)) {
            physicsMover.setRagdollHeightMult(physicsMover.getRagdollHeightMult() - 0.01f);
            updateDebugQuads(0);
        }
        if (keys.isValidCommand("solidColor", false)) {
            // solidColor gives every part one random colour, while randomColors picks a colour per
            // part.
            ragdoll.setColors(ColorRGBA.randomColor());
        }
        if (keys.isValidCommand("randomColors", false)) {
            ragdoll.setRandomColors();
        }
        if (keys.isValidCommand("shininessUp", false)) {
            // Steps of 8. The ragdoll clamps the value to 0 to 128 in updateShininess (see
            // RagDollTest), and only that call pushes it to the materials.
            ragdoll.setShininess(ragdoll.getShininess() + 8);
            ragdoll.updateShininess();
        }
        if (keys.isValidCommand("shininessDown", false)) {
            ragdoll.setShininess(ragdoll.getShininess() - 8);
            ragdoll.updateShininess();
        }

        // Tracked parts are placed before the physics step, so the step with this frame's tpf
        // simulates from the positions just received.
        physicsMover.updatePosition();
        physicsSpace.update(tpf);
    }

    @Override
    protected void cleanup() {
        // The base cleanup runs first, then every tracker connection is closed; ExitTest checks
        // that all 16 sockets see end of stream.
        super.cleanup();
        physicsMover.closeAllTrackers();
    }

    public boolean getDebug() {
        return debug;
    }

    /**
     * Debug mode shows the mouse cursor instead of the mouse-look, so that a click picks the part
     * under the pointer, and shows the debug quads.
     */
    void setDebug(boolean debug) {
        // The field is stored first so that getDebug reflects the new mode.
        this.debug = debug;
        MouseInput.get().setCursorVisible(debug);
        mouseLook.setEnabled(!debug);
        // Never keeps the node drawn and Always keeps it culled, so only the debug mode decides
        // visibility.
        debugNode.setCullHint(debug ? Spatial.CullHint.Never : Spatial.CullHint.Always);
    }

    /**
     * Writes the debug quad's line anew from the current state.
     *
     * @param quad 0 the scale, 1 the axes configuration, 2 the chosen connection
     */
    public void updateDebugQuads(int quad) {
        // Any other number falls to default and leaves all three lines untouched.
        switch (quad) {
            case 0:
                // For example, a multiplicator of 2 and a height multiplier of 0.5 print
                // "Multiplicator: 2.00, height multiplier: 0.50".
                debugQuads[0].print(String.format("Multiplicator: %.2f, height multiplier: %.2f",
                        physicsMover.getMultiplicator(), physicsMover.getRagdollHeightMult()));
                break;
            case 1:
                debugQuads[1].print("Axes configuration: " + axesConfiguration);
                break;
            case 2:
                int chosen = physicsMover.getChosenNode();
                // The connection number is shown 1-based, so chosen index 15 prints as "Connection
                // 16".
                debugQuads[2].print("Connection " + (chosen + 1) + ": "
                        + physicsMover.getNodeName(chosen));
                break;
            default:
                break;
        }
    }
}
