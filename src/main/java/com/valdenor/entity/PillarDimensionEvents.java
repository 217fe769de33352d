/*
 * Sends sleeping players into a generated pillar grid and brings them back later, keeping one
 * Session per player in ACTIVE between entry and return. rollOnSleep decides entry, and enter
 * saves the player's overworld position, moves them to a fixed spawn, builds the surrounding
 * cells, places a guide chest and spawns watchers. After that, onServerTick drives each session:
 * it grows the grid around the player, reissues the music, and ends the session when the player
 * stands on the exit block or the timer runs out. onLogout and the tick loop's own checks remove a
 * session whose player has left or logged out, discarding its watchers.
 */
package com.valdenor.entity;

import com.valdenor.ValdeNor;
import com.valdenor.advancement.AdvancementGrants;
import com.valdenor.sound.ModSounds;
import com.valdenor.structure.LootChest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundStopSoundPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The Infinite Pillars dimension: an endless grid of identical pillars,
 * patrolled by free-roaming watchers. Two exits: an escape tile inside one
 * hollow pillar, or surviving until the session times out.
 *
 * Entry happens on sleep, either guaranteed (armNextSleep) or by a random roll.
 */
@Mod.EventBusSubscriber(modid = "valdenor")
public final class PillarDimensionEvents {

    /**
     * Key of the "valdenor:pillars" level; both the tick loop and onLogout compare the player's
     * current level against it to tell whether they are still inside.
     */
    public static final ResourceKey<Level> PILLARS_KEY = ResourceKey.m_135785_(
            Registries.f_256858_,
            new ResourceLocation("valdenor", "pillars"));

    /**
     * Grid step in blocks: the pillar of cell (gx, gz) is centred on block (gx*10, gz*10).
     */
    private static final int PILLAR_SPACING = 10;
    private static final int PILLAR_RADIUS = 1;
    /**
     * The floor is laid at y 3, so players stand at y 4, where pillars start and where the spawn,
     * chest and watchers are placed.
     */
    private static final int FLOOR_TOP_Y = 3;
    private static final int STAND_Y = 4;
    private static final int PILLAR_HEIGHT = 24;

    /**
     * Height in blocks of the hollow inside the escape pillar; pillar layers 0 to 2 are open and
     * everything above is solid.
     */
    private static final int ROOM_HEIGHT = 3;

    /** Grid cell of the hollow escape pillar. */
    private static final int ESCAPE_GRID_X = 4;
    /**
     * Cell (4, 2) has its pillar centred on block (40, 20), within the 11x11 cells built at entry.
     */
    private static final int ESCAPE_GRID_Z = 2;

    /** How many rings of cells around the player are built. */
    private static final int BUILD_RADIUS_CELLS = 5;
    // Limits how many new cells are built per tick while the player moves.
    private static final int CELLS_PER_TICK = 4;

    /**
     * Upper bound on watchers per session; a failed spawn is simply not recorded.
     */
    private static final int WATCHER_COUNT = 5;

    /** Watchers spawn this many grid cells away from the origin on each axis. */
    private static final int WATCHER_MIN_CELLS = 2;
    /**
     * With min 2 and max 4, each watcher axis gets a cell offset of ±2, ±3 or ±4.
     */
    private static final int WATCHER_MAX_CELLS = 4;
    /**
     * 20 ticks * 60 * 10 = 12000 ticks, ten minutes at the normal tick rate.
     */
    private static final int TIMEOUT_TICKS = 20 * 60 * 10;

    /**
     * An unarmed sleep on day 2 or later enters with roughly an 8% chance per call.
     */
    private static final float NATURAL_SLEEP_CHANCE = 0.08f;
    private static final int NATURAL_MIN_DAY = 2;

    /** Track length in ticks; the music is reissued on this interval so it keeps playing. */
    private static final int MUSIC_TRACK_TICKS = 3388;

    private static final BlockState FLOOR =
            Blocks.f_152597_.m_49966_();
    private static final BlockState PILLAR =
            Blocks.f_50734_.m_49966_();

    private static final BlockState AIR = Blocks.f_50016_.m_49966_();

