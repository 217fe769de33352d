/*
 * Client-side flashlight. A key press flips an on/off flag, tells the server through a
 * FlashlightTogglePacket and plays a click sound. While the light is on, the end of each client
 * tick eases the view direction and marches three rays of different lengths from a point beside
 * the eye. It places a light block at the last open cell of each ray. Every placed cell is
 * recorded in placed with the state it replaced, so updateLight can restore cells that leave the
 * beam and clearAll can undo them all when the light turns off or the player or level disappears.
 */
package com.valdenor.client;

import com.valdenor.network.CameraNetwork;
import com.valdenor.network.FlashlightTogglePacket;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import org.lwjgl.glfw.GLFW;

@Mod.EventBusSubscriber(modid = "valdenor", value = Dist.CLIENT)
public final class Flashlight {

    /**
     * Defaults to the F key; queued presses are drained in onClientTick.
     */
    public static final KeyMapping KEY = new KeyMapping(
            "key.valdenor.flashlight",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_F,
            "key.categories.valdenor.main");

    /**
     * Ray lengths in blocks for the far, near and spill spots, each paired with its light level
     * below.
     */
    private static final double THROW_DISTANCE = 10.0;
    private static final double NEAR_THROW_DISTANCE = 4.0;
    private static final double SPILL_THROW_DISTANCE = 1.5;
    private static final int FAR_LEVEL = 15;
    private static final int NEAR_LEVEL = 15;
    private static final int SPILL_LEVEL = 8;
    /**
     * Ray sampling increment; with THROW_DISTANCE 10 the far ray checks up to 20 points.
     */
    private static final double STEP = 0.5;
    /**
     * Fraction of the gap between the eased and the real look that is closed each tick; a sudden
     * turn is left about 65% undone after one tick and about 42% after two.
     */
    private static final float LOOK_EASE = 0.35f;
    private static final Vec3 WORLD_UP = new Vec3(0, 1, 0);
    /**
     * Offsets from the eye that move the ray origin to the right, down and forward, so the beam
     * starts near the hand rather than the eye.
     */
    private static final double HAND_RIGHT = 0.35;
    private static final double HAND_DOWN = 0.35;
    private static final double HAND_FORWARD = 0.15;

    /**
     * Local toggle state, also what FlashlightState reports for the own player.
     */
    private static boolean on;
    /**
     * Null means the next update starts from the real look with no easing.
     */
    private static Vec3 easedLook;
    // Light blocks placed by the flashlight, mapped to the state they replaced
    private static final Map<BlockPos, BlockState> placed = new LinkedHashMap<>();
    /**
     * Set from outside; while true, each update has a FLICKER_CHANCE roll to dim the far and near
     * levels.
     */
    private static boolean dangerNear;
    private static final Random FLICKER_RANDOM = new Random();
    private static final float FLICKER_CHANCE = 0.2f;
    private static final int FLICKER_DIM = 5;

    private Flashlight() {
    }

    public static boolean isOn() {
        return on;
    }

    public static void setDangerNear(boolean value) {
        dangerNear = value;
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase does work, so the toggle and beam run once per tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // Each queued press flips the state, so two presses in one tick cancel out but still send
        // two packets and play two sounds.
        while (KEY.m_90859_()) {
            on = !on;
            CameraNetwork.CHANNEL.sendToServer(new FlashlightTogglePacket(on));
            if (mc.f_91073_ != null && mc.f_91074_ != null) {
                // The sound plays at the player's position, pitched 1.5 when switching on and 1.1
                // when switching off.
                mc.f_91073_.m_7785_(mc.f_91074_.m_20185_(), mc.f_91074_.m_20186_(), mc.f_91074_.m_20189_(),
                        SoundEvents.f_12088_, SoundSource.PLAYERS,
                        0.6f, on ? 1.5f : 1.1f, false);
            }
            // Turning off removes every placed light immediately and resets easing, so a later
            // switch-on snaps straight to the real look.
            if (!on) {
                clearAll(mc.f_91073_);
                easedLook = null;
            }
        }
        // With no player or level the light is forced off; clearAll then skips restoring when the
        // level is null but still empties placed.
        if (mc.f_91074_ == null || mc.f_91073_ == null) {
            on = false;
            clearAll(mc.f_91073_);
            easedLook = null;
            return;
        }
        if (!on) {
            return;
        }
        Vec3 actualLook = mc.f_91074_.m_20154_();
        // Moves easedLook LOOK_EASE of the way toward the real look and renormalises it, so the
        // beam lags slightly behind fast mouse moves.
        easedLook = easedLook == null ? actualLook
                : easedLook.m_82549_(actualLook.m_82546_(easedLook).m_82490_(LOOK_EASE)).m_82541_();
        updateLight(mc.f_91073_, mc.f_91074_.m_146892_(), easedLook);
    }

