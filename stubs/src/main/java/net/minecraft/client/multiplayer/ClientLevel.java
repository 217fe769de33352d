// Stand-in for Minecraft's ClientLevel: the level as the client sees it, whose local sounds go to the sound manager.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class ClientLevel extends Level {
    /** The integrated server's level this one shows (single player), or null. */
    private final ServerLevel mirrored;

    public ClientLevel(ResourceKey<Level> dimension) {
        super(dimension, true);
        this.mirrored = null;
    }

    /** The client's view of an integrated server's level: its blocks (below what the client set itself), entities and clocks. */
    public ClientLevel(ServerLevel mirrored) {
        super(mirrored.m_46472_(), true);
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

    @Override
    protected List<Entity> activeEntities() {
        if (mirrored == null) return super.activeEntities();
        List<Entity> shown = new ArrayList<>();
        mirrored.m_8583_().forEach(shown::add);
        return shown;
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
        Minecraft.m_91087_().m_91106_().m_120367_(new SimpleSoundInstance(sound, source, volume, pitch,
                RandomSource.m_216327_(), false, 0, x, y, z, false));
    }
}
