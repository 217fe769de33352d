package com.valdenor.entity;

import com.valdenor.ValdeNor;
import com.valdenor.config.ModSettings;
import com.valdenor.network.CameraNetwork;
import com.valdenor.network.ProcessionPhasePacket;
import com.valdenor.network.StartProcessionPacket;
import com.valdenor.sound.ModSounds;
import com.valdenor.structure.AftermathBuilder;
import com.valdenor.structure.GraveBuilder;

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
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

/**
 * The Death Procession orchestrator. When a player dies in a hardcore world,
 * the death is cancelled and the player is taken through a timed sequence:
 *
 * <ol>
 *   <li>Teleport into the_beyond, where the grave hall is built.</li>
 *   <li>At {@link DeathProcessionConstants#CHAT_TICK}: "It's time for you to go."</li>
 *   <li>At {@link DeathProcessionConstants#SURROUND_START_TICK}: the player is frozen in place.</li>
 *   <li>At {@link DeathProcessionConstants#TOUCH_TICK}: the view moves above the
 *       overworld spawn and fires are scattered there.</li>
 *   <li>At {@link DeathProcessionConstants#DARK_START_TICK}: the fires are cleared
 *       and the player is placed in the dark room high above the spawn.</li>
 *   <li>At {@link DeathProcessionConstants#DARK_REVEAL_TICK}: reveal phase.</li>
 *   <li>At {@link DeathProcessionConstants#FINAL_TICK}: the player is returned to
 *       where they died and killed for real.</li>
 * </ol>
 */
@Mod.EventBusSubscriber(modid = "valdenor")
public final class DeathProcessionEvents {

    private DeathProcessionEvents() {}

    /**
     * State of one player's procession: where to send them back to, the tick counter, and the fire
     * positions to clean up.
     */
    private static final class Session {
        ServerLevel homeLevel;
        double homeX, homeY, homeZ;
        float homeYaw, homePitch;
        /** Ground position at the overworld spawn. */
        BlockPos spawnPos;
        /**
         * Counts up from zero, increased once per server tick; phases fire when it reaches exact
         * values.
         */
        int ticks;
        boolean chatSent;
        boolean frozen;
        Vec3 lockPos;
        /** Positions of the fires scattered over the floor for the fire phase. */
        List<BlockPos> firePositions = new ArrayList<>();
    }

