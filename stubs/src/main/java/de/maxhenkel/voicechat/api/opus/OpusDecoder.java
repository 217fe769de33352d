// Stand-in for the voice-chat API's OpusDecoder: turns Opus frames into 16-bit PCM (48 kHz mono).
package de.maxhenkel.voicechat.api.opus;

public interface OpusDecoder {
    short[] decode(byte[] data);

    void close();
}
