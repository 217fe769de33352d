/*
 * Draws the HouseWalker as one textured quad that always turns to face the camera, 5.5 blocks tall
 * and narrower than it is tall, with a 0.5 shadow. Each render call first makes sure smooth
 * filtering has been turned on for the texture, then builds the quad around the entity's feet.
 */
package com.valdenor.client;

import com.valdenor.entity.HouseWalkerEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

/**
 * Renders the HouseWalker: a single-quad BILLBOARD like the Hand's, but with a
 * taller-than-wide aspect.
 */
public class HouseWalkerRenderer extends EntityRenderer<HouseWalkerEntity> {

    private static final ResourceLocation TEXTURE = new ResourceLocation(
            "valdenor", "textures/entity/colossus.png");
    // Smooth filtering is applied once, at first render.
    private static boolean filterApplied;

    public HouseWalkerRenderer(EntityRendererProvider.Context context) {
        super(context);
        // The shadow radius of 0.5 is the only shadow among these card renderers.
        this.f_114477_ = 0.5f;
    }

    /**
     * Shared by every instance through the static flag, so the texture setting runs at most once
     * per client session.
     */
    private static void ensureSmoothFilter() {
        if (filterApplied) return;
        // The flag is set before the texture call, so the call is not retried on a later frame
        // even if it fails.
        filterApplied = true;
        net.minecraft.client.Minecraft.m_91087_().m_91097_()
                .m_118506_(TEXTURE).m_117960_(true, false);
    }

    @Override
    public ResourceLocation m_5478_(HouseWalkerEntity entity) {
        return TEXTURE;
    }

    @Override
    public void m_7392_(HouseWalkerEntity entity, float yaw, float partialTick,
                       PoseStack pose, MultiBufferSource buffers, int light) {
        ensureSmoothFilter();
        float h = 5.5f;    // visual height
        // With h = 5.5 the width comes to about 4.64, so halfW is about 2.32 and halfH is 2.75.
        float w = h * 0.8435374f; // width/height aspect of the art: taller than wide
        float halfW = w / 2f, halfH = h / 2f;

        pose.m_85836_();
        pose.m_85837_(0, halfH, 0); // rotate about the quad's centre
        pose.m_252781_(this.f_114476_.m_253208_()); // billboard to the camera
        pose.m_252781_(Axis.f_252436_.m_252977_(180f)); // art faces the right way
        pose.m_85837_(0, -halfH, 0);

        VertexConsumer vc = buffers.m_6299_(RenderType.m_110452_(TEXTURE));
        PoseStack.Pose last = pose.m_85850_();
        // Bottom edge at y = 0 takes v = 1 and top edge at y = h takes v = 0, so the image stands
        // upright with its base at the entity's feet.
        vertex(vc, last, -halfW, 0,  0, 1, light);
        vertex(vc, last,  halfW, 0,  1, 1, light);
        vertex(vc, last,  halfW, h,  1, 0, light);
        vertex(vc, last, -halfW, h,  0, 0, light);
        pose.m_85849_();
        super.m_7392_(entity, yaw, partialTick, pose, buffers, light);
    }

    /**
     * Every vertex gets opaque white colour, no overlay, the given light and an upward normal, so
     * only the texture and light change how it looks.
     */
    private static void vertex(VertexConsumer vc, PoseStack.Pose pose,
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
