/*
 * Every fortieth server tick, the class checks a marker block under the overworld spawn to see
 * whether the once-per-world village event has already run; if not, it tries each live,
 * non-spectator player in turn. tryAt looks up the structure for the village tag at that player's
 * position, and a valid start leads to transform. transform removes villagers in a widened box,
 * wounds or places golems, drops journals on spaced beds, spawns the watcher at the village center
 * and messages the finder. markDone then writes the marker, which stops both later ticks and
 * direct tryAt calls.
 */
package com.valdenor.structure;

import com.valdenor.ValdeNor;
import com.valdenor.advancement.AdvancementGrants;
import com.valdenor.entity.VillageWatcherEntity;
import com.valdenor.sound.ModSounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.StructureTags;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The ravaged village. Once per world, the first time a player stands inside an overworld village,
 * its villagers are removed, its iron golems are left wounded (or a wounded one is placed), journals
 * are dropped on its beds and a watcher is spawned in its center. A marker block records that it
 * has happened.
 */
@Mod.EventBusSubscriber(modid = "valdenor")
public final class VillageMassacreEvents {
    private VillageMassacreEvents() {}

    private static final int CHECK_INTERVAL_TICKS = 40;
    /** Y of the marker block that records the event has happened. */
    private static final int BUILT_MARKER_Y = -62;
    /** Health the village's iron golems are left with. */
    private static final float GOLEM_HEALTH = 8.0F;
    /** Minimum distance between placed journals, so they each get their own bed. */
    private static final double BED_SPACING = 3.0;

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase of a tick whose count is a multiple of 40 goes on; for example, tick
        // 120 passes and tick 121 returns here.
        if (event.phase != TickEvent.Phase.END
                || event.getServer().m_129921_() % CHECK_INTERVAL_TICKS != 0) {
            return;
        }
        // The marker always lives in the overworld, even though players in every dimension are
        // tried below; tryAt turns away those not in the overworld.
        ServerLevel overworld = event.getServer().m_129783_();
        // Skip the structure lookup entirely once it has already happened.
        if (alreadyHappened(overworld)) {
            return;
        }
        // Check every player; the first one standing in a village triggers it.
        for (ServerPlayer player : event.getServer().m_6846_().m_11314_()) {
            // Returning after the first success skips structure lookups for the remaining players
            // on this tick.
            if (player.m_6084_() && !player.m_5833_() && tryAt(player)) {
                return;
            }
        }
    }

    /** Returns true if the village at {@code player}'s position has now been transformed. */
    public static boolean tryAt(ServerPlayer player) {
        if (!(player.m_9236_() instanceof ServerLevel level)
                || level.m_46472_() != Level.f_46428_) {
            return false;
        }
        // The marker is checked again here because tryAt is public and can be called outside the
        // tick loop.
        ServerLevel overworld = level.m_7654_().m_129783_();
        if (alreadyHappened(overworld)) {
            return false;
        }
        // A null or invalid start means the player is not standing in a structure of this tag, so
        // nothing changes and the marker stays unset.
        StructureStart start = level.m_215010_().m_220491_(player.m_20183_(), StructureTags.f_215889_);
        if (start == null || !start.m_73603_()) {
            return false;
        }
        transform(level, start.m_73601_(), player);
        // The marker is written only after transform finishes, so a failure inside transform
        // leaves the event able to run on a later check.
        markDone(overworld);
        return true;
    }

    private static boolean alreadyHappened(ServerLevel overworld) {
        return overworld.m_8055_(markerPos(overworld)).m_60713_(Blocks.f_50729_);
    }

    private static void markDone(ServerLevel overworld) {
        overworld.m_7731_(markerPos(overworld), Blocks.f_50729_.m_49966_(), 3);
    }

    /**
     * The marker follows the current world spawn column at a fixed depth of -62, so it is read and
     * written wherever the spawn is at that moment.
     */
    private static BlockPos markerPos(ServerLevel overworld) {
        BlockPos spawn = overworld.m_220360_();
        return new BlockPos(spawn.m_123341_(), BUILT_MARKER_Y, spawn.m_123343_());
    }

    private static void transform(ServerLevel level, BoundingBox box, ServerPlayer finder) {
        ValdeNor.LOGGER.info("[Butler's Strike] Ravaging the village at {}, {}, {} to {}, {}, {}",
                box.m_162395_(), box.m_162396_(), box.m_162398_(),
                box.m_162399_(), box.m_162400_(), box.m_162401_());

        double px = finder.m_20185_();
        double pz = finder.m_20189_();
        // Cover the village's box plus the area around the player who found it.
        double margin = 80.0;
        // For example, a box spanning x 100 to 140 with the player at x 120 gives x from min(100,
        // 40) = 40 to max(141, 200) = 200. The +1 covers the inclusive block box's last column,
        // and Y runs from 10 below the box to 15 above it.
        AABB aabb = new AABB(
                Math.min(box.m_162395_(), px - margin), box.m_162396_() - 10, Math.min(box.m_162398_(), pz - margin),
                Math.max(box.m_162399_() + 1, px + margin), box.m_162400_() + 15, Math.max(box.m_162401_() + 1, pz + margin));

        killVillagers(level, aabb);
        handleGolem(level, box, aabb);
        // Unlike the entity passes above, beds are searched only inside the structure box itself,
        // not the widened area.
        placeBooks(level, box);

        // Integer division picks the center column; 100 and 140 give 120.
        int cx = (box.m_162395_() + box.m_162399_()) / 2;
        int cz = (box.m_162398_() + box.m_162401_()) / 2;
        int cy = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, cx, cz);
        VillageWatcherEntity.spawn(level, new BlockPos(cx, cy, cz));
        AdvancementGrants.grant(finder, "ravaged_village");

        level.m_6263_(null, finder.m_20185_(), finder.m_20186_(), finder.m_20189_(),
                ModSounds.SEE_YOU_SOON.get(), SoundSource.HOSTILE, 1.0F, 0.9F);
        finder.m_213846_(Component.m_237113_("Something happened here. Something is still here.")
                .m_130944_(ChatFormatting.DARK_RED, ChatFormatting.ITALIC));
    }

    private static void killVillagers(ServerLevel level, AABB aabb) {
        // The predicate accepts every villager the type test finds in the area, and each one is
        // removed.
        for (Villager villager : level.m_142425_(EntityTypeTest.m_156916_(Villager.class), aabb, v -> true)) {
            villager.m_146870_();
        }
    }

    private static void handleGolem(ServerLevel level, BoundingBox box, AABB aabb) {
        List<IronGolem> golems = level.m_142425_(EntityTypeTest.m_156916_(IronGolem.class), aabb, g -> true);
        // Any golem in the widened area counts; all of them are set to 8 health and no extra golem
        // is placed.
        if (!golems.isEmpty()) {
            for (IronGolem golem : golems) {
                golem.m_21153_(GOLEM_HEALTH);
            }
            return;
        }
        // Some villages spawn without a golem -- place one wounded in the center.
        int cx = (box.m_162395_() + box.m_162399_()) / 2;
        int cz = (box.m_162398_() + box.m_162401_()) / 2;
        int cy = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, cx, cz);
        IronGolem golem = EntityType.f_20460_.m_20615_(level);
        // If the entity type yields no golem, the village is left without one and nothing else
        // happens.
        if (golem == null) {
            return;
        }
        // The +0.5 centers the golem on the block, standing at the surface height found above.
        golem.m_7678_(cx + 0.5, cy, cz + 0.5, 0.0F, 0.0F);
        golem.m_21153_(GOLEM_HEALTH);
        level.m_7967_(golem);
    }

    private static void placeBooks(ServerLevel level, BoundingBox box) {
        ItemStack[] books = journals();
        List<BlockPos> beds = new ArrayList<>();
        for (BlockPos pos : BlockPos.m_121940_(
                new BlockPos(box.m_162395_(), box.m_162396_(), box.m_162398_()),
                new BlockPos(box.m_162399_(), box.m_162400_(), box.m_162401_()))) {
            // The scan stops as soon as there is one bed per journal, which is three with the
            // current journals.
            if (beds.size() >= books.length) {
                break;
            }
            if (!(level.m_8055_(pos).m_60734_() instanceof BedBlock)) {
                continue;
            }
            boolean tooClose = false;
            for (BlockPos existing : beds) {
                // This compares squared distance against 9. Beds at x 0 and x 1 (distance squared
                // 1) count once, so both halves of one bed give a single spot; a bed at x 4 (16)
                // is accepted.
                if (existing.m_123331_(pos) < BED_SPACING * BED_SPACING) {
                    tooClose = true;
                    break;
                }
            }
            if (!tooClose) {
                beds.add(pos.m_7949_());
            }
        }
        // The i-th accepted bed gets the i-th journal, so with fewer beds the later journals are
        // never dropped.
        for (int i = 0; i < beds.size(); i++) {
            BlockPos bed = beds.get(i);
            // Each item is centered on its bed block and starts 0.15 above the block's base.
            ItemEntity item = new ItemEntity(level, bed.m_123341_() + 0.5, bed.m_123342_() + 0.15, bed.m_123343_() + 0.5, books[i]);
            item.m_149678_();
            level.m_7967_(item);
        }
    }

    private static ItemStack[] journals() {
        // New stacks are built on every call, so each village run drops its own copies.
        return new ItemStack[] {
                book("Trade Ledger", "Wheat: 12. Bread: 6 loaves, sold to the smith. Emeralds up again this week.\n\nSomeone said"
                        + " they saw a shape standing at the tree line last night. Nobody else saw it. Probably nothing."),
                book("Torn Page", "The golem hasn't slept in three days. It just stands at the well, facing the same direction,"
                        + " all night, every night.\n\nTwo families left this morning. The rest of us are staying. This is our home."),
                book("Last Note", "It didn't come through the gate. It didn't need to.\n\nIf you can still read this, the golem is"
                        + " the only thing that fought back. Don't stay after dark. It isn't finished here."),
        };
    }

    private static ItemStack book(String title, String page) {
        // Each journal holds exactly one page, stored as a single string entry under the "pages"
        // list, and carries a dark red italic custom name.
        ItemStack stack = new ItemStack(Items.f_42614_);
        ListTag pages = new ListTag();
        pages.add(StringTag.m_129297_(page));
        stack.m_41784_().m_128365_("pages", pages);
        stack.m_41714_(Component.m_237113_(title).m_130944_(ChatFormatting.DARK_RED, ChatFormatting.ITALIC));
        return stack;
    }
}
