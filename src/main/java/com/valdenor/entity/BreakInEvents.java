/*
 * Runs a per-player scripted sequence, one step per server tick. start checks the preconditions,
 * finds a closed door and stores a fresh State in ACTIVE under the player's UUID. onServerTick
 * walks ACTIVE and calls tick for each entry, which moves the State through KNOCKING, CIRCLING,
 * QUIET, DOOR and HANDOFF. An entry is removed when tick returns true or when its player is gone,
 * dead or not in a ServerLevel. HANDOFF passes control to HideEvents.startSearchDirectly.
 */
package com.valdenor.entity;

import com.valdenor.config.ModSettings;
import com.valdenor.sound.ModSounds;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Server-side break-in sequence: knocks at a nearby closed door, chase sounds
 * circling the player, a pause, then the door opens and a hide search starts.
 */
@Mod.EventBusSubscriber(modid = "valdenor")
public final class BreakInEvents {

    private BreakInEvents() {}

    /**
     * Horizontal half-width of the door search box; the vertical reach is fixed at 3 blocks each
     * way.
     */
    private static final int SEARCH_RADIUS = 12;
    private static final int KNOCK_COUNT = 3;
    private static final int KNOCK_SPACING_TICKS = 10;     // fast, even beats
    private static final int FIRST_KNOCK_DELAY = 20;

    private static final int CIRCLE_STEPS = 6;             // six 14-tick sounds around the player
    private static final int CIRCLE_STEP_TICKS = 14;
    private static final double CIRCLE_RADIUS = 6.0;
    private static final int QUIET_TICKS = 40;              // 2s of silence before the door opens
    private static final int DARK_TICKS = 40;               // 2s of Darkness when the door opens

    private enum Phase { KNOCKING, CIRCLING, QUIET, DOOR, HANDOFF }

    private static final class State {
        Phase phase = Phase.KNOCKING;
        BlockPos doorPos;
        int knocksLeft = KNOCK_COUNT;
        int cooldown = FIRST_KNOCK_DELAY;
        int circleStep;       // chase-sound steps completed around the player
        int quietLeft = QUIET_TICKS;
    }

    /**
     * At most one sequence per player; start refuses a UUID already present.
     */
    private static final Map<UUID, State> ACTIVE = new HashMap<>();

