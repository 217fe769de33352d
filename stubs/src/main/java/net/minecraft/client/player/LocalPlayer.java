// Stand-in for Minecraft's LocalPlayer: the player this client controls.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;

public class LocalPlayer extends AbstractClientPlayer {
    /** What asking the server to respawn does; the host that runs the integrated server sets it. */
    public Runnable respawnRequest = () -> { };

    public LocalPlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
    }

    /** respawn: asks the server to respawn this player */
    public void m_7583_() {
        respawnRequest.run();
    }
}
