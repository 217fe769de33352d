/*
 * Loads a rigged, animated mesh from a JSON asset with Gson into public fields, then turns it into
 * per-frame joint transforms for rendering. get() loads once and keeps either the model or the
 * fact that loading failed in shared static state. pose() walks joint_order and takes each joint's
 * local TRS from the rest pose, the "run" track while moving, or the "calm" track otherwise. It
 * turns the rotation quaternion into a matrix, scales its columns and composes the result onto the
 * parent's world transform already stored in the map. groundOffset() samples the run loop's height
 * offsets with the same looping frame interpolation.
 */
package com.valdenor.client;

import com.valdenor.ValdeNor;
import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

/**
 * The Butler's mesh, read from butler_model.json: a joint hierarchy with rest TRS, the meshes bound
 * to those joints, and looping animation tracks.
 *
 * <p>The file is cached. A failed load is remembered too, so a missing asset logs once instead of
 * once per rendered frame.
 */
public final class ButlerRawModel {

    /**
     * A missing or unreadable asset at this location makes get() return null for every later call.
     */
    private static final ResourceLocation SOURCE =
            new ResourceLocation("valdenor", "models/entity/butler_model.json");

    /** Yaw correction, in degrees, turning the file's facing into the entity's render facing. */
    public static final float FACING_CORRECTION_DEGREES = 180.0F;

    /** Model units to blocks. */
    public static final float SCALE = 0.009348F;

    /**
     * Shared by every caller; after a successful load the same instance is handed out each time.
     */
    private static ButlerRawModel cached;
    /**
     * Once set, get() never retries the load, and nothing in this class clears it.
     */
    private static boolean failed;

    /**
     * Gson binds these fields by name, so each one must match its JSON key exactly; a key that
     * doesn't match leaves its field null.
     */
    public Map<String, Joint> joints;
    public List<Mesh> meshes;
    public Map<String, Anim> anims;
    /**
     * pose() looks up each joint's parent in the map it is building, so a joint listed before its
     * parent gets a null parent and throws at compose.
     */
    public List<String> joint_order;
    /** Ground offset used whenever the run loop isn't playing. */
    public float rest_yoff;

    public static final class Joint {
        public String parent;
        /** Translation relative to the parent joint, in model units. */
        public float[] restT;
        /**
         * restR is an xyzw quaternion, read with w in the last slot. restS is a per-axis scale
         * that scaleCols applies to the matrix columns.
         */
        public float[] restR;
        public float[] restS;
    }

    public static final class Mesh {
        public String name;
        public String joint;
        public float[] local_t, local_r, local_s;
        public float[][] positions;
        public float[][] normals;
        public float[][] uvs;
        public int[] indices;
    }

    /**
     * Each array is indexed by frame: t and s hold 3-vectors and r holds xyzw quaternions. Each
     * needs at least `frames` entries, or sampling throws ArrayIndexOutOfBoundsException.
     */
    public static final class Track {
        public float[][] t;
        public float[][] r;
        public float[][] s;
    }

    public static final class Anim {
        /**
         * frames must be positive: looping sampling computes (f0 + 1) % frames in int arithmetic,
         * which throws ArithmeticException when frames is 0.
         */
        public int frames;
        public float fps;
        public Map<String, Track> tracks;
        /** Per-frame ground offsets. */
        public float[] yoffs;
    }

    /**
     * Loads lazily on the first call. Callers must handle a null result when the asset failed to
     * load.
     */
    public static ButlerRawModel get() {
        if (cached == null && !failed) {
            try {
                // The lookup gives an Optional. A missing resource becomes an IOException, so it
                // takes the same logged failure path as a parse error.
                Resource res = Minecraft.m_91087_().m_91098_()
                        .m_213713_(SOURCE)
                        .orElseThrow(() -> new IOException("missing resource " + SOURCE));
                try (JsonReader reader = new JsonReader(
                        new InputStreamReader(res.m_215507_(), StandardCharsets.UTF_8))) {
                    cached = new Gson().fromJson(reader, ButlerRawModel.class);
                }
                ValdeNor.LOGGER.info("Loaded the Butler mesh: {} meshes, {} joints, {} animations",
                        cached.meshes.size(), cached.joints.size(), cached.anims.size());
            } catch (Exception e) {
                // Any exception, including malformed JSON, lands here.
                failed = true;
                ValdeNor.LOGGER.error("Could not load the Butler model, it will not render", e);
            }
        }
        return cached;
    }

    /** World transform of one joint for a frame: a 3x3 rotation/scale matrix plus a translation. */
    public static final class JointWorld {
        /** mat3[row][col], vector math is v' = M*v. */
        public final float[][] mat3 = new float[3][3];
        public final float[] t = new float[3];
    }

