package com.valdenor.entity;

import com.valdenor.sound.ModSounds;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The Boiled One's one-time event per world: a TV builds itself near the player, shows a face
 * when they come close, screams, and then the Boiled One is released behind it.
 */
@Mod.EventBusSubscriber(modid = "valdenor")
public final class BoiledOneEvents {

    /** Where the TV may appear, measured from the player. */
    private static final double SPAWN_MIN_DIST = 16.0;
    /**
     * The site search tries 16, 21 and 26 blocks out at each bearing, stepping by 5.
     */
    private static final double SPAWN_MAX_DIST = 26.0;
    /** When the player comes within this, the trumpet sounds. */
    private static final double TRIGGER_DIST = 9.0;
    /** Ticks of the still face before the scream. */
    private static final int FACE_TICKS = 5 * 20;
    /** The scream runs this long before the monster is released. */
    private static final int SCREAM_TICKS = 20 * 20;
    /** How long an untriggered, orphaned or finished run lingers before it is torn down. */
    private static final int TIMEOUT_TICKS = 10 * 60 * 20;

    /**
     * A fixed height for the marker, near the bottom of the overworld and below the spawn column.
     */
    private static final int BUILT_MARKER_Y = -63;

    /** A marker block below this world's spawn records that the event has already run. */
    private static boolean alreadyHappened(ServerLevel overworld) {
        // Checked in the overworld whichever dimension the player is in, so the event runs at most
        // once per world.
        return overworld.m_8055_(markerPos(overworld)).m_60713_(Blocks.f_50729_);
    }

    private static void markDone(ServerLevel overworld) {
        // Flag 3 updates neighbours and sends the change to clients.
        overworld.m_7731_(markerPos(overworld), Blocks.f_50729_.m_49966_(), 3);
    }

    private static BlockPos markerPos(ServerLevel overworld) {
        BlockPos spawn = overworld.m_220360_();
        return new BlockPos(spawn.m_123341_(), BUILT_MARKER_Y, spawn.m_123343_());
    }

    private enum Phase { WAITING, FACE, SCREAM, DONE }

    private static final class Run {
        BlockPos origin;
        Direction facing;
        UUID screenId;
        UUID monsterId;
        Phase phase = Phase.WAITING;
        int phaseTicks;
        int ticksLeft = TIMEOUT_TICKS;
    }

    /**
     * Keyed by player UUID and held only in memory; runs do not survive a server restart, but the
     * world marker does.
     */
    private static final Map<UUID, Run> ACTIVE = new HashMap<>();

    private BoiledOneEvents() {}

    // ── Start ─────────────────────────────────────────────────────────────────

    /**
     * Builds the TV somewhere nearby. Replaces any run already out for this player, and does
     * nothing if this world's one-time event has already happened. Returns whether a TV went in.
     */
    public static boolean start(ServerLevel level, ServerPlayer player) {
        ServerLevel overworld = level.m_7654_().m_129783_();
        if (alreadyHappened(overworld)) {
            return false;
        }
        // Replace any run already out for this player.
        Run existing = ACTIVE.remove(player.m_20148_());
        if (existing != null) {
            tearDown(level, existing);
        }

        // Pick a site: random bearing, a distance band, and ground that can hold the build.
        BlockPos origin = null;
        Direction facing = null;
        double startAngle = level.m_213780_().m_188500_() * Math.PI * 2.0;
        outer:
        for (int step = 0; step < 12; step++) {
            // Twelve steps of 30 degrees cover the full circle from a random start bearing.
            double angle = startAngle + step * (Math.PI / 6.0);
            double dist = SPAWN_MIN_DIST;
            while (dist <= SPAWN_MAX_DIST) {
                double x = player.m_20185_() + Math.cos(angle) * dist;
                double z = player.m_20189_() + Math.sin(angle) * dist;
                int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                        (int) Math.floor(x), (int) Math.floor(z));
                BlockPos candidate = new BlockPos((int) Math.floor(x), y, (int) Math.floor(z));
                // The nearest cardinal direction toward the player, so the screen faces them.
                Direction face = Direction.m_122366_(player.m_20185_() - x, 0.0, player.m_20189_() - z);
                if (siteIsClear(level, candidate, face)) {
                    origin = candidate;
                    facing = face;
                    break outer;
                }
                dist += 5.0;
            }
        }
        if (origin == null) {
            return false;
        }

