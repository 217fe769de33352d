/*
 * Runs a one-per-player scripted monster as a server-side state machine whose state is an index
 * kept in the base class. A hunt instance starts twenty blocks above a ground spot near the
 * player's view, sinks to the ground, lands, stalks in fits, bows, then chases until it grabs or
 * its timer runs out. A sighting instance only stands and stares until approached, timed out or
 * looked away from. spawn checks and records a claim for the player's UUID in a shared registry,
 * and releaseClaim releases it. Each tick, tickServer dispatches on state(); every handler reads
 * stateTicks and calls setState to advance, and LEAVE, a lost target or one farther than 160 ends
 * in vanish.
 */
package com.valdenor.entity;

import com.valdenor.config.ModSettings;
import com.valdenor.sound.ModSounds;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * The Marionette. The hunt variant descends near the player, lands, stalks,
 * bows, then chases and grabs; the sighting variant only stares and vanishes.
 * One per player at a time.
 */
public class MarionetteEntity extends V2Monster
{
  /**
   * Static, so one registry spans every instance; spawn checks and claims with the player's UUID,
   * and releaseClaim releases under that same UUID.
   */
  private static final PlayerSingleton<MarionetteEntity> SINGLETON = new PlayerSingleton<>();

  /**
   * Declaration order matters: setState stores the ordinal, state() reads it back and names()
   * copies the names in that order, so reordering or inserting constants changes what any stored
   * index means.
   */
  public enum State
  {
    DESCEND, LAND, STALK, BOW, CHASE, GRAB, FAIL, ESCAPED, SIGHT, LEAVE
  }

  private static final String[] NAMES = names();

  /**
   * Built once into NAMES so that entry i is the name of the state whose index is i.
   */
  private static String[] names()
  {
    State[] v = State.values(); String[] out = new String[v.length];
    for (int i = 0; i < v.length; i++) out[i] = v[i].name();
    return out;
  }

  public static final ResourceLocation MODEL =
      new ResourceLocation("valdenor", "models/entity/marionette_model.vmdl");
  private static final float SCALE = 1.0F;
  private static final float HEIGHT = 2.7F;
  private static final float CULL_HEIGHT = 18.0F;
  /**
   * Returned for every pose, so the collision box stays 0.5 by 2.5 even though visualHeight
   * reports 2.7.
   */
  private static final EntityDimensions DIMS = EntityDimensions.m_20395_(0.5F, 2.5F);

  /** How high above the ground the hunt variant spawns. */
  private static final double DROP_HEIGHT = 20.0;
  /** Descent per tick until he reaches the ground. */
  private static final double DESCENT_PER_TICK = 0.06;
  /** Tracking range passed to target(). */
  private static final double GIVE_UP = 140.0;

  /**
   * Durations compared against stateTicks; at 20 ticks a second LAND and BOW last about 1.85 s,
   * FAIL 0.7 s and ESCAPED 2.1 s.
   */
  private static final int LAND_TICKS = 37;
  private static final int BOW_TICKS = 37;
  private static final int FAIL_TICKS = 14;
  private static final int ESCAPE_TICKS = 42;

  /**
   * STALK_SPEED and CHASE_SPEED are passed on in tickStalk and tickChase; GRAB_RANGE is the
   * horizontal distance at which a chase becomes a grab.
   */
  private static final double STALK_SPEED = 0.42;
  private static final double CHASE_SPEED = 1.05;
  private static final double GRAB_RANGE = 2.3;
  /** Grab and fail hold: victim pinned in front of him, facing his face. */
  private static final double HOLD_FORWARD = 1.8;
  /**
   * Also the y of FACE, so the victim is held at the same height as the body point faceTarget
   * looks at, 0.95 ahead of him.
   */
  private static final double HOLD_EYE_Y = 1.82;
  private static final Vec3 FACE = new Vec3(0, HOLD_EYE_Y, 0.95);

  /** Remaining chase ticks. */
  private int chaseTicksLeft = 0;
  /** Ticks the player has spent looking at the sighting. */
  private int seenTicks = 0;
  /** True for the sighting variant. */
  private boolean sightingOnly = false;

