/*
 * Checks CameraRecorder on a bare server, level and player holding a CameraItem, driven only
 * through its static calls and end-of-tick server events. Recording keeps tapes in a Tapes list on
 * the camera stack, each with sampled Frames and a Ticks count. Playback moves the player's view
 * to a spawned armor stand that follows a tape, then hands the view back and removes the stand.
 */
package com.valdenor.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import com.mojang.authlib.GameProfile;
import net.minecraft.commands.Commands;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import org.junit.jupiter.api.Test;

class CameraRecorderTest {

    private final MinecraftServer server = new MinecraftServer(new Commands());
    private final ServerLevel level = new ServerLevel(server, Level.f_46428_);
    private final ServerPlayer player = new ServerPlayer(server, level, new GameProfile(UUID.randomUUID(), "cam"));
    /**
     * The one stack whose Tapes list, Recording flag and Playing flag the assertions read.
     */
    private final ItemStack camera = new ItemStack(new CameraItem(new Item.Properties()));

    CameraRecorderTest() {
        server.addLevel(level);
        server.getPlayerList().placeNewPlayer(player);
        // The recorder reads the camera from the main hand; emptying that slot later drops a
        // recording.
        player.m_8061_(EquipmentSlot.MAINHAND, camera);
        player.m_7678_(0.5, 64, 0.5, 0f, 0f);
    }

    private void tick(int n) {
        for (int i = 0; i < n; i++) {
            // Walk one block east per tick, so consecutive frames differ.
            player.m_7678_(player.m_20185_() + 1, 64, 0.5, 0f, 0f);
            // Each step moves the player before firing the tick, so a frame sampled on that tick
            // sees the new x.
            CameraRecorder.onServerTick(new TickEvent.ServerTickEvent(TickEvent.Phase.END, server));
        }
    }

    private ListTag tapes() {
        // 10 is the NBT id for compound tags, so each tape entry is a compound.
        return camera.m_41784_().m_128437_("Tapes", 10);
    }

    private void record(int ticks) {
        CameraRecorder.startRecording(player, camera);
        tick(ticks);
        CameraRecorder.stopRecording(player, camera);
    }

    @Test
    void recordingSavesSampledTapesUpToTheLimits() {
        record(1);                      // stopped before the first sample: no tape
        assertEquals(0, tapes().size());
        // Frames are sampled every second tick: 10 ticks give 5 frames, while 1 tick gives none
        // and saves no tape.
        record(10);
        assertEquals(1, tapes().size());
        assertEquals(5, tapes().m_128728_(0).m_128437_("Frames", 10).size());
        assertEquals(10, tapes().m_128728_(0).m_128451_("Ticks"));
        assertFalse(camera.m_41784_().m_128471_("Recording"));

        // 30 seconds ends the recording on its own, with the tape saved.
        CameraRecorder.startRecording(player, camera);
        tick(600);
        assertFalse(CameraRecorder.isRecording(player));
        // 600 ticks is 30 seconds at 20 ticks a second; the limit ends the recording with 300
        // frames, one per two ticks.
        assertEquals(300, tapes().m_128728_(1).m_128437_("Frames", 10).size());

        // At most six tapes; the oldest goes first.
        for (int i = 0; i < 5; i++) record(4 + 2 * i);
        // Five more tapes would make seven, so the 10-tick tape is dropped: index 0 is now the
        // 600-tick tape and index 5 the newest, 4 + 2 * 4 = 12 ticks.
        assertEquals(6, tapes().size());
        assertEquals(600, tapes().m_128728_(0).m_128451_("Ticks"));
        assertEquals(12, tapes().m_128728_(5).m_128451_("Ticks"));

        // Putting the camera away drops the recording.
        CameraRecorder.startRecording(player, camera);
        player.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
        tick(2);
        assertFalse(CameraRecorder.isRecording(player));
    }

    @Test
    void playbackViewsThroughAStandOnTheRecordedPathAndRestoresThePlayer() {
        record(6);                      // frames at x = 2.5, 4.5, 6.5
        // Moving and turning the player first lets the later check prove that playback leaves the
        // player's position unchanged.
        player.m_7678_(-20.5, 64, 9.5, 90f, 10f);
        Vec3 eye = player.m_146892_();
        Vec3 before = player.m_20182_();
        CameraRecorder.startPlayback(player, 0);
        assertTrue(CameraRecorder.isPlaying(player));
        // An ability flag of the player is set during playback and cleared when it ends.
        assertTrue(player.m_150110_().f_35934_);
        ArmorStand stand = assertInstanceOf(ArmorStand.class, player.m_8954_());
        // A search of the stand's box grown by 1 finds it, so the stand is really in the level.
        assertTrue(level.m_6249_(null, stand.m_20191_().m_82400_(1), e -> e == stand).contains(stand));
        assertEquals(2.5, stand.m_20185_(), 1e-4);
        // The stand is placed so its eye height matches the player's eye y, and it starts on the
        // first frame at x 2.5.
        assertEquals(eye.f_82480_, stand.m_20186_() + stand.m_20192_(), 1e-4);
        CameraRecorder.startRecording(player, camera);   // ignored during playback
        assertFalse(CameraRecorder.isRecording(player));

        CameraRecorder.onServerTick(new TickEvent.ServerTickEvent(TickEvent.Phase.END, server));
        CameraRecorder.onServerTick(new TickEvent.ServerTickEvent(TickEvent.Phase.END, server));
        // Two ticks later the stand is at 3.5, half way from 2.5 to 4.5, so playback moves it
        // every tick between frames sampled two ticks apart.
        assertEquals(3.5, stand.m_20185_(), 1e-4);        // halfway between the first two frames
        assertEquals(before, player.m_20182_());
        for (int i = 0; i < 3; i++) {
            CameraRecorder.onServerTick(new TickEvent.ServerTickEvent(TickEvent.Phase.END, server));
        }
        assertFalse(CameraRecorder.isPlaying(player));
        assertSame(player, player.m_8954_());
        assertTrue(stand.m_213877_());
        assertFalse(player.m_150110_().f_35934_);
        // Three more ticks pass the last frame at 6.5: playback ends, the view returns to the
        // player, the stand is removed and the Playing flag is cleared.
        assertFalse(camera.m_41784_().m_128471_("Playing"));
    }
}
