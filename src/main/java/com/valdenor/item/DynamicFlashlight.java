package com.valdenor.item;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Hold the flashlight item and it becomes a <em>physical</em> light: while it is switched on, the
 * mod places a real light block (light level 15) at the spot the beam lands — just short of the
 * block it hits, or {@code REACH} ahead in open space — and takes it back down when you lower the
 * item, switch it off, die, or disconnect. Per-player state lives in static collections,
 * {@code END_SERVER_TICK} does the per-tick work, and {@code DISCONNECT} cleans up.
 *
 * <p>The block is only moved once the aim point has wandered beyond a small deadzone, and only
 * blocks that are air are ever claimed, so the surroundings are never overwritten.
 */
public final class DynamicFlashlight {
	/** Every 2 ticks: smooth enough to follow the sweep, cheap enough to forget about. */
	private static final int UPDATE_INTERVAL = 2;
	/** Maximum beam length; the light lands just short of whatever the beam hits first. */
	private static final double REACH = 9.0;

	private static final int LIGHT_LEVEL = 15;

	/** Keeps the light from thrashing while the sweep micro-wobbles against an edge. */
	private static final double MOVE_DEADZONE_SQR = 4.0;

	/** Players whose flashlight is currently switched on. */
	private static final Set<UUID> ON = new HashSet<>();

	/** Where this player's light block currently is. */
	private static final Map<UUID, BlockPos> LIGHT_POS = new HashMap<>();

	/** The level this player's light block currently stands in. */
	private static final Map<UUID, ServerLevel> LIGHT_WORLD = new HashMap<>();

	private DynamicFlashlight() {
	}

	/** The toggle. Off takes the light down at once. */
	public static boolean toggle(ServerPlayer player) {
		UUID id = player.getUUID();
		// Set.remove returns true only if the id was present, so one call both tests for "on" and
		// switches it off.
		if (ON.remove(id)) {
			clearLight(player);
			return false;
		}
		ON.add(id);
		return true;
	}

	public static boolean isOn(ServerPlayer player) {
		return ON.contains(player.getUUID());
	}

	public static void register() {
		ServerTickEvents.END_SERVER_TICK.register(server -> {
			// This returns early when nobody has the light on, so an idle server pays nothing.
			// Updates then run only on even ticks.
			if (ON.isEmpty() || server.getTickCount() % UPDATE_INTERVAL != 0) return;
			for (ServerPlayer player : server.getPlayerList().getPlayers()) {
				if (ON.contains(player.getUUID())) tick(player);
			}
		});
		ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
			// Removing the id from the set alone would leave the light block standing in the
			// world, so the light is cleared too.
			ServerPlayer player = handler.player;
			ON.remove(player.getUUID());
			clearLight(player);
		});
	}

	/** Dead, or the item put away: the flashlight switches off and the light goes. */
	private static void tick(ServerPlayer player) {
		// A player in a non-server level, dead, or not holding the item is switched off here. This
		// is also what cleans up after death or after lowering the item.
		if (!(player.level() instanceof ServerLevel level) || !player.isAlive() || !holdingFlashlight(player)) {
			ON.remove(player.getUUID());
			clearLight(player);
			return;
		}

		UUID id = player.getUUID();
		// This is null before the first placement and after every clear.
		BlockPos current = LIGHT_POS.get(id);
		if (current != null && LIGHT_WORLD.get(id) != level) {
			clearLight(player);
			current = null;
		}
		BlockPos target = aimPoint(level, player);
		if (target == null) return; // no free air spot along the beam: change nothing this tick.

		// Still good enough: our light is there, still light, and the aim is within the deadzone.
		if (current != null && level.getBlockState(current).is(Blocks.LIGHT)
				&& current.distSqr(target) < MOVE_DEADZONE_SQR) {
			return;
		}

		// Only ever claim AIR: never overwrite a torch or a wall.
		if (!level.getBlockState(target).isAir()) return;

		BlockState lit = Blocks.LIGHT.defaultBlockState().setValue(LightBlock.LEVEL, LIGHT_LEVEL);
		BlockPos next = target.immutable();
		level.setBlock(next, lit, Block.UPDATE_ALL);
		// The new light is placed before the old one is removed, so the spot never goes dark
		// between the two. The equality check keeps a light that stayed put from being erased
		// right after being placed.
		if (current != null && !current.equals(next) && level.getBlockState(current).is(Blocks.LIGHT)) {
			level.setBlock(current, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
		}
		LIGHT_POS.put(id, next);
		LIGHT_WORLD.put(id, level);
	}

	/**
	 * An air block where the light may stand: just in front of what the beam hits, or
	 * {@code REACH} ahead when it looks into open room. Steps back one block along the beam if
	 * that spot is not air; null if neither is.
	 */
	private static BlockPos aimPoint(ServerLevel level, ServerPlayer player) {
		Vec3 eye = player.getEyePosition();
		Vec3 dir = player.getViewVector(1.0F);
		Vec3 far = eye.add(dir.scale(REACH));

		BlockHitResult hit = level.clip(new ClipContext(eye, far, ClipContext.Block.COLLIDER,
				ClipContext.Fluid.NONE, player));
		// Backing off 0.6 along the beam moves the point out of the face it hit into the block in
		// front. At the full 9 blocks in open space no block is hit, so the far end is used
		// unchanged.
		Vec3 point = hit.getType() == HitResult.Type.BLOCK
				? hit.getLocation().subtract(dir.scale(0.6))
				: far;

		BlockPos pos = BlockPos.containing(point);
		if (level.getBlockState(pos).isAir()) return pos;
		// One block further back covers a first choice that is not air, such as a grass tile or a
		// nearby block. If that spot is not air either, null keeps the light where it is.
		BlockPos back = BlockPos.containing(point.subtract(dir.scale(1.0)));
		return level.getBlockState(back).isAir() ? back : null;
	}

	/**
	 * The map entry is always dropped, even when the block is not touched.
	 */
	private static void clearLight(ServerPlayer player) {
		BlockPos pos = LIGHT_POS.remove(player.getUUID());
		ServerLevel level = LIGHT_WORLD.remove(player.getUUID());
		// A position is removed only if it still holds LIGHT, so a block that has since replaced
		// the light is left alone.
		if (pos != null && level != null
				&& level.getBlockState(pos).is(Blocks.LIGHT)) {
			level.setBlock(pos, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
		}
	}

	/** Either hand counts. */
	private static boolean holdingFlashlight(ServerPlayer player) {
		return player.getMainHandItem().is(ModItems.FLASHLIGHT) || player.getOffhandItem().is(ModItems.FLASHLIGHT);
	}
}
