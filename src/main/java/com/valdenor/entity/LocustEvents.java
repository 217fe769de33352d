/*
 * Runs a per-player scripted scare: start builds a block TV near the target with a screen entity,
 * and each server tick advances that event until it ends. The static ACTIVE map holds one State
 * per player UUID. onServerTick walks that map and first calls tickTelevision, which waits for the
 * player to come close, counts two playback loops with thumps, then blinds the player and calls
 * burstTv to clear the TV and spawn a locust. Once emerged, the tick tracks the locusts and ends
 * the event when they are gone or the timeout runs out, and cancel undoes whatever a replaced
 * event left in the world.
 */
package com.valdenor.entity;

import com.valdenor.sound.ModSounds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * イナゴ襲来イベント。プレイヤーの近くにTVを組み、近づくと再生が始まり、
 * 2周すると画面が暗転、TVが砕けて中からイナゴが這い出てくる。
 */
@Mod.EventBusSubscriber(modid = "valdenor")
public final class LocustEvents {

    private static final int LOCUST_COUNT = 1;
    /**
     * Spawn ring radius bounds: start picks 18 + r × 12, so r = 0.5 puts the TV 24 blocks from the
     * player.
     */
    private static final double SPAWN_MIN_DIST = 18.0;
    private static final double SPAWN_MAX_DIST = 30.0;
    /**
     * 6000 ticks, counted down only after the locusts have emerged, never while the TV waits or
     * plays.
     */
    private static final int TIMEOUT_TICKS = 20 * 300;
    /**
     * Squared (100) and compared against the player's squared distance to the first TV.
     */
    private static final double TV_TRIGGER_DIST = 10.0;
    /** 再生するループ数(1ループ=114tick)。 */
    private static final int TV_LOOPS = 2;
    /** ループ中に衝撃音を鳴らすフレーム。playTicks % 114 == フレーム * 2 で鳴る。 */
    private static final int[] HIT_FRAMES = {14, 42};
    private static final int BLINDNESS_TICKS = 60;
    /**
     * Passed to forceCrawlFor on each spawned locust.
     */
    private static final int CRAWL_OUT_TICKS = 50;

    /**
     * Mutable progress of one player's event. tvOrigins and tvFacings are parallel lists: index i
     * of both describes the same TV, and every loop over them relies on that.
     */
    private static final class State {
        final List<UUID> locustIds = new ArrayList<>();
        final List<BlockPos> tvOrigins = new ArrayList<>();
        final List<Direction> tvFacings = new ArrayList<>();
        final List<UUID> screenIds = new ArrayList<>();
        ServerLevel level;
        /**
         * Counts ticks since playback started; the tick that triggers playback does not count.
         */
        int playTicks;
        boolean playing;
        /**
         * Once true, the TV blocks are gone and onServerTick switches from playback to locust
         * tracking.
         */
        boolean emerged;
        int ticksLeft = TIMEOUT_TICKS;
    }

    /**
     * One event per player, keyed by the target's UUID; start replaces any existing entry.
     */
    private static final Map<UUID, State> ACTIVE = new HashMap<>();

    private LocustEvents() {}

    public static boolean start(ServerLevel level, ServerPlayer target) {
        // Removing and cancelling first means a restart tears down the old TV, screens and locusts
        // before new ones are built; if the new build then fails, the player is left with no
        // event.
        State existing = ACTIVE.remove(target.m_20148_());
        if (existing != null) cancel(existing.level, existing);

        State state = new State();
        state.level = level;
        double baseAngle = level.m_213780_().m_188500_() * Math.PI * 2.0;

        for (int i = 0; i < LOCUST_COUNT; i++) {
            // Locusts are spread evenly around the circle from a random base angle, each jittered
            // by up to ±0.4 rad, since (r − 0.5) × 0.8 ranges from −0.4 to 0.4.
            double angle = baseAngle + (Math.PI * 2.0 / LOCUST_COUNT) * i
                    + (level.m_213780_().m_188500_() - 0.5) * 0.8;
            double dist = SPAWN_MIN_DIST + level.m_213780_().m_188500_() * (SPAWN_MAX_DIST - SPAWN_MIN_DIST);
            double x = target.m_20185_() + Math.cos(angle) * dist;
            double z = target.m_20189_() + Math.sin(angle) * dist;
            // The TV base sits on the heightmap surface of the chosen column.
            int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    (int) Math.floor(x), (int) Math.floor(z));
            BlockPos origin = new BlockPos((int) Math.floor(x), y, (int) Math.floor(z));
            // Derived from the vector from the TV to the player, so the TV's facing points toward
            // the player.
            Direction facing = Direction.m_122366_(target.m_20185_() - x, 0.0, target.m_20189_() - z);

            if (buildTv(level, origin, facing)) {
                state.tvOrigins.add(origin);
                state.tvFacings.add(facing);
                // One up from the origin is the front-centre position that buildTv filled with the
                // screen block, so the screen entity lines up with it.
                BlockPos screenBlock = origin.m_6630_(1);
                double sx = screenBlock.m_123341_() + 0.5 + facing.m_122429_() * 0.55;
                double sz = screenBlock.m_123343_() + 0.5 + facing.m_122431_() * 0.55;
                TvScreenEntity screen = TvScreenEntity.spawnAt(level, sx, screenBlock.m_123342_() + 0.03, sz, facing.m_122435_());
                state.screenIds.add(screen.m_20148_());
            }
        }

