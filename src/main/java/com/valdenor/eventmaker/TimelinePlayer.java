package com.valdenor.eventmaker;

import com.valdenor.ValdeNor;
import com.valdenor.entity.GrabQte;
import com.valdenor.network.CameraNetwork;
import com.valdenor.network.EventMakerFlashPacket;
import com.valdenor.network.HuntShakePacket;
import com.valdenor.network.PuppetTiltPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Plays an {@link Timeline} on the server, one tick per server tick.
 *
 * <p>Scene-local coordinates are resolved against the origin captured once at start.
 *
 * <p>Actors are puppets. Their entity is built at its spawn tick, transformed by
 * interpolating the transform track, and posed by the animation track. The first
 * transform key is applied at spawn time, so actors never blink into place.
 */
public final class TimelinePlayer {

    private static final Map<UUID, TimelinePlayer> ACTIVE = new HashMap<>();

    private Timeline timeline;
    private final ServerLevel level;
    private final UUID targetId;
    private final Vec3 origin;
    private final float originYaw;

    private int tick;
    private int nextWorldKey;
    private boolean finished;
    private boolean scrubbing;

    private final Map<String, UUID> spawned = new HashMap<>();
    private final Map<String, Integer> lastPose = new HashMap<>();
    /** Earliest game time at which each actor may be (re)created - see spawnDue(). */
    private final Map<String, Integer> respawnCooldown = new HashMap<>();
    private int holdRemaining;
    private String holdActorId = "";
    private GrabQte qte;

    private TimelinePlayer(Timeline timeline, ServerLevel level, ServerPlayer target, boolean useAnchor) {
        this.timeline = timeline;
        this.level = level;
        this.targetId = target.m_20148_();
        // Anchored playback uses the timeline's captured anchor; otherwise the player's
        // live spot and yaw become the origin.
        if (useAnchor && timeline.hasAnchor) {
            this.origin = new Vec3(timeline.anchorX, timeline.anchorY, timeline.anchorZ);
            this.originYaw = timeline.anchorYaw;
        } else {
            this.origin = target.m_20182_();
            this.originYaw = target.m_146908_();
        }
    }

    /** Whether {@code t} is authored at exactly this scene's captured anchor and yaw. */
    private boolean sameAnchor(Timeline t) {
        // A timeline without an anchor always counts as the same place, so scrubbing it keeps the
        // running scene.
        return !t.hasAnchor
                || (Math.abs(origin.f_82479_ - t.anchorX) < 1.0e-4
                        && Math.abs(origin.f_82480_ - t.anchorY) < 1.0e-4
                        && Math.abs(origin.f_82481_ - t.anchorZ) < 1.0e-4
                        && Math.abs(originYaw - t.anchorYaw) < 0.001);
    }

    /** Starts a timeline for {@code target}, replacing any scene already running. */
    public static boolean start(ServerLevel level, ServerPlayer target, Timeline timeline, boolean preview) {
        if (timeline == null || level == null || target == null) return false;
        TimelinePlayer next = new TimelinePlayer(timeline, level, target, preview);
        handOver(target, next);
        // handOver has already removed and cleaned the previous scene for this player.
        ACTIVE.put(target.m_20148_(), next);
        ValdeNor.LOGGER.info("Event Maker: playing '{}' for {} ({} ticks, {} actors){}",
                timeline.name, target.m_36316_().getName(), timeline.durationTicks,
                timeline.actors.size(), preview ? " [preview]" : "");
        return true;
    }

    /**
     * Shows {@code target} the scene at {@code tick} for live scrubbing. No world
     * events fire - this parks on a frame, it does not play.
     */
    public static void scrub(ServerLevel level, ServerPlayer target, Timeline timeline, int tick) {
        if (timeline == null || level == null || target == null) return;
        TimelinePlayer p = ACTIVE.get(target.m_20148_());
        // Rebuild when not already scrubbing or when the anchor changed, keeping the
        // live entities otherwise.
        if (p == null || !p.scrubbing || !p.sameAnchor(timeline)) {
            TimelinePlayer next = new TimelinePlayer(timeline, level, target, true);
            next.scrubbing = true;
            handOver(target, next);
            ACTIVE.put(target.m_20148_(), next);
            p = next;
        }
        p.timeline = timeline;
        // Ticks below zero are clamped to frame 0.
        p.tick = Math.max(0, tick);
        p.step(target);
    }

