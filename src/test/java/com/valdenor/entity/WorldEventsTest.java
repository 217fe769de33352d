package com.valdenor.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdenor.client.DeathProcessionOverlay;
import com.valdenor.network.DangerFlickerPacket;

import io.netty.buffer.Unpooled;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.LongPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraftforge.network.LocalConnection;
import net.minecraftforge.standin.StandInHost;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** What happens by itself as the world runs, through the launcher. */
public class WorldEventsTest {
    @TempDir
    Path dir;
    private int games;

    private StandInHost start(long dayTime, String... settings) throws Exception {
        // Each game gets its own folder from the counter, so several games in one test do not
        // share a world.
        StandInHost host = start(dir.resolve("game" + games++), dayTime, settings);
        host.input("/tp 1000 64 0");                  // far from the structures at the spawn
        return host;
    }

    /** A new game in this folder with these settings (valdenor-common.toml lines), at this day time. */
    public static StandInHost start(Path game, long dayTime, String... settings) throws Exception {
        // The config is written before launch so the mod reads these values at start. One argument
        // may hold a section header and its keys.
        Files.createDirectories(game.resolve("config"));
        Files.writeString(game.resolve("config/valdenor-common.toml"), String.join("\n", settings) + "\n");
        StandInHost host = StandInHost.start(game);
        host.input("/time set " + dayTime);
        return host;
    }

    /**
     * These are java.util.Random's multiplier and 48-bit state mask.
     */
    private static final long MULT = 0x5DEECE66DL;
    private static final long MASK = (1L << 48) - 1;

    /** The first seed whose first n draws (the raw states of the level's java.util.Random sequence) all pass. */
    public static long seed(int n, LongPredicate draw) {
        // The search runs from 0 upward with no limit, so a predicate no state can pass hangs the
        // test.
        for (long s = 0; ; s++) {
            // The seed is scrambled with the multiplier, as Random does when seeded.
            long state = (s ^ MULT) & MASK;
            int i = 0;
            while (i < n && draw.test(state = (state * MULT + 0xBL) & MASK)) i++;
            if (i == n) return s;
        }
    }

    /** A draw read as nextFloat(). */
    public static float f(long state) {
        // The top 24 of the 48 bits over 2^24 is always in [0, 1). Top bits 0x800000 give 0.5.
        return (state >>> 24) / (float) (1 << 24);
    }

    /** A draw read as nextInt(bound). */
    public static int i(long state, int bound) {
        // The top 31 bits keep the int non-negative before the modulo.
        return (int) (state >>> 17) % bound;
    }

    /** Ticks n times, seeding the overworld's random source before each tick, so each tick's rolls read the same draws. */
    public static void tickSeeded(StandInHost host, int n, long seed) {
        for (int t = 0; t < n; t++) {
            // The same seed before every tick makes each tick's rolls repeat.
            host.overworld().m_213780_().m_188584_(seed);
            host.tick(1);
        }
    }

    public static boolean printed(StandInHost host, String part) {
        return host.output().stream().anyMatch(l -> l.contains(part));
    }

    private static long count(StandInHost host, String part) {
        return host.output().stream().filter(l -> l.contains(part)).count();
    }

    @Test
    void naturalEventsWaitTheCooldownAndTheFirstDangerousDay() throws Exception {
        // One minute is 1200 ticks.
        String cooldown = "[spawnRates]\neventCooldownMinMinutes = 1\neventCooldownMaxMinutes = 1";
        // Each tick's first three draws read small (but not zero as an int, not below the anguish
        // chance): the danger roll and the hunt roll pass whenever they are made.
        long seed = seed(3, s -> f(s) >= 0.003f && f(s) < 0.07f && i(s, 40) != 0 && i(s, 10000) != 0);
        // Day index 5, the sixth day, at time of day 14000: 5 × 24000 + 14000 = 134000.
        long night6 = 5 * 24000 + 14000;

        StandInHost off = start(night6, cooldown + "\nnaturalEventsEnabled = false");
        // 1400 ticks run past the 1300th, when an event would come if events were enabled.
        tickSeeded(off, 1400, seed);
        assertFalse(printed(off, "[entity added] valdenor:") || printed(off, "first_night"), off.output()::toString);
        off.stop();

        // Day 6 before the first dangerous day: something harmless comes once the minute has passed.
        StandInHost early = start(night6, cooldown, "[difficulty]\nfirstDangerousDay = 7");
        tickSeeded(early, 1299, seed);                  // first look at tick 100 schedules 1200 ticks on
        assertTrue(printed(early, "[advancement] valdenor:first_night"));
        assertFalse(printed(early, "[entity added] valdenor:"), early.output()::toString);
        // The 1300th tick brings it.
        tickSeeded(early, 1, seed);
        assertTrue(printed(early, "[entity added] valdenor:"), early.output()::toString);
        // Before the first dangerous day, it is not a hunt.
        assertFalse(printed(early, "valdenor:hunt_music"));
        early.stop();

        // On the first dangerous day the same draws start a hunt.
        StandInHost gate = start(night6, cooldown, "[difficulty]\nfirstDangerousDay = 6");
        tickSeeded(gate, 1299, seed);
        assertFalse(printed(gate, "valdenor:hunt_music"));
        tickSeeded(gate, 1, seed);
        assertTrue(printed(gate, "[sound] valdenor:hunt_music"), gate.output()::toString);
        gate.stop();
    }

