package com.valdenor.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.EntityRenderersEvent;

/**
 * Rigid per-entity lean applied around another entity renderer.
 *
 * Each entity's pitch/roll is stored by id; this wrapper applies it as a
 * rigid rotation about the bounding-box centre, then delegates the actual
 * drawing to the wrapped renderer.
 */
public final class TiltRenderer<T extends Entity> extends EntityRenderer<T> {

    /** entity id → {pitch°, roll°}; mutated from packet handlers, read in render(). */
    private static final Map<Integer, float[]> TILT = new ConcurrentHashMap<>();

    /**
     * The renderer every call is delegated to; drawing, texture, render offset and the fallback
     * cull test all come from it.
     */
    private final EntityRenderer<T> inner;

    private TiltRenderer(EntityRendererProvider.Context ctx, EntityRenderer<T> inner) {
        super(ctx);
        this.inner = inner;
        // Copied at construction so the shadow matches the wrapped renderer before the first
        // frame; render() copies again each frame.
        copyShadow();
    }

    /** Wrap {@code type}'s renderer with the lean transform. Call during
     *  EntityRenderersEvent.RegisterRenderers. */
    public static <E extends Entity> void register(EntityRenderersEvent.RegisterRenderers event,
            EntityType<? extends E> type, EntityRendererProvider<E> provider) {
        // The provider is invoked once per context here, so each wrapper owns its own inner
        // renderer instance.
        event.registerEntityRenderer(type, ctx -> new TiltRenderer<>(ctx, provider.m_174009_(ctx)));
    }

    /** Store an entity's lean; a near-zero lean removes it. */
    public static void set(int entityId, float pitch, float roll) {
        // Both angles under 0.01° count as no lean, so the map only holds entities that actually
        // tilt and the render fast path stays common.
        if (Math.abs(pitch) < 0.01f && Math.abs(roll) < 0.01f) {
            TILT.remove(entityId);
        } else {
            TILT.put(entityId, new float[] {pitch, roll});
        }
    }

    /** Drop all leans. */
    public static void clearAll() {
        // Entries are keyed by entity id only, so stale ids remain until cleared or reset by
        // set().
        TILT.clear();
    }

    @Override
    public void m_7392_(T entity, float entityYaw, float partialTick, PoseStack pose,
            MultiBufferSource buffers, int light) {
        copyShadow();
        // A missing entry means no lean; the inner renderer is then called with the pose
        // untouched.
        float[] t = TILT.get(entity.m_19879_());
        if (t == null) {
            inner.m_7392_(entity, entityYaw, partialTick, pose, buffers, light);
            return;
        }
        // Rotate about the bounding-box centre (height/2 above the feet origin)
        // so the lean tips the entity in place rather than swinging it.
        float mid = entity.m_20206_() * 0.5f;
        // Push/pop brackets the lean so it never leaks into later draws that share this PoseStack.
        pose.m_85836_();
        pose.m_252880_(0.0f, mid, 0.0f);
        // Applied right to left: the yaw is undone, pitch and roll act in world axes, then the yaw
        // is restored, so the lean direction does not turn with the entity.
        pose.m_252781_(Axis.f_252436_.m_252977_(-entityYaw)); // world-space lean: strip yaw
        pose.m_252781_(Axis.f_252529_.m_252977_(t[0])); // pitch: tip nose over
        pose.m_252781_(Axis.f_252403_.m_252977_(t[1])); // roll: bank
        pose.m_252781_(Axis.f_252436_.m_252977_(entityYaw)); // back into entity-local
        // Undoes the lift to the centre; without it the entity would render half its height too
        // high.
        pose.m_252880_(0.0f, -mid, 0.0f);
        inner.m_7392_(entity, entityYaw, partialTick, pose, buffers, light);
        pose.m_85849_();
    }

    // Thin pass-throughs so texture and render offset match the wrapped
    // renderer. The shadow radius and strength are copied from the wrapped
    // renderer by reflection in copyShadow().
    @Override
    public ResourceLocation m_5478_(T entity) {
        return inner.m_5478_(entity);
    }

    @Override
    public boolean m_5523_(T entity, Frustum frustum, double x, double y, double z) {
        // A tilted entity is always rendered so it isn't culled at its
        // un-tilted position.
        return TILT.containsKey(entity.m_19879_())
                || inner.m_5523_(entity, frustum, x, y, z);
    }

    @Override
    public Vec3 m_7860_(T entity, float partialTick) {
        return inner.m_7860_(entity, partialTick);
    }

    // Shadow fields of EntityRenderer, resolved reflectively on first use.
    private static Field radiusField;
    private static Field strengthField;
    // Set once the field lookup has run; it is never retried.
    private static boolean fieldsLooked;

    private void copyShadow() {
        // The lookup runs at most once per class, even if it fails; after a failure every instance
        // falls back to a fixed radius.
        if (!fieldsLooked) {
            fieldsLooked = true;
            try {
                // The shadow radius (first) and shadow strength (second) are
                // taken to be the first two instance float fields.
                List<Field> floats = new ArrayList<>();
                for (Field f : EntityRenderer.class.getDeclaredFields()) {
                    // Only instance float fields are kept, in declaration order as reflection
                    // returns them; the first two are assumed to be radius then strength.
                    if (f.getType() == float.class && !Modifier.isStatic(f.getModifiers())) {
                        f.setAccessible(true);
                        floats.add(f);
                    }
                }
                // With fewer than two matches both fields stay null and the fallback below
                // applies.
                if (floats.size() >= 2) {
                    radiusField = floats.get(0);
                    strengthField = floats.get(1);
                }
            } catch (Exception ignored) {
                radiusField = null; // leave fieldsLooked set: don't retry a real miss
            }
        }
        if (radiusField == null) {
            // Fallback shadow radius of half a block when the fields could not be resolved.
            f_114477_ = 0.5f;
            return;
        }
        try {
            // Reads from the wrapped renderer and writes into this one, so the shadow drawn by the
            // base class matches it.
            radiusField.setFloat(this, radiusField.getFloat(inner));
            strengthField.setFloat(this, strengthField.getFloat(inner));
        } catch (Exception ignored) {
        }
    }
}
