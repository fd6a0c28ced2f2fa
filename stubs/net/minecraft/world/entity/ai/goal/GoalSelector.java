// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.GoalSelector.
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * No flag disabling or goal removal, both of which Minecraft's selector supports.
 */
public class GoalSelector {
    private final Set<WrappedGoal> goals = new LinkedHashSet<>();

    public void addGoal(int priority, Goal goal) { goals.add(new WrappedGoal(priority, goal)); }

    public Set<WrappedGoal> getAvailableGoals() { return Collections.unmodifiableSet(goals); }

    /** Stops goals that may not continue, starts usable ones (a goal pre-empts less important ones sharing a flag), then ticks the running ones. */
    public void tick() {
        for (WrappedGoal wrapped : new ArrayList<>(goals)) {
            if (wrapped.running && !wrapped.getGoal().canContinueToUse()) {
                wrapped.running = false;
                wrapped.getGoal().stop();
            }
        }
        for (WrappedGoal wrapped : new ArrayList<>(goals)) {
            if (wrapped.running || !canReplaceRunning(wrapped) || !wrapped.getGoal().canUse()) continue;
            for (WrappedGoal other : goals) {
                if (other.running && !Collections.disjoint(other.getGoal().getFlags(), wrapped.getGoal().getFlags())) {
                    other.running = false;
                    other.getGoal().stop();
                }
            }
            wrapped.running = true;
            wrapped.getGoal().start();
        }
        for (WrappedGoal wrapped : new ArrayList<>(goals))
            if (wrapped.running) wrapped.getGoal().tick();
    }

    /**
     * Ignores whether the running goal is interruptable, which Minecraft's replacement check also
     * requires.
     */
    private boolean canReplaceRunning(WrappedGoal candidate) {
        for (WrappedGoal other : goals)
            if (other.running && other.getPriority() <= candidate.getPriority()
                    && !Collections.disjoint(other.getGoal().getFlags(), candidate.getGoal().getFlags()))
                return false;
        return true;
    }
}
