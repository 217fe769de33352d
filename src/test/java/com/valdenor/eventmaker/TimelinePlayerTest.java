package com.valdenor.eventmaker;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valdenor.TestGame;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import org.junit.jupiter.api.Test;

class TimelinePlayerTest {
    /**
     * Builds a transform key; y is left at its default.
     */
    private static Timeline.TransformKey key(int tick, double x, double z, float yaw, String ease) {
        Timeline.TransformKey k = new Timeline.TransformKey();
        k.tick = tick;
        k.x = x;
        k.z = z;
        k.yaw = yaw;
        k.ease = ease;
        return k;
    }

    /** Scrubs to tick and returns the actor's entity. */
    private static Entity at(TestGame game, ServerPlayer player, Timeline t, int tick) {
        TimelinePlayer.scrub(game.level, player, t, tick);
        return game.level.m_6815_(TimelinePlayer.sceneEntities(player).get("v"));
    }

    @Test
    void keysInterpolateByEaseInTheAnchorsFrame() {
        TestGame game = new TestGame();
        ServerPlayer player = game.player(0.5, 0.5, 0f);
        Timeline t = new Timeline("scene");
        // Anchored at (100, 64, 100) turned 90 degrees: scene +X is world +Z, scene +Z is world -X.
        t.hasAnchor = true;
        t.anchorX = 100;
        t.anchorY = 64;
        t.anchorZ = 100;
        t.anchorYaw = 90f;
        Timeline.Actor a = new Timeline.Actor();
        a.id = "v";
        a.transform.add(key(10, 0, 0, 170f, "linear"));
        a.transform.add(key(20, 4, 2, -170f, "step"));
        a.transform.add(key(30, 8, 2, 0f, "inout"));
        a.transform.add(key(40, 8, 6, 0f, "inout"));
        t.actors.add(a);
        // The timeline is sanitised before playing, as a loaded one would be.
        t.sanitise();

        Entity e = at(game, player, t, 0); // before the first key: held on it
        assertEquals(100, e.m_20185_(), 1e-6);
        assertEquals(100, e.m_20189_(), 1e-6);
        // Halfway from (0, 0) to (4, 2) is (2, 1), so world (99, 102); yaw 170 to -170 passes 180,
        // plus the anchor's 90 is 270.
        e = at(game, player, t, 15); // linear, half way; yaw takes the short way past 180
        assertEquals(99, e.m_20185_(), 1e-6);
        assertEquals(102, e.m_20189_(), 1e-6);
        assertEquals(270f, e.m_146908_(), 1e-3);
        // The step key at 20 holds (4, 2) until 30: world (98, 104).
        e = at(game, player, t, 29); // step holds the earlier key
        assertEquals(98, e.m_20185_(), 1e-6);
        assertEquals(104, e.m_20189_(), 1e-6);
        e = at(game, player, t, 35); // in-out at half way is half way
        // Scene z 4 of 2 to 6 gives world x 100 - 4 = 96.
        assertEquals(96, e.m_20185_(), 1e-6);
        e = at(game, player, t, 32); // in-out at a fifth: 2 * 0.2^2 = 0.08 of the way
        assertEquals(100 - 2 - 4 * 0.08, e.m_20185_(), 1e-5);
        e = at(game, player, t, 99); // past the last key: held on it
        // The last key (8, 6) gives world (94, 108).
        assertEquals(94, e.m_20185_(), 1e-6);
        assertEquals(108, e.m_20189_(), 1e-6);
        // Stopping removes this player's scene so no puppet stays in the level.
        TimelinePlayer.stop(player);
    }
}
