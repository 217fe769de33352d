/*
 * Registers one command tree, "startevent", when Forge fires its command-registration event, and
 * each literal child sets off one scripted scare or builds one structure around the calling
 * player. Most branches go through simpleEvent, which gets the player, runs a level-and-player
 * predicate and turns its boolean into the Brigadier result 1 or 0 with a generic failure line.
 * The other handlers repeat the same player lookup but give their own failure text, a flavour line
 * on success, or, for the structure builders, work out a placement spot ahead of the player. The
 * custom branch loads a saved timeline by name and passes it to the timeline player. The class
 * keeps no state, so each call stands alone.
 */
package com.valdenor.command;

import com.valdenor.entity.AnguishEntity;
import com.valdenor.entity.BedHideEvents;
import com.valdenor.entity.BreakInEvents;
import com.valdenor.entity.ButlerEntity;
import com.valdenor.entity.DaisyEvents;
import com.valdenor.entity.DoorOpeningEvents;
import com.valdenor.entity.DoorwayEntity;
import com.valdenor.entity.DrownedEntity;
import com.valdenor.entity.HideEvents;
import com.valdenor.entity.HuntEvents;
import com.valdenor.entity.KnockingEvents;
import com.valdenor.entity.LeanerEntity;
import com.valdenor.entity.MarionetteEntity;
import com.valdenor.entity.PillarDimensionEvents;
import com.valdenor.entity.ScarecrowEntity;
import com.valdenor.entity.StalkerEntity;
import com.valdenor.entity.UnknownEntity;
import com.valdenor.entity.WeeperEntity;
import com.valdenor.entity.WindowPeekEntity;
import com.valdenor.structure.AbandonedCampBuilder;
import com.valdenor.structure.ChapelBuilder;
import com.valdenor.structure.SecondCampBuilder;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Admin hooks for triggering the horror events by hand, mainly for testing.
 * /startevent on its own lists the variants; /startevent custom <name> plays
 * a saved timeline project by name, with tab-completion of saved names.
 */
@Mod.EventBusSubscriber(modid = "valdenor")
public final class EventCommands {

    /**
     * Every handler is static and reached through the event bus or method references, so the class
     * is never instantiated.
     */
    private EventCommands() {}

