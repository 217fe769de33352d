package com.valdenor.client;

import com.valdenor.entity.VerityEntity;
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
import net.minecraft.world.phys.AABB;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Renders Verity as a CPU-skinned model drawn straight into Minecraft's vertex consumers, with
 * per-entity clip selection, speed-matched playback and crossfades between clips. Falls back to
 * the plain entity renderer when the skinned model isn't available.
 */
public class VerityRenderer extends EntityRenderer<VerityEntity> {

    private static final ResourceLocation FALLBACK = new ResourceLocation("valdenor",
            "textures/entity/verity_body.png");

    /** Crossfade length between clips, in seconds. */
    private static final float BLEND_SECONDS = 0.18F;

    /**
     * Weak keys let playback state be dropped once an entity is no longer referenced elsewhere.
     */
    private static final Map<VerityEntity, AnimState> STATES = new WeakHashMap<>();

    public VerityRenderer(EntityRendererProvider.Context context) {
        super(context);
        f_114477_ = 0.8F;
    }

    @Override
    public ResourceLocation m_5478_(VerityEntity entity) {
        return FALLBACK;
    }

    /**
     * Widens the cull box around the entity's bounding box so animated limbs reaching outside it
     * don't get culled.
     */
    @Override
    public boolean m_5523_(VerityEntity entity, Frustum frustum, double camX, double camY,
            double camZ) {
        // Limbs can reach past the hitbox, so the box is widened by 2 blocks sideways and 4
        // vertically before the frustum test.
        AABB box = entity.m_20191_().m_82377_(2.0D, 4.0D, 2.0D);
        return frustum.m_113029_(box);
    }

    @Override
    public void m_7392_(VerityEntity entity, float entityYaw, float partialTick, PoseStack pose,
            MultiBufferSource buffers, int packedLight) {
        // Without a loaded model the entity is drawn by the plain renderer only.
        VeritySkinnedModel model = VeritySkinnedModel.get();
        if (model == null) {
            super.m_7392_(entity, entityYaw, partialTick, pose, buffers, packedLight);
            return;
        }

        // State is created on first render, so clips start from that frame.
        AnimState state = STATES.computeIfAbsent(entity, e -> new AnimState());
        state.advance(entity, model, partialTick);

        float[] posed = state.pose(model);

        // Turn to the entity's yaw, scale to model units, and lift by the clip's ground offset.
        float yoff = state.groundOffset(model);
        pose.m_85836_();
        // Yaw is negated and offset by 90 degrees to match how the model faces in its own space.
        pose.m_252781_(Axis.f_252436_.m_252977_(-90.0F - entityYaw));
        float s = model.scale;
        pose.m_85841_(s, s, s);
        pose.m_252880_(0.0F, yoff, 0.0F);

        PoseStack.Pose last = pose.m_85850_();
        Matrix4f position = last.m_252922_();
        Matrix3f normal = last.m_252943_();

        // Bone matrices are built once per frame and shared by every primitive.
        float[] palette = model.buildMatrices(posed);
        for (VeritySkinnedModel.Primitive prim : model.primitives) {
            model.skin(prim, palette);
            VertexConsumer vc = buffers.m_6299_(RenderType.m_110458_(model.textures[prim.texture]));
            float[] p = prim.skinnedPositions();
            float[] n = prim.skinnedNormals();
            int[] idx = prim.indices;
            // The render type takes quads, so each triangle is sent with its last vertex repeated.
            for (int i = 0; i < idx.length; i += 3) {
                int a = idx[i], b = idx[i + 1], c = idx[i + 2];
                put(vc, position, normal, prim, p, n, a, packedLight);
                put(vc, position, normal, prim, p, n, b, packedLight);
                put(vc, position, normal, prim, p, n, c, packedLight);
                // Repeating the last vertex gives a degenerate fourth corner, so each quad draws
                // just the triangle.
                put(vc, position, normal, prim, p, n, c, packedLight);
            }
        }
        // The pop matches the push above so the base renderer draws in entity space.
        pose.m_85849_();

        // The base call still draws what it adds on top, such as the name tag.
        super.m_7392_(entity, entityYaw, partialTick, pose, buffers, packedLight);
    }

    private static void put(VertexConsumer vc, Matrix4f position, Matrix3f normal,
            VeritySkinnedModel.Primitive prim, float[] p, float[] n, int v, int light) {
        // Positions and normals are three floats per vertex and UVs two, all indexed by the same
        // vertex number.
        vc.m_252986_(position, p[v * 3], p[v * 3 + 1], p[v * 3 + 2])
                .m_6122_(255, 255, 255, 255)
                .m_7421_(prim.uvs[v * 2], prim.uvs[v * 2 + 1])
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(light)
                .m_252939_(normal, n[v * 3], n[v * 3 + 1], n[v * 3 + 2])
                .m_5752_();
    }

    /**
     * Per-entity playback state: current and previous clip with their clocks, the crossfade, and
     * the smoothed horizontal speed.
     */
    private static final class AnimState {
        private String currentName;
        private String previousName;
        private float currentTime;
        private float previousTime;
        /** 0 → fully previous, 1 → fully current. */
        private float blend = 1.0F;
        private float lastAge = Float.NaN;