    @Test
    void anArmedBloodMoonRisesAtNightAndIsSurvivedAtDawn() throws Exception {
        StandInHost host = start(12000, "[spawnRates]\nnaturalEventsEnabled = false");
        host.input("/startevent bloodmoon");
        // 12000 + 900 = 12900, still before nightfall.
        host.tick(900);
        assertFalse(printed(host, "[chat] BLOOD MOON"));
        host.tick(200);                                 // night falls at 13000
        assertTrue(printed(host, "[chat] BLOOD MOON"), host.output()::toString);
        assertTrue(printed(host, "[sound] valdenor:hunt_roar"));
        assertTrue(BloodMoonEvents.isActive(host.overworld()));
        // 23500 is near dawn; 20 more ticks end the blood moon.
        host.input("/time set 23500");
        host.tick(20);
        assertFalse(BloodMoonEvents.isActive(host.overworld()));
        assertTrue(printed(host, "[action bar] ...the sky settles. You made it."));
        assertTrue(printed(host, "[advancement] valdenor:bloodmoon_survived"));
        host.stop();
    }

    @Test
    void obeliskAnguishAndCornerPeekComeOnTheirOwnRolls() throws Exception {
        String quiet = "[spawnRates]\nnaturalEventsEnabled = false";
        // The obelisk's one-in-40 roll comes once every 600 ticks, at night under open sky only.
        long obelisk = seed(3, s -> i(s, 40) == 0 && i(s, 10000) != 0 && f(s) >= 0.003f);
        StandInHost day = start(1000, quiet);
        tickSeeded(day, 600, obelisk);
        assertFalse(printed(day, "valdenor:obelisk"));
        day.stop();
        StandInHost night = start(14000, quiet);
        // The same roll at 14000 places one obelisk 16 to 33 blocks out.
        tickSeeded(night, 600, obelisk);
        Entity stone = only(night, ObeliskEntity.class);
        double d = stone.m_20270_(night.player());
        assertTrue(d >= 16 && d <= 33, "at " + d);

        // The danger flicker: on while a dangerous stalker is within 24 blocks, off again when it is not.
        int sent = LocalConnection.delivered().size();
        night.input("/startevent frozen");
        night.tick(10);
        // Moving 200 blocks off takes the player out of the stalker's 24-block reach.
        night.input("/tp 1200 64 0");
        night.tick(10);
        List<Boolean> flicker = LocalConnection.delivered().subList(sent, LocalConnection.delivered().size()).stream()
                .filter(p -> p.message() instanceof DangerFlickerPacket).map(p -> {
                    FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
                    DangerFlickerPacket.encode((DangerFlickerPacket) p.message(), buf);
                    return buf.readBoolean();
                }).toList();
        // Exactly one on and one off, in that order.
        assertEquals(List.of(true, false), flicker);
        night.stop();

        // Anguish: a 0.3% roll every 300 ticks under open sky, 15 to 25 blocks out.
        StandInHost open = start(1000, quiet);
        // The anguish roll passes; the corner peek's roll still misses.
        tickSeeded(open, 300, seed(2, s -> f(s) < 0.003f && i(s, 10000) != 0));
        d = only(open, AnguishEntity.class).m_20270_(open.player());
        // The stated 15 to 25 blocks, with one block of slack either side.
        assertTrue(d >= 14 && d <= 26, "at " + d);
        open.stop();

        // The corner peek: armed on a one-in-10000 roll, then placed behind the first cover found.
        StandInHost cave = start(1000, quiet);
        // A stone wall at z 5, three blocks wide and two high, in front of the player, is the
        // cover.
        for (int x = 999; x <= 1001; x++) {
            for (int y = 64; y <= 65; y++) cave.overworld().m_46597_(new BlockPos(x, y, 5), Blocks.f_50069_.m_49966_());
        }
        // One seeded tick arms the peek; 40 plain ticks let it be placed.
        tickSeeded(cave, 1, seed(1, s -> i(s, 10000) == 0));
        cave.tick(40);
        assertTrue(printed(cave, "[entity added] valdenor:leaner"), cave.output()::toString);
        assertTrue(printed(cave, "[advancement] valdenor:corner_peek"));
        cave.stop();
    }

