package com.valdenor.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdenor.config.ModSettings;
import com.valdenor.entity.AnguishEntity;
import com.valdenor.eventmaker.Timeline;
import com.valdenor.eventmaker.TimelineIO;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraftforge.standin.StandInHost;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The second half of /startevent's help list, typed at the launcher, each to its own result. */
class StartEventPartTwoTest {
    @TempDir
    Path game;
    private StandInHost host;
    private ServerLevel level;
    private ServerPlayer player;

    @Test
    void secondHalfOfTheSubcommandsReachTheirResults() {
        host = StandInHost.start(game);
        // Natural events are off for the run, and the old value comes back in the finally block.
        // Without this, an event of its own could add entities that the exact counts below would
        // pick up.
        boolean natural = ModSettings.NATURAL_EVENTS_ENABLED.get();
        ModSettings.NATURAL_EVENTS_ENABLED.set(false);
        level = host.overworld();
        player = host.player();
        try {
            List<String> out = run("swarm", 20); // seven crawlers on a ring of 18 close in; one swarm a player
            assertEquals(7, added(out, "crawler").size());
            assertTrue(out.contains("[action bar] THEY'RE HERE"));
            // Twenty ticks are enough for every crawler to close within 14 blocks.
            assertTrue(entities("CrawlerEntity").stream().allMatch(e -> e.m_20270_(player) < 14), out::toString);
            // While the first swarm is still there, a second one is refused.
            assertTrue(run("swarm", 1).contains("[chat] It is already elsewhere."));
            clear();

            out = run("locust", 1); // a TV; walking up plays two loops, then it bursts and a locust crawls out
            Entity face = entities("TvScreenEntity").get(0); // just before the screen block it faces out of
            // The negative 0.55 step lands inside the screen block, not in the air in front of it.
            BlockPos screen = BlockPos.m_274446_(face.m_20182_().m_82549_(face.m_20154_().m_82490_(-0.55)));
            assertTrue(level.m_8055_(screen).m_60713_(Blocks.f_50386_));
            // Standing on that block's centre is close enough to set the TV off.
            tp(screen.m_123341_() + 0.5, screen.m_123343_() + 0.5);
            out = tick(230);
            // Only locusts within 3 blocks of the screen on both x and z count.
            assertEquals(1, added(out, "locust").stream() // the one out of this TV (the story house nearby may add its own)
                    .filter(l -> Math.abs(l[0] - screen.m_123341_()) < 3 && Math.abs(l[2] - screen.m_123343_()) < 3).count());
            assertTrue(level.m_8055_(screen).m_60795_() && player.m_21023_(MobEffects.f_19610_));
            clear();

            out = run("shorty", 1);
            assertNear(added(out, "shorty"), 14, 23);
            out = run("obelisk", 1); // forced: in front of the player, never nearer than 16
            double[] o = added(out, "obelisk").get(0);
            assertNear(List.of(o), 16, 33);
            // With the player at (0.5, 0.5), this is the 90-degree cone around +Z. At x 10.5 the
            // obelisk must be past z 10.5.
            assertTrue(o[2] > 0.5 + Math.abs(o[0] - 0.5), "in the cone ahead (+Z)");
            // One obelisk at a time: the second is refused while the first stands.
            assertTrue(run("obelisk", 1).contains("[chat] It is already elsewhere."));
            host.input("look 0 90"); // eyes on the ground, so it can't be met while it spawns
            out = run("anguish", 1); // eye contact lifts the player (the taps that fight it off: ClientJobsTest)
            assertNear(added(out, "anguish"), 14, 26);
            Entity anguish = entities("AnguishEntity").get(0); // sees within 24: the player steps half way and looks
            // Half way is at most 13 of its up to 26 blocks, so the player is inside its 24-block
            // sight.
            tp((anguish.m_20185_() + 0.5) / 2, (anguish.m_20189_() + 0.5) / 2);
            double rise = anguish.m_20186_() + ((AnguishEntity) anguish).getRenderHeight() * 0.85 - player.m_20188_(); // up to its face
            // Yaw is the atan2 angle less 90, since yaw 0 faces +Z. The player stands on the line
            // from (0.5, 0.5) to the anguish, so that angle holds from where it stands. Pitch is
            // negated because pitch 90 is down, so looking up is negative.
            host.input(String.format(Locale.ROOT, "look %f %f", Math.toDegrees(Math.atan2(anguish.m_20189_() - 0.5, anguish.m_20185_() - 0.5)) - 90,
                    -Math.toDegrees(Math.atan2(rise, Math.hypot(anguish.m_20185_() - player.m_20185_(), anguish.m_20189_() - player.m_20189_())))));
            // Above 65, the player has been lifted off the ground at 64.
            assertTrue(tick(5).stream().anyMatch(l -> l.startsWith("[sound] valdenor:kill_scream")) && player.m_20186_() > 65);
            clear();

            out = run("verity", 1); // music first (a packet the client plays), Verity after the lead-in
            assertTrue(out.contains("[sound] valdenor:verity_theme (client)"), out::toString);
            // Only the music comes on the first tick.
            assertTrue(added(out, "verity").isEmpty());
            // 700 ticks cover the lead-in.
            assertNear(added(tick(700), "verity"), 10, 18);
            clear();
            for (String sub : List.of("verityglimpse", "veritywatch", "verityfrozen", "veritycorner", "veritytrail",
                    "verityambush", "veritygrab")) {
                // The first run of each variant spawns one Verity. The second run, with that
                // Verity still there, is refused.
                assertNear(added(run(sub, 1), "verity"), 1, 26);
                assertTrue(run(sub, 1).contains("[chat] It is already elsewhere."), sub);
                clear();
            }

            out = run("boiled", 1); // a TV; close by: trumpet, face, scream, then the Boiled One is out
            assertEquals(1, added(out, "boiled_tv").size());
            Entity tv = entities("BoiledTvEntity").get(0);
            // Standing on the TV starts its sequence.
            tp(tv.m_20185_(), tv.m_20189_());
            // Each step falls inside its own window: the trumpet within 2 ticks, the lights within
            // the next 100, the Boiled One within 400 more.
            assertTrue(tick(2).stream().anyMatch(l -> l.startsWith("[sound] valdenor:boiled_trumpet")));
            assertTrue(tick(100).stream().anyMatch(l -> l.startsWith("[sound] valdenor:boiled_lights")));
            assertEquals(1, added(tick(400), "boiled_one").size());
            // clear() removes it, yet the event stays refused.
            clear();
            assertTrue(run("boiled", 1).contains("[chat] It is already elsewhere."), "once a world");

            out = run("unknown", 1);
            assertNear(added(out, "unknown"), 35, 49);
            clear();
            assertNear(added(run("unknownpeek", 1), "unknown"), 25, 37);
            clear();
            assertNear(added(run("scarecrow", 1), "scarecrow"), 29, 45);
            clear();
            assertNear(added(run("scarecrowsight", 1), "scarecrow"), 23, 41);
            clear();
            out = run("marionette", 1); // a hunt drops 20 blocks from the sky onto the ground
            double[] m = added(out, "marionette").get(0);
            // It starts 20 blocks above the ground at 64 and has landed within 340 ticks.
            assertEquals(84, m[1], 0.01);
            tick(340);
            assertEquals(64, entities("MarionetteEntity").get(0).m_20186_(), 0.01);
            clear();
            assertNear(added(run("marionettesight", 1), "marionette"), 29, 45);
            clear();
            assertNear(added(run("weeper", 1), "weeper"), 27, 45);
            clear();

            // a house away from the rest: walls, a closed door in the south wall ahead of the player, then a roof
            host.input("/tp 100 64 0");
            // At x 100 there is no door anywhere near yet.
            assertTrue(run("peeker", 1).contains("[chat] It is already elsewhere."), "no door, no peeker");
            assertTrue(run("doorway", 1).contains("[chat] It is already elsewhere."), "no door, no doorway");
            // Walls run x 97 to 103, z -3 to 3, y 64 to 66. The loop reaches y 67, but the roof
            // row is left for later.
            for (int x = 97; x <= 103; x++) {
                for (int z = -3; z <= 3; z++) {
                    for (int y = 64; y <= 67; y++) {
                        boolean wall = x == 97 || x == 103 || z == -3 || z == 3;
                        if (y < 67 && wall) level.m_46597_(new BlockPos(x, y, z), Blocks.f_50745_.m_49966_());
                    }
                }
            }
            // The door sits in the south wall at z 3, in line with the player's +Z look from 100,
            // 0.
            BlockPos door = new BlockPos(100, 64, 3);
            setDoor(door, false);
            // Walls without a roof still leave the sky open.
            assertTrue(run("breakin", 1).get(0).startsWith("[chat] You need to be indoors"), "not under the sky");
            // The roof at y 67 closes the house.
            for (int x = 97; x <= 103; x++) {
                for (int z = -3; z <= 3; z++) level.m_46597_(new BlockPos(x, 67, z), Blocks.f_50745_.m_49966_());
            }
            out = run("peeker", 1); // a face behind the door; opening it makes it rise and go
            assertEquals(1, added(out, "door_peeker").size());
            setDoor(door, true);
            assertTrue(tick(1).stream().anyMatch(l -> l.startsWith("[sound] valdenor:door_peeker_voice")));
            assertTrue(tick(25).stream().anyMatch(l -> l.startsWith("[entity removed] valdenor:door_peeker")));
            // Doorway needs a shut door to swing open.
            setDoor(door, false);
            out = run("doorway", 2); // the door swings open on it and the player is blinded
            assertEquals(1, added(out, "doorway").size());
            assertTrue(isOpen(door) && player.m_21023_(MobEffects.f_19610_));
            assertTrue(tick(400).stream().anyMatch(l -> l.startsWith("[entity removed] valdenor:doorway")));
            clear();
            // The door is shut again and the player put back inside, since clear() sent the player
            // to 0, 64, 0.
            setDoor(door, false);
            host.input("/tp 100 64 0");
            out = run("breakin", 240); // knocks, steps circling, the door opens, the stalker comes in to search
            assertEquals(3, out.stream().filter(l -> l.startsWith("[sound] valdenor:knock")).count());
            assertEquals(6, out.stream().filter(l -> l.startsWith("[sound] valdenor:chase ")).count());
            assertTrue(out.contains("[chat] ...the door's open. It wasn't a second ago."));
            // The door sound is centred on the door's lower block.
            assertTrue(out.contains("[sound] minecraft:block.wooden_door.open at 100.5 64.5 3.5"));
            assertEquals(1, added(out, "stalker").size());
            clear();

            // a lake around the player's island: the drowned lurks in the water
            host.input("/tp 0 64 0");
            for (int x = -40; x <= 40; x++) {
                for (int z = -40; z <= 40; z++) {
                    // An island of radius 15 stays dry. At (15, 0) the sum is 225, which is not
                    // below 225, so that block is water.
                    if (x * x + z * z < 15 * 15) continue;
                    level.m_46597_(new BlockPos(x, 63, z), Blocks.f_49990_.m_49966_());
                    level.m_46597_(new BlockPos(x, 62, z), Blocks.f_49990_.m_49966_());
                }
            }
            double[] d = added(run("drowned", 1), "drowned").get(0);
            // The drowned's spawn block holds fluid.
            assertFalse(level.m_6425_(BlockPos.m_274561_(d[0], d[1], d[2])).m_76178_(), "in the water");

            out = run("custom nothing", 1);
            assertTrue(out.contains("[chat] No project called 'nothing'."));
            // An unknown project spawns nothing.
            assertTrue(out.stream().noneMatch(l -> l.startsWith("[entity added]")));
            // A one-actor timeline with a single transform key, saved so the command can find it
            // by name.
            Timeline scene = new Timeline("scene");
            Timeline.Actor actor = new Timeline.Actor();
            actor.transform.add(new Timeline.TransformKey());
            scene.actors.add(actor);
            scene.sanitise();
            assertTrue(TimelineIO.save(scene));
            assertEquals(1, added(run("custom scene", 2), "verity").size());
        } finally {
            ModSettings.NATURAL_EVENTS_ENABLED.set(natural);
            host.stop();
        }
    }

