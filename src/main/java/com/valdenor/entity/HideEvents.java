package com.valdenor.entity;

import com.valdenor.advancement.AdvancementGrants;
import com.valdenor.config.ModSettings;
import com.valdenor.sound.ModSounds;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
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
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "valdenor")
public final class HideEvents {

    /** 5s countdown before the hunt begins. */
    private static final int COUNTDOWN_TICKS = 100;

    /** Horizontal reach of the entry-door scan and the indoor flood fill. */
    private static final int SEARCH_RADIUS = 20;
    /** Hard cap on blocks flood-filled for the indoor area. */
    private static final int MAX_SCAN_NODES = 6000;
    /** Upper bound on waypoint count. */
    private static final int MAX_WAYPOINTS = 40;
    /** Waypoint grid cell size in XZ. */
    private static final int CELL_XZ = 4;
    private static final int CELL_Y = 2;
    private static final int EXIT_WARN_COOLDOWN = 60;

    private static final class State {
        int ticks = COUNTDOWN_TICKS;
        /** Active stalker for this hide — null during the initial HIDE countdown. */
        UUID stalkerId;
        BlockPos lastInsidePos;
        int breakWarnCooldown;
    }

    /** Keyed by player UUID. */
    private static final Map<UUID, State> ACTIVE = new HashMap<>();

