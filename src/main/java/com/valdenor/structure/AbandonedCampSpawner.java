/*
 * Drives camp spawning from the server tick: every 40th tick it walks the online players and, for
 * each eligible one in the overworld, keeps a due time in NEXT_ATTEMPT measured in that level's
 * m_46467_ game time. When a player is due, tryPlace picks one random spot and tests it with
 * isFlatAndDry; only if the spot passes does it build the camp and grant the advancement.
 * NEXT_ATTEMPT is the only shared state: each pass prunes it to online players, and server stop
 * empties it.
 */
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
 * Periodically builds an abandoned camp some distance from each eligible player in the
 * overworld, starting from {@link #MIN_DAY}. After a camp is placed the player gets a long
 * randomized cooldown; if no flat, dry spot is found the attempt is retried shortly after.
 */
@Mod.EventBusSubscriber(modid = "valdenor")
public final class AbandonedCampSpawner {

    /**
     * Due times are only checked at this spacing, so an attempt can fire up to 39 ticks late.
     */
    private static final int CHECK_INTERVAL_TICKS = 40;
    private static final int MIN_DAY = 2;
    private static final int COOLDOWN_MIN_TICKS = 30_000;
    private static final int COOLDOWN_MAX_TICKS = 48_000;
    private static final int RETRY_TICKS = 400;
    private static final double SPAWN_MIN_DIST = 40.0;
    private static final double SPAWN_MAX_DIST = 90.0;
    private static final int MAX_HEIGHT_VARIANCE = 3;

    private static final Map<UUID, Long> NEXT_ATTEMPT = new HashMap<>();

    private AbandonedCampSpawner() {
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Schedules are in the stopped world's game time, so they must not carry into the next one.
        NEXT_ATTEMPT.clear();
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Example: a tick count of 80 runs the pass and 81 returns at once; the START phase is
        // skipped so each tick is handled only once.
        if (event.phase != TickEvent.Phase.END || event.getServer().m_129921_() % CHECK_INTERVAL_TICKS != 0) return;

        Set<UUID> online = new HashSet<>();
        for (ServerPlayer player : event.getServer().m_6846_().m_11314_()) {
            online.add(player.m_20148_());
            // The day number is the m_46468_ value divided by 24_000, plus one. A value of 23_999
            // gives day 1 and is skipped; 24_000 gives day 2 and passes MIN_DAY.
            if (player.m_6084_() && !player.m_7500_() && !player.m_5833_()
                    && player.m_9236_() instanceof ServerLevel level
                    && level.m_46472_() == Level.f_46428_ && level.m_46468_() / 24_000L + 1 >= MIN_DAY) {
                long now = level.m_46467_();
                Long due = NEXT_ATTEMPT.get(player.m_20148_());
                // A player seen for the first time gets a full cooldown instead of an immediate
                // attempt, so no camp appears until at least 30,000 ticks after they first become
                // eligible.
                if (due == null) {
                    scheduleFull(level, player, now);
                    continue;
                }
                if (now < due) continue;
                if (tryPlace(level, player)) {
                    scheduleFull(level, player, now);
                } else {
                    // A failed site check only delays the next try by 400 ticks, so the player
                    // keeps rolling new random spots until one passes.
                    NEXT_ATTEMPT.put(player.m_20148_(), now + RETRY_TICKS);
                }
            }
        }
        // Entries for players who logged out are dropped, so a rejoining player starts over with a
        // fresh full cooldown. Players who are online but ineligible keep their entries.
        NEXT_ATTEMPT.keySet().retainAll(online);
    }

    private static void scheduleFull(ServerLevel level, ServerPlayer player, long now) {
        // span is 48,000 - 30,000 = 18,000, the bound of the random draw added on top of the
        // 30,000 minimum.
        int span = COOLDOWN_MAX_TICKS - COOLDOWN_MIN_TICKS;
        NEXT_ATTEMPT.put(player.m_20148_(), now + COOLDOWN_MIN_TICKS + level.m_213780_().m_188503_(span));
    }

    private static boolean tryPlace(ServerLevel level, ServerPlayer player) {
        RandomSource rng = level.m_213780_();
        double angle = rng.m_188500_() * Math.PI * 2.0;
        // Example: a distance draw of 0.5 gives 40 + 0.5 * 50 = 65 blocks, and an angle of 0 puts
        // the site at the player's x + 65 with z unchanged.
        double dist = SPAWN_MIN_DIST + rng.m_188500_() * (SPAWN_MAX_DIST - SPAWN_MIN_DIST);
        int x = player.m_146903_() + (int) Math.round(Math.cos(angle) * dist);
        int z = player.m_146907_() + (int) Math.round(Math.sin(angle) * dist);

        if (!isFlatAndDry(level, x, z)) return false;

        int surfaceY = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        BlockPos origin = new BlockPos(x, surfaceY, z);
        ValdeNor.LOGGER.info("[Butler's Strike] Building an abandoned camp at {}, {}, {}", x, surfaceY, z);
        AbandonedCampBuilder.build(level, origin);
        AdvancementGrants.grant(player, "abandoned_camp");
        return true;
    }

    private static boolean isFlatAndDry(ServerLevel level, int centerX, int centerZ) {
        int r = AbandonedCampBuilder.RADIUS;
        // Only the centre and the four corners RADIUS (5) blocks out are examined, not the columns
        // between them.
        int[][] samples = {{0, 0}, {-r, -r}, {r, -r}, {-r, r}, {r, r}};
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;
        for (int[] o : samples) {
            int x = centerX + o[0];
            int z = centerZ + o[1];
            int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            if (!level.m_6425_(new BlockPos(x, y - 1, z)).m_76178_()) return false;
            min = Math.min(min, y);
            max = Math.max(max, y);
        }
        // Example: sample heights 64, 65, 67, 64 and 66 give 67 - 64 = 3 and pass; a 68 anywhere
        // makes the spread 4 and fails.
        return max - min <= MAX_HEIGHT_VARIANCE;
    }
}
