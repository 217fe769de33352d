/*
 * Defines the flashlight mesh used by FlashlightLayer: one part named PART_NAME, made of four
 * boxes laid end to end along negative z, posed at a fixed offset and baked against a 64×32
 * texture. LAYER_LOCATION is the key the layer definition is registered and looked up under.
 */
package com.valdenor.client;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;

public final class FlashlightModel {

    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(
            new ResourceLocation("valdenor", "flashlight"), "main");

    public static final String PART_NAME = "flashlight";

    private FlashlightModel() {
    }

    public static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        // Each m_171514_ call sets the texture offset for the box after it. The boxes cover z
        // −0.8…0, −4.8…−0.8, −6.0…−4.8 and −6.3…−6.0, so they meet with no gaps, and the third is
        // the widest at 2.8.
        root.m_171599_(PART_NAME, CubeListBuilder.m_171558_()
                        .m_171514_(0, 0).m_171481_(-1.2f, -1.2f, -0.8f, 2.4f, 2.4f, 0.8f)
                        .m_171514_(0, 8).m_171481_(-1.0f, -1.0f, -4.8f, 2.0f, 2.0f, 4.0f)
                        .m_171514_(20, 0).m_171481_(-1.4f, -1.4f, -6.0f, 2.8f, 2.8f, 1.2f)
                        .m_171514_(20, 10).m_171481_(-1.3f, -1.3f, -6.3f, 2.6f, 2.6f, 0.3f),
                PartPose.m_171419_(5.5f, -1.5f, 2.2f));
        // The 64×32 size must match the flashlight_on and flashlight_off textures that
        // FlashlightLayer binds.
        return LayerDefinition.m_171565_(mesh, 64, 32);
    }
}
