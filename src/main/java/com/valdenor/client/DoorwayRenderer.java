/*
 * Draws the doorway creature from its extend, grab and arm values. With the skinned model and its
 * main clip present, it samples that clip at a time that plays forward from spawn or, once the
 * entity is retreating, follows the shrinking extend; a nonzero grab blends in the grab clip.
 * Without them it draws a sinking face quad and two arm strips that swing inward as grab rises. A
 * static weak map remembers each entity's peak extend to tell extending from retreating.
 */
package com.valdenor.client;

import com.valdenor.entity.DoorwayEntity;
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
 * Renders the doorway creature with the skinned model: the Doorway_Main clip while extending or
 * retreating, blended toward Doorway_Grab while grabbing. If the model is missing it falls back to a
 * face billboard with two arm quads.
 */
public class DoorwayRenderer extends EntityRenderer<DoorwayEntity> {

    private static final String TORSO_CLIP = "Doorway_Main";
    private static final String GRAB_CLIP = "Doorway_Grab";
    /** Entrance playback stops at this tick count (2.2s into the clip). */
    private static final float TORSO_PLAY = 44f;

    /** Highest extend seen per entity, used to detect when it starts retreating. */
    private static final Map<DoorwayEntity, float[]> MAX_EXTEND = new WeakHashMap<>();

    @Override
    public void m_7392_(DoorwayEntity entity, float entityYaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
        VeritySkinnedModel model = StalkerModel.get();
        if (model == null || !StalkerModel.has(model, TORSO_CLIP)) {
            renderBillboard(entity, entityYaw, partialTick, pose, buffers, light);
            return;
        }
        float extend = entity.getExtend();
        // Near-zero extend draws no model at all, though the base render below still runs.
        if (extend > 0.001f) {
            // A one-element array lets the stored peak be updated in place without putting a new
            // value back into the map.
            float[] seen = MAX_EXTEND.computeIfAbsent(entity, e -> new float[1]);
            seen[0] = Math.max(seen[0], extend);
            // Retreating means more than 0.01 below the peak. It then scrubs at extend * 2.17 s,
            // so extend 1 lands near the 2.2 s stop and 0 at the clip start; otherwise tick 30
            // gives 1.5 s and anything past 44 ticks holds at 2.2 s.
            boolean retracting = extend < seen[0] - 0.01f;
            // Retreating scrubs the clip by the extend amount; otherwise play it forward from spawn.
            float t = retracting
                    ? extend * 2.17f
                    : Math.min(entity.f_19797_ + partialTick, TORSO_PLAY) / 20f;
            float[] base = model.poseA();
            model.samplePose(model.clip(TORSO_CLIP), t, base);
            // Grab drives both the grab clip's sample time (grab 1 reads 0.5 s) and its blend
            // weight, so at grab 0.4 the output is 40% grab pose sampled at 0.2 s.
            float grab = entity.getGrab();
            float[] out = base;
            if (grab > 0.001f) {
                float[] pb = model.poseB();
                model.samplePose(model.clip(GRAB_CLIP), grab * 0.5f, pb);
                out = model.poseOut();
                model.blendPose(base, pb, grab, out);
            }
            // The final flag is set only while grabbing with a negative grab side.
            StalkerModel.draw(model, out, pose, buffers, light, entity.m_146908_(),
                    0f, 0f, -0.9f, 1f, grab > 0.001f && entity.getGrabSide() < 0);
        }
        super.m_7392_(entity, entityYaw, partialTick, pose, buffers, light);
    }

    // ----- fallback billboard (face + hands) -----

    private static final ResourceLocation FACE = new ResourceLocation("valdenor", "textures/entity/twixxel/stalkerjumpscare.png");
    private static final ResourceLocation ARM  = new ResourceLocation("valdenor", "textures/entity/hand.png");
    private static final float HEAD_SIZE  = 0.95f;
    private static final float HEAD_Y     = 1.15f;
    private static final float HEAD_Z     = 0.30f;
    private static final float HEAD_TILT  = 14f;
    private static final float HEAD_SWAY  = 3f;
    private static final float ARM_Z      = 0.62f;
    private static final float ARM_INNER_X = 0.2f;
    private static final float ARM_REACH  = 2.0f;
    private static final float ARM_ASPECT = 0.25f;   // drawn width per unit of reach
    private static final float ARM_Y      = 0.95f;
    private static final float ARM_DROOP  = 0.30f;   // how far the arm tips hang down when not grabbing
    private static final float DROP       = 3.0f;

