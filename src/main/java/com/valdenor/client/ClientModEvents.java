/*
 * Registers the mod's client-side rendering pieces on the mod event bus, only on the client.
 * Entity renderers are attached per entity type, GUI overlays and key mappings are added, the
 * flashlight model layer is defined, and a flashlight layer built from that baked model is added
 * to every player skin renderer. The layer definition must be registered before onAddLayers bakes
 * it under the same location, and Forge fires those two events in that order. Nothing here keeps
 * state; each handler only passes objects on to its event.
 */
package com.valdenor.client;

import com.valdenor.client.eventmaker.EventMakerRunKey;
import com.valdenor.entity.ModEntityTypes;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.NoopRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "valdenor", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ClientModEvents {

    /**
     * Holds only static handlers, so it is never instantiated.
     */
    private ClientModEvents() {
    }

    @SubscribeEvent
    public static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // Each type is handed with a renderer factory to TiltRenderer.register rather than
        // registered on the event directly; every entry except BED_HIDE goes through it.
        TiltRenderer.register(event, ModEntityTypes.BUTLER.get(), ButlerRenderer::new);
        TiltRenderer.register(event, ModEntityTypes.STALKER.get(), StalkerRenderer::new);
        TiltRenderer.register(event, ModEntityTypes.DOOR_APPARITION.get(), DoorApparitionRenderer::new);
        TiltRenderer.register(event, ModEntityTypes.LEANER.get(), LeanerRenderer::new);
        TiltRenderer.register(event, ModEntityTypes.CORPSE.get(), CorpseRenderer::new);
        TiltRenderer.register(event, ModEntityTypes.VILLAGE_WATCHER.get(), VillageWatcherRenderer::new);
        TiltRenderer.register(event, ModEntityTypes.COLOSSUS.get(), ColossusRenderer::new);
        TiltRenderer.register(event, ModEntityTypes.HOUSE_WALKER.get(), HouseWalkerRenderer::new);
        TiltRenderer.register(event, ModEntityTypes.SLEEP_PARALYSIS.get(), SleepParalysisRenderer::new);
        TiltRenderer.register(event, ModEntityTypes.HAND.get(), HandRenderer::new);
        TiltRenderer.register(event, ModEntityTypes.WINDOW_PEEK.get(), WindowPeekRenderer::new);
        TiltRenderer.register(event, ModEntityTypes.BED_PEEK.get(), BedPeekRenderer::new);
        TiltRenderer.register(event, ModEntityTypes.CRAWLER.get(), CrawlerRenderer::new);
        TiltRenderer.register(event, ModEntityTypes.LOCUST.get(), LocustRenderer::new);
        TiltRenderer.register(event, ModEntityTypes.TV_SCREEN.get(), TvScreenRenderer::new);
        TiltRenderer.register(event, ModEntityTypes.DOOR_PEEKER.get(), DoorPeekerRenderer::new);
        TiltRenderer.register(event, ModEntityTypes.SHORTY.get(), ShortyRenderer::new);
        TiltRenderer.register(event, ModEntityTypes.OBELISK.get(), ObeliskRenderer::new);
        TiltRenderer.register(event, ModEntityTypes.DOORWAY.get(), DoorwayRenderer::new);
        TiltRenderer.register(event, ModEntityTypes.ANGUISH.get(), AnguishRenderer::new);
        TiltRenderer.register(event, ModEntityTypes.VERITY.get(), VerityRenderer::new);
        TiltRenderer.register(event, ModEntityTypes.BOILED_ONE.get(), BoiledOneRenderer::new);
        TiltRenderer.register(event, ModEntityTypes.BOILED_TV.get(), BoiledTvRenderer::new);
        // V2 monsters share one renderer class with a per-type texture.
        TiltRenderer.register(event, ModEntityTypes.UNKNOWN.get(), ctx -> new V2MonsterRenderer<>(ctx,
                new ResourceLocation("valdenor", "textures/entity/unknown/body.png"), 1.2F));
        // Along with its texture, each V2 type passes its own float, ranging from 0.5 for this one
        // up to 1.2 for UNKNOWN above.
        TiltRenderer.register(event, ModEntityTypes.SCARECROW.get(), ctx -> new V2MonsterRenderer<>(ctx,
                new ResourceLocation("valdenor", "textures/entity/scarecrow/body.png"), 0.5F));
        TiltRenderer.register(event, ModEntityTypes.DROWNED.get(), ctx -> new V2MonsterRenderer<>(ctx,
                new ResourceLocation("valdenor", "textures/entity/drowned/body.png"), 0.6F));
        TiltRenderer.register(event, ModEntityTypes.MARIONETTE.get(), ctx -> new V2MonsterRenderer<>(ctx,
                new ResourceLocation("valdenor", "textures/entity/marionette/body.png"), 0.5F));
        TiltRenderer.register(event, ModEntityTypes.WEEPER.get(), ctx -> new V2MonsterRenderer<>(ctx,
                new ResourceLocation("valdenor", "textures/entity/weeper/body.png"), 0.9F));
        // Invisible entity: a noop renderer so nothing renders for it.
        event.registerEntityRenderer(ModEntityTypes.BED_HIDE.get(), NoopRenderer::new);
    }

    @SubscribeEvent
    public static void onRegisterOverlays(RegisterGuiOverlaysEvent event) {
        // registerAboveAll places each overlay over those registered before it, so this list is
        // the stacking order: vignette is lowest and the intro sequence is drawn over everything.
        event.registerAboveAll("vignette", new VignetteOverlay());
        event.registerAboveAll("static", new StaticOverlay());
        // This instance only handles drawing; CameraOverlay's static tick handler is reached
        // separately through its own Forge bus subscription.
        event.registerAboveAll("camera", new CameraOverlay());
        event.registerAboveAll("mic_meter", new MicMeterOverlay());
        event.registerAboveAll("death_procession", new DeathProcessionOverlay());
        event.registerAboveAll("anguish_possession", new AnguishPossessionOverlay());
        event.registerAboveAll("verity_jumpscare", new VerityJumpscareOverlay());
        event.registerAboveAll("grab_qte", new GrabQteOverlay());
        event.registerAboveAll("event_maker_flash", new EventMakerFlashOverlay());
        event.registerAboveAll("intro", new IntroSequence());
    }

    @SubscribeEvent
    public static void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
        // A key mapping left out here is missing from the controls screen and reports no presses,
        // so CameraOverlay's view key handler would never fire.
        event.register(Flashlight.KEY);
        event.register(CameraOverlay.VIEW_KEY);
        event.register(BedHideKey.KEY);
        event.register(EventMakerRunKey.KEY);
    }

    @SubscribeEvent
    public static void onRegisterLayerDefinitions(EntityRenderersEvent.RegisterLayerDefinitions event) {
        // createLayer supplies the definition that onAddLayers later bakes under the same
        // location.
        event.registerLayerDefinition(FlashlightModel.LAYER_LOCATION, FlashlightModel::createLayer);
    }

    @SubscribeEvent
    public static void onAddLayers(EntityRenderersEvent.AddLayers event) {
        // Baked once and shared by the flashlight layer of every skin.
        ModelPart modelRoot = event.getEntityModels().m_171103_(FlashlightModel.LAYER_LOCATION);
        // Looping over every player skin type makes the layer appear whichever player model is in
        // use.
        for (String skin : event.getSkins()) {
            LivingEntityRenderer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> renderer = event.getSkin(skin);
            // Skin names with no player renderer are skipped.
            if (renderer != null) {
                renderer.m_115326_(new FlashlightLayer(renderer, modelRoot));
            }
        }
    }
}
