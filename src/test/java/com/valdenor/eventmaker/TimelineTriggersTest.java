/*
 * Checks when TimelineTriggers starts a saved project for one player in a TestGame, standing at
 * (0.5, 64, 0.5) and facing +Z. Each case saves exactly one project through only, anchored 1.62
 * above the player's feet and dz blocks along z, and then reloads the triggers. scanStarts runs
 * one scan, reports whether TimelinePlayer is running for the player and stops it again. Projects
 * are deleted and triggers reloaded after every test, so later games in the same JVM watch nothing
 * from this one.
 */
package com.valdenor.eventmaker;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdenor.TestGame;

import java.nio.file.Path;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TimelineTriggersTest {
    @TempDir
    Path gameDir;
    TestGame game;
    ServerPlayer player;

    @BeforeEach
    void setUp() {
        System.setProperty("standin.gameDir", gameDir.toString());
        game = new TestGame();
        // Facing +Z at (0.5, 64, 0.5); one tick lands it on the ground.
        player = game.player(0.5, 0.5, 0f);
        game.level.tick(() -> true);
        assertTrue(player.m_20096_());
    }

    @AfterEach
    void tearDown() {
        // Stops any scene a test left running before the projects are deleted.
        TimelinePlayer.stop(player);
        // Leave no project watched for later games in this JVM.
        for (String name : TimelineIO.list()) TimelineIO.delete(name);
        TimelineTriggers.reload();
        System.clearProperty("standin.gameDir");
    }

    /** Saves one project anchored at (0.5, 65.62, 0.5 + dz), then reloads the triggers. */
    private void only(String type, double dz, Consumer<Timeline.Trigger> edit) {
        // Deleting every project first means the reload watches this one alone.
        for (String name : TimelineIO.list()) TimelineIO.delete(name);
        Timeline t = new Timeline("Project");
        t.trigger.type = type;
        t.hasAnchor = true;
        t.anchorX = 0.5;
        t.anchorY = 65.62;
        t.anchorZ = 0.5 + dz;
        edit.accept(t.trigger);
        TimelineIO.save(t);
        // Reloaded after saving so the next scan sees the new project.
        TimelineTriggers.reload();
    }

    /** Whether one scan starts the saved project; the scene is stopped again afterwards. */
    private boolean scanStarts() {
        TimelineTriggers.scan(game.server);
        boolean started = TimelinePlayer.isRunning(player);
        // Stopping at once keeps one check's scene from making the next isRunning true.
        TimelinePlayer.stop(player);
        return started;
    }

    @Test
    void proximityNeedsThePlayerWithinMaxDistanceOfTheAnchor() {
        only("proximity", 10, t -> { });
        // The default maxDistance is 16, so the anchor about 10 away is in range; at maxDistance 8
        // it is not.
        assertTrue(scanStarts());
        only("proximity", 10, t -> t.maxDistance = 8);
        assertFalse(scanStarts());
        only("proximity", 10, t -> { });
        player.m_146922_(180f); // facing away does not matter for proximity
        // Proximity ignores the player's yaw.
        assertTrue(scanStarts());
    }

    @Test
    void lookAtNeedsTheLookWithinMinDotOfTheAnchorAndTheDistance() {
        only("lookAt", 10, t -> { });
        // Facing +Z, dz 10 lies straight ahead, while dz -10 lies behind the player.
        assertTrue(scanStarts());
        only("lookAt", -10, t -> { });   // anchor behind
        assertFalse(scanStarts());
        only("lookAt", 20, t -> { });    // looked at but beyond 16
        assertFalse(scanStarts());
        player.m_146922_(-60f);          // 60 degrees off: cos 0.5
        // At 60 degrees off, the dot of 0.5 fails the default minDot of 0.6 but passes a minDot of
        // 0.4.
        only("lookAt", 10, t -> { });
        assertFalse(scanStarts());
        only("lookAt", 10, t -> t.minDot = 0.4);
        assertTrue(scanStarts());
    }

    @Test
    void nightOnlyIndoorsOnlyAndTheCooldown() {
        only("proximity", 4, t -> t.nightOnly = true);
        assertFalse(scanStarts());
        game.level.m_8615_(18000);
        // Time 18000 counts as night here.
        assertTrue(scanStarts());

        only("proximity", 4, t -> t.indoorsOnly = true);
        assertFalse(scanStarts());
        // A block at (0, 70, 0) above the player's column makes the player count as indoors.
        game.level.m_46597_(new BlockPos(0, 70, 0), Blocks.f_50069_.m_49966_());
        assertTrue(scanStarts());
        // The same project waits 1200 ticks before it fires again for this player.
        assertFalse(scanStarts());
        for (int i = 0; i < 1199; i++) game.level.tick(() -> true);
        assertFalse(scanStarts());
        game.level.tick(() -> true);
        // After 1199 ticks the project still waits; one more tick reaches 1200 and it fires again.
        assertTrue(scanStarts());
    }

    @Test
    void naturalRollAndItsConditions() {
        only("natural", 0, t -> t.naturalChance = 0f);
        // A chance of 0 never fires, and a chance of 1 still honours nightOnly until time 18000.
        assertFalse(TimelineTriggers.tryNatural(game.level, player));
        only("natural", 0, t -> { t.naturalChance = 1f; t.nightOnly = true; });
        assertFalse(TimelineTriggers.tryNatural(game.level, player));
        game.level.m_8615_(18000);
        assertTrue(TimelineTriggers.tryNatural(game.level, player));
        assertTrue(TimelinePlayer.isRunning(player));
        // Natural projects are not watched, and scans leave them alone.
        TimelinePlayer.stop(player);
        assertFalse(scanStarts());
    }

    @Test
    void aChainedProjectPlaysAfterTheOneItNames() {
        only("proximity", 4, t -> { });
        Timeline next = new Timeline("Second");
        next.trigger.type = "chained";
        next.trigger.after = "The Project";
        next.durationTicks = 5;
        TimelineIO.save(next);
        // The first project is loaded back under its cleaned name, project, shortened to 1 tick
        // and saved again.
        Timeline first = TimelineIO.load("project");
        first.durationTicks = 1;
        TimelineIO.save(first);
        TimelineTriggers.reload();

        // While after is still 'The Project', a finish reported for 'other' starts nothing.
        TimelineTriggers.onProjectFinished(game.level, player, "other");
        assertFalse(TimelinePlayer.isRunning(player));
        next.trigger.after = "Project";
        // after changes to 'Project' and is saved without another reload.
        TimelineIO.save(next);
        // The watched project starts, runs its 1 tick, and hands over to the chained one.
        TimelineTriggers.scan(game.server);
        assertTrue(TimelinePlayer.isRunning(player));
        TimelinePlayer.tickAll(game.server);
        // Two ticks take the 1-tick project to its end and hand over to Second.
        TimelinePlayer.tickAll(game.server);
        assertTrue(TimelinePlayer.isRunning(player), "chained project plays after the first");
        for (int i = 0; i < 6; i++) TimelinePlayer.tickAll(game.server);
        // Six more ticks pass Second's 5, so nothing is running.
        assertFalse(TimelinePlayer.isRunning(player));
    }
}
