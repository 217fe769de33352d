package com.valdenor.client;

import com.valdenor.entity.BedPeekEntity;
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

/** The Stalker's bed peek. With the skinned model and its "Bed_Seq" clip available, the clip is
 *  scrubbed by the entity's hand, stare, turn and reach stages, and once the reach is complete the
 *  "Bed_Drag" clip plays on. Without the model a flat arm card and face billboard are drawn
 *  instead. */
public class BedPeekRenderer extends EntityRenderer<BedPeekEntity> {

    public BedPeekRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        // Shadow radius of zero, so no shadow is drawn under the peek.
        f_114477_ = 0.0F;
    }

    @Override
    public ResourceLocation m_5478_(BedPeekEntity entity) {
        return FACE;
    }

    @Override
    public boolean m_5523_(BedPeekEntity entity, Frustum frustum, double camX, double camY, double camZ) {
        // The arm reaches out past the bounding box, so the entity is never culled.
        return true;
    }

    /**
     * Weak keys let an animation player be dropped once its entity is no longer referenced; one
     * player per entity keeps each peek's clip time separate.
     */
    private static final Map<BedPeekEntity, StalkerModel.Player> PLAYERS = new WeakHashMap<>();

    @Override
    public void m_7392_(BedPeekEntity entity, float entityYaw, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light) {
        VeritySkinnedModel model = StalkerModel.get();
        if (model == null || !StalkerModel.has(model, "Bed_Seq")) {
            renderBillboard(entity, entityYaw, partialTick, pose, buffers, light);
            return;
        }
        float progress = entity.getHand();
        // Below this threshold the hand stage has not started, so nothing but the base renderer is
        // drawn and no player is created.
        if (progress > 0.001F) {
            StalkerModel.Player player = PLAYERS.computeIfAbsent(entity, e -> new StalkerModel.Player());
            // Ticked with the partial-tick age so blending advances smoothly between game ticks.
            player.tick(entity.f_19797_ + partialTick);
            float reach = entity.getReach();
            // Treated as complete just under 1 so float rounding of the synced reach value still
            // reaches the drag clip.
            if (reach >= 0.999F) {
                // Fully reached: blend into the drag clip and let it run.
                player.play("Bed_Drag", 0.08F);
                // Advanced by a fixed step on every frame drawn, so the drag clip's pace follows
                // the frame rate.
                player.advance(1.0F);
            } else {
                // Scrub the sequence: each stage's progress covers its own span of frames.
                player.play("Bed_Seq", 0.0F);
                // Stage weights 12, 22, 12 and 31 sum to 77 frames; dividing by 24 gives seconds,
                // so with every stage at 1 the time is 77 / 24, about 3.21 s. Stages are expected
                // to fill in order, each adding its own span.
                player.setTime((12.0F * progress + 22.0F * entity.getStare() + 12.0F * entity.getTurn()
                        + 31.0F * reach) / 24.0F);
            }
            // Drawn at the entity's yaw, offset 0.55 back along the last axis argument, at scale
            // 1.
            StalkerModel.draw(model, player.pose(model), pose, buffers, light, entity.m_146908_(), 0.0F, 0.0F, -0.55F, 1.0F, false);
        }

        super.m_7392_(entity, entityYaw, partialTick, pose, buffers, light);
    }

    // -- Fallback: the face billboard, rendered only without the model asset. --

    private static final ResourceLocation FACE = new ResourceLocation("valdenor",
            "textures/entity/twixxel/stalkerjumpscare.png");
    private static final ResourceLocation ARM = new ResourceLocation("valdenor", "textures/entity/hand.png");
    private static final float HEAD_SIZE = 0.62F;
    /** Resting height of the face. */
    private static final float HEAD_Y = 0.30F;
    /** How far above that resting height the face starts before the stare brings it down. */
    private static final float HEAD_DROP_DISTANCE = 0.70F;
    private static final float ARM_LENGTH = 1.90F;
    private static final float ARM_WIDTH = 0.475F;
    private static final float ARM_Y = 0.05F;
    /** How far the arm moves toward the viewer at full reach. */
    private static final float REACH_DISTANCE = 1.7F;
    /** How far back the arm sits before the hand stage completes. */
    private static final float HAND_SETTLE_DISTANCE = 0.5F;

    private void renderBillboard(BedPeekEntity entity, float entityYaw, float partialTick, PoseStack pose,
                                 MultiBufferSource buffers, int light) {
        float progress = entity.getHand();
        // Same start threshold as the model path, so both paths appear at the same moment.
        if (progress <= 0.001F) return;
        float drop = entity.getStare();
        float rotate = entity.getTurn();
        float reach = entity.getReach();
        pose.m_85836_();
        // Negated yaw turns the local frame with the entity; both quads below are placed in this
        // frame.
        pose.m_252781_(Axis.f_252436_.m_252977_(-entity.m_146908_()));

        // The arm slides in with the hand stage, turns with the turn stage and moves out with reach.
        VertexConsumer armBuf = buffers.m_6299_(RenderType.m_110452_(ARM));
        pose.m_85836_();
        // At hand 0 the arm sits half a block back (-0.5); at hand 1 the offset is 0. Reach then
        // adds up to 1.7, so the arm tip moves from -0.5 to +1.7 along Z.
        float jam = -(1.0F - progress) * HAND_SETTLE_DISTANCE;
        pose.m_85837_(0.0D, ARM_Y, jam + reach * REACH_DISTANCE);
        // Starts turned 90 degrees and straightens to 0 as the turn stage reaches 1.
        pose.m_252781_(Axis.f_252436_.m_252977_(90.0F * (1.0F - rotate)));
        armQuad(armBuf, pose, ARM_LENGTH, ARM_WIDTH, light);
        // Popped before the face is drawn so the arm's translation and turn do not carry over.
        pose.m_85849_();

        // The face lowers into place as the stare stage progresses.
        if (drop > 0.001F) {
            VertexConsumer faceBuf = buffers.m_6299_(RenderType.m_110452_(FACE));
            pose.m_85836_();
            // At stare 0 the face is at 0.30 + 0.70 = 1.00; at stare 1 it rests at 0.30.
            float headY = HEAD_Y + (1.0F - drop) * HEAD_DROP_DISTANCE;
            pose.m_85837_(0.0D, headY, 0.0D);
            // A slow side-to-side tilt, scaled by the stare.
            float sway = Mth.m_14031_((entity.f_19797_ + partialTick) * 0.06F) * 4.0F * drop;
            // The 180-degree base turn about Z flips the quad upright for the texture; the sway of
            // at most 4 degrees is added on top.
            pose.m_252781_(Axis.f_252403_.m_252977_(180.0F + sway));
            faceQuad(faceBuf, pose, HEAD_SIZE, light);
            pose.m_85849_();
        }
        // Matches the outer push, so the caller's stack is left as it was given.
        pose.m_85849_();
        super.m_7392_(entity, entityYaw, partialTick, pose, buffers, light);
    }

    /** A flat arm card in the local X-Z plane, extending from the origin toward -Z. */
    private static void armQuad(VertexConsumer consumer, PoseStack pose, float length, float width, int light) {
        float half = width / 2.0F;
        PoseStack.Pose last = pose.m_85850_();
        // U runs 1 to 0 across the width, mirroring the arm texture horizontally; V runs 1 at the
        // origin to 0 at the tip.
        vertexFlat(consumer, last, -half, 0.0F, 1.0F, 1.0F, light);
        vertexFlat(consumer, last, half, 0.0F, 0.0F, 1.0F, light);
        vertexFlat(consumer, last, half, -length, 0.0F, 0.0F, light);
        vertexFlat(consumer, last, -half, -length, 1.0F, 0.0F, light);
    }

    /**
     * An upright square centered on the origin in the local X-Y plane; V is 1 at the bottom so the
     * image is not upside down.
     */
    private static void faceQuad(VertexConsumer consumer, PoseStack pose, float size, int light) {
        float half = size / 2.0F;
        PoseStack.Pose last = pose.m_85850_();
        vertex(consumer, last, -half, -half, 0.0F, 1.0F, light);
        vertex(consumer, last, half, -half, 1.0F, 1.0F, light);
        vertex(consumer, last, half, half, 1.0F, 0.0F, light);
        vertex(consumer, last, -half, half, 0.0F, 0.0F, light);
    }

    /**
     * The normal is fixed at +Y for every vertex, so lighting does not follow the face's
     * orientation.
     */
    private static void vertex(VertexConsumer consumer, PoseStack.Pose last, float x, float y, float u, float v, int light) {
        consumer.m_252986_(last.m_252922_(), x, y, 0.0F).m_6122_(255, 255, 255, 255).m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_).m_85969_(light)
                .m_252939_(last.m_252943_(), 0.0F, 1.0F, 0.0F).m_5752_();
    }

    /** As {@link #vertex} but in the horizontal X-Z plane (for the arm card). */
    private static void vertexFlat(VertexConsumer consumer, PoseStack.Pose last, float x, float z, float u, float v, int light) {
        consumer.m_252986_(last.m_252922_(), x, 0.0F, z).m_6122_(255, 255, 255, 255).m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_).m_85969_(light)
                .m_252939_(last.m_252943_(), 0.0F, 1.0F, 0.0F).m_5752_();
    }
}
