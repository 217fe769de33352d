/*
 * Runs a line-based script of capture commands against the integrated server, one step per client
 * tick, and saves screenshots of puppets it places. The tick handler polls the game directory for
 * the script and loads its non-comment lines into a list. It then renames the file, waits 100
 * ticks and hands each step to run in turn. run splits a step on whitespace and either acts on the
 * client directly (HUD, screenshots, the editor screen, the death screen) or queues a lambda on
 * the server thread that moves the player, spawns, aims or removes entities. Static fields link
 * the steps: the placed entity's UUID joins place with look, clear and shot, waitTicks delays the
 * next step, and traceLeft drives periodic monster logging.
 */
package com.valdenor.client;

import com.valdenor.ValdeNor;
import com.valdenor.client.eventmaker.EventMakerScreen;
import com.valdenor.config.ModSettings;
import com.valdenor.entity.V2Monster;
import com.valdenor.eventmaker.PuppetControl;
import com.valdenor.eventmaker.Puppetable;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * DEV ONLY — automated visual verification harness driven by a script file.
 *
 * <p>Activation: a file named <code>devshots.txt</code> in the game directory.
 * It is renamed to <code>devshots.running</code> at start. One command per line,
 * # for comments, blank lines ignored. Commands include:
 * <ul>
 *   <li><code>gui on|off</code> — hide/show the HUD for clean captures</li>
 *   <li><code>creative</code> / <code>survival</code> / <code>time DAY</code></li>
 *   <li><code>place PATH POSE DIST [AGE]</code> — spawn at a point DIST blocks
 *       straight ahead of the player, snapped to the ground, puppet held in POSE</li>
 *   <li><code>look [FRAC|focus]</code> — face the placed puppet, aiming at FRAC of
 *       its height; without FRAC, aim at its focus point</li>
 *   <li><code>pitch DEG</code> — explicit pitch (negative looks up)</li>
 *   <li><code>turn DEG</code> — add to the current yaw</li>
 *   <li><code>wait N</code> — wait N client ticks (animations advance meanwhile)</li>
 *   <li><code>shot NAME</code> — screenshot named devshot_NAME.png</li>
 *   <li><code>clear</code> — remove the placed puppet</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "valdenor", value = Dist.CLIENT)
public final class DevShots {
    /**
     * Holds only static members and is never instantiated.
     */
    private DevShots() {}