    /**
     * Keeps surviving actor puppets alive across a scene rebuild at the SAME anchor,
     * so they do not vanish and respawn. An actor carries over when the new scene still
     * has it and its entity type is unchanged. Everything else is released by
     * `old.cleanUp()`.
     */
    private static void handOver(ServerPlayer target, TimelinePlayer next) {
        TimelinePlayer old = ACTIVE.remove(target.m_20148_());
        if (old == null) return;
        boolean samePlace = old.level == next.level
                && old.origin.m_82557_(next.origin) < 1.0e-6
                && Math.abs(Mth.m_14177_(old.originYaw - next.originYaw)) < 0.001;
        if (samePlace) {
            for (Timeline.Actor a : next.timeline.actors) {
                UUID id = old.spawned.get(a.id);
                Entity e = id == null ? null : old.level.m_8791_(id);
                // Dead, missing or retyped puppets are left in old.spawned, so cleanUp removes
                // them.
                if (e == null || !e.m_6084_() || !matchesType(e, a)) continue;
                // A carried actor is taken out of the old scene, so old.cleanUp() leaves its
                // entity alive.
                old.spawned.remove(a.id);
                next.spawned.put(a.id, id);
            }
        }
        // Entities not carried over are discarded, and any QTE is ended, before the new scene
        // takes over.
        old.cleanUp();
    }

    private static boolean matchesType(Entity e, Timeline.Actor a) {
        ActorCatalog.Entry entry = ActorCatalog.get(a.entityType);
        return entry != null && entry.type == e.m_6095_();
    }

    /** Live actor id -> entity network id for the actors spawned now, for frame lookup. */
    public static Map<String, Integer> sceneEntities(ServerPlayer target) {
        Map<String, Integer> out = new HashMap<>();
        TimelinePlayer p = ACTIVE.get(target.m_20148_());
        if (p == null) return out;
        for (Map.Entry<String, UUID> e : p.spawned.entrySet()) {
            Entity ent = p.level.m_8791_(e.getValue());
            if (ent != null) out.put(e.getKey(), ent.m_19879_());
        }
        return out;
    }

    /** Whether {@code target} is currently parked in a scene for scrubbing. */
    public static boolean isScrubbing(ServerPlayer target) {
        TimelinePlayer p = ACTIVE.get(target.m_20148_());
        return p != null && p.scrubbing;
    }

    public static void stop(ServerPlayer target) {
        if (target == null) return;
        TimelinePlayer p = ACTIVE.remove(target.m_20148_());
        if (p != null) p.cleanUp();
    }

    public static boolean isRunning(ServerPlayer target) {
        return target != null && ACTIVE.containsKey(target.m_20148_());
    }

    public static void tickAll(MinecraftServer server) {
        if (ACTIVE.isEmpty()) return;
        Map<UUID, TimelinePlayer> done = new HashMap<>();
        // The loop runs over a copy, since triggers fired on finish may start or stop scenes.
        for (Map.Entry<UUID, TimelinePlayer> e : new ArrayList<>(ACTIVE.entrySet())) {
            TimelinePlayer p = e.getValue();
            ServerPlayer target = server.m_6846_().m_11259_(e.getKey());
            // Scenes whose player has left or died are cleaned up without playing any further.
            if (target == null || !target.m_6084_()) {
                p.cleanUp();
                done.put(e.getKey(), p);
                continue;
            }
            p.step(target);
            if (p.finished) {
                p.cleanUp();
                done.put(e.getKey(), p);
            }
        }
        // Removal happens after the loop, so the iteration is never disturbed; a scene that a
        // finished one chained into under the same player stays.
        done.forEach(ACTIVE::remove);
    }

    private void cleanUp() {
        for (UUID id : spawned.values()) {
            Entity e = level.m_8791_(id);
            if (e != null) {
                PuppetControl.release(e);
                e.m_146870_();
            }
        }
        spawned.clear();
        if (qte != null) {
            ServerPlayer t = level.m_7654_().m_6846_().m_11259_(targetId);
            if (t != null) qte.end(t);
            qte = null;
        }
    }

