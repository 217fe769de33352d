/*
 * Runs a server-wide blood moon off the overworld clock. Every 20 server ticks it derives the day
 * index and time of day. At night it starts an armed blood moon or rolls once per day for a
 * natural one from day 7. When night ends it stops. Start and end send chat, sound and a music
 * packet to each online player, and the end grants an advancement to those alive then. All state
 * is in static fields, so it lasts only as long as the running server.
 */
package com.valdenor.entity;

import com.valdenor.ValdeNor;
import com.valdenor.advancement.AdvancementGrants;
import com.valdenor.network.CameraNetwork;
import com.valdenor.network.DreadMusicPacket;
import com.valdenor.sound.ModSounds;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

/**
 * The Blood Moon. From Day 7 on, each night rolls a small chance for it to
 * start, or it can be armed ahead of time for the current day. It ends at
 * dawn, and every player still alive earns the survival advancement.
 */
@Mod.EventBusSubscriber(modid = "valdenor")
public final class BloodMoonEvents {

    /** First day a natural blood moon can roll. */
    private static final int FIRST_NATURAL_DAY = 7;

    /**
     * A 3% chance, rolled at most once per day index.
     */
    private static final float NATURAL_NIGHTLY_CHANCE = 0.03F;
    private static final int CHECK_INTERVAL = 20;

    /**
     * Day index for which a start is forced; -1 means none, and begin clears it so a forced start
     * fires once.
     */
    private static long armedForDay = -1; // a foreseen blood moon
    private static boolean active;
    /**
     * Tracks the day index whose roll flag is current; a new index resets rolledForDay, limiting
     * natural rolls to one per night.
     */
    private static long lastRolledDay = -1;
    private static boolean rolledForDay;

    private BloodMoonEvents() {}

    /** Foresee tonight's blood moon and warn every player. */
    public static void arm(ServerPlayer player) {
        ServerLevel overworld = player.getServer().overworld();
        // Day index is dayTime / 24000, e.g. 175000 gives day 7; arming during that day forces a
        // start once its night begins.
        armedForDay = overworld.getDayTime() / 24000L;
        for (ServerPlayer p : player.getServer().getPlayerList().getPlayers()) {
            p.displayClientMessage(Component.literal("...something's different about tonight.")
                    .withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC), false);
        }
    }

    /**
     * Ignores the level argument; one global flag covers every dimension.
     */
    public static boolean isActive(ServerLevel level) {
        return active;
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (event.getServer().getTickCount() % CHECK_INTERVAL != 0) return;
        ServerLevel overworld = event.getServer().overworld();
        long day = overworld.getDayTime() / 24000L;
        long timeOfDay = overworld.getDayTime() % 24000L;
        // Night is time of day 13000 to 23000 inclusive, all inside one day index, so each night
        // belongs to exactly one roll.
        boolean night = timeOfDay >= 13000 && timeOfDay <= 23000;

        if (day != lastRolledDay) {
            lastRolledDay = day;
            rolledForDay = false;
        }
        if (!active && night) {
            boolean start = armedForDay == day;
            // day + 1 >= 7 lets rolls start at day index 6: dayTime 150000 gives 6 + 1 = 7, so
            // that night can roll.
            if (!start && !rolledForDay && (int) day + 1 >= FIRST_NATURAL_DAY) {
                rolledForDay = true;
                start = overworld.getRandom().nextFloat() < NATURAL_NIGHTLY_CHANCE;
            }
            if (start) {
                begin(event);
            }
        } else if (active && !night) {
            end(event);
        }
    }

    private static void begin(TickEvent.ServerTickEvent event) {
        active = true;
        armedForDay = -1;
        ServerLevel overworld = event.getServer().overworld();
        for (ServerPlayer player : event.getServer().getPlayerList().getPlayers()) {
            player.displayClientMessage(Component.literal("BLOOD MOON")
                    .withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD), false);
            overworld.playSound(null, player.getX(), player.getY(), player.getZ(),
                    ModSounds.HUNT_ROAR.get(), SoundSource.AMBIENT, 1.4F, 0.6F);
            // Begin sends DreadMusicPacket(false); end and deaths during the blood moon send
            // DreadMusicPacket(true).
            CameraNetwork.CHANNEL.send(
                    PacketDistributor.PLAYER.with(() -> player),
                    new DreadMusicPacket(false));
        }
        ValdeNor.LOGGER.info("[Butler's Strike] Blood Moon begins.");
    }

    private static void end(TickEvent.ServerTickEvent event) {
        active = false;
        for (ServerPlayer player : event.getServer().getPlayerList().getPlayers()) {
            CameraNetwork.CHANNEL.send(
                    PacketDistributor.PLAYER.with(() -> player),
                    new DreadMusicPacket(true));
            // Only players alive at the ending check get the advancement and message; dead players
            // still receive the music packet.
            if (player.isAlive()) {
                AdvancementGrants.grant(
                        player, "bloodmoon_survived");
                player.displayClientMessage(Component.literal("...the sky settles. You made it.")
                        .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC), true);
            }
        }
        ValdeNor.LOGGER.info("[Butler's Strike] Blood Moon ends.");
    }

    /** A player who dies during the blood moon is sent the same music packet as at its end. */
    @SubscribeEvent
    public static void onPlayerDeath(LivingDeathEvent deathEvent) {
        // Deaths outside an active blood moon send nothing.
        if (!active) return;
        if (!(deathEvent.getEntity() instanceof ServerPlayer player)) return;
        CameraNetwork.CHANNEL.send(
                PacketDistributor.PLAYER.with(() -> player),
                new DreadMusicPacket(true));
    }
}
