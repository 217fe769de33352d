package com.valdenor.entity;

import com.valdenor.sound.ModSounds;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ClientboundStopSoundPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Drives the "Door" scare lifecycle: it spawns a {@link DoorPeekerEntity} on the
 * far side of the nearest closed door; when that door opens, the face rises, the
 * VOICE is heard and the MUSIC plays. The entity is removed after the rise and the
 * music is stopped after {@code MUSIC_TICKS}.
 *
 * <p>All ticking is server-side; the SYNCHED phase is what tells each player's
 * client to render the rise animation.
 */
@Mod.EventBusSubscriber(modid = "valdenor")
public final class DoorPeekerEvents {

    private DoorPeekerEvents() {}

    private static final int MUSIC_TICKS = 400;
    /**
     * Server removes the face this many ticks after the door opens; the client rise animation
     * should fit inside it.
     */
    private static final int RISE_TICKS = 22;
    /** Give up (remove the entity) if no one opens the door within this window. */
    private static final int TIMEOUT_TICKS = 6000;
    private static final int SEARCH_RADIUS = 14;

    private static final class State {
        final UUID peekerId;
        final BlockPos doorPos;
        boolean triggered;
        int riseTicks;
        int musicTicks;
        boolean risen;
        boolean musicStopped;
        int ticksLeft = TIMEOUT_TICKS;

        State(UUID peekerId, BlockPos doorPos) {
            this.peekerId = peekerId;
            this.doorPos = doorPos;
        }
    }

    /** Keyed by player UUID — at most one active peeker watch per player. */
    private static final Map<UUID, State> ACTIVE = new HashMap<>();

    /**
     * Spawns a door peeker at the nearest closed door, on the side away from and
     * facing the player. No-op (returns false) if there is no door nearby.
     */
    public static boolean start(ServerLevel level, ServerPlayer player) {
        // One at a time — cancel any watch already in progress for this player.
        State existing = ACTIVE.remove(player.m_20148_());
        if (existing != null) {
            Entity old = level.m_8791_(existing.peekerId);
            if (old != null) old.m_146870_();
        }

        BlockPos doorPos = findDoor(level, player);
        if (doorPos == null) return false;

        // Horizontal direction from the door toward the player.
        Direction toPlayer = Direction.m_122366_(
                player.m_20185_() - (doorPos.m_123341_() + 0.5), 0.0,
                player.m_20189_() - (doorPos.m_123343_() + 0.5));
        // Placed on the far side so the face is hidden until the door opens toward the player.
        Direction exterior = toPlayer.m_122424_(); // the side of the door away from the player
        // Offset slightly to the far side of the door.
        double ex = doorPos.m_123341_() + 0.5 + exterior.m_122429_() * 0.30;
        // 2.8 blocks above the lower half, near the top of a two-block door.
        double ey = doorPos.m_123342_() + 2.8;
        double ez = doorPos.m_123343_() + 0.5 + exterior.m_122431_() * 0.30;

        // Yaw from the door toward the player, so the face looks at them.
        DoorPeekerEntity peeker = DoorPeekerEntity.spawnAt(level, ex, ey, ez, toPlayer.m_122435_());
        ACTIVE.put(player.m_20148_(), new State(peeker.m_20148_(), doorPos));
        return true;
    }

    private static BlockPos findDoor(ServerLevel level, ServerPlayer player) {
        BlockPos origin = player.m_20183_();
        BlockPos best = null;
        double bestD = Double.MAX_VALUE;
        for (BlockPos pos : BlockPos.m_121940_(
                origin.m_7918_(-SEARCH_RADIUS, -3, -SEARCH_RADIUS),
                origin.m_7918_(SEARCH_RADIUS, 3, SEARCH_RADIUS))) {
            BlockState state = level.m_8055_(pos);
            if (!(state.m_60734_() instanceof DoorBlock)) continue;
            // Checks the property exists before reading it, so modded doors without it are skipped
            // rather than throwing.
            if (!state.m_61138_(BlockStateProperties.f_61401_)
                    || state.m_61143_(BlockStateProperties.f_61401_) != DoubleBlockHalf.LOWER) continue;
            // Only target a CLOSED door so the reveal reads as it swinging open.
            if (state.m_61138_(BlockStateProperties.f_61446_) && state.m_61143_(BlockStateProperties.f_61446_)) continue;
            double dist = pos.m_123331_(origin);
            if (dist < bestD) {
                bestD = dist;
                // Immutable copy, since the iterator's position is reused.
                best = pos.m_7949_();
            }
        }
        return best;
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || ACTIVE.isEmpty()) return;

        var server = event.getServer();
        var it = ACTIVE.entrySet().iterator();
        while (it.hasNext()) {
            var entry = it.next();
            State s = entry.getValue();
            ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
            ServerLevel level = player != null && player.m_9236_() instanceof ServerLevel sl
                    ? sl : server.m_129880_(Level.f_46428_);
            if (level == null) {
                it.remove();
                continue;
            }

            if (!s.triggered) {
                Entity e = level.m_8791_(s.peekerId);
                // If the face was removed by anything else, the watch ends quietly.
                if (e == null || !e.m_6084_()) { it.remove(); continue; }
                if (--s.ticksLeft <= 0) { e.m_146870_(); it.remove(); continue; }
                // Trigger when the watched door opens.
                BlockState door = level.m_8055_(s.doorPos);
                // Detects any opening of the door, by any player or redstone, not just the watched
                // player.
                boolean opened = door.m_61138_(BlockStateProperties.f_61446_) && door.m_61143_(BlockStateProperties.f_61446_);
                if (opened) {
                    s.triggered = true;
                    ((DoorPeekerEntity) e).setPhase(DoorPeekerEntity.PHASE_RISING);
                    // Two overlapping sounds: a loud VOICE and the MUSIC.
                    level.m_6263_(null, s.doorPos.m_123341_() + 0.5, s.doorPos.m_123342_() + 1, s.doorPos.m_123343_() + 0.5,
                            ModSounds.DOOR_PEEKER_VOICE.get(), SoundSource.HOSTILE, 6.0f, 1.0f);
                    level.m_6263_(null, s.doorPos.m_123341_() + 0.5, s.doorPos.m_123342_() + 1, s.doorPos.m_123343_() + 0.5,
                            ModSounds.DOOR_PEEKER_MUSIC.get(), SoundSource.HOSTILE, 1.6f, 1.0f);
                }
                // The trigger tick does no rise or music counting; those begin on the next tick.
                continue;
            }

            // Triggered: remove once the rise animation has played out.
            if (!s.risen) {
                Entity e = level.m_8791_(s.peekerId);
                if (e != null && e.m_6084_()) {
                    if (++s.riseTicks >= RISE_TICKS) {
                        e.m_146870_();
                        s.risen = true;
                    }
                } else {
                    // A face that vanished early counts as risen so the watch can still finish.
                    s.risen = true;
                }
            }

            // Stop the music after MUSIC_TICKS.
            if (!s.musicStopped && ++s.musicTicks >= MUSIC_TICKS) {
                // The stop packet goes only to the watched player; others near the door keep
                // hearing the music. With the player gone, nothing is sent.
                if (player != null) {
                    player.f_8906_.m_9829_(new ClientboundStopSoundPacket(
                            ModSounds.DOOR_PEEKER_MUSIC.get().m_11660_(),
                            net.minecraft.sounds.SoundSource.HOSTILE));
                }
                s.musicStopped = true;
            }

            // Kept until both the face is gone and the music is stopped, which happen on different
            // ticks.
            if (s.risen && s.musicStopped) it.remove();
        }
    }
}
