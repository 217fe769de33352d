/*
 * Records where a player's eyes are and where they look while they hold a camera, then replays a
 * stored tape by moving an armor stand along those frames and setting the player's view to it.
 * CameraItem starts and stops recordings. onServerTick samples each recording and advances each
 * playback once per tick, and onLogout clears a leaving player. Two static maps keyed by player
 * UUID hold the live state. A player is in at most one of them, because each start method refuses
 * while either is active. Finished tapes are stored on the camera stack under Tapes, with at most
 * MAX_TAPES kept.
 */
package com.valdenor.item;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Server-side logic for the camera item: recording position/look every few ticks, and playback
 * that animates an invisible armor stand while the player watches through its eyes.
 */
@Mod.EventBusSubscriber(modid = "valdenor")
public final class CameraRecorder {
    /** Capture one sample every this many ticks -> 10 samples/second, smooth enough. */
    private static final int SAMPLE_INTERVAL = 2;
    /** 30 seconds max of recording (600 ticks). */
    private static final int MAX_RECORD_TICKS = 600;
    /** Most tapes kept on one camera; the oldest are dropped first. */
    private static final int MAX_TAPES = 6;

    /** Player uuid -> recording in progress. */
    private static final Map<UUID, Recording> RECORDING = new HashMap<>();
    /** Player uuid -> playback in progress. */
    private static final Map<UUID, Playback> PLAYING = new HashMap<>();

    private CameraRecorder() {
    }

    // Recording

    public static boolean isRecording(ServerPlayer player) {
        return RECORDING.containsKey(player.m_20148_());
    }

    public static boolean isPlaying(ServerPlayer player) {
        return PLAYING.containsKey(player.m_20148_());
    }

    /**
     * A second call while recording or playing does nothing, so a recording cannot be restarted
     * midway. The Recording flag and the start game time go on the stack's tag.
     */
    public static void startRecording(ServerPlayer player, ItemStack stack) {
        if (isPlaying(player) || isRecording(player)) return;
        RECORDING.put(player.m_20148_(), new Recording());
        CompoundTag tag = stack.m_41784_();
        tag.m_128379_("Recording", true);
        tag.m_128356_("RecordStart", player.m_9236_().m_46467_());
    }

    /**
     * The entry is removed and the flag cleared even when no recording was in progress. A
     * recording stopped before its second tick has no frames, because the first sample is taken at
     * tick 2, and it saves no tape.
     */
    public static void stopRecording(ServerPlayer player, ItemStack stack) {
        Recording recording = RECORDING.remove(player.m_20148_());
        CompoundTag tag = stack.m_41784_();
        tag.m_128379_("Recording", false);
        if (recording == null || recording.frames.isEmpty()) return; // cancelled before sampling
        saveTape(stack, recording);
    }

    /**
     * Each frame is written as five floats named x, y, z, w and p, in the order the sampler stores
     * them and startPlayback reads them back. Ticks holds every recorded tick, including the ticks
     * that took no sample.
     */
    private static void saveTape(ItemStack stack, Recording recording) {
        CompoundTag tape = new CompoundTag();
        ListTag frameList = new ListTag();
        for (float[] f : recording.frames) {
            CompoundTag frame = new CompoundTag();
            frame.m_128350_("x", f[0]);
            frame.m_128350_("y", f[1]);
            frame.m_128350_("z", f[2]);
            frame.m_128350_("w", f[3]); // yaw
            frame.m_128350_("p", f[4]);
            frameList.add(frame);
        }
        tape.m_128365_("Frames", frameList);
        tape.m_128405_("Ticks", recording.ticks);

        CompoundTag tag = stack.m_41784_();
        // New tapes are appended to the existing list, which is empty on the first save. With six
        // tapes stored, a seventh save drops the tape at index 0, so index 0 is always the oldest
        // tape kept.
        ListTag tapes = tag.m_128437_("Tapes", Tag.TAG_COMPOUND);
        tapes.add(tape);
        // Drop the oldest tapes past the limit
        while (tapes.size() > MAX_TAPES) tapes.remove(0);
        tag.m_128365_("Tapes", tapes);
    }

    // Playback

