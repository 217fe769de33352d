// Stand-in for Minecraft's Player: a living entity with an inventory, abilities, food and a game profile.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory();
    private final Abilities abilities = new Abilities();
    private final FoodData foodData = new FoodData();
    private final ItemCooldowns cooldowns = new ItemCooldowns();

    protected Player(Level level, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = gameProfile;
        this.uuid = gameProfile.getId();
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        cooldowns.m_41518_();
    }

    /** Abilities such as creative mode make a player invulnerable to all but the unstoppable. */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (abilities.f_35934_ && !source.m_269533_(DamageTypeTags.f_268738_)) {
            return false;
        }
        return super.m_6469_(source, amount);
    }

    /** attack: a full-strength melee hit, the fist's 1 plus the held sword's attack damage, as a player attack. */
    public void m_5706_(Entity target) {
        // Always full strength here; Minecraft scales the attack damage attribute by the attack
        // cooldown and adds crits and enchantments.
        float damage = 1.0f;
        if (m_21205_().m_41720_() instanceof SwordItem sword) damage += sword.getDamage();
        target.m_6469_(m_269291_().m_269075_(this), damage);
    }

    public GameProfile m_36316_() {
        return gameProfile;
    }

    public Inventory m_150109_() {
        return inventory;
    }

    public Abilities m_150110_() {
        return abilities;
    }

    public FoodData m_36324_() {
        return foodData;
    }

    public ItemCooldowns m_36335_() {
        return cooldowns;
    }

    /** Creative players may build instantly. */
    public boolean m_7500_() {
        return abilities.f_35937_;
    }

    public boolean isCreative() {
        return m_7500_();
    }

    public boolean isSpectator() {
        return m_5833_();
    }

    /** The hands are the selected hotbar slot and the offhand slot of the inventory. */
    @Override
    public ItemStack m_6844_(EquipmentSlot slot) {
        if (slot == EquipmentSlot.MAINHAND) {
            return inventory.selectedItem();
        }
        if (slot == EquipmentSlot.OFFHAND) {
            return inventory.offhand;
        }
        return super.m_6844_(slot);
    }

    @Override
    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        if (slot == EquipmentSlot.MAINHAND) {
            inventory.items.set(inventory.selected, stack);
        } else if (slot == EquipmentSlot.OFFHAND) {
            inventory.offhand = stack;
        } else {
            super.m_8061_(slot, stack);
        }
    }

    /** Throws the stack out from the eyes, as an item entity in the level. */
    public ItemEntity m_36176_(ItemStack stack, boolean includeThrowerName) {
        if (stack.m_41619_()) {
            return null;
        }
        // includeThrowerName is ignored and no pickup delay is set; Minecraft makes a dropped item
        // wait 40 ticks.
        ItemEntity item = new ItemEntity(m_9236_(), m_20185_(), m_20188_() - 0.3, m_20189_(), stack);
        item.m_20256_(m_20154_().m_82490_(0.3));
        m_9236_().m_7967_(item);
        return item;
    }

    public double m_20188_() {
        return m_20186_() + m_20192_();
    }

    @Override
    public float m_20192_() {
        // Crouching keeps 1.62 here; in Minecraft it lowers the eyes to 1.27.
        return m_20089_() == Pose.SWIMMING ? 0.4f : 1.62f;
    }

    @Override
    public EntityDimensions m_6972_(Pose pose) {
        return pose == Pose.SWIMMING ? EntityDimensions.m_20395_(0.6f, 0.6f) : super.m_6972_(pose);
    }

    public void m_6145_(boolean wakeImmediately, boolean updateLevelForSleepingPlayers) {
        if (m_5803_()) {
            m_20124_(Pose.STANDING);
        }
    }

    /** A sound for this player alone; with one player in the game, it is played in the level at the player. */
    public void m_6330_(SoundEvent sound, SoundSource source, float volume, float pitch) {
        m_9236_().m_6263_(null, m_20185_(), m_20186_(), m_20189_(), sound, source, volume, pitch);
    }

    public void m_5661_(Component message, boolean overlay) {
    }

    public void displayClientMessage(Component message, boolean overlay) {
        m_5661_(message, overlay);
    }
}
