package com.valdenor.item;

import com.valdenor.entity.StalkerEntity;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A hitscan revolver. The shot stops at the first solid block or the first entity along its
 * path and leaves a smoke trail. A Stalker that is hit reacts through its own handler; anything
 * else takes plain player-attack damage.
 */
public class RitualGunItem extends Item {

    /**
     * Blocks and entities farther than 48 blocks from the eye are never hit.
     */
    private static final double RANGE = 48.0;
    /**
     * The cooldown is keyed on the item, not the stack, so every ritual gun the player holds
     * shares the same 1.5 second (30 tick) wait.
     */
    private static final int    COOLDOWN_TICKS = 30;
    private static final float  BYSTANDER_DAMAGE = 12.0f;

    public RitualGunItem(Properties props) { super(props); }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (!(level instanceof ServerLevel sl) || !(player instanceof ServerPlayer shooter))
            return InteractionResultHolder.m_19090_(stack);
        if (player.m_36335_().m_41519_(stack.m_41720_()))
            return InteractionResultHolder.m_19100_(stack);
        player.m_36335_().m_41524_(stack.m_41720_(), COOLDOWN_TICKS);

        Vec3 eye = player.m_146892_();
        Vec3 look = player.m_20252_(1.0f);
        Vec3 far = eye.m_82549_(look.m_82490_(RANGE));

        // the shot stops at the first solid block
        BlockHitResult hit = sl.m_45547_(new ClipContext(eye, far,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        // If no block is hit, the shot runs the full 48 blocks, so entities behind a wall are
        // never picked.
        Vec3 end = hit.m_6662_() == HitResult.Type.BLOCK ? hit.m_82450_() : far;

        Entity target = firstEntityAlong(sl, player, eye, end);

        // the report — two layered sounds
        sl.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_11928_, SoundSource.PLAYERS, 1.8f, 0.6f);
        sl.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_11930_, SoundSource.PLAYERS, 1.2f, 1.4f);

        // The trail starts 0.8 blocks in front of the eye so it does not fill the shooter's view.
        // It ends at the target's mid-height, or at the block or range limit.
        traceSmoke(sl, eye.m_82549_(look.m_82490_(0.8)),
                target != null ? target.m_20182_().m_82520_(0, target.m_20206_() * 0.5, 0) : end);

        // A Stalker gets no direct damage here; its own handler decides what the hit does.
        if (target instanceof StalkerEntity stalker) {
            stalker.onUndertakerHit(sl, shooter);
        } else if (target != null) {
            // anything else just takes the damage
            target.m_6469_(sl.m_269111_().m_269075_(player), BYSTANDER_DAMAGE);
        }
        return InteractionResultHolder.m_19090_(stack);
    }

    /** Closest pickable, living entity whose box the segment crosses. */
    private static Entity firstEntityAlong(ServerLevel sl, Player shooter, Vec3 from, Vec3 to) {
        // The search box is widened by 1 block so entities just beside the segment are still
        // gathered. The exact test happens per entity below.
        AABB box = new AABB(from, to).m_82400_(1.0);
        Entity best = null;
        double bestDistSq = Double.MAX_VALUE;
        for (Entity e : sl.m_6249_(shooter, box, en -> en.m_6084_() && en.m_6087_())) {
            // Each hitbox is padded by 0.35 on every side, which makes thin or small mobs easier
            // to hit.
            AABB eb = e.m_20191_().m_82400_(0.35);
            if (eb.m_82371_(from, to).isPresent()) {
                // "Closest" is measured to the entity's position (its feet), not to where the ray
                // enters its box, so it can differ from the first box crossed.
                double d = from.m_82557_(e.m_20182_());
                if (d < bestDistSq) { bestDistSq = d; best = e; }
            }
        }
        return best;
    }

    /** Server-side smoke trail along the bullet's path — particles only, no block is touched. */
    private static void traceSmoke(ServerLevel sl, Vec3 from, Vec3 to) {
        Vec3 d = to.m_82546_(from);
        double len = d.m_82553_();
        // Segments shorter than 0.1 draw nothing, which also avoids dividing by a near-zero
        // length.
        if (len < 0.1) return;
        Vec3 step = d.m_82490_(1.0 / len).m_82490_(0.6);
        Vec3 p = from;
        // One puff every 0.6 blocks, e.g. a 48 block path gives 80 particles. The remainder under
        // 0.6 is not drawn.
        for (int i = 0; i < (int) (len / 0.6); i++) {
            p = p.m_82549_(step);
            sl.m_8767_(ParticleTypes.f_123762_, p.f_82479_, p.f_82480_, p.f_82481_, 1, 0, 0, 0, 0.0);
        }
    }
}
