// Stand-in for the voice-chat API's VoicechatConnection: a player's voice connection.
package de.maxhenkel.voicechat.api;

public interface VoicechatConnection {
    ServerPlayer getPlayer();
}
