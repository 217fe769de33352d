// Stand-in for Minecraft's SetBlockCommand: /setblock <pos> <block>[<property>=<value>,...] replaces the block there.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.blocks.BlockStateArgument;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Registers /setblock with a position and a block state, sets the block, and reports failure when
 * the level keeps it unchanged; unlike Minecraft, there is no permission-level check and no
 * destroy, keep or replace mode.
 */
public class SetBlockCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("setblock")
                .then(Commands.m_82129_("pos", BlockPosArgument.m_118239_())
                        .then(Commands.m_82129_("block", BlockStateArgument.m_234650_()).executes(context -> {
                            BlockPos pos = BlockPosArgument.m_118242_(context, "pos");
                            BlockState state = BlockStateArgument.m_116123_(context, "block");
                            CommandSourceStack source = context.getSource();
                            if (!source.m_81372_().m_46597_(pos, state)) {
                                source.m_81352_(Component.m_237113_("Could not set the block"));
                                return 0;
                            }
                            source.m_288197_(() -> Component.m_237113_("Changed the block at " + pos.m_123341_() + ", "
                                    + pos.m_123342_() + ", " + pos.m_123343_()), true);
                            return 1;
                        }))));
    }
}
