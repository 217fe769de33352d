package com.valdenor.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.OpenDoorGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.pathfinder.BlockPathTypes;

/**
 * A fast, fragile melee chaser that opens doors and stands on water. Only damage of one damage-type
 * tag hurts it, and it never despawns by distance.
 */
public class CrawlerEntity extends Monster {
    public CrawlerEntity(EntityType<? extends CrawlerEntity> type, Level level) {
        super(type, level);
        // Water costs nothing to path through.
        this.m_21441_(BlockPathTypes.WATER, 0.0f);
    }

    /** Stands on water. */
    @Override
    public boolean m_203441_(FluidState fluid) { return fluid.m_205070_(FluidTags.f_13131_); }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 8.0)
                .m_22268_(Attributes.f_22279_, 0.32)
                .m_22268_(Attributes.f_22281_, 3.0)
                .m_22268_(Attributes.f_22277_, 48.0)
                .m_22268_(Attributes.f_22278_, 0.4);
    }

    @Override
    protected void m_8099_() {
        // Door opening first, then the melee chase, wandering and looking at players; retaliates when hurt.
        this.f_21345_.m_25352_(0, new OpenDoorGoal(this, true));
        // The false argument means the chase stops once the crawler loses sight of its target.
        this.f_21345_.m_25352_(1, new MeleeAttackGoal(this, 1.6, false));
        this.f_21345_.m_25352_(2, new WaterAvoidingRandomStrollGoal(this, 0.8));
        this.f_21345_.m_25352_(3, new LookAtPlayerGoal(this, Player.class, 8.0f));
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        // Door-capable pathing is only switched on when the navigator is a ground navigator; other
        // types keep their defaults.
        if (this.m_21573_() instanceof GroundPathNavigation nav) {
            nav.m_26477_(true);
        }
        // Closed wooden doors cost nothing to path through.
        this.m_21441_(BlockPathTypes.DOOR_WOOD_CLOSED, 0.0f);
    }

    @Override protected SoundEvent m_7515_() { return null; }

    /** Immune to all damage except the damage types of one tag. */
    @Override
    public boolean m_6469_(DamageSource source, float amount) { return source.m_269533_(DamageTypeTags.f_268738_) ? super.m_6469_(source, amount) : false; }

    @Override
    public boolean m_6785_(double distanceToClosestPlayer) { return false; }

    /** Spawns a crawler at the given position, already targeting the player. */
    public static CrawlerEntity spawnAt(ServerLevel level, double x, double y, double z, ServerPlayer target) {
        CrawlerEntity crawler = new CrawlerEntity(ModEntityTypes.CRAWLER.get(), level);
        crawler.m_6034_(x, y, z);
        // The target is set before the entity is added, so its first tick already chases the
        // player.
        crawler.m_6710_(target);
        level.m_7967_(crawler);
        return crawler;
    }
}
