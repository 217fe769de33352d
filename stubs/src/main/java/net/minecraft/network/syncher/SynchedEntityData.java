// Stand-in for Minecraft's SynchedEntityData: an entity's defined data slots and their current values.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.entity.Entity;

public class SynchedEntityData {
    private static final Map<Class<?>, Integer> NEXT_ID = new HashMap<>();

    private final Entity entity;
    private final Map<Integer, Object> values = new HashMap<>();

    public SynchedEntityData(Entity entity) {
        this.entity = entity;
    }

    /** Ids count up per class, after those its superclasses already use. */
    public static synchronized <T> EntityDataAccessor<T> m_135353_(Class<? extends Entity> owner,
            EntityDataSerializer<T> serializer) {
        int id = 0;
        for (Class<?> c = owner; c != null; c = c.getSuperclass()) {
            Integer used = NEXT_ID.get(c);
            if (used != null) {
                id = used;
                break;
            }
        }
        // No cap on ids here; Minecraft rejects ids above 254.
        NEXT_ID.put(owner, id + 1);
        return new EntityDataAccessor<>(id, serializer);
    }

    public static <T> EntityDataAccessor<T> defineId(Class<? extends Entity> owner, EntityDataSerializer<T> serializer) {
        return m_135353_(owner, serializer);
    }

    public <T> void m_135372_(EntityDataAccessor<T> key, T value) {
        if (values.containsKey(key.getId())) {
            throw new IllegalArgumentException("Duplicate id value for " + key.getId() + " in " + entity.getClass().getName());
        }
        values.put(key.getId(), value);
    }

    public <T> void define(EntityDataAccessor<T> key, T value) {
        m_135372_(key, value);
    }

    public <T> T m_135370_(EntityDataAccessor<T> key) {
        if (!values.containsKey(key.getId())) {
            throw new IllegalArgumentException("Unknown data id " + key.getId() + " in " + entity.getClass().getName());
        }
        return key.getSerializer().cast(values.get(key.getId()));
    }

    public <T> T get(EntityDataAccessor<T> key) {
        return m_135370_(key);
    }

    public <T> void m_135381_(EntityDataAccessor<T> key, T value) {
        m_135370_(key);
        // Stores without marking the slot dirty or notifying the entity, unlike Minecraft, which
        // calls its onSyncedDataUpdated on a change.
        values.put(key.getId(), value);
    }

    public <T> void set(EntityDataAccessor<T> key, T value) {
        m_135381_(key, value);
    }

    /** Takes every value of the same entity's data on the other side, as a client does from the server's data packets. */
    public void assignValues(SynchedEntityData from) {
        values.putAll(from.values);
    }
}
