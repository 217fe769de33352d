package com.valdenor.entity;

import com.valdenor.eventmaker.PuppetControl;
import com.valdenor.sound.ModSounds;

import java.util.UUID;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * a monster that stands some distance away from you and does nothing - until you
 * make eye contact with it.
 *
 * it never moves and never attacks. the instant someone in range looks right at
 * it, {@link AnguishPossessionEvents} takes over: the player is lifted into the
 * air while tapping spacebar fills a meter that keeps draining. fill it
 * completely and it's fought off. only one anguish can exist per player at a
 * time (enforced by {@link PlayerSingleton}) - if one is already spawned,
 * {@link #spawn} simply won't make another until it's gone.
 */
public class AnguishEntity extends Monster {

    /**
     * static and shared across every instance and level on this server, keyed by player UUID.
     */
    private static final PlayerSingleton<AnguishEntity> SINGLETON = new PlayerSingleton<>();
    /**
     * set only after the entity is added in spawn(), so an anguish made any other way never
     * releases a singleton slot.
     */
    private UUID claimedForPlayer;

    /**
     * synced to clients so the renderer can tell when it has been triggered and how tall to draw
     * it.
     */
    private static final EntityDataAccessor<Boolean> DATA_TRIGGERED =
            SynchedEntityData.m_135353_(AnguishEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Float> DATA_RENDER_HEIGHT =
            SynchedEntityData.m_135353_(AnguishEntity.class, EntityDataSerializers.f_135029_);

    /** randomized between these per spawn - nothing about where/how tall it shows up is fixed. */
    public static final float MIN_HEIGHT = 2.74f;
    public static final float MAX_HEIGHT = 3.35f;
    /**
     * the eye sits at 85% of the render height; at MAX_HEIGHT 3.35 that is about 2.85 blocks above
     * its feet.
     */
    private static final float EYE_HEIGHT_FRACTION = 0.85f;

    private static final double DETECT_RANGE = 24.0;
    /** ~10 degrees of tolerance - close enough that looking at it "head on" from anywhere reasonable counts. */
    private static final double EYE_CONTACT_DOT = 0.985;

    private boolean victimClaimed;

    public AnguishEntity(EntityType<? extends AnguishEntity> type, Level level) {
        super(type, level);
        // zero step height, so even a push can't carry it up a block.
        m_274367_(0.0f);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(DATA_TRIGGERED, false);
        this.f_19804_.m_135372_(DATA_RENDER_HEIGHT, MIN_HEIGHT);
    }

    public boolean isTriggered() {
        return this.f_19804_.m_135370_(DATA_TRIGGERED);
    }

    public float getRenderHeight() {
        return this.f_19804_.m_135370_(DATA_RENDER_HEIGHT);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 400.0)
                // no speed - this monster never intentionally moves
                .m_22268_(Attributes.f_22279_, 0.0)
                .m_22268_(Attributes.f_22277_, 24.0)
                .m_22268_(Attributes.f_22278_, 1.0)
                .m_22268_(Attributes.f_22284_, 4.0);
    }

    /**
     * empty on purpose; removing this override would bring back the default goal setup.
     */
    @Override
    protected void m_8099_() {
        // nothing at all - zero goals means it never pathfinds, never attacks, never tries to do anything
    }

    /** one anguish per player at a time. */
    public static boolean canSpawnSingleton(UUID player) {
        return SINGLETON.canSpawnFor(player);
    }

    @Override
    public void m_142687_(Entity.RemovalReason reason) {
        // release only on the server and only for removal reasons that discard the entity, so
        // unloading a chunk keeps the player's slot claimed.
        if (!m_9236_().m_5776_() && reason.m_146965_() && claimedForPlayer != null) {
            SINGLETON.release(claimedForPlayer);
        }
        super.m_142687_(reason);
    }

    /**
     * spawns one on the ground at a random angle, 15 to 25 blocks from the
     * player, turned to face them.
     * returns null (spawns nothing) if this player already has one alive.
     */
    public static AnguishEntity spawn(ServerLevel level, ServerPlayer player) {
        if (!canSpawnSingleton(player.m_20148_())) {
            return null;
        }
        // a random angle over a full circle plus a distance from 15 up to 25 blocks puts it on a
        // ring around the player.
        double angle = level.m_213780_().m_188500_() * Math.PI * 2.0;
        double dist = 15.0 + level.m_213780_().m_188500_() * 10.0;
        double x = player.m_20185_() + Math.cos(angle) * dist;
        double z = player.m_20189_() + Math.sin(angle) * dist;
        // the top motion-blocking Y without leaves, so it stands on the ground and not on canopy.
        int groundY = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                (int) Math.floor(x), (int) Math.floor(z));

        AnguishEntity entity = new AnguishEntity(ModEntityTypes.ANGUISH.get(), level);
        entity.m_6034_(x, groundY, z);
        float renderHeight = MIN_HEIGHT + level.m_213780_().m_188501_() * (MAX_HEIGHT - MIN_HEIGHT);
        entity.f_19804_.m_135381_(DATA_RENDER_HEIGHT, renderHeight);
        // atan2 gives the angle from +X, and Minecraft yaw 0 points to +Z, so 90 degrees are
        // subtracted to face the player.
        float yaw = (float) (Math.toDegrees(Math.atan2(player.m_20189_() - z, player.m_20185_() - x)) - 90.0);
        entity.m_146922_(yaw);
        entity.m_5618_(yaw);
        level.m_7967_(entity);

        // claim after adding to the level; spawn returns early above when a claim already exists.
        entity.claimedForPlayer = player.m_20148_();
        SINGLETON.claim(player.m_20148_(), entity);
        return entity;
    }

    @Override
    public void m_8119_() {
        // while puppeted on the server it's driven from outside - skip its own tick
        if (!m_9236_().m_5776_() && PuppetControl.isPuppet(this)) {
            return;
        }
        super.m_8119_();
        if (m_9236_() instanceof ServerLevel serverLevel && m_6084_()) {
            serverTick(serverLevel);
        }
    }

    private void serverTick(ServerLevel level) {
        if (victimClaimed) {
            // anguish possession has fully taken over - nothing left to detect for, just
            // wait to be discarded when that finishes
            return;
        }

        // keep facing the nearest player in range; eye contact from any of them starts the possession
        ServerPlayer nearest = null;
        // the nearest-player search and eye contact run in one loop, so a player who looks first
        // wins even if someone else is closer.
        double nearestDist = Double.MAX_VALUE;
        for (ServerPlayer player : level.m_6907_()) {
            // spectators, creative players and dead players are neither faced nor able to trigger
            // it.
            if (player.m_5833_() || player.m_7500_() || !player.m_6084_()) {
                continue;
            }
            double dist = m_20270_(player);
            if (dist > DETECT_RANGE) {
                continue;
            }
            if (dist < nearestDist) {
                nearestDist = dist;
                nearest = player;
            }
            if (checkEyeContact(level, player)) {
                beginHorror(level, player);
                return;
            }
        }
        if (nearest != null) {
            faceTowards(nearest.m_20185_(), nearest.m_20189_());
        }
    }

    private Vec3 eyePosition() {
        return m_20182_().m_82520_(0.0, getRenderHeight() * EYE_HEIGHT_FRACTION, 0.0);
    }

    private boolean checkEyeContact(ServerLevel level, ServerPlayer player) {
        Vec3 eye = player.m_146892_();
        Vec3 face = eyePosition();
        Vec3 toFace = face.m_82546_(eye);
        double dist = toFace.m_82553_();
        // at under 0.1 blocks the direction can't be normalised, so being that close counts as
        // contact; beyond DETECT_RANGE it never does.
        if (dist < 0.1 || dist > DETECT_RANGE) {
            return dist < 0.1;
        }
        Vec3 dir = toFace.m_82490_(1.0 / dist);
        // the dot of the look vector with the unit direction must be above 0.985, roughly a
        // 10-degree cone.
        if (player.m_20252_(1.0f).m_82526_(dir) <= EYE_CONTACT_DOT) {
            return false;
        }
        // only collider blocks block sight and fluids are ignored, so it can be seen through water
        // but not through walls.
        BlockHitResult hit = level.m_45547_(new ClipContext(eye, face,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        return hit.m_6662_() == HitResult.Type.MISS;
    }

    private void faceTowards(double x, double z) {
        double dx = x - m_20185_();
        double dz = z - m_20189_();
        // skip facing when within 0.1 blocks horizontally, where atan2 would give an unsteady yaw.
        if (dx * dx + dz * dz < 0.01) {
            return;
        }
        float yaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
        m_146922_(yaw);
        m_5618_(yaw);
        m_5616_(yaw);
        // previous yaw and body yaw are set as well, so clients don't interpolate a turn from the
        // old heading.
        f_19859_ = yaw;
        f_20884_ = yaw;
    }

    private void beginHorror(ServerLevel level, ServerPlayer player) {
        // set first so later ticks skip detection and can't start a second possession.
        this.victimClaimed = true;
        this.f_19804_.m_135381_(DATA_TRIGGERED, true);
        faceTowards(player.m_20185_(), player.m_20189_());
        level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                ModSounds.KILL_SCREAM.get(), SoundSource.HOSTILE, 1.5f, 0.6f);
        AnguishPossessionEvents.start(player, this);
        // does NOT discard itself here - AnguishPossessionEvents discards it once the
        // meter is filled or the player is gone.
    }
}
