package com.valdenor.client.eventmaker;

import com.valdenor.eventmaker.Timeline;
import com.valdenor.eventmaker.TimelineIO;

import java.util.ArrayList;
import java.util.List;

/**
 * The client-side copy of the project open in the editor.
 *
 * Coordinates inside a project are LOCAL - relative to the origin captured
 * for the project and rotated by its facing. {@link #toLocal} converts a
 * world point into that frame.
 */
public final class EventMakerState {

    /**
     * Null until timeline() or set creates it.
     */
    private static Timeline working;
    private static List<String> savedNames = new ArrayList<>();
    private static int playhead;
    /**
     * An empty string means no actor is selected.
     */
    private static String activeActorId = "";

    // origin of the local frame and its facing
    private static double originX, originY, originZ;
    private static float originYaw;
    private static boolean originSet;

    private static boolean playing;

    private EventMakerState() {}

    // --- coordinate frame ---

    /** Record the origin ONCE. A timeline without an anchor takes the given
     *  stance as its anchor; the origin is then read from the anchor. */
    public static void captureOrigin(double x, double y, double z, float yaw) {
        // Later calls ignore their arguments until clearOrigin.
        if (originSet) return;
        Timeline t = timeline();
        if (!t.hasAnchor) {
            // no anchor yet: the given stance becomes the anchor
            setAnchor(t, x, y, z, yaw);
        }
        // The origin is always copied from the anchor. An existing anchor wins over the stance
        // passed in.
        originX = t.anchorX; originY = t.anchorY; originZ = t.anchorZ; originYaw = t.anchorYaw;
        originSet = true;
    }

    /** Store the given stance as the timeline's anchor. */
    public static void setAnchor(Timeline t, double x, double y, double z, float yaw) {
        t.hasAnchor = true;
        t.anchorX = x; t.anchorY = y; t.anchorZ = z; t.anchorYaw = yaw;
    }

    /** Forget the origin; the next {@link #captureOrigin} records it again. */
    public static void clearOrigin() {
        originSet = false;
    }

    public static float originYaw() { return originYaw; }

    public static boolean hasOrigin() { return originSet; }

    /** A world point + facing expressed in the project's local frame. */
    public static double[] toLocal(double x, double y, double z, float yaw) {
        // This undoes the origin's yaw rotation. Example: originYaw 90 and world offset (0, 2)
        // give local (2, 0). The yaw difference is not wrapped into -180..180.
        double dx = x - originX;
        double dz = z - originZ;
        double rad = Math.toRadians(originYaw);
        double cos = Math.cos(rad);
        double sin = Math.sin(rad);
        // rotate the horizontal offset back into the origin's frame
        double lx = dx * cos + dz * sin;
        double lz = -dx * sin + dz * cos;
        return new double[] { lx, y - originY, lz, yaw - originYaw };
    }

    /** A world-space horizontal offset as a local one. */
    public static double[] toLocalDelta(double dx, double dz) {
        double rad = Math.toRadians(originYaw);
        double cos = Math.cos(rad);
        double sin = Math.sin(rad);
        // The same rotation as toLocal but without translation, for drag offsets.
        return new double[] { dx * cos + dz * sin, -dx * sin + dz * cos };
    }

    // --- project ---

    /** Does the working copy contain anything worth saving? */
    public static boolean hasContent() {
        // An anchor or a duration alone does not count as content.
        return working != null
                && (!working.actors.isEmpty() || !working.worldTracks.isEmpty());
    }

    public static Timeline timeline() {
        // Created lazily, so timeline() never returns null and hasProject is true afterwards.
        if (working == null) working = new Timeline("untitled");
        return working;
    }

    public static void set(Timeline t, List<String> saved) {
        working = t == null ? new Timeline("untitled") : t;
        // The origin is cleared so the next captureOrigin reads the new project's anchor.
        clearOrigin();
        playing = false;
        working.sanitise();
        // The list is stored as given, not copied.
        savedNames = saved == null ? new ArrayList<>() : saved;
        playhead = 0;
        // With no actors, the previously active actor id is kept.
        if (!working.actors.isEmpty()) activeActorId = working.actors.get(0).id;
    }

    public static void setSavedNames(List<String> saved) {
        savedNames = saved == null ? new ArrayList<>() : saved;
    }

    public static boolean hasProject() { return working != null; }

    public static List<String> savedNames() { return savedNames; }

    // --- editor state ---

    public static boolean isPlaying() { return playing; }

    public static void setPlaying(boolean value) { playing = value; }

    private static boolean looping = true;

    /** Loop the preview. On by default. */
    public static boolean isLooping() { return looping; }

    public static void setLooping(boolean value) { looping = value; }

    public static int playhead() { return playhead; }

    public static void setPlayhead(int tick) {
        // Clamped to 0..durationTicks. Example: with duration 100, 150 becomes 100 and -5 becomes
        // 0.
        playhead = Math.max(0, Math.min(timeline().durationTicks, tick));
    }

    public static String activeActorId() { return activeActorId; }

    /**
     * Null is stored as an empty string.
     */
    public static void setActiveActor(String id) { activeActorId = id == null ? "" : id; }

    public static Timeline.Actor activeActor() {
        return timeline().actor(activeActorId);
    }

    /** Current project as JSON. */
    public static String json() {
        return TimelineIO.toJson(timeline());
    }
}
