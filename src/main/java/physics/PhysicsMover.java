package physics;

import builder.CreateWorld;

import com.jme.input.InputHandler;
import com.jme.input.action.InputAction;
import com.jme.input.action.InputActionEvent;
import com.jme.intersection.PickData;
import com.jme.intersection.TrianglePickResults;
import com.jme.math.Ray;
import com.jme.math.Vector2f;
import com.jme.math.Vector3f;
import com.jme.scene.Node;
import com.jme.scene.Spatial;
import com.jme.system.DisplaySystem;
import com.jmex.physics.DynamicPhysicsNode;
import com.jmex.physics.Joint;
import com.jmex.physics.PhysicsSpace;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import ragdoll.RagDoll;

import tracker.TrackerEvent;
import tracker.TrackerEventListener;
import tracker.TrackerRigidBody;

/**
 * Components:
 * <br>
 * PhysicsMover
 * <br>
 * It provides methods for coupling of {@link DynamicPhysicsNode}'s
 * of the {@link RagDoll} with {@link TrackerRigidBody}'s.
 *
 */
public class PhysicsMover implements TrackerEventListener
{

    /**
     * Logger for this class.
     */
    private static final Logger logger =
            Logger.getLogger(PhysicsMover.class.getName());
    /**
     * Must match the 16 attach calls in the constructor and the number of tracker rigid bodies.
     */
    private static final int ConnCount = 16;
    private final Node rootNode;
    private PickAction pickAction;
    private MoveAction moveAction;
    /**
     * <b>i-.ty</b> {@link DynamicPhysicsNode} je spojen s <b>i-.tym</b> {@link Joint} {@code ->}
     * {@code joints[i]} a s <b>i-.tym</b> {@link TrackerRigidBody}
     * {@code ->} {@code trackerRigidBodies[i]}.
     */
    private TrackerRigidBody[] trackerRigidBodies = new TrackerRigidBody[ConnCount];
    /**
     * Pozice, na ktere se presouva <b>i-.ty</b> pomocny uzel {@code ->} {@code myNodes[i]}.
     * Ziskavaji se z {@link TrackerEvent}u prenasobene {@code multiplicator}.
     */
    private Vector3f[] anchors = new Vector3f[ConnCount];
    /**
     * Pomocne uzly bez gravitace. Kazdy je pres {@code worldJoints[i]} ukotven
     * ve svete a pres {@code joints[i]} spojen s uzlem ragdollu.
     */
    private DynamicPhysicsNode[] myNodes =
            new DynamicPhysicsNode[ConnCount];
    /**
     * Uzly ragdollu naposledy pripojene k jednotlivym spojenim.
     */
    private DynamicPhysicsNode[] lastNodes =
            new DynamicPhysicsNode[ConnCount];
    /**
     * Klouby mezi pomocnymi uzly a uzly ragdollu.
     */
    private Joint[] joints = new Joint[ConnCount];
    /**
     * Klouby ukotvujici pomocne uzly ve svete.
     */
    private Joint[] worldJoints = new Joint[ConnCount];
    /**
     * True once a tracker event has arrived for the connection; release clears it.
     */
    private boolean[] connections = new boolean[ConnCount];
    private boolean[] prepareToRelease = new boolean[ConnCount];
    /**
     * True while the connection's joints hold its ragdoll node.
     */
    private boolean[] attached = new boolean[ConnCount];
    /**
     * Reference na {@link RagDoll}, jehoz uzly jsou mapovany.
     */
    private RagDoll ragdoll;
    /**
     * Svet aplikace; urcuje, zda je zapnut debug rezim.
     */
    private CreateWorld world;
    /**
     * Handler for the picking and mouse movement actions.
     */
    private InputHandler inputHandler;
    /**
     * Scale of the tracker positions.
     */
    private float multiplicator = 5.76f;
    /**
     * Scale of the Y coordinate of the tracker positions.
     */
    private float ragdollHeightMult = 0.82f;
    /**
     * For switching axes.
     */
    private int axesConfiguration = 0;
    /**
     * Index of the connection to which a clicked {@link DynamicPhysicsNode}
     * is mapped.
     */
    private int chosenNode = 0;
    /**
     * Mapping {@link DynamicPhysicsNode}s and theirs numbers.
     */
    private final Map<DynamicPhysicsNode, Integer> nodesMapping = new HashMap<DynamicPhysicsNode, Integer>();
    /**
     * Position of mouse on the screen.
     */
    private final Vector2f mousePosition = new Vector2f();
    /**
     * Its Z coordinate is changed by the mouse wheel.
     */
    private final Vector3f pickedScreenPos = new Vector3f();
    /**
     * Used by the {@code pickVisual}.
     */
    private final Ray pickRay = new Ray();
    /**
     * Used by the {@code pickVisual}.
     */
    private final TrianglePickResults pickResults = new TrianglePickResults();

