/*
 * Checks where the mod's spawn helpers place entities relative to one player standing on
 * TestGame's flat ground. For each placement it checks the distance band, whether the entity is
 * ahead of or behind the player, which way it faces, and whether it stands on solid ground. The
 * helper measures work on x and z only, using cosines of unit vectors, so 1 means dead ahead and
 * -1 means straight behind.
 */
package com.valdenor.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdenor.TestGame;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class SpawnPlacementTest {
    final TestGame game = new TestGame();
    // Facing +Z on the flat ground (grass top at y 63).
    final ServerPlayer player = game.player(0.5, 0.5, 0f);

    private double distance(Entity e) {
        // Horizontal distance only, with height ignored; for example, an offset of dx 12 and dz 16
        // gives 20.
        return Math.hypot(e.m_20185_() - player.m_20185_(), e.m_20189_() - player.m_20189_());
    }

    /** Cosine between the player's look and the direction to e (1 = dead ahead, -1 = straight behind). */
    private double seen(Entity e) {
        // The y offset is zeroed before normalizing, so a height difference does not tilt the
        // cosine.
        Vec3 to = new Vec3(e.m_20185_() - player.m_20185_(), 0, e.m_20189_() - player.m_20189_()).m_82541_();
        return player.m_20154_().m_82526_(to);
    }

    /** Cosine between e's facing and the direction to the player. */
    private double facing(Entity e) {
        Vec3 to = new Vec3(player.m_20185_() - e.m_20185_(), 0, player.m_20189_() - e.m_20189_()).m_82541_();
        return e.m_20154_().m_82526_(to);
    }

    /** Stands on the ground: feet at y 64, in air, on a solid block. */
    private void onGround(Entity e) {
        // Feet sit exactly one block above the grass top at 63.
        assertEquals(64.0, e.m_20186_(), 1e-6);
        BlockPos feet = e.m_20183_();
        // The feet block must be air and the block below must not be air.
        assertTrue(game.level.m_8055_(feet).m_60795_() && !game.level.m_8055_(feet.m_7495_()).m_60795_());
    }

    @Test
    void verityComesBehindOutOfSightOrAheadForAWatch() {
        VerityEntity v = VerityEntity.spawnInFront(game.level, player, 20);
        // A cosine below -0.35 puts the Verity more than about 110 degrees away from where the
        // player looks.
        assertTrue(seen(v) < -0.35, "behind the player");
        assertTrue(distance(v) >= 11 && distance(v) <= 20.5);
        assertTrue(facing(v) > 0.99);
        onGround(v);
        // One Verity per player until it is gone.
        assertNull(VerityEntity.spawnInFront(game.level, player, 20));
        // Removing the Verity frees the one-per-player slot, so the glimpse below can spawn.
        v.m_146870_();
        v = VerityEntity.spawnGlimpse(game.level, player, 16);
        assertEquals(VerityEntity.State.GLIMPSE, v.getState());
        assertTrue(seen(v) < -0.35 && distance(v) >= 11 && distance(v) <= 16.5);
        onGround(v);
        v.m_146870_();
        v = VerityEntity.spawnWatch(game.level, player, 16, 6, 200);
        // A watch comes in front of the player instead: the cosine is above 0.35, and the Verity
        // still faces the player.
        assertTrue(seen(v) > 0.35 && distance(v) >= 11 && facing(v) > 0.99);
        onGround(v);
    }

    @Test
    void ringSpawnsStayInTheirDistanceBandOnTheGroundFacingThePlayer() {
        for (int i = 0; i < 20; i++) {
            AnguishEntity a = AnguishEntity.spawn(game.level, player);
            assertTrue(distance(a) >= 15 && distance(a) <= 25);
            assertEquals(64.0, a.m_20186_(), 1e-6);
            assertTrue(facing(a) > 0.99);
            // Each entity is removed at the end of its round, so the next round starts without it
            // in the level.
            a.m_146870_();

            StalkerEntity s = StalkerEntity.spawnInRing(game.level, player);
            assertTrue(distance(s) >= 25 && distance(s) <= 40);
            assertEquals(64.0, s.m_20186_(), 1e-6);
            assertTrue(facing(s) > 0.99);
            s.m_146870_();

            WeeperEntity w = WeeperEntity.spawnHunt(game.level, player);
            assertTrue(distance(w) >= 27.2 && distance(w) <= 44.8);
            onGround(w);
            assertTrue(facing(w) < -0.99, "kneels with its back to the player");
            w.m_146870_();
        }
    }

    @Test
    void weeperNeedsOpenSkyAndStalkerGlimpseStandsJustBehind() {
        // Under a wide roof no Weeper spot is open to the sky.
        for (int x = -50; x <= 50; x++) {
            for (int z = -50; z <= 50; z++) {
                game.level.m_46597_(new BlockPos(x, 80, z), Blocks.f_50069_.m_49966_());
            }
        }
        assertNull(WeeperEntity.spawnHunt(game.level, player));

        // spawnGlimpse returns only a boolean, so the Stalker is found by searching the player's
        // bounding box grown by 10.
        assertTrue(StalkerEntity.spawnGlimpse(game.level, player));
        Entity s = game.level.m_45976_(StalkerEntity.class, player.m_20191_().m_82400_(10)).get(0);
        // The glimpse stands exactly 4.5 blocks away and directly behind, with a cosine below
        // -0.99.
        assertEquals(4.5, distance(s), 1e-6);
        assertTrue(seen(s) < -0.99);
        onGround(s);
    }
}
