// Stand-in for Minecraft's GoalSelector: runs a mob's goals by priority, one goal per control flag.
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class GoalSelector {
    private final List<WrappedGoal> goals = new ArrayList<>();

    /** addGoal: a lower number is a higher priority. */
    public void m_25352_(int priority, Goal goal) {
        goals.add(new WrappedGoal(priority, goal));
        goals.sort(Comparator.comparingInt(w -> w.priority));
    }

    /**
     * tick: stops goals that cannot go on, starts usable goals whose flags are free or held only by
     * lower-priority goals (which are stopped), then ticks every running goal.
     */
    public void m_25373_() {
        for (WrappedGoal wrapped : goals) {
            if (wrapped.running && !wrapped.goal.canContinueToUse()) {
                wrapped.stop();
            }
        }
        for (WrappedGoal wrapped : goals) {
            if (wrapped.running) {
                continue;
            }
            List<WrappedGoal> conflicting = new ArrayList<>();
            boolean blocked = false;
            for (WrappedGoal other : goals) {
                if (other.running && other.sharesFlagWith(wrapped)) {
                    conflicting.add(other);
                    // No goal refuses interruption here, unlike Minecraft, where a goal that is
                    // not interruptable keeps its flags.
                    blocked |= other.priority <= wrapped.priority;
                }
            }
            if (blocked || !wrapped.goal.canUse()) {
                continue;
            }
            conflicting.forEach(WrappedGoal::stop);
            wrapped.running = true;
            wrapped.goal.start();
        }
        for (WrappedGoal wrapped : goals) {
            if (wrapped.running) {
                wrapped.goal.tick();
            }
        }
    }

    private static final class WrappedGoal {
        final int priority;
        final Goal goal;
        boolean running;

        WrappedGoal(int priority, Goal goal) {
            this.priority = priority;
            this.goal = goal;
        }

        boolean sharesFlagWith(WrappedGoal other) {
            for (Goal.Flag flag : goal.getFlags()) {
                if (other.goal.getFlags().contains(flag)) {
                    return true;
                }
            }
            return false;
        }

        void stop() {
            running = false;
            goal.stop();
        }
    }
}
