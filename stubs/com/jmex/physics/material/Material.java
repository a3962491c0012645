/*
 * Stand-in for jME Physics 2's com.jmex.physics.material.Material, which no registry serves. It
 * holds only what this project calls: the material WOOD, whose density gives a node its mass.
 */
package com.jmex.physics.material;

public class Material {

    /** Wood: about 0.6 times the density of water, which is 1 here. */
    public static final Material WOOD = new Material(0.6f);

    private final float density;

    private Material(float density) {
        this.density = density;
    }

    public float getDensity() {
        return density;
    }
}