    private HideEvents() {}

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Work runs only in the END phase, so once per server tick, and the empty check skips the
        // player lookups when no one is hiding.
        if (event.phase != TickEvent.Phase.END || ACTIVE.isEmpty()) return;
        // An explicit iterator lets finished or stale sessions be removed inside the loop without
        // a ConcurrentModificationException.
        Iterator<Map.Entry<UUID, State>> it = ACTIVE.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, State> e = it.next();
            ServerPlayer player = event.getServer().m_6846_().m_11259_(e.getKey());
            // The session is dropped silently when the player is gone, dead or not in a
            // ServerLevel; no message or advancement is given then.
            if (player == null || !player.m_6084_() || !(player.m_9236_() instanceof ServerLevel level)) {
                it.remove();
                continue;
            }
            if (tick(level, player, e.getValue())) it.remove();
        }
    }

    @SubscribeEvent
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        if (!(event.getPlayer() instanceof ServerPlayer sp)) return;
        State s = ACTIVE.get(sp.m_20148_());
        if (s == null) return;
        // The cooldown only limits how often the chat message is sent. The break is cancelled
        // every time.
        if (s.breakWarnCooldown <= 0) {
            s.breakWarnCooldown = EXIT_WARN_COOLDOWN;
            sp.m_213846_(Component.m_237113_("Not until it's done with the house...")
                .m_130944_(ChatFormatting.GRAY, ChatFormatting.ITALIC));
        }
        event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        ItemStack held = sp.m_21120_(event.getHand());
        // Only block-placing items are blocked, so doors and other interactions still work with an
        // empty or non-block hand.
        if (!(held.m_41720_() instanceof BlockItem)) return;
        State s = ACTIVE.get(sp.m_20148_());
        if (s == null) return;
        if (s.breakWarnCooldown <= 0) {
            s.breakWarnCooldown = EXIT_WARN_COOLDOWN;
            sp.m_213846_(Component.m_237113_("Not until it's done with the house...")
                .m_130944_(ChatFormatting.GRAY, ChatFormatting.ITALIC));
        }
        event.setCanceled(true);
    }

    /** Starts the HIDE countdown for a player standing under a roof. */
    public static boolean start(ServerPlayer player) {
        // Only one session per player is allowed.
        if (ACTIVE.containsKey(player.m_20148_())) return false;
        if (!StalkerEntity.canSpawnSingleton(player.m_20148_())) return false;
        if (!(player.m_9236_() instanceof ServerLevel level)) return false;
        // The HIDE countdown is refused when the player stands under open sky.
        if (level.m_45527_(player.m_20183_())) return false;

        State s = new State();
        // An immutable copy is kept because this position is held across ticks.
        s.lastInsidePos = player.m_20183_().m_7949_();
        ACTIVE.put(player.m_20148_(), s);

        // Countdown cue and messages. No Stalker is spawned yet; that happens in
        // beginSearch once the timer runs out.
        level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
            ModSounds.HIDE_COUNTDOWN.get(), SoundSource.HOSTILE, 1.0f, 1.0f);
        player.m_5661_(Component.m_237113_("HIDE")
            .m_130944_(ChatFormatting.DARK_RED, ChatFormatting.BOLD), true);
        player.m_213846_(Component.m_237113_("Don't let it get a good look at you...")
            .m_130944_(ChatFormatting.DARK_RED, ChatFormatting.ITALIC));
        player.m_213846_(Component.m_237113_("CROUCH to move. Walking is loud. Running is fatal.")
            .m_130944_(ChatFormatting.GRAY, ChatFormatting.ITALIC));
        return true;
    }

    /** Skips the countdown and starts the search immediately. */
    public static boolean startSearchDirectly(ServerPlayer player) {
        if (ACTIVE.containsKey(player.m_20148_())) return false;
        if (!(player.m_9236_() instanceof ServerLevel level)) return false;
        if (level.m_45527_(player.m_20183_())) return false;

        // The Stalker is spawned before any state is stored, so a failed spawn leaves no session
        // behind.
        UUID stalkerId = beginSearch(level, player);
        if (stalkerId == null) return false;

        State s = new State();
        s.ticks = 0;
        s.stalkerId = stalkerId;
        s.lastInsidePos = player.m_20183_().m_7949_();
        ACTIVE.put(player.m_20148_(), s);
        return true;
    }

    /**
     * Scans the house, picks an entry door, spawns the stalker and starts the hunt.
     * Returns null when no route could be built or no stalker was spawned.
     */
    private static UUID beginSearch(ServerLevel level, ServerPlayer player) {
        Set<BlockPos> area = scanIndoorArea(level, player);
        DoorSpot door = findEntryDoor(level, player, area);
        // The route starts at the house side of the entry door, or else at the standable
        // spot farthest from the player.
        BlockPos startFrom = door != null
            ? door.inside()
            : farthestStandable(level, area, player.m_20183_());
        List<BlockPos> route = buildRoute(level, area, startFrom);
        // The route is empty when the area has no standable cell, for example when nothing
        // standable lies within 2 blocks of the player.
        if (route.isEmpty()) return null;
        // The door's inside cell is put first, so the hunt starts at the door. It may share a grid
        // cell with the first waypoint, and the route can hold MAX_WAYPOINTS + 1 entries.
        if (door != null) route.add(0, door.inside());

        StalkerEntity stalker = StalkerEntity.spawnHouseHunt(level, player, route,
            door == null ? null : door.doorPos(),
            door == null ? null : door.outside(),
            huntMaxTicks());
        return stalker == null ? null : stalker.m_20148_();
    }

    /** Returns true when this player's hide session is over and state can be discarded. */
    private static boolean tick(ServerLevel level, ServerPlayer player, State s) {
        if (s.breakWarnCooldown > 0) s.breakWarnCooldown--;

        // Players who step out under the sky are put back at their last indoor spot.
        if (!level.m_45527_(player.m_20183_())) {
            // The last covered position is refreshed every tick while the player stays indoors.
            s.lastInsidePos = player.m_20183_().m_7949_();
        } else if (s.lastInsidePos != null) {
            // The player is teleported to the block centre (+0.5 on X and Z), and rotation is
            // kept.
            player.f_8906_.m_9774_(s.lastInsidePos.m_123341_() + 0.5, s.lastInsidePos.m_123342_(),
                s.lastInsidePos.m_123343_() + 0.5, player.m_146908_(), player.m_146909_());
            if (s.breakWarnCooldown <= 0) {
                s.breakWarnCooldown = EXIT_WARN_COOLDOWN;
                player.m_213846_(
                    Component.m_237113_("You're not leaving until it's done...")
                        .m_130944_(ChatFormatting.GRAY, ChatFormatting.ITALIC));
            }
        }

        if (s.stalkerId == null) {
            // Initial countdown — no Stalker on the map yet.
            s.ticks--;
            // The +1 keeps the display from showing 0 while time remains. For example, ticks 99 to
            // 80 show 5, and 19 to 0 show 1.
            int secs = (s.ticks / 20) + 1;
            player.m_5661_(Component.m_237113_("HIDE   " + secs)
                .m_130944_(ChatFormatting.DARK_RED, ChatFormatting.BOLD), true);
            // ticks starts at 100 and drops by one per tick, so the search begins on the 100th
            // tick, 5 seconds at 20 ticks per second.
            if (s.ticks <= 0) {
                UUID stalkerId = beginSearch(level, player);
                if (stalkerId == null) {
                    player.m_5661_(Component.m_237113_("...nothing came")
                        .m_130944_(ChatFormatting.GRAY, ChatFormatting.ITALIC), true);
                    // Returning true ends the session, so the player is no longer held indoors and
                    // may break or place blocks again.
                    return true;
                }
                s.stalkerId = stalkerId;
            }
            return false;
        }

        // Search phase: ends once the Stalker is gone.
        if (level.m_8791_(s.stalkerId) instanceof StalkerEntity st && st.m_6084_()) return false;

        // The message and advancement go only to a player still alive when the Stalker disappears.
        if (player.m_6084_()) {
            player.m_5661_(Component.m_237113_("...it's gone")
                .m_130944_(ChatFormatting.GRAY, ChatFormatting.ITALIC), true);
            AdvancementGrants.grant(player, "not_today");
        }
        return true;
    }

    /**
     * Converts seconds to ticks at 20 ticks per second, for example 120 s → 2400 ticks.
     */
    private static int huntMaxTicks() {
        // Configured search limit, in ticks.
        return ModSettings.HIDE_SEARCH_MAX_SECONDS.get() * 20;
    }

    // ---- indoor scan ----

    /** An entry door with its indoor neighbour cell and a standing spot outside. */
    private record DoorSpot(BlockPos doorPos, BlockPos inside, BlockPos outside) {}

    /**
     * The nearest lower door half with exactly one side touching the indoor area and a
     * standing spot on the other side. Returns null when no door in range qualifies.
     */
    private static DoorSpot findEntryDoor(ServerLevel level, ServerPlayer player, Set<BlockPos> area) {
        BlockPos center = player.m_20183_();
        DoorSpot best = null;
        double bestDist = Double.MAX_VALUE;
        for (BlockPos pos : BlockPos.m_121940_(
            center.m_7918_(-SEARCH_RADIUS, -8, -SEARCH_RADIUS),
            center.m_7918_(SEARCH_RADIUS, 10, SEARCH_RADIUS))) {
            BlockState state = level.m_8055_(pos);
            if (!(state.m_60734_() instanceof DoorBlock)) continue;
            if (state.m_61143_(BlockStateProperties.f_61401_) != DoubleBlockHalf.LOWER) continue;
            Direction facing = state.m_61143_(BlockStateProperties.f_61374_);
            BlockPos front = pos.m_121945_(facing);
            BlockPos back = pos.m_121945_(facing.m_122424_());
            boolean frontIn = area.contains(front);
            boolean backIn = area.contains(back);
            // A door counts only when exactly one of its two sides lies in the scanned indoor
            // area.
            if (frontIn == backIn) continue; // both sides indoors or both outdoors

            BlockPos inside = frontIn ? front : back;
            BlockPos outside = standingSpot(level, frontIn ? back : front);
            if (outside == null) continue; // no standing spot outside

            // Squared distance is used, which is enough for choosing the nearest door.
            double dist = pos.m_123331_(center);
            if (dist < bestDist) {
                bestDist = dist;
                // Copies are made because positions from the box iteration are a reused mutable
                // object.
                best = new DoorSpot(pos.m_7949_(), inside.m_7949_(), outside);
            }
        }
        return best;
    }

    /** An empty two-block column with a solid floor at this spot or up to two blocks below. */
    private static BlockPos standingSpot(ServerLevel level, BlockPos pos) {
        // dy runs 0, -1, -2, so the highest valid spot wins.
        for (int dy = 0; dy >= -2; dy--) {
            BlockPos p = pos.m_7918_(0, dy, 0);
            if (level.m_8055_(p).m_60812_(level, p).m_83281_()
                && level.m_8055_(p.m_7494_()).m_60812_(level, p.m_7494_()).m_83281_()
                && !level.m_8055_(p.m_7495_()).m_60812_(level, p.m_7495_()).m_83281_()) {
                return p.m_7949_();
            }
        }
        return null;
    }

    private static boolean isStandable(ServerLevel level, BlockPos pos) {
        // Covered cells only, so the flood fill never leaks outdoors.
        if (level.m_45527_(pos)) return false;
        if (!level.m_8055_(pos).m_60812_(level, pos).m_83281_()) return false;
        if (!level.m_8055_(pos.m_7494_()).m_60812_(level, pos.m_7494_()).m_83281_()) return false;
        if (level.m_8055_(pos.m_7495_()).m_60812_(level, pos.m_7495_()).m_83281_()) return false;
        return true;
    }

    private static boolean isClimbable(ServerLevel level, BlockPos pos) {
        return level.m_8055_(pos).m_204336_(BlockTags.f_13082_);
    }

    private static boolean isTrapdoor(ServerLevel level, BlockPos pos) {
        return level.m_8055_(pos).m_60734_() instanceof TrapDoorBlock;
    }

    /** A cell the Stalker can move through: indoors, and either standable, climbable or a trapdoor. */
    private static boolean isTraversable(ServerLevel level, BlockPos pos) {
        if (level.m_45527_(pos)) return false;
        if (isStandable(level, pos)) return true;
        return isClimbable(level, pos) || isTrapdoor(level, pos);
    }

    /**
     * Flood-fills the covered, traversable cells around the player, within SEARCH_RADIUS
     * horizontally and 12 blocks vertically.
     */
    private static Set<BlockPos> scanIndoorArea(ServerLevel level, ServerPlayer player) {
        BlockPos origin = player.m_20183_();
        BlockPos start = isStandable(level, origin) ? origin : findNearbyStandable(level, origin);
        Set<BlockPos> visited = new HashSet<>();
        if (start == null) return visited;

        Deque<BlockPos> frontier = new ArrayDeque<>();
        visited.add(start);
        frontier.add(start);
        final int[][] steps = {{1,0},{-1,0},{0,1},{0,-1}};
        // The cap is checked once per expanded node. Each expansion may add up to 14 cells, so
        // visited can slightly exceed MAX_SCAN_NODES.
        while (!frontier.isEmpty() && visited.size() < MAX_SCAN_NODES) {
            BlockPos cur = frontier.poll();
            for (int[] s : steps) {
                // dy -1..1 lets the fill follow one-block steps and stairs.
                for (int dy = -1; dy <= 1; dy++) consider(level, origin, visited, frontier, cur.m_7918_(s[0], dy, s[1]));
            }
            // Ladders and trapdoors also connect straight up and down.
            if (isClimbable(level, cur) || isClimbable(level, cur.m_7494_()) || isClimbable(level, cur.m_7495_())
                || isTrapdoor(level, cur.m_7494_()) || isTrapdoor(level, cur.m_7495_())) {
                consider(level, origin, visited, frontier, cur.m_7494_());
                consider(level, origin, visited, frontier, cur.m_7495_());
            }
        }
        return visited;
    }

    private static void consider(ServerLevel level, BlockPos origin, Set<BlockPos> visited,
                                 Deque<BlockPos> frontier, BlockPos next) {
        if (visited.contains(next)) return;
        if (Math.abs(next.m_123341_() - origin.m_123341_()) > SEARCH_RADIUS) return;
        if (Math.abs(next.m_123343_() - origin.m_123343_()) > SEARCH_RADIUS) return;
        // Vertical reach is limited to 12 blocks up or down from the player.
        if (next.m_123342_() - origin.m_123342_() > 12 || next.m_123342_() - origin.m_123342_() < -12) return;
        if (!isTraversable(level, next)) return;
        BlockPos immutable = next.m_7949_();
        visited.add(immutable);
        frontier.add(immutable);
    }

    private static BlockPos findNearbyStandable(ServerLevel level, BlockPos base) {
        for (BlockPos pos : BlockPos.m_121940_(base.m_7918_(-2, -2, -2), base.m_7918_(2, 2, 2))) {
            if (isStandable(level, pos)) return pos.m_7949_();
        }
        return null;
    }

    /** The standable cell farthest from {@code from}; the route start when no entry door was found. */
    private static BlockPos farthestStandable(ServerLevel level, Set<BlockPos> area, BlockPos from) {
        // If the area has no standable cell, the player's own position is returned.
        BlockPos best = from;
        double bestDist = -1.0;
        for (BlockPos pos : area) {
            if (!isStandable(level, pos)) continue;
            double d = pos.m_123331_(from);
            if (d > bestDist) {
                bestDist = d;
                best = pos.m_7949_();
            }
        }
        return best;
    }

    /**
     * Reduce the area to one waypoint per grid cell, ordered by nearest-neighbor starting
     * from {@code startFrom}.
     */
    private static List<BlockPos> buildRoute(ServerLevel level, Set<BlockPos> area, BlockPos startFrom) {
        // Cell occupants, keyed by grid index.
        Map<String, BlockPos> cellRep = new HashMap<>();
        for (BlockPos pos : area) {
            if (!isStandable(level, pos)) continue;
            // floorDiv keeps negative coordinates in their own cells. For example, (-1, 64, 5)
            // gives "-1,32,1", whereas plain division would merge x = -1 into cell 0.
            String key = Math.floorDiv(pos.m_123341_(), CELL_XZ) + ","
                + Math.floorDiv(pos.m_123342_(), CELL_Y) + ","
                + Math.floorDiv(pos.m_123343_(), CELL_XZ);
            // The first position met in HashSet iteration order becomes the cell's waypoint, so
            // the chosen block within a cell is not fixed by its coordinates.
            cellRep.putIfAbsent(key, pos.m_7949_());
        }
        List<BlockPos> remaining = new ArrayList<>(cellRep.values());
        if (remaining.isEmpty()) return new ArrayList<>();

        // Nearest-neighbor path, starting from startFrom.
        List<BlockPos> route = new ArrayList<>();
        BlockPos from = startFrom;
        // Greedy ordering costs O(cells × waypoints) distance checks, bounded by MAX_WAYPOINTS.
        while (!remaining.isEmpty() && route.size() < MAX_WAYPOINTS) {
            BlockPos nearest = null;
            double best = Double.MAX_VALUE;
            for (BlockPos r : remaining) {
                double d = r.m_123331_(from);
                if (d < best) { best = d; nearest = r; }
            }
            route.add(nearest);
            remaining.remove(nearest);
            from = nearest;
        }
        return route;
    }
}
