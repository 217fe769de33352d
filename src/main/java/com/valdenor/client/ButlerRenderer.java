/*
 * Draws ButlerEntity with one fixed texture and a shadow radius set in the constructor. The actual
 * mesh drawing is handed to ButlerMeshRenderer, which also gets the entity's frozen-pose flag; the
 * base renderer's own rendering runs after that.
 */
package com.valdenor.client;

import com.valdenor.entity.ButlerEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

/**
 * Renders the Butler: supplies his texture and hands the mesh drawing to ButlerMeshRenderer.
 */
public class ButlerRenderer extends EntityRenderer<ButlerEntity> {

    private static final ResourceLocation TEXTURE =
            new ResourceLocation("valdenor", "textures/entity/butler_model.png");

    public ButlerRenderer(EntityRendererProvider.Context context) {
        super(context);
        // Half-block shadow radius.
        this.f_114477_ = 0.5f;
    }

    @Override
    public ResourceLocation m_5478_(ButlerEntity entity) {
        return TEXTURE;
    }

    @Override
    public void m_7392_(ButlerEntity entity, float entityYaw, float partialTick,
                        PoseStack pose, MultiBufferSource buffers, int packedLight) {
        // The frozen flag is read from the entity each frame, so the static-pose switch follows
        // the entity's current state.
        ButlerMeshRenderer.render(entity, entityYaw, partialTick, pose, buffers, packedLight,
                TEXTURE, entity.isFrozenPose());
        // The base-class call runs after the mesh is drawn, so the base renderer's own rendering
        // still takes place.
        super.m_7392_(entity, entityYaw, partialTick, pose, buffers, packedLight);
    }
}