    public PhysicsMover(InputHandler input, Node rootNode,
            PhysicsSpace physicsSpace, boolean allowRotation,
            RagDoll ragdoll, CreateWorld world)
    {

        this.ragdoll = ragdoll;
        this.world = world;

        for (int i = 0; i < ConnCount; i++)
        {
            this.prepareToRelease[i] = false;
            this.attached[i] = false;
            this.connections[i] = false;
            // Pocatecni pozice je [0;0;0].
            this.anchors[i] = new Vector3f(0f, 0f, 0f);
            this.myNodes[i] = physicsSpace.createDynamicNode();
            this.myNodes[i].setName("Physics Picker Helper Node" + (i + 1));
            // Without gravity the helper stays where the world joint and the tracker anchor place
            // it.
            this.myNodes[i].setAffectedByGravity(false);
            this.lastNodes[i] = null;

            this.worldJoints[i] = physicsSpace.createJoint();
            this.joints[i] = physicsSpace.createJoint();
            // Rotace os. Jinak je rotace zamknuta.
            if (allowRotation)
            {
                this.joints[i].createRotationalAxis().setDirection(Vector3f.UNIT_X);
                this.joints[i].createRotationalAxis().setDirection(Vector3f.UNIT_Y);
                this.joints[i].createRotationalAxis().setDirection(Vector3f.UNIT_Z);
            }
            // Pruzina kloubu.
            this.joints[i].setSpring(2000f, 200f);
            // The index i is passed to the rigid body, and onTrackerEvent uses it as the
            // connection index.
            this.trackerRigidBodies[i] = new TrackerRigidBody("Rigid Body " + (i + 1), i, this);
            this.trackerRigidBodies[i].addTrackerEventListener(this);
        }
        this.inputHandler = new InputHandler();
        input.addToAttachedHandlers(inputHandler);
        this.rootNode = rootNode;
        this.activatePhysicsPicker();

        // Pocatecni mapovani uzlu ragdollu.
        this.attach(ragdoll.getHead(), 0);                     // Node 1
        this.attach(ragdoll.getLHand(), 1);
        this.attach(ragdoll.getRHand(), 2);
        this.attach(ragdoll.getLLegLower(), 3);
        this.attach(ragdoll.getRLegLower(), 4);
        this.attach(ragdoll.getLArmUpper(), 5);
        this.attach(ragdoll.getRArmUpper(), 6);
        this.attach(ragdoll.getMidTorso(), 7);
        this.attach(ragdoll.getLFoot(), 8);
        this.attach(ragdoll.getRFoot(), 9);
        this.attach(ragdoll.getLArmLower(), 10);
        this.attach(ragdoll.getRArmLower(), 11);
        this.attach(ragdoll.getLLegUpper(), 12);
        this.attach(ragdoll.getRLegUpper(), 13);
        this.attach(ragdoll.getUpperTorso(), 14);
        this.attach(ragdoll.getLowerTorso(), 15);               // Node 16
    }

    public void closeAllTrackers()
    {
        // Uzavrit vsech 16 trackeru.
        for (int i = 0; i < ConnCount; i++)
        {
            this.trackerRigidBodies[i].trackerClose();
        }
    }

    public InputHandler getInputHandler()
    {
        return this.inputHandler;
    }

    private void activatePhysicsPicker()
    {
        // Leve tlacitko mysi, zadna osa.
        this.pickAction = new PickAction();
        this.inputHandler.addAction(this.pickAction, "mouse", 0, -1, false);

        // Zadne tlacitko, vsechny osy.
        this.moveAction = new MoveAction();
        this.inputHandler.addAction(this.moveAction, "mouse", -1, Integer.MIN_VALUE, false);
    }

    /**
     * Marks the {@link DynamicPhysicsNode} to be released
     * in the next {@link #updatePosition()}.
     *
     * @param node
     */
    public void prepareToRelease(int node)
    {
        // The release is deferred to updatePosition, which is synchronized, instead of detaching
        // the joints here.
        this.prepareToRelease[node] = true;
        logger.info("Preparing to release the node n. " + node + ".");
    }

