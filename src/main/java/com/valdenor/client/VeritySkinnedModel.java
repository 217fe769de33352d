package com.valdenor.client;

import com.valdenor.ValdeNor;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

/**
 * A skinned mesh loaded from the {@code .vmdl} binary: bind pose, per-primitive
 * texture groups, and named pose clips sampled from baked frames, skinned on the CPU.
 *
 * <p>Format (LE throughout):
 * <pre>
 *   header  u32 magic 'VRTY', u32 version(=1)
 *   float scale, float[16] pre                    (column-major)
 *   u16 nJoints
 *   per joint: i16 parent(-1=root), float[16] inverse bind (column-major),
 *              float[3] restT, float[4] restQ (x,y,z,w), float[3] restS,
 *              u16 nameLen + utf8 name
 *   u8 nTextures
 *   per texture: u16 nameLen + utf8               (under textures/entity/, without .png)
 *   u16 nPrims
 *   per prim: u8 texture, u32 nVerts, u32 nIdx
 *             per vert: float[3] pos, float[3] normal, float[2] uv,
 *                       u8[4] joint, float[4] weight
 *             u32[nIdx] indices
 *   u16 nAnims
 *   per anim: u16 nameLen + utf8, float fps, u16 frames, u8 loop,
 *             float[frames] ground offset,
 *             per frame, per joint: float[10] T(3) R(4) S(3)
 *   u16 nCarry
 *   per carry slot: float[3] position
 * </pre>
 *
 * Loaded models are cached per resource location; the pose and matrix scratch
 * buffers live on the model and are reused between calls.
 */
public final class VeritySkinnedModel {

    /** The default model file; other skinned models load by resource id. */
    public static final ResourceLocation SOURCE =
            new ResourceLocation("valdenor", "models/entity/verity_model.vmdl");

    /**
     * The four bytes 'V','R','T','Y' read as a little-endian u32, so the check matches the magic
     * spelled out in the format.
     */
    private static final int MAGIC = 0x59545256;
    /** Yaw correction, in degrees, for the model's facing. */
    public static final float FACING_CORRECTION_DEGREES = -90.0f;

    /**
     * Joints are stored parent-first, so buildMatrices can always find a parent's world matrix
     * already filled in.
     */
    public static final class Joint {
        /**
         * The file gives a signed i16, so any negative value counts as a root in buildMatrices.
         */
        public int parent;                 // -1 = root
        public final float[] inverseBind = new float[16];
        /** Rest-pose local TRS (translation, quaternion xyzw, scale). */
        public final float[] restTranslation = new float[3];
        public final float[] restRotation = new float[4];
        public final float[] restScale = new float[3];
        public String name = "";
    }

    public static final class Primitive {
        public int texture;                // index into textures[]
        public int vertexCount;
        public float[] positions;          // vertexCount * 3, bind-pose space
        public float[] normals;            // vertexCount * 3
        public float[] uvs;                // vertexCount * 2
        public byte[] joints;              // vertexCount * 4
        /** vertexCount * 4 */
        public float[] weights;
        public int[] indices;
        float[] skinnedPositions;
        float[] skinnedNormals;

        public float[] skinnedPositions() { return skinnedPositions; }
        public float[] skinnedNormals() { return skinnedNormals; }
    }

    /** A baked pose animation: every frame's full joint TRS plus its ground offset. */
    public static final class Clip {
        public String name;
        public float fps;
        public int frames;
        public boolean loop;
        /** Ground offset per frame, see {@link VeritySkinnedModel#groundOffset}. */
        public float[] yoffs;
        /** frames * joints * 10 floats (T, R, S), local space. */
        public float[] data;

        public float lengthSeconds() { return frames / fps; }
    }

    /** Model scale, as stored in the file. */
    public float scale;
    /** Column-major 4x4 applied in front of every joint's world matrix. */
    public final float[] pre = new float[16];
    public Joint[] joints;
    public Primitive[] primitives;
    /** Texture per primitive texture index. */
    public ResourceLocation[] textures;
    /** Named clips, in file order. */
    public final Map<String, Clip> clips = new LinkedHashMap<>();
    /** Carry slot positions, three floats per slot. */
    public float[] carry;

