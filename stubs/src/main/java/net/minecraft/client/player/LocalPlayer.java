// Stand-in for Minecraft's LocalPlayer: the player this client controls.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;

public class LocalPlayer extends AbstractClientPlayer {
    /** What asking the server to respawn does; the host that runs the integrated server sets it. */
    public Runnable respawnRequest = () -> { };

    /** A message shown to this player by the client itself (chat, or the action bar when overlay). */
    public record Shown(Component message, boolean overlay) {
    }

    /** The messages shown so far, for the host to print; the reader may clear it. */
    public final List<Shown> shown = new ArrayList<>();

    public LocalPlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
    }

    /** respawn: asks the server to respawn this player */
    public void m_7583_() {
        respawnRequest.run();
    }

    /** displayClientMessage */
    @Override
    public void m_5661_(Component message, boolean overlay) {
        // The message is only recorded here; Minecraft's shows it in chat or the action bar.
        shown.add(new Shown(message, overlay));
    }
}