    /**
     * Releases the attached {@link DynamicPhysicsNode}.
     *
     * @param node
     */
    public void release(int node)
    {
        this.prepareToRelease[node] = false;
        this.joints[node].detach();
        this.worldJoints[node].detach();
        // lastNodes[node] must not be null here. After release, connections[node] is false, so
        // updatePosition re-attaches the node only after a new tracker event.
        this.lastNodes[node].clearDynamics();
        this.myNodes[node].setActive(false);
        this.attached[node] = false;
        this.connections[node] = false;
        logger.info("The node n. " + node + " was released.");
    }

    /**
     * Attaches the {@link DynamicPhysicsNode} to the connection {@code node}
     * with joints.
     */
    private void attach(DynamicPhysicsNode physicsNode, int node)
    {
        this.lastNodes[node] = physicsNode;

        // This overwrites any earlier index stored for physicsNode; mirrorMapping and the swap in
        // pickVisual read these indices back.
        this.nodesMapping.put(physicsNode, node);

        // Pomocny uzel se presune do teziste pripojovaneho uzlu.
        physicsNode.updateWorldVectors();
        // getCenterOfMass writes into the helper's translation and localToWorld then converts that
        // same vector in place. updateWorldVectors comes first so the conversion uses the node's
        // current transform.
        physicsNode.localToWorld(physicsNode.getCenterOfMass(this.myNodes[node].getLocalTranslation()), this.myNodes[node].getLocalTranslation());
        this.myNodes[node].setActive(true);

        // Nastaveni kotvenych bodu kloubu.
        this.worldJoints[node].setAnchor(this.myNodes[node].getLocalTranslation());
        this.worldJoints[node].attach(this.myNodes[node]);
        this.joints[node].attach(this.myNodes[node], physicsNode);
        // The zero anchor lies at the helper's origin, which was just moved to the centre of mass
        // of the ragdoll node.
        this.joints[node].setAnchor(new Vector3f());
        this.attached[node] = true;
        logger.info("The node n. " + node + " was attached.");
    }

    /**
     * Stores the scaled tracker position into anchors[node].
     * 
     * @param event
     * @param node 
     */
    public void onTrackerEvent(TrackerEvent event, int node)
    {
        // Marks that this connection has received tracker data; updatePosition uses this to
        // re-attach a released node.
        this.connections[node] = true;
        switch (this.axesConfiguration)
        {
            case 0:
                // Example with multiplicator 5.76 and ragdollHeightMult 0.82: tracker (1, 2, 0.5)
                // gives (5.76, 9.4464, 2.88); case 1 turns X into -5.76.
                this.anchors[node] = event.getTranslationV3f().mult(this.multiplicator).mult(new Vector3f(1f, this.ragdollHeightMult, 1f));
                break;
            case 1:
                this.anchors[node] = event.getTranslationV3f().mult(this.multiplicator).mult(new Vector3f(-1f, this.ragdollHeightMult, 1f));
                break;
            case 2:
                this.anchors[node] = event.getTranslationV3f().mult(this.multiplicator).mult(new Vector3f(1f, this.ragdollHeightMult, -1f));
                break;
            case 3:
                this.anchors[node] = event.getTranslationV3f().mult(this.multiplicator).mult(new Vector3f(-1f, this.ragdollHeightMult, -1f));
                break;
            default:
                throw new IllegalArgumentException("This axes configuration doesn't exist!");
        }
    }

    /**
     * 0 : no axis inverted;
     * <br> 1 : X inverted;
     * <br> 2 : Z inverted;
     * <br> 3 : X and Z inverted.
     *
     * @param axesConfiguration
     */
    public void setAxesConfiguration(int axesConfiguration)
    {
        if ((axesConfiguration < 0) || (axesConfiguration > 3))
        {
            // default settings
            this.axesConfiguration = 0;
            logger.warning("Wrong axes configuration: "
                    + axesConfiguration
                    + ". Default settings used instead.");
        }
        else
        {
            this.axesConfiguration = axesConfiguration;
        }
    }

