// Stand-in for Minecraft's PotionUtils: the effects a potion stack carries, read from its "Potion" tag.
package net.minecraft.world.item.alchemy;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.ItemStack;

public final class PotionUtils {
    private PotionUtils() {}

    /**
     * getMobEffects: the effects of the potion named in the stack's "Potion" tag. Only the vanilla
     * potions the mod looks for are known (weakness: 1:30, long weakness: 4:00).
     */
    public static List<MobEffectInstance> m_43547_(ItemStack stack) {
        List<MobEffectInstance> effects = new ArrayList<>();
        if (!stack.m_41782_()) return effects;
        // CustomPotionEffects is not read here; Minecraft adds those effects as well.
        switch (stack.m_41783_().m_128461_("Potion")) {
            case "minecraft:weakness" -> effects.add(new MobEffectInstance(MobEffects.f_19613_, 1800, 0, false, true));
            case "minecraft:long_weakness" -> effects.add(new MobEffectInstance(MobEffects.f_19613_, 4800, 0, false, true));
            default -> { }
        }
        return effects;
    }
}
