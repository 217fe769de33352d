// Stand-in for Minecraft's ThrownPotion: a thrown splash or lingering potion that flies until it lands.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ThrownPotion extends Entity {
    private ItemStack item = ItemStack.f_41583_;

    public ThrownPotion(EntityType<? extends ThrownPotion> type, Level level) {
        super(type, level);
    }

    /** getItem: the potion item it was thrown as. */
    public ItemStack m_7846_() {
        return item;
    }

    /** setItem */
    public void m_37446_(ItemStack item) {
        this.item = item.m_41777_();
    }

    /** Flies under gravity (0.05 a tick, 1% drag) and is gone once it lands, as a splash ends the potion. */
    @Override
    public void m_8119_() {
        super.m_8119_();
        move(m_20184_());
        m_20256_(m_20184_().m_82490_(0.99).m_82520_(0.0, m_20068_() ? 0.0 : -0.05, 0.0));
        // Landing applies no effects here; Minecraft splashes the potion on whatever it hits.
        if (m_20096_() && !m_9236_().m_5776_()) {
            m_146870_();
        }
    }
}
