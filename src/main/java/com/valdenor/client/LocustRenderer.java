/*
 * Draws the Locust as a 4.68-block square card that turns to face the camera and shows one frame
 * from a horizontal sprite sheet. The entity's animation state chooses a sheet, frame count, frame
 * speed and loop flag from a fixed table. The entity's client animation tick count then picks the
 * frame. While the Locust is emerging, the card is pushed out along the emerge direction and
 * dipped down, then eased back over 22 ticks. The card is written as two quads, so both faces are
 * drawn.
 */
package com.valdenor.client;

import com.valdenor.entity.LocustEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * Renders the Locust Stalker: a single-quad BILLBOARD whose texture steps
 * through a frame sheet chosen by the entity's animation state. Looping sheets
 * wrap; the jumpscare plays once and holds its final frame.
 */
public class LocustRenderer extends EntityRenderer<LocustEntity> {

    /**
     * Used for both the width and the height of the card.
     */
    private static final float SIZE = 4.68f;
    /**
     * Fraction of the card that sits below the feet: 4.68 × 0.17 ≈ 0.80, so the card runs from
     * about −0.80 to 3.88.
     */
    private static final float FOOT_PAD_FRACTION = 0.17f;
    // Emerging: the card starts offset along the emerge direction (and dipped
    // down) and eases back to its resting place.
    private static final float EMERGE_DEPTH = 1.4f, EMERGE_DIP = 0.35f;

    /**
     * Describes one sprite sheet: its texture, how many frames it holds side by side, how many
     * client ticks each frame lasts, and whether it wraps or stops on its last frame.
     */
    private record AnimSet(ResourceLocation sheet, int frameCount, int ticksPerFrame, boolean loop) {}

    private static final Map<LocustEntity.AnimState, AnimSet> ANIMS = new java.util.EnumMap<>(LocustEntity.AnimState.class);
    static {
        ANIMS.put(LocustEntity.AnimState.IDLE,         sheet("idle", 8, 5, true));
        ANIMS.put(LocustEntity.AnimState.WALK,         sheet("walk", 8, 3, true));
        ANIMS.put(LocustEntity.AnimState.CRAWL,        sheet("crawl", 6, 4, true));
        ANIMS.put(LocustEntity.AnimState.CRAWL_IDLE,   sheet("crawl_idle", 6, 6, true));
        ANIMS.put(LocustEntity.AnimState.RUN,          sheet("run", 6, 2, true));
        ANIMS.put(LocustEntity.AnimState.JUMPSCARE,    sheet("jumpscare", 10, 3, false)); // holds final frame
    }

    /**
     * Builds the texture path from the prefix, so "walk" maps to
     * textures/entity/locust/walk_sheet.png.
     */
    private static AnimSet sheet(String prefix, int frames, int tpf, boolean loop) {
        ResourceLocation t = new ResourceLocation("valdenor",
                "textures/entity/locust/" + prefix + "_sheet.png");
        return new AnimSet(t, frames, tpf, loop);
    }

    public LocustRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.f_114477_ = 0.4f;
    }

    @Override
    public ResourceLocation m_5478_(LocustEntity entity) {
        // The reported texture follows the current animation state, so it matches the sheet bound
        // in the render method.
        return ANIMS.get(entity.getAnimState()).sheet();
    }

    /**
     * With walk (3 ticks per frame, 8 frames) at tick 25, f = 8, which wraps to frame 0. With the
     * jumpscare at tick 40, f = 13, which is clamped to frame 9 and held there.
     */
    private static int currentFrameIndex(LocustEntity entity, AnimSet set) {
        int f = entity.getClientAnimTicks() / set.ticksPerFrame();
        return set.loop() ? f % set.frameCount() : Math.min(f, set.frameCount() - 1);
    }

    @Override
    public void m_7392_(LocustEntity entity, float yaw, float partialTick,
                       PoseStack pose, MultiBufferSource buffers, int light) {
        AnimSet set = ANIMS.get(entity.getAnimState());
        // Frames are laid out side by side across the sheet.
        int frameIndex = currentFrameIndex(entity, set);
        // Each frame takes an equal slice of U: frame 9 of 10 spans 0.9 to 1.0.
        float u0 = (float) frameIndex / set.frameCount();
        float u1 = (float) (frameIndex + 1) / set.frameCount();
        float halfW = SIZE * 0.5f;

        pose.m_85836_();
        if (entity.isEmerging()) {
            // At 11 ticks, progress is 0.5, eased is 0.75 and remaining is 0.25. The card is then
            // offset by 0.35 times the emerge direction and dropped by about 0.09.
            float progress = Mth.m_14036_(entity.getClientEmergeTicks() / 22f, 0f, 1f);
            float eased = 1f - (1f - progress) * (1f - progress); // ease-out
            float remaining = 1f - eased; // 1 -> 0 as the emerge completes
            // This translation comes before the camera rotation, so the offset follows world axes
            // rather than the card's own facing.
            pose.m_252880_(
                    entity.getEmergeDx() * EMERGE_DEPTH * remaining,
                    -EMERGE_DIP * remaining,
                    entity.getEmergeDz() * EMERGE_DEPTH * remaining);
        }
        pose.m_85837_(0, SIZE * 0.5f, 0);
        pose.m_252781_(this.f_114476_.m_253208_());
        pose.m_252781_(Axis.f_252436_.m_252977_(180f));
        pose.m_85837_(0, -SIZE * 0.5f, 0);

        VertexConsumer vc = buffers.m_6299_(RenderType.m_110452_(set.sheet()));
        PoseStack.Pose last = pose.m_85850_();
        // The quad starts below the feet so the padding under the feet in the
        // frames sits in the ground.
        float bottom = -SIZE * FOOT_PAD_FRACTION, top = bottom + SIZE;
        vertex(vc, last, -halfW, bottom, u0, 1, light);
        vertex(vc, last,  halfW, bottom, u1, 1, light);
        vertex(vc, last,  halfW, top, u1, 0, light);
        vertex(vc, last, -halfW, top, u0, 0, light);
        // The same four corners are listed again in reverse order, giving the back face opposite
        // winding.
        vertex(vc, last, -halfW, top, u0, 0, light);
        vertex(vc, last,  halfW, top, u1, 0, light);
        vertex(vc, last,  halfW, bottom, u1, 1, light);
        vertex(vc, last, -halfW, bottom, u0, 1, light);
        pose.m_85849_();
        super.m_7392_(entity, yaw, partialTick, pose, buffers, light);
    }

    /**
     * Same vertex format as the other card renderers: opaque white, no overlay, the given light
     * and an upward normal.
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
}
