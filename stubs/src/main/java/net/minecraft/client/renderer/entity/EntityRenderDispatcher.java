// Stand-in for Minecraft's EntityRenderDispatcher: finds an entity's renderer and renders it relative to the camera.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

public class EntityRenderDispatcher {
    /** camera */
    public Camera f_114358_;
    private Quaternionf cameraOrientation = new Quaternionf();
    private final EntityModelSet entityModels;
    private Map<EntityType<?>, EntityRenderer<?>> renderers = Map.of();

    public EntityRenderDispatcher(EntityModelSet entityModels) {
        this.entityModels = entityModels;
    }

    /** Builds every registered renderer (what the resource reload does). */
    public void createRenderers() {
        renderers = EntityRenderers.m_174049_(new EntityRendererProvider.Context(this, entityModels));
    }

    /** prepare: the camera this frame is seen from */
    public void m_114408_(Camera camera) {
        this.f_114358_ = camera;
        this.cameraOrientation = camera.m_253121_();
    }

    /** cameraOrientation */
    public Quaternionf m_253208_() {
        return cameraOrientation;
    }

    /** getRenderer: null when the entity's type has none */
    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> m_114382_(T entity) {
        // Players get their type's renderer here; Minecraft's picks the wide or slim player
        // renderer by skin.
        return (EntityRenderer<? super T>) renderers.get(entity.m_6095_());
    }

    /** shouldRender */
    public <E extends Entity> boolean m_114397_(E entity, Frustum frustum, double camX, double camY, double camZ) {
        EntityRenderer<? super E> renderer = m_114382_(entity);
        return renderer != null && renderer.m_5523_(entity, frustum, camX, camY, camZ);
    }

    /** render: at (x, y, z) relative to the camera, plus the renderer's offset */
    public <E extends Entity> void m_114384_(E entity, double x, double y, double z, float yaw, float partialTick,
            PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
        EntityRenderer<? super E> renderer = m_114382_(entity);
        Vec3 offset = renderer.m_7860_(entity, partialTick);
        poseStack.m_85836_();
        poseStack.m_85837_(x + offset.f_82479_, y + offset.f_82480_, z + offset.f_82481_);
        // No fire, shadow or hitbox is drawn here, and failures are not wrapped in a crash report
        // as in Minecraft's.
        renderer.m_7392_(entity, yaw, partialTick, poseStack, buffers, packedLight);
        poseStack.m_85849_();
    }
}
