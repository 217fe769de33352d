package com.valdenor.client;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * First-person camera motion: a walking sway driven by the player's walked distance that fades to a
 * quiet breathing sway at standstill, jump and landing kicks, a falling sense, and the hunt and
 * pit-struggle shakes.
 */
@Mod.EventBusSubscriber(modid = "valdenor", value = Dist.CLIENT)
public final class CameraMotion {

    // --- walking rock: rides the walk-distance phase ---
    private static final float WALK_FREQ = 3.1f;      // phase per unit of walked distance
    private static final float WALK_ROLL = 1.15f;     // deg, side-to-side
    private static final float WALK_PITCH = 0.62f;    // deg, head dip per footfall (2x freq)
    private static final float LIMP = 0.38f;          // alternate steps swing harder

    // --- standstill: slow breathing sway ---
    private static final float IDLE_FREQ = 0.045f;    // rad/tick, barely-there breathing
    private static final float IDLE_ROLL = 0.55f;     // deg, a gentle rock rather than a swing
    private static final float DRIFT_FREQ = 0.11f;    // rad/tick, slow roll drift added to the walk rock
    private static final float DRIFT_ROLL = 0.45f;    // deg
    private static final float IDLE_PITCH = 0.28f;    // deg
    private static final float WALK_BOB_SCALE = 0.6f;  // walk bob scale without sprinting; sprinting is 1.0.
    // --- how fast sprint engages/disengages the amplified walk bob ---
    private static final float SPRINT_BLEND_RATE = 0.20f;  // per-frame lerp rate (not time-based).
    /**
     * Starts at 0, so the walk bob begins at the non-sprint scale.
     */
    private static float sprintBlend;
    private static final double FULL_BOB_SPEED = 0.12;   // blocks/tick for the full walking rock
    private static final float BLEND_RATE = 0.14f;        // per-frame; the walk rock eases in/out

    private static float blend;

    // --- jump punch: lurch the view up on take-off, snap it on landing ----------------------------
    private static final float JUMP_VELOCITY_THRESHOLD = 0.10f;
    private static final float LAND_VELOCITY_THRESHOLD = 0.15f;
    private static final float JUMP_PITCH_KICK = -3.5f;
    private static final float JUMP_FOV_KICK = 1.2f;
    private static final float LAND_PITCH_KICK = 5.5f;
    /**
     * Negative to pinch the field of view on landing, against the jump's widening.
     */
    private static final float LAND_FOV_KICK = -2.2f;
    // Per-tick retention of both kicks.
    private static final float KICK_RETAIN = 0.72f;
    private static boolean wasOnGround = true;
    private static double prevVelY;                 // y motion of the previous tick (landing strength)
    private static float jumpKick, jumpKickPrev, landKick, landKickPrev;

    // --- falling ---------------------------------------------------------------------------------
    private static final float FALL_MIN_DISTANCE = 3.0f;    // fallDistance at which the sense switches on
    private static final float FALL_MAX_DISTANCE = 14.0f;   // fallDistance where it reaches full
    private static final float FALL_PITCH_PULL = 6.0f;
    private static final float FALL_FOV_BOOST = 5.0f;

    // --- hunt camera shake, armed by startHuntShake ------------------------------------------------
    // Two modes:
    //  - ramping: the shake grows toward a climax over the armed window and escalates into a
    //    frenzy in its last ticks.
    //  - flat:    a constant chase level that fades out over the last ticks.
    private static final float HUNT_SHAKE_MAX = 5.0f;             // base amplitude (degrees) of a ramp at its end
    private static final float HUNT_SHAKE_FLOOR = 0.18f;          // fraction of that amplitude at the start of a ramp
    private static final double HUNT_SHAKE_CURVE = 1.3;            // >1 keeps the ramp lower for longer (1.0 = linear)
    private static final int HUNT_SHAKE_FRENZY_TICKS = 60;         // last 3s of a ramp escalate into a frenzy
    private static final float HUNT_SHAKE_FRENZY_MULT = 3.2f;      // gain at the very end of the frenzy
    private static final float HUNT_SHAKE_CHASE = 1.6f;            // flat shake level
    private static final int HUNT_SHAKE_FADE_TICKS = 50;           // fade-out length
    private static int huntShakeTicks;
    private static int huntShakeTotal;
    private static boolean huntShakeRamping;
    // Pit-struggle shake level, set through setQteShake; added to pitch, roll and yaw.
    private static float qteShake;

    public static void setQteShake(float amount) { qteShake = amount; }

    private CameraMotion() {}

    /** Arm the shake for a hunt/jukebox. `ramping` = ramp up to a climax; else flat chase level. */
    public static void startHuntShake(int ticks, boolean ramping) {
        huntShakeTicks = ticks;
        // Kept at least 1 so the ramp's progress divides safely when armed with zero ticks.
        huntShakeTotal = Math.max(1, ticks);
        huntShakeRamping = ramping;
    }

