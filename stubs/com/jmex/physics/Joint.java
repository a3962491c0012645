/*
 * Stand-in for jME Physics 2's com.jmex.physics.Joint, which no registry serves. It holds only what
 * this project calls and builds an ode4j joint whose kind follows its axes: none is a fixed joint,
 * one rotational axis a hinge, two a universal joint, three a ball joint, a translational axis a
 * slider. Every change rebuilds the ode4j joint from where the nodes stand at that moment.
 */
package com.jmex.physics;

import java.util.ArrayList;
import java.util.List;

import com.jme.math.Vector3f;

import org.ode4j.math.DVector3;
import org.ode4j.ode.DBallJoint;
import org.ode4j.ode.DBody;
import org.ode4j.ode.DFixedJoint;
import org.ode4j.ode.DHingeJoint;
import org.ode4j.ode.DJoint;
import org.ode4j.ode.DSliderJoint;
import org.ode4j.ode.DUniversalJoint;
import org.ode4j.ode.OdeHelper;

public class Joint {

    private final PhysicsSpace space;
    private final List<JointAxis> axes = new ArrayList<JointAxis>();
    private DynamicPhysicsNode node1;
    private DynamicPhysicsNode node2;
    /** Relative to node1's position when two nodes are joined, in the world for one node. */
    private final Vector3f anchor = new Vector3f();
    private float spring = Float.NaN;
    private float damping;
    private DJoint joint;

    Joint(PhysicsSpace space) {
        this.space = space;
    }

    public JointAxis createRotationalAxis() {
        return addAxis(new JointAxis(this, false));
    }

    public JointAxis createTranslationalAxis() {
        return addAxis(new JointAxis(this, true));
    }

    private JointAxis addAxis(JointAxis axis) {
        axes.add(axis);
        rebuild();
        return axis;
    }

    /** Makes the joint soft, as a spring with that damping would be. */
    public void setSpring(float spring, float damping) {
        this.spring = spring;
        this.damping = damping;
        rebuild();
    }

    public void setAnchor(Vector3f anchor) {
        this.anchor.set(anchor);
        rebuild();
    }

    /** Joins the two nodes where their translations stand now. */
    public void attach(DynamicPhysicsNode node1, DynamicPhysicsNode node2) {
        this.node1 = node1;
        this.node2 = node2;
        node1.moveBodyToNode();
        node2.moveBodyToNode();
        rebuild();
    }

    /** Joins the node to the world where its translation stands now. */
    public void attach(DynamicPhysicsNode node) {
        this.node1 = node;
        this.node2 = null;
        node.moveBodyToNode();
        rebuild();
    }

    public void detach() {
        node1 = null;
        node2 = null;
        rebuild();
    }

    void rebuild() {
        if (joint != null) {
            joint.destroy();
            joint = null;
        }
        if (node1 == null) {
            return;
        }
        Vector3f a = (node2 == null) ? anchor : node1.getLocalTranslation().add(anchor);
        int rotational = 0;
        JointAxis translational = null;
        for (JointAxis axis : axes) {
            if (axis.translational) {
                translational = axis;
            } else {
                rotational++;
            }
        }
        if (translational != null) {
            DSliderJoint slider = OdeHelper.createSliderJoint(space.world);
            joint = attachBodies(slider);
            slider.setAxis(direction(translational));
            // ODE counts the position from where the nodes stand now; the axis counts it from
            // node2 (from the world's origin for one node), so the stops are shifted by the start.
            Vector3f start = (node2 == null) ? node1.getLocalTranslation()
                    : node1.getLocalTranslation().subtract(node2.getLocalTranslation());
            float position = start.dot(translational.direction.normalize());
            slider.setParam(DJoint.PARAM_N.dParamLoStop1, translational.positionMinimum - position);
            slider.setParam(DJoint.PARAM_N.dParamHiStop1, translational.positionMaximum - position);
        } else if (rotational == 0) {
            DFixedJoint fixed = OdeHelper.createFixedJoint(space.world);
            joint = attachBodies(fixed);
            fixed.setFixed();
        } else if (rotational == 1) {
            DHingeJoint hinge = OdeHelper.createHingeJoint(space.world);
            joint = attachBodies(hinge);
            hinge.setAnchor(a.x, a.y, a.z);
            hinge.setAxis(direction(axes.get(0)));
            setStops(hinge, axes.get(0), DJoint.PARAM_N.dParamLoStop1, DJoint.PARAM_N.dParamHiStop1);
        } else if (rotational == 2) {
            DUniversalJoint universal = OdeHelper.createUniversalJoint(space.world);
            joint = attachBodies(universal);
            universal.setAnchor(a.x, a.y, a.z);
            universal.setAxis1(direction(axes.get(0)));
            universal.setAxis2(direction(axes.get(1)));
            setStops(universal, axes.get(0), DJoint.PARAM_N.dParamLoStop1, DJoint.PARAM_N.dParamHiStop1);
            setStops(universal, axes.get(1), DJoint.PARAM_N.dParamLoStop2, DJoint.PARAM_N.dParamHiStop2);
        } else {
            DBallJoint ball = OdeHelper.createBallJoint(space.world);
            joint = attachBodies(ball);
            ball.setAnchor(a.x, a.y, a.z);
        }
        if (!Float.isNaN(spring)) {
            // The usual mapping of a spring and damper onto ODE's error reduction and constraint
            // force mixing for the step h: ERP = h k / (h k + d), CFM = 1 / (h k + d).
            float hk = PhysicsSpace.STEP * spring;
            joint.setParam(DJoint.PARAM_N.dParamERP1, hk / (hk + damping));
            joint.setParam(DJoint.PARAM_N.dParamCFM1, 1 / (hk + damping));
        }
    }

    private DJoint attachBodies(DJoint newJoint) {
        DBody body2 = (node2 == null) ? null : node2.body;
        newJoint.attach(node1.body, body2);
        return newJoint;
    }

    private static DVector3 direction(JointAxis axis) {
        return new DVector3(axis.direction.x, axis.direction.y, axis.direction.z);
    }

    private static void setStops(DJoint joint, JointAxis axis, DJoint.PARAM_N low, DJoint.PARAM_N high) {
        joint.setParam(low, axis.positionMinimum);
        joint.setParam(high, axis.positionMaximum);
    }
}
