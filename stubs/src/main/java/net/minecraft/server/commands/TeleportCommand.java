// Stand-in for Minecraft's TeleportCommand: /tp <x> <y> <z> moves the player who runs it there (each coordinate absolute or '~'-relative).
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import java.util.Set;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Registers /tp with a single location, moving the player who runs it there with its rotation
 * unchanged; unlike Minecraft, /tp has only this one form and requires no permission level.
 */
public class TeleportCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("tp").then(Commands.m_82129_("location", BlockPosArgument.m_118239_()).executes(context -> {
            CommandSourceStack source = context.getSource();
            ServerPlayer player = source.m_81375_();
            Vec3 to = context.getArgument("location", BlockPosArgument.Coordinates.class).position(source);
            player.m_264318_(source.m_81372_(), to.f_82479_, to.f_82480_, to.f_82481_, Set.of(), player.m_146908_(), player.m_146909_());
            source.m_288197_(() -> Component.m_237113_(String.format("Teleported %s to %.6f, %.6f, %.6f",
                    player.m_36316_().getName(), to.f_82479_, to.f_82480_, to.f_82481_)), true);
            return 1;
        })));
    }
}
