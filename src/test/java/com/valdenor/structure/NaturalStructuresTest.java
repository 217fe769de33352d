package com.valdenor.structure;

import static com.valdenor.entity.WorldEventsTest.f;
import static com.valdenor.entity.WorldEventsTest.i;
import static com.valdenor.entity.WorldEventsTest.printed;
import static com.valdenor.entity.WorldEventsTest.seed;
import static com.valdenor.entity.WorldEventsTest.start;
import static com.valdenor.entity.WorldEventsTest.tickSeeded;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.standin.StandInHost;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The camps, chapel, story house and ritual site appear by themselves, once, where and when their spawners say. */
class NaturalStructuresTest {
    @TempDir
    Path dir;

    /** Blocks standing on the flat ground (y 64 to 69) within r of (x, z). */
    private static List<BlockPos> built(ServerLevel level, int x, int z, int r) {
        List<BlockPos> found = new ArrayList<>();
        for (BlockPos p : BlockPos.m_121940_(new BlockPos(x - r, 64, z - r), new BlockPos(x + r, 69, z + r))) {
            if (!level.m_8055_(p).m_60795_()) found.add(p.m_7949_());
        }
        return found;
    }

    private static long count(StandInHost host, String line) {
        return host.output().stream().filter(line::equals).count();
    }

    @Test
    void chapelStoryHouseAndRitualSiteRiseNearThePlayerOnce() throws Exception {
        // The clock starts 1000 ticks into day 9 (8 × 24000 + 1000) with natural events off, so
        // only the structure spawners act.
        StandInHost host = start(dir.resolve("day9"), 8 * 24000 + 1000, "[spawnRates]\nnaturalEventsEnabled = false");
        ServerLevel level = host.overworld();
        host.tick(40);                                  // the first look, with the player at the spawn
        assertTrue(printed(host, "[advancement] valdenor:chapel_found"), host.output()::toString);
        assertTrue(printed(host, "[advancement] valdenor:story_house"));
        assertFalse(printed(host, "ritual_begun"));    // not before day 10
        // The chapel is expected within 12 blocks of -60 38 and the house within 12 of 55 32.
        List<BlockPos> chapel = built(level, -60, 38, 12);
        List<BlockPos> house = built(level, 55, 32, 12);
        assertFalse(chapel.isEmpty() || house.isEmpty());
        // the house's trapdoor lies over the ladder down, the basement keeps its bottom step, and the ground under it is solid
        BlockPos hatch = house.stream().filter(p -> level.m_8055_(p).m_60713_(Blocks.f_50217_)).findFirst().orElseThrow();
        assertTrue(level.m_8055_(hatch.m_7495_()).m_60713_(Blocks.f_50155_));
        assertTrue(level.m_8055_(hatch.m_7918_(0, -6, 2)).m_60713_(Blocks.f_50269_));
        assertFalse(level.m_8055_(hatch.m_7918_(5, -5, -7)).m_60795_());
        // One block of each is removed, so a second build would show up when it is put back.
        level.m_46597_(chapel.get(0), Blocks.f_50016_.m_49966_());
        level.m_46597_(house.get(0), Blocks.f_50016_.m_49966_());

        // Moves to day 10, 300 blocks away, so the ritual site rises near the player and apart
        // from the chapel and house.
        host.input("/time set " + (9 * 24000 + 1000));
        host.input("/tp 300 64 300");
        host.tick(120);
        String rises = "[chat] Something old has surfaced nearby. You can feel it from here.";
        assertEquals(1, count(host, rises));
        assertTrue(printed(host, "[advancement] valdenor:ritual_begun"));
        assertFalse(built(level, 300, 300, 24).isEmpty());
        assertTrue(level.m_8055_(chapel.get(0)).m_60795_());   // not built again
        assertTrue(level.m_8055_(house.get(0)).m_60795_());
        // Back at spawn for 80 ticks, the announcement stays at one and the removed blocks stay
        // gone.
        host.input("/tp 0 64 0");
        host.tick(80);
        assertEquals(1, count(host, rises));
        assertTrue(level.m_8055_(chapel.get(0)).m_60795_());
        host.stop();
    }

    @Test
    void campsAppearAfterTheirCooldowns() throws Exception {
        // Each tick's first draws read as a short first cooldown (30000 ticks and a little), never as a roll to arm something else.
        long seed = seed(3, s -> i(s, 18000) < 40 && i(s, 10000) != 0 && f(s) >= 0.003f);
        StandInHost host = start(dir.resolve("day5"), 4 * 24000 + 1000, "[spawnRates]\nnaturalEventsEnabled = false");
        ServerLevel level = host.overworld();
        // At 1000 blocks out, a camp cannot be mixed up with the structures near spawn.
        host.input("/tp 1000 64 0");
        // 30000 ticks is still inside the first cooldown, so nothing is built yet. The 120 ticks
        // after it cross it.
        tickSeeded(host, 30000, seed);
        assertTrue(built(level, 1000, 0, 100).isEmpty());
        tickSeeded(host, 120, seed);
        assertTrue(printed(host, "[advancement] valdenor:abandoned_camp"), host.output()::toString);
        List<BlockPos> camp = built(level, 1000, 0, 100);
        for (BlockPos p : camp) {
            double d = Math.hypot(p.m_123341_() + 0.5 - 1000.5, p.m_123343_() + 0.5 - 0.5);
            // Every camp block lies between 30 and 100 blocks from the player's column, measured
            // centre to centre.
            assertTrue(d > 30 && d < 100, "camp block at " + p);
        }
        assertFalse(printed(host, "second_camp"));
        // 49000 ticks is about 40.8 minutes at 20 ticks a second, just past the 40-minute top of
        // the range.
        host.tick(49000);                               // 25 to 40 minutes once the first camp counts
        assertTrue(printed(host, "[advancement] valdenor:second_camp"), host.output()::toString);
        assertTrue(built(level, 1000, 0, 100).size() > camp.size());
        host.stop();
    }
}
