package com.valdenor.client;

import com.valdenor.entity.LeanerEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

/**
 * Renders a Leaner Stalker: a single square card with the Stalker's art, turned
 * to the entity's yaw and rolled about its feet by the entity's lean angle.
 */
public class LeanerRenderer extends EntityRenderer<LeanerEntity> {

    private static final ResourceLocation TEXTURE = new ResourceLocation(
            "valdenor", "textures/entity/twixxel/stalkerjumpscare.png");

    public LeanerRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.f_114477_ = 0.0f; // no shadow
    }

    @Override
    public ResourceLocation m_5478_(LeanerEntity entity) {
        return TEXTURE;
    }

    @Override
    public void m_7392_(LeanerEntity entity, float yaw, float partialTick,
                       PoseStack pose, MultiBufferSource buffers, int light) {
        // A zero or negative render height falls back to 2.7; the card is as wide as it is tall.
        float h = entity.getRenderHeight() > 0f ? entity.getRenderHeight() : 2.7f; // square card
        float halfW = h / 2f;
        boolean mirror = entity.isMirrored();
        // The lean is interpolated with partialTick so the tilt moves smoothly between ticks.
        float roll = entity.getLeanLerped(partialTick); // signed tilt (degrees)

        pose.m_85836_();
        // Turn to the entity's yaw, then roll the whole card about its feet.
        pose.m_252781_(Axis.f_252436_.m_252977_(-entity.m_146908_())); // face the entity's yaw
        // Rolling after the yaw turn tilts the card within its own plane; the origin is the feet,
        // so they stay put.
        pose.m_252781_(Axis.f_252403_.m_252977_(roll)); // lean
        VertexConsumer vc = buffers.m_6299_(RenderType.m_110452_(TEXTURE));
        PoseStack.Pose last = pose.m_85850_();
        // Two quads with opposite winding so the card is visible from both sides.
        // Mirror L/R via U.
        float uLeft = mirror ? 1f : 0f, uRight = mirror ? 0f : 1f;
        vertex(vc, last, -halfW, 0, uLeft, 1, light);
        vertex(vc, last,  halfW, 0, uRight, 1, light);
        vertex(vc, last,  halfW, h, uRight, 0, light);
        vertex(vc, last, -halfW, h, uLeft, 0, light);
        vertex(vc, last, -halfW, h, uLeft, 0, light);
        vertex(vc, last,  halfW, h, uRight, 0, light);
        vertex(vc, last,  halfW, 0, uRight, 1, light);
        vertex(vc, last, -halfW, 0, uLeft, 1, light);
        pose.m_85849_();
        super.m_7392_(entity, yaw, partialTick, pose, buffers, light);
    }

    static void vertex(VertexConsumer vc, PoseStack.Pose pose,
                       float x, float y, float u, float v, int light) {
        vc.m_252986_(pose.m_252922_(), x, y, 0f)
                .m_6122_(255, 255, 255, 255)
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(light)
                .m_252939_(pose.m_252943_(), 0f, 1f, 0f)
                .m_5752_();
    }
}
