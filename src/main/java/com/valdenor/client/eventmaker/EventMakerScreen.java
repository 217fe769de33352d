/*
 * Client-side editor for staging a scripted scene: the builder places models, keys their position,
 * turn, tilt and pose over ticks, adds world effects, and sends the timeline to the server. Nearly
 * every action changes the shared timeline held by EventMakerState and then calls rebuild(), which
 * re-runs m_7856_ to throw away and recreate every widget and lane from that state. In EDIT mode
 * that rebuild also sanitises the timeline and asks EventMakerScene to scrub its preview to the
 * playhead. The current Mode picks between the viewport-plus-timeline editor and a full-window
 * list picker, and choose() turns a picked row into an edit before returning to EDIT. The
 * selection is the triple selActor, selTrack and selIndex, so the index has to be looked up again
 * whenever sanitise() may reorder keys.
 */
package com.valdenor.client.eventmaker;

import com.valdenor.ValdeNor;
import com.valdenor.eventmaker.ActorCatalog;
import com.valdenor.eventmaker.Timeline;
import com.valdenor.eventmaker.TimelineIO;
import com.valdenor.network.CameraNetwork;
import com.valdenor.network.EventMakerActionPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleSupplier;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.registries.ForgeRegistries;

import org.joml.Vector3f;
import org.lwjgl.glfw.GLFW;

/**
 * The event maker: the 3D construction scene fills the screen, with one
 * timeline at the bottom. Each track gets its own lane.
 */
public final class EventMakerScreen extends Screen {

    /**
     * Height in pixels of the top bar that holds the name box and the action buttons; the viewport
     * starts below it, and the key inspector row sits this far above the bottom edge.
     */
    private static final int HEADER_H = 20;
    /** The timeline's height is draggable. */
    private static int timelineH = 132;
    /**
     * Set by a press within 4 px of the timeline's top seam; while it is true, drags resize the
     * timeline instead of editing, and the next release clears it and rebuilds once.
     */
    private boolean resizingTimeline;
    /** Right-drag looks around. Only in EDIT mode so it can never strand you
     * in a picker. */
    private boolean cameraMode;
    /**
     * First row of the LOAD picker; choose() compares the picked text against this exact string to
     * start a blank project instead of asking the server for a saved one.
     */
    private static final String NEW_PROJECT = "+ new project";
    /** Suppresses the playhead re-push while the timeline is being resized. */
    private boolean quietInit;
    /**
     * Width of the left column of lane labels. The key strip starts at this x and ends PAD short
     * of the right edge, so every tick/x conversion uses stripW = width - TRACK_PANEL_W - PAD.
     */
    private static final int TRACK_PANEL_W = 112;
    /**
     * Pixel height of one lane row; buildLanes stacks rows by this amount and each wheel notch
     * over the label column scrolls the lane list by one row.
     */
    private static final int LANE_H = 14;
    /**
     * Common margin used for the left edge of text and buttons and the gap at the right edge of
     * the key strip.
     */
    private static final int PAD = 5;

    /**
     * Colours are ARGB ints passed straight to the fill and text calls.
     */
    private static final int COL_CHROME = 0xE6141419;
    private static final int COL_PANEL = 0xF01B1B22;
    private static final int COL_LANE = 0x60000000;
    private static final int COL_ACCENT = 0xFFD64545;
    private static final int COL_TEXT = 0xFFE8E8EE;
    private static final int COL_DIM = 0xFF8A8A99;
    private static final int COL_KEY = 0xFFE0C060;
    private static final int COL_KEY_SEL = 0xFFFFFFFF;
    /**
     * Width of the floating property panel; initGizmo, renderGizmoPanel and overGizmo each derive
     * its left edge as width - GIZMO_W - PAD, so they must change together.
     */
    private static final int GIZMO_W = 150;

    /**
     * Which view is showing; every value except EDIT is a full-window list picker, and switchMode
     * also resets the picker scroll and rebuilds.
     */
    private Mode mode = Mode.EDIT;
    // ---- edit-mode state ----
    private String selActor = "";
    /**
     * Names the key list selIndex points into: "transform", "animation" or "world", or empty. The
     * selected-key accessors return null unless this matches their own track.
     */
    private String selTrack = "";
    /**
     * Position in the key list named by selTrack, or -1 when no key is selected; because it is
     * positional, any add, remove or sanitise can change which key it names.
     */
    private int selIndex = -1;
    /**
     * Set when a press lands on a key diamond; drags then move that key's tick, and the release
     * re-finds it after sanitising.
     */
    private boolean draggingKey;
    /**
     * Pixel offset subtracted from every lane's y when drawing and hit-testing lanes; the wheel
     * handler keeps it at 0 or above.
     */
    private int scroll;

    // picker
    private int pickScroll;
    /**
     * Recreated on every rebuild; the key handler checks its focus so that typing a project name
     * does not fire the edit shortcuts.
     */
    private EditBox nameBox;

    // ---- viewport state ----
    /** The gizmo handles drawn this frame; used for hit-testing and drawing. */
    private EventMakerGizmo.Handle[] gizmo;
    /**
     * Handle index under the cursor while no drag is latched, or -1; it only affects which handle
     * is drawn highlighted.
     */
    private int hotAxis = -1;
    /** Axis of an in-progress drag; -1 when idle. */
    private int dragAxis = -1;
    /** Angle under the cursor at the last step of a rotation drag. */
    private double dragLastAngle;
    /** Rotate mode swaps the translate arrows for a turn ring. False by
     * default: moving is the common case. */
    private boolean rotateMode;
    /** Distance dragged since the last grid snap landed (handle mode). */
    private double dragAccum;
    /** View-space depth of the model's body point, used to convert body
     * drags from pixels to world units. */
    private double bodyDepth;
    /** Bottom edge of the gizmo panel this frame. */
    private int panelBottom;
    /**
     * Set only by the Run button, so that the close that follows skips the packet asking the
     * server to retract its scene.
     */
    private boolean keepSceneOnClose;
    // ---- sidebar state ----
    /** Two-click confirmation for "remove all". */
    private boolean confirmClear;

    // per-frame laid-out lanes, rebuilt in initEdit for hit testing + drawing
    private final List<Lane> lanes = new ArrayList<>();

    /**
     * One laid-out row of the timeline: either a model's header row (name only, no keys) or a key
     * lane for one track. The stored y is unscrolled; drawing and hit-testing subtract scroll.
     */
    private static final class Lane {
        String actorId; // "" = world lane
        String track;   // transform|animation|world, "" for a header row
        String label;
        boolean header;
        int y;
    }

    public EventMakerScreen() {
        super(Component.m_237113_("Event Maker"));
    }

    /**
     * Entry point when a timeline arrives: it chooses between keeping the scene already being
     * edited and adopting the given one, then resets the anchor and opens a fresh screen. For
     * example, a timeline named "untitled" with no actors and no world keys counts as blank; if
     * EventMakerState already holds content, only the saved-project names are refreshed.
     */
    public static void open(String json, List<String> saved) {
        // A null result from parsing is treated like a blank timeline, so the blank check below
        // has to cover it before t is dereferenced.
        Timeline t = TimelineIO.fromJson(json);
        // Re-opening with a blank timeline while a scene exists keeps editing
        // that scene; otherwise the server's copy is taken.
        boolean blank = t == null || (t.actors.isEmpty() && t.worldTracks.isEmpty()
                && "untitled".equals(t.name));
        if (blank && EventMakerState.hasContent()) {
            EventMakerState.setSavedNames(saved);
        } else {
            // Anything that is not blank, or a blank one when nothing is being edited, replaces
            // the client's timeline along with the saved names.
            EventMakerState.set(t, saved);
        }
        // Origin and preview are reset before the screen opens, and anchor() then takes the
        // builder's current position as the new origin.
        EventMakerState.clearOrigin();
        EventMakerScene.clear();
        anchor();
        Minecraft.m_91087_().m_91152_(new EventMakerScreen());
    }

    /** Pins the scene's origin to wherever the builder is standing, so its
     * keys are relative to the builder and the scene is built beside them. */
    private static void anchor() {
        // With no local player this does nothing and the origin stays unset; the player-relative
        // edits below check hasOrigin() and return early in that case.
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null) {
            EventMakerState.captureOrigin(
                    mc.f_91074_.m_20185_(), mc.f_91074_.m_20186_(), mc.f_91074_.m_20189_(),
                    mc.f_91074_.m_146908_());
        }
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    // ---------------------------------------------------------------- layout

    private int timelineTop() {
        // Measured up from the bottom by the clamped stored height, so the bar stays inside the
        // window after a resize without rewriting timelineH.
        return f_96544_ - clampTimelineH(timelineH);
    }

    /**
     * Keeps the timeline between 60 px and the screen height less the header and 40 px of
     * viewport. On a 240 px tall screen the cap is 240 - 20 - 40 = 180, so a stored 200 yields
     * 180; on a screen under 120 px tall the cap falls below 60 and the outer max lets 60 win.
     */
    private int clampTimelineH(int h) {
        return Math.max(60, Math.min(f_96544_ - HEADER_H - 40, h));
    }

    /**
     * Rebuilds all widgets from current state: it empties the lane list and calls m_169413_ before
     * adding anything, then lays out the editor or, in a picker, only a Back button. rebuild()
     * routes here, which is why most edits end with it.
     */
    @Override
    protected void m_7856_() {
        // buildLanes appends, so the old rows must go first or they would pile up on each rebuild.
        lanes.clear();
        m_169413_();
        if (mode == Mode.EDIT) {
            initEdit();
            // Every EDIT rebuild re-asserts the playhead, so the rendered
            // scene always matches it.
            if (!quietInit) pushScrub(true);
        } else {
            // Pickers only get Back; choosing a row or clicking Back are the ways back to EDIT.
            m_142416_(Button.m_253074_(Component.m_237113_("Back"),
                    b -> switchMode(Mode.EDIT)).m_252987_(PAD, 3, 48, 16).m_253136_());
        }
    }

