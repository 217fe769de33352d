// Stand-in for Minecraft's AbstractClientPlayer: a player as the client sees it, with its game mode.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

public abstract class AbstractClientPlayer extends Player {
    /** The game mode the server reported for this player. */
    public GameType gameMode = GameType.SURVIVAL;

    protected AbstractClientPlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
    }

    /** isCreative */
    @Override
    public boolean m_7500_() {
        // The game mode is a field here; Minecraft's reads it from the connection's player info.
        return gameMode == GameType.CREATIVE;
    }

    /** isSpectator */
    @Override
    public boolean m_5833_() {
        return gameMode == GameType.SPECTATOR;
    }
}
