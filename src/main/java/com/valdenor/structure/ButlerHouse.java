package com.valdenor.structure;

import com.valdenor.ValdeNor;
import com.valdenor.entity.ButlerEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * The Butler's house - "the story house". Watches the Overworld for a player
 * near the house site, and builds the house from {@link StoryHouseEvents} the
 * first time one appears, at a fixed offset from the world spawn.
 *
 * <p>"Built" is recorded by a Lodestone block placed deep below the house site,
 * so it survives server restarts because it is a real block in the world, not an
 * in-memory flag.
 *
 * <p>Periodically one online player is visited by a single Butler. Only one
 * Butler exists at a time.
 */
public final class ButlerHouse {
	/** Where the house sits relative to the overworld spawn. */
	private static final int OFFSET_X = 55;
	private static final int OFFSET_Z = 32;

	/** Where the footprint's low corner lands, relative to the origin. */
	private static final int ORIGIN_OFFSET_X = -6;
	private static final int ORIGIN_OFFSET_Z = -8;

	/** Marker block sits below the house so it never appears inside the footprint. */
	private static final int BUILT_MARKER_Y = -60;

    /** A second marker: a player has entered the house. */
    private static final int VISITED_MARKER_Y = -59;
    /** The house is checked every two seconds (20 ticks * 2). */
    private static final int CHECK_INTERVAL_TICKS = 20 * 2;

    /** A player this close to the house site triggers construction. */
	private static final double BUILD_RANGE = 96.0;

    /** The wait between Butler visits is random within this window. 15 minutes maximum. */
    private static final int VISIT_MIN_TICKS = 20 * 60 * 7;
    private static final int VISIT_MAX_TICKS = 20 * 60 * 15;
    /** Absolute game time of the next visit; -1 until a player first reaches the
     *  house and the clock starts. In memory only - a restart re-rolls the wait. */
    private static long nextVisitGameTime = -1;
    /** Which of the dread beats below has already fired for the current countdown. */
    private static int dreadStage = 0;

	private ButlerHouse() {}

