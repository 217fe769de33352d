package com.valdenor.client;

import com.valdenor.entity.V2Monster;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Renderer for the skinned monsters. Loads the entity's model via
 * {@link VeritySkinnedModel}, poses it each frame from the entity's named
 * animation clip, and emits the skinned mesh.
 */
public class V2MonsterRenderer<T extends V2Monster> extends EntityRenderer<T> {

    private final ResourceLocation fallbackTexture;

    public V2MonsterRenderer(EntityRendererProvider.Context context, ResourceLocation fallbackTexture, float shadowRadius) {
        super(context);
        this.fallbackTexture = fallbackTexture;
        f_114477_ = shadowRadius;
    }

    @Override
    public ResourceLocation m_5478_(T entity) {
        return fallbackTexture;
    }

    @Override
    public boolean m_5523_(T entity, Frustum frustum, double camX, double camY, double camZ) {
        // The skinned mesh can extend well beyond the hitbox, so test the
        // hitbox inflated by the entity's cull height instead.
        float h = entity.cullHeight();
        // Grows the hitbox by half the cull height sideways and a full cull height up and down;
        // e.g. h = 4 adds 2 blocks to x and z and 4 to y on each side.
        AABB box = entity.m_20191_().m_82377_(h * 0.5, h, h * 0.5);
        return frustum.m_113029_(box);
    }

    /** Per-entity animation state: current/previous clip, playheads and crossfade. */
    private static final class AnimState {
        private String currentName, previousName;
        private float currentTime, previousTime;
        private float blend = 1f;
        /**
         * NaN marks the first frame, which then advances by a default 0.05 s (one tick).
         */
        private float lastAge = Float.NaN;
        private float speed; // smoothed real movement speed, blocks/sec

        // Pick the clip for the current movement speed, advance both playheads,
        // and kick off a short crossfade whenever the clip changes.
        void advance(V2Monster entity, VeritySkinnedModel model, float partialTick) {
            float now = entity.f_19797_ + partialTick;
            // Age is in ticks, so dividing by 20 gives seconds; e.g. 3 ticks between frames gives
            // 0.15 s.
            float dt = Float.isNaN(lastAge) ? 0.05f : (now - lastAge) / 20f;
            // Negative or over-half-second steps come from reloads or pauses and are replaced by
            // one tick's worth.
            if (dt < 0f || dt > 0.5f) {
                dt = 0.05f; // world load / pause: don't jump the playhead
            }
            lastAge = now;

            // Movement speed (smoothed) drives which clip plays.
            double dx = entity.m_20185_() - entity.f_19854_;
            double dz = entity.m_20189_() - entity.f_19856_;
            // Horizontal distance per tick times 20 gives blocks per second; vertical motion is
            // ignored.
            float instant = (float) Math.sqrt(dx * dx + dz * dz) * 20f;
            // Clamped to 0..30 then eased 30% toward the target each frame, so clip choice does
            // not flicker on brief jolts.
            speed += (Mth.m_14036_(instant, 0f, 30f) - speed) * 0.3f;

            String want = entity.clipFor(speed);
            if (!want.equals(currentName)) {              // clip changed: crossfade
                previousName = currentName;
                previousTime = currentTime;
                // The very first clip starts fully blended, since there is nothing to fade from.
                blend = (currentName == null) ? 1f : 0f;
                currentName = want;
                currentTime = 0f;
            }

            // Loop clips play at the entity's speed-dependent rate; one-shots
            // follow the entity's own animation timer instead.
            VeritySkinnedModel.Clip clip = model.clip(currentName);
            if (clip.loop) {
                currentTime += dt * entity.clipRate(clip.name, speed);
            } else {
                // One-shots ignore dt and follow the entity's timer, so they stay in step with its
                // attack logic.
                currentTime = entity.animationTicks(partialTick) / 20f;
            }
            // The outgoing clip keeps advancing at normal rate so the crossfade does not freeze
            // it.
            previousTime += dt;
            // Reaches 1 after BLEND_SECONDS; e.g. at 0.05 s per step that is 5 steps.
            if (blend < 1f) blend = Math.min(1f, blend + dt / BLEND_SECONDS);
        }

        // Resolve the final pose: the current clip, or a blend with the previous
        // one while crossfading.
        float[] pose(VeritySkinnedModel model) {
            VeritySkinnedModel.Clip clip = model.clip(currentName);
            // The output buffers belong to the model and are reused, so the returned array is only
            // valid until the next pose of that model.
            float[] out = model.poseOut();
            if (blend >= 1f || previousName == null) {
                model.samplePose(clip, currentTime, out);
            } else {
                float[] a = model.poseA(), b = model.poseB();
                model.samplePose(model.clip(previousName), previousTime, a);
                model.samplePose(clip, currentTime, b);
                model.blendPose(a, b, blend, out);
            }
            return out;
        }

