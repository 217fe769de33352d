package com.valdenor.structure;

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
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/**
 * Builds the abandoned campsite from raw blocks: a small lean-to, an unlit campfire ring,
 * a few signs of decay and a loot chest holding a written note.
 */
public final class AbandonedCampBuilder {

    private static final BlockState AIR = Blocks.f_50016_.m_49966_();
    private static final BlockState POST = Blocks.f_50005_.m_49966_();
    private static final BlockState CANVAS = Blocks.f_50101_.m_49966_();
    private static final BlockState FLOOR = Blocks.f_152481_.m_49966_();
    private static final BlockState FIRE_RING = Blocks.f_50652_.m_49966_();

    /** Half-width of the area AbandonedCampSpawner samples for flatness before building. */
    public static final int RADIUS = 5;

    private AbandonedCampBuilder() {
    }

    /**
     * Order matters: the site is cleared first, and the chest goes last so nothing later
     * overwrites it. The chest sits at (1, 1, 1), on the shelter floor inside the posts.
     */
    public static void build(ServerLevel level, BlockPos origin) {
        clearSite(level, origin);
        shelter(level, origin);
        firePit(level, origin);
        decay(level, origin);
        LootChest.place(level, origin.m_7918_(1, 1, 1), Direction.SOUTH, journal());
    }

    /** Clears the whole footprint to air before anything is placed. */
    private static void clearSite(ServerLevel level, BlockPos o) {
        // Covers x -1..9, y 0..4, z -1..8, which is one block wider than every later placement.
        // The dead bush at x -1 and the fire ring at x 8 both fall inside this box.
        fill(level, o, -1, 0, -1, 9, 4, 8, AIR);
    }

    private static void shelter(ServerLevel level, BlockPos o) {
        // The floor is laid at y 0, replacing the surface block at the origin height, so the
        // shelter sits flush with the ground rather than on it.
        fill(level, o, 0, 0, 0, 4, 0, 4, FLOOR);
        // Corner posts two blocks high, topped by a canvas roof.
        set(level, o, 0, 1, 0, POST); set(level, o, 4, 1, 0, POST);
        set(level, o, 0, 1, 4, POST); set(level, o, 4, 1, 4, POST);
        set(level, o, 0, 2, 0, POST); set(level, o, 4, 2, 0, POST);
        set(level, o, 0, 2, 4, POST); set(level, o, 4, 2, 4, POST);
        // The roof at y 3 rests on posts that stand at y 1 and y 2.
        fill(level, o, 0, 3, 0, 4, 3, 4, CANVAS);
        // Knock out one roof corner and the post beneath it so the shelter looks collapsed.
        set(level, o, 4, 3, 4, AIR);
        set(level, o, 4, 2, 4, AIR);
    }

    /** An unlit campfire ringed with cobblestone, set beside the lean-to. */
    private static void firePit(ServerLevel level, BlockPos o) {
        // The pit centre at (7, 3) keeps the cobblestone ring (x 6..8, z 2..4) clear of the 0..4
        // shelter footprint.
        int cx = 7, cz = 3;
        set(level, o, cx, 0, cz, Blocks.f_50683_.m_49966_().m_61124_(BlockStateProperties.f_61443_, false));
        set(level, o, cx - 1, 0, cz, FIRE_RING);
        set(level, o, cx + 1, 0, cz, FIRE_RING);
        set(level, o, cx, 0, cz - 1, FIRE_RING);
        set(level, o, cx, 0, cz + 1, FIRE_RING);
        set(level, o, cx - 1, 1, cz - 1, Blocks.f_50000_.m_49966_());
    }

    /** A few cobwebs and dead bushes so the site reads as long abandoned. */
    private static void decay(ServerLevel level, BlockPos o) {
        set(level, o, 1, 3, 1, Blocks.f_50033_.m_49966_());
        set(level, o, 3, 1, 3, Blocks.f_50033_.m_49966_());
        set(level, o, 6, 0, 0, Blocks.f_50036_.m_49966_());
        set(level, o, -1, 0, 2, Blocks.f_50036_.m_49966_());
    }

    /** The note left behind by whoever camped here. */
    private static ItemStack journal() {
        ItemStack book = new ItemStack(Items.f_42614_);
        ListTag pages = new ListTag();
        pages.add(StringTag.m_129297_(
                "Third night out here. Told myself the noise was just deer. It isn't deer. Deer don't stop when you stop."));
        pages.add(StringTag.m_129297_(
                "Packing up at first light. Should've packed up two nights ago. There's a house not far from here I keep telling myself to avoid, and every day I end up a little closer to it anyway."));
        pages.add(StringTag.m_129297_(
                "If you're reading this and the fire's out cold, don't wait around to find out why I left it that way."));
        book.m_41784_().m_128365_("pages", pages);
        book.m_41714_(Component.m_237113_("Torn Note").m_130944_(ChatFormatting.DARK_RED, ChatFormatting.ITALIC));
        return book;
    }

    private static void set(ServerLevel level, BlockPos o, int x, int y, int z, BlockState state) {
        // Flag 3 updates neighbours and sends the change to clients, so each placement triggers
        // block updates.
        level.m_7731_(o.m_7918_(x, y, z), state, 3);
    }

    /**
     * Corners may be given in any order; both bounds are inclusive, so equal corners fill a single
     * block.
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