    /**
     * Null until a script has been read; afterwards it holds the trimmed, non-blank, non-# lines.
     * It stays non-null for the rest of the session, so no second script is picked up.
     */
    private static List<String> steps;
    /**
     * Index of the next step to run; it only ever grows.
     */
    private static int index;
    /**
     * Client ticks still to skip before the next step runs; set to 100 at load and by the wait
     * step.
     */
    private static int waitTicks;
    /**
     * Counts ticks while no script is loaded, so the file check runs only every 20th tick.
     */
    private static int idle;
    /**
     * UUID of the entity from the last place step, or null; read by look, clear and shot.
     */
    private static UUID placed;
    /**
     * Ticks of tracing still left, set by the trace step.
     */
    private static int traceLeft;
    /**
     * Ticks elapsed since tracing began, used to log every tenth tick.
     */
    private static int traceTick;

    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent event) {
        // Only the END phase counts, so each client tick is handled exactly once.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // Without a level, a local player and an integrated server nothing runs, and the trace and
        // wait countdowns stay paused.
        if (mc.f_91073_ == null || mc.f_91074_ == null || mc.m_91092_() == null) return;

        if (traceLeft > 0) {
            traceLeft--;
            // traceTick is read before it is incremented, so logging happens on the first tick and
            // every tenth after it. For example, trace 25 logs at ticks 0, 10 and 20, three times
            // in all.
            if (traceTick++ % 10 == 0) trace(mc);
        }

        if (steps == null) {
            // At 20 client ticks per second this checks for the script about once a second.
            if (++idle % 20 != 0) return;
            File file = new File(mc.f_91069_, "devshots.txt");
            if (!file.exists()) return;
            try {
                steps = new ArrayList<>();
                for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                    String t = line.trim();
                    if (!t.isEmpty() && !t.startsWith("#")) steps.add(t);
                }
                // The script is renamed after being read, so it is not found again on a later run.
                // REPLACE_EXISTING overwrites a devshots.running left behind by an earlier script.
                Files.move(file.toPath(), new File(mc.f_91069_, "devshots.running").toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                ValdeNor.LOGGER.error("[DevShots] could not read script", e);
                // A failed read still leaves a non-null empty list, so polling stops and the
                // script simply runs zero steps.
                steps = new ArrayList<>();
            }
            waitTicks = 100; // let the world settle first
            ValdeNor.LOGGER.info("[DevShots] script loaded: {} steps", steps.size());
            return;
        }

        if (waitTicks > 0) {
            waitTicks--;
            return;
        }
        // Once every step has run, each tick returns here and does nothing further.
        if (index >= steps.size()) return;
        // The index advances before the step runs, so a step that throws is skipped rather than
        // retried on every tick.
        String step = steps.get(index++);
        try {
            // Only client-side work and argument parsing done outside the lambdas are caught here.
            // Work queued with server.execute runs later on the server thread, outside this try.
            run(mc, step);
        } catch (Exception e) {
            ValdeNor.LOGGER.error("[DevShots] step failed: {}", step, e);
        }
    }

    private static void run(Minecraft mc, String step) {
        // Words are split on any whitespace run; a missing argument throws
        // ArrayIndexOutOfBoundsException, which is caught and logged in onTick.
        String[] t = step.split("\\s+");
        MinecraftServer server = mc.m_91092_();
        ValdeNor.LOGGER.info("[DevShots] > {}", step);
        switch (t[0]) {
            // The wait step itself uses this tick; the next step runs after N further ticks.
            case "wait" -> waitTicks = Integer.parseInt(t[1]);
            // Prints the text after the first four characters, i.e. after "log ".
            case "log" -> ValdeNor.LOGGER.info("[DevShots] {}", step.substring(4));
            // Only the word "off" hides the HUD; any other argument shows it.
            case "gui" -> mc.f_91066_.f_92062_ = t[1].equals("off");
            case "creative" -> server.execute(() -> {
                ServerPlayer p = player(server);
                p.m_143403_(GameType.CREATIVE);
            });
            case "survival" -> server.execute(() -> {
                ServerPlayer p = player(server);
                p.m_143403_(GameType.SURVIVAL);
                p.m_150110_().f_35934_ = true;
                p.m_6885_();
            });
            case "time" -> server.execute(() -> {
                ServerLevel level = player(server).m_284548_();
                // The argument is parsed as a long, so it must be a numeric time value.
                level.m_8615_(Long.parseLong(t[1]));
                server.m_129900_().m_46170_(GameRules.f_46140_).m_46246_(false, server);
                // Pin the weather clear for the capture.
                level.m_8606_(6000, 0, false, false);
            });
            case "place" -> {
                // An age of -1 means no seek, because place only seeks when age is zero or more.
                int age = t.length > 4 ? Integer.parseInt(t[4]) : -1;
                // DIST is parsed inside the lambda, so a bad number fails on the server thread
                // instead of in onTick.
                server.execute(() -> place(server, t[1], t[2], Double.parseDouble(t[3]), age));
            }
            case "look" -> {
                // -1 marks "aim at focus"; both "look" and "look focus" produce it.
                double frac = (t.length > 1 && !t[1].equals("focus")) ? Double.parseDouble(t[1]) : -1;
                server.execute(() -> look(server, frac));
            }
            case "flatland" -> server.execute(() -> flatland(server));
            case "stage" -> server.execute(() -> stage(server, true));
            case "unstage" -> server.execute(() -> stage(server, false));
            case "event" -> server.execute(() -> {
                // Run as the player, raised to permission level 4.
                ServerPlayer p = player(server);
                // substring(6) drops "event " and passes the rest unchanged as arguments to
                // startevent.
                server.m_129892_().m_230957_(
                        p.m_20203_().m_81325_(4), "startevent " + step.substring(6));
            });
            case "trace" -> {
                traceLeft = Integer.parseInt(t[1]);
                // Resetting traceTick makes the first trace log happen on the very next tick.
                traceTick = 0;
            }
            case "near" -> {
                // Stand d blocks from the closest monster, on the player's side of it,
                // facing it with level pitch.
                double d = Double.parseDouble(t[1]);
                server.execute(() -> {
                    ServerPlayer p = player(server);
                    // the closest monster, not the first one in list order
                    V2Monster best = null;
                    for (V2Monster m : p.m_284548_().m_45976_(
                            V2Monster.class, p.m_20191_().m_82400_(200.0))) {
                        // m_20280_ returns a squared distance, but comparing squares picks the
                        // same nearest monster.
                        if (best == null || m.m_20280_(p) < best.m_20280_(p)) best = m;
                    }
                    if (best == null) { ValdeNor.LOGGER.warn("[DevShots] near: no monster"); return; }
                    // The horizontal unit vector pointing from the monster toward the player, with
                    // Y zeroed so the stand point stays level.
                    Vec3 dir = p.m_20182_().m_82546_(best.m_20182_()).m_82542_(1, 0, 1).m_82541_();
                    Vec3 at = best.m_20182_().m_82549_(dir.m_82490_(d));
                    // atan2(-dx, dz) follows Minecraft's yaw convention, where 0 faces +Z.
                    // Example: monster 1 block toward +X from the stand point gives atan2(-1, 0) =
                    // -90 degrees, which faces +X.
                    float yaw = (float) Math.toDegrees(Math.atan2(
                            -(best.m_20185_() - at.f_82479_), best.m_20189_() - at.f_82481_));
                    // The player's own Y is kept instead of the computed point's Y, and pitch is
                    // set level.
                    p.f_8906_.m_9774_(at.f_82479_, p.m_20186_(), at.f_82481_, yaw, 0);
                });
            }
            case "respawn" -> {
                // only when a death screen is up
                if (mc.f_91074_ != null && mc.f_91080_ instanceof DeathScreen) {
                    mc.f_91074_.m_7583_();
                    // Clearing the screen closes the death screen after the respawn request.
                    mc.m_91152_(null);
                }
            }
            case "revive" -> server.execute(() -> {
                ServerPlayer p = player(server);
                // Only respawn if the server already killed the player, then read the
                // player again from the player list, because respawn replaces the
                // ServerPlayer object.
                if (!p.m_6084_() || p.m_21223_() <= 0f) server.m_6846_().m_11236_(p, false);
                // Read after the possible respawn so the following calls act on the current player
                // object.
                ServerPlayer np = player(server);
                np.m_143403_(GameType.CREATIVE);
                // Moving the player to its own position and rotation sends that state to the
                // client after the mode change.
                np.f_8906_.m_9774_(np.m_20185_(), np.m_20186_(), np.m_20189_(), np.m_146908_(), np.m_146909_());
            });
            case "pitch" -> {
                float deg = Float.parseFloat(t[1]);
                server.execute(() -> {
                        ServerPlayer p = player(server);
                        // Absolute pitch; yaw and position stay unchanged.
                        p.f_8906_.m_9774_(p.m_20185_(), p.m_20186_(), p.m_20189_(), p.m_146908_(), deg);
                    });
            }
            case "count" -> server.execute(() -> {
                ServerPlayer p = player(server);
                int n = 0;
                for (Entity e : p.m_284548_().m_8583_()) {
                    // Counts living entities carrying the valdenor_puppet tag across the whole
                    // level, regardless of distance.
                    if (e.m_19880_().contains("valdenor_puppet") && e.m_6084_()) n++;
                }
                ValdeNor.LOGGER.info("[DevShots] puppets in world: {}", n);
            });
            case "em" -> {
                // The editor lives on the client — drive it via the open screen.
                if (t[1].equals("open")) {
                    server.execute(() -> {
                        ServerPlayer p = player(server);
                        server.m_129892_().m_230957_(
                                p.m_20203_().m_81325_(4), "eventmaker");
                    });
                    // The command is only queued here and the editor screen check below would not
                    // see it yet, so later em steps need a wait in between.
                    return;
                }
                // All other em subcommands act on the open EventMakerScreen and are skipped with a
                // warning when some other screen is showing.
                if (!(mc.f_91080_ instanceof EventMakerScreen s)) {
                    ValdeNor.LOGGER.warn("[DevShots] em {}: editor is not open", t[1]);
                    return;
                }
                switch (t[1]) {
                    case "add" -> s.devAdd(t[2]);
                    case "select" -> s.devSelect(t[2]);
                    case "body" -> s.devDragBody(Double.parseDouble(t[2]), Double.parseDouble(t[3]));
                    case "arrow" -> s.devDragArrow(Integer.parseInt(t[2]),
                            Double.parseDouble(t[3]), Double.parseDouble(t[4]));
                    case "key" -> s.devKey(Integer.parseInt(t[2]));
                    case "next" -> s.devNext();
                    case "click" -> s.devClick(Double.parseDouble(t[2]), Double.parseDouble(t[3]));
                    case "close" -> s.m_7379_();
                    case "info" -> ValdeNor.LOGGER.info("[DevShots] EM {}", s.devInfo());
                    default -> ValdeNor.LOGGER.warn("[DevShots] em: unknown {}", t[1]);
                }
            }
            case "natural" -> ModSettings.NATURAL_EVENTS_ENABLED.set(
                    t[1].equals("on"));
            case "turn" -> {
                float deg = Float.parseFloat(t[1]);
                server.execute(() -> {
                        ServerPlayer p = player(server);
                        // Relative turn: yaw 90 with turn 45 gives 135; pitch is kept.
                        p.f_8906_.m_9774_(p.m_20185_(), p.m_20186_(), p.m_20189_(), p.m_146908_() + deg, p.m_146909_());
                    });
            }
            case "clearall" -> server.execute(() -> {
                ServerPlayer p = player(server);
                // Removes every V2Monster inside a box grown 300 blocks around the player's
                // bounding box, not just the placed one.
                for (V2Monster m : p.m_284548_().m_45976_(V2Monster.class,
                        p.m_20191_().m_82400_(300.0))) m.m_146870_();
            });
            case "clear" -> server.execute(() -> {
                Entity e = placed == null ? null
                        : player(server).m_284548_().m_8791_(placed);
                // The entity is released from puppet control before it is removed.
                if (e != null) { PuppetControl.release(e); e.m_146870_(); }
                // Cleared even when the entity was already gone, so later look steps do nothing
                // until the next place.
                placed = null;
            });
            case "shot" -> {
                // log the placed monster's animation state alongside the capture
                for (Entity ce : mc.f_91073_ == null
                        ? List.<Entity>of()
                        : mc.f_91073_.m_104735_()) {
                    if (ce instanceof V2Monster m && ce.m_20148_().equals(placed)) {
                        ValdeNor.LOGGER.info(
                                "[DevShots] shot-state {} clip={} ticks={} dist={} eye={} ent={} yaw={}",
                                t[1], m.clipFor(0f), String.format("%.1f", m.animationTicks(1f)),
                                String.format("%.2f", mc.f_91074_.m_20270_(m)),
                                mc.f_91074_.m_146892_(), m.m_20182_(), m.m_146908_());
                    }
                }
                // Saves under the screenshots folder of the game directory; the callback logs the
                // result message.
                Screenshot.m_92295_(mc.f_91069_, "devshot_" + t[1] + ".png",
                        mc.m_91385_(),
                        msg -> ValdeNor.LOGGER.info("[DevShots] {}", msg.getString()));
            }
            case "quit" -> mc.m_91395_();
            default -> ValdeNor.LOGGER.warn("[DevShots] unknown step: {}", step);
        }
    }

    private static ServerPlayer player(MinecraftServer server) {
        // Takes the first entry in the server's player list; every server-side step acts on this
        // player.
        return server.m_6846_().m_11314_().get(0);
    }

    private static void place(MinecraftServer server, String path, String pose, double dist, int age) {
        ServerPlayer p = player(server);
        var level = p.m_284548_();
        // PATH is looked up in the valdenor namespace; an unknown path logs an error and nothing
        // is spawned.
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES
                .getValue(new ResourceLocation("valdenor", path));
        if (type == null) {
            ValdeNor.LOGGER.error("[DevShots] no entity '{}'", path);
            return;
        }
        var e = type.m_20615_(level);
        // Horizontal facing direction of the player as a unit vector, so DIST is measured along
        // the ground.
        Vec3 look = p.m_20154_().m_82542_(1, 0, 1).m_82541_();
        double x = p.m_20185_() + look.f_82479_ * dist;
        double z = p.m_20189_() + look.f_82481_ * dist;
        // drop onto terrain so the pose is judged over solid ground, not mid-air
        int y = level.m_6924_(Heightmap.Types
                .MOTION_BLOCKING_NO_LEAVES, Mth.m_14107_(x), Mth.m_14107_(z));
        // face the player
        float yaw = (float) Math.toDegrees(Math.atan2(-(p.m_20185_() - x), p.m_20189_() - z));
        e.m_7678_(x, y, z, yaw, 0);
        // The head rotation is set as well, so body and head both face the player.
        e.m_5616_(yaw);
        level.m_7967_(e);
        PuppetControl.mark(e);
        if (e instanceof Puppetable pb) {
            int idx = -1;
            String[] names = pb.puppetPoses();
            // Names match without regard to case, and the loop does not break, so the last
            // matching name wins.
            for (int i = 0; i < names.length; i++) {
                if (names[i].equalsIgnoreCase(pose)) idx = i;
            }
            if (idx < 0) {
                // Falls back to POSE as a number, then to 0. With names idle and walk, "WALK"
                // gives 1, "3" gives 3 unchecked here, and "run" gives 0.
                try { idx = Integer.parseInt(pose); } catch (NumberFormatException ignored) { idx = 0; }
            }
            pb.setPuppetPose(idx);
        }
        if (e instanceof V2Monster m && age >= 0) m.debugSeek(age);
        // Saved so later look, clear and shot steps can find this entity by UUID.
        placed = e.m_20148_();
        ValdeNor.LOGGER.info("[DevShots] placed {} at {} {} {} pose={} age={}",
                path, String.format("%.1f", x), y, String.format("%.1f", z), pose, age);
    }

    private static void look(MinecraftServer server, double frac) {
        ServerPlayer p = player(server);
        Entity e = placed == null ? null : p.m_284548_().m_8791_(placed);
        if (e == null) return;
        // without a fraction, aim at the monster's focus point rather than a height above its position
        Vec3 target;
        // A non-V2Monster with no fraction goes to the else branch, where Math.max clamps -1 to 0,
        // so the aim falls on its feet.
        if (frac < 0 && e instanceof V2Monster m) {
            target = m.focusPoint();
        } else {
            // V2Monster uses its visual height; other entities use their bounding-box height.
            double h = e instanceof V2Monster m ? m.visualHeight() : e.m_20206_();
            target = e.m_20182_().m_82520_(0, h * Math.max(frac, 0), 0);
        }
        Vec3 eye = p.m_146892_();
        double dx = target.f_82479_ - eye.f_82479_;
        double dz = target.f_82481_ - eye.f_82481_;
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        // Pitch is negative when the target is above the eye. A target 3 blocks higher and 4
        // blocks away horizontally gives atan2(3, 4) of about 36.9, so pitch is about -36.9 and
        // the player looks up.
        float pitch = (float) -Math.toDegrees(Math.atan2(target.f_82480_ - eye.f_82480_, Math.sqrt(dx * dx + dz * dz)));
        p.f_8906_.m_9774_(p.m_20185_(), p.m_20186_(), p.m_20189_(), yaw, pitch);
    }

    // --- stage -------------------------------------------------------------
    // A flat square floor at y=220 around the player, so the backdrop is the
    // same for every shot; unstage turns it back into air.
    private static final int STAGE_Y = 220;
    /**
     * Half-width of the stage: x and z run from -64 to 64, a 129 by 129 square of 16641 blocks.
     */
    private static final int STAGE_HALF = 64;
    /**
     * Fixed at the first stage call and reused until unstage, so rebuilding after moving covers
     * the same square.
     */
    private static BlockPos stageCentre;

    private static void stage(MinecraftServer server, boolean build) {
        ServerPlayer p = player(server);
        var level = p.m_284548_();
        if (stageCentre == null) {
            // unstage with no centre yet sets one at the player and clears that square, then
            // resets it to null.
            stageCentre = new BlockPos(p.m_146903_(), STAGE_Y, p.m_146907_());
        }
        BlockState block = build ? Blocks.f_50440_.m_49966_()
                : Blocks.f_50016_.m_49966_();
        for (int dx = -STAGE_HALF; dx <= STAGE_HALF; dx++) {
            for (int dz = -STAGE_HALF; dz <= STAGE_HALF; dz++) {
                // Flag 2 sends each change to clients without triggering neighbour updates.
                level.m_7731_(stageCentre.m_7918_(dx, 0, dz), block, 2);
            }
        }
        if (build) {
            // stand on top of the floor
            p.f_8906_.m_9774_(stageCentre.m_123341_() + 0.5, STAGE_Y + 1, stageCentre.m_123343_() + 0.5, 0, 0);
            ValdeNor.LOGGER.info("[DevShots] stage built at {}", stageCentre);
        } else {
            stageCentre = null;
        }
    }

    // --- flatland ----------------------------------------------------------
    // Searches rings around the player for a loaded, dry patch (sampled every
    // 8 blocks within 40 of the centre) whose surface height varies by at most
    // 3, and moves the player onto it.
    private static void flatland(MinecraftServer server) {
        ServerPlayer p = player(server);
        var level = p.m_284548_();
        // Radii run 24, 40, and so on up to 392, with 24 angles 15 degrees apart: 576 candidates,
        // nearest radius first.
        for (int radius = 24; radius <= 400; radius += 16) {
            for (int k = 0; k < 24; k++) {
                double a = (k * Math.PI * 2) / 24;
                int cx = Mth.m_14107_(p.m_20185_() + Math.cos(a) * radius);
                int cz = Mth.m_14107_(p.m_20189_() + Math.sin(a) * radius);
                // The chunk holding the candidate centre must be loaded; otherwise the candidate
                // is skipped.
                if (!level.m_46805_(new BlockPos(cx, 64, cz))) continue;
                int lo = Integer.MAX_VALUE;
                int hi = Integer.MIN_VALUE;
                boolean wet = false;
                // Samples an 11 by 11 grid, 121 points; setting wet stops both loops.
                for (int dx = -40; dx <= 40 && !wet; dx += 8) {
                    for (int dz = -40; dz <= 40; dz += 8) {
                        int x = cx + dx;
                        int z = cz + dz;
                        // An unloaded sample rejects the candidate in the same way water does.
                        if (!level.m_46805_(new BlockPos(x, 64, z))) { wet = true; break; }
                        int y = level.m_6924_(Heightmap.Types
                                .MOTION_BLOCKING_NO_LEAVES, x, z);
                        // Both the surface block and the block below it must hold no fluid.
                        if (!level.m_6425_(new BlockPos(x, y - 1, z)).m_76178_()
                                || !level.m_6425_(new BlockPos(x, y, z)).m_76178_()) { wet = true; break; }
                        lo = Math.min(lo, y);
                        hi = Math.max(hi, y);
                    }
                }
                // Accepts a spread of up to 3: heights 63 to 66 pass, 63 to 67 fail. The first
                // passing candidate is used.
                if (wet || hi - lo > 3) continue;
                int y = level.m_6924_(Heightmap.Types
                        .MOTION_BLOCKING_NO_LEAVES, cx, cz);
                // Yaw is kept and pitch levelled; the position is the centre block at its surface
                // height.
                p.f_8906_.m_9774_(cx + 0.5, y, cz + 0.5, p.m_146908_(), 0);
                ValdeNor.LOGGER.info("[DevShots] flatland at {} {} {} (height range {}..{})",
                        cx, y, cz, lo, hi);
                return;
            }
        }
        ValdeNor.LOGGER.warn("[DevShots] no flat dry ground found");
    }

    /** server-side trace: logs each V2 monster's state, position and distance to the player */
    private static void trace(Minecraft mc) {
        MinecraftServer server = mc.m_91092_();
        // Called on the client tick, but the entity reads run on the server thread.
        server.execute(() -> {
            ServerPlayer p = player(server);
            // Iterates every entity in the player's level, with no distance limit.
            for (Entity e : p.m_284548_().m_8583_()) {
                if (!(e instanceof V2Monster m)) continue;
                double dx = m.m_20185_() - p.m_20185_();
                double dz = m.m_20189_() - p.m_20189_();
                ValdeNor.LOGGER.info(
                        "[DevShots] trace {} state={} pos=({},{},{}) dist={} playerHp={} player=({},{},{})",
                        m.m_6095_().m_204041_().m_205785_().m_135782_().m_135815_(),
                        m.stateNames()[Mth.m_14045_(m.stateIndex(), 0, m.stateNames().length - 1)],
                        String.format("%.1f", m.m_20185_()), String.format("%.1f", m.m_20186_()), String.format("%.1f", m.m_20189_()),
                        String.format("%.1f", Math.sqrt(dx * dx + dz * dz)),
                        String.format("%.1f", p.m_21223_()),
                        String.format("%.1f", p.m_20185_()), String.format("%.1f", p.m_20186_()), String.format("%.1f", p.m_20189_()));
            }
        });
    }
}
