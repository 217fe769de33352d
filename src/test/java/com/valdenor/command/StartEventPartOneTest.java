package com.valdenor.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdenor.entity.ColossusEntity;
import com.valdenor.entity.HouseWalkerEntity;
import com.valdenor.network.ColossusMusicPacket;
import com.valdenor.network.DreadMusicPacket;
import com.valdenor.network.HuntShakePacket;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.StreamSupport;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraftforge.network.LocalConnection;
import net.minecraftforge.standin.StandInHost;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /startevent window ... hunt typed at the launcher, each in a fresh game around a player at (0.5, 64, 0.5) facing +z. */
class StartEventPartOneTest {
    /**
     * No setting at all: the player stands in an open field.
     */
    private static final Consumer<ServerLevel> OPEN = level -> { };

    @TempDir
    Path dir;
    private int games;
    private StandInHost host;
    private int seen;

    @AfterEach
    void stop() {
        if (host != null) host.stop();
    }

    /** A fresh game with the setting built, the subcommand typed, n ticks run; the output is read from here on. */
    private StandInHost run(String sub, Consumer<ServerLevel> setting, int ticks) {
        // Each run stops the previous game and starts in a new directory (g0, g1, ...), so state
        // kept per world, such as the village's once-only rule, never carries over.
        stop();
        host = StandInHost.start(dir.resolve("g" + games++));
        setting.accept(host.overworld());
        // Output is marked before the command, so said and added only read lines that come after
        // it.
        seen = host.output().size();
        host.input("/startevent " + sub);
        host.tick(ticks);
        return host;
    }

    /** A line typed into the running game; the output is read from here on. */
    private void type(String line) {
        seen = host.output().size();
        host.input(line);
    }

    private boolean said(String line) {
        return host.output().subList(seen, host.output().size()).stream().anyMatch(l -> l.startsWith(line));
    }

    /** Asserts an entity of the type was added within [min, max] blocks (horizontally) of the player's start. */
    private void added(String type, double min, double max) {
        String head = "[entity added] valdenor:" + type + " at ";
        List<double[]> at = host.output().subList(seen, host.output().size()).stream().filter(l -> l.startsWith(head))
                .map(l -> Arrays.stream(l.substring(head.length()).split(" ")).limit(3).mapToDouble(Double::parseDouble).toArray())
                .toList();
        // a spawn snapped to a block's centre lies up to 0.71 blocks off its rolled distance
        assertTrue(at.stream().anyMatch(p -> Math.abs(Math.hypot(p[0] - 0.5, p[2] - 0.5) - (min + max) / 2) <= (max - min) / 2 + 0.75),
                () -> type + " not added " + min + "-" + max + " away: " + host.output().subList(seen, host.output().size()));
    }

    private <T> T entity(Class<T> type) {
        return StreamSupport.stream(host.overworld().m_8583_().spliterator(), false).filter(type::isInstance).map(type::cast)
                .findFirst().orElseThrow(() -> new AssertionError("no " + type.getSimpleName()));
    }

    /** Blocks placed on and above the flat ground's grass in the box. */
    private int built(int x0, int z0, int x1, int z1) {
        int n = 0;
        for (BlockPos p : BlockPos.m_121940_(new BlockPos(x0, 63, z0), new BlockPos(x1, 80, z1))) {
            var state = host.overworld().m_8055_(p);
            // Anything that is neither air nor the ground's own surface block counts as built.
            if (!state.m_60795_() && !state.m_60713_(Blocks.f_50440_)) n++;
        }
        return n;
    }

    /**
     * The delivered list carries over from one game to the next, so callers take its size before
     * run and count only what comes after.
     */
    private int delivered(Class<?> packet, int from) {
        var all = LocalConnection.delivered();
        return (int) all.subList(from, all.size()).stream().filter(d -> packet.isInstance(d.message())).count();
    }

