package ragdoll;

import com.jme.bounding.BoundingBox;
import com.jme.bounding.BoundingSphere;
import com.jme.math.FastMath;
import com.jme.math.Vector3f;
import com.jme.renderer.ColorRGBA;
import com.jme.scene.Node;
import com.jme.scene.shape.Capsule;
import com.jmetest.physics.Utils;
import com.jmex.physics.DynamicPhysicsNode;
import com.jmex.physics.Joint;
import com.jmex.physics.JointAxis;
import com.jmex.physics.PhysicsSpace;
import com.jmex.physics.material.Material;

/**
 * Represents and constructs a collection of DynamicPhysicsNodes and Joints
 * to create a rigid body likeness to a human.
 */
public class RagDoll {

    /** Parent node for the ragdoll. */
    private Node ragdollNode;

    /** Single physics space for this entire ragdoll to exist within. */
    private PhysicsSpace physicsSpace;

    /** DPNs representing all our body parts. */
    private DynamicPhysicsNode head;
    private DynamicPhysicsNode upperTorso;
    private DynamicPhysicsNode midTorso;
    private DynamicPhysicsNode lowerTorso;
    private DynamicPhysicsNode lArmUpper;
    private DynamicPhysicsNode lArmLower;
    private DynamicPhysicsNode rArmUpper;
    private DynamicPhysicsNode rArmLower;
    private DynamicPhysicsNode lLegUpper;
    private DynamicPhysicsNode lLegLower;
    private DynamicPhysicsNode rLegUpper;
    private DynamicPhysicsNode rLegLower;
    private DynamicPhysicsNode lFoot;
    private DynamicPhysicsNode rFoot;
    private DynamicPhysicsNode lHand;
    private DynamicPhysicsNode rHand;
    
    /** Shininess of our bodyparts. */
    private int shininess = 15;
    
    /**
     * Each Colors[] element corresponds to an element in the following order:
     * { head, upperTorso, midTorso, lowerTorso, lArmUpper, lArmLower,
     * rArmUpper, rArmLower, lLegUpper, lLegLower, rLegUpper, rLegLower, lFoot,
     * rFoot, lHand, rHand, solidColors }
     */
    private ColorRGBA[] colors = new ColorRGBA[17];

    /**
     * Initialize all variables and construct the ragdoll body.
     *
     * @param physicsSpace
     *      the PhysicsSpace within which our ragdoll exists
     */
    public RagDoll(PhysicsSpace physicsSpace) {
        this.physicsSpace = physicsSpace;
        ragdollNode = new Node();
        // physicsSpace has to be assigned first because buildRagdoll creates every node and joint
        // from it.
        buildRagdoll();
    }

