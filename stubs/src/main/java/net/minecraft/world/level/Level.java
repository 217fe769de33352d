// Stand-in for Minecraft's Level: block states in a map over a flat ground, entities in a list, time as counters.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;

public abstract class Level implements BlockGetter {
    /** OVERWORLD */
    public static final ResourceKey<Level> f_46428_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("overworld"));

    /** The top of the overworld's flat ground: every block at or below this height is ground unless set otherwise. */
    public static final int GROUND_TOP = 63;
    private static final int MIN_Y = -64;
    private static final int MAX_Y = 320;

    /** random */
    public final RandomSource f_46441_ = RandomSource.m_216327_();

    private final ResourceKey<Level> dimension;
    private final boolean clientSide;
    /** The dimension type's min_y, and the flat ground's blocks from there up (a flat generator's layers; none: void). */
    private final int minY;
    private final List<BlockState> ground;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private final DamageSources damageSources = new DamageSources();
    /** A world is created hardcore when the host is started with -Dstandin.hardcore=true. */
    private final LevelData levelData = new LevelData(Boolean.getBoolean("standin.hardcore"));
    private final ChunkSource chunkSource = new ChunkSource();
    /** Every sound played in this level, in order, for whoever prints them; the reader may clear it. */
    public final List<PlayedSound> playedSounds = new ArrayList<>();
    protected long gameTime;
    protected long dayTime;

    /** A level over the overworld's flat ground: bedrock at MIN_Y, stone, and grass on top at GROUND_TOP. */
    protected Level(ResourceKey<Level> dimension, boolean clientSide) {
        this(dimension, clientSide, MIN_Y, overworldGround());
    }

    protected Level(ResourceKey<Level> dimension, boolean clientSide, int minY, List<BlockState> ground) {
        this.dimension = dimension;
        this.clientSide = clientSide;
        this.minY = minY;
        this.ground = List.copyOf(ground);
    }

    private static List<BlockState> overworldGround() {
        List<BlockState> ground = new ArrayList<>(Collections.nCopies(GROUND_TOP - MIN_Y + 1, Blocks.f_50069_.m_49966_()));
        ground.set(0, Blocks.f_50752_.m_49966_());
        ground.set(GROUND_TOP - MIN_Y, Blocks.f_50440_.m_49966_());
        return ground;
    }

    /** A sound played at a position, and for whom it was not sent (the player who caused it, if any). */
    public record PlayedSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source,
            float volume, float pitch) {
    }

    /** dimension */
    public ResourceKey<Level> m_46472_() { return dimension; }

    /** isClientSide */
    public boolean m_5776_() { return clientSide; }

    public boolean isClientSide() { return m_5776_(); }

    /** getRandom */
    public RandomSource m_213780_() { return f_46441_; }

    public RandomSource getRandom() { return m_213780_(); }

    /** getLevelData */
    public LevelData m_6106_() { return levelData; }

    /** getChunkSource */
    public ChunkSource m_7726_() { return chunkSource; }

    /** The server running this level; a client-side level has none. */
    public MinecraftServer getServer() { return null; }

    /** damageSources */
    public DamageSources m_269111_() { return damageSources; }

    public DamageSources damageSources() { return m_269111_(); }

    // ---- time ----

    /** getGameTime */
    public long m_46467_() { return gameTime; }

    /** getDayTime */
    public long m_46468_() { return dayTime; }

    public long getDayTime() { return m_46468_(); }

    /** isNight: the sun is down (day clock 13000..22999). */
    public boolean m_46462_() {
        // Decided by the clock alone; Minecraft asks how dark the sky is, which rain darkens too,
        // and a fixed-time dimension never has day.
        long t = Math.floorMod(m_46468_(), 24000L);
        return t >= 13000L && t < 23000L;
    }

    /** isDay */
    public boolean m_46461_() { return !m_46462_(); }

    // ---- blocks ----

    /** getMinBuildHeight */
    public int m_141937_() { return minY; }

    /** getMaxBuildHeight (exclusive) */
    public int m_151558_() { return MAX_Y; }

    /** isLoaded: every chunk is loaded; only positions outside the build height are not. */
    public boolean m_46749_(BlockPos pos) {
        // The top is 320 for every level here; Minecraft takes it from the dimension type, so the
        // nether stops at 256.
        return pos.m_123342_() >= minY && pos.m_123342_() < MAX_Y;
    }

    /** hasChunkAt: every chunk exists. */
    public boolean m_46805_(BlockPos pos) { return true; }

    /** The block a position holds before anything is set there: the flat ground, air above it. */
    protected BlockState groundAt(BlockPos pos) {
        int layer = pos.m_123342_() - minY;
        return layer >= 0 && layer < ground.size() ? ground.get(layer) : Blocks.f_50016_.m_49966_();
    }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        BlockState state = blocks.get(pos);
        return state != null ? state : groundAt(pos);
    }

    public BlockState getBlockState(BlockPos pos) { return m_8055_(pos); }

    @Override
    public BlockEntity m_7702_(BlockPos pos) { return blockEntities.get(pos); }

    /** setBlock: stores the state (making or dropping its block entity); false when nothing changed. */
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        // The flags are ignored: no neighbour or shape updates and nothing sent to clients, as
        // flags 1 and 2 ask for in Minecraft.
        if (!m_46749_(pos)) return false;
        BlockPos key = pos.m_7949_();
        BlockState old = m_8055_(key);
        if (old.equals(state)) return false;
        blocks.put(key, state);
        if (old.m_60734_() != state.m_60734_()) {
            blockEntities.remove(key);
            BlockEntity be = state.m_60734_().newBlockEntity(key, state);
            if (be != null) blockEntities.put(key, be);
        }
        return true;
    }

    /** setBlockAndUpdate */
    public boolean m_46597_(BlockPos pos, BlockState state) { return m_7731_(pos, state, 3); }

    /** destroyBlock: replaces the block with its fluid (or air); drops are not made by the stand-in. */
    public boolean m_46961_(BlockPos pos, boolean drop) { return m_7740_(pos, drop, null, 512); }

    public boolean m_7740_(BlockPos pos, boolean drop, Entity breaker, int recursionLeft) {
        // No break particles or sound are played and breaker and recursionLeft go unused;
        // Minecraft plays them, except for fire, before replacing the block.
        BlockState state = m_8055_(pos);
        if (state.m_60795_()) return false;
        BlockState left = state.m_60819_().m_76178_() ? Blocks.f_50016_.m_49966_() : state;
        return m_7731_(pos, left, 3);
    }

    /** canSeeSky: nothing solid above the position up to the build limit. */
    public boolean m_45527_(BlockPos pos) {
        for (int y = pos.m_123342_() + 1; y < MAX_Y; y++) {
            BlockState above = m_8055_(new BlockPos(pos.m_123341_(), y, pos.m_123343_()));
            if (Heightmap.Types.MOTION_BLOCKING.isOpaque().test(above)) return false;
        }
        return true;
    }

    /** getHeight: the y just above the highest block of the column that counts for the heightmap. */
    public int m_6924_(Heightmap.Types type, int x, int z) {
        for (int y = MAX_Y - 1; y >= minY; y--) {
            if (type.isOpaque().test(m_8055_(new BlockPos(x, y, z)))) return y + 1;
        }
        return minY;
    }

    /** clip: walks the ray block by block and returns the first block shape it enters. */
    public BlockHitResult m_45547_(ClipContext ctx) {
        Vec3 from = ctx.m_45702_();
        Vec3 to = ctx.m_45693_();
        double[] o = {from.x, from.y, from.z};
        double[] d = {to.x - from.x, to.y - from.y, to.z - from.z};
        int[] cell = {(int) Math.floor(o[0]), (int) Math.floor(o[1]), (int) Math.floor(o[2])};
        int[] step = new int[3];
        double[] tMax = new double[3];
        double[] tDelta = new double[3];
        for (int i = 0; i < 3; i++) {
            step[i] = d[i] > 0 ? 1 : d[i] < 0 ? -1 : 0;
            tDelta[i] = d[i] == 0 ? Double.POSITIVE_INFINITY : Math.abs(1.0 / d[i]);
            tMax[i] = d[i] > 0 ? (cell[i] + 1 - o[i]) / d[i] : d[i] < 0 ? (o[i] - cell[i]) / -d[i] : Double.POSITIVE_INFINITY;
        }
        while (true) {
            BlockPos pos = new BlockPos(cell[0], cell[1], cell[2]);
            BlockHitResult hit = clipBlock(ctx, pos, o, d);
            if (hit != null) return hit;
            int axis = tMax[0] <= tMax[1] && tMax[0] <= tMax[2] ? 0 : tMax[1] <= tMax[2] ? 1 : 2;
            if (tMax[axis] > 1.0) break;
            cell[axis] += step[axis];
            tMax[axis] += tDelta[axis];
        }
        Vec3 back = from.m_82546_(to);
        return BlockHitResult.m_82426_(to, Direction.m_122366_(back.x, back.y, back.z), BlockPos.m_274446_(to));
    }

    private BlockHitResult clipBlock(ClipContext ctx, BlockPos pos, double[] o, double[] d) {
        BlockState state = m_8055_(pos);
        // The block mode and entity are not consulted, unlike Minecraft, which picks the collider,
        // outline or visual shape by mode.
        List<AABB> boxes = new ArrayList<>(state.m_60812_(this, pos).m_83299_());
        // SOURCE_ONLY acts as ANY here; in Minecraft it stops only at source fluids.
        if (ctx.fluidMode() != ClipContext.Fluid.NONE && !state.m_60819_().m_76178_()) {
            boxes.add(new AABB(0, 0, 0, 1, state.m_60819_().m_76155_(this, pos), 1));
        }
        double bestT = Double.POSITIVE_INFINITY;
        Direction bestFace = null;
        for (AABB local : boxes) {
            AABB box = local.m_82338_(pos);
            double[] min = {box.f_82288_, box.f_82289_, box.f_82290_};
            double[] max = {box.f_82291_, box.f_82292_, box.f_82293_};
            double tEnter = 0.0, tExit = 1.0;
            int enterAxis = -1;
            boolean hit = true;
            for (int i = 0; i < 3 && hit; i++) {
                if (d[i] == 0) {
                    hit = o[i] >= min[i] && o[i] <= max[i];
                    continue;
                }
                double t1 = (min[i] - o[i]) / d[i], t2 = (max[i] - o[i]) / d[i];
                double near = Math.min(t1, t2), far = Math.max(t1, t2);
                if (near > tEnter) {
                    tEnter = near;
                    enterAxis = i;
                }
                tExit = Math.min(tExit, far);
                hit = tEnter <= tExit;
            }
            if (hit && tEnter < bestT) {
                bestT = tEnter;
                bestFace = enterAxis < 0 ? Direction.m_122366_(-d[0], -d[1], -d[2]) : faceOf(enterAxis, d[enterAxis]);
            }
        }
        if (bestFace == null) return null;
        Vec3 at = new Vec3(o[0] + d[0] * bestT, o[1] + d[1] * bestT, o[2] + d[2] * bestT);
        return new BlockHitResult(at, bestFace, pos, bestT == 0.0);
    }

    private static Direction faceOf(int axis, double dir) {
        return switch (axis) {
            case 0 -> dir > 0 ? Direction.WEST : Direction.EAST;
            case 1 -> dir > 0 ? Direction.DOWN : Direction.UP;
            default -> dir > 0 ? Direction.NORTH : Direction.SOUTH;
        };
    }

    // ---- entities ----

    /** The entities now in this level: added, not removed, and not moved to another level. */
    protected List<Entity> activeEntities() {
        List<Entity> active = new ArrayList<>();
        for (Entity e : entities) {
            if (!e.m_213877_() && e.m_9236_() == this) active.add(e);
        }
        return active;
    }

    /** addFreshEntity: fires EntityJoinLevelEvent; a cancelled join keeps the entity out. */
    public boolean m_7967_(Entity entity) {
        // Only this same entity already here is refused and a removed one is let back in;
        // Minecraft's server level refuses a removed entity and any UUID already present.
        if (entities.contains(entity) && entity.m_9236_() == this && !entity.m_213877_()) return false;
        if (MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this))) return false;
        entities.remove(entity);
        entities.add(entity);
        return true;
    }

    public boolean addFreshEntity(Entity entity) { return m_7967_(entity); }

    /** Drops an entity from this level's list at once. */
    protected void forget(Entity entity) {
        entities.remove(entity);
    }

    /** Ticks every entity in the level once and forgets the removed ones. */
    protected void tickEntities() {
        for (Entity e : activeEntities()) {
            if (!e.m_213877_() && e.m_9236_() == this) e.tick();
        }
        entities.removeIf(e -> e.m_213877_() || e.m_9236_() != this);
    }

    /** getEntity by network id */
    public Entity m_6815_(int id) {
        for (Entity e : activeEntities()) {
            if (e.m_19879_() == id) return e;
        }
        return null;
    }

    /** getEntities: all but one entity whose box touches the area and that pass the test. */
    public List<Entity> m_6249_(Entity except, AABB area, Predicate<? super Entity> test) {
        List<Entity> found = new ArrayList<>();
        for (Entity e : activeEntities()) {
            if (e != except && e.m_20191_().m_82381_(area) && (test == null || test.test(e))) found.add(e);
        }
        return found;
    }

    /** getEntities by type test */
    public <T extends Entity> List<T> m_142425_(EntityTypeTest<Entity, T> type, AABB area, Predicate<? super T> test) {
        List<T> found = new ArrayList<>();
        for (Entity e : activeEntities()) {
            T t = type.m_141992_(e);
            if (t != null && e.m_20191_().m_82381_(area) && test.test(t)) found.add(t);
        }
        return found;
    }

    /** getEntitiesOfClass */
    public <T extends Entity> List<T> m_45976_(Class<T> type, AABB area) {
        return m_142425_(EntityTypeTest.m_156916_(type), area, e -> true);
    }

    /** players */
    public List<? extends Player> m_6907_() {
        List<Player> players = new ArrayList<>();
        for (Entity e : activeEntities()) {
            if (e instanceof Player p) players.add(p);
        }
        return players;
    }

    /** getNearestPlayer to a point, within a distance (negative: any distance), passing the test. */
    public Player m_5788_(double x, double y, double z, double distance, Predicate<Entity> test) {
        Player best = null;
        double bestSq = Double.MAX_VALUE;
        for (Player p : m_6907_()) {
            if (test != null && !test.test(p)) continue;
            double sq = p.m_20275_(x, y, z);
            if ((distance < 0 || sq < distance * distance) && sq < bestSq) {
                best = p;
                bestSq = sq;
            }
        }
        return best;
    }

    /** getNearestPlayer to an entity, spectators left out */
    public Player m_45930_(Entity entity, double distance) {
        return m_5788_(entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), distance, e -> !e.m_5833_());
    }

    // ---- sounds, particles, events ----

    /** playSound at a block's centre */
    public void m_5594_(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        m_6263_(except, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5, sound, source, volume, pitch);
    }

    /** playSound: recorded in playedSounds (nothing is heard here). */
    public void m_6263_(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume,
            float pitch) {
        playedSounds.add(new PlayedSound(except, x, y, z, sound, source, volume, pitch));
    }

    public void playSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source,
            float volume, float pitch) {
        m_6263_(except, x, y, z, sound, source, volume, pitch);
    }

    /** levelEvent: a client-side effect (particles, a sound) that the stand-in does not show. */
    public void m_5898_(Player except, int type, BlockPos pos, int data) {
    }

    /** addParticle: client-side particles are not drawn. */
    public void m_7106_(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
    }
}
