package com.valdenor.eventmaker;

import com.valdenor.ValdeNor;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Project files: config/valdenor/events/&lt;name&gt;.json, one file per
 * timeline.
 *
 * Saves write a temp file and then move it over the project file. Load
 * failures never throw: a bad file is logged and null is returned.
 */
public final class TimelineIO {

    /**
     * HTML escaping is off so characters such as < and ' stay readable in hand-edited files.
     */
    private static final Gson GSON = new GsonBuilder()
            .setPrettyPrinting()
            .disableHtmlEscaping()
            .create();

    private TimelineIO() {}

    /** config/valdenor/events, created on first touch. */
    public static Path eventsDir() {
        Path dir = FMLPaths.CONFIGDIR.get().resolve("valdenor").resolve("events");
        try {
            // Failure is only logged; the path is still returned and later reads or writes report
            // their own errors.
            Files.createDirectories(dir);
        } catch (IOException e) {
            ValdeNor.LOGGER.error("Event Maker: could not create {}", dir, e);
        }
        return dir;
    }

    /** [^a-z0-9_-] -> _, lowercased, capped at 40 characters. */
    public static String sanitiseName(String raw) {
        if (raw == null) {
            return "untitled";
        }
        // Runs of underscores collapse to one: "My  Event!" becomes "my_event_".
        String cleaned = raw.trim().toLowerCase()
                .replaceAll("[^a-z0-9_-]", "_")
                .replaceAll("_+", "_");
        // A name that cleans to nothing or a lone underscore becomes "untitled".
        if (cleaned.isBlank() || cleaned.equals("_")) {
            return "untitled";
        }
        // Capped after cleaning, so the 40-character limit applies to the final stem.
        return cleaned.length() > 40 ? cleaned.substring(0, 40) : cleaned;
    }

    /** Project names (file stems), sorted. */
    public static List<String> list() {
        List<String> names = new ArrayList<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(eventsDir(), "*.json")) {
            for (Path p : stream) {
                String f = p.getFileName().toString();
                // The glob guarantees the ".json" suffix, so this cut is always safe; temp files
                // end in ".json.tmp" and are not listed.
                names.add(f.substring(0, f.length() - ".json".length()));
            }
        } catch (IOException e) {
            ValdeNor.LOGGER.error("Event Maker: could not list projects", e);
        }
        Collections.sort(names);
        return names;
    }

    public static boolean exists(String name) {
        return Files.isRegularFile(eventsDir().resolve(sanitiseName(name) + ".json"));
    }

    /** Load by sanitised name; never throws. Null when missing or unreadable. */
    public static Timeline load(String name) {
        Path file = eventsDir().resolve(sanitiseName(name) + ".json");
        if (!Files.isRegularFile(file)) {
            return null;
        }
        // Any failure while reading or parsing, not only I/O errors, is logged and returned as
        // null.
        try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            Timeline t = GSON.fromJson(r, Timeline.class);
            // Gson returns null for an empty file.
            if (t == null) {
                return null;
            }
            if (t.formatVersion > Timeline.CURRENT_FORMAT) {
                // A NEWER project than this build understands: best-effort load,
                // flag it - saving would drop fields this build doesn't know.
                ValdeNor.LOGGER.warn("Event Maker: '{}' is format v{}, this build understands v{} - loading anyway",
                        name, t.formatVersion, Timeline.CURRENT_FORMAT);
            }
            // Missing lists and fields from the file are filled in before the caller sees the
            // project.
            t.sanitise();
            return t;
        } catch (Exception e) {
            ValdeNor.LOGGER.error("Event Maker: could not load '{}'", name, e);
            return null;
        }
    }

    /** Writes a temp file, then moves it over the project file. False on failure. */
    public static boolean save(Timeline timeline) {
        if (timeline == null) {
            return false;
        }
        timeline.sanitise();
        // The stored name is replaced by its sanitised form, so the saved file's stem and its name
        // field match.
        timeline.name = sanitiseName(timeline.name);
        Path dir = eventsDir();
        Path file = dir.resolve(timeline.name + ".json");
        // A failed write leaves only the temp file; the existing project file is untouched until
        // the move.
        Path tmp = dir.resolve(timeline.name + ".json.tmp");
        try {
            try (Writer w = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
                GSON.toJson(timeline, w);
            }
            // REPLACE_EXISTING lets a save overwrite the previous version of the same project.
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
            ValdeNor.LOGGER.info("Event Maker: saved '{}' ({} actors, {} world keys)",
                    timeline.name, timeline.actors.size(), timeline.worldTracks.size());
            return true;
        } catch (IOException e) {
            ValdeNor.LOGGER.error("Event Maker: could not save '{}'", timeline.name, e);
            return false;
        }
    }

    public static boolean delete(String name) {
        try {
            // False when there was no such file.
            return Files.deleteIfExists(eventsDir().resolve(sanitiseName(name) + ".json"));
        } catch (IOException e) {
            ValdeNor.LOGGER.error("Event Maker: could not delete '{}'", name, e);
            return false;
        }
    }

    /** Serialize a timeline to its JSON text. */
    public static String toJson(Timeline t) {
        return GSON.toJson(t);
    }

    /** Inverse of {@link #toJson}. Null on bad input. */
    public static Timeline fromJson(String json) {
        try {
            // Unlike load(), no format version check is made here.
            Timeline t = GSON.fromJson(json, Timeline.class);
            if (t != null) {
                t.sanitise();
            }
            return t;
        } catch (Exception e) {
            ValdeNor.LOGGER.error("Event Maker: malformed project json", e);
            return null;
        }
    }
}