    /**
     * Ground offset for the mesh at a given age. While moving it is sampled from the run loop's
     * per-frame offsets when it has them; otherwise the rest offset is used.
     */
    public float groundOffset(boolean moving, float ageSeconds) {
        // The keys "run" and "calm" must match the animation names used in the JSON.
        Anim run = anims.get("run");
        if (moving && run != null && run.yoffs != null) {
            return sampleScalar(run.yoffs, run.frames, run.fps, ageSeconds, true);
        }
        return rest_yoff;
    }

    /** World joint matrices for a frame, composed in joint_order (parents always precede children). */
    public Map<String, JointWorld> pose(boolean moving, boolean frozen, float ageSeconds) {
        Map<String, JointWorld> world = new LinkedHashMap<>();
        Anim run = anims.get("run");
        Anim calm = anims.get("calm");

        for (String name : joint_order) {
            Joint j = joints.get(name);
            // The rest pose is the default. A sampled track replaces all three components at once,
            // not just the ones that change.
            float[] t = j.restT, r = j.restR, s = j.restS;

            // A frozen pose holds every joint at rest. While moving, a joint that the run loop has
            // no track for falls through to its calm track, if one exists.
            if (!frozen) {
                if (moving && run != null && run.tracks.containsKey(name)) {
                    float[][] local = sampleTrack(run.tracks.get(name), run.frames, run.fps, ageSeconds, true);
                    t = local[0]; r = local[1]; s = local[2];
                } else if (calm != null && calm.tracks.containsKey(name)) {
                    float[][] local = sampleTrack(calm.tracks.get(name), calm.frames, calm.fps, ageSeconds, true);
                    t = local[0]; r = local[1]; s = local[2];
                }
            }

            // The local matrix is R·diag(s), so scale is applied before rotation.
            float[][] localMat3 = quatToMat3(r);
            scaleCols(localMat3, s);

            JointWorld jw = new JointWorld();
            // Root joints take their local transform directly as the world transform.
            if (j.parent == null) {
                copy3(localMat3, jw.mat3);
                System.arraycopy(t, 0, jw.t, 0, 3);
            } else {
                JointWorld parent = world.get(j.parent);
                // World = parent ∘ local. The matrix becomes Mp·Ml and the translation becomes tp
                // + Mp·tl.
                compose(parent.mat3, parent.t, localMat3, t, jw.mat3, jw.t);
            }
            world.put(name, jw);
        }
        return world;
    }

    // -------- scalar sampling (groundOffset) --------

    private static float sampleScalar(float[] arr, int frames, float fps, float ageSeconds, boolean loop) {
        // Example: with fps 30, frames 10 and age 0.35 s, tt is 10.5 and wraps to 0.5. That gives
        // f0 = 0, f1 = 1 and a = 0.5, the midpoint of the first two offsets.
        float tt = ageSeconds * fps;
        int last = frames - 1;
        int f0; float a;
        if (loop) {
            float wrapped = tt % frames;
            // Java's % keeps the dividend's sign, so a negative age would wrap to a negative value
            // without this correction.
            if (wrapped < 0.0f) wrapped += frames;
            f0 = (int) wrapped; a = wrapped - f0;
        } else if (tt >= last) {
            f0 = last; a = 0.0f;
        } else {
            f0 = Math.max(0, (int) tt); a = tt - f0;
        }
        // When looping, the last frame blends into frame 0. For example, with frames 10 and f0 =
        // 9, f1 is 0, so the cycle has no seam.
        int f1 = loop ? (f0 + 1) % frames : Math.min(f0 + 1, last);
        return arr[f0] + (arr[f1] - arr[f0]) * a;
    }

    // -------- keyframe sampling --------

    private static float[][] sampleTrack(Track track, int frames, float fps, float ageSeconds, boolean loop) {
        float tt = ageSeconds * fps;
        int last = frames - 1;
        int f0; float a;
        if (loop) {
            float wrapped = tt % frames;
            if (wrapped < 0.0f) wrapped += frames;
            f0 = (int) wrapped; a = wrapped - f0;
        } else if (tt >= last) {
            f0 = last; a = 0.0f;
        } else {
            f0 = Math.max(0, (int) tt); a = tt - f0;
        }
        int f1 = loop ? (f0 + 1) % frames : Math.min(f0 + 1, last);

        float[] t = lerp3(track.t[f0], track.t[f1], a);
        float[] r = slerp(track.r[f0], track.r[f1], a);
        float[] s = lerp3(track.s[f0], track.s[f1], a);
        return new float[][] {t, r, s};
    }