    /**
     * Moves the helper nodes {@code myNodes[]} to the tracker positions.
     */
    public synchronized void updatePosition()
    {
        for (int i = 0; i < ConnCount; i++)
        {
            if (this.attached[i])
            {
                if (this.prepareToRelease[i])
                {
                    this.release(i);
                    // Only one pending release is handled per call; the loop stops here and the
                    // later connections are not moved until the next update.
                    break;
                }
                else if (this.anchors[i].x != 0f)
                {
                    // Instantly sets the geometry at the anchor.
                    this.myNodes[i].getLocalTranslation().set(this.anchors[i]);
                    // The world joint is anchored again and re-attached at every update so that it
                    // holds the helper at its new position.
                    this.worldJoints[i].setAnchor(this.myNodes[i].getLocalTranslation());
                    this.worldJoints[i].attach(this.myNodes[i]);
                }
                else
                {
                    this.release(i);
                }
            }
            else if ((!this.attached[i])
                    && (this.connections[i])
                    && (this.lastNodes[i] != null))
            {
                this.attach(this.lastNodes[i], i);
                // Instantly sets the geometry at the anchor.
                this.myNodes[i].getLocalTranslation().set(this.anchors[i]);
                this.worldJoints[i].setAnchor(this.myNodes[i].getLocalTranslation());
                this.worldJoints[i].attach(this.myNodes[i]);
            }
        }   // End For.
    }

    public float getMultiplicator()
    {
        return multiplicator;
    }

    /**
     * Sets the scale of the tracker positions.
     *
     * @param multiplicator
     */
    public void setMultiplicator(float multiplicator)
    {
        this.multiplicator = multiplicator;
    }

    public float getRagdollHeightMult()
    {
        return ragdollHeightMult;
    }

    public void setRagdollHeightMult(float ragdollHeightMult)
    {
        this.ragdollHeightMult = ragdollHeightMult;
    }

    /**
     * Returns the name of the node mapped to the connection.
     *
     * @param node
     * @return String lastNodes[].getName()
     */
    public String getNodeName(int node)
    {
        // Valid indices are below ConnCount; the fallback text is returned while a connection has
        // no node yet.
        if (node >= ConnCount)
        {
            throw new IllegalArgumentException("There is no ragdoll node with this number!");
        }
        if (this.lastNodes[node] != null)
        {
            return this.lastNodes[node].getName();
        }
        else
        {
            return "uzel neni jeste namapovan";
        }
    }

    private class PickAction extends InputAction
    {

        public void performAction(InputActionEvent evt)
        {
            // Picking reacts only to a button press, and only while the world is in debug mode.
            if (!evt.getTriggerPressed()
                    || !world.getDebug())
            {
                return;
            }

            // Nastaveni predpokladu k pikovani. Zacatek v kamere.
            DisplaySystem.getDisplaySystem().getWorldCoordinates(mousePosition, 0f, pickRay.origin);
            // Koncovy bod v kamere.
            DisplaySystem.getDisplaySystem().getWorldCoordinates(mousePosition, 0.3f, pickRay.direction);
            // Smer paprsku.
            pickRay.direction.subtractLocal(pickRay.origin).normalizeLocal();
            pickVisual();
        }
    }

    private void pickVisual()
    {
        this.pickResults.clear();
        this.pickResults.setCheckDistance(true); // Vysledky serazene podle vzdalenosti.
        this.rootNode.findPick(this.pickRay, this.pickResults);
        // Results are sorted by distance, so the nearest hit that lies under a DynamicPhysicsNode
        // wins.
        for (int i = 0; i < this.pickResults.getNumber(); i++)
        {
            final PickData data = this.pickResults.getPickData(i);
            if ((data.getTargetTris() != null) && (data.getTargetTris().size() > 0))
            {
                Spatial target = data.getTargetMesh();
                // Walks up the parents from the hit mesh, so a mesh inside a physics node selects
                // that node.
                while (target != null)
                {
                    if (target instanceof DynamicPhysicsNode)
                    {
                        DynamicPhysicsNode pickedNode = (DynamicPhysicsNode) target;
                        // Picking the node already on chosenNode changes no mapping. A physics
                        // node that is not in lastNodes leaves the mapping unchanged too, yet the
                        // debug quads are still updated.
                        if (this.lastNodes[chosenNode] != pickedNode)
                        {                            // Provede mapovani na uzel
                            for (int j = 0; j < this.lastNodes.length; j++)
                            {
                                if (this.lastNodes[j] == pickedNode)
                                {                    // Prohozeni mapovani
                                    // The displaced node is re-attached first because this call
                                    // still reads lastNodes[chosenNode], which the next attach
                                    // overwrites with pickedNode; in the other order both
                                    // connections would end up on pickedNode.
                                    this.attach(this.lastNodes[chosenNode], j);
                                    this.attach(pickedNode, this.chosenNode);
                                    break;
                                }
                            }
                        }
                        this.world.updateDebugQuads(2);
                        return;
                    }
                    else
                    {
                        target = target.getParent();
                    }
                }   // End While. Pruchod hierarchii smerem k rodicum.
            }   // End If.
        }   // End For.
    }