    /** A 9x9 planked room around the player: glass (two tall) south, a closed door north, a bed, a roof. */
    private static void house(ServerLevel level) {
        for (BlockPos p : BlockPos.m_121940_(new BlockPos(-4, 64, -4), new BlockPos(4, 67, 4))) {
            // Walls at |x| = 4 or |z| = 4 and a roof at y 67 leave a hollow 7x7 room.
            if (p.m_123342_() == 67 || Math.abs(p.m_123341_()) == 4 || Math.abs(p.m_123343_()) == 4) {
                level.m_46597_(p, Blocks.f_50741_.m_49966_());
            }
        }
        // Three panes wide and two tall in the south wall, x -1 to 1 at y 65 and 66.
        for (BlockPos p : BlockPos.m_121940_(new BlockPos(-1, 65, 4), new BlockPos(1, 66, 4))) {
            level.m_46597_(p, Blocks.f_50058_.m_49966_());
        }
        var door = Blocks.f_50154_.m_49966_().m_61124_(BlockStateProperties.f_61374_, Direction.NORTH);
        // The two halves of the north door sit at z -4.
        level.m_46597_(new BlockPos(0, 64, -4), door.m_61124_(BlockStateProperties.f_61401_, DoubleBlockHalf.LOWER));
        level.m_46597_(new BlockPos(0, 65, -4), door.m_61124_(BlockStateProperties.f_61401_, DoubleBlockHalf.UPPER));
        var bed = Blocks.f_50028_.m_49966_().m_61124_(BlockStateProperties.f_61374_, Direction.NORTH);
        level.m_46597_(new BlockPos(3, 64, 2), bed.m_61124_(BlockStateProperties.f_61391_, BedPart.HEAD));
        level.m_46597_(new BlockPos(3, 64, 3), bed.m_61124_(BlockStateProperties.f_61391_, BedPart.FOOT));
    }

    /** A village placed around the player as the console would, with a bed in it. */
    private void village(ServerLevel level) {
        host.input("/place structure minecraft:village_plains");
        // The journal is expected on this bed, as the item at 6.5 64.2 6.5 further down.
        level.m_46597_(new BlockPos(6, 64, 6), Blocks.f_50028_.m_49966_());
    }

