package com.valdenor.client;

import com.valdenor.entity.WindowPeekEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * Renders the {@link WindowPeekEntity}. Uses the skinned stalker model when it has the peek animations,
 * else a flat face billboard with arm quads.
 */
public class WindowPeekRenderer extends EntityRenderer<WindowPeekEntity> {

    /** Skinned animation state per entity; entries go away with their entity. */
    private static final Map<WindowPeekEntity, Peek> PEEKS = new WeakHashMap<>();

    /** Per-entity skinned peek state. */
    private static final class Peek {
        final StalkerModel.Player player = new StalkerModel.Player();
        /** Set once a knock is seen; the knock animation is kept from then on. */
        boolean knocked;
    }

    @Override
    public void m_7392_(WindowPeekEntity entity, float entityYaw, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light) {
        // Skinned path: pick the animation from the entity's rise / knock / through progress.
        VeritySkinnedModel skinned = StalkerModel.get();
        // The skinned path is taken only when the model exists and carries WP_Rise; otherwise the
        // flat billboard path below is used instead.
        if (skinned != null && StalkerModel.has(skinned, "WP_Rise")) {
            float extend = entity.getExtend();
            // At zero or near-zero extend nothing skinned is drawn, but the base renderer still
            // runs below.
            if (extend > 0.001F) {
                // The map is weak-keyed, so state lives only as long as the entity object is still
                // referenced elsewhere.
                Peek st = PEEKS.computeIfAbsent(entity, e -> new Peek());
                StalkerModel.Player pl = st.player;
                // Ticks by entity age plus partial tick, so the animation clock is continuous
                // between game ticks.
                pl.tick(entity.f_19797_ + partialTick);
                float knockAmt = entity.getKnock();
                float throughAmt = entity.getThrough();
                // Knock can be negative, so the magnitude is tested; once set, knocked is never
                // cleared for this entity.
                if (Math.abs(knockAmt) > 0.001F) {
                    st.knocked = true;
                }
                // Extra downward offset while going through, growing as extend falls.
                float nest = 0F;
                // Through takes priority over knock, which in turn takes priority over rise.
                if (throughAmt > 0.001F) {
                    pl.play("WP_Through", 0.15F);
                    pl.setTime(throughAmt);
                    // Example: at extend 0.5 the model sits 1.2 blocks lower than the base offset
                    // of -1.
                    nest = (1F - extend) * 2.4F;
                } else if (st.knocked) {
                    pl.play("WP_Knock", 0.12F);
                    // Maps knock from the range -1..1 onto animation time 0..1; for example, a
                    // knock of 0 gives a time of 0.5.
                    pl.setTime((knockAmt + 1F) * 0.5F);
                } else {
                    // The rise is driven by the entity's own extend.
                    pl.play("WP_Rise", 0.0F);
                    pl.setTime(extend);
                }
                // Drawn facing the entity's heading.
                StalkerModel.draw(skinned, pl.pose(skinned), pose, buffers, light, entity.m_146908_(), 0F,
                        -1.0F - nest, -1.0F, 1.0F, false);
            }
            // Runs on both skinned outcomes, drawn or not, so the base renderer's extras such as
            // name tags still apply.
            super.m_7392_(entity, entityYaw, partialTick, pose, buffers, light);
            return;
        }
        renderBillboard(entity, entityYaw, partialTick, pose, buffers, light);
    }

    private static final ResourceLocation FACE =
            new ResourceLocation("valdenor", "textures/entity/twixxel/stalkerjumpscare.png");
    private static final ResourceLocation ARM = new ResourceLocation("valdenor", "textures/entity/hand.png");

    /** Head sprite size, in blocks, and its sideways offset. */
    private static final float HEAD_SIZE = 1.0F;
    private static final float HEAD_OFFSET_X = 0.2F;
    /** Head centre height, blocks. */
    private static final float HEAD_Y = 0.5F;
    /** Arm quad dimensions, in blocks. */
    private static final float ARM_LENGTH = 3.3F;
    private static final float ARM_WIDTH = 0.825F;
    /** Arm's top edge height, blocks. */
    private static final float HAND_TOP_Y = 1.35F;
    /** Arm's sideways offset, blocks. */
    private static final float HAND_X = -0.24F;
    /** Total descent of the whole peek at zero extend, in blocks. */
    private static final float DROP = 3.2F;
    /** Depth offset of the whole peek from the entity origin, blocks. */
    private static final float OUTSIDE_Z = -0.62F;
    /** Arm forward push per unit of positive knock, blocks. */
    private static final float KNOCK_PUSH = 0.12F;
    /** Arm pull-back per unit of negative knock, blocks. */
    private static final float KNOCK_PULL = 0.30F;
    /** How far the arms move forward at full through, blocks. */
    private static final float ARM_THROUGH_DISTANCE = 0.90F;
    /** How far the head moves forward at full through, blocks. */
    private static final float HEAD_THROUGH_DISTANCE = 0.4F;
    /** Brace arms while going through: sideways offset, length and width, blocks. */
    private static final float BRACE_ARM_X = 0.15F, BRACE_ARM_LENGTH = 0.25F, BRACE_ARM_WIDTH = 0.35F;
    /** Brace arm height, blocks. */
    private static final float BRACE_HAND_Y = 1.7F;

    public WindowPeekRenderer(EntityRendererProvider.Context context) {
        super(context);
        // No shadow.
        this.f_114477_ = 0F;
    }

    @Override
    public ResourceLocation m_5478_(WindowPeekEntity entity) {
        return FACE;
    }

    @Override
    public boolean m_5523_(WindowPeekEntity entity, Frustum frustum,
                           double x, double y, double z) {
        // The quads are placed up to several blocks from the entity's own box, so the box test
        // could hide visible parts.
        return true; // never frustum-cull: the quads sit away from the entity origin
    }

