/*
 * Renders the colossus as one flat textured quad standing on the entity's position. Each frame it
 * makes sure the texture uses linear filtering and scales a fixed image height and the entity's
 * half width by the entity's render scale. It then rotates about the vertical axis by the entity's
 * yaw and emits the quad's front and back faces before handing off to the base renderer.
 */
package com.valdenor.client;

import com.valdenor.entity.ColossusEntity;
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
 * Single full-body colossus image drawn as a double-sided quad, turned with the
 * entity's yaw.
 */
public class ColossusRenderer extends EntityRenderer<ColossusEntity> {

    private static final ResourceLocation TEXTURE =
            new ResourceLocation("valdenor", "textures/entity/colossus_v2.png");
    /**
     * Static, so the filter switch happens once for the whole client and is shared by every
     * renderer instance.
     */
    private static boolean filterApplied;

    public ColossusRenderer(EntityRendererProvider.Context context) {
        super(context);
        // A zero shadow radius stops the base renderer from drawing a ground shadow.
        this.f_114477_ = 0.0F;
    }

    /** Switch the image's texture to linear (blurred) filtering once. */
    private static void ensureSmoothFilter() {
        if (filterApplied) {
            return;
        }
        // The arguments turn blur on and mipmapping off for this texture only.
        filterApplied = true;
        Minecraft.m_91087_().m_91097_().m_118506_(TEXTURE).m_117960_(true, false);
    }

    @Override
    public ResourceLocation m_5478_(ColossusEntity entity) {
        return TEXTURE;
    }

    @Override
    public void m_7392_(ColossusEntity entity, float entityYaw, float partialTick,
                       PoseStack pose, MultiBufferSource buffers, int packedLight) {
        ensureSmoothFilter();
        // For example, a render scale of 0.5 gives a quad 67.5 blocks tall.
        float height = 135.0F * entity.getRenderScale();
        float halfW = ColossusEntity.imageHalfWidth() * entity.getRenderScale();

        pose.m_85836_();
        // Turn the quad with the entity's yaw.
        pose.m_252781_(Axis.f_252436_.m_252977_(-entity.m_146908_()));

        // All eight vertices go into one buffer for this texture's render type.
        VertexConsumer consumer = buffers.m_6299_(RenderType.m_110452_(TEXTURE));
        PoseStack.Pose matrices = pose.m_85850_();
        // Front-face order is bottom-left, bottom-right, top-right, top-left; v is 1 at y = 0 and
        // 0 at the top, so the image stands upright.
        vertex(consumer, matrices, -halfW, 0.0F, 0.0F, 1.0F, packedLight);
        vertex(consumer, matrices, halfW, 0.0F, 1.0F, 1.0F, packedLight);
        vertex(consumer, matrices, halfW, height, 1.0F, 0.0F, packedLight);
        vertex(consumer, matrices, -halfW, height, 0.0F, 0.0F, packedLight);
        // Back face (same geometry, reverse winding) so it's visible from behind too.
        vertex(consumer, matrices, -halfW, height, 0.0F, 0.0F, packedLight);
        vertex(consumer, matrices, halfW, height, 1.0F, 0.0F, packedLight);
        vertex(consumer, matrices, halfW, 0.0F, 1.0F, 1.0F, packedLight);
        vertex(consumer, matrices, -halfW, 0.0F, 0.0F, 1.0F, packedLight);
        pose.m_85849_();

        // Called after the pose is popped, so the base renderer works in the entity's unrotated
        // space.
        super.m_7392_(entity, entityYaw, partialTick, pose, buffers, packedLight);
    }

    private static void vertex(VertexConsumer consumer, PoseStack.Pose matrices,
                               float x, float y, float u, float v, int packedLight) {
        // Every vertex is opaque white with no overlay tint, and its normal points straight up
        // through the pose's normal matrix, so shading does not change with the quad's facing.
        consumer.m_252986_(matrices.m_252922_(), x, y, 0.0F)
                .m_6122_(255, 255, 255, 255)
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(packedLight)
                .m_252939_(matrices.m_252943_(), 0.0F, 1.0F, 0.0F)
                .m_5752_();
    }
}
