package com.valdenor.eventmaker;

import java.util.ArrayList;
import java.util.List;

/**
 * One event project: a trigger policy, a timed transform/animation sequence
 * per actor, and world keys. Plain data - Gson reads and writes it directly.
 *
 * Time is in ticks from 0 (20 ticks per second at normal tick rate).
 */
public final class Timeline {

    /** Project file format version. */
    public static final int CURRENT_FORMAT = 1;

    public int formatVersion = CURRENT_FORMAT;
    public String name = "untitled";
    public String notes = "";
    /**
     * At 20 ticks per second, 200 ticks is 10 seconds.
     */
    public int durationTicks = 200; // 10 s default
    public Trigger trigger = new Trigger();
    public List<Actor> actors = new ArrayList<>();
    public List<WorldKey> worldTracks = new ArrayList<>();

    // Optional anchor position and yaw for the project.
    public boolean hasAnchor;
    public double anchorX, anchorY, anchorZ;
    public float anchorYaw;

    public Timeline() {
    }

    public Timeline(String name) {
        this.name = name;
    }

    public static final class Trigger {
        /** Trigger kind; "command" by default. */
        public String type = "command";
        /**
         * Each Trigger field falls back to its default when a file leaves it out.
         */
        public double maxDistance = 16.0;
        /** cos of the max angle between the player's look and the event. */
        public double minDot = 0.6;
        public float naturalChance = 0.10f;
        public boolean nightOnly = false;
        public boolean indoorsOnly = false;
        public String after = "";
    }

    public static final class Actor {
        public String id = "actor1";
        public String entityType = "valdenor:verity";
        public List<TransformKey> transform = new ArrayList<>();
        public List<AnimationKey> animation = new ArrayList<>();
        public int spawnTick = 0;
        /**
         * With -1 the actor is kept to the end of the timeline rather than removed at a set tick.
         */
        public int despawnTick = -1; // -1 = no despawn tick set
    }

    public static final class TransformKey {
        public int tick;
        public double x, y, z;
        public float yaw, pitch;
        public float roll;
        /** Easing toward this key; "inout" by default. */
        public String ease = "inout";
    }

    public static final class AnimationKey {
        public int tick;
        public String pose = "";
    }

    public static final class WorldKey {
        public int tick;
        public String type = "sound";
        public String action = "openDoor";
        public int bx, by, bz;
        public String block = "minecraft:stone";
        /** Sound registry id. */
        public String sound = "valdenor:knock";
        public boolean relative;
        public float volume = 1f;
        /** Sound pitch; 0.5 plays an octave down. */
        public float soundPitch = 1f;
        public double sx, sy, sz;
        public float amount = 3f;
        public int durationTicks = 20;
        // Color as 0xAARRGGBB (0x60000000 = translucent black).
        public int color = 0x60000000;
        public String actorId = "";
        /**
         * Only "hold" keys add this length; for a hold at tick 100, contentEnd() reaches 140.
         */
        public int holdTicks = 40; // length of a "hold" key, counted in contentEnd()
        public boolean qte = false;
        public String particle = "minecraft:smoke";
        public int count = 10;
        public double spread = 0.5;
    }

    /** Fix up anything a hand-edited or partially-written file left missing. */
    public void sanitise() {
        if (name == null || name.isBlank()) {
            name = "untitled";
        }
        if (notes == null) {
            notes = "";
        }
        if (trigger == null) {
            trigger = new Trigger();
        }
        if (actors == null) {
            actors = new ArrayList<>();
        }
        if (worldTracks == null) {
            worldTracks = new ArrayList<>();
        }
        // Zero or negative durations from a file are raised to 1 tick.
        durationTicks = Math.max(1, durationTicks);
        for (Actor a : actors) {
            if (a.transform == null) {
                a.transform = new ArrayList<>();
            }
            if (a.animation == null) {
                a.animation = new ArrayList<>();
            }
            // Keys are sorted by tick so playback can read them in order; sort is stable, so keys
            // sharing a tick keep their file order.
            a.transform.sort((p, q) -> Integer.compare(p.tick, q.tick));
            a.animation.sort((p, q) -> Integer.compare(p.tick, q.tick));
        }
        // Actor ids are not checked for duplicates here; actor() returns only the first match.
        worldTracks.sort((p, q) -> Integer.compare(p.tick, q.tick));
    }

    /** First actor with id, or null. */
    public Actor actor(String id) {
        for (Actor a : actors) {
            if (a.id.equals(id)) {
                return a;
            }
        }
        return null;
    }

    /** New actor id, numbered from the entity type (verity1, verity2...). */
    public String freshActorId(String entityType) {
        // "valdenor:verity" gives base "verity"; the first free number wins, so with verity1
        // taken this returns verity2.
        String base = entityType.contains(":") ? entityType.substring(entityType.indexOf(':') + 1) : entityType;
        int n = 1;
        while (actor(base + n) != null) {
            n++;
        }
        return base + n;
    }

    /** The latest tick anything in the project touches (actor keys + world keys). */
    public int contentEnd() {
        int end = 0;
        for (Actor a : actors) {
            for (TransformKey k : a.transform) {
                end = Math.max(end, k.tick);
            }
            for (AnimationKey k : a.animation) {
                end = Math.max(end, k.tick);
            }
        }
        for (WorldKey k : worldTracks) {
            // Assumes sanitise() has run so no actor's key lists are null.
            end = Math.max(end, k.tick + (k.type.equals("hold") ? k.holdTicks : 0));
        }
        return end;
    }
}
