/*
 * Render layer that draws the flashlight model on each player, using the lit or unlit texture as
 * FlashlightState reports. The part is taken once, by FlashlightModel.PART_NAME, from the root
 * passed in, so that root must be built from FlashlightModel's layer definition.
 */
package com.valdenor.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

public final class FlashlightLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    private static final ResourceLocation TEXTURE_OFF = new ResourceLocation("valdenor", "textures/entity/flashlight_off.png");
    private static final ResourceLocation TEXTURE_ON = new ResourceLocation("valdenor", "textures/entity/flashlight_on.png");

    private final ModelPart flashlightPart;

    public FlashlightLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> renderer, ModelPart root) {
        super(renderer);
        this.flashlightPart = root.m_171324_(FlashlightModel.PART_NAME);
    }

    @Override
    public void m_6494_(PoseStack poseStack, MultiBufferSource buffer, int packedLight, AbstractClientPlayer player,
                       float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
                       float netHeadYaw, float headPitch) {
        // Nothing is drawn for players for whom m_20145_ holds.
        if (player.m_20145_()) {
            return;
        }
        // Works for the local player and for remote players, because FlashlightState picks the
        // source by UUID.
        boolean on = FlashlightState.isOn(player);
        ResourceLocation texture = on ? TEXTURE_ON : TEXTURE_OFF;

        // Applies the transform of the parent model's f_102810_ part so the flashlight moves with
        // it; the push before and the pop after keep that transform out of later layers.
        poseStack.m_85836_();
        this.m_117386_().f_102810_.m_104299_(poseStack);
        flashlightPart.m_104301_(poseStack, buffer.m_6299_(RenderType.m_110458_(texture)), packedLight, OverlayTexture.f_118083_);
        poseStack.m_85849_();
    }
}
