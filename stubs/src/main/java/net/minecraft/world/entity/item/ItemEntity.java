// Stand-in for Minecraft's ItemEntity: a dropped item stack that falls, lies about and despawns after 5 minutes.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    private static final int LIFETIME = 6000;
    /** The age that never counts up (vanilla's mark of an unlimited lifetime). */
    private static final int INFINITE_AGE = -32768;

    private ItemStack item = ItemStack.f_41583_;
    private int age;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(EntityType.f_20461_, level);
        m_6034_(x, y, z);
        this.item = stack;
    }

    /** getItem */
    public ItemStack m_32055_() {
        return item;
    }

    /** setUnlimitedLifetime: never despawns. */
    public void m_149678_() {
        age = INFINITE_AGE;
    }

    /** Falls (0.04 a tick, slowed by air and ground friction) and despawns at its lifetime's end. */
    @Override
    public void m_8119_() {
        super.m_8119_();
        if (!m_20068_()) {
            m_20256_(m_20184_().m_82520_(0.0, -0.04, 0.0));
        }
        move(m_20184_());
        // Ground friction is always 0.6 here; Minecraft uses the friction of the block below, as
        // on ice.
        double horizontal = m_20096_() ? 0.98 * 0.6 : 0.98;
        m_20256_(m_20184_().m_82542_(horizontal, 0.98, horizontal));
        if (age != INFINITE_AGE) {
            age++;
        }
        if (age >= LIFETIME && !m_9236_().m_5776_()) {
            m_146870_();
        }
    }
}
