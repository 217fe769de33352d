package com.valdenor.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdenor.network.CameraNetwork;
import com.valdenor.network.PlayTapePacket;
import com.valdenor.network.StartIntroPacket;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.network.LocalConnection;
import net.minecraftforge.standin.StandInHost;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ItemsTest {
    /**
     * JUnit supplies a new directory for each test, and the host keeps its game there.
     */
    @TempDir
    Path game;
    private StandInHost host;
    private ServerPlayer player;

    /**
     * Boots the host and caches its player; the look input fixes yaw 0 and the pitch given, so
     * every later use or attack aims along the same line.
     */
    private void start(float pitch) {
        host = StandInHost.start(game);
        player = host.player();
        host.input("look 0 " + pitch);           // facing south (+z); pitch 90 looks at the ground
    }

    @AfterEach
    void stop() {
        host.stop();
    }

    private boolean printed(String line) {
        return host.output().contains(line);
    }

    /**
     * Creates an iron golem and passes it x 0.5, y 64 and the given z, then adds it to the
     * overworld; the tests use z 2.5 and 8.5, ahead of a player looking along +z.
     */
    private IronGolem golemAt(double z) {
        IronGolem golem = new IronGolem(EntityType.f_20460_, host.overworld());
        golem.m_7678_(0.5, 64, z, 0f, 0f);
        host.overworld().m_7967_(golem);
        return golem;
    }

    /**
     * The delivered log is static and this count does not clear it, so earlier tests may have
     * added intro packets; callers compare against a count taken before.
     */
    private static long intros() {
        return LocalConnection.delivered().stream().filter(d -> d.message() instanceof StartIntroPacket).count();
    }

    @Test
    void firstLoginGivesTheCameraOnceAndStartsTheIntro() {
        // The baseline is taken before start because the first login itself sends the intro.
        long before = intros();
        start(0f);
        assertTrue(player.m_21205_().m_150930_(ModItems.CAMERA.get()));
        assertEquals(before + 1, intros());
        assertTrue(printed("[sound] valdenor:intro_voice (client)"), host.output()::toString);

        player.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);   // a second gift would land here
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));   // a later login
        assertTrue(player.m_21205_().m_41619_());
        // Still exactly one more than the baseline, so a later login neither gives a second camera
        // nor sends the intro again.
        assertEquals(before + 1, intros());
    }

    @Test
    void cameraRecordsATapeOnUseAndPlaysItBackWhenAsked() {
        start(0f);
        // Two uses ten ticks apart bracket one recording, which must leave exactly one entry in
        // the camera's Tapes list.
        host.input("hold valdenor:camera");
        host.input("use");
        host.tick(10);
        host.input("use");
        ItemStack camera = player.m_21205_();
        assertEquals(1, camera.m_41784_().m_128437_("Tapes", 10).size());

        // Asks the server to play tape index 0; playback is marked at once and is over after ten
        // ticks, the same span the recording covered.
        CameraNetwork.CHANNEL.sendToServer(new PlayTapePacket(0));
        assertTrue(CameraRecorder.isPlaying(player));
        host.tick(10);
        assertFalse(CameraRecorder.isPlaying(player));
        // The armor stand at y 65.6 stands 1.6 above the 0.5 64.0 0.5 spot where the spawn-egg
        // test places its monsters.
        assertTrue(printed("[entity added] minecraft:armor_stand at 0.5 65.6 0.5"), host.output()::toString);
        assertTrue(printed("[entity removed] minecraft:armor_stand at 0.5 65.6 0.5"), host.output()::toString);
    }

    @Test
    void ritualGunHitsWhatIsInFrontAndCoolsDown() {
        start(0f);
        IronGolem golem = golemAt(8.5);
        host.input("hold valdenor:ritual_gun");
        host.input("use");
        // The bare-hand hit in the sword test takes a golem from 20 to 19, so one shot here deals
        // 12 and leaves 8, and the next shot kills.
        assertEquals(8f, golem.m_21223_());
        // 29 ticks is one short of a 30-tick cooldown, so the next use is refused and one more
        // tick frees it.
        host.tick(29);
        host.input("use");                      // still cooling down
        assertEquals(8f, golem.m_21223_());
        host.tick(1);
        host.input("use");
        assertFalse(golem.m_6084_());
    }

    @Test
    void mansionBuildsTheManorOncePerWorldAndMovesThePlayerThere() {
        start(90f);
        host.input("hold valdenor:mansion");
        host.input("use");                      // on the ground at 0 63 0: the manor is built around 0 64 0
        // The build is checked at -17 64 -12, an offset of -17 and -12 from the manor's centre at
        // 0 64 0, and the move is checked by the player's z of -14.5.
        assertFalse(host.overworld().m_8055_(new BlockPos(-17, 64, -12)).m_60795_());
        assertEquals(-14.5, player.m_20189_());
        assertTrue(printed("[action bar] The manor rises. He is pleased."), host.output()::toString);
        assertTrue(printed("[advancement] valdenor:the_manor"), host.output()::toString);

        // The player moves to 40 64 40 and looks down, so a second build would have a valid
        // target; 199 ticks is one short of a 200-tick cooldown.
        host.input("/tp 40 64 40");
        host.input("look 0 90");
        host.tick(199);
        host.input("use");                      // cooling down: not even refused aloud
        assertFalse(printed("[action bar] He builds only one."));
        host.tick(1);
        host.input("use");
        assertTrue(printed("[action bar] He builds only one."), host.output()::toString);
        // 23 64 28 is the new centre 40 64 40 shifted by the same -17 and -12 checked after the
        // first build, so this spot staying as it was shows that no second manor went up.
        assertTrue(host.overworld().m_8055_(new BlockPos(23, 64, 28)).m_60795_());
    }

    @Test
    void mansionPreviewMarksTheFootprintWhereThePlayerAims() {
        start(0f);
        host.input("hold valdenor:mansion");
        host.tick(5);                           // aiming at no block: no preview
        host.input("look 0 90");
        host.tick(5);                           // one pass: 62 edge marks and the gate's 2 flames
        List<String> marks = host.output().stream().filter(l -> l.startsWith("[particles] ")).toList();
        // Edge marks are single particles at y 64.4, and the filter for one particle keeps the
        // gate's paired flames out of the 62.
        assertEquals(62, marks.stream().filter(l -> l.contains(" x1 at ") && l.contains(" 64.4 ")).count(), marks::toString);
        // -16.5 -11.5 is the middle of block -17 -12, the same corner the build test checks.
        assertTrue(marks.stream().anyMatch(l -> l.endsWith(" x1 at -16.5 64.4 -11.5")), marks::toString);
        assertTrue(marks.stream().anyMatch(l -> l.endsWith(" x2 at 1.5 64.6 -11.5")), marks::toString);
    }

    @Test
    void ouijaPlanchetteAnswersAndCoolsDown() {
        start(0f);
        host.input("hold valdenor:ouija_planchette");
        // The second quick use falls inside the cooldown, and so does the use after 399 ticks, so
        // only one answer exists until the 400th tick passes.
        host.input("use");
        host.input("use");
        host.tick(399);
        host.input("use");
        assertEquals(1, answers().size(), host.output()::toString);
        host.tick(1);
        host.input("use");
        assertEquals(2, answers().size(), host.output()::toString);
    }

    /**
     * Every line in the action bar that begins with "..." counts as an answer.
     */
    private List<String> answers() {
        return host.output().stream().filter(l -> l.startsWith("[action bar] ...")).toList();
    }

    @Test
    void spawnEggsSpawnTheirMonster() {
        // Pitch 90 makes each egg target the block under the player, so both monsters appear at
        // 0.5 64.0 0.5.
        start(90f);
        host.input("hold valdenor:butler_spawn_egg");
        host.input("use");
        host.input("hold valdenor:stalker_spawn_egg");
        host.input("use");
        assertTrue(printed("[entity added] valdenor:butler at 0.5 64.0 0.5"), host.output()::toString);
        assertTrue(printed("[entity added] valdenor:stalker at 0.5 64.0 0.5"), host.output()::toString);
    }

    @Test
    void silverCleaverHitsAsASword() {
        start(0f);
        IronGolem golem = golemAt(2.5);
        host.input("attack");                   // bare hand: 1
        assertEquals(19f, golem.m_21223_());
        // Twenty ticks pass between the two attacks before the cleaver is tested.
        host.tick(20);
        host.input("hold valdenor:silver_cleaver");
        host.input("attack");                   // 1 + 6 + netherite's 4
        // 19 - (1 + 6 + 4) = 8.
        assertEquals(8f, golem.m_21223_());
    }
}