    @Test
    void eachSubcommandOfTheFirstHalfReachesItsResult() {
        // a window: the Stalker settles outside the glass, breaks the pane and reaches in, then leaves
        run("window", StartEventPartOneTest::house, 200);
        added("stalker", 4, 6);
        // The lower middle pane at (0,65,4) has to be gone.
        assertTrue(host.overworld().m_8055_(new BlockPos(0, 65, 4)).m_60795_());
        assertTrue(said("[entity added] valdenor:hand") && said("[entity removed] valdenor:hand"));

        // passing: it walks along the outside of the window and is gone past its middle
        run("passing", StartEventPartOneTest::house, 200);
        added("stalker", 4, 9);
        assertTrue(said("[entity removed] valdenor:stalker"));

        // block: armed; the next block broken brings the peek up out of the hole
        run("block", OPEN, 20);
        assertTrue(said("[chat] The next block you break..."));
        assertFalse(said("[entity added] valdenor:stalker"));
        host.input("look 0 45");
        host.input("attack");
        host.tick(1);
        // Looking down 45 degrees while facing +z, the attack breaks the block two ahead and one
        // down; the Stalker must then appear about 2 blocks out.
        assertTrue(host.overworld().m_8055_(new BlockPos(0, 63, 2)).m_60795_());
        added("stalker", 1.5, 2.5);

        // corner: a Leaner behind the house's corner, 5 to 10 blocks out
        run("corner", StartEventPartOneTest::house, 5);
        added("leaner", 5, 10);
        assertTrue(said("[advancement] valdenor:corner_peek"));

        // the built places: blocks in front of the player (facing +z), their message and advancement
        String[][] places = {{"storyhouse", "...a house stands", "story_house"}, {"camp", "...someone was camped", "abandoned_camp"},
                {"camp2", "...they didn't make it", "second_camp"}, {"chapel", "...they still met here", "chapel_found"}};
        for (String[] place : places) {
            // Zero ticks: each place is built as soon as the command runs.
            run(place[0], OPEN, 0);
            assertTrue(said("[chat] " + place[1]) && said("[advancement] valdenor:" + place[2]), place[0]);
            assertTrue(built(-12, 3, 12, 30) > 10, place[0]);
        }
        // Only the last run's output is read here, so this checks the chapel's corpse.
        added("corpse", 10, 25);

        // village: a wounded golem, a journal on its bed, a watcher; once per world
        run("village", this::village, 1);
        assertTrue(said("[chat] ...whatever was here") && said("[advancement] valdenor:ravaged_village"));
        added("village_watcher", 0, 37);
        assertEquals(8.0F, entity(IronGolem.class).m_21223_());
        assertTrue(said("[entity added] minecraft:item at 6.5 64.2 6.5"));
        // The same world refuses a second village.
        host.input("/startevent village");
        assertTrue(said("[chat] Not standing in a real village"));

        // colossus: it rises from under the ground 50 blocks out, its music reaching the client, then the chase
        int packets = LocalConnection.delivered().size();
        run("colossus", OPEN, 0);
        added("colossus", 49, 51);
        ColossusEntity colossus = entity(ColossusEntity.class);
        // The spawn height is kept so the rise of more than 10 blocks can be measured.
        double buried = colossus.m_20186_();
        host.tick(200);
        assertTrue(colossus.m_20186_() > buried + 10 && said("[action bar] RUN"));
        assertTrue(delivered(ColossusMusicPacket.class, packets) > 0);

        // perimeter: the house walker circles outside the house
        run("perimeter", StartEventPartOneTest::house, 0);
        assertTrue(said("[chat] ...it's circling."));
        HouseWalkerEntity walker = entity(HouseWalkerEntity.class);
        double x = walker.m_20185_(), z = walker.m_20189_();
        host.tick(60);
        assertTrue(Math.hypot(walker.m_20185_() - x, walker.m_20189_() - z) > 3);

        // dimension: armed; the next sleep (a right click on the bed) takes the player to the pillars
        run("dimension", StartEventPartOneTest::house, 20);
        assertTrue(said("[chat] ...the next time you close your eyes."));
        assertEquals("minecraft:overworld", host.player().m_9236_().m_46472_().m_135782_().toString());
        // From (3,64,0), looking 40 degrees down toward +z, "use" clicks the bed at z 2 and 3.
        host.input("/tp 3 64 0");
        host.input("look 0 40");
        host.input("use");
        host.tick(2);
        assertEquals("valdenor:pillars", host.player().m_9236_().m_46472_().m_135782_().toString());
        assertTrue(said("[chat] ...this isn't your room."));

        // the Stalker's appearances, at their own distances
        run("watch", OPEN, 1);
        added("stalker", 15, 40);
        run("approach", OPEN, 30);
        added("stalker", 15, 25);
        assertTrue(said("[chat] Don't look away.") && said("[action bar] DON'T LOOK AWAY"));
        run("frozen", OPEN, 1);
        added("stalker", 10, 20);
        assertTrue(said("[chat] Don't move."));
        run("blackout", OPEN, 100);
        added("stalker", 3, 10);
        assertTrue(said("[sound] valdenor:grab"));
        run("crowd", OPEN, 1);
        added("stalker", 5, 20);
        assertTrue(said("[chat] Only one of them is real."));
        // This counts over the whole output, which after run is only this game's.
        assertEquals(5, host.output().stream().filter(l -> l.startsWith("[entity added] valdenor:door_apparition")).count());
        run("glimpse", OPEN, 1);
        added("stalker", 2, 8);
        run("lookout", OPEN, 1);
        added("butler", 15, 30);

        // knock: three knocks on the door; going to it brings the glimpse
        run("knock", StartEventPartOneTest::house, 60);
        // (0.5, 64.5, -3.5) is the centre of the door's lower block at (0,64,-4).
        assertEquals(3, host.output().stream().filter(l -> l.startsWith("[sound] valdenor:knock at 0.5 64.5 -3.5")).count());
        host.input("/tp 0 64 -3");
        host.tick(2);
        added("stalker", 3, 8);

        // door: the closed door swings open by itself
        run("door", StartEventPartOneTest::house, 40);
        assertTrue(host.overworld().m_8055_(new BlockPos(0, 64, -4)).m_61143_(BlockStateProperties.f_61446_));
        assertTrue(said("[sound] valdenor:door_psst"));

        // vigil: a sighting's sound 14 to 26 blocks out
        run("vigil", OPEN, 1);
        assertTrue(said("[sound] minecraft:f_12404_"));

        // bloodmoon: armed for today; it begins when night comes and ends at dawn
        packets = LocalConnection.delivered().size();
        run("bloodmoon", OPEN, 40);
        assertTrue(said("[chat] ...the sky is already starting to turn.") && !said("[chat] BLOOD MOON"));
        host.input("/time set night");
        host.tick(20);
        assertTrue(said("[chat] BLOOD MOON") && delivered(DreadMusicPacket.class, packets) == 1);
        // Time 24000 is the start of the next day, so dawn ends the blood moon and brings the
        // second music packet.
        host.input("/time set 24000");
        host.tick(20);
        assertTrue(said("[advancement] valdenor:bloodmoon_survived") && delivered(DreadMusicPacket.class, packets) == 2);

        // hide: the countdown, then the Stalker comes in by the door
        run("hide", StartEventPartOneTest::house, 120);
        assertTrue(said("[action bar] HIDE   1"));
        added("stalker", 4, 6);

        // bedhide: get under the bed in time, or be taken
        run("bedhide", StartEventPartOneTest::house, 300);
        // Left alone for 300 ticks, the player is taken.
        assertTrue(said("[action bar] GET UNDER THE BED") && said("[sound] valdenor:kill_scream"));
        // hidden, the knocks bring it into the doorway; getting out from under the bed then is caught, and it goes
        run("bedhide", StartEventPartOneTest::house, 0);
        host.input("look -56 17");
        host.input("key key.valdenor.bed_hide");
        for (int t = 0; t < 600 && !said("[entity added] valdenor:door_apparition"); t++) host.tick(1);
        // type resets the mark, so the check below only sees what follows leaving the bed.
        type("/tp ~ ~ ~");
        host.tick(1);
        assertTrue(said("[action bar] ...you weren't there") && said("[entity removed] valdenor:door_apparition"));

        // daisy: the song, then the Butler in front of the player, then RUN
        run("daisy", OPEN, 800);
        assertTrue(said("[sound] valdenor:daisy_bell"));
        added("butler", 3, 6);
        assertTrue(said("[action bar] RUN"));

        // peek: a face at the window, leaning in
        run("peek", StartEventPartOneTest::house, 10);
        added("window_peek", 3, 5);

        // hunt: the countdown closes in, then the Butler chases; the camera shake reaches the client
        packets = LocalConnection.delivered().size();
        run("hunt", OPEN, 445);
        // Within 445 ticks the countdown must run from 500m down to 22m.
        assertTrue(said("[action bar] HE IS COMING   500m") && said("[action bar] HE IS COMING   22m"));
        added("butler", 10, 40);
        assertTrue(said("[action bar] RUN") && delivered(HuntShakePacket.class, packets) == 2);
    }

