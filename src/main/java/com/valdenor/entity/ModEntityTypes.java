/*
 * Registers this mod's entity types with Forge's entity type registry under the "valdenor"
 * namespace. Each public field holds a RegistryObject whose supplier builds an EntityType from a
 * constructor reference, a MobCategory and a chain of builder calls. The supplier does not run
 * when the class loads. It runs when Forge fires registration, and that only reaches this register
 * after register(modBus) has attached it to the mod event bus. Because every key here shares that
 * namespace, MonsterSpawnThrottle can recognise these types and leave their spawns alone.
 */
package com.valdenor.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Touching any field initialises the class, which creates ENTITY_TYPES and then runs every
 * register call below in declaration order, so ENTITY_TYPES must stay declared above the entries.
 */
public class ModEntityTypes {

    /**
     * Private so the class is never instantiated; everything it offers is static.
     */
    private ModEntityTypes() {}

    /**
     * This is the same "valdenor" string that MonsterSpawnThrottle compares registry keys against.
     * DeferredRegister rejects a second entry with an already used name, so each name below must
     * be unique.
     */
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
        DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "valdenor");

    /**
     * Every entry has this shape: the first argument to register is the registry path, and the
     * same string is passed to m_20712_ at the end of the chain. The two are equal in every entry
     * here, so renaming one without the other makes them disagree. The RegistryObject is empty
     * until registration has run, so its get() is only usable after that.
     */
    public static final RegistryObject<EntityType<ButlerEntity>> BUTLER = ENTITY_TYPES.register("butler",
        () -> EntityType.Builder.<ButlerEntity>m_20704_(ButlerEntity::new, MobCategory.MONSTER)
            .m_20699_(0.6f, 2.7f)
            .m_20702_(10)
            .m_20712_("butler"));

    /**
     * NaturalEvents calls more static helpers on StalkerEntity than on any other class, among them
     * spawnFrozen, spawnBlackout, spawnCrowd, spawnApproach, spawnGlimpse and spawnPassing.
     */
    public static final RegistryObject<EntityType<StalkerEntity>> STALKER = ENTITY_TYPES.register("stalker",
        () -> EntityType.Builder.<StalkerEntity>m_20704_(StalkerEntity::new, MobCategory.MONSTER)
            .m_20699_(0.6f, 1.9f)
            .m_20702_(10)
            .m_20712_("stalker"));

    /**
     * Shares STALKER's category and its m_20699_ and m_20702_ arguments; the two differ only in
     * name and entity class.
     */
    public static final RegistryObject<EntityType<LeanerEntity>> LEANER = ENTITY_TYPES.register("leaner",
        () -> EntityType.Builder.<LeanerEntity>m_20704_(LeanerEntity::new, MobCategory.MONSTER)
            .m_20699_(0.6f, 1.9f)
            .m_20702_(10)
            .m_20712_("leaner"));

    /**
     * This is the first MISC entry and the first chain to call m_20716_. Since the supplier must
     * yield an EntityType, m_20712_ has to stay the last call; the earlier calls each return the
     * builder for chaining.
     */
    public static final RegistryObject<EntityType<DoorApparitionEntity>> DOOR_APPARITION = ENTITY_TYPES.register("door_apparition",
        () -> EntityType.Builder.<DoorApparitionEntity>m_20704_(DoorApparitionEntity::new, MobCategory.MISC)
            .m_20699_(0.8f, 3.2f)
            .m_20702_(10)
            .m_20716_()
            .m_20712_("door_apparition"));

    /**
     * MISC types such as this one already fail MonsterSpawnThrottle's category test, before its
     * namespace test is reached.
     */
    public static final RegistryObject<EntityType<CorpseEntity>> CORPSE = ENTITY_TYPES.register("corpse",
        () -> EntityType.Builder.<CorpseEntity>m_20704_(CorpseEntity::new, MobCategory.MISC)
            .m_20699_(1.0f, 0.5f)
            .m_20702_(10)
            .m_20712_("corpse"));

    public static final RegistryObject<EntityType<VillageWatcherEntity>> VILLAGE_WATCHER = ENTITY_TYPES.register("village_watcher",
        () -> EntityType.Builder.<VillageWatcherEntity>m_20704_(VillageWatcherEntity::new, MobCategory.MONSTER)
            .m_20699_(0.6f, 1.9f)
            .m_20702_(10)
            .m_20712_("village_watcher"));

    /**
     * This entry takes the largest m_20699_ arguments in the class (4.0 and 135.0) and passes 12
     * to m_20702_. NaturalEvents asks ColossusEvents for a natural appearance only on in-game day
     * 5 and only when the player is outdoors.
     */
    public static final RegistryObject<EntityType<ColossusEntity>> COLOSSUS = ENTITY_TYPES.register("colossus",
        () -> EntityType.Builder.<ColossusEntity>m_20704_(ColossusEntity::new, MobCategory.MONSTER)
            .m_20699_(4.0f, 135.0f)
            .m_20702_(12)
            .m_20716_()
            .m_20712_("colossus"));

    /**
     * NaturalEvents reaches this class through HouseWalkerEntity.spawn, which it tries only when
     * the player is indoors and not underground.
     */
    public static final RegistryObject<EntityType<HouseWalkerEntity>> HOUSE_WALKER = ENTITY_TYPES.register("house_walker",
        () -> EntityType.Builder.<HouseWalkerEntity>m_20704_(HouseWalkerEntity::new, MobCategory.MONSTER)
            .m_20699_(0.6f, 5.5f)
            .m_20702_(10)
            .m_20712_("house_walker"));

    /**
     * This is one of four entries passing 8 to m_20702_, alongside BED_HIDE, HAND and BED_PEEK.
     * The rest pass 10, 12 or 16.
     */
    public static final RegistryObject<EntityType<SleepParalysisEntity>> SLEEP_PARALYSIS = ENTITY_TYPES.register("sleep_paralysis",
        () -> EntityType.Builder.<SleepParalysisEntity>m_20704_(SleepParalysisEntity::new, MobCategory.MISC)
            .m_20699_(0.6f, 1.9f)
            .m_20702_(8)
            .m_20716_()
            .m_20712_("sleep_paralysis"));

    public static final RegistryObject<EntityType<BedHideEntity>> BED_HIDE = ENTITY_TYPES.register("bed_hide",
        () -> EntityType.Builder.<BedHideEntity>m_20704_(BedHideEntity::new, MobCategory.MISC)
            .m_20699_(0.4f, 0.2f)
            .m_20702_(8)
            .m_20712_("bed_hide"));

    public static final RegistryObject<EntityType<HandEntity>> HAND = ENTITY_TYPES.register("hand",
        () -> EntityType.Builder.<HandEntity>m_20704_(HandEntity::new, MobCategory.MISC)
            .m_20699_(0.75f, 3.0f)
            .m_20702_(8)
            .m_20716_()
            .m_20712_("hand"));

    public static final RegistryObject<EntityType<WindowPeekEntity>> WINDOW_PEEK = ENTITY_TYPES.register("window_peek",
        () -> EntityType.Builder.<WindowPeekEntity>m_20704_(WindowPeekEntity::new, MobCategory.MISC)
            .m_20699_(0.5f, 0.5f)
            .m_20702_(10)
            .m_20716_()
            .m_20712_("window_peek"));

    public static final RegistryObject<EntityType<BedPeekEntity>> BED_PEEK = ENTITY_TYPES.register("bed_peek",
        () -> EntityType.Builder.<BedPeekEntity>m_20704_(BedPeekEntity::new, MobCategory.MISC)
            .m_20699_(0.5f, 0.5f)
            .m_20702_(8)
            .m_20716_()
            .m_20712_("bed_peek"));

    public static final RegistryObject<EntityType<CrawlerEntity>> CRAWLER = ENTITY_TYPES.register("crawler",
        () -> EntityType.Builder.<CrawlerEntity>m_20704_(CrawlerEntity::new, MobCategory.MONSTER)
            .m_20699_(0.5f, 0.75f)
            .m_20702_(10)
            .m_20716_()
            .m_20712_("crawler"));

    /**
     * TV_SCREEN and BOILED_TV pass the smallest m_20699_ arguments in the class, 0.1 and 0.1.
     */
    public static final RegistryObject<EntityType<TvScreenEntity>> TV_SCREEN = ENTITY_TYPES.register("tv_screen",
        () -> EntityType.Builder.<TvScreenEntity>m_20704_(TvScreenEntity::new, MobCategory.MISC)
            .m_20699_(0.1f, 0.1f)
            .m_20702_(10)
            .m_20716_()
            .m_20712_("tv_screen"));

    public static final RegistryObject<EntityType<LocustEntity>> LOCUST = ENTITY_TYPES.register("locust",
        () -> EntityType.Builder.<LocustEntity>m_20704_(LocustEntity::new, MobCategory.MONSTER)
            .m_20699_(0.9f, 3.38f)
            .m_20702_(10)
            .m_20716_()
            .m_20712_("locust"));

    public static final RegistryObject<EntityType<DoorwayEntity>> DOORWAY = ENTITY_TYPES.register("doorway",
        () -> EntityType.Builder.<DoorwayEntity>m_20704_(DoorwayEntity::new, MobCategory.MISC)
            .m_20699_(0.5f, 0.5f)
            .m_20702_(10)
            .m_20716_()
            .m_20712_("doorway"));

    public static final RegistryObject<EntityType<DoorPeekerEntity>> DOOR_PEEKER = ENTITY_TYPES.register("door_peeker",
        () -> EntityType.Builder.<DoorPeekerEntity>m_20704_(DoorPeekerEntity::new, MobCategory.MISC)
            .m_20699_(0.5f, 0.5f)
            .m_20702_(10)
            .m_20716_()
            .m_20712_("door_peeker"));

    public static final RegistryObject<EntityType<ShortyEntity>> SHORTY = ENTITY_TYPES.register("shorty",
        () -> EntityType.Builder.<ShortyEntity>m_20704_(ShortyEntity::new, MobCategory.MONSTER)
            .m_20699_(1.0f, 4.6f)
            .m_20702_(12)
            .m_20716_()
            .m_20712_("shorty"));

    public static final RegistryObject<EntityType<ObeliskEntity>> OBELISK = ENTITY_TYPES.register("obelisk",
        () -> EntityType.Builder.<ObeliskEntity>m_20704_(ObeliskEntity::new, MobCategory.MONSTER)
            .m_20699_(0.9f, 4.0f)
            .m_20702_(16)
            .m_20716_()
            .m_20712_("obelisk"));

    public static final RegistryObject<EntityType<AnguishEntity>> ANGUISH = ENTITY_TYPES.register("anguish",
        () -> EntityType.Builder.<AnguishEntity>m_20704_(AnguishEntity::new, MobCategory.MONSTER)
            .m_20699_(0.8f, 2.6f)
            .m_20702_(16)
            .m_20716_()
            .m_20712_("anguish"));

    public static final RegistryObject<EntityType<VerityEntity>> VERITY = ENTITY_TYPES.register("verity",
        () -> EntityType.Builder.<VerityEntity>m_20704_(VerityEntity::new, MobCategory.MONSTER)
            .m_20699_(0.9f, 1.9f)
            .m_20702_(12)
            .m_20716_()
            .m_20712_("verity"));

    public static final RegistryObject<EntityType<BoiledOneEntity>> BOILED_ONE = ENTITY_TYPES.register("boiled_one",
        () -> EntityType.Builder.<BoiledOneEntity>m_20704_(BoiledOneEntity::new, MobCategory.MONSTER)
            .m_20699_(0.8f, 2.4f)
            .m_20702_(12)
            .m_20716_()
            .m_20712_("boiled_one"));

    public static final RegistryObject<EntityType<BoiledTvEntity>> BOILED_TV = ENTITY_TYPES.register("boiled_tv",
        () -> EntityType.Builder.<BoiledTvEntity>m_20704_(BoiledTvEntity::new, MobCategory.MISC)
            .m_20699_(0.1f, 0.1f)
            .m_20702_(10)
            .m_20716_()
            .m_20712_("boiled_tv"));

    /**
     * From here through WEEPER, every entry passes 16 to m_20702_.
     */
    public static final RegistryObject<EntityType<UnknownEntity>> UNKNOWN = ENTITY_TYPES.register("unknown",
        () -> EntityType.Builder.<UnknownEntity>m_20704_(UnknownEntity::new, MobCategory.MONSTER)
            .m_20699_(0.9f, 4.6f)
            .m_20702_(16)
            .m_20716_()
            .m_20712_("unknown"));

    public static final RegistryObject<EntityType<ScarecrowEntity>> SCARECROW = ENTITY_TYPES.register("scarecrow",
        () -> EntityType.Builder.<ScarecrowEntity>m_20704_(ScarecrowEntity::new, MobCategory.MONSTER)
            .m_20699_(0.3f, 2.5f)
            .m_20702_(16)
            .m_20716_()
            .m_20712_("scarecrow"));

    /**
     * The path "drowned" matches the vanilla entity's, but the key lives in the "valdenor"
     * namespace. The two stay distinct registry entries, and MonsterSpawnThrottle tells them apart
     * by namespace alone.
     */
    public static final RegistryObject<EntityType<DrownedEntity>> DROWNED = ENTITY_TYPES.register("drowned",
        () -> EntityType.Builder.<DrownedEntity>m_20704_(DrownedEntity::new, MobCategory.MONSTER)
            .m_20699_(0.6f, 1.9f)
            .m_20702_(16)
            .m_20716_()
            .m_20712_("drowned"));

    public static final RegistryObject<EntityType<MarionetteEntity>> MARIONETTE = ENTITY_TYPES.register("marionette",
        () -> EntityType.Builder.<MarionetteEntity>m_20704_(MarionetteEntity::new, MobCategory.MONSTER)
            .m_20699_(0.5f, 2.5f)
            .m_20702_(16)
            .m_20716_()
            .m_20712_("marionette"));

    public static final RegistryObject<EntityType<WeeperEntity>> WEEPER = ENTITY_TYPES.register("weeper",
        () -> EntityType.Builder.<WeeperEntity>m_20704_(WeeperEntity::new, MobCategory.MONSTER)
            .m_20699_(0.8f, 3.0f)
            .m_20702_(16)
            .m_20716_()
            .m_20712_("weeper"));

    /**
     * Must be called with the mod event bus while the mod is being constructed. Until then, none
     * of the RegistryObject fields above are ever filled.
     */
    public static void register(IEventBus modBus) {
        ENTITY_TYPES.register(modBus);
    }
}
