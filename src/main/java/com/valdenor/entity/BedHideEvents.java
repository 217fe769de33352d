package com.valdenor.entity;

import com.valdenor.advancement.AdvancementGrants;
import com.valdenor.network.CameraNetwork;
import com.valdenor.network.MicLevelPacket;
import com.valdenor.network.MicStatePacket;
import com.valdenor.sound.ModSounds;
import com.valdenor.voice.VoiceSupport;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

/**
 * Under the Bed: a countdown to get under a bed, then a hand reaching over it,
 * knocking at the nearest door and an apparition in the doorway. Leaving the
 * bed or being too loud on the mic during the danger phases gets the hider
 * found; surviving long enough grants the advancement. Not being under a bed
 * when the countdown ends is a scripted kill.
 */
@Mod.EventBusSubscriber(modid = "valdenor")
public final class BedHideEvents {

    /** 10 seconds to get under the bed. */
    private static final int COUNTDOWN_TICKS = 10 * 20;
    /** Radius (blocks) searched around the player for a bed. */
    private static final int BED_SEARCH_RADIUS = 14;
    /** Horizontal radius for the door the apparition comes out of. */
    private static final int DOOR_SEARCH_RADIUS = 16;
    /** Fixed seat squared distance (blocks^2) - 6 blocks of reach. */
    private static final double MOUNT_RANGE_SQR = 36.0;
    /** Pause between knocks. */
    private static final int KNOCK_SPACING_TICKS = 11;
    /** Number of knocks before the apparition appears. */
    private static final int KNOCK_COUNT = 3;
    /** How long the apparition stands at the door. */
    private static final int DOOR_GRIN_TICKS = 55;
    /** Delay between the snap and the kill. */
    private static final int SNAP_KILL_TICKS = 14;
    /** Pause between the hand leaving and the knocking. */
    private static final int GAP_TICKS = 25;
    /** Mic level at or above this counts as loud. */
    private static final float LOUD_THRESHOLD = 0.55F;
    /** ~0.7s of solid loud before it notices (tolerant of one-tick glitches). */
    private static final int LOUD_GRACE_TICKS = 14;
    /** Ticks since the last mic packet before the reading is assumed dead. */
    private static final int LEVEL_STALE_TICKS = 12;
    /** Survive this long under the bed (any danger window) -> clean escape. */
    private static final int SURVIVE_TICKS = 400;

    private enum Phase { COUNTDOWN, HAND, KNOCK_WAIT, KNOCKING, DOOR, WAIT, SNAP_KILL, FOUND }

    /** Per-run state. ticks = ticks left in the current phase. */
    private static final class State {
        Phase phase = Phase.COUNTDOWN;
        int ticks = COUNTDOWN_TICKS;
        int lastAnnounced = -1;
        BlockPos bedPos;
        BlockPos doorPos;
        Direction doorFacing;
        UUID apparitionId;
        int knocksLeft = KNOCK_COUNT;
        int handTicks;
        boolean blinded;
        /** Server-side mic state for the listening phases. */
        boolean listening;
        float micLevel;
        int levelAge = LEVEL_STALE_TICKS;
        int loudTicks;
        boolean everReceivedPacket;
        UUID peekId;
        int foundTicks;
        int surviveTicks;
    }

    private static final Map<UUID, State> ACTIVE = new HashMap<>();

    private BedHideEvents() {
    }

    /**
     * Entry point from the keypress packet: crawl under the targeted bed, or
     * crawl back out if already hiding.
     */
    public static void onKeyPressed(ServerPlayer player, BlockPos targetedBed) {
        if (!player.m_6084_() || player.m_5833_()) {
            return;
        }
        if (BedHideEntity.isHiding(player)) {
            crawlOut(player);
            return;
        }
        tryHide(player, targetedBed);
    }

