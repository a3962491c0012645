/*
 * Checks the ragdoll's colours and shininess by reading the MaterialState of each of its 16 child
 * parts. materials() lists the children in node order, so index i names the same part on every
 * call. The tests show that updateShininess clamps the value to 0 to 128 (200 gives 128, -5 gives
 * 0) and keeps each part's colour, whether that is one solid colour or a different one per part.
 */
package ragdoll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import builder.WorldFixture;

import com.jme.renderer.ColorRGBA;
import com.jme.scene.Spatial;
import com.jme.scene.state.MaterialState;
import com.jme.scene.state.RenderState;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class RagDollTest {

    private RagDoll ragdoll;

    @Before
    public void setUp() throws Exception {
        WorldFixture.create();
        ragdoll = WorldFixture.ragdoll();
    }

    private List<MaterialState> materials() {
        List<MaterialState> materials = new ArrayList<MaterialState>();
        for (Spatial part : ragdoll.getRagdollNode().getChildren()) {
            // The cast expects every child to carry a material state; a part without one would add
            // null and fail later on getDiffuse.
            materials.add((MaterialState) part.getRenderState(RenderState.RS_MATERIAL));
        }
        assertEquals(16, materials.size());
        return materials;
    }

    @Test
    public void aSolidColourIsKeptAndShininessClampedTo0To128() {
        ragdoll.setColors(ColorRGBA.red);
        ragdoll.setShininess(200);
        ragdoll.updateShininess();
        for (MaterialState material : materials()) {
            assertEquals(ColorRGBA.red, material.getDiffuse());
            assertEquals(128, material.getShininess(), 0);
        }
        ragdoll.setShininess(-5);
        ragdoll.updateShininess();
        assertEquals(0, materials().get(0).getShininess(), 0);
    }

    @Test
    public void randomColoursPerPartAreKeptThroughUpdateShininess() {
        ragdoll.setRandomColors();
        List<ColorRGBA> colours = new ArrayList<ColorRGBA>();
        for (MaterialState material : materials()) {
            colours.add(material.getDiffuse());
        }
        // At least two distinct colours among the 16 tells per-part colours from one shared
        // colour.
        assertTrue(new HashSet<ColorRGBA>(colours).size() > 1);
        ragdoll.setShininess(64);
        ragdoll.updateShininess();
        for (int i = 0; i < 16; i++) {
            assertEquals(colours.get(i), materials().get(i).getDiffuse());
            assertEquals(64, materials().get(i).getShininess(), 0);
        }
    }
}
