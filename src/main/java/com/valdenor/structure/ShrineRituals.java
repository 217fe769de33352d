package com.valdenor.structure;

import com.valdenor.entity.ButlerEntity;
import com.valdenor.entity.StalkerEntity;

import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The rituals a shrine offers.
 *
 * <ul>
 *   <li>The <b>Ritual of Service</b> — right-click the shrine's
 *       {@code minecraft:bell} with a cake placed beside the pedestal. The
 *       cake is consumed and the Butler is summoned.</li>
 *   <li>The <b>Ritual of the Watching Light</b> — right-click the shrine's
 *       {@code minecraft:soul_torch}. The torch is consumed and The Stalker
 *       is summoned.</li>
 * </ul>
 *
 * Each ritual is refused while its entity is already present.
 */
public final class ShrineRituals {

	private ShrineRituals() {}

	/**
	 * Registers the {@link UseBlockCallback} hooked to bell and soul-torch
	 * right-clicks.
	 */
	public static void register() {
		UseBlockCallback.EVENT.register((player, level, hand, hitResult) -> {
			// Only main-hand clicks on the server run the rituals, so each click is handled once.
			if (level.isClientSide() || hand != InteractionHand.MAIN_HAND) {
				return InteractionResult.PASS;
			}
			// Both casts are needed for the server-only calls below; anything else passes.
			if (!(level instanceof ServerLevel serverLevel) || !(player instanceof ServerPlayer serverPlayer)) {
				return InteractionResult.PASS;
			}

			BlockPos pos = hitResult.getBlockPos();
			BlockState state = serverLevel.getBlockState(pos);

			if (state.is(Blocks.BELL)) {
				// Ritual of Service — offer a cake beside the pedestal.
				tryRitualOfService(serverLevel, serverPlayer, pos);
			} else if (state.is(Blocks.SOUL_TORCH)) {
				// Ritual of the Watching Light — offer the torch.
				tryRitualOfTheWatchingLight(serverLevel, serverPlayer, pos);
			}

			// Always PASS, so the click still goes on to the block: the bell rings and vanilla
			// handling runs even after a ritual.
			return InteractionResult.PASS;
		});
	}

	// ── Ritual of Service ───────────────────────────────────────────────

	/**
	 * Attempts to perform the Ritual of Service.
	 *
	 * <p>The player right-clicked a bell. It must sit on a shrine pedestal,
	 * and a cake must stand on one of the four blocks beside the pedestal.
	 * The cake is consumed and the Butler arrives.</p>
	 */
	private static void tryRitualOfService(ServerLevel level, ServerPlayer player, BlockPos bell) {
		// The bell has to stand on the pedestal; a bell anywhere else passes silently.
		if (!isShrine(level, bell)) {
			return;
		}

		// Checked before looking for the cake, so nothing is consumed while the Butler is already
		// present.
		if (!ButlerEntity.canSpawnSingleton()) {
			player.sendOverlayMessage(Component.literal("He is already in service.")
					.withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC));
			return;
		}

		// Look for a cake on any of the four blocks beside the pedestal.
		BlockPos center = bell.below();
		BlockPos cakePos = null;
		// The first cake found in the horizontal order is taken; any others stay.
		for (Direction dir : Direction.Plane.HORIZONTAL) {
			BlockPos candidate = center.relative(dir);
			if (level.getBlockState(candidate).is(Blocks.CAKE)) {
				cakePos = candidate;
				break;
			}
		}

