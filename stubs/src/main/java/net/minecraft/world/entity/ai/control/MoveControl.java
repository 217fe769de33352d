// Stand-in for Minecraft's MoveControl: each tick it is told to, steps its mob straight toward a wanted position.
package net.minecraft.world.entity.ai.control;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;

public class MoveControl {
    protected final Mob mob;
    protected double wantedX;
    protected double wantedY;
    protected double wantedZ;
    protected double speedModifier;
    private boolean moveTo;

    public MoveControl(Mob mob) {
        this.mob = mob;
    }

    /** setWantedPosition: move there on the next tick (the caller repeats it to keep going). */
    public void m_6849_(double x, double y, double z, double speedModifier) {
        this.wantedX = x;
        this.wantedY = y;
        this.wantedZ = z;
        this.speedModifier = speedModifier;
        this.moveTo = true;
    }

    /**
     * tick: one horizontal step toward the wanted position, facing it; a one-block rise is stepped up
     * onto, anything else solid in front stops the step (falling is left to the mob's own movement).
     */
    public void m_8126_() {
        if (!moveTo) {
            return;
        }
        moveTo = false;
        double dx = wantedX - mob.m_20185_();
        double dz = wantedZ - mob.m_20189_();
        double distance = Math.sqrt(dx * dx + dz * dz);
        if (distance < 5.0E-4) {
            return;
        }
        float yaw = Mth.m_14177_((float) (Math.atan2(dz, dx) * (180.0 / Math.PI)) - 90.0F);
        // The mob turns at once here; Minecraft turns it at most 90 degrees a tick.
        mob.m_146922_(yaw);
        mob.m_5618_(yaw);
        double f = Math.min(blocksPerTick(), distance) / distance;
        double x = mob.m_20185_() + dx * f;
        double y = mob.m_20186_();
        double z = mob.m_20189_() + dz * f;
        // The block the mob's front reaches into (half its width ahead of its centre) must be free.
        double front = mob.m_20205_() / 2.0 / distance;
        BlockPos feet = BlockPos.m_274561_(x + dx * front, y, z + dz * front);
        if (!isPassable(feet) || !isPassable(feet.m_7494_())) {
            BlockPos up = feet.m_7494_();
            if (isPassable(up) && isPassable(up.m_7494_()) && wantedY > mob.m_20186_() - 0.5) {
                y = up.m_123342_();
            } else {
                return;
            }
        }
        // The mob is placed directly here; Minecraft sets its speed, lets its travel move it and
        // jumps to step up.
        mob.m_6034_(x, y, z);
    }

    /**
     * The blocks covered in one tick: vanilla's ground movement settles at about 2.16 * s * s blocks a
     * tick for speed s = movement speed attribute * speed modifier (s counted as at most 1 once).
     */
    public double blocksPerTick() {
        double s = mob.m_21133_(Attributes.f_22279_) * speedModifier;
        return 2.16 * s * Math.min(s, 1.0);
    }

    /** Open doors and blocks without a collision shape can be walked through. */
    private boolean isPassable(BlockPos pos) {
        Level level = mob.m_9236_();
        BlockState state = level.m_8055_(pos);
        if (state.m_60734_() instanceof DoorBlock door) {
            return door.m_52815_(state);
        }
        return state.m_60812_(level, pos).m_83281_();
    }
}
