package com.valdenor.structure;

import com.valdenor.ValdeNor;
import com.valdenor.advancement.AdvancementGrants;
import com.valdenor.entity.StalkerEntity;
import com.valdenor.item.ModItems;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionUtils;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The ritual site and the offering that summons the Stalker as a boss.
 *
 * Once the tenth day has begun, the site is built next to a surviving player, and a marker
 * block is placed at y -61 under the world spawn so it is only ever built once. After that,
 * a player near the altar completes the offering when all four braziers are lit (by a splash
 * or lingering potion of weakness), a skull sits on top of the altar and a silver cleaver lies
 * near it. Completing it hands over the ritual gun and spawns the ritual boss, unless the
 * Stalker is already banished.
 */
@Mod.EventBusSubscriber(modid = "valdenor")
public final class RitualSite {

    /** Ticks between placement checks. */
    private static final int CHECK_INTERVAL = 40;

    /** Height of the block that marks the site as built. */
    private static final int BUILT_MARKER_Y = -61;

    /** The day, counted from one, on which the site can appear. */
    private static final long RITUAL_DAY = 10;

    /** How far to scan around the player for the altar while they're offering there. */
    private static final double ALTAR_SCAN_RADIUS = 10;

    /** Horizontal reach of the offering around the altar. */
    private static final double OFFERING_RADIUS = 4;

    /** Ticks between rescans while no altar is found (2 s), so a miss doesn't scan at 20 Hz. */
    private static final int RESCAN_RATE = 40;

    /** Squared distance to the altar within which a player's offering is checked. */
    private static final double POLL_RANGE_SQR = 400;

    /**
     * Cached result of the marker check; only meaningful once siteChecked is true.
     */
    private static boolean siteBuilt;

    /**
     * Set after the first marker read or after building, so the marker block is read from the
     * world at most once per server run.
     */
    private static boolean siteChecked;

    /** The altar found by the last successful scan, re-validated on each use. */
    private static BlockPos knownAltar;

    /** Ticks left before the next altar rescan is allowed. Shared across players. */
    private static int rescanCooldown;

