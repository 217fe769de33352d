// Stand-in for the voice-chat API's MicrophonePacket: one Opus-encoded frame from a player's microphone.
package de.maxhenkel.voicechat.api.packets;

public interface MicrophonePacket {
    byte[] getOpusEncodedData();
}
