package com.valdenor;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.standin.StandInHost;

/** Test support: the mod loaded with its registries filled, and a bare server, overworld and player. */
public final class TestGame {
    /**
     * Each TestGame gets a fresh server and overworld; only the mod load is shared.
     */
    public final MinecraftServer server = new MinecraftServer(null);
    public final ServerLevel level = new ServerLevel(server, Level.f_46428_);

    public TestGame() {
        load();
        server.addLevel(level);
    }

    /** The mod loaded once per JVM through the host's own loading (shared with the host's tests). */
    private static void load() {
        StandInHost.loadMod();
    }

    /** A survival player standing on the flat ground at (x, 64, z), facing yaw. */
    public ServerPlayer player(double x, double z, float yaw) {
        // Each player gets a random UUID, but all share the name "Dev".
        ServerPlayer p = new ServerPlayer(server, level, new GameProfile(UUID.randomUUID(), "Dev"));
        p.m_7678_(x, 64, z, yaw, 0f);
        level.m_7967_(p);
        server.m_6846_().placeNewPlayer(p);
        return p;
    }
}