    /** Seat the player under the targeted bed if it is in reach. */
    private static void tryHide(ServerPlayer player, BlockPos targetedBed) {
        if (!(player.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        BlockState state = level.m_8055_(targetedBed);
        if (!(state.m_60734_() instanceof BedBlock)) {
            return;
        }
        if (player.m_20159_() || player.m_5803_()) {
            return; // already riding or sleeping
        }
        // Compares the squared distance from the bed block to the player against 6 squared (36),
        // so no square root is needed.
        if (targetedBed.m_203198_(player.m_20185_(), player.m_20186_(), player.m_20189_()) > MOUNT_RANGE_SQR) {
            return;
        }
        // Center the seat between both halves of the bed.
        BlockPos other = targetedBed.m_121945_(BedBlock.m_49557_(state));
        // The two halves differ by one block on one axis. Their average plus 0.5 gives the shared
        // edge, for example x 10 and 11 become 11.0.
        double centerX = (targetedBed.m_123341_() + other.m_123341_()) / 2.0 + 0.5;
        double centerZ = (targetedBed.m_123343_() + other.m_123343_()) / 2.0 + 0.5;
        BedHideEntity bed = new BedHideEntity(ModEntityTypes.BED_HIDE.get(), level);
        bed.setBedPos(targetedBed);
        bed.m_6034_(centerX, targetedBed.m_123342_(), centerZ);
        level.m_7967_(bed);
        // If the mount fails, the just-spawned seat is removed.
        if (!player.m_7998_(bed, true)) {
            bed.m_146870_(); // don't strand an invisible seat entity
            return;
        }
        level.m_6263_(null, centerX, targetedBed.m_123342_() + 0.2, centerZ, SoundEvents.f_12591_,
                SoundSource.PLAYERS, 0.8F, 0.7F);
        player.m_5661_(Component.m_237113_("...you slide under the bed.")
                .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC), true);
    }

    /** Leave the bed seat, unless the hider has already been found. */
    private static void crawlOut(ServerPlayer player) {
        if (!(player.m_20202_() instanceof BedHideEntity seat)) {
            return;
        }
        // While FOUND, the keypress can't be used to leave the peek.
        if (isPinned(player)) {
            player.m_5661_(Component.m_237113_("...you can't. It's already looking at you.")
                    .m_130944_(ChatFormatting.DARK_RED, ChatFormatting.ITALIC), true);
            return;
        }
        Vec3 out = seat.m_7688_(player);
        // The exit position is read from the seat before dismounting, while the seat is still the
        // vehicle.
        player.m_8127_();
        player.m_6021_(out.f_82479_, out.f_82480_, out.f_82481_);
    }

    /** Put the player back under the given bed with a fresh seat. */
    private static void reseat(ServerLevel level, ServerPlayer player, BlockPos bedPos) {
        BlockState state = level.m_8055_(bedPos);
        if (!(state.m_60734_() instanceof BedBlock)) {
            return;
        }
        BlockPos other = bedPos.m_121945_(BedBlock.m_49557_(state));
        double cx = (bedPos.m_123341_() + other.m_123341_()) / 2.0 + 0.5;
        double cz = (bedPos.m_123343_() + other.m_123343_()) / 2.0 + 0.5;
        BedHideEntity bed = new BedHideEntity(ModEntityTypes.BED_HIDE.get(), level);
        bed.setBedPos(bedPos);
        bed.m_6034_(cx, bedPos.m_123342_(), cz);
        level.m_7967_(bed);
        if (!player.m_7998_(bed, true)) {
            bed.m_146870_();
        }
    }

    /** True while this player has been found and cannot crawl out. */
    private static boolean isPinned(ServerPlayer player) {
        State s = ACTIVE.get(player.m_20148_());
        return s != null && s.phase == Phase.FOUND;
    }

    /** True while the run is listening to this player's mic. */
    public static boolean isListeningTo(UUID playerId) {
        State s = ACTIVE.get(playerId);
        return s != null && s.listening;
    }

    /** True while this player has a run in progress. */
    public static boolean isActive(UUID playerId) {
        return ACTIVE.containsKey(playerId);
    }

    /** Mic level reported for a player; ignored unless the run is listening. */
    public static void reportMicLevel(UUID playerId, float level) {
        State s = ACTIVE.get(playerId);
        if (s != null && s.listening) {
            // The level is clamped to 0..1, so out-of-range client values can neither trip the
            // threshold early nor go below zero.
            s.micLevel = Math.max(0.0F, Math.min(1.0F, level));
            s.levelAge = 0;
            s.everReceivedPacket = true;
        }
    }

    /** Read-only: is this player currently under a bed. */
    public static boolean isHiding(Player player) {
        return BedHideEntity.isHiding(player);
    }

    /** Start the sequence for a player: find the nearest bed and begin. */
    public static boolean start(ServerPlayer player) {
        // Only one run per player is allowed; a second start is refused until the first ends.
        if (ACTIVE.containsKey(player.m_20148_())) {
            return false;
        }
        if (!(player.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        BlockPos bed = findNearestBed(level, player);
        if (bed == null) {
            return false;
        }
        State s = new State();
        s.bedPos = bed;
        ACTIVE.put(player.m_20148_(), s);
        level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                ModSounds.HIDE_COUNTDOWN.get(), SoundSource.HOSTILE, 1.0F, 1.0F);
        player.m_5661_(Component.m_237113_("GET UNDER THE BED")
                .m_130944_(ChatFormatting.DARK_RED, ChatFormatting.BOLD), true);
        player.m_213846_(Component.m_237113_("Something is coming. Look at a bed and press H.")
                .m_130944_(ChatFormatting.DARK_RED, ChatFormatting.ITALIC));
        return true;
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs only once per server tick, at END, and skips the map walk when no runs are active.
        if (event.phase != TickEvent.Phase.END || ACTIVE.isEmpty()) {
            return;
        }
        // An explicit iterator is used so entries can be removed during the walk without a
        // ConcurrentModificationException.
        Iterator<Map.Entry<UUID, State>> it = ACTIVE.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, State> entry = it.next();
            State s = entry.getValue();
            ServerPlayer player = event.getServer().m_6846_().m_11259_(entry.getKey());
            // A player who is gone, dead or not in a server level ends the run at once. The mic
            // session is closed only if the player object still exists.
            if (player == null || !player.m_6084_() || !(player.m_9236_() instanceof ServerLevel level)) {
                if (player != null) {
                    stopListening(player, s);
                }
                it.remove();
                continue;
            }
            // tick() returns true once the run is over. The mic session is closed before the entry
            // is removed, so the client never keeps listening after its state is gone.
            if (tick(level, player, s)) {
                stopListening(player, s);
                it.remove();
            }
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Removed first, so the next server tick won't find this player. The close packet is sent
        // only when a player object is available.
        State s = ACTIVE.remove(event.getEntity().m_20148_());
        if (s != null && event.getEntity() instanceof ServerPlayer player) {
            stopListening(player, s);
        }
    }

    /** Open the mic session on the hider's client and tell them what they get. */
    private static void startListening(ServerPlayer player, State s) {
        s.listening = true;
        s.micLevel = 0;
        s.levelAge = LEVEL_STALE_TICKS;
        s.loudTicks = 0;
        // Without voice support the run plays the same, the hider just can't be heard.
        boolean canHear = VoiceSupport.isAvailable();
        CameraNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new MicStatePacket(true, canHear));
        if (!canHear) {
            player.m_213846_(Component.m_237113_("(no voice chat - it can't hear you this time)")
                    .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
        } else {
            player.m_213846_(Component.m_237113_("(it can hear your voice chat mic - hold Push-to-Talk if that's how yours is set, or just talk if you're on Voice Activation)")
                    .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
        }
    }

    /** Close the mic session on the hider's client. Idempotent. */
    private static void stopListening(ServerPlayer player, State s) {
        if (!s.listening) {
            return;
        }
        // Clearing the flag also makes later reportMicLevel calls ignored.
        s.listening = false;
        CameraNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new MicStatePacket(false, false));
    }

    /** Too loud for too long = caught. Returns true if that happens. */
    private static boolean tickListening(ServerLevel level, ServerPlayer player, State s) {
        if (!s.listening) {
            return false;
        }
        // levelAge goes up every tick and reportMicLevel sets it back to 0. After 12 ticks with no
        // packet the level counts as silence. It begins at LEVEL_STALE_TICKS, so a fresh session
        // reads as stale until the first packet arrives.
        if (++s.levelAge > LEVEL_STALE_TICKS) {
            // Packets stopped arriving: assume silence rather than a frozen
            // loud reading that would auto-catch a quiet hider.
            s.micLevel = 0;
        }
        // Push the current level to the client every third tick (of game time: levelAge is reset by
        // every packet, so while packets flow it never reaches 3).
        if (level.m_46467_() % 3 == 0) {
            CameraNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                    new MicLevelPacket(s.micLevel, s.everReceivedPacket));
        }
        if (s.micLevel < LOUD_THRESHOLD) {
            // A quiet tick only takes one off the count and does not reset it. A single glitchy
            // low reading therefore doesn't wipe out a run of loud ones, and steady noise broken
            // by short gaps still builds up.
            s.loudTicks = Math.max(0, s.loudTicks - 1);
            return false;
        }
        // This is caught on the 14th counted loud tick, about 0.7 s at 20 ticks per second.
        if (++s.loudTicks < LOUD_GRACE_TICKS) {
            return false;
        }
        caught(level, player, s, "...it heard you.");
        return true;
    }

    /** Stop listening, lift the blindness, send the peek at the bed and go FOUND. */
    private static void caught(ServerLevel level, ServerPlayer player, State s, String caughtLine) {
        stopListening(player, s);
        despawnApparition(level, s);
        player.m_21195_(MobEffects.f_19610_);
        s.blinded = false;
        player.m_5661_(Component.m_237113_(caughtLine)
                .m_130944_(ChatFormatting.DARK_RED, ChatFormatting.BOLD), true);
        // bedPos can be null here, and then no peek is spawned. FOUND still runs for foundTicks.
        if (s.bedPos != null) {
            BedPeekEntity peek = BedPeekEntity.findYou(level, s.bedPos, player);
            s.peekId = peek.m_20148_();
        }
        s.phase = Phase.FOUND;
        // Twenty ticks are added after the peek so FOUND outlasts the peek animation.
        s.foundTicks = BedPeekEntity.totalTicks() + 20;
    }

    /** Phases in which the hider must stay under the bed and stay quiet. */
    private static boolean isDangerWindow(Phase phase) {
        return phase == Phase.HAND || phase == Phase.KNOCK_WAIT
                || phase == Phase.KNOCKING || phase == Phase.DOOR
                || phase == Phase.WAIT;
    }

    /** @return true when this run is finished and the state should be dropped. */
    private static boolean tick(ServerLevel level, ServerPlayer player, State s) {
        // During the danger phases: out of the bed or too loud means caught,
        // lasting long enough means escaped.
        if (isDangerWindow(s.phase)) {
            if (!BedHideEntity.isHiding(player)) {
                // This returns false, not true: the run stays in the map in FOUND, so the peek
                // plays and the player stays pinned.
                caught(level, player, s, "...you weren't there when it reached in.");
                return false;
            }
            if (tickListening(level, player, s)) {
                return false; // heard -> caught already fired
            }
            // surviveTicks counts only ticks spent in danger phases, in any mix of them. At 400
            // that is 20 s at 20 ticks per second, which matches the "twenty seconds" line. It can
            // end the run partway through KNOCKING or DOOR.
            if (++s.surviveTicks >= SURVIVE_TICKS) {
                despawnApparition(level, s);
                finish(player);
                return true;
            }
        }
        switch (s.phase) {
            case COUNTDOWN:
                return tickCountdown(level, player, s);
            case HAND:
                return tickHand(level, player, s);
            case KNOCK_WAIT:
                if (--s.ticks <= 0) {
                    s.phase = Phase.KNOCKING;
                    s.ticks = 0;
                }
                return false;
            case KNOCKING:
                return tickKnocking(level, player, s);
            case DOOR:
                return tickDoor(level, player, s);
            case WAIT:
                return false; // waiting for the survival clock or a dismount
            case SNAP_KILL: {
                if (--s.ticks > 0) {
                    return false;
                }
                // Armor is snapshotted around the scripted kill and restored afterwards.
                ModDamageEvents.snapshotArmorForScriptedKill(player);
                // 10000 damage is meant to be more than any health pool. Armor is saved before the
                // hit and restored after it.
                player.m_6469_(level.m_269111_().m_269425_(), 10000.0F);
                ModDamageEvents.restoreArmorForScriptedKill(player);
                return true;
            }
            case FOUND:
                // While FOUND, a player who is no longer seated is put back under the bed every
                // tick, so the peek can't be dodged by dismounting.
                if (!BedHideEntity.isHiding(player) && player.m_6084_() && s.bedPos != null) {
                    reseat(level, player, s.bedPos);
                }
                // foundTicks is the peek length plus 20 ticks of slack. When it reaches zero the
                // run ends and the state is dropped.
                return --s.foundTicks <= 0;
            default:
                return true;
        }
    }

    /** Announce each second of the countdown; at zero, start the hand or the snap kill. */
    private static boolean tickCountdown(ServerLevel level, ServerPlayer player, State s) {
        s.ticks--;
        // Integer division plus 1 shows 10 through 1: ticks 199 to 180 show 10, and ticks 19 to 0
        // show 1. lastAnnounced starts at -1, so the first second is always shown.
        int second = s.ticks / 20 + 1;
        if (second != s.lastAnnounced) {
            s.lastAnnounced = second;
            player.m_5661_(Component.m_237113_("UNDER THE BED   " + second)
                    .m_130944_(ChatFormatting.DARK_RED, ChatFormatting.BOLD), true);
        }
        if (s.ticks > 0) {
            return false;
        }
        BlockPos hidingBed = BedHideEntity.hidingBed(player);
        // Only a seat under a bed counts when time runs out, whichever bed it is. The bed found by
        // start() is then replaced with the one actually used.
        if (hidingBed == null) {
            // Not under a bed when the countdown ends.
            beginSnapKill(level, player);
            // The snap effects fire now. The damage comes SNAP_KILL_TICKS later in tick(), and
            // that ends the run.
            s.phase = Phase.SNAP_KILL;
            s.ticks = SNAP_KILL_TICKS;
            return false;
        }
        s.bedPos = hidingBed;
        player.m_5661_(Component.m_237113_("...twenty seconds. Don't move. Don't make a sound.")
                .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC), true);
        HandEntity.descendOver(level, hidingBed);
        s.phase = Phase.HAND;
        s.ticks = HandEntity.totalTicks();
        s.handTicks = 0;
        // Listening begins as the hand descends, at the same moment the danger window opens.
        startListening(player, s);
        return false;
    }