    public DoorwayRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.f_114477_ = 0.0f;
    }

    @Override public ResourceLocation m_5478_(DoorwayEntity entity) { return FACE; }

    /**
     * Returns true without testing the frustum, so the creature is rendered even when its box is
     * off screen.
     */
    @Override
    public boolean m_5523_(DoorwayEntity entity, Frustum frustum, double x, double y, double z) { return true; }

    private void renderBillboard(DoorwayEntity entity, float entityYaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
        float extend = entity.getExtend();
        // Returns before any push, so there is nothing to pop on this path.
        if (extend <= 0.001f) return;
        float arms = entity.getArms();

        pose.m_85836_();
        // Turned to the entity's yaw, then lowered by (1 - extend) * 3, e.g. extend 0.5 drops
        // everything 1.5 blocks and extend 1 not at all.
        pose.m_252781_(Axis.f_252436_.m_252977_(-entity.m_146908_()));
        pose.m_85837_(0.0D, -(1.0f - extend) * DROP, 0.0D);   // sinks the whole billboard while not fully extended

        // Arm reach scales with the arms value, e.g. arms 0.5 gives a reach of 1.0.
        if (arms > 0.001f) {
            VertexConsumer armBuf = buffers.m_6299_(RenderType.m_110452_(ARM));
            float reach = ARM_REACH * arms;
            float grab = entity.getGrab();
            int grabSide = entity.getGrabSide();
            // Only the arm whose side matches the grab side receives the grab value; a grab side
            // of 0 leaves both arms at rest.
            sideArm(armBuf, pose, -1f, reach, grabSide == -1 ? grab : 0f, light);
            sideArm(armBuf, pose,  1f, reach, grabSide ==  1 ? grab : 0f, light);
        }

        // Tilt in degrees about Z: 14 plus a sine sway of 3, so it swings between 11 and 17 with a
        // period of about 105 ticks.
        float sway = HEAD_TILT + Mth.m_14031_((entity.f_19797_ + partialTick) * 0.06f) * HEAD_SWAY;
        VertexConsumer faceBuf = buffers.m_6299_(RenderType.m_110452_(FACE));

        // The inner push keeps the head offset and tilt away from the arms and is popped before
        // the outer pop restores the yaw and sink.
        pose.m_85836_();
        pose.m_85837_(0.0D, HEAD_Y, HEAD_Z);
        pose.m_252781_(Axis.f_252403_.m_252977_(sway));
        faceQuad(faceBuf, pose, HEAD_SIZE, light);
        pose.m_85849_();

        pose.m_85849_();
        super.m_7392_(entity, entityYaw, partialTick, pose, buffers, light);
    }

    private static void sideArm(VertexConsumer vc, PoseStack pose, float side, float reach, float grab, int light) {
        // Strip width is a quarter of the reach, so a reach of 2 gives a half width of 0.25.
        float half = reach * ARM_ASPECT / 2f;
        pose.m_85836_();
        pose.m_252880_(side * ARM_INNER_X, ARM_Y, ARM_Z);
        // While grabbing, the right arm turns from 0 toward -90 degrees and the left from 180
        // toward 270, e.g. grab 0.5 puts the right arm at -45.
        if (grab > 0.001f) {
            float from = side > 0 ? 0f : 180f;
            float to   = side > 0 ? -90f : 270f;
            pose.m_252781_(Axis.f_252436_.m_252977_(Mth.m_14179_(grab, from, to)));
        } else if (side < 0) {
            pose.m_252781_(Axis.f_252436_.m_252977_(180f));
        }
        // The tips hang 0.3 below the root at rest and rise level as grab reaches 1.
        float droop = ARM_DROOP * (1f - grab);
        PoseStack.Pose p = pose.m_85850_();
        // The strip runs from the root at x 0 to the tip at x reach, with V along its length; the
        // second four vertices repeat it with reversed winding for the back face.
        vertex3(vc, p, 0f,    -half - 0f,     0f, 0f, 0f, light);
        vertex3(vc, p, reach, -droop - half, 0f, 0f, 1f, light);
        vertex3(vc, p, reach, -droop + half, 0f, 1f, 1f, light);
        vertex3(vc, p, 0f,     half + 0f,     0f, 1f, 0f, light);
        vertex3(vc, p, 0f,     half + 0f,     0f, 1f, 0f, light);
        vertex3(vc, p, reach, -droop + half, 0f, 1f, 1f, light);
        vertex3(vc, p, reach, -droop - half, 0f, 0f, 1f, light);
        vertex3(vc, p, 0f,    -half - 0f,     0f, 0f, 0f, light);
        pose.m_85849_();
    }

    private static void faceQuad(VertexConsumer vc, PoseStack pose, float size, int light) {
        // Square centred on the current pose origin, 0.475 from centre to each edge at the default
        // head size.
        float h = size / 2f;
        PoseStack.Pose p = pose.m_85850_();
        // Front face, then the same quad with reversed winding for the back.
        vertex3(vc, p, -h, -h, 0f, 0f, 1f, light);
        vertex3(vc, p,  h, -h, 0f, 1f, 1f, light);
        vertex3(vc, p,  h,  h, 0f, 1f, 0f, light);
        vertex3(vc, p, -h,  h, 0f, 0f, 0f, light);
        vertex3(vc, p, -h,  h, 0f, 0f, 0f, light);
        vertex3(vc, p,  h,  h, 0f, 1f, 0f, light);
        vertex3(vc, p,  h, -h, 0f, 1f, 1f, light);
        vertex3(vc, p, -h, -h, 0f, 0f, 1f, light);
    }

    private static void vertex3(VertexConsumer vc, PoseStack.Pose pose, float x, float y, float z, float u, float v, int light) {
        // Same vertex format as the billboards, plus an explicit z coordinate, with opaque white
        // colour and an upward normal.
        vc.m_252986_(pose.m_252922_(), x, y, z).m_6122_(255, 255, 255, 255).m_7421_(u, v).m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(pose.m_252943_(), 0f, 1f, 0f).m_5752_();
    }
}
