// Stand-in for the voice-chat API's ServerPlayer: the voice-chat mod's view of a player.
package de.maxhenkel.voicechat.api;

import java.util.UUID;

public interface ServerPlayer {
    UUID getUuid();
}
