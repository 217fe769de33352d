package com.valdenor.entity;

import com.valdenor.sound.ModSounds;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundStopSoundPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Plays "Daisy Bell" to a player for 39 s, then a ButlerEntity appears in
 * front of them, stands for a second, and then RUNS at the player.
 */
@Mod.EventBusSubscriber(modid = "valdenor")
public final class DaisyEvents {

    private DaisyEvents() {}

    /**
     * 39 seconds at 20 ticks per second gives 780 ticks of music before the Butler appears.
     */
    private static final int MUSIC_TICKS  = 39 * 20;
    private static final int STARE_TICKS  = 20;      // 1 s of standing/waiting
    private static final double SPAWN_DIST = 4.5;

    private enum Phase { MUSIC, STARE }

    /**
     * Per-player countdown; ticks counts down from the current phase's length and the phase
     * advances when it reaches zero.
     */
    private static final class State {
        Phase phase = Phase.MUSIC;
        int ticks   = MUSIC_TICKS;
    }

    /**
     * Keyed by player UUID so a player can have at most one performance running; only touched from
     * the server tick thread.
     */
    private static final Map<UUID, State> ACTIVE = new HashMap<>();

    /** Starts the performance for {@code p}. */
    public static boolean start(ServerLevel level, ServerPlayer p) {
        // Refuses a second start for the same player, and refuses when the Butler singleton check
        // for this player fails.
        if (ACTIVE.containsKey(p.m_20148_()) || !ButlerEntity.canSpawnSingleton(p.m_20148_())) return false;

        ACTIVE.put(p.m_20148_(), new State());

        // The song plays at the player's position on the music source.
        level.m_6263_(null, p.m_20185_(), p.m_20186_(), p.m_20189_(),
                ModSounds.DAISY_BELL.get(), SoundSource.MUSIC, 1.0f, 1.0f);

        return true;
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent e) {
        // Runs once per server tick at END; returning early on an empty map keeps idle ticks
        // cheap.
        if (e.phase != TickEvent.Phase.END || ACTIVE.isEmpty()) return;
        Iterator<Map.Entry<UUID, State>> it = ACTIVE.entrySet().iterator();
        while (it.hasNext()) {
            var entry = it.next();
            ServerPlayer p = e.getServer().m_6846_().m_11259_(entry.getKey());
            // A player who left, died or is not in a server level ends the performance, and the
            // song is stopped on their client.
            if (p == null || !p.m_6084_() || !(p.m_9236_() instanceof ServerLevel level)) {
                stopMusic(e, entry.getKey());
                it.remove();
                continue;
            }
            // Removal goes through the iterator because tick and the checks above may end entries
            // mid-iteration.
            if (tick(level, p, entry.getValue())) it.remove();
        }
    }

    /**
     * Returns true when the entry should be removed, either because the sequence ended or because
     * spawning failed.
     */
    private static boolean tick(ServerLevel level, ServerPlayer p, State s) {
        // Pre-decrement: with ticks at 780 the music phase ends on the 780th call, not the 781st.
        if (--s.ticks > 0) return false;

        if (s.phase == Phase.MUSIC) {
            // Music finished → spawn in front of the player, stare for exactly 1 s
            ButlerEntity b = ButlerEntity.spawnInFrontThenChase(level, p, SPAWN_DIST, STARE_TICKS);
            // If no Butler could be spawned the performance ends here without the stare or the RUN
            // cue.
            if (b == null) return true;
            s.phase = Phase.STARE;
            s.ticks = STARE_TICKS;
            return false;
        }

        // STARE done → it RUNS at the player.
        level.m_6263_(null, p.m_20185_(), p.m_20186_(), p.m_20189_(),
                ModSounds.RUN_NOW.get(), SoundSource.HOSTILE, 1.6f, 1.0f);
        // The true flag sends the text to the action bar rather than chat.
        p.m_5661_(Component.m_237113_("RUN")
                .m_130944_(ChatFormatting.DARK_RED, ChatFormatting.BOLD), true);
        return true;
    }

    /**
     * Looks the player up again; if they are already gone there is no client to send the stop
     * packet to.
     */
    private static void stopMusic(TickEvent.ServerTickEvent e, UUID id) {
        ServerPlayer p = e.getServer().m_6846_().m_11259_(id);
        if (p != null) {
            // Tell the client to stop the song on the music source.
            p.f_8906_.m_9829_(new ClientboundStopSoundPacket(
                    ModSounds.DAISY_BELL.get().m_11660_(), SoundSource.MUSIC));
        }
    }
}
