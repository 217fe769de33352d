package com.valdenor.entity;

import com.valdenor.eventmaker.PuppetControl;
import com.valdenor.sound.ModSounds;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.pathfinder.BlockPathTypes;

/**
 * The House Walker entity. Each one is BOUND to a specific player for its
 * entire life, and only one House Walker exists per player.
 * <p>
 * Three-phase AI per entity:
 * <ol>
 *   <li><b>LOOPING</b> — walks a rectangular circuit around the player's
 *       house, found by a wall-scan in 4 directions, ending just outside
 *       the nearest door.</li>
 *   <li><b>ENTERING</b> — walks through the doorway to the inside.</li>
 *   <li><b>INSIDE</b> — stands still for a while, then despawns.</li>
 * </ol>
 */
public class HouseWalkerEntity extends Monster {

    // bound-player claim; one walker per player, single world entity
    private static final PlayerSingleton<HouseWalkerEntity> SINGLETON = new PlayerSingleton<>();

    private UUID claimedForPlayer;

    public static final float HEIGHT = 5.5f;
    private static final float IMAGE_ASPECT = 0.8435374f;

    // ---- behavior constants ----
    private static final int DOOR_SEARCH_RADIUS = 16;

    // wall-scan in each of the four directions, stops at the first position
    // open to the sky or this max, whichever comes first
    private static final int WALL_SCAN_MAX = 16;
    private static final int WALL_SCAN_MIN = 4;

    // margin past the scanned extent so the loop runs outside the house
    private static final double LOOP_MARGIN = 3.0;

    private static final double WAYPOINT_REACH_DIST = 1.5;
    private static final int WAYPOINT_TIMEOUT_TICKS = 400;

    // speed modifier passed to path navigation
    private static final double WALK_SPEED = 0.85;

    // how long it stands alone in the house after entering, before despawning
    private static final int SETTLE_TICKS = 100;

    private enum Phase { LOOPING, ENTERING, INSIDE }

    private Phase phase = Phase.LOOPING;

    // looping circuit, built once at spawn
    private List<BlockPos> waypoints;
    private int waypointIndex;
    private int waypointTicks;

    // blocks on the outside and inside of the door, set at spawn
    private BlockPos doorOutside;
    private BlockPos doorInside;

    // player this walker is bound to
    private UUID targetId;

    private int settleTicksLeft;

    public HouseWalkerEntity(EntityType<? extends HouseWalkerEntity> type, Level level) {
        super(type, level);
        // silent entity
        this.m_20225_(true);
        this.m_274367_(1.25f);
        this.m_21441_(BlockPathTypes.WATER, 0.0f);
    }

