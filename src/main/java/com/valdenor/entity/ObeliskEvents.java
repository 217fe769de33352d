package com.valdenor.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Natural Obelisk spawning: on a slow cadence, each player who is not in creative or spectator, at night and
 * under open sky, has a one-in-{@code ODDS} chance of an Obelisk being placed 20–32 blocks away (never closer
 * than {@code MIN_SAFE_DIST}) at a spot the player can see. At most one spawns per check, server-wide.
 */
@Mod.EventBusSubscriber(modid = "valdenor")
public final class ObeliskEvents {

    private static final int CHECK_INTERVAL_TICKS = 20 * 30;
    /** One in N chance per eligible player per check, while it is nighttime. */
    private static final int ODDS = 40;
    private static final double SPAWN_MIN_DIST = 20.0;
    private static final double SPAWN_MAX_DIST = 32.0;
    /** Never place it closer than this to the player. */
    private static final double MIN_SAFE_DIST = 16.0;
    private static final int PLACEMENT_ATTEMPTS = 24;
    private static final int REQUIRED_CLEARANCE = 5;
    private static final int MAX_HEIGHT_DELTA = 12;

    private static int tickCounter;

    private ObeliskEvents() {}

    /**
     * Explicit trigger: attempt a spawn around {@code player} right now (forced, so the search stays in front
     * of the player and a spot out of sight is still accepted). Returns whether an Obelisk ended up spawned.
     */
    public static boolean start(ServerLevel level, ServerPlayer player) {
        return trySpawn(level, player, true);
    }

    private static boolean trySpawn(ServerLevel level, ServerPlayer player, boolean forced) {
        if (!ObeliskEntity.canSpawnSingleton(player.m_20148_())) return false;

        // Angles are taken around the player's facing: forced spawns stay within a narrow cone in front,
        // natural ones may land anywhere on the circle.
        Vec3 look = player.m_20252_(1.0F).m_82542_(1.0, 0.0, 1.0);
        // A look nearly straight up or down flattens to almost nothing, so +Z is used instead of
        // normalising a near-zero vector.
        if (look.m_82556_() < 1.0E-2) look = new Vec3(0.0, 0.0, 1.0);
        look = look.m_82541_();
        double baseAngle = Math.atan2(look.f_82481_, look.f_82479_);

        BlockPos best = null;
        boolean bestVisible = false;
        for (int attempt = 0; attempt < PLACEMENT_ATTEMPTS; attempt++) {
            // Forced spreads total 0.9 radians, about plus or minus 26 degrees around the look
            // direction; natural ones use the full circle.
            double spread = forced ? 0.9 : Math.PI * 2.0;
            double angle = baseAngle + (level.m_213780_().m_188500_() - 0.5) * spread;
            double dist = SPAWN_MIN_DIST + level.m_213780_().m_188500_() * (SPAWN_MAX_DIST - SPAWN_MIN_DIST);
            double x = player.m_20185_() + Math.cos(angle) * dist;
            double z = player.m_20189_() + Math.sin(angle) * dist;

            BlockPos ground = groundAt(level, x, z);
            if (ground == null) continue;
            // Spots more than 12 blocks above or below the player's block are rejected.
            if (Math.abs(ground.m_123342_() - player.m_20183_().m_123342_()) > MAX_HEIGHT_DELTA) continue;
            // Distance is rechecked from the block centre, since flooring coordinates can move the
            // spot; under 16 blocks is rejected.
            double actualDist = Math.hypot(ground.m_123341_() + 0.5 - player.m_20185_(),
                    ground.m_123343_() + 0.5 - player.m_20189_());
            if (actualDist < MIN_SAFE_DIST) continue;

            if (hasSightLine(level, player, ground)) {
                best = ground;
                bestVisible = true;
                break;
            }
            // Fallback if nothing visible turns up: the first placeable spot seen.
            if (best == null) best = ground;
        }
        // Non-forced: only stand it up where the player can already see it.
        if (best == null || (!bestVisible && !forced)) return false;

        ObeliskEntity.spawnWatching(level, best.m_123341_() + 0.5, best.m_123342_(), best.m_123343_() + 0.5, player);
        return true;
    }

    /** Standing spot at the surface or up to five blocks below it: a solid, dry floor with a clear column above. */
    private static BlockPos groundAt(ServerLevel level, double x, double z) {
        int bx = (int) Math.floor(x);
        int bz = (int) Math.floor(z);
        int topY = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, bx, bz);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos(bx, topY, bz);
        // Checks the surface and five levels below, stopping two above the build floor so below()
        // stays in the world.
        for (int depth = 0; depth < 6; depth++) {
            BlockPos feet = cursor.m_7949_();
            BlockPos below = feet.m_7495_();
            BlockState belowState = level.m_8055_(below);
            // Water or any fluid below disqualifies the floor even when its collision shape is
            // solid.
            boolean solidFloor = !belowState.m_60812_(level, below).m_83281_()
                    && belowState.m_60819_().m_76178_();
            if (solidFloor && columnClear(level, feet)) return feet;
            cursor.m_122184_(0, -1, 0);
            if (cursor.m_123342_() < level.m_141937_() + 2) break;
        }
        return null;
    }

    private static boolean columnClear(ServerLevel level, BlockPos feet) {
        for (int i = 0; i < REQUIRED_CLEARANCE; i++) {
            BlockPos pos = feet.m_6630_(i);
            BlockState state = level.m_8055_(pos);
            if (!state.m_60812_(level, pos).m_83281_() || !state.m_60819_().m_76178_()) return false;
        }
        return true;
    }

    /** Player eye level to a point five blocks above the spot: true if the world itself doesn't occlude it. */
    private static boolean hasSightLine(ServerLevel level, ServerPlayer player, BlockPos ground) {
        Vec3 from = player.m_146892_();
        Vec3 to = new Vec3(
                ground.m_123341_() + 0.5, ground.m_123342_() + 5.0, ground.m_123343_() + 0.5);
        return level.m_45547_(new ClipContext(
                from, to,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                player)).m_6662_() == HitResult.Type.MISS;
    }

    private static boolean eligibleForNatural(ServerLevel level, ServerPlayer player) {
        // Only survival players, at night, standing under open sky.
        if (player.m_7500_() || player.m_5833_()) return false;
        if (!level.m_46462_()) return false;
        return level.m_45527_(player.m_20183_());
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        // Checks run once per 600 ticks, shared by all players; the counter is static across the
        // server.
        if (++tickCounter < CHECK_INTERVAL_TICKS) return;
        tickCounter = 0;

        for (ServerPlayer player : event.getServer().m_6846_().m_11314_()) {
            if (!(player.m_9236_() instanceof ServerLevel level)) continue;
            if (!eligibleForNatural(level, player)) continue;
            // Each eligible player rolls independently with odds of 1 in 40, and iteration stops
            // at the first successful spawn.
            if (level.m_213780_().m_188503_(ODDS) != 0) continue;
            if (trySpawn(level, player, false)) return; // one spawn per check, server-wide
        }
    }
}