    /**
     * This handler is found through the class-level EventBusSubscriber annotation, and it builds
     * the whole tree in one register call. Each subcommand is another then() on the same root, so
     * a new event needs one then() line and, if it should be advertised, an edit to the
     * hand-written hint text in the bare-command reply.
     */
    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // The requires predicate sits on the root node, and Brigadier only reaches a child after
        // its parent's requirement passes, so every subcommand shares that gate. Spawners that
        // return an object are wrapped as "!= null", so a null return counts as declined. The
        // Verity branches pass fixed numbers per subcommand: veritywatch and verityfrozen both
        // call spawnWatch, with (25, 6, 0) and (11, 5, 100).
        event.getDispatcher().register(
                Commands.m_82127_("startevent")
                        .requires(s -> s.m_6761_(2))
                        .executes(ctx -> {
                            // Runs only when "startevent" is typed with no subcommand. The list is
                            // a literal string, not built from the registered children, so it has
                            // to be edited by hand whenever a branch is added or renamed.
                            ctx.getSource().m_288197_(
                                    () -> Component.m_237113_("Try: window, passing, block, corner, storyhouse, camp, camp2, chapel, village, colossus, perimeter, dimension, watch, approach, frozen, blackout, lookout, knock, door, crowd, glimpse, vigil, bloodmoon, hide, bedhide, daisy, peek, hunt, swarm, locust, peeker, doorway, shorty, obelisk, breakin, anguish, verity, verityglimpse, veritywatch, verityfrozen, veritycorner, veritytrail, verityambush, veritygrab, boiled, unknown, unknownpeek, scarecrow, scarecrowsight, drowned, marionette, marionettesight, weeper, custom <name>"), false);
                            // The help reply counts as a success, so the bare command returns 1
                            // even though it starts nothing.
                            return 1;
                        })
                        .then(Commands.m_82127_("window").executes(EventCommands::startWindow))
                        .then(Commands.m_82127_("block").executes(EventCommands::startBlock))
                        .then(Commands.m_82127_("corner").executes(EventCommands::startCorner))
                        .then(Commands.m_82127_("storyhouse").executes(EventCommands::startStoryHouse))
                        .then(Commands.m_82127_("camp").executes(EventCommands::startCamp))
                        .then(Commands.m_82127_("camp2").executes(EventCommands::startCamp2))
                        .then(Commands.m_82127_("chapel").executes(EventCommands::startChapel))
                        .then(Commands.m_82127_("vigil").executes(EventCommands::startVigil))
                        .then(Commands.m_82127_("bloodmoon").executes(EventCommands::startBloodMoon))
                        .then(Commands.m_82127_("village").executes(EventCommands::startVillage))
                        .then(Commands.m_82127_("colossus").executes(EventCommands::startColossus))
                        .then(Commands.m_82127_("perimeter").executes(EventCommands::startPerimeter))
                        .then(Commands.m_82127_("dimension").executes(EventCommands::armDimension))
                        .then(Commands.m_82127_("hide").executes(EventCommands::startHide))
                        .then(Commands.m_82127_("bedhide").executes(EventCommands::startBedHide))
                        .then(Commands.m_82127_("daisy").executes(EventCommands::startDaisy))
                        .then(Commands.m_82127_("peek").executes(EventCommands::startPeek))
                        .then(Commands.m_82127_("hunt").executes(EventCommands::startHunt))
                        .then(Commands.m_82127_("watch").executes(EventCommands::startWatch))
                        .then(Commands.m_82127_("approach").executes(ctx -> simpleEvent(ctx, StalkerEntity::spawnApproach)))
                        .then(Commands.m_82127_("frozen").executes(ctx -> simpleEvent(ctx, StalkerEntity::spawnFrozen)))
                        .then(Commands.m_82127_("blackout").executes(ctx -> simpleEvent(ctx, StalkerEntity::spawnBlackout)))
                        .then(Commands.m_82127_("lookout").executes(ctx -> simpleEvent(ctx, ButlerEntity::spawnLookout)))
                        .then(Commands.m_82127_("knock").executes(EventCommands::startKnock))
                        .then(Commands.m_82127_("door").executes(EventCommands::startDoor))
                        .then(Commands.m_82127_("crowd").executes(ctx -> simpleEvent(ctx, StalkerEntity::spawnCrowd)))
                        .then(Commands.m_82127_("glimpse").executes(ctx -> simpleEvent(ctx, StalkerEntity::spawnGlimpse)))
                        .then(Commands.m_82127_("passing").executes(ctx -> simpleEvent(ctx, StalkerEntity::spawnPassing)))
                        .then(Commands.m_82127_("swarm").executes(ctx -> simpleEvent(ctx, com.valdenor.entity.SwarmEvents::start)))
                        .then(Commands.m_82127_("locust").executes(ctx -> simpleEvent(ctx, com.valdenor.entity.LocustEvents::start)))
                        .then(Commands.m_82127_("verity").executes(ctx -> simpleEvent(ctx, com.valdenor.entity.VerityEvents::start)))
                        .then(Commands.m_82127_("verityglimpse").executes(ctx -> simpleEvent(ctx,
                                (lvl, p) -> com.valdenor.entity.VerityEntity.spawnGlimpse(lvl, p, 14) != null)))
                        .then(Commands.m_82127_("veritywatch").executes(ctx -> simpleEvent(ctx,
                                (lvl, p) -> com.valdenor.entity.VerityEntity.spawnWatch(lvl, p, 25, 6, 0) != null)))
                        .then(Commands.m_82127_("verityfrozen").executes(ctx -> simpleEvent(ctx,
                                (lvl, p) -> com.valdenor.entity.VerityEntity.spawnWatch(lvl, p, 11, 5, 100) != null)))
                        .then(Commands.m_82127_("veritycorner").executes(ctx -> simpleEvent(ctx,
                                (lvl, p) -> com.valdenor.entity.VerityEntity.spawnCornerGlimpse(lvl, p, 14) != null)))
                        .then(Commands.m_82127_("veritytrail").executes(ctx -> simpleEvent(ctx,
                                (lvl, p) -> com.valdenor.entity.VerityEntity.spawnTrail(lvl, p, 16) != null)))
                        .then(Commands.m_82127_("veritygrab").executes(ctx -> simpleEvent(ctx,
                                (lvl, p) -> com.valdenor.entity.VerityEntity.spawnGrab(lvl, p) != null)))
                        .then(Commands.m_82127_("verityambush").executes(ctx -> simpleEvent(ctx, 
                                (lvl, p) -> com.valdenor.entity.VerityEntity.spawnAmbush(lvl, p) != null)))
                        .then(Commands.m_82127_("custom")
                                .then(Commands.m_82129_("name", StringArgumentType.word())
                                        .suggests((c, b) -> {
                                            // Suggestions are rebuilt from TimelineIO.list() on
                                            // every tab-completion request, so a newly saved
                                            // project shows up without registering the command
                                            // again. The argument uses word(), which stops at
                                            // whitespace, so a name can only be typed as a single
                                            // token.
                                            for (String n : com.valdenor.eventmaker.TimelineIO.list()) b.suggest(n);
                                            // Every suggestion has already been added
                                            // synchronously, so the future can be completed at
                                            // once.
                                            return b.buildFuture();
                                        })
                                        .executes(ctx -> {
                                            // The name is read from the parsed argument under the
                                            // same key, "name", that was declared for it.
                                            String name = StringArgumentType.getString(ctx, "name");
                                            // The timeline is loaded before simpleEvent checks for
                                            // a player. A caller that is not a player but gives a
                                            // valid name still loads the project, then gets the
                                            // "Must be run by a player." reply.
                                            com.valdenor.eventmaker.Timeline t =
                                                    com.valdenor.eventmaker.TimelineIO.load(name);
                                            // A null from load is the only case handled here. It
                                            // returns 0 with a reply that quotes the typed name,
                                            // without reaching simpleEvent.
                                            if (t == null) {
                                                ctx.getSource().m_81352_(Component.m_237113_("No project called '" + name + "'."));
                                                return 0;
                                            }
                                            // The boolean from TimelinePlayer.start becomes the
                                            // result. When it is false, the reply is simpleEvent's
                                            // generic "It is already elsewhere." and not anything
                                            // about the timeline.
                                            return simpleEvent(ctx, (lvl, p) ->
                                                    com.valdenor.eventmaker.TimelinePlayer.start(lvl, p, t, false));
                                        })))
                        .then(Commands.m_82127_("unknown").executes(ctx -> simpleEvent(ctx,
                                (lvl, p) -> UnknownEntity.spawnHunt(lvl, p) != null)))
                        .then(Commands.m_82127_("unknownpeek").executes(ctx -> simpleEvent(ctx,
                                (lvl, p) -> UnknownEntity.spawnPeek(lvl, p) != null)))
                        .then(Commands.m_82127_("scarecrow").executes(ctx -> simpleEvent(ctx,
                                (lvl, p) -> ScarecrowEntity.spawnHunt(lvl, p) != null)))
                        .then(Commands.m_82127_("scarecrowsight").executes(ctx -> simpleEvent(ctx,
                                (lvl, p) -> ScarecrowEntity.spawnSighting(lvl, p) != null)))
                        .then(Commands.m_82127_("drowned").executes(ctx -> simpleEvent(ctx,
                                (lvl, p) -> DrownedEntity.spawnAnywhere(lvl, p) != null)))
                        .then(Commands.m_82127_("marionette").executes(ctx -> simpleEvent(ctx,
                                (lvl, p) -> MarionetteEntity.spawnHunt(lvl, p) != null)))
                        .then(Commands.m_82127_("marionettesight").executes(ctx -> simpleEvent(ctx,
                                (lvl, p) -> MarionetteEntity.spawnSighting(lvl, p) != null)))
                        .then(Commands.m_82127_("weeper").executes(ctx -> simpleEvent(ctx,
                                (lvl, p) -> WeeperEntity.spawnHunt(lvl, p) != null)))
                        .then(Commands.m_82127_("boiled").executes(ctx -> simpleEvent(ctx, com.valdenor.entity.BoiledOneEvents::start)))
                        .then(Commands.m_82127_("peeker").executes(ctx -> simpleEvent(ctx, com.valdenor.entity.DoorPeekerEvents::start)))
                        .then(Commands.m_82127_("doorway").executes(ctx -> simpleEvent(ctx, 
                                (lvl, p) -> DoorwayEntity.spawnAt(lvl, p) != null)))
                        .then(Commands.m_82127_("shorty").executes(ctx -> simpleEvent(ctx, com.valdenor.entity.ShortyEvents::start)))
                        .then(Commands.m_82127_("obelisk").executes(ctx -> simpleEvent(ctx, com.valdenor.entity.ObeliskEvents::start)))
                        .then(Commands.m_82127_("breakin").executes(EventCommands::startBreakIn))
                        .then(Commands.m_82127_("anguish").executes(ctx -> simpleEvent(ctx,
                                (lvl, p) -> AnguishEntity.spawn(lvl, p) != null)))
        );
    }

    /** Runs a spawner for the calling player and reports when it declines. */
    private static int simpleEvent(CommandContext<CommandSourceStack> ctx,
                                   java.util.function.BiPredicate<ServerLevel, ServerPlayer> spawner) {
        // The spawner is given both the source's level and the player, in that order, matching
        // BiPredicate<ServerLevel, ServerPlayer>.
        CommandSourceStack src = ctx.getSource();
        ServerLevel level = src.m_81372_();
        ServerPlayer player;
        // Any exception from m_81375_ is caught and answered with a reply and result 0. A source
        // with no player therefore gets a message instead of an exception from the command.
        try {
            player = src.m_81375_();
        } catch (Exception e) {
            src.m_81352_(Component.m_237113_("Must be run by a player."));
            return 0;
        }
        // The spawner runs exactly once per command. On true the command returns 1 with no chat
        // output, so a success is silent.
        if (spawner.test(level, player)) {
            return 1;
        }
        // Every simpleEvent branch shares this one failure line, whatever the reason the spawner
        // declined. That includes the custom timeline, drowned and swarm cases.
        src.m_81352_(Component.m_237113_("It is already elsewhere."));
        return 0;
    }

    /**
     * Behaves the same as the inline simpleEvent branches, so a declined watch event also gets the
     * generic failure line.
     */
    private static int startWatch(CommandContext<CommandSourceStack> ctx) {
        return simpleEvent(ctx, StalkerEntity::startWatchEvent);
    }

    /**
     * Repeats simpleEvent's player lookup, but on a false result explains what the window search
     * needs instead of using the generic line.
     */
    private static int startWindow(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerLevel level = src.m_81372_();
        ServerPlayer player;
        try {
            player = src.m_81375_();
        } catch (Exception e) {
            src.m_81352_(Component.m_237113_("Must be run by a player."));
            return 0;
        }
        if (StalkerEntity.startWindowEvent(level, player)) {
            return 1;
        }
        src.m_81352_(Component.m_237113_("No window found near you - you need "
                + "glass, a fence, or bars nearby with open ground outside."));
        return 0;
    }

    /**
     * Same pattern as startWindow. A false result from spawnCornerPeek is reported as a missing
     * wall or headroom.
     */
    private static int startCorner(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerLevel level = src.m_81372_();
        ServerPlayer player;
        try {
            player = src.m_81375_();
        } catch (Exception e) {
            src.m_81352_(Component.m_237113_("Must be run by a player."));
            return 0;
        }
        if (LeanerEntity.spawnCornerPeek(level, player)) {
            return 1;
        }
        src.m_81352_(Component.m_237113_("No corner found near you - you need "
                + "a wall within a few blocks, with open ground and headroom nearby."));
        return 0;
    }

    /**
     * Only the player is passed to HideEvents.start, so no level is fetched. The failure text
     * names both possible causes because a single boolean cannot tell them apart.
     */
    private static int startHide(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer player;
        try {
            player = src.m_81375_();
        } catch (Exception e) {
            src.m_81352_(Component.m_237113_("Must be run by a player."));
            return 0;
        }
        if (HideEvents.start(player)) {
            return 1;
        }
        src.m_81352_(Component.m_237113_("You need to be indoors - or the Stalker is already busy elsewhere."));
        return 0;
    }

    /**
     * A false result from KnockingEvents.start covers two cases, no door in reach or a knock
     * already under way, and both get the same reply.
     */
    private static int startKnock(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerLevel level = src.m_81372_();
        ServerPlayer player;
        try {
            player = src.m_81375_();
        } catch (Exception e) {
            src.m_81352_(Component.m_237113_("Must be run by a player."));
            return 0;
        }
        if (KnockingEvents.start(level, player)) {
            return 1;
        }
        src.m_81352_(Component.m_237113_("No door close enough to knock on - or one's already knocking for you."));
        return 0;
    }

    /**
     * Mirrors startKnock, but calls DoorOpeningEvents.start, and the reply talks about a closed
     * door.
     */
    private static int startDoor(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerLevel level = src.m_81372_();
        ServerPlayer player;
        try {
            player = src.m_81375_();
        } catch (Exception e) {
            src.m_81352_(Component.m_237113_("Must be run by a player."));
            return 0;
        }
        if (DoorOpeningEvents.start(level, player)) {
            return 1;
        }
        src.m_81352_(Component.m_237113_("No closed door close enough - or one's already opening for you."));
        return 0;
    }

    /**
     * Player-only call, like startHide. A false result is reported as either a running hunt or a
     * busy Butler, with no way to tell which.
     */
    private static int startHunt(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer player;
        try {
            player = src.m_81375_();
        } catch (Exception e) {
            src.m_81352_(Component.m_237113_("Must be run by a player."));
            return 0;
        }
        if (HuntEvents.start(player)) {
            return 1;
        }
        src.m_81352_(Component.m_237113_("A hunt is already running, or the Butler is busy elsewhere."));
        return 0;
    }

    /**
     * Unlike the spawner branches, a successful build also sends a flavour line through m_288197_
     * before returning 1.
     */
    private static int startStoryHouse(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer player;
        try {
            player = src.m_81375_();
        } catch (Exception e) {
            src.m_81352_(Component.m_237113_("Must be run by a player."));
            return 0;
        }
        if (com.valdenor.structure.StoryHouseEvents.build(player)) {
            src.m_288197_(() -> Component.m_237113_(
                    "...a house stands where there wasn't one."), false);
            return 1;
        }
        src.m_81352_(Component.m_237113_("Couldn't build it here."));
        return 0;
    }

    /**
     * tryAt receives only the player. Success sends a flavour line, and a false result is reported
     * as not being in a village or the event having already happened.
     */
    private static int startVillage(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer player;
        try {
            player = src.m_81375_();
        } catch (Exception e) {
            src.m_81352_(Component.m_237113_("Must be run by a player."));
            return 0;
        }
        if (com.valdenor.structure.VillageMassacreEvents.tryAt(player)) {
            src.m_288197_(() -> Component.m_237113_(
                    "...whatever was here, it isn't gone."), false);
            return 1;
        }
        src.m_81352_(Component.m_237113_("Not standing in a real "
                + "village right now - or it's already happened elsewhere."));
        return 0;
    }

    /**
     * Same shape as startVillage. Any false result from ColossusEvents.tryAt is reported as
     * something already being out there.
     */
    private static int startColossus(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer player;
        try {
            player = src.m_81375_();
        } catch (Exception e) {
            src.m_81352_(Component.m_237113_("Must be run by a player."));
            return 0;
        }
        if (com.valdenor.entity.ColossusEvents.tryAt(player)) {
            src.m_288197_(() -> Component.m_237113_(
                    "...the ground is not done with you yet."), false);
            return 1;
        }
        src.m_81352_(Component.m_237113_("Something's already out there."));
        return 0;
    }

    /**
     * Success means spawn returned a non-null entity. Null is read as no usable door nearby or an
     * existing walker, and both get the same reply.
     */
    private static int startPerimeter(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerLevel level = src.m_81372_();
        ServerPlayer player;
        try {
            player = src.m_81375_();
        } catch (Exception e) {
            src.m_81352_(Component.m_237113_("Must be run by a player."));
            return 0;
        }
        if (com.valdenor.entity.HouseWalkerEntity.spawn(level, player) != null) {
            src.m_288197_(() -> Component.m_237113_(
                    "...it's circling."), false);
            return 1;
        }
        src.m_81352_(Component.m_237113_("No door close enough to "
                + "work with, or something's already out there."));
        return 0;
    }

    /**
     * The only step after the player lookup is armNextSleep, which returns nothing. Once a player
     * is found, this command always reports success and returns 1.
     */
    private static int armDimension(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer player;
        try {
            player = src.m_81375_();
        } catch (Exception e) {
            src.m_81352_(Component.m_237113_("Must be run by a player."));
            return 0;
        }
        PillarDimensionEvents.armNextSleep(player);
        src.m_288197_(() -> Component.m_237113_(
                "...the next time you close your eyes."), false);
        return 1;
    }

    /**
     * Builds the camp and grants "abandoned_camp" with no check of its own. Once a player is found
     * the result is always 1, and each call places a new camp and grants again.
     */
    private static int startCamp(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerLevel level = src.m_81372_();
        ServerPlayer player;
        try {
            player = src.m_81375_();
        } catch (Exception e) {
            src.m_81352_(Component.m_237113_("Must be run by a player."));
            return 0;
        }
        // Straight ahead of wherever the player is currently looking, a few
        // blocks out, one block below their own y level.
        Vec3 look = player.m_20154_().m_82542_(1, 0, 1);
        // If the value from m_82556_ is under 0.01, the flattened vector is replaced with the unit
        // vector (0, 0, 1). m_82541_ then always gets a usable direction to work on before the
        // spot is pushed out.
        if (look.m_82556_() < 0.01) look = new Vec3(0, 0, 1);
        look = look.m_82541_();
        // The direction is scaled by 8 and added to the value from m_20182_. For example, a
        // direction of (1, 0, 0) and a player at x 100, z 50 give a spot at x 108, z 50.
        Vec3 spot = player.m_20182_().m_82549_(look.m_82490_(8));
        // Only x and z come from the computed spot. The y is m_20186_() - 1, so the origin's
        // height follows the player and not the ground at the target column.
        BlockPos origin = BlockPos.m_274561_(spot.f_82479_,
                player.m_20186_() - 1, spot.f_82481_);

        // The structure is built before the advancement is granted, so the grant and the chat line
        // only follow a build call that did not throw.
        AbandonedCampBuilder.build(level, origin);
        com.valdenor.advancement.AdvancementGrants.grant(player, "abandoned_camp");
        src.m_288197_(() -> Component.m_237113_(
                "...someone was camped here, not long ago."), false);
        return 1;
    }

    /**
     * Uses the same placement maths as startCamp, 8 units out and one below the player's y, with a
     * different builder and the advancement id "second_camp".
     */
    private static int startCamp2(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerLevel level = src.m_81372_();
        ServerPlayer player;
        try {
            player = src.m_81375_();
        } catch (Exception e) {
            src.m_81352_(Component.m_237113_("Must be run by a player."));
            return 0;
        }
        Vec3 look = player.m_20154_().m_82542_(1, 0, 1);
        if (look.m_82556_() < 0.01) look = new Vec3(0, 0, 1);
        look = look.m_82541_();
        Vec3 spot = player.m_20182_().m_82549_(look.m_82490_(8));
        BlockPos origin = BlockPos.m_274561_(spot.f_82479_,
                player.m_20186_() - 1, spot.f_82481_);

        SecondCampBuilder.build(level, origin);
        com.valdenor.advancement.AdvancementGrants.grant(player, "second_camp");
        src.m_288197_(() -> Component.m_237113_(
                "...they didn't make it much further than this."), false);
        return 1;
    }

    /**
     * Player-only call. A false result from BedHideEvents.start is reported as no bed in reach or
     * a pursuit already running.
     */
    private static int startBedHide(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer player;
        try {
            player = src.m_81375_();
        } catch (Exception e) {
            src.m_81352_(Component.m_237113_("Must be run by a player."));
            return 0;
        }
        if (BedHideEvents.start(player)) {
            return 1;
        }
        src.m_81352_(Component.m_237113_("No bed close enough to get under - or one's already after you."));
        return 0;
    }

    /**
     * Passes level and player to DaisyEvents.start. Both failure causes share one reply.
     */
    private static int startDaisy(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerLevel level = src.m_81372_();
        ServerPlayer player;
        try {
            player = src.m_81375_();
        } catch (Exception e) {
            src.m_81352_(Component.m_237113_("Must be run by a player."));
            return 0;
        }
        if (DaisyEvents.start(level, player)) {
            return 1;
        }
        src.m_81352_(Component.m_237113_("It's already started, or he's busy elsewhere."));
        return 0;
    }

    /**
     * Player-only call. The failure text lists all of the indoor, closed-door and busy conditions,
     * because the boolean does not say which one failed.
     */
    private static int startBreakIn(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer player;
        try {
            player = src.m_81375_();
        } catch (Exception e) {
            src.m_81352_(Component.m_237113_("Must be run by a player."));
            return 0;
        }
        if (BreakInEvents.start(player)) {
            return 1;
        }
        src.m_81352_(Component.m_237113_("You need to be indoors with a closed door "
                + "close enough to knock on - or it's already busy elsewhere."));
        return 0;
    }

    /**
     * Success means WindowPeekEntity.spawnAt returned non-null, as with the "!= null" lambdas in
     * the tree.
     */
    private static int startPeek(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerLevel level = src.m_81372_();
        ServerPlayer player;
        try {
            player = src.m_81375_();
        } catch (Exception e) {
            src.m_81352_(Component.m_237113_("Must be run by a player."));
            return 0;
        }
        if (WindowPeekEntity.spawnAt(level, player) != null) {
            return 1;
        }
        src.m_81352_(Component.m_237113_("No window near you with open ground "
                + "on the far side to lean in from."));
        return 0;
    }

    /**
     * Chapel placement uses the same fallback as the camps, but normalizes inline and reaches 10
     * units out instead of 8. With a direction of (0, 0, 1), a player at z 50 gives an origin at z
     * 60.
     */
    private static int startChapel(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerLevel level = src.m_81372_();
        ServerPlayer player;
        try {
            player = src.m_81375_();
        } catch (Exception e) {
            src.m_81352_(Component.m_237113_("Must be run by a player."));
            return 0;
        }
        Vec3 look = player.m_20154_().m_82542_(1, 0, 1);
        if (look.m_82556_() < 0.01) look = new Vec3(0, 0, 1);
        Vec3 spot = player.m_20182_().m_82549_(look.m_82541_().m_82490_(10));
        BlockPos origin = BlockPos.m_274561_(spot.f_82479_, player.m_20186_() - 1, spot.f_82481_);
        // As with the camps, the build and the "chapel_found" grant run every time, and the
        // command returns 1 once a player is found.
        ChapelBuilder.build(level, origin);
        com.valdenor.advancement.AdvancementGrants.grant(player, "chapel_found");
        src.m_288197_(() -> Component.m_237113_("...they still met here, once."), false);
        return 1;
    }

    /**
     * Passes level and player to VigilEvents.tryAt. A false result is reported only as lacking a
     * clear spot.
     */
    private static int startVigil(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerLevel level = src.m_81372_();
        ServerPlayer player;
        try {
            player = src.m_81375_();
        } catch (Exception e) {
            src.m_81352_(Component.m_237113_("Must be run by a player."));
            return 0;
        }
        if (com.valdenor.entity.VigilEvents.tryAt(level, player)) {
            return 1;
        }
        src.m_81352_(Component.m_237113_("No clear spot nearby to put it."));
        return 0;
    }

    /**
     * BloodMoonEvents.arm returns nothing, so after the player lookup this always reports success
     * and returns 1, like armDimension.
     */
    private static int startBloodMoon(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer player;
        try {
            player = src.m_81375_();
        } catch (Exception e) {
            src.m_81352_(Component.m_237113_("Must be run by a player."));
            return 0;
        }
        com.valdenor.entity.BloodMoonEvents.arm(player);
        src.m_288197_(() -> Component.m_237113_(
                "...the sky is already starting to turn."), false);
        return 1;
    }

    /**
     * BlockPeekEvents.arm returns a boolean. True sends a hint about the next broken block, and
     * false reuses simpleEvent's generic failure text.
     */
    private static int startBlock(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer player;
        try {
            player = src.m_81375_();
        } catch (Exception e) {
            src.m_81352_(Component.m_237113_("Must be run by a player."));
            return 0;
        }
        if (com.valdenor.entity.BlockPeekEvents.arm(player)) {
            src.m_288197_(() -> Component.m_237113_(
                    "The next block you break..."), false);
            return 1;
        }
        src.m_81352_(Component.m_237113_("It is already elsewhere."));
        return 0;
    }
}