    @Override
    public boolean m_203441_(FluidState state) {
        return state.m_205070_(FluidTags.f_13131_);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22279_, 0.25)
                .m_22268_(Attributes.f_22277_, 32.0);
    }

    public static boolean canSpawnSingleton(UUID player) {
        return SINGLETON.canSpawnFor(player);
    }

    @Override
    protected void m_8099_() {
        // no target/attack goals; movement is driven from tick()
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        if (this.m_21573_() instanceof GroundPathNavigation nav) {
            // can open wooden doors so it can walk through the doorway
            nav.m_26477_(true);
        }
        // closed wooden doors cost nothing to path through
        this.m_21441_(BlockPathTypes.DOOR_WOOD_CLOSED, 0.0f);
    }

    @Override
    public boolean m_6785_(double distanceToClosestPlayer) { return false; }

    @Override
    protected SoundEvent m_7515_() { return null; }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // invulnerable to pretty much all damage sources
        if (source.m_269533_(DamageTypeTags.f_268738_)) {
            return super.m_6469_(source, amount);
        }
        return false;
    }

    @Override
    public void m_142687_(Entity.RemovalReason reason) {
        // Only on the server and only for removals that discard the entity, so an unloaded chunk
        // keeps the player's claim.
        if (!this.m_9236_().m_5776_() && reason.m_146965_() && claimedForPlayer != null) {
            SINGLETON.release(claimedForPlayer);
        }
        super.m_142687_(reason);
    }

    /**
     * Spawns a House Walker for {@code player}.
     * Returns null if one already exists for this player, no door is found
     * nearby, or no loop could be built.
     */
    public static HouseWalkerEntity spawn(ServerLevel level, ServerPlayer player) {
        if (!canSpawnSingleton(player.m_20148_())) return null;

        BlockPos doorPos = findNearestDoor(level, player);
        if (doorPos == null) return null;

        BlockState doorState = level.m_8055_(doorPos);
        Direction facing = doorState.m_61143_(BlockStateProperties.f_61374_);
        BlockPos sideA = doorPos.m_121945_(facing);
        BlockPos sideB = doorPos.m_121945_(facing.m_122424_());
        BlockPos playerPos = player.m_20183_();

        // The door's two horizontal neighbours are compared by squared distance to the player; the
        // one farther away counts as outside, so a player standing indoors gets the loop ending on
        // the far side of the door.
        BlockPos outside = sideA.m_123331_(playerPos) > sideB.m_123331_(playerPos) ? sideA : sideB;
        BlockPos inside = outside.equals(sideA) ? sideB : sideA;

        List<BlockPos> loop = buildLoop(level, playerPos, outside);
        if (loop.isEmpty()) return null;

        HouseWalkerEntity walker = new HouseWalkerEntity(ModEntityTypes.HOUSE_WALKER.get(), level);
        walker.waypoints = loop;
        walker.doorOutside = outside.m_7949_();
        walker.doorInside = inside.m_7949_();
        walker.targetId = player.m_20148_();

        // start at the first waypoint of the loop
        BlockPos start = loop.get(0);
        walker.m_6034_(start.m_123341_() + 0.5, start.m_123342_(), start.m_123343_() + 0.5);

        // The claim is recorded after the entity is added; removal releases the claim only when
        // claimedForPlayer is set.
        level.m_7967_(walker);
        walker.claimedForPlayer = player.m_20148_();
        SINGLETON.claim(player.m_20148_(), walker);
        return walker;
    }

    /**
     * Scans 4 directions from {@code anchor} to find the house's extent, then
     * builds a rectangular loop of grounded corners {@code LOOP_MARGIN} past it,
     * finishing at the corner nearest the given outside door and then the door.
     */
    private static List<BlockPos> buildLoop(ServerLevel level, BlockPos anchor, BlockPos outsideDoor) {
        int west = wallScan(level, anchor, Direction.WEST);
        int east = wallScan(level, anchor, Direction.EAST);
        int north = wallScan(level, anchor, Direction.NORTH);
        int south = wallScan(level, anchor, Direction.SOUTH);

        // push each side of the loop LOOP_MARGIN blocks past the scanned extent
        int minX = anchor.m_123341_() - west  - (int)LOOP_MARGIN;
        int maxX = anchor.m_123341_() + east  + (int)LOOP_MARGIN;
        int minZ = anchor.m_123343_() - north - (int)LOOP_MARGIN;
        int maxZ = anchor.m_123343_() + south + (int)LOOP_MARGIN;

        List<BlockPos> corners = new ArrayList<>();
        corners.add(groundedCorner(level, minX, minZ));
        corners.add(groundedCorner(level, maxX, minZ));
        corners.add(groundedCorner(level, maxX, maxZ));
        corners.add(groundedCorner(level, minX, maxZ));

        // rotate the corner list so it ends at whichever corner is closest
        // to the outside door, then the door itself, ready for ENTERING.
        int startIdx = 0;
        double best = Double.MAX_VALUE;
        for (int i = 0; i < corners.size(); i++) {
            double d = corners.get(i).m_123331_(outsideDoor);
            if (d < best) { best = d; startIdx = i; }
        }

        List<BlockPos> ordered = new ArrayList<>();
        // Starts one past the nearest corner and wraps with modulo, so the nearest corner is
        // visited last, right before the door. Example: nearest index 2 gives order 3, 0, 1, 2.
        for (int i = 1; i <= corners.size(); i++) {
            ordered.add(corners.get((startIdx + i) % corners.size()));
        }
        ordered.add(outsideDoor.m_7949_());

        return ordered;
    }

    private static int wallScan(ServerLevel level, BlockPos anchor, Direction direction) {
        BlockPos cursor = anchor;
        int distance = 0;
        // Steps outward until a block can see the sky; a cursor already under open sky at the
        // anchor returns 0 before the floor is applied.
        while (distance < WALL_SCAN_MAX && !level.m_45527_(cursor)) {
            cursor = cursor.m_121945_(direction);
            distance++;
        }
        // Floor of WALL_SCAN_MIN keeps the rectangle at least 4 + 3 blocks from the anchor on each
        // side even when the player stands outdoors.
        return Math.max(distance, WALL_SCAN_MIN); // never shrink below a sane floor
    }

    private static BlockPos groundedCorner(ServerLevel level, int x, int z) {
        // Heightmap gives the first free block above the surface at the column, so each corner
        // sits on the ground regardless of the anchor's height.
        int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        return new BlockPos(x, y, z);
    }

    private static BlockPos findNearestDoor(ServerLevel level, ServerPlayer player) {
        BlockPos center = player.m_20183_();
        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;

        // Searches 16 blocks horizontally but only 3 up and down, so doors on other floors more
        // than 3 blocks away are not found.
        for (BlockPos pos : BlockPos.m_121940_(center.m_7918_(-DOOR_SEARCH_RADIUS, -3, -DOOR_SEARCH_RADIUS),
                center.m_7918_(DOOR_SEARCH_RADIUS, 3, DOOR_SEARCH_RADIUS))) {
            BlockState state = level.m_8055_(pos);
            if (state.m_60734_() instanceof DoorBlock
                    && state.m_61143_(BlockStateProperties.f_61401_) == DoubleBlockHalf.LOWER) {
                double dist = pos.m_123331_(center);
                if (dist < bestDist) {
                    bestDist = dist;
                    best = pos.m_7949_();
                }
            }
        }
        return best;
    }

    @Override
    public void m_8119_() {
        // puppet override: manual control takes precedence over all roaming behavior
        if (!this.m_9236_().m_5776_() && PuppetControl.isPuppet(this)) return;
        super.m_8119_();
        if (this.m_9236_() instanceof ServerLevel serverLevel && this.m_6084_()) {
            serverTick(serverLevel);
        }
    }

    private void serverTick(ServerLevel level) {
        // bound to a specific player — if that player is gone/offline/dead, despawn
        ServerPlayer target = targetId == null ? null
                : level.m_7654_().m_6846_().m_11259_(targetId);
        // Checked every tick before any phase logic, so logging out or dying removes the walker at
        // once.
        if (target == null || !target.m_6084_()) {
            this.m_146870_();
            return;
        }

        switch (phase) {
            case LOOPING -> tickLooping(level, target);
            case ENTERING -> tickEntering(level, target);
            case INSIDE -> tickInside(level);
        }
    }

    private void tickLooping(ServerLevel level, ServerPlayer target) {
        BlockPos waypoint = waypoints.get(waypointIndex);
        advanceTowards(waypoint);

        // The last waypoint is always the outside door, because buildLoop appends it after the
        // corners.
        boolean lastWaypoint = waypointIndex == waypoints.size() - 1;
        // Either reaching within 1.5 blocks or spending more than 400 ticks (20 s) on one waypoint
        // advances, so an unreachable corner cannot stall the loop.
        if (this.m_20183_().m_123314_(waypoint, WAYPOINT_REACH_DIST)
                || ++waypointTicks > WAYPOINT_TIMEOUT_TICKS) {
            waypointTicks = 0;
            if (lastWaypoint) {
                // reached the outside of the door, begin entering
                beginEntering(level, target);
            } else {
                waypointIndex++;
            }
        }
    }

    private void beginEntering(ServerLevel level, ServerPlayer target) {
        phase = Phase.ENTERING;
        waypointTicks = 0;
        target.m_5661_(
                Component.m_237113_("IT'S COMING INSIDE").m_130944_(ChatFormatting.DARK_RED, ChatFormatting.BOLD), true
        );
        level.m_5594_(null, doorOutside, ModSounds.KNOCK.get(), SoundSource.HOSTILE, 1.0f, 0.7f);
    }

    private void tickEntering(ServerLevel level, ServerPlayer target) {
        // walk through the doorway to the block on the inside
        advanceTowards(doorInside);
        // The same reach-or-timeout rule applies, so after 400 ticks it counts as inside even if
        // the door could not be passed.
        if (this.m_20183_().m_123314_(doorInside, WAYPOINT_REACH_DIST)
                || ++waypointTicks > WAYPOINT_TIMEOUT_TICKS) {
            phase = Phase.INSIDE;
            settleTicksLeft = SETTLE_TICKS;
            this.m_21573_().m_26573_();
            level.m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(),
                    ModSounds.SEE_YOU_SOON.get(), SoundSource.HOSTILE, 1.0f, 0.9f);
        }
    }

    private void tickInside(ServerLevel level) {
        // just stand there until the settle time runs out
        this.m_21573_().m_26573_();
        if (--settleTicksLeft <= 0) {
            this.m_146870_();
        }
    }

    // re-issues a path to the waypoint whenever navigation is idle
    private void advanceTowards(BlockPos waypoint) {
        // A new path is only requested when navigation is done, so it is not recomputed every
        // tick.
        if (this.m_21573_().m_26571_()) {
            this.m_21573_().m_26519_(waypoint.m_123341_() + 0.5, waypoint.m_123342_(), waypoint.m_123343_() + 0.5, WALK_SPEED);
        }
    }
}