    /** Plays tape #{index} of the camera the player holds. */
    public static void startPlayback(ServerPlayer player, int tapeIndex) {
        // Each guard returns silently. The player must be idle and hold a camera that has a tag,
        // with the main hand checked first. The index must fall inside the tape list, and that
        // tape must have at least one frame.
        if (isRecording(player) || isPlaying(player)) return;
        ItemStack stack = heldCamera(player);
        if (stack == null || !stack.m_41782_()) return;
        ListTag tapes = stack.m_41783_().m_128437_("Tapes", Tag.TAG_COMPOUND);
        if (tapeIndex < 0 || tapeIndex >= tapes.size()) return;
        ListTag frameList = tapes.m_128728_(tapeIndex).m_128437_("Frames", Tag.TAG_COMPOUND);
        if (frameList.isEmpty()) return;

        List<float[]> frames = new ArrayList<>(frameList.size());
        for (int i = 0; i < frameList.size(); i++) {
            CompoundTag f = frameList.m_128728_(i);
            frames.add(new float[]{f.m_128457_("x"), f.m_128457_("y"), f.m_128457_("z"), f.m_128457_("w"), f.m_128457_("p")});
        }

        // Invisible stand that serves as the camera
        ArmorStand cam = new ArmorStand(player.m_9236_(), frames.get(0)[0], frames.get(0)[1], frames.get(0)[2]);
        cam.m_6842_(true);
        cam.m_20242_(true);
        cam.m_20225_(true);
        cam.m_20331_(true);
        cam.m_31678_(true);
        cam.f_19794_ = true; // noPhysics: we drive the position by hand
        // Eye position -> stand position.
        float camEyeHeight = cam.m_20192_();
        cam.m_7678_(frames.get(0)[0], frames.get(0)[1] - camEyeHeight, frames.get(0)[2],
                frames.get(0)[3], frames.get(0)[4]);
        player.m_9236_().m_7967_(cam);

        Playback playback = new Playback();
        playback.stack = stack;
        playback.frames = frames;
        playback.camEntity = cam;
        playback.camEyeHeight = camEyeHeight;
        // The player's own position, look and invulnerability flag are saved so that
        // finishPlayback and onLogout can put them back.
        playback.returnPos = player.m_20182_();
        playback.returnYaw = player.m_146908_();
        playback.returnPitch = player.m_146909_();
        playback.wasInvulnerable = player.m_150110_().f_35934_;

        player.m_150110_().f_35934_ = true; //invulnerable while is playing
        player.m_6885_();
        stack.m_41784_().m_128379_("Playing", true);
        player.m_9213_(cam); // view through the camera entity
        // The player is added to PLAYING only after the stand exists and the view is set, so the
        // tick handler never sees a playback without its camera entity.
        PLAYING.put(player.m_20148_(), playback);
    }

    /** Stops a running playback early. */
    public static void stopPlayback(ServerPlayer player) {
        // The entry is removed before finishPlayback runs, so a second call finds nothing and
        // returns.
        Playback playback = PLAYING.remove(player.m_20148_());
        if (playback == null) return;
        finishPlayback(player, playback);
    }

    /**
     * Callers must already have removed the entry from PLAYING. This method only undoes the
     * playback's effects on the player, the stand and the stack.
     */
    private static void finishPlayback(ServerPlayer player, Playback playback) {
        // Restore the player's own view and invulnerability
        player.m_9213_(player);
        playback.camEntity.m_146870_(); // remove the camera stand
        player.m_150110_().f_35934_ = playback.wasInvulnerable;
        player.m_6885_();
        playback.stack.m_41784_().m_128379_("Playing", false);
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Each phase fires this handler, so the END check makes the work run once per server tick.
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();

        // Sample active recordings
        if (!RECORDING.isEmpty()) {
            // An explicit Iterator lets it.remove() drop entries during the loop without a
            // ConcurrentModificationException.
            Iterator<Map.Entry<UUID, Recording>> it = RECORDING.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<UUID, Recording> entry = it.next();
                ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
                // Drop the recording when the player is gone or no longer holds a camera
                if (player == null || !holdingCamera(player)) {
                    it.remove();
                    continue;
                }
                Recording recording = entry.getValue();
                // ticks is incremented before the check, so samples land on ticks 2, 4, 6 and so
                // on. The 600-tick limit therefore gives at most 300 frames.
                recording.ticks++;
                if (recording.ticks % SAMPLE_INTERVAL == 0) {
                    Vec3 eye = player.m_146892_();
                    recording.frames.add(new float[]{(float) eye.f_82479_, (float) eye.f_82480_, (float) eye.f_82481_, player.m_146908_(), player.m_146909_()});
                }
                if (recording.ticks >= MAX_RECORD_TICKS) {
                    // end if it reaches the limit
                    it.remove();
                    // The tape goes onto whichever camera heldCamera returns now, main hand first.
                    // The holdingCamera check earlier in this same iteration means one is held.
                    ItemStack stack = heldCamera(player);
                    if (stack != null) {
                        stack.m_41784_().m_128379_("Recording", false);
                        saveTape(stack, recording);
                    }
                }
            }
        }