		if (cakePos == null) {
			player.sendOverlayMessage(Component.literal("The service requires an offering. A cake, on the shrine's edge.")
					.withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
			return;
		}

		// Consume the cake block.
		level.removeBlock(cakePos, false);

		level.sendParticles(ParticleTypes.LARGE_SMOKE, cakePos.getX() + 0.5, cakePos.getY() + 0.5, cakePos.getZ() + 0.5, 12, 0.2, 0.2, 0.2, 0.01);
		level.playSound(null, bell, SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.BLOCKS, 0.8F, 0.6F);
		level.playSound(null, bell, SoundEvents.BELL_RESONATE, SoundSource.BLOCKS, 1.2F, 0.5F);

		ButlerEntity.spawnServing(level, player);

		player.sendSystemMessage(Component.literal(
				"The bell rings out. Far away, in a rotten little house, something straightens its tie.")
				.withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
		player.sendSystemMessage(Component.literal(
				"He was the Manor's butler once. The Manor is gone. The service never ended.")
				.withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC));
		player.sendSystemMessage(Component.literal(
				"The cake has been accepted. You have staff now.")
				.withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
	}

	// ── Ritual of the Watching Light ────────────────────────────────────

	/**
	 * Attempts to perform the Ritual of the Watching Light.
	 *
	 * <p>The player right-clicked a soul torch that sits on the shrine
	 * pedestal. The torch is consumed and The Stalker is spawned in a ring
	 * around the player.</p>
	 */
	private static void tryRitualOfTheWatchingLight(ServerLevel level, ServerPlayer player, BlockPos torch) {
		// The same shrine check as the bell, applied to the block the torch occupies.
		if (!isShrine(level, torch)) {
			return;
		}

		// Checked before the torch is removed, so a refused ritual keeps the torch.
		if (!StalkerEntity.canSpawnSingleton()) {
			player.sendOverlayMessage(Component.literal("It is already watching.")
					.withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC));
			return;
		}

		// Consume the torch.
		level.removeBlock(torch, false);

		level.sendParticles(ParticleTypes.SMOKE, torch.getX() + 0.5, torch.getY() + 0.5, torch.getZ() + 0.5, 20, 0.1, 0.3, 0.1, 0.01);

		StalkerEntity.spawnInRing(level, player);

		player.sendSystemMessage(Component.literal(
				"The flame goes out on its own. That means it was accepted.")
				.withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
		player.sendSystemMessage(Component.literal(
				"The Master of the Manor was never buried. He only stepped out of sight.")
				.withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC));
		player.sendSystemMessage(Component.literal(
				"Somewhere past the treeline, he is already facing you.")
				.withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
	}

	// ── Shrine detection ────────────────────────────────────────────────

	/**
	 * Returns {@code true} if {@code anchor} sits on a shrine: a chiseled stone
	 * brick pedestal directly below it, a 3×3 of dark oak planks below that,
	 * and a dark oak fence topped by a soul lantern on each corner of the
	 * plank floor.
	 */
	private static boolean isShrine(ServerLevel level, BlockPos anchor) {
		// anchor is the block directly above the pedestal.
		BlockPos pedestal = anchor.below();
		if (!level.getBlockState(pedestal).is(Blocks.CHISELED_STONE_BRICKS)) {
			return false;
		}
		// The 3×3 floor plank area is one below the pedestal.
		BlockPos centerPlank = pedestal.below();

		// All nine floor blocks must be dark oak planks.
		for (int dx = -1; dx <= 1; dx++) {
			for (int dz = -1; dz <= 1; dz++) {
				BlockPos p = centerPlank.offset(dx, 0, dz);
				if (!level.getBlockState(p).is(Blocks.DARK_OAK_PLANKS)) {
					return false;
				}
			}
		}

		// Each corner carries a fence with a soul lantern on top.
		for (int[] corner : new int[][]{{1, 1}, {1, -1}, {-1, 1}, {-1, -1}}) {
			// The fences stand on the corner planks, beside the pedestal.
			BlockPos fence = centerPlank.offset(corner[0], 1, corner[1]);
			BlockPos lantern = fence.above();
			// A corner without its fence or its lantern rejects the whole shrine.
			if (!level.getBlockState(fence).is(Blocks.DARK_OAK_FENCE)
					|| !level.getBlockState(lantern).is(Blocks.SOUL_LANTERN)) {
				return false;
			}
		}

		return true;
	}
}
