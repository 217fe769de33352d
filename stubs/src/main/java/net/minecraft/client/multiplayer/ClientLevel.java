// Stand-in for Minecraft's ClientLevel: the level as the client sees it, whose local sounds go to the sound manager.
package net.minecraft.client.multiplayer;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class ClientLevel extends Level {
    /** The integrated server's level this one shows (single player), or null. */
    private final ServerLevel mirrored;
    /** The client's own copy of each entity of the mirrored level, by server entity (one the client removed stays until its server entity goes). */
    private final Map<Entity, Entity> copies = new IdentityHashMap<>();

    public ClientLevel(ResourceKey<Level> dimension) {
        super(dimension, true);
        this.mirrored = null;
    }

    /** The client's view of an integrated server's level: its blocks (below what the client set itself) and clocks, and a copy of each entity. */
    public ClientLevel(ServerLevel mirrored) {
        super(mirrored.m_46472_(), true, mirrored.m_141937_(), List.of());
        this.mirrored = mirrored;
    }

    @Override
    protected BlockState groundAt(BlockPos pos) {
        return mirrored == null ? super.groundAt(pos) : mirrored.m_8055_(pos);
    }

    @Override
    public BlockEntity m_7702_(BlockPos pos) {
        BlockEntity own = super.m_7702_(pos);
        return own != null || mirrored == null ? own : mirrored.m_7702_(pos);
    }

    /** addFreshEntity: a client level takes its entities only from the server. */
    @Override
    public boolean m_7967_(Entity entity) {
        return false;
    }

    /** Puts an entity in this level under the given network id, as the client does for an entity the server sends. */
    public void addEntity(int id, Entity entity) {
        Entity old = m_6815_(id);
        if (old != null) {
            old.m_142687_(Entity.RemovalReason.DISCARDED);
            forget(old);
        }
        entity.m_20234_(id);
        super.m_7967_(entity);
    }

    /**
     * The client tick of the entities: first what the server's add, remove, data and movement packets carry (a copy
     * made by its type's factory for each new server entity but players, whose copy is the local player; the
     * state of each copied; copies of gone entities removed), then each copy's own tick here, so its client side runs.
     */
    @Override
    public void tickEntities() {
        if (mirrored != null) receive();
        for (Entity e : activeEntities()) {
            if (!(e instanceof Player)) e.tick();
        }
    }

    private void receive() {
        Set<Entity> present = Collections.newSetFromMap(new IdentityHashMap<>());
        // Entities are read straight from the server level here, while Minecraft's client level
        // learns of them only through network packets.
        for (Entity server : mirrored.m_8583_()) {
            if (server instanceof Player) continue;
            present.add(server);
            Entity copy = copies.get(server);
            if (copy == null) {
                copy = server.m_6095_().m_20615_(this);
                copy.m_20084_(server.m_20148_());
                copies.put(server, copy);
                follow(server, copy);
                addEntity(server.m_19879_(), copy);
            } else {
                follow(server, copy);
            }
        }
        copies.entrySet().removeIf(c -> {
            if (present.contains(c.getKey())) return false;
            c.getValue().m_142687_(Entity.RemovalReason.DISCARDED);
            forget(c.getValue());
            return true;
        });
    }

    /** Sets a copy to its server entity's place, turn (now and before), motion, flags and synched data. */
    private static void follow(Entity server, Entity copy) {
        copy.m_6034_(server.m_20185_(), server.m_20186_(), server.m_20189_());
        copy.f_19854_ = server.f_19854_;
        copy.f_19855_ = server.f_19855_;
        copy.f_19856_ = server.f_19856_;
        copy.m_146922_(server.m_146908_());
        copy.m_146926_(server.m_146909_());
        copy.yRotO = server.yRotO;
        copy.f_19859_ = server.f_19859_;
        copy.f_19860_ = server.f_19860_;
        copy.m_20256_(server.m_20184_());
        copy.m_20124_(server.m_20089_());
        copy.m_6842_(server.m_20145_());
        copy.m_20242_(server.m_20068_());
        copy.m_20088_().assignValues(server.m_20088_());
        if (server instanceof LivingEntity s && copy instanceof LivingEntity c) {
            c.f_20883_ = s.f_20883_;
            c.f_20884_ = s.f_20884_;
            c.f_20885_ = s.f_20885_;
            c.f_20886_ = s.f_20886_;
            c.m_21153_(s.m_21223_());
        }
    }

    @Override
    public long m_46467_() {
        return mirrored == null ? super.m_46467_() : mirrored.m_46467_();
    }

    @Override
    public long m_46468_() {
        return mirrored == null ? super.m_46468_() : mirrored.m_46468_();
    }

    /** entitiesForRendering */
    public Iterable<Entity> m_104735_() {
        return activeEntities();
    }

    /** playLocalSound: heard only by this client */
    public void m_7785_(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch,
            boolean distanceDelay) {
        // distanceDelay is ignored here; Minecraft's delays a sound more than ten blocks from the
        // camera in proportion to its distance.
        Minecraft.m_91087_().m_91106_().m_120367_(new SimpleSoundInstance(sound, source, volume, pitch,
                RandomSource.m_216327_(), false, 0, x, y, z, false));
    }
}