        // The world is marked once a site is found.
        markDone(overworld);
        buildTv(level, origin, facing);

        Run run = new Run();
        run.origin = origin;
        run.facing = facing;
        // Move the screen just in front of the block face.
        BlockPos screenBlock = origin.m_6630_(1);
        // 0.55 puts the screen just past the block edge (0.5), so it is not hidden inside the
        // block.
        double sx = screenBlock.m_123341_() + 0.5 + facing.m_122429_() * 0.55;
        double sz = screenBlock.m_123343_() + 0.5 + facing.m_122431_() * 0.55;
        BoiledTvEntity screen = BoiledTvEntity.spawnAt(level, sx, screenBlock.m_123342_() + 0.03,
                sz, facing.m_122435_());
        run.screenId = screen.m_20148_();
        ACTIVE.put(player.m_20148_(), run);

        // A sound so the build reads as placed.
        level.m_6263_(null, origin.m_123341_(), origin.m_123342_(), origin.m_123343_(),
                SoundEvents.f_11737_, SoundSource.HOSTILE, 1.2F, 0.5F);
        return true;
    }

    private static boolean siteIsClear(ServerLevel level, BlockPos origin, Direction facing) {
        Direction right = facing.m_122427_();
        for (int across = -1; across <= 1; across++) {
            for (int depth = 0; depth < 2; depth++) {
                // Checks the same 3-wide, 2-deep footprint that buildTv fills.
                BlockPos foot = origin.m_5484_(right, across).m_5484_(facing.m_122424_(), depth);
                if (level.m_8055_(foot.m_7495_())
                        .m_60812_(level, foot.m_7495_()).m_83281_()) {
                    return false; // no ground
                }
                for (int up = 0; up < 3; up++) {
                    BlockPos p = foot.m_6630_(up);
                    BlockState st = level.m_8055_(p);
                    // Air, or a replaceable block without fluid; water blocks the site.
                    boolean replaceable = st.m_60795_()
                            || (st.m_247087_() && st.m_60819_().m_76178_());
                    if (!replaceable) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /** Builds the 3 wide, 3 high, 2 deep TV facing the player, with a screen block in the
     *  middle of the front face. */
    private static void buildTv(ServerLevel level, BlockPos origin, Direction facing) {
        Direction right = facing.m_122427_();
        for (int up = 0; up < 3; up++) {
            for (int across = -1; across <= 1; across++) {
                for (int depth = 0; depth < 2; depth++) {
                    BlockPos p = origin.m_6630_(up).m_5484_(right, across)
                            .m_5484_(facing.m_122424_(), depth);
                    // Only the centre of the front face, at middle height, becomes the screen
                    // block.
                    boolean screen = depth == 0 && up == 1 && across == 0;
                    level.m_7731_(p,
                            screen ? Blocks.f_50386_.m_49966_()
                                    : Blocks.f_50505_.m_49966_(),
                            3);
                }
            }
        }
    }

    private static void clearTv(ServerLevel level, BlockPos origin, Direction facing) {
        Direction right = facing.m_122427_();
        for (int up = 0; up < 3; up++) {
            for (int across = -1; across <= 1; across++) {
                for (int depth = 0; depth < 2; depth++) {
                    BlockPos p = origin.m_6630_(up).m_5484_(right, across)
                            .m_5484_(facing.m_122424_(), depth);
                    // Only the two build block types are removed, so anything else placed in the
                    // footprint since is kept.
                    if (level.m_8055_(p).m_60713_(Blocks.f_50505_)
                            || level.m_8055_(p).m_60713_(Blocks.f_50386_)) {
                        level.m_7731_(p, Blocks.f_50016_.m_49966_(), 3);
                    }
                }
            }
        }
    }

    private static void tearDown(ServerLevel level, Run run) {
        clearTv(level, run.origin, run.facing);
        if (run.screenId != null) {
            Entity e = level.m_8791_(run.screenId);
            if (e != null) {
                e.m_146870_();
            }
        }
    }

    // ── Proximity + scream + release ──────────────────────────────────────────

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs once per server tick, at the end phase.
        if (event.phase != TickEvent.Phase.END || ACTIVE.isEmpty()) {
            return;
        }
        Iterator<Map.Entry<UUID, Run>> it = ACTIVE.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Run> entry = it.next();
            Run run = entry.getValue();

            // Use the player's level; with the player offline, fall back to the overworld.
            ServerPlayer player = event.getServer().m_6846_().m_11259_(entry.getKey());
            // Offline players' runs are assumed to be in the overworld, which is wrong if the TV
            // was built in another dimension; the screen lookup below then fails and the run is
            // dropped without a teardown.
            ServerLevel level = (player != null && player.m_9236_() instanceof ServerLevel sl)
                    ? sl : event.getServer().m_129880_(Level.f_46428_);
            if (level == null) {
                it.remove();
                continue;
            }
            // A screen that is unloaded or killed ends the run at once, leaving the TV blocks
            // standing.
            if (!(level.m_8791_(run.screenId) instanceof BoiledTvEntity screen)) {
                it.remove();
                continue;
            }

            // Sequence spent: tear the TV down once the timeout runs out.
            if (run.phase == Phase.DONE) {
                // The timeout restarts at TIMEOUT_TICKS when the scream ends, giving ten more
                // minutes before teardown.
                if (--run.ticksLeft <= 0) {
                    tearDown(level, run);
                    it.remove();
                }
                continue;
            }

            // No player to drive the sequence (logged out): wind the run down so a TV
            // cannot linger forever.
            if (player == null) {
                // Ticks the same counter as WAITING, so time spent offline uses up the remaining
                // timeout.
                if (--run.ticksLeft <= 0) {
                    tearDown(level, run);
                    it.remove();
                }
                continue;
            }

            // Frozen while the player is offline, so FACE and SCREAM pause rather than finish.
            run.phaseTicks++;

            switch (run.phase) {
                case WAITING -> {
                    double d2 = player.m_20275_(run.origin.m_123341_() + 0.5,
                            run.origin.m_123342_() + 1.0, run.origin.m_123343_() + 0.5);
                    // Compared squared: 9 blocks is 81.
                    if (d2 <= TRIGGER_DIST * TRIGGER_DIST) {
                        run.phase = Phase.FACE;
                        run.phaseTicks = 0;
                        screen.setMode(BoiledTvEntity.Mode.FACE);
                        level.m_6263_(null, run.origin.m_123341_(), run.origin.m_123342_(),
                                run.origin.m_123343_(), ModSounds.BOILED_TRUMPET.get(),
                                SoundSource.HOSTILE, 1.4F, 1.0F);
                    } else if (--run.ticksLeft <= 0) {
                        tearDown(level, run);
                        it.remove();
                    }
                }
                case FACE -> {
                    if (run.phaseTicks >= FACE_TICKS) {
                        run.phase = Phase.SCREAM;
                        run.phaseTicks = 0;
                        screen.setMode(BoiledTvEntity.Mode.SCREAM);
                        // Loud, so it carries far.
                        level.m_6263_(null, run.origin.m_123341_(), run.origin.m_123342_() + 1.0,
                                run.origin.m_123343_(), ModSounds.BOILED_LIGHTS.get(),
                                SoundSource.HOSTILE, 3.0F, 1.0F);
                    }
                }
                case SCREAM -> {
                    if (run.phaseTicks >= SCREAM_TICKS) {
                        // The screen goes idle and the monster is released.
                        run.phase = Phase.DONE;
                        run.phaseTicks = 0;
                        run.ticksLeft = TIMEOUT_TICKS;
                        screen.setMode(BoiledTvEntity.Mode.IDLE);
                        releaseMonster(level, run, player);
                    }
                }
                // DONE is handled above, so no case reaches here.
                default -> { }
            }
        }
    }

    private static void releaseMonster(ServerLevel level, Run run, ServerPlayer player) {
        // Behind the TV, as if it came out of the screen.
        BlockPos behind = run.origin.m_5484_(run.facing.m_122424_(), 2);
        int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                behind.m_123341_(), behind.m_123343_());
        level.m_8767_(ParticleTypes.f_123755_, behind.m_123341_() + 0.5, y + 1.0,
                behind.m_123343_() + 0.5, 30, 0.5, 0.8, 0.5, 0.02);
        level.m_6263_(null, behind.m_123341_(), y, behind.m_123343_(), SoundEvents.f_11983_,
                SoundSource.HOSTILE, 1.6F, 0.6F);
        BoiledOneEntity monster = BoiledOneEntity.spawnAt(level, behind.m_123341_() + 0.5, y,
                behind.m_123343_() + 0.5, player);
        // Null when the player already has a live instance; the run still counts as done.
        if (monster != null) {
            run.monsterId = monster.m_20148_();
        }
    }

}