    /**
     * Per-player state for one visit, living in ACTIVE from the end of enter until the player
     * returns or leaves.
     */
    private static final class Session {
        /**
         * Overworld position and facing saved before the teleport, restored by returnHome.
         */
        double homeX;
        double homeY;
        double homeZ;
        float homeYaw;
        float homePitch;
        /**
         * Counts down once per server tick; reaching zero sends the player home without the escape
         * advancement.
         */
        int ticksLeft = TIMEOUT_TICKS;
        /**
         * Starts at a full track length because enter already plays the track once.
         */
        int musicTicks = MUSIC_TRACK_TICKS;
        /**
         * Only the watchers that actually spawned; used to discard them when the session ends.
         */
        final List<UUID> watcherIds = new ArrayList<>();
        /**
         * Packed cell keys from pack(); a cell is built at most once per session.
         */
        final Set<Long> builtCells = new HashSet<>();
    }

    /**
     * Player UUID to running session; a plain HashMap changed only from the server tick loop and
     * the logout handler.
     */
    private static final Map<UUID, Session> ACTIVE = new HashMap<>();
    /**
     * One-shot flags: rollOnSleep removes the flag when it is used, and onLogout clears it.
     */
    private static final Set<UUID> ARMED_NEXT_SLEEP = new HashSet<>();

    private PillarDimensionEvents() {}

    /** Guarantees entry on the player's next sleep instead of rolling for it. */
    public static void armNextSleep(ServerPlayer player) {
        ARMED_NEXT_SLEEP.add(player.m_20148_());
    }

    /** Returns true if the player was just pulled into the dimension. */
    public static boolean rollOnSleep(ServerLevel overworld, ServerPlayer player) {
        // Checked before the armed flag is consumed, so a player already inside keeps their flag
        // for a later sleep.
        if (ACTIVE.containsKey(player.m_20148_())) {
            return false;
        }
        boolean armed = ARMED_NEXT_SLEEP.remove(player.m_20148_());
        if (!armed) {
            // Time 0 to 23999 counts as day 1 and 24000 to 47999 as day 2, so with NATURAL_MIN_DAY
            // at 2 the first day never rolls.
            int dayNumber = (int) (overworld.m_46468_() / 24000L) + 1;
            if (dayNumber < NATURAL_MIN_DAY
                    || overworld.m_213780_().m_188501_() >= NATURAL_SLEEP_CHANCE) {
                return false;
            }
        }
        enter(player);
        return true;
    }

    /**
     * Order matters: home is saved before the teleport and the session goes into ACTIVE only at
     * the end, so the tick loop never sees a half-built session.
     */
    private static void enter(ServerPlayer player) {
        ServerLevel dimLevel = player.m_20194_().m_129880_(PILLARS_KEY);
        if (dimLevel == null) {
            // No session is created when the level is missing, so the player simply stays where
            // they are.
            ValdeNor.LOGGER.warn("[Butler's Strike] Pillars dimension failed to load - skipping.");
            return;
        }

        Session s = new Session();
        s.homeX = player.m_20185_();
        s.homeY = player.m_20186_();
        s.homeZ = player.m_20189_();
        s.homeYaw = player.m_146908_();
        s.homePitch = player.m_146909_();

        // Spawn at (5.5, 4, 5.5), on the floor midway between the pillars at x 0 and 10, and
        // likewise on z.
        player.m_264318_(dimLevel, 5.5, STAND_Y, 5.5, Set.of(), 0f, 0f);
        player.m_5661_(
                Component.m_237113_("...this isn't your room.")
                        .m_130944_(ChatFormatting.DARK_RED, ChatFormatting.ITALIC)
                , false);
        // The effect lasts 12200 ticks, 200 past the timeout so it cannot lapse early; it is
        // hidden (ambient, no particles, no icon) and returnHome removes it.
        player.m_7292_(new MobEffectInstance(MobEffects.f_19611_, TIMEOUT_TICKS + 200, 0, false, false, false));
        dimLevel.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                ModSounds.PILLARS_MUSIC.get(), SoundSource.MUSIC, 1.0f, 1.0f);

        // An unlimited budget builds all 121 cells of the 11x11 square around cell (0, 0) up
        // front, including the escape cell.
        buildCellsNear(dimLevel, s, 0, 0, Integer.MAX_VALUE);

        placeGuideChest(dimLevel);

        for (int i = 0; i < WATCHER_COUNT; i++) {
            VillageWatcherEntity watcher = VillageWatcherEntity.spawnFree(dimLevel,
                    scatterPoint(dimLevel), WATCHER_MAX_CELLS);
            if (watcher != null) {
                s.watcherIds.add(watcher.m_20148_());
            }
        }

