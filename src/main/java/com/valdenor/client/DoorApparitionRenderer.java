/*
 * Picks how to draw the door apparition each frame: a skinned model with an animation clip chosen
 * by door proximity, or a camera-facing textured quad when the model or its doorway clip is
 * unavailable. Per-entity state lives in two static weak maps, so it is shared by every instance
 * of this renderer and is dropped once an entity is no longer strongly referenced. The doorway
 * flag and the animation player are created lazily on an entity's first model-path frame.
 */
package com.valdenor.client;

import com.valdenor.entity.DoorApparitionEntity;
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
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.DoorBlock;

/**
 * Renders the door apparition. Away from a door it plays the Stare_Watch idle; next to one it plays
 * Doorway_Stoop. A billboard quad is the fallback if the clips are missing.
 */
public class DoorApparitionRenderer extends EntityRenderer<DoorApparitionEntity> {

    /**
     * Animation player per entity, reused across frames so playback state carries over between
     * calls.
     */
    private static final Map<DoorApparitionEntity, StalkerModel.Player> PLAYERS = new WeakHashMap<>();
    /** "Standing in a doorway" flag, computed once per entity and then kept. */
    private static final Map<DoorApparitionEntity, Boolean> IN_DOORWAY = new WeakHashMap<>();

    /**
     * Each side of the box grows by 2 horizontally and 1.5 vertically, so a 1-wide box is tested
     * as 5 wide.
     */
    @Override
    public boolean m_5523_(DoorApparitionEntity entity, Frustum frustum, double camX, double camY, double camZ) {
        // The posed model reaches past the entity's box, so cull against an inflated box.
        return frustum.m_113029_(entity.m_20191_().m_82377_(2.0, 1.5, 2.0));
    }

    @Override
    public void m_7392_(DoorApparitionEntity entity, float entityYaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int packedLight) {
        VeritySkinnedModel model = StalkerModel.get();
        // Only the presence of the doorway clip is checked before taking the model path; any other
        // outcome goes to the billboard.
        if (model != null && StalkerModel.has(model, "Doorway_Stoop")) {
            // The result is cached for the entity's lifetime, so moving away from a door or a door
            // appearing later does not change which clip plays.
            boolean doorway = IN_DOORWAY.computeIfAbsent(entity, DoorApparitionRenderer::nextToDoor);
            StalkerModel.Player pl = PLAYERS.computeIfAbsent(entity, e -> new StalkerModel.Player());
            // Time in ticks with the sub-tick fraction; dividing by 20 converts to seconds, e.g.
            // tick 30 at 0.5 partial gives 1.525 s.
            float now = entity.f_19797_ + partialTick;
            pl.tick(now);
            pl.play(doorway ? "Doorway_Stoop" : "Stare_Watch", 0f);
            pl.setTime(now / 20f);
            StalkerModel.draw(model, pl.pose(model), pose, buffers, packedLight, entity.m_146908_(), 0f, 0f, 0f, 1f, false);
            // The base render runs after the model so its own additions are drawn with the
            // untouched pose stack.
            super.m_7392_(entity, entityYaw, partialTick, pose, buffers, packedLight);
            return;
        }
        renderBillboard(entity, entityYaw, partialTick, pose, buffers, packedLight);
    }

    /** True when a door block is within one block sideways (and up to one block above) of this apparition. */
    private static Boolean nextToDoor(DoorApparitionEntity e) {
        // Scans a 3 x 2 x 3 box of 18 positions around the entity's block, covering its own column
        // and the layer above, and stops at the first door found.
        BlockPos base = e.m_20183_();
        for (BlockPos p : BlockPos.m_121940_(
                base.m_7918_(-1, 0, -1), base.m_7918_(1, 1, 1))) {
            if (e.m_9236_().m_8055_(p).m_60734_() instanceof DoorBlock) {
                return true;
            }
        }
        return false;
    }

    // ---- Billboard fallback ----------------------------------------------------------------

    private static final ResourceLocation TEXTURE =
            new ResourceLocation("valdenor", "textures/entity/twixxel/stalker3.png");
    private static final float HEIGHT = 3.2F;

    public DoorApparitionRenderer(EntityRendererProvider.Context context) {
        super(context);
        // Zero shadow radius, so no ground shadow is drawn.
        this.f_114477_ = 0.0F;
    }

    @Override
    public ResourceLocation m_5478_(DoorApparitionEntity entity) {
        return TEXTURE;
    }

    private void renderBillboard(DoorApparitionEntity entity, float entityYaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int packedLight) {
        // Width equals height, so the quad is a 3.2 by 3.2 square resting on the entity origin.
        float halfH = HEIGHT / 2.0F;
        float halfW = halfH;
        pose.m_85836_();
        pose.m_85837_(0.0D, halfH, 0.0D);
        // Translating up by half the height, rotating, then translating back down pivots the quad
        // about its centre so it faces the camera; the extra 180 degree turn flips it so the front
        // is visible.
        pose.m_252781_(this.f_114476_.m_253208_());
        pose.m_252781_(Axis.f_252436_.m_252977_(180.0F));
        pose.m_85837_(0.0D, -halfH, 0.0D);

        VertexConsumer vc = buffers.m_6299_(RenderType.m_110452_(TEXTURE));
        PoseStack.Pose last = pose.m_85850_();
        vertex(vc, last, -halfW, 0.0F, 0.0F, 1.0F, packedLight);
        vertex(vc, last, halfW, 0.0F, 1.0F, 1.0F, packedLight);
        vertex(vc, last, halfW, HEIGHT, 1.0F, 0.0F, packedLight);
        vertex(vc, last, -halfW, HEIGHT, 0.0F, 0.0F, packedLight);
        // Popped before the base render so the billboard transforms do not leak into it.
        pose.m_85849_();
        super.m_7392_(entity, entityYaw, partialTick, pose, buffers, packedLight);
    }

    private static void vertex(VertexConsumer vc, PoseStack.Pose pose, float x, float y, float u, float v, int light) {
        // Opaque white vertex colour, no damage overlay, and an upward normal run through the
        // pose's normal matrix.
        vc.m_252986_(pose.m_252922_(), x, y, 0.0F).m_6122_(255, 255, 255, 255).m_7421_(u, v).m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(pose.m_252943_(), 0.0F, 1.0F, 0.0F).m_5752_();
    }
}
