package com.valdenor.client;

import com.valdenor.entity.BoiledOneEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/** Renders the Boiled One from its skinned model. The mesh is skinned on the CPU into plain
 *  vertex quads and drawn through the entity cutout render type. The "Bind" pose is sampled and
 *  a procedural wobble is laid over the spine, neck, head and arm, growing with movement speed.
 */
public class BoiledOneRenderer extends EntityRenderer<BoiledOneEntity> {

    public static final ResourceLocation SOURCE = new ResourceLocation("valdenor", "models/entity/boiled_model.vmdl");
    private static final ResourceLocation FALLBACK =
            new ResourceLocation("valdenor", "textures/entity/boiled/body.png");

    // Spine joints from the top segment down; each is swayed a little later than the one before
    // it so the motion ripples along the chain.
    private static final String[] SPINE = {"Body5_06", "Body4_05", "Body3_04", "Body2_03", "Body1_02", "Body_01"};

    public BoiledOneRenderer(EntityRendererProvider.Context context) {
        super(context);
        // Shadow radius of 0.6 blocks.
        f_114477_ = 0.6F;
    }

    @Override
    public ResourceLocation m_5478_(BoiledOneEntity entity) {
        return FALLBACK; // per-primitive textures are used when the model has loaded
    }

    @Override
    public boolean m_5523_(BoiledOneEntity entity, Frustum frustum, double camX, double camY, double camZ) {
        // the model extends past the entity's bounding box
        return frustum.m_113029_(entity.m_20191_().m_82377_(2.0D, 2.0D, 2.0D));
    }

    @Override
    public void m_7392_(BoiledOneEntity entity, float entityYaw, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int packedLight) {
        VeritySkinnedModel model = VeritySkinnedModel.get(SOURCE);
        if (model == null) {
            // Without a loaded model only the base renderer runs, so nothing but its extras is
            // drawn.
            super.m_7392_(entity, entityYaw, partialTick, pose, buffers, packedLight);
            return;
        }
        VeritySkinnedModel.Clip bind = model.clip("Bind");
        float[] poseOut = model.poseOut();
        // Sampled at time 0 every frame, so the wobble below is always laid over the same rest
        // pose and never builds up.
        model.samplePose(bind, 0.0F, poseOut);

        // Procedural motion over the bind pose: the spine ripples from top to bottom, and both the
        // pace and the depth of the motion grow with horizontal speed.
        double dx = entity.m_20185_() - entity.f_19854_;
        double dz = entity.m_20189_() - entity.f_19856_;
        // Movement over one tick times 20 ticks per second; vertical motion is ignored.
        float speed = (float) Math.sqrt(dx * dx + dz * dz) * 20.0F;     // blocks/second
        // Full energy is reached at 4.5 blocks/s and capped at 1.6, so at 7.2 blocks/s and above
        // the motion stops growing.
        float energy = Mth.m_14036_(speed / 4.5F, 0.0F, 1.6F);          // 0 when standing still
        float t = (entity.f_19797_ + partialTick) * (0.16F + 0.22F * energy);
        // Still, the amplitude is 0.045; at energy 1.6 it is 0.045 + 0.176 = 0.221.
        float amp = 0.045F + 0.11F * energy;
        for (int i = 0; i < SPINE.length; i++) {
            int joint = model.jointIndex(SPINE[i]);
            // Each lower joint lags by 0.55 in phase, which makes the ripple run down the chain.
            float phase = t - i * 0.55F;
            VeritySkinnedModel.turnJoint(poseOut, joint, 0.0F, 0.0F, 1.0F, Mth.m_14031_(phase) * amp);
            VeritySkinnedModel.turnJoint(poseOut, joint, 0.0F, 1.0F, 0.0F, Mth.m_14089_(phase * 0.7F) * amp * 0.45F);
        }
        // ...then the neck follows the spine and the head turns slowly.
        VeritySkinnedModel.turnJoint(poseOut, model.jointIndex("Neck_07"), 0.0F, 0.0F, 1.0F, Mth.m_14031_(t + 0.9F) * amp * 0.8F);
        // The head's turn does not scale with energy, so it stays the same at any speed.
        VeritySkinnedModel.turnJoint(poseOut, model.jointIndex("Head_08"), 0.0F, 1.0F, 0.0F, Mth.m_14031_(t * 0.6F) * 0.10F);
        // the arm and elbow swing, the elbow trailing the arm
        float armSwing = 0.10F + 0.45F * energy;
        VeritySkinnedModel.turnJoint(poseOut, model.jointIndex("Arm_09"),   0.0F, 0.0F, 1.0F,  Mth.m_14031_(t * 1.1F) * armSwing);
        VeritySkinnedModel.turnJoint(poseOut, model.jointIndex("Elbow_010"), 0.0F, 0.0F, 1.0F,  Mth.m_14031_(t * 1.1F + 1.2F) * armSwing * 0.7F);

        pose.m_85836_();
        // The extra -90 degrees lines up the model's facing with the entity's yaw.
        pose.m_252781_(Axis.f_252436_.m_252977_(-90.0F - entityYaw));
        float s = model.scale;
        pose.m_85841_(s, s, s);
        // settle the model onto the entity's feet
        pose.m_252880_(0.0F, model.groundOffset(bind, 0.0F), 0.0F);

        PoseStack.Pose last = pose.m_85850_();
        Matrix4f position = last.m_252922_();
        Matrix3f normal = last.m_252943_();
        float[] palette = model.buildMatrices(poseOut);

        for (VeritySkinnedModel.Primitive primitive : model.primitives) {
            // Skins this primitive into its own buffers, which are read straight after; each
            // primitive must be skinned before its positions are used.
            model.skin(primitive, palette);
            VertexConsumer vertices = buffers.m_6299_(RenderType.m_110458_(model.textures[primitive.texture]));
            float[] pos = primitive.skinnedPositions();
            float[] nrm = primitive.skinnedNormals();
            int[] idx = primitive.indices;
            for (int i = 0; i < idx.length; i += 3) {
                int a = idx[i], b = idx[i + 1], c = idx[i + 2];
                put(vertices, position, normal, primitive, pos, nrm, a, packedLight);
                put(vertices, position, normal, primitive, pos, nrm, b, packedLight);
                put(vertices, position, normal, primitive, pos, nrm, c, packedLight);
                // Each triangle is sent as a quad with its last vertex repeated, because the
                // entity render type takes four vertices per face.
                put(vertices, position, normal, primitive, pos, nrm, c, packedLight); // degenerate fill
            }
        }

        // Popped before the base call so that name tags and other extras are drawn in unscaled
        // entity space.
        pose.m_85849_();
        super.m_7392_(entity, entityYaw, partialTick, pose, buffers, packedLight);
    }

    private static void put(VertexConsumer vertices, Matrix4f position, Matrix3f normal,
                            VeritySkinnedModel.Primitive primitive, float[] pos, float[] nrm, int v, int light) {
        vertices.m_252986_(position, pos[v * 3], pos[v * 3 + 1], pos[v * 3 + 2])
                .m_6122_(255, 255, 255, 255)
                .m_7421_(primitive.uvs[v * 2], primitive.uvs[v * 2 + 1])
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(light)
                .m_252939_(normal, nrm[v * 3], nrm[v * 3 + 1], nrm[v * 3 + 2])
                .m_5752_();
    }
}
