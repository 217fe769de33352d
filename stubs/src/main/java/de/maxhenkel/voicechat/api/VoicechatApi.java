// Stand-in for the voice-chat API's VoicechatApi: what a plugin may ask the voice-chat mod for.
package de.maxhenkel.voicechat.api;

import de.maxhenkel.voicechat.api.opus.OpusDecoder;

public interface VoicechatApi {
    OpusDecoder createDecoder();
}
