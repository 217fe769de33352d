/*
 * Draws the Butler as rigid meshes, each attached to one joint of a skeleton posed by the model.
 * render fetches the loaded model, rotates and scales the pose stack, lifts it by the model's
 * ground offset, and asks the model for the world transform of every joint for the current walk
 * state and time. Each mesh's triangles then go through vertex, which moves positions and normals
 * on the CPU by the joint matrix combined with the mesh's own rotation, scale and translation. The
 * pose stack's matrices are applied on top by the vertex consumer, and no state is kept between
 * calls.
 */
package com.valdenor.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/** Renders the Butler mesh from {@link ButlerRawModel}: each mesh is attached to a joint of the
 *  posed skeleton and drawn with the texture given by the caller.
 */
public final class ButlerMeshRenderer {

    private ButlerMeshRenderer() {}

    /** Renders the posed mesh. {@code frozen} is passed on to the model's pose and disables the
     *  walk animation. */
    public static void render(LivingEntity entity, float entityYaw, float partialTick,
                              PoseStack pose, MultiBufferSource buffers, int packedLight,
                              ResourceLocation texture, boolean frozen) {
        ButlerRawModel model = ButlerRawModel.get();
        // Without a loaded model nothing is drawn, and since nothing has been pushed yet the early
        // return needs no pop.
        if (model == null) {
            return;
        }
        pose.m_85836_();
        // turn the model to the entity's yaw
        pose.m_252781_(Axis.f_252436_.m_252977_(180.0F - entityYaw));
        pose.m_85841_(0.009348F, 0.009348F, 0.009348F);

        // moving is false whenever frozen is true, whatever the entity's own walk state reports.
        boolean moving = !frozen && entity.f_267362_.m_267780_();
        // Ticks plus the partial tick, divided by 20; for example, 30 ticks with a partial tick of
        // 0.5 gives 1.525 seconds.
        float ageSeconds = (entity.f_19797_ + partialTick) / 20.0F;
        pose.m_85837_(0.0D, model.groundOffset(moving, ageSeconds), 0.0D);

        Map<String, ButlerRawModel.JointWorld> jointWorlds = model.pose(moving, frozen, ageSeconds);
        VertexConsumer vc = buffers.m_6299_(RenderType.m_110458_(texture));
        PoseStack.Pose last = pose.m_85850_();
        for (ButlerRawModel.Mesh mesh : model.meshes) {
            ButlerRawModel.JointWorld joint = jointWorlds.get(mesh.joint);
            // Joint matrix times the mesh's local rotation and scale, plus the joint-transformed
            // local translation; normals use the same linear part.
            float[][] localMat3 = ButlerRawModel.quatToMat3(mesh.local_r);
            for (int r = 0; r < 3; r++) {
                for (int c = 0; c < 3; c++) {
                    // Scaling column c by local_s[c] gives rotation times scale, so the mesh is
                    // scaled along its own axes before it is rotated.
                    localMat3[r][c] *= mesh.local_s[c];
                }
            }
            float[][] fullMat3 = new float[3][3];
            for (int r = 0; r < 3; r++) {
                for (int c = 0; c < 3; c++) {
                    float s = 0;
                    for (int k = 0; k < 3; k++) {
                        // fullMat3 = joint.mat3 × (local rotation × scale), so the joint's
                        // rotation is applied last.
                        s += joint.mat3[r][k] * localMat3[k][c];
                    }
                    fullMat3[r][c] = s;
                }
            }
            float[] fullT = new float[3];
            for (int r = 0; r < 3; r++) {
                // The mesh origin is local_t carried into the joint's frame: joint.t + joint.mat3
                // × local_t.
                fullT[r] = joint.t[r] + joint.mat3[r][0] * mesh.local_t[0]
                         + joint.mat3[r][1] * mesh.local_t[1] + joint.mat3[r][2] * mesh.local_t[2];
            }
            int[] idx = mesh.indices;
            // Indices are read in triples; each triangle is sent as four vertices with the third
            // repeated, so the fourth corner collapses onto it.
            for (int i = 0; i < idx.length; i += 3) {
                int a = idx[i], b = idx[i + 1], c = idx[i + 2];
                vertex(vc, last, fullMat3, fullT, mesh, a, packedLight);
                vertex(vc, last, fullMat3, fullT, mesh, b, packedLight);
                vertex(vc, last, fullMat3, fullT, mesh, c, packedLight);
                vertex(vc, last, fullMat3, fullT, mesh, c, packedLight); // degenerate fill
            }
        }
        pose.m_85849_();
    }

    private static void vertex(VertexConsumer vc, PoseStack.Pose pose, float[][] mat3, float[] t,
                               ButlerRawModel.Mesh mesh, int v, int light) {
        float[] p = mesh.positions[v];
        float x = t[0] + mat3[0][0] * p[0] + mat3[0][1] * p[1] + mat3[0][2] * p[2];
        float y = t[1] + mat3[1][0] * p[0] + mat3[1][1] * p[1] + mat3[1][2] * p[2];
        float z = t[2] + mat3[2][0] * p[0] + mat3[2][1] * p[1] + mat3[2][2] * p[2];
        float[] n = mesh.normals[v];
        float nx = mat3[0][0] * n[0] + mat3[0][1] * n[1] + mat3[0][2] * n[2];
        float ny = mat3[1][0] * n[0] + mat3[1][1] * n[1] + mat3[1][2] * n[2];
        float nz = mat3[2][0] * n[0] + mat3[2][1] * n[1] + mat3[2][2] * n[2];
        // normalize: the scale in the matrix would otherwise change the lighting
        float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        // Near-zero normals are left as they are rather than divided by a tiny length.
        if (len > 1.0e-5F) {
            nx /= len;
            ny /= len;
            nz /= len;
        }
        // The joint-space position and normal still pass through the pose stack's position and
        // normal matrices here.
        vc.m_252986_(pose.m_252922_(), x, y, z).m_6122_(255, 255, 255, 255)
                .m_7421_(mesh.uvs[v][0], mesh.uvs[v][1])
                .m_86008_(OverlayTexture.f_118083_).m_85969_(light)
                .m_252939_(pose.m_252943_(), nx, ny, nz).m_5752_();
    }
}
