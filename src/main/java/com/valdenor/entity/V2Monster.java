package com.valdenor.entity;

import com.valdenor.eventmaker.PuppetControl;
import com.valdenor.eventmaker.Puppetable;
import com.valdenor.sound.ModSounds;

import java.util.UUID;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Base for the V2 monster set.
 *
 * <ul>
 *   <li>Syncs a state index and the game time its clip began, so client and server agree on which
 *       animation clip plays and how far into it they are.</li>
 *   <li>Lets a puppeteer drive the pose; while puppeted the server skips the mob's tick entirely.</li>
 *   <li>Provides target and line-of-sight helpers, movement helpers and the shared grab/struggle QTE.</li>
 * </ul>
 */
public abstract class V2Monster extends Monster implements Puppetable {

    private static final EntityDataAccessor<Integer> DATA_STATE =
        SynchedEntityData.m_135353_(V2Monster.class, EntityDataSerializers.f_135028_);
    /**
     * GAME TIME (ticks) at which the current state/clip began. {@link #animationTicks} measures from it.
     * Game time, not the entity's private {@code stateTicks}, so it is identical on server and client.
     */
    private static final EntityDataAccessor<Integer> DATA_ANIM_START =
        SynchedEntityData.m_135353_(V2Monster.class, EntityDataSerializers.f_135028_);

    // ---- Grab-attack contract ------------------------------------------------------
    /** Fail allowance handed to the struggle QTE when it begins. */
    protected static final int QTE_ALLOWED_FAILS = 3;
    /** Damage for each missed press during the struggle. */
    protected static final float QTE_MISS_DAMAGE = 4f;
    /** Damage dealt by {@link #dealFailDamage} when the grip is never broken. */
    protected static final float QTE_FAIL_DAMAGE = 40f;

    /** The player this mob is after; set by {@link #target}. */
    protected UUID targetUuid;
    /** Server-side ticks spent in the current state; reset by {@link #setStateIndex}. */
    protected int stateTicks;

    /** Active struggle QTE, non-null while the grip is alive. {@link #tickStruggle} runs it every tick. */
    protected GrabQte qte;

    protected V2Monster(EntityType<? extends V2Monster> type, Level level) {
        super(type, level);
    }

    // ---- Data sync -----------------------------------------------------------

    /** Subclass returns the state names in order; the synced state index points into this array. */
    public abstract String[] stateNames();

    /** The model resource location this entity wants. */
    public abstract ResourceLocation modelSource();

    /** Scale applied to the model, also used by {@link #bodyPoint} to convert model space to blocks. */
    public abstract float renderScale();

    /** Total rendered height of the model, in blocks. */
    public abstract float visualHeight();

    /** True when this mob is a billboard stand-in rather than a model. */
    public boolean billboard() { return false; }

    /** How tall to cull on, in blocks. Defaults to the visual height. */
    public float cullHeight() { return visualHeight(); }

    /** The clip this mob should play at the given moment. */
    public abstract String clipFor(float partialTick);

    /** Playback rate for a clip; anything that doesn't override it plays at its authored speed. */
    public float clipRate(String clip, float speed) { return 1.0f; }

    protected abstract void tickServer(ServerLevel level);