  /**
   * Null until spawn records a claim, so releaseClaim does nothing for an instance created any
   * other way.
   */
  private UUID claimedForPlayer;

  public MarionetteEntity(EntityType<? extends MarionetteEntity> type, Level level)
  {
    super(type, level);
    this.m_274367_(1.2F);   // step height
  }

  public static AttributeSupplier.Builder createAttributes()
  {
    return Monster.m_33035_()
        .m_22268_(Attributes.f_22276_, 100.0)
        .m_22268_(Attributes.f_22279_, 0.25)
        .m_22268_(Attributes.f_22277_, 96.0)
        .m_22268_(Attributes.f_22278_, 1.0)
        .m_22268_(Attributes.f_22281_, 1.0);
  }

  @Override
  public EntityDimensions m_6972_(Pose pose)
  {
    return DIMS;
  }

  @Override
  public String[] stateNames()
  {
    return NAMES;
  }

  @Override
  public ResourceLocation modelSource()
  {
    return MODEL;
  }

  @Override
  public float renderScale()
  {
    return SCALE;
  }

  @Override
  public float visualHeight()
  {
    return HEIGHT;
  }

  @Override
  public float cullHeight()
  {
    return CULL_HEIGHT;
  }

  public State state()
  {
    // Bounds the stored index to 0..9, so a value out of range reads as DESCEND or LEAVE instead
    // of throwing.
    return State.values()[Mth.m_14045_(stateIndex(), 0, State.values().length - 1)];
  }

  private void setState(State state)
  {
    setStateIndex(state.ordinal());
  }

  @Override
  public String clipFor(float speed)
  {
    // Switch expression over the enum: adding a State without a clip here fails to compile. GRAB
    // and FAIL share one clip, which tickGrab positions through holdAnimAt.
    return switch (state())
    {
      case DESCEND -> "Dance";
      case LAND -> "Land";
      case STALK -> "Walk";
      case BOW -> "Bow";
      case CHASE -> "Run";
      case GRAB, FAIL -> "Jumpscare";
      case ESCAPED -> "Laugh";
      case SIGHT -> "Stare";
      case LEAVE -> "Idle";
    };
  }

  @Override
  protected void releaseClaim()
  {
    if (claimedForPlayer != null)
      SINGLETON.release(claimedForPlayer);
  }

  /** Whether a new marionette may spawn for this player right now. */
  public static boolean canSpawnSingleton(UUID player)
  {
    return SINGLETON.canSpawnFor(player);
  }

  /** Server-side hunt spawn: descends from above and hunts the player. Returns null if not allowed. */
  public static MarionetteEntity spawnHunt(ServerLevel level, ServerPlayer player)
  {
    return spawn(level, player, false);
  }

  /** Server-side sighting spawn: stands on the ground, stares, leaves. Returns null if not allowed. */
  public static MarionetteEntity spawnSighting(ServerLevel level, ServerPlayer player)
  {
    return spawn(level, player, true);
  }

  /**
   * A refused claim or a failed spot search returns null before anything is built or claimed; the
   * claim is recorded only after the entity has been added to the level.
   */
  private static MarionetteEntity spawn(ServerLevel level, ServerPlayer player, boolean sighting)
  {
    if (!canSpawnSingleton(player.m_20148_()))
      return null;

    // Sighting spots lie 30 to 44 blocks out and hunt spots 16 to 26, so a sighting always appears
    // farther away.
    Vec3 spot = findSpot(level, player, sighting ? 30 : 16, sighting ? 44 : 26);
    if (spot == null)
      return null;

    MarionetteEntity marionette = new MarionetteEntity(ModEntityTypes.MARIONETTE.get(), level);
    marionette.sightingOnly = sighting;
    marionette.targetUuid = player.m_20148_();
    // The hunt variant is raised by DROP_HEIGHT; a ground spot at y 70 puts him at y 90, and
    // tickDescend lowers him from there.
    marionette.m_6034_(spot.f_82479_, sighting ? spot.f_82480_ : spot.f_82480_ + DROP_HEIGHT,
        spot.f_82481_);
    marionette.faceTowards(player.m_20185_(), player.m_20189_());
    marionette.m_20242_(!sighting);   // the hunt variant hangs in the air while descending
    // The starting state alone decides which branch of tickServer runs first.
    marionette.setStateIndex(sighting ? State.SIGHT.ordinal() : State.DESCEND.ordinal());
    marionette.m_21530_();
    level.m_7967_(marionette);

    marionette.claimedForPlayer = player.m_20148_();
    SINGLETON.claim(player.m_20148_(), marionette);
    // The song plays where he appears, at the drop height for the hunt, at volume 5.0 for the hunt
    // against 1.2 for the sighting.
    level.m_6263_(null, spot.f_82479_,
        sighting ? spot.f_82480_ + 1.0 : spot.f_82480_ + DROP_HEIGHT,
        spot.f_82481_, ModSounds.DAISY_BELL.get(), SoundSource.HOSTILE,
        sighting ? 1.2F : 5.0F, 1.0F);
    return marionette;
  }

