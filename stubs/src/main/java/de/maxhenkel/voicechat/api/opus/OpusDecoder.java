// Stand-in for the voice-chat API's OpusDecoder: only what the mod calls, with plain behaviour.
package de.maxhenkel.voicechat.api.opus;

public interface OpusDecoder {
}
