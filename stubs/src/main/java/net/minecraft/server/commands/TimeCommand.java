// Stand-in for Minecraft's TimeCommand: /time set <day|night|ticks> sets the time of day of every level.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;

/**
 * Registers /time set, reading day as 1000 ticks, night as 13000, or a plain tick count, and sets
 * every level's day time to it; unlike Minecraft, there is no noon, midnight, unit suffix, add or
 * query.
 */
public class TimeCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("time").then(Commands.m_82127_("set")
                .then(Commands.m_82129_("time", StringArgumentType.word()).executes(context -> {
                    CommandSourceStack source = context.getSource();
                    String time = StringArgumentType.getString(context, "time");
                    int ticks;
                    if (time.equals("day")) {
                        ticks = 1000;
                    } else if (time.equals("night")) {
                        ticks = 13000;
                    } else {
                        try {
                            ticks = Integer.parseUnsignedInt(time);
                        } catch (NumberFormatException e) {
                            source.m_81352_(Component.m_237113_("Invalid time: " + time));
                            return 0;
                        }
                    }
                    for (ServerLevel level : source.m_81372_().m_7654_().getAllLevels()) level.m_8615_(ticks);
                    source.m_288197_(() -> Component.m_237113_("Set the time to " + ticks), true);
                    return ticks;
                }))));
    }
}
