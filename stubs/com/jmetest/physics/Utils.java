/*
 * Stand-in for the colouring helper com.jmetest.physics.Utils of jME Physics 2's tests, which no
 * registry serves. It holds only what this project calls.
 */
package com.jmetest.physics;

import com.jme.renderer.ColorRGBA;
import com.jme.scene.Spatial;
import com.jme.scene.state.MaterialState;
import com.jme.system.DisplaySystem;

public class Utils {

    /**
     * Gives the spatial a material state with the colour as ambient and diffuse colour and the
     * shininess, with a white specular colour so that the shininess shows.
     */
    public static void color(Spatial spatial, ColorRGBA color, int shininess) {
        MaterialState material = DisplaySystem.getDisplaySystem().getRenderer().createMaterialState();
        material.setAmbient(color);
        material.setDiffuse(color);
        material.setSpecular(ColorRGBA.white);
        material.setShininess(shininess);
        spatial.setRenderState(material);
        spatial.updateRenderState();
    }
}
