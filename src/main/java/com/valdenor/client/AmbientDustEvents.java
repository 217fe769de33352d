package com.valdenor.client;

import com.valdenor.ValdeNor;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Registered on the client side only, so this never runs on a dedicated server.
 */
@Mod.EventBusSubscriber(modid = ValdeNor.MOD_ID, value = Dist.CLIENT)
public final class AmbientDustEvents {

    /** Spawn a particle every N ticks during the night. */
    private static final int INTERVAL_TICKS = 12;
    /** Horizontal spread radius around the player. */
    private static final double RADIUS = 8.0;
    /** Vertical spread above the player. */
    private static final double HEIGHT_SPREAD = 4.0;

    private AmbientDustEvents() {}

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Once per tick, at the end phase; without this the tick event fires twice.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel world = mc.f_91073_;
        // No level or player means no game is loaded; while paused, no particles are spawned.
        if (world == null || mc.f_91074_ == null || mc.m_91104_()) return;
        // With 12 ticks at 20 ticks per second, at most one particle appears every 0.6 seconds.
        if ((world.m_46467_() % INTERVAL_TICKS) != 0) return;

        // Night-time window of the day cycle.
        long dayTime = world.m_46468_() % 24000L;
        // Only ticks 13000 through 23000 of the 24000 tick day count, so the window wraps
        // correctly across days because of the modulo.
        if (dayTime < 13000L || dayTime > 23000L) return;

        // Only emit when the player can see the sky overhead - no point floating dust inside a cellar.
        if (!world.m_45527_(mc.f_91074_.m_20183_())) return;

        // The x and z offsets are uniform in plus or minus RADIUS, giving a 16 by 16 square; y
        // lies only above the player, from 0 to 4 blocks.
        Vec3 p = mc.f_91074_.m_20182_();
        RandomSource rng = world.m_213780_();
        double x = p.f_82479_ + (rng.m_188500_() - 0.5) * RADIUS * 2;
        double z = p.f_82481_ + (rng.m_188500_() - 0.5) * RADIUS * 2;
        double y = p.f_82480_ + rng.m_188500_() * HEIGHT_SPREAD;

        // Slight downward velocity so the dust settles.
        world.m_7106_(ParticleTypes.f_123783_, x, y, z, 0.0, -0.005, 0.0);
    }
}
