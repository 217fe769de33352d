/*
 * Starts the mod in StandInHost in a temporary game folder and checks in one pass the counts of
 * items, entity types and sound events under the valdenor namespace. It then checks that the
 * packet channel refuses a new registration at each id from 0 to 25 other than 17, and that the
 * common config file matches its 13 default settings. Last, it checks that two chat commands print
 * a hint line and open the event maker screen.
 */
package com.valdenor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;
import com.valdenor.item.ModItems;
import com.valdenor.network.CameraNetwork;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.IntStream;
import java.util.stream.StreamSupport;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.IForgeRegistry;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.standin.StandInHost;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModStartTest {
    @TempDir
    Path game;

    @Test
    @SuppressWarnings("unchecked")
    void modStartsJoinedToItsHost() throws Exception {
        StandInHost host = StandInHost.start(game);
        assertTrue(ModList.get().isLoaded("valdenor"));
        assertEquals(7, ours(ForgeRegistries.ITEMS).size());
        assertNotNull(ModItems.TAB.get());
        List<EntityType<?>> types = ours(ForgeRegistries.ENTITY_TYPES);
        assertEquals(29, types.size());
        // plain is what DefaultAttributes gives for the player type. The count keeps the types
        // whose result is a different object, so 18 of the 29 must have a set of their own. The
        // cast to a LivingEntity type is what the unchecked suppression covers.
        var plain = DefaultAttributes.m_22297_(EntityType.PLAYER);
        assertEquals(18, types.stream()
                .filter(t -> DefaultAttributes.m_22297_((EntityType<? extends LivingEntity>) t) != plain).count());
        assertEquals(35, ours(ForgeRegistries.SOUND_EVENTS).size());
        // Registering a throwaway Object message at each of these ids must throw
        // IllegalArgumentException. The assertion message names the id that did not.
        IntStream.rangeClosed(0, 25).filter(id -> id != 17).forEach(id -> assertThrows(
                IllegalArgumentException.class, () -> CameraNetwork.CHANNEL.registerMessage(id, Object.class,
                        (m, b) -> { }, b -> null, (m, c) -> { }), "packet id " + id));

        // The file is read from the game folder the host started in. flatten turns nested TOML
        // tables into key=value lines, so the comparison below ignores section and order.
        Config config = new TomlParser().parse(Files.readString(game.resolve("config/valdenor-common.toml")));
        List<String> settings = new ArrayList<>();
        flatten(config, settings);
        assertEquals(13, settings.size());
        assertEquals(Set.of("hardness=1.0", "monstersIgnoreArmor=false", "firstDangerousDay=2",
                "eventCooldownMinMinutes=10", "eventCooldownMaxMinutes=20", "naturalEventsEnabled=true",
                "vanillaMobThrottleEnabled=true", "monsterSpeedMultiplier=1.0", "huntChaseSeconds=30",
                "colossusSurviveSeconds=40", "hideSearchMaxSeconds=180", "deathProcessionEnabled=false",
                "breakInEventEnabled=true"), Set.copyOf(settings));

        host.input("/startevent");
        host.input("/eventmaker");
        host.tick(1);
        assertTrue(host.output().stream().anyMatch(l -> l.startsWith("[chat] Try: ")), host.output()::toString);
        assertTrue(host.output().contains("[screen] com.valdenor.client.eventmaker.EventMakerScreen"));
        host.stop();
    }

    /**
     * Walks the whole registry on each call and keeps entries whose key's m_135827_ equals
     * valdenor. The list is in the registry's own order.
     */
    private static <T> List<T> ours(IForgeRegistry<T> registry) {
        return StreamSupport.stream(registry.spliterator(), false)
                .filter(v -> registry.getKey(v).m_135827_().equals("valdenor")).toList();
    }

    /**
     * Depth first: a value that is itself a Config is recursed into, and only leaves are added.
     * Each leaf is keyed by its own name without its section path, so the same key in two sections
     * would give two lines of the same name.
     */
    private static void flatten(Config config, List<String> out) {
        config.entrySet().forEach(e -> {
            if (e.getValue() instanceof Config sub) flatten(sub, out);
            else out.add(e.getKey() + "=" + e.getValue());
        });
    }
}
