// Stand-in for Minecraft's SwordItem: a melee weapon of a tier, with its attack damage.
package net.minecraft.world.item;

public class SwordItem extends Item {
    private final float attackDamage;

    /**
     * attackSpeedModifier is ignored here; Minecraft turns it into the sword's attack speed.
     */
    public SwordItem(Tiers tier, int attackDamageModifier, float attackSpeedModifier, Properties properties) {
        super(properties.durability(tier.getUses()));
        this.attackDamage = attackDamageModifier + tier.getAttackDamageBonus();
    }

    public float getDamage() {
        return attackDamage;
    }
}
