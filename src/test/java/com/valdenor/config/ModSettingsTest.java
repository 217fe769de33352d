/*
 * Loads TOML text into the mod's shared config spec and reads each setting back. Values inside
 * their range, edges included, are kept, and values outside it on either side give way to the
 * default. After each test an empty in-memory config is put back, so the class leaves defaults
 * behind it.
 */
package com.valdenor.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.toml.TomlParser;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ModSettingsTest {

    /**
     * Parsing and handing the result to SPEC replaces the whole previous config, so keys left out
     * of the text are not carried over from an earlier load.
     */
    private static void load(String toml) {
        ModSettings.SPEC.setConfig(new TomlParser().parse(toml));
    }

    @AfterEach
    void restoreDefaults() {
        // SPEC is static and shared across test classes in the same JVM, so without this reset the
        // loaded values would leak into later tests that expect defaults.
        ModSettings.SPEC.setConfig(CommentedConfig.inMemory());
    }

    @Test
    void fileValuesAreReadFromTheirSectionsAndOutOfRangeOnesFallBackToDefaults() {
        // In range (edges included): kept. Each key sits in the section the spec pushes it into.
        load("""
                [difficulty]
                hardness = 3.0
                monstersIgnoreArmor = true
                firstDangerousDay = 1
                [spawnRates]
                eventCooldownMinMinutes = 30
                eventCooldownMaxMinutes = 60
                [monsters]
                monsterSpeedMultiplier = 0.5
                hideSearchMaxSeconds = 600
                [events]
                deathProcessionEnabled = true
                """);
        assertEquals(3.0, ModSettings.HARDNESS.get());
        assertTrue(ModSettings.MONSTERS_IGNORE_ARMOR.get());
        assertEquals(1, ModSettings.FIRST_DANGEROUS_DAY.get());
        assertEquals(30, ModSettings.EVENT_COOLDOWN_MIN_MINUTES.get());
        assertEquals(60, ModSettings.EVENT_COOLDOWN_MAX_MINUTES.get());
        assertEquals(0.5, ModSettings.MONSTER_SPEED_MULTIPLIER.get());
        assertEquals(600, ModSettings.HIDE_SEARCH_MAX_SECONDS.get());
        assertTrue(ModSettings.DEATH_PROCESSION_ENABLED.get());

        // Out of range on either side: the default is used instead.
        load("""
                [difficulty]
                hardness = 0.1
                firstDangerousDay = 11
                [spawnRates]
                eventCooldownMinMinutes = 0
                eventCooldownMaxMinutes = 61
                [monsters]
                monsterSpeedMultiplier = 2.5
                huntChaseSeconds = 9
                colossusSurviveSeconds = 121
                hideSearchMaxSeconds = 29
                """);
        // Below range: hardness 0.1 falls back to the default 1.0, not to the nearest allowed
        // value.
        assertEquals(1.0, ModSettings.HARDNESS.get());
        assertEquals(2, ModSettings.FIRST_DANGEROUS_DAY.get());
        assertEquals(10, ModSettings.EVENT_COOLDOWN_MIN_MINUTES.get());
        // The maximum of 60 was kept above while 61 is rejected here, so 60 is the upper edge, and
        // the fallback is the default 20.
        assertEquals(20, ModSettings.EVENT_COOLDOWN_MAX_MINUTES.get());
        // Above range: 2.5 gives way to 1.0, while 0.5 was accepted in the first load.
        assertEquals(1.0, ModSettings.MONSTER_SPEED_MULTIPLIER.get());
        assertEquals(30, ModSettings.HUNT_CHASE_SECONDS.get());
        assertEquals(40, ModSettings.COLOSSUS_SURVIVE_SECONDS.get());
        // A value of 29 is rejected although 600 was accepted, and the default 180 is used.
        assertEquals(180, ModSettings.HIDE_SEARCH_MAX_SECONDS.get());
    }
}
