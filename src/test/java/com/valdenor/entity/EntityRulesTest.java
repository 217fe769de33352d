/*
 * Calls the mod's entity handlers directly with hand-built Forge events on a standalone
 * ServerLevel, with no event bus in between. It covers PlayerSingleton's per-player claims,
 * MobSuppression cancelling creeper, skeleton and stray joins, MonsterSpawnThrottle thinning
 * natural spawns, and ModDamageEvents scaling hits and speed for the mod's own monsters. Settings
 * come from ModSettings.SPEC, which is reset to an empty config after each test so the next one
 * starts on defaults.
 */
package com.valdenor.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import com.valdenor.config.ModSettings;
import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.toml.TomlParser;
import net.minecraft.commands.Commands;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.monster.Stray;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.standin.StandInHost;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class EntityRulesTest {

    /**
     * JUnit 5 builds a new instance per test method, so each test gets its own level and no
     * entities from another test.
     */
    private final ServerLevel level = new ServerLevel(new MinecraftServer(new Commands()), Level.f_46428_);

    /** A vanilla-like monster: a type with no "valdenor" registry key. */
    private static final EntityType<Creeper> VANILLA =
            EntityType.Builder.<Creeper>m_20704_(Creeper::new, MobCategory.MONSTER).m_20712_("creeper");

    static {
        // Runs once when the class loads, before any test calls ModEntityTypes.LEANER.get(), which
        // needs the registries filled.
        StandInHost.loadMod();          // the mod's registries filled, once per JVM
    }

    @AfterEach
    void restoreSettings() {
        ModSettings.SPEC.setConfig(CommentedConfig.inMemory());
    }

    @Test
    void playerSingletonHealsRemovedClaimsOnly() {
        // Claim lifecycle traced below: a claim blocks further spawns, death alone keeps it,
        // removal clears it, and release clears it explicitly.
        PlayerSingleton<ArmorStand> singleton = new PlayerSingleton<>();
        UUID a = UUID.randomUUID();
        ArmorStand first = new ArmorStand(level, 0, 64, 0);
        assertTrue(singleton.canSpawnFor(a));
        singleton.claim(a, first);
        assertFalse(singleton.canSpawnFor(a));
        assertSame(first, singleton.instanceFor(a));
        assertEquals(List.of(first), singleton.liveInstances());

        first.m_21153_(0f);             // dead but not removed: still claimed, not live
        assertFalse(singleton.canSpawnFor(a));
        assertTrue(singleton.liveInstances().isEmpty());
        first.m_146870_();              // removed: the stale claim no longer blocks a spawn
        assertTrue(singleton.canSpawnFor(a));
        assertNull(singleton.instanceFor(a));

        // Here the instance is still alive when released, so release frees the slot without
        // waiting for removal.
        singleton.claim(a, new ArmorStand(level, 0, 64, 0));
        singleton.release(a);
        assertTrue(singleton.canSpawnFor(a));
    }

    @Test
    void creepersSkeletonsAndStraysNeverJoin() {
        for (var mob : List.of(new Creeper(null, level), new Skeleton(null, level), new Stray(null, level))) {
            EntityJoinLevelEvent event = new EntityJoinLevelEvent(mob, level);
            MobSuppression.onJoin(event);
            // The mob's simple class name is the failure message, so a failing run names the mob
            // that got through.
            assertTrue(event.isCanceled(), mob.getClass().getSimpleName());
        }
        // An armor stand is the control case: it is neither a creeper nor a skeleton nor a stray,
        // so its join must stand.
        EntityJoinLevelEvent other = new EntityJoinLevelEvent(new ArmorStand(level, 0, 64, 0), level);
        MobSuppression.onJoin(other);
        assertFalse(other.isCanceled());
    }

    /**
     * Builds 600 fresh entities of the type, wraps each in its own FinalizeSpawn event with the
     * given spawn type, and counts how many the throttle cancels, giving a number from 0 to 600.
     */
    private static int cancelledOf(EntityType<? extends Mob> type, MobSpawnType spawnType, Level level) {
        int cancelled = 0;
        for (int i = 0; i < 600; i++) {
            MobSpawnEvent.FinalizeSpawn event = new MobSpawnEvent.FinalizeSpawn(type.m_20615_(level), spawnType);
            MonsterSpawnThrottle.onFinalizeSpawn(event);
            if (event.isSpawnCancelled()) cancelled++;
        }
        return cancelled;
    }

    @Test
    void throttleThinsOnlyNaturalVanillaMonstersByAboutAThird() {
        int natural = cancelledOf(VANILLA, MobSpawnType.NATURAL, level);
        // A third of 600 is 200, and the window of 141 to 259 leaves room for chance in the
        // throttle's rolls.
        assertTrue(natural > 140 && natural < 260, "cancelled " + natural + " of 600");
        assertEquals(0, cancelledOf(VANILLA, MobSpawnType.COMMAND, level));
        // The mod's own monster is never thinned, even on a natural spawn.
        assertEquals(0, cancelledOf(ModEntityTypes.LEANER.get(), MobSpawnType.NATURAL, level));
        // This replaces the whole config, so every other key reads its default and only the
        // throttle switch changes.
        ModSettings.SPEC.setConfig(new TomlParser().parse("[spawnRates]\nvanillaMobThrottleEnabled = false\n"));
        assertEquals(0, cancelledOf(VANILLA, MobSpawnType.NATURAL, level));
    }

    @Test
    void modMonsterHitsScaleByHardnessIgnoreArmorAndSpareItsDurability() {
        ModSettings.SPEC.setConfig(new TomlParser().parse(
                "[difficulty]\nhardness = 1.5\nmonstersIgnoreArmor = true\n[monsters]\nmonsterSpeedMultiplier = 1.5\n"));
        LeanerEntity monster = ModEntityTypes.LEANER.get().m_20615_(level);
        ArmorStand victim = new ArmorStand(level, 0, 64, 0);
        ItemStack boots = new ItemStack(new SwordItem(Tiers.NETHERITE, 3, -2.4f, new Item.Properties()));
        boots.m_41721_(3);
        victim.m_8061_(EquipmentSlot.FEET, boots);
        DamageType mob = new DamageType("mob", Set.of());

        LivingHurtEvent hurt = new LivingHurtEvent(victim, new DamageSource(mob, monster, monster), 4f);
        ModDamageEvents.onHurt(hurt);
        // The hurt amount is scaled by hardness: 4 x 1.5 = 6.
        assertEquals(6f, hurt.getAmount());
        // Hurt must come before damage on the same victim, as in the game, because the damage step
        // compares against what happened on hurt.
        boots.m_41721_(9);              // worn by the hit
        LivingDamageEvent damage = new LivingDamageEvent(victim, new DamageSource(mob, monster, monster), 2f);
        ModDamageEvents.onDamage(damage);
        // Two after armor becomes 6, the scaled hurt amount, not 2 x 1.5 = 3, so the armor's cut
        // is restored rather than scaled.
        assertEquals(6f, damage.getAmount());   // armor reduction undone
        // The boots' value read by m_41773_ goes back from 9 to 3, its value before the hit.
        assertEquals(3, boots.m_41773_());

        // Anything else hits as it would.
        Creeper vanilla = VANILLA.m_20615_(level);
        LivingHurtEvent other = new LivingHurtEvent(victim, new DamageSource(mob, vanilla, vanilla), 4f);
        ModDamageEvents.onHurt(other);
        boots.m_41721_(9);
        LivingDamageEvent otherDamage = new LivingDamageEvent(victim, new DamageSource(mob, vanilla, vanilla), 2f);
        ModDamageEvents.onDamage(otherDamage);
        // With a vanilla attacker every value is left as it was: 4 stays 4, 2 stays 2, and the
        // boots keep 9.
        assertEquals(4f, other.getAmount());
        assertEquals(2f, otherDamage.getAmount());
        assertEquals(9, boots.m_41773_());

        // Speed: scaled once, however often the monster joins.
        double base = monster.m_21133_(Attributes.f_22279_);
        ModDamageEvents.onJoin(new EntityJoinLevelEvent(monster, level));
        ModDamageEvents.onJoin(new EntityJoinLevelEvent(monster, level));
        // After two joins the speed is base x 1.5, not base x 2.25, so a second join must not
        // scale again; 1e-9 absorbs floating-point rounding.
        assertEquals(base * 1.5, monster.m_21133_(Attributes.f_22279_), 1e-9);
        double vanillaSpeed = vanilla.m_21133_(Attributes.f_22279_);
        ModDamageEvents.onJoin(new EntityJoinLevelEvent(vanilla, level));
        assertEquals(vanillaSpeed, vanilla.m_21133_(Attributes.f_22279_), 1e-9);
    }
}
