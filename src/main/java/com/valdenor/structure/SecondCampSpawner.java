package com.valdenor.structure;

import com.valdenor.ValdeNor;
import com.valdenor.advancement.AdvancementGrants;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Spawns the second campsite at a random distance from players once abandoned_camp is completed and enough in-game
 * days have passed, and grants second_camp to the player it was built for.
 */
@Mod.EventBusSubscriber(modid = "valdenor")
public final class SecondCampSpawner {

    /** Re-evaluate once per 2 seconds. */
    private static final int CHECK_INTERVAL_TICKS = 40;

    /** Cooldown range per player, used before the first attempt and after a successful build. */
    private static final int COOLDOWN_MIN_TICKS = 20 * 60 * 25;  //25mins
    private static final int COOLDOWN_MAX_TICKS = 20 * 60 * 40;  //40mins

    /** Retry cooldown if a spawn attempt fails (e.g. no flat spot found). Shorter so players don't wait long. */
    private static final int RETRY_TICKS = 20 * 20;  // 20 seconds

    private static final double SPAWN_MIN_DIST = 40;
    private static final double SPAWN_MAX_DIST = 90;

    private static final int MAX_HEIGHT_VARIANCE = 3;
    private static final int FOOTPRINT_RADIUS = 4;

    /** The second camp needs the player to be at least this many days in. */
    private static final int MIN_DAY = 5;

    private static final Map<UUID, Long> NEXT_ATTEMPT = new HashMap<>();

    private SecondCampSpawner() {}

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Schedules are in the stopped world's game time, so they must not carry into the next one.
        NEXT_ATTEMPT.clear();
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        // Only every 40th tick does any work, so the per-player checks below run at most once per
        // 2 seconds.
        if (event.getServer().m_129921_() % CHECK_INTERVAL_TICKS != 0) return;

        Set<UUID> online = new HashSet<>();
        for (ServerPlayer player : event.getServer().m_6846_().m_11314_()) {
            online.add(player.m_20148_());
            if (!player.m_6084_() || player.m_7500_() || player.m_5833_()) continue;
            if (!AdvancementGrants.hasCompleted(player, "abandoned_camp")) continue;
            if (!(player.m_9236_() instanceof ServerLevel level)) continue;
            if (level.m_46472_() != Level.f_46428_) continue; // Overworld only
            // Day number is 1-based, so a value of 96000 gives day 5, the first day that passes.
            if (level.m_46468_() / 24000L + 1L < MIN_DAY) continue;

            long now = level.m_46467_();
            Long due = NEXT_ATTEMPT.get(player.m_20148_());
            // A player seen for the first time is never built for at once; they wait a full 30000
            // to 47999 tick cooldown first.
            if (due == null) {
                scheduleFull(level, player, now); // first time we see them
                continue;
            }
            // A failed attempt sets due only 400 ticks ahead, so retries come quickly while
            // successes wait a full cooldown.
            if (now < due) continue;

            if (tryPlace(level, player)) {
                scheduleFull(level, player, now);
            } else {
                NEXT_ATTEMPT.put(player.m_20148_(), now + RETRY_TICKS);
            }
        }
        // Players who go offline lose their schedule, so on rejoining they start again with a full
        // cooldown rather than a pending retry.
        NEXT_ATTEMPT.keySet().retainAll(online);
    }

    private static void scheduleFull(ServerLevel level, ServerPlayer player, long now) {
        // Span is 48000 - 30000 = 18000 ticks, so the next attempt falls 25 to 40 minutes after
        // now.
        int span = COOLDOWN_MAX_TICKS - COOLDOWN_MIN_TICKS;
        NEXT_ATTEMPT.put(player.m_20148_(), now + COOLDOWN_MIN_TICKS + level.m_213780_().m_188503_(span));
    }

    private static boolean tryPlace(ServerLevel level, ServerPlayer player) {
        RandomSource rng = level.m_213780_();
        double angle = rng.m_188500_() * Math.PI * 2.0;
        // The distance is uniform between 40 and 90 blocks, and the angle is uniform around the
        // player.
        double dist = SPAWN_MIN_DIST + rng.m_188500_() * (SPAWN_MAX_DIST - SPAWN_MIN_DIST);

        int x = player.m_146903_() + (int) Math.round(Math.cos(angle) * dist);
        int z = player.m_146907_() + (int) Math.round(Math.sin(angle) * dist);
        // Only the centre column and four corners are tested; a fluid or a step of more than 3
        // blocks at any of them rejects the whole spot.
        if (!isFlatAndDry(level, x, z)) return false;

        int surfaceY = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        BlockPos origin = new BlockPos(x, surfaceY, z);

        ValdeNor.LOGGER.info("[Butler's Strike] Building the second campsite at {}, {}, {}", x, surfaceY, z);
        SecondCampBuilder.build(level, origin);
        // The grant follows the build, so a rejected spot never grants second_camp.
        AdvancementGrants.grant(player, "second_camp");
        return true;
    }

    /** Ground is free of fluids and reasonably level across the build footprint. */
    private static boolean isFlatAndDry(ServerLevel level, int centerX, int centerZ) {
        int r = FOOTPRINT_RADIUS;
        // The centre plus the four corners of a 9 by 9 square, with radius 4 giving offsets of -4
        // and +4.
        int[][] samples = {{0, 0}, {-r, -r}, {r, -r}, {-r, r}, {r, r}};
        int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;
        for (int[] offset : samples) {
            int x = centerX + offset[0];
            int z = centerZ + offset[1];
            int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            // Won't place on water, lava or other fluids
            if (!level.m_6425_(new BlockPos(x, y - 1, z)).m_76178_()) return false;
            min = Math.min(min, y);
            max = Math.max(max, y);
        }
        // For corner heights 64, 65, 67, 66 and 64 the spread is 3, which still passes.
        return max - min <= MAX_HEIGHT_VARIANCE;
    }
}