    private List<String> run(String sub, int ticks) {
        // Only lines printed after the command count. The copy keeps later output from changing
        // the list returned.
        int from = host.output().size();
        host.input("/startevent " + sub);
        host.tick(ticks);
        return List.copyOf(host.output().subList(from, host.output().size()));
    }

    /** The player types /tp to there, at ground level. */
    private void tp(double x, double z) {
        // Locale.ROOT keeps '.' as the decimal point the command reads.
        host.input(String.format(Locale.ROOT, "/tp %.3f 64 %.3f", x, z));
    }

    private List<String> tick(int ticks) {
        int from = host.output().size();
        host.tick(ticks);
        return List.copyOf(host.output().subList(from, host.output().size()));
    }

    /** Positions of the entities of valdenor:type added in these lines. */
    private static List<double[]> added(List<String> out, String type) {
        // The " at " ending keeps "boiled" from matching "boiled_tv" or "boiled_one".
        String prefix = "[entity added] valdenor:" + type + " at ";
        List<double[]> found = new ArrayList<>();
        for (String l : out) {
            if (!l.startsWith(prefix)) continue;
            String[] p = l.substring(prefix.length()).split(" ");
            found.add(new double[] {Double.parseDouble(p[0]), Double.parseDouble(p[1]), Double.parseDouble(p[2])});
        }
        return found;
    }