    private RitualSite() {}

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        ServerLevel level = event.getServer().m_129783_();
        // Placement is only attempted every CHECK_INTERVAL server ticks; offerings are still
        // polled every tick.
        if (event.getServer().m_129921_() % CHECK_INTERVAL == 0) {
            tryPlace(level);
        }
        if (!siteExists(level)) {
            return;
        }
        // Counted down once per server tick rather than per player, so every player shares one
        // rescan budget.
        if (rescanCooldown > 0) {
            rescanCooldown--;
        }
        for (ServerPlayer player : event.getServer().m_6846_().m_11314_()) {
            if (player.m_9236_() == level
                    && player.m_6084_() && !player.m_5833_()) {
                tickOfferings(level, player);
            }
        }
    }

    /** The marker is read once; after that the cached flag is used. */
    private static boolean siteExists(ServerLevel level) {
        if (!siteChecked) {
            siteBuilt = level.m_8055_(builtMarker(level)).m_60713_(Blocks.f_50729_);
            siteChecked = true;
        }
        return siteBuilt;
    }

    private static void tryPlace(ServerLevel level) {
        // Day ten starts after nine full days: (10 - 1) * 24000 = 216000 ticks of game time.
        if (level.m_46468_() < (RITUAL_DAY - 1) * 24_000L) {
            return;
        }
        BlockPos marker = builtMarker(level);
        // The marker persists in the world, so this stops a second build after a restart even
        // though the static flags reset.
        if (level.m_8055_(marker).m_60713_(Blocks.f_50729_)) {
            siteBuilt = true;
            siteChecked = true;
            return;
        }
        // Built next to the first eligible player.
        for (ServerPlayer player : level.m_6907_()) {
            if (!player.m_6084_() || player.m_5833_() || player.m_7500_()) {
                continue;
            }
            // Snaps to the centre of the player's chunk: x = 37 gives (37 >> 4) * 16 + 8 = 40. The
            // shift floors negatives too, so x = -5 gives -8.
            int x = (player.m_20183_().m_123341_() >> 4) * 16 + 8;
            int z = (player.m_20183_().m_123343_() >> 4) * 16 + 8;
            // Move it one chunk over if the player stands near the chunk centre.
            if (Math.abs(x - player.m_20185_()) < 6 && Math.abs(z - player.m_20189_()) < 6) {
                x += 16;
            }
            // One below the heightmap, so the yard floor replaces the top surface block instead of
            // sitting on it.
            int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1;
            BlockPos origin = new BlockPos(x, y, z);

            ValdeNor.LOGGER.info("[Butler's Strike] The ritual site rises at {}, {}, {}",
                    x, y, z);
            RitualSiteBuilder.build(level, origin);

            // The marker is written only after the build, so a failed build leaves the site
            // unmarked and it is tried again on a later check.
            level.m_7731_(marker, Blocks.f_50729_.m_49966_(), 3);
            siteBuilt = true;
            siteChecked = true;
            // Matches the altar block RitualSiteBuilder places two above the yard floor.
            knownAltar = origin.m_6630_(2);

            level.m_5594_(null, origin, SoundEvents.f_215750_,
                    SoundSource.BLOCKS, 2.0f, 0.4f);
            player.m_213846_(Component.m_237113_(
                    "Something old has surfaced nearby. You can feel it from here.")
                    .m_130944_(ChatFormatting.DARK_RED, ChatFormatting.ITALIC));
            AdvancementGrants.grant(player, "ritual_begun");
            // Only one site is built per check, for the first player who qualifies.
            return;
        }
    }

    /**
     * The marker uses the spawn's x and z at a fixed depth, so it depends on the spawn point
     * staying put.
     */
    private static BlockPos builtMarker(ServerLevel level) {
        BlockPos spawn = level.m_220360_();
        return new BlockPos(spawn.m_123341_(), BUILT_MARKER_Y, spawn.m_123343_());
    }

    /**
     * Completes the offering once the braziers are lit, a skull sits on the altar and a
     * cleaver lies near it.
     */
    private static void tickOfferings(ServerLevel level, ServerPlayer player) {
        BlockPos altar = altarFor(level, player);
        // 400 is 20 blocks squared, measured from the altar's horizontal centre. A scan can find
        // the altar up to about 14 blocks away diagonally, so this check rarely rejects a fresh
        // find. It mostly filters players far from a cached altar.
        if (altar == null || player.m_20275_(altar.m_123341_() + 0.5, altar.m_123342_(), altar.m_123343_() + 0.5)
                > POLL_RANGE_SQR) {
            return;
        }
        // The altar sits two above the yard floor. The brazier positions are relative to that
        // floor plane.
        BlockPos bowlPlane = altar.m_6625_(2);
        // Short-circuits, so a thrown potion is only looked for while the braziers are still
        // unlit.
        boolean burning = braziersLit(level, bowlPlane) || tryWeakness(level, bowlPlane, player);
        boolean skull =
                level.m_8055_(altar.m_7494_()).m_60713_(Blocks.f_50312_)
                || level.m_8055_(altar.m_7494_()).m_60713_(Blocks.f_50313_);
        ItemEntity cleaver = findCleaver(level, altar);
        if (burning && skull && cleaver != null) {
            complete(level, player, altar, bowlPlane, cleaver);
        }
    }

    /**
     * The cached altar while it is still intact, otherwise the result of a rescan, which runs
     * at most once every {@link #RESCAN_RATE} ticks.
     */
    private static BlockPos altarFor(ServerLevel level, ServerPlayer player) {
        // A cached altar is re-checked each use, so breaking any part of it forces a rescan.
        if (knownAltar != null && RitualSiteBuilder.isAltar(level, knownAltar)) {
            return knownAltar;
        }
        knownAltar = null;
        if (rescanCooldown > 0) {
            return null;
        }
        // The cooldown starts before the scan, so a miss waits RESCAN_RATE ticks before scanning
        // again.
        rescanCooldown = RESCAN_RATE;
        knownAltar = scanForAltar(level, player);
        return knownAltar;
    }

    private static BlockPos scanForAltar(ServerLevel level, ServerPlayer player) {
        final int r = (int) ALTAR_SCAN_RADIUS;
        BlockPos origin = player.m_20183_();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // Upper layers first.
        for (int dy = 4; dy >= -4; dy--) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    cursor.m_122178_(origin.m_123341_() + dx, origin.m_123342_() + dy, origin.m_123343_() + dz);
                    if (level.m_8055_(cursor).m_60713_(Blocks.f_50723_)
                            && RitualSiteBuilder.isAltar(level, cursor)) {
                        // Returns an immutable copy, because the mutable cursor is reused.
                        return cursor.m_7949_();
                    }
                }
            }
        }
        return null;
    }

    private static boolean braziersLit(ServerLevel level, BlockPos bowlPlane) {
        for (BlockPos brazier : RitualSiteBuilder.brazierPositions(bowlPlane)) {
            // All four flames must be present; one missing flame fails the whole check.
            if (!level.m_8055_(brazier.m_7494_()).m_60713_(Blocks.f_50084_)) {
                return false;
            }
        }
        return true;
    }

    /** A splash or lingering potion of weakness near the braziers lights all four of them. */
    private static boolean tryWeakness(ServerLevel level, BlockPos bowlPlane, ServerPlayer player) {
        // 6 blocks out from the floor-plane block in every direction, which covers the braziers 3
        // blocks out.
        AABB bowls = new AABB(bowlPlane).m_82377_(6.0, 6.0, 6.0);
        for (ThrownPotion potion : level.m_45976_(ThrownPotion.class, bowls)) {
            ItemStack stack = potion.m_7846_();
            // Drinkable potions are never thrown, so only the splash and lingering forms are
            // accepted.
            if (!stack.m_150930_(Items.f_42736_) && !stack.m_150930_(Items.f_42739_)) {
                continue;
            }
            if (!hasWeakness(stack)) {
                continue;
            }
            for (BlockPos brazier : RitualSiteBuilder.brazierPositions(bowlPlane)) {
                // The potion entity is left in place. Finding it again on later ticks only
                // re-places the flames and repeats the sound and message.
                level.m_7731_(brazier.m_7494_(), Blocks.f_50084_.m_49966_(), 3);
            }
            level.m_5594_(null, bowlPlane, SoundEvents.f_12404_,
                    SoundSource.BLOCKS, 1.4f, 0.6f);
            level.m_5594_(null, bowlPlane, SoundEvents.f_11936_,
                    SoundSource.BLOCKS, 1.6f, 0.5f);
            player.m_213846_(Component.m_237113_(
                    "The braziers take the flame. It is listening now.")
                    .m_130944_(ChatFormatting.DARK_AQUA, ChatFormatting.ITALIC));
            return true;
        }
        return false;
    }

    private static boolean hasWeakness(ItemStack potion) {
        for (MobEffectInstance effect : PotionUtils.m_43547_(potion)) {
            if (effect.m_19544_() == MobEffects.f_19613_) {
                return true;
            }
        }
        return false;
    }

    /** A silver cleaver item lying near the altar, if there is one. */
    private static ItemEntity findCleaver(ServerLevel level, BlockPos altar) {
        // A 9 x 7 x 9 box around the altar, reaching 3 blocks above and below it.
        AABB plinth = new AABB(altar).m_82377_(4, 3, 4);
        for (ItemEntity item : level.m_45976_(ItemEntity.class, plinth)) {
            // Picks the first live cleaver. The whole stack is discarded in complete(), even if it
            // holds more than one.
            if (item.m_6084_() && item.m_32055_().m_150930_(ModItems.SILVER_CLEAVER.get())) {
                return item;
            }
        }
        return null;
    }

    private static void complete(ServerLevel level, ServerPlayer player, BlockPos altar,
                                 BlockPos bowlPlane, ItemEntity cleaver) {
        // The offering is consumed and the altar is stripped.
        cleaver.m_146870_();
        level.m_7731_(altar.m_7494_(), Blocks.f_50016_.m_49966_(), 3);
        for (BlockPos brazier : RitualSiteBuilder.brazierPositions(bowlPlane)) {
            level.m_7731_(brazier.m_7494_(), Blocks.f_50016_.m_49966_(), 3);
        }
        // Replaces the altar block with the plinth block, so isAltar fails afterwards and the
        // cached altar is dropped.
        level.m_7731_(altar, Blocks.f_50080_.m_49966_(), 3);

        level.m_8767_(ParticleTypes.f_123746_, bowlPlane.m_123341_() + 0.5,
                bowlPlane.m_123342_() + 3, bowlPlane.m_123343_() + 0.5, 120, 2.5, 1.5, 2.5, 0.05);
        level.m_8767_(ParticleTypes.f_123755_, bowlPlane.m_123341_() + 0.5,
                bowlPlane.m_123342_() + 2.5, bowlPlane.m_123343_() + 0.5, 60, 2.0, 1.0, 2.0, 0.02);
        level.m_5594_(null, bowlPlane, SoundEvents.f_12090_,
                SoundSource.BLOCKS, 2.0f, 0.5f);
        level.m_5594_(null, bowlPlane, SoundEvents.f_215750_,
                SoundSource.BLOCKS, 2.0f, 0.4f);

        ItemStack gun = new ItemStack(ModItems.RITUAL_GUN.get());
        gun.m_41714_(Component.m_237113_("The Undertaker")
                .m_130944_(ChatFormatting.DARK_RED, ChatFormatting.BOLD));
        // If the inventory can't take it, the gun is dropped at the player instead.
        if (!player.m_150109_().m_36054_(gun)) {
            player.m_36176_(gun, false);
        }

        player.m_213846_(Component.m_237113_(
                "The offerings are taken. It comes for you now - and this time it can bleed.")
                .m_130944_(ChatFormatting.DARK_RED, ChatFormatting.BOLD));
        player.m_213846_(Component.m_237113_(
                "The Undertaker never runs dry. Empty its health bar and end this.")
                .m_130944_(ChatFormatting.GRAY, ChatFormatting.ITALIC));
        AdvancementGrants.grant(player, "the_undertaker");

        // If the real Stalker is already dead there is nobody left to summon.
        if (StalkerEntity.isBanished(level)) {
            player.m_213846_(Component.m_237113_("...but nothing comes. It is already dead.")
                    .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
            return;
        }
        StalkerEntity.spawnRitualBoss(level, player);
    }
}
