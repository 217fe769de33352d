// Stand-in for Minecraft's OpenDoorGoal: opens a door on the mob's way, and closes it behind (after 20 ticks at most).
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.Mob;

public class OpenDoorGoal extends DoorInteractGoal {
    private final boolean closeDoor;
    private int forgetTime;

    public OpenDoorGoal(Mob mob, boolean closeDoor) {
        super(mob);
        this.closeDoor = closeDoor;
    }

    @Override
    public boolean canContinueToUse() {
        return closeDoor && forgetTime > 0 && super.canContinueToUse();
    }

    @Override
    public void start() {
        forgetTime = 20;
        super.start();
        setOpen(true);
    }

    @Override
    public void stop() {
        setOpen(false);
    }

    @Override
    public void tick() {
        forgetTime--;
        super.tick();
    }
}