    /**
     * Constructs the entire ragDoll body & joints, and loads it into the
     * physicsSpace.
     */
    public void buildRagdoll() {

        /* ***** HEAD ***** */
        head = physicsSpace.createDynamicNode();
        // The head is built without createNodeWithCapsule, so it gets a bounding sphere instead of
        // a box and no material is set on it here.
        head.setName("hlava");
        ragdollNode.attachChild(head);
        Capsule headCapsule = new Capsule("hlava", 9, 9, 9, 0.4f, 0.4f);
        headCapsule.setModelBound(new BoundingSphere());
        headCapsule.updateModelBound();
        head.attachChild(headCapsule);
        head.generatePhysicsGeometry();
        // The position is set after geometry generation. It places the node without affecting the
        // generated shape.
        head.getLocalTranslation().set(0, 1.7f, 0);


        /* ***** TORSO ***** */
        upperTorso = createNodeWithCapsule("horni torzo", 0.4f, 1.75f,
                Vector3f.UNIT_Z, 0, 0.8f, 0);
        // Parts are placed by absolute local translations along a shared X/Y layout. Changing one
        // part's y without matching its joint anchors will pull the joints apart at start.
        midTorso = createNodeWithCapsule("stredni torzo", 0.4f, 1.75f, null, 0,
                -0.35f, 0);
        lowerTorso = createNodeWithCapsule("dolni torzo", 0.3f, 1.5f,
                Vector3f.UNIT_Z, 0, -1.5f, 0);


        /* ***** ARMS ***** */
        // pravá ruka
        lArmUpper = createNodeWithCapsule("prava paze", 0.3f, 1.2f,
                Vector3f.UNIT_Z, -1.8f, 0.9f, 0);
        lArmLower = createNodeWithCapsule("pravy loket", 0.3f, 1.2f,
                Vector3f.UNIT_Z, -3.2f, 0.9f, 0);

        // levá ruka
        rArmUpper = createNodeWithCapsule("leva paze", 0.3f, 1.2f,
                Vector3f.UNIT_Z, 1.8f, 0.9f, 0);
        rArmLower = createNodeWithCapsule("levy loket", 0.3f, 1.2f,
                Vector3f.UNIT_Z, 3.2f, 0.9f, 0);


        /* ***** LEGS ***** */
        // pravá noha
        lLegUpper = createNodeWithCapsule("prave stehno", 0.3f, 1.6f, null,
                -0.75f, -2.5f, 0);
        lLegLower = createNodeWithCapsule("prave lytko", 0.3f, 1.6f, null,
                -0.75f, -4.3f, 0);

        // levá noha
        rLegUpper = createNodeWithCapsule("leve stehno", 0.3f, 1.6f, null,
                0.75f, -2.5f, 0);
        rLegLower = createNodeWithCapsule("leve lytko", 0.3f, 1.6f, null,
                0.75f, -4.3f, 0);


        /* ***** FEET ***** */
        lFoot = createNodeWithCapsule("prave chodidlo", 0.3f, 0.4f, Vector3f.UNIT_X,
                    -0.75f, -5.3f, 0.2f);
        rFoot = createNodeWithCapsule("leve chodidlo", 0.3f, 0.4f, Vector3f.UNIT_X,
                0.75f, -5.3f, 0.2f);


        /* ***** HANDS ***** */
        lHand = createNodeWithCapsule("prava dlan", 0.3f, 0.3f, Vector3f.UNIT_Z,
                -4.1f, 0.9f, 0);
        rHand = createNodeWithCapsule("leva dlan", 0.3f, 0.3f, Vector3f.UNIT_Z,
                4.1f, 0.9f, 0);
        
        // Must run after every body part exists, since it colors all sixteen nodes. It also clears
        // colors[16], so updateShininess starts in per-part color mode.
        setRandomColors();

        
        /* ***** JOINTS ***** */
        
        // linking head to upperTorso
        Joint jointNeck = physicsSpace.createJoint();
        // Head is node1 here, the reverse of the torso-first order used for the limbs.
        jointNeck.attach(head, upperTorso);
        // The neck uses a translational axis, so the head slides along Y within 0.9..1 instead of
        // rotating. That is why it does not go through join, which only creates rotational axes.
        JointAxis jointNeckAxis = jointNeck.createTranslationalAxis();
        jointNeckAxis.setDirection(Vector3f.UNIT_Y);
        jointNeckAxis.setPositionMinimum(0.9f);
        jointNeckAxis.setPositionMaximum(1);

        // linking LEFT arm and shoulder
        join(upperTorso, lArmUpper, new Vector3f(-1f, 0.2f, 0), Vector3f.UNIT_Z,
                Vector3f.UNIT_Y, -1.4f, 0.9f);
        // linking RIGHT arm and shoulder
        join(upperTorso, rArmUpper, new Vector3f(1f, 0.2f, 0), Vector3f.UNIT_Z,
                Vector3f.UNIT_Y, -0.9f, 1.4f);

        // linking upperTorso and midTorso
        join(upperTorso, midTorso, new Vector3f(0, -0.5f, 0), Vector3f.UNIT_X, 0, 0.2f);
        // linking midTorso and lowerTorso
        join(midTorso, lowerTorso, new Vector3f(0, -0.7f, 0), Vector3f.UNIT_X, 0, 0.2f);

        // linking lowerArms with upperArms
        join(rArmUpper, rArmLower, new Vector3f(0.8f, 0, 0),
                Vector3f.UNIT_Y, 0, 2);
        join(lArmUpper, lArmLower, new Vector3f(-0.8f, 0, 0),
                Vector3f.UNIT_Y, -2, 0);

        // linking legs
        join(lowerTorso, lLegUpper, new Vector3f(-0.75f, 0, 0),
                Vector3f.UNIT_X, Vector3f.UNIT_Z, 0, 1.8f);
        join(lowerTorso, rLegUpper, new Vector3f(0.75f, 0, 0),
                Vector3f.UNIT_X, Vector3f.UNIT_Z, 0, 1.8f);

        // linking knee joints
        join(lLegUpper, lLegLower, new Vector3f(0, -0.9f, 0),
            Vector3f.UNIT_X, -2.8f, 0);
        join(rLegUpper, rLegLower, new Vector3f(0, -0.9f, 0),
            Vector3f.UNIT_X, -2.8f, 0);

        // linking feet
        join(rLegLower, rFoot, new Vector3f(0, -1f, 0), Vector3f.UNIT_X, 0, 0.5f);
        join(lLegLower, lFoot, new Vector3f(0, -1f, 0), Vector3f.UNIT_X, 0, 0.5f);

        // linking hands with lowerArms
        join(rArmLower, rHand, new Vector3f(0.7f, 0, 0),
                Vector3f.UNIT_Z, 0, 1);
        join(lArmLower, lHand, new Vector3f(-0.7f, 0, 0),
                Vector3f.UNIT_Z, -1, 0);
    }