        // If no TV fit anywhere, nothing is stored and the caller gets false.
        if (state.tvOrigins.isEmpty()) return false;
        ACTIVE.put(target.m_20148_(), state);

        BlockPos first = state.tvOrigins.get(0);
        // TV出現の合図の音
        level.m_6263_(null, first.m_123341_(), first.m_123342_(), first.m_123343_(),
                SoundEvents.f_11737_, SoundSource.HOSTILE, 1.4F, 0.5F);
        return true;
    }

    /** 3x3x2の枠が空いていれば組む。前面中央が画面ブロック、残りは枠のブロック。 */
    private static boolean buildTv(ServerLevel level, BlockPos origin, Direction facing) {
        // Positions extend 3 up, one block either side along right, and 2 deep backward from the
        // front, 18 in total.
        Direction right = facing.m_122427_();
        // All 18 positions are checked before any is placed, so a blocked spot aborts without
        // leaving a partial frame.
        for (int up = 0; up < 3; up++) {
            for (int across = -1; across <= 1; across++) {
                for (int depth = 0; depth < 2; depth++) {
                    BlockPos pos = origin.m_6630_(up).m_5484_(right, across).m_5484_(facing.m_122424_(), depth);
                    if (!level.m_8055_(pos).m_60795_()) return false;
                }
            }
        }
        for (int up = 0; up < 3; up++) {
            for (int across = -1; across <= 1; across++) {
                for (int depth = 0; depth < 2; depth++) {
                    BlockPos pos = origin.m_6630_(up).m_5484_(right, across).m_5484_(facing.m_122424_(), depth);
                    // depth 0, up 1, across 0 is the same block that start computes as origin up
                    // one.
                    BlockState bs = (depth == 0 && up == 1 && across == 0)
                            ? Blocks.f_50386_.m_49966_()   // 前面中央は画面
                            : Blocks.f_50505_.m_49966_();
                    level.m_7731_(pos, bs, 3);
                }
            }
        }
        return true;
    }

    private static void clearTv(ServerLevel level, BlockPos origin, Direction facing) {
        Direction right = facing.m_122427_();
        for (int up = 0; up < 3; up++) {
            for (int across = -1; across <= 1; across++) {
                for (int depth = 0; depth < 2; depth++) {
                    BlockPos pos = origin.m_6630_(up).m_5484_(right, across).m_5484_(facing.m_122424_(), depth);
                    // Only blocks still of the two TV types are replaced, so anything else placed
                    // in the frame area stays.
                    if (level.m_8055_(pos).m_60713_(Blocks.f_50505_) || level.m_8055_(pos).m_60713_(Blocks.f_50386_)) {
                        level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
                    }
                }
            }
        }
    }

    private static void cancel(ServerLevel level, State state) {
        // After emergence burstTv has already removed the blocks, so only the entities are cleaned
        // up.
        if (!state.emerged) {
            for (int i = 0; i < state.tvOrigins.size(); i++) {
                clearTv(level, state.tvOrigins.get(i), state.tvFacings.get(i));
            }
        }
        for (UUID id : state.screenIds) {
            Entity entity = level.m_8791_(id);
            if (entity != null) entity.m_146870_();
        }
        for (UUID id : state.locustIds) {
            Entity entity = level.m_8791_(id);
            if (entity != null) entity.m_146870_();
        }
    }

    /** プレイヤーが近づいたら再生を始め、再生中は衝撃音を鳴らし、2周で暗転→TV破裂。 */
    private static void tickTelevision(ServerLevel level, State state, ServerPlayer player) {
        // While the player is offline or in another level, the TV simply waits and playback does
        // not advance.
        if (player == null || player.m_9236_() != level) return;
        // The trigger distance and start sound use only the first TV in the list; on the tick
        // playback starts, playTicks does not advance.
        if (!state.playing) {
            BlockPos nearest = state.tvOrigins.get(0);
            // Squared distance to the centre of the block above the origin, compared with 10² =
            // 100.
            if (player.m_20275_(nearest.m_123341_() + 0.5, nearest.m_123342_() + 1.0, nearest.m_123343_() + 0.5)
                    > TV_TRIGGER_DIST * TV_TRIGGER_DIST) return;
            state.playing = true;
            for (UUID id : state.screenIds) {
                if (level.m_8791_(id) instanceof TvScreenEntity screen) screen.setPlaying(true);
            }
            level.m_6263_(null, nearest.m_123341_(), nearest.m_123342_(), nearest.m_123343_(),
                    SoundEvents.f_11736_, SoundSource.HOSTILE, 1.2F, 0.6F);
            return;
        }

        state.playTicks++;
        // With hit frames 14 and 42, thumps fall at inLoop 28 and 84, i.e. playTicks 28, 84, 142
        // and 198 over two loops.
        int inLoop = state.playTicks % 114;
        for (int hitFrame : HIT_FRAMES) {
            if (inLoop == hitFrame * 2) {
                BlockPos tv = state.tvOrigins.get(0);
                // ヒットフレームごとの衝撃音
                level.m_6263_(null, tv.m_123341_() + 0.5, tv.m_123342_() + 1.0, tv.m_123343_() + 0.5,
                        ModSounds.TV_THUMP.get(), SoundSource.HOSTILE, 1.8F, 1.0F);
            }
        }
        // Ends at playTicks 228 (2 × 114); inLoop is 0 then, so no thump plays on that tick.
        if (state.playTicks < TV_LOOPS * 114) return;

        // 2周終了の演出:
        // 1) いきなり暗転
        // 2) 画面エンティティを消す
        // 3) TVが砕ける
        // 4) イナゴが這い出てくる
        player.m_7292_(new MobEffectInstance(MobEffects.f_19610_, BLINDNESS_TICKS, 0, false, false));
        for (UUID id : state.screenIds) {
            Entity entity = level.m_8791_(id);
            if (entity != null) entity.m_146870_();
        }
        // Clearing the ids keeps cancel from looking up screens that were already discarded.
        state.screenIds.clear();
        burstTv(level, state);
    }

    private static void burstTv(ServerLevel level, State state) {
        for (int i = 0; i < state.tvOrigins.size(); i++) {
            BlockPos origin = state.tvOrigins.get(i);
            clearTv(level, origin, state.tvFacings.get(i));
            // 40 particles at mid-height of the 3-high frame, spread 0.6 per axis with speed 0.03.
            level.m_8767_(ParticleTypes.f_123755_,
                    origin.m_123341_() + 0.5, origin.m_123342_() + 1.5, origin.m_123343_() + 0.5,
                    40, 0.6, 0.6, 0.6, 0.03);
            level.m_6263_(null, origin.m_123341_(), origin.m_123342_(), origin.m_123343_(),
                    SoundEvents.f_11983_, SoundSource.HOSTILE, 2.0F, 0.6F);
            level.m_6263_(null, origin.m_123341_(), origin.m_123342_(), origin.m_123343_(),
                    ModSounds.HORROR_HIT.get(), SoundSource.HOSTILE, 1.6F, 1.0F);

            // The locust spawns at the base of the former frame and is given that TV's facing.
            LocustEntity locust = LocustEntity.spawnFromTv(level,
                    origin.m_123341_() + 0.5, origin.m_123342_(), origin.m_123343_() + 0.5, state.tvFacings.get(i));
            locust.forceCrawlFor(CRAWL_OUT_TICKS);
            state.locustIds.add(locust.m_20148_());
        }
        // Set after all TVs burst; from the next tick onServerTick tracks locusts instead of
        // playback.
        state.emerged = true;
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs once per server tick, on the END phase only, and skips all work when no event is
        // active.
        if (event.phase != TickEvent.Phase.END || ACTIVE.isEmpty()) return;

        // An explicit iterator lets entries be removed during the walk.
        Iterator<Map.Entry<UUID, State>> it = ACTIVE.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, State> entry = it.next();
            State state = entry.getValue();
            // Looked up fresh each tick; a null result is passed on to tickTelevision unchanged.
            ServerPlayer player = event.getServer().m_6846_().m_11259_(entry.getKey());
            // The event always uses the level it was started in, so the locusts can still be
            // tracked and timed out while the player is offline or elsewhere.
            ServerLevel level = state.level;
            // Entries without a level cannot be ticked and are dropped.
            if (level == null) {
                it.remove();
                continue;
            }

            if (!state.emerged) {
                tickTelevision(level, state, player);
                continue;
            }

            // Ids whose entity can't be found or fails m_6084_ are pruned, so the event ends on
            // its own once every locust is gone.
            state.locustIds.removeIf(id -> {
                Entity entity = level.m_8791_(id);
                return entity == null || !entity.m_6084_();
            });
            if (state.locustIds.isEmpty()) {
                it.remove();
                continue;
            }
            // Decrements once per tick, so 6000 ticks after emergence any remaining locusts are
            // discarded and the entry is removed.
            if (--state.ticksLeft <= 0) {
                for (UUID id : state.locustIds) {
                    Entity entity = level.m_8791_(id);
                    if (entity != null) entity.m_146870_();
                }
                it.remove();
            }
        }
    }
}