        ACTIVE.put(player.m_20148_(), s);
    }

    /**
     * Picks a random cell 2 to 4 steps from the origin on each axis with a random sign, then adds
     * 5 to land in the gap between pillars; for example gx = -3 and gz = 2 give block (-25, 4,
     * 25).
     */
    private static BlockPos scatterPoint(ServerLevel dimLevel) {
        int span = WATCHER_MAX_CELLS - WATCHER_MIN_CELLS + 1;
        int gx = (WATCHER_MIN_CELLS + dimLevel.m_213780_().m_188503_(span))
                * (dimLevel.m_213780_().m_188499_() ? 1 : -1);
        int gz = (WATCHER_MIN_CELLS + dimLevel.m_213780_().m_188503_(span))
                * (dimLevel.m_213780_().m_188499_() ? 1 : -1);
        return new BlockPos(gx * PILLAR_SPACING + 5, STAND_Y, gz * PILLAR_SPACING + 5);
    }

    /** Places a chest holding the guide book right next to the spawn point. */
    private static void placeGuideChest(ServerLevel dimLevel) {
        // Block (6, 4, 5) sits beside the spawn block (5, 4, 5), and the chest faces west toward
        // it.
        BlockPos pos = new BlockPos(6, STAND_Y, 5);
        LootChest.place(dimLevel, pos, Direction.WEST, guideBook());
    }

    private static ItemStack guideBook() {
        ItemStack stack = new ItemStack(Items.f_42614_);
        ListTag pages = new ListTag();
        pages.add(StringTag.m_129297_("If you're reading this you fell asleep somewhere you shouldn't have, same as me. Breathe. This place has a way out - two, actually - and I found both of them, so it can be done."));
        pages.add(StringTag.m_129297_("The pillars go on forever in every direction and they all look the same, except one. Somewhere out there is a hollow one with a door in its side. Inside is a single black tile the fire itself couldn't scratch. Stand on it and you're back in your bed like none of this happened.\n\nDon't find it in time and you get sent back anyway after a while. So the worst this place does is waste your night. It's not the pillars you need to worry about."));
        pages.add(StringTag.m_129297_("It's not empty out here. Something patrols the rows between the pillars, same as the thing that used to circle the village before the village stopped having people in it. If it gets a clear look at you it'll count down out loud, then scream, then come at a dead run. Break its line of sight and keep it broken and it gives up on you eventually."));
        pages.add(StringTag.m_129297_("None of this - this place, that thing, any of it - started on its own. There is a ritual site. It doesn't show itself until you've survived long enough for it to bother, and once it rises it stays risen.\n\nThree offerings, in this order, all at the same altar:"));
        pages.add(StringTag.m_129297_("1. Splash a potion of WEAKNESS across the altar. The braziers will catch on their own - that's how you know it took.\n\n2. Set a WITHER SKELETON SKULL on the altar itself.\n\n3. Lay down the SILVER CLEAVER. That's the rare one - you'll know it when you find it."));
        pages.add(StringTag.m_129297_("The moment the third offering lands, it comes for you, and this time you're not defenseless - the altar gives up a gun that actually hurts it. Empty its health and it's done. Properly done, not 'gone for now.'\n\nI wish someone had left me this page before I had to learn all of it the hard way. Good luck. Find the door."));
        // Each page is a plain string tag under the stack's "pages" list.
        stack.m_41784_().m_128365_("pages", pages);
        stack.m_41714_(Component.m_237113_("Waterlogged Notes")
                .m_130944_(ChatFormatting.DARK_RED, ChatFormatting.ITALIC));
        return stack;
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Work runs only in the END phase, so it runs once per tick and not once per phase.
        if (event.phase != TickEvent.Phase.END || ACTIVE.isEmpty()) {
            return;
        }
        // An explicit iterator lets finished sessions be removed during the loop without a
        // concurrent-modification failure.
        Iterator<Map.Entry<UUID, Session>> it = ACTIVE.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Session> entry = it.next();
            ServerPlayer player = event.getServer().m_6846_().m_11259_(entry.getKey());
            Session s = entry.getValue();

            // The player is no longer online; their watchers are discarded and the session dropped
            // without teleporting anyone.
            if (player == null) {
                discardWatchers(event.getServer().m_129880_(PILLARS_KEY), s);
                it.remove();
                continue;
            }
            // The player reached another level by some other route, so the session ends silently
            // with the music stopped.
            if (!(player.m_9236_() instanceof ServerLevel level)
                    || !level.m_46472_().equals(PILLARS_KEY)) {
                stopMusic(player);
                discardWatchers(event.getServer().m_129880_(PILLARS_KEY), s);
                it.remove();
                continue;
            }

            // The player's block position is turned into a grid cell, and at most 4 new cells are
            // built per tick as they walk into unbuilt ground.
            buildCellsNear(level, s, gridOf(player.m_146903_()), gridOf(player.m_146907_()), CELLS_PER_TICK);

            // Re-issue the track periodically so the music keeps looping.
            if (--s.musicTicks <= 0) {
                s.musicTicks = MUSIC_TRACK_TICKS;
                level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                        ModSounds.PILLARS_MUSIC.get(), SoundSource.MUSIC, 1.0f, 1.0f);
            }

            // The exit check comes before the timer decrement, so reaching the exit block on the
            // final tick still counts as an escape.
            if (level.m_8055_(player.m_20183_().m_7495_()).m_60713_(Blocks.f_50752_)) {
                returnHome(player, s, true);
                it.remove();
                continue;
            }
            if (--s.ticksLeft <= 0) {
                returnHome(player, s, false);
                it.remove();
            }
        }
    }

    /**
     * The music is stopped before the teleport, and the effect and watchers are removed
     * afterwards; the caller removes the session from ACTIVE.
     */
    private static void returnHome(ServerPlayer player, Session s, boolean escaped) {
        ServerLevel overworld = player.m_20194_().m_129783_();
        stopMusic(player);
        player.m_264318_(overworld, s.homeX, s.homeY, s.homeZ, Set.of(), s.homeYaw, s.homePitch);
        player.m_21195_(MobEffects.f_19611_);
        discardWatchers(player.m_20194_().m_129880_(PILLARS_KEY), s);
        if (escaped) {
            AdvancementGrants.grant(player, "pillars_escaped");
            player.m_5661_(
                    Component.m_237113_("...you found the way out.")
                            .m_130944_(ChatFormatting.GRAY, ChatFormatting.ITALIC)
                    , false);
        } else {
            player.m_5661_(
                    Component.m_237113_("...it ran out of time for you.")
                            .m_130944_(ChatFormatting.GRAY, ChatFormatting.ITALIC)
                    , false);
        }
    }

    /** Silences the looping pillars track (and nothing else) client-side. */
    private static void stopMusic(ServerPlayer player) {
        // The stop packet names this track's sound and the MUSIC source, so other sounds keep
        // playing.
        player.f_8906_.m_9829_(new ClientboundStopSoundPacket(
                ModSounds.PILLARS_MUSIC.get().m_11660_(), SoundSource.MUSIC));
    }

    private static void discardWatchers(ServerLevel dimLevel, Session s) {
        // Does nothing if the pillars level is not loaded, and only watchers still found by UUID
        // in that level are discarded.
        if (dimLevel == null) {
            return;
        }
        for (UUID id : s.watcherIds) {
            Entity e = dimLevel.m_8791_(id);
            if (e != null) {
                e.m_146870_();
            }
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID id = event.getEntity().m_20148_();
        ARMED_NEXT_SLEEP.remove(id);
        // The session leaves ACTIVE first, so the tick loop will not handle this player again.
        Session s = ACTIVE.remove(id);
        if (s != null && event.getEntity() instanceof ServerPlayer player) {
            // A player still inside is sent back to the saved home position before being saved.
            if (player.m_9236_().m_46472_().equals(PILLARS_KEY)) {
                returnHome(player, s, false);
            } else {
                discardWatchers(player.m_20194_().m_129880_(PILLARS_KEY), s);
            }
        }
    }

    /**
     * Builds up to {@code budget} not-yet-built cells, ring by ring outward
     * from the given grid cell.
     */
    private static void buildCellsNear(ServerLevel level, Session s,
            int centerGridX, int centerGridZ, int budget) {
        int built = 0;
        // Ring r holds the 8r cells on the square's border; the skip below keeps interior cells
        // from being revisited. Rings 0 to 5 give 11x11 = 121 cells.
        for (int ring = 0; ring <= BUILD_RADIUS_CELLS && built < budget; ring++) {
            for (int gx = centerGridX - ring; gx <= centerGridX + ring && built < budget; gx++) {
                for (int gz = centerGridZ - ring; gz <= centerGridZ + ring && built < budget; gz++) {
                    if (ring > 0 && Math.abs(gx - centerGridX) != ring
                            && Math.abs(gz - centerGridZ) != ring) {
                        continue;
                    }
                    // Already built cells are skipped without using the budget, so the budget
                    // limits only new construction.
                    if (s.builtCells.add(pack(gx, gz))) {
                        buildCell(level, gx, gz);
                        built++;
                    }
                }
            }
        }
    }

    /**
     * A cell: floor across the cell footprint and a 3x3 pillar at its center.
     * The escape cell gets a hollow pillar with a door and an exit tile under
     * the hollow.
     */
    private static void buildCell(ServerLevel level, int gridX, int gridZ) {
        int centerX = gridX * PILLAR_SPACING;
        int centerZ = gridZ * PILLAR_SPACING;
        boolean escape = gridX == ESCAPE_GRID_X && gridZ == ESCAPE_GRID_Z;

        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // Lays a 10x10 floor covering blocks center-5 to center+4 on each axis, the same span
        // gridOf assigns to this cell; flag 2 sends the change to clients without neighbour
        // updates.
        for (int dx = -BUILD_RADIUS_CELLS; dx < BUILD_RADIUS_CELLS; dx++) {
            for (int dz = -BUILD_RADIUS_CELLS; dz < BUILD_RADIUS_CELLS; dz++) {
                cursor.m_122178_(centerX + dx, FLOOR_TOP_Y, centerZ + dz);
                // Only air is replaced, so blocks already placed there, such as a nearby chest,
                // are left intact.
                if (level.m_8055_(cursor).m_60795_()) {
                    level.m_7731_(cursor, FLOOR, 2);
                }
            }
        }

        // The 3x3 pillar spans y 4 to 27.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                for (int i = 0; i < PILLAR_HEIGHT; i++) {
                    cursor.m_122178_(centerX + dx, STAND_Y + i, centerZ + dz);
                    level.m_7731_(cursor, escape
                            ? escapeState(dx, dz, i) : PILLAR, 2);
                }
            }
        }
        if (escape) {
            // The exit block replaces the floor block under the hollow centre, which is the block
            // the tick loop checks beneath the player.
            BlockPos exitBlock = new BlockPos(centerX, FLOOR_TOP_Y, centerZ);
            level.m_7731_(exitBlock, Blocks.f_50752_.m_49966_(), 2);
        }
    }

    /**
     * The escape pillar: a hollow center up to ROOM_HEIGHT and a two-block
     * door in its south face; everything else stays solid pillar.
     */
    private static BlockState escapeState(int dx, int dz, int level) {
        // Here level means the height index within the pillar, not a world; layers 0 to 2 are at y
        // 4 to 6.
        if (level >= ROOM_HEIGHT) {
            return PILLAR;
        }
        if (dx == 0 && dz == 0) {
            return AIR;
        }
        // The door takes layers 0 and 1 of the column just south of centre (dz = 1, toward +z);
        // the layer-2 block above it stays solid pillar.
        if (dx == 0 && dz == 1 && level < 2) {
            BlockState door = Blocks.f_50154_.m_49966_()
                    .m_61124_(BlockStateProperties.f_61374_, Direction.SOUTH)
                    .m_61124_(BlockStateProperties.f_61401_,
                            level == 0 ? DoubleBlockHalf.LOWER : DoubleBlockHalf.UPPER);
            return door;
        }
        return PILLAR;
    }

    private static int gridOf(int blockCoord) {
        // Shifting by half the spacing centres each cell on its pillar: x 14 gives floorDiv(19,
        // 10) = 1, x 4 gives 0, and x -6 gives floorDiv(-1, 10) = -1.
        return Math.floorDiv(blockCoord + PILLAR_SPACING / 2, PILLAR_SPACING);
    }

    private static long pack(int gridX, int gridZ) {
        // The mask keeps a negative gz from sign-extending into the high half; for example (1, -1)
        // packs to 0x00000001FFFFFFFF.
        return ((long) gridX << 32) ^ (gridZ & 0xFFFFFFFFL);
    }
}
