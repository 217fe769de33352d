// Stand-in for the voice-chat API's MicrophonePacketEvent: only what the mod calls, with plain behaviour.
package de.maxhenkel.voicechat.api.events;

public interface MicrophonePacketEvent {
}