    // -------- vector and quaternion helpers (quaternions are xyzw) --------

    private static float[] lerp3(float[] a, float[] b, float t) {
        return new float[] {a[0] + (b[0] - a[0]) * t,
                a[1] + (b[1] - a[1]) * t,
                a[2] + (b[2] - a[2]) * t};
    }

    /** Shortest-arc slerp, renormalized; falls back to a plain lerp for nearly equal keys. */
    private static float[] slerp(float[] a, float[] b, float t) {
        // q and -q are the same rotation. A negative dot flips b so the blend takes the shorter
        // arc.
        float dot = a[0] * b[0] + a[1] * b[1] + a[2] * b[2] + a[3] * b[3];
        float bx = b[0], by = b[1], bz = b[2], bw = b[3];
        if (dot < 0.0f) {
            bx = -bx; by = -by; bz = -bz; bw = -bw; dot = -dot;
        }
        float s0, s1;
        // For nearly equal keys, sin(theta0) is close to zero and the division below would blow
        // up. The linear weights plus the renormalization after them avoid that.
        if (dot > 0.9995f) {
            s0 = 1.0f - t; s1 = t;
        } else {
            // The clamp stops float rounding from pushing dot just above 1, which would make acos
            // return NaN.
            float theta0 = (float) Math.acos(Math.min(1.0f, dot));
            float theta = theta0 * t;
            float sinTheta0 = (float) Math.sin(theta0);
            s0 = (float) Math.sin(theta0 - theta) / sinTheta0;
            s1 = (float) Math.sin(theta) / sinTheta0;
        }
        float x = a[0] * s0 + bx * s1;
        float y = a[1] * s0 + by * s1;
        float z = a[2] * s0 + bz * s1;
        float w = a[3] * s0 + bw * s1;
        float len = (float) Math.sqrt(x * x + y * y + z * z + w * w);
        // A near-zero length skips normalization rather than dividing by almost nothing.
        if (len < 1.0e-6f) len = 1.0f;
        return new float[] {x / len, y / len, z / len, w / len};
    }

    /** Rotation matrix for an xyzw quaternion, mat3[row][col]. */
    public static float[][] quatToMat3(float[] q) {
        float x = q[0], y = q[1], z = q[2], w = q[3];
        float xx = x * x, yy = y * y, zz = z * z;
        float xy = x * y, xz = x * z, yz = y * z;
        float wx = w * x, wy = w * y, wz = w * z;
        // This gives a pure rotation only for unit quaternions. Rest quaternions from the file are
        // used here without being renormalized.
        return new float[][] {
                {1.0f - 2.0f * (yy + zz), 2.0f * (xy - wz), 2.0f * (xz + wy)},
                {2.0f * (xy + wz), 1.0f - 2.0f * (xx + zz), 2.0f * (yz - wx)},
                {2.0f * (xz - wy), 2.0f * (yz + wx), 1.0f - 2.0f * (xx + yy)}
        };
    }

    /**
     * Multiplying column c by s[c] is the same as right-multiplying by diag(s).
     */
    private static void scaleCols(float[][] m, float[] s) {
        for (int r = 0; r < 3; r++)
            for (int c = 0; c < 3; c++) m[r][c] *= s[c];
    }

    private static void copy3(float[][] src, float[][] dst) {
        for (int r = 0; r < 3; r++) System.arraycopy(src[r], 0, dst[r], 0, 3);
    }

    /**
     * outM and outT must not be pm or pt, because entries are written while the parent values are
     * still being read. pose() always passes a fresh JointWorld.
     */
    private static void compose(float[][] pm, float[] pt, float[][] lm, float[] lt,
                                float[][] outM, float[] outT) {
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 3; c++) {
                float s = 0.0f;
                for (int k = 0; k < 3; k++) s += pm[r][k] * lm[k][c];
                outM[r][c] = s;
            }
        }
        for (int r = 0; r < 3; r++) {
            // The parent's matrix rotates and scales the child's offset before the parent's
            // translation is added.
            outT[r] = pt[r] + pm[r][0] * lt[0] + pm[r][1] * lt[1] + pm[r][2] * lt[2];
        }
    }

    /** v' = M * v. */
    public static float[] mat3Vec(float[][] m, float[] v) {
        return new float[] {
                m[0][0] * v[0] + m[0][1] * v[1] + m[0][2] * v[2],
                m[1][0] * v[0] + m[1][1] * v[1] + m[1][2] * v[2],
                m[2][0] * v[0] + m[2][1] * v[1] + m[2][2] * v[2]
        };
    }
}