    /**
     * The cache and the failure set are plain maps with no locking, so get must only run on one
     * thread, the client render thread.
     */
    private static final Map<ResourceLocation, VeritySkinnedModel> CACHE = new HashMap<>();
    /** Models that failed to load once; they are not retried. */
    private static final Set<ResourceLocation> FAILED = new HashSet<>();

    /** The shared instance for the default file, loaded on first use; null if it failed to load. */
    public static VeritySkinnedModel get() {
        return get(SOURCE);
    }

    /**
     * The shared instance for any skinned model file, loaded on first use and cached
     * by resource location. Returns null on failure and logs it once.
     */
    public static VeritySkinnedModel get(ResourceLocation source) {
        VeritySkinnedModel hit = CACHE.get(source);
        // A cached model, or a null for a source that failed before, comes back without touching
        // the resources again.
        if (hit != null || FAILED.contains(source)) return hit;
        try {
            // An absent resource is turned into an exception, so it is marked failed and logged
            // just like a corrupt file would be.
            Optional<Resource> res = Minecraft.m_91087_().m_91098_().m_213713_(source);
            if (res.isEmpty()) throw new IOException("missing resource " + source);
            VeritySkinnedModel m;
            try (InputStream in = res.get().m_215507_()) {
                m = read(in.readAllBytes());
            }
            CACHE.put(source, m);
            ValdeNor.LOGGER.info("Loaded {}: {} triangles, {} joints, {} clips",
                    source, m.triangleCount(), m.joints.length, m.clips.size());
            return m;
        } catch (Exception e) {
            FAILED.add(source);
            ValdeNor.LOGGER.error("Could not load skinned model {}, it will not render", source, e);
            return null;
        }
    }

    /** The joint whose name starts with {@code prefix}, or -1. */
    public int jointIndex(String prefix) {
        // The first joint in file order whose name begins with the prefix wins, so a short prefix
        // can match an earlier joint than the one intended.
        for (int i = 0; i < joints.length; i++) if (joints[i].name.startsWith(prefix)) return i;
        return -1;
    }

    /**
     * Rotate a joint's local rotation in place by {@code radians} about an axis
     * in the joint's own frame (the delta is post-multiplied). Does nothing for
     * a negative joint index.
     */
    public static void turnJoint(float[] pose, int j, float ax, float ay, float az, float radians) {
        if (j < 0) return;
        float half = radians * 0.5f;
        float sn = (float) Math.sin(half);
        float dx = ax * sn, dy = ay * sn, dz = az * sn, dw = (float) Math.cos(half);
        // Each joint takes 10 floats (T3, R4, S3), so the quaternion for joint j starts at j*10+3;
        // joint 2, for example, starts at 23.
        int o = j * 10 + 3;
        float qx = pose[o], qy = pose[o + 1], qz = pose[o + 2], qw = pose[o + 3];
        // This is the Hamilton product q*d, so the delta turns about the joint's local axis, not
        // the parent's. The axis has to be unit length, or the result is no longer a unit
        // quaternion.
        pose[o] = qw * dx + qx * dw + qy * dz - qz * dy;
        pose[o + 1] = qw * dy - qx * dz + qy * dw + qz * dx;
        pose[o + 2] = qw * dz + qx * dy - qy * dx + qz * dw;
        pose[o + 3] = qw * dw - qx * dx - qy * dy - qz * dz;
    }

    public int triangleCount() {
        int n = 0;
        for (Primitive p : primitives) n += p.indices.length / 3;
        return n;
    }

    private static String readString(ByteBuffer b) {
        // The u16 length is masked to stay unsigned, so names up to 65535 bytes read correctly
        // instead of going negative.
        int len = b.getShort() & 0xFFFF;
        byte[] raw = new byte[len];
        b.get(raw);
        return new String(raw, StandardCharsets.UTF_8);
    }

