// Stand-in for Minecraft's ClientboundAddEntityPacket: tells the client an entity appeared (id, type, position).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public class ClientboundAddEntityPacket implements Packet<ClientGamePacketListener> {
    private final int id;
    private final EntityType<?> type;
    private final double x;
    private final double y;
    private final double z;

    /**
     * Keeps id, type and position only; the game's packet also carries UUID, rotation and
     * velocity.
     */
    public ClientboundAddEntityPacket(Entity entity) {
        this.id = entity.m_19879_();
        this.type = entity.m_6095_();
        this.x = entity.m_20185_();
        this.y = entity.m_20186_();
        this.z = entity.m_20189_();
    }

    public int getId() {
        return id;
    }

    public EntityType<?> getType() {
        return type;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }
}