    private class MoveAction extends InputAction
    {

        /**
         * Updates the mouse position and, by the mouse wheel,
         * {@code pickedScreenPos.z}.
         */
        public void performAction(InputActionEvent evt)
        {
            switch (evt.getTriggerIndex())
            {
                case 0:
                    // The trigger position is a fraction of the screen, e.g. 0.5 on an 800 pixel
                    // wide display gives x = 400.
                    mousePosition.x = evt.getTriggerPosition() * DisplaySystem.getDisplaySystem().getWidth();
                    break;
                case 1:
                    mousePosition.y = evt.getTriggerPosition() * DisplaySystem.getDisplaySystem().getHeight();
                    break;
                case 2:
                    if (evt.getTriggerDelta() > 0)
                    {
                        // Each wheel-up step moves z a tenth of the way toward 1, e.g. 0 to 0.1
                        // and 0.1 to 0.19.
                        pickedScreenPos.z = pickedScreenPos.z + (1 - pickedScreenPos.z) / 10;
                    }
                    else
                    {
                        // This is the exact inverse of the wheel-up step, so 0.19 goes back to 0.1
                        // and 0.1 to 0; below 0 it keeps going, e.g. 0 becomes -1/9.
                        pickedScreenPos.z = (pickedScreenPos.z * 10 - 1) / 9;
                    }
                    break;
                default:
                    break;
            }
        }
    }   // End class MoveAction.

    public int getChosenNode()
    {
        return chosenNode;
    }

    public void setChosenNode(int chosenNode)
    {
        // Out-of-range values wrap around: 16 or more gives 0, any negative value gives ConnCount
        // - 1 (15).
        if (chosenNode >= ConnCount)
        {
            this.chosenNode = 0;
        }
        else if (chosenNode < 0)
        {
            this.chosenNode = ConnCount - 1;
        }
        else
        {
            this.chosenNode = chosenNode;
        }
    }

    /**
     * Swaps the mapping of the left and right side pairs of nodes.
     */
    public void mirrorMapping()
    {
        // The index of the left node is saved before the first attach, because that attach
        // overwrites its entry in nodesMapping. Every node read here must already have a mapping,
        // which the constructor provides.
        int tmpNode = this.nodesMapping.get(this.ragdoll.getLHand());
        this.attach(this.ragdoll.getLHand(), this.nodesMapping.get(this.ragdoll.getRHand()));
        this.attach(this.ragdoll.getRHand(), tmpNode);
        tmpNode = this.nodesMapping.get(this.ragdoll.getLArmLower());
        this.attach(this.ragdoll.getLArmLower(), this.nodesMapping.get(this.ragdoll.getRArmLower()));
        this.attach(this.ragdoll.getRArmLower(), tmpNode);
        tmpNode = this.nodesMapping.get(this.ragdoll.getLArmUpper());
        this.attach(this.ragdoll.getLArmUpper(), this.nodesMapping.get(this.ragdoll.getRArmUpper()));
        this.attach(this.ragdoll.getRArmUpper(), tmpNode);
        tmpNode = this.nodesMapping.get(this.ragdoll.getLFoot());
        this.attach(this.ragdoll.getLFoot(), this.nodesMapping.get(this.ragdoll.getRFoot()));
        this.attach(this.ragdoll.getRFoot(), tmpNode);
        tmpNode = this.nodesMapping.get(this.ragdoll.getLLegLower());
        this.attach(this.ragdoll.getLLegLower(), this.nodesMapping.get(this.ragdoll.getRLegLower()));
        this.attach(this.ragdoll.getRLegLower(), tmpNode);
        tmpNode = this.nodesMapping.get(this.ragdoll.getLLegUpper());
        this.attach(this.ragdoll.getLLegUpper(), this.nodesMapping.get(this.ragdoll.getRLegUpper()));
        this.attach(this.ragdoll.getRLegUpper(), tmpNode);
    }
}
