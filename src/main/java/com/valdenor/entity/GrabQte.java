package com.valdenor.entity;

import com.valdenor.network.CameraNetwork;
import com.valdenor.network.GrabQtePacket;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.PacketDistributor;

/**
 * Server-side grab quick-time event: a fixed key sequence, each step timed against a marker
 * sweeping up and down a bar with a shrinking target zone. Hits advance; every miss or timeout
 * counts as a fail. One instance per grabbed player, keyed by UUID.
 */
public final class GrabQte {

    /** The keys to press, in order. */
    private static final int[] SEQUENCE = {1, 2, 3};

    /**
     * At step 0 the marker goes 0 to 1 in 30 ticks and back in another 30.
     */
    private static final int SWEEP_TICKS = 30;       // full up-and-down cycle at step 0
    /**
     * Each landed step cuts the period by 4 ticks, never below 20: 30, 26, 22.
     */
    private static final int SWEEP_STEP = 4;         // cycle shortens ~13% per step
    private static final float ZONE_HALF = 0.10f;
    private static final float ZONE_HALF_STEP = 0.01f;
    /**
     * The zone half-width drops 0.10, 0.09, 0.08 and never below 0.075.
     */
    private static final float ZONE_HALF_MIN = 0.075f;
    private static final int STEP_TIMEOUT = 70;      // ticks per step before it counts as a miss

    /**
     * A static map with no locking, so every call must come from the server thread.
     */
    private static final Map<UUID, GrabQte> ACTIVE = new HashMap<>();
    private static final Random RNG = new Random();

    private final UUID targetId;
    private final int allowedFails;     // fixed at begin

    private int step;
    private int fails;
    private int sweepTicks;
    private int sweepPeriod = SWEEP_TICKS;
    private int stepTicks;
    private float zoneCenter;
    private float zoneHalf = ZONE_HALF;
    private float marker;
    // The last four marker positions, newest first; any of them inside the zone credits the hit.
    private final float[] recent = {-9f, -9f, -9f, -9f};
    private int flash;                  // 1 = hit, -1 = miss, 0 = steady
    private boolean pendingMiss;

    private GrabQte(UUID targetId, int allowedFails) {
        this.targetId = targetId;
        this.allowedFails = allowedFails;
        beginStep();
    }

    /** Starts (or replaces) the QTE for this player. */
    public static GrabQte begin(ServerPlayer target, int allowedFails) {
        GrabQte qte = new GrabQte(target.m_20148_(), allowedFails);
        ACTIVE.put(target.m_20148_(), qte);
        return qte;
    }

    /** A key packet from the client: judged by where the bar was on the client's screen
     *  (the packet carries it), checked against recent server-side positions. */
    public static void input(ServerPlayer sender, int key, float seenMarker) {
        GrabQte qte = ACTIVE.get(sender.m_20148_());
        // Input after a win or a loss is ignored, so extra presses never add fails.
        if (qte == null || qte.won() || qte.lost()) return;
        // The wrong key counts as a miss and restarts the step with a fresh zone.
        if (key != qte.currentKey()) {
            qte.miss();
            return;
        }
        if (qte.hit(seenMarker)) {
            qte.step++;
            qte.flash = 1;
            // On the final hit, step already equals SEQUENCE.length and nothing more is set up.
            if (!qte.won()) {
                qte.tighten();
                qte.beginStep();
            }
        } else {
            qte.miss();
        }
    }

    /** Did any recent marker position sit within this step's (grace-padded) zone? */
    private boolean hit(float seenMarker) {
        // The 0.02 padding allows for rounding between the marker the client drew and the one the
        // server holds.
        float grace = zoneHalf + 0.02f;
        boolean plausible = false;
        for (float r : recent) {
            if (Math.abs(r - zoneCenter) <= grace) return true;
            // The client's reported marker is trusted only if it sits within 0.35 of a position
            // the server really had.
            if (Math.abs(r - seenMarker) < 0.35f) plausible = true;
        }
        // Otherwise accept the client's marker if it is close to a server position and inside the zone.
        return (plausible || Math.abs(this.marker - seenMarker) < 0.35f)
                && Math.abs(seenMarker - zoneCenter) <= grace;
    }

    private void beginStep() {
        stepTicks = 0;
        // A random phase in 0 to period-1, so each step's marker starts somewhere new.
        sweepTicks = RNG.nextInt(Math.max(1, sweepPeriod));
        // The zone centre falls in 0.25 to 0.75, which keeps the whole zone inside the 0-to-1 bar.
        zoneCenter = 0.25f + RNG.nextFloat() * 0.5f;
    }

    /** Each landed step makes the next one faster and narrower. */
    private void tighten() {
        sweepPeriod = Math.max(20, sweepPeriod - SWEEP_STEP);
        zoneHalf = Math.max(ZONE_HALF_MIN, zoneHalf - ZONE_HALF_STEP);
    }

    private void miss() {
        fails++;
        flash = -1;
        pendingMiss = true;
        beginStep();
    }

    /** Per-tick advance: sweep the marker, run the step timeout. */
    public void tick() {
        sweepTicks++;
        int full = sweepPeriod * 2;
        int phase = sweepTicks % full;
        // Triangle wave: with a period of 30, phase 45 gives 1.5, which folds to 0.5 on the way
        // down.
        marker = (float) phase / sweepPeriod;
        if (marker > 1f) marker = 2f - marker;
        // Shifts the history right by one so slot 0 can take the newest value.
        System.arraycopy(recent, 0, recent, 1, recent.length - 1);
        recent[0] = marker;
        // After 70 ticks with no hit it misses, and because miss restarts the step, a second
        // timeout needs another 70 ticks.
        if (++stepTicks > STEP_TIMEOUT) miss();
    }

    /** True once after each miss. */
    public boolean pollMiss() {
        boolean out = pendingMiss;
        pendingMiss = false;
        return out;
    }

    private int currentKey() {
        // Clamped so currentKey still works after a win, when step equals the sequence length.
        return SEQUENCE[Math.min(step, SEQUENCE.length - 1)];
    }

    public boolean won() {
        return step >= SEQUENCE.length;
    }

    public boolean lost() {
        // With allowedFails at 0 the QTE counts as lost from the very first tick.
        return fails >= allowedFails;
    }

    public void send(ServerPlayer target) {
        CameraNetwork.CHANNEL.send(
                PacketDistributor.PLAYER.with(() -> target),
                new GrabQtePacket(true, currentKey(), marker, zoneCenter, zoneHalf,
                        step, SEQUENCE.length, fails, allowedFails, flash));
        // A hit or miss flash goes out in exactly one packet and is then cleared.
        flash = 0;
    }

    /** Removes this QTE and, if a target is around, tells their client the bar is gone. */
    public void end(ServerPlayer target) {
        // Removal happens even when target is null, so a player who left does not keep a stale
        // entry.
        ACTIVE.remove(targetId);
        if (target != null) {
            CameraNetwork.CHANNEL.send(
                    PacketDistributor.PLAYER.with(() -> target),
                    new GrabQtePacket(false, 0, 0f, 0f, 0f,
                            step, SEQUENCE.length, fails, allowedFails, 0));
        }
    }
}