    /** Exactly one spawn, on the ground's height band, min to max blocks from the player. */
    private void assertNear(List<double[]> spawns, double min, double max) {
        assertEquals(1, spawns.size());
        double[] p = spawns.get(0);
        double dist = Math.hypot(p[0] - player.m_20185_(), p[2] - player.m_20189_());
        // spawns snap to a block's centre, up to 0.71 blocks off the rolled distance
        assertTrue(dist >= min - 0.75 && dist <= max + 0.75 && Math.abs(p[1] - 64) < 3, () -> "at " + dist + " y " + p[1]);
    }

    private List<Entity> entities(String simpleName) {
        List<Entity> found = new ArrayList<>();
        // Entities are matched by simple class name, so a subclass under another name does not
        // count.
        for (Entity e : level.m_8583_()) if (e.getClass().getSimpleName().equals(simpleName)) found.add(e);
        return found;
    }

    /** Removes every monster left and heals the player at home, for the next subcommand. */
    private void clear() {
        // Entities are collected first and removed after, rather than removed while walking the
        // level's entities.
        List<Entity> all = new ArrayList<>();
        level.m_8583_().forEach(all::add);
        all.stream().filter(e -> !(e instanceof Player)).forEach(Entity::m_146870_);
        player.m_21153_(player.m_21233_());
        host.input("/tp 0 64 0");
        // Yaw goes back to 0 (facing +Z) and pitch is kept. The tick applies the reset.
        host.input("look 0 " + player.m_146909_());
        host.tick(1);
    }

    private void setDoor(BlockPos lower, boolean open) {
        // Both halves share facing and the open flag and differ only in the half property.
        BlockState state = Blocks.f_50154_.m_49966_().m_61124_(BlockStateProperties.f_61374_, Direction.NORTH)
                .m_61124_(BlockStateProperties.f_61446_, open);
        level.m_46597_(lower, state.m_61124_(BlockStateProperties.f_61401_, DoubleBlockHalf.LOWER));
        level.m_46597_(lower.m_7494_(), state.m_61124_(BlockStateProperties.f_61401_, DoubleBlockHalf.UPPER));
    }

    private boolean isOpen(BlockPos door) {
        return level.m_8055_(door).m_61143_(BlockStateProperties.f_61446_);
    }
}
