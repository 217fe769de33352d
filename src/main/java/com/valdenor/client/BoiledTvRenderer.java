package com.valdenor.client;

import com.valdenor.entity.BoiledTvEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

/** The screen of a Boiled TV: an upright double-sided quad turned with the entity's yaw, showing
 *  the idle or face animation from an 8x8 sprite sheet, or the single scream image.
 */
public class BoiledTvRenderer extends EntityRenderer<BoiledTvEntity> {

    private static final ResourceLocation IDLE =
            new ResourceLocation("valdenor", "textures/entity/boiled/tv_idle.png");
    private static final ResourceLocation FACE =
            new ResourceLocation("valdenor", "textures/entity/boiled/tv_face.png");
    private static final ResourceLocation SCREAM =
            new ResourceLocation("valdenor", "textures/entity/boiled/tv_scream.png");

    /** Idle / face are 8x8 grids of which 32 frames are played; the scream sheet is a single frame. */
    private static final int COLS = 8;
    private static final int ROWS = 8;

    /** Half-width of the screen quad and its vertical extent (entity-local). */
    private static final float HALF = 0.47F;
    private static final float BOTTOM = 0.0F;
    private static final float TOP = 0.94F;

    public BoiledTvRenderer(EntityRendererProvider.Context context) {
        super(context);
        // Shadow radius of zero.
        f_114477_ = 0.0F;
    }

    @Override
    public ResourceLocation m_5478_(BoiledTvEntity entity) {
        // Returned only for the base renderer's use; the screen texture itself is chosen in the
        // render method.
        return IDLE; // the drawn texture is chosen per mode in m_7392_()
    }

    @Override
    public void m_7392_(BoiledTvEntity entity, float entityYaw, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int packedLight) {
        BoiledTvEntity.Mode mode = entity.getMode();
        float u0 = 0.0F;
        float u1 = 1.0F;
        float v0 = 0.0F;
        float v1 = 1.0F;
        ResourceLocation texture;
        if (mode == BoiledTvEntity.Mode.SCREAM) {
            texture = SCREAM; // the whole image, not a sub-frame
        } else {
            texture = mode == BoiledTvEntity.Mode.FACE ? FACE : IDLE;
            // two ticks per frame, looping over the first 32 frames of the grid
            int frame = (entity.getClientModeTicks() / 2) % 32;
            int col = frame % COLS;
            int row = frame / COLS;
            u0 = col / (float) COLS;
            u1 = (col + 1) / (float) COLS;
            v0 = row / (float) ROWS;
            v1 = (row + 1) / (float) ROWS;
        }

        pose.m_85836_();
        // The screen turns with the entity's synced yaw, not with the interpolated entityYaw
        // argument.
        pose.m_252781_(Axis.f_252436_.m_252977_(-entity.m_146908_()));
        VertexConsumer vertices = buffers.m_6299_(RenderType.m_110458_(texture));
        PoseStack.Pose last = pose.m_85850_();
        // front and back so the screen is readable from either side
        quad(vertices, last, HALF, u0, u1, v0, v1, packedLight, false);
        // The back face uses the reversed winding, so it survives back-face culling when seen from
        // behind.
        quad(vertices, last, HALF, u0, u1, v0, v1, packedLight, true);
        pose.m_85849_();
        super.m_7392_(entity, entityYaw, partialTick, pose, buffers, packedLight);
    }

    /** One upright quad in the local X-Y plane; {@code back} flips the winding and the normal to -Z. */
    private static void quad(VertexConsumer c, PoseStack.Pose last, float half,
                             float u0, float u1, float v0, float v1, int light, boolean back) {
        // The back face keeps the same UVs, so from behind the image appears mirrored.
        float nz = back ? -1.0F : 1.0F;
        if (back) {
            vertex(c, last, -half, BOTTOM, u0, v1, light, nz);
            vertex(c, last, -half, TOP, u0, v0, light, nz);
            vertex(c, last, half, TOP, u1, v0, light, nz);
            vertex(c, last, half, BOTTOM, u1, v1, light, nz);
        } else {
            vertex(c, last, -half, BOTTOM, u0, v1, light, nz);
            vertex(c, last, half, BOTTOM, u1, v1, light, nz);
            vertex(c, last, half, TOP, u1, v0, light, nz);
            vertex(c, last, -half, TOP, u0, v0, light, nz);
        }
    }

    private static void vertex(VertexConsumer c, PoseStack.Pose last, float x, float y, float u, float v,
                               int light, float nz) {
        c.m_252986_(last.m_252922_(), x, y, 0.0F).m_6122_(255, 255, 255, 255).m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_).m_85969_(light)
                .m_252939_(last.m_252943_(), 0.0F, 0.0F, nz).m_5752_();
    }
}