    private static <T extends Entity> T only(StandInHost host, Class<T> type) {
        List<T> found = new ArrayList<>();
        host.overworld().m_8583_().forEach(e -> { if (type.isInstance(e)) found.add(type.cast(e)); });
        assertEquals(1, found.size(), host.output()::toString);
        return found.get(0);
    }

    /** A bed right in front of the player, who looks at it and right-clicks it. */
    private static void sleep(StandInHost host) {
        // The foot is at z 2 and the head at z 3, both facing south (+Z), just ahead of the player
        // at z 0.
        BlockState foot = Blocks.f_50028_.m_49966_().m_61124_(BlockStateProperties.f_61374_, Direction.SOUTH);
        host.overworld().m_46597_(new BlockPos(1000, 64, 2), foot);
        host.overworld().m_46597_(new BlockPos(1000, 64, 3), foot.m_61124_(BedBlock.f_49440_, BedPart.HEAD));
        host.input("/tp 1000 64 0");
        // Pitch 40 looks down onto the bed ahead.
        host.input("look 0 40");
        host.input("use");
    }

    @Test
    void sleepingLeadsToParalysisOrThePillarsAndBackOut() throws Exception {
        StandInHost host = start(14000, "[spawnRates]\nnaturalEventsEnabled = false");
        sleep(host);
        assertTrue(host.player().m_5803_());
        tickSeeded(host, 1, seed(3, s -> f(s) < 0.2f && i(s, 10000) != 0));   // the 20% roll on lying down
        // 125 ticks until it comes.
        host.tick(125);
        assertFalse(host.player().m_5803_());           // woken, pinned, and it comes
        assertTrue(printed(host, "[entity added] valdenor:sleep_paralysis"), host.output()::toString);
        assertTrue(SleepParalysisEvents.isParalyzed(host.player().m_20148_()));
        // After 140 more ticks it ends with the scream.
        host.tick(140);
        assertFalse(SleepParalysisEvents.isParalyzed(host.player().m_20148_()));
        assertTrue(printed(host, "[sound] valdenor:kill_scream"));
        assertTrue(printed(host, "[advancement] valdenor:sleep_paralysis"));
        host.stop();

        StandInHost pillars = start(14000, "[spawnRates]\nnaturalEventsEnabled = false");
        // The event is armed before lying down, so sleeping takes the player there instead.
        pillars.input("/startevent dimension");
        sleep(pillars);
        pillars.tick(1);
        assertEquals("valdenor:pillars", pillars.player().m_9236_().m_46472_().m_135782_().toString());
        assertTrue(printed(pillars, "[chat] ...this isn't your room."));
        pillars.input("/tp 40 4 20");                  // the black tile inside the hollow pillar
        pillars.tick(1);
        assertEquals(pillars.overworld(), pillars.player().m_9236_());
        // The player is back at x 1000.5, where they lay down.
        assertEquals(1000.5, pillars.player().m_20185_(), 1e-6);
        assertTrue(printed(pillars, "[chat] ...you found the way out."));
        assertTrue(printed(pillars, "[advancement] valdenor:pillars_escaped"));
        pillars.stop();
    }

