/*
 * Draws the door peeker as a 2 by 2 textured square that hangs down from the entity origin, turned
 * to the entity's yaw. Only while the entity reports the rising phase is the square lifted, using
 * a client-side rise counter plus the partial tick. Both windings of the quad are emitted so it
 * shows from either side.
 */
package com.valdenor.client;

import com.valdenor.entity.DoorPeekerEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

/** Double-sided billboard hanging below the entity origin; during the rise phase it eases upward. */
public class DoorPeekerRenderer extends EntityRenderer<DoorPeekerEntity> {

    private static final ResourceLocation TEX = new ResourceLocation("valdenor", "textures/entity/door_peeker.png");
    private static final float SIZE = 2.0F;
    private static final float RISE_HEIGHT = 3.5F;
    /**
     * Length of the rise in ticks; once the counter reaches it the offset holds at the full
     * height.
     */
    private static final int RISE_TICKS = 22;

    public DoorPeekerRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.f_114477_ = 0.0F; // no shadow
    }

    @Override
    public ResourceLocation m_5478_(DoorPeekerEntity entity) {
        return TEX;
    }

    @Override
    public void m_7392_(DoorPeekerEntity entity, float entityYaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int packedLight) {
        int phase = entity.getPhase();

        float riseOffset = 0f;
        // Phase 1 = rising: ease-in (quadratic) up to RISE_HEIGHT over RISE_TICKS.
        if (phase == DoorPeekerEntity.PHASE_RISING) {
            // Squaring t gives a slow start, e.g. 11 ticks in gives t = 0.5 and an offset of 0.25
            // * 3.5 = 0.875; past 22 ticks t is clamped at 1.
            float t = Math.min(1f, (entity.getClientRiseTicks() + partialTick) / RISE_TICKS);
            riseOffset = t * t * RISE_HEIGHT;
        }

        pose.m_85836_();
        // Raise the billboard before rotating it to the entity's yaw.
        pose.m_85837_(0.0D, riseOffset, 0.0D);
        // Negating the yaw matches the world's rotation direction, and the extra 180 degrees turns
        // the quad's front toward the way the entity faces.
        pose.m_252781_(Axis.f_252436_.m_252977_(-entity.m_146908_()));
        pose.m_252781_(Axis.f_252436_.m_252977_(180.0F));

        float half = SIZE / 2f;                                   // 1.0 -> full 2-unit width
        float u0 = 0f, u1 = 1f, v0 = 1f, v1 = 0f;
        VertexConsumer vc = buffers.m_6299_(RenderType.m_110452_(TEX));
        PoseStack.Pose last = pose.m_85850_();
        // Front face (y 0 -> -2) samples V 1 -> 0.
        emitVertex(vc, last, -half, 0.0f, u0, v0, packedLight);
        emitVertex(vc, last,  half, 0.0f, u1, v0, packedLight);
        emitVertex(vc, last,  half, -SIZE, u1, v1, packedLight);
        emitVertex(vc, last, -half, -SIZE, u0, v1, packedLight);
        // Same quad with reversed winding so it is visible from behind.
        emitVertex(vc, last, -half, -SIZE, u0, v1, packedLight);
        emitVertex(vc, last,  half, -SIZE, u1, v1, packedLight);
        emitVertex(vc, last,  half, 0.0f, u1, v0, packedLight);
        emitVertex(vc, last, -half, 0.0f, u0, v0, packedLight);
        // Restores the pose stack before the base render, so the lift and turn affect only the
        // quad.
        pose.m_85849_();

        super.m_7392_(entity, entityYaw, partialTick, pose, buffers, packedLight);
    }

    /**
     * Fixed opaque white colour, no overlay, and an upward normal, so only position, UV and light
     * differ per vertex.
     */
    private static void emitVertex(VertexConsumer vc, PoseStack.Pose pose, float x, float y, float u, float v, int light) {
        vc.m_252986_(pose.m_252922_(), x, y, 0.0F)
                .m_6122_(255, 255, 255, 255)
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(light)
                .m_252939_(pose.m_252943_(), 0.0F, 1.0F, 0.0F)
                .m_5752_();
    }
}
