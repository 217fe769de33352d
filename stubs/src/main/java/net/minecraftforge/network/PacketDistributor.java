// Stand-in for Forge's PacketDistributor: picks which players' clients receive a packet from the server.
package net.minecraftforge.network;

import java.util.function.BiPredicate;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public class PacketDistributor<T> {
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>((target, p) -> p == target);
    /** Every player in the entity's level, but the entity itself. */
    public static final PacketDistributor<Entity> TRACKING_ENTITY =
            new PacketDistributor<>((e, p) -> p != e && p.m_9236_() == e.m_9236_());
    /**
     * Both tracking distributors in this stub only compare the m_9236_() results, with no tracking
     * range, while Forge sends to the players actually tracking the entity.
     */
    public static final PacketDistributor<Entity> TRACKING_ENTITY_AND_SELF =
            new PacketDistributor<>((e, p) -> p == e || p.m_9236_() == e.m_9236_());

    private final BiPredicate<T, ServerPlayer> reaches;

    private PacketDistributor(BiPredicate<T, ServerPlayer> reaches) {
        this.reaches = reaches;
    }

    public PacketTarget with(Supplier<T> input) {
        return new PacketTarget(p -> reaches.test(input.get(), p));
    }

    public static class PacketTarget {
        private final java.util.function.Predicate<ServerPlayer> reaches;

        PacketTarget(java.util.function.Predicate<ServerPlayer> reaches) {
            this.reaches = reaches;
        }

        public boolean reaches(ServerPlayer player) {
            return reaches.test(player);
        }
    }
}
