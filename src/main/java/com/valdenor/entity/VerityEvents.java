package com.valdenor.entity;

import com.valdenor.network.CameraNetwork;
import com.valdenor.network.VerityMusicPacket;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

/**
 * Verity encounters: the music starts first, Verity spawns in front of the player after a lead-in,
 * and the run ends on the player's death, Verity's removal, or a timeout.
 */
@Mod.EventBusSubscriber(modid = "valdenor")
public final class VerityEvents {

    private VerityEvents() {}

    /** An encounter in flight for one player. */
    private static final class Run {
        UUID verityId;
        int leadTicks;
        boolean spawned;
        /**
         * Counts down only after Verity has spawned; the lead-in has its own counter.
         */
        int ticksLeft = TIMEOUT_TICKS;
    }

    /** Active runs, keyed by player UUID. */
    private static final Map<UUID, Run> ACTIVE = new HashMap<>();

    private static final double SPAWN_MIN_DIST = 11.0;
    private static final double SPAWN_MAX_DIST = 17.0;
    /** A spawned Verity still alive after this many ticks is removed. */
    private static final int TIMEOUT_TICKS = 6000;
    /** Ticks of music between start and spawn. */
    private static final int MUSIC_LEAD_TICKS = 700;

    /** Begin the encounter for {@code carrier} and start their music. False if Verity can't spawn for them. */
    public static boolean start(ServerLevel sl, ServerPlayer carrier) {
        // Checked before the run is stored, so a refused start leaves no entry and sends no music.
        if (!VerityEntity.canSpawnSingleton(carrier.m_20148_())) return false;

        // A second start for the same player replaces the old run, dropping any Verity it tracked
        // from the timeout.
        ACTIVE.put(carrier.m_20148_(), new Run());
        CameraNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> carrier),
            new VerityMusicPacket(VerityMusicPacket.Action.START));
        return true;
    }

    private static void stopMusic(ServerLevel sl, ServerPlayer player) {
        if (player == null) return;
        CameraNetwork.CHANNEL.send(
            PacketDistributor.PLAYER.with(() -> player),
            new VerityMusicPacket(VerityMusicPacket.Action.FADE_OUT));
    }

    /** The player's death ends their run: a spawned Verity is discarded, otherwise the music fades out. */
    @SubscribeEvent
    public static void onPlayerDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        // The run is removed before the level check, so a death always ends tracking even if no
        // level is found.
        Run run = ACTIVE.remove(player.m_20148_());
        if (run == null) return;
        if (!(player.m_9236_() instanceof ServerLevel sl)) return;

        if (run.spawned && run.verityId != null) {
            Entity e = sl.m_8791_(run.verityId);
            // Only the entity is discarded here and no fade-out is sent to this player.
            if (e != null) e.m_146870_();
        } else
            stopMusic(sl, player);
    }

    // ---- the fight ------------------------------------------------------------------------------------

    /** Waits out the music lead-in, spawns Verity, then runs the timeout until she is gone. */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs once per server tick, after the tick's work; the empty check skips the iterator
        // when no run is active.
        if (event.phase != TickEvent.Phase.END || ACTIVE.isEmpty()) return;

        Iterator<Map.Entry<UUID, Run>> it = ACTIVE.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Run> entry = it.next();
            Run run = entry.getValue();
            ServerPlayer player = event.getServer().m_6846_().m_11259_(entry.getKey());
            ServerLevel lvl = player != null && player.m_9236_() instanceof ServerLevel wl
                ? wl : event.getServer().m_129880_(Level.f_46428_);
            if (lvl == null) {
                it.remove();
                continue;
            }

            // Lead-in after start, then spawn.
            if (!run.spawned) {
                // With a 700-tick lead, the spawn attempt comes on the 700th server tick after
                // start.
                if (++run.leadTicks < MUSIC_LEAD_TICKS) continue;

                if (player == null) {
                    // With no player, stopMusic returns at once, so this only ends the run.
                    stopMusic(lvl, null);
                    it.remove();
                    continue;
                }
                // Uniform distance between 11 and 17 blocks; for example a draw of 0.5 gives 14.
                double dist = SPAWN_MIN_DIST + lvl.m_213780_().m_188500_() * (SPAWN_MAX_DIST - SPAWN_MIN_DIST);
                VerityEntity v = VerityEntity.spawnInFront(lvl, player, dist);
                if (v == null) {
                    // No actor, so no music either.
                    stopMusic(lvl, player);
                    it.remove();
                    continue;
                }
                run.verityId = v.m_20148_();
                run.spawned = true;
                CameraNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                    new VerityMusicPacket(VerityMusicPacket.Action.LOWER_PITCH));
                // Continuing here means the timeout starts counting on the next tick.
                continue;
            }

            // The run ends once Verity is gone or dead.
            Entity e = lvl.m_8791_(run.verityId);
            if (e == null || !e.m_6084_()) {
                it.remove();
                continue;
            }
            // 6000 ticks after spawn, a Verity still alive is discarded.
            if (--run.ticksLeft <= 0) {
                e.m_146870_();
                it.remove();
            }
        }
    }
}
