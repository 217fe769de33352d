/*
 * Checks TimelineIO against a temporary game folder passed through the standin.gameDir system
 * property. It covers name cleaning, a save, list and load round trip compared as JSON text, and
 * loading of sparse, broken and missing files. The property is set before each test and cleared
 * after it, so eventsDir and every other call resolve under that test's own folder.
 */
package com.valdenor.eventmaker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TimelineIOTest {
    @TempDir
    Path gameDir;

    @BeforeEach
    void setUp() {
        System.setProperty("standin.gameDir", gameDir.toString());
    }

    @AfterEach
    void tearDown() {
        System.clearProperty("standin.gameDir");
    }

    @Test
    void namesAreCleanedToSafeFileStems() {
        // The cases below show the rules: lower-case, outside spaces dropped, runs of other
        // characters merged into one underscore, at most 40 characters, and untitled when nothing
        // usable is left or the name is empty or null.
        assertEquals("my_event_", TimelineIO.sanitiseName("  My  Event! "));
        assertEquals("a-b_c_d", TimelineIO.sanitiseName("A-B_c/d"));
        assertEquals("untitled", TimelineIO.sanitiseName("!!!"));
        assertEquals("untitled", TimelineIO.sanitiseName(""));
        assertEquals("untitled", TimelineIO.sanitiseName(null));
        assertEquals("x".repeat(40), TimelineIO.sanitiseName("X".repeat(50)));
        // The whole '../../' run becomes one underscore, so the stem carries no path separators.
        assertEquals("_etc", TimelineIO.sanitiseName("../../etc"));
    }

    @Test
    void aSavedProjectLoadsBackWholeUnderItsCleanedName() {
        // Each part gets a non-default value: name, duration, anchor, trigger, an actor with a
        // second key added after the tick-40 one, and a hold world key.
        Timeline t = new Timeline("Night Walk");
        t.durationTicks = 120;
        t.hasAnchor = true;
        t.anchorX = 1.5;
        t.anchorYaw = 90f;
        t.trigger.type = "lookAt";
        t.trigger.minDot = 0.8;
        Timeline.Actor a = new Timeline.Actor();
        Timeline.TransformKey late = new Timeline.TransformKey();
        late.tick = 40;
        late.x = 3;
        late.ease = "linear";
        a.transform.add(late);
        a.transform.add(new Timeline.TransformKey());
        t.actors.add(a);
        Timeline.WorldKey k = new Timeline.WorldKey();
        k.type = "hold";
        t.worldTracks.add(k);
        // save reports success as a boolean.
        assertTrue(TimelineIO.save(t));

        // The project is listed and stored under the cleaned stem night_walk, while exists and
        // load accept the raw name.
        assertEquals(List.of("night_walk"), TimelineIO.list());
        assertTrue(TimelineIO.exists("Night Walk"));
        Timeline back = TimelineIO.load("Night Walk");
        assertEquals("night_walk", back.name);
        // Comparing the JSON text checks every field, including the second, default key, in one
        // assertion.
        assertEquals(TimelineIO.toJson(t), TimelineIO.toJson(back));
    }

    @Test
    void fieldsAFileLeavesOutReadWithDefaults() throws Exception {
        // Written straight into eventsDir, not through save, so only the fields listed here are
        // present.
        Files.writeString(TimelineIO.eventsDir().resolve("sparse.json"),
                "{\"trigger\":{\"type\":\"proximity\"},\"actors\":[{\"id\":\"v\",\"transform\":[{\"tick\":5}]}],"
                        + "\"durationTicks\":90}");
        Timeline t = TimelineIO.load("sparse");
        assertEquals(90, t.durationTicks);
        assertEquals(16.0, t.trigger.maxDistance);
        assertEquals(0.6, t.trigger.minDot);
        assertEquals(0.10f, t.trigger.naturalChance);
        assertEquals("", t.trigger.after);
        assertEquals("valdenor:verity", t.actors.get(0).entityType);
        assertEquals(-1, t.actors.get(0).despawnTick);
        // An actor without entityType, despawnTick or ease reads as a verity that never despawns,
        // with inout keys.
        assertEquals("inout", t.actors.get(0).transform.get(0).ease);
        // Broken or missing files read as null, never as an exception.
        Files.writeString(TimelineIO.eventsDir().resolve("broken.json"), "{\"actors\": [");
        assertNull(TimelineIO.load("broken"));
        assertNull(TimelineIO.load("missing"));
    }
}
