/*
 * Draws the entity as a single textured quad whose bottom edge sits at the entity's position. Each
 * frame the quad is turned by the camera orientation taken from f_114476_ and then by a 180-degree
 * yaw. Height is fixed at HEIGHT and width follows IMAGE_ASPECT. m_5478_ and the vertex buffer
 * both use the one TEXTURE. Texture filtering is changed once per process, guarded by a static
 * flag.
 */
package com.valdenor.client;

import com.valdenor.entity.SleepParalysisEntity;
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
 * Renders the Colossus sprite as a single camera-facing quad whose feet rest at the
 * entity's position.
 */
public class SleepParalysisRenderer extends EntityRenderer<SleepParalysisEntity> {

    private static final ResourceLocation TEXTURE =
            new ResourceLocation("valdenor", "textures/entity/colossus.png");

    private static final float IMAGE_ASPECT = 0.8435374f;

    private static final float HEIGHT = 5.0f;

    /**
     * Static, so every renderer instance shares it and the filter call runs at most once per
     * process.
     */
    private static boolean filterApplied;

    public SleepParalysisRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.f_114477_ = 0.0f;
    }

    /** Switches the texture to linear filtering once, on first render. */
    private static void ensureSmoothFilter() {
        if (filterApplied) {
            return;
        }
        // The flag is set before the call, so the call is not tried again even if it throws.
        filterApplied = true;
        Minecraft.m_91087_().m_91097_().m_118506_(TEXTURE).m_117960_(true, false);
    }

    @Override
    public ResourceLocation m_5478_(SleepParalysisEntity e) { return TEXTURE; }

    @Override
    public void m_7392_(SleepParalysisEntity e, float yaw, float partialTick, PoseStack pose,
                        MultiBufferSource buffers, int light) {
        ensureSmoothFilter();
        // Width is HEIGHT × IMAGE_ASPECT, so the quad keeps the image's width-to-height ratio.
        float width = HEIGHT * IMAGE_ASPECT;
        float halfW = width / 2f;

        pose.m_85836_();
        // Moving up by half the height before rotating and back down afterwards makes the rotation
        // pivot on the quad's vertical centre, not on its feet.
        pose.m_85837_(0, HEIGHT/2, 0);
        pose.m_252781_(this.f_114476_.m_253208_());   // face camera then turn 180
        pose.m_252781_(Axis.f_252436_.m_252977_(180.0F));
        pose.m_85837_(0, -HEIGHT/2, 0);

        VertexConsumer vc = buffers.m_6299_(RenderType.m_110452_(TEXTURE));
        PoseStack.Pose last = pose.m_85850_();
        // Front face: full texture, left to right.
        vertex(vc, last, -halfW, 0f, 0f, 1, light);
        // v is 1 on the bottom edge and 0 on the top edge, so the image appears upright. Only
        // these four vertices are emitted, with no reversed copy.
        vertex(vc, last,  halfW, 0f, 1f, 1, light);
        vertex(vc, last,  halfW, HEIGHT, 1f, 0f, light);
        vertex(vc, last, -halfW, HEIGHT, 0f, 0f, light);
        // The pose is popped before super runs, so super receives the pose without this quad's
        // rotation.
        pose.m_85849_();
        super.m_7392_(e, yaw, partialTick, pose, buffers, light);
    }

    /**
     * Emits one vertex with opaque white colour, OverlayTexture.f_118083_, the light value passed
     * in and an upward normal.
     */
    private static void vertex(VertexConsumer vc, PoseStack.Pose pose,
                               float x, float y, float u, float v, int light) {
        vc.m_252986_(pose.m_252922_(), x, y, 0.0f)
          .m_6122_(255, 255, 255, 255)
          .m_7421_(u, v)
          .m_86008_(OverlayTexture.f_118083_)
          .m_85969_(light)
          .m_252939_(pose.m_252943_(), 0.0f, 1.0f, 0.0f)
          .m_5752_();
    }
}
