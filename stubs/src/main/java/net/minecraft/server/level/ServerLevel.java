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
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.MobSpawnEvent;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final StructureManager structureManager = new StructureManager();
    private final DimensionDataStorage dataStorage = new DimensionDataStorage();
    private boolean raining;
    private boolean thundering;

    /** Particles sent to the players within 32 blocks (what the particles packet carries); nothing is drawn here. */
    public final List<SentParticles> sentParticles = new ArrayList<>();

    public record SentParticles(ParticleOptions particle, double x, double y, double z, int count) {
    }

    /** A level over the overworld's flat ground. */
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
    }

    /** A flat dimension: its generator's layers (none: void) bottom up from its dimension type's min_y. */
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, int minY, List<BlockState> ground) {
        super(dimension, false, minY, ground);
        this.server = server;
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

    /** getDataStorage */
    public DimensionDataStorage m_8895_() { return dataStorage; }

    /** structureManager */
    public StructureManager m_215010_() { return structureManager; }

    /** One server tick: the clocks advance (the day clock only while doDaylightCycle is on), then every entity ticks. */
    public void tick(BooleanSupplier hasTimeLeft) {
        gameTime++;
        if (server == null || server.m_129900_().m_46207_(GameRules.f_46140_)) dayTime++;
        if (server != null && server.m_129900_().m_46207_(GameRules.f_46134_) && m_46462_() && gameTime % 400 == 0) {
            for (ServerPlayer player : m_6907_()) spawnMonster(player);
        }
        tickEntities();
    }

    private static final List<EntityType<? extends Monster>> NATURAL_MONSTERS = List.of(EntityType.f_20501_,
            EntityType.f_20524_, EntityType.f_20558_);

    /** Natural spawning, plainly: a vanilla monster on the ground 24 to 40 blocks from the player, through Forge's FinalizeSpawn. */
    private void spawnMonster(ServerPlayer player) {
        EntityType<? extends Monster> type = NATURAL_MONSTERS.get(f_46441_.m_188503_(NATURAL_MONSTERS.size()));
        double angle = f_46441_.m_188500_() * Math.PI * 2;
        double distance = 24 + f_46441_.m_188500_() * 16;
        int x = Mth.m_14107_(player.m_20185_() + Math.cos(angle) * distance);
        int z = Mth.m_14107_(player.m_20189_() + Math.sin(angle) * distance);
        int y = m_6924_(Heightmap.Types.MOTION_BLOCKING, x, z);
        if (y <= m_141937_()) return; // no ground there
        Monster monster = type.m_20615_(this);
        monster.m_7678_(x + 0.5, y, z + 0.5, f_46441_.m_188501_() * 360.0F, 0.0F);
        MobSpawnEvent.FinalizeSpawn event = new MobSpawnEvent.FinalizeSpawn(monster, MobSpawnType.NATURAL);
        MinecraftForge.EVENT_BUS.post(event);
        if (!event.isSpawnCancelled()) m_7967_(monster);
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