    public static VeritySkinnedModel read(byte[] bytes) throws IOException {
        ByteBuffer b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        // Any read past the end of the buffer throws BufferUnderflowException, and get() catches
        // that as a failed load.
        if (b.getInt() != MAGIC) throw new IOException("not a verity model");
        int version = b.getInt();
        if (version != 1) throw new IOException("unsupported verity model version " + version);

        VeritySkinnedModel m = new VeritySkinnedModel();
        m.scale = b.getFloat();
        for (int i = 0; i < 16; i++) m.pre[i] = b.getFloat();

        int jointCount = b.getShort() & 0xFFFF;
        m.joints = new Joint[jointCount];
        for (int i = 0; i < jointCount; i++) {
            Joint j = new Joint();
            // Left signed on purpose: -1 marks a root.
            j.parent = b.getShort();
            for (int k = 0; k < 16; k++) j.inverseBind[k] = b.getFloat();
            for (int k = 0; k < 3; k++) j.restTranslation[k] = b.getFloat();
            for (int k = 0; k < 4; k++) j.restRotation[k] = b.getFloat();
            for (int k = 0; k < 3; k++) j.restScale[k] = b.getFloat();
            j.name = readString(b);
            m.joints[i] = j;
        }

        int texCount = b.get() & 0xFF;
        m.textures = new ResourceLocation[texCount];
        for (int i = 0; i < texCount; i++) {
            m.textures[i] = new ResourceLocation("valdenor",
                    "textures/entity/" + readString(b) + ".png");
        }

        int primCount = b.getShort() & 0xFFFF;
        m.primitives = new Primitive[primCount];
        for (int i = 0; i < primCount; i++) {
            Primitive p = new Primitive();
            // The texture index is not checked against textures.length here.
            p.texture = b.get() & 0xFF;
            p.vertexCount = b.getInt();
            int idxCount = b.getInt();
            p.positions = new float[p.vertexCount * 3];
            p.normals = new float[p.vertexCount * 3];
            p.uvs = new float[p.vertexCount * 2];
            p.joints = new byte[p.vertexCount * 4];
            p.weights = new float[p.vertexCount * 4];
            for (int v = 0; v < p.vertexCount; v++) {
                p.positions[v * 3] = b.getFloat();
                p.positions[v * 3 + 1] = b.getFloat();
                p.positions[v * 3 + 2] = b.getFloat();
                p.normals[v * 3] = b.getFloat();
                p.normals[v * 3 + 1] = b.getFloat();
                p.normals[v * 3 + 2] = b.getFloat();
                p.uvs[v * 2] = b.getFloat();
                p.uvs[v * 2 + 1] = b.getFloat();
                // Joint indices are unsigned bytes, so a vertex can only reference joints 0 to
                // 255.
                b.get(p.joints, v * 4, 4);
                p.weights[v * 4] = b.getFloat();
                p.weights[v * 4 + 1] = b.getFloat();
                p.weights[v * 4 + 2] = b.getFloat();
                p.weights[v * 4 + 3] = b.getFloat();
            }
            p.indices = new int[idxCount];
            for (int k = 0; k < idxCount; k++) p.indices[k] = b.getInt();
            // The skinned output buffers are sized once here and overwritten by skin() each frame.
            p.skinnedPositions = new float[p.vertexCount * 3];
            p.skinnedNormals = new float[p.vertexCount * 3];
            m.primitives[i] = p;
        }

        int animCount = b.getShort() & 0xFFFF;
        for (int i = 0; i < animCount; i++) {
            Clip c = new Clip();
            c.name = readString(b);
            c.fps = b.getFloat();
            c.frames = b.getShort() & 0xFFFF;
            c.loop = b.get() != 0;
            c.yoffs = new float[c.frames];
            for (int k = 0; k < c.frames; k++) c.yoffs[k] = b.getFloat();
            // The clip data must hold exactly one TRS block per joint per frame. For example, 30
            // frames and 20 joints give 6000 floats.
            c.data = new float[c.frames * jointCount * 10];
            for (int k = 0; k < c.data.length; k++) c.data[k] = b.getFloat();
            // If two clips share a name, the later one replaces the earlier one in the map.
            m.clips.put(c.name, c);
        }

        int carryCount = b.getShort() & 0xFFFF;
        m.carry = new float[carryCount * 3];
        for (int k = 0; k < m.carry.length; k++) m.carry[k] = b.getFloat();

        // These buffers are only allocated for models that come through read(), which
        // buildMatrices relies on.
        m.matrixScratch = new float[jointCount * 16];
        m.worldScratch = new float[jointCount * 16];
        return m;
    }

    /** A clip by name, falling back to the first one baked. */
    public Clip clip(String name) {
        Clip c = clips.get(name);
        // With no clips at all, next() throws NoSuchElementException.
        return c != null ? c : clips.values().iterator().next();
    }

