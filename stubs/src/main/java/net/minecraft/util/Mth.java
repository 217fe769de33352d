// Stand-in for Minecraft's Mth: the small math helpers (clamp, lerp, wrap, sin/cos, floor).
package net.minecraft.util;

public final class Mth {
    private Mth() {
    }

    /** wrapDegrees: into [-180, 180). */
    public static float m_14177_(float deg) {
        float d = deg % 360.0F;
        if (d >= 180.0F) d -= 360.0F;
        if (d < -180.0F) d += 360.0F;
        return d;
    }

    public static float m_14036_(float v, float min, float max) {
        return v < min ? min : Math.min(v, max);
    }

    public static double m_14008_(double v, double min, double max) {
        return v < min ? min : Math.min(v, max);
    }

    public static int m_14045_(int v, int min, int max) {
        return Math.min(Math.max(v, min), max);
    }

    public static double m_14139_(double t, double a, double b) {
        return a + t * (b - a);
    }

    public static float m_14179_(float t, float a, float b) {
        return a + t * (b - a);
    }

    /** rotLerp: lerp the shorter way round the circle. */
    public static float m_14189_(float t, float a, float b) {
        return a + t * m_14177_(b - a);
    }

    /** floor */
    public static int m_14107_(double v) {
        return (int) Math.floor(v);
    }

    public static float m_14031_(float v) {
        // Exact Math.sin here, unlike Minecraft's Mth.sin, which reads a precomputed table and so
        // is approximate.
        return (float) Math.sin(v);
    }

    public static float m_14089_(float v) {
        return (float) Math.cos(v);
    }
}
