package com.valdenor.config;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * the knobs you turn to dial this in for your game - how hard things hit,
 * how often things spawn, how long the chases and searches last.
 */
public final class ModSettings {

    /**
     * built once in the static block below, so every value field is assigned before this spec
     * exists and none can be read before it.
     */
    public static final ForgeConfigSpec SPEC;

    // --- difficulty ---

    /** how hard everything the mod spawns actually hits. */
    public static final ForgeConfigSpec.DoubleValue HARDNESS;

    /** worn armor does literally nothing against anything the mod spawns. */
    public static final ForgeConfigSpec.BooleanValue MONSTERS_IGNORE_ARMOR;

    /** the first in-game day anything can actually kill the player. */
    public static final ForgeConfigSpec.IntValue FIRST_DANGEROUS_DAY;

    // --- spawn rates / event timing ---

    /** shortest gap (minutes) between one natural scare and the next, per player. */
    public static final ForgeConfigSpec.IntValue EVENT_COOLDOWN_MIN_MINUTES;

    /** longest gap (minutes) between one natural scare and the next, per player. */
    public static final ForgeConfigSpec.IntValue EVENT_COOLDOWN_MAX_MINUTES;

    /** master switch - off means nothing in the mod ever happens on its own. */
    public static final ForgeConfigSpec.BooleanValue NATURAL_EVENTS_ENABLED;

    /** slows vanilla's own mob spawning so the mod's stuff isn't competing with zombies/skeletons. */
    public static final ForgeConfigSpec.BooleanValue VANILLA_MOB_THROTTLE_ENABLED;

    // --- per-monster timers and speed ---

    /** movement speed multiplier for every monster the mod adds. 1.0 = normal. */
    public static final ForgeConfigSpec.DoubleValue MONSTER_SPEED_MULTIPLIER;

    /** seconds you must survive once the hunt's actual chase begins. */
    public static final ForgeConfigSpec.IntValue HUNT_CHASE_SECONDS;

    /** seconds you must survive the colossus chasing you. */
    public static final ForgeConfigSpec.IntValue COLOSSUS_SURVIVE_SECONDS;

    /** how long the stalker will search your house before giving up on finding you. */
    public static final ForgeConfigSpec.IntValue HIDE_SEARCH_MAX_SECONDS;

    // --- event toggles ---

    /** master switch for the hardcore death procession. off by default. */
    public static final ForgeConfigSpec.BooleanValue DEATH_PROCESSION_ENABLED;

    /** master switch for the break-in event. */
    public static final ForgeConfigSpec.BooleanValue BREAK_IN_EVENT_ENABLED;

    static {
        // push/pop pairs group keys into sections; each push must be matched by a pop or the
        // following keys land inside the wrong section.
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();

        b.push("difficulty");
        HARDNESS = b.comment("Damage multiplier for every hit this mod's monsters land on a player. 1.0 = normal.")
                .defineInRange("hardness", 1.0d, 0.25d, 3.0d);
        MONSTERS_IGNORE_ARMOR = b.comment("If true, this mod's monsters ignore worn armor entirely - full damage no matter what you're wearing.")
                .define("monstersIgnoreArmor", false);
        FIRST_DANGEROUS_DAY = b.comment("First in-game day something can actually kill you. Day 1 is always ambient-only, regardless.")
                .defineInRange("firstDangerousDay", 2, 1, 10);
        b.pop();

        b.push("spawnRates");
        // the min and max cooldown ranges overlap (1-30 and 1-60) and nothing here stops min from
        // being set above max, so whatever reads these must cope with that.
        EVENT_COOLDOWN_MIN_MINUTES = b.comment("Shortest gap, in minutes, between one natural scare and the next for a player.")
                .defineInRange("eventCooldownMinMinutes", 10, 1, 30);
        EVENT_COOLDOWN_MAX_MINUTES = b.comment("Longest gap, in minutes, between one natural scare and the next for a player.")
                .defineInRange("eventCooldownMaxMinutes", 20, 1, 60);
        NATURAL_EVENTS_ENABLED = b.comment("If false, nothing in this mod ever triggers on its own - only /startevent commands do anything.")
                .define("naturalEventsEnabled", true);
        // this only defines the switch; the 1.5x figure in the comment text is not applied in this
        // file.
        VANILLA_MOB_THROTTLE_ENABLED = b.comment("If true, ordinary hostile mobs (zombies, skeletons...) spawn about 1.5x less often, so they don't compete with this mod's own monsters.")
                .define("vanillaMobThrottleEnabled", true);
        b.pop();

        b.push("monsters");
        MONSTER_SPEED_MULTIPLIER = b.comment("Movement speed multiplier for every monster this mod adds. 1.0 = normal.")
                .defineInRange("monsterSpeedMultiplier", 1.0d, 0.5d, 2.0d);
        HUNT_CHASE_SECONDS = b.comment("Seconds you must survive once the Hunt's real chase begins.")
                .defineInRange("huntChaseSeconds", 30, 10, 120);
        COLOSSUS_SURVIVE_SECONDS = b.comment("Seconds you must survive the Colossus chasing you.")
                .defineInRange("colossusSurviveSeconds", 40, 10, 120);
        // range 30-600 seconds, so at most ten minutes of searching.
        HIDE_SEARCH_MAX_SECONDS = b.comment("Longest the Stalker will search your house during a Hide/Break-In event before giving up.")
                .defineInRange("hideSearchMaxSeconds", 180, 30, 600);
        b.pop();

        b.push("events");
        // defaults to false, unlike the other event toggles, so the procession has to be opted
        // into.
        DEATH_PROCESSION_ENABLED = b.comment("Master switch for the hardcore death procession.")
                .define("deathProcessionEnabled", false);
        BREAK_IN_EVENT_ENABLED = b.comment("Master switch for the Break-In event.")
                .define("breakInEventEnabled", true);
        b.pop();

        SPEC = b.build();
    }

    /**
     * holds only static config, so it is never instantiated.
     */
    private ModSettings() {}
}
