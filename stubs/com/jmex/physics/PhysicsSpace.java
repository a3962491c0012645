/*
 * Stand-in for jME Physics 2's com.jmex.physics.PhysicsSpace, which no registry serves. It holds
 * only what this project calls and hands the physics on to ode4j. Nothing in the project collides,
 * so there is no collision here.
 */
package com.jmex.physics;

import java.util.ArrayList;
import java.util.List;

import org.ode4j.ode.DWorld;
import org.ode4j.ode.OdeHelper;

public class PhysicsSpace {

    /** The fixed step in seconds that update divides the elapsed time into. */
    static final float STEP = 0.01f;

    final DWorld world;
    private final List<DynamicPhysicsNode> nodes = new ArrayList<DynamicPhysicsNode>();
    /** Elapsed time not stepped yet. */
    private float pending;

    private PhysicsSpace() {
        OdeHelper.initODE2(0);
        world = OdeHelper.createWorld();
        world.setGravity(0, -9.81, 0);
    }

    public static PhysicsSpace create() {
        return new PhysicsSpace();
    }

    public DynamicPhysicsNode createDynamicNode() {
        DynamicPhysicsNode node = new DynamicPhysicsNode(OdeHelper.createBody(world));
        nodes.add(node);
        return node;
    }

    public Joint createJoint() {
        return new Joint(this);
    }

    /**
     * Moves the bodies of the nodes whose translation was set since the last update, steps the
     * world over the elapsed time in fixed steps and writes each body's place back to its node.
     */
    public void update(float seconds) {
        for (DynamicPhysicsNode node : nodes) {
            node.moveBodyToNode();
        }
        pending += seconds;
        while (pending >= STEP) {
            world.quickStep(STEP);
            pending -= STEP;
        }
        for (DynamicPhysicsNode node : nodes) {
            node.moveNodeToBody();
        }
    }
}
