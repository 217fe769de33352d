package com.valdenor.structure;

import com.valdenor.advancement.AdvancementGrants;
import com.valdenor.entity.LocustEntity;
import com.valdenor.entity.TvScreenEntity;
import com.valdenor.sound.ModSounds;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The story house: when a player walks past the corridor trigger, a small TV in the house starts
 * playing, then bursts, blinding the player and releasing a locust. A torch in the house flickers
 * on and off the whole time.
 */
@Mod.EventBusSubscriber(modid = "valdenor")
public final class StoryHouseEvents {
    private StoryHouseEvents() {}

    /**
     * The torch is lit facing south; the flicker swaps between this and UNLIT, so a torch at that
     * spot is restored in this exact orientation each time it relights.
     */
    private static final BlockState LIT = Blocks.f_50082_.m_49966_()
            .m_61124_(BlockStateProperties.f_61374_, Direction.SOUTH);
    private static final BlockState UNLIT = Blocks.f_50016_.m_49966_();

    private static final int TV_LOOPS = 1;
    /** Animation frames on which a thump sound plays; each frame lasts two ticks. */
    private static final int[] HIT_FRAMES = {14, 42};
    /** How long the player is blinded by the TV's burst. */
    private static final int BLINDNESS_TICKS = 60;
    /** How long the locust takes to drag itself out of the burst screen before it becomes real. */
    private static final int CRAWL_OUT_TICKS = 50;
    /** Ticks after which the emerged locust is removed (5 minutes). */
    private static final int LOCUST_TIMEOUT_TICKS = 6000;

    /**
     * Per-house state. A house moves one way through untriggered, playing, then emerged; flags are
     * never reset, so each house plays its TV once.
     */
    private static final class House {
        ResourceKey<Level> dimension;
        BlockPos origin;
        BlockPos corridorTrigger;
        BlockPos standPos;
        BlockPos flickerTorch;
        UUID screenId;
        UUID locustId;
        UUID targetPlayerId;

        boolean triggered;
        boolean playing;
        int playTicks;
        boolean emerged;
        int emergedTicks;

        /**
         * Starts lit with a 40-tick wait before the first flicker goes out.
         */
        int flickerCooldown = 40;
        boolean flickerLit = true;
    }