    /** Release hook, called when the mob is removed for good. */
    protected abstract void releaseClaim();

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(DATA_STATE, 0);
        this.f_19804_.m_135372_(DATA_ANIM_START, 0);
    }

    /** The current state as an int — both sides read this to pick the matching clip. */
    public final int stateIndex() {
        return this.f_19804_.m_135370_(DATA_STATE);
    }

    /** State transition. Restarts the clip and resets stateTicks; does nothing if the state is unchanged. */
    protected final void setStateIndex(int newState) {
        // Returning early keeps a repeated call from restarting the clip or clearing stateTicks,
        // so a state can be re-asserted every tick without stuttering.
        if (this.f_19804_.m_135370_(DATA_STATE) == newState) return;
        this.f_19804_.m_135381_(DATA_STATE, newState);
        // Start the new clip now; every side reads the same start time.
        this.f_19804_.m_135381_(DATA_ANIM_START, (int) this.m_9236_().m_46467_());
        this.stateTicks = 0;
    }

    /**
     * Move the clip start so the current clip reads {@code ticks} ticks in, without changing state.
     */
    protected final void holdAnimAt(int ticks) {
        // Pushing the start back by ticks makes now minus start equal ticks on this tick, e.g.
        // game time 1000 and ticks 30 store 970; the clip then keeps running forward from that
        // point.
        this.f_19804_.m_135381_(DATA_ANIM_START, (int) (this.m_9236_().m_46467_() - ticks));
    }

    /**
     * Ticks since the current state's clip began, interpolated on the render partial tick. Floored at
     * zero, since the state and its start time can reach the client a frame apart.
     */
    public final float animationTicks(float partialTicks) {
        long now = this.m_9236_().m_46467_();
        int start = this.f_19804_.m_135370_(DATA_ANIM_START);
        // Example: start 970, now 1000, partial 0.5 gives 30.5 ticks; if the start arrives before
        // the new game time, the negative gap is clamped to 0.
        return Math.max(0f, (float) (now - start) + partialTicks);
    }

    @Override
    public String[] puppetPoses() { return stateNames(); }

    @Override
    public void setPuppetPose(int pose) {
        // Out-of-range poses are ignored, so the synced index always points into stateNames().
        if (pose < 0 || pose >= stateNames().length) return;
        // Unlike setStateIndex, this writes even when the pose is unchanged, so picking the same
        // pose again restarts its clip, and stateTicks is left alone.
        this.f_19804_.m_135381_(DATA_STATE, pose);
        this.f_19804_.m_135381_(DATA_ANIM_START, (int) this.m_9236_().m_46467_());
    }

    /** The visual centre of the model (feet + half its height). */
    public Vec3 focusPoint() {
        return m_20182_().m_82520_(0, visualHeight() * 0.5, 0);
    }

    /** Jump the current clip to {@code ticks} ticks in. */
    public void debugSeek(int ticks) {
        holdAnimAt(ticks);
    }

    // ---- Server tick ---------------------------------------------------------

    @Override
    public void m_8119_() {
        // Server side: while a puppeteer drives this mob, skip the tick so the AI can't fight the pose.
        if (!this.m_9236_().m_5776_() && PuppetControl.isPuppet(this)) {
            // Returning before super.tick() also stops movement, physics and aging, not only the
            // AI, for as long as the mob is puppeted.
            return;
        }
        super.m_8119_();
        // stateTicks only counts while alive on the server, so a dying mob stops advancing its
        // state logic.
        if (this.m_9236_() instanceof ServerLevel sl && this.m_6084_()) {
            this.stateTicks++;
            tickServer(sl);
        }
    }

    /** Refuses all damage except damage types in the tag checked below. */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Any source outside this tag is refused before the base class sees it, so ordinary hits,
        // fire and falls do nothing.
        if (source.m_269533_(DamageTypeTags.f_268738_)) return super.m_6469_(source, amount);
        return false;
    }

    /** Not pushed by other entities. */
    @Override
    public boolean m_6094_() { return false; }

    /** Never despawns by distance. */
    @Override
    public boolean m_6785_(double d) { return false; }

    /** Does not push other entities. */
    @Override protected void m_6138_() {}

    /**
     * On the server: releases the claim when the mob is removed for good, and closes any open struggle QTE
     * whatever the removal reason.
     */
    @Override
    public void m_142687_(Entity.RemovalReason reason) {
        if (!this.m_9236_().m_5776_()) {
            // Only for actual removal, not chunk-unload.
            if (reason.m_146965_()) {
                // releaseClaim runs only when the removal reason counts as permanent, so a chunk
                // unload keeps the claim.
                releaseClaim();
            }
            if (qte != null) {
                // The victim may be offline or unresolved; qte.end is still called with null so
                // the QTE is always closed on removal.
                ServerPlayer victim = null;
                if (this.m_9236_() instanceof ServerLevel sl && targetUuid != null) {
                    victim = sl.m_7654_().m_6846_().m_11259_(targetUuid);
                }
                qte.end(victim);
                qte = null;
            }
        }
        super.m_142687_(reason);
    }

    // ---- Target helpers ---------------------------------------------

    /** Whether a candidate may be targeted: a live player not in creative or spectator. */
    public static boolean eligible(Entity e) {
        return e instanceof ServerPlayer sp && sp.m_6084_() && !sp.m_7500_() && !sp.m_5833_();
    }

    /**
     * Resolve this mob's current {@link #targetUuid} to a live player in this level. Failing that, picks
     * the nearest eligible player within {@code maxDist} and remembers it.
     */
    protected final ServerPlayer target(ServerLevel sl, double maxDist) {
        if (targetUuid != null) {
            ServerPlayer p = sl.m_7654_().m_6846_().m_11259_(targetUuid);
            // The level check drops a remembered player who changed dimension, so the search below
            // runs in this level instead.
            if (eligible(p) && p.m_9236_() == sl) return p;
        }
        Player near = sl.m_5788_(m_20185_(), m_20186_(), m_20189_(), maxDist, V2Monster::eligible);
        if (near instanceof ServerPlayer sp) {
            // Only a newly found player overwrites targetUuid; when none is in range the old UUID
            // is kept and tried again next call.
            targetUuid = sp.m_20148_();
            return sp;
        }
        return null;
    }

    /** Shared clear-line ray primitive — one ClipContext in, hit-or-no-hit out. */
    private static boolean clearLine(Level lvl, Vec3 from, Vec3 to, Entity ctx) {
        return lvl.m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER,
            ClipContext.Fluid.NONE, ctx)).m_6662_() == HitResult.Type.MISS;
    }

    /**
     * Is this mob in the player's view? A look-direction dot test, then rays to several aim points up the
     * model; any clear line counts. False only when every probe is blocked.
     *
     * @param minLookDot threshold against the player's look vector
     */
    protected final boolean isSeenBy(ServerPlayer player, double minLookDot) {
        Vec3 eye = player.m_146892_();
        double h = visualHeight();
        Vec3 mid = m_20182_().m_82520_(0, h * 0.5, 0);
        Vec3 toMid = mid.m_82546_(eye);
        double dist = toMid.m_82556_();
        // With the eye at the model's centre the direction can't be normalised, so that case
        // counts as seen.
        if (dist < 1e-4) return true;
        Vec3 dir = toMid.m_82541_();
        // FOV dot test.
        Vec3 look = player.m_20252_(1f);
        // Both vectors are unit length, so minLookDot is the cosine of the half-angle; 0.5 accepts
        // up to 60 degrees off the look direction.
        if (look.m_82526_(dir) < minLookDot) return false;

        // Probe several aim points up the model.
        for (double aimFrac : new double[]{0.10, 0.50, 0.92}) {
            if (clearLine(player.m_9236_(), eye, m_20182_().m_82520_(0, h * aimFrac, 0), player)) return true;
        }
        return false;
    }

    /**
     * Is there any eligible player within {@code maxDist} who can see this mob per {@link #isSeenBy}?
     */
    protected final boolean isSeenByAnyone(ServerLevel sl, double maxDist, double minLookDot) {
        for (ServerPlayer p : sl.m_6907_()) {
            if (!eligible(p)) continue;
            // This distance is measured feet to feet, while isSeenBy aims from the eyes.
            if (p.m_20270_(this) > maxDist) continue;
            if (isSeenBy(p, minLookDot)) return true;
        }
        return false;
    }

    // ---- Movement helpers ---------------------------------------------------

    /**
     * Rotate the mob body + head to face a point.
     */
    protected final void faceTowards(double tx, double tz) {
        double dx = tx - m_20185_();
        double dz = tz - m_20189_();
        // Below 0.001 blocks horizontally atan2 gives no useful heading, so the current rotation
        // is kept.
        if (dx * dx + dz * dz < 1e-6) return;
        // Minecraft yaw 0 faces +Z and grows clockwise, hence atan2(-dx, dz); a target due +X
        // gives -90.
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        m_146922_(yaw);
        // Setting the previous-tick yaw as well stops the client interpolating a turn across
        // frames.
        this.f_19859_ = yaw;
        // Set body and head rotation (current and previous) directly so the head matches the body at once.
        this.m_5618_(yaw);
        this.m_5616_(yaw);
        this.f_20884_ = yaw;
        this.f_20886_ = yaw;
    }

    /**
     * Stop navigation and zero horizontal velocity, keeping the vertical component.
     */
    protected final void freezeInPlace() {
        m_21573_().m_26573_();
        m_20334_(0, m_20184_().f_82480_, 0);
    }

    /** Forward unit vector in the horizontal plane (yaw-direction). */
    protected final Vec3 forward() {
        double rad = Math.toRadians(m_146908_());
        return new Vec3(-Math.sin(rad), 0, Math.cos(rad));
    }

    /**
     * Local offset to world coordinate, in the model's (left, up, fwd) frame scaled by
     * {@link #renderScale()}.
     */
    protected final Vec3 bodyPoint(double left, double up, double fwd) {
        double rad = Math.toRadians(m_146908_());
        // Left is the forward vector turned 90 degrees: at yaw 0 forward is +Z and left is +X.
        Vec3 l = new Vec3(Math.cos(rad), 0, Math.sin(rad));
        Vec3 f = forward();
        double s = renderScale();
        return m_20182_()
            .m_82549_(l.m_82490_(left * s))
            .m_82549_(f.m_82490_(fwd * s))
            .m_82520_(0, up * s, 0);
    }

    /**
     * Feet position for a held target: {@code fwd} along the mob's facing, with the target's eyes at
     * {@code eyeUp} (model units, scaled) above the mob's feet.
     */
    protected final Vec3 holdFeetAt(ServerPlayer target, double fwd, double eyeUp) {
        Vec3 p = bodyPoint(0, 0, fwd);
        return new Vec3(p.f_82479_,
            m_20186_() + eyeUp * renderScale() - target.m_20192_(),
            p.f_82481_);
    }

    /** Spin this mob's body + head by {@code deg} degrees about its vertical axis. */
    protected final void spinYaw(float deg) {
        float yaw = m_146908_() + deg;
        m_146922_(yaw);
        this.m_5618_(yaw);
        this.m_5616_(yaw);
    }

    /**
     * Teleport {@code victim} to {@code feet} and turn their camera toward {@code aim}. If {@code aim} is
     * straight above or below, the victim's yaw is kept.
     */
    protected final void pin(ServerPlayer victim, Vec3 feet, Vec3 aim) {
        double dx = aim.f_82479_ - feet.f_82479_;
        double dz = aim.f_82481_ - feet.f_82481_;
        // Straight above or below, the horizontal offset is zero and has no heading, so the
        // victim's own yaw is kept.
        float yaw = (dx * dx + dz * dz < 1.0e-6) ? victim.m_146908_()
            : (float) Math.toDegrees(Math.atan2(-dx, dz));
        double eyeY = feet.f_82480_ + victim.m_20192_();
        double dy = aim.f_82480_ - eyeY;
        // Minecraft pitch is positive looking down, hence the minus sign: an aim point above the
        // eye gives a negative pitch.
        float pitch = (float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
        // Teleporting through the connection moves the client camera as well; it runs every
        // struggle tick, so the victim cannot walk out of the grip.
        victim.f_8906_.m_9774_(feet.f_82479_, feet.f_82480_, feet.f_82481_, yaw, pitch);
    }

    /**
     * Advance the struggle QTE one tick: pins the victim, hurts them on each miss, and reports how the
     * struggle stands.
     *
     * @return {@code 0} = struggle continues · {@code 1} = broke free · {@code 2} = lost, or the victim died.
     */
    protected final int tickStruggle(ServerLevel sl, ServerPlayer vict, Vec3 fpos, Vec3 target) {
        // The QTE opens lazily on the first struggle tick; ending it nulls the field, so the next
        // grab starts a fresh one.
        if (qte == null) qte = GrabQte.begin(vict, QTE_ALLOWED_FAILS);
        pin(vict, fpos, target);
        qte.tick();

        // Each miss costs QTE_MISS_DAMAGE before win or loss is checked, so the miss that ends the
        // struggle still hurts.
        if (qte.pollMiss()) {
            vict.m_6469_(sl.m_269111_().m_269333_(this), QTE_MISS_DAMAGE);
            sl.m_6263_(null, vict.m_20185_(), vict.m_20186_(), vict.m_20189_(), ModSounds.SQUEEZE.get(), SoundSource.HOSTILE, 1.2f, 0.9f + f_19796_.m_188501_() * 0.2f);
        }
        if (qte.won()) { endStruggle(vict); return 1; }
        // A victim killed by miss damage counts as lost, and the QTE is closed before returning.
        if (qte.lost() || !vict.m_6084_()) { endStruggle(vict); return 2; }
        // State is sent only while the struggle continues; the end paths close the QTE instead.
        qte.send(vict);
        return 0;
    }

    /** Close the struggle QTE with no damage. */
    protected final void endStruggle(ServerPlayer vict) {
        if (qte != null) { qte.end(vict); qte = null; }
    }

    /** Heavy hit on a grip that was never broken, with the kill scream. */
    protected final void dealFailDamage(ServerLevel sl, ServerPlayer vict) {
        if (vict.m_6084_()) vict.m_6469_(sl.m_269111_().m_269333_(this), QTE_FAIL_DAMAGE);
        // The scream plays even when the victim is already dead and took no hit.
        sl.m_6263_(null, vict.m_20185_(), vict.m_20186_(), vict.m_20189_(), ModSounds.KILL_SCREAM.get(), SoundSource.HOSTILE, 2.0f, 1.0f);
    }

}
