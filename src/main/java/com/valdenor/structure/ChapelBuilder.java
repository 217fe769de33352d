/*
 * Builds a ruined chapel 7 blocks wide in x and 13 long in z, with every position given as an
 * offset from the origin and the door on the z = 0 side. build runs its steps in a fixed order:
 * clearing, then floor, walls and roof, pews, the altar with a corpse entity and blood, decay, and
 * last a chest holding a written register and a planchette. Later steps overwrite blocks set by
 * earlier ones, so reordering them changes which block wins at shared positions.
 */
package com.valdenor.structure;

import com.valdenor.entity.CorpseEntity;
import com.valdenor.entity.ModEntityTypes;
import com.valdenor.item.ModItems;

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

public final class ChapelBuilder {

    private static final BlockState AIR = Blocks.f_50016_.m_49966_();
    private static final BlockState WALL = Blocks.f_50224_.m_49966_();
    private static final BlockState WALL_PLAIN = Blocks.f_50222_.m_49966_();
    /**
     * FLOOR and WALL_PLAIN use the same block state; changing one constant leaves the other as it
     * is.
     */
    private static final BlockState FLOOR = Blocks.f_50222_.m_49966_();
    private static final BlockState RUBBLE = Blocks.f_50652_.m_49966_();
    private static final BlockState BLOOD = Blocks.f_50350_.m_49966_();

    /**
     * These set the outer size of the shell, so x runs 0..6 and z runs 0..12. Window, pew and
     * altar offsets are derived from them and move if they change.
     */
    public static final int WIDTH = 7;
    public static final int LENGTH = 13;

    private ChapelBuilder() {
    }

    public static void build(ServerLevel level, BlockPos origin) {
        clearSite(level, origin);
        shell(level, origin);
        pews(level, origin);
        altar(level, origin);
        decay(level, origin);
        LootChest.place(level, origin.m_7918_(1, 1, 1), Direction.EAST, journal(),
                new ItemStack(ModItems.OUIJA_PLANCHETTE.get()));
    }

    private static void clearSite(ServerLevel level, BlockPos o) {
        // Clears x -1..7, z -1..13 and y 0..6, which is a one-block margin around the shell plus
        // the layer above the roof.
        fill(level, o, -1, 0, -1, WIDTH, 6, LENGTH, AIR);
    }

    private static void shell(ServerLevel level, BlockPos o) {
        fill(level, o, 0, 0, 0, WIDTH - 1, 0, LENGTH - 1, FLOOR);

        fill(level, o, 0, 1, 0, 0, 4, LENGTH - 1, WALL);
        fill(level, o, WIDTH - 1, 1, 0, WIDTH - 1, 4, LENGTH - 1, WALL);
        fill(level, o, 0, 1, LENGTH - 1, WIDTH - 1, 4, LENGTH - 1, WALL);
        // The front wall is laid after the side walls, so the two front corner columns end up
        // WALL_PLAIN.
        fill(level, o, 0, 1, 0, WIDTH - 1, 4, 0, WALL_PLAIN);
        // Cuts a doorway three blocks high at x = 3, the centre column, which lines up with the
        // aisle. The window loop that follows opens only z = 3 and z = 7, since 11 fails z < 11.
        fill(level, o, 3, 1, 0, 3, 3, 0, AIR);

        // Window openings along both side walls.
        for (int z = 3; z < LENGTH - 2; z += 4) {
            set(level, o, 0, 2, z, AIR);
            set(level, o, WIDTH - 1, 2, z, AIR);
        }

        // Lays the roof at y = 5 across the whole footprint, then opens two holes at (1, 5, 4) and
        // (5, 5, 9).
        fill(level, o, 0, 5, 0, WIDTH - 1, 5, LENGTH - 1, WALL_PLAIN);
        set(level, o, 1, 5, 4, AIR);
        set(level, o, WIDTH - 2, 5, 9, AIR);
    }

