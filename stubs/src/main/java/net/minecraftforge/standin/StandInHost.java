// Stand-in for Forge's loader and Minecraft's single-player game: loads the mod, runs an integrated server and its client, reads player input.
package net.minecraftforge.standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.logging.LogUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.minecraft.advancements.Advancement;
import net.minecraft.client.Camera;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.network.LocalConnection;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import org.slf4j.Logger;

/**
 * The single-player game around the mod. {@link #start(Path)} loads the mod (once per JVM: the Forge and
 * Minecraft stand-ins keep their registries and buses in statics) and then starts a fresh integrated server,
 * levels, player and client; {@link #input(String)}, {@link #tick(int)}, {@link #stop()} and {@link #output()}
 * drive and read it. Starting again in the same JVM gives a new game over the same loaded mod.
 */
public final class StandInHost {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String DESCRIPTOR_MOD = "Lnet/minecraftforge/fml/common/Mod;";
    private static final List<String> STAND_IN_PACKAGES = List.of("net/", "com/mojang/", "de/");
    private static final double REACH = 4.5;
    private static final double ATTACK_REACH = 3.0;

    /** Where the mod was loaded from, once per JVM. */
    private static List<Path> roots;
    private static final List<Class<?>> MOD_CLASSES = new ArrayList<>();

    private final List<String> output = new ArrayList<>();
    private final Map<ResourceLocation, IGuiOverlay> overlays = new LinkedHashMap<>();
    /** The first throw of each overlay, screen or entity type drawn, by what was drawn. */
    private final Map<Object, RuntimeException> failedRenders = new LinkedHashMap<>();
    private final List<KeyMapping> pressed = new ArrayList<>();
    private final Map<Entity, Level> knownEntities = new IdentityHashMap<>();
    private final Set<SoundInstance> knownClientSounds = Collections.newSetFromMap(new IdentityHashMap<>());
    private final MinecraftServer server;
    private final Minecraft minecraft;
    private ServerPlayer player;
    /** The server level the client's level shows. */
    private ServerLevel shownLevel;
    private Screen lastScreen;
    /** The text the last frame drew on the HUD and the open screen. */
    private String lastHud = "";
    private int sentSeen;
    private int advancementsSeen;
    private boolean stopped;
    /** The voice-chat mod's part, when the player's microphone is a sound file. */
    private VoiceChatHost voiceChat;

    private StandInHost(MinecraftServer server, Minecraft minecraft) {
        this.server = server;
        this.minecraft = minecraft;
    }

    // ---- steps 1 to 3: the mod

    /** Finds and constructs the mod, registers its subscribers and fires the loading events; once per JVM. */
    public static synchronized void loadMod() {
        if (roots != null) return;
        roots = classPathRoots();
        for (Path root : roots) {
            for (String entry : entries(root)) {
                // Classes under net/, com/mojang/ or de/ are never scanned, so a mod packaged
                // there is not found; Forge scans every class of a mod file.
                if (!entry.endsWith(".class") || STAND_IN_PACKAGES.stream().anyMatch(entry::startsWith)) continue;
                if (!contains(read(root, entry), DESCRIPTOR_MOD)) continue;
                MOD_CLASSES.add(load(entry));
            }
        }
        if (MOD_CLASSES.isEmpty()) throw new IllegalStateException("No @Mod class on the class path " + roots);
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        for (Class<?> modClass : MOD_CLASSES) {
            String modId = modClass.getAnnotation(Mod.class).value();
            ModList.get().add(modId);
            try {
                modClass.getConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Constructing mod " + modId, e.getCause() != null ? e.getCause() : e);
            }
            registerSubscribers(modClass);
        }
        DeferredRegister.fillAll(modBus);
        Map<EntityType<? extends LivingEntity>, AttributeSupplier> attributes = new LinkedHashMap<>();
        modBus.post(new EntityAttributeCreationEvent(attributes));
        attributes.forEach(DefaultAttributes::put);
        loadConfigs();
        modBus.post(new FMLCommonSetupEvent());
    }

