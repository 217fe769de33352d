package com.valdenor.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdenor.entity.CorpseEntity;
import com.valdenor.entity.DoorPeekerEntity;
import com.valdenor.entity.ModEntityTypes;
import com.valdenor.entity.ObeliskEntity;
import com.valdenor.entity.TvScreenEntity;
import com.valdenor.eventmaker.PuppetControl;
import com.valdenor.eventmaker.Puppetable;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.StreamSupport;

import net.minecraft.client.renderer.entity.NoopRenderer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.standin.StandInHost;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RenderersTest {
    /**
     * Each name is written as the same small .vmdl file for the second pass, so every skinned
     * renderer takes its model path instead of drawing without one.
     */
    private static final List<String> SKINNED = List.of("stalker_v1", "verity_model", "boiled_model", "unknown_model",
            "scarecrow_model", "drowned_model", "marionette_model", "weeper_model");
    /** Clips the renderers test for before they take the model path; any other clip falls back to the first. */
    private static final List<String> CLIPS = List.of("Idle", "Bed_Seq", "Doorway_Stoop", "Doorway_Main", "Hand_Bed", "WP_Rise");

    @TempDir
    Path game;

    /** Every type's renderer runs through its states: first with the models absent, then with small ones written. */
    @Test
    void everyTypeRendersThroughItsStates() throws Exception {
        StandInHost host = StandInHost.start(game);
        List<EntityType<?>> types = StreamSupport.stream(ForgeRegistries.ENTITY_TYPES.spliterator(), false)
                .filter(t -> ForgeRegistries.ENTITY_TYPES.getKey(t).m_135827_().equals("valdenor")).toList();
        // Counts only types in the "valdenor" namespace, so adding or removing one of the mod's
        // entity types changes this number.
        assertEquals(29, types.size());
        // The first pass runs with no model files, so each renderer has to draw without its model;
        // StalkerModel.get() stays null afterwards rather than throwing.
        renderAll(host, types);
        assertNull(StalkerModel.get());
        // The files go under the location the test classes load from, at
        // assets/valdenor/models/entity, where the game's resources look for them.
        Path dir = Path.of(RenderersTest.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                .resolve("assets/valdenor/models/entity");
        Files.createDirectories(dir);
        try {
            for (String name : SKINNED) Files.write(dir.resolve(name + ".vmdl"), vmdl(CLIPS, true));
            Files.writeString(dir.resolve("butler_model.json"), BUTLER);
            // The first pass left these models marked as failed, so without this the written files
            // would never be read.
            forgetModels();
            renderAll(host, types);
            assertNotNull(StalkerModel.get());
            assertNotNull(ButlerRawModel.get());
        } finally {
            for (String name : SKINNED) Files.deleteIfExists(dir.resolve(name + ".vmdl"));
            Files.deleteIfExists(dir.resolve("butler_model.json"));
            forgetModels();
        }
        host.stop();
    }

    /** One of each type left to its own ticks, then each puppet held in each of its poses; every frame draws them all. */
    private static void renderAll(StandInHost host, List<EntityType<?>> types) {
        var level = host.overworld();
        var p = host.player().m_20182_();
        Set<EntityType<?>> rendered = new HashSet<>();
        List<Entity> spawned = new ArrayList<>();
        for (boolean puppets : new boolean[] {false, true}) {
            int i = 0;
            for (EntityType<?> type : types) {
                Entity e = type.m_20615_(level);
                // Entities are laid out in a grid six columns wide, 3 blocks apart, starting 4
                // blocks out; for example i = 7 lands at x + 7, z + 7.
                e.m_7678_(p.f_82479_ + 4 + (i % 6) * 3, p.f_82480_, p.f_82481_ + 4 + (i++ / 6) * 3, 180F, 0F);
                if (puppets) PuppetControl.mark(e);
                level.m_7967_(e);
                spawned.add(e);
                var renderer = host.minecraft().m_91290_().m_114382_(e);
                // Only BED_HIDE draws nothing; every other type must get a TiltRenderer.
                assertTrue(type == ModEntityTypes.BED_HIDE.get() ? renderer instanceof NoopRenderer
                        : renderer instanceof TiltRenderer, type::toString);
            }
            // This is the largest pose count of any puppet; each entity wraps its own count with a
            // modulo, and with no puppets it is 0, so no frames run.
            int poses = spawned.stream().mapToInt(e -> e instanceof Puppetable pb ? pb.puppetPoses().length : 0).max().orElse(0);
            // The free pass runs 100 single ticks; the puppet pass holds each pose for 3 ticks.
            for (int t = 0; t < (puppets ? poses : 100); t++) {
                if (puppets) {
                    for (Entity e : spawned) {
                        if (e instanceof Puppetable pb) pb.setPuppetPose(t % pb.puppetPoses().length);
                        if (e instanceof CorpseEntity c) c.setVariant(t);
                        if (e instanceof DoorPeekerEntity d) d.setPhase(t % 2);
                        if (e instanceof TvScreenEntity tv) tv.setPlaying(t % 2 == 0);
                    }
                }
                host.tick(puppets ? 3 : 1);
                // Any type present after a step counts as drawn for the containsAll check below.
                level.m_8583_().forEach(e -> rendered.add(e.m_6095_()));
            }
            // Each pass ends with its entities removed and released, and one more tick, so the
            // next pass starts from an empty set.
            spawned.forEach(e -> { e.m_146870_(); PuppetControl.release(e); });
            spawned.clear();
            host.tick(1);
        }
        rendered.add(ModEntityTypes.BED_HIDE.get()); // drawn by nobody, and gone at its first tick without a rider
        assertTrue(rendered.containsAll(types), () -> "never in a frame: " + types.stream().filter(t -> !rendered.contains(t)).toList());
        // Render failures build up over both passes, and any exception thrown while drawing fails
        // the test.
        Map<Object, RuntimeException> failures = host.renderFailures();
        assertTrue(failures.isEmpty(), () -> failures.keySet() + " " + failures.values().stream().map(Throwable::toString).toList());
    }

    /** The client keeps its own copy of an entity, under its id and UUID, whose client-only animation count runs while the state holds. */
    @Test
    void clientCopyAnimates() {
        StandInHost host = StandInHost.start(game);
        ObeliskEntity o = ModEntityTypes.OBELISK.get().m_20615_(host.overworld());
        PuppetControl.mark(o); // no server AI: the state holds until set
        o.setPuppetPose(0);
        var p = host.player().m_20182_();
        o.m_7678_(p.f_82479_ + 6, p.f_82480_, p.f_82481_, 0F, 0F);
        host.overworld().m_7967_(o);
        // Three ticks give the client time to receive its copy.
        host.tick(3);
        ObeliskEntity copy = assertInstanceOf(ObeliskEntity.class, host.minecraft().f_91073_.m_6815_(o.m_19879_()));
        assertNotSame(o, copy);
        assertEquals(o.m_20148_(), copy.m_20148_());
        int ticks = copy.getClientAnimTicks();
        o.m_6034_(p.f_82479_ + 8, p.f_82480_, p.f_82481_);
        host.tick(5);
        // Moving the entity does not reset the count; it rises by exactly one per tick.
        assertEquals(ticks + 5, copy.getClientAnimTicks());
        assertEquals(o.m_20182_(), copy.m_20182_());
        o.setPuppetPose(1); // a new state starts the count again
        host.tick(3);
        assertEquals(ObeliskEntity.AnimState.RUN, copy.getAnimState());
        // Three ticks after the change the count reads 2, not 3, which pins the tick on which the
        // restart happens.
        assertEquals(2, copy.getClientAnimTicks());
        o.m_146870_();
        host.tick(1);
        // Removal reaches the client copy within one tick.
        assertTrue(copy.m_213877_());
        assertNull(host.minecraft().f_91073_.m_6815_(o.m_19879_()));
        PuppetControl.release(o);
        host.stop();
    }

    @Test
    void skinnedModelReadsSamplesAndGrowsHorns() throws Exception {
        // With loop false only "Walk", the first clip, loops; "Once" is a one-shot.
        VeritySkinnedModel m = VeritySkinnedModel.read(vmdl(List.of("Walk", "Once"), false));
        assertEquals(3, m.joints.length);
        assertEquals(2, m.jointIndex("Horn.R"));
        assertEquals(1, m.triangleCount());
        // Clips keep their file order.
        assertEquals(List.of("Walk", "Once"), List.copyOf(m.clips.keySet()));
        // The texture name "test/body" becomes this resource location.
        assertEquals("valdenor:textures/entity/test/body.png", m.textures[0].toString());
        float[] pose = m.poseOut();
        // Walk loops at 10 fps over 2 frames: half-way between frames lerps, past the end wraps back to frame 0
        m.samplePose(m.clip("Walk"), 0.05F, pose);
        assertEquals(0.5F, pose[0], 1e-5F);
        // A pose holds 10 floats per joint: translation 0-2, rotation 3-6 as x y z w, and scale
        // 7-9, so pose[4] is the y part of the rotation and joint j's scale starts at 10j + 7.
        assertEquals((float) Math.sin(Math.PI / 8), pose[4], 1e-5F); // half of the 90 degree turn about y
        m.samplePose(m.clip("Walk"), 0.15F, pose);
        assertEquals(0.5F, pose[0], 1e-5F);
        // At 0.15 s the clip is at frame 1.5, between frame 1 (offset 0.5) and the wrapped frame 0
        // (offset 0), which gives 0.25.
        assertEquals(0.25F, m.groundOffset(m.clip("Walk"), 0.15F), 1e-5F);
        m.samplePose(m.clip("Once"), 5F, pose); // a one-shot holds its last frame
        assertEquals(1F, pose[0], 1e-5F);
        m.samplePose(m.clip("Missing"), 0F, pose); // an unknown clip falls back to the first
        assertEquals(0F, pose[0], 1e-5F);

        StalkerModel.Player player = new StalkerModel.Player();
        player.play("Once", 0F);
        player.tick(0F);
        player.advance(1F);
        // finished turns true only after the second tick-and-advance pair.
        assertTrue(!player.finished(m));
        player.tick(1F);
        player.advance(1F);
        assertTrue(player.finished(m));

        // The Stalker model through the game's resource manager: horn growth scales the horn joints, and the skin follows
        StandInHost.start(game).stop();
        Path dir = Path.of(RenderersTest.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                .resolve("assets/valdenor/models/entity");
        Files.createDirectories(dir);
        Files.write(dir.resolve("stalker_v1.vmdl"), vmdl(List.of("Idle"), false));
        try {
            forgetModels();
            VeritySkinnedModel stalker = StalkerModel.get();
            float[] posed = stalker.poseOut();
            stalker.samplePose(stalker.clip("Idle"), 0F, posed);
            StalkerModel.horns(posed, 0F);
            assertEquals(1F, posed[17]);
            StalkerModel.horns(posed, 0.5F);
            // Root scale stays 1 while both horns scale equally; growth 0 gives 1, growth 0.5
            // gives 17.166668.
            assertArrayEquals(new float[] {1F, 1F, 1F, 17.166668F, 17.166668F, 17.166668F, 17.166668F, 17.166668F,
                    17.166668F}, new float[] {posed[7], posed[8], posed[9], posed[17], posed[18], posed[19], posed[27],
                    posed[28], posed[29]}, 1e-4F);
            StalkerModel.horns(posed, 3F);
            // Growth 3 gives 33.333336, the value a straight rise from 0 and 0.5 would reach at
            // growth 1.
            assertEquals(33.333336F, posed[27], 1e-4F);
            VeritySkinnedModel.Primitive prim = stalker.primitives[0];
            stalker.skin(prim, stalker.buildMatrices(posed));
            // The first vertex is unbound and stays at (0,1,0); the second, bound to Horn.L at
            // (0,1,0), moves up with that joint's scale to y 33.33.
            assertArrayEquals(new float[] {0F, 1F, 0F, 0F, 33.333336F, 0F}, java.util.Arrays.copyOf(prim.skinnedPositions(), 6), 1e-3F);
        } finally {
            Files.deleteIfExists(dir.resolve("stalker_v1.vmdl"));
            forgetModels();
        }
    }

    @Test
    void butlerModelParsesAndPoses() throws Exception {
        ButlerRawModel m = new com.google.gson.Gson().fromJson(BUTLER, ButlerRawModel.class);
        // rest: the arm hangs one unit above the root, which stands at 2
        var rest = m.pose(false, true, 0F);
        assertArrayEquals(new float[] {0F, 3F, 0F}, rest.get("arm").t, 1e-5F);
        // When not running, the offset is rest_yoff.
        assertEquals(0.5F, m.groundOffset(false, 0F));
        // running: the root's track moves it 4 along x at frame 1; half-way at 0.05 s, the arm follows its parent
        var run = m.pose(true, false, 0.05F);
        assertArrayEquals(new float[] {2F, 2F, 0F}, run.get("root").t, 1e-5F);
        assertArrayEquals(new float[] {2F, 3F, 0F}, run.get("arm").t, 1e-5F);
        // Half-way between yoffs 1 and 2 gives 1.5.
        assertEquals(1.5F, m.groundOffset(true, 0.05F), 1e-5F);
    }

    /** Forgets loaded and failed models, as a resource reload would, so the next draw reads the files again. */
    private static void forgetModels() throws ReflectiveOperationException {
        for (String name : new String[] {"CACHE", "FAILED"}) {
            Field f = VeritySkinnedModel.class.getDeclaredField(name);
            f.setAccessible(true);
            Object value = f.get(null);
            // CACHE is a map and FAILED is a collection; both are emptied.
            if (value instanceof Map<?, ?> map) map.clear();
            else ((Collection<?>) value).clear();
        }
        for (String name : new String[] {"cached", "failed"}) {
            Field f = ButlerRawModel.class.getDeclaredField(name);
            f.setAccessible(true);
            // The Butler holds one cached model and a failed flag, reset to null and false.
            f.set(null, name.equals("failed") ? false : null);
        }
    }

    /**
     * A model in the .vmdl format: joints Root, Horn.L, Horn.R (both under Root, at rest), one triangle whose
     * second vertex is bound to Horn.L at (0,1,0); each clip has 2 frames at 10 fps where Root moves from x 0 to 1
     * and turns 90 degrees about y, ground offset 0 then 0.5; looping when loop, else only the first clip loops.
     */
    private static byte[] vmdl(List<String> clips, boolean loop) {
        // 8192 bytes holds a handful of clips; writing past that throws BufferOverflowException,
        // and only the written part is returned.
        ByteBuffer b = ByteBuffer.allocate(8192).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(0x59545256).putInt(1).putFloat(1F);
        identity(b);
        String[] joints = {"Root", "Horn.L", "Horn.R"};
        b.putShort((short) joints.length);
        for (int j = 0; j < joints.length; j++) {
            // The parent index is -1 for the root; both horns hang from joint 0.
            b.putShort((short) (j == 0 ? -1 : 0));
            identity(b);
            // Rest translation is 0, rotation is the identity quaternion with w last, and scale is
            // 1.
            b.putFloat(0).putFloat(0).putFloat(0).putFloat(0).putFloat(0).putFloat(0).putFloat(1);
            b.putFloat(1).putFloat(1).putFloat(1);
            string(b, joints[j]);
        }
        b.put((byte) 1);
        string(b, "test/body");
        b.putShort((short) 1).put((byte) 0).putInt(3).putInt(3);
        float[][] verts = {{0, 1, 0}, {0, 1, 0}, {1, 0, 0}};
        for (int v = 0; v < 3; v++) {
            for (float f : verts[v]) b.putFloat(f);
            b.putFloat(0).putFloat(1).putFloat(0).putFloat(0).putFloat(0);
            // Vertex 1 is bound to joint 1 (Horn.L) with weight 1; the others are bound to joint
            // 0.
            b.put((byte) (v == 1 ? 1 : 0)).put((byte) 0).put((byte) 0).put((byte) 0);
            b.putFloat(1).putFloat(0).putFloat(0).putFloat(0);
        }
        b.putInt(0).putInt(1).putInt(2);
        b.putShort((short) clips.size());
        for (int c = 0; c < clips.size(); c++) {
            string(b, clips.get(c));
            // Every clip is 10 fps and 2 frames; the loop flag is set for every clip when loop is
            // true, otherwise only for the first.
            b.putFloat(10F).putShort((short) 2).put((byte) (loop || c == 0 ? 1 : 0));
            // Ground offsets for frames 0 and 1.
            b.putFloat(0F).putFloat(0.5F);
            for (int f = 0; f < 2; f++) {
                for (int j = 0; j < joints.length; j++) {
                    // Sine and cosine of 45 degrees form the quaternion for a 90 degree turn about
                    // y.
                    float s = (float) Math.sin(Math.PI / 4), w = (float) Math.cos(Math.PI / 4);
                    if (j == 0 && f == 1) b.putFloat(1).putFloat(0).putFloat(0).putFloat(0).putFloat(s).putFloat(0).putFloat(w);
                    else b.putFloat(0).putFloat(0).putFloat(0).putFloat(0).putFloat(0).putFloat(0).putFloat(1);
                    b.putFloat(1).putFloat(1).putFloat(1);
                }
            }
        }
        b.putShort((short) 0);
        byte[] out = new byte[b.position()];
        b.flip().get(out);
        return out;
    }

    private static void identity(ByteBuffer b) {
        // Ones at indices 0, 5, 10 and 15 make the diagonal of a 4x4 identity.
        for (int i = 0; i < 16; i++) b.putFloat(i % 5 == 0 ? 1F : 0F);
    }

    private static void string(ByteBuffer b, String s) {
        byte[] raw = s.getBytes(StandardCharsets.UTF_8);
        // Strings carry a short length prefix followed by their UTF-8 bytes.
        b.putShort((short) raw.length).put(raw);
    }

    /** A Butler model in the butler_model.json form: a root with an arm child, one mesh, a two-frame run loop. */
    private static final String BUTLER = """
            {"joint_order": ["root", "arm"], "rest_yoff": 0.5,
             "joints": {"root": {"restT": [0, 2, 0], "restR": [0, 0, 0, 1], "restS": [1, 1, 1]},
                        "arm": {"parent": "root", "restT": [0, 1, 0], "restR": [0, 0, 0, 1], "restS": [1, 1, 1]}},
             "meshes": [{"name": "body", "joint": "arm", "local_t": [0, 0, 0], "local_r": [0, 0, 0, 1], "local_s": [1, 1, 1],
                         "positions": [[0, 0, 0], [1, 0, 0], [0, 1, 0]], "normals": [[0, 0, 1], [0, 0, 1], [0, 0, 1]],
                         "uvs": [[0, 0], [1, 0], [0, 1]], "indices": [0, 1, 2]}],
             "anims": {"run": {"frames": 2, "fps": 10, "yoffs": [1, 2],
                               "tracks": {"root": {"t": [[0, 2, 0], [4, 2, 0]], "r": [[0, 0, 0, 1], [0, 0, 0, 1]],
                                                   "s": [[1, 1, 1], [1, 1, 1]]}}}}}
            """;
}
