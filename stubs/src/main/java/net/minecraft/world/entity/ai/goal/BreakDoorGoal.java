// Stand-in for Minecraft's BreakDoorGoal: a mob at a closed door on its way breaks it down in 240 ticks.
package net.minecraft.world.entity.ai.goal;

import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;

public class BreakDoorGoal extends DoorInteractGoal {
    private static final int DOOR_BREAK_TIME = 240;
    /** The stand-in's worlds are played on the default difficulty. */
    private static final Difficulty DIFFICULTY = Difficulty.NORMAL;

    private final Predicate<Difficulty> validDifficulties;
    private int breakTime;

    public BreakDoorGoal(Mob mob, Predicate<Difficulty> validDifficulties) {
        super(mob);
        this.validDifficulties = validDifficulties;
    }

    @Override
    public boolean canUse() {
        // The difficulty is fixed at normal here, where Minecraft tests the level's own difficulty
        // and also requires the mob-griefing game rule.
        return super.canUse() && validDifficulties.test(DIFFICULTY) && !isOpen();
    }

    @Override
    public void start() {
        super.start();
        breakTime = 0;
    }

    @Override
    public boolean canContinueToUse() {
        return breakTime <= DOOR_BREAK_TIME && !isOpen()
                && mob.m_20275_(doorPos.m_123341_() + 0.5, doorPos.m_123342_(), doorPos.m_123343_() + 0.5) < 4.0
                && validDifficulties.test(DIFFICULTY);
    }

    @Override
    public void tick() {
        super.tick();
        if (++breakTime == DOOR_BREAK_TIME) {
            // Both halves of the door go.
            Level level = mob.m_9236_();
            if (!(level.m_8055_(doorPos).m_60734_() instanceof DoorBlock door)) {
                return;
            }
            for (BlockPos pos : new BlockPos[] {doorPos.m_7494_(), doorPos, doorPos.m_7495_()}) {
                if (level.m_8055_(pos).m_60734_() == door) {
                    level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
                }
            }
        }
    }
}