    /**
     * Sets all ragdoll bodyparts to solid color
     * 
     * @param color
     *            the color for the ragdoll's bodyparts
     */
    public void setColors(ColorRGBA color) {
        
        // A non-null colors[16] marks solid-color mode. updateShininess then reapplies this single
        // color instead of entries 0..15.
        colors[16] = color;
        
        Utils.color(head, color, shininess);
        Utils.color(upperTorso, color, shininess);
        Utils.color(midTorso, color, shininess);
        Utils.color(lowerTorso, color, shininess);
        Utils.color(lArmUpper, color, shininess);
        Utils.color(lArmLower, color, shininess);
        Utils.color(rArmUpper, color, shininess);
        Utils.color(rArmLower, color, shininess);
        Utils.color(lLegUpper, color, shininess);
        Utils.color(lLegLower, color, shininess);
        Utils.color(rLegUpper, color, shininess);
        Utils.color(rLegLower, color, shininess);
        Utils.color(lFoot, color, shininess);
        Utils.color(rFoot, color, shininess);
        Utils.color(lHand, color, shininess);
        Utils.color(rHand, color, shininess);
    }

    /**
     * Makes ragdoll bodyparts different random colors
     */
    public void setRandomColors() {
        
        // sets colors one by one and stores them in colors[] array
        colors[16] = null;
        
        // Each part's color is stored at the index listed in the colors[] comment. updateShininess
        // reads them back by the same indices, so the two orders must stay in step.
        ColorRGBA color = ColorRGBA.randomColor();
        Utils.color(head, color, shininess);
        colors[0] = color;
        
        color = ColorRGBA.randomColor();
        Utils.color(upperTorso, color, shininess);
        colors[1] = color;
        
        color = ColorRGBA.randomColor();
        Utils.color(midTorso, color, shininess);
        colors[2] = color;
        
        color = ColorRGBA.randomColor();
        Utils.color(lowerTorso, color, shininess);
        colors[3] = color;
        
        color = ColorRGBA.randomColor();
        Utils.color(lArmUpper, color, shininess);
        colors[4] = color;
        
        color = ColorRGBA.randomColor();
        Utils.color(lArmLower, color, shininess);
        colors[5] = color;
        
        color = ColorRGBA.randomColor();
        Utils.color(rArmUpper, color, shininess);
        colors[6] = color;
        
        color = ColorRGBA.randomColor();
        Utils.color(rArmLower, color, shininess);
        colors[7] = color;
        
        color = ColorRGBA.randomColor();
        Utils.color(lLegUpper, color, shininess);
        colors[8] = color;
        
        color = ColorRGBA.randomColor();
        Utils.color(lLegLower, color, shininess);
        colors[9] = color;
        
        color = ColorRGBA.randomColor();
        Utils.color(rLegUpper, color, shininess);
        colors[10] = color;
        
        color = ColorRGBA.randomColor();
        Utils.color(rLegLower, color, shininess);
        colors[11] = color;
        
        color = ColorRGBA.randomColor();
        Utils.color(lFoot, color, shininess);
        colors[12] = color;
        
        color = ColorRGBA.randomColor();
        Utils.color(rFoot, color, shininess);
        colors[13] = color;
        
        color = ColorRGBA.randomColor();
        Utils.color(lHand, color, shininess);
        colors[14] = color;
        
        color = ColorRGBA.randomColor();
        Utils.color(rHand, color, shininess);
        colors[15] = color;
    }

    /**
     * Sets ragdoll bodyparts material's shininess
     * 
     * @param shininess
     *            the shininess of bodyparts
     */
    public void setShininess(int shininess) {
        
        // Clamps to 0..128. For example, 200 becomes 128 and -5 becomes 0. This only stores the
        // value; the parts are not recolored until updateShininess or a color setter runs.
        if (shininess > 128) { // max shininess
            this.shininess = 128;
        } else if (shininess < 0){ // min shininess
            this.shininess = 0;
        }else { // in limit range
            this.shininess = shininess;
        }    
    }

