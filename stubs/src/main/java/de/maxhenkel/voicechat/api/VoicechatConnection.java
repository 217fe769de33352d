// Stand-in for the voice-chat API's VoicechatConnection: only what the mod calls, with plain behaviour.
package de.maxhenkel.voicechat.api;

public interface VoicechatConnection {
}
