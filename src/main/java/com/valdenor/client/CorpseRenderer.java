/*
 * Draws each corpse as a single textured card, 0.7 wide and 1.8 long, laid face up on the ground
 * and centred on the entity, with one of three textures chosen by the entity's variant number.
 */
package com.valdenor.client;

import com.valdenor.entity.CorpseEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

/**
 * Renders a Corpse: a card lying flat on the ground, turned to the body's yaw, with the art of its
 * synced variant (0 to 2).
 */
public class CorpseRenderer extends EntityRenderer<CorpseEntity> {

    /**
     * Indexed directly by the entity's variant, so the variant must be 0 to 2 or the texture
     * lookup throws.
     */
    private static final ResourceLocation[] TEXTURES = {
            new ResourceLocation("valdenor", "textures/entity/corpse/corpse_0.png"),
            new ResourceLocation("valdenor", "textures/entity/corpse/corpse_1.png"),
            new ResourceLocation("valdenor", "textures/entity/corpse/corpse_2.png")
    };

    public CorpseRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.f_114477_ = 0.4f;
    }

    @Override
    public ResourceLocation m_5478_(CorpseEntity entity) {
        return TEXTURES[entity.getVariant()];
    }

    @Override
    public void m_7392_(CorpseEntity entity, float yaw, float partialTick,
                       PoseStack pose, MultiBufferSource buffers, int light) {
        float length = 1.8f, halfW = 0.35f;
        pose.m_85836_();
        pose.m_252781_(Axis.f_252436_.m_252977_(-entity.m_146908_())); // face the body's yaw
        pose.m_252781_(Axis.f_252529_.m_252977_(-90f)); // lie flat on the ground, face up
        // After the two rotations, local Y runs along the ground and local Z points up. Shifting Y
        // by -0.9 centres the 1.8-long card on the entity, and the 0.02 on Z lifts it just above
        // the ground.
        pose.m_85837_(0, -length / 2f, 0.02);
        VertexConsumer vc = buffers.m_6299_(RenderType.m_110452_(m_5478_(entity)));
        PoseStack.Pose last = pose.m_85850_();
        // Corners run counter-clockwise as seen from above, which makes that the front face for
        // the back-face-culled cutout type, so the card shows only from above.
        LeanerRenderer.vertex(vc, last, -halfW, 0, 0, 1, light);
        LeanerRenderer.vertex(vc, last,  halfW, 0, 1, 1, light);
        LeanerRenderer.vertex(vc, last,  halfW, length, 1, 0, light);
        LeanerRenderer.vertex(vc, last, -halfW, length, 0, 0, light);
        pose.m_85849_();
        super.m_7392_(entity, yaw, partialTick, pose, buffers, light);
    }
}
