package com.valdenor.client;

import com.valdenor.entity.CrawlerEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

/**
 * Renders a Crawler: a low two-sided card turned to the entity's yaw. It has no synced animation
 * state, so the card is the same on every frame.
 */
public class CrawlerRenderer extends EntityRenderer<CrawlerEntity> {

    /**
     * One texture serves every Crawler; there is no variant.
     */
    private static final ResourceLocation TEXTURE = new ResourceLocation(
            "valdenor", "textures/entity/crawler.png");

    public CrawlerRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.f_114477_ = 0.5f;
    }

    @Override
    public ResourceLocation m_5478_(CrawlerEntity entity) {
        return TEXTURE;
    }

    @Override
    public void m_7392_(CrawlerEntity entity, float yaw, float partialTick,
                       PoseStack pose, MultiBufferSource buffers, int light) {
        // The quad is 1.6 wide (twice halfW) and 0.9 tall.
        float h = 0.9f, halfW = 0.8f; // wider than tall: it crawls
        pose.m_85836_();
        // Only the yaw turns the card; no pitch or roll is applied.
        pose.m_252781_(Axis.f_252436_.m_252977_(-entity.m_146908_())); // face the entity's yaw
        VertexConsumer vc = buffers.m_6299_(RenderType.m_110452_(TEXTURE));
        PoseStack.Pose last = pose.m_85850_();
        // Two quads with opposite winding so the card is visible from both sides.
        LeanerRenderer.vertex(vc, last, -halfW, 0, 0, 1, light);
        LeanerRenderer.vertex(vc, last,  halfW, 0, 1, 1, light);
        LeanerRenderer.vertex(vc, last,  halfW, h, 1, 0, light);
        LeanerRenderer.vertex(vc, last, -halfW, h, 0, 0, light);
        // These are the same four corners as above in reverse order, and each corner keeps its own
        // UV.
        LeanerRenderer.vertex(vc, last, -halfW, h, 0, 0, light);
        LeanerRenderer.vertex(vc, last,  halfW, h, 1, 0, light);
        LeanerRenderer.vertex(vc, last,  halfW, 0, 1, 1, light);
        LeanerRenderer.vertex(vc, last, -halfW, 0, 0, 1, light);
        pose.m_85849_();
        // Runs after the pose is restored, with the caller's pose and the same light.
        super.m_7392_(entity, yaw, partialTick, pose, buffers, light);
    }
}