  /** A surface spot roughly in the player's view direction, between minDist and maxDist away. */
  private static Vec3 findSpot(ServerLevel level, ServerPlayer player,
      double minDist, double maxDist)
  {
    RandomSource rng = level.m_213780_();
    Vec3 look = player.m_20154_();
    // base is the view heading in the horizontal plane, atan2(z, x), which matches the cos for x
    // and sin for z below, so angle 0 points along +x.
    double base = Math.atan2(look.f_82481_, look.f_82479_);

    // Up to 30 random tries: the first 20 stay within 80 degrees either side of the view heading,
    // the last 10 may fall anywhere around the player; null if none passes.
    for (int attempt = 0; attempt < 30; attempt++)
    {
      double spread = (attempt < 20) ? Math.toRadians(80) : Math.PI;
      // Example: with base 0 and a draw of 0.75, angle = (1.5 - 1) * 80 degrees = 40 degrees to
      // one side.
      double angle = base + (rng.m_188500_() * 2.0 - 1.0) * spread;
      // Uniform between the bounds; a draw of 0.5 on a hunt gives 16 + 0.5 * 10 = 21 blocks.
      double dist = minDist + rng.m_188500_() * (maxDist - minDist);
      int bx = Mth.m_14107_(player.m_20185_() + Math.cos(angle) * dist);
      int bz = Mth.m_14107_(player.m_20189_() + Math.sin(angle) * dist);
      // The column is tested at a fixed y of 64 and skipped when the check fails, before its
      // heightmap is read.
      if (!level.m_46805_(new BlockPos(bx, 64, bz)))
        continue;
      // The top of the column with leaves ignored becomes the feet level.
      int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, bx, bz);
      BlockPos feet = new BlockPos(bx, y, bz);
      // Rejects spots more than 12 blocks above or below the player.
      if (Math.abs(y - player.m_20186_()) > 12)
        continue;
      if (!level.m_6425_(feet).m_76178_() || !level.m_6425_(feet.m_7495_()).m_76178_())
        continue;
      if (level.m_8055_(feet.m_7495_()).m_60812_(level, feet.m_7495_()).m_83281_())  // need solid ground
        continue;
      if (!level.m_45527_(feet.m_7494_()))                                  // need open sky above
        continue;
      // Centred on the block, with y at the feet level found above.
      return new Vec3(bx + 0.5, y, bz + 0.5);
    }
    return null;
  }

  @Override
  protected void tickServer(ServerLevel level)
  {
    // Checked before the state switch, so a missing target or one over 160 away ends every state,
    // even mid-grab.
    ServerPlayer target = target(level, GIVE_UP);
    if (target == null || m_20270_(target) > 160.0)
    {
      vanish(level);
      return;
    }

    // Exactly one handler runs per tick, so a state set by a handler first takes effect on the
    // next tick.
    switch (state())
    {
      case DESCEND -> tickDescend(level, target);
      case LAND -> tickLand(level, target);
      case STALK -> tickStalk(level, target);
      case BOW -> tickBow(level, target);
      case CHASE -> tickChase(level, target);
      case GRAB -> tickGrab(level, target);
      case FAIL -> tickFail(level, target);
      case ESCAPED -> tickEscaped(level, target);
      case SIGHT -> tickSight(level, target);
      case LEAVE -> vanish(level);
    }
  }

  private void tickDescend(ServerLevel level, ServerPlayer target)
  {
    freezeInPlace();
    faceTowards(target.m_20185_(), target.m_20189_());
    int ground = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
        Mth.m_14107_(this.m_20185_()), Mth.m_14107_(this.m_20189_()));
    // Sinks 0.06 a tick but never below the ground height read this tick; from 20 up that is 20 /
    // 0.06 = 333.3, so about 334 ticks.
    double y = Math.max(ground, this.m_20186_() - DESCENT_PER_TICK);
    this.m_6034_(this.m_20185_(), y, this.m_20189_());
    // The 0.001 margin catches the tick on which y was clamped onto the ground despite
    // floating-point rounding.
    if (y <= ground + 0.001)
      setState(State.LAND);
  }

  private void tickLand(ServerLevel level, ServerPlayer target)
  {
    freezeInPlace();
    // Tied to exact tick counts, 3 and 7, so each landing cue plays only once.
    if (stateTicks == 3)
      level.m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(),
          ModSounds.WINDOW_THUMP.get(), SoundSource.HOSTILE, 1.6F, 0.8F);
    if (stateTicks == 7)
    {
      level.m_6263_(null, this.m_20185_(), this.m_20186_() + 2, this.m_20189_(),
          SoundEvents.f_11687_, SoundSource.HOSTILE, 2.0F, 1.7F);
      level.m_8767_(ParticleTypes.f_123797_, this.m_20185_(), this.m_20186_() + 2,
          this.m_20189_(), 14, 0.3, 0.6, 0.3, 0.2);
    }
    if (stateTicks >= LAND_TICKS)
    {
      this.m_20242_(false);   // gravity back on for walking
      setState(State.STALK);
    }
  }

  private void tickStalk(ServerLevel level, ServerPlayer target)
  {
    double dist = m_20270_(target);
    faceTowards(target.m_20185_(), target.m_20189_());
    // Within 11 blocks the stalk ends; the sound plays once, on the tick the bow begins.
    if (dist <= 11.0)
    {
      freezeInPlace();
      level.m_6263_(null, this.m_20185_(), this.m_20186_() + 2, this.m_20189_(),
          ModSounds.HORROR_HIT.get(), SoundSource.HOSTILE, 1.0F, 1.3F);
      setState(State.BOW);
      return;
    }
    // advance in fits: four ticks moving, four standing
    if (stateTicks % 8 < 4)
      m_21573_().m_5624_(target, STALK_SPEED);
    else
      freezeInPlace();
  }

  private void tickBow(ServerLevel level, ServerPlayer target)
  {
    freezeInPlace();
    faceTowards(target.m_20185_(), target.m_20189_());
    if (stateTicks >= BOW_TICKS)
    {
      // The setting is in seconds, so a value of 30 gives 600 chase ticks.
      chaseTicksLeft = ModSettings.HUNT_CHASE_SECONDS.get() * 20;
      level.m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(),
          ModSounds.CHASE_STARTED.get(), SoundSource.HOSTILE, 1.3F, 1.4F);
      setState(State.CHASE);
    }
  }

  private void tickChase(ServerLevel level, ServerPlayer target)
  {
    faceTowards(target.m_20185_(), target.m_20189_());
    // Range is measured horizontally, with a separate vertical limit of 2.6 below, so a target
    // slightly above or below can still be grabbed.
    double flat = Math.hypot(target.m_20185_() - m_20185_(), target.m_20189_() - m_20189_());
    if (flat <= GRAB_RANGE && Math.abs(target.m_20186_() - m_20186_()) < 2.6)
    {
      freezeInPlace();
      level.m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(),
          ModSounds.GRAB.get(), SoundSource.HOSTILE, 1.5F, 1.3F);
      setState(State.GRAB);
      return;
    }
    // run in fits: five ticks moving out of every seven
    if (stateTicks % 7 < 5)
      m_21573_().m_5624_(target, CHASE_SPEED);
    else
      freezeInPlace();

    // Decremented only on ticks that end without a grab, so 600 ticks without contact lead to
    // ESCAPED.
    if (--chaseTicksLeft <= 0)
      setState(State.ESCAPED);
  }

  /** What the grabbed player is forced to look at: his face, up close. */
  private Vec3 faceTarget()
  {
    return bodyPoint(FACE.f_82479_, FACE.f_82480_, FACE.f_82481_);
  }

  @Override
  public Vec3 focusPoint()
  {
    // During GRAB and FAIL the focus becomes his face; in every other state the base class
    // decides.
    return (state() != State.GRAB && state() != State.FAIL) ? super.focusPoint() : faceTarget();
  }

  private void tickGrab(ServerLevel level, ServerPlayer victim)
  {
    freezeInPlace();
    // Cycles the animation through positions 14 to 45, a 32-tick loop, while the struggle runs.
    holdAnimAt(14 + (stateTicks % 32));
    // tickStruggle yields 1 when the player breaks free and 2 when the struggle is lost; any other
    // value keeps the hold for another tick.
    int result = tickStruggle(level, victim,
        holdFeetAt(victim, HOLD_FORWARD, HOLD_EYE_Y), faceTarget());
    if (result == 1)   // the player broke free
    {
      // The push runs along the victim's offset from him, flattened by the (1, 0, 1) factor and
      // scaled to 0.9, with a fixed 0.45 upward.
      Vec3 away = victim.m_20182_().m_82546_(this.m_20182_()).m_82542_(1, 0, 1).m_82541_()
          .m_82490_(0.9);
      victim.m_5997_(away.f_82479_, 0.45, away.f_82481_);
      victim.f_19864_ = true;
      level.m_6263_(null, this.m_20185_(), this.m_20186_() + 2, this.m_20189_(),
          ModSounds.HORROR_HIT.get(), SoundSource.HOSTILE, 1.4F, 0.9F);
      setState(State.ESCAPED);
    }
    else if (result == 2)   // struggle lost
    {
      setState(State.FAIL);
      // Set after the state change, so FAIL starts from pose 34 instead of the looping grab cycle.
      holdAnimAt(34);
    }
  }

  private void tickFail(ServerLevel level, ServerPlayer victim)
  {
    freezeInPlace();
    // The victim stays pinned for FAIL_TICKS ticks, and the damage comes only at the end of that
    // 14-tick hold.
    pin(victim, holdFeetAt(victim, HOLD_FORWARD, HOLD_EYE_Y), faceTarget());
    if (stateTicks >= FAIL_TICKS)
    {
      dealFailDamage(level, victim);
      setState(State.LEAVE);
    }
  }

  private void tickEscaped(ServerLevel level, ServerPlayer target)
  {
    freezeInPlace();
    faceTowards(target.m_20185_(), target.m_20189_());
    if (stateTicks >= ESCAPE_TICKS)
      setState(State.LEAVE);
  }

  private void tickSight(ServerLevel level, ServerPlayer target)
  {
    freezeInPlace();
    faceTowards(target.m_20185_(), target.m_20189_());
    double dist = m_20270_(target);
    // A look counts only within 80 blocks, so watching from farther away never arms the look-away
    // exit.
    if (isSeenBy(target, 0.4) && dist < 80.0)
      seenTicks++;

    // gone when approached, after the timeout, or once watched and then looked away from
    if (dist < 14.0 || stateTicks > 20 * 75
        || (seenTicks > 60 && !isSeenBy(target, 0.2)))
      vanish(level);
  }

  /**
   * Shared by every ending: the particles and sound play at his current position before the
   * removal call.
   */
  private void vanish(ServerLevel level)
  {
    level.m_8767_(ParticleTypes.f_123797_, this.m_20185_(), this.m_20186_() + 1.4,
        this.m_20189_(), 24, 0.4, 0.9, 0.4, 0.3);
    level.m_8767_(ParticleTypes.f_123755_, this.m_20185_(), this.m_20186_() + 1.2,
        this.m_20189_(), 14, 0.4, 0.8, 0.4, 0.02);
    level.m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(),
        ModSounds.TELEPORT_AWAY.get(), SoundSource.HOSTILE, 1.0F, 1.2F);
    this.m_146870_();
  }
}
