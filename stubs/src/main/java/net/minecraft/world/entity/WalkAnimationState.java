// Stand-in for Minecraft's WalkAnimationState: how fast a living entity's legs swing.
package net.minecraft.world.entity;

public class WalkAnimationState {
    private float speed;

    /** Eases the swing speed toward the target. */
    public void update(float targetSpeed, float factor) {
        speed += (targetSpeed - speed) * factor;
    }

    public boolean m_267780_() {
        return speed > 1.0E-5f;
    }
}
