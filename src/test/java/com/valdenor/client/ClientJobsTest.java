/*
 * Drives the client side of the mod through StandInHost, with a fresh host per test in a temporary
 * game folder. Each test feeds console-style input such as key, click, look and chat commands,
 * then ticks the host. Results are read back as overlay draws caught by a recording GuiGraphics,
 * packets in the LocalConnection log, sounds playing, the open screen and lines of host output.
 * The helpers shown, delivered, playing, tickUntil, prompt and click reduce these to plain values,
 * and stop fails any test during which an overlay failed to render.
 */
package com.valdenor.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdenor.IntroTiming;
import com.valdenor.config.ModSettings;
import com.valdenor.entity.AnguishEntity;
import com.valdenor.entity.AnguishPossessionEvents;
import com.valdenor.entity.BedHideEntity;
import com.valdenor.entity.ButlerEntity;
import com.valdenor.eventmaker.Timeline;
import com.valdenor.eventmaker.TimelinePlayer;
import com.valdenor.network.AnguishSpaceTapPacket;
import com.valdenor.network.BedHidePacket;
import com.valdenor.network.DreadMusicPacket;
import com.valdenor.network.FlashlightStatePacket;
import com.valdenor.network.FlashlightTogglePacket;
import com.valdenor.network.GrabQteInputPacket;
import com.valdenor.network.MicStatePacket;
import com.valdenor.network.PlayTapePacket;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.network.LocalConnection;
import net.minecraftforge.standin.StandInHost;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The client half in the launcher: overlays shown from their packets, the keys, screens, music and camera. */
class ClientJobsTest {
    @TempDir
    Path game;
    StandInHost host;

    @BeforeEach
    void start() {
        // The delivered log outlives each host, so it is cleared before the start and counts below
        // are per test.
        LocalConnection.delivered().clear();
        host = StandInHost.start(game);
    }

    @AfterEach
    void stop() {
        // Checked after every test: any render failure the host collected fails it, with the map's
        // text as the message.
        assertEquals("{}", host.renderFailures().toString());
        host.stop();
    }

