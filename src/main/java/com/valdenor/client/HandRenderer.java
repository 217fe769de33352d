package com.valdenor.client;

import com.valdenor.client.eventmaker.EventMakerScene;
import com.valdenor.entity.HandEntity;
import com.valdenor.entity.StalkerEntity;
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
import net.minecraft.world.phys.Vec3;

/**
 * Renders the Hand. When the skinned model with the "Hand_Bed" clip is
 * available, an upright Hand plays that clip at its anchor; otherwise, or when
 * the anchor is unset, it falls back to a flat billboard. A horizontal Hand is
 * drawn as a ribbon from the claw toward its anchor, hidden while a stalker is
 * near the anchor.
 */
public class HandRenderer extends EntityRenderer<HandEntity> {

    /**
     * Each Hand keeps its own animation player; weak keys let a player be dropped once its Hand is
     * no longer referenced elsewhere.
     */
    private static final Map<HandEntity, StalkerModel.Player> PLAYERS =
            new WeakHashMap<>();

    @Override
    public void m_7392_(HandEntity hand, float yaw, float partialTick,
                       PoseStack pose, MultiBufferSource buffers, int light) {
        // Without the model or its clip, use the billboard.
        VeritySkinnedModel model = StalkerModel.get();
        if (model == null || !StalkerModel.has(model, "Hand_Bed")) {
            renderBillboard(hand, yaw, partialTick, pose, buffers, light);
            return;
        }
        Vec3 anchor = hand.getAnchor();
        if (hand.isHorizontal()) {
            // The ribbon is only drawn while no stalker is near the anchor.
            boolean stalkerThere = !hand.m_9236_().m_45976_(StalkerEntity.class,
                    new AABB(anchor, anchor).m_82377_(4.0, 5.0, 4.0)).isEmpty();
            if (!stalkerThere) {
                renderBillboard(hand, yaw, partialTick, pose, buffers, light);
            }
            return;
        }
        if (anchor.m_82556_() < 1.0e-6) {
            // A zero anchor has not been set yet; there is no place to seat the model.
            renderBillboard(hand, yaw, partialTick, pose, buffers, light);
            return;
        }
        // The player is created on first draw of an upright, anchored Hand and reused on later
        // frames, so its state carries across frames.
        StalkerModel.Player animation = PLAYERS.computeIfAbsent(hand,
                h -> new StalkerModel.Player());
        animation.tick(hand.f_19797_ + partialTick);
        animation.play("Hand_Bed", 0.0f);
        // Clip time in seconds from ticks at 20 per second, e.g. tick 40 plus partialTick 0.5
        // gives 2.025 s.
        animation.setTime((hand.f_19797_ + partialTick) / 20.0f);
        // Interpolate between last and current tick so the anchor offset matches the position the
        // pose stack was placed at this frame.
        double hx = Mth.m_14139_(partialTick, hand.f_19854_, hand.m_20185_());
        double hy = Mth.m_14139_(partialTick, hand.f_19855_, hand.m_20186_());
        double hz = Mth.m_14139_(partialTick, hand.f_19856_, hand.m_20189_());
        // anchor is in world space: offset from the interpolated entity position.
        pose.m_85836_();
        pose.m_85837_(anchor.f_82479_ - hx, anchor.f_82480_ - hy,
                anchor.f_82481_ - hz);
        // The model is drawn at the anchor, not at the entity, turned to the Hand's yaw.
        StalkerModel.draw(model, animation.pose(model), pose, buffers, light,
                hand.m_146908_(), 0.0f, 0.0f, -0.6f, 1.0f, false);
        pose.m_85849_();
        // Called on every branch that draws, after the pose push and pop are balanced.
        super.m_7392_(hand, yaw, partialTick, pose, buffers, light);
    }

    private static final ResourceLocation TEXTURE = new ResourceLocation(
            "valdenor", "textures/entity/hand.png");

    // The horizontal ribbon is drawn longer than the claw-to-anchor distance by
    // LENGTH_SCALE, and never shorter than MIN_LENGTH.
    private static final double LENGTH_SCALE = 1.6;
    /**
     * Example: a claw 0.5 from its anchor gives 0.8, raised to 1.2; a claw 2.0 away gives 3.2.
     */
    private static final double MIN_LENGTH = 1.2;
    // Ribbon half-width as a multiple of the upright billboard's 0.375 half-width.
    private static final float THICKNESS_SCALE = 1.8f;

    public HandRenderer(EntityRendererProvider.Context context) {
        super(context);
        // No shadow.
        this.f_114477_ = 0f;
    }

    @Override
    public ResourceLocation m_5478_(HandEntity entity) {
        return TEXTURE;
    }

    /**
     * Returning true means this renderer is always asked to draw, whatever the frustum.
     */
    @Override
    public boolean m_5523_(HandEntity hand, Frustum frustum,
                                double camX, double camY, double camZ) {
        // The horizontal ribbon can extend well past the bounding box; never cull.
        return true;
    }