    /**
     * The hand: once its visible beat has passed, the hider is blinded for
     * the rest of the descent; afterwards the blindness is cleared and the
     * knocking begins after a pause.
     */
    private static boolean tickHand(ServerLevel level, ServerPlayer player, State s) {
        s.handTicks++;
        if (!s.blinded && s.handTicks >= HandEntity.visibleBeatTicks()) {
            s.blinded = true;
            // Blindness runs for the rest of the hand's ticks plus 10, with a minimum of 1, so it
            // can't end before tickHand clears it by hand.
            int left = Math.max(1, s.ticks);
            player.m_7292_(new MobEffectInstance(MobEffects.f_19610_, left + 10, 255, false, false, false));
        }
        if (--s.ticks > 0) {
            return false;
        }
        if (s.blinded) {
            player.m_21195_(MobEffects.f_19610_);
        }
        s.phase = Phase.KNOCK_WAIT;
        s.ticks = GAP_TICKS;
        return false;
    }

    /** Knock on the nearest door KNOCK_COUNT times, then put the apparition in the doorway. */
    private static boolean tickKnocking(ServerLevel level, ServerPlayer player, State s) {
        if (s.doorPos == null) {
            DoorSpot spot = findNearestDoor(level, s.bedPos);
            if (spot == null) {
                // Without a door the KNOCKING and DOOR beats are skipped. WAIT is still a danger
                // window, so the survival clock and mic checks keep going.
                s.phase = Phase.WAIT; // no door to knock on - just keep the survival clock
                return false;
            }
            s.doorPos = spot.pos();
            s.doorFacing = spot.facing();
        }
        // Post-decrement: when ticks is 0 on entry (as set by KNOCK_WAIT), the first knock sounds
        // on the same tick. Each later knock comes KNOCK_SPACING_TICKS + 1 ticks after the one
        // before.
        if (s.ticks-- > 0) {
            return false;
        }
        level.m_5594_(null, s.doorPos, ModSounds.KNOCK.get(), SoundSource.HOSTILE, 1.3F, 1.0F);
        s.ticks = KNOCK_SPACING_TICKS;
        // The apparition spawns on the same tick as the third knock, not one spacing later.
        if (--s.knocksLeft > 0) {
            return false;
        }
        DoorApparitionEntity apparition = new DoorApparitionEntity(
                ModEntityTypes.DOOR_APPARITION.get(), level);
        // The apparition is placed at the centre of the block in front of the door, on its facing
        // side.
        Vec3 at = Vec3.m_82539_(s.doorPos.m_121945_(s.doorFacing)); // the block in front of the door
        apparition.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
        float yaw = s.doorFacing.m_122424_().m_122435_(); // face back toward the door
        apparition.m_146922_(yaw);
        apparition.f_19859_ = yaw;
        level.m_7967_(apparition);
        s.apparitionId = apparition.m_20148_();
        level.m_5594_(null, s.doorPos, ModSounds.BREATHING.get(), SoundSource.HOSTILE, 1.2F, 0.8F);
        s.phase = Phase.DOOR;
        s.ticks = DOOR_GRIN_TICKS;
        return false;
    }

