// Stand-in for Minecraft's ServerLevel: the server's level of one dimension, with its players, time and weather.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final StructureManager structureManager = new StructureManager();
    private boolean raining;
    private boolean thundering;

    /** Particles sent to the players within 32 blocks (what the particles packet carries); nothing is drawn here. */
    public final List<SentParticles> sentParticles = new ArrayList<>();

    public record SentParticles(ParticleOptions particle, double x, double y, double z, int count) {
    }

    /** False for a dimension whose generator has no layers: air everywhere until something is set. */
    private final boolean ground;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        this(server, dimension, true);
    }

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, boolean ground) {
        super(dimension, false);
        this.server = server;
        this.ground = ground;
    }

    @Override
    protected BlockState groundAt(BlockPos pos) {
        return ground ? super.groundAt(pos) : Blocks.f_50016_.m_49966_();
    }

    /** getServer */
    public MinecraftServer m_7654_() { return server; }

    @Override
    public MinecraftServer getServer() { return m_7654_(); }

    /** removePlayerImmediately: the player leaves this level (e.g. for another dimension). */
    public void m_143261_(ServerPlayer player, Entity.RemovalReason reason) {
        player.m_142687_(reason);
        forget(player);
    }

    /** addDuringTeleport: an entity arriving from another level joins this one. */
    public void m_8817_(Entity entity) {
        m_7967_(entity);
    }

    /** structureManager */
    public StructureManager m_215010_() { return structureManager; }

    /** One server tick: the clocks advance (the day clock only while doDaylightCycle is on), then every entity ticks. */
    public void tick(BooleanSupplier hasTimeLeft) {
        gameTime++;
        if (server == null || server.m_129900_().m_46207_(GameRules.f_46140_)) dayTime++;
        tickEntities();
    }

    /** setDayTime */
    public void m_8615_(long time) { this.dayTime = time; }

    /** setWeatherParameters */
    public void m_8606_(int clearTime, int rainTime, boolean raining, boolean thundering) {
        this.raining = raining;
        this.thundering = thundering;
    }

    /** isRaining */
    public boolean m_46471_() { return raining; }

    public boolean isThundering() { return thundering; }

    /** getSharedSpawnPos: the top of the ground at the world origin. */
    public BlockPos m_220360_() {
        return new BlockPos(0, m_6924_(Heightmap.Types.MOTION_BLOCKING, 0, 0), 0);
    }

    @Override
    public List<ServerPlayer> m_6907_() {
        List<ServerPlayer> players = new ArrayList<>();
        for (Player p : super.m_6907_()) {
            if (p instanceof ServerPlayer sp) players.add(sp);
        }
        return players;
    }

    /** getPlayers passing a test */
    public List<ServerPlayer> m_8795_(Predicate<? super ServerPlayer> test) {
        List<ServerPlayer> found = new ArrayList<>();
        for (ServerPlayer p : m_6907_()) {
            if (test.test(p)) found.add(p);
        }
        return found;
    }

    /** getEntity by UUID */
    public Entity m_8791_(UUID id) {
        for (Entity e : activeEntities()) {
            if (e.m_20148_().equals(id)) return e;
        }
        return null;
    }

    /** getAllEntities */
    public Iterable<Entity> m_8583_() { return activeEntities(); }

    /** sendParticles: nothing is drawn; returns how many players are near enough (32 blocks) to be sent them. */
    public <T extends ParticleOptions> int m_8767_(T particle, double x, double y, double z, int count, double dx,
            double dy, double dz, double speed) {
        int sent = 0;
        for (ServerPlayer p : m_6907_()) {
            if (p.m_20275_(x, y, z) < 32.0 * 32.0) sent++;
        }
        if (sent > 0) sentParticles.add(new SentParticles(particle, x, y, z, count));
        return sent;
    }
}
