package com.valdenor.entity;

import com.valdenor.config.ModSettings;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Damage rules for every monster in this mod:
 *
 * Hits are scaled by HARDNESS, and movement speed by MONSTER_SPEED_MULTIPLIER.
 *
 * With MONSTERS_IGNORE_ARMOR on, the final damage is set back to the scaled
 * amount from before armor reduction, less any absorption already used. Armor durability worn by a mod
 * monster's hit is always restored afterwards.
 */
@Mod.EventBusSubscriber(modid = "valdenor")
public final class ModDamageEvents
{
  /** Fixed id so the speed modifier is added only once. */
  private static final UUID SPEED_MODIFIER_ID =
      UUID.fromString("7c9b6b7a-2f0e-4d1a-9c3e-6a1b4f8d2e01");

  /** Raw pre-armor damage, armed at LivingHurtEvent, consumed at LivingDamageEvent. */
  private static final Map<UUID, Float> PENDING_RAW_DAMAGE = new HashMap<>();

  /** Absorption hearts at LivingHurtEvent, consumed at LivingDamageEvent. */
  private static final Map<UUID, Float> PENDING_ABSORPTION = new HashMap<>();

  /**
   * Fixed slot order; snapshot and restore arrays are indexed by it.
   */
  private static final EquipmentSlot[] ARMOR_SLOTS = {
      EquipmentSlot.FEET, EquipmentSlot.LEGS,
      EquipmentSlot.CHEST, EquipmentSlot.HEAD};

  private ModDamageEvents() {}

  @SubscribeEvent
  public static void onHurt(LivingHurtEvent event)
  {
    if (!isModMonster(event.getSource()))
      return;

    // HARDNESS scales the amount before armor; 4 damage at 1.5 becomes 6.
    float scaled = event.getAmount() * ModSettings.HARDNESS.get().floatValue();
    event.setAmount(scaled);
    if (ModSettings.MONSTERS_IGNORE_ARMOR.get())
    {
      PENDING_RAW_DAMAGE.put(event.getEntity().m_20148_(), scaled);
      PENDING_ABSORPTION.put(event.getEntity().m_20148_(), event.getEntity().m_6103_());
    }
    snapshotArmor(event.getEntity());
  }

  @SubscribeEvent
  public static void onDamage(LivingDamageEvent event)
  {
    // undo the armor wear of a mod monster's hit, snapshotted in onHurt
    if (isModMonster(event.getSource()))
      restoreArmor(event.getEntity());

    if (!ModSettings.MONSTERS_IGNORE_ARMOR.get())
      return;

    // replace the armor-reduced amount with the raw one armed in onHurt
    Float raw = PENDING_RAW_DAMAGE.remove(event.getEntity().m_20148_());
    Float absorptionBefore = PENDING_ABSORPTION.remove(event.getEntity().m_20148_());
    if (raw != null && isModMonster(event.getSource()))
    {
      // absorption already took its share of this hit, so count it only once
      float absorbed = absorptionBefore == null ? 0.0F
          : Math.max(absorptionBefore - event.getEntity().m_6103_(), 0.0F);
      event.setAmount(Math.max(raw - absorbed, 0.0F));
    }
  }

  /**
   * For damage dealt outside the hurt events: callers bracket it with
   * snapshot and restore to keep armor durability.
   */
  public static void snapshotArmorForScriptedKill(LivingEntity victim)
  {
    snapshotArmor(victim);
  }

  public static void restoreArmorForScriptedKill(LivingEntity victim)
  {
    restoreArmor(victim);
  }

  /** Armor damage values snapshotted before a mod-monster hit, restored after it. */
  private static final Map<UUID, int[]> PENDING_ARMOR_DURABILITY =
      new HashMap<>();

  private static void snapshotArmor(LivingEntity victim)
  {
    int[] values = new int[ARMOR_SLOTS.length];
    for (int i = 0; i < ARMOR_SLOTS.length; i++)
    {
      ItemStack piece = victim.m_6844_(ARMOR_SLOTS[i]);
      // -1 marks a slot with nothing damageable, which restore skips.
      values[i] = piece.m_41763_() ? piece.m_41773_() : -1;
    }
    PENDING_ARMOR_DURABILITY.put(victim.m_20148_(), values);
  }

  private static void restoreArmor(LivingEntity victim)
  {
    int[] values = PENDING_ARMOR_DURABILITY.remove(victim.m_20148_());
    if (values == null)
      return;
    for (int i = 0; i < ARMOR_SLOTS.length; i++)
    {
      // Also rechecks the current piece, since it may have been swapped since the snapshot.
      if (values[i] >= 0)
      {
        ItemStack piece = victim.m_6844_(ARMOR_SLOTS[i]);
        if (piece.m_41763_())
          piece.m_41721_(values[i]);
      }
    }
  }

  /** Apply MONSTER_SPEED_MULTIPLIER to this mod's entities once, when they join a server level. */
  @SubscribeEvent
  public static void onJoin(EntityJoinLevelEvent event)
  {
    // Runs on the server only, so the modifier is not added on the client.
    if (event.getLevel().m_5776_())
      return;

    Entity entity = event.getEntity();
    ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
    if (id == null || !id.m_135827_().equals("valdenor"))
      return;

    double multiplier = ModSettings.MONSTER_SPEED_MULTIPLIER.get();
    // A multiplier of exactly 1.0 adds no modifier.
    if (multiplier == 1.0 || !(entity instanceof LivingEntity living))
      return;

    AttributeInstance speed = living.m_21051_(Attributes.f_22279_);
    // The fixed id keeps rejoins or reloads from stacking the modifier.
    if (speed != null && speed.m_22111_(SPEED_MODIFIER_ID) == null)
    {
      // MULTIPLY_TOTAL with multiplier - 1: a setting of 1.5 adds +0.5, so speed times 1.5.
      speed.m_22125_(new AttributeModifier(SPEED_MODIFIER_ID,
          "valdenor:hardness_speed", multiplier - 1.0,
          AttributeModifier.Operation.MULTIPLY_TOTAL));
    }
  }

  private static boolean isModMonster(DamageSource source)
  {
    // Goes by the direct entity, so a projectile only counts if it is itself one of this mod's
    // entity types.
    Entity direct = source.m_7640_();
    if (direct == null)
      return false;
    ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(direct.m_6095_());
    return id != null && id.m_135827_().equals("valdenor");
  }
}