    /**
     * Fades the shake out: the remaining ticks are capped at HUNT_SHAKE_FADE_TICKS and the shake
     * switches to the flat mode, whose level fades to nothing over that span.
     */
    public static void stopHuntShake() {
        // Only shortens the remaining ticks; a shake with fewer left than the fade keeps its
        // count.
        if (huntShakeTicks > HUNT_SHAKE_FADE_TICKS) {
            huntShakeTicks = HUNT_SHAKE_FADE_TICKS;
            // Never lowers the total below the fade, so the ramp ratio stays within 0 to 1.
            huntShakeTotal = Math.max(huntShakeTotal, HUNT_SHAKE_FADE_TICKS);
        }
        huntShakeRamping = false;
    }

    /** Current shake amplitude in degrees, from the armed shake. */
    private static float huntShakeAmount() {
        if (huntShakeTicks <= 0) return 0f;
        if (huntShakeRamping) {
            // Example: 200 ticks armed with 100 left gives progress 0.5 and about 0.5^1.3 of the
            // climb above the floor.
            float progress = 1f - (float) huntShakeTicks / huntShakeTotal;       // 0 at arm -> 1 at climax
            float amount = HUNT_SHAKE_MAX * (HUNT_SHAKE_FLOOR + (1f - HUNT_SHAKE_FLOOR) * (float) Math.pow(progress, HUNT_SHAKE_CURVE));
            // Frenzy: in the last ticks the amplitude is multiplied up toward HUNT_SHAKE_FRENZY_MULT.
            if (huntShakeTicks <= HUNT_SHAKE_FRENZY_TICKS) {
                float frenzy = 1f - huntShakeTicks / (float) HUNT_SHAKE_FRENZY_TICKS;    // 0 -> 1 across the frenzy
                // At 0 ticks left this would reach 3.2 times, but the early return above stops the
                // shake before then.
                amount *= 1f + (HUNT_SHAKE_FRENZY_MULT - 1f) * frenzy;
            }
            return amount;
        }
        // Flat chase: a sustained shake that fades to zero over the last HUNT_SHAKE_FADE_TICKS.
        float amount = HUNT_SHAKE_CHASE;
        if (huntShakeTicks < HUNT_SHAKE_FADE_TICKS) {
            // Example: 25 ticks left gives 1.6 * 0.5 = 0.8 degrees.
            amount *= huntShakeTicks / (float) HUNT_SHAKE_FADE_TICKS;
        }
        return amount;
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Runs once per tick at the end phase so the kicks advance exactly once per game tick.
        if (event.phase != TickEvent.Phase.END) return;
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        // With no player, all motion state resets so a new world starts without a stale kick or
        // shake.
        if (player == null) {
            wasOnGround = true;
            prevVelY = 0.0;
            jumpKick = 0.0f;
            landKick = 0.0f;
            jumpKickPrev = 0.0f;
            landKickPrev = 0.0f;
            huntShakeTicks = 0;
            qteShake = 0f;
            return;
        }

        if (huntShakeTicks > 0) huntShakeTicks--;

        // The previous values are kept so render frames can interpolate between ticks with the
        // partial tick.
        jumpKickPrev = jumpKick;
        landKickPrev = landKick;
        boolean onGroundNow = player.m_20096_();
        double velY = player.m_20184_().f_82480_;

        // Landing kick scales with the downward speed of the last airborne tick, clamped.
        if (!wasOnGround && onGroundNow && prevVelY < -LAND_VELOCITY_THRESHOLD) {
            // prevVelY is the last airborne tick's speed; on the landing tick the vertical
            // velocity is typically already near zero.
            landKick = (float) Mth.m_14008_(-prevVelY, 0.4, 1.6);
        }
        // Take-off: the player's own jump carries a predictable upward velocity.
        if (wasOnGround && !onGroundNow && velY > JUMP_VELOCITY_THRESHOLD) {
            jumpKick = 1.0f;
        }

        // Decay runs every tick, including the tick a kick is set, so a fresh jump kick starts at
        // 0.72.
        jumpKick *= KICK_RETAIN;
        landKick *= KICK_RETAIN;
        wasOnGround = onGroundNow;
        prevVelY = velY;
    }

    @SubscribeEvent
    public static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        if (player == null || mc.f_91066_.m_92176_() != CameraType.FIRST_PERSON) return;
        if (player.m_5803_() || player.m_5833_()) return;   // no camera motion while sleeping or spectating

        float pt = (float) event.getPartialTick();
        double dx = player.m_20185_() - player.f_19854_;
        double dz = player.m_20189_() - player.f_19856_;
        double speed = Math.sqrt(dx * dx + dz * dz);

        // The walking rock follows horizontal speed while on the ground; otherwise the view relaxes
        // toward the breathing idle.
        boolean grounded = player.m_20096_();
        boolean walking = grounded && !player.m_6069_();
        float targetCalm = walking ? (float) Math.min(1.0, speed / FULL_BOB_SPEED) : 0f;
        // These blends advance per rendered frame, so their ease-in time depends on frame rate.
        blend += (targetCalm - blend) * BLEND_RATE;
        // Sprinting eases the walking rock up to full scale.
        sprintBlend += ((player.m_20142_() ? 1f : 0f) - sprintBlend) * SPRINT_BLEND_RATE;
        float scale = Mth.m_14179_(sprintBlend, WALK_BOB_SCALE, 1f);

