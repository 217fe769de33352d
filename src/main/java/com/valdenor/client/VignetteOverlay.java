package com.valdenor.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;

/**
 * A dark band working in from the screen edges. Two causes feed one alpha:
 * a mild base darkness at night, and a danger term that grows as the nearest
 * living entity of this mod comes closer than {@value #MAX_DIST} blocks.
 *
 * <p>The danger term is a continuous curve, rescanned every few ticks. The
 * band is drawn as gradient fills at the top and bottom and stacked vertical
 * strips at the sides, fading toward mid-screen. Wholly client-side.
 */
public final class VignetteOverlay implements IGuiOverlay {

	/** Darkness at full danger — never the whole screen. */
	private static final float MAX_DANGER_ALPHA = 0.62f;
	/** Even at night, away from everything, the edges darken slightly. */
	private static final float BASE_NIGHT_ALPHA = 0.10f;
	/** Beyond this, no entity counts for the proximity term. */
	private static final double MAX_DIST = 28.0;
	/** Inside this distance the danger term is saturated. */
	private static final double MIN_DIST = 4.0;
	/** The band's reach in from the edges, as a fraction of the short side. */
	private static final float BAND_FRACTION = 0.42f;
	/**
	 * The distance is rescanned only every 4 game ticks; in between, the cached value is used.
	 */
	private static final long RESCAN_INTERVAL = 4;

	private static double cachedClosest = Double.MAX_VALUE;
	private static long lastScanTick = -RESCAN_INTERVAL;

	@Override
	public void render(ForgeGui gui, GuiGraphics graphics, float partialTick,
					   int screenWidth, int screenHeight) {
		Minecraft mc = Minecraft.m_91087_();
		if (mc.f_91074_ == null || mc.f_91073_ == null || mc.f_91066_.f_92062_) return;

		// Night: time of day 13000-23000.
		long time = mc.f_91073_.m_46468_() % 24000;
		boolean night = time >= 13000 && time <= 23000;

		long gameTime = mc.f_91073_.m_46467_();
		// A game time lower than the last scan, for example after changing worlds, forces a
		// rescan.
		if (gameTime - lastScanTick >= RESCAN_INTERVAL || gameTime < lastScanTick) {
			lastScanTick = gameTime;
			cachedClosest = closestModEntity(mc);
		}
		float dangerT = 0.0f; // 0 = nothing near, 1 = within MIN_DIST
		if (cachedClosest <= MAX_DIST) {
			// Danger goes linearly from MAX_DIST down to MIN_DIST, then gets squared. At 16
			// blocks, t is 0.5 and dangerT is 0.25.
			double t = 1.0 - Mth.m_14008_((cachedClosest - MIN_DIST) / (MAX_DIST - MIN_DIST), 0.0, 1.0);
			dangerT = (float) (t * t); // ease-in: mild out near the range rim
		}

		// One alpha: night's floor, danger stacking on top.
		float target = (night ? BASE_NIGHT_ALPHA : 0.0f)
				+ (MAX_DANGER_ALPHA - (night ? BASE_NIGHT_ALPHA : 0.0f)) * dangerT;
		// Below 1% the overlay is skipped, which covers daytime with nothing nearby.
		if (target < 0.01f) return;

		int band = (int) (Math.min(screenWidth, screenHeight) * BAND_FRACTION);
		int dark = 0x000000;
		// Black with only the alpha set; the colours are ARGB.
		int peak = (int) (target * 255) << 24;
		// Gradient rails at the top and bottom...
		graphics.m_280024_(0, 0, screenWidth, band, peak, dark);
		// The colours are swapped so the bottom rail is darkest at the screen edge.
		graphics.m_280024_(0, screenHeight - band, screenWidth, screenHeight, dark, peak);
		// ...and side strips thinning to nothing toward mid-screen.
		int strip = 6;
		for (int x = 0; x < band; x += strip) {
			float k = 1.0f - (float) x / band;
			// Quadratic falloff: halfway into the band, a strip gets a quarter of the peak alpha.
			int a = (int) (target * 255 * k * k);
			if (a < 1) continue;
			int c = a << 24;
			// The last strip is narrowed so it doesn't overshoot the band.
			int w = Math.min(strip, band - x);
			graphics.m_280024_(x, 0, x + w, screenHeight, c, c);
			graphics.m_280024_(screenWidth - x - w, 0, screenWidth - x, screenHeight, c, c);
		}
	}

	private static double closestModEntity(Minecraft mc) {
		double closest = Double.MAX_VALUE;
		for (Entity e : mc.f_91073_.m_104735_()) {
			if (!(e instanceof LivingEntity) || e == mc.f_91074_) continue;
			// Only entities whose type is registered in this mod's namespace count.
			if (!"valdenor".equals(
					EntityType.m_20613_(e.m_6095_()).m_135827_())) continue;
			double d = e.m_20270_(mc.f_91074_);
			if (d < closest) closest = d;
		}
		return closest;
	}
}
