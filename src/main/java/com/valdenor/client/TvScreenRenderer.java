/*
 * Draws one cell of an 8x8 sprite sheet on a square quad centred half a block above the entity
 * origin and turned to its yaw, only while the entity is playing. The cell advances every two
 * client play ticks and wraps, and the quad is sent twice with opposite winding so both faces
 * show.
 */
package com.valdenor.client;

import com.valdenor.entity.TvScreenEntity;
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
 * Draws an animation from a sprite sheet on a full-bright, double-sided flat
 * quad while the entity is playing.
 */
public class TvScreenRenderer extends EntityRenderer<TvScreenEntity> {

    private static final ResourceLocation SHEET = new ResourceLocation("valdenor", "textures/entity/locust/tv_gif_sheet.png");

    private static final int COLS = 8;
    private static final int ROWS = 8;
    private static final float SIZE = 0.94F;

    public TvScreenRenderer(EntityRendererProvider.Context context) {
        super(context);
        // A zero shadow radius means no shadow is drawn under the screen.
        this.f_114477_ = 0.0F;
    }

    @Override
    public ResourceLocation m_5478_(TvScreenEntity entity) { return SHEET; }

    @Override
    public void m_7392_(TvScreenEntity entity, float entityYaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int packedLight) {
        if (!entity.isPlaying()) return;

        // The sheet's last 7 cells are unused, so the animation has 57 frames.
        int frame = (entity.getClientPlayTicks() / 2) % (COLS * ROWS - 7);
        // Example: frame 10 gives col 2, row 1, so u runs 0.25 to 0.375 and v runs 0.125 to 0.25;
        // play tick 114 gives frame 57 % 57 = 0.
        int col = frame % COLS;
        int row = frame / COLS;
        float u0 = col / (float) COLS;
        float u1 = (col + 1) / (float) COLS;
        float v0 = row / (float) ROWS;
        float v1 = (row + 1) / (float) ROWS;
        // Half of the 0.94 edge; the lift below puts the quad's bottom edge at the origin.
        float half = 0.47F;

        pose.m_85836_();
        pose.m_85837_(0.0D, half, 0.0D);
        pose.m_252781_(Axis.f_252436_.m_252977_(-entity.m_146908_()));

        // Packs maximum block and sky light, ignoring packedLight.
        int light = 0x00F000F0;
        VertexConsumer vc = buffers.m_6299_(RenderType.m_110452_(SHEET));
        PoseStack.Pose last = pose.m_85850_();

        // The bottom corners take v1 because texture v grows downward.
        vertex(vc, last, -half, -half, u0, v1, light);
        vertex(vc, last, half, -half, u1, v1, light);
        vertex(vc, last, half, half, u1, v0, light);
        vertex(vc, last, -half, half, u0, v0, light);

        // The same corners in reverse order form the back face.
        vertex(vc, last, -half, half, u0, v0, light);
        vertex(vc, last, half, half, u1, v0, light);
        vertex(vc, last, half, -half, u1, v1, light);
        vertex(vc, last, -half, -half, u0, v1, light);

        pose.m_85849_();
        super.m_7392_(entity, entityYaw, partialTick, pose, buffers, packedLight);
    }

    private static void vertex(VertexConsumer vc, PoseStack.Pose pose, float x, float y, float u, float v, int light) {
        vc.m_252986_(pose.m_252922_(), x, y, 0.0F)
            .m_6122_(255, 255, 255, 255)
            .m_7421_(u, v)
            .m_86008_(OverlayTexture.f_118083_)
            .m_85969_(light)
            .m_252939_(pose.m_252943_(), 0.0F, 1.0F, 0.0F)
            .m_5752_();
    }
}
