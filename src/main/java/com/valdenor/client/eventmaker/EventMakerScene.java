package com.valdenor.client.eventmaker;

import com.valdenor.network.CameraNetwork;
import com.valdenor.network.EventMakerScrubPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * The client end of the editor preview: maps timeline actor ids to the
 * puppet entities driving them, and answers the questions the 3D viewport
 * needs - which entities are "scene", where a screen point is in the world,
 * and when to ask the server to scrub.
 */
public final class EventMakerScene {

    /**
     * Actor id to entity id for the current preview. update replaces it wholesale, and the values
     * are what isScene matches against.
     */
    private static final Map<String, Integer> ACTOR_TO_ENTITY = new HashMap<>();
    /**
     * MIN_VALUE never equals a real tick, so the first scrub after clear or invalidate can't be
     * dropped by the same-tick check.
     */
    private static int lastScrubTick = Integer.MIN_VALUE;
    private static long lastScrubAt;

    private EventMakerScene() {}

    // --- scene membership ---

    public static void update(Map<String, Integer> scene) {
        // This replaces the scene rather than merging it, so actors missing from the new map drop
        // out.
        ACTOR_TO_ENTITY.clear();
        ACTOR_TO_ENTITY.putAll(scene);
    }

    public static void clear() {
        ACTOR_TO_ENTITY.clear();
        // lastScrubAt is kept, so the 50 ms gap still applies to the first scrub after a clear.
        lastScrubTick = Integer.MIN_VALUE;
    }

    public static boolean hasScene() {
        return !ACTOR_TO_ENTITY.isEmpty();
    }

    public static List<Entity> sceneEntities() {
        List<Entity> out = new ArrayList<>();
        // Outside a world the list is empty, never null.
        if (Minecraft.m_91087_().f_91073_ == null) return out;
        for (Integer id : ACTOR_TO_ENTITY.values()) {
            Entity e = Minecraft.m_91087_().f_91073_.m_6815_(id);
            // Ids with no matching entity on this client are skipped, so the list can be shorter
            // than the map.
            if (e != null) out.add(e);
        }
        return out;
    }

    public static boolean isScene(Entity entity) {
        if (entity == null || ACTOR_TO_ENTITY.isEmpty()) return false;
        return ACTOR_TO_ENTITY.containsValue(entity.m_19879_());
    }

    public static Entity entityFor(String actorId) {
        Integer id = ACTOR_TO_ENTITY.get(actorId);
        return id == null || Minecraft.m_91087_().f_91073_ == null ? null
                : Minecraft.m_91087_().f_91073_.m_6815_(id);
    }

    // --- scrubbing ---

    /** Ask the server to pose the puppets at {@code tick}. Throttled so a
     *  dragged handle does not flood the wire; {@code force} sends now. */
    public static void requestScrub(int tick, String json, boolean force) {
        // Two gates apply unless forced. The same tick is resent at most every 500 ms, even if the
        // json changed. Any tick is sent at most every 50 ms. Example: tick 10 sent at 0 ms, tick
        // 10 at 300 ms dropped, tick 11 at 30 ms dropped, tick 11 at 60 ms sent.
        long now = System.currentTimeMillis();
        if (!force && tick == lastScrubTick && now - lastScrubAt < 500) return;
        if (!force && now - lastScrubAt < 50) return;
        // Timestamps advance only when a packet actually goes out.
        lastScrubTick = tick;
        lastScrubAt = now;
        CameraNetwork.CHANNEL
                .sendToServer(new EventMakerScrubPacket(tick, json));
    }

    /** Fast-path scrub for live drags: same packet, lighter throttle. */
    public static void requestScrubLive(int tick, String json) {
        long now = System.currentTimeMillis();
        // There is no same-tick check, only a 40 ms gap. lastScrubAt is shared with requestScrub,
        // so each path's sends also throttle the other.
        if (now - lastScrubAt < 40) return;
        lastScrubTick = tick;
        lastScrubAt = now;
        CameraNetwork.CHANNEL
                .sendToServer(new EventMakerScrubPacket(tick, json));
    }

    /** Next scrub of the same tick will be sent even if unchanged. */
    public static void invalidate() {
        lastScrubTick = Integer.MIN_VALUE;
    }

    // --- 3D picking ---

