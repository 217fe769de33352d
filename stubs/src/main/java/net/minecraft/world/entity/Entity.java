// Stand-in for Minecraft's Entity: position, rotation, motion, tags, data and removal of a thing in a level.
package net.minecraft.world.entity;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class Entity implements CommandSource {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    public final RandomSource f_19796_ = RandomSource.m_216327_();
    protected final SynchedEntityData entityData;
    protected final SynchedEntityData f_19804_;
    private final Set<String> tags = new HashSet<>();

    private double x;
    private double y;
    private double z;
    public double f_19854_;
    public double f_19855_;
    public double f_19856_;
    private float yRot;
    private float xRot;
    public float yRotO;
    public float f_19859_;
    public float f_19860_;
    private Vec3 deltaMovement = Vec3.f_82478_;
    public float f_19867_;
    public float f_19787_;
    public float f_19789_;
    public int f_19797_;

    public boolean noPhysics;
    public boolean f_19794_;
    public boolean noCulling;
    public boolean f_19811_;
    public boolean f_19864_;
    public boolean f_19812_;
    private boolean onGround;
    private boolean noGravity;
    private boolean silent;
    private boolean invulnerable;
    private boolean invisible;
    private boolean sprinting;
    private Pose pose = Pose.STANDING;
    private RemovalReason removalReason;
    private Entity vehicle;
    private final java.util.List<Entity> passengers = new java.util.ArrayList<>();

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.entityData = new SynchedEntityData(this);
        this.f_19804_ = this.entityData;
        defineSynchedData();
    }

    // ---- synched data and saving: the named forms call the intermediate forms, which do the base work

    protected void defineSynchedData() {
        m_8097_();
    }

    protected void m_8097_() {
    }

    public SynchedEntityData m_20088_() {
        return entityData;
    }

    protected void readAdditionalSaveData(CompoundTag tag) {
        m_7378_(tag);
    }

    protected void m_7378_(CompoundTag tag) {
    }

    protected void addAdditionalSaveData(CompoundTag tag) {
        m_7380_(tag);
    }

    protected void m_7380_(CompoundTag tag) {
    }

    public Packet<ClientGamePacketListener> m_5654_() {
        return new ClientboundAddEntityPacket(this);
    }

    // ---- ticking

    public void tick() {
        m_8119_();
    }

    /** Base tick: remembers the previous position and rotation (on a client they come with the server's), counts ticks, carries the passengers along. */
    public void m_8119_() {
        // Minecraft's base tick also handles fire, water, lava and falling out of the world, and
        // none of that happens here; passengers are moved from this method, while in Minecraft the
        // level's passenger tick moves them.
        if (!level.m_5776_()) m_146867_();
        f_19867_ = f_19787_;
        f_19797_++;
        positionPassengers();
    }

    public void m_146867_() {
        f_19854_ = x;
        f_19855_ = y;
        f_19856_ = z;
        yRotO = yRot;
        f_19859_ = yRot;
        f_19860_ = xRot;
    }

    /** Moves by the given offset; unless without physics, the highest solid block the feet pass on the way down stops the fall. */
    protected void move(Vec3 motion) {
        // Unlike Minecraft's collision, nothing blocks sideways or upward movement here, and any
        // non-air block stops a fall at its full top whatever its real shape.
        double nx = x + motion.f_82479_;
        double ny = y + motion.f_82480_;
        double nz = z + motion.f_82481_;
        boolean grounded = false;
        if (!noPhysics && !f_19794_ && motion.f_82480_ <= 0.0) {
            BlockPos below = BlockPos.m_274561_(nx, ny - 1.0E-6, nz);
            for (int by = (int) Math.floor(y - 1.0E-6); by > below.m_123342_(); by--) {
                BlockPos passed = BlockPos.m_274561_(nx, by, nz);
                if (!level.getBlockState(passed).m_60795_()) {
                    below = passed;
                    break;
                }
            }
            if (!level.getBlockState(below).m_60795_()) {
                ny = below.m_123342_() + 1.0;
                grounded = true;
                deltaMovement = new Vec3(deltaMovement.f_82479_, 0.0, deltaMovement.f_82481_);
                f_19789_ = 0.0f;
            } else if (motion.f_82480_ < 0.0) {
                f_19789_ -= (float) motion.f_82480_;
            }
        }
        double dx = nx - x;
        double dz = nz - z;
        f_19787_ += (float) Math.sqrt(dx * dx + dz * dz) * 0.6f;
        onGround = grounded;
        setPos(nx, ny, nz);
    }

    // ---- identity

    public EntityType<?> m_6095_() {
        return type;
    }

    public int m_19879_() {
        return id;
    }

    /** setId: a client's copy takes its server entity's network id */
    public void m_20234_(int id) {
        this.id = id;
    }

    /** setUUID */
    public void m_20084_(UUID uuid) {
        this.uuid = uuid;
    }

    public UUID m_20148_() {
        return uuid;
    }

    public UUID getUUID() {
        return m_20148_();
    }

    public Set<String> m_19880_() {
        return tags;
    }

    public boolean m_20049_(String tag) {
        // Minecraft refuses a new tag once an entity already has 1024; this stub has no limit.
        return tags.add(tag);
    }

    // ---- level

    public Level m_9236_() {
        return level;
    }

    public Level level() {
        return m_9236_();
    }

    protected void setLevel(Level level) {
        this.level = level;
    }

    public MinecraftServer m_20194_() {
        return level.getServer();
    }

    public MinecraftServer getServer() {
        return m_20194_();
    }

    public DamageSources m_269291_() {
        return level.damageSources();
    }

    public CommandSourceStack m_20203_() {
        return new CommandSourceStack(this, level instanceof ServerLevel sl ? sl : null, this, m_8088_());
    }

    /** getPermissionLevel: none for an entity that is not a player. */
    protected int m_8088_() {
        return 0;
    }

    /** hasPermissions(level) */
    public boolean m_20310_(int level) {
        return m_8088_() >= level;
    }

    /** Only players are told anything. */
    @Override
    public void m_213846_(Component message) {
    }

    public void sendSystemMessage(Component message) {
        m_213846_(message);
    }

    // ---- position

    public double m_20185_() {
        return x;
    }

    public double m_20186_() {
        return y;
    }

    public double m_20189_() {
        return z;
    }

    public double getX() {
        return m_20185_();
    }

    public double getY() {
        return m_20186_();
    }

    public double getZ() {
        return m_20189_();
    }

    public Vec3 m_20182_() {
        return new Vec3(x, y, z);
    }

    public Vec3 position() {
        return m_20182_();
    }

    public BlockPos m_20183_() {
        return BlockPos.m_274561_(x, y, z);
    }

    public int m_146903_() {
        return Mth.m_14107_(x);
    }

    public int m_146907_() {
        return Mth.m_14107_(z);
    }

    public void m_6034_(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void setPos(double x, double y, double z) {
        m_6034_(x, y, z);
    }

    public void m_7678_(double x, double y, double z, float yRot, float xRot) {
        m_6034_(x, y, z);
        m_146922_(yRot);
        m_146926_(xRot);
        m_146867_();
    }

    public void m_6021_(double x, double y, double z) {
        m_7678_(x, y, z, yRot, xRot);
    }

    public void teleportTo(double x, double y, double z) {
        m_6021_(x, y, z);
    }

    public double m_20270_(Entity other) {
        return Math.sqrt(m_20280_(other));
    }

    public double m_20275_(double x, double y, double z) {
        double dx = this.x - x;
        double dy = this.y - y;
        double dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double m_20280_(Entity other) {
        return m_20275_(other.x, other.y, other.z);
    }

    // ---- size

    public EntityDimensions m_6972_(Pose pose) {
        return type.m_20680_();
    }

    public AABB m_20191_() {
        return m_6972_(pose).m_20393_(x, y, z);
    }

    public float m_20206_() {
        return m_6972_(pose).f_20378_;
    }

    public float m_20205_() {
        return m_6972_(pose).f_20377_;
    }

    public float m_20192_() {
        return m_6972_(pose).f_20378_ * 0.85f;
    }

    public Vec3 m_146892_() {
        return new Vec3(x, y + m_20192_(), z);
    }

    /** Size and eye height are worked out from the pose whenever asked, so there is nothing to refresh. */
    public void m_6210_() {
    }

    public Pose m_20089_() {
        return pose;
    }

    public void m_20124_(Pose pose) {
        this.pose = pose;
    }

    // ---- rotation

    public float m_146908_() {
        return yRot;
    }

    public float m_146909_() {
        return xRot;
    }

    public void m_146922_(float yRot) {
        this.yRot = yRot;
    }

    public void setYRot(float yRot) {
        m_146922_(yRot);
    }

    public void m_146926_(float xRot) {
        this.xRot = xRot;
    }

    public void m_5616_(float yHeadRot) {
    }

    public void m_5618_(float yBodyRot) {
    }

    /** Turns by mouse-style deltas, as a player's look does (pitch kept within straight up and down). */
    public void m_19884_(double dYRot, double dXRot) {
        float ddx = (float) dXRot * 0.15f;
        float ddy = (float) dYRot * 0.15f;
        m_146926_(Mth.m_14036_(xRot + ddx, -90.0f, 90.0f));
        m_146922_(yRot + ddy);
        f_19860_ = Mth.m_14036_(f_19860_ + ddx, -90.0f, 90.0f);
        f_19859_ += ddy;
        yRotO += ddy;
    }

    public Vec3 m_20154_() {
        return m_20252_(1.0f);
    }

    /**
     * The partial tick is ignored and the current rotation used, where Minecraft interpolates from
     * the previous rotation.
     */
    public Vec3 m_20252_(float partialTick) {
        float pitch = xRot * ((float) Math.PI / 180f);
        float yaw = -yRot * ((float) Math.PI / 180f);
        float cy = (float) Math.cos(yaw);
        float sy = (float) Math.sin(yaw);
        float cp = (float) Math.cos(pitch);
        float sp = (float) Math.sin(pitch);
        return new Vec3(sy * cp, -sp, cy * cp);
    }

    /** What the eyes look at within the given distance (blocks only). */
    public HitResult m_19907_(double distance, float partialTick, boolean includeFluids) {
        Vec3 from = m_146892_();
        Vec3 to = from.m_82549_(m_20252_(partialTick).m_82490_(distance));
        return level.m_45547_(new ClipContext(from, to, ClipContext.Block.OUTLINE,
                includeFluids ? ClipContext.Fluid.ANY : ClipContext.Fluid.NONE, this));
    }

    // ---- motion

    public Vec3 m_20184_() {
        return deltaMovement;
    }

    public void m_20256_(Vec3 motion) {
        this.deltaMovement = motion;
    }

    public void m_20334_(double x, double y, double z) {
        m_20256_(new Vec3(x, y, z));
    }

    public void m_5997_(double x, double y, double z) {
        m_20256_(deltaMovement.m_82520_(x, y, z));
    }

    public boolean m_20096_() {
        return onGround;
    }

    public boolean m_20068_() {
        return noGravity;
    }

    public void m_20242_(boolean noGravity) {
        this.noGravity = noGravity;
    }

    public void setNoGravity(boolean noGravity) {
        m_20242_(noGravity);
    }

    // ---- flags

    public void m_20225_(boolean silent) {
        this.silent = silent;
    }

    public void setSilent(boolean silent) {
        m_20225_(silent);
    }

    public void m_20331_(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    public void setInvulnerable(boolean invulnerable) {
        m_20331_(invulnerable);
    }

    public boolean m_20147_() {
        return invulnerable;
    }

    public boolean m_20145_() {
        return invisible;
    }

    public void m_6842_(boolean invisible) {
        this.invisible = invisible;
    }

    public boolean m_20142_() {
        return sprinting;
    }

    public void m_6858_(boolean sprinting) {
        this.sprinting = sprinting;
    }

    public boolean m_6047_() {
        return pose == Pose.CROUCHING;
    }

    /**
     * Taken from the pose here; Minecraft reads the synced swimming flag instead.
     */
    public boolean m_6069_() {
        return pose == Pose.SWIMMING;
    }

    public boolean m_5833_() {
        return false;
    }

    public boolean m_6087_() {
        // True for any live entity here, where Minecraft's base Entity is never pickable and only
        // subclasses opt in.
        return !isRemovedOrDead();
    }

    public boolean isPickable() {
        return m_6087_();
    }

    public boolean m_6094_() {
        return false;
    }

    /** shouldBeSaved: whether the entity is written with its chunk (the host saves no chunks). */
    public boolean m_142391_() {
        // Always true here; Minecraft's returns false for a passenger or for an entity removed for
        // a reason that is not saved.
        return true;
    }

    public boolean isPushable() {
        return m_6094_();
    }

    private boolean isRemovedOrDead() {
        return m_213877_() || !m_6084_();
    }

    // ---- damage

    public boolean hurt(DamageSource source, float amount) {
        return m_6469_(source, amount);
    }

    /** A plain entity takes no damage; a living one overrides this. */
    public boolean m_6469_(DamageSource source, float amount) {
        if (invulnerable && !source.m_269533_(net.minecraft.tags.DamageTypeTags.f_268738_)) {
            return false;
        }
        f_19864_ = true;
        return false;
    }

    public boolean m_6084_() {
        return !m_213877_();
    }

    public boolean isAlive() {
        return m_6084_();
    }

    // ---- removal

    public boolean m_213877_() {
        return removalReason != null;
    }

    public void m_142687_(RemovalReason reason) {
        if (removalReason == null) {
            removalReason = reason;
        }
        m_20153_();
        for (Entity passenger : java.util.List.copyOf(passengers)) {
            passenger.m_8127_();
        }
    }

    public void m_146870_() {
        m_142687_(RemovalReason.DISCARDED);
    }

    public void discard() {
        m_146870_();
    }

    protected void m_146912_() {
        removalReason = null;
    }

    // ---- riding

    public Entity m_20202_() {
        return vehicle;
    }

    public java.util.List<Entity> m_20197_() {
        return java.util.List.copyOf(passengers);
    }

    public Entity m_146895_() {
        return passengers.isEmpty() ? null : passengers.get(0);
    }

    public boolean m_20363_(Entity entity) {
        return passengers.contains(entity);
    }

    public boolean m_20159_() {
        return vehicle != null;
    }

    public boolean m_7998_(Entity vehicle, boolean force) {
        if (vehicle == this || vehicle == this.vehicle) {
            return false;
        }
        if (!force && !vehicle.m_7310_(this)) {
            return false;
        }
        if (this.vehicle != null) {
            m_8127_();
        }
        this.vehicle = vehicle;
        vehicle.passengers.add(this);
        vehicle.m_19956_(this, Entity::m_6034_);
        return true;
    }

    public void m_8127_() {
        m_20153_();
    }

    /** Leaves the vehicle, if any. */
    public void m_20153_() {
        if (vehicle != null) {
            Entity old = vehicle;
            vehicle = null;
            old.passengers.remove(this);
        }
    }

    protected boolean m_7310_(Entity passenger) {
        return passengers.isEmpty();
    }

    protected void m_19956_(Entity passenger, MoveFunction callback) {
        callback.m_20372_(passenger, x, y + m_20206_() * 0.75, z);
    }

    /** Moves each passenger along with this vehicle. */
    private void positionPassengers() {
        for (Entity passenger : passengers) {
            m_19956_(passenger, Entity::m_6034_);
        }
    }

    /** Where a rider is put down: on top of this vehicle. */
    public Vec3 m_7688_(LivingEntity passenger) {
        return new Vec3(x, y + m_20206_(), z);
    }

    @FunctionalInterface
    public interface MoveFunction {
        void m_20372_(Entity entity, double x, double y, double z);
    }

    /**
     * Minecraft's enum also has the two chunk-unload reasons and a second flag telling whether to
     * save; only three reasons and the destroy flag exist here.
     */
    public enum RemovalReason {
        KILLED(true),
        DISCARDED(true),
        CHANGED_DIMENSION(false);

        private final boolean destroy;

        RemovalReason(boolean destroy) {
            this.destroy = destroy;
        }

        public boolean m_146965_() {
            return destroy;
        }
    }
}