    /** Registers each @Mod.EventBusSubscriber class in the mod's package tree on its bus, unless it is for another side. */
    private static void registerSubscribers(Class<?> modClass) {
        // Only classes under the mod class's package are found, and modid is never read; Forge
        // scans the whole mod file and matches modid.
        String prefix = modClass.getPackageName().replace('.', '/') + "/";
        for (Path root : roots) {
            for (String entry : entries(root)) {
                if (!entry.startsWith(prefix) || !entry.endsWith(".class")) continue;
                if (!contains(read(root, entry), "Lnet/minecraftforge/fml/common/Mod$EventBusSubscriber;")) continue;
                Class<?> cls = load(entry);
                Mod.EventBusSubscriber sub = cls.getAnnotation(Mod.EventBusSubscriber.class);
                if (sub == null || !List.of(sub.value()).contains(DistExecutor.DIST)) continue;
                // Forge 1.20.1's event bus lets a subscriber class without listeners pass
                if (Stream.of(cls.getDeclaredMethods()).noneMatch(m -> m.isAnnotationPresent(SubscribeEvent.class))) continue;
                sub.bus().bus().get().register(cls);
            }
        }
    }

    private static void loadConfigs() {
        // Every type loads at mod load and again on each start; Forge loads SERVER configs only
        // when a world starts.
        for (ModConfig config : ModLoadingContext.get().getConfigs()) config.load(FMLPaths.CONFIGDIR.get());
    }

    /** The client registration events, for a new client's options, models and renderers. */
    private void registerClient() {
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        EntityRenderDispatcher dispatcher = minecraft.m_91290_();
        modBus.post(new EntityRenderersEvent.RegisterLayerDefinitions(minecraft.m_167973_()));
        modBus.post(new EntityRenderersEvent.RegisterRenderers());
        dispatcher.createRenderers();
        EntityRendererProvider.Context context = new EntityRendererProvider.Context(dispatcher, minecraft.m_167973_());
        Map<String, EntityRenderer<? extends Player>> skins = new LinkedHashMap<>();
        skins.put("default", new PlayerRenderer(context, false));
        skins.put("slim", new PlayerRenderer(context, true));
        modBus.post(new EntityRenderersEvent.AddLayers(skins, context));
        for (Class<?> modClass : MOD_CLASSES) {
            modBus.post(new RegisterGuiOverlaysEvent(modClass.getAnnotation(Mod.class).value(), overlays));
        }
        modBus.post(new RegisterKeyMappingsEvent(minecraft.f_91066_));
    }

    // ---- step 4: the integrated server and its client

    /** Loads the mod if needed, then starts a new single-player game with its game folder at gameDir. */
    public static StandInHost start(Path gameDir) {
        String microphone = System.getProperty("standin.microphone");
        return start(gameDir, microphone == null ? null : Paths.get(microphone));
    }

    /** As {@link #start(Path)}, with the voice-chat mod loaded and the player's microphone playing a sound file (null: no voice chat). */
    public static StandInHost start(Path gameDir, Path microphone) {
        System.setProperty("standin.gameDir", gameDir.toAbsolutePath().toString());
        boolean loaded = roots != null;
        loadMod();
        if (loaded) loadConfigs(); // the configs of this game folder
        MinecraftServer server = new MinecraftServer(new Commands());
        StandInHost host = new StandInHost(server, new Minecraft(FMLPaths.GAMEDIR.get().toFile()));
        host.startServer();
        if (microphone != null) host.startVoiceChat(microphone);
        return host;
    }

