/*
 * Runs the possession that an anguish hands over on eye contact. start records where the player
 * stood and keys a State by their UUID in ACTIVE. onSpaceTap raises the meter, and each server
 * tick drains it, lifts the player for the rise period, then keeps them in place. Every tick the
 * meter fraction is pushed to that player's client. The entry is dropped, and its anguish
 * discarded, once the meter is full or the player is gone, dead or outside a server level.
 */
package com.valdenor.entity;

import com.valdenor.network.AnguishPossessionPacket;
import com.valdenor.network.CameraNetwork;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

@Mod.EventBusSubscriber(modid = "valdenor")
public final class AnguishPossessionEvents {

    /**
     * The meter starts at 0 and each tap adds 12, so nine taps are the fewest that can fill it.
     * Decay is 0.55 per tick, so taps must come more often than about once every 22 ticks (12 /
     * 0.55) for the meter to gain at all.
     */
    private static final float METER_MAX = 100f;
    private static final float DECAY_PER_TICK = 0.55f;
    private static final float SPACE_TAP_BOOST = 12f;

    /**
     * how many ticks the player is lifted, and how far per tick, before the
     * rise stops.
     */
    private static final int RISE_TICKS = 140;
    /**
     * The player is moved on rise ticks 1 to 139 only, so the highest point is 139 × 0.28 ≈ 38.9
     * blocks above the start.
     */
    private static final double RISE_PER_TICK = 0.28;

    /**
     * Per-player progress. source is the anguish to discard at the end, basePos is fixed at start,
     * and released flips once the rise is over.
     */
    private static final class State {
        final AnguishEntity source;
        float meter;
        Vec3 basePos;
        int riseTicks;
        boolean released;

        State(AnguishEntity source) {
            this.source = source;
        }
    }

    private static final Map<UUID, State> ACTIVE = new HashMap<>();

    private AnguishPossessionEvents() {}

    public static void start(ServerPlayer player, AnguishEntity source) {
        State state = new State(source);
        state.basePos = player.m_20182_();
        ACTIVE.put(player.m_20148_(), state);
        // Tells the client straight away that the possession is active, with an empty meter.
        sendUpdate(player, true, 0f);
    }

    /** called when the client reports a spacebar tap. */
    public static void onSpaceTap(ServerPlayer player) {
        State state = ACTIVE.get(player.m_20148_());
        if (state != null) {
            // Each tap is capped at 100. Taps from players with no entry are ignored.
            state.meter = Math.min(METER_MAX, state.meter + SPACE_TAP_BOOST);
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || ACTIVE.isEmpty()) {
            return;
        }
        // Entries are removed through the iterator, not through ACTIVE, so the map can shrink
        // safely mid-loop.
        Iterator<Map.Entry<UUID, State>> it = ACTIVE.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, State> entry = it.next();
            ServerPlayer player = event.getServer().m_6846_().m_11259_(entry.getKey());
            State state = entry.getValue();
            if (player == null || !player.m_6084_() || !(player.m_9236_() instanceof ServerLevel level)) {
                if (player != null) {
                    sendUpdate(player, false, 0f);
                }
                // player logged out / died before this finished - still need to discard the source
                if (state.source.m_6084_()) {
                    state.source.m_146870_();
                }
                it.remove();
                continue;
            }
            if (tick(level, player, state)) {
                it.remove();
            }
        }
    }

    // returns true once the meter has been filled and the entry can be dropped
    private static boolean tick(ServerLevel level, ServerPlayer player, State state) {
        // The full check runs before decay, so a tap that reaches 100 wins on the next tick
        // instead of being pulled back to 99.45.
        if (state.meter >= METER_MAX) {
            win(player, state);
            return true;
        }

        state.meter = Math.max(0f, state.meter - DECAY_PER_TICK);

        if (state.released) {
            sendUpdate(player, true, state.meter / METER_MAX);
            return false;
        }

        state.riseTicks++;
        if (state.riseTicks >= RISE_TICKS) {
            // rise is over - stop lifting, the meter keeps running
            state.released = true;
            sendUpdate(player, true, state.meter / METER_MAX);
            return false;
        }

        // lift the player straight up from where the possession started
        double newY = state.basePos.f_82480_ + RISE_PER_TICK * state.riseTicks;
        player.m_6021_(state.basePos.f_82479_, newY, state.basePos.f_82481_);
        sendUpdate(player, true, state.meter / METER_MAX);
        return false;
    }

    private static void win(ServerPlayer player, State state) {
        // Sends inactive with a full meter so the client can show the win before closing.
        sendUpdate(player, false, 1f);
        player.m_213846_(Component.m_237113_("...you fought it off.")
                .m_130944_(ChatFormatting.GRAY, ChatFormatting.ITALIC));
        if (state.source.m_6084_()) {
            state.source.m_146870_();
        }
    }

    private static void sendUpdate(ServerPlayer player, boolean active, float meter) {
        CameraNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new AnguishPossessionPacket(active, meter));
    }
}