        // Advance active playbacks
        if (!PLAYING.isEmpty()) {
            Iterator<Map.Entry<UUID, Playback>> it = PLAYING.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<UUID, Playback> entry = it.next();
                ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
                Playback playback = entry.getValue();
                // A player who is gone cannot be restored, so only the stand is discarded here.
                // onLogout deals with the player's own state.
                if (player == null) {
                    // player disconnected
                    it.remove();
                    playback.camEntity.m_146870_();
                    continue;
                }
                // The last frame only serves as the target of the segment before it, so N frames
                // give N-1 segments of SAMPLE_INTERVAL ticks each. For example, 300 frames play
                // for 598 ticks and end on the tick after. A one-frame tape ends on its first
                // tick.
                if (playback.index >= playback.frames.size() - 1) {
                    // Playback ended
                    it.remove();
                    finishPlayback(player, playback);
                    continue;
                }
                // Interpolation to smooth the animation
                float[] from = playback.frames.get(playback.index);
                float[] to = playback.frames.get(playback.index + 1);
                // progress runs from 0 to SAMPLE_INTERVAL-1. With SAMPLE_INTERVAL at 2, the stand
                // is placed at fraction 0 and then at 0.5 between each pair of frames. Yaw goes
                // through a different Mth helper from the other four values.
                float fraction = playback.progress / (float) SAMPLE_INTERVAL;
                float x = Mth.m_14179_(fraction, from[0], to[0]);
                float y = Mth.m_14179_(fraction, from[1], to[1]);
                float z = Mth.m_14179_(fraction, from[2], to[2]);
                float yaw = Mth.m_14189_(fraction, from[3], to[3]);
                float pitch = Mth.m_14179_(fraction, from[4], to[4]);
                // Move the stand so its eyes sit on the recorded eye position
                playback.camEntity.m_7678_(x, y - playback.camEyeHeight, z, yaw, pitch);
                // Hold the player at their starting position
                player.f_8906_.m_9774_(playback.returnPos.f_82479_, playback.returnPos.f_82480_,
                        playback.returnPos.f_82481_, playback.returnYaw, playback.returnPitch);
                playback.progress++;
                // Reaching SAMPLE_INTERVAL moves on to the next pair of frames, which restarts the
                // fraction at 0.
                if (playback.progress >= SAMPLE_INTERVAL) {
                    playback.progress = 0;
                    playback.index++;
                }
            }
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // The recording is dropped without saving, so a recording in progress when the player
        // leaves produces no tape. Unlike finishPlayback, this does not reset the view.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        RECORDING.remove(player.m_20148_());
        Playback playback = PLAYING.remove(player.m_20148_());
        if (playback != null) {
            playback.camEntity.m_146870_();
            // Undo the playback's invulnerability before the player is saved
            player.m_150110_().f_35934_ = playback.wasInvulnerable;
            playback.stack.m_41784_().m_128379_("Playing", false);
        }
    }

    /**
     * When both hands hold a camera the main hand wins. null means neither hand holds one.
     */
    private static ItemStack heldCamera(ServerPlayer player) {
        if (player.m_21205_().m_41720_() instanceof CameraItem) return player.m_21205_();
        if (player.m_21206_().m_41720_() instanceof CameraItem) return player.m_21206_();
        return null;
    }

    private static boolean holdingCamera(ServerPlayer player) {
        return heldCamera(player) != null;
    }

    /**
     * frames holds one {eyeX, eyeY, eyeZ, yaw, pitch} array per sample. ticks counts every tick
     * since the start, whether sampled or not.
     */
    private static final class Recording {
        final List<float[]> frames = new ArrayList<>();
        int ticks;
    }

    /**
     * index is the frame the current segment starts from, and progress is the number of ticks
     * spent in that segment. stack is the camera the tape came from, and its Playing flag is
     * cleared when the playback ends.
     */
    private static final class Playback {
        ItemStack stack;
        List<float[]> frames;
        ArmorStand camEntity;
        float camEyeHeight;
        Vec3 returnPos;
        float returnYaw, returnPitch;
        boolean wasInvulnerable;
        int index;
        int progress;
    }
}
