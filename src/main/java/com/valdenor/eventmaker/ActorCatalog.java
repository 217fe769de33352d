package com.valdenor.eventmaker;

import com.valdenor.entity.BoiledOneEntity;
import com.valdenor.entity.BoiledTvEntity;
import com.valdenor.entity.DrownedEntity;
import com.valdenor.entity.LocustEntity;
import com.valdenor.entity.MarionetteEntity;
import com.valdenor.entity.ModEntityTypes;
import com.valdenor.entity.ObeliskEntity;
import com.valdenor.entity.ScarecrowEntity;
import com.valdenor.entity.ShortyEntity;
import com.valdenor.entity.StalkerEntity;
import com.valdenor.entity.UnknownEntity;
import com.valdenor.entity.VerityEntity;
import com.valdenor.entity.WeeperEntity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The catalogue of things the Event Maker can place on the stage: a fixed
 * list of the mod's entity types, each with a display name, the names of
 * its pose enum constants (if any) and whether its yaw can be set.
 *
 * Built lazily on first access; types that are not found in the entity
 * registry are left out.
 */
public final class ActorCatalog {

    /** One placeable actor: which entity to summon and how it can perform. */
    public static final class Entry {
        public final String id;        // entity registry id - what the timeline file stores
        public final String display;   // human-readable name for buttons and lists
        public final EntityType<?> type;
        public final List<String> poses; // empty = no named poses
        public final boolean rotatable;  // false = fixed yaw

        Entry(String id, String display, EntityType<?> type, List<String> poses, boolean rotatable) {
            this.id = id;
            this.display = display;
            this.type = type;
            this.poses = poses;
            this.rotatable = rotatable;
        }

        public boolean hasPoses() {
            return !poses.isEmpty();
        }
    }

    private static Map<String, Entry> entries;

    private ActorCatalog() {}

    /** The full catalogue, keyed by registry id, in insertion order. */
    public static synchronized Map<String, Entry> all() {
        if (entries == null) {
            // The map is filled in place before the null check can pass again, so the adds below
            // run once; every call is under the class lock, so a second thread waits rather than
            // seeing a half-built map.
            entries = new LinkedHashMap<>();
            // Insertion order here is the order ids() and any list built from all() show the
            // actors.
            add("Verity", ModEntityTypes.VERITY.get(), VerityEntity.State.class);
            add("The Boiled One", ModEntityTypes.BOILED_ONE.get(), BoiledOneEntity.State.class);
            // Passing false fixes the actor's yaw; the three-argument add defaults to rotatable.
            add("Locust", ModEntityTypes.LOCUST.get(), LocustEntity.AnimState.class, false);
            add("Obelisk", ModEntityTypes.OBELISK.get(), ObeliskEntity.AnimState.class, false);
            add("Shorty", ModEntityTypes.SHORTY.get(), ShortyEntity.AnimState.class, false);
            add("Boiled TV", ModEntityTypes.BOILED_TV.get(), BoiledTvEntity.Mode.class);
            add("The Unknown", ModEntityTypes.UNKNOWN.get(), UnknownEntity.State.class);
            add("The Scarecrow", ModEntityTypes.SCARECROW.get(), ScarecrowEntity.State.class);
            add("The Drowned Bride", ModEntityTypes.DROWNED.get(), DrownedEntity.State.class);
            add("The Marionette", ModEntityTypes.MARIONETTE.get(), MarionetteEntity.State.class);
            add("The Weeper", ModEntityTypes.WEEPER.get(), WeeperEntity.State.class);
            // A null pose enum gives an empty pose list, so hasPoses() is false for this entry.
            add("The Butler", ModEntityTypes.BUTLER.get(), null);
            add("Stalker", ModEntityTypes.STALKER.get(), StalkerEntity.Anim.class);

            // types without named poses
            add("Anguish", ModEntityTypes.ANGUISH.get(), null, false);
            add("Leaner", ModEntityTypes.LEANER.get(), null);
            add("House Walker", ModEntityTypes.HOUSE_WALKER.get(), null, false);
            add("Village Watcher", ModEntityTypes.VILLAGE_WATCHER.get(), null, false);
            add("Colossus", ModEntityTypes.COLOSSUS.get(), null);
            add("Crawler", ModEntityTypes.CRAWLER.get(), null, false);
            add("Sleep Paralysis", ModEntityTypes.SLEEP_PARALYSIS.get(), null, false);
            add("Hand", ModEntityTypes.HAND.get(), null);
            add("Corpse", ModEntityTypes.CORPSE.get(), null);
            add("Door Apparition", ModEntityTypes.DOOR_APPARITION.get(), null, false);
            add("Doorway", ModEntityTypes.DOORWAY.get(), null);
            add("Door Peeker", ModEntityTypes.DOOR_PEEKER.get(), null);
            add("Window Peek", ModEntityTypes.WINDOW_PEEK.get(), null);
            add("Bed Peek", ModEntityTypes.BED_PEEK.get(), null);
            add("TV Screen", ModEntityTypes.TV_SCREEN.get(), null);
        }
        return entries;
    }

    private static void add(String display, EntityType<?> type, Class<? extends Enum<?>> poseEnum) {
        add(display, type, poseEnum, true);
    }

    private static void add(String display, EntityType<?> type, Class<? extends Enum<?>> poseEnum, boolean rotatable) {
        // The registry id, not the display name, becomes the map key and Entry.id, so two adds for
        // the same type keep only the later entry.
        ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(type);
        if (key == null) {
            // Unregistered types drop out silently, so get() returns null for them and
            // displayName() falls back to the raw id.
            return; // not a registered type - skip it
        }
        List<String> poses = new ArrayList<>();
        if (poseEnum != null) {
            // Pose names are the enum constant names in declaration order, so a pose's position in
            // this list matches its ordinal.
            for (Enum<?> v : poseEnum.getEnumConstants()) {
                poses.add(v.name());
            }
        }
        entries.put(key.toString(), new Entry(key.toString(), display, type, poses, rotatable));
    }

    public static Entry get(String id) {
        return all().get(id);
    }

    public static String displayName(String id) {
        Entry e = get(id);
        // Unknown ids are shown as-is rather than null, so a timeline naming a missing type still
        // has a label.
        return e == null ? id : e.display;
    }

    public static List<String> ids() {
        // A copy, so callers can sort or edit it without touching the catalogue.
        return new ArrayList<>(all().keySet());
    }
}