    @Test
    void helpListsEverySubcommandAndEachRefusesWhereItCannotRun() {
        run("", OPEN, 0);
        String help = host.output().stream().filter(l -> l.startsWith("[chat] Try: ")).findFirst().orElseThrow();
        // The " <name>" argument marker is dropped so help entries compare with bare subcommand
        // names.
        Set<String> listed = Set.of(help.substring("[chat] Try: ".length()).replace(" <name>", "").split(", "));
        var commands = host.server().m_129892_().m_82094_();
        // Completions from the dispatcher list every registered subcommand, so one left out of
        // help fails here.
        Set<String> registered = Set.copyOf(commands.getCompletionSuggestions(
                commands.parse("startevent ", host.player().m_20203_().m_81325_(4))).join().getList());
        assertEquals(registered, listed);
        assertTrue(listed.contains("hunt"));

        // in an open field, the searches for a window, wall, door, bed, roof or village find none
        String[][] refusals = {{"passing", "It is already elsewhere."}, {"corner", "No corner found near you"},
                {"village", "Not standing in a real village"}, {"perimeter", "No door close enough to work with"},
                {"knock", "No door close enough to knock on"}, {"door", "No closed door close enough"},
                {"hide", "You need to be indoors"}, {"bedhide", "No bed close enough"}, {"peek", "No window near you"}};
        for (String[] refusal : refusals) {
            type("/startevent " + refusal[0]);
            host.tick(1);
            assertTrue(said("[chat] " + refusal[1]), refusal[0]);
            // A refusal spawns nothing and shows nothing on the action bar.
            assertFalse(said("[entity added]") || said("[action bar]"), refusal[0]);
        }

        // one of each per player at a time
        for (String sub : List.of("approach", "hunt", "daisy")) {
            type("/startevent " + sub);
            // The first call must not be refused; two of the refusal lines start with "It".
            assertFalse(said("[chat] It"), sub);
            type("/startevent " + sub);
            assertTrue(said("[chat] It is already elsewhere.") || said("[chat] A hunt is already running")
                    || said("[chat] It's already started"), sub);
        }
        type("/startevent window");
        // In an open field, window refuses with its own message, not the one passing gives.
        assertTrue(said("[chat] No window found near you"));
    }
}