    /** The overworld, a level per data/<ns>/dimension json, advancements, commands, the client, and the player's join. */
    private void startServer() {
        server.addLevel(new ServerLevel(server, Level.f_46428_));
        for (Path root : roots) {
            for (String entry : entries(root)) {
                String[] p = entry.split("/");
                if (p.length != 4 || !p[0].equals("data") || !p[3].endsWith(".json")) continue;
                ResourceLocation id = new ResourceLocation(p[1], p[3].substring(0, p[3].length() - 5));
                if (p[2].equals("dimension")) {
                    JsonObject json = json(root, entry);
                    JsonObject settings = json.getAsJsonObject("generator").getAsJsonObject("settings");
                    ResourceKey<Level> key = ResourceKey.m_135785_(Registries.f_256858_, id);
                    if (settings == null || !settings.has("layers")) {
                        server.addLevel(new ServerLevel(server, key)); // not a flat generator: the overworld's ground
                        continue;
                    }
                    // A flat generator: its layers bottom up from the dimension type's min_y.
                    ResourceLocation type = new ResourceLocation(json.get("type").getAsString());
                    int minY = json(root, "data/" + type.m_135827_() + "/dimension_type/" + type.m_135815_() + ".json")
                            .get("min_y").getAsInt();
                    List<BlockState> ground = new ArrayList<>();
                    for (JsonElement layer : settings.getAsJsonArray("layers")) {
                        String block = layer.getAsJsonObject().get("block").getAsString();
                        Block found = ForgeRegistries.BLOCKS.getValue(new ResourceLocation(block));
                        if (found == null) throw new IllegalStateException(entry + ": no block " + block + " in the stand-in");
                        ground.addAll(Collections.nCopies(layer.getAsJsonObject().get("height").getAsInt(), found.m_49966_()));
                    }
                    server.addLevel(new ServerLevel(server, key, minY, ground));
                } else if (p[2].equals("advancements")) {
                    JsonObject criteria = json(root, entry).getAsJsonObject("criteria");
                    server.m_129889_().add(new Advancement(id, criteria.keySet()));
                }
            }
        }
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(server.m_129892_().m_82094_()));
        minecraft.setSingleplayerServer(server);
        registerClient();
        MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(server));

        ServerLevel overworld = server.m_129783_();
        // A fresh random id and the name Player each start; the game uses the signed-in account's
        // profile.
        player = new ServerPlayer(server, overworld, new GameProfile(UUID.randomUUID(), "Player"));
        BlockPos spawn = overworld.m_220360_();
        player.m_7678_(spawn.m_123341_() + 0.5, spawn.m_123342_(), spawn.m_123343_() + 0.5, 0.0F, 0.0F);
        joinClient(overworld);
        server.getPlayerList().placeNewPlayer(player);
        LocalConnection.connect(player);
        overworld.m_7967_(player);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        poll();
    }

    /** The client enters the player's level: a client level showing it, and a local player there under the server player's id. */
    private void joinClient(ServerLevel level) {
        shownLevel = level;
        ClientLevel clientLevel = new ClientLevel(level);
        LocalPlayer local = new LocalPlayer(clientLevel, player.m_36316_());
        local.respawnRequest = () -> {
            // the server takes it from a dead player only; in a hardcore world the player comes back as a spectator
            if (player.m_21223_() > 0) return;
            server.getPlayerList().m_11236_(player, false);
            if (player.m_9236_().m_6106_().m_5466_()) player.m_143403_(GameType.SPECTATOR);
        };
        clientLevel.addEntity(player.m_19879_(), local);
        minecraft.f_91073_ = clientLevel;
        minecraft.f_91074_ = local;
        syncClient();
    }

    /** Keeps the local player where the server player is (level, place, look, hands). */
    private void syncClient() {
        if (player.m_9236_() != shownLevel) {
            joinClient(player.m_284548_());
            return;
        }
        LocalPlayer local = minecraft.f_91074_;
        local.m_7678_(player.m_20185_(), player.m_20186_(), player.m_20189_(), player.m_146908_(), player.m_146909_());
        local.m_5616_(player.m_146908_());
        local.m_8061_(EquipmentSlot.MAINHAND, player.m_21205_());
        local.m_8061_(EquipmentSlot.OFFHAND, player.m_21206_());
        Vec3 eye = local.m_146892_(); // what the crosshair points at, as the game renderer picks it
        minecraft.f_91077_ = local.m_9236_().m_45547_(new ClipContext(eye, eye.m_82549_(local.m_20154_().m_82490_(REACH)),
                ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, local));
    }

    /** The voice-chat mod loads: its @ForgeVoicechatPlugin classes start, and the player's microphone plays the file. */
    private void startVoiceChat(Path microphone) {
        ModList.get().add("voicechat");
        List<Class<?>> plugins = new ArrayList<>();
        for (Path root : roots) {
            for (String entry : entries(root)) {
                if (!entry.endsWith(".class") || STAND_IN_PACKAGES.stream().anyMatch(entry::startsWith)) continue;
                if (contains(read(root, entry), "Lde/maxhenkel/voicechat/api/ForgeVoicechatPlugin;")) plugins.add(load(entry));
            }
        }
        voiceChat = new VoiceChatHost(plugins, player.m_20148_(), microphone);
    }

    // ---- step 5: ticking

    /** Runs n game ticks: the server tick, the client tick and a frame each. */
    public void tick(int n) {
        // Server tick, client tick and one frame take turns on one thread; the game runs the
        // integrated server on its own thread and draws frames apart from ticks.
        for (int i = 0; i < n && !stopped; i++) {
            if (voiceChat != null) voiceChat.tick();
            MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, server));
            server.tickServer();
            for (ServerLevel level : List.copyOf(server.getAllLevels())) level.tick(() -> true);
            MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, server));
            syncClient();
            if (player.m_21223_() <= 0 && !(minecraft.f_91080_ instanceof DeathScreen)) {
                minecraft.m_91152_(new DeathScreen(deathMessage(), player.m_9236_().m_6106_().m_5466_()));
            }
            MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
            minecraft.f_91073_.tickEntities();
            minecraft.m_91106_().m_120389_(minecraft.m_91104_());
            MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
            // Each key input is a one-tick tap; the game keeps a mapping down while its key is
            // held.
            pressed.forEach(k -> k.m_7249_(false));
            pressed.clear();
            frame();
            poll();
        }
    }

    /** What the death screen says: who killed the player, when a mob hurt it within the last 100 ticks. */
    private Component deathMessage() {
        LivingEntity killer = player.m_21188_();
        String name = player.m_36316_().getName();
        if (killer == null || player.f_19797_ - player.m_21213_() > 100) return Component.m_237113_(name + " died");
        // The killer is named by its type's translation; the game's message uses its display name,
        // so a custom name differs.
        ResourceLocation type = EntityType.m_20613_(killer.m_6095_());
        return Component.m_237113_(name + " was slain by "
                + Component.m_237115_("entity." + type.m_135827_() + "." + type.m_135815_()).getString());
    }

    /** One client frame: the HUD overlays, the open screen and the renderer of every entity of the client level, drawing nothing. */
    private void frame() {
        LocalPlayer local = minecraft.f_91074_;
        Camera camera = minecraft.f_91063_.m_109153_();
        camera.setup(local);
        ViewportEvent.ComputeCameraAngles angles = new ViewportEvent.ComputeCameraAngles(1.0, camera.m_90590_(), camera.m_90589_(), 0.0F);
        MinecraftForge.EVENT_BUS.post(angles);
        camera.setAnglesInternal(angles.getYaw(), angles.getPitch());
        MinecraftForge.EVENT_BUS.post(new ViewportEvent.ComputeFov(1.0, minecraft.f_91066_.m_231837_().m_231551_()));
        EntityRenderDispatcher dispatcher = minecraft.m_91290_();
        dispatcher.m_114408_(camera);
        GuiGraphics graphics = new GuiGraphics();
        int width = minecraft.m_91268_().m_85445_();
        int height = minecraft.m_91268_().m_85446_();
        ForgeGui gui = new ForgeGui();
        overlays.forEach((id, overlay) -> guarded(id, () -> overlay.render(gui, graphics, 1.0F, width, height)));
        Screen screen = minecraft.f_91080_;
        if (screen != null) guarded(screen.getClass(), () -> screen.m_88315_(graphics, 0, 0, 1.0F));
        String hud = String.join(" | ", graphics.drawnText());
        if (!hud.equals(lastHud)) print(hud.isEmpty() ? "[hud]" : "[hud] " + hud);
        lastHud = hud;
        MultiBufferSource buffers = type -> NO_VERTICES;
        Vec3 eye = camera.m_90583_();
        for (Entity e : minecraft.f_91073_.m_104735_()) {
            // Players are never drawn here; the game draws other players, and the local one in
            // third person.
            if (e instanceof Player || dispatcher.m_114382_(e) == null) continue;
            guarded(e.m_6095_(), () -> dispatcher.m_114384_(e, e.m_20185_() - eye.f_82479_, e.m_20186_() - eye.f_82480_,
                    e.m_20189_() - eye.f_82481_, e.m_146908_(), 1.0F, new PoseStack(), buffers, 0xF000F0));
        }
    }

    /** Runs a draw call; a throw is logged once per overlay, screen or entity type, and the frame goes on. */
    private void guarded(Object what, Runnable draw) {
        try {
            draw.run();
        } catch (RuntimeException e) {
            // The game would instead stop with a crash report.
            if (failedRenders.putIfAbsent(what, e) == null) LOGGER.error("Rendering {} failed", what, e);
        }
    }

    private static final VertexConsumer NO_VERTICES = (VertexConsumer) Proxy.newProxyInstance(
            VertexConsumer.class.getClassLoader(), new Class<?>[] {VertexConsumer.class},
            (proxy, method, args) -> method.getReturnType() == VertexConsumer.class ? proxy : null);

    // ---- step 6: input

    /**
     * One line of player input: a /command, "hold <item id>", "use", "attack", "look <yaw> <pitch>", "key <key mapping name>",
     * "click <x> <y>" or "escape" on the open screen, "config <mod id>" (the mod's config screen) or "respawn".
     */
    public void input(String line) {
        line = line.strip();
        if (line.isEmpty() || stopped) return;
        if (line.startsWith("/")) {
            // Commands always run at permission level 4, as with cheats on; the game's single
            // player without cheats gives level 0.
            server.m_129892_().m_230957_(player.m_20203_().m_81325_(4), line);
        } else if (line.startsWith("hold ")) {
            Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(line.substring(5).strip()));
            if (item == null) print("[host] no such item: " + line.substring(5).strip());
            else player.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(item));
        } else if (line.equals("use")) {
            syncClient();
            use(minecraft.f_91074_);
            use(player);
        } else if (line.equals("attack")) {
            attack(player);
        } else if (line.startsWith("look ")) {
            String[] angles = line.substring(5).strip().split("\\s+");
            try {
                // the server player turns (yaw 0 faces +z, pitch 90 straight down); the client follows on sync
                player.m_7678_(player.m_20185_(), player.m_20186_(), player.m_20189_(), Float.parseFloat(angles[0]),
                        Float.parseFloat(angles[1]));
                player.m_5616_(player.m_146908_());
                syncClient();
            } catch (RuntimeException e) {
                print("[host] usage: look <yaw> <pitch>");
            }
        } else if (line.startsWith("key ")) {
            KeyMapping key = KeyMapping.byName(line.substring(4).strip());
            if (key == null) {
                print("[host] no such key mapping: " + line.substring(4).strip());
            } else if (minecraft.f_91080_ == null || !minecraft.f_91080_.m_7933_(key.keyCode(), 0, 0)) {
                // an open screen takes the key first; one it does not handle reaches the mapping
                key.m_7249_(true);
                pressed.add(key);
            }
        } else if (line.startsWith("click ")) {
            String[] at = line.substring(6).strip().split("\\s+");
            try {
                double x = Double.parseDouble(at[0]);
                double y = Double.parseDouble(at[1]);
                if (minecraft.f_91080_ == null) {
                    print("[host] no screen is open");
                } else {
                    minecraft.f_91080_.m_6375_(x, y, 0);
                    if (minecraft.f_91080_ != null) minecraft.f_91080_.m_6348_(x, y, 0); // released on what is open then
                }
            } catch (RuntimeException e) {
                print("[host] usage: click <x> <y>");
            }
        } else if (line.equals("escape")) {
            if (minecraft.f_91080_ != null) minecraft.f_91080_.m_7933_(256, 0, 0);
        } else if (line.startsWith("config ")) {
            // the Config button of Forge's mod list: the mod's own config screen, over no parent
            ConfigScreenHandler.ConfigScreenFactory factory = ModLoadingContext.get()
                    .getExtensionPoint(line.substring(7).strip(), ConfigScreenHandler.ConfigScreenFactory.class);
            if (factory == null) print("[host] no config screen for " + line.substring(7).strip());
            else minecraft.m_91152_(factory.screenFunction().apply(minecraft, null));
        } else if (line.equals("respawn")) {
            if (minecraft.f_91080_ instanceof DeathScreen death) ((Button) death.m_6702_().get(0)).m_5691_();
            else print("[host] the player is not dead");
        } else {
            print("[host] unknown input: " + line);
        }
        poll();
    }

    /** A left click on the server: the nearest entity the look crosses within attack reach is hit, else the block in reach broken. */
    private static void attack(Player user) {
        Vec3 eye = user.m_146892_();
        Vec3 end = eye.m_82549_(user.m_20154_().m_82490_(ATTACK_REACH));
        Entity target = null;
        for (Entity e : user.m_9236_().m_6249_(user, new AABB(eye, end).m_82400_(1.0), Entity::m_6087_)) {
            if (e.m_20191_().m_82371_(eye, end).isPresent()
                    && (target == null || eye.m_82557_(e.m_20182_()) < eye.m_82557_(target.m_20182_()))) target = e;
        }
        if (target != null) {
            user.m_5706_(target);
            return;
        }
        // no entity in the way: the block in reach is broken (Forge's break event first, as the game's block breaking posts it)
        Level level = user.m_9236_();
        BlockHitResult hit = level.m_45547_(new ClipContext(eye, eye.m_82549_(user.m_20154_().m_82490_(REACH)),
                ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, user));
        if (hit.m_6662_() != HitResult.Type.BLOCK) return;
        BlockPos pos = hit.m_82425_();
        if (!MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, level.m_8055_(pos), user))) {
            // The block turns to air at once, dropping nothing and taking no mining time, unlike
            // survival breaking in the game.
            level.m_46597_(pos, Blocks.f_50016_.m_49966_());
        }
    }

    /** A right click with the main hand on one side: on the block in reach first, else in the air. */
    private static void use(Player user) {
        ItemStack stack = user.m_21205_();
        Level level = user.m_9236_();
        Vec3 eye = user.m_146892_();
        BlockHitResult hit = level.m_45547_(new ClipContext(eye, eye.m_82549_(user.m_20154_().m_82490_(REACH)),
                ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, user));
        BlockState clicked = level.m_8055_(hit.m_82425_());
        // Of all blocks only a bed reacts to use here; in the game each clicked block's own use
        // runs before the item's.
        if (hit.m_6662_() == HitResult.Type.BLOCK && clicked.m_60734_() instanceof BedBlock) {
            // BedBlock.use: the server player lies down, on the head half
            if (user instanceof ServerPlayer) user.m_5802_(clicked.m_61143_(BedBlock.f_49440_) == BedPart.HEAD
                    ? hit.m_82425_() : hit.m_82425_().m_121945_(BedBlock.m_49557_(clicked)));
            return;
        }
        if (stack.m_41619_()) return;
        if (hit.m_6662_() == HitResult.Type.BLOCK) {
            InteractionResult result = stack.m_41720_().m_6225_(new UseOnContext(user, InteractionHand.MAIN_HAND, hit));
            if (result == InteractionResult.SUCCESS || result == InteractionResult.CONSUME) return;
        }
        InteractionResultHolder<ItemStack> held = stack.m_41720_().m_7203_(level, user, InteractionHand.MAIN_HAND);
        if (held.getObject() != stack) user.m_8061_(EquipmentSlot.MAINHAND, held.getObject());
    }

    /** The player leaves and the server stops. */
    public void stop() {
        if (stopped) return;
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        poll();
        LocalConnection.disconnect();
        minecraft.f_91074_ = null; // back on the title screen: the client ticks on with no world
        minecraft.f_91073_ = null;
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        minecraft.m_91395_();
        if (voiceChat != null) ModList.get().remove("voicechat");
        stopped = true;
    }

    // ---- step 7: what the player sees and hears

    /** Prints what changed since the last look: messages, entities, sounds, screen, advancements. */
    private void poll() {
        List<Packet<?>> sent = player.f_8906_.getSentPackets();
        for (Packet<?> packet : sent.subList(sentSeen, sent.size())) {
            if (packet instanceof ClientboundSystemChatPacket chat) {
                print((chat.overlay() ? "[action bar] " : "[chat] ") + chat.content().getString());
            } else if (!(packet instanceof ClientboundAddEntityPacket)) {
                print("[packet] " + packet);
            }
        }
        sentSeen = sent.size();
        for (LocalPlayer.Shown shown : minecraft.f_91074_.shown) {
            print((shown.overlay() ? "[action bar] " : "[chat] ") + shown.message().getString());
        }
        minecraft.f_91074_.shown.clear();
        Map<Entity, Level> now = new IdentityHashMap<>();
        for (ServerLevel level : server.getAllLevels()) {
            for (Entity e : level.m_8583_()) now.put(e, level);
            for (Level.PlayedSound s : level.playedSounds) {
                print("[sound] " + s.sound().m_11660_() + " at " + pos(s.x(), s.y(), s.z()) + where(level));
            }
            level.playedSounds.clear();
            for (ServerLevel.SentParticles p : level.sentParticles) {
                print("[particles] " + ForgeRegistries.PARTICLE_TYPES.getKey(p.particle().m_6012_()) + " x" + p.count()
                        + " at " + pos(p.x(), p.y(), p.z()) + where(level));
            }
            level.sentParticles.clear();
        }
        knownEntities.forEach((e, level) -> {
            if (now.get(e) != level) print("[entity removed] " + typeId(e) + " at " + pos(e) + where(level));
        });
        now.forEach((e, level) -> {
            if (knownEntities.get(e) != level) print("[entity added] " + typeId(e) + " at " + pos(e) + where(level));
        });
        knownEntities.clear();
        knownEntities.putAll(now);
        for (Level.PlayedSound s : minecraft.f_91073_.playedSounds) {
            print("[sound] " + s.sound().m_11660_() + " at " + pos(s.x(), s.y(), s.z()));
        }
        minecraft.f_91073_.playedSounds.clear();
        List<SoundInstance> playing = minecraft.m_91106_().playing();
        for (SoundInstance s : playing) {
            if (!knownClientSounds.contains(s)) print("[sound] " + s.m_7904_() + " (client)");
        }
        knownClientSounds.clear();
        knownClientSounds.addAll(playing);
        if (minecraft.f_91080_ != lastScreen) {
            lastScreen = minecraft.f_91080_;
            print(lastScreen == null ? "[screen closed]" : "[screen] " + lastScreen.getClass().getName());
            for (GuiEventListener child : lastScreen == null ? List.<GuiEventListener>of() : lastScreen.m_6702_()) {
                if (child instanceof AbstractWidget w) print("[button] " + w.m_6035_().getString() + " at " + w.m_252754_()
                        + " " + w.m_252907_() + " size " + w.m_5711_() + "x" + w.m_93694_());
            }
        }
        List<Advancement> done = player.m_8960_().getCompleted();
        for (Advancement a : done.subList(advancementsSeen, done.size())) print("[advancement] " + a.getId());
        advancementsSeen = done.size();
    }

    private static String typeId(Entity e) {
        return EntityType.m_20613_(e.m_6095_()).toString();
    }

    private static String pos(Entity e) {
        return pos(e.m_20185_(), e.m_20186_(), e.m_20189_());
    }

    private static String pos(double x, double y, double z) {
        return String.format("%.1f %.1f %.1f", x, y, z);
    }

    private static String where(Level level) {
        return level.m_46472_() == Level.f_46428_ ? "" : " in " + level.m_46472_().m_135782_();
    }

    private void print(String line) {
        output.add(line);
        System.out.println(line);
    }

    /** The lines printed so far. */
    public List<String> output() {
        return Collections.unmodifiableList(output);
    }

    /** The draw calls that threw (logged and swallowed by the frame): overlay id, screen class or entity type, with the first throw. */
    public Map<Object, RuntimeException> renderFailures() {
        return Collections.unmodifiableMap(failedRenders);
    }

    /** The GUI overlays the mods registered, by id, in drawing order. */
    public Map<ResourceLocation, IGuiOverlay> overlays() {
        return Collections.unmodifiableMap(overlays);
    }

    public MinecraftServer server() {
        return server;
    }

    public ServerLevel overworld() {
        return server.m_129783_();
    }

    public ServerPlayer player() {
        return player;
    }

    public Minecraft minecraft() {
        return minecraft;
    }

    // ---- the command line

    /** Starts in the game folder, reads player input lines until end of input, ticking 20 times a second. */
    public static void main(String[] args) throws InterruptedException {
        StandInHost host = start(FMLPaths.GAMEDIR.get());
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        String end = new String("end of input");
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (IOException e) {
                LOGGER.error("Reading input failed", e);
            }
            lines.add(end);
        }, "input");
        reader.setDaemon(true);
        reader.start();
        long next = System.nanoTime();
        while (true) {
            for (String line; (line = lines.poll()) != null; ) {
                if (line == end) {
                    host.stop();
                    System.exit(0);
                }
                host.input(line);
            }
            host.tick(1);
            next += TimeUnit.MILLISECONDS.toNanos(50);
            long wait = next - System.nanoTime();
            if (wait > 0) TimeUnit.NANOSECONDS.sleep(wait);
        }
    }

    // ---- the class path

    private static List<Path> classPathRoots() {
        Set<Path> found = new LinkedHashSet<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            if (!entry.isEmpty()) found.add(Paths.get(entry).toAbsolutePath());
        }
        for (ClassLoader l = StandInHost.class.getClassLoader(); l != null; l = l.getParent()) {
            if (!(l instanceof URLClassLoader ul)) continue;
            for (URL url : ul.getURLs()) {
                try {
                    found.add(Paths.get(url.toURI()).toAbsolutePath());
                } catch (Exception e) {
                    // not a file: not a class-path root to scan
                }
            }
        }
        List<Path> mods = new ArrayList<>();
        for (Path p : found) {
            if (Files.isDirectory(p)) mods.add(p);
            else if (Files.isRegularFile(p) && entries(p).contains("META-INF/mods.toml")) mods.add(p); // a mod jar
        }
        return mods;
    }

    private static final Map<Path, List<String>> ENTRIES = new LinkedHashMap<>();

    /** The files under a class-path root (directory or jar), as '/'-separated relative paths. */
    private static List<String> entries(Path root) {
        return ENTRIES.computeIfAbsent(root, r -> {
            List<String> names = new ArrayList<>();
            if (Files.isDirectory(r)) {
                try (Stream<Path> walk = Files.walk(r)) {
                    walk.filter(Files::isRegularFile).forEach(f -> names.add(r.relativize(f).toString().replace(File.separatorChar, '/')));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            } else {
                try (JarFile jar = new JarFile(r.toFile())) {
                    jar.stream().filter(e -> !e.isDirectory()).forEach(e -> names.add(e.getName()));
                } catch (IOException e) {
                    // not a readable jar: nothing on it
                }
            }
            Collections.sort(names);
            return names;
        });
    }

    private static byte[] read(Path root, String entry) {
        try {
            if (Files.isDirectory(root)) return Files.readAllBytes(root.resolve(entry));
            try (JarFile jar = new JarFile(root.toFile()); InputStream in = jar.getInputStream(jar.getEntry(entry))) {
                return in.readAllBytes();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static JsonObject json(Path root, String entry) {
        return JsonParser.parseString(new String(read(root, entry), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static boolean contains(byte[] bytes, String ascii) {
        byte[] needle = ascii.getBytes(StandardCharsets.US_ASCII);
        outer:
        for (int i = 0; i + needle.length <= bytes.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (bytes[i + j] != needle[j]) continue outer;
            }
            return true;
        }
        return false;
    }

    private static Class<?> load(String entry) {
        String name = entry.substring(0, entry.length() - 6).replace('/', '.');
        try {
            return Class.forName(name, true, StandInHost.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