    private void step(ServerPlayer target) {
        spawnDue();
        driveActors();
        // Scrubbing never advances tick, so a parked scene never finishes by itself.
        if (scrubbing) return; // a parked frame fires no events and holds no QTE
        fireWorldKeys(target);
        tickHold(target);
        tick++;
        // Past the last tick the project is finished; the triggers decide what follows.
        if (tick > timeline.durationTicks) {
            finished = true;
            TimelineTriggers.onProjectFinished(level, target, timeline.name);
        }
    }

    /** Builds actors whose spawn tick has arrived and removes ones past their range. */
    private void spawnDue() {
        Set<String> wanted = new HashSet<>();
        for (Timeline.Actor a : timeline.actors) wanted.add(a.id);

        // Anything spawned that this timeline no longer names is removed.
        for (String id : new ArrayList<>(spawned.keySet())) {
            if (!wanted.contains(id)) {
                // lastPose is dropped as well, so an actor that reappears under the same id gets
                // its pose pushed again.
                Entity orphan = level.m_8791_(spawned.remove(id));
                if (orphan != null) {
                    PuppetControl.release(orphan);
                    orphan.m_146870_();
                }
                lastPose.remove(id);
            }
        }

        for (Timeline.Actor a : timeline.actors) {
            // A negative despawnTick keeps the actor to the end; despawnTick itself is exclusive.
            boolean shouldExist = tick >= a.spawnTick && (a.despawnTick < 0 || tick < a.despawnTick);
            UUID id = spawned.get(a.id);
            Entity existing = id == null ? null : level.m_8791_(id);

            if (!shouldExist) {
                if (existing != null) {
                    PuppetControl.release(existing);
                    existing.m_146870_();
                    spawned.remove(a.id);
                }
                continue;
            }
            // Editing the actor's entity type invalidates the live one - rebuild it.
            if (existing != null && !matchesType(existing, a)) {
                PuppetControl.release(existing);
                existing.m_146870_();
                spawned.remove(a.id);
                existing = null;
            }
            if (existing != null) continue;

            // Throttle recreation. An actor that discards its own entity each tick would
            // otherwise respawn every server tick. Allow at most one rebuild per 10 ticks.
            int now = (int) (level.m_46467_() & 0x7fffffff);
            // Game time is masked to a non-negative int; the cooldown stores now + 10 and skips
            // rebuilding while it is still ahead of the current time.
            if (respawnCooldown.getOrDefault(a.id, 0) > now) continue;
            respawnCooldown.put(a.id, now + 10);

            // The actor id is still mapped only when the entity was lost without spawnDue removing
            // it, so this marks a rebuild rather than a first spawn.
            boolean isRespawn = spawned.containsKey(a.id);
            Entity e = spawnActor(a);
            if (e != null) {
                spawned.put(a.id, e.m_20148_());
                lastPose.remove(a.id);
                if (isRespawn) {
                    ValdeNor.LOGGER.warn("Event Maker: actor {} ({}) discarded itself and was rebuilt - its tick is not respecting the puppet guard", a.id, a.entityType);
                }
            }
        }
    }