    private void renderBillboard(HandEntity hand, float yaw, float partialTick,
                                 PoseStack pose, MultiBufferSource buffers, int light) {
        if (hand.isHorizontal()) {
            renderHorizontal(hand, pose, buffers, light);
        } else {
            float halfW = 0.375f, h = 3.0f;
            pose.m_85836_();
            // Moving to the centre, rotating, then moving back turns the 3-high quad about its
            // middle instead of its feet.
            pose.m_85837_(0, h / 2f, 0); // rotate about the quad's centre
            // In a scene the Hand faces along its own yaw instead of the camera.
            if (EventMakerScene.isScene(hand)) {
                pose.m_252781_(Axis.f_252436_.m_252977_(-hand.m_146908_()));
            } else {
                pose.m_252781_(f_114476_.m_253208_()); // billboard to the camera
                pose.m_252781_(Axis.f_252436_.m_252977_(180f)); // art faces the right way
            }
            pose.m_85837_(0, -h / 2f, 0);

            VertexConsumer vc = buffers.m_6299_(RenderType.m_110452_(TEXTURE));
            PoseStack.Pose last = pose.m_85850_();
            vertex(vc, last, -halfW, 0,  0, 1, light);
            vertex(vc, last,  halfW, 0,  1, 1, light);
            vertex(vc, last,  halfW, h,  1, 0, light);
            vertex(vc, last, -halfW, h,  0, 0, light);
            pose.m_85849_();
        }
        super.m_7392_(hand, yaw, partialTick, pose, buffers, light);
    }

    /**
     * Horizontal: a double-sided ribbon from the claw (the entity position)
     * toward the anchor, widened sideways so it faces the camera.
     */
    private void renderHorizontal(HandEntity hand, PoseStack pose,
                                  MultiBufferSource buffers, int light) {
        Vec3 clawWorld = hand.m_20182_();
        Vec3 toHand = hand.getAnchor().m_82546_(clawWorld); // claw -> anchor
        double dist = toHand.m_82553_();
        // Below 0.01 the direction cannot be normalised reliably, so nothing is drawn.
        if (dist < 0.01) return;
        Vec3 dir = toHand.m_82490_(1.0 / dist); // anchor-ward unit
        double reach = Math.max(MIN_LENGTH, dist * LENGTH_SCALE);
        Vec3 farTip = clawWorld.m_82549_(dir.m_82490_(reach));
        Vec3 camPos = f_114476_.f_114358_.m_90583_();
        Vec3 toCam = camPos.m_82546_(clawWorld);
        // Side vector perpendicular to both the ribbon and the view direction.
        Vec3 side = dir.m_82537_(toCam);
        // When the camera lies on the ribbon's line the cross product is near zero; crossing with
        // world up gives a usable side instead.
        if (side.m_82556_() < 1.0e-6) side = dir.m_82537_(new Vec3(0, 1, 0));
        // Half-width 0.375 times 1.8 gives 0.675, so the ribbon is 1.35 wide.
        side = side.m_82541_().m_82490_(0.375 * THICKNESS_SCALE);
        // Vertices are relative to the claw, which is the render origin.
        Vec3 nearA = side;
        Vec3 nearB = side.m_82490_(-1.0);
        Vec3 farA = farTip.m_82546_(clawWorld).m_82549_(side);
        Vec3 farB = farTip.m_82546_(clawWorld).m_82546_(side);
        VertexConsumer vc = buffers.m_6299_(RenderType.m_110452_(TEXTURE));
        PoseStack.Pose last = pose.m_85850_();
        // The second four vertices repeat the quad in reverse winding so the ribbon shows from
        // both sides.
        vertex(vc, last, nearA, 1, 1, light);
        vertex(vc, last, nearB, 0, 1, light);
        vertex(vc, last, farB, 0, 0, light);
        vertex(vc, last, farA, 1, 0, light);
        vertex(vc, last, farA, 1, 0, light);
        vertex(vc, last, farB, 0, 0, light);
        vertex(vc, last, nearB, 0, 1, light);
        vertex(vc, last, nearA, 1, 1, light);
    }

    private static void vertex(VertexConsumer vc, PoseStack.Pose pose, Vec3 p,
                               float u, float v, int light) {
        vertex(vc, pose, (float) p.f_82479_, (float) p.f_82480_,
                (float) p.f_82481_, u, v, light);
    }

    /**
     * The two-coordinate form places the vertex at z = 0, in the quad's own plane.
     */
    private static void vertex(VertexConsumer vc, PoseStack.Pose pose,
                               float x, float y, float u, float v, int light) {
        vc.m_252986_(pose.m_252922_(), x, y, 0f)
                .m_6122_(255, 255, 255, 255)
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(light)
                .m_252939_(pose.m_252943_(), 0f, 1f, 0f)
                .m_5752_();
    }

    private static void vertex(VertexConsumer vc, PoseStack.Pose pose,
                               float x, float y, float z, float u, float v, int light) {
        vc.m_252986_(pose.m_252922_(), x, y, z)
                .m_6122_(255, 255, 255, 255)
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(light)
                .m_252939_(pose.m_252943_(), 0f, 1f, 0f)
                .m_5752_();
    }
}