    /** What one registered overlay draws in a frame now: its text, fill colours (hex), gradients and textures. */
    private List<String> shown(String overlay) {
        List<String> drawn = new ArrayList<>();
        // Each override appends one entry to drawn in call order. A coloured rectangle adds
        // Integer.toHexString of its colour, which drops leading zeros, so some checks below use
        // endsWith. A gradient adds only the word gradient, a texture adds its id and text adds
        // the string.
        GuiGraphics g = new GuiGraphics() {
            @Override
            public void m_280509_(int minX, int minY, int maxX, int maxY, int color) {
                drawn.add(Integer.toHexString(color));
            }

            @Override
            public void m_280024_(int minX, int minY, int maxX, int maxY, int from, int to) {
                drawn.add("gradient");
            }

            @Override
            public void m_280543_(ResourceLocation texture, int x, int y, int w, int h, int u, int v, int sw, int sh) {
                drawn.add(texture.toString());
            }

            @Override
            public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) {
                drawn.add(text);
                return x;
            }
        };
        // One frame of the overlay registered as valdenor:overlay, at 320 by 240 with partial tick
        // 1.
        host.overlays().get(new ResourceLocation("valdenor", overlay)).render(new ForgeGui(), g, 1f, 320, 240);
        return drawn;
    }

    /** Packets of this type that reached their handler since the last clear. */
    private static <T> List<T> delivered(Class<T> type) {
        // Filters by runtime type, so a subclass of type also counts.
        return LocalConnection.delivered().stream().map(LocalConnection.Delivery::message)
                .filter(type::isInstance).map(type::cast).toList();
    }

    private boolean playing(String sound) {
        return host.minecraft().m_91106_().playing().stream()
                .anyMatch(s -> s.m_7904_().toString().equals("valdenor:" + sound));
    }

    /** Ticks until the condition holds, at most max ticks. */
    private boolean tickUntil(int max, BooleanSupplier done) {
        // The condition is checked before each tick, so one already true costs no ticks. The last
        // check reports whether it held when the budget ran out.
        for (int i = 0; i < max && !done.getAsBoolean(); i++) host.tick(1);
        return done.getAsBoolean();
    }

    @Test
    void introOverlayShowsItsBroadcastAfterTheFirstLogin() {
        host.tick(1);
        assertTrue(shown("intro").contains("ff000000"));
        host.tick(IntroTiming.LOCK_TICKS); // past the broadcast and the fade: the tip
        assertTrue(shown("intro").contains("Press F to turn your flashlight on or off"), () -> shown("intro").toString());
    }

    @Test
    void flashlightKeyTogglesThroughTheServerAndLightsTheWay() {
        // Within two ticks the test expects one toggle packet and one state packet delivered and
        // Flashlight.isOn true.
        host.input("key key.valdenor.flashlight");
        host.tick(2);
        assertTrue(Flashlight.isOn());
        assertEquals(1, delivered(FlashlightTogglePacket.class).size());
        assertEquals(1, delivered(FlashlightStatePacket.class).size());
        assertTrue(host.output().contains("[sound] minecraft:f_12088_ (client)"));
        assertTrue(lit(), "a light block in the beam");
        host.input("key key.valdenor.flashlight");
        host.tick(2);
        assertFalse(Flashlight.isOn());
        // Turning off adds a second state packet.
        assertEquals(2, delivered(FlashlightStatePacket.class).size());
        assertFalse(lit());
    }

    private boolean lit() {
        // True once any position in the client level's box from (-3, 62, -3) to (3, 67, 12) holds
        // Blocks.f_152480_.
        for (BlockPos p : BlockPos.m_121940_(new BlockPos(-3, 62, -3), new BlockPos(3, 67, 12))) {
            if (host.minecraft().f_91073_.m_8055_(p).m_60713_(Blocks.f_152480_)) return true;
        }
        return false;
    }
    @Test
    void cameraRecordsThenVOpensTheTapeBrowserWhosePlaySendsTheTape() {
        host.input("hold valdenor:camera");
        host.input("use");
        // After 30 ticks of recording, the camera overlay's text must end in REC and two spaces,
        // then 00:01.
        host.tick(30);
        assertTrue(shown("camera").stream().anyMatch(t -> t.endsWith("REC  00:01")), () -> shown("camera").toString());
        host.input("key key.valdenor.camera_view"); // not while recording
        host.tick(1);
        assertEquals(null, host.minecraft().f_91080_);
        // A second use ends the recording, after which the same key opens the playback screen.
        host.input("use");
        host.input("key key.valdenor.camera_view");
        host.tick(1);
        assertInstanceOf(CameraPlaybackScreen.class, host.minecraft().f_91080_);
        // Clicking PLAY sends one PlayTapePacket and closes the screen. One tick later the overlay
        // shows the playing line.
        click("PLAY \u25B6");
        assertEquals(1, delivered(PlayTapePacket.class).size());
        assertEquals(null, host.minecraft().f_91080_);
        host.tick(1);
        assertTrue(shown("camera").contains("\u25B6 PLAYING TAPE"));
    }

    @Test
    void bedEventHKeyHidesUnderTheBedAndTheMicMeterListens() {
        // Foot at (0, 64, 3) and head one block further along +z, both from the same south-facing
        // state, so the two halves form one bed.
        BlockPos foot = new BlockPos(0, 64, 3);
        var bed = Blocks.f_50028_.m_49966_().m_61124_(BlockStateProperties.f_61374_, Direction.SOUTH);
        host.overworld().m_7731_(foot, bed, 3);
        host.overworld().m_7731_(foot.m_7918_(0, 0, 1), bed.m_61124_(BedBlock.f_49440_, BedPart.HEAD), 3);
        host.input("/startevent bedhide");
        host.input("look 0 30"); // looking down at the bed
        host.tick(1);
        host.input("key key.valdenor.bed_hide");
        host.tick(2);
        assertEquals(1, delivered(BedHidePacket.class).size());
        assertTrue(BedHideEntity.isHiding(host.player()));
        // Waits up to 260 ticks for the first MicStatePacket. The meter may show either line, the
        // no-voice-chat one or keep quiet.
        assertTrue(tickUntil(260, () -> !delivered(MicStatePacket.class).isEmpty()));
        host.tick(1);
        List<String> meter = shown("mic_meter");
        assertTrue(meter.contains("no voice chat - it can't hear you") || meter.contains("keep quiet"), meter::toString);
    }

    @Test
    void anguishPossessionShowsItsMeterAndSpaceTapsReachTheServer() {
        AnguishPossessionOverlay.update(false, 0f); // a fresh client: no possession left over from another game in this JVM
        AnguishPossessionEvents.start(host.player(), AnguishEntity.spawn(host.overworld(), host.player()));
        host.tick(1);
        assertTrue(playing("horror_hit"));
        assertTrue(shown("anguish_possession").contains("FIGHT BACK - SPAM SPACE"));
        // Up to 12 jump taps two ticks apart, stopping once horror_hit ends. After the first tap
        // the meter must draw ffdd2222.
        for (int i = 0; i < 12 && playing("horror_hit"); i++) {
            host.input("key key.jump");
            host.tick(2);
            if (i == 0) assertTrue(shown("anguish_possession").contains("ffdd2222"), "the meter fills");
        }
        assertTrue(delivered(AnguishSpaceTapPacket.class).size() > 1);
        assertFalse(playing("horror_hit"), "fought off: the possession ends");
        assertEquals(List.of(), shown("anguish_possession"));
    }

    /** The key mapping the grab's printed prompt names now (W, A, S or D), or "" while none is printed. */
    private String prompt() {
        // Uses the last [hud] line, or empty if there is none. The letter after BREAK FREE | maps
        // to the mapping name that input takes, so a last line holding BREAK FREE | A gives
        // key.left.
        String hud = host.output().stream().filter(l -> l.startsWith("[hud]")).reduce((a, b) -> b).orElse("");
        Matcher key = Pattern.compile("BREAK FREE \\| ([WASD])").matcher(hud);
        return key.find() ? Map.of("W", "key.forward", "A", "key.left", "S", "key.back", "D", "key.right").get(key.group(1)) : "";
    }

    @Test
    void verityGrabRunsTheQteWithShakeThenTheJumpscare() {
        host.player().m_20331_(true); // survives the bite, so the carry runs past it
        host.input("/startevent veritygrab");
        assertTrue(tickUntil(300, () -> !prompt().isEmpty()));
        host.tick(1);
        assertNotEquals(host.player().m_146908_(), host.minecraft().f_91063_.m_109153_().m_90590_(), "the struggle shakes the view");
        // Presses key.back when key.forward is asked, else key.forward, at most 6 times and
        // stopping once the prompt clears. Exactly three input packets must reach the server.
        for (int miss = 0; miss < 6 && !prompt().isEmpty(); miss++) { // wrong keys until it is lost
            host.input("key " + (prompt().equals("key.forward") ? "key.back" : "key.forward"));
            host.tick(2);
        }
        assertEquals(3, delivered(GrabQteInputPacket.class).size(), "three misses lose the struggle");
        assertEquals(List.of(), shown("grab_qte"));
        // After the loss the QTE overlay draws nothing, and within 400 ticks the jumpscare overlay
        // draws a colour ending 700808.
        assertTrue(tickUntil(400, () -> shown("verity_jumpscare").stream().anyMatch(c -> c.endsWith("700808"))));
    }

    @Test
    void verityGrabWithNoFightBackKillsAndTheDeathScreenRespawnsThePlayer() {
        host.input("/startevent veritygrab");
        // With no input the grab kills within 800 ticks; the death screen's class name appears in
        // output and the last [hud] line names entity.valdenor.verity.
        assertTrue(tickUntil(800, () -> host.output().contains("[screen] " + DeathScreen.class.getName())));
        host.tick(1);
        assertTrue(host.output().stream().anyMatch(l -> l.startsWith("[hud]") && l.endsWith("You Died! | Player was slain by entity.valdenor.verity")));
        // Respawn closes the screen and puts a living player at (0.5, 64, 0.5).
        host.input("respawn");
        assertEquals(null, host.minecraft().f_91080_);
        assertTrue(host.player().m_6084_() && host.player().m_20182_().equals(new Vec3(0.5, 64, 0.5)));
    }

    @Test
    void verityGrabIsWonByTheNamedKeysWhileTheMarkerIsInTheZone() {
        host.input("/startevent veritygrab");
        assertTrue(tickUntil(300, () -> !prompt().isEmpty()));
        // Each tick, the named key is pressed only on a frame where the grab overlay draws
        // ffffffff, before ticking. This goes on for at most 600 ticks, ending when the prompt
        // clears.
        for (int tick = 0; tick < 600 && !prompt().isEmpty(); tick++) {
            if (shown("grab_qte").contains("ffffffff")) host.input("key " + prompt()); // the marker lights up inside the zone
            host.tick(1);
        }
        assertEquals(3, delivered(GrabQteInputPacket.class).size(), "three hits win the struggle");
        // A win plays chase_scream within 5 ticks, and 200 ticks later the player still lives.
        assertTrue(tickUntil(5, () -> host.output().stream().anyMatch(l -> l.startsWith("[sound] valdenor:chase_scream"))));
        host.tick(200);
        assertTrue(host.player().m_6084_(), "thrown clear, not eaten");
    }

    @Test
    void eventMakerFlashAndShakeKeysReachTheScreenAndCamera() {
        // One flash and one shake world key, each lasting 10 ticks with colour 0xFF112233,
        // sanitised before playback.
        Timeline t = new Timeline("flash");
        for (String type : List.of("flash", "shake")) {
            Timeline.WorldKey k = new Timeline.WorldKey();
            k.type = type;
            k.color = 0xFF112233;
            k.durationTicks = 10;
            t.worldTracks.add(k);
        }
        t.sanitise();
        host.tick(1);
        // Before playback the camera yaw equals the player's yaw. Two ticks into playback the
        // shake must have moved it.
        float yaw = host.minecraft().f_91063_.m_109153_().m_90590_();
        assertEquals(host.player().m_146908_(), yaw);
        assertTrue(TimelinePlayer.start(host.overworld(), host.player(), t, false));
        host.tick(2);
        List<String> flash = shown("event_maker_flash");
        // Exactly one fill, ending 112233. Ten ticks later the 10-tick key has run out and nothing
        // is drawn.
        assertEquals(1, flash.size());
        assertTrue(flash.get(0).endsWith("112233"), flash::toString);
        assertNotEquals(yaw, host.minecraft().f_91063_.m_109153_().m_90590_());
        host.tick(10);
        assertEquals(List.of(), shown("event_maker_flash"));
    }
    @Test
    void vignetteAndStaticRiseAsALookoutButlerNears() {
        host.tick(5);
        assertEquals(List.of(), shown("vignette"), "day, nothing near");
        assertEquals(List.of(), shown("static"));
        host.input("/startevent lookout");
        // Every Butler in the level is moved to (0.5, 64, 15.5). Within 5 ticks the vignette must
        // draw a gradient and the static overlay its texture.
        for (Entity e : host.overworld().m_8583_()) {
            if (e instanceof ButlerEntity) e.m_6034_(0.5, 64, 15.5);
        }
        host.tick(5);
        assertTrue(shown("vignette").contains("gradient"));
        assertTrue(shown("static").contains("valdenor:textures/misc/static.png"));
    }

    @Test
    void musicStartsAndFadesOnItsPackets() {
        // The colossus and verity tracks play after one tick, while dread_music waits until night.
        host.input("/startevent colossus");
        host.input("/startevent verity");
        host.input("/startevent bloodmoon");
        host.tick(1);
        assertTrue(playing("colossus_music"));
        assertTrue(playing("verity_theme"));
        host.input("/time set night");
        assertTrue(tickUntil(40, () -> playing("dread_music")));
        host.input("/time set 25000"); // dawn ends the blood moon: its music fades out
        // Dawn sends a second DreadMusicPacket. dread_music still plays right after it and must
        // stop within 45 more ticks.
        assertTrue(tickUntil(20, () -> delivered(DreadMusicPacket.class).size() == 2));
        assertTrue(playing("dread_music"), "fading, not cut");
        assertTrue(tickUntil(45, () -> !playing("dread_music")));
    }

    /** Clicks the middle of the open screen's button whose printed label starts with label, as a console user does. */
    private void click(String label) {
        // Takes the last matching [button] line, so the newest layout wins. The regex reads x, y,
        // width and height from its end: a line ending at 100 50 size 80x20 gives a click at (140,
        // 60).
        String line = host.output().stream().filter(l -> l.startsWith("[button] " + label)).reduce((a, b) -> b).orElseThrow();
        Matcher box = Pattern.compile(" at (-?\\d+) (-?\\d+) size (\\d+)x(\\d+)$").matcher(line);
        assertTrue(box.find(), line);
        host.input("click " + (Integer.parseInt(box.group(1)) + Integer.parseInt(box.group(3)) / 2) + " "
                + (Integer.parseInt(box.group(2)) + Integer.parseInt(box.group(4)) / 2));
    }

    @Test
    void configScreenFromForgesFactorySetsModSettingsBySliderAndToggle() throws Exception {
        // Saved first and put back in finally, since the settings keep their values after this
        // test ends.
        double hardness = ModSettings.HARDNESS.get();
        boolean natural = ModSettings.NATURAL_EVENTS_ENABLED.get();
        try {
            host.input("config valdenor"); // the Config button of Forge's mod list
            Screen screen = assertInstanceOf(ModConfigScreen.class, host.minecraft().f_91080_);
            int x = screen.f_96543_ / 2 - 210; // the Hardness slider, first in the left column
            // A click at x + 196 on the slider row sets hardness to 3.0.
            host.input("click " + (x + 196) + " 60");
            assertEquals(3.0, ModSettings.HARDNESS.get(), 1e-9);
            // A press at x + 196 dragged by -96 to x + 100 sets hardness to 1.625.
            screen.m_6375_(x + 196, 60, 0); // pressed there and dragged back
            screen.m_7979_(x + 100, 60, 0, -96, 0);
            assertEquals(1.625, ModSettings.HARDNESS.get(), 1e-9);
            // The toggle's label shows the current value; clicking it must write the flipped value
            // into the common TOML file.
            click("Natural Events: " + (natural ? "ON" : "OFF"));
            assertTrue(Files.readString(game.resolve("config/valdenor-common.toml")).contains("naturalEventsEnabled = " + !natural));
            host.input("escape");
            assertEquals(null, host.minecraft().f_91080_);
        } finally {
            ModSettings.HARDNESS.set(hardness);
            ModSettings.NATURAL_EVENTS_ENABLED.set(natural);
        }
    }

    @Test
    void devShotsRunsTheScriptFileInTheGameFolder() throws Exception {
        // A script with a comment line and one shot named probe. The host must create
        // devshots.running within 21 ticks and screenshots/devshot_probe.png within 110 more.
        Files.writeString(game.resolve("devshots.txt"), "# one shot\nshot probe\n");
        assertTrue(tickUntil(21, () -> Files.exists(game.resolve("devshots.running"))));
        assertTrue(tickUntil(110, () -> Files.exists(game.resolve("screenshots/devshot_probe.png"))));
    }
}
