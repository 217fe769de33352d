package com.valdenor.entity;

import com.valdenor.advancement.AdvancementGrants;
import com.valdenor.sound.ModSounds;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Sleep mechanics & the paralysis event.
 *   • Entering a bed rolls for the encounter; if it fires, the player is woken
 *     after a short delay and pinned in place for ~7 seconds.
 *   • While paralyzed a SleepParalysisEntity approaches from a few blocks in front.
 *   • Release plays the demon scream with a brief blindness.
 */
@Mod.EventBusSubscriber(modid = "valdenor")
public final class SleepParalysisEvents {

    // --- tunables -------------------------------------------------------
    private static final float  CHANCE              = 0.20f;  // per bed-entry
    private static final int    MIN_DELAY_TICKS     = 40;     // ~2 s asleep
    private static final int    MAX_DELAY_TICKS     = 120;    // before it starts
    private static final int    PARALYSIS_TICKS     = 140;    // ~7 s
    private static final int    RELEASE_BLINDNESS_TICKS = 12; // ~0.6 s
    private static final double SPAWN_DIST          = 5.0;    // blocks in front
    private static final double END_DIST            = 1.3;    // where it stops
    /**
     * Squared so it compares directly against the squared drift distance, avoiding a square root
     * each tick; 0.02 blocks of drift is allowed before a teleport.
     */
    private static final double DRIFT_TOLERANCE_SQR = 0.02 * 0.02;

    private enum Phase { WAITING, PARALYZED }

    private static final class State {
        Phase phase = Phase.WAITING;
        int ticksLeft;
        // Anchor position — while paralyzed the player is pinned here.
        double x, y, z;
        ResourceKey<Level> dimension;
    }

    /**
     * Keyed by player UUID; an entry exists from a successful roll until release, cancellation or
     * logout, so at most one encounter per player.
     */
    private static final Map<UUID, State> ACTIVE = new HashMap<>();
    /** Players currently sleeping — used to detect the moment of entering bed. */
    private static final Set<UUID> WAS_SLEEPING = new java.util.HashSet<>();

    private SleepParalysisEvents() {}

    public static boolean isParalyzed(UUID playerId) {
        State s = ACTIVE.get(playerId);
        return s != null && s.phase == Phase.PARALYZED;
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;

        // Runs sleep detection before reading ACTIVE, so a roll made this tick is stored but not
        // counted down until the next tick.
        for (ServerPlayer player : event.getServer().m_6846_().m_11314_()) {
            if (!(player.m_9236_() instanceof ServerLevel level)) continue;

            tickSleepDetection(level, player);

            State s = ACTIVE.get(player.m_20148_());
            if (s == null) continue;

            // Dimension swap, death, etc. — cancel the event.
            boolean dimensionChanged = s.dimension != null
                    && !s.dimension.equals(level.m_46472_());
            // Dead players and dimension changes drop the state without the release effects or
            // advancement. The dimension is only recorded once paralysis begins, so while waiting
            // only death cancels.
            if (!player.m_6084_() || dimensionChanged) {
                ACTIVE.remove(player.m_20148_());
                continue;
            }

            if (s.phase == Phase.WAITING) {
                tickWaiting(level, player, s);
            } else {
                tickParalyzed(level, player, s);
            }
        }
    }

    /** Fires once when the player *enters* a bed — that's when the trap springs. */
    private static void tickSleepDetection(ServerLevel level, ServerPlayer player) {
        UUID id = player.m_20148_();
        boolean sleepingNow = player.m_5803_();

        if (!sleepingNow) {
            WAS_SLEEPING.remove(id);
            return;
        }

        // A player already in the set has been asleep since an earlier tick, so the roll happens
        // once per bed entry, not once per tick.
        boolean justFellAsleep = WAS_SLEEPING.add(id); // add() returns true if new
        // An encounter already pending or running is never re-rolled or replaced.
        if (!justFellAsleep || ACTIVE.containsKey(id)) return;

        // Don't trigger for players in creative or spectator mode.
        if (player.m_7500_() || player.m_5833_()) return;

        // Chance the bed drags the player to The Pillar.
        if (PillarDimensionEvents.rollOnSleep(level, player)) return;

        // Otherwise roll for the usual sleep paralysis encounter.
        if (level.m_213780_().m_188501_() < CHANCE) {
            State s = new State();
            // The bound is inclusive of both ends: 40 + nextInt(81) gives a delay from 40 to 120
            // ticks.
            s.ticksLeft = MIN_DELAY_TICKS + level.m_213780_().m_188503_(MAX_DELAY_TICKS - MIN_DELAY_TICKS + 1);
            ACTIVE.put(id, s);
        }
    }

