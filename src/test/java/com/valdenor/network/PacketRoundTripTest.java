/*
 * Tests each network packet's codec by encoding one instance into a fresh buffer, decoding it back
 * and comparing every instance field through reflection. A decode that leaves bytes unread also
 * fails the test. MicStatePacket is run with its two booleans in both orders, and
 * VerityMusicPacket is run once for each Action constant.
 */
package com.valdenor.network;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.function.BiConsumer;
import java.util.function.Function;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import net.minecraft.network.FriendlyByteBuf;
import org.junit.jupiter.api.Test;

class PacketRoundTripTest {

    /** Encodes, decodes, and checks every field came back and the buffer was read to its end. */
    private static <T> void roundTrip(T msg, BiConsumer<T, FriendlyByteBuf> encode, Function<FriendlyByteBuf, T> decode)
            throws IllegalAccessException {
        ByteBuf raw = Unpooled.buffer();
        FriendlyByteBuf buf = new FriendlyByteBuf(raw);
        encode.accept(msg, buf);
        T back = decode.apply(buf);
        // Leftover bytes mean encode wrote something that decode never read.
        assertEquals(0, raw.readableBytes(), msg.getClass().getSimpleName() + " left bytes unread");
        for (Field f : msg.getClass().getDeclaredFields()) {
            // Static fields are constants shared by all instances, not state carried by one
            // message, so they are skipped.
            if (Modifier.isStatic(f.getModifiers())) continue;
            // Packet fields may be private; setAccessible lets the reflective read reach them.
            f.setAccessible(true);
            // Values are compared with equals on their boxed forms, so floats must come back
            // bit-for-bit equal, not merely close.
            assertEquals(f.get(msg), f.get(back), msg.getClass().getSimpleName() + "." + f.getName());
        }
    }

    @Test
    void everyPacketDecodesWhatItEncodes() throws IllegalAccessException {
        // Values differ per field, so a decode that swaps or drops a field fails.
        roundTrip(new ColossusMusicPacket(true), ColossusMusicPacket::encode, ColossusMusicPacket::decode);
        roundTrip(new DreadMusicPacket(true), DreadMusicPacket::encode, DreadMusicPacket::decode);
        roundTrip(new EventMakerFlashPacket(0x80FF2010, 300), EventMakerFlashPacket::encode, EventMakerFlashPacket::decode);
        roundTrip(new HuntShakePacket(1200, true), HuntShakePacket::encode, HuntShakePacket::decode);
        roundTrip(new MicLevelPacket(0.73f, true), MicLevelPacket::encode, MicLevelPacket::decode);
        // Opposite flag orders catch a decode that reads the two booleans in swapped order.
        roundTrip(new MicStatePacket(true, false), MicStatePacket::encode, MicStatePacket::decode);
        roundTrip(new MicStatePacket(false, true), MicStatePacket::encode, MicStatePacket::decode);
        roundTrip(new PlayTapePacket(5), PlayTapePacket::encode, PlayTapePacket::decode);
        roundTrip(new PuppetTiltPacket(4711, -35.5f, 12.25f), PuppetTiltPacket::encode, PuppetTiltPacket::decode);
        roundTrip(new StartIntroPacket(), StartIntroPacket::encode, StartIntroPacket::decode);
        roundTrip(new VerityJumpscarePacket(true, 0.625f), VerityJumpscarePacket::encode, VerityJumpscarePacket::decode);
        // Every Action constant is tried, so a codec that maps any one value wrongly fails.
        for (VerityMusicPacket.Action a : VerityMusicPacket.Action.values()) {
            roundTrip(new VerityMusicPacket(a), VerityMusicPacket::encode, VerityMusicPacket::decode);
        }
    }
}