    /**
     * The world-space ray through the screen pixel under the cursor,
     * replicating the projection the client applies when it draws the 3D
     * scene. Returns null while not in a world.
     */
    public static Vec3[] ray(double mouseX, double mouseY, int screenW, int screenH) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91063_ == null) return null;
        Camera camera = mc.f_91063_.m_109153_();
        Vec3 eye = camera.m_90583_();

        // The value is read as degrees of vertical field of view. The horizontal extent comes from
        // multiplying by aspect.
        double fov = Math.toRadians(mc.f_91066_.m_231837_().m_231551_());
        double tanHalf = Math.tan(fov / 2.0);
        // A zero screenH gives an infinite aspect, and the ray comes out NaN.
        double aspect = (double) screenW / screenH;
        // Pixels map to -1..1. Y is flipped because screen y grows downward. Example: on 800x600,
        // (0,0) gives (-1, 1) and (400,300) gives (0, 0).
        double ndcX = (2.0 * mouseX / screenW) - 1.0;
        double ndcY = 1.0 - (2.0 * mouseY / screenH);

        Vector3f look = camera.m_253058_();
        Vector3f up = camera.m_253028_();
        Vector3f left = camera.m_252775_();

        // This is a point one unit along look, offset sideways and up. left is subtracted because
        // positive ndcX is to the right. The centre pixel yields look itself.
        double dx = look.x() - left.x() * ndcX * aspect * tanHalf + up.x() * ndcY * tanHalf;
        double dy = look.y() - left.y() * ndcX * aspect * tanHalf + up.y() * ndcY * tanHalf;
        double dz = look.z() - left.z() * ndcX * aspect * tanHalf + up.z() * ndcY * tanHalf;
        // Returns { eye, unit direction }. Callers rely on the direction being unit length.
        return new Vec3[] { eye, new Vec3(dx, dy, dz).m_82541_() };
    }

    /** Intersect the cursor ray with y = {@code y} - used for dragging
     *  things along the ground. */
    public static Vec3 groundHit(double mouseX, double mouseY, int screenW, int screenH, double y) {
        Vec3[] r = ray(mouseX, mouseY, screenW, screenH);
        // A nearly horizontal ray meets the plane absurdly far away or not at all. The 1e-4
        // cut-off also keeps the division below finite.
        if (r == null || Math.abs(r[1].f_82480_) < 1.0e-4) return null;
        // The direction is unit length, so t is the distance in blocks. Example: eye y 70, plane y
        // 64, direction y -0.5 gives t = 12.
        double t = (y - r[0].f_82480_) / r[1].f_82480_;
        // Hits behind the eye or more than 200 blocks out are rejected.
        if (t <= 0.0 || t > 200.0) return null;
        return r[0].m_82549_(r[1].m_82490_(t));
    }

    /**
     * The actor whose puppet is nearest the cursor ray, within 40 screen
     * pixels of a projected fallback. Prefers a true ray/box hit; otherwise
     * the closest projected entity wins. Null when nothing is underneath.
     */
    public static String pick(double mouseX, double mouseY, int screenW, int screenH) {
        Minecraft mc = Minecraft.m_91087_();
        Vec3[] r = ray(mouseX, mouseY, screenW, screenH);
        if (r == null) return null;
        Vec3 eye = r[0];
        // Box tests use a segment 96 blocks long. Farther puppets can only be found by the
        // projection pass.
        Vec3 far = eye.m_82549_(r[1].m_82490_(96.0));

        String best = null;
        double bestDist = Double.MAX_VALUE;
        for (Map.Entry<String, Integer> e : ACTOR_TO_ENTITY.entrySet()) {
            // f_91073_ is not rechecked here. A non-null ray means it was non-null inside ray.
            Entity ent = mc.f_91073_.m_6815_(e.getValue());
            if (ent == null) continue;
            AABB box = ent.m_20191_().m_82400_(0.35);
            Optional<Vec3> hit = box.m_82371_(eye, far);
            if (hit.isEmpty()) continue;
            double d = hit.get().m_82557_(eye);
            if (d < bestDist) {
                bestDist = d;
                best = e.getKey();
            }
        }
        // Any ray/box hit wins outright, even when another puppet projects closer to the cursor.
        if (best != null) return best;

        // Starting at 40 means only puppets strictly within 40 pixels qualify.
        double bestPx = 40.0;
        for (Map.Entry<String, Integer> e : ACTOR_TO_ENTITY.entrySet()) {
            Entity ent = mc.f_91073_.m_6815_(e.getValue());
            // project returns null for a missing entity, so those are skipped here.
            double[] p = project(ent, screenW, screenH);
            if (p == null) continue;
            double d = Math.hypot(p[0] - mouseX, p[1] - mouseY);
            if (d < bestPx) {
                bestPx = d;
                best = e.getKey();
            }
        }
        return best;
    }

    /** Screen position (x, y, depth) of an entity's centre, or null when it
     *  is behind the camera. */
    public static double[] project(Entity ent, int screenW, int screenH) {
        if (ent == null) return null;
        // The point is the position raised by half of m_20206_, which the doc names the centre.
        return projectPoint(ent.m_20182_().m_82520_(0, ent.m_20206_() * 0.5, 0), screenW, screenH);
    }

    /**
     * Project any world point. Returns { screenX, screenY, cameraDepth } or
     * null when the point is behind the camera.
     */
    public static double[] projectPoint(Vec3 target, int screenW, int screenH) {
        Minecraft mc = Minecraft.m_91087_();
        if (target == null || mc.f_91063_ == null) return null;
        Camera camera = mc.f_91063_.m_109153_();
        Vec3 eye = camera.m_90583_();
        Vec3 rel = target.m_82546_(eye);

        Vector3f look = camera.m_253058_();
        Vector3f up = camera.m_253028_();
        Vector3f left = camera.m_252775_();
        // Dot products give the offset in the camera basis. forward is the depth along look.
        double forward = rel.f_82479_ * look.x() + rel.f_82480_ * look.y() + rel.f_82481_ * look.z();
        // Points within 0.05 in front of the eye, or behind it, return null. This avoids dividing
        // by near zero and avoids a mirrored projection.
        if (forward <= 0.05) return null;
        double leftAmt = rel.f_82479_ * left.x() + rel.f_82480_ * left.y() + rel.f_82481_ * left.z();
        double upAmt = rel.f_82479_ * up.x() + rel.f_82480_ * up.y() + rel.f_82481_ * up.z();

        double fov = Math.toRadians(mc.f_91066_.m_231837_().m_231551_());
        double tanHalf = Math.tan(fov / 2.0);
        double aspect = (double) screenW / screenH;
        // This inverts ray, with the sign flipped for the left basis and a perspective divide by
        // depth. Example: 10 ahead, 2 left, tanHalf 0.70, aspect 16/9 gives ndcX about -0.16, so x
        // is about 671 on a 1600-wide screen.
        double ndcX = -leftAmt / forward / (tanHalf * aspect);
        double ndcY = upAmt / forward / tanHalf;
        // No clamping is applied, so off-screen points come back with coordinates outside
        // 0..screenW and 0..screenH.
        return new double[] { (ndcX + 1.0) * 0.5 * screenW, (1.0 - ndcY) * 0.5 * screenH, forward };
    }
}
