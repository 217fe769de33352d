/*
 * Mod entry point: its constructor takes the mod event bus, hands it to the item, entity-type and
 * sound registries, sets up the packet channel, subscribes two lifecycle listeners, registers the
 * common config spec and, on the client side only, the config screen. The attribute listener then
 * pairs each registered entity type with the attributes its class builds, while the setup listener
 * only logs. All of this has to happen in the constructor, before the bus fires the events these
 * listeners wait for.
 */
package com.valdenor;

import com.valdenor.client.ClientConfigScreen;
import com.valdenor.config.ModSettings;
import com.valdenor.entity.AnguishEntity;
import com.valdenor.entity.BoiledOneEntity;
import com.valdenor.entity.ButlerEntity;
import com.valdenor.entity.ColossusEntity;
import com.valdenor.entity.CrawlerEntity;
import com.valdenor.entity.DrownedEntity;
import com.valdenor.entity.HouseWalkerEntity;
import com.valdenor.entity.LeanerEntity;
import com.valdenor.entity.LocustEntity;
import com.valdenor.entity.MarionetteEntity;
import com.valdenor.entity.ModEntityTypes;
import com.valdenor.entity.ObeliskEntity;
import com.valdenor.entity.ScarecrowEntity;
import com.valdenor.entity.ShortyEntity;
import com.valdenor.entity.StalkerEntity;
import com.valdenor.entity.UnknownEntity;
import com.valdenor.entity.VerityEntity;
import com.valdenor.entity.VillageWatcherEntity;
import com.valdenor.entity.WeeperEntity;
import com.valdenor.item.ModItems;
import com.valdenor.network.CameraNetwork;
import com.valdenor.sound.ModSounds;
import com.mojang.logging.LogUtils;

import net.minecraft.world.entity.EntityType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.slf4j.Logger;

/**
 * The loader constructs this class once because the annotation names MOD_ID, so the annotation
 * value and that constant must stay equal.
 */
@Mod(ValdeNor.MOD_ID)
public class ValdeNor {

    /**
     * Namespace for the mod's resource locations, such as the advancement ids in AdvancementGrants
     * and the textures in AnguishRenderer.
     */
    public static final String MOD_ID = "valdenor";
    public static final Logger LOGGER = LogUtils.getLogger();

    public ValdeNor() {
        // Fetched first because every register call and listener below attaches to this bus.
        IEventBus modEventBus = FMLJavaModLoadingContext.get().getModEventBus();

        // Deferred-register our items onto the bus.
        ModItems.register(modEventBus);
        // And our entity types (the Butler among them).
        ModEntityTypes.register(modEventBus);
        // And our sound events.
        ModSounds.register(modEventBus);
        // And our packet channel.
        CameraNetwork.register();

        // Run post-registration setup and entity-attribute wiring at the right phases.
        modEventBus.addListener(this::commonSetup);
        // Forge picks the event each method reference receives from its parameter type, so these
        // two listeners never see each other's events.
        modEventBus.addListener(this::registerAttributes);

        // Common config.
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, ModSettings.SPEC);
        // And the client-side config screen.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> ClientConfigScreen::register);

        // Logged during construction, before commonSetup's message.
        LOGGER.info("[Butler's Strike] Reporting for duty on Forge 1.20.1...");
    }

    private void commonSetup(final FMLCommonSetupEvent event) {
        LOGGER.info("[Butler's Strike] At your service.");
    }

    /**
     * Each put pairs a registered type with its finished attribute set. Calling get() on a
     * registry object only works once registration has run, so this is done in an event rather
     * than in the constructor. A new living entity type needs its own line here.
     */
    private void registerAttributes(final EntityAttributeCreationEvent event) {
        // Every living entity must declare its base stats before it can walk the halls.
        event.put(ModEntityTypes.BUTLER.get(), ButlerEntity.createAttributes().m_22265_());
        event.put(ModEntityTypes.STALKER.get(), StalkerEntity.createAttributes().m_22265_());
        event.put(ModEntityTypes.LEANER.get(), LeanerEntity.createAttributes().m_22265_());
        event.put(ModEntityTypes.VILLAGE_WATCHER.get(), VillageWatcherEntity.createAttributes().m_22265_());
        event.put(ModEntityTypes.COLOSSUS.get(), ColossusEntity.createAttributes().m_22265_());
        event.put(ModEntityTypes.HOUSE_WALKER.get(), HouseWalkerEntity.createAttributes().m_22265_());
        event.put(ModEntityTypes.CRAWLER.get(), CrawlerEntity.createAttributes().m_22265_());
        event.put(ModEntityTypes.LOCUST.get(), LocustEntity.createAttributes().m_22265_());
        event.put(ModEntityTypes.SHORTY.get(), ShortyEntity.createAttributes().m_22265_());
        event.put(ModEntityTypes.OBELISK.get(), ObeliskEntity.createAttributes().m_22265_());
        event.put(ModEntityTypes.ANGUISH.get(), AnguishEntity.createAttributes().m_22265_());
        event.put(ModEntityTypes.VERITY.get(), VerityEntity.createAttributes().m_22265_());
        event.put(ModEntityTypes.BOILED_ONE.get(), BoiledOneEntity.createAttributes().m_22265_());
        event.put(ModEntityTypes.UNKNOWN.get(), UnknownEntity.createAttributes().m_22265_());
        event.put(ModEntityTypes.SCARECROW.get(), ScarecrowEntity.createAttributes().m_22265_());
        event.put(ModEntityTypes.DROWNED.get(), DrownedEntity.createAttributes().m_22265_());
        event.put(ModEntityTypes.MARIONETTE.get(), MarionetteEntity.createAttributes().m_22265_());
        event.put(ModEntityTypes.WEEPER.get(), WeeperEntity.createAttributes().m_22265_());
    }
}
