// Stand-in for Minecraft's LookControl: turns its mob's head (and pitch) toward what it is told to look at.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

public class LookControl {
    /** Degrees per tick the head turns back to the body when looking at nothing (vanilla's head rotation speed). */
    private static final float HEAD_ROT_SPEED = 10.0F;
    /** Vanilla's default for how far a mob pitches its head. */
    private static final float MAX_HEAD_X_ROT = 40.0F;

    protected final Mob mob;
    protected float yMaxRotSpeed;
    protected float xMaxRotAngle;
    protected int lookAtCooldown;
    protected double wantedX;
    protected double wantedY;
    protected double wantedZ;

    public LookControl(Mob mob) {
        this.mob = mob;
    }

    /** setLookAt(x, y, z) */
    public void m_24946_(double x, double y, double z) {
        // The speeds are fixed at 10 and 40 here; Minecraft asks the mob, whose subclasses may
        // override them.
        m_24950_(x, y, z, HEAD_ROT_SPEED, MAX_HEAD_X_ROT);
    }

    /** setLookAt(entity, yMaxRotSpeed, xMaxRotAngle): at the entity's eyes. */
    public void m_24960_(Entity entity, float yMaxRotSpeed, float xMaxRotAngle) {
        // The eyes are always the target here; Minecraft aims at the middle of a non-living
        // entity's box.
        m_24950_(entity.m_20185_(), entity.m_146892_().f_82480_, entity.m_20189_(), yMaxRotSpeed, xMaxRotAngle);
    }

    /** setLookAt(x, y, z, yMaxRotSpeed, xMaxRotAngle): held for two ticks unless renewed. */
    public void m_24950_(double x, double y, double z, float yMaxRotSpeed, float xMaxRotAngle) {
        this.wantedX = x;
        this.wantedY = y;
        this.wantedZ = z;
        this.yMaxRotSpeed = yMaxRotSpeed;
        this.xMaxRotAngle = xMaxRotAngle;
        this.lookAtCooldown = 2;
    }

    /** tick: the head turns toward the wanted point at the given speeds, else back toward the body. */
    public void m_8128_() {
        if (lookAtCooldown > 0) {
            lookAtCooldown--;
            double dx = wantedX - mob.m_20185_();
            double dy = wantedY - mob.m_146892_().f_82480_;
            double dz = wantedZ - mob.m_20189_();
            double horizontal = Math.sqrt(dx * dx + dz * dz);
            if (Math.abs(dx) > 1.0E-5 || Math.abs(dz) > 1.0E-5) {
                float yaw = (float) (Math.atan2(dz, dx) * (180.0 / Math.PI)) - 90.0F;
                mob.m_5616_(rotateTowards(mob.f_20885_, yaw, yMaxRotSpeed));
            }
            if (Math.abs(dy) > 1.0E-5 || horizontal > 1.0E-5) {
                float pitch = (float) -(Math.atan2(dy, horizontal) * (180.0 / Math.PI));
                mob.m_146926_(rotateTowards(mob.m_146909_(), pitch, xMaxRotAngle));
            }
        } else {
            mob.m_5616_(rotateTowards(mob.f_20885_, mob.f_20883_, HEAD_ROT_SPEED));
        }
    }

    private static float rotateTowards(float from, float to, float maxDelta) {
        float delta = ((to - from) % 360.0F + 540.0F) % 360.0F - 180.0F;
        return from + Math.max(-maxDelta, Math.min(maxDelta, delta));
    }
}
