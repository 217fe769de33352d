// Stand-in for Minecraft's DoorInteractGoal: finds a door on the mob's way and notices when it has walked past it.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

public abstract class DoorInteractGoal extends Goal {
    protected final Mob mob;
    protected BlockPos doorPos = BlockPos.f_121853_;
    protected boolean hasDoor;
    private boolean passed;
    private double doorOpenDirX;
    private double doorOpenDirZ;

    protected DoorInteractGoal(Mob mob) {
        this.mob = mob;
    }

    /** A door at the mob's feet or up to 1.5 blocks ahead on a door-capable ground path. */
    @Override
    public boolean canUse() {
        // Unlike Minecraft, the mob need not have bumped into anything and any door block counts,
        // not only wooden ones; points on the straight line to the next path point are sampled
        // instead of the path's nodes.
        if (!(mob.m_21573_() instanceof GroundPathNavigation nav) || !nav.canOpenDoors() || nav.m_26571_()) {
            return false;
        }
        Path path = nav.m_26570_();
        Vec3 next = path.m_77380_(mob);
        double dx = next.f_82479_ - mob.m_20185_();
        double dz = next.f_82481_ - mob.m_20189_();
        double length = Math.sqrt(dx * dx + dz * dz);
        for (double ahead = 0.0; ahead <= 1.5; ahead += 0.5) {
            double f = length < 1.0E-4 ? 0.0 : Math.min(ahead, length) / length;
            BlockPos pos = BlockPos.m_274561_(mob.m_20185_() + dx * f, mob.m_20186_(), mob.m_20189_() + dz * f);
            if (mob.m_9236_().m_8055_(pos).m_60734_() instanceof DoorBlock) {
                doorPos = pos;
                hasDoor = true;
                return true;
            }
        }
        hasDoor = false;
        return false;
    }

    @Override
    public boolean canContinueToUse() {
        return !passed;
    }

    @Override
    public void start() {
        passed = false;
        doorOpenDirX = doorPos.m_123341_() + 0.5 - mob.m_20185_();
        doorOpenDirZ = doorPos.m_123343_() + 0.5 - mob.m_20189_();
    }

    /** Passed once the door lies behind the mob relative to where it was at the start. */
    @Override
    public void tick() {
        double dirX = doorPos.m_123341_() + 0.5 - mob.m_20185_();
        double dirZ = doorPos.m_123343_() + 0.5 - mob.m_20189_();
        if (doorOpenDirX * dirX + doorOpenDirZ * dirZ < 0.0) {
            passed = true;
        }
    }

    protected boolean isOpen() {
        if (!hasDoor) {
            return false;
        }
        BlockState state = mob.m_9236_().m_8055_(doorPos);
        return state.m_60734_() instanceof DoorBlock door && door.m_52815_(state);
    }

    protected void setOpen(boolean open) {
        if (!hasDoor) {
            return;
        }
        BlockState state = mob.m_9236_().m_8055_(doorPos);
        if (state.m_60734_() instanceof DoorBlock door) {
            door.m_153165_(mob, mob.m_9236_(), state, doorPos, open);
        }
    }
}
