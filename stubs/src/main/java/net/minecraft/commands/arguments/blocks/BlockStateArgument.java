// Stand-in for Minecraft's BlockStateArgument: a block id with optional [property=value,...] set on its default state.
package net.minecraft.commands.arguments.blocks;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraftforge.registries.ForgeRegistries;

/** The parsed value is the block state itself (the game wraps it in a BlockInput, with block-entity data). */
public class BlockStateArgument implements ArgumentType<BlockState> {
    /** block */
    public static BlockStateArgument m_234650_() {
        return new BlockStateArgument();
    }

    /** getBlock */
    public static BlockState m_116123_(CommandContext<CommandSourceStack> context, String name) {
        return context.getArgument(name, BlockState.class);
    }

    @Override
    public BlockState parse(StringReader reader) throws CommandSyntaxException {
        String id = read(reader, "[ ");
        Block block = ForgeRegistries.BLOCKS.getValue(new ResourceLocation(id));
        if (block == null) throw reader.error("Unknown block type '" + id + "'");
        BlockState state = block.m_49966_();
        // No block-entity data in braces is read after the state here, unlike Minecraft's block
        // state parser, which accepts it.
        if (!reader.canRead() || reader.peek() != '[') return state;
        reader.skip();
        while (reader.canRead() && reader.peek() != ']') {
            String name = read(reader, "=");
            if (!reader.canRead()) break;
            reader.skip();
            String value = read(reader, ",]");
            Property<?> property = state.m_61147_().stream().filter(p -> p.getName().equals(name)).findFirst()
                    .orElseThrow(() -> reader.error("Block " + block.getId() + " does not have property '" + name + "'"));
            // A property given twice just takes its later value here, unlike Minecraft's parser,
            // which rejects a duplicate property.
            state = with(state, property, value, reader);
            if (reader.canRead() && reader.peek() == ',') reader.skip();
        }
        if (!reader.canRead()) throw reader.error("Expected closing ] for block state properties");
        reader.skip();
        return state;
    }

    private static <T extends Comparable<T>> BlockState with(BlockState state, Property<T> property, String value,
            StringReader reader) throws CommandSyntaxException {
        T parsed = property.m_6215_(value).orElseThrow(() -> reader.error(
                "Block " + state.m_60734_().getId() + " does not accept '" + value + "' for " + property.getName() + " property"));
        return state.m_61124_(property, parsed);
    }

    /** The text up to (not including) one of the stop characters or the end. */
    private static String read(StringReader reader, String stops) {
        int start = reader.getCursor();
        while (reader.canRead() && stops.indexOf(reader.peek()) < 0) reader.skip();
        return reader.getString().substring(start, reader.getCursor());
    }
}