    /**
     * Sessions keyed by player UUID; at most one procession per player.
     */
    private static final Map<UUID, Session> ACTIVE = new HashMap<>();
    /** Players whose death we've cancelled but whose final death is pending. */
    private static final Set<UUID> FINALIZING = new HashSet<>();

    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent e) {
        // Only players may enter the_beyond.
        if (!e.getLevel().m_5776_()
                && e.getLevel().m_46472_().equals(DeathProcessionConstants.BEYOND_KEY)
                && !(e.getEntity() instanceof Player)) {
            // Cancelling the join keeps every non-player entity out of the_beyond.
            e.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        if (!ModSettings.DEATH_PROCESSION_ENABLED.get()) return;
        UUID id = p.m_20148_();
        // Re-entry from the final death is allowed to proceed normally.
        if (FINALIZING.contains(id)) return;
        // Already in a re-entrant state? Ignore.
        if (ACTIVE.containsKey(id)) return;

        // Hardcore worlds only.
        if (!p.m_9236_().m_6106_().m_5466_()) return;

        // The_beyond is looked up through the player's server; if it is missing the death goes
        // ahead normally.
        ServerLevel dimLevel = p.m_20194_() == null ? null
                : p.m_20194_().m_129880_(DeathProcessionConstants.BEYOND_KEY);
        if (dimLevel == null) {
            ValdeNor.LOGGER.warn("[Butler's Strike] the_beyond dimension failed to load - skipping death procession.");
            return;
        }
        // Cancel the death so that nothing else in this tick happens (respawn,
        // inventory drop, etc.). The procession finale kills the player for real.
        e.setCanceled(true);
        begin(p, dimLevel);
    }

    private static void begin(ServerPlayer p, ServerLevel dimLevel) {
        Session s = new Session();
        // The home position and rotation are saved before any teleport so finish and logout can
        // return the player there.
        s.homeLevel = (ServerLevel) p.m_9236_();
        s.homeX = p.m_20185_();
        s.homeY = p.m_20186_();
        s.homeZ = p.m_20189_();
        s.homeYaw = p.m_146908_();
        s.homePitch = p.m_146909_();

        ServerLevel overworld = p.m_20194_().m_129783_();
        BlockPos rawSpawn = overworld.m_220360_();
        // Clear any leftover room before rebuilding it.
        AftermathBuilder.clearDarkRoom(overworld,
                new BlockPos(rawSpawn.m_123341_(), DeathProcessionConstants.SKY_ROOM_Y, rawSpawn.m_123343_()));
        // Ground level at the spawn; the dark room itself is built at SKY_ROOM_Y.
        int groundY = overworld.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                rawSpawn.m_123341_(), rawSpawn.m_123343_());
        s.spawnPos = new BlockPos(rawSpawn.m_123341_(), groundY, rawSpawn.m_123343_());
        AftermathBuilder.buildDarkRoom(overworld, new BlockPos(
                s.spawnPos.m_123341_(), DeathProcessionConstants.SKY_ROOM_Y, s.spawnPos.m_123343_()));

        // Proactively reset health so the death is a non-event until the procession
        // sequence finishes.
        p.m_21153_(Math.max(1f, p.m_21223_()));
        // Sets the food level to 20.
        p.m_36324_().m_38705_(20);

        // Build the hall so the camera has an arrival the moment we teleport.
        GraveBuilder.build(dimLevel, p.m_36316_().getName());

        // The client gets the spawn ground position before the teleport so its camera can aim
        // there.
        CameraNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p),
                new StartProcessionPacket(
                        s.spawnPos.m_123341_(), s.spawnPos.m_123342_(), s.spawnPos.m_123343_()));
        // Teleport into the death dimension; clampToArena keeps the player
        // inside the arena bounds until they are frozen.
        p.m_264318_(dimLevel, 0.5, DeathProcessionConstants.STAND_Y, 0.5,
                Set.of(), 180f, 0f);

        // Effect lasts for the whole procession.
        p.m_7292_(new MobEffectInstance(MobEffects.f_19611_, 1058, 0, false, false, false));

        // The session is registered last, so onHurt, the block guards and the tick loop only apply
        // once setup is done.
        ACTIVE.put(p.m_20148_(), s);
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent e) {
        if (e.phase != TickEvent.Phase.END || ACTIVE.isEmpty()) return;

        Iterator<Map.Entry<UUID, Session>> it = ACTIVE.entrySet().iterator();
        while (it.hasNext()) {
            var entry = it.next();
            ServerPlayer p = e.getServer().m_6846_().m_11259_(entry.getKey());
            Session s = entry.getValue();
            // A session whose player is gone is dropped with no cleanup; onLogout normally handles
            // cleanup first.
            if (p == null) { it.remove(); continue; }
            if (!(p.m_9236_() instanceof ServerLevel level)) {
                p.m_21195_(MobEffects.f_19611_);
                it.remove();
                continue;
            }
            // Procession auto-ends if the player wandered off somehow. The
            // frozen phases intentionally leave the_beyond for the overworld,
            // so we exempt that period.
            if (!s.frozen && !level.m_46472_().equals(DeathProcessionConstants.BEYOND_KEY)) {
                p.m_21195_(MobEffects.f_19611_);
                it.remove();
                continue;
            }
            // Incremented before the checks, so the first tick handled is tick 1.
            s.ticks++;

            if (!s.frozen) clampToArena(p);

            // ---- Chat line ----
            if (!s.chatSent && s.ticks >= DeathProcessionConstants.CHAT_TICK) {
                s.chatSent = true;
                p.m_213846_(Component.m_237113_("It's time for you to go.")
                        .m_130944_(ChatFormatting.DARK_RED, ChatFormatting.ITALIC));
                level.m_6263_(null, p.m_20185_(), p.m_20186_(), p.m_20189_(),
                        ModSounds.ITS_TIME_TO_GO.get(), SoundSource.MUSIC, 1.0f, 1.0f);
            }

            // ---- Phase 1 — freeze in place ----
            if (s.ticks == DeathProcessionConstants.SURROUND_START_TICK) {
                s.frozen = true;
                s.lockPos = p.m_20182_();
                sendPhase(p, 1);
            }

            // ---- Phase 2 — ruin + fire ----
            if (s.ticks == DeathProcessionConstants.TOUCH_TICK) {
                ServerLevel overworld = p.m_20194_().m_129783_();
                double lookX = s.spawnPos.m_123341_() + 0.5;
                // The view is placed 20 blocks above the spawn ground, with pitch 90 to look
                // straight down.
                double lookY = s.spawnPos.m_123342_() + DeathProcessionConstants.RUIN_VIEW_HEIGHT;
                double lookZ = s.spawnPos.m_123343_() + 0.5;
                p.m_264318_(overworld, lookX, lookY, lookZ,
                        Set.of(), 0f, 90f);
                // The lock position is updated after every teleport, or the freeze step below
                // would pull the player back.
                s.lockPos = new Vec3(lookX, lookY, lookZ);
                // Scatter fires around the spawn.
                s.firePositions = AftermathBuilder.scatterFire(overworld, s.spawnPos);
                sendPhase(p, 2);
            }

            // ---- Phase 3 — dark room ----
            if (s.ticks == DeathProcessionConstants.DARK_START_TICK) {
                // Clear the fires.
                ServerLevel overworld = p.m_20194_().m_129783_();
                // Fires from the previous phase are removed before the player moves into the dark
                // room.
                AftermathBuilder.clearFire(overworld, s.firePositions);
                double roomX = s.spawnPos.m_123341_() + 0.5;
                double roomZ = s.spawnPos.m_123343_() + 0.5;
                p.m_264318_(overworld,
                        roomX, DeathProcessionConstants.SKY_ROOM_Y, roomZ,
                        Set.of(), 0f, 0f);
                s.lockPos = new Vec3(roomX, DeathProcessionConstants.SKY_ROOM_Y, roomZ);
                sendPhase(p, 3);
            }
            if (s.ticks == DeathProcessionConstants.DARK_REVEAL_TICK) {
                sendPhase(p, 4);
            }

            // Keep the player frozen at the lock position.
            if (s.frozen && s.ticks < DeathProcessionConstants.FINAL_TICK) {
                // 0.0025 is a squared distance, so the player is snapped back once they drift more
                // than 0.05 blocks.
                if (p.m_20182_().m_82557_(s.lockPos) > 0.0025) {
                    p.m_6021_(s.lockPos.f_82479_, s.lockPos.f_82480_, s.lockPos.f_82481_);
                }
                // Velocity is cleared on every frozen tick so the player doesn't drift or fall
                // between snaps.
                p.m_20256_(Vec3.f_82478_);
            }

            // ---- Final — player teleported back and killed ----
            if (s.ticks >= DeathProcessionConstants.FINAL_TICK) {
                finish(p, s);
                it.remove();
            }
        }
    }

    private static void clampToArena(ServerPlayer p) {
        double margin = 2.0;
        // Clamps X into -18..18 and Z into -43..8; Y is left alone.
        double x = Mth.m_14008_(p.m_20185_(),
                DeathProcessionConstants.BARRIER_MIN_X + margin,
                DeathProcessionConstants.BARRIER_MAX_X - margin);
        double z = Mth.m_14008_(p.m_20189_(),
                DeathProcessionConstants.BARRIER_MIN_Z + margin,
                DeathProcessionConstants.BARRIER_MAX_Z - margin);
        // Teleports only when clamping changed a coordinate, so a player inside the bounds is not
        // moved.
        if (x != p.m_20185_() || z != p.m_20189_()) {
            p.m_6021_(x, p.m_20186_(), z);
        }
    }

    private static void finish(ServerPlayer p, Session s) {
        // The client is told the procession ended before the teleport and the kill.
        sendPhase(p, 5);
        // Must be added before the damage call, or onDeath would cancel the real death and start a
        // new procession.
        FINALIZING.add(p.m_20148_());
        p.m_21195_(MobEffects.f_19611_);
        // Clean up the dark room now that the camera has finished.
        AftermathBuilder.clearDarkRoom(p.m_20194_().m_129783_(),
                new BlockPos(s.spawnPos.m_123341_(),
                        DeathProcessionConstants.SKY_ROOM_Y, s.spawnPos.m_123343_()));
        // Restore the player position and then kill for real.
        p.m_264318_(s.homeLevel, s.homeX, s.homeY, s.homeZ,
                Set.of(), s.homeYaw, s.homePitch);
        // Float.MAX_VALUE damage is meant to kill through any remaining health.
        p.m_6469_(s.homeLevel.m_269111_().m_287172_(), Float.MAX_VALUE);
        // The kill above has already passed through onDeath, which lets
        // FINALIZING players through untouched.
        FINALIZING.remove(p.m_20148_());
    }

    private static void sendPhase(ServerPlayer p, int phase) {
        CameraNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p),
                new ProcessionPhasePacket(phase));
    }

    /**
     * Cancels damage to the player while they're still being dragged through
     * the procession — they must be invulnerable right up until the finale
     * where we actually kill them.
     */
    @SubscribeEvent
    public static void onHurt(LivingHurtEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        // Damage is let through only for the player being finalized.
        if (ACTIVE.containsKey(p.m_20148_()) && !FINALIZING.contains(p.m_20148_())) {
            e.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onBreak(BlockEvent.BreakEvent e) {
        // Players in a procession can neither break nor place blocks.
        if (e.getPlayer() != null && ACTIVE.containsKey(e.getPlayer().m_20148_())) {
            e.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onPlace(BlockEvent.EntityPlaceEvent e) {
        if (e.getEntity() instanceof ServerPlayer p && ACTIVE.containsKey(p.m_20148_())) {
            e.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent e) {
        // Removing the session first means the tick loop never sees it again; fires, the room and
        // the position are cleaned up here.
        Session s = ACTIVE.remove(e.getEntity().m_20148_());
        if (s != null && e.getEntity() instanceof ServerPlayer p) {
            p.m_21195_(MobEffects.f_19611_);
            if (p.m_20194_() != null) {
                ServerLevel overworld = p.m_20194_().m_129783_();
                AftermathBuilder.clearFire(overworld, s.firePositions);
                // Guards against a session that ends before spawnPos is set.
                if (s.spawnPos != null) {
                    AftermathBuilder.clearDarkRoom(overworld, new BlockPos(
                            s.spawnPos.m_123341_(),
                            DeathProcessionConstants.SKY_ROOM_Y, s.spawnPos.m_123343_()));
                }
            }
            if (s.homeLevel != null) {
                // The player is put back at the saved home position, so they log back in there and
                // not in the_beyond or the sky room.
                p.m_264318_(s.homeLevel, s.homeX, s.homeY, s.homeZ,
                        Set.of(), s.homeYaw, s.homePitch);
            }
        }
    }
}