    private void renderBillboard(WindowPeekEntity entity, float entityYaw, float partialTick, PoseStack pose,
                                  MultiBufferSource buffers, int light) {
        float extend = entity.getExtend();
        // Same near-zero cutoff as the skinned path; nothing is drawn, including the base
        // renderer.
        if (extend <= 0.001F) {
            return;
        }
        float knock = entity.getKnock();
        float through = entity.getThrough();
        // The outer push is popped at the very end, after the head; every inner push must be
        // matched before then.
        pose.m_85836_();
        // Turn to the entity's heading (horizontal only).
        pose.m_252781_(Axis.f_252436_.m_252977_(-entity.m_146908_()));
        pose.m_85837_(0.0D, 0.0D, OUTSIDE_Z);
        // Start low and rise as extend grows.
        pose.m_85837_(0.0D, -(1.0F - extend) * DROP, 0.0D);

        VertexConsumer armBuf = buffers.m_6299_(RenderType.m_110452_(ARM));
        float throughHead; // how far the head moves forward this frame
        if (through <= 0.001F) {
            // One arm, pushed forward or pulled back with the knock.
            float handZ = knock >= 0F ? knock * KNOCK_PUSH : knock * KNOCK_PULL;
            pose.m_85836_();
            pose.m_85837_(0.0D, 0.0D, handZ);
            armQuad(armBuf, pose, HAND_X, HAND_TOP_Y, ARM_LENGTH, ARM_WIDTH, light);
            pose.m_85849_();
            throughHead = 0F;
        } else {
            // Going through: both arms move forward with a small twitch that fades as through grows.
            float twitch = Mth.m_14031_((entity.f_19797_ + partialTick) * 0.9F) * 0.05F * (1F - through);
            float handZ = through * ARM_THROUGH_DISTANCE + twitch;
            pose.m_85836_();
            pose.m_85837_(0.0D, 0.0D, handZ);
            // Two short brace arms either side of centre, rolled -90 and +90 degrees.
            pose.m_85836_();
            pose.m_85837_(-BRACE_ARM_X, BRACE_HAND_Y, 0.0D);
            pose.m_252781_(Axis.f_252403_.m_252977_(-90.0F));
            armQuad(armBuf, pose, 0.0F, 0.0F, BRACE_ARM_LENGTH, BRACE_ARM_WIDTH, light);
            pose.m_85849_();
            pose.m_85836_();
            pose.m_85837_(BRACE_ARM_X, BRACE_HAND_Y, 0.0D);
            pose.m_252781_(Axis.f_252403_.m_252977_(90.0F));
            armQuad(armBuf, pose, 0.0F, 0.0F, BRACE_ARM_LENGTH, BRACE_ARM_WIDTH, light);
            pose.m_85849_();
            // Closes the handZ push so the head is not shifted by the arms' forward offset.
            pose.m_85849_();
            // The head moves less than the arms and gets half the twitch; for example, full
            // through gives 0.4 blocks against the arms' 0.9.
            throughHead = through * HEAD_THROUGH_DISTANCE + twitch * 0.5F;
        }

        // Slow head tilt, scaled by extend.
        float tilt = Mth.m_14031_((entity.f_19797_ + partialTick) * 0.05F) * 3.0F * extend;
        VertexConsumer faceBuf = buffers.m_6299_(RenderType.m_110452_(FACE));
        pose.m_85836_();
        pose.m_252880_(HEAD_OFFSET_X, HEAD_Y, throughHead);
        pose.m_252781_(Axis.f_252403_.m_252977_(tilt));
        faceQuad(faceBuf, pose, HEAD_SIZE, light);
        pose.m_85849_();
        pose.m_85849_();
        // Must come after the final pop so the base renderer sees the caller's pose unchanged.
        super.m_7392_(entity, entityYaw, partialTick, pose, buffers, light);
    }

    /** An arm quad {@code width} x {@code length}, centred on {@code centreX}, its top edge at {@code topY}. */
    private static void armQuad(VertexConsumer vc, PoseStack pose, float centreX, float topY,
                                 float length, float width, int light) {
        float x0 = centreX - width / 2.0F, x1 = centreX + width / 2.0F;
        // The quad hangs down from topY by the arm's length; the v coordinate runs 0 at the bottom
        // and 1 at the top.
        float yTop = topY, yBottom = topY - length;
        PoseStack.Pose p = pose.m_85850_();
        vertex(vc, p, x0, yBottom, 0F, 0F, light);
        vertex(vc, p, x1, yBottom, 1F, 0F, light);
        vertex(vc, p, x1, yTop, 1F, 1F, light);
        vertex(vc, p, x0, yTop, 0F, 1F, light);
    }

    private static void faceQuad(VertexConsumer vc, PoseStack pose, float size, int light) {
        float h = size / 2.0F;
        PoseStack.Pose p = pose.m_85850_();
        // The v coordinate is flipped against the arm quad, so the top of the face texture is
        // drawn at +h.
        vertex(vc, p, -h, -h, 0F, 1F, light);
        vertex(vc, p, +h, -h, 1F, 1F, light);
        vertex(vc, p, +h, +h, 1F, 0F, light);
        vertex(vc, p, -h, +h, 0F, 0F, light);
    }

    private static void vertex(VertexConsumer vc, PoseStack.Pose pose, float x, float y, float u, float v, int light) {
        // The normal is fixed straight up in pose space, and colour is white, so the texture is
        // shown unshaded and untinted.
        vc.m_252986_(pose.m_252922_(), x, y, 0.0F)
                .m_6122_(255, 255, 255, 255)
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(light)
                .m_252939_(pose.m_252943_(), 0.0F, 1.0F, 0.0F)
                .m_5752_();
    }
}
