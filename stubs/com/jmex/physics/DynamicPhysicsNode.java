/*
 * Stand-in for jME Physics 2's com.jmex.physics.DynamicPhysicsNode, which no registry serves: a
 * scene node with an ode4j body. It holds only what this project calls.
 */
package com.jmex.physics;

import com.jme.bounding.BoundingBox;
import com.jme.bounding.BoundingVolume;
import com.jme.math.Vector3f;
import com.jme.scene.Geometry;
import com.jme.scene.Node;
import com.jme.scene.Spatial;
import com.jmex.physics.material.Material;

import org.ode4j.math.DQuaternionC;
import org.ode4j.math.DVector3C;
import org.ode4j.ode.DBody;
import org.ode4j.ode.DMass;
import org.ode4j.ode.OdeHelper;

public class DynamicPhysicsNode extends Node {

    private static final long serialVersionUID = 1L;

    final DBody body;
    private Material material;
    private final Vector3f centerOfMass = new Vector3f();
    /** The translation that the body was last placed at or read from. */
    private final Vector3f bodyTranslation = new Vector3f();

    DynamicPhysicsNode(DBody body) {
        super("DynamicPhysicsNode");
        this.body = body;
    }

    public void setAffectedByGravity(boolean affected) {
        body.setGravityMode(affected);
    }

    public void setMaterial(Material material) {
        this.material = material;
    }

    /**
     * Gives the body the mass of the attached geometry's bounds, filled with the material's
     * density (1 without a material). The mass is centred on the body.
     */
    public void generatePhysicsGeometry() {
        BoundingVolume bound = null;
        for (Spatial child : getChildren()) {
            if (child instanceof Geometry && ((Geometry) child).getModelBound() != null) {
                BoundingVolume childBound = ((Geometry) child).getModelBound().transform(
                        child.getLocalRotation(), child.getLocalTranslation(), child.getLocalScale());
                bound = (bound == null) ? childBound : bound.merge(childBound);
            }
        }
        if (bound == null) {
            return;
        }
        bound.getCenter(centerOfMass);
        float mass = ((material == null) ? 1f : material.getDensity()) * bound.getVolume();
        DMass dMass = OdeHelper.createMass();
        if (bound instanceof BoundingBox) {
            BoundingBox box = (BoundingBox) bound;
            dMass.setBoxTotal(mass, 2 * box.xExtent, 2 * box.yExtent, 2 * box.zExtent);
        } else {
            dMass.setSphereTotal(mass, Math.cbrt(3 * bound.getVolume() / (4 * Math.PI)));
        }
        body.setMass(dMass);
    }

    /**
     * Stores the centre of mass, in the node's own coordinates, in store.
     */
    public Vector3f getCenterOfMass(Vector3f store) {
        return store.set(centerOfMass);
    }

    /** Stops the body: no velocity, no force. */
    public void clearDynamics() {
        body.setLinearVel(0, 0, 0);
        body.setAngularVel(0, 0, 0);
        body.setForce(0, 0, 0);
        body.setTorque(0, 0, 0);
    }

    public void setActive(boolean active) {
        if (active) {
            body.enable();
        } else {
            body.disable();
        }
    }

    /** Places the body at the node's translation when the code has set it since the last time. */
    void moveBodyToNode() {
        if (!getLocalTranslation().equals(bodyTranslation)) {
            bodyTranslation.set(getLocalTranslation());
            body.setPosition(bodyTranslation.x, bodyTranslation.y, bodyTranslation.z);
        }
    }

    void moveNodeToBody() {
        DVector3C position = body.getPosition();
        bodyTranslation.set((float) position.get0(), (float) position.get1(), (float) position.get2());
        getLocalTranslation().set(bodyTranslation);
        DQuaternionC rotation = body.getQuaternion();
        getLocalRotation().set((float) rotation.get1(), (float) rotation.get2(),
                (float) rotation.get3(), (float) rotation.get0());
    }
}
