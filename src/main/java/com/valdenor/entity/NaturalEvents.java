package com.valdenor.entity;

import com.valdenor.advancement.AdvancementGrants;
import com.valdenor.config.ModSettings;
import com.valdenor.eventmaker.TimelineTriggers;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "valdenor")
public final class NaturalEvents {

    /**
     * The whole handler runs only once every 100 server ticks, so each player's cooldown is
     * checked at that granularity.
     */
    private static final int CHECK_INTERVAL = 100;
    /**
     * 30 * 20 = 600 ticks is used as both bounds after a failed attempt, so the retry lands
     * exactly 600 ticks later.
     */
    private static final int RETRY_TICKS = 30 * 20;
    private static final int BLOODMOON_COOLDOWN_MIN = 45 * 20;
    private static final int BLOODMOON_COOLDOWN_MAX = 100 * 20;
    private static final int SEA_LEVEL = 62;

    /**
     * This holds the next allowed event time per player, in overworld game-time ticks. Entries are
     * removed once the player goes offline.
     */
    private static final Map<UUID, Long> NEXT_EVENT = new HashMap<>();

    private NaturalEvents() {}

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Cooldowns are in the stopped world's game time, so they must not carry into the next one.
        NEXT_EVENT.clear();
    }

    // Dangerous events start on the configured FIRST_DANGEROUS_DAY with a small
    // chance that grows each day until RAMP_ENDS_DAY. One is allowed per day,
    // two from TWO_A_DAY_FROM on.
    private static final int RAMP_ENDS_DAY = 5;  // day number where the ramp stops growing
    private static final float DANGER_PER_DAY = 0.07f; // chance added per ramp day
    private static final int TWO_A_DAY_FROM = 6; // day number from which two dangerous events a day are allowed

    /**
     * The day tracking and dangerous-event counter are shared by all players, so the daily
     * allowance is server-wide, not per player.
     */
    private static long trackedDay = -1L;
    private static int dangerousToday;

    private static final int COLOSSUS_DAY = 5; // day number on which the colossus may appear naturally

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (event.getServer().m_129921_() % CHECK_INTERVAL != 0) return;

        if (!ModSettings.NATURAL_EVENTS_ENABLED.get()) return;

        ServerLevel overworld = event.getServer().m_129783_();
        long now = overworld.m_46467_();
        // Day is read from overworld day time, so the daily allowance resets when that time
        // crosses a 24000-tick boundary, even if it is set with a command.
        long day = overworld.m_46468_() / 24000L;
        if (day != trackedDay) {
            trackedDay = day;
            dangerousToday = 0;
        }
        Set<UUID> online = new HashSet<>();

        for (ServerPlayer player : event.getServer().m_6846_().m_11314_()) {
            online.add(player.m_20148_());
            if (!player.m_6084_() || player.m_7500_() || player.m_5833_()) continue;
            // Events play in the level the player stands in.
            if (!(player.m_9236_() instanceof ServerLevel level)) continue;

            // Reaching the second day earns the first-night advancement.
            if (day >= 1) AdvancementGrants.grant(player, "first_night");

            boolean bloodMoon = BloodMoonEvents.isActive(level);
            // During a blood moon the fixed 45 to 100 second window replaces the configured
            // minute-based cooldown.
            int lo = bloodMoon ? BLOODMOON_COOLDOWN_MIN : cooldownMinTicks();
            int hi = bloodMoon ? BLOODMOON_COOLDOWN_MAX : cooldownMaxTicks();

            Long next = NEXT_EVENT.get(player.m_20148_());
            // A player seen for the first time only gets a time scheduled. Nothing fires on that
            // check.
            if (next == null) {
                schedule(level, player, now, lo, hi);
                continue;
            }
            if (now < next) continue;

            // If an event fires, the normal cooldown follows. If nothing fires, the next try comes
            // after RETRY_TICKS.
            if (tryEventFor(level, player, mayBeDangerous(level, day))) {
                schedule(level, player, now, lo, hi);
            } else {
                schedule(level, player, now, RETRY_TICKS, RETRY_TICKS);
            }
        }
        // Drop cooldowns for players who left, so the map stays bounded
        NEXT_EVENT.keySet().retainAll(online);
    }

    private static void schedule(ServerLevel level, ServerPlayer player, long now, int lo, int hi) {
        // nextInt needs a positive bound, so spread is at least 1. If hi is not above lo, the
        // delay is always exactly lo.
        int spread = Math.max(1, hi - lo);
        NEXT_EVENT.put(player.m_20148_(), now + lo + level.m_213780_().m_188503_(spread));
    }

    /**
     * Whether the next event may be a dangerous one: always during a blood moon,
     * otherwise limited per day and rolled with a chance that ramps from the
     * first dangerous day.
     */
    private static boolean mayBeDangerous(ServerLevel level, long day) {
        // A blood moon skips the daily cap too, so it can exceed the allowance, while spentDanger
        // still counts each dangerous event.
        if (BloodMoonEvents.isActive(level)) return true;

        // Convert the zero-based day index to a one-based day number (index 0 is day 1).
        int days = (int) day + 1;
        // One dangerous event a day, two from TWO_A_DAY_FROM on.
        int cap = days >= TWO_A_DAY_FROM ? 2 : 1;
        if (dangerousToday >= cap) return false;

        // No danger before the configured first dangerous day.
        int gate = ModSettings.FIRST_DANGEROUS_DAY.get();
        if (days < gate) return false;
        // Worked example: with gate 3 on day 4, ramped = min(4, 5) - 2 = 2, so the chance is 0.07
        // * 2 = 0.14. From day 5 on it stays at 3 * 0.07 = 0.21. A gate after the ramp's end
        // starts at one step (0.07) instead of never.
        int ramped = Math.max(1, Math.min(days, RAMP_ENDS_DAY) - (gate - 1));
        return level.m_213780_().m_188501_() < DANGER_PER_DAY * ramped;
    }

    private static int cooldownMinTicks() {
        // Convert minutes to ticks at 20 ticks per second. For example, 5 minutes gives 6000
        // ticks.
        return ModSettings.EVENT_COOLDOWN_MIN_MINUTES.get() * 60 * 20;
    }

    private static int cooldownMaxTicks() {
        return ModSettings.EVENT_COOLDOWN_MAX_MINUTES.get() * 60 * 20;
    }

    /**
     * Tries one natural event for {@code player}, dangerous ones first when
     * allowed; returns whether an event actually fired.
     */
    private static boolean tryEventFor(ServerLevel level, ServerPlayer player, boolean dangerous) {
        // The player counts as indoors when this check on their block position returns false.
        boolean indoors = !level.m_45527_(player.m_20183_());
        // Indoors below sea level counts as underground.
        boolean underground = indoors && player.m_20186_() < SEA_LEVEL;
        boolean night = isNight(level);
        RandomSource r = level.m_213780_();
        int days = (int) (level.m_46468_() / 24000L) + 1;

        // A colossus on day 5 is tried before anything else and does not count against the
        // dangerous allowance.
        if (days == COLOSSUS_DAY && !indoors && ColossusEvents.tryNatural(level, player)) return true;

        // The order of the checks sets priority: the first one that succeeds wins. Each roll also
        // draws from the level random, so reordering changes later odds.
        if (dangerous) {
            // Each dangerous event that fires counts against today's allowance.
            if (indoors && !underground && night && r.m_188501_() < 0.35f && BedHideEvents.start(player)) return spentDanger();
            if (indoors && !underground && night && r.m_188501_() < 0.5f && HideEvents.start(player)) return spentDanger();
            if (!indoors && night && r.m_188501_() < 0.4f && HuntEvents.start(player)) return spentDanger();
            if (r.m_188501_() < 0.4f && StalkerEntity.spawnFrozen(level, player)) return spentDanger();
            if (night && r.m_188501_() < 0.35f && StalkerEntity.spawnBlackout(level, player)) return spentDanger();
            if (night && r.m_188501_() < 0.55f && ButlerEntity.spawnLookout(level, player)) return spentDanger();
            if (!indoors && night && r.m_188501_() < 0.3f && SwarmEvents.start(level, player)) return spentDanger();
            if (night && r.m_188501_() < 0.3f && LocustEvents.start(level, player)) return spentDanger();
            if (night && r.m_188501_() < 0.28f && VerityEvents.start(level, player)) return spentDanger();
            if (night && r.m_188501_() < 0.1f && VerityEntity.spawnAmbush(level, player) != null) return spentDanger();
            if (indoors && !underground && r.m_188501_() < 0.3f && DoorwayEntity.spawnAt(level, player) != null) return spentDanger();
            if (indoors && !underground && night && r.m_188501_() < 0.15f && BreakInEvents.start(player)) return spentDanger();
            if (!indoors && night && r.m_188501_() < 0.12f && DaisyEvents.start(level, player)) return spentDanger();
            if (!indoors && night && r.m_188501_() < 0.15f && ShortyEvents.start(level, player)) return spentDanger();
            if (!indoors && night && r.m_188501_() < 0.12f && BoiledOneEvents.start(level, player)) return spentDanger();
            if (!indoors && night && r.m_188501_() < 0.14f && UnknownEntity.spawnHunt(level, player) != null) return spentDanger();
            if (!indoors && r.m_188501_() < 0.16f && ScarecrowEntity.spawnHunt(level, player) != null) return spentDanger();
            if (!indoors && r.m_188501_() < 0.22f && DrownedEntity.spawnFromWater(level, player) != null) return spentDanger();
            if (!indoors && night && r.m_188501_() < 0.14f && MarionetteEntity.spawnHunt(level, player) != null) return spentDanger();
            if (!indoors && night && r.m_188501_() < 0.14f && WeeperEntity.spawnHunt(level, player) != null) return spentDanger();
            // The last two dangerous options have no roll, so an allowed dangerous try often ends
            // in one of them.
            if (!indoors && StalkerEntity.spawnCrowd(level, player)) return spentDanger();
            if (StalkerEntity.spawnApproach(level, player)) return spentDanger();
        }

        // Harmless sightings and ambient events.
        if (r.m_188501_() < 0.1f && StalkerEntity.spawnGlimpse(level, player)) return true;
        double eyeDist = 12 + r.m_188500_() * 6;
        if (r.m_188501_() < 0.12f && VerityEntity.spawnGlimpse(level, player, eyeDist) != null) return true;
        if (r.m_188501_() < 0.08f && VerityEntity.spawnCornerGlimpse(level, player, eyeDist) != null) return true;
        if (!indoors && r.m_188501_() < 0.08f && UnknownEntity.spawnPeek(level, player) != null) return true;
        if (!indoors && r.m_188501_() < 0.1f && ScarecrowEntity.spawnSighting(level, player) != null) return true;
        if (!indoors && night && r.m_188501_() < 0.08f && MarionetteEntity.spawnSighting(level, player) != null) return true;
        if (TimelineTriggers.tryNatural(level, player)) return true;
        if (!indoors && r.m_188501_() < 0.1f && VerityEntity.spawnWatch(level, player, 25, 6, 0) != null) return true;
        if (r.m_188501_() < 0.08f && VerityEntity.spawnWatch(level, player, 11, 5, 100) != null) return true;
        if (!indoors && r.m_188501_() < 0.1f && VerityEntity.spawnTrail(level, player, 16) != null) return true;
        // Underground players get only the sightings above. Nothing else below is tried.
        if (underground) return false;
        if (indoors) {
            if (r.m_188501_() < 0.25f && HouseWalkerEntity.spawn(level, player) != null) return true;
            if (r.m_188501_() < 0.35f && StalkerEntity.startWindowEvent(level, player)) return true; 
            if (r.m_188501_() < 0.18f && WindowPeekEntity.spawnAt(level, player) != null) return true;
            if (r.m_188501_() < 0.1f && DoorPeekerEvents.start(level, player)) return true;
            // Knocking has no roll, so indoors the doors usually fire before spawnPassing is
            // reached.
            if (KnockingEvents.start(level, player)) return true;
            if (DoorOpeningEvents.start(level, player)) return true;
            return StalkerEntity.spawnPassing(level, player);
        }
        if (night) {
            if (r.m_188501_() < 0.12f && VigilEvents.tryAt(level, player)) return true;
            if (StalkerEntity.startWatchEvent(level, player)) return true;
            return StalkerEntity.spawnPassing(level, player);
        }
        // Outdoors by day: only the occasional watcher.
        return r.m_188501_() < 0.5f && StalkerEntity.startWatchEvent(level, player);
    }

    /**
     * Counts a fired dangerous event against today's allowance; always returns true.
     */
    private static boolean spentDanger() {
        dangerousToday++;
        return true;
    }

    /** Minecraft night: dusk through dawn. */
    private static boolean isNight(ServerLevel level) {
        long t = level.m_46468_() % 24000L;
        // Both ends are inclusive. For example, t = 13000 and t = 23000 both count as night.
        return t >= 13000L && t <= 23000L;
    }
}
