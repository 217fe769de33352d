package com.valdenor.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Entry point for the Stalker's skinned model (models/entity/stalker_v1.vmdl).
 * Loads the model, locates the two horn joints, draws a posed model and drives
 * clip playback through {@link Player}.
 *
 * <p>Horn growth is a scale on the "Horn.L"/"Horn.R" joints, applied over the
 * sampled pose before drawing.
 */
public final class StalkerModel {

    /**
     * Namespaced id used as the cache key for the model lookup, so it must match the asset path
     * exactly.
     */
    public static final ResourceLocation SOURCE =
            new ResourceLocation("valdenor", "models/entity/stalker_v1.vmdl");

    private static final float HORN_GROWN = 33.333336f;

    /**
     * Identity of the model the horn indices were resolved for; a new instance forces a fresh
     * lookup. Each horn index stays -1 when that joint is absent.
     */
    private static VeritySkinnedModel cachedFor;
    private static int hornL = -1;
    private static int hornR = -1;

    private StalkerModel() {}

    /** Returns the Stalker model, re-resolving the horn joints when it changes; null if unavailable. */
    public static VeritySkinnedModel get() {
        VeritySkinnedModel m = VeritySkinnedModel.get(SOURCE);
        // Compared by reference, so a reloaded model re-resolves the horns even if its joints are
        // unchanged. A null result keeps the old indices, which are not used until a model appears
        // again.
        if (m != null && m != cachedFor) {
            cachedFor = m;
            hornL = joint(m, "Horn.L");
            hornR = joint(m, "Horn.R");
        }
        return m;
    }

    /** True when the model actually carries {@code clip}. */
    public static boolean has(VeritySkinnedModel m, String clip) {
        return m.clips.containsKey(clip);
    }

    /**
     * Linear scan that returns the first joint whose name matches exactly, or -1 when none does.
     */
    private static int joint(VeritySkinnedModel m, String name) {
        for (int i = 0; i < m.joints.length; i++) {
            if (name.equals(m.joints[i].name)) return i;
        }
        return -1;
    }

    /**
     * Scales the two horn joints by {@code amount} (0..1). Call after
     * {@link Player#pose} and before drawing so the growth composes over the clip.
     */
    public static void horns(float[] pose, float amount) {
        // Near-zero amounts return early, which leaves the clip's own horn scale untouched.
        if (amount <= 0.001f) return;
        // Amounts above 1 are clamped. For example, 0.5 gives 1 + 16.17 = 17.17, and 1 gives
        // 33.33.
        float s = 1f + 32.333336f * Math.min(1f, amount); // up to ~33x the authored size
        for (int j : new int[] {hornL, hornR}) {
            if (j < 0) continue;
            // Each joint takes 10 floats in the pose, with scale x/y/z at offsets 7..9. This
            // overwrites the sampled scale rather than multiplying it.
            pose[j * 10 + 7] = s; // scale x
            pose[j * 10 + 8] = s; // scale y
            pose[j * 10 + 9] = s; // scale z
        }
    }

    /**
     * Renders {@code posed} (from {@link Player#pose}) using the model's own textures.
     *
     * @param yawDegrees     body facing in degrees
     * @param offX           offset from the entity origin, applied after the yaw
     * @param offY           offset from the entity origin, applied after the yaw
     * @param offZ           offset from the entity origin, applied after the yaw
     * @param scale          extra scale on top of the model's own scale
     * @param mirror         mirror the model along x
     */
    public static void draw(VeritySkinnedModel m, float[] posed, PoseStack ps, MultiBufferSource buffers, int light,
                            float yawDegrees, float offX, float offY, float offZ, float scale, boolean mirror) {
        // Paired with the pop at the end, so none of these transforms leak into later draws on the
        // same stack.
        ps.m_85836_();
        // The yaw is applied before the translate, so the offsets are read in the body's rotated
        // frame, for example as "forward".
        ps.m_252781_(Axis.f_252436_.m_252977_(-yawDegrees)); // yaw in-place around the origin
        ps.m_252880_(offX, offY, offZ);
        if (mirror) ps.m_85841_(-1f, 1f, 1f);
        // The caller's scale times the model's authored scale. A caller scale of 1 draws the model
        // at its authored size.
        float s = scale * m.scale;
        ps.m_85841_(s, s, s);
        Matrix4f position = ps.m_85850_().m_252922_();
        Matrix3f normal = ps.m_85850_().m_252943_();
        // The palette is built once per draw and shared by every primitive.
        float[] palette = m.buildMatrices(posed);
        for (VeritySkinnedModel.Primitive prim : m.primitives) {
            m.skin(prim, palette);
            VertexConsumer vc = buffers.m_6299_(RenderType.m_110458_(m.textures[prim.texture]));
            float[] p = prim.skinnedPositions();
            float[] n = prim.skinnedNormals();
            int[] idx = prim.indices;
            // The indices are read as triangles, so their length is expected to be a multiple of
            // 3.
            for (int i = 0; i < idx.length; i += 3) {
                put(vc, position, normal, prim, p, n, idx[i], light);
                put(vc, position, normal, prim, p, n, idx[i + 1], light);
                put(vc, position, normal, prim, p, n, idx[i + 2], light);
                // Four vertices go out per face. Dropping this repeat would shift every later face
                // by one vertex.
                put(vc, position, normal, prim, p, n, idx[i + 2], light); // triangle sent as a degenerate quad
            }
        }
        ps.m_85849_();
    }

