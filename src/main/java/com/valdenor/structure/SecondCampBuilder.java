/*
 * Builds a small camp by writing blocks relative to an origin, in a fixed order: clearSite empties
 * the whole footprint first, then the lean-to, the scattered blocks, the note chest and finally
 * the corpse are laid over it. Every block goes through set, which offsets from the origin, and
 * fill, which loops set over an inclusive box. The corpse step runs last, so its blood square
 * replaces anything the earlier steps put in the 3×3 around it.
 */
package com.valdenor.structure;

import com.valdenor.entity.CorpseEntity;
import com.valdenor.entity.ModEntityTypes;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A small abandoned camp: a lean-to, scattered supplies, a corpse in a pool of blood and a
 * chest holding a final note.
 */
public final class SecondCampBuilder {

    private static final BlockState AIR = Blocks.f_50016_.m_49966_();
    private static final BlockState STICK = Blocks.f_50045_.m_49966_();
    private static final BlockState CANVAS = Blocks.f_50101_.m_49966_();
    private static final BlockState BLOOD = Blocks.f_50350_.m_49966_();

    private SecondCampBuilder() {}

    public static void build(ServerLevel level, BlockPos origin) {
        clearSite(level, origin);
        leanTo(level, origin);
        scattered(level, origin);
        LootChest.place(level, origin.m_7918_(4, 0, 1), Direction.NORTH, finalNote());
        corpse(level, origin, 2, 0, 2, 145f);
    }

    /**
     * The box spans x and z from -1 to 6 and y from 0 to 3 inclusive (8 × 4 × 8 = 256 blocks),
     * which covers every offset used by the later steps.
     */
    private static void clearSite(ServerLevel level, BlockPos o) {
        fill(level, o, -1, 0, -1, 6, 3, 6, AIR);
    }

    private static void leanTo(ServerLevel level, BlockPos o) {
        set(level, o, 0, 1, 0, STICK);
        set(level, o, 0, 2, 0, STICK);
        set(level, o, 3, 1, 0, STICK);
        set(level, o, 3, 2, 0, STICK);
        // The roof is one layer at y 3 over x 0..3 and z 0..2, resting on the two double-height
        // posts at x 0 and x 3.
        fill(level, o, 0, 3, 0, 3, 3, 2, CANVAS);
        set(level, o, 3, 3, 2, AIR);      // a gap in the canvas
    }

    /**
     * These all sit at y 0, the cleared ground layer. The ones at (1, 0, 1) and (1, 0, 3) fall
     * inside the corpse's blood square, so the corpse step overwrites them.
     */
    private static void scattered(ServerLevel level, BlockPos o) {
        set(level, o, 1, 0, 3, Blocks.f_50033_.m_49966_());
        set(level, o, 4, 0, 4, Blocks.f_50033_.m_49966_());
        set(level, o, 5, 0, 1, Blocks.f_50036_.m_49966_());
        set(level, o, -1, 0, 1, Blocks.f_50036_.m_49966_());
        set(level, o, 1, 0, 1, Blocks.f_50348_.m_49966_());
    }

    private static void corpse(ServerLevel level, BlockPos o, int x, int y, int z, float yaw) {
        BlockPos pos = o.m_7918_(x, y, z);
        CorpseEntity body = new CorpseEntity(ModEntityTypes.CORPSE.get(), level);
        body.m_6034_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5);
        body.m_146922_(yaw);
        // The variant is the yaw in quarter turns, rounded: 145 / 90 ≈ 1.61, which gives variant
        // 2.
        body.setVariant(Math.round(yaw / 90f));
        level.m_7967_(body);
        // Blood covers the 3 × 3 square at the corpse's own height, centred on its block.
        fill(level, o, x - 1, y, z - 1, x + 1, y, z + 1, BLOOD);
    }

    private static ItemStack finalNote() {
        ItemStack note = new ItemStack(Items.f_42614_);
        ListTag pages = new ListTag();
        pages.add(StringTag.m_129297_(
                "Didn't leave at first light. Left in the dark, running, and that was the mistake - I couldn't see where I was going and it could see exactly where I was."));
        pages.add(StringTag.m_129297_(
                "Made it this far. Not much further, I don't think. My hands won't stop shaking long enough to write more than this."));
        pages.add(StringTag.m_129297_(
                "I should have gone to the house instead of running from it. Whatever's in there, it's the only thing out here that isn't actively hunting you. Learn from me. Don't run. Go toward it, or find somewhere to hide and don't move until morning."));
        // The pages are written straight into the stack's tag as a list of plain strings under
        // "pages".
        note.m_41784_().m_128365_("pages", pages);
        note.m_41714_(Component.m_237113_("Final Note")
                .m_130944_(ChatFormatting.DARK_RED, ChatFormatting.ITALIC));
        return note;
    }

    private static void set(ServerLevel level, BlockPos o, int x, int y, int z, BlockState state) {
        // Flag 3 makes the game both update neighbouring blocks and send the change to clients.
        level.m_7731_(o.m_7918_(x, y, z), state, 3);
    }

    /**
     * Each corner may be given in either order, because the loops run from the min to the max on
     * each axis; both ends are included.
     */
    private static void fill(ServerLevel level, BlockPos o, int x1, int y1, int z1,
                             int x2, int y2, int z2, BlockState state) {
        for (int x = Math.min(x1, x2); x <= Math.max(x1, x2); x++) {
            for (int y = Math.min(y1, y2); y <= Math.max(y1, y2); y++) {
                for (int z = Math.min(z1, z2); z <= Math.max(z1, z2); z++) {
                    set(level, o, x, y, z, state);
                }
            }
        }
    }
}