    /**
     * The local-space pose scratches this model owns, allocated on first use:
     * two sample operands and one result.
     */
    private final Map<String, float[]> poseScratch = new HashMap<>();
    private float[] scratch(String key) {
        // Each buffer is sized from the joint count when first asked for and then reused, so its
        // contents carry over between calls.
        return poseScratch.computeIfAbsent(key, k -> new float[joints.length * 10]);
    }
    public float[] poseA() { return scratch("a"); }
    public float[] poseB() { return scratch("b"); }
    public float[] poseOut() { return scratch("out"); }

    /**
     * Locate the frame and blend alpha for a sample time — the shared seek
     * for the TRS and the ground-offset reads. {@code alphaOut[0]} gets the blend.
     */
    private static int frameAt(Clip clip, float seconds, float[] alphaOut) {
        float t = seconds * clip.fps;
        int last = clip.frames - 1;
        int f0;
        float a;
        if (clip.loop) {
            // Java's % keeps the sign of the dividend, so a negative time gives a negative
            // remainder, and adding frames puts it back in range. For example, t=-0.5 with 10
            // frames becomes 9.5.
            float wrapped = t % clip.frames;
            if (wrapped < 0) wrapped += clip.frames;
            f0 = (int) wrapped;
            a = wrapped - f0;
        } else if (t >= last) {
            f0 = last;
            a = 0.0f;
        } else {
            // Negative time clamps to frame 0, but a stays t - 0, which is negative, so it
            // extrapolates a little backward.
            f0 = Math.max(0, (int) t);
            a = t - f0;
        }
        alphaOut[0] = a;
        return f0;
    }

    /**
     * This one-element buffer stands in for a second return value without allocating. It is
     * shared, so sampling is not reentrant.
     */
    private final float[] alphaScratch = new float[1];

    /**
     * Sample a clip at a time (seconds): lerp adjacent frames, slerp rotations.
     * Looping frames wrap. The output is in the same local layout {@link #blendPose}
     * takes, so two sampled clips blend directly.
     */
    public void samplePose(Clip clip, float seconds, float[] out) {
        int f0 = frameAt(clip, seconds, alphaScratch);
        float a = alphaScratch[0];
        // A looping clip blends its last frame back into frame 0; a one-shot clip blends its last
        // frame with itself.
        int f1 = clip.loop ? (f0 + 1) % clip.frames : Math.min(f0 + 1, clip.frames - 1);
        int stride = joints.length * 10;
        int o0 = f0 * stride;
        int o1 = f1 * stride;
        for (int j = 0; j < joints.length; j++) {
            int s0 = o0 + j * 10;
            int s1 = o1 + j * 10;
            int d = j * 10;
            out[d] = lerp(clip.data[s0], clip.data[s1], a);
            out[d + 1] = lerp(clip.data[s0 + 1], clip.data[s1 + 1], a);
            out[d + 2] = lerp(clip.data[s0 + 2], clip.data[s1 + 2], a);
            slerp(clip.data, s0 + 3, clip.data, s1 + 3, a, out, d + 3);
            out[d + 7] = lerp(clip.data[s0 + 7], clip.data[s1 + 7], a);
            out[d + 8] = lerp(clip.data[s0 + 8], clip.data[s1 + 8], a);
            out[d + 9] = lerp(clip.data[s0 + 9], clip.data[s1 + 9], a);
        }
    }

    /** A clip's ground offset at a time, blended the same way the pose is. */
    public float groundOffset(Clip clip, float seconds) {
        int f0 = frameAt(clip, seconds, alphaScratch);
        float a = alphaScratch[0];
        int f1 = clip.loop ? (f0 + 1) % clip.frames : Math.min(f0 + 1, clip.frames - 1);
        return lerp(clip.yoffs[f0], clip.yoffs[f1], a);
    }

