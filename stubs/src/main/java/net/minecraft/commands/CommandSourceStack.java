// Stand-in for Minecraft's CommandSourceStack: who runs a command, in which level, and where its feedback goes.
package net.minecraft.commands;

import java.util.function.Supplier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class CommandSourceStack {
    private final CommandSource source;
    private final ServerLevel level;
    private final Entity entity;
    private final int permissionLevel;

    public CommandSourceStack(CommandSource source, ServerLevel level, Entity entity) {
        this(source, level, entity, 0);
    }

    public CommandSourceStack(CommandSource source, ServerLevel level, Entity entity, int permissionLevel) {
        this.source = source;
        this.level = level;
        this.entity = entity;
        this.permissionLevel = permissionLevel;
    }

    /** withPermission(level) */
    public CommandSourceStack m_81325_(int level) {
        return level == permissionLevel ? this : new CommandSourceStack(source, this.level, entity, level);
    }

    /** hasPermission(level) */
    public boolean m_6761_(int level) {
        return permissionLevel >= level;
    }

    /** getLevel() */
    public ServerLevel m_81372_() {
        return level;
    }

    /** getPosition(): where the command runs, the entity's position (the origin without one). */
    public Vec3 m_81371_() {
        return entity != null ? entity.m_20182_() : Vec3.f_82478_;
    }

    /** getPlayerOrException() */
    public ServerPlayer m_81375_() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) return player;
        throw new CommandSyntaxException("A player is required to run this command here");
    }

    /** sendSuccess(message, allowLogging) */
    public void m_288197_(Supplier<Component> message, boolean allowLogging) {
        // The message always reaches the source and allowLogging is ignored, unlike Minecraft,
        // which first checks whether the source accepts success output and, when logging is
        // allowed, may also tell operators.
        source.m_213846_(message.get());
    }

    /** sendFailure(message) */
    public void m_81352_(Component message) {
        source.m_213846_(message);
    }
}