        // Tick count plus partial tick keeps the idle and shake sines smooth between ticks.
        float walkTime = player.f_19797_ + pt;

        // Phase advances with walked distance, not wall time.
        float phase = Mth.m_14179_(pt, player.f_19867_, player.f_19787_) * WALK_FREQ;
        // Half the step frequency, so alternate footfalls get a larger and smaller swing.
        float limp = 1f + LIMP * Mth.m_14031_(phase * 0.5f);    // alternate steps swing harder
        float walkRoll = (Mth.m_14031_(phase) * WALK_ROLL * limp) * scale;
        float walkPitch = Mth.m_14089_(phase * 2f) * WALK_PITCH * limp * scale;
        float walkDrift = Mth.m_14031_(walkTime * DRIFT_FREQ) * DRIFT_ROLL * scale;

        float idleRoll = Mth.m_14031_(walkTime * IDLE_FREQ) * IDLE_ROLL
                + Mth.m_14031_(walkTime * IDLE_FREQ * 0.37f) * IDLE_ROLL * 0.5f;   // gentle breathing sway
        float idlePitch = Mth.m_14089_(walkTime * IDLE_FREQ * 0.73f) * IDLE_PITCH;

        // Blend 0 gives only the breathing idle and 1 gives only the walk rock plus drift.
        float roll = Mth.m_14179_(blend, idleRoll, walkRoll + walkDrift);
        float pitch = Mth.m_14179_(blend, idlePitch, walkPitch);

        float kick = Mth.m_14179_(pt, jumpKickPrev, jumpKick);
        float landing = Mth.m_14179_(pt, landKickPrev, landKick);
        pitch += kick * JUMP_PITCH_KICK + landing * LAND_PITCH_KICK;

        pitch += fallIntensity(player) * FALL_PITCH_PULL;

        float shake = huntShakeAmount();
        if (shake > 0f) {
            // Layered incommensurate sines give a non-repeating shake.
            pitch += (Mth.m_14031_(walkTime * 6.7f) + 0.5f * Mth.m_14031_(walkTime * 11.3f)) * shake;
            roll += (Mth.m_14031_(walkTime * 8.1f + 1.3f) + 0.5f * Mth.m_14031_(walkTime * 13.7f)) * shake;
            // The shake is the only motion here that moves yaw, at 0.7 of its amplitude.
            event.setYaw(event.getYaw() + Mth.m_14031_(walkTime * 9.4f + 0.7f) * shake * 0.7f);
        }

        // Pit-struggle jitter, on its own faster frequencies so it doesn't read as the hunt shake.
        if (qteShake > 0f) {
            float t = walkTime * 2.3f;
            pitch += (Mth.m_14031_(t * 15.0f) + 0.6f * Mth.m_14031_(t * 23.0f) + 0.4f * Mth.m_14031_(t * 7.0f + 2.1f)) * qteShake;
            roll += (Mth.m_14031_(t * 17.0f + 0.9f) + 0.6f * Mth.m_14031_(t * 27.0f) + 0.4f * Mth.m_14031_(t * 9.0f + 3.4f)) * qteShake;
            event.setYaw(event.getYaw() + (Mth.m_14031_(t * 19.0f + 1.7f) + 0.5f * Mth.m_14031_(t * 11.0f)) * qteShake * 0.8f);
        }

        event.setRoll(event.getRoll() + roll);
        event.setPitch(event.getPitch() + pitch);
    }

    @SubscribeEvent
    public static void onComputeFov(ViewportEvent.ComputeFov event) {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        if (player == null || mc.f_91066_.m_92176_() != CameraType.FIRST_PERSON) return;
        if (player.m_5803_() || player.m_5833_()) return;

        float pt = (float) event.getPartialTick();
        float kick = Mth.m_14179_(pt, jumpKickPrev, jumpKick);
        float landing = Mth.m_14179_(pt, landKickPrev, landKick);
        // Jump widens, landing pinches, and the fall sense widens.
        event.setFOV(event.getFOV() + kick * JUMP_FOV_KICK + landing * LAND_FOV_KICK
                + fallIntensity(player) * FALL_FOV_BOOST);
    }

    /** Falling sense: 0 grounded, ramping to 1 between FALL_MIN_DISTANCE and FALL_MAX_DISTANCE of fall. */
    private static float fallIntensity(LocalPlayer player) {
        // The velocity check keeps slow descent, such as a slow fall, from counting as falling.
        if (player.m_20096_() || player.m_20184_().f_82480_ >= -0.15) return 0f;
        // Example: a fall distance of 8.5 gives (8.5-3)/11 = 0.5 intensity.
        return Mth.m_14036_((player.f_19789_ - FALL_MIN_DISTANCE) / (FALL_MAX_DISTANCE - FALL_MIN_DISTANCE), 0f, 1f);
    }

}