    private static void tickWaiting(ServerLevel level, ServerPlayer player, State s) {
        if (!player.m_5803_()) { // they got out of bed — bail.
            ACTIVE.remove(player.m_20148_());
            return;
        }
        // Predecrement with <= 0 means paralysis starts on the tick the counter reaches zero; a
        // delay of 40 starts it on the 40th waiting tick.
        if (--s.ticksLeft <= 0) beginParalysis(level, player, s);
    }

    private static void beginParalysis(ServerLevel level, ServerPlayer player, State s) {
        // Wake them up; from here on they are pinned at this spot.
        player.m_6145_(false, false);
        s.phase = Phase.PARALYZED;
        s.ticksLeft = PARALYSIS_TICKS;
        // The anchor is taken after waking, so the pin holds the player at the post-wake position
        // rather than the bed.
        s.x = player.m_20185_(); s.y = player.m_20186_(); s.z = player.m_20189_();
        s.dimension = level.m_46472_();

        // Raised one block so the path and focus point sit roughly at body height instead of at
        // the feet.
        Vec3 frozen = new Vec3(s.x, s.y + 1.0, s.z);
        // Vertical look component is zeroed so the entity approaches level with the player;
        // looking straight up or down leaves a near-zero vector, which falls back to +Z before
        // normalising.
        Vec3 look = player.m_20154_().m_82542_(1, 0, 1);            // flat horizontal facing
        if (look.m_82556_() < 0.01) look = new Vec3(0, 0, 1);
        look = look.m_82541_();
        // With SPAWN_DIST 5 and END_DIST 1.3 the entity walks 3.7 blocks toward the player over
        // the same 140 ticks the paralysis lasts.
        Vec3 start = frozen.m_82549_(look.m_82490_(SPAWN_DIST));
        Vec3 end   = frozen.m_82549_(look.m_82490_(END_DIST));

        SleepParalysisEntity.spawn(level, start, end, frozen, PARALYSIS_TICKS);

        // Eerie low breathing to open the event.
        level.m_6263_(null, s.x, s.y, s.z, ModSounds.BREATHING.get(),
                SoundSource.HOSTILE, 1.0f, 0.6f);
    }

    private static void tickParalyzed(ServerLevel level, ServerPlayer player, State s) {
        // Hard-pin them in place — can't move.
        double dx = player.m_20185_() - s.x;
        double dy = player.m_20186_() - s.y;
        double dz = player.m_20189_() - s.z;
        // Only teleports when the player has actually drifted, avoiding a position packet every
        // tick while they stand still; velocity is still zeroed every tick.
        if (dx * dx + dy * dy + dz * dz > DRIFT_TOLERANCE_SQR) {
            player.f_8906_.m_9774_(s.x, s.y, s.z, player.m_146908_(), player.m_146909_());
        }
        player.m_20256_(Vec3.f_82478_);

        // Release effects run before the entry is removed, so isParalyzed stays true during them.
        if (--s.ticksLeft <= 0) {
            endParalysis(level, player);
            ACTIVE.remove(player.m_20148_());
        }
    }

    private static void endParalysis(ServerLevel level, ServerPlayer player) {
        // Brief blindness on release.
        player.m_7292_(new MobEffectInstance(MobEffects.f_19610_,
                RELEASE_BLINDNESS_TICKS, 0, false, false, false));

        // Demon scream.
        level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                ModSounds.KILL_SCREAM.get(), SoundSource.HOSTILE, 0.6f, 1.6f);

        // Granted only on a completed paralysis; cancelled encounters never reach here.
        AdvancementGrants.grant(player, "sleep_paralysis");
    }

    // --- block attacking and block interaction during the paralysis -----------

    @SubscribeEvent
    public static void onAttack(AttackEntityEvent event) {
        // Cancels attacks, block use and block breaking only while PARALYZED; during the waiting
        // phase these events pass through.
        if (event.getEntity() instanceof ServerPlayer player
                && isParalyzed(player.m_20148_())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onRightClickBlock(net.minecraftforge.event.entity.player.PlayerInteractEvent.RightClickBlock event) {
        if (event.getEntity() instanceof ServerPlayer player
                && isParalyzed(player.m_20148_())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onLeftClickBlock(net.minecraftforge.event.entity.player.PlayerInteractEvent.LeftClickBlock event) {
        if (event.getEntity() instanceof ServerPlayer player
                && isParalyzed(player.m_20148_())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Clears both maps so a rejoining player starts fresh and is not treated as already
        // asleep.
        UUID id = event.getEntity().m_20148_();
        ACTIVE.remove(id);
        WAS_SLEEPING.remove(id);
    }
}