    /**
     * Builds the set of wanted light cells for this tick, restores tracked cells that are no
     * longer wanted, then claims or refreshes the rest. When two rays stop in the same cell, merge
     * keeps the higher level; a wall 3 blocks away makes the far and near rays end in one cell at
     * 15.
     */
    private static void updateLight(ClientLevel level, Vec3 eye, Vec3 look) {
        Vec3 origin = handOrigin(eye, look);
        int farLevel = FAR_LEVEL;
        int nearLevel = NEAR_LEVEL;
        // A flicker gives far and near level 10 (15 − 5) for this tick only; spill stays at 8, and
        // Math.max keeps the levels at 1 or more.
        if (dangerNear && FLICKER_RANDOM.nextFloat() < FLICKER_CHANCE) {
            farLevel = Math.max(1, FAR_LEVEL - FLICKER_DIM);
            nearLevel = Math.max(1, NEAR_LEVEL - FLICKER_DIM);
        }
        Map<BlockPos, Integer> next = new LinkedHashMap<>();
        BlockPos far = findLightSpot(level, origin, look, THROW_DISTANCE);
        BlockPos near = findLightSpot(level, origin, look, NEAR_THROW_DISTANCE);
        BlockPos spill = findLightSpot(level, origin, look, SPILL_THROW_DISTANCE);
        if (far != null) {
            next.merge(far, farLevel, Math::max);
        }
        if (near != null) {
            next.merge(near, nearLevel, Math::max);
        }
        if (spill != null) {
            next.merge(spill, SPILL_LEVEL, Math::max);
        }

        // Restores before the entries are dropped from placed, because restore needs the recorded
        // original state.
        for (Map.Entry<BlockPos, BlockState> entry : placed.entrySet()) {
            if (!next.containsKey(entry.getKey())) {
                restore(level, entry.getKey(), entry.getValue());
            }
        }
        // Done as a separate pass after the loop, so placed is not changed while it is being
        // iterated.
        placed.keySet().removeIf(pos -> !next.containsKey(pos));

        for (Map.Entry<BlockPos, Integer> entry : next.entrySet()) {
            BlockPos pos = entry.getKey();
            boolean alreadyOurs = placed.containsKey(pos);

            // A tracked cell that no longer holds a LightBlock was changed by something else, so
            // it is forgotten and left as it is.
            if (alreadyOurs && !isOurLight(level, pos)) {
                placed.remove(pos);
                continue;
            }
            if (!alreadyOurs) {
                // New cells are claimed only when m_60795_ holds for their current state, and that
                // state is recorded before it is overwritten.
                if (!level.m_8055_(pos).m_60795_()) {
                    continue;
                }
                placed.put(pos, level.m_8055_(pos));
            }
            // Writes the state every tick, even for cells already held, so flicker level changes
            // appear straight away.
            level.m_7731_(pos, Blocks.f_152480_.m_49966_().m_61124_(LightBlock.f_153657_, entry.getValue()), 3);
            level.m_7726_().m_7827_().m_7174_(pos);
        }
    }

    /**
     * Checks the block type only, so any LightBlock at a tracked position counts as ours.
     */
    private static boolean isOurLight(ClientLevel level, BlockPos pos) {
        return level.m_8055_(pos).m_60734_() instanceof LightBlock;
    }

    /**
     * Puts back the recorded state only if a LightBlock is still there, so blocks placed by others
     * since are kept.
     */
    private static void restore(ClientLevel level, BlockPos pos, BlockState original) {
        if (isOurLight(level, pos)) {
            level.m_7731_(pos, original, 3);
        }
    }

    /**
     * The right vector is look crossed with world up. When the player looks nearly straight up or
     * down that product has squared length under 1e-4, and a fixed x axis is used instead of
     * normalising a near-zero vector. The result is eye + 0.35·right − 0.35·up + 0.15·look.
     */
    private static Vec3 handOrigin(Vec3 eye, Vec3 look) {
        Vec3 right = look.m_82537_(WORLD_UP);
        right = right.m_82556_() < 1.0e-4 ? new Vec3(1, 0, 0) : right.m_82541_();
        return eye.m_82549_(right.m_82490_(HAND_RIGHT)).m_82549_(WORLD_UP.m_82490_(-HAND_DOWN)).m_82549_(look.m_82490_(HAND_FORWARD));
    }

    /**
     * Returns null only if the origin is not open and the first sample already fails. Example:
     * with maxDistance 10, if the first failing sample is at d = 3.0, the cell of the d = 2.5
     * sample is returned and the later samples are never checked.
     */
    private static BlockPos findLightSpot(ClientLevel level, Vec3 origin, Vec3 look, double maxDistance) {
        BlockPos originPos = BlockPos.m_274446_(origin);
        BlockPos last = null;
        // The origin cell counts too, so a beam pressed against a wall still lights the cell the
        // hand is in.
        if (level.m_46749_(originPos) && isOpen(level, originPos)) {
            last = originPos;
        }
        // March along the look ray and keep the last open position before a blocker
        for (double d = STEP; d <= maxDistance; d += STEP) {
            Vec3 point = origin.m_82549_(look.m_82490_(d));
            BlockPos pos = BlockPos.m_274446_(point);
            if (!level.m_46749_(pos)) {
                break;
            }
            if (!isOpen(level, pos)) {
                break;
            }
            last = pos;
        }
        return last;
    }

    /**
     * Cells holding our own light count as open, so each ray passes through lights placed on
     * earlier ticks instead of stopping at them.
     */
    private static boolean isOpen(ClientLevel level, BlockPos pos) {
        return level.m_8055_(pos).m_60795_() || placed.containsKey(pos);
    }

    /**
     * Restoring needs a level, but the tracking map is emptied in either case, so a null level
     * simply forgets the placed lights.
     */
    private static void clearAll(ClientLevel level) {
        if (level != null) {
            for (Map.Entry<BlockPos, BlockState> entry : placed.entrySet()) {
                restore(level, entry.getKey(), entry.getValue());
            }
        }
        placed.clear();
    }
}
