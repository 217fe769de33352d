// Stand-in for Minecraft's PlayerList: the players on the server.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Map<UUID, PlayerAdvancements> advancements = new HashMap<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    /** Adds a player who logged in. */
    public void placeNewPlayer(ServerPlayer player) {
        players.add(player);
    }

    /** Removes a player who logged out. */
    public void remove(ServerPlayer player) {
        players.remove(player);
    }

    public List<ServerPlayer> getPlayers() {
        return Collections.unmodifiableList(players);
    }

    /** getPlayers */
    public List<ServerPlayer> m_11314_() {
        return getPlayers();
    }

    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer player : players) {
            if (player.m_20148_().equals(id)) return player;
        }
        return null;
    }

    /** getPlayer */
    public ServerPlayer m_11259_(UUID id) {
        return getPlayer(id);
    }

    /** getPlayerAdvancements: kept per player id, so it outlives a respawn. */
    public PlayerAdvancements m_11296_(ServerPlayer player) {
        return advancements.computeIfAbsent(player.m_20148_(), id -> new PlayerAdvancements(player));
    }

    /**
     * respawn: brings a dead player back at the overworld spawn, alive with full health. Minecraft builds
     * a new ServerPlayer here; the stand-in keeps the same object.
     */
    public ServerPlayer m_11236_(ServerPlayer player, boolean keepEverything) {
        // keepEverything is ignored and beds or respawn anchors are not used; the overworld spawn
        // is the only place.
        ServerLevel overworld = server.m_129783_();
        BlockPos spawn = overworld.m_220360_();
        player.revive();
        player.m_20256_(Vec3.f_82478_);
        player.m_264318_(overworld, spawn.m_123341_() + 0.5, spawn.m_123342_(), spawn.m_123343_() + 0.5, Set.of(), 0.0F, 0.0F);
        return player;
    }
}
