// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.WrappedGoal.
package net.minecraft.world.entity.ai.goal;

/**
 * Not a Goal subclass here, unlike Minecraft's.
 */
public class WrappedGoal {
    private final int priority;
    private final Goal goal;
    boolean running;

    WrappedGoal(int priority, Goal goal) {
        this.priority = priority;
        this.goal = goal;
    }

    public Goal getGoal() { return goal; }
    public int getPriority() { return priority; }
    public boolean isRunning() { return running; }
}
