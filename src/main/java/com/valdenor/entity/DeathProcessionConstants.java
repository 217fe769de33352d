package com.valdenor.entity;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

/**
 * Geometry and timing for the Death Procession.
 */
public final class DeathProcessionConstants {

    private DeathProcessionConstants() {}

    /**
     * Key of the procession dimension; only players may join it, see
     * DeathProcessionEvents.onEntityJoin.
     */
    public static final ResourceKey<Level> BEYOND_KEY = ResourceKey.m_135785_(Registries.f_256858_,
            new ResourceLocation("valdenor", "the_beyond"));

    /** Top of the floor. */
    public static final int FLOOR_TOP_Y = 3;

    /** Standing Y on the floor (one above {@link #FLOOR_TOP_Y}). */
    public static final int STAND_Y = FLOOR_TOP_Y + 1;

    /** Arena centre X/Z. */
    public static final int ARENA_X = 0;
    public static final int ARENA_Z = 0;

    /**
     * Length of the grave-hall path, plus the spacing of its rows and monsters.
     */
    public static final int PATH_LENGTH = 28;
    public static final int ROW_OFFSET = 3;
    public static final int MONSTER_SPACING = 4;

    /**
     * The grave sits at Z -30 and the mini colossus at Z -40, both inside BARRIER_MIN_Z of -45.
     */
    public static final int GRAVE_Z = -30;
    public static final int COLOSSUS_MINI_Z = -40;

    /** Arena bounds; the player is kept inside them until frozen. */
    public static final int BARRIER_MIN_X = -20;
    public static final int BARRIER_MAX_X = 20;
    public static final int BARRIER_MIN_Z = -45;
    public static final int BARRIER_MAX_Z = 10;

    public static final int RING_STALKER_COUNT = 8;
    public static final double SURROUND_RADIUS = 2.5;
    public static final double TOUCH_RADIUS    = 0.6;

    public static final double RUIN_WATCH_RADIUS = 9.0;
    public static final double RUIN_WATCH_ORBIT_SPEED = 0.01;
    /** Camera height above the overworld spawn during the ruin phase. */
    public static final double RUIN_VIEW_HEIGHT = 20.0;

    /* ---- Dark room — built high above the spawn in the Overworld ---- */
    public static final int SKY_ROOM_Y = 250;
    public static final int DARK_ROOM_RADIUS = 10;
    public static final int DARK_ROOM_HEIGHT = 12;
    public static final double DARK_MONSTER_RADIUS = 4.0;
    public static final int DARK_MONSTER_COUNT = 6;

    /* ---- Timeline (server-side tick values) ---- */
    public static final int CHAT_TICK = 200;          // 10 s — “It's time for you to go.”
    /**
     * The black screen starts at 710 and holds 40 ticks, ending at 750, the same tick the surround
     * starts.
     */
    public static final int BLACK_START_TICK = 710;
    public static final int BLACK_HOLD_TICKS = 40;
    public static final int SURROUND_START_TICK = 750;
    /**
     * 750 + 100 = 850, which is TOUCH_TICK.
     */
    public static final int REACH_TICKS = 100;

    /* ---- Coda timeline ---- */
    public static final int TOUCH_TICK = 850;
    /**
     * 850 + 68 = 918, which is DARK_START_TICK.
     */
    public static final int RUIN_HOLD_TICKS = 68;
    public static final int DARK_START_TICK = 918;
    /**
     * 918 + 40 = 958, which is DARK_REVEAL_TICK.
     */
    public static final int DARK_HOLD_TICKS = 40;
    public static final int DARK_REVEAL_TICK = 958;
    /**
     * 958 + 60 = 1018, which is FINAL_TICK; keep these sums in step when changing any timing.
     */
    public static final int REVEAL_HOLD_TICKS = 60;
    public static final int FINAL_TICK = 1018;        // player returned home and killed
}
