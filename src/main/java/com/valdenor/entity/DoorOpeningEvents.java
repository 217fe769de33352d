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
 * The "door opening" scare.
 *
 * <p>When a player is flagged, the nearest closed door swings open 30 ticks
 * later with a "psst" sound. If the player goes near it within the approach
 * window, there is a 50% chance a {@link StalkerEntity} glimpse is spawned.
 * State is kept in memory only.
 */
@Mod.EventBusSubscriber(modid = "valdenor")
public final class DoorOpeningEvents {

    private DoorOpeningEvents() {}

    private static final int SEARCH_RADIUS = 12;
    /** Delay before the door swings open. */
    private static final int DREAD_DELAY_TICKS = 30;
    /** How long after opening the door stays "armed" for a player to approach. */
    private static final int APPROACH_WINDOW_TICKS = 140;
    /**
     * Squared so it compares straight against the squared block distance: 2.5 * 2.5 = 6.25, about
     * two and a half blocks.
     */
    private static final double APPROACH_DIST_SQR = 2.5 * 2.5;
    private static final float GLIMPSE_CHANCE = 0.50f;

    /**
     * Keyed by player UUID, so each player has at most one door scare at a time; ticked only on
     * the server thread.
     */
    private static final Map<UUID, State> ACTIVE = new HashMap<>();

    private static final class State {
        BlockPos doorPos;
        int delayLeft;
        boolean opened;
        int windowTicksLeft = -1;
    }

    /** Starts a door-opening scare for the player. */
    public static boolean start(ServerLevel level, ServerPlayer player) {
        // A second start while one is running is refused rather than replacing the first.
        if (ACTIVE.containsKey(player.m_20148_())) return false;
        BlockPos door = findNearestClosedDoor(level, player);
        if (door == null) return false;

        State state = new State();
        state.doorPos = door;
        state.delayLeft = DREAD_DELAY_TICKS;
        ACTIVE.put(player.m_20148_(), state);
        return true;
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || ACTIVE.isEmpty()) return;

        Iterator<Map.Entry<UUID, State>> it = ACTIVE.entrySet().iterator();
        while (it.hasNext()) {
            var entry = it.next();
            var server = event.getServer();
            // A player who logged out, died or is not in a server level drops the scare, so no
            // state outlives the player.
            ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
            if (player == null || !player.m_6084_() || !(player.m_9236_() instanceof ServerLevel level)) {
                it.remove();
                continue;
            }
            if (tick(level, player, entry.getValue())) {
                it.remove();
            }
        }
    }

    /** @return true when this player's scare is finished */
    private static boolean tick(ServerLevel level, ServerPlayer player, State s) {
        if (!s.opened) {
            // Post-decrement: with a delay of 30 the door opens on the 31st tick after start.
            if (s.delayLeft-- > 0) return false;
            BlockState state = level.m_8055_(s.doorPos);
            // The block is read again because the door may have been broken, replaced or opened
            // since it was chosen.
            if (!(state.m_60734_() instanceof DoorBlock door)
                    || door.m_52815_(state)) {
                return true; // door gone or already open — end scare
            }
            // Opens the door through the block so both halves and neighbours update as for a
            // normal use; no entity is credited.
            door.m_153165_(null, level, state, s.doorPos, true);
            level.m_5594_(null, s.doorPos, ModSounds.DOOR_PSST.get(),
                    SoundSource.HOSTILE, 1.0f, 0.8f);
            s.opened = true;
            s.windowTicksLeft = APPROACH_WINDOW_TICKS;
            return false;
        }

        // Compares the player's block position, not exact position, with the door's lower half.
        if (player.m_20183_().m_123331_(s.doorPos) <= APPROACH_DIST_SQR) {
            // A roll is made only once: getting close ends the scare whether or not the glimpse
            // spawns.
            if (level.m_213780_().m_188501_() < GLIMPSE_CHANCE) {
                // Reuses the stalker's glimpse scare.
                com.valdenor.entity.StalkerEntity.spawnGlimpse(level, player);
            }
            return true;
        }
        // Pre-decrement: a window of 140 ends the scare on the 140th tick after opening if no one
        // comes close.
        return --s.windowTicksLeft <= 0;
    }

    /** Finds the nearest closed door (lower half) nearby. */
    private static BlockPos findNearestClosedDoor(ServerLevel level, ServerPlayer player) {
        BlockPos center = player.m_20183_();
        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;
        // Scans a 25 by 7 by 25 box around the player, 4375 positions, and keeps the one closest
        // by squared distance.
        for (BlockPos pos : BlockPos.m_121940_(
                center.m_7918_(-SEARCH_RADIUS, -3, -SEARCH_RADIUS),
                center.m_7918_(SEARCH_RADIUS, 3, SEARCH_RADIUS))) {
            BlockState state = level.m_8055_(pos);
            if (!(state.m_60734_() instanceof DoorBlock door)) continue;
            // Only the lower half counts, so each door is seen once and the stored position is the
            // one the open check reads.
            if (state.m_61143_(BlockStateProperties.f_61401_) != DoubleBlockHalf.LOWER) continue;
            if (door.m_52815_(state)) continue;
            double dist = pos.m_123331_(center);
            if (dist < bestDist) {
                bestDist = dist;
                // The iterator reuses one mutable position, so an immutable copy must be kept.
                best = pos.m_7949_();
            }
        }
        return best;
    }
}
