package com.valdenor.client.eventmaker;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Screen-space gizmo for Event Maker actors: three axis arrows projected from the
 * actor ({@link EventMakerScene#project}), or a ring for body yaw.
 */
public final class EventMakerGizmo {

    public static final int AXIS_NONE = -1;
    public static final int AXIS_X = 0;
    public static final int AXIS_Y = 1;
    public static final int AXIS_Z = 2;
    public static final int RING_YAW = 3;
    /** The actor's body. */
    public static final int BODY = 4;

    private static final int COL_X = 0xFFE05050;
    private static final int COL_Y = 0xFF60D060;
    private static final int COL_Z = 0xFF5080E0;
    private static final int COL_RING = 0xFFE0C060;
    private static final int COL_HOT = 0xFFFFFFFF;

    private static final double MIN_ARM_PX = 44D;
    private static final double MAX_ARM_PX = 150D;
    /** Grab tolerance around a handle, in pixels. */
    private static final double GRAB_PX = 11D;
    private static final int RING_RADIUS_PX = 52;

    /** Projected gizmo geometry, all pixels on screen. */
    public static final class Handle {
        public int axis;
        /** Actor origin on screen. */
        public double ox, oy;
        /** Unit direction along the world axis in screen space (toward +). */
        public double dirX, dirY;
        /** Screen pixels per world block along the axis. */
        public double pxPerBlock;
        /** On-screen arm length shown (clamped so the gizmo neither vanishes nor swamps). */
        public double armPx;
    }

    private EventMakerGizmo() {}

    /**
     * Projects the gizmo for {@code ent}; the three axis endpoints are one-block world
     * offsets from the actor's mid-height, rotated by {@code originYaw}. Null when a
     * point can't be projected.
     */
    public static Handle[] handles(Entity ent, float originYaw, int screenW, int screenH) {
        double[] o = EventMakerScene.project(ent, screenW, screenH);
        if (o == null) return null;
        Handle[] hs = new Handle[3];
        for (int axis = 0; axis < 3; axis++) {
            Vec3 tip = axisVector(axis, originYaw);
            double[] p = EventMakerScene.projectPoint(
                    ent.m_20182_().m_82520_(0.0D, ent.m_20206_() * 0.5D, 0.0D).m_82549_(tip), screenW, screenH);
            if (p == null) return null;
            double dx = p[0] - o[0], dy = p[1] - o[1];
            double len = Math.sqrt(dx * dx + dy * dy);
            // An axis pointing straight at the camera gives a near-zero length; a fallback
            // direction and the tiny length avoid dividing by zero.
            if (len < 1.0E-3D) {
                len = 1.0E-3D;
                dx = 1D;
                dy = 0D;
            }
            Handle h = new Handle();
            h.axis = axis;
            h.ox = o[0];
            h.oy = o[1];
            h.dirX = dx / len;
            h.dirY = dy / len;
            h.pxPerBlock = len;
            // Example: a 10 px/block axis is drawn 44 px long, and a 300 px/block axis is drawn
            // 150 px long.
            h.armPx = Math.max(MIN_ARM_PX, Math.min(MAX_ARM_PX, len));
            hs[axis] = h;
        }
        return hs;
    }

    /** The unit world direction of handle {@code axis}, rotated by {@code originYaw} about Y. */
    private static Vec3 axisVector(int axis, float originYaw) {
        double rad = Math.toRadians(originYaw);
        double cos = Math.cos(rad), sin = Math.sin(rad);
        return switch (axis) {
            case AXIS_X -> new Vec3(cos, 0D, sin);
            case AXIS_Y -> new Vec3(0D, 1D, 0D);
            // Any axis value other than 0 or 1 falls through to Z.
            default -> new Vec3(-sin, 0D, cos);
        };
    }

    /** The handle grabbed at cursor ({@code mx}, {@code my}), or {@link #AXIS_NONE}. */
    public static int hit(Handle[] hs, double mx, double my) {
        if (hs == null) return AXIS_NONE;
        int best = AXIS_NONE;
        // A handle must come strictly closer than GRAB_PX; the nearest one wins.
        double bestDist = GRAB_PX;
        for (Handle h : hs) {
            double d = distanceToSegment(mx, my,
                    h.ox + h.dirX * 14D, h.oy + h.dirY * 14D,
                    h.ox + h.dirX * h.armPx, h.oy + h.dirY * h.armPx);
            if (d < bestDist) {
                bestDist = d;
                best = h.axis;
            }
        }
        if (best != AXIS_NONE) return best;
        // Otherwise the ring, within grab tolerance of its radius.
        Handle any = hs[0];
        double r = Math.hypot(mx - any.ox, my - any.oy);
        return Math.abs(r - RING_RADIUS_PX) <= GRAB_PX ? RING_YAW : AXIS_NONE;
    }

    private static double distanceToSegment(double px, double py, double ax, double ay, double bx, double by) {
        double vx = bx - ax, vy = by - ay;
        double wx = px - ax, wy = py - ay;
        double len2 = vx * vx + vy * vy;
        // A degenerate segment reduces to distance from its start; t is clamped to the segment's
        // ends.
        double t = len2 < 1.0E-9D ? 0D : Math.max(0D, Math.min(1D, (wx * vx + wy * vy) / len2));
        double cx = ax + vx * t, cy = ay + vy * t;
        return Math.hypot(px - cx, py - cy);
    }

    /**
     * The drag's world-unit delta for an AXIS handle: the cursor displacement
     * ({@code dx},{@code dy}) projected onto the axis, divided by its local px-per-block
     * scale - so the value moves exactly as far as the cursor does, on any axis angle.
     */
    public static double dragDistance(Handle h, double dx, double dy) {
        // Returns 0 rather than dividing by a vanishing scale.
        if (h == null || h.pxPerBlock < 1.0E-6D) return 0D;
        double along = dx * h.dirX + dy * h.dirY;
        return along / h.pxPerBlock;
    }

    /** The ring's body-yaw for a drag position: the angle from the actor to the cursor. */
    public static double angleAt(Handle[] hs, double mx, double my) {
        if (hs == null) return 0D;
        Handle any = hs[0];
        // Screen y grows downward, so this angle increases clockwise on screen.
        return Math.toDegrees(Math.atan2(my - any.oy, mx - any.ox));
    }

    /**
     * Draws the gizmo: three colored arrows, or the ring when
     * {@code rotateMode}; {@code hot} tints the grabbed handle.
     */
    public static void render(GuiGraphics g, Handle[] hs, int hot, boolean rotateMode) {
        if (hs == null) return;
        if (rotateMode) {
            Handle any = hs[0];
            drawRing(g, any.ox, any.oy, hot == RING_YAW ? COL_HOT : COL_RING);
            return;
        }
        for (Handle h : hs) {
            int col = h.axis == AXIS_X ? COL_X : h.axis == AXIS_Y ? COL_Y : COL_Z;
            drawArrow(g, h, hot == h.axis ? COL_HOT : col);
        }
    }

    /** An arrow: shaft plus a head of cross strokes, drawn as small fill cells. */
    private static void drawArrow(GuiGraphics g, Handle h, int col) {
        double ex = h.ox + h.dirX * h.armPx, ey = h.oy + h.dirY * h.armPx;
        drawLine(g, h.ox, h.oy, ex, ey, col);
        // Arrowhead: cross strokes that narrow going back from the tip.
        double px = -h.dirY, py = h.dirX; // perpendicular
        for (int i = 0; i < 10; i++) {
            double t = i / 10D;
            double w = 6D * (1D - t);
            // Cross strokes step back one pixel each from the tip, up to 10 px, with half-width
            // shrinking from 6 toward 0.6.
            double bx = ex - h.dirX * i, by = ey - h.dirY * i;
            drawLine(g, bx - px * w, by - py * w, bx + px * w, by + py * w, col);
        }
    }

    private static void drawRing(GuiGraphics g, double cx, double cy, int col) {
        int segments = 48;
        for (int i = 0; i < segments; i++) {
            double a0 = (i / (double) segments) * Math.PI * 2D;
            double a1 = ((i + 1) / (double) segments) * Math.PI * 2D;
            drawLine(g, cx + Math.cos(a0) * RING_RADIUS_PX, cy + Math.sin(a0) * RING_RADIUS_PX,
                    cx + Math.cos(a1) * RING_RADIUS_PX, cy + Math.sin(a1) * RING_RADIUS_PX, col);
        }
    }

    private static void drawLine(GuiGraphics g, double x0, double y0, double x1, double y1, int col) {
        double dx = x1 - x0, dy = y1 - y0;
        int steps = (int) Math.ceil(Math.max(Math.abs(dx), Math.abs(dy)));
        if (steps <= 0) return;
        // Caps the work at 400 cells; longer lines are sampled more sparsely and may show gaps.
        if (steps > 400) steps = 400;
        for (int i = 0; i <= steps; i++) {
            double t = i / (double) steps;
            int px = (int) Math.round(x0 + dx * t);
            int py = (int) Math.round(y0 + dy * t);
            g.m_280509_(px - 1, py - 1, px + 2, py + 2, col); // 3px-wide stroke
        }
    }
}
