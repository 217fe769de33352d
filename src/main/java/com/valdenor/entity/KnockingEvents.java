package com.valdenor.entity;

import com.valdenor.sound.ModSounds;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The knocking sequence:
 * <ol>
 *   <li>3 knocks on the nearest door within 12 blocks (ModSounds.KNOCK).</li>
 *   <li>7s watch window after the last knock.</li>
 *   <li>If the player comes within 2.5 blocks of the door during the
 *       window, {@link StalkerEntity#spawnGlimpse} fires.</li>
 * </ol>
 * If the player never approaches within the window, it just times out
 * quietly.
 * <p>
 * Ticked off {@code ServerTickEvent}.
 */
@Mod.EventBusSubscriber(modid = "valdenor")
public final class KnockingEvents {

    private KnockingEvents() {}

    private static final int SEARCH_RADIUS = 12;
    private static final int KNOCK_SPACING_TICKS = 9;
    private static final int APPROACH_WINDOW_TICKS = 140;
    // 2.5 * 2.5 -- squared distance, avoids sqrt in the per-tick check
    private static final double APPROACH_DIST_SQR = 6.25;
    // 1s of silence before the first knock, while every knock after that
    // stays 9 ticks (0.45s) apart.
    private static final int FIRST_KNOCK_DELAY_TICKS = 20;

    private static final class State {
        BlockPos doorPos;
        int knocksLeft = 3;
        int knockCooldown = FIRST_KNOCK_DELAY_TICKS;
        int windowTicksLeft = -1; // -1 = still knocking, hasn't started waiting yet
    }

    private static final Map<UUID, State> ACTIVE = new HashMap<>();

    /** Returns false if already running for this player or no door was found nearby. */
    public static boolean start(ServerLevel level, ServerPlayer player) {
        if (ACTIVE.containsKey(player.m_20148_())) return false;
        BlockPos door = findNearestDoor(level, player);
        if (door == null) return false;
        State s = new State();
        s.doorPos = door;
        ACTIVE.put(player.m_20148_(), s);
        return true;
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || ACTIVE.isEmpty()) return;
        Iterator<Map.Entry<UUID, State>> it = ACTIVE.entrySet().iterator();
        while (it.hasNext()) {
            var entry = it.next();
            ServerPlayer player = event.getServer().m_6846_().m_11259_(entry.getKey());
            // A player who leaves, dies or is not in a server level drops the sequence silently,
            // with no glimpse.
            if (player == null || !player.m_6084_() || !(player.m_9236_() instanceof ServerLevel level)) {
                it.remove();
                continue;
            }
            if (tick(level, player, entry.getValue())) it.remove();
        }
    }

    /** Returns true when this sequence has finished (spawned glimpse or timed out). */
    private static boolean tick(ServerLevel level, ServerPlayer player, State s) {
        if (s.knocksLeft > 0) {
            // Post-decrement: the cooldown of 20 fires on the 21st tick, and each later knock 10
            // ticks after the previous one.
            if (s.knockCooldown-- <= 0) {
                level.m_5594_(null, s.doorPos, ModSounds.KNOCK.get(), SoundSource.HOSTILE, 1.0f, 1.0f);
                s.knockCooldown = KNOCK_SPACING_TICKS;
                // After the third knock the 140-tick (7 s) watch window opens; knocksLeft then
                // stays 0, so later ticks go to the window check.
                if (--s.knocksLeft == 0) {
                    s.windowTicksLeft = APPROACH_WINDOW_TICKS;
                }
            }
            return false;
        }

        // waiting window open — either watch for the player getting close
        // (→ glimpse) or just time out if they never do
        if (player.m_20183_().m_123331_(s.doorPos) <= APPROACH_DIST_SQR) {
            StalkerEntity.spawnGlimpse(level, player);
            return true;
        }
        // The glimpse check runs before the countdown, so the approach is still caught on the
        // window's final tick.
        return --s.windowTicksLeft <= 0;
    }

    private static BlockPos findNearestDoor(ServerLevel level, ServerPlayer player) {
        BlockPos center = player.m_20183_();
        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;
        for (BlockPos pos : BlockPos.m_121940_(center.m_7918_(-SEARCH_RADIUS, -3, -SEARCH_RADIUS),
                center.m_7918_(SEARCH_RADIUS, 3, SEARCH_RADIUS))) {
            BlockState state = level.m_8055_(pos);
            if (state.m_60734_() instanceof DoorBlock
                    && state.m_61143_(BlockStateProperties.f_61401_) == DoubleBlockHalf.LOWER) {
                double d = pos.m_123331_(center);
                if (d < bestDist) {
                    bestDist = d;
                    best = pos.m_7949_();
                }
            }
        }
        return best;
    }
}