    /**
     * Positions and normals use a stride of 3 per vertex and UVs a stride of 2, all indexed by the
     * same vertex number.
     */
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

    /**
     * Per-entity animation state over the model's clips.
     *
     * <p>Time is in seconds (ticks / 20). {@link #tick} measures the frame time,
     * {@link #advance} moves the current clip by that time times a rate, and a
     * clip change cross-fades from the previous clip over the given fade.
     */
    public static final class Player {
        private String current;
        private String previous;
        private float time;
        private float previousTime;
        private float blend = 1f;
        private float fade = 0.2f;
        private float lastNow = Float.NaN;
        private float dt;

        /** Call once per render frame with a monotonic time in ticks. */
        public float tick(float now) {
            // The first call has no previous time, so it assumes one tick of 0.05 s (1/20 s).
            float d = Float.isNaN(lastNow) ? 0.05f : (now - lastNow) / 20f;
            // For example, a jump of 30 ticks gives 1.5 s, which is over 0.5, so the frame counts
            // as a single 0.05 s tick.
            if (d < 0f || d > 0.5f) d = 0.05f; // pauses / world jumps
            lastNow = now;
            dt = d;
            // The outgoing clip keeps running in real time during the fade, so it does not freeze
            // while blending out.
            previousTime += d;
            // With a 0.2 s fade and 0.05 s frames, blend rises by 0.25 per frame and reaches 1
            // after four frames.
            if (blend < 1f) blend = Math.min(1f, blend + d / fade);
            return d;
        }

        public float dt() {
            return dt;
        }

        public String current() {
            return current;
        }

        public float time() {
            return time;
        }

        /** Switches to {@code name} unless it is already playing; returns true when the clip changed. */
        public boolean play(String name, float fadeSeconds) {
            // name must be non-null. A null current always counts as a change.
            if (name.equals(current)) return false;
            restart(name, fadeSeconds);
            return true;
        }

        /** Starts {@code name} from t=0, even when it is the current clip. */
        public void restart(String name, float fadeSeconds) {
            previous = current;
            previousTime = time;
            // With no previous clip, or a zero fade, the new clip cuts in at once.
            blend = current == null || fadeSeconds <= 0f ? 1f : 0f;
            // The floor keeps the division in tick away from zero when the fade is 0.
            fade = Math.max(0.001f, fadeSeconds);
            current = name;
            time = 0f;
        }

        /** Advances the cursor by the last {@link #tick} duration times {@code rate}. */
        public void advance(float rate) {
            // A rate of 0 freezes the cursor and a negative rate runs it backwards. dt is 0 until
            // the first tick.
            time += dt * rate;
        }

        /** Moves the cursor of the current clip to {@code seconds}. */
        public void setTime(float seconds) {
            time = seconds;
        }

        /** True once a non-looping clip has reached its final frame. */
        public boolean finished(VeritySkinnedModel m) {
            VeritySkinnedModel.Clip c = m.clip(current);
            // For example, 31 frames at 30 fps finish at t = 1.0 s. Looping clips never report
            // finished.
            return !c.loop && time >= (c.frames - 1) / c.fps;
        }

        /**
         * Samples the current pose into the model's pose buffer and returns it
         * (valid until the next sampling call). Blends from the previous clip
         * while {@code blend < 1}.
         */
        public float[] pose(VeritySkinnedModel m) {
            VeritySkinnedModel.Clip clip = m.clip(current);
            float[] out = m.poseOut();
            // The first clip has no previous clip, so it samples directly even though blend starts
            // below 1 only after a switch.
            if (blend < 1f && previous != null) {
                float[] a = m.poseA();
                float[] b = m.poseB();
                m.samplePose(m.clip(previous), previousTime, a);
                m.samplePose(clip, time, b);
                m.blendPose(a, b, blend, out);
            } else {
                m.samplePose(clip, time, out);
            }
            return out;
        }
    }
}
