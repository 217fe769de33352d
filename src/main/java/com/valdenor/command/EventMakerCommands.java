/*
 * Registers the /eventmaker command tree on the server and carries out each subcommand. Most
 * commands need a player source, and requirePlayer turns anything else into an error message and a
 * null result. Commands that open the editor turn a Timeline into JSON and send it, with the
 * current list of saved names, to that one player. Saved projects are reached only through
 * TimelineIO, and play and stop go through TimelinePlayer. Each handler returns 1 on success and 0
 * on failure, which is Brigadier's command result.
 */
package com.valdenor.command;

import com.valdenor.ValdeNor;
import com.valdenor.eventmaker.PuppetControl;
import com.valdenor.eventmaker.Timeline;
import com.valdenor.eventmaker.TimelineIO;
import com.valdenor.eventmaker.TimelinePlayer;
import com.valdenor.eventmaker.TimelineTriggers;
import com.valdenor.network.CameraNetwork;
import com.valdenor.network.EventMakerOpenPacket;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

/**
 * {@code /eventmaker} - opens the timeline editor, and creates, opens,
 * plays, stops, lists and deletes saved projects.
 *
 * {@code /eventmaker} alone opens the editor with an untitled project.
 */
@Mod.EventBusSubscriber(modid = "valdenor")
public final class EventMakerCommands {

    private EventMakerCommands() {}

