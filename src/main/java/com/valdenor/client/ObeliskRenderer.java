package com.valdenor.client;

import com.valdenor.entity.ObeliskEntity;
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
 * Renders The Obelisk from sprite sheets.
 *
 * Each AnimState has its own sheet. A sheet is a horizontal row of frames of
 * FRAME_W x FRAME_H pixels; the quad keeps the frame's aspect and is sunk by
 * the foot padding so the figure stands on the ground.
 */
public class ObeliskRenderer extends EntityRenderer<ObeliskEntity> {

    /** Source frame cell size in pixels. */
    private static final int FRAME_W = 590;
    private static final int FRAME_H = 640;

    /**
     * One animation per state; loop=false holds on the last frame.
     */
    private record AnimSet(ResourceLocation sheet, int frameCount, int ticksPerFrame, boolean loop) {
        /**
         * Full sheet width in pixels, since frames are laid side by side: 8 frames gives 4720.
         */
        float sheetWidth() { return (float) (FRAME_W * frameCount); }
    }

    private static final Map<ObeliskEntity.AnimState, AnimSet> ANIMS =
            new EnumMap<>(ObeliskEntity.AnimState.class);
    private static AnimSet sheet(String name, int frames, int ticks, boolean loop) {
        ResourceLocation rl = new ResourceLocation("valdenor", "textures/entity/obelisk/" + name + "_sheet.png");
        return new AnimSet(rl, frames, ticks, loop);
    }
    static {
        // ticksPerFrame sets speed: 6 ticks per frame over 8 frames is a 48-tick loop.
        ANIMS.put(ObeliskEntity.AnimState.WATCH, sheet("watch", 8, 6, true));
        ANIMS.put(ObeliskEntity.AnimState.RUN,   sheet("run",   8, 3, true));
        ANIMS.put(ObeliskEntity.AnimState.KILL,  sheet("kill",  10, 4, false));
    }
    
    /**
     * Equals FRAME_W / FRAME_H, 590 / 640; change it with the frame size.
     */
    private static final float FRAME_ASPECT = 0.921875f;
    /**
     * Fraction of the quad height sunk below ground: with SIZE 10, the quad drops about 0.61
     * blocks.
     */
    private static final float FOOT_PAD_FRACTION = 0.0609375f;
    private static final float SIZE = 10.0f;

    public ObeliskRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.f_114477_ = 0.6f;
    }

    @Override
    public ResourceLocation m_5478_(ObeliskEntity e) { return ANIMS.get(e.getAnimState()).sheet(); }

    private static int currentFrameIndex(ObeliskEntity e, AnimSet a) {
        int t = e.getClientAnimTicks() / a.ticksPerFrame();
        // Looping states wrap; others clamp to the last frame, so a finished KILL stays still.
        return a.loop() ? (t % a.frameCount()) : Math.min(t, a.frameCount() - 1);
    }

    @Override
    public void m_7392_(ObeliskEntity e, float yaw, float partialTick, PoseStack pose,
                        MultiBufferSource buffers, int light) {
        AnimSet a = ANIMS.get(e.getAnimState());
        int frame = currentFrameIndex(e, a);

        float sheetW = a.sheetWidth();

            // Half-pixel inset stops neighbouring frames bleeding into the edges when sampled.
            float u0 = (frame * FRAME_W + 0.5f) / sheetW;
            float u1 = ((frame + 1) * FRAME_W - 0.5f) / sheetW;

        // Quad taller than wide so the FULL frame (not just the figure) is shown.
        float quadH = SIZE;
        float quadW = quadH * FRAME_ASPECT;     // horizontal extent of the stretched frame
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

        // Sink the foot padding below the feet, then fill the rest of the tall quad.
        float drop = -SIZE * FOOT_PAD_FRACTION;
        float left = -halfW, right = halfW;
        float top = drop + quadH, bottom = drop;
        // Drawn on both sides so the sprite stays visible whichever side faces the camera.
        vertex(vc, last, left,  bottom, u0, 1, light);
        vertex(vc, last, right, bottom, u1, 1, light);
        vertex(vc, last, right, top,    u1, 0, light);
        vertex(vc, last, left,  top,    u0, 0, light);
        // back face
        vertex(vc, last, left,  top,    u0, 0, light);
        vertex(vc, last, right, top,    u1, 0, light);
        vertex(vc, last, right, bottom, u1, 1, light);
        vertex(vc, last, left,  bottom, u0, 1, light);

        // Popped before super so name tags and the like are not drawn with the sprite's rotation.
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
