// Stand-in for Minecraft's EntityRenderer: per-type renderer with shadow settings, culling test and texture.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public abstract class EntityRenderer<T extends Entity> {
    // shadowRadius and shadowStrength must stay the first two instance float fields (read by reflection).
    /** shadowRadius */
    protected float f_114477_;
    /** shadowStrength */
    protected float f_114478_ = 1.0F;
    /** entityRenderDispatcher */
    protected final EntityRenderDispatcher f_114476_;

    protected EntityRenderer(EntityRendererProvider.Context context) {
        this.f_114476_ = context.m_174022_();
    }

    /** shouldRender: the bounding box, grown by half a block, is in view */
    public boolean m_5523_(T entity, Frustum frustum, double camX, double camY, double camZ) {
        // Minecraft's also asks the entity whether to render at this camera distance and skips
        // culling for noCulling entities.
        return frustum.m_113029_(entity.m_20191_().m_82400_(0.5D));
    }

    /** getRenderOffset */
    public Vec3 m_7860_(T entity, float partialTick) {
        return Vec3.f_82478_;
    }

    /** render: the base draws only the name tag, which draws nothing here */
    public void m_7392_(T entity, float entityYaw, float partialTick, PoseStack poseStack,
            MultiBufferSource buffers, int packedLight) {
    }

    /** getTextureLocation */
    public abstract ResourceLocation m_5478_(T entity);
}
