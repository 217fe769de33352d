// Stand-in for Minecraft's EntityDataAccessor: the key (id and value kind) of one entity data slot.
package net.minecraft.network.syncher;

public class EntityDataAccessor<T> {
    private final int id;
    private final EntityDataSerializer<T> serializer;

    public EntityDataAccessor(int id, EntityDataSerializer<T> serializer) {
        this.id = id;
        this.serializer = serializer;
    }

    int getId() {
        return id;
    }

    EntityDataSerializer<T> getSerializer() {
        return serializer;
    }
}