    /** When the door time is up the apparition vanishes and the run waits. */
    private static boolean tickDoor(ServerLevel level, ServerPlayer player, State s) {
        if (--s.ticks > 0) {
            return false;
        }
        Entity apparition = s.apparitionId == null ? null : level.m_8791_(s.apparitionId);
        if (apparition != null) {
            apparition.m_146870_();
            level.m_6263_(null, apparition.m_20185_(), apparition.m_20186_(), apparition.m_20189_(),
                    ModSounds.TELEPORT_AWAY.get(), SoundSource.HOSTILE, 1.0F, 1.0F);
        }
        s.phase = Phase.WAIT; // the seated player waits out the survival clock
        return false;
    }

    /** Remove the doorway apparition, if one is still standing. */
    private static void despawnApparition(ServerLevel level, State s) {
        Entity apparition = s.apparitionId == null ? null : level.m_8791_(s.apparitionId);
        if (apparition != null) {
            apparition.m_146870_();
        }
        s.apparitionId = null;
    }

    /** Survived: tell the player and grant the advancement. */
    private static void finish(ServerPlayer player) {
        player.m_5661_(Component.m_237113_("...it's gone.")
                .m_130944_(ChatFormatting.GRAY, ChatFormatting.ITALIC), true);
        AdvancementGrants.grant(player, "under_the_bed");
    }

