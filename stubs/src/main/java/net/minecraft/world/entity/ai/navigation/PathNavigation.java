// Stand-in for Minecraft's PathNavigation: leads its mob in a straight line to a block, through the mob's MoveControl.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

public abstract class PathNavigation {
    /** Ticks between two checks whether the mob got anywhere (as vanilla's stuck detection). */
    private static final int STUCK_CHECK_INTERVAL = 100;

    protected final Mob mob;
    protected final Level level;
    protected Path path;
    protected double speedModifier;
    private boolean stuck;
    private int ticksSinceStuckCheck;
    private Vec3 stuckCheckPos;

    protected PathNavigation(Mob mob, Level level) {
        this.mob = mob;
        this.level = level;
    }

    /** moveTo(x, y, z, speed): a path to the block holding that point. */
    public boolean m_26519_(double x, double y, double z, double speed) {
        return moveTo(BlockPos.m_274561_(x, y, z), speed);
    }

    /** moveTo(entity, speed): a path to the block the entity stands in now. */
    public boolean m_5624_(Entity entity, double speed) {
        return moveTo(entity.m_20183_(), speed);
    }

    /** A new path also starts a new stuck-check interval (so a path renewed every tick is never found stuck). */
    private boolean moveTo(BlockPos target, double speed) {
        path = new Path(target);
        speedModifier = speed;
        ticksSinceStuckCheck = 0;
        stuckCheckPos = mob.m_20182_();
        // Always true here; Minecraft returns false when it finds no path to the block.
        return true;
    }

    /** setSpeedModifier */
    public void m_26517_(double speed) {
        speedModifier = speed;
    }

    /** getPath: the current path, null when stopped. */
    public Path m_26570_() {
        return path;
    }

    /** isDone */
    public boolean m_26571_() {
        return path == null || path.m_77392_();
    }

    /** isStuck: the last check found the mob had hardly moved along its path. */
    public boolean m_26577_() {
        return stuck;
    }

    /** stop */
    public void m_26573_() {
        path = null;
    }

    /** tick: arrived at the end block's centre, or asks the move control for another step there. */
    public void m_7638_() {
        if (m_26571_()) {
            return;
        }
        Vec3 next = path.m_77380_(mob);
        double dx = next.f_82479_ - mob.m_20185_();
        double dz = next.f_82481_ - mob.m_20189_();
        if (Math.sqrt(dx * dx + dz * dz) <= reachDistance() && Math.abs(next.f_82480_ - mob.m_20186_()) < 1.0) {
            path.advance();
            return;
        }
        mob.m_21566_().m_6849_(next.f_82479_, next.f_82480_, next.f_82481_, speedModifier);
        checkStuck();
    }

    /** Every 100 ticks: stuck (and stopped) when the mob covered under a quarter of what its speed allows. */
    private void checkStuck() {
        Vec3 pos = mob.m_20182_();
        if (++ticksSinceStuckCheck < STUCK_CHECK_INTERVAL) {
            return;
        }
        double expected = mob.m_21566_().blocksPerTick() * STUCK_CHECK_INTERVAL * 0.25;
        stuck = pos.m_82557_(stuckCheckPos) < expected * expected;
        if (stuck) {
            m_26573_();
        }
        ticksSinceStuckCheck = 0;
        stuckCheckPos = pos;
    }

    /** How close to the end block's centre counts as arrived, from the mob's width (as vanilla). */
    private double reachDistance() {
        float width = mob.m_20205_();
        return width > 0.75F ? width / 2.0F : 0.75F - width / 2.0F;
    }
}
