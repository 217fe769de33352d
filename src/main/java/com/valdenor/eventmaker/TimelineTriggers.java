package com.valdenor.eventmaker;

import com.valdenor.ValdeNor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Starts camera projects from their triggers.
 *
 * Watched projects (proximity, lookAt) are checked against online players on a fixed interval,
 * natural projects are rolled on request, and chained projects start when the project they
 * follow has finished.
 */
public final class TimelineTriggers {
    /** How often, in ticks, online players are checked against the watched projects. */
    private static final int SCAN_INTERVAL = 10;
    /** Ticks before the same project can fire again for the same player. */
    private static final int RETRIGGER_COOLDOWN = 1200;

    /**
     * Projects are sorted into these lists only by reload(); a project saved or changed later is
     * not seen here until reload() runs again.
     */
    private static final List<Timeline> WATCHED = new ArrayList<>();
    private static final List<Timeline> NATURAL = new ArrayList<>();
    /** Last fire time of each project: project -> player -> game time. */
    private static final Map<String, Map<UUID, Long>> LAST_FIRED = new HashMap<>();

    private TimelineTriggers() {
    }

    /**
     * Clearing LAST_FIRED here means a reload lets every project fire again for every player at
     * once, cooldowns included.
     */
    public static void reload() {
        WATCHED.clear();
        NATURAL.clear();
        LAST_FIRED.clear();
        for (String name : TimelineIO.list()) {
            Timeline t = TimelineIO.load(name);
            if (t == null) continue;
            switch (t.trigger.type) {
                case "proximity", "lookAt" -> WATCHED.add(t);
                case "natural" -> NATURAL.add(t);
                // "chained" projects are started from onProjectFinished.
                default -> { }
            }
        }
        // The first count is the whole list, so it also includes chained projects and any that
        // failed to load.
        ValdeNor.LOGGER.info("Event Maker: {} project(s) loaded, {} watched, {} in the natural rotation", TimelineIO.list().size(), WATCHED.size(), NATURAL.size());
    }

    /** Checks online players against the watched projects every SCAN_INTERVAL ticks. */
    public static void scan(MinecraftServer server) {
        // Runs on one tick in ten; with SCAN_INTERVAL 10, game ticks 0, 10, 20 scan and the ticks
        // between do nothing.
        if (WATCHED.isEmpty() || server.m_129921_() % SCAN_INTERVAL != 0) return;
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            if (!player.m_6084_() || player.m_7500_() || player.m_5833_()) continue;
            if (TimelinePlayer.isRunning(player)) continue;
            if (!(player.m_9236_() instanceof ServerLevel level)) continue;
            // The list order decides priority: only the first project that fits and is off
            // cooldown starts, then the loop breaks.
            for (Timeline t : WATCHED) {
                if (!fits(t, level, player)) continue;
                if (onCooldown(t.name, player, level)) continue;
                // Marked before start(), so a project whose start fails still waits the full
                // cooldown for this player.
                markFired(t.name, player, level);
                TimelinePlayer.start(level, player, t, false);
                break;
            }
        }
    }

    // --- watched projects ----------------------------------------------------------------

    private static boolean fits(Timeline t, ServerLevel level, ServerPlayer player) {
        Timeline.Trigger trig = t.trigger;
        // nightOnly and indoorsOnly are checked with the same two calls in tryNatural; keep the
        // two in step.
        if (trig.nightOnly && level.m_46461_()) return false;
        if (trig.indoorsOnly && level.m_45527_(player.m_20183_())) return false;
        // On the ground and not riding anything.
        if (!player.m_20096_() || player.m_20159_()) return false;
        // Both watched types need the player within maxDistance of the anchor; a project with
        // no anchor has no place to be near, so it never fits.
        if (!t.hasAnchor) return false;
        Vec3 anchor = new Vec3(t.anchorX, t.anchorY, t.anchorZ);
        if (player.m_20182_().m_82557_(anchor) > trig.maxDistance * trig.maxDistance) return false;
        // Proximity passes there; lookAt also needs the look within the angle whose cosine is
        // minDot of the direction from the player's eyes to the anchor.
        if (!trig.type.equals("lookAt")) return true;
        Vec3 look = player.m_20154_().m_82541_();
        Vec3 toAnchor = anchor.m_82546_(player.m_146892_()).m_82541_();
        return look.m_82526_(toAnchor) >= trig.minDot;
    }

    private static boolean onCooldown(String name, ServerPlayer player, ServerLevel level) {
        Map<UUID, Long> perPlayer = LAST_FIRED.get(name);
        if (perPlayer == null) return false;
        Long last = perPlayer.get(player.m_20148_());
        // Uses level game time, so the cooldown is measured per player in the level they are in
        // now; 1200 ticks is one minute at 20 ticks a second.
        return last != null && level.m_46467_() - last < RETRIGGER_COOLDOWN;
    }

    private static void markFired(String name, ServerPlayer player, ServerLevel level) {
        LAST_FIRED.computeIfAbsent(name, k -> new HashMap<>()).put(player.m_20148_(), level.m_46467_());
    }

    // --- natural projects ----------------------------------------------------------------

    /**
     * Rolls each natural project once for the player and starts the first that passes.
     * Returns whether a project was started.
     */
    public static boolean tryNatural(ServerLevel level, ServerPlayer player) {
        if (NATURAL.isEmpty() || TimelinePlayer.isRunning(player)) return false;
        for (Timeline t : NATURAL) {
            if (t.trigger.nightOnly && level.m_46461_()) continue;
            if (t.trigger.indoorsOnly && level.m_45527_(player.m_20183_())) continue;
            // Each project gets its own roll; a naturalChance of 0.25 passes when the random float
            // is below 0.25, and 0 or less never passes.
            if (level.m_213780_().m_188501_() >= t.trigger.naturalChance) continue;
            if (onCooldown(t.name, player, level)) continue;
            markFired(t.name, player, level);
            // The first project that passes all checks ends the loop, even if start() returns
            // false.
            return TimelinePlayer.start(level, player, t, false);
        }
        return false;
    }

    // --- the chain ----------------------------------------------------------------------

    /** Starts the first project chained after the project named finishedName. */
    public static void onProjectFinished(ServerLevel level, ServerPlayer player, String finishedName) {
        // Loads every saved project from storage on each call instead of using the lists built by
        // reload().
        for (String name : TimelineIO.list()) {
            Timeline t = TimelineIO.load(name);
            if (t == null || !t.trigger.type.equals("chained")) continue;
            // The after field goes through the same name sanitising as stored names, so compare
            // against the sanitised form; only the first match in list order starts.
            if (!finishedName.equals(TimelineIO.sanitiseName(t.trigger.after))) continue;
            TimelinePlayer.start(level, player, t, false);
            return;
        }
    }
}
