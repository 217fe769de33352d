package com.valdenor.item;

import com.valdenor.network.CameraNetwork;
import com.valdenor.network.StartIntroPacket;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

/**
 * Gives each player a camera once, on their first login, and starts the intro then; a tag on the
 * player remembers it.
 */
@Mod.EventBusSubscriber(modid = "valdenor")
public final class StartingGear {

    private static final String GIVEN_TAG = "valdenor:gave_flashlight";

    private StartingGear() {}

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // The tag is stored on the player and persists, so later logins skip this.
        if (player.m_19880_().contains(GIVEN_TAG)) return;

        // The tag is added before the item is given, so the gift is never handed out twice, even
        // if giving it fails.
        player.m_20049_(GIVEN_TAG);
        ItemStack camera = new ItemStack(ModItems.CAMERA.get());
        // If the inventory has no room, the camera is dropped as an item entity at the player
        // instead of being lost.
        if (!player.m_150109_().m_36054_(camera)) {
            player.m_36176_(camera, false);            // pockets full — the gift lands at your feet
        }
        // The run opens here: the intro plays once, with the gift.
        CameraNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new StartIntroPacket());
    }
}