    /**
     * Held only in memory: houses added here are not saved, so after a server restart built houses
     * no longer trigger or flicker.
     */
    private static final List<House> HOUSES = new ArrayList<>();

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only END runs, so each house advances exactly once per server tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        // The flicker runs in every stage, independent of the trigger state.
        for (House house : HOUSES) {
            tickFlicker(event.getServer(), house);
            if (!house.triggered) {
                checkCorridorTrigger(event.getServer(), house);
            } else if (!house.emerged) {
                tickTvPlay(event.getServer(), house);
            } else {
                tickLocustTimeout(event.getServer(), house);
            }
        }
    }

    /** Builds the house ten blocks in front of {@code player}. Returns true once built. */
    public static boolean build(ServerPlayer player) {
        if (!(player.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        // Flatten the view to the horizontal plane; looking straight up or down leaves almost
        // nothing, so fall back to +Z rather than normalising a near-zero vector.
        Vec3 look = player.m_20154_().m_82542_(1.0, 0.0, 1.0);
        if (look.m_82556_() < 0.01) {
            look = new Vec3(0.0, 0.0, 1.0);
        }
        look = look.m_82541_();
        Vec3 doorSpot = player.m_20182_().m_82549_(look.m_82490_(10.0));
        // Shifted 6 west of the door spot and one block below the player's feet, so the build
        // origin sits at ground level under the player.
        BlockPos origin = BlockPos.m_274561_(doorSpot.f_82479_ - 6.0, player.m_20186_() - 1.0, doorSpot.f_82481_);
        buildAt(level, origin);
        AdvancementGrants.grant(player, "story_house");
        return true;
    }

    /** Builds the house at {@code origin} and registers it for the event. */
    public static void buildAt(ServerLevel level, BlockPos origin) {
        StoryHouseBuilder.Result result = StoryHouseBuilder.build(level, origin);

        House house = new House();
        house.dimension = level.m_46472_();
        house.origin = origin;
        house.corridorTrigger = result.corridorTriggerPos();
        house.standPos = result.stalkerStandPos();
        house.flickerTorch = result.flickerTorchPos();

        // A small TV: a body block with a screen block on top, and a screen entity mounted on it.
        buildMiniTv(level, house.standPos);
        BlockPos screenBlock = house.standPos.m_7494_();
        // Place the screen just past the north face of the block above the body.
        double sx = screenBlock.m_123341_() + 0.5 + Direction.NORTH.m_122429_() * 0.55;
        double sz = screenBlock.m_123343_() + 0.5 + Direction.NORTH.m_122431_() * 0.55;
        TvScreenEntity screen = TvScreenEntity.spawnAt(level, sx, screenBlock.m_123342_() + 0.03, sz,
                Direction.NORTH.m_122435_());
        house.screenId = screen.m_20148_();

        HOUSES.add(house);
    }

    private static ServerLevel levelOf(MinecraftServer server, House house) {
        // A null dimension falls back to the overworld; the lookup can return null for an unloaded
        // dimension, which callers check.
        return house.dimension == null ? server.m_129783_() : server.m_129880_(house.dimension);
    }

    /** A player past the corridor trigger starts the TV playing. */
    private static void checkCorridorTrigger(MinecraftServer server, House house) {
        ServerLevel level = levelOf(server, house);
        if (level == null) {
            return;
        }
        for (ServerPlayer player : level.m_6907_()) {
            // Fires when a player is at or south of the trigger's Z, within 3 blocks of its column
            // centre in X and within 3 in Y. Only the first matching player becomes the target.
            if (player.m_20183_().m_123343_() >= house.corridorTrigger.m_123343_()
                    && Math.abs(player.m_20185_() - (house.corridorTrigger.m_123341_() + 0.5)) < 3.0
                    && Math.abs(player.m_20186_() - house.corridorTrigger.m_123342_()) < 3.0) {
                beginTvPlay(level, house, player);
                return;
            }
        }
    }

    private static void beginTvPlay(ServerLevel level, House house, ServerPlayer player) {
        house.triggered = true;
        house.playing = true;
        house.targetPlayerId = player.m_20148_();
        if (level.m_8791_(house.screenId) instanceof TvScreenEntity screen) {
            screen.setPlaying(true);
        }
        // Low pitch (0.6) for the start cue.
        level.m_5594_(null, house.standPos, SoundEvents.f_11736_, SoundSource.HOSTILE, 1.2F, 0.6F);
    }

    /** Drives one tick of TV playback; when the screen "bursts" the locust comes out. */
    private static void tickTvPlay(MinecraftServer server, House house) {
        ServerLevel level = levelOf(server, house);
        if (level == null) {
            return;
        }
        // Counts from 1, so the first loop ends on tick 114 and the burst happens then, since
        // TV_LOOPS is not consulted.
        house.playTicks++;
        // Each animation frame lasts two ticks; one loop of the animation is 114 ticks.
        int inLoop = house.playTicks % 114;
        for (int hitFrame : HIT_FRAMES) {
            if (inLoop == hitFrame * 2) {
                level.m_6263_(null, house.standPos.m_123341_() + 0.5, house.standPos.m_123342_() + 1.0,
                        house.standPos.m_123343_() + 0.5, ModSounds.TV_THUMP.get(), SoundSource.HOSTILE, 1.8F, 1.0F);
            }
        }
        if (house.playTicks < 114) {
            return;
        }
        // The target is looked up by UUID each time; if they logged out or died, the burst still
        // happens but nobody is blinded.
        ServerPlayer target = house.targetPlayerId == null ? null
                : level.m_7654_().m_6846_().m_11259_(house.targetPlayerId);
        if (target != null && target.m_6084_()) {
            target.m_7292_(new MobEffectInstance(MobEffects.f_19610_, BLINDNESS_TICKS, 0, false, false));
        }
        // The screen entity is discarded before the burst so it does not outlive the TV blocks.
        if (level.m_8791_(house.screenId) instanceof TvScreenEntity screen) {
            screen.m_146870_();
        }
        burstTv(level, house);
    }

    /** The TV bursts: the screen dies, the locust drags itself out of the bursting screen. */
    private static void burstTv(ServerLevel level, House house) {
        // Blocks are cleared only if they are still the TV blocks, so anything a player put there
        // is left alone.
        clearMiniTv(level, house.standPos);
        level.m_8767_(ParticleTypes.f_123755_, house.standPos.m_123341_() + 0.5, house.standPos.m_123342_() + 1.5,
                house.standPos.m_123343_() + 0.5, 30, 0.5, 0.5, 0.5, 0.03);
        level.m_5594_(null, house.standPos, SoundEvents.f_11983_, SoundSource.HOSTILE, 2.0F, 0.6F);
        level.m_5594_(null, house.standPos, ModSounds.HORROR_HIT.get(), SoundSource.HOSTILE, 1.6F, 1.0F);

        LocustEntity locust = LocustEntity.spawnFromTv(level, house.standPos.m_123341_() + 0.5,
                house.standPos.m_123342_(), house.standPos.m_123343_() + 0.5, Direction.NORTH);
        // The locust is forced to crawl for 50 ticks before acting on its own.
        locust.forceCrawlFor(CRAWL_OUT_TICKS);
        house.locustId = locust.m_20148_();
        house.emerged = true;
    }

    /** Removes the locust once it has been out for the timeout. */
    private static void tickLocustTimeout(MinecraftServer server, House house) {
        if (house.locustId == null) {
            return;
        }
        ServerLevel level = levelOf(server, house);
        if (level == null) {
            return;
        }
        // A dead or unloaded locust ends the timeout; house stays emerged, so nothing further
        // happens for it.
        if (!(level.m_8791_(house.locustId) instanceof LocustEntity locust) || !locust.m_6084_()) {
            house.locustId = null; // killed or gone — done with it
            return;
        }
        // Counts only ticks on which the locust is found alive, so time spent unloaded does not
        // count towards the 6000.
        if (++house.emergedTicks > LOCUST_TIMEOUT_TICKS) {
            locust.m_146870_();
            house.locustId = null;
        }
    }

    /** The little TV: a body block with a screen block on top. */
    private static void buildMiniTv(ServerLevel level, BlockPos pos) {
        level.m_7731_(pos, Blocks.f_50505_.m_49966_(), 3);                       // the body
        level.m_7731_(pos.m_7494_(), Blocks.f_50386_.m_49966_(), 3);             // the screen slot
    }

    private static void clearMiniTv(ServerLevel level, BlockPos pos) {
        if (level.m_8055_(pos).m_60713_(Blocks.f_50505_)) {
            level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        }
        if (level.m_8055_(pos.m_7494_()).m_60713_(Blocks.f_50386_)) {
            level.m_7731_(pos.m_7494_(), Blocks.f_50016_.m_49966_(), 3);
        }
    }

    private static void tickFlicker(MinecraftServer server, House house) {
        // Counts down every tick; the world is only touched when it reaches zero.
        if (--house.flickerCooldown > 0) {
            return;
        }
        ServerLevel level = levelOf(server, house);
        if (level == null) {
            return;
        }
        house.flickerLit = !house.flickerLit;
        level.m_7731_(house.flickerTorch, house.flickerLit ? LIT : UNLIT, 3);
        // Lit spells last 30 to 109 ticks and dark ones 3 to 8, giving long glows broken by brief
        // blackouts.
        house.flickerCooldown = house.flickerLit
                ? 30 + level.m_213780_().m_188503_(80)
                : 3 + level.m_213780_().m_188503_(6);
    }
}
