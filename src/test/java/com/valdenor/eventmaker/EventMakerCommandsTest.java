package com.valdenor.eventmaker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdenor.client.eventmaker.EventMakerScene;
import com.valdenor.client.eventmaker.EventMakerScreen;
import com.valdenor.client.eventmaker.EventMakerState;
import com.valdenor.network.EventMakerFlashPacket;
import com.valdenor.network.EventMakerScenePacket;
import com.valdenor.network.EventMakerScrubPacket;
import com.valdenor.network.GrabQtePacket;
import com.valdenor.network.HuntShakePacket;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.network.LocalConnection;
import net.minecraftforge.standin.StandInHost;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EventMakerCommandsTest {
    /** A verity walking from (0, 0, 3) to (4, 0, 3) in 20 ticks, with one world key of each kind. */
    private static final String WALK = """
            {"name": "walk", "durationTicks": 30, "actors": [{"id": "v", "entityType": "valdenor:verity",
              "transform": [{"tick": 0, "z": 3, "ease": "linear"}, {"tick": 20, "x": 4, "z": 3}]}],
             "worldTracks": [{"tick": 1, "type": "block", "action": "place", "bx": 2, "bz": 2},
              {"tick": 1, "type": "sound", "sx": 1}, {"tick": 2, "type": "shake"}, {"tick": 2, "type": "flash"},
              {"tick": 2, "type": "particle", "sx": 1}, {"tick": 22, "type": "hold", "actorId": "v", "qte": true}]}
            """;

    /**
     * A fresh folder for each test; start creates config/valdenor/events inside it before the host
     * is started on it.
     */
    @TempDir
    Path game;
    /**
     * Set only by start, and end calls stop on it, so every test must call start first or end
     * fails on a null host.
     */
    StandInHost host;

    @AfterEach
    void end() {
        host.stop();
        // Clears the editor's open timeline so the next test does not begin with this test's
        // project.
        EventMakerState.set(null, List.of());
    }

    /** Starts a game whose folder already holds these projects (name, json, name, json...). */
    private void start(String... projects) throws Exception {
        Path dir = Files.createDirectories(game.resolve("config/valdenor/events"));
        // Arguments are read in pairs, name then JSON; with none, as in the selftest, only the
        // empty folder is made.
        for (int i = 0; i < projects.length; i += 2) Files.writeString(dir.resolve(projects[i] + ".json"), projects[i + 1]);
        // The files exist before the host starts, so they are already there on its first tick.
        host = StandInHost.start(game);
    }

    private boolean printed(String line) {
        // Matches whole output lines, so the expected text must equal a printed line exactly.
        return host.output().contains(line);
    }

    private Entity verity() {
        // Returns the first tagged entity, or null once the scene has stopped, ended or been
        // retracted; the tests run one actor at a time.
        for (Entity e : host.overworld().m_8583_()) if (e.m_19880_().contains("valdenor_puppet")) return e;
        return null;
    }

    @Test
    void editorOpensOnANewOrSavedProject() throws Exception {
        start("walk", WALK);
        host.input("/eventmaker");
        assertTrue(printed("[screen] " + EventMakerScreen.class.getName()));
        assertEquals("untitled", EventMakerState.timeline().name);
        // Names given to new are lower-cased, so Scene_2 opens as scene_2, and WALK collides with
        // the saved walk.
        host.input("/eventmaker new Scene_2");
        assertEquals("scene_2", EventMakerState.timeline().name);
        host.input("/eventmaker new WALK");
        assertTrue(printed("[chat] 'walk' already exists - use /eventmaker open walk"), host.output()::toString);
        // A refused new leaves the open timeline unchanged.
        assertEquals("scene_2", EventMakerState.timeline().name);
        host.input("/eventmaker open walk");
        assertEquals("v", EventMakerState.timeline().actors.get(0).id);
        for (String command : List.of("open", "play", "delete")) host.input("/eventmaker " + command + " nope");
        // open, play and delete share one missing-project message, so exactly three copies are
        // expected.
        assertEquals(3, host.output().stream().filter("[chat] No project called 'nope'."::equals).count());
    }

    @Test
    void listFolderAndDeleteWorkOnTheSavedFiles() throws Exception {
        start("walk", WALK, "b", WALK);
        host.input("/eventmaker list");
        host.input("/eventmaker folder");
        host.input("/eventmaker delete walk");
        host.input("/eventmaker list");
        // Only chat lines are compared, so screen and entity lines in the same output cannot upset
        // the order; b comes before walk in the listing.
        assertEquals(List.of("[chat] 2 project(s): b, walk",
                "[chat] Projects live in: " + game.resolve("config/valdenor/events").toAbsolutePath(),
                "[chat] Deleted 'walk'.", "[chat] 1 project(s): b"),
                host.output().stream().filter(l -> l.startsWith("[chat]")).toList());
        // delete removes the file itself, not just its entry in the list.
        assertFalse(Files.exists(game.resolve("config/valdenor/events/walk.json")));
    }

    @Test
    void playMovesThePuppetFiresWorldKeysAndStops() throws Exception {
        start("walk", WALK);
        // Deliveries made before play are counted, so only packets sent by this scene are
        // inspected below.
        int delivered = LocalConnection.delivered().size();
        host.input("/eventmaker play walk");
        host.tick(1);
        // The first key (x 0, z 3) prints as 0.5 64.0 3.5, so x and z gain 0.5 and y is 64.
        assertTrue(printed("[entity added] valdenor:verity at 0.5 64.0 3.5"), host.output()::toString);
        host.tick(10);
        // 2.5 is half way between the spawn x of 0.5 and the end x of 4.5, as the linear key gives
        // mid-walk.
        assertEquals(2.5, verity().m_20185_(), 0.01);
        // The block key at tick 1 with bx 2 and bz 2 has placed its block at y 64.
        assertEquals(Blocks.f_50069_, host.overworld().m_8055_(new BlockPos(2, 64, 2)).m_60734_());
        // The sound and particle keys both set only sx 1, and both print at 1.5 64.0 0.5.
        assertTrue(printed("[sound] valdenor:knock at 1.5 64.0 0.5"), host.output()::toString);
        assertTrue(printed("[particles] minecraft:smoke x10 at 1.5 64.0 0.5"), host.output()::toString);
        host.tick(13);
        // By now the walk has reached its last key and the hold key at tick 22 has fired.
        assertEquals(4.5, verity().m_20185_(), 0.01);
        assertEquals(4.5, host.player().m_20185_(), 0.01); // held by the verity, 0.9 in front of it
        assertEquals(4.4, host.player().m_20189_(), 0.01);
        // Collects the message class of each delivery since play started; only membership is
        // checked, not order.
        List<Class<?>> sent = LocalConnection.delivered().subList(delivered, LocalConnection.delivered().size())
                .stream().<Class<?>>map(d -> d.message().getClass()).toList();
        assertTrue(sent.containsAll(List.of(HuntShakePacket.class, EventMakerFlashPacket.class, GrabQtePacket.class)));
        host.input("/eventmaker stop");
        assertTrue(printed("[chat] Stopped."));
        // Stopping removes the puppet at once.
        assertNull(verity());

        host.input("/eventmaker play walk");
        // 32 ticks runs past durationTicks 30, so the scene must end and remove its actor without
        // a stop command.
        host.tick(32);
        assertNull(verity()); // ended by itself
    }

    @Test
    void selftestRunsAndLogsThePositions() throws Exception {
        start();
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // The selftest writes its results to standard error, which is captured here and put back
        // in finally even if the command throws.
        System.setErr(new PrintStream(log, true));
        try {
            host.input("/eventmaker selftest");
        } finally {
            System.setErr(err);
        }
        // The tick 40 line fixes the final position and yaw the built-in selftest scene must
        // reach.
        assertTrue(log.toString().contains("tick 40: pos 4.50 64.00 4.50 yaw 90.0"), log::toString);
        assertTrue(log.toString().contains("spawned=true"));
        assertTrue(printed("[chat] Selftest run - results are in the log (latest.log)."));
    }

    @Test
    void screenSavesScrubsAndRunsThroughItsPackets() throws Exception {
        start("walk", WALK);
        host.input("/eventmaker new shown");
        // The editor opened by new is the current screen, reached through its dev hooks below.
        EventMakerScreen screen = (EventMakerScreen) host.minecraft().f_91080_;
        screen.devAdd("verity");
        // Buttons are clicked at fixed offsets from the right edge f_96543_, so moving Save or
        // Close breaks these clicks.
        screen.devClick(screen.f_96543_ - 90, 8); // the Save button
        host.tick(1);
        // Reading the file back checks that devAdd("verity") stored the full entity type.
        Timeline saved = TimelineIO.fromJson(Files.readString(game.resolve("config/valdenor/events/shown.json")));
        assertEquals("valdenor:verity", saved.actors.get(0).entityType);
        assertTrue(printed("[chat] Saved 'shown'."), host.output()::toString);

        EventMakerScene.requestScrub(0, EventMakerState.json(), true);
        List<LocalConnection.Delivery> sent = LocalConnection.delivered();
        // A scrub request sends a scrub packet and then a scene packet, so they are the last two
        // deliveries in that order.
        assertTrue(sent.get(sent.size() - 2).message() instanceof EventMakerScrubPacket);
        assertTrue(sent.get(sent.size() - 1).message() instanceof EventMakerScenePacket);
        // The server's puppet and the client's entity for actor verity1 must agree on m_19879_.
        assertEquals(verity().m_19879_(), EventMakerScene.entityFor("verity1").m_19879_());
        screen.devClick(screen.f_96543_ - 40, 8); // the Close button
        host.tick(1);
        assertNull(verity()); // closing retracts the scene

        host.input("/eventmaker open walk");
        host.input("key key.valdenor.eventmaker_run"); // in the editor: the preview plays
        host.tick(5);
        // With the editor open the run key previews on the client: five ticks move the playhead to
        // 5.
        assertEquals(5, EventMakerState.playhead());
        ((EventMakerScreen) host.minecraft().f_91080_).devClick(screen.f_96543_ - 40, 8);
        host.input("key key.valdenor.eventmaker_run"); // in the game: the server plays the open project
        host.tick(12); // sent at the end of the first tick, played from the next
        // The server-played walk reaches the same 2.5 as in the play test.
        assertEquals(2.5, verity().m_20185_(), 0.01);
    }

    @Test
    void proximityAndLookAtProjectsStartNearTheirAnchor() throws Exception {
        // The empty actor entry reads with its defaults, so a verity is what appears; maxDistance
        // is 8.
        String near = "{\"name\": \"near\", \"trigger\": {\"type\": \"proximity\", \"maxDistance\": 8}, \"hasAnchor\": true, \"anchorX\": 40,"
                + " \"anchorY\": 64, \"anchorZ\": 0, \"actors\": [{}]}";
        // The second project copies the first with its trigger set to lookAt, its name to seen and
        // its anchor x to -40.
        start("near", near, "seen", near.replace("proximity", "lookAt").replace("near", "seen").replace("40", "-40"));
        host.tick(20);
        // The player starts 40 blocks from either anchor, beyond maxDistance 8, so nothing starts.
        assertNull(verity());
        host.input("/tp 34.0 64 0.0");
        host.tick(20);
        // At x 34 the player is 6 blocks from the anchor at 40, inside 8, so the proximity project
        // starts.
        assertTrue(printed("[entity added] valdenor:verity at 34.0 64.0 0.0"), host.output()::toString);
        host.input("/eventmaker stop");
        host.input("/tp -34.0 64 0.0");
        host.input("look -90 0"); // near the other anchor, looking away from it
        host.tick(20);
        assertNull(verity());
        host.input("look 90 0");
        host.tick(20);
        // Turned the other way the player faces the anchor at -40, 6 blocks off, and the lookAt
        // project starts.
        assertTrue(printed("[entity added] valdenor:verity at -34.0 64.0 0.0"), host.output()::toString);
    }
}