	public static void register() {
		// The visit clock is in the stopped world's game time, so it must not carry into the next one.
		ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
			nextVisitGameTime = -1;
			dreadStage = 0;
		});
		ServerTickEvents.END_SERVER_TICK.register(server -> {
			// Runs only every 40th server tick; everything below happens at most once per two
			// seconds.
			if (server.getTickCount() % CHECK_INTERVAL_TICKS != 0) return;

			ServerLevel level = server.overworld();
			// The site follows the current world spawn, so moving the spawn moves where the
			// markers and house are checked.
			BlockPos worldSpawn = level.getRespawnData().pos();
			int houseX = worldSpawn.getX() + OFFSET_X;
			int houseZ = worldSpawn.getZ() + OFFSET_Z;

			// Only build while a player is near the site.
            Player near = level.getNearestPlayer(houseX, worldSpawn.getY(), houseZ, BUILD_RANGE, entity -> entity instanceof Player p && p.isAlive() && !p.isSpectator());

			boolean built = false;
			if (near != null) {
				BlockPos builtMarker = new BlockPos(houseX, BUILT_MARKER_Y, houseZ);
				// The Lodestone at Y -60 is the only record that the house exists; removing it
				// makes the next nearby player trigger a rebuild.
				built = level.getBlockState(builtMarker).is(Blocks.LODESTONE);

				if (!built) {
					// Just above the last solid block, so the house sits on the ground.
					int surfaceY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, houseX, houseZ);
					ValdeNor.LOGGER.info("[Butler's Strike] Building the Story House at {}, {}, {}",
							houseX, surfaceY, houseZ);

					// The house's low corner lands 6 blocks west and 8 blocks north of the site,
					// e.g. site (155, 132) gives corner (149, 124).
					StoryHouseEvents.buildAt(level, new BlockPos(houseX + ORIGIN_OFFSET_X, surfaceY, houseZ + ORIGIN_OFFSET_Z));
					// Flag 3: update neighbours and sync to clients.
					level.setBlock(builtMarker, Blocks.LODESTONE.defaultBlockState(), Block.UPDATE_ALL);
					// Lets the entry check below run on the same pass that built the house.
					built = true;
				}
			}

            // The first player to step inside the house meets an apparition.
            // A crying obsidian marks the completed visit.
            BlockPos visitedMarker = new BlockPos(houseX, VISITED_MARKER_Y, houseZ);
            // The marker is read on every pass, so the visit countdown below keeps advancing
            // even while no one is near the site.
            boolean marked = level.getBlockState(visitedMarker).is(Blocks.CRYING_OBSIDIAN);
			if (built && !marked && near != null) {
				for (ServerPlayer player : level.players()) {
					if (player.isSpectator() || !player.isAlive()) continue;
					// The box spans X within 7.5 of the site's block centre, and Z from 9 below to
					// 8 above houseZ; with houseZ = 100 that is Z 91 to 108.
					if (Math.abs(player.getX() - (houseX + 0.5)) <= 7.5 && player.getZ() >= houseZ + ORIGIN_OFFSET_Z - 1 && player.getZ() <= houseZ + ORIGIN_OFFSET_Z + 16) {
						ValdeNor.LOGGER.info("[Butler's Strike] {} entered the Story House. Marked.", player.getName().getString());
                        ButlerEntity.spawnApparition(level, player);
						level.setBlock(visitedMarker, Blocks.CRYING_OBSIDIAN.defaultBlockState(), Block.UPDATE_ALL);
                        scheduleNextVisit(level);
						// Ends the pass, so only the first player found inside gets the
						// apparition.
						return;
					}
                }
            } else if (marked) {
                tickVisits(level);
            }
		});
	}

    /** A fresh, randomly-spaced wait; also forgets how far the old one had gone. */
    private static void scheduleNextVisit(ServerLevel level) {
        // The bound is 9600, so the wait is 8400 to 17999 ticks: 7 minutes up to just under 15.
        nextVisitGameTime = level.getGameTime() + VISIT_MIN_TICKS + level.getRandom().nextInt(VISIT_MAX_TICKS - VISIT_MIN_TICKS);
        dreadStage = 0;
    }

    /**
     * Plays the warning cues before a visit: a distant bell 20 seconds ahead,
     * then a closer villager murmur 5 seconds ahead.
     */
    private static void tickDread(ServerLevel level, long remainingTicks) {
        // 400 ticks is 20 seconds and 100 is 5 seconds. Stages only advance in order, so if the
        // first check already falls under 100, the bell plays first and the murmur follows a pass
        // later.
        if (dreadStage == 0 && remainingTicks <= 400) {
            dreadStage = 1;
            playAroundEveryone(level, 12.0, () -> new float[] { 0.7f, 0.5f }, true);
        } else if (dreadStage == 1 && remainingTicks <= 100) {
            dreadStage = 2;
            playAroundEveryone(level, 6.0, () -> new float[] { 0.6f, 0.3f }, false);
        }
    }

    /** Sounds one cue at a random bearing around each player and at a set distance from them. */
    private static void playAroundEveryone(ServerLevel level, double offsetDistance, Supplier<float[]> volPitch, boolean bell) {
        for (ServerPlayer player : level.players()) {
            // Creative players hear no cues, matching their exclusion from visits.
            if (!player.isAlive() || player.isSpectator() || player.isCreative()) continue;
            double angle = level.getRandom().nextDouble() * Math.PI * 2;
            double x = player.getX() + Math.cos(angle) * offsetDistance;
            double z = player.getZ() + Math.sin(angle) * offsetDistance;
            float[] vp = volPitch.get();
            level.playSound(null, x, player.getY(), z,
                    bell ? SoundEvents.BELL_RESONATE : SoundEvents.VILLAGER_AMBIENT, SoundSource.HOSTILE,
                    vp[0], vp[1]);
        }
    }

    /** Counts down to the next visit, then sends a Butler after one player.
     *  Retries in a minute if no one is eligible. */
    private static void tickVisits(ServerLevel level) {
        if (nextVisitGameTime < 0) {
            scheduleNextVisit(level);
            return;
        }
        long remaining = nextVisitGameTime - level.getGameTime();
        if (remaining > 0) {
            tickDread(level, remaining);
            return;
        }

        // Only one Butler may exist at a time
        if (!ButlerEntity.canSpawnSingleton()) return;

        List<ServerPlayer> candidates = new ArrayList<>();
        for (ServerPlayer player : level.players()) {
            if (player.isAlive() && !player.isCreative() && !player.isSpectator()) candidates.add(player);
        }
        if (candidates.isEmpty()) {
            // Only the deadline moves; dreadStage is left as is, so no warning cues replay before
            // the retry.
            nextVisitGameTime = level.getGameTime() + 20 * 60; // no eligible players; check back in a minute
            return;
        }

        ServerPlayer victim = candidates.get(level.getRandom().nextInt(candidates.size()));
        ValdeNor.LOGGER.info("[Butler's Strike] The Butler is visiting {}.", victim.getName().getString());
        ButlerEntity.spawnForChase(level, victim);
        scheduleNextVisit(level);
    }
}