    @Test
    void aHardcoreDeathGoesThroughTheProcessionAndComesBack() throws Exception {
        System.setProperty("standin.hardcore", "true"); // the procession is for hardcore worlds
        StandInHost host = start(1000, "[spawnRates]\nnaturalEventsEnabled = false", "[events]\ndeathProcessionEnabled = true");
        // The property is cleared straight after start, so other tests in the JVM run without
        // hardcore.
        System.clearProperty("standin.hardcore");
        ServerPlayer player = host.player();
        host.input("hold valdenor:butler_spawn_egg");   // the Butler's grab lifts the player and lets go of a falling body
        host.input("look 0 45");
        host.input("use");
        // At most 600 ticks, stopping once the player leaves the overworld.
        for (int t = 0; t < 600 && player.m_9236_() == host.overworld(); t++) host.tick(1);
        assertTrue(player.m_6084_());
        assertEquals("valdenor:the_beyond", player.m_9236_().m_46472_().m_135782_().toString());
        assertTrue(DeathProcessionOverlay.isActive());
        assertEquals(DeathProcessionConstants.STAND_Y, player.m_20186_(), 1e-6);
        List<Integer> phases = new ArrayList<>();
        int beyondTicks = 1;                            // the tick it came in on
        for (int t = 0; t < 1030; t++) {
            host.tick(1);
            // A phase is recorded when it changes, not on every tick.
            if (phases.isEmpty() || phases.get(phases.size() - 1) != DeathProcessionOverlay.phase()) phases.add(DeathProcessionOverlay.phase());
            if (player.m_9236_().m_46472_().equals(DeathProcessionConstants.BEYOND_KEY)) {
                beyondTicks++;                          // standing on the_beyond's floor, not falling through it
                assertEquals(DeathProcessionConstants.STAND_Y, player.m_20186_(), 1e-6, "tick " + t);
            }
        }
        // Every phase from 0 to 5, once each, in order.
        assertEquals(List.of(0, 1, 2, 3, 4, 5), phases);
        assertEquals(DeathProcessionConstants.TOUCH_TICK - 1, beyondTicks);  // there until the ruin view takes it home
        assertFalse(DeathProcessionOverlay.isActive());
        assertTrue(printed(host, "[chat] It's time for you to go."));
        assertEquals(host.overworld(), player.m_9236_());
        assertEquals(1000.5, player.m_20185_(), 1e-6);
        assertFalse(player.m_6084_());                  // and then it is over for real
        host.stop();
    }

    @Test
    void naturalNightMonstersAreThinnedAndCreepersAndSkeletonsKeptOut() throws Exception {
        // The game tries one vanilla monster per player every 400 night ticks; each tick's seeded draws pick its type.
        StandInHost host = start(13000, "[spawnRates]\nnaturalEventsEnabled = false");   // the throttle is on by default
        // 24 × 400 = 9600 ticks give 24 tries, all drawn as zombies. Some, but not all, should
        // join.
        tickSeeded(host, 24 * 400, seed(4, s -> i(s, 3) == 0));         // 24 zombies, about one in three cancelled
        List<Entity> zombies = new ArrayList<>();
        host.overworld().m_8583_().forEach(e -> { if (e instanceof Zombie) zombies.add(e); });
        assertTrue(zombies.size() > 0 && zombies.size() < 24, "zombies: " + zombies.size());
        // Each zombie is within 32 ± 9 blocks, so 23 to 41.
        zombies.forEach(z -> assertTrue(Math.abs(z.m_20270_(host.player()) - 32) <= 9, "at " + z.m_20270_(host.player())));
        // 9600 ticks from 13000 reach 22600, and the next 2400 would run into day, so night is set
        // again.
        host.input("/time set night");
        // Two rounds of 1200 ticks, three tries each, drawn as skeletons and then creepers. None
        // may join.
        tickSeeded(host, 1200, seed(4, s -> i(s, 3) == 1));            // skeletons, then creepers: none joins
        tickSeeded(host, 1200, seed(4, s -> i(s, 3) == 2));
        assertFalse(printed(host, "minecraft:skeleton") || printed(host, "minecraft:creeper"), host.output()::toString);
        host.stop();
    }

    @Test
    void damageJoinsAndSpawnsFollowTheSettings() throws Exception {
        StandInHost host = start(1000, "[spawnRates]\nnaturalEventsEnabled = false", "[difficulty]\nhardness = 2.0");
        ServerLevel level = host.overworld();
        LeanerEntity monster = ModEntityTypes.LEANER.get().m_20615_(level);
        monster.m_6034_(1001, 64, 1);
        level.m_7967_(monster);
        host.player().m_6469_(level.m_269111_().m_269333_(monster), 3f);
        assertEquals(14f, host.player().m_21223_());     // 3 x hardness 2
        Creeper creeper = new Creeper(null, level);
        creeper.m_6034_(1002, 64, 2);
        // The add itself is refused, and nothing about it is printed.
        assertFalse(level.m_7967_(creeper));
        host.tick(1);
        assertFalse(printed(host, "creeper"));
        host.stop();
    }
}