    /**
     * Adds the header buttons right to left from the right edge, stepping bx left by each width
     * plus a gap, then the transport row on the timeline bar, then lanes, the gizmo panel and the
     * key inspector. Labels such as play/pause, loop and the trigger are read from state at build
     * time, which is why their handlers rebuild after toggling.
     */
    private void initEdit() {
        Timeline t = EventMakerState.timeline();

        nameBox = new EditBox(f_96547_, 67, 3, 70, 14, Component.m_237113_("name"));
        nameBox.m_94144_(t.name);
        // The responder writes each change straight into the timeline object held at build time;
        // the next rebuild makes a new box bound to whichever timeline is current then.
        nameBox.m_94151_(v -> t.name = v);
        nameBox.m_94199_(40);
        m_142416_(nameBox);

        // bx starts at the Close button's left edge: the right edge minus PAD minus its 46 px
        // width; each later button steps left by its width plus 4 px.
        int bx = f_96543_ - PAD - 46;
        m_142416_(Button.m_253074_(Component.m_237113_("Close"), b -> m_7379_())
                .m_252987_(bx, 3, 46, 15).m_253136_());
        bx -= 50;
        // Action 0 sends the sanitised timeline with its name; the screen stays open.
        m_142416_(Button.m_253074_(Component.m_237113_("Save"), b -> send(0))
                .m_252987_(bx, 3, 46, 15).m_253136_());
        bx -= 50;
        // Stops local playback, sends action 1 and closes with keepSceneOnClose set, so the close
        // path does not send the retract packet.
        m_142416_(Button.m_253074_(Component.m_237113_("Run"), b -> {
            EventMakerState.setPlaying(false);
            send(1);
            keepSceneOnClose = true;
            m_7379_();
        }).m_252987_(bx, 3, 46, 15).m_253136_());
        bx -= 50;
        m_142416_(Button.m_253074_(Component.m_237113_("Load"), b -> switchMode(Mode.LOAD))
                .m_252987_(bx, 3, 46, 15).m_253136_());
        // Opens the trigger picker.
        bx -= 74;
        // The label shows the trigger type as it was when this rebuild ran; choosing a new type in
        // the picker rebuilds and relabels it.
        m_142416_(Button.m_253074_(Component.m_237113_(triggerLabel()),
                        b -> switchMode(Mode.PICK_TRIGGER))
                .m_252987_(bx, 3, 70, 15).m_253136_());

        // Moves the scene's anchor to where the builder is standing.
        bx -= 62;
        // Unlike open(), this keeps the current timeline and only moves where it is anchored.
        m_142416_(Button.m_253074_(Component.m_237113_("scene here"),
                        b -> bringSceneHere())
                .m_252987_(bx, 3, 58, 15).m_253136_());

        // Every transport button below is placed relative to this top edge, so they follow the bar
        // when it is resized.
        int ty = timelineTop();
        m_142416_(Button.m_253074_(Component.m_237113_("+ Model"),
                        b -> switchMode(Mode.PICK_ACTOR))
                .m_252987_(PAD, ty + 2, 52, 14).m_253136_());
        // Both add buttons only switch mode; the model or effect is created in choose() once a row
        // is picked.
        m_142416_(Button.m_253074_(Component.m_237113_("+ Effect"),
                        b -> switchMode(Mode.PICK_WORLD))
                .m_252987_(PAD + 56, ty + 2, 52, 14).m_253136_());
        // Two clicks, so a stray click can't clear the whole scene.
        if (!t.actors.isEmpty()) m_142416_(
                Button.m_253074_(Component.m_237113_(confirmClear ? "sure?" : "remove all"),
                                b -> {
                            // The first click only arms the confirmation and relabels the button;
                            // the second clears every actor. World keys are left in place.
                            if (!confirmClear) { confirmClear = true; }
                            else {
                                confirmClear = false;
                                EventMakerState.timeline().actors.clear();
                                selActor = "";
                                selIndex = -1;
                                // Invalidating drops the preview's cached state so the removed
                                // models disappear on the next scrub.
                                EventMakerScene.invalidate();
                            }
                            // Runs on both clicks: once to relabel as "sure?", and after clearing
                            // to drop this button, which is only added while actors exist.
                            rebuild();
                        })
                        .m_252987_(PAD + 218, ty + 2, 58, 14).m_253136_());
        // Toggles playback; the label switches between "||" and ">" on the rebuild.
        m_142416_(Button.m_253074_(
                        Component.m_237113_(EventMakerState.isPlaying() ? "||" : ">"),
                        b -> {
                            EventMakerState.setPlaying(!EventMakerState.isPlaying());
                            rebuild();
                        })
                .m_252987_(PAD + 114, ty + 2, 22, 14).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_("|<"),
                        b -> {
                            // Rewinds to tick 0 and forces a scrub, so the preview jumps back even
                            // if nothing else changed.
                            EventMakerState.setPlayhead(0);
                            EventMakerScene.invalidate();
                            pushScrub(true);
                            rebuild();
                        })
                .m_252987_(PAD + 138, ty + 2, 22, 14).m_253136_());
        // Only flips the looping flag in EventMakerState; playback itself is driven elsewhere.
        m_142416_(Button.m_253074_(
                        Component.m_237113_(EventMakerState.isLooping() ? "loop on" : "loop off"),
                        b -> {
                            EventMakerState.setLooping(!EventMakerState.isLooping());
                            rebuild();
                        })
                .m_252987_(PAD + 162, ty + 2, 52, 14).m_253136_());
        // Steps the duration by 5 ticks, or 50 with Shift since step() is 1 or 10; setDuration
        // then floors it at 20.
        m_142416_(Button.m_253074_(Component.m_237113_("-"),
                        b -> setDuration(t.durationTicks - step() * 5))
                .m_252987_(f_96543_ - PAD - 108, ty + 2, 12, 14).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_("+"),
                        b -> setDuration(t.durationTicks + step() * 5))
                .m_252987_(f_96543_ - PAD - 56, ty + 2, 12, 14).m_253136_());
        // Sets the duration to the end of the content plus 20 ticks of room.
        m_142416_(Button.m_253074_(Component.m_237113_("fit"),
                        // Fits the duration to the content.
                        b -> setDuration(t.contentEnd() + 20))
                .m_252987_(f_96543_ - PAD - 40, ty + 2, 24, 14).m_253136_());

        // Lanes must be laid out before drawing and clicks use them; initGizmo also sets
        // panelBottom, which renderGizmoPanel and overGizmo read.
        buildLanes();
        initGizmo();
        initKeyInspector();
    }

    /**
     * Floors the duration at 20 ticks, one ruler second: a "-" click on a 22-tick timeline gives
     * 17, raised to 20.
     */
    private void setDuration(int ticks) {
        EventMakerState.timeline().durationTicks = Math.max(20, ticks);
        rebuild();
    }

    /**
     * Lays rows from 32 px below the timeline top, under the transport buttons and the ruler at
     * +20: per actor a header, a move lane, and a pose lane only when the catalog entry has poses,
     * then one world-fx lane last. With two actors where only the first has poses, rows land at
     * +32, +46, +60, then the second header at +74, its move lane at +88, and world fx at +102.
     */
    private void buildLanes() {
        Timeline t = EventMakerState.timeline();
        int y = timelineTop() + 32;
        for (Timeline.Actor a : t.actors) {
            Lane h = new Lane();
            h.actorId = a.id;
            h.track = "";
            h.label = a.id;
            h.header = true;
            h.y = y;
            lanes.add(h);
            y += LANE_H;

            Lane tr = new Lane();
            tr.actorId = a.id;
            tr.track = "transform";
            tr.label = "  move";
            tr.y = y;
            lanes.add(tr);
            y += LANE_H;

            // The catalog may have no entry for an actor's type; such actors get no pose lane.
            ActorCatalog.Entry entry = ActorCatalog.get(a.entityType);
            if (entry != null && entry.hasPoses()) {
                Lane an = new Lane();
                an.actorId = a.id;
                an.track = "animation";
                an.label = "  pose";
                an.y = y;
                lanes.add(an);
                y += LANE_H;
            }
        }
        // The world lane has an empty actorId; drawKeys and keyAt test for the "world" track
        // before looking up any actor.
        Lane wk = new Lane();
        wk.actorId = "";
        wk.track = "world";
        wk.label = "world fx";
        wk.header = false;
        wk.y = y;
        lanes.add(wk);
    }

    /** The gizmo panel floats over the top-right of the viewport. It carries
     * the controls the handles can't do precisely, plus a rotation-mode
     * toggle. */
    private void initGizmo() {
        // Returns with panelBottom at 0 when no actor is selected. Rows step 16 px from 18 px
        // below the panel top, and each row places its buttons at x1 and x2, 72 px apart.
        panelBottom = 0;
        Timeline.Actor a = EventMakerState.timeline().actor(selActor);
        if (a == null) return;
        int gx = f_96543_ - GIZMO_W - PAD;
        int gy = HEADER_H + 6;
        int row = gy + 18;
        ActorCatalog.Entry cat = ActorCatalog.get(a.entityType);
        // An actor with no catalog entry is treated as turnable; only an entry whose rotatable
        // flag is false disables turning, and that also forces the ring off so a stale rotateMode
        // does not carry over from the previous selection.
        boolean canTurn = cat == null || cat.rotatable;
        if (!canTurn) rotateMode = false;

        // Two 68-px columns inside the 150-px panel: x1 is PAD in from its left edge and x2 starts
        // 77 px in.
        int x1 = gx + PAD, x2 = gx + 77, bw = 68;
        // Only models that can turn get the turn controls.
        if (canTurn) {
            m_142416_(Button.m_253074_(
                            Component.m_237113_(rotateMode ? "ring: TURN" : "arrows: MOVE"),
                            b -> { rotateMode = !rotateMode; rebuild(); })
                    .m_252987_(x1, row, bw, 14).m_253136_());
            m_142416_(Button.m_253074_(Component.m_237113_("face me"),
                            b -> faceActorAtPlayer())
                    .m_252987_(x2, row, bw, 14).m_253136_());
            row += 16;
        }
        // Writes the pose in effect at the playhead as a key there, creating one only if none
        // exists at that tick.
        m_142416_(Button.m_253074_(Component.m_237113_("key here"),
                        b -> keyHere())
                .m_252987_(x1, row, bw, 14).m_253136_());
        // Keys here, then keys again 20 ticks later, 20 ticks being one ruler second.
        m_142416_(Button.m_253074_(Component.m_237113_("next +1s"),
                        b -> keyAhead(20))
                .m_252987_(x2, row, bw, 14).m_253136_());
        row += 16;
        m_142416_(Button.m_253074_(Component.m_237113_("to my feet"),
                        b -> snapActorToPlayer())
                .m_252987_(x1, row, bw, 14).m_253136_());
        ActorCatalog.Entry entry = ActorCatalog.get(a.entityType);
        // The label shows the pose at the playhead, cut to fit the button. Setting selTrack before
        // the picker opens means choose() stamps or reuses an animation key at the playhead.
        if (entry != null && entry.hasPoses()) m_142416_(
                Button.m_253074_(Component.m_237113_(trim("pose: " + poseAtPlayhead(a), bw - 6)),
                                b -> { selTrack = "animation"; switchMode(Mode.PICK_POSE); })
                        .m_252987_(x2, row, bw, 14).m_253136_());
        // Tilt controls; each click keys the pose at the playhead.
        row += 16;
        // Each tilt click steps by 15 degrees and creates a key at the playhead if needed; the T,
        // G, Z and X shortcuts do the same with 45 under Shift.
        m_142416_(Button.m_253074_(Component.m_237113_("tip fwd (T)"),
                        b -> tiltActor(15, 0))
                .m_252987_(x1, row, bw, 14).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_("tip back (G)"),
                        b -> tiltActor(-15, 0))
                .m_252987_(x2, row, bw, 14).m_253136_());
        row += 16;
        m_142416_(Button.m_253074_(Component.m_237113_("lean L (Z)"),
                        b -> tiltActor(0, -15))
                .m_252987_(x1, row, 46, 14).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_("upright"),
                        b -> resetTilt())
                .m_252987_(x1 + 48, row, 44, 14).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_("lean R (X)"),
                        b -> tiltActor(0, 15))
                .m_252987_(x1 + 94, row, 46, 14).m_253136_());
        row += 16;
        // Removes the selected model and unlinks it from world keys, like pressing Delete with no
        // key selected.
        m_142416_(Button.m_253074_(Component.m_237113_("DELETE model (Del)"),
                        b -> removeActor(a))
                .m_252987_(x1, row, bw * 2 + 4, 14).m_253136_());
        row += 16;
        // Two pixels of padding below the last row; renderGizmoPanel sizes its backdrop from this
        // value.
        panelBottom = row + 2;
    }

    /** Controls for the selected world key, in a row along the bottom of the
     * window. */
    private void initKeyInspector() {
        // Builds controls only for a selected world key; transform and animation selections return
        // early. Each button changes the key object captured in its lambda and then rebuilds to
        // refresh the labels. An unrecognised type gets only the del button.
        if (selIndex < 0 || selTrack.equals("transform") || selTrack.equals("animation")) return;
        Timeline.WorldKey k = selectedWorld();
        if (k == null) return;
        // The inspector row sits HEADER_H above the bottom edge, under the last visible lane.
        int iy = f_96544_ - HEADER_H;
        int x = PAD;
        switch (k.type) {
            case "block" -> {
                m_142416_(Button.m_253074_(Component.m_237113_(k.action), b -> {
                            // Cycles openDoor, closeDoor, break, place, then back to openDoor.
                            k.action = nextBlockAction(k.action);
                            rebuild();
                        }).m_252987_(x, iy, 66, 14).m_253136_());
                x += 70;
                // Block coordinates are whole numbers, so each nudge rounds after stepping by 1,
                // or 10 with Shift.
                x = nudge(x, iy, "x", () -> k.bx, v -> k.bx = (int) Math.round(v));
                x = nudge(x, iy, "y", () -> k.by, v -> k.by = (int) Math.round(v));
                x = nudge(x, iy, "z", () -> k.bz, v -> k.bz = (int) Math.round(v));
                // Replaces all three block coordinates at once with the origin-relative block
                // under the builder.
                m_142416_(Button.m_253074_(Component.m_237113_("at my feet"),
                        b -> captureBlockFromPlayer(k)).m_252987_(x, iy, 68, 14).m_253136_());
            }
            case "sound" -> {
                m_142416_(Button.m_253074_(Component.m_237113_(shortSound(k.sound)),
                        b -> switchMode(Mode.PICK_SOUND)).m_252987_(x, iy, 120, 14).m_253136_());
                x += 124;
                m_142416_(Button.m_253074_(Component.m_237113_(
                                k.relative ? "at your ears" : "in the world"), b -> {
                            k.relative = !k.relative;
                            rebuild();
                        }).m_252987_(x, iy, 84, 14).m_253136_());
                x += 88;
                // Volume moves by 1 or 10 per click and is clamped to 0..4, so one Shift "+" from
                // 0.5 lands on 4.
                nudge(x, iy, "vol", () -> k.volume, v -> k.volume = (float) clamp(v, 0, 4));
            }
            case "shake" -> {
                // Power is clamped to 0..20, so a "-" below 0 stays at 0.
                x = nudge(x, iy, "power", () -> k.amount, v -> k.amount = (float) clamp(v, 0, 20));
                nudge(x, iy, "ticks", () -> k.durationTicks, v -> k.durationTicks = (int) Math.round(v));
            }
            case "flash" -> {
                x = nudge(x, iy, "ticks", () -> k.durationTicks, v -> k.durationTicks = (int) Math.round(v));
                // The color is an ARGB int; the overlay only has three choices.
                m_142416_(Button.m_253074_(Component.m_237113_(colorName(k.color)), b -> {
                            // Steps the colour through the three-value cycle in nextColor;
                            // colorName supplies the label.
                            k.color = nextColor(k.color);
                            rebuild();
                        }).m_252987_(x, iy, 76, 14).m_253136_());
            }
            case "hold" -> {
                x = nudge(x, iy, "ticks", () -> k.holdTicks, v -> k.holdTicks = (int) Math.round(v));
                m_142416_(Button.m_253074_(Component.m_237113_(
                                k.qte ? "struggle on" : "struggle off"), b -> {
                            k.qte = !k.qte;
                            rebuild();
                        }).m_252987_(x, iy, 80, 14).m_253136_());
                x += 84;
                m_142416_(Button.m_253074_(Component.m_237113_(
                                "by: " + (k.actorId.isEmpty() ? "nobody" : k.actorId)), b -> {
                            // Cycles through the existing models, so it can
                            // only name one that exists.
                            k.actorId = nextActorId(k.actorId);
                            rebuild();
                        }).m_252987_(x, iy, 100, 14).m_253136_());
            }
            case "particle" -> {
                x = nudge(x, iy, "count", () -> k.count, v -> k.count = (int) Math.round(v));
                // Spread is clamped to 0..8; the count is only rounded.
                nudge(x, iy, "spread", () -> k.spread, v -> k.spread = clamp(v, 0, 8));
            }
            default -> { }
        }
        // The del button is added for every world key type, at the right end of the row.
        m_142416_(Button.m_253074_(Component.m_237113_("del"), b -> deleteSelected())
                .m_252987_(f_96543_ - PAD - 30, iy, 30, 14).m_253136_());
    }

    /** A [-] value [+] pair, returning the x for whatever follows. */
    private int nudge(int x, int y, String label,
                      DoubleSupplier get,
                      DoubleConsumer set) {
        // labelW leaves room for the label text plus 2 px before the "-" button; "+" sits 40 px
        // further right, and the next control starts 56 px past the label. Each click reads the
        // value through get, offsets it by step() and writes it through set, which does any
        // rounding or clamping.
        int labelW = f_96547_.m_92895_(label) + 2;
        m_142416_(Button.m_253074_(Component.m_237113_("-"),
                b -> { set.accept(get.getAsDouble() - step()); rebuild(); })
                .m_252987_(x + labelW, y, 11, 14).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_("+"),
                b -> { set.accept(get.getAsDouble() + step()); rebuild(); })
                .m_252987_(x + labelW + 40, y, 11, 14).m_253136_());
        return x + labelW + 56;
    }

    /**
     * Shift multiplies the step by ten, giving 1 or 10; durations, inspector nudges and wheel
     * scrubbing use it.
     */
    private int step() {
        return m_96638_() ? 10 : 1;
    }

    /**
     * Bounds v to lo..hi; for v below lo the result is lo, above hi it is hi.
     */
    private static double clamp(double v, double lo, double hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    // ------------------------------------------------------- nudging actors

    /** The transform key at the playhead. If there is none, a new one is
     * added there, seeded from the pose in effect. */
    private Timeline.TransformKey keyAtPlayhead(Timeline.Actor a) {
        // An exact tick match is returned unchanged. Otherwise the seed is the last key in list
        // order at or before the playhead, or the first key if none is: with keys at 10 and 40 and
        // the playhead at 5, the tick-10 key seeds. sanitise() runs after the add, so callers must
        // hold the returned object, not an index.
        int tick = EventMakerState.playhead();
        for (Timeline.TransformKey k : a.transform) {
            if (k.tick == tick) return k;
        }
        Timeline.TransformKey seed = null;
        for (Timeline.TransformKey k : a.transform) if (k.tick <= tick) seed = k;
        if (seed == null && !a.transform.isEmpty()) seed = a.transform.get(0);

        Timeline.TransformKey fresh = new Timeline.TransformKey();
        fresh.tick = tick;
        // Inherit the pose in effect, never snap back to the origin.
        if (seed != null) {
            fresh.x = seed.x;
            fresh.y = seed.y;
            fresh.z = seed.z;
            fresh.yaw = seed.yaw;
            fresh.pitch = seed.pitch;
            fresh.roll = seed.roll;
            fresh.ease = seed.ease;
        }
        // The new key is appended and then sanitised, which may move it within the list.
        a.transform.add(fresh);
        EventMakerState.timeline().sanitise();
        return fresh;
    }

    /**
     * Offsets the key at the playhead, creating it if needed, and rounds each coordinate to
     * hundredths through round().
     */
    private void nudgeActor(double dx, double dy, double dz) {
        Timeline.Actor a = EventMakerState.timeline().actor(selActor);
        if (a == null) return;
        Timeline.TransformKey k = keyAtPlayhead(a);
        k.x = round(k.x + dx);
        k.y = round(k.y + dy);
        k.z = round(k.z + dz);
        afterSceneEdit(a, k);
    }

    /**
     * Yaw rounds to tenths of a degree and is not wrapped, so repeated Q presses add up past 360.
     */
    private void turnActor(double degrees) {
        Timeline.Actor a = EventMakerState.timeline().actor(selActor);
        if (a == null) return;
        Timeline.TransformKey k = keyAtPlayhead(a);
        k.yaw = (float) (Math.round((k.yaw + degrees) * 10) / 10.0);
        afterSceneEdit(a, k);
    }

    /** Pitch and roll, in degrees. */
    private void tiltActor(double dPitch, double dRoll) {
        // Pitch and roll round to tenths and clamp to ±180: from 0, four Shift+T presses reach 180
        // and a fifth stays at 180.
        Timeline.Actor a = EventMakerState.timeline().actor(selActor);
        if (a == null) return;
        Timeline.TransformKey k = keyAtPlayhead(a);
        k.pitch = (float) clamp(Math.round((k.pitch + dPitch) * 10) / 10.0, -180, 180);
        k.roll = (float) clamp(Math.round((k.roll + dRoll) * 10) / 10.0, -180, 180);
        afterSceneEdit(a, k);
    }

    /**
     * Zeroes pitch and roll but keeps the key's yaw and position.
     */
    private void resetTilt() {
        Timeline.Actor a = EventMakerState.timeline().actor(selActor);
        if (a == null) return;
        Timeline.TransformKey k = keyAtPlayhead(a);
        k.pitch = 0;
        k.roll = 0;
        afterSceneEdit(a, k);
    }

    /** Moves the model to the player's feet. The keyframe is stored relative
     * to the timeline's origin, so the player's world position is converted. */
    private void snapActorToPlayer() {
        Timeline.Actor a = EventMakerState.timeline().actor(selActor);
        Minecraft mc = Minecraft.m_91087_();
        // Needs a player and an origin, since toLocal converts against that origin; the converted
        // yaw is ignored here, and only x, y and z are kept, rounded to hundredths.
        if (a == null || mc.f_91074_ == null || !EventMakerState.hasOrigin()) return;
        Timeline.TransformKey k = keyAtPlayhead(a);
        double[] local = EventMakerState.toLocal(
                mc.f_91074_.m_20185_(), mc.f_91074_.m_20186_(), mc.f_91074_.m_20189_(),
                mc.f_91074_.m_146908_());
        k.x = round(local[0]);
        k.y = round(local[1]);
        k.z = round(local[2]);
        afterSceneEdit(a, k);
    }

    /** Turns the model to face the player. The stored yaw is relative to the
     * origin, so the world yaw is converted. */
    private void faceActorAtPlayer() {
        // Uses the preview entity's current position rather than the key's stored one, and returns
        // if the model has no entity in the preview.
        Timeline.Actor a = EventMakerState.timeline().actor(selActor);
        Minecraft mc = Minecraft.m_91087_();
        Entity ent = EventMakerScene.entityFor(selActor);
        if (a == null || mc.f_91074_ == null || ent == null) return;
        Timeline.TransformKey k = keyAtPlayhead(a);
        // atan2(dz, dx) is the angle from +X toward +Z; subtracting 90 gives yaw. With the player
        // due +Z of the model, atan2(1, 0) is 90 and the yaw is 0; due +X, atan2(0, 1) is 0 and
        // the yaw is -90.
        double dx = mc.f_91074_.m_20185_() - ent.m_20185_();
        double dz = mc.f_91074_.m_20189_() - ent.m_20189_();
        // Minecraft yaw 0 faces +Z; this is the direction straight at the player.
        float worldYaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
        // Only the direction is converted, so the position passed is zero.
        double[] local = EventMakerState.toLocal(0, 0, 0, worldYaw);
        // The stored yaw is rounded to a whole degree.
        k.yaw = Math.round(local[3]);
        afterSceneEdit(a, k);
    }

    /** "+ new project": clears the server's scene and starts a blank
     * timeline anchored at the builder. */
    private void startNewProject() {
        // Action 2 is the same packet the close path sends to retract the server's scene; the
        // blank "untitled" timeline keeps the saved-name list.
        CameraNetwork.CHANNEL.sendToServer(new EventMakerActionPacket(2, "", ""));
        EventMakerState.set(new Timeline("untitled"), EventMakerState.savedNames());
        EventMakerScene.clear();
        EventMakerState.clearOrigin();
        anchor();
        // Selection and lane scroll are reset because they refer to the discarded timeline.
        selActor = "";
        selTrack = "";
        selIndex = -1;
        scroll = 0;
        switchMode(Mode.EDIT);
    }

    /** Mouse-look is only live in EDIT mode, so it cannot be left on over a
     * picker. */
    public boolean isCameraMode() {
        // The raw flag can still be set after leaving EDIT; combining it with mode means callers
        // see it only while editing.
        return cameraMode && mode == Mode.EDIT;
    }

    /**
     * Needs a local player; setAnchor moves the timeline's anchor, and the origin is then captured
     * again at the same spot so the preview and gizmo follow.
     */
    private void bringSceneHere() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;
        // Re-anchoring only moves the scene's position — keys are offsets.
        EventMakerState.setAnchor(EventMakerState.timeline(),
                mc.f_91074_.m_20185_(), mc.f_91074_.m_20186_(), mc.f_91074_.m_20189_(),
                mc.f_91074_.m_146908_());
        // Rebase the origin onto the new anchor so the gizmo matches the model.
        EventMakerState.clearOrigin();
        anchor();
        EventMakerScene.invalidate();
        rebuild();
    }

    /**
     * Bound to the run key: rewinds, turns looping off and starts playback, forcing a scrub from
     * tick 0.
     */
    private void runFromStart() {
        EventMakerState.setPlayhead(0);
        EventMakerState.setLooping(false);
        EventMakerState.setPlaying(true);
        EventMakerScene.invalidate();
        pushScrub(true);
        rebuild();
    }

    /**
     * Besides removing the actor, this clears actorId on world keys that named it, so those keys
     * fall back to nobody rather than naming a removed model.
     */
    private void removeActor(Timeline.Actor a) {
        EventMakerState.timeline().actors.remove(a);
        for (Timeline.WorldKey w : EventMakerState.timeline().worldTracks) {
            if (a.id.equals(w.actorId)) w.actorId = "";
        }
        selActor = "";
        selIndex = -1;
        EventMakerScene.invalidate();
        rebuild();
    }

    /** Keys the selected model's current pose at the playhead. */
    private void keyHere() {
        // With no model selected this does nothing.
        Timeline.Actor a = EventMakerState.timeline().actor(selActor);
        if (a != null) afterSceneEdit(a, keyAtPlayhead(a));
    }

    /** Keys the current pose, steps forward, pauses and keys again there,
     * extending the timeline if needed. */
    private void keyAhead(int ticks) {
        // Both keyAtPlayhead calls may create keys; the first holds the old pose up to the new
        // tick, and the second, after the move, starts from that held pose.
        Timeline.Actor a = EventMakerState.timeline().actor(selActor);
        if (a == null) return;
        // Key first, then advance, so the previous pose holds until the new key.
        keyAtPlayhead(a);
        Timeline t = EventMakerState.timeline();
        // Past the end, the duration becomes the target plus 20: playhead 90 on a 100-tick
        // timeline gives a target of 110 and a duration of 130.
        int next = EventMakerState.playhead() + ticks;
        if (next > t.durationTicks) t.durationTicks = next + 20;
        // Playback is stopped so the playhead stays at the target for the second key.
        EventMakerState.setPlaying(false);
        EventMakerState.setPlayhead(next);
        afterSceneEdit(a, keyAtPlayhead(a));
    }

    /** Common tail of every scene edit: sanitise, select the key, refresh. */
    private void afterSceneEdit(Timeline.Actor a, Timeline.TransformKey k) {
        // Sanitise runs before indexOf because it may reorder the key list; looking the key object
        // up afterwards keeps the selection on the edited key.
        EventMakerState.timeline().sanitise();
        selTrack = "transform";
        selIndex = a.transform.indexOf(k);
        EventMakerScene.invalidate();
        rebuild();
    }

    /** The pose in effect at the playhead, or "-" if none. */
    private String poseAtPlayhead(Timeline.Actor a) {
        // The result is the pose of the last key, in list order, whose tick is at or before the
        // playhead; if no key qualifies it stays "-".
        String pose = "-";
        for (Timeline.AnimationKey k : a.animation)
            if (k.tick <= EventMakerState.playhead()) pose = k.pose;
        return pose;
    }

    /** Arrows move on the ground plane along the view. */
    private void nudgeFromCamera(double forward, double right) {
        // cameraDelta returns the local x and z offsets; the height is never changed by the arrow
        // keys.
        double[] d = cameraDelta(forward, right);
        nudgeActor(d[0], 0, d[1]);
    }

    /** Camera-relative displacement on the ground plane, converted to the
     * timeline's local frame. */
    private double[] cameraDelta(double forward, double right) {
        // Builds unit forward and right vectors on the ground plane from the camera, scales them
        // by the requested amounts and converts the world offset into the timeline's frame.
        Camera cam =
                Minecraft.m_91087_().f_91063_.m_109153_();
        // The look direction, flattened onto the ground.
        Vector3f look = cam.m_253058_();
        double fx = look.x(), fz = look.z();
        double fl = Math.hypot(fx, fz);
        // A near-zero horizontal length means the camera points nearly straight up or down, where
        // the look vector gives no usable ground direction.
        if (fl < 1e-4) {
            // Looking straight up or down: fall back to the yaw basis.
            double yaw = Math.toRadians(cam.m_90590_());
            // Yaw 0 yields (0, 1), the +Z direction noted in faceActorAtPlayer.
            fx = -Math.sin(yaw);
            fz = Math.cos(yaw);
            fl = 1;
        }
        fx /= fl;
        fz /= fl;

        // The right vector is the opposite of the camera's left vector.
        Vector3f left = cam.m_252775_();
        double rx = -left.x(), rz = -left.z();
        double rl = Math.hypot(rx, rz);
        // Falls back to the perpendicular of forward: forward (0, 1) gives right (-1, 0).
        if (rl < 1e-4) {
            rx = -fz;
            rz = fx;
            rl = 1;
        }
        rx /= rl;
        rz /= rl;

        // Facing +Z with forward 0.25 and right 0, the world offset is (0, 0.25) before
        // toLocalDelta converts it into timeline axes.
        double wx = fx * forward + rx * right;
        double wz = fz * forward + rz * right;
        return EventMakerState.toLocalDelta(wx, wz);
    }

    // ---------------------------------------------------------------- render

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partial) {
        // Pickers draw only the backdrop, the list and the superclass pass. The editor draws
        // chrome and the seam grip, then markers, gizmo handles and panel over the viewport, then
        // the timeline, with the superclass call last.
        if (mode != Mode.EDIT) {
            // Pickers dim the scene and take the whole window.
            g.m_280509_(0, 0, f_96543_, f_96544_, 0xF0101014);
            renderPicker(g, mouseX, mouseY);
            super.m_88315_(g, mouseX, mouseY, partial);
            return;
        }

        g.m_280509_(0, 0, f_96543_, HEADER_H, COL_CHROME);
        g.m_280509_(0, timelineTop(), f_96543_, f_96544_, COL_CHROME);
        // The seam is the resize grip, lit while hovered or dragged.
        boolean gripHot = resizingTimeline
                || Math.abs(mouseY - timelineTop()) <= 4;
        // The grip lights within 4 px of the seam, the same band the press handler treats as a
        // resize grab.
        g.m_280509_(0, timelineTop(), f_96543_, timelineTop() + 1,
                gripHot ? COL_ACCENT : 0xFF2A2A33);
        g.m_280509_(f_96543_ / 2 - 22, timelineTop() - 2, f_96543_ / 2 + 22, timelineTop() + 2,
                gripHot ? COL_ACCENT : 0xFF6A6A78);
        g.m_280056_(f_96547_, "EVENT MAKER", PAD, 6, COL_ACCENT, false);

        // Handles are recomputed before drawing because the model moves as the scene plays or is
        // dragged.
        refreshGizmo();
        renderSceneMarkers(g);
        // The handle being grabbed stays lit for the whole drag. It is drawn
        // under the panel.
        EventMakerGizmo.render(g, gizmo, dragAxis != -1 ? dragAxis : hotAxis, rotateMode);
        renderGizmoPanel(g);

        renderTimeline(g);
        super.m_88315_(g, mouseX, mouseY, partial);
    }

    /**
     * Last message logged by logGizmoStateOnce; a message is logged only when it differs from
     * this, so a steady state is logged once rather than every frame.
     */
    private String lastGizmoLogState = "";

    /** Recomputes the gizmo handles for the selected model each frame. */
    private void refreshGizmo() {
        // With no selection the handles are cleared but hotAxis is left as it was.
        if (selActor.isEmpty()) { gizmo = null; return; }
        Entity ent = EventMakerScene.entityFor(selActor);
        Timeline.Actor actor = EventMakerState.timeline().actor(selActor);
        if (ent == null || actor == null) {
            gizmo = null;
            hotAxis = -1;
            logGizmoStateOnce("NO GIZMO - entity=" + (ent != null) + " actor=" + (actor != null));
            return;
        }
        // The handles can come back null, for example when the model projects behind the camera;
        // every user of gizmo checks for null.
        gizmo = EventMakerGizmo.handles(ent, EventMakerState.originYaw(), f_96543_, f_96544_);
        logGizmoStateOnce(gizmo == null
                ? "NO GIZMO - handles() returned null (entity id " + ent.m_19879_()
                        + " likely behind camera)"
                : "gizmo ok - entity id " + ent.m_19879_() + " at "
                        + ent.m_20185_() + "," + ent.m_20186_() + "," + ent.m_20189_());
        // A model that can't turn must not keep the rotate ring active.
        ActorCatalog.Entry cat = ActorCatalog.get(actor.entityType);
        if (cat != null && !cat.rotatable) rotateMode = false;
    }

    private void logGizmoStateOnce(String state) {
        if (!state.equals(lastGizmoLogState)) {
            lastGizmoLogState = state;
            ValdeNor.LOGGER.info("[EM] {} (actor={})", state, selActor);
        }
    }

    /**
     * Logs what a viewport click picked and whether the preview currently has entities.
     */
    private void logSelection(String source, String hit) {
        ValdeNor.LOGGER.info(
                "[EM] {}: hit={} scene-has-entities={}", source, hit,
                EventMakerScene.hasScene());
    }

    /**
     * Updates hotAxis only in EDIT mode, with no drag latched and the cursor in the viewport;
     * elsewhere the previous value stays.
     */
    @Override
    public void m_94757_(double mouseX, double mouseY) {
        if (mode == Mode.EDIT && dragAxis == -1 && inViewport(mouseY)) {
            hotAxis = EventMakerGizmo.hit(gizmo, mouseX, mouseY);
        }
        super.m_94757_(mouseX, mouseY);
    }

    /**
     * Strictly between the header's bottom and the timeline's top; the seam row itself is not
     * viewport.
     */
    private boolean inViewport(double mouseY) {
        return mouseY > HEADER_H && mouseY < timelineTop();
    }

    /** A small bracket over each model. The selected one is accented and
     * labelled, everything else dim. */
    private void renderSceneMarkers(GuiGraphics g) {
        // Models without a preview entity, or whose projection fails, get no marker.
        for (Timeline.Actor a : EventMakerState.timeline().actors) {
            Entity ent = EventMakerScene.entityFor(a.id);
            if (ent == null) continue;
            double[] p = EventMakerScene.project(ent, f_96543_, f_96544_);
            if (p == null) continue;
            int sx = (int) p[0], sy = (int) p[1];
            // Markers whose projected point falls under the header or into the timeline, with a
            // 4-px margin, are skipped rather than clipped.
            if (sy < HEADER_H + 4 || sy > timelineTop() - 4) continue;
            boolean sel = a.id.equals(selActor);
            int c = sel ? COL_ACCENT : 0x80FFFFFF;
            // r is the half-size: 9 px for the selected model and 6 otherwise; each corner is two
            // strokes 5 px long and one pixel thick.
            int r = sel ? 9 : 6;
            // Four L-shaped corners rather than a box, so the model itself
            // is never hidden behind the marker.
            g.m_280509_(sx - r, sy - r, sx - r + 5, sy - r + 1, c);
            g.m_280509_(sx - r, sy - r, sx - r + 1, sy - r + 5, c);
            g.m_280509_(sx + r - 4, sy - r, sx + r + 1, sy - r + 1, c);
            g.m_280509_(sx + r, sy - r, sx + r + 1, sy - r + 5, c);
            g.m_280509_(sx - r, sy + r, sx - r + 5, sy + r + 1, c);
            g.m_280509_(sx - r, sy + r - 4, sx - r + 1, sy + r + 1, c);
            g.m_280509_(sx + r - 4, sy + r, sx + r + 1, sy + r + 1, c);
            g.m_280509_(sx + r, sy + r - 4, sx + r + 1, sy + r + 1, c);
            if (sel) g.m_280056_(f_96547_, a.id, sx + r + 3, sy - 4, COL_ACCENT, true);
        }
    }

    /** The property board floating over the top-right of the viewport. */
    private void renderGizmoPanel(GuiGraphics g) {
        // With no model selected the board shows help text instead, which depends on whether any
        // model exists yet.
        Timeline.Actor a = EventMakerState.timeline().actor(selActor);
        if (a == null) {
            String help = EventMakerState.timeline().actors.isEmpty()
                    ? "press + Model (bottom left) to add a model"
                    : "click a model to select it, then drag it | hold right mouse to look, WASD to fly";
            g.m_280056_(f_96547_, help, PAD, HEADER_H + 4, 0xE0FFFFFF, true);
            // The run key's name comes from its current binding, so the hint follows a rebind.
            g.m_280056_(f_96547_, "Space play | , . step | Del delete | "
                    + EventMakerRunKey.KEY.m_90863_().getString()
                    + " run from start", PAD, HEADER_H + 14, 0xA0FFFFFF, true);
            return;
        }
        g.m_280056_(f_96547_, "drag = move | arrows, PgUp/PgDn = nudge | Q E = turn | right mouse + WASD = camera",
                PAD, HEADER_H + 4, 0xE0FFFFFF, true);
        g.m_280056_(f_96547_, "T G = tip | Z X = lean | K = key | Space = play | Del = delete",
                PAD, HEADER_H + 14, 0xA0FFFFFF, true);

        int gx = f_96543_ - GIZMO_W - PAD;
        int gy = HEADER_H + 6;
        ActorCatalog.Entry e = ActorCatalog.get(a.entityType);
        boolean canTurn = e == null || e.rotatable;
        // The backdrop height comes from panelBottom as laid out on the last rebuild, but never
        // less than 40 px, so it matches the buttons drawn over it.
        int gh = Math.max(40, panelBottom - gy);
        g.m_280509_(gx, gy, gx + GIZMO_W, gy + gh, COL_PANEL);
        g.m_280509_(gx, gy, gx + GIZMO_W, gy + 1, COL_ACCENT);
        g.m_280056_(f_96547_, a.id, gx + PAD + 1, gy + 6, COL_TEXT, false);
        String tick = "@ " + EventMakerState.playhead() + "t";
        g.m_280056_(f_96547_, tick, gx + GIZMO_W - PAD - 33, gy + 6, COL_DIM, false);
        // Non-turning models get a fixed hint regardless of rotateMode, which refreshGizmo keeps
        // off for them.
        String hint = !canTurn ? "billboard - always faces you, cannot turn"
                : rotateMode ? "drag the ring to turn it" : "drag it, or drag an arrow";
        g.m_280056_(f_96547_, hint, gx + PAD + 1, gy + gh + 2, 0xA0FFFFFF, true);
    }

    // ------------------------------------------------- edit: rendering + input

    private void renderTimeline(GuiGraphics g) {
        // The strip spans from the label column to PAD short of the right edge; the ruler sits 20
        // px below the bar's top.
        Timeline t = EventMakerState.timeline();
        int ty = timelineTop();
        int stripX = TRACK_PANEL_W;
        int stripW = f_96543_ - stripX - PAD;
        int rulerY = ty + 20;

        // playhead readout
        g.m_280056_(f_96547_, EventMakerState.playhead() + "t / " + t.durationTicks + "t",
                f_96543_ - PAD - 96, ty + PAD, COL_TEXT, false);

        // ruler: a mark every second, labelled every five
        for (int tick = 0; tick <= t.durationTicks; tick += 20) {
            // Ruler marks go every 20 ticks up to the duration.
            int x = stripX + tickToX(tick, stripW);
            // Tick 100 is second 5 and (100 / 20) % 5 is 0, so it gets a tall mark and a "5s"
            // label; tick 40 gets only a short mark.
            boolean major = (tick / 20) % 5 == 0;
            g.m_280509_(x, rulerY, x + 1, rulerY + (major ? 8 : 4),
                    major ? COL_DIM : 0xFF44444F);
            if (major) g.m_280056_(f_96547_, (tick / 20) + "s", x + 2, rulerY, COL_DIM, false);
        }

        // lanes
        int i = 0;
        for (Lane lane : lanes) {
            int ly = lane.y - scroll;
            // Lanes that would overlap the ruler or run into the bottom inspector row are skipped
            // whole instead of being clipped.
            if (ly < rulerY + 10 || ly + LANE_H > f_96544_ - (HEADER_H + 2)) { i++; continue; }
            if (!lane.header) {
                g.m_280509_(stripX, ly, stripX + stripW, ly + LANE_H - 1, COL_LANE);
            }
            // lane label
            boolean active = !lane.actorId.isEmpty() && lane.actorId.equals(selActor);
            // A header row shows in the accent colour when its actor is selected; key lanes use
            // the dim colour.
            g.m_280056_(f_96547_, trim(lane.label, TRACK_PANEL_W - 6), PAD, ly + 3,
                    lane.header ? (active ? COL_ACCENT : COL_TEXT) : COL_DIM, false);
            // keys
            if (!lane.header) drawKeys(g, lane, stripX, stripW, ly);
            i++;
        }

        // playhead line
        int px = stripX + tickToX(EventMakerState.playhead(), stripW);
        // The playhead line runs from the ruler down to just above the inspector row.
        g.m_280509_(px, rulerY, px + 1, f_96544_ - (HEADER_H + 2), COL_ACCENT);
    }

    /**
     * The world lane draws every world key; an actor lane reads ticks from its transform or
     * animation list according to the lane's track. A key is highlighted only when actor, track
     * and index all match the selection, so the same index on another lane stays plain.
     */
    private void drawKeys(GuiGraphics g, Lane lane, int stripX, int stripW, int ly) {
        Timeline t = EventMakerState.timeline();
        // Vertical centre of the lane, one pixel up, so the 7-px diamond fits in the 13 px the
        // lane fill covers.
        int cy = ly + LANE_H / 2 - 1;
        if (lane.track.equals("world")) {
            for (int k = 0; k < t.worldTracks.size(); k++) {
                Timeline.WorldKey w = t.worldTracks.get(k);
                boolean sel = selTrack.equals("world") && selIndex == k;
                drawDiamond(g, stripX + tickToX(w.tick, stripW), cy, sel);
            }
            return;
        }
        Timeline.Actor a = t.actor(lane.actorId);
        if (a == null) return;
        List<?> list = lane.track.equals("transform") ? a.transform : a.animation;
        for (int k = 0; k < list.size(); k++) {
            int tick = lane.track.equals("transform")
                    ? a.transform.get(k).tick : a.animation.get(k).tick;
            boolean sel = lane.actorId.equals(selActor)
                    && selTrack.equals(lane.track) && selIndex == k;
            drawDiamond(g, stripX + tickToX(tick, stripW), cy, sel);
        }
    }

    /**
     * For d from 0 to 3 two rows of width 2(3-d)+1 are filled at y-d and y+d: 7 px at the centre
     * down to 1 px at the tips, so the diamond is 7 px tall and wide.
     */
    private void drawDiamond(GuiGraphics g, int x, int y, boolean selected) {
        int c = selected ? COL_KEY_SEL : COL_KEY;
        // 7px diamond, drawn as rows mirrored above and below the centre
        for (int d = 0; d <= 3; d++) {
            g.m_280509_(x - (3 - d), y - d, x + (3 - d) + 1, y - d + 1, c);
            g.m_280509_(x - (3 - d), y + d, x + (3 - d) + 1, y + d + 1, c);
        }
    }

    // -------------------------------------------------------------- picker ui

    /** A flat, scrollable list of whatever the mode is picking from. */
    private void renderPicker(GuiGraphics g, int mouseX, int mouseY) {
        // The title sits to the right of the 48-px Back button added by m_7856_.
        g.m_280056_(f_96547_, pickerTitle(), PAD * 3 + 46, PAD + 2, COL_ACCENT, false);

        List<String> items = pickerItems();
        int top = HEADER_H + 2;
        int rowH = 13;
        // Rows are 13 px from HEADER_H + 2, matching the click handler; on a 260 px tall screen
        // (260 - 22 - 5) / 13 gives 17 rows.
        int visible = (f_96544_ - top - PAD) / rowH;
        for (int n = 0; n < visible && n + pickScroll < items.size(); n++) {
            String item = items.get(n + pickScroll);
            int y = top + n * rowH;
            boolean hover = mouseX >= PAD && mouseX <= f_96543_ - PAD && mouseY >= y && mouseY < y + rowH;
            if (hover) g.m_280509_(PAD, y, f_96543_ - PAD, y + rowH - 1, 0xFF2E2E3A);
            // Actors show their friendly name and the id.
            String text = mode == Mode.PICK_ACTOR
                    ? ActorCatalog.displayName(item) + "   " + item : item;
            // Hovered rows use the key colour so they stand out on the highlight bar.
            g.m_280056_(f_96547_, text, PAD + 4, y + 3, hover ? COL_KEY : COL_TEXT, false);
        }
        // An empty list, for example a model with no poses, shows a notice instead of blank space.
        if (items.isEmpty()) {
            g.m_280056_(f_96547_, "nothing to pick here yet", PAD + 4, top + 4, COL_DIM, false);
        }
    }

    /**
     * Handles a press in priority order, each branch returning once it claims the click: picker
     * rows, right-button look, the timeline seam, widgets, gizmo handles, model picking, the
     * ruler, lane keys, then lane labels. The seam is tested before widgets, and widgets before
     * the viewport, so panel buttons floating over the scene still receive their clicks.
     */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (mode != Mode.EDIT) {
            List<String> items = pickerItems();
            // Same rows as renderPicker: a click at y 50 with pickScroll 3 gives (50 - 22) / 13 =
            // 2, plus 3, so row 5 is chosen.
            int idx = (int) ((mouseY - (HEADER_H + 2)) / 13.0) + pickScroll;
            if (mouseY >= HEADER_H + 2 && idx >= 0 && idx < items.size()) {
                choose(items.get(idx));
                return true;
            }
            return super.m_6375_(mouseX, mouseY, button);
        }

        // Right-drag in the viewport looks around.
        if (button == 1 && inViewport(mouseY)) {
            // Only the right button in the viewport starts looking; the flag is cleared by a
            // right-button release.
            cameraMode = true;
            return true;
        }

        // Dragging the seam resizes the timeline.
        if (Math.abs(mouseY - timelineTop()) <= 4) {
            // Resizing wins over any widget or lane under the seam's 4-px band.
            resizingTimeline = true;
            return true;
        }

        // If any child reports m_5953_ true for the point, the press goes to the superclass
        // handler and none of the editor's own hit tests run.
        for (GuiEventListener child : m_6702_()) {
            if (child.m_5953_(mouseX, mouseY)) {
                return super.m_6375_(mouseX, mouseY, button);
            }
        }

        if (inViewport(mouseY) && gizmo != null) {
            // Grabbing a handle pauses playback so the key being edited stays under the playhead,
            // and resets dragAccum and the starting angle so the arrow and ring begin fresh.
            int grabbed = EventMakerGizmo.hit(gizmo, mouseX, mouseY);
            ValdeNor.LOGGER.info(
                    "[EM] gizmo hit-test at ({},{}) -> axis {} (handles present, actor={})",
                    (int) mouseX, (int) mouseY, grabbed, selActor);
            if (grabbed != -1) {
                EventMakerState.setPlaying(false);
                dragAxis = grabbed;
                dragAccum = 0;
                dragLastAngle = EventMakerGizmo.angleAt(gizmo, mouseX, mouseY);
                return true;
            }
        }

        // Clicking a model's body selects it and starts a body drag.
        if (inViewport(mouseY)) {
            // Any viewport click that reaches here picks; a miss clears the selection.
            String hit = EventMakerScene.pick(mouseX, mouseY, f_96543_, f_96544_);
            logSelection("viewport click", hit);
            if (hit != null) {
                selActor = hit;
                selTrack = "transform";
                selIndex = -1;
                EventMakerState.setActiveActor(hit);
                Entity ent = EventMakerScene.entityFor(hit);
                double[] at = EventMakerScene.project(ent, f_96543_, f_96544_);
                if (at != null) {
                    EventMakerState.setPlaying(false);
                    // Axis 4 marks a body drag, and the projected depth is kept so dragHandle can
                    // turn pixels into world units. If the model does not project onto the screen
                    // it is only selected.
                    dragAxis = 4;
                    bodyDepth = at[2];
                }
            } else {
                selActor = "";
                selIndex = -1;
            }
            rebuild();
            return true;
        }

        int stripX = TRACK_PANEL_W;
        int stripW = f_96543_ - stripX - PAD;
        int rulerY = timelineTop() + 20;
        // ruler scrubs
        if (mouseY >= rulerY && mouseY <= rulerY + 10 && mouseX >= stripX) {
            // The ruler band is the 10 px under rulerY; clicking it seeks without changing any
            // key.
            setPlayhead(xToTick(mouseX - stripX, stripW));
            return true;
        }
        // lanes: key hit-test, then add-key-on-empty
        if (mouseX >= stripX && mouseY > rulerY + 10 && mouseY < f_96544_ - (HEADER_H + 2)) {
            // Only the lane under the cursor is acted on: its first key within 4 px is selected
            // and the playhead jumps to it; otherwise a key is added at the clicked tick. Header
            // rows are skipped.
            for (Lane lane : lanes) {
                int ly = lane.y - scroll;
                if (lane.header || mouseY < ly || mouseY >= ly + LANE_H) continue;
                int hit = keyAt(lane, mouseX - stripX, stripW);
                if (hit >= 0) {
                    selActor = lane.actorId;
                    selTrack = lane.track;
                    selIndex = hit;
                    if (!lane.actorId.isEmpty()) EventMakerState.setActiveActor(lane.actorId);
                    draggingKey = true;
                    setPlayhead(tickOfSelected());
                    return true;
                }
                // Empty spot on a lane: add a key there.
                addKeyOnLane(lane, xToTick(mouseX - stripX, stripW));
                return true;
            }
        }
        // lane label click selects the actor
        if (mouseX < TRACK_PANEL_W && mouseY > timelineTop()) {
            // Clicks in the label column select the row's actor without selecting a key; the world
            // lane has no actor and is ignored.
            for (Lane lane : lanes) {
                int ly = lane.y - scroll;
                if (mouseY >= ly && mouseY < ly + LANE_H && !lane.actorId.isEmpty()) {
                    selActor = lane.actorId;
                    selIndex = -1;
                    EventMakerState.setActiveActor(lane.actorId);
                    rebuild();
                    return true;
                }
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    /**
     * True when the cursor is right of the panel's left edge and between its top and 14 px past
     * panelBottom, or down to HEADER_H + 46 when the panel is shorter than that.
     */
    private boolean overGizmo(double mx, double my) {
        if (EventMakerState.timeline().actor(selActor) == null) return false;
        int gx = f_96543_ - GIZMO_W - PAD;
        return mx >= gx && my <= Math.max(HEADER_H + 46, panelBottom + 14)
                && my >= HEADER_H + 6;
    }

    /**
     * Drag events go to whichever state a press latched, checked in a fixed order: camera look,
     * timeline resize, handle drag, then key drag; the first one set takes the event.
     */
    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button,
                                double dx, double dy) {
        if (cameraMode) {
            LocalPlayer player = Minecraft.m_91087_().f_91074_;
            if (player != null) {
                // Mouse look, scaled by the vanilla sensitivity option.
                double sens = 4.0 * Minecraft.m_91087_().f_91066_.m_231964_().m_231551_() + 1.0;
                player.m_19884_(dx * sens * 2.0, dy * sens * 2.0);
            }
            return true;
        }
        if (resizingTimeline) {
            // The bar's top edge is height - timelineH, so the height is how
            // far the cursor sits above the bottom.
            int h = clampTimelineH((int) Math.round(f_96544_ - mouseY));
            // Rebuilding only when the clamped height actually changes avoids recreating widgets
            // on every pixel of a drag pinned at a limit.
            if (h != timelineH) {
                timelineH = h;
                // Rebuild so the widgets follow the bar, without re-pushing
                // the playhead on every step.
                quietInit = true;
                rebuild();
                quietInit = false;
            }
            return true;
        }
        if (dragAxis != -1) {
            dragHandle(mouseX, mouseY, dx, dy);
            return true;
        }
        // Only the tick changes while dragging; sanitising and re-indexing wait for the release,
        // so selIndex keeps naming the same key during the drag.
        if (draggingKey && selIndex >= 0) {
            int stripX = TRACK_PANEL_W;
            int stripW = f_96543_ - stripX - PAD;
            setSelectedTick(xToTick(mouseX - stripX, stripW));
            EventMakerScene.invalidate();
            return true;
        }
        return super.m_7979_(mouseX, mouseY, button, dx, dy);
    }

    /**
     * A release ends whichever drag state is set: camera look ends only on the right button, a
     * resize rebuilds once at its final height, a handle drag settles and sanitises, and a key
     * drag re-finds the moved key.
     */
    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (cameraMode && button == 1) {
            cameraMode = false;
            return true;
        }
        if (resizingTimeline) {
            resizingTimeline = false;
            rebuild(); // widgets need to follow the bar to its new height
            return true;
        }
        if (dragAxis != -1) {
            if (dragAxis == 4) {
                // Body drag: round to hundredths, or to half blocks with
                // Shift held.
                Timeline.TransformKey k = selectedTransform();
                if (k != null) {
                    // With Shift the value snaps to the nearest half: 2.37 doubles to 4.74, rounds
                    // to 5 and halves to 2.5; without Shift 2.3749 becomes 2.37.
                    k.x = m_96638_() ? Math.round(k.x * 2) / 2.0 : round(k.x);
                    k.z = m_96638_() ? Math.round(k.z * 2) / 2.0 : round(k.z);
                }
            }
            // The handle is released before sanitising so later moves hover instead of dragging.
            dragAxis = -1;
            EventMakerState.timeline().sanitise();
            EventMakerScene.invalidate(); // settle to the authored pose
            rebuild();
            return true;
        }
        if (draggingKey) {
            draggingKey = false;
            // Sanitise can reorder keys, so selIndex is looked up again for the same key.
            Object held = selTrack.equals("world") ? selectedWorld()
                    : selTrack.equals("animation") ? selectedAnimation() : selectedTransform();
            // The held key was captured before sanitising, so indexOf afterwards returns its new
            // position.
            Timeline t = EventMakerState.timeline();
            t.sanitise();
            Timeline.Actor a = t.actor(selActor);
            if (held instanceof Timeline.WorldKey) selIndex = t.worldTracks.indexOf(held);
            else if (a != null && held instanceof Timeline.AnimationKey) selIndex = a.animation.indexOf(held);
            else if (a != null && held != null) selIndex = a.transform.indexOf(held);
            rebuild();
        }
        return super.m_6348_(mouseX, mouseY, button);
    }

    /** The wheel scrolls a picker or the lane list; elsewhere it scrubs the
     * playhead. */
    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // One notch up, delta 1, scrolls the list back a row; pickScroll does not go below 0.
        if (mode != Mode.EDIT) {
            pickScroll = Math.max(0, pickScroll - (int) delta);
            return true;
        }
        // Over the label column the wheel scrolls the lanes by one row per notch.
        if (mouseY > timelineTop() && mouseX < TRACK_PANEL_W) {
            scroll = Math.max(0, scroll - (int) delta * LANE_H);
            return true;
        }
        // Elsewhere a notch moves the playhead one tick, or ten with Shift; wheel up moves it
        // backwards.
        setPlayhead(EventMakerState.playhead() + (int) (-delta * step()));
        return true;
    }

    /**
     * Keys reach the editor only in EDIT mode with the name box unfocused according to m_93696_;
     * otherwise the superclass handles them.
     */
    @Override
    public boolean m_7933_(int key, int scan, int mods) {
        if (mode != Mode.EDIT || (nameBox != null && nameBox.m_93696_())) {
            return super.m_7933_(key, scan, mods);
        }
        // While looking around, edit keys are ignored.
        if (cameraMode) return true;

        // The run binding is checked first so a rebind can't be swallowed by
        // the edit keys.
        if (EventMakerRunKey.KEY.m_90832_(key, scan)) {
            // Starts playback from tick 0 without looping, regardless of selection.
            runFromStart();
            return true;
        }

        if (editKey(key)) return true;
        return super.m_7933_(key, scan, mods);
    }

    /**
     * Works in two stages: first the keys that act with or without a selected model (transport and
     * delete), then model edits, which return false when no model is selected so the key falls
     * through. Arrow and Page steps are 0.25 blocks, or 1 with Shift.
     */
    private boolean editKey(int key) {
        boolean shift = m_96638_();
        double step = shift ? 1.0 : 0.25;
        Timeline.Actor a = EventMakerState.timeline().actor(selActor);

        switch (key) {
            case GLFW.GLFW_KEY_SPACE -> {
                // Space toggles playback and rebuilds so the play button's label follows.
                EventMakerState.setPlaying(!EventMakerState.isPlaying());
                rebuild();
                return true;
            }
            // Comma and the left bracket both step back; each pauses first so the step lands where
            // it was pressed.
            case GLFW.GLFW_KEY_COMMA -> {
                EventMakerState.setPlaying(false);
                setPlayhead(EventMakerState.playhead() - (shift ? 10 : 1));
                rebuild();
                return true;
            }
            case GLFW.GLFW_KEY_PERIOD -> {
                EventMakerState.setPlaying(false);
                setPlayhead(EventMakerState.playhead() + (shift ? 10 : 1));
                rebuild();
                return true;
            }
            case GLFW.GLFW_KEY_LEFT_BRACKET -> {
                EventMakerState.setPlaying(false);
                setPlayhead(EventMakerState.playhead() - (shift ? 10 : 1));
                rebuild();
                return true;
            }
            case GLFW.GLFW_KEY_RIGHT_BRACKET -> {
                EventMakerState.setPlaying(false);
                setPlayhead(EventMakerState.playhead() + (shift ? 10 : 1));
                rebuild();
                return true;
            }
            // Home rewinds to tick 0 and pauses, unlike the run key, which also starts playback.
            case GLFW.GLFW_KEY_HOME -> {
                EventMakerState.setPlaying(false);
                setPlayhead(0);
                rebuild();
                return true;
            }
            case GLFW.GLFW_KEY_DELETE, GLFW.GLFW_KEY_BACKSPACE -> {
                // A selected key is removed, otherwise the selected model.
                if (selIndex >= 0) {
                    // A selected key takes priority, so Delete removes a model only once its key
                    // selection has been cleared.
                    deleteSelected();
                    return true;
                }
                if (a != null) {
                    removeActor(a);
                    return true;
                }
                return false;
            }
        }

        // Every key below edits the selected model, so without one they fall through to the
        // superclass.
        if (a == null) return false;
        ActorCatalog.Entry cat = ActorCatalog.get(a.entityType);
        boolean canTurn = cat == null || cat.rotatable;
        switch (key) {
            // Left and right move sideways relative to the view and up and down move along it;
            // PgUp/PgDn change height directly.
            case GLFW.GLFW_KEY_LEFT -> nudgeFromCamera(0, -step);
            case GLFW.GLFW_KEY_RIGHT -> nudgeFromCamera(0, step);
            case GLFW.GLFW_KEY_UP -> nudgeFromCamera(step, 0);
            case GLFW.GLFW_KEY_DOWN -> nudgeFromCamera(-step, 0);
            case GLFW.GLFW_KEY_PAGE_UP -> nudgeActor(0, step, 0);
            case GLFW.GLFW_KEY_PAGE_DOWN -> nudgeActor(0, -step, 0);
            case GLFW.GLFW_KEY_K -> keyHere();
            // Models that can't turn don't record a turn key.
            case GLFW.GLFW_KEY_Q -> { if (!canTurn) return false; turnActor(shift ? 45 : 15); }
            // E mirrors Q with the opposite sign; both return false for a non-turning model, so no
            // key is recorded and the press falls through.
            case GLFW.GLFW_KEY_E -> { if (!canTurn) return false; turnActor(shift ? -45 : -15); }
            // Tilt: T forward, G back, Z/X sideways.
            case GLFW.GLFW_KEY_T -> tiltActor(shift ? 45 : 15, 0);
            // G, Z and X mirror T with the opposite pitch sign or on the roll axis, each 15
            // degrees or 45 with Shift.
            case GLFW.GLFW_KEY_G -> tiltActor(shift ? -45 : -15, 0);
            case GLFW.GLFW_KEY_Z -> tiltActor(0, shift ? -45 : -15);
            case GLFW.GLFW_KEY_X -> tiltActor(0, shift ? 45 : 15);
            default -> { return false; }
        }
        // Editing a pose stops playback.
        EventMakerState.setPlaying(false);
        // Reached only after one of the model edits ran; the playback stop above means the edited
        // key stays under the playhead.
        return true;
    }

    /** Moves the playhead and scrubs the scene to it. */
    private void setPlayhead(int tick) {
        // The scrub is unforced, and pushScrub reads the playhead back from EventMakerState rather
        // than using tick.
        EventMakerState.setPlayhead(tick);
        pushScrub(false);
    }

    /** Sanitises the timeline and asks the scene to scrub to the playhead.
     *
     * @param force passed through to the scene's scrub request */
    private void pushScrub(boolean force) {
        // The whole timeline is serialised to JSON on every request, so the preview scrubs against
        // the latest edits.
        Timeline t = EventMakerState.timeline();
        t.sanitise();
        EventMakerScene.requestScrub(EventMakerState.playhead(), TimelineIO.toJson(t), force);
    }

    /**
     * Runs for Close, Load and any other close path: stops playback, asks the server to retract
     * its scene with action 2 unless Run set keepSceneOnClose, then drops the origin and preview
     * before the superclass call.
     */
    @Override
    public void m_7379_() {
        EventMakerState.setPlaying(false);
        if (!keepSceneOnClose) {
            // Tell the server to retract the constructed scene.
            CameraNetwork.CHANNEL.sendToServer(new EventMakerActionPacket(2, "", ""));
        }
        EventMakerState.clearOrigin();
        EventMakerScene.clear();
        super.m_7379_();
    }

    // ------------------------------------------------------- coordinate maps

    private int tickToX(int tick, int stripW) {
        // Maps 0..duration onto 0..stripW - 2: with stripW 402 and a duration of 200, tick 50
        // lands at 100 px. The max(1, …) keeps a zero duration from dividing by zero.
        Timeline t = EventMakerState.timeline();
        return (int) ((tick / (float) Math.max(1, t.durationTicks)) * (stripW - 2));
    }

    /**
     * Inverse of tickToX, rounded to the nearest tick and clamped to 0..duration, so a drag left
     * of the strip or past its end lands on the first or last tick.
     */
    private int xToTick(double localX, int stripW) {
        Timeline t = EventMakerState.timeline();
        int tick = (int) Math.round((localX / (stripW - 2)) * t.durationTicks);
        return Math.max(0, Math.min(t.durationTicks, tick));
    }

    /**
     * Returns the first key on the lane within 4 px of the click; when keys crowd together the
     * earliest in list order wins.
     */
    private int keyAt(Lane lane, double localX, int stripW) {
        Timeline t = EventMakerState.timeline();
        if (lane.track.equals("world")) {
            for (int k = 0; k < t.worldTracks.size(); k++) {
                if (Math.abs(tickToX(t.worldTracks.get(k).tick, stripW) - localX) <= 4) return k;
            }
            return -1;
        }
        Timeline.Actor a = t.actor(lane.actorId);
        if (a == null) return -1;
        int size = lane.track.equals("transform") ? a.transform.size() : a.animation.size();
        for (int k = 0; k < size; k++) {
            int tick = lane.track.equals("transform")
                    ? a.transform.get(k).tick : a.animation.get(k).tick;
            if (Math.abs(tickToX(tick, stripW) - localX) <= 4) return k;
        }
        return -1;
    }

    /**
     * Moves the playhead to the clicked tick first, since both the effect picker and keyAtPlayhead
     * stamp at the playhead. Transform lanes reuse or seed a key there; pose lanes get a new key
     * with the catalog's first pose, or an empty pose when none exist.
     */
    private void addKeyOnLane(Lane lane, int tick) {
        Timeline t = EventMakerState.timeline();
        EventMakerState.setPlayhead(tick);
        if (lane.track.equals("world")) {
            switchMode(Mode.PICK_WORLD);
            return;
        }
        Timeline.Actor a = t.actor(lane.actorId);
        if (a == null) return;
        selActor = lane.actorId;
        selTrack = lane.track;
        EventMakerState.setActiveActor(lane.actorId);
        if (lane.track.equals("transform")) {
            Timeline.TransformKey k = keyAtPlayhead(a);
            selIndex = a.transform.indexOf(k);
        } else {
            Timeline.AnimationKey k = new Timeline.AnimationKey();
            k.tick = tick;
            ActorCatalog.Entry e = ActorCatalog.get(a.entityType);
            k.pose = (e != null && e.hasPoses()) ? e.poses.get(0) : "";
            a.animation.add(k);
            t.sanitise();
            selIndex = a.animation.indexOf(k);
        }
        EventMakerScene.invalidate();
        rebuild();
    }

    /**
     * Tries each track accessor in turn, and only the one matching selTrack can return a key. With
     * nothing selected it returns the current playhead, so seeking to it changes nothing.
     */
    private int tickOfSelected() {
        Timeline.TransformKey k = selectedTransform();
        if (k != null) return k.tick;
        Timeline.AnimationKey an = selectedAnimation();
        if (an != null) return an.tick;
        Timeline.WorldKey w = selectedWorld();
        return w != null ? w.tick : EventMakerState.playhead();
    }

    /**
     * Moves only the tick; the list is left unsorted until the release sanitises it.
     */
    private void setSelectedTick(int tick) {
        Timeline.TransformKey k = selectedTransform();
        if (k != null) { k.tick = tick; return; }
        Timeline.AnimationKey an = selectedAnimation();
        if (an != null) { an.tick = tick; return; }
        Timeline.WorldKey w = selectedWorld();
        if (w != null) w.tick = tick;
    }

    /**
     * Removes by position after range checks. Deleting a model's last transform key removes the
     * model as well, and the selection index is cleared in every case.
     */
    private void deleteSelected() {
        Timeline t = EventMakerState.timeline();
        if (selTrack.equals("world")) {
            if (selIndex >= 0 && selIndex < t.worldTracks.size()) t.worldTracks.remove(selIndex);
        } else {
            Timeline.Actor a = t.actor(selActor);
            if (a != null) {
                if (selTrack.equals("transform") && selIndex < a.transform.size()) {
                    a.transform.remove(selIndex);
                    if (a.transform.isEmpty()) {
                        // An actor with no keys has nowhere to be; drop it too.
                        t.actors.remove(a);
                        selActor = "";
                    }
                } else if (selTrack.equals("animation") && selIndex < a.animation.size()) {
                    a.animation.remove(selIndex);
                }
            }
        }
        selIndex = -1;
        EventMakerScene.invalidate();
        rebuild();
    }

    // Selected-key accessors.

    private Timeline.TransformKey selectedTransform() {
        // Returns null unless the track matches and selIndex is inside the current list, so an
        // index left over from a removal yields null instead of throwing.
        if (selTrack.equals("transform") && selIndex >= 0) {
            Timeline.Actor a = EventMakerState.timeline().actor(selActor);
            return (a != null && selIndex < a.transform.size()) ? a.transform.get(selIndex) : null;
        }
        return null;
    }

    private Timeline.AnimationKey selectedAnimation() {
        // Same bounds rule as selectedTransform, for the animation list.
        if (selTrack.equals("animation") && selIndex >= 0) {
            Timeline.Actor a = EventMakerState.timeline().actor(selActor);
            return (a != null && selIndex < a.animation.size()) ? a.animation.get(selIndex) : null;
        }
        return null;
    }

    private Timeline.WorldKey selectedWorld() {
        // The world list is shared by the timeline, so no actor is looked up here.
        if (selTrack.equals("world") && selIndex >= 0) {
            List<Timeline.WorldKey> w = EventMakerState.timeline().worldTracks;
            return selIndex < w.size() ? w.get(selIndex) : null;
        }
        return null;
    }

    // ---------------------------------------------------------------- pickers

    private List<String> pickerItems() {
        // Modes without a list return an empty one, which renderPicker reports as nothing to pick.
        return switch (mode) {
            case PICK_ACTOR -> ActorCatalog.ids();
            case PICK_POSE -> poseOptions();
            case PICK_WORLD -> List.of(
                    "block", "sound", "shake", "flash", "hold", "particle");
            case PICK_SOUND -> modSounds();
            case PICK_TRIGGER -> List.of("command", "proximity", "lookAt", "natural", "chained");
            case LOAD -> {
                List<String> l = new ArrayList<>();
                l.add(NEW_PROJECT);
                l.addAll(EventMakerState.savedNames());
                yield l;
            }
            default -> List.of();
        };
    }

    /** Every valdenor sound in the registry, sorted. */
    private static List<String> modSounds() {
        // Keeps only registry keys in the "valdenor" namespace and sorts them so the picker order
        // stays stable.
        List<String> out = new ArrayList<>();
        for (SoundEvent s : ForgeRegistries.SOUND_EVENTS) {
            ResourceLocation key =
                    ForgeRegistries.SOUND_EVENTS.getKey(s);
            if (key != null && key.m_135827_().equals("valdenor"))
                out.add(key.toString());
        }
        out.sort(String::compareTo);
        return out;
    }

    /** The poses the selected actor's model can adopt, for the picker. */
    private List<String> poseOptions() {
        // With no actor or no catalog entry the list is empty.
        Timeline.Actor a = EventMakerState.timeline().actor(selActor);
        if (a == null) return List.of();
        ActorCatalog.Entry e = ActorCatalog.get(a.entityType);
        return e == null ? List.of() : e.poses;
    }

    /**
     * Applies a picked row for the current mode, then invalidates the preview and returns to EDIT;
     * the LOAD branches return early because they either restart the project or close the screen.
     */
    private void choose(String value) {
        Timeline t = EventMakerState.timeline();
        switch (mode) {
            case PICK_ACTOR -> {
                Timeline.Actor a = new Timeline.Actor();
                a.entityType = value;
                a.id = t.freshActorId(value);
                Timeline.TransformKey k = new Timeline.TransformKey();
                k.tick = EventMakerState.playhead();
                // A new model starts at the playhead, 3 blocks along local +Z from the origin,
                // with every other field at its default.
                k.z = 3.0;
                a.transform.add(k);
                t.actors.add(a);
                selActor = a.id;
                selTrack = "transform";
                // Index 0 is right because the new actor's list holds only this key.
                selIndex = 0;
                EventMakerState.setActiveActor(a.id);
            }
            case PICK_POSE -> {
                // Stamp the pose at the playhead, reusing a key already there.
                Timeline.Actor a = t.actor(selActor);
                if (a != null) {
                    // If several keys share the playhead tick, the last one in list order is
                    // reused.
                    Timeline.AnimationKey existing = null;
                    for (Timeline.AnimationKey k : a.animation)
                        if (k.tick == EventMakerState.playhead()) existing = k;
                    if (existing == null) {
                        existing = new Timeline.AnimationKey();
                        existing.tick = EventMakerState.playhead();
                        a.animation.add(existing);
                    }
                    existing.pose = value;
                    t.sanitise();
                    selTrack = "animation";
                    selIndex = a.animation.indexOf(existing);
                }
            }
            case PICK_WORLD -> {
                // Effects are stamped at the playhead.
                Timeline.WorldKey k = new Timeline.WorldKey();
                k.type = value;
                k.tick = EventMakerState.playhead();
                // A hold defaults to the first model.
                if (value.equals("hold"))
                    k.actorId = t.actors.isEmpty() ? "" : t.actors.get(0).id;
                // The new effect is selected, so the inspector row opens for it right away.
                t.worldTracks.add(k);
                t.sanitise();
                selTrack = "world";
                selIndex = t.worldTracks.indexOf(k);
            }
            case PICK_SOUND -> {
                // The sound is written into whichever world key is selected; with none selected
                // the pick has no effect.
                Timeline.WorldKey k = selectedWorld();
                if (k != null) k.sound = value;
            }
            case PICK_TRIGGER -> {
                t.trigger.type = value;
            }
            case LOAD -> {
                if (value.equals(NEW_PROJECT)) {
                    startNewProject();
                    return;
                }
                // Action 3 asks the server for the named project; this screen closes rather than
                // waiting for it.
                CameraNetwork.CHANNEL.sendToServer(
                        new EventMakerActionPacket(3, value, ""));
                m_7379_();
                return;
            }
            default -> { }
        }
        EventMakerScene.invalidate();
        switchMode(Mode.EDIT);
    }

    // ----------------------------------------------------------------- misc

    private void switchMode(Mode next) {
        // Resets the picker scroll so each list opens at its top.
        mode = next;
        pickScroll = 0;
        rebuild();
    }

    /**
     * Every state change goes through here so widgets, lanes and the gizmo panel are laid out
     * again from current state.
     */
    private void rebuild() {
        m_7856_();
    }

    /** Applies a drag of the latched handle: the model's body (4), the turn
     * ring (3) or an axis arrow (0-2). */
    private void dragHandle(double mouseX, double mouseY, double dx, double dy) {
        // A body drag can run without handles, but arrows and the ring index into gizmo and need
        // it.
        Timeline.Actor a = EventMakerState.timeline().actor(selActor);
        if (a == null || (gizmo == null && dragAxis != 4)) return;
        // A drag always edits the key under the playhead.
        Timeline.TransformKey k = keyAtPlayhead(a);

        if (dragAxis == 4) {
            // Slide on the ground plane relative to the camera, scaled so the
            // model follows the cursor at its depth.
            Entity ent = EventMakerScene.entityFor(selActor);
            // Depth is refreshed on each step because the model moves toward or away from the
            // camera as it is dragged.
            double[] at = EventMakerScene.project(ent, f_96543_, f_96544_);
            if (at != null) bodyDepth = at[2];
            Minecraft mc = Minecraft.m_91087_();
            // World units per pixel at the model's depth, from the FOV option.
            double fov = Math.toRadians(mc.f_91066_.m_231837_().m_231551_());
            double tanHalf = Math.tan(fov / 2);
            // View height at the model's depth over screen height: at depth 10 with a 70° field of
            // view, 2 × 10 × tan(35°) / 240 is about 0.058 blocks per pixel.
            double perPx = (2 * bodyDepth * tanHalf) / f_96544_;
            // Vertical travel is divided by the sine of the camera's m_90589_ angle taken
            // absolute, at least 0.5, so the stretch is at most double; dragging up, a negative
            // dy, moves the model away.
            double elev = Math.toRadians(Math.abs(
                    mc.f_91063_.m_109153_().m_90589_()));
            double mu = -dy * perPx / Math.max(0.5, Math.sin(elev)); // + = away
            double[] d = cameraDelta(mu, dx * perPx);
            // The body offset is added unrounded; the release handler rounds or snaps it.
            k.x += d[0];
            k.z += d[1];
        } else if (dragAxis == 3) {
            // Turning the model: track the angle the cursor swung around its
            // foot. Wrapping keeps a long sweep from snapping at ±180°.
            double now = EventMakerGizmo.angleAt(gizmo, mouseX, mouseY);
            // Wrapping takes the short way round: from 170 to -175 the raw delta is -345, wrapped
            // to +15.
            double delta = now - dragLastAngle;
            if (delta > 180) delta -= 360;
            else if (delta < -180) delta += 360;
            dragLastAngle = now;
            k.yaw = (float) (Math.round((k.yaw + delta) * 10) / 10.0);
        } else {
            EventMakerGizmo.Handle h = gizmo[dragAxis];
            dragAccum += EventMakerGizmo.dragDistance(h, dx, dy);
            // Shift snaps to quarter blocks; otherwise hundredths.
            double step = m_96638_() ? 0.25 : 1.0;
            // The remainder carries over: with Shift an accumulated 0.3 applies 0.25 and keeps
            // 0.05 for later steps; without Shift each hundredth applies.
            double stepped = m_96638_() ? Math.round(dragAccum * (1 / step)) * step
                                    : Math.round(dragAccum * 100) / 100.0;
            if (stepped != 0) {
                switch (dragAxis) {
                    case 0 -> k.x = round(k.x + stepped);
                    case 1 -> k.y = round(k.y + stepped);
                    // Any index above 1 here is treated as the z arrow.
                    default -> k.z = round(k.z + stepped);
                }
                dragAccum -= stepped;
            }
        }

        // keyAtPlayhead may have just created the key, so the selection is pointed at it.
        selTrack = "transform";
        selIndex = a.transform.indexOf(k);
        // Logs at debug level on every drag step with the key's new values.
        ValdeNor.LOGGER.debug(
                "[EM] drag axis={} actor={} -> key now x={} y={} z={} yaw={}",
                dragAxis, a.id, k.x, k.y, k.z, k.yaw);
        // Live scrub so the model follows the drag.
        EventMakerScene.requestScrubLive(EventMakerState.playhead(),
                TimelineIO.toJson(EventMakerState.timeline()));
    }

    /** Scripted actions for testing the editor. Each goes through the same
     * handlers the mouse and keyboard use. */
    public void devAdd(String type) {
        // Same path as picking the model from the PICK_ACTOR list.
        mode = Mode.PICK_ACTOR;
        // An id without a namespace gets "valdenor:" in front; mode is set directly, and choose()
        // switches back to EDIT.
        choose(type.contains(":") ? type : "valdenor:" + type);
    }

    /** Dev: select an actor, as a viewport click does. */
    public void devSelect(String actorId) {
        // Unlike a viewport click, this neither calls setActiveActor nor starts a drag.
        selActor = actorId;
        selTrack = "transform";
        selIndex = -1;
        rebuild();
    }

    /** Dev: drag from the model body by (dx,dy) pixels. */
    public void devDragBody(double dx, double dy) {
        // Presses at the model's projected point, where the viewport pick should find it.
        Entity ent = EventMakerScene.entityFor(selActor);
        double[] p = EventMakerScene.project(ent, f_96543_, f_96544_);
        if (p == null) { ValdeNor.LOGGER.warn("[EM] devDragBody: model not on screen"); return; }
        devDrag(p[0], p[1], dx, dy);
    }

    /** Dev: drag a gizmo arrow by (dx,dy) pixels. */
    public void devDragArrow(int axis, double dx, double dy) {
        if (gizmo == null) { ValdeNor.LOGGER.warn("[EM] devDragArrow: no gizmo"); return; }
        EventMakerGizmo.Handle h = gizmo[axis];
        // Presses 70% of the way along the arrow's drawn length from its origin.
        devDrag(h.ox + h.dirX * h.armPx * 0.7, h.oy + h.dirY * h.armPx * 0.7, dx, dy);
    }

    /** Shared press/move/release through the real handlers. */
    private void devDrag(double x, double y, double dx, double dy) {
        // Press, then 12 equal moves each carrying a twelfth of the total as its delta, then a
        // release at the end point.
        m_6375_(x, y, 0);
        int steps = 12;
        for (int i = 1; i <= steps; i++) {
            m_7979_(x + dx * i / steps, y + dy * i / steps, 0, dx / steps, dy / steps);
        }
        m_6348_(x + dx, y + dy, 0);
    }

    /** Dev: key the current pose and step 1s forward, as "next +1s" does. */
    public void devNext() {
        keyAhead(20);
    }

    /** Dev: a raw key press through the real key handler. */
    public void devKey(int keyCode) {
        m_7933_(keyCode, 0, 0);
    }

    /** Dev: a plain click through the real handler, no drag. */
    public void devClick(double x, double y) {
        m_6375_(x, y, 0);
        m_6348_(x, y, 0);
    }

    /** Dev: the editor's selection, keys and entity positions on one line. */
    public String devInfo() {
        // Key values are formatted with Locale.ROOT so the decimal separator does not depend on
        // the system locale.
        StringBuilder sb = new StringBuilder("sel=").append(selActor)
                .append(" playhead=").append(EventMakerState.playhead());
        for (Timeline.Actor a : EventMakerState.timeline().actors) {
            sb.append(" | ").append(a.id).append(" keys=");
            for (Timeline.TransformKey k : a.transform) {
                sb.append(String.format(Locale.ROOT, "[t%d %.2f,%.2f,%.2f y%.0f]",
                        k.tick, k.x, k.y, k.z, k.yaw));
            }
            Entity e = EventMakerScene.entityFor(a.id);
            sb.append(e == null ? " entity=NONE"
                    : String.format(Locale.ROOT, " clientEntity=(%.2f,%.2f,%.2f yaw%.0f)",
                            e.m_20185_(), e.m_20186_(), e.m_20189_(), e.m_146908_()));
            double[] sp = e == null ? null : EventMakerScene.project(e, f_96543_, f_96544_);
            if (sp != null) sb.append(String.format(Locale.ROOT,
                    " screen=(%.0f,%.0f)/%dx%d", sp[0], sp[1], f_96543_, f_96544_));
        }
        return sb.toString();
    }

    /** Sets a block key to the block at the builder's feet. */
    private void captureBlockFromPlayer(Timeline.WorldKey k) {
        // Floor, not round, picks the block containing the point: a local x of -0.3 gives block
        // -1.
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || !EventMakerState.hasOrigin()) return;
        // Stored in origin-relative coordinates, like every other key.
        double[] local = EventMakerState.toLocal(
                mc.f_91074_.m_20185_(), mc.f_91074_.m_20186_(), mc.f_91074_.m_20189_(),
                mc.f_91074_.m_146908_());
        k.bx = (int) Math.floor(local[0]);
        k.by = (int) Math.floor(local[1]);
        k.bz = (int) Math.floor(local[2]);
        rebuild();
    }

    /**
     * Sanitises first so the JSON sent with the action and name reflects the sanitised timeline.
     */
    private void send(int action) {
        Timeline t = EventMakerState.timeline();
        t.sanitise();
        CameraNetwork.CHANNEL.sendToServer(
                new EventMakerActionPacket(action, t.name, TimelineIO.toJson(t)));
    }

    /** Fits text to a pixel width, ending a shortened string in "..". */
    private String trim(String s, int maxWidth) {
        // Drops one character at a time until the text plus ".." fits; text that already fits
        // comes back whole. At least one character is kept, so a very narrow width can still
        // overflow.
        if (f_96547_.m_92895_(s) <= maxWidth) return s;
        String out = s;
        while (out.length() > 1 && f_96547_.m_92895_(out + "..") > maxWidth) {
            out = out.substring(0, out.length() - 1);
        }
        return out + "..";
    }

    private String triggerLabel() {
        return "on: " + EventMakerState.timeline().trigger.type;
    }

    private String pickerTitle() {
        return switch (mode) {
            case PICK_ACTOR -> "pick a model to add";
            case PICK_POSE -> "pick a pose";
            case PICK_WORLD -> "pick an effect";
            case PICK_SOUND -> "pick a sound";
            case PICK_TRIGGER -> "how should this start?";
            case LOAD -> "load a project";
            default -> "";
        };
    }

    /** Cycles through the block actions. */
    private static String nextBlockAction(String cur) {
        // Any unrecognised action restarts the cycle at openDoor.
        return switch (cur) {
            case "openDoor" -> "closeDoor";
            case "closeDoor" -> "break";
            case "break" -> "place";
            default -> "openDoor";
        };
    }

    // A cycle rather than a colour picker.
    private static int nextColor(int cur) {
        // Three-value cycle; an unrecognised colour restarts at the first value, which colorName
        // also shows for any unknown colour.
        return switch (cur) {
            case 0x60000000 -> 0x90FFFFFF;   // black out -> white pop
            case 0x90FFFFFF -> 0x80D61111;   // white pop -> red bleed
            default -> 0x60000000;
        };
    }

    private static String colorName(int c) {
        return switch (c) {
            case 0x90FFFFFF -> "white pop";
            case 0x80D61111 -> "red bleed";
            default -> "black out";
        };
    }

    /** Cycles through every actor, then back to nobody. */
    private String nextActorId(String cur) {
        // From nobody or an unknown id it goes to the first actor, and from the last actor it
        // returns to nobody: with actors a and b the cycle is nobody, a, b, nobody.
        List<Timeline.Actor> actors = EventMakerState.timeline().actors;
        if (actors.isEmpty()) return "";
        for (int n = 0; n < actors.size(); n++) {
            if (actors.get(n).id.equals(cur)) {
                return n + 1 < actors.size() ? actors.get(n + 1).id : "";
            }
        }
        return actors.get(0).id;
    }

    /** The sound id without the shared mod namespace. */
    private static String shortSound(String id) {
        // Ids in another namespace are shown in full.
        return id.startsWith("valdenor:") ? id.substring("valdenor:".length()) : id;
    }

    /**
     * Rounds to hundredths: 1.237 becomes 123.7, rounds to 124 and gives 1.24.
     */
    private static double round(double v) {
        return Math.round(v * 100.0) / 100.0;
    }

    /**
     * EDIT draws the editor; every other value is a full-window list whose rows come from
     * pickerItems and are applied by choose.
     */
    private enum Mode { EDIT, PICK_ACTOR, PICK_POSE, PICK_WORLD, PICK_SOUND, PICK_TRIGGER, LOAD }
}
