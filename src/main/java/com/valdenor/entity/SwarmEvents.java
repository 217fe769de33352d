package com.valdenor.entity;

import com.valdenor.sound.ModSounds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * A swarm of {@link CrawlerEntity}s charges a player from the surrounding terrain.
 * The hunt ends when the swarm is wiped out, the player is gone, or it times out.
 */
@Mod.EventBusSubscriber(modid = "valdenor")
public final class SwarmEvents {

    /**
     * Crawlers are spread evenly on a circle: 7 gives 2π/7, about 51 degrees, between neighbours.
     */
    private static final int CRAWLER_COUNT = 7;
    private static final double SPAWN_RADIUS = 18;
    // The crawlers vanish after this long instead of harassing the player indefinitely.
    private static final int TIMEOUT_TICKS = 900; // 45 s

    private static final class State {
        final List<UUID> crawlerIds = new ArrayList<>();
        int ticksLeft = TIMEOUT_TICKS;
        ServerLevel level;
    }

    private static final Map<UUID, State> ACTIVE = new HashMap<>();

    private SwarmEvents() {}

    /** Unleash the swarm on a player. No-op if one's already hunting them. */
    public static boolean start(ServerLevel level, ServerPlayer target) {
        // One swarm per player; returns false without spawning so callers can tell whether a hunt
        // began.
        if (ACTIVE.containsKey(target.m_20148_())) return false;
        State s = new State();
        s.level = level;

        // A random starting angle varies the ring orientation so the gaps are not always in the
        // same directions.
        double baseAngle = level.m_213780_().m_188500_() * Math.PI * 2;
        for (int i = 0; i < CRAWLER_COUNT; i++) {
            double angle = baseAngle + (Math.PI * 2 / CRAWLER_COUNT) * i;
            double x = target.m_20185_() + Math.cos(angle) * SPAWN_RADIUS;
            double z = target.m_20189_() + Math.sin(angle) * SPAWN_RADIUS;
            // Heightmap lookup puts each crawler on the top surface column, ignoring leaves, so
            // they do not spawn inside terrain.
            int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    (int) Math.floor(x), (int) Math.floor(z));
            // The 0.5 offset is added to the floored block coordinate, so the spawn is centred on
            // the column used for the height.
            CrawlerEntity crawler = CrawlerEntity.spawnAt(level, Math.floor(x) + 0.5, y, Math.floor(z) + 0.5, target);
            s.crawlerIds.add(crawler.m_20148_());
        }
        ACTIVE.put(target.m_20148_(), s);

        level.m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(),
                ModSounds.HUNT_ROAR.get(), SoundSource.HOSTILE, 1.6f, 0.85f);
        target.m_5661_(Component.m_237113_("THEY'RE HERE")
                .m_130944_(ChatFormatting.DARK_RED, ChatFormatting.BOLD), true);
        return true;
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || ACTIVE.isEmpty()) return;

        Iterator<Map.Entry<UUID, State>> it = ACTIVE.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, State> entry = it.next();
            State s = entry.getValue();

            ServerPlayer player = event.getServer().m_6846_().m_11259_(entry.getKey());
            // When the player cannot be found, crawlers are discarded in the level they were
            // spawned in.
            if (player == null || !(player.m_9236_() instanceof ServerLevel)) {
                // Offline or out of reach — leave them be, but tear the mob down.
                discardCrawlers(s.level, s);
                it.remove();
                continue;
            }

            // Crawlers that died on their own simply drop out of the swarm.
            s.crawlerIds.removeIf(id -> {
                Entity e = s.level.m_8791_(id);
                return e == null || !e.m_6084_();
            });

            // Swarm wiped out? The hunt for this player is over.
            if (s.crawlerIds.isEmpty()) {
                // Nothing to discard here, since every tracked crawler is already gone.
                it.remove();
                continue;
            }

            // Timeout: a hunt with no resolution stops on its own, crawlers vanish.
            if (--s.ticksLeft <= 0) {
                discardCrawlers(s.level, s);
                it.remove();
            }
        }
    }

    private static void discardCrawlers(ServerLevel level, State s) {
        // getLevel can return null for an unloaded dimension; then crawlers are left and only the
        // tracking entry is dropped.
        if (level == null) return;
        for (UUID id : s.crawlerIds) {
            Entity e = level.m_8791_(id);
            if (e != null) e.m_146870_();
        }
    }
}