    private static void pews(ServerLevel level, BlockPos o) {
        BlockState pew = Blocks.f_50194_.m_49966_()
                .m_61124_(BlockStateProperties.f_61374_, Direction.NORTH);
        // Places rows at z = 3, 5, 7 and 9, each with two seats on either side of the x = 3 aisle
        // (x = 1, 2 and 4, 5).
        for (int z = 3; z <= LENGTH - 4; z += 2) {
            set(level, o, 1, 1, z, pew);
            set(level, o, 2, 1, z, pew);
            set(level, o, WIDTH - 3, 1, z, pew);
            set(level, o, WIDTH - 2, 1, z, pew);
        }
    }

    private static void altar(ServerLevel level, BlockPos o) {
        int az = LENGTH - 3;
        // az is 10, so the dais covers x 2..4 and z 10..11 at y = 1; the three blocks placed next
        // at z = 10 sit at x = 3, 1 and 5.
        fill(level, o, 2, 1, az, 4, 1, LENGTH - 2, Blocks.f_50405_.m_49966_());
        set(level, o, 3, 2, az, Blocks.f_50225_.m_49966_());
        set(level, o, 1, 2, az, Blocks.f_50682_.m_49966_());
        set(level, o, WIDTH - 2, 2, az, Blocks.f_50682_.m_49966_());

        // The corpse stands at (3, 1, 9). Its 3x3 blood patch (x 2..4, z 8..10) is laid after the
        // pews and the dais, so it replaces the pews at (2, 1, 9) and (4, 1, 9) and the dais row
        // at z = 10.
        corpse(level, o, 3, 1, az - 1, 180.0F);
    }

    /**
     * (5, 1, 5) is a pew position, so that rubble replaces a pew; LENGTH / 2 is 6 by integer
     * division.
     */
    private static void decay(ServerLevel level, BlockPos o) {
        set(level, o, 2, 1, 2, Blocks.f_50033_.m_49966_());
        set(level, o, WIDTH - 3, 1, LENGTH / 2, Blocks.f_50033_.m_49966_());
        set(level, o, 1, 1, LENGTH - 2, RUBBLE);
        set(level, o, WIDTH - 2, 1, 5, RUBBLE);
    }

    private static void corpse(ServerLevel level, BlockPos o, int x, int y, int z, float yaw) {
        BlockPos pos = o.m_7918_(x, y, z);
        CorpseEntity corpse = new CorpseEntity(ModEntityTypes.CORPSE.get(), level);
        corpse.m_6034_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5);
        corpse.m_146922_(yaw);
        // The variant is the yaw in quarter turns, rounded, so a yaw of 180 gives 2.
        corpse.setVariant(Math.round(yaw / 90.0F));
        level.m_7967_(corpse);

        fill(level, o, x - 1, y, z - 1, x + 1, y, z + 1, BLOOD);
    }

    /** The written register left in the chapel's chest; it mentions the planchette stored with it. */
    private static ItemStack journal() {
        ItemStack book = new ItemStack(Items.f_42614_);
        ListTag pages = new ListTag();
        pages.add(StringTag.m_129297_(
                "They still met here, right up until they stopped. I don't know what they thought "
                        + "praying would do against something that doesn't care what you believe."));
        pages.add(StringTag.m_129297_("Found the planchette on the altar, like it was left as an "
                + "offering instead of a warning. I'm taking it anyway. If it can tell me anything "
                + "true, I'll take the risk of it telling me something else instead."));
        pages.add(StringTag.m_129297_("Don't ask it questions back to back. The one time I did, it "
                + "answered twice, and the second answer wasn't in words."));
        book.m_41784_().m_128365_("pages", pages);
        book.m_41714_(Component.m_237113_("Chapel Register").m_130944_(ChatFormatting.DARK_RED, ChatFormatting.ITALIC));
        return book;
    }

    /**
     * Every block in this class is placed through here with the same flag value 3.
     */
    private static void set(ServerLevel level, BlockPos o, int x, int y, int z, BlockState state) {
        level.m_7731_(o.m_7918_(x, y, z), state, 3);
    }

    /**
     * Both corners are inclusive and may be given in either order; for example, corners (0, 1, 0)
     * and (0, 4, 12) set 1 x 4 x 13 = 52 blocks.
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
