package com.valdenor.client;

import com.valdenor.entity.StalkerEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Renders the Stalker. The primary path is the skinned model from
 * {@link StalkerModel}, whose clip is chosen from {@link StalkerEntity#getAnim()}
 * and restarted on an anim serial change for one-shot states. When the model
 * cannot be loaded, a camera-facing 2D billboard of the entity's image is drawn
 * instead.
 */
public class StalkerRenderer extends EntityRenderer<StalkerEntity> {

    private static final ResourceLocation JUMPSCARE =
            new ResourceLocation("valdenor", "textures/entity/twixxel/stalkerjumpscare.png");
    private static final ResourceLocation[] BODY = new ResourceLocation[]{
            new ResourceLocation("valdenor", "textures/entity/twixxel/stalker1.png"),
            new ResourceLocation("valdenor", "textures/entity/twixxel/stalker2.png"),
            new ResourceLocation("valdenor", "textures/entity/twixxel/stalker3.png"),
            new ResourceLocation("valdenor", "textures/entity/twixxel/stalker4.png"),
            new ResourceLocation("valdenor", "textures/entity/twixxel/stalker5.png"),
            new ResourceLocation("valdenor", "textures/entity/twixxel/stalker6.png"),
    };
    /** Face height of the model rig. */
    private static final float FACE_HEIGHT = 3.56f;
    /** Standoff subtracted from the glass distance. */
    private static final float STAGED_GLASS = 0.55f;

    /** Per-entity render state: the clip player plus edge detectors over the entity's fields. */
    private static final Map<StalkerEntity, State> STATES = new WeakHashMap<>();

    public StalkerRenderer(EntityRendererProvider.Context context) {
        super(context);
        // Shadow radius 0, so no ground shadow is drawn under the body or the billboard.
        this.f_114477_ = 0f; // no shadow
    }

    @Override
    public ResourceLocation m_5478_(StalkerEntity entity) {
        return texture(entity.getImageIndex());
    }

    // Cull against a box grown to cover the model's reach beside, above and
    // below the entity so it does not vanish while on screen.
    @Override
    public boolean m_5523_(StalkerEntity entity, Frustum frustum, double camX, double camY, double camZ) {
        // Grows 3 blocks on x/z, extends 5 blocks up and 1.5 down, matching how far the model
        // reaches past the hitbox.
        AABB box = entity.m_20191_().m_82377_(3.0, 0.0, 3.0).m_82363_(0.0, 5.0, 0.0).m_82363_(0.0, -1.5, 0.0);
        return frustum.m_113029_(box);
    }

    @Override
    public void m_7392_(StalkerEntity entity, float entityYaw, float partialTick, PoseStack pose,
                        MultiBufferSource buffers, int packedLight) {
        VeritySkinnedModel model = StalkerModel.get();
        if (model == null) {
            // The model is missing/unreadable: fall back to the 2D billboard.
            renderBillboard(entity, partialTick, pose, buffers, packedLight);
        } else {
            // Weak keys let the state be dropped once the entity is no longer referenced
            // elsewhere.
            State st = STATES.computeIfAbsent(entity, e -> new State());
            // Must run before pose(), because it picks and advances the clip that pose() samples.
            st.update(entity, model, partialTick);
            float[] posed = st.player.pose(model);
            // Horns are applied after sampling, so the horn scale wins over whatever the clip
            // sets.
            StalkerModel.horns(posed, st.horns);
            // Interpolated body yaw plus the per-state turn.
            float yaw = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_) + st.yawOffset;
            StalkerModel.draw(model, posed, pose, buffers, packedLight,
                    yaw, 0f, st.yOffset, st.forward, 1f, false);
        }
        super.m_7392_(entity, entityYaw, partialTick, pose, buffers, packedLight);
    }

    /**
     * Per-entity presentation memory: the clip player plus the edge detectors
     * that turn the entity's fields into render events (anim serial change →
     * restart, new teleport → alternating approach clip, speed → locomotion rate).
     */
    private static final class State {
        final StalkerModel.Player player = new StalkerModel.Player();
        StalkerEntity.Anim anim;
        /**
         * This sentinel means the first serial seen never triggers a restart.
         */
        int serial = Integer.MIN_VALUE;
        float speed;
        /**
         * -1 keeps the spawn-tick delta from counting as a teleport.
         */
        int lastTick = -1;
        int teleports;
        int seenTeleports = -1;
        boolean variant;
        boolean stepped;
        float horns;
        /** Per-state body offsets: a turn in degrees, a height and a forward shift in blocks. */
        float yawOffset;
        float yOffset;
        float forward;
        /** The glass shift is ray-cast once per window action, not per frame. */
        float glass = Float.NaN;

        void update(StalkerEntity entity, VeritySkinnedModel m, float partialTick) {
            // Entity ticks plus the partial tick give a continuous time in ticks, as tick()
            // expects.
            player.tick(entity.f_19797_ + partialTick);

            // Horizontal speed from the position delta per tick; a jump of more
            // than 1.2 blocks in one tick counts as a teleport.
            if (entity.f_19797_ != lastTick) {
                double dx = entity.m_20185_() - entity.f_19854_;
                double dz = entity.m_20189_() - entity.f_19856_;
                double step = Math.sqrt(dx * dx + dz * dz);
                if (lastTick >= 0 && step > 1.2) {
                    teleports++;
                } else {
                    // Exponential smoothing toward blocks per second. For example, a 0.1-block
                    // step is 2 blocks/s, so from 0 the speed becomes 0.7.
                    speed += ((float) step * 20f - speed) * 0.35f;
                }
                lastTick = entity.f_19797_;
            }

            StalkerEntity.Anim a = entity.getAnim();
            int serial = entity.getAnimSerial();
            // A restart needs a changed serial, a previously seen serial, and a one-shot state.
            // Other states ignore serial bumps.
            boolean restart = serial != this.serial && this.serial != Integer.MIN_VALUE && isOneShot(a);
            if (a != anim) {
                // Moving between two window actions keeps the cached reading, so the body does not
                // jump mid-sequence.
                if (!isWindow(a)) glass = Float.NaN; // a new window action gets a fresh reading
                anim = a;
                // Teleports made before entering the state do not count as a fresh arrival.
                seenTeleports = teleports;
                stepped = false;
            }
            this.serial = serial;
            // Below 0.45 blocks/s, moving states show their idle clip.
            boolean moving = speed > 0.45f;

            String clip;
            float rate = 1f;
            float fade = 0.2f;
            // Image index 0 is the boss body, which wears the horns.
            boolean boss = entity.getImageIndex() == 0;
            // Horns and offsets are reset every frame, and only the cases below set them again.
            horns = boss ? 1f : 0f;
            yawOffset = 0f;
            yOffset = 0f;                      // blocks above the entity origin
            forward = 0f;                      // blocks forward of the entity origin

            switch (a) {
                case IDLE:
                    clip = "Idle";
                    break;
                case WALK:
                case TRAIL:
                    if (!moving) { clip = "Idle"; break; }
                    // For example, speed 4.5 gives Run at rate 0.75, and speed 1.5 gives Walk at
                    // rate 1.0.
                    if (speed > 3.4f) { clip = "Run"; rate = Mth.m_14036_(speed / 6.0f, 0.6f, 1.8f); }
                    else { clip = "Walk"; rate = Mth.m_14036_(speed / 1.5f, 0.5f, 2.4f); }
                    break;
                case PASSING:
                    clip = "Passing";
                    rate = Mth.m_14036_(speed / 1.1f, 0.6f, 2.6f);
                    break;
                case WINDOW_KNOCK:
                case WINDOW_BREAK:
                case WINDOW_WITHDRAW:
                case WINDOW_REACH:
                case WINDOW_STARE:
                    // Ray-cast once per window action for the pane's distance and
                    // shift the body forward to it.
                    if (Float.isNaN(glass)) glass = glassShift(entity);
                    forward = glass;
                    clip = switch (a) {
                        case WINDOW_KNOCK -> "Window_Knock";
                        case WINDOW_BREAK -> "Window_Break";
                        case WINDOW_WITHDRAW -> "Window_Withdraw";
                        // Once ReachHold is current it stays current, so the ReachIn clip plays
                        // only once per reach.
                        case WINDOW_REACH ->
                                // Reach in once, then hold after the reach-in clip ends.
                                "Window_ReachHold".equals(player.current())
                                        || ("Window_ReachIn".equals(player.current()) && player.finished(m))
                                        ? "Window_ReachHold" : "Window_ReachIn";
                        default -> "Window_Stare";
                    };
                    fade = 0.12f;
                    break;
                case APPROACH:
                case FROZEN: {
                    // Each fresh teleport alternates the twin approach clips, with hard cuts.
                    if (teleports != seenTeleports) {
                        seenTeleports = teleports;
                        variant = !variant;
                        stepped = true;
                        // This overrides the serial-based decision, so the same clip replays even
                        // when it is already current.
                        restart = true; // every arrival replays its step from frame one
                    }
                    // Until a teleport is seen in this state, FROZEN shows the twitch and APPROACH
                    // shows variant A.
                    clip = stepped ? (variant ? "Approach_B" : "Approach_A")
                            : (a == StalkerEntity.Anim.FROZEN ? "Frozen_Twitch" : "Approach_A");
                    fade = 0f;
                    break;
                }
                case BLACKOUT:
                    clip = "Blackout_Charge";
                    rate = Mth.m_14036_(speed / 5.0f, 0.6f, 1.6f);
                    break;
                case CROWD:
                case WATCH:
                    clip = "Stare_Watch";
                    break;
                case GLIMPSE:
                    // Turned around for the glimpse.
                    clip = "Glimpse_Turn";
                    yawOffset = 180f;
                    fade = 0f;
                    break;
                case BOSS:
                    clip = moving ? "Run" : "Idle";
                    rate = moving ? Mth.m_14036_(speed / 5.0f, 0.6f, 1.6f) : 1f;
                    horns = 1f;
                    break;
                case BOSS_ATTACK:
                    clip = "Boss_Attack";
                    horns = 1f;
                    fade = 0.08f;
                    break;
                case BOSS_HURT:
                    clip = "Boss_Hurt";
                    horns = 1f;
                    fade = 0.05f;
                    break;
                case DEATH:
                    clip = "Death_ComesApart";
                    fade = 0.1f;
                    break;
                case HUNT_DOOR:
                    clip = "Hunt_Door";
                    break;
                case HUNT_SEARCH:
                case HUNT_LEAVE:
                    clip = moving ? "Hunt_Creep" : "Hunt_Search";
                    rate = moving ? Mth.m_14036_(speed / 1.0f, 0.6f, 2.2f) : 1f;
                    fade = 0.3f;
                    break;
                case HUNT_LISTEN:
                    clip = "Hunt_Listen";
                    fade = 0.1f;
                    break;
                case HUNT_RUN:
                    clip = moving ? "Hunt_Run" : "Hunt_Search";
                    rate = moving ? Mth.m_14036_(speed / 5.0f, 0.7f, 1.8f) : 1f;
                    fade = 0.15f;
                    break;
                case SNAP_LUNGE:
                    clip = "Snap_Lunge";
                    fade = 0f;
                    break;
                case SNAP_HOLD:
                    clip = "Snap_Hold";
                    fade = 0.1f;
                    break;
                case SNAP_KILL:
                    clip = "Snap_Kill";
                    fade = 0.05f;
                    break;
                case SNAP_ESCAPE:
                    clip = "Snap_Escape";
                    fade = 0.05f;
                    break;
                case SINK:
                    clip = "Sink";
                    fade = 0.08f;
                    break;
                case JUMPSCARE:
                    clip = "Jumpscare";
                    break;
                default:
                    clip = "Stare_Watch";
                    break;
            }

            // The fade chosen above applies to restarts as well as switches.
            if (restart) player.restart(clip, fade);
            else player.play(clip, fade);
            // Advancing after the switch means a new clip has already moved one frame in when it
            // is first sampled.
            player.advance(rate);
        }

        private static boolean isOneShot(StalkerEntity.Anim a) {
            return switch (a) {
                case WINDOW_BREAK, BOSS_ATTACK, BOSS_HURT, HUNT_LISTEN, JUMPSCARE -> true;
                default -> false;
            };
        }

        private static boolean isWindow(StalkerEntity.Anim a) {
            return switch (a) {
                case WINDOW_KNOCK, WINDOW_BREAK, WINDOW_WITHDRAW, WINDOW_REACH, WINDOW_STARE -> true;
                default -> false;
            };
        }
    }

    /**
     * Forward shift (blocks) toward the nearest window block in front of the
     * entity. Marches up to 1.7 blocks forward at face height; the first window
     * block whose shape contains the sample point gives the distance minus the
     * standoff, clamped to -0.1..0.6. Returns 0 when no window block is found.
     */
    private static float glassShift(StalkerEntity entity) {
        Level level = entity.m_9236_();
        // Degrees to radians. The forward vector below uses the game's yaw convention, where yaw 0
        // faces +z.
        float yawRad = entity.m_146908_() * 0.017453292f;
        Vec3 fwd = new Vec3(-Mth.m_14031_(yawRad), 0.0, Mth.m_14089_(yawRad));
        Vec3 base = entity.m_20182_().m_82520_(0.0, 3.36f, 0.0); // face-height ray
        // Samples every 0.05 blocks from 0.1 out to about 1.7.
        for (float d = 0.1f; d <= 1.7f; d += 0.05f) {
            Vec3 p = base.m_82549_(fwd.m_82490_(d));
            BlockPos bp = BlockPos.m_274446_(p);
            BlockState state = level.m_8055_(bp);
            if (state.m_60795_() || !isWindowBlock(state)) continue;
            for (AABB box : state.m_60812_(level, bp).m_83299_()) {
                // The shape box is moved into world space and inflated by 0.03, so thin panes are
                // hit even between samples.
                if (box.m_82338_(bp).m_82400_(0.03).m_82390_(p)) {
                    // For example, glass found at d = 1.0 gives 0.45, and any d of 1.15 or more
                    // gives 0.6.
                    return Mth.m_14036_(d - STAGED_GLASS, -0.1f, 0.6f);
                }
            }
        }
        return 0f;
    }

    private static boolean isWindowBlock(BlockState state) {
        // Glass, fences and bars count as window blocks.
        String path = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()).m_135815_();
        return path.contains("glass") || path.contains("fence") || path.contains("bars");
    }

    /** Fallback billboard, used when the model cannot be loaded. */
    private void renderBillboard(StalkerEntity entity, float partialTick, PoseStack pose,
                                 MultiBufferSource buffers, int packedLight) {
        int index = entity.getImageIndex();
        float h = height(index);
        // Rotating about the middle keeps the quad standing on the origin while it faces the
        // camera.
        float halfH = h / 2f;    // rotate around the quad's centre
        pose.m_85836_();
        pose.m_85837_(0.0, halfH, 0.0);
        pose.m_252781_(f_114476_.m_253208_()); // face the camera, centered
        // The extra half-turn flips the quad so the image is not mirrored toward the viewer.
        pose.m_252781_(Axis.f_252436_.m_252977_(180f));
        pose.m_85837_(0.0, -halfH, 0.0);
        VertexConsumer vc = buffers.m_6299_(RenderType.m_110452_(texture(index)));
        PoseStack.Pose p = pose.m_85850_();
        // The width equals the height, so the quad is always square.
        float halfW = h / 2f;
        vertex(vc, p, -halfW, 0f, 0f, 1f, packedLight);
        vertex(vc, p, halfW, 0f, 1f, 1f, packedLight);
        vertex(vc, p, halfW, h, 1f, 0f, packedLight);
        vertex(vc, p, -halfW, h, 0f, 0f, packedLight);
        pose.m_85849_();
    }
    /** Index 0 and unknown indices use the jumpscare texture. */
    private static ResourceLocation texture(int index) {
        // For example, index 1 gives stalker1 and 6 gives stalker6, while 0, negative values and
        // 7+ give the jumpscare image.
        return index > 0 && index <= BODY.length ? BODY[index - 1] : JUMPSCARE;
    }

    /** Billboard height in blocks per image index. */
    private static float height(int index) {
        return switch (index) {
            // Index 0 shares the 5-block height with 5 and 6. Unlisted indices use 3 blocks.
            case 0, 5, 6 -> 5.00f;
            case 1, 3, 4 -> 4.00f;
            case 2 -> 7.00f;
            default -> 3.00f;
        };
    }

    private static void vertex(VertexConsumer vc, PoseStack.Pose pose, float x, float y, float u, float v, int light) {
        vc.m_252986_(pose.m_252922_(), x, y, 0f)
                .m_6122_(255, 255, 255, 255)
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(light)
                .m_252939_(pose.m_252943_(), 0f, 1f, 0f)
                .m_5752_();
    }
}