    /**
     * Write {@code out} as {@code a} toward {@code b} by {@code t}, per joint,
     * translation and scale linear and rotation spherically — with shortest-arc
     * sign correction, since the quaternions of two poses may sit on opposite
     * hemispheres and a blend would otherwise turn the long way around.
     */
    public void blendPose(float[] a, float[] b, float t, float[] out) {
        for (int j = 0; j < joints.length; j++) {
            int d = j * 10;
            out[d] = lerp(a[d], b[d], t);
            out[d + 1] = lerp(a[d + 1], b[d + 1], t);
            out[d + 2] = lerp(a[d + 2], b[d + 2], t);
            slerp(a, d + 3, b, d + 3, t, out, d + 3);
            out[d + 7] = lerp(a[d + 7], b[d + 7], t);
            out[d + 8] = lerp(a[d + 8], b[d + 8], t);
            out[d + 9] = lerp(a[d + 9], b[d + 9], t);
        }
    }

    /** Reused output of {@link #buildMatrices}. */
    private float[] matrixScratch;
    private float[] worldScratch;

    /**
     * Build this frame's skinning matrices from a local pose: per joint
     * {@code pre . world(joint) . inverseBind(joint)}. Parents must come before
     * their children. The returned buffer is reused — read it, do not keep it.
     */
    public float[] buildMatrices(float[] pose) {
        // A joint's world matrix is its parent's world matrix times its local one, so the loop
        // needs parent indices lower than the joint's own.
        float[] local = localScratch;
        for (int j = 0; j < joints.length; j++) {
            int d = j * 10;
            composeTrs(pose[d], pose[d + 1], pose[d + 2], pose[d + 3], pose[d + 4],
                    pose[d + 5], pose[d + 6], pose[d + 7], pose[d + 8], pose[d + 9], local);
            int parent = joints[j].parent;
            if (parent < 0) {
                System.arraycopy(local, 0, worldScratch, j * 16, 16);
            } else {
                multiply(worldScratch, parent * 16, local, 0, worldScratch, j * 16);
            }
        }
        float[] tmp = composeScratch;
        for (int j = 0; j < joints.length; j++) {
            // The order here is pre . world . inverseBind, and matrix multiplication is not
            // commutative, so swapping it breaks the result.
            multiply(pre, 0, worldScratch, j * 16, tmp, 0);
            multiply(tmp, 0, joints[j].inverseBind, 0, matrixScratch, j * 16);
        }
        return matrixScratch;
    }

    /** CPU-skin a primitive with a matrix block from buildMatrices. */
    public void skin(Primitive p, float[] matrices) {
        for (int v = 0; v < p.vertexCount; v++) {
            float px = p.positions[v * 3], py = p.positions[v * 3 + 1], pz = p.positions[v * 3 + 2];
            float nx = p.normals[v * 3], ny = p.normals[v * 3 + 1], nz = p.normals[v * 3 + 2];
            float ox = 0, oy = 0, oz = 0, mx = 0, my = 0, mz = 0;
            for (int k = 0; k < 4; k++) {
                float w = p.weights[v * 4 + k];
                // Joints with zero weight are skipped, so their indices never have to be valid.
                if (w == 0) continue;
                int m = (p.joints[v * 4 + k] & 0xFF) * 16;
                ox += w * (matrices[m] * px + matrices[m + 4] * py + matrices[m + 8] * pz + matrices[m + 12]);
                oy += w * (matrices[m + 1] * px + matrices[m + 5] * py + matrices[m + 9] * pz + matrices[m + 13]);
                oz += w * (matrices[m + 2] * px + matrices[m + 6] * py + matrices[m + 10] * pz + matrices[m + 14]);
                // Normals go through the same upper 3x3 as positions, not its inverse transpose,
                // which only stays exact for uniform scale.
                mx += w * (matrices[m] * nx + matrices[m + 4] * ny + matrices[m + 8] * nz);
                my += w * (matrices[m + 1] * nx + matrices[m + 5] * ny + matrices[m + 9] * nz);
                mz += w * (matrices[m + 2] * nx + matrices[m + 6] * ny + matrices[m + 10] * nz);
            }
            p.skinnedPositions[v * 3] = ox;
            p.skinnedPositions[v * 3 + 1] = oy;
            p.skinnedPositions[v * 3 + 2] = oz;
            float len = (float) Math.sqrt(mx * mx + my * my + mz * mz);
            if (len > 1.0e-5f) {
                mx /= len;
                my /= len;
                mz /= len;
            } else {
                // A vertex without weights has no skinned normal — point it up
                // rather than emit NaN.
                mx = 0.0f;
                my = 1.0f;
                mz = 0.0f;
            }
            p.skinnedNormals[v * 3] = mx;
            p.skinnedNormals[v * 3 + 1] = my;
            p.skinnedNormals[v * 3 + 2] = mz;
        }
    }

