/*
 * Right-clicking the camera moves it through the states that CameraRecorder keeps. A running
 * playback is stopped first. Otherwise a running recording is stopped and saved onto this stack.
 * Otherwise a new recording starts on this stack. Each branch plays a sound at the player's
 * position.
 */
package com.valdenor.item;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Camera.
 *
 * One use starts a recording, the next stops it and saves the tape onto the item. Using it
 * while a playback is running stops the playback.
 */
public class CameraItem extends Item {
    public CameraItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (level.m_5776_()) return InteractionResultHolder.m_19090_(stack);
        // CameraRecorder is only ever called with a ServerPlayer, so any other player ends here
        // and its stack is returned unchanged.
        if (!(player instanceof ServerPlayer serverPlayer)) return InteractionResultHolder.m_19098_(stack);

        // Playback is checked before recording. Each start method refuses while the other state is
        // active, so at most one of the two can be true for a player.
        if (CameraRecorder.isPlaying(serverPlayer)) {
            CameraRecorder.stopPlayback(serverPlayer);
            level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    SoundEvents.f_12018_, SoundSource.PLAYERS, 0.5F, 1.3F);
        } else if (CameraRecorder.isRecording(serverPlayer)) {
            CameraRecorder.stopRecording(serverPlayer, stack);
            level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    SoundEvents.f_12088_, SoundSource.PLAYERS, 0.7F, 0.9F); // shutter tones
        } else {
            CameraRecorder.startRecording(serverPlayer, stack);
            level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    SoundEvents.f_12088_, SoundSource.PLAYERS, 0.7F, 1.5F); //Same as previous w higher pitch
        }
        return InteractionResultHolder.m_19090_(stack);
    }
}
