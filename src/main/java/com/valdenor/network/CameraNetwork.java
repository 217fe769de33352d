/*
 * Builds the mod's single SimpleChannel and registers each message type on it with a fixed numeric
 * id, its encode and decode functions, its handler and, for most types, the direction it may
 * travel. register() must run before any message is sent or received. The same table must exist on
 * both client and server, because the receiving side uses the id written ahead of each message to
 * choose the decoder. The other packet classes send their replies through CHANNEL.
 */
package com.valdenor.network;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

public final class CameraNetwork {

    /**
     * This is the version string offered to the peer, and both acceptance predicates require the
     * peer's string to equal it exactly. Change it whenever any registered id or wire layout
     * changes, so that mismatched sides are refused instead of misreading bytes.
     */
    private static final String PROTOCOL = "1";

    /**
     * The channel name pairs the "valdenor" namespace with "main". The supplier reports PROTOCOL,
     * and the two PROTOCOL::equals predicates check the version on the client and on the server.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("valdenor", "main"),
            () -> PROTOCOL,
            PROTOCOL::equals,
            PROTOCOL::equals);

    /**
     * The class holds only static members, so it is never instantiated.
     */
    private CameraNetwork() {
    }

    /**
     * Each call binds an id to one class. Ids must stay unique on this channel and must not be
     * renumbered or reused for another class unless PROTOCOL changes too.
     */
    public static void register() {
        // PlayTapePacket and FlashlightTogglePacket (id 2) are registered without a direction
        // argument, so the channel does not limit which side may send them; every other
        // registration pins one direction.
        CHANNEL.registerMessage(0, PlayTapePacket.class,
                PlayTapePacket::encode,
                PlayTapePacket::decode,
                PlayTapePacket::handle);

        // A registration with PLAY_TO_CLIENT is accepted only when the message arrives at the
        // client. The PLAY_TO_SERVER ones, ids 5, 13, 19, 21 and 23, are accepted only at the
        // server.
        CHANNEL.registerMessage(1, StartIntroPacket.class,
                StartIntroPacket::encode,
                StartIntroPacket::decode,
                StartIntroPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));

        CHANNEL.registerMessage(2, FlashlightTogglePacket.class,
                FlashlightTogglePacket::encode,
                FlashlightTogglePacket::decode,
                FlashlightTogglePacket::handle);

        CHANNEL.registerMessage(3, FlashlightStatePacket.class,
                FlashlightStatePacket::encode,
                FlashlightStatePacket::decode,
                FlashlightStatePacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));

        CHANNEL.registerMessage(4, HuntShakePacket.class,
                HuntShakePacket::encode,
                HuntShakePacket::decode,
                HuntShakePacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));

        // BedHidePacket is a message bound for the server, and its handler needs the sending
        // player.
        CHANNEL.registerMessage(5, BedHidePacket.class,
                BedHidePacket::encode,
                BedHidePacket::decode,
                BedHidePacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER));

        CHANNEL.registerMessage(6, MicStatePacket.class,
                MicStatePacket::encode,
                MicStatePacket::decode,
                MicStatePacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));

        CHANNEL.registerMessage(7, MicLevelPacket.class,
                MicLevelPacket::encode,
                MicLevelPacket::decode,
                MicLevelPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));

        CHANNEL.registerMessage(8, ColossusMusicPacket.class,
                ColossusMusicPacket::encode,
                ColossusMusicPacket::decode,
                ColossusMusicPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));

        CHANNEL.registerMessage(9, DangerFlickerPacket.class,
                DangerFlickerPacket::encode,
                DangerFlickerPacket::decode,
                DangerFlickerPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));

        CHANNEL.registerMessage(10, StartProcessionPacket.class,
                StartProcessionPacket::encode,
                StartProcessionPacket::decode,
                StartProcessionPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));

        CHANNEL.registerMessage(11, ProcessionPhasePacket.class,
                ProcessionPhasePacket::encode,
                ProcessionPhasePacket::decode,
                ProcessionPhasePacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));

        // Ids 12 and 13 form the possession pair: AnguishPossessionPacket travels to the client
        // and AnguishSpaceTapPacket travels to the server.
        CHANNEL.registerMessage(12, AnguishPossessionPacket.class,
                AnguishPossessionPacket::encode,
                AnguishPossessionPacket::decode,
                AnguishPossessionPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));

        CHANNEL.registerMessage(13, AnguishSpaceTapPacket.class,
                AnguishSpaceTapPacket::encode,
                AnguishSpaceTapPacket::decode,
                AnguishSpaceTapPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER));

        CHANNEL.registerMessage(14, VerityJumpscarePacket.class,
                VerityJumpscarePacket::encode,
                VerityJumpscarePacket::decode,
                VerityJumpscarePacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));

        CHANNEL.registerMessage(15, VerityMusicPacket.class,
                VerityMusicPacket::encode,
                VerityMusicPacket::decode,
                VerityMusicPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));

        CHANNEL.registerMessage(16, DreadMusicPacket.class,
                DreadMusicPacket::encode,
                DreadMusicPacket::decode,
                DreadMusicPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));

        // GrabQtePacket goes to the client as id 18, and GrabQteInputPacket goes back to the
        // server as id 19.
        CHANNEL.registerMessage(18, GrabQtePacket.class,
                GrabQtePacket::encode,
                GrabQtePacket::decode,
                GrabQtePacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));

        CHANNEL.registerMessage(19, GrabQteInputPacket.class,
                GrabQteInputPacket::encode,
                GrabQteInputPacket::decode,
                GrabQteInputPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER));

        // Ids 20 to 24 make up the Event Maker exchange. EventMakerActionPacket (21) and
        // EventMakerScrubPacket (23) go to the server, whose handlers answer with
        // EventMakerOpenPacket (20) and EventMakerScenePacket (24). EventMakerFlashPacket (22) is
        // also bound for the client.
        CHANNEL.registerMessage(20, EventMakerOpenPacket.class,
                EventMakerOpenPacket::encode,
                EventMakerOpenPacket::decode,
                EventMakerOpenPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));

        CHANNEL.registerMessage(21, EventMakerActionPacket.class,
                EventMakerActionPacket::encode,
                EventMakerActionPacket::decode,
                EventMakerActionPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER));

        CHANNEL.registerMessage(22, EventMakerFlashPacket.class,
                EventMakerFlashPacket::encode,
                EventMakerFlashPacket::decode,
                EventMakerFlashPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));

        CHANNEL.registerMessage(23, EventMakerScrubPacket.class,
                EventMakerScrubPacket::encode,
                EventMakerScrubPacket::decode,
                EventMakerScrubPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER));

        CHANNEL.registerMessage(24, EventMakerScenePacket.class,
                EventMakerScenePacket::encode,
                EventMakerScenePacket::decode,
                EventMakerScenePacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));

        // A new message takes a fresh id not used above, along with its direction.
        CHANNEL.registerMessage(25, PuppetTiltPacket.class,
                PuppetTiltPacket::encode,
                PuppetTiltPacket::decode,
                PuppetTiltPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));
    }
}