    /** Snap the player's view sideways and down, darken it and play the kill sounds. */
    private static void beginSnapKill(ServerLevel level, ServerPlayer player) {
        float snappedYaw = player.m_146908_() + (level.m_213780_().m_188499_() ? 100.0F : -100.0F);
        player.f_8906_.m_9774_(player.m_20185_(), player.m_20186_(), player.m_20189_(), snappedYaw, 80.0F);
        player.m_7292_(new MobEffectInstance(MobEffects.f_216964_, 40, 0, false, false));
        level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_11708_, SoundSource.HOSTILE, 1.4F, 0.6F);
        level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                ModSounds.GRAB.get(), SoundSource.HOSTILE, 1.2F, 0.8F);
        level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                ModSounds.KILL_SCREAM.get(), SoundSource.HOSTILE, 1.2F, 1.0F);
    }

    /** Nearest bed head block to the player, or null if none is in range. */
    private static BlockPos findNearestBed(ServerLevel level, ServerPlayer player) {
        BlockPos center = player.m_20183_();
        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;
        // The box is 29 x 11 x 29 around the player's block, and distance is measured in squares.
        // Only HEAD halves are counted, so each bed is seen once. On equal distances the first
        // found wins.
        for (BlockPos pos : BlockPos.m_121940_(center.m_7918_(-BED_SEARCH_RADIUS, -5, -BED_SEARCH_RADIUS),
                center.m_7918_(BED_SEARCH_RADIUS, 5, BED_SEARCH_RADIUS))) {
            BlockState state = level.m_8055_(pos);
            if (state.m_60734_() instanceof BedBlock && state.m_61143_(BedBlock.f_49440_) == BedPart.HEAD) {
                double dist = pos.m_123331_(center);
                if (dist < bestDist) {
                    bestDist = dist;
                    best = pos.m_7949_();
                }
            }
        }
        return best;
    }

    private record DoorSpot(BlockPos pos, Direction facing) {
    }

    /** Nearest door (lower half) and the direction it faces, or null if none is in range. */
    private static DoorSpot findNearestDoor(ServerLevel level, BlockPos from) {
        BlockPos best = null;
        Direction bestFacing = null;
        double bestDist = Double.MAX_VALUE;
        // The search is centred on the bed, not the player, with 4 blocks up and down. Only the
        // lower door halves are counted, so each door appears once.
        for (BlockPos pos : BlockPos.m_121940_(from.m_7918_(-DOOR_SEARCH_RADIUS, -4, -DOOR_SEARCH_RADIUS),
                from.m_7918_(DOOR_SEARCH_RADIUS, 4, DOOR_SEARCH_RADIUS))) {
            BlockState state = level.m_8055_(pos);
            if (state.m_60734_() instanceof DoorBlock
                    && state.m_61143_(BlockStateProperties.f_61401_) == DoubleBlockHalf.LOWER) {
                double dist = pos.m_123331_(from);
                if (dist < bestDist) {
                    bestDist = dist;
                    best = pos.m_7949_();
                    bestFacing = state.m_61143_(BlockStateProperties.f_61374_); // HORIZONTAL_FACING
                }
            }
        }
        return best == null ? null : new DoorSpot(best, bestFacing);
    }

}