        // Vertical offset of the whole body for the current clip, blended
        // through a crossfade the same way the pose is.
        float groundOffset(VeritySkinnedModel model) {
            VeritySkinnedModel.Clip clip = model.clip(currentName);
            float y = model.groundOffset(clip, currentTime);
            if (blend < 1f && previousName != null) {
                float prev = model.groundOffset(model.clip(previousName), previousTime);
                y = prev + (y - prev) * blend;
            }
            return y;
        }
    }

    // Per-entity animation state, keyed weakly on the entity.
    private static final Map<V2Monster, AnimState> STATES = new WeakHashMap<>();
    private static final float BLEND_SECONDS = 0.25f;   // crossfade duration

    @Override
    public void m_7392_(T entity, float entityYaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int packedLight) {
        VeritySkinnedModel model = VeritySkinnedModel.get(entity.modelSource());
        // Without a loaded model only the base renderer runs, which draws things like the name tag
        // but no body.
        if (model == null) {
            super.m_7392_(entity, entityYaw, partialTick, pose, buffers, packedLight);
            return;
        }

        // Advancing once per render call ties animation speed to real time, because dt is measured
        // from entity age.
        AnimState state = STATES.computeIfAbsent(entity, e -> new AnimState());
        state.advance(entity, model, partialTick);
        float[] posed = state.pose(model);

        pose.m_85836_();

        // Billboarded monsters turn to face the camera; others use the entity yaw.
        float facing = entityYaw;
        if (entity.billboard()) {
            Vec3 cam = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
            double ex = net.minecraft.util.Mth.m_14139_(partialTick, entity.f_19854_, entity.m_20185_());
            double ez = net.minecraft.util.Mth.m_14139_(partialTick, entity.f_19856_, entity.m_20189_());
            // Yaw from the entity's interpolated position toward the camera, in the same sign
            // convention as entityYaw since both pass through -facing.
            facing = (float) Math.toDegrees(Math.atan2(-(cam.f_82479_ - ex), (cam.f_82481_ - ez)));
        }

        // Turn to the facing and apply the model scale times the entity's
        // render scale.
        pose.m_252781_(Axis.f_252436_.m_252977_(-facing));
        // Model scale and entity render scale multiply; e.g. 0.5 × 2 draws at full size.
        float s = model.scale * entity.renderScale();
        pose.m_85841_(s, s, s);

        // Shift the body vertically by the clip's ground offset.
        pose.m_252880_(0, state.groundOffset(model), 0);

        PoseStack.Pose last = pose.m_85850_();
        Matrix4f position = last.m_252922_();
        Matrix3f normal = last.m_252943_();
        float[] palette = model.buildMatrices(posed);

        for (VeritySkinnedModel.Primitive prim : model.primitives) {
            // Skinning writes into the primitive's buffers, so positions and normals are read
            // right after it and before the next primitive.
            model.skin(prim, palette);
            VertexConsumer vc = buffers.m_6299_(RenderType.m_110458_(model.textures[prim.texture]));

            float[] p = prim.skinnedPositions();
            float[] n = prim.skinnedNormals();
            int[] idx = prim.indices;
            for (int i = 0; i < idx.length; i += 3) {
                // Each triangle is emitted as a quad by repeating its last
                // vertex, carrying each vertex's own skinned normal.
                int a = idx[i], b = idx[i + 1], c = idx[i + 2];
                put(vc, position, normal, prim, p, n, a, packedLight);
                put(vc, position, normal, prim, p, n, b, packedLight);
                put(vc, position, normal, prim, p, n, c, packedLight);
                // The repeated vertex makes a degenerate fourth corner, so each triangle fits the
                // four-vertex entity render type.
                put(vc, position, normal, prim, p, n, c, packedLight);
            }
        }

        pose.m_85849_();
        // Called after the pop so the name tag and similar extras use the entity's unrotated,
        // unscaled pose.
        super.m_7392_(entity, entityYaw, partialTick, pose, buffers, packedLight);
    }

    private static void put(VertexConsumer vc, Matrix4f position, Matrix3f normal, VeritySkinnedModel.Primitive prim,
                            float[] p, float[] n, int v, int light) {
        vc.m_252986_(position, p[v * 3], p[v * 3 + 1], p[v * 3 + 2])
                .m_6122_(255, 255, 255, 255)
                .m_7421_(prim.uvs[v * 2], prim.uvs[v * 2 + 1])
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(light)
                .m_252939_(normal, n[v * 3], n[v * 3 + 1], n[v * 3 + 2])
                .m_5752_();
    }
}
