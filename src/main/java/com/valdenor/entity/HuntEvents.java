package com.valdenor.entity;

import com.valdenor.advancement.AdvancementGrants;
import com.valdenor.config.ModSettings;
import com.valdenor.network.CameraNetwork;
import com.valdenor.network.HuntShakePacket;
import com.valdenor.sound.ModSounds;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundStopSoundPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

/**
 * Drives THE HUNT sequence entirely server-side, ticked off ServerTickEvent.
 * <ol>
 *   <li>Immediately: Hunt Music starts playing and the camera starts shaking.</li>
 *   <li>Countdown: the shown distance of the Butler closes from
 *       {@code START_DIST} to {@code CHASE_DIST}.</li>
 *   <li>Chase: the Butler is spawned. If the player lasts the configured
 *       chase time, a roar plays, the player is blinded and granted the
 *       "outran_it" advancement.</li>
 * </ol>
 * Catching the player is NOT handled in this class.
 * <p>
 * Also: While THE HUNT is active, the player cannot break or place blocks.
 */
@Mod.EventBusSubscriber(modid = "valdenor")
public final class HuntEvents {

    private HuntEvents() {}

    private static final double START_DIST = 500.0;
    private static final double CHASE_DIST = 20.0;
    private static final int COUNTDOWN_TICKS = 442;
    private static final int BLINDNESS_TICKS = 100;

    // exponent of the distance-closing curve
    private static final double CLOSING_CURVE = 1.6;

    private static final class State {
        int tick;
        boolean chasing;
    }

    private static final Map<UUID, State> ACTIVE = new HashMap<>();

    public static boolean isActive(UUID uuid) {
        return ACTIVE.containsKey(uuid);
    }

    // no breaking or placing blocks while the hunt is active
    @SubscribeEvent
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        if (isActive(event.getPlayer().m_20148_())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onBlockPlace(BlockEvent.EntityPlaceEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp && isActive(sp.m_20148_())) {
            event.setCanceled(true);
        }
    }

    public static boolean start(ServerPlayer player) {
        if (ACTIVE.containsKey(player.m_20148_())) return false;
        // Refuses to start if a Butler is already claimed for this player, so the chase spawn
        // after the countdown should not hit that limit.
        if (!ButlerEntity.canSpawnSingleton(player.m_20148_())) return false;
        ACTIVE.put(player.m_20148_(), new State());
        if (player.m_9236_() instanceof ServerLevel level) {
            level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), ModSounds.HUNT_MUSIC.get(), SoundSource.HOSTILE, 1.0f, 1.0f);
        }
        // camera shake for the countdown
        CameraNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new HuntShakePacket(COUNTDOWN_TICKS, true));
        return true;
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || ACTIVE.isEmpty()) return;
        Iterator<Map.Entry<UUID, State>> it = ACTIVE.entrySet().iterator();
        while (it.hasNext()) {
            var entry = it.next();
            ServerPlayer player = event.getServer().m_6846_().m_11259_(entry.getKey());
            if (player == null || !player.m_6084_()
                    || !(player.m_9236_() instanceof ServerLevel level)) {
                // The entry is removed before abort so that a player who is gone or dead never
                // stays in ACTIVE; abort is only sent while the player object still exists.
                it.remove();
                if (player != null) abort(player);
                continue;
            }
            if (tick(level, player, entry.getValue())) it.remove();
        }
    }

    /** Returns true when the sequence has finished (outran or broken). */
    private static boolean tick(ServerLevel level, ServerPlayer player, State s) {
        s.tick++;
        if (s.chasing) {
            // s.tick counts from the hunt start, so the chase ends COUNTDOWN_TICKS plus the
            // configured chase ticks after starting. The setting is read each tick, so changing it
            // mid-chase moves the end.
            int left = COUNTDOWN_TICKS + chaseTicks() - s.tick;
            if (left <= 0) {
                // ran the whole window without being caught
                level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                        ModSounds.HUNT_ROAR.get(), SoundSource.HOSTILE, 2.0f, 1.0f);
                // Amplifier 255 with particles and icon hidden.
                player.m_7292_(new MobEffectInstance(MobEffects.f_19610_, BLINDNESS_TICKS, 255, false, false, false));
                AdvancementGrants.grant(player, "outran_it");
                return true;
            }
            player.m_5661_(Component.m_237113_("RUN   " + ceilSeconds(left) + "s")
                    .m_130944_(ChatFormatting.DARK_RED, ChatFormatting.BOLD), true);
            return false;
        }

        if (s.tick >= COUNTDOWN_TICKS) {
            // countdown over: spawn the chase
            if (!ButlerEntity.spawnHuntChase(level, player)) {
                abort(player);
                return true;
            }
            player.m_5661_(Component.m_237113_("RUN")
                    .m_130944_(ChatFormatting.DARK_RED, ChatFormatting.BOLD), true);

            // Run-mode camera shaking begins when the chase starts.

            s.chasing = true;
            CameraNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                    new HuntShakePacket(chaseTicks(), false));
            return false;
        }

        // countdown: shown distance closes from START_DIST to CHASE_DIST along an eased curve
        double t = (double) s.tick / COUNTDOWN_TICKS;
        double eased = Math.pow(t, CLOSING_CURVE);
        int dist = (int) Math.ceil(START_DIST - eased * (START_DIST - CHASE_DIST));
        player.m_5661_(Component.m_237113_("HE IS COMING   " + dist + "m")
                .m_130944_(ChatFormatting.DARK_RED, ChatFormatting.BOLD), true);
        return false;
    }

    private static int ceilSeconds(int ticks) {
        // Rounds ticks up to whole seconds: 21 ticks shows 2 s, 20 ticks shows 1 s.
        return (ticks + 19) / 20;
    }

    private static int chaseTicks() {
        return ModSettings.HUNT_CHASE_SECONDS.get() * 20;
    }

    private static void abort(ServerPlayer player) {
        CameraNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new HuntShakePacket(0, false));
        // The stop-sound packet silences the hunt music for this player only when the hunt is
        // broken off.
        player.f_8906_.m_9829_(new ClientboundStopSoundPacket(
                ModSounds.HUNT_MUSIC.get().m_11660_(), SoundSource.HOSTILE));
    }
}