        private double lastX;
        private double lastZ;
        private float speed;

        void advance(VerityEntity entity, VeritySkinnedModel model, float partialTick) {
            float now = entity.f_19797_ + partialTick;
            // The entity clock is in ticks at 20 per second, so dt is seconds since the last
            // frame; the first frame assumes one tick (0.05 s).
            float dt = Float.isNaN(lastAge) ? 0.05F : (now - lastAge) / 20.0F;
            // A backwards or long jump in the clock, such as a tick reset or a long pause, is
            // replaced by one tick so clips and the crossfade don't leap ahead.
            if (dt < 0.0F || dt > 0.5F) dt = 0.05F;
            lastAge = now;

            // Smoothed horizontal speed in blocks/second, for speed-matched walk/run playback.
            double dx = entity.m_20185_() - lastX;
            double dz = entity.m_20189_() - lastZ;
            lastX = entity.m_20185_();
            lastZ = entity.m_20189_();
            // Distance moved since the previous frame times 20 treats the gap as one tick; the 0.3
            // smoothing below damps the error when frames come faster than ticks.
            float instant = (float) Math.sqrt(dx * dx + dz * dz) * 20.0F;
            speed += (instant - speed) * 0.3F;

            String want = pick(entity);
            if (!want.equals(currentName)) {
                previousName = currentName;
                previousTime = currentTime;
                // The very first clip starts fully shown, since there is nothing to fade from;
                // every later change fades in from zero.
                blend = currentName == null ? 1.0F : 0.0F;
                currentName = want;
                currentTime = 0.0F;
            }

            VeritySkinnedModel.Clip clip = model.clip(currentName);
            if (clip.loop) {
                currentTime += dt * rate(clip);
            } else if (entity.getState() == VerityEntity.State.WAITING) {
                currentTime = 0.0F; // held on the first frame
            } else if (entity.getState() == VerityEntity.State.GLIMPSE) {
                currentTime = entity.animationTicks(partialTick) / 20.0F;
            } else {
                // Non-looping clips follow the entity's own animation clock.
                currentTime = entity.animationTicks(partialTick) / 20.0F;
            }
            // The outgoing clip keeps running during the fade so it doesn't freeze while being
            // blended out.
            previousTime += dt;
            if (blend < 1.0F) {
                // With BLEND_SECONDS at 0.18, a fade at 20 frames per second (dt 0.05) takes four
                // frames to reach 1.
                blend = Math.min(1.0F, blend + dt / BLEND_SECONDS);
            }
        }

        /** Playback rate for a looping clip: movement clips scale with measured speed, all
         *  others play at normal rate. */
        private float rate(VeritySkinnedModel.Clip clip) {
            return switch (clip.name) {
                // Speed is divided by the pace the clip is played at so feet match the ground,
                // e.g. 6.75 blocks/s gives a rate of 1.5, kept within 0.7 to 2.0.
                case "Run" -> Mth.m_14036_(speed / 4.5F, 0.7F, 2.0F);
                case "Walk" -> Mth.m_14036_(speed / 1.8F, 0.5F, 2.2F);
                case "Crouch Walk" -> Mth.m_14036_(speed / 1.8F, 0.5F, 2.2F);
                default -> 1.0F;
            };
        }

        private String pick(VerityEntity entity) {
            boolean crouched = entity.m_6047_();
            // The threshold keeps small drift from flipping between idle and walk clips.
            boolean moving = speed > 0.35F;
            return switch (entity.getState()) {
                case WAITING, TRANSFORM, GLIMPSE -> "Monster Transform";
                case CURL -> "Ball Transform";
                case JUMPSCARE -> "Jumpscare";
                case CHASE -> crouched ? "Crouch Walk" : "Run";
                default -> moving
                        ? (crouched ? "Crouch Walk" : "Walk")
                        : (crouched ? "Crouch Idle" : "Idle");
            };
        }

        /**
         * Samples the current pose into the reused scratch array, crossfading from the previous
         * clip while a blend is in progress.
         */
        float[] pose(VeritySkinnedModel model) {
            VeritySkinnedModel.Clip clip = model.clip(currentName);
            float[] out = model.poseOut();
            // A single sample is enough once the fade has ended or when there was no earlier clip.
            if (blend >= 1.0F || previousName == null) {
                model.samplePose(clip, currentTime, out);
                return out;
            }
            // The scratch arrays belong to the model and are overwritten each call, so the
            // returned pose is valid only until the next one.
            float[] a = model.poseA();
            float[] b = model.poseB();
            model.samplePose(model.clip(previousName), previousTime, a);
            model.samplePose(clip, currentTime, b);
            model.blendPose(a, b, blend, out);
            return out;
        }

        /** Ground-offset track, blended the same way as the pose. */
        float groundOffset(VeritySkinnedModel model) {
            VeritySkinnedModel.Clip clip = model.clip(currentName);
            float y = model.groundOffset(clip, currentTime);
            if (blend >= 1.0F || previousName == null) return y;
            float prev = model.groundOffset(model.clip(previousName), previousTime);
            return prev + (y - prev) * blend;
        }

    }
}