    /**
     * Gets bodyparts material's shininess
     * 
     * @return shininess of ragdoll material
     */
    public int getShininess() {
        return shininess;
    }     
    
    /**
     * Sets shininess to all its bodyparts according to member variable
     * shininess and colors[] array.
     */
    public void updateShininess() {
        
        // Entries 0..15 are filled by setRandomColors, which the constructor always calls, so they
        // are set whenever this branch runs.
        if (colors[16] == null) { // no solid color stored at index 16
        
            Utils.color(head, colors[0], shininess);
            Utils.color(upperTorso, colors[1], shininess);
            Utils.color(midTorso, colors[2], shininess);
            Utils.color(lowerTorso, colors[3], shininess);
            Utils.color(lArmUpper, colors[4], shininess);
            Utils.color(lArmLower, colors[5], shininess);
            Utils.color(rArmUpper, colors[6], shininess);
            Utils.color(rArmLower, colors[7], shininess);
            Utils.color(lLegUpper, colors[8 ], shininess);
            Utils.color(lLegLower, colors[9], shininess);
            Utils.color(rLegUpper, colors[10], shininess);
            Utils.color(rLegLower, colors[11], shininess);
            Utils.color(lFoot, colors[12], shininess);
            Utils.color(rFoot, colors[13], shininess);
            Utils.color(lHand, colors[14], shininess);
            Utils.color(rHand, colors[15], shininess);
            
        } else { // there exist only one solid color
            
            // Reapplies the stored solid color with the current shininess. This also writes
            // colors[16] back to the same value.
            setColors(colors[16]);
        }
        
    }
    
    /**
     * Create a DynamicPhysicsNode with a capsule. 
     * This function greatly reduces redundancy of creating rigid body bodyparts.
     * 
     * @param name the name for the DPN
     * @param radius the radius of the capsule
     * @param height the height of the capsule
     * @param rotate90Axis specifies a non-null vector for an axis to recline this shape
     * @param x desired local translation x
     * @param y desired local translation y
     * @param z desired local translation z
     * @return the DPN containing the capsule
     */
    private DynamicPhysicsNode createNodeWithCapsule(String name, float radius, float height,
        Vector3f rotate90Axis, float x, float y, float z) {
        // Every part made here gets Material.WOOD, a capsule with a bounding box, and a place
        // under ragdollNode.
        DynamicPhysicsNode node = physicsSpace.createDynamicNode();
        node.setName(name);
        node.setMaterial(Material.WOOD);
        Capsule capsule = new Capsule(name, 9, 9, 9, radius, height);
        capsule.setModelBound(new BoundingBox());
        capsule.updateModelBound();
        node.attachChild(capsule);
        // A null axis leaves the capsule in its default orientation. The torso middle and the leg
        // segments rely on this.
        if (rotate90Axis != null) {
            // The rotation goes on the capsule, not on the physics node. The node's own
            // translation set below stays independent of the tilt. This must happen before
            // generatePhysicsGeometry so the generated geometry follows the rotated capsule.
            capsule.getLocalRotation().fromAngleAxis(FastMath.HALF_PI, rotate90Axis);

        }
        // Physics geometry is built from what is attached at this moment. Attaching or rotating
        // the capsule after this call would not change the physics shape.
        node.generatePhysicsGeometry();
        node.getLocalTranslation().set(x, y, z);
        // Every part hangs under ragdollNode, so attaching or detaching that node moves the whole
        // body in the scene graph.
        ragdollNode.attachChild(node);
        return node;
    }

    /**
     * Join two DynamicPhysicsNodes with a one axis joint. This function greatly
     * reduces the redundancy of coding physics joints.
     * 
     * @param node1
     *            the first DPN
     * @param node2
     *            the second DPN
     * @param anchor
     *            the anchor where the two DPNs will be joined at
     * @param axis1
     *            the unit vector for rotational axis
     * @param min
     *            the minimum for the joint axis
     * @param max
     *            the maximum for the joint axis
     */
    private void join(DynamicPhysicsNode node1, DynamicPhysicsNode node2, Vector3f anchor,
        Vector3f axis1, float min, float max) {
        // Each call adds a new joint to the shared physicsSpace. Calling buildRagdoll again adds a
        // second set of parts and joints, since nothing here removes the first.
        Joint j = physicsSpace.createJoint();
        // node1 is the parent side of each link (torso, upper limb); node2 is the part hanging off
        // it.
        j.attach(node1, node2);
        j.setAnchor(anchor);
        JointAxis jAxis1 = j.createRotationalAxis();
        jAxis1.setDirection(axis1);
        // Each limit is widened by 0.3 beyond the requested range. For example, the left
        // shoulder's axis1 range of -1.4..0.9 becomes -1.7..1.2, and the knee's -2.8..0 becomes
        // -3.1..0.3.
        jAxis1.setPositionMinimum(min - 0.3f);
        jAxis1.setPositionMaximum(max + 0.3f);
    }

