/*
 * Declares the mod's items and its one creative tab as deferred registry entries, each built by a
 * supplier so that no object exists until Forge fires its registry events. The static fields are
 * set when the class loads, but the objects behind each RegistryObject appear only after
 * register(modBus) has attached both registers to the mod event bus. The tab's icon and contents
 * call get() on the item entries, so they depend on the item register having run. The spawn eggs
 * hold the ModEntityTypes entries rather than resolved entity types.
 */
package com.valdenor.item;

import com.valdenor.entity.ModEntityTypes;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tiers;
import net.minecraftforge.common.ForgeSpawnEggItem;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class ModItems {

    /**
     * Only static registry fields live here, so the class is never instantiated.
     */
    private ModItems() {}

    /**
     * All mod items register under the "valdenor" namespace, so each id below becomes e.g.
     * "valdenor:silver_cleaver". Nothing is registered until register(modBus) attaches this
     * to the mod bus.
     */
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "valdenor");

    /**
     * Creative tabs use a second register in the same namespace, so the tab below gets the id
     * "valdenor:main".
     */
    public static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.f_279569_, "valdenor");

    // ── Silver cleaver ───────────────────────────────────────────────────────────────────────────────
    public static final RegistryObject<Item> SILVER_CLEAVER = ITEMS.register("silver_cleaver",
            () -> new SwordItem(Tiers.NETHERITE, 6, -2.6F,
                    new Item.Properties().m_41497_(Rarity.EPIC).m_41486_()));

    // ── Spawn eggs ───────────────────────────────────────────────────────────────────────────────────
    public static final RegistryObject<Item> BUTLER_SPAWN_EGG = ITEMS.register("butler_spawn_egg",
            () -> new ForgeSpawnEggItem(ModEntityTypes.BUTLER, 0x141414, 0xD8D8D8,
                    new Item.Properties()));

    /**
     * The two hex values are the egg's base and spot colours: near-black shades for the Stalker,
     * and dark and light grey for the Butler.
     */
    public static final RegistryObject<Item> STALKER_SPAWN_EGG = ITEMS.register("stalker_spawn_egg",
            () -> new ForgeSpawnEggItem(ModEntityTypes.STALKER, 0x0A0A0A, 0x4A4A4A,
                    new Item.Properties()));

    // ── Ritual gun ───────────────────────────────────────────────────────────────────────────────────
    public static final RegistryObject<Item> RITUAL_GUN = ITEMS.register("ritual_gun",
            () -> new RitualGunItem(
                    new Item.Properties().m_41487_(1).m_41497_(Rarity.EPIC).m_41486_()));

    // ── Other tools ──────────────────────────────────────────────────────────────────────────────────
    public static final RegistryObject<Item> MANSION = ITEMS.register("mansion",
            () -> new MansionItem(new Item.Properties().m_41487_(1).m_41497_(Rarity.EPIC)));
    /**
     * StartingGear hands this camera to each new player on first login, so changing this entry
     * also changes that gift.
     */
    public static final RegistryObject<Item> CAMERA = ITEMS.register("camera",
            () -> new CameraItem(new Item.Properties().m_41487_(1)));
    /**
     * Rarity is written fully qualified here, but it is the same enum imported above.
     */
    public static final RegistryObject<Item> OUIJA_PLANCHETTE = ITEMS.register("ouija_planchette",
            () -> new OuijaPlanchetteItem(
                    new Item.Properties().m_41487_(1).m_41497_(net.minecraft.world.item.Rarity.UNCOMMON)));

    // ── Creative tab ─────────────────────────────────────────────────────────────────────────────────
    public static final RegistryObject<CreativeModeTab> TAB = TABS.register("main",
            () -> CreativeModeTab.builder()
                    .m_257941_(Component.m_237115_("itemGroup.valdenor"))
                    .m_257737_(() -> new ItemStack(SILVER_CLEAVER.get()))
                    .m_257501_((params, output) -> {
                        // The order of these calls is the order the items appear in the tab; an
                        // item left out here is still registered but will not show in this tab.
                        output.m_246326_(SILVER_CLEAVER.get());
                        output.m_246326_(BUTLER_SPAWN_EGG.get());
                        output.m_246326_(STALKER_SPAWN_EGG.get());
                        output.m_246326_(RITUAL_GUN.get());
                        output.m_246326_(MANSION.get());
                        output.m_246326_(CAMERA.get());
                        output.m_246326_(OUIJA_PLANCHETTE.get());
                    })
                    .m_257652_());

    /**
     * Call this once with the mod event bus during mod construction. Attaching only ITEMS leaves
     * TAB unregistered, and attaching only TABS makes the tab's get() calls fail because the item
     * entries are never filled.
     */
    public static void register(IEventBus modBus) {
        ITEMS.register(modBus);
        TABS.register(modBus);
    }
}
