/*
 * Draws Anguish as a flat sprite that turns to face the camera. The texture depends on the
 * entity's triggered state, the quad height comes from getRenderHeight, and its width comes from
 * the canvas aspect ratio. The quad is lowered so the drawn feet rest on the ground. Both faces of
 * the quad are emitted, and the base renderer runs afterwards with the pose restored.
 */
package com.valdenor.client;

import com.valdenor.ValdeNor;
import com.valdenor.entity.AnguishEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

public class AnguishRenderer extends EntityRenderer<AnguishEntity> {

    private static final ResourceLocation NORMAL_TEXTURE = new ResourceLocation(ValdeNor.MOD_ID, "textures/entity/anguish/normal.png");
    private static final ResourceLocation TRIGGERED_TEXTURE = new ResourceLocation(ValdeNor.MOD_ID, "textures/entity/anguish/triggered.png");

    // Texture canvas size in pixels.
    private static final int CANVAS_W = 347;
    /**
     * FRAME_ASPECT is 347/719, and FOOT_PAD_FRACTION times 719 is 31, so the bottom 31 pixel rows
     * are empty canvas.
     */
    private static final int CANVAS_H = 719;
    // CANVAS_W / CANVAS_H: renderW / renderH
    private static final float FRAME_ASPECT = 0.48261476F;
    // Empty canvas below the feet, as a fraction of the canvas height.
    private static final float FOOT_PAD_FRACTION = 0.043115437F;

    public AnguishRenderer(EntityRendererProvider.Context context) {
        super(context);
        // Shadow radius.
        this.f_114477_ = 0.6f;
    }

    @Override
    public ResourceLocation m_5478_(AnguishEntity entity) {
        return entity.isTriggered() ? TRIGGERED_TEXTURE : NORMAL_TEXTURE;
    }

    @Override
    public void m_7392_(AnguishEntity entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        ResourceLocation texture = this.m_5478_(entity);
        float height = entity.getRenderHeight();
        // For example, a render height of 2.0 gives a halfWidth of 0.4826, so the quad is about
        // 0.965 wide.
        float halfWidth = height * FRAME_ASPECT / 2f;

        poseStack.m_85836_();
        // Billboard toward the camera, rotating around the sprite's vertical midpoint.
        poseStack.m_85837_(0, height / 2.0, 0);
        poseStack.m_252781_(this.f_114476_.m_253208_());
        poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F));
        poseStack.m_85837_(0, -height / 2.0, 0);

        VertexConsumer buffer = bufferSource.m_6299_(RenderType.m_110452_(texture));
        PoseStack.Pose pose = poseStack.m_85850_();
        // Shift the quad down so the drawn feet, not the canvas edge, touch the ground.
        float bottom = -height * FOOT_PAD_FRACTION;
        // With height 2.0, bottom is about -0.086 and top about 1.914, so 31 of the 719 rows hang
        // below the entity's origin.
        float top = bottom + height;
        // Inset by half a texel on each side.
        float uMin = 1f / 694f;
        // 694 is twice the 347-pixel width, so these values pull u in by half a texel at each
        // edge, keeping pixels beyond the canvas edge from being sampled.
        float uMax = 693f / 694f;
        // The first four corners wind one way, and the next four repeat them in reverse order to
        // give the opposite face, so the sprite shows from either side.
        vertex(buffer, pose, -halfWidth, bottom, uMin, 1, packedLight);
        vertex(buffer, pose, halfWidth, bottom, uMax, 1, packedLight);
        vertex(buffer, pose, halfWidth, top, uMax, 0, packedLight);
        vertex(buffer, pose, -halfWidth, top, uMin, 0, packedLight);
        vertex(buffer, pose, -halfWidth, top, uMin, 0, packedLight);
        vertex(buffer, pose, halfWidth, top, uMax, 0, packedLight);
        vertex(buffer, pose, halfWidth, bottom, uMax, 1, packedLight);
        vertex(buffer, pose, -halfWidth, bottom, uMin, 1, packedLight);

        // This pops the push above before super runs, so the base renderer works in the entity's
        // unrotated pose.
        poseStack.m_85849_();
        super.m_7392_(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
    }

    private static void vertex(VertexConsumer buffer, PoseStack.Pose pose, float x, float y, float u, float v, int packedLight) {
        buffer.m_252986_(pose.m_252922_(), x, y, 0).m_6122_(255, 255, 255, 255).m_7421_(u, v).m_86008_(OverlayTexture.f_118083_).m_85969_(packedLight).m_252939_(pose.m_252943_(), 0, 1, 0).m_5752_();
    }
}
