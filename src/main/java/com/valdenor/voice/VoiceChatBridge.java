package com.valdenor.voice;

import com.valdenor.ValdeNor;
import com.valdenor.entity.BedHideEvents;

import de.maxhenkel.voicechat.api.ForgeVoicechatPlugin;
import de.maxhenkel.voicechat.api.VoicechatApi;
import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.events.EventRegistration;
import de.maxhenkel.voicechat.api.events.MicrophonePacketEvent;
import de.maxhenkel.voicechat.api.opus.OpusDecoder;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Simple Voice Chat integration for the bed event.
 *
 * <p>Listens for {@link MicrophonePacketEvent}, decodes the Opus packet of
 * players that {@link BedHideEvents} is listening to, and reports their
 * microphone level. If decoding fails, no level is reported for that packet.
 */
@ForgeVoicechatPlugin
public class VoiceChatBridge implements VoicechatPlugin {

    /** RMS (normalised to full scale) that counts as "full volume". */
    private static final float FULL_SCALE_RMS = 0.25f;

    private static volatile boolean present;

    public static boolean isPresent() {
        return present;
    }

    private VoicechatApi api;
    private final Map<UUID, OpusDecoder> decoders = new ConcurrentHashMap<>();

    /** One-time proof that voice data actually reaches the server. */
    private static volatile boolean loggedFirstPacketEver;
    /** Per-player proof-of-hearing, logged once each. */
    private final Set<UUID> loggedFirstPacketFor = ConcurrentHashMap.newKeySet();

    @Override
    public String getPluginId() {
        return "valdenor";
    }

    @Override
    public void initialize(VoicechatApi api) {
        this.api = api;
        // Volatile so event threads see the flag once the plugin has been initialised.
        present = true;
        ValdeNor.LOGGER.info("[Butler's Strike] Simple Voice Chat found - the bed event can hear you.");
    }

    @Override
    public void registerEvents(EventRegistration registration) {
        registration.registerEvent(MicrophonePacketEvent.class, this::onMicrophone);
    }

    private void onMicrophone(MicrophonePacketEvent event) {
        VoicechatConnection sender = event.getSenderConnection();
        // Packets can arrive before initialize has stored the API, and packets without a sender
        // connection cannot be tied to a player.
        if (sender == null || api == null) return;

        // The check and the set are not atomic, so concurrent first packets may log this line more
        // than once.
        if (!loggedFirstPacketEver) {
            loggedFirstPacketEver = true;
            ValdeNor.LOGGER.info(
                    "[Butler's Strike] Voice data is reaching the server (first packet received)"
                            + " - the pipeline is alive.");
        }

        UUID id = sender.getPlayer().getUuid();

        // Only players who are actively being listened for are decoded.
        // Everyone else's voice is dropped before any work happens.
        if (!BedHideEvents.isListeningTo(id)) {
            // Also release any decoder we built for them while they were live.
            OpusDecoder stale = decoders.remove(id);
            if (stale != null) stale.close();
            // Clearing this makes the per-player log line appear again when the player is listened
            // to later.
            loggedFirstPacketFor.remove(id);
            return;
        }

        // Log the first packet heard from each listened-to player.
        if (loggedFirstPacketFor.add(id)) {
            ValdeNor.LOGGER.info("[Butler's Strike] Hearing player {} for the bed event.", id);
        }

        byte[] opus = event.getPacket().getOpusEncodedData();
        if (opus == null || opus.length == 0) return;

        try {
            // One decoder per player, because Opus decoding keeps state between consecutive
            // packets of the same stream.
            OpusDecoder decoder = decoders.computeIfAbsent(id, k -> api.createDecoder());
            short[] pcm = decoder.decode(opus);
            if (pcm == null || pcm.length == 0) return;
            // RMS of 0.25 or more reports 1.0; e.g. an RMS of 0.1 gives a level of 0.4.
            float level = Math.min(1f, rms(pcm) / FULL_SCALE_RMS);
            BedHideEvents.reportMicLevel(id, level);
        } catch (Exception e) {
            // Drop the decoder so a fresh one is created for the next packet.
            ValdeNor.LOGGER.warn("[Butler's Strike] Could not read voice level: {}", e.toString());
            // The decoder may hold state that made decoding fail, so it is discarded and a fresh
            // one is built on the next packet.
            OpusDecoder broken = decoders.remove(id);
            if (broken != null) try { broken.close(); } catch (Exception ignored) {}
        }
    }

    /** Root-mean-square of the PCM frame, normalised to full scale. */
    private static float rms(short[] pcm) {
        long sum = 0;
        for (short s : pcm) sum += (long) s * s;
        // Sum of squares uses long so 32767² per sample cannot overflow int; dividing by 32768
        // maps a full-scale square wave to about 1.0.
        return (float) (Math.sqrt((double) sum / pcm.length) / 32768.0);
    }
}