    /**
     * Join two DynamicPhysicsNodes with a two axes joint.
     * See join(node1, node2,vector, vector, float, float)
     * 
     * @param node1
     *            the first DPN
     * @param node2
     *            the second DPN
     * @param anchor
     *            the anchor where the two DPNs will be joined at
     * @param axis1
     *            the unit vector for rotational axis
     * @param axis2
     *            the unit vector for secondary rotational axis
     * @param min1
     *            the minimum for the axis1
     * @param max1
     *            the maximum for the axis1
     */
    private void join(DynamicPhysicsNode node1, DynamicPhysicsNode node2, Vector3f anchor,
        Vector3f axis1, Vector3f axis2, float min1, float max1) {
        Joint j = physicsSpace.createJoint();
        j.attach(node1, node2);
        j.setAnchor(anchor);
        JointAxis jAxis1 = j.createRotationalAxis();
        jAxis1.setDirection(axis1);
        // Same 0.3 widening as the single-axis join. min1 and max1 apply to axis1 only.
        jAxis1.setPositionMinimum(min1 - 0.3f);
        jAxis1.setPositionMaximum(max1 + 0.3f);
        JointAxis jAxis2 = j.createRotationalAxis();
        // The second axis direction is taken in node2's frame, so it turns with the attached part
        // rather than with node1.
        jAxis2.setRelativeToSecondObject(true);
        jAxis2.setDirection(axis2);
        // axis2 gets a fixed minimum of -0.3 no matter which parts are joined. No caller value
        // reaches it.
        jAxis2.setPositionMinimum(-0.3f);
    }

    /**
     * Retrieve the node at the top of the ragdoll hierarchy so you can deal
     * with it as a scene node without worrying about other parts.
     * 
     * @return the node that is the parent for the entire ragdoll
     */
    public Node getRagdollNode() {
        // Returns the same node for the object's lifetime; body parts are added to it, never
        // replaced.
        return ragdollNode;
    }

    /**
     * @return the head DPN
     */
    public DynamicPhysicsNode getHead() {
        return head;
    }

    /**
     * @return the lArmLower DPN
     */
    public DynamicPhysicsNode getLArmLower() {
        return lArmLower;
    }

    /**
     * @return the lArmUpper DPN
     */
    public DynamicPhysicsNode getLArmUpper() {
        return lArmUpper;
    }

    /**
     * @return the lFoot DPN
     */
    public DynamicPhysicsNode getLFoot() {
        return lFoot;
    }

    /**
     * @return the lHand DPN
     */
    public DynamicPhysicsNode getLHand() {
        return lHand;
    }

    /**
     * @return the lLegLower DPN
     */
    public DynamicPhysicsNode getLLegLower() {
        return lLegLower;
    }

    /**
     * @return the lLegUpper DPN
     */
    public DynamicPhysicsNode getLLegUpper() {
        return lLegUpper;
    }

    /**
     * @return the lowerTorso DPN
     */
    public DynamicPhysicsNode getLowerTorso() {
        return lowerTorso;
    }

    /**
     * @return the midTorso DPN
     */
    public DynamicPhysicsNode getMidTorso() {
        return midTorso;
    }

    /**
     * @return the rArmLower DPN
     */
    public DynamicPhysicsNode getRArmLower() {
        return rArmLower;
    }

    /**
     * @return the rArmUpper DPN
     */
    public DynamicPhysicsNode getRArmUpper() {
        return rArmUpper;
    }

    /**
     * @return the rFoot DPN
     */
    public DynamicPhysicsNode getRFoot() {
        return rFoot;
    }

    /**
     * @return the rHand DPN
     */
    public DynamicPhysicsNode getRHand() {
        return rHand;
    }

    /**
     * @return the rLegLower DPN
     */
    public DynamicPhysicsNode getRLegLower() {
        return rLegLower;
    }

    /**
     * @return the rLegUpper DPN
     */
    public DynamicPhysicsNode getRLegUpper() {
        return rLegUpper;
    }

    /**
     * @return the upperTorso DPN
     */
    public DynamicPhysicsNode getUpperTorso() {
        return upperTorso;
    }
}
