// Stand-in for Minecraft's MinecraftServer: the levels, players, commands, game rules, advancements and tick count of the game.
package net.minecraft.server;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import net.minecraft.commands.Commands;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;

public class MinecraftServer implements Executor {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private final GameRules gameRules = new GameRules();
    private final Commands commands;
    private int tickCount;

    public MinecraftServer(Commands commands) {
        this.commands = commands;
    }

    /** Adds a level under its dimension key. */
    public void addLevel(ServerLevel level) {
        levels.put(level.m_46472_(), level);
    }

    public Collection<ServerLevel> getAllLevels() {
        return Collections.unmodifiableCollection(levels.values());
    }

    public ServerLevel overworld() {
        return levels.get(Level.f_46428_);
    }

    /** overworld */
    public ServerLevel m_129783_() {
        return overworld();
    }

    /** getLevel: null when there is no such dimension. */
    public ServerLevel m_129880_(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    /** getPlayerList */
    public PlayerList m_6846_() {
        return playerList;
    }

    /** getAdvancements */
    public ServerAdvancementManager m_129889_() {
        return advancements;
    }

    /** getCommands */
    public Commands m_129892_() {
        return commands;
    }

    /** getGameRules */
    public GameRules m_129900_() {
        return gameRules;
    }

    public int getTickCount() {
        return tickCount;
    }

    /** getTickCount */
    public int m_129921_() {
        return tickCount;
    }

    /** Counts one server tick; the host calls it once per tick. */
    public void tickServer() {
        tickCount++;
    }

    /** Everything runs on one thread here, so a task handed to the server runs at once, as on the server thread. */
    @Override
    public void execute(Runnable task) {
        task.run();
    }
}
