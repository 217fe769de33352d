// Stand-in for Minecraft's ServerPlayer: the player on the server, with its connection, game mode and camera.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import java.util.Set;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.RelativeMovement;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

/**
 * Keeps a server player's game mode, camera and connection; teleports may move it to another level
 * before its connection sets the new position, and messages are stored in that connection as
 * system-chat packets. Unlike Minecraft, every player gets permission level 4, updating abilities
 * sends nothing to a client, setting the camera only stores the entity, and a game-mode change
 * only sets the ability flags.
 */
public class ServerPlayer extends Player {
    private final MinecraftServer server;
    public ServerGamePacketListenerImpl f_8906_;
    private GameType gameType = GameType.SURVIVAL;
    private Entity camera = this;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
        this.f_8906_ = new ServerGamePacketListenerImpl(this);
    }

    @Override
    public MinecraftServer m_20194_() {
        return server;
    }

    public ServerLevel m_284548_() {
        return (ServerLevel) m_9236_();
    }

    public ServerLevel serverLevel() {
        return m_284548_();
    }

    public PlayerAdvancements m_8960_() {
        return server.m_6846_().m_11296_(this);
    }

    // ---- game mode

    public boolean m_143403_(GameType gameType) {
        if (this.gameType == gameType) {
            return false;
        }
        this.gameType = gameType;
        boolean creative = gameType == GameType.CREATIVE;
        boolean spectator = gameType == GameType.SPECTATOR;
        m_150110_().f_35936_ = creative || spectator;
        m_150110_().f_35935_ = spectator || (creative && m_150110_().f_35935_);
        m_150110_().f_35934_ = creative || spectator;
        m_150110_().f_35937_ = creative;
        m_6885_();
        return true;
    }

    @Override
    public boolean m_7500_() {
        return gameType == GameType.CREATIVE;
    }

    @Override
    public boolean m_5833_() {
        return gameType == GameType.SPECTATOR;
    }

    /** The host's one player owns its single-player world, which allows commands: level 4. */
    @Override
    protected int m_8088_() {
        return 4;
    }

    /** Sends the abilities to the client; there is no client here to tell. */
    public void m_6885_() {
    }

    // ---- camera and teleports

    public Entity m_8954_() {
        return camera;
    }

    public void m_9213_(Entity entity) {
        this.camera = entity == null ? this : entity;
    }

    /** Moves to the given level and place; relative parts are offsets from the current values. */
    public boolean m_264318_(ServerLevel level, double x, double y, double z, Set<RelativeMovement> relative,
            float yRot, float xRot) {
        double nx = relative.contains(RelativeMovement.X) ? m_20185_() + x : x;
        double ny = relative.contains(RelativeMovement.Y) ? m_20186_() + y : y;
        double nz = relative.contains(RelativeMovement.Z) ? m_20189_() + z : z;
        float ny2 = relative.contains(RelativeMovement.Y_ROT) ? m_146908_() + yRot : yRot;
        float nx2 = relative.contains(RelativeMovement.X_ROT) ? m_146909_() + xRot : xRot;
        if (level != m_9236_()) {
            ServerLevel old = m_284548_();
            old.m_143261_(this, RemovalReason.CHANGED_DIMENSION);
            m_146912_();
            setLevel(level);
            level.m_8817_(this);
        }
        m_8127_();
        f_8906_.m_9774_(nx, ny, nz, ny2, nx2);
        m_5616_(ny2);
        return true;
    }

    // ---- messages, sent to the client as packets

    @Override
    public void m_5661_(Component message, boolean overlay) {
        f_8906_.m_9829_(new ClientboundSystemChatPacket(message, overlay));
    }

    @Override
    public void m_213846_(Component message) {
        f_8906_.m_9829_(new ClientboundSystemChatPacket(message, false));
    }
}
