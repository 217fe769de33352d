package com.valdenor.client.eventmaker;

import com.valdenor.eventmaker.Timeline;
import com.valdenor.eventmaker.TimelineIO;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Event-Maker client ticking: free-fly camera movement, scene rotation pinning and
 * playback advance.
 */
@Mod.EventBusSubscriber(modid = "valdenor", value = Dist.CLIENT)
public final class EventMakerClientEvents {
    private EventMakerClientEvents() {}

    /** Free-fly while the Event Maker screen is in camera mode: W/S forward/back, A/D strafe,
     *  Space/Shift up/down; hold Left-Ctrl for fast movement. */
    @SubscribeEvent
    public static void onClientTickStart(TickEvent.ClientTickEvent event) {
        // Movement is applied at tick start, so the velocity set here is in place before the
        // player ticks this frame.
        if (event.phase != TickEvent.Phase.START) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || !(mc.f_91080_ instanceof EventMakerScreen s) || !s.isCameraMode()) {
            return;
        }

        long win = mc.m_91268_().m_85439_();
        double fwd = (down(win, org.lwjgl.glfw.GLFW.GLFW_KEY_W) ? 1 : 0)
                - (down(win, org.lwjgl.glfw.GLFW.GLFW_KEY_S) ? 1 : 0);
        double side = (down(win, org.lwjgl.glfw.GLFW.GLFW_KEY_D) ? 1 : 0)
                - (down(win, org.lwjgl.glfw.GLFW.GLFW_KEY_A) ? 1 : 0);
        double up = (down(win, org.lwjgl.glfw.GLFW.GLFW_KEY_SPACE) ? 1 : 0)
                - (down(win, org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT_SHIFT) ? 1 : 0);
        boolean fast = down(win, org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT_CONTROL);
        LocalPlayer player = mc.f_91074_;
        // This flag gates flight: only when it is set can vertical input switch flying on, and
        // only then is up/down velocity taken from the keys.
        boolean creative = player.m_150110_().f_35936_;
        // Vertical input starts flying when the player may fly.
        if (up != 0D && creative) {
            player.m_150110_().f_35935_ = true;
        }
        // Base or fast speed, reduced when not flying.
        double speed = (fast ? 0.9D : 0.4D)
                * (player.m_150110_().f_35935_ ? 1.0D : 0.6D);
        double yaw = Math.toRadians(player.m_146908_());
        // Yaw 0 gives forward (0, +z), matching the game's convention that yaw 0 faces south.
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        // Right is forward rotated a quarter turn.
        double rx = -Math.cos(yaw), rz = -Math.sin(yaw);
        double vx = (fx * fwd + rx * side) * speed;
        double vz = (fz * fwd + rz * side) * speed;
        // Diagonals cap at single-key speed.
        double len = Math.hypot(fwd, side);
        // Example: W+D gives a length of √2, so each component is scaled down to match single-key
        // speed.
        if (len > 1D) {
            vx /= len;
            vz /= len;
        }
        Vec3 v = player.m_20184_();
        // When not flying, the existing vertical velocity is kept, so gravity and jumping still
        // work.
        double vy = creative && player.m_150110_().f_35935_ ? up * speed : v.f_82480_;
        // Only override velocity while moving horizontally or flying.
        if (fwd != 0D || side != 0D || (creative && player.m_150110_().f_35935_)) {
            player.m_20334_(vx, vy, vz);
        }
    }

    private static boolean down(long window, int key) {
        return InputConstants.m_84830_(window, key);
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // Both steps need a loaded world; without one they are skipped.
        if (mc.f_91073_ == null) return;

        pinSceneRotations();
        advancePlayback();
    }

    /**
     * Pins scene actors' body and head yaw (current and previous) to their yaw each tick.
     */
    private static void pinSceneRotations() {
        if (!EventMakerScene.hasScene()) return;
        for (Entity e : EventMakerScene.sceneEntities()) {
            if (e instanceof LivingEntity living) {
                float yaw = living.m_146908_();
                // Setting the previous values too stops interpolation from blending toward a stale
                // angle between ticks.
                living.f_20883_ = yaw;
                living.f_20884_ = yaw;
                living.f_20885_ = yaw;
                living.f_20886_ = yaw;
                living.m_146867_();
            }
        }
    }

    /** While playing, advances the playhead one tick, stopping or looping at the end,
     *  and re-seeks the scene to the new tick. */
    private static void advancePlayback() {
        if (!EventMakerState.isPlaying()) return;
        Timeline t = EventMakerState.timeline();
        int next = EventMakerState.playhead() + 1;
        // The playhead may equal durationTicks; stepping past it either stops or wraps to 0.
        if (next > t.durationTicks) {
            if (!EventMakerState.isLooping()) {
                EventMakerState.setPlaying(false);
                return;
            }
            next = 0; // wrap to the start
        }
        EventMakerState.setPlayhead(next);
        // The whole timeline is serialised on every played tick and sent along with the new tick.
        EventMakerScene.requestScrubLive(next, TimelineIO.toJson(t));
    }
}