    private static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }

    /** Slerp the quaternions at {@code a[ia..ia+4]} and {@code b[ib..ib+4]} into {@code out[io..io+4]}. */
    private static void slerp(float[] a, int ia, float[] b, int ib, float t,
                              float[] out, int io) {
        float ax = a[ia], ay = a[ia + 1], az = a[ia + 2], aw = a[ia + 3];
        float bx = b[ib], by = b[ib + 1], bz = b[ib + 2], bw = b[ib + 3];
        float dot = ax * bx + ay * by + az * bz + aw * bw;
        // q and -q are the same rotation; flipping b so the dot is positive keeps the blend on the
        // shorter arc.
        if (dot < 0) {                       // take the short way around
            bx = -bx; by = -by; bz = -bz; bw = -bw;
            dot = -dot;
        }
        float s0, s1;
        // When the angle is close to zero, sin(theta) tends toward zero, so the division is
        // replaced by a plain lerp, then renormalized below.
        if (dot > 0.9995f) {                 // nearly parallel: straight lerp is fine
            s0 = 1.0f - t;
            s1 = t;
        } else {
            float theta = (float) Math.acos(Math.min(1.0f, dot));
            float sin = (float) Math.sin(theta);
            s0 = (float) Math.sin((1.0f - t) * theta) / sin;
            s1 = (float) Math.sin(t * theta) / sin;
        }
        float x = ax * s0 + bx * s1, y = ay * s0 + by * s1;
        float z = az * s0 + bz * s1, w = aw * s0 + bw * s1;
        float len = (float) Math.sqrt(x * x + y * y + z * z + w * w);
        // A near-zero length is left as-is to avoid dividing by zero.
        if (len < 1.0e-6f) len = 1.0f;
        out[io] = x / len;
        out[io + 1] = y / len;
        out[io + 2] = z / len;
        out[io + 3] = w / len;
    }

    /** Column-major TRS compose. */
    private static void composeTrs(float tx, float ty, float tz,
                                   float qx, float qy, float qz, float qw,
                                   float sx, float sy, float sz, float[] out) {
        float xx = qx * qx, yy = qy * qy, zz = qz * qz;
        float xy = qx * qy, xz = qx * qz, yz = qy * qz;
        float wx = qw * qx, wy = qw * qy, wz = qw * qz;
        out[0] = (1.0f - 2.0f * (yy + zz)) * sx;
        out[1] = 2.0f * (xy + wz) * sx;
        out[2] = 2.0f * (xz - wy) * sx;
        out[3] = 0.0f;
        out[4] = 2.0f * (xy - wz) * sy;
        out[5] = (1.0f - 2.0f * (xx + zz)) * sy;
        out[6] = 2.0f * (yz + wx) * sy;
        out[7] = 0.0f;
        out[8] = 2.0f * (xz + wy) * sz;
        out[9] = 2.0f * (yz - wx) * sz;
        out[10] = (1.0f - 2.0f * (xx + yy)) * sz;
        out[11] = 0.0f;
        out[12] = tx;
        out[13] = ty;
        out[14] = tz;
        out[15] = 1.0f;
    }

    // Reused compose/multiply scratch, so skinning allocates nothing per frame.
    private final float[] localScratch = new float[16];
    private final float[] composeScratch = new float[16];
    /**
     * This buffer is static and shared by every model, so multiply must not run on more than one
     * thread at once.
     */
    private static final float[] MUL_TMP = new float[16];

    private static void multiply(float[] a, int ao, float[] b, int bo, float[] out, int oo) {
        // The result goes into a temporary first because out may be the same array as a or b, as
        // in the parent multiply into worldScratch.
        float[] r = MUL_TMP;
        for (int c = 0; c < 4; c++)
            for (int row = 0; row < 4; row++) {
                float s = 0;
                for (int k = 0; k < 4; k++) s += a[ao + k * 4 + row] * b[bo + c * 4 + k];
                r[c * 4 + row] = s;
            }
        System.arraycopy(r, 0, out, oo, 16);
    }
}
