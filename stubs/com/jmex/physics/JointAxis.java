/*
 * Stand-in for jME Physics 2's com.jmex.physics.JointAxis, which no registry serves: one axis of a
 * Joint, rotational or translational, with its direction and stops. It holds only what this
 * project calls; every change rebuilds the joint.
 */
package com.jmex.physics;

import com.jme.math.Vector3f;

public class JointAxis {

    private final Joint joint;
    final boolean translational;
    final Vector3f direction = new Vector3f(Vector3f.UNIT_X);
    float positionMinimum = Float.NEGATIVE_INFINITY;
    float positionMaximum = Float.POSITIVE_INFINITY;

    JointAxis(Joint joint, boolean translational) {
        this.joint = joint;
        this.translational = translational;
    }

    public void setDirection(Vector3f direction) {
        this.direction.set(direction);
        joint.rebuild();
    }

    public void setPositionMinimum(float positionMinimum) {
        this.positionMinimum = positionMinimum;
        joint.rebuild();
    }

    public void setPositionMaximum(float positionMaximum) {
        this.positionMaximum = positionMaximum;
        joint.rebuild();
    }

    /**
     * The ode4j universal joint always turns its second axis with the second node, which is what
     * the project asks for with true; there is nothing more to set.
     */
    public void setRelativeToSecondObject(boolean relativeToSecondObject) {
    }
}