    /** A live entity from the actor's catalog type, or null when the type is unknown. */
    private Entity spawnActor(Timeline.Actor a) {
        ActorCatalog.Entry entry = ActorCatalog.get(a.entityType);
        if (entry == null) return null;
        try {
            Entity e = entry.type.m_20615_(level);
            if (e == null) return null;
            Vec3 at = resolve(firstPos(a));
            e.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, firstYaw(a), 0f);
            PuppetControl.mark(e);
            // The puppet tag marks the entity as a scene puppet.
            e.m_20049_("valdenor_puppet");
            level.m_7967_(e);
            return e;
        } catch (Exception ex) {
            ValdeNor.LOGGER.error("Event Maker: could not spawn actor {} ({})", a.id, a.entityType, ex);
            return null;
        }
    }

    private void driveActors() {
        for (Timeline.Actor a : timeline.actors) {
            UUID id = spawned.get(a.id);
            if (id == null) continue;
            Entity e = level.m_8791_(id);
            if (e == null) {
                // A vanished entity is unmapped so that spawnDue rebuilds it.
                spawned.remove(a.id);
                continue;
            }
            applyTransform(e, a);
            applyPose(e, a);
        }
    }

    private void applyTransform(Entity e, Timeline.Actor a) {
        if (a.transform.isEmpty()) return;
        Timeline.TransformKey before = null;
        Timeline.TransformKey after = null;
        for (Timeline.TransformKey k : a.transform) {
            if (k.tick <= tick) before = k;
            else { after = k; break; }
        }
        // Before the first key the actor sits on that first key, matching where spawnActor placed
        // it.
        if (before == null) before = a.transform.get(0);

        double x, y, z;
        float yaw, pitch, roll;
        // Past the last key, or with two keys on the same tick, the pose holds at the earlier key;
        // the equal-tick check also guards the division below against zero.
        if (after == null || after.tick == before.tick) {
            x = before.x; y = before.y; z = before.z;
            yaw = before.yaw; pitch = before.pitch; roll = before.roll;
        } else {
            // Fraction of the way between the two keys, for example tick 15 between keys at 10 and
            // 20 gives 0.5, which is then shaped by the earlier key's ease.
            float raw = (float) (tick - before.tick) / (after.tick - before.tick);
            float t = ease(before.ease, Mth.m_14036_(raw, 0f, 1f));
            x = Mth.m_14139_(t, before.x, after.x);
            y = Mth.m_14139_(t, before.y, after.y);
            z = Mth.m_14139_(t, before.z, after.z);
            // Yaw takes the shortest way round: going from 170 to -170 wraps the difference to 20,
            // not -340.
            yaw = before.yaw + Mth.m_14177_(after.yaw - before.yaw) * t;
            pitch = Mth.m_14179_(t, before.pitch, after.pitch);
            roll = Mth.m_14179_(t, before.roll, after.roll);
        }

        Vec3 world = resolve(new Vec3(x, y, z));
        // Facing is in scene space too, so it carries the origin's yaw on top.
        float worldYaw = yaw + originYaw;
        e.m_7678_(world.f_82479_, world.f_82480_, world.f_82481_, worldYaw, 0f);
        // Pitch and roll are sent to the tracking clients separately, and only when
        // they change (with a periodic refresh).
        sendTilt(e, a.id, pitch, roll);
        e.m_5616_(worldYaw);
        e.m_5618_(worldYaw);
        // Previous-tick rotation and position are set equal to the current ones, so clients draw
        // no interpolation between ticks and the puppet moves exactly as keyed.
        e.f_19859_ = worldYaw;
        e.f_19860_ = 0f;
        e.f_19854_ = world.f_82479_; e.f_19855_ = world.f_82480_; e.f_19856_ = world.f_82481_;
        // Clear any gravity/push velocity. A puppet is repositioned explicitly each
        // tick, so pushing it would only fight the transform we just applied.
        e.m_20256_(Vec3.f_82478_);
        // No-gravity keeps the puppet from sinking between the explicit repositionings.
        e.m_20242_(true);
        // Keep the puppet from accumulating fall distance.
        e.f_19789_ = 0f;
        if (e instanceof LivingEntity living) {
            living.f_20884_ = worldYaw;
            living.f_20886_ = worldYaw;
        }
    }

    private final Map<String, float[]> lastTilt = new HashMap<>();

    private void sendTilt(Entity e, String actorId, float pitch, float roll) {
        // Resend only on a change or a new entity, plus a refresh every 20 ticks.
        float[] last = lastTilt.get(actorId);
        boolean changed = last == null
                || Math.abs(last[0] - pitch) > 0.05F || Math.abs(last[1] - roll) > 0.05F
                || (int) last[2] != e.m_19879_();
        // Unchanged tilt is still resent on every 20th game tick, so clients that begin tracking
        // later pick it up.
        if (!changed && level.m_46467_() % 20L != 0L) return;
        lastTilt.put(actorId, new float[] {pitch, roll, e.m_19879_()});
        CameraNetwork.CHANNEL.send(
                PacketDistributor.TRACKING_ENTITY.with(() -> e),
                new PuppetTiltPacket(e.m_19879_(), pitch, roll));
    }

    private void applyPose(Entity e, Timeline.Actor a) {
        // Poses are applied only to Puppetable entities, and unknown pose names are ignored.
        if (!(e instanceof Puppetable p) || a.animation.isEmpty()) return;
        Timeline.AnimationKey current = null;
        for (Timeline.AnimationKey k : a.animation) {
            // Keys are assumed sorted; the last key at or before the current tick wins.
            if (k.tick <= tick) current = k; else break;
        }
        if (current == null) return;
        String[] poses = p.puppetPoses();
        int index = -1;
        for (int i = 0; i < poses.length; i++) {
            if (poses[i].equalsIgnoreCase(current.pose)) { index = i; break; }
        }
        if (index < 0) return;
        // Only push on change.
        Integer last = lastPose.get(a.id);
        // last is compared by value here; a null last means this actor has had no pose since it
        // was last (re)built.
        if (last == null || last != index) {
            lastPose.put(a.id, index);
            p.setPuppetPose(index);
        }
    }

    private void fireWorldKeys(ServerPlayer target) {
        // World keys are consumed in list order with a cursor, so each fires at most once per run,
        // and several keys due on the same tick all fire together. This relies on worldTracks
        // being sorted by tick.
        while (nextWorldKey < timeline.worldTracks.size()
                && timeline.worldTracks.get(nextWorldKey).tick <= tick) {
            fire(timeline.worldTracks.get(nextWorldKey), target);
            nextWorldKey++;
        }
    }

    private void fire(Timeline.WorldKey k, ServerPlayer target) {
        // A failing key is logged and skipped so one bad entry cannot halt the rest of the scene.
        try {
            switch (k.type) {
                case "block" -> fireBlock(k);
                case "sound" -> fireSound(k, target);
                case "shake" -> CameraNetwork.CHANNEL.send(
                        PacketDistributor.PLAYER.with(() -> target),
                        new HuntShakePacket(k.durationTicks, false));
                case "flash" -> CameraNetwork.CHANNEL.send(
                        PacketDistributor.PLAYER.with(() -> target),
                        new EventMakerFlashPacket(k.color, k.durationTicks));
                case "particle" -> fireParticle(k);
                case "hold" -> beginHold(k, target);
                default -> { }
            }
        } catch (Exception e) {
            ValdeNor.LOGGER.error("Event Maker: world key {} at tick {} failed", k.type, k.tick, e);
        }
    }

    private void fireBlock(Timeline.WorldKey k) {
        Vec3 at = resolve(new Vec3(k.bx, k.by, k.bz));
        BlockPos pos = BlockPos.m_274446_(at);
        BlockState state = level.m_8055_(pos);
        switch (k.action) {
            case "openDoor", "closeDoor" -> {
                if (state.m_60734_() instanceof DoorBlock door) {
                    // The boolean picks the door state: true opens, false closes.
                    door.m_153165_(null, level, state, pos, k.action.equals("openDoor"));
                }
            }
            case "break" -> level.m_46961_(pos, false);
            case "place" -> {
                Block b = ForgeRegistries.BLOCKS.getValue(new ResourceLocation(k.block));
                if (b != null) level.m_46597_(pos, b.m_49966_());
            }
            default -> { }
        }
    }

    private void fireSound(Timeline.WorldKey k, ServerPlayer target) {
        SoundEvent sound = ForgeRegistries.SOUND_EVENTS
                .getValue(new ResourceLocation(k.sound));
        if (sound == null) return;
        if (k.relative) {
            // Relative sounds play at the player rather than at a scene position.
            target.m_6330_(sound, SoundSource.HOSTILE, k.volume, k.soundPitch);
            return;
        }
        Vec3 at = resolve(new Vec3(k.sx, k.sy, k.sz));
        level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, sound,
                SoundSource.HOSTILE, k.volume, k.soundPitch);
    }

    private void fireParticle(Timeline.WorldKey k) {
        ParticleType<?> type = ForgeRegistries.PARTICLE_TYPES
                .getValue(new ResourceLocation(k.particle));
        // Only particle types with no extra data can be sent here; any other type is skipped.
        if (!(type instanceof SimpleParticleType simple)) return;
        Vec3 at = resolve(new Vec3(k.sx, k.sy, k.sz));
        level.m_8767_(simple, at.f_82479_, at.f_82480_, at.f_82481_, k.count, k.spread, k.spread, k.spread, 0.02);
    }

    private void beginHold(Timeline.WorldKey k, ServerPlayer target) {
        // A hold lasts at least one tick even when holdTicks is zero or negative.
        holdRemaining = Math.max(1, k.holdTicks);
        holdActorId = k.actorId == null ? "" : k.actorId;
        // A new hold replaces any earlier one, including its holder id and its QTE.
        if (k.qte) qte = GrabQte.begin(target, 1);
    }

    /**
     * While a hold is active the player is pinned in place - next to the held actor
     * when there is one - and the grab QTE, if any, is ticked.
     */
    private void tickHold(ServerPlayer target) {
        if (holdRemaining <= 0) return;
        holdRemaining--;

        Entity holder = null;
        if (!holdActorId.isEmpty()) {
            UUID id = spawned.get(holdActorId);
            holder = id == null ? null : level.m_8791_(id);
        }
        if (holder != null) {
            // Stand just off the held actor, facing it.
            double yaw = Math.toRadians(holder.m_146908_());
            // The player stands 0.9 blocks in front of the holder along its facing, for example
            // yaw 0 puts the player at +0.9 on Z.
            double hx = holder.m_20185_() - Math.sin(yaw) * 0.9;
            double hz = holder.m_20189_() + Math.cos(yaw) * 0.9;
            double dx = holder.m_20185_() - hx;
            double dz = holder.m_20189_() - hz;
            // A near-zero offset makes atan2 unreliable, so the facing falls back to the holder's
            // yaw turned half round.
            float faceYaw = dx * dx + dz * dz < 1.0e-4
                    ? holder.m_146908_() + 180f
                    : (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
            // Teleporting through the connection each tick pins the player in place, with pitch
            // fixed at 10 degrees down toward the holder.
            target.f_8906_.m_9774_(hx, holder.m_20186_(), hz, faceYaw, 10f);
        } else {
            // Hold the position, keeping the player's current facing.
            target.f_8906_.m_9774_(target.m_20185_(), target.m_20186_(), target.m_20189_(), target.m_146908_(), target.m_146909_());
        }

        if (qte != null) {
            qte.tick();
            qte.send(target);
            // A won QTE ends the hold at once.
            if (qte.won()) {
                qte.end(target);
                qte = null;
                holdRemaining = 0;
            } else if (qte.lost()) {
                // A lost grab ends the QTE; the hold runs on.
                qte.end(target);
                qte = null;
            }
        }
        // A hold that runs out ends any QTE still open.
        if (holdRemaining <= 0 && qte != null) {
            qte.end(target);
            qte = null;
        }
    }

    /** Scene-local to world coordinates: rotate around Y by the origin's yaw, then translate. */
    private Vec3 resolve(Vec3 offset) {
        double rad = Math.toRadians(originYaw);
        double cos = Math.cos(rad);
        double sin = Math.sin(rad);
        // Standard rotation about Y by the origin yaw: with yaw 90 an offset of (1, 0, 0) becomes
        // (0, 0, 1) before the translation.
        double rx = offset.f_82479_ * cos - offset.f_82481_ * sin;
        double rz = offset.f_82481_ * cos + offset.f_82479_ * sin;
        return new Vec3(origin.f_82479_ + rx, origin.f_82480_ + offset.f_82480_, origin.f_82481_ + rz);
    }

    private Vec3 firstPos(Timeline.Actor a) {
        return a.transform.isEmpty() ? Vec3.f_82478_
                : new Vec3(a.transform.get(0).x, a.transform.get(0).y, a.transform.get(0).z);
    }

    private float firstYaw(Timeline.Actor a) {
        // Spawn facing is in scene space too, so it carries the same yaw offset the
        // transform keys get in applyTransform().
        return a.transform.isEmpty() ? originYaw : a.transform.get(0).yaw + originYaw;
    }

    private static float ease(String mode, float t) {
        if (mode == null) return t;
        return switch (mode) {
            case "linear" -> t;
            case "in" -> t * t;
            case "out" -> 1f - (1f - t) * (1f - t);
            // Step holds the earlier key's value right up until the next key takes over.
            case "step" -> 0f;
            // Any other mode, including unknown names, eases in and out: quadratic up to the
            // midpoint, then mirrored.
            default -> t < 0.5f ? 2f * t * t : 1f - (-2f * t + 2f) * (-2f * t + 2f) / 2f;
        };
    }
}
