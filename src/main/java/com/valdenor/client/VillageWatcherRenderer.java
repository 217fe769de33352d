/*
 * Draws a village watcher entity by passing its pose, light and one fixed texture to
 * ButlerMeshRenderer, then letting the base entity renderer run its own drawing.
 */
package com.valdenor.client;

import com.valdenor.entity.VillageWatcherEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

/**
 * Renders a village watcher with the shared butler mesh and its own texture.
 */
public class VillageWatcherRenderer extends EntityRenderer<VillageWatcherEntity> {

	private static final ResourceLocation TEXTURE =
			new ResourceLocation("valdenor", "textures/entity/butler_model.png");

	public VillageWatcherRenderer(EntityRendererProvider.Context context) {
		super(context);
		this.f_114477_ = 0.5F;
	}

	@Override
	public ResourceLocation m_5478_(VillageWatcherEntity entity) {
		// Every watcher gets the same texture, the one also handed to the mesh draw below, so the
		// two stay in step.
		return TEXTURE;
	}

	@Override
	public void m_7392_(VillageWatcherEntity entity, float entityYaw, float partialTick,
						PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
		ButlerMeshRenderer.render(entity, entityYaw, partialTick, poseStack, buffers, packedLight, TEXTURE, false);
		// Runs after the mesh draw, so the base renderer adds its work on top of the watcher's
		// mesh.
		super.m_7392_(entity, entityYaw, partialTick, poseStack, buffers, packedLight);
	}
}