    /**
     * Returns false without changes if the setting is off, a sequence is running, the stalker
     * singleton check fails, the player can see the sky, or no closed door is in range.
     */
    public static boolean start(ServerPlayer player) {
        if (!ModSettings.BREAK_IN_EVENT_ENABLED.get()) return false;
        if (ACTIVE.containsKey(player.m_20148_()) || !StalkerEntity.canSpawnSingleton(player.m_20148_())) return false;
        // Only offered where the player can't see the sky.
        if (!(player.m_9236_() instanceof ServerLevel level) || level.m_45527_(player.m_20183_())) return false;

        BlockPos door = findNearestClosedDoor(level, player);
        if (door == null) return false; // no valid approach

        State s = new State();
        s.doorPos = door;
        ACTIVE.put(player.m_20148_(), s);
        return true;
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase is handled, so each State advances exactly once per server tick.
        if (event.phase != TickEvent.Phase.END || ACTIVE.isEmpty()) return;
        // Entries are removed through the iterator so the map can shrink while it is being walked.
        Iterator<Map.Entry<UUID, State>> it = ACTIVE.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, State> entry = it.next();
            ServerPlayer player = event.getServer().m_6846_().m_11259_(entry.getKey());
            if (player == null || !player.m_6084_() || !(player.m_9236_() instanceof ServerLevel level)) {
                it.remove();
                continue;
            }
            if (tick(level, player, entry.getValue())) it.remove();
        }
    }

    /** @return true when the event has run its course. */
    private static boolean tick(ServerLevel level, ServerPlayer player, State s) {
        // Each case does one step and returns; only HANDOFF, or an unknown phase, ends the
        // sequence.
        switch (s.phase) {
            case KNOCKING -> {
                // The post-decrement holds for cooldown+1 ticks: with the first delay of 20, the
                // first knock sounds on the 21st tick and later knocks come 11 ticks apart, i.e.
                // ticks 21, 32 and 43.
                if (s.cooldown-- > 0) return false;
                level.m_5594_(null, s.doorPos, ModSounds.KNOCK.get(), SoundSource.HOSTILE, 1.0f, 1.0f);
                s.cooldown = KNOCK_SPACING_TICKS;
                // After the third knock the phase switches, and the first chase sound comes 15
                // ticks later.
                if (--s.knocksLeft <= 0) {
                    // Next: six chase-sound steps circling the player, each a cooldown step.
                    s.phase = Phase.CIRCLING;
                    s.cooldown = CIRCLE_STEP_TICKS;
                }
                return false;
            }
            case CIRCLING -> {
                if (s.cooldown-- > 0) return false;
                // Steps 0 to 5 give angles of 0, 60, ... 300 degrees; step 0 puts the sound 6
                // blocks along +x from the player, re-read each step so the ring follows the
                // player.
                double angle = 2.0 * Math.PI * s.circleStep / CIRCLE_STEPS;
                double x = player.m_20185_() + Math.cos(angle) * CIRCLE_RADIUS;
                double z = player.m_20189_() + Math.sin(angle) * CIRCLE_RADIUS;
                level.m_6263_(null, x, player.m_20186_(), z, ModSounds.CHASE.get(),
                        SoundSource.HOSTILE, 0.9f, 0.85f);
                s.cooldown = CIRCLE_STEP_TICKS;
                if (++s.circleStep >= CIRCLE_STEPS) s.phase = Phase.QUIET;
                return false;
            }
            // The pre-decrement lasts exactly 40 ticks: 39 return early, and the 40th switches to
            // DOOR, which runs on the next tick.
            case QUIET -> {
                // A short silence, then: door opens, darkness, search.
                if (--s.quietLeft > 0) return false;
                s.phase = Phase.DOOR;
                return false;
            }
            case DOOR -> {
                // The block is re-read because the door may have been broken or opened since it
                // was found; the sound, effect and message play either way.
                BlockState door = level.m_8055_(s.doorPos);
                if (door.m_60734_() instanceof DoorBlock db && !db.m_52815_(door)) {
                    db.m_153165_(null, level, door, s.doorPos, true);
                }
                level.m_5594_(null, s.doorPos, ModSounds.DOOR_PSST.get(), SoundSource.HOSTILE, 1.0f, 0.75f);
                player.m_7292_(new MobEffectInstance(MobEffects.f_216964_, DARK_TICKS, 0, false, false, false));
                player.m_213846_(Component.m_237113_("...the door's open. It wasn't a second ago.")
                        .m_130944_(ChatFormatting.DARK_RED, ChatFormatting.ITALIC));
                s.phase = Phase.HANDOFF;
                return false;
            }
            case HANDOFF -> {
                // When no search can start, a short gray notice is shown instead, and the sequence
                // still ends.
                if (!HideEvents.startSearchDirectly(player)) {
                    player.m_5661_(Component.m_237113_("...nothing came")
                            .m_130944_(ChatFormatting.GRAY, ChatFormatting.ITALIC), true);
                }
                return true;
            }
            default -> { return true; }
        }
    }

    /** Nearest closed (lower-half) door in the radius — a plausible way in. */
    private static BlockPos findNearestClosedDoor(ServerLevel level, ServerPlayer player) {
        // Scans a 25 by 7 by 25 box around the player's block.
        BlockPos origin = player.m_20183_();
        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;
        for (BlockPos pos : BlockPos.m_121940_(
                origin.m_7918_(-SEARCH_RADIUS, -3, -SEARCH_RADIUS),
                origin.m_7918_(SEARCH_RADIUS, 3, SEARCH_RADIUS))) {
            BlockState state = level.m_8055_(pos);
            if (!(state.m_60734_() instanceof DoorBlock door)) continue;
            if (state.m_61143_(BlockStateProperties.f_61401_) != DoubleBlockHalf.LOWER) continue;
            if (door.m_52815_(state)) continue;
            // Squared distance is enough for comparison; with strict less-than, the first of two
            // equally near doors is kept.
            double dist = pos.m_123331_(origin);
            if (dist < bestDist) {
                bestDist = dist;
                // The iterated position is a reused mutable one, so the winner is copied before
                // the loop moves on.
                best = pos.m_7949_();
            }
        }
        return best;
    }
}