    /**
     * Forge calls this during command registration because the class subscribes on the mod's event
     * bus, so the tree is rebuilt on every registration pass rather than kept in a field.
     */
    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // The bare literal runs openEditor, and each subcommand is a child literal. Project names
        // use StringArgumentType.word(), so one unquoted word is all a name can be. The play,
        // delete and selftest branches carry a requires predicate on the source, so a source that
        // fails it cannot use those branches at all.
        event.getDispatcher().register(Commands.m_82127_("eventmaker")
                .executes(EventMakerCommands::openEditor)

                .then(Commands.m_82127_("new")
                        .then(Commands.m_82129_("name", StringArgumentType.word())
                                .executes(EventMakerCommands::newProject)))

                .then(Commands.m_82127_("open")
                        .then(Commands.m_82129_("name", StringArgumentType.word())
                                .suggests((c, b) -> suggest(b))
                                .executes(EventMakerCommands::openNamed)))

                // play a saved project in-game
                .then(Commands.m_82127_("play")
                        .requires(s -> s.m_6761_(2))
                        .then(Commands.m_82129_("name", StringArgumentType.word())
                                .suggests((c, b) -> suggest(b))
                                .executes(EventMakerCommands::play)))

                .then(Commands.m_82127_("stop")
                        .executes(EventMakerCommands::stop))

                .then(Commands.m_82127_("list")
                        .executes(EventMakerCommands::list))

                .then(Commands.m_82127_("delete")
                        .requires(s -> s.m_6761_(2))
                        .then(Commands.m_82129_("name", StringArgumentType.word())
                                .suggests((c, b) -> suggest(b))
                                .executes(EventMakerCommands::delete)))

                .then(Commands.m_82127_("folder")
                        .executes(EventMakerCommands::folder))

                // dev diagnosis: spawns a puppet, scrubs it through the
                // timeline and logs where the entity actually is at each
                // step - so a broken movement path shows up as numbers
                .then(Commands.m_82127_("selftest")
                        .requires(s -> s.m_6761_(2))
                        .executes(EventMakerCommands::selfTest)));
    }

    /**
     * Suggestions are rebuilt from TimelineIO.list() on every request, so a project saved or
     * deleted a moment ago shows up at the next tab press.
     */
    private static CompletableFuture<Suggestions> suggest(SuggestionsBuilder builder) {
        for (String name : TimelineIO.list()) builder.suggest(name);
        return builder.buildFuture();
    }

    /**
     * m_81375_ throws when the source is not a player, for example the console or a command block.
     * The catch reports the error to the source and returns null, and each caller then returns 0.
     */
    private static ServerPlayer requirePlayer(CommandContext<CommandSourceStack> ctx) {
        try {
            return ctx.getSource().m_81375_();
        } catch (Exception e) {
            ctx.getSource().m_81352_(Component.m_237113_("Must be run by a player."));
            return null;
        }
    }

    // --- /eventmaker ---

    private static int openEditor(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer player = requirePlayer(ctx);
        if (player == null) return 0;

        // A fresh "untitled" Timeline is sent without being saved, so nothing reaches disk until
        // the client saves it.
        send(player, new Timeline("untitled"));
        return 1;
    }

    private static int newProject(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer player = requirePlayer(ctx);
        if (player == null) return 0;

        // The name is sanitised before the exists check, so the check and the new Timeline both
        // use the cleaned name. Two inputs that clean to the same name count as a clash.
        String name = TimelineIO.sanitiseName(StringArgumentType.getString(ctx, "name"));
        if (TimelineIO.exists(name)) {
            ctx.getSource().m_81352_(Component.m_237113_(
                    "'" + name + "' already exists - use /eventmaker open " + name));
            return 0;
        }
        // As with openEditor, the project is only sent to the client here and is not written to
        // disk.
        send(player, new Timeline(name));
        return 1;
    }

    private static int openNamed(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer player = requirePlayer(ctx);
        if (player == null) return 0;

        // The name goes to TimelineIO.load as typed, with no sanitising, and a null result is
        // treated as "no such project".
        String name = StringArgumentType.getString(ctx, "name");
        Timeline t = TimelineIO.load(name);
        if (t == null) {
            ctx.getSource().m_81352_(Component.m_237113_("No project called '" + name + "'."));
            return 0;
        }
        send(player, t);
        return 1;
    }

    private static int play(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer player = requirePlayer(ctx);
        if (player == null) return 0;

        String name = StringArgumentType.getString(ctx, "name");
        Timeline t = TimelineIO.load(name);
        if (t == null) {
            ctx.getSource().m_81352_(Component.m_237113_("No project called '" + name + "'."));
            return 0;
        }
        // If the player's level is not a ServerLevel, the command returns 0 without any message.
        if (!(player.m_9236_() instanceof ServerLevel level)) return 0;
        TimelinePlayer.start(level, player, t, false);
        return 1;
    }

    private static int stop(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer player = requirePlayer(ctx);
        if (player == null) return 0;
        // "Stopped." is reported whether or not anything was playing for this player.
        TimelinePlayer.stop(player);
        ctx.getSource().m_288197_(() -> Component.m_237113_("Stopped."), false);
        return 1;
    }

    /**
     * This command needs no player, so it also works from the console. An empty list still counts
     * as success and returns 1.
     */
    private static int list(CommandContext<CommandSourceStack> ctx) {
        List<String> names = TimelineIO.list();
        if (names.isEmpty()) {
            ctx.getSource().m_288197_(
                    () -> Component.m_237113_("No projects yet. /eventmaker to build one."), false);
            return 1;
        }
        ctx.getSource().m_288197_(
                () -> Component.m_237113_(names.size() + " project(s): " + String.join(", ", names)),
                false);
        return 1;
    }

    private static int delete(CommandContext<CommandSourceStack> ctx) {
        String name = StringArgumentType.getString(ctx, "name");
        // Deleting needs no player. Only when TimelineIO.delete reports success are the triggers
        // reloaded, so they never keep a reference to the removed project.
        if (TimelineIO.delete(name)) {
            TimelineTriggers.reload();
            ctx.getSource().m_288197_(() -> Component.m_237113_("Deleted '" + name + "'."), false);
            return 1;
        }
        ctx.getSource().m_81352_(Component.m_237113_("No project called '" + name + "'."));
        return 0;
    }

    private static int folder(CommandContext<CommandSourceStack> ctx) {
        // The absolute path is printed so the folder can be found on disk whatever the server's
        // working directory is.
        ctx.getSource().m_288197_(
                () -> Component.m_237113_("Projects live in: " + TimelineIO.eventsDir().toAbsolutePath()),
                false);
        return 1;
    }

    private static int selfTest(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer player = requirePlayer(ctx);
        if (player == null) return 0;
        if (!(player.m_9236_() instanceof ServerLevel level)) return 0;

        // Builds a throwaway 40-tick timeline in memory with one actor, "probe". It goes to no
        // file.
        Timeline t =
                new Timeline("__selftest");
        t.durationTicks = 40;

        Timeline.Actor a =
                new Timeline.Actor();
        a.id = "probe";
        a.entityType = "valdenor:verity";

        Timeline.TransformKey k0 =
                new Timeline.TransformKey();
        // Two linear keys move the probe from local (0, 4) to (4, 4) in x/z while yaw turns from 0
        // to 90. The only expected change is therefore along local x.
        k0.tick = 0; k0.z = 4.0; k0.yaw = 0f; k0.ease = "linear";
        Timeline.TransformKey k1 =
                new Timeline.TransformKey();
        k1.tick = 40; k1.x = 4.0; k1.z = 4.0; k1.yaw = 90f; k1.ease = "linear";
        a.transform.add(k0); a.transform.add(k1);

        Timeline.AnimationKey animKey =
                new Timeline.AnimationKey();
        animKey.tick = 0; animKey.pose = "WATCH";
        a.animation.add(animKey);

        t.actors.add(a);
        // sanitise() runs on the hand-built timeline before scrubbing, the same step
        // EventMakerState.set applies to a loaded one.
        t.sanitise();

        ValdeNor.LOGGER.info("=== Event Maker selftest ===");
        ValdeNor.LOGGER.info("origin {} {} {} yaw {}",
                String.format("%.2f", player.m_20185_()), String.format("%.2f", player.m_20186_()),
                String.format("%.2f", player.m_20189_()), String.format("%.1f", player.m_146908_()));

        boolean everSpawned = false;
        // Samples five ticks: 0, 10, 20, 30 and 40. Each step scrubs first and then reads the
        // scene map, so the entity id looked up belongs to that scrub.
        for (int tick = 0; tick <= 40; tick += 10) {
            TimelinePlayer.scrub(level, player, t, tick);
            Map<String, Integer> scene =
                    TimelinePlayer.sceneEntities(player);

            Integer id = scene.get("probe");
            // A missing id or a missing entity is logged and skipped rather than ending the run,
            // so later ticks are still checked.
            if (id == null) {
                ValdeNor.LOGGER.error("  tick {}: NO ENTITY - spawn failed", tick);
                continue;
            }
            Entity e = level.m_6815_(id);
            if (e == null) {
                ValdeNor.LOGGER.error("  tick {}: entity id {} not in level", tick, id);
                continue;
            }
            everSpawned = true;

            // expected local x runs 0 -> 4 and yaw 0 -> 90 over the timeline
            float frac = tick / 40.0F;
            // For example, at tick 20 frac is 0.5, which gives an expected local x of 2.0 and an
            // expected yaw of 45 plus the player's yaw. The logged position is in world space, so
            // it has to be compared against the logged origin.
            double expX = frac * 4.0;
            float expYaw = frac * 90.0F + player.m_146908_();
            ValdeNor.LOGGER.info(
                    "  tick {}: pos {} {} {} yaw {} | expected local x {} yaw {} | alive {} puppet {}",
                    tick,
                    String.format("%.2f", e.m_20185_()), String.format("%.2f", e.m_20186_()),
                    String.format("%.2f", e.m_20189_()), String.format("%.1f", e.m_146908_()),
                    String.format("%.2f", expX), String.format("%.1f", expYaw),
                    e.m_6084_(), PuppetControl.isPuppet(e));
        }

        // The run ends with the same TimelinePlayer.stop call as /eventmaker stop. everSpawned
        // reports whether any of the five samples found the entity.
        TimelinePlayer.stop(player);
        ValdeNor.LOGGER.info("=== selftest done, spawned={} ===", everSpawned);
        ctx.getSource().m_288197_(
                () -> Component.m_237113_("Selftest run - results are in the log (latest.log)."), false);
        return 1;
    }

    // --- plumbing ---

    private static void send(ServerPlayer player, Timeline t) {
        // PacketDistributor.PLAYER sends to this player only. The saved-name list is sent along
        // with the project so the editor gets both in one packet.
        CameraNetwork.CHANNEL.send(
                PacketDistributor.PLAYER.with(() -> player),
                new EventMakerOpenPacket(TimelineIO.toJson(t), TimelineIO.list()));
    }
}
