/*
 * Tests that space-tap packets from the client feed the Anguish possession meter on the server. A
 * tap with no possession running changes nothing, taps during a possession raise the meter against
 * a drain on each tick, and a full meter ends the possession, removes its source and sends a chat
 * line. The tick helper runs one server tick and reads back the possession packet sent to the
 * client.
 */
package com.valdenor.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdenor.TestGame;
import com.valdenor.entity.AnguishEntity;
import com.valdenor.entity.AnguishPossessionEvents;

import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.network.LocalConnection;
import org.junit.jupiter.api.Test;

class AnguishSpaceTapPacketTest {
    /** One server tick of the possession; returns the meter the client was sent. */
    private static float tick(TestGame game) {
        // Clearing first makes the possession packet from this tick the first delivered message.
        LocalConnection.delivered().clear();
        AnguishPossessionEvents.onServerTick(new TickEvent.ServerTickEvent(TickEvent.Phase.END, game.server));
        AnguishPossessionPacket sent = (AnguishPossessionPacket) LocalConnection.delivered().get(0).message();
        // Results from an inactive packet are negated, so one float carries both the state and the
        // meter; -1 means the possession ended with a full meter.
        return sent.active ? sent.meterFraction : -sent.meterFraction;
    }

    @Test
    void spaceTapsFromTheClientRaiseThePossessionMeterUntilItIsFoughtOff() {
        TestGame game = new TestGame();
        ServerPlayer player = game.player(0.5, 0.5, 0f);
        LocalConnection.connect(player);
        try {
            // A tap with no possession running is ignored.
            CameraNetwork.CHANNEL.sendToServer(new AnguishSpaceTapPacket());
            AnguishEntity source = AnguishEntity.spawn(game.level, player);
            AnguishPossessionEvents.start(player, source);
            // 0 shows that the earlier tap was ignored and the meter starts empty.
            assertEquals(0f, tick(game));
            // Each tap adds 12 of 100; the meter then drains 0.55 a tick.
            CameraNetwork.CHANNEL.sendToServer(new AnguishSpaceTapPacket());
            // (12 - 0.55) / 100 = 0.1145.
            assertEquals(0.1145f, tick(game), 1e-5);
            // Eight more taps add 96 to 11.45, which takes the meter past 100 before the drain on
            // this tick.
            for (int i = 0; i < 8; i++) CameraNetwork.CHANNEL.sendToServer(new AnguishSpaceTapPacket());
            assertEquals(-1f, tick(game), "a full meter ends the possession");
            assertFalse(source.m_6084_());
            assertTrue(player.f_8906_.getSentPackets().stream().anyMatch(p -> p instanceof ClientboundSystemChatPacket c
                    && c.content().getString().equals("...you fought it off.")));
        } finally {
            LocalConnection.disconnect();
        }
    }
}
