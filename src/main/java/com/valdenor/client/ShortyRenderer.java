package com.valdenor.client;

import com.valdenor.entity.ShortyEntity;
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

/**
 * Renders the Shorty from per-state sprite sheets (same pattern as the Obelisk).
 * Each full frame is drawn in a uniform cell with the feet at the entity's
 * position — no cropping and no per-frame offsets, so every state stands on the
 * floor the same way. The sheet is chosen by animation state and loops.
 */
public class ShortyRenderer extends EntityRenderer<ShortyEntity> {

    /**
     * No loop flag: every Shorty state loops.
     */
    private record AnimSet(ResourceLocation sheet, int frameCount, int ticksPerFrame) {}

    private static final Map<ShortyEntity.AnimState, AnimSet> ANIMS =
            new EnumMap<>(ShortyEntity.AnimState.class);
    private static AnimSet sheet(String name, int frames, int ticks) {
        ResourceLocation rl = new ResourceLocation("valdenor", "textures/entity/shorty/" + name + "_sheet.png");
        return new AnimSet(rl, frames, ticks);
    }
    static {
        // Fewer ticks per frame means faster playback: RUN at 2 ticks cycles 8 frames in 16 ticks.
        ANIMS.put(ShortyEntity.AnimState.IDLE,   sheet("idle",   8, 6));
        ANIMS.put(ShortyEntity.AnimState.WALK,   sheet("walk",   8, 3));
        ANIMS.put(ShortyEntity.AnimState.RUN,    sheet("run",    8, 2));
        ANIMS.put(ShortyEntity.AnimState.CROUCH, sheet("crouch", 8, 4));
        ANIMS.put(ShortyEntity.AnimState.SPOT,   sheet("spot",   8, 4));
    }

    /** Width-to-height aspect of one frame; the drawn quad keeps it. */
    private static final float FRAME_ASPECT = 0.67741936f;

    /** Drawn height in blocks. */
    private static final float SIZE = 5.4f;

    public ShortyRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.f_114477_ = 0.5f;
    }

    @Override
    public ResourceLocation m_5478_(ShortyEntity e) { return ANIMS.get(e.getAnimState()).sheet(); }

    /** Loop the active state's sheet on the entity's client animation ticks. */
    private static int currentFrameIndex(ShortyEntity e, AnimSet a) {
        int t = e.getClientAnimTicks() / a.ticksPerFrame();
        // Wraps so the animation repeats; frame stays within 0..frameCount-1.
        return t % a.frameCount();
    }

    @Override
    public void m_7392_(ShortyEntity e, float yaw, float partialTick, PoseStack pose,
                        MultiBufferSource buffers, int light) {
        AnimSet a = ANIMS.get(e.getAnimState());
        int frame = currentFrameIndex(e, a);

        // Uniform cells — no per-frame UV differences, no cropping.
        float u0 = (float) frame / a.frameCount();
        float u1 = (float) (frame + 1) / a.frameCount();

        float quadH = SIZE;
        // With SIZE 5.4 and aspect about 0.677, the quad is about 3.66 blocks wide.
        float quadW = quadH * FRAME_ASPECT;
        float halfW = quadW / 2f;

        pose.m_85836_();
        // Rotations happen about the quad's middle, so it turns in place rather than about its
        // feet.
        pose.m_85837_(0, SIZE/2, 0);
        pose.m_252781_(this.f_114476_.m_253208_());   // face camera then turn 180
        pose.m_252781_(Axis.f_252436_.m_252977_(180.0F));
        pose.m_85837_(0, -SIZE/2, 0);

        VertexConsumer vc = buffers.m_6299_(RenderType.m_110452_(a.sheet()));
        PoseStack.Pose last = pose.m_85850_();
// Feet at the entity's position, top at SIZE.
        float left = -halfW, right = halfW;
        float top = quadH;
        float bottom = 0;
        // Drawn on both sides so the sprite stays visible from either direction.
        vertex(vc, last, left,  bottom, u0, 1, light);
        vertex(vc, last, right, bottom, u1, 1, light);
        vertex(vc, last, right, top,    u1, 0, light);
        vertex(vc, last, left,  top,    u0, 0, light);
        // back face
        vertex(vc, last, left,  top,    u0, 0, light);
        vertex(vc, last, right, top,    u1, 0, light);
        vertex(vc, last, right, bottom, u1, 1, light);
        vertex(vc, last, left,  bottom, u0, 1, light);

        // Popped before super so nameplates are drawn without the sprite's rotation.
        pose.m_85849_();
        super.m_7392_(e, yaw, partialTick, pose, buffers, light);
    }

    private static void vertex(VertexConsumer vc, PoseStack.Pose pose,
                               float x, float y, float u, float v, int light) {
        vc.m_252986_(pose.m_252922_(), x, y, 0.0f)
          .m_6122_(255, 255, 255, 255)
          .m_7421_(u, v)
          .m_86008_(OverlayTexture.f_118083_)
          .m_85969_(light)
          .m_252939_(pose.m_252943_(), 0.0f, 1.0f, 0.0f)
          .m_5752_();
    }
}
